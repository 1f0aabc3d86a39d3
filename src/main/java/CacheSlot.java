import javax.microedition.lcdui.Image;

/**
 * One slot of a bitmap font's glyph cache: the glyph images drawn in one foreground/background
 * pair, and the eight shades between the two that the glyph pixels index.
 */
public final class CacheSlot {
    public int foreground;
    public int background;
    public Image[] glyphImages;
    public int[] palette;
}
