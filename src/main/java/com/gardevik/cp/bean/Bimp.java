package com.gardevik.cp.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图/拍照过程中共享的图片路径(各界面最多保留 9 张)
 */
public class Bimp {

    /** 已选中的图片路径 */
    public static List<String> drr = new ArrayList<String>();

    /** 选图界面确定时是否回传结果码(回传一次后置为 false) */
    public static boolean act_bool = true;
}
