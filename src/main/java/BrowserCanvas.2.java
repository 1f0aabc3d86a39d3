import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Main browser canvas. One instance receives every menu and item command and routes it through
 * handleCommand.
 */
public final class BrowserCanvas extends Canvas
    implements Runnable, CommandListener, ItemCommandListener
{

    private List menuList;
    private List bookmarkList;
    public Page primaryPage;
    public Page secondaryPage;
    private TextBox inputBox;
    public CameraCapture menu;
    private Image iconImage;
    private Image logoImage;
    public boolean animating;
    public Browser browser;
    public MenuItem extension;
    public Display display;
    public long lastKeyTime;
    public int lastEventCode;
    public RecordUtil currentPage;
    public RecordUtil nextPage;
    public RecordUtil fallbackPage;
    private RecordUtil dialogPage;
    private RecordUtil dialogScene;
    private RecordUtil activeOverlay;
    public boolean busy;
    public boolean overlayWide;
    public RecordUtil overlay;
    public boolean dragStarted;
    public boolean dirty;
    public boolean fullRepaint;
    public boolean pendingRepaint;
    public boolean closing;
    public String statusText;
    private Image backBuffer;
    public boolean disposed;
    public short lastKey;
    private TimerTask idleTask;
    private int attemptCount;
    public Timer timer;
    public int barHeight;
    public int colorIndex;
    /**
     * Shared command table with 46 slots. handleCommand re-fires slots 4 and 39 through
     * commandAction.
     */
    public static final CommandButton commands[] = new CommandButton[46];
    private int selectedIndex;
    private int scrollOffset;
    private Image cursorImage;
    private int dragStartY;
    private boolean rebuildPending;
    public boolean compact;
    private Image arrowImage;
    public boolean loading;
    private Image backImage;
    private Image scrollImage;
    private Image borderImage;
    public boolean canGoForward;
    private int frameCount;
    public boolean bookmarked;
    public static boolean enabled;
    public static boolean started;
    public static boolean paused;
    public static int colorDepth;
    public static boolean debugMode;
    public static BrowserCanvas instance;
    public static int lineCount;
    /**
     * Holds one page per view. A page's retryLimit is used as its slot index here.
     */
    public RecordUtil views[];
    public int activePanelIndex;
    public static boolean layoutFlag = true;
    public static boolean alternateLayout;
    public boolean markMode;
    private boolean markModeChanged;
    /**
     * Starts at 1, so a step is never zero before it is first set.
     */
    private int scrollStep = 1;
    private boolean rememberItem;
    private boolean optionsOpened;
    private static StringBuffer lineBuffer = new StringBuffer(30);
    public boolean autoLoad;
    public boolean autoPlay;
    public boolean allowAction;
    public boolean reloading;
    public DelayedTask pendingTask;
    public boolean menuOpen;
    private boolean restartPending = false;
    private DelayedTask refreshTask;
    private int dragOffset;
    private static boolean assetsLoaded;
    public PageLoader currentAction;
    public DelayedTask activeLoadTask;
    public boolean navigating;
    public BookmarkStore bookmarkManager;
    public int displayMode;
    public static boolean keysLocked;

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
            currentPage.selectionLocked = false;
            if(RecordUtil.parseOptionCode(url) == 53265 && nextPage == null)
            {
                // Only happens the first time: once nextPage is set, later 53265 commands reuse
                // the current page.
                nextPage = new RecordUtil(getRotatedWidth(), getRotatedHeight(), 0, colorIndex, 2, 2, false, activePanelIndex);
                nextPage.parentSettings = currentPage;
                // The array index is evaluated before the assignment. The new page therefore takes
                // the old current page's slot, and the old page stays reachable only through
                // parentSettings.
                views[currentPage.retryLimit] = currentPage = nextPage;
            }
            // Read after the possible replacement above, so a 53265 command sees the new page
            // here.
            RecordUtil page = views[currentPage.retryLimit];
            int tabType = -1;
            if(page != null && page.contentTask != null)
            {
                // Flags are tested in a fixed order, and the first true one wins. A task that is
                // both a keyboard and an item list counts as 1, not 2.
                tabType = page.contentTask.isColorPage ? 0 : page.contentTask.isKeyboard ? 1 : page.contentTask.isItemList ? 2 : page.contentTask.isDataList ? 3 : page.contentTask.isSelectable ? 4 : -1;
            }
            // Parsed from the url as passed in, before the fallback below. An empty or short url
            // keeps its own code and does not take the code of sessionId.
            int keyCode = RecordUtil.parseOptionCode(url);
            DirectoryModel model = null;
            // Item-list tabs use the view list and data-list tabs use the form list. For any other
            // tab model stays null and the list-editing branches below are skipped.
            if(tabType == 2 || keyCode == 97 || keyCode == 45059)
            {
                RecordUtil.ensureRecords();
                model = RecordUtil.currentView;
            } else
            if(tabType == 3 || keyCode == 53265)
            {
                RecordUtil.initT2Record();
                model = RecordUtil.formLoader;
            }
            // Captured before any branch can change the page, so 45063 tests the tab the command
            // started on.
            boolean keyboardTab = currentPage.contentTask != null && currentPage.contentTask.isKeyboard;
            // Urls shorter than 3 characters, or null, fall back to the session id. This only
            // matters for branches that pass url on, such as the default open.
            if(url == null || url.length() < 3)
                url = RecordUtil.sessionId;
            // -1 when the page has no task. Branches that index entries with it must cope with -1.
            int selected = currentPage.contentTask == null ? -1 : currentPage.contentTask.fieldIndex(currentPage.cacheSize2);
            // These codes open a dialog page and return before resetInteraction and
            // setCurrentDisplay. An existing overlay is replaced rather than reset.
            if(keyCode == 275 || keyCode == 292 || keyCode == 272 || keyCode == 273 || keyCode == 274 || keyCode == 276 || keyCode == 279 || keyCode == 291 || keyCode == 277 || keyCode == 278 || keyCode == 280 || keyCode == 299 || keyCode == 302 || keyCode == 281 || keyCode == 282 || keyCode == 300)
            {
                // With a rotated height of 320 and barHeight 20, the dialog height is 320 - 82 -
                // 20 - 14 = 204.
                RecordUtil dialog = new RecordUtil(getRotatedWidth() - RecordUtil.sidePanelWidth, 55, fallbackPage.viewWidth - 12, getRotatedHeight() - 82 - barHeight - 14, 8, 8, true, activePanelIndex);
                // The dialog is stored as the current overlay before openPage runs, so state read
                // during loading already points at it.
                dialogPage = dialog;
                activeOverlay = dialog;
                dialog.openPage(url, false, false, null, null, null);
                return;
            }
            if(keyCode == 288 || keyCode == 289 || keyCode == 21325 || keyCode == 294 || keyCode == 290 || keyCode == 295 || keyCode == 293 || keyCode == 301 || keyCode == 306)
            {
                // overlayWide, set by 45062, switches to the full rotated width. The height takes
                // three bars off: 320 - 82 - 3 * 20 = 178.
                RecordUtil dialog = new RecordUtil(getRotatedWidth() - RecordUtil.sidePanelWidth, 55, !overlayWide ? fallbackPage.viewWidth - 30 : getRotatedWidth(), getRotatedHeight() - 82 - 3 * barHeight, 8, 8, true, activePanelIndex);
                dialogScene = dialog;
                activeOverlay = dialog;
                dialog.openPage(url, false, false, null, null, null);
                return;
            }
            // Exits at once only when nothing is highlighted and the app is not idle. Otherwise
            // 522 falls through to the later branches and then to the default open.
            if(keyCode == 522 && !RecordUtil.highlight && !RecordUtil.isIdle())
            {
                exitApp();
                return;
            }
            // Runs before the display switch below, so a dialog or busy state is dropped before
            // this canvas is shown again.
            if(activeOverlay != null || busy)
                resetInteraction();
            RecordUtil.setCurrentDisplay((Displayable)this);
            if(keyCode == 45056)
            {
                showUrlInput((String)null);
                return;
            }
            if(keyCode == 82 || keyCode == 53252)
            {
                commandAction(commands[4], this);
                return;
            }
            if(keyCode == 83)
            {
                currentPage.resetScroll();
                return;
            }
            if(model != null)
            {
                if(keyCode == 25168)
                {
                    // Paste the copied entries at the selected position
                    int insertAt = model.mapIndex(selected);
                    Object entry[];
                    // Without marked entries, the single entry remembered by 25197 at lastIndex
                    // becomes the only pending item.
                    if(!model.pendingFlag && (entry = (Object[])model.entries.elementAt(model.lastIndex)) != null)
                    {
                        model.pendingEntries.addElement(entry);
                        model.pendingFlag = true;
                    }
                    for(int i = 0; i < model.pendingEntries.size(); i++)
                    {
                        Object item[];
                        if((item = (Object[])model.pendingEntries.elementAt(i)) != null)
                        {
                            // CacheSlot 4 takes the destination path before the item is moved.
                            item[4] = model.currentPath;
                            int position = insertAt++;
                            int oldIndex;
                            if(model.entries != null && item != null)
                            {
                                int indexOf;
                                // The item is removed from its old place first, so it is never in
                                // the list twice.
                                if((indexOf = model.entries.indexOf(item)) != -1)
                                    model.entries.removeElementAt(indexOf);
                                // Positions past the end append. With 3 entries, position 3
                                // appends and position 2 inserts before the last entry.
                                if(position != -1 && position < model.entries.size())
                                    model.entries.insertElementAt(item, position);
                                else
                                    model.entries.addElement(item);
                                model.changed = true;
                                oldIndex = indexOf;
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
                            // Type 4 entries carry child paths. Those paths move from the copy
                            // source path in lastError, set by 25197, to the current path.
                            if(PageLoader.getType(item) == 4)
                                model.renamePathPrefix(RecordUtil.joinPath(model.lastError, (String)item[1]), RecordUtil.joinPath(model.currentPath, (String)item[1]));
                        }
                    }
                    // Clearing must follow the loop, since the loop still reads lastError. The
                    // copy state is reset so the next paste needs a new copy.
                    model.clearPending();
                    model.readOnly = false;
                    model.lastIndex = -1;
                    model.lastError = null;
                    model.changed = true;
                    // Each list is saved to its own store, chosen by which shared model was
                    // edited.
                    if(model == RecordUtil.currentView)
                        RecordUtil.saveViewList();
                    else
                        RecordUtil.saveFormList();
                    showMessage(model.rootId);
                    return;
                }
                if(keyCode == 26210)
                {
                    Object entry[];
                    if(PageLoader.getType(entry = model.getEntry(selected)) == 4 || PageLoader.getType(entry) == 6)
                        model.currentPath = new StringBuffer().append(model.currentPath).append((String)entry[1]).toString();
                    showMessage(model.rootId);
                    return;
                }
                if(keyCode == 25700)
                {
                    // The removed last segment is kept as the list's selection, so the folder just
                    // left can be reselected.
                    if(model == RecordUtil.currentView)
                        RecordUtil.viewSelection = model.removeLastPathSegment();
                    else
                    if(model == RecordUtil.formLoader)
                        RecordUtil.formSelection = model.removeLastPathSegment();
                    showMessage(model.rootId);
                    return;
                }
                if(keyCode == 25197)
                {
                    // Stored even when selected is -1. Copy state is only set when there is a
                    // selection.
                    selectedIndex = selected;
                    if(selected != -1)
                    {
                        model.lastIndex = model.mapIndex(selected);
                        // The source path is saved in lastError, and the paste branch reads it to
                        // rename child paths.
                        model.lastError = model.currentPath;
                        // readOnly stays true until a paste, cancel, export or sort clears it.
                        model.readOnly = true;
                    }
                    return;
                }
                if(keyCode == 25954)
                {
                    // For the view list the edit is handled directly. The form list goes through
                    // message 13 with currentAction set first.
                    if(model == RecordUtil.currentView)
                    {
                        RecordUtil.editViewEntry();
                        return;
                    }
                    if(model == RecordUtil.formLoader)
                    {
                        if(currentPage != null)
                            currentAction = currentPage.contentTask;
                        RecordUtil.showMessageById(13);
                    }
                    return;
                }
                if(keyCode == 26977)
                {
                    // Cancels copy state before rebuilding. This path always leaves flatten set to
                    // true.
                    model.readOnly = false;
                    model.lastError = null;
                    RecordUtil.rebuildView();
                    BookmarkManager.flatten = true;
                    return;
                }
                if(keyCode == 26978)
                {
                    model.readOnly = false;
                    model.lastError = null;
                    // Only the view list is rebuilt here, with flatten false. The form list shows
                    // message 14 instead.
                    if(model == RecordUtil.currentView)
                    {
                        RecordUtil.rebuildView();
                        BookmarkManager.flatten = false;
                        return;
                    }
                    if(model == RecordUtil.formLoader)
                        RecordUtil.showMessageById(14);
                    return;
                }
                if(keyCode == 100)
                {
                    selectedIndex = selected;
                    model.readOnly = false;
                    model.lastError = null;
                    int exportOption = -1;
                    // Each list has its own option for the export page. Any other model leaves the
                    // value at -1 and nothing opens.
                    if(model == RecordUtil.currentView)
                        exportOption = 512;
                    else
                    if(model == RecordUtil.formLoader)
                        exportOption = 523;
                    if(exportOption != -1)
                    {
                        RecordUtil target = currentPage;
                        String optionKey = RecordUtil.buildOptionKey(exportOption);
                        model.readOnly = false;
                        model.lastError = null;
                        String data;
                        if(selected != -1)
                        {
                            Object entry[];
                            (entry = model.getEntry(selected))[0] = RecordUtil.stripPrefixChecked((String)entry[0], false);
                            String first;
                            String second;
                            String third;
                            // With marked entries, the data holds the count and string 467 instead
                            // of one name and address.
                            if(model.pendingFlag)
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
                        target.openPage(optionKey, false, false, title, data, null);
                    }
                    return;
                }
                if(keyCode == 25203)
                {
                    model.readOnly = false;
                    model.lastError = null;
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
            if(keyCode == 53264)
            {
                // The reload flag is set on the page before openPage reads it.
                currentPage.forceReload = true;
                openPage((Page)null);
                return;
            }
            if(keyCode == 22372 && RecordUtil.historyIndex != -1)
            {
                selectedIndex = RecordUtil.historyIndex;
                // historyIndex is checked against the history size, so a stale index opens
                // nothing.
                if(selectedIndex != -1 && selectedIndex < RecordUtil.historyEntries.size())
                {
                    Object entry[];
                    (entry = (Object[])RecordUtil.historyEntries.elementAt(selectedIndex))[0] = RecordUtil.stripPrefixChecked((String)entry[0], false);
                    String data = RecordUtil.joinParts((String)entry[1], "\0", RecordUtil.isSpecialLink((String)entry[0]) ? "" : (String)entry[0]);
                    currentPage.openPage(RecordUtil.buildOptionKey(514), false, false, title, data, null);
                }
                return;
            }
            if(keyCode == 24884)
            {
                // The keyboard source and the widget source build the same multi-line text from
                // different state. Each is saved first so it can be restored.
                if(!hasWidgetFlag())
                {
                    RecordUtil.savedKeyboardText = RecordUtil.keyboard.text;
                    // With several items the text is the item list, a newline, then the count
                    // followed by string 467. Otherwise it is the keyboard text alone.
                    String sb = new StringBuffer(RecordUtil.accountName).append('\n').append(RecordUtil.keyboard.hasMultiple ? new StringBuffer().append(String.valueOf(RecordUtil.keyboard.items)).append('\n').append(String.valueOf(RecordUtil.keyboard.items.size())).append(RecordUtil.getStringEntry(467)).toString() : RecordUtil.keyboard.text).toString();
                    currentPage.openPage(RecordUtil.buildOptionKey(518), false, false, title, sb, null);
                    return;
                }
                PathUtil.prepareEdit();
                // The current tag is saved as the phase default before editing.
                RecordUtil.defaults[currentPage.phase] = RecordUtil.colorSet[currentPage.phase].tag;
                String sb = new StringBuffer(RecordUtil.colorSet[currentPage.phase].getName()).append('\n').append(PathUtil.hasList ? new StringBuffer().append(String.valueOf(PathUtil.itemList)).append('\n').append(String.valueOf(PathUtil.itemList.size())).append(RecordUtil.getStringEntry(467)).toString() : RecordUtil.colorSet[currentPage.phase].tag).toString();
                currentPage.openPage(RecordUtil.buildOptionKey(520), false, false, title, sb, null);
                return;
            }
            if(keyCode == 84)
            {
                currentPage.refresh();
                return;
            }
            if(keyCode == 85)
            {
                currentPage.pageDown();
                return;
            }
            if(keyCode == 86)
            {
                currentPage.pageUp();
                return;
            }
            if(keyCode == 45074)
            {
                // The display is cleared before quitting.
                display.setCurrent(null);
                RecordUtil.quit();
                return;
            }
            // This and the next few codes set Settings flags before openItem reads them.
            if(keyCode == 17467)
            {
                Settings.forceRefresh = true;
                Settings.reloadFlag = true;
                openItem(currentPage.contentTask, true, true);
                return;
            }
            if(keyCode == 53304)
            {
                Settings.clearCache = true;
                Settings.forceRefresh = true;
                Settings.reloadFlag = true;
                openItem(currentPage.contentTask, true, true);
                return;
            }
            if(keyCode == 17464)
            {
                Settings.reloadFlag = true;
                openItem(currentPage.contentTask, true, true);
                return;
            }
            if(keyCode == 17470)
            {
                Settings.resetFlag = true;
                openItem(currentPage.contentTask, true, true);
                return;
            }
            if(keyCode == 17457)
            {
                RecordUtil.prepareDialog();
                currentPage.showDialog(17457);
                return;
            }
            if(keyCode == 45073)
            {
                RecordUtil.openHelp();
                return;
            }
            if(keyCode == 17469)
            {
                // Re-dispatch with the path of the first item
                url = RecordUtil.joinPath("0/", currentPage.contentTask.startTime[0].path);
                text = null;
                title = null;
                continue;
            }
            if(keyCode == 17459)
            {
                Settings.reloadFlag = false;
                openItem(currentPage.contentTask, true, true);
                return;
            }
            if(keyCode == 17465)
            {
                Settings.sortByNameFlag = true;
                openItem(currentPage.contentTask, false, true);
                return;
            }
            if(keyCode == 17460)
            {
                Settings.sortByDate = true;
                openItem(currentPage.contentTask, false, true);
                return;
            }
            if(keyCode == 17461)
            {
                Settings.removeFlag = true;
                openItem(currentPage.contentTask, false, true);
                return;
            }
            if(keyCode == 53314)
            {
                RecordUtil.altOpen = true;
                openItem(currentPage.contentTask, false, true);
                return;
            }
            if(keyCode == 53315)
            {
                RecordUtil.rawOpen = true;
                openItem(currentPage.contentTask, false, true);
                return;
            }
            if(keyCode == 53281)
            {
                Settings.mergeFlag = true;
                // Opened with the first flag true and the second false, unlike the reload codes
                // above. Pending media plays after the open.
                openItem(currentPage.contentTask, true, false);
                MediaScreen.playPending();
                return;
            }
            if(keyCode == 45109)
            {
                // Settings are reset only when never loaded, so applyChanges has values to work
                // on.
                if(!Settings.loaded)
                    Settings.reset();
                Settings.applyChanges(true, true);
                Settings.listView.refresh();
                repaint();
                return;
            }
            if(keyCode == 53302)
            {
                Settings.applyChanges(true, false);
                Settings.listView.refresh();
                repaint();
                return;
            }
            if(keyCode == 53291)
            {
                ListItem selectedItem;
                if((selectedItem = Settings.selectedItem()) != null)
                    selectedItem.expand();
                return;
            }
            if(keyCode == 53301)
            {
                Settings.setActive(false);
                return;
            }
            if(keyCode == 53300)
            {
                ListItem selectedItem;
                if((selectedItem = Settings.selectedItem()) != null)
                    selectedItem.collapse();
                return;
            }
            if(keyCode == 53303)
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
            if(keyCode == 53292)
            {
                currentPage.showDialog(526);
                return;
            }
            if(keyCode == 53293)
            {
                currentPage.showDialog(527);
                return;
            }
            if(keyCode == 53294)
            {
                currentPage.showDialog(528);
                return;
            }
            if(keyCode == 53295)
            {
                currentPage.showDialog(529);
                return;
            }
            if(keyCode == 53298)
            {
                RecordUtil.showMessageById(23);
                return;
            }
            if(keyCode == 53299)
            {
                RecordUtil.showMessageById(24);
                return;
            }
            if(keyCode == 45085 && currentPage != null && currentPage.contentTask != null)
            {
                // The widget source is checked first, then the keyboard, then bookmarks or
                // history. The same order is used for paste, mark all and clear marks.
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.colorSet[currentPage.phase].toggleMark();
                    return;
                }
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.keyboard.toggleMark();
                    return;
                }
                if(!currentPage.contentTask.isItemList && !currentPage.contentTask.isDataList)
                {
                    if(currentPage.contentTask.isBookmarkPage && bookmarkManager != null)
                    {
                        String addr;
                        // Returns whether or not the pair has an address. Bookmarking is skipped
                        // when slot 1 is null.
                        if((addr = ((String[])currentPage.contentTask.getItemPair(currentPage.cacheSize2))[1]) != null)
                        {
                            bookmarkManager.addBookmark(addr);
                            RecordUtil.bookmarkText = addr;
                            navigateTo(53269, true);
                        }
                        return;
                    }
                    addToHistory();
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
                    // pendingFlag mirrors whether the list is non-empty, so unmarking the last
                    // entry clears it.
                    model.pendingFlag = !model.pendingEntries.isEmpty();
                    model.pendingName = model.currentPath;
                    if(currentPage.contentTask.isItemList)
                        RecordUtil.viewSelection = (String)entry[1];
                    else
                        RecordUtil.formSelection = (String)entry[1];
                    navigateTo(model.rootId, false);
                }
                return;
            }
            if(keyCode == 61489 && currentPage != null && currentPage.contentTask != null)
            {
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null && RecordUtil.colorSet[currentPage.phase].pendingUrl != null)
                {
                    RecordUtil.colorSet[currentPage.phase].paste();
                    return;
                }
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null && RecordUtil.keyboard.selection != null)
                    RecordUtil.keyboard.paste();
                return;
            }
            if(keyCode == 61490)
            {
                RecordUtil.selectionToggle = !RecordUtil.selectionToggle;
                return;
            }
            if(keyCode == 61491 && currentPage != null && currentPage.contentTask != null)
            {
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.colorSet[currentPage.phase].markAll();
                    showMessage(26189);
                    return;
                }
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.keyboard.markAll();
                    showMessage(61441);
                    return;
                }
                if(currentPage.contentTask.isBookmarkPage && bookmarkManager != null)
                {
                    bookmarkManager.selectAll();
                    showMessage(53269);
                }
                return;
            }
            if(keyCode == 61492 && currentPage != null && currentPage.contentTask != null)
            {
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    PathUtil.clearList();
                    showMessage(26189);
                    return;
                }
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.keyboard.clearMarks();
                    showMessage(61441);
                    return;
                }
                if(currentPage.contentTask.isBookmarkPage && bookmarkManager != null)
                {
                    BookmarkStore store;
                    (store = bookmarkManager).selected.removeAllElements();
                    store.hasSelection = false;
                    showMessage(53269);
                }
                return;
            }
            if(keyCode == 53253)
            {
                RecordUtil.dirty2 = true;
                // Codes 53253 to 53256 and 53257 store sort keys 0, 1, 2, 3 and 6. The keyboard
                // source uses errorCount and the widget source uses retryCount.
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.errorCount = 0;
                    RecordUtil.keyboard.sort();
                    return;
                }
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.retryCount = 0;
                    RecordUtil.colorSet[currentPage.phase].sort();
                }
                return;
            }
            if(keyCode == 53254)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.errorCount = 1;
                    RecordUtil.keyboard.sort();
                    return;
                }
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.retryCount = 1;
                    RecordUtil.colorSet[currentPage.phase].sort();
                }
                return;
            }
            if(keyCode == 53255)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.errorCount = 2;
                    RecordUtil.keyboard.sort();
                    return;
                }
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.retryCount = 2;
                    RecordUtil.colorSet[currentPage.phase].sort();
                }
                return;
            }
            if(keyCode == 53256)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.errorCount = 3;
                    RecordUtil.keyboard.sort();
                    return;
                }
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.retryCount = 3;
                    RecordUtil.colorSet[currentPage.phase].sort();
                }
                return;
            }
            if(keyCode == 53257)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    RecordUtil.errorCount = 6;
                    RecordUtil.keyboard.sort();
                    return;
                }
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.retryCount = 6;
                    RecordUtil.colorSet[currentPage.phase].sort();
                }
                return;
            }
            if(keyCode == 53258)
            {
                RecordUtil.dirty2 = true;
                if(currentPage.contentTask.isKeyboard && RecordUtil.keyboard != null)
                {
                    // 53258 flips a flag instead of choosing a key. Both sources re-sort
                    // afterwards.
                    RecordUtil.compactMode = !RecordUtil.compactMode;
                    RecordUtil.keyboard.sort();
                    return;
                }
                if(hasWidgetFlag() && RecordUtil.colorSet[currentPage.phase] != null)
                {
                    RecordUtil.spellCheck = !RecordUtil.spellCheck;
                    RecordUtil.colorSet[currentPage.phase].sort();
                }
                return;
            }
            if(keyCode == 45086)
            {
                // New views are limited by RecordUtil.margin, so the views array never grows past
                // that length here.
                if(views.length < RecordUtil.margin)
                    newView(true);
                return;
            }
            if(keyCode == 45087)
            {
                // The last view is never closed.
                if(views != null && views.length > 1)
                    closeView();
                return;
            }
            if(keyCode == 30561)
            {
                showViewMenu();
                return;
            }
            if(keyCode == 30568 || keyCode == 45102)
            {
                // Toggle mark mode when there is something to mark or it is already on
                Vector vector;
                // Mark mode turns on only when the page has entries. It can always be turned off.
                if((vector = getEntries(currentPage)) != null && !vector.isEmpty() || markMode)
                {
                    markMode = !markMode;
                    if(markMode)
                        enterMarkMode(currentPage, currentPage.contentTask);
                    markModeChanged = true;
                }
                // Clearing redrawPending makes the next repaint draw the page again.
                if(currentPage != null)
                    currentPage.redrawPending = false;
                repaint();
                return;
            }
            if(keyCode == 45088)
            {
                if(views.length < RecordUtil.margin)
                    openInNewView(currentPage.contentTask, true);
                return;
            }
            if(keyCode == 45089)
            {
                if(views.length < RecordUtil.margin)
                    openInNewView(currentPage.contentTask, false);
                return;
            }
            if(keyCode == 45081)
            {
                currentAction = currentPage.contentTask;
                RecordUtil.showMessageById(5);
                return;
            }
            if(keyCode == 45082)
            {
                RecordUtil.showMessageById(6);
                return;
            }
            if(keyCode == 45114)
            {
                // Holds null when there is no task, so 45115 then shows nothing.
                RecordUtil.cachedBytes = currentPage != null && currentPage.contentTask != null ? currentPage.contentTask.dataSource.getBytes() : null;
                return;
            }
            if(keyCode == 45115)
            {
                if(RecordUtil.cachedBytes != null)
                    showMessage(53320);
                return;
            }
            if(keyCode == 45083)
            {
                if(currentPage.contentTask != null && currentPage.contentTask.isColorPage)
                {
                    RecordUtil.colorSet[currentPage.phase].goUp();
                    return;
                }
                RecordUtil.showMessageById(2);
                return;
            }
            if(keyCode == 53317)
            {
                RecordUtil.showMessageWithText(27, Settings.selectedItem() != null ? ((ListItem)Settings.selectedItem()).label : RecordUtil.accountPassword);
                return;
            }
            if(keyCode == 53276)
            {
                currentPage.pendingPage = currentPage.getPage(currentPage.cacheSize2);
                RecordUtil.showMessageById(16);
                return;
            }
            if(keyCode == 53277)
            {
                currentPage.cache = currentPage.contentTask;
                // The task is stored in cache before the menu is built from the selected page.
                menu = new CameraCapture(this, currentPage.getPage(currentPage.cacheSize2));
                showMessage(117);
                return;
            }
            if(keyCode == 45084)
            {
                if(currentPage.contentTask != null && currentPage.contentTask.isKeyboard)
                {
                    RecordUtil.keyboard.goUp();
                    return;
                }
                RecordUtil.cancelPending();
                RecordUtil.applyServerUrl(true, true);
                return;
            }
            if(keyCode == 61455)
            {
                RecordUtil.cancelPending();
                RecordUtil.applyServerUrl(true, false);
                return;
            }
            if(keyCode == 25394)
            {
                // The tab is refreshed before saving, so the saved data includes it. Settings are
                // written last.
                refreshTab(true, currentPage);
                RecordUtil.saveAll(true);
                RecordUtil.flush();
                showMessage(45069);
                RecordUtil.writeSettings((DataOutputStream)null, false);
                return;
            }
            if(keyCode == 25443)
            {
                rememberItem = false;
                optionsOpened = true;
                currentPage.showDialog(513);
                return;
            }
            if(keyCode == 45071)
            {
                runPendingCommand();
                return;
            }
            if(keyCode == 17468)
            {
                RecordUtil.setServerUrl(currentPage.contentTask.startTime[0].path);
                return;
            }
            if(keyCode == 45072)
            {
                if(RecordUtil.soundFx && activeOverlay == null)
                    Page.openUrl(Page.pageUrl = RecordUtil.stripPrefixChecked(hasWidgetFlag() ? RecordUtil.joinParts("file:///", RecordUtil.colorSet[currentPage.phase].getName(), RecordUtil.linkUrl) : RecordUtil.linkUrl, false), RecordUtil.enabledCheck);
                return;
            }
            if(keyCode == 53273)
            {
                commandAction(commands[39], this);
                return;
            }
            if(keyCode == 27698)
            {
                // Both inputs must be non-empty before message 27697 is shown.
                if(RecordUtil.firstInput.length() != 0 && RecordUtil.secondInput.length() != 0)
                    showMessage(27697);
                return;
            }
            if(keyCode == 30562)
            {
                RecordUtil.openManager();
                return;
            }
            if(keyCode == 26160)
            {
                RecordUtil.colorSet[currentPage.phase].createFolder();
                return;
            }
            if(keyCode == 26161)
            {
                RecordUtil.colorSet[currentPage.phase].refresh(false);
                return;
            }
            if(keyCode == 26162)
            {
                RecordUtil.colorSet[currentPage.phase].deleteSelected();
                return;
            }
            if(keyCode == 53286)
            {
                PathUtil.pasteAll();
                return;
            }
            if(keyCode == 29798)
            {
                RecordUtil.colorSet[currentPage.phase].setText(url);
                return;
            }
            if(keyCode == 53283)
            {
                // Encoding mode 2 sends the markers ">>" and "<<" instead of page numbers.
                if(currentPage.encodingMode == 2)
                {
                    RecordUtil.colorSet[currentPage.phase].setText(RecordUtil.joinParts(RecordUtil.buildOptionKey(29798), "\0", ">>"));
                    return;
                }
                RecordUtil.colorSet[currentPage.phase].setText(RecordUtil.joinParts(RecordUtil.buildOptionKey(29798), "\0", String.valueOf(currentPage.contentTask.nextPageNumber)));
                return;
            }
            if(keyCode == 53284)
            {
                if(currentPage.encodingMode == 2)
                {
                    RecordUtil.colorSet[currentPage.phase].setText(RecordUtil.joinParts(RecordUtil.buildOptionKey(29798), "\0", "<<"));
                    return;
                }
                RecordUtil.colorSet[currentPage.phase].setText(RecordUtil.joinParts(RecordUtil.buildOptionKey(29798), "\0", String.valueOf(currentPage.contentTask.prevPageNumber)));
                return;
            }
            if(keyCode == 53285)
            {
                showPageNumberInput(1, currentPage.contentTask.pageStart, currentPage.contentTask.pageEnd);
                return;
            }
            if(keyCode == 26163)
            {
                RecordUtil.colorSet[currentPage.phase].runAction(0, url);
                return;
            }
            if(keyCode == 26164)
            {
                RecordUtil.colorSet[currentPage.phase].runAction(1, url);
                return;
            }
            if(keyCode == 26165)
            {
                RecordUtil.colorSet[currentPage.phase].runAction(2, url);
                return;
            }
            if(keyCode == 53282)
            {
                RecordUtil.colorSet[currentPage.phase].runAction(3, url);
                return;
            }
            if(keyCode == 26167)
            {
                RecordUtil.colorSet[currentPage.phase].showProperties();
                return;
            }
            if(keyCode == 26168)
            {
                RecordUtil.colorSet[currentPage.phase].setMode(6);
                RecordUtil.colorSet[currentPage.phase].refresh(false);
                return;
            }
            if(keyCode == 24880)
            {
                RecordUtil.colorSet[currentPage.phase].copySelection(true);
                return;
            }
            if(keyCode == 24881)
            {
                RecordUtil.colorSet[currentPage.phase].copySelection(false);
                return;
            }
            if(keyCode == 24882)
            {
                if(!hasWidgetFlag())
                {
                    RecordUtil.keyboard.moveSelection();
                    return;
                }
                RecordUtil.colorSet[currentPage.phase].moveSelection(true);
                return;
            }
            if(keyCode == 24883)
            {
                RecordUtil.colorSet[currentPage.phase].moveSelection(false);
                return;
            }
            if(keyCode == 24885)
            {
                if(!hasWidgetFlag())
                {
                    RecordUtil.keyboard.rename();
                    return;
                }
                PathUtil.prepareEdit();
                RecordUtil.colorSet[currentPage.phase].rename();
                return;
            }
            if(keyCode == 24886)
            {
                RecordUtil.colorSet[currentPage.phase].showInfo();
                return;
            }
            if(keyCode == 24888)
            {
                RecordUtil.colorSet[currentPage.phase].openWith();
                return;
            }
            if(keyCode == 53260)
            {
                RecordUtil.colorSet[currentPage.phase].markNone();
                return;
            }
            if(keyCode == 53261)
            {
                RecordUtil.colorSet[currentPage.phase].invertMarks();
                return;
            }
            if(keyCode == 45077 || keyCode == 45078)
            {
                RecordUtil.prepareCommand();
                currentPage.commandPending = true;
                // Runs on the overlay when one is open, otherwise on the current page. The second
                // argument is true only for 45078.
                RecordUtil.command.execute(overlay != null ? overlay : currentPage, keyCode == 45078, false, false);
                return;
            }
            if(keyCode == 53248)
            {
                RecordUtil.cancelPending();
                RecordUtil.colorSet[currentPage.phase].reload();
                return;
            }
            if(keyCode == 53249)
            {
                currentAction = currentPage.contentTask;
                RecordUtil.showMessageById(9);
                return;
            }
            if(keyCode == 53274 || keyCode == 53275)
            {
                // Only pages with cell data can run this command.
                if(currentPage.cellChars != null)
                {
                    RecordUtil.prepareCommand();
                    RecordUtil.command.execute(currentPage, true, true, keyCode == 53274);
                }
                return;
            }
            if(keyCode == 53316)
            {
                RecordUtil.persistOption = !RecordUtil.persistOption;
                RecordUtil.writeOptions((DataOutputStream)null);
                return;
            }
            if(keyCode == 45079)
            {
                currentAction = currentPage.contentTask;
                RecordUtil.showMessageById(12);
                return;
            }
            if(keyCode == 45080)
            {
                RecordUtil.prepareCommand();
                RecordUtil.command.execute();
                return;
            }
            if(keyCode == 28739)
            {
                PageLoader.cancelRequested = true;
                openItem(currentPage.contentTask, false, true);
                return;
            }
            if(keyCode == 24889)
            {
                PathUtil.undoEdit();
                return;
            }
            if(keyCode == 24887)
            {
                if(!hasWidgetFlag())
                {
                    RecordUtil.savedKeyboardText = RecordUtil.keyboard.text;
                    currentPage.showDialog(53262);
                    return;
                }
                PathUtil.prepareEdit();
                RecordUtil.defaults[currentPage.phase] = RecordUtil.colorSet[currentPage.phase].tag;
                RecordUtil.colorSet[currentPage.phase].edit();
                return;
            }
            if(keyCode == 43690)
            {
                RecordUtil.showMessageById(17);
                return;
            }
            if(keyCode == 43691)
            {
                RecordUtil.showMessageById(18);
                return;
            }
            if(keyCode == 61442)
            {
                RecordUtil.cancelPending();
                RecordUtil.keyboard.reload();
                return;
            }
            if(keyCode == 61443)
            {
                RecordUtil.keyboard.showDetails();
                return;
            }
            if(keyCode == 61444)
            {
                RecordUtil.keyboard.open(true, false);
                return;
            }
            if(keyCode == 61453)
            {
                currentPage.openPage(currentPage.contentTask.getItemName(currentPage.cacheSize2), false, false, null, null, null);
                return;
            }
            if(keyCode == 61445)
            {
                RecordUtil.keyboard.openWith();
                return;
            }
            if(keyCode == 61451)
            {
                selectedIndex = selected;
                // A null pair or an empty address opens nothing.
                String address = currentPage.contentTask.getItemPair(currentPage.cacheSize2) != null ? currentPage.contentTask.getItemPair(currentPage.cacheSize2)[1] : null;
                if(selectedIndex != -1 && address != null && address.length() > 0)
                    currentPage.openPage(RecordUtil.buildOptionKey(519), false, false, title, address, null);
                return;
            }
            if(keyCode == 57600)
            {
                RecordUtil.showMessageById(21);
                return;
            }
            if(keyCode == 57601)
            {
                RecordUtil.showMessageById(22);
                return;
            }
            if(keyCode == 24890)
            {
                // The widget source, the keyboard and a plain page each build the url from their
                // own state.
                if(hasWidgetFlag())
                    Page.pageUrl = RecordUtil.joinPath(RecordUtil.colorSet[currentPage.phase].getName(), RecordUtil.colorSet[currentPage.phase].tag);
                else
                if(currentPage.contentTask.isKeyboard)
                    Page.pageUrl = RecordUtil.joinPath(RecordUtil.accountName, RecordUtil.keyboard.text);
                else
                    Page.pageUrl = currentPage.contentTask.sourceUrl;
                Page.openUrl(Page.pageUrl, RecordUtil.enabledCheck);
                return;
            }
            if(keyCode == 57602)
            {
                if(isKeyboardView())
                {
                    RecordUtil.keyboard.goRoot();
                    return;
                }
                RecordUtil.colorSet[currentPage.phase].goRoot();
                return;
            }
            if(keyCode == 57603)
            {
                if(isKeyboardView())
                {
                    RecordUtil.keyboard.goUp();
                    return;
                }
                RecordUtil.colorSet[currentPage.phase].goUp();
                return;
            }
            if(keyCode == 53270)
            {
                RecordUtil.bookmarkText = "";
                // Pages forward by itemLimit. The bookmark text is cleared so the dialog lists
                // every entry.
                bookmarkManager.offset += RecordUtil.itemLimit;
                currentPage.showDialog(53269);
                return;
            }
            if(keyCode == 53271)
            {
                RecordUtil.bookmarkText = "";
                bookmarkManager.offset -= RecordUtil.itemLimit;
                // Paging back is clamped at 0. With offset 10 and itemLimit 20, 10 - 20 = -10
                // becomes 0.
                bookmarkManager.offset = RecordUtil.maxInt(bookmarkManager.offset, 0);
                currentPage.showDialog(53269);
                return;
            }
            if(keyCode == 45063)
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
            if(keyCode == 45094)
            {
                showShortcuts();
                return;
            }
            if(keyCode == 45057)
            {
                currentPage.showDialog(65);
                return;
            }
            if(keyCode == 45065)
            {
                if(currentPage.contentTask != null && !currentPage.contentTask.isSpecialUrl())
                    currentPage.showDialog(77);
                return;
            }
            if(keyCode == 45061)
            {
                if(currentPage.contentTask != null && !currentPage.contentTask.isSpecialUrl())
                    currentPage.showDialog(90);
                return;
            }
            if(keyCode == 45062)
            {
                // Ignored while busy or locked. overlayWide makes the 21325 dialog above use the
                // full width.
                if(!busy && !currentPage.isLocked())
                {
                    overlayWide = true;
                    showMessage(21325);
                }
                return;
            }
            if(keyCode == 45064)
            {
                if(currentPage.contentTask != null && !currentPage.contentTask.isSpecialUrl())
                    currentPage.showDialog(28786);
                return;
            }
            if(keyCode == 45067)
            {
                // Order matters here: prepare first, then schedule, then set the flag that marks
                // the restart as pending.
                prepareRestart();
                RecordUtil.scheduleRestart();
                restartPending = true;
                return;
            }
            if(keyCode == 45070)
            {
                openSettings();
                return;
            }
            if(keyCode == 45068)
            {
                // Does nothing while an overlay is open.
                if(activeOverlay != null)
                    return;
                // Set only for normal urls, or special urls whose content type starts with
                // "<imgs>", and never while an image is pending. The options dialog opens either
                // way.
                if(rememberItem = currentPage.contentTask != null && (!currentPage.contentTask.isSpecialUrl() || currentPage.contentTask.isSpecialUrl() && currentPage.contentTask.getContentType() != null && currentPage.contentTask.getContentType().startsWith("<imgs>")) && !currentPage.contentTask.hasPendingImage)
                    currentAction = currentPage.contentTask;
                currentPage.showDialog(513);
                return;
            }
            if(keyCode == 45075)
            {
                showInfo();
                return;
            }
            if(keyCode == 45091)
            {
                // In mark mode with marked items, left and right move the mark. Otherwise they
                // switch views, and only when there is more than one.
                if(activeOverlay == null && markMode && hasMarkedItems())
                {
                    moveMark(false);
                    return;
                }
                if(activeOverlay == null && views.length > 1)
                    switchView(activePanelIndex + 1);
                return;
            }
            if(keyCode == 45090)
            {
                if(activeOverlay == null && markMode && hasMarkedItems())
                {
                    moveMark(true);
                    return;
                }
                if(activeOverlay == null && views.length > 1)
                    switchView(activePanelIndex - 1);
                return;
            }
            if(keyCode == 45092)
            {
                // Both flags take the toggled value.
                layoutFlag = BrowserCanvas.alternateLayout = !BrowserCanvas.alternateLayout;
                RecordUtil.layoutChanged = true;
                repaint();
                return;
            }
            if(keyCode == 45076)
            {
                // The toggle runs inside the expression before the lookup, so the notice shows the
                // new state: entry 398 when on, 399 when off.
                showNotice(600, RecordUtil.getStringEntry(149 + ((currentPage.imagesEnabled = !currentPage.imagesEnabled) ? 249 : 250)), RecordUtil.getStringEntry(14));
                return;
            }
            if(keyCode == 45095)
            {
                handleKey(2, 0);
                return;
            }
            if(keyCode == 45096)
            {
                handleKey(1, 0);
                return;
            }
            if(keyCode == 45097)
            {
                handleKey(5, 0);
                return;
            }
            if(keyCode == 45098)
            {
                handleKey(6, 0);
                return;
            }
            if(keyCode == 45099)
            {
                handleKey(8, 0);
                return;
            }
            if(keyCode == 45100)
            {
                // Any value other than 2 becomes 2, so the mode only alternates between 1 and 2.
                RecordUtil.currentMode = RecordUtil.currentMode == 2 ? 1 : 2;
                applyMode();
                return;
            }
            if(keyCode == 45101)
            {
                showNotice(600, RecordUtil.getStringEntry(149 + ((RecordUtil.extendedMode = !RecordUtil.extendedMode) ? 249 : 250)), RecordUtil.getStringEntry(381));
                return;
            }
            if(keyCode == 45060)
            {
                if(currentPage.contentTask != null && RecordUtil.parseOptionCode(currentPage.contentTask.getContentType()) != -1)
                    currentPage.selectedOption = RecordUtil.parseOptionCode(currentPage.contentTask.getContentType());
                showMessage(27698);
                return;
            }
            if(keyCode == 45093)
            {
                resetView();
                currentPage.resetScroll();
                return;
            }
            if(keyCode == 45103)
            {
                // The task runs 50 ms later, after beginTimedAction has started.
                timer.schedule(new DelayedTask(22), 50L);
                beginTimedAction();
                return;
            }
            if(keyCode == 45108)
            {
                RecordUtil.fullScreenMode = !RecordUtil.fullScreenMode;
                super.setFullScreenMode(RecordUtil.fullScreenMode);
                return;
            }
            // If the guard fails, 45104 falls through to later branches and then to the default
            // open.
            if(keyCode == 45104 && RecordUtil.baseLayout != 4 && RecordUtil.baseLayout != -1 && !hasWidgetFlag() && !isKeyboardView())
            {
                showNotice(600, RecordUtil.getStringEntry(149 + ((RecordUtil.splitMode = !RecordUtil.splitMode) ? 249 : 250)), RecordUtil.getStringEntry(385));
                // Split mode forces layout 4. Turning it off restores the base layout.
                RecordUtil.activeLayout = !RecordUtil.splitMode ? RecordUtil.baseLayout : 4;
                (RecordUtil.altDefaults = new String[2])[0] = "";
                RecordUtil.altDefaults[1] = "";
                // Both slots are cleared so they are rebuilt for the new layout.
                RecordUtil.colorSet[0] = null;
                RecordUtil.colorSet[1] = null;
                RecordUtil.bottomArrows[0] = null;
                RecordUtil.bottomArrows[1] = null;
                return;
            }
            if(keyCode == 45105)
            {
                // Increments, then takes the value mod 2, so the phase cycles between 0 and 1: 1
                // becomes 2, and 2 % 2 gives 0.
                currentPage.phase = (byte)(++currentPage.phase % 2);
                RecordUtil.showMessageById(currentPage.depthLimit);
                return;
            }
            if(keyCode == 45110)
            {
                showNotice(600, RecordUtil.getStringEntry(149 + ((RecordUtil.soundFx = !RecordUtil.soundFx) ? 249 : 250)), RecordUtil.getStringEntry(424));
                return;
            }
            if(keyCode == 45111)
            {
                showNotice(600, RecordUtil.getStringEntry(149 + ((RecordUtil.animated = !RecordUtil.animated) ? 249 : 250)), RecordUtil.getStringEntry(574));
                return;
            }
            if(keyCode == 45112)
            {
                // All four flags follow the one toggled value, so they never differ after this
                // command.
                boolean on = !RecordUtil.loaded;
                RecordUtil.loaded = on;
                RecordUtil.currentMatchHighlight = on;
                RecordUtil.matchHighlight = on;
                RecordUtil.initialized = on;
                showNotice(600, RecordUtil.getStringEntry(149 + (on ? 249 : 250)), RecordUtil.getStringEntry(656));
                // The page is refreshed so the new flag values take effect at once.
                if(currentPage != null)
                    currentPage.refresh();
                return;
            }
            if(keyCode == 53280)
            {
                RecordUtil.setCurrentDisplay((Displayable)new MediaScreen());
                return;
            }
            if(keyCode == 53287)
            {
                showTools();
                return;
            }
            if(keyCode == 53288)
            {
                RecordUtil.showMessageById(11);
                return;
            }
            if(keyCode == 53289)
            {
                RecordUtil.showMessageById(10);
                return;
            }
            if(keyCode == 53290)
            {
                openExtras(false);
                return;
            }
            if(keyCode == 53319)
            {
                // Only a page whose content type parses to 53318 can toggle the image view.
                if(currentPage != null && currentPage.contentTask != null && RecordUtil.parseOptionCode(currentPage.contentTask.getContentType()) == 53318)
                {
                    toggleImageView();
                    repaint();
                }
                return;
            }
            // Default for any code not matched above, including -1. Opens url with the caller's
            // title and text.
            currentPage.openPage(url, false, true, title, text, null);
            return;
        }
    }
}
