/*
 * Shows a case's workflow stages in a pull-to-refresh list through FormProceedAdapter, with the
 * bottom bar hidden. setTemplateBean chooses which stages appear. In state 16 with a timeline,
 * only stages reached by walking the timeline back from its latest entry are kept, stopping after
 * the first entry that has an event with operation code 13. In every other case all of the
 * workflow's stages are shown. Pulling down asks a hosting CaseDetailActivity to reload, and
 * setTemplateBean needs the adapter created in onViewCreated.
 */
package com.gardevik.cp.activity.form;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardevik.cp.adapter.FormProceedAdapter;
import com.gardevik.cp.bean.TemplateBean;
import com.gardevik.cp.util.StringUtil;
import com.gardevik.cp.view.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class CaseProceedFragment extends Fragment {
    private FormProceedAdapter adapter;
    private PullToRefreshListView listview;
    private TemplateBean templateBean;
    private View mRet;
    public static final int REQUEST_STATE_USER_LIST = 10;
    private LinearLayout layBottom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRet = inflater.inflate(R.layout.activity_form_proceed, container, false);
        return mRet;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        layBottom = (LinearLayout) mRet.findViewById(R.id.lay_bottom);
        listview = (PullToRefreshListView) mRet.findViewById(R.id.listview);
        // The bottom bar in the shared layout is hidden, so this screen only displays stages.
        layBottom.setVisibility(View.GONE);
        adapter = new FormProceedAdapter(getActivity());
        listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listview.setAdapter(adapter);
        listview.setOnRefreshListener(onRefreshListener);
    }

    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            if (getActivity() != null && getActivity() instanceof CaseDetailActivity) {
                CaseDetailActivity activity = (CaseDetailActivity) getActivity();
                activity.initData(true, listview);
            }
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        }
    };


    public void setTemplateBean(TemplateBean templateBean) {
        this.templateBean = templateBean;
        setProceedList();
    }

    /**
     * When the workflow has no stages, the adapter gets no template and an empty list.
     */
    private void setProceedList() {
        // 状态流程节点设置
        List<TemplateBean.WorkflowBean.StagesBean> stages = new ArrayList<>();
        if(templateBean != null && templateBean.workflow != null && !StringUtil.isListEmpty(templateBean.workflow.stages)){
            adapter.setTemplateBean(templateBean);
            if(templateBean.state == 16){
                List<String> eventIds = new ArrayList<>();
                if(templateBean.timeline != null){
                    // 从最新的时间线往前收集阶段，遇到操作码为13的事件即停止
                    for(int i = templateBean.timeline.size()-1; i > -1; i--){
                        TemplateBean.TimeLine timeLine = templateBean.timeline.get(i);
                        eventIds.add(timeLine.stageId);
                        if(timeLine.timeLineEvents == null){
                            continue;
                        }
                        boolean enable = true;
                        for(TemplateBean.TimeLineEvent event : timeLine.timeLineEvents){
                            if(event.operationCode.intValue() == 13){
                                enable = false;
                                break;
                            }
                        }
                        if(!enable){
                            break;
                        }
                    }
                    // Stage ids are compared as strings against the timeline's stageId values, and
                    // the kept stages follow workflow order rather than timeline order, so
                    // repeated ids do not duplicate a stage.
                    for(int i = 0; i < templateBean.workflow.stages.size(); i++){
                        if(eventIds.contains(String.valueOf(templateBean.workflow.stages.get(i).id))){
                            stages.add(templateBean.workflow.stages.get(i));
                        }
                    }
                }else{
                    // With state 16 but no timeline, every stage is shown.
                    stages = templateBean.workflow.stages;
                }
            }else{
                stages = templateBean.workflow.stages;
            }
        }
        adapter.setData(stages);
    }
}
