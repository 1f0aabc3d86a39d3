import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds app-wide settings and state, mostly in static fields shared by every caller. writeSettings
 * stores a fixed subset of these fields in the record named "s".
 */
public final class RecordUtil {
    public static int grayColor = 0x999999;
    public static int counter = 0;
    public static int accentColor = 0x55FF;
    public static boolean initialized;
    public static boolean matchHighlight;
    public static boolean currentMatchHighlight;
    public static boolean loaded;
    public static byte[] cachedBytes;
    public static boolean enabled3 = true;
    public static boolean active3 = true;
    public static boolean dirty = false;
    public static boolean dirty2 = false;
    public static boolean dataChanged = false;
    public static boolean loading = false;
    public static boolean dataChanged2;
    public static boolean forceSave;
    public static String helpUrl = "http://help.example/faq/";
    public static String customHelpUrl = "";
    public static boolean debugMode2;
    public static boolean cacheEnabled = true;
    public static boolean animateFocus = true;
    /**
     * In milliseconds; 120000 is two minutes. It is saved as an int by writeSettings.
     */
    public static int timeoutMillis = 120000;
    public static boolean autoSave = true;
    public static Vector serverList;
    public static long lastSaveTime;
    public static String pathSeparator = "/";
    public static byte dataVersion;
    public static String baseUrl3 = "";
    public static String country = "";
    public static String currentText = "";
    public static String networkId = "";
    public static boolean encrypted;
    public static boolean hasPendingSync;
    public static boolean locked = false;
    public static boolean authorized = true;
    public static int fontHeightBase;
    public static int lastKey;
    public static int currentMode = 0;
    public static boolean autoScroll = true;
    public static boolean dirty3;
    public static boolean fullscreen = true;
    public static boolean highlight;
    public static boolean animated = true;
    public static boolean focused2 = true;
    public static boolean debugMode;
    public static boolean active = true;
    public static boolean enabled = true;
    public static boolean busy;
    public static boolean cheatUsed;
    public static int maxItems = 500;
    public static boolean showStatus = true;
    public static boolean showDebug = false;
    public static int cacheSize3 = 100;
    public static int batchSize = 50;
    public static boolean useCache = true;
    public static boolean keepAlive;
    public static boolean lowMemory;
    public static boolean allowImages = true;
    private static boolean hiddenFlag = true;
    public static int bufferSize = 32;
    public static String lastError;
    public static boolean cancelled;
    public static boolean continueFlag;
    public static long bytesSent;
    public static boolean requestLimitOn;
    public static long frameStartTime;
    public static boolean uploadLimitOn;
    public static long expiryTime;
    public static long lastActivity;
    public static boolean timeLimitOn;
    public static boolean abort;
    public Vector entries;
    public static int margin = 20;
    public static int columnWidth2 = 30;
    public static boolean restored;
    public static boolean needsRedraw;
    public static boolean enabled2;
    public static boolean enabledFlag = true;
    public static boolean showHelp = true;
    public static boolean allowWrap = true;
    public static boolean hadError;
    public static int maxItems2 = 10;
    public static boolean wrapText = true;
    public static int bufferSize2 = 1500;
    public static int retryCount = 0;
    public static boolean pendingUpdate = false;
    public static int errorCount = 0;
    public static boolean skipIntro = false;
    public static int lastIndex2;
    public static String deviceInfo;
    public Hashtable properties;
    public String[] labels;
    public static boolean rgbMode;
    private static byte[] keyBytes;
    public static RecordUtil instance;
    public static char[] charBuffer = new char[0x200];
    private byte[] charOffsetsX;
    public PageLoader currentForm;
    private int[] indexTable;
    private static byte[] keyBytes2;
    private static byte[] emptyBytes = new byte[0];
    public static String rendererName = "classic3";
    public String currentName;
    private byte[] glyphWidths;
    public static MultiplexStream activeSession;
    private static byte[] hashBytes;
    public static long startTime;
    public long elapsed;
    public char[] charBuffer2;
    private static long expiryTime2;
    public static DataOutputStream outStream;
    public static long responseBytes = 0L;
    public static long requestBytes = 0L;
    public static long uploadBytes = 0L;
    public static long downloadBytes = 0L;
    public static long cacheBudget;
    public static boolean dirtyState;
    public static boolean busy2;
    public static long lastWriteTime;
    public static int altBaseline;
    public static int maxWidth = 0x190;
    public static int baseRow;
    public static int invalidIndex = -2;
    public static int colorMode;
    public static int fontSize;
    private int currentPageId;
    public static int textOffset;
    public static int textLength;
    public static int maxLinks = 1000;
    public static String[] entryNames;
    // The server list is filled here; the socket address at index 2 is the default
    public static String defaultServerUrl = (entryNames = new String[] {
            "http://server.example:80/", "http://203.0.113.68:80/",
            "socket://server.example:1080",
            "socket://203.0.113.68:1080" })[2];
    public static int selectedIndex = -1;
    public static String searchEngine = "google";
    public static int connectionCode = -1;
    public static int backlightMode = -1;
    private static String buildId;
    private RecordUtil cipher;
    public static RecordUtil instance2;
    public static int colorDepth = 8;
    public static boolean hasAudio;
    public static boolean focused;
    public static boolean hasSound;
    public static RecordUtil boldStore;
    public static boolean done;
    public static RecordUtil clientCipher;
    private MenuItem canvas;
    public PageLoader cache;
    public static boolean updating;
    public static RecordUtil activeView;
    public static RecordUtil decoder;
    public static boolean commandAttached;
    public static boolean smoothScroll2;
    public static boolean cacheOnDisk;
    public static boolean loggingEnabled;
    public static boolean pendingReload;
    public static boolean cacheAllowed;
    public static boolean proxyEnabled;
    public static boolean notifications;
    public static boolean vibrate;
    public static boolean keyboardLock;
    public static boolean touchEnabled;
    public static boolean fullScreenMode;
    public static boolean largeFont;
    public static boolean fullScreenActive;
    public static boolean autoLogin;
    public static boolean showThumbnails;
    public static boolean drawUnderline;
    public static boolean showToolbar;
    public static boolean showMenu;
    public static boolean showAddress;
    public static boolean isSelecting;
    public static boolean confirmExit;
    public static boolean rememberPage;
    public static boolean compactLayout;
    public static boolean followLinks;
    public static boolean invertColors;
    public static boolean scrollLocked;
    public static boolean hideCursor;
    public static boolean saveHistory;
    public static boolean clearOnExit;
    public static boolean allowCookies;
    public static boolean allowScripts;
    public static String noteText;
    public static String noteTitle;
    public static boolean boldText;
    public static boolean autoReconnect = true;
    public static boolean imageEnabled = true;
    public static boolean decodeKeys;
    public static boolean disposed;
    public static boolean fullScreen;
    public static boolean smoothScroll;
    public static boolean wideLayout;
    public static boolean offlineMode;
    public static boolean popupBlocked;
    public static boolean dragging;
    public static boolean selectable;
    public static boolean editing;
    public boolean needsRepaint;
    public boolean cachedValid;
    public boolean scrollbarShown;
    private boolean hasFocus;
    public static int maxLength = -1;
    private static int[] colorTable;
    public static int minLength = -1;
    public static int maxChars = -1;
    public static boolean trusted;
    public static int[] palette;
    public static int[] colorIndexes;
    private static boolean checkedFlag;
    public int historyIndex;
    public static boolean fixedWidth;
    public static byte keyState;
    public static boolean refreshing;
    public static final String[] authTokens = new String[3];
    public static String lastSearch = "";
    public Object[] cachedObjects;
    public static int cacheSize = 256;
    private static byte[] iconBytes = new byte[32];
    public static Graphics defaultGraphics;
    private static byte[] ivBuffer = new byte[16];
    public MenuItem activeForm;
    public static int clientWidth;
    public static boolean autoRefresh;
    public static boolean errorFlag;
    private static byte[] scratchBytes;
    private static String[] strings;
    public static boolean nightMode;
    public boolean sessionOpen;
    public static boolean debugOn;
    public static boolean defaultOn = true;
    public static boolean busy3;
    public String lastMessage;
    private static boolean displayHeader = true;
    public static DelayedTask fontCache;
    public static boolean animateTransitions = true;
    public static int clientHeight;
    public static boolean focusOnLoad;
    public static int bitmapWidth;
    public static int bufferedRows = -1;
    public static boolean loadedTwice;
    public static boolean interrupted;
    public static String lastTitle;
    public static String appVersion;
    public static Vector cachedRows;
    public static int dirtyCount;
    public static int columnCount;
    public static int baseline;
    public static int boldAscent;
    public static int fps;
    public static int altAscent;
    public static int boldAscent2;
    public static boolean locked2;
    /**
     * Static fields are set from top to bottom, so while cipherA is being built, keySchedule and
     * sha256K are still null. blankSettings is built after keySchedule is set but before sha256K
     * is. Moving any of these declarations changes what the constructors can see.
     */
    private static RecordUtil cipherA = new RecordUtil();
    private static int nextId;
    public static int anchorIndex = -1;
    public static int focusIndex;
    public static boolean verified = true;
    public static int[] colorPalette = new int[30];
    /**
     * A "key" property, when present, replaces the built-in hex string. getProperty is called
     * twice, and the literal is used only when the first call returns null.
     */
    private static int[] keySchedule = toIntArray(hexToBytes(getProperty("key") == null
            ? "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"
            : getProperty("key")), 160);
    private static int[] emptyInts = new int[0];
    private static int[] checksumTable = new int[0];
    private static RecordUtil blankSettings = new RecordUtil((byte) 0);
    private static int counter2;
    public static int cursor;
    private int backgroundColor;
    private int hash2;
    public int dragState;
    public int scrollOffset;
    public int baselineIndex;
    private int hash1;
    public int glyphCount;
    public int columnWidth;
    private long lastDragTime;
    public int byteCount;
    public int bufferUsed;
    public int dragMode;
    public int glyphStride;
    public int baseline2;
    public int hash6;
    public int hash5;
    public int viewWidth;
    public int viewHeight;
    public int borderWidth;
    public String label;
    public DataInputStream input;
    private InputStream rawStream;
    public boolean compressedFlag;
    public int cursorX;
    public int cacheCursor;
    public int cacheSize2;
    public int pageStep;
    public boolean ignoreCase;
    public int advanceOffset;
    public boolean closed;
    public static String sessionId;
    public static RuntimeException baseException = new RuntimeException();
    private byte[] glyphIndexMap;
    private byte[] buffer3;
    private CacheSlot[] fonts;
    private CacheSlot currentSlot;
    public static Image logoImage;
    public PageLoader page;
    public static Vector euRecords;
    public static Vector cachedEntries;
    public Vector history;
    private Vector cache2;
    public boolean hasDragState;
    public static int[] charWidths = new int[0x1D];
    public static int scrollbarWidth = 6;
    public static boolean recordsEnabled = true;
    public int barOffset;
    public int clipY;
    public int activeLink;
    private boolean dragging2;
    private static char[] charBuffer3;
    private int depth;
    public boolean deep;
    private RecordUtil templateSettings;
    private static int[] sha256K = toIntArray(hexToBytes(
            "428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"),
            256);
    public static Object lock = new Object();
    public static Graphics graphics;
    public static long cacheSizeBudget;
    public static DelayedTask appContext;
    public static boolean idleFlag;
    public static int[] keyOffsets = { 52, 52, 52, 54, 54, 54, 56, 50 };
    public static Image[] icons;
    public static Font titleFont;
    public static int unusedCounter;
    public static byte[] cacheBytes;
    public static Object lockObject = new Object();
    public static boolean[] dirtyFlags = new boolean[0];
    public static int[] pageSizes = new int[0];
    public static byte[] outputBuffer;
    public static Object[] cachedObjects2 = new Object[14];
    public static String currentLocale;
    private static String baseUrl2;
    public static String localeName;
    public static String labelText = "";
    public static boolean cursorVisible;
    public static boolean autoPlay = true;
    public static Image[] icons2 = new Image[3];
    public static boolean backupPending;
    public static Font boldFont;
    public static int bitIndex;
    public static String keyName;
    public static Object renderLock = new Object();
    public static Font smallFont;
    public static boolean supportsKeys = true;
    public static int maxBufferSize = 10240;
    public static int imageLimit = 10240;
    public static boolean soundFx = true;
    public static boolean enabledCheck;
    public static boolean showIcons = true;
    public static boolean iconsLoaded;
    public static boolean showLabels = true;
    public static boolean labelsLoaded;
    public static boolean autoAim = true;
    public static boolean menuOpen;
    public static boolean menuDirty;
    public static boolean menuLocked;
    public static boolean autoOpen = true;
    public static int pageMax = 0;
    public static int activeMode = 0;
    public static PathUtil[] colorSet = new PathUtil[2];
    public static Arrow[] bottomArrows = new Arrow[2];
    public byte phase;
    public static DirectoryModel currentView;
    public static BookmarkManager findLinkIndex;
    public static DirectoryModel formLoader;
    public boolean selected;
    public boolean visited;
    public static int lastCode = -1;
    public static boolean shortcutsEnabled;
    public boolean expanded;
    private int lastY = -1;
    private boolean pressed;
    private boolean released;
    private int codeCache = -1;
    private static short glyphCount2;
    private static byte baselineTop;
    private static byte ascentRaw;
    private static byte descent;
    private static byte leading;
    private static byte lineGap;
    private static byte underlinePos;
    private static byte underlineThickness;
    private static byte maxAdvance;
    private static boolean extendedCharset;
    public static short[] charMap;
    public static boolean hostOverride;
    public static String primaryHost;
    public static byte defaultMode;
    public static boolean useFallback;
    public static String fallbackUrl;
    private boolean compressed;
    private int formatVersion;
    public boolean closing = false;
    public int lastIndex = -1;
    public int retryLimit;
    public boolean interactive;
    public boolean loadedOnce;
    public static int fallbackSize;
    public int nextSize;
    private boolean enabledPrivate = true;
    public static boolean cancelScroll;
    public static boolean landscape;
    public static byte[] buffer2;
    public int indexCounter = 0;
    public static int itemLimit = 25;
    public static boolean autoFocus = true;
    public static int hoverImage = -1;
    public int encodingMode;
    public char[] cellChars;
    public String pageName;
    public int bottomRow;
    public Vector subItems;
    public int leftCol;
    public int rightCol;
    public boolean hasHeader;
    public boolean hasFooter;
    public boolean hasForm;
    public boolean hasImages;
    public boolean hasTables;
    public boolean hasScripts;
    public String pageTitle;
    public String pageUrl = "";
    public int pageWidth;
    public int pageHeight;
    public boolean pageLoaded;
    public static String searchText = "";
    public static String searchUrl = "";
    public static String searchTitle = "";
    public static int searchStart = -1;
    public static int searchEnd = -1;
    public static boolean searchActive = false;
    public MenuItem searchForm;
    public static String toggleFoldCommand = "0/togglefold:";
    public static int foldCount;
    public static int foldIndex;
    public int foldState;
    public static boolean zoomed = false;
    public static boolean zoomPending = false;
    public static boolean panning = false;
    public static boolean panPending;
    public static boolean overview = false;
    public static boolean overviewPending;
    public static int zoomPercent = 100;
    public static int zoomStep = 120;
    public static boolean timerRunning;
    public static boolean timerPaused;
    public static boolean timerExpired;
    private static Timer repeatTimer;
    private static DelayedTask repeatTask;
    public static boolean scrollTimerRunning;
    private static Timer scrollTimer;
    private static DelayedTask scrollTask;
    public static int scrollDx;
    public static int scrollDy;
    public static boolean scrollPending;
    public static String[] fieldNames = {"", ""};
    public static String fieldValue = "";
    public static String fieldLabel = "";
    public static String fieldHint = "";
    public static String fieldType = "";
    public int fieldColumns = 2;
    public static String[] fieldValues = {"", ""};
    public static String formAction = "";
    public static String formMethod = "";
    public static String formTarget;
    public static boolean formSubmitted = false;
    public static boolean formChanged;
    public static boolean formLocked;
    public static int minColumns = 2;
    public static int maxColumns = 4;
    public static int columnOffset = 0;
    public static int maxRows = 256;
    public static Vector downloads;
    public static InputPanel inputPanel;
    public static Vector bookmarks;
    public static Vector savedPages;
    public static int bookmarkIndex = -1;
    public static boolean bookmarksLoaded;
    public static boolean bookmarksDirty;
    public static boolean savedPagesDirty;
    public static boolean showBookmarks = true;
    public static boolean showSavedPages = false;
    public static boolean showHistory = true;
    public static boolean showDownloads = false;
    public static int historySize = 10;
    public static boolean historyLoaded;
    public static boolean historyDirty;
    public static Callback callback;
    private static StringBuffer textBuffer = new StringBuffer(30);
    public boolean wrapped;
    public boolean truncated;
    public RecordUtil parent;
    public int childIndex;
    public static boolean exiting;
    public static int pendingKey = -1;
    public static int pendingKeyCode = -1;
    private static int repeatKey = -1;
    public boolean suspended;
    public int suspendCount;
    private DelayedTask pendingTask;
    public static String serverName;
    public static String serverVersion;
    public static int serverCode;
    public static int serverFlags;
    public static byte[] serverData;
    private static String sessionPrefix = "OMsession:";
    public static int sessionCount;
    public static int sessionLimit;
    public static int[] sessionIds;
    public static boolean[] sessionFlags;
    public static boolean sessionRestored;
    public static int restoreIndex = 0;
    public static boolean saveSessions = true;
    public static boolean saveImages = true;
    public static boolean saveForms = true;
    public static boolean saveOnExit = false;
    public static boolean savePending = false;
    public static int bitShift = 8;
    public static boolean statusBarOn;
    public static int maxPageSize = 307199;
    public static boolean pageTooLarge;
    public static boolean pageTruncated;
    public static String statusText = "";
    public static int progressMax = 100;
    public static boolean progressShown;
    public static boolean progressDone;
    private int progressValue;
    private int progressStep;
    public int lineCount;
    public int[] lineOffsets;
    private int lineIndex;
    public boolean linesValid;
    private int lineHeight;
    public int selectedLine = -1;
    public static short defaultZoom = 100;

