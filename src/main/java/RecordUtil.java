import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.Connection;
import java.util.TimerTask;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Light;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.io.ByteArrayOutputStream;

/**
 * Holds app-wide settings and state, mostly in static fields shared by every caller. writeSettings
 * stores a fixed subset of these fields in the record named "s". The settings are stored as tagged
 * records: each load method reads fields in exactly the order its save method writes them, so a
 * field added, removed or moved on one side must change on the other too. Besides these and the
 * helpers for restoring and saving data, drawing bars and tooltips, and pulling text out of a
 * loaded page, an instance is the page view of one tab (BrowserCanvas.views).
 */
public final class RecordUtil {
    public static int grayColor = 0x999999;
    public static int customTextColor = 0;
    public static int accentColor = 0x55FF;
    public static boolean customBackground;
    public static boolean customTextOn;
    public static boolean currentMatchHighlight;
    public static boolean customColors;
    public static byte[] cachedBytes;
    public static boolean enabled3 = true;
    public static boolean active3 = true;
    public static boolean dirty = false;
    public static boolean dirty2 = false;
    public static boolean dataChanged = false;
    public static boolean loading = false;
    public static boolean taskListsChanged;
    public static boolean entriesChanged;
    public static boolean mainFoldToggled;
    public static String helpUrl = "http://help.example/faq/";
    public static String customHelpUrl = "";
    public static boolean debugMode2;
    public static boolean connectTimeouts = true;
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
    public static int settingValue10;
    public static int settingValue11;
    public static int currentMode = 0;
    public static boolean autoScroll = true;
    public static boolean settingFlag25;
    public static boolean fullscreen = true;
    public static boolean settingFlag8;
    public static boolean animated = true;
    public static boolean settingFlag3 = true;
    public static boolean debugMode;
    public static boolean settingFlag23 = true;
    public static boolean enabled = true;
    public static boolean busy;
    public static boolean cheatUsed;
    public static int repaintDelayMillis = 500;
    public static boolean showStatus = true;
    public static boolean showDebug = false;
    public static int repeatPressMillis = 100;
    public static int keyRepeatMillis = 50;
    public static boolean useCache = true;
    public static boolean keepAlive;
    public static boolean lowMemory;
    public static boolean settingFlag21 = true;
    private static boolean settingFlag22 = true;
    public static int settingValue8 = 32;
    public static String lockPassword;
    public static boolean passwordAtStart;
    public static boolean settingFlag31;
    public static long settingTime2;
    public static boolean settingFlag45;
    public static long frameStartTime;
    public static boolean uploadLimitOn;
    public static long settingTime3;
    public static long lastActivity;
    public static boolean timeLimitOn;
    public static boolean restoring;
    public Vector savedPages;
    public static int margin = 20;
    // Maximum number of items in the URL history list
    public static int historySize = 30;
    // saved pages are matched by address without the mode prefix "0/" or "1/" (BrowserCanvas.findSavedPage)
    public static boolean matchSavedByAddress;
    public static boolean snapshotPages;
    public static boolean persistentSnapshots;
    public static boolean enabledFlag = true;
    public static boolean showHelp = true;
    public static boolean allowWrap = true;
    public static boolean pollingOn;
    public static int maxItems2 = 10;
    public static boolean pressRepeatOn = true;
    public static int pressRepeatDelay = 1500;
    public static int fileSortField = 0;
    public static boolean fileSortDescending = false;
    public static int ftpSortField = 0;
    public static boolean skipIntro = false;
    public static int currentYear;
    public static String deviceInfo;
    public Hashtable iconCache;
    public String[] labels;
    public static boolean supportsRegionCopy;
    private static byte[] keyBytes;
    public static RecordUtil plainBitmapFont;
    public static char[] charBuffer = new char[0x200];
    private byte[] charOffsetsX;
    public PageLoader currentLoad;
    private int[] indexTable;
    private static byte[] regularWidths;
    private static byte[] emptyBytes = new byte[0];
    public static String rendererName = "classic3";
    public String text;
    private byte[] glyphWidths;
    public static MultiplexStream activeSession;
    private static byte[] hashBytes;
    public static long memoryCharged;
    public long elapsed;
    public char[] charBuffer2;
    private static long expiryTime2;
    public static DataOutputStream sessionOutput;
    public static long responseBytes = 0L;
    public static long requestBytes = 0L;
    public static long uploadBytes = 0L;
    public static long downloadBytes = 0L;
    public static long trafficTotal;
    public static boolean dirtyState;
    public static boolean busy2;
    public static long memoryBudget;
    public static int altBaseline;
    public static int maxWidth = 0x190;
    public static int baseRow;
    public static int invalidIndex = -2;
    public static int colorMode;
    public static int fontSize;
    private int loadCount;
    public static int textOffset;
    public static int pressTarget;
    public static int maxLinks = 1000;
    public static String[] serverUrls;
    // The server list is filled here; the socket address at index 2 is the default
    public static String defaultServerUrl = (serverUrls = new String[] {
            "http://server.example:80/", "http://203.0.113.68:80/",
            "socket://server.example:1080",
            "socket://203.0.113.68:1080" })[2];
    // Connection test of the server slots (DelayedTask 9 and 19): testStatus 1 while a run is
    // going, 2 when it ended, 3 to stop it; per slot a state and a testing flag; slotMask holds
    // the bits of the slots whose handshake has not returned yet.
    public static boolean testingConnections;
    public static int testStatus;
    public static int[] slotStates;
    public static boolean[] slotTesting;
    public static int slotMask;
    public static int serverSlot;
    public static int activeSlot = -1;
    public static long lastTestTime;
    public static boolean sameUrlAsPrevious;
    public static boolean skipSocketTests;
    public static boolean socketUsed;
    public static Object handshakeLock = new Object();
    public static boolean requestsDisabled;
    public static boolean exitOnRequest;
    public static String waitMessage;
    // The text DelayedTask 25 shows after its test request (set by nothing yet).
    public static String testReport;
    // Device family; 3 is one whose camera needs the permission set in the phone's settings
    public static int platform;
    // Media: the playback shown, its time limit in ms, the snapshot encoding (an index into
    // BrowserCanvas.snapshotEncodings), and two image-decoding choices of the device
    public static MediaManager activePlayback;
    public static int mediaTimeout = 300000;
    public static int snapshotFormat;
    public static boolean copyImageData;
    public static boolean nativeDecoding;
    public static int selectedIndex = -1;
    public static String searchEngine = "google";
    public static int connectionCode = -1;
    public static int deviceType = -1;
    private static String buildId;
    private RecordUtil cipher;
    public static RecordUtil receiveMac;
    public static int uiFontSize = 8;
    public static boolean hasAudio;
    public static boolean canCaptureVideo;
    public static boolean hasSound;
    public static RecordUtil boldBitmapFont;
    public static boolean done;
    public static RecordUtil receiveCipher;
    private MenuItem canvas;
    public PageLoader cache;
    public static boolean updating;
    public static RecordUtil sendMac;
    public static RecordUtil sendCipher;
    public static boolean commandAttached;
    public static boolean smoothScroll2;
    public static boolean cacheOnDisk;
    public static boolean memoryFromFreeHeap;
    public static boolean pendingReload;
    public static boolean reuseMemoryProbe;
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
    public static boolean fillMissesBottomRow;
    public static boolean decodeReportUrls;
    public static boolean showMenu;
    public static boolean showAddress;
    public static boolean isSelecting;
    public static boolean repeatNavigationKeys;
    public static boolean rememberPage;
    public static boolean compactLayout;
    public static boolean followLinks;
    public static boolean useDrawString;
    public static boolean scrollLocked;
    public static boolean hideCursor;
    public static boolean saveHistory;
    public static boolean bufferedPaint;
    public static boolean allowCookies;
    public static boolean allowScripts;
    public static String appName;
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
    public static boolean boldIsPlain;
    public static boolean dropOtherPageCaches;
    public static boolean editing;
    public boolean needsRepaint;
    public boolean cachedValid;
    public boolean scrollbarShown;
    public boolean hasFocus;
    public static int maxLength = -1;
    private static int[] pixelBuffer;
    public static int minLength = -1;
    public static int maxChars = -1;
    public static boolean trusted;
    public static int[] palette;
    public static int[] colorIndexes;
    private static boolean checkedFlag;
    public int historyIndex;
    public static boolean bitmapFontOn;
    public static byte bitmapFontSource;
    public static boolean refreshing;
    public static final String[] authTokens = new String[3];
    public static String lastSearch = "";
    public Object[] cachedObjects;
    public static int maxProbeChunks = 256;
    private static byte[] iconBytes = new byte[32];
    public static Graphics defaultGraphics;
    private static byte[] ivBuffer = new byte[16];
    public MenuItem openSelect;
    public static int clockOffsetHours;
    public static boolean autoRefresh;
    public static boolean errorFlag;
    private static byte[] boldWidths;
    private static String[] strings;
    public static boolean nightMode;
    public boolean sessionOpen;
    public static boolean settingFlag38;
    public static boolean settingFlag40 = true;
    public static boolean busy3;
    public String lastMessage;
    private static boolean displayHeader = true;
    public static DelayedTask sessionTask;
    public static boolean animateTransitions = true;
    public static int clockOffsetMinutes;
    public static boolean focusOnLoad;
    public static int bitmapWidth;
    public static int bufferedRows = -1;
    public static boolean loadedTwice;
    public static boolean interrupted;
    public static String lastTitle;
    public static String appVersion;
    public static Vector searchEngines;
    public static int dirtyCount;
    public static int searchEngineIndex;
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
     * The built-in key that verifies the server key's signature (checkLicense). No property or
     * other outside value can replace it.
     */
    private static int[] keySchedule = bytesToInts(hexToBytes(
            "c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b"
            ), 160);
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
    private InputStream rawInput;
    public boolean compressedFlag;
    public int cursorX;
    public int cacheCursor;
    public int focusOffset;
    public int pageStep;
    public boolean ignoreCase;
    public int advanceOffset;
    public boolean closed;
    public static String sessionId;
    public static RuntimeException baseException = new RuntimeException();
    // Glyph cache
    private byte[] glyphIndexMap;
    private byte[] buffer3;
    private CacheSlot[] fonts;
    private CacheSlot currentSlot;
    public static Image logoImage;
    public PageLoader page;
    public static Vector typedAddresses;
    public static Vector visitedPages;
    public Vector history;
    private Vector linkAreas;
    public boolean hasDragState;
    public static int[] charWidths = new int[0x1D];
    public static int scrollbarWidth = 6;
    public static boolean scaleScrollbar = true;
    public int barOffset;
    public int clipY;
    public int activeLink;
    private boolean thumbDragged;
    private static char[] lineChars;
    private int depth;
    public boolean deep;
    private RecordUtil templateSettings;
    private static int[] sha256K = bytesToInts(hexToBytes(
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
    public static Object sessionLock = new Object();
    // The monitor a ProgressView caller waits on until its worker has shown the hint
    public static Thread sharedLock = new Thread();
    public static boolean[] dirtyFlags = new boolean[0];
    public static int[] pageSizes = new int[0];
    public static byte[] outputBuffer;
    public static Object[] cachedObjects2 = new Object[14];
    public static String currentLocale;
    private static String baseUrl2;
    public static String productName;
    public static String labelText = "";
    public static boolean cursorVisible;
    public static boolean refreshPending = true;
    public static Image[] icons2 = new Image[3];
    public static boolean backupPending;
    public static Font boldFont;
    public static int bitIndex;
    public static String sessionAddress;
    public static Object renderLock = new Object();
    public static Font smallFont;
    public static boolean supportsKeys = true;
    public static int editorMaxSize = 10240;
    public static int editorPageSize = 10240;
    // Text editing of a page (ListHandler.showContent): the whole page without the size cut, the
    // current line only of a wrapped page, and two optional command sets of the edit box.
    public static boolean allowFullText;
    public static boolean singleLineEdit;
    public static boolean extraCommandEnabled;
    public static boolean commandPairEnabled;
    public static boolean soundFx = true;
    public static boolean enabledCheck;
    public static boolean predictiveText = true;
    public static boolean extraFlag5;
    public static boolean extraFlag6 = true;
    public static boolean extraFlag7;
    public static boolean extraFlag8 = true;
    public static boolean extraFlag12;
    public static boolean extraFlag9;
    public static boolean extraFlag10;
    public static boolean insertAtCursor = true;
    public static int pageMax = 0;
    public static int activeMode = 0;
    public static PathUtil[] filePanels = new PathUtil[2];
    public static FileAccess[] fileBackends = new FileAccess[2];
    public byte phase;
    public static DirectoryModel bookmarkModel;
    public static BookmarkManager bookmarkTransfer;
    public static DirectoryModel templateModel;
    public boolean flagBS;
    public boolean flagBU;
    public static int settingValue9 = -1;
    public static boolean shortcutsEnabled;
    public boolean expanded;
    private int lastY = -1;
    private boolean linkMarked;
    private boolean suppressTooltip;
    private int codeCache = -1;
    private static short fontGlyphCount;
    private static byte baselineTop;
    private static byte regularAscent;
    private static byte boldSpacing;
    private static byte regularSpacing;
    private static byte boldExtent;
    private static byte regularExtent;
    private static byte boldCount;
    private static byte regularCount;
    // Whether the font holds the German umlaut glyphs.
    private static boolean extendedCharset;
    // Character map
    public static short[] codePageMap;
    public static boolean hostOverride;
    public static String primaryPath;
    public static byte defaultMode;
    public static boolean useFallback;
    public static String fontPath;
    private boolean compressed;
    private int formatVersion;
    public boolean closing = false;
    public int lastIndex = -1;
    public int slotIndex;
    // View state the canvas keeps on each view.
    public boolean commandPending;
    public int selectedOption;
    public MenuItem pendingPage;
    public boolean formEditing;
    public int savedFocus;
    public boolean editCommitted;
    public int actionType;
    public boolean selecting;
    public boolean readingCookies;
    public boolean restoreOnBack;
    public boolean busyIconShown;
    public boolean flagCD;
    public boolean flagCE;
    public boolean focusRestored;
    public int animIndex = -1;
    public long loadStartTime;
    public boolean atStart;
    // The rotation the view was laid out for.
    public int layoutRotation;
    public boolean repaintLink;
    public int selection;
    public Object pendingRequest;
    // Saved-page state: the layout to return to, and while a saved page is parsed again its index
    // in the view's list (-1 when none).
    public int layoutOffset;
    public int restoringIndex = -1;
    public boolean interactive;
    public boolean loadedOnce;
    public static int fallbackSize;
    public int backOption;
    private boolean enabledPrivate = true;
    public static boolean cancelScroll;
    public static boolean landscape;
    public static byte[] slideSteps;
    public int transferState = 0;
    public static int itemLimit = 25;
    public static boolean settingFlag28 = true;
    public static int hoverImage = -1;
    public int encodingMode;
    public char[] cellChars;
    // Set when an image of the page was picked from the image list
    public boolean imageSelected;
    // While set (and the page's loader runs) DelayedTask 28 keeps repainting the view
    public boolean animating;
    // Set while a screen opened from this page (editor, media) is to give way to the canvas
    public boolean returnToCanvas;
    // 2 while the page shows the progress of a media item (DelayedTask 29 repaints it)
    public int mediaState;
    public String pageName;
    public int bottomRow;
    public Vector subItems;
    public int leftCol;
    public int rightCol;
    public boolean hasHeader;
    public boolean hasFooter;
    public boolean hasForm;
    public boolean findHighlightAll;
    public boolean findMatchCase;
    public boolean findWholeWord;
    public String findWord;
    public String pageUrl = "";
    public int pageWidth;
    public int pageHeight;
    public boolean pageLoaded;
    public static String searchText = "";
    public static String linkUrl = "";
    public static String searchTitle = "";
    public static int searchStart = -1;
    public static int searchEnd = -1;
    public static boolean bookmarksBackToFiles = false;
    public MenuItem searchForm;
    public static String foldPrefix = "0/togglefold:";
    public static int scrollX;
    public static int defaultStorageType;
    public int foldState;
    public static boolean zoomed = false;
    public static boolean zoomPending = false;
    public static boolean hasDeviceControl = false;
    public static boolean hasSiemensLight;
    public static boolean hasSiemensGraphics = false;
    public static boolean useLcduiLight;
    public static int lightLevel = 100;
    public static int lightDurationSec = 120;
    public static boolean lightControl;
    public static boolean refreshLights;
    public static boolean lightWasOn;
    private static Timer lightTimer;
    private static DelayedTask lightOffTask;
    public static boolean lightOn;
    private static Timer cleanupTimer;
    private static DelayedTask cleanupTask;
    public static int scrollDx;
    public static int storageType;
    public static boolean useRecordStores;
    /**
     * CacheSlot 0 is stored in the basic settings block, slot 1 only in the extended block.
     */
    public static String[] autofillValues = {"", ""};
    public static String accountName = "";
    public static String accountPassword = "";
    public static String fieldHint = "";
    public static String fieldType = "";
    public int fileListMode = 2;
    public static String[] fieldValues = {"", ""};
    public static String formAction = "";
    public static String formMethod = "";
    public static String formTarget;
    public static boolean flagAH = false;
    public static boolean flagCX;
    public static boolean flagCY;
    public static int extraValue1 = 2;
    public static int hexBytesPerRow = 4;
    public static int hexCharColumn = 0;
    public static int maxRows = 256;
    public static Vector downloads;
    public static Vector bookmarks;
    public static Vector historyLog;
    public static int pendingIndex = -1;
    public static boolean choosingAccount;
    public static boolean bookmarksDirty;
    public static boolean flagB;
    public static boolean confirmExit2 = true;
    public static boolean flagCD2 = false;
    public static boolean flagCE2 = true;
    public static boolean flagCF2 = false;
    public static int historyLimit = 10;
    public static boolean flagCG2;
    public static boolean flagCH2;
    public static ListHandler contentViewer;
    private static StringBuffer buffer = new StringBuffer(30);
    public boolean flagCI2;
    public boolean ignoreTemplatePick;
    public RecordUtil previousView;
    public int childIndex;
    public static boolean exiting;
    public static int anchorY = -1;
    public static int rowY = -1;
    private static int lastIndexValue = -1;
    public boolean autoBackup;
    public int backupIntervalSec;
    private DelayedTask backupTask;
    public static String serverName;
    public static String serverVersion;
    public static int serverCode;
    public static int serverFlags;
    public static byte[] keyBlob;
    private static String sessionHeader = "OMsession:";
    public static int hotkeyMode;
    public static int keyTableSize;
    public static int[] keyTable;
    public static boolean[] hsFlags;
    public static boolean settingFlag34;
    public static int settingValue3 = 0;
    public static boolean settingFlag14 = true;
    public static boolean settingFlag16 = true;
    public static boolean settingFlag15 = true;
    public static boolean settingFlag13 = false;
    public static boolean settingFlag41 = false;
    public static int bitShift = 8;
    public static boolean statusBarOn;
    public static int maxBytes = 307199;
    public static boolean flagCT2;
    public static boolean extraFlag11;
    public static String statusText = "";
    public static int progressMax = 100;
    public static boolean progressShown;
    public static boolean extraFlag13;
    private int progressValue;
    private int progressStep;
    public int lineCount;
    public int[] lineOffsets;
    private int lineIndex;
    public boolean linesValid;
    private int lineHeight;
    public int colorSlot = -1;
    public static short defaultZoom = 100;
    public static String homeUrl;
    public static String deviceId = null;
    public static String  locale        = null;
    public static boolean pageReady     = false;
    public static boolean hasCache     = true;
    public static long    nextRun          = 0L;
    private int linesPerView;
    public int firstLine;
    public int[] lineStarts;
    private int chunkSize;
    public int backgroundColorIndex;
    public static Config ftpPanel;
    public static boolean codePage = false;
    public static BookmarkManager handler;
    public static Vector ftpAccounts;
    public static boolean settingFlag20;
    private static boolean bookmarkListLoaded;
    public static BrowserCanvas controller;
    public boolean laidOut;
  public static boolean asyncLoad;
  public static boolean debugLog = false;
  public static boolean touchMode;
    public static byte language;
    public static boolean connected;
    // Settings and state the canvas keeps here.
    public static boolean bonusEnabled;
    public static boolean enableNet;
    public static boolean startFullScreen;
    public static boolean bottomBarShown;
    public static boolean headerShown;
    public static boolean flagCP2;
    public static boolean headerAlwaysShown;
    public static boolean fakeStoreSaved;
    public static boolean flagCA2;
    public static byte counterB;
    public static boolean loadingImage;
    // Screen width and height as last read from the canvas (getRotatedWidth/Height start from them).
    public static int screenWidth;
    public static int screenHeight;
    // Text of the focused link kept per page kind, and per file-manager phase.
    public static String textD;
    public static String textE;
    public static String textF;
    public static String textG;
    public static String[] defaults = new String[2];
    public static String savedKeyboardText;
    public static String viewSelection;
    public static String formSelection;
    public static int cachedEntryIndex = -1;
    public static String bookmarkText;
    public static String firstInput = "";
    public static String secondInput = "";
    public static boolean altOpen;
    public static boolean rawOpen;
    public static boolean selectionToggle;
    public static boolean ftpSortDescending;
    public static boolean persistOption;
    public static boolean extendedMode;
    public static boolean backOnRightSoft;
    public static boolean liveUpdate;
    public static boolean skipSave;
    public static boolean keyMode;
    public static boolean privateMode;
    public static boolean settingsDirty;
    public static boolean pluginArgument;
    public static int selectedDownload = -1;
    public static boolean confirmStop;
    public static int pendingAction;
    // The screen that asks before a stop while confirmStop is set (set by nothing yet).
    public static Displayable screens;
    public static String lastLink;
    public static boolean contextOpen;
    public static boolean tabsEnabled;
    public static boolean multiTab;
    public static boolean unlockRequired;
    public static String password;
    public static boolean startupLock;
    public static int[] labelIds;
    public static int labelOffset;
    public static boolean confirmSaved;
    public static String defaultSource = "";
    public static int activeActionIndex = -1;
    public static byte[][] resources = new byte[3][];
    public static boolean resumed;
    public static boolean softBarVisible;
    public static boolean animationGuard;
    public static long animationDelay;
    public static boolean slowDevice;
    public static boolean showTitleBar;
    public static int titleMode;
    public static RecordStore recordStore;
    public static boolean useIcons;
    public static boolean hideHistoryMarks;
    public static boolean useCommands;
    public static int softkeyPadding;
    public static boolean toolsCommandEnabled;
    public static boolean navigationCommandsEnabled;
    public static boolean titleTickerEnabled;
    public static int pollIntervalMinutes;
    public static boolean recordHistory;
    // Status line of the focused item (BrowserCanvas.updateStatus).
    public static int itemNumber = -1;
    // Whether the focused item's text reads "true", on pages with forceStatus.
    public static boolean statusValue;
    public static String titleText = "";
    public static String subtitleText = "";
    public static int savedLeftWidth;
    public static int savedRightWidth;
    // Progress of a sync or an update in parts, drawn in the soft-key bar.
    public static boolean syncing;
    public static int syncProgress;
    public static String[] updateParts;
    public static int updatePartIndex;
    public static int lastUpdatePartIndex;
    public static long updatePartStartTime;
    public static Object activeDownload;
    public static PageLoader activeLoader;
    public static int markStart = -1;
    public static int markEnd = -1;
    public static boolean keepHistory;
    public static Object lastRequest;
    public static Object lastResponse;
    public static boolean keepResources;
    public static Object activePopup;
    public static Image[] sharedImages = new Image[2];
    public static Object sharedBuffer;
    public static Object[] sharedSprites = new Object[2];
    public static boolean cleared;
    public static long selectedDate;
    public static boolean hintsDisabled;
    public static boolean secretToggle;
    public static boolean blockingFlag;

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
     * Adds to the upload total and to trafficTotal, and sets dataChanged so the next writeSettings
     * stores the new trafficTotal. Returns whether the combined upload and download limit has been
     * reached.
     */
    public static boolean addUploadBytes(int count) {
        uploadBytes += count;
        trafficTotal += count;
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
        trafficTotal += count;
        dataChanged = true;
        return uploadLimitOn && frameStartTime > 0L
                && uploadBytes + downloadBytes >= frameStartTime;
    }

    /**
     * Adds to the request total, trafficTotal and dataChanged. The limit is checked against
     * bytesSent, gated by requestLimitOn, and is kept apart from the upload and download limit.
     */
    public static boolean addRequestBytes(int count) {
        requestBytes += count;
        trafficTotal += count;
        dataChanged = true;
        // A zero or negative bytesSent turns the check off. Otherwise the request and response
        // totals together must reach it.
        return settingFlag45 && settingTime2 > 0L
                && requestBytes + responseBytes >= settingTime2;
    }

    /**
     * Same bookkeeping as addRequestBytes, for the response total, checked against the same
     * combined limit.
     */
    public static boolean addResponseBytes(int count) {
        responseBytes += count;
        trafficTotal += count;
        dataChanged = true;
        return settingFlag45 && settingTime2 > 0L
                && requestBytes + responseBytes >= settingTime2;
    }

    /**
     * Sums all four counters before formatting. trafficTotal is not used, because it also keeps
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
        return timeLimitOn && settingTime3 > 0L && settingTime3 <= System.currentTimeMillis();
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
                stream.writeInt(clockOffsetHours);
                stream.writeInt(clockOffsetMinutes);
                stream.writeInt(selectedIndex);
                stream.writeInt(connectionCode);
                stream.writeLong(memoryBudget);
                stream.writeLong(trafficTotal);
                stream.writeUTF(lastSearch);
                stream.writeUTF(clearNames ? "" : getSafeToken(0));
                // writeUTF cannot take null, so fields that may be null are written as "" through
                // a ternary or nullToEmpty. The same applies further down.
                stream.writeUTF(searchEngine != null ? searchEngine : "");
                stream.writeInt(bufferedRows);
                stream.writeInt(uiFontSize);
                stream.writeBoolean(bitmapFontOn);
                stream.writeByte(fontSize);
                stream.writeInt(maxLength);
                stream.writeInt(minLength);
                stream.writeByte(colorMode);
                stream.writeInt(maxChars);
                stream.writeUTF(rendererName != null ? rendererName : "");
                stream.writeInt(searchEngineIndex);
                stream.writeByte(BrowserCanvas.lineCount);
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
                // by cipherA, fed back into cipherA, and then written whole.
                byte[] hash2 = new byte[32];
                cipherA.writeDigest(hash2, 0);
                cipherA.appendBytes(hash2, 0, 32);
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
                if (!saveRecordStore("s", buf.toByteArray())) {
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

    // Static settings fields, the buffer-size and memory-budget logic, UTF-8 and URL helpers,
    // size formatting, text truncation, and the load routines for the settings record.
    // Members used here but declared in other parts of this class:
    //   public static String[] serverUrls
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
        emptyInts = new int[0];
        keyBytes = null;
        // iconBytes must hold at least 16 bytes, since ivBuffer is refilled from its first 16.
        System.arraycopy(iconBytes, 0, ivBuffer, 0, 16);
    }

    public static void writeRecordBlock(int index) {
        byte[] rec = intToBytes(index);
        cipherA.appendBytes(rec, 0, rec.length);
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
    
    // The bytes 0x80-0xBF of the Windows-1251 code page, which the glyph table of mapChar follows
    // (0xC0-0xFF are U+0410-U+044F, below 0x80 ASCII).
    private static final String cp1251High =
            "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F"
            + "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F"
            + "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407"
            + "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

    // One byte of the code page as a character
    public static char decodeByte(int b) {
        b &= 0xff;
        if (b >= 0xc0) {
            return (char) (b + 0x350);
        }
        return b >= 0x80 ? cp1251High.charAt(b - 0x80) : (char) b;
    }

    // Each char's low byte read as a code-page byte
    public static String decodeBytes(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            sb.append(decodeByte(s.charAt(i)));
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
                    // charset and handed to decodeBytes.
                    if (clen<ilen/2)
                        sb.append(RecordUtil.decodeBytes(new String(in,0,ilen)));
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
        // The fraction is the remainder in hundredths of the unit, from 0 to 99, with no
        // rounding. For example, 1536 bytes gives 1, remainder 512, and "1,50" followed by the
        // unit entry.
        long f = (bytes%1024)*100/1024;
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
        if (stringWidth(f, tstr, forceBold)<=w) return tstr;
        w -= stringWidth(f, ellipsis, forceBold);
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
            RecordUtil.bitmapFontOn = dis.readBoolean();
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
        pageMax = memoryBudget > 2000000L ? 40000 : memoryBudget > 1000000L ?
                20000 : memoryBudget > 500000L ? 10000 : 5000;
        activeMode = pageMax/3;
    }

    // The steps of the page slide (BrowserCanvas.slidePage): each entry divides the width
    // into the next step. A slow device slides in two steps instead of four.
    public static void initScrollSteps() {
        slideSteps = slowDevice ? new byte[] {2, 2} : new byte[] {4, 4, 4, 4};
    }
    
    public static void updateMemoryBudget(boolean forceUpdate) {
        gcAndPause();
        // While selecting, the budget is fixed at 1000000 without probing.
        if (isSelecting) {
            memoryBudget=1000000;
            return;
        }
        if (memoryFromFreeHeap) {
            Runtime t = Runtime.getRuntime();
            // Free memory times 10/8. For example, 800000 free gives 1000000.
            memoryBudget = t.freeMemory()*10;
            memoryBudget = memoryBudget>>3;
            return;
        }
        // A positive earlier result is reused unless forced or unless reuseMemoryProbe is off.
        if (!forceUpdate) {
            if (reuseMemoryProbe && memoryBudget >0) {
                return;
            }
        }
        Vector buf = new Vector(maxProbeChunks);
        int size = 0;
        final int chunkSize = 8*1024;
        gcAndPause();
        // allocate 8 KB chunks until memory runs out or maxProbeChunks chunks are held
        try {
            do {
                buf.addElement(new byte[chunkSize]);
                size++;
            } while (buf.size()<maxProbeChunks);
        } catch (Throwable t) {
        } finally {
            gcAndPause();
        }
        // With the default maxProbeChunks of 256 this is at most 4 + 256 * 8192 = 2097156.
        memoryBudget = 4+(size*chunkSize);
    }
    
    public static boolean clampBufferSizes() {
        boolean changed = false;
        // The Page object is discarded. Page.sizeLimit is read right after it is built.
        new Page("", "", editorMaxSize, editorPageSize, 0, null);
        if (editorMaxSize>Page.sizeLimit) {
            editorMaxSize = Page.sizeLimit;
            changed = true;
        }
        // This runs after editorMaxSize is clamped, so editorPageSize is compared with the final
        // value.
        if (editorPageSize>editorMaxSize) {
            editorPageSize = editorMaxSize;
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
            // The stored server takes every slot of the list the connection test walks.
            for (int i = 0; i < serverUrls.length; i++)
                serverUrls[i] = defaultServerUrl;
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
            clockOffsetHours = ((DataInputStream) dis).readInt();
            clockOffsetMinutes = ((DataInputStream) dis).readInt();
            selectedIndex = ((DataInputStream) dis).readInt();
            connectionCode = ((DataInputStream) dis).readInt();
            memoryBudget = ((DataInputStream) dis).readLong();
            trafficTotal = ((DataInputStream) dis).readLong();
            lastSearch = ((DataInputStream) dis).readUTF();
            authTokens[0] = ((DataInputStream) dis).readUTF();
            String engine = ((DataInputStream) dis).readUTF();
            boolean oldEngine = (engine == null || engine.equals("yahoo-m")) ? true : false;
            if (!oldEngine) searchEngine = engine;
            bufferedRows = ((DataInputStream) dis).readInt();
            uiFontSize = ((DataInputStream) dis).readInt();
            bitmapFontOn = ((DataInputStream) dis).readBoolean();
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
            searchEngineIndex = ((DataInputStream) dis).readInt();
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
            cipherA.appendBytes(data, 0, data.length);
            // A stored true gives 0 and a stored false gives 80.
            focusIndex = ((DataInputStream) dis).readBoolean() ? 0 : 80;
            expiryTime2 = ((DataInputStream) dis).readLong();
            ((DataInputStream) dis).readFully(ivBuffer);
            ((DataInputStream) dis).readFully(emptyBytes = new byte[((DataInputStream) dis).readUnsignedByte()]);
            ((DataInputStream) dis).readFully(data = new byte[((DataInputStream) dis).readUnsignedShort()<<2]);
            checksumTable = bytesToInts(data, data.length);
            ((DataInputStream) dis).readFully(data = new byte[((DataInputStream) dis).readUnsignedShort()<<2]);
            RecordUtil.emptyInts = bytesToInts(data, data.length);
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
            statusBarOn = ((DataInputStream) dis).readBoolean();
            imageEnabled = ((DataInputStream) dis).readBoolean();
            landscape = ((DataInputStream) dis).readBoolean();
            busy2 = ((DataInputStream) dis).readBoolean();
            shortcutsEnabled = ((DataInputStream) dis).readBoolean();
            activeMode = ((DataInputStream) dis).readInt();
            dirtyState = ((DataInputStream) dis).readBoolean();
            autoSave = ((DataInputStream) dis).readBoolean();

        } catch (Exception e) {
             resetCipherState();
        }
        // This runs only after a complete read or a caught failure. The early returns above skip
        // it, so bitmapFontOn may stay set in offline mode.
        if (RecordUtil.offlineMode) {
            RecordUtil.bitmapFontOn = false;
        }
    }

	public static void initBitmapFonts() {
		// A nonzero bitmapFontSource creates both stores. A failure during setup turns off
		// bitmapFontSource and bitmapFontOn; a zero bitmapFontSource drops both stores.
		if (bitmapFontSource != 0) {
			try {
				if (plainBitmapFont == null)
					plainBitmapFont = new RecordUtil(false);
				if (boldBitmapFont == null)
					boldBitmapFont = new RecordUtil(true);
				if (defaultMode != 0)
					loadCodePageMap(null, defaultMode, null);
			} catch (Exception e) {
				bitmapFontOn = false;
				bitmapFontSource = 0;
			}
		} else {
			plainBitmapFont = null;
			boldBitmapFont = null;
		}
		gcAndPause();
	}

	/**
	 * Also returns false when the store does not exist.
	 */
	public static boolean deleteStore(String s) {
		try {
			RecordStore.deleteRecordStore(s);
			return true;
		} catch (Throwable _ex) {
			return false;
		}
	}

	public static void writeShort(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >>> 8);
		data[offset + 1] = (byte) value;
	}

	private static void writeInt(int i, byte abyte0[], int j) {
		abyte0[j] = (byte) (i >> 24);
		abyte0[j + 1] = (byte) (i >>> 16);
		abyte0[j + 2] = (byte) (i >>> 8);
		abyte0[j + 3] = (byte) i;
	}

	public static int readShort(byte[] data, int offset) {
		// The result is sign-extended through the short cast: bytes 0xFF 0xFE give -2, not 65534.
		return (short) (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
	}

	/**
	 * Big-endian: bytes 01 02 03 04 give 0x01020304.
	 */
	public static int readInt(byte data[], int offset) {
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
				+ ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
	}

	private static byte[] padToBuffer(byte[] data) {
		// Shorter arrays are copied into a zero-filled array of baseRow bytes; longer ones are
		// returned as the same instance.
		if (data.length < baseRow) {
			byte[] padded = new byte[baseRow];
			System.arraycopy(data, 0, padded, 0, data.length);
			return padded;
		} else {
			return data;
		}
	}

	private static void appendHex(StringBuffer stringbuffer, int i) {
		stringbuffer.append('%');
		// Pads to two hex digits: 10 gives "%0a".
		if (i < 16) {
			stringbuffer.append('0');
		}
		stringbuffer.append(Integer.toHexString(i));
	}

	private static void appendIfSafe(StringBuffer stringbuffer, String s) {
		if (isNotEmptyString(s)) {
			stringbuffer.append(s);
		}
	}

	public static final String joinParts(String s) {
		return joinParts("", s, null, null, null, null);
	}

	public static final String joinParts(String s, String s1) {
		return joinParts(s, s1, null, null, null, null);
	}

	public static final String joinParts(String s, String s1, String s2) {
		return joinParts(s, s1, s2, null, null, null);
	}

	public static final String joinParts(String s, String s1, String s2,
			String s3) {
		return joinParts(s, s1, s2, s3, null, null);
	}

	public static final String joinParts(String s, String s1, String s2,
			String s3, String s4) {
		return joinParts(s, s1, s2, s3, s4, null);
	}

	public static final String joinParts(String s, String s1, String s2,
			String s3, String s4, String s5) {
		// Parts that isSafeChar rejects are dropped silently; the shorter overloads fill the
		// unused slots with null.
		StringBuffer stringbuffer = new StringBuffer();
		appendIfSafe(stringbuffer, s);
		appendIfSafe(stringbuffer, s1);
		appendIfSafe(stringbuffer, s2);
		appendIfSafe(stringbuffer, s3);
		appendIfSafe(stringbuffer, s4);
		appendIfSafe(stringbuffer, s5);
		return stringbuffer.toString();
	}

	public static Object searchEngineField(int i, int type) {
		// Out-of-range rows and null rows give null; type is not range-checked.
		if (searchEngines == null || i < 0 || i >= searchEngines.size()) {
			return null;
		}
		Object aobj[] = (Object[]) searchEngines.elementAt(i);
		if (aobj == null) {
			return null;
		}
		return aobj[type];
	}

	private static RecordUtil bitmapFontFor(Font font) {
		// Bold fonts use boldBitmapFont; all other fonts use plainBitmapFont.
		if (font.isBold()) {
			return boldBitmapFont;
		}
		return plainBitmapFont;
	}

	public static final DataInputStream openStream(int i) throws IOException {
		DataInputStream datainputstream;
		// Bit 0x40 selects the "/v" resource; otherwise the entry comes from the cached record
		// bytes.
		if ((i & 0x40) != 0) {
			InputStream inputstream = openResourceStream((i & 0x40) != 0 ? "/v"
					: "/t");
			datainputstream = new DataInputStream(inputstream);
		} else {
			// Record 1 of store "r" is read once and cached for all later entries.
			if (hashBytes == null) {
				hashBytes = readRecord(1, "r");
			}
			if (hashBytes == null) {
				cursorVisible = false;
			}
			InputStream flashinputstream = new ByteArrayInputStream(hashBytes);
			datainputstream = new DataInputStream(flashinputstream);
		}
		seekEntry(i, datainputstream);
		return datainputstream;
	}

	/**
	 * Reads a table of unsigned-short offsets indexed by the low 6 bits of i. Each offset counts
	 * from the position just after the pair of shorts read. For example, with index 3 the shorts
	 * sit at bytes 6 and 8; if they hold 10 and 20, the length is 20+2-10=12 and the entry starts
	 * at byte 12+10=22.
	 */
	private static int seekEntry(int i, DataInputStream datainputstream)
			throws IOException {
		skipFully(datainputstream, 2 * (i & 0x3f));
		int j = datainputstream.readUnsignedShort();
		int k = (datainputstream.readUnsignedShort() + 2) - j;
		skipFully(datainputstream, j);
		return k;
	}

	private static InputStream openResourceStream(String s) {
		return Runtime.getRuntime().getClass().getResourceAsStream(s);
	}

	public static final void skipFully(InputStream inputstream, long l)
			throws IOException {
		for (; l > 0L; l -= inputstream.skip(l))
			;
	}

	public static final Object[] getRow(int idx) {
		if (bookmarkModel.entries != null) {
			return (Object[]) bookmarkModel.entries.elementAt(idx);
		}
		return null;
	}

	public static final String getStringEntry(int stringId) {
		// If loading fails or the version byte is not 1, strings stays null, so every call retries
		// the load and rebuilds baseUrl2 and currentLocale.
		if (strings == null) {
			DataInputStream datainputstream = null;
			try {
				datainputstream = openStream(65);
				if (1 == datainputstream.readByte()) {
					lastSearch = datainputstream.readUTF();
					// The count includes the entry skipped on the next line.
					strings = new String[datainputstream.readShort() - 1];
					datainputstream.readUTF();
					for (int i = 0; i < strings.length; i++) {
						strings[i] = datainputstream.readUTF();
					}
				}
				String[] astring = new String[strings.length];
				int totalLen = 0;
				for (int j = 0; j < strings.length; j++) {
					totalLen += strings[j].length();
				}

				char[] achar = new char[totalLen];
				int filled = 0;
				for (int k = 0; k < strings.length; k++) {
					strings[k].getChars(0, strings[k].length(), achar, filled);
					filled += strings[k].length();
				}

				// all entries share one backing string
				String mergedString = new String(achar);
				int offset = 0;
				for (int l = 0; l < strings.length; l++) {
					astring[l] = mergedString.substring(offset, offset
							+= strings[l].length());
				}

				strings = astring;
			} catch (Throwable throwable) {
			} finally {
				closeQuietly(datainputstream);
			}

			baseUrl2 = new StringBuffer(appName).append(" hifi")
					.append(appVersion.length() <= 0 ? ""
							: " ").append(appVersion).append(
							buildId.length() <= 0 ? "" : " ").append(buildId)
					.append(" v. 3.1.10423, 20080229 /mod v.3.12.12173, 20090508")
					.append(" [").append("PAGEPIC")
					.append(',').append("BACKLIGHT").append(',').append(
							"POINTER").append(',').append("MEDIA").append(',')
					.append("COLORS").append(',').append("CACHE_ON_DISK").append(
							',').append("FONTS").append(',')
					.append("EXTJPEG").append(',').append("FTP")
					.append(',')
					.append("JSR75").append(
							',').append("SIE2").append(',').append("MOTO1")
					.append(',').append("MOTO2").append(',').append("FFS")
					.append(']').toString();
			currentLocale = new StringBuffer(appName).append(
					"/3.1.10423/hifi/").append(appVersion).append('/').append(
					buildId).toString();
		}
		// Indexes past the table, or entries that are missing, give "?".
		return strings != null && stringId < strings.length
				&& strings[stringId] != null ? strings[stringId] : "?";
	}

	public static final byte[] readResource(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		try {
			if ((i & 0x40) != 0) {
				datainputstream = new DataInputStream(openResourceStream((i & 0x40) != 0 ? "/v" : "/t"));
				int j = seekEntry(i, datainputstream);
				obj = new byte[j];
				datainputstream.readFully(((byte[]) (obj)), 0, j);
			} else {
				if (hashBytes == null && (hashBytes = readRecord(1, "r")) == null) {
					cursorVisible = false;
				}
				// Same layout as seekEntry, applied to the cached bytes: the entry data starts at
				// k+4+l.
				int k = 2 * (i & 0x3f);
				int l = readShort(hashBytes, k);
				int record = (readShort(hashBytes, k + 2) + 2) - l;
				obj = new byte[record];
				System.arraycopy(hashBytes, k + l + 4, obj, 0, record);
			}
		} catch (Exception exception) {
			obj = null;
		} finally {
			closeQuietly(datainputstream);
		}
		return ((byte[]) (obj));
	}

	public static byte[] readRecord(int i, String s) {
		RecordStore recordstore = null;
		DataInputStream datainputstream = null;
		byte[] abyte0 = null;
		try {
			if (s != null) {
				recordstore = RecordStore.openRecordStore(s, true);
				abyte0 = recordstore.getRecord(i);
			} else {
				datainputstream = openStream(i);
				abyte0 = new byte[datainputstream.readUnsignedShort()];
				datainputstream.readFully(abyte0);
			}
			// packed data: 4-byte unpacked length, then the packed bytes
			if (s == null || (i == 1) && s.equals("r")) {
				int len = readInt(abyte0, 0);
				DecodingInputStream inputstream = new DecodingInputStream(new ByteArrayInputStream(abyte0, 4,
						abyte0.length - 4), (byte) 0);
				abyte0 = new byte[len];
				inputstream.read(abyte0, 0, len);
				inputstream.close();
			}
		} catch (Exception exception) {
		} finally {
			closeQuietly(datainputstream);
			closeQuietly(recordstore);
		}
		return abyte0;
	}

	public static int optionCode(String s) {
		if (s != null && s.length() > 2 && s.startsWith("o:")) {
			// Char 2 becomes the low byte and char 3 the high byte: "o:ab" gives 0x6261. Input
			// without the prefix, or "o:" alone, gives -1.
			return (s.length() > 3 ? s.charAt(3) << 8 & 0xff00 : 0) | s.charAt(2);
		}
		return -1;
	}

	private static byte[] intToBytes(int i) {
		byte[] abyte0 = new byte[4];
		abyte0[0] = (byte) (i >> 24);
		abyte0[1] = (byte) (i >> 16);
		abyte0[2] = (byte) (i >> 8);
		abyte0[3] = (byte) i;
		return abyte0;
	}

	public static final synchronized boolean saveRecordStore(String storeName,
			byte[] data) {
		RecordStore recordstore = null;
		// The old store is deleted first, so a failed write leaves no data behind. Null data
		// leaves an empty store and still returns true.
		deleteStore(storeName);
		try {
			recordstore = RecordStore.openRecordStore(storeName, true);
			if (data != null) {
				addEncodedRecord(recordstore, data);
			}
		} catch (Throwable _ex) {
			return false;
		} finally {
			closeQuietly(recordstore);
		}

		return true;
	}

	public static final synchronized int writeRecord(int recordId, byte[] data,
			String storeName, boolean replace) {
		if (replace) {
			deleteStore(storeName);
		}
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(storeName, true);
			// -1 appends a new record and returns its id. Otherwise record recordId is overwritten with
			// data zero-padded to at least baseRow bytes. Errors are swallowed, and the incoming
			// id is returned.
			if (recordId == -1) {
				recordId = addEncodedRecord(recordstore, data);
			} else {
				byte[] padded = padToBuffer(data);
				recordstore.setRecord(recordId, padded, 0, padded.length);
			}
		} catch (Exception _ex) {
		} finally {
			closeQuietly(recordstore);
		}
		return recordId;
	}

	public static void flushBuffer(boolean flushOutput) throws IOException {
		// The size must be counted before reset() clears the buffer.
		PageLoader
				.writeChunks(PageLoader.sharedBuffer.getBuffer(), 0,
						PageLoader.sharedBuffer
								.size());
		addResponseBytes(PageLoader.sharedBuffer
				.size());
		PageLoader.sharedBuffer.reset();
		if (flushOutput) {
			sessionOutput.flush();
		}
	}

	public static Image createRegion(Image image, int x, int y, int width,
			int height, int transform) {
		if (supportsRegionCopy) {
			// Only a 4-pixel-tall strip is copied, whatever height is passed in.
			return Image.createImage(image, x, y, width, 4, transform);
		}
		int[] pixels = new int[width << 2];
		image.getRGB(pixels, 0, width, x, y, width, 4);
		// Transform 6 swaps the declared dimensions to 4 wide by width tall.
		if (transform == 6) {
			int tmp = width;
			width = 4;
			height = tmp;
		}
		if (!hasAudio) {
			// pixels that are not fully opaque become fully transparent
			for (int i = 0; i < pixels.length; i++) {
				if (pixels[i] >>> 24 != 255) {
					pixels[i] &= 0xffffff;
				}
			}
		}
		return createRgbImage(pixels, width, height, true);
	}

	public static Image createRgbImage(int[] pixels, int width, int height,
			boolean processAlpha) {
		try {
			return Image.createRGBImage(pixels, width, height, processAlpha);
		} catch (Throwable _ex) {
			return null;
		}
	}

	// length of the array counted from the first non-zero element at or after start
	private static int usedLength(int start, int[] aint) {
		// start must be a valid index on entry. An all-zero tail gives 0.
		while (aint[start] == 0) {
			start++;
			if (start == aint.length) {
				return 0;
			}
		}
		return aint.length - start;
	}

	public static void drawInputBox(Graphics g, int color, int x, int y,
			int w, int h, Image icon) {
		fillBox(g, x, y, w, h, color);
		g.setColor(6052956);
		if (icon != null) {
			// The icon is centred vertically 3 pixels in from the left edge.
			g.drawImage(icon, x + 3, y + (h >> 1) + 1, Graphics.VCENTER | Graphics.LEFT);
		}
		g.drawRect(x, y, w, h);
		g.setColor(13684944);
		g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + 2, x + 1, y + h - 1);
	}

