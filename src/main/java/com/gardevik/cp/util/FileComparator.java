/*
 * Orders files by name ignoring case, using case only to break ties.
 */
package com.gardevik.cp.util;

import java.io.File;
import java.util.Comparator;

/**
 * 本地文件按名称排序(不区分大小写，相同时再区分大小写)
 */
public class FileComparator implements Comparator<File> {

	@Override
	public int compare(File f1, File f2) {
		int result = f1.getName().compareToIgnoreCase(f2.getName());
		if (result == 0) {
			// Case decides only exact case-insensitive ties: "A.txt" sorts before "a.txt" because
			// 'A' is 65 and 'a' is 97.
			result = f1.getName().compareTo(f2.getName());
		}
		return result;
	}
}
