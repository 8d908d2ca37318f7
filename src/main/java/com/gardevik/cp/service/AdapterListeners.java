/*
 * Per-row callback from a list adapter to the page after binding.
 */
package com.gardevik.cp.service;

import android.view.View;

import com.gardevik.cp.bean.ViewCache;

/**
 * 列表适配器绑定完一行后的回调：由页面补充该行的图片、分组标题等（position 为数据中的位置）。
 */
public interface AdapterListeners {
	void listeners(View view, ViewCache viewCache, int position);
}
