/*
 * Turns names into pinyin forms for a member list: one index letter per name, a string of
 * per-character initials, and a full pinyin spelling. find uses the initials and the full spelling
 * to match typed keys against each item's "title" entry, and also matches its "content" entry
 * directly. Every lookup goes through pinyin(), which uses one shared output format set up in the
 * static block.
 */
package com.gardevik.cp.util;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 汉字转拼音（pinyin4j），用于成员列表的字母索引、排序和搜索。
 */
public class PinyinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, and lowercase output without tones keeps results comparable with
        // lowercased search keys.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * 单个汉字的拼音（小写、无声调，多音字取第一个读音）；不是汉字时返回 null
     */
    public static String pinyin(char c) {
        try {
            String[] arr = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (arr != null && arr.length > 0) {
                return arr[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            LogMgr.e("PinyinUtil.pinyin: " + e.getMessage());
        }
        return null;
    }

    /**
     * 名字的索引字母：首字是汉字取其拼音首字母，首字是英文字母取该字母，均为大写；
     * 其它情况（空、数字、符号等）返回 "#"
     */
    public static String getFirstChar(String str) {
        if (TextUtils.isEmpty(str) || str.trim().length() == 0) {
            return "#";
        }
        char head = headChar(str.trim().charAt(0));
        // Example: "  abc" trims to "abc" and gives "A", while "3D" gives "#" because its first
        // character is a digit.
        return head == '#' ? "#" : String.valueOf(Character.toUpperCase(head));
    }

    /**
     * 每个字的首字母（小写）连成的字符串，如 "演示用户" → "ysyh"；
     * 非字母、非汉字的字符记为 "#"；空串返回 ""
     */
    public static String getHeadChar(String str) {
        if (str == null) {
            return "";
        }
        String s = str.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            sb.append(headChar(s.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * 在成员列表中查找：显示名（title）、其全拼、其拼音首字母或联系方式（content）
     * 包含关键字（不分大小写）的项。关键字为空时返回原列表。
     */
    public static List<Map<String, Object>> find(List<Map<String, Object>> list, String key) {
        if (list == null || TextUtils.isEmpty(key)) {
            return list;
        }
        // A key of only spaces passes the isEmpty check but trims to "", which every string
        // contains, so a new list holding all items is returned.
        String k = key.trim().toLowerCase(Locale.getDefault());
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : list) {
            Object titleObj = map.get("title");
            Object contentObj = map.get("content");
            String title = titleObj == null ? "" : titleObj.toString();
            String content = contentObj == null ? "" : contentObj.toString();
            // Example: for the title "演示用户", the key "ysy" matches through the initials "ysyh" and
            // "yanshi" matches through the full pinyin. A key of "#" matches any title containing
            // a digit or symbol, because getHeadChar writes those as '#'.
            if (title.toLowerCase(Locale.getDefault()).contains(k)
                    || fullPinyin(title).contains(k)
                    || getHeadChar(title).contains(k)
                    || content.toLowerCase(Locale.getDefault()).contains(k)) {
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 整个字符串的全拼（小写，无分隔），非汉字原样转小写保留
     */
    private static String fullPinyin(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String py = pinyin(c);
            // Characters without a pinyin reading, such as digits, are kept as their lowercase
            // selves, so "A3演" becomes "a3yan".
            sb.append(py != null ? py : String.valueOf(Character.toLowerCase(c)));
        }
        return sb.toString();
    }

    /**
     * 单个字符的首字母（小写），不是字母或汉字时为 '#'
     */
    private static char headChar(char c) {
        // Only ASCII letters take this shortcut. Every other character goes through pinyin() and
        // becomes '#' when it has no reading.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return Character.toLowerCase(c);
        }
        String py = pinyin(c);
        if (py != null && py.length() > 0) {
            return py.charAt(0);
        }
        return '#';
    }
}
