package app.util;

/**
 * The main screen's tabs, stored by ordinal as the last tab shown.
 */
public enum Tab {
    CHANNELS, CONVERSATIONS, CLASSES, WEB;

    /** The tab with that ordinal, or CHANNELS for an unknown one. */
    public static Tab fromValue(int value) {
        Tab[] tabs = values();
        if (value >= 0 && value < tabs.length) {
            return tabs[value];
        }
        return CHANNELS;
    }
}
