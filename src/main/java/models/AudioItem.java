/*
 * An immutable holder; MusicListDialog shows its name without the extension and stores its path
 * when picked.
 */
package models;

/**
 * A sound offered for the alert: its name, its length in ms and its file path.
 */
public class AudioItem {
    public final String name;
    public final long duration;
    public final String path;

    public AudioItem(String name, long duration, String path) {
        this.name = name;
        this.duration = duration;
        this.path = path;
    }
}
