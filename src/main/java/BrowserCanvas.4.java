import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Full-screen canvas that also acts as the command listener for the lists, text boxes and pages it
 * shows. It tracks the open tabs in views, the current tab in currentPage, and any overlay or
 * context menu.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener
{
    private List bookmarkList;
    private List menuList;
    public Page addressPage;
    public Page currentPage2;
    private Page addressForm;
    private TextBox inputBox;
    public CameraCapture menu;
    private Image backgroundImage;
    private Image offscreenImage;
    public boolean repaintPending;
    public DelayedTask pendingTask;
    public Browser browser;
    public MenuItem addressItem;
    public Display display;
    public long chunkCounter;
    public int frameCount;
    public RecordUtil currentPage;
    public RecordUtil popupView;
    public RecordUtil bookmarked2;
    private RecordUtil sideView;
    private RecordUtil bottomView;
    private RecordUtil fallbackPage;
    public boolean hasSelection;
    public boolean bookmarked;
    public RecordUtil overlay;
    public boolean callPendingFlag;
    public boolean pendingRepaint;
    public boolean keyRepeat;
    public boolean hidden;
    public boolean historyOpen;
    public String statusText;
    private Image cursorImage;
    public boolean pickerActive;
    public boolean pickerChanged;
    /**
     * pickerHigh and pickerLow are packed as high << 16 | low. Both are set to -1 when the picker
     * is backed out of and to 0 after a value is accepted.
     */
    public short pickerHigh;
    public short pickerLow;
    private TimerTask repeatTask;
    private int scrollOffset;
    public Timer timer;
    private TimerTask clockTask;
    public int barHeight;
    public int statusHeight;
    public String searchText;
    public static BrowserCanvas instance;
    private String pendingUrl;
    /**
     * Indexed 0 to 45. Commands are told apart by identity against these slots, so each slot must
     * hold its own Command.
     */
    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;
    public String alertText;
    public String alertTitle;
    private Image tabImage;
    public String serviceUrl;
    /**
     * This index is used by the delete confirmations for files, saved pages and directory entries.
     */
    private int selectedEntry;
    private boolean keyLocked;
    public boolean busy2;
    private Image arrowImage;
    private Image scrollImage;
    private Image loadingImage;
    private MenuItem searchItem;
    public boolean loadingLocked;
    public boolean softKeysVisible;
    public int scrollStep;
    public boolean loadingActive;
    public static boolean dateEditingStatic;
    public static int colorDepth;
    public static int maxImageWidth = 640;
    public static String[] cachedLines;
    public static int lineCount;
    public RecordUtil[] views;
    public int activePanelIndex;
    public static boolean cacheEnabled2Static = true;
    public static boolean cacheEnabled2;
    public boolean autoScroll;
    private boolean layoutDirty;
    private int dragStartY = 0;
    private boolean navigating;
    private static StringBuffer textBuffer = new StringBuffer(30);
    public boolean unlockPending;
    private boolean holdFired;
    private boolean pointerDown;
    public DelayedTask idleTask;
    private String enteredPassword = null;
    public boolean backIntercept;
    public String lastTitle;
    public boolean dragging;
    public DelayedTask refreshTask;
    public static int[] colorTable;
    private Alert messageAlert;
    private Command okCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command cancelCommand;
    private static Image sharedImage;
    private static boolean uiLoaded;
    public PageLoader savedLoader;
    public boolean helpShown;
    public BookmarkManager bookmarkManager;
    /**
     * -1 means no entry is chosen. Otherwise this is an index into the list from getEntries.
     */
    public int displayMode;
    private static Command closeCommand = null;
    private static Command homeCommand = null;
    public static boolean debugMode;

    /**
     * One dispatcher for every screen. It chooses first by the displayable that sent the command
     * and then by the command itself. Paths that do not return end in refresh().
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // the command that follows a back on the right soft key is swallowed
        if (historyOpen)
        {
            // The flag is cleared here, so exactly one command is swallowed.
            historyOpen = false;
            return;
        }
        // Setting the flag does not return, so this command is still handled. Only the one after
        // it is dropped.
        if (RecordUtil.backOnRightSoft && command == commands[4] && scrollOffset == -7)
        {
            historyOpen = true;
        }
        // In soft key mode 2, closeCommand and homeCommand stand for whatever left and right
        // commands are currently set. They must be remapped before any comparison below.
        if (RecordUtil.softKeyMode == 2 && command == closeCommand && leftCommand != null)
        {
            command = leftCommand;
        }
        else if (RecordUtil.softKeyMode == 2 && command == homeCommand && rightCommand != null)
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
        callPendingFlag = false;
        busy2 = false;
        holdFired = false;
        // loader is null when there is no tab or no page. id is then 0, which matches none of the
        // ids tested below.
        PageLoader loader = currentPage != null ? currentPage.page : null;
        int id = loader == null ? 0 : RecordUtil.parseOptionCode(loader.getUrl());
        // While an action runs in the current slot and back is intercepted, back on the canvas
        // only raises PathUtil.backPressed.
        if (displayable == this && overlay == null && backIntercept && command == commands[11]
                && RecordUtil.currentAction[currentPage.currentSlot] != null)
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
                RecordUtil.setCurrentDisplay((Displayable) this);
                bookmarkList = null;
                return;
            }
            if (command == commands[32])
            {
                RecordUtil.setCurrentDisplay((Displayable) this);
                // The list is dropped, so it is built again the next time it is opened.
                bookmarkList = null;
            }
            return;
        }

        if (displayable instanceof List && displayable == menuList)
        {
            int selectedIndex = ((List) displayable).getSelectedIndex();
            if (command == commands[31])
            {
                // -1 means no row is selected. The size check keeps the index within Page.pages.
                if (selectedIndex != -1 && selectedIndex < Page.pages.size() && currentPage2 != null)
                {
                    Page.title = (String) Page.pages.elementAt(selectedIndex);
                    currentPage2.restoreText();
                    removeMenuCommands(currentPage2);
                    addCommands(currentPage2, true);
                    menuList = null;
                    RecordUtil.setCurrentDisplay((Displayable) currentPage2);
                    return;
                }
            }
            else
            {
                if (command == commands[35])
                {
                    if (selectedIndex != -1 && selectedIndex < Page.pages.size())
                    {
                        Page.pages.removeElementAt(selectedIndex);
                    }
                    // showPage runs whether or not an entry was removed.
                    showPage(currentPage2);
                    return;
                }
                if (command == commands[32])
                {
                    menuList = null;
                    RecordUtil.setCurrentDisplay((Displayable) currentPage2);
                }
            }
            return;
        }

        if (displayable instanceof Page)
        {
            Page page = (Page) displayable;
            if (command == commands[18])
            {
                page.clearText();
                // The menu commands are removed and added again, so they match the changed text or
                // clipboard.
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else if (command == commands[19])
            {
                page.restoreText();
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else if (command == commands[20])
            {
                page.insertClipboard(RecordUtil.appendMode);
                removeMenuCommands(page);
                addCommands(page, true);
            }
            else if (command == commands[21])
            {
                page.insertLineBreak(RecordUtil.insertAtCursor);
                // With liveUpdate, the idle task runs at once on this thread instead of waiting
                // for its timer.
                if (RecordUtil.liveUpdate && idleTask != null)
                {
                    idleTask.run();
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
                    showPage(page);
                    return;
                }
                // Without the early return, the shared cancel branch further down runs. There a
                // Page counts as a TextBox, since the address form is cast to TextBox. That branch
                // shows the canvas and clears returnToCanvas.
                if (command == commands[11])
                {
                    page.restoreText();
                    if (currentPage.returnToCanvas)
                    {
                        currentPage.returnToCanvas = false;
                        RecordUtil.setCurrentDisplay((Displayable) this);
                        return;
                    }
                    currentPage2 = null;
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
                        String title = RecordUtil.getText(274);
                        String message = new StringBuffer(RecordUtil.getText(387)).append(page.fullText().length())
                                .append("\n\n").append(RecordUtil.getText(388)).append(page.lineNumber()).append('/')
                                .append(page.lineCount()).toString();
                        addConditionalCommands(false, currentPage);
                        Alert alert = new Alert(title, message, null, AlertType.INFO);
                        // -2 is Alert.FOREVER, so the alert stays until it is dismissed.
                        alert.setTimeout(-2);
                        showAlert(alert, page);
                        return;
                    }
                    if (command == commands[24])
                    {
                        openSelection(page);
                        return;
                    }
                    if (command == commands[45])
                    {
                        RecordUtil.setCurrentDisplay((Displayable) new MediaScreen(0, RecordUtil.getText(215), page));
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
                        // currentPage2 makes the number box send the chosen line back to this
                        // page.
                        currentPage2 = page;
                        showNumberInput(1, page.lineNumber(), page.lineCount());
                        return;
                    }
                    if (command == commands[36])
                    {
                        if (!RecordUtil.skipSave)
                        {
                            page.saveState();
                        }
                        // The loader is kept in savedLoader while tool 9 works on the copied text.
                        savedLoader = currentPage.page;
                        currentPage.editBuffer = page.content().toCharArray();
                        RecordUtil.openTool(9);
                        return;
                    }
                    if (command == commands[10] && RecordUtil.editorContext != null
                            && page == RecordUtil.editorContext.textPage)
                    {
                        currentPage.formEditing = true;
                        if (!RecordUtil.skipSave)
                        {
                            page.saveState();
                        }
                        // editOffset -1 means the whole buffer is replaced by the page text.
                        if (currentPage.editOffset == -1)
                        {
                            currentPage.editBuffer = page.content().toCharArray();
                        }
                        else
                        {
                            // splice the edited text into the buffer in place of the replaced part
                            String text = page.content();
                            // This is the length of the part being replaced. With replaceToEnd it
                            // runs from editOffset to editEnd(). Otherwise it is maxEditLength
                            // chars, or fewer if the buffer ends sooner. Example: buffer 1000,
                            // offset 900, max 200 gives 100; buffer 5000, offset 900, max 200
                            // gives 200.
                            int replaced = RecordUtil.replaceToEnd ? currentPage.editEnd() - currentPage.editOffset
                                    : currentPage.editBuffer.length > currentPage.editOffset + RecordUtil.maxEditLength
                                            ? RecordUtil.maxEditLength
                                            : currentPage.editBuffer.length - currentPage.editOffset;
                            // New length is old length minus replaced plus inserted text. Example:
                            // 5000 - 200 + 250 = 5050. The three copies fill the head, the new
                            // text and the tail in that order.
                            char[] buffer = new char[currentPage.editBuffer.length - replaced + text.length()];
                            System.arraycopy(currentPage.editBuffer, 0, buffer, 0, currentPage.editOffset);
                            System.arraycopy(text.toCharArray(), 0, buffer, currentPage.editOffset, text.length());
                            System.arraycopy(currentPage.editBuffer, currentPage.editOffset + replaced, buffer,
                                    currentPage.editOffset + text.length(),
                                    currentPage.editBuffer.length - currentPage.editOffset - replaced);
                            currentPage.editBuffer = buffer;
                        }
                        // -1 means the next commit replaces the whole buffer. editCommitted is
                        // read again when a busy action of type 9 is cancelled.
                        currentPage.editOffset = -1;
                        currentPage.editCommitted = true;
                        showMessage(30323);
                        RecordUtil.setCurrentDisplay((Displayable) this);
                        return;
                    }
                }
            }
        }
        else if (displayable == inputBox)
        {
            if (currentPage2 != null)
            {
                if (command == commands[10])
                {
                    // Empty or non-numeric input goes to line 1.
                    currentPage2.gotoLine(RecordUtil.parseIntOrDefault(inputBox.getString(), 1));
                }
                inputBox = null;
                RecordUtil.setCurrentDisplay((Displayable) currentPage2);
                return;
            }
            if (command == commands[10])
            {
                // The entered number, defaulting to 1, is joined to the option key with a "\0"
                // separator.
                RecordUtil.currentAction[currentPage.currentSlot].setInput(RecordUtil.joinParts(
                        RecordUtil.buildOptionKey(29798), "\0",
                        String.valueOf(RecordUtil.parseIntOrDefault(inputBox.getString(), 1))));
            }
            inputBox = null;
            RecordUtil.setCurrentDisplay((Displayable) this);
            return;
        }

        if (command == commands[42] && hasScrollFlag())
        {
            if (RecordUtil.mediaPlayer.isPaused())
            {
                RecordUtil.mediaPlayer.resume();
                return;
            }
            RecordUtil.mediaPlayer.stop(true);
            return;
        }
        if (command == commands[43] && hasScrollFlag())
        {
            RecordUtil.mediaPlayer.stop(true);
            return;
        }
        if (command == commands[41])
        {
            currentPage.scrollState = 0;
            if (hasScrollFlag())
            {
                currentPage.reloadPage(false);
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
                    // When the list shows Page.pages, a pick restores that saved text the same way
                    // the menu list does.
                    if (listScreen.items == Page.pages)
                    {
                        Page.title = (String) Page.pages.elementAt(selectedIndex);
                        listScreen.targetPage.restoreText();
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
                    RecordUtil.setCurrentDisplay((Displayable) listScreen.targetPage);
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
                            PageLoader.saveList(null, listScreen.storeName, listScreen.items);
                        }
                    }
                    catch (Exception e) {}
                    ScreenFactory.selectAfterDelete(listScreen, selectedIndex);
                }
                return;
            }
            if (command == commands[32])
            {
                RecordUtil.setCurrentDisplay((Displayable) ((ScreenFactory) displayable).targetPage);
                return;
            }
        }

        if (command == commands[14])
        {
            // The casts require this command to be attached only to a Page.
            Vector history = ((Page) displayable).inputType == 2 ? RecordUtil.serverList : RecordUtil.addressHistory;
            int index = history.size();
            // The search runs from the end. index ends at -1 when no entry equals the current
            // text.
            while (--index >= 0 && !history.elementAt(index).equals(((Page) displayable).getString())) {}
            ScreenFactory.showList(6, history, (Page) displayable, ((Page) displayable).inputType == 2 ? "srv" : "eu",
                    false, index, false, false, this);
        }
        else if (command == commands[23])
        {
            ScreenFactory.showList(496, Page.pages, (Page) displayable, null, true, -1, false, true, this);
        }
        else if (command != commands[0] && command != commands[2])
        {
            if (command == commands[1])
            {
                // Key 8 goes to the first target that exists: the canvas in key mode, then the
                // open menu, then the current tab.
                if (RecordUtil.keyMode)
                {
                    keyAction(8, 0);
                }
                else if (fallbackPage != null)
                {
                    fallbackPage.handleKey(8, 0);
                }
                else if (loader != null)
                {
                    currentPage.handleKey(8, 0);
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
                            // A plain reset is used only when the tab is neither wrapped nor
                            // marked busy. Otherwise the page is reloaded.
                            if (!isWrapped() && !hasBusyTabFlag())
                            {
                                resetPage();
                            }
                            else
                            {
                                currentPage.reloadPage(false);
                            }
                        }
                        else if (loader.actionCode == 2)
                        {
                            refreshTab(true, currentPage);
                            RecordUtil.currentAction[currentPage.currentSlot].confirm();
                        }
                        else if (loader.actionCode == 3)
                        {
                            refreshTab(true, currentPage);
                            RecordUtil.mediaPlayer.confirm();
                        }
                        else if (loader.actionCode == 4)
                        {
                            refreshTab(true, currentPage);
                            RecordUtil.removeFile(selectedEntry);
                            showMessage(45058);
                        }
                        else if (loader.actionCode == 11)
                        {
                            if (displayMode != -1)
                            {
                                // When bookmarks are not synced, the entry is removed from the
                                // local list by position. Otherwise it is removed from the
                                // bookmark manager by link id. Both paths end with displayMode
                                // back at -1.
                                if (!RecordUtil.bookmarksSynced)
                                {
                                    refreshTab(true, currentPage);
                                    Vector entries;
                                    if ((entries = getEntries(currentPage)) != null && displayMode > -1
                                            && displayMode < entries.size())
                                    {
                                        entries.removeElementAt(displayMode);
                                    }
                                    currentPage.reloadPage(false);
                                    displayMode = -1;
                                    return;
                                }
                                if (bookmarkManager != null && loader.linkId != null)
                                {
                                    refreshTab(true, currentPage);
                                    bookmarkManager.entries
                                            .removeElement(bookmarkManager.find(PathUtil.resolveId(loader.linkId)));
                                    bookmarkManager.remove(PathUtil.resolveId(loader.linkId));
                                    closeOtherPages();
                                    currentPage.reloadPage(false);
                                    displayMode = -1;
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
                                if (!bookmarkManager.hasMore && loader.linkId != null)
                                {
                                    bookmarkManager.select(loader.linkId);
                                }
                                refreshTab(true, currentPage);
                                while (!bookmarkManager.selection.isEmpty())
                                {
                                    String entry;
                                    if ((entry = (String) bookmarkManager.selection.firstElement()) != null)
                                    {
                                        // numbered entries carry an "n." prefix
                                        if (Character.isDigit(entry.charAt(0)))
                                        {
                                            entry = entry.substring(entry.indexOf('.') + 1);
                                        }
                                        bookmarkManager.entries.removeElement(bookmarkManager.find(entry));
                                        bookmarkManager.remove(entry);
                                        bookmarkManager.selection.removeElementAt(0);
                                    }
                                    closeOtherPages();
                                }
                                // This is always false here, since the loop only ends on an empty
                                // selection.
                                bookmarkManager.hasMore = !bookmarkManager.selection.isEmpty();
                                currentPage.reloadPage(false);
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
                                    if (RecordUtil.addressHistory != null)
                                    {
                                        RecordUtil.addressHistory.removeAllElements();
                                    }
                                    RecordUtil.deleteStore("eu");
                                }
                                if (RecordUtil.storageMode == 4)
                                {
                                    RmsFileConnection.closeAll();
                                }
                                if (RecordUtil.bookmarksEnabled && RecordUtil.bookmarksSynced && bookmarkManager != null)
                                {
                                    bookmarkManager.save(true);
                                    RecordUtil.saveBookmarks();
                                }
                                handleCommand(RecordUtil.homeUrl, null, null);
                            }
                            else if (loader.actionCode != 6 && loader.actionCode != 10)
                            {
                                if (loader.actionCode == 7)
                                {
                                    refreshTab(true, currentPage);
                                    RecordUtil.savedPages.removeElementAt(selectedEntry);
                                    RecordUtil.settingsDirty = true;
                                    // The settings are written at once, so the removed saved page
                                    // does not return.
                                    RecordUtil.saveSettings((DataOutputStream) null);
                                    showMessage(61446);
                                }
                                else if (loader.callPending)
                                {
                                    // pluginData is read before the reload and written back after
                                    // it, so the reload does not lose it.
                                    String pluginData = currentPage.page.pluginData;
                                    if (currentPage != null)
                                    {
                                        currentPage.reloadPage(false);
                                    }
                                    currentPage.page.pluginData = pluginData;
                                    DelayedTask task = new DelayedTask(7);
                                    task.argument = RecordUtil.pluginArgument;
                                    RecordUtil.startTask((Runnable) task);
                                }
                                else if (loader.keepAlive)
                                {
                                    if (currentPage != null)
                                    {
                                        currentPage.reloadPage(false);
                                    }
                                    RecordUtil.setCurrentDisplay(new QueryScreen(this, serviceUrl, searchText, true));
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
                                        addConditionalCommands(false, currentPage);
                                        Settings.listScreen.refresh();
                                        return;
                                    }
                                    if (loader.actionCode == 15)
                                    {
                                        if (RecordUtil.selectedDownload >= 0
                                                && RecordUtil.selectedDownload < Settings.downloads.size())
                                        {
                                            Settings.downloads.removeElementAt(RecordUtil.selectedDownload);
                                            RecordUtil.listDirty = true;
                                        }
                                        showMessage(17466);
                                        return;
                                    }
                                    if (loader.actionCode == 16)
                                    {
                                        Settings.downloads.removeAllElements();
                                        RecordUtil.listDirty = true;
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
                                // one. The entry at selectedEntry is deleted.
                                if (loader.actionCode == 6)
                                {
                                    directory = RecordUtil.localDirectory;
                                }
                                else
                                {
                                    directory = RecordUtil.remoteDirectory;
                                }
                                directory.delete(selectedEntry);
                                showMessage(directory.pageId);
                            }
                        }
                    }
                }
                else if (command == commands[6] && currentPage != null)
                {
                    // loader was read from currentPage.page at the start, so both names here refer
                    // to the same action code.
                    navigating = false;
                    if (currentPage.page != null)
                    {
                        if (currentPage.page.actionCode == 2)
                        {
                            RecordUtil.currentAction[currentPage.currentSlot].cancel();
                        }
                        else if (currentPage.page.actionCode == 3)
                        {
                            RecordUtil.mediaPlayer.cancel(false, false);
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
                                    currentPage.scrollTo(currentPage.page.positionOf(currentPage.savedFocus));
                                }
                            }
                            else if (loader.actionCode == 11)
                            {
                                displayMode = -1;
                                currentPage.reloadPage(false);
                            }
                            else if (loader.actionCode == 12)
                            {
                                currentPage.reloadPage(false);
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
                                currentPage.reloadPage(false);
                            }
                            else
                            {
                                Settings.listScreen.refresh();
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
                    if ((item = currentPage.itemAt(currentPage.focusedIndex)) == null)
                    {
                        return;
                    }
                    String action = item.action;
                    // A field named "_s_" is the search field, and its value is remembered in
                    // searchText.
                    if (item.name != null && item.name.equals("_s_"))
                    {
                        searchText = item.value;
                    }
                    String query = RecordUtil.buildQuery(loader.items, item);
                    // An item without its own action is sent to the page's base URL.
                    currentPage.load(action == null ? loader.baseUrl : action, false, true, loader.baseUrl, query, null);
                }
                else if (command == commands[3] && currentPage != null)
                {
                    // Stop is ignored while loading is locked. The cleanup after the three
                    // branches runs on each of them, including the confirm prompt.
                    if (!loadingLocked)
                    {
                        if (RecordUtil.confirmStop)
                        {
                            RecordUtil.pendingAction = 3;
                            RecordUtil.showConfirm(RecordUtil.screens);
                        }
                        else if (RecordUtil.parseOptionCode(currentPage.page.getUrl()) == 17462)
                        {
                            if (RequestTask.current != null)
                            {
                                // The running request is marked idle with no start time before
                                // returning to the list.
                                RequestTask.current.state = 0;
                                ((RequestTask) RequestTask.current).startTime = -1L;
                            }
                            Settings.returnToList();
                        }
                        else
                        {
                            if (currentPage.selecting)
                            {
                                currentPage.setSelecting(false);
                            }
                            currentPage.stopLoading(false);
                        }
                        loadingActive = false;
                        processCommand(false);
                        stopAnimation();
                        resetTransitions();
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
                            if (loader != null && currentPage != null && !hasSelection && !bookmarked && !pickerActive)
                            {
                                RecordUtil.lastLink = null;
                                int code = currentPage.page != null ? RecordUtil.parseOptionCode(currentPage.page.getUrl())
                                        : -1;
                                // Leaving a directory listing drops its selection.
                                if (currentPage.page != null && currentPage.page.localBrowse
                                        && RecordUtil.localDirectory != null)
                                {
                                    RecordUtil.localDirectory.selecting = false;
                                    RecordUtil.localDirectory.selectedIndex = -1;
                                }
                                if (currentPage.page != null && currentPage.page.remoteBrowse
                                        && RecordUtil.remoteDirectory != null)
                                {
                                    RecordUtil.remoteDirectory.selecting = false;
                                    RecordUtil.remoteDirectory.selectedIndex = -1;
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
                                    currentPage.scrollState = 0;
                                    // The settings list screen is kept only while a transfer is
                                    // running.
                                    if (!isTransferring())
                                    {
                                        Settings.listScreen = null;
                                    }
                                }
                                if (PageLoader.settingsChanged)
                                {
                                    PageLoader.settingsChanged = false;
                                    // Switching the commands off and on again puts back the soft
                                    // keys after a settings change.
                                    setCommandsVisible(false);
                                    setCommandsVisible(true);
                                    refreshLayout();
                                }
                                // Code 117 drops the menu model and both of its caches.
                                if (code == 117)
                                {
                                    CameraCapture.reset();
                                    cachedLines = null;
                                    RecordUtil.menuCache[2] = null;
                                    if (menu != null)
                                    {
                                        menu.dispose();
                                        menu = null;
                                    }
                                    RecordUtil.setCurrentDisplay((Displayable) this);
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
                                    currentPage.reloadPage(false);
                                }
                                else
                                {
                                    openStartPage();
                                }
                            }
                            else if (pickerActive)
                            {
                                busy2 = false;
                                callPendingFlag = false;
                                // Backing out of the picker discards the picked value.
                                pickerHigh = -1;
                                pickerLow = -1;
                                closeOverlay();
                            }
                            else if (!hasSelection && !bookmarked)
                            {
                                RecordUtil.setCurrentDisplay((Displayable) this);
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
                                if (RecordUtil.liveUpdate && idleTask != null)
                                {
                                    idleTask.run();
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
                                Page.title = RecordUtil.joinParts(alertTitle, "\n", alertText);
                                closeOverlay();
                            }
                            else
                            {
                                addConditionalCommands(false, currentPage);
                                if (isBusy())
                                {
                                    Page.title = RecordUtil.concat(
                                            RecordUtil.currentAction[currentPage.currentSlot].getTitle(),
                                            RecordUtil.currentAction[currentPage.currentSlot].message);
                                }
                                else if (hasScrollFlag())
                                {
                                    Page.title = RecordUtil.concat(RecordUtil.mediaTitlePrefix,
                                            RecordUtil.mediaPlayer.title);
                                }
                                else
                                {
                                    Page.title = currentPage.page.pageTitle;
                                }
                            }
                            Page.copy(Page.title, RecordUtil.appendMode);
                        }
                        else
                        {
                            if (command == commands[44])
                            {
                                ((TextBox) displayable).setString(RecordUtil.concat(RecordUtil.getText(332), "..."));
                                currentPage.readingCookies = true;
                                String url;
                                int slash = (url = RecordUtil.resolveUrl(PageLoader.stripParam(
                                        RecordUtil.buildQuery(currentPage.page.items, null), "U"), true, false))
                                        .indexOf('/', UrlUtil.hasScheme(url) ? 7 : 0);
                                // This loads a javascript: URL that writes document.cookie into an
                                // input field named cookie, resolved against the page's base.
                                // readingCookies marks the tab for that load.
                                currentPage.load(
                                        "javascript:document.write(\"<input type='text' name='cookie' value='\")+document.write(document.cookie)+document.write(\"'>\")",
                                        true, false,
                                        RecordUtil.normalizeUrl(url.substring(0, slash != -1 ? slash + 1 : url.length())),
                                        null, null);
                                return;
                            }
                            // Dialog results are yes 0, OK 1, no 2 and cancel 3.
                            if (command == yesCommand)
                            {
                                onDialogResult(0);
                                return;
                            }
                            if (command == okCommand)
                            {
                                if (displayable instanceof TextBox)
                                {
                                    enteredPassword = ((TextBox) displayable).getString();
                                    // On the unlock prompt, only a matching password unlocks. The
                                    // canvas is shown either way.
                                    if (unlockPending && RecordUtil.unlockRequired)
                                    {
                                        if (enteredPassword != null && enteredPassword.equals(RecordUtil.password))
                                        {
                                            unlock();
                                        }
                                        RecordUtil.setCurrentDisplay((Displayable) this);
                                        return;
                                    }
                                    // At startup lock, a wrong or missing password exits the app.
                                    if (RecordUtil.startupLock)
                                    {
                                        if (enteredPassword != null && enteredPassword.equals(RecordUtil.password))
                                        {
                                            RecordUtil.setCurrentDisplay((Displayable) this);
                                            return;
                                        }
                                        exitApp();
                                        return;
                                    }
                                }
                                onDialogResult(1);
                                return;
                            }
                            if (command == noCommand)
                            {
                                onDialogResult(2);
                                return;
                            }
                            if (command == cancelCommand)
                            {
                                // Cancel on the unlock prompt returns to the canvas still locked.
                                if (displayable instanceof TextBox && unlockPending && RecordUtil.unlockRequired)
                                {
                                    RecordUtil.setCurrentDisplay((Displayable) this);
                                    return;
                                }
                                onDialogResult(3);
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (overlay != null)
                        {
                            if (pickerActive && pickerChanged)
                            {
                                pickerHigh = (short) pickerHigh;
                                pickerLow = (short) pickerLow;
                                // The two halves are packed into one int, high in the upper 16
                                // bits. Example: high 2, low 5 gives 0x20005 = 131077.
                                int value = pickerHigh << 16 | pickerLow;
                                String link;
                                if (currentPage.editedItem != null
                                        && (link = currentPage.page.linkAt(currentPage.focusedIndex)).startsWith("fcb://"))
                                {
                                    StringBuffer buffer = new StringBuffer();
                                    int index = currentPage.editedItem.optionValues.length;
                                    // clear every other option that already holds this value
                                    while (--index >= 0)
                                    {
                                        // A value may be held by only one option. Any other option
                                        // holding it is reset to 0 and relabelled.
                                        if (Integer.parseInt(currentPage.editedItem.optionValues[index]) == value)
                                        {
                                            currentPage.editedItem.optionLabels[index] = buffer.append(index + 1)
                                                    .append(':')
                                                    .append(RecordUtil.getText(
                                                            RecordUtil.labelIds[index + RecordUtil.labelOffset]))
                                                    .append('/').append(RecordUtil.getText(97)).toString();
                                            currentPage.editedItem.optionValues[index] = String.valueOf(0);
                                            buffer.setLength(0);
                                        }
                                    }
                                    int start = link.indexOf("//") + 2;
                                    int lastSlash = link.lastIndexOf('/');
                                    Integer.parseInt(link.substring(start, lastSlash));
                                    int slot;
                                    // CacheSlot 57 stores only the high half of the picked value.
                                    if ((slot = Integer.parseInt(link.substring(lastSlash + 1))) == 57)
                                    {
                                        value = pickerHigh << 16;
                                    }
                                    String[] names = colorNames(value, true);
                                    currentPage.editedItem.optionLabels[slot] = buffer.append(slot + 1).append(':')
                                            .append(RecordUtil.getText(RecordUtil.labelIds[slot + RecordUtil.labelOffset]))
                                            .append('/').append(names[0]).append(names[1]).toString();
                                    currentPage.editedItem.optionValues[slot] = String.valueOf(value);
                                    currentPage.editedItem.update();
                                    // Checked flags go back to the saved state, and then only the
                                    // edited slot is marked.
                                    currentPage.editedItem.checked = currentPage.editedItem.savedChecked;
                                    currentPage.editedItem.checked[slot] = true;
                                    showMessage(118);
                                }
                                pickerHigh = 0;
                                pickerLow = 0;
                            }
                            closeOverlay();
                            return;
                        }
                        if (id == 72)
                        {
                            RecordUtil.startTask((Runnable) new DelayedTask(9));
                        }
                        else if (id == 80)
                        {
                            if (RecordUtil.tabsEnabled && RecordUtil.multiTab)
                            {
                                showMessage(29509);
                            }
                            else
                            {
                                openStartPage();
                            }
                        }
                        else if (loader != null && currentPage.editedItem != null
                                && currentPage.editedItem.savedChecked != null && loader.items != null && id == 118)
                        {
                            // Only a modified item is submitted. Its checked flags become the new
                            // saved state, and the encoded form is cleared along with the change.
                            if (currentPage.editedItem.modified)
                            {
                                MenuItem item = currentPage.editedItem;
                                currentPage.editedItem = null;
                                item.savedChecked = item.checked;
                                item.encoded = null;
                                RecordUtil.submit(item, loader);
                            }
                            currentPage.reloadPage(false);
                        }
                        else if (displayable instanceof Page && currentPage != null)
                        {
                            if (displayable == addressForm)
                            {
                                String address;
                                if (!(address = ((TextBox) displayable).getString().trim()).equals("www.")
                                        && address.length() >= 4)
                                {
                                    if (RecordUtil.addressHistory == null)
                                    {
                                        RecordUtil.addressHistory = new Vector<>();
                                    }
                                    // The history holds at most 31 entries. At 31 the oldest is
                                    // dropped before the new one goes in. An address already
                                    // present is moved to the front instead of being added twice.
                                    if (RecordUtil.addressHistory.size() > 30)
                                    {
                                        RecordUtil.addressHistory.removeElement(RecordUtil.addressHistory.lastElement());
                                    }
                                    if (RecordUtil.addressHistory.contains(address))
                                    {
                                        RecordUtil.addressHistory.removeElement(address);
                                    }
                                    RecordUtil.addressHistory.insertElementAt(address, 0);
                                    RecordUtil.saveHistory();
                                    // The address item is taken once, from the first item of a
                                    // page with an address field.
                                    if (currentPage != null && currentPage.page != null && currentPage.page.hasAddressField
                                            && addressItem == null)
                                    {
                                        addressItem = currentPage.page.items[0];
                                    }
                                    if (addressItem != null)
                                    {
                                        addressItem.value = address;
                                        addressItem.encoded = null;
                                    }
                                    handleCommand(RecordUtil.concat("0/", address), null, null);
                                }
                                // With confirmSaved, a short alert is shown before returning to
                                // the canvas.
                                if (RecordUtil.confirmSaved)
                                {
                                    Alert alert = new Alert(RecordUtil.appName, RecordUtil.getText(22), null,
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
                                    searchText = page.formItem.value;
                                }
                                page.formItem.encoded = null;
                                if (page.formItem.action != null && page.formItem.action.startsWith("search:///"))
                                {
                                    String action = page.formItem.action;
                                    searchItem = page.formItem;
                                    String query = RecordUtil.buildQuery(new MenuItem[]{searchItem}, null);
                                    int engine;
                                    String postData;
                                    // When the action names no engine, the default source is
                                    // posted. Otherwise the engine entry without its first 7 chars
                                    // is posted.
                                    if ((engine = RecordUtil.engineIndex(action)) == -1)
                                    {
                                        postData = RecordUtil.joinParts(query, "&source=", RecordUtil.defaultSource);
                                    }
                                    else
                                    {
                                        postData = RecordUtil.joinParts(query, "&source=",
                                                ((String) RecordUtil.getEntry(engine, 0)).substring(7));
                                    }
                                    currentPage.load("search:///", false, true, null, postData, null);
                                }
                                // With confirmSaved, the submit below is skipped, and delayed task
                                // 4 receives the page after 50 ms.
                                if (RecordUtil.confirmSaved)
                                {
                                    Alert alert = new Alert(RecordUtil.appName, RecordUtil.getText(22), null,
                                            AlertType.INFO);
                                    alert.setTimeout(100);
                                    display.setCurrent(alert, this);
                                    DelayedTask task = new DelayedTask(4);
                                    task.page = page;
                                    timer.schedule(task, 50L);
                                    return;
                                }
                                RecordUtil.submit(page.formItem, loader);
                            }
                        }
                        else if (loader != null && loader.hasForm)
                        {
                            if (id == 117)
                            {
                                // With no menu selection yet, task 15 is started. Otherwise the
                                // selection is posted through the menu item.
                                if (menu != null && menu.selection == null)
                                {
                                    RecordUtil.startTask((Runnable) new DelayedTask(15));
                                }
                                else
                                {
                                    if (menu != null)
                                    {
                                        currentPage.menuItem.data = menu.selection;
                                        currentPage.menuItem.value = RecordUtil.getText(124);
                                        currentPage.menuItem.encoded = null;
                                    }
                                    if (currentPage.menuItem.action != null)
                                    {
                                        currentPage.load(currentPage.menuItem.action, false, true, loader.baseUrl, "",
                                                RecordUtil.buildPostData(new MenuItem[]{currentPage.menuItem}));
                                    }
                                    else
                                    {
                                        currentPage.reloadPage(true);
                                    }
                                    menu = null;
                                    cachedLines = null;
                                    RecordUtil.menuCache[2] = null;
                                }
                            }
                            else
                            {
                                currentPage.reloadPage(true);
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
                    if (currentPage != null && currentPage.editedItem != null)
                    {
                        // Unaccepted option changes are discarded by restoring the saved checked
                        // flags.
                        currentPage.editedItem.checked = currentPage.editedItem.savedChecked;
                        currentPage.editedItem = null;
                    }
                    if (overlay != null)
                    {
                        closeOverlay();
                    }
                    else if (displayable instanceof TextBox)
                    {
                        RecordUtil.setCurrentDisplay((Displayable) this);
                        if (RecordUtil.editorContext != null)
                        {
                            RecordUtil.editorContext.textPage = null;
                        }
                        currentPage.returnToCanvas = false;
                    }
                    else if (displayable instanceof ScreenFactory && ((ScreenFactory) displayable).targetPage != null)
                    {
                        RecordUtil.setCurrentDisplay((Displayable) ((ScreenFactory) displayable).targetPage);
                    }
                    else if (currentPage != null)
                    {
                        int code;
                        // A popup opened from the remote directory puts the previous view back in
                        // its slot and returns to the directory's screen.
                        if ((code = currentPage.page != null ? RecordUtil.parseOptionCode(currentPage.page.getUrl()) : -1) == 53265
                                && RecordUtil.remoteDirectory != null && RecordUtil.remoteDirectory.returnScreen != null)
                        {
                            views[currentPage.viewIndex] = currentPage = popupView.previousView;
                            popupView = null;
                            RecordUtil.setCurrentDisplay((Displayable) RecordUtil.remoteDirectory.returnScreen);
                            RecordUtil.remoteDirectory.returnScreen = null;
                            return;
                        }
                        if (code == 53265 && popupView.previousView != null && popupView.previousView.restoreOnBack)
                        {
                            // restoreOnBack is cleared here, so it applies only to one back.
                            popupView.previousView.restoreOnBack = false;
                            views[currentPage.viewIndex] = currentPage = popupView.previousView;
                            popupView = null;
                            views[currentPage.viewIndex].activate();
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
                            savedLoader = null;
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
                                Settings.open((String) null);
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
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                RecordUtil.actionData[currentPage.currentSlot] = null;
                                return;
                            }
                            if (type == 12)
                            {
                                if (RecordUtil.editorContext != null && RecordUtil.editorContext.returnScreen != null)
                                {
                                    RecordUtil.setCurrentDisplay((Displayable) RecordUtil.editorContext.returnScreen);
                                }
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                currentPage.reloadPage(false);
                                return;
                            }
                            if (type == 13 || type == 14)
                            {
                                currentPage.reloadPage(false);
                                showMessage(53265);
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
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
                                if (RecordUtil.editorContext != null && RecordUtil.editorContext.textPage != null)
                                {
                                    RecordUtil.setCurrentDisplay((Displayable) RecordUtil.editorContext.textPage);
                                }
                                currentPage2 = null;
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                currentPage.reloadPage(false);
                                return;
                            }
                            if (type == 15)
                            {
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                showMessage(29518);
                                return;
                            }
                            if (type == 25)
                            {
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                showMessage(29508);
                                return;
                            }
                            if (type == 26)
                            {
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                showMessage(29508);
                                return;
                            }
                            if (type == 11 || type == 10)
                            {
                                currentPage.reloadPage(false);
                                showMessage(17235);
                                RecordUtil.currentAction[currentPage.currentSlot] = null;
                                RecordUtil.actionData[currentPage.currentSlot] = null;
                                return;
                            }
                            // Any other busy type clears both slot arrays and falls through to the
                            // reload.
                            RecordUtil.currentAction[currentPage.currentSlot] = null;
                            RecordUtil.actionData[currentPage.currentSlot] = null;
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
                                    currentPage.savedFocus = currentPage.focusedIndex >= 0 ? currentPage.focusedIndex
                                            : currentPage.page.focusIndex;
                                    showMessage(521);
                                    return;
                                }
                                resetCurrentTab();
                                return;
                            }
                        }
                        currentPage.reloadPage(false);
                    }
                }
            }
            else
            {
                boolean countHistory = true;
                // feed refreshes do not add a history step
                if (RecordUtil.decodeUrl(loader.getUrl()).startsWith("feed:rf"))
                {
                    // The history step is undone on both counters, and openItem is told not to
                    // count it.
                    currentPage.historyPosition--;
                    currentPage.historyCount--;
                    countHistory = false;
                }
                openItem(loader, false, countHistory);
            }
        }
        else if (!hasSelection && !bookmarked)
        {
            int code = -1;
            if (loader != null)
            {
                code = RecordUtil.parseOptionCode(loader.getUrl());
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
            // hasSelection makes the next command that matches nothing close this menu through the
            // back at the final else.
            hasSelection = true;
            // fallbackPage points at the menu, so commands[1] sends key 8 to the menu rather than
            // to the tab.
            fallbackPage = bookmarked2 = new RecordUtil(isBusyWidth() - RecordUtil.scrollbarWidth, 80, 2,
                    isBusyHeight() - 82 - barHeight, 8, 8, true, activePanelIndex);
            bookmarked2.openMenu(menuId);
            // The right soft key becomes back while the menu is open.
            rightCommand = commands[11];
        }
        else
        {
            // Recursion ends after one level. commands[11] is always handled above, by the back
            // branch or by the shared cancel branch, and never reaches this else. With
            // hasSelection or bookmarked set, that back resets the interaction, and refresh() runs
            // once inside and once here.
            commandAction(commands[11], displayable);
        }
        // This runs after every path that did not return early.
        refresh();
    }
}
