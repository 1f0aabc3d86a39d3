import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookmarkManager implements Runnable, CommandListener {

    private final Command okCommand = new Command(RecordUtil.getStringEntry(18), Command.OK, 1);
    private final Command backCommand = new Command(RecordUtil.getStringEntry(1), Command.BACK, 0);
    private final Command nextCommand = new Command(RecordUtil.getStringEntry(325), Command.SCREEN, 0);
    private final Command prevCommand = new Command(RecordUtil.getStringEntry(326), Command.SCREEN, 0);
    private final Command cancelCommand = new Command(RecordUtil.getStringEntry(1), Command.SCREEN, 0);

    private Vector entries;
    private List list;
    public PathUtil owner;
    private int pageOffset;
    private int pageEnd;
    private int totalCount;

    private boolean[] selection;
    private boolean cancelled;
    public int exportMode;
    private short[] fileIndices;
    public static Object lock = new Object();
    private int action;
    private byte errorCount;
    private Thread worker;
    public static boolean mergeImport;

    public BookmarkManager(PathUtil owner) {
        this.owner = owner;
    }

    private Vector parseHtml(char[] chars) {

        if (chars == null || chars.length == 0) {
            return null;
        }

        final int length = chars.length;

        Vector result = new Vector(0);
        Object[] entry = new Object[5];
        StringBuffer url = new StringBuffer(0);
        StringBuffer title = new StringBuffer(0);
        StringBuffer imageSrc = new StringBuffer(0);
        StringBuffer folder = new StringBuffer(0);
        StringBuffer tmp = new StringBuffer(0);

        entry[0] = url.toString();
        entry[1] = title.toString();
        entry[2] = null;
        entry[3] = new Byte((byte) 0);
        entry[4] = folder.toString();

        for (int i = 0; ; ) {

            if (cancelled) return null;
            if (chars[i] == '\n' && url.length() != 0 && title.length() != 0) {

                String folderStr = (String) entry[4];

                if (folderStr.length() == 0) {
                    entry[4] = "/";
                }

                result.addElement(entry);
                title.setLength(0);
                url.setLength(0);
                imageSrc.setLength(0);
                folder.setLength(0);

                entry = new Object[5];
                entry[0] = url.toString();
                entry[1] = title.toString();
                entry[2] = null;
                entry[3] = new Byte((byte) 0);
                entry[4] = folder.toString();
            }

            if (chars[i] == '<') {

                switch (chars[i + 1]) {
                    case 'P':
                    case 'p':
                        if (!matchTag(chars, "ar", i + 2)) {
                            break;
                        }
                        i += 15;
                        while (true) {
                            if (matchTag(chars, "val", i) || chars[i + 3] == '\n') {
                                break;
                            }
                            ++i;
                        }

                        i += 4;

                        while (chars[i] != '"' && chars[i] != '\n') {
                            ++i;
                        }

                        ++i;

                        entry[3] = new Byte((byte) RecordUtil.parseIntOrDefault(String.valueOf(chars[i]), 0));

                        if (chars[i + 1] == ':') {
                            i += 2;

                            while (chars[i] != '\"' && chars[i] != '\n') {
                                folder.append(chars[i]);
                                ++i;
                            }

                            entry[4] = folder.toString();

                        } else {
                            entry[4] = "/";
                        }

                        if (DirectoryModel.isSpecialEntry(entry)) {
                            entry[3] = new Byte((byte) 0);
                        }

                        break;

                    case 'I':
                    case 'i':
                        if (!matchTag(chars, "mg", i + 2)) {
                            break;
                        }

                        while (!matchTag(chars, "src", i) && chars[i + 3] != '\n') {
                            ++i;
                        }

                        while (chars[i] != '\"' && chars[i] != '\n') {
                            ++i;
                        }

                        ++i;

                        while (true) {
                            if (chars[i] == '\"' || chars[i] == '\n') {
                                break;
                            }
                            imageSrc.append(chars[i++]);
                        }

                        String imageUrl = imageSrc.toString();

                        if (imageUrl != null && imageUrl.length() >= 5) {

                            tmp.append(RecordUtil.getStringEntry(471));
                            tmp.append(imageUrl);
                            showProgress(tmp.toString());
                            tmp.setLength(0);

                            if (imageUrl.toLowerCase().startsWith("data:image/png;base64,")) {
                                try {
                                    entry[2] = RecordUtil.decodeBase64(imageUrl.substring("data:image/png;base64,".length()).getBytes());
                                } catch (Throwable e) {
                                    // malformed inline image data is ignored
                                }
                            } else if (isRelativeInside(imageUrl)) {
                                entry[2] = (byte[]) readFile(tmp.append(this.owner.getBaseDir()).append(imageUrl).toString(), 2);
                            } else {
                                entry[2] = null;
                            }

                            tmp.setLength(0);
                            showProgress(RecordUtil.getStringEntry(328));

                        } else {
                            entry[2] = null;
                        }

                        break;

                    case 'a':
                    case 'A':
                        if (chars[i + 2] == ' ' && chars[i + 3] != '\n') {
                            while (chars[i] != '"' && chars[i] != '\n') {
                                ++i;
                            }
                            while (true) {
                                i++;
                                if (chars[i] == '"' || chars[i] == '\n') {
                                    break;
                                }
                                url.append(chars[i]);
                            }

                            String currentUrl = url.toString();

                            if ("op:bkmfolder".equals(currentUrl)) {
                                currentUrl = RecordUtil.optionKey(26210);
                            }

                            entry[0] = currentUrl;

                            while (chars[i] != '>') {
                                ++i;
                            }
                            while (true) {
                                ++i;
                                if (chars[i] == '<') {
                                    break;
                                }
                                title.append(chars[i]);
                            }
                            entry[1] = title.toString();
                        }
                        break;

                }
            }

            if (++i >= length) {
                BrowserCanvas.instance2.refreshView();
                return result;
            }
        }
    }

    private static boolean isRelativeInside(String relPath) {
        String p = relPath.toLowerCase();
        int start = 0;
        int len = p.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || p.charAt(i) == '/' || p.charAt(i) == '\\') {
                String seg = p.substring(start, i);
                if ("..".equals(seg) || ".%2e".equals(seg) || "%2e.".equals(seg) || "%2e%2e".equals(seg)) {
                    return false;
                }
                start = i + 1;
            }
        }
        return p.indexOf("%2f") < 0 && p.indexOf("%5c") < 0;
    }

    private static boolean matchTag(char[] chars, String tag, int pos) {
        if ((chars[pos] != tag.charAt(0) && chars[pos] != RecordUtil.toUpperChar(tag.charAt(0)))
                || (chars[pos + 1] != tag.charAt(1) && chars[pos + 1] != RecordUtil.toUpperChar(tag.charAt(1)))) {
            return false;
        }

        return true;
    }

    private Vector buildHtml(Vector bookmarks) {

        if (bookmarks != null && !bookmarks.isEmpty()) {

            int n = bookmarks.size();
            Vector v = new Vector(0);

            StringBuffer[] parts = new StringBuffer[n + 2];

            parts[0] = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" "
                    + "CONTENT=\"text/html; charset=UTF-8\">\n"
                    + "<!--"
                    + "This is generated file from Opera Mini mod v.3.12.\nIt will be read and overwritten.\nDo Not Edit! "
                    + "-->\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n"
                    + "<DL><P>\n");

            parts[parts.length - 1] = new StringBuffer().append("</DL><P>");

            int index = 0;
            fileIndices = new short[n];

            try {
                for (int i = 0; i < n; ++i) {

                    if (cancelled) {
                        return null;
                    }

                    parts[i + 1] = new StringBuffer("<DT><img src=\"");

                    Object[] entry;

                    if (DirectoryModel.isSpecialEntry(entry = (Object[]) bookmarks.elementAt(i))) {
                        v.addElement(null);
                        fileIndices[i] = 0;
                        parts[i + 1].setLength(0);
                        continue;
                    }

                    String url = (String) entry[0];

                    if (url.startsWith("0/") || url.startsWith("1/")) { // strip the "0/" or "1/" prefix
                        url = url.substring(2);
                    }

                    String title = (String) entry[1];
                    byte[] icon = (byte[]) entry[2];

                    if (icon != null && icon.length > 0) {
                    } else {
                        icon = null;
                    }

                    byte type = ((Byte) entry[3]).byteValue();

                    if (type == 4) {
                        url = "op:bkmfolder";
                    }

                    String folder = (String) entry[4];

                    v.addElement(icon);

                    if (type != 4) {
                        ++index;

                        if (this.exportMode == 1 && icon != null) {
                            parts[i + 1].append(index).append(".png");
                            fileIndices[i] = (short) index;

                        } else if (this.exportMode == 2 && icon != null) {
                            parts[i + 1].append("data:image/png;base64,").append(new String(RecordUtil.encodeBase64(icon, 0, icon.length)));
                            fileIndices[i] = 0;
                        }

                    } else {
                        fileIndices[i] = 0;
                    }

                    parts[i + 1].append('"').append(" alt=\"\" width=\"12\" height=\"12\" />")
                            .append("<A HREF=\"").append(url).append("\">")
                            .append(title).append("</A>").append("<PARAM NAME=\"fav\" VALUE=\"")
                            .append(type).append(':').append(folder).append("\">").append('\n');
                }

                v.addElement(parts);
                return v;

            } catch (Throwable t) {
                v = null;
            }

            return v;
        }

        return null;
    }

    private void saveBookmarks(Vector bookmarks) {

        RecordUtil.gcAndPause();
        showProgress(RecordUtil.joinParts(RecordUtil.getStringEntry(327), RecordUtil.getStringEntry(328)));

        Vector v;

        if ((v = buildHtml(bookmarks)) != null && !v.isEmpty()) {
            if (this.fileIndices != null && this.fileIndices.length != 0) {
                final int n = v.size();
                showProgress(RecordUtil.getStringEntry(329));
                StringBuffer tmp = new StringBuffer(0);

                if (writeFile(v.elementAt(n - 1), tmp.append(this.owner.getBaseDir())
                        .append("bookmark").append(".htm").toString(), 1)) {

                    if (this.exportMode == 1) {

                        for (int i = 0; i < (n - 1); ++i) {

                            if (this.cancelled) {
                                BrowserCanvas.instance2.refreshView();
                                this.owner.fail();
                                return;
                            }

                            short fileIndex = this.fileIndices[i];

                            if (fileIndex != 0) {
                                tmp.setLength(0);
                                showProgress(tmp.append(RecordUtil.getStringEntry(330)).append(Integer.toString(i + 1)).
                                        append('/').append(Integer.toString(n - 1)).toString());
                                tmp.setLength(0);
                                writeFile(v.elementAt(i), tmp.append(this.owner.getBaseDir()).append(fileIndex).append(".png").toString(), 2);
                            }
                        }
                    }

                    BrowserCanvas.instance2.clearTabDirty(false, BrowserCanvas.instance2.currentPage);
                    this.owner.succeed();
                    BrowserCanvas.instance2.showMessage(26189);

                } else {
                    BrowserCanvas.instance2.refreshTab(false, BrowserCanvas.instance2.currentPage);
                    this.owner.fail();
                }

                BrowserCanvas.instance2.refreshView();

            } else {
                BrowserCanvas.instance2.refreshView();
                this.owner.fail();
            }

        } else {
            BrowserCanvas.instance2.refreshView();
            this.owner.fail();
        }
    }

    private boolean writeFile(Object content, String path, int fileType) {

        RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].setPath(path);

        StringBuffer sb = new StringBuffer(0);
        StringBuffer tmp = new StringBuffer(0);

        if (fileType == 1) {

            StringBuffer[] parts = (StringBuffer[]) content;
            int n = parts.length;

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bo);

            byte[] data;
            char[] chars;

            for (int i = 0; i < n; i++) {
                sb.setLength(0);
                tmp.setLength(0);
                showProgress(sb.append(RecordUtil.getStringEntry(329)).append(i != 0 && i != n - 1
                        ? tmp.append(Integer.toString(i)).append('/').append(Integer.toString(n - 2)).toString() : "").toString());

                data = new byte[RecordUtil.encodeUtf8(chars = parts[i].toString().toCharArray(), 0, chars.length, null, 0, true)];
                RecordUtil.encodeUtf8(chars, 0, chars.length, data, 0, false);

                try {
                    dos.write(data);
                } catch (IOException ioe) {
                    return false;
                }
            }

            RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].writeBytes(bo.toByteArray());

        } else {
            byte[] bytes;
            if ((bytes = (byte[]) content) != null && bytes.length > 0) {
                RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].writeBytes(bytes);
            }
        }

        BrowserCanvas.instance2.refreshView();
        return true;
    }

    public final void load() {

        entries = RecordUtil.extractText(0, BrowserCanvas.instance2.currentPage.page, false, Integer.MAX_VALUE, null, false, false, false);
        pageOffset = 0;

        if (entries == null || entries.isEmpty()) {
            return;
        }

        selection = new boolean[entries.size()];
        totalCount = entries.size();
        showPage();
    }

    private void showPage() {

        this.totalCount = entries.size();
        this.pageEnd = RecordUtil.minInt(this.pageOffset + 25, this.totalCount);
        this.list = new List("", List.MULTIPLE);

        StringBuffer sb = new StringBuffer();
        String url;
        String title;
        Object[] entry;

        for (int i = this.pageOffset; i < this.pageEnd; i++) {
            entry = (Object[]) entries.elementAt(i);
            url = (String) entry[0];
            url = RecordUtil.stripPrefix(url, false);
            title = (String) entry[1];
            sb.setLength(0);
            this.list.append(sb.append(title).append(' ').append(url).toString(), null);
            this.list.setSelectedIndex(i - this.pageOffset, this.selection[i]);
        }

        sb.setLength(0);

        this.list.setTitle(sb.append(this.pageOffset + 1).append('-').append(this.pageEnd)
                .append('/').append(this.totalCount).toString());
        this.list.addCommand(okCommand);
        this.list.addCommand(backCommand);

        if (this.pageEnd != this.totalCount) {
            this.list.addCommand(nextCommand);
        }

        if (this.pageOffset != 0) {
            this.list.addCommand(prevCommand);
        }

        this.list.setCommandListener(this);
        RecordUtil.setCurrentDisplay(list);
    }

    private void saveSelection() {
        int j;
        for (int i = this.pageOffset; i < this.pageEnd; ++i) {
            j = i - this.pageOffset;
            this.selection[i] = this.list.isSelected(j);
        }
    }

    private static Object readFile(String path, int fileType) {

        if (path == null || path.length() < 4) {
            return null;
        }

        RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].setPath(path);

        if (!RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].exists()) {
            return null;
        }

        final int fileSize = (int) RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].getFileSize();
        byte[] data = RecordUtil.fileBackends[BrowserCanvas.instance2.currentPage.phase].readBytes();

        if (fileType == 1) {
            char[] chars = new char[fileSize];
            RecordUtil.decodeUtf8(data, 0, data.length, chars);
            return chars;
        } else {
            return data;
        }
    }

    private static void addEntries(Vector list, boolean fromPage) {

        if (list == null || list.isEmpty()) {
            return;
        }

        RecordUtil.bookmarkModel.changed = true;
        RecordUtil.bookmarkModel.clearPending();

        StringBuffer sb = new StringBuffer(0);

        if (fromPage || mergeImport) {

            int n = list.size();
            Object[] entry;

            for (int i = 0; i < n; i++) {
                entry = (Object[]) list.elementAt(i);
                if (mergeImport && !fromPage) {
                    sb.setLength(0);
                    entry[4] = sb.append(RecordUtil.bookmarkModel.currentPath).append((entry[4] != null
                            && ((String) entry[4]).length() > 1) ? ((String) entry[4]).substring(1) : "").toString();
                }
                RecordUtil.bookmarkModel.entries.addElement(entry);
            }

        } else {
            RecordUtil.bookmarkModel.entries = list;
            RecordUtil.bookmarkModel.currentPath = "/";
        }

        DirectoryModel.validateEntries(RecordUtil.bookmarkModel.entries, false);
        RecordUtil.saveBookmarks();
        if (fromPage || !RecordUtil.fullscreen) {
            BrowserCanvas.instance2.showMessage(97);
        }
    }

    private static void showProgress(String message) {
        BrowserCanvas.instance2.refreshTab(false, BrowserCanvas.instance2.currentPage);
        lock = new Object();
        BrowserCanvas.instance2.hintTitle = message;
        BrowserCanvas.instance2.hintBody = RecordUtil.joinParts(RecordUtil.getStringEntry(332), "...");
        RecordUtil.startThread(new DelayedTask(99));

        try {
            synchronized (lock) {
                lock.wait(200L);
            }
        } catch (Exception ex) {
        }

        lock = null;
    }

    public static void release() {
        try {
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception ex) {
        }
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command == okCommand) {
            saveSelection();
            Vector v = new Vector(this.totalCount);

            for (int i = 0; i < this.totalCount; i++) {
                if (!this.selection[i]) {
                    continue;
                }
                Object[] entry;
                (entry = new Object[5])[0] = ((String[]) entries.elementAt(i))[0];
                entry[1] = ((String[]) entries.elementAt(i))[1];
                entry[2] = null;
                entry[3] = new Byte((byte) 0);
                entry[4] = RecordUtil.bookmarkModel.currentPath;
                v.addElement(entry);
            }

            selection = null;
            RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
            addEntries(v, true);
            return;
        }

        if (command == backCommand) {
            RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
            return;
        }

        if (command == nextCommand) {
            saveSelection();
            this.pageOffset += 25;
            showPage();
            return;
        }

        if (command == prevCommand) {
            saveSelection();
            this.pageOffset -= 25;
            showPage();
            return;
        }

        if (command == cancelCommand) {

            this.cancelled = true;

            if (worker != null) {
                worker.setPriority(1);
                worker = null;
            }

            RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
        }
    }

    @Override
    public final void run() {
        try {
            if (action == 27) {

                if (RecordUtil.bookmarkModel.hasPending) {
                    Vector selected = new Vector(RecordUtil.bookmarkModel.entries.size());
                    for (int i = 0; i < RecordUtil.bookmarkModel.entries.size(); i++) {
                        Object[] entry = (Object[]) RecordUtil.bookmarkModel.entries.elementAt(i);
                        if (entry != null && RecordUtil.bookmarkModel.pendingEntries.contains(entry)) {
                            if (!selected.contains(entry)) {
                                selected.addElement(entry);
                            }
                            if (PageLoader.getType(entry) == 4) {
                                String folder = RecordUtil.joinParts(RecordUtil.bookmarkModel.currentPath, (String) entry[1]);
                                for (int j = 0; j < RecordUtil.bookmarkModel.entries.size(); j++) {
                                    Object[] child = (Object[]) RecordUtil.bookmarkModel.entries.elementAt(j);
                                    if (((String) child[4]).startsWith(folder)) {
                                        if (!selected.contains(child)) {
                                            selected.addElement(child);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    saveBookmarks(selected);
                } else {
                    saveBookmarks(RecordUtil.bookmarkModel.entries);
                }
                RecordUtil.bookmarkModel.clearPending();

            } else if (action == 28) {

                String fileName = owner.fileName;

                Vector parsed;

                if (fileName.toLowerCase().endsWith(".htm")) {

                    RecordUtil.bookmarkModel.changed = true;

                    char[] chars;

                    RecordUtil.gcAndPause();
                    showProgress(RecordUtil.joinParts(RecordUtil.getStringEntry(327), RecordUtil.getStringEntry(331)));

                    if ((chars = (char[]) readFile(RecordUtil.joinParts(this.owner.getBaseDir(), fileName), 1)) != null) {
                        if (this.cancelled) {
                            this.owner.fail();
                        } else {
                            showProgress(RecordUtil.getStringEntry(328));

                            if ((parsed = this.parseHtml(chars)) == null) {
                                this.owner.fail();

                            } else {
                                BrowserCanvas.instance2.currentPage.iconCache = null;
                                BrowserCanvas.instance2.currentPage.labels = null;
                                addEntries(parsed, false);

                                if (RecordUtil.fullscreen) {
                                    // the chooser is left for the list it was opened from, as its Back does
                                    this.owner.setMode(2);
                                    BrowserCanvas.instance2.currentPage.goBack(false);
                                }

                                BrowserCanvas.instance2.refreshView();
                            }
                        }
                    }
                }
            }

        } catch (SecurityException se) {
            BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(284));

        } catch (Exception ex) {
            this.owner.fail();
        } catch (OutOfMemoryError er) {

            RecordUtil.gcAndPause();

            if (++errorCount < 3) {
                if (action == 27 || action == 28 && !mergeImport) {
                    run();
                } else {
                    if (BrowserCanvas.instance2.currentPage != null && BrowserCanvas.instance2.currentPage.page != null) {
                        BrowserCanvas.instance2.currentPage.page.setStatus(9);
                    }
                    return;
                }
            } else {
                if (BrowserCanvas.instance2.currentPage != null && BrowserCanvas.instance2.currentPage.page != null) {
                    BrowserCanvas.instance2.currentPage.page.setStatus(9);
                }
                return;
            }

        } finally {
            BrowserCanvas.instance2.clearTabDirty(true, BrowserCanvas.instance2.currentPage);
            // Import and add holds while its chooser stays for another pick
            mergeImport = mergeImport && this.owner.mode == 4;
            worker = null;
        }

        RecordUtil.setCurrentDisplay(BrowserCanvas.instance2);
    }

    public final void startAction(int action) {
        if (this.worker == null) {
            this.action = action;
            // set before the thread starts: a worker that ends at once (a picked file that is no .htm)
            // clears it in its finally
            (this.worker = new Thread(this)).start();
        }
    }
}
