/*
 * Groups date pattern strings with matching Chinese input hints.
 */
package com.gardevik.cp;

public class Constant {

    /**
     * This inner class is not static, yet its compile-time constants can be read as
     * Constant.DateFormat.NAME without any instance.
     */
    public class DateFormat {
        public static final String DATE_FORMAT_STR_YMD = "yyyy-MM-dd";
        /**
         * In date patterns, EEEE yields the full weekday name in the default locale.
         */
        public static final String DATE_FORMAT_STR_YMDW = "yyyy-MM-dd (EEEE)";
        public static final String DATE_FORMAT_STR_YMDHMW = "yyyy-MM-dd HH:mm (EEEE)";
        public static final String DATE_FORMAT_STR_YMDHM = "yyyy-MM-dd HH:mm";

        /**
         * Each hint pairs with the pattern of the same suffix.
         */
        public static final String DATE_FORMAT_HINT_YMD = "年-月-日";
        public static final String DATE_FORMAT_HINT_YMDW = "年-月-日(星期X)";
        public static final String DATE_FORMAT_HINT_YMDHMW = "年-月-日 时:分(星期X)";
        public static final String DATE_FORMAT_HINT_YMDHM = "年-月-日 时:分";
    }
}
