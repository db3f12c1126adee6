/*
 * Fills {} placeholders in order and writes the message to one shared java.util.logging Logger,
 * prefixed with the class's simple name. bind swaps that shared logger for every Log instance at
 * once, including those created earlier, because log reads it on each message.
 */
package cn.jalvelin.sponsor.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志门面：{} 占位符按顺序填入参数，末尾多出的 Throwable 连同堆栈一并记录。<br>
 * 启用时 {@link #bind(Logger)} 绑定插件日志，之后所有输出都走插件日志。
 */
public final class Log {

    /**
     * Static and volatile: one logger serves every Log, and the logger set by bind is visible
     * across threads.
     */
    private static volatile Logger bound = Logger.getLogger("Sponsor");

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static void bind(Logger logger) {
        bound = logger;
    }

    public static Log of(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    private void log(Level level, String format, Object... args) {
        Logger logger = bound;
        // Checked first so that disabled levels, such as debug at FINE, cost no string building.
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        int count = args.length;
        // Only the last argument is taken as the throwable: error("x {}", a, e) fills {} with a
        // and logs e with its stack.
        if (count > 0 && args[count - 1] instanceof Throwable t) {
            thrown = t;
            count--;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (int i = 0; i < count; i++) {
            int at = format.indexOf("{}", from);
            // Arguments beyond the number of {} are dropped, and any surplus {} stays as literal
            // text.
            if (at < 0) {
                break;
            }
            sb.append(format, from, at).append(args[i]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        logger.log(level, "[" + name + "] " + sb, thrown);
    }
}
