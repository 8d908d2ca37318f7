/*
 * Holds static string helpers for sorting names, checking text, building preview URLs and
 * deduplicating lists. The name comparators sort the uppercased first character of each string
 * into one of three groups with isWord, isNumeric and isAllWord: letters, digits and other
 * characters. compareName and compareName2 put digits first, while MixComparator puts letters
 * first. compareName2 goes back through compareRecersion to compare leading digits one at a time.
 * MyComparator orders User objects by what PinyinUtil returns.
 */
package com.gardevik.cp.util;

import android.text.TextUtils;

import com.gardevik.cp.bean.FileSuffixEnum;
import com.gardevik.cp.bean.User;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 根据提供字段，转化成大写并，提取一位，然后按照排序排好
 */
public class StringUtil {

    /**
     * 字符串是字符转换到ASCII码
     */
    public static int character2ASCII(String value) {
        // Joins the decimal code of each char and parses the digits, so "AB" gives "65"+"66" =
        // 6566; an empty string, or a result past Integer.MAX_VALUE, makes parseInt throw
        // NumberFormatException.
        char[] chars = value.toCharArray();   //将字符串转为字符数组
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
            sb.append((int) c);
        }
        return Integer.parseInt(sb.toString());
    }

    /**
     * Whitespace-only counts as empty; str must be non-null because trim is called on it directly.
     */
    public static boolean isEmpty(String str) {
        return "".equals(str.trim());
    }

    public static boolean isListEmpty(List list) {
        return list == null || list.size() <= 0;
    }

    public static boolean isMapEmpty(Map map) {
        return map == null || map.size() <= 0;
    }

    public static boolean isNumeric(String str) {
        // The * quantifier lets the empty string match, so isNumeric("") is true.
        Pattern pattern = Pattern.compile("^[0-9]*$");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    public static boolean isWord(String str) {
        // Needs at least one ASCII letter; digits, spaces and non-Latin characters fail.
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        Matcher isWord = pattern.matcher(str);
        if (!isWord.matches()) {
            return false;
        }
        return true;
    }


    /**
     * Non-static inner class, so it can only be created through a StringUtil instance. Only the
     * uppercased first characters count: letters compare alphabetically and sort before digits, so
     * "9a" vs "b" returns 1.
     */
    public class MixComparator implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {
            String str1 = "";
            String str2 = "";
            if (StringUtil.isEmpty(o1) && StringUtil.isEmpty(o2))
                return 0;
            else if (StringUtil.isEmpty(o1))
                return -1;
            else if (StringUtil.isEmpty(o2))
                return 1;

            try {
                str1 = o1.toUpperCase().substring(0, 1);
                str2 = o2.toUpperCase().substring(0, 1);
            } catch (Exception e) {
            }

            if (StringUtil.isWord(str1) && StringUtil.isWord(str2)) {
                return str1.compareTo(str2);
            } else if (StringUtil.isNumeric(str1) && StringUtil.isWord(str2))
                return 1;
            else if (StringUtil.isNumeric(str2) && StringUtil.isWord(str1))
                return -1;
            else if (StringUtil.isNumeric(str1) && StringUtil.isNumeric(str2)) {
                // Equal first digits give 0.
                return Integer.compare(Integer.parseInt(str1), Integer.parseInt(str2));
            } else if (StringUtil.isAllWord(str1) && !StringUtil.isAllWord(str2))
                return -1;
            else if (!StringUtil.isAllWord(str1) && StringUtil.isAllWord(str2))
                return 1;

            return 0;
        }

    }

    /**
     * Orders by the first character only: letters alphabetically, and digits by value ahead of
     * letters. Any letter or digit sorts ahead of other characters, and two non-alphanumeric first
     * characters are ordered by their toneless lowercase pinyin. For example "3x" vs "b" returns
     * -1, and "Apple" vs "apricot" returns 0 because both reduce to "A".
     */
    public static int compareName(String o1, String o2) {
        String str1 = "";
        String str2 = "";
        if (StringUtil.isEmpty(o1) && StringUtil.isEmpty(o2))
            return 0;
        else if (StringUtil.isEmpty(o1))
            return -1;
        else if (StringUtil.isEmpty(o2))
            return 1;

        try {
            str1 = o1.toUpperCase().substring(0, 1);
            str2 = o2.toUpperCase().substring(0, 1);
        } catch (Exception e) {
            str2 = "";
        }

        if (StringUtil.isWord(str1) && StringUtil.isWord(str2)) {//按照字母排
            return str1.compareTo(str2);
        } else if (isNumeric(str1) && isWord(str2)) {
            return -1;

        } else if (isNumeric(str2) && isWord(str1)) {
            return 1;
        } else if (isNumeric(str1) && isNumeric(str2)) {
            return Integer.compare(Integer.parseInt(str1), Integer.parseInt(str2));
        } else if (StringUtil.isAllWord(str1) && !StringUtil.isAllWord(str2))
            return -1;
        else if (!StringUtil.isAllWord(str1) && StringUtil.isAllWord(str2))
            return 1;


        if (!isAllWord(str1) && !isNumeric(str1) && !isWord(str1) && !isAllWord(str2) && !isNumeric(str2) && !isWord(str2)) {
            // 设置汉字拼音输出的格式
            HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
            format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
            format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
            format.setVCharType(HanyuPinyinVCharType.WITH_V);
            // 按首字的拼音比较
            String pinyin1 = "";
            String pinyin2 = "";
            try {
                pinyin1 = PinyinHelper.toHanyuPinyinString(str1, format, "");


                pinyin2 = PinyinHelper.toHanyuPinyinString(str2, format, "");
            } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                badHanyuPinyinOutputFormatCombination.printStackTrace();
            }

            // A format exception leaves the value not yet converted as an empty string, which then
            // sorts before any syllable.
            return pinyin1.compareToIgnoreCase(pinyin2);
        }
        return 0;
    }

    /**
     * Like isWord but also accepts ASCII digits; the comparators use it to split alphanumeric
     * first characters from all others.
     */
    public static boolean isAllWord(String str) {
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
        Matcher isWord = pattern.matcher(str);
        if (!isWord.matches()) {
            return false;
        }
        return true;
    }

    //  获取日历日期转长整型
    public static long getTimeByDate(Calendar cale) {
        if (cale == null) return -1L;
        cale.getTime();
        return cale.getTimeInMillis();
    }

    /**
     * 按照
     * 0-9,A-Z,a-z,中文的排列.
     */
    public static int compareName2(String o1, String o2) {
        // Unlike compareName, when both strings start with a letter it compares the whole strings
        // ignoring case. When both start with a non-alphanumeric character it compares the whole
        // strings with the Chinese-locale Collator.
        String str1 = "";
        String str2 = "";
        if (isEmpty(o1) && isEmpty(o2)) {
            return 0;
        } else if (isEmpty(o1))
            return -1;
        else if (isEmpty(o2))
            return 1;

        try {
            str1 = o1.toUpperCase().substring(0, 1);
            str2 = o2.toUpperCase().substring(0, 1);
        } catch (Exception e) {
        }

        if (StringUtil.isWord(str1) && StringUtil.isWord(str2)) {//按照字母排
            return o1.compareToIgnoreCase(o2);
        } else if (isNumeric(str1) && isNumeric(str2)) {
            // Digit-led strings compare one digit at a time, and equal first digits pass the rest
            // of each string back in. So "12" vs "15" becomes "2" vs "5" and returns -1, and "1"
            // vs "12" becomes "" vs "2", where the empty check returns -1. Digit runs are not
            // compared by value: "9" sorts after "10".
            if (Integer.parseInt(str1) > Integer.parseInt(str2))
                return 1;
            else if (Integer.parseInt(str1) < Integer.parseInt(str2))
                return -1;
            else
                return compareRecersion(o1, o2);
        } else if (!isAllWord(str1) && !isNumeric(str1) && !isWord(str1)
                && !isAllWord(str2) && !isNumeric(str2) && !isWord(str2)) {
            return Collator.getInstance(Locale.CHINA).compare(o1, o2);
        }

        // Mixed groups fall through to a fixed order of digits, then letters, then everything
        // else; "a" vs "1" returns 1 and "1" vs "中" returns -1.
        if (isWord(str1) && isNumeric(str2))
            return 1;
        if (isNumeric(str1) && isWord(str2))
            return -1;
        if (isNumeric(str1) && !isAllWord(str2) && !isNumeric(str2) && !isWord(str2))
            return -1;
        if (isNumeric(str2) && !isAllWord(str1) && !isNumeric(str1) && !isWord(str1))
            return 1;
        if (isWord(str1) && !isAllWord(str2) && !isNumeric(str2) && !isWord(str2))
            return -1;
        if (isWord(str2) && !isAllWord(str1) && !isNumeric(str1) && !isWord(str1))
            return 1;
        return 0;
    }

    private static int compareRecersion(String o1, String o2) {
        // Only reached when both first characters are the same digit, so each string has at least
        // one character to drop; the rest is uppercased before the next round.
        return compareName2(o1.toUpperCase().substring(1, o1.length()), o2.toUpperCase().substring(1, o2.length()));
    }

    /**
     * 根据文件名及表格类型获取预览网址，用于其他与业务
     *
     * @param fileName  文件名称
     * @return 预览网址Url
     */
    public static String getPreviewUrlByName(String GROUP_VISIT_URL, String fileName) {
        String previewUrl = "";
        if (!TextUtils.isEmpty(fileName)) {
            // Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf". A name
            // with no dot uses the whole name. A trailing dot gives an empty suffix, so the method
            // returns an empty URL without the from parameter.
            String fileSuffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
            if (!TextUtils.isEmpty(fileSuffix)) {
                previewUrl = FileSuffixEnum.getBySuffix(fileSuffix).getOnlinePreviewUrl(GROUP_VISIT_URL);
                // The from marker is joined with & when the URL already has a query string,
                // otherwise with ?.
                if (previewUrl.contains("?")) {
                    previewUrl = previewUrl + "&from=androidapp";
                } else {
                    previewUrl = previewUrl + "?from=androidapp";
                }
            }
            return previewUrl;
        }
        // A null or empty file name returns null, not an empty string.
        return null;
    }

    /**
     * 根据文件链接获取预览网址
     *
     * @param link 文件链接
     * @return 预览网址Url
     */
    public static String getPreviewUrlByLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        if (link.contains("?")) {
            link = link + "&from=androidapp";
        } else {
            link = link + "?from=androidapp";
        }

        return link;
    }


    /**
     * Deduplicates in place by equals and hashCode and returns the same list; afterwards the
     * elements follow HashSet iteration order, not the original order. A null or empty input
     * returns a new empty ArrayList instead of the argument.
     */
    public static List removeDuplicate(List list) {
        if (isListEmpty(list)) return new ArrayList();
        HashSet h = new HashSet(list);
        list.clear();
        list.addAll(h);
        return list;
    }

    public static class MyComparator implements Comparator<User> {

        /**
         * Overwritten on every compare call, so one instance carries per-call state and should not
         * serve two sorts at once.
         */
        String ostr1, ostr2;

        public int compare(User object1, User object2) {

            ostr1 = PinyinUtil.getFirstChar(object1.getDisplayName());
            ostr2 = PinyinUtil.getFirstChar(object2.getDisplayName());
            int result = 0, i = 0;

            // Walks both keys in parallel. At the first position where they differ it compares the
            // PinyinUtil.pinyin of the two chars, falling back to the raw char difference if
            // either is null. It keeps scanning when both chars give the same pinyin.
            for (i = 0; i < ostr1.length() && i < ostr2.length(); i++) {
                char str1 = ostr1.charAt(i);
                char str2 = ostr2.charAt(i);

                if (Character.isSupplementaryCodePoint(str1) || Character.isSupplementaryCodePoint(str2)) {
                    i++;
                }
                if (str1 != str2) {

                    if (Character.isSupplementaryCodePoint(str1) || Character.isSupplementaryCodePoint(str2))
                        return str1 - str2;
                    String pinyin1 = PinyinUtil.pinyin(str1);
                    String pinyin2 = PinyinUtil.pinyin(str2);
                    if (pinyin1 == null || pinyin2 == null) {
                        return str1 - str2;
                    } else {
                        // Characters with the same pinyin keep the scan going and result stays 0.
                        result = pinyin1.equals(pinyin2) ? result : pinyin1.compareTo(pinyin2);
                        if (result != 0) {
                            break;
                        }
                    }
                }
            }
            // When no position decides, the shorter key sorts first: keys "ab" and "abc" give 2 -
            // 3 = -1.
            if (0 == result) {
                return ostr1.length() - ostr2.length();
            } else {
                return result;
            }
        }
    }
}
