package JP.BrileTec.NoteBot.notebot.song;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A decoded song: its notes by client tick (20 a second), in the order they were added.
 */
@Environment(EnvType.CLIENT)
public final class Song {
    private final String title;
    private final String author;
    private final TreeMap<Integer, List<Note>> notesByTick = new TreeMap<>();
    private final List<Note> requirements;

    /**
     * The map is copied; requirements are the distinct notes in order of first appearance.
     */
    public Song(String title, String author, Map<Integer, List<Note>> notesByTick) {
        this.title = title;
        this.author = author;
        LinkedHashSet<Note> distinct = new LinkedHashSet<>();
        new TreeMap<>(notesByTick).forEach((tick, notes) -> {
            if (!notes.isEmpty()) {
                this.notesByTick.put(tick, List.copyOf(notes));
                distinct.addAll(notes);
            }
        });
        this.requirements = List.copyOf(distinct);
    }

    public String title() {
        return title;
    }

    public String author() {
        return author;
    }

    /**
     * The notes to play at a client tick, possibly the same note twice; empty when there are none.
     */
    public Collection<Note> notesAt(int tick) {
        return notesByTick.getOrDefault(tick, List.of());
    }

    /**
     * Each distinct note the song needs once, in order of first appearance.
     */
    public Collection<Note> requirements() {
        return requirements;
    }

    /**
     * The highest tick with a note, or 0 for a song without notes.
     */
    public int lastTick() {
        return notesByTick.isEmpty() ? 0 : notesByTick.lastKey();
    }
}
