package org.jaltavia.sdk.adapter.utils;

public class Utils {

    public interface Callback<T> {
        void onCall(T data);
    }

    /**
     * True only for decimal text that fits in an int, so null, "" and "abc" give false.
     */
    public static boolean isInteger(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
