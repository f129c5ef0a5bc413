package JP.BrileTec.simpleguiapi.api;

/**
 * Stand-in for SimpleGuiAPI's SimpleGuiTab, a replacement written from its callers: a tab shows the
 * controls and entries with its id, an "all" tab shows every one.
 */
public record SimpleGuiTab(String id, String translationKey, boolean all) {
    public static SimpleGuiTab of(String id, String translationKey) {
        return new SimpleGuiTab(id, translationKey, false);
    }

    public static SimpleGuiTab allTab(String id, String translationKey) {
        return new SimpleGuiTab(id, translationKey, true);
    }
}
