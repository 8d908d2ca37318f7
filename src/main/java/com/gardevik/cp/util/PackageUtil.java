/*
 * Reads the app's own version name and decides whether a dotted server version is newer than a
 * local one. isNeedUpgrade compares the versions part by part as integers, so "1.10" counts as
 * newer than "1.9".
 */
package com.gardevik.cp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageUtil {

	private static Context context;
	private static final String BOX_VERSION_SPLIT = "\\.";

	public static String getVersionName(Context localContext) {
		context = localContext.getApplicationContext();
		PackageManager manager = localContext.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(localContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns null when the package manager cannot find this app's own package; the exception
		// is only printed.
		return info == null ? null : info.versionName;
	}

	public static boolean isNeedUpgrade(String serverVersion,String localVersion){
		// An empty server version never asks for an upgrade. An empty local version with a
		// non-empty server version always does.
		if(TextUtils.isEmpty(serverVersion)){
			return false;
		}else if(TextUtils.isEmpty(localVersion)){
			return true;
		}
		LogMgr.d("serverVersion::"+serverVersion+"===>localVersion::"+localVersion);
		String[] serverVer = serverVersion.split(BOX_VERSION_SPLIT);
		String[] localVer = localVersion.split(BOX_VERSION_SPLIT);
		int serverLen = serverVer.length;
		int localLen = localVer.length;
		if(serverLen <= localLen){
			for(int i = 0; i < serverLen; i++){
				// Each part must be a plain integer. A part such as "2b" makes parseInt throw
				// NumberFormatException, which is not caught here.
				int server = Integer.parseInt(serverVer[i]);
				int local = Integer.parseInt(localVer[i]);
				if(server > local){
					return true;
				}else if(server < local){
					return false;
				}
			}
			LogMgr.d("isNeedUpdrade not need upgrade");
			return false;
		}else if(serverLen > localLen){
			for(int i = 0; i < localLen; i++){
				int server = Integer.parseInt(serverVer[i]);
				int local = Integer.parseInt(localVer[i]);
				if(server > local){
					return true;
				}else if(server < local){
					return false;
				}
			}
			// Extra server parts only count when they are above zero. Server "1.2.0" against local
			// "1.2" gives false, but "1.2.1" gives true.
			for(int i = localLen; i < serverLen; i++){
				int server = Integer.parseInt(serverVer[i]);
				if(server > 0){
					return true;
				}
			}
			LogMgr.d("isNeedUpdrade not need upgrade");
			return false;
		}
		return false;
	}
}
