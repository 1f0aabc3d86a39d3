import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public final class BrowserCanvas extends Canvas
        implements Runnable, CommandListener, ItemCommandListener {
    private List menuList;
    public Page appScreen;
    private Image iconImage;
    public DelayedTask menu;
    public Browser browser;
    public MenuItem header;
    public Display display;
    public long eventTime;
    public int mode;
    public RecordUtil currentPage;
    private RecordUtil backPage;
    private RecordUtil forwardPage;
    private RecordUtil activeOverlay;
    public RecordUtil overlay;
    public boolean loading;
    public boolean displayed;
    public boolean closing;
    public int pressedKey;
    public long pressTime;
    public int barHeight;
    public String pendingText;
    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;
    public boolean menuOpen;
    public boolean busy;
    private Image backgroundImage;
    private Image contentBg;
    private Image arrowImage;
    private Image borderImage;
    private Image bookmarkImage;
    private int animationFrame;
    public static boolean initialized;
    public static BrowserCanvas instance;
    public RecordUtil[] views;
    public static boolean firstRun = true;
    public static boolean restarting;
    public boolean active;
    public int pageIndex = 1;
    private int pageTotal = 1;
    /** Visited pages, each stored as {url, original url}. */
    private Vector visitedHistory;
    private boolean keepCurrentPage;
    private boolean offlineRefresh;
    public long holdStartTime;
    public boolean suspended;
    public DelayedTask contentTask;
    public int rightCommandType = RecordUtil.deviceType != 1 && !RecordUtil.reverseSoftKeys ? 4 : 2;
    public static int[] activeGradient;
    public static int[] inactiveGradient;
    private boolean altLayout = false;
    private Alert alert;
    private Command alertFirstCommand;
    private Command alertSecondCommand;
    private Command alertThirdCommand;
    private Command alertFourthCommand;
    private static boolean constructed;
    public PageLoader pendingLoader;
    public BookmarkManager bookmarkManager;
    private static Command leftSoftCommand = null;
    private static Command rightSoftCommand = null;
    public static boolean settingsDateMode;

    /**
     * Looks up a saved page of the given view by its url, falling back to the
     * original url when no url is given.
     */
    public final PageLoader findSavedPage(RecordUtil view, String url, String originalUrl, boolean restore) {
        // Special urls are never looked up among saved pages.
        if (RecordUtil.specialUrlCode(url) != -1) {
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
        if (RecordUtil.normalizeUrls) {
            url = RecordUtil.normalizeUrl(url, true);
            originalUrl = RecordUtil.normalizeUrl(originalUrl, true);
        }
        if (RecordUtil.snapshotMode) {
            String wantedUrl = url;
            RecordUtil targetView = view;
            BrowserCanvas canvas = this;
            PageLoader loader = null;
            if (!RecordUtil.persistentSnapshots) {
                Vector saved = canvas.getSavedPages(targetView);
                int match = -1;
                for (int i = 0; i < saved.size(); i++) {
                    PageSnapshot snapshot;
                    if ((snapshot = (PageSnapshot) saved.elementAt(i)) != null) {
                        PageSnapshot current = snapshot;
                        String snapshotUrl;
                        if ((snapshotUrl = (String) snapshot.metadata[0]) != null && snapshotUrl.indexOf(35) != -1) {
                            snapshotUrl = snapshotUrl.substring(0, snapshotUrl.indexOf(35));
                        }
                        String resolvedUrl = PageLoader.resolveUrl(snapshotUrl, (String) current.metadata[3]);
                        String snapshotOriginalUrl = (String) snapshot.metadata[4];
                        if (RecordUtil.normalizeUrls) {
                            resolvedUrl = RecordUtil.normalizeUrl(resolvedUrl, true);
                            snapshotOriginalUrl = RecordUtil.normalizeUrl(snapshotOriginalUrl, true);
                        }
                        if (wantedUrl.equals(resolvedUrl)) {
                            match = i;
                            break;
                        }
                        // Matching on the original url alone applies only when no url is given.
                        // The first such entry is kept, but a later exact url match still wins.
                        if (originalUrl.equals(snapshotOriginalUrl) && match == -1 && wantedUrl.length() == 0) {
                            match = i;
                        }
                    }
                }
                if (match != -1) {
                    PageSnapshot chosen = (PageSnapshot) saved.elementAt(match);
                    // The matched position is written to both the snapshot and the new loader, so
                    // later code can find the entry in the saved list again.
                    PageLoader found = loader = canvas.restoreSnapshot(targetView, chosen, restore);
                    chosen.savedIndex = match;
                    found.savedIndex = match;
                }
                return loader;
            }
            // With persistent snapshots the lookup goes to the bookmark store instead of the
            // per-view list. There is no result when no store exists.
            loader = canvas.bookmarkManager != null
                    ? canvas.restoreSnapshot(targetView, canvas.bookmarkManager.findSnapshot(wantedUrl, originalUrl), restore)
                    : null;
            return loader;
        }
        RecordUtil targetView = view;
        BrowserCanvas canvas = this;
        PageLoader loader = null;
        Vector saved;
        int size = (saved = canvas.getSavedPages(targetView)).size();
        for (int i = 0; i < size; i++) {
            PageLoader candidate;
            String candidateUrl = (candidate = (PageLoader) saved.elementAt(i)).getUrl(false);
            String candidateOriginalUrl = candidate.getOriginalUrl();
            if (RecordUtil.normalizeUrls) {
                candidateUrl = RecordUtil.normalizeUrl(candidateUrl, true);
                candidateOriginalUrl = RecordUtil.normalizeUrl(candidateOriginalUrl, true);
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
        if (RecordUtil.snapshotMode) {
            boolean failed = true;
            try {
                showProgress(true, currentPage);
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
                    BookmarkManager store = this.bookmarkManager;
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
                hideProgress(true, currentPage);
                return;
            }
            hideProgress(failed, currentPage);
            return;
        }
        if (index >= 0 && saved != null && index < saved.size()) {
            showLoader((PageLoader) saved.elementAt(index));
        }
    }

    private void showLoader(PageLoader loader) {
        currentPage.loader = loader;
        // The current and target scroll positions are set to the same value, so the restored
        // position applies at once and is not animated.
        currentPage.scrollX = currentPage.targetScrollX = currentPage.loader.scrollX;
        currentPage.scrollY = currentPage.targetScrollY = currentPage.loader.scrollY;
        currentPage.needsLayout = true;
        currentPage.relayout();
    }

    public final synchronized Vector getSavedPages(RecordUtil view) {
        if (view != null && !view.detached) {
            if (RecordUtil.snapshotMode && RecordUtil.persistentSnapshots) {
                return bookmarkManager.entries;
            }
            int length = views.length;
            while (--length >= 0) {
                // Views are matched by viewId rather than by identity, so a different RecordUtil
                // standing for the same view finds the same list.
                if (views[length].viewId == view.viewId) {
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
            snapshot.scrollX = loader.view.targetScrollX;
            snapshot.layoutHeight = loader.layoutHeight;
            snapshot.scrollY = loader.view.targetScrollY;
            snapshot.formValues = loader.formValues;
            snapshot.resources = loader.resources;
            snapshot.resourceKeys = loader.resourceKeys;
            snapshot.resourceOffsets = loader.resourceOffsets;
            snapshot.resourceLengths = loader.resourceLengths;
            snapshot.metadata = loader.metadata;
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
                showProgress(true, currentPage);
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
                    RecordUtil.collectGarbage();
                } finally {
                    // The reader and content buffer are closed even when parsing fails.
                    RecordUtil.closeQuietly(reader);
                    RecordUtil.closeQuietly(loader.contentBuffer);
                }
                loader.restoring = false;
                loader.offline = false;
                view.restoring = false;
                view.restoringIndex = -1;
                hideProgress(failed, currentPage);
                // Saved form values are reused only when the parsed page has the same number of
                // fields. Otherwise the fresh values from parsing stay.
                if (snapshot.formValues != null && loader.formValues.length == snapshot.formValues.length) {
                    loader.formValues = snapshot.formValues;
                }
                loader.view.layoutOffset = snapshot.layoutOffset;
                int scrollX = snapshot.scrollX;
                loader.view.targetScrollX = scrollX;
                loader.view.scrollX = scrollX;
                loader.scrollX = scrollX;
                loader.layoutHeight = snapshot.layoutHeight;
                int scrollY = snapshot.scrollY;
                loader.view.targetScrollY = scrollY;
                loader.view.scrollY = scrollY;
                loader.scrollY = scrollY;
                loader.view.needsLayout = true;
            }
            loader.metadata = snapshot.metadata;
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
            if (visitedHistory != null && !visitedHistory.isEmpty() && item != null) {
                String url = ((PageLoader) item).getUrl(false);
                String originalUrl = ((PageLoader) item).getOriginalUrl();
                int index = visitedHistory.size();
                String[] entry;
                // The scan runs from the newest entry backwards. An entry counts only when both
                // its url and its original url match.
                do {
                    if (--index < 0) {
                        return -1;
                    }
                } while ((entry = (String[]) visitedHistory.elementAt(index)) == null || entry[0] == null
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
        if ((!RecordUtil.snapshotMode || !RecordUtil.persistentSnapshots) && saved != null && !saved.isEmpty()) {
            int i = 0;
            do {
                removed = false;
                if (!isInHistory(saved.elementAt(i))) {
                    if (RecordUtil.snapshotMode) {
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
                            if ((removed = saved.removeElement(snapshot)) && view.restoringIndex != -1) {
                                view.restoringIndex--;
                            }
                        }
                    } else {
                        PageLoader loader;
                        (loader = (PageLoader) saved.elementAt(i)).release();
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
            pendingLoader = null;
        }
        releaseResources();
        return removed;
    }

    /** Removes the current page from the history if present, otherwise adds it. */
    private void toggleHistory() {
        if (currentPage != null && currentPage.loader != null && !currentPage.loader.errorPage) {
            if (visitedHistory == null) {
                visitedHistory = new Vector<>(0);
            }
            int index;
            if ((index = indexInHistory((Object) currentPage.loader)) != -1) {
                visitedHistory.removeElementAt(index);
                return;
            }
            // When the list is full, the oldest entry goes first, so a limit of N keeps at most N
            // pages.
            if (visitedHistory.size() >= RecordUtil.historyLimit) {
                visitedHistory.removeElement(visitedHistory.firstElement());
            }
            if (visitedHistory.size() < RecordUtil.historyLimit) {
                visitedHistory.addElement(new String[]{currentPage.loader.getUrl(false), currentPage.loader.getOriginalUrl()});
            }
        }
    }

    public final boolean removeFromHistory(Object item) {
        boolean removed = false;
        int index;
        // A non-negative index implies visitedHistory is not null, because indexInHistory returns
        // -1 for a missing list.
        if ((index = indexInHistory(item)) != -1) {
            visitedHistory.removeElementAt(index);
            removed = true;
        }
        RecordUtil.collectGarbage();
        return removed;
    }

    public final boolean clearHistory() {
        boolean cleared = false;
        if (visitedHistory != null) {
            visitedHistory.removeAllElements();
            visitedHistory = null;
            cleared = true;
        }
        for (int i = 0; i < views.length; i++) {
            closeView(i);
        }
        views = null;
        RecordUtil.collectGarbage();
        resetViews();
        return cleared;
    }

    private void refreshOtherViews() {
        for (int i = 0; i < views.length; i++) {
            // The condition tests only the current page, so either every other view is refreshed
            // or none is.
            if (views[i] != currentPage && currentPage.loader != null
                    && (RecordUtil.specialUrlCode(currentPage.loader.getLocation()) == 77
                    || RecordUtil.specialUrlCode(currentPage.loader.getLocation()) == 53269)) {
                views[i].refresh(false);
            }
        }
    }

    private void finishClearing() {
        currentPage.selection = 0;
        // In persistent mode, pending bookmark changes are written before the store is reloaded.
        // In other modes the store is simply dropped.
        if (RecordUtil.snapshotMode && RecordUtil.persistentSnapshots) {
            if (bookmarkManager != null && bookmarkManager.dirty) {
                bookmarkManager.flush();
            }
            bookmarkManager.reload(false);
        } else {
            bookmarkManager = null;
        }
        pendingText = null;
        pageIndex = 1;
        pageTotal = 1;
        if (keepCurrentPage) {
            if (pendingLoader != null) {
                currentPage.loader = pendingLoader;
            }
            // The current page is put in the history first so the sweep below keeps it. It is
            // taken out again afterwards when history is not to be kept.
            if (!isInHistory(currentPage.loader)) {
                toggleHistory();
            }
            removeUnvisitedPages(currentPage, true);
            if (!RecordUtil.keepHistory && isInHistory(currentPage.loader)) {
                toggleHistory();
            }
            // The page history shrinks to a leading null plus the current entry at index 1.
            Object current = currentPage.history.elementAt(currentPage.historyIndex);
            currentPage.history.removeAllElements();
            currentPage.history.addElement(null);
            currentPage.history.addElement(current);
            currentPage.historyIndex = 1;
            currentPage.historyTop = 1;
            reloadOfflineList();
            String url = currentPage.historyUrl(1);
            hideProgress(false, currentPage);
            if (url != null) {
                currentPage.open(url);
            } else {
                repaint();
            }
        } else {
            removeUnvisitedPages(currentPage, true);
            if (currentPage.history != null) {
                currentPage.history.removeAllElements();
            }
            currentPage.historyIndex = -1;
            currentPage.historyTop = -1;
            reloadOfflineList();
        }
        currentPage.pendingRequest = null;
        offlineRefresh = false;
        if (RecordUtil.connectionType == 4) {
            ConnectionManager.closeAll();
        }
        RecordUtil.lastRequest = null;
        RecordUtil.lastResponse = null;
        RecordUtil.collectGarbage();
        RecordUtil.clearCaches();
        RecordUtil.resetState();
        RecordUtil.collectGarbage();
        // Without keepCurrentPage the start page opens after everything is reset.
        if (!keepCurrentPage) {
            openUrl(RecordUtil.startPage, null, null);
        }
        // keepCurrentPage applies to one clearing only.
        keepCurrentPage = false;
    }

    private void reloadOfflineList() {
        // The offline list is rebuilt only when offlineRefresh was requested.
        if (offlineRefresh && RecordUtil.snapshotMode && RecordUtil.persistentSnapshots
                && bookmarkManager != null && currentPage != null) {
            if (currentPage.history != null) {
                currentPage.history.removeAllElements();
            }
            currentPage.historyIndex = -1;
            currentPage.historyTop = -1;
            bookmarkManager.reload(true);
        }
    }

    private void releaseResources() {
        if (!isCacheLocked()) {
            // The page cache is replaced with an empty one unless it is locked.
            PageLoader.cache = null;
            PageLoader.cache = new PageCache();
        }
        if (!isSettingsActive()) {
            Settings.release();
        }
        BrowserCanvas canvas = this;
        int length = views.length;
        int anyBusy;
        // anyBusy becomes 1 if any view's loader is still busy.
        while (true) {
            if (--length < 0) {
                anyBusy = 0;
                break;
            }
            if (canvas.views[length] != null && canvas.views[length].loader != null
                    && canvas.views[length].loader.busy) {
                anyBusy = 1;
                break;
            }
        }
        // idle requires that no loader is busy, the app is not exiting, resources are not kept,
        // and any media queue is neither busy nor holding items.
        int idle = anyBusy == 0 && !isExiting() && !RecordUtil.keepResources
                && (RecordUtil.mediaQueue == null || RecordUtil.mediaQueue != null
                && !RecordUtil.mediaQueue.isBusy() && RecordUtil.mediaQueue.items.isEmpty()) ? 1 : 0;
        RecordUtil.activePopup = null;
        // Shared images and sprites are freed only when idle and no media or player is active.
        // sharedBuffer needs only the latter.
        if (!isMediaActive() && !isPlayerActive() && idle != 0) {
            RecordUtil.sharedImages[0] = null;
            RecordUtil.sharedImages[1] = null;
        }
        if (!isMediaActive() && !isPlayerActive()) {
            RecordUtil.sharedBuffer = null;
            if (idle != 0) {
                OverlayScreen.cachedData = null;
                RecordUtil.sharedSprites[0] = null;
                RecordUtil.sharedSprites[1] = null;
                RecordUtil.mediaQueue = null;
            }
        }
        // Alert commands are dropped only when the alert is no longer on screen.
        if (alert != null && display.getCurrent() != alert) {
            alertFirstCommand = null;
            alertSecondCommand = null;
            alertThirdCommand = null;
            alertFourthCommand = null;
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
     * without keepCurrentPage and reopens the start page. Store "h" is cleared even without a
     * current page.
     */
    public final void clearAll() {
        if (currentPage != null) {
            if (RecordUtil.pendingItems != null) {
                RecordUtil.pendingItems.removeAllElements();
            }
            if (currentPage.history != null) {
                currentPage.history.removeAllElements();
            }
            currentPage.historyIndex = -1;
            currentPage.historyTop = -1;
            clearHistory();
            keepCurrentPage = false;
            finishClearing();
            RecordUtil.cleared = true;
        }
        RecordUtil.clearStore("h");
    }

    private void installSoftCommands() {
        setFullScreenMode(RecordUtil.fullScreen);
        removeCommand(leftSoftCommand);
        removeCommand(rightSoftCommand);
        // commands[17] and a missing command both get a blank label.
        leftSoftCommand = new CommandButton(leftCommand != null && leftCommand != commands[17] ? leftCommand.getLabel() : " ", 1, 0);
        rightSoftCommand = new CommandButton(rightCommand != null && rightCommand != commands[17] ? rightCommand.getLabel() : " ", rightCommandType, 1);
        addCommand(leftSoftCommand);
        addCommand(rightSoftCommand);
        // The canvas takes the display only when nothing covers it and full-screen mode is off.
        if (!suspended && overlay == null && activeOverlay == null && !RecordUtil.fullScreen && isPageVisible()) {
            display.setCurrent(this);
        }
    }

    public final void updateSoftCommands() {
        // Only soft-key mode 2 uses platform commands. Any other mode removes them and draws full
        // screen.
        if (RecordUtil.softKeyMode != 2) {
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
        if (pressedKey == 65535) {
            labels[0] = "#";
        } else if (pressedKey <= 65534 && pressedKey > 65411) {
            labels[0] = "*";
            if (pressedKey < 65423) {
                labels[0] = "*";
                labels[1] = String.valueOf((char) (65422 - pressedKey + 48));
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

    /** Blends four-byte entries of data with the gradient row that matches the bar height. */
    public final int[] shadeColors(byte[] data, int count, boolean active) {
        int offset = 0;
        // This picks the first gradient row from the bar height, and the row advances every 12
        // colors. For example, barHeight 20 gives base 4, so colors 0 to 11 use row 4 and colors
        // 12 to 23 use row 5.
        int base = barHeight - 12 >> 1;
        int[] colors = new int[count];
        int i = 0;
        while (i < count) {
            int tint = active ? activeGradient[base + i / 12] : inactiveGradient[base + i / 12];
            // Each color takes four bytes of data. The first byte is blended with bytes 1, 2 and
            // 3, using the tint's red, green and blue channel in turn. data must therefore hold at
            // least 4 * count bytes.
            colors[i] = RecordUtil.blend(data[offset] & 0xff, data[offset + 1] & 0xff, tint >> 16 & 0xff) << 16
                    | RecordUtil.blend(data[offset] & 0xff, data[offset + 2] & 0xff, tint >> 8 & 0xff) << 8
                    | RecordUtil.blend(data[offset] & 0xff, data[offset + 3] & 0xff, tint & 0xff);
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
        (date = new Date()).setTime(RecordUtil.currentTime());
        field.setDate(date);
        form.append(field);
        // commands[10] accepts the picked value and commands[11] cancels. Both are handled in
        // commandAction.
        field.addCommand(commands[10]);
        field.addCommand(commands[11]);
        field.setItemCommandListener(instance);
        RecordUtil.setCurrentDisplay(form);
    }

    public final void commandAction(Command command, Item item) {
        if (item instanceof DateField && command == commands[10]) {
            if (settingsDateMode) {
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
                settingsDateMode = false;
                performAction(17458);
                return;
            }
            RecordUtil.selectedDate = ((DateField) item).getDate().getTime();
            currentPage.dateChanged();
        } else {
            // Other commands and items are ignored and leave the display as it is.
            if (!(item instanceof DateField) || command != commands[11]) {
                return;
            }
            if (settingsDateMode) {
                if (Settings.dateEdit) {
                    Settings.dateEnabled = false;
                }
                Settings.datePicking = false;
                Settings.dateEdit = false;
                settingsDateMode = false;
                performAction(17458);
                return;
            }
        }
        // After a page date is picked, or a non-settings pick is cancelled, the display returns to
        // the canvas.
        RecordUtil.setCurrentDisplay((Displayable) instance);
    }
}
