import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Static settings fields, the buffer-size and memory-budget logic, UTF-8 and URL helpers,
// size formatting, text truncation, and the load routines for the settings record.
// Members used here but declared in other parts of this class:
//   public static String[] entryNames
//   public static final DataInputStream openStream(int size) throws IOException
//   public static String closeQuietly(Object stream)
//   public static final String getStringEntry(int index)
//   public static int[] bytesToInts(byte[] bytes, int offset)
//   public static int maxInt(int a, int b)
//   public static int minInt(int a, int b)
//   public static final boolean isNotEmptyString(String text)
//   public static void gcAndPause()
//   public static void writeSettings(DataOutputStream stream, boolean full)
//   private static byte[] padToBuffer(byte[] bytes)
//   private static byte[] intToBytes(int value)
//   public RecordUtil()
//   process(byte[], int, int), joinParts(...), appendHex(StringBuffer, int),
//   skipFully(InputStream, long), stringWidthOf(Font, String, boolean),
//   charsWidthOf(Font, char[], int, int, boolean)
public final class RecordUtil {
    public static String appVersion;
    public static String sessionId;
    public static String appName;
    public static String homeUrl;
    private static String buildId;

    public Hashtable  properties;

    public static String currentText   ="";
    public static String deviceId = null;
    private static byte[] iconBytes = new byte[32];
    public static int   pageSizes[]   = new int[0];
    public static int  fontSize;
    public static int selectedIndex = -1;
    public static long cacheBudget = 0;
    public static boolean  nightMode        = false;
    public static int  connectionCode  = -1;
    public static boolean  offlineMode      = false;
    public static int   imageLimit    = 10240;
    public static byte dataVersion = 0;
    public static int   colorDepth    = 8;
    public static boolean  updating         = false;
    public static final String[]  authTokens  = new String[3];
    public static String  locale        = null;
    public static int   bitmapWidth   = 0;
    public static int   activeMode        = 0;
    public static boolean  cacheAllowed     = false;
    public static int counter=0;
    public static int buildId2 = 22015;
    private static byte[] ivBuffer = new byte[16];
    public static String baseUrl3 = "";
    public static PathUtil[] fonts = new PathUtil[2];
    public static Vector serverList = null;
    public static int clientHeight    = 0;
    private static boolean checkedFlag = false;
    public static int  bufferedRows    = -1;
    public static int  focusIndex;
    public static boolean  autoReconnect    = true;
    public static boolean connectionBroken        = false;
    public static int dirtyCount = 0;
    public static String  lastSearch    = "";
    public static boolean refreshing      = false;
    public static boolean  matchHighlight   = false;
    public static boolean  smoothScroll     = false;
    public static int clientWidth;
    public static boolean  fixedWidth       = false;
    public static boolean  locked = false;
    public static boolean  hasSound;
    public static boolean  cursorVisible    = false;
    public static long lastSaveTime = 0;
    private Element[] elements;
    private static int[] checksumTable = new int[0];
    public static int   colorMode;
    /**
     * The assignment also fills entryNames. The default is its third entry, index 2.
     */
    public static String defaultServerUrl = (entryNames = new String[]{"http://server.example:80/",
            "http://203.0.113.68:80/", "socket://server.example:1080", "socket://203.0.113.68:1080"})[2];
    public static String searchEngine = "google";
    public static boolean autoSave       = true;
    private static char[] charBuffer3;
    public static boolean imageEnabled      = true;
    public static boolean pageReady     = false;
    public static int   minLength     = -1;
    private static long expiryTime2;
    public static boolean focusOnLoad     = false;
    public static boolean animateFocus    = true;
    public static int   timeoutMillis = 120000;
    public static boolean fullScreen      = false;
    public static Graphics graphics       = null;
    public static boolean animateTransitions  = true;
    public static boolean busy2         = false;
    public static int fallbackSize = 0;
    public static boolean saveHistory   = false;
    public static int  maxLength = -1;
    public static int  maxChars = -1;
    public static boolean hasCache     = true;
    public static long lastWriteTime  = 0L;
    public static int   columnCount;
    public static boolean  loggingEnabled   = false;
    private static byte[] extraData = new byte[0];
    public static String networkId = "";
    public static int   pageMax = 0;
    public static boolean safeServer        = false;
    public static boolean busy        = false;
    public static int  maxBufferSize   = 10240;
    public static int  cacheSize = 256;
    public static long    nextRun          = 0L;
    public static String foldPrefix     = "0/togglefold:";
    public static boolean limitUrlLength     = false;
    public static String helpUrl              = "http://site.example/help/faq/";
    public static boolean  isSelecting      = false;
    public static String  pathSeparator     = "/";
    public static String rendererName = "classic3";
    public static boolean autoRefresh;
    public static boolean dirtyState;

