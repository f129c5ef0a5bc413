/*
 * Builds the NoteBot settings screen on the shared simple GUI framework: a definition with seven
 * tabs whose entries read and write the live NotebotSettings object held by the controller, plus
 * buttons that drive playback and song loading. createDefinition runs once per screen instance and
 * captures four things that its lambdas then share: the controller, its settings, a Snapshot of
 * those settings taken before any edits, and the song list scanned at that moment. It also
 * captures a UiState holding the song text field and the filter text. Of the three callbacks
 * handed to the framework, the first is empty, the second overwrites settings with hard-coded
 * defaults, and the third writes the snapshot back. Small private SettingEntry subclasses cover
 * cycling enums, the tune-block limit, per-song selection rows, a notice for a filter that hides
 * every song, and one-shot actions.
 */
package JP.BrileTec.NoteBot.compat;

import JP.BrileTec.NoteBot.NoteBotClient;
import JP.BrileTec.NoteBot.notebot.InstrumentDetectMode;
import JP.BrileTec.NoteBot.notebot.MarkerStyle;
import JP.BrileTec.NoteBot.notebot.NoteBotController;
import JP.BrileTec.NoteBot.notebot.NotebotMode;
import JP.BrileTec.NoteBot.notebot.NotebotSettings;
import JP.BrileTec.simpleguiapi.api.SimpleGuiCallbacks;
import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;
import JP.BrileTec.simpleguiapi.api.SimpleGuiTab;
import JP.BrileTec.simpleguiapi.api.TranslationResolver;
import JP.BrileTec.simpleguiapi.client.SimpleGuiConfigScreen;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client-only screen; all of its rows and buttons come from the definition passed to the
 * superclass, and the class keeps no fields of its own.
 */
@Environment(EnvType.CLIENT)
public final class NoteBotSimpleGuiScreen extends SimpleGuiConfigScreen {
    /**
     * Public entry point. It creates a fresh UiState and delegates through this(...), because
     * super must be the first statement and this is the only way to build the state and hand it to
     * createDefinition before super runs.
     */
    public NoteBotSimpleGuiScreen(class_437 parent) {
        this(parent, new UiState());
    }

    private NoteBotSimpleGuiScreen(class_437 parent, UiState uiState) {
        // The definition is built inside the super call, so every construction, including a
        // refresh, re-initializes the controller, rescans songs and takes a new snapshot.
        super(parent, createDefinition(uiState), class_2561::method_43471);
    }

