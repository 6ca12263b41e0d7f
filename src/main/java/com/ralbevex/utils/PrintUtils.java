package com.ralbevex.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * ESC/POS commands and column layout for a 58 mm printer: 32 half-width columns a line, a Chinese
 * character taking two. Text is sent in GBK. setOutputStream must be called before printing; a
 * failed write is rethrown unchecked, so the caller's catch of Exception reports it.
 */
public class PrintUtils {

    /** 一行的半角字符数 */
    private static final int LINE_BYTE_SIZE = 32;
    /** 三列时左列宽度；中列在其后，右列靠右 */
    private static final int LEFT_LENGTH = 16;
    private static final Charset GBK = Charset.forName("GBK");

    /** ESC @ 复位打印机 */
    public static final byte[] RESET = {0x1b, 0x40};
    /** ESC 2 默认行间距 */
    public static final byte[] LINE_SPACING_DEFAULT = {0x1b, 0x32};
    /** ESC a n 对齐 */
    public static final byte[] ALIGN_LEFT = {0x1b, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1b, 0x61, 0x01};
    /** GS ! n 字号 */
    public static final byte[] NORMAL = {0x1d, 0x21, 0x00};
    public static final byte[] DOUBLE_HEIGHT = {0x1d, 0x21, 0x01};
    public static final byte[] DOUBLE_HEIGHT_WIDTH = {0x1d, 0x21, 0x11};
    /** ESC E n 加粗 */
    public static final byte[] BOLD = {0x1b, 0x45, 0x01};
    public static final byte[] BOLD_CANCEL = {0x1b, 0x45, 0x00};

    private static OutputStream outputStream;

    public static void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    public static void selectCommand(byte[] command) {
        write(command);
    }

    public static void printText(String text) {
        write(text.getBytes(GBK));
    }

    private static void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * left at the line start, right against the line end; right carries its own line break.
     */
    public static String printTwoData(String left, String right) {
        String rightText = right.endsWith("\n") ? right.substring(0, right.length() - 1) : right;
        int spaces = LINE_BYTE_SIZE - width(left) - width(rightText);
        StringBuilder sb = new StringBuilder(left);
        if (spaces < 1) {
            // 放不下时右侧内容另起一行，靠右
            sb.append("\n");
            spaces = LINE_BYTE_SIZE - width(rightText);
        }
        appendSpaces(sb, spaces);
        return sb.append(right).toString();
    }

    /**
     * Three columns ending in a line break. With wrap, a left text wider than its column gets a
     * line of its own and the other two follow on the next; without, it is cut to the column.
     */
    public static String printThreeData(String left, String middle, String right, boolean wrap) {
        StringBuilder sb = new StringBuilder();
        // 至少留一个空格与中列隔开
        if (width(left) >= LEFT_LENGTH) {
            if (wrap) {
                sb.append(left).append("\n");
                left = "";
            } else {
                left = cut(left, LEFT_LENGTH - 1);
            }
        }
        sb.append(left);
        appendSpaces(sb, LEFT_LENGTH - width(left));
        sb.append(middle);
        int spaces = LINE_BYTE_SIZE - LEFT_LENGTH - width(middle) - width(right);
        appendSpaces(sb, Math.max(spaces, 1));
        return sb.append(right).append("\n").toString();
    }

    /** 半角宽度：非ASCII字符计2 */
    private static int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return width;
    }

    private static String cut(String text, int maxWidth) {
        StringBuilder sb = new StringBuilder();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 0x80 ? 1 : 2;
            if (width > maxWidth) {
                break;
            }
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    private static void appendSpaces(StringBuilder sb, int count) {
        for (int i = 0; i < count; i++) {
            sb.append(' ');
        }
    }
}
