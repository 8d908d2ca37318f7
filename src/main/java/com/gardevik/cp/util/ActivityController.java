package com.gardevik.cp.util;

import android.app.Activity;
import android.text.TextUtils;

import com.gardevik.cp.activity.member.DepartmentListActivity;
import com.gardevik.cp.activity.member.DepartmentSelectListActivity;
import com.gardevik.cp.bean.DepartmentBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity controller will be used to storing instance of currently visible activity and to manage the activities.
 *
 */
public class ActivityController {

    // the save list of activity
    public static List<Activity> mActivityList = new ArrayList<Activity>();
    // the save list of DepartmentListActivity
    public static List<DepartmentListActivity> mDepList = new ArrayList<DepartmentListActivity>();
    // the save list of DepartmentSelectListActivity
    public static List<DepartmentSelectListActivity> mDepSelectList =
            new ArrayList<DepartmentSelectListActivity>();
    public static List<DepartmentBean> depList = new ArrayList<DepartmentBean>();
    // the controller for current activity
    private static Activity mCurrentActivity;

    public static void addActivity(Activity ac) {
        mActivityList.add(ac);
    }

    public static void removeActivity(Activity ac) {
        mActivityList.remove(ac);
    }

    /**
     * set current open activity.
     * @param ac - current activity
     */
    public static void setCurrentActivity(Activity ac) {
        mCurrentActivity = ac;
    }

    /**
     * get currently visible activity
     * @return activity
     */
    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * finish all opened activity
     */
    public static void finishAll() {
        for (Activity activity : mActivityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * return  an opened activity
     * @param activityName - the name of the activity
     * @return the stored activity
     */
    public static Activity getActivity(String activityName) {
        if (TextUtils.isEmpty(activityName))
            return null;

        Activity returnActivity = null;

        for (Activity activity : mActivityList) {
            if (activityName.equals(activity.getLocalClassName())) {
                returnActivity = activity;
                break;
            }
        }

        return returnActivity;
    }

    /**
     * Destroy all opened activity
     */
    public static void exit() {
        for (Activity activity : mActivityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivityList.clear();
        System.exit(0);
    }

    /**
     * add DepartmentListActivity
     * @param ac - activity
     */
    public static void addDepActivity(DepartmentListActivity ac) {
        mDepList.add(ac);
    }

    public static void addDepSelectActivity(DepartmentSelectListActivity ac) {
        mDepSelectList.add(ac);
    }


    public static void removeDepActivity(DepartmentListActivity ac) {
        mDepList.remove(ac);
    }

    public static void removeDepSelectActivity(DepartmentSelectListActivity ac) {
        mDepSelectList.remove(ac);
    }

    public static void finishDepActivities(List<Integer> pos) {
        List<DepartmentListActivity> depListTemp = new ArrayList<DepartmentListActivity>();
        depListTemp.addAll(mDepList);
        for (Integer i : pos) {
            DepartmentListActivity activity = depListTemp.get(i);
            if(null != activity && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static void finishDepSelectActivities(List<Integer> pos) {
        List<DepartmentSelectListActivity> depListTemp = new ArrayList<DepartmentSelectListActivity>();
        depListTemp.addAll(mDepSelectList);
        for (Integer i : pos) {
            DepartmentSelectListActivity activity = depListTemp.get(i);
            if(null != activity && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public static void setDepList(List<DepartmentBean> list) {
        depList = list;
    }
}
