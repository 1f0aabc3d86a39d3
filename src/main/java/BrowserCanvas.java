import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main browser canvas: a full-screen canvas that draws the page panes, menus and soft-key bar,
 * handles keys and the pointer, drives the key repeat, clock and idle timers, and acts as the
 * command listener for the lists, text boxes and pages it shows. One instance receives every menu
 * and item command and routes it through handleCommand.
 *
 * views holds one RecordUtil per tab, currentPage is the active one and activePanelIndex its slot;
 * overlay and the menu panes hold any notice or menu on top. When rotation is non-zero, drawing
 * goes to an offscreen image that a Sprite turns back onto the screen.
 *
 * Pointer routing: a press stores a target code in RecordUtil.pressTarget. The codes are 1 page, 2
 * menu, 4 left command, 5 right command, 6 overlay, 21 submenuPane and 23 contextMenuPane. Drags
 * and the release go only to the target whose code matches, and the release resets the code to 0.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
    private List bookmarkList;
    private List clipboardList;
    public Page textEditor;
    public Page returnEditor;
    private Page addressForm;
    private TextBox inputBox;
    public CameraCapture camera;
    private Image logoImage;
    private Image iconImage;
    public boolean keyHintDue;
    public DelayedTask tooltipEndTask;
    public Browser browser;
    public MenuItem addressItem;
    public Display display;
    public long lastKeyTime;
    public int heldAction;
    // Page panes
    public RecordUtil currentPage;
    public RecordUtil directoryView;
    public RecordUtil menuPane;
    private RecordUtil submenuPane;
    private RecordUtil contextMenuPane;
    private RecordUtil activeOverlay;
    public boolean menuOpen;
    public boolean hasSelection;
    public RecordUtil overlay;
    public boolean hashMode;
    public boolean fullRepaint;
    public boolean keyHeld;
    public boolean fastRepeat;
    public boolean fastRepeatFired;
    public boolean firstRepeatPending;
    public boolean swallowNextCommand;
    public int barKey;
    public String statusText;
    public long lastPaintTime;
    private Image overlayBackdrop;
    private int[] keyHistory;
    public boolean alertMode;
    public boolean compact;
    /**
     * pickedKey and pickedSecondKey are packed as high << 16 | low. Both are set to -1 when the picker
     * is backed out of and to 0 after a value is accepted.
     */
    public short pickedKey;
    public short pickedSecondKey;
    private TimerTask barRefreshTask;
    public long lastRepeatTime;
    private int lastAction;
    private TimerTask clockTask;
    public Timer timer;
    public TimerTask keyRepeatTask;
    private TimerTask holdTask;
    private int hintKey;
    public boolean painting;
    public int barHeight;
    /**
     * The pixel height of each header row.
     */
    public int headerHeight;
    public String currentUrl;
    public static BrowserCanvas instance;
    private String clockText;
    /**
     * Shared command table with 46 slots. handleCommand re-fires slots 4 and 39 through
     * commandAction.
     * Indexed 0 to 45. Commands are told apart by identity against these slots, so each slot must
     * hold its own Command.
     * Shared by all canvases; the indexes used here must be filled before a paint.
     */
    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;
    public String alertText;
    public String alertTitle;
    private Image bgImage;
    public String currentTitle;
    /**
     * This index is used by the delete confirmations for files, saved pages and directory entries.
     */
    private int selectedIndex;
    private int canvasWidth;
    private Image backImage;
    private int canvasHeight;
    private boolean barVisible;
    public boolean busy;
    private Image keyHintBand;
    public boolean starMode;
    private Image backBuffer;
    private Image shadowTopRight;
    private Image borderRight;
    private Image shadowBottomRight;
    private Image shadowBottom;
    private Image borderBottomLeft;
    private MenuItem searchItem;
    public boolean sliding;
    public boolean offscreenPaint;
    public boolean slideForward;
    public boolean skipNextSlide;
    public int slideOffset;
    private int drawnBarKey;
    public boolean barKeyFrozen;
    public static boolean debugMode;
    public static boolean alternateKeys;
    public static boolean cacheEnabled2;
    public static int maxTextBoxSize;
    public static boolean enabled;
    public static BrowserCanvas instance2;
    public static int maxImageWidth = 640;
    public static String[] snapshotEncodings;
    public static int lineCount;
    public static String lastError;
    /**
     * Holds one page per view. Each page sits at its slotIndex.
     */
    public RecordUtil[] views;
    public int activePanelIndex;
    public static boolean tabBarShown = true;
    public static boolean tabBarPinned;
    public boolean pageStripShown;
    private boolean stripOpenPending;
    public int stripSelection = 1;
    private int firstVisible = 1;
    private int columns = 0;
    /**
     * Visited pages, each stored as {url, original url}.
     */
    private Vector history;
    private boolean firstLoad;
    boolean reloading;
    private static StringBuffer lineBuffer = new StringBuffer(30);
    public boolean keysLocked;
    public long holdStartTime;
    private boolean pairPending;
    private boolean pairBroken;
    private int pairFirstKey;
    public DelayedTask titleTickerTask;
    private String pendingUrl = null;
    public boolean hintShowing;
    public String hintTitle;
    public String hintBody;
    public boolean longPressed;
    public boolean dragStarted;
    public DelayedTask longPressTask;
    public boolean dragged;
    public int downY;
    public int downX;
    private int tabPressX;
    private int tabPressY;
    private int pressedTab;
    private int cancelType = Command.CANCEL;
    private int extraCommandType = Command.CANCEL;
    private int commandType = Command.SCREEN;
    /**
     * Command type of the OK commands: OK, or BACK when RecordUtil.deviceType is 1 or large fonts are on.
     */
    public int okType = (RecordUtil.deviceType != 1 && !RecordUtil.largeFont) ? Command.OK : Command.BACK;
    /**
     * One colour per title row, indexed 0..headerHeight-1.
     */
    public static int[] gradientColors;
    public static int[] paletteAlt;
    private boolean fullScreenMode;
    private boolean memoryBoxDue = false;
    private int memoryLabelWidth = 0;
    public int contentBottom;
    private StringBuffer labelBuffer = new StringBuffer(0);
    private DelayedTask autoSaveTask;
    private Alert alert;
    private Command okCommand;
    private Command cancelCommand;
    private Command alertYes;
    private Command alertNo;
    private Thread waitingThread;
    private int confirmResult;
    /**
     * This is in degrees; paint handles 0, 90, 180 and 270. offscreenImage is drawn into only when
     * it is nonzero.
     */
    public static int rotation = 0;
    private static Image offscreenImage;
    public static boolean audioOn;
    private static Sprite rotationSprite;
    private static boolean rotationApplied;
    public PageLoader currentAction;
    public DelayedTask tooltipTask;
    public boolean navigating;
    public boolean inBackground;
    public BookmarkStore bookmarkManager;
    /**
     * -1 means no entry is chosen. Otherwise this is an index into the list from getSavedPages.
     */
    public int chosenSavedPage;
    private static Command leftSoftCommand = null;
    private static Command rightSoftCommand = null;
    public static boolean dateEditing;
    /**
     * Link tooltip state, set and cleared by the page drawing code and by DelayedTask 13 and 36.
     * tooltipEndTask holds the pending task 13 that ends the tooltip.
     */
    public boolean pressed;
    public boolean tooltipActive;
    public boolean holdHighlight;
    /**
     * Read by the row drawing code: right-aligned text is skipped while it is set.
     */
    public boolean hideRightText;
    /**
     * Cleared by DelayedTask 36 when a highlight starts.
     */
    public Object pressedItem;

    public static String formatTime(int hour, boolean withZoneOffset, Calendar calendar) {
        Calendar cal = (calendar == null) ? getCalendar(false, withZoneOffset) : calendar;
        // An hour outside 0 to 23 is replaced by the calendar's HOUR_OF_DAY, so callers can pass
        // -1 to mean "now".
        if (hour < 0 || hour > 23) hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        String seconds = "";
        // lineBuffer is one static buffer, so the seconds part is turned into its own String
        // before the buffer is cleared and reused for the main text.
        lineBuffer.setLength(0);
        if (RecordUtil.errorFlag && !PageLoader.debugFlag) {
            int sec = cal.get(Calendar.SECOND);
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
        if ((keyName = keyNameOrNull(keyCode)) != null) {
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
            if (lower.equals("select") || lower.equals("ok") || lower.equals("send") || lower.equals("fire") || lower.equals("navi-center") || (lower.equals("start") && RecordUtil.deviceType != 2) || lower.equals("enter")) return 8;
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
                if (!hashMode && !starMode && !pairPending && (lower.equals("0") || lower.equals("space"))) return 5;
                if (lower.equals("trackball")) return 8;
                if (lower.equals("escape")) return keyCode;
            }
            if (lower.equals("q") || lower.equals("w")) return -6;
            if (lower.equals("o") || lower.equals("p")) return -7;
            if (lower.equals("escape")) return 8;
        }
        if (keyCode == -11 && RecordUtil.deviceType == 0) return 0;
        if (RecordUtil.allowScripts && keyCode >= -25 && keyCode <= -22) return 0;
        // Each nested test excludes one group of codes. Failing the outer test gives the left soft
        // key (-6), then the right soft key (-7), then FIRE (8), then -7 again.
        if (keyCode != -6 && keyCode != -21 && keyCode != 21 && keyCode != 65 && keyCode != 66 && keyCode != -202 && keyCode != 113 && keyCode != '\uE001' && keyCode != -51) {
            if (keyCode != -7 && (keyCode != -22 || RecordUtil.deviceType == 2) && (keyCode != 22 || RecordUtil.deviceType == 2) && keyCode != 67 && keyCode != 68 && keyCode != 106 && keyCode != -203 && keyCode != 112 && keyCode != '\uE002' && keyCode != -52) {
                if (keyCode != -5 && keyCode != -10 && keyCode != -20 && keyCode != 20 && keyCode != 23 && (keyCode != -14 || RecordUtil.deviceType == 2) && (keyCode != -26 || RecordUtil.deviceType == 3) && keyCode != -200 && keyCode != 13) {
                    if (keyCode != -8 && (keyCode != -11 || RecordUtil.deviceType == 0 || RecordUtil.deviceType == 2) && (keyCode != 8 || !RecordUtil.showThumbnails) && keyCode != -16 && keyCode != -19 && keyCode != -204) {
                        // With this setting, 2/4/5/6/8 act as UP/LEFT/FIRE/RIGHT/DOWN, but not
                        // while a '#' or '*' hold, a key pair or alert mode is active.
                        if (RecordUtil.enableNet && !hashMode && !starMode && !pairPending && !alertMode) {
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
     * Looks up the key in the table of keyTableSize entries. Each entry holds a first key and an
     * optional second key, and the result is the entry index or -1.
     */
    public final int matchKeyIndex(int key) {
        pairBroken = false;
        for (int i = 0; i < RecordUtil.keyTableSize; i++) {
            // Second half of a pair: the entry must pair the remembered first key with this key.
            if (pairPending && RecordUtil.unpackShort(i, true) == this.pairFirstKey && RecordUtil.unpackShort(i, false) == key) {
                pairPending = false; this.pairFirstKey = 0; return i;
            }
            // A first-key match with no second key completes at once. Otherwise the key is
            // remembered, and -1 tells the caller to wait for the next key.
            if (!pairPending && RecordUtil.unpackShort(i, true) == key) {
                if (RecordUtil.unpackShort(i, false) == 0) { pairPending = false; this.pairFirstKey = 0; return i; }
                pairPending = true; this.pairFirstKey = key; return -1;
            }
        }
        // pairBroken ends up true only when a first key was pending and this key completed no pair,
        // so the caller can drop the pending pair.
        pairBroken = pairPending;
        return -1;
    }

    public final void cancelKeyHold() {
        starMode = false;
        hashMode = false;
        barKeyFrozen = false;
        this.refreshKeys(true);
        RecordUtil.cancelTask(holdTask);
        if (alertMode) this.refreshView();
    }

    private static int resolveKeyCode(int keyCode) {
        int found = -1;
        if (keyCode != -7 && keyCode != -6) {
            for (int i = 0; i < RecordUtil.keyTableSize; i++) {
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

    public final void handleKey(int keyCode, int heldMillis) {
        // Non-compact overlays take FIRE, UP and DOWN before any blocking check or soft-key
        // handling.
        if (overlay != null && !compact && (keyCode == 8 || keyCode == 1 || keyCode == 6)) {
            overlay.handleAction(keyCode, heldMillis);
            return;
        }
        if (!isActionBlocked(keyCode)) return;
        if (overlay != null && alertMode && compact && keyCode != -7 && keyCode != -6) {
            int special = 0;
            String text;
            if (currentPage.openSelect != null && (text = currentPage.page.readString(currentPage.focusOffset)).startsWith("fcb://")) {
                if (Integer.parseInt(text.substring(text.lastIndexOf(47) + 1)) == 57) special = 1;
            }
            // FIRE clears the sequence. After '*' or '#', the next key becomes the second element.
            // Any later key restarts it, so '*','5' stores 42 and 53.
            if (keyCode == 8) {
                pickedKey = 0;
                pickedSecondKey = 0;
            } else if (pickedKey == 0 || special != 0) {
                pickedKey = (short) keyCode;
            } else if ((pickedKey == 35 || pickedKey == 42) && pickedSecondKey == 0) {
                pickedSecondKey = (short) keyCode;
            } else {
                pickedKey = (short) keyCode;
                pickedSecondKey = 0;
            }
            refreshView();
            showMessage(2, null, null);
            repaint();
            return;
        }
        int index;
        pairBroken = false;
        // Key pairs are only tried on a settled page: no page is queued, and the page is neither
        // read-only nor loading. Soft keys never start a pair and also clear any half-entered one.
        if (directoryView == null && currentPage != null && currentPage.page != null && !currentPage.page.readOnly && !currentPage.page.loading && keyCode != 0) {
            if (keyCode != -7 && keyCode != -6) {
                index = matchKeyIndex((short) keyCode);
            } else {
                index = -1;
                pairPending = false;
                this.pairFirstKey = 0;
            }
            if (pairPending && pairBroken) {
                pairPending = false;
                this.pairFirstKey = 0;
                // A pair that was started but not completed is dropped. The key is swallowed
                // unless '*' mode is active.
                if (!starMode) { cancelKeyHold(); return; }
            } else if (!pairPending && (index != -1)) {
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
                this.handleCommand(RecordUtil.optionKey(45056 + index), null, null);
                return;
            }
        }
        // Holding '#' or '*' starts a 1500 ms task. Until it runs or another key arrives, the next
        // key is read as a shortcut rather than passed on.
        if (!hashMode && !starMode && currentPage.page != null && !currentPage.page.loading && !currentPage.page.hasTextA && (keyCode == 35 || keyCode == 42)) {
            if (keyCode == 35) hashMode = true;
            else starMode = true;
            this.refreshKeys(true);
            holdTask = new DelayedTask(16);
            timer.schedule(holdTask, 1500L);
            return;
        }
        // Any key during a hold cancels the pending timer task.
        if (hashMode || starMode) RecordUtil.cancelTask(holdTask);
        if (starMode) {
            if (alertMode) this.refreshView();
            barKeyFrozen = true;
            // Stored as a byte holding the key plus 64, for example '3' (51) gives 115.
            barKey = (byte)(keyCode + 64);
            starMode = false;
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
                for (int j = 0; j < RecordUtil.bookmarkModel.entries.size(); j++) {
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
                barKeyFrozen = false;
                this.refreshKeys(true);
                return;
            }
            // A second '*' queues task 22 for 50 ms later and then falls through to normal
            // handling.
            timer.schedule(new DelayedTask(22), 50L);
        }
        String[] parts;
        if (currentPage != null && currentPage.page != null && currentPage.page.hasValue) {
            if ((parts = currentPage.page.getItemPair(currentPage.focusOffset)) != null) {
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
                    if (leftCommand == commands[0] && currentPage != null && currentPage.page != null && (text = currentPage.page.getRequestUrl()) != null) {
                        if (text.equals(RecordUtil.optionKey(26189))) {
                            if ((RecordUtil.filePanels[currentPage.phase].url = RecordUtil.getServerUrl(false)).equals("http://")) {
                                RecordUtil.filePanels[currentPage.phase].url = "";
                            }
                            if (PathUtil.isEntryLink(RecordUtil.filePanels[currentPage.phase].url)) {
                                this.showMessage(24884); return;
                            }
                        } else if (text.equals(RecordUtil.optionKey(61441))) {
                            if ((RecordUtil.ftpPanel.focusedName = RecordUtil.getServerUrl(false)).equals("http://")) {
                                RecordUtil.ftpPanel.focusedName = "";
                            }
                            if (PathUtil.isEntryLink(RecordUtil.ftpPanel.focusedName)) {
                                this.showMessage(24884); return;
                            }
                        } else {
                            if (text.equals(RecordUtil.optionKey(45058))) {
                                this.showMessage(22372); return;
                            }
                            if (text.equals(RecordUtil.optionKey(97)) || text.equals(RecordUtil.optionKey(45059)) || text.equals(RecordUtil.optionKey(53265))) {
                                index = -1;
                                if (currentPage != null && currentPage.page != null) index = currentPage.page.indexOfOffset(currentPage.focusOffset);
                                if (((RecordUtil.bookmarkModel.currentPath.length() == 1) | (index != 0)) & RecordUtil.bookmarkModel.isEntryEditable(index)) {
                                    this.showMessage(100);
                                }
                                return;
                            }
                            if (text.equals(RecordUtil.optionKey(61446))) this.showMessage(61451);
                        }
                        return;
                    }
                    return;
                }
                commandAction(rightCommand, this);
                return;
            }
            // The innermost overlay gets the key: contextMenuPane first, then submenuPane, and
            // menuPane only while the menu is open.
            if (contextMenuPane != null) {
                activeOverlay = contextMenuPane;
            } else if (submenuPane != null) {
                activeOverlay = submenuPane;
            } else if (menuOpen && menuPane != null) {
                activeOverlay = menuPane;
            } else {
                activeOverlay = null;
            }
            int kind = activeOverlay != null ? RecordUtil.optionCode(activeOverlay.page.readString(activeOverlay.focusOffset)) : -1;
            if (menuOpen || hasSelection || longPressed) {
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
                    if (contextMenuPane != null) {
                        this.resetSelection();
                        return;
                    }
                    if (submenuPane != null) {
                        this.showMainPanel();
                        return;
                    }
                    this.resetInteraction();
                    return;
                }
            }
        }
        if (activeOverlay != null) {
            activeOverlay.handleAction(keyCode, heldMillis);
        } else if (currentPage != null && currentPage.page != null) {
            String text = currentPage.page.getRequestUrl();
            // On pages whose command code is 72, 80 or 117, FIRE runs the left soft command
            // instead of the page's own action.
            if (keyCode == 8 && (RecordUtil.optionCode(text) == 72 || RecordUtil.optionCode(text) == 80 || RecordUtil.optionCode(text) == 117)) {
                commandAction(leftCommand, this);
            } else {
                currentPage.handleAction(keyCode, heldMillis);
            }
            this.updateStatus();
            // With animation on, navigation keys cancel a load that is still pending.
            if (RecordUtil.animated && (keyCode == 8 || keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5)) {
                this.restartLinkTooltip();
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
        slideForward = true;
        int width = getWidth();
        int height = getHeight();
        int numColors = Display.getDisplay(browser).numColors();
        int numAlphaLevels = Display.getDisplay(browser).numAlphaLevels();
        String configText;
        int cldc = ((configText = RecordUtil.getSystemProperty("microedition.configuration")) != null && configText.indexOf("CLDC-1.1") != -1) ? 1 : 0;
        // Device tuning below relies only on deviceType, the device string, screen size and
        // colour capability reported at startup.
        if ((RecordUtil.deviceType == 2 && width < 176) || (RecordUtil.deviceType == 0 && width < 176) || (RecordUtil.deviceType == 3 && width <= 176)) {
            RecordUtil.reuseMemoryProbe = true;
        }
        // Only a screen with exactly these values gets inverted colours and a 256-character text box limit.
        if (RecordUtil.deviceType == 4 && RecordUtil.deviceInfo.equals("j2me") && numAlphaLevels == 2 && cldc != 0 && width == 240 && height == 286 && numColors == 65536) {
            RecordUtil.useDrawString = true;
            maxTextBoxSize = 256;
        }
        if (RecordUtil.deviceType == 0 && width == 176) {
            RecordUtil.popupBlocked = true;
            RecordUtil.maxProbeChunks = 150;
        }
        if (RecordUtil.deviceType == -1 && RecordUtil.smoothScroll2) {
            if ((width == 176 && (height == 177 || height == 182)) || (width == 128 && height == 136)) {
                RecordUtil.rememberPage = true;
            }
            if (hasRepeatEvents() && numAlphaLevels == 256) {
                RecordUtil.repeatNavigationKeys = true;
            } else if (hasRepeatEvents()) {
                RecordUtil.repeatNavigationKeys = true;
            }
        }
        if (RecordUtil.deviceType == 4) {
            if (RecordUtil.lastTitle != null && (RecordUtil.lastTitle.indexOf("Z400") != -1
                    || RecordUtil.lastTitle.indexOf("Z710") != -1
                    || RecordUtil.lastTitle.indexOf("Z150") != -1
                    || RecordUtil.lastTitle.indexOf("Z540") != -1)) {
                RecordUtil.done = false;
            }
            if (width <= 176 && numAlphaLevels == 2) {
                RecordUtil.decodeReportUrls = true;
            }
            RecordUtil.fillMissesBottomRow = true;
            if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536) {
                RecordUtil.boldText = true;
            }
            RecordUtil.dropOtherPageCaches = true;
            RecordUtil.invalidIndex = height;
            if ((width == 128 && height == 144) || (width == 176 && height == 204)) {
                RecordUtil.memoryFromFreeHeap = true;
            }
        }
        if (RecordUtil.deviceType == -1 && RecordUtil.deviceInfo.equals("j2me") && width == 128 && height == 129) {
            RecordUtil.notifications = true;
        }
        if (RecordUtil.deviceType == -1 && RecordUtil.deviceInfo.equals("jbed")) {
            RecordUtil.showMenu = true;
            RecordUtil.proxyEnabled = true;
            if (RecordUtil.deviceInfo.equals("jbed") && width == 128 && (height == 110 || height == 142)) {
                RecordUtil.notifications = true;
            }
        }
        if (RecordUtil.deviceInfo.indexOf("sxg75") != -1 || RecordUtil.deviceInfo.indexOf("ef81") != -1 || (RecordUtil.deviceType == -1 && RecordUtil.deviceInfo.equals("j2me"))) {
            RecordUtil.disposed = true;
        }
        if ((RecordUtil.deviceType == 6 && !this.isDoubleBuffered()) || RecordUtil.allowCookies || RecordUtil.deviceType == 2) {
            RecordUtil.bufferedPaint = true;
        }
        // Calendar field 1 is YEAR, so this stores the current year.
        RecordUtil.currentYear = Calendar.getInstance().get(Calendar.YEAR);
        this.initLayout();
        this.browser = browser;
        this.display = browser.display;
        fullScreenMode = RecordUtil.startFullScreen;
        if (RecordUtil.debugLog) {
            RecordUtil.bottomBarShown = true; RecordUtil.headerShown = false; RecordUtil.flagCP2 = false;
        }
        if (RecordUtil.headerAlwaysShown) {
            RecordUtil.bottomBarShown = false; RecordUtil.headerShown = true; RecordUtil.flagCP2 = true;
        }
        // Full-screen mode is switched on before the canvas is shown, so the first size read
        // afterwards reflects the full screen.
        if (!fullScreenMode && (RecordUtil.currentMode != 2 || (RecordUtil.currentMode == 2 && RecordUtil.autoScroll))) {
            this.setFullScreenMode(true);
        }
        if (RecordUtil.loadingImage) fullScreenMode = true;
        display.setCurrent(this);
        if (RecordUtil.commandAttached) super.addCommand(commands[13]);
        this.chosenSavedPage = -1;
        this.fullRepaint = false;
        this.inBackground = false;
        this.navigating = false;
        this.painting = false;
        RecordUtil.requestBytes = 0L;
        RecordUtil.responseBytes = 0L;
        // The size is read again after full-screen mode and setCurrent, because the canvas size
        // can change with both. The values from the top of the constructor may be out of date by
        // now.
        RecordUtil.screenWidth = this.canvasWidth = this.getWidth();
        RecordUtil.screenHeight = this.canvasHeight = this.getHeight();
        this.repaint();
        RecordUtil.textOffset = 0;
        RecordUtil.refreshTimestamp();
        this.addCredit(0);
        RecordUtil.initScrollSteps();
    }

    /**
     * Routes one command. The option code parsed from url picks the branch, and every branch
     * returns except one that rewrites url and goes round the loop again. If no code matches,
     * including the -1 case, url is opened as a page with title and text.
     */
    public final void handleCommand(String url, String title, String text)
    {
        // A command may re-dispatch itself with a new url, which restarts the handling
        while(true)
        {
            // Runs on every pass, including passes after a re-dispatch, so the tab is cleared
            // again before each new url is handled.
            clearTabDirty(false, currentPage);
            currentPage.ignoreTemplatePick = false;
            if(RecordUtil.optionCode(url) == 53265 && directoryView == null)
            {
                // Only happens the first time: once directoryView is set, later 53265 commands reuse
                // the current page.
                directoryView = new RecordUtil(getRotatedWidth(), getRotatedHeight(), 0, headerHeight, 2, 2, false, activePanelIndex);
                directoryView.previousView = currentPage;
                // The array index is evaluated before the assignment. The new page therefore takes
                // the old current page's slot, and the old page stays reachable only through
                // previousView.
                views[currentPage.slotIndex] = currentPage = directoryView;
            }
            // Read after the possible replacement above, so a 53265 command sees the new page
            // here.
            RecordUtil page = views[currentPage.slotIndex];
            int tabType = -1;
            if(page != null && page.page != null)
            {
                // Flags are tested in a fixed order, and the first true one wins. A task that is
                // both a keyboard and an item list counts as 1, not 2.
                tabType = page.page.isColorPage ? 0 : page.page.isKeyboard ? 1 : page.page.isItemList ? 2 : page.page.isDataList ? 3 : page.page.isSelectable ? 4 : -1;
            }
            // Parsed from the url as passed in, before the fallback below. An empty or short url
            // keeps its own code and does not take the code of sessionId.
            int optionCode = RecordUtil.optionCode(url);
            DirectoryModel model = null;
            // Item-list tabs use the view list and data-list tabs use the form list. For any other
            // tab model stays null and the list-editing branches below are skipped.
            if(tabType == 2 || optionCode == 97 || optionCode == 45059)
            {
                RecordUtil.loadBookmarksAndEngines();
                model = RecordUtil.bookmarkModel;
            } else
            if(tabType == 3 || optionCode == 53265)
            {
                RecordUtil.loadTemplates();
                model = RecordUtil.templateModel;
            }
            // Captured before any branch can change the page, so 45063 tests the tab the command
            // started on.
            boolean keyboardTab = currentPage.page != null && currentPage.page.isKeyboard;
            // Urls shorter than 3 characters, or null, fall back to the session id. This only
            // matters for branches that pass url on, such as the default open.
            if(url == null || url.length() < 3)
                url = RecordUtil.sessionId;
            // -1 when the page has no task. Branches that index entries with it must cope with -1.
            int selected = currentPage.page == null ? -1 : currentPage.page.indexOfOffset(currentPage.focusOffset);
            // These codes open a dialog page and return before resetInteraction and
            // setCurrentDisplay. An existing overlay is replaced rather than reset.
            if(optionCode == 275 || optionCode == 292 || optionCode == 272 || optionCode == 273 || optionCode == 274 || optionCode == 276 || optionCode == 279 || optionCode == 291 || optionCode == 277 || optionCode == 278 || optionCode == 280 || optionCode == 299 || optionCode == 302 || optionCode == 281 || optionCode == 282 || optionCode == 300)
            {
                // With a rotated height of 320 and barHeight 20, the dialog height is 320 - 82 -
                // 20 - 14 = 204.
                RecordUtil dialog = new RecordUtil(getRotatedWidth() - RecordUtil.scrollbarWidth, 55, menuPane.viewWidth - 12, getRotatedHeight() - 82 - barHeight - 14, 8, 8, true, activePanelIndex);
                // The dialog is stored as the current overlay before openPage runs, so state read
                // during loading already points at it.
                submenuPane = dialog;
                activeOverlay = dialog;
                dialog.navigate(url, false, false, null, null, null);
                return;
            }
            if(optionCode == 288 || optionCode == 289 || optionCode == 21325 || optionCode == 294 || optionCode == 290 || optionCode == 295 || optionCode == 293 || optionCode == 301 || optionCode == 306)
            {
                // hasSelection, set by 45062, switches to the full rotated width. The height takes
                // three bars off: 320 - 82 - 3 * 20 = 178.
                RecordUtil dialog = new RecordUtil(getRotatedWidth() - RecordUtil.scrollbarWidth, 55, !hasSelection ? menuPane.viewWidth - 30 : getRotatedWidth(), getRotatedHeight() - 82 - 3 * barHeight, 8, 8, true, activePanelIndex);
                contextMenuPane = dialog;
                activeOverlay = dialog;
                dialog.navigate(url, false, false, null, null, null);
                return;
            }
            // Exits at once only when nothing is highlighted and the app is not idle. Otherwise
            // 522 falls through to the later branches and then to the default open.
            if(optionCode == 522 && !RecordUtil.settingFlag8 && !RecordUtil.isBusy())
            {
                exitApp();
                return;
            }
            // Runs before the display switch below, so a dialog or busy state is dropped before
            // this canvas is shown again.
            if(activeOverlay != null || menuOpen)
                resetInteraction();
            RecordUtil.setCurrentDisplay(this);
            if(optionCode == 45056)
            {
                showUrlInput(null);
                return;
            }
            if(optionCode == 82 || optionCode == 53252)
            {
                commandAction(commands[4], this);
                return;
            }
            if(optionCode == 83)
            {
                currentPage.scrollToStart();
                return;
            }
            if(model != null)
            {
                if(optionCode == 25168)
                {
                    // Paste the copied entries at the selected position
                    int insertAt = model.mapIndex(selected);
                    Object entry[];
                    // Without marked entries, the single entry remembered by 25197 at copiedIndex
                    // becomes the only pending item.
                    if(!model.hasPending && model.copiedIndex != -1 && (entry = (Object[])model.entries.elementAt(model.copiedIndex)) != null)
                    {
                        model.pendingEntries.addElement(entry);
                        model.hasPending = true;
                        model.pendingFromPath = model.copiedFromPath;
                    }
                    for(int i = 0; i < model.pendingEntries.size(); i++)
                    {
                        Object item[];
                        if((item = (Object[])model.pendingEntries.elementAt(i)) != null)
                        {
                            // Slot 4 takes the destination path before the item is moved.
                            item[4] = model.currentPath;
                            int position = insertAt++;
                            int oldIndex;
                            if(model.entries != null && item != null)
                            {
                                int currentIndex;
                                // The item is removed from its old place first, so it is never in
                                // the list twice.
                                if((currentIndex = model.entries.indexOf(item)) != -1)
                                    model.entries.removeElementAt(currentIndex);
                                // Positions past the end append. With 3 entries, position 3
                                // appends and position 2 inserts before the last entry.
                                if(position != -1 && position < model.entries.size())
                                    model.entries.insertElementAt(item, position);
                                else
                                    model.entries.addElement(item);
                                model.changed = true;
                                oldIndex = currentIndex;
                            } else
                            {
                                oldIndex = -1;
                            }
                            // Removing an earlier element shifts later ones left. With [A,B,C,D],
                            // moving A to insertAt 3 gives [B,C,D,A], and insertAt goes 4 -> 3. An
                            // item not found before has oldIndex -1, which also decrements
                            // insertAt.
                            if(oldIndex < insertAt)
                                insertAt--;
                            // Type 4 entries carry child paths. Those paths move from the source
                            // path in pendingFromPath (the folder of the marks, or of the copy by 25197)
                            // to the current path.
                            if(PageLoader.getType(item) == 4)
                                model.renamePathPrefix(RecordUtil.joinParts(model.pendingFromPath, (String)item[1]), RecordUtil.joinParts(model.currentPath, (String)item[1]));
                        }
                    }
                    // Clearing must follow the loop, since the loop still reads pendingFromPath. The
                    // copy state is reset so the next paste needs a new copy.
                    model.clearPending();
                    model.copyPending = false;
                    model.copiedIndex = -1;
                    model.copiedFromPath = null;
                    model.changed = true;
                    // Each list is saved to its own store, chosen by which shared model was
                    // edited.
                    if(model == RecordUtil.bookmarkModel)
                        RecordUtil.saveBookmarks();
                    else
                        RecordUtil.saveTemplates();
                    showMessage(model.rootId);
                    return;
                }
                if(optionCode == 26210)
                {
                    Object entry[];
                    if(PageLoader.getType(entry = model.getEntry(selected)) == 4 || PageLoader.getType(entry) == 6)
                        model.currentPath = new StringBuffer().append(model.currentPath).append((String)entry[1]).toString();
                    showMessage(model.rootId);
                    return;
                }
                if(optionCode == 25700)
                {
                    // The removed last segment is kept as the list's selection, so the folder just
                    // left can be reselected.
                    if(model == RecordUtil.bookmarkModel)
                        RecordUtil.viewSelection = model.removeLastPathSegment();
                    else
                    if(model == RecordUtil.templateModel)
                        RecordUtil.formSelection = model.removeLastPathSegment();
                    showMessage(model.rootId);
                    return;
                }
                if(optionCode == 515)
                    selectedIndex = selected;
                if(optionCode == 25197)
                {
                    // Stored even when selected is -1. Copy state is only set when there is a
                    // selection.
                    selectedIndex = selected;
                    if(selected != -1)
                    {
                        model.copiedIndex = model.mapIndex(selected);
                        // The source path is saved in copiedFromPath, and the paste branch reads it to
                        // rename child paths.
                        model.copiedFromPath = model.currentPath;
                        // copyPending stays true until a paste, cancel, export or sort clears it.
                        model.copyPending = true;
                    }
                    return;
                }
                if(optionCode == 25954)
                {
                    // For the view list the edit is handled directly. The form list goes through
                    // message 13 with currentAction set first.
                    if(model == RecordUtil.bookmarkModel)
                    {
                        RecordUtil.refreshAfterUpdate();
                        return;
                    }
                    if(model == RecordUtil.templateModel)
                    {
                        if(currentPage != null)
                            currentAction = currentPage.page;
                        RecordUtil.showMessageById(13);
                    }
                    return;
                }
                if(optionCode == 26977)
                {
                    // Cancels copy state before rebuilding. This path always leaves mergeImport set to
                    // true.
                    model.copyPending = false;
                    model.copiedFromPath = null;
                    RecordUtil.showSyncMessage();
                    BookmarkManager.mergeImport = true;
                    return;
                }
                if(optionCode == 26978)
                {
                    model.copyPending = false;
                    model.copiedFromPath = null;
                    // Only the view list is rebuilt here, with mergeImport false. The form list shows
                    // message 14 instead.
                    if(model == RecordUtil.bookmarkModel)
                    {
                        RecordUtil.showSyncMessage();
                        BookmarkManager.mergeImport = false;
                        return;
                    }
                    if(model == RecordUtil.templateModel)
                        RecordUtil.showMessageById(14);
                    return;
                }
                if(optionCode == 100)
                {
                    selectedIndex = selected;
                    model.copyPending = false;
                    model.copiedFromPath = null;
                    int exportOption = -1;
                    // Each list has its own option for the export page. Any other model leaves the
                    // value at -1 and nothing opens.
                    if(model == RecordUtil.bookmarkModel)
                        exportOption = 512;
                    else
                    if(model == RecordUtil.templateModel)
                        exportOption = 523;
                    if(exportOption != -1)
                    {
                        RecordUtil target = currentPage;
                        String optionKey = RecordUtil.optionKey(exportOption);
                        model.copyPending = false;
                        model.copiedFromPath = null;
                        String data;
                        if(selected != -1)
                        {
                            Object entry[];
                            (entry = model.getEntry(selected))[0] = RecordUtil.stripPrefix((String)entry[0], false);
                            String first;
                            String second;
                            String third;
                            // With marked entries, the data holds the count and string 467 instead
                            // of one name and address.
                            if(model.hasPending)
                            {
                                first = String.valueOf(model.pendingEntries.size());
                                second = RecordUtil.getStringEntry(467);
                                third = "\0";
                            } else
                            {
                                first = (String)entry[1];
                                second = "\0";
                                // Special links are sent with an empty address.
                                third = RecordUtil.isSpecialLink((String)entry[0]) ? "" : (String)entry[0];
                            }
                            data = RecordUtil.joinParts(first, second, third);
                        } else
                        {
                            data = null;
                        }
                        target.navigate(optionKey, false, false, title, data, null);
                    }
                    return;
                }
                if(optionCode == 25203)
                {
                    model.copyPending = false;
                    model.copiedFromPath = null;
                    int rootId;
                    // Lists of 0 or 1 entries are left alone and no message is shown.
                    if(model.entries != null && model.entries.size() > 1)
                    {
                        RecordUtil.sortByName(model.entries, 0, model.entries.size());
                        // Resets the path to the root after sorting and marks the list changed for
                        // saving.
                        model.currentPath = "/";
                        model.changed = true;
                        rootId = model.rootId;
                    } else
                    {
                        rootId = -1;
                    }
                    if(rootId != -1)
                        showMessage(rootId);
                    return;
                }
            }
            if(optionCode == 53264)
            {
                // Back from the Templates list opened here puts this page back and reloads it.
                currentPage.restoreOnBack = true;
                openDirectoryFor((Page)null);
                return;
            }
            // Details (22372) acts on the focused row of the History list (45058)
            if(optionCode == 22372)
                RecordUtil.cachedEntryIndex = selected;
            if(optionCode == 22372 && RecordUtil.cachedEntryIndex != -1)
            {
                selectedIndex = RecordUtil.cachedEntryIndex;
                // historyIndex is checked against the history size, so a stale index opens
                // nothing.
                if(selectedIndex != -1 && selectedIndex < RecordUtil.visitedPages.size())
                {
                    Object entry[];
                    (entry = (Object[])RecordUtil.visitedPages.elementAt(selectedIndex))[0] = RecordUtil.stripPrefix((String)entry[0], false);
                    String data = RecordUtil.joinParts((String)entry[1], "\0", RecordUtil.isSpecialLink((String)entry[0]) ? "" : (String)entry[0]);
                    currentPage.navigate(RecordUtil.optionKey(514), false, false, title, data, null);
                }
                return;
            }
            if(optionCode == 24884)
            {
                // The keyboard source and the widget source build the same multi-line text from
                // different state. Each is saved first so it can be restored.
                if(!isForcedDisplay())
                {
                    RecordUtil.savedKeyboardText = RecordUtil.ftpPanel.focusedName;
                    // With several marked names the text is their list, a newline, then the count
                    // followed by string 467. Otherwise it is the focused name alone.
                    String sb = new StringBuffer(RecordUtil.accountName).append('\n').append(RecordUtil.ftpPanel.hasMarks ? new StringBuffer().append(String.valueOf(RecordUtil.ftpPanel.markedNames)).append('\n').append(String.valueOf(RecordUtil.ftpPanel.markedNames.size())).append(RecordUtil.getStringEntry(467)).toString() : RecordUtil.ftpPanel.focusedName).toString();
                    currentPage.navigate(RecordUtil.optionKey(518), false, false, title, sb, null);
                    return;
                }
                PathUtil.prepareEdit();
                // The focused name is saved as the phase default before editing.
                RecordUtil.defaults[currentPage.phase] = RecordUtil.filePanels[currentPage.phase].focusedName;
                String sb = new StringBuffer(RecordUtil.filePanels[currentPage.phase].getBaseDir()).append('\n').append(PathUtil.hasMarks ? new StringBuffer().append(String.valueOf(PathUtil.markedNames)).append('\n').append(String.valueOf(PathUtil.markedNames.size())).append(RecordUtil.getStringEntry(467)).toString() : RecordUtil.filePanels[currentPage.phase].focusedName).toString();
                currentPage.navigate(RecordUtil.optionKey(520), false, false, title, sb, null);
                return;
            }
            if(optionCode == 84)
            {
                currentPage.reload();
                return;
            }
            if(optionCode == 85)
            {
                currentPage.scrollToEnd();
                return;
            }
            if(optionCode == 45066)
            {
                currentPage.goNext();
                return;
            }
            if(optionCode == 86)
            {
                currentPage.scrollToStart();
                return;
            }
            if(optionCode == 45074)
            {
                // The display is cleared before quitting.
                display.setCurrent(null);
                exitApp();
                return;
            }
            // This and the next few codes set Settings flags before openItem reads them.
            if(optionCode == 17467)
            {
                Settings.forceRefresh = true;
                Settings.startRequest = true;
                openItem(currentPage.page, true, true);
                return;
            }
            if(optionCode == 53304)
            {
                Settings.clearCache = true;
                Settings.forceRefresh = true;
                Settings.startRequest = true;
                openItem(currentPage.page, true, true);
                return;
            }
            if(optionCode == 17464)
            {
                Settings.startRequest = true;
                openItem(currentPage.page, true, true);
                // the page is built at once (OptionPage): the tab is no longer busy
                clearTabDirty(false, currentPage);
                return;
            }
            if(optionCode == 17470)
            {
                Settings.resetFlag = true;
                openItem(currentPage.page, true, true);
                return;
            }
            if(optionCode == 17457)
            {
                RecordUtil.applyServerUrl();
                currentPage.openOption(17457);
                return;
            }
            if(optionCode == 45073)
            {
                RecordUtil.openHelp();
                return;
            }
            if(optionCode == 17469)
            {
                // Re-dispatch with the path of the first item
                url = RecordUtil.joinParts("0/", currentPage.page.fileUrls[0].path);
                text = null;
                title = null;
                continue;
            }
            if(optionCode == 17459)
            {
                Settings.startRequest = false;
                openItem(currentPage.page, true, true);
                clearTabDirty(false, currentPage);
                return;
            }
            if(optionCode == 17465)
            {
                Settings.sortByName = true;
                openItem(currentPage.page, false, true);
                return;
            }
            if(optionCode == 17460)
            {
                Settings.sortByDate = true;
                openItem(currentPage.page, false, true);
                return;
            }
            if(optionCode == 17461)
            {
                Settings.removeCompleted = true;
                openItem(currentPage.page, false, true);
                return;
            }
            if(optionCode == 53314)
            {
                RecordUtil.altOpen = true;
                openItem(currentPage.page, false, true);
                return;
            }
            if(optionCode == 53315)
            {
                RecordUtil.rawOpen = true;
                openItem(currentPage.page, false, true);
                return;
            }
            if(optionCode == 53281)
            {
                Settings.mergeFlag = true;
                // Opened with the first flag true and the second false, unlike the reload codes
                // above. Pending media plays after the open.
                openItem(currentPage.page, true, false);
                MediaManager.restart();
                return;
            }
            if(optionCode == 45109)
            {
                // Settings are reset only when never loaded, so bindView has values to work
                // on.
                if(!Settings.initialized)
                    Settings.init();
                Settings.bindView(true, true);
                Settings.progressView.showProgress();
                repaint();
                return;
            }
            if(optionCode == 53302)
            {
                Settings.bindView(true, false);
                Settings.progressView.showProgress();
                repaint();
                return;
            }
            if(optionCode == 53291)
            {
                ListItem selectedItem;
                if((selectedItem = Settings.selectedItem()) != null)
                    selectedItem.start();
                return;
            }
            if(optionCode == 53301)
            {
                Settings.setActive(false);
                return;
            }
            if(optionCode == 53300)
            {
                ListItem selectedItem;
                if((selectedItem = Settings.selectedItem()) != null)
                    selectedItem.stop();
                return;
            }
            if(optionCode == 53303)
            {
                ListItem selectedItem;
                if((selectedItem = Settings.selectedItem()) != null)
                {
                    // The item is selected by index before message 17458 is shown.
                    Settings.select(Settings.findIndex(selectedItem));
                    showMessage(17458);
                }
                return;
            }
            if(optionCode == 53292)
            {
                currentPage.openOption(526);
                return;
            }
            if(optionCode == 53293)
            {
                currentPage.openOption(527);
                return;
            }
            if(optionCode == 53294)
            {
                currentPage.openOption(528);
                return;
            }
            if(optionCode == 53295)
            {
                currentPage.openOption(529);
                return;
            }
            if(optionCode == 53298)
            {
                RecordUtil.showMessageById(23);
                return;
            }
            if(optionCode == 53299)
            {
                RecordUtil.showMessageById(24);
                return;
            }
            if(optionCode == 45085 && currentPage != null && currentPage.page != null)
            {
                // The widget source is checked first, then the keyboard, then bookmarks or
                // history. The same order is used for paste, mark all and clear marks.
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.filePanels[currentPage.phase].toggleMark();
                    return;
                }
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpPanel.toggleMark();
                    return;
                }
                if(!currentPage.page.isItemList && !currentPage.page.isDataList)
                {
                    if(currentPage.page.isBookmarkPage && bookmarkManager != null)
                    {
                        String addr;
                        // Returns whether or not the pair has an address. Bookmarking is skipped
                        // when slot 1 is null.
                        if((addr = currentPage.page.getItemPair(currentPage.focusOffset)[1]) != null)
                        {
                            bookmarkManager.select(addr);
                            RecordUtil.bookmarkText = addr;
                            navigateTo(53269, true);
                        }
                        return;
                    }
                    toggleHistory();
                    repaint();
                    return;
                }
                Object entry[];
                // Toggles the entry in the pending list. Entries with no name and special entries
                // cannot be marked.
                if((entry = model.getEntry(selected)) != null && entry[1] != null && !DirectoryModel.isSpecialEntry(entry))
                {
                    if(model.pendingEntries.contains(entry))
                        model.pendingEntries.removeElement(entry);
                    else
                        model.pendingEntries.addElement(entry);
                    // hasPending mirrors whether the list is non-empty, so unmarking the last
                    // entry clears it.
                    model.hasPending = !model.pendingEntries.isEmpty();
                    model.pendingFromPath = model.currentPath;
                    if(currentPage.page.isItemList)
                        RecordUtil.viewSelection = (String)entry[1];
                    else
                        RecordUtil.formSelection = (String)entry[1];
                    navigateTo(model.rootId, false);
                }
                return;
            }
            if(optionCode == 61489 && currentPage != null && currentPage.page != null)
            {
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null && RecordUtil.filePanels[currentPage.phase].pendingUrl != null)
                {
                    RecordUtil.filePanels[currentPage.phase].paste();
                    return;
                }
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null && RecordUtil.ftpPanel.selection != null)
                    RecordUtil.ftpPanel.paste();
                return;
            }
            if(optionCode == 61490)
            {
                RecordUtil.selectionToggle = !RecordUtil.selectionToggle;
                return;
            }
            if(optionCode == 61491 && currentPage != null && currentPage.page != null)
            {
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.filePanels[currentPage.phase].markAll();
                    showMessage(26189);
                    return;
                }
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpPanel.markAll();
                    showMessage(61441);
                    return;
                }
                if(currentPage.page.isBookmarkPage && bookmarkManager != null)
                {
                    bookmarkManager.selectAll();
                    showMessage(53269);
                }
                return;
            }
            if(optionCode == 61492 && currentPage != null && currentPage.page != null)
            {
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    PathUtil.clearList();
                    showMessage(26189);
                    return;
                }
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpPanel.clearMarks();
                    showMessage(61441);
                    return;
                }
                if(currentPage.page.isBookmarkPage && bookmarkManager != null)
                {
                    BookmarkStore store;
                    (store = bookmarkManager).selection.removeAllElements();
                    store.hasSelection = false;
                    showMessage(53269);
                }
                return;
            }
            if(optionCode == 53253)
            {
                RecordUtil.dirty2 = true;
                // Codes 53253 to 53256 and 53257 store sort keys 0, 1, 2, 3 and 6. The keyboard
                // source uses ftpSortField and the widget source uses fileSortField.
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpSortField = 0;
                    RecordUtil.ftpPanel.sort();
                    return;
                }
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.fileSortField = 0;
                    RecordUtil.filePanels[currentPage.phase].sort();
                }
                return;
            }
            if(optionCode == 53254)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpSortField = 1;
                    RecordUtil.ftpPanel.sort();
                    return;
                }
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.fileSortField = 1;
                    RecordUtil.filePanels[currentPage.phase].sort();
                }
                return;
            }
            if(optionCode == 53255)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpSortField = 2;
                    RecordUtil.ftpPanel.sort();
                    return;
                }
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.fileSortField = 2;
                    RecordUtil.filePanels[currentPage.phase].sort();
                }
                return;
            }
            if(optionCode == 53256)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpSortField = 3;
                    RecordUtil.ftpPanel.sort();
                    return;
                }
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.fileSortField = 3;
                    RecordUtil.filePanels[currentPage.phase].sort();
                }
                return;
            }
            if(optionCode == 53257)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    RecordUtil.ftpSortField = 6;
                    RecordUtil.ftpPanel.sort();
                    return;
                }
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.fileSortField = 6;
                    RecordUtil.filePanels[currentPage.phase].sort();
                }
                return;
            }
            if(optionCode == 53258)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.page.isKeyboard && RecordUtil.ftpPanel != null)
                {
                    // 53258 flips a flag instead of choosing a key. Both sources re-sort
                    // afterwards.
                    RecordUtil.ftpSortDescending = !RecordUtil.ftpSortDescending;
                    RecordUtil.ftpPanel.sort();
                    return;
                }
                if(isForcedDisplay() && RecordUtil.filePanels[currentPage.phase] != null)
                {
                    RecordUtil.fileSortDescending = !RecordUtil.fileSortDescending;
                    RecordUtil.filePanels[currentPage.phase].sort();
                }
                return;
            }
            if(optionCode == 45086)
            {
                // New views are limited by RecordUtil.margin, so the views array never grows past
                // that length here.
                if(views.length < RecordUtil.margin)
                    newTab(true);
                return;
            }
            if(optionCode == 45087)
            {
                // The last view is never closed.
                if(views != null && views.length > 1)
                    closeCurrentTab();
                return;
            }
            if(optionCode == 30561)
            {
                showItemList();
                return;
            }
            if(optionCode == 30568 || optionCode == 45102)
            {
                // Toggle the page strip when there is something to show or it is already on
                Vector vector;
                // The strip turns on only when the page has entries. It can always be turned off.
                if((vector = getSavedPages(currentPage)) != null && !vector.isEmpty() || pageStripShown)
                {
                    pageStripShown = !pageStripShown;
                    // the page on screen goes last on the strip, and is its selected cell
                    if(pageStripShown)
                        stripSelection = cacheItem(currentPage, currentPage.page) ? vector.size() : 0;
                    stripOpenPending = true;
                }
                // Clearing cachedValid makes the next repaint draw the page again.
                if(currentPage != null)
                    currentPage.cachedValid = false;
                repaint();
                return;
            }
            if(optionCode == 45088)
            {
                if(views.length < RecordUtil.margin)
                    openLink(currentPage.page, true);
                return;
            }
            if(optionCode == 45089)
            {
                if(views.length < RecordUtil.margin)
                    openLink(currentPage.page, false);
                return;
            }
            if(optionCode == 45081)
            {
                currentAction = currentPage.page;
                RecordUtil.showMessageById(5);
                return;
            }
            if(optionCode == 45082)
            {
                RecordUtil.showMessageById(6);
                return;
            }
            if(optionCode == 45114)
            {
                // Holds null when there is no task, so 45115 then shows nothing.
                RecordUtil.cachedBytes = currentPage != null && currentPage.page != null ? currentPage.page.dataSource.getBytes() : null;
                return;
            }
            if(optionCode == 45115)
            {
                if(RecordUtil.cachedBytes != null)
                    showMessage(53320);
                return;
            }
            if(optionCode == 45083)
            {
                if(currentPage.page != null && currentPage.page.isColorPage)
                {
                    RecordUtil.filePanels[currentPage.phase].goUp();
                    return;
                }
                RecordUtil.showMessageById(2);
                return;
            }
            if(optionCode == 53317)
            {
                RecordUtil.showMessage(27, Settings.selectedItem() != null ? Settings.selectedItem().label : RecordUtil.accountPassword);
                return;
            }
            if(optionCode == 53276)
            {
                currentPage.pendingPage = currentPage.getItem(currentPage.focusOffset);
                RecordUtil.showMessageById(16);
                return;
            }
            if(optionCode == 53277)
            {
                currentPage.cache = currentPage.page;
                // The task is stored in cache before the camera is opened for the selected field.
                camera = new CameraCapture(this, currentPage.getItem(currentPage.focusOffset));
                showMessage(117);
                return;
            }
            if(optionCode == 45084)
            {
                if(currentPage.page != null && currentPage.page.isKeyboard)
                {
                    RecordUtil.ftpPanel.goUp();
                    return;
                }
                restartLinkTooltip();
                RecordUtil.ensureFtpPanel(true, true);
                return;
            }
            if(optionCode == 61455)
            {
                restartLinkTooltip();
                RecordUtil.ensureFtpPanel(true, false);
                return;
            }
            if(optionCode == 25394)
            {
                // The tab is refreshed before saving, so the saved data includes it. Settings are
                // written last.
                refreshTab(true, currentPage);
                RecordUtil.persistState(false, true);
                Settings.flush();
                showMessage(45069);
                RecordUtil.writeSettings(null, false);
                return;
            }
            if(optionCode == 25443)
            {
                firstLoad = false;
                reloading = true;
                currentPage.openOption(513);
                return;
            }
            if(optionCode == 45071)
            {
                commitSelection();
                return;
            }
            if(optionCode == 17468)
            {
                RecordUtil.setServerUrl(currentPage.page.fileUrls[0].path);
                return;
            }
            if(optionCode == 45072)
            {
                if(RecordUtil.soundFx && activeOverlay == null)
                    Page.copy(Page.clipboard = RecordUtil.stripPrefix(isForcedDisplay() ? RecordUtil.joinParts("file:///", RecordUtil.filePanels[currentPage.phase].getBaseDir(), RecordUtil.linkUrl) : RecordUtil.linkUrl, false), RecordUtil.enabledCheck);
                return;
            }
            if(optionCode == 53273)
            {
                commandAction(commands[39], this);
                return;
            }
            if(optionCode == 27698)
            {
                // Both inputs must be non-empty before message 27697 is shown.
                if(RecordUtil.firstInput.length() != 0 && RecordUtil.secondInput.length() != 0)
                    showMessage(27697);
                return;
            }
            if(optionCode == 30562)
            {
                RecordUtil.refreshPageView();
                return;
            }
            if(optionCode == 26160)
            {
                RecordUtil.filePanels[currentPage.phase].createFolder();
                return;
            }
            if(optionCode == 26161)
            {
                RecordUtil.filePanels[currentPage.phase].refresh(false);
                return;
            }
            if(optionCode == 26162)
            {
                RecordUtil.filePanels[currentPage.phase].deleteSelected();
                return;
            }
            if(optionCode == 53286)
            {
                PathUtil.pasteAll();
                return;
            }
            if(optionCode == 29798)
            {
                RecordUtil.filePanels[currentPage.phase].goToPage(url);
                return;
            }
            if(optionCode == 53283)
            {
                // Encoding mode 2 sends the markers ">>" and "<<" instead of page numbers.
                if(currentPage.encodingMode == 2)
                {
                    RecordUtil.filePanels[currentPage.phase].goToPage(RecordUtil.joinParts(RecordUtil.optionKey(29798), "\0", ">>"));
                    return;
                }
                RecordUtil.filePanels[currentPage.phase].goToPage(RecordUtil.joinParts(RecordUtil.optionKey(29798), "\0", String.valueOf(currentPage.page.nextPageNumber)));
                return;
            }
            if(optionCode == 53284)
            {
                if(currentPage.encodingMode == 2)
                {
                    RecordUtil.filePanels[currentPage.phase].goToPage(RecordUtil.joinParts(RecordUtil.optionKey(29798), "\0", "<<"));
                    return;
                }
                RecordUtil.filePanels[currentPage.phase].goToPage(RecordUtil.joinParts(RecordUtil.optionKey(29798), "\0", String.valueOf(currentPage.page.prevPageNumber)));
                return;
            }
            if(optionCode == 53285)
            {
                showNumberInput(1, currentPage.page.pageStart, currentPage.page.pageEnd);
                return;
            }
            if(optionCode == 26163)
            {
                RecordUtil.filePanels[currentPage.phase].runAction(0, url);
                return;
            }
            if(optionCode == 26164)
            {
                RecordUtil.filePanels[currentPage.phase].runAction(1, url);
                return;
            }
            if(optionCode == 26165)
            {
                RecordUtil.filePanels[currentPage.phase].runAction(2, url);
                return;
            }
            if(optionCode == 53282)
            {
                RecordUtil.filePanels[currentPage.phase].runAction(3, url);
                return;
            }
            if(optionCode == 26167)
            {
                RecordUtil.filePanels[currentPage.phase].showProperties();
                return;
            }
            if(optionCode == 26168)
            {
                RecordUtil.filePanels[currentPage.phase].setMode(6);
                RecordUtil.filePanels[currentPage.phase].refresh(false);
                return;
            }
            if(optionCode == 24880)
            {
                RecordUtil.filePanels[currentPage.phase].copySelection(true);
                return;
            }
            if(optionCode == 24881)
            {
                RecordUtil.filePanels[currentPage.phase].copySelection(false);
                return;
            }
            if(optionCode == 24882)
            {
                if(!isForcedDisplay())
                {
                    RecordUtil.ftpPanel.moveSelection();
                    return;
                }
                RecordUtil.filePanels[currentPage.phase].moveSelection(true);
                return;
            }
            if(optionCode == 24883)
            {
                RecordUtil.filePanels[currentPage.phase].moveSelection(false);
                return;
            }
            if(optionCode == 24885)
            {
                if(!isForcedDisplay())
                {
                    RecordUtil.ftpPanel.rename();
                    return;
                }
                PathUtil.prepareEdit();
                RecordUtil.filePanels[currentPage.phase].rename();
                return;
            }
            if(optionCode == 24886)
            {
                RecordUtil.filePanels[currentPage.phase].showInfo();
                return;
            }
            if(optionCode == 24888)
            {
                RecordUtil.filePanels[currentPage.phase].openWith();
                return;
            }
            if(optionCode == 53260)
            {
                RecordUtil.filePanels[currentPage.phase].markNone();
                return;
            }
            if(optionCode == 53261)
            {
                RecordUtil.filePanels[currentPage.phase].invertMarks();
                return;
            }
            if(optionCode == 45077 || optionCode == 45078)
            {
                RecordUtil.ensureContentViewer();
                currentPage.commandPending = true;
                // Runs on the overlay when one is open, otherwise on the current page. The second
                // argument is true only for 45078.
                RecordUtil.contentViewer.showContent(overlay != null ? overlay : currentPage, optionCode == 45078, false, false);
                return;
            }
            if(optionCode == 53248)
            {
                restartLinkTooltip();
                RecordUtil.filePanels[currentPage.phase].reload();
                return;
            }
            if(optionCode == 53249)
            {
                currentAction = currentPage.page;
                RecordUtil.showMessageById(9);
                return;
            }
            if(optionCode == 53274 || optionCode == 53275)
            {
                // Only pages with cell data can run this command.
                if(currentPage.cellChars != null)
                {
                    RecordUtil.ensureContentViewer();
                    RecordUtil.contentViewer.showContent(currentPage, true, true, optionCode == 53274);
                }
                return;
            }
            if(optionCode == 53316)
            {
                RecordUtil.persistOption = !RecordUtil.persistOption;
                RecordUtil.saveExtraSettings(null);
                return;
            }
            if(optionCode == 45079)
            {
                currentAction = currentPage.page;
                RecordUtil.showMessageById(12);
                return;
            }
            if(optionCode == 45080)
            {
                RecordUtil.ensureContentViewer();
                RecordUtil.contentViewer.showImages();
                return;
            }
            if(optionCode == 28739)
            {
                PageLoader.cancelRequested = true;
                openItem(currentPage.page, false, true);
                return;
            }
            if(optionCode == 24889)
            {
                PathUtil.undoEdit();
                return;
            }
            if(optionCode == 24887)
            {
                if(!isForcedDisplay())
                {
                    RecordUtil.savedKeyboardText = RecordUtil.ftpPanel.focusedName;
                    currentPage.openOption(53262);
                    return;
                }
                PathUtil.prepareEdit();
                RecordUtil.defaults[currentPage.phase] = RecordUtil.filePanels[currentPage.phase].focusedName;
                RecordUtil.filePanels[currentPage.phase].edit();
                return;
            }
            if(optionCode == 43690)
            {
                RecordUtil.showMessageById(17);
                return;
            }
            if(optionCode == 43691)
            {
                RecordUtil.showMessageById(18);
                return;
            }
            if(optionCode == 61442)
            {
                restartLinkTooltip();
                RecordUtil.ftpPanel.reload();
                return;
            }
            if(optionCode == 61443)
            {
                RecordUtil.ftpPanel.showDetails();
                return;
            }
            if(optionCode == 61444)
            {
                RecordUtil.ftpPanel.open(true, false);
                return;
            }
            if(optionCode == 61453)
            {
                currentPage.navigate(currentPage.page.readString(currentPage.focusOffset), false, false, null, null, null);
                return;
            }
            if(optionCode == 61445)
            {
                RecordUtil.ftpPanel.openWith();
                return;
            }
            if(optionCode == 61451)
            {
                selectedIndex = selected;
                // A null pair or an empty address opens nothing.
                String address = currentPage.page.getItemPair(currentPage.focusOffset) != null ? currentPage.page.getItemPair(currentPage.focusOffset)[1] : null;
                if(selectedIndex != -1 && address != null && address.length() > 0)
                    currentPage.navigate(RecordUtil.optionKey(519), false, false, title, address, null);
                return;
            }
            if(optionCode == 57600)
            {
                RecordUtil.showMessageById(21);
                return;
            }
            if(optionCode == 57601)
            {
                RecordUtil.showMessageById(22);
                return;
            }
            if(optionCode == 24890)
            {
                // The widget source, the keyboard and a plain page each build the url from their
                // own state.
                if(isForcedDisplay())
                    Page.clipboard = RecordUtil.joinParts(RecordUtil.filePanels[currentPage.phase].getBaseDir(), RecordUtil.filePanels[currentPage.phase].focusedName);
                else
                if(currentPage.page.isKeyboard)
                    Page.clipboard = RecordUtil.joinParts(RecordUtil.accountName, RecordUtil.ftpPanel.focusedName);
                else
                    Page.clipboard = currentPage.page.sourceUrl;
                Page.copy(Page.clipboard, RecordUtil.enabledCheck);
                return;
            }
            if(optionCode == 57602)
            {
                if(isRemotePage())
                {
                    RecordUtil.ftpPanel.goRoot();
                    return;
                }
                RecordUtil.filePanels[currentPage.phase].goRoot();
                return;
            }
            if(optionCode == 57603)
            {
                if(isRemotePage())
                {
                    RecordUtil.ftpPanel.goUp();
                    return;
                }
                RecordUtil.filePanels[currentPage.phase].goUp();
                return;
            }
            if(optionCode == 53270)
            {
                RecordUtil.bookmarkText = "";
                // Pages forward by itemLimit. The bookmark text is cleared so the dialog lists
                // every entry.
                bookmarkManager.offset += RecordUtil.itemLimit;
                currentPage.openOption(53269);
                return;
            }
            if(optionCode == 53271)
            {
                RecordUtil.bookmarkText = "";
                bookmarkManager.offset -= RecordUtil.itemLimit;
                // Paging back is clamped at 0. With offset 10 and itemLimit 20, 10 - 20 = -10
                // becomes 0.
                bookmarkManager.offset = RecordUtil.maxInt(bookmarkManager.offset, 0);
                currentPage.openOption(53269);
                return;
            }
            if(optionCode == 45063)
            {
                // Uses the tab captured at the start, not one changed later in this call.
                if(keyboardTab)
                {
                    showMessage(61444);
                    return;
                }
                showMessage(84);
                return;
            }
            if(optionCode == 45094)
            {
                showShortcuts();
                return;
            }
            if(optionCode == 45057)
            {
                currentPage.openOption(65);
                return;
            }
            if(optionCode == 45065)
            {
                if(currentPage.page != null && !currentPage.page.isSpecialUrl())
                    currentPage.openOption(77);
                return;
            }
            if(optionCode == 45061)
            {
                if(currentPage.page != null && !currentPage.page.isSpecialUrl())
                    currentPage.openOption(90);
                return;
            }
            if(optionCode == 45062)
            {
                // Ignored while busy or locked. hasSelection makes the 21325 dialog above use the
                // full width.
                if(!menuOpen && !currentPage.isRequestActive())
                {
                    hasSelection = true;
                    showMessage(21325);
                }
                return;
            }
            if(optionCode == 45064)
            {
                if(currentPage.page != null && !currentPage.page.isSpecialUrl())
                    currentPage.openOption(28786);
                return;
            }
            if(optionCode == 45067)
            {
                // Order matters here: prepare first, then schedule, then set the flag that marks
                // the restart as pending.
                detachListeners();
                RecordUtil.gcAndPause();
                memoryBoxDue = true;
                return;
            }
            if(optionCode == 45070)
            {
                restorePaletteSnapshot();
                return;
            }
            if(optionCode == 45068)
            {
                // Does nothing while an overlay is open.
                if(activeOverlay != null)
                    return;
                reloading = false;
                // Set only for normal urls, or special urls whose content type starts with
                // "<imgs>", and never while an image is pending. The options dialog opens either
                // way.
                if(firstLoad = currentPage.page != null && (!currentPage.page.isSpecialUrl() || currentPage.page.isSpecialUrl() && currentPage.page.getRequestUrl() != null && currentPage.page.getRequestUrl().startsWith("<imgs>")) && !currentPage.page.hasPendingImage)
                    currentAction = currentPage.page;
                currentPage.openOption(513);
                return;
            }
            if(optionCode == 45075)
            {
                navigateByPosition();
                return;
            }
            if(optionCode == 45091)
            {
                // In mark mode with marked items, left and right move the mark. Otherwise they
                // switch views, and only when there is more than one.
                if(activeOverlay == null && pageStripShown && hasDeferredItems())
                {
                    moveSelection(false);
                    return;
                }
                if(activeOverlay == null && views.length > 1)
                    switchTab(activePanelIndex + 1);
                return;
            }
            if(optionCode == 45090)
            {
                if(activeOverlay == null && pageStripShown && hasDeferredItems())
                {
                    moveSelection(true);
                    return;
                }
                if(activeOverlay == null && views.length > 1)
                    switchTab(activePanelIndex - 1);
                return;
            }
            if(optionCode == 45092)
            {
                // Both flags take the toggled value.
                tabBarShown = BrowserCanvas.tabBarPinned = !BrowserCanvas.tabBarPinned;
                // saved at exit (saveSettings)
                RecordUtil.loading = true;
                repaint();
                return;
            }
            if(optionCode == 45076)
            {
                // The toggle runs inside the expression before the lookup, so the notice shows the
                // new state: entry 398 when on, 399 when off.
                showMessage(600, RecordUtil.getStringEntry(149 + ((RecordUtil.imageEnabled = !RecordUtil.imageEnabled) ? 249 : 250)), RecordUtil.getStringEntry(14));
                // saved at exit (writeSettings)
                RecordUtil.dataChanged = true;
                return;
            }
            if(optionCode == 45095)
            {
                handleKey(2, 0);
                return;
            }
            if(optionCode == 45096)
            {
                handleKey(1, 0);
                return;
            }
            if(optionCode == 45097)
            {
                handleKey(5, 0);
                return;
            }
            if(optionCode == 45098)
            {
                handleKey(6, 0);
                return;
            }
            if(optionCode == 45099)
            {
                handleKey(8, 0);
                return;
            }
            if(optionCode == 45100)
            {
                // Any value other than 2 becomes 2, so the mode only alternates between 1 and 2.
                RecordUtil.currentMode = RecordUtil.currentMode == 2 ? 1 : 2;
                // saved at exit (saveSettings)
                RecordUtil.loading = true;
                updateSoftCommands();
                return;
            }
            if(optionCode == 45101)
            {
                showMessage(600, RecordUtil.getStringEntry(149 + ((RecordUtil.extendedMode = !RecordUtil.extendedMode) ? 249 : 250)), RecordUtil.getStringEntry(381));
                return;
            }
            if(optionCode == 45060)
            {
                if(currentPage.page != null && RecordUtil.optionCode(currentPage.page.getRequestUrl()) != -1)
                    currentPage.selectedOption = RecordUtil.optionCode(currentPage.page.getRequestUrl());
                showMessage(27698);
                return;
            }
            if(optionCode == 45093)
            {
                rotateScreen();
                currentPage.scrollToStart();
                return;
            }
            if(optionCode == 45103)
            {
                // The task runs 50 ms later, after startStarMode has started.
                timer.schedule(new DelayedTask(22), 50L);
                startStarMode();
                return;
            }
            if(optionCode == 45108)
            {
                RecordUtil.fullScreen = !RecordUtil.fullScreen;
                // saved at exit (writeSettings)
                RecordUtil.dataChanged = true;
                updateSoftCommands();
                return;
            }
            // If the guard fails, 45104 falls through to later branches and then to the default
            // open.
            if(optionCode == 45104 && RecordUtil.defaultStorageType != 4 && RecordUtil.defaultStorageType != -1 && !isForcedDisplay() && !isRemotePage())
            {
                showMessage(600, RecordUtil.getStringEntry(149 + ((RecordUtil.useRecordStores = !RecordUtil.useRecordStores) ? 249 : 250)), RecordUtil.getStringEntry(385));
                // Split mode forces layout 4. Turning it off restores the base layout.
                RecordUtil.storageType = !RecordUtil.useRecordStores ? RecordUtil.defaultStorageType : 4;
                (RecordUtil.autofillValues = new String[2])[0] = "";
                RecordUtil.autofillValues[1] = "";
                // Both slots are cleared so they are rebuilt for the new layout.
                RecordUtil.filePanels[0] = null;
                RecordUtil.filePanels[1] = null;
                RecordUtil.fileBackends[0] = null;
                RecordUtil.fileBackends[1] = null;
                return;
            }
            if(optionCode == 45105)
            {
                // Increments, then takes the value mod 2, so the phase cycles between 0 and 1: 1
                // becomes 2, and 2 % 2 gives 0.
                currentPage.phase = (byte)(++currentPage.phase % 2);
                RecordUtil.showMessageById(currentPage.fileListMode);
                return;
            }
            if(optionCode == 45110)
            {
                showMessage(600, RecordUtil.getStringEntry(149 + ((RecordUtil.soundFx = !RecordUtil.soundFx) ? 249 : 250)), RecordUtil.getStringEntry(424));
                return;
            }
            if(optionCode == 45111)
            {
                showMessage(600, RecordUtil.getStringEntry(149 + ((RecordUtil.animated = !RecordUtil.animated) ? 249 : 250)), RecordUtil.getStringEntry(574));
                return;
            }
            if(optionCode == 45112)
            {
                // All four flags follow the one toggled value, so they never differ after this
                // command.
                boolean on = !RecordUtil.customColors;
                RecordUtil.customColors = on;
                RecordUtil.currentMatchHighlight = on;
                RecordUtil.customTextOn = on;
                RecordUtil.customBackground = on;
                showMessage(600, RecordUtil.getStringEntry(149 + (on ? 249 : 250)), RecordUtil.getStringEntry(656));
                // The page is refreshed so the new flag values take effect at once.
                if(currentPage != null)
                    currentPage.reload();
                return;
            }
            if(optionCode == 53280)
            {
                RecordUtil.setCurrentDisplay(new MediaScreen());
                return;
            }
            if(optionCode == 53287)
            {
                openSelectedItem();
                return;
            }
            if(optionCode == 53288)
            {
                RecordUtil.showMessageById(11);
                return;
            }
            if(optionCode == 53289)
            {
                RecordUtil.showMessageById(10);
                return;
            }
            if(optionCode == 53290)
            {
                savePaletteSnapshot(true);
                return;
            }
            if(optionCode == 53319)
            {
                // Only a page whose content type parses to 53318 can toggle the image view.
                if(currentPage != null && currentPage.page != null && RecordUtil.optionCode(currentPage.page.getRequestUrl()) == 53318)
                {
                    toggleDisplayMode();
                    repaint();
                }
                return;
            }
            // Default for any code not matched above, including -1. Opens url with the caller's
            // title and text.
            currentPage.navigate(url, false, true, title, text, null);
            return;
        }
    }

	private void showItemList() {
		// The list is shown only when there are at least two views.
		if (this.views != null && this.views.length > 1) {
			this.bookmarkList = new List(RecordUtil.getStringEntry(169), Choice.MULTIPLE);
			for (int i = 0; i < this.views.length; ++i) {
				String itemLabel;
				itemLabel = RecordUtil.getStringEntry(107);
				PageLoader loader;
				loader = null;
				if (this.views[i] != null && (loader = this.views[i].page) != null) {
					itemLabel = loader.getLabel(true);
				}
				Image img;
				if (loader != null && RecordUtil.isSpecialLink(loader.getRequestUrl())) {
					img = RecordUtil.icons[19];
				} else {
					img = this.getIconFor(loader, true);
				}
				this.bookmarkList.append(itemLabel, img);
			}
			this.bookmarkList.addCommand(commands[31]);
			this.bookmarkList.addCommand(commands[32]);
			this.bookmarkList.addCommand(commands[38]);
			this.bookmarkList.setCommandListener(this);
			RecordUtil.setCurrentDisplay(this.bookmarkList);
		}
	}

	private void commitSelection() {
		// platformUrl is used only while a call is pending and it is non-null.
		final boolean usePlatformUrl = this.currentPage.page.callPending && this.currentPage.page.platformUrl != null;
		RecordUtil.linkUrl = (this.isForcedDisplay() ? RecordUtil.joinParts(
						"file:///",
						RecordUtil.filePanels[this.currentPage.phase].getBaseDir(), RecordUtil.linkUrl)
				: (usePlatformUrl ? this.currentPage.page.platformUrl
						: RecordUtil.linkUrl));
		RecordUtil.setServerUrl(RecordUtil.getServerUrl(true));
		this.updateStatus();
	}

	// Moves to the slot matching the current scroll position.
	private void navigateByPosition() {
		// Scroll offsets may be negative; only the magnitude is compared.
		final int scrollPos = RecordUtil.absInt(this.currentPage.scrollOffset);
		if (this.currentPage.page != null
				&& this.currentPage.page.lineBottoms != null) {
			final int size = this.currentPage.page.lineCount;
			// This is checked before the height tests, so a match here always resets the slot.
			if (scrollPos == this.currentPage.page.contentHeight
					- this.currentPage.viewHeight) {
				this.currentPage.scrollToStart();
				return;
			}
			// At or past the last page's height, advance instead of focusing an item.
			if (size > 0 && scrollPos >= this.currentPage.page.lineBottoms[size - 1]) {
				this.currentPage.scrollToEnd();
				return;
			}
			if (size > 0 && scrollPos >= 0) {
				this.currentPage.focusItem(size);
				return;
			}
			if (size <= 0 && scrollPos >= 0) {
				this.currentPage.scrollToEnd();
			}
		}
	}

	private void openSelectedItem() {
		if (this.currentPage.page != null
				&& !this.currentPage.page.getRequestUrl().equals(RecordUtil.optionKey(17456))
				&& !this.currentPage.page.getRequestUrl().equals(RecordUtil.optionKey(17457))
				&& !this.currentPage.page.getRequestUrl().equals(RecordUtil.optionKey(17458))) {
			this.updateStatus();
			Settings.serverUrl = "";
			Settings.requestData = "";
			Settings.fileName = Settings.folder = null;
			final String url = this.currentPage.page.forceDisplay ? RecordUtil.joinParts(
					"file:///",
					RecordUtil.filePanels[this.currentPage.phase].getBaseDir(), RecordUtil.linkUrl)
					: RecordUtil.linkUrl;
			RecordUtil.linkUrl = url;
			this.showMessage(17457);
		}
	}

	// Turns the screen by 90 degrees, wrapping back to 0 at a full turn.
	private void rotateScreen() {
		int angle = BrowserCanvas.rotation;
		angle += 90;
		// From 270, adding 90 gives 360, which becomes 0. Other values only wrap if they land
		// exactly on 360.
		BrowserCanvas.rotation = ((angle == 360) ? 0 : angle);
		this.applyRotation();
		this.updateOffscreen();
		this.updateOffscreen();
	}

	private void restorePaletteSnapshot() {
		// Restore the palette from the snapshot first, because savePaletteSnapshot below replaces
		// colorIndexes with a fresh copy.
		RecordUtil.palette = RecordUtil.colorIndexes;
		RecordUtil.writePalette(null);
		this.savePaletteSnapshot(true);
		RecordUtil.updateColorRamps();
		BrowserCanvas.instance2.cancelKeyHold();
		BrowserCanvas.instance2.clearSelection();
		// The snapshot is dropped once it has been restored.
		RecordUtil.colorIndexes = null;
		this.showMessage(29508);
	}

	private void savePaletteSnapshot(final boolean recursive) {
		this.currentPage.focusIndex = -1;
		this.loadImages(recursive);
		this.clearSelection();
		// A separate array, so later edits to palette do not change the snapshot.
		RecordUtil.colorIndexes = new int[RecordUtil.palette.length];
		System.arraycopy(RecordUtil.palette, 0, RecordUtil.colorIndexes, 0, RecordUtil.palette.length);
		this.showMessage(17235);
	}

	private void openItem(final PageLoader loader, final boolean add, final boolean active) {
		// The transfer state is set to 1 only for added entries when auto-load is off.
		if (add && !Settings.autoLoad) {
			this.currentPage.transferState = 1;
		}
		if (active) {
			this.refreshTab(true, this.currentPage);
		}
		this.skipNextSlide = true;
		this.currentPage.closed = true;
		this.currentPage.navigate(loader.getRequestUrl(), false, false, null, RecordUtil.joinNames(loader.entries, null),
				null);
	}

	// Starts the '*' mode of handleKey without the key itself: the next digit opens a row, and
	// hold task 16 brings up the alert after 1500 ms.
	private void startStarMode() {
		this.starMode = true;
		this.refreshKeys(true);
		this.holdTask = new DelayedTask(16);
		this.timer.schedule(this.holdTask, 1500L);
	}

	// Page 118 is the key assignment list, the page the key picker returns to.
	private void showShortcuts() {
		this.showMessage(118);
	}

    /**
     * One dispatcher for every screen. It chooses first by the displayable that sent the command
     * and then by the command itself. Paths that do not return end in refreshBottomBar().
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // the command that follows a back on the right soft key is swallowed
        if (swallowNextCommand)
        {
            // The flag is cleared here, so at most one command is swallowed, and only one the
            // canvas sends: a screen shown since (the form-field editor) keeps its first command.
            swallowNextCommand = false;
            if (displayable == this) return;
        }
        // Setting the flag does not return, so this command is still handled. Only the one after
        // it is dropped.
        if (RecordUtil.backOnRightSoft && command == commands[4] && lastAction == -7)
        {
            swallowNextCommand = true;
        }
        // In soft key mode 2, leftSoftCommand and rightSoftCommand stand for whatever left and right
        // commands are currently set. They must be remapped before any comparison below.
        if (RecordUtil.currentMode == 2 && command == leftSoftCommand && leftCommand != null)
        {
            command = leftCommand;
        }
        else if (RecordUtil.currentMode == 2 && command == rightSoftCommand && rightCommand != null)
        {
            command = rightCommand;
        }
        // This returns before the flags below are reset, so commands[17] leaves every state
        // untouched.
        if (command == commands[17])
        {
            return;
        }
        // These flags are reset for every command that gets past this point.
        hashMode = false;
        starMode = false;
        pairPending = false;
        // loader is null when there is no tab or no page. id is then 0, which matches none of the
        // ids tested below.
        PageLoader loader = currentPage != null ? currentPage.page : null;
        int id = loader == null ? 0 : RecordUtil.optionCode(loader.getRequestUrl());
        // While an action runs in the current slot and back is intercepted, back on the canvas
        // only raises PathUtil.backPressed.
        if (displayable == this && overlay == null && hintShowing && command == commands[11]
                && RecordUtil.filePanels[currentPage.phase] != null)
        {
            PathUtil.backPressed = true;
            return;
        }

        // This is the tab list with multiple selection. commands[31] switches to the first
        // selected tab, and commands[38] closes every selected tab.
        if (displayable == bookmarkList)
        {
            boolean[] selected = new boolean[bookmarkList.size()];
            int selectedCount = bookmarkList.getSelectedFlags(selected);
            int closed = 0;
            // With nothing selected, any command but cancel leaves the list on screen.
            if (selectedCount > 0 && command != commands[32])
            {
                for (int i = 0; i < selected.length; i++)
                {
                    if (command == commands[31] && selected[i])
                    {
                        switchTab(i);
                        break;
                    }
                    if (command == commands[38] && views.length > 1 && selected[i])
                    {
                        // Each closed tab shifts later tabs down by one, so the index is reduced
                        // by the number already closed. Example: with tabs 1 and 3 selected, tab 1
                        // closes first and then slot 2 is closed, which held the former tab 3.
                        // views.length > 1 is checked on every pass, so the last remaining tab is
                        // never closed.
                        activePanelIndex = i - closed;
                        closeCurrentTab();
                        closed++;
                    }
                }
                RecordUtil.setCurrentDisplay(this);
                bookmarkList = null;
                return;
            }
            if (command == commands[32])
            {
                RecordUtil.setCurrentDisplay(this);
                // The list is dropped, so it is built again the next time it is opened.
                bookmarkList = null;
            }
            return;
        }

        if (displayable instanceof List && displayable == clipboardList)
        {
            int selectedIndex = ((List) displayable).getSelectedIndex();
            if (command == commands[31])
            {
                // -1 means no row is selected. The size check keeps the index within Page.clipboardHistory.
                if (selectedIndex != -1 && selectedIndex < Page.clipboardHistory.size() && returnEditor != null)
                {
                    Page.clipboard = (String) Page.clipboardHistory.elementAt(selectedIndex);
                    returnEditor.dropSelection();
                    removeMenuCommands(returnEditor);
                    addCommands(returnEditor, true);
                    clipboardList = null;
                    RecordUtil.setCurrentDisplay(returnEditor);
                    return;
                }
            }
            else
            {
                if (command == commands[35])
                {
                    if (selectedIndex != -1 && selectedIndex < Page.clipboardHistory.size())
                    {
                        Page.clipboardHistory.removeElementAt(selectedIndex);
                    }
                    // showClipboardList runs whether or not an entry was removed.
                    showClipboardList(returnEditor);
                    return;
                }
                if (command == commands[32])
                {
                    clipboardList = null;
                    RecordUtil.setCurrentDisplay(returnEditor);
                }
            }
            return;
        }

        if (displayable instanceof Page)
        {
            Page page = (Page) displayable;
            if (command == commands[18])
            {
                page.startSelection();
                // The menu commands are removed and added again, so they match the changed text or
                // clipboard.
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else if (command == commands[19])
            {
                page.dropSelection();
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else if (command == commands[20])
            {
                page.copySelection(RecordUtil.enabledCheck);
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else if (command == commands[21])
            {
                page.paste(RecordUtil.insertAtCursor);
                // With liveUpdate, the idle task runs at once on this thread instead of waiting
                // for its timer.
                if (RecordUtil.liveUpdate && titleTickerTask != null)
                {
                    titleTickerTask.run();
                }
            }
            else if (command == commands[22])
            {
                Page.clearClipboard();
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else
            {
                if (command == commands[23])
                {
                    showClipboardList(page);
                    return;
                }
                // Without the early return, the shared cancel branch further down runs. There a
                // Page counts as a TextBox, since the address form is cast to TextBox. That branch
                // shows the canvas and clears returnToCanvas.
                if (command == commands[11])
                {
                    page.dropSelection();
                    if (currentPage.returnToCanvas)
                    {
                        currentPage.returnToCanvas = false;
                        RecordUtil.setCurrentDisplay(this);
                        return;
                    }
                    returnEditor = null;
                }
                else
                {
                    if (command == commands[27])
                    {
                        page.moveToStart();
                        return;
                    }
                    if (command == commands[28])
                    {
                        page.moveToEnd();
                        return;
                    }
                    if (command == commands[30])
                    {
                        page.saveState();
                        String title = RecordUtil.getStringEntry(274);
                        String message = new StringBuffer(RecordUtil.getStringEntry(387)).append(page.fullText().length())
                                .append("\n\n").append(RecordUtil.getStringEntry(388)).append(page.lineNumber()).append('/')
                                .append(page.lineCount()).toString();
                        clearTabDirty(false, currentPage);
                        final Alert alert = new Alert(title, message, null, AlertType.INFO);
                        // -2 is Alert.FOREVER, so the alert stays until it is dismissed.
                        alert.setTimeout(Alert.FOREVER);
                        // the host's command menu queues its switch back to the editor before this call: show the notice after it
                        display.callSerially(new Runnable() { public void run() { showAlert(alert, page); } });
                        return;
                    }
                    if (command == commands[24])
                    {
                        openDirectoryFor(page);
                        return;
                    }
                    if (command == commands[45])
                    {
                        RecordUtil.setCurrentDisplay(new ColorDialog(0, RecordUtil.getStringEntry(215), page));
                        return;
                    }
                    if (command == commands[25])
                    {
                        page.jumpPage(true);
                        return;
                    }
                    if (command == commands[26])
                    {
                        page.jumpPage(false);
                        return;
                    }
                    if (command == commands[29])
                    {
                        page.saveState();
                        // returnEditor makes the number box send the chosen line back to this
                        // page.
                        returnEditor = page;
                        showNumberInput(1, page.lineNumber(), page.lineCount());
                        return;
                    }
                    if (command == commands[36])
                    {
                        if (!RecordUtil.skipSave)
                        {
                            page.saveState();
                        }
                        // The loader is kept in currentAction while tool 9 works on the copied text.
                        currentAction = currentPage.page;
                        currentPage.cellChars = page.content().toCharArray();
                        RecordUtil.showMessageById(9);
                        return;
                    }
                    if (command == commands[10] && RecordUtil.contentViewer != null
                            && page == RecordUtil.contentViewer.editor)
                    {
                        currentPage.formEditing = true;
                        if (!RecordUtil.skipSave)
                        {
                            page.saveState();
                        }
                        // rightCol -1 means the whole buffer is replaced by the page text.
                        if (currentPage.rightCol == -1)
                        {
                            currentPage.cellChars = page.content().toCharArray();
                        }
                        else
                        {
                            // splice the edited text into the buffer in place of the replaced part
                            String text = page.content();
                            // This is the length of the part being replaced. With singleLineEdit it
                            // runs from rightCol to getNextLineStart(). Otherwise it is editorPageSize
                            // chars, or fewer if the buffer ends sooner. Example: buffer 1000,
                            // offset 900, max 200 gives 100; buffer 5000, offset 900, max 200
                            // gives 200.
                            int replaced = RecordUtil.singleLineEdit ? currentPage.getNextLineStart() - currentPage.rightCol
                                    : currentPage.cellChars.length > currentPage.rightCol + RecordUtil.editorPageSize
                                            ? RecordUtil.editorPageSize
                                            : currentPage.cellChars.length - currentPage.rightCol;
                            // New length is old length minus replaced plus inserted text. Example:
                            // 5000 - 200 + 250 = 5050. The three copies fill the head, the new
                            // text and the tail in that order.
                            char[] buffer = new char[currentPage.cellChars.length - replaced + text.length()];
                            System.arraycopy(currentPage.cellChars, 0, buffer, 0, currentPage.rightCol);
                            System.arraycopy(text.toCharArray(), 0, buffer, currentPage.rightCol, text.length());
                            System.arraycopy(currentPage.cellChars, currentPage.rightCol + replaced, buffer,
                                    currentPage.rightCol + text.length(),
                                    currentPage.cellChars.length - currentPage.rightCol - replaced);
                            currentPage.cellChars = buffer;
                        }
                        // -1 means the next commit replaces the whole buffer. editCommitted is
                        // read again when a busy action of type 9 is cancelled.
                        currentPage.rightCol = -1;
                        currentPage.editCommitted = true;
                        showMessage(30323);
                        RecordUtil.setCurrentDisplay(this);
                        return;
                    }
                }
            }
        }
        else if (displayable == inputBox)
        {
            if (returnEditor != null)
            {
                if (command == commands[10])
                {
                    // Empty or non-numeric input goes to line 1.
                    returnEditor.gotoLine(RecordUtil.parseIntOrDefault(inputBox.getString(), 1));
                }
                inputBox = null;
                RecordUtil.setCurrentDisplay(returnEditor);
                return;
            }
            if (command == commands[10])
            {
                // The entered number, defaulting to 1, is joined to the option key with a "\0"
                // separator.
                RecordUtil.filePanels[currentPage.phase].goToPage(RecordUtil.joinParts(
                        RecordUtil.optionKey(29798), "\0",
                        String.valueOf(RecordUtil.parseIntOrDefault(inputBox.getString(), 1))));
            }
            inputBox = null;
            RecordUtil.setCurrentDisplay(this);
            return;
        }

        if (command == commands[42] && isRemotePage())
        {
            if (RecordUtil.ftpPanel.isPaused())
            {
                RecordUtil.ftpPanel.resume();
                return;
            }
            RecordUtil.ftpPanel.stop(true);
            return;
        }
        if (command == commands[42] && MediaManager.current != null)
        {
            // the page's own right soft key comes back when its sound closes (MediaPlayer.close)
            MediaManager.stopPlaying();
            // its own sound too, where it waits for the one stopped
            MediaManager.current.close();
            return;
        }
        if (command == commands[43] && isRemotePage())
        {
            RecordUtil.ftpPanel.stop(true);
            return;
        }
        if (command == commands[41])
        {
            currentPage.mediaState = 0;
            if (isRemotePage())
            {
                currentPage.goBack(false);
                return;
            }
            Settings.returnToList();
            return;
        }

        if (displayable instanceof ScreenFactory && ((ScreenFactory) displayable).targetPage != null)
        {
            ScreenFactory listScreen = (ScreenFactory) displayable;
            int selectedIndex = listScreen.getSelectedIndex();
            if (command == commands[31] || command == List.SELECT_COMMAND)
            {
                if (selectedIndex != -1 && selectedIndex < listScreen.items.size() && listScreen.targetPage != null)
                {
                    // When the list shows Page.clipboardHistory, a pick restores that saved text the same way
                    // the menu list does.
                    if (listScreen.items == Page.clipboardHistory)
                    {
                        Page.clipboard = (String) Page.clipboardHistory.elementAt(selectedIndex);
                        listScreen.targetPage.dropSelection();
                        removeMenuCommands(listScreen.targetPage);
                        addCommands(listScreen.targetPage, true);
                    }
                    else if (listScreen.insertMode)
                    {
                        listScreen.targetPage.insert((String) listScreen.items.elementAt(selectedIndex),
                                RecordUtil.insertAtCursor);
                    }
                    else
                    {
                        listScreen.targetPage.setString((String) listScreen.items.elementAt(selectedIndex));
                    }
                    RecordUtil.setCurrentDisplay(listScreen.targetPage);
                }
                return;
            }
            if (command == commands[35])
            {
                if (listScreen.size() != 0 && selectedIndex != -1)
                {
                    Vector items = listScreen.items;
                    try
                    {
                        // the first four server entries cannot be deleted
                        if (items == RecordUtil.serverList && selectedIndex > 3 || items != RecordUtil.serverList)
                        {
                            // The vector and the visible rows are removed at the same index, so
                            // they stay aligned. The store is then rewritten. Failures are
                            // swallowed, so the selection still moves.
                            listScreen.items.removeElementAt(selectedIndex);
                            listScreen.delete(selectedIndex);
                            PageLoader.save(null, listScreen.storeName, listScreen.items);
                        }
                    }
                    catch (Exception e) {}
                    ScreenFactory.selectAfterDelete(listScreen, selectedIndex);
                }
                return;
            }
            if (command == commands[32])
            {
                RecordUtil.setCurrentDisplay(((ScreenFactory) displayable).targetPage);
                return;
            }
        }

        if (command == commands[14])
        {
            // The casts require this command to be attached only to a Page.
            Vector history = ((Page) displayable).mode == 2 ? RecordUtil.serverList : RecordUtil.typedAddresses;
            int index = history.size();
            // The search runs from the end. index ends at -1 when no entry equals the current
            // text.
            while (--index >= 0 && !history.elementAt(index).equals(((Page) displayable).getString())) {}
            ScreenFactory.showList(6, history, (Page) displayable, ((Page) displayable).mode == 2 ? "srv" : "eu",
                    false, index, false, false, this);
        }
        else if (command == commands[23])
        {
            ScreenFactory.showList(496, Page.clipboardHistory, (Page) displayable, null, true, -1, false, true, this);
        }
        else if (command != commands[0] && command != commands[2])
        {
            if (command == commands[1])
            {
                // Key 8 goes to the first target that exists: the canvas in key mode, then the
                // open menu, then the current tab.
                if (RecordUtil.keyMode)
                {
                    handleKey(8, 0);
                }
                else if (activeOverlay != null)
                {
                    activeOverlay.handleAction(8, 0);
                }
                else if (loader != null)
                {
                    currentPage.handleAction(8, 0);
                }
            }
            else if (command != commands[7] && command != commands[9] || currentPage == null || loader == null)
            {
                if (command == commands[5])
                {
                    // commands[5] confirms whatever the page's action code asks for. Most paths
                    // refresh the tab before acting.
                    if (loader != null && currentPage != null)
                    {
                        if (loader.actionCode == 1)
                        {
                            refreshTab(true, currentPage);
                            // The clearing runs only when no tab is loading or busy. Otherwise
                            // the page is reloaded.
                            if (!hasLoadingTab() && !hasBusyTab())
                            {
                                clearAll();
                            }
                            else
                            {
                                currentPage.goBack(false);
                            }
                        }
                        else if (loader.actionCode == 2)
                        {
                            refreshTab(true, currentPage);
                            RecordUtil.filePanels[currentPage.phase].confirm();
                        }
                        else if (loader.actionCode == 3)
                        {
                            refreshTab(true, currentPage);
                            RecordUtil.ftpPanel.confirm();
                        }
                        else if (loader.actionCode == 4)
                        {
                            refreshTab(true, currentPage);
                            RecordUtil.removeEntry(selectedIndex);
                            showMessage(45058);
                        }
                        else if (loader.actionCode == 11)
                        {
                            if (chosenSavedPage != -1)
                            {
                                // When bookmarks are not synced, the entry is removed from the
                                // local list by position. Otherwise it is removed from the
                                // bookmark manager by link id. Both paths end with chosenSavedPage
                                // back at -1.
                                if (!RecordUtil.persistentSnapshots)
                                {
                                    refreshTab(true, currentPage);
                                    Vector entries;
                                    if ((entries = getSavedPages(currentPage)) != null && chosenSavedPage > -1
                                            && chosenSavedPage < entries.size())
                                    {
                                        entries.removeElementAt(chosenSavedPage);
                                    }
                                    currentPage.goBack(false);
                                    chosenSavedPage = -1;
                                    return;
                                }
                                if (bookmarkManager != null && loader.linkId != null)
                                {
                                    refreshTab(true, currentPage);
                                    // remove takes the entry out of entries as it deletes its record and writes the index
                                    bookmarkManager.remove(PathUtil.resolveId(loader.linkId));
                                    refreshOtherViews();
                                    currentPage.goBack(false);
                                    chosenSavedPage = -1;
                                    return;
                                }
                            }
                        }
                        else
                        {
                            if (loader.actionCode == 12 && bookmarkManager != null)
                            {
                                // Without a pending multi-selection, the page's own link is the
                                // one to delete.
                                if (!bookmarkManager.hasSelection && loader.linkId != null)
                                {
                                    bookmarkManager.select(loader.linkId);
                                }
                                refreshTab(true, currentPage);
                                while (!bookmarkManager.selection.isEmpty())
                                {
                                    String entry;
                                    if ((entry = (String) bookmarkManager.selection.firstElement()) != null)
                                    {
                                        // numbered entries carry an "n." prefix; an address typed in Go to
                                        // address is stored as "0/address" and kept whole
                                        if (Character.isDigit(entry.charAt(0)) && bookmarkManager.find(entry) == null)
                                        {
                                            entry = entry.substring(entry.indexOf('.') + 1);
                                        }
                                        bookmarkManager.remove(entry);
                                        bookmarkManager.selection.removeElementAt(0);
                                    }
                                    refreshOtherViews();
                                }
                                // This is always false here, since the loop only ends on an empty
                                // selection.
                                bookmarkManager.hasSelection = !bookmarkManager.selection.isEmpty();
                                currentPage.goBack(false);
                                return;
                            }
                            if (loader.actionCode == 5)
                            {
                                openItem(loader, false, true);
                                updateCommands();
                                // In private mode, the address history is emptied and its "eu"
                                // store, the one the history list uses, is deleted before going
                                // home.
                                if (RecordUtil.privateMode)
                                {
                                    if (RecordUtil.typedAddresses != null)
                                    {
                                        RecordUtil.typedAddresses.removeAllElements();
                                    }
                                    RecordUtil.deleteStore("eu");
                                }
                                if (RecordUtil.storageType == 4)
                                {
                                    RmsFileConnection.releaseCache();
                                }
                                if (RecordUtil.snapshotPages && RecordUtil.persistentSnapshots && bookmarkManager != null)
                                {
                                    bookmarkManager.flush();
                                    RecordUtil.saveBookmarks();
                                }
                                handleCommand(RecordUtil.homeUrl, null, null);
                            }
                            else if (loader.actionCode != 6 && loader.actionCode != 10)
                            {
                                if (loader.actionCode == 7)
                                {
                                    refreshTab(true, currentPage);
                                    RecordUtil.historyLog.removeElementAt(selectedIndex);
                                    RecordUtil.settingsDirty = true;
                                    // The settings are written at once, so the removed saved page
                                    // does not return.
                                    RecordUtil.saveSettings(null);
                                    showMessage(61446);
                                }
                                else if (loader.callPending)
                                {
                                    // pluginData is read before the reload and written back after
                                    // it, so the reload does not lose it.
                                    String pluginData = currentPage.page.pluginData;
                                    if (currentPage != null)
                                    {
                                        currentPage.goBack(false);
                                    }
                                    currentPage.page.pluginData = pluginData;
                                    DelayedTask task = new DelayedTask(7);
                                    task.abort = RecordUtil.pluginArgument;
                                    RecordUtil.startThread(task);
                                }
                                else if (loader.keepAlive)
                                {
                                    if (currentPage != null)
                                    {
                                        currentPage.goBack(false);
                                    }
                                    RecordUtil.startThread(new SmsSender(this, currentTitle, currentUrl, true));
                                }
                                else
                                {
                                    if (loader.actionCode == 8)
                                    {
                                        currentPage.formEditing = false;
                                        currentPage.savedFocus = 0;
                                        resetCurrentTab();
                                        return;
                                    }
                                    if (loader.actionCode == 9)
                                    {
                                        exitApp();
                                        return;
                                    }
                                    if (loader.actionCode == 13 || loader.actionCode == 14)
                                    {
                                        openItem(loader, false, true);
                                        clearTabDirty(false, currentPage);
                                        Settings.progressView.showProgress();
                                        return;
                                    }
                                    if (loader.actionCode == 15)
                                    {
                                        if (RecordUtil.selectedDownload >= 0
                                                && RecordUtil.selectedDownload < Settings.requests.size())
                                        {
                                            Settings.requests.removeElementAt(RecordUtil.selectedDownload);
                                            RecordUtil.taskListsChanged = true;
                                        }
                                        showMessage(17466);
                                        return;
                                    }
                                    if (loader.actionCode == 16)
                                    {
                                        Settings.requests.removeAllElements();
                                        RecordUtil.taskListsChanged = true;
                                        showMessage(17466);
                                        return;
                                    }
                                }
                            }
                            else
                            {
                                refreshTab(true, currentPage);
                                DirectoryModel directory;
                                // Action code 6 works on the local directory and 10 on the remote
                                // one. The entry at selectedIndex is deleted.
                                if (loader.actionCode == 6)
                                {
                                    directory = RecordUtil.bookmarkModel;
                                }
                                else
                                {
                                    directory = RecordUtil.templateModel;
                                }
                                directory.deleteEntry(selectedIndex);
                                if (directory == RecordUtil.bookmarkModel)
                                {
                                    RecordUtil.saveBookmarks();
                                }
                                else
                                {
                                    RecordUtil.saveTemplates();
                                }
                                showMessage(directory.rootId);
                            }
                        }
                    }
                }
                else if (command == commands[6] && currentPage != null)
                {
                    // loader was read from currentPage.page at the start, so both names here refer
                    // to the same action code.
                    firstLoad = false;
                    reloading = false;
                    if (currentPage.page != null)
                    {
                        if (currentPage.page.actionCode == 2)
                        {
                            RecordUtil.filePanels[currentPage.phase].cancel();
                        }
                        else if (currentPage.page.actionCode == 3)
                        {
                            RecordUtil.ftpPanel.openPanel(false, false);
                        }
                        else if (currentPage.page.actionCode != 5 && currentPage.page.actionCode != 4)
                        {
                            if (currentPage.page.actionCode == 6)
                            {
                                showMessage(97);
                            }
                            else if (currentPage.page.actionCode == 10)
                            {
                                showMessage(53265);
                            }
                            else if (loader.actionCode == 8)
                            {
                                showMessage(30323);
                                // This scrolls back to the focus saved when form editing was left.
                                if (currentPage.savedFocus > 0 && currentPage.page != null)
                                {
                                    currentPage.scrollTo(currentPage.page.findLineAt(currentPage.savedFocus));
                                }
                            }
                            else if (loader.actionCode == 11)
                            {
                                chosenSavedPage = -1;
                                currentPage.goBack(false);
                            }
                            else if (loader.actionCode == 12)
                            {
                                currentPage.goBack(false);
                            }
                            else if (currentPage.page.actionCode == 7)
                            {
                                showMessage(61446);
                            }
                            else if (loader.actionCode != 13 && loader.actionCode != 14)
                            {
                                if (loader.actionCode == 15 || loader.actionCode == 16)
                                {
                                    showMessage(17466);
                                    return;
                                }
                                currentPage.goBack(false);
                            }
                            else
                            {
                                Settings.progressView.showProgress();
                            }
                        }
                        else
                        {
                            showMessage(45058);
                        }
                    }
                }
                else if (command == commands[8] && loader != null)
                {
                    MenuItem item;
                    if ((item = currentPage.getItem(currentPage.focusOffset)) == null)
                    {
                        return;
                    }
                    String action = item.target;
                    // A field named "_s_" is the search field, and its value is remembered in
                    // RecordUtil.searchText.
                    if (item.name != null && item.name.equals("_s_"))
                    {
                        RecordUtil.searchText = item.value;
                    }
                    String query = RecordUtil.joinNames(loader.entries, item);
                    // An item without its own action is sent to the page's base URL.
                    currentPage.navigate(action == null ? loader.baseUrl : action, false, true, loader.baseUrl, query, null);
                }
                else if (command == commands[3] && currentPage != null)
                {
                    // Stop is ignored while loading is locked. The cleanup after the three
                    // branches runs on each of them, including the confirm prompt.
                    if (!sliding)
                    {
                        if (RecordUtil.confirmStop)
                        {
                            RecordUtil.pendingAction = 3;
                            RecordUtil.setCurrentDisplay(RecordUtil.screens);
                        }
                        else if (RecordUtil.optionCode(currentPage.page.getRequestUrl()) == 17462)
                        {
                            if (ListItem.current != null)
                            {
                                // The running request is marked idle with no start time before
                                // returning to the list.
                                ListItem.current.state = 0;
                                ListItem.current.startTime = -1L;
                            }
                            Settings.returnToList();
                        }
                        else
                        {
                            if (currentPage.selecting)
                            {
                                currentPage.setSelecting(false);
                            }
                            currentPage.cancelLoad(false);
                        }
                        barKeyFrozen = false;
                        refreshKeys(false);
                        stopIdleTimer();
                        updateCommands();
                    }
                }
                else if (command != commands[4] && command != commands[38]
                        && (command != commands[11] || !(displayable instanceof TextBox)))
                {
                    if (command == commands[13] && browser != null)
                    {
                        showMessage(522);
                        return;
                    }
                    // OK, list select and commands[15] go to the accept branch. Everything else is
                    // handled here.
                    if (command != commands[10] && command != List.SELECT_COMMAND && command != commands[15])
                    {
                        if (command == commands[11])
                        {
                            PageLoader.pendingIndex = -1;
                            PageLoader.pendingUrl = null;
                            PageLoader.pendingData = null;
                            if (id == 72)
                            {
                                RecordUtil.pendingAction = 4;
                            }
                            // A plain back runs only with no context menu, no bookmark state and
                            // no open picker.
                            if (loader != null && currentPage != null && !menuOpen && !hasSelection && !alertMode)
                            {
                                RecordUtil.lastLink = null;
                                int code = currentPage.page != null ? RecordUtil.optionCode(currentPage.page.getRequestUrl())
                                        : -1;
                                // Leaving a directory listing drops its selection.
                                if (currentPage.page != null && currentPage.page.localBrowse
                                        && RecordUtil.bookmarkModel != null)
                                {
                                    RecordUtil.bookmarkModel.hasPending = false;
                                    RecordUtil.bookmarkModel.copiedIndex = -1;
                                }
                                if (currentPage.page != null && currentPage.page.remoteBrowse
                                        && RecordUtil.templateModel != null)
                                {
                                    RecordUtil.templateModel.hasPending = false;
                                    RecordUtil.templateModel.copiedIndex = -1;
                                }
                                if (code == 53251)
                                {
                                    showMessage(30323);
                                    return;
                                }
                                if (code == 61449 || code == 61450)
                                {
                                    showMessage(61446);
                                    return;
                                }
                                RecordUtil.contextOpen = false;
                                if (loader.isDialog)
                                {
                                    PathUtil.clearFocus();
                                    showMessage(26189);
                                    return;
                                }
                                if (code == 17458 || code == 17457)
                                {
                                    currentPage.mediaState = 0;
                                    // The settings list screen is kept only while a transfer is
                                    // running.
                                    if (!hasSpecialTabState())
                                    {
                                        Settings.progressView = null;
                                    }
                                }
                                if (PageLoader.settingsChanged)
                                {
                                    PageLoader.settingsChanged = false;
                                    // Switching the clock off and on again restarts it with the
                                    // changed settings, and the layout is rebuilt for them.
                                    setClock(false);
                                    setClock(true);
                                    initLayout();
                                }
                                // Code 117 drops the camera and its cached encodings and icon.
                                if (code == 117)
                                {
                                    CameraCapture.reset();
                                    snapshotEncodings = null;
                                    RecordUtil.icons2[2] = null;
                                    if (camera != null)
                                    {
                                        camera.dispose();
                                        camera = null;
                                    }
                                    RecordUtil.setCurrentDisplay(this);
                                    // back to the form (cache), with its own soft keys
                                    currentPage.goBack(false);
                                    updateCommands();
                                    return;
                                }
                                if (code == 17235)
                                {
                                    showMessage(29508);
                                    return;
                                }
                                // With several tabs, back reloads the current tab. Otherwise the
                                // start page opens.
                                if (RecordUtil.tabsEnabled && RecordUtil.multiTab)
                                {
                                    currentPage.goBack(false);
                                }
                                else
                                {
                                    showMainMenu();
                                }
                            }
                            else if (alertMode)
                            {
                                starMode = false;
                                hashMode = false;
                                // Backing out of the picker discards the picked value.
                                pickedKey = -1;
                                pickedSecondKey = -1;
                                refreshView();
                            }
                            else if (!menuOpen && !hasSelection)
                            {
                                RecordUtil.setCurrentDisplay(this);
                            }
                            else
                            {
                                resetInteraction();
                            }
                        }
                        else if (command == commands[12])
                        {
                            if (addressForm != null && display != null && display.getCurrent() == addressForm)
                            {
                                addressForm.setString("www.");
                            }
                            else if (displayable instanceof Page)
                            {
                                ((Page) displayable).clearAll();
                                if (RecordUtil.liveUpdate && titleTickerTask != null)
                                {
                                    titleTickerTask.run();
                                }
                            }
                            else if (displayable instanceof TextBox)
                            {
                                ((TextBox) displayable).setString("");
                            }
                        }
                        else if (command == commands[39] && currentPage != null && currentPage.page != null)
                        {
                            if (overlay != null)
                            {
                                // With an overlay, its title and text are copied. Otherwise the
                                // running action's title, the media title or the page title is
                                // copied.
                                Page.clipboard = RecordUtil.joinParts(alertTitle, "\n", alertText);
                                refreshView();
                            }
                            else
                            {
                                clearTabDirty(false, currentPage);
                                if (isBusy())
                                {
                                    Page.clipboard = RecordUtil.joinParts(
                                            RecordUtil.filePanels[currentPage.phase].getBaseDir(),
                                            RecordUtil.filePanels[currentPage.phase].focusedName);
                                }
                                else if (isRemotePage())
                                {
                                    Page.clipboard = RecordUtil.joinParts(RecordUtil.accountName,
                                            RecordUtil.ftpPanel.focusedName);
                                }
                                else
                                {
                                    Page.clipboard = currentPage.page.pageTitle;
                                }
                            }
                            Page.copy(Page.clipboard, RecordUtil.enabledCheck);
                        }
                        else
                        {
                            if (command == commands[44])
                            {
                                ((TextBox) displayable).setString(RecordUtil.joinParts(RecordUtil.getStringEntry(332), "..."));
                                currentPage.readingCookies = true;
                                String url;
                                int slash = (url = RecordUtil.urlEncode(PageLoader.stripParam(
                                        RecordUtil.joinNames(currentPage.page.entries, null), "U"), true, false))
                                        .indexOf('/', UrlUtil.hasScheme(url) ? 7 : 0);
                                // This loads a javascript: URL that writes document.cookie into an
                                // input field named cookie, resolved against the page's base.
                                // readingCookies marks the tab for that load.
                                currentPage.navigate(
                                        "javascript:document.write(\"<input type='text' name='cookie' value='\")+document.write(document.cookie)+document.write(\"'>\")",
                                        true, false,
                                        RecordUtil.stripPrefix(url.substring(0, slash != -1 ? slash + 1 : url.length())),
                                        null, null);
                                return;
                            }
                            // Dialog results are yes 0, OK 1, no 2 and cancel 3.
                            if (command == cancelCommand)
                            {
                                setConfirmResult(0);
                                return;
                            }
                            if (command == okCommand)
                            {
                                if (displayable instanceof TextBox)
                                {
                                    pendingUrl = ((TextBox) displayable).getString();
                                    // On the unlock prompt, only a matching password unlocks. The
                                    // canvas is shown either way.
                                    if (keysLocked && RecordUtil.unlockRequired)
                                    {
                                        if (pendingUrl != null && pendingUrl.equals(RecordUtil.password))
                                        {
                                            toggleKeyLock();
                                        }
                                        RecordUtil.setCurrentDisplay(this);
                                        return;
                                    }
                                    // At startup lock, a wrong or missing password exits the app.
                                    if (RecordUtil.startupLock)
                                    {
                                        if (pendingUrl != null && pendingUrl.equals(RecordUtil.password))
                                        {
                                            RecordUtil.setCurrentDisplay(this);
                                            return;
                                        }
                                        exitApp();
                                        return;
                                    }
                                }
                                setConfirmResult(1);
                                return;
                            }
                            if (command == alertYes)
                            {
                                setConfirmResult(2);
                                return;
                            }
                            if (command == alertNo)
                            {
                                // Cancel on the unlock prompt returns to the canvas still locked.
                                if (displayable instanceof TextBox && keysLocked && RecordUtil.unlockRequired)
                                {
                                    RecordUtil.setCurrentDisplay(this);
                                    return;
                                }
                                setConfirmResult(3);
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (overlay != null)
                        {
                            if (alertMode && compact)
                            {
                                // The two halves are packed into one int, high in the upper 16
                                // bits. Example: high 2, low 5 gives 0x20005 = 131077.
                                int value = pickedKey << 16 | pickedSecondKey;
                                String link;
                                if (currentPage.openSelect != null
                                        && (link = currentPage.page.readString(currentPage.focusOffset)).startsWith("fcb://"))
                                {
                                    StringBuffer buffer = new StringBuffer();
                                    int index = currentPage.openSelect.values.length;
                                    // clear every other option that already holds this value
                                    while (--index >= 0)
                                    {
                                        // A value may be held by only one option. Any other option
                                        // holding it is reset to 0 and relabelled.
                                        if (Integer.parseInt(currentPage.openSelect.values[index]) == value)
                                        {
                                            currentPage.openSelect.options[index] = buffer.append(index + 1)
                                                    .append(':')
                                                    .append(RecordUtil.getStringEntry(
                                                            RecordUtil.labelIds[index + RecordUtil.labelOffset]))
                                                    .append('/').append(RecordUtil.getStringEntry(97)).toString();
                                            currentPage.openSelect.values[index] = String.valueOf(0);
                                            if ("hk1".equals(currentPage.openSelect.name))
                                            {
                                                RecordUtil.keyTable[index] = 0;
                                            }
                                            buffer.setLength(0);
                                        }
                                    }
                                    int start = link.indexOf("//") + 2;
                                    int lastSlash = link.lastIndexOf('/');
                                    Integer.parseInt(link.substring(start, lastSlash));
                                    int slot;
                                    // Slot 57 stores only the high half of the picked value.
                                    if ((slot = Integer.parseInt(link.substring(lastSlash + 1))) == 57)
                                    {
                                        value = pickedKey << 16;
                                    }
                                    String[] names = keyLabels(value, true);
                                    currentPage.openSelect.options[slot] = buffer.append(slot + 1).append(':')
                                            .append(RecordUtil.getStringEntry(RecordUtil.labelIds[slot + RecordUtil.labelOffset]))
                                            .append('/').append(names[0]).append(names[1]).toString();
                                    currentPage.openSelect.values[slot] = String.valueOf(value);
                                    if ("hk1".equals(currentPage.openSelect.name))
                                    {
                                        RecordUtil.keyTable[slot] = value;
                                        RecordUtil.saveHotkeys(null);
                                    }
                                    currentPage.openSelect.update();
                                    // Checked flags go back to the saved state, and then only the
                                    // edited slot is marked.
                                    currentPage.openSelect.checked = currentPage.openSelect.selected;
                                    currentPage.openSelect.checked[slot] = true;
                                    showMessage(118);
                                }
                                pickedKey = 0;
                                pickedSecondKey = 0;
                            }
                            refreshView();
                            return;
                        }
                        if (id == 72)
                        {
                            RecordUtil.startThread(new DelayedTask(9));
                        }
                        else if (id == 80)
                        {
                            if (RecordUtil.tabsEnabled && RecordUtil.multiTab)
                            {
                                showMessage(29509);
                            }
                            else
                            {
                                showMainMenu();
                            }
                        }
                        else if (loader != null && currentPage.openSelect != null
                                && currentPage.openSelect.selected != null && loader.entries != null && id == 118)
                        {
                            // Only a modified item is submitted. Its checked flags become the new
                            // saved state, and the cut label is cleared along with the change.
                            if (currentPage.openSelect.modified)
                            {
                                MenuItem item = currentPage.openSelect;
                                currentPage.openSelect = null;
                                item.selected = item.checked;
                                item.cachedLabel = null;
                                RecordUtil.submitForm(item, loader);
                            }
                            currentPage.goBack(false);
                        }
                        else if (displayable instanceof Page && currentPage != null)
                        {
                            if (displayable == addressForm)
                            {
                                String address;
                                if (!(address = ((TextBox) displayable).getString().trim()).equals("www.")
                                        && address.length() >= 4)
                                {
                                    if (RecordUtil.typedAddresses == null)
                                    {
                                        RecordUtil.typedAddresses = new Vector<>();
                                    }
                                    // The history holds at most 31 entries. At 31 the oldest is
                                    // dropped before the new one goes in. An address already
                                    // present is moved to the front instead of being added twice.
                                    if (RecordUtil.typedAddresses.size() > 30)
                                    {
                                        RecordUtil.typedAddresses.removeElement(RecordUtil.typedAddresses.lastElement());
                                    }
                                    if (RecordUtil.typedAddresses.contains(address))
                                    {
                                        RecordUtil.typedAddresses.removeElement(address);
                                    }
                                    RecordUtil.typedAddresses.insertElementAt(address, 0);
                                    RecordUtil.saveTypedAddresses();
                                    // The address item is taken once, from the first item of a
                                    // page with an address field.
                                    if (currentPage != null && currentPage.page != null && currentPage.page.hasAddressField
                                            && addressItem == null)
                                    {
                                        addressItem = currentPage.page.entries[0];
                                    }
                                    if (addressItem != null)
                                    {
                                        addressItem.value = address;
                                        addressItem.cachedLabel = null;
                                    }
                                    handleCommand(RecordUtil.joinParts("0/", address), null, null);
                                }
                                // With confirmSaved, a short alert is shown before returning to
                                // the canvas.
                                if (RecordUtil.confirmSaved)
                                {
                                    Alert alert = new Alert(RecordUtil.appName, RecordUtil.getStringEntry(22), null,
                                            AlertType.INFO);
                                    alert.setTimeout(50);
                                    display.setCurrent(alert, this);
                                    return;
                                }
                            }
                            else
                            {
                                Page page;
                                if ((page = (Page) displayable) == null || page.formItem == null)
                                {
                                    return;
                                }
                                page.formItem.value = page.content();
                                if (page.formItem.name != null && page.formItem.name.equals("_s_"))
                                {
                                    RecordUtil.searchText = page.formItem.value;
                                }
                                page.formItem.cachedLabel = null;
                                if (page.formItem.target != null && page.formItem.target.startsWith("search:///"))
                                {
                                    String action = page.formItem.target;
                                    searchItem = page.formItem;
                                    String query = RecordUtil.joinNames(new MenuItem[]{searchItem}, null);
                                    int engine;
                                    String postData;
                                    // When the action names no engine, the default source is
                                    // posted. Otherwise the engine entry without its first 7 chars
                                    // is posted.
                                    if ((engine = RecordUtil.parseIndex(action)) == -1)
                                    {
                                        postData = RecordUtil.joinParts(query, "&source=", RecordUtil.defaultSource);
                                    }
                                    else
                                    {
                                        postData = RecordUtil.joinParts(query, "&source=",
                                                ((String) RecordUtil.searchEngineField(engine, 0)).substring(7));
                                    }
                                    currentPage.navigate("search:///", false, true, null, postData, null);
                                }
                                // With confirmSaved, the submit below is skipped, and delayed task
                                // 4 receives the page after 50 ms.
                                if (RecordUtil.confirmSaved)
                                {
                                    Alert alert = new Alert(RecordUtil.appName, RecordUtil.getStringEntry(22), null,
                                            AlertType.INFO);
                                    alert.setTimeout(100);
                                    display.setCurrent(alert, this);
                                    DelayedTask task = new DelayedTask(4);
                                    task.form = page;
                                    timer.schedule(task, 50L);
                                    return;
                                }
                                RecordUtil.submitForm(page.formItem, loader);
                            }
                        }
                        else if (loader != null && loader.hasForm)
                        {
                            if (id == 117)
                            {
                                // With no photo taken yet, task 15 is started. Otherwise the
                                // photo is posted through the upload field.
                                if (camera != null && camera.snapshot == null)
                                {
                                    RecordUtil.startThread(new DelayedTask(15));
                                }
                                else
                                {
                                    if (camera != null)
                                    {
                                        currentPage.searchForm.data = camera.snapshot;
                                        currentPage.searchForm.value = RecordUtil.getStringEntry(124);
                                        currentPage.searchForm.cachedLabel = null;
                                    }
                                    if (currentPage.searchForm.target != null)
                                    {
                                        // the whole form goes, as its submit sends it; the page the
                                        // camera would return to is done with
                                        MenuItem[] fields = currentPage.cache != null ? currentPage.cache.entries : new MenuItem[]{currentPage.searchForm};
                                        currentPage.cache = null;
                                        currentPage.navigate(currentPage.searchForm.target, false, true, loader.baseUrl,
                                                RecordUtil.joinNames(fields, currentPage.searchForm), RecordUtil.buildSerialized(fields));
                                    }
                                    else
                                    {
                                        currentPage.goBack(true);
                                    }
                                    camera = null;
                                    snapshotEncodings = null;
                                    RecordUtil.icons2[2] = null;
                                }
                            }
                            else
                            {
                                currentPage.goBack(true);
                            }
                        }
                        // Every accept path that reaches this point puts back full screen and
                        // shows the canvas.
                        if (RecordUtil.fullscreen)
                        {
                            setFullScreenMode(true);
                        }
                        if (display != null)
                        {
                            display.setCurrent(this);
                        }
                    }
                }
                else
                {
                    if (currentPage != null && currentPage.openSelect != null)
                    {
                        // Unaccepted option changes are discarded by restoring the saved checked
                        // flags.
                        currentPage.openSelect.checked = currentPage.openSelect.selected;
                        currentPage.openSelect = null;
                    }
                    if (overlay != null)
                    {
                        refreshView();
                    }
                    else if (displayable instanceof TextBox)
                    {
                        RecordUtil.setCurrentDisplay(this);
                        if (RecordUtil.contentViewer != null)
                        {
                            RecordUtil.contentViewer.editor = null;
                        }
                        currentPage.returnToCanvas = false;
                    }
                    else if (displayable instanceof ScreenFactory && ((ScreenFactory) displayable).targetPage != null)
                    {
                        RecordUtil.setCurrentDisplay(((ScreenFactory) displayable).targetPage);
                    }
                    else if (currentPage != null)
                    {
                        int code;
                        // A popup opened from the remote directory puts the previous view back in
                        // its slot and returns to the directory's screen.
                        if ((code = currentPage.page != null ? RecordUtil.optionCode(currentPage.page.getRequestUrl()) : -1) == 53265
                                && RecordUtil.templateModel != null && RecordUtil.templateModel.listener != null)
                        {
                            views[currentPage.slotIndex] = currentPage = directoryView.previousView;
                            directoryView = null;
                            RecordUtil.setCurrentDisplay(RecordUtil.templateModel.listener);
                            RecordUtil.templateModel.listener = null;
                            return;
                        }
                        if (code == 53265 && directoryView.previousView != null && directoryView.previousView.restoreOnBack)
                        {
                            // restoreOnBack is cleared here, so it applies only to one back.
                            directoryView.previousView.restoreOnBack = false;
                            views[currentPage.slotIndex] = currentPage = directoryView.previousView;
                            directoryView = null;
                            views[currentPage.slotIndex].reload();
                            return;
                        }
                        if (code == 17466)
                        {
                            showMessage(17458);
                            return;
                        }
                        if (code == 53296)
                        {
                            showMessage(53302);
                            return;
                        }
                        if (code == 53297)
                        {
                            showMessage(17466);
                            return;
                        }
                        if (isBusy())
                        {
                            PathUtil.clearFocus();
                            currentAction = null;
                            RecordUtil.activeActionIndex = -1;
                            // editCommitted is cleared for every type, and type 9 sets it again
                            // when it was set.
                            boolean committed = currentPage.editCommitted;
                            currentPage.editCommitted = false;
                            currentPage.page.isDialog = false;
                            int type;
                            if ((type = currentPage.actionType) == 1)
                            {
                                showMessage(17458);
                                return;
                            }
                            if (type == 8)
                            {
                                Settings.open(null);
                                return;
                            }
                            if (type == 20)
                            {
                                showMessage(61450);
                                return;
                            }
                            if (type == 23 || type == 24)
                            {
                                showMessage(17466);
                                RecordUtil.filePanels[currentPage.phase] = null;
                                RecordUtil.fileBackends[currentPage.phase] = null;
                                return;
                            }
                            if (type == 12)
                            {
                                if (RecordUtil.contentViewer != null && RecordUtil.contentViewer.imageList != null)
                                {
                                    RecordUtil.setCurrentDisplay(RecordUtil.contentViewer.imageList);
                                }
                                RecordUtil.filePanels[currentPage.phase] = null;
                                currentPage.goBack(false);
                                return;
                            }
                            if (type == 13 || type == 14)
                            {
                                currentPage.goBack(false);
                                showMessage(53265);
                                RecordUtil.filePanels[currentPage.phase] = null;
                                return;
                            }
                            if (type == 9)
                            {
                                if (committed)
                                {
                                    currentPage.editCommitted = true;
                                    showMessage(30323);
                                    return;
                                }
                                if (RecordUtil.contentViewer != null && RecordUtil.contentViewer.editor != null)
                                {
                                    RecordUtil.setCurrentDisplay(RecordUtil.contentViewer.editor);
                                }
                                returnEditor = null;
                                RecordUtil.filePanels[currentPage.phase] = null;
                                currentPage.goBack(false);
                                return;
                            }
                            if (type == 15)
                            {
                                RecordUtil.filePanels[currentPage.phase] = null;
                                showMessage(29518);
                                return;
                            }
                            if (type == 25)
                            {
                                RecordUtil.filePanels[currentPage.phase] = null;
                                showMessage(29508);
                                return;
                            }
                            if (type == 26)
                            {
                                RecordUtil.filePanels[currentPage.phase] = null;
                                showMessage(29508);
                                return;
                            }
                            if (type == 11 || type == 10)
                            {
                                currentPage.goBack(false);
                                showMessage(17235);
                                RecordUtil.filePanels[currentPage.phase] = null;
                                RecordUtil.fileBackends[currentPage.phase] = null;
                                return;
                            }
                            // Any other busy type, when the file panel's own page is left, clears
                            // both slot arrays and falls through to the reload; a page opened from
                            // the panel goes back to the panel's folder.
                            if (isForcedDisplay())
                            {
                                RecordUtil.filePanels[currentPage.phase] = null;
                                RecordUtil.fileBackends[currentPage.phase] = null;
                            }
                        }
                        else
                        {
                            if (code == 17462)
                            {
                                showMessage(17458);
                                return;
                            }
                            if (code == 29811 || code == 30323)
                            {
                                if (currentPage.formEditing)
                                {
                                    // With no focused item, the page's own focus index is saved.
                                    currentPage.savedFocus = currentPage.focusOffset >= 0 ? currentPage.focusOffset
                                            : currentPage.page.focusIndex;
                                    showMessage(521);
                                    return;
                                }
                                resetCurrentTab();
                                return;
                            }
                        }
                        currentPage.goBack(false);
                    }
                }
            }
            else
            {
                boolean countHistory = true;
                // feed refreshes do not add a history step
                if (RecordUtil.urlDecode(loader.getRequestUrl()).startsWith("feed:rf"))
                {
                    // The history step is undone on both counters, and openItem is told not to
                    // count it.
                    currentPage.historyIndex--;
                    currentPage.cursorX--;
                    countHistory = false;
                }
                openItem(loader, false, countHistory);
            }
        }
        else if (!menuOpen && !hasSelection)
        {
            int code = -1;
            if (loader != null)
            {
                code = RecordUtil.optionCode(loader.getRequestUrl());
            }
            // pick the context menu that fits the current page
            int menuId = 256;
            if (code == 45058)
            {
                menuId = 259;
            }
            else if (code != 26189 && code != 61441)
            {
                if (code == 61446)
                {
                    menuId = 61447;
                }
                else if (code != 17457 && code != 17458)
                {
                    if (code == 17456)
                    {
                        menuId = 304;
                    }
                    else if (code != 29811 && code != 30323)
                    {
                        if (loader.callPending)
                        {
                            menuId = 260;
                        }
                        else if (!loader.localBrowse && !loader.remoteBrowse)
                        {
                            if (code == 77)
                            {
                                menuId = 298;
                            }
                            else if (code == 17466)
                            {
                                menuId = 305;
                            }
                            else if (code == 53269)
                            {
                                menuId = 297;
                            }
                            else if (code == 17235)
                            {
                                menuId = 303;
                            }
                        }
                        else
                        {
                            menuId = 257;
                        }
                    }
                    else
                    {
                        menuId = 262;
                    }
                }
                else
                {
                    menuId = 261;
                }
            }
            else
            {
                menuId = 258;
            }
            // menuOpen makes the next command that matches nothing close this menu through the
            // back at the final else.
            menuOpen = true;
            // activeOverlay points at the menu, so commands[1] sends key 8 to the menu rather than
            // to the tab.
            activeOverlay = menuPane = new RecordUtil(getRotatedWidth() - RecordUtil.scrollbarWidth, 80, 2,
                    getRotatedHeight() - 82 - barHeight, 8, 8, true, activePanelIndex);
            menuPane.openOption(menuId);
            // The right soft key becomes back while the menu is open.
            rightCommand = commands[11];
        }
        else
        {
            // Recursion ends after one level. commands[11] is always handled above, by the back
            // branch or by the shared cancel branch, and never reaches this else. With
            // menuOpen or hasSelection set, that back resets the interaction, and
            // refreshBottomBar() runs once inside and once here.
            commandAction(commands[11], displayable);
        }
        // This runs after every path that did not return early.
        refreshBottomBar();
    }

	private void exitApp() {
		// State is persisted before the MIDlet is destroyed and the platform notified.
		RecordUtil.persistState(true, false);
		this.browser.destroyApp(true);
		this.browser.notifyDestroyed();
	}

	public final void clearSelection() {
		// The main panel is restored only when a menu, selection or pending action is active. The
		// fields are cleared in every case.
		if(this.menuOpen || this.hasSelection || this.longPressed) {
			this.resetInteraction();
			this.showMainPanel();
		}

		this.menuPane = null;
		this.submenuPane = null;
		this.hasSelection = false;
		this.longPressed = false;
	}

	public final void detachListeners() {
		try {
			// Drops image and text references from every view entry. Any exception stops the pass
			// silently.
			for(int i = 0; i < this.views.length; ++i) {
				Vector entries = getSavedPages(this.views[i]);

				for(int j = 0; entries != null && j < entries.size(); ++j) {
					Object entry;
					if((entry = entries.elementAt(j)) != null) {
						if(entry instanceof PageLoader) {
							((PageLoader)entry).iconImage = null;
							((PageLoader)entry).logo = null;
						} else if(entry instanceof PageSnapshot) {
							((PageSnapshot)entry).iconImage = null;
							((PageSnapshot)entry).logo = null;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final void hideNotify() {
		// Clearing the key state on hide keeps a key that was down when the canvas lost focus from
		// staying pressed.
		this.clearKeys();
	}

	/**
	 * Builds the translucent shadow strips drawn under bars.
	 */
	private void createShadows() {
		int width = getRotatedWidth();
		if(RecordUtil.deviceType == 3) {
			int size;
			int[] whiteData = new int[size = width * 10];
			for(int i = 0; i < size; ++i) {
				whiteData[i] = -1;
			}

			RecordUtil.createRgbImage(whiteData, width, 10, false);
		}

		// Four rows of black whose ARGB alpha falls from 0xB3 to 0x73, 0x33 and 0x1A, giving a
		// shadow that fades downward.
		int[] bgImageData = new int[width << 2];
		for(int i = 0; i < width; ++i) {
			bgImageData[i] = -1291845632;
			bgImageData[i + width] = 1929379840;
			bgImageData[i + (width << 1)] = 855638016;
			bgImageData[i + width * 3] = 436207616;
		}

		this.bgImage = RecordUtil.createRgbImage(bgImageData, width, 4, true);
		int[] lineData = new int[width];
		for(int i = 0; i < width; ++i) {
			lineData[i] = 1929379840;
		}

		this.backImage = RecordUtil.createRgbImage(lineData, width, 1, true);
	}

	public final void refreshView() {
		this.overlay = null;
		// the notice is gone: the next page swap is no longer under an alert (see slidePage)
		this.skipNextSlide = false;
		this.currentPage.needsRepaint = true;
		if(this.alertMode) {
			this.alertMode = false;
			this.compact = false;
			this.overlayBackdrop = null;
			this.refreshKeys(false);
		}

		this.updateCommands();
		if(RecordUtil.currentMode == 2) {
			this.updateSoftCommands();
		}

		this.repaint();
	}

	public final void renderOffscreen() {
		if(this.backBuffer == null) {
			return;
		}

		// These flags mark an offscreen paint in progress. Because the exception is caught, they
		// are always cleared again afterwards.
		this.offscreenPaint = true;
		RecordUtil.scrollLocked = true;

		try {
			this.paint(this.backBuffer.getGraphics());
		} catch (Exception e) {
			this.clearOtherCaches((PageLoader)null, false);
		}

		RecordUtil.scrollLocked = false;
		this.offscreenPaint = false;
	}

	/**
	 * Runs one start-up step per call and re-schedules itself until all steps are done.
	 */
	public final void run() {
		try {
			switch(RecordUtil.textOffset) {
				case 0:
					RecordUtil.bookmarkModel = null;
					RecordUtil.templateModel = null;
					RecordUtil.searchEngines = null;
					RecordUtil.visitedPages = null;
					RecordUtil.typedAddresses = null;
					Settings.init();
					RecordUtil.plainBitmapFont = null;
					RecordUtil.boldBitmapFont = null;
					RecordUtil.initBitmapFonts();
					this.initTabs();
					// typedAddresses is never left null after this step; an empty Vector stands in when
					// nothing is loaded.
					if((RecordUtil.typedAddresses = PageLoader.load(null, true, "eu", 0)) == null) {
						RecordUtil.typedAddresses = new Vector();
					}

					if(RecordUtil.currentMode == 2) {
						this.updateSoftCommands();
					}

					++RecordUtil.textOffset;
					break;
				case 1:
					{
						Vector entries;
						if((entries = PageLoader.load(null, true, "h3", 0)) != null) {
							RecordUtil.visitedPages = entries;
						} else {
							RecordUtil.visitedPages = new Vector(RecordUtil.historySize);
						}

						++RecordUtil.textOffset;
						break;
					}
				case 2:
					if(RecordUtil.loadBookmarksAndEngines() && RecordUtil.deviceType == 2 && !RecordUtil.fakeStoreSaved) {
						RecordUtil.fakeStoreSaved = RecordUtil.saveRecordStore("fake", (byte[])null);
					}

					++RecordUtil.textOffset;
					break;
				case 3:
					{
						Vector stored = PageLoader.load(null, true, "hk1", 0);
						Vector defaults = PageLoader.load(null, false, "hk1", 80);
						// The defaults replace the stored table when nothing is stored, when the
						// stored first value is higher than the default one, or when the second
						// values differ.
						if(stored == null || ((Integer)defaults.elementAt(0)).intValue() < ((Integer)stored.elementAt(0)).intValue() || ((Integer)stored.elementAt(1)).intValue() != ((Integer)defaults.elementAt(1)).intValue()) {
							stored = defaults;
						}

						// Reached only when the stored first value is lower than the default one.
						// Defaults are used, with the first half of the stored cells copied over
						// them, so keyTable must be at least half as long as the stored array.
						if(((Integer)defaults.elementAt(0)).intValue() != ((Integer)stored.elementAt(0)).intValue()) {
							RecordUtil.keyTableSize = ((Integer)defaults.elementAt(0)).intValue() >> 1;
							RecordUtil.keyTable = (int[])defaults.elementAt(2);
							int[] storedCells;
							System.arraycopy(storedCells = (int[])stored.elementAt(2), 0, RecordUtil.keyTable, 0, storedCells.length >> 1);
						} else if(stored != null && stored.size() == 3) {
							RecordUtil.keyTableSize = ((Integer)stored.elementAt(0)).intValue() >> 1;
							RecordUtil.hotkeyMode = (Integer)stored.elementAt(1);
							RecordUtil.keyTable = (int[])stored.elementAt(2);
						}

						RecordUtil.loadSettings(null);
						++RecordUtil.textOffset;
						break;
					}
				case 4:
					this.setCommandListener(this);
					this.setClock(RecordUtil.animateTransitions);
					this.showMainMenu();
					++RecordUtil.textOffset;
					break;
				case 5:
					RecordUtil.loadSettingsFrom(null);
					RecordUtil.readSettings(null, true);
					RecordUtil.storageType = RecordUtil.useRecordStores ? 4 : RecordUtil.defaultStorageType;
					if(RecordUtil.snapshotPages && RecordUtil.persistentSnapshots) {
						this.bookmarkManager = new BookmarkStore();
					}
					RecordUtil.loadExtraSettings(null);
					++RecordUtil.textOffset;
					break;
				case 6:
					if(!RecordUtil.busy2 || RecordUtil.memoryBudget <= 0L) {
						RecordUtil.updateMemoryBudget(false);
					}

					if(!RecordUtil.dirtyState || RecordUtil.pageMax <= 0 || RecordUtil.activeMode <= 0) {
						RecordUtil.computeBufferSizes();
					}

					this.updateCommands();
					this.repaint();
					this.updateOffscreen();
					++RecordUtil.textOffset;
					break;
				case 7:
					{
						if(!RecordUtil.busy2 || RecordUtil.memoryBudget <= 0L) {
							RecordUtil.updateMemoryBudget(true);
						}

						if(!RecordUtil.dirtyState || RecordUtil.pageMax <= 0 || RecordUtil.activeMode <= 0) {
							RecordUtil.computeBufferSizes();
						}

						Page probe = new Page("", null, 128, 128, 0, null);
						// Find the largest text size the device accepts
						for(int size = maxTextBoxSize > 0 ? maxTextBoxSize : 10240; size >= 128; size -= 64) {
							if(probe.setMaxSize(size) == size) {
								maxTextBoxSize = size;
								break;
							}
						}

						// Keeps editorMaxSize within [128, maxTextBoxSize]. When maxTextBoxSize is 0 it
						// always falls back to 10240.
						if(RecordUtil.editorMaxSize < 128 || RecordUtil.editorMaxSize > maxTextBoxSize) {
							RecordUtil.editorMaxSize = maxTextBoxSize > 0 ? maxTextBoxSize : 10240;
						}

						// editorPageSize is clamped into [128, editorMaxSize], so the clamp on
						// editorMaxSize must run first.
						if(RecordUtil.editorPageSize < 128 || RecordUtil.editorPageSize > RecordUtil.editorMaxSize) {
							RecordUtil.editorPageSize = RecordUtil.editorMaxSize;
						}

						if(RecordUtil.customHelpUrl == null || RecordUtil.customHelpUrl.length() == 0) {
							RecordUtil.customHelpUrl = RecordUtil.helpUrl;
						}

						this.repaint();
						this.serviceRepaints();
						RecordUtil.writeSettings(null, false);
						if(RecordUtil.deviceType == 2 && !RecordUtil.fakeStoreSaved) {
							RecordUtil.fakeStoreSaved = RecordUtil.saveRecordStore("fake", (byte[])null);
						}

						this.setPolling(RecordUtil.pollingOn);
						if(Settings.modified || Settings.lastChangeTime > 0L) {
							if(!Settings.saving) {
								Settings.save();
							}

							Settings.flush();
						}

						this.barVisible = true;
						++RecordUtil.textOffset;
						break;
					}
				default:
					break;
			}

			this.repaint();
			// Startup is a step machine driven by RecordUtil.textOffset. Each call runs one step
			// and increments the offset, and callSerially queues the next call so the UI can
			// repaint between steps. The canvas is made current only after step 7 has raised the
			// offset to 8. A step that throws is passed over (see the catch below).
			if(RecordUtil.textOffset >= 0 && RecordUtil.textOffset <= 7) {
				this.display.callSerially(this);
				return;
			}

			this.display.setCurrent(this);
			// The tabs and pages the last exit saved (RecordUtil.persistState) take the place of the
			// start page, which is built first: step 4 ran before the settings said registered.
			byte[] session = RecordUtil.readRecordStore("h");
			if(session != null) {
				this.showMainMenu();
				RecordUtil.deserialize(session);
			}
			if(this.busy) {
				this.showMessage(1500, RecordUtil.getStringEntry(529), RecordUtil.getStringEntry(203));
			}

			if(RecordUtil.passwordAtStart && RecordUtil.nullToEmpty(RecordUtil.lockPassword).length() > 0) {
				this.showTextInput(598);
			}
		} catch (Throwable e) {
			// the steps after a failed one still run, so the canvas is shown
			if(RecordUtil.textOffset >= 0 && RecordUtil.textOffset <= 7) {
				++RecordUtil.textOffset;
				this.display.callSerially(this);
			}
		}
	}

	/**
	 * Handles commands.
	 */
	public final void handleAction(int action, RecordUtil page) {
		if(page != null) {
			switch(action) {
				// Action 1 drops the raw image and then falls through to the action-0 path,
				// passing true to removeUnvisitedPages.
				case 1:
					if(page.page != null && page.page.rawImage != null) {
						page.page.rawImage = null;
					}
					// fall through
				case 0:
					this.removeUnvisitedPages(page, action == 1);
					break;
				case 2:
					if(page.page != null) {
						page.page.releaseBuffers();
						page.page = null;
					}

					this.removeUnvisitedPages(page, true);
					break;
				case 3:
					if(RecordUtil.bitmapFontOn) {
						RecordUtil.bitmapFontOn = false;
					}

					this.removeUnvisitedPages(page, true);
					break;
				default:
					break;
			}

			if(page.page != null && !page.page.isForm && !page.page.atRoot && !page.page.needsReload) {
				RecordUtil.releaseScreens();
			}
		}

		RecordUtil.gcAndPause();
	}

	public final void showMainMenu() {
		// When the cursor is hidden, option 72 is shown instead of the main menu, and idleFlag is
		// left untouched.
		if(!RecordUtil.cursorVisible) {
			this.handleCommand(RecordUtil.optionKey(72), null, null);
			return;
		}

		// Icons are built once; later calls skip straight to the menu. Slots 19 and 20 are set out
		// of order; 25-28 (check box and radio art, blank in /v) stay empty, so MenuItem draws them.
		if(RecordUtil.icons == null) {
			RecordUtil.detectWideImages();
			RecordUtil.resources[2] = RecordUtil.readResource(9);
			Image frameImage;
			if((frameImage = RecordUtil.loadImage(2)) != null && RecordUtil.authorized && RecordUtil.hasAudio) {
				this.shadowTopRight = RecordUtil.createRegion(frameImage, 0, 40, 4, 4, 0);
				this.borderBottomLeft = RecordUtil.createRegion(frameImage, 4, 40, 4, 4, 0);
				this.shadowBottomRight = RecordUtil.createRegion(frameImage, 0, 44, 4, 4, 0);
				this.shadowBottom = RecordUtil.createRegion(frameImage, 4, 44, 1, 4, 0);
				this.borderRight = RecordUtil.createRegion(frameImage, 4, 44, 1, 4, 6);
			}

			RecordUtil.icons = new Image[29];
			Image iconStrip = RecordUtil.loadImage(76);

			for(int i = 0; i < 12; ++i) {
				RecordUtil.icons[i] = Image.createImage(iconStrip, i * 12, 0, 12, 12, 0);
			}

			Image smallIcons = RecordUtil.loadImage(77);
			RecordUtil.icons[12] = Image.createImage(smallIcons, 0, 0, 8, 8, 0);
			RecordUtil.icons[13] = Image.createImage(smallIcons, 0, 8, 9, 16, 0);
			RecordUtil.icons[14] = Image.createImage(smallIcons, 9, 0, 6, 8, 0);
			RecordUtil.icons[15] = Image.createImage(smallIcons, 9, 8, 6, 8, 0);
			RecordUtil.icons[16] = Image.createImage(smallIcons, 15, 0, 12, 12, 0);
			RecordUtil.icons[17] = Image.createImage(smallIcons, 9, 17, 6, 6, 0);
			RecordUtil.icons[18] = Image.createImage(smallIcons, 15, 15, 9, 9, 0);
			RecordUtil.icons[20] = Image.createImage(smallIcons, 23, 15, 9, 9, 0);
			Image extraIcons = RecordUtil.loadImage(78);
			RecordUtil.icons[19] = Image.createImage(extraIcons, 12, 0, 12, 12, 0);
			RecordUtil.icons[21] = Image.createImage(extraIcons, 12, 24, 4, 7, 0);
			RecordUtil.icons[22] = Image.createImage(extraIcons, 12, 31, 4, 7, 0);
			RecordUtil.icons[23] = Image.createImage(extraIcons, 17, 24, 5, 5, 0);
			RecordUtil.icons[24] = Image.createImage(extraIcons, 17, 29, 5, 5, 0);
			RecordUtil.keyBlob = RecordUtil.readRecord(79, null);
		}

		this.handleCommand(RecordUtil.optionKey(65), null, null);
		RecordUtil.idleFlag = true;
	}

	private void resetInteraction() {
		if(!tabBarPinned) {
			tabBarShown = false;
		}

		this.menuOpen = false;
		this.menuPane = null;
		this.submenuPane = null;
		this.contextMenuPane = null;
		this.activeOverlay = null;
		this.hasSelection = false;
		this.longPressed = false;
		if(this.currentPage != null) {
			this.currentPage.needsRepaint = true;
		}

		this.updateCommands();
		if(this.isCanvasCurrent()) {
			this.repaint();
		}
	}

	public final void setClock(boolean isVisible) {
		if(isVisible) {
			// A clock task that already exists is left running, so repeated calls with true
			// schedule nothing new.
			if(this.clockTask == null) {
				this.clockTask = new DelayedTask(3);
				int seconds = Calendar.getInstance().get(Calendar.SECOND);
				// Calendar field 13 is SECOND. The first tick is aligned just past the next minute
				// boundary: at second 45 the delay is (61 - 45) * 1000 = 16000 ms. The tick then
				// repeats every 60 s, or every 1 s when errorFlag is set.
				this.timer.scheduleAtFixedRate(this.clockTask, RecordUtil.errorFlag && !PageLoader.debugFlag ? 0L : (61 - seconds) * 1000, RecordUtil.errorFlag ? 1000L : 60000L);
				this.updateClockText();
				return;
			}
		} else if(this.clockTask != null) {
			RecordUtil.cancelTask(this.clockTask);
			this.clockTask = null;
			this.refreshBottomBar();
		}
	}

	public final void updateClockText() {
		this.clockText = formatTime(-1, true, null);
	}

	public final void clearIfReady() {
		if(RecordUtil.cursorVisible) {
			this.clearSelection();
		}
	}

	public final void keyRepeated(int keyCode) {
		int key = resolveKeyCode(keyCode);
		if(this.isKeyBlocked(key)) {
			return;
		}

		if(RecordUtil.verified) {
			return;
		}

		if(this.handleHold(key)) {
			return;
		}

		int action;
		// Only navigation keys auto-repeat. The elapsed time since lastRepeatTime is passed with
		// each repeat.
		if(RecordUtil.repeatNavigationKeys && isNavigationKey(action = this.translateKey(key))) {
			this.handleKey(action, (int)(System.currentTimeMillis() - this.lastRepeatTime));
		}
	}

	public final void updateOffscreen() {
		// Estimates the back buffer's memory cost at 2 bytes per pixel, or 4 bytes on displays
		// with more than 65536 colors. For example, 240x320 gives 153600 bytes, or 307200 bytes at
		// 4 bytes per pixel.
		int bufferSize = getRotatedWidth() * getRotatedHeight() << 1;
		if(this.display.numColors() > 65536) {
			bufferSize <<= 1;
		}

		// The buffer is allocated only when memoryBudget exceeds the buffer cost by more than
		// 300000. The cost is charged to RecordUtil.memoryCharged here and credited back when the
		// buffer is dropped.
		if(this.backBuffer == null && RecordUtil.fullScreen && RecordUtil.memoryBudget - bufferSize > 300000L) {
			try {
				this.backBuffer = Image.createImage(getRotatedWidth(), getRotatedHeight());
				RecordUtil.memoryCharged += bufferSize;
			} catch (Throwable e) {
				// A failed allocation turns fullScreen off, so the next call does not try again.
				RecordUtil.fullScreen = false;
			}
		} else if(this.backBuffer != null && !RecordUtil.fullScreen) {
			RecordUtil.memoryCharged -= bufferSize;
			this.backBuffer = null;
		}
	}

	private boolean handleHold(int key) {
		if(RecordUtil.active3 && this.holdStartTime != -1L && key == RecordUtil.keyTable[57] >> 16 && !this.hasPendingTab()) {
			if(System.currentTimeMillis() - this.holdStartTime > 1000L) {
				// Resetting to -1 makes one long press fire the hold action only once, even though
				// repeats keep arriving.
				this.holdStartTime = -1L;
				if(this.keysLocked && RecordUtil.settingFlag31 && RecordUtil.nullToEmpty(RecordUtil.lockPassword).length() > 0) {
					this.showTextInput(598);
				} else {
					this.toggleKeyLock();
				}

				return true;
			}
		} else {
			this.holdStartTime = -1L;
		}

		return false;
	}

	private void showTextInput(int messageId) {
		TextBox box;
		(box = new TextBox(RecordUtil.getStringEntry(598), "", 256, TextField.PASSWORD)).addCommand(this.okCommand = new Command(RecordUtil.getStringEntry(0), Command.OK, 1));
		box.addCommand(this.alertNo = new Command(RecordUtil.getStringEntry(1), Command.CANCEL, 2));
		box.setCommandListener(this);
		RecordUtil.setCurrentDisplay(box);
	}

	private void toggleKeyLock() {
		this.keysLocked = !this.keysLocked;
		this.pairPending = false;
		this.pairFirstKey = 0;
		this.hashMode = false;
		if(this.alertMode) {
			this.refreshView();
		}

		// A pending hold task is cancelled on every toggle, whichever direction the toggle goes.
		if(this.holdTask != null) {
			this.holdTask.cancel();
		}

		this.showNotify();
		// Locking the keys persists state and pauses the light.
		if(this.keysLocked) {
			RecordUtil.persistState(false, false);
			RecordUtil.pauseLight();
		}
	}

	private boolean isKeyBlocked(int keyCode) {
		// Keys are ignored until startup has passed step 7. They are also ignored while sliding
		// is set, and while the keys are locked for every key except the hold key.
		if(RecordUtil.textOffset > 7 && (!this.keysLocked || keyCode == RecordUtil.keyTable[57] >> 16) && !this.sliding) {
			return false;
		}

		return true;
	}

	private boolean isActionBlocked(int keyCode) {
		if(this.alertMode) {
			return true;
		}

		if(this.currentPage != null && this.currentPage.busyIconShown && !this.hintShowing && this.overlay == null && this.currentPage.page != null && (this.currentPage.page.rightCommand != commands[3] && this.currentPage.page.rightCommand != commands[42] && this.currentPage.page.rightCommand != commands[43] || (this.currentPage.page.rightCommand == commands[3] || this.currentPage.page.rightCommand == commands[42] || this.currentPage.page.rightCommand == commands[43]) && keyCode != -6 && keyCode != -7)) {
			return false;
		}

		if(this.currentPage != null && (this.hintShowing || this.overlay != null) && keyCode != -6 && keyCode != -7) {
			return false;
		}

		return true;
	}

	public final void keyReleased(int keyCode) {
		int key = resolveKeyCode(keyCode);
		if(this.isKeyBlocked(key)) {
			return;
		}

		int action = this.mapKeyCode(key);
		RecordUtil.refreshTimestamp();
		RecordUtil.writeRecordBlock(action);
		if(RecordUtil.verified) {
			// In verified mode only actions 1 and 6 continue past this point.
			this.addCredit(4);
			if(action != 1 && action != 6) {
				return;
			}
		}

		if(alternateKeys) {
			// With alternateKeys on, codes 112 and 113 act as the left and right soft keys.
			if(key == 112) {
				this.handleKey(-6, 0);
				return;
			}

			if(key == 113) {
				this.handleKey(-7, 0);
				return;
			}
		}

		if(this.keysLocked) {
			RecordUtil.pauseLight();
		}

		if(this.handleHold(key)) {
			return;
		}

		int mapped = this.mapKeyCode(key);
		// The soft keys deferred in keyPressed are handled here on release. Otherwise the key
		// state is cleared unless a repeated action is still pending.
		if(RecordUtil.rememberPage && !isNavigationKey(mapped) || (RecordUtil.followLinks || RecordUtil.showMenu) && (this.lastAction == -6 || this.lastAction == -7)) {
			this.recordCode(mapped);
			this.handleKey(mapped, 0);
			if(mapped == -11 && RecordUtil.deviceType == 3) {
				RecordUtil.rememberPage = false;
			}
		} else if(!RecordUtil.settingFlag45 || mapped == this.heldAction && !this.fastRepeat || mapped != this.lastAction) {
			this.clearKeys();
		}

		this.lastKeyTime = System.currentTimeMillis();
	}

	public final void keyPressed(int keyCode) {
		int key = resolveKeyCode(keyCode);
		if(this.isKeyBlocked(key)) {
			return;
		}

		RecordUtil.refreshTimestamp();
		RecordUtil.writeRecordBlock(key);
		if(RecordUtil.verified && this.mapKeyCode(key) != 1 && this.mapKeyCode(key) != 6) {
			return;
		}

		RecordUtil.cancelScroll = false;
		// The hold key code sits in the upper 16 bits of keyTable[57]. The press time is stored
		// here, and handleHold in keyRepeated or keyReleased fires the hold once it is over 1000
		// ms old.
		if(RecordUtil.active3 && key == RecordUtil.keyTable[57] >> 16) {
			this.holdStartTime = System.currentTimeMillis();
			if(this.keysLocked) {
				this.pairPending = false;
				this.pairFirstKey = 0;
				this.hashMode = false;
				return;
			}
		}

		RecordUtil.resumeLight();
		RecordUtil.locked2 = key == -8 && (RecordUtil.deviceType == 3 || RecordUtil.deviceType == 0) || key == 8 && RecordUtil.showThumbnails;
		if(key == -11 && RecordUtil.deviceType == 3) {
			RecordUtil.rememberPage = true;
		}

		int action = this.mapKeyCode(key);
		if(this.fastRepeatFired) {
			this.clearKeys();
			return;
		}

		// Detects a repeated action. The same action as the previous press (lastAction) within
		// RecordUtil.repeatPressMillis ms of the last key time sets fastRepeat. Any other key clears the key
		// state instead.
		if(RecordUtil.settingFlag45 && action == this.lastAction && !this.fastRepeat) {
			if(this.activeOverlay == null && action == this.lastAction && System.currentTimeMillis() - this.lastKeyTime < RecordUtil.repeatPressMillis) {
				this.fastRepeat = true;
			}
		} else {
			this.clearKeys();
		}

		this.lastAction = action;
		// This condition must stay identical to the one in keyReleased. On press, soft keys
		// (-6/-7) and non-navigation keys under rememberPage are only recorded in lastAction,
		// and keyReleased is what handles them.
		if(RecordUtil.rememberPage && !isNavigationKey(action) || (RecordUtil.followLinks || RecordUtil.showMenu) && (this.lastAction == -6 || this.lastAction == -7)) {
			return;
		}

		this.recordCode(action);
		this.handleKey(action, 0);
		this.lastKeyTime = System.currentTimeMillis();
		if(isNavigationKey(action)) {
			this.startKeyRepeat(action);
		}
	}

	public final void showUrlInput(String url) {
		if(RecordUtil.vibrate) {
			this.addressForm = RecordUtil.createWwwLink();
		} else {
			// A reused form has its old commands removed before the standard set is added again.
			this.addressForm.removeCommand(commands[10]);
			this.addressForm.removeCommand(commands[11]);
			this.addressForm.removeCommand(commands[14]);
			this.addressForm.removeCommand(commands[13]);
			this.addressForm.removeCommand(commands[12]);
		}

		this.removeMenuCommands(this.addressForm);
		this.addCommands(this.addressForm, true);
		RecordUtil.attachCommand(this.addressForm);
		this.addressForm.setCommandListener(this);
		if(url == null) {
			this.addressForm.setString("www.");
		} else {
			this.addressForm.setString(url);
		}

		RecordUtil.setCurrentDisplay(this.addressForm);
	}

	public final void openTextPage(String text, CommandListener listener) {
		this.textEditor = new Page(RecordUtil.getStringEntry(16), text, RecordUtil.editorMaxSize, RecordUtil.editorPageSize, 0, null);
		this.addCommands(this.textEditor, true);
		this.textEditor.setCommandListener(listener);
		RecordUtil.setCurrentDisplay(this.textEditor);
	}

	private void showNumberInput(int id, int current, int max) {
		// Title shows the allowed range, e.g. "1..(3)..9"
		StringBuffer title = new StringBuffer();
		if(current != 1) {
			title.append("1..");
		}

		title.append('(').append(current).append(')');
		if(current != max) {
			title.append("..").append(max);
		}

		// Numbers only, with at most 15 characters. When current is 1 the
		// title starts at the bracket, e.g. "(1)..9".
		this.inputBox = new TextBox(title.toString(), "", 15, TextField.NUMERIC);
		this.inputBox.addCommand(commands[10]);
		this.inputBox.addCommand(commands[11]);
		this.inputBox.setCommandListener(this);
		RecordUtil.setCurrentDisplay(this.inputBox);
	}

	public final void showMessageText(String text) {
		this.handleCommand(text, null, null);
	}

	public final void showMessage(int msgId) {
		this.handleCommand(RecordUtil.optionKey(msgId), null, null);
	}

	private void toggleDisplayMode() {
		boolean showBars = !RecordUtil.headerShown;
		RecordUtil.bottomBarShown = showBars;
		RecordUtil.headerShown = showBars;
		if(showBars || RecordUtil.headerAlwaysShown) {
			// counterB cycles through 0, 1 and 2.
			RecordUtil.counterB = (byte)(++RecordUtil.counterB % 3);
		}

		if(RecordUtil.debugLog) {
			RecordUtil.bottomBarShown = true;
		}

		if(RecordUtil.headerAlwaysShown) {
			RecordUtil.headerShown = true;
		}

		if(this.currentPage != null) {
			this.currentPage.cachedValid = false;
			// Value 1 is skipped for special URLs, so on those pages the cycle goes from 0
			// straight to 2.
			if(this.currentPage.page != null && this.currentPage.page.isSpecialUrl() && RecordUtil.counterB == 1) {
				RecordUtil.counterB = 2;
			}
		}

		this.repaint();
		RecordUtil.loading = true;
	}

	/**
	 * Enables/disables fullscreen mode.
	 */
	public final void setFullScreenMode(boolean fullScreen) {
		// Full screen is granted only while RecordUtil.autoScroll is set, and in soft key mode 2
		// (platform commands) only while the full-screen setting is on.
		super.setFullScreenMode(fullScreen & RecordUtil.autoScroll & (RecordUtil.currentMode != 2 | RecordUtil.fullScreen));
	}

	public final void sizeChanged(int width, int height) {
		// Ignored until a first size has been recorded, and when the size has not changed.
		// canvasWidth and canvasHeight are updated only while a current page exists.
		if(this.canvasWidth != 0 && this.canvasHeight != 0 && (width != this.canvasWidth || height != this.canvasHeight)) {
			RecordUtil.screenWidth = getWidth();
			RecordUtil.screenHeight = getHeight();
			int viewWidth = getRotatedWidth();
			int viewHeight = getRotatedHeight();
			this.backImage = null;
			this.bgImage = null;
			if(this.barVisible) {
				this.currentPage.viewWidth = viewWidth;
			}

			if(RecordUtil.bufferedPaint && RecordUtil.logoImage != null && (RecordUtil.logoImage.getWidth() != viewWidth || RecordUtil.logoImage.getHeight() != viewHeight)) {
				// Same per-pixel estimate as updateOffscreen, used to credit the dropped logo's
				// cost back to memoryCharged.
				int logoSize = RecordUtil.logoImage.getWidth() * RecordUtil.logoImage.getHeight() << 1;
				if(this.display.numColors() > 65536) {
					logoSize <<= 1;
				}

				RecordUtil.memoryCharged -= logoSize;
				RecordUtil.logoImage = null;
			}

			this.clearIfReady();
			if((this.canvasWidth != viewWidth || this.canvasHeight != viewHeight) && this.currentPage != null) {
				this.currentPage.setViewHeight(viewHeight);
				this.currentPage.setViewWidth(viewWidth);
				this.currentPage.needsRepaint = true;
				this.currentPage.onShow();
				this.currentPage.cachedValid = false;
				this.canvasWidth = viewWidth;
				this.canvasHeight = viewHeight;
			}

			this.repaint();
		}
	}

	public final void showNotify() {
		if(this.currentPage != null) {
			this.currentPage.cachedValid = false;
			this.currentPage.needsRepaint = true;
			this.currentPage.focusRestored = true;
		}

		this.clearKeys();
		// rotationApplied is cleared only when the app resumed or was interrupted.
		if(RecordUtil.resumed || RecordUtil.interrupted) {
			rotationApplied = false;
		}

		this.repaint();
	}

	public final void paintHeader() {
		if(RecordUtil.headerShown) {
			this.repaintRegion(0, 0, getRotatedWidth(), this.headerHeight);
		}
	}

	public final void paintContent() {
		int top = 0;
		int height = getRotatedHeight();
		if(RecordUtil.headerShown && !this.menuOpen) {
			top = this.headerHeight;
			height -= this.headerHeight;
		}

		// The bottom bar is subtracted unless currentMode is 2 without autoScroll.
		if(RecordUtil.bottomBarShown && (RecordUtil.currentMode != 2 || RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
			height -= this.barHeight;
		}

		// Each extra strip shifts the content down by headerHeight. For example, with height 320,
		// headerHeight 20 and barHeight 24, header plus bar leaves a region from top 20 that is 276
		// high.
		if(this.hasMultipleScenes() && !this.menuOpen) {
			top += this.headerHeight;
			height -= this.headerHeight;
		}

		if(this.pageStripShown && this.hasDeferredItems() && !this.menuOpen) {
			top += this.headerHeight;
			height -= this.headerHeight;
		}

		this.repaintRegion(0, top, getRotatedWidth(), height);
	}

   /**
    * tabBarShown is cleared unless tabBarPinned keeps it on.
    */
   private void resetSelection() {
      if (!tabBarPinned) {
         tabBarShown = false;
      }

      contextMenuPane = null;
      currentPage.needsRepaint = true;
      // The selection is cleared only when one exists or an action is pending.
      if (hasSelection || longPressed) {
         clearSelection();
         menuOpen = false;
         hasSelection = false;
         longPressed = false;
      }

      this.repaint();
   }

   private void showMainPanel() {
      if (!tabBarPinned) {
         tabBarShown = false;
      }

      submenuPane = null;
      contextMenuPane = null;
      hasSelection = false;
      longPressed = false;
      activeOverlay = menuPane;

      currentPage.needsRepaint = true;
      // The repaint is skipped while a TextBox or List is on screen.
      if (isCanvasCurrent()) {
         this.repaint();
      }

   }

   public final void clearKeys() {
      keyHeld = false;
      fastRepeat = false;
      fastRepeatFired = false;
   }

   /**
    * Repaints only the bottom bar when possible. Animation, a hidden bar or large fonts force a
    * full repaint.
    */
   public final void refreshBottomBar() {
      if (keysLocked || !barVisible || RecordUtil.largeFont) {
         repaint();
      } else {
         repaintRegion(0, getRotatedHeight() - this.barHeight, getRotatedWidth(), this.barHeight);
      }
   }

   /**
    * hintShowing is true only during the synchronous serviceRepaints, so that paint sees the hint.
    * The pointer handlers also test it while set.
    */
   public final void showHint(String title, String body) {
      hintTitle = title;
      hintBody = body;
      hintShowing = true;
      this.repaint();
      this.serviceRepaints();
      hintShowing = false;
   }

   /**
    * Any screen other than a TextBox or List counts as the canvas, including an Alert.
    */
   public final boolean isCanvasCurrent() {
      return !(display.getCurrent() instanceof TextBox) && !(display.getCurrent() instanceof List);
   }

   /**
    * With no parent given, the alert returns to the current screen. If that screen is itself an
    * Alert, it returns to this canvas instead, because Display.setCurrent rejects an Alert as the
    * next screen.
    */
   public final void showAlert(Alert alert, Displayable parent) {
      Displayable current = display.getCurrent();
      if (parent == null) {
         if (current instanceof Alert) {
            parent = this;
         } else {
            parent = current;
         }
      }

      display.setCurrent(alert, parent);
      RecordUtil.flashBacklightContinuous();
   }

   public final void showInfo(String info) {
      showMessage(-1, info, RecordUtil.getStringEntry(38));
   }

   /**
    * duration codes: 2 is 3 plus compact. 3 replaces the text in alert style. Any other value
    * replaces the text, or appends it as a new line when an overlay is already up. 0 becomes 2500
    * ms. The third argument becomes alertTitle, with "info" used for null outside alert mode.
    */
   public final void showMessage(int duration, String message, String title) {
      // Show alert or page
      if (duration == 2) {
         compact = true;
         duration = 3;
      }

      if (duration == 3) {
         // Show alert
         alertMode = true;
         alertText = message;
         alertTitle = title;
      } else if (overlay != null) { // if overlay
         // Show page
         alertText = RecordUtil.joinParts(alertText, "\n", message);
         alertTitle = RecordUtil.joinParts(alertTitle, "\n", title == null ? "info" : title);
      } else {
         // Show page
         alertText = message;
         alertTitle = title == null ? "info" : title;
      }

      skipNextSlide = true;
      // The overlay takes 90% by 80% of the rotated screen, so 240x320 gives 216x256. Its insets
      // are 5 in alert mode and 8 otherwise.
      overlay = new RecordUtil(getRotatedWidth() * 9 / 10, getRotatedHeight() * 8 / 10,
         0, 0, 8 + (alertMode ? -3 : 0), 8 + (alertMode ? -3 : 0), true, activePanelIndex);
      overlay.openOption(alertMode ? 76 : 592);

      if (duration == 0) {
         duration = 2500;
      }

      // Only durations above 3 get a timed dismiss, so -1 from showInfo and 1 stay until closed
      // another way.
      if (duration > 0 && duration > 3) {
         timer.schedule(new DelayedTask(1), duration);
      }

   }

   public final void cancelLongPress() {
      RecordUtil.cancelTask(longPressTask);
      longPressTask = null;
   }

   public final void checkTouchMove(int x, int y) {
      // A move of more than 10 px on either axis counts as a drag. It cancels the pending delayed
      // task and blocks the tap action.
      if (RecordUtil.absInt(downY - y) > 10 || RecordUtil.absInt(downX - x) > 10) {
         longPressed = false;
         cancelLongPress();
         dragged = true;
      }
   }

   public final void pointerDragged(int x, int y) {
      if (sliding) return;

      // Every event records its timestamp and coordinates first, even when the rest of the
      // handling is skipped.
      RecordUtil.refreshTimestamp();
      RecordUtil.writeRecordBlock(x);
      RecordUtil.writeRecordBlock(y);

      // When RecordUtil.verified is set, drags only call addCredit(1) and reach no target.
      if (RecordUtil.verified) {
         addCredit(1);
      } else {
         // x is kept because rotateY still needs the unrotated x after rotateX has replaced it.
         int rawX = x;
         x = rotateX(x, y);
         y = rotateY(rawX, y);

         boolean onLeft = leftCommand != null && leftCommand.containsPoint(x, y);
         boolean onRight = rightCommand != null && rightCommand.containsPoint(x, y);

         // isActionBlocked gets -7 for the right command, -6 for the left, otherwise 0. These are
         // the same codes handleKey receives for the soft keys. A false result drops the event.
         if (!isActionBlocked(onRight ? -7 : (onLeft ? -6 : 0))) return;
         // With an overlay or hint up, only drags over the soft commands continue.
         if (overlay != null || hintShowing) {
            if (!onRight && !onLeft) return;
         }

         int width = getRotatedWidth();

         int actualY = currentPage.clipY;
         // With pageStripShown and deferred items, the tab strip band moves up by headerHeight.
         if (pageStripShown && hasDeferredItems()) {
            actualY -= this.headerHeight;
         }

         // Dragging across the tab bar reorders the tabs
         if (tabBarShown) {
            if (views.length > 1) {
               if (y < actualY) {
                  if (y > actualY - this.headerHeight) {
                     if (this.tabPressX != -1 && this.tabPressY != -1) {
                        // Reordering only starts when the press landed on the active tab. Once a
                        // swap has set dragged, later moves keep reordering.
                        if (pressedTab == activePanelIndex || dragged) {
                           // Tab geometry: each of the n tabs is width / n - 2 wide, and the strip
                           // is centred. With width 240 and 3 views, tabWidth is 78, startX is
                           // (240 - 234) >> 1 = 3, and the tabs cover x 3..237. The shift binds
                           // after the subtraction.
                           int tabWidth = width / views.length - 2;
                           int startX = width - views.length * tabWidth >> 1;
                           if (x > startX && x < startX + views.length * tabWidth) {
                              int index = (x - startX) / tabWidth;
                              // Swaps the active view with the one under the finger, so the
                              // dragged tab follows the pointer. Setting dragged makes the following
                              // release skip the tab-tap branch.
                              if (activePanelIndex > index || activePanelIndex < index) {
                                 RecordUtil view = views[activePanelIndex];
                                 views[activePanelIndex] = views[index];
                                 views[index] = view;
                                 activePanelIndex = index;
                                 this.repaint();
                                 dragged = true;
                              }
                           }

                           return;
                        }
                     }
                  }
               }
            }
         }

         if (overlay != null) {
            if (RecordUtil.pressTarget == 6) {
               overlay.handlePointerDrag(x, y);
            }
         } else if (contextMenuPane != null && RecordUtil.pressTarget == 23) {
            contextMenuPane.handlePointerDrag(x, y);
         } else if (submenuPane != null && RecordUtil.pressTarget == 21) {
            submenuPane.handlePointerDrag(x, y);
         } else if (menuOpen) {
            if (RecordUtil.pressTarget == 2) {
               menuPane.handlePointerDrag(x, y);
            }
         } else if (currentPage != null && RecordUtil.pressTarget == 1) {
            currentPage.handlePointerDrag(x, y);
         }

         if (RecordUtil.pressTarget == 4 && leftCommand != null) {
            leftCommand.pressed = onLeft;
         }

         if (RecordUtil.pressTarget == 5 && rightCommand != null) {
            rightCommand.pressed = onRight;
         }

         if (isBusy()) {
            this.refreshBottomBar();
         }

      }
   }

   public final void pointerReleased(int x, int y) {
      if (sliding) return;

      dragStarted = false;
      RecordUtil.refreshTimestamp();
      RecordUtil.writeRecordBlock(x);
      RecordUtil.writeRecordBlock(y);

      if (RecordUtil.verified) return;

      int rawX = x;
      x = rotateX(x, y);
      y = rotateY(rawX, y);

      boolean inDialog = contextMenuPane != null && contextMenuPane.contains(x, y)
         || submenuPane != null && submenuPane.contains(x, y);
      boolean inMenu = !inDialog && menuOpen && menuPane != null && menuPane.contains(x, y);
      boolean inPanel = inMenu || inDialog;
      boolean onLeft = leftCommand.containsPoint(x, y);
      boolean onRight = rightCommand.containsPoint(x, y);

      if (!isActionBlocked(onRight ? -7 : (onLeft ? -6 : 0))) return;
      if (overlay != null || hintShowing) {
         if (!onRight && !onLeft && !alertMode) return;
      }

      // While longPressed is set the release does nothing. checkTouchMove and each new press clear
      // it.
      if (longPressed) return;
      cancelLongPress();
      int width = getRotatedWidth();

      int actualY = currentPage.clipY;
      if (pageStripShown && hasDeferredItems()) {
         actualY -= this.headerHeight;
      }

      // Any release that is not a clean tap inside the tab strip takes this path. That covers a
      // release outside the strip, a press not recorded in the strip, or a drag that already
      // swapped tabs. The press state is cleared here either way.
      if (!tabBarShown || views.length <= 1 || y >= actualY || y <= actualY - this.headerHeight
         || this.tabPressX == -1 || this.tabPressY == -1 || dragged) {
         this.tabPressX = -1;
         this.tabPressY = -1;
         pressedTab = -1;
         dragged = false;
         if (overlay != null && overlay.contains(x, y)) {
            if (RecordUtil.pressTarget == 6) {
               overlay.onPointerReleased(x, y);
            }
         } else if (menuOpen && !inPanel && !onLeft && !onRight) {
            // A tap outside the open menu, its dialogs and the soft commands closes back to the
            // main panel.
            resetInteraction();
            showMainPanel();
         } else if (inDialog && RecordUtil.pressTarget == 23) {
            contextMenuPane.onPointerReleased(x, y);
         } else if (inDialog && RecordUtil.pressTarget == 21) {
            submenuPane.onPointerReleased(x, y);
         } else if (inMenu) {
            if (RecordUtil.pressTarget == 2) {
               menuPane.onPointerReleased(x, y);
            }
         } else if (onLeft) {
            if (RecordUtil.pressTarget == 4) {
               this.handleKey(-6, 0);
            }
         } else if (onRight) {
            if (RecordUtil.pressTarget == 5) {
               this.handleKey(-7, 0);
            }
         } else if (RecordUtil.pressTarget == 1 && currentPage != null) {
            currentPage.onPointerReleased(x, y);
         }

         leftCommand.pressed = false;
         rightCommand.pressed = false;
         this.clearKeys();
         // With the code at 0, further drags reach no target until the next press.
         RecordUtil.pressTarget = 0;
         if (!RecordUtil.pendingReload) {
            this.repaint();
         }

      } else {
         // Tap on the tab bar switches to the tab that was pressed
         int tabWidth = width / views.length - 2;
         int startX = width - views.length * tabWidth >> 1;
         if (x > startX && x < startX + views.length * tabWidth) {
            int index = (x - startX) / tabWidth;
            // Switches tabs only when the release lands on the same tab that was pressed, and that
            // tab is not already active.
            if (activePanelIndex != index && index == pressedTab) {
               this.switchTab(index);
            }
         }

         this.tabPressX = -1;
         this.tabPressY = -1;
         pressedTab = -1;

      }
   }

   public final void pointerPressed(int x, int y) {
      if (sliding) return;

      RecordUtil.refreshTimestamp();
      RecordUtil.writeRecordBlock(x);
      RecordUtil.writeRecordBlock(y);
      if (RecordUtil.verified) return;

      longPressed = false;
      cancelLongPress();
      int rawX = x;
      x = rotateX(x, y);
      y = rotateY(rawX, y);

      int actualY = currentPage.clipY;
      int width = getRotatedWidth();
      int count;
      // count is the number of entries, or -1 when there are none. The page strip is used only
      // when count is positive.
      if (pageStripShown && (count = getSavedPages(currentPage) != null
         ? getSavedPages(currentPage).size() : -1) > 0 && hasDeferredItems()) {
         if (y < actualY) {
            if (y > actualY - this.headerHeight) {
               int arrowSpace = 10;
               // Each page cell is as wide as "00" in the bold font plus 2. The cells are centred
               // together with the 10 px of arrow space, and the first cell starts 7 px right of
               // that margin.
               int tabWidth = RecordUtil.stringWidth(RecordUtil.boldFont, "00", true) + 2;
               int margin = width - columns * tabWidth - arrowSpace - 4 >> 1;
               int left = margin + 2 + 5;
               int right = left + RecordUtil.minInt(count, columns) * tabWidth;
               if (x > left && x < right) {
                  // The index is counted from firstVisible, so a tap on the second cell while
                  // firstVisible is 4 gives 5.
                  int index = firstVisible + (x - left) / tabWidth;

                  int diff;
                  // Steps the selection one call at a time toward the tapped index. The loop ends
                  // only once stripSelection equals it.
                  do {
                     if ((diff = stripSelection - index) > 0) {
                        moveSelection(true);
                     } else if (diff < 0) {
                        moveSelection(false);
                     }
                  } while (diff != 0);
               } else if (x > 2 && x < 7 && firstVisible > 1) {
                  this.moveSelection(true);
               } else if (x > width - 2 - 5 && x < width - 2 && firstVisible + columns <= count) {
                  this.moveSelection(false);
               }

               // A press inside the page strip is consumed, even when it hits no cell.
               return;
            }
         }
      }

      // With pageStripShown and deferred items, the tab strip band moves up by headerHeight, as on drag and release.
      if (pageStripShown && hasDeferredItems()) {
         actualY -= this.headerHeight;
      }

      if (tabBarShown) {
         if (views.length > 1) {
            if (y < actualY) {
               if (y > actualY - this.headerHeight) {
                  int tabWidth = width / views.length - 2;
                  int startX = width - views.length * tabWidth >> 1;
                  if (x > startX && x < startX + views.length * tabWidth) {
                     pressedTab = (x - startX) / tabWidth;
                     this.tabPressX = x;
                     this.tabPressY = y;
                  } else {
                     this.tabPressX = -1;
                     this.tabPressY = -1;
                     pressedTab = -1;
                  }

               } else {
                  this.tabPressX = -1;
                  this.tabPressY = -1;
                  pressedTab = -1;
               }
            } else {
               this.tabPressX = -1;
               this.tabPressY = -1;
               pressedTab = -1;
            }
         } else {
            this.tabPressX = -1;
            this.tabPressY = -1;
            pressedTab = -1;
         }
      } else {
         this.tabPressX = -1;
         this.tabPressY = -1;
         pressedTab = -1;
      }

      leftCommand.pressed = false;
      rightCommand.pressed = false;
      boolean onLeft = leftCommand != null && leftCommand.containsPoint(x, y);
      boolean onRight = rightCommand != null && rightCommand.containsPoint(x, y);
      if (!isActionBlocked(onRight ? -7 : (onLeft ? -6 : 0))) return;
      // Only presses on a soft command, or between the content top and the soft bar, are handled.
      if ((onLeft || onRight) || (y > actualY && y < this.getRotatedHeight() - (RecordUtil.softBarVisible ? this.barHeight : 0))) {
         // While an overlay or hint is shown, only the soft commands get through, unless alertMode
         // is set.
         if (overlay == null && !hintShowing || onRight || onLeft || alertMode) {
            if (overlay != null && overlay.contains(x, y)) {
               RecordUtil.pressTarget = 6;
               overlay.handlePointerPress(x, y);
            } else if (contextMenuPane != null && contextMenuPane.contains(x, y)) {
               RecordUtil.pressTarget = 23;
               contextMenuPane.handlePointerPress(x, y);
            } else if (submenuPane != null && submenuPane.contains(x, y)) {
               RecordUtil.pressTarget = 21;
               submenuPane.handlePointerPress(x, y);
            } else if (menuOpen && menuPane.contains(x, y)) {
               // A press inside the open menu first drops the page selection and makes the menu
               // the active overlay.
               resetSelection();
               showMainPanel();
               RecordUtil.pressTarget = 2;
               menuPane.handlePointerPress(x, y);
            } else if (currentPage != null && overlay == null && x > currentPage.barOffset + currentPage.viewWidth -
               (currentPage.scrollbarShown ? RecordUtil.scrollbarWidth : 0)) {
               if (currentPage != null) {
                  RecordUtil.pressTarget = 1;
                  currentPage.handlePointerPress(x, y);
               }
            } else if (onLeft) {
               RecordUtil.pressTarget = 4;
               leftCommand.pressed = true;
            } else if (onRight) {
               RecordUtil.pressTarget = 5;
               rightCommand.pressed = true;
            } else if (currentPage != null && overlay == null) {
               dragStarted = true;
               resetSelection();

               RecordUtil.pressTarget = 1;
               currentPage.handlePointerPress(x, y);
               downX = x;
               downY = y;
               if (currentPage.page != null && currentPage.page.hasHotspots) {
                  if (Settings.progressView != null) {
                     ProgressView progress = Settings.progressView;
                     int rowY = y, colX = x;
                     short hit = -1;
                     short[] hotspot;

                     // Each entry holds id, x, y, width and height of a hotspot
                     for (int i = 0; i < progress.visibleRows.size(); i++) {
                        hotspot = (short[]) progress.visibleRows.elementAt(i);
                        if (colX >= hotspot[1] && colX <= hotspot[1] + hotspot[3]
                           && rowY >= hotspot[2] && rowY <= hotspot[2] + hotspot[4]) {
                           hit = hotspot[0];
                           break;
                        }
                     }

                     // Stays -1 when no hotspot contains the point.
                     progress.selectedIndex = hit;
                  }
               }

               // Starts a repeating task after RecordUtil.pressRepeatDelay ms, then every 50 ms.
               // cancelLongPress cancels it on the next press, on a release, or on a move of more
               // than 10 px.
               if (!menuOpen && !dragged && RecordUtil.pressRepeatOn) {
                  longPressTask = new DelayedTask(37);
                  timer.schedule(longPressTask, RecordUtil.pressRepeatDelay, 50L);
               }
            } else {
               RecordUtil.pressTarget = 0;
            }

            this.updateStatus();
            // Repaints are skipped while RecordUtil.pendingReload is set.
            if (!RecordUtil.pendingReload) {
               this.repaint();
            }

         }
      }
   }

   public final void initLayout() {
      this.clearSelection();

      RecordUtil.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, RecordUtil.uiFontSize);
      RecordUtil.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, RecordUtil.uiFontSize);
      RecordUtil.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, RecordUtil.uiFontSize);

      StringBuffer lettersBuffer = new StringBuffer();
      for (char ch = 'a'; ch <= 'z'; ++ch)
         lettersBuffer.append(ch);

      String letters = lettersBuffer.toString();

      // When deviceType is -1 and plain and bold measure the same over a..z, bold is replaced
      // by plain and RecordUtil.boldIsPlain is set.
      RecordUtil.boldIsPlain = RecordUtil.deviceType == -1 && RecordUtil.titleFont.stringWidth(letters) == RecordUtil.boldFont.stringWidth(letters);
      if (RecordUtil.boldIsPlain) {
         RecordUtil.boldFont = RecordUtil.titleFont;
      }

      if (RecordUtil.isSelecting) {
         if (commands[11] != null) {
            removeCommand(commands[11]);
         }

         if (commands[7] != null) {
            removeCommand(commands[7]);
         }
      }

      int titleLabelWidth;
      int rowCount = 6;

      titleLabelWidth = 4;
      switch (RecordUtil.deviceType) {
         case -1:
            okType = commandType;
            break;
         case 2:
            cancelType = Command.ITEM;
            extraCommandType = Command.SCREEN;
            commandType = Command.ITEM;
            break;
         case 3:
            cancelType = Command.BACK;
            extraCommandType = Command.SCREEN;
            commandType = Command.BACK;
            if (RecordUtil.compactLayout) {
               okType = 1;
            } else {
               rowCount = 15;
               titleLabelWidth = 2;
            }
            break;
      }

      commands[0] = new CommandButton(RecordUtil.getStringEntry(29), Command.SCREEN);
      commands[1] = new CommandButton(RecordUtil.getStringEntry(46), Command.SCREEN);
      commands[2] = new CommandButton(RecordUtil.getStringEntry(101), Command.SCREEN);
      commands[11] = new CommandButton(RecordUtil.getStringEntry(1), cancelType, titleLabelWidth);
      commands[3] = new CommandButton(RecordUtil.getStringEntry(3), Command.STOP);
      commands[14] = new CommandButton(RecordUtil.getStringEntry(6), commandType, 7);
      commands[12] = new CommandButton(RecordUtil.getStringEntry(20), commandType, rowCount);
      commands[9] = new CommandButton(RecordUtil.getStringEntry(175), Command.SCREEN, 1);
      commands[16] = new CommandButton(RecordUtil.getStringEntry(5));
      commands[13] = new CommandButton(RecordUtil.getStringEntry(10), Command.EXIT);
      commands[4] = new CommandButton(RecordUtil.getStringEntry(4), Command.BACK);
      commands[5] = new CommandButton(RecordUtil.getStringEntry(11), Command.OK);
      commands[6] = new CommandButton(RecordUtil.getStringEntry(12), cancelType);
      commands[8] = new CommandButton(RecordUtil.getStringEntry(80));
      commands[10] = new CommandButton(RecordUtil.getStringEntry(0), okType);
      commands[7] = new CommandButton(RecordUtil.getStringEntry(18));
      commands[15] = new CommandButton(RecordUtil.getStringEntry(91));
      // commands[17] survives repeated calls. It is the placeholder both soft commands start from.
      if (commands[17] == null) {
         commands[17] = new CommandButton("", Command.BACK);
      }

      commands[18] = new CommandButton(RecordUtil.getStringEntry(149), extraCommandType, 1);
      commands[20] = new CommandButton(RecordUtil.getStringEntry(151), extraCommandType, 1);
      commands[21] = new CommandButton(RecordUtil.getStringEntry(152), extraCommandType, 1);
      commands[19] = new CommandButton(RecordUtil.getStringEntry(150), commandType, 5);
      commands[22] = new CommandButton(RecordUtil.getStringEntry(153), commandType, 6);
      commands[23] = new CommandButton(RecordUtil.getStringEntry(496), commandType, 7);
      commands[27] = new CommandButton(RecordUtil.getStringEntry(156), commandType, 8);
      commands[28] = new CommandButton(RecordUtil.getStringEntry(157), commandType, 9);
      commands[29] = new CommandButton(RecordUtil.getStringEntry(158), commandType, 10);
      commands[30] = new CommandButton(RecordUtil.getStringEntry(159), commandType, 11);
      commands[24] = new CommandButton(RecordUtil.getStringEntry(154), commandType, 12);
      commands[25] = new CommandButton(RecordUtil.getStringEntry(461), commandType, 13);
      commands[26] = new CommandButton(RecordUtil.getStringEntry(460), commandType, 14);
      commands[45] = new CommandButton(RecordUtil.getStringEntry(215), commandType, 15);
      commands[31] = new CommandButton(RecordUtil.getStringEntry(0), okType, 1);
      commands[32] = new CommandButton(RecordUtil.getStringEntry(4), Command.BACK, 2);
      commands[33] = new CommandButton(RecordUtil.getStringEntry(160), commandType, 3);
      commands[34] = new CommandButton(RecordUtil.getStringEntry(16), commandType, 4);
      commands[35] = new CommandButton(RecordUtil.getStringEntry(15), commandType, 5);
      commands[36] = new CommandButton(RecordUtil.getStringEntry(202), commandType, 15);
      commands[37] = new CommandButton(RecordUtil.getStringEntry(203), commandType, 16);
      commands[38] = new CommandButton(RecordUtil.getStringEntry(576), Command.BACK, 2);
      commands[39] = new CommandButton(RecordUtil.getStringEntry(190), Command.SCREEN, 1);
      commands[41] = new CommandButton(RecordUtil.getStringEntry(4), Command.BACK, 2);
      commands[42] = new CommandButton(RecordUtil.getStringEntry(3), Command.STOP, 2);
      commands[43] = new CommandButton(RecordUtil.getStringEntry(1), Command.STOP, 2);
      commands[44] = new CommandButton(RecordUtil.getStringEntry(591), commandType, 7);
      // Both soft commands must exist before any pointer event, since the release and press
      // handlers use them without a null check.
      leftCommand = commands[17];
      rightCommand = commands[17];
      addressForm = RecordUtil.createWwwLink();
      measureLabelWidths(true);
      // barHeight is the taller font plus 3. Pointer devices add 4 more, except when deviceType
      // is 6.
      barHeight = RecordUtil.maxInt(RecordUtil.fontHeight(RecordUtil.titleFont, true), RecordUtil.fontHeight(RecordUtil.boldFont, true)) + 3;
      measureLabelWidths(false);
      // At least 13 px, since the font height is raised to 10 before adding 3.
      headerHeight = RecordUtil.maxInt(10, RecordUtil.fontHeight(RecordUtil.boldFont, true)) + 3;
      if (this.hasPointerEvents() && RecordUtil.deviceType != 6) {
         barHeight += 4;
      }

      loadImages(true);
   }

   private void loadImages(boolean recursive) {
      // The palette is 56 pixels read from row 21 of image 68. Masking with 16777215 drops the
      // alpha byte.
      RecordUtil.palette = new int[56];
      Image source;
      (source = RecordUtil.loadImage(68)).getRGB(RecordUtil.palette, 0, 56, 0, 21, 56, 1);

      for (int i = 0; i < 56; ++i) {
         RecordUtil.palette[i] = RecordUtil.palette[i] & 16777215;
      }

      // Both arrays hold one entry per pixel row of headerHeight, so they must be rebuilt whenever
      // headerHeight changes.
      gradientColors = new int[headerHeight];
      paletteAlt = new int[headerHeight];

      // A failed readPalette reloads once with recursive off, so this can nest at most one
      // level.
      if (recursive && !RecordUtil.readPalette(null)) {
         loadImages(false);
      }

      RecordUtil.updateColorRamps();
      if (source.getWidth() > 62) {
         RecordUtil.scaleImage(Image.createImage(source, 62, 0, 20, 22,
            0), 1, headerHeight, 0);
      }

      int[] ramp;
      RecordUtil.applyColorRamp(ramp = new int[20], true);

      Image band;
      // Builds a 20x20 band from the 20-step ramp, one line per row. It overlays the 20x20 region
      // at x 42 of the source, then scales the result to barHeight - 1.
      Graphics graphics = (band = Image.createImage(20, 20)).getGraphics();
      for (int i = 0; i < 20; i++) {
         graphics.setColor(ramp[i]);
         graphics.drawLine(0, i, 20, i);
      }

      graphics.drawImage(Image.createImage(source, 42, 0,
         20, 20, 0), 0, 0, Graphics.TOP | Graphics.LEFT);
      keyHintBand = RecordUtil.scaleImage(band, 0, barHeight - 1, 0);
      this.loadIcon();

   }

   private void loadIcon() {
      iconImage = RecordUtil.createRgbImage(
         shadeColors(RecordUtil.readResource(82), 144, true), 12, 12, false);
   }

   /**
    * data must hold at least 3 * out.length bytes in R, G, B order. The bytes 0x12, 0x34, 0x56
    * give 0x123456, with no alpha.
    */
   public static void unpackRgb(int[] out, byte[] data) {
      for (int i = 0; i < out.length; ++i) {
         out[i] = (data[i * 3] & 255) << 16 | (data[i * 3 + 1] & 255) << 8 | data[i * 3 + 2] & 255;
      }
   }

   private void paintPanel(Graphics graphics, RecordUtil view, boolean hasScrollbar) {
      if (view == null) {
         return;
      }

      paintFrame(graphics, view.barOffset, view.clipY, view.viewWidth, view.viewHeight, hasScrollbar, true);
      // the frame has just been drawn over the panel's rows, so its last frame is no longer there to reuse
      view.cachedValid = false;
      view.paint(graphics);
   }

   /**
    * The outline sits one pixel left of and three above the content. The right and bottom shadow
    * images are drawn only when hasRight, RecordUtil.authorized and RecordUtil.hasAudio are all
    * set, and each image is skipped when null.
    */
   public final void paintFrame(Graphics g, int x, int y, int width, int height, boolean hasBottom, boolean hasRight) {
      if (g == null) {
         return;
      }

      g.setColor(RecordUtil.palette[3]);
      g.drawRect(x - 1, y - 3, width + 1, height + 4);
      RecordUtil.fillGradient(g, x + 2, y - 1, width - 4, height + 2, RecordUtil.palette[6], RecordUtil.palette[4]);
      g.setColor(RecordUtil.palette[4]);
      g.drawLine(x, y - 1, x, y + height);
      g.drawLine(x + width - 1, y - 1, x + width - 1, y + height);
      g.drawLine(x, y + height, x + width - 1, y + height);
      g.drawLine(x, y - 2, x + width - 1, y - 2);
      g.setColor(RecordUtil.palette[5]);
      g.drawLine(x + 1, y - 1, x + 1, y + height);
      g.drawLine(x + width - 2, y - 1, x + width - 2, y + height);
      if (hasRight && RecordUtil.authorized && RecordUtil.hasAudio) {
         int rightX = x + width + 1;
         if (shadowTopRight != null) {
            g.drawImage(shadowTopRight, rightX, y - 3, 0);
         }

         int fillTop = y + 1;
         int fillBottom = fillTop + height + 1;
         if (borderRight != null) {
            // The right border is tiled one pixel row at a time, from y + 1 through y + height +
            // 1.
            while (fillTop < fillBottom) {
               g.drawImage(borderRight, rightX, fillTop, 0);
               ++fillTop;
            }
         }

         if (hasBottom && shadowBottomRight != null && shadowBottom != null && borderBottomLeft != null) {
            g.drawImage(shadowBottomRight, rightX, fillBottom, 0);

            for (int i = x + 4; i < rightX; ++i) {
               g.drawImage(shadowBottom, i, fillBottom, 0);
            }

            g.drawImage(borderBottomLeft, x, fillBottom, 0);
         }
      }

   }

    public final void startKeyRepeat(final int eventCode) {
        this.firstRepeatPending = true;
        this.lastRepeatTime = System.currentTimeMillis();
        this.heldAction = eventCode;
        this.keyHeld = true;
        // Only one frame task exists at a time. Later calls just refresh the flags and the event
        // code.
        if (this.keyRepeatTask != null) {
            return;
        }
        // When RecordUtil.animationGuard is set, currentPage must be non-null and have a
        // non-negative animIndex, or no frame task is created.
        if (!RecordUtil.animationGuard || this.currentPage.animIndex >= 0) {
            this.keyRepeatTask = new DelayedTask(2);
            if (this.timer != null) {
                // It fires every 50 ms after RecordUtil.animationDelay.
                this.timer.schedule(this.keyRepeatTask, RecordUtil.animationDelay, 50L);
            }
        }
    }

    /**
     * Requires a non-null timer. It starts at once and repeats every 200 ms; a second call while
     * running does nothing.
     */
    public final void startIdleTimer() {
        if (this.barRefreshTask == null) {
            this.barRefreshTask = new DelayedTask(0);
            this.timer.schedule(this.barRefreshTask, 0L, 200L);
        }
    }

    public final void stopIdleTimer() {
        if (this.barRefreshTask != null) {
            RecordUtil.cancelTask(this.barRefreshTask);
            // Nulling the field lets startIdleTimer schedule again, and makes repeated stop calls
            // harmless.
            this.barRefreshTask = null;
        }
    }

    /**
     * This is true only when no page transition is pending, the active view has entries, and the
     * current page is not paused in state 2. views must be non-empty, with activePanelIndex in
     * range.
     */
    public final synchronized boolean hasDeferredItems() {
        Vector vector;
        if (this.directoryView == null && (vector = getSavedPages(this.views[this.activePanelIndex])) != null && !vector.isEmpty()) {
            // A null current page counts as not paused.
            boolean paused = currentPage != null && currentPage.transferState == 2 && currentPage.page != null && currentPage.page.paused;
            if (!paused) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view-switch row is shown only with no pending page, the static tabBarShown flag set, and
     * more than one view.
     */
    public final synchronized boolean hasMultipleScenes() {
        return this.directoryView == null && tabBarShown && this.views.length > 1;
    }

    /**
     * Panes that are not on screen never trigger a repaint.
     */
    public final void repaintIfCurrent(final RecordUtil recordUtil) {
        if (recordUtil == this.currentPage) {
            this.repaint();
        }
    }

    /**
     * The offset is nonzero only when RecordUtil.deviceType is 0 and RecordUtil.screenHeight,
     * which paint sets to the canvas height, is one of the listed values. Any other height gives
     * 0. The result is added to the x of text drawn at the left edge.
     */
    public static byte getSoftkeyOffset() {
        if (RecordUtil.deviceType == 0) {
            switch (RecordUtil.screenHeight) {
                case 128: {
                    return 9;
                }
                case 160: {
                    return 13;
                }
                case 208: {
                    return 17;
                }
                case 320: {
                    return 22;
                }
                case 416: {
                    return 28;
                }
                default: {
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Nothing is drawn until a displayable is current and RecordUtil.textOffset is nonzero. Within
     * that check, the finally block runs even on the early returns: it stamps lastPaintTime, clears
     * painting and releases BookmarkManager.
     */
    public final synchronized void paint(Graphics graphics) {
        if (this.display != null && this.display.getCurrent() != null && RecordUtil.textOffset != 0) {
            // This is the same as currentMode != 2 || autoScroll.
            if (this.fullScreenMode && (RecordUtil.currentMode != 2 || RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
                this.setFullScreenMode(true);
            }
            // The flag is static, so rotation is applied on the first paint of the process only.
            if (!BrowserCanvas.rotationApplied) {
                BrowserCanvas.rotationApplied = true;
                this.applyRotation();
            }
            // Render to an offscreen buffer when rotating; otherwise use the
            // Graphics handed to us directly.
            Graphics canvasGraphics = (BrowserCanvas.rotation != 0 && BrowserCanvas.offscreenImage != null) ? BrowserCanvas.offscreenImage.getGraphics() : graphics;
            try {
                try {
                    // The memory box is one-shot. While it is shown, the rest of the frame is
                    // skipped for that call.
                    if (this.memoryBoxDue) {
                        this.memoryBoxDue = false;
                        final int left = getSoftkeyOffset();
                        final String value = String.valueOf(Runtime.getRuntime().freeMemory());
                        // Draw the one-shot free-memory overlay box at the top,
                        // sized to the largest label seen.
                        canvasGraphics.setColor(RecordUtil.palette[35]);
                        // The width only grows, so the box never shrinks when the number gets
                        // shorter.
                        this.memoryLabelWidth = RecordUtil.maxInt(RecordUtil.titleFont.stringWidth(value) + 1, this.memoryLabelWidth);
                        canvasGraphics.fillRect(left, 0, this.memoryLabelWidth + 3, RecordUtil.titleFont.getHeight() + 2);
                        canvasGraphics.setColor(RecordUtil.palette[36]);
                        canvasGraphics.drawRect(left, 0, this.memoryLabelWidth + 3, RecordUtil.titleFont.getHeight() + 2);
                        canvasGraphics.setFont(RecordUtil.titleFont);
                        canvasGraphics.drawString(value, left + 2, 2, 0);
                    }
                    else {
                        // Loading text: redraw it for up to 500ms; if few frames fit,
                        // smooth scrolling is turned off.
                        if (RecordUtil.selectedIndex == -1) {
                            canvasGraphics.setFont(Font.getFont(64, 0, 8));
                            final long deadline = System.currentTimeMillis() + 500L;
                            while (true) {
                                ++RecordUtil.selectedIndex;
                                canvasGraphics.setColor(0);
                                canvasGraphics.drawString("Loading...", getRotatedWidth() >> 1, getRotatedHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                                if (System.currentTimeMillis() >= deadline || RecordUtil.selectedIndex >= 250) {
                                    if (RecordUtil.selectedIndex < 250) {
                                        RecordUtil.smoothScroll = false;
                                    }
                                    if (RecordUtil.selectedIndex < 200) {
                                        RecordUtil.slowDevice = true;
                                        RecordUtil.initScrollSteps();
                                    }
                                    break;
                                }
                            }
                        }
                        // Same timing test with the back buffer image.
                        if (RecordUtil.connectionCode == -1 && this.backBuffer != null) {
                            final long deadline = System.currentTimeMillis() + 500L;
                            while (true) {
                                ++RecordUtil.connectionCode;
                                canvasGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                if (System.currentTimeMillis() >= deadline || RecordUtil.connectionCode >= 20) {
                                    if (RecordUtil.connectionCode < 20) {
                                        RecordUtil.fullScreen = false;
                                    }
                                    break;
                                }
                            }
                        }
                        // bufferedPaint: render everything into a backing image
                        // (RecordUtil.logoImage) and blit it all at once.
                        if (RecordUtil.bufferedPaint) {
                            if (RecordUtil.logoImage == null) {
                                // This is an estimate of the buffer cost: width * height * 2
                                // bytes, doubled above 65536 colours. For 240x320 that is 153600,
                                // or 307200 bytes. It is added to RecordUtil.memoryCharged once,
                                // because the image is created only once.
                                int bufferBytes = getRotatedWidth() * getRotatedHeight() << 1;
                                if (this.display.numColors() > 65536) {
                                    bufferBytes <<= 1;
                                }
                                RecordUtil.defaultGraphics = (RecordUtil.logoImage = Image.createImage(getRotatedWidth(), getRotatedHeight())).getGraphics();
                                RecordUtil.memoryCharged += bufferBytes;
                            }
                            RecordUtil.graphics = canvasGraphics;
                            final Graphics screenGraphics = canvasGraphics;
                            // A clip starting at y 0 is treated as a full repaint, so the whole
                            // buffer is opened. Otherwise the screen's clip is copied, so only the
                            // dirty rectangle is redrawn into the buffer. RecordUtil.graphics
                            // keeps the screen target for the final blit.
                            if (screenGraphics.getClipY() == 0) {
                                canvasGraphics = RecordUtil.defaultGraphics;
                                canvasGraphics.setClip(0, 0, RecordUtil.logoImage.getWidth(), RecordUtil.logoImage.getHeight());
                            }
                            else {
                                canvasGraphics = RecordUtil.defaultGraphics;
                                canvasGraphics.setClip(screenGraphics.getClipX(), screenGraphics.getClipY(), screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
                            }
                        }
                        // This stays true only while a frame is drawn; the finally block clears
                        // it.
                        this.painting = true;
                        if (this.sliding) {
                            // This draws on the screen Graphics, not canvasGraphics, offset by
                            // slideOffset and shifted back one full width when slideForward is set.
                            graphics.drawImage(this.backBuffer, this.slideOffset - (this.slideForward ? getRotatedWidth() : 0), 0, 0);
                        }
                        if (!this.barVisible || this.keysLocked) {
                            // Paint the "no current page" splash: gradient backdrop,
                            // logo, progress bar or transfer totals, and centered text.
                            if (RecordUtil.palette == null) {
                                // Without a palette nothing can be drawn, so nothing is.
                                return;
                            }
                            final int rotatedWidth = getRotatedWidth();
                            final int rotatedHeight = getRotatedHeight();
                            // A 1x2 image of two palette colours is scaled to the screen height
                            // and read back as one colour per row, which gives a vertical
                            // gradient.
                            final Image image = RecordUtil.scaleImage(RecordUtil.createRgbImage(new int[] { RecordUtil.palette[49], RecordUtil.palette[50] }, 1, 2, false), 0, rotatedHeight, 1);
                            final int[] rowColors = new int[rotatedHeight];
                            image.getRGB(rowColors, 0, 1, 0, 0, 1, rotatedHeight);
                            for (int i = 0; i < rotatedHeight; ++i) {
                                canvasGraphics.setColor(rowColors[i]);
                                canvasGraphics.drawLine(0, i, rotatedWidth, i);
                            }
                            final int centerX = rotatedWidth >> 1;
                            if (this.logoImage == null) {
                                this.logoImage = RecordUtil.loadImage(69);
                            }
                            if (this.logoImage != null) {
                                canvasGraphics.drawImage(this.logoImage, getRotatedWidth() >> 1, getRotatedHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                            }
                            canvasGraphics.setColor(RecordUtil.palette[51]);
                            final Font font = Font.getFont(64, 0, 8);
                            canvasGraphics.setFont(font);
                            final String loadingText = RecordUtil.getStringEntry(23);
                            RecordUtil.stringWidth(font, loadingText, true);
                            if (!this.keysLocked) {
                                final int barY = getRotatedHeight() - 3;
                                // The bar width is width * textOffset / 7, so textOffset 7 fills
                                // the screen. For example, 240 px at textOffset 3 gives 102 px.
                                final int barWidth = getRotatedWidth() * RecordUtil.textOffset / 7;
                                canvasGraphics.setColor(RecordUtil.palette[26]);
                                canvasGraphics.drawLine(0, barY, barWidth, barY);
                                canvasGraphics.setColor(RecordUtil.palette[38]);
                                canvasGraphics.drawLine(0, barY + 1, barWidth, barY + 1);
                                canvasGraphics.setColor(RecordUtil.palette[39]);
                                canvasGraphics.drawLine(0, barY + 2, barWidth, barY + 2);
                                canvasGraphics.setColor(RecordUtil.palette[51]);
                                canvasGraphics.setFont(RecordUtil.titleFont);
                                canvasGraphics.drawString(loadingText, getRotatedWidth() >> 1, getRotatedHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            else {
                                // The offset is at most 28, so adding 2 fits in a byte.
                                final byte textX = (byte)(2 + getSoftkeyOffset());
                                canvasGraphics.setColor(RecordUtil.palette[51]);
                                final String transferText = RecordUtil.joinParts(RecordUtil.totalTransferText(), "(", RecordUtil.formatSize(RecordUtil.uploadBytes + RecordUtil.requestBytes), "/", RecordUtil.formatSize(RecordUtil.downloadBytes + RecordUtil.responseBytes), ")");
                                RecordUtil.drawText(canvasGraphics, RecordUtil.titleFont, transferText, textX, 0, Graphics.TOP | Graphics.LEFT, RecordUtil.palette[49], false, false);
                                final int lineHeight = RecordUtil.fontHeight(RecordUtil.titleFont, false);
                                final String hintText = RecordUtil.getStringEntry(161);
                                final int hintX = centerX - (RecordUtil.stringWidth(RecordUtil.titleFont, hintText, false) >> 1);
                                RecordUtil.drawText(canvasGraphics, RecordUtil.titleFont, hintText, hintX, getRotatedHeight() - this.barHeight - (lineHeight << 1), Graphics.TOP | Graphics.LEFT, RecordUtil.palette[50], false, false);
                                final String keyText = new StringBuffer(RecordUtil.getStringEntry(162)).append((char)(RecordUtil.keyTable[57] >>> 16)).toString();
                                final int keyX = centerX - (RecordUtil.stringWidth(RecordUtil.titleFont, keyText, false) >> 1);
                                RecordUtil.drawText(canvasGraphics, RecordUtil.titleFont, keyText, keyX, getRotatedHeight() - (this.barHeight + lineHeight), Graphics.TOP | Graphics.LEFT, RecordUtil.palette[50], false, false);
                            }
                            // The date line is redrawn only when the clip reaches the status area
                            // and the text fits with 2 px to spare.
                            if (this.keysLocked && this.currentPage != null && canvasGraphics.getClipY() + canvasGraphics.getClipHeight() > getRotatedHeight() - this.barHeight) {
                                final int statusY = getRotatedHeight() - this.barHeight;
                                final int width = getRotatedWidth();
                                final String dateLine = RecordUtil.formatDayDate(this.clockText);
                                if (RecordUtil.stringWidth(RecordUtil.boldFont, dateLine, true) + 2 < width) {
                                    canvasGraphics.setColor(RecordUtil.palette[51]);
                                    RecordUtil.drawText(canvasGraphics, RecordUtil.boldFont, dateLine, width >> 1, statusY + 2, Graphics.TOP | Graphics.HCENTER, RecordUtil.palette[50], true, false);
                                }
                            }
                            // The return below skips the blit at the end, so the buffer is copied
                            // to the screen here.
                            if (RecordUtil.bufferedPaint) {
                                RecordUtil.graphics.drawImage(RecordUtil.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            if (BrowserCanvas.rotation != 0 && BrowserCanvas.rotationSprite != null) {
                                BrowserCanvas.rotationSprite.paint(graphics);
                            }
                            return;
                        }
                        // The splash logo is released once a page is shown and reloaded if the
                        // splash returns.
                        this.logoImage = null;
                        if (this.currentPage != null) {
                            this.currentPage.clipY = 0;
                            final boolean pageDone = this.currentPage.page != null && this.currentPage.page.progressPage;
                            this.currentPage.clipY = 0;
                            this.contentBottom = 0;
                            // Title bar at the top: page icon and title, URL or status line.
                            if (RecordUtil.showTitleBar) {
                                // currentPage.clipY is the running top of the page body, and each
                                // header row adds headerHeight pixels. contentBottom follows it so
                                // the separator line lands under the last header row.
                                this.contentBottom = (this.currentPage.clipY = this.headerHeight);
                                // Redraw only when the dirty clip reaches the title rows. Clearing
                                // cachedValid forces the page to redraw too.
                                if (canvasGraphics.getClipY() < this.headerHeight) {
                                    this.currentPage.cachedValid = false;
                                    final PageLoader pageLoader = (this.currentPage == null) ? null : this.currentPage.page;
                                    final int width = getRotatedWidth();
                                    Image icon = null;
                                    String label = null;
                                    int labelX = 2;
                                    boolean special = true;
                                    if (pageLoader != null) {
                                        icon = pageLoader.getImage();
                                        special = pageLoader.isSpecialUrl();
                                        // Title mode 0 shows the page label, and mode 1 shows the
                                        // URL for non-special pages. Any other case, including
                                        // mode 1 on a special page, shows the status line.
                                        if (RecordUtil.titleMode == 0) {
                                            label = pageLoader.getLabel(true);
                                        }
                                        else if (RecordUtil.titleMode == 1 && !special) {
                                            label = UrlUtil.formatUrl(pageLoader.getDisplayUrl());
                                        }
                                        else {
                                            this.labelBuffer.setLength(0);
                                            // The status label reads, for example, "2/5 <transfer>
                                            // 37% <footer>" for the second of five views with 37%
                                            // free memory. 100L keeps the product in long, so 100
                                            // * freeMemory cannot overflow int.
                                            label = this.labelBuffer.append(this.activePanelIndex + 1).append('/').append(this.views.length).append(' ').append(RecordUtil.totalTransferText()).append(' ').append(100L * Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory()).append("% ").append(Settings.getFooterText()).toString();
                                        }
                                        if (icon != null && RecordUtil.titleMode == 0) {
                                            // A title icon shifts the text 16 px right.
                                            labelX += 16;
                                        }
                                    }
                                    final byte softkeyOffset = getSoftkeyOffset();
                                    final int textX = labelX + softkeyOffset;
                                    // gradientColors must hold at least headerHeight entries, one
                                    // per title row.
                                    for (int j = 0; j < this.headerHeight; ++j) {
                                        canvasGraphics.setColor(BrowserCanvas.gradientColors[j]);
                                        canvasGraphics.drawLine(0, j, width, j);
                                    }
                                    if (this.iconImage != null && RecordUtil.titleMode == 0 && special) {
                                        // The anchor 24 is TOP|RIGHT. (headerHeight - 12) >> 1
                                        // centres a 12 px icon in the row; a headerHeight of 20
                                        // gives y 4.
                                        canvasGraphics.drawImage(this.iconImage, width - 4, this.headerHeight - 12 >> 1, Graphics.TOP | Graphics.RIGHT);
                                        this.iconImage.getWidth();
                                    }
                                    if (label != null) {
                                        final String shown = RecordUtil.truncateText(RecordUtil.boldFont, label, width - textX, true, null);
                                        canvasGraphics.setColor(RecordUtil.palette[0]);
                                        RecordUtil.drawText(canvasGraphics, RecordUtil.boldFont, shown, textX, 1, 0, 0, true, false);
                                        int index;
                                        // When the option code parses and the label equals
                                        // RecordUtil.appName, the text before its first space
                                        // (char 32) is redrawn in palette[37].
                                        if (RecordUtil.optionCode(pageLoader.getRequestUrl()) != -1 && shown.equals(RecordUtil.appName) && (index = shown.indexOf(32)) != -1) {
                                            canvasGraphics.setColor(RecordUtil.palette[37]);
                                            RecordUtil.drawText(canvasGraphics, RecordUtil.boldFont, shown.substring(0, index), textX, 1, 0, 0, true, false);
                                        }
                                    }
                                    if (icon != null && RecordUtil.titleMode == 0) {
                                        canvasGraphics.drawImage(icon, softkeyOffset + 2, this.headerHeight - 12 >> 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            else if (canvasGraphics.getClipY() == 0) {
                                this.currentPage.cachedValid = false;
                            }
                            // Row for switching between views.
                            if (this.hasMultipleScenes()) {
                                // The row is redrawn only when the dirty clip reaches it. The
                                // clipY advance below still happens on every paint, so the body
                                // keeps the same top on partial repaints; moving it inside the if
                                // would shift the body.
                                if (canvasGraphics.getClipY() < this.currentPage.clipY + this.headerHeight) {
                                    this.currentPage.cachedValid = false;
                                    this.drawTabBar(canvasGraphics, (Vector) null, true);
                                }
                                final int clipY = this.currentPage.clipY + this.headerHeight;
                                this.currentPage.clipY = clipY;
                                this.contentBottom = clipY;
                            }
                            // Row of the active view's entries.
                            if (this.pageStripShown && this.hasDeferredItems()) {
                                if (canvasGraphics.getClipY() < this.currentPage.clipY + this.headerHeight) {
                                    this.currentPage.cachedValid = false;
                                    this.drawTabBar(canvasGraphics, this.getSavedPages(this.views[this.activePanelIndex]), false);
                                }
                                final int clipY = this.currentPage.clipY + this.headerHeight;
                                this.currentPage.clipY = clipY;
                                this.contentBottom = clipY;
                            }
                            // The body is the screen minus the header rows, and minus barHeight
                            // while busy.
                            int bodyHeight = getRotatedHeight() - this.currentPage.clipY;
                            if (this.isBusy()) {
                                bodyHeight -= this.barHeight;
                                if (canvasGraphics.getClipY() + canvasGraphics.getClipHeight() > getRotatedHeight() - this.barHeight) {
                                    this.drawSoftkeyBar(canvasGraphics);
                                }
                            }
                            // Page body, or the remote panel's progress view or settings panel drawn with it.
                            if (!pageDone) {
                                this.currentPage.setViewHeight(bodyHeight);
                                this.currentPage.paint(canvasGraphics);
                                // the camera's preview (task 23) on its page
                                if (camera != null && RecordUtil.icons2[2] != null) {
                                    canvasGraphics.drawImage(RecordUtil.icons2[2], getRotatedWidth() >> 1, this.currentPage.clipY + (bodyHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            else if (this.isRemotePage()) {
                                RecordUtil.ftpPanel.progressView.paint(canvasGraphics, bodyHeight);
                            }
                            else {
                                this.currentPage.setViewHeight(bodyHeight);
                                this.currentPage.paint(canvasGraphics);
                                try {
                                    Settings.progressView.layoutItems();
                                    Settings.progressView.paint(canvasGraphics, bodyHeight);
                                }
                                catch (Throwable ignored) {}
                            }
                        }
                        // Allowing 4 px below contentBottom lets a clip that starts just under the
                        // header still redraw the separator. It is a shadow image when authorized
                        // with audio, otherwise a 1 px black line.
                        if ((RecordUtil.showTitleBar || (this.pageStripShown && this.hasDeferredItems()) || this.hasMultipleScenes()) && canvasGraphics.getClipY() <= this.contentBottom + 4) {
                            if (RecordUtil.authorized && RecordUtil.hasAudio) {
                                if (this.bgImage == null) {
                                    this.createShadows();
                                }
                                canvasGraphics.drawImage(this.bgImage, 0, this.contentBottom, Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                canvasGraphics.setColor(0);
                                canvasGraphics.drawLine(0, this.contentBottom, getRotatedWidth() - 1, this.contentBottom);
                            }
                        }
                        if (RecordUtil.authorized && this.isBusy() && canvasGraphics.getClipY() + canvasGraphics.getClipHeight() > getRotatedHeight() - this.barHeight - 1 && RecordUtil.hasAudio) {
                            if (this.backImage == null) {
                                this.createShadows();
                            }
                            canvasGraphics.drawImage(this.backImage, 0, getRotatedHeight() - this.barHeight - 1, Graphics.TOP | Graphics.LEFT);
                        }
                        // Overlay panes drawn on top of the page.
                        if (this.menuOpen && this.menuPane != null) {
                            this.paintPanel(canvasGraphics, this.menuPane, false);
                        }
                        if (this.submenuPane != null) {
                            this.paintPanel(canvasGraphics, this.submenuPane, true);
                        }
                        if (this.contextMenuPane != null) {
                            this.paintPanel(canvasGraphics, this.contextMenuPane, true);
                        }
                        if ((this.hintShowing || (this.overlay != null && this.overlay.page != null && this.overlay.barOffset > 0)) && !this.sliding) {
                            if (this.alertMode) {
                                if (this.overlayBackdrop == null) {
                                    // The backdrop is built once and cached, overlay width by
                                    // overlay height plus 10. It is drawn 5 px above the overlay,
                                    // which gives 5 px of margin above and below. -1157627904 is
                                    // ARGB 0xBB000000, a partly transparent black; -16777216 is
                                    // opaque 0xFF000000. The four corner pixels are set to 0,
                                    // fully transparent.
                                    final int[] pixels = new int[this.overlay.viewWidth * (this.overlay.viewHeight + 10)];
                                    final int shade = RecordUtil.hasAudio ? -1157627904 : -16777216;
                                    for (int k = 0; k < pixels.length; ++k) {
                                        pixels[k] = shade;
                                    }
                                    final int topRight = this.overlay.viewWidth - 1;
                                    final int bottomLeft = pixels.length - this.overlay.viewWidth;
                                    pixels[pixels.length - 1] = 0;
                                    pixels[bottomLeft] = 0;
                                    pixels[topRight] = 0;
                                    pixels[0] = 0;
                                    this.overlayBackdrop = RecordUtil.createRgbImage(pixels, this.overlay.viewWidth, this.overlay.viewHeight + 10, !RecordUtil.keyboardLock);
                                }
                                canvasGraphics.drawImage(this.overlayBackdrop, this.overlay.barOffset, this.overlay.clipY - 5, Graphics.TOP | Graphics.LEFT);
                                this.currentPage.cachedValid = false;
                                // the backdrop has just covered the overlay's rows too
                                this.overlay.cachedValid = false;
                                this.overlay.paint(canvasGraphics);
                            }
                            else {
                                this.drawBackdrop(canvasGraphics);
                                if (!this.hintShowing) {
                                    this.leftCommand = BrowserCanvas.commands[39];
                                    this.rightCommand = BrowserCanvas.commands[4];
                                    if (RecordUtil.currentMode == 2) {
                                        this.updateSoftCommands();
                                    }
                                    this.paintPanel(canvasGraphics, this.overlay, true);
                                }
                                else {
                                    this.leftCommand = BrowserCanvas.commands[17];
                                    this.rightCommand = BrowserCanvas.commands[11];
                                    final int width = getRotatedWidth();
                                    // boxY is incremented after the fill, so the text rows below
                                    // start 1 px lower.
                                    int boxY = getRotatedHeight() >> 2;
                                    final int lineHeight = RecordUtil.fontHeight(RecordUtil.boldFont, false);
                                    this.paintFrame(canvasGraphics, 5, boxY, width - 10, (lineHeight << 1) + 1, true, true);
                                    canvasGraphics.setColor(RecordUtil.palette[7]);
                                    canvasGraphics.fillRect(6, boxY++, width - 12, lineHeight);
                                    canvasGraphics.setColor(16777215);
                                    RecordUtil.drawText(canvasGraphics, RecordUtil.boldFont, this.hintBody, width >> 1, boxY - 1, Graphics.TOP | Graphics.HCENTER, RecordUtil.palette[7], false, false);
                                    canvasGraphics.setColor(0);
                                    final String body = RecordUtil.truncateText(RecordUtil.titleFont, this.hintTitle, width - 14, true, true);
                                    RecordUtil.drawText(canvasGraphics, RecordUtil.titleFont, body, width >> 1, boxY + lineHeight, Graphics.TOP | Graphics.HCENTER, RecordUtil.palette[6], false, false);
                                }
                                if (RecordUtil.currentMode != 2 || (RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
                                    this.drawSoftkeyBar(canvasGraphics);
                                }
                            }
                        }
                        // icons[12] is drawn top-right only for a page that is neither busy nor
                        // secure.
                        if (this.currentPage != null && this.currentPage.page != null && !this.currentPage.page.busy && !this.currentPage.page.isSecure) {
                            final Image statusIcon = RecordUtil.icons[12];
                            canvasGraphics.drawImage(statusIcon, getRotatedWidth() - statusIcon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                        }
                        if (this.currentPage != null && this.currentPage.busyIconShown) {
                            canvasGraphics.drawImage(RecordUtil.icons[13], getSoftkeyOffset(), 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // The command is removed first so re-adding it never duplicates it. It
                        // returns only when the page is compressed or the menu is open, and not in
                        // alert mode.
                        if (this.currentPage != null && RecordUtil.isSelecting) {
                            this.removeCommand(BrowserCanvas.commands[1]);
                            if ((this.currentPage.compressedFlag || this.menuOpen) && !this.alertMode) {
                                this.addCommand(BrowserCanvas.commands[1]);
                            }
                        }
                        if (RecordUtil.bufferedPaint) {
                            RecordUtil.graphics.drawImage(RecordUtil.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The sprite is painted last on the screen Graphics, so it sits above any
                    // buffer blit.
                    if (BrowserCanvas.rotation != 0 && BrowserCanvas.rotationSprite != null) {
                        BrowserCanvas.rotationSprite.paint(graphics);
                    }
                    // The back buffer is blitted again, clipped so it skips the header rows
                    // (contentBottom) and the bar (barHeight). At 90 and 270 degrees the clip is
                    // cut on x because the axes are swapped. With the default rotation, a height
                    // of 320, barHeight 20 and contentBottom 30, it draws in y 30..299.
                    if (this.sliding) {
                        int x = 0;
                        int y = 0;
                        int clipX = 0;
                        int clipY = 0;
                        int clipWidth = RecordUtil.screenWidth;
                        int clipHeight = RecordUtil.screenHeight;
                        switch (BrowserCanvas.rotation) {
                            case 90: {
                                y = this.slideOffset - (this.slideForward ? RecordUtil.screenHeight : 0);
                                clipX = this.barHeight;
                                clipWidth = clipWidth - this.barHeight - this.contentBottom;
                                break;
                            }
                            case 180: {
                                x = -this.slideOffset + (this.slideForward ? RecordUtil.screenWidth : 0);
                                clipY = this.barHeight;
                                clipHeight = clipHeight - this.barHeight - this.contentBottom;
                                break;
                            }
                            case 270: {
                                y = -this.slideOffset + (this.slideForward ? RecordUtil.screenHeight : 0);
                                clipX = this.contentBottom;
                                clipWidth = clipWidth - this.barHeight - this.contentBottom;
                                break;
                            }
                            default: {
                                x = this.slideOffset - (this.slideForward ? RecordUtil.screenWidth : 0);
                                clipY = this.contentBottom;
                                clipHeight = clipHeight - this.barHeight - this.contentBottom;
                                break;
                            }
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.drawImage(this.backBuffer, x, y, 0);
                    }
                    // This is one-shot after a full-screen switch. The canvas size changes, so
                    // width and height are read again before rotation is reapplied and a new
                    // repaint is requested.
                    if (this.fullScreenMode) {
                        this.fullScreenMode = false;
                        final int width = this.getWidth();
                        RecordUtil.screenWidth = width;
                        this.canvasWidth = width;
                        final int height = this.getHeight();
                        RecordUtil.screenHeight = height;
                        this.canvasHeight = height;
                        this.applyRotation();
                        this.repaint();
                    }
                }
                catch (Throwable t) {
                    // An OutOfMemoryError drops other cached pages. Any other Throwable is
                    // swallowed, so the frame may be left partly drawn.
                    if (t instanceof OutOfMemoryError) {
                        this.clearOtherCaches((PageLoader) null, true);
                    }
                }
            }
            finally {
                this.lastPaintTime = System.currentTimeMillis();
                this.painting = false;
                if (RecordUtil.recordStore != null && BookmarkManager.lock != null) {
                    BookmarkManager.release();
                }
            }
        }
    }

    // Draws the tab strip: either the open views or the given saved pages.
    private void drawTabBar(final Graphics graphics, final Vector pages, final boolean forTabs) {
        int top = currentPage.clipY;
        final int width = getRotatedWidth();
        // gradientColors and paletteAlt must each hold at least headerHeight entries, one per row of
        // the strip.
        for (int i = top; i < top + headerHeight; ++i) {
            graphics.setColor(gradientColors[i - top]);
            graphics.drawLine(0, i, width, i);
        }
        final int middle = top + (headerHeight >> 1);
        int count;
        int left;
        int tabWidth;
        if (forTabs) {
            count = views.length;
            // An index past the end is pulled back to the last view.
            if (activePanelIndex > count) {
                activePanelIndex = count - 1;
            }
            left = 2;
            // Tabs for open views share the width less 6 pixels. Width 240 with 4 views gives 58.
            tabWidth = (width - 6) / count;
        }
        else {
            count = 0;
            if (pages != null) {
                count = pages.size();
            }
            if (stripSelection > count) {
                stripSelection = count;
            }
            // A tab fits two digits plus 2 pixels, and is never narrower than 14.
            if ((tabWidth = RecordUtil.stringWidth(RecordUtil.boldFont, "00", true) + 2) < 14) {
                tabWidth = 14;
            }
            // Two pixels of margin and ten for the scroll arrows are reserved. Width 176 with
            // 14-pixel tabs gives 11 columns.
            columns = (width - 2 - 10) / tabWidth;
            // The selected cell is kept in view (firstVisible is kept from tab to tab), as
            // moveSelection keeps it.
            if (stripSelection < firstVisible || stripSelection >= firstVisible + columns) {
                firstVisible = RecordUtil.maxInt(1, stripSelection - columns + 1);
            }
            // The left arrow shows only when entries before the first visible one are hidden.
            if (firstVisible > 1) {
                graphics.setColor(RecordUtil.palette[46]);
                graphics.drawLine(5, middle - 3, 5, middle + 3);
                graphics.drawLine(4, middle - 2, 4, middle + 2);
                graphics.drawLine(3, middle - 1, 3, middle + 1);
                graphics.drawLine(2, middle, 2, middle);
            }
            // This centres the visible tabs between the arrows. Width 176 with 11 tabs of 14 gives
            // (10 >> 1) + 6 = 11.
            left = (width - columns * tabWidth - 12 >> 1) + 6;
        }
        // The tabs start one row below the top of the gradient.
        ++top;
        // Views are all drawn. Entries are drawn up to columns tabs, stopping after the last
        // entry, since firstVisible is 1-based.
        for (int j = 0; forTabs ? j < count : j < columns && firstVisible + j <= count; ++j) {
            final int x = left + j * tabWidth;
            // Entry selection is 1-based (firstVisible + j), while view selection is 0-based (j).
            final int selected = forTabs ? ((activePanelIndex == j) ? 1 : 0) : ((firstVisible + j == stripSelection) ? 1 : 0);
            if (selected != 0) {
                for (int k = 0; k < headerHeight; ++k) {
                    graphics.setColor(paletteAlt[k]);
                    final int inset = (k == 0) ? 2 : 1;
                    graphics.drawLine(x + inset, k + top, x + tabWidth - inset, k + top);
                }
            }
            if (!RecordUtil.useIcons) {
                graphics.setColor(RecordUtil.palette[(selected != 0) ? 45 : 44]);
                RecordUtil.drawText(graphics, RecordUtil.titleFont, Integer.toString(forTabs ? (j + 1) : (firstVisible + j)), x + (tabWidth >> 1), top + 1, Graphics.TOP | Graphics.HCENTER, 0, true, false);
            }
            else {
                // firstVisible + j - 1 turns the 1-based entry number into an index into pages.
                graphics.drawImage(getIconFor(forTabs ? views[j].page : pages.elementAt(firstVisible + j - 1), selected == 0), x + (tabWidth >> 1), middle + 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            // A selected tab gets the colors 42 and 43 on opposite sides from an unselected one,
            // and an unselected tab also gets a bottom line.
            if (selected != 0) {
                graphics.setColor(RecordUtil.palette[42]);
                graphics.drawLine(x, top + 2, x, top + headerHeight - 2);
                graphics.drawLine(x + 2, top, x + tabWidth - 2, top);
                graphics.drawLine(x + 1, top + 1, x + 1, top + 1);
                graphics.drawLine(x + tabWidth - 1, top + 1, x + tabWidth - 1, top + 1);
                graphics.setColor(RecordUtil.palette[43]);
                graphics.drawLine(x + tabWidth, top + 2, x + tabWidth, top + headerHeight - 2);
            }
            else {
                graphics.setColor(RecordUtil.palette[43]);
                graphics.drawLine(x, top + 2, x, top + headerHeight - 2);
                graphics.drawLine(x + 2, top, x + tabWidth - 2, top);
                graphics.drawLine(x + 1, top + 1, x + 1, top + 1);
                graphics.drawLine(x + tabWidth - 1, top + 1, x + tabWidth - 1, top + 1);
                graphics.setColor(RecordUtil.palette[42]);
                graphics.drawLine(x + tabWidth, top + 2, x + tabWidth, top + headerHeight - 2);
                graphics.setColor(RecordUtil.palette[42]);
                graphics.drawLine(x, top + headerHeight - 2, x + tabWidth, top + headerHeight - 2);
            }
            if (!forTabs) {
                // This equals !lowMemory || !hideHistoryMarks.
                if (!RecordUtil.lowMemory || (RecordUtil.lowMemory && !RecordUtil.hideHistoryMarks)) {
                    final RecordUtil page = currentPage;
                    final int entryIndex = firstVisible + j - 1;
                    final Vector entries = getSavedPages(page);
                    // Out-of-range indexes, or a missing entry list, pass null to the history
                    // check.
                    if (isInHistory((entryIndex >= 0 && entries != null && entryIndex < entries.size()) ? entries.elementAt(entryIndex) : null)) {
                        graphics.drawImage((selected != 0) ? RecordUtil.icons[14] : RecordUtil.icons[15], x + tabWidth, top + 3, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                // stripOpenPending makes this a one-shot step: the selected entry is cached and opened on
                // the first repaint after it is set, then the flag is cleared.
                if (selected != 0 && stripOpenPending) {
                    stripOpenPending = false;
                    cacheEntry(currentPage, currentPage.page);
                    openSavedPage(currentPage, stripSelection - 1);
                }
            }
        }
        if (forTabs) {
            return;
        }
        // The right arrow shows only when entries beyond the last visible column exist.
        if (firstVisible + columns <= count) {
            graphics.setColor(RecordUtil.palette[46]);
            final int arrowX = width - 4;
            graphics.drawLine(arrowX - 2, middle + 3, arrowX - 2, middle - 3);
            graphics.drawLine(arrowX - 1, middle + 2, arrowX - 1, middle - 2);
            graphics.drawLine(arrowX, middle + 1, arrowX, middle - 1);
            graphics.drawLine(arrowX + 1, middle, arrowX + 1, middle);
        }
    }

    // Draws the bottom bar: soft keys with the key hints, or the progress of a running load.
    private void drawSoftkeyBar(final Graphics graphics) {
        final int barTop = getRotatedHeight() - barHeight;
        final int width = getRotatedWidth();
        final int height = this.barHeight;
        // The clip is saved so it can be restored after it is narrowed for the soft key labels.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(RecordUtil.palette[26]);
        graphics.drawLine(0, barTop, width - 1, barTop);
        int fillHeight;
        // The plain fill covers the part of the bar above the gradient. The increment after it
        // moves the gradient below the one-pixel top line.
        if ((fillHeight = RecordUtil.maxInt(0, height - headerHeight)) > 0) {
            RecordUtil.fillBox(graphics, 0, barTop + 1, getRotatedWidth(), fillHeight, gradientColors[0]);
        }
        fillHeight++;
        for (int i = 0; i < headerHeight; ++i) {
            graphics.setColor(gradientColors[i]);
            graphics.drawLine(0, barTop + i + fillHeight, width - 1, barTop + i + fillHeight);
        }
        int contentWidth = currentPage.viewWidth;
        final int textY = barTop + ((hasPointerEvents() && RecordUtil.deviceType != 6) ? 4 : 2);
        if (!currentPage.isRequestActive() && !RecordUtil.updating && !RecordUtil.syncing) {
            if (overlay != null) {
                if (RecordUtil.useCommands) {
                    removeCommand(leftCommand);
                    removeCommand(rightCommand);
                    addCommand(commands[alertMode ? 11 : 10]);
                }
                if (alertMode) {
                    leftCommand = commands[compact ? 10 : 17];
                    rightCommand = commands[11];
                }
            }
            final int leftWidth = leftCommand.width;
            final int rightWidth = rightCommand.width;
            final int clockWidth = RecordUtil.stringWidth(RecordUtil.titleFont, clockText, true);
            // Key hints are drawn only if each soft key label, plus half the clock width, fits in
            // its half of the bar. At width 240 with a 40-pixel clock, each label must be narrower
            // than 99 pixels.
            if (leftWidth + (clockWidth >> 1) + 1 < width >> 1 && rightWidth + (clockWidth >> 1) + 1 < width >> 1) {
                refreshKeys(false);
                drawnBarKey = barKey;
                if (barKey != 95 && (overlay == null || alertMode)) {
                    // Key codes below keyTableSize are translated through keyTable before their labels
                    // are looked up, and larger codes are used as they are.
                    final String[] keyLabels = keyLabels((barKey < RecordUtil.keyTableSize) ? RecordUtil.keyTable[barKey] : barKey, false);
                    final int keyWidth = this.barHeight - 1;
                    // A value other than -1 means one long first label with an empty second one,
                    // and that label is drawn as a single centred hint.
                    final int center = (keyLabels[0].length() > 1 && keyLabels[1].length() == 0) ? width >> 1 : -1;
                    // The shift binds after the addition, so this is (width + keyWidth) / 2. Width
                    // 240 and keyWidth 19 give 129.
                    int secondX = width + keyWidth >> 1;
                    if (keyLabels[0].length() == 1) {
                        graphics.drawImage(keyHintBand, (width >> 1) - keyWidth - 1, barTop + 1, 0);
                    }
                    else {
                        final int labelWidth = RecordUtil.stringWidth(RecordUtil.boldFont, keyLabels[0], false) + 4;
                        if (center != -1) {
                            graphics.drawImage(RecordUtil.scaleImage(keyHintBand, 0, keyHintBand.getHeight(), labelWidth), center - (labelWidth >> 1), barTop + 1, 0);
                        }
                    }
                    if (keyLabels[0].length() == 1 && keyLabels[1].length() < 2) {
                        graphics.drawImage(keyHintBand, width >> 1, barTop + 1, 0);
                    }
                    else {
                        final int labelWidth = RecordUtil.stringWidth(RecordUtil.boldFont, keyLabels[1], false) + 4;
                        if (center == -1) {
                            graphics.drawImage(RecordUtil.scaleImage(keyHintBand, 0, keyHintBand.getHeight(), labelWidth), width >> 1, barTop + 1, 0);
                            secondX = (width >> 1) + (labelWidth >> 1);
                        }
                        else {
                            graphics.drawImage(RecordUtil.scaleImage(keyHintBand, 0, keyHintBand.getHeight(), labelWidth), center - (labelWidth >> 1), barTop + 1, 0);
                        }
                    }
                    graphics.setColor(RecordUtil.palette[31]);
                    // The value is ((width - keyWidth) >> 1) - 1, which is 109 for width 240 and
                    // keyWidth 19.
                    RecordUtil.drawText(graphics, RecordUtil.boldFont, keyLabels[0], (center != -1) ? center : ((width - keyWidth >> 1) - 1), textY, Graphics.TOP | Graphics.HCENTER, 0, true, true);
                    if (!hashMode && !starMode) {
                        RecordUtil.drawText(graphics, RecordUtil.boldFont, keyLabels[1], (center != -1) ? center : secondX, textY, Graphics.TOP | Graphics.HCENTER, 0, true, true);
                    }
                }
                else {
                    graphics.setColor(RecordUtil.palette[1]);
                    RecordUtil.drawText(graphics, RecordUtil.titleFont, clockText, width >> 1, textY, Graphics.TOP | Graphics.HCENTER, 0, true, true);
                }
            }
        }
        else {
            // While loading, both soft keys show commands[17]. When no download or sync runs, the
            // right key becomes commands[3] and the progress bar is narrowed by that key's width.
            leftCommand = (rightCommand = commands[17]);
            if (RecordUtil.activeDownload == null && !RecordUtil.syncing) {
                rightCommand = commands[3];
                contentWidth -= rightCommand.width + RecordUtil.softkeyPadding;
            }
            int progressHeight = this.barHeight;
            int progressY = getRotatedHeight() - this.barHeight;
            final PageLoader loader = currentPage.page;
            if ((RecordUtil.syncing || RecordUtil.updating || currentPage.isRequestActive()) && loader != null) {
                graphics.setColor(RecordUtil.palette[26]);
                graphics.drawRect(0, progressY, contentWidth - 1, progressHeight);
                progressY++;
                contentWidth -= 2;
                progressHeight--;
                // A size counts as known only if both lengths differ from -1. Otherwise the
                // expected size is used, and bytes read are capped at it.
                final boolean sizeKnown = loader.totalLength != -1 && loader.receivedLength != -1;
                int total;
                int done;
                if (RecordUtil.syncing) {
                    total = 80;
                    done = RecordUtil.syncProgress;
                }
                else if (RecordUtil.updating) {
                    // During an update each part counts as 40000 units, and the milliseconds since
                    // that part started are added, capped at the total. Three parts give 120000;
                    // at part index 1 with 15000 ms elapsed, done is 55000, which is 45 %.
                    total = RecordUtil.updateParts.length * 40000;
                    // The part start time is reset only when the part index moves forward, so
                    // elapsed time counts from the start of the current part.
                    if (RecordUtil.updatePartIndex > RecordUtil.lastUpdatePartIndex) {
                        RecordUtil.updatePartStartTime = System.currentTimeMillis();
                        RecordUtil.lastUpdatePartIndex = RecordUtil.updatePartIndex;
                    }
                    final int elapsed = (int)(System.currentTimeMillis() - RecordUtil.updatePartStartTime);
                    done = RecordUtil.minInt(total, RecordUtil.maxInt(0, RecordUtil.updatePartIndex * 40000 + elapsed));
                }
                else if (RecordUtil.activeDownload != null) {
                    total = DelayedTask.totalBytes;
                    done = DelayedTask.receivedBytes;
                }
                else if (sizeKnown) {
                    total = loader.totalLength;
                    done = loader.receivedLength;
                }
                else {
                    total = loader.getExpectedSize();
                    done = RecordUtil.minInt(loader.getBytesRead(), total);
                }
                // The fill width is proportional to done/total, and a zero total gives an empty
                // bar. With contentWidth 200, done 30 and total 120, the fill is 50 pixels.
                int fill = (total == 0) ? 0 : (contentWidth * done / total);
                if (loader.state == 6 && RecordUtil.defaultServerUrl.startsWith("socket://") && !loader.direct) {
                    fill = fill * 7 / 10 + contentWidth * 3 / 10;
                }
                RecordUtil.drawBevelBar(graphics, 1, progressY, contentWidth, progressHeight, fill, sizeKnown, false);
                graphics.setColor(sizeKnown ? RecordUtil.palette[27] : RecordUtil.palette[28]);
                // 0: plain text, 1: animated dots, 2: byte counter
                int suffixMode = 1;
                String message;
                if (RecordUtil.updating) {
                    suffixMode = 0;
                    final int percent = done * 100 / total;
                    message = RecordUtil.joinParts(RecordUtil.getStringEntry(93), " (", String.valueOf(percent), " %)");
                }
                else if (RecordUtil.activeDownload == null && !sizeKnown) {
                    switch (loader.state) {
                        case 1:
                        case 2: {
                            if (RecordUtil.defaultServerUrl.startsWith("socket://")) {
                                message = RecordUtil.getStringEntry(21);
                                break;
                            }
                            message = RecordUtil.getStringEntry(22);
                            break;
                        }
                        case 3:
                        case 5: {
                            message = RecordUtil.getStringEntry(22);
                            break;
                        }
                        case 6: {
                            message = RecordUtil.getStringEntry(23);
                            suffixMode = 2;
                            break;
                        }
                        case 12: {
                            message = RecordUtil.getStringEntry(21);
                            break;
                        }
                        case 13: {
                            message = RecordUtil.getStringEntry(332);
                            break;
                        }
                        default: {
                            message = "";
                            suffixMode = 0;
                            break;
                        }
                    }
                }
                else {
                    suffixMode = 0;
                    // Adding one to total avoids a division by zero. With done 50 and total 99
                    // this shows 50 %.
                    message = RecordUtil.joinParts(String.valueOf(done * 100 / (total + 1)), " %");
                }
                this.labelBuffer.setLength(0);
                this.labelBuffer.append(message);
                int messageWidth = RecordUtil.stringWidth(RecordUtil.titleFont, this.labelBuffer.toString(), true);
                if (suffixMode == 1) {
                    // Elapsed milliseconds shifted right by 9 count 512 ms steps, and the mask
                    // keeps 0 to 3 dots, so the dots cycle about every two seconds. messageWidth
                    // was measured before the dots, so the centred text does not shift as they
                    // appear.
                    this.labelBuffer.append("...".substring(0, (int)(System.currentTimeMillis() - currentPage.loadStartTime >> 9) & 0x3));
                }
                else if (suffixMode == 2 && total > 0) {
                    // Kilobytes here are whole thousands of bytes, using integer division.
                    this.labelBuffer.append(' ').append(done / 1000).append('/').append(total / 1000).append(" kB");
                }
                String label = this.labelBuffer.toString();
                final int labelWidth = RecordUtil.stringWidth(RecordUtil.titleFont, label, true);
                // The byte counter is centred on its whole label, while the other modes centre on
                // the message alone.
                if (suffixMode == 2) {
                    messageWidth = labelWidth;
                }
                // If the label, starting where the centred message begins, would run past the bar,
                // it is truncated. The "..." suffix is added only for plain text and the byte
                // counter, because the dots mode already ends in dots.
                if ((contentWidth - messageWidth >> 1) + labelWidth > contentWidth) {
                    this.labelBuffer.delete(0, label.length());
                    if (suffixMode != 1) {
                        this.labelBuffer.insert(0, "...");
                    }
                    label = RecordUtil.truncateText(RecordUtil.titleFont, label, contentWidth, true, this.labelBuffer.toString());
                    messageWidth = RecordUtil.stringWidth(RecordUtil.titleFont, label, true);
                }
                RecordUtil.drawText(graphics, RecordUtil.titleFont, label, 1 + (contentWidth >> 1) - (messageWidth >> 1), textY, Graphics.TOP | Graphics.LEFT, 0, true, true);
            }
        }
        // This equals currentMode != 2 || autoScroll.
        if (RecordUtil.currentMode != 2 || (RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
            String rightLabel = rightCommand.getLabel();
            // The right label is shortened with a "." when both soft keys together are at least as
            // wide as the bar.
            if (leftCommand.width + rightCommand.width >= width) {
                rightLabel = RecordUtil.truncateText(RecordUtil.boldFont, rightLabel, width - leftCommand.width - 1, true, ".");
                RecordUtil.stringWidth(RecordUtil.boldFont, rightLabel, true);
            }
            if (leftCommand.pressed) {
                RecordUtil.drawFrame(graphics, 0, barTop, leftCommand.width, this.barHeight);
            }
            else if (rightCommand.pressed) {
                RecordUtil.drawFrame(graphics, width - rightCommand.width - RecordUtil.softkeyPadding, barTop, rightCommand.width + RecordUtil.softkeyPadding, this.barHeight);
            }
            // This limits drawing to the bar's bottom edge while keeping the caller's clip when
            // that clip is smaller.
            graphics.setClip(clipX, clipY, clipWidth, RecordUtil.minInt(barTop + height - 1 - clipY, clipHeight));
            graphics.setColor(leftCommand.pressed ? RecordUtil.palette[2] : RecordUtil.palette[1]);
            RecordUtil.drawText(graphics, RecordUtil.boldFont, leftCommand.getLabel(), 2, textY, Graphics.TOP | Graphics.LEFT, 0, true, true);
            graphics.setColor(rightCommand.pressed ? RecordUtil.palette[2] : RecordUtil.palette[1]);
            RecordUtil.drawText(graphics, RecordUtil.boldFont, rightLabel, width - rightCommand.width, textY, Graphics.TOP | Graphics.LEFT, 0, true, true);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The maxima are reset to Integer.MIN_VALUE so the first measured value replaces them. With withCommandLabels
     * false only a sample of tall and descending glyphs is measured, and the saved widths are left
     * unchanged.
     */
    private static void measureLabelWidths(final boolean withCommandLabels) {
        RecordUtil.altBaseline = Integer.MIN_VALUE;
        RecordUtil.altAscent = Integer.MIN_VALUE;
        RecordUtil.baseline = Integer.MIN_VALUE;
        RecordUtil.boldAscent = Integer.MIN_VALUE;
        if (!withCommandLabels) {
            RecordUtil.measurePadding(false, "\u00c5I[jg");
            RecordUtil.measurePadding(true, "\u00c5I[jg");
            return;
        }
        for (int i = 0; i <= 13; ++i) {
            RecordUtil.measurePadding(true, BrowserCanvas.commands[i].getLabel());
            RecordUtil.measurePadding(false, BrowserCanvas.commands[i].getLabel());
        }
        // Texts 21 to 23 are the loading messages shown in the progress bar, so the measured
        // widths also cover them.
        for (int j = 21; j <= 23; ++j) {
            RecordUtil.measurePadding(true, RecordUtil.getStringEntry(j));
            RecordUtil.measurePadding(false, RecordUtil.getStringEntry(j));
        }
        RecordUtil.savedLeftWidth = RecordUtil.altBaseline;
        RecordUtil.savedRightWidth = RecordUtil.baseline;
    }

    /**
     * withZoneOffset adds the configured time zone offset, and plusHalfHour adds a further 30 minutes.
     */
    public static Calendar getCalendar(final boolean plusHalfHour, final boolean withZoneOffset) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        final Date date = new Date();
        long adjusted;
        final long now = adjusted = date.getTime();
        if (withZoneOffset) {
            adjusted = now + (RecordUtil.clockOffsetHours * 3600000 + RecordUtil.clockOffsetMinutes * 60000);
        }
        if (plusHalfHour) {
            adjusted += 1800000L;
        }
        date.setTime(adjusted);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * This removes every command that addCommands and addConditionalCommands can add: 10, 11, 14,
     * 18 to 26 and 45.
     */
    public static void removeMenuCommands(final Page form) {
        form.removeCommand(BrowserCanvas.commands[10]);
        form.removeCommand(BrowserCanvas.commands[11]);
        form.removeCommand(BrowserCanvas.commands[18]);
        form.removeCommand(BrowserCanvas.commands[20]);
        form.removeCommand(BrowserCanvas.commands[19]);
        form.removeCommand(BrowserCanvas.commands[22]);
        form.removeCommand(BrowserCanvas.commands[23]);
        form.removeCommand(BrowserCanvas.commands[21]);
        form.removeCommand(BrowserCanvas.commands[14]);
        form.removeCommand(BrowserCanvas.commands[24]);
        form.removeCommand(BrowserCanvas.commands[45]);
        form.removeCommand(BrowserCanvas.commands[25]);
        form.removeCommand(BrowserCanvas.commands[26]);
    }

    public final void addCommands(final Page form, final boolean b) {
        addConditionalCommands(form, b);
        // commands[10] is left out only when the page is at its start and b is set.
        if (!currentPage.atStart || !b) {
            form.addCommand(BrowserCanvas.commands[10]);
        }
        if (form == addressForm && RecordUtil.typedAddresses != null && !RecordUtil.typedAddresses.isEmpty()) {
            form.addCommand(BrowserCanvas.commands[14]);
        }
        form.addCommand(BrowserCanvas.commands[11]);
    }

    public static void addConditionalCommands(final Page form, final boolean b) {
        if (RecordUtil.soundFx) {
            // Exactly one branch applies. An empty clipboard with no selection adds 18, a filled
            // clipboard adds 21 and 22, and a selection with an empty clipboard adds 20 and 19.
            if (!Page.hasSelection() && Page.clipboard.length() == 0) {
                form.addCommand(BrowserCanvas.commands[18]);
            }
            else if (Page.clipboard.length() != 0) {
                form.addCommand(BrowserCanvas.commands[21]);
                form.addCommand(BrowserCanvas.commands[22]);
            }
            else if (Page.hasSelection() && Page.clipboard.length() == 0) {
                form.addCommand(BrowserCanvas.commands[20]);
                form.addCommand(BrowserCanvas.commands[19]);
            }
            if (RecordUtil.enabledCheck) {
                form.addCommand(BrowserCanvas.commands[23]);
            }
        }
        if (b && RecordUtil.extraFlag8) {
            form.addCommand(BrowserCanvas.commands[24]);
        }
        if (RecordUtil.toolsCommandEnabled) {
            form.addCommand(BrowserCanvas.commands[45]);
        }
        if (RecordUtil.navigationCommandsEnabled) {
            form.addCommand(BrowserCanvas.commands[25]);
            form.addCommand(BrowserCanvas.commands[26]);
        }
    }

    /**
     * A null form is ignored, and the shared history vector is created on first use.
     */
    public final void showClipboardList(final Page editor) {
        if (editor == null) {
            return;
        }
        this.returnEditor = editor;
        if (Page.clipboardHistory == null) {
            Page.clipboardHistory = new Vector<>(0);
        }
        RecordUtil.setCurrentDisplay(clipboardList = ScreenFactory.showList(496, Page.clipboardHistory, this.returnEditor, null, false, -1, false, true, this));
    }

    public final void openDirectoryFor(final Page editor) {
        RecordUtil.loadTemplates();
        final DirectoryModel session = RecordUtil.templateModel;
        this.returnEditor = editor;
        session.listener = editor;
        this.showMessage(53265);
    }

    public final void startTitleTicker(final Page form) {
        if (RecordUtil.titleTickerEnabled) {
            (this.titleTickerTask = new DelayedTask(30)).form = form;
            this.titleTickerTask.titleSuffix = form.getTitle();
            this.timer.scheduleAtFixedRate(this.titleTickerTask, 1000L, 1000L);
        }
    }

    /**
     * At most one polling task runs at a time. Clearing the field after cancelling lets a later
     * call schedule a new task. Timer rejects a period of zero, so pollIntervalMinutes must be
     * positive.
     */
    public final void setPolling(final boolean on) {
        if (on) {
            if (this.autoSaveTask == null) {
                timer.scheduleAtFixedRate(autoSaveTask = new DelayedTask(35), 0L, RecordUtil.pollIntervalMinutes * 60000);
            }
        }
        else {
            RecordUtil.cancelTask(autoSaveTask);
            autoSaveTask = null;
        }
    }

    public final void navigateTo(final int optionId, final boolean stepTwice) {
        RecordUtil.setCurrentDisplay(this);
        // History recording is turned off while the slot opens, then restored to its earlier
        // value.
        final boolean recordHistory = RecordUtil.recordHistory;
        RecordUtil.recordHistory = false;
        updateOffscreen();
        currentPage.navigate(RecordUtil.optionKey(optionId), false, true, null, null, null);
        RecordUtil.recordHistory = recordHistory;
        updateOffscreen();
        currentPage.handleAction(6, 0);
        // With stepTwice set, action 6 is sent a second time.
        if (stepTwice) {
            currentPage.handleAction(6, 0);
        }
        updateStatus();
    }

    public final void updateStatus() {
        // The status is updated only when the document does not suppress it, or when it forces it.
        if (currentPage != null && currentPage.page != null && (!currentPage.page.suppressStatus || currentPage.page.forceStatus)) {
            int failed = 0;
            try {
                final String[] texts;
                if ((texts = currentPage.page.getItemPair(currentPage.focusOffset)) != null) {
                    // The first text may carry a prefix ending in a NUL character. Item type 90
                    // drops that prefix, and documents with item numbers parse it as the number,
                    // using -1 when parsing fails.
                    final int index = texts[0].indexOf('\0');
                    if (currentPage.page.byteAt(currentPage.focusOffset) == 90) {
                        texts[0] = texts[0].substring(index + 1);
                    }
                    if (currentPage.page.hasItemNumber && index != -1) {
                        RecordUtil.itemNumber = RecordUtil.parseIntOrDefault(texts[0].substring(0, index), -1);
                        texts[0] = texts[0].substring(index + 1);
                    }
                    else {
                        RecordUtil.itemNumber = -1;
                    }
                    if (currentPage.page.forceStatus) {
                        RecordUtil.statusValue = RecordUtil.isTrueString(texts[0]);
                    }
                    texts[0] = (RecordUtil.isEmptyString(texts[0]) ? "" : texts[0]);
                    RecordUtil.linkUrl = texts[0];
                    if (!currentPage.page.keepTitle) {
                        RecordUtil.titleText = texts[0];
                        RecordUtil.subtitleText = texts[1];
                    }
                }
                else {
                    failed = 1;
                }
            }
            catch (Exception ex) {
                // Any exception is treated like missing texts, and the status and title are
                // cleared.
                failed = 1;
            }
            if (failed != 0) {
                RecordUtil.linkUrl = "";
                if (!currentPage.page.keepTitle) {
                    RecordUtil.titleText = "";
                    RecordUtil.subtitleText = "";
                }
                if (currentPage.page.hasItemNumber) {
                    RecordUtil.itemNumber = -1;
                }
            }
            // Nulls are turned into empty strings so the drawing code always gets text.
            if (RecordUtil.linkUrl == null) {
                RecordUtil.linkUrl = "";
            }
            if (RecordUtil.titleText == null) {
                RecordUtil.titleText = "";
            }
            if (RecordUtil.subtitleText == null) {
                RecordUtil.subtitleText = "";
            }
        }
    }

    // Shows a confirmation alert and blocks the calling thread until one of its commands is chosen.
    public final int askConfirmation(final String message, final boolean withYes) {
        this.confirmResult = 0;
        if (this.alert == null) {
            (this.alert = new Alert(RecordUtil.getStringEntry(276), "", null, AlertType.CONFIRMATION)).addCommand(this.okCommand = new Command(RecordUtil.getStringEntry(11), this.extraCommandType, 0));
            this.alert.addCommand(this.cancelCommand = new Command(RecordUtil.getStringEntry(12), this.commandType, 1));
            this.alert.addCommand(this.alertNo = new Command(RecordUtil.getStringEntry(1), this.commandType, 3));
            if (RecordUtil.deviceType != 4) {
                this.alertYes = new Command(RecordUtil.getStringEntry(366), this.commandType, 2);
                if (withYes) {
                    this.alert.addCommand(this.alertYes);
                }
            }
            this.alert.setCommandListener(this);
            // The alert stays until a command is chosen.
            this.alert.setTimeout(Alert.FOREVER);
        }
        this.alert.setString(message);
        final Displayable current = this.display.getCurrent();
        this.showAlert(this.alert, current);
        try {
            // The thread is recorded before it waits, because setConfirmResult notifies on this
            // object.
            this.waitingThread = Thread.currentThread();
            synchronized (this.waitingThread) {
                this.waitingThread.wait();
            }
            this.waitingThread = null;
        }
        catch (InterruptedException ex) {}
        // The screen shown before the alert is restored.
        RecordUtil.setCurrentDisplay(current);
        return this.confirmResult;
    }

    /**
     * This may only be called while askConfirmation is waiting. A null waitingThread makes the
     * synchronized block throw NullPointerException.
     */
    private void setConfirmResult(final int result) {
        this.confirmResult = result;
        synchronized (this.waitingThread) {
            this.waitingThread.notify();
        }
    }

   /**
    * True when any tab's page or form has inRun set. Scans from the last slot down and skips null
    * slots.
    */
   private boolean hasBusyTab() {
      int index = this.views.length;

      while(--index >= 0) {
         if (this.views[index] != null && (this.views[index].page != null && this.views[index].page.inRun || this.views[index].currentLoad != null && this.views[index].currentLoad.inRun)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when any tab's page or form has deleted set. While this holds, the tab and selection
    * operations below return without doing anything.
    */
   private boolean hasPendingTab() {
      int index = this.views.length;

      while(true) {
         do {
            do {
               if (--index < 0) {
                  return false;
               }
            } while(this.views[index] == null);
         } while((this.views[index].page == null || !this.views[index].page.deleted) && (this.views[index].currentLoad == null || !this.views[index].currentLoad.deleted));

         return true;
      }
   }

   /**
    * Same scan as hasPendingTab, but for the invertColors flag.
    */
   private boolean hasLoadingTab() {
      int index = this.views.length;

      while(true) {
         do {
            do {
               if (--index < 0) {
                  return false;
               }
            } while(this.views[index] == null);
         } while((this.views[index].page == null || !this.views[index].page.invertColors) && (this.views[index].currentLoad == null || !this.views[index].currentLoad.invertColors));

         return true;
      }
   }

   /**
    * True when a tab has transferState 2, or its page has bold2 or progressPage set. With no such tab
    * it falls back to RecordUtil.flagCA2 instead of false.
    */
   private boolean hasSpecialTabState() {
      int index = this.views.length;

      while(true) {
         do {
            do {
               if (--index < 0) {
                  return RecordUtil.flagCA2;
               }
            } while(this.views[index] == null);
         } while(this.views[index].transferState != 2 && (this.views[index].page == null || !this.views[index].page.bold2) && (this.views[index].page == null || !this.views[index].page.progressPage));

         return true;
      }
   }

   public final boolean isForcedDisplay() {
      if (this.currentPage != null && this.currentPage.page != null && this.currentPage.page.forceDisplay) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isRemotePage() {
      if (this.currentPage != null && this.currentPage.page != null && this.currentPage.page.isRemote) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears the active tab's text layout state, so currentPage must be non-null. If the tab's
    * phase has a filePanels entry, the file list is refreshed; otherwise commands[11] is dispatched
    * as if the user had chosen it.
    */
   private void resetCurrentTab() {
      if (RecordUtil.contentViewer != null) {
         RecordUtil.contentViewer.editor = null;
      }

      this.currentPage.flagCE = false;
      this.currentPage.lastMessage = "";
      this.currentPage.flagCD = false;
      this.currentPage.cellChars = null;
      this.currentPage.lineStarts = null;
      this.currentPage.rightCol = -1;
      if (RecordUtil.filePanels[this.currentPage.phase] != null) {
         RecordUtil.filePanels[this.currentPage.phase].setMode(2);
         RecordUtil.filePanels[this.currentPage.phase].refresh(false);
         this.showMessage(26189);
         this.currentPage.deep = false;
      } else {
         this.commandAction(commands[11], this);
      }
   }

   /**
    * Sets the tab's busyIconShown. On tab 0 with icons loaded, only the area of icons[13] is repainted.
    * serviceRepaints makes the paint finish before this returns.
    */
   public final void refreshTab(boolean repaintNow, RecordUtil view) {
      if (view != null) {
         view.busyIconShown = true;
      }

      if (repaintNow) {
         if (this.currentPage.transferState == 0 && RecordUtil.icons != null) {
            this.repaintRotated(getSoftkeyOffset(), 0, RecordUtil.icons[13].getWidth(), RecordUtil.icons[13].getHeight());
         } else {
            this.repaint();
         }

         this.serviceRepaints();
      }

   }

   public final void clearTabDirty(boolean repaintNow, RecordUtil view) {
      if (view != null) {
         view.busyIconShown = false;
      }

      if (repaintNow) {
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Cached images are dropped first so they are rebuilt at the new size. The offscreen image is
    * made in rotated dimensions and is twice as wide when audioOn is set. The Sprite transforms
    * are the MIDP constants TRANS_ROT90 (5), TRANS_ROT180 (3) and TRANS_ROT270 (6).
    */
   public final void applyRotation() {
      offscreenImage = null;
      rotationSprite = null;
      this.bgImage = null;
      this.backImage = null;
      if (rotation != 0) {
         offscreenImage = Image.createImage(audioOn ? getRotatedWidth() << 1 : getRotatedWidth(), getRotatedHeight());
         rotationSprite = new Sprite(offscreenImage);
         // The reference pixel places the rotated image's corner on the matching screen corner.
         // With screenWidth 240 at 90 degrees, it sits at (239, 0).
         switch(rotation) {
         case 90:
            rotationSprite.setRefPixelPosition(RecordUtil.screenWidth - 1, 0);
            rotationSprite.setTransform(5);
            break;
         case 180:
            rotationSprite.setRefPixelPosition(RecordUtil.screenWidth - 1, RecordUtil.screenHeight - 1);
            rotationSprite.setTransform(3);
            break;
         case 270:
            rotationSprite.setRefPixelPosition(0, RecordUtil.screenHeight - 1);
            rotationSprite.setTransform(6);
            break;
         default:
            break;
         }
         // Each of these puts the turned image's corner at the screen's (0, 0). MicroEmulator's
         // Sprite maps the reference pixel of a turned image wrongly (at 90 degrees to (-1, -height)),
         // so the position is set as such.
         rotationSprite.setPosition(0, 0);
      }

      // Only the active tab is relaid out here. layoutRotation records the rotation a tab was laid out
      // for, and switchTab compares it against rotation.
      if (this.currentPage != null) {
         this.currentPage.viewWidth = getRotatedWidth();
         this.currentPage.setViewHeight(getRotatedHeight());
         this.currentPage.barOffset = 0;
         this.currentPage.clipY = this.headerHeight;
         this.currentPage.hash6 = 2;
         this.currentPage.hash5 = 2;
         this.currentPage.baseline2 = this.currentPage.viewWidth - RecordUtil.scrollbarWidth;
         this.currentPage.layoutRotation = rotation;
      }

      this.sizeChanged(getRotatedWidth(), getRotatedHeight());
   }

   /**
    * Width and height swap at 90 and 270. With screenWidth 240 and screenHeight 320 at 90 degrees,
    * this returns 320.
    */
   public static final int getRotatedWidth() {
      return rotation != 90 && rotation != 270 ? RecordUtil.screenWidth : RecordUtil.screenHeight;
   }

   public static final int getRotatedHeight() {
      return rotation != 90 && rotation != 270 ? RecordUtil.screenHeight : RecordUtil.screenWidth;
   }

   // Maps a point between screen and rotated coordinates (x part).
   private static int rotateX(int x, int y) {
      // At 90 degrees with screenWidth 240, the point (10, 5) maps to (5, 230).
      if (rotation == 90) {
         return y;
      } else if (rotation == 270) {
         return RecordUtil.screenHeight - y;
      } else {
         return rotation == 180 ? RecordUtil.screenWidth - x : x;
      }
   }

   // Maps a point between screen and rotated coordinates (y part).
   private static int rotateY(int x, int y) {
      if (rotation == 90) {
         return RecordUtil.screenWidth - x;
      } else if (rotation == 270) {
         return x;
      } else {
         return rotation == 180 ? RecordUtil.screenHeight - y : y;
      }
   }

   /**
    * Takes a rectangle in rotated coordinates and repaints the matching screen rectangle. At 90
    * degrees with screenWidth 240, (10, 20, 30, 40) becomes (180, 10, 40, 30).
    */
   public final void repaintRotated(int x, int y, int width, int height) {
      int screenX = x;
      int screenY = y;
      int screenWidth = width;
      int screenHeight = height;
      switch(rotation) {
      case 90:
         screenX = RecordUtil.screenWidth - (y + height);
         screenY = x;
         screenWidth = height;
         screenHeight = width;
         break;
      case 180:
         screenX = RecordUtil.screenWidth - (x + width);
         screenY = RecordUtil.screenHeight - (y + height);
         break;
      case 270:
         screenX = y;
         screenY = RecordUtil.screenHeight - (x + width);
         screenWidth = height;
         screenHeight = width;
         break;
      default:
         break;
      }

      this.repaint(screenX, screenY, screenWidth, screenHeight);
   }

   // Covers the screen with translucent white strips, 8 pixels high.
   public static void drawBackdrop(Graphics graphics) {
      // Drawn only when both authorized and hasAudio are set. A single strip of width × 8 pixels
      // is built and tiled down the screen, so width 240 needs 1920 ints. The last strip may run
      // past the bottom edge.
      if (RecordUtil.authorized && RecordUtil.hasAudio) {
         int[] pixels;
         int length = (pixels = new int[getRotatedWidth() << 3]).length;

         for(int i = 0; i < length; ++i) {
            pixels[i] = -1761607681;
         }

         Image strip = RecordUtil.createRgbImage(pixels, getRotatedWidth(), 8, true);
         int height = getRotatedHeight();

         for(int y = 0; y < height; y += 8) {
            graphics.drawImage(strip, 0, y, 0);
         }
      }
   }

   /**
    * Resets to a single tab in slot 0. On pointer devices the scrollbar width is at least 6 and
    * grows with the screen, so width 240 gives 240 / 26 = 9.
    */
   public final void initTabs() {
      views = new RecordUtil[1];
      currentPage = views[0] = new RecordUtil(getRotatedWidth(), getRotatedHeight(), 0, headerHeight, 2, 2, false, activePanelIndex = 0);
      if (RecordUtil.scaleScrollbar) {
         RecordUtil.scrollbarWidth = hasPointerEvents() ? RecordUtil.maxInt(6, getWidth() / 26) : 6;
      }
   }

   /**
    * The leaving tab's scroll offset, link and rotation are stored before the switch, so
    * activateCurrentTab can restore them. An index one past either end wraps around. A tab laid
    * out under another rotation clears rotationApplied.
    */
   public final void switchTab(int index) { if (hasPendingTab()) return; if (RecordUtil.animated) { restartLinkTooltip(); } int previous = activePanelIndex; activePanelIndex = index; wrapTabIndex(); if (currentPage != null && currentPage.page != null) { currentPage.layoutRotation = rotation; currentPage.page.savedScroll = currentPage.scrollOffset; currentPage.page.savedLink = currentPage.activeLink; } views[previous] = currentPage; activateCurrentTab(); if (currentPage != null && currentPage.layoutRotation != rotation) { rotationApplied = false; } if (currentPage.isRequestActive()) { startIdleTimer(); } updateStatus(); }

   /**
    * An empty slot gets a fresh tab instead of staying null.
    */
   private void loadCurrentTab() {
      if (views[activePanelIndex] != null) {
         currentPage = views[activePanelIndex];
      } else {
         createTab(true);
      }

   }

   /**
    * Restores the scroll offset and link saved into the page; onShow finds the cursor of a page
    * that arrived while another tab was shown, as for one loaded on screen. For the listed option
    * codes on a non-idle tab, the saved state is restored instead of refreshed.
    */
   private void activateCurrentTab() { loadCurrentTab(); if (currentPage != null) { int optionCode = -1; currentPage.needsRepaint = true; if (currentPage.page != null) { currentPage.borderWidth = currentPage.scrollOffset = currentPage.page.savedScroll; currentPage.dragState = currentPage.activeLink = currentPage.page.savedLink; currentPage.onShow(); optionCode = RecordUtil.optionCode(currentPage.page.getRequestUrl()); } if (!currentPage.isRequestActive() && (optionCode == 97 || optionCode == 45059 || optionCode == 26189 || optionCode == 45083 || optionCode == 53317 || optionCode == 53276 || optionCode == 61441)) { currentPage.reload(); } else { currentPage.update(); } currentAction = currentPage.page; } }

   /**
    * Saves the current tab, grows views by one and creates the new tab in the last slot. With
    * activate false the new tab is built but activePanelIndex and currentPage stay on the previous
    * tab.
    */
   public final void newTab(boolean activate) { if (hasPendingTab()) return; int previous = activePanelIndex; if (currentPage != null && currentPage.page != null) { currentPage.layoutRotation = rotation; currentPage.page.savedScroll = currentPage.scrollOffset; currentPage.page.savedLink = currentPage.activeLink; } views[previous] = currentPage; activePanelIndex = views.length; RecordUtil[] grown; System.arraycopy(views, 0, grown = new RecordUtil[activePanelIndex + 1], 0, views.length); views = grown; createTab(activate); if (!activate) { activePanelIndex = previous; } if (activate && currentPage != null) { currentPage.update(); currentAction = currentPage.page; } }

   /**
    * Fills the slot at activePanelIndex, so callers set that index first. The start screen shown
    * depends on focused2.
    */
   private void createTab(boolean activate) { views[activePanelIndex] = new RecordUtil(getRotatedWidth(), getRotatedHeight(), 0, headerHeight, 2, 2, false, activePanelIndex); if (activate) { currentPage = views[activePanelIndex]; } resetInteraction(); views[activePanelIndex].openOption(RecordUtil.settingFlag3 ? 65 : 25207); }

   /**
    * Opens the loader's selected link in a new tab appended at the end, which is why views.length
    * - 1 is used afterwards. Any exception abandons the open silently.
    */
   private void openLink(PageLoader loader, boolean activate) {
      if (!this.hasPendingTab() && loader != null && loader.attributes != null && loader.view.focusOffset != -1) {
         try {
            String link;
            if (loader.view.focusOffset < 0 || (link = loader.readString(loader.view.focusOffset)) == null) {
               return;
            }

            // In this mode only .oms files open, turned into a file URL under the tab's filePanels
            // root.
            if (loader.forceDisplay) {
               if (!RecordUtil.toLowerString(link).endsWith(".oms")) {
                  return;
               }

               link = RecordUtil.joinParts("file:///", RecordUtil.filePanels[this.currentPage.phase].getBaseDir(), link);
            }

            // Drops everything up to and including the first char 0. When there is none, indexOf
            // gives -1 and the whole link is kept.
            if (loader.byteAt(loader.view.focusOffset) == 90 || loader.inList) {
               link = link.substring(link.indexOf(0) + 1);
            }

            this.newTab(activate);
            if (!RecordUtil.isSpecialLink(link) && this.views[this.views.length - 1].page != null && this.views[this.views.length - 1].page.entries != null && this.views[this.views.length - 1].page.entries.length > 0 && this.views[this.views.length - 1].page.entries[0] != null) {
               this.views[this.views.length - 1].page.entries[0].cachedLabel = this.views[this.views.length - 1].page.entries[0].value = RecordUtil.stripPrefix(link);
            }

            this.views[this.views.length - 1].sessionOpen = loader.view.sessionOpen;
            this.views[this.views.length - 1].navigate(link, false, true, (String)loader.attributes[4], (String)loader.attributes[3], null);
            return;
         } catch (Exception e) {
            return;
         }
      }

   }

   /**
    * The previous tab, wrapping, is loaded before the closed slot is destroyed. Later tabs then
    * shift left one slot and slotIndex is renumbered to each tab's new position. The second wrap
    * keeps the index inside the shrunk array.
    */
   private void closeCurrentTab() { if (hasPendingTab()) return; int closed = activePanelIndex; --activePanelIndex; wrapTabIndex(); loadCurrentTab(); destroyTab(closed); RecordUtil.gcAndPause(); if (views.length > 1 && closed >= 0 && closed < views.length) { int tail = views.length - closed - 1; RecordUtil[] shrunk = new RecordUtil[views.length - 1]; if (tail > 0) System.arraycopy(views, closed + 1, views, closed, tail); System.arraycopy(views, 0, shrunk, 0, shrunk.length); views = shrunk; } for (int index = views.length; --index >= 0;) { views[index].slotIndex = index; } wrapTabIndex(); activateCurrentTab(); }

   private static Image getIconFor(Object source, boolean selected) {
      if (source instanceof PageLoader) {
         ((PageLoader)source).getImage();
      }

      Image icon;
      if (source instanceof PageSnapshot) {
         icon = selected ? ((PageSnapshot)source).iconImage : ((PageSnapshot)source).logo;
      } else if (source instanceof PageLoader) {
         icon = selected ? ((PageLoader)source).iconImage : ((PageLoader)source).logo;
      } else {
         icon = null;
      }

      if (icon != null) {
         return icon;
      } else {
         return RecordUtil.icons[11];
      }
   }

   /**
    * stripSelection is the 1-based selected entry, firstVisible the first shown row and columns the
    * window size. Both ends wrap: with 5 entries and columns 3, moving up from 1 gives stripSelection 5
    * and firstVisible 3. The page is cached, as a new entry or an update, before the selection
    * moves.
    */
   private void moveSelection(boolean up) { if (RecordUtil.animated) { restartLinkTooltip(); } Vector entries = getSavedPages(currentPage); if (hasPendingTab() || entries == null || entries.isEmpty()) { return; } if (up) { if (stripSelection > 1) { --stripSelection; } else { stripSelection = entries.size(); firstVisible = RecordUtil.maxInt(1, stripSelection - columns + 1); } if (stripSelection < firstVisible) { firstVisible = stripSelection; } } else { if (stripSelection < entries.size()) { ++stripSelection; } else { stripSelection = 1; firstVisible = 1; } if (stripSelection >= firstVisible + columns) { firstVisible = stripSelection - columns + 1; } } if (findSavedPage(currentPage, currentPage.page.getUrl(false), currentPage.page.getRequestUrl(), false) == null) { cacheItem(currentPage, currentPage.page); } else { cacheEntry(currentPage, currentPage.page); } openSavedPage(currentPage, stripSelection - 1); repaint(); }

   /**
    * Wraps only one step past either end.
    */
   private void wrapTabIndex() {
      if (this.activePanelIndex >= this.views.length) {
         this.activePanelIndex = 0;
      } else if (this.activePanelIndex < 0) {
         this.activePanelIndex = this.views.length - 1;
      }

   }

   /**
    * Stops at the first tab with flagCE set and returns true. Every tab before it has its layout
    * arrays cleared, and all of them are when none qualify.
    */
   private boolean checkTabsReady() {
      for(int index = 0; index < this.views.length; ++index) {
         if (this.views[index].flagCE) {
            return true;
         }

         this.views[index].cellChars = null;
         this.views[index].lineStarts = null;
      }

      return false;
   }

   /**
    * Leaves the slot null, so callers must refill or compact views.
    */
   private void destroyTab(int index) {
      if (this.views[index].savedPages != null) {
         this.views[index].savedPages.removeAllElements();
      }

      if (this.views[index].page != null) {
         this.views[index].page.hasError = true;
         PageLoader.unregister(this.views[index].page);
         if (this.views[index].page != null) {
            this.views[index].page.releaseBuffers();
            this.views[index].page = null;
         }
      }

      if (this.views[index].currentLoad != null) {
         this.views[index].currentLoad.hasError = true;
         PageLoader.unregister(this.views[index].currentLoad);
         this.views[index].currentLoad = null;
      }

      this.views[index].setAutoBackup(false);
      this.views[index] = null;
   }

   /**
    * Sets stopping before the tasks are stopped and the active loader aborted. Afterwards every
    * slot in views is null.
    */
   public final void disposeAllTabs() {
      Settings.stopping = true;

      for(int index = 0; Settings.transfers != null && index < Settings.transfers.size(); ++index) {
         Object task;
         if ((task = Settings.transfers.elementAt(index)) != null) {
            ((ListItem)task).stop();
         }
      }

      Settings.clearTasks();
      if (RecordUtil.activeLoader != null) {
         RecordUtil.activeLoader.aborted = true;
      }

      for(int index = 0; index < this.views.length; ++index) {
         this.destroyTab(index);
      }

   }

   /**
    * A pending tooltip task is kept only if it is for the currently selected link. currentPage and
    * its page must be non-null.
    */
   public final void restartLinkTooltip() {
      RecordUtil.markStart = -1;
      RecordUtil.markEnd = -1;
      if (this.tooltipTask != null && this.tooltipTask.index != this.currentPage.focusOffset) {
         this.tooltipTask.cancel();
         this.tooltipTask = null;
      }

      this.navigating = false;
      if (this.inBackground) {
         this.inBackground = false;
         this.currentPage.repaintLink = true;
         this.repaint();
      }

      // For this item type, linkUrl is set and DelayedTask 36 runs after 2 seconds. An invalid
      // option index still schedules the task with the old linkUrl.
      if (this.currentPage.page.byteAt(this.currentPage.focusOffset) == 76 && !this.currentPage.page.bold2) {
         if (RecordUtil.optionCode(this.currentPage.page.getRequestUrl()) == 53265 && RecordUtil.templateModel != null && RecordUtil.templateModel.entries != null) {
            int optionIndex;
            // Option URLs longer than 128 chars are cut to 127, so a 200-char URL keeps its first
            // 127.
            if ((optionIndex = RecordUtil.parseIntOrDefault(this.currentPage.page.readString(this.currentPage.focusOffset), -1)) > -1 && optionIndex < RecordUtil.templateModel.entries.size() && (RecordUtil.linkUrl = (String)((Object[])RecordUtil.templateModel.entries.elementAt(optionIndex))[0]).length() > 128) {
               RecordUtil.linkUrl = RecordUtil.linkUrl.substring(0, 127);
            }
         } else if ((RecordUtil.optionCode(this.currentPage.page.getRequestUrl()) != 61446 || RecordUtil.bookmarks == null || RecordUtil.bookmarks.isEmpty()) && (RecordUtil.linkUrl = RecordUtil.stripPrefix(RecordUtil.getServerUrl(true), false)).equals("http://")) {
            return;
         }

         this.tooltipTask = new DelayedTask(36);
         this.timer.schedule(this.tooltipTask, 2000L);
      }

   }

   public final void releaseTabMemory(RecordUtil view) {
      this.removeUnvisitedPages(view, false);
      System.gc();
   }

   /**
    * Runs only when forced or dropOtherPageCaches is set. keep is the one page whose cachedData survives,
    * both as a tab page and inside history entries. Every slot and its page must be non-null.
    */
   public final void clearOtherCaches(PageLoader keep, boolean force) {
      if (force || RecordUtil.dropOtherPageCaches) {
         for(int index = 0; index < this.views.length; ++index) {
            if (this.views[index].page != keep) {
               this.views[index].page.cachedData = null;
            }

            Vector entries = getSavedPages(this.views[index]);

            for(int entryIndex = 0; entries != null && entryIndex < entries.size(); ++entryIndex) {
               Object entry;
               if ((entry = entries.elementAt(entryIndex)) != null && entry instanceof PageLoader && entry != keep) {
                  ((PageLoader)entry).cachedData = null;
               }
            }
         }
      }

   }

   /**
    * Without snapshotPages the list holds loaders directly. With it, entries are located through
    * findSavedPage's savedIndex. With RecordUtil.persistentSnapshots that index points into the bookmark
    * store's records, and the record's key is also removed from keys before saving.
    */
   public final void removeCacheEntry(RecordUtil view, PageLoader loader) {
      Vector entries;
      if ((entries = getSavedPages(view)) == null) {
         return;
      }

      if (!RecordUtil.snapshotPages) {
         entries.removeElement(loader);
      } else {
         PageLoader match;
         if ((match = findSavedPage(view, loader.getUrl(false), loader.getRequestUrl(), false)) != null && match.savedIndex != -1) {
            if (RecordUtil.persistentSnapshots) {
               BookmarkStore store = this.bookmarkManager;
               int recordIndex = match.savedIndex;
               if (store.entries != null) {
                  if (recordIndex <= -1 || recordIndex >= store.entries.size()) {
                     return;
                  }

                  String key;
                  store.deleteRecord(key = (String)((Object[])store.entries.elementAt(recordIndex))[0]);
                  store.entries.removeElementAt(recordIndex);

                  for(int keyIndex = 0; keyIndex < store.keys.size(); ++keyIndex) {
                     if (((Object[])store.keys.elementAt(keyIndex))[0].equals(key)) {
                        store.keys.removeElementAt(keyIndex);
                        break;
                     }
                  }

                  store.flush();
               }
            } else {
               entries.removeElementAt(match.savedIndex);
            }
         }

      }
   }

   /**
    * Filters out interactive views and loaders without rawData, not complete, without attributes, or
    * pinned. The active tab's scroll offset and link are copied into the loader, so a revisit can
    * restore the position.
    */
   private synchronized boolean cacheEntry(RecordUtil view, PageLoader loader) {
      if (view != null && !view.interactive) {
         if (loader != null) {
            if (loader.rawData == null) {
               return false;
            }

            if (loader.complete) {
               if (loader.attributes == null) {
                  return false;
               }

               if (loader.pinned) {
                  return false;
               }

               loader.savedScroll = this.currentPage.scrollOffset;
               loader.savedLink = this.currentPage.activeLink;
               if (RecordUtil.snapshotPages) {
                  return this.addEntryWithCache(view, loader);
               }

               return this.addToList(view, loader);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * An existing entry is replaced in place and keeps its position. Otherwise old pages are
    * evicted until the list is below margin or removeUnvisitedPages gives up. On OutOfMemoryError a forced
    * clear runs and false is returned.
    */
   private boolean addToList(RecordUtil view, PageLoader loader) {
      Vector entries;
      if ((entries = getSavedPages(view)) == null) {
         return false;
      } else {
         try {
            int position;
            PageLoader match;
            if ((match = findSavedPage(view, loader.getUrl(false), loader.getRequestUrl(), false)) != null && (position = entries.indexOf(match)) != -1) {
               entries.setElementAt(loader, position);
            } else {
               while(entries.size() >= RecordUtil.margin && this.removeUnvisitedPages(view, false)) {
               }

               entries.addElement(loader);
            }

            return true;
         } catch (OutOfMemoryError e) {
            this.removeUnvisitedPages(view, true);
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * With RecordUtil.persistentSnapshots the page goes to the bookmark store instead of the list. A match whose
    * savedIndex is -1 leaves the list unchanged.
    */
   private boolean addEntryWithCache(RecordUtil view, PageLoader loader) {
      try {
         PageSnapshot packed = createSnapshot(loader);
         Vector entries = getSavedPages(view);
         if (packed == null || entries == null) {
            return false;
         }

         if (RecordUtil.persistentSnapshots) {
            this.bookmarkManager.put(loader);
            return true;
         }

         PageLoader match;
         if ((match = findSavedPage(view, loader.getUrl(false), loader.getRequestUrl(), false)) != null) {
            if (match.savedIndex != -1) {
               entries.setElementAt(packed, match.savedIndex);
            }
         } else {
            while(entries.size() >= RecordUtil.margin && this.removeUnvisitedPages(view, false)) {
            }

            entries.addElement(packed);
         }

         return true;
      } catch (OutOfMemoryError e) {
         this.removeUnvisitedPages(view, true);
         return false;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Same filters as cacheEntry, but the scroll position is not recorded.
    */
   public final synchronized boolean cacheItem(RecordUtil view, PageLoader loader) {
      if (view != null && !view.interactive) {
         if (loader != null) {
            if (loader.rawData == null) {
               return false;
            }

            if (loader.complete) {
               if (loader.attributes == null) {
                  return false;
               }

               if (loader.pinned) {
                  return false;
               }

               if (RecordUtil.snapshotPages) {
                  return this.storeEntryRecord(view, loader);
               }

               return this.storeEntryInList(view, loader);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * An existing entry is removed and re-appended, so the most recently stored page is always
    * last.
    */
   private boolean storeEntryInList(RecordUtil view, PageLoader loader) {
      Vector entries;
      if ((entries = getSavedPages(view)) == null) {
         return false;
      } else {
         try {
            PageLoader match;
            if ((match = findSavedPage(view, loader.getUrl(false), loader.getRequestUrl(), false)) != null) {
               entries.removeElement(match);
            } else {
               while(entries.size() >= RecordUtil.margin && this.removeUnvisitedPages(view, false)) {
               }
            }

            entries.addElement(loader);
            return true;
         } catch (OutOfMemoryError e) {
            this.removeUnvisitedPages(view, true);
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Only loaders in state 8 or 0 are stored. A stale savedIndex past the list end is skipped
    * instead of removed.
    */
   private boolean storeEntryRecord(RecordUtil view, PageLoader loader) {
      if (loader.state == 8 || loader.state == 0) {
         try {
            PageSnapshot packed;
            if ((packed = createSnapshot(loader)) == null) {
               return false;
            }

            if (RecordUtil.persistentSnapshots) {
               this.bookmarkManager.add(loader);
               return true;
            }

            Vector entries;
            if ((entries = getSavedPages(view)) == null) {
               return false;
            } else {
               PageLoader match;
               if ((match = findSavedPage(view, loader.getUrl(false), loader.getRequestUrl(), false)) != null) {
                  if (match.savedIndex != -1 && match.savedIndex < entries.size()) {
                     entries.removeElementAt(match.savedIndex);
                  }
               } else {
                  while(entries.size() >= RecordUtil.margin && this.removeUnvisitedPages(view, false)) {
                  }
               }

               entries.addElement(packed);
               return true;
            }
         } catch (OutOfMemoryError e) {
            this.removeUnvisitedPages(view, true);
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
      return false;
   }

    /**
     * Looks up a saved page of the given view by its url, falling back to the
     * original url when no url is given.
     */
    public final PageLoader findSavedPage(RecordUtil view, String url, String originalUrl, boolean restore) {
        // Special urls are never looked up among saved pages: the option pages, and the search
        // engines ("se:"), whose address stays the same whichever engine the list marks as chosen.
        if (RecordUtil.optionCode(url) != -1 || url != null && url.startsWith("se:")) {
            return null;
        }
        if (url == null) {
            url = "";
        }
        if (originalUrl == null) {
            originalUrl = "";
        }
        int fragmentStart;
        // Character 35 is '#', so any fragment is dropped before comparing. Pages that differ only
        // in their anchor then count as one saved page.
        if ((fragmentStart = url.indexOf(35)) != -1) {
            url = url.substring(0, fragmentStart);
        }
        int originalFragmentStart;
        if ((originalFragmentStart = originalUrl.indexOf(35)) != -1) {
            originalUrl = originalUrl.substring(0, originalFragmentStart);
        }
        if (RecordUtil.matchSavedByAddress) {
            url = RecordUtil.stripPrefix(url, true);
            originalUrl = RecordUtil.stripPrefix(originalUrl, true);
        }
        if (RecordUtil.snapshotPages) {
            PageLoader loader = null;
            if (!RecordUtil.persistentSnapshots) {
                Vector saved = getSavedPages(view);
                int match = -1;
                for (int i = 0; i < saved.size(); i++) {
                    PageSnapshot snapshot;
                    if ((snapshot = (PageSnapshot) saved.elementAt(i)) != null) {
                        String snapshotUrl;
                        if ((snapshotUrl = (String) snapshot.metadata[0]) != null && snapshotUrl.indexOf(35) != -1) {
                            snapshotUrl = snapshotUrl.substring(0, snapshotUrl.indexOf(35));
                        }
                        String resolvedUrl = PageLoader.resolveUrl(snapshotUrl, (String) snapshot.metadata[3]);
                        String snapshotOriginalUrl = (String) snapshot.metadata[4];
                        if (RecordUtil.matchSavedByAddress) {
                            resolvedUrl = RecordUtil.stripPrefix(resolvedUrl, true);
                            snapshotOriginalUrl = RecordUtil.stripPrefix(snapshotOriginalUrl, true);
                        }
                        if (url.equals(resolvedUrl)) {
                            match = i;
                            break;
                        }
                        // Matching on the original url alone applies only when no url is given.
                        // The first such entry is kept, but a later exact url match still wins.
                        if (originalUrl.equals(snapshotOriginalUrl) && match == -1 && url.length() == 0) {
                            match = i;
                        }
                    }
                }
                if (match != -1) {
                    PageSnapshot chosen = (PageSnapshot) saved.elementAt(match);
                    // The matched position is written to both the snapshot and the new loader (none
                    // when the restore fails), so later code can find the entry in the saved list again.
                    PageLoader found = loader = restoreSnapshot(view, chosen, restore);
                    chosen.savedIndex = match;
                    if (found != null) {
                        found.savedIndex = match;
                    }
                }
                return loader;
            }
            // With persistent snapshots the lookup goes to the bookmark store instead of the
            // per-view list. There is no result when no store exists.
            loader = bookmarkManager != null
                    ? restoreSnapshot(view, bookmarkManager.findSnapshot(url, originalUrl), restore)
                    : null;
            return loader;
        }
        PageLoader loader = null;
        Vector saved;
        int size = (saved = getSavedPages(view)).size();
        for (int i = 0; i < size; i++) {
            PageLoader candidate;
            String candidateUrl = (candidate = (PageLoader) saved.elementAt(i)).getUrl(false);
            String candidateOriginalUrl = candidate.getRequestUrl();
            if (RecordUtil.matchSavedByAddress) {
                candidateUrl = RecordUtil.stripPrefix(candidateUrl, true);
                candidateOriginalUrl = RecordUtil.stripPrefix(candidateOriginalUrl, true);
            }
            if (url.equals(candidateUrl)) {
                candidate.savedIndex = i;
                return candidate;
            }
            // As in snapshot mode, an exact url match returns at once. An original-url match is
            // only remembered, and only when url is empty.
            if (originalUrl.equals(candidateOriginalUrl) && loader == null && url.length() == 0) {
                loader = candidate;
                candidate.savedIndex = i;
            }
        }
        return loader;
    }

    private void openSavedPage(RecordUtil view, int index) {
        Vector saved = getSavedPages(view);
        if (RecordUtil.snapshotPages) {
            boolean failed = true;
            try {
                refreshTab(true, currentPage);
                Object entry = null;
                Object candidate;
                if (!RecordUtil.persistentSnapshots) {
                    // An out-of-range index or a missing list leaves entry null, so the progress
                    // is hidden as failed.
                    if (index >= 0 && saved != null && index < saved.size()) {
                        candidate = saved.elementAt(index);
                        entry = candidate;
                    }
                } else {
                    BookmarkStore store = this.bookmarkManager;
                    if (index >= 0 && store.entries != null && index < store.entries.size()) {
                        Object[] fields = (Object[]) store.entries.elementAt(index);
                        candidate = store.findSnapshot((String) fields[1], (String) fields[2]);
                    } else {
                        candidate = null;
                    }
                    entry = candidate;
                }
                PageLoader loader;
                if (entry != null && entry instanceof PageSnapshot
                        && (loader = restoreSnapshot(view, (PageSnapshot) entry, true)) != null) {
                    showLoader(loader);
                    failed = false;
                }
            } catch (Throwable ex) {
                clearTabDirty(true, currentPage);
                return;
            }
            clearTabDirty(failed, currentPage);
            return;
        }
        if (index >= 0 && saved != null && index < saved.size()) {
            showLoader((PageLoader) saved.elementAt(index));
        }
    }

    private void showLoader(PageLoader loader) {
        currentPage.page = loader;
        // The page comes back where it was left, as on a switch of tabs: its scroll offset at once,
        // and onShow puts the cursor on its link, as after Back.
        currentPage.borderWidth = currentPage.scrollOffset = loader.savedScroll;
        currentPage.dragState = loader.savedLink;
        currentPage.focusOffset = -1;
        currentPage.needsRepaint = currentPage.closing = true;
        currentPage.onShow();
    }

    public final synchronized Vector getSavedPages(RecordUtil view) {
        if (view != null && !view.interactive) {
            if (RecordUtil.snapshotPages && RecordUtil.persistentSnapshots) {
                return bookmarkManager.entries;
            }
            int length = views.length;
            while (--length >= 0) {
                // Views are matched by slotIndex (the tab index) rather than by identity, so a different RecordUtil
                // standing for the same view finds the same list.
                if (views[length].slotIndex == view.slotIndex) {
                    return views[length].savedPages;
                }
            }
            return null;
        }
        return null;
    }

    private static PageSnapshot createSnapshot(PageLoader loader) {
        if (loader != null && loader.contentBuffer != null) {
            PageSnapshot snapshot;
            RecordUtil.closeQuietly((snapshot = new PageSnapshot(loader.contentBuffer.toByteArray())).content);
            snapshot.view = loader.view;
            snapshot.requestData = loader.requestData;
            snapshot.layoutOffset = loader.view.layoutOffset;
            snapshot.savedLink = loader.savedLink;
            snapshot.layoutHeight = loader.layoutHeight;
            snapshot.savedScroll = loader.savedScroll;
            snapshot.formValues = loader.formValues;
            snapshot.resources = loader.resources;
            snapshot.resourceKeys = loader.resourceKeys;
            snapshot.resourceOffsets = loader.resourceOffsets;
            snapshot.resourceLengths = loader.resourceLengths;
            snapshot.metadata = loader.attributes;
            snapshot.encoding = loader.encoding;
            snapshot.contentType = loader.contentType;
            snapshot.cookies = loader.cookies;
            snapshot.referrer = loader.referrer;
            snapshot.savedIndex = loader.savedIndex;
            snapshot.extraData = loader.extraData;
            return snapshot;
        }
        return null;
    }

    /** Rebuilds a page loader from a snapshot; when restore is set the saved content is parsed again. */
    private PageLoader restoreSnapshot(RecordUtil view, PageSnapshot snapshot, boolean restore) {
        try {
            if (snapshot == null || snapshot.metadata == null || snapshot.content == null
                    || snapshot.content.size() <= 0) {
                return null;
            }
            // Persistent snapshots may carry no view. They are bound to the view asked for so the
            // new loader has one.
            if (snapshot.view == null && RecordUtil.persistentSnapshots) {
                snapshot.view = view;
            }
            PageLoader loader = new PageLoader(snapshot.view, (String) snapshot.metadata[0], snapshot.referrer,
                    (String) snapshot.metadata[3], (byte[]) snapshot.metadata[13], restore, 32);
            boolean failed = false;
            if (restore) {
                refreshTab(true, currentPage);
                pauseBriefly();
                PageReader reader = null;
                try {
                    byte[] data = snapshot.content.toByteArray();
                    loader.contentBuffer.setData(data);
                    // These flags stay set only while the saved bytes are parsed again. They are
                    // cleared below whether or not parsing threw, and restoringIndex goes back to
                    // -1.
                    loader.restoring = true;
                    loader.offline = true;
                    view.restoring = true;
                    view.restoringIndex = snapshot.savedIndex;
                    reader = new PageReader(null, new ByteArrayInputStream(data), false, false);
                    if (snapshot.resources != null) {
                        loader.resources = snapshot.resources;
                        loader.resourceKeys = snapshot.resourceKeys;
                        loader.resourceOffsets = snapshot.resourceOffsets;
                        loader.resourceLengths = snapshot.resourceLengths;
                    }
                    loader.attachView(new RecordUtil(reader, loader), false, true);
                } catch (Throwable ex) {
                    failed = true;
                    RecordUtil.gcAndPause();
                } finally {
                    // The reader and content buffer are closed even when parsing fails.
                    RecordUtil.closeQuietly(reader);
                    RecordUtil.closeQuietly(loader.contentBuffer);
                }
                loader.restoring = false;
                loader.offline = false;
                view.restoring = false;
                view.restoringIndex = -1;
                clearTabDirty(failed, currentPage);
                // Saved form values are reused only when the parsed page has the same number of
                // fields. Otherwise the fresh values from parsing stay.
                if (snapshot.formValues != null && loader.formValues.length == snapshot.formValues.length) {
                    loader.formValues = snapshot.formValues;
                }
                loader.view.layoutOffset = snapshot.layoutOffset;
                loader.savedLink = snapshot.savedLink;
                loader.layoutHeight = snapshot.layoutHeight;
                loader.savedScroll = snapshot.savedScroll;
            }
            loader.attributes = snapshot.metadata;
            loader.cookies = snapshot.cookies;
            loader.referrer = snapshot.referrer;
            loader.savedIndex = snapshot.savedIndex;
            loader.complete = true;
            loader.fromSnapshot = true;
            loader.savedTime = snapshot.savedTime;
            loader.extraData = snapshot.extraData;
            return loader;
        } catch (Throwable ex) {
            return null;
        }
    }

    private int indexInHistory(Object item) {
        try {
            if (history != null && !history.isEmpty() && item != null) {
                String url = ((PageLoader) item).getUrl(false);
                String originalUrl = ((PageLoader) item).getRequestUrl();
                int index = history.size();
                String[] entry;
                // The scan runs from the newest entry backwards. An entry counts only when both
                // its url and its original url match.
                do {
                    if (--index < 0) {
                        return -1;
                    }
                } while ((entry = (String[]) history.elementAt(index)) == null || entry[0] == null
                        || !entry[0].equals(url) || entry[1] == null || !entry[1].equals(originalUrl));
                return index;
            }
            return -1;
        } catch (Throwable ex) {
            return -1;
        }
    }

    private boolean isInHistory(Object item) {
        if (item != null && item instanceof PageSnapshot) {
            // Snapshots are turned into loaders without parsing, only so their urls can be
            // compared.
            item = restoreSnapshot(null, (PageSnapshot) item, false);
        }
        if (item != null && indexInHistory(item) != -1) {
            return true;
        }
        return false;
    }

    /** Drops saved pages that are not in the history; without removeAll only the first one found goes. */
    public final boolean removeUnvisitedPages(RecordUtil view, boolean removeAll) {
        boolean removed = false;
        Vector saved = getSavedPages(view);
        // Persistent snapshots are never pruned here. The list is known to be non-empty, so
        // reading element 0 is in range.
        if ((!RecordUtil.snapshotPages || !RecordUtil.persistentSnapshots) && saved != null && !saved.isEmpty()) {
            int i = 0;
            do {
                removed = false;
                if (!isInHistory(saved.elementAt(i))) {
                    if (RecordUtil.snapshotPages) {
                        // A snapshot whose index equals view.restoringIndex is being rebuilt by
                        // restoreSnapshot right now, so it is kept even when it is not in the
                        // history.
                        if (!view.restoring || view.restoring && view.restoringIndex != i) {
                            PageSnapshot snapshot = (PageSnapshot) saved.elementAt(i);
                            // Fields are cleared before removal so the large buffers lose this
                            // reference even if another reference to the snapshot remains.
                            snapshot.content = null;
                            snapshot.requestData = null;
                            snapshot.formValues = null;
                            snapshot.metadata = null;
                            snapshot.cookies = null;
                            snapshot.encoding = null;
                            snapshot.referrer = null;
                            snapshot.view = null;
                            snapshot.resources = null;
                            snapshot.resourceKeys = null;
                            snapshot.resourceOffsets = null;
                            snapshot.resourceLengths = null;
                            if ((removed = saved.removeElement(snapshot)) && view.restoringIndex > i) {
                                view.restoringIndex--;
                            }
                        }
                    } else {
                        PageLoader loader;
                        (loader = (PageLoader) saved.elementAt(i)).releaseBuffers();
                        removed = saved.removeElement(loader);
                    }
                    // Without removeAll the loop stops after the first removal. The caller then
                    // learns through the return value whether anything was dropped.
                    if (!removeAll && removed) {
                        break;
                    }
                    if (removed) {
                        // The removal shifted later entries down one slot, so the same index is
                        // checked again on the next pass.
                        i--;
                    }
                }
                i++;
            } while (i < saved.size());
        }
        // The pending loader is dropped only on a full sweep.
        if (removeAll) {
            currentAction = null;
        }
        releaseResources();
        return removed;
    }

    /** Removes the current page from the history if present, otherwise adds it. */
    private void toggleHistory() {
        if (currentPage != null && currentPage.page != null && !currentPage.page.errorPage) {
            if (history == null) {
                history = new Vector<>(0);
            }
            int index;
            if ((index = indexInHistory(currentPage.page)) != -1) {
                history.removeElementAt(index);
                return;
            }
            // When the list is full, the oldest entry goes first, so a limit of N keeps at most N
            // pages.
            if (history.size() >= RecordUtil.historyLimit) {
                history.removeElement(history.firstElement());
            }
            if (history.size() < RecordUtil.historyLimit) {
                history.addElement(new String[]{currentPage.page.getUrl(false), currentPage.page.getRequestUrl()});
            }
        }
    }

    public final boolean removeFromHistory(Object item) {
        boolean removed = false;
        int index;
        // A non-negative index implies history is not null, because indexInHistory returns
        // -1 for a missing list.
        if ((index = indexInHistory(item)) != -1) {
            history.removeElementAt(index);
            removed = true;
        }
        RecordUtil.gcAndPause();
        return removed;
    }

    public final boolean clearHistory() {
        boolean cleared = false;
        if (history != null) {
            history.removeAllElements();
            history = null;
            cleared = true;
        }
        for (int i = 0; i < views.length; i++) {
            destroyTab(i);
        }
        views = null;
        RecordUtil.gcAndPause();
        initTabs();
        return cleared;
    }

    private void refreshOtherViews() {
        for (int i = 0; i < views.length; i++) {
            // The condition tests only the current page, so either every other view is refreshed
            // or none is.
            if (views[i] != currentPage && currentPage.page != null
                    && (RecordUtil.optionCode(currentPage.page.getRequestUrl()) == 77
                    || RecordUtil.optionCode(currentPage.page.getRequestUrl()) == 53269)) {
                views[i].reload();
            }
        }
    }

    private void finishClearing() {
        currentPage.selection = 0;
        // In persistent mode, pending bookmark changes are written before the store is reloaded.
        // In other modes the store is simply dropped. It is missing only where start step 5
        // failed before it was made.
        if (RecordUtil.snapshotPages && RecordUtil.persistentSnapshots) {
            if (bookmarkManager != null && bookmarkManager.dirty) {
                bookmarkManager.flush();
            }
            if (bookmarkManager != null) {
                bookmarkManager.reload(false);
            }
        } else {
            bookmarkManager = null;
        }
        currentUrl = null;
        stripSelection = 1;
        firstVisible = 1;
        if (firstLoad) {
            if (currentAction != null) {
                currentPage.page = currentAction;
            }
            // The current page is put in the history first so the sweep below keeps it. It is
            // taken out again afterwards when history is not to be kept.
            if (!isInHistory(currentPage.page)) {
                toggleHistory();
            }
            removeUnvisitedPages(currentPage, true);
            if (!RecordUtil.keepHistory && isInHistory(currentPage.page)) {
                toggleHistory();
            }
            // The page history shrinks to a leading null plus the current entry at index 1.
            Object current = currentPage.history.elementAt(currentPage.historyIndex);
            currentPage.history.removeAllElements();
            currentPage.history.addElement(null);
            currentPage.history.addElement(current);
            currentPage.historyIndex = 1;
            currentPage.cursorX = 1;
            reloadOfflineList();
            String url = currentPage.getEntryText(1);
            clearTabDirty(false, currentPage);
            if (url != null) {
                currentPage.openUrl(url);
            } else {
                repaint();
            }
        } else {
            removeUnvisitedPages(currentPage, true);
            if (currentPage.history != null) {
                currentPage.history.removeAllElements();
            }
            currentPage.historyIndex = -1;
            currentPage.cursorX = -1;
            reloadOfflineList();
        }
        currentPage.pendingRequest = null;
        reloading = false;
        if (RecordUtil.storageType == 4) {
            RmsFileConnection.releaseCache();
        }
        RecordUtil.lastRequest = null;
        RecordUtil.lastResponse = null;
        RecordUtil.gcAndPause();
        RecordUtil.clearCaches();
        RecordUtil.resetState();
        RecordUtil.gcAndPause();
        // Without firstLoad the start page opens after everything is reset.
        if (!firstLoad) {
            handleCommand(RecordUtil.homeUrl, null, null);
        }
        // firstLoad applies to one clearing only.
        firstLoad = false;
    }

    private void reloadOfflineList() {
        // The offline list is rebuilt only when reloading was requested.
        if (reloading && RecordUtil.snapshotPages && RecordUtil.persistentSnapshots
                && bookmarkManager != null && currentPage != null) {
            if (currentPage.history != null) {
                currentPage.history.removeAllElements();
            }
            currentPage.historyIndex = -1;
            currentPage.cursorX = -1;
            bookmarkManager.reload(true);
        }
    }

    private void releaseResources() {
        if (!checkTabsReady()) {
            // The page cache is replaced with an empty one unless it is locked.
            PageLoader.cache = null;
            PageLoader.cache = new PageCache();
        }
        if (!hasSpecialTabState()) {
            Settings.release();
        }
        int index = views.length;
        int anyBusy;
        // anyBusy becomes 1 if any view's loader is still busy.
        while (true) {
            if (--index < 0) {
                anyBusy = 0;
                break;
            }
            if (views[index] != null && views[index].page != null
                    && views[index].page.busy) {
                anyBusy = 1;
                break;
            }
        }
        // idle requires that no loader is busy, the app is not exiting, resources are not kept,
        // and the remote panel, if any, is neither connected nor holding marked entries.
        int idle = anyBusy == 0 && !hasPendingTab() && !RecordUtil.keepResources
                && (RecordUtil.ftpPanel == null || RecordUtil.ftpPanel != null
                && !RecordUtil.ftpPanel.isActive() && RecordUtil.ftpPanel.markedNames.isEmpty()) ? 1 : 0;
        RecordUtil.activePopup = null;
        // Shared images and sprites are freed only when idle and no media or player is active.
        // sharedBuffer needs only the latter.
        if (!hasLoadingTab() && !hasBusyTab() && idle != 0) {
            RecordUtil.sharedImages[0] = null;
            RecordUtil.sharedImages[1] = null;
        }
        if (!hasLoadingTab() && !hasBusyTab()) {
            RecordUtil.sharedBuffer = null;
            if (idle != 0) {
                RecordUtil.cacheBytes = null;
                RecordUtil.sharedSprites[0] = null;
                RecordUtil.sharedSprites[1] = null;
                RecordUtil.ftpPanel = null;
            }
        }
        // Alert commands are dropped only when the alert is no longer on screen.
        if (alert != null && display.getCurrent() != alert) {
            okCommand = null;
            cancelCommand = null;
            alertYes = null;
            alertNo = null;
            alert = null;
        }
    }

    private void pauseBriefly() {
        holdStartTime = -1L;
        try {
            // An interrupt only cuts the 50 ms pause short.
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Order matters here. Page history is emptied, views are rebuilt, then finishClearing runs
     * without firstLoad and reopens the start page. Store "h" is cleared even without a
     * current page.
     */
    public final void clearAll() {
        if (currentPage != null) {
            if (RecordUtil.visitedPages != null) {
                RecordUtil.visitedPages.removeAllElements();
                // and its store, so that a start after a plain stop finds it empty too
                RecordUtil.deleteStore("h3");
            }
            if (currentPage.history != null) {
                currentPage.history.removeAllElements();
            }
            currentPage.historyIndex = -1;
            currentPage.cursorX = -1;
            clearHistory();
            firstLoad = false;
            finishClearing();
            RecordUtil.cleared = true;
        }
        RecordUtil.deleteStore("h");
    }

    private void installSoftCommands() {
        setFullScreenMode(RecordUtil.fullScreen);
        // MicroEmulator's removeCommand throws on null, so the first call removes nothing.
        if (leftSoftCommand != null) {
            removeCommand(leftSoftCommand);
            removeCommand(rightSoftCommand);
        }
        // commands[17] and a missing command both get a blank label.
        leftSoftCommand = new CommandButton(leftCommand != null && leftCommand != commands[17] ? leftCommand.getLabel() : " ", 1, 0);
        rightSoftCommand = new CommandButton(rightCommand != null && rightCommand != commands[17] ? rightCommand.getLabel() : " ", okType, 1);
        addCommand(leftSoftCommand);
        addCommand(rightSoftCommand);
        // The canvas takes the display only when nothing covers it and full-screen mode is off.
        if (!hintShowing && overlay == null && activeOverlay == null && !RecordUtil.fullScreen && isCanvasCurrent()) {
            display.setCurrent(this);
        }
    }

    public final void updateSoftCommands() {
        // Only soft-key mode 2 uses platform commands. Any other mode removes them and draws full
        // screen.
        if (RecordUtil.currentMode != 2) {
            if (leftSoftCommand != null && rightSoftCommand != null) {
                removeCommand(leftSoftCommand);
                removeCommand(rightSoftCommand);
                leftSoftCommand = null;
                rightSoftCommand = null;
            }
            setFullScreenMode(true);
            return;
        }
        installSoftCommands();
    }

    private String keyNameOrNull(int keyCode) {
        try {
            // MIDP getKeyName throws IllegalArgumentException for codes that are not valid keys.
            // Such codes get null here.
            return getKeyName(keyCode);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * 1, 6, 2 and 5 are the MIDP game actions UP, DOWN, LEFT and RIGHT.
     */
    private static String directionName(int gameAction) {
        if (gameAction == 1) {
            return "U";
        }
        if (gameAction == 6) {
            return "D";
        }
        if (gameAction == 2) {
            return "L";
        }
        if (gameAction == 5) {
            return "R";
        }
        return null;
    }

    /** Builds the labels of the two key codes packed into the high and low 16 bits of keys. */
    public final String[] keyLabels(int keys, boolean withSeparator) {
        StringBuffer buffer = new StringBuffer();
        String[] labels;
        (labels = new String[2])[0] = "";
        labels[1] = "";
        if (barKey == 65535) {
            labels[0] = "#";
        } else if (barKey <= 65534 && barKey > 65411) {
            labels[0] = "*";
            if (barKey < 65423) {
                labels[0] = "*";
                labels[1] = String.valueOf((char) (65422 - barKey + 48));
            }
        } else {
            // The shift is arithmetic and the short cast sign-extends, so either half can come out
            // negative. Example: keys 0x00350036 gives first key 0x35 ('5') and second key 0x36
            // ('6'), so the labels are "5" and ", 6" with the separator.
            int firstKey = keys >> 16;
            short secondKey = (short) keys;
            String firstName = keyNameOrNull(firstKey);
            if (firstKey == 0 && secondKey == 0) {
                labels[0] = RecordUtil.getStringEntry(97);
            } else if (firstKey > 32 && firstKey < 127) {
                labels[0] = String.valueOf((char) firstKey);
            } else if (firstKey != 0) {
                // The platform key name is used unless it begins with a character below '!'. An
                // empty name is still taken. Otherwise the direction name is used, then the raw
                // number, and the result is wrapped in angle brackets.
                String name = firstName != null && (firstName.length() <= 0 || firstName.charAt(0) >= '!')
                        ? firstName : directionName(firstKey);
                labels[0] = buffer.append('<').append(name != null ? name : String.valueOf(firstKey)).append('>').toString();
            }
            String secondName = keyNameOrNull(secondKey);
            buffer.setLength(0);
            // A negative second key turns into a large char through the cast, so it fails the
            // printable test and is shown by name instead.
            if (secondKey > 32 && (char) secondKey < '\u007f') {
                labels[1] = buffer.append(withSeparator ? ", " : "").append((char) secondKey).toString();
            } else if (secondKey != 0) {
                String name = secondName != null && (secondName.length() <= 0 || secondName.charAt(0) >= '!')
                        ? secondName : directionName(secondKey);
                labels[1] = buffer.append(withSeparator ? ", <" : "<").append(name != null ? name : String.valueOf(secondKey)).append('>')
                        .toString();
            }
        }
        return labels;
    }

    /** Blends four-byte entries of data with the gradient row that matches the title row. */
    public final int[] shadeColors(byte[] data, int count, boolean active) {
        int offset = 0;
        // This picks the first gradient row from the title row height, and the row advances every
        // 12 colors. For example, headerHeight 20 gives base 4, so colors 0 to 11 use row 4 and
        // colors 12 to 23 use row 5.
        int base = headerHeight - 12 >> 1;
        int[] colors = new int[count];
        int i = 0;
        while (i < count) {
            int tint = active ? gradientColors[base + i / 12] : paletteAlt[base + i / 12];
            // Each color takes four bytes of data. The first byte is blended with bytes 1, 2 and
            // 3, using the tint's red, green and blue channel in turn. data must therefore hold at
            // least 4 * count bytes.
            colors[i] = RecordUtil.blendChannel(data[offset] & 0xff, data[offset + 1] & 0xff, tint >> 16 & 0xff) << 16
                    | RecordUtil.blendChannel(data[offset] & 0xff, data[offset + 2] & 0xff, tint >> 8 & 0xff) << 8
                    | RecordUtil.blendChannel(data[offset] & 0xff, data[offset + 3] & 0xff, tint & 0xff);
            i++;
            offset += 4;
        }
        return colors;
    }

    public static void showDatePicker() {
        Form form = new Form(RecordUtil.getStringEntry(648));
        // Mode 3 is DateField.DATE_TIME, so both date and time can be edited.
        DateField field = new DateField(RecordUtil.getStringEntry(85), 3, TimeZone.getDefault());
        Date date;
        (date = new Date()).setTime(RecordUtil.localTimeMillis());
        field.setDate(date);
        form.append(field);
        // commands[10] accepts the picked value and commands[11] cancels. Both are handled in
        // commandAction.
        field.addCommand(commands[10]);
        field.addCommand(commands[11]);
        field.setItemCommandListener(instance2);
        RecordUtil.setCurrentDisplay(form);
    }

    public final void commandAction(Command command, Item item) {
        if (item instanceof DateField && command == commands[10]) {
            if (dateEditing) {
                Settings.pickedDate = ((DateField) item).getDate().getTime();
                // The stored date is overwritten only when editing, enabled and a target is set.
                // All settings date flags are cleared either way.
                if (Settings.dateEdit && Settings.dateEnabled && Settings.dateTarget != null) {
                    Settings.storedDate = Settings.pickedDate;
                    Settings.storeDate();
                }
                Settings.datePicking = false;
                Settings.dateEnabled = false;
                Settings.dateEdit = false;
                dateEditing = false;
                showMessage(17458);
                return;
            }
            RecordUtil.selectedDate = ((DateField) item).getDate().getTime();
            currentPage.reload();
        } else {
            // Other commands and items are ignored and leave the display as it is.
            if (!(item instanceof DateField) || command != commands[11]) {
                return;
            }
            if (dateEditing) {
                if (Settings.dateEdit) {
                    Settings.dateEnabled = false;
                }
                Settings.datePicking = false;
                Settings.dateEdit = false;
                dateEditing = false;
                showMessage(17458);
                return;
            }
        }
        // After a page date is picked, or a non-settings pick is cancelled, the display returns to
        // the canvas.
        RecordUtil.setCurrentDisplay(instance2);
    }

    public final void refreshKeys(boolean redraw) {
        if (barKeyFrozen) {
            return;
        }

        boolean isForm = false;
        int key = 32;

        RecordUtil page;
        if (!menuOpen && !hasSelection) {
            page = currentPage;
        } else {
            page = activeOverlay;
        }

        // Only keep the page when the byte at its position is an 'L' marker
        if (page == null || page.focusOffset <= 0 || page.page == null
                || !(isForm = page.page.isForm) && !menuOpen
                || page.page.byteAt(page.focusOffset) != '\114') {
            page = null;
        }

        // An overlay or busy state takes priority over any page marker, using the two highest
        // codes.
        if (hashMode) {
            key = 65535;
        } else if (starMode) {
            key = 65534;
        } else if (page != null) {
            // The stored byte is offset by 128, so a stored 200 gives a key of 72.
            byte raw = (byte) (page.page.rawData[page.focusOffset - 1] - 128);
            if (isForm && raw >= 112 && raw <= 121) {
                // Form codes 112 to 121 map to the top of the char range: 112 gives 65422, and 121
                // gives 65413.
                key = 0xFFFE - raw;
            } else {
                key = raw;
            }
        }

        boolean control = key != 32 && key != 96;
        boolean special = hashMode || starMode;

        // Not reached in an overlay or busy state, nor from one control key to another under
        // keyHintDue; a change cancels the pending hold task and clears keyHintDue, and a control key
        // arms it again, so its hint shows once the focus has stayed on it for 1.5 s.
        if (key != hintKey && !special && (!keyHintDue || !control)) {
            RecordUtil.cancelTask(holdTask);
            if (control && !RecordUtil.hintsDisabled) {
                holdTask = new DelayedTask(12);
                timer.schedule(holdTask, 1500L);
            }
            keyHintDue = false;
            hintKey = key;
        }

        // A control key is published only under keyHintDue or a special state; otherwise 95 is used.
        if (control && (keyHintDue || special)) {
            barKey = key;
        } else {
            barKey = 95;
        }

        // The bar is repainted only when a redraw is requested and barKey differs from
        // drawnBarKey.
        if (barKey != drawnBarKey) {
            if (redraw) {
                refreshBottomBar();
            }
        }
    }

    // Keeps the latest key codes and toggles the flag when they match the stored sequence
    private void recordCode(int code) {
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = code;
        int i = 0;
        while (true) {
            // A full match toggles the flag, so entering the sequence again toggles it back.
            // keyOffsets must be at least as long as keyHistory.
            if (i >= keyHistory.length || keyHistory[i] != RecordUtil.keyOffsets[i]) {
                break;
            } else if (i == keyHistory.length - 1) {
                RecordUtil.secretToggle = !RecordUtil.secretToggle;
                display.vibrate(500);
            }
            i++;
        }
    }

    private static boolean isNavigationKey(int key) {
        // These are the Canvas UP, LEFT, RIGHT and DOWN game actions.
        switch (key) {
            case 1:
            case 2:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    private void addCredit(int amount) {
        RecordUtil.focusIndex += amount;
        refreshBottomBar();
        // Once the total reaches 80, every further call repeats the reset and reload, because
        // focusIndex is never lowered here.
        if (RecordUtil.focusIndex >= 80) {
            if (RecordUtil.authTokens[1] == null) {
                byte[] buf = new byte[32];
                RecordUtil.updateSession(buf);
                // Each byte becomes two lowercase hex digits, so 32 bytes give 64 chars; 0x0A
                // becomes "0a".
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < buf.length; k++) {
                    if ((buf[k] & 255) < 16) {
                        sb.append('0');
                    }
                    sb.append(Integer.toString(buf[k] & 255, 16));
                }
                RecordUtil.authTokens[1] = sb.toString();
            }
            RecordUtil.verified = false;
            RecordUtil.writeSettings(null, false);
            RecordUtil.startThread(new DelayedTask(24));
            if (currentPage != null) {
                currentPage.reload();
            }
        }
    }

    public final void slidePage() {

        if (backBuffer == null) {
            return;
        }
        // A pending alert consumes this call and only arms the count-down.
        if (skipNextSlide) {
            skipNextSlide = false;
            slideForward = true;
            return;
        }
        offscreenPaint = true;
        sliding = true;
        slideOffset = 0;
        if (slideForward) {
            slideOffset = getRotatedWidth();
        }

        int total = 0;
        try {
            // Each step adds width / slideSteps[i]; the last step takes the remainder so the steps
            // sum to the full width. With width 240 and slideSteps {4, 4, 2}, the steps are 60, 60
            // and 120.
            for (int i = 0; i < RecordUtil.slideSteps.length; i++) {
                int size = getRotatedWidth() / RecordUtil.slideSteps[i];
                if (i < RecordUtil.slideSteps.length - 1) {
                    total += size;
                } else {
                    size = getRotatedWidth() - total;
                }
                if (slideForward) {
                    slideOffset -= size;
                } else {
                    slideOffset += size;
                }
                if (i == RecordUtil.slideSteps.length - 1) {
                    offscreenPaint = false;
                }
                paintContent();
                serviceRepaints();
            }
            currentPage.barOffset = 0;
            slideOffset = 0;
            sliding = false;
            repaint();
        } catch (Throwable ex) {
            return;
        } finally {
            offscreenPaint = false;
            sliding = false;
            // Every run leaves slideForward set, the slide of a page opened forward (in from the
            // right), as the constructor does; goBack sets it again before its own page's slide.
            slideForward = true;
        }
    }

    public final boolean isBusy() {
        // In mode 2 with autoScroll off, the blocking, menu, alert and page-activity checks are
        // skipped, but loading, verified and backupPending still count.
        if ((RecordUtil.currentMode == 2 && (RecordUtil.currentMode != 2 || !RecordUtil.autoScroll)
                || !RecordUtil.blockingFlag && !menuOpen && !alertMode
                && (!hasSelection || longPressed)
                && (currentPage == null || currentPage.page == null || !currentPage.page.active2 && !currentPage.page.callPending))
                && (currentPage == null || !currentPage.isRequestActive())
                && !RecordUtil.verified && !RecordUtil.backupPending) {
            return false;
        }
        return true;
    }

    public final void repaintRegion(int x, int y, int w, int h) {

        // The origin is clamped to 0 while the right and bottom edges stay put: x=-5 with w=20
        // gives width 15.
        int sx = RecordUtil.maxInt(x, 0);
        int sy = RecordUtil.maxInt(y, 0);
        if (y + h == RecordUtil.invalidIndex || RecordUtil.deviceType == 6) {
            h++;
        }
        repaintRotated(sx, sy, (x + w) - sx, (y + h) - sy);
    }

    public final void updateCommands() {
        if (overlay != null) {
            return;
        }

        // The previous soft commands are disabled before new ones are chosen.
        if (leftCommand != null) {
            leftCommand.pressed = false;
        }
        if (rightCommand != null) {
            rightCommand.pressed = false;
        }

        RecordUtil page = currentPage;
        boolean loading = false;
        boolean active = false;
        PageLoader pageInfo = null;

        if (page != null) {
            pageInfo = page.page;
            loading = page.isRequestActive();
            if (pageInfo != null) {
                active = pageInfo.active2;
            }
        }

        leftCommand = commands[0];
        if (active && !loading && pageInfo != null && pageInfo.leftCommand == commands[2]) {
            leftCommand = commands[2];
        }
        rightCommand = commands[17];

        if (menuOpen || hasSelection) {
            rightCommand = commands[11];
            leftCommand = commands[1];
        } else if (page != null) {

            if (!loading && pageInfo != null && pageInfo.leftCommand != null && pageInfo.rightCommand != null) {
                leftCommand = pageInfo.leftCommand;
                rightCommand = pageInfo.rightCommand;
            } else if (loading) {
                rightCommand = commands[3];
                leftCommand = commands[17];
            } else if (!loading && page != null && (page.hasPrevious() || pageInfo != null && pageInfo.historyMode == 2 && !page.history.isEmpty()) && !active) {
                // a page with no history entry of its own (historyMode 2) goes Back to the entry it was opened from
                rightCommand = commands[4];
            }
        }

        if (RecordUtil.useCommands) {
            // Only commands 0 to 13 are added or removed here. The right command is always shown;
            // the left one is shown unless it is commands[1].
            for (int i = 0; i <= 13; i++) {

                if (leftCommand == commands[i] || rightCommand == commands[i]) {
                    if (rightCommand == commands[i]) {
                        addCommand(commands[i]);
                    } else if (leftCommand != commands[1]) {
                        addCommand(commands[i]);
                    }
                } else {
                    removeCommand(commands[i]);
                }
            }
        }

        if (RecordUtil.currentMode == 2) {
            updateSoftCommands();
        }
    }
}
