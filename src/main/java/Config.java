import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The remote panel (RecordUtil.ftpPanel): a directory of an FTP server, reached straight from the
 * phone over a socket with the account RecordUtil.ftpAccounts[pendingIndex] ({title, user, port,
 * host, path, password}). Its page is option 61441, built by PageLoader like the file-manager page
 * (title RecordUtil.accountName, one link per row of entries, "../" first, rows in markedNames marked;
 * the loader has isKeyboard and isRemote set, so a fired link comes back as handle(name)). The
 * server is talked to on a worker thread, one request at a time; a download shows its progress
 * through progressView on option 61456 and lands in the local panel's directory.
 */
public final class Config implements Runnable, CommandListener {
    /** True while the panel talks to the server. */
    public static boolean running;

    private static final int OPEN = 0;
    private static final int RENAME = 1;
    private static final int MOVE = 2;
    private static final int DOWNLOAD = 3;

    /** Name of the focused entry. */
    public String focusedName = "";
    /** Names of the marked entries. */
    public Vector markedNames = new Vector(0);
    /** True while markedNames is not empty. */
    public boolean hasMarks;
    /** Names taken by moveSelection for a paste, null when there are none. */
    public Vector selection;
    private String selectionDir;
    /** Rows of the directory: {name, size, "dd.MM.yyyy HH:mm", permissions}. */
    public Vector entries = new Vector(0);
    /** The download progress screen. */
    public ProgressView progressView;
    private String directory;
    private String address;
    private boolean connected;
    private boolean loaded;
    private boolean stopped;
    private boolean openAfter;
    private SocketConnection control;
    private SocketConnection data;
    private InputStream in;
    private OutputStream out;
    private String reply = "";
    private int action;
    private String newName;
    private TextBox input;

    /** Permissions such as "drwxr-xr-x" or "rw-" as octal digits ("755", "6"), the key of sort field 3. */
    public static String keyOf(String permissions) {
        StringBuffer sb = new StringBuffer(3);
        for (int i = permissions.length() % 3; i + 3 <= permissions.length(); i += 3) {
            int digit = 0;
            for (int j = 0; j < 3; j++) {
                if (permissions.charAt(i + j) != '-') {
                    // Positions 0, 1, 2 of a group give 4, 2, 1.
                    digit |= 4 >> j;
                }
            }
            sb.append(digit);
        }
        return sb.toString();
    }

    // ---- state

    public final boolean isActive() {
        // True from the socket's opening, before the login has succeeded; connected says whether
        // it has.
        return this.control != null;
    }

    public final void setFlags(boolean connected, boolean loaded) {
        this.connected = connected;
        this.loaded = loaded;
    }

    /** Another account was chosen: the connection and everything read from it go. */
    public final void reset() {
        close(true);
        clear();
        this.directory = null;
    }

    public final void clear() {
        this.entries = new Vector(0);
        this.markedNames.removeAllElements();
        this.hasMarks = false;
        this.selection = null;
        this.loaded = false;
    }

    /** Stops a running download. */
    public final void stop() {
        this.stopped = true;
        closeData();
    }

    /** Stops a running download; with quit the connection is closed as well. */
    public final void stop(boolean quit) {
        stop();
        if (quit) {
            close(true);
        }
    }

    /** True after a download was stopped, until the next one starts. */
    public final boolean isPaused() {
        return this.stopped && !running;
    }

    /** Starts the download of the focused file again. */
    public final void resume() {
        start(DOWNLOAD);
    }

    public final void close(boolean quit) {
        // QUIT only on an open control connection; a failure is ignored, as the connection is
        // closed in any case.
        if (quit && this.control != null) {
            try {
                send("QUIT");
            } catch (Throwable e) {
            }
        }
        closeData();
        RecordUtil.closeQuietly(this.in);
        RecordUtil.closeQuietly(this.out);
        RecordUtil.closeQuietly(this.control);
        this.control = null;
        this.connected = false;
    }

    private void closeData() {
        RecordUtil.closeQuietly(this.data);
        this.data = null;
    }

    // ---- the panel

    /** Opens the panel; fromStart goes to the account's own directory. */
    public final void openPanel(boolean reconnect, boolean fromStart) {
        if (reconnect) {
            setFlags(false, false);
        }
        if (fromStart) {
            this.directory = null;
            this.loaded = false;
        }
        start(OPEN);
    }