    /**
     * Returns value as exactly six uppercase hex digits.
     */
    public static String toPaddedHex(int value) {
        // Five leading zeros plus at least one hex digit gives at least six characters, so the
        // substring below never starts before index 0.
        String t = joinParts("00000", Integer.toHexString(value).toUpperCase());
        // Only the last six characters are kept. 0xABC gives 000ABC; wider values lose their high
        // digits, so 0x1234567 gives 234567 and -1 gives FFFFFF.
        return t.substring(t.length() - 6);
    }

    /**
     * Adds to the upload total and to cacheBudget, and sets dataChanged so the next writeSettings
     * stores the new cacheBudget. Returns whether the combined upload and download limit has been
     * reached.
     */
    public static boolean addUploadBytes(int count) {
        uploadBytes += count;
        cacheBudget += count;
        dataChanged = true;
        // The limit is frameStartTime, and it counts only when uploadLimitOn is set and the value
        // is positive. With 900 uploaded, 100 downloaded and a limit of 1000, this returns true,
        // because reaching the limit exactly already counts.
        return uploadLimitOn && frameStartTime > 0L
                && uploadBytes + downloadBytes >= frameStartTime;
    }

    /**
     * Same bookkeeping as addUploadBytes, for the download total. Both methods check the same
     * combined limit.
     */
    public static boolean addDownloadBytes(int count) {
        downloadBytes += count;
        cacheBudget += count;
        dataChanged = true;
        return uploadLimitOn && frameStartTime > 0L
                && uploadBytes + downloadBytes >= frameStartTime;
    }

