import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The transfer manager and its settings. transfers lists the transfers (ListItem), requests the
 * requests they were made from (String[10]: url, form data url-encoded, referrer, file name,
 * compression, image quality, connection mode, folder, and two more slots). Both lists are
 * stored in record "dtasks" by RecordUtil.writeTasks/readTasks, which call writeItem/readItem and
 * writeEntry/readEntry. progressView is the transfer list drawn over the option page 17456.
 */
public final class Settings {
    public static Vector transfers;
    public static Vector requests;
    public static ProgressView progressView;
    public static boolean initialized;

    // The request being prepared: the address and its form data (RecordUtil.applyServerUrl), and
    // the file name and folder of a saved request taken over (apply), null for the default ones.
    public static String serverUrl;
    public static String requestData;
    public static String fileName;
    public static String folder;
    public static int compression;
    public static int imageQuality;
    public static int connectionMode;

    // Set while every transfer is stopped for good, so the stopped ones stay queued.
    public static boolean stopping;

    // Changes not yet written and a write in progress; lastChangeTime (below) is the time of the last
    // change, kept until it is written.
    public static boolean modified;
    public static boolean saving;

    // Options of the transfer list page, set before the page is opened again.
    public static boolean forceRefresh;
    public static boolean startRequest;
    public static boolean clearCache;
    public static boolean resetFlag;
    public static boolean sortByName;
    public static boolean sortByDate;
    public static boolean removeCompleted;
    public static boolean mergeFlag;
    /** When set, openItem keeps the page's transfer state for added entries. */
    public static boolean autoLoad;

    // The date picker on the transfer page 17458 (BrowserCanvas.commandAction(Command, Item)).
    public static long pickedDate;
    public static long storedDate;
    public static boolean dateEdit;
    public static boolean dateEnabled;
    public static boolean datePicking;
    public static ListItem dateTarget;

    // Stored with the main settings (record "m", RecordUtil.readSettings/writeSettings).
    public static int pageSize;
    public static boolean useCompression;
    public static int retryLimit;
    public static String proxyHost = "";
    public static String proxyUser;
    public static String proxyPassword;
    public static int timeoutSecs;
    public static byte encodingMode;
    public static long lastChangeTime;
    public static boolean keepAlive;
    public static int cacheLevel;

    /**
     * Reads both lists from record "dtasks"; a missing record gives empty lists.
     */
    public static void init() {
        RecordUtil.loadAllData();
        initialized = true;
    }

    public static void changed() {
        modified = true;
        lastChangeTime = System.currentTimeMillis();
        RecordUtil.taskListsChanged = true;
    }

    public static void save() {
        saving = true;
        RecordUtil.writeTasks(null);
        modified = false;
        saving = false;
    }

    /**
     * Once everything is written, the time of the last unsaved change is cleared.
     */
    public static void flush() {
        if (!modified) {
            lastChangeTime = 0L;
        }
    }

    /**
     * Queues the request as a new transfer and starts it.
     */
    public static void submit(String[] request) {
        if (!initialized) {
            init();
        }

        ListItem item = new ListItem(request);
        requests.addElement(request);
        transfers.addElement(item);
        changed();
        item.start();
    }

    /**
     * Takes over the values of a stored request, for the transfer page 17458.
     */
    public static void apply(String[] request) {
        serverUrl = request[0];
        requestData = RecordUtil.urlDecode(RecordUtil.nullToEmpty(request[1]));
        fileName = request[3];
        folder = request[7];
        compression = RecordUtil.parseIntOrDefault(request[4], compression);
        imageQuality = RecordUtil.parseIntOrDefault(request[5], imageQuality);
        connectionMode = RecordUtil.parseIntOrDefault(request[6], connectionMode);
    }

    /**
     * The form data of the focused field's form on the current page, "" without one (a link has the focus).
     */
    public static String buildRequest() {
        RecordUtil view = BrowserCanvas.instance2.currentPage;
        MenuItem item;

        if (view == null || view.page == null || view.page.entries == null
                || "%Ucipsrux".indexOf(view.page.byteAt(view.focusOffset)) < 0
                || (item = view.getItem(view.focusOffset)) == null) {
            return "";
        }
        return RecordUtil.joinNames(view.page.entries, item);
    }

    /**
     * The file name in a URL: the last path segment without query or fragment, or the host for
     * "http://host/".
     */
    public static String fileNameOf(String url) {
        int end = url.length();
        int cut;

        if ((cut = url.indexOf('?')) != -1) {
            end = cut;
        }
        if ((cut = url.indexOf('#')) != -1 && cut < end) {
            end = cut;
        }
        if (end > 0 && url.charAt(end - 1) == '/') {
            end--;
        }
        return url.substring(url.lastIndexOf('/', end - 1) + 1, end);
    }