    public static boolean  dirtyFlags[]   = new boolean[0];
    public static int bitShift = 8;
    private static int[] intBuffer    = new int[0];
    private static RecordUtil cipherA = new RecordUtil();
    public static boolean  encrypted = false;
    public static String customHelpUrl        = "";

    private static byte[] keyBytes;
    public static boolean  debugMode2 = false;
    private static boolean displayHeader = true;
    public static String country = "";

    public static void resetState() {
        // dirtyFlags must be at least as long as pageSizes, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pageSizes.length; i++) {
            pageSizes[i] = 0;
            dirtyFlags[i] = false;
        }
        bitmapWidth = 0;
        dirtyCount = 0;
        writeSettings(null, false);
    }

    /**
     * Any Throwable, including a SecurityException, gives null.
     */
    public static final String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static synchronized void resetCipherState() {
        checksumTable = new int[0];
        intBuffer = new int[0];
        keyBytes = null;
        // iconBytes must hold at least 16 bytes, since ivBuffer is refilled from its first 16.
        System.arraycopy(iconBytes, 0, ivBuffer, 0, 16);
    }

    public static void writeRecordBlock(int index) {
        byte[] rec = intToBytes(index);
        cipherA.process(rec, 0, rec.length);
    }

    private static int addEncodedRecord(RecordStore rs, byte[] data) throws RecordStoreException {
    	byte[] padded = padToBuffer(data);
    	// Returns the id of the new record.
    	return rs.addRecord(padded, 0, padded.length);
    }
    
    /**
     * Returns the byte count. With justSize set, result is never touched, so it only measures.
     * Chars above 0x7FF, surrogates included, take 3 bytes each. For example, 0x20AC gives E2 82
     * AC.
     */
    public static int encodeUtf8(char[] s, int offset, int len, byte[] result, int ridx, boolean justSize) {
        final int ppos = ridx;
        for (int i = offset; i < offset+len; ++i) {
            char ch = s[i];
            if (ch <= 0x007F) {
                if (justSize) {
                    ridx += 1;
                } else {
                    result[ridx++] = (byte)ch;
                }
            } else if (ch > 0x07FF) {
                if (justSize) {
                    ridx += 3;
                } else {
                    result[ridx++] = (byte)(0xe0|((ch >> 12) & 0x0f));
                    result[ridx++] = (byte)(0x80|((ch >> 6) & 0x3f));
                    result[ridx++] = (byte)(0x80|((ch) & 0x3f));
                }
            } else { // >= 0x80 <= 07FF
                if (justSize) {
                    ridx += 2;
                } else {
                    result[ridx++] = (byte)(0xc0|((ch >> 6) & 0x1f));
                    result[ridx++] = (byte)(0x80|((ch) & 0x3f));
                }
            }
        }
        return ridx-ppos;
    }
    
    /**
     * Returns the number of chars written. It stops at the first truncated or malformed sequence,
     * at a lead byte of 0xF0 or more, at a stray continuation byte, or when the buffer is full.
     * For example, 0xC3 0xA9 gives ((0x03 << 6) | 0x29) = 0xE9.
     */
    public static int decodeUtf8(byte[] a, int offset, int len, char[] buffer) {
        int i = offset;
        int iend = i+len;
        int o = 0;
        int bend = buffer.length;
        while (i < iend && o < bend) {
            byte b1, b2;
            int b = a[i] & 0xff;
            switch(b >> 4) {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    i++;
                    buffer[o++] = (char)b;
                    break;
                case 12: case 13: /* 110x xxxx   10xx xxxx */
                    i += 2;
                    if (i > iend)
                        return o;
                    b1 = a[i-1];
                    if ((b1 & 0xc0) != 0x80)
                        return o;
                    buffer[o++] = (char)(((b & 0x1F) << 6) |
                            (b1 & 0x3F));
                    break;
                case 14: /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    i += 3;
                    if (i > iend)
                        return o;
                    b1 = a[i-2];
                    b2 = a[i-1];
                    if (((b1 & 0xc0) != 0x80) || ((b2 & 0xc0) != 0x80))
                        return o;
                    buffer[o++] =  (char)(((b & 0x0F) << 12) |
                            ((b1 & 0x3F) << 6) |
                            (b2 & 0x3F));
                    break;
                default:
                    return o;
            }
        }
        return o;
    }
    
    // treat a char >= 0xc0 and the char after it as a two-byte UTF-8 sequence;
    // other chars are kept as their low byte
    public static String fixLatin1Utf8(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        byte[] in = new byte[2];
        char[] out = new char[1];
        for (int i=0;i<s.length();i++) {
            // A char of 0xC0 or more in last position has no partner, so it is kept as its low
            // byte.
            if (s.charAt(i)>=0xc0 && i+1<s.length()) {
                // This yields the char's own value, and the byte cast keeps its low 8 bits. If
                // decoding fails, the whole pair is dropped.
                in[0] = (byte)Integer.parseInt(Integer.toString(s.charAt(i),16),16);
                i++;
                in[1] = (byte)Integer.parseInt(Integer.toString(s.charAt(i),16),16);
                if (decodeUtf8(in, 0, 2, out)>0) sb.append(out);
            } else sb.append((char)(s.charAt(i)&0xff));
        }
        return sb.toString();
    }
    
    // decode UTF8 (%hh) string or return original if error happen
    public static String urlDecode(String s) {
        boolean needProcess = false;
        int len = s.length();
        StringBuffer sb = new StringBuffer(len<=500 ? len : len/2);
        int i=0;
        byte[] in = null;
        char[] out = null;
        while (i<len) {
            char c = s.charAt(i);
            switch(c) {
                case '%':
                    try {
                    // The first '%' sizes the buffers for every escape that could still follow,
                    // since each takes 3 chars. Later runs are shorter, so the same buffers are
                    // reused.
                    if (in==null) in = new byte[(len-i)/3];
                    if (out==null) out = new char[in.length];
                    int ilen=0;
                    // Consecutive %hh escapes are collected into one byte run, so a multi-byte
                    // UTF-8 char split over several escapes decodes as one char. For example,
                    // "%C3%A9" gives 'é'.
                    while (i+2<len && c=='%') {
                        in[ilen++]=(byte)Integer.parseInt(s.substring(i+1,i+3),16);
                        i+=3;
                        if (i<len) c=s.charAt(i);
                    }
                    // A '%' without two following chars ends the run with c still '%'. That
                    // throws, so the original string is returned.
                    if (i<len && c=='%') throw new IllegalArgumentException();
                    int clen = decodeUtf8(in, 0, ilen, out);
                    // If fewer chars come out than half the escaped bytes, the bytes are treated
                    // as not UTF-8. They are turned into a String with the platform default
                    // charset and handed to PathUtil.decodeBytes.
                    if (clen<ilen/2)
                        sb.append(PathUtil.decodeBytes(new String(in,0,ilen)));
                    else sb.append(new String(out, 0, clen));
                    needProcess = true;
                } catch (NumberFormatException e) {
                    return s;
                } catch (Exception e) {
                    return s;
                }
                break;
                case '+':
                    sb.append(' ');
                    i++;
                    needProcess = true;
                    break;
                default:
                    sb.append(c);
                    i++;
                } // -- switch (i<len)
            } // -- while (c[i])
            // The same String object is returned when it holds no '%' or '+'.
            return (needProcess) ? sb.toString() : s;
    }
    
    
    // with unicode set, percent-encodes the string as UTF-8 (regional also escapes "&=?#:");
    // otherwise decodes %hh sequences
    public static String urlEncode(String s, boolean regional, boolean unicode) {
        if (s==null) return s;
        StringBuffer sb = new StringBuffer(s.length());
        int i=0;
        while (i<s.length()) {
            int c = s.charAt(i);
            if (unicode) {
                if (c<=0x007F) {
                        if (c == '%' || c <= ' ') {
                        appendHex(sb, c);
                        } else if (regional && "&=?#:".indexOf(c)>=0) {
                            appendHex(sb, c);
                        } else {
                            sb.append((char)c);
                        }
                    i++;
                } else if (c > 0x07FF) {
                    appendHex(sb, 0xe0|((c >> 12) & 0x0f));
                    appendHex(sb, 0x80|((c >> 6) & 0x3f));
                    appendHex(sb, 0x80|((c) & 0x3f));
                    i++;
                } else {
                    appendHex(sb, 0xc0|((c >> 6) & 0x1f));
                    appendHex(sb, 0x80|((c) & 0x3f));
                    i++;
                }
            } else {
                // Malformed or short escapes throw NumberFormatException or
                // StringIndexOutOfBoundsException from parseInt or substring.
                if (c=='%') {
                    int code = Integer.parseInt(s.substring(i+1,i+3),16);
                    if (code<32 && (regional||unicode)) sb.append((char)c);
                    else if (code<=0x007F) {
                        sb.append((char)code);
                        // Together with the increment after the branches, each escape advances 3
                        // chars. A 2-byte sequence advances 6 and a 3-byte sequence advances 9.
                        i+=2;
                    } else if (code<=0xdf) {
                        sb.append((char)(((code&0x1f)<<6)|(Integer.parseInt(
                                s.substring(i+4,i+6),16)&0x3f)));
                        i+=5;
                    } else if (code<=0xef) {
                        sb.append((char)(((code&0x0f)<<12)|
                                ((Integer.parseInt(s.substring(i+4,i+6),16)&0x3f)<<6)|
                                (Integer.parseInt(s.substring(i+7,i+9),16)&0x3f)));
                        i+=8;
                    }
                    i++;
                } else {
                    sb.append((char)c);
                    i++;
                }
            }
        }
        return sb.toString();
    }
    
    
    public static String formatSize(long bytes) {
        StringBuffer sb = new StringBuffer();
        // Under 1024 the fraction is always 0, for example "500,00".
        if (bytes<1024) return appendSizeUnit(sb, bytes, 0, 309);
        long bytes1 = bytes;
        bytes >>=10;
        if (bytes<1024) return appendSizeUnit(sb, bytes, bytes1, 310);
        bytes1 = bytes;
        bytes >>=10;
        if (bytes<1024) return appendSizeUnit(sb, bytes, bytes1, 311);
        // From the fourth step on, the value is not divided further, so very large sizes stay in
        // entry 312.
        return appendSizeUnit(sb, bytes>>10, bytes, 312);
    }
    private static String appendSizeUnit(StringBuffer sb, long i, long bytes, int unit) {
        // The fraction is the remainder divided by 10, so it ranges from 0 to 102, with no
        // rounding. For example, 1536 bytes gives 1, remainder 512, and "1,51" followed by the
        // unit entry.
        long f = (bytes%1024)/10;
        sb.append(i).append(',');
        if (f<10) sb.append('0');
        sb.append(f).append(getStringEntry(unit));
        return sb.toString();
    }

    public static String truncateText(Font f, String name, int w, boolean forceBold, String ellipsis) {
        if (ellipsis==null) ellipsis="...";
        String tstr = name.substring(0, minInt(name.length(),4096));
        // Only the first 4096 chars are measured. Text that fits whole is returned without an
        // ellipsis.
        if (stringWidthOf(f, tstr, forceBold)<=w) return tstr;
        w -= stringWidthOf(f, ellipsis, forceBold);
        char[] tchars = tstr.toCharArray();
        int maxlen = 0, headlen = 0, taillen = tchars.length;
        if (charsWidthOf(f, tchars, 0, taillen, forceBold)>w) {
            // binary search for the longest prefix that fits
            for (;taillen-headlen>1;) {
                maxlen = (headlen + taillen)>>1;
            if (charsWidthOf(f, tchars, 0, maxlen, forceBold)<w) headlen = maxlen;
                else taillen = maxlen;
            }  
            // The last midpoint may still be too wide, so this falls back to headlen. If the
            // ellipsis alone exceeds the width, the prefix can be empty.
            maxlen = charsWidthOf(f, tchars, 0, maxlen, forceBold)>w ? headlen : maxlen;
        } else maxlen = taillen;
        return joinParts(tstr.substring(0, maxlen),ellipsis);
    }
    

    public static void loadSettings() {
        DataInputStream dis = null;
        try {
            dis = openStream(64);
            appVersion = dis.readUTF();
            buildId = dis.readUTF();
            appName = dis.readUTF();
            // For example, an appName of "x" gives "/x/".
            homeUrl = joinParts("/", appName, "/");
            RecordUtil.locale = dis.readUTF();
            RecordUtil.deviceId = dis.readUTF();
            RecordUtil.sessionId = dis.readUTF();
            RecordUtil.nightMode = dis.readBoolean();
            RecordUtil.saveHistory = dis.readBoolean();
            // The value is read and discarded only to keep the stream position.
            dis.readBoolean();
            RecordUtil.fullScreen = dis.readBoolean();
            RecordUtil.fixedWidth = dis.readBoolean();
            RecordUtil.autoRefresh = dis.readBoolean();
            RecordUtil.offlineMode = dis.readBoolean();
            RecordUtil.foldPrefix = dis.readUTF();
        } catch (Exception e) {
            return;
        } finally {
            closeQuietly(dis);
        }
    }
    public static final String formatMessage(int index, String arg0) {
        final String msg = getStringEntry(index);
        // Only the first "%s" is replaced. Text without one is returned unchanged.
        final int argIndex = msg.indexOf("%s");
        if (argIndex<0) {
           return msg;
        }
        return joinParts(msg.substring(0, argIndex), arg0, msg.substring(argIndex + 2));
    }
    
    public static final synchronized byte[] readRecordStore(String rsName) {
        byte[] result = null;
        RecordStore rs = null;
        try {
            // This opens only an existing store. A missing store or record gives null.
            rs = RecordStore.openRecordStore(rsName, false);
            rs.getSizeAvailable();
            result = rs.getRecord(1);
        } catch (Exception e) {
        } finally {
            closeQuietly(rs); 
        }
        return result;
    }
    public static String getSafeToken(int tokenType) {
        // An empty token is reported as "-". tokenType must be 0 to 2.
        return isNotEmptyString(authTokens[tokenType]) ? authTokens[tokenType] : "-";
    }

    public static final String optionKey(int index) {
        // The index becomes one char, so 65 gives "o:A".
        return joinParts("o:", String.valueOf((char)index));
    }
    
    public static void computeBufferSizes() {
        // The memory estimate maps to a page limit. For example, 1500000 gives 20000, and
        // activeMode becomes 20000 / 3 = 6666.
        pageMax = lastWriteTime > 2000000L ? 40000 : lastWriteTime > 1000000L ?
                20000 : lastWriteTime > 500000L ? 10000 : 5000;
        activeMode = pageMax/3;
    }
    
    public static void updateMemoryBudget(boolean forceUpdate) {
        gcAndPause();
        // While selecting, the budget is fixed at 1000000 without probing.
        if (isSelecting) {
            lastWriteTime=1000000;
            return;
        }
        if (loggingEnabled) {
            Runtime t = Runtime.getRuntime();
            // Free memory times 10/8. For example, 800000 free gives 1000000.
            lastWriteTime = t.freeMemory()*10;
            lastWriteTime = lastWriteTime>>3;
            return;
        }
        // A positive earlier result is reused unless forced or unless cacheAllowed is off.
        if (!forceUpdate) {
            if (cacheAllowed && lastWriteTime >0) {
                return;
            }
        }
        Vector buf = new Vector(cacheSize);
        int size = 0;
        final int chunkSize = 8*1024;
        gcAndPause();
        // allocate 8 KB chunks until memory runs out or cacheSize chunks are held
        try {
            do {
                buf.addElement(new byte[chunkSize]);
                size++;
            } while (buf.size()<cacheSize);
        } catch (Throwable t) {
        } finally {
            gcAndPause();
        }
        // With the default cacheSize of 256 this is at most 4 + 256 * 8192 = 2097156.
        lastWriteTime = 4+(size*chunkSize);
    }
    
    public static boolean clampBufferSizes() {
        boolean changed = false;
        // The Page object is discarded. Page.sizeLimit is read right after it is built.
        new Page("", "", maxBufferSize, imageLimit, 0, null);
        if (maxBufferSize>Page.sizeLimit) {
            maxBufferSize = Page.sizeLimit;
            changed = true;
        }
        // This runs after maxBufferSize is clamped, so imageLimit is compared with the final
        // value.
        if (imageLimit>maxBufferSize) {
            imageLimit = maxBufferSize;
            changed = true;
        }
        return changed;
    }
    
    
    public static final void loadSettingsFrom(Object dis) {
        try {
            if(dis==null) {
                // The settings come from record 1 of the store named "s".
                dis = new DataInputStream(new ByteArrayInputStream(readRecordStore("s")));
            }
            // The first byte is the format version. Below 9 only a 64-char token is taken over.
            // Any version above 9 returns at once and leaves every setting at its current value.
            final int version = ((DataInputStream) dis).readUnsignedByte();
            if (version < 9) {
                // older format: only the token is taken over
                skipFully(((DataInputStream) dis), 5);
                ((DataInputStream) dis).readUTF();
                skipFully(((DataInputStream) dis), 6);
                String tmpToken = ((DataInputStream) dis).readUTF();
                if (tmpToken.length() == 64) authTokens[1] = tmpToken;
                return;
            }
            if (version != 9) {
                return;
            }

            authTokens[1] = ((DataInputStream) dis).readUTF();
            defaultServerUrl = ((DataInputStream) dis).readUTF();
            refreshing = ((DataInputStream) dis).readBoolean();
            // Every read below must keep the exact order and width the record was written with.
            // One extra or missing read shifts all later fields.
            skipFully(((DataInputStream) dis), 15);
            int front = ((DataInputStream) dis).readUnsignedByte();
            // Byte 33 marks a record carrying the full settings block. Any other value returns
            // with only the token, server URL and refreshing flag updated.
            if (front != 33) {
                return;
            }
            nightMode = ((DataInputStream) dis).readBoolean();
            saveHistory = ((DataInputStream) dis).readBoolean();
            fullScreen = ((DataInputStream) dis).readBoolean();
            displayHeader= ((DataInputStream) dis).readBoolean();
            focusOnLoad = ((DataInputStream) dis).readBoolean();
            animateTransitions = ((DataInputStream) dis).readBoolean();
            autoRefresh = ((DataInputStream) dis).readBoolean();
            clientWidth = ((DataInputStream) dis).readInt();
            clientHeight = ((DataInputStream) dis).readInt();
            selectedIndex = ((DataInputStream) dis).readInt();
            connectionCode = ((DataInputStream) dis).readInt();
            lastWriteTime = ((DataInputStream) dis).readLong();
            cacheBudget = ((DataInputStream) dis).readLong();
            lastSearch = ((DataInputStream) dis).readUTF();
            authTokens[0] = ((DataInputStream) dis).readUTF();
            String engine = ((DataInputStream) dis).readUTF();
            boolean oldEngine = (engine == null || engine.equals("yahoo-m")) ? true : false;
            if (!oldEngine) searchEngine = engine;
            bufferedRows = ((DataInputStream) dis).readInt();
            colorDepth = ((DataInputStream) dis).readInt();
            fixedWidth = ((DataInputStream) dis).readBoolean();
            // The legacy-engine branch reads a byte and a long (1 + 8 bytes) and the other reads a
            // byte and two ints (1 + 4 + 4 bytes). Both consume 9 bytes, so the fields after them
            // stay aligned whichever engine value was stored.
            if (oldEngine) {
                ((DataInputStream) dis).readByte();
                ((DataInputStream) dis).readLong();
            } else {
                fontSize = ((DataInputStream) dis).readByte() ;
                maxLength = ((DataInputStream) dis).readInt();
                minLength = ((DataInputStream) dis).readInt();
            }
            colorMode = ((DataInputStream) dis).readByte();
            maxChars = ((DataInputStream) dis).readInt();
            String renderer = ((DataInputStream) dis).readUTF();
            if (renderer != null) {
                rendererName = renderer;
            }
            columnCount = ((DataInputStream) dis).readInt();
            // One signed byte, so values above 127 come back negative.
            BrowserCanvas.lineCount = ((DataInputStream) dis).readByte();
            autoReconnect = ((DataInputStream) dis).readBoolean();
            ((DataInputStream) dis).readBoolean();
            bitmapWidth = ((DataInputStream) dis).readShort();
            dirtyCount = ((DataInputStream) dis).readInt();
            cursorVisible = ((DataInputStream) dis).readBoolean();
            updating = ((DataInputStream) dis).readBoolean();
            hasSound = ((DataInputStream) dis).readBoolean();
            byte[] data = new byte[36];
            ((DataInputStream) dis).readFully(data);
            cipherA.process(data, 0, data.length);
            // A stored true gives 0 and a stored false gives 80.
            focusIndex = ((DataInputStream) dis).readBoolean() ? 0 : 80;
            expiryTime2 = ((DataInputStream) dis).readLong();
            ((DataInputStream) dis).readFully(ivBuffer);
            ((DataInputStream) dis).readFully(extraData = new byte[((DataInputStream) dis).readUnsignedByte()]);
            ((DataInputStream) dis).readFully(data = new byte[((DataInputStream) dis).readUnsignedShort()<<2]);
            checksumTable = bytesToInts(data, data.length);
            ((DataInputStream) dis).readFully(data = new byte[((DataInputStream) dis).readUnsignedShort()<<2]);
            RecordUtil.intBuffer = bytesToInts(data, data.length);
            checkedFlag = ((DataInputStream) dis).readBoolean();
            animateFocus = ((DataInputStream) dis).readBoolean();
            timeoutMillis = ((DataInputStream) dis).readInt();
            dataVersion = ((DataInputStream) dis).readByte();
            baseUrl3 = ((DataInputStream) dis).readUTF();
            country = ((DataInputStream) dis).readUTF();
            currentText = ((DataInputStream) dis).readUTF();
            networkId = ((DataInputStream) dis).readUTF();
            encrypted = ((DataInputStream) dis).readBoolean();
            // At least 1, so a stored zero or negative value becomes 1.
            bitShift = maxInt(((DataInputStream) dis).readInt(), 1);
            pageMax = ((DataInputStream) dis).readInt();
            fallbackSize = ((DataInputStream) dis).readInt();
            lastSaveTime = ((DataInputStream) dis).readLong();
            pathSeparator = ((DataInputStream) dis).readUTF();
            ((DataInputStream) dis).readBoolean();
            customHelpUrl = ((DataInputStream) dis).readUTF();
            // An empty stored value falls back to the default help URL.
            if (customHelpUrl.length() == 0) customHelpUrl = helpUrl;
            debugMode2 = ((DataInputStream) dis).readBoolean();
            smoothScroll = ((DataInputStream) dis).readBoolean();
            limitUrlLength = ((DataInputStream) dis).readBoolean();
            imageEnabled = ((DataInputStream) dis).readBoolean();
            safeServer = ((DataInputStream) dis).readBoolean();
            busy2 = ((DataInputStream) dis).readBoolean();
            connectionBroken = ((DataInputStream) dis).readBoolean();
            activeMode = ((DataInputStream) dis).readInt();
            dirtyState = ((DataInputStream) dis).readBoolean();
            autoSave = ((DataInputStream) dis).readBoolean();

        } catch (Exception e) {
             resetCipherState();
        }
        // This runs only after a complete read or a caught failure. The early returns above skip
        // it, so fixedWidth may stay set in offline mode.
        if (RecordUtil.offlineMode) {
            RecordUtil.fixedWidth = false;
        }
    }
}