	public static int[] growIntArray(int[] array, int size) {
		int[] result = array;
		// The array only grows, and old values are kept. A null array, a negative size or a size
		// that already fits returns the same array.
		if (array != null && size >= 0 && array.length < size) {
			result = new int[size];
			System.arraycopy(array, 0, result, 0, array.length);
		}
		return result;
	}

	public static boolean[] growBooleanArray(boolean[] array, int size) {
		boolean[] result = array;
		if (array != null && size >= 0 && array.length < size) {
			result = new boolean[size];
			System.arraycopy(array, 0, result, 0, array.length);
		}
		return result;
	}

	public static int blendChannel(int i, int j, int k) {
		// i weights j against k on a 0..255 scale. Because of the >>8, full weight falls slightly
		// short: (255,200,0) gives 199.
		return i * j + (255 - i) * k >> 8;
	}

	public static final void detectWideImages() {
		// Cleared first, so it is true only when image 8 loads and is exactly 1 pixel wide.
		hideCursor = false;
		if (disposed) {
			return;
		}
		try {
			Image image = loadImage(8);
			if (image != null && image.getWidth() == 1) {
				hideCursor = true;
			}
		} catch (Exception _ex) {
		}
	}

	public final String getEntryText(int index) {
		try {
			byte[] entry = (byte[]) history.elementAt(index);
			// Entry layout: two shorts (fields 0 and 1), then the char count at byte 4, then the
			// encoded chars from byte 6. Any failure, including a bad index, gives null.
			char[] chars = new char[readShort(entry, 4)];
			decodeUtf8(entry, 6, entry.length - 6, chars);
			return new String(chars);
		} catch (Exception _ex) {
			return null;
		}
	}

	private int getEntryField(int field, int index) {
		try {
			byte[] entry = (byte[]) history.elementAt(index);
			if (field == 0) {
				return readShort(entry, 0);
			}
			if (field != 1) {
				return -1;
			}
			return readShort(entry, 2);
		} catch (Exception _ex) {
			return -1;
		}
	}

	public static void refreshTimestamp() {
		writeRecordBlock((int) System.currentTimeMillis());
	}

	/**
	 * Returns null on success, otherwise the error text. A null argument is reported as an error
	 * string rather than thrown, and unsupported types are ignored.
	 */
	public static String closeQuietly(Object resource) {
		String error = null;
		try {
			if (resource instanceof RecordStore) {
				((RecordStore) resource).closeRecordStore();
			} else if (resource instanceof OutputStream) {
				((OutputStream) resource).close();
			} else if (resource instanceof InputStream) {
				((InputStream) resource).close();
			} else if (resource instanceof Connection) {
				((Connection) resource).close();
			} else if (resource instanceof FileAccess) {
				((FileAccess) resource).close();
			} else if (resource == null) {
				throw new NullPointerException("null");
			}
		} catch (Throwable throwable) {
			error = throwable.toString();
		}
		return error;
	}

	private RecordUtil(byte marker) {
		buffer3 = new byte[64];
		glyphIndexMap = new byte[32];
	}

	public RecordUtil() {
		buffer3 = new byte[4];
		indexTable = new int[64];
		resetHashState();
	}

	public static synchronized void setKeys(byte[] abyte0, int ai[],
			int[] aint1, long l) {
		resetCipherState();
		emptyBytes = abyte0;
		emptyInts = ai;
		checksumTable = aint1;
		expiryTime2 = l;
	}

	public final MenuItem getItem(int i) {
		return page.entries[readShort(page.rawData, i + 1)];
	}

	/**
	 * Verifies the signature in emptyInts once, then builds sessionKey once; any failed check
	 * calls resetCipherState and returns with the key state cleared.
	 */
	public static synchronized void checkLicense() {
		// valid only during the three weeks before the expiry time
		if (expiryTime2 >= System.currentTimeMillis()
				&& expiryTime2 - 21 * 24 * 60 * 60 * 1000L <= System
						.currentTimeMillis()
				&& checksumTable.length != 0) {
			if (emptyInts.length > 0) {
				RecordUtil rsautil = new RecordUtil();
				byte signature[];
				// The decoded block must start 0x00 0x01, and the byte 33 from the end must be
				// 0x00; the last 32 bytes hold the expected digest.
				if ((signature = intsToBytes(montgomeryMultiply(emptyInts,
						keySchedule)))[0] != 0 || signature[1] != 1
						|| signature[signature.length - 32 - 1] != 0) {
					resetCipherState();
					return;
				}
				// Padding bytes from index 2 onward must all be 0xFF (-1 as a signed byte).
				for (int k = 2; k < signature.length - 32 - 2; k++) {
					if (signature[k] != -1) {
						resetCipherState();
						return;
					}
				}

				// These header checks must come first, because writeDigest below overwrites
				// signature[0..31]. The digest covers the expiry time as two big-endian ints (high
				// word first), then checksumTable as bytes.
				rsautil.appendBytes(intToBytes((int) (expiryTime2 >> 32)), 0, 4);
				rsautil.appendBytes(intToBytes((int) expiryTime2), 0, 4);
				int exp[] = checksumTable;
				rsautil.appendBytes(RecordUtil
						.intsToBytes(checksumTable), 0,
						exp.length << 2);
				rsautil.writeDigest(signature, 0);
				// The freshly written digest in the first 32 bytes must equal the digest carried
				// in the last 32 bytes.
				for (int k = 0; k < 32; k++) {
					if (signature[k] != signature[k + signature.length - 32]) {
						resetCipherState();
						return;
					}
				}

				// An empty emptyInts makes later calls skip the signature check.
				emptyInts = new int[0];
			}
			if (keyBytes == null && checksumTable.length > 0) {
				fillRandom(iconBytes);
				byte abyte0[];
				fillRandom(abyte0 = new byte[checksumTable.length << 2]);
				abyte0[1] = 2;
				abyte0[0] = 0;
				// Padding bytes must be non-zero so the 0x00 at length-33 is the only separator;
				// encodeBlock is re-applied at i until that byte is non-zero.
				for (int i = 2; i < abyte0.length - 32; i++) {
					for (; abyte0[i] == 0; blankSettings.hashOuterBlock(abyte0, i))
						;
				}

				abyte0[abyte0.length - 32 - 1] = 0;
				blankSettings.hashOuterBlock(abyte0, abyte0.length - 32);
				blankSettings.hashInnerBlock(abyte0, abyte0.length - 32);
				// sessionKey is built only while it is null, so later calls keep the same key
				// until resetCipherState runs.
				keyBytes = intsToBytes(montgomeryMultiply(bytesToInts(abyte0,
						abyte0.length), checksumTable));
				counter2 = 0;
			}
			return;
		} else {
			resetCipherState();
			return;
		}
	}

	/**
	 * Follows the HMAC order: close the inner digest, hash outerPad and that 32-byte result, then
	 * write the final MAC over abyte0[i..i+31]. Absorbing innerPad afterwards primes the digest
	 * for the next message.
	 */
	public final void finishMac(byte[] abyte0, int i) {
		cipher.writeDigest(abyte0, i);
		cipher.appendBytes(charOffsetsX, 0, 64);
		cipher.appendBytes(abyte0, i, 32);
		cipher.writeDigest(abyte0, i);
		cipher.appendBytes(glyphWidths, 0, 64);
	}

	public final void updateMac(byte[] abyte0, int i, int j) {
		cipher.appendBytes(abyte0, i, j);
	}

	public static final Image loadImage(int resourceId) {
		byte[] data;
		if ((data = readResource(resourceId)) != null) {
			return createImage(data, 0, data.length);
		} else {
			return null;
		}
	}

	public static Image createImage(byte[] data, int offset, int length) {
		try {
			return Image.createImage(data, offset, length);
		} catch (Throwable _ex) {
			return null;
		}
	}

	public static Image loadImageFrom(FileAccess file) {
		Image image = null;
		InputStream inputstream = null;
		try {
			image = Image.createImage(inputstream = file.openInputStream());
		} catch (Throwable _ex) {
		}
		closeQuietly(inputstream);
		byte[] data = null;
		// Each fallback runs only if the previous attempt gave no image.
		if (image == null && !BrowserCanvas.alternateKeys) {
			image = createImage(data = file.readBytes(), 0, data.length);
		}
		if (image == null) {
			try {
				image = DelayedTask.decodeImage(data, 0, data.length);
			} catch (Throwable _ex) {
			}
		}
		if (image == null) {
			try {
				image = Image.createImage(joinParts("file:///",
						file.getPath()));
			} catch (Throwable _ex) {
			}
		}
		return image;
	}