    public static int runningCount() {
        int count = 0;

        for (int i = 0; transfers != null && i < transfers.size(); i++) {
            if (((ListItem) transfers.elementAt(i)).state == ListItem.RUNNING) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number of running transfers for the title line, empty when none runs.
     */
    public static String getFooterText() {
        int count = runningCount();
        return count > 0 ? String.valueOf(count) : "";
    }

    /**
     * Binds the transfer list to the current tab (a new view when attach is set or none exists)
     * and, with resume, starts the transfers still queued, such as those running at the last exit.
     */
    public static void bindView(boolean attach, boolean resume) {
        if (!initialized) {
            init();
        }

        RecordUtil view = BrowserCanvas.instance2.currentPage;
        if (progressView == null || attach && progressView.owner != view) {
            progressView = new ProgressView(view);
        }
        if (resume) {
            setActive(true);
        }
    }

    /**
     * Starts every queued transfer, or stops every running one.
     */
    public static void setActive(boolean active) {
        for (int i = 0; transfers != null && i < transfers.size(); i++) {
            ListItem item = (ListItem) transfers.elementAt(i);

            if (active && item.isQueued()) {
                item.start();
            } else if (!active && item.state == ListItem.RUNNING) {
                item.stop();
            }
        }
    }

    /**
     * Opens the transfer list in the current tab, as code 45109 does; a given URL selects its
     * transfer.
     */
    public static void open(String url) {
        bindView(true, true);
        for (int i = 0; url != null && i < transfers.size(); i++) {
            if (url.equals(((ListItem) transfers.elementAt(i)).url)) {
                select(i);
            }
        }
        progressView.showProgress();
        BrowserCanvas.instance2.repaint();
    }

    public static void returnToList() {
        ListItem.current = null;
        BrowserCanvas.instance2.showMessage(53302);
    }

    public static ListItem selectedItem() {
        if (progressView == null || transfers == null || progressView.selectedIndex < 0
                || progressView.selectedIndex >= transfers.size()) {
            return null;
        }
        return (ListItem) transfers.elementAt(progressView.selectedIndex);
    }

    /**
     * Makes the transfer at index the one the transfer pages show.
     */
    public static void select(int index) {
        if (progressView != null) {
            progressView.selectedIndex = index;
        }
        ListItem.current = index >= 0 && transfers != null && index < transfers.size()
                ? (ListItem) transfers.elementAt(index) : null;
    }

    public static int findIndex(ListItem item) {
        return transfers == null ? -1 : transfers.indexOf(item);
    }

    public static void storeDate() {
        dateTarget.startTime = storedDate;
        changed();
    }

    /**
     * After every transfer was stopped: writes the lists and drops them; init reads them again.
     */
    public static void clearTasks() {
        save();
        transfers = null;
        requests = null;
        initialized = false;
        progressView = null;
        ListItem.current = null;
        stopping = false;
    }

    /**
     * Frees the lists and the view while no transfer runs; they are read again when needed.
     */
    public static void release() {
        if (runningCount() == 0) {
            if (modified) {
                save();
            }
            transfers = null;
            requests = null;
            initialized = false;
            progressView = null;
        }
    }

    public static void writeItem(DataOutputStream out, ListItem item) throws IOException {
        out.writeUTF(item.url);
        out.writeUTF(item.query);
        out.writeUTF(item.referrer);
        out.writeUTF(item.label);
        out.writeUTF(item.path);
        out.writeLong(item.total);
        out.writeLong(item.done);
        out.writeLong(item.startTime);
        out.writeBoolean(item.complete);
        // A transfer running now is read back as queued.
        out.writeBoolean(item.stopped);
        out.writeBoolean(item.state == ListItem.FAILED);
        out.writeUTF(RecordUtil.nullToEmpty(item.error));
    }

    /**
     * The position is not kept: the list order is the record order.
     */
    public static ListItem readItem(DataInputStream in, short index) throws IOException {
        ListItem item = new ListItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
        item.total = in.readLong();
        item.done = in.readLong();
        item.startTime = in.readLong();
        item.complete = in.readBoolean();
        item.stopped = in.readBoolean();
        item.state = in.readBoolean() ? ListItem.FAILED : ListItem.IDLE;
        item.error = in.readUTF();
        return item;
    }

    /**
     * Null strings are written as empty strings.
     */
    public static void writeEntry(DataOutputStream out, String[] entry) throws IOException {
        out.writeInt(entry.length);
        for (int i = 0; i < entry.length; i++) {
            out.writeUTF(RecordUtil.nullToEmpty(entry[i]));
        }
    }

    public static String[] readEntry(DataInputStream in) throws IOException {
        String[] entry = new String[in.readInt()];
        for (int i = 0; i < entry.length; i++) {
            entry[i] = in.readUTF();
        }
        return entry;
    }
}