    public final void reload() {
        this.loaded = false;
        start(OPEN);
    }

    private void enter(String dir) {
        this.directory = dir;
        this.focusedName = "";
        this.markedNames.removeAllElements();
        this.hasMarks = false;
        reload();
    }

    public final void goUp() {
        // directory always ends in '/', which is cut before taking its parent; the root "/" has no
        // parent and is left as it is.
        if (this.directory != null && this.directory.length() > 1) {
            enter(PathUtil.directoryOf(this.directory.substring(0, this.directory.length() - 1)));
        }
    }

    public final void goRoot() {
        enter("/");
    }

    /** A fired link of the page: "../" goes up, a folder is entered, a file is downloaded. */
    public final void handle(String name) {
        this.focusedName = name;
        open(true, false);
    }

    /** The focused entry: a folder is entered, a file fetched into the local directory (and opened after). */
    public final void open(boolean fetch, boolean openAfter) {
        takeFocus();
        if (this.focusedName.equals("../")) {
            goUp();
        } else if (!PathUtil.isFile(this.focusedName)) {
            // Folder names from parseLine end in '/', so the joined directory keeps ending in '/'.
            enter(RecordUtil.joinParts(this.directory, this.focusedName));
        } else if (fetch && this.focusedName.length() != 0) {
            this.openAfter = openAfter;
            start(DOWNLOAD);
        }
    }

    private void takeFocus() {
        BrowserCanvas.instance2.updateStatus();
        String link = RecordUtil.getServerUrl(false);
        // Only a link that names an entry replaces focusedName; otherwise the earlier focus stays.
        if (!"http://".equals(link) && PathUtil.isEntryLink(link)) {
            this.focusedName = link;
        }
    }

    public final void sort() {
        RecordUtil.sortEntries(this.entries, 0, this.entries.size(), RecordUtil.ftpSortField, RecordUtil.ftpSortDescending);
        BrowserCanvas.instance2.showMessage(61441);
    }

    public final void toggleMark() {
        takeFocus();
        if (PathUtil.isEntryLink(this.focusedName) && !this.markedNames.removeElement(this.focusedName)) {
            this.markedNames.addElement(this.focusedName);
        }
        this.hasMarks = !this.markedNames.isEmpty();
        BrowserCanvas.instance2.showMessage(61441);
    }

    public final void markAll() {
        this.markedNames.removeAllElements();
        for (int i = 0; i < this.entries.size(); i++) {
            this.markedNames.addElement(((String[]) this.entries.elementAt(i))[0]);
        }
        this.hasMarks = !this.markedNames.isEmpty();
    }

    public final void clearMarks() {
        this.markedNames.removeAllElements();
        this.hasMarks = false;
    }

    /** Takes the marked entries, or the focused one, to be moved by a paste in another directory. */
    public final void moveSelection() {
        Vector v = new Vector(1);
        takeFocus();
        for (int i = 0; i < this.markedNames.size(); i++) {
            v.addElement(this.markedNames.elementAt(i));
        }
        if (v.isEmpty() && PathUtil.isEntryLink(this.focusedName)) {
            v.addElement(this.focusedName);
        }
        if (!v.isEmpty()) {
            this.selection = v;
            this.selectionDir = this.directory;
            clearMarks();
        }
        BrowserCanvas.instance2.showMessage(61441);
    }

    public final void paste() {
        start(MOVE);
    }

