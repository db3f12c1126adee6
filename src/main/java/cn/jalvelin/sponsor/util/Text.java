/*
 * Small string helpers for colour codes, {key} placeholders and fen-to-yuan formatting.
 */
package cn.jalvelin.sponsor.util;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 文本工具：颜色代码、占位符与金额格式。
 */
public final class Text {

    private Text() {
    }

    /** 把 &amp; 颜色代码换成 § 颜色代码，如 "&amp;a好" 变为 "§a好"。 */
    public static String color(String text) {
        // Only an & followed by a colour or format code converts; "&z" and "& " stay literal, and
        // null gives empty text.
        return text == null ? "" : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00A7$1");
    }

    /** 用 map 中的值填写 {key} 占位符。 */
    public static String replace(String template, Map<String, String> values) {
        String result = template == null ? "" : template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // String.valueOf turns a null map value into the text "null" rather than throwing.
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }

    /** 分转元文本：600 为 "6.00"。 */
    public static String yuan(int fen) {
        // Scale 2 puts the decimal point two digits in: 600 gives 6.00, 5 gives 0.05 and -150
        // gives -1.50.
        return BigDecimal.valueOf(fen, 2).toPlainString();
    }
}