    private static SimpleGuiDefinition createDefinition(UiState uiState) {
        NoteBotController controller = NoteBotController.get();
        // initialize runs before the settings, the selected song and the song list are read below,
        // so those reads see the controller after its setup.
        controller.initialize();
        NotebotSettings settings = controller.settings();
        // Taken before any control can modify settings. The third callback restores exactly these
        // values, so edits made while this screen instance is open can be rolled back to this
        // point.
        Snapshot snapshot = Snapshot.from(settings);
        // Pre-fills the song field from the controller's current selection. It is shown relative
        // to the songs folder when the song lies inside it.
        uiState.syncSongInput(controller, controller.selectedSongPath());
        // Read once per build. The random button's enable check, the filter notice and the
        // per-song rows all use this same list, so songs added to the folder afterwards only
        // appear once the screen is rebuilt by the refresh button.
        List<Path> songs = controller.availableSongs();
        SimpleGuiCallbacks callbacks = SimpleGuiCallbacks.of(
                () -> {
                },
                () -> {
                    // Hard-coded defaults that lie inside the ranges the sliders enforce; for
                    // example, tickDelay 1 is the slider minimum and fairPlaySpeed 100 its
                    // maximum. concurrentTuneBlocks is written directly here, while its row
                    // changes it only through the controller.
                    settings.tickDelay = 1;
                    settings.concurrentTuneBlocks = 1;
                    settings.mode = NotebotMode.EXACT_INSTRUMENTS;
                    settings.instrumentDetectMode = InstrumentDetectMode.BLOCK_STATE;
                    settings.polyphonic = true;
                    settings.autoRotate = true;
                    settings.autoPlay = false;
                    settings.fairPlayMode = false;
                    settings.fairPlaySpeed = 100;
                    settings.fairPlayMarkerTicks = 10;
                    settings.fairPlayAssistPreventRetune = true;
                    settings.fairPlayAssistBlockWrongHits = true;
                    settings.fairPlayAssistAutoTap = false;
                    settings.fairPlayAssistAutoTapCps = 10;
                    settings.fairPlayWaitForHit = false;
                    settings.roundOutOfRange = false;
                    settings.swingArm = true;
                    settings.renderBoxes = true;
                    settings.markerStyle = MarkerStyle.BOX;
                    settings.renderText = true;
                    settings.showHui = true;
                    settings.showScannedNoteblocks = false;
                    settings.renderBoxesThroughBlocks = false;
                    settings.renderLineWidth = 1.0F;
                    // An empty string clears the stored song selection. Colors are reset by the
                    // settings method on the next line rather than being listed field by field.
                    settings.selectedSongPath = "";
                    settings.resetRenderColorsToDefault();
                    // The text state is cleared too, so the field doesn't keep showing a song that
                    // is no longer selected and no filter keeps rows hidden.
                    uiState.songFilter = "";
                    uiState.songInput = "";
                },
                () -> {
                    // Writes back every captured field, including the raw selectedSongPath string.
                    // It then clears the filter and re-syncs the song field from whatever
                    // selection the controller reports after the restore.
                    snapshot.restore(settings);
                    uiState.songFilter = "";
                    uiState.syncSongInput(controller, controller.selectedSongPath());
                }
        );

        // Every slider setter rounds and clamps before storing. The marker-time slider shows
        // seconds but stores ticks at 20 per second: a value of 1.26 gives round(25.2) = 25 ticks,
        // read back as 1.25s, while 9s would clamp to 100 ticks. Tick delay, guide speed and tap
        // rate are clamped to 1–20, 25–100 and 1–20; line width is clamped to 0.5–5 with no
        // rounding. The first argument of each entry and control must be one of the tab ids added
        // here.
        SimpleGuiDefinition.Builder builder = SimpleGuiDefinition.builder("screen.notebot.title")
                .addTab(SimpleGuiTab.allTab("all", "simpleguiapi.tab.all"))
                .addTab(SimpleGuiTab.of("keys", "tab.notebot.keys"))
                .addTab(SimpleGuiTab.of("songs", "tab.notebot.songs"))
                .addTab(SimpleGuiTab.of("play", "tab.notebot.play"))
                .addTab(SimpleGuiTab.of("fairplay", "tab.notebot.fair_play"))
                .addTab(SimpleGuiTab.of("render", "tab.notebot.render"))
                .addTab(SimpleGuiTab.of("colors", "tab.notebot.colors"))
                .addEntry(new SimpleGuiDefinition.KeyBindSetting("keys", "key.notebot.open_gui", NoteBotClient.OPEN_GUI_KEYBIND))
                .addEntry(new SimpleGuiDefinition.KeyBindSetting("keys", "key.notebot.toggle_play_pause", NoteBotClient.TOGGLE_PLAY_PAUSE_KEYBIND))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "play",
                        "play_pause",
                        3,
                        () -> class_2561.method_43471(controller.isPlaying() ? "button.notebot.pause" : "button.notebot.play"),
                        () -> withClient(client -> {
                            // isPlaying is read at click time, so the same button pauses or plays.
                            // Its label supplier also rereads it on each call, so the label
                            // follows the current state.
                            if (controller.isPlaying()) {
                                controller.pause(client);
                            } else {
                                controller.play(client);
                            }
                        })
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "play",
                        "stop",
                        3,
                        () -> class_2561.method_43471("button.notebot.stop"),
                        () -> withClient(controller::stop)
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "play",
                        "instruments",
                        3,
                        () -> class_2561.method_43471("button.notebot.instruments"),
                        () -> withClient(controller::previewRequiredInstruments)
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "play",
                        "center",
                        3,
                        () -> class_2561.method_43471("button.notebot.center"),
                        () -> withClient(controller::centerPlayer)
                ))
                .addControl(new SimpleGuiDefinition.TextFieldControl(
                        "songs",
                        "song_input",
                        8,
                        () -> class_2561.method_43471("field.notebot.song"),
                        () -> class_2561.method_43471("field.notebot.song.suggestion"),
                        () -> uiState.songInput,
                        value -> uiState.songInput = value,
                        260,
                        false
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "songs",
                        "load",
                        2,
                        () -> class_2561.method_43471("button.notebot.load"),
                        () -> withClient(client -> {
                            // The path is resolved again at click time instead of reusing the
                            // enable check's result, because the field can change in between. On
                            // success the field is rewritten in its synced form, relative with
                            // forward slashes when the song is inside the folder. The last
                            // argument of this control runs the same resolution and tests it for
                            // null.
                            Path path = resolveSongInput(controller, uiState);
                            if (path != null) {
                                uiState.syncSongInput(controller, path);
                            }
                            // The false flag here and true on the preview button are the only
                            // difference between the two click handlers.
                            controller.loadSongFromPath(client, path, false);
                        }),
                        () -> resolveSongInput(controller, uiState) != null
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "songs",
                        "preview",
                        2,
                        () -> class_2561.method_43471("button.notebot.preview"),
                        () -> withClient(client -> {
                            // Same resolution and field sync as the load button; only the flag
                            // passed to loadSongFromPath differs.
                            Path path = resolveSongInput(controller, uiState);
                            if (path != null) {
                                uiState.syncSongInput(controller, path);
                            }
                            controller.loadSongFromPath(client, path, true);
                        }),
                        () -> resolveSongInput(controller, uiState) != null
                ))
                .addControl(new SimpleGuiDefinition.TextFieldControl(
                        "songs",
                        "song_filter",
                        6,
                        () -> class_2561.method_43470("Filter"),
                        () -> class_2561.method_43470("filter songs"),
                        () -> uiState.songFilter,
                        value -> uiState.songFilter = value,
                        120,
                        true
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "songs",
                        "random",
                        2,
                        () -> class_2561.method_43471("button.notebot.random"),
                        () -> withClient(client -> {
                            // The field is re-synced only when playRandomSong reports success, so
                            // a failed pick leaves the typed text untouched.
                            if (controller.playRandomSong(client)) {
                                uiState.syncSongInput(controller, controller.selectedSongPath());
                            }
                        }),
                        () -> !songs.isEmpty()
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "songs",
                        "refresh",
                        2,
                        () -> class_2561.method_43471("button.notebot.refresh"),
                        NoteBotSimpleGuiScreen::refreshCurrentScreen
                ))
                .addControl(new SimpleGuiDefinition.ButtonControl(
                        "songs",
                        "folder",
                        2,
                        () -> class_2561.method_43471("button.notebot.folder"),
                        () -> openSongsFolder(controller)
                ))
                .addEntry(new LocalEnumSetting<>(
                        "play",
                        "label.notebot.mode",
                        () -> settings.mode,
                        value -> settings.mode = value,
                        NotebotMode.values(),
                        value -> class_2561.method_43471(value == NotebotMode.ANY_INSTRUMENT
                                ? "value.notebot.mode.any"
                                : "value.notebot.mode.exact")
                ))
                .addEntry(new LocalEnumSetting<>(
                        "play",
                        "label.notebot.detect",
                        () -> settings.instrumentDetectMode,
                        value -> settings.instrumentDetectMode = value,
                        InstrumentDetectMode.values(),
                        value -> class_2561.method_43471(value == InstrumentDetectMode.BELOW_BLOCK
                                ? "value.notebot.detect.below"
                                : "value.notebot.detect.block_state")
                ))
                .addEntry(new SimpleGuiDefinition.DoubleSetting(
                        "play",
                        "label.notebot.tick_delay",
                        () -> settings.tickDelay,
                        value -> settings.tickDelay = Math.max(1, Math.min(20, (int) Math.round(value))),
                        1.0D,
                        1.0D,
                        20.0D,
                        "%.0f"
                ))
                .addEntry(new ConcurrentTuneBlocksSetting("play", "label.notebot.click_limit", controller))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("play", "label.notebot.polyphonic", () -> settings.polyphonic, value -> settings.polyphonic = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("play", "label.notebot.auto_rotate", () -> settings.autoRotate, value -> settings.autoRotate = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("play", "label.notebot.auto_play", () -> settings.autoPlay, value -> settings.autoPlay = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("fairplay", "label.notebot.fair_play", () -> settings.fairPlayMode, value -> settings.fairPlayMode = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("fairplay", "label.notebot.wait_for_hit", () -> settings.fairPlayWaitForHit, value -> settings.fairPlayWaitForHit = value))
                .addEntry(new SimpleGuiDefinition.DoubleSetting(
                        "fairplay",
                        "label.notebot.guide_speed",
                        () -> settings.fairPlaySpeed,
                        value -> settings.fairPlaySpeed = Math.max(25, Math.min(100, (int) Math.round(value))),
                        100.0D,
                        25.0D,
                        100.0D,
                        "%.0f%%"
                ))
                .addEntry(new SimpleGuiDefinition.DoubleSetting(
                        "fairplay",
                        "label.notebot.marker_time",
                        () -> settings.fairPlayMarkerTicks / 20.0D,
                        value -> settings.fairPlayMarkerTicks = Math.max(0, Math.min(100, (int) Math.round(value * 20.0D))),
                        0.5D,
                        0.0D,
                        5.0D,
                        "%.2fs"
                ))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("fairplay", "label.notebot.assist_retune", () -> settings.fairPlayAssistPreventRetune, value -> settings.fairPlayAssistPreventRetune = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("fairplay", "label.notebot.assist_wrong_hit", () -> settings.fairPlayAssistBlockWrongHits, value -> settings.fairPlayAssistBlockWrongHits = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("fairplay", "label.notebot.assist_auto_tap", () -> settings.fairPlayAssistAutoTap, value -> settings.fairPlayAssistAutoTap = value))
                .addEntry(new SimpleGuiDefinition.DoubleSetting(
                        "fairplay",
                        "label.notebot.auto_tap_speed",
                        () -> settings.fairPlayAssistAutoTapCps,
                        value -> settings.fairPlayAssistAutoTapCps = Math.max(1, Math.min(20, (int) Math.round(value))),
                        10.0D,
                        1.0D,
                        20.0D,
                        "%.0f/s"
                ))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("play", "label.notebot.round_out_of_range", () -> settings.roundOutOfRange, value -> settings.roundOutOfRange = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("play", "label.notebot.swing_arm", () -> settings.swingArm, value -> settings.swingArm = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("render", "label.notebot.render_boxes", () -> settings.renderBoxes, value -> settings.renderBoxes = value))
                .addEntry(new SimpleGuiDefinition.EnumSetting<>(
                        "render",
                        "label.notebot.marker_style",
                        () -> settings.markerStyle,
                        value -> settings.markerStyle = value == null ? MarkerStyle.BOX : value,
                        List.of(MarkerStyle.values()),
                        value -> value == null ? class_2561.method_43470("") : class_2561.method_43471("value.notebot.marker_style." + value.name().toLowerCase(Locale.ROOT))
                ))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("render", "label.notebot.through_blocks", () -> settings.renderBoxesThroughBlocks, value -> settings.renderBoxesThroughBlocks = value))
                .addEntry(new SimpleGuiDefinition.DoubleSetting(
                        "render",
                        "label.notebot.line_width",
                        () -> settings.renderLineWidth,
                        value -> settings.renderLineWidth = (float) Math.max(0.5D, Math.min(5.0D, value)),
                        1.0D,
                        0.5D,
                        5.0D,
                        "%.1f"
                ))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("render", "label.notebot.render_text", () -> settings.renderText, value -> settings.renderText = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("render", "label.notebot.show_hui", () -> settings.showHui, value -> settings.showHui = value))
                .addEntry(new SimpleGuiDefinition.BooleanSetting("render", "label.notebot.show_scanned", () -> settings.showScannedNoteblocks, value -> settings.showScannedNoteblocks = value))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.marker_fill", () -> settings.guideFillColor, value -> settings.guideFillColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.tuned_fill", () -> settings.tunedFillColor, value -> settings.tunedFillColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.tuned_line", () -> settings.tunedLineColor, value -> settings.tunedLineColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.untuned_fill", () -> settings.untunedFillColor, value -> settings.untunedFillColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.untuned_line", () -> settings.untunedLineColor, value -> settings.untunedLineColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.clicked_fill", () -> settings.clickedFillColor, value -> settings.clickedFillColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.clicked_line", () -> settings.clickedLineColor, value -> settings.clickedLineColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.scanned_fill", () -> settings.scannedFillColor, value -> settings.scannedFillColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.scanned_line", () -> settings.scannedLineColor, value -> settings.scannedLineColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.text_color", () -> settings.textColor, value -> settings.textColor = value, true))
                .addEntry(new SimpleGuiDefinition.ColorSetting("colors", "color_target.notebot.text_background", () -> settings.textBackgroundColor, value -> settings.textBackgroundColor = value, true))
                .addEntry(new ActionSettingEntry("colors", "label.notebot.reset_render_colors", "value.notebot.open", settings::resetRenderColorsToDefault))
                .callbacks(callbacks)
                .onValueKey("value.notebot.on")
                .offValueKey("value.notebot.off");

        // With no songs, a placeholder row whose action does nothing is added. Otherwise the
        // filter notice comes first, followed by one selection row per song, in the order the
        // controller returned them.
        if (songs.isEmpty()) {
            builder.addEntry(new ActionSettingEntry("songs", "label.notebot.no_songs", "value.notebot.none", () -> {
            }));
        } else {
            builder.addEntry(new FilterEmptySetting("songs", "label.notebot.no_songs", songs, uiState));
            for (Path songPath : songs) {
                // getFileName is null for a path with no name elements, such as a root, so the
                // whole path becomes the label then. The label is passed where other entries pass
                // a translation key.
                String label = songPath.getFileName() == null ? songPath.toString() : songPath.getFileName().toString();
                builder.addEntry(new SongSelectSetting("songs", label, controller, uiState, songPath));
            }
        }

        return builder.build();
    }

    /**
     * Runs the action only when method_1551 returns a client; with none, the click is dropped
     * without effect.
     */
    private static void withClient(Consumer<class_310> action) {
        class_310 client = class_310.method_1551();
        if (client != null) {
            action.accept(client);
        }
    }

    /**
     * Refreshing works by rebuilding the screen. Constructing a new one reruns createDefinition,
     * which rescans songs and takes a new snapshot, so a later restore only returns to this point.
     * A new UiState also discards the typed filter and re-syncs the song field. Nothing happens
     * unless field_1755 holds a NoteBotSimpleGuiScreen, and the new screen keeps the same parent.
     */
    private static void refreshCurrentScreen() {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        if (client.field_1755 instanceof NoteBotSimpleGuiScreen screen) {
            client.method_1507(new NoteBotSimpleGuiScreen(screen.parentScreen(), new UiState()));
        }
    }

    /**
     * A null songs directory means there is nothing to open. The path is made absolute and
     * normalized once, so both openers receive the same path without "." or ".." segments.
     */
    private static void openSongsFolder(NoteBotController controller) {
        Path songsDir = controller.songsDir();
        if (songsDir == null) {
            return;
        }
        Path resolved = songsDir.toAbsolutePath().normalize();
        if (tryOpenWithDesktop(resolved)) {
            return;
        }
        openSongsFolderFallback(resolved);
    }

    /**
     * Returns true only when java.awt.Desktop is supported, supports OPEN, and open returns
     * without throwing. Any exception, for example from a headless environment or a folder that
     * doesn't exist, yields false, so the caller falls back to an OS command.
     */
    private static boolean tryOpenWithDesktop(Path path) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.OPEN)) {
                return false;
            }
            desktop.open(path.toFile());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void openSongsFolderFallback(Path path) {
        // os.name defaults to an empty string when unset, which matches neither check below and
        // falls through to xdg-open.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String target = path.toString();

        try {
            // "win" is tested before "mac"; every other name, Linux included, goes to xdg-open.
            if (osName.contains("win")) {
                new ProcessBuilder("explorer.exe", target).start();
                return;
            }
            if (osName.contains("mac")) {
                new ProcessBuilder("open", target).start();
                return;
            }
            // start only launches the process and its exit code is never awaited, so a command
            // that starts but then fails goes unnoticed here.
            new ProcessBuilder("xdg-open", target).start();
        } catch (Exception ignored) {
            // Last-resort fallback failed; keep the GUI usable without crashing the client.
        }
    }

    /**
     * Typed text takes priority over the stored selection: a non-blank field is resolved by the
     * controller, which can yield null, while a blank or whitespace-only field falls back to
     * selectedSongPath. For example, "  " uses the selection, but a typo returns whatever
     * resolveSongInput gives.
     */
    private static Path resolveSongInput(NoteBotController controller, UiState uiState) {
        if (!uiState.songInput.isBlank()) {
            return controller.resolveSongInput(uiState.songInput);
        }
        return controller.selectedSongPath();
    }

    /**
     * Mutable text state for one screen build, shared by the text-field lambdas, the song rows and
     * the filter notice. Every refresh replaces it with a new instance.
     */
    @Environment(EnvType.CLIENT)
    private static final class UiState {
        /**
         * Both fields start empty; the isBlank checks elsewhere rely on them being non-null.
         */
        private String songInput = "";
        private String songFilter = "";

        /**
         * Rewrites the song field to mirror a path. With songsDir /mc/songs and songPath
         * /mc/songs/pop/a.nbs, the field becomes "pop/a.nbs", and on Windows backslashes turn into
         * "/". A path outside the folder, or one that relativize rejects, is shown in full; null
         * clears the field.
         */
        private void syncSongInput(NoteBotController controller, Path songPath) {
            if (songPath == null) {
                songInput = "";
                return;
            }
            Path songsDir = controller.songsDir();
            if (songsDir != null) {
                try {
                    // Path.startsWith compares whole name elements, so /mc/songs2/a.nbs does not
                    // count as inside /mc/songs. relativize can throw IllegalArgumentException
                    // when the two paths are of different kinds, and that case falls through to
                    // the full path.
                    if (songPath.startsWith(songsDir)) {
                        songInput = songsDir.relativize(songPath).toString().replace('\\', '/');
                        return;
                    }
                } catch (IllegalArgumentException ignored) {
                    // fall through
                }
            }
            songInput = songPath.toString();
        }

        /**
         * Used by the filter notice, which must stay hidden while no filter is typed.
         */
        private boolean hasSongFilter() {
            return !songFilter.isBlank();
        }

        /**
         * Matching is a case-insensitive substring test on the file name, or on the full path when
         * there is no file name. A blank filter matches every song.
         */
        private boolean matchesSong(Path songPath) {
            if (songFilter.isBlank()) {
                return true;
            }
            String filter = songFilter.toLowerCase(Locale.ROOT);
            String fullPath = songPath.toString().toLowerCase(Locale.ROOT);
            String fileName = songPath.getFileName() == null
                    ? fullPath
                    : songPath.getFileName().toString().toLowerCase(Locale.ROOT);
            // Only the file name is tested, not the folders above it: filter "Pop" matches
            // "my_POP_song.nbs" after lowercasing, but not "pop/a.nbs". fullPath is computed on
            // every call yet used only as the fallback.
            return fileName.contains(filter);
        }
    }

    /**
     * Enum row that steps through the given array with wraparound in both directions; largeStep is
     * ignored, so every step moves one value.
     */
    @Environment(EnvType.CLIENT)
    private static final class LocalEnumSetting<T extends Enum<T>> extends SimpleGuiDefinition.SettingEntry {
        private final Supplier<T> getter;
        private final Consumer<T> setter;
        private final T[] values;
        private final Function<T, class_2561> formatter;

        private LocalEnumSetting(String tabId, String translationKey, Supplier<T> getter, Consumer<T> setter, T[] values, Function<T, class_2561> formatter) {
            super(tabId, translationKey);
            this.getter = getter;
            this.setter = setter;
            this.values = values;
            this.formatter = formatter;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return formatter.apply(getter.get());
        }

        @Override
        public void increment(boolean largeStep) {
            cycle(1);
        }

        @Override
        public void decrement(boolean largeStep) {
            cycle(-1);
        }

        private void cycle(int delta) {
            // The ordinal is used as the array index, which holds because the callers pass
            // T.values(), whose order matches the ordinals. A null value from the getter would
            // make ordinal() throw.
            int current = getter.get().ordinal();
            // Adding values.length keeps the left operand non-negative when delta is -1. With two
            // values and current 0, (0 - 1 + 2) % 2 = 1 wraps to the last value instead of giving
            // an index of -1.
            int next = (current + delta + values.length) % values.length;
            setter.accept(values[next]);
        }
    }

    /**
     * Row that leaves both its text and its stepping to the controller; a large step moves by 5
     * and a small one by 1, in either direction.
     */
    @Environment(EnvType.CLIENT)
    private static final class ConcurrentTuneBlocksSetting extends SimpleGuiDefinition.SettingEntry {
        private final NoteBotController controller;

        private ConcurrentTuneBlocksSetting(String tabId, String translationKey, NoteBotController controller) {
            super(tabId, translationKey);
            this.controller = controller;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return class_2561.method_43470(controller.concurrentTuneBlocksLabel());
        }

        @Override
        public void increment(boolean largeStep) {
            controller.cycleConcurrentTuneBlocksValue(largeStep ? 5 : 1);
        }

        @Override
        public void decrement(boolean largeStep) {
            controller.cycleConcurrentTuneBlocksValue(largeStep ? -5 : -1);
        }
    }

    /**
     * Notice row that shows only when a non-blank filter hides every song row. For example, filter
     * "zzz" with songs a.nbs and b.nbs shows it. It holds no value, so its step methods do
     * nothing.
     */
    @Environment(EnvType.CLIENT)
    private static final class FilterEmptySetting extends SimpleGuiDefinition.SettingEntry {
        private final List<Path> songs;
        private final UiState uiState;

        private FilterEmptySetting(String tabId, String translationKey, List<Path> songs, UiState uiState) {
            super(tabId, translationKey);
            this.songs = songs;
            this.uiState = uiState;
        }

        @Override
        public boolean isVisible() {
            // Uses the same list and the same matchesSong test as the song rows, so it appears
            // exactly when all of them are hidden. It is only added when the list is non-empty,
            // where noneMatch could otherwise be true with no filter hiding anything.
            return uiState.hasSongFilter() && songs.stream().noneMatch(uiState::matchesSong);
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return tr.tr("value.notebot.none");
        }

        @Override
        public void increment(boolean largeStep) {
        }

        @Override
        public void decrement(boolean largeStep) {
        }
    }

    /**
     * One row per scanned song: it shows whether that song is the controller's selection, and any
     * step selects it.
     */
    @Environment(EnvType.CLIENT)
    private static final class SongSelectSetting extends SimpleGuiDefinition.SettingEntry {
        private final NoteBotController controller;
        private final UiState uiState;
        private final Path songPath;

        private SongSelectSetting(String tabId, String translationKey, NoteBotController controller, UiState uiState, Path songPath) {
            super(tabId, translationKey);
            this.controller = controller;
            this.uiState = uiState;
            this.songPath = songPath;
        }

        @Override
        public boolean isVisible() {
            // Visibility is computed from the current filter on every call rather than stored, so
            // it follows edits to the filter field.
            return uiState.matchesSong(songPath);
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            // Compared with Path.equals and no normalization, so the row is marked only when the
            // selected path is spelled exactly like this row's path.
            Path selected = controller.selectedSongPath();
            if (selected != null && selected.equals(songPath)) {
                return tr.tr("value.notebot.selected");
            }
            return tr.tr("value.notebot.select");
        }

        @Override
        public void increment(boolean largeStep) {
            // Selecting neither loads nor plays a song; it sets the controller's selection and
            // copies it into the song field, which the load and preview buttons then resolve.
            controller.setSelectedSongPath(songPath);
            uiState.syncSongInput(controller, songPath);
        }

        @Override
        public void decrement(boolean largeStep) {
            // Both directions select, so any step input on the row acts like a click.
            increment(largeStep);
        }
    }

    /**
     * Row whose value text is a translated key and whose every step runs the action. It backs the
     * reset-colors row and the no-songs placeholder.
     */
    @Environment(EnvType.CLIENT)
    private static final class ActionSettingEntry extends SimpleGuiDefinition.SettingEntry {
        private final Supplier<String> valueTranslationKeySupplier;
        private final Runnable action;

        private ActionSettingEntry(String tabId, String translationKey, String valueTranslationKey, Runnable action) {
            // The fixed key is wrapped in a supplier so that both constructors share one field.
            this(tabId, translationKey, () -> valueTranslationKey, action);
        }

        private ActionSettingEntry(String tabId, String translationKey, Supplier<String> valueTranslationKeySupplier, Runnable action) {
            super(tabId, translationKey);
            this.valueTranslationKeySupplier = valueTranslationKeySupplier;
            this.action = action;
        }

        @Override
        public class_2561 valueText(TranslationResolver tr, SimpleGuiDefinition definition, boolean capturingKey) {
            return tr.tr(valueTranslationKeySupplier.get());
        }

        @Override
        public void increment(boolean largeStep) {
            action.run();
        }

        @Override
        public void decrement(boolean largeStep) {
            action.run();
        }
    }

    /**
     * Copy of the setting values this screen can change, including the colors, so a restore also
     * undoes color edits and resetRenderColorsToDefault.
     */
    @Environment(EnvType.CLIENT)
    private static final class Snapshot {
        /**
         * Mirrors NotebotSettings one-to-one. A setting added to the screen needs a field here
         * plus a line in both from and restore, or a restore won't undo changes to it.
         */
        private int tickDelay;
        private int concurrentTuneBlocks;
        private NotebotMode mode;
        private InstrumentDetectMode instrumentDetectMode;
        private boolean polyphonic;
        private boolean autoRotate;
        private boolean autoPlay;
        private boolean fairPlayMode;
        private int fairPlaySpeed;
        private int fairPlayMarkerTicks;
        private boolean fairPlayAssistPreventRetune;
        private boolean fairPlayAssistBlockWrongHits;
        private boolean fairPlayAssistAutoTap;
        private int fairPlayAssistAutoTapCps;
        private boolean fairPlayWaitForHit;
        private boolean roundOutOfRange;
        private boolean swingArm;
        private boolean renderBoxes;
        private MarkerStyle markerStyle;
        private boolean renderBoxesThroughBlocks;
        private float renderLineWidth;
        private boolean renderText;
        private boolean showHui;
        private boolean showScannedNoteblocks;
        private int guideFillColor;
        private int tunedFillColor;
        private int tunedLineColor;
        private int untunedFillColor;
        private int untunedLineColor;
        private int clickedFillColor;
        private int clickedLineColor;
        private int scannedFillColor;
        private int scannedLineColor;
        private int textColor;
        private int textBackgroundColor;
        /**
         * Kept as the raw settings string, not the Path the controller reports.
         */
        private String selectedSongPath;

        /**
         * Every copied value is a primitive, an enum constant or a String, so later changes to
         * settings fields don't alter the snapshot.
         */
        static Snapshot from(NotebotSettings settings) {
            Snapshot snapshot = new Snapshot();
            snapshot.tickDelay = settings.tickDelay;
            snapshot.concurrentTuneBlocks = settings.concurrentTuneBlocks;
            snapshot.mode = settings.mode;
            snapshot.instrumentDetectMode = settings.instrumentDetectMode;
            snapshot.polyphonic = settings.polyphonic;
            snapshot.autoRotate = settings.autoRotate;
            snapshot.autoPlay = settings.autoPlay;
            snapshot.fairPlayMode = settings.fairPlayMode;
            snapshot.fairPlaySpeed = settings.fairPlaySpeed;
            snapshot.fairPlayMarkerTicks = settings.fairPlayMarkerTicks;
            snapshot.fairPlayAssistPreventRetune = settings.fairPlayAssistPreventRetune;
            snapshot.fairPlayAssistBlockWrongHits = settings.fairPlayAssistBlockWrongHits;
            snapshot.fairPlayAssistAutoTap = settings.fairPlayAssistAutoTap;
            snapshot.fairPlayAssistAutoTapCps = settings.fairPlayAssistAutoTapCps;
            snapshot.fairPlayWaitForHit = settings.fairPlayWaitForHit;
            snapshot.roundOutOfRange = settings.roundOutOfRange;
            snapshot.swingArm = settings.swingArm;
            snapshot.renderBoxes = settings.renderBoxes;
            snapshot.markerStyle = settings.markerStyle;
            snapshot.renderBoxesThroughBlocks = settings.renderBoxesThroughBlocks;
            snapshot.renderLineWidth = settings.renderLineWidth;
            snapshot.renderText = settings.renderText;
            snapshot.showHui = settings.showHui;
            snapshot.showScannedNoteblocks = settings.showScannedNoteblocks;
            snapshot.guideFillColor = settings.guideFillColor;
            snapshot.tunedFillColor = settings.tunedFillColor;
            snapshot.tunedLineColor = settings.tunedLineColor;
            snapshot.untunedFillColor = settings.untunedFillColor;
            snapshot.untunedLineColor = settings.untunedLineColor;
            snapshot.clickedFillColor = settings.clickedFillColor;
            snapshot.clickedLineColor = settings.clickedLineColor;
            snapshot.scannedFillColor = settings.scannedFillColor;
            snapshot.scannedLineColor = settings.scannedLineColor;
            snapshot.textColor = settings.textColor;
            snapshot.textBackgroundColor = settings.textBackgroundColor;
            snapshot.selectedSongPath = settings.selectedSongPath;
            return snapshot;
        }

        /**
         * Writes the captured values back into the given settings object in place; nothing in this
         * method notifies the controller or saves anything.
         */
        void restore(NotebotSettings settings) {
            settings.tickDelay = tickDelay;
            settings.concurrentTuneBlocks = concurrentTuneBlocks;
            settings.mode = mode;
            settings.instrumentDetectMode = instrumentDetectMode;
            settings.polyphonic = polyphonic;
            settings.autoRotate = autoRotate;
            settings.autoPlay = autoPlay;
            settings.fairPlayMode = fairPlayMode;
            settings.fairPlaySpeed = fairPlaySpeed;
            settings.fairPlayMarkerTicks = fairPlayMarkerTicks;
            settings.fairPlayAssistPreventRetune = fairPlayAssistPreventRetune;
            settings.fairPlayAssistBlockWrongHits = fairPlayAssistBlockWrongHits;
            settings.fairPlayAssistAutoTap = fairPlayAssistAutoTap;
            settings.fairPlayAssistAutoTapCps = fairPlayAssistAutoTapCps;
            settings.fairPlayWaitForHit = fairPlayWaitForHit;
            settings.roundOutOfRange = roundOutOfRange;
            settings.swingArm = swingArm;
            settings.renderBoxes = renderBoxes;
            // A null captured style becomes BOX, matching the null handling in the marker-style
            // setter on the render tab.
            settings.markerStyle = markerStyle == null ? MarkerStyle.BOX : markerStyle;
            settings.renderBoxesThroughBlocks = renderBoxesThroughBlocks;
            settings.renderLineWidth = renderLineWidth;
            settings.renderText = renderText;
            settings.showHui = showHui;
            settings.showScannedNoteblocks = showScannedNoteblocks;
            settings.guideFillColor = guideFillColor;
            settings.tunedFillColor = tunedFillColor;
            settings.tunedLineColor = tunedLineColor;
            settings.untunedFillColor = untunedFillColor;
            settings.untunedLineColor = untunedLineColor;
            settings.clickedFillColor = clickedFillColor;
            settings.clickedLineColor = clickedLineColor;
            settings.scannedFillColor = scannedFillColor;
            settings.scannedLineColor = scannedLineColor;
            settings.textColor = textColor;
            settings.textBackgroundColor = textBackgroundColor;
            settings.selectedSongPath = selectedSongPath;
        }
    }
}
