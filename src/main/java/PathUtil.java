import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The file-manager panel of one phase (RecordUtil.filePanels[phase], two panels), and the path
 * helpers the storage backends use. The panel reads and changes its directory only through the
 * phase's backend RecordUtil.fileBackends[phase]. Its page is option 26189, which PageLoader builds
 * from this panel as it builds the bookmark list from DirectoryModel: the title is getBaseDir(),
 * one link per row of entries (the entry name, folders ending in '/', and "../" first unless the
 * roots are listed), rows whose name is in markedNames marked, page number page; the page's loader
 * has isColorPage and forceDisplay set, so a fired link comes back as followLink(name, true).
 * Everything that touches the backend runs on a worker thread, one at a time, and ends by listing
 * the directory again and showing the page.
 */
public final class PathUtil implements Runnable, CommandListener {
    /** Names of the marked entries of the directory on show. */
    public static Vector markedNames = new Vector(0);
    /** True while markedNames is not empty. */
    public static boolean hasMarks;
    /** The panel whose operation runs (the last one); the backends report each entry to it. */
    public static PathUtil progress;
    /** Set to stop the running copy, move or delete at its next entry. */
    public static boolean cancelled;
    /** True while an operation runs. */
    public static boolean running;
    /** Set by the canvas when back is pressed while a slot action runs. */
    public static boolean backPressed;
    /**
     * Set by "yes to all" and reset by start, so it never carries into the next operation.
     */
    private static boolean overwriteAll;

    /**
     * Values of action, the work run() does on the worker thread.
     */
    private static final int LIST = 0;
    private static final int COPY = 1;
    private static final int DELETE = 2;
    private static final int MAKE_FOLDER = 3;
    private static final int RENAME = 4;
    private static final int SAVE = 5;

    /** Name of the focused entry. */
    public String focusedName = "";
    /** The focused link, as the canvas read it for the soft key. */
    public String url;
    /** Directory the entries to paste were taken from, null when there is nothing to paste. */
    public String pendingUrl;
    private Vector pendingNames;
    private boolean pendingMove;
    /** File chosen for the bookmark import. */
    public String fileName;
    /** Rows of the directory: {name, size, last modified, attributes}, as RecordUtil.sortEntries takes them. */
    public Vector entries = new Vector(0);
    /** Page of the listing on show, from 1. */
    public int page = 1;
    /**
     * What the panel was opened for (showMessageById): 3 bookmark export, 4 bookmark import,
     * 9 save the tab's text (cellChars, kept by the editor's Tools), 12 save the page's focused or
     * listed image (hoverImage), 16 a file for an upload field, 5 save the page on show
     * (currentAction) as a .oms file, 6 open such a file, 21 the folder of the FTP panel's downloads.
     */
    public int mode = 2;
    public String messageText;
    private String directory = "";
    private final int phase;
    private int action;
    private Vector names;
    private String sourceDir;
    private String targetDir;
    private boolean move;
    private String newName;
    private byte[] saveData;
    private TextBox input;

    public PathUtil() {
        // The phase is fixed when the panel is made; backend() always uses it, never the page on
        // show.
        this.phase = BrowserCanvas.instance2.currentPage.phase;
        // The first panel made is progress until an operation starts.
        if (progress == null) {
            progress = this;
        }
    }

    // ---- paths

    /** True when the path names a file, i.e. does not end with '/'. */
    public static boolean isFile(String path) {
        return !RecordUtil.endsWithChar(path, '/');
    }

