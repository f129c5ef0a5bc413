package JP.BrileTec.simpleguiapi.api;

/**
 * Stand-in for SimpleGuiAPI's SimpleGuiCallbacks, a replacement written from its callers: what the
 * screen runs on Escape (save) and for its footer's Reset and Restore.
 */
public record SimpleGuiCallbacks(Runnable save, Runnable reset, Runnable restore) {
    public static SimpleGuiCallbacks of(Runnable save, Runnable reset, Runnable restore) {
        return new SimpleGuiCallbacks(save, reset, restore);
    }
}
