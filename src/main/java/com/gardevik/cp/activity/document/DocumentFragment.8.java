package com.gardevik.cp.activity.document;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.gardevik.cp.Constants;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.bean.Workspace;
import com.gardevik.cp.dao.UserDao;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.DialogUtil;
import com.gardevik.cp.util.NetworkUtil;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.PullDownView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Stack;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class DocumentFragment extends Fragment implements View.OnClickListener, ThreadCallback,
        AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {

    public static boolean isFromCollectPage;
    public static boolean isChooseTitle = false;
    public static boolean isDocumentUpload;

    public static String parentId;
    public static ArrayList<View> views = new ArrayList<View>();
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<>();
    /**
     * These fields are static, so every instance of this fragment shares the file list, the row
     * views and the checkboxes.
     */
    private static List<FileItem> files = new ArrayList<>();
    private static int chooseNum = 0;
    public Stack<String> parentIdStack;
    public Stack<String> titleStack;
    public int mPage;
    // current sort type;
    private int sortType;
    private DocumentService mDocumentService;
    private UserDao mUserDao;
    private MyFileItemAdapter adapter;

    private int currentClickFileItemPosition;
    private String titleStr;
    private LinearLayout title_layout, muti_layout;
    // stack is collection of view layer by layer
    private Stack<List<FileItem>> viewStack;
    private LinearLayout fileRootEmptyLayout, fileNotionLayout;
    private PopupWindow menuSelect;
    private int validDate;
    private static boolean chooseImg_visible;
    public int currentPageTag;
    private boolean isRefresh;
    private PullDownView mPullDownView;
    private FragmentTabHost mTabHost;
    private ListView lv_files;
    private FrameLayout mlv_frameLayout;
    private LinearLayout mDocument_unloginlayout, mDocument_emptylayout;
    private Handler mHandler;
    public boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(Integer.MAX_VALUE);
        // The class name must be the fully qualified name. On newer Android versions
        // getRunningServices lists only the caller's own services.
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    private List<FileItem> getSelectedFiles() {
        List<FileItem> selectFileList = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    // Each checkbox tag holds its row's position in files as text. initViews must
                    // rebuild the checkboxes whenever files is sorted or replaced, or tags point
                    // at the wrong items.
                    selectFileList.add(files.get(Integer.parseInt(cb.getTag().toString()))); //存放被选中的文件
                }
            }
        }
        return selectFileList;
    }

    private ArrayList<String> getFileIdList() {
        ArrayList<String> chooseFilesId = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    String id = files.get(Integer.parseInt(cb.getTag().toString())).getId();
                    chooseFilesId.add(id);
                }
            }
        }
        return chooseFilesId;
    }
    /**
     * If flag is true, the first checked item without a "delete" privilege stops the whole call,
     * shows a toast and returns "". If no checkboxes exist, chooseIds comes back unchanged.
     */
    private String getFileIdStr(String chooseIds, boolean flag) {
        StringBuffer chooseFilesId = new StringBuffer(chooseIds);
        ArrayList<String> sFileId = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    FileItem item = files.get(Integer.parseInt(cb.getTag().toString()));
                    if (flag && !item.getPrivileges().contains("delete") ) {
                        showOperateToast("你没有移动权限！");
                        return "";
                    }
                    sFileId.add(item.getId());
                    String id = item.getId();
                    chooseFilesId.append(id);
                }
            }

            // Ids are appended with no separator, then a comma is inserted after each id except
            // the last, found by indexOf. For example, with chooseIds "" and ids "a1" and "b2",
            // the buffer goes from "a1b2" to "a1,b2".
            for (int i = 0; i < sFileId.size() - 1; i++) {
                int index = chooseFilesId.indexOf(sFileId.get(i)) + sFileId.get(i).length();
                String temp = ",";
                chooseFilesId.insert(index, temp);

            }
            chooseIds = chooseFilesId.toString();
        }
        return chooseIds;
    }

    /**
     * 文件有效期
     *
     * @return date
     */
    private long getFileValid() {
        // validDate below 1 means no expiry and returns -1. A value of 1 gives now plus one day
        // and 2 gives now plus seven days. Any larger value falls through and returns the current
        // time.
        if (validDate < 1) {
            return -1;
        }
        Date now = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(now);
        if (validDate == 1) {
            gc.add(Calendar.DATE, 1);
        }

        if (validDate == 2) {
            gc.add(Calendar.DATE, 7);
        }
        return StringUtil.getTimeByDate(gc);
    }

    private List<FileItem> getFileItemList() {
        List<FileItem> itemsList = new ArrayList<>();
        if (checkBoxList.size() > 0) {
            for (CheckBox cb : checkBoxList) {
                if (cb.isChecked()) {
                    itemsList.add(files.get(Integer.parseInt(cb.getTag().toString())));
                }
            }
        }
        return itemsList;
    }

    private void showOperateToast(String reg) {
        Toast.makeText(getActivity(), reg, Toast.LENGTH_SHORT).show();
        menuSelect.dismiss();
    }

    /* sort data by type and time*/
    public void sortDataByType(final int type) {
        sortType = type;
        if (!StringUtil.isListEmpty(files)) {
            // Sorting switches the process-wide "java.util.Arrays.useLegacyMergeSort" property on
            // first. On a runtime that honours it, Collections.sort then uses the older merge
            // sort, which keeps equal items in order and does not throw when a comparator gives
            // inconsistent answers.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(files, new Comparator<FileItem>() {
                public int compare(FileItem o1, FileItem o2) {
                    // Folders always come before files. Within each group, compareFile decides:
                    // type 0 sorts by name, any other type by creation time.
                    if (o1.isFolder() && !o2.isFolder()) {
                        return -1;
                    } else if (o2.isFolder() && !o1.isFolder()) {
                        return 1;
                    } else if (o2.isFolder() && o1.isFolder()) {
                        return compareFile(o1, o2, type);
                    } else
                        return compareFile(o1, o2, type);
                }
            });
        }
    }

    /* sort data by name */
    public void sortData() {
        if (!files.isEmpty()) {
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(files, new Comparator<FileItem>() {
                public int compare(FileItem o1, FileItem o2) {
                    if (o1.isFolder() && !o2.isFolder()) {
                        return -1;
                    } else if (o2.isFolder() && !o1.isFolder()) {
                        return 1;
                    } else if (o2.isFolder() && o1.isFolder()) {
                        return compareName(o1.getName(), o2.getName());
                    } else {
                        return compareName(o1.getName(), o2.getName());
                    }
                }
            });
        }
    }

    /**
     * 对两个文件对象按照文件名和创建时间进行排序
     */
    public int compareFile(FileItem item1, FileItem item2, int type) {
        if (type == 0) {
            return StringUtil.compareName2(item1.getName(), item2.getName());
        } else {
            return compareTime(item1.getCreateTime(), item2.getCreateTime());
        }
    }

    /**
     * 比较两个时间的先后，先after
     */
    public int compareTime(long time1, long time2) {
        //将时间转换为Date对象
        Date d1 = new Date(time1);
        Date d2 = new Date(time2);
        int i = 0;
        // A later time returns -1, so sorting by time puts the newest first. For example,
        // compareTime(2000, 1000) returns -1.
        if (d1.getTime() > d2.getTime()) {
            i = -1;//time1在time2前
        } else if (d1.getTime() < d2.getTime()) {
            i = 1;//time1在time2后
        } else {
            i = 0;//time1和time2同时
        }
        return i;
    }

    /**
     * 比较两个字符串(文件名)首字符的大小
     * <ul>
     * <li> 两个中文字符比较,输出大小</li>
     * </ul>
     */
    public int compareName(String name1, String name2) {
        if (StringUtil.isEmpty(name1) && StringUtil.isEmpty(name2))
            return 0;
        if (StringUtil.isEmpty(name1))
            return -1;
        if (StringUtil.isEmpty(name2))
            return 1;
        String strChar1 = "";
        String strChar2 = "";
        try {
            // Only the first character, upper-cased, is compared. Both names are known to be
            // non-empty here.
            strChar1 = name1.toUpperCase().substring(0, 1);
            strChar2 = name2.toUpperCase().substring(0, 1);
        } catch (Exception e) {
        }
        // Order by first character: two letters go alphabetically, a digit comes before a letter,
        // and two digits are compared by their numeric value. Any other mix, such as a letter
        // against a Chinese character, returns 0, so the stable sort keeps those items in their
        // existing order.
        if (StringUtil.isWord(strChar1) && StringUtil.isWord(strChar2)) {
            return strChar1.compareTo(strChar2);
        } else if (StringUtil.isNumeric(strChar1) && StringUtil.isWord(strChar2)) {
            return -1;
        } else if (StringUtil.isNumeric(strChar2) && StringUtil.isWord(strChar1)) {
            return 1;
        } else if (StringUtil.isNumeric(strChar1) && StringUtil.isNumeric(strChar2)) {
            if (Integer.parseInt(strChar1) > Integer.parseInt(strChar2)) {
                return 1;
            }
            return -1;
        } else if (!StringUtil.isAllWord(strChar1) && !StringUtil.isNumeric(strChar1) && !StringUtil.isWord(strChar1)
                && !StringUtil.isAllWord(strChar2) && !StringUtil.isNumeric(strChar2) && !StringUtil.isWord(strChar2)) {//中文
            int common = 0;
            HanyuPinyinOutputFormat hanYuPinOutputFormat = new HanyuPinyinOutputFormat();
            // 输出设置，大小写，音标方式等
            hanYuPinOutputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            hanYuPinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            hanYuPinOutputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
            String pinyin1 = "";
            String pinyin2 = "";
            try {
                pinyin1 = PinyinHelper.toHanyuPinyinString(strChar1, hanYuPinOutputFormat, "");
                pinyin2 = PinyinHelper.toHanyuPinyinString(strChar2, hanYuPinOutputFormat, "");
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }

            common = pinyin1.compareToIgnoreCase(pinyin2);

            return common;
        } else {
            return 0;
        }
    }

    public void setLoginState() {
        if (Constants.currentLoginState) {
            if (mlv_frameLayout != null)
                mlv_frameLayout.setVisibility(View.VISIBLE);
            if (mDocument_emptylayout != null)
                mDocument_emptylayout.setVisibility(View.VISIBLE);
            if (mDocument_unloginlayout != null)
                mDocument_unloginlayout.setVisibility(View.GONE);
        } else {
            if (mlv_frameLayout != null)
                mlv_frameLayout.setVisibility(View.GONE);
            if (mDocument_emptylayout != null)
                mDocument_emptylayout.setVisibility(View.GONE);
            if (mDocument_unloginlayout != null)
                mDocument_unloginlayout.setVisibility(View.VISIBLE);
            // back to the root level of the file list
            if ((viewStack != null && viewStack.size() > 0) && (titleStack != null && titleStack.size() > 0)) {
                mPage = 0;
                files = viewStack.elementAt(0);
                viewStack.clear();
                viewStack.add(files);
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                //关于标题信息
                titleStr = titleStack.elementAt(0);
                titleStack.clear();
                setTitle(getActivity());
                isDocumentUpload = false;
            }
        }
    }

    @Override
    public void onRefresh() {

        currentClickFileItemPosition = 0;

        if (NetworkUtil.isAvailable(getActivity())) {
            isRefresh = true;
            // Inside any folder, the contents are fetched by the id on top of parentIdStack. Only
            // at the root does each tab use its own call. Results come back through this fragment
            // as the ThreadCallback.
            switch (currentPageTag) {
                case 0:
                    // A non-null parentId from the collect page overrides everything else; the
                    // inner break leaves the switch. If parentId is null, the code falls through
                    // to the normal stack logic.
                    if (isFromCollectPage) {
                        if (parentId != null) {
                            mDocumentService.getPrivacyFolderChild(parentId, this);
                            break;
                        }
                    }

                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                    } else {
                        mDocumentService.getPrivacyRootFolder(this);
                    }

                    break;
                case 1:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                    } else {
                        mDocumentService.getPublicFiles(this);
                    }
                    break;
                case 2:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                    } else {
                        mDocumentService.getFileFavorites(this);
                    }
                    break;
            }
        } else {
            // menuSelect must already exist, because showOperateToast dismisses it. The pull-down
            // is also finished here, since no request will finish it.
            showOperateToast(getString(R.string.network_unable));
            mPullDownView.notifyDidDocumentRefresh();
        }

    }

    @Override
    public void onMore() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                // A resultCode of 0 (Activity.RESULT_CANCELED) shows the unshare message; any
                // other code shows success.
                if (resultCode == 0) {
                    DialogUtil.showPopupGreenwindow(getActivity(), getString(R.string.unshare));
                } else {
                    DialogUtil.showPopupGreenwindow(getActivity(), getString(R.string.errcode_success));
                }

                break;
        }
    }

    public void publicByMessage(String url) {
        Uri uri = Uri.parse("smsto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", url);
        startActivity(it);
    }

    public void publicByEmail(String url) {
        String email = "user@mail.example";
        Uri uri = Uri.parse("mailto:");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra(Intent.EXTRA_CC, new String[]{email});
        it.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(it, "请选择邮件类应用"));
    }

    public void publicClipboard(String url, Context mContext) {
        ClipboardManager cm = (ClipboardManager) mContext.
                getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        cm.setText(url.trim());
    }


    /**
     * 处理手机返回键
     */
    public void disposeBackOperate() {
        // The operation menu is closed first, whatever Back does next.
        dismissOperateMenu(getActivity());
        if (mPage == 0) {
            // While multi-select is active, Back only leaves that mode and never moves up a folder
            // level.
            if (isChooseTitle) {
                isChooseTitle = false;
                setTitle(getActivity());
                chooseImg_visible = false;
                initViews(files);
                adapter.notifyDataSetChanged();
                chooseNum = 0;
                menuSelect.dismiss();

                mTabHost.setVisibility(View.VISIBLE);
                muti_layout.setVisibility(View.GONE);
            }
        } else {
            if (isChooseTitle) {
                isChooseTitle = false;
                setTitle(getActivity());
                chooseImg_visible = false;
                initViews(files);
                adapter.notifyDataSetChanged();
                chooseNum = 0;
                menuSelect.dismiss();
                mTabHost.setVisibility(View.VISIBLE);

                muti_layout.setVisibility(View.GONE);
            } else if (mPage > 0) {
                title_layout.setVisibility(View.GONE);

                // mPage is decremented before it is read. elementAt(mPage) then reads the parent's
                // list, and the pop removes the current level. This relies on viewStack holding
                // mPage + 1 lists and titleStack holding mPage titles.
                mPage = mPage - 1;
                files = viewStack.elementAt(mPage);
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                if (!parentIdStack.isEmpty()) {
                    parentIdStack.pop();
                }

                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                titleStr = titleStack.elementAt(mPage);
                if (!titleStack.isEmpty()) {
                    titleStack.pop();
                }
                setTitle(getActivity());
            }
            if (mPage == 0) {
                title_layout.setVisibility(View.VISIBLE);
            }
            if (files.size() > 0) {
                mDocument_emptylayout.setVisibility(View.GONE);
                mlv_frameLayout.setVisibility(View.VISIBLE);
            } else {
                //如果当前是根目录下显示根目录下文件空
                mDocument_emptylayout.setVisibility(View.VISIBLE);
                // An empty root shows the root empty layout and hides the title bar. An empty
                // subfolder shows the notice layout instead.
                if (mPage == 0) {
                    fileRootEmptyLayout.setVisibility(View.VISIBLE);
                    fileNotionLayout.setVisibility(View.GONE);
                    title_layout.setVisibility(View.GONE);
                } else {
                    fileRootEmptyLayout.setVisibility(View.GONE);
                    fileNotionLayout.setVisibility(View.VISIBLE);
                }
                mlv_frameLayout.setVisibility(View.GONE);
            }
        }
    }


    private String buildTransaction(final String type) {
        // The result is the current millisecond appended to type, or the millisecond alone if type
        // is null. Two calls within the same millisecond give the same value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /*
    判断工作空间是否过期。
     */
    public boolean isExpiredWorkSpace() {
        Workspace ws = null;
        // If there is no workspace id or dao, or the workspace is not found, it counts as not
        // expired.
        if (Constants.getWorkspaceId() != null && mUserDao != null) {
            ws = mUserDao.getWorkSpaceById(Constants.getWorkspaceId());
        }
        if (ws != null) {
            return ws.getIsExpired();
        } else {
            return false;
        }
    }

    public boolean isUnPayWorkSpace() {
        Workspace ws = null;
        if (Constants.getWorkspaceId() != null && mUserDao != null) {
            ws = mUserDao.getWorkSpaceById(Constants.getWorkspaceId());
        }
        if (ws != null) {
            // This is true only for a workspace that is not expired and has status "3". A missing
            // workspace id or dao gives false.
            if (!ws.getIsExpired() && ws.getStatus().equals("3")) {
                return true;
            }
        }
        return false;
    }

    class MyFileItemAdapter extends BaseAdapter {
        public List<FileItem> files;
        public View.OnClickListener listener;

        public MyFileItemAdapter(Context context, List<FileItem> list, View.OnClickListener listener) {
            files = list;
            this.listener = listener;
        }

        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            if (files != null && files.size() > 0) {
                return files.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows come from the prebuilt views list by position, and convertView is ignored.
            // views must therefore have one entry per item in files.
            return views.get(position);
        }

    }

    public class DownloadDocumentOnlineReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new Message is created for each broadcast, because a Message cannot be queued
            // twice.
            Message message = new Message();
            if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Start")) {

                // Only broadcasts without a "type" extra are handled. what 1 carries fileSize in
                // arg1, 2 carries the progress position in arg1, and 3 (done) and 4 (failure)
                // carry fileName in obj.
                if (intent.getStringExtra("type") == null) {
                    message.what = 1;
                    message.arg1 = intent.getIntExtra("fileSize", 0);
                    mHandler.sendMessage(message);
                }
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Progress")) {
                if (intent.getStringExtra("type") == null) {
                    message.what = 2;
                    message.arg1 = intent.getIntExtra("position", 0);
                    mHandler.sendMessage(message);
                }
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadFile.Done")) {
                if (intent.getStringExtra("type") == null) {
                    message.what = 3;
                    message.obj = intent.getStringExtra("fileName");
                    mHandler.sendMessage(message);
                }
            } else if (intent.getAction().equals("com.gardevik.mp.DownloadFile.failure")) {
                if (intent.getStringExtra("type") == null) {
                    message.what = 4;
                    message.obj = intent.getStringExtra("fileName");
                    mHandler.sendMessage(message);
                }
            }
        }
    }

}
