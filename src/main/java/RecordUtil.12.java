import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class RecordUtil {
    public static int currentMode = 0;
    public static int baseCode = 22015;
    public static boolean initialized;
    public static boolean busy = false;
    public static boolean paused;
    public static boolean hidden;
    public static int columnWidth2 = 30;
    public static boolean started;
    public Hashtable properties;
    public static int scrollbarWidth = 6;
    public PageLoader page;
    public Vector history;
    public int historyIndex;
    public int scrollOffset;
    public int viewWidth;
    public int viewHeight;
    public char[] cellChars;
    public int firstLine;
    public int advanceOffset;
    public int[] lineStarts;
    public int barOffset;
    public int backgroundColorIndex;
    public boolean laidOut;
    private int[] indexTable;
    private byte[] glyphWidths;
    private int chunkSize;
    public static int[] palette;
    private int lineHeight;
    public static boolean fixedWidth;
    private int linesPerView;
    private CacheSlot[] fonts;
    private static String sessionHeader = "OMsession:";
    public static String sessionId;
    public static RuntimeException sharedException = new RuntimeException();
    public static BrowserCanvas controller;
    public static Object[] sharedObjects = new Object[14];
    public static Image[] images = new Image[3];
    public static Font defaultFont;
    public static Worker worker;
    public static byte[] sessionData;
    public static int gridScale;
    public static int[] gridCells;

    /**
     * Layout: header UTF, columnWidth2, view count, then per view its history size, each entry as
     * a length-prefixed byte block (length 0 for a null or empty entry), and historyIndex; last
     * comes the active panel index. A Throwable stops writing, and the bytes buffered so far are
     * still returned.
     */
    public static byte[] serialize() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(joinParts(sessionHeader, getFileStamp()));
            out.writeInt(columnWidth2);
            out.writeInt(BrowserCanvas.instance2.views.length);
            for (int i = 0; i < BrowserCanvas.instance2.views.length; i++) {
                RecordUtil view;
                if ((view = BrowserCanvas.instance2.views[i]).history == null) {
                    view.history = new Vector(0);
                }
                out.writeInt(view.history.size());
                for (int j = 0; j < view.history.size(); j++) {
                    byte[] record;
                    if ((record = (byte[]) view.history.elementAt(j)) != null && record.length > 0) {
                        out.writeInt(record.length);
                        out.write(record);
                    } else {
                        out.writeInt(0);
                    }
                }
                out.writeInt(view.historyIndex);
            }
            out.writeInt(BrowserCanvas.instance2.activePanelIndex);
        } catch (Throwable e) {}
        return buffer.toByteArray();
    }

    /**
     * Reads the layout written by serialize. Data whose first UTF string lacks sessionHeader is
     * ignored without touching any tab. Any exception after that point ends the read with the tabs
     * reset so far left in place.
     */
    public static void deserialize(byte[] data) {
        if (data == null) {
            return;
        }
        DataInputStream in = null;
        int recordCount = 0;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            if (!(in = new DataInputStream(bais)).readUTF().startsWith(sessionHeader)) {
                closeQuietly(in);
                return;
            }
            // Existing state is saved and all tabs are disposed before any further field is read,
            // so a truncated record still replaces the current session.
            persistState(false, true);
            BrowserCanvas.instance2.disposeAllTabs();
            BrowserCanvas.instance2.views = null;
            BrowserCanvas.instance2.currentPage = null;
            BrowserCanvas.instance2.clearSelection();
            BrowserCanvas.instance2.initTabs();
            BrowserCanvas.instance2.showPageUrl(sessionId);
            columnWidth2 = in.readInt();
            recordCount = in.readInt();
            int tablen;
            for (int i = 0; i < recordCount; i++) {
                // The first view reuses the tab created by initTabs; each later one opens a new
                // tab.
                if (i > 0) {
                    BrowserCanvas.instance2.newTab(true);
                }
                // columnWidth2 serves only as the initial Vector capacity here.
                BrowserCanvas.instance2.currentPage.history = new Vector(columnWidth2);
                int j;
                if ((tablen = in.readInt()) > 0) {
                    for (j = 0; j < tablen; j++) {
                        byte[] record;
                        // Zero-length entries are not added, so a restored history can be shorter
                        // than its written count while historyIndex is still taken as written.
                        if ((record = new byte[in.readInt()]).length > 0) {
                            in.readFully(record);
                            BrowserCanvas.instance2.currentPage.history.addElement(record);
                        }
                    }
                }
                BrowserCanvas.instance2.currentPage.historyIndex = BrowserCanvas.instance2.currentPage.cursorX = in.readInt();
                BrowserCanvas.instance2.currentPage.applyEntry(BrowserCanvas.instance2.currentPage.readText(BrowserCanvas.instance2.currentPage.cursorX));
            }
            BrowserCanvas.instance2.switchTab(in.readInt());
        } catch (Throwable e) {
            closeQuietly(in);
            return;
        }
        closeQuietly(in);
    }

    public static String getAppId() {
        return "google08";
    }

    /**
     * Scans from the end down to gridScale. A match counts only when the cell gridScale slots
     * earlier is nonzero, and that earlier index is returned; 95 is returned when nothing matches.
     */
    public static int indexOfCode(int code) {
        int i = gridCells.length;
        do {
            if (--i < gridScale) {
                return 95;
            }
        } while (code != gridCells[i] || gridCells[i - gridScale] == 0);
        return i - gridScale;
    }

    /**
     * high selects the upper 16 bits, otherwise the lower 16; the cast keeps only 16 bits.
     */
    public static short unpackShort(int index, boolean high) {
        return (short) (gridCells[index] >> (high ? 16 : 0));
    }

    public final void resetLayout() {
        laidOut = false;
        linesPerView = 0;
        chunkSize = 0;
        backgroundColorIndex = palette[53];
        // Starts at one tenth of the character count; layoutLines grows it when it fills.
        lineStarts = new int[cellChars.length / 10];
    }

    public final void layoutLines() {
        int globalX;
        if (cellChars == null && page.fonts != null && page.fonts.length > 0) {
            return;
        }
        lineHeight = heightOf(page.fonts[0], false);
        RecordUtil self;
        RecordUtil ctx;
        boolean stop;
        ctx = self = this;
        self.chunkSize = 0;
        int index = 0;
        // A line ends at CR, LF or CRLF, or before the character that would push its width past
        // viewWidth - scrollbarWidth - 3. That character then starts the next line.
        if (self.cellChars.length != 0) { // layout the whole document
            int stop1;
            do {
                if (ctx.chunkSize >= ctx.lineStarts.length) {
                    ctx.lineStarts = growIntArray(ctx.lineStarts, ctx.chunkSize + 100);
                }
                ctx.lineStarts[ctx.chunkSize] = index;
                ctx.chunkSize++;
                globalX = index;
                stop1 = globalX;
                int curX = ctx.barOffset;
                stop = false;
                char ch = ctx.cellChars[stop1];
                while (!stop) { // layout to the end of line
                    if (ch == '\r') {
                        stop = true;
                        if (++stop1 < ctx.cellChars.length - 1
                                && ctx.cellChars[stop1] == '\n') {
                            stop1++;
                        }
                    } else if (ch == '\n') {
                        stop = true;
                        stop1++;
                    } else {
                        Font font = ctx.page.fonts[0];
                        char ch1 = ch;
                        Font font1 = font;
                        RecordUtil metrics;
                        // With fixedWidth the glyph table from forFont plus advanceOffset gives
                        // the width, otherwise the font's own charWidth.
                        if ((curX += fixedWidth
                                ? (metrics = forFont(font1)).glyphWidths[mapCharToGlyph(ch1)]
                                        + metrics.advanceOffset
                                : font1.charWidth(ch1))
                                > ctx.viewWidth - scrollbarWidth - 3) {
                            stop = true;
                        } else {
                            if (++stop1 > ctx.cellChars.length - 1) {
                                stop = true;
                            } else {
                                ch = ctx.cellChars[stop1];
                            }
                        }
                    }
                }
            } while ((index = stop1 > ctx.cellChars.length - 1 ? -1 : stop1) != -1);
            // Sentinel equal to the text length, so lineStarts[chunkSize] marks where the last
            // line ends.
            if (self.chunkSize >= self.lineStarts.length) {
                self.lineStarts = growIntArray(self.lineStarts, self.chunkSize + 1);
            }
            self.lineStarts[self.chunkSize] = self.cellChars.length;
        }
        // Uses firstLine before the clamping below.
        self.scrollOffset = self.firstLine * self.lineHeight;
        self.linesPerView = (self.viewHeight - 2) / self.lineHeight;
        if (chunkSize == 0) {
            self.firstLine = 0;
        } else if (firstLine + linesPerView > chunkSize) {
            firstLine = chunkSize - linesPerView;
        } else if (firstLine >= chunkSize) {
            firstLine = chunkSize - 1;
        }
        if (self.firstLine < 0) {
            self.firstLine = 0;
        }
        self.laidOut = true;
        // Content height in pixels with two extra lines, e.g. 10 lines at 14 px gives 168.
        self.page.pageIndex = (self.chunkSize + 2) * self.lineHeight;
    }

    public final int getCurrentLineStart() {
        if (chunkSize == 0) {
            return 0;
        }
        return lineStarts[firstLine];
    }

    public final int getNextLineStart() {
        if (chunkSize == 0) {
            return 0;
        }
        // Clamps to the last stored index so the read stays in bounds.
        return lineStarts[firstLine < lineStarts.length - 1 ? firstLine + 1 : lineStarts.length - 1];
    }

    /**
     * The standard Base64 alphabet: A-Z, a-z, 0-9, '+', '/'.
     */
    private static char[] buildBase64Alphabet() {
        char[] alphabet = new char[64];
        for (int i = 0; i <= 25; i++) {
            alphabet[i] = (char) (65 + i);
        }
        for (int i = 26, j = 0; i <= 51; i++, j++) {
            alphabet[i] = (char) (97 + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            alphabet[i] = (char) (48 + j);
        }
        alphabet[62] = '+';
        alphabet[63] = '/';
        return alphabet;
    }

    public static byte[] encodeBase64(byte[] data, int off, int len) {
        char[] alphabet = buildBase64Alphabet();
        // Four output bytes per three input bytes, rounded up, e.g. len 5 gives 8 with one '='
        // (61) pad.
        byte[] out = new byte[(len + 2) / 3 << 2];
        int i = 0;
        for (int index = 0; i < out.length; index += 3) {
            byte b1 = data[index];
            char c0 = alphabet[b1 >>> 2 & 0x3F];
            out[i] = (byte) c0;
            if (len - index > 2) {
                byte b2 = data[index + 1];
                byte b3 = data[index + 2];
                out[i + 1] = (byte) alphabet[(b1 << 4 & 0x30) + (b2 >>> 4 & 0xF)];
                out[i + 2] = (byte) alphabet[(b2 << 2 & 0x3C) + (b3 >>> 6 & 0x3)];
                out[i + 3] = (byte) alphabet[b3 & 0x3F];
            } else if (len - index > 1) {
                byte b2 = data[index + 1];
                out[i + 1] = (byte) alphabet[(b1 << 4 & 0x30) + (b2 >>> 4 & 0xF)];
                out[i + 2] = (byte) alphabet[b2 << 2 & 0x3C];
                out[i + 3] = 61;
            } else {
                out[i + 1] = (byte) alphabet[b1 << 4 & 0x30];
                out[i + 2] = 61;
                out[i + 3] = 61;
            }
            i += 4;
        }
        return out;
    }

    public static byte[] decodeBase64(byte[] data) throws IOException {
        char[] alphabet = buildBase64Alphabet();
        int[] decodeTable = new int[128];
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 0; i < alphabet.length; i++) {
            decodeTable[alphabet[i]] = i;
        }
        int len = data.length;
        // Empty input passes this check, and data[len - 1] then throws
        // ArrayIndexOutOfBoundsException.
        if (len % 4 != 0) {
            throw new IOException("Base64 string length is not multiple of 4");
        }
        int outLen = (len >> 2) * 3;
        // Each trailing '=' drops one output byte, e.g. 8 characters ending in "==" decode to 4
        // bytes.
        if (data[len - 1] == 61) {
            outLen--;
            if (data[len - 2] == 61) {
                outLen--;
            }
        }
        byte[] out = new byte[outLen];
        int idx = 0;
        int i = 0;
        while (idx < len) {
            char c0 = (char) data[idx + 2];
            char c1 = (char) data[idx + 3];
            // Characters are masked to 7 bits before lookup; any value outside the alphabet maps
            // to -1 and causes the IOException below.
            int b1 = decodeTable[data[idx] & 0x7F];
            int b0 = decodeTable[data[idx + 1] & 0x7F];
            int b2 = 0;
            int b3 = 0;
            int padCount = 0;
            // Padding is recognized only in the last two positions of a group.
            if (c1 == '=') {
                padCount++;
                if (c0 == '=') {
                    padCount++;
                } else {
                    b2 = decodeTable[c0 & 0x7F];
                }
            } else {
                b2 = decodeTable[c0 & 0x7F];
                b3 = decodeTable[c1 & 0x7F];
            }
            if (b1 < 0 || b0 < 0 || b2 < 0 || b3 < 0) {
                throw new IOException("Invalid character in Base64 string");
            }
            out[i] = (byte) (b1 << 2 & 0xFC | b0 >>> 4 & 0x3);
            if (padCount < 2) {
                out[i + 1] = (byte) (b0 << 4 & 0xF0 | b2 >>> 2 & 0xF);
                if (padCount < 1) {
                    out[i + 2] = (byte) (b2 << 6 & 0xC0 | b3 & 0x3F);
                }
            }
            idx += 4;
            i += 3;
        }
        return out;
    }
}
