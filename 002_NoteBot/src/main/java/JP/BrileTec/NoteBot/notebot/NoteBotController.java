/*
 * Runs a client-side song player as one shared object. Chat and slash commands, key binds and a
 * GUI call into it, and onTick moves a stage machine through LOADING_SONG, SETUP, TUNE, an
 * optional WAITING_TO_CHECK_NOTEBLOCKS recheck, and PLAYING. SETUP scans blocks in reach and pairs
 * the song's required notes with positions. TUNE clicks mismatched blocks until their level
 * property matches. PLAYING then plays local sounds (PREVIEW), sends one class_2846 packet per
 * note position, or in fair-play mode only places markers that the player hits by hand. Songs are
 * parsed off-thread and handed back through client.execute, where a future-identity check drops
 * stale results. renderHud and renderWorld read the same maps to draw a requirements panel and
 * per-block boxes and labels, and settings are saved from onTick whenever their serialized form
 * changes.
 */
package JP.BrileTec.NoteBot.notebot;

import JP.BrileTec.NoteBot.compat.NoteBotSimpleGuiScreen;
import JP.BrileTec.NoteBot.notebot.decoder.SongDecoders;
import JP.BrileTec.NoteBot.notebot.song.Note;
import JP.BrileTec.NoteBot.notebot.song.Song;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_12178;
import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2428;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2766;
import net.minecraft.class_2828;
import net.minecraft.class_2846;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_465;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eagerly created singleton, reached through get(). The async loaders change its fields only
 * inside the callbacks they pass to client.execute, so every field is read and written from the
 * code paths that onTick, the render calls and the commands run on.
 */
@Environment(EnvType.CLIENT)
public final class NoteBotController {
    private static final Logger LOGGER = LoggerFactory.getLogger("NoteBot/Notebot");
    public static final String WORLD_TEXT_MARKER = "\u200b\u200c";
    /**
     * tickPlayableBlocksScan rescans only when its counter reaches this value, so the HUD's
     * available counts can trail the world by up to 10 ticks.
     */
    private static final int PLAYABLE_SCAN_INTERVAL_TICKS = 10;
    /**
     * These three colours hold no alpha byte. renderRequiredBlocksHud ORs in 0xFF000000 when it
     * draws the missing count.
     */
    private static final int HUD_REQUIRED_GOOD = 0x66FF66;
    private static final int HUD_REQUIRED_WARN = 0xFFAA33;
    private static final int HUD_REQUIRED_BAD = 0xFF5555;
    /**
     * The HUD panel is a third of the screen width, and its three number columns each take 13% of
     * that width.
     */
    private static final float HUD_PANEL_WIDTH_RATIO = 1.0f / 3.0f;
    private static final int HUD_PANEL_BASE_PADDING = 8;
    private static final int HUD_PANEL_BASE_RADIUS = 6;
    private static final int HUD_PANEL_BG_COLOR = 0xA0000000;
    private static final int HUD_PROGRESS_BAR_BG_COLOR = 0x33000000;
    private static final int HUD_PROGRESS_BAR_FILL_COLOR = 0xFF00FF66;
    private static final int HUD_ROW_BASE_HEIGHT = 18;
    private static final int HUD_VALUE_COL_BASE_WIDTH = 40;
    private static final int TUNE_COLOR_BAD = 0xFFFF3333;
    private static final int TUNE_COLOR_WARN = 0xFFFF9900;
    private static final int TUNE_COLOR_NEAR = 0xFFFFFF33;
    private static final int TUNE_COLOR_GOOD = 0xFF99FF33;
    private static final int GUIDE_COLOR = 0xFF66CCFF;
    /**
     * Outset by which surface fills and button slabs are pushed past the block's own faces on
     * every side.
     */
    private static final double MARKER_SURFACE_OUTSET = 0.0000625;
    /**
     * With a margin of 0.1875 and a size of 0.625, each button square covers 0.1875 to 0.8125 of a
     * face, so it is centred (0.1875 is left on both sides). It stands BUTTON_HEIGHT out from the
     * face.
     */
    private static final double BUTTON_SIZE = 0.625;
    private static final double BUTTON_HEIGHT = 0.1875;
    private static final double BUTTON_MARGIN = 0.1875;
    private static final float WORLD_TEXT_SCALE_8PX = 0.152f;

    /**
     * Command roots. Both payload extractors and the tab completer match them case-insensitively,
     * either alone or followed by a space.
     */
    private static final String LONG_PREFIX = "notebot";
    private static final String SHORT_PREFIX = "nb";
    /**
     * Used only for tab completion. executePayload also accepts aliases that are not listed here:
     * list, path, fair, preview-instruments and instruments.
     */
    private static final List<String> COMMANDS = List.of(
            "help", "gui", "songs", "load", "preview", "play", "pause", "stop", "status", "center", "random", "previewinstruments",
            "mode", "detect", "delay", "speed", "concurrent", "polyphonic", "rotate", "autoplay", "fairplay", "round", "swing",
            "renderboxes", "rendertext", "hui", "showscanned", "map", "mappings", "folder"
    );

    /**
     * Created at class load, so get() never returns null, but nothing works until initialize has
     * run.
     */
    private static final NoteBotController INSTANCE = new NoteBotController();

    private final NotebotSettings settings = new NotebotSettings();
    /**
     * Maps each required song note to the single position chosen to play it; setupNoteblocksMap
     * builds it. Lookups with notes taken from song.notesAt go through HashMap and so depend on
     * Note's equals and hashCode. Each position appears as a value at most once.
     */
    private final Map<Note, class_2338> noteBlockPositions = new HashMap<>();
    /**
     * Notes read from blocks in reach, each with all positions that produced that note. One key
     * can hold several positions that share instrument and level.
     */
    private final Map<Note, List<class_2338>> scannedNoteblocks = new HashMap<>();
    /**
     * Position to the number of clicks still needed to reach the target level. tuneBlocks removes
     * an entry when it reaches zero, and an empty map is what ends tuning.
     */
    private final Map<class_2338, Integer> tuneHits = new HashMap<>();
    /**
     * Fair-play only: per position, the hits the player still owes. allowFairPlayNoteHit consumes
     * them, and tickFairPlayMarkers ages them out once the song has moved past their tick.
     */
    private final Map<class_2338, FairPlayMarker> fairPlayMarkers = new HashMap<>();
    /**
     * Song tick whose notes were last turned into markers. -1 means none, so a tick is guided even
     * when currentTick is 0.
     */
    private int fairPlayLastGuidedTick = -1;
    /**
     * Cleared at the start of every onTick, so it holds only the positions clicked during the
     * current tick. renderWorld reads it to pick the clicked colours.
     */
    private final List<class_2338> clickedBlocks = new ArrayList<>();
    /**
     * Instruments still to sound in an instrument preview, in first-seen order.
     * tickInstrumentPreview drains it one entry at a time.
     */
    private final List<class_2766> instrumentPreviewQueue = new ArrayList<>();

    /**
     * The running song parse. Its identity is the token the completion callback checks, and
     * clearing or replacing it makes a late result be ignored.
     */
    private CompletableFuture<Song> loadingSongFuture;
    private Song song;
    private Path loadedSongPath;
    /**
     * A second parse of the song selected in settings, kept apart from the playing song, so the
     * HUD can list requirements before that song is loaded for play.
     */
    private CompletableFuture<Song> selectedHudSongFuture;
    private Song selectedHudSong;
    private Path selectedHudSongPath;
    /**
     * Path whose HUD parse failed. ensureSelectedHudSongLoaded skips it instead of retrying every
     * tick, until the selection changes.
     */
    private Path selectedHudSongLoadFailedPath;

    private Stage stage = Stage.NONE;
    private PlayingMode playingMode = PlayingMode.NONE;
    private boolean isPlaying;
    /**
     * Ticks since the last tune batch. onTick increments it every tick, and tune compares it with
     * tickDelay and resets it to 0 after each batch.
     */
    private int ticks;
    /**
     * Next song tick to play or guide. It may end one past song.lastTick(), which is how the end
     * of the song is detected.
     */
    private int currentTick;
    /**
     * Fractional song-tick accumulator for timed fair-play. At speed 75 it advances 3 song ticks
     * every 4 client ticks.
     */
    private double fairPlayTickProgress;
    /**
     * Accumulates cps/20 per tick. When it reaches 1.0, one auto-tap is attempted.
     */
    private double fairPlayAutoTapProgress;
    /**
     * Countdown for WAITING_TO_CHECK_NOTEBLOCKS. -1 when no wait is active.
     */
    private int waitTicks = -1;
    /**
     * Ticks left before the next instrument-preview sound.
     */
    private int instrumentPreviewDelayTicks;

    /**
     * Set by every tune click. When tuning finds tuneHits empty, this flag decides between a
     * delayed recheck and starting playback.
     */
    private boolean anyNoteblockTuned;
    /**
     * Set when the GUI was requested while another screen was open. processPendingOpenGui opens it
     * once no screen is showing.
     */
    private boolean openGuiRequested;

    private boolean initialized;
    /**
     * Tab-cycling state. The last offered candidates and the index of the one shown, so repeated
     * presses step through them instead of rebuilding.
     */
    private List<String> tabCandidates = List.of();
    private int tabIndex = -1;

    private Path configDir;
    private Path songsDir;
    private Path settingsFile;
    /**
     * Serialized settings as last loaded or saved. saveSettingsIfChanged writes the file only when
     * the current serialization differs from it.
     */
    private String settingsSnapshot;

    /**
     * Counts ticks towards the next playable-block rescan.
     */
    private int playableScanTimer;
    /**
     * Blocks in reach that pass the scan filters, counted per detected instrument;
     * playableBlocksTotal is the overall count. Both feed the HUD's Available column.
     */
    private final Map<class_2766, Integer> playableBlocksByInstrument = new HashMap<>();
    private int playableBlocksTotal;

    private NoteBotController() {
    }

    public static NoteBotController get() {
        return INSTANCE;
    }

    /**
     * Sets up the folders and settings once. Later calls return at once, and onTick does nothing
     * until this has run. The snapshot taken after loading is the baseline saveSettingsIfChanged
     * compares against.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        configDir = FabricLoader.getInstance().getConfigDir().resolve("notebot");
        songsDir = FabricLoader.getInstance().getGameDir().resolve("NoteBot").resolve("Songs");
        settingsFile = configDir.resolve("settings.json");

        // A failure here is only logged. Initialization goes on, and later listing of the folder
        // reports its own error.
        try {
            Files.createDirectories(songsDir);
        } catch (IOException e) {
            LOGGER.error("Failed to create song folder {}", songsDir, e);
        }

        // Loads into the existing settings object and saves straight back, so the file on disk
        // matches the in-memory settings from the start.
        NotebotSettingsStorage.load(settingsFile, settings);
        settingsSnapshot = NotebotSettingsStorage.serialize(settings);
        NotebotSettingsStorage.save(settingsFile, settings);
        initialized = true;

        LOGGER.info("Notebot initialized. Song folder: {}", songsDir.toAbsolutePath());
    }

    public Path songsDir() {
        return songsDir;
    }

    public NotebotSettings settings() {
        return settings;
    }

    public Stage stage() {
        return stage;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public Song loadedSong() {
        return song;
    }

    /**
     * Returns null when nothing is stored, or when the stored path no longer names a regular file,
     * because resolveStoredSongPath checks this.
     */
    public Path selectedSongPath() {
        return resolveStoredSongPath(settings.selectedSongPath);
    }

    /**
     * Stores the path relative to songsDir when it lies inside it. The refresh then drops any HUD
     * copy that belonged to the previous selection.
     */
    public void setSelectedSongPath(Path songPath) {
        settings.selectedSongPath = toStoredSongPath(songPath);
        refreshSelectedHudSongState();
    }

    /**
     * Blank input gives null. Otherwise the input is resolved as for the load command, including
     * the automatic .nbs and .txt extensions.
     */
    public Path resolveSongInput(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return resolveSongPath(raw);
    }

    /**
     * Lists only the top level of songsDir (Files.list does not recurse). It keeps regular files
     * that SongDecoders has a decoder for, sorted by natural path order. An I/O error gives an
     * empty list after logging.
     */
    public List<Path> availableSongs() {
        if (songsDir == null) {
            return List.of();
        }

        try (Stream<Path> stream = Files.list(songsDir)) {
            return stream.filter(Files::isRegularFile)
                    .filter(SongDecoders::hasDecoder)
                    .sorted()
                    .toList();
        } catch (IOException e) {
            LOGGER.error("Failed to list songs from {}", songsDir, e);
            return List.of();
        }
    }

    /**
     * Runs once per client tick. Housekeeping always comes first (deferred GUI, instrument
     * preview, HUD song tracking, playable-block scan, settings save). Then at most one stage step
     * runs, and each branch returns, so a new stage acts on the next tick. The exception is
     * fair-play SETUP, which enters PLAYING and calls play in the same tick.
     */
    public void onTick(class_310 client) {
        if (!initialized || client == null) {
            return;
        }

        processPendingOpenGui(client);
        tickInstrumentPreview(client);
        refreshSelectedHudSongState();
        ensureSelectedHudSongLoaded(client);
        // Cleared before any stage code adds positions, so the renderer between two ticks sees
        // only the current tick's clicks.
        clickedBlocks.clear();

        // Markers and auto-tap progress survive only while fair-play is actually in PLAYING. Any
        // other stage or mode wipes them.
        if (!isFairPlayActive() || stage != Stage.PLAYING) {
            fairPlayMarkers.clear();
            fairPlayLastGuidedTick = -1;
            fairPlayAutoTapProgress = 0.0;
        }

        // Counted on every tick, whatever the stage. When TUNE starts, ticks may already be at or
        // above tickDelay, so the first batch can fire at once.
        ticks++;
        tickPlayableBlocksScan(client);
        saveSettingsIfChanged();

        // Counts waitTicks down, then rebuilds tuneHits from the live world. With a delay of 5 the
        // recheck happens on the fifth tick. If every block now matches, tune sees an empty map
        // with anyNoteblockTuned false and starts playing.
        if (stage == Stage.WAITING_TO_CHECK_NOTEBLOCKS) {
            waitTicks--;
            if (waitTicks <= 0) {
                waitTicks = -1;
                replyKey(client, "notebot.chat.reply.checking_noteblocks_again");
                setupTuneHitsMap(client);
                stage = Stage.TUNE;
            }
            return;
        }

        // Scan, then map, then compute hits. Either failure stops the run, since no later stage
        // can do anything without mapped positions.
        if (stage == Stage.SETUP) {
            scanForNoteblocks(client);
            if (scannedNoteblocks.isEmpty()) {
                errorKey(client, "notebot.chat.error.no_nearby_noteblock");
                stop(client);
                return;
            }

            setupNoteblocksMap(client);
            if (noteBlockPositions.isEmpty()) {
                errorKey(client, "notebot.chat.error.failed_map_nearby_noteblocks");
                stop(client);
                return;
            }

            // Tuning hits are computed even in fair-play, where the stage skips TUNE. renderWorld
            // still uses them for the "-N" suffix in its labels.
            setupTuneHitsMap(client);
            if (isFairPlayActive()) {
                stage = Stage.PLAYING;
                play(client);
            } else {
                stage = Stage.TUNE;
            }
            return;
        }

        // Each TUNE tick either sends a batch, waits for tickDelay, or moves on once tuneHits is
        // empty.
        if (stage == Stage.TUNE) {
            tune(client);
            return;
        }

        // Song playback comes before auto-tap, so auto-tap sees the markers created for this tick.
        if (stage == Stage.PLAYING) {
            tickPlaying(client);
            tickFairPlayAutoTap(client);
        }
    }

