import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Core {
    public static int state = 0;
    public static int serial = 22015;
    public static boolean enabled = true;
    public static boolean paused = false;
    public static boolean visible = true;
    public static byte language;
    public static boolean started = false;
    public static boolean ready;
    public Hashtable table;
    public String[] labels;
    private byte[] byteTable;
    private int[] elementStack;
    private static byte[] regularWidths;
    public String text;
    private byte[] glyphWidths;
    public char[] charBuffer;
    public static boolean connected;
    public static int boldAscentPad;
    public static int transferMode;
    public static String[] names;
    public static boolean drawUnderline;
    public static boolean decodePaths;
    public boolean hasMore;
    public static int[] colors;
    public int value;
    public static boolean bitmapFonts;
    public static byte fontSource;
    private static byte[] boldWidths;
    public String extraText;
    public static Context context;
    public static int regularAscentPad;
    public static int regularDescentPad;
    public static int boldDescentPad;
    public int dataLength;
    public int extent;
    public int ascent;
    public int span;
    public int width;
    public int height;
    public String prefix;
    public DataInputStream input;
    private InputStream rawInput;
    public boolean flagged;
    public int tokenType;
    public int index;
    public int count;
    public int size;
    public boolean checked;
    public int spacing;
    public boolean marked;
    private byte[] glyphRows;
    private byte[] pixels;
    private CacheSlot[] cacheSlots;
    public PageLoader page;
    public static Vector entries;
    private Vector linkAreas;
    public int x;
    public int y;
    public static Font regularFont;
    public static Font boldFont;
    public static FontData[] fontData = new FontData[2];
    private static short glyphCount;
    private static byte boldAscent;
    private static byte regularAscent;
    private static byte boldSpacing;
    private static byte regularSpacing;
    private static byte boldExtent;
    private static byte regularExtent;
    private static byte boldCount;
    private static byte regularCount;
    private static boolean extendedCharset;
    public static String fontPath;
    private boolean compact;
    private static Timer timer;

    /**
     * Returns the index of the entry whose joined path or alias matches path and whose timestamp
     * formats to date, or -1. Entries hold the path at 0, name at 3, alias at 4 and a Long at 10.
     */
    private static int findEntry(String date, String path) {
        if (entries != null && path != null && path.length() != 0) {
            int size = entries.size();
            StringBuffer buffer = new StringBuffer(0);
            for (int i = 0; i < size; i++) {
                Object[] entry;
                String fullPath = (String) (entry = (Object[]) entries.elementAt(i))[0];
                if (decodePaths) {
                    fullPath = PathCodec.decode(fullPath);
                }
                String name = (String) entry[3];
                String alias = (String) entry[4];
                if (fullPath != null && name != null) {
                    // Adds exactly one slash between path and name unless one side already has it.
                    if (!endsWithChar(fullPath, '/') && !startsWithChar(name, '/')) {
                        buffer.setLength(0);
                        fullPath = buffer.append(fullPath).append('/').toString();
                    }
                    buffer.setLength(0);
                    fullPath = buffer.append(fullPath).append(name).toString();
                }
                if ((path.equals(fullPath) || path.equals(alias)) && date.equals(formatShortDate(((Long) entry[10]).longValue()))) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    // Reduces value modulo divisor in place by shift-and-subtract.
    private static void mod(int[] value, int[] divisor) {
        int valueStart = value.length - skipZeros(0, value);
        int divisorStart = divisor.length - skipZeros(0, divisor);
        int wordShift = value.length - valueStart - (divisor.length - divisorStart);
        int[] shifted = new int[divisor.length - divisorStart + wordShift];
        // Tries every left shift of the divisor from the widest that fits down to zero,
        // subtracting each shifted copy while value is still at least as large.
        for (int bit = wordShift << 5; bit >= 0; bit--) {
            int[] target = shifted;
            int shift = bit;
            int[] source = divisor;
            int words = shift >>> 5;
            int bits = shift & 0x1f;
            int length = source.length - divisorStart;
            if (bits == 0) {
                System.arraycopy(source, divisorStart, target, target.length - length - words, length);
            } else {
                int back = 32 - bits;
                int carry;
                // Bits pushed out of the top divisor word need one extra word in front of the
                // shifted copy.
                if ((carry = source[divisorStart] >>> back) != 0) {
                    words++;
                }
                int pos = target.length - length - words;
                if (carry != 0) {
                    target[pos++] = carry;
                }
                int previous = source[divisorStart];
                for (int j = divisorStart + 1; j < length; j++) {
                    int current = source[j];
                    target[pos++] = previous << bits | current >>> back;
                    previous = current;
                }
                target[pos] = source[length + divisorStart - 1] << bits;
            }
            int shiftedStart = target.length - length - words;
            while (true) {
                int[] right = shifted;
                int rightFrom = shiftedStart;
                int[] left = value;
                int leftIndex = value.length - skipZeros(valueStart, left);
                int rightIndex = right.length - skipZeros(rightFrom, right);
                if (left.length - leftIndex != right.length - rightIndex) {
                    if (left.length - leftIndex - (right.length - rightIndex) < 0) {
                        break;
                    }
                } else {
                    for (; leftIndex < left.length - 1 && left[leftIndex] == right[rightIndex]; leftIndex++, rightIndex++) {}
                    // Compares the first differing words as unsigned values; the sign bit of the
                    // 64-bit difference means value is smaller, so no subtraction.
                    if ((int) ((left[leftIndex] & 0xffffffffL) - (right[rightIndex] & 0xffffffffL) >> 63) < 0) {
                        break;
                    }
                }
                int[] subtrahend = shifted;
                int stop = shiftedStart;
                int[] minuend = value;
                int m = value.length - 1;
                int sub = subtrahend.length - 1;
                int borrow = 0;
                long diff;
                do {
                    // Borrow is 0 or -1, taken from the sign of the 64-bit difference, and is
                    // added into the next higher word.
                    diff = (minuend[m] & 0xffffffffL) - (subtrahend[sub--] & 0xffffffffL) + borrow;
                    minuend[m--] = (int) diff;
                    borrow = (int) (diff >> 63);
                } while (sub >= stop);
                // Carry a remaining borrow into the higher words of value that lie above the
                // shifted divisor.
                while (m >= valueStart && diff < 0L) {
                    diff = (minuend[m] & 0xffffffffL) + borrow;
                    minuend[m--] = (int) diff;
                }
            }
        }
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        // The fill starts two pixels in, leaving room for the outline and bevel lines.
        fillBox(g, x + 2, y + 2, w - 3, h - 3, 16777215);
        g.setColor(6052956);
        g.drawRect(x, y, w - 1, h);
        // Bevel: light top/left edges, darker bottom/right edges.
        g.setColor(16777215);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + h - 1);
        g.setColor(13553358);
        g.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 1);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        // The extra bottom line is drawn only for a non-empty box.
        if (drawUnderline && h > 0 && w > 0) {
            g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        }
    }

    /**
     * Catching Throwable makes a missing class and a class that fails to link both report false.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Renders the text off-screen and scans for inked rows to find how far glyphs reach
    // beyond the font's nominal height.
    public static void measurePadding(boolean bold, String text) {
        Font font;
        int stringWidth = (font = bold ? boldFont : regularFont).stringWidth(text);
        int charWidth = font.charWidth(text.charAt(0));
        int height = font.getHeight() + 10;
        Image image;
        Graphics graphics = (image = Image.createImage(stringWidth, height)).getGraphics();
        int[] row = new int[stringWidth];
        fillBox(graphics, 0, 0, stringWidth, height, 16777215);
        // The background is read back after the fill, so the comparison uses whatever colour the
        // device actually stored for white.
        image.getRGB(row, 0, 1, 0, 0, 1, 1);
        int background = row[0];
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, 0, 10, 0);
        int highestOffset = 0;
        int lowestOffset = 0;
        int found = 0;
        int pastFirstChar = 0;
        // Scanning from the bottom, the first inked row sets the descent offset and the last one
        // sets the ascent offset.
        for (int rowY = height - 1; rowY >= 0; rowY--) {
            image.getRGB(row, 0, stringWidth, 0, rowY, stringWidth, 1);
            for (int column = 0; column < stringWidth; column++) {
                if (row[column] != background) {
                    if (found == 0) {
                        found = 1;
                        // Example: height 30 with the lowest ink at row 25 gives -4; ink on the
                        // bottom row gives 0.
                        lowestOffset = rowY + 1 - height;
                    }
                    pastFirstChar = column >= charWidth ? 1 : 0;
                    highestOffset = -rowY;
                }
            }
        }
        // One more row is added when the last inked pixel found lies beyond the first character's
        // width.
        if (pastFirstChar != 0) {
            highestOffset++;
        }
        if (bold) {
            boldDescentPad = maxInt(lowestOffset, boldDescentPad);
            // Example: topmost ink at row 8 gives a pad of 2. Ink starting at row 10 or lower adds
            // nothing.
            boldAscentPad = maxInt(boldAscentPad, highestOffset + 10);
            return;
        }
        regularDescentPad = maxInt(regularDescentPad, lowestOffset);
        regularAscentPad = maxInt(regularAscentPad, highestOffset + 10);
    }

    /**
     * Both edges are inclusive, so a hit area is width+1 by height+1 pixels.
     */
    public final boolean contains(int pointX, int pointY) {
        if (pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height) {
            return true;
        }
        return false;
    }

    /**
     * Two hex digits per byte; a trailing odd digit is ignored. Example: "0aff" gives {10, -1}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() >> 1];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
        }
        return bytes;
    }

    /**
     * Schoolbook product with the most significant word at index 0; result needs a.length +
     * b.length words, and the words it reads before writing must start at zero.
     */
    private static int[] multiplyInto(int[] result, int[] a, int[] b) {
        for (int i = b.length - 1; i >= 0; i--) {
            long factor = b[i] & 0xffffffffL;
            long carry = 0L;
            for (int j = a.length - 1; j >= 0; j--) {
                // Cannot overflow 64 bits: (2^32-1)^2 + 2(2^32-1) = 2^64-1.
                long sum = carry + (factor * (a[j] & 0xffffffffL) + (result[i + j + 1] & 0xffffffffL));
                result[i + j + 1] = (int) sum;
                carry = sum >>> 32;
            }
            result[i] = (int) carry;
        }
        return result;
    }

    /**
     * Uses the nearest element on the stack whose tag is neither 80 nor 90; the bottom element is
     * taken whatever its tag. Areas are kept only on devices with pointer input.
     */
    private void addLinkArea(int areaX, int areaY, int areaWidth, int areaHeight, boolean hidden) {
        int element = -1;
        for (int level = this.extent; level >= 0; level--) {
            element = elementStack[level];
            if (level == 0 || page.tagType(element) != 80 && page.tagType(element) != 90) {
                break;
            }
            element = -1;
        }
        if (element != -1 && !hidden && BrowserCanvas.instance2.hasPointerEvents()) {
            linkAreas.addElement(new int[]{areaX, areaY, areaWidth, areaHeight, element});
        }
    }

    public final void readToken() throws IOException {
        marked = false;
        flagged = false;
        text = null;
        extraText = null;
        try {
            // An unreadable stream ends the token sequence quietly, with token 0 and hasMore
            // cleared.
            tokenType = (char) input.readUnsignedByte();
        } catch (Exception e) {
            tokenType = 0;
            hasMore = false;
            return;
        }
        switch (tokenType) {
            case 8:
            case 9:
            case 76:
            case 80:
            case 84:
            case 87:
            case 90:
            case 94:
            case 109:
                {
                    int length = input.readUnsignedShort();
                    // A string payload must fit the shared byte buffer; a longer one fails the
                    // read rather than overrunning it.
                    if (length > byteTable.length) {
                        throw new IOException();
                    }
                    input.readFully(byteTable, 0, length);
                    size = decodeUtf8(byteTable, 0, length, charBuffer);
                    return;
                }
            case 12:
                count = input.readInt();
                return;
            case 120:
                // Casting the signed byte to char widens negatives, so -1 becomes 65535; execution
                // then falls through to read the two strings.
                value = (char) input.readByte();
            case 37:
            case 97:
            case 98:
            case 101:
            case 104:
            case 105:
            case 112:
            case 117:
                text = input.readUTF();
                extraText = input.readUTF();
                return;
            // A prefix token: the token that follows is read in full and then flagged, after the
            // flags were cleared at the top.
            case 43:
                readToken();
                marked = true;
                return;
            case 48:
                value = input.readUnsignedByte();
                return;
            // From here on every read goes through the decoding stream wrapped around the raw
            // input.
            case 50:
                dataLength = input.readInt();
                rawInput = new DecodingInputStream(rawInput, (byte) 0);
                input = new DataInputStream(rawInput);
                return;
            case 51:
                dataLength = input.readInt();
                return;
            case 64:
                value = input.readUnsignedByte();
                index = input.readUnsignedByte();
                text = input.readUTF();
                return;
            case 65:
                extraText = input.readUTF();
                return;
            case 67:
                readToken();
                flagged = true;
                return;
            // Compact streams send colours as 16-bit RGB565 and expand them; others send a full
            // int.
            case 68:
            case 82:
                if (compact) {
                    value = rgb565ToRgb888((short) input.readUnsignedShort());
                    return;
                }
                value = input.readInt();
                return;
            case 70:
                {
                    text = input.readUTF();
                    value = input.readUnsignedByte();
                    input.readUTF();
                    return;
                }
            case 73:
                value = input.readUnsignedShort();
                index = input.readUnsignedShort();
                count = input.readUnsignedShort();
                size = input.readUnsignedShort();
                if (compact) {
                    if (size > byteTable.length) {
                        throw new IOException();
                    }
                    input.readFully(byteTable, 0, size);
                    size = decodeUtf8(byteTable, 0, size, charBuffer);
                }
                return;
            case 74:
                value = input.readUnsignedShort();
                index = input.readUnsignedShort();
                return;
            case 75:
                value = input.readUnsignedShort();
                index = input.readUnsignedShort();
                count = input.readUnsignedShort();
                return;
            // Compact: extraText, text, then return at 85. Otherwise extraText, then text via 78.
            case 77:
                extraText = input.readUTF();
                if (compact) {
                    text = input.readUTF();
                }
            // In compact streams this token has no payload; otherwise it carries one string.
            case 85:
                if (compact) {
                    return;
                }
            case 78:
                text = input.readUTF();
                return;
            case 79:
                if (compact) {
                    input.readUnsignedShort();
                    input.readUnsignedShort();
                    input.readUnsignedShort();
                }
                return;
            // End marker. Any exception while reading the trailing byte ends the switch without
            // being rethrown.
            case 81:
                hasMore = false;
                if (compact) {
                    return;
                }
                try {
                    if (rawInput instanceof DecodingInputStream && transferMode == -1) {
                        input.readByte();
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            case 83:
                {
                    if (compact) {
                        spacing = input.readUnsignedByte();
                        span = input.readUnsignedShort();
                        span = rgb565ToRgb888((short) span);
                        input.readByte();
                        return;
                    }
                    spacing = input.readByte();
                    span = input.readInt();
                    input.readByte();
                    return;
                }
            case 88:
                value = input.readUnsignedByte();
                index = input.readUnsignedByte();
                count = input.readUnsignedShort();
                return;
            case 89:
                count = input.readUnsignedByte();
                return;
            // Skips a length-prefixed block; if fewer bytes were skipped than announced, the data
            // is truncated and the read fails.
            case 92:
                {
                    input.readUnsignedShort();
                    int skipLength = input.readUnsignedShort();
                    if (input.skipBytes(skipLength) < skipLength) {
                        throw new IOException();
                    }
                    break;
                }
            case 99:
            case 114:
                // The leading short is present only in non-compact streams with an empty prefix.
                if (!compact && prefix.length() == 0) {
                    value = input.readShort();
                }
                text = input.readUTF();
                extraText = input.readUTF();
                checked = input.readByte() != 0;
                return;
            case 107:
                value = input.readUnsignedByte();
                text = input.readUTF();
                return;
            case 111:
                text = input.readUTF();
                extraText = input.readUTF();
                checked = input.readByte() != 0;
                return;
            case 115:
                text = input.readUTF();
                checked = input.readByte() != 0;
                value = input.readShort();
                return;
            case 116:
                count = input.readInt();
                return;
            case 121:
                count = input.readUnsignedShort();
                return;
            case 122:
                value = input.readUnsignedShort();
                return;
            default:
                break;
        }
    }

    /**
     * Builds a bitmap font for one weight. On any load failure it falls back to system fonts by
     * clearing fontSource and bitmapFonts, and leaves this instance unfinished.
     */
    private Core(boolean bold) {
        DataInputStream stream = null;
        FileResource resource = null;
        // Metrics for both weights are read together while boldWidths is null. Each instance takes
        // its width array and clears the static, so a later bold instance reads the metrics again.
        if (boldWidths == null) {
            try {
                if (fontSource == 2) {
                    glyphCount = (stream = openStream(72)).readShort();
                    boldAscent = stream.readByte();
                    boldExtent = stream.readByte();
                    boldSpacing = stream.readByte();
                    boldCount = stream.readByte();
                    regularAscent = stream.readByte();
                    regularExtent = stream.readByte();
                    regularSpacing = stream.readByte();
                    regularCount = stream.readByte();
                    boldWidths = new byte[glyphCount];
                    regularWidths = new byte[glyphCount];
                    // Bold widths are stored as running sums, regular widths as offsets from bold.
                    short runningWidth = 0;
                    for (int i = 0; i < glyphCount; i++) {
                        boldWidths[i] = (byte) (runningWidth += stream.readByte());
                    }
                    for (int i = 0; i < glyphCount; i++) {
                        regularWidths[i] = (byte) (boldWidths[i] + stream.readByte());
                    }
                } else {
                    (resource = ensureController(null)).setPath(joinParts(fontPath, "F_b.ftb"));
                    // In the file form the glyph count is one unsigned byte, so at most 255
                    // glyphs.
                    glyphCount = (short) ((stream = new DataInputStream(resource.openInputStream())).readByte() & 0xff);
                    boldAscent = stream.readByte();
                    boldExtent = stream.readByte();
                    boldSpacing = stream.readByte();
                    boldCount = stream.readByte();
                    boldWidths = new byte[glyphCount];
                    for (int i = 0; i < glyphCount; i++) {
                        boldWidths[i] = stream.readByte();
                    }
                    closeQuietly(stream);
                    resource.setPath(joinParts(fontPath, "F_r.ftb"));
                    glyphCount = (short) ((stream = new DataInputStream(resource.openInputStream())).readByte() & 0xff);
                    regularAscent = stream.readByte();
                    regularExtent = stream.readByte();
                    regularSpacing = stream.readByte();
                    regularCount = stream.readByte();
                    regularWidths = new byte[glyphCount];
                    for (int i = 0; i < glyphCount; i++) {
                        regularWidths[i] = stream.readByte();
                    }
                }
                // More than 224 glyphs marks the larger character set.
                extendedCharset = glyphCount > 224;
            } catch (Exception ex) {
                fontSource = 0;
                bitmapFonts = false;
                return;
            } finally {
                closeQuietly(stream);
            }
        }
        Image image;
        if (bold) {
            if (fontSource == 2) {
                image = loadImage(73);
            } else {
                FileResource imageResource;
                (imageResource = ensureController(resource)).setPath(joinParts(fontPath, "F_b.png"));
                image = loadImageFrom(imageResource);
            }
            glyphWidths = boldWidths;
            ascent = boldAscent;
            spacing = boldSpacing;
            extent = boldExtent;
            count = boldCount;
            boldWidths = null;
        } else {
            if (fontSource == 2) {
                image = loadImage(74);
            } else {
                FileResource imageResource;
                (imageResource = ensureController(resource)).setPath(joinParts(fontPath, "F_r.png"));
                image = loadImageFrom(imageResource);
            }
            glyphWidths = regularWidths;
            ascent = regularAscent;
            spacing = regularSpacing;
            extent = regularExtent;
            count = regularCount;
            regularWidths = null;
        }
        if (image == null) {
            fontSource = 0;
            bitmapFonts = false;
            return;
        }
        span = image.getWidth();
        size = image.getHeight();
        cacheSlots = new CacheSlot[count];
        for (int i = 0; i < count; i++) {
            cacheSlots[i] = new CacheSlot();
        }
        index = 0;
        int[] rgb = new int[span * size];
        image.getRGB(rgb, 0, span, 0, 0, span, size);
        pixels = new byte[span * size];
        int length = rgb.length;
        // Eight shading levels taken from the lowest colour byte; 7 is full ink.
        for (int i = 0; i < length; i++) {
            // Example: a low byte of 0x80 gives 7 - 4 = 3; white gives 0.
            pixels[i] = (byte) (7 - ((rgb[i] & 0xff) >> 5));
        }
        byteTable = new byte[glyphCount];
        glyphRows = new byte[glyphCount];
        byte cellX = 0;
        byte cellY = 0;
        // Lay glyphs left-to-right; wrap to a new row when the strip width is exceeded.
        for (int i = 0; i < glyphCount; i++) {
            // byteTable and glyphRows then hold each glyph's x offset and row within the strip
            // image.
            if (cellX + glyphWidths[i] >= span) {
                cellX = 0;
                cellY++;
            }
            byteTable[i] = cellX;
            glyphRows[i] = cellY;
            cellX += glyphWidths[i];
        }
        // charsWidthOf adds spacing to every glyph. Here, a stored width of 6 with spacing 1
        // becomes 5, so glyph 0 still advances 6.
        glyphWidths[0] -= spacing;
    }

    public static int stringWidth(Font font, String text, boolean useSystemFont) {
        if (bitmapFonts && !useSystemFont) {
            return forFont(font).textWidth(text);
        }
        return font.stringWidth(text);
    }

    /**
     * notify requires holding the object's monitor, or it throws IllegalMonitorStateException.
     */
    public static void notifyObject(Object lock) {
        synchronized (lock) {
            lock.notify();
        }
    }

    public static String stripPrefix(String text) {
        int slash;
        if (text != null && (slash = text.indexOf(47)) != -1 && Character.isDigit(text.charAt(0))) {
            return text.substring(slash + 1);
        }
        return text;
    }

    /**
     * Strict mode strips only a single-digit prefix of 0 or 1, or a minus sign followed by a
     * digit. Example: "1/a" and "-3/a" become "a", while "12/a" is left alone.
     */
    public static String stripPrefix(String text, boolean strict) {
        int slash;
        if (!BrowserCanvas.instance2.keepsPrefixes() && text != null && (slash = text.indexOf(47)) != -1 && (Character.isDigit(text.charAt(0))
                && (!strict || strict && (text.charAt(0) == '0' || text.charAt(0) == '1') && !Character.isDigit(text.charAt(1)))
                || text.charAt(0) == '-' && Character.isDigit(text.charAt(1)))) {
            return text.substring(slash + 1);
        }
        return text;
    }

    /**
     * Bitmap fonts report their stored extent; system fonts add the padding measured by
     * measurePadding.
     */
    public static int fontHeight(Font font, boolean useSystemFont) {
        if (bitmapFonts && !useSystemFont) {
            return forFont(font).extent;
        }
        if (font == boldFont) {
            return font.getHeight() + boldAscentPad + boldDescentPad;
        }
        return font.getHeight() + regularAscentPad + regularDescentPad;
    }

    public static int charsWidthOf(Font font, char[] chars, int offset, int length, boolean useSystemFont) {
        if (bitmapFonts && !useSystemFont) {
            int total = 0;
            Core core = forFont(font);
            int end = offset + length;
            for (; offset < end; offset++) {
                total += core.glyphWidths[mapCharToGlyph(chars[offset])] + core.spacing;
            }
            return total;
        }
        return font.charsWidth(chars, offset, length);
    }
}