    /**
     * Text is drawn glyph by glyph only for fixed-width, non-right-aligned text. Otherwise it uses
     * the font with a baseline offset, and titleFont gets its own pair of offsets.
     */
    public static void drawText(Graphics g, Font f, String s, int x, int y,
            int anchor, int color, boolean rightAligned, boolean ascent) {
        if (bitmapFontOn && !rightAligned) {
            RecordUtil cn = bitmapFontFor(f);
            int index = 0;
            int length;
            if ((length = s.length()) == 0) return;
            // Glyph drawing has no centering of its own, so x moves left by half the measured
            // width.
            if ((anchor & Graphics.HCENTER) != 0) x -= cn.textWidth(s) >> 1;

            int clipX = g.getClipX(),
                    clipY = g.getClipY(),
                    w = g.getClipWidth(),
                    h = g.getClipHeight();
            cn.selectColors(g.getColor(), color);

            while (index < length) {
                char c = s.charAt(index++);
                int transX = cn.drawChar(g, c, x, y);
                if (x + transX > Integer.MAX_VALUE) {
                    cn.selectColors(g.getColor(), color);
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

    public static final Image loadStoredImage(int i) {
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
        if (BrowserCanvas.instance2.sliding) {
            this.needsRepaint = true;
            this.barOffset = BrowserCanvas.instance2.slideOffset;
            if (!BrowserCanvas.instance2.slideForward) {
                this.barOffset -= BrowserCanvas.getRotatedWidth();
            }
        }
        // The view rectangle is intersected with the caller's clip. If they do not overlap, the
        // clip is restored and nothing is drawn.
        final int callerClipX = graphics.getClipX();
        final int callerClipY = graphics.getClipY();
        final int callerClipWidth = graphics.getClipWidth();
        final int callerClipHeight = graphics.getClipHeight();
        final int callerClipRight = callerClipX + callerClipWidth;
        final int callerClipBottom = callerClipY + callerClipHeight;
        final int clipLeft = maxInt(callerClipX, this.barOffset);
        final int clipTop = maxInt(this.clipY, callerClipY);
        final int clipRight = minInt(callerClipRight, this.viewWidth + this.barOffset);
        final int clipBottom = minInt(callerClipBottom, this.viewHeight + this.clipY);
        if (clipLeft >= clipRight || clipTop >= clipBottom) {
            graphics.setClip(callerClipX, callerClipY, callerClipWidth, callerClipHeight);
            return;
        }
        try {
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // A full white clear happens only when a repaint was requested and the page is not
            // bold. It always makes the cached frame stale.
            if ((this.page != null && graphics != null && this.needsRepaint && !this.page.bold) || (this.page == null && graphics != null && this.needsRepaint)) {
                final int savedClipX = graphics.getClipX();
                final int savedClipY = graphics.getClipY();
                final int savedClipWidth = graphics.getClipWidth();
                final int savedClipHeight = graphics.getClipHeight();
                graphics.setClip(this.barOffset, this.clipY, this.viewWidth, this.viewHeight);
                final int savedColor = graphics.getColor();
                fillBox(graphics, this.barOffset, this.clipY, this.viewWidth, this.viewHeight, 16777215);
                graphics.setColor(savedColor);
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                this.cachedValid = false;
            }
            this.needsRepaint = false;
            if (this.hasDragState && this.bufferUsed > 1 && this.page != null && this.page.contentHeight > this.viewHeight && this.page.contentHeight - this.viewHeight > this.page.lineBottoms[this.bufferUsed] && this.dragMode == 2) {
                if (!this.page.isVisible(this.bufferUsed)) {
                    this.page.setVisible(this.bufferUsed, true);
                }
                this.scrollOffset = -this.page.lineBottoms[this.bufferUsed - 1];
                this.hasDragState = false;
                this.dragMode = 0;
                this.bufferUsed = -1;
                this.cursorX = -1;
                this.dragState = -2;
            }
            else if (this.hasDragState && !RecordUtil.scrollLocked && this.dragMode == 3 && this.page != null && this.page.pageId == this.loadCount && (this.viewHeight - this.page.contentHeight <= this.borderWidth || -this.borderWidth <= this.viewHeight) && this.page.linkStarts != null) {
                this.scrollOffset = minInt(0, maxInt(this.viewHeight - this.page.contentHeight, this.borderWidth));
                this.hasDragState = false;
                this.dragMode = 0;
            }
            if (!BrowserCanvas.instance2.offscreenPaint) {
                if (this.page != null && this.page.progressPage && Settings.progressView != null) {
                    Settings.progressView.layoutItems();
                }
                if (this.page != null && this.page.contentHeight > this.viewHeight && this.page.contentHeight > 0) {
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
                    // height 200, contentHeight 800 and track 198: (200<<10)/800 = 256, 256*198>>10 =
                    // 49, plus 3 gives 52. With pointer motion events the thumb is at least
                    // viewHeight>>3, here 25, so it stays large enough to drag.
                    final int thumb = maxInt(((height << 10) / this.page.contentHeight * track >> 10) + 3,
                            BrowserCanvas.instance2.hasPointerMotionEvents() ? this.viewHeight >> 3 : 0);
                    int thumbPos;
                    // Once the view reaches the end of the content, the thumb is pinned to the
                    // bottom so rounding cannot leave a gap below it.
                    if (absInt(this.scrollOffset) + this.viewHeight >= this.page.contentHeight) {
                        thumbPos = track - thumb + 1;
                    } else {
                        // Thumb top as a fraction of the scrollable range, in the same fixed
                        // point. With scrollOffset -300, contentHeight 800, height 200 and thumb 52:
                        // 1024*300/600 = 512, 512*148>>10 = 74. It is capped at track - thumb + 1
                        // (147) so the thumb never runs past the track.
                        thumbPos = minInt(1024 * absInt(this.scrollOffset) / (this.page.contentHeight - height) * (height - thumb) >> 10, track - thumb + 1);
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
                    this.glyphCount = thumb;
                    this.byteCount = thumbPos;
                }
                else {
                    this.scrollbarShown = false;
                }
            }
            // the previous frame can be reused only if nothing has moved since it was drawn
            if ((this.page == null || (!this.page.secure && !this.page.cancelled2 && !this.page.forceDisplay && !this.page.isRemote)) && (!RecordUtil.isSelecting && this.cachedValid && this.hash1 == this.scrollOffset && this.depth == this.cursorX)) {
                this.cachedValid = true;
            }
            else {
                this.cachedValid = false;
            }
            if (this.flagBS || BrowserCanvas.alternateKeys) {
                this.flagBS = false;
                this.cachedValid = false;
            }
            this.compressedFlag = false;
            if (this.page == null || this.page.rawData == null || this.page.lineHeights == null || this.page.lineBottoms == null || graphics == null || this.page.lineCount <= 0 || this.cachedValid) {
                return;
            }
            final int rowClipX = graphics.getClipX();
            final int rowClipY = graphics.getClipY();
            int rowClipWidth = graphics.getClipWidth();
            final int rowClipHeight = graphics.getClipHeight();
            if (this.page.contentHeight > this.viewHeight) {
                // When the clip reaches the scrollbar column, its width is cut so row drawing
                // stops short of the bar.
                if (rowClipX + rowClipWidth >= this.viewWidth - RecordUtil.scrollbarWidth && rowClipY + rowClipHeight >= 0 && this.viewWidth >= rowClipX && this.viewHeight >= rowClipY) {
                    rowClipWidth = this.barOffset + this.viewWidth - rowClipX - RecordUtil.scrollbarWidth;
                }
                // scrollOffset is 0 or negative. It is clamped so the content bottom does not rise
                // above the view bottom, unless choosingAccount or scrollLocked is set.
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
                else if (!RecordUtil.choosingAccount && this.scrollOffset < this.viewHeight - this.page.contentHeight && !RecordUtil.scrollLocked) {
                    this.scrollOffset = this.viewHeight - this.page.contentHeight;
                }
            }
            if (this.page != null && this.page.wrapped) {
                // plain line view, optionally with a decoded hex column on the right
                graphics.setClip(rowClipX, rowClipY, rowClipWidth, rowClipHeight);
                graphics.setColor(this.backgroundColorIndex);
                graphics.fillRect(this.barOffset, this.clipY, this.viewWidth - (this.scrollbarShown ? RecordUtil.scrollbarWidth : 0), this.viewHeight);
                if (this.cellChars != null && this.cellChars.length != 0) {
                    // lineHeight must be positive. Zero makes this division throw, and the paint
                    // then ends without drawing lines.
                    this.linesPerView = (this.viewHeight - 2) / this.lineHeight;
                    // With lineHeight 12 and scrollOffset -50, this gives line 4.
                    this.firstLine = absInt(this.scrollOffset / this.lineHeight);
                    if (RecordUtil.choosingAccount && this.firstLine > this.chunkSize - 1) {
                        this.firstLine = this.chunkSize - 1;
                        this.scrollOffset = -(this.chunkSize - 1) * this.lineHeight;
                    }
                    int lineY = this.clipY;
                    int lastLine;
                    if ((lastLine = this.firstLine + this.linesPerView - 1) > this.chunkSize - 1) {
                        lastLine = this.chunkSize - 1;
                    }
                    final StringBuffer sb = new StringBuffer();
                    for (int line = this.firstLine; line <= lastLine; ++line) {
                        final int textX = this.barOffset + this.hash5;
                        final int start = this.lineStarts[line];
                        // A line ends just before the next line's start. The last line runs to the
                        // end of cellChars.
                        final int end = ((line + 1 >= this.chunkSize) ? (this.cellChars.length - 1) : (this.lineStarts[line + 1] - 1));
                        int count = 0;
                        for (int j = start; j <= end; ++j) {
                            final char c = this.cellChars[j];
                            // CR and LF end the visible text of a line. lineChars must hold the
                            // longest line.
                            if (c == '\r' || c == '\n') {
                                break;
                            }
                            RecordUtil.lineChars[count++] = c;
                        }
                        graphics.setColor(this.page.colors[0]);
                        graphics.setFont(this.page.fonts[0]);
                        this.hash2 = this.backgroundColorIndex;
                        this.drawHighlightedText(graphics, textX, lineY, count, this.lineHeight, 0);
                        if (this.encodingMode == 3 && RecordUtil.hexCharColumn != 0 && !BrowserCanvas.instance2.offscreenPaint) {
                            sb.setLength(0);
                            // Gathers at most two hex digits per byte, so hexBytesPerRow 4 keeps 8
                            // digits, which become 4 bytes. Other characters in the line are
                            // skipped, not counted.
                            for (int k = 0; sb.length() < RecordUtil.hexBytesPerRow << 1 && k < count; ++k) {
                                if ("0123456789abcdefABCDEF".indexOf(RecordUtil.lineChars[k]) != -1) {
                                    sb.append(String.valueOf(RecordUtil.lineChars[k]));
                                }
                            }
                            final byte[] bytes;
                            int index = (bytes = hexToBytes(sb.toString())).length;
                            // This overwrites the front of lineChars with the decoded bytes. It
                            // only works because drawChars for the plain text already ran above.
                            // Bytes below 32 are shown as '.'.
                            while (--index >= 0) {
                                if ((bytes[index] & 0xff) < 32) {
                                    RecordUtil.lineChars[index] = '.';
                                    continue;
                                }
                                RecordUtil.lineChars[index] = RecordUtil.hexCharColumn == 2 ? RecordUtil.decodeByte(bytes[index] & 0xff) : (char) bytes[index];
                            }
                            // The decoded column is right-aligned 2 pixels in from the view edge,
                            // and moved left by the scrollbar width when a scrollbar is drawn.
                            int columnX = this.viewWidth - 2 - charsWidthOf(this.page.fonts[1], RecordUtil.lineChars, 0, bytes.length, this.page.systemFont);
                            if (this.scrollbarShown) {
                                columnX -= RecordUtil.scrollbarWidth;
                            }
                            graphics.setColor(this.page.colors[1]);
                            graphics.setFont(this.page.fonts[1]);
                            this.drawHighlightedText(graphics, columnX, lineY, bytes.length, this.lineHeight, 1);
                        }
                        lineY += this.lineHeight;
                    }
                }
                return;
            }
            // Maps the top and bottom of the clip to row numbers. A bottom of -1 means the clip
            // runs past the content, so drawing goes up to lineCount. A top of -1 means
            // nothing to draw.
            int firstRow = this.page.rowAt(this.scrollOffset - (rowClipY - this.clipY));
            int lastRow = this.page.rowAt(this.scrollOffset - (rowClipY - this.clipY) - rowClipHeight);
            if (firstRow == -1) {
                return;
            }
            if (lastRow == -1) {
                lastRow = this.page.lineCount;
            }
            int firstRowOffset = this.scrollOffset;
            // lineBottoms holds the running total per row, so lineBottoms[firstRow - 1] is the top of row
            // firstRow and lineHeights[l] is the height of row l.
            if (firstRow > 0) {
                firstRowOffset += this.page.lineBottoms[firstRow - 1];
            }
            this.linkAreas.removeAllElements();
            this.baselineIndex = -1;
            // the link stack starts empty on every paint, also of a page that keeps an older stamp
            // (a later load of its tab stopped or failed): a row cut off mid-link leaves its link on it
            this.clearLinkStack();
            this.page.startOffset = this.page.lineStarts[firstRow];
            graphics.setClip(rowClipX, rowClipY, rowClipWidth, rowClipHeight);
            int rowY = firstRowOffset + this.clipY;
            for (int l = firstRow; l <= lastRow; ++l) {
                if (this.page.isVisible(l)) {
                    this.drawRow(graphics, l, this.barOffset, rowY, false, false);
                    rowY += this.page.lineHeights[l];
                }
            }
            // Space below the last row is painted gray (0x999999) once customBackground is set,
            // and white before that.
            if (rowY < rowClipHeight + rowClipY) {
                fillBox(graphics, 0, rowY, this.viewWidth, rowClipHeight + rowClipY - rowY, RecordUtil.customBackground ? RecordUtil.grayColor : 16777215);
            }
            // The frame is marked reusable only when the rows filled the whole view height. In
            // sliding mode it is never marked reusable. The stored scroll offset and depth are
            // what the check above compares.
            if (rowY > this.viewHeight) {
                if (!BrowserCanvas.instance2.sliding) {
                    this.cachedValid = true;
                }
                this.hash1 = this.scrollOffset;
                this.depth = this.cursorX;
            }
            final int lastShownRow = lastRow;
            final int firstShownRow = firstRow;
            // bracket markers beside selected ranges that reach into the visible rows
            for (int range = 0; range < this.page.foldCount; ++range) {
                // A range is bracketed if its first row or last row is on screen, or if it spans
                // the whole visible block. Indices are bounds-checked against lineHeights first.
                if (this.page.selected[range] && !this.page.flags2[range] && this.page.foldFirstLines[range] >= 0 && this.page.foldFirstLines[range] < this.page.lineHeights.length && this.page.foldLastLines[range] < this.page.lineHeights.length && ((this.page.foldFirstLines[range] >= firstShownRow && this.page.foldFirstLines[range] <= lastShownRow) || (this.page.foldLastLines[range] >= firstShownRow && this.page.foldLastLines[range] <= lastShownRow) || (this.page.foldFirstLines[range] <= firstShownRow && this.page.foldLastLines[range] >= lastShownRow))) {
                    // lineBottoms[k] - lineHeights[k] is the top of row k, so the bracket starts at the
                    // top of row foldFirstLines[range].
                    final int bracketTop = this.scrollOffset + this.clipY + this.page.lineBottoms[this.page.foldFirstLines[range]] - this.page.lineHeights[this.page.foldFirstLines[range]];
                    final int bracketBottom = this.scrollOffset + this.clipY + this.page.lineBottoms[this.page.foldLastLines[range]];
                    fillBox(graphics, 1, bracketTop + 2, 2, bracketBottom - bracketTop - 2, 0);
                    fillBox(graphics, 1, bracketTop + 1, 4, 2, 0);
                    fillBox(graphics, 1, bracketBottom - 1, 4, 2, 0);
                }
            }
            if ((this.page.textOnly && !BrowserCanvas.instance2.navigating) || this.activeLink == -1) {
                return;
            }
            final int linkFirstRow = maxInt(firstRow, this.page.linkFirstLines[this.activeLink]);
            final int linkLastRow = minInt(lastRow, this.page.linkLastLines[this.activeLink]);
            // In background mode the link rows are widened by one row on each side, kept within 0
            // and lineCount - 1.
            if (BrowserCanvas.instance2.inBackground && !this.page.textOnly) {
                if (linkFirstRow > 0) {
                    firstRow = linkFirstRow - 1;
                }
                if (linkLastRow < this.page.lineCount - 1) {
                    lastRow = linkLastRow + 1;
                }
            }
            else {
                firstRow = linkFirstRow;
                lastRow = linkLastRow;
            }
            // rows of the active link are drawn twice: first the highlight pass, then the text pass
            int textY = this.scrollOffset + this.clipY;
            if (firstRow > 0) {
                textY += this.page.lineBottoms[firstRow - 1];
            }
            int highlightY = textY;
            // Both passes start at the same y. The highlight pass must come first so the text pass
            // draws over it.
            for (int row = firstRow; row <= lastRow; ++row) {
                if (this.page.isVisible(row)) {
                    this.drawRow(graphics, row, this.barOffset, highlightY, true, true);
                    highlightY += this.page.lineHeights[row];
                }
            }
            for (int row = firstRow; row <= lastRow; ++row) {
                if (this.page.isVisible(row)) {
                    this.drawRow(graphics, row, this.barOffset, textY, true, false);
                    textY += this.page.lineHeights[row];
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
            graphics.setClip(callerClipX, callerClipY, callerClipWidth, callerClipHeight);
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

    private void drawRow(Graphics graphics, int index, int x, int y, boolean highlighted, boolean active) {
        if (page == null || page.rawData == null || page.lineStarts == null) return;

        // drop a pending tooltip task that belongs to another element
        if (BrowserCanvas.instance2.tooltipEndTask != null && BrowserCanvas.instance2.tooltipEndTask.index != focusOffset) {
            TimerTask task = BrowserCanvas.instance2.tooltipEndTask;
            try { task.cancel(); } catch (Throwable t) { }
            BrowserCanvas.instance2.tooltipEndTask = null;
            BrowserCanvas.instance2.pressed = false;
            BrowserCanvas.instance2.tooltipActive = false;
        }

        int rowStartX = x;
        int fontIndex = -1;
        int startOffset = page.lineStarts[index];
        if (!highlighted) {
            if (!page.secure) {
                drawRowBackground(customBackground ? grayColor : 16777215, graphics, x, y, index);
            }
        }
        int penX = x + (hash5 + page.lineIndents[index]);
        int truncateNext = 0;
        int truncated = 0;

        while (true) {
            char type = (char) page.rawData[startOffset];
            ++startOffset;

            // link active check
            if (activeLink >= 0 && (!page.flushed && activeLink < page.linkStarts.length
                    && startOffset >= page.linkStarts[activeLink] && startOffset <= page.linkEnds[activeLink]
                    || page.flushed && index >= page.linkFirstLines[activeLink] && index <= page.linkLastLines[activeLink])) {
                compressedFlag = true;
                ignoreCase = true;
            } else {
                ignoreCase = false;
            }

            switch (type) {
                case '\b':
                    truncateNext = 1;
                case '\t':
                case 'T': {
                    // a tab marks right-aligned text
                    int rightAligned = type == '\t' ? 1 : 0;
                    int textWidth = readShort(page.rawData, startOffset);
                    startOffset += 2;
                    int byteLength = readShort(page.rawData, startOffset);
                    startOffset += 2;
                    int charCount = decodeUtf8(page.rawData, startOffset, byteLength, lineChars);
                    startOffset += byteLength;
                    if (fontIndex != -1 && page.fonts != null && page.fonts[fontIndex] != null) {
                        graphics.setFont(page.fonts[fontIndex]);
                        graphics.setColor(page.colors[fontIndex]);
                        int textHeight = fontHeight(page.fonts[fontIndex], page.systemFont);
                        if (textWidth >= 255) {
                            textWidth = charsWidthOf(page.fonts[fontIndex], lineChars, 0, charCount, page.systemFont);
                        }

                        if (truncateNext != 0) {
                            truncateNext = 0;
                            String shortened;
                            if ((shortened = truncateText(page.fonts[fontIndex], new String(lineChars, 0, charCount), this.viewWidth - scrollbarWidth - penX - 2, page.systemFont, null)).length() < charCount) {
                                charCount = shortened.length();
                                truncated = 1;
                                System.arraycopy(shortened.toCharArray(), 0, lineChars, 0, charCount);
                            }
                        }

                        int savedY = y;
                        int textY = y + (page.lineHeights[index] - textHeight >> 1);
                        if (rightAligned != 0) {
                            int rightX = this.viewWidth - 2 - textWidth;
                            if (scrollbarShown) {
                                rightX -= scrollbarWidth;
                            }

                            if (rightX <= penX - 5) {
                                textY += textHeight;
                            }

                            penX = rightX;
                        }

                        if ((rightAligned != 0 && !BrowserCanvas.instance2.hideRightText || rightAligned == 0) && highlighted == ignoreCase && !active || page.flushed) {
                            int savedBackground = this.backgroundColor;
                            if (ignoreCase) {
                                if (page.flushed) {
                                    graphics.setColor(page.foreColor);
                                } else {
                                    if (page.byteAt(focusOffset) == 80) {
                                        this.backgroundColor = palette[11];
                                        graphics.setColor(this.backgroundColor);
                                        fillBox(graphics, penX - 1, textY, textWidth + 2, textHeight, palette[11]);
                                        graphics.setColor(palette[12]);
                                    } else {
                                        this.backgroundColor = palette[10];
                                        graphics.setColor(this.backgroundColor);
                                        fillBox(graphics, penX - 1, textY, textWidth + 2, textHeight, palette[10]);
                                        graphics.setColor(palette[12]);
                                        this.lastY = textY;
                                    }
                                }
                            }

                            if (!ignoreCase && (currentMatchHighlight || customTextOn) && !page.bold) {
                                if (codeCache < startOffset && codeCache != -1) {
                                    if (currentMatchHighlight) {
                                        graphics.setColor(accentColor);
                                    }
                                } else if (customTextOn) {
                                    graphics.setColor(customTextColor);
                                }
                            }

                            drawHighlightedText(graphics, penX, textY, charCount, textHeight, fontIndex);
                            if (ignoreCase) {
                                this.backgroundColor = savedBackground;
                            }
                        }

                        if (!page.flushed) {
                            addLinkArea(penX, textY, textWidth, textHeight, highlighted);
                        }

                        penX += textWidth;
                        y = savedY;
                    }
                    break;
                }
                case '\f':
                    startOffset += 4;
                    break;
                case '%':
                case 'U':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x': {
                    int entryIndex = readShort(page.rawData, startOffset);
                    MenuItem menuItem;
                    if ((menuItem = page.entries[entryIndex]).secured) {
                        penX = this.viewWidth - menuItem.measureWidth(false) - scrollbarWidth - 5;
                    }

                    if (page.flushed && ignoreCase) {
                        drawRowBackground(page.backColor, graphics, penX - hash5, y, index);
                    }

                    startOffset += 2;
                    if (type == '%') {
                        if (page.cached) {
                            ++penX;
                        }

                        ++penX;
                    }

                    if (highlighted) {
                        if (ignoreCase && active) {
                            if (type == 'i') {
                                hasFocus = true;
                            } else {
                                drawBorder(graphics, penX + 2, y + 2 + menuItem.offsetY, menuItem.measureWidth(true) - 4, menuItem.measureHeight() - 4, 0);
                            }
                        }
                    } else {
                        menuItem.paint(graphics, penX, y, page.lineHeights[index]);
                    }

                    indexTable[++baseline2] = page.linkStarts[menuItem.itemIndex];
                    if (type == 'i') {
                        // the following image or box takes this entry's pointer region
                        canvas = menuItem;
                    } else {
                        addLinkArea(penX, y, menuItem.measureWidth(false), page.lineHeights[index], highlighted);
                        baseline2--;
                        penX += menuItem.measureWidth(false);
                        ignoreCase = false;
                    }
                    break;
                }
                case 'B':
                    linkMarked = ignoreCase;
                    break;
                case 'D':
                    if (!highlighted) {
                        if (!page.secure) {
                            drawRowBackground(readInt(page.rawData, startOffset), graphics, barOffset, y, index);
                        }
                    }

                    startOffset += 4;
                    break;
                case 'E':
                    codeCache = -1;
                    if (ignoreCase && !suppressTooltip && BrowserCanvas.instance2.tooltipActive && !BrowserCanvas.instance2.menuOpen && !BrowserCanvas.instance2.hasSelection && page.byteAt(focusOffset) == 76 && BrowserCanvas.instance2.tooltipEndTask != null && BrowserCanvas.instance2.tooltipEndTask.index == focusOffset) {
                        try {
                            if (truncated != 0 && page.flushed || !page.flushed || page.atRoot || page.clearKeys || page.initialized) {
                                BrowserCanvas.instance2.holdHighlight = true;
                                int tooltipWidth = BrowserCanvas.getRotatedWidth() - 6;
                                if (this.scrollbarShown) {
                                    tooltipWidth -= scrollbarWidth;
                                }

                                String text = null;
                                if (page.initialized) {
                                    int bookmarkIndex;
                                    if ((bookmarkIndex = parseIntOrDefault(page.readString(focusOffset), -1)) > -1 && bookmarkIndex < bookmarks.size()) {
                                        text = splitString((String) ((Object[]) bookmarks.elementAt(bookmarkIndex))[15], 2, '\u0000')[1];
                                    }
                                } else if (page.clearKeys) {
                                    text = searchText;
                                } else {
                                    text = stripPrefix(searchText, false);
                                }

                                drawTooltip(graphics, 2, y, tooltipWidth, index, text, this.lastY, linkMarked);
                            }

                            truncated = 0;
                            this.lastY = -1;
                        } catch (Throwable e) { }
                    }

                    suppressTooltip = false;
                    ignoreCase = false;
                    baseline2--;
                    if (baseline2 < -1) {
                        baseline2 = -1;
                    }
                    break;
                case 'F':
                    startOffset += readShort(page.rawData, startOffset) + 2 + 1;
                    break;
                case 'I':
                case 'K': {
                    startOffset += 2;
                    startOffset += 2;
                    int imageId = readShort(page.rawData, startOffset);
                    startOffset += 2;
                    byte flags = page.rawData[startOffset];
                    startOffset++;
                    if (type == 'I') {
                        if (compressed) {
                            short skipLength = (short) readShort(page.rawData, startOffset);
                            startOffset += 2;
                            startOffset += skipLength;
                        }

                        int dataLength = readInt(page.rawData, startOffset);
                        startOffset += 4;
                        startOffset += dataLength;
                    }

                    Image image;
                    if ((image = page.getImage(imageId)) != null) {
                        if ((flags & 1) != 0) {
                            penX = rowStartX + (hash6 - image.getWidth() >> 1);
                        } else if ((flags & 2) != 0) {
                            penX -= hash5;
                        }

                        // bit 4: only when not in the active link, bit 8: only when in it
                        if ((flags & 4) == 0 ? (flags & 8) == 0 || ignoreCase : !ignoreCase) {
                            if ((flags & 16) != 0) {
                                penX = rowStartX + this.viewWidth - image.getWidth();
                            } else if ((flags & 32) != 0) {
                                penX = rowStartX + hash5;
                            } else if ((flags & 64) != 0) {
                                penX = this.barOffset + this.viewWidth - image.getWidth();
                            } else if ((flags & 128) != 0) {
                                penX = this.barOffset + 2;
                            }

                            if ((flags & 0xff) == 129) {
                                penX = 0;
                            }

                            int savedY = y;
                            int imageY = y + (page.lineHeights[index] - image.getHeight() >> 1);
                            if (highlighted && !page.flushed) {
                                if (ignoreCase && active || active && hasFocus) {
                                    hoverImage = imageId;
                                    drawBorder(graphics, penX - 1, imageY - 1, image.getWidth() + 2, image.getHeight() + 2, headerSize());
                                    hasFocus = false;
                                    if (BrowserCanvas.instance2.tooltipEndTask == null && page.byteAt(focusOffset) == 90) {
                                        BrowserCanvas.instance2.tooltipEndTask = new DelayedTask(13);
                                        BrowserCanvas.instance2.tooltipEndTask.index = focusOffset;
                                        BrowserCanvas.instance2.pressed = true;
                                        BrowserCanvas.instance2.timer.schedule(BrowserCanvas.instance2.tooltipEndTask, 2500L);
                                    }

                                    if (BrowserCanvas.instance2.pressed && !BrowserCanvas.instance2.menuOpen && page.byteAt(focusOffset) == 90) {
                                        String caption = getStringEntry(120);
                                        String entry;
                                        String title = (entry = page.readString(focusOffset)).substring(0, entry.indexOf(0));
                                        int boxWidth = stringWidth(titleFont, caption, true);
                                        int titleWidth;
                                        if ((titleWidth = stringWidth(titleFont, title, true)) > boxWidth) {
                                            boxWidth = titleWidth;
                                        }

                                        int boxX = penX + image.getWidth() - boxWidth;
                                        int boxY = imageY + image.getHeight() - (fontHeight(titleFont, true) << 1);
                                        int centerX = boxX + penX + image.getWidth() >> 1;
                                        int color = graphics.getColor();
                                        int fillColor = palette[35];
                                        int textColor = palette[36];
                                        if (fillColor == textColor) {
                                            fillColor = 16777215;
                                            textColor = 0;
                                        }

                                        fillBox(graphics, boxX, boxY, boxWidth + 1, (fontHeight(titleFont, true) << 1) + 1, fillColor);
                                        graphics.setColor(textColor);
                                        drawText(graphics, titleFont, caption, centerX, boxY, Graphics.TOP | Graphics.HCENTER, 11277844, true, true);
                                        drawText(graphics, titleFont, title, centerX, boxY + fontHeight(titleFont, true), Graphics.TOP | Graphics.HCENTER, 11277844, true, false);
                                        graphics.setColor(color);
                                    }

                                    this.lastY = imageY;
                                }
                            } else if (image != null) {
                                graphics.drawImage(image, penX, imageY, Graphics.TOP | Graphics.LEFT);
                            }

                            if (canvas != null) {
                                ignoreCase = false;
                                addLinkArea(penX, imageY, canvas.measureWidth(false), canvas.measureHeight(), highlighted);
                                baseline2--;
                                canvas = null;
                            } else if (!page.flushed) {
                                addLinkArea(penX, imageY, image.getWidth(), image.getHeight(), highlighted);
                            }

                            penX += image.getWidth();
                            y = savedY;
                        }
                    }
                    break;
                }
                case 'J': {
                    int boxWidth = readShort(page.rawData, startOffset);
                    startOffset += 2;
                    int boxHeight = readShort(page.rawData, startOffset);
                    startOffset += 2;
                    if (boxWidth > 38 || boxHeight > 38) {
                        penX = rowStartX + (hash6 - boxWidth >> 1);
                    }

                    if (!BrowserCanvas.instance2.holdHighlight && ignoreCase || !ignoreCase) {
                        graphics.setColor(palette[25]);
                        graphics.drawRect(penX, y, boxWidth - 1, boxHeight - 1);
                    }

                    if (highlighted && !page.flushed && (ignoreCase && active || active && hasFocus)) {
                        drawBorder(graphics, penX - 1, y - 1, boxWidth + 2, boxHeight + 2, headerSize());
                        hasFocus = false;
                        this.lastY = y;
                    }

                    if (canvas != null) {
                        ignoreCase = false;
                        addLinkArea(penX, y, canvas.measureWidth(false), canvas.measureHeight(), highlighted);
                        baseline2--;
                        canvas = null;
                    } else if (!page.flushed) {
                        addLinkArea(penX, y, boxWidth, boxHeight, highlighted);
                    }

                    penX += boxWidth;
                    break;
                }
                case 'P':
                    suppressTooltip = true;
                case 'L':
                    codeCache = startOffset;
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    linkMarked = false;
                    this.indexTable[++baseline2] = startOffset - 1;
                    if (page.flushed) {
                        int linkNumber = page.indexOfOffset(startOffset - 1);
                        int blockHeight = 0;
                        if (linkNumber >= 0) {
                            for (int row = page.linkFirstLines[linkNumber]; row <= page.linkLastLines[linkNumber]; ++row) {
                                blockHeight += page.lineHeights[row];
                            }
                        }

                        addLinkArea(penX - hash5, y, this.viewWidth, blockHeight, highlighted);
                        if (ignoreCase) {
                            if (page.secure) {
                                int areaX = penX - hash5;
                                int areaWidth = this.viewWidth;
                                if (scrollbarShown) {
                                    areaWidth -= scrollbarWidth;
                                }
                                fillGradient(graphics, areaX, y, areaWidth, blockHeight, palette[7], palette[8]);
                            } else {
                                drawRowBackground(page.backColor, graphics, penX - hash5, y, index);
                            }

                            this.lastY = y;
                        }
                    }

                    startOffset += readShort(page.rawData, startOffset) + 2;
                    break;
                case 'O':
                    startOffset += 2;
                    break;
                case 'R': {
                    int lineColor = readInt(page.rawData, startOffset);
                    startOffset += 4;
                    graphics.setColor(lineColor);
                    graphics.drawLine(this.barOffset + 2, y + 1,
                            (this.scrollbarShown ? this.viewWidth - scrollbarWidth : this.viewWidth) + this.barOffset - 3,
                            y + 1);
                    break;
                }
                case 'Y':
                    fontIndex = page.rawData[startOffset] & 255;
                    ++startOffset;
                    break;
                case 'h':
                    startOffset += 2;
                    break;
                case 'y':
                    fontIndex = readShort(page.rawData, startOffset);
                    startOffset += 2;
                    break;
                case 'z':
                    penX += readShort(page.rawData, startOffset);
                    startOffset += 2;
                    break;
                default:
                    break;
            }

            if (page == null || page.lineStarts == null) {
                return;
            }

            if (startOffset >= page.lineStarts[index + 1]) {
                return;
            }
        }
    }

    private int drawText(Graphics graphics, int x, int y, int offset, int length, int fontIndex) {
        if (bitmapFontOn && !page.systemFont) {
            RecordUtil glyphs;
            (glyphs = bitmapFontFor(page.fonts[fontIndex])).selectColors(graphics.getColor(), backgroundColor);

            for (int i = offset; i < offset + length; ++i) {
                x += glyphs.drawChar(graphics, lineChars[i], x, y);
            }
        } else {
            if (useDrawString) {
                graphics.drawString(new String(lineChars, offset, length), x,
                        y + (page.fonts[fontIndex] != boldFont ? baseline : altBaseline),
                        Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawChars(lineChars, offset, length, x,
                        y + (page.fonts[fontIndex] != boldFont ? baseline : altBaseline),
                        Graphics.TOP | Graphics.LEFT);
            }

            x += charsWidthOf(page.fonts[fontIndex], lineChars, offset, length, page.systemFont);
        }
        return x;
    }

    private void drawHighlightedText(Graphics graphics, int x, int y, int totalLen, int height, int fontIndex) {
        int drawn = 0;
        String needle;
        int length;
        if ((needle = findWord) != null && (length = needle.length()) > 0 && (findHighlightAll || page.highlightMatches)) {
            String str;
            if (findMatchCase) {
                str = new String(lineChars, 0, totalLen);
            } else {
                str = toLowerRange(lineChars, 0, totalLen);
                needle = toLowerString(needle);
            }

            int from = 0;
            int found;
            // with whole-word search, stop at the first match not followed by a delimiter
            while (from < str.length() && (found = str.indexOf(needle, from)) != -1 && (!findWholeWord || found == -1
                    || found + length >= str.length()
                    || " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(str.charAt(found + length)) != -1)) {
                int matchX = drawText(graphics, x, y, drawn, found - drawn, fontIndex);
                int color = graphics.getColor();
                int savedBackground = this.backgroundColor;
                if (bitmapFontOn && !page.systemFont) {
                    this.backgroundColor = palette[55];
                } else {
                    fillBox(graphics, matchX, y, charsWidthOf(page.fonts[fontIndex], lineChars, found, length, page.systemFont), height, palette[55]);
                }

                graphics.setColor(palette[54]);
                x = drawText(graphics, matchX, y, found, length, fontIndex);
                graphics.setColor(color);
                this.backgroundColor = savedBackground;
                drawn = from = found + length;
            }
        }

        drawText(graphics, x, y, drawn, totalLen - drawn, fontIndex);
    }

    private void drawRowBackground(int color, Graphics graphics, int x, int y, int rowIndex) {
        int width = this.viewWidth;
        if (scrollbarShown) {
            width -= scrollbarWidth;
        }

        int height = minInt(page.lineHeights[rowIndex], graphics.getClipY() + graphics.getClipHeight() - y);
        this.backgroundColor = color;
        fillBox(graphics, x, y, width, height, color);
    }

    private static void drawBorder(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setColor(palette[style + 13]);
        graphics.drawLine(x - 2, y - 2, x - 2, y - 2);
        graphics.drawLine(x - 2, y + height + 1, x - 2, y + height + 1);
        graphics.drawLine(x + width + 1, y - 2, x + width + 1, y - 2);
        graphics.drawLine(x + width + 1, y + height + 1, x + width + 1, y + height + 1);
        graphics.drawLine(x - 1, y + height, x + width, y + height);
        graphics.drawLine(x + width, y + height, x + width, y - 1);
        graphics.setColor(palette[style + 14]);
        graphics.drawLine(x - 2, y + height, x - 2, y - 1);
        graphics.drawLine(x - 1, y - 2, x + width, y - 2);
        graphics.setColor(palette[style + 15]);
        graphics.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        graphics.drawLine(x + width + 1, y + height, x + width + 1, y - 1);
        graphics.drawLine(x - 1, y + height - 1, x - 1, y - 1);
        graphics.drawLine(x, y - 1, x + width - 1, y - 1);
    }

	/** Fills a rectangle with a vertical colour gradient. */
	public static void fillGradient( Graphics g, int x, int y, int width, int height, int fromColor, int toColor ) {
		int red = fromColor >> 8 & 0xff00;
		int green = fromColor & 0xff00;
		int blue = fromColor << 8 & 0xff00;
		int redStep = ((toColor >> 8 & 0xff00) - red) / height;
		int greenStep = ((toColor & 0xff00) - green) / height;
		int blueStep = ((toColor << 8 & 0xff00) - blue) / height;
		int right = x + width - 1;
		int bottom = y + height - 1;
		for (; y <= bottom; y++) {
			g.setColor( (red & 0xff00) << 8 | green & 0xff00 | blue >> 8 );
			g.drawLine( x, y, right, y );
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/** Scales an image with bilinear filtering.
	 * 
	 */
	public static Image scaleImage( Image src, int height, int targetHeight, int targetWidth ) {
		int[] argb = new int[ 0 ];
		
		try {

			int scaledImageHeight = src.getHeight() - height;
		
			int w = src.getWidth();
			
			if (targetWidth == 0) {
				targetWidth = (w * targetHeight) / scaledImageHeight;
			}
			

			int ratioY = (scaledImageHeight << 8) / targetHeight;
			int ratioX = ratioY;
			if (targetWidth != 0) {
				ratioX = (w << 8) / targetWidth;
			}

			int[] pixels = new int[w * scaledImageHeight];
			argb = new int[targetWidth * targetHeight];
			src.getRGB( pixels, 0, w, 0, 0, w, scaledImageHeight );
			
			for (int i = 0; i < targetHeight; i++) {
				int ri = minInt( (i * ratioY) >> 8, scaledImageHeight );
				int of = (i * ratioY) - (ri << 8);
				for (int j = 0; j < targetWidth; j++) {
					int rj = minInt( (j * ratioX) >> 8, w );
					int or = (j * ratioX) - (rj << 8);
					int rj1 = minInt( rj+1, w-1 );
					int ri1 = minInt( ri+1, scaledImageHeight-1 );
					int p0 = pixels[ ( ri * w ) + rj ];
					int p1 = pixels[ ( ri * w ) + rj1 ];
					int p2 = pixels[ ( ri1 * w ) + rj ];	
					int p3 = pixels[ ( ri1 * w ) + rj1 ];
					int a = (i * targetWidth) + j;
					argb[a] = 0;
					for(int i_ = 0; i_ <= 16; i_+=8) {
						argb[a] += (
							( (p0 >> (0+i_)&0xff)*(255-or)*(255-of) + 
							(p1 >> (0+i_)&0xff)*  or   *(255-  of) + 
							(p2 >>     i_ &0xff)*(255-or)*       of  + 
							(p3 >>     i_ &0xff)*  or   *  of 
							)	/65025
						) << i_
						;
					}
					argb[a] |= 0xff000000;
				}
			}
			
		} catch( Throwable e ) {
		}
		return createRgbImage( argb, targetWidth, targetHeight, true );
	}

	/** Builds a Huffman decoding tree from the code lengths of the first count symbols. */
	public static void buildHuffmanTable( byte[] codeLengths, int count, short[] tree ) {
		for (int i = 0; i < tree.length; i++) {
			tree[i] = 0;
		}
		short nextNode = 2;
		int code = 0;
		for (int len = 1; len <= 16; len++) {
			for (short symbol = 0; symbol < count; symbol++) {
				if (codeLengths[symbol] == len) {
					int node = 0;
					int bit = len - 1;
					while (bit >= 0) {
						if ((code & 1 << bit) != 0) {
							node++;
						}
						if (bit == 0) {
							break;
						}
						if (tree[node] == 0) {
							tree[node] = nextNode;
							node = nextNode;
							nextNode += 2;
							bit--;
							continue;
						}
						node = tree[node];
						bit--;
					}
					// leaves are marked with the high bit
					tree[node] = (short) (symbol | 0x8000);
					code++;
				}
			}
			code <<= 1;
		}
	}

	/** Selects (or recycles) the cached glyph palette for the given colours. */
	private void selectColors( int foreground, int background ) {
		if (currentSlot != null && currentSlot.foreground == foreground && currentSlot.background == background) {
			return;
		}
		for (int i = 0; i < focusOffset; i++) {
			if (foreground == fonts[i].foreground && background == fonts[i].background) {
				currentSlot = fonts[i];
				return;
			}
		}
		cacheCursor = (cacheCursor + 1) % focusOffset;
		currentSlot = fonts[cacheCursor];
		currentSlot.glyphImages = new Image[glyphCount];
		if (pixelBuffer == null || pixelBuffer.length < glyphStride * baselineIndex) {
			pixelBuffer = new int[glyphStride * baselineIndex];
		}
		currentSlot.foreground = foreground;
		currentSlot.background = background;
		currentSlot.palette = new int[8];
		int fgRed = foreground >> 16 & 0xff;
		int fgGreen = foreground >> 8 & 0xff;
		int fgBlue = foreground & 0xff;
		int bgRed = background >> 16 & 0xff;
		int bgGreen = background >> 8 & 0xff;
		int bgBlue = background & 0xff;
		currentSlot.palette[0] = background;
		// intermediate shades between background and foreground
		for (int i = 1; i < 7; i++) {
			currentSlot.palette[i] = bgRed * (8 - i) + fgRed * i >> 3 << 16 | bgGreen * (8 - i) + fgGreen * i >> 3 << 8
					| bgBlue * (8 - i) + fgBlue * i >> 3;
		}
		currentSlot.palette[7] = foreground;
	}

	/** Draws one character and returns its advance width. */
	private int drawChar( Graphics g, int ch, int x, int y ) {
		char index;
		if ((index = mapChar( (char) ch )) != '\0') {
			byte glyph = glyphIndexMap[index];
			if (currentSlot.glyphImages[glyph] == null) {
				int size = baselineIndex * glyphStride;
				int start = glyph * size;
				for (int i = 0; i < size; i++) {
					pixelBuffer[i] = currentSlot.palette[buffer3[i + start]];
				}
				currentSlot.glyphImages[glyph] = createRgbImage( pixelBuffer, glyphStride, baselineIndex, false );
			}
			g.drawRegion( currentSlot.glyphImages[glyph], charOffsetsX[index], 0, glyphWidths[index], baselineIndex, 0, x, y, 0 );
		}
		return glyphWidths[index] + advanceOffset;
	}

	/** Maps a character to its glyph index in the font. */
	private static char mapChar( char c ) {
		if (codePageMap != null) {
			for (int i = 0; i < codePageMap.length; i++) {
				if (codePageMap[i] == c) {
					return (char) i;
				}
			}
			return 'x';
		}
		if (c >= ' ' && c <= '~') {
			return (char) (c - 32);
		}
		if (c >= '\u0410' && c <= '\u044f') {
			return (char) (c - 880);
		}
		switch (c) {
			case '\u0086':
				return 'g';
			case '\u0087':
				return 'h';
			case '\u00a0':
				return '\u0080';
			case '\u00a4':
				return '\u0084';
			case '\u00a6':
				return '\u0086';
			case '\u00a7':
				return '\u0087';
			case '\u00a9':
				return '\u0089';
			case '\u00ab':
				return '\u008b';
			case '\u00ac':
				return '\u008c';
			case '\u00ad':
				return '\u008d';
			case '\u00ae':
				return '\u008e';
			case '\u00b0':
				return '\u0090';
			case '\u00b1':
				return '\u0091';
			case '\u00b5':
				return '\u0095';
			case '\u00b6':
				return '\u0096';
			case '\u00b7':
			case '\u2192':
				return '\u0097';
			case '\u00bb':
				return '\u009b';
			case '\u00c4':
				if (extendedCharset) {
					return '\u00e0';
				}
				return 'x';
			case '\u00d6':
				if (extendedCharset) {
					return '\u00e1';
				}
				return 'x';
			case '\u00dc':
				if (extendedCharset) {
					return '\u00e2';
				}
				return 'x';
			case '\u00df':
				if (extendedCharset) {
					return '\u00e3';
				}
				return 'x';
			case '\u00e4':
				if (extendedCharset) {
					return '\u00e4';
				}
				return 'x';
			case '\u00f6':
				if (extendedCharset) {
					return '\u00e5';
				}
				return 'x';
			case '\u00fc':
				if (extendedCharset) {
					return '\u00e6';
				}
				return 'x';
			case '\u0401':
				return '\u0088';
			case '\u0402':
				return '`';
			case '\u0403':
				return 'a';
			case '\u0404':
				return '\u008a';
			case '\u0405':
				return '\u009d';
			case '\u0406':
				return '\u0092';
			case '\u0407':
				return '\u008f';
			case '\u0408':
				return '\u0083';
			case '\u0409':
				return 'j';
			case '\u040a':
				return 'l';
			case '\u040b':
				return 'n';
			case '\u040c':
				return 'm';
			case '\u040e':
				return '\u0081';
			case '\u040f':
				return 'o';
			case '\u0451':
				return '\u0098';
			case '\u0452':
				return 'p';
			case '\u0453':
				return 'c';
			case '\u0454':
				return '\u009a';
			case '\u0455':
				return '\u009e';
			case '\u0456':
				return '\u0093';
			case '\u0457':
				return '\u009f';
			case '\u0458':
				return '\u009c';
			case '\u0459':
				return 'z';
			case '\u045a':
				return '|';
			case '\u045b':
				return '~';
			case '\u045c':
				return '}';
			case '\u045e':
				return '\u0082';
			case '\u045f':
				return '\u007f';
			case '\u0490':
				return '\u0085';
			case '\u0491':
				return '\u0094';
			case '\u08a4':
				return '\r';
			case '\u2013':
				return 'w';
			case '\u2014':
				return 'x';
			case '\u2018':
				return 'r';
			case '\u2019':
				return 's';
			case '\u201a':
				return 'c';
			case '\u201c':
				return 't';
			case '\u201d':
				return 'u';
			case '\u201e':
				return 'e';
			case '\u2020':
				return 'g';
			case '\u2021':
				return 'h';
			case '\u2022':
				return 'u';
			case '\u2026':
				return 'f';
			case '\u2030':
				return 'i';
			case '\u2039':
				return 'l';
			case '\u203a':
				return '{';
			case '\u20ac':
				return 'h';
			case '\u2116':
				return '\u0099';
			case '\u2122':
				return 'x';
			default:
				return 'x';
		}
	}
    
    public static Thread startThread( Runnable runnable ) {
	
	Thread running_thread;
	running_thread = new Thread( runnable );
	
	running_thread.start();
	
	return running_thread;
    }
    
    public static void waitOn( Object monitor, int timeoutInMilliSeconds ) {
        synchronized (monitor) {
            try { monitor.wait( timeoutInMilliSeconds ); } catch (InterruptedException ie) {}
        }
    }
    
    public static void sleepBriefly() {
        try { Thread.sleep( 30 ); } catch (InterruptedException e) {}
    }
    
    public static void cancelTask( TimerTask task ) {
        
    	try {
    		task.cancel();
        } catch (Throwable t) {
        	
        }
    }
    
    public static void cancelTimer( Timer timer ) {
    	try {
    		timer.cancel();
        } catch (Throwable t) {
        }
    }
    
    private static synchronized int initSession() {
    	int v;
        
        if (keyBytes == null) {
        	return -1;
        }
        
        byte[] buffer_;
        
        buffer_ = new byte[ 1024 ];
        
        buffer_[ 0 ] = (byte) (counter2 >> 16);
        buffer_[ 1 ] = (byte) counter2;
        
        blankSettings.hashInnerBlock( buffer_, 2 );
        
        blankSettings.hashOuterBlock( buffer_, 0 );
        
        sendMac = new RecordUtil( buffer_, 0 );
            
        blankSettings.hashOuterBlock( buffer_, 0 );
        
        receiveMac = new RecordUtil( buffer_, 0 );
        
        blankSettings.hashOuterBlock( buffer_, 0 );
        
        sendCipher = new RecordUtil( buffer_ );
        
        sendCipher.applyKeystream( buffer_, 0, 1024 );
        
        blankSettings.hashOuterBlock( buffer_, 0 );
        
        receiveCipher = new RecordUtil( buffer_ );
        
        receiveCipher.applyKeystream( buffer_, 0, 1024 );
        
        cursor = 0;
        
        v = (short) counter2++;
        return v;
    }
    
    
	public static boolean hasMatch(String orig, String test) {
		if (PageLoader.getParam(orig, test) != null) {
			return true;
		}
		return false;
	}
    
    public static int parseIndex( String subString ) {
    	int x;
    	try {
    		
    		x = Integer.parseInt( subString.substring( 10, subString.length() ) ); 
        	
    	} catch (Exception e ) {
    		x = -1;
    	}
    	
        return x;
    }
    
    private static byte[] intsToBytes( int[] ints ) {
    	
    	int length;
    	byte[] bytes;
    	
    	length = ints.length << 2;
    	bytes = new byte[length];
        --length;
        while (length >= 0) {
            bytes[length] = (byte) (ints[length >> 2] >> (8 * (3 - (length % 4))));
            --length;
        }
        return bytes;
    }

    
    public static int[] bytesToInts( byte[] bytes, int length ) {
    	
    	int[] ints;
    	
    	ints = new int[length >> 2];
        
        length = ints.length;
        --length;
        while (length >= 0) {
            ints[length] = bytes[length << 2] << 24 |
                (bytes[(length << 2) + 1] & 0xFF) << 16 |
                (bytes[(length << 2) + 2] & 0xFF) << 8 |
                bytes[(length << 2) + 3] & 0xFF;
            
            --length;
        }
        return ints;
    }
    
    // Fills the whole array from the session generator, 32 bytes at a time
    private static void fillRandom( byte[] bytes ) {
        byte[] block = new byte[32];
        for (int i = 0; i < bytes.length; i += 32) {
            updateSession( block );
            System.arraycopy( block, 0, bytes, i, minInt( 32, bytes.length - i ) );
        }
    }
    
    public static void updateSession( byte[] message ) {
        writeRecordBlock( nextId++ );
        cipherA.writeDigest( message, 0 );
        cipherA.appendBytes( message, 0, 32 );
        blankSettings.initTemplate( message, 0 );
        blankSettings.hashInnerBlock( emptyBytes,
            emptyBytes.length );
        blankSettings.hashOuterBlock( message, 0 );
    }
    
    private int getCharWidth( int i ) {
        
        try {
    		if (i < 0) {
    			return -1;
    		}
    		if ( (i >= this.page.rawData.length)) {
    			return -1;
    		}
    		if ((this.page.rawData[i] == (byte) 'L') 
    		|| (this.page.rawData[i] == (byte) 'W')
    		|| (this.page.rawData[i] == (byte) '^')
    		|| (this.page.rawData[i] == (byte) 'm')
    		|| (this.page.rawData[i] == (byte) 'Z')
    		) {
    			int indexOf_ = this.page.indexOfOffset(i);
    			if (indexOf_ < 0) {
    				return -1;
    			}
    			if (indexOf_ >= this.page.linkStarts.length) {
    				return -1;
    			}
    			return this.page.lineBottoms[this.page.linkLastLines[indexOf_]] - this.page.lineBottoms[this.page.linkFirstLines[indexOf_]] + this.page.lineHeights[this.page.linkFirstLines[indexOf_]]; 			
    		}
    		int line;
    		if ( ((line = this.page.findLineAt(i)) < 0)
    		|| (line > this.page.lineCount) ) {
    			return -1;
    		}
    		return this.page.lineHeights[line];
    	} catch (Exception e) {
    		return -1;
    	}
    }
    
    public static DataOutputStream writeHandshake( DataOutputStream out ) {
        try {
            sessionOutput = out;
            
            PageLoader.sharedBuffer.reset();
        
            int sessionIdCache;
            
            if ( ( sessionIdCache = initSession() ) < 0 ) {
                // without a stored key only a marker byte and a fresh 16-byte block are sent
                out.write( 0 );
                
                updateSession( iconBytes );
                
                System.arraycopy( iconBytes, 0, ivBuffer, 0, 16 );
                
                out.write( ivBuffer );
                
                addResponseBytes( 32 );
                
                return null;
            }
            
            byte[] session_id_cipher_iv;
            
            session_id_cipher_iv = new byte[ 32 + emptyBytes.length ];
            session_id_cipher_iv[ 0 ] = 1;
            System.arraycopy( iconBytes, 0, session_id_cipher_iv, 1, 16 );
            System.arraycopy( emptyBytes, 0, session_id_cipher_iv, 17, emptyBytes.length );
            session_id_cipher_iv[ 17 + emptyBytes.length ] = (byte) (sessionIdCache >> 8);
            session_id_cipher_iv[ 18 + emptyBytes.length ] = (byte) sessionIdCache;
            sendMac.updateMac( ivBuffer, 0, 16 );
            
            receiveMac.updateMac( ivBuffer, 0, 16 );
            
            sendMac.updateMac( session_id_cipher_iv, 0, 19 + emptyBytes.length );
            
            receiveMac.updateMac( session_id_cipher_iv, 0, 19 + emptyBytes.length );
            
            out.write( session_id_cipher_iv, 0, 19 + emptyBytes.length );
            
            sendMac.updateMac( keyBytes, 0, keyBytes.length );
            
            receiveMac.updateMac( keyBytes, 0, keyBytes.length );
            
            out.write( keyBytes, 0, keyBytes.length );
            
            sendMac.finishMac( session_id_cipher_iv, 0 );
            
            sendCipher.applyKeystream( session_id_cipher_iv, 0, 32 );
            out.write( session_id_cipher_iv, 0, 32 );
             return new DataOutputStream( PageLoader.sharedBuffer );
       } catch (Throwable t) {
			throw rethrowUnchecked( t );
		}
        
    }
    
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown ) throws T {
        throw (T) thrown;
    }
    
    private int headerSize() {
    	if (page.byteAt(focusOffset) != (byte) 'Z') {
			return 0;
		}
    	return 19;
    }
    
    public RecordUtil(  InputStream bis2, PageLoader page  ) {
        
        super();
        
        try {
            needsRepaint = true;
            
            charOffsetsX = new byte[ 512*3];
            
            rawInput = bis2;
      
            input = new DataInputStream( bis2 );
            formatVersion = input.readUnsignedByte();
            if (formatVersion == 13) {
            	BrowserCanvas.instance2.showInfo( joinParts( getStringEntry( 610 ), "\nVersion 1.xx (GZip)" ) );
            	throw new IOException();
            }
            if (formatVersion == 24) {
            	compressed = true;
            	if (page != null) {
            		page.compact = true;
            	}
            }
            
            charBuffer2 = new char[ 512 ];
        } catch (Throwable t) {
			throw rethrowUnchecked( t );
		}
    }
    
    // RC4 key schedule; only the first 32 key bytes are used
    private RecordUtil( byte[] key ) {
        charOffsetsX = new byte[ 256 ];
        int k = 0;
        for (int i = 0; i < 256; i++) {
            charOffsetsX[i] = (byte) i;
        }
        int j = 0;
        int i =0;
        while (i < 256) {
            j = (charOffsetsX[i] + j + key[k]) & 0xFF;
            byte t = charOffsetsX[i];
            charOffsetsX[i] = charOffsetsX[j];
            charOffsetsX[j] = t;
            k = ((k + 1) % 32);
            ++i;
        }
        
    }
    
    
    // XORs the data with the RC4 keystream
    public final void applyKeystream( byte[] data, int offset, int length ) {
        for (int z = 0; z < length; z++) {
            
            advanceOffset = (advanceOffset + 1) & 0xFF;
            glyphStride = (charOffsetsX[advanceOffset] + glyphStride) & 0xFF;
            byte t = charOffsetsX[advanceOffset];
            charOffsetsX[advanceOffset] = charOffsetsX[glyphStride];
            charOffsetsX[glyphStride] = t;
            byte s = charOffsetsX[(charOffsetsX[advanceOffset] + charOffsetsX[glyphStride]) & 0xFF];
            data[offset + z] = (byte) (data[offset + z] ^ s);
        }
    }

    
    private void appendHistory(String url) {
        historyIndex++;
        if (historyIndex >= historySize && !history.isEmpty()) {
            history.removeElementAt(0);
            historyIndex--;
        }
        final char[] chars = url.toCharArray();
        final byte[] buffer = new byte[encodeUtf8(chars, 0, url.length(), null, 6, true) + 4 + 2];
        // store linkIndex
        writeShort((short) this.activeLink, buffer, 0);
        // ... + scrollOffset
        writeShort((short) scrollOffset, buffer, 2);
        encodeUtf8(chars, 0, url.length(), buffer, 6, false);
        writeShort((short) url.length(), buffer, 4);
        if ((historyIndex > -1) && (historyIndex < history.size())) {
            history.setElementAt(buffer, historyIndex);
        } else {
            history.addElement(buffer);
        }
        for (int i = history.size() - 1; i > historyIndex; --i) {
            history.removeElementAt(i);
        }
        cursorX = historyIndex;
    }

    

    private void saveHistoryEntry() {
    	if (page == null) {
    		return;
    	}
        if ((page.historyMode != 2) && !closed && (historyIndex > -1) && (historyIndex < history.size()) && !closing) {
          // historyIndex must be >= 0 and <= (history.size()-1)
            final String url = page.getUrl(true);
            if (url == null) {
                return;
            }
            if (stripPrefix(url).startsWith("eula:")) {
                return;
            }
            final char[] chars = url.toCharArray();
            final byte[] buffer = new byte[encodeUtf8(chars, 0, chars.length, null, 6, true) + 4 + 2];
            if (buffer.length >= 4) {
                // store linkIndex
                writeShort((short) this.activeLink, buffer, 0);
                // ... + scrollOffset
                writeShort((short) scrollOffset, buffer, 2);
                // ... + encoded history entry
                encodeUtf8(chars, 0, chars.length, buffer, 6, false);
                // ... + entry length
                writeShort((short) chars.length, buffer, 4);
                // replace element in history
                history.setElementAt(buffer, historyIndex);
            }
        }
    }
    
    /* Adds the extra command to the screen when it is enabled. */
    public static void attachCommand(Screen canvas) {
    	if (canvas != null) {
    		if (commandAttached) {
    			canvas.addCommand( BrowserCanvas.commands[ 13 ] );
    		}
    	}
    }

    public final void readHeader() throws IOException {
            baselineIndex = input.readInt();
            glyphCount = input.readUnsignedShort();
            input.readUnsignedShort();
            byteCount = input.readUnsignedShort();
            bufferUsed = input.readUnsignedShort();
            input.readUnsignedShort();
            input.readInt();
            hash6 = input.readUnsignedShort();
            viewWidth = input.readUnsignedShort();
            columnWidth = input.readUnsignedShort();
            input.readUnsignedShort();
            hash5 = input.readUnsignedShort();
            dragMode = input.readUnsignedShort();
            baseline2 = input.readByte();
            borderWidth = input.readUnsignedShort();
            viewHeight = input.readUnsignedShort();
            label = input.readUTF();
    }

    // Builds the inner (0x36) and outer (0x5c) padded keys for the HMAC
    private RecordUtil(byte[] key, int offset) {
        cipher = new RecordUtil();
        charOffsetsX = new byte[64];
        glyphWidths = new byte[64];
        System.arraycopy(key, offset, charOffsetsX, 0, 32);
        System.arraycopy(key, offset, glyphWidths, 0, 32);
        // glyphWidths takes the inner pad (0x36) and charOffsetsX the outer pad (0x5c). Both are
        // XORed over all 64 bytes, not just the 32 copied.
        for (int i = 0; i < 64; i++) {
            glyphWidths[i] ^= 0x36;
            charOffsetsX[i] ^= 0x5c;
        }
        // The 64-byte inner pad goes into the nested instance first, so data appended later is
        // processed after it.
        cipher.appendBytes(glyphWidths, 0, 64);
    }

    private void hashInnerBlock(byte[] b, int off) {
        // Store the data in our inner byte array
        int i;
        // Bytes from off up to 63 are zeroed, so a short input is padded to a whole 64-byte block.
        // When off is 64 or more this loop does nothing and exactly 64 bytes are copied.
        for (i = off; i < 64; i++) {
            buffer3[i] = (byte) 0;
        }
        i = minInt(64, off);
        System.arraycopy(b, 0, buffer3, 0, i);
        // glyphIndexMap is passed as the output here, and hashOuterBlock feeds it back in.
        templateSettings.updateMac(buffer3, 0, 64);
        templateSettings.finishMac(glyphIndexMap, 0);
    }

    private void hashOuterBlock(byte[] out, int outOffset) {
        // The order of these calls matters. The 32 bytes of glyphIndexMap go in before and again
        // after buffer3, and out gets its result between them. Reordering changes every output.
        templateSettings.updateMac(glyphIndexMap, 0, 32);
        templateSettings.updateMac(buffer3, 0, 64);
        templateSettings.finishMac(out, outOffset);
        templateSettings.updateMac(glyphIndexMap, 0, 32);
        templateSettings.finishMac(glyphIndexMap, 0);
    }

    private void setCursor(int o) {
        // The previous cursor is kept in cacheCursor before it is overwritten.
        cacheCursor = focusOffset;
        focusOffset = o;
        if (page != null) {
            activeLink = page.indexOfOffset(focusOffset);
            // A negative index from the page leaves page.savedLink unchanged.
            if (activeLink >= 0) {
                page.savedLink = activeLink;
            }
        }
    }

    private void appendByte(int inByte) {
        // Here dragMode is the fill position in buffer3. When the buffer fills it is processed as
        // a block and the position returns to 0. byteCount counts every byte.
        buffer3[dragMode++] = (byte) inByte;
        if (dragMode == buffer3.length) {
            storeCodeWord(buffer3, 0);
            dragMode = 0;
        }
        byteCount++;
    }

    private void appendBytes(byte[] a, int offset, int len) {
        // Finishes a partly filled block byte by byte, so the direct loop below always starts on a
        // block boundary.
        while (dragMode != 0 && len > 0) {
            appendByte(a[offset]);
            offset++;
            len--;
        }
        // Whole blocks are processed straight from the caller's array. The test is '>', so a final
        // exact block goes through appendByte, which still flushes it. Example with a 64-byte
        // buffer, dragMode 60 and len 200: 4 bytes complete a block, three blocks go direct (196,
        // 132, 68), and 4 bytes stay buffered.
        while (len > buffer3.length) {
            storeCodeWord(a, offset);
            offset += buffer3.length;
            len -= buffer3.length;
            byteCount += buffer3.length;
        }
        while (len > 0) {
            appendByte(a[offset]);
            offset++;
            len--;
        }
    }

    private int textWidth(String s) {
        int w = 0;
        // Each character adds its glyph width plus advanceOffset. An empty string gives 0.
        for (int i = 0, l = s.length(); i < l; i++) {
            w += glyphWidths[mapChar(s.charAt(i))] + advanceOffset;
        }
        return w;
    }

    public RecordUtil(int width, int height, int barOffset, int clipY, int scrollBoxHeight, int scrollBoxWidth, boolean isInteractive, int slot) {
        // -1 marks "none" for the cursor, the history position and the counters.
        focusOffset = -1;
        cacheCursor = -1;
        history = new Vector(historySize);
        historyIndex = -1;
        cursorX = -1;
        indexTable = new int[20];
        linkAreas = new Vector();
        byteCount = -1;
        hasDragState = true;
        bufferUsed = -1;
        viewWidth = width;
        // viewHeight starts at 0, so a height of 0 leaves advanceOffset, glyphStride and pageStep
        // at 0.
        setViewHeight(height);
        this.barOffset = barOffset;
        this.clipY = clipY;
        this.hash6 = scrollBoxHeight;
        this.hash5 = scrollBoxWidth;
        // Example: width 240 with scrollbarWidth 6 gives baseline2 234.
        baseline2 = viewWidth - scrollbarWidth;
        // lineChars is static and shared by all instances, so only the first one allocates it.
        if (lineChars == null) {
            lineChars = new char[512];
        }
        interactive = isInteractive;
        // Non-interactive views take their own copies of the static defaults fallbackSize and
        // nightMode.
        if (!interactive) {
            savedPages = new Vector(0);
            ignoreTemplatePick = false;
            backupIntervalSec = fallbackSize;
            sessionOpen = nightMode;
        }
        slotIndex = slot;
    }

    public final void setViewWidth(int w) {
        viewWidth = w;
        // baseline2 must follow every width change.
        baseline2 = viewWidth - scrollbarWidth;
    }

    public final void setViewHeight(int h) {
        // Derived sizes are recomputed, and flagBU raised, only when the height really changes.
        // Example: 160 gives advanceOffset 20, glyphStride 40 and pageStep 156 minus the bold font
        // height.
        if (h != viewHeight) {
            viewHeight = h;
            advanceOffset = viewHeight >> 3;
            glyphStride = viewHeight >> 2;
            pageStep = viewHeight - fontHeight(boldFont, false) - 4;
            flagBU = true;
        }
    }

    // Creates the HMAC state keyed with 32 bytes of the given array
    private void initTemplate(byte[] b, int offset) {
        templateSettings = new RecordUtil(b, offset);
    }

    public final void cancelLoad(boolean noserver) {
        // A form in state 8 is left alone. Otherwise it is unregistered before it is cancelled.
        if (currentLoad != null && currentLoad.state != 8) {
            PageLoader.unregister(currentLoad);
            currentLoad.cancel();
            currentLoad = null;
            flagBS = false;
            if (noserver) {
                BrowserCanvas.instance2.showInfo(joinParts(formatMessage(100, joinParts(getStringEntry(37), " > ", getStringEntry(9))), " (Error: t240)"));
            }
        }
        // Commands are refreshed even when no form was closed.
        BrowserCanvas.instance2.updateCommands();
    }

    public final void reload() {
        if (page != null) {
            // dragMode 3 with the saved scroll offset and link makes the reloaded page return to
            // the same position; closing makes onShow restore the link, as after Back (openUrl), so
            // the history entry is written first.
            dragMode = 3;
            borderWidth = scrollOffset;
            dragState = activeLink;
            saveHistoryEntry();
            closing = true;
            navigate(page.getRequestUrl(), true, false, page.referrer, page.getQuery(), page.getPostData());
        }
    }

    /**
     * Returns null on success or the Throwable's message. navigate retries while the result is
     * non-null.
     */
    private String loadPage(String url, boolean useCache, boolean hidden, String currentUrl, String title, byte[] postData) {
        PageLoader newPage = null;
        try {
            if (page != null) {
                // The outgoing page keeps its scroll offset and active link, so they can be
                // restored when it is taken from a cache later.
                page.savedScroll = scrollOffset;
                page.savedLink = activeLink;
                page.releaseFrames();
            }
            if (!backupPending) {
                cancelLoad(false);
            }
            if (displayHeader && page != null && page.view != null) {
                BrowserCanvas.instance2.cacheItem(page.view, page);
            }
            if (stripPrefix(url).startsWith("feed:manage")) {
                BrowserCanvas.instance2.removeCacheEntry(this, page);
            }
            // Option codes 118 and 117 never use the in-app cache, and neither does a menu whose
            // second canvas has a target.
            boolean inAppCache = (cache != null && optionCode(url) != 118 && optionCode(url) != 117 && !(BrowserCanvas.instance2.camera != null && searchForm != null && searchForm.target != null));
            newPage = inAppCache ? cache : null;
            boolean usedCached = false;
            if (!inAppCache) {
                usedCached = title == null && displayHeader && !useCache
                        && (newPage = BrowserCanvas.instance2.findSavedPage(this, url, url, true)) != null
                        // a sound page is loaded again, as only its parse makes its player: one from a
                        // snapshot was parsed again right now, and has its player
                        && (!newPage.isMedia || newPage.fromSnapshot);
            }
            hasDragState = true;
            // Every load gets a new id, which is stamped on the page that ends up shown.
            loadCount++;
            if (!inAppCache && (!usedCached || deep)) {
                if (deep) {
                    // Deep navigation restores the scroll position and link from the history entry
                    // at cursorX.
                    borderWidth = getEntryField(1, cursorX);
                    dragState = getEntryField(0, cursorX);
                    dragMode = 3;
                } else {
                    if (!useCache) {
                        // a new page: its top, and no saved link (onShow takes the first in view)
                        borderWidth = 0;
                        dragState = -1;
                        dragMode = 3;
                    }
                }
            } else {
                borderWidth = newPage.savedScroll;
                dragState = newPage.savedLink;
                dragMode = 3;
            }
            if (!inAppCache && !usedCached) {
                // A time gap of more than 345600000 triggers, and so does a key time earlier than
                // lastSaveTime, so a clock set backward also counts. Both safe tokens must be
                // longer than one character.
                flagBS = refreshing && !interactive && !closing &&
                        (DirectoryModel.unsafeClock || BrowserCanvas.instance2.lastPaintTime - lastSaveTime > 345600000L ||
                                BrowserCanvas.instance2.lastPaintTime < lastSaveTime) && !isSpecialLink(url) &&
                        !url.startsWith("file:///") && getSafeToken(0).length() > 1 &&
                        getSafeToken(1).length() > 1;
                // When flagBS holds, the request uses 30 characters from keyBlob at offset 10
                // instead of url, and carries no currentUrl, title or post data. keyBlob must hold
                // at least 40 bytes.
                currentLoad = new PageLoader(this, flagBS ? new String(keyBlob, 10, 30) : url,
                        flagBS ? null : currentUrl, flagBS ? null : title,
                        flagBS ? null : postData, !flagBS, 0x1800);
                if (!snapshotPages && !flagBS && page != null && page.replyCopy != null && !isSpecialLink(url)) {
                    closeQuietly(page.replyCopy);
                    page.replyCopy = null;
                    page.caption = "";
                }
                currentLoad.pageId = loadCount;
                currentLoad.paused = (!flagBS && hidden || flagCI2);
                if (flagBS || flagCI2) {
                    currentLoad.state = 2;
                }
                if (page != null && page.getRequestUrl() != null &&
                        isSpecialLink(url) && !isSpecialLink(page.getRequestUrl())) {
                    BrowserCanvas.instance2.currentAction = page;
                }
                currentLoad.pinned = currentLoad.aborted = flagCI2;
                flagBU = true;
                currentLoad.startLoad(useCache);
            } else {
                // a load still running in this tab (the plain mode leaves it, above) ends unshown,
                // as one replaced by a new load does: it no longer takes the place of this page
                currentLoad = null;
                if (inAppCache) {
                    // The in-app cache is used once and then dropped.
                    cache = null;
                }
                newPage.pageId = loadCount;
                if (BrowserCanvas.instance2.currentPage == this) {
                    // Renders offscreen before the swap, while the old page is still current.
                    BrowserCanvas.instance2.renderOffscreen();
                }
                if (page != null) {
                    page.getUrl(true);
                }
                page = null;
                page = newPage;
                // As for a loaded page (PageLoader.show): the chosen offset, and onShow finds the cursor.
                scrollOffset = borderWidth;
                focusOffset = activeLink = -1;
                hasDragState = true;
                commitPage(true);
                needsRepaint = true;
                if (BrowserCanvas.instance2.currentPage == this) {
                    onShow();
                    BrowserCanvas.instance2.slidePage();
                }
                // the soft keys follow the page, as after a load (PageLoader.show)
                BrowserCanvas.instance2.updateCommands();
                BrowserCanvas.instance2.refreshBottomBar();
            }
            return null;

        } catch (Throwable t) {
            // On any failure the other caches are cleared relative to the page picked so far,
            // which may be null.
            BrowserCanvas.instance2.clearOtherCaches(newPage, false);
            return t.getMessage() != null ? t.getMessage() : t.toString();
        }
    }

    public final void openOption(int prefix) {
        navigate(optionKey(prefix), false, false, null, null, null);
    }

    public final void navigate(String m, boolean useCache, boolean hidden, String currentUrl, String title, byte[] postData) {
        m = nullToEmpty(m);
        // The code of m must equal 26189, so the other tests on m always pass. The call is dropped
        // only for 26189 while on 30323 or 29811, with flagCJ set and fileListMode not 9.
        if (hasHeader && (optionCode(page.getRequestUrl()) == 30323 || optionCode(page.getRequestUrl()) == 29811) && optionCode(m) != 521 && optionCode(m) != 30323 && optionCode(m) != 29811 && optionCode(m) == 26189 && fileListMode != 9 && optionCode(m) != 53251) {
            return;
        }
        flagBU = true;
        // Any option code other than -1 and 65 resets dragMode to 0.
        if (optionCode(m) != -1 && optionCode(m) != 65) {
            dragMode = 0;
        }
        StringBuffer url = new StringBuffer(m);
        if (stripPrefix(m).startsWith("feed:unsubscribe") || stripPrefix(m).startsWith("feed:subscribe") || stripPrefix(m).startsWith("feed:reload") || (stripPrefix(m).startsWith("feed:") && useCache)) {
            closed = true;
        } else if (stripPrefix(m, false).startsWith("native:")) {
            setServerUrl(stripPrefix(m, false));
            return;
        } else if (m.equals("se:")) {
            url.append('?');
            // Each cached row is an Object[] with a String at slot 0. Every name gets "=s&",
            // including the last one.
            for (int i = 0; i < searchEngines.size(); i++) {
                url.append(urlEncode((String) ((Object[]) searchEngines.elementAt(i))[0], true, true));
                url.append("=s&");
            }
        } else if (m.startsWith("setfac:///")) {
            // This runs only once per choosingAccount. The keyboard is reset and settings are
            // written only when the index changes.
            if (choosingAccount) {
                int idx = parseIndex(m);
                if (pendingIndex != idx) {
                    ftpPanel.reset();
                    pendingIndex = idx;
                    writeSettings(null);
                }
                ftpPanel.setFlags(false, false);
                choosingAccount = false;
            }
            return;
        } else if (m.equals("sk:select")) {
            closed = true;
            url.append("?current=");
            url.append(urlEncode(rendererName, true, true));
        } else if (encrypted && m.startsWith("ftp://")) {
            ensureFtpPanel(false, false);
            String[] params = new String[16];
            UrlUtil parser = new UrlUtil(m);
            params[1] = parser.user;
            // 21 is the standard FTP port, used when the URL gives none. Only slots 1 to 4 of
            // params are filled.
            params[2] = parser.port != -1 ? String.valueOf(parser.port) : "21";
            params[3] = parser.host;
            params[4] = parser.path;
            PageLoader.editedAccount = params;
            PageLoader.editIndex = -1;
            BrowserCanvas.instance2.showMessage(0xF00A);
            return;
        } else if (m.startsWith("setsrh:///")) {
            searchEngineIndex = parseIndex(m);
            loadBookmarksAndEngines();
            writeSettings(null, false);
            goBack(false);
            return;
        } else if (m.startsWith("setdti:///")) {
            Object dt = Settings.requests.elementAt(parseIndex(m));
            // Entries that are not String[] are skipped, and the instanceof test already excludes
            // null.
            if (dt != null && dt instanceof String[]) {
                Settings.apply((String[]) dt);
            }
            BrowserCanvas.instance2.showMessage(17458);
            return;
        }
        String completeUrl = url.toString();
        saveHistoryEntry();
        int retries = 0;
        String err = null;
        // loadPage runs at most four times, with handleAction told 0 to 3 between attempts.
        while (!(retries > 3) && ((err = loadPage(completeUrl, useCache, hidden, currentUrl, title, postData)) != null)) {
            BrowserCanvas.instance2.handleAction(retries, this);
            retries++;
        }
        if (err != null) {
            BrowserCanvas.instance2.updateCommands();
            BrowserCanvas.instance2.showInfo(joinParts(getStringEntry(63), " e:", err));
            if (!cursorVisible) {
                BrowserCanvas.instance2.showMainMenu();
            }
        }
        if (BrowserCanvas.instance2 != null && BrowserCanvas.instance2.currentPage != null && BrowserCanvas.instance2.currentPage == this) {
            if (BrowserCanvas.instance2.pageStripShown && BrowserCanvas.instance2.hasDeferredItems() && page != null) {
                BrowserCanvas.instance2.stripSelection = page.savedIndex + 1;
            }
            BrowserCanvas.instance2.updateStatus();
        }
    }

    public final void goBack(boolean refresh) {
        BrowserCanvas.instance2.clearTabDirty(false, this);
        String key = null;
        cursorX = historyIndex;
        // A pending option in backOption takes precedence and is consumed.
        if (backOption != 0) {
            key = optionKey(backOption);
            backOption = 0;
        } else {
            if (page != null && page.getRequestUrl() != null) {
                int optionId = optionCode(page.getRequestUrl());
                boolean navigable = (optionId == 118);
                if (snapshotPages && navigable && cache != null) {
                    if (!isSpecialLink(cache.getRequestUrl())) {
                        cache = null;
                    }
                }
                if (bookmarkModel != null && bookmarkModel.changed) {
                    saveBookmarks();
                }
                if (templateModel != null && templateModel.changed) {
                    saveTemplates();
                }
                if (optionId == 26189 && fileListMode == 27) {
                    BrowserCanvas.instance2.showMessage(53302);
                    return;
                }
                // Options 53266 to 53268 go back to 53265, and options 100, 101, 102 and 153 go
                // back to 97.
                if (optionId != 53266 && optionId != 53267 && optionId != 53268) {
                    if (optionId != 100 && optionId != 101 && optionId != 102 && optionId != 153) {
                        if (optionId == 97) {
                            // bookmarksBackToFiles sends 97 back to 26189 once. Otherwise
                            // fullscreen steps back one history entry.
                            if (bookmarksBackToFiles) {
                                bookmarksBackToFiles = false;
                                key = optionKey(26189);
                            } else {
                                if (fullscreen) {
                                    cursorX = cursorX - 1;
                                }
                                key = getEntryText(cursorX);
                            }
                        } else {
                            // A page in historyMode 2 reloads the current history entry instead of
                            // stepping back.
                            if (page.historyMode == 2) {
                                closed = true;
                                key = getEntryText(historyIndex);
                            } else if (!history.isEmpty()) {
                                if (!stripPrefix(page.getUrl(true)).startsWith("sk:select")) {
                                    cursorX = cursorX - 1;
                                }
                                key = getEntryText(cursorX);
                            }
                        }
                    } else {
                        key = optionKey(97);
                    }
                } else {
                    key = optionKey(53265);
                }
            }
        }
        BrowserCanvas.instance2.slideForward = refresh;
        // A cursor of -1 is clamped to 0 before navigating.
        if (cursorX == -1) {
            cursorX = 0;
        }
        if (key != null) {
            openUrl(key);
        } else {
            // With no key, the view falls back to sessionId.
            navigate(sessionId, false, false, null, null, null);
        }
    }

    public final void openUrl(String key) {
        // deep and closing make loadPage and onShow restore the saved position; deep is cleared
        // in commitPage, closing in onShow.
        deep = true;
        if (snapshotPages) {
            hasDragState = true;
            dragMode = 3;
            borderWidth = scrollOffset;
            dragState = activeLink;
        }
        closing = true;
        navigate(key, false, false, null, null, null);
    }

    public static void removeEntry(int num) {
        // num -1 or an empty list is a no-op.
        if (visitedPages == null || visitedPages.isEmpty() || num == -1) {
            return;
        }
        Object[] entry = (Object[]) visitedPages.elementAt(num);
        if (entry == null) {
            return;
        }
        if (snapshotPages && persistentSnapshots) {
            BrowserCanvas.instance2.bookmarkManager.remove((String) entry[0]);
        }
        for (int i = 0; i < BrowserCanvas.instance2.views.length; i++) {
            PageLoader page;
            if (BrowserCanvas.instance2.getSavedPages(BrowserCanvas.instance2.views[i]) == null) {
                continue;
            }
            page = BrowserCanvas.instance2.findSavedPage(BrowserCanvas.instance2.views[i], (String) entry[0], (String) entry[3], false);
            if (page != null) {
                BrowserCanvas.instance2.removeFromHistory(page);
                page.releaseBuffers();
                // findSavedPage has set the page's savedIndex, its index in that view's entry list.
                BrowserCanvas.instance2.getSavedPages(BrowserCanvas.instance2.views[i]).removeElementAt(page.savedIndex);
            }
        }
        visitedPages.removeElementAt(num);
        entriesChanged = true;
    }

    public final void commitPage(boolean force) {
        // Only paused, cachable pages are recorded, and never when forced.
        if (page != null && page.paused && page.canCache() && !force) {
            if (page.attributes != null && page.getRequestUrl() != null) {
                page.prepareForStore();
                int idx;
                String ds = formatShortDate(localTimeMillis());
                if (decodeKeys) {
                    idx = findEntry(ds, UrlUtil.extractHost(page.getRequestUrl()));
                } else {
                    idx = findEntry(ds, page.getUrl(false));
                    if (idx == -1) {
                        idx = findEntry(ds, page.getRequestUrl());
                    }
                }
                if (idx == -1) {
                    // A new entry goes in at the front. A found one is replaced in place, and the
                    // sort then moves it.
                    visitedPages.insertElementAt(page.attributes, 0);
                } else {
                    visitedPages.elementAt(idx);
                    visitedPages.removeElementAt(idx);
                    visitedPages.insertElementAt(page.attributes, idx);
                }
                // Sort entries by the timestamp in slot 10, newest first
                int i;
                int j;
                for (i = 0; i < visitedPages.size(); i++) {
                    for (j = 0; j < visitedPages.size() - i - 1; j++) {
                        // Every entry must hold a Long at slot 10.
                        long old0 = ((Long) (((Object[]) visitedPages.elementAt(j))[10])).longValue();
                        long old = ((Long) (((Object[]) visitedPages.elementAt(j + 1))[10])).longValue();
                        if (old > old0) {
                            Object temp = visitedPages.elementAt(j);
                            visitedPages.setElementAt(visitedPages.elementAt(j + 1), j);
                            visitedPages.setElementAt(temp, j + 1);
                        }
                    }
                }
                // At most one entry is added per call, so removing a single one keeps the list at
                // historySize entries.
                if (visitedPages.size() > historySize) {
                    visitedPages.removeElement(visitedPages.lastElement());
                }
                entriesChanged = true;
            }
        }

        String pageUrl;
        if (page != null && !closed && (pageUrl = page.getUrl(true)) != null) {
            if ((page == null || page.historyMode != 2) && !flagCI2) {

                String currentUrl;
                // A cursor that differs from historyIndex means back or forward, so only the index
                // moves.
                if (cursorX != -1 && (cursorX < historyIndex || cursorX > historyIndex)) {
                    historyIndex = cursorX;
                } else if (cursorX == historyIndex) {
                    if ((currentUrl = getEntryText(historyIndex)) != null && pageUrl.equals(currentUrl)) {
                        saveHistoryEntry();
                    } else {
                        // Deep loads and eula: pages are not appended to history.
                        if (!deep && !stripPrefix(pageUrl).startsWith("eula:")) {
                            appendHistory(pageUrl);
                        }
                    }
                }
            }
        }
        // closed and deep apply to one commit only.
        closed = false;
        deep = false;
    }

    public final void scrollToEnd() {
        hasDragState = false;
        // This acts only when the content is taller than the view. Example: contentHeight 1000 and
        // viewHeight 300 give scrollOffset -700.
        if (page != null && page.contentHeight > viewHeight) {
            scrollOffset = viewHeight - page.contentHeight;
            setCursor(nextItemY());
            BrowserCanvas.instance2.paintContent();
        }
    }

    public final void onShow() {
        // the saved cursor of a Back or Forward (openUrl) holds for the page it loads only
        boolean restore = closing;
        closing = false;
        if (page != null && page.linkStarts != null) {
            if ((dragState > -1 && dragState < page.linkStarts.length) &&
                    (restore || isSpecialLink(page.getRequestUrl())) && dragMode != 1) {
                setCursor(page.linkStarts[dragState]);
                return;
            }
        }
        if (focusOffset == -1) {
            setCursor(nextItemY());
        }
    }

    public final boolean hasPrevious() {
        if (!history.isEmpty() && historyIndex > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasNext() {
        if (!history.isEmpty() && historyIndex + 1 < history.size()) {
            return true;
        }
        return false;
    }

    public final boolean isRequestActive() {
        // appContext counts only while a form is loading and no overlay is shown.
        if (currentLoad != null && !currentLoad.quickMode && BrowserCanvas.instance2.overlay == null) {
            if (currentLoad.state == 1 ||
                    currentLoad.state == 2 ||
                    currentLoad.state == 3 ||
                    currentLoad.state == 5 ||
                    currentLoad.state == 12 ||
                    currentLoad.state == 13 ||
                    appContext != null ||
                    currentLoad.state == 6) {
                return true;
            }
        }
        return false;
    }

    public final void goNext() {
        if (hasNext()) {
            cursorX = historyIndex + 1;
            openUrl(getEntryText(cursorX));
        }
    }

    public final void scrollToStart() {
        hasDragState = false;
        if (page != null && page.contentHeight > viewHeight) {
            scrollOffset = 0;
            setCursor(nextItemY());
            BrowserCanvas.instance2.paintContent();
        }
    }

    /**
     * direction 1 searches forward and any other value searches backward. Returns -1 when the page
     * lacks line tables.
     */
    private int findVisibleItem(int direction) {
        if (page == null || page.lineStarts == null || page.lineBottoms == null || page.lineHeights == null) {
            return -1;
        }
        int line, startOffset;
        boolean touch = page.active;
        int offset = focusOffset;
        if (direction == 1) {
            if (focusOffset == -1) {
                if ((line = page.rowAt(scrollOffset)) == -1) {
                    return -1;
                }
                // If less of the top line is left visible than the scroll amount, the search
                // starts at the next line.
                if (page.lineBottoms[line] - page.lineHeights[line] < absInt(scrollOffset)) {
                    startOffset = page.lineStarts[line + 1];
                } else {
                    startOffset = page.lineStarts[line];
                }
                offset = startOffset;
            }
            return page.findNextVisible(offset, touch);
        } else {
            if (focusOffset == -1) {
                // Without a cursor, a backward search starts from the line at the bottom edge of
                // the view.
                if ((line = page.rowAt(viewHeight + absInt(scrollOffset))) == -1) {
                    return -1;
                }
                startOffset = page.lineStarts[line];
                offset = startOffset;
            }
            return page.findPrevVisible(offset, touch);
        }

    }

    // The first focusable item at least partly in view, from the top of the view, or -1.
    private int nextItemY() {
        int line, offset;
        if (page == null || page.lineBottoms == null || page.lineStarts == null || (line = page.rowAt(scrollOffset)) == -1) {
            return -1;
        }
        if ((offset = page.findNextVisible(page.lineStarts[line] - 1, page.active)) != -1 && isItemVisible(offset, 1)) {
            return offset;
        }
        return -1;
    }

    // Whether at least minVisible pixel rows of the item at offset lie inside the view.
    private boolean isItemVisible(int offset, int minVisible) {
        int item;
        if (page == null || page.lineBottoms == null || (item = page.indexOfOffset(offset)) == -1 || !page.isVisible(page.linkFirstLines[item])) {
            return false;
        }
        int top = maxInt(page.lineBottoms[page.linkFirstLines[item]] - page.lineHeights[page.linkFirstLines[item]], -scrollOffset);
        int bottom = minInt(page.lineBottoms[page.linkLastLines[item]], viewHeight - scrollOffset);
        return bottom - top >= minVisible;
    }

    // Puts the cursor on the item at offset (-2 for a press on no item); the frame is drawn anew.
    private void selectItem(int offset) {
        setCursor(offset);
        cachedValid = false;
    }

    // Scrolls the least needed to show the cursor item, its top first when it is taller than the view.
    private void adjustScrollOffset() {
        int item;
        if (page == null || page.lineBottoms == null || (item = page.indexOfOffset(focusOffset)) == -1) {
            return;
        }
        int top = page.lineBottoms[page.linkFirstLines[item]] - page.lineHeights[page.linkFirstLines[item]];
        int bottom = page.lineBottoms[page.linkLastLines[item]];
        if (bottom > viewHeight - scrollOffset) {
            scrollOffset = viewHeight - bottom;
        }
        if (top < -scrollOffset) {
            scrollOffset = -top;
        }
    }

    private void updateFocusRect(boolean repaint) {
        cachedValid = false;
        if (repaint) {
            BrowserCanvas.instance2.paintContent();
        }
    }

    // Scrolls up (0) or down (1) by distance pixels, within the content. A cursor item that
    // leaves the view gives way to the first item in view.
    private void scrollBy(int direction, int distance, boolean repaint) {
        if (page == null || page.contentHeight <= viewHeight) {
            return;
        }
        hasDragState = false;
        scrollOffset = direction == 0 ? minInt(0, scrollOffset + distance)
                : maxInt(viewHeight - page.contentHeight, scrollOffset - distance);
        if (!isItemVisible(focusOffset, 1)) {
            setCursor(nextItemY());
        }
        if (repaint) {
            BrowserCanvas.instance2.paintContent();
        }
    }

    // The smooth form of scrollBy: four steps, each painted before the next.
    private void scheduleScroll(int direction, int distance) {
        for (int steps = 4; steps > 0; steps--) {
            int step = distance / steps;
            distance -= step;
            scrollBy(direction, step, true);
            BrowserCanvas.instance2.serviceRepaints();
        }
    }

    // Up (0) or down (1): the next focusable item that way takes the cursor when it is in view;
    // otherwise the view scrolls by step.
    private void moveFocus(int direction, int step) {
        int offset = findVisibleItem(direction);
        if (offset != -1 && isItemVisible(offset, 1)) {
            selectItem(offset);
            adjustScrollOffset();
            updateFocusRect(true);
        } else if (direction == 0 && scrollOffset == 0 && (page.isItemList || page.isDataList)) {
            // above the first row of a bookmark or template list no row is focused, as after a
            // press beside the rows: Edit then makes a new entry
            selectItem(-1);
            updateFocusRect(true);
        } else {
            scrollBy(direction, step, true);
        }
    }

    // Puts the cursor on focusable item number index and scrolls it into view.
    public final void focusItem(int index) {
        if (page == null || page.linkStarts == null || index < 0 || index >= page.linkStarts.length) {
            return;
        }
        selectItem(page.linkStarts[index]);
        adjustScrollOffset();
        updateFocusRect(true);
    }

    // Restores a view (DelayedTask 40): the scroll position in pixels from the top, and the
    // cursor on focusable item number index.
    // Scrolls so that the row starts at the top of the view, as far as the page height allows.
    public final void scrollTo(int row) {
        if (page != null && page.lineBottoms != null && row >= 0 && row < page.lineBottoms.length) {
            scrollOffset = minInt(0, maxInt(viewHeight - page.contentHeight, page.lineHeights[row] - page.lineBottoms[row]));
            updateFocusRect(true);
        }
    }

    public final void scrollTo(int index, int position) {
        scrollOffset = -position;
        if (page != null && page.linkStarts != null && index >= 0 && index < page.linkStarts.length) {
            selectItem(page.linkStarts[index]);
        }
        updateFocusRect(true);
    }

    // Empties the stack of open links that drawRow keeps while the rows are painted.
    private void clearLinkStack() {
        baseline2 = -1;
    }

    // Repaints the view when it is the one shown; an option page is built again.
    public final void update() {
        // A page the client builds itself shows the state it was built from: it is built again
        // (a newer build replaces one still running; a page load from a server is left alone,
        // the connection test's loader, which has no address, is not one).
        if (page != null && optionCode(page.getRequestUrl()) != -1 && (currentLoad == null
                || currentLoad.getRequestUrl() == null || optionCode(currentLoad.getRequestUrl()) != -1)) {
            reload();
        } else if (BrowserCanvas.instance2.currentPage == this) {
            BrowserCanvas.instance2.paintContent();
        }
    }

	public final void handleAction(int action, int delta) {
		boolean forward = delta > 0;
		// Paging instead of moving focus applies only when delta exceeds maxLinks and the model is
		// not active.
		boolean preventDefault = delta > maxLinks && !page.active;
		try {
			switch (action) {
				case 1: // up
					// At the top there is nothing left to page, so up falls through to moving the
					// focus.
					if (scrollOffset == 0) {
						preventDefault = false;
					}
					if (page != null && page.progressPage) {
						Settings.progressView.selectedIndex--;
						// In a cached list, stepping outside the visible window jumps the index to
						// the last visible row instead of moving one step.
						if (Settings.progressView.firstVisible != -1
								&& (Settings.progressView.selectedIndex < Settings.progressView.firstVisible - 1 || Settings.progressView.selectedIndex > Settings.progressView.lastVisible)) {
							Settings.progressView.selectedIndex = Settings.progressView.lastVisible;
							BrowserCanvas.instance2.paintContent();
							return;
						}
						if (Settings.progressView.selectedIndex < 0) {
							Settings.progressView.selectedIndex = 0;
						}
						// Only when the index stays inside the bounded window is a redraw enough;
						// otherwise the view scrolls as well.
						if (Settings.progressView.isSelectionVisible() && Settings.progressView.selectedIndex >= Settings.progressView.firstVisible) {
							BrowserCanvas.instance2.paintContent();
							return;
						}
					}
					if (page != null && page.wrapped && progressShown) {
						scrollOffset += lineHeight;
						BrowserCanvas.instance2.paintContent();
						return;
					}
					if (preventDefault) {
						// The step is capped at the distance to the top, plus the bar height while
						// busy. With scrollOffset -30, bar 10 and advanceOffset 50, the view moves
						// 40.
						scrollBy(0, minInt(absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), advanceOffset), true);
						return;
					}
					moveFocus(0, glyphStride);
					return;
				case 2: // left
					// Only a backward press with smooth scrolling is animated; the step is capped
					// at the distance to the top, as for up.
					if (!forward && smoothScroll) {
						scheduleScroll(0, minInt(absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), pageStep));
						return;
					}
					scrollBy(0, pageStep, true);
					return;
				case 5: // right
					if (!forward && smoothScroll) {
						// The distance to the bottom is contentHeight - viewHeight - |scrollOffset|,
						// e.g. 1000 - 200 - 700 = 100.
						scheduleScroll(1, minInt(page.contentHeight - viewHeight - absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), pageStep));
						return;
					}
					scrollBy(1, pageStep, true);
					return;
				case 6: // down
					// At the bottom there is nothing left to page, so down falls through to moving
					// the focus.
					if (page != null && page.contentHeight <= absInt(scrollOffset) + viewHeight) {
						preventDefault = false;
					}
					if (page != null && page.progressPage) {
						Settings.progressView.selectedIndex++;
						if (Settings.progressView.firstVisible != -1
								&& (Settings.progressView.selectedIndex < Settings.progressView.firstVisible || Settings.progressView.selectedIndex > Settings.progressView.lastVisible + 1)) {
							Settings.progressView.selectedIndex = Settings.progressView.firstVisible;
							BrowserCanvas.instance2.paintContent();
							return;
						}
						if (Settings.progressView.selectedIndex >= Settings.transfers.size()) {
							Settings.progressView.selectedIndex = Settings.transfers.size() - 1;
						}
						if (Settings.progressView.isSelectionVisible() && Settings.progressView.selectedIndex < Settings.progressView.lastVisible) {
							BrowserCanvas.instance2.paintContent();
							return;
						}
					}
					if (page != null && page.wrapped && progressShown) {
						scrollOffset -= lineHeight;
						BrowserCanvas.instance2.paintContent();
						return;
					}
					if (preventDefault) {
						// The step is capped at the remaining distance to the bottom, so paging
						// never passes the end of the page.
						scrollBy(1, minInt(page.contentHeight - viewHeight - absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), advanceOffset), true);
						return;
					}
					moveFocus(1, glyphStride);
					return;
				case 8: // fire
					if (page == null) {
						return;
					}
					if (page.progressPage && Settings.progressView.isSelectionVisible()) {
						BrowserCanvas.instance2.showMessage(53291);
						return;
					}
					// A fire on an item that is not visible does nothing, except on two pages
					// where it shows a message.
					if (!isItemVisible(focusOffset, 1)) {
						if (optionCode(page.getRequestUrl()) != 29811 && optionCode(page.getRequestUrl()) != 30323) {
							return;
						}
						BrowserCanvas.instance2.showMessage(53274);
						return;
					}
					int type = page.byteAt(focusOffset);
					if (autoBackup) {
						setAutoBackup(false);
					}
					switch (type) {
						case 76: // 'L'
						case 90: { // 'Z'
							String link = page.readString(focusOffset);
							if (BrowserCanvas.instance2.alertMode) {
								BrowserCanvas.instance2.cancelKeyHold();
								BrowserCanvas.instance2.showMessage(BrowserCanvas.instance2.matchKeyIndex((short) optionCode(link)) + 45056);
								return;
							}
							if (type == 90 || page.inList) {
								// Everything up to the first '\0' is dropped. Without a '\0',
								// indexOf gives -1 and the whole string is kept.
								link = link.substring(link.indexOf('\0') + 1);
							}
							String value = null;
							if (link != null) {
								if (page.forceDisplay && optionCode(link) == -1) {
									if (!isRequestActive() && filePanels[phase] != null) {
										filePanels[phase].followLink(link, true);
									}
									return;
								}
								if (page.isRemote) {
									if (!isRequestActive()) {
										ftpPanel.handle(link);
									}
									return;
								}
								if (page.atRoot && !isRequestActive()) {
									// Unsaved pending entries in an editable view block navigation
									// and show message 45085 instead.
									if (!bookmarkModel.pendingEntries.isEmpty() && bookmarkModel.hasPending && !bookmarkModel.copyPending) {
										BrowserCanvas.instance2.showMessage(45085);
										return;
									}
									if (!bookmarkModel.copyPending) {
										bookmarkModel.clearPending();
									}
								}
								if (page.clearKeys) {
									if (!templateModel.pendingEntries.isEmpty() && templateModel.hasPending && !templateModel.copyPending) {
										BrowserCanvas.instance2.showMessage(45085);
										return;
									}
									if (!templateModel.copyPending) {
										templateModel.clearPending();
									}
									if (!ignoreTemplatePick && templateModel.listener != null && optionCode(link) == -1) {
										// A plain number selects an entry by index. The method
										// returns whether or not the index is in range.
										int index = parseIntOrDefault(link, -1);
										if (index > -1 && index < templateModel.entries.size()) {
											setCurrentDisplay(templateModel.listener);
											templateModel.listener.insert((String) ((Object[]) templateModel.entries.elementAt(index))[0], insertAtCursor);
											// The chained assignment puts previousView both into
											// the views slot and into currentPage.
											BrowserCanvas.instance2.views[BrowserCanvas.instance2.currentPage.slotIndex] = BrowserCanvas.instance2.currentPage = previousView;
											BrowserCanvas.instance2.directoryView = null;
											setCurrentDisplay(templateModel.listener);
											templateModel.listener = null;
										}
										return;
									}
									if (ignoreTemplatePick && optionCode(link) == -1) {
										return;
									}
								}
								if (page.closed && link.startsWith("opr")) {
									if (BrowserCanvas.instance2.bookmarkManager != null && !BrowserCanvas.instance2.bookmarkManager.selection.isEmpty()
											&& BrowserCanvas.instance2.bookmarkManager.hasSelection) {
										BrowserCanvas.instance2.showMessage(45085);
										return;
									}
									link = joinParts("file:///", statusText, link);
								}
								if (stripPrefix(link, false).startsWith("javascript:")) {
									value = joinNames(page.entries, null);
								}
								BrowserCanvas.instance2.swallowNextCommand = fullScreen && action == 8 && optionCode(link) == 81;
								// Anchor links only move the focus inside the page. History is
								// written before and after the jump, except on special pages.
								if (link.startsWith("#")) {
									if (!isSpecialLink(page.getRequestUrl())) {
										saveHistoryEntry();
									}
									focusItem(page.findAnchor(link.substring(1)));
									BrowserCanvas.instance2.serviceRepaints();
									if (!isSpecialLink(page.getRequestUrl())) {
										appendHistory(link);
									}
									return;
								}
								if (optionCode(link) == 80) {
									resetState();
									startThread(new DelayedTask(9));
									return;
								}
								// foldPrefix is 13 characters long, which is why the index is read
								// from position 13.
								if (link.startsWith(foldPrefix)) {
									flagBS = true;
									int i = link.indexOf(',');
									if (i >= 1) {
										// "start,end": collapse the end fold, expand the start fold
										int currentIndex2 = Integer.parseInt(link.substring(13, i));
										int targetIndex2 = Integer.parseInt(link.substring(i + 1));
										int visibleItem;
										// The visible item is looked up between collapsing the
										// target and expanding the current fold, then looked up
										// again after it is selected.
										if (targetIndex2 > currentIndex2) {
											page.setVisible(page.foldFirstLines[targetIndex2], false);
											visibleItem = findVisibleItem(0);
											page.setVisible(page.foldFirstLines[currentIndex2], true);
											if (visibleItem >= 0) {
												selectItem(visibleItem);
												visibleItem = findVisibleItem(1);
											}
										} else {
											page.setVisible(page.foldFirstLines[targetIndex2], false);
											page.setVisible(page.foldFirstLines[currentIndex2], true);
											visibleItem = findVisibleItem(1);
										}
										selectItem(visibleItem);
										if (visibleItem >= 0 && isItemVisible(visibleItem, 1)) {
											adjustScrollOffset();
											updateFocusRect(false);
											return;
										}
										// break leads to the main-menu check at the end instead of
										// returning.
										break;
									}
									try {
										// A bad index gives -1 and makes foldFirstLines[-1] throw. Any
										// parse or index failure ends up in the catch and returns
										// silently.
										int offsetIndex = parseIntOrDefault(link.substring(13), -1);
										// On the session page, fold 0 toggles active3 and sets
										// mainFoldToggled; any other fold toggles enabled3.
										if (page.getRequestUrl().equals(sessionId)) {
											if (offsetIndex == 0) {
												active3 = !active3;
												mainFoldToggled = true;
											} else {
												enabled3 = !enabled3;
											}
										} else if (page.bold2) {
											dirty = !dirty;
										}
										int itemIndex = page.foldFirstLines[offsetIndex];
										page.setVisible(itemIndex, !page.isVisible(itemIndex));
										return;
									} catch (Exception ignored) {
										return;
									}
								}
								// Links go straight to the command handler unless the current page
								// is the stringAt(118) page and the link leads elsewhere.
								if (link == null
										|| page.getRequestUrl() == null
										|| !page.getRequestUrl().startsWith(optionKey(118))
										|| link.startsWith(optionKey(118))) {
									BrowserCanvas.instance2.restartLinkTooltip();
									BrowserCanvas.instance2.handleCommand(link, page.baseUrl, value);
									return;
								}
								if (optionCode(link) == 53305 && openSelect != null) {
									openSelect.optionScroll += defaultZoom;
									BrowserCanvas.instance2.showMessage(118);
									return;
								}
								if (optionCode(link) == 53312 && openSelect != null) {
									openSelect.optionScroll -= defaultZoom;
									// optionScroll is clamped so it never drops below zero.
									openSelect.optionScroll = maxInt(openSelect.optionScroll, 0);
									BrowserCanvas.instance2.showMessage(118);
									return;
								}
								if (openSelect != null) {
									MenuItem menuItem = null;
									PageLoader model = cache;
									if (link.startsWith("fcb://")) {
										int secondSlash = link.indexOf("//") + 2;
										int lastSlash = link.lastIndexOf('/');
										int entryIndex = Integer.parseInt(link.substring(secondSlash, lastSlash));
										int number = Integer.parseInt(link.substring(lastSlash + 1));
										if (openSelect.name.equals("hk1")) {
											int keyValue = Integer.parseInt(cache.entries[entryIndex].values[number]);
											// The value packs two shorts: 0x00050003 gives pickedKey
											// 5 and pickedSecondKey 3.
											BrowserCanvas.instance2.pickedKey = (short) (keyValue >> 16);
											BrowserCanvas.instance2.pickedSecondKey = (short) keyValue;
											BrowserCanvas.instance2.showMessage(2, null, null);
											BrowserCanvas.instance2.repaint();
											return;
										}
										menuItem = cache.entries[entryIndex];
										menuItem.clearSelection();
										menuItem.checked[number] = true;
										// selected refers to the same array as checked, so later
										// changes to either show in both.
										menuItem.selected = menuItem.checked;
										menuItem.cachedLabel = null;
									}
									// openSelect is cleared before goBack and submitForm run,
									// so the form is used only once.
									openSelect = null;
									goBack(false);
									submitForm(menuItem, model);
								}
							}
							break;
						}
						case 80: // 'P'
						case 87: { // 'W'
							String link = page.readString(focusOffset);
							if (link != null) {
								page.platformUrl = link;
								navigate(optionKey(516), false, false, null, null, null);
								return;
							}
							break;
						}
						case 94: {
							String link = page.readString(focusOffset);
							if (link != null) {
								page.platformUrl = link;
								startThread(new DelayedTask(7));
								return;
							}
							break;
						}
						case 109: {
							String link = page.readString(focusOffset);
							if (link != null) {
								if (hasAudio) {
									// title, url and text are separated by '\0'
									BrowserCanvas.instance2.currentTitle = link.substring(0, link.indexOf('\0'));
									String rest = link.substring(BrowserCanvas.instance2.currentTitle.length() + 1);
									BrowserCanvas.instance2.currentUrl = rest.substring(0, rest.indexOf('\0'));
									BrowserCanvas.instance2.statusText = rest.substring(BrowserCanvas.instance2.currentUrl.length() + 1);
									navigate(optionKey(517), false, false, null, null, null);
									return;
								}
								BrowserCanvas.instance2.showInfo(getStringEntry(92));
								return;
							}
							break;
						}
						case 105:
						case 117: {
							MenuItem item = getItem(focusOffset);
							String target = null;
							if (item != null) {
								target = item.target;
							}
							if (isSpecialLink(target)) {
								if (optionCode(target) == 80) {
									resetState();
									startThread(new DelayedTask(9));
									return;
								}
								if (optionCode(target) == 17235) {
									// restore the default colours
									colorIndexes = new int[palette.length];
									System.arraycopy(palette, 0, colorIndexes, 0, palette.length);
								}
								BrowserCanvas.instance2.showMessageText(target);
								return;
							}
							String names = joinNames(page.entries, item);
							byte[] data = buildSerialized(page.entries);
							navigate(target == null ? page.baseUrl : target, false, true, page.baseUrl, names, data);
							return;
						}
						case 112:
						case 120: {
							MenuItem item = getItem(focusOffset);
							if (item == null) {
								return;
							}
							if (item.name != null && item.name.startsWith("setcol:///")) {
								int colorIdx;
								if ((colorIdx = parseIndex(item.name)) != -1) {
									ColorDialog chooseColorDialog = new ColorDialog(colorIndexes[colorIdx], getStringEntry(colorIdx + 216), null);
									// colorSlot records which colour slot the dialog is editing.
									colorSlot = colorIdx;
									setCurrentDisplay(chooseColorDialog);
								}
								return;
							}
							if (item.pressed) {
								return;
							}
							if (item.target != null && item.target.equals("goto:///")) {
								BrowserCanvas.instance2.swallowNextCommand = fullScreen && action == 8;
								BrowserCanvas.instance2.addressItem = item;
								BrowserCanvas.instance2.showUrlInput(item.value != null && item.value.length() != 0 ? item.value : "www.");
								return;
							}
							int inputBox = item.constraints;
							// constraints 1 is treated like 0, but noBackBttn
							// below still reads the original constraints.
							if (item.constraints == 1) {
								inputBox = 0;
							}
							if (enabledCheck && (item.constraints == 0 || inputBox == 0)) {
								inputBox |= TextField.INITIAL_CAPS_SENTENCE;
							}
							boolean noBackBttn = item.constraints == 0;
							if (!predictiveText) {
								inputBox |= TextField.NON_PREDICTIVE;
							}
							String text = item.value;
							Page pageD;
							try {
								pageD = new Page(item.getCaption(), text, editorMaxSize, editorPageSize, inputBox, item);
							} catch (IllegalArgumentException e) {
								// If the text or constraints are rejected, the box is rebuilt
								// empty with a 256-character limit.
								pageD = new Page(item.getCaption(), "", 256, 256, inputBox, item);
							}
							if (item != null && "K".equals(item.name)) {
								pageD.addCommand(BrowserCanvas.commands[44]);
								pageD.mode = 1;
							}
							if (item != null && "a".equals(item.name)) {
								pageD.addCommand(BrowserCanvas.commands[14]);
								pageD.mode = 2;
							}
							int cmdcode = optionCode(page.getRequestUrl());
							BrowserCanvas.instance2.addCommands(pageD, cmdcode != 53266 && cmdcode != 53267 && cmdcode != 53268);
							if (noBackBttn && soundFx) {
								pageD.addCommand(BrowserCanvas.commands[27]);
								pageD.addCommand(BrowserCanvas.commands[28]);
								pageD.addCommand(BrowserCanvas.commands[29]);
								pageD.addCommand(BrowserCanvas.commands[30]);
							}
							pageD.addCommand(BrowserCanvas.commands[12]);
							attachCommand(pageD);
							pageD.setCommandListener(BrowserCanvas.instance2);
							BrowserCanvas.instance2.swallowNextCommand = fullScreen && action == 8;
							BrowserCanvas.instance2.startTitleTicker(pageD);
							setCurrentDisplay(pageD);
							return;
						}
						case 115: {
							MenuItem item = getItem(focusOffset);
							// The position is six per line, e.g. 4 lines give 24.
							page.setScrollPosition(item.optionScroll * 6);
							this.cache = page;
							openSelect = item;
							BrowserCanvas.instance2.showMessageText(optionKey(118));
							return;
						}
						case 37:
							BrowserCanvas.instance2.showMessageText(optionKey(114));
							return;
						case 99:
						case 114: {
							MenuItem item;
							if ((item = getItem(focusOffset)) != null) {
								if (item.kind == 99) {
									item.ticked = !item.ticked;
									if (openSelect != null) {
										// The checkbox state is mirrored into the pending form's
										// selection at the item's index.
										openSelect.selected[item.optionIndex] = item.ticked;
									}
									cachedValid = false;
									BrowserCanvas.instance2.paintContent();
								} else if (item.kind == 114 && !item.ticked) {
									item.ticked = true;
									// switch off the other radio buttons of the same group
									if (page != null && page.entries != null) {
										int length = page.entries.length;
										for (int i = 0; i < length; i++) {
											MenuItem other;
											// Radio buttons belong to the same group when their
											// names are equal.
											if ((other = page.entries[i]) instanceof MenuItem && other != item
													&& other.kind == 114 && other.name.equals(item.name)) {
												other.ticked = false;
											}
										}
									}
									cachedValid = false;
									BrowserCanvas.instance2.paintContent();
								}
								submitForm(item, page);
								return;
							}
							break;
						}
						case 85:
							if (getItem(focusOffset) != null) {
								// Account handling depends on the state: inactive with a selected
								// account, active with one, or active with none.
								if (!canCaptureVideo && scrollX != -1) {
									BrowserCanvas.instance2.showMessageText(optionKey(53276));
									return;
								}
								if (canCaptureVideo && scrollX != -1) {
									BrowserCanvas.instance2.hasSelection = true;
									BrowserCanvas.instance2.showMessageText(optionKey(301));
									return;
								}
								if (canCaptureVideo && scrollX == -1) {
									BrowserCanvas.instance2.showMessageText(optionKey(53277));
								}
								return;
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				BrowserCanvas.instance2.handleAction(2, this);
				return;
			}
			BrowserCanvas.instance2.clearKeys();
		}
		// This is reached after every break and after non-memory errors.
		if (!cursorVisible) {
			BrowserCanvas.instance2.showMainMenu();
		}
	}

	/**
	 * Only multi-select items send a command; a null item or model is ignored.
	 */
	public static void submitForm(MenuItem item, PageLoader model) {
		if (item != null && model != null) {
			if (item.multiSelect) {
				BrowserCanvas.instance2.handleCommand(model.baseUrl, model.baseUrl, joinNames(model.entries, item));
			}
			return;
		}
	}

	public final void handlePointerPress(int x, int y) {
		thumbDragged = false;
		this.dragState = y;
		int hit = findItemAt(x, y);
		// Without a scrollbar the strip has zero width, so only presses right of the view count.
		if (x > barOffset + viewWidth - (scrollbarShown ? scrollbarWidth : 0)) {
			int thumbTop = BrowserCanvas.instance2.headerHeight + columnWidth; // top of the scroll thumb
			// Only a press strictly inside the thumb starts a drag. A press exactly on either edge
			// matches no branch and does nothing.
			if (y > thumbTop && y < thumbTop + glyphCount) {
				thumbDragged = true;
				return;
			}
			if (y < thumbTop) {
				byteCount = y;
				BrowserCanvas.instance2.startKeyRepeat(2);
				scrollBy(0, pageStep, true);
				return;
			}
			if (y > thumbTop + glyphCount) {
				byteCount = y;
				BrowserCanvas.instance2.startKeyRepeat(5);
				scrollBy(1, pageStep, true);
				return;
			}
		} else {
			if (hit != -1) {
				// Element 4 of a hit rectangle is the item offset.
				selectItem(((int[]) linkAreas.elementAt(hit))[4]);
			} else {
				// -2 marks a press that hit no item.
				selectItem(-2);
			}
			if (!disposed) {
				BrowserCanvas.instance2.repaint();
			}
		}
	}

	// A drag that started on the scroll thumb moves the thumb (the view height stands for the
	// whole page); any other drag moves the content with the pointer.
	public final void handlePointerDrag(int x, int y) {
		int delta = y - this.dragState;
		if (delta == 0 || page == null || page.contentHeight <= viewHeight) {
			return;
		}
		this.dragState = y;
		if (thumbDragged) {
			scrollBy(delta > 0 ? 1 : 0, absInt(delta) * page.contentHeight / viewHeight, true);
		} else {
			scrollBy(delta > 0 ? 0 : 1, absInt(delta), true);
		}
	}

	// A release on the item the press put the cursor on fires it, as the select key does.
	public final void onPointerReleased(int x, int y) {
		int hit;
		if (!thumbDragged && (hit = findItemAt(x, y)) != -1 && ((int[]) linkAreas.elementAt(hit))[4] == focusOffset) {
			handleAction(8, 0);
		}
		thumbDragged = false;
	}

	public final void setSelecting(boolean on) {
		selecting = on;
	}

	// Opens the help pages: the address from the settings, helpUrl when none was stored.
	public static void openHelp() {
		BrowserCanvas.instance2.handleCommand(customHelpUrl, null, null);
	}

	/**
	 * Rectangles are {x, y, width, height, offset} with inclusive edges, and the first match wins.
	 * On touch devices, fold-toggle links match by row alone, but the offset must still be known
	 * to the model.
	 */
	private int findItemAt(int x, int y) {
		for (int i = 0; i < linkAreas.size(); i++) {
			int[] rect = (int[]) linkAreas.elementAt(i);
			if (y >= rect[1] && y <= rect[1] + rect[3]
					&& (x >= rect[0] && x <= rect[0] + rect[2] || BrowserCanvas.instance2.hasPointerEvents()
							&& 76 == page.byteAt(rect[4]) && page.readString(rect[4]).startsWith("0/togglefold:"))
					&& page.indexOfOffset(rect[4]) != -1) {
				return i;
			}
		}
		return -1;
	}

	private void storeCodeWord(byte[] block, int offset) {
		// Four bytes are packed big-endian, so 0x12 0x34 0x56 0x78 gives 0x12345678. The & 0xFF
		// stops sign extension.
		indexTable[bufferUsed++] = (block[offset] & 0xFF) << 24 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8
				| block[offset + 3] & 0xFF;
		// After 16 words, i.e. 64 bytes, the block is processed.
		if (bufferUsed == 16) {
			processBlock();
		}
	}

    // ***************************************************
    private void writeDigest(byte b[], int off)
    {
        // padding
        int a = byteCount << 3;
        appendByte((byte)0x80);
        while(dragMode != 0)
        {
            appendByte((byte) 0x00);
        }
        // если остаток уже не позволяет впихнуть длину
        if (bufferUsed > 14)
        {
            processBlock();
        }
        indexTable[15] = a;
        processBlock();

        //copy
        writeInt(depth, b, off); off += 4;
        writeInt(hash1, b, off); off += 4;
        writeInt(hash2, b, off); off += 4;
        writeInt(viewHeight, b, off); off += 4;
        writeInt(viewWidth, b, off); off += 4;
        writeInt(hash5, b, off); off += 4;
        writeInt(hash6, b, off); off += 4;
        writeInt(baseline2, b, off); off += 4;

        resetHashState();
    }

    // ***************************************************
    private void resetHashState()
    {
        // размер общего потка
        byteCount = 0;
        // статус заполнения блока
        dragMode = 0;

        for(int i = 0; i < buffer3.length; i++)
        {
            buffer3[i] = 0;
        }

        bufferUsed = 0;

        for(int i = 0; i < indexTable.length; i++)
        {
            indexTable[i] = 0;
        }

        // первые 32 бита дробной части квадратных корней первых восьми простых чисел
        depth = 0x6a09e667;
        hash1 = 0xbb67ae85;
        hash2 = 0x3c6ef372;
        viewHeight = 0xa54ff53a;
        viewWidth = 0x510e527f;
        hash5 = 0x9b05688c;
        hash6 = 0x1f83d9ab;
        baseline2 = 0x5be0cd19;
    }

    // ***************************************************
    // сжатие одного блока SHA-256
    private void processBlock()
    {
        for(int a = 16; a <= 63; a++)
        {
            indexTable[a] = ((indexTable[a - 2] >>> 17 | indexTable[a - 2] << 15) ^ (indexTable[a - 2] >>> 19 | indexTable[a - 2] << 13) ^ indexTable[a - 2] >>> 10) + indexTable[a - 7] + ((indexTable[a - 15] >>> 7 | indexTable[a - 15] << 25) ^ (indexTable[a - 15] >>> 18 | indexTable[a - 15] << 14) ^ indexTable[a - 15] >>> 3) + indexTable[a - 16];
        }

        int ah0 = depth;
        int ah1 = hash1;
        int ah2 = hash2;
        int ah3 = viewHeight;
        int ah4 = viewWidth;
        int ah5 = hash5;
        int ah6 = hash6;
        int ah7 = baseline2;

        int sss = 0;
        for(int i = 0; i < 8; i++)
        {
            ah7 += sum1Ch(ah4, ah5, ah6) + sha256K[sss] + indexTable[sss++];
            ah3 += ah7;
            ah7 += sum0Maj(ah0, ah1, ah2);

            ah6 += sum1Ch(ah3, ah4, ah5) + sha256K[sss] + indexTable[sss++];
            ah2 += ah6;
            ah6 += sum0Maj(ah7, ah0, ah1);

            ah5 += sum1Ch(ah2, ah3, ah4) + sha256K[sss] + indexTable[sss++];
            ah1 += ah5;
            ah5 += sum0Maj(ah6, ah7, ah0);

            ah4 += sum1Ch(ah1, ah2, ah3) + sha256K[sss] + indexTable[sss++];
            ah0 += ah4;
            ah4 += sum0Maj(ah5, ah6, ah7);

            ah3 += sum1Ch(ah0, ah1, ah2) + sha256K[sss] + indexTable[sss++];
            ah7 += ah3;
            ah3 += sum0Maj(ah4, ah5, ah6);

            ah2 += sum1Ch(ah7, ah0, ah1) + sha256K[sss] + indexTable[sss++];
            ah6 += ah2;
            ah2 += sum0Maj(ah3, ah4, ah5);

            ah1 += sum1Ch(ah6, ah7, ah0) + sha256K[sss] + indexTable[sss++];
            ah5 += ah1;
            ah1 += sum0Maj(ah2, ah3, ah4);

            ah0 += sum1Ch(ah5, ah6, ah7) + sha256K[sss] + indexTable[sss++];
            ah4 += ah0;
            ah0 += sum0Maj(ah1, ah2, ah3);
        }

        depth += ah0;
        hash1 += ah1;
        hash2 += ah2;
        viewHeight += ah3;
        viewWidth += ah4;
        hash5 += ah5;
        hash6 += ah6;
        baseline2 += ah7;
        bufferUsed = 0;

        // clear block - 16 int
        for (int i = 0; i < 16; i++)
        {
            indexTable[i] = 0;
        }
    }

    // ***************************************************
    private static int sum0Maj(int a, int b, int c)
    {
        return ((a >>> 2 | a << 30) ^ (a >>> 13 | a << 19) ^ (a >>> 22 | a << 10)) + (a & b ^ a & c ^ b & c);
    }

    // ***************************************************
    private static int sum1Ch(int e, int f, int g)
    {
        return ((e >>> 6 | e << 26) ^ (e >>> 11 | e << 21) ^ (e >>> 25 | e << 7)) + (e & f ^ ~e & g);
    }

    // ***************************************************
    // дважды умножает на a, каждый раз приводя результат через bigSubtract
    private static int[] montgomeryMultiply(int a[], int b[])
    {
        int c[] = new int[b.length];
        int d[] = new int[b.length << 1];
        multiplyInto(d, a, a);
        mod(d, b);
        System.arraycopy(d, d.length - c.length, c, 0, c.length);
        for(int i = 0; i < d.length; i++)
        {
            d[i] = 0;
        }
        multiplyInto(d, c, a);
        mod(d, b);
        System.arraycopy(d, d.length - c.length, c, 0, c.length);
        return c;
    }

    // -----------------------------------------------
    //  Сборка заголовка и данных пунктов вида 85
    // -----------------------------------------------
    public static byte[] buildSerialized(MenuItem menuItems[])
    {
        StringBuffer stringbuffer = new StringBuffer();
        String s = null;

        byte data[] = null;
        int labelLen = 0;
        int i = 0;

        if(menuItems != null)
        {
            for(int j = 0; j < menuItems.length; j++)
            {
                if(menuItems[j] == null ||
                        menuItems[j].kind != 85 ||
                        menuItems[j].data == null) continue;
                if(i == 0)
                {
                    stringbuffer.append('I').append('=');
                }
                data = menuItems[j].data;
                int len = data.length;
                if(data[0] == 'f')
                {
                    s = new String(data, 0, data.length);
                    len = parseIntOrDefault(s.substring(s.indexOf(2) + 1, s.indexOf(3)), 0);
                }
                stringbuffer.append(
                    '\u0001').
                append(menuItems[j].name).
                append('\u0001').
                append(len).
                append(':');
                labelLen += data.length;
                i++;
            }
        }

        // за заголовком подряд идут данные пунктов
        if(i > 0)
        {
            stringbuffer.append('\0');
            data = new byte[labelLen + (s = stringbuffer.toString()).getBytes().length];
            System.arraycopy(s.getBytes(), 0, data, 0, s.getBytes().length);
            int k = s.getBytes().length;
            for(int i1 = 0; i1 < menuItems.length; i1++)
            {
                if(menuItems[i1] != null && menuItems[i1].kind == 85 && menuItems[i1].data != null)
                {
                    System.arraycopy(menuItems[i1].data, 0, data, k, menuItems[i1].data.length);
                    k += menuItems[i1].data.length;
                }
            }
        }
        return data;
    }

    public static Page createWwwLink()
    {
        Page fp = null;
        try
        {
            fp = new Page(RecordUtil.getStringEntry(42), "www.", 400, 524292);
        }
        catch (Exception e)
        {
            fp = new Page(RecordUtil.getStringEntry(42), "www.", 200, 0);
        }

        return fp;
    }

    public static String joinNames(MenuItem[] items, MenuItem selected)
    {
        StringBuffer buffer = new StringBuffer();

        for (MenuItem item : items) {

            MenuItem item2 = item;

            if ((
                    item2 != null
                            && ( selected == null  ||  item2.formId == selected.formId  ))
                    && ( item2.kind != 98 && item2.kind != 117
                    && item2.kind != 101 && item2.kind != 105
                    || item2 == selected ) && (item2.kind != 99
                    && item2.kind != 114 || item2.ticked)) {
                if (buffer.length() > 0) {
                    buffer.append('&');
                }
                buffer.append(item2.buildQuery());
            }
        }

        return buffer.toString();
    }

    /**--*--*--*-- Утилитный код --*--*--*--**/
    // ------------------------------------------------
    //     Функция разбиения строки по разделителю.
    // ------------------------------------------------
    public static String[] splitString(String input, int limit, char delimiter)
    {
        if (input == null)
        {
          return null;
        }
        Vector parts = new Vector(limit);
        StringBuffer currentPart = new StringBuffer(0);
        int partCount = 0;

        int length = input.length();
        for (int i = 0; i < length; i++)
        {
            // with a limit, the last part keeps the rest of the input, delimiters and all
            boolean split = input.charAt(i) == delimiter && (limit == 0 || partCount < limit - 1);
            if (split)
            {
                parts.insertElementAt(currentPart.toString(), partCount++);
                currentPart.setLength(0);
            }
            else
            {
                currentPart.append(input.charAt(i));
            }

            if (!split && (i == length - 1))
            {
                parts.insertElementAt(currentPart.toString(), partCount++);
            }
        }

        String result[] = new String[limit != 0 ? limit : parts.size()];
        parts.copyInto((Object[])result);

        return result;
    }

    // ------------------------------------------------
    //     Функция приведения строки к нижнему регистру.
    // ------------------------------------------------
    public static String toLowerRange(char[] data, int start, int length)
    {
        char[] buffer = new char[length];
        System.arraycopy(data, start, buffer, 0, length);
        while(--length >= 0)
        {
            buffer[length] = toLowerChar(buffer[length]);
        }
        return new String(buffer);
    }

    // ------------------------------------------------
    //     Функция приведения строки к нижнему регистру.
    // ------------------------------------------------
    public static String toLowerString(String s)
    {
        char abyte0[] = s.toCharArray();
        int i = abyte0.length;
        while(--i >= 0)
        {
            abyte0[i] = toLowerChar(abyte0[i]);
        }
        return new String(abyte0);
    }

    // ------------------------------------------------
    //     Функция приведения символа к нижнему регистру.
    // ------------------------------------------------
    public static char toLowerChar(char ch)
    {
        return ch >= 'A' && ch <= 'Z' ||
                ch >= '\300' && ch <= '\326' ||
                ch >= '\330' && ch <= '\336' ||
                ch >= '\u0400' && ch <= '\u042f' ?
                ch > 'Z' && (ch < '\u0410' || ch > '\u042f') ? (ch >= '\u0400' ? (char)(ch + 80) : (char)(ch + 32)) :
                (char)(ch + 32) : ch;
    }

    // ------------------------------------------------
    //     Upper a character
    // ------------------------------------------------
    public static char toUpperChar(char ch)
    {
        return ch >= 'a' && ch <= 'z' ||
                ch >= '\u00e0' && ch <= '\u00f6' ||
                ch >= '\u00f8' && ch <= '\u00fe' ||
                ch >= '\u0430' && ch <= '\u045f' ?
                ch > 'z' && (ch < '\u0430' || ch > '\u044f') ? (ch > '\u042f' ? (char)(ch - 80) : (char)(ch - 32)) :
                (char)(ch - 32) : ch;
    }

    /**--*--*--*-- Сортировка вектора по имени-папкам--*--*--*--**/
    // ------------------------------------------------
    //     Сортировка вектора по имени-папкам
    // ------------------------------------------------
    public static void sortByName(Vector vector, int start, int length)
    {
        for(int i = 0; i < length; i++)
        {
            for(int j = 0; j < length - i - 1; j++)
            {
                Object item = (Object[])vector.elementAt(j);
                if(((Object[])item).length == 5 && (
                        PageLoader.matchesType((Object[])item, 3) || PageLoader.matchesType((Object[])item, 6)))
                    continue;

                Object currentItem = ((Object[])item)[1];
                Object nextItem = ((Object[])vector.elementAt(j + 1))[1];
                currentItem = toLowerString((String)currentItem);
                nextItem = toLowerString((String)nextItem);

                if(compareNames((String)currentItem, (String)nextItem) == 1)
                {
                    Object temp = vector.elementAt(j);
                    vector.setElementAt(vector.elementAt(j + 1), j);
                    vector.setElementAt(temp, j + 1);
                }
            }

        }

    }

    private static int compareNames(String a, String b)
    {
        if ((a == null) || (b == null)) return 0;

        if ((!endsWithChar(a, '/')) && (endsWithChar(b, '/'))) return 1;
        if ((endsWithChar(a, '/')) && (!endsWithChar(b, '/'))) return -1;

        char[] arrayA = a.toCharArray();
        char[] arrayB = b.toCharArray();
        int lengthA = arrayA.length;
        int lengthB = arrayB.length;
        int minLength = minInt(lengthA, lengthB);

        for (int i = 0; i < minLength; i++) {
            char charA = arrayA[i];
            char charB = arrayB[i];
            if (charA == '\u0451') charA = '\u0435';
            if (charB == '\u0451') charB = '\u0435';
            if (charA > charB) return 1;
            if (charA < charB) return -1;
        }

        if (lengthA > lengthB) return 1;
        if (lengthA < lengthB) return -1;
        return 0;
    }


    public static boolean charsEqual(char a, char b, boolean sensitive)
    {
        char c = sensitive ? a : RecordUtil.toLowerChar(a);
        char d = sensitive ? b : RecordUtil.toLowerChar(b);

        if (c == d) return true;

        return false;
    }

    /**--*--*--*-- Весьма сложная сортировка)) --*--*--*--**/
    // ------------------------------------------------
    //     Весьма сложная сортировка))
    // ------------------------------------------------
    public static void sortEntries(Vector entries, int startIndex, int count, int sortField, boolean descending)
    {
        // для режима 6 сравниваются значения из столбца 0
        int field = sortField == 6 ? 0 : sortField;

        for(int i = 0; i < count; i++) {
            for (int j = 0; j < count - i - 1; j++) {
                String first = (String) ((Object[])entries.elementAt(j))[field];
                String second = (String) ((Object[])entries.elementAt(j + 1))[field];

                boolean hasFolder = !RecordUtil.endsWithChar((String)((Object[])entries.elementAt(j))[0], '/') ?
                        RecordUtil.endsWithChar((String)((Object[])entries.elementAt(j + 1))[0], '/') : true;

                if( !descending && sortField == 0 && compareNames(toLowerString(first), toLowerString(second)) == 1
                        ||
                        descending && sortField == 0 && compareNames(toLowerString(first), toLowerString(second)) != 1
                        ||
                        !descending && sortField == 6 && compareNames(PathUtil.normalizeName(toLowerString(first)), PathUtil.normalizeName(toLowerString(second))) == 1
                        ||
                        descending && sortField == 6 && compareNames(PathUtil.normalizeName(toLowerString(first)), PathUtil.normalizeName(toLowerString(second))) != 1
                        ||
                        !descending && sortField == 1 && !hasFolder && parseIntOrDefault( first, 0 ) > parseIntOrDefault( second, 0 )
                        ||
                        descending && sortField == 1 && !hasFolder && parseIntOrDefault( first, 0 ) < parseIntOrDefault( second, 0 )
                        ||
                        !descending && sortField == 2 &&   first.length() > 2 &&  first.charAt(2) != '.' && parseLongOrDefault( first, 0L )   >  parseLongOrDefault( second, 0L )
                        ||
                        descending && sortField == 2 &&  first.length() > 2 &&  first.charAt(2) != '.' &&  parseLongOrDefault( first, 0L )   <  parseLongOrDefault( second, 0L )
                        ||
                        !descending && sortField == 2 &&   first.length() > 2 && first.charAt(2) == '.' && parseDateTime(first) > parseDateTime(second)
                        ||
                        descending && sortField == 2 &&  first.length() > 2 && first.charAt(2) == '.' && parseDateTime(first) < parseDateTime(second)
                        ||
                        !descending && sortField == 3 && parseIntOrDefault(Config.keyOf(first), 0)  > parseIntOrDefault(Config.keyOf(second), 0)
                        ||
                        descending && sortField == 3 && parseIntOrDefault(Config.keyOf(first), 0)  < parseIntOrDefault(Config.keyOf(second), 0)

                        )
                {
                    Object temp = entries.elementAt(j);
                    entries.setElementAt(entries.elementAt(j + 1), j);
                    entries.setElementAt(temp, j + 1);
                }
            }
        }
    }

    private static long parseDateTime(String dt)
    {
        long result =
                (long) parseIntOrDefault(dt.substring(14), 0) +
                (long) parseIntOrDefault(dt.substring(11, 13), 0) * 60L +
                (long) parseIntOrDefault(dt.substring(0, 2), 0) * 1440L +
                (long) parseIntOrDefault(dt.substring(3, 5), 0) * 43200L +
                (long) parseIntOrDefault(dt.substring(6, 10), 0) * 15768000L;

        return result;
    }

    /** --*--*--*--*-- Утилитный код --*--*--*--*--*--**/
    // ----------------------------------------------
    //      Функция нахождения максимума
    // ----------------------------------------------
    public static int maxInt(int a, int b)
    {
        int max = a;
        if (a < b) max = b;
        return max;
    }

    // ----------------------------------------------
    //      Функция нахождения максимума
    // ----------------------------------------------
    public static long maxLong(long a, long b)
    {
        long max = a;
        if (a < b) max = b;
        return max;
    }

    // ----------------------------------------------
    //      Функция нахождения минимума
    // ----------------------------------------------
    public static long minLong(long a, long b)
    {
        long min = a;
        if (a > b) min = b;
        return min;
    }

    // ----------------------------------------------
    //      Функция нахождения минимума
    // ----------------------------------------------
    public static int minInt(int a, int b)
    {
        int min = a;
        if (a > b) min = b;
        return min;
    }

    // ----------------------------------------------
    //      Функция нахождения abs
    // ----------------------------------------------
    public static int absInt(int a)
    {
        if (a >= 0) return a;
        return -a;
    }

    // ----------------------------------------------
    //      Функция нахождения abs
    // ----------------------------------------------
    public static long absLong(long a)
    {
        if (a >= 0L) return a;
        return -a;
    }

    // ---------------------------------------------------
    //   Проверяем, оканчивается ли строка символом
    // ---------------------------------------------------
    public static boolean endsWithChar(String str, char ch)
    {
        int l = str.length();
        if (l > 0 && str.charAt(l - 1) == ch) return true;
        return false;
    }

    // ---------------------------------------------------
    //   Проверяем, начинается ли строка с символа
    // ---------------------------------------------------
    public static boolean startsWithChar(String str, char ch)
    {
        if (str.length() > 0 && str.charAt(0) == ch) return true;
        return false;
    }

    // ---------------------------------------------------
    //   Добавляем завершающий слэш, если его нет
    // ---------------------------------------------------
    public static String ensureTrailingSlash(String str)
    {
        if (!endsWithChar(str, '/')) {
            str = joinParts(str, "/");
        }
        return str;
    }

    // ---------------------------------------------------
    //   Убираем завершающий слэш
    // ---------------------------------------------------
    public static String stripTrailingSlash(String str)
    {
        if (endsWithChar(str, '/')) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    // --------------------------------------------------------
    //    Если строка нулл.
    // --------------------------------------------------------
    public static String nullToEmpty(String str)
    {
        return str != null ? str : "";
    }

    // ---------------------------------------------------
    //   Проверка на пустоту или нул.
    // ---------------------------------------------------
    public static final boolean isEmptyString (String str)
    {
        return (str == null || str.length() == 0) ? true : false;
    }

    // ---------------------------------------------------
    //   Проверка на не пустоту или нул.
    // ---------------------------------------------------
    public static final boolean isNotEmptyString (String str)
    {
        return isEmptyString(str) ? false : true;
    }

    // ---------------------------------------------------
    //   Проверка на строку "true".
    // ---------------------------------------------------
    public static boolean isTrueString (String str)
    {
        return ("true".equals(str)) ? true : false;
    }

    // ---------------------------------------------------
    //   Проверка на служебную ссылку.
    // ---------------------------------------------------
    public static boolean isSpecialLink (String link)
    {
        if (link == null)  return false;
        if (optionCode(link) != -1 ||
                link.startsWith("se:") ||
                link.startsWith("sk:") ||
                link.startsWith("<imgs>") ||
                link.startsWith("set") ||
                link.startsWith("feed:") ||
                link.startsWith(RecordUtil.foldPrefix))
        {
            return true;
        }
        return false;
    }


    // --------------------------------------------------------
    //      Отрезание хвостовых символов.
    // --------------------------------------------------------
    public static String truncateText (Font font, String s, int truncwidth, boolean wordwrap, boolean smilies)
    {
        String ellipsis = "...";
        String s1 = s.substring(0, minInt(s.length(), 4096));
        if(stringWidth(font, s1, wordwrap) <= truncwidth)
        {
            return s1;
        }
        int newWidth = truncwidth - stringWidth(font, ellipsis, wordwrap);
        char a[] = s1.toCharArray();
        int newlen = a.length;
        if(charsWidthOf(font, a, 0, newlen, wordwrap) > newWidth)
        {
            int i = 0;
            int j = 0;
            while(newlen - i > 1)
            {
                j = (newlen + i) / 2;
                if(charsWidthOf(font, a, 0, j, wordwrap) < newWidth)
                {
                    i = j;
                } else
                {
                    newlen = j;
                }
            }
            if(charsWidthOf(font, a, 0, j, wordwrap) > newWidth)
            {
                j = i;
            }
            newlen = j;
        }
        return joinParts(s1.substring(0, newlen), ellipsis);
    }

    // -------------------------------------------------
    //      Функция обрезания строки за исключением обоих концов.
    // -------------------------------------------------
    public static String abbreviateMiddle(String s, int maxLength)
    {
        if(s.length() <= maxLength)
        {
            return s;
        }
        int i = 2;
        int j = 5;
        StringBuffer strbuf = new StringBuffer(s);
        int k = -1;
        while(strbuf.length() + j > maxLength)
        {
            k = strbuf.length() >> 1;
            if(k > i)
            {
                strbuf.delete(k - i, k);
            } else
            {
                break;
            }
        }

        if(k != -1)
        {
            strbuf.insert(k - i, "...");
        }
        return strbuf.toString();
    }

    // --------------------------------------------------------
    //      Функция обрезания строки по ширине графическим шрифтом.
    // --------------------------------------------------------
    public static String abbreviateMiddleToWidth(Font font, String s, int i)
    {
        if(s == null)
        {
            return "";
        }
        if(stringWidth(font, s, false) <= i)
        {
            return s;
        }
        int j = stringWidth(font, ".....", false);
        int k = 2;
        StringBuffer strbuf = new StringBuffer(s);
        int l = -1;
        while(stringWidth(font, strbuf.toString(), false) + j > i)
        {
            l = strbuf.length() >> 1;
            if(l > k)
            {
                strbuf.delete(l - k, l);
            } else
            {
                break;
            }
        }

        if(l != -1)
        {
            strbuf.insert(l - k, "...");
        }
        return strbuf.toString();
    }

    // ----------------------------------------------
    //      Тихий разбор числ с возвратом числа по умолчанию.
    // ----------------------------------------------
    public static int parseIntOrDefault(String s, int defInt)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            return defInt;
        }
    }

    // ----------------------------------------------
    //      Тихий разбор числ с возвратом числа по умолчанию.
    // ----------------------------------------------
    public static final int parseNumberOrDefault(String str, int defVal)
    {
        if (str == null || str.length() == 0) return defVal;
        boolean flag = false;
        if ((flag = str.startsWith("0x")))
            str = str.substring(2);
        else if ((flag = str.startsWith("#")))
            str = str.substring(1);

        try
        {
          if (!flag) defVal = Integer.parseInt(str);
          else defVal = (int)Long.parseLong(str, 16);
        }
        catch (Exception e) {}

        return defVal;
    }

    // ----------------------------------------------
    //      Тихий разбор числ с возвратом числа по умолчанию.
    // ----------------------------------------------
    public static long parseLongOrDefault(String s, long defLong)
    {
        try
        {
            return Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            return defLong;
        }
    }


    // -------------------------------------------------
    //      Функция установки текущего экрана.
    // -------------------------------------------------
    public static void setCurrentDisplay(Displayable displayable)
    {
        if (displayable == null) displayable = BrowserCanvas.instance2;

        if (displayable instanceof Canvas)
        {
            TimerTask timertask = BrowserCanvas.instance2.titleTickerTask;
            try {
                timertask.cancel();
            }catch( Throwable e )
            {
            }
            RecordUtil.resumeLight();
            if (RecordUtil.fullScreenActive)
            {
                ((Canvas)displayable).setFullScreenMode(RecordUtil.autoScroll);
            }

        }
        else
        {
            if (RecordUtil.fullScreenActive && BrowserCanvas.instance2.display.getCurrent() instanceof Canvas)
            {
                ((Canvas)BrowserCanvas.instance2.display.getCurrent()).setFullScreenMode(false);
            }
            flashBacklightContinuous();
        }

        if (BrowserCanvas.instance2.display.getCurrent() != displayable)
        {
            BrowserCanvas.instance2.display.setCurrent(displayable);
        }
        else
        {
            BrowserCanvas.instance2.repaint();
        }
    }

    /**
     * Layout: tag byte 99, palette length as an int, then one int per entry. With a null argument
     * the bytes are buffered and saved to record "c"; otherwise they are appended to the caller's
     * stream and nothing is saved. Write errors are swallowed, so a partial buffer can still be
     * saved.
     */
    public static DataOutputStream writePalette(DataOutputStream target) {
        DataOutputStream out = null;
        ByteBuffer dataOutputByteBuffer = null;
        try {
            if (target == null) {
                dataOutputByteBuffer = new ByteBuffer(256);
                out = new DataOutputStream(dataOutputByteBuffer);
            } else {
                out = target;
            }
            out.writeByte(99);
            int i3 = palette.length;
            out.writeInt(i3);
            for (int i2 = 0; i2 < i3; i2++) {
                out.writeInt(palette[i2]);
            }
        } catch (Exception unused) {
        }
        if (dataOutputByteBuffer != null && !saveRecordStore("c", dataOutputByteBuffer.toByteArray())) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
        }
        return out;
    }

    /**
     * Returns false if the tag byte is not 99, the record cannot be read, or the stored count
     * exceeds palette.length. In that last case, entries read before the index failure stay
     * overwritten.
     */
    public static boolean readPalette(DataInputStream source) {
        try {
            DataInputStream in = source;
            if (in == null)
                in = new DataInputStream(new ByteArrayInputStream(readRecordStore("c")));
            if (in.readUnsignedByte() != '\u0063')
                return false;
            int i3 = in.readInt();
            for (int i2 = 0; i2 < i3; i2++)
                palette[i2] = in.readInt();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Each list is read only when the tag byte before it matches, 76 for primary items and 108 for
     * secondary. taskListsChanged is cleared only when the whole read succeeds. The stream is closed
     * only when this method opened it.
     */
    private static boolean readTasks(DataInputStream source) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream in = source;
        try {
            if (in == null) {
                byteArrayInputStream = new ByteArrayInputStream(readRecordStore("dtasks"));
                in = new DataInputStream(byteArrayInputStream);
            }
            if (in.readUnsignedByte() == 76)
                Settings.transfers = readVector(in, true);
            if (in.readUnsignedByte() == 108)
                Settings.requests = readVector(in, false);
            taskListsChanged = false;
        } catch (Exception exception) {
            return false;
        } finally {
            if (byteArrayInputStream != null)
                closeQuietly(in);
        }
        return true;
    }

    /**
     * bool must match the kind of list written: true reads ListItems and passes each one its
     * index, false reads String[] entries.
     */
    private static Vector readVector(DataInputStream dataInputStream, boolean bool) throws IOException {
        short s2;
        int i = dataInputStream.readInt();
        Vector vector = (Vector) new Vector<Object>(i);
        short s1;
        for (s1 = 0; s1 < i; s1++) {
            if (bool) {
                s2 = s1;
                vector.addElement(Settings.readItem(dataInputStream, s2));
            } else {
                vector.addElement(Settings.readEntry(dataInputStream));
            }
        }
        return vector;
    }

    /**
     * Writes tag 76 with the primary list, then tag 108 with the secondary list, matching
     * readTasks. With a null argument the result is saved to record "dtasks", and taskListsChanged is
     * cleared only on a successful save.
     */
    public static DataOutputStream writeTasks(DataOutputStream dataOutputStream2) {
        DataOutputStream dataOutputStream = null;
        ByteBuffer byteBuffer = null;
        try {
            if (dataOutputStream2 == null) {
                byteBuffer = new ByteBuffer(512);
                dataOutputStream = new DataOutputStream(byteBuffer);
            } else {
                dataOutputStream = dataOutputStream2;
            }
            dataOutputStream.writeByte(76);
            writeVector(dataOutputStream, Settings.transfers);
            dataOutputStream.writeByte(108);
            writeVector(dataOutputStream, Settings.requests);
        } catch (Exception exception) {
        }
        if (byteBuffer != null) {
            closeQuietly(byteBuffer);
            closeQuietly(dataOutputStream);
            if (!saveRecordStore("dtasks", byteBuffer.toByteArray())) {
                BrowserCanvas.instance2.showInfo(getStringEntry(147));
            } else {
                taskListsChanged = false;
            }
        }
        return dataOutputStream;
    }

    /**
     * A null vector is written as count 0. ListItem elements go through writeItem and String[]
     * elements through writeEntry, mirroring readVector's choice between readItem and readEntry.
     */
    private static void writeVector(DataOutputStream dataOutputStream, Vector vector) throws IOException {
        int i;
        int i2 = (vector != null) ? vector.size() : 0;
        dataOutputStream.writeInt(i2);
        for (i = 0; i < i2; i++) {
            Object object;
            if ((object = vector.elementAt(i)) != null && object instanceof ListItem) {
                Settings.writeItem(dataOutputStream, (ListItem) object);
            } else if (object != null && object instanceof String[]) {
                Settings.writeEntry(dataOutputStream, (String[]) object);
            }
        }
    }

    /**
     * A null vector is written as count 0, and null strings inside an array are written as empty
     * strings. Each array carries its own length, so arrays of different sizes can be read back.
     */
    private static void writeStringArrayVector(DataOutputStream dataOutputStream, Vector vector) {
        try {
            int j;
            int i = (vector != null) ? vector.size() : 0;
            dataOutputStream.writeInt(i);
            for (int i2 = 0; i2 < i; i2++) {
                String[] arrayOfString = (String[]) vector.elementAt(i2);
                dataOutputStream.writeInt(arrayOfString.length);
                for (j = 0; j < arrayOfString.length; j++)
                    dataOutputStream.writeUTF(nullToEmpty(arrayOfString[j]));
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns null rather than a partial vector if anything fails, so callers must handle null.
     */
    private static Vector readStringArrayVector(DataInputStream dataInputStream) {
        Vector vector = null;
        try {
            int i = dataInputStream.readInt();
            vector = new Vector(i);
            for (int j = 0; j < i; j++) {
                int k = dataInputStream.readInt();
                String[] arrayOfString = new String[k];
                for (int m = 0; m < k; m++)
                    arrayOfString[m] = dataInputStream.readUTF();
                setAt(vector, arrayOfString, j);
            }
        } catch (Exception exception) {
            vector = null;
        }
        return vector;
    }

    private static void writeStringVector(DataOutputStream dataOutputStream, Vector vector) {
        try {
            int i = (vector != null) ? vector.size() : 0;
            dataOutputStream.writeInt(i);
            for (int i2 = 0; i2 < i; i2++) {
                String str = (String) vector.elementAt(i2);
                dataOutputStream.writeUTF(str);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns null on any read failure, not an empty vector.
     */
    private static Vector readStringVector(DataInputStream dataInputStream) {
        Vector vector = null;
        try {
            int i = dataInputStream.readInt();
            vector = new Vector(i);
            for (int j = 0; j < i; j++) {
                String str = dataInputStream.readUTF();
                setAt(vector, str, j);
            }
        } catch (Exception exception) {
            vector = null;
        }
        return vector;
    }

    /**
     * Field order here must mirror writeSettings exactly, because nothing but position identifies
     * a field. When bool is false, only the block up to lastTitle is read and true is returned. If
     * reading fails partway, the fields already read keep their new values and false is returned.
     */
    public static boolean readSettings(DataInputStream dataInputStream2, boolean bool) {
        boolean bool2 = false;
        try {
            DataInputStream dataInputStream = dataInputStream2;
            if (dataInputStream == null)
                dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecordStore("m")));
            if (dataInputStream.readUnsignedByte() != '\155')
                return bool2;
            statusText = dataInputStream.readUTF();
            progressMax = dataInputStream.readInt();
            margin = dataInputStream.readInt();
            historySize = dataInputStream.readInt();
            enabledFlag = dataInputStream.readBoolean();
            snapshotPages = dataInputStream.readBoolean();
            persistentSnapshots = dataInputStream.readBoolean();
            matchSavedByAddress = dataInputStream.readBoolean();
            allowWrap = dataInputStream.readBoolean();
            showHelp = dataInputStream.readBoolean();
            flagCX = dataInputStream.readBoolean();
            useRecordStores = dataInputStream.readBoolean();
            autofillValues[0] = dataInputStream.readUTF();
            accountName = dataInputStream.readUTF();
            accountPassword = dataInputStream.readUTF();
            lastTitle = dataInputStream.readUTF();
            if (!bool)
                return true;
            flagCY = dataInputStream.readBoolean();
            flagAH = dataInputStream.readBoolean();
            fileSortField = dataInputStream.readInt();
            fileSortDescending = dataInputStream.readBoolean();
            ftpAccounts = readStringArrayVector(dataInputStream);
            bookmarks = readStringVector(dataInputStream);
            historyLog = readStringVector(dataInputStream);
            // These three booleans are read and discarded; writeSettings writes three false values
            // in the same place so the positions of later fields stay fixed.
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            autofillValues[1] = dataInputStream.readUTF();
            ftpSortField = dataInputStream.readInt();
            skipIntro = dataInputStream.readBoolean();
            decodeKeys = dataInputStream.readBoolean();
            Settings.pageSize = dataInputStream.readInt();
            Settings.useCompression = dataInputStream.readBoolean();
            Settings.retryLimit = dataInputStream.readInt();
            Settings.proxyHost = dataInputStream.readUTF();
            Settings.proxyUser = dataInputStream.readUTF();
            Settings.proxyPassword = dataInputStream.readUTF();
            Settings.timeoutSecs = dataInputStream.readInt();
            confirmExit2 = dataInputStream.readBoolean();
            flagCT2 = dataInputStream.readBoolean();
            maxBytes = dataInputStream.readInt();
            Settings.encodingMode = (byte) dataInputStream.readByte();
            flagCD2 = dataInputStream.readBoolean();
            flagB = dataInputStream.readBoolean();
            flagCE2 = dataInputStream.readBoolean();
            flagCG2 = dataInputStream.readBoolean();
            Settings.lastChangeTime = dataInputStream.readLong();
            flagCH2 = dataInputStream.readBoolean();
            Settings.keepAlive = dataInputStream.readBoolean();
            pollingOn = dataInputStream.readBoolean();
            maxItems2 = dataInputStream.readInt();
            flagCF2 = dataInputStream.readBoolean();
            historyLimit = dataInputStream.readInt();
            Settings.cacheLevel = dataInputStream.readInt();
            bool2 = true;
        } catch (Exception exception) {
            bool2 = false;
        }
        return bool2;
    }

    /**
     * Writes the tag byte 109 and then every setting in the order readSettings expects. New fields
     * can only be appended after cacheLevel, or older records will be misread. With a null
     * argument the bytes go to record "m", and dirty2 is cleared only when that save succeeds.
     */
    public static DataOutputStream writeSettings(DataOutputStream dataOutputStream2) {
        DataOutputStream dataOutputStream = null;
        ByteBuffer byteBuffer = null;
        try {
            if (dataOutputStream2 == null) {
                byteBuffer = new ByteBuffer(512);
                dataOutputStream = new DataOutputStream(byteBuffer);
            } else {
                dataOutputStream = dataOutputStream2;
            }
            dataOutputStream.writeByte(109);
            dataOutputStream.writeUTF(nullToEmpty(statusText));
            dataOutputStream.writeInt(progressMax);
            dataOutputStream.writeInt(margin);
            dataOutputStream.writeInt(historySize);
            dataOutputStream.writeBoolean(enabledFlag);
            dataOutputStream.writeBoolean(snapshotPages);
            dataOutputStream.writeBoolean(persistentSnapshots);
            dataOutputStream.writeBoolean(matchSavedByAddress);
            dataOutputStream.writeBoolean(allowWrap);
            dataOutputStream.writeBoolean(showHelp);
            dataOutputStream.writeBoolean(flagCX);
            dataOutputStream.writeBoolean(useRecordStores);
            dataOutputStream.writeUTF(nullToEmpty(autofillValues[0]));
            dataOutputStream.writeUTF(nullToEmpty(accountName));
            dataOutputStream.writeUTF(nullToEmpty(accountPassword));
            dataOutputStream.writeUTF(nullToEmpty(lastTitle));
            dataOutputStream.writeBoolean(flagCY);
            dataOutputStream.writeBoolean(flagAH);
            dataOutputStream.writeInt(fileSortField);
            dataOutputStream.writeBoolean(fileSortDescending);
            writeStringArrayVector(dataOutputStream, ftpAccounts);
            writeStringVector(dataOutputStream, bookmarks);
            writeStringVector(dataOutputStream, historyLog);
            // Three placeholder booleans that readSettings skips; removing them would shift every
            // later field.
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeUTF(nullToEmpty(autofillValues[1]));
            dataOutputStream.writeInt(ftpSortField);
            dataOutputStream.writeBoolean(skipIntro);
            dataOutputStream.writeBoolean(decodeKeys);
            dataOutputStream.writeInt(Settings.pageSize);
            dataOutputStream.writeBoolean(Settings.useCompression);
            dataOutputStream.writeInt(Settings.retryLimit);
            dataOutputStream.writeUTF(Settings.proxyHost);
            dataOutputStream.writeUTF(nullToEmpty(Settings.proxyUser));
            dataOutputStream.writeUTF(nullToEmpty(Settings.proxyPassword));
            dataOutputStream.writeInt(Settings.timeoutSecs);
            dataOutputStream.writeBoolean(confirmExit2);
            dataOutputStream.writeBoolean(flagCT2);
            dataOutputStream.writeInt(maxBytes);
            dataOutputStream.writeByte(Settings.encodingMode);
            dataOutputStream.writeBoolean(flagCD2);
            dataOutputStream.writeBoolean(flagB);
            dataOutputStream.writeBoolean(flagCE2);
            dataOutputStream.writeBoolean(flagCG2);
            dataOutputStream.writeLong(Settings.lastChangeTime);
            dataOutputStream.writeBoolean(flagCH2);
            dataOutputStream.writeBoolean(Settings.keepAlive);
            dataOutputStream.writeBoolean(pollingOn);
            dataOutputStream.writeInt(maxItems2);
            dataOutputStream.writeBoolean(flagCF2);
            dataOutputStream.writeInt(historyLimit);
            dataOutputStream.writeInt(Settings.cacheLevel);
        } catch (Exception exception) {
        }
        if (byteBuffer != null)
            if (!saveRecordStore("m", byteBuffer.toByteArray())) {
                BrowserCanvas.instance2.showInfo(getStringEntry(147));
            } else {
                dirty2 = false;
            }
        return dataOutputStream;
    }

    /**
     * A model is committed and released only when it has changes; unchanged models stay cached.
     */
    public static void releaseScreens() {
        if (bookmarkModel != null && bookmarkModel.changed) {
            saveBookmarks();
            bookmarkModel = null;
        }
        if (templateModel != null && templateModel.changed) {
            saveTemplates();
            templateModel = null;
        }
    }

    // Drops the copied page source and the cached pages (BrowserCanvas.finishClearing).
    public static void clearCaches() {
        cachedBytes = null;
        PageLoader.cache = new PageCache();
    }

    public static void ensureContentViewer() {
        if (contentViewer == null) {
            // Collecting garbage before building the handler frees memory for the new object.
            System.gc();
            contentViewer = new ListHandler(BrowserCanvas.instance2);
        }
    }

    public static void gcAndPause() {
        System.gc();
        try {
            // The 70 ms pause follows the collection request; an interrupt just ends the pause
            // early.
            Thread.sleep(70L);
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Mode 1 flashes the display backlight for lightDurationSec seconds. The other modes turn the
     * light on and record the previous state in lightWasOn.
     */
    public static void resumeLight() {
        if (lightControl)
            if (deviceType == 1) {
                BrowserCanvas.instance2.display.flashBacklight(lightDurationSec * 1000);
            } else if (hasSiemensLight || hasSiemensGraphics || hasDeviceControl) {
                lightWasOn = lightOn;
                if (!lightOn)
                    setBacklight(true);
            }
    }

    public static void pauseLight() {
        if (lightControl)
            if (deviceType == 1) {
                BrowserCanvas.instance2.display.flashBacklight(0);
            } else if (hasSiemensLight || hasSiemensGraphics || hasDeviceControl) {
                // setBacklight(false) below resets lightOn to false.
                lightOn = true;
                setBacklight(false);
            }
    }

    public static void setLights(boolean on) {
        DeviceControl.setLights(0, on ? lightLevel : 0);
    }

    /**
     * Uses the DeviceControl light when only hasDeviceControl is set; otherwise uses the Siemens
     * light API selected by useLcduiLight. Any pending auto-off timer is always cancelled first,
     * so each call restarts the timeout.
     */
    public static void setBacklight(boolean on) {
        if (hasDeviceControl && !hasSiemensLight && !hasSiemensGraphics) {
            setLights(on);
        } else if (on) {
            if (useLcduiLight) {
                com.siemens.mp.lcdui.Graphics.setLightOn();
            } else {
                Light.setLightOn();
            }
        } else if (useLcduiLight) {
            com.siemens.mp.lcdui.Graphics.setLightOff();
        } else {
            Light.setLightOff();
        }
        lightOn = on;
        TimerTask timerTask = lightOffTask;
        try {
            // lightOffTask may be null on the first call; catching Throwable absorbs that.
            timerTask.cancel();
        } catch (Throwable throwable1) {
        }
        lightOffTask = null;
        if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
        }
        if (on) {
            lightOffTask = new DelayedTask(27);
            lightTimer = new Timer();
            // Auto-off delay in milliseconds, for example 120 s gives 120000 ms. lightDurationSec
            // must stay below about 2147483 s, or the int multiplication overflows.
            lightTimer.schedule(lightOffTask, (lightDurationSec * 1000));
            // The 10-second repeating task is created only once while the light stays on; a later
            // call that turns the light off cancels it.
            if (refreshLights && (cleanupTask == null || cleanupTimer == null)) {
                cleanupTask = new DelayedTask(39);
                cleanupTimer = new Timer();
                cleanupTimer.scheduleAtFixedRate(cleanupTask, 10000L, 10000L);
            }
        } else {
            timerTask = cleanupTask;
            try {
                // cleanupTask may be null when repeat was never started; the catch absorbs that.
                timerTask.cancel();
            } catch (Throwable throwable1) {
            }
            cleanupTask = null;
            if (cleanupTimer != null) {
                cleanupTimer.cancel();
                cleanupTimer = null;
            }
        }
    }

    public static void flashBacklightContinuous() {
        if (deviceType == 1 && lightControl)
            BrowserCanvas.instance2.display.flashBacklight(Integer.MAX_VALUE);
    }

    public static void ensureFtpPanel(boolean apply, boolean fromStart) {
        if (ftpPanel == null) {
            System.gc();
            ftpPanel = new Config();
        }
        if (apply)
            ftpPanel.openPanel(false, fromStart);
    }

    public static void showMessageById(int i) {
        showMessage(i, null);
    }

    public static void showMessage(int i, String str) {
        ensureFilePanel();
        // filePanels and fileBackends have two slots, so currentPage.phase must be 0 or 1.
        filePanels[BrowserCanvas.instance2.currentPage.phase].setMode(i);
        if (isNotEmptyString(str))
            filePanels[BrowserCanvas.instance2.currentPage.phase].setMessageText(str);
        filePanels[BrowserCanvas.instance2.currentPage.phase].refresh(false);
    }

    /**
     * Recreates the per-phase arrays if they were dropped, then makes sure the current phase has a
     * view and a backend.
     */
    public static void ensureFilePanel() {
        if (filePanels == null) {
            gcAndPause();
            filePanels = new PathUtil[2];
        }
        if (fileBackends == null)
            fileBackends = new FileAccess[2];
        if (filePanels[BrowserCanvas.instance2.currentPage.phase] == null)
            filePanels[BrowserCanvas.instance2.currentPage.phase] = new PathUtil();
        fileBackends[BrowserCanvas.instance2.currentPage.phase] = ensureController(fileBackends[BrowserCanvas.instance2.currentPage.phase]);
    }

    // Creates the backend for the configured storage type unless one already exists.
    public static FileAccess ensureController(FileAccess fileBackend) {
        if (fileBackend == null)
            switch (storageType) {
                case 1:
                    return new FileStore();
                case 2:
                    return new ResourceFileConnection();
                case 3:
                    return new ArchiveFileConnection();
                case 4:
                    return new RmsFileConnection();
                case 5:
                    return new NetworkFileConnection();
                default:
                    throw new Error();
            }
        return fileBackend;
    }

    /**
     * Missing or unreadable task data leaves both lists as empty vectors, never null.
     */
    public static void loadAllData() {
        readTasks(null);
        if (Settings.transfers == null)
            Settings.transfers = new Vector<>(0);
        if (Settings.requests == null)
            Settings.requests = new Vector<>(0);
    }

    public static void ensureBookmarkTransfer() {
        if (bookmarkTransfer == null) {
            System.gc();
            bookmarkTransfer = new BookmarkManager(filePanels[BrowserCanvas.instance2.currentPage.phase]);
        }
        if (filePanels != null)
            bookmarkTransfer.owner = filePanels[BrowserCanvas.instance2.currentPage.phase];
    }

    public static void refreshAfterUpdate() {
        // Expects bookmarkModel to be non-null here.
        if (bookmarkModel.entries != null) {
            showMessage(3, null);
            ensureBookmarkTransfer();
        }
    }

    public static void refreshPageView() {
        ensureBookmarkTransfer();
        bookmarkTransfer.load();
    }

    public static void showSyncMessage() {
        showMessage(4, null);
        ensureBookmarkTransfer();
    }

    public static String timestampFileName() {
        // Dots become NUL characters before cleanName runs, and spaces become underscores
        // afterwards.
        return PathUtil.cleanName(formatDateTime(localTimeMillis(), true).replace('.', '\0')).replace(' ', '_');
    }

    private static String twoDigits(int value) {
        if (value < 10) {
            return joinParts("0", String.valueOf(value));
        }
        return String.valueOf(value);
    }

    public static String formatDayDate(String suffix) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date date;
        // Adds the user offsets to the current time, for example hourOffset 2 and minuteOffset 30
        // give 7200000 + 1800000 = 9000000 ms.
        long time = (date = new Date()).getTime() + (clockOffsetHours * 3600000 + clockOffsetMinutes * 60000);
        date.setTime(time);
        calendar.setTime(date);
        String result;
        // buffer is shared by all the formatters; every use must clear it and hold its lock until
        // toString.
        synchronized (buffer) {
            buffer.setLength(0);
            // The day of week is 1 to 7, so the names come from string entries 441 to 447. The
            // month is zero-based, hence the +1.
            result = buffer.append(getStringEntry(440 + calendar.get(Calendar.DAY_OF_WEEK))).append(", ")
                    .append(calendar.get(Calendar.DAY_OF_MONTH)).append('/')
                    .append(calendar.get(Calendar.MONTH) + 1).append(' ').append(suffix).toString();
        }
        return result;
    }

    /**
     * Offsets are added to system time, so the result is shifted from the device clock, not
     * converted between time zones.
     */
    public static long localTimeMillis() {
        return System.currentTimeMillis() + clockOffsetHours * 3600000 + clockOffsetMinutes * 60000;
    }

    public static String formatDateTime(long millis, boolean bool) {
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(millis));
        String result;
        synchronized (buffer) {
            buffer.setLength(0);
            // Produces day.month.year hours:minutes:seconds. Only the day is unpadded; twoDigits
            // leaves a four-digit year unchanged.
            buffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append('.')
                    .append(twoDigits(calendar.get(Calendar.MONTH) + 1)).append('.')
                    .append(twoDigits(calendar.get(Calendar.YEAR))).append(' ');
            buffer.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY))).append(':')
                    .append(twoDigits(calendar.get(Calendar.MINUTE))).append(':')
                    .append(twoDigits(calendar.get(Calendar.SECOND)));
            result = buffer.toString();
        }
        return result;
    }

    public static String formatShortDate(long millis) {
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(millis));
        String result;
        synchronized (buffer) {
            buffer.setLength(0);
            buffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append('.');
            buffer.append(calendar.get(Calendar.MONTH) + 1 < 10 ? "0" : "")
                    .append(calendar.get(Calendar.MONTH) + 1);
            // Keeps the year digits after the first two, so a four-digit year prints as two
            // digits.
            buffer.append('.').append(String.valueOf(calendar.get(Calendar.YEAR)).substring(2));
            result = buffer.toString();
        }
        return result;
    }

    public static String formatDuration(long millis) {
        long seconds;
        // Example: 3725000 ms gives 3725 s, so hours is 1, rest is 125, minutes is 2 and seconds
        // is 5, giving " 1:02:05" with a leading space. Hours are not wrapped at 24.
        int hours = (int) ((seconds = millis / 1000L) / 3600L);
        long rest;
        int minutes = (int) ((rest = seconds - hours * 3600) / 60L);
        int secs = (int) (rest % 60L);
        String result;
        synchronized (buffer) {
            buffer.setLength(0);
            result = buffer.append(' ').append(hours).append(':').append(twoDigits(minutes)).append(':').append(twoDigits(secs)).toString();
        }
        return result;
    }

    /**
     * Matches the three-letter English abbreviations without regard to case. Any other input is
     * returned unchanged, with its original case.
     */
    public static String monthNumber(String month) {
        String lower;
        if ((lower = toLowerString(month)).equals("jan")) {
            return "01";
        }
        if (lower.equals("feb")) {
            return "02";
        }
        if (lower.equals("mar")) {
            return "03";
        }
        if (lower.equals("apr")) {
            return "04";
        }
        if (lower.equals("may")) {
            return "05";
        }
        if (lower.equals("jun")) {
            return "06";
        }
        if (lower.equals("jul")) {
            return "07";
        }
        if (lower.equals("aug")) {
            return "08";
        }
        if (lower.equals("sep")) {
            return "09";
        }
        if (lower.equals("oct")) {
            return "10";
        }
        if (lower.equals("nov")) {
            return "11";
        }
        if (lower.equals("dec")) {
            return "12";
        }
        return month;
    }

    /**
     * Returns true when page is current or stored anywhere in pages, searching from the last index
     * down. The page is activated only when it is not already current and activate is true.
     */
    public static boolean isOpen(RecordUtil page, boolean activate) {
        if (BrowserCanvas.instance2.currentPage != page) {
            int length = BrowserCanvas.instance2.views.length;
            while (--length >= 0) {
                if (BrowserCanvas.instance2.views[length] != null && BrowserCanvas.instance2.views[length] == page) {
                    if (activate) {
                        BrowserCanvas.instance2.switchTab(length);
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // Reads the record tagged 't' (116); with a null stream it is read from the "t" record.
    public static boolean loadExtraSettings(DataInputStream stream) {
        try {
            if (stream == null) {
                stream = new DataInputStream(new ByteArrayInputStream(readRecordStore("t")));
            }
            // The tag is checked before any field is assigned, so a wrong record leaves every
            // value as it was. A failure further on leaves the fields read so far already
            // replaced.
            if (stream.readUnsignedByte() != 116) {
                return false;
            }
            soundFx = stream.readBoolean();
            enabledCheck = stream.readBoolean();
            insertAtCursor = stream.readBoolean();
            editorMaxSize = stream.readInt();
            editorPageSize = stream.readInt();
            predictiveText = stream.readBoolean();
            extraFlag5 = stream.readBoolean();
            extraFlag6 = stream.readBoolean();
            extraFlag7 = stream.readBoolean();
            extraFlag8 = stream.readBoolean();
            extraFlag9 = stream.readBoolean();
            extraFlag10 = stream.readBoolean();
            formTarget = stream.readUTF();
            extraValue1 = stream.readInt();
            hexBytesPerRow = stream.readInt();
            hexCharColumn = stream.readInt();
            extraFlag11 = stream.readBoolean();
            extraFlag12 = stream.readBoolean();
            extraFlag13 = stream.readBoolean();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Writes the record tagged 't'; with a null stream the result is stored in the "t" record.
    public static DataOutputStream saveExtraSettings(DataOutputStream stream) {
        // The buffer is non-null only when this method made its own stream. Only then is the
        // result written to the "t" record. A caller's stream is just filled and returned, as when
        // building a backup.
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer(128);
                stream = new DataOutputStream(buffer);
            }
            stream.writeByte(116);
            stream.writeBoolean(soundFx);
            stream.writeBoolean(enabledCheck);
            stream.writeBoolean(insertAtCursor);
            stream.writeInt(editorMaxSize);
            stream.writeInt(editorPageSize);
            stream.writeBoolean(predictiveText);
            stream.writeBoolean(extraFlag5);
            stream.writeBoolean(extraFlag6);
            stream.writeBoolean(extraFlag7);
            stream.writeBoolean(extraFlag8);
            stream.writeBoolean(extraFlag9);
            stream.writeBoolean(extraFlag10);
            // writeUTF fails on null, so the text passes through safeString before it is written.
            stream.writeUTF(nullToEmpty(formTarget));
            stream.writeInt(extraValue1);
            stream.writeInt(hexBytesPerRow);
            stream.writeInt(hexCharColumn);
            stream.writeBoolean(extraFlag11);
            stream.writeBoolean(extraFlag12);
            stream.writeBoolean(extraFlag13);
        } catch (Exception ignored) {}
        if (buffer != null && !saveRecordStore("t", buffer.toByteArray())) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
        }
        return stream;
    }

    // Reads the record tagged 'd' (100); with a null stream it is read from the "d" record.
    public static boolean loadSettings(DataInputStream stream) {
        try {
            if (stream == null) {
                stream = new DataInputStream(new ByteArrayInputStream(readRecordStore("d")));
            }
            // Any exception from here on returns false. Fields assigned before the failure keep
            // their new values.
            if (stream.readUnsignedByte() != 100) {
                return false;
            }
            hasPendingSync = stream.readBoolean();
            busy = stream.readBoolean();
            settingFlag3 = stream.readBoolean();
            enabled = stream.readBoolean();
            animated = stream.readBoolean();
            locked = stream.readBoolean();
            debugMode = stream.readBoolean();
            settingFlag8 = stream.readBoolean();
            // This boolean and int slot is read and discarded. It keeps the later fields aligned
            // with the placeholder false and 0 that saveSettings writes.
            stream.readBoolean();
            stream.readInt();
            showStatus = stream.readBoolean();
            showDebug = stream.readBoolean();
            repeatPressMillis = stream.readInt();
            keyRepeatMillis = stream.readInt();
            useCache = stream.readBoolean();
            fullscreen = stream.readBoolean();
            settingFlag13 = stream.readBoolean();
            settingValue3 = stream.readInt();
            settingFlag14 = stream.readBoolean();
            settingFlag15 = stream.readBoolean();
            settingFlag16 = stream.readBoolean();
            keepAlive = stream.readBoolean();
            currentMode = stream.readInt();
            // Discarded slot, matching the constant true written by saveSettings.
            stream.readBoolean();
            cheatUsed = stream.readBoolean();
            // These fields belong to BrowserCanvas but travel inside this record, so their position is part
            // of the format.
            BrowserCanvas.rotation = stream.readInt();
            BrowserCanvas.audioOn = stream.readBoolean();
            lowMemory = stream.readBoolean();
            settingFlag20 = stream.readBoolean();
            settingFlag21 = stream.readBoolean();
            settingFlag22 = stream.readBoolean();
            settingFlag23 = stream.readBoolean();
            authorized = stream.readBoolean();
            lightControl = stream.readBoolean();
            lightDurationSec = stream.readInt();
            lightWasOn = stream.readBoolean();
            lightLevel = stream.readInt();
            refreshLights = stream.readBoolean();
            settingFlag28 = stream.readBoolean();
            itemLimit = stream.readInt();
            settingValue8 = stream.readInt();
            errorFlag = stream.readBoolean();
            // This slot is always written as an empty string. The value read here is replaced by
            // the encoded field further on.
            lockPassword = stream.readUTF();
            passwordAtStart = stream.readBoolean();
            settingFlag31 = stream.readBoolean();
            active3 = stream.readBoolean();
            // One stored boolean sets both BrowserCanvas fields. Only tabBarPinned is written back.
            BrowserCanvas.tabBarShown = BrowserCanvas.tabBarPinned = stream.readBoolean();
            // Discarded, matching the constant 0 written by saveSettings.
            stream.readInt();
            settingValue9 = stream.readInt();
            autoScroll = stream.readBoolean();
            settingFlag34 = stream.readBoolean();
            grayColor = stream.readInt();
            customTextColor = stream.readInt();
            accentColor = stream.readInt();
            customBackground = stream.readBoolean();
            customTextOn = stream.readBoolean();
            currentMatchHighlight = stream.readBoolean();
            primaryPath = stream.readUTF();
            defaultMode = stream.readByte();
            fontPath = stream.readUTF();
            bitmapFontSource = stream.readByte();
            settingValue10 = stream.readInt();
            settingValue11 = stream.readInt();
            settingFlag38 = stream.readBoolean();
            // the text is stored encoded; a failure leaves it unset
            try {
                // The stored text is decoded in two steps: the encoded string, then its UTF-8
                // bytes. The char array has one slot per byte, and count trims it to the chars
                // actually produced.
                byte[] decoded = decodeBase64(stream.readUTF().getBytes());
                char[] chars = new char[decoded.length];
                int count = decodeUtf8(decoded, 0, decoded.length, chars);
                lockPassword = new String(chars, 0, count);
            } catch (Throwable ignored) {
                lockPassword = null;
            }
            scaleScrollbar = stream.readBoolean();
            scrollbarWidth = stream.readInt();
            repaintDelayMillis = stream.readInt();
            settingFlag40 = stream.readBoolean();
            settingFlag41 = stream.readBoolean();
            pressRepeatOn = stream.readBoolean();
            pressRepeatDelay = stream.readInt();
            restoring = stream.readBoolean();
            uploadLimitOn = stream.readBoolean();
            frameStartTime = stream.readLong();
            settingFlag45 = stream.readBoolean();
            settingTime2 = stream.readLong();
            timeLimitOn = stream.readBoolean();
            settingTime3 = stream.readLong();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Writes the record tagged 'd'; with a null stream the result is stored in the "d" record.
    public static DataOutputStream saveSettings(DataOutputStream stream) {
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer(512);
                stream = new DataOutputStream(buffer);
            }
            stream.writeByte(100);
            stream.writeBoolean(hasPendingSync);
            stream.writeBoolean(busy);
            stream.writeBoolean(settingFlag3);
            stream.writeBoolean(enabled);
            stream.writeBoolean(animated);
            stream.writeBoolean(locked);
            stream.writeBoolean(debugMode);
            stream.writeBoolean(settingFlag8);
            // Placeholders keep the layout that loadSettings expects. They must stay at these
            // positions even though nothing reads their values.
            stream.writeBoolean(false);
            stream.writeInt(0);
            stream.writeBoolean(showStatus);
            stream.writeBoolean(showDebug);
            stream.writeInt(repeatPressMillis);
            stream.writeInt(keyRepeatMillis);
            stream.writeBoolean(useCache);
            stream.writeBoolean(fullscreen);
            stream.writeBoolean(settingFlag13);
            stream.writeInt(settingValue3);
            stream.writeBoolean(settingFlag14);
            stream.writeBoolean(settingFlag15);
            stream.writeBoolean(settingFlag16);
            stream.writeBoolean(keepAlive);
            stream.writeInt(currentMode);
            stream.writeBoolean(true);
            stream.writeBoolean(cheatUsed);
            stream.writeInt(BrowserCanvas.rotation);
            stream.writeBoolean(BrowserCanvas.audioOn);
            stream.writeBoolean(lowMemory);
            stream.writeBoolean(settingFlag20);
            stream.writeBoolean(settingFlag21);
            stream.writeBoolean(settingFlag22);
            stream.writeBoolean(settingFlag23);
            stream.writeBoolean(authorized);
            stream.writeBoolean(lightControl);
            stream.writeInt(lightDurationSec);
            stream.writeBoolean(lightWasOn);
            stream.writeInt(lightLevel);
            stream.writeBoolean(refreshLights);
            stream.writeBoolean(settingFlag28);
            stream.writeInt(itemLimit);
            stream.writeInt(settingValue8);
            stream.writeBoolean(errorFlag);
            // The plain text slot stays empty. lockPassword is stored only in the encoded field
            // below.
            stream.writeUTF("");
            stream.writeBoolean(passwordAtStart);
            stream.writeBoolean(settingFlag31);
            stream.writeBoolean(active3);
            stream.writeBoolean(BrowserCanvas.tabBarPinned);
            stream.writeInt(0);
            stream.writeInt(settingValue9);
            stream.writeBoolean(autoScroll);
            stream.writeBoolean(settingFlag34);
            stream.writeInt(grayColor);
            stream.writeInt(customTextColor);
            stream.writeInt(accentColor);
            stream.writeBoolean(customBackground);
            stream.writeBoolean(customTextOn);
            stream.writeBoolean(currentMatchHighlight);
            // The two paths are written with writeUTF, which fails on null. Such a failure ends
            // the record at this point.
            stream.writeUTF(primaryPath);
            stream.writeByte(defaultMode);
            stream.writeUTF(fontPath);
            stream.writeByte(bitmapFontSource);
            stream.writeInt(settingValue10);
            stream.writeInt(settingValue11);
            stream.writeBoolean(settingFlag38);
            // the text is stored encoded
            char[] chars = nullToEmpty(lockPassword).toCharArray();
            // The first call, with a null target, returns the encoded length used to size the
            // array. The second call fills it.
            byte[] encoded = new byte[encodeUtf8(chars, 0, chars.length, null, 0, true)];
            encodeUtf8(chars, 0, chars.length, encoded, 0, false);
            stream.writeUTF(new String(encodeBase64(encoded, 0, encoded.length)));
            stream.writeBoolean(scaleScrollbar);
            stream.writeInt(scrollbarWidth);
            stream.writeInt(repaintDelayMillis);
            stream.writeBoolean(settingFlag40);
            stream.writeBoolean(settingFlag41);
            stream.writeBoolean(pressRepeatOn);
            stream.writeInt(pressRepeatDelay);
            stream.writeBoolean(restoring);
            stream.writeBoolean(uploadLimitOn);
            stream.writeLong(frameStartTime);
            stream.writeBoolean(settingFlag45);
            stream.writeLong(settingTime2);
            stream.writeBoolean(timeLimitOn);
            stream.writeLong(settingTime3);
            // The flag is cleared only when every field above was written. This also happens when
            // the stream belongs to a backup.
            loading = false;
        } catch (Exception ignored) {}
        if (buffer != null && !saveRecordStore("d", buffer.toByteArray())) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
        }
        return stream;
    }

    public static void saveSearchEngines() {
        PageLoader.save(null, "se1", searchEngines);
    }

    public static void saveTypedAddresses() {
        PageLoader.save(null, "eu", typedAddresses);
    }

    /**
     * The stored vector holds the hotkey count, the mode and the array itself, in that order.
     * hotkeys must be non-null.
     */
    public static void saveHotkeys(DataOutputStream stream) {
        Vector vector = new Vector(3);
        vector.addElement(new Integer(keyTable.length));
        vector.addElement(new Integer(hotkeyMode));
        vector.addElement(keyTable);
        PageLoader.save(stream, "hk1", vector);
    }

    // A path of the file system has a '/'; a record store name has none.
    private static boolean isFilePath(String path) {
        return path != null && path.indexOf('/') != -1;
    }

    private static boolean isRecordName(String name) {
        return name != null && name.length() != 0 && name.indexOf('/') == -1;
    }

    public static void setPrimaryPath(String path) {
        if (isFilePath(path)) {
            primaryPath = path;
        }
        // The action runs even when the path is rejected and the old path stays.
        BrowserCanvas.instance2.showMessage(29508);
    }

    public static void setSecondaryPath(String path) {
        if (isFilePath(path)) {
            fontPath = path;
        }
        BrowserCanvas.instance2.showMessage(29508);
    }

    // Loads the code page map from the given stream, or, when it is null,
    // from the "cp.map" record or a file (source 1) or the bundled resource (source 2).
    public static boolean loadCodePageMap(DataInputStream stream, int source, String name) {
        // Only a stream opened here is closed. A caller's stream stays open so that following
        // sections can still be read from it.
        boolean ownsStream = stream == null;
        try {
            int count = -1;
            if (stream != null) {
                // 99 is the tag 'c'. For a caller's stream, the count comes from the record
                // header.
                if (stream.readUnsignedByte() == 99) {
                    count = stream.readInt();
                }
            } else if (source == 1 && isRecordName(name)) {
                byte[] data;
                if ((data = readRecordStore("cp.map")) != null) {
                    if ((stream = new DataInputStream(new ByteArrayInputStream(data))).readUnsignedByte() != 99) {
                        closeQuietly(stream);
                        stream = null;
                    }
                    count = stream.readInt();
                }
            } else if (source == 1 && isFilePath(name)) {
                FileAccess file = ensureController(null);
                file.setPath(name);
                stream = new DataInputStream(file.openInputStream());
                // The cast binds before the shift, so the count is the file size halved, one short
                // per two bytes. A 512-byte file gives 256 entries.
                count = (int) file.getFileSize() >> 1;
            } else if (source == 2) {
                // The bundled resource has no header. Its length comes from available() below,
                // since count stays -1.
                stream = new DataInputStream(openResourceStream("/cp.map"));
            }
            if (stream != null) {
                // count is -1 when no header gave a length. In that case the number of shorts is
                // the available bytes halved.
                int length = count != -1 ? count : stream.available() >> 1;
                codePageMap = new short[length];
                for (int index = 0; index < length; index++) {
                    codePageMap[index] = stream.readShort();
                }
            }
        } catch (Exception ignored) {
            // A failed load clears the map rather than keeping a partly filled one.
            codePageMap = null;
            return false;
        } finally {
            if (ownsStream) {
                closeQuietly(stream);
            }
        }
        // True is also returned when no source matched and the map was not touched.
        return true;
    }

    public static DataOutputStream saveCodePageMap(DataOutputStream stream) {
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer();
                stream = new DataOutputStream(buffer);
            }
            stream.writeByte(99);
            // A null map is written as a zero count with no entries.
            int length = codePageMap != null ? codePageMap.length : 0;
            stream.writeInt(length);
            for (int index = 0; index < length; index++) {
                stream.writeShort(codePageMap[index]);
            }
        } catch (Exception ignored) {}
        if (buffer != null && !saveRecordStore("cp.map", buffer.toByteArray())) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
        }
        return stream;
    }

    public static DataOutputStream saveHsFlags(DataOutputStream stream) {
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer(keyTableSize);
                stream = new DataOutputStream(buffer);
            }
            // 104 is the tag 'h'. Exactly hsCount flags are written, so hsFlags must hold at least
            // that many.
            stream.writeByte(104);
            int count = keyTableSize;
            stream.writeInt(count);
            for (int index = 0; index < count; index++) {
                stream.writeBoolean(hsFlags[index]);
            }
        } catch (Exception ignored) {}
        if (buffer != null && !saveRecordStore("hs", buffer.toByteArray())) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
        }
        return stream;
    }

    public static boolean loadHsFlags(DataInputStream stream) {
        try {
            // The array is sized from hsCount only when it does not yet exist.
            if (hsFlags == null) {
                hsFlags = new boolean[keyTableSize];
            }
            if (stream == null) {
                stream = new DataInputStream(new ByteArrayInputStream(readRecordStore("hs")));
            }
            if (stream.readUnsignedByte() != 104) {
                return false;
            }
            int count = stream.readInt();
            // The count comes from the stream. A count larger than the array ends in the catch,
            // with the earlier flags already replaced.
            for (int index = 0; index < count; index++) {
                hsFlags[index] = stream.readBoolean();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Returns true when the bookmark list had to be built from defaults (and was saved).
    public static boolean loadBookmarksAndEngines() {
        // created can only become true on the first call, when the list is built from the defaults
        // and validateEntries reports so.
        boolean created = false;
        if (bookmarkModel == null) {
            bookmarkModel = new DirectoryModel(97, 7);
            bookmarkModel.entries = PageLoader.load(null, true, "b4", 0);
            if (bookmarkModel.entries == null) {
                bookmarkModel.entries = PageLoader.load(null, false, null, 66);
                created = DirectoryModel.validateEntries(bookmarkModel.entries, false);
            }
            // The flag is set even when neither the record nor the defaults gave any items.
            bookmarkListLoaded = true;
        }
        if (created) {
            saveBookmarks();
        }
        if (searchEngines == null) {
            searchEngines = new Vector(0);
            // The stored "se1" list is preferred. The defaults are used only when it cannot be
            // loaded.
            if ((searchEngines = PageLoader.load(null, true, "se1", 0)) == null) {
                searchEngines = PageLoader.load(null, false, null, 67);
            }
        }
        // a search:/// field naming no engine searches with the chosen one (setsrh:///)
        if (searchEngineField(searchEngineIndex, 0) != null) {
            defaultSource = ((String) searchEngineField(searchEngineIndex, 0)).substring(7);
        }
        return created;
    }

    public static void saveBookmarks() {
        // modified is cleared only after a successful save, so a failed save keeps the list marked
        // as changed.
        if (!PageLoader.save(null, "b4", bookmarkModel.entries)) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
            return;
        }
        bookmarkModel.changed = false;
    }

    public static void loadTemplates() {
        if (templateModel == null) {
            // Unlike the bookmarks, a missing "t2" record gives an empty list, not defaults, and
            // nothing is saved.
            templateModel = new DirectoryModel(53265, 154);
            templateModel.entries = PageLoader.load(null, true, "t2", 0);
            if (templateModel.entries == null) {
                templateModel.entries = new Vector(0);
            }
        }
    }

    public static void saveTemplates() {
        if (!PageLoader.save(null, "t2", templateModel.entries)) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
            return;
        }
        templateModel.changed = false;
    }

    // Backup layout: header text, section count, one offset per section plus the end offset, then the sections.
    // The transfer lists are loaded before the backup writes them.
    private static void updateState() {
        if (!Settings.initialized) {
            Settings.init();
        }
    }

    public static byte[] createBackup() {
        // bookmarks must already be loaded. Any failure, a null bookmarks included, returns null
        // instead of a partial backup.
        DataOutputStream out = null;
        DataOutputStream sectionOut = null;
        ByteArrayOutputStream sectionBytes = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeUTF("OMm backup file 3.1.2");
            // writeUTF adds a two-byte length to the 21 ASCII chars of the header text, so
            // headerSize is 23.
            int headerSize = bytes.size();
            Vector sections = new Vector();
            // One buffer collects every section. It is copied and reset after each save, so each
            // array holds exactly one section. DataOutputStream does not buffer, so toByteArray
            // already sees every write.
            sectionBytes = new ByteArrayOutputStream();
            PageLoader.save(sectionOut = new DataOutputStream(sectionBytes), "b4", bookmarkModel.entries);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "se1", searchEngines);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "h3", visitedPages);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "eu", typedAddresses);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "srv", serverList);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // loadTemplates makes sure templateModel exists before its items are read.
            loadTemplates();
            PageLoader.save(sectionOut, "t2", templateModel.entries);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveHotkeys(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // The order of the sections is their position in the offset table. A reader relies on
            // it, so new sections belong at the end.
            writeSettings(sectionOut, true);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            writeSettings(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // This also clears settingsChanged, although nothing is stored in the "d" record.
            saveSettings(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            updateState();
            writeTasks(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveExtraSettings(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            writePalette(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveHsFlags(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveCodePageMap(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // Each later offset is the previous one plus the length of the section before it. A
            // final offset marks the end, so each section's length is the difference of
            // neighbouring offsets.
            int offset = headerSize + (sections.size() << 1) + 2;
            out.writeShort(sections.size());
            for (int index = 0; index < sections.size(); index++) {
                out.writeInt(offset);
                offset += ((byte[]) sections.elementAt(index)).length;
            }
            out.writeInt(offset);
            for (int index = 0; index < sections.size(); index++) {
                out.write((byte[]) sections.elementAt(index));
            }
            return bytes.toByteArray();
        } catch (Throwable ignored) {
            return null;
        } finally {
            closeQuietly(sectionBytes);
            closeQuietly(sectionOut);
            closeQuietly(out);
        }
    }

    /**
     * Layout: header UTF, historySize, view count, then per view its history size, each entry as
     * a length-prefixed byte block (length 0 for a null or empty entry), and historyIndex; last
     * comes the active panel index. A Throwable stops writing, and the bytes buffered so far are
     * still returned.
     */
    public static byte[] serialize() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(joinParts(sessionHeader, timestampFileName()));
            out.writeInt(historySize);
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
            // the first tab starts on the start page, built at once like each later tab's (createTab), so a
            // saved page from the store below finds a page to replace (loadPage)
            BrowserCanvas.instance2.showMainMenu();
            historySize = in.readInt();
            recordCount = in.readInt();
            int tablen;
            for (int i = 0; i < recordCount; i++) {
                // The first view reuses the tab created by initTabs; each later one opens a new
                // tab.
                if (i > 0) {
                    BrowserCanvas.instance2.newTab(true);
                }
                // historySize serves only as the initial Vector capacity here.
                BrowserCanvas.instance2.currentPage.history = new Vector(historySize);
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
                BrowserCanvas.instance2.currentPage.openUrl(BrowserCanvas.instance2.currentPage.getEntryText(BrowserCanvas.instance2.currentPage.cursorX));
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
     * Scans from the end down to keyTableSize. A match counts only when the cell keyTableSize slots
     * earlier is nonzero, and that earlier index is returned; 95 is returned when nothing matches.
     */
    public static int indexOfCode(int code) {
        int i = keyTable.length;
        do {
            if (--i < keyTableSize) {
                return 95;
            }
        } while (code != keyTable[i] || keyTable[i - keyTableSize] == 0);
        return i - keyTableSize;
    }

    /**
     * high selects the upper 16 bits, otherwise the lower 16; the cast keeps only 16 bits.
     */
    public static short unpackShort(int index, boolean high) {
        return (short) (keyTable[index] >> (high ? 16 : 0));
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
        if (cellChars == null || page.fonts == null || page.fonts.length == 0) {
            return;
        }
        lineHeight = fontHeight(page.fonts[0], false);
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
                        if (++stop1 < ctx.cellChars.length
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
                        // With bitmapFontOn the glyph table from forFont plus advanceOffset gives
                        // the width, otherwise the font's own charWidth.
                        if ((curX += bitmapFontOn
                                ? (metrics = bitmapFontFor(font1)).glyphWidths[mapChar(ch1)]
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
        self.page.contentHeight = (self.chunkSize + 2) * self.lineHeight;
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
        for (int index = off; i < out.length; index += 3) {
            byte b1 = data[index];
            char c0 = alphabet[b1 >>> 2 & 0x3F];
            out[i] = (byte) c0;
            if (off + len - index > 2) {
                byte b2 = data[index + 1];
                byte b3 = data[index + 2];
                out[i + 1] = (byte) alphabet[(b1 << 4 & 0x30) + (b2 >>> 4 & 0xF)];
                out[i + 2] = (byte) alphabet[(b2 << 2 & 0x3C) + (b3 >>> 6 & 0x3)];
                out[i + 3] = (byte) alphabet[b3 & 0x3F];
            } else if (off + len - index > 1) {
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

  // Runs the canvas's start-up steps again from the given step.
  private static void rerunStartup(int step) {
    textOffset = step;
    BrowserCanvas.instance2.display.callSerially(BrowserCanvas.instance2);
  }

  public static boolean restoreBackup(byte[] bytes) {
    if (bytes == null) {
      return false;
    } else {
      DataInputStream in = null;
      try {
        ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
        in = new DataInputStream(buf);
        String readUTF = in.readUTF();
        String str = "OMm backup file 3.1.2";
        // Only the header prefix without its last two characters is compared, so any header
        // starting with "OMm backup file 3.1" is accepted (3.1.0, 3.1.9 and so on).
        if (!readUTF.startsWith(str.substring(0, str.length() - 2))) {
          closeQuietly(in);
          return false;
        }

        bookmarkModel = new DirectoryModel(97, 7);
        templateModel = new DirectoryModel(53265, 154);
        serverList = null;
        searchEngines = new Vector(0);
        visitedPages = null;
        typedAddresses = null;
        Settings.requests = null;
        Settings.transfers = null;
        bookmarks = null;
        // section offsets; section n spans periods[n]..periods[n + 1]
        Vector periods = new Vector();
        // The count is followed by count + 1 offsets, enough to bound count sections. Sections 0
        // to 14 are read below, so at least 16 offsets are needed; with fewer, elementAt throws
        // and the method returns false.
        short shortReverseBytes = in.readShort();

        int i;
        for (i = 0; i <= shortReverseBytes; ++i) {
          periods.addElement(new Integer(in.readInt()));
        }

        // Sections are consumed from the stream strictly in index order. readSection takes its
        // length from the offsets but never seeks, so these calls must not be reordered or
        // skipped.
        bookmarkModel.entries = PageLoader.load(readSection(in, periods, 0), true, "b4", 0);
        searchEngines = PageLoader.load(readSection(in, periods, 1), true, "se1", 0);
        visitedPages = PageLoader.load(readSection(in, periods, 2), true, "h3", 0);
        typedAddresses = PageLoader.load(readSection(in, periods, 3), true, "eu", 0);
        serverList = PageLoader.load(readSection(in, periods, 4), true, "srv", 0);
        templateModel.entries = PageLoader.load(readSection(in, periods, 5), true, "t2", 0);
        Vector vector;
        // Hotkey data is applied only when the section holds exactly three elements; otherwise the
        // current hotkey fields stay as they are.
        if ((vector = PageLoader.load(readSection(in, periods, 6), true, "hk1", 0)) != null && vector.size() == 3) {
          // The stored value is twice the count, e.g. 10 gives 5.
          keyTableSize = ((Integer)vector.elementAt(0)).intValue() >> 1;
          hotkeyMode = ((Integer)vector.elementAt(1)).intValue();
          keyTable = (int[])vector.elementAt(2);
        }

        loadSettingsFrom(readSection(in, periods, 7));
        readSettings(readSection(in, periods, 8), true);
        loadSettings(readSection(in, periods, 9));
        readTasks(readSection(in, periods, 10));
        loadExtraSettings(readSection(in, periods, 11));
        readPalette(readSection(in, periods, 12));
        loadHsFlags(readSection(in, periods, 13));
        loadCodePageMap(readSection(in, periods, 14), 0, null);
        // Everything just restored is written back with forceSave set. Only then is a fresh canvas
        // built on the same midlet.
        persistState(false, true);
        BrowserCanvas.instance2 = new BrowserCanvas(BrowserCanvas.instance2.browser);
        resumed = true;
        if (keepAlive && lowMemory) {
          rerunStartup(1);
        } else {
          BrowserCanvas.instance2.display.callSerially(BrowserCanvas.instance2);
        }
      } catch (Throwable failure) {
        closeQuietly(in);
        return false;
      }

      closeQuietly(in);
      return true;
    }
  }

  private static DataInputStream readSection(DataInputStream in, Vector periods, int index) throws IOException {
    // The section length is the difference of neighbouring offsets, e.g. offsets 40 and 100 give
    // 60 bytes.
    byte[] bytes = new byte[((Integer)periods.elementAt(index + 1)).intValue() - ((Integer)periods.elementAt(index)).intValue()];
    in.readFully(bytes);
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  public static void drawProgressBar(Graphics g, int x, int y, int width, int height, long max, long value, boolean alt) {
    // The product is taken in long so value * width does not overflow int. A zero max gives an
    // empty bar, e.g. width 100, max 200, value 50 fills 25.
    int i = (int)(max == 0L ? 0L : value * (long)width / max);
    drawBevelBar(g, x, y, width, height, i, alt, true);
    g.setColor(palette[26]);
    g.drawRect(x, y, width, height);
  }

  public static void drawBevelBar(Graphics g, int x, int y, int width, int height, int fillW, boolean alt, boolean fill) {
    // The alt style inverts both gradient colours bitwise.
    fillGradient(g, x, y, fillW + 1, height + 1, alt ? ~palette[38] : palette[38], alt ? ~palette[39] : palette[39]);
    int rest;
    if ((rest = width - fillW) > 0) {

      fillGradient(g, x + fillW, y, rest, height + 1, palette[29], palette[30]);
      if (fill) {
        // From here width is used as the right x coordinate of the top shading lines. When fill is
        // false it is used unchanged as a coordinate.
        width += x;
      }

      // The shading lines need up to three pixels of unfilled space; each is drawn only if the
      // remaining width allows it.
      if (rest >= 1) {
        g.setColor(palette[21]);
        g.drawLine(x + fillW, y, x + fillW, y + height - 1);
      }

      if (rest >= 2) {
        g.setColor(palette[22]);
        g.drawLine(x + fillW + 1, y, x + fillW + 1, y + height - 1);
        g.drawLine(x + fillW + 1, y, width, y);
      }

      if (rest >= 3) {
        g.setColor(palette[23]);
        g.drawLine(x + fillW + 2, y + 1, x + fillW + 2, y + height - 1);
        g.drawLine(x + fillW + 2, y + 1, width, y + 1);
      }

    }
  }

  public static final void requestExit() {
    exiting = true;
  }

  private static void drawTooltip(Graphics g, int x, int y, int maxWidth, int screenY, String text, int firstY, boolean bold) {
    if (isNotEmptyString(text)) {
      if (anchorY != -1 && (anchorY != -1 || anchorY == y)) {
        if (rowY == -1 || rowY == -1 && rowY != y) {
          rowY = y;
          lastIndexValue = BrowserCanvas.instance2.currentPage.page.lineHeights[screenY];
        }
      } else {
        anchorY = y;
      }

      if (anchorY != -1 && rowY != -1 && firstY != -1) {
        if (anchorY == rowY && firstY != -1 && firstY < anchorY) {
          rowY = firstY;
          anchorY = firstY;
        }

        if (firstY != -1 && firstY < anchorY) {
          anchorY = firstY;
        }

        int tipW = stringWidth(titleFont, text, false);
        int lineH = fontHeight(titleFont, false);
        if (bold && anchorY == rowY) {
          lastIndexValue = lineH;
        }

        Vector lines = new Vector(1);
        int startSeg = 0;

        for (int i = 0; i < text.length(); ++i) {
          // Runs of consecutive \n and \r are collapsed, so blank lines in the text never produce
          // empty tooltip lines.
          if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
            wrapText(lines, text.substring(startSeg, i), maxWidth);

            while (i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
              ++i;
            }

            startSeg = i;
          }
        }

        if (startSeg < text.length()) {
          wrapText(lines, text.substring(startSeg), maxWidth);
        }

        String[] textLines = new String[lines.size()];
        lines.copyInto(textLines);
        // place the tooltip above the row in the lower half of the screen, below it otherwise
        int rowH;
        // Rows below about half the rotated screen height get the tip above the anchor, others
        // below the row.
        if (rowY > (BrowserCanvas.getRotatedHeight() >> 1) - lineH) {
          rowH = anchorY - lineH * textLines.length - 2;
          if (bold && anchorY == rowY && textLines.length > 1) {
            rowH -= lineH;
          }
        } else {
          rowH = rowY + lastIndexValue + 2;
          if (bold && anchorY != rowY) {
            rowH = anchorY + lastIndexValue + 2;
          }
        }

        int w = minInt(tipW + 2, maxWidth);
        int pc = g.getColor();
        int bg = palette[35];
        int fg = palette[36];
        // If the palette gives the same background and text colour, white background and black
        // text are used so the tip stays readable.
        if (bg == fg) {
          bg = 16777215;
          fg = 0;
        }

        g.setColor(bg);
        tipW = textLines.length * lineH + 2;
        g.fillRect(2, rowH, w + 1, tipW);
        g.setColor(fg);
        g.drawRect(1, rowH - 1, w + 2, tipW + 1);

        for (int i = 0; i < textLines.length; ++i) {
          drawText(g, titleFont, textLines[i], 4, rowH + i * lineH + 1, Graphics.TOP | Graphics.LEFT, bg, false, false);
        }

        g.setColor(pc);
      }

    }
  }

  private static void wrapText(Vector lines, String text, int maxWidth) {
    // Each pass cuts off the longest prefix that fits maxWidth and repeats on the rest.
    while (text.length() > 0) {
      int idx = text.length();
      if (stringWidth(titleFont, text, false) > maxWidth) {
        // binary search for the longest prefix that fits next to "..."
        int avail = maxWidth - stringWidth(titleFont, "...", false);
        char[] chars = text.toCharArray();
        int lo = 0;
        int hi = chars.length;

        int mid = 0;
        while (hi - lo > 1) {
          mid = hi + lo >> 1;
          // The width of "..." is held back from the space a prefix may use.
          if (charsWidthOf(titleFont, chars, 0, mid, false) >= avail) {
            hi = mid;
          } else {
            lo = mid;
          }
        }

        idx = lo;
      }

      // Stops when not even one character fits; otherwise the loop would never shorten text.
      if (idx == 0) {
        break;
      }

      lines.addElement(text.substring(0, idx));
      if (idx < text.length()) {
        text = text.substring(idx);
      } else {
        text = "";
      }
    }

  }

  public static void updateColorRamps() {
    applyColorRamp(BrowserCanvas.paletteAlt, false);
    applyColorRamp(BrowserCanvas.gradientColors, true);
  }

  public static void applyColorRamp(int[] out, boolean highlight) {
    // A one-by-two image of the two colours is scaled to out.length rows and read back as a
    // vertical ramp.
    int[] c = new int[]{palette[highlight ? 7 : 40], palette[highlight ? 8 : 41], 0};
    Image grad = createRgbImage(c, 1, 2, false);
    scaleImage(grad, 0, out.length, 0).getRGB(out, 0, 1, 0, 0, 1, out.length);
  }

  public static String getServerUrl(boolean stripFolds) {
    try {
      if (linkUrl != null && linkUrl.length() != 0 && !isSpecialLink(linkUrl) && !linkUrl.startsWith(foldPrefix)) {
        return stripFolds ? stripPrefix(linkUrl, false) : linkUrl;
      } else {
        return "http://";
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  public static void setServerUrl(String url) {
    if (url != null && !url.equals("http://") && BrowserCanvas.instance2.currentPage != null && BrowserCanvas.instance2.currentPage.page != null) {
      BrowserCanvas.instance2.currentPage.page.platformUrl = url;
      DelayedTask task = new DelayedTask(7);
      task.abort = asyncLoad;
      startThread(task);
    }
  }

  public static void applyServerUrl() {
    String url;
    // A pending call's URL takes precedence over the current link.
    if (BrowserCanvas.instance2.currentPage.page.callPending && BrowserCanvas.instance2.currentPage.page.platformUrl != null) {
      url = BrowserCanvas.instance2.currentPage.page.platformUrl;
    } else {
      url = getServerUrl(true);
    }

    if (url != null) {
      if (!Settings.initialized) {
        Settings.init();
      }

      Settings.serverUrl = url;
      Settings.requestData = Settings.buildRequest();
      Settings.fileName = Settings.folder = null;
    }
  }

  // Walks the page's tag stream from startIndex and collects its text, label/value rows or a search hit.
  public static Vector extractText(int startIndex, PageLoader loader, boolean stripTags, int limit, String search, boolean caseSensitive, boolean wholeWord, boolean onlyFirst) {
    Vector result = new Vector(1);
    int totalLength = 0;

    try {
      int i = startIndex;
      int size = loader.rawData.length;
      // The decode buffer starts at 1536 chars and is replaced by a larger one whenever a record
      // is longer.
      char[] chars = new char[1536];
      String[] row = new String[]{"", ""};
      boolean rowPending = false;
      StringBuffer sb = new StringBuffer(0);
      String lastToken = "";

      do {
        char type = (char)loader.rawData[i];
        ++i;
        int len;
        int j;
        switch(type) {
        case 'L':
        case 'P':
        case 'W':
        case 'Z':
        case '^':
        case 'm':
          if (!stripTags && row[0].length() > 0 && !onlyFirst) {
            result.addElement(row);
            // A nonzero startIndex returns after the first completed row; startIndex 0 collects
            // every row.
            if (startIndex != 0) {
              return result;
            }

            row = new String[]{"", ""};
          }

          if (rowPending && startIndex != 0 && !onlyFirst) {
            result.addElement(row);
            return result;
          }

          if ((len = readShort(loader.rawData, i)) > chars.length) {
            chars = new char[len];
          }

          j = decodeUtf8(loader.rawData, i + 2, len, chars);
          if (!stripTags && type != 'P' && !onlyFirst) {
            row[0] = new String(chars, 0, j);
          }

          i += len + 2;
          rowPending = false;
          break;
        case '\b':
        case '\t':
        case 'T':
          i += 2;
          len = readShort(loader.rawData, i);
          i += 2;
          if (len > chars.length) {
            chars = new char[len];
          }

          j = decodeUtf8(loader.rawData, i, len, chars);
          i += len;
          sb.setLength(0);
          sb.append(chars, 0, j);
          if (stripTags || onlyFirst) {
            if (!onlyFirst) {
              if (search != null) {
                // Only the page text is lowercased, so for a case-insensitive search the search
                // string must already be lowercase.
                if (!caseSensitive) {
                  sb = new StringBuffer(toLowerString(sb.toString()));
                }

                if (wholeWord && search.equals(sb.toString()) || !wholeWord && sb.toString().indexOf(search) != -1) {
                  result = new Vector(1);
                  // The hit is returned as an offset two bytes past the record's type byte: i ends
                  // at the text's end, minus the length and the 3 bytes between.
                  result.addElement(String.valueOf(i - len - 3));
                  return result;
                }
              } else {
                result.addElement(sb.toString());
                totalLength += sb.length();
              }
            }
          } else if (row[0].length() != 0) {
            if (rowPending) {
              sb.insert(0, lastToken).insert(lastToken.length(), ' ');
            }

            lastToken = sb.toString().trim();
            row[1] = sb.toString();
            if (rowPending) {
              result.addElement(row);
              if (startIndex == 0) {
                row = new String[]{"", ""};
              }
            } else {
              rowPending = true;
            }
          }
          break;
        case '%':
          i += 2;
          break;
        case 'U':
          i += 2;
          break;
        case 'x':
          i += 2;
          break;
        case 'y':
          i += 2;
          break;
        case 'z':
          i += 2;
          break;
        case 'r':
          i += 2;
          break;
        case 'u':
          i += 2;
          break;
        case 's':
          i += 2;
          break;
        case 'O':
          i += 2;
          break;
        case 'i':
          i += 2;
          break;
        case 'h':
          i += 2;
          break;
        case 'c':
          i += 2;
          break;
        case 'J':
          i += 4;
          break;
        case 'D':
          if (enabledCheck && stripTags) {
            result.addElement("\n");
            ++totalLength;
          }

          i += 4;
          break;
        case 'B':
          if (stripTags && !enabledCheck) {
            result.addElement("\n");
            ++totalLength;
          } else if (!stripTags && row[0].length() > 0 && row[1].length() > 0 && !onlyFirst) {
            result.addElement(row);
            row = new String[]{"", ""};
          }

          if (rowPending && startIndex != 0) {
            return result;
          }

          rowPending = false;
          break;
        case 'I':
        case 'K':
          i += 7;
          // 'I' records carry, after 7 fixed bytes, an optional short-prefixed block when compact
          // is set, then an int-prefixed block.
          if (type == 'I') {
            if (loader.compact) {
              len = readShort(loader.rawData, i);
              i += 2;
              i += len;
            }

            len = readInt(loader.rawData, i);
            i += 4;
            i += len;
          }
          break;
        case 'R':
          i += 4;
          break;
        case 'Q':
          if (!stripTags && row[0].length() > 0 && !onlyFirst) {
            result.addElement(row);
          }

          return result;
        case 'p':
          i += 2;
          break;
        case 'F':
          len = readShort(loader.rawData, i);
          i += 2;
          i += len + 1;
          break;
        case 'Y':
          ++i;
          break;
        case '\f':
          if (onlyFirst) {
            result.addElement(Integer.toString(readInt(loader.rawData, i)));
            return result;
          }

          i += 4;
        }
      } while(i < size && totalLength < limit);

      if (!stripTags) {
        result.addElement(row);
      }
    } catch (Throwable failure) {
      // Any error, including running out of memory, ends the scan and returns what was collected
      // so far.
      System.gc();
    }

    return result;
  }

  public final void setAutoBackup(boolean on) {
    autoBackup = on;
    TimerTask oldTask = backupTask;

    // The previous task may be null; the resulting exception is ignored.
    try {
      oldTask.cancel();
    } catch (Throwable ignored) {
      ;
    }

    backupTask = null;
    if (autoBackup) {
      backupTask = new DelayedTask(28);
      // backupIntervalSec must be positive when enabled: Timer rejects a period of zero or less.
      // Seconds are multiplied in int, so values above about 2147483 overflow.
      BrowserCanvas.instance2.timer.scheduleAtFixedRate(backupTask, 0L, backupIntervalSec * 1000);
    }
  }

  /**
   * An index of -1 appends. Any other index grows the vector with nulls first, e.g. size 3 and idx
   * 5 gives size 6.
   */
  public static void setAt(Vector vec, Object val, int idx) {
    if (vec != null) {
      if (idx != -1) {
        if (idx + 1 >= vec.size()) {
          vec.setSize(idx + 1);
        }

        vec.setElementAt(val, idx);
      } else {
        vec.addElement(val);
      }

    }
  }

  public static boolean isBusy() {
    return Settings.runningCount() > 0 || Config.running || PathUtil.running;
  }

  /**
   * cleanTma shuts down the timer, keyboard, loaders and panels as for exit. forceSave writes
   * every store regardless of its changed flag.
   */
  public static void persistState(boolean cleanTma, boolean forceSave) {
    if (cleanTma && BrowserCanvas.instance2 != null && BrowserCanvas.instance2.timer != null) {
      BrowserCanvas.instance2.timer.cancel();
    }

    if (backupPending) {
      // Clears bit bitIndex and keeps the low 16 bits, e.g. 11 with bitIndex 1 gives 9.
      bitmapWidth = (short) (bitmapWidth & ~(1 << bitIndex));
      writeSettings(null, false);
    }

    if (cleanTma && ftpPanel != null && ftpPanel.isActive()) {
      ftpPanel.stop();
      ftpPanel.clear();
      ftpPanel.close(true);
    }

    if (cleanTma) {
      exiting = true;
      refreshPending = true;
      PageLoader.closeShared();
      PathUtil.stopAll();
      // the tabs and their pages, read back by the next start (BrowserCanvas.run); clearAll deletes it
      saveRecordStore("h", serialize());
    }

    if (visitedPages != null && (entriesChanged || forceSave)) {
      PageLoader.save(null, "h3", visitedPages);
    }

    if (bookmarkModel != null && (bookmarkModel.changed || forceSave)) {
      saveBookmarks();
    }

    if (templateModel != null && (templateModel.changed || forceSave)) {
      saveTemplates();
    }

    if (keepAlive && lowMemory && BrowserCanvas.instance2.bookmarkManager != null && (BrowserCanvas.instance2.bookmarkManager.dirty || forceSave)) {
      BrowserCanvas.instance2.bookmarkManager.flush();
    }

    if (dataChanged || forceSave) {
      writeSettings(null, false);
    }

    if (loading || forceSave) {
      saveSettings(null);
    }

    if (taskListsChanged || forceSave) {
      writeTasks(null);
    }

    if (forceSave) {
      writePalette(null);
    }

    if (forceSave) {
      saveSearchEngines();
      saveTypedAddresses();
      saveExtraSettings(null);
      saveCodePageMap(null);
    }

    if (dirty2 || forceSave) {
      writeSettings(null);
    }

    if (forceSave) {
      saveHsFlags(null);
    }

    // Cleared only after all saves above have run.
    if (cleanTma) {
      ftpPanel = null;
      filePanels = null;
    }

  }

  public static String describe() {
    // Produces "name (vendor;W*H;offsetY;offsetZ)[revision/defaultStorageType/scrollX]".
    // productName must be set, since StringBuffer rejects null.
    return (new StringBuffer(productName)).append(" (").append(deviceInfo).append(';').append(BrowserCanvas.getRotatedWidth()).append('*').append(BrowserCanvas.getRotatedHeight()).append(';').append(serverCode).append(';').append(serverFlags).append(")[").append(maxChars).append('/').append(defaultStorageType).append('/').append(scrollX).append(']').toString();
  }

  public static void submitReport() {
    String url;
    if ((url = getServerUrl(true)) != null && !"http://".equals(url)) {
      Settings.submit(new String[]{url, urlEncode(Settings.buildRequest(), true, true), null, Settings.fileNameOf(url), String.valueOf(Settings.compression), String.valueOf(Settings.imageQuality), String.valueOf(Settings.connectionMode), null, String.valueOf(false), String.valueOf(0)});
    }

  }

    /**
     * Returns the index of the entry whose joined path or alias matches path and whose timestamp
     * formats to date, or -1. Entries hold the path at 0, name at 3, alias at 4 and a Long at 10.
     */
    private static int findEntry(String date, String path) {
        if (visitedPages != null && path != null && path.length() != 0) {
            int size = visitedPages.size();
            StringBuffer buffer = new StringBuffer(0);
            for (int i = 0; i < size; i++) {
                Object[] entry;
                String fullPath = (String) (entry = (Object[]) visitedPages.elementAt(i))[0];
                if (decodeReportUrls) {
                    fullPath = urlDecode(fullPath);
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
        int valueStart = value.length - usedLength(0, value);
        int divisorStart = divisor.length - usedLength(0, divisor);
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
                int leftIndex = value.length - usedLength(valueStart, left);
                int rightIndex = right.length - usedLength(rightFrom, right);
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
        if (fillMissesBottomRow && h > 0 && w > 0) {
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
        int stringWidth = (font = bold ? boldFont : titleFont).stringWidth(text);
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
            altAscent = maxInt(lowestOffset, altAscent);
            // Example: topmost ink at row 8 gives a pad of 2. Ink starting at row 10 or lower adds
            // nothing.
            altBaseline = maxInt(altBaseline, highestOffset + 10);
            return;
        }
        boldAscent = maxInt(boldAscent, lowestOffset);
        baseline = maxInt(baseline, highestOffset + 10);
    }

    /**
     * Both edges are inclusive, so a hit area is width+1 by height+1 pixels.
     */
    public final boolean contains(int pointX, int pointY) {
        if (pointX >= barOffset && pointX <= barOffset + viewHeight && pointY >= clipY && pointY <= clipY + borderWidth) {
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
        for (int level = this.baseline2; level >= 0; level--) {
            element = indexTable[level];
            if (level == 0 || page.byteAt(element) != 80 && page.byteAt(element) != 90) {
                break;
            }
            element = -1;
        }
        if (element != -1 && !hidden && BrowserCanvas.instance2.hasPointerEvents()) {
            linkAreas.addElement(new int[]{areaX, areaY, areaWidth, areaHeight, element});
        }
    }

    public final void readToken() throws IOException {
        closed = false;
        compressedFlag = false;
        text = null;
        lastMessage = null;
        try {
            // An unreadable stream ends the token sequence quietly, with token 0 and hasMore
            // cleared.
            cursorX = (char) input.readUnsignedByte();
        } catch (Exception e) {
            cursorX = 0;
            hasFocus = false;
            return;
        }
        switch (cursorX) {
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
                    if (length > charOffsetsX.length) {
                        throw new IOException();
                    }
                    input.readFully(charOffsetsX, 0, length);
                    pageStep = decodeUtf8(charOffsetsX, 0, length, charBuffer2);
                    return;
                }
            case 12:
                focusOffset = input.readInt();
                return;
            case 120:
                // Casting the signed byte to char widens negatives, so -1 becomes 65535; execution
                // then falls through to read the two strings.
                historyIndex = (char) input.readByte();
            case 37:
            case 97:
            case 98:
            case 101:
            case 104:
            case 105:
            case 112:
            case 117:
                text = input.readUTF();
                lastMessage = input.readUTF();
                return;
            // A prefix token: the token that follows is read in full and then flagged, after the
            // flags were cleared at the top.
            case 43:
                readToken();
                closed = true;
                return;
            case 48:
                historyIndex = input.readUnsignedByte();
                return;
            // From here on every read goes through the decoding stream wrapped around the raw
            // input.
            case 50:
                baseline2 = input.readInt();
                rawInput = new DecodingInputStream(rawInput, (byte) 0);
                input = new DataInputStream(rawInput);
                return;
            case 51:
                baseline2 = input.readInt();
                return;
            case 64:
                historyIndex = input.readUnsignedByte();
                cacheCursor = input.readUnsignedByte();
                text = input.readUTF();
                return;
            case 65:
                lastMessage = input.readUTF();
                return;
            case 67:
                readToken();
                compressedFlag = true;
                return;
            // Compact streams send colours as 16-bit RGB565 and expand them; others send a full
            // int.
            case 68:
            case 82:
                if (compressed) {
                    historyIndex = rgb565ToRgb888((short) input.readUnsignedShort());
                    return;
                }
                historyIndex = input.readInt();
                return;
            case 70:
                {
                    text = input.readUTF();
                    historyIndex = input.readUnsignedByte();
                    input.readUTF();
                    return;
                }
            case 73:
                historyIndex = input.readUnsignedShort();
                cacheCursor = input.readUnsignedShort();
                focusOffset = input.readUnsignedShort();
                pageStep = input.readUnsignedShort();
                if (compressed) {
                    if (pageStep > charOffsetsX.length) {
                        throw new IOException();
                    }
                    input.readFully(charOffsetsX, 0, pageStep);
                    pageStep = decodeUtf8(charOffsetsX, 0, pageStep, charBuffer2);
                }
                return;
            case 74:
                historyIndex = input.readUnsignedShort();
                cacheCursor = input.readUnsignedShort();
                return;
            case 75:
                historyIndex = input.readUnsignedShort();
                cacheCursor = input.readUnsignedShort();
                focusOffset = input.readUnsignedShort();
                return;
            // Compact: extraText, text, then return at 85. Otherwise extraText, then text via 78.
            case 77:
                lastMessage = input.readUTF();
                if (compressed) {
                    text = input.readUTF();
                }
            // In compact streams this token has no payload; otherwise it carries one string.
            case 85:
                if (compressed) {
                    return;
                }
            case 78:
                text = input.readUTF();
                return;
            case 79:
                if (compressed) {
                    input.readUnsignedShort();
                    input.readUnsignedShort();
                    input.readUnsignedShort();
                }
                return;
            // End marker. Any exception while reading the trailing byte ends the switch without
            // being rethrown.
            case 81:
                hasFocus = false;
                if (compressed) {
                    return;
                }
                try {
                    if (rawInput instanceof DecodingInputStream && baseRow == -1) {
                        input.readByte();
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            case 83:
                {
                    if (compressed) {
                        advanceOffset = input.readUnsignedByte();
                        viewWidth = input.readUnsignedShort();
                        viewWidth = rgb565ToRgb888((short) viewWidth);
                        input.readByte();
                        return;
                    }
                    advanceOffset = input.readByte();
                    viewWidth = input.readInt();
                    input.readByte();
                    return;
                }
            case 88:
                historyIndex = input.readUnsignedByte();
                cacheCursor = input.readUnsignedByte();
                focusOffset = input.readUnsignedShort();
                return;
            case 89:
                focusOffset = input.readUnsignedByte();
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
                if (!compressed && label.length() == 0) {
                    historyIndex = input.readShort();
                }
                text = input.readUTF();
                lastMessage = input.readUTF();
                ignoreCase = input.readByte() != 0;
                return;
            case 107:
                historyIndex = input.readUnsignedByte();
                text = input.readUTF();
                return;
            case 111:
                text = input.readUTF();
                lastMessage = input.readUTF();
                ignoreCase = input.readByte() != 0;
                return;
            case 115:
                text = input.readUTF();
                ignoreCase = input.readByte() != 0;
                historyIndex = input.readShort();
                return;
            case 116:
                focusOffset = input.readInt();
                return;
            case 121:
                focusOffset = input.readUnsignedShort();
                return;
            case 122:
                historyIndex = input.readUnsignedShort();
                return;
            default:
                break;
        }
    }

    /**
     * Builds a bitmap font for one weight. On any load failure it falls back to system fonts by
     * clearing fontSource and bitmapFonts, and leaves this instance unfinished.
     */
    private RecordUtil(boolean bold) {
        DataInputStream stream = null;
        FileAccess resource = null;
        // Metrics for both weights are read together while boldWidths is null. Each instance takes
        // its width array and clears the static, so a later bold instance reads the metrics again.
        if (boldWidths == null) {
            try {
                if (bitmapFontSource == 2) {
                    fontGlyphCount = (stream = openStream(72)).readShort();
                    baselineTop = stream.readByte();
                    boldExtent = stream.readByte();
                    boldSpacing = stream.readByte();
                    boldCount = stream.readByte();
                    regularAscent = stream.readByte();
                    regularExtent = stream.readByte();
                    regularSpacing = stream.readByte();
                    regularCount = stream.readByte();
                    boldWidths = new byte[fontGlyphCount];
                    regularWidths = new byte[fontGlyphCount];
                    // Bold widths are stored as running sums, regular widths as offsets from bold.
                    short runningWidth = 0;
                    for (int i = 0; i < fontGlyphCount; i++) {
                        boldWidths[i] = (byte) (runningWidth += stream.readByte());
                    }
                    for (int i = 0; i < fontGlyphCount; i++) {
                        regularWidths[i] = (byte) (boldWidths[i] + stream.readByte());
                    }
                } else {
                    (resource = ensureController(null)).setPath(joinParts(fontPath, "F_b.ftb"));
                    // In the file form the glyph count is one unsigned byte, so at most 255
                    // glyphs.
                    fontGlyphCount = (short) ((stream = new DataInputStream(resource.openInputStream())).readByte() & 0xff);
                    baselineTop = stream.readByte();
                    boldExtent = stream.readByte();
                    boldSpacing = stream.readByte();
                    boldCount = stream.readByte();
                    boldWidths = new byte[fontGlyphCount];
                    for (int i = 0; i < fontGlyphCount; i++) {
                        boldWidths[i] = stream.readByte();
                    }
                    closeQuietly(stream);
                    resource.setPath(joinParts(fontPath, "F_r.ftb"));
                    fontGlyphCount = (short) ((stream = new DataInputStream(resource.openInputStream())).readByte() & 0xff);
                    regularAscent = stream.readByte();
                    regularExtent = stream.readByte();
                    regularSpacing = stream.readByte();
                    regularCount = stream.readByte();
                    regularWidths = new byte[fontGlyphCount];
                    for (int i = 0; i < fontGlyphCount; i++) {
                        regularWidths[i] = stream.readByte();
                    }
                }
                // More than 224 glyphs marks the larger character set.
                extendedCharset = fontGlyphCount > 224;
            } catch (Exception ex) {
                bitmapFontSource = 0;
                bitmapFontOn = false;
                return;
            } finally {
                closeQuietly(stream);
            }
        }
        Image image;
        if (bold) {
            if (bitmapFontSource == 2) {
                image = loadImage(73);
            } else {
                FileAccess imageResource;
                (imageResource = ensureController(resource)).setPath(joinParts(fontPath, "F_b.png"));
                image = loadImageFrom(imageResource);
            }
            glyphWidths = boldWidths;
            hash5 = baselineTop;
            advanceOffset = boldSpacing;
            hash6 = boldExtent;
            focusOffset = boldCount;
            boldWidths = null;
        } else {
            if (bitmapFontSource == 2) {
                image = loadImage(74);
            } else {
                FileAccess imageResource;
                (imageResource = ensureController(resource)).setPath(joinParts(fontPath, "F_r.png"));
                image = loadImageFrom(imageResource);
            }
            glyphWidths = regularWidths;
            hash5 = regularAscent;
            advanceOffset = regularSpacing;
            hash6 = regularExtent;
            focusOffset = regularCount;
            regularWidths = null;
        }
        if (image == null) {
            bitmapFontSource = 0;
            bitmapFontOn = false;
            return;
        }
        viewWidth = image.getWidth();
        pageStep = image.getHeight();
        fonts = new CacheSlot[focusOffset];
        for (int i = 0; i < focusOffset; i++) {
            fonts[i] = new CacheSlot();
        }
        cacheCursor = 0;
        int[] rgb = new int[viewWidth * pageStep];
        image.getRGB(rgb, 0, viewWidth, 0, 0, viewWidth, pageStep);
        buffer3 = new byte[viewWidth * pageStep];
        int length = rgb.length;
        // Eight shading levels taken from the lowest colour byte; 7 is full ink.
        for (int i = 0; i < length; i++) {
            // Example: a low byte of 0x80 gives 7 - 4 = 3; white gives 0.
            buffer3[i] = (byte) (7 - ((rgb[i] & 0xff) >> 5));
        }
        charOffsetsX = new byte[fontGlyphCount];
        glyphIndexMap = new byte[fontGlyphCount];
        byte cellX = 0;
        byte cellY = 0;
        // Lay glyphs left-to-right; wrap to a new row when the strip width is exceeded.
        for (int i = 0; i < fontGlyphCount; i++) {
            // byteTable and glyphRows then hold each glyph's x offset and row within the strip
            // image.
            if (cellX + glyphWidths[i] >= viewWidth) {
                cellX = 0;
                cellY++;
            }
            charOffsetsX[i] = cellX;
            glyphIndexMap[i] = cellY;
            cellX += glyphWidths[i];
        }
        // charsWidthOf adds spacing to every glyph. Here, a stored width of 6 with spacing 1
        // becomes 5, so glyph 0 still advances 6.
        glyphWidths[0] -= advanceOffset;
    }

    public static int stringWidth(Font font, String text, boolean useSystemFont) {
        if (bitmapFontOn && !useSystemFont) {
            return bitmapFontFor(font).textWidth(text);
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
        if (!BrowserCanvas.instance2.isForcedDisplay() && text != null && (slash = text.indexOf(47)) != -1 && (Character.isDigit(text.charAt(0))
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
        if (bitmapFontOn && !useSystemFont) {
            return bitmapFontFor(font).hash6;
        }
        if (font == boldFont) {
            return font.getHeight() + altBaseline + altAscent;
        }
        return font.getHeight() + baseline + boldAscent;
    }

    public static int charsWidthOf(Font font, char[] chars, int offset, int length, boolean useSystemFont) {
        if (bitmapFontOn && !useSystemFont) {
            int total = 0;
            RecordUtil core = bitmapFontFor(font);
            int end = offset + length;
            for (; offset < end; offset++) {
                total += core.glyphWidths[mapChar(chars[offset])] + core.advanceOffset;
            }
            return total;
        }
        return font.charsWidth(chars, offset, length);
    }
}
