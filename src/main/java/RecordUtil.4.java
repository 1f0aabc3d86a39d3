import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecordUtil {
    public static int grayColor = 10066329;
    public static int counter = 0;
    public static boolean initialized;
    public static boolean paused;
    public static boolean busy;
    public static boolean enabled3 = true;
    public static boolean active3 = true;
    public static boolean dirty = false;
    public static boolean dirty2 = false;
    public static boolean dataChanged = false;
    public static boolean autoSave = true;
    public static long lastSaveTime;
    public static String pathSeparator = "/";
    public static String baseUrl3 = "";
    public static String currentText = "";
    public static boolean locked = false;
    public static int screenHeight;
    public static int lastX = 0;
    public static boolean useCache = true;
    public static boolean showStatus = true;
    public static boolean confirmExit = true;
    public static boolean touchEnabled;
    public static int minWidth = 32;
    public static boolean restoring;
    public Vector cache2;
    public static int scrollStep = 0;
    public static int screenWidth;
    public String[] lines;
    public static RecordUtil instance;
    public static String rendererName = "classic3";
    public String pathPrefix;
    public char[] textChars;
    public static DataOutputStream output;
    public static long lastPaintTime;
    public static int altBaseline;
    public static int selectedIndex = -2;
    private int currentPageId;
    public static String[] entryNames;
    public static RecordUtil boldStore;
    public static RecordUtil activeView;
    public static boolean isSelecting;
    public static boolean scrollLocked;
    public boolean needsRepaint;
    public boolean cachedValid;
    public boolean scrollbarShown;
    public static int maxChars = -1;
    public static int[] palette;
    public static boolean fixedWidth;
    public static Graphics defaultGraphics;
    public MenuItem activeForm;
    public static int bgColor;
    public static int baseline;
    public static int boldAscent;
    public static int altAscent;
    private int glyphBackground;
    public int targetOffset;
    public int scrollOffset;
    public int focusedItem;
    private int lastScrollOffset;
    public int thumbSize;
    public int thumbOffset;
    public int bufferCount;
    public int dragMode;
    public int hp;
    public int viewWidth;
    public int viewHeight;
    public int borderSize;
    public DataInputStream input;
    public boolean compressed;
    public int depth;
    private CacheSlot[] fonts;
    public PageLoader page;
    private Vector cache;
    public boolean hasDragState;
    public static int scrollbarWidth = 6;
    public int barOffset;
    public int clipY;
    public int activeLinkIndex;
    private static char[] charBuffer3;
    private int lastCacheKey;
    public static Graphics offscreenGraphics;
    public static ViewHelper viewHelper;
    public static Font titleFont;
    public static PathUtil[] colorSet = new PathUtil[2];
    public static CharTable[] charTables = new CharTable[2];
    public boolean isHighlightDone;
    public int encodingMode;
    public char[] cellChars;
    public static int bytesPerRow = 4;
    public static int charColumnMode = 0;
    public static boolean freeScroll;
    private int lineHeight;
    private int viewOffset;
    public int firstLine;
    public int[] lineStarts;
    private int chunkSize;
    private int backgroundColorIndex;

    /**
     * Text is drawn glyph by glyph only for fixed-width, non-right-aligned text. Otherwise it uses
     * the font with a baseline offset, and titleFont gets its own pair of offsets.
     */
    public static void drawText(Graphics g, Font f, String s, int x, int y,
            int anchor, int color, boolean rightAligned, boolean ascent) {
        if (fixedWidth && !rightAligned) {
            RecordUtil cn = forFont(f);
            int index = 0;
            int length;
            if ((length = s.length()) == 0) return;
            // Bit 1 is Graphics.HCENTER. Glyph drawing has no centering of its own, so x moves
            // left by half the measured width.
            if ((anchor & 1) != 0) x -= cn.measureText(s) >> 1;

            int clipX = g.getClipX(),
                    clipY = g.getClipY(),
                    w = g.getClipWidth(),
                    h = g.getClipHeight();
            cn.selectPalette(g.getColor(), color);

            while (index < length) {
                char c = s.charAt(index++);
                int transX = cn.drawGlyph(g, c, x, y);
                if (x + transX > Integer.MAX_VALUE) {
                    cn.selectPalette(g.getColor(), color);
                    transX = maxInt(Integer.MAX_VALUE, clipX);
                    g.setClip(transX, clipY, w + clipX - transX, h);
                    index--;
                } else x += transX;
            }

            // The clip saved before the glyph loop is put back for the caller.
            g.setClip(clipX, clipY, w, h);
        } else {
            g.setFont(f);
            if (f == titleFont) {
                g.drawString(s, x, y + (ascent ? boldAscent : baseline), anchor);
            } else {
                g.drawString(s, x, y + (ascent ? altAscent : altBaseline), anchor);
            }
        }
    }

    public static final Image loadImage2(int i) {
        byte[] b;
        // A missing "b" record resets maxChars and rendererName to "classic" and returns null.
        // Callers must handle the null.
        if ((b = readRecord(i, "b")) != null) {
            return createImage(b, 0, b.length);
        }

        maxChars = -1;
        rendererName = "classic";
        return null;
    }

    public final void paint(final Graphics graphics) {
        if (BrowserCanvas.instance2.canAddLink) {
            this.needsRepaint = true;
            this.barOffset = BrowserCanvas.instance2.fontSize2;
            if (!BrowserCanvas.instance2.countingDown) {
                this.barOffset -= BrowserCanvas.horizontalOffset();
            }
        }
        // The view rectangle is intersected with the caller's clip. If they do not overlap, the
        // clip is restored and nothing is drawn.
        final int getClipX = graphics.getClipX();
        final int getClipY = graphics.getClipY();
        final int getClipWidth = graphics.getClipWidth();
        final int getClipHeight = graphics.getClipHeight();
        final int n = getClipX + getClipWidth;
        final int n2 = getClipY + getClipHeight;
        final int max = maxInt(getClipX, this.barOffset);
        final int max2 = maxInt(this.clipY, getClipY);
        final int min = minInt(n, this.viewWidth + this.barOffset);
        final int min2 = minInt(n2, this.viewHeight + this.clipY);
        if (max >= min || max2 >= min2) {
            graphics.setClip(getClipX, getClipY, getClipWidth, getClipHeight);
            return;
        }
        try {
            graphics.setClip(max, max2, min - max, min2 - max2);
            // A full white clear happens only when a repaint was requested and the page is not
            // bold. It always makes the cached frame stale.
            if ((this.page != null && graphics != null && this.needsRepaint && !this.page.bold) || (this.page == null && graphics != null && this.needsRepaint)) {
                final int getClipX2 = graphics.getClipX();
                final int getClipY2 = graphics.getClipY();
                final int getClipWidth2 = graphics.getClipWidth();
                final int getClipHeight2 = graphics.getClipHeight();
                graphics.setClip(this.barOffset, this.clipY, this.viewWidth, this.viewHeight);
                final int getColor = graphics.getColor();
                fillBox(graphics, this.barOffset, this.clipY, this.viewWidth, this.viewHeight, 16777215);
                graphics.setColor(getColor);
                graphics.setClip(getClipX2, getClipY2, getClipWidth2, getClipHeight2);
                this.cachedValid = false;
            }
            this.needsRepaint = false;
            if (this.hasDragState && this.bufferCount > 1 && this.page != null && this.page.pageIndex > this.viewHeight && this.page.pageIndex - this.viewHeight > this.page.heights[this.bufferCount] && this.dragMode == 2) {
                if (!this.page.isVisible(this.bufferCount)) {
                    this.page.setVisible(this.bufferCount, true);
                }
                this.scrollOffset = -this.page.heights[this.bufferCount - 1];
                this.hasDragState = false;
                this.dragMode = 0;
                this.bufferCount = -1;
                this.depth = -1;
                this.targetOffset = -2;
            }
            else if (this.hasDragState && !RecordUtil.scrollLocked && this.dragMode == 3 && this.page != null && this.page.pageIndex2 == this.currentPageId && (this.viewHeight - this.page.pageIndex <= this.borderSize || -this.borderSize <= this.viewHeight) && this.page.heights2 != null) {
                this.scrollOffset = minInt(0, maxInt(this.viewHeight - this.page.pageIndex, this.borderSize));
                this.hasDragState = false;
                this.dragMode = 0;
            }
            if (!BrowserCanvas.instance2.canGoForward) {
                if (this.page != null && this.page.fromCache && Settings.cacheIndicator != null) {
                    Settings.cacheIndicator.update();
                }
                if (this.page != null && this.page.pageIndex > this.viewHeight && this.page.pageIndex > 0) {
                    // vertical scrollbar: frame, shaded track and thumb
                    this.scrollbarShown = true;
                    final int color = graphics.getColor();
                    final int trackClipX = graphics.getClipX();
                    final int trackClipY = graphics.getClipY();
                    final int height = this.viewHeight;
                    int barX = maxInt(trackClipX, this.viewWidth + this.barOffset - RecordUtil.scrollbarWidth);
                    final int barY = maxInt(trackClipY, this.clipY);
                    final int track = height - 2;
                    // Thumb length uses 10-bit fixed point so the ratio keeps its fraction. With
                    // height 200, pageIndex 800 and track 198: (200<<10)/800 = 256, 256*198>>10 =
                    // 49, plus 3 gives 52. With pointer motion events the thumb is at least
                    // viewHeight>>3, here 25, so it stays large enough to drag.
                    final int thumb = maxInt(((height << 10) / this.page.pageIndex * track >> 10) + 3,
                            BrowserCanvas.instance2.hasPointerMotionEvents() ? this.viewHeight >> 3 : 0);
                    int thumbPos;
                    // Once the view reaches the end of the content, the thumb is pinned to the
                    // bottom so rounding cannot leave a gap below it.
                    if (absInt(this.scrollOffset) + this.viewHeight >= this.page.pageIndex) {
                        thumbPos = track - thumb + 1;
                    } else {
                        // Thumb top as a fraction of the scrollable range, in the same fixed
                        // point. With scrollOffset -300, pageIndex 800, height 200 and thumb 52:
                        // 1024*300/600 = 512, 512*148>>10 = 74. It is capped at track - thumb + 1
                        // (147) so the thumb never runs past the track.
                        thumbPos = minInt(1024 * absInt(this.scrollOffset) / (this.page.pageIndex - height) * (height - thumb) >> 10, track - thumb + 1);
                    }
                    graphics.setColor(RecordUtil.palette[16]);
                    graphics.drawLine(barX, barY, barX, barY + height - 1);
                    graphics.drawLine(barX + RecordUtil.scrollbarWidth - 1, barY, barX + RecordUtil.scrollbarWidth - 1, barY + height - 1);
                    final int[] shades = new int[] {RecordUtil.palette[21], RecordUtil.palette[22], RecordUtil.palette[23], RecordUtil.palette[24]};
                    for (int i = 0; i < 4; i++) {
                        graphics.setColor(shades[i]);
                        graphics.drawLine(barX + 1 + i, barY, barX + 1 + i, barY + height - 1);
                    }
                    fillBox(graphics, barX + 1 + 4, barY, RecordUtil.scrollbarWidth - 6, height, graphics.getColor());
                    // The thumb sits one pixel right of the frame's left edge.
                    barX++;
                    final int top = thumbPos + this.clipY;
                    final int right = barX + RecordUtil.scrollbarWidth - 3;
                    final int bottom = thumbPos + this.clipY + maxInt(thumb, 4);
                    graphics.setColor(RecordUtil.palette[16]);
                    graphics.drawLine(barX - 1, top, right + 1, top);
                    graphics.drawLine(barX - 1, bottom, right + 1, bottom);
                    graphics.setColor(RecordUtil.palette[17]);
                    graphics.drawLine(barX, top + 1, barX, bottom - 1);
                    graphics.drawLine(barX, top + 1, right, top + 1);
                    graphics.setColor(RecordUtil.palette[18]);
                    graphics.drawLine(barX + 1, bottom - 1, right, bottom - 1);
                    graphics.drawLine(right, bottom - 1, right, top + 2);
                    fillBox(graphics, barX + 1, top + 2, right - barX - 1, bottom - top - 3, RecordUtil.palette[19]);
                    graphics.setColor(RecordUtil.palette[20]);
                    graphics.drawLine(right - 1, top + 3, right - 1, bottom - 2);
                    graphics.setColor(color);
                    this.thumbSize = thumb;
                    this.thumbOffset = thumbPos;
                }
                else {
                    this.scrollbarShown = false;
                }
            }
            // the previous frame can be reused only if nothing has moved since it was drawn
            if ((this.page == null || (!this.page.secure && !this.page.cancelled2 && !this.page.forceDisplay && !this.page.isRemote)) && (!RecordUtil.isSelecting && this.cachedValid && this.lastScrollOffset == this.scrollOffset && this.lastCacheKey == this.depth)) {
                this.cachedValid = true;
            }
            else {
                this.cachedValid = false;
            }
            if (this.isHighlightDone || BrowserCanvas.alternateKeys) {
                this.isHighlightDone = false;
                this.cachedValid = false;
            }
            this.compressed = false;
            if (this.page == null || this.page.rawData == null || this.page.lengths == null || this.page.heights == null || graphics == null || this.page.currentOffset <= 0 || this.cachedValid) {
                return;
            }
            final int getClipX3 = graphics.getClipX();
            final int getClipY3 = graphics.getClipY();
            int getClipWidth3 = graphics.getClipWidth();
            final int getClipHeight3 = graphics.getClipHeight();
            if (this.page.pageIndex > this.viewHeight) {
                // When the clip reaches the scrollbar column, its width is cut so row drawing
                // stops short of the bar.
                if (getClipX3 + getClipWidth3 >= this.viewWidth - RecordUtil.scrollbarWidth && getClipY3 + getClipHeight3 >= 0 && this.viewWidth >= getClipX3 && this.viewHeight >= getClipY3) {
                    getClipWidth3 = this.barOffset + this.viewWidth - getClipX3 - RecordUtil.scrollbarWidth;
                }
                // scrollOffset is 0 or negative. It is clamped so the content bottom does not rise
                // above the view bottom, unless freeScroll or scrollLocked is set.
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
                else if (!RecordUtil.freeScroll && this.scrollOffset < this.viewHeight - this.page.pageIndex && !RecordUtil.scrollLocked) {
                    this.scrollOffset = this.viewHeight - this.page.pageIndex;
                }
            }
            if (this.page != null && this.page.autoScroll) {
                // plain line view, optionally with a decoded hex column on the right
                graphics.setClip(getClipX3, getClipY3, getClipWidth3, getClipHeight3);
                graphics.setColor(this.backgroundColorIndex);
                graphics.fillRect(this.barOffset, this.clipY, this.viewWidth - (this.scrollbarShown ? RecordUtil.scrollbarWidth : 0), this.viewHeight);
                if (this.cellChars != null && this.cellChars.length != 0) {
                    // lineHeight must be positive. Zero makes this division throw, and the paint
                    // then ends without drawing lines.
                    this.viewOffset = (this.viewHeight - 2) / this.lineHeight;
                    // With lineHeight 12 and scrollOffset -50, this gives line 4.
                    this.firstLine = absInt(this.scrollOffset / this.lineHeight);
                    if (RecordUtil.freeScroll && this.firstLine > this.chunkSize - 1) {
                        this.firstLine = this.chunkSize - 1;
                        this.scrollOffset = -(this.chunkSize - 1) * this.lineHeight;
                    }
                    int lineY = this.clipY;
                    int lastLine;
                    if ((lastLine = this.firstLine + this.viewOffset - 1) > this.chunkSize - 1) {
                        lastLine = this.chunkSize - 1;
                    }
                    final StringBuffer sb = new StringBuffer();
                    for (int line = this.firstLine; line <= lastLine; ++line) {
                        final int textX = this.barOffset + this.hp;
                        final int start = this.lineStarts[line];
                        // A line ends just before the next line's start. The last line runs to the
                        // end of cellChars.
                        final int end = ((line + 1 >= this.chunkSize) ? (this.cellChars.length - 1) : (this.lineStarts[line + 1] - 1));
                        int count = 0;
                        for (int j = start; j <= end; ++j) {
                            final char c = this.cellChars[j];
                            // CR and LF end the visible text of a line. charBuffer3 must hold the
                            // longest line.
                            if (c == '\r' || c == '\n') {
                                break;
                            }
                            RecordUtil.charBuffer3[count++] = c;
                        }
                        graphics.setColor(this.page.colors[0]);
                        graphics.setFont(this.page.fonts[0]);
                        this.glyphBackground = this.backgroundColorIndex;
                        this.drawChars(graphics, textX, lineY, count, this.lineHeight, 0);
                        if (this.encodingMode == 3 && RecordUtil.charColumnMode != 0 && !BrowserCanvas.instance2.canGoForward) {
                            sb.setLength(0);
                            // Gathers at most two hex digits per byte, so bytesPerRow 4 keeps 8
                            // digits, which become 4 bytes. Other characters in the line are
                            // skipped, not counted.
                            for (int k = 0; sb.length() < RecordUtil.bytesPerRow << 1 && k < count; ++k) {
                                if ("0123456789abcdefABCDEF".indexOf(RecordUtil.charBuffer3[k]) != -1) {
                                    sb.append(String.valueOf(RecordUtil.charBuffer3[k]));
                                }
                            }
                            final byte[] bytes;
                            int index = (bytes = hexToBytes(sb.toString())).length;
                            // This overwrites the front of charBuffer3 with the decoded bytes. It
                            // only works because drawChars for the plain text already ran above.
                            // Bytes below 32 are shown as '.'.
                            while (--index >= 0) {
                                if ((bytes[index] & 0xff) < 32) {
                                    RecordUtil.charBuffer3[index] = '.';
                                    continue;
                                }
                                RecordUtil.charBuffer3[index] = RecordUtil.charColumnMode == 2 ? PathUtil.decodeByte(bytes[index] & 0xff) : (char) bytes[index];
                            }
                            // The decoded column is right-aligned 2 pixels in from the view edge,
                            // and moved left by the scrollbar width when a scrollbar is drawn.
                            int columnX = this.viewWidth - 2 - charsWidth(this.page.fonts[1], RecordUtil.charBuffer3, 0, bytes.length, this.page.charSpacing);
                            if (this.scrollbarShown) {
                                columnX -= RecordUtil.scrollbarWidth;
                            }
                            graphics.setColor(this.page.colors[1]);
                            graphics.setFont(this.page.fonts[1]);
                            this.drawChars(graphics, columnX, lineY, bytes.length, this.lineHeight, 1);
                        }
                        lineY += this.lineHeight;
                    }
                }
                return;
            }
            // Maps the top and bottom of the clip to row numbers. A bottom of -1 means the clip
            // runs past the content, so drawing goes up to currentOffset. A top of -1 means
            // nothing to draw.
            int rowAt = this.page.positionOf(this.scrollOffset - (getClipY3 - this.clipY));
            int rowAt2 = this.page.positionOf(this.scrollOffset - (getClipY3 - this.clipY) - getClipHeight3);
            if (rowAt == -1) {
                return;
            }
            if (rowAt2 == -1) {
                rowAt2 = this.page.currentOffset;
            }
            int scrollOffset = this.scrollOffset;
            // heights holds the running total per row, so heights[rowAt - 1] is the top of row
            // rowAt and lengths[l] is the height of row l.
            if (rowAt > 0) {
                scrollOffset += this.page.heights[rowAt - 1];
            }
            this.cache.removeAllElements();
            this.focusedItem = -1;
            if (this.page.pageIndex2 == this.currentPageId) {
                this.resetView();
            }
            this.page.defaultIndex = this.page.lineStarts[rowAt];
            graphics.setClip(getClipX3, getClipY3, getClipWidth3, getClipHeight3);
            int clipY2 = scrollOffset + this.clipY;
            for (int l = rowAt; l <= rowAt2; ++l) {
                if (this.page.isVisible(l)) {
                    this.drawRow(graphics, l, this.barOffset, clipY2, false, false);
                    clipY2 += this.page.lengths[l];
                }
            }
            // Space below the last row is painted gray (0x999999) once initialized is set, and
            // white before that.
            if (clipY2 < getClipHeight3 + getClipY3) {
                fillBox(graphics, 0, clipY2, this.viewWidth, getClipHeight3 + getClipY3 - clipY2, RecordUtil.initialized ? RecordUtil.grayColor : 16777215);
            }
            // The frame is marked reusable only when the rows filled the whole view height. In
            // canAddLink mode it is never marked reusable. The stored scroll offset and depth are
            // what the check above compares.
            if (clipY2 > this.viewHeight) {
                if (!BrowserCanvas.instance2.canAddLink) {
                    this.cachedValid = true;
                }
                this.lastScrollOffset = this.scrollOffset;
                this.lastCacheKey = this.depth;
            }
            final int n6 = rowAt2;
            final int n7 = rowAt;
            // bracket markers beside selected ranges that reach into the visible rows
            for (int n8 = 0; n8 < this.page.selectedCount; ++n8) {
                // A range is bracketed if its first row or last row is on screen, or if it spans
                // the whole visible block. Indices are bounds-checked against lengths first.
                if (this.page.selected[n8] && !this.page.flags2[n8] && this.page.offsets[n8] >= 0 && this.page.offsets[n8] < this.page.lengths.length && this.page.positions[n8] < this.page.lengths.length && ((this.page.offsets[n8] >= n7 && this.page.offsets[n8] <= n6) || (this.page.positions[n8] >= n7 && this.page.positions[n8] <= n6) || (this.page.offsets[n8] <= n7 && this.page.positions[n8] >= n6))) {
                    // heights[k] - lengths[k] is the top of row k, so the bracket starts at the
                    // top of the row after offsets[n8].
                    final int n9 = this.scrollOffset + this.clipY + this.page.heights[this.page.offsets[n8] + 1] - this.page.lengths[this.page.offsets[n8] + 1];
                    final int n10 = this.scrollOffset + this.clipY + this.page.heights[this.page.positions[n8]];
                    fillBox(graphics, 1, n9 + 2, 2, n10 - n9 - 2, 0);
                    fillBox(graphics, 1, n9 + 1, 4, 2, 0);
                    fillBox(graphics, 1, n10 - 1, 4, 2, 0);
                }
            }
            if ((this.page.textOnly && !BrowserCanvas.instance2.navigating) || this.activeLinkIndex == -1) {
                return;
            }
            final int max3 = maxInt(rowAt, this.page.indices[this.activeLinkIndex]);
            final int min3 = minInt(rowAt2, this.page.lengths2[this.activeLinkIndex]);
            // In background mode the link rows are widened by one row on each side, kept within 0
            // and currentOffset - 1.
            if (BrowserCanvas.instance2.inBackground && !this.page.textOnly) {
                if (max3 > 0) {
                    rowAt = max3 - 1;
                }
                if (min3 < this.page.currentOffset - 1) {
                    rowAt2 = min3 + 1;
                }
            }
            else {
                rowAt = max3;
                rowAt2 = min3;
            }
            // rows of the active link are drawn twice: first the highlight pass, then the text pass
            int clipY3 = this.scrollOffset + this.clipY;
            if (rowAt > 0) {
                clipY3 += this.page.heights[rowAt - 1];
            }
            int clipY4 = clipY3;
            // Both passes start at the same y. The highlight pass must come first so the text pass
            // draws over it.
            for (int n15 = rowAt; n15 <= rowAt2; ++n15) {
                if (this.page.isVisible(n15)) {
                    this.drawRow(graphics, n15, this.barOffset, clipY4, true, true);
                    clipY4 += this.page.lengths[n15];
                }
            }
            for (int n16 = rowAt; n16 <= rowAt2; ++n16) {
                if (this.page.isVisible(n16)) {
                    this.drawRow(graphics, n16, this.barOffset, clipY3, true, false);
                    clipY3 += this.page.lengths[n16];
                }
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            // OutOfMemoryError still reaches the caller. Any other Throwable ends this paint
            // silently.
            throw new OutOfMemoryError();
        }
        catch (Throwable t) {}
        finally {
            // Every exit, including the early returns, gives the caller back its original clip.
            graphics.setClip(getClipX, getClipY, getClipWidth, getClipHeight);
        }
    }

    // expands a 5-6-5 packed colour; the low five bits go to the top byte
    private static int rgb565ToRgb888(short rgb) {
        // 0x001F gives r = 31*255/31 = 255, so 0xFF0000. A 6-bit field of 32 gives 32*255/63 =
        // 129.
        int r = (rgb & 31) * 255 / 31;
        int g = (rgb >> 5 & 63) * 255 / 63;
        int b = (rgb >> 11 & 31) * 255 / 31;
        return r << 16 | g << 8 | b;
    }
}
