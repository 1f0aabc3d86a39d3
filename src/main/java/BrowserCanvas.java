import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
    private List bookmarkList;
    private List menuList;
    public Page currentPage2;
    public Page currentPage3;
    private Page addressForm;
    private TextBox inputBox;
    public CameraCapture menu;
    private Image logoImage;
    private Image iconImage;
    public boolean autoLoad;
    public DelayedTask actionTask;
    public Browser browser;
    public MenuItem activeScreen;
    public Display display;
    public long lastKeyTime;
    public int lastEventCode;
    public RecordUtil currentPage;
    public RecordUtil nextPage;
    public RecordUtil fallbackPage;
    private RecordUtil dialogPage;
    private RecordUtil dialogScene;
    private RecordUtil activeOverlay;
    public boolean menuOpen;
    public boolean hasSelection;
    public RecordUtil overlay;
    public boolean hasOverlay;
    public boolean fullRepaint;
    public boolean fullScreen;
    public boolean isDirty;
    public boolean closing;
    public boolean reloadPending;
    public boolean historyOpen;
    public int pendingKey;
    public String statusText;
    public long lastKeyTime2;
    private Image cursorImage;
    private int[] keyHistory;
    public boolean alertMode;
    public boolean compact;
    public short lastKey;
    public short lastKeyAlt;
    private TimerTask idleTask2;
    public long lastRepaintTime;
    private int scrollOffset;
    private TimerTask clockTask;
    public Timer timer;
    public TimerTask frameTask;
    private TimerTask holdTask;
    private int holdCount;
    public boolean initialized;
    public int barHeight;
    public int colorIndex;
    public String currentUrl;
    public static BrowserCanvas instance;
    private String clockText;
    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;
    public String alertText;
    public String alertTitle;
    private Image bgImage;
    public String currentTitle;
    private int selectedIndex;
    private int canvasWidth;
    private Image backImage;
    private int canvasHeight;
    private boolean barVisible;
    public boolean busy;
    private Image arrowImage;
    public boolean busy2;
    private Image backBuffer;
    private Image arrowImage2;
    private Image borderRight;
    private Image arrowImage3;
    private Image bookmarkImage;
    private Image borderBottomLeft;
    private MenuItem historyStore;
    public boolean canAddLink;
    public boolean canGoForward;
    public boolean countingDown;
    public boolean alertShown;
    public int fontSize2;
    private int dragStartY;
    public boolean disposed;
    public static boolean debugMode;
    public static boolean alternateKeys;
    public static boolean cacheEnabled2;
    public static int colorDepth;
    public static boolean enabled;
    public static BrowserCanvas instance2;
    public static int maxImageWidth = 640;
    public static String[] cachedLines;
    public static int lineCount;
    public static String lastError;
    public RecordUtil[] views;
    public int activePanelIndex;
    public static boolean enabled2 = true;
    public static boolean debugMode2;
    public boolean autoPlay;
    private boolean fromMenu;
    public int fontScale = 1;
    private int firstVisible = 1;
    private int columns = 0;
    private Vector history;
    private boolean firstLoad;
    private boolean reloading;
    private static StringBuffer lineBuffer = new StringBuffer(30);
    public boolean animating;
    public long holdStartTime;
    private boolean holdFired;
    private boolean ignoreKey;
    private int lastSelectedKey;
    public DelayedTask idleTask;
    private String pendingUrl = null;
    public boolean bookmarked;
    public String hintTitle;
    public String hintBody;
    public boolean allowAction;
    public boolean dragStarted;
    public DelayedTask contentTask;
    public boolean dirty;
    public int downY;
    public int downX;
    private int cursorX;
    private int cursorY;
    private int pressIndex;
    private int defaultAction = 3;
    private int deviceType = 3;
    private int fontSize = 1;
    /**
     * Two command rows when backlightMode is 1 or large fonts are on, otherwise four.
     */
    public int commandRows = (RecordUtil.backlightMode != 1 && !RecordUtil.largeFont) ? 4 : 2;
    public static int[] gradientColors;
    public static int[] paletteAlt;
    private boolean fullScreenMode;
    private boolean ready = false;
    private int memoryLabelWidth = 0;
    public int contentBottom;
    private StringBuffer labelBuffer = new StringBuffer(0);
    private DelayedTask pageTask;
    private Alert alert;
    private Command okCommand;
    private Command cancelCommand;
    private Command alertYes;
    private Command alertNo;
    private Thread waitingThread;
    private int retryCount;
    public static int rotation = 0;
    private static Image offscreenImage;
    public static boolean audioOn;
    private static Sprite cursorSprite;
    private static boolean cacheEnabled;
    public PageLoader currentAction;
    public DelayedTask activeLoadTask;
    public boolean navigating;
    public boolean inBackground;
    public BookmarkStore bookmarkManager;
    public int displayMode;
    private static Command closeCommand = null;
    private static Command homeCommand = null;
    public static boolean dateEditing;

    public static String formatTime(int hour, boolean flag, Calendar calendar) {
        Calendar cal = (calendar == null) ? getCalendar(false, flag) : calendar;
        // An hour outside 0 to 23 is replaced by the calendar's HOUR_OF_DAY, so callers can pass
        // -1 to mean "now".
        if (hour < 0 || hour > 23) hour = cal.get(11);
        int minute = cal.get(12);
        String seconds = "";
        // lineBuffer is one static buffer, so the seconds part is turned into its own String
        // before the buffer is cleared and reused for the main text.
        lineBuffer.setLength(0);
        if (RecordUtil.errorFlag && !PageLoader.debugFlag) {
            int sec = cal.get(13);
            seconds = lineBuffer.append(':').append(sec >= 10 ? "" : "0").append(sec).toString();
        }
        lineBuffer.setLength(0);
        // The 24-hour form zero-pads the hour, for example "09:05". The 12-hour form below does
        // not pad it.
        if (RecordUtil.autoRefresh) {
            return lineBuffer.append(hour >= 10 ? "" : "0").append(hour).append(':')
                    .append(minute >= 10 ? "" : "0").append(minute).append(seconds).toString();
        }
        // pm stays 1 for hours 0 to 11 and becomes 0 from 12 on. For example, 0:05 gives "12:05
        // AM" and 13:05 gives "1:05 PM".
        int pm = 1;
        if (hour >= 12) { pm = 0; hour -= 12; }
        lineBuffer.setLength(0);
        return lineBuffer.append(hour != 0 ? hour : 12).append(':')
                .append(minute >= 10 ? "" : "0").append(minute).append(seconds)
                .append(pm == 0 ? " PM" : " AM").toString();
    }

    public final int mapKeyCode(int keyCode) {
        int mapped = translateKey(keyCode);
        // This swaps the soft keys before rotation. At 180 degrees rotation swaps them again, so
        // the two swaps cancel out.
        if (RecordUtil.bonusEnabled) {
            if (mapped == -6) mapped = -7;
            else if (mapped == -7) mapped = -6;
        }
        // Turn directional keys to follow the screen rotation
        if (rotation == 90) {
            // At 90 degrees UP becomes LEFT, DOWN becomes RIGHT, LEFT becomes DOWN and RIGHT
            // becomes UP. 270 is the reverse mapping.
            mapped = (mapped == 1) ? 2
                    : (mapped == 6) ? 5
                    : (mapped == 2) ? 6
                    : (mapped == 5) ? 1
                    : mapped;
        } else if (rotation == 180) {
            // 180 degrees swaps each direction with its opposite and also swaps the two soft keys.
            mapped = (mapped == 1) ? 6
                    : (mapped == 6) ? 1
                    : (mapped == 2) ? 5
                    : (mapped == 5) ? 2
                    : (mapped == -6) ? -7
                    : (mapped == -7) ? -6
                    : mapped;
        } else if (rotation == 270) {
            mapped = (mapped == 1) ? 5
                    : (mapped == 6) ? 2
                    : (mapped == 2) ? 1
                    : (mapped == 5) ? 6
                    : mapped;
        }
        return mapped;
    }

    public final int translateKey(int keyCode) {
        int gameAction = 0;
        // getGameAction throws for key codes the device does not map. gameAction then stays 0 and
        // is ignored at the end.
        try { gameAction = getGameAction(keyCode); } catch (IllegalArgumentException ex) {}
        String keyName;
        // Key names are checked before raw codes, because several devices share raw codes but name
        // their keys differently. A matched name decides the result even if a code test below
        // would give another value.
        if ((keyName = getKeyNameSafe(keyCode)) != null) {
            String lower;
            if ((lower = keyName.toLowerCase()).equals("sk2(left)")) return -6;
            if (lower.equals("sk1(right)")) return -7;
            if (RecordUtil.showAddress && keyCode == -7) return -6;
            if (RecordUtil.showAddress && keyCode == -6) return -7;
            if (keyCode == 105) return -6;
            if (lower.indexOf("soft") != -1) {
                if (lower.charAt(lower.length() - 1) == '1' || lower.startsWith("left")) return -6;
                if (lower.charAt(lower.length() - 1) == '2' || lower.startsWith("right") || lower.charAt(lower.length() - 1) == '4') return -7;
            }
            if (lower.equals("clear") || lower.equals("back")) return -7;
            if (lower.equals("select") || lower.equals("ok") || lower.equals("send") || lower.equals("fire") || lower.equals("navi-center") || (lower.equals("start") && RecordUtil.backlightMode != 2) || lower.equals("enter")) return 8;
            if (lower.equals("up") || lower.equals("navi-up") || lower.equals("up arrow")) return 1;
            if (lower.equals("down") || lower.equals("navi-down") || lower.equals("down arrow")) return 6;
            if (lower.equals("left") || lower.equals("navi-left") || lower.equals("left arrow") || lower.equals("sideup")) return 2;
            if (lower.equals("right") || lower.equals("navi-right") || lower.equals("right arrow") || lower.equals("sidedown")) return 5;
            if (RecordUtil.isSelecting) {
                int index;
                // The letters map in order to '1' through '9' (49 to 57), so "w" gives '1' and "c"
                // gives '9'.
                if ((index = "wersdfzxc".indexOf(lower)) >= 0) return index + 49;
                if (keyCode == 137) return 48;
                if (!hasOverlay && !busy2 && !holdFired && (lower.equals("0") || lower.equals("space"))) return 5;
                if (lower.equals("trackball")) return 8;
                if (lower.equals("escape")) return keyCode;
            }
            if (lower.equals("q") || lower.equals("w")) return -6;
            if (lower.equals("o") || lower.equals("p")) return -7;
            if (lower.equals("escape")) return 8;
        }
        if (keyCode == -11 && RecordUtil.backlightMode == 0) return 0;
        if (RecordUtil.allowScripts && keyCode >= -25 && keyCode <= -22) return 0;
        // Each nested test excludes one group of codes. Failing the outer test gives the left soft
        // key (-6), then the right soft key (-7), then FIRE (8), then -7 again.
        if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != 65 && keyCode != 66 && keyCode != -202 && keyCode != 113 && keyCode != '\uE001' && keyCode != -51) {
            if (keyCode != -7 && (keyCode != -22 || RecordUtil.backlightMode == 2) && (keyCode != 22 || RecordUtil.backlightMode == 2) && keyCode != 67 && keyCode != 68 && keyCode != 106 && keyCode != -203 && keyCode != 112 && keyCode != '\uE002' && keyCode != -52) {
                if (keyCode != -5 && keyCode != -10 && keyCode != -20 && keyCode != 20 && keyCode != 23 && (keyCode != -14 || RecordUtil.backlightMode == 2) && (keyCode != -26 || RecordUtil.backlightMode == 3) && keyCode != -200 && keyCode != 13) {
                    if (keyCode != -8 && (keyCode != -11 || RecordUtil.backlightMode == 0 || RecordUtil.backlightMode == 2) && (keyCode != 8 || !RecordUtil.showThumbnails) && keyCode != -16 && keyCode != -19 && keyCode != -204) {
                        // With this setting, 2/4/5/6/8 act as UP/LEFT/FIRE/RIGHT/DOWN, but not
                        // while a '#' or '*' hold, a key pair or alert mode is active.
                        if (RecordUtil.enableNet && !hasOverlay && !busy2 && !holdFired && !alertMode) {
                            switch (keyCode) {
                                case 50: return 1;
                                case 52: return 2;
                                case 53: return 8;
                                case 54: return 5;
                                case 56: return 6;
                            }
                        }
                        // Digits, '*' and '#' are returned unchanged, so a device's game action
                        // for them never replaces the digit.
                        switch (keyCode) {
                            case 35: case 42: case 48: case 49: case 50: case 51:
                            case 52: case 53: case 54: case 55: case 56: case 57: return keyCode;
                        }
                        if (gameAction != -1 && gameAction != 0) return gameAction;
                        return keyCode;
                    }
                    return -7;
                }
                return 8;
            }
            return -7;
        }
        return -6;
    }

    /**
     * Looks up the key in the table of gridScale entries. Each entry holds a first key and an
     * optional second key, and the result is the entry index or -1.
     */
    public final int matchKeyIndex(int key) {
        ignoreKey = false;
        for (int i = 0; i < RecordUtil.gridScale; i++) {
            // Second half of a pair: the entry must pair the remembered first key with this key.
            if (holdFired && RecordUtil.unpackShort(i, true) == this.lastSelectedKey && RecordUtil.unpackShort(i, false) == key) {
                holdFired = false; this.lastSelectedKey = 0; return i;
            }
            // A first-key match with no second key completes at once. Otherwise the key is
            // remembered, and -1 tells the caller to wait for the next key.
            if (!holdFired && RecordUtil.unpackShort(i, true) == key) {
                if (RecordUtil.unpackShort(i, false) == 0) { holdFired = false; this.lastSelectedKey = 0; return i; }
                holdFired = true; this.lastSelectedKey = key; return -1;
            }
        }
        // ignoreKey ends up true only when a first key was pending and this key completed no pair,
        // so the caller can drop the pending pair.
        ignoreKey = holdFired;
        return -1;
    }

    public final void cancelKeyHold() {
        busy2 = false;
        hasOverlay = false;
        disposed = false;
        this.refreshKeys(true);
        RecordUtil.cancelTask(holdTask);
        if (alertMode) this.refreshView();
    }

    private static int resolveKeyCode(int keyCode) {
        int found = -1;
        if (keyCode != -7 && keyCode != -6) {
            for (int i = 0; i < RecordUtil.gridScale; i++) {
                if (RecordUtil.unpackShort(i, true) == keyCode) { found = i; break; }
            }
            // found is the key's table index. Entries 50 and 51 turn into the left and right soft
            // keys, and a key not in the table (found -1) keeps its code.
            if ((45056 + found) == 45106) return -6;
            if ((45056 + found) == 45107) return -7;
            return keyCode;
        }
        return keyCode;
    }

    public final void handleKey(int keyCode, int arg) {
        // Non-compact overlays take FIRE, UP and DOWN before any blocking check or soft-key
        // handling.
        if (overlay != null && !compact && (keyCode == 8 || keyCode == 1 || keyCode == 6)) {
            overlay.handleAction(keyCode, arg);
            return;
        }
        if (!isActionBlocked(keyCode)) return;
        if (overlay != null && alertMode && compact && keyCode != -7 && keyCode != -6) {
            int special = 0;
            String text;
            if (currentPage.activeForm != null && (text = currentPage.page.getString(currentPage.cacheSize2)).startsWith("fcb://")) {
                if (Integer.parseInt(text.substring(text.lastIndexOf(47) + 1)) == 57) special = 1;
            }
            // FIRE clears the sequence. After '*' or '#', the next key becomes the second element.
            // Any later key restarts it, so '*','5' stores 42 and 53.
            if (keyCode == 8) {
                lastKey = 0;
                lastKeyAlt = 0;
            } else if (lastKey == 0 || special != 0) {
                lastKey = (short) keyCode;
            } else if ((lastKey == 35 || lastKey == 42) && lastKeyAlt == 0) {
                lastKeyAlt = (short) keyCode;
            } else {
                lastKey = (short) keyCode;
                lastKeyAlt = 0;
            }
            refreshView();
            performAction(2, null, null);
            repaint();
            return;
        }
        int index;
        ignoreKey = false;
        // Key pairs are only tried on a settled page: no page is queued, and the page is neither
        // read-only nor loading. Soft keys never start a pair and also clear any half-entered one.
        if (nextPage == null && currentPage != null && currentPage.page != null && !currentPage.page.readOnly && !currentPage.page.loading && keyCode != 0) {
            if (keyCode != -7 && keyCode != -6) {
                index = matchKeyIndex((short) keyCode);
            } else {
                index = -1;
                holdFired = false;
                this.lastSelectedKey = 0;
            }
            if (holdFired && ignoreKey) {
                holdFired = false;
                this.lastSelectedKey = 0;
                // A pair that was started but not completed is dropped. The key is swallowed
                // unless '*' mode is active.
                if (!busy2) { cancelKeyHold(); return; }
            } else if (!holdFired && (index != -1)) {
                this.cancelKeyHold();
                // Entry 11 (45067) skips copying the link URL into the page's text field before
                // the command runs.
                if ((45056 + index) != 45067) {
                    this.updateStatus();
                    if (currentPage.page.hasTextA) {
                        RecordUtil.textE = RecordUtil.linkUrl;
                    } else if (currentPage.page.hasTextB) {
                        RecordUtil.textF = RecordUtil.linkUrl;
                    } else if (currentPage.page.hasTextC) {
                        RecordUtil.defaults[currentPage.phase] = RecordUtil.linkUrl;
                    } else if (currentPage.page.hasTextD) {
                        RecordUtil.textD = RecordUtil.linkUrl;
                    }
                }
                this.handleCommand(RecordUtil.buildOptionKey(45056 + index), null, null);
                return;
            }
        }
        // Holding '#' or '*' starts a 1500 ms task. Until it runs or another key arrives, the next
        // key is read as a shortcut rather than passed on.
        if (!hasOverlay && !busy2 && currentPage.page != null && !currentPage.page.loading && !currentPage.page.hasTextA && (keyCode == 35 || keyCode == 42)) {
            if (keyCode == 35) hasOverlay = true;
            else busy2 = true;
            this.refreshKeys(true);
            holdTask = new DelayedTask(16);
            timer.schedule(holdTask, 1500L);
            return;
        }
        // Any key during a hold cancels the pending timer task.
        if (hasOverlay || busy2) RecordUtil.cancelTask(holdTask);
        if (busy2) {
            if (alertMode) this.refreshView();
            disposed = true;
            // Stored as a byte holding the key plus 64, for example '3' (51) gives 115.
            pendingKey = (byte)(keyCode + 64);
            busy2 = false;
            this.refreshKeys(true);
            if (keyCode != 42) {
                // Subtracting 49 maps '1' to 0, '2' to 1 and so on. A result of -1 means the key
                // was '0', which starts a feed stamped with the current time instead of choosing a
                // row.
                if ((keyCode -= 49) == -1) {
                    this.handleCommand(RecordUtil.joinParts("feed:start//", String.valueOf(System.currentTimeMillis())), null, null);
                    return;
                }
                // Counts down through rows of type 1 only, so '3' opens the third such row. Other
                // rows do not use up the count.
                for (int j = 0; j < RecordUtil.currentView.entries.size(); j++) {
                    Object[] row;
                    if (PageLoader.matchesType(row = RecordUtil.getRow(j), 1)) {
                        if (keyCode == 0) {
                            this.handleCommand((String) row[0], null, null);
                            return;
                        }
                        keyCode--;
                    }
                }
                // No row matched the digit, so '*' mode is dropped and the soft keys are redrawn.
                disposed = false;
                this.refreshKeys(true);
                return;
            }
            // A second '*' queues task 22 for 50 ms later and then falls through to normal
            // handling.
            timer.schedule(new DelayedTask(22), 50L);
        }
        String[] parts;
        if (currentPage != null && currentPage.page != null && currentPage.page.hasValue) {
            if ((parts = (String[]) currentPage.page.getStrings(currentPage.cacheSize2)) != null) {
                if (Character.isDigit(parts[1].charAt(0))) RecordUtil.textG = parts[1];
            }
        }
        if (keyCode == -6 && leftCommand != null) {
            commandAction(leftCommand, this);
        } else {
            if (keyCode == -7 && rightCommand != null) {
                // While locked2 is set, the right soft key checks the field being edited instead
                // of running its command. Every branch returns, and the lock is cleared first.
                if (RecordUtil.locked2) {
                    if (currentPage != null) this.updateStatus();
                    RecordUtil.locked2 = false;
                    String text;
                    if (leftCommand == commands[0] && currentPage != null && currentPage.page != null && (text = currentPage.page.getCommand()) != null) {
                        if (text.equals(RecordUtil.buildOptionKey(26189))) {
                            if ((RecordUtil.colorSet[currentPage.phase].url = RecordUtil.getServerUrl(false)).equals("http://")) {
                                RecordUtil.colorSet[currentPage.phase].url = "";
                            }
                            if (PathUtil.isBadUrl(RecordUtil.colorSet[currentPage.phase].url)) {
                                this.showMessage(24884); return;
                            }
                        } else if (text.equals(RecordUtil.buildOptionKey(61441))) {
                            if ((RecordUtil.keyboard.text = RecordUtil.getServerUrl(false)).equals("http://")) {
                                RecordUtil.keyboard.text = "";
                            }
                            if (PathUtil.isBadUrl(RecordUtil.keyboard.text)) {
                                this.showMessage(24884); return;
                            }
                        } else {
                            if (text.equals(RecordUtil.buildOptionKey(45058))) {
                                this.showMessage(22372); return;
                            }
                            if (text.equals(RecordUtil.buildOptionKey(97)) || text.equals(RecordUtil.buildOptionKey(45059)) || text.equals(RecordUtil.buildOptionKey(53265))) {
                                index = -1;
                                if (currentPage != null && currentPage.page != null) index = currentPage.page.findIndex(currentPage.cacheSize2);
                                if (((RecordUtil.currentView.title.length() == 1) | (index != 0)) & RecordUtil.currentView.isSelectable(index)) {
                                    this.showMessage(100);
                                }
                                return;
                            }
                            if (text.equals(RecordUtil.buildOptionKey(61446))) this.showMessage(61451);
                        }
                        return;
                    }
                    return;
                }
                commandAction(rightCommand, this);
                return;
            }
            // The innermost overlay gets the key: dialogScene first, then dialogPage, and
            // fallbackPage only while the menu is open.
            if (dialogScene != null) {
                activeOverlay = dialogScene;
            } else if (dialogPage != null) {
                activeOverlay = dialogPage;
            } else if (menuOpen && fallbackPage != null) {
                activeOverlay = fallbackPage;
            } else {
                activeOverlay = null;
            }
            int kind = activeOverlay != null ? RecordUtil.parseOptionCode(activeOverlay.page.getString(activeOverlay.cacheSize2)) : -1;
            if (menuOpen || hasSelection || allowAction) {
                // On these overlay kinds, RIGHT or '6' acts as FIRE.
                if ((keyCode == 5) | (keyCode == 54)) {
                    if (kind == 273 || kind == 292 || kind == 272 || kind == 274 || kind == 288
                            || kind == 289 || kind == 293 || kind == 281 || kind == 282
                            || kind == 290 || kind == 275 || kind == 21325 || kind == 276
                            || kind == 291 || kind == 277 || kind == 278 || kind == 279
                            || kind == 280 || kind == 299 || kind == 302 || kind == 300) {
                        keyCode = 8;
                    }
                } else if (keyCode == 2 || keyCode == 52) {
                    if (dialogScene != null) {
                        this.resetSelection();
                        return;
                    }
                    if (dialogPage != null) {
                        this.showMainPanel();
                        return;
                    }
                    this.resetInteraction();
                    return;
                }
            }
        }
        if (activeOverlay != null) {
            activeOverlay.handleAction(keyCode, arg);
        } else if (currentPage != null && currentPage.page != null) {
            String text = currentPage.page.getCommand();
            // On pages whose command code is 72, 80 or 117, FIRE runs the left soft command
            // instead of the page's own action.
            if (keyCode == 8 && (RecordUtil.parseOptionCode(text) == 72 || RecordUtil.parseOptionCode(text) == 80 || RecordUtil.parseOptionCode(text) == 117)) {
                commandAction(leftCommand, this);
            } else {
                currentPage.handleAction(keyCode, arg);
            }
            this.updateStatus();
            // With animation on, navigation keys cancel a load that is still pending.
            if (RecordUtil.animated && (keyCode == 8 || keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5)) {
                this.cancelPendingLoad();
            }
        }
        // In alert mode the soft keys are left as the alert drew them.
        if (!alertMode) this.refreshKeys(true);
    }

    public BrowserCanvas(Browser browser) {
        clockText = "";
        keyHistory = new int[RecordUtil.keyOffsets.length];
        selectedIndex = -1;
        timer = new Timer();
        countingDown = true;
        int width = getWidth();
        int height = getHeight();
        int numColors = Display.getDisplay(browser).numColors();
        int numAlphaLevels = Display.getDisplay(browser).numAlphaLevels();
        String configText;
        int cldc = ((configText = RecordUtil.getSystemProperty("microedition.configuration")) != null && configText.indexOf("CLDC-1.1") != -1) ? 1 : 0;
        // Device tuning below relies only on backlightMode, the device string, screen size and
        // colour capability reported at startup.
        if ((RecordUtil.backlightMode == 2 && width < 176) || (RecordUtil.backlightMode == 0 && width < 176) || (RecordUtil.backlightMode == 3 && width <= 176)) {
            RecordUtil.cacheAllowed = true;
        }
        // Only a screen with exactly these values gets inverted colours and a 256-colour depth.
        if (RecordUtil.backlightMode == 4 && RecordUtil.deviceInfo.equals("j2me") && numAlphaLevels == 2 && cldc != 0 && width == 240 && height == 286 && numColors == 65536) {
            RecordUtil.invertColors = true;
            colorDepth = 256;
        }
        if (RecordUtil.backlightMode == 0 && width == 176) {
            RecordUtil.popupBlocked = true;
            RecordUtil.cacheSize = 150;
        }
        if (RecordUtil.backlightMode == -1 && RecordUtil.smoothScroll2) {
            if ((width == 176 && (height == 177 || height == 182)) || (width == 128 && height == 136)) {
                RecordUtil.rememberPage = true;
            }
            if (hasRepeatEvents() && numAlphaLevels == 256) {
                RecordUtil.confirmExit = true;
            } else if (hasRepeatEvents()) {
                RecordUtil.confirmExit = true;
            }
        }
        if (RecordUtil.backlightMode == 4) {
            if (RecordUtil.lastTitle != null && (RecordUtil.lastTitle.indexOf("Z400") != -1
                    || RecordUtil.lastTitle.indexOf("Z710") != -1
                    || RecordUtil.lastTitle.indexOf("Z150") != -1
                    || RecordUtil.lastTitle.indexOf("Z540") != -1)) {
                RecordUtil.done = false;
            }
            if (width <= 176 && numAlphaLevels == 2) {
                RecordUtil.showToolbar = true;
            }
            RecordUtil.drawUnderline = true;
            if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536) {
                RecordUtil.boldText = true;
            }
            RecordUtil.selectable = true;
            RecordUtil.invalidIndex = height;
            if ((width == 128 && height == 144) || (width == 176 && height == 204)) {
                RecordUtil.loggingEnabled = true;
            }
        }
        if (RecordUtil.backlightMode == -1 && RecordUtil.deviceInfo.equals("j2me") && width == 128 && height == 129) {
            RecordUtil.notifications = true;
        }
        if (RecordUtil.backlightMode == -1 && RecordUtil.deviceInfo.equals("jbed")) {
            RecordUtil.showMenu = true;
            RecordUtil.proxyEnabled = true;
            if (RecordUtil.deviceInfo.equals("jbed") && width == 128 && (height == 110 || height == 142)) {
                RecordUtil.notifications = true;
            }
        }
        if (RecordUtil.deviceInfo.indexOf("sxg75") != -1 || RecordUtil.deviceInfo.indexOf("ef81") != -1 || (RecordUtil.backlightMode == -1 && RecordUtil.deviceInfo.equals("j2me"))) {
            RecordUtil.disposed = true;
        }
        if ((RecordUtil.backlightMode == 6 && !this.isDoubleBuffered()) || RecordUtil.allowCookies || RecordUtil.backlightMode == 2) {
            RecordUtil.clearOnExit = true;
        }
        // Calendar field 1 is YEAR, so this stores the current year.
        RecordUtil.lastIndex2 = Calendar.getInstance().get(1);
        this.initLayout();
        this.browser = browser;
        this.display = browser.display;
        fullScreenMode = RecordUtil.flagCP;
        if (RecordUtil.debugLog) {
            RecordUtil.flagCN2 = true; RecordUtil.flagCO2 = false; RecordUtil.flagCP2 = false;
        }
        if (RecordUtil.flagCR2) {
            RecordUtil.flagCN2 = false; RecordUtil.flagCO2 = true; RecordUtil.flagCP2 = true;
        }
        // Full-screen mode is switched on before the canvas is shown, so the first size read
        // afterwards reflects the full screen.
        if (!fullScreenMode && (RecordUtil.currentMode != 2 || (RecordUtil.currentMode == 2 && RecordUtil.autoScroll))) {
            this.setFullScreenMode(true);
        }
        if (RecordUtil.loadingImage) fullScreenMode = true;
        display.setCurrent(this);
        if (RecordUtil.commandAttached) super.addCommand(commands[13]);
        this.displayMode = -1;
        this.fullRepaint = false;
        this.inBackground = false;
        this.navigating = false;
        this.initialized = false;
        RecordUtil.requestBytes = 0L;
        RecordUtil.responseBytes = 0L;
        // The size is read again after full-screen mode and setCurrent, because the canvas size
        // can change with both. The values from the top of the constructor may be out of date by
        // now.
        RecordUtil.firstCount = this.canvasWidth = this.getWidth();
        RecordUtil.secondCount = this.canvasHeight = this.getHeight();
        this.repaint();
        RecordUtil.textOffset = 0;
        RecordUtil.refreshTimestamp();
        this.addCredit(0);
        RecordUtil.initScrollSteps();
    }
}
