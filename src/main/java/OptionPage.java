import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The option pages ("o:" + code, RecordUtil.optionKey) the client builds itself instead of asking
 * the server (optionpages.md): the start and connection-test pages, the notices, the menus, the
 * lists of the data kept on the phone and the forms that edit them. PageLoader.run has the reply
 * written here in the server's page format (protocol.md 3.3) and reads it like a server reply; the
 * page-kind flags, which no token carries, are set on the loader here.
 * <p>
 * A class of its own next to PageLoader, which reads and lays out every reply: this one only
 * writes the few tokens a page needs, and holds the description of each page.
 * <p>
 * An address may carry an action after a '\0' ("o:" + code + "\0" + action), as the file pager
 * links do: a form's submit button goes to its own code with the action "save", and the form on
 * show is applied before another page opens.
 */
final class OptionPage {
    // styles, as the stand-in sends them: 0 normal, 1 bold, 2 italic, 3 link, 4 heading
    private static final int BOLD = 1;
    private static final int LINK = 3;
    private static final int HEADING = 4;

    // Each menu: its code, then the commands (and submenus) it links to.
    private static final int[][] MENUS = {
        {256, 45056, 84, 82, 97, 272, 273, 274, 45057, 522},
        {272, 45068, 53287, 45072, 45076, 83, 85, 45108, 45093},
        {273, 45083, 45084, 45109, 53269, 45094, 53290, 53280},
        {274, 45086, 45087, 30561, 45091, 45090},
        {257, 26210, 100, 45085, 25197, 25168, 25700, 25203, 45057},
        {258, 45085, 61491, 61492, 24880, 24883, 61489, 26160, 24887, 26162, 26167, 26161, 45105, 45057},
        {261, 17464, 53302, 82},
        {288, 45088, 45089, 53287, 45072},
        {289, 84, 82, 45068, 45057},
        {297, 45085, 53270, 53271, 82},
        {304, 17457, 53291, 53300, 53301, 53303, 45057},
        {303, 45070, 82},
    };
    // The remote panel's menu 258 (page 61441) lists the remote panel's commands instead.
    private static final int[] REMOTE_MENU = {45085, 61491, 61492, 24882, 61489, 61444, 61445, 24885, 61443, 61442, 57603, 45057};
    // command code, string id of its label
    private static final int[] LABELS = {
        45056, 684, 84, 685, 82, 4, 97, 7, 272, 686, 273, 687, 274, 688, 45057, 689, 522, 10,
        45068, 690, 53287, 691, 45072, 692, 45076, 14, 83, 693, 85, 694, 45108, 695, 45093, 696,
        45083, 697, 45084, 698, 45109, 699, 53269, 700, 45094, 701, 53290, 702, 53280, 703,
        45086, 704, 45087, 705, 30561, 706, 45091, 707, 45090, 708,
        26210, 709, 100, 16, 45085, 710, 25197, 711, 25168, 151, 25700, 712, 25203, 713,
        61491, 714, 61492, 715, 24880, 716, 24883, 201, 61489, 151, 26160, 717, 24887, 718, 26162, 15,
        26167, 719, 26161, 5, 45105, 720, 24882, 201, 61444, 721, 61445, 722, 24885, 718, 61443, 719,
        61442, 5, 57603, 712, 17464, 723, 53302, 699, 45088, 724, 45089, 725, 53270, 461, 53271, 460,
        17457, 726, 53291, 719, 53300, 3, 53301, 727, 53303, 16, 45070, 728,
    };
    // the bookmark or template being edited on 512/523, null for a new one
    private static Object[] edited;

    private final ByteBuffer bytes = new ByteBuffer(1024);
    private final DataOutputStream body = new DataOutputStream(bytes);
    private final PageLoader loader;
    private final RecordUtil view;
    private String title = "";
    private int status = 200;
    private int fields;
    private int links;
    private int style;
    private int shownStyle = -1;
    private int form;
    private boolean lineStart = true;