    /**
     * Draws nothing when there is no client or player, or when client.field_1690.field_1842 is
     * set.
     */
    public void renderHud(class_332 graphics, class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1690.field_1842) {
            return;
        }

        renderRequiredBlocksHud(graphics, client);
    }

    /**
     * Lays out a bottom-right panel that scales with the screen: a title, column headers, one row
     * per instrument, and an optional progress bar for the loaded song. When rows do not fit, the
     * last visible row is replaced by a "more" line.
     */
    private void renderRequiredBlocksHud(class_332 graphics, class_310 client) {
        if (!settings.showHui) {
            return;
        }
        Song requirementsSong = requiredSongForHud();
        if (requirementsSong == null) {
            return;
        }
        if (!shouldRenderHudOnScreen(client.field_1755)) {
            return;
        }

        List<RequiredHudRow> rows = buildRequiredBlocksRows(requirementsSong);
        if (rows.isEmpty()) {
            return;
        }

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();
        // The scale is the smaller of width/320 and height/180, clamped to 0.40 to 1.35. At
        // 320x180 it is 1.0, giving padding 8, radius 6, row 18 and bar 7. At 1280x720 it is
        // capped at 1.35. At 0.4 each size falls back to its floor, for example padding becomes 5.
        float uiScale = class_3532.method_15363(Math.min(screenWidth / 320.0f, screenHeight / 180.0f), 0.40f, 1.35f);
        int panelPadding = Math.max(5, Math.round(HUD_PANEL_BASE_PADDING * uiScale));
        int panelRadius = Math.max(3, Math.round(HUD_PANEL_BASE_RADIUS * uiScale));
        int rowHeight = Math.max(17, Math.round(HUD_ROW_BASE_HEIGHT * uiScale));
        int progressBarHeight = Math.max(6, Math.round(7.0f * uiScale));
        class_2561 title = tr("hud.notebot.blocks_missing_title");
        // Never less than 1 px wide, so later divisions and widths stay positive on degenerate
        // window sizes.
        int panelWidth = Math.max(1, Math.round(screenWidth * HUD_PANEL_WIDTH_RATIO));
        int valueColWidth = Math.max(24, Math.round(panelWidth * 0.13f));

        int titleHeight = client.field_1772.field_2000;
        // Fixed height is padding + title + 2 + header line + 4 + padding. Rows and the optional
        // progress section are added on top of it.
        int staticSectionHeight = panelPadding + titleHeight + 2 + client.field_1772.field_2000 + 4 + panelPadding;
        // Leaves room for at least one row even when the screen is shorter than the fixed part, so
        // the panel may then reach past the screen.
        int maxPanelHeight = Math.max(staticSectionHeight + rowHeight, screenHeight - 8);
        boolean showSongProgress = song != null;
        int progressSectionHeight = showSongProgress ? (4 + client.field_1772.field_2000 + 2 + progressBarHeight) : 0;
        // The progress section is dropped rather than squeezing out the last instrument row.
        if (showSongProgress && staticSectionHeight + progressSectionHeight + rowHeight > maxPanelHeight) {
            showSongProgress = false;
            progressSectionHeight = 0;
        }
        // Always at least 1. With rows present, visibleRows is therefore at least 1, and the
        // overflow branch below always leaves room for the "more" line.
        int maxRowsThatFit = Math.max(1, (maxPanelHeight - staticSectionHeight - progressSectionHeight) / rowHeight);
        int visibleRows = Math.min(rows.size(), maxRowsThatFit);
        int detailRows = visibleRows;
        int hiddenRows = 0;
        // For example, 10 rows with room for 6 gives 5 detail rows and a "5 more" line in the
        // sixth slot.
        if (rows.size() > visibleRows && visibleRows > 0) {
            detailRows = visibleRows - 1;
            hiddenRows = rows.size() - detailRows;
        }
        int panelHeight = staticSectionHeight + progressSectionHeight + (visibleRows * rowHeight);

        // Anchored 4 px from the right and bottom edges, and clamped so the top never goes above y
        // = 4.
        int x = screenWidth - panelWidth - 4;
        int y = Math.max(4, screenHeight - panelHeight - 4);

        drawRoundedHudBackground(graphics, x, y, panelWidth, panelHeight, panelRadius, HUD_PANEL_BG_COLOR);

        int iconX = x + panelPadding;
        int instrumentX = iconX + 20;
        // The Required, Available and Missing columns are packed against the right padding, each
        // valueColWidth wide.
        int valuesStartX = x + panelWidth - panelPadding - (valueColWidth * 3);
        int requiredX = valuesStartX;
        int availableX = valuesStartX + valueColWidth;
        int missingX = valuesStartX + (valueColWidth * 2);

        graphics.method_51439(client.field_1772, title, x + panelPadding, y + panelPadding, 0xFFFFFFFF, true);

        int headerY = y + panelPadding + titleHeight + 2;
        graphics.method_51439(client.field_1772, tr("hud.notebot.blocks_col_instrument"), instrumentX, headerY, 0xFFCCCCCC, true);
        graphics.method_51439(client.field_1772, tr("hud.notebot.blocks_col_required"), requiredX, headerY, 0xFFCCCCCC, true);
        graphics.method_51439(client.field_1772, tr("hud.notebot.blocks_col_available"), availableX, headerY, 0xFFCCCCCC, true);
        graphics.method_51439(client.field_1772, tr("hud.notebot.blocks_col_missing"), missingX, headerY, 0xFFCCCCCC, true);

        int rowY = headerY + client.field_1772.field_2000 + 3;
        // Instrument names are cut to fit before the Required column, keeping at least 20 px.
        int maxInstrumentWidth = Math.max(20, (requiredX - instrumentX - 4));
        for (int rowIndex = 0; rowIndex < detailRows; rowIndex++) {
            RequiredHudRow row = rows.get(rowIndex);
            drawHudSlot(graphics, row.icon, iconX, rowY + 1);

            String instrumentName = client.field_1772.method_27523(row.instrumentName.getString(), maxInstrumentWidth);
            graphics.method_51433(client.field_1772, instrumentName, instrumentX, rowY + 4, 0xFFFFFFFF, true);
            graphics.method_51433(client.field_1772, Integer.toString(row.required), requiredX, rowY + 4, 0xFFFFFFFF, true);
            graphics.method_51433(client.field_1772, Integer.toString(row.available), availableX, rowY + 4, 0xFFFFFFFF, true);
            // Only the Missing value is coloured, with the row colour made opaque.
            graphics.method_51433(client.field_1772, Integer.toString(row.missing), missingX, rowY + 4, 0xFF000000 | row.color, true);
            rowY += rowHeight;
        }

        if (hiddenRows > 0) {
            graphics.method_51439(client.field_1772, tr("hud.notebot.blocks_more", hiddenRows), instrumentX, rowY + 4, 0xFFCCCCCC, true);
            rowY += rowHeight;
        }

        // song is checked again because showSongProgress may have been set before a different code
        // path changed it.
        if (showSongProgress && song != null) {
            int progressTop = rowY + 4;
            int barX = x + panelPadding;
            int barWidth = panelWidth - (panelPadding * 2);

            // The tick is clamped into 0..lastTick, and the total is kept at least 1 to avoid
            // division by zero. At tick 150 of 600 the label reads "150/600 (25%)". At the end,
            // when currentTick is lastTick + 1, it shows 100%.
            int clampedCurrentTick = Math.max(0, Math.min(currentTick, Math.max(song.lastTick(), 0)));
            int totalTicks = Math.max(1, song.lastTick());
            float progress = Math.min(1.0f, (float) clampedCurrentTick / totalTicks);
            int progressPercent = Math.round(progress * 100.0f);

            // An untitled song is shown as "Unknown".
            String songName = song.title() == null || song.title().isEmpty() ? "Unknown" : song.title();
            // About 56 px is left for the tick counter on the right, but the name always gets at
            // least 24 px.
            String left = client.field_1772.method_27523(songName, Math.max(24, barWidth - 56));
            String right = clampedCurrentTick + "/" + totalTicks + " (" + progressPercent + "%)";

            graphics.method_51433(client.field_1772, left, barX, progressTop, 0xFFFFFFFF, true);
            int rightX = barX + barWidth - client.field_1772.method_1727(right);
            graphics.method_51433(client.field_1772, right, rightX, progressTop, 0xFFCCCCCC, true);

            int barY = progressTop + client.field_1772.field_2000 + 2;
            graphics.method_25294(barX, barY, barX + barWidth, barY + progressBarHeight, HUD_PROGRESS_BAR_BG_COLOR);
            // An empty bar draws only the background, because a zero-width fill is skipped.
            int filledWidth = Math.max(0, Math.round(barWidth * progress));
            if (filledWidth > 0) {
                graphics.method_25294(barX, barY, barX + filledWidth, barY + progressBarHeight, HUD_PROGRESS_BAR_FILL_COLOR);
            }
        }
    }

    /**
     * Shown with no screen open and over class_408 or class_465 screens. It is hidden over this
     * mod's own GUI and over every other screen.
     */
    private boolean shouldRenderHudOnScreen(class_437 screen) {
        if (screen == null) {
            return true;
        }
        if (screen instanceof NoteBotSimpleGuiScreen) {
            return false;
        }
        return screen instanceof class_408 || screen instanceof class_465;
    }

    /**
     * Builds one row per required instrument, sorted by most missing first, then by display name,
     * then by enum name. Requirements with a null instrument are counted only when no requirement
     * has an instrument. They then form a single "any" row compared against the total of playable
     * blocks.
     */
    private List<RequiredHudRow> buildRequiredBlocksRows(Song requirementsSong) {
        Map<class_2766, Integer> requiredByInstrument = requiredBlocksByInstrument(requirementsSong);
        // For example, 12 instrument-less requirements with 9 playable blocks give one row with
        // missing 3 and ratio 0.75, shown in the WARN colour.
        if (requiredByInstrument.isEmpty()) {
            int requiredTotal = requirementsSong.requirements().size();
            if (requiredTotal > 0) {
                int available = Math.max(0, playableBlocksTotal);
                int missing = Math.max(0, requiredTotal - available);
                return List.of(new RequiredHudRow(
                        tr("instrument.notebot.any"),
                        new class_1799(class_2246.field_10179),
                        available,
                        requiredTotal,
                        missing,
                        requiredProgressColor(available, requiredTotal)
                ));
            }
            return List.of();
        }

        // The sort key recomputes missing = required - available, floored at 0, so fully covered
        // instruments sink to the bottom.
        List<Map.Entry<class_2766, Integer>> entries = new ArrayList<>(requiredByInstrument.entrySet());
        entries.sort(Comparator
                .comparingInt((Map.Entry<class_2766, Integer> entry) -> Math.max(0, entry.getValue() - playableBlocksByInstrument.getOrDefault(entry.getKey(), 0)))
                .reversed()
                .thenComparing(entry -> NotebotSettings.prettyName(entry.getKey()))
                .thenComparing(entry -> entry.getKey().name()));

        List<RequiredHudRow> rows = new ArrayList<>();
        for (Map.Entry<class_2766, Integer> entry : entries) {
            int required = entry.getValue();
            int available = playableBlocksByInstrument.getOrDefault(entry.getKey(), 0);
            int missing = Math.max(0, required - available);
            rows.add(new RequiredHudRow(
                    instrumentLabel(entry.getKey()),
                    iconForInstrument(entry.getKey()),
                    available,
                    required,
                    missing,
                    requiredProgressColor(available, required)
            ));
        }
        return rows;
    }

    /**
     * Every entry of requirements() counts as one needed block for its instrument; null
     * instruments are skipped.
     */
    private Map<class_2766, Integer> requiredBlocksByInstrument(Song requirementsSong) {
        Map<class_2766, Integer> counts = new HashMap<>();
        for (Note note : requirementsSong.requirements()) {
            class_2766 instrument = note.instrument();
            if (instrument != null) {
                counts.merge(instrument, 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Nothing required, or enough available, gives GOOD. Otherwise 1 of 4 (0.25) gives BAD, and 2
     * of 4 (0.5) gives WARN. The boundary 0.33 itself counts as BAD.
     */
    private static int requiredProgressColor(int available, int required) {
        if (required <= 0 || available >= required) {
            return HUD_REQUIRED_GOOD;
        }

        float ratio = (float) available / required;
        if (ratio <= 0.33f) {
            return HUD_REQUIRED_BAD;
        }
        return HUD_REQUIRED_WARN;
    }

    /**
     * Fills the rectangle one pixel row at a time and pulls in each end on rows near the top and
     * bottom to round the corners. The radius is clamped to at least 1 and at most half the
     * smaller side.
     */
    private void drawRoundedHudBackground(class_332 graphics, int x, int y, int width, int height, int radius, int color) {
        int clampedRadius = Math.max(1, Math.min(radius, Math.min(width, height) / 2));
        int radiusSquared = clampedRadius * clampedRadius;

        for (int row = 0; row < height; row++) {
            // With radius 6, row 0 has circleY 5 and floor(sqrt(36 - 25)) = 3, so it is inset by
            // 3. Row 5 has circleY 0 and no inset. Rows in the middle are never inset.
            int distToEdge = Math.min(row, height - 1 - row);
            int inset = 0;
            if (distToEdge < clampedRadius) {
                int circleY = clampedRadius - distToEdge - 1;
                inset = clampedRadius - (int) Math.floor(Math.sqrt(Math.max(0, radiusSquared - (circleY * circleY))));
            }
            graphics.method_25294(x + inset, y + row, x + width - inset, y + row + 1, color);
        }
    }

    private void drawHudSlot(class_332 graphics, class_1799 stack, int x, int y) {
        graphics.method_51427(stack, x, y);
    }

    /**
     * A switch expression with no default must cover every class_2766 constant to compile, so
     * adding an instrument needs a new case here.
     */
    private class_1799 iconForInstrument(class_2766 instrument) {
        return switch (instrument) {
            case field_12648 -> new class_1799(class_2246.field_10219);
            case field_12653 -> new class_1799(class_2246.field_10340);
            case field_12643 -> new class_1799(class_2246.field_10102);
            case field_12645 -> new class_1799(class_2246.field_10033);
            case field_12651 -> new class_1799(class_2246.field_10161);
            case field_12650 -> new class_1799(class_2246.field_10460);
            case field_12644 -> new class_1799(class_2246.field_10205);
            case field_12654 -> new class_1799(class_2246.field_10446);
            case field_12647 -> new class_1799(class_2246.field_10225);
            case field_12655 -> new class_1799(class_2246.field_10166);
            case field_18284 -> new class_1799(class_2246.field_10085);
            case field_18285 -> new class_1799(class_2246.field_10114);
            case field_18286 -> new class_1799(class_2246.field_10147);
            case field_18287 -> new class_1799(class_2246.field_10234);
            case field_18288 -> new class_1799(class_2246.field_10359);
            case field_18289 -> new class_1799(class_2246.field_10171);
            case field_41324 -> new class_1799(class_2246.field_10241);
            case field_41325 -> new class_1799(class_2246.field_10481);
            case field_41326 -> new class_1799(class_2246.field_10042);
            case field_41327 -> new class_1799(class_2246.field_10337);
            case field_41328 -> new class_1799(class_2246.field_10177);
            case field_41329 -> new class_1799(class_2246.field_41305);
            case field_41604 -> new class_1799(class_2246.field_10432);
        };
    }
    /**
     * Converts half the outline width from screen pixels into world units at the block's distance,
     * using worldPerPixel = 2 * distance * tan(fov / 2) / screen height. It returns 0 for widths
     * up to 1 px, for missing window or renderer, and for non-finite results, and it caps the
     * result at 0.45.
     */
    private float innerOutlineInflate(class_310 client, class_2338 pos, float lineWidthPx) {
        if (client == null || pos == null || lineWidthPx <= 1.0f || client.method_22683() == null || client.field_1773 == null) {
            return 0.0f;
        }

        int heightPx = client.method_22683().method_4506();
        if (heightPx <= 0) {
            return 0.0f;
        }

        // Falls back to 70 when the option cannot be read or the read throws.
        int fovDegrees = 70;
        if (client.field_1690 != null) {
            try {
                Integer optionValue = client.field_1690.method_41808().method_41753();
                if (optionValue != null) {
                    fovDegrees = optionValue;
                }
            } catch (Exception ignored) {
                // Fall back to the default field of view.
            }
        }
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        // Distance from the camera to the block centre. Very close or non-finite values give no
        // inset.
        double distance = cameraPos.method_1022(class_243.method_24953(pos));
        if (!Double.isFinite(distance) || distance <= 0.0001) {
            return 0.0f;
        }

        // For example, at 4 blocks, FOV 70 and a screen height of 1080: 2 * 4 * 0.700 / 1080 is
        // about 0.0052 world units per pixel, so a 2 px line gives an inset of about 0.0052.
        double tanHalfFov = Math.tan(Math.toRadians(fovDegrees) * 0.5);
        double worldPerPixel = (2.0 * distance * tanHalfFov) / heightPx;
        double inset = (lineWidthPx * 0.5) * worldPerPixel;
        if (!Double.isFinite(inset)) {
            return 0.0f;
        }

        // The renderWorld callers negate this value before passing it to method_75549.
        return (float) Math.max(0.0, Math.min(0.45, inset));
    }

    /**
     * Grows the block's box by MARKER_SURFACE_OUTSET on every side and submits it with the fill
     * colour through class_12180.method_75541. When alwaysOnTop is set, method_75533 is called on
     * the returned props, as the through-blocks option does for outlines.
     */
    private static void renderSurfaceFill(class_2338 blockPos, int fillColor, boolean alwaysOnTop) {
        double minX = blockPos.method_10263() - MARKER_SURFACE_OUTSET;
        double minY = blockPos.method_10264() - MARKER_SURFACE_OUTSET;
        double minZ = blockPos.method_10260() - MARKER_SURFACE_OUTSET;
        double maxX = blockPos.method_10263() + 1.0 + MARKER_SURFACE_OUTSET;
        double maxY = blockPos.method_10264() + 1.0 + MARKER_SURFACE_OUTSET;
        double maxZ = blockPos.method_10260() + 1.0 + MARKER_SURFACE_OUTSET;

        class_238 surface = new class_238(minX, minY, minZ, maxX, maxY, maxZ);
        class_12178 props = class_12180.method_75541(surface, class_12179.method_75539(fillColor));
        if (alwaysOnTop) {
            props.method_75533();
        }
    }

    /**
     * Draws one button slab on each of the six class_2350 faces of the block.
     */
    private static void renderButtonMarker(class_2338 blockPos, int lineColor, float lineWidth, int fillColor, boolean alwaysOnTop) {
        for (class_2350 face : class_2350.values()) {
            renderButtonFace(blockPos, face, lineColor, lineWidth, fillColor, alwaysOnTop);
        }
    }

    /**
     * Each slab is a BUTTON_SIZE square centred on its face, BUTTON_HEIGHT thick, running outward
     * from the face plus the outset. For the field_11036 case, y runs from y + 1.0000625 to y +
     * 1.1875625.
     */
    private static void renderButtonFace(class_2338 blockPos, class_2350 face, int lineColor, float lineWidth, int fillColor, boolean alwaysOnTop) {
        double x = blockPos.method_10263();
        double y = blockPos.method_10264();
        double z = blockPos.method_10260();

        // A switch expression with no default, so every class_2350 constant needs its own case.
        class_238 button = switch (face) {
            case field_11033 -> new class_238(x + BUTTON_MARGIN, y - BUTTON_HEIGHT - MARKER_SURFACE_OUTSET, z + BUTTON_MARGIN, x + BUTTON_MARGIN + BUTTON_SIZE, y - MARKER_SURFACE_OUTSET, z + BUTTON_MARGIN + BUTTON_SIZE);
            case field_11036 -> new class_238(x + BUTTON_MARGIN, y + 1.0 + MARKER_SURFACE_OUTSET, z + BUTTON_MARGIN, x + BUTTON_MARGIN + BUTTON_SIZE, y + 1.0 + BUTTON_HEIGHT + MARKER_SURFACE_OUTSET, z + BUTTON_MARGIN + BUTTON_SIZE);
            case field_11043 -> new class_238(x + BUTTON_MARGIN, y + BUTTON_MARGIN, z - BUTTON_HEIGHT - MARKER_SURFACE_OUTSET, x + BUTTON_MARGIN + BUTTON_SIZE, y + BUTTON_MARGIN + BUTTON_SIZE, z - MARKER_SURFACE_OUTSET);
            case field_11035 -> new class_238(x + BUTTON_MARGIN, y + BUTTON_MARGIN, z + 1.0 + MARKER_SURFACE_OUTSET, x + BUTTON_MARGIN + BUTTON_SIZE, y + BUTTON_MARGIN + BUTTON_SIZE, z + 1.0 + BUTTON_HEIGHT + MARKER_SURFACE_OUTSET);
            case field_11039 -> new class_238(x - BUTTON_HEIGHT - MARKER_SURFACE_OUTSET, y + BUTTON_MARGIN, z + BUTTON_MARGIN, x - MARKER_SURFACE_OUTSET, y + BUTTON_MARGIN + BUTTON_SIZE, z + BUTTON_MARGIN + BUTTON_SIZE);
            case field_11034 -> new class_238(x + 1.0 + MARKER_SURFACE_OUTSET, y + BUTTON_MARGIN, z + BUTTON_MARGIN, x + 1.0 + BUTTON_HEIGHT + MARKER_SURFACE_OUTSET, y + BUTTON_MARGIN + BUTTON_SIZE, z + BUTTON_MARGIN + BUTTON_SIZE);
        };

        class_12178 props = class_12180.method_75541(button, class_12179.method_75537(lineColor, lineWidth, fillColor));
        if (alwaysOnTop) {
            props.method_75533();
        }
    }
    /**
     * Draws markers only during SETUP, TUNE, WAITING_TO_CHECK_NOTEBLOCKS or PLAYING, and only when
     * boxes or text are enabled. With showScannedNoteblocks and boxes on, it draws every scanned
     * position in the scanned colours and returns, skipping the mapped-note markers and all text.
     */
    public void renderWorld(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        if (!settings.renderBoxes && !settings.renderText) {
            return;
        }

        // LOADING_SONG and NONE draw nothing, even if old scan data were still present.
        boolean activeStage = stage == Stage.SETUP || stage == Stage.TUNE || stage == Stage.WAITING_TO_CHECK_NOTEBLOCKS || stage == Stage.PLAYING;
        if (!activeStage) {
            return;
        }
        // A missing style in settings falls back to a plain outline box.
        MarkerStyle markerStyle = settings.markerStyle == null ? MarkerStyle.BOX : settings.markerStyle;

        // In this mode the outline and fill colours come from settings alone, because scanned
        // positions have no target level to compare with.
        if (settings.showScannedNoteblocks && settings.renderBoxes) {
            for (List<class_2338> positions : scannedNoteblocks.values()) {
                for (class_2338 blockPos : positions) {
                    boolean throughBlocks = settings.renderBoxesThroughBlocks;
                    switch (markerStyle) {
                        case BOX -> {
                            float inset = throughBlocks ? innerOutlineInflate(client, blockPos, settings.renderLineWidth) : 0.0f;
                            class_12178 props = class_12180.method_75549(blockPos, -inset, class_12179.method_75536(settings.scannedLineColor, settings.renderLineWidth));
                            if (throughBlocks) {
                                props.method_75533();
                            }
                        }
                        case SURFACE -> renderSurfaceFill(blockPos, settings.scannedFillColor, throughBlocks);
                        case BOX_AND_SURFACE -> {
                            float inset = throughBlocks ? innerOutlineInflate(client, blockPos, settings.renderLineWidth) : 0.0f;
                            class_12178 props = class_12180.method_75549(blockPos, -inset, class_12179.method_75536(settings.scannedLineColor, settings.renderLineWidth));
                            if (throughBlocks) {
                                props.method_75533();
                            }
                            renderSurfaceFill(blockPos, settings.scannedFillColor, throughBlocks);
                        }
                        case BUTTON_AND_SURFACE -> {
                            renderButtonMarker(blockPos, settings.scannedLineColor, settings.renderLineWidth, settings.scannedFillColor, throughBlocks);
                            renderSurfaceFill(blockPos, settings.scannedFillColor, throughBlocks);
                        }
                        case BUTTON -> renderButtonMarker(blockPos, settings.scannedLineColor, settings.renderLineWidth, settings.scannedFillColor, throughBlocks);
                    }
                }
            }
            // Returning here means text labels are never drawn while the scanned view is on.
            return;
        }

        // Reads live block state every frame, so colours follow tuning as the world updates. A
        // mapped position whose block is no longer class_2246.field_10179 is skipped.
        for (Map.Entry<Note, class_2338> entry : noteBlockPositions.entrySet()) {
            Note note = entry.getKey();
            class_2338 blockPos = entry.getValue();
            class_2680 state = client.field_1687.method_8320(blockPos);
            if (state.method_26204() != class_2246.field_10179) {
                continue;
            }

            int currentLevel = state.method_11654(class_2428.field_11324);
            // Compares the live level property with the level the mapped note needs.
            boolean tuned = currentLevel == note.noteLevel();
            FairPlayMarker marker = fairPlayMarkers.get(blockPos);
            int guideCount = marker == null ? 0 : marker.remainingHits();
            boolean guided = guideCount > 0;
            // A guided block also counts as clicked. The colour priority is guide, then clicked,
            // then tuned, then untuned.
            boolean clicked = clickedBlocks.contains(blockPos) || guided;

            if (settings.renderBoxes) {
                int lineColor;
                int fillColor;
                // The guide outline colour is the fixed GUIDE_COLOR, while its fill still comes
                // from settings.
                if (guided) {
                    lineColor = GUIDE_COLOR;
                    fillColor = settings.guideFillColor;
                } else if (clicked) {
                    lineColor = settings.clickedLineColor;
                    fillColor = settings.clickedFillColor;
                } else if (tuned) {
                    lineColor = settings.tunedLineColor;
                    fillColor = settings.tunedFillColor;
                } else {
                    lineColor = settings.untunedLineColor;
                    fillColor = settings.untunedFillColor;
                }

                boolean throughBlocks = settings.renderBoxesThroughBlocks;
                switch (markerStyle) {
                    case BOX -> {
                        float inset = throughBlocks ? innerOutlineInflate(client, blockPos, settings.renderLineWidth) : 0.0f;
                        class_12178 props = class_12180.method_75549(blockPos, -inset, class_12179.method_75536(lineColor, settings.renderLineWidth));
                        if (throughBlocks) {
                            props.method_75533();
                        }
                    }
                    case SURFACE -> renderSurfaceFill(blockPos, fillColor, throughBlocks);
                    case BOX_AND_SURFACE -> {
                        float inset = throughBlocks ? innerOutlineInflate(client, blockPos, settings.renderLineWidth) : 0.0f;
                        class_12178 props = class_12180.method_75549(blockPos, -inset, class_12179.method_75536(lineColor, settings.renderLineWidth));
                        if (throughBlocks) {
                            props.method_75533();
                        }
                        renderSurfaceFill(blockPos, fillColor, throughBlocks);
                    }
                    case BUTTON_AND_SURFACE -> {
                        renderButtonMarker(blockPos, lineColor, settings.renderLineWidth, fillColor, throughBlocks);
                        renderSurfaceFill(blockPos, fillColor, throughBlocks);
                    }
                    case BUTTON -> renderButtonMarker(blockPos, lineColor, settings.renderLineWidth, fillColor, throughBlocks);
                }
            }

            if (settings.renderText) {
                String statusLine;
                int textColor;
                if (guided) {
                    statusLine = "PLAY x" + guideCount;
                    textColor = GUIDE_COLOR;
                } else {
                    String status = clicked ? "CLICKED" : (tuned ? "TUNED" : "UNTUNED");
                    Integer hitsLeft = tuneHits.get(blockPos);
                    // The colour comes from the distance recomputed from the live level, while the
                    // "-N" suffix is the stored countdown. For example, level 3 with target 10
                    // needs 7 and gets the WARN colour.
                    int hitsNeeded = calcHits(currentLevel, note.noteLevel());
                    textColor = tuningStatusColor(hitsNeeded);
                    statusLine = (hitsNeeded > 0 && hitsLeft != null) ? status + " -" + hitsLeft : status;
                }
                class_12180.method_75552(Integer.toString(currentLevel), blockPos, 0, settings.textColor, WORLD_TEXT_SCALE_8PX);
                class_12180.method_75552(statusLine, blockPos, 1, textColor, WORLD_TEXT_SCALE_8PX);
            }
        }
    }

    /**
     * 0 hits gives GOOD, 1 to 6 NEAR, 7 to 12 WARN, and 13 or more BAD.
     */
    private static int tuningStatusColor(int hitsNeeded) {
        if (hitsNeeded >= 13) {
            return TUNE_COLOR_BAD;
        }
        if (hitsNeeded >= 7) {
            return TUNE_COLOR_WARN;
        }
        if (hitsNeeded >= 1) {
            return TUNE_COLOR_NEAR;
        }
        return TUNE_COLOR_GOOD;
    }
    /**
     * Returns false when the message is not /notebot or /nb followed by nothing or a space.
     * Otherwise it runs the command and returns true, including for unknown subcommands, which get
     * an error reply.
     */
    public boolean handleChatCommand(class_310 client, String chatMessage) {
        if (chatMessage == null) {
            return false;
        }

        String payload = extractChatPayload(chatMessage);
        if (payload == null) {
            return false;
        }

        return executePayload(client, payload);
    }

    /**
     * Like handleChatCommand, except that the leading slash is optional and outer whitespace is
     * ignored.
     */
    public boolean handleSlashCommand(class_310 client, String commandLine) {
        if (commandLine == null) {
            return false;
        }

        String payload = extractSlashPayload(commandLine);
        if (payload == null) {
            return false;
        }

        return executePayload(client, payload);
    }

    /**
     * An empty payload shows help. The first word picks the command case-insensitively, while the
     * rest of the line keeps its case, so file names typed after load keep their case. Always
     * returns true.
     */
    private boolean executePayload(class_310 client, String payload) {
        if (payload.isEmpty()) {
            sendHelp(client);
            return true;
        }

        // Splitting at most once keeps spaces inside the arguments, for example in song file
        // names.
        String[] split = payload.split("\\s+", 2);
        String command = split[0].toLowerCase(Locale.ROOT);
        String args = split.length == 2 ? split[1].trim() : "";

        switch (command) {
            case "help" -> sendHelp(client);
            case "songs", "list" -> listSongs(client);
            case "load" -> loadSongCommand(client, args, false);
            case "preview" -> loadSongCommand(client, args, true);
            case "play" -> play(client);
            case "pause" -> pause(client);
            case "stop" -> stop(client);
            case "status" -> sendStatus(client);
            case "center" -> centerPlayer(client);
            case "folder", "path" -> replyKey(client, "notebot.chat.reply.song_folder", songsDir.toAbsolutePath());
            case "random" -> playRandomSong(client);
            case "gui" -> openGui(client);
            case "previewinstruments", "preview-instruments", "instruments" -> previewRequiredInstruments(client);
            case "mode" -> setMode(client, args);
            case "detect" -> setInstrumentDetectMode(client, args);
            case "delay" -> setTickDelay(client, args);
            case "speed" -> setFairPlaySpeed(client, args);
            case "concurrent" -> setConcurrentTuneBlocks(client, args);
            case "polyphonic" -> setBooleanFlag(client, "polyphonic", args);
            case "rotate" -> setBooleanFlag(client, "rotate", args);
            case "autoplay" -> setBooleanFlag(client, "autoplay", args);
            case "fairplay", "fair" -> setBooleanFlag(client, "fairplay", args);
            case "round" -> setBooleanFlag(client, "round", args);
            case "swing" -> setBooleanFlag(client, "swing", args);
            case "renderboxes" -> setBooleanFlag(client, "renderboxes", args);
            case "rendertext" -> setBooleanFlag(client, "rendertext", args);
            case "hui" -> setBooleanFlag(client, "hui", args);
            case "showscanned" -> setBooleanFlag(client, "showscanned", args);
            case "map" -> setInstrumentMap(client, args);
            case "mappings" -> replyKey(client, "notebot.chat.reply.instrument_mappings", localizedMappingsSummary());
            default -> errorKey(client, "notebot.chat.error.unknown_command");
        }
        return true;
    }

    /**
     * The prefix match is case-insensitive, but the payload is cut from the original text. "/NB
     * load X" matches "/nb ", and substring(3) gives " load X", trimmed to "load X". "/notebotx"
     * does not match, because a space or the end of the text must follow the prefix.
     */
    private String extractChatPayload(String chatMessage) {
        String lowered = chatMessage.toLowerCase(Locale.ROOT);
        if (lowered.equals("/" + LONG_PREFIX)) {
            return "";
        }
        // LONG_PREFIX.length() + 1 is the length of "/notebot", the slash included.
        if (lowered.startsWith("/" + LONG_PREFIX + " ")) {
            return chatMessage.substring(LONG_PREFIX.length() + 1).trim();
        }
        if (lowered.equals("/" + SHORT_PREFIX)) {
            return "";
        }
        if (lowered.startsWith("/" + SHORT_PREFIX + " ")) {
            return chatMessage.substring(SHORT_PREFIX.length() + 1).trim();
        }
        return null;
    }

    /**
     * " /nb  play " is trimmed to "/nb  play", the slash is removed to give "nb  play", and
     * substring(2) trimmed gives "play". Blank input gives null, so the caller ignores it.
     */
    private String extractSlashPayload(String commandLine) {
        String trimmed = commandLine.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }

        String lowered = trimmed.toLowerCase(Locale.ROOT);
        if (lowered.equals(LONG_PREFIX)) {
            return "";
        }
        if (lowered.startsWith(LONG_PREFIX + " ")) {
            return trimmed.substring(LONG_PREFIX.length()).trim();
        }
        if (lowered.equals(SHORT_PREFIX)) {
            return "";
        }
        if (lowered.startsWith(SHORT_PREFIX + " ")) {
            return trimmed.substring(SHORT_PREFIX.length()).trim();
        }
        return null;
    }

    /**
     * When the input equals one of the candidates offered last time, it steps to the next one (or
     * the previous one when reverse) with wrap-around: with [a, b, c], input b goes to c, and c
     * goes to a. Any other input builds a new list, starting at the first entry, or at the last
     * when reverse. With no candidates it resets and returns the input unchanged.
     */
    public String completeTab(String currentInput, boolean reverse) {
        if (currentInput == null) {
            return null;
        }

        // Editing the text to anything not in the list falls through to a rebuild, so the old
        // cycle is dropped.
        if (!tabCandidates.isEmpty()) {
            int existingIndex = tabCandidates.indexOf(currentInput);
            if (existingIndex >= 0) {
                tabIndex = existingIndex;
                if (reverse) {
                    tabIndex--;
                    if (tabIndex < 0) {
                        tabIndex = tabCandidates.size() - 1;
                    }
                } else {
                    tabIndex++;
                    if (tabIndex >= tabCandidates.size()) {
                        tabIndex = 0;
                    }
                }
                return tabCandidates.get(tabIndex);
            }
        }

        // When nothing matches, the old cycle is cleared so a later press does not resume it.
        List<String> candidates = buildTabCandidates(currentInput);
        if (candidates.isEmpty()) {
            resetTabCompletion();
            return currentInput;
        }

        tabCandidates = candidates;
        tabIndex = reverse ? tabCandidates.size() - 1 : 0;
        return tabCandidates.get(tabIndex);
    }

    public void resetTabCompletion() {
        tabCandidates = List.of();
        tabIndex = -1;
    }

    public List<String> tabCandidatesForInput(String input) {
        return buildTabCandidates(input);
    }

    /**
     * Splits the text after the slash into words. A trailing space adds an empty last word,
     * meaning "start the next word". Candidates are full command lines that keep the root exactly
     * as typed, lowercased.
     */
    private List<String> buildTabCandidates(String input) {
        if (!input.startsWith("/")) {
            return List.of();
        }

        String raw = input.substring(1);
        boolean endsWithSpace = raw.endsWith(" ");
        String cleaned = raw.trim();
        List<String> tokens = new ArrayList<>();
        if (!cleaned.isEmpty()) {
            tokens.addAll(List.of(cleaned.split("\\s+")));
        }
        // For example, "/nb " becomes the words [nb, ""], which lists every subcommand.
        if (endsWithSpace) {
            tokens.add("");
        }

        if (tokens.isEmpty()) {
            return List.of("/" + LONG_PREFIX, "/" + SHORT_PREFIX);
        }

        String firstToken = tokens.get(0).toLowerCase(Locale.ROOT);

        // A single word with no trailing space: a partial root offers matching roots ("/n" offers
        // /notebot and /nb). A complete root such as "/nb" offers every subcommand right away.
        if (tokens.size() == 1 && !endsWithSpace) {
            if (!firstToken.equals(LONG_PREFIX) && !firstToken.equals(SHORT_PREFIX)) {
                List<String> roots = new ArrayList<>();
                if (LONG_PREFIX.startsWith(firstToken)) {
                    roots.add("/" + LONG_PREFIX);
                }
                if (SHORT_PREFIX.startsWith(firstToken)) {
                    roots.add("/" + SHORT_PREFIX);
                }
                return roots;
            }

            return COMMANDS.stream()
                    .map(candidate -> "/" + firstToken + " " + candidate)
                    .toList();
        }

        // From here on, only inputs that start with a full root are completed.
        boolean isRoot = firstToken.equals(LONG_PREFIX) || firstToken.equals(SHORT_PREFIX);
        if (!isRoot) {
            return List.of();
        }

        String usedPrefix = "/" + firstToken;
        // "/nb sp" does not take this branch. The next branch offers only "/nb speed", because
        // "songs" does not start with "sp".
        if (tokens.size() == 1 || (tokens.size() == 2 && tokens.get(1).isEmpty())) {
            return COMMANDS.stream().map(candidate -> usedPrefix + " " + candidate).toList();
        }

        if (tokens.size() == 2 && !endsWithSpace) {
            String commandPartial = tokens.get(1).toLowerCase(Locale.ROOT);
            return COMMANDS.stream()
                    .filter(candidate -> candidate.startsWith(commandPartial))
                    .map(candidate -> usedPrefix + " " + candidate)
                    .toList();
        }

        // The partial argument is always the last word, so "/nb speed " has an empty partial and
        // gets all four speed options.
        String command = tokens.get(1).toLowerCase(Locale.ROOT);
        String argPartial = tokens.get(tokens.size() - 1).toLowerCase(Locale.ROOT);
        if (command.equals("mode")) {
            List<String> out = new ArrayList<>();
            addOptionSuggestions(out, usedPrefix + " " + command + " ", argPartial, List.of("exact", "any"));
            return out;
        }

        if (command.equals("detect")) {
            List<String> out = new ArrayList<>();
            addOptionSuggestions(out, usedPrefix + " " + command + " ", argPartial, List.of("blockstate", "below"));
            return out;
        }

        if (command.equals("speed")) {
            List<String> out = new ArrayList<>();
            addOptionSuggestions(out, usedPrefix + " " + command + " ", argPartial, speedOptionNames());
            return out;
        }

        if (command.equals("concurrent")) {
            List<String> out = new ArrayList<>();
            addOptionSuggestions(out, usedPrefix + " " + command + " ", argPartial, concurrentOptionNames());
            return out;
        }

        if (command.equals("polyphonic")
                || command.equals("rotate")
                || command.equals("autoplay")
                || command.equals("fairplay")
                || command.equals("fair")
                || command.equals("round")
                || command.equals("swing")
                || command.equals("renderboxes")
                || command.equals("rendertext")
                || command.equals("hui")
                || command.equals("showscanned")) {
            List<String> out = new ArrayList<>();
            addOptionSuggestions(out, usedPrefix + " " + command + " ", argPartial, List.of("on", "off"));
            return out;
        }

        // File names come from availableSongs and are matched case-insensitively by prefix, but
        // are inserted with their real case.
        if (command.equals("load") || command.equals("preview")) {
            String base = usedPrefix + " " + command + " ";
            List<String> out = new ArrayList<>();
            for (Path songPath : availableSongs()) {
                String fileName = songPath.getFileName().toString();
                if (fileName.toLowerCase(Locale.ROOT).startsWith(argPartial)) {
                    out.add(base + fileName);
                }
            }
            return out;
        }

        // Three words or fewer (for example "/nb map " or "/nb map ha") complete the source
        // instrument. A fourth word completes the target, which may also be "none".
        if (command.equals("map")) {
            String base = usedPrefix + " " + command + " ";
            List<String> out = new ArrayList<>();

            // The source word is echoed back lowercased, so the completed line may differ in case
            // from what was typed.
            if (tokens.size() <= 3) {
                addOptionSuggestions(out, base, argPartial, instrumentOptionNames());
                return out;
            }

            String source = tokens.get(2).toLowerCase(Locale.ROOT);
            String targetBase = base + source + " ";
            List<String> targetOptions = new ArrayList<>(instrumentOptionNames());
            targetOptions.add("none");
            addOptionSuggestions(out, targetBase, argPartial, targetOptions);
            return out;
        }

        return List.of();
    }

    /**
     * The partials passed in are already lowercased and every option list is lowercase, so this
     * prefix test needs no case folding.
     */
    private void addOptionSuggestions(List<String> out, String prefix, String partial, List<String> options) {
        for (String option : options) {
            if (option.startsWith(partial)) {
                out.add(prefix + option);
            }
        }
    }

    /**
     * True for a bare "/" and whenever the first word is a prefix of either root, so "/n" and
     * "/no" count but "/nbx" does not. The completer uses it to decide whether to take over tab
     * handling.
     */
    public boolean isNotebotTabTarget(String input) {
        if (input == null || !input.startsWith("/")) {
            return false;
        }

        String raw = input.substring(1).trim().toLowerCase(Locale.ROOT);
        if (raw.isEmpty()) {
            return true;
        }

        String[] tokens = raw.split("\\s+", 2);
        if (tokens.length == 0 || tokens[0].isEmpty()) {
            return false;
        }

        String head = tokens[0];
        return LONG_PREFIX.startsWith(head) || SHORT_PREFIX.startsWith(head);
    }

    /**
     * Snaps the player to the centre of the current block column in x and z, keeps y, and sends a
     * class_2828.class_2829 packet with method_73189, method_24828 and field_5976 when
     * method_1562() is present.
     */
    public void centerPlayer(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // The value is floored, not cast to int, so negative positions round down. x = -3.2 gives
        // floor -4, and the player moves to -3.5.
        double centeredX = class_3532.method_15357(client.field_1724.method_23317()) + 0.5;
        double centeredZ = class_3532.method_15357(client.field_1724.method_23321()) + 0.5;
        client.field_1724.method_5814(centeredX, client.field_1724.method_23318(), centeredZ);
        if (client.method_1562() != null) {
            client.method_1562().method_52787(new class_2828.class_2829(
                    client.field_1724.method_73189(),
                    client.field_1724.method_24828(),
                    client.field_1724.field_5976
            ));
        }

        replyKey(client, "notebot.chat.reply.centered");
    }

    /**
     * Lowercased names of all class_2766 constants, in declaration order.
     */
    private List<String> instrumentOptionNames() {
        List<String> names = new ArrayList<>();
        for (class_2766 instrument : class_2766.values()) {
            names.add(instrument.name().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    /**
     * Offers 1 to 20 and "unlimited", matching the range that parseConcurrentTuneBlocks and
     * setConcurrentTuneBlocksValue keep.
     */
    private List<String> concurrentOptionNames() {
        List<String> options = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            options.add(Integer.toString(i));
        }
        options.add("unlimited");
        return options;
    }

    private List<String> speedOptionNames() {
        return List.of("25", "50", "75", "100");
    }

    /**
     * Lists the overrides as "source->target" labels, sorted by source enum name and joined with
     * commas. With no overrides it shows the localized "none".
     */
    private String localizedMappingsSummary() {
        if (settings.mappedSources().isEmpty()) {
            return tr("notebot.chat.value.none").getString();
        }

        List<class_2766> sources = new ArrayList<>(settings.mappedSources());
        sources.sort(Comparator.comparing(Enum::name));
        List<String> mappings = new ArrayList<>();
        for (class_2766 source : sources) {
            class_2766 target = settings.mapInstrument(source);
            mappings.add(instrumentLabel(source).getString() + "->" + instrumentLabel(target).getString());
        }
        return String.join(", ", mappings);
    }

    /**
     * null maps to the "any" label. Otherwise the translation key is built from the lowercased
     * enum name.
     */
    private static class_2561 instrumentLabel(class_2766 instrument) {
        if (instrument == null) {
            return tr("instrument.notebot.any");
        }
        return tr("instrument.notebot." + instrument.name().toLowerCase(Locale.ROOT));
    }
    private void sendHelp(class_310 client) {
        replyKey(client, "notebot.chat.help.title");
        replyKey(client, "notebot.chat.help.line1");
        replyKey(client, "notebot.chat.help.line2");
        replyKey(client, "notebot.chat.help.line3");
        replyKey(client, "notebot.chat.help.line4");
        replyKey(client, "notebot.chat.help.line5");
        replyKey(client, "notebot.chat.help.line6");
        replyKey(client, "notebot.chat.help.line7");
        replyKey(client, "notebot.chat.help.line8");
        replyKey(client, "notebot.chat.help.line9");
        replyKey(client, "notebot.chat.help.line10");
    }

    /**
     * Reports "none" for a missing song or file. The status values are passed as translation
     * arguments as they are.
     */
    private void sendStatus(class_310 client) {
        String songName = song == null ? "none" : song.title();
        String fileName = loadedSongPath == null ? "none" : loadedSongPath.getFileName().toString();
        replyKey(client, "notebot.chat.reply.status_line1", stage, isPlaying, playingMode, songName, fileName);
        replyKey(client, "notebot.chat.reply.status_line2", currentTick, noteBlockPositions.size(), tuneHits.size(), settings.tickDelay, concurrentTuneBlocksLabel(), settings.polyphonic);
    }

    /**
     * Prints at most the first 20 sorted names, followed by a count of the rest. For example, 27
     * files give 20 lines and then "7 more".
     */
    private void listSongs(class_310 client) {
        if (songsDir == null) {
            errorKey(client, "notebot.chat.error.song_folder_uninitialized");
            return;
        }

        List<Path> songs;
        try (Stream<Path> stream = Files.list(songsDir)) {
            songs = stream.filter(Files::isRegularFile).filter(SongDecoders::hasDecoder).sorted().toList();
        } catch (IOException e) {
            errorKey(client, "notebot.chat.error.failed_list_songs", e.getMessage());
            return;
        }

        if (songs.isEmpty()) {
            replyKey(client, "notebot.chat.reply.no_song_files", songsDir.toAbsolutePath());
            return;
        }

        replyKey(client, "notebot.chat.reply.songs_header", songs.size());
        // The cap keeps long folders from flooding chat.
        int max = Math.min(20, songs.size());
        for (int i = 0; i < max; i++) {
            replyKey(client, "notebot.chat.reply.songs_item", songs.get(i).getFileName());
        }

        if (songs.size() > max) {
            replyKey(client, "notebot.chat.reply.songs_more", songs.size() - max);
        }
    }

    /**
     * Arguments are resolved as an absolute path, then inside songsDir, then with .nbs or .txt
     * added. The file must exist and have a decoder before a load starts.
     */
    private void loadSongCommand(class_310 client, String args, boolean preview) {
        if (args.isEmpty()) {
            errorKey(client, "notebot.chat.error.usage_load_preview", preview ? "preview" : "load");
            return;
        }

        Path songPath = resolveSongPath(args);
        if (songPath == null || !Files.isRegularFile(songPath)) {
            errorKey(client, "notebot.chat.error.song_not_found_named", args);
            return;
        }
        if (!SongDecoders.hasDecoder(songPath)) {
            errorKey(client, "notebot.chat.error.song_unsupported_extension");
            return;
        }

        startLoad(client, songPath, preview);
    }

    /**
     * Entry point for the GUI. It runs the same existence and decoder checks as the load command,
     * then starts the load.
     */
    public void loadSongFromPath(class_310 client, Path songPath, boolean preview) {
        if (songPath == null || !Files.isRegularFile(songPath)) {
            errorKey(client, "notebot.chat.error.song_not_found");
            return;
        }
        if (!SongDecoders.hasDecoder(songPath)) {
            errorKey(client, "notebot.chat.error.song_unsupported_extension");
            return;
        }

        startLoad(client, songPath, preview);
    }

    /**
     * Does nothing while this mod's GUI is already showing. If some other screen is open, the
     * request is deferred and processPendingOpenGui opens the GUI once no screen is showing.
     */
    public void openGui(class_310 client) {
        if (client == null) {
            return;
        }
        if (client.field_1755 instanceof NoteBotSimpleGuiScreen) {
            return;
        }

        // Opening directly only with no screen avoids replacing whatever screen the player is in.
        if (client.field_1755 == null) {
            client.method_1507(new NoteBotSimpleGuiScreen(null));
        } else {
            openGuiRequested = true;
        }
    }

    /**
     * An absolute input is used as it is. A relative one is resolved against songsDir and
     * normalized. When the exact file is missing, .nbs and then .txt are tried. Input that is not
     * a valid path gives null.
     */
    private Path resolveSongPath(String raw) {
        try {
            Path input = Path.of(raw.trim());
            if (input.isAbsolute()) {
                if (Files.isRegularFile(input)) {
                    return input.normalize();
                }
                return tryAddExtensions(input);
            }

            Path inSongDir = songsDir.resolve(input).normalize();
            if (Files.isRegularFile(inSongDir)) {
                return inSongDir;
            }
            return tryAddExtensions(inSongDir);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * Adds extensions only to names with no dot, so "my.song" is never expanded. .nbs wins over
     * .txt when both exist. The result is null when neither exists.
     */
    private Path tryAddExtensions(Path basePath) {
        if (basePath.getFileName() == null) {
            return null;
        }

        String name = basePath.getFileName().toString();
        // Any dot counts, even a dot in the middle of the name.
        if (name.contains(".")) {
            return null;
        }

        Path nbs = basePath.resolveSibling(name + ".nbs");
        if (Files.isRegularFile(nbs)) {
            return nbs;
        }

        Path txt = basePath.resolveSibling(name + ".txt");
        if (Files.isRegularFile(txt)) {
            return txt;
        }

        return null;
    }

    /**
     * Records the selection, wipes all run state, and parses the song on the common pool with a
     * 60-second timeout. The result is handled on the client thread through execute. A load that
     * has since been replaced by another load, or cleared by stop, finds loadingSongFuture changed
     * and does nothing.
     */
    private void startLoad(class_310 client, Path songPath, boolean preview) {
        // Fair-play turns a preview into a normal load, which then goes through SETUP. A hint
        // message is printed instead of playback.
        boolean effectivePreview = preview && !settings.fairPlayMode;
        // Selected first, so the HUD copy follows this song even before parsing finishes.
        setSelectedSongPath(songPath);
        resetRuntimeState();
        playingMode = effectivePreview ? PlayingMode.PREVIEW : PlayingMode.NOTEBLOCKS;
        stage = Stage.LOADING_SONG;
        replyKey(client, "notebot.chat.reply.loading_song", songPath.getFileName());

        long started = System.nanoTime();

        // A checked exception from the parse is wrapped in CompletionException so the future
        // completes exceptionally. unwrap later peels the wrapper off for the message.
        CompletableFuture<Song> future = CompletableFuture.supplyAsync(() -> {
            try {
                return SongDecoders.parse(songPath, settings, warning -> LOGGER.warn("[SongAdjust] {}", warning));
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        loadingSongFuture = future;

        // orTimeout completes the same future with a TimeoutException, so a timeout reaches the
        // error branch below.
        future.orTimeout(60L, TimeUnit.SECONDS).whenComplete((loadedSong, error) -> {
            class_310 mc = client == null ? class_310.method_1551() : client;
            mc.execute(() -> {
                // The identity check drops results of loads that were replaced or stopped. stop
                // also nulls the field, so a cancelled load never reports here.
                if (loadingSongFuture != future) {
                    return;
                }
                loadingSongFuture = null;

                // Any error ends the run through stop, which resets every stage field.
                if (error != null) {
                    Throwable actual = unwrap(error);
                    if (actual instanceof CancellationException) {
                        errorKey(mc, "notebot.chat.error.song_loading_cancelled");
                    } else {
                        errorKey(mc, "notebot.chat.error.song_loading_failed", actual.getMessage());
                        LOGGER.error("Failed to load song {}", songPath, actual);
                    }
                    stop(mc);
                    return;
                }

                // A parse that returns null without an error also stops the run, reported with the
                // song_loading_timed_out key.
                if (loadedSong == null) {
                    errorKey(mc, "notebot.chat.error.song_loading_timed_out");
                    stop(mc);
                    return;
                }

                song = loadedSong;
                loadedSongPath = songPath;
                // A preview is played at once. A normal load goes to SETUP, which onTick handles
                // on the next tick.
                stage = effectivePreview ? Stage.PLAYING : Stage.SETUP;
                // Scans right away, so HUD counts are current instead of waiting up to
                // PLAYABLE_SCAN_INTERVAL_TICKS.
                if (mc.field_1724 != null && mc.field_1687 != null) {
                    scanPlayableBlocks(mc);
                }
                long tookMs = Duration.ofNanos(System.nanoTime() - started).toMillis();
                replyKey(mc, "notebot.chat.reply.loaded_song", song.title(), song.author(), tookMs);

                // Only a preview starts playing here. Normal loads reach play later, from SETUP in
                // fair-play or from tune once every block matches.
                if (effectivePreview) {
                    play(mc);
                } else if (preview && settings.fairPlayMode) {
                    replyKey(mc, "notebot.chat.reply.fairplay_preview_guide");
                }
            });
        });
    }

    /**
     * Picks uniformly from the unsorted folder listing and starts a normal load. Returns false
     * when listing fails or the folder has no playable file, which onSongEnd uses to stop.
     */
    public boolean playRandomSong(class_310 client) {
        List<Path> songs;
        try (Stream<Path> stream = Files.list(songsDir)) {
            songs = stream.filter(Files::isRegularFile)
                    .filter(SongDecoders::hasDecoder)
                    .toList();
        } catch (IOException e) {
            errorKey(client, "notebot.chat.error.failed_list_songs", e.getMessage());
            return false;
        }

        if (songs.isEmpty()) {
            errorKey(client, "notebot.chat.error.no_playable_song", songsDir.toAbsolutePath());
            return false;
        }

        // nextInt(size) gives an index from 0 to size - 1, so every file has the same chance.
        Path random = songs.get(ThreadLocalRandom.current().nextInt(songs.size()));
        startLoad(client, random, false);
        return true;
    }

    /**
     * Starts playback only when a song is loaded and the stage is already PLAYING. Otherwise it
     * reports the current stage.
     */
    public void play(class_310 client) {
        if (song == null) {
            errorKey(client, "notebot.chat.error.no_song_loaded");
            return;
        }

        // Refused when packets would be sent and client.field_1724.method_56992() is true,
        // reported with the survival_required key. Fair-play and preview are not checked.
        if (shouldSendNoteblockPackets() && client.field_1724 != null && client.field_1724.method_56992()) {
            errorKey(client, "notebot.chat.error.survival_required");
            return;
        }

        if (stage == Stage.PLAYING) {
            isPlaying = true;
            replyKey(client, "notebot.chat.reply.playing");
        } else {
            errorKey(client, "notebot.chat.error.song_not_ready_stage", stage);
        }
    }

    /**
     * Toggles isPlaying, and only during PLAYING with a song loaded. currentTick is kept, so
     * resuming continues from the same tick.
     */
    public void pause(class_310 client) {
        if (song == null || stage != Stage.PLAYING) {
            errorKey(client, "notebot.chat.error.nothing_to_pause_resume");
            return;
        }

        isPlaying = !isPlaying;
        if (isPlaying) {
            replyKey(client, "notebot.chat.reply.resumed");
        } else {
            replyKey(client, "notebot.chat.reply.paused");
        }
    }

    /**
     * The "stopping" message is printed only when something was active. The reset itself always
     * runs.
     */
    public void stop(class_310 client) {
        if (stage != Stage.NONE || song != null || loadingSongFuture != null) {
            replyKey(client, "notebot.chat.reply.stopping");
        }
        resetRuntimeState();
    }

    /**
     * With autoplay on, a normal song chains into a random one. Previews never chain. If no random
     * song can be started, the run stops.
     */
    private void onSongEnd(class_310 client) {
        if (settings.autoPlay && playingMode != PlayingMode.PREVIEW) {
            if (!playRandomSong(client)) {
                stop(client);
            }
        } else {
            stop(client);
        }
    }

    /**
     * Fair-play applies only to NOTEBLOCKS runs. Previews ignore the setting.
     */
    private boolean isFairPlayActive() {
        return playingMode == PlayingMode.NOTEBLOCKS && settings.fairPlayMode;
    }

    /**
     * The opposite of isFairPlayActive within NOTEBLOCKS. PREVIEW and NONE send no packets.
     */
    private boolean shouldSendNoteblockPackets() {
        return playingMode == PlayingMode.NOTEBLOCKS && !settings.fairPlayMode;
    }

    /**
     * Speed is clamped to 25 to 100 and gives 0.25 to 1.0 song ticks per client tick.
     */
    private double fairPlaySpeedMultiplier() {
        return Math.max(25, Math.min(100, settings.fairPlaySpeed)) / 100.0;
    }

    /**
     * True only if some marker was made for exactly this song tick and still needs hits. Lingering
     * markers from earlier ticks are ignored.
     */
    private boolean hasPendingFairPlayMarkers(int songTick) {
        if (fairPlayMarkers.isEmpty()) {
            return false;
        }
        for (FairPlayMarker marker : fairPlayMarkers.values()) {
            if (marker.songTick() == songTick && marker.remainingHits() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when fair-play is in PLAYING, the retune assist is on, the position is mapped, and
     * its block is class_2246.field_10179 already at the mapped level. Any other case returns
     * false.
     */
    public boolean shouldBlockFairPlayRetune(class_310 client, class_2338 pos) {
        if (client == null || client.field_1687 == null || pos == null || !isFairPlayActive() || stage != Stage.PLAYING) {
            return false;
        }
        if (!settings.fairPlayAssistPreventRetune) {
            return false;
        }

        Integer targetLevel = targetNoteLevelForPos(pos);
        if (targetLevel == null) {
            return false;
        }

        class_2680 state = client.field_1687.method_8320(pos);
        if (state.method_26204() != class_2246.field_10179) {
            return false;
        }
        int currentLevel = state.method_11654(class_2428.field_11324);
        return currentLevel == targetLevel;
    }

    /**
     * Returns true (allow) whenever fair-play is not actively playing. With a live marker, each
     * hit spends one owed hit and records the click. A hit without a marker is allowed unless
     * fairPlayAssistBlockWrongHits is set.
     */
    public boolean allowFairPlayNoteHit(class_310 client, class_2338 pos) {
        if (client == null || client.field_1687 == null || pos == null || !isFairPlayActive() || stage != Stage.PLAYING || !isPlaying) {
            return true;
        }

        FairPlayMarker marker = fairPlayMarkers.get(pos);
        // A spent or missing marker counts as a wrong hit.
        if (marker == null || marker.remainingHits() <= 0) {
            return !settings.fairPlayAssistBlockWrongHits;
        }

        // A marker owing 2 hits stays with 1 after the first hit and is removed after the second.
        // The record is immutable, so a new one replaces it.
        int remaining = marker.remainingHits() - 1;
        if (remaining <= 0) {
            fairPlayMarkers.remove(pos);
        } else {
            fairPlayMarkers.put(pos, new FairPlayMarker(remaining, marker.songTick(), marker.holdTicks()));
        }
        clickedBlocks.add(pos);
        return true;
    }

    /**
     * Clicks the block under the crosshair for the player at a rate of cps clicks per second. It
     * only acts when that block has a pending marker for the song tick guided last, which
     * tickPlaying may already have stepped past.
     */
    private void tickFairPlayAutoTap(class_310 client) {
        if (client == null) {
            return;
        }
        if (!settings.fairPlayAssistAutoTap) {
            fairPlayAutoTapProgress = 0.0;
            return;
        }
        if (!isFairPlayActive() || stage != Stage.PLAYING || !isPlaying) {
            fairPlayAutoTapProgress = 0.0;
            return;
        }
        if (client.field_1724 == null || client.field_1687 == null || client.field_1761 == null) {
            return;
        }
        // Skipped while any screen is open or client.field_1724.method_56992() is true. Progress
        // is kept, so tapping resumes where it left off.
        if (client.field_1755 != null || client.field_1724.method_56992()) {
            return;
        }
        if (client.field_1690 != null && client.field_1690.field_1886.method_1434()) {
            return;
        }

        // Nothing is due for the last guided tick, so the accumulator restarts from zero instead
        // of saving up taps.
        if (!hasPendingFairPlayMarkers(fairPlayLastGuidedTick)) {
            fairPlayAutoTapProgress = 0.0;
            return;
        }

        // cps is clamped to 1 to 20. At cps 5 the progress grows by 0.25 per tick and a tap is
        // tried every fourth tick; at 20 it is tried every tick. The cap at 1.0 allows at most one
        // tap per tick.
        int cps = Math.max(1, Math.min(20, settings.fairPlayAssistAutoTapCps));
        fairPlayAutoTapProgress = Math.min(1.0, fairPlayAutoTapProgress + cps / 20.0);
        if (fairPlayAutoTapProgress < 1.0) {
            return;
        }

        class_239 hit = client.field_1765;
        // Only a crosshair hit of type class_239.class_240.field_1332 on a class_3965 result is
        // tapped.
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            return;
        }

        class_2338 pos = blockHit.method_17777();
        FairPlayMarker marker = fairPlayMarkers.get(pos);
        if (marker == null || marker.remainingHits() <= 0 || marker.songTick() != fairPlayLastGuidedTick) {
            return;
        }

        class_2680 state = client.field_1687.method_8320(pos);
        if (state.method_26204() != class_2246.field_10179) {
            return;
        }
        // The same method_56093(pos, 1.0) check the scans use. A block that fails it is left
        // alone, and the progress stays at 1.0 so a tap is tried again next tick.
        if (!client.field_1724.method_56093(pos, 1.0)) {
            return;
        }

        if (settings.swingArm) {
            client.field_1724.method_6104(class_1268.field_5808);
        }
        // Subtracting 1.0 after the tap leaves the progress at 0, so the next tap waits a full
        // interval.
        client.field_1761.method_2910(pos, blockHit.method_17780());
        client.field_1761.method_2925();
        fairPlayAutoTapProgress -= 1.0;
    }

    /**
     * A linear search over the mapped positions. setupNoteblocksMap gives each position to at most
     * one note, so the first match is the only match.
     */
    private Integer targetNoteLevelForPos(class_2338 pos) {
        for (Map.Entry<Note, class_2338> entry : noteBlockPositions.entrySet()) {
            if (pos.equals(entry.getValue())) {
                return entry.getKey().noteLevel();
            }
        }
        return null;
    }

    /**
     * Queues each distinct instrument from the song's requirements in first-seen order, skipping
     * null ones. The queue is played from onTick. Running it again restarts the queue.
     */
    public void previewRequiredInstruments(class_310 client) {
        if (song == null) {
            errorKey(client, "notebot.chat.error.load_song_first");
            return;
        }
        if (client == null || client.field_1724 == null) {
            return;
        }

        // Clearing drops any preview still in progress, so two previews never interleave.
        instrumentPreviewQueue.clear();
        for (Note note : song.requirements()) {
            class_2766 instrument = note.instrument();
            if (instrument != null && !instrumentPreviewQueue.contains(instrument)) {
                instrumentPreviewQueue.add(instrument);
            }
        }

        if (instrumentPreviewQueue.isEmpty()) {
            warningKey(client, "notebot.chat.warn.no_exact_instruments");
            return;
        }

        instrumentPreviewDelayTicks = 0;
        replyKey(client, "notebot.chat.reply.preview_required_instruments", instrumentPreviewQueue.size());
    }

    /**
     * Plays one queued instrument, then waits 8 ticks, which puts sounds 9 ticks apart. Each sound
     * uses volume 2.0 and the level-12 pitch, which is 1.0.
     */
    private void tickInstrumentPreview(class_310 client) {
        if (instrumentPreviewQueue.isEmpty() || client.field_1724 == null) {
            return;
        }

        if (instrumentPreviewDelayTicks > 0) {
            instrumentPreviewDelayTicks--;
            return;
        }

        class_2766 instrument = instrumentPreviewQueue.removeFirst();
        client.field_1724.method_5783(instrument.method_11886().comp_349(), 2.0f, pitchForNoteLevel(12));

        // Set after each sound. The next 8 ticks count it down, and the ninth tick plays the next
        // instrument.
        instrumentPreviewDelayTicks = 8;
        if (instrumentPreviewQueue.isEmpty()) {
            replyKey(client, "notebot.chat.reply.instrument_preview_done");
        }
    }

    /**
     * Has three paths. Fair-play wait-for-hit holds each song tick until its markers are spent.
     * Timed fair-play advances by the speed fraction. The normal path plays the notes at
     * currentTick and advances exactly one song tick per client tick. Each path ends the song once
     * currentTick passes lastTick, which is the last tick played.
     */
    private void tickPlaying(class_310 client) {
        if (!isPlaying || song == null) {
            return;
        }
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        // The last tick itself is still played, and the end is detected one tick later.
        if (currentTick > song.lastTick()) {
            onSongEnd(client);
            return;
        }

        // Markers are aged before new ones are placed, so markers for the current tick are never
        // aged on the tick they appear.
        if (isFairPlayActive()) {
            tickFairPlayMarkers();
            // Each song tick is guided once, and the song advances only after no marker for that
            // tick is pending. A tick with no notes therefore passes in a single client tick.
            if (settings.fairPlayWaitForHit) {
                fairPlayTickProgress = 0.0;
                if (currentTick != fairPlayLastGuidedTick) {
                    Collection<Note> notes = song.notesAt(currentTick);
                    if (!notes.isEmpty()) {
                        guideNoteblockNotes(client, notes);
                    }
                    fairPlayLastGuidedTick = currentTick;
                }

                // Resetting the last guided tick to -1 makes the next tick be guided even if the
                // song later revisits it.
                if (!hasPendingFairPlayMarkers(currentTick)) {
                    currentTick++;
                    fairPlayLastGuidedTick = -1;
                }

                if (currentTick > song.lastTick()) {
                    onSongEnd(client);
                }
                return;
            }

            // Guiding happens on tick changes only. Markers left unhit are not re-placed while
            // progress is below one tick.
            if (currentTick != fairPlayLastGuidedTick) {
                Collection<Note> notes = song.notesAt(currentTick);
                if (!notes.isEmpty()) {
                    guideNoteblockNotes(client, notes);
                }
                fairPlayLastGuidedTick = currentTick;
            }

            // At speed 75 the progress goes 0.75, then 1.5 (advance 1, keep 0.5), 1.25 (advance 1,
            // 0.25), 1.0 (advance 1, 0), so 3 song ticks pass every 4 client ticks.
            fairPlayTickProgress += fairPlaySpeedMultiplier();
            int ticksToAdvance = (int) fairPlayTickProgress;
            if (ticksToAdvance > 0) {
                fairPlayTickProgress -= ticksToAdvance;
                currentTick += ticksToAdvance;
            }

            if (currentTick > song.lastTick()) {
                onSongEnd(client);
            }
            return;
        } else {
            fairPlayTickProgress = 0.0;
            fairPlayLastGuidedTick = -1;
        }

        // Non-fair-play path: ticks with no notes still use one client tick, so the song runs at
        // one song tick per client tick.
        Collection<Note> notes = song.notesAt(currentTick);
        if (!notes.isEmpty()) {
            if (playingMode == PlayingMode.PREVIEW) {
                playPreviewNotes(client, notes);
            } else {
                // Checked on every played tick, so a change in client.field_1724.method_56992()
                // stops the run mid-song.
                if (client.field_1724.method_56992()) {
                    errorKey(client, "notebot.chat.error.survival_required");
                    stop(client);
                    return;
                }
                playNoteblockNotes(client, notes);
            }
        }

        currentTick++;
    }

    /**
     * Walks a cube of offsets around the player, with y shifted up by one. It keeps blocks of
     * class_2246.field_10179 that pass method_56093(pos, 1.0) and isValidScanSpot, and groups them
     * by the note they currently produce.
     */
    private void scanForNoteblocks(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        scannedNoteblocks.clear();
        // With method_55754() = 4.5, (int)-4.5 - 2 gives -6 and (int)4.5 + 2 gives 6, so each axis
        // runs from -6 to 5, which is 12 values and 1728 positions.
        int min = (int) -client.field_1724.method_55754() - 2;
        int max = (int) client.field_1724.method_55754() + 2;
        class_2338 playerPos = client.field_1724.method_24515();

        for (int y = min; y < max; y++) {
            for (int x = min; x < max; x++) {
                for (int z = min; z < max; z++) {
                    class_2338 pos = playerPos.method_10069(x, y + 1, z);
                    class_2680 state = client.field_1687.method_8320(pos);
                    if (state.method_26204() != class_2246.field_10179) {
                        continue;
                    }
                    if (!client.field_1724.method_56093(pos, 1.0)) {
                        continue;
                    }
                    if (!isValidScanSpot(client, pos)) {
                        continue;
                    }

                    Note note = noteFromNoteblock(client, state, pos);
                    // Each scanned position is stored once, under the note it plays now, as
                    // pos.method_10062().
                    scannedNoteblocks.computeIfAbsent(note, ignored -> new ArrayList<>()).add(pos.method_10062());
                }
            }
        }
    }

    /**
     * Re-reads the block and also requires that the block above passes method_26215.
     */
    private boolean isValidScanSpot(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) {
            return false;
        }
        if (client.field_1687.method_8320(pos).method_26204() != class_2246.field_10179) {
            return false;
        }
        return client.field_1687.method_8320(pos.method_10084()).method_26215();
    }

    /**
     * The instrument is detected only in EXACT_INSTRUMENTS mode. Other modes produce notes with a
     * null instrument and the block's current level.
     */
    private Note noteFromNoteblock(class_310 client, class_2680 noteBlock, class_2338 noteBlockPos) {
        int level = noteBlock.method_11654(class_2428.field_11324);
        if (settings.mode == NotebotMode.EXACT_INSTRUMENTS && client.field_1687 != null) {
            class_2766 instrument = settings.instrumentDetectMode.detect(noteBlock, noteBlockPos, client.field_1687);
            return new Note(instrument, level);
        }
        return new Note(null, level);
    }

    /**
     * Pairs required notes with scanned positions in two passes. First, a block already producing
     * a required note is kept as it is, with no tuning needed. Then the leftover blocks, pooled by
     * instrument, are handed to the still-unplaced notes and will be retuned. Notes still unplaced
     * are warned about, up to 5 by name plus a total.
     */
    private void setupNoteblocksMap(class_310 client) {
        noteBlockPositions.clear();
        if (song == null) {
            return;
        }

        List<Note> uniqueNotesToUse = new ArrayList<>(song.requirements());
        Map<class_2766, List<class_2338>> incorrectNoteBlocks = new HashMap<>();

        for (Map.Entry<Note, List<class_2338>> entry : scannedNoteblocks.entrySet()) {
            Note note = entry.getKey();
            List<class_2338> noteblocks = new ArrayList<>(entry.getValue());

            // For example, a song needs (harp, 5) and (harp, 7), and two blocks play (harp, 5).
            // The first block takes (harp, 5) and the second goes to the harp pool. The second
            // pass gives it (harp, 7), which tuning reaches in 2 clicks.
            if (uniqueNotesToUse.contains(note)) {
                if (!noteblocks.isEmpty()) {
                    noteBlockPositions.put(note, noteblocks.removeFirst());
                    uniqueNotesToUse.remove(note);
                }
            }

            // Surplus blocks of an already-placed note, and all blocks of unneeded notes, become
            // retune candidates for their instrument.
            if (!noteblocks.isEmpty()) {
                incorrectNoteBlocks.computeIfAbsent(note.instrument(), ignored -> new ArrayList<>()).addAll(noteblocks);
            }
        }

        for (Map.Entry<class_2766, List<class_2338>> entry : incorrectNoteBlocks.entrySet()) {
            List<class_2338> positions = entry.getValue();

            // EXACT_INSTRUMENTS gives a pool only notes of the same instrument, since tuning
            // changes the level but not the instrument. Other modes take any remaining note in
            // requirement order.
            if (settings.mode == NotebotMode.EXACT_INSTRUMENTS) {
                class_2766 instrument = entry.getKey();
                // Copied into an ArrayList because Stream.toList() is unmodifiable and removeFirst
                // needs a mutable list.
                List<Note> foundNotes = new ArrayList<>(uniqueNotesToUse.stream().filter(note -> note.instrument() == instrument).toList());

                for (class_2338 pos : positions) {
                    if (foundNotes.isEmpty()) {
                        break;
                    }
                    Note note = foundNotes.removeFirst();
                    noteBlockPositions.put(note, pos);
                    uniqueNotesToUse.remove(note);
                }
            } else {
                for (class_2338 pos : positions) {
                    if (uniqueNotesToUse.isEmpty()) {
                        break;
                    }
                    Note note = uniqueNotesToUse.removeFirst();
                    noteBlockPositions.put(note, pos);
                }
            }
        }

        // Missing notes are only warned about. Playback still goes ahead, and their notes are
        // skipped because they have no position.
        if (!uniqueNotesToUse.isEmpty()) {
            int printed = Math.min(5, uniqueNotesToUse.size());
            for (int i = 0; i < printed; i++) {
                Note missing = uniqueNotesToUse.get(i);
                warningKey(client, "notebot.chat.warn.missing_note", instrumentLabel(missing.instrument()), missing.noteLevel());
            }

            warningKey(client, "notebot.chat.warn.missing_notes_summary", uniqueNotesToUse.size());
        }
    }

    /**
     * Rebuilds tuneHits from the live world. Only mapped blocks whose level differs from their
     * target get an entry, so blocks that already match need no clicks.
     */
    private void setupTuneHitsMap(class_310 client) {
        if (client.field_1687 == null) {
            return;
        }

        tuneHits.clear();
        for (Map.Entry<Note, class_2338> entry : noteBlockPositions.entrySet()) {
            Note targetNote = entry.getKey();
            class_2338 blockPos = entry.getValue();
            class_2680 blockState = client.field_1687.method_8320(blockPos);

            if (blockState.method_26204() != class_2246.field_10179) {
                continue;
            }

            int targetLevel = targetNote.noteLevel();
            int currentLevel = blockState.method_11654(class_2428.field_11324);
            // A block already at its level is left out, which lets an already-correct layout go
            // straight to PLAYING.
            if (targetLevel != currentLevel) {
                tuneHits.put(blockPos, calcHits(currentLevel, targetLevel));
            }
        }
    }

    /**
     * An empty tuneHits map means tuning is done. If any click was sent since the last check, it
     * waits checkNoteblocksAgainDelay ticks and rechecks the world. If none was sent, it starts
     * playback. Otherwise one batch of clicks is sent whenever ticks reaches tickDelay.
     */
    private void tune(class_310 client) {
        if (tuneHits.isEmpty()) {
            // The flag is cleared here, so the recheck only moves on to PLAYING if the rebuilt map
            // comes back empty.
            if (anyNoteblockTuned) {
                anyNoteblockTuned = false;
                waitTicks = settings.checkNoteblocksAgainDelay;
                stage = Stage.WAITING_TO_CHECK_NOTEBLOCKS;
                replyKey(client, "notebot.chat.reply.delaying_recheck");
            } else {
                stage = Stage.PLAYING;
                replyKey(client, "notebot.chat.reply.tuning_complete");
                play(client);
            }
            return;
        }

        // With tickDelay 2, ticks goes 0, 1, 2 after each batch, so a batch is sent every second
        // tick.
        if (ticks < settings.tickDelay) {
            return;
        }

        tuneBlocks(client);
        ticks = 0;
    }

    /**
     * Gives each pending position one click per batch, up to packetClickBudget positions. Each
     * click lowers that position's count, and the entry is dropped at zero. The arm swings once
     * per batch, not once per click. Results are not checked here; the recheck stage does that.
     */
    private void tuneBlocks(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null || client.field_1761 == null) {
            stop(client);
            return;
        }

        // Swinging before the loop means one swing even when many blocks are clicked.
        if (settings.swingArm) {
            client.field_1724.method_6104(class_1268.field_5808);
        }

        int iteration = 0;
        // With the unlimited setting, the budget is Integer.MAX_VALUE, so every pending position
        // gets one click in each batch.
        int clickBudget = packetClickBudget();
        Iterator<Map.Entry<class_2338, Integer>> iterator = tuneHits.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_2338, Integer> entry = iterator.next();
            class_2338 pos = entry.getKey();
            int hitsLeft = entry.getValue();

            if (settings.autoRotate) {
                rotateTo(client, pos);
            }

            // tuneNoteblock returns false only when a client field is missing, which ends the
            // batch early.
            if (!tuneNoteblock(client, pos)) {
                break;
            }
            clickedBlocks.add(pos);

            hitsLeft--;
            if (hitsLeft <= 0) {
                iterator.remove();
            } else {
                entry.setValue(hitsLeft);
            }

            // The budget counts positions clicked, not total clicks still needed.
            iteration++;
            if (iteration >= clickBudget) {
                break;
            }
        }
    }

    /**
     * Builds a class_3965 at the block centre on face class_2350.field_11033 and passes it to
     * client.field_1761.method_2896 with class_1268.field_5808. Setting anyNoteblockTuned makes
     * tune schedule a recheck.
     */
    private boolean tuneNoteblock(class_310 client, class_2338 pos) {
        if (client.field_1724 == null || client.field_1761 == null || client.field_1687 == null) {
            return false;
        }

        // A synthetic hit is built, so the click does not depend on where the crosshair points.
        class_3965 hitResult = new class_3965(class_243.method_24953(pos), class_2350.field_11033, pos, false);
        client.field_1761.method_2896(client.field_1724, class_1268.field_5808, hitResult);
        anyNoteblockTuned = true;
        return true;
    }

    /**
     * Plays each note locally through client.field_1724.method_5783 at volume 2.0, with the pitch
     * taken from its level. Without EXACT_INSTRUMENTS, or for a note with no instrument, it uses
     * class_3417.field_15114.
     */
    private void playPreviewNotes(class_310 client, Collection<Note> notes) {
        if (client.field_1724 == null) {
            return;
        }

        for (Note note : notes) {
            class_3414 event;
            // In other modes every note shares one sound event, so only the pitch differs.
            if (settings.mode == NotebotMode.EXACT_INSTRUMENTS && note.instrument() != null) {
                event = note.instrument().method_11886().comp_349();
            } else {
                event = class_3417.field_15114.comp_349();
            }
            client.field_1724.method_5783(event, 2.0f, pitchForNoteLevel(note.noteLevel()));
        }
    }

    /**
     * Leaves markers for the current or later song ticks alone. A marker whose tick has passed
     * loses one hold tick per call, and is removed on the call after it reaches 0. With holdTicks
     * 3 it survives 3 calls and goes on the fourth.
     */
    private void tickFairPlayMarkers() {
        if (fairPlayMarkers.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<class_2338, FairPlayMarker>> iterator = fairPlayMarkers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_2338, FairPlayMarker> entry = iterator.next();
            FairPlayMarker marker = entry.getValue();
            // Markers for the current tick are never aged, so wait-for-hit mode can wait on them
            // for any length of time.
            if (marker.songTick() >= currentTick) {
                continue;
            }

            // A spent hold removes the marker even if it still owes hits.
            if (marker.holdTicks() <= 0) {
                iterator.remove();
                continue;
            }

            entry.setValue(new FairPlayMarker(marker.remainingHits(), marker.songTick(), marker.holdTicks() - 1));
        }
    }

    /**
     * Places a marker for each position the notes at currentTick need, holding it for
     * fairPlayMarkerTicks (clamped to 0..100) after the song moves on. Notes without a mapped
     * position are skipped. An existing marker on the same position is replaced, which resets its
     * owed hits.
     */
    private void guideNoteblockNotes(class_310 client, Collection<Note> notes) {
        int holdTicks = Math.clamp(settings.fairPlayMarkerTicks, 0, 100);
        // Monophonic mode guides only the first note of the tick's collection.
        if (!settings.polyphonic) {
            Optional<Note> first = notes.stream().findFirst();
            if (first.isEmpty()) {
                return;
            }

            class_2338 pos = noteBlockPositions.get(first.get());
            if (pos == null) {
                return;
            }
            fairPlayMarkers.put(pos, new FairPlayMarker(1, currentTick, holdTicks));
            return;
        }

        // Polyphonic mode sums the notes that share a position. Two notes mapped to the same block
        // give one marker owing 2 hits.
        Map<class_2338, Integer> required = new HashMap<>();
        for (Note note : notes) {
            class_2338 pos = noteBlockPositions.get(note);
            if (pos == null) {
                continue;
            }
            required.merge(pos, 1, Integer::sum);
        }

        for (Map.Entry<class_2338, Integer> entry : required.entrySet()) {
            // All markers placed in one call share currentTick, which is what
            // hasPendingFairPlayMarkers matches against.
            fairPlayMarkers.put(entry.getKey(), new FairPlayMarker(entry.getValue(), currentTick, holdTicks));
        }
    }

    /**
     * Sends one trigger per position for the tick's notes. It aims at the first note's block,
     * swings once, and in polyphonic mode sends for each distinct position in note order, up to
     * packetClickBudget.
     */
    private void playNoteblockNotes(class_310 client, Collection<Note> notes) {
        if (client.field_1724 == null || client.method_1562() == null) {
            return;
        }

        // Only the first note's block is aimed at. Other notes in a chord are sent without
        // turning.
        if (settings.autoRotate) {
            Optional<Note> first = notes.stream().findFirst();
            if (first.isPresent()) {
                class_2338 firstPos = noteBlockPositions.get(first.get());
                if (firstPos != null) {
                    rotateTo(client, firstPos);
                }
            }
        }

        if (settings.swingArm) {
            client.field_1724.method_6104(class_1268.field_5808);
        }

        // packetClickBudget never returns less than 1, so this guard does not stop playback under
        // the current settings.
        int clickBudget = packetClickBudget();
        if (clickBudget <= 0) {
            return;
        }

        if (!settings.polyphonic) {
            Optional<Note> first = notes.stream().findFirst();
            if (first.isPresent()) {
                class_2338 pos = noteBlockPositions.get(first.get());
                if (pos != null && triggerNoteBlock(client, pos)) {
                    clickedBlocks.add(pos);
                }
            }
            return;
        }

        // Duplicates are removed in insertion order, so two notes on one block send a single
        // packet.
        LinkedHashSet<class_2338> uniquePositions = new LinkedHashSet<>();
        for (Note note : notes) {
            class_2338 pos = noteBlockPositions.get(note);
            if (pos != null) {
                uniquePositions.add(pos);
            }
        }

        int sent = 0;
        for (class_2338 pos : uniquePositions) {
            if (triggerNoteBlock(client, pos)) {
                clickedBlocks.add(pos);
                sent++;
            }

            if (sent >= clickBudget) {
                break;
            }
        }
    }

    /**
     * Sends a class_2846 packet with action class_2846.class_2847.field_12968 at the position on
     * face class_2350.field_11033. It returns false only when method_1562() is null. Reach is not
     * checked here.
     */
    private boolean triggerNoteBlock(class_310 client, class_2338 pos) {
        if (client.method_1562() == null) {
            return false;
        }

        client.method_1562().method_52787(new class_2846(class_2846.class_2847.field_12968, pos, class_2350.field_11033));
        return true;
    }

    /**
     * 0 means unlimited and is returned as Integer.MAX_VALUE. Any other value is clamped to 1..20,
     * so a stored 35 acts as 20 and a negative value as 1.
     */
    private int packetClickBudget() {
        if (settings.concurrentTuneBlocks == 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, Math.min(20, settings.concurrentTuneBlocks));
    }

    /**
     * Turns the player toward the block centre. Yaw is method_15349(dz, dx) in degrees minus 90,
     * and pitch is the negated method_15349(dy, horizontal distance) in degrees.
     */
    private void rotateTo(class_310 client, class_2338 targetPos) {
        if (client.field_1724 == null) {
            return;
        }

        double targetX = targetPos.method_10263() + 0.5;
        double targetY = targetPos.method_10264() + 0.5;
        double targetZ = targetPos.method_10260() + 0.5;

        double dx = targetX - client.field_1724.method_23317();
        // dy is measured from eye height (method_23318 plus method_5751), not from the feet.
        double dy = targetY - (client.field_1724.method_23318() + client.field_1724.method_5751());
        double dz = targetZ - client.field_1724.method_23321();
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        float yaw = (float) (class_3532.method_15349(dz, dx) * (180.0 / Math.PI)) - 90.0f;
        float pitch = (float) -(class_3532.method_15349(dy, horizontalDist) * (180.0 / Math.PI));

        client.field_1724.method_36456(yaw);
        client.field_1724.method_36457(pitch);
    }

    /**
     * Level 12 gives 1.0, level 0 gives 0.5 and level 24 gives 2.0, a doubling every 12 levels.
     */
    private static float pitchForNoteLevel(int noteLevel) {
        return (float) Math.pow(2.0, (noteLevel - 12) / 12.0);
    }

    /**
     * Counts clicks going upward, wrapping once the top is passed. From 3 to 10 takes 7 clicks,
     * and from 20 to 3 takes 25 - 20 + 3 = 8. Equal levels take 0.
     */
    private static int calcHits(int from, int to) {
        if (from > to) {
            return 25 - from + to;
        }
        return to - from;
    }

    /**
     * Unparseable input leaves the mode unchanged and shows the usage text. Every setter here
     * depends on onTick's saveSettingsIfChanged to save the change.
     */
    private void setMode(class_310 client, String args) {
        NotebotMode mode = NotebotMode.parse(args);
        if (mode == null) {
            errorKey(client, "notebot.chat.error.usage_mode");
            return;
        }

        settings.mode = mode;
        replyKey(client, "notebot.chat.reply.mode_set", settings.mode.name());
    }

    private void setInstrumentDetectMode(class_310 client, String args) {
        InstrumentDetectMode mode = InstrumentDetectMode.parse(args);
        if (mode == null) {
            errorKey(client, "notebot.chat.error.usage_detect");
            return;
        }

        settings.instrumentDetectMode = mode;
        replyKey(client, "notebot.chat.reply.detect_mode_set", settings.instrumentDetectMode.name());
    }

    private void setTickDelay(class_310 client, String args) {
        try {
            setTickDelayValue(Integer.parseInt(args));
            replyKey(client, "notebot.chat.reply.tick_delay_set", settings.tickDelay);
        } catch (NumberFormatException e) {
            errorKey(client, "notebot.chat.error.usage_delay");
        }
    }

    private void setFairPlaySpeed(class_310 client, String args) {
        try {
            setFairPlaySpeedValue(Integer.parseInt(args));
            replyKey(client, "notebot.chat.reply.fairplay_speed_set", settings.fairPlaySpeed);
        } catch (NumberFormatException e) {
            errorKey(client, "notebot.chat.error.usage_speed");
        }
    }

    private void setConcurrentTuneBlocks(class_310 client, String args) {
        Integer value = parseConcurrentTuneBlocks(args);
        if (value == null) {
            errorKey(client, "notebot.chat.error.usage_concurrent");
            return;
        }

        setConcurrentTuneBlocksValue(value);
        replyKey(client, "notebot.chat.reply.concurrent_set", concurrentTuneBlocksLabel());
    }

    /**
     * Out-of-range delays are clamped, not rejected: 0 becomes 1 and 50 becomes 20.
     */
    public void setTickDelayValue(int value) {
        settings.tickDelay = Math.clamp(value, 1, 20);
    }

    public void setFairPlaySpeedValue(int value) {
        settings.fairPlaySpeed = Math.clamp(value, 25, 100);
    }

    /**
     * 0 and anything above 20 mean unlimited (stored as 0). Negative values are raised to 1.
     */
    public void setConcurrentTuneBlocksValue(int value) {
        if (value == 0 || value > 20) {
            settings.concurrentTuneBlocks = 0;
            return;
        }

        settings.concurrentTuneBlocks = Math.max(1, Math.min(20, value));
    }

    /**
     * Forward, unlimited goes to 1, and going past 20 wraps to unlimited: 19 + 2 gives 21, stored
     * as 0. Backward, unlimited goes to 20, and lower values stop at 1 without wrapping: 3 - 5
     * gives 1.
     */
    public void cycleConcurrentTuneBlocksValue(int delta) {
        if (delta == 0) {
            return;
        }

        if (delta > 0) {
            if (settings.concurrentTuneBlocks == 0) {
                settings.concurrentTuneBlocks = 1;
                return;
            }

            int next = settings.concurrentTuneBlocks + delta;
            settings.concurrentTuneBlocks = next > 20 ? 0 : next;
            return;
        }

        // Stepping down from unlimited goes to the top value instead of wrapping to 1.
        if (settings.concurrentTuneBlocks == 0) {
            settings.concurrentTuneBlocks = 20;
            return;
        }

        settings.concurrentTuneBlocks = Math.max(1, settings.concurrentTuneBlocks + delta);
    }

    public String concurrentTuneBlocksLabel() {
        if (settings.concurrentTuneBlocks == 0) {
            return tr("value.notebot.unlimited").getString();
        }
        return Integer.toString(settings.concurrentTuneBlocks);
    }

    /**
     * Blank input is rejected with null. The listed keywords and any number above 20 give 0,
     * meaning unlimited. Other integers, including 0 and negatives, pass through for
     * setConcurrentTuneBlocksValue to normalize.
     */
    private Integer parseConcurrentTuneBlocks(String input) {
        if (input == null) {
            return null;
        }

        String normalized = input.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return null;
        }
        if (normalized.equals("unlimited")
                || normalized.equals("max")
                || normalized.equals("inf")
                || normalized.equals("infinite")
                || normalized.equals("無制限")) {
            return 0;
        }

        // "0" comes through as 0 and so also means unlimited.
        try {
            int parsed = Integer.parseInt(normalized);
            if (parsed > 20) {
                return 0;
            }
            return parsed;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The key is always one of the internal names passed by executePayload, so the "fair" alias
     * arrives as "fairplay". Changes act at once: turning fairplay on in the middle of a run
     * switches tickPlaying to guidance on the next tick.
     */
    private void setBooleanFlag(class_310 client, String key, String value) {
        Boolean parsed = parseBoolean(value);
        if (parsed == null) {
            errorKey(client, "notebot.chat.error.usage_boolean_toggle", key);
            return;
        }

        switch (key) {
            case "polyphonic" -> settings.polyphonic = parsed;
            case "rotate" -> settings.autoRotate = parsed;
            case "autoplay" -> settings.autoPlay = parsed;
            case "fairplay" -> settings.fairPlayMode = parsed;
            case "round" -> settings.roundOutOfRange = parsed;
            case "swing" -> settings.swingArm = parsed;
            case "renderboxes" -> settings.renderBoxes = parsed;
            case "rendertext" -> settings.renderText = parsed;
            case "hui" -> settings.showHui = parsed;
            case "showscanned" -> settings.showScannedNoteblocks = parsed;
            // A key with no case returns without any reply.
            default -> {
                return;
            }
        }
        replyKey(client, "notebot.chat.reply.boolean_set", key, parsed);
    }

    /**
     * The first word is the source instrument. Everything after it, trimmed, is the target, or
     * "none" to remove the override. Either name failing to parse is reported without changing the
     * map.
     */
    private void setInstrumentMap(class_310 client, String args) {
        String[] parts = args.split("\\s+", 2);
        if (parts.length < 2) {
            errorKey(client, "notebot.chat.error.usage_map");
            return;
        }

        class_2766 from = NotebotSettings.parseInstrument(parts[0]);
        if (from == null) {
            errorKey(client, "notebot.chat.error.unknown_source_instrument", parts[0]);
            return;
        }

        String toRaw = parts[1].trim();
        // "none" is matched case-insensitively.
        if (toRaw.equalsIgnoreCase("none")) {
            settings.setInstrumentOverride(from, null);
            replyKey(client, "notebot.chat.reply.mapping_removed", instrumentLabel(from));
            return;
        }

        class_2766 to = NotebotSettings.parseInstrument(toRaw);
        if (to == null) {
            errorKey(client, "notebot.chat.error.unknown_target_instrument", toRaw);
            return;
        }

        settings.setInstrumentOverride(from, to);
        replyKey(client, "notebot.chat.reply.mapping_set", instrumentLabel(from), instrumentLabel(to));
    }

    /**
     * Accepts on/true/1/yes and off/false/0/no in any case, ignoring outer spaces. Anything else,
     * including an empty string, gives null, which the caller reports as usage.
     */
    private Boolean parseBoolean(String value) {
        if (value == null) {
            return null;
        }

        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "1", "yes" -> true;
            case "off", "false", "0", "no" -> false;
            default -> null;
        };
    }

    /**
     * Acts only while a song is in PLAYING, toggling through pause. In other stages the key does
     * nothing and prints no message.
     */
    public void onTogglePlayPauseKeybind(class_310 client) {
        if (client == null) {
            return;
        }

        if (stage == Stage.PLAYING && song != null) {
            pause(client);
        }
    }

    public void onOpenGuiKeybind(class_310 client) {
        if (client == null) {
            return;
        }

        openGui(client);
    }

    /**
     * Opens the GUI requested earlier, once no screen is showing. The flag stays set until then.
     */
    private void processPendingOpenGui(class_310 client) {
        if (!openGuiRequested) {
            return;
        }
        if (client.field_1755 != null) {
            return;
        }

        openGuiRequested = false;
        client.method_1507(new NoteBotSimpleGuiScreen(null));
    }

    /**
     * Clears the counts while no requirement song or world is present. Otherwise it rescans on
     * every tenth call, when the counter reaches PLAYABLE_SCAN_INTERVAL_TICKS.
     */
    private void tickPlayableBlocksScan(class_310 client) {
        Song requirementsSong = requiredSongForHud();
        if (requirementsSong == null || client.field_1724 == null || client.field_1687 == null) {
            playableScanTimer = 0;
            playableBlocksTotal = 0;
            playableBlocksByInstrument.clear();
            return;
        }

        playableScanTimer++;
        if (playableScanTimer < PLAYABLE_SCAN_INTERVAL_TICKS) {
            return;
        }
        playableScanTimer = 0;
        scanPlayableBlocks(client);
    }

    /**
     * Uses the same cube and filters as scanForNoteblocks, but counts every passing block by
     * detected instrument, whatever settings.mode and the block's level. The counts are cleared
     * first, so a missing player or world leaves them at zero.
     */
    private void scanPlayableBlocks(class_310 client) {
        playableBlocksTotal = 0;
        playableBlocksByInstrument.clear();
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        int min = (int) -client.field_1724.method_55754() - 2;
        int max = (int) client.field_1724.method_55754() + 2;
        class_2338 playerPos = client.field_1724.method_24515();

        for (int y = min; y < max; y++) {
            for (int x = min; x < max; x++) {
                for (int z = min; z < max; z++) {
                    class_2338 pos = playerPos.method_10069(x, y + 1, z);
                    class_2680 state = client.field_1687.method_8320(pos);
                    if (state.method_26204() != class_2246.field_10179) {
                        continue;
                    }
                    if (!client.field_1724.method_56093(pos, 1.0)) {
                        continue;
                    }
                    if (!isValidScanSpot(client, pos)) {
                        continue;
                    }

                    // Any block passing the filters counts, including blocks already assigned to a
                    // note.
                    playableBlocksTotal++;
                    class_2766 instrument = settings.instrumentDetectMode.detect(state, pos, client.field_1687);
                    playableBlocksByInstrument.merge(instrument, 1, Integer::sum);
                }
            }
        }
    }

    /**
     * Picks the loaded song when nothing is selected or the selection is the loaded file.
     * Otherwise it uses the background HUD copy of the selection, and returns null while that copy
     * is missing or still parsing.
     */
    private Song requiredSongForHud() {
        Path selectedPath = selectedSongPath();
        if (selectedPath == null) {
            return song;
        }

        if (song != null && samePath(loadedSongPath, selectedPath)) {
            return song;
        }

        if (selectedHudSong != null && samePath(selectedHudSongPath, selectedPath)) {
            return selectedHudSong;
        }

        return null;
    }

    /**
     * Runs every tick and on each selection change. When the selection is the loaded song, that
     * song is reused and any background parse is cancelled. When the selection changes, the old
     * copy and its failure record are dropped, so ensureSelectedHudSongLoaded starts over.
     */
    private void refreshSelectedHudSongState() {
        Path selectedPath = selectedSongPath();
        if (selectedPath == null) {
            clearSelectedHudSong();
            return;
        }

        Path normalized = normalizePath(selectedPath);
        if (normalized == null) {
            clearSelectedHudSong();
            return;
        }

        // Reusing the loaded song avoids a second parse of the same file.
        if (song != null && samePath(loadedSongPath, normalized)) {
            if (selectedHudSongFuture != null) {
                selectedHudSongFuture.cancel(true);
                selectedHudSongFuture = null;
            }
            selectedHudSongPath = normalized;
            selectedHudSong = song;
            return;
        }

        // Nothing is reset for an unchanged selection, so a parse already running is not
        // restarted.
        if (!samePath(selectedHudSongPath, normalized)) {
            if (selectedHudSongFuture != null) {
                selectedHudSongFuture.cancel(true);
                selectedHudSongFuture = null;
            }
            selectedHudSong = null;
            selectedHudSongPath = normalized;
            selectedHudSongLoadFailedPath = null;
        }
    }

    /**
     * Starts a background parse of the selected song for the HUD, unless it is already loaded,
     * already parsed, already parsing, or known to fail. It uses a 30-second timeout. The callback
     * ignores futures that have been replaced and selections that have changed.
     */
    private void ensureSelectedHudSongLoaded(class_310 client) {
        Path selectedPath = selectedSongPath();
        if (selectedPath == null) {
            return;
        }

        Path normalized = normalizePath(selectedPath);
        if (normalized == null) {
            return;
        }

        if (song != null && samePath(loadedSongPath, normalized)) {
            selectedHudSongPath = normalized;
            selectedHudSong = song;
            if (selectedHudSongFuture != null) {
                selectedHudSongFuture.cancel(true);
                selectedHudSongFuture = null;
            }
            return;
        }

        // A selection that is no longer a readable song clears the HUD copy, so its rows
        // disappear.
        if (!Files.isRegularFile(normalized) || !SongDecoders.hasDecoder(normalized)) {
            clearSelectedHudSong();
            return;
        }

        if (selectedHudSong != null && samePath(selectedHudSongPath, normalized)) {
            return;
        }

        if (selectedHudSongFuture != null && samePath(selectedHudSongPath, normalized)) {
            return;
        }

        // A path that failed before is not retried every tick. The mark is cleared only by a new
        // selection or a later success.
        if (samePath(selectedHudSongLoadFailedPath, normalized)) {
            return;
        }

        // Cancelling the superseded parse means its callback finds the field changed and discards
        // the result.
        if (selectedHudSongFuture != null) {
            selectedHudSongFuture.cancel(true);
            selectedHudSongFuture = null;
        }
        selectedHudSongPath = normalized;
        selectedHudSong = null;
        selectedHudSongLoadFailedPath = null;

        // Warnings are logged at debug level here, unlike the main load, so the HUD's background
        // parse stays quiet.
        CompletableFuture<Song> future = CompletableFuture.supplyAsync(() -> {
            try {
                return SongDecoders.parse(normalized, settings, warning -> LOGGER.debug("[HudSongAdjust] {}", warning));
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        });
        selectedHudSongFuture = future;
        // Timeouts and parse errors both arrive as error and mark the path as failed.
        future.orTimeout(30L, TimeUnit.SECONDS).whenComplete((loaded, error) -> {
            class_310 mc = client == null ? class_310.method_1551() : client;
            mc.execute(() -> {
                // The callback runs on the client thread through execute, so the identity and path
                // checks see the current selection.
                if (selectedHudSongFuture != future) {
                    return;
                }
                selectedHudSongFuture = null;

                if (!samePath(selectedHudSongPath, normalized)) {
                    return;
                }

                if (error != null) {
                    Throwable actual = unwrap(error);
                    // Cancellation is not recorded as failure, so a cancelled path can be parsed
                    // again if it is selected again.
                    if (!(actual instanceof CancellationException)) {
                        selectedHudSongLoadFailedPath = normalized;
                        LOGGER.warn("Failed to load selected HUD song {}", normalized, actual);
                    }
                    return;
                }

                if (loaded != null) {
                    selectedHudSongLoadFailedPath = null;
                    selectedHudSong = loaded;
                }
            });
        });
    }

    /**
     * Cancels any HUD parse and forgets the selected copy, its path and its failure mark.
     */
    private void clearSelectedHudSong() {
        if (selectedHudSongFuture != null) {
            selectedHudSongFuture.cancel(true);
            selectedHudSongFuture = null;
        }
        selectedHudSongPath = null;
        selectedHudSong = null;
        selectedHudSongLoadFailedPath = null;
    }

    /**
     * Returns the absolute, normalized path. If making it absolute throws, it falls back to a
     * plain normalize, and returns null if that also throws.
     */
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toAbsolutePath().normalize();
        } catch (Exception exception) {
            try {
                return path.normalize();
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Compares paths after normalizing. A null on either side gives false, so two nulls are not
     * the same path.
     */
    private static boolean samePath(Path left, Path right) {
        Path normalizedLeft = normalizePath(left);
        Path normalizedRight = normalizePath(right);
        if (normalizedLeft == null || normalizedRight == null) {
            return false;
        }
        return normalizedLeft.equals(normalizedRight);
    }

    /**
     * A path inside songsDir is stored relative to it, with forward slashes: Songs/pop/a.nbs
     * becomes "pop/a.nbs". Other paths are stored absolute. null is stored as "", which
     * resolveStoredSongPath reads as no selection.
     */
    private String toStoredSongPath(Path songPath) {
        if (songPath == null) {
            return "";
        }

        try {
            Path normalized = songPath.toAbsolutePath().normalize();
            if (songsDir != null) {
                Path root = songsDir.toAbsolutePath().normalize();
                if (normalized.startsWith(root)) {
                    return root.relativize(normalized).toString().replace('\\', '/');
                }
            }
            return normalized.toString();
        } catch (Exception exception) {
            return songPath.toString();
        }
    }

    /**
     * A relative value is resolved against songsDir. The result is null when the value is blank,
     * invalid, or no longer names a regular file.
     */
    private Path resolveStoredSongPath(String storedPath) {
        if (storedPath == null || storedPath.isBlank()) {
            return null;
        }

        try {
            Path path = Path.of(storedPath);
            if (!path.isAbsolute() && songsDir != null) {
                path = songsDir.resolve(path);
            }
            Path normalized = path.normalize();
            return Files.isRegularFile(normalized) ? normalized : null;
        } catch (InvalidPathException exception) {
            return null;
        }
    }

    /**
     * Serializes the settings on every call and writes the file only when the text differs from
     * the last snapshot. Any setting changed by a command or the GUI is therefore saved on the
     * next tick.
     */
    private void saveSettingsIfChanged() {
        if (settingsFile == null) {
            return;
        }

        String current = NotebotSettingsStorage.serialize(settings);
        if (current.equals(settingsSnapshot)) {
            return;
        }

        settingsSnapshot = current;
        NotebotSettingsStorage.save(settingsFile, settings);
    }

    /**
     * Clears all run state and returns the stage machine to NONE. Settings, the selected HUD song,
     * tab state and the deferred GUI request are kept. The pending load is cancelled and its field
     * nulled before anything else, so a late completion is ignored.
     */
    private void resetRuntimeState() {
        if (loadingSongFuture != null) {
            loadingSongFuture.cancel(true);
            loadingSongFuture = null;
        }

        song = null;
        loadedSongPath = null;
        noteBlockPositions.clear();
        scannedNoteblocks.clear();
        tuneHits.clear();
        fairPlayMarkers.clear();
        fairPlayLastGuidedTick = -1;
        clickedBlocks.clear();
        instrumentPreviewQueue.clear();
        instrumentPreviewDelayTicks = 0;
        playableBlocksByInstrument.clear();
        playableBlocksTotal = 0;
        playableScanTimer = 0;

        stage = Stage.NONE;
        playingMode = PlayingMode.NONE;
        isPlaying = false;
        currentTick = 0;
        fairPlayTickProgress = 0.0;
        ticks = 0;
        waitTicks = -1;
        anyNoteblockTuned = false;
    }

    /**
     * Removes nested CompletionException layers until a real cause, or a wrapper with no cause, is
     * reached.
     */
    private Throwable unwrap(Throwable error) {
        if (error instanceof CompletionException && error.getCause() != null) {
            return unwrap(error.getCause());
        }
        return error;
    }

    /**
     * remainingHits is how many hits the player still owes. songTick is the tick the marker was
     * placed for. holdTicks is how long the marker lingers after the song passes that tick.
     */
    @Environment(EnvType.CLIENT)
    private record FairPlayMarker(int remainingHits, int songTick, int holdTicks) {
    }

    /**
     * One HUD line: label, icon, the three counts, and an RGB colour without alpha.
     */
    @Environment(EnvType.CLIENT)
    private record RequiredHudRow(
            class_2561 instrumentName,
            class_1799 icon,
            int available,
            int required,
            int missing,
            int color
    ) {
    }

    /**
     * Builds a class_2561 from the key and format arguments through class_2561.method_43469.
     */
    private static class_2561 tr(String key, Object... args) {
        return class_2561.method_43469(key, args);
    }

    private void replyKey(class_310 client, String key, Object... args) {
        reply(client, tr(key, args));
    }

    private void warningKey(class_310 client, String key, Object... args) {
        warning(client, tr(key, args));
    }

    private void errorKey(class_310 client, String key, Object... args) {
        error(client, tr(key, args));
    }

    private void reply(class_310 client, String message) {
        reply(client, class_2561.method_43470(message));
    }

    /**
     * With a player present, the message is shown to the player with a "[NoteBot] " prefix.
     * Otherwise it goes to the log. The warning and error variants below work the same way with
     * their own prefixes and log levels.
     */
    private void reply(class_310 client, class_2561 message) {
        if (client != null && client.field_1724 != null) {
            sendPlayerMessage(client.field_1724, class_2561.method_43470("[NoteBot] ").method_10852(message), false);
        } else {
            LOGGER.info("[NoteBot] {}", message.getString());
        }
    }

    private void warning(class_310 client, String message) {
        warning(client, class_2561.method_43470(message));
    }

    private void warning(class_310 client, class_2561 message) {
        if (client != null && client.field_1724 != null) {
            sendPlayerMessage(client.field_1724, class_2561.method_43470("[NoteBot][WARN] ").method_10852(message), false);
        } else {
            LOGGER.warn("[NoteBot] {}", message.getString());
        }
    }

    private void error(class_310 client, String message) {
        error(client, class_2561.method_43470(message));
    }

    private void error(class_310 client, class_2561 message) {
        if (client != null && client.field_1724 != null) {
            sendPlayerMessage(client.field_1724, class_2561.method_43470("[NoteBot][ERROR] ").method_10852(message), false);
        } else {
            LOGGER.error("[NoteBot] {}", message.getString());
        }
    }

    /**
     * Method names are looked up by reflection at runtime: the one-argument method is tried first,
     * then the two-argument one under its named and then its intermediary name. If all fail, the
     * message is dropped silently. Callers here always pass false for overlay.
     */
    private static void sendPlayerMessage(Object player, class_2561 message, boolean overlay) {
        String legacyMethod = overlay ? "sendOverlayMessage" : "sendSystemMessage";
        if (invokePlayerMessage(player, legacyMethod, new Class<?>[]{class_2561.class}, message)) {
            return;
        }
        if (!invokePlayerMessage(player, "displayClientMessage", new Class<?>[]{class_2561.class, boolean.class}, message, overlay)) {
            invokePlayerMessage(player, "method_7353", new Class<?>[]{class_2561.class, boolean.class}, message, overlay);
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included. Any reflective failure,
     * including an exception thrown by the target method, returns false, so the caller tries the
     * next name.
     */
    private static boolean invokePlayerMessage(Object player, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = player.getClass().getMethod(methodName, parameterTypes);
            method.invoke(player, args);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
