package app.usage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Usage seconds per day for the last week (foreground and background logs) and per month (the
 * foreground summary), each kept as "key=seconds" entries joined by ','.
 */
public final class EventLog {
    public static final int DAYS = 7;
    public static final int MONTHS = 12;

    private final LinkedHashMap<String, Long> foregroundDays, backgroundDays, foregroundMonths;

    public EventLog(String foregroundLog, String backgroundLog, String foregroundSummary) {
        foregroundDays = parse(foregroundLog);
        backgroundDays = parse(backgroundLog);
        foregroundMonths = parse(foregroundSummary);
    }

    public void addForeground(long seconds) {
        Date now = new Date();
        add(foregroundDays, day(now), seconds, DAYS);
        add(foregroundMonths, new SimpleDateFormat("yyyy-MM", Locale.US).format(now), seconds, MONTHS);
    }

    public void addBackground(long seconds) {
        add(backgroundDays, day(new Date()), seconds, DAYS);
    }

    public String getForegroundLog() {
        return join(foregroundDays);
    }

    public String getForegroundSummary() {
        return join(foregroundMonths);
    }

    public String getBackgroundLog() {
        return join(backgroundDays);
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static void add(LinkedHashMap<String, Long> log, String key, long seconds, int keep) {
        Long old = log.remove(key);
        log.put(key, (old == null ? 0L : old) + seconds);
        while (log.size() > keep) {
            log.remove(log.keySet().iterator().next());
        }
    }

    private static LinkedHashMap<String, Long> parse(String text) {
        LinkedHashMap<String, Long> log = new LinkedHashMap<>();
        if (text != null) {
            for (String entry : text.split(",")) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    try {
                        log.put(entry.substring(0, eq), Long.parseLong(entry.substring(eq + 1)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return log;
    }

    private static String join(Map<String, Long> log) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : log.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