    /** Everything up to and including the last '/'; the path itself for a directory, "" without '/'. */
    public static String directoryOf(String path) {
        // For example "a/b/c.txt" and "a/b/" give "a/b/", and "c" gives "".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /** The name with every character a file name cannot hold left out. */
    public static String cleanName(String name) {
        StringBuffer sb = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Control characters and \ / : * ? " < > | are dropped, so "a:b?.txt" gives "ab.txt";
            // a name of only such characters gives "", which callers take as no name.
            if (c >= ' ' && "\\/:*?\"<>|".indexOf(c) == -1) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Sort key of sort field 6: a file's extension before its name; folders keep their name. */
    public static String normalizeName(String name) {
        int dot;
        if (!isFile(name) || (dot = name.lastIndexOf('.')) == -1) {
            return name;
        }
        // For example "photo.jpg" gives "jpg", '\0', "photo.jpg": entries group by extension, and
        // the whole name breaks ties.
        return RecordUtil.joinParts(name.substring(dot + 1), "\0", name);
    }

    /** True when a link of the listing names an entry (not empty, not the parent link). */
    public static boolean isEntryLink(String link) {
        return link != null && link.length() != 0 && !link.equals("../");
    }

    /** A saved-page id without its "n." number. */
    public static String resolveId(String id) {
        // "3.page" gives "page"; a digit-led id without '.' is returned whole, as indexOf gives
        // -1. An empty id throws.
        if (Character.isDigit(id.charAt(0))) {
            return id.substring(id.indexOf('.') + 1);
        }
        return id;
    }

    // ---- the panel on show

    private static PathUtil current() {
        return RecordUtil.filePanels[BrowserCanvas.instance2.currentPage.phase];
    }

    private FileAccess backend() {
        return RecordUtil.fileBackends[this.phase];
    }

    /** The focused link of the page becomes focusedName when it names an entry; otherwise there is none. */
    private void takeFocus() {
        BrowserCanvas.instance2.updateStatus();
        String link = RecordUtil.getServerUrl(false);
        this.focusedName = !"http://".equals(link) && isEntryLink(link) ? link : "";
    }

    /** Before a dialog on the focused entry or the marked ones. */
    public static void prepareEdit() {
        current().takeFocus();
        hasMarks = !markedNames.isEmpty();
    }

    /** Leaving a dialog of the panel forgets the entry it was about. */
    public static void clearFocus() {
        PathUtil panel;
        if (RecordUtil.filePanels != null && (panel = current()) != null) {
            panel.focusedName = "";
        }
    }

    public static void clearList() {
        markedNames.removeAllElements();
        hasMarks = false;
    }

    /** Forgets the entries taken for a paste. */
    public static void undoEdit() {
        PathUtil panel = current();
        panel.pendingUrl = null;
        panel.pendingNames = null;
        BrowserCanvas.instance2.showMessage(26189);
    }

    /** Pastes the entries taken in either panel into the directory on show. */
    public static void pasteAll() {
        PathUtil panel = current();
        // The panel's own pending entries come first, then the other panel's; the other panel may
        // not exist yet.
        PathUtil source = panel.pendingUrl != null ? panel : RecordUtil.filePanels[1 - panel.phase];
        if (source != null && source.pendingUrl != null
                && panel.transfer(source.pendingNames, source.pendingUrl, panel.directory, source.pendingMove)) {
            // The pending entries are dropped only when the transfer started, so a refused paste
            // can be retried.
            source.pendingUrl = null;
        }
    }

    public final String getBaseDir() {
        return this.directory;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.messageText = null;
        BrowserCanvas.instance2.currentPage.fileListMode = mode;
        // the text is taken now: the tab's cellChars go with the next page unless it shows them
        char[] chars = BrowserCanvas.instance2.currentPage.cellChars;
        this.saveData = null;
        if (mode == 9 && chars != null) {
            this.saveData = new byte[RecordUtil.encodeUtf8(chars, 0, chars.length, null, 0, true)];
            RecordUtil.encodeUtf8(chars, 0, chars.length, this.saveData, 0, false);
        }
    }

    public final void setMessageText(String text) {
        this.messageText = text;
    }

    /** Lists the directory again and shows it; keepPage keeps the page number. */
    public final void refresh(boolean keepPage) {
        if (!keepPage) {
            this.page = 1;
        }
        start(LIST);
    }

    private void enter(String dir) {
        this.directory = dir;
        this.focusedName = "";
        clearList();
        refresh(false);
    }

    public final void goUp() {
        if (this.directory.length() != 0) {
            // The trailing '/' is cut before directoryOf, so "a/b/" goes to "a/" and "a/" goes to
            // the roots.
            enter(directoryOf(this.directory.substring(0, this.directory.length() - 1)));
        }
    }

    public final void goRoot() {
        enter("");
    }

    /** A fired link of the page: "../" goes up, a folder is entered, a file is taken or opened. */
    public final void followLink(String name, boolean open) {
        if (name.equals("../")) {
            goUp();
            return;
        }
        if (!isFile(name)) {
            enter(RecordUtil.joinParts(this.directory, name));
            return;
        }
        this.focusedName = name;
        if (!open) {
            return;
        }
        if (this.mode == 4) {
            this.fileName = name;
            RecordUtil.ensureBookmarkTransfer();
            RecordUtil.bookmarkTransfer.startAction(28);
            return;
        }
        RecordUtil view = BrowserCanvas.instance2.currentPage;
        PageLoader form = BrowserCanvas.instance2.currentAction;
        // Without a waiting upload field and its form, the file is opened as a file URL instead.
        if (this.mode == 16 && view.pendingPage != null && form != null) {
            // the upload field (53276) takes the file, and its form page, left for the panel, shows again
            FileAccess file = backend();
            file.setPath(RecordUtil.joinParts(this.directory, name));
            view.pendingPage.data = file.readBytes();
            view.pendingPage.value = name;
            view.pendingPage.cachedLabel = null;
            // The field takes one file; upload mode ends before the form is shown again.
            view.pendingPage = null;
            setMode(2);
            view.cache = form;
            view.navigate(form.getRequestUrl(), false, false, null, null, null);
            return;
        }
        BrowserCanvas.instance2.handleCommand(RecordUtil.joinParts("file:///", this.directory, name), null, null);
    }

    /**
     * The option of the page: in the export mode, export here with icon mode kind; in the import
     * mode, import the file; in the save modes, ask a name and write the text, image or page here.
     */
    public final void runAction(int kind, String link) {
        // Nothing runs while the roots are listed.
        if (this.directory.length() == 0) {
            return;
        }
        RecordUtil.ensureBookmarkTransfer();
        if (this.mode == 3) {
            RecordUtil.bookmarkTransfer.exportMode = kind;
            RecordUtil.bookmarkTransfer.startAction(27);
        } else if (this.mode == 4) {
            takeFocus();
            this.fileName = this.focusedName;
            RecordUtil.bookmarkTransfer.startAction(28);
        } else if (this.mode == 9 && this.saveData != null) {
            ask(SAVE, "text.txt");
        } else if (this.mode == 5 && BrowserCanvas.instance2.currentAction != null && BrowserCanvas.instance2.currentAction.contentBuffer != null) {
            // the reply as it came, which PageLoader.open reads again from the file
            this.saveData = BrowserCanvas.instance2.currentAction.contentBuffer.toByteArray();
            ask(SAVE, RecordUtil.joinParts(cleanName(BrowserCanvas.instance2.currentAction.getLabel(true)), ".oms"));
        } else if (this.mode == 12 && BrowserCanvas.instance2.currentAction != null
                && (this.saveData = BrowserCanvas.instance2.currentAction.imageBytes(RecordUtil.hoverImage)) != null) {
            // A first byte of 0xff is taken as JPEG, anything else as PNG; hoverImage 0 gives
            // "image1".
            ask(SAVE, RecordUtil.joinParts("image", String.valueOf(RecordUtil.hoverImage + 1),
                    this.saveData.length > 1 && (this.saveData[0] & 0xff) == 0xff ? ".jpg" : ".png"));
        } else if (this.mode == 21) {
            // the FTP panel's downloads land in this folder (Config.download): back to that panel
            setMode(2);
            BrowserCanvas.instance2.showMessage(61441);
        }
    }

    /** The export wrote its files: back to plain browsing, with the new files listed. */
    public final void succeed() {
        setMode(2);
        list();
    }

    public final void fail() {
        BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(627));
    }

    /** Goes to the page named after '\0': a number, ">>" for the next or "<<" for the previous. */
    public final void goToPage(String command) {
        String value = command.substring(command.indexOf('\0') + 1);
        if (value.equals(">>")) {
            this.page++;
        } else if (value.equals("<<")) {
            this.page--;
        } else {
            // A value that does not parse keeps the current page; only the lower bound is enforced
            // here.
            this.page = RecordUtil.parseIntOrDefault(value, this.page);
        }
        if (this.page < 1) {
            this.page = 1;
        }
        BrowserCanvas.instance2.showMessage(26189);
    }

    public final void sort() {
        RecordUtil.sortEntries(this.entries, 0, this.entries.size(), RecordUtil.fileSortField, RecordUtil.fileSortDescending);
        BrowserCanvas.instance2.showMessage(26189);
    }

    // ---- marks

    public final void toggleMark() {
        takeFocus();
        // removeElement is true when the name was marked, so a marked name is unmarked and an
        // unmarked one is marked.
        if (this.focusedName.length() != 0 && !markedNames.removeElement(this.focusedName)) {
            markedNames.addElement(this.focusedName);
        }
        hasMarks = !markedNames.isEmpty();
        BrowserCanvas.instance2.showMessage(26189);
    }

    public final void markAll() {
        // Clearing first makes the flip mark every entry.
        clearList();
        flipMarks();
    }

    public final void markNone() {
        clearList();
        BrowserCanvas.instance2.showMessage(26189);
    }

    public final void invertMarks() {
        flipMarks();
        BrowserCanvas.instance2.showMessage(26189);
    }

    private void flipMarks() {
        // At the roots nothing can be marked.
        if (this.directory.length() != 0) {
            for (int i = 0; i < this.entries.size(); i++) {
                String name = ((String[]) this.entries.elementAt(i))[0];
                if (!markedNames.removeElement(name)) {
                    markedNames.addElement(name);
                }
            }
        }
        hasMarks = !markedNames.isEmpty();
    }

    /** The marked entries, or the focused one. */
    private Vector selected() {
        // The names are copied, so clearing markedNames later leaves a taken selection intact.
        Vector v = new Vector(1);
        if (!markedNames.isEmpty()) {
            for (int i = 0; i < markedNames.size(); i++) {
                v.addElement(markedNames.elementAt(i));
            }
        } else {
            takeFocus();
            if (this.focusedName.length() != 0) {
                v.addElement(this.focusedName);
            }
        }
        return v;
    }

    // ---- operations

    /** toOther: copy the selection into the other panel's directory now; otherwise keep it for paste. */
    public final void copySelection(boolean toOther) {
        take(toOther, false);
    }

    public final void moveSelection(boolean toOther) {
        take(toOther, true);
    }

    private void take(boolean toOther, boolean move) {
        Vector v = selected();
        PathUtil other = RecordUtil.filePanels[1 - this.phase];
        if (v.isEmpty() || this.directory.length() == 0) {
            return;
        }
        // The selection goes straight over only when the other panel exists and is inside a
        // directory; otherwise it waits for a paste.
        if (toOther && other != null && other.directory.length() != 0) {
            transfer(v, this.directory, other.directory, move);
            return;
        }
        this.pendingNames = v;
        this.pendingUrl = this.directory;
        this.pendingMove = move;
        clearList();
        BrowserCanvas.instance2.showMessage(26189);
    }

    public final void paste() {
        if (this.pendingUrl != null && transfer(this.pendingNames, this.pendingUrl, this.directory, this.pendingMove)) {
            this.pendingUrl = null;
        }
    }

    /** Starts the copy or move; false when there is nowhere to put it or another operation runs. */
    private boolean transfer(Vector names, String from, String to, boolean move) {
        // An empty target is the roots; a target equal to the source would copy entries onto
        // themselves.
        if (to.length() == 0 || from.equals(to)) {
            return false;
        }
        if (running) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(529));
            return false;
        }
        this.names = names;
        this.sourceDir = from;
        this.targetDir = to;
        this.move = move;
        start(COPY);
        return true;
    }

    public final void deleteSelected() {
        this.names = selected();
        if (!this.names.isEmpty() && this.directory.length() != 0) {
            start(DELETE);
        }
    }

    public final void createFolder() {
        if (this.directory.length() != 0) {
            ask(MAKE_FOLDER, "");
        }
    }

    public final void rename() {
        if (this.directory.length() != 0 && this.focusedName.length() != 0) {
            ask(RENAME, RecordUtil.stripTrailingSlash(this.focusedName));
        }
    }

    /** The name sent from the rename page (53262) for the entry it was opened on. */
    public final void rename(String name) {
        // The entry is the one stored in RecordUtil.defaults for this phase, not the current
        // focus.
        this.focusedName = RecordUtil.nullToEmpty(RecordUtil.defaults[this.phase]);
        this.newName = cleanName(name);
        if (this.directory.length() != 0 && this.focusedName.length() != 0 && this.newName.length() != 0) {
            start(RENAME);
        } else {
            cancel();
        }
    }

    /** The dialog of the focused entry. */
    public final void edit() {
        if (this.focusedName.length() != 0) {
            BrowserCanvas.instance2.showMessage(53262);
        }
    }

    /** Name, size, date and attributes of the focused entry. */
    public final void showInfo() {
        takeFocus();
        for (int i = 0; i < this.entries.size(); i++) {
            String[] row = (String[]) this.entries.elementAt(i);
            if (row[0].equals(this.focusedName)) {
                StringBuffer sb = new StringBuffer(row[0]);
                if (isFile(row[0])) {
                    sb.append('\n').append(RecordUtil.formatSize(Long.parseLong(row[1])))
                            .append('\n').append(RecordUtil.formatDateTime(Long.parseLong(row[2]), true));
                }
                BrowserCanvas.instance2.showInfo(sb.append('\n').append(row[3]).toString());
                return;
            }
        }
    }

    /** The directory with its number of entries, free space and total size. */
    public final void showProperties() {
        if (this.directory.length() == 0) {
            return;
        }
        FileAccess file = backend();
        file.setPath(this.directory);
        BrowserCanvas.instance2.showInfo(new StringBuffer(this.directory).append('\n').append(this.entries.size())
                .append('\n').append(RecordUtil.formatSize(file.getAvailableSize()))
                .append('\n').append(RecordUtil.formatSize(file.getTotalSize())).toString());
    }

    /** Hands the focused file to the phone. */
    public final void openWith() {
        takeFocus();
        try {
            BrowserCanvas.instance2.browser.platformRequest(RecordUtil.joinParts("file:///", this.directory, this.focusedName));
        } catch (Exception e) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(39));
        }
    }

    /** The panel's confirmation page was accepted: the operation it was prepared for runs. */
    public final void confirm() {
        start(this.action);
    }

    /** The panel's confirmation page was left: the listing is shown again. */
    public final void cancel() {
        BrowserCanvas.instance2.showMessage(26189);
    }

    /** Lists the directory again, keeping the page. */
    public final void reload() {
        refresh(true);
    }

    private void ask(int action, String text) {
        this.action = action;
        this.input = askName(this.directory, text, this);
    }

    /** Shows a box for a name, with OK and Cancel going to listener; the remote panel asks with it too. */
    static TextBox askName(String title, String text, CommandListener listener) {
        TextBox input = new TextBox(title, text, 255, TextField.ANY);
        input.addCommand(BrowserCanvas.commands[10]);
        input.addCommand(BrowserCanvas.commands[11]);
        input.setCommandListener(listener);
        RecordUtil.setCurrentDisplay(input);
        return input;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The canvas comes back on either command; only OK with a name left after cleaning starts
        // the action.
        RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
        String name = cleanName(this.input.getString());
        this.input = null;
        if (command == BrowserCanvas.commands[10] && name.length() != 0) {
            this.newName = name;
            start(this.action);
        }
    }

    private void start(int action) {
        // running is shared by both panels, so only one operation runs at a time.
        if (running) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(529));
            return;
        }
        running = true;
        // Each operation starts uncancelled and asks again about overwrites; the backends report
        // to this panel.
        cancelled = false;
        overwriteAll = false;
        progress = this;
        this.action = action;
        RecordUtil.startThread(this);
    }

    public final void run() {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        FileAccess file = backend();
        canvas.refreshTab(true, canvas.currentPage);
        try {
            if (this.action == COPY) {
                for (int i = 0; i < this.names.size() && !cancelled; i++) {
                    String name = (String) this.names.elementAt(i);
                    String source = RecordUtil.joinParts(this.sourceDir, name);
                    int result = file.copyTo(source, RecordUtil.joinParts(this.targetDir, name), this.move);
                    // A moved folder is deleted only when the move succeeded (result 1).
                    if (result == 1 && this.move && !isFile(source)) {
                        // The backends move what is inside a folder; the emptied folder is left.
                        file.setPath(source);
                        file.deleteFile(false);
                    }
                    // Any result other than 1 or 2 ends the operation and leaves the remaining
                    // entries as they are.
                    if (result != 1 && result != 2) {
                        break;
                    }
                }
            } else if (this.action == DELETE) {
                for (int i = 0; i < this.names.size() && !cancelled; i++) {
                    file.setPath(RecordUtil.joinParts(this.directory, (String) this.names.elementAt(i)));
                    file.deleteFile(true);
                }
            } else if (this.action == MAKE_FOLDER) {
                file.setPath(RecordUtil.joinParts(this.directory, this.newName, "/"));
                file.makeDirectory();
            } else if (this.action == RENAME) {
                // Folder names end in '/', so the new name of a folder gets one too.
                String name = isFile(this.focusedName) ? this.newName : RecordUtil.joinParts(this.newName, "/");
                file.setPath(RecordUtil.joinParts(this.directory, name));
                // a name that exists is refused, as New folder refuses it: the other entry stays
                if (!name.equals(this.focusedName) && file.exists()) {
                    canvas.showInfo(RecordUtil.getStringEntry(627));
                } else {
                    file.setPath(RecordUtil.joinParts(this.directory, this.focusedName));
                    if (file.rename(name)) {
                        // The focus follows the renamed entry.
                        this.focusedName = name;
                    }
                }
            } else if (this.action == SAVE) {
                file.setPath(RecordUtil.joinParts(this.directory, this.newName));
                file.writeBytes(this.saveData);
                setMode(2);
            }
            // A plain listing keeps the marks; any change clears them, because marked names may no
            // longer exist.
            if (this.action != LIST) {
                clearList();
            }
            list();
        } catch (SecurityException e) {
            canvas.showInfo(RecordUtil.getStringEntry(284));
        } catch (Throwable t) {
            canvas.showInfo(RecordUtil.getStringEntry(627));
        } finally {
            // running is cleared even on failure, so a failed operation never blocks the next one.
            running = false;
            canvas.clearTabDirty(true, canvas.currentPage);
        }
        canvas.showMessage(26189);
    }

    /** Reads the directory (the roots when there is none) into entries, sorted as the settings ask. */
    private void list() {
        FileAccess file = backend();
        String[] found;
        if (this.directory.length() == 0) {
            found = file.listRoots();
        } else {
            file.setPath(this.directory);
            found = file.listChildren();
        }
        // A null listing is taken as empty.
        Vector rows = new Vector(found == null ? 0 : found.length);
        for (int i = 0; found != null && i < found.length; i++) {
            // Columns are name, size, last modified and attributes; roots get empty columns, and
            // folders get attributes only.
            String[] row = {found[i], "", "", ""};
            if (this.directory.length() != 0) {
                file.setPath(RecordUtil.joinParts(this.directory, found[i]));
                if (isFile(found[i])) {
                    // Size and date are kept as decimal strings, which showInfo parses back.
                    row[1] = String.valueOf(file.getFileSize());
                    row[2] = String.valueOf(file.lastModified());
                }
                row[3] = new StringBuffer(3).append(file.canRead() ? 'r' : '-').append(file.canWrite() ? 'w' : '-')
                        .append(file.isHidden() ? 'h' : '-').toString();
            }
            rows.addElement(row);
        }
        RecordUtil.sortEntries(rows, 0, rows.size(), RecordUtil.fileSortField, RecordUtil.fileSortDescending);
        this.entries = rows;
    }

    /** Called by the backends before each entry they copy, move or delete. */
    public final void report(String title, String path) {
        BrowserCanvas.instance2.showHint(title, path);
    }

    /**
     * Asked on the copying thread when the target file exists: 1 overwrite, 2 skip it and go on,
     * 3 stop. "Yes to all" overwrites this and every later one of the operation.
     */
    public static int resolveConflict(String sourcePath, long sourceSize, String targetPath, long targetSize) {
        if (overwriteAll) {
            return 1;
        }
        // The question shows the existing target first, then the source, each with its size.
        int answer = BrowserCanvas.instance2.askConfirmation(new StringBuffer(targetPath).append(" (")
                .append(RecordUtil.formatSize(targetSize)).append(")\n").append(sourcePath).append(" (")
                .append(RecordUtil.formatSize(sourceSize)).append(')').toString(), true);
        // askConfirmation gives no 0, yes 1, yes to all 2, cancel 3
        if (answer == 2) {
            overwriteAll = true;
            return 1;
        }
        // "No" becomes 2, which skips this file and goes on; "yes" stays 1 and "cancel" stays 3.
        return answer == 0 ? 2 : answer;
    }

    /** Stops the running operation at its next entry. */
    public static void stopAll() {
        // The loops test the flag before each entry, so the entry in progress still finishes.
        cancelled = true;
    }
}