    public final void rename() {
        takeFocus();
        if (PathUtil.isEntryLink(this.focusedName)) {
            this.input = PathUtil.askName(RecordUtil.accountName, RecordUtil.stripTrailingSlash(this.focusedName), this);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
        String name = PathUtil.cleanName(this.input.getString());
        this.input = null;
        if (command == BrowserCanvas.commands[10] && name.length() != 0) {
            // A folder's new name gets the trailing '/' that isFile and the listing rows use for
            // folders.
            this.newName = PathUtil.isFile(this.focusedName) ? name : RecordUtil.joinParts(name, "/");
            start(RENAME);
        }
    }

    /** Name, size, date and permissions of the focused entry. */
    public final void showDetails() {
        takeFocus();
        for (int i = 0; i < this.entries.size(); i++) {
            String[] row = (String[]) this.entries.elementAt(i);
            if (row[0].equals(this.focusedName)) {
                // Folder rows have an empty size, so their size line stays empty.
                BrowserCanvas.instance2.showInfo(new StringBuffer(row[0]).append('\n')
                        .append(row[1].length() != 0 ? RecordUtil.formatSize(Long.parseLong(row[1])) : "")
                        .append('\n').append(row[2]).append('\n').append(row[3]).toString());
                return;
            }
        }
    }

    /** The panel's confirmation page (action code 3) was accepted: the last operation runs again. */
    public final void confirm() {
        start(this.action);
    }

    /** Hands the focused entry's ftp address to the phone. */
    public final void openWith() {
        takeFocus();
        try {
            BrowserCanvas.instance2.browser.platformRequest(RecordUtil.joinParts(RecordUtil.accountName, this.focusedName));
        } catch (Exception e) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(39));
        }
    }

    // ---- the worker

    private void start(int action) {
        Vector accounts = RecordUtil.ftpAccounts;
        // pendingIndex is checked here because connect indexes ftpAccounts with it unchecked.
        if (accounts == null || RecordUtil.pendingIndex < 0 || RecordUtil.pendingIndex >= accounts.size()) {
            // no account chosen: the accounts list is where one is chosen
            BrowserCanvas.instance2.showMessage(61446);
            return;
        }
        // One request at a time: the control connection carries one command and reply exchange at
        // a time.
        if (running) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(529));
            return;
        }
        // Set before the thread starts, so a second start made before the worker runs is refused
        // too.
        running = true;
        this.action = action;
        RecordUtil.startThread(this);
    }

    public final void run() {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        canvas.refreshTab(true, canvas.currentPage);
        try {
            // connect also sets directory when none is known, so a first open or a fromStart open
            // always logs in again.
            if (!this.connected || this.directory == null) {
                connect();
            }
            if (this.action == RENAME) {
                renameEntry(RecordUtil.joinParts(this.directory, this.focusedName), RecordUtil.joinParts(this.directory, this.newName));
                this.loaded = false;
            } else if (this.action == MOVE && this.selection != null) {
                for (int i = 0; i < this.selection.size(); i++) {
                    String name = (String) this.selection.elementAt(i);
                    renameEntry(RecordUtil.joinParts(this.selectionDir, name), RecordUtil.joinParts(this.directory, name));
                }
                this.selection = null;
                this.loaded = false;
            } else if (this.action == DOWNLOAD) {
                String target = download();
                // The return skips the listing and the panel page; finally still clears running.
                if (this.openAfter) {
                    canvas.handleCommand(RecordUtil.joinParts("file:///", target), null, null);
                    return;
                }
            }
            if (!this.loaded) {
                list();
            }
        } catch (Throwable t) {
            // A broken connection is opened again by the next request.
            if (t instanceof IOException) {
                close(false);
            }
            canvas.showInfo(RecordUtil.joinParts(RecordUtil.getStringEntry(627), "\n", t.getMessage()));
        } finally {
            running = false;
            canvas.clearTabDirty(true, canvas.currentPage);
        }
        // Not reached when a downloaded file is opened.
        canvas.showMessage(61441);
    }

    private void connect() throws IOException {
        String[] account = (String[]) RecordUtil.ftpAccounts.elementAt(RecordUtil.pendingIndex);
        // A missing or non-numeric port gives 21.
        String port = String.valueOf(RecordUtil.parseIntOrDefault(account[2], 21));
        // A previous socket is dropped without QUIT before the new login.
        close(false);
        this.control = (SocketConnection) Connector.open(RecordUtil.joinParts("socket://", account[3], ":", port));
        this.in = this.control.openInputStream();
        this.out = this.control.openOutputStream();
        // The server's greeting must be 2xx.
        expect(readReply(), 2);
        int code = command(RecordUtil.joinParts("USER ", account[1].length() != 0 ? account[1] : "anonymous"));
        // 331 asks for the password; a server that logs in with 230 gets no PASS, and any other
        // code fails below.
        if (code == 331) {
            code = command(RecordUtil.joinParts("PASS ", account[5]));
        }
        expect(code, 2);
        // Binary mode, so the bytes of a download arrive unchanged.
        expect(command("TYPE I"), 2);
        this.connected = true;
        if (this.directory == null) {
            // The account's path is made to start and end with '/': "pub" gives "/pub/" and an
            // empty path "/".
            this.directory = RecordUtil.endsWithChar(account[4], '/') ? account[4] : RecordUtil.joinParts(account[4], "/");
            if (!RecordUtil.startsWithChar(this.directory, '/')) {
                this.directory = RecordUtil.joinParts("/", this.directory);
            }
            this.loaded = false;
        }
        // The address shown as the panel title carries the user but never the password.
        this.address = RecordUtil.joinParts("ftp://", account[1].length() != 0 ? RecordUtil.joinParts(account[1], "@") : "",
                account[3], ":", port);
    }

    private void list() throws IOException {
        // The directory is entered again for every listing, so it holds after a reconnect.
        expect(command(RecordUtil.joinParts("CWD ", this.directory)), 2);
        // In passive mode the data socket is opened before the command that uses it.
        openData();
        // LIST first answers 1xx; its final 2xx comes after the listing has been sent.
        expect(command("LIST"), 1);
        Vector rows = new Vector(0);
        InputStream listing = this.data.openInputStream();
        String line;
        while ((line = readLine(listing)) != null) {
            String[] row = parseLine(line);
            if (row != null) {
                rows.addElement(row);
            }
        }
        // The data socket is closed before the final reply is read, as the server sends that reply
        // after the transfer ends.
        closeData();
        expect(readReply(), 2);
        RecordUtil.sortEntries(rows, 0, rows.size(), RecordUtil.ftpSortField, RecordUtil.ftpSortDescending);
        this.entries = rows;
        this.loaded = true;
        // The title changes only once the listing has succeeded.
        RecordUtil.accountName = RecordUtil.joinParts(this.address, this.directory);
    }

    private void renameEntry(String from, String to) throws IOException {
        expect(command(RecordUtil.joinParts("RNFR ", RecordUtil.stripTrailingSlash(from))), 3);
        expect(command(RecordUtil.joinParts("RNTO ", RecordUtil.stripTrailingSlash(to))), 2);
    }

    /** Fetches the focused file into the local panel's directory; returns its local path. */
    private String download() throws IOException {
        PathUtil panel = RecordUtil.filePanels[BrowserCanvas.instance2.currentPage.phase];
        long total = 0L;
        for (int i = 0; i < this.entries.size(); i++) {
            String[] row = (String[]) this.entries.elementAt(i);
            if (row[0].equals(this.focusedName)) {
                // Size from the listing; 0 when it is unknown, and the buffer then grows as bytes
                // arrive.
                total = RecordUtil.parseLongOrDefault(row[1], 0L);
            }
        }
        // The file lands in the local panel's directory, so the download fails without one.
        if (panel == null || panel.getBaseDir().length() == 0) {
            throw new IOException(RecordUtil.getStringEntry(123));
        }
        String target = RecordUtil.joinParts(panel.getBaseDir(), this.focusedName);
        if (this.progressView == null) {
            this.progressView = new ProgressView(BrowserCanvas.instance2.currentPage);
        }
        this.progressView.singleTransfer = true;
        this.progressView.startTime = System.currentTimeMillis();
        this.progressView.showProgress();
        this.stopped = false;
        openData();
        expect(command(RecordUtil.joinParts("RETR ", RecordUtil.joinParts(this.directory, this.focusedName))), 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) total);
        byte[] buffer = new byte[1024];
        InputStream input = this.data.openInputStream();
        int n;
        try {
            // stop() sets stopped and closes the data socket from another thread; either ends the
            // loop at the next block, or the read fails.
            while (!this.stopped && (n = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
                this.progressView.updateProgress(false, this.progressView.startTime, total, bytes.size(), true, null);
            }
        } finally {
            closeData();
            // A startTime of 0 marks that no transfer is running.
            this.progressView.startTime = 0L;
        }
        // The transfer's final reply is read even after a stop, keeping the control connection in
        // step for the next command.
        expect(readReply(), 2);
        if (this.stopped) {
            throw new IOException(RecordUtil.getStringEntry(3));
        }
        // The file is written only after the whole transfer, so a stopped or failed download
        // leaves no partial file.
        FileAccess file = RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase];
        file.setPath(target);
        if (!file.writeBytes(bytes.toByteArray())) {
            throw new IOException(target);
        }
        return target;
    }

    // ---- the protocol

    private void send(String line) throws IOException {
        // FTP commands end with CR LF.
        this.out.write(RecordUtil.joinParts(line, "\r\n").getBytes("UTF-8"));
        this.out.flush();
    }

    private int command(String line) throws IOException {
        send(line);
        return readReply();
    }

    /** Reads one reply, every line of a multi-line one, and returns its code. */
    private int readReply() throws IOException {
        String line = readLine(this.in);
        if (line == null || line.length() < 3) {
            // this.reply still holds the previous reply's last line, which becomes the error
            // message.
            throw new IOException(this.reply);
        }
        String code = line.substring(0, 3);
        // A multi-line reply opens with "230-" and ends at the line with the same code followed by
        // a space or nothing: "230-Welcome" through "230 Logged in".
        if (line.length() > 3 && line.charAt(3) == '-') {
            do {
                if ((line = readLine(this.in)) == null) {
                    throw new IOException(this.reply);
                }
            } while (!(line.startsWith(code) && (line.length() == 3 || line.charAt(3) == ' ')));
        }
        // The last line is kept for expect's messages and for the passive-mode address in
        // openData.
        this.reply = line;
        // A code that is not a number gives 0, which expect rejects.
        return RecordUtil.parseIntOrDefault(code, 0);
    }

    /** Fails with the server's words unless the reply code is of the class wanted (1xx, 2xx, 3xx). */
    private void expect(int code, int wanted) throws IOException {
        // Only the class counts: 331 / 100 is 3.
        if (code / 100 != wanted) {
            throw new IOException(this.reply);
        }
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int c;
        // A line ends at LF and CR is dropped, so CR LF and a bare LF read alike; a last line
        // without LF is still returned.
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // null only at the end of the stream with nothing read.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    /** Opens the data connection the server names in its passive-mode reply (h1,h2,h3,h4,p1,p2). */
    private void openData() throws IOException {
        expect(command("PASV"), 2);
        // Skips the three-digit code and the space after it.
        int start = 4;
        while (start < this.reply.length() && !Character.isDigit(this.reply.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < this.reply.length() && (Character.isDigit(this.reply.charAt(end)) || this.reply.charAt(end) == ',')) {
            end++;
        }
        String[] n = RecordUtil.splitString(this.reply.substring(start, end), 0, ',');
        if (n.length != 6) {
            throw new IOException(this.reply);
        }
        this.data = (SocketConnection) Connector.open(new StringBuffer("socket://").append(n[0]).append('.').append(n[1])
                .append('.').append(n[2]).append('.').append(n[3]).append(':')
                .append(Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5])).toString());
    }

    /**
     * One line of a Unix listing ("drwxr-xr-x 2 user group 4096 Jan 31 12:00 name") as a row;
     * null for other lines and for "." and "..".
     */
    private static String[] parseLine(String line) {
        String[] field = new String[8];
        int pos = 0;
        // Eight fields, each after a run of spaces; the name is the rest of the line after the
        // eighth field and one space, so names holding spaces are kept.
        for (int i = 0; i < 8; i++) {
            while (pos < line.length() && line.charAt(pos) == ' ') {
                pos++;
            }
            int start = pos;
            while (pos < line.length() && line.charAt(pos) != ' ') {
                pos++;
            }
            field[i] = line.substring(start, pos);
        }
        // Three letters per month: "Feb" is found at 3, giving 2.
        int month = "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(field[5]) / 3 + 1;
        // Lines without a 10-character mode field and a three-letter month, such as "total 12",
        // give no row.
        if (pos + 1 >= line.length() || field[0].length() != 10 || field[5].length() != 3 || month == 0) {
            return null;
        }
        String name = line.substring(pos + 1);
        if (name.equals(".") || name.equals("..")) {
            return null;
        }
        boolean folder = field[0].charAt(0) == 'd';
        String year = field[7];
        String time = "00:00";
        // Unix listings show a time instead of the year for recent files; the year is then taken
        // as the current one and "9:05" becomes "09:05".
        if (field[7].indexOf(':') != -1) {
            year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            time = field[7].length() == 4 ? RecordUtil.joinParts("0", field[7]) : field[7];
        }
        StringBuffer date = new StringBuffer(16);
        // Day and month are padded to two digits: day 5 of Feb becomes "05.02.".
        date.append(field[6].length() == 1 ? "0" : "").append(field[6]).append('.').append(month < 10 ? "0" : "")
                .append(month).append('.').append(year).append(' ').append(time);
        // Folder rows get a trailing '/' and an empty size; isFile and showDetails depend on both.
        return new String[] {folder ? RecordUtil.joinParts(name, "/") : name, folder ? "" : field[4], date.toString(), field[0]};
    }
}
