/*
 * Hosts two MsgListPrivateFragment instances, one flagged FLAG_RECEIVE and one FLAG_SEND, in
 * R.id.fragment_content and switches between them with two segment buttons. Each fragment is
 * created on first use and afterwards only hidden and shown, and currentFrag points at the visible
 * one. The title's right icon opens a drop-down with an edit entry and a send entry. Edit mode,
 * held in isEditMode, swaps the title to cancel/select-all, shows the bottom bar with mark-read
 * and delete, locks the segment buttons and routes every bar action to currentFrag. Results for a
 * created or opened message close the activity and are forwarded to the receive fragment while it
 * is visible.
 */
package com.gardevik.cp.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardevik.cp.base.XieZhuBaseActivity;
import com.gardevik.cp.bean.MessageTypeBean;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.view.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 消息列表显示  显示两个fragment,收件箱和发件箱
 */
public class MsgListPrivateActivity extends XieZhuBaseActivity {
    /**
     * Request code for MsgCreateActivity; onActivityResult treats it the same as
     * MsgListPrivateFragment.REQUEST_CODE_DETAILS.
     */
    private static final int REQUEST_CODE_CREATE = 10;
    public String titleStr = "";
    private String msgType;
    private String msgTypeStr;
    private TextView tvReceiver;//收件箱
    private TextView tvSend;//发件箱
    public int unReadCount;
    private FragmentManager fragmentManager;
    private MsgListPrivateFragment receiveFrag;//收件箱
    private MsgListPrivateFragment sendFrag; //发件箱
    private MsgListPrivateFragment currentFrag;
    /**
     * Starts false, so the first initTitle draws the common title; editClick sets it and the
     * cancel case clears it.
     */
    public boolean isEditMode = false;
    /**
     * Read from the intent; when true initView builds both fragments and leaves the send list
     * visible.
     */
    boolean isShowReceiver = false;
    private LinearLayout layoutEditBottom;
    public TextView tvMarkupRead;
    public TextView tvDel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getIntentData must run before initTitle and initView: initTitle shows titleStr,
        // initView reads isShowReceiver and showFragment hands msgType to each fragment.
        super.onCreate(savedInstanceState);
        init(R.layout.activity_msg_list_private);
        getIntentData();
        initTitle();
        initView();
    }

    private void initView() {
        tvReceiver = (TextView) findViewById(R.id.tv_receiver);
        tvSend = (TextView) findViewById(R.id.tv_send);
        layoutEditBottom = (LinearLayout) findViewById(R.id.layout_eidt_bottom);
        tvMarkupRead = (TextView) findViewById(R.id.tv_readed);
        tvDel = (TextView) findViewById(R.id.tv_del);
        tvReceiver.setOnClickListener(onClickListener);
        tvSend.setOnClickListener(onClickListener);
        tvSend.setAlpha((float) 1.0);
        tvReceiver.setAlpha((float) 1.0);
        tvMarkupRead.setOnClickListener(editOnClickListener);
        tvDel.setOnClickListener(editOnClickListener);

        // When false only the receive fragment is built and shown. When true, index 0 adds the
        // receive fragment, then index 1 hides it and adds the send fragment, so the send list
        // ends up visible with its button highlighted and currentFrag is sendFrag.
        if (!isShowReceiver) {
            initFragment(0);
        } else {
            initFragment(0);
            initFragment(1);
        }
    }

    /**
     * fragmentManager is assigned only here and showFragment dereferences it, so tab clicks work
     * only after initView has called this at least once.
     */
    private void initFragment(int index) {
        fragmentManager = getSupportFragmentManager();
        fragmentChange(index);
    }


    private void getIntentData() {
        Intent intent = getIntent();
        // msgType and isShowReceiver are read only when a non-empty msgType extra is present;
        // otherwise msgType stays null and isShowReceiver false. The title is set only for
        // MessageTypeBean.TYPE_MESSAGE, so any other type keeps titleStr at its initial value.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("msgType"))) {
            msgType = intent.getStringExtra("msgType");
            if (MessageTypeBean.TYPE_MESSAGE.equals(msgType)) {
                titleStr = msgTypeStr = getResources().getString(R.string.msg_type_msg);
            }
            isShowReceiver = intent.getBooleanExtra("isShowReceiver", false);
        }
    }

    private void initTitle() {
        if (!isEditMode)
            setCommonTitle();
        else
            setEditTitle();
    }

    //设置common 的title
    public void setCommonTitle() {
        // Gets null here, while setEditTitle passes editOnClickListener, which is where the
        // layout_left cancel case is handled.
        initTitleView(null);
        titleLeftImage.setVisibility(View.VISIBLE);
        titleLeftText.setText(getResources().getString(R.string.back));
        titleText.setText(titleStr);
        titleRightText.setVisibility(View.GONE);
        titleRightImage.setVisibility(View.VISIBLE);
        titleRightImage.setImageResource(R.drawable.icon_more);
        titleRightImage.setOnClickListener(onClickListener);
    }

    //编辑模式下的title
    public void setEditTitle() {
        initTitleView(editOnClickListener);
        titleLeftImage.setVisibility(View.GONE);
        titleLeftText.setText(getResources().getString(R.string.cancel));
        titleText.setText(titleStr);
        titleRightImage.setVisibility(View.GONE);
        titleRightText.setVisibility(View.VISIBLE);
        titleRightText.setText(getResources().getString(R.string.title_text_allcheck));
        titleRightText.setOnClickListener(editOnClickListener);
    }

    //底部操作栏
    public void setBottom() {
        if (isEditMode) {
            layoutEditBottom.setVisibility(View.VISIBLE);
        } else {
            layoutEditBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Re-renders title and bottom bar for the current isEditMode and clears currentFrag's
     * selection, so callers must set isEditMode first; currentFrag is first assigned in initView,
     * so this must not run before it.
     */
    public void setIsEditModeView() {
        initTitle();
        setBottom();
        currentFrag.setSelectFlag(MsgListPrivateFragment.UNSELECT_ALL);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.tv_receiver:
                    fragmentChange(0);
                    break;
                case R.id.tv_send:
                    fragmentChange(1);
                    break;
                case R.id.right_image:
                    // The same icon both opens and closes the drop-down: if DialogUtil's shared
                    // popup is showing it is dismissed, otherwise a menu with the edit (editClick)
                    // and send (sendMsgClick) entries is shown.
                    if (DialogUtil.mPopupWindow != null && DialogUtil.mPopupWindow.isShowing()) {
                        DialogUtil.dismissPopupWindow(MsgListPrivateActivity.this);
                    } else {
                        DialogUtil.showDropDownWindow(MsgListPrivateActivity.this, arg0, R.layout.dialog_dropdown_common, new String[]{getString(R.string.msg_edit), getString(R.string.msg_send)},
                                new View.OnClickListener[]{editClick, sendMsgClick}, 2, 0);
                    }
                default:
                    break;
            }
        }
    };
    View.OnClickListener editOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                // Leaving edit mode: setIsEditModeView hides the bar and restores the common
                // title, setDisable re-enables the segment buttons, and the fragment's selection
                // is replaced with a fresh empty CopyOnWriteArrayList.
                case R.id.layout_left://取消编辑
                    isEditMode = false;
                    setIsEditModeView();
                    setDisable();
                    currentFrag.selectMsgs = new CopyOnWriteArrayList<>();
                    break;
                case R.id.right_text:
                    currentFrag.setSelectFlag(MsgListPrivateFragment.SELECT_ALL);
                    break;
                case R.id.tv_readed:
                    // The action depends on the button's current text: text_all_read marks every
                    // message, text_read marks only the selected ones, and any other text does
                    // nothing.
                    if (getResources().getString(R.string.text_all_read).equals(tvMarkupRead.getText())) {
                        currentFrag.markupAllMsgReaded();
                    }
                    if (getResources().getString(R.string.text_read).equals(tvMarkupRead.getText())) {
                        currentFrag.markupBatchMsgReaded();
                    }
                    break;
                case R.id.tv_del:
                    currentFrag.deleteBatchMsg();
                    break;

            }
        }
    };
    View.OnClickListener editClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            DialogUtil.dismissPopupWindow(MsgListPrivateActivity.this);
            // isEditMode must be true before setIsEditModeView and setDisable, since both branch
            // on it. Afterwards the bar starts as mark-all-read, with delete greyed out and not
            // clickable.
            isEditMode = true;
            setIsEditModeView();
            currentFrag.setSelectFlag(0);
            setDisable();
            tvMarkupRead.setText(getResources().getString(R.string.text_all_read));
            tvDel.setTextColor(getResources().getColor(R.color.tab_text));
            tvDel.setClickable(false);
        }
    };
    View.OnClickListener sendMsgClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            DialogUtil.dismissPopupWindow(MsgListPrivateActivity.this);
            // The result comes back under REQUEST_CODE_CREATE, where RESULT_OK closes this list.
            Intent intent = new Intent(MsgListPrivateActivity.this, MsgCreateActivity.class).setFlags(MsgCreateActivity.FLAG_SEND_MSG);
            intent.putExtra("fromClass", MsgListPrivateActivity.class.getName());
            startActivityForResult(intent, REQUEST_CODE_CREATE);
        }
    };

    public void fragmentChange(int position) {
        // Restyles both buttons so the chosen one is filled white-on-blue and the other outlined,
        // then shows the matching fragment; positions other than 0 and 1 change nothing.
        if (0 == position) {
            tvReceiver.setTextColor(getResources().getColor(R.color.white));
            tvSend.setTextColor(getResources().getColor(R.color.login_btn_bg));
            tvReceiver.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue_left));
            tvSend.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_right));
            showFragment(0);
        }
        if (1 == position) {
            tvReceiver.setTextColor(getResources().getColor(R.color.login_btn_bg));
            tvSend.setTextColor(getResources().getColor(R.color.white));
            tvSend.setBackground(getResources().getDrawable(R.drawable.bg_btn_blue_right));
            tvReceiver.setBackground(getResources().getDrawable(R.drawable.bg_btn_white_left));
            showFragment(1);
        }
    }

    public void showFragment(int index) {
        // Hides every existing fragment first, then either adds the chosen one on first use,
        // configured with its flag and msgType, or just shows it, so at most one is visible and
        // each is created once. commitAllowingStateLoss lets the transaction run even after the
        // activity's state has been saved, where commit() would throw.
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        hideFragment(beginTransaction);
        switch (index) {
            case 0:
                if (receiveFrag == null) {
                    receiveFrag = new MsgListPrivateFragment();
                    receiveFrag.setFlag(MsgListPrivateFragment.FLAG_RECEIVE);
                    receiveFrag.setParame(msgType);
                    beginTransaction.add(R.id.fragment_content, receiveFrag);
                } else {
                    beginTransaction.show(receiveFrag);
                }
                currentFrag = receiveFrag;
                break;
            case 1:
                if (sendFrag == null) {
                    sendFrag = new MsgListPrivateFragment();
                    sendFrag.setFlag(MsgListPrivateFragment.FLAG_SEND);
                    sendFrag.setParame(msgType);
                    beginTransaction.add(R.id.fragment_content, sendFrag);
                } else {
                    beginTransaction.show(sendFrag);
                }
                currentFrag = sendFrag;
                break;
        }
        beginTransaction.commitAllowingStateLoss();
    }

    public void hideFragment(FragmentTransaction transaction) {
        if (receiveFrag != null) {
            transaction.hide(receiveFrag);
        }
        if (sendFrag != null) {
            transaction.hide(sendFrag);
        }
    }

    public void setDisable() {
        // In edit mode both segment buttons are dimmed to 0.7 alpha and made unclickable, so the
        // shown list stays fixed while editing. On the send list mark-read is shown as all-read,
        // greyed and disabled; on the receive list it is enabled. Leaving edit mode restores alpha
        // 1 and clickability but leaves tvMarkupRead untouched.
        if (isEditMode) {
            tvSend.setAlpha((float) 0.7);
            tvReceiver.setAlpha((float) 0.7);
            tvSend.setClickable(false);
            tvReceiver.setClickable(false);
            if (currentFrag == sendFrag) {
                tvMarkupRead.setText(getResources().getString(R.string.text_all_read));
                tvMarkupRead.setTextColor(getResources().getColor(R.color.tab_text));
                tvMarkupRead.setClickable(false);
            } else {
                tvMarkupRead.setTextColor(getResources().getColor(R.color.maintab_textcolor_pressed));
                tvMarkupRead.setClickable(true);
            }
        } else {
            tvSend.setAlpha((float) 1);
            tvReceiver.setAlpha((float) 1);
            tvSend.setClickable(true);
            tvReceiver.setClickable(true);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MsgListPrivateFragment.REQUEST_CODE_DETAILS:
            case REQUEST_CODE_CREATE:
                // A successful result for an opened message or for a new message closes this list
                // as well.
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
            default:
                break;
        }

        // Runs after the finish check, so the receive fragment also sees results that closed the
        // activity; the send fragment never receives them. super.onActivityResult is not called
        // here.
        if (currentFrag != null && currentFrag == receiveFrag)
            receiveFrag.onActivityResult(requestCode, resultCode, data);
    }
}
