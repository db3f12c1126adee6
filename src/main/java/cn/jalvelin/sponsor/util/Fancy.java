/*
 * Builds decorated text from section-sign colour codes and symbols, choosing each pick with
 * ThreadLocalRandom. As a result, repeated calls usually differ, and callers on any thread share
 * no Random state.
 */
package cn.jalvelin.sponsor.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 随机装饰工具：颜色与符号每次随机挑选。
 */
public final class Fancy {

    /**
     * Every colour code is this sign followed by one code character.
     */
    private static final char SECTION_SIGN = '\u00A7';
    private static final char[] RAINBOW = {'c', '6', 'e', 'a', 'b', 'd', '9', '5'};
    private static final char[] ACCENTS = {'a', 'b', 'c', 'd', 'e', '6', '9', '5'};
    private static final char[] BORDERS = {'█', '▓', '▒', '░', '▬', '═', '─'};
    private static final char[] TINTS = {'a', 'b', 'c', 'd', 'e', '6', '9', '5', 'f', '7'};
    private static final String[] ICONS = {"✦", "✧", "♦", "✪", "✿", "♥", "❄", "★", "⚑", "❉", "♪", "⚜"};

    private Fancy() {
    }

    /** 随机强调色字符 */
    public static char accent() {
        return ACCENTS[rand(ACCENTS.length)];
    }

    /** 随机色字符 */
    public static char tint() {
        return TINTS[rand(TINTS.length)];
    }

    /** 彩虹渐变：逐字符换一种颜色 */
    public static String rainbow(String text) {
        StringBuilder sb = new StringBuilder();
        // The random offset shifts where the cycle starts: with offset 2, "ab" becomes §e then a,
        // then §a then b.
        int offset = rand(RAINBOW.length);
        // An empty text returns an empty string.
        for (int i = 0; i < text.length(); i++) {
            sb.append(SECTION_SIGN).append(RAINBOW[(i + offset) % RAINBOW.length]).append(text.charAt(i));
        }
        return sb.toString();
    }

    /** 随机装饰符号 */
    public static String icon() {
        return ICONS[rand(ICONS.length)];
    }

    /** 随机风格的分隔线 */
    public static String divider() {
        char border = BORDERS[rand(BORDERS.length)];
        // The line is 18 to 27 border characters long, since rand(10) yields 0 to 9.
        int length = 18 + rand(10);
        // A single colour code at the front colours the whole line.
        StringBuilder sb = new StringBuilder().append(SECTION_SIGN).append(accent());
        for (int i = 0; i < length; i++) {
            sb.append(border);
        }
        return sb.toString();
    }

    /**
     * bound must be positive; every array passed here is non-empty.
     */
    private static int rand(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }
}