    private OptionPage(PageLoader loader) {
        this.loader = loader;
        this.view = loader.view;
    }

    /**
     * The reply for the option page at address (its version byte first), or null when the
     * address was an action that opened another page instead.
     */
    static byte[] build(PageLoader loader, String address, String query) throws IOException {
        int at = address.indexOf('\0');
        String action = at < 0 ? null : address.substring(at + 1);
        OptionPage page = new OptionPage(loader);
        if (!page.describe(RecordUtil.optionCode(address), action, query)) {
            return null;
        }
        return page.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // The writer: tokens of protocol.md 3.3

    private void token(int type) throws IOException {
        body.writeByte(type);
        lineStart = type == 'B';
    }

    private void string(int type, String text) throws IOException {
        body.writeByte(type);
        body.writeUTF(text);
    }

    /** A run of text in the current style; '\n' breaks the line. */
    private void text(String text) throws IOException {
        if (text == null) {
            return;
        }
        int from = 0;
        while (from <= text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            if (end > from) {
                if (style != shownStyle) {
                    body.writeByte('Y');
                    body.writeByte(style);
                    shownStyle = style;
                }
                // at most 200 characters a token, as the reader's buffer takes 512
                for (int cut = from; cut < end; cut += 200) {
                    string('T', text.substring(cut, RecordUtil.minInt(end, cut + 200)));
                }
                lineStart = false;
            }
            if (end < text.length()) {
                br();
            }
            from = end + 1;
        }
    }

    private void text(int textStyle, String text) throws IOException {
        int previous = style;
        style = textStyle;
        text(text);
        style = previous;
    }

    /** Ends the line unless it is empty. */
    private void br() throws IOException {
        if (!lineStart) {
            token('B');
        }
    }

    private void line(String text) throws IOException {
        text(text);
        br();
    }

    private void heading(String text) throws IOException {
        title = text;
        text(HEADING, text);
        br();
    }

    /** A link on a line of its own. */
    private void link(String url, String label) throws IOException {
        startLink(url);
        text(LINK, label);
        token('E');
        token('B');
    }

    /**
     * A link starts on a new line, after the byte 128 + the key-table slot of its command (32 for
     * none), whose key the soft-key bar shows while the link of a menu has the focus.
     */
    private void startLink(String url) throws IOException {
        br();
        int slot = RecordUtil.optionCode(url) - 45056;
        body.writeByte(128 + (slot >= 0 && slot < RecordUtil.gridScale ? slot : 32));
        string('L', url);
        links++;
    }

    /** A link to the option page or command code, labelled with string id. */
    private void command(int code, int id) throws IOException {
        link(RecordUtil.optionKey(code), RecordUtil.getStringEntry(id));
    }

    private void form(String action) throws IOException {
        br();
        body.writeByte('F');
        body.writeUTF(RecordUtil.joinParts(RecordUtil.optionKey(RecordUtil.optionCode(loader.getRequestUrl())), "\0", action));
        body.writeByte(++form);
        body.writeUTF("");
    }

    /** A text field under its label: 'x' (with TextField constraints) or 'p'; 'h' is hidden. */
    private void field(int kind, int labelId, String name, String value, int constraints) throws IOException {
        if (kind != 'h') {
            line(RecordUtil.getStringEntry(labelId));
        }
        body.writeByte(kind);
        if (kind == 'x') {
            body.writeByte(constraints);
        }
        body.writeUTF(name);
        body.writeUTF(value != null ? value : "");
        fields++;
        if (kind != 'h') {
            token('B');
        }
    }

    /** A check box; index is the option number a select page's box stands for. */
    private void check(String name, int index, boolean checked, String label) throws IOException {
        body.writeByte('c');
        body.writeShort(index);
        body.writeUTF(name);
        body.writeUTF("1");
        body.writeByte(checked ? 1 : 0);
        fields++;
        lineStart = false;
        text(RecordUtil.joinParts(" ", label));
        br();
    }

    private void submit(int labelId) throws IOException {
        br();
        body.writeByte('u');
        body.writeUTF("");
        body.writeUTF(RecordUtil.getStringEntry(labelId));
        fields++;
        token('B');
    }

    /** Version byte, header, title, address, the five styles, body and 'Q'. */
    private byte[] toBytes() throws IOException {
        ByteBuffer tail = new ByteBuffer(bytes.size() + 64);
        DataOutputStream out = new DataOutputStream(tail);
        out.writeByte('N');
        out.writeUTF(title);
        out.writeByte('A');
        out.writeUTF(loader.getRequestUrl());
        int[] styles = {0, 0, 1, 0, 2, 0, 4, 0x0000CC, 17, 0};
        for (int i = 0; i < styles.length; i += 2) {
            out.writeByte('S');
            out.writeByte(styles[i]);
            out.writeInt(styles[i + 1]);
            out.writeByte(0);
        }
        bytes.writeTo(out);
        out.writeByte('Q');
        ByteBuffer all = new ByteBuffer(tail.size() + 48);
        DataOutputStream reply = new DataOutputStream(all);
        reply.writeByte(23);
        reply.writeInt(1 + 37 + tail.size());
        reply.writeShort(fields);
        reply.writeShort(0);
        reply.writeShort(links);
        reply.writeShort(0);
        reply.writeShort(0);
        reply.writeInt(0);
        reply.writeShort(status);
        reply.writeShort(view.viewWidth);
        reply.writeShort(0);
        reply.writeShort(0);
        reply.writeShort(styles.length / 2);
        reply.writeShort(0);
        reply.writeByte(0);
        reply.writeShort(0);
        reply.writeShort(0);
        reply.writeUTF("");
        tail.writeTo(reply);
        return all.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // The pages

    /** Writes page code; false when action opened another page instead. */
    private boolean describe(int code, String action, String query) throws IOException {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        CommandButton[] commands = BrowserCanvas.commands;
        for (int i = 0; i < MENUS.length; i++) {
            if (MENUS[i][0] == code) {
                int[] items = MENUS[i];
                PageLoader shown = canvas.currentPage.page;
                if (code == 258 && shown != null && shown.isKeyboard) {
                    items = new int[REMOTE_MENU.length + 1];
                    System.arraycopy(REMOTE_MENU, 0, items, 1, REMOTE_MENU.length);
                }
                for (int j = 1; j < items.length; j++) {
                    command(items[j], label(items[j]));
                }
                return true;
            }
        }
        switch (code) {
            case 72:
                // not registered: OK (or FIRE) runs the connection test, which registers
                heading(RecordUtil.appName);
                line(RecordUtil.getStringEntry(RecordUtil.verified ? 729 : 730));
                line(RecordUtil.joinParts(RecordUtil.getStringEntry(9), ": ", RecordUtil.stripPrefix(RecordUtil.defaultServerUrl)));
                loader.leftCommand = commands[10];
                loader.rightCommand = commands[13];
                return true;
            case 80:
                testPage();
                loader.leftCommand = commands[10];
                loader.rightCommand = commands[11];
                return true;
            case 76:
            case 592: {
                String[] titles = RecordUtil.splitString(canvas.alertTitle != null ? canvas.alertTitle : "", 0, '\n');
                text(BOLD, titles[0]);
                br();
                line(canvas.alertText);
                return true;
            }
            case 65:
                heading(RecordUtil.appName);
                command(45056, label(45056));
                command(97, 7);
                command(45083, label(45083));
                command(45109, label(45109));
                command(53269, label(53269));
                command(45094, label(45094));
                command(53290, label(53290));
                command(80, 731);
                command(522, 10);
                return true;
            case 522:
                // Yes (commands[5]) exits: action code 9
                heading(RecordUtil.getStringEntry(10));
                line(RecordUtil.getStringEntry(732));
                loader.actionCode = 9;
                loader.leftCommand = commands[5];
                loader.rightCommand = commands[6];
                return true;
            case 513: {
                // options of the web page left for this one
                PageLoader page = canvas.currentAction;
                heading(RecordUtil.getStringEntry(690));
                if (page != null) {
                    line(page.getLabel(true));
                    text(RecordUtil.stripPrefix(page.getUrl(false)));
                    br();
                    command(512, 733);
                    command(84, 685);
                }
                return true;
            }
            case 97:
            case 45059:
                RecordUtil.ensureRecords();
                listPage(RecordUtil.currentView);
                loader.isItemList = true;
                loader.atRoot = true;
                loader.localBrowse = true;
                return true;
            case 53265:
                RecordUtil.loadT2List();
                listPage(RecordUtil.formLoader);
                loader.isDataList = true;
                loader.clearKeys = true;
                loader.remoteBrowse = true;
                return true;
            case 512:
            case 523:
                return editPage(code == 512 ? RecordUtil.currentView : RecordUtil.formLoader, action, query);
            case 26189:
                filePage();
                return true;
            case 61441:
                remotePage();
                return true;
            case 17456:
            case 61456:
                // ProgressView draws the transfers over the empty page
                title = RecordUtil.getStringEntry(699);
                loader.fromCache = true;
                return true;
            case 53269:
                savedPages();
                return true;
            case 118:
                selectPage();
                return true;
            default:
                heading(RecordUtil.getStringEntry(734));
                line(RecordUtil.joinParts("o:", String.valueOf(code)));
                status = 404;
                return true;
        }
    }

    private static int label(int command) {
        for (int i = 0; i < LABELS.length; i += 2) {
            if (LABELS[i] == command) {
                return LABELS[i + 1];
            }
        }
        return 734;
    }

    /** The connection test: the run's state, then one line per server slot. */
    private void testPage() throws IOException {
        heading(RecordUtil.getStringEntry(731));
        boolean working = false;
        for (int i = 0; RecordUtil.slotStates != null && i < RecordUtil.slotStates.length; i++) {
            working |= RecordUtil.slotStates[i] == 1;
        }
        line(RecordUtil.getStringEntry(RecordUtil.testStatus == 1 ? 735 : working ? 736 : 737));
        for (int i = 0; RecordUtil.slotStates != null && i < RecordUtil.slotStates.length; i++) {
            // states: 0 not tried, 1 works, 2 no connection, 4 testing, 5 skipped, 6 wrong answer
            int state = RecordUtil.slotStates[i];
            line(RecordUtil.joinParts(String.valueOf(i + 1), ". ", RecordUtil.stripPrefix(RecordUtil.serverUrls[i]), ": ",
                    RecordUtil.getStringEntry(state == 1 ? 0 : state == 2 ? 738 : state == 4 ? 739 : state == 5 ? 740 : state == 6 ? 741 : 742)));
        }
    }

    /**
     * The rows of the model's folder: ".." outside the root, then one link per entry in list
     * order (folders open in place), marked entries in bold; indexMap gets the entry of each row.
     * While an editor waits for a template, a template row links its position in the list.
     */
    private void listPage(DirectoryModel model) throws IOException {
        heading(model.getPathName());
        model.indexMap = new Vector();
        if (!model.currentPath.equals("/")) {
            link(RecordUtil.optionKey(25700), "..");
        }
        for (int i = 0; i < model.entries.size(); i++) {
            Object[] entry = (Object[]) model.entries.elementAt(i);
            if (entry != null && model.currentPath.equals(entry[4])) {
                model.indexMap.addElement(new Integer(i));
                String url = (String) entry[0];
                boolean folder = PageLoader.getType(entry) == 4 || PageLoader.getType(entry) == 6;
                if (model == RecordUtil.formLoader && !folder) {
                    url = model.listener != null ? String.valueOf(i) : RecordUtil.optionKey(100);
                }
                startLink(url != null ? url : "");
                text(model.pendingEntries.contains(entry) ? BOLD : LINK, (String) entry[1]);
                token('E');
                token('B');
            }
        }
        if (model.indexMap.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
    }

    /**
     * Bookmark (512) or template (523) edit form. The query holds "name\0address" of the entry
     * to edit, or "n items\0" when several are marked; without a query a new entry is made, with
     * the web page left for this one as its default. A name ending in '/' makes a folder.
     */
    private boolean editPage(DirectoryModel model, String action, String query) throws IOException {
        if ("save".equals(action)) {
            PageLoader shown = view.page;
            if (shown != null && shown.entries != null && shown.entries.length >= 2) {
                String name = shown.entries[0].label.trim();
                String url = shown.entries[1].label.trim();
                if (name.length() == 0) {
                    name = url;
                }
                if (name.length() != 0) {
                    boolean folder = RecordUtil.endsWithChar(name, '/');
                    Object[] entry = edited;
                    if (entry == null) {
                        entry = new Object[] {null, null, null, null, model.currentPath};
                        model.entries.addElement(entry);
                    }
                    if (folder && !name.equals(entry[1])) {
                        name = model.makeUniqueName(name, model.currentPath, false);
                        // a renamed folder takes what is in it along
                        if (entry[1] != null && RecordUtil.endsWithChar((String) entry[1], '/')) {
                            model.renamePathPrefix(RecordUtil.joinParts(model.currentPath, (String) entry[1]), RecordUtil.joinParts(model.currentPath, name));
                        }
                    }
                    entry[0] = folder ? RecordUtil.optionKey(26210) : url;
                    entry[1] = name;
                    entry[3] = new Byte((byte) (folder ? 4 : 1));
                    model.changed = true;
                    if (model == RecordUtil.currentView) {
                        RecordUtil.saveBookmarks();
                    } else {
                        RecordUtil.saveT2List();
                    }
                }
            }
            edited = null;
            BrowserCanvas.instance2.showMessage(model.rootId);
            return false;
        }
        String name = "";
        String url = "";
        edited = null;
        if (query != null) {
            String[] pair = RecordUtil.splitString(query, 2, '\0');
            name = pair[0];
            url = pair.length > 1 ? pair[1] : "";
            for (int i = 0; i < model.entries.size(); i++) {
                Object[] entry = (Object[]) model.entries.elementAt(i);
                if (entry != null && name.equals(entry[1]) && model.currentPath.equals(entry[4])) {
                    edited = entry;
                    break;
                }
            }
        } else if (BrowserCanvas.instance2.currentAction != null && model == RecordUtil.currentView) {
            name = BrowserCanvas.instance2.currentAction.getLabel(true);
            url = BrowserCanvas.instance2.currentAction.getUrl(false);
        }
        heading(RecordUtil.getStringEntry(edited != null ? 16 : 744));
        if (model.pendingFlag) {
            // several entries are marked: the page only tells how many
            line(name);
            return true;
        }
        form("save");
        field('x', 745, "n", name, 0);
        field('x', model == RecordUtil.currentView ? 42 : 746, "u", url, model == RecordUtil.currentView ? 4 : 0);
        submit(747);
        return true;
    }

    /** The file panel of the view's phase (PathUtil): its folder, a page of its rows, the pager. */
    private void filePage() throws IOException {
        RecordUtil.prepareView();
        PathUtil panel = RecordUtil.colorSet[view.phase];
        String dir = panel.getBaseDir();
        heading(dir.length() != 0 ? dir : "/");
        if (panel.messageText != null) {
            line(panel.messageText);
        }
        if (panel.mode != 2 && dir.length() != 0) {
            command(26163, 748);
        }
        int size = RecordUtil.maxInt(RecordUtil.itemLimit, 1);
        int pages = RecordUtil.maxInt((panel.entries.size() + size - 1) / size, 1);
        if (panel.page > pages) {
            panel.page = pages;
        }
        if (dir.length() != 0) {
            link("../", "..");
        }
        rows(panel.entries, (panel.page - 1) * size, size, PathUtil.itemList);
        if (pages > 1) {
            br();
            if (panel.page > 1) {
                link(RecordUtil.joinParts(RecordUtil.optionKey(29798), "\0", "<<"), "<<");
            }
            line(RecordUtil.joinParts(String.valueOf(panel.page), " / ", String.valueOf(pages)));
            if (panel.page < pages) {
                link(RecordUtil.joinParts(RecordUtil.optionKey(29798), "\0", ">>"), ">>");
            }
        }
        loader.nextPageNumber = RecordUtil.minInt(panel.page + 1, pages);
        loader.prevPageNumber = RecordUtil.maxInt(panel.page - 1, 1);
        loader.pageStart = 1;
        loader.pageEnd = pages;
        loader.isColorPage = true;
        loader.forceDisplay = true;
    }

    /** The remote (FTP) panel: the account's folder and its rows; a fired row goes to Config.handle. */
    private void remotePage() throws IOException {
        RecordUtil.refreshSplash(false, false);
        Config panel = RecordUtil.keyboard;
        heading(RecordUtil.accountName);
        link("../", "..");
        rows(panel.entries, 0, panel.entries.size(), panel.items);
        loader.isKeyboard = true;
        loader.isRemote = true;
    }

    /** Rows from..from+count of a panel: a link with the name, marked names in bold, then the size. */
    private void rows(Vector entries, int from, int count, Vector marked) throws IOException {
        for (int i = from; i < entries.size() && i < from + count; i++) {
            String[] row = (String[]) entries.elementAt(i);
            String name = row[0];
            startLink(name);
            text(marked.contains(name) ? BOLD : LINK, name);
            token('E');
            if (PathUtil.isFile(name) && RecordUtil.isNotEmptyString(row[1])) {
                text(RecordUtil.joinParts(" ", row[1]));
            }
            token('B');
        }
        if (entries.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
    }

    /** The saved pages (BookmarkStore), itemLimit from offset, as "title\0address" links. */
    private void savedPages() throws IOException {
        heading(RecordUtil.getStringEntry(700));
        BookmarkStore store = BrowserCanvas.instance2.bookmarkManager;
        Vector entries = store != null ? store.entries : new Vector(0);
        int from = store != null ? store.offset : 0;
        for (int i = from; i < entries.size() && i < from + RecordUtil.itemLimit; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String url = (String) entry[1];
            if (RecordUtil.isNotEmptyString(RecordUtil.bookmarkText) && url.indexOf(RecordUtil.bookmarkText) < 0) {
                continue;
            }
            startLink(RecordUtil.joinParts(url, "\0", url));
            text(store.selection.contains(entry[0]) ? BOLD : LINK, RecordUtil.stripPrefix(url));
            token('E');
            token('B');
        }
        if (entries.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
        loader.isBookmarkPage = true;
        loader.inList = true;
    }

    /**
     * The options of the select field being chosen (view.activeForm): a link "fcb://entry/n" per
     * option of a single select, a check box per option of a multiple one; the field lives in
     * the form page kept as the view's cache.
     */
    private void selectPage() throws IOException {
        MenuItem item = view.activeForm;
        PageLoader form = view.cache;
        if (item == null || form == null) {
            heading(RecordUtil.getStringEntry(734));
            return;
        }
        int entry = 0;
        while (entry < form.entries.length && form.entries[entry] != item) {
            entry++;
        }
        title = item.getCaption();
        for (int i = 0; i < item.total; i++) {
            if (item.multiSelect) {
                check(item.action, i, item.checked[i], item.options[i]);
            } else {
                startLink(RecordUtil.joinParts("fcb://", String.valueOf(entry), "/", String.valueOf(i)));
                text(item.checked[i] ? BOLD : LINK, item.options[i]);
                token('E');
                token('B');
            }
        }
        if (item.multiSelect) {
            loader.leftCommand = BrowserCanvas.commands[10];
            loader.rightCommand = BrowserCanvas.commands[11];
        }
    }
}
