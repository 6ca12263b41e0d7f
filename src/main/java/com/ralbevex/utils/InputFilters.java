/*
 * Holds two shared InputFilter instances for text fields. Returning null keeps the inserted text,
 * and returning "" drops the whole inserted chunk.
 */
package com.ralbevex.utils;

import android.text.InputFilter;
import android.text.TextUtils;

/**
 * 输入过滤器
 */
public class InputFilters {

    /**
     * Rejects an insertion if any character is a surrogate (characters outside the Basic
     * Multilingual Plane, including most emoji) or appears anywhere in specialChars. That string
     * is searched with contains, not as a regex, so each of its characters, including space, tab
     * and line breaks, blocks input.
     */
    public static InputFilter SpecialCharacterFilter = (source, start, end, dest, dstart, dend) -> {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // 禁止输入emoji表情
        for (int i = start; i < end; i++) {
            if (Character.isSurrogate(source.charAt(i))) {
                return "";
            }
        }
        // 禁止输入特殊字符
        String specialChars = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";// 要禁止输入的特殊字符
        for (int i = start; i < end; i++) {
            if (specialChars.contains(source.subSequence(i, i + 1))) {
                return "";
            }
        }
        return null;
    };

    /**
     * Counts the '.' plus every character after it in the existing text. For example, "12.3" gives
     * 2 and is accepted, while "12.34" gives 3 and rejects any further insertion, wherever it
     * lands.
     */
    public static InputFilter CurrencyFilter = (source, start, end, dest, dstart, dend) -> {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // 小数点后最多两位
        int count = 0;
        for (int i = 0; i < dest.length(); i++) {
            if (count > 0) {
                count++;
            }
            if ('.' == dest.charAt(i)) {
                count++;
            }
        }
        if (count >= 3) {
            return "";
        }
        return source;
    };

    private InputFilters() {
    }

}