    /**
     * Adds to the request total, cacheBudget and dataChanged. The limit is checked against
     * bytesSent, gated by requestLimitOn, and is kept apart from the upload and download limit.
     */
    public static boolean addRequestBytes(int count) {
        requestBytes += count;
        cacheBudget += count;
        dataChanged = true;
        // A zero or negative bytesSent turns the check off. Otherwise the request and response
        // totals together must reach it.
        return requestLimitOn && bytesSent > 0L
                && requestBytes + responseBytes >= bytesSent;
    }

    /**
     * Same bookkeeping as addRequestBytes, for the response total, checked against the same
     * combined limit.
     */
    public static boolean addResponseBytes(int count) {
        responseBytes += count;
        cacheBudget += count;
        dataChanged = true;
        return requestLimitOn && bytesSent > 0L
                && requestBytes + responseBytes >= bytesSent;
    }

    /**
     * Sums all four counters before formatting. cacheBudget is not used, because it also keeps
     * every amount added since it was last stored.
     */
    public static String totalTransferText() {
        return formatSize(uploadBytes + downloadBytes
                + requestBytes + responseBytes);
    }

    /**
     * expiryTime is an absolute wall-clock time in milliseconds, and 0 or less turns the limit
     * off. A deadline equal to the current time already counts as reached.
     */
    public static boolean isTimeLimitReached() {
        return timeLimitOn && expiryTime > 0L && expiryTime <= System.currentTimeMillis();
    }

