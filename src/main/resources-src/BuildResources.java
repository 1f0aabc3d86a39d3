/*
 * Builds the jar resource /v (src/main/resources/v) and record 1 of store "r", which the server
 * stand-in sends at registration (stubs/record-r1.bin). The build does not run this. The
 * readable source is this file plus src/main/resources-src/v/strings.txt, palette.txt and
 * settings.txt; after editing them, rebuild both files from the project root with
 *
 *     java src/main/resources-src/BuildResources.java
 *
 * Layout (first-commit file:line of the reading code):
 * - /v and the unpacked record "r" are entry tables. Entry i (id & 0x3f) is found through the
 *   unsigned shorts at 2*i and 2*i+2: the entry starts (first short) bytes after byte 2*i+4 and
 *   is (second short + 2 - first short) long (RecordUtil.seekEntry, RecordUtil.readResource).
 *   The shorts of "r" are read signed, so "r" stays below 32 KB.
 * - Ids with bit 0x40 are /v entries; the others are entries of record "r" (RecordUtil).
 * - Packed data (record "r" itself, and /v entries read by readRecord(id, null), which first read
 *   an unsigned short length) is a 4-byte big-endian unpacked length followed by raw DEFLATE data
 *   (RFC 1951, no zlib or gzip header), read through DecodingInputStream(in, (byte) 0)
 *   (RecordUtil). Only stored blocks are written here.
 * - The default lists (66, 67, 80) are a Vector: an int count, then per element a tag byte and
 *   its value: 2 = Integer (int), 3 = int[] (int length, then the ints).
 * Images are blank placeholders of the size the drawing code crops, except the palette row of
 * entry 68 and the bitmap fonts (72-74), which are rendered from a system font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class BuildResources {
    static final String SRC = "src/main/resources-src/v/";

    public static void main(String[] args) throws IOException {
        byte[][] v = new byte[19][];
        v[0] = settings();                       // 64: RecordUtil.loadSettings
        v[1] = strings();                        // 65: RecordUtil.getStringEntry
        v[2] = list();                           // 66: default bookmarks, RecordUtil
        v[3] = list();                           // 67: default search engines, RecordUtil
        v[4] = paletteImage();                   // 68: BrowserCanvas.loadImages
        v[5] = png(blank(1, 1));                 // 69: logo, BrowserCanvas
        byte[][] font = fonts();
        v[8] = font[0];                          // 72: font metrics, RecordUtil
        v[9] = font[1];                          // 73: bold glyphs, RecordUtil
        v[10] = font[2];                         // 74: regular glyphs, RecordUtil
        v[12] = png(blank(144, 12));             // 76: icons 0-11, BrowserCanvas
        v[13] = png(blank(32, 24));              // 77: icons 12-18, 20, BrowserCanvas
        v[14] = png(blank(24, 44));              // 78: icons 19, 21-28, BrowserCanvas
        v[15] = keyBlob();                       // 79: BrowserCanvas, used at RecordUtil
        v[16] = list(120, 0, new int[120]); // 80: key table, BrowserCanvas
        v[18] = new byte[144 * 4];               // 82: title icon shades, BrowserCanvas
        write("src/main/resources/v", table(v));

        byte[][] r = new byte[10][];
        r[1] = jpegTables();                     // DelayedTask.loadTables
        r[2] = png(blank(8, 48));                // frame pieces, BrowserCanvas
        // 8 (detectWideImages, RecordUtil) and 9 (BrowserCanvas) stay
        // empty: image 8 only sets hideCursor when 1 px wide, and nothing reads resources[2].
        write("stubs/record-r1.bin", pack(table(r)));
    }

    /** Entry table: N+1 offset shorts, then the entries in order; a null entry is empty. */
    static byte[] table(byte[][] entries) throws IOException {
        int n = entries.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        int start = 2 * (n + 1);
        for (int i = 0; i <= n; i++) {
            d.writeShort(start - (2 * i + 4));
            if (i < n && entries[i] != null) {
                start += entries[i].length;
            }
        }
        for (byte[] e : entries) {
            if (e != null) {
                d.write(e);
            }
        }
        return out.toByteArray();
    }

    /** 4-byte unpacked length, then DEFLATE stored blocks. */
    static byte[] pack(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt(data.length);
        int pos = 0;
        do {
            int len = Math.min(65535, data.length - pos);
            out.write(pos + len == data.length ? 1 : 0);
            out.write(len);
            out.write(len >> 8);
            out.write(~len);
            out.write(~len >> 8);
            out.write(data, pos, len);
            pos += len;
        } while (pos < data.length);
        return out.toByteArray();
    }

    static byte[] settings() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (String line : lines("settings.txt")) {
            String[] f = line.split("\\s+", 3);
            String value = f[2].startsWith("\"") ? f[2].substring(1, f[2].indexOf('"', 1)) : f[2].split("\\s")[0];
            if (f[0].equals("bool")) {
                d.writeBoolean(Boolean.parseBoolean(value));
            } else {
                d.writeUTF(value);
            }
        }
        return out.toByteArray();
    }

    /** Version byte 1, a language UTF, the count of texts plus one, a skipped UTF, the texts. */
    static byte[] strings() throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : lines("strings.txt")) {
            put(texts, Integer.parseInt(line.substring(0, line.indexOf(' '))), quoted(line));
        }
        for (String line : lines("palette.txt")) {
            put(texts, 216 + Integer.parseInt(line.substring(0, line.indexOf(' '))), quoted(line));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeByte(1);
        d.writeUTF("en");
        d.writeShort(texts.size() + 1);
        d.writeUTF("English");
        for (String t : texts) {
            d.writeUTF(t == null ? "" : t);
        }
        return out.toByteArray();
    }

    static void put(List<String> texts, int id, String text) {
        while (texts.size() <= id) {
            texts.add(null);
        }
        texts.set(id, text);
    }

    static String quoted(String line) {
        StringBuilder sb = new StringBuilder();
        for (int i = line.indexOf('"') + 1; line.charAt(i) != '"'; i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                c = line.charAt(++i) == 'n' ? '\n' : line.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static byte[] list(Object... elements) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(elements.length);
        for (Object e : elements) {
            if (e instanceof Integer) {
                d.writeByte(2);
                d.writeInt((Integer) e);
            } else {
                int[] a = (int[]) e;
                d.writeByte(3);
                d.writeInt(a.length);
                for (int x : a) {
                    d.writeInt(x);
                }
            }
        }
        return out.toByteArray();
    }

    /** 62x22, transparent except row 21, which holds the 56 palette colours. */
    static byte[] paletteImage() throws IOException {
        BufferedImage img = blank(62, 22);
        for (String line : lines("palette.txt")) {
            String[] f = line.split("\\s+");
            img.setRGB(Integer.parseInt(f[0]), 21, 0xFF000000 | Integer.decode(f[1]));
        }
        return png(img);
    }

    /** 40 bytes; the 30 characters at offset 10 are the address of the clock check request. */
    static byte[] keyBlob() throws IOException {
        byte[] blob = new byte[40];
        byte[] url = "0/server:clock?since=last-save".getBytes("US-ASCII");
        System.arraycopy(url, 0, blob, 10, 30);
        byte[] packed = pack(blob);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(packed.length);
        d.write(packed);
        return out.toByteArray();
    }

    /**
     * Metrics: glyph count (short); ascent, extent, spacing and cache count for bold, then for
     * regular (bytes); bold widths as differences from the previous width; regular widths as
     * differences from the bold ones. Glyph i is cp1251 byte i + 32, and 224-230 are the
     * extended letters (RecordUtil.mapChar). Images hold the glyphs dark on white, laid
     * out as RecordUtil does, one row of extent pixels per line.
     */
    static byte[][] fonts() throws IOException {
        String chars = new String(range(32, 256), Charset.forName("windows-1251")) + "\u00c4\u00d6\u00dc\u00df\u00e4\u00f6\u00fc";
        Font[] f = { new Font(Font.SANS_SERIF, Font.BOLD, 11), new Font(Font.SANS_SERIF, Font.PLAIN, 11) };
        FontMetrics[] m = new FontMetrics[2];
        int[][] w = new int[2][chars.length()];
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
        for (int k = 0; k < 2; k++) {
            m[k] = probe.getGraphics().getFontMetrics(f[k]);
            for (int i = 0; i < chars.length(); i++) {
                w[k][i] = m[k].charWidth(boxed(f[k], chars.charAt(i)) ? 'x' : chars.charAt(i));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(chars.length());
        for (int k = 0; k < 2; k++) {
            d.writeByte(m[k].getAscent());
            d.writeByte(m[k].getAscent() + m[k].getDescent());
            d.writeByte(0);
            d.writeByte(4);
        }
        for (int i = 0; i < chars.length(); i++) {
            d.writeByte(w[0][i] - (i == 0 ? 0 : w[0][i - 1]));
        }
        for (int i = 0; i < chars.length(); i++) {
            d.writeByte(w[1][i] - w[0][i]);
        }
        return new byte[][] { out.toByteArray(), glyphs(chars, f[0], m[0], w[0]), glyphs(chars, f[1], m[1], w[1]) };
    }

    static byte[] glyphs(String chars, Font font, FontMetrics m, int[] w) throws IOException {
        int span = 128, h = m.getAscent() + m.getDescent(), x = 0, rows = 1;
        int[] cx = new int[w.length], cy = new int[w.length];
        for (int i = 0; i < w.length; i++) {
            if (x + w[i] >= span) {
                x = 0;
                rows++;
            }
            cx[i] = x;
            cy[i] = (rows - 1) * h;
            x += w[i];
        }
        BufferedImage img = new BufferedImage(span, rows * h, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, span, rows * h);
        g.setColor(Color.BLACK);
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < w.length; i++) {
            char c = chars.charAt(i);
            g.setClip(cx[i], cy[i], w[i], h);
            if (boxed(font, c)) {
                g.drawRect(cx[i] + 1, cy[i] + 2, w[i] - 3, h - 5);
            } else {
                g.drawString(String.valueOf(c), cx[i], cy[i] + m.getAscent());
            }
        }
        // Eight ink levels; RecordUtil reads 7 - (low byte >> 5).
        for (int y = 0; y < rows * h; y++) {
            for (int i = 0; i < span; i++) {
                int ink = (255 - (img.getRGB(i, y) & 0xff)) * 7 / 255;
                img.getRaster().setSample(i, y, 0, 255 - ink * 32);
            }
        }
        return png(img);
    }

    /** Glyphs without a character (DEL, bytes cp1251 leaves undefined) are drawn as a box. */
    static boolean boxed(Font font, char c) {
        return c == 0x7f || c == 0xfffd || !font.canDisplay(c);
    }

    static byte[] range(int from, int to) {
        byte[] b = new byte[to - from];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /**
     * Read as running sums of shorts (DelayedTask.loadTables), in the meaning JpegDecoder
     * gives them: rangeTable[768] = clamp(i - 256, 0, 255); crTable[256] = round(1.402 (i - 128))
     * (Cr to red); cbTable[256] = round(1.772 (i - 128)) (Cb to blue); zigzagOrder[64] = block
     * position (row * 8 + column) of the k-th coefficient in zigzag order; idctBasis[64] =
     * IDCT basis, entry x * 8 + u = round(8192 C(u) / 2 cos((2x + 1) u pi / 16)), C(0) = 1 / sqrt 2.
     */
    static byte[] jpegTables() throws IOException {
        int[][] t = { new int[768], new int[256], new int[256], new int[64], new int[64] };
        for (int i = 0; i < 768; i++) {
            t[0][i] = Math.max(0, Math.min(255, i - 256));
        }
        for (int i = 0; i < 256; i++) {
            t[1][i] = (int) Math.round(1.402 * (i - 128));
            t[2][i] = (int) Math.round(1.772 * (i - 128));
        }
        int k = 0;
        for (int s = 0; s < 15; s++) {
            for (int i = Math.max(0, s - 7); i <= Math.min(s, 7); i++) {
                int row = (s & 1) != 0 ? i : s - i;
                t[3][k++] = row * 8 + s - row;
            }
        }
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                t[4][x * 8 + u] = (int) Math.round(8192 * (u == 0 ? Math.sqrt(0.5) : 1) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (int[] table : t) {
            for (int i = 0; i < table.length; i++) {
                d.writeShort(table[i] - (i == 0 ? 0 : table[i - 1]));
            }
        }
        return out.toByteArray();
    }

    static BufferedImage blank(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Lines that are neither blank nor comments; each reader takes only its leading fields. */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(SRC + name).toPath())) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static void write(String path, byte[] data) throws IOException {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        System.out.println(path + ": " + data.length + " bytes");
    }
}
