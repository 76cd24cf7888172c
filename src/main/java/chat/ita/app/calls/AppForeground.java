package chat.ita.app.calls;

/**
 * Tracks whether the main activity is currently in the foreground.
 */
public final class AppForeground {
    /**
     * Volatile so a write from a lifecycle callback is seen by readers on other threads.
     */
    private static volatile boolean visible;

    private AppForeground() {}

    public static void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    static boolean isVisible() {
        return visible;
    }
}