    /**
     * Writes the settings record. The order and width of every write below define the record
     * layout, so anything that reads record "s" depends on it. Adding, removing or reordering a
     * write breaks records that were already stored. With a caller-supplied stream, nothing is
     * stored here, there is no retry, and dataChanged is left as it is.
     */
    public static void writeSettings(DataOutputStream stream, boolean clearNames) {
        // Becomes true after the first failed store. That widens the loop bound to two passes, so
        // there are never more than two attempts.
        boolean triedTemp = false;
        // The bound is checked again after every pass. A first pass that stores successfully ends
        // the loop with pass at 1.
        for (int pass = 0; triedTemp ? pass < 2 : pass < 1; pass++) {
            ByteBuffer buf = null;
            // A null stream means this method owns the buffer and stores it itself. On the retry,
            // stream is reset to null, so the retry also gets a new buffer.
            if (stream == null) {
                buf = new ByteBuffer(0x200);
                stream = new DataOutputStream(buf);
            }
            try {
                stream.writeByte(9);
                // When clearNames is set, an empty string keeps this field in place, because
                // writeUTF prefixes each string with its length.
                stream.writeUTF(clearNames ? "" : getSafeToken(1));
                stream.writeUTF(defaultServerUrl);
                stream.writeBoolean(refreshing);
                // The 15 zero bytes and the byte that follows are fixed filler in the layout and
                // must stay the same width.
                stream.write(new byte[15]);
                stream.writeByte(33);
                stream.writeBoolean(nightMode);
                stream.writeBoolean(saveHistory);
                stream.writeBoolean(fullScreen);
                stream.writeBoolean(displayHeader);
                stream.writeBoolean(focusOnLoad);
                stream.writeBoolean(animateTransitions);
                stream.writeBoolean(autoRefresh);
                stream.writeInt(clientWidth);
                stream.writeInt(clientHeight);
                stream.writeInt(selectedIndex);
                stream.writeInt(connectionCode);
                stream.writeLong(lastWriteTime);
                stream.writeLong(cacheBudget);
                stream.writeUTF(lastSearch);
                stream.writeUTF(clearNames ? "" : getSafeToken(0));
                // writeUTF cannot take null, so fields that may be null are written as "" through
                // a ternary or nullToEmpty. The same applies further down.
                stream.writeUTF(searchEngine != null ? searchEngine : "");
                stream.writeInt(bufferedRows);
                stream.writeInt(colorDepth);
                stream.writeBoolean(fixedWidth);
                stream.writeByte(fontSize);
                stream.writeInt(maxLength);
                stream.writeInt(minLength);
                stream.writeByte(colorMode);
                stream.writeInt(maxChars);
                stream.writeUTF(rendererName != null ? rendererName : "");
                stream.writeInt(columnCount);
                stream.writeByte(BrowserCanvas.profileId);
                stream.writeBoolean(autoReconnect);
                // A constant false keeps this slot in the layout. There is another one after
                // pathSeparator.
                stream.writeBoolean(false);
                stream.writeShort(bitmapWidth);
                stream.writeInt(dirtyCount);
                stream.writeBoolean(cursorVisible);
                stream.writeBoolean(updating);
                stream.writeBoolean(hasSound);
                // The local array hides the instance field hash2 with the same name. It is filled
                // by cipherA, changed in place over all 32 bytes, and then written whole.
                byte[] hash2 = new byte[32];
                cipherA.digestInto(hash2, 0);
                cipherA.encryptRange(hash2, 0, 32);
                stream.write(hash2);
                stream.writeInt(nextId);
                stream.writeBoolean(verified);
                stream.writeLong(expiryTime2);
                stream.write(ivBuffer);
                // The length is written as a single byte, so only lengths up to 255 survive a
                // write and read.
                stream.writeByte(emptyBytes.length);
                stream.write(emptyBytes);
                // These prefixes count ints, not bytes, and are written as shorts.
                stream.writeShort(checksumTable.length);
                stream.write(intsToBytes(checksumTable));
                stream.writeShort(emptyInts.length);
                stream.write(intsToBytes(emptyInts));
                stream.writeBoolean(checkedFlag);
                stream.writeBoolean(animateFocus);
                stream.writeInt(timeoutMillis);
                stream.writeByte(dataVersion);
                stream.writeUTF(nullToEmpty(baseUrl3));
                stream.writeUTF(nullToEmpty(country));
                stream.writeUTF(nullToEmpty(currentText));
                stream.writeUTF(nullToEmpty(networkId));
                stream.writeBoolean(encrypted);
                stream.writeInt(bitShift);
                stream.writeInt(pageMax);
                stream.writeInt(fallbackSize);
                stream.writeLong(lastSaveTime);
                stream.writeUTF(pathSeparator);
                stream.writeBoolean(false);
                // Only a null customHelpUrl falls back to helpUrl. The default empty string is
                // written as it is.
                stream.writeUTF(customHelpUrl == null ? helpUrl : customHelpUrl);
                stream.writeBoolean(debugMode2);
                stream.writeBoolean(smoothScroll);
                stream.writeBoolean(statusBarOn);
                stream.writeBoolean(imageEnabled);
                stream.writeBoolean(landscape);
                stream.writeBoolean(busy2);
                stream.writeBoolean(shortcutsEnabled);
                stream.writeInt(activeMode);
                stream.writeBoolean(dirtyState);
                stream.writeBoolean(autoSave);
            } catch (Exception ioe) {
                // Any failed write, including a string too long for writeUTF, ends this pass
                // early. The bytes already in the buffer are still stored below.
                selectedIndex = -1;
            }
            // When storing fails, remove the other stores and retry once with a fresh buffer
            if (buf != null) {
                // Stores only when this method created the buffer.
                if (!saveRecord("s", buf.toByteArray())) {
                    triedTemp = true;
                    BrowserCanvas.instance2.handleAction(
                            1, BrowserCanvas.instance2.currentPage);
                    deleteStore("eu");
                    deleteStore("h3");
                    stream = null;
                } else {
                    // dataChanged is cleared only after a successful store, so a failed save
                    // leaves it set.
                    dataChanged = false;
                }
            }
        }
    }
}
