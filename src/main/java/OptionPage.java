import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The option pages ("o:" + code, RecordUtil.optionKey) the client builds itself instead of asking
 * the server: the start and connection-test pages, the notices, the menus, the
 * lists of the data kept on the phone and the forms that edit them. PageLoader.run has the reply
 * written here in the server's page format (the tokens RecordUtil's parser reads) and reads it like a server reply; the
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
    /**
     * The style numbers are positions in the style table toBytes writes, so LINK picks its fourth
     * pair, the one coloured 0x0000CC.
     */
    private static final int LINK = 3;
    private static final int HEADING = 4;

    // The settings root: a code of our own, used by no other page.
    static final int SETTINGS = 29507;

    // Each menu: its code, then the commands (and submenus) it links to.
    private static final int[][] MENUS = {
        {256, 45056, 84, 82, 45066, 97, 272, 273, 274, 45057, 522},
        {272, 45068, 53287, 45072, 45076, 83, 85, 45108, 45093, 45061, 45065, 53264, 24890, 53273, 45080, 45079, 45081, 45075},
        {273, 45083, 45082, 45084, 45104, 45109, 53269, 45094, 53290, 53280, SETTINGS, 275, 45067, 45073, 25443},
        {274, 45086, 45087, 30561, 45091, 45090, 45092, 45102},
        {257, 26210, 100, 515, 45085, 25197, 25168, 25700, 25203, 25954, 26977, 26978, 45057},
        {258, 45085, 61491, 61492, 24880, 24883, 61489, 26160, 24887, 26162, 26167, 26168, 26161, 45105, 277, 45057},
        {294, 24887, 24888, 24880, 24883, 26162, 26167},
        {261, 17464, 17459, 17466, 53302, 82},
        {288, 45088, 45089, 53287, 45072, 45071},
        {289, 84, 82, 45068, 45057},
        {297, 45085, 524, 53270, 53271, 82},
        {304, 17457, 53303, 53291, 53300, 53301, 17465, 17460, 17461, 17466, 45057},
        {305, 53297, 17457, 53302, 82},
        {303, 45070, 82},
        {259, 22372, 45057, 82},
        {260, 17457, 82},
        {61447, 45084, 61449, 61450, 61451, 82},
        {295, 45084, 61449, 61451},
        {301, 53276, 53277},
        {306, 53281, 53280},
        {21325, 45056, 97, 45058, 45109, 45083, SETTINGS},
        {275, 45101, 45110, 45111, 45112, 45100},
        {277, 53253, 53254, 53255, 53256, 53257, 53258},
    };
    // On the remote panel (page 61441) the menus 258 and 294 list the remote panel's commands.
    private static final int[][] REMOTE_MENUS = {
        {258, 45085, 61491, 61492, 24882, 61489, 61444, 57600, 61445, 24885, 61443, 61442, 57603, 277, 45057},
        {294, 61444, 61445, 24885, 24882, 61443},
    };
    // command code, string id of its label
    private static final int[] LABELS = {
        45056, 684, 84, 685, 82, 4, 97, 7, 272, 686, 273, 687, 274, 688, 45057, 689, 522, 10,
        45068, 690, 53287, 691, 45072, 692, 45076, 14, 83, 693, 85, 694, 45108, 695, 45093, 696,
        45083, 697, 45084, 698, 45109, 699, 53269, 700, 45094, 701, 53290, 702, 53280, 703,
        45086, 704, 45087, 705, 30561, 706, 45091, 707, 45090, 708,
        26210, 709, 100, 16, 45085, 710, 25197, 711, 25168, 152, 25700, 712, 25203, 713,
        61491, 714, 61492, 715, 24880, 716, 24883, 201, 61489, 152, 26160, 717, 24887, 718, 26162, 15,
        26167, 719, 26161, 5, 45105, 720, 24882, 201, 61444, 721, 61445, 722, 24885, 718, 61443, 719,
        61442, 5, 57603, 712, 17464, 723, 53302, 699, 45088, 724, 45089, 725, 53270, 461, 53271, 460,
        17457, 726, 53291, 723, 53300, 3, 53301, 727, 53303, 719, 45070, 728,
        SETTINGS, 37, 45058, 6, 17459, 749, 17466, 750, 17465, 713, 17460, 751, 17461, 752, 53297, 15,
        22372, 719, 61449, 16, 61450, 776, 61451, 42, 53276, 123, 53277, 124, 53281, 786, 24888, 722,
        17468, 759, 17469, 760, 17462, 761, 53292, 718, 53293, 763, 53294, 764, 53295, 719,
        45066, 800,
        275, 802, 277, 803, 53253, 713, 53254, 804, 53255, 751, 53256, 805, 53257, 806, 53258, 807,
        53264, 154, 24890, 809, 53273, 810, 45080, 197, 45075, 811, 45067, 812, 45073, 813, 45092, 814,
        45102, 815, 45071, 816, 45101, 381, 45110, 424, 45111, 574, 45112, 656, 45100, 817, 45062, 818,
        45074, 819, 45095, 820, 45096, 821, 45097, 822, 45098, 823, 45099, 824, 45103, 825, 45106, 826,
        45107, 827, 45113, 828, 45059, 7, 45063, 685,
        515, 15, 25954, 931, 26977, 932, 26978, 933,
        524, 15,
        45061, 900, 45065, 901,
        25443, 1102,
        45079, 1103,
        45104, 385,
        45081, 1160, 45082, 1161, 26168, 1161,
        57600, 1180,
    };
    // the bookmark or template being edited on 512/523, null for a new one
    private static Object[] edited;

    /**
     * The page body only. toBytes puts the header and the style table in front of it and 'Q' after
     * it.
     */
    private final ByteBuffer bytes = new ByteBuffer(1024);
    private final DataOutputStream body = new DataOutputStream(bytes);
    private final PageLoader loader;
    private final RecordUtil view;
    private String title = "";
    /**
     * Stays 200 unless describe falls through to an unknown code, which sets 404.
     */
    private int status = 200;
    private int fields;
    private int links;
    private int style;
    /**
     * -1 matches no style, so the first text run always writes its 'Y' style token.
     */
    private int shownStyle = -1;
    /**
     * Counts the forms of this page. form() numbers them from 1.
     */
    private int form;
    /**
     * True at the start of the body and after each 'B', so br() never writes an empty line.
     */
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
        // Everything after the first '\0' is the action. "o:29507\0reset" gives the action
        // "reset", and an address without '\0' gives null.
        int at = address.indexOf('\0');
        String action = at < 0 ? null : address.substring(at + 1);
        OptionPage page = new OptionPage(loader);
        // An action that acts and moves on (save, delete, find) makes describe return false. Then
        // no page is written, and the caller gets null.
        if (!page.describe(RecordUtil.optionCode(address), action, query)) {
            return null;
        }
        return page.toBytes();
    }

    // ---------------------------------------------------------------------------------------
    // The writer: the page tokens RecordUtil's parser reads

    private void token(int type) throws IOException {
        body.writeByte(type);
        // Any token other than 'B' (for example 'E' after a link) leaves the line open.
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
        // The test is <= so that text ending in '\n' still breaks its line. "a\n" writes "a", then
        // 'B', and the third pass (from 3) ends the loop. An empty string writes nothing.
        while (from <= text.length()) {
            int end = text.indexOf('\n', from);
            if (end < 0) {
                end = text.length();
            }
            if (end > from) {
                // The style token is written only when the style differs from the last one
                // written, and that record outlives text(int, String) restoring the style.
                if (style != shownStyle) {
                    body.writeByte('Y');
                    body.writeByte(style);
                    shownStyle = style;
                }
                // at most 200 characters a token, as the reader's buffer takes 512
                for (int cut = from; cut < end; cut += 200) {
                    // A run of 450 characters becomes three 'T' tokens of 200, 200 and 50.
                    string('T', text.substring(cut, RecordUtil.minInt(end, cut + 200)));
                }
                lineStart = false;
            }
            // Only a '\n' that was actually found breaks the line. The end of the string does not.
            if (end < text.length()) {
                br();
            }
            from = end + 1;
        }
    }

    private void text(int textStyle, String text) throws IOException {
        // The style is restored afterwards, so a bold or link run does not change the style of the
        // text that follows.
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
        // The page title is the last heading written. confirm() only fills it in when no heading
        // set one.
        title = text;
        text(HEADING, text);
        br();
    }

    /** A link on a line of its own. */
    private void link(String url, String label) throws IOException {
        link(url, label, false);
    }

    /** A link on a line of its own, in bold where marked (a chosen or selected row). */
    private void link(String url, String label, boolean marked) throws IOException {
        startLink(url);
        // A marked row shows bold in place of the link style, so it still reads as a link position
        // but stands out.
        text(marked ? BOLD : LINK, label);
        // 'E' ends the link text and 'B' always ends its line, even after an empty label.
        token('E');
        token('B');
    }

    /**
     * A link starts on a new line, after the byte 128 + the key-table slot of its command (32 for
     * none), whose key the soft-key bar shows while the link of a menu has the focus.
     */
    private void startLink(String url) throws IOException {
        br();
        // The key slot is the command code less 45056, the same numbering shortcuts() uses for
        // RecordUtil.labelIds. 45060 gives slot 4 and the byte 132. A code outside the table, or
        // an address without a code, gives 128 + 32 = 160.
        int slot = RecordUtil.optionCode(url) - 45056;
        body.writeByte(128 + (slot >= 0 && slot < RecordUtil.keyTableSize ? slot : 32));
        string('L', url);
        links++;
    }

    /** A link to the option page or command code, labelled with string id. */
    private void command(int code, int id) throws IOException {
        link(RecordUtil.optionKey(code), RecordUtil.getStringEntry(id));
    }

    /** A form whose buttons go to this page with the action, or to the page itself without one. */
    private void form(String action) throws IOException {
        br();
        body.writeByte('F');
        int code = RecordUtil.optionCode(loader.getRequestUrl());
        // A page with no option code (the engine list at "se:") sends its forms back to "se:".
        String target = code != -1 ? RecordUtil.optionKey(code) : "se:";
        // With an action, the submit address becomes "o:" + code + "\0" + action, which build()
        // splits again.
        body.writeUTF(action == null ? target : RecordUtil.joinParts(target, "\0", action));
        // Forms are numbered within the page: 1, 2 and so on.
        body.writeByte(++form);
        body.writeUTF("");
    }

    /** A text field under its label: 'x' (with TextField constraints) or 'p'; 'h' is hidden. */
    private void field(int kind, int labelId, String name, String value, int constraints) throws IOException {
        if (kind != 'h') {
            line(RecordUtil.getStringEntry(labelId));
        }
        body.writeByte(kind);
        // Only 'x' fields carry a constraints byte. The values used here are those of MIDP
        // TextField: 0 any, 2 numeric, 4 URL.
        if (kind == 'x') {
            body.writeByte(constraints);
        }
        body.writeUTF(name);
        body.writeUTF(value != null ? value : "");
        fields++;
        // A hidden field adds no line of its own.
        if (kind != 'h') {
            token('B');
        }
    }

    /** A check box; index is the option number a select page's box stands for. */
    private void check(String name, int index, boolean checked, String label) throws IOException {
        body.writeByte('c');
        // The index is what a multiple select page's box stands for. Plain check boxes pass 0.
        body.writeShort(index);
        body.writeUTF(name);
        // A checked box submits "1". An unchecked one is left out of the form data, so param()
        // returns "" for it.
        body.writeUTF("1");
        body.writeByte(checked ? 1 : 0);
        fields++;
        // The box itself counts as line content, so br() after the label always ends the line.
        lineStart = false;
        // The leading space keeps the label clear of the box.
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
        // The tail is everything after the fixed header: 'N' title, 'A' address, the 'S' style
        // tokens, the body and 'Q'.
        ByteBuffer tail = new ByteBuffer(bytes.size() + 64);
        DataOutputStream out = new DataOutputStream(tail);
        out.writeByte('N');
        out.writeUTF(title);
        out.writeByte('A');
        out.writeUTF(loader.getRequestUrl());
        // Pairs of (style value, colour), one 'S' token each, in the order of the style numbers 0
        // to 4.
        int[] styles = {0, 0, 1, 0, 2, 0, 4, 0x0000CC, 17, 0};
        for (int i = 0; i < styles.length; i += 2) {
            out.writeByte('S');
            out.writeByte(styles[i]);
            out.writeInt(styles[i + 1]);
            out.writeByte(0);
        }
        bytes.writeTo(out);
        out.writeByte('Q');
        // The extra 48 bytes cover the 38-byte header.
        ByteBuffer all = new ByteBuffer(tail.size() + 48);
        DataOutputStream reply = new DataOutputStream(all);
        reply.writeByte(23);
        // After the version byte the header takes 37 bytes (4 + 5×2 + 4 + 6×2 + 1 + 2×2 + 2 for
        // the empty UTF). So this length covers the whole reply: a tail of 100 bytes gives 138.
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
        // The style count follows the table: 10 entries give 5 styles.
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
        PageLoader shown = canvas.currentPage.page;
        // The remote panel sets isKeyboard (remotePage), which makes its own versions of menus 258
        // and 294 apply.
        int[][] menus = shown != null && shown.isKeyboard ? REMOTE_MENUS : MENUS;
        // The chosen table is searched first and MENUS after it, so a REMOTE_MENUS entry wins over
        // the MENUS entry with the same code. With MENUS chosen, its first pass already finds
        // every code.
        for (int i = 0; i < MENUS.length + menus.length; i++) {
            int[] items = i < menus.length ? menus[i] : MENUS[i - menus.length];
            if (items[0] == code) {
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
                if (canvas.compact) {
                    // the key picker of the key table: the keys pressed so far; OK binds them
                    String[] keys = canvas.keyLabels(canvas.pickedKey << 16 | canvas.pickedSecondKey, true);
                    heading(RecordUtil.getStringEntry(701));
                    line(RecordUtil.getStringEntry(801));
                    text(BOLD, RecordUtil.joinParts(keys[0], keys[1]));
                    return true;
                }
                // Only the first line of the alert title is shown, in bold. A null title counts as
                // empty.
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
                command(45058, 6);
                command(SETTINGS, 37);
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
                PageLoader page = canvas.currentAction;
                if (canvas.reloading) {
                    // 25443: Yes (commands[5], action code 1) clears the history and the page cache
                    // (clearAll), then opens the start page
                    heading(RecordUtil.getStringEntry(1100));
                    confirm(1, 1101);
                    return true;
                }
                // 45068: options of the web page left for this one, which only that page answers:
                // no history entry (historyMode 2), as the clearing question
                heading(RecordUtil.getStringEntry(690));
                loader.historyMode = 2;
                if (page != null) {
                    line(page.getLabel(true));
                    text(RecordUtil.stripPrefix(page.getUrl(false)));
                    br();
                    command(512, 733);
                }
                return true;
            }
            case 97:
            case 45059:
                RecordUtil.loadBookmarksAndEngines();
                listPage(RecordUtil.bookmarkModel);
                loader.isItemList = true;
                loader.atRoot = true;
                loader.localBrowse = true;
                return true;
            case 53265:
                RecordUtil.loadTemplates();
                listPage(RecordUtil.templateModel);
                loader.isDataList = true;
                loader.clearKeys = true;
                loader.remoteBrowse = true;
                // Back and OK are set only when the list was opened from the editor or from a page
                // that wants restoring. Otherwise the loader keeps its default commands.
                if (RecordUtil.templateModel.listener != null || view.previousView != null && view.previousView.restoreOnBack) {
                    // opened from the editor, or from a page (53264): Back returns to it (commandAction, code 53265)
                    loader.leftCommand = BrowserCanvas.commands[0];
                    loader.rightCommand = BrowserCanvas.commands[4];
                }
                return true;
            case 512:
            case 523:
                return editPage(code == 512 ? RecordUtil.bookmarkModel : RecordUtil.templateModel, action, query);
            case 26189:
                filePage();
                return true;
            case 61441:
                remotePage();
                return true;
            case 53262:
                return renamePage(action);
            case 17456:
            case 61456:
                // ProgressView draws the transfers (61456: the remote panel's download) over the empty page
                listOptions();
                // The title is set directly, with no heading line, since ProgressView draws over
                // the page.
                title = RecordUtil.getStringEntry(699);
                loader.progressPage = true;
                // Only 61456 marks the progress page as remote.
                loader.isRemote = code == 61456;
                return true;
            case 53269:
                savedPages();
                return true;
            case 118:
                if (view.openSelect == null) {
                    // With no select field open, 118 shows the key table. With one open, it shows
                    // that field's options.
                    shortcuts();
                } else {
                    selectPage();
                }
                return true;
            case 117:
                // the camera (CameraCapture, BrowserCanvas.camera): OK takes the photo, OK again posts
                // it through the upload field; the page only needs a form for that
                heading(RecordUtil.getStringEntry(124));
                form(null);
                field('h', 0, "", "", 0);
                loader.leftCommand = commands[10];
                loader.rightCommand = commands[11];
                // answered once it posts: no history entry, as a Yes/No page (confirm)
                loader.historyMode = 2;
                return true;
            case 17457:
                return requestForm(query);
            case 17458:
                return ListItem.current == null ? requestForm(query) : transferPage(ListItem.current);
            case 17462:
                startTimePage();
                return true;
            case 17466:
                requests();
                return true;
            case 526:
            case 527:
            case 528:
            case 529:
                return transferDialog(code, action, query);
            case 53297:
                // Yes deletes the saved request focused on 17466 (action code 15), or all (16)
                RecordUtil.selectedDownload = RecordUtil.parseIndex(focusedLink());
                confirm(15, "all".equals(action) ? 789 : 788);
                // The action code goes from 15 to 16 only for "all".
                loader.actionCode += "all".equals(action) ? 1 : 0;
                return true;
            case SETTINGS: {
                String note = action == null ? null : settingsAction(action);
                // An empty note means the restore went through and a new canvas started: no page
                // is built.
                if ("".equals(note)) {
                    return false;
                }
                heading(RecordUtil.getStringEntry(37));
                if (note != null) {
                    line(note);
                }
                command(29509, 9);
                command(29508, 767);
                command(29518, 768);
                command(53290, 702);
                command(61446, 769);
                command(45094, 701);
                // the traffic counters (this run, and the stored total) and the settings kept in a file
                line(RecordUtil.joinParts(RecordUtil.getStringEntry(1063), ": ", RecordUtil.totalTransferText()));
                line(RecordUtil.joinParts(RecordUtil.getStringEntry(1064), ": ", RecordUtil.formatSize(RecordUtil.trafficTotal)));
                // The settings actions reach this same page after '\0' and come back here with
                // their note.
                link(RecordUtil.joinParts(RecordUtil.optionKey(SETTINGS), "\0reset"), RecordUtil.getStringEntry(1065));
                link(RecordUtil.joinParts(RecordUtil.optionKey(SETTINGS), "\0backup"), RecordUtil.getStringEntry(1066));
                link(RecordUtil.joinParts(RecordUtil.optionKey(SETTINGS), "\0restore"), RecordUtil.getStringEntry(1067));
                link("se:", RecordUtil.getStringEntry(902));
                // Cancel leaves the settings: a changed setting lays the screen out again (settingsChanged)
                loader.leftCommand = commands[0];
                loader.rightCommand = commands[11];
                return true;
            }
            case 29508:
            case 29509:
            case 29518:
                return settingsPage(code, action);
            case 17235:
                colourPage();
                return true;
            case 61446:
                accounts();
                return true;
            case 61449:
            case 61450:
                return accountForm(code, action);
            case 45058:
                history();
                return true;
            case 514: {
                // a history row, "title\0address" (22372); Yes deletes it (action code 4)
                String[] row = RecordUtil.splitString(query != null ? query : "", 2, '\0');
                text(BOLD, row[0]);
                br();
                if (row.length > 1 && row[1].length() != 0) {
                    link(row[1], RecordUtil.stripPrefix(row[1]));
                }
                confirm(4, 780);
                return true;
            }
            case 516:
                // Yes goes back and hands the address of the fired 'P'/'W' link to the phone (DT 7)
                loader.platformUrl = view.page != null ? view.page.platformUrl : null;
                text(BOLD, loader.platformUrl);
                br();
                confirm(0, 781);
                loader.callPending = true;
                return true;
            case 517:
                // Yes sends the 'm' link's text (currentUrl) to its number (currentTitle)
                heading(RecordUtil.getStringEntry(782));
                line(RecordUtil.joinParts(RecordUtil.getStringEntry(783), canvas.currentTitle));
                line(canvas.currentUrl);
                confirm(0, 784);
                loader.keepAlive = true;
                return true;
            case 518:
            case 519:
            case 520:
                entryPage(code, query);
                return true;
            case 521:
                confirm(8, 785);
                return true;
            case 524: {
                // Yes deletes the marked saved pages, or else the focused one (action code 12)
                String link = focusedLink();
                // Saved-page rows link "address\0address". The part after '\0' is kept, and a link
                // without '\0' is kept whole. With no focused link it is null, which leaves the
                // marked pages.
                loader.linkId = link != null && link.indexOf('\0') >= 0 ? link.substring(link.indexOf('\0') + 1) : link;
                confirm(12, 936);
                return true;
            }
            case 515:
                // Yes deletes the focused bookmark (action code 6) or template (10), or the marked ones
                confirm(shown != null && shown.isDataList ? 10 : 6, 930);
                return true;
            case 90:
            case 77:
                return find(code, action);
            case -1:
                // "se:" (RecordUtil.navigate), the one address without a code that comes here
                return engines(action);
            default:
                heading(RecordUtil.getStringEntry(734));
                line(RecordUtil.joinParts("o:", String.valueOf(code)));
                // An unknown code still builds a page, with its number under heading 734 and
                // status 404.
                status = 404;
                return true;
        }
    }

    /**
     * Looks up the string id paired with the command code. A code not in LABELS gets 734, the same
     * id as the heading for an unknown page.
     */
    private static int label(int command) {
        for (int i = 0; i < LABELS.length; i += 2) {
            if (LABELS[i] == command) {
                return LABELS[i + 1];
            }
        }
        // LABELS holds pairs, so only even positions are codes. A label id equal to a code is
        // never matched by mistake.
        return 734;
    }

    /** The connection test: the run's state, then one line per server slot. */
    private void testPage() throws IOException {
        heading(RecordUtil.getStringEntry(731));
        boolean working = false;
        // A missing state table counts as nothing working, and no slot lines follow.
        for (int i = 0; RecordUtil.slotStates != null && i < RecordUtil.slotStates.length; i++) {
            working |= RecordUtil.slotStates[i] == 1;
        }
        // 735 when the test state is 1, otherwise 736 if any slot works and 737 if none does.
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
        // The ".." row appears in every folder but the root "/".
        if (!model.currentPath.equals("/")) {
            link(RecordUtil.optionKey(25700), "..");
        }
        for (int i = 0; i < model.entries.size(); i++) {
            Object[] entry = (Object[]) model.entries.elementAt(i);
            // entry[4] is the folder path. Only entries of the current folder become rows, and
            // null entries are skipped.
            if (entry != null && model.currentPath.equals(entry[4])) {
                // indexMap has one element per entry row, in the same order and without the ".."
                // row. Row n maps to the entry at indexMap[n].
                model.indexMap.addElement(new Integer(i));
                String url = (String) entry[0];
                // Types 4 and 6 are folders. A template folder keeps its own address so it opens
                // in place.
                boolean folder = PageLoader.getType(entry) == 4 || PageLoader.getType(entry) == 6;
                if (model == RecordUtil.templateModel && !folder) {
                    // While an editor waits for a template, the row's address is its position in
                    // model.entries. Otherwise every template row opens 100.
                    url = model.listener != null ? String.valueOf(i) : RecordUtil.optionKey(100);
                }
                // A null address becomes an empty link rather than a failed write.
                link(url != null ? url : "", (String) entry[1], model.pendingEntries.contains(entry));
            }
        }
        // The "empty" line is written when no row belongs to this folder, even if other folders
        // have entries.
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
            // The form must have at least the name and address fields, in the order editPage
            // writes them (n, then u).
            if (shown != null && shown.entries != null && shown.entries.length >= 2) {
                String name = shown.entries[0].value.trim();
                String url = shown.entries[1].value.trim();
                // An empty name takes the address. When both are empty nothing is saved, but the
                // page still returns to the list.
                if (name.length() == 0) {
                    name = url;
                }
                if (name.length() != 0) {
                    boolean folder = RecordUtil.endsWithChar(name, '/');
                    // A new entry starts in the current folder (entry[4]). Its slot 2 is left
                    // null.
                    Object[] entry = edited != null ? edited : new Object[] {null, null, null, null, model.currentPath};
                    // A folder gets a unique name only when the name changes, so saving a folder
                    // unchanged keeps it as it is.
                    if (folder && !name.equals(entry[1])) {
                        name = model.makeUniqueName(name, model.currentPath, false);
                        // a renamed folder takes what is in it along
                        if (entry[1] != null && RecordUtil.endsWithChar((String) entry[1], '/')) {
                            // The old and new prefixes are both in the current folder. Every entry
                            // under the old folder path moves to the new one.
                            model.renamePathPrefix(RecordUtil.joinParts(model.currentPath, (String) entry[1]), RecordUtil.joinParts(model.currentPath, name));
                        }
                    }
                    // A folder's address is the folder page 26210. Its type byte is 4 (a folder in
                    // listPage), and 1 for everything else.
                    entry[0] = folder ? RecordUtil.optionKey(26210) : url;
                    entry[1] = name;
                    entry[3] = new Byte((byte) (folder ? 4 : 1));
                    if (edited == null) {
                        model.entries.addElement(entry);
                    }
                    model.changed = true;
                    if (model == RecordUtil.bookmarkModel) {
                        RecordUtil.saveBookmarks();
                    } else {
                        RecordUtil.saveTemplates();
                    }
                }
            }
            // Cleared on every save, stored or not, so the next open starts without an entry.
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
                // The first entry with this name in the current folder is the one edited. With
                // duplicate names the later ones are never picked.
                if (entry != null && name.equals(entry[1]) && model.currentPath.equals(entry[4])) {
                    edited = entry;
                    break;
                }
            }
        } else if (BrowserCanvas.instance2.currentAction != null && model == RecordUtil.bookmarkModel) {
            name = BrowserCanvas.instance2.currentAction.getLabel(true);
            url = BrowserCanvas.instance2.currentAction.getUrl(false);
        }
        heading(RecordUtil.getStringEntry(edited != null ? 16 : 744));
        // answered once saved: no history entry, as a Yes/No page (confirm)
        loader.historyMode = 2;
        if (model.hasPending) {
            // several entries are marked: the page only tells how many
            line(name);
            return true;
        }
        form("save");
        field('x', 745, "n", name, 0);
        // Only the bookmark address field gets the URL constraint (4).
        field('x', model == RecordUtil.bookmarkModel ? 42 : 746, "u", url, model == RecordUtil.bookmarkModel ? 4 : 0);
        submit(747);
        return true;
    }

    /** The file panel of the view's phase (PathUtil): its folder, a page of its rows, the pager. */
    private void filePage() throws IOException {
        RecordUtil.ensureFilePanel();
        PathUtil panel = RecordUtil.filePanels[view.phase];
        String dir = panel.getBaseDir();
        heading(dir.length() != 0 ? dir : "/");
        if (panel.messageText != null) {
            line(panel.messageText);
        }
        // the import (mode 4) and the opening of a saved page (6) take the file fired in the list instead
        if (panel.mode != 2 && panel.mode != 4 && panel.mode != 6 && dir.length() != 0) {
            command(26163, 748);
        }
        // A limit of 0 or less still pages one row at a time.
        int size = RecordUtil.maxInt(RecordUtil.itemLimit, 1);
        // A ceiling division with at least one page. 25 rows at 10 a page give 3 pages, and no
        // rows give 1.
        int pages = RecordUtil.maxInt((panel.entries.size() + size - 1) / size, 1);
        // A page number left over from a longer listing drops to the last page.
        if (panel.page > pages) {
            panel.page = pages;
        }
        if (dir.length() != 0) {
            link("../", "..");
        }
        // Page 3 at 10 a page shows rows 20 to 29, or fewer at the end.
        rows(panel.entries, (panel.page - 1) * size, size, PathUtil.markedNames);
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
        // The next and previous numbers stay within 1..pages, so a pager key on the first or last
        // page reloads that page.
        loader.nextPageNumber = RecordUtil.minInt(panel.page + 1, pages);
        loader.prevPageNumber = RecordUtil.maxInt(panel.page - 1, 1);
        loader.pageStart = 1;
        loader.pageEnd = pages;
        loader.isColorPage = true;
        loader.forceDisplay = true;
    }

    /** Rename (24887) of the entry the file panel's menu was opened on (RecordUtil.defaults[phase]). */
    private boolean renamePage(String action) throws IOException {
        if ("save".equals(action)) {
            // The form's values must be read before goBack, since view.page changes with it.
            String name = param(shownValues(), "n");
            // back to the listing the form was opened on, in its own history step, as Back from the form goes
            view.goBack(false);
            RecordUtil.filePanels[view.phase].rename(name);
            return false;
        }
        heading(RecordUtil.getStringEntry(718));
        form("save");
        field('x', 745, "n", RecordUtil.stripTrailingSlash(RecordUtil.nullToEmpty(RecordUtil.defaults[view.phase])), 0);
        submit(747);
        return true;
    }

    /** The remote (FTP) panel: the account's folder and its rows; a fired row goes to Config.handle. */
    private void remotePage() throws IOException {
        RecordUtil.ensureFtpPanel(false, false);
        Config panel = RecordUtil.ftpPanel;
        heading(RecordUtil.accountName);
        link("../", "..");
        rows(panel.entries, 0, panel.entries.size(), panel.markedNames);
        loader.isKeyboard = true;
        loader.isRemote = true;
    }

    /** Rows from..from+count of a panel: a link with the name, marked names in bold, then the size. */
    private void rows(Vector entries, int from, int count, Vector marked) throws IOException {
        for (int i = from; i < entries.size() && i < from + count; i++) {
            String[] row = (String[]) entries.elementAt(i);
            String name = row[0];
            startLink(name);
            // The marked test compares names only, so a name marked in one folder also shows bold
            // in another.
            text(marked.contains(name) ? BOLD : LINK, name);
            token('E');
            // Sizes are shown for files only, and only when the row has one.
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
        // With no store there are no rows, so store.selection is not reached.
        int from = store != null ? store.offset : 0;
        for (int i = from; i < entries.size() && i < from + RecordUtil.itemLimit; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            String url = (String) entry[1];
            // A non-empty RecordUtil.bookmarkText keeps only the pages whose address contains it.
            if (RecordUtil.isNotEmptyString(RecordUtil.bookmarkText) && url.indexOf(RecordUtil.bookmarkText) < 0) {
                continue;
            }
            // The row links "address\0address". 524 reads the part after '\0'.
            link(RecordUtil.joinParts(url, "\0", url), RecordUtil.stripPrefix(url), store.selection.contains(entry[0]));
        }
        if (entries.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
        loader.isBookmarkPage = true;
        loader.inList = true;
    }

    /**
     * The options of the select field being chosen (view.openSelect): a link "fcb://entry/n" per
     * option of a single select, a check box per option of a multiple one; the field lives in
     * the form page kept as the view's cache.
     */
    private void selectPage() throws IOException {
        MenuItem item = view.openSelect;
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
                check(item.name, i, item.checked[i], item.options[i]);
            } else {
                // A single select links each option. The option that is checked shows bold.
                link(RecordUtil.joinParts("fcb://", String.valueOf(entry), "/", String.valueOf(i)), item.options[i], item.checked[i]);
            }
        }
        // Only a multiple select gets OK and Cancel, which send the boxes.
        if (item.multiSelect) {
            loader.leftCommand = BrowserCanvas.commands[10];
            loader.rightCommand = BrowserCanvas.commands[11];
        }
    }

    /**
     * The key table (45094): a select field "hk1" with a row per slot of RecordUtil.keyTable, the
     * label of its command (RecordUtil.labelIds) and its keys. Fired, it lists the rows
     * (selectPage); a fired row takes the next keys, and OK binds them (BrowserCanvas.commandAction).
     */
    private void shortcuts() throws IOException {
        if (RecordUtil.labelIds == null) {
            // Built once, on first use. Slot i shows the label of command 45056 + i, the same slot
            // numbering as startLink.
            RecordUtil.labelIds = new int[RecordUtil.keyTableSize];
            for (int i = 0; i < RecordUtil.keyTableSize; i++) {
                RecordUtil.labelIds[i] = label(45056 + i);
            }
        }
        heading(RecordUtil.getStringEntry(701));
        form(null);
        body.writeByte('s');
        body.writeUTF("hk1");
        body.writeByte(0);
        // A single select with one option per key table slot.
        body.writeShort(RecordUtil.keyTableSize);
        for (int i = 0; i < RecordUtil.keyTableSize; i++) {
            String[] keys = BrowserCanvas.instance2.keyLabels(RecordUtil.keyTable[i], true);
            body.writeByte('o');
            body.writeUTF(RecordUtil.joinParts(String.valueOf(i + 1), ":", RecordUtil.getStringEntry(RecordUtil.labelIds[i + RecordUtil.labelOffset]),
                    "/", RecordUtil.joinParts(keys[0], keys[1])));
            // An option's value is the packed key int of its slot, written in decimal.
            body.writeUTF(String.valueOf(RecordUtil.keyTable[i]));
            body.writeByte(0);
        }
        // The select counts as one field, whatever the number of options.
        fields++;
        token('B');
    }

    /**
     * Find in page: 90 asks for the word, its button ("find") searches from the top, 77 from the
     * text after the last match, and from the top again when nothing follows. The page left for
     * this one is searched (RecordUtil.extractText); on the way back a match is scrolled to and
     * drawn highlighted (RecordUtil.drawHighlightedText). An empty word highlights nothing.
     */
    private boolean find(int code, String action) throws IOException {
        if (code == 90 && action == null) {
            heading(RecordUtil.getStringEntry(900));
            form("find");
            field('x', 903, "w", view.findWord, 0);
            check("c", 0, view.findMatchCase, RecordUtil.getStringEntry(904));
            check("o", 0, view.findWholeWord, RecordUtil.getStringEntry(905));
            check("a", 0, view.findHighlightAll, RecordUtil.getStringEntry(906));
            submit(900);
            return true;
        }
        PageLoader page = BrowserCanvas.instance2.currentAction;
        if (code == 90) {
            String values = shownValues();
            view.findWord = param(values, "w");
            // A box counts as set when it sent any value, since unchecked boxes send none.
            view.findMatchCase = param(values, "c").length() != 0;
            view.findWholeWord = param(values, "o").length() != 0;
            view.findHighlightAll = param(values, "a").length() != 0;
            if (page != null) {
                // A new word starts from the top of the page, not after an earlier match.
                page.highlightMatches = false;
            }
        }
        String word = view.findWord;
        int hit = -1;
        if (page != null && page.rawData != null && word != null && word.length() != 0) {
            // a match is the offset of its text record plus 2 (width), then the length and the text
            int last = RecordUtil.searchStart;
            // Searching again starts after the text of the last match: its record byte at last,
            // the length short at last + 1, then the text. last = 100 with a length of 12 gives
            // 115.
            int from = page.highlightMatches && last > 0 ? last + 3 + RecordUtil.readShort(page.rawData, last + 1) : 0;
            String needle = view.findMatchCase ? word : RecordUtil.toLowerString(word);
            hit = findFrom(page, from, needle);
            // A search that finds nothing after the last match tries once more from the top.
            if (hit == -1 && from != 0) {
                hit = findFrom(page, 0, needle);
            }
            page.highlightMatches = true;
        }
        // -1 when nothing is found, so the next 77 searches from the top.
        RecordUtil.searchStart = hit;
        int row = page != null ? page.findLineAt(hit) : -1;
        if (view.page != page) {
            // from the form 90 back to the very page searched (as from the select page 118), at the match
            if (row != -1) {
                page.savedScroll = page.lineHeights[row] - page.lineBottoms[row];
            }
            view.cache = page;
            view.goBack(false);
        } else if (row != -1) {
            // 77 opens on the page itself, which stays on show
            view.scrollTo(row);
        }
        if (hit == -1 && word != null && word.length() != 0) {
            BrowserCanvas.instance2.showInfo(RecordUtil.joinParts(RecordUtil.getStringEntry(907), word));
        }
        return false;
    }

    /** The first match from offset from, or -1; the needle is lower case unless the case is to match. */
    private int findFrom(PageLoader page, int from, String needle) {
        Vector found = RecordUtil.extractText(from, page, true, Integer.MAX_VALUE, needle, view.findMatchCase, view.findWholeWord, false);
        // A match counts only when extractText returns exactly one result. A result that is not a
        // number gives -1.
        return found != null && found.size() == 1 ? RecordUtil.parseIntOrDefault((String) found.elementAt(0), -1) : -1;
    }

    /**
     * The search engines ("se:"): each row links its choice (setsrh:///n, RecordUtil.navigate),
     * the chosen one in bold; the form adds one, an http address where the server puts the words
     * of a search:/// field in place of "%s".
     */
    private boolean engines(String action) throws IOException {
        Vector engines = RecordUtil.searchEngines;
        if ("save".equals(action)) {
            String values = shownValues();
            String name = param(values, "n").trim();
            String url = param(values, "u").trim();
            // the source a search posts is the address without its "http://" (BrowserCanvas)
            url = url.startsWith("http://") ? url : RecordUtil.joinParts("http://", url);
            if (url.length() > 7) {
                // An engine is {address, name, null}. The name defaults to the address.
                engines.addElement(new Object[] {url, name.length() != 0 ? name : url, null});
                RecordUtil.saveSearchEngines();
            }
            view.reload();
            return false;
        }
        RecordUtil.loadBookmarksAndEngines();
        heading(RecordUtil.getStringEntry(902));
        for (int i = 0; i < engines.size(); i++) {
            link(RecordUtil.joinParts("setsrh:///", String.valueOf(i)), (String) RecordUtil.searchEngineField(i, 1), i == RecordUtil.searchEngineIndex);
        }
        if (engines.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
        form("save");
        field('x', 745, "n", "", 0);
        field('x', 908, "u", "http://", 4);
        submit(909);
        return true;
    }

    /** The value of field name in url-encoded form data, "" when it is not there (a box not checked). */
    private static String param(String values, String name) {
        String value = PageLoader.getParam(values != null ? values : "", name);
        // A missing field, or missing form data, gives "" rather than null, so callers can test
        // with length() and trim().
        return value != null ? RecordUtil.urlDecode(value) : "";
    }

    /** The values of the form on show, as its submit would send them. */
    private String shownValues() {
        return view.page != null && view.page.entries != null ? RecordUtil.joinNames(view.page.entries, null) : "";
    }

    /** The address of the focused link of the page on show, or null. */
    private String focusedLink() {
        PageLoader shown = view.page;
        // Only a focused 'L' token counts, so a focus on other content gives null.
        return shown != null && view.focusOffset >= 0 && shown.byteAt(view.focusOffset) == 'L' ? shown.readString(view.focusOffset) : null;
    }

    /** A question answered with Yes (commands[5], which acts on the page's action code) or No. */
    private void confirm(int actionCode, int textId) throws IOException {
        line(RecordUtil.getStringEntry(textId));
        // no history entry of its own (historyMode 2): once answered, Back never shows it again
        loader.historyMode = 2;
        // The default title applies only when no heading was written before the question.
        if (title.length() == 0) {
            title = RecordUtil.getStringEntry(276);
        }
        loader.actionCode = actionCode;
        loader.leftCommand = BrowserCanvas.commands[5];
        loader.rightCommand = BrowserCanvas.commands[6];
    }

    /** The list commands 17465, 17460 and 17461 open the transfer list again with a flag set. */
    private static void listOptions() {
        Vector items = Settings.transfers;
        if (items != null && (Settings.sortByName || Settings.sortByDate || Settings.removeCompleted)) {
            // Removal runs from the end, so a removed row does not shift the next one out of the
            // loop.
            for (int i = items.size() - 1; Settings.removeCompleted && i >= 0; i--) {
                if (((ListItem) items.elementAt(i)).complete) {
                    items.removeElementAt(i);
                }
            }
            // by name, or the latest started first
            for (int i = 1; !Settings.removeCompleted && i < items.size(); i++) {
                ListItem item = (ListItem) items.elementAt(i);
                int at = i;
                while (at > 0 && (Settings.sortByName ? item.label.compareTo(((ListItem) items.elementAt(at - 1)).label) < 0
                        : item.startTime > ((ListItem) items.elementAt(at - 1)).startTime)) {
                    at--;
                }
                items.removeElementAt(i);
                items.insertElementAt(item, at);
            }
            Settings.changed();
        }
        // The flags are cleared every time, so each list command acts once.
        Settings.sortByName = false;
        Settings.sortByDate = false;
        Settings.removeCompleted = false;
    }

    /**
     * A new transfer (17457), or on 17458 the saved request that setdti took over (Settings.apply):
     * address, file name, folder, compression, image quality and connection mode, with the form
     * data and the referrer hidden. Start (17464) and save for later (17459) open the page again
     * with the form's values (openItem); Settings.startRequest tells which: start queues the request
     * and starts it (Settings.submit), save keeps it with the saved requests (17466).
     */
    private boolean requestForm(String query) throws IOException {
        if (!Settings.initialized) {
            Settings.init();
        }
        String url = RecordUtil.isNotEmptyString(Settings.serverUrl) ? Settings.serverUrl : RecordUtil.nullToEmpty(RecordUtil.linkUrl);
        // A query acts only when its "u" is not empty. A query without an address still sets url
        // to "", and the form then shows an empty address.
        if (query != null && (url = param(query, "u").trim()).length() != 0) {
            String name = param(query, "n").trim();
            String folder = param(query, "d").trim();
            Settings.compression = RecordUtil.parseIntOrDefault(param(query, "c"), Settings.compression);
            Settings.imageQuality = RecordUtil.parseIntOrDefault(param(query, "q"), Settings.imageQuality);
            Settings.connectionMode = RecordUtil.parseIntOrDefault(param(query, "m"), Settings.connectionMode);
            // The request layout is {address, encoded form data, referrer, name, compression,
            // quality, mode, folder or null, "false", "0"}. requests() reads [0] and [3]. A folder
            // always ends in '/'.
            String[] request = {url, RecordUtil.urlEncode(param(query, "f"), true, true), param(query, "r"),
                    name.length() != 0 ? name : Settings.fileNameOf(url), String.valueOf(Settings.compression),
                    String.valueOf(Settings.imageQuality), String.valueOf(Settings.connectionMode),
                    folder.length() == 0 ? null : RecordUtil.endsWithChar(folder, '/') ? folder : RecordUtil.joinParts(folder, "/"),
                    String.valueOf(false), String.valueOf(0)};
            if (Settings.startRequest) {
                // The flag is cleared before the request is submitted, so the next send of the
                // form saves unless start is chosen again.
                Settings.startRequest = false;
                Settings.submit(request);
                Settings.open(url);
            } else {
                Settings.requests.addElement(request);
                Settings.changed();
                BrowserCanvas.instance2.showMessage(17466);
            }
            return false;
        }
        PageLoader from = BrowserCanvas.instance2.currentAction;
        heading(RecordUtil.getStringEntry(726));
        form(null);
        field('x', 42, "u", url, 4);
        field('x', 745, "n", RecordUtil.isNotEmptyString(Settings.fileName) ? Settings.fileName : Settings.fileNameOf(url), 0);
        field('x', 753, "d", RecordUtil.isNotEmptyString(Settings.folder) ? Settings.folder : RecordUtil.primaryPath, 0);
        field('x', 754, "c", String.valueOf(Settings.compression), 2);
        field('x', 755, "q", String.valueOf(Settings.imageQuality), 2);
        field('x', 756, "m", String.valueOf(Settings.connectionMode), 2);
        field('h', 0, "f", Settings.requestData, 0);
        // The referrer is the page left, and only for a new transfer (17457), not for a saved
        // request shown on 17458.
        field('h', 0, "r", from != null && RecordUtil.optionCode(loader.getRequestUrl()) == 17457 ? from.getUrl(false) : "", 0);
        command(17464, 723);
        command(17459, 749);
        return true;
    }

    /**
     * One transfer (53303 selects it): what it fetches, where to, how far, its start time (17462)
     * and its commands; fileUrls[0].path is its file for 17468 (open on the phone) and 17469.
     */
    private boolean transferPage(ListItem item) throws IOException {
        heading(item.label);
        line(item.url);
        line(RecordUtil.joinParts(RecordUtil.getStringEntry(757), ": ", item.path));
        line(RecordUtil.joinParts(RecordUtil.getStringEntry(308), RecordUtil.formatSize(item.done),
                item.total >= 0 ? RecordUtil.joinParts(" / ", RecordUtil.formatSize(item.total)) : "", " ",
                RecordUtil.getStringEntry(item.complete ? 91 : item.state == ListItem.RUNNING ? 758 : item.state == ListItem.FAILED ? 627 : 762)));
        if (RecordUtil.isNotEmptyString(item.error)) {
            line(item.error);
        }
        link(RecordUtil.optionKey(17462), RecordUtil.joinParts(RecordUtil.getStringEntry(761), ": ",
                item.startTime != -1L ? RecordUtil.formatDateTime(item.startTime, false) : "-"));
        int[] commands = {53291, 53300, 17468, 17469, 53292, 53293, 53294, 53295};
        for (int i = 0; i < commands.length; i++) {
            command(commands[i], label(commands[i]));
        }
        UrlUtil file = new UrlUtil("");
        file.path = RecordUtil.joinParts("file:///", item.path);
        loader.fileUrls = new UrlUtil[] {file};
        return true;
    }

    /**
     * The start time of the transfer on show (17462). Its date field is the phone's date picker:
     * OK stores the picked time in the transfer (Settings.storeDate), Cancel keeps it; both return
     * to 17458.
     */
    private void startTimePage() throws IOException {
        ListItem item = ListItem.current;
        heading(RecordUtil.getStringEntry(761));
        if (item != null) {
            line(item.label);
            Settings.dateTarget = item;
            Settings.dateEdit = true;
            Settings.dateEnabled = true;
            BrowserCanvas.dateEditing = true;
            BrowserCanvas.showDatePicker();
        }
    }

    /** The saved requests (Settings.requests); a fired row is taken over for 17458 (setdti). */
    private void requests() throws IOException {
        if (!Settings.initialized) {
            Settings.init();
        }
        // With no current transfer, 17458 shows the request form (see describe), which is where a
        // saved request taken over with setdti appears.
        ListItem.current = null;
        // no history entry of its own (historyMode 2): Back shows 17458 (BrowserCanvas.commandAction)
        // in the history step the list was opened from, so Back from there leaves
        loader.historyMode = 2;
        heading(RecordUtil.getStringEntry(750));
        Vector requests = Settings.requests;
        for (int i = 0; i < requests.size(); i++) {
            String[] request = (String[]) requests.elementAt(i);
            link(RecordUtil.joinParts("setdti:///", String.valueOf(i)), RecordUtil.isNotEmptyString(request[3]) ? request[3] : request[0]);
        }
        if (requests.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        } else {
            link(RecordUtil.joinParts(RecordUtil.optionKey(53297), "\0", "all"), RecordUtil.getStringEntry(787));
        }
    }

    /**
     * The dialogs on the transfer of the list (Settings.selectedItem()): 526 renames it, 527
     * removes it from the list and 528 its file too (Yes opens the page again, action codes 13
     * and 14, and the list shows), 529 tells what it was made from.
     */
    private boolean transferDialog(int code, String action, String query) throws IOException {
        ListItem item = Settings.selectedItem();
        if (item == null) {
            heading(RecordUtil.getStringEntry(734));
            return true;
        }
        if (code == 526 && "save".equals(action)) {
            String name = param(shownValues(), "n").trim();
            // A running transfer keeps its name. The file is renamed only if it exists, but the
            // path and label change either way.
            if (name.length() != 0 && item.state != ListItem.RUNNING) {
                if (item.path.length() != 0) {
                    FileAccess file = RecordUtil.ensureController(null);
                    file.setPath(item.path);
                    if (file.exists()) {
                        file.rename(name);
                    }
                    file.close();
                    item.path = RecordUtil.joinParts(PathUtil.directoryOf(item.path), name);
                }
                item.label = name;
                Settings.changed();
            }
            BrowserCanvas.instance2.showMessage(53302);
            return false;
        }
        if (code == 526) {
            heading(RecordUtil.getStringEntry(718));
            form("save");
            field('x', 745, "n", item.label, 0);
            submit(747);
        } else if (code == 529) {
            heading(item.label);
            line(item.url);
            line(RecordUtil.joinParts(RecordUtil.getStringEntry(790), ": ", item.referrer));
            line(RecordUtil.joinParts(RecordUtil.getStringEntry(791), ": ", item.query));
            line(RecordUtil.joinParts(RecordUtil.getStringEntry(757), ": ", item.path));
        } else if (query != null) {
            item.stop();
            // Only 528 deletes the file. 527 leaves it on the phone.
            if (code == 528 && item.path.length() != 0) {
                FileAccess file = RecordUtil.ensureController(null);
                file.setPath(item.path);
                if (file.exists()) {
                    file.deleteFile(false);
                }
                file.close();
            }
            Settings.transfers.removeElement(item);
            // No transfer stays selected once its row is gone.
            Settings.select(-1);
            Settings.changed();
            return false;
        } else {
            text(BOLD, item.label);
            br();
            confirm(code == 527 ? 13 : 14, code == 527 ? 765 : 766);
        }
        return true;
    }

    /**
     * The settings pages: 29509 the server (its address field is the editor with the server list,
     * mode 2, and the connection test), 29508 the display, 29518 editing. The form's values are
     * applied and written by the settings writers; PageLoader.settingsChanged makes the way back
     * lay the screen out again.
     */
    private boolean settingsPage(int code, String action) throws IOException {
        if ("save".equals(action)) {
            String values = shownValues();
            if (code == 29509) {
                String url = param(values, "a").trim();
                // An empty address changes nothing, but the settings are still written below.
                if (url.length() != 0) {
                    // every slot uses the stored address, as loadSettingsFrom does
                    RecordUtil.defaultServerUrl = url;
                    for (int i = 0; i < RecordUtil.serverUrls.length; i++) {
                        RecordUtil.serverUrls[i] = url;
                    }
                    // The server list is written only when the address is new to it.
                    if (!RecordUtil.serverList.contains(url)) {
                        RecordUtil.serverList.addElement(url);
                        PageLoader.save(null, "srv", RecordUtil.serverList);
                    }
                }
            } else if (code == 29508) {
                RecordUtil.fullScreen = param(values, "f").length() != 0;
                RecordUtil.bitmapFontOn = param(values, "s").length() != 0;
                RecordUtil.autoRefresh = param(values, "h").length() != 0;
                // saved pages: snapshots, kept in the store that start step 5 makes when both are on
                boolean snapshots = param(values, "r").length() != 0;
                // each tab's saved pages are held in the form of the old value: they go, as destroyTab empties them
                for (int i = 0; snapshots != RecordUtil.snapshotPages && i < BrowserCanvas.instance2.views.length; i++) {
                    if (BrowserCanvas.instance2.views[i].savedPages != null) {
                        BrowserCanvas.instance2.views[i].savedPages.removeAllElements();
                    }
                }
                RecordUtil.snapshotPages = snapshots;
                RecordUtil.persistentSnapshots = param(values, "e").length() != 0;
                RecordUtil.matchSavedByAddress = param(values, "n").length() != 0;
                // The persistent store is made only when both snapshot settings are on, and only
                // once.
                if (RecordUtil.snapshotPages && RecordUtil.persistentSnapshots && BrowserCanvas.instance2.bookmarkManager == null) {
                    BrowserCanvas.instance2.bookmarkManager = new BookmarkStore();
                }
                RecordUtil.writeSettings(null);
                // the sizes Font.getFont takes: 8 small, 0 medium, 16 large
                int size = RecordUtil.parseIntOrDefault(param(values, "z"), -1);
                // Any other value, or a value that is not a number, keeps the current size.
                RecordUtil.uiFontSize = size == 0 || size == 8 || size == 16 ? size : RecordUtil.uiFontSize;
                RecordUtil.lightControl = param(values, "l").length() != 0;
                // At least 1 second. A value that is not a number keeps the current duration.
                RecordUtil.lightDurationSec = RecordUtil.maxInt(1, RecordUtil.parseIntOrDefault(param(values, "d"), RecordUtil.lightDurationSec));
                RecordUtil.saveSettings(null);
            } else {
                RecordUtil.soundFx = param(values, "t").length() != 0;
                RecordUtil.enabledCheck = param(values, "c").length() != 0;
                RecordUtil.predictiveText = param(values, "p").length() != 0;
                RecordUtil.animated = param(values, "k").length() != 0;
                RecordUtil.saveExtraSettings(null);
                RecordUtil.saveSettings(null);
            }
            // Written on every save, whichever page was sent.
            RecordUtil.writeSettings(null, false);
            PageLoader.settingsChanged = true;
            BrowserCanvas.instance2.showMessage(SETTINGS);
            return false;
        }
        form("save");
        if (code == 29509) {
            heading(RecordUtil.getStringEntry(9));
            // The server list is loaded once. When nothing is stored it becomes empty rather than
            // staying null.
            if (RecordUtil.serverList == null && (RecordUtil.serverList = PageLoader.load(null, true, "srv", 0)) == null) {
                RecordUtil.serverList = new Vector(0);
            }
            field('x', 772, "a", RecordUtil.defaultServerUrl, 4);
            submit(747);
            command(80, 731);
        } else if (code == 29508) {
            heading(RecordUtil.getStringEntry(767));
            check("f", 0, RecordUtil.fullScreen, RecordUtil.getStringEntry(695));
            check("s", 1, RecordUtil.bitmapFontOn, RecordUtil.getStringEntry(770));
            check("h", 2, RecordUtil.autoRefresh, RecordUtil.getStringEntry(771));
            check("r", 3, RecordUtil.snapshotPages, RecordUtil.getStringEntry(934));
            check("e", 4, RecordUtil.persistentSnapshots, RecordUtil.getStringEntry(935));
            check("n", 6, RecordUtil.matchSavedByAddress, RecordUtil.getStringEntry(937));
            field('x', 1060, "z", String.valueOf(RecordUtil.uiFontSize), 2);
            check("l", 5, RecordUtil.lightControl, RecordUtil.getStringEntry(1061));
            field('x', 1062, "d", String.valueOf(RecordUtil.lightDurationSec), 2);
            submit(747);
            command(53290, 702);
        } else {
            heading(RecordUtil.getStringEntry(768));
            check("t", 0, RecordUtil.soundFx, RecordUtil.getStringEntry(424));
            check("c", 1, RecordUtil.enabledCheck, RecordUtil.getStringEntry(773));
            check("p", 2, RecordUtil.predictiveText, RecordUtil.getStringEntry(774));
            check("k", 3, RecordUtil.animated, RecordUtil.getStringEntry(574));
            submit(747);
        }
        return true;
    }

    /**
     * An action of the settings page: "reset" clears the traffic counters; "backup" writes
     * RecordUtil.createBackup to settings.omb in the folder the file panel shows, "restore" reads it
     * back with RecordUtil.restoreBackup, which starts a new canvas (then ""). Else the note to show.
     */
    private String settingsAction(String action) {
        if ("reset".equals(action)) {
            // All five counters go to 0 together and are written at once. The page then shows
            // again with no note.
            RecordUtil.uploadBytes = RecordUtil.downloadBytes = RecordUtil.requestBytes = RecordUtil.responseBytes = RecordUtil.trafficTotal = 0L;
            RecordUtil.writeSettings(null, false);
            return null;
        }
        RecordUtil.ensureFilePanel();
        int phase = BrowserCanvas.instance2.currentPage.phase;
        // The backup always goes to settings.omb in the folder the current phase's file panel
        // shows, so backup and restore must be run from the same folder.
        String path = RecordUtil.joinParts(RecordUtil.filePanels[phase].getBaseDir(), "settings.omb");
        FileAccess file = RecordUtil.fileBackends[phase];
        file.setPath(path);
        if ("backup".equals(action)) {
            byte[] backup = RecordUtil.createBackup();
            // A missing file is created first. A failure at any step (no backup data, creating,
            // writing) shows message 147.
            return backup != null && (file.exists() || file.createFile()) && file.writeBytes(backup)
                    ? RecordUtil.joinParts(RecordUtil.getStringEntry(1068), " ", path) : RecordUtil.getStringEntry(147);
        }
        // A missing file, or a restore that fails, shows message 1069.
        return file.exists() && RecordUtil.restoreBackup(file.readBytes()) ? "" : RecordUtil.getStringEntry(1069);
    }

    /**
     * The colours being edited (colorIndexes, a copy of the palette made by 53290): a field per
     * colour opens the colour dialog (setcol:///n); the form's button, whose target is this page,
     * copies the palette back; 45070 applies the edited colours.
     */
    private void colourPage() throws IOException {
        // The copy is made only when there is none, so the edits survive leaving and coming back
        // to this page.
        if (RecordUtil.colorIndexes == null) {
            RecordUtil.colorIndexes = new int[RecordUtil.palette.length];
            System.arraycopy(RecordUtil.palette, 0, RecordUtil.colorIndexes, 0, RecordUtil.palette.length);
        }
        heading(RecordUtil.getStringEntry(702));
        command(45070, 728);
        form(null);
        for (int i = 0; i < RecordUtil.colorIndexes.length; i++) {
            // The label ids run from 216, one per colour. The field name carries the colour's
            // index for the colour dialog.
            field('x', 216 + i, RecordUtil.joinParts("setcol:///", String.valueOf(i)), "", 0);
        }
        submit(775);
    }

    /**
     * The FTP accounts (RecordUtil.ftpAccounts, {title, user, port, host, path, password}): a
     * fired row makes it the remote panel's account (setfac:///n); 61451 shows its address.
     */
    private void accounts() throws IOException {
        // Opening the list forgets the account being edited, so 61450 from here makes a new
        // account.
        PageLoader.editedAccount = null;
        PageLoader.editIndex = -1;
        heading(RecordUtil.getStringEntry(769));
        Vector accounts = RecordUtil.ftpAccounts;
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            String name = ((String[]) accounts.elementAt(i))[0];
            link(RecordUtil.joinParts(name, "\0", RecordUtil.joinParts("setfac:///", String.valueOf(i))), name, i == RecordUtil.pendingIndex);
        }
        if (accounts == null || accounts.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
        loader.inList = true;
        // a fired row chooses the account for the remote panel, once per showing (setfac:)
        RecordUtil.ensureFtpPanel(false, false);
        RecordUtil.choosingAccount = true;
    }

    /**
     * An FTP account: 61450 shows PageLoader.editedAccount (filled by an ftp:// address, or empty)
     * as a new account, or as account editIndex; 61449 edits the account focused on 61446 (or
     * the one its action names). Save stores it in ftpAccounts, delete removes it.
     */
    private boolean accountForm(int code, String action) throws IOException {
        Vector accounts = RecordUtil.ftpAccounts;
        if ("save".equals(action) || "delete".equals(action)) {
            String values = shownValues();
            String host = param(values, "h").trim();
            if (accounts == null) {
                accounts = RecordUtil.ftpAccounts = new Vector(1);
            }
            // "Stored" means editIndex points into the list. Otherwise save adds a new account and
            // delete does nothing.
            boolean stored = PageLoader.editIndex >= 0 && PageLoader.editIndex < accounts.size();
            if ("delete".equals(action) && stored) {
                accounts.removeElementAt(PageLoader.editIndex);
                RecordUtil.pendingIndex = -1;
            } else if ("save".equals(action) && host.length() != 0) {
                String name = param(values, "t").trim();
                // The account layout is {title, user, port, host, path, password}. The title
                // defaults to the host, and only the password keeps its spaces.
                String[] account = {name.length() != 0 ? name : host, param(values, "u").trim(), param(values, "o").trim(), host,
                        param(values, "d").trim(), param(values, "w")};
                if (stored) {
                    accounts.setElementAt(account, PageLoader.editIndex);
                } else {
                    accounts.addElement(account);
                }
            }
            RecordUtil.writeSettings(null);
            BrowserCanvas.instance2.showMessage(61446);
            return false;
        }
        if (code == 61449) {
            // An action that is not a number gives -1. Then, with no action, the focused row is
            // used.
            int n = action != null ? RecordUtil.parseIntOrDefault(action, -1) : -1;
            String link = focusedLink();
            if (action == null && link != null) {
                n = RecordUtil.parseIndex(link.substring(link.indexOf('\0') + 1));
            }
            // An index outside the list keeps whatever editedAccount and editIndex already held.
            if (accounts != null && n >= 0 && n < accounts.size()) {
                PageLoader.editedAccount = (String[]) accounts.elementAt(n);
                PageLoader.editIndex = n;
            }
        }
        // A new account starts with every field null: the fields show empty and the port shows
        // "21".
        String[] account = PageLoader.editedAccount != null ? PageLoader.editedAccount : new String[6];
        heading(RecordUtil.getStringEntry(PageLoader.editIndex >= 0 ? 16 : 776));
        form("save");
        field('x', 745, "t", account[0], 0);
        field('x', 777, "h", account[3], 0);
        field('x', 778, "o", account[2] != null ? account[2] : "21", 2);
        field('x', 779, "u", account[1], 0);
        field('p', 598, "w", account[5], 0);
        field('x', 753, "d", account[4], 0);
        submit(747);
        if (PageLoader.editIndex >= 0) {
            link(RecordUtil.joinParts(RecordUtil.optionKey(61450), "\0", "delete"), RecordUtil.getStringEntry(15));
        }
        return true;
    }

    /** The visited pages (RecordUtil.visitedPages, newest first) as "title\0address" links. */
    private void history() throws IOException {
        heading(RecordUtil.getStringEntry(6));
        Vector rows = RecordUtil.visitedPages;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            String url = RecordUtil.nullToEmpty((String) row[0]);
            String name = (String) row[1];
            // A row without a name shows its address without the prefix.
            link(RecordUtil.joinParts(name, "\0", url), RecordUtil.isNotEmptyString(name) ? name : RecordUtil.stripPrefix(url));
        }
        if (rows == null || rows.isEmpty()) {
            line(RecordUtil.getStringEntry(743));
        }
        loader.inList = true;
    }

    /**
     * An entry of a panel as 24884 passes it, "folder\nname" or "folder\n[marks]\nn items": 518
     * of the remote panel, 520 of the file panel, with the commands on it; 519 the address of a
     * 61446 row (61451), an account.
     */
    private void entryPage(int code, String query) throws IOException {
        if (code == 519) {
            int n = RecordUtil.parseIndex(query);
            Vector accounts = RecordUtil.ftpAccounts;
            if (accounts == null || n < 0 || n >= accounts.size()) {
                heading(RecordUtil.getStringEntry(734));
                return;
            }
            String[] account = (String[]) accounts.elementAt(n);
            heading(account[0]);
            line(RecordUtil.joinParts("ftp://", RecordUtil.isNotEmptyString(account[1]) ? RecordUtil.joinParts(account[1], "@") : "",
                    account[3], RecordUtil.isNotEmptyString(account[2]) ? RecordUtil.joinParts(":", account[2]) : "", account[4]));
            link(RecordUtil.joinParts(RecordUtil.optionKey(61449), "\0", String.valueOf(n)), RecordUtil.getStringEntry(16));
            return;
        }
        String[] lines = RecordUtil.splitString(query != null ? query : "", 0, '\n');
        // The last line of the query is the heading (the name, or "n items"). The lines before it
        // are shown as they are.
        heading(lines[lines.length - 1]);
        for (int i = 0; i < lines.length - 1; i++) {
            line(lines[i]);
        }
        // 518 gets the remote panel's commands, and 520 those of the file panel.
        int[] commands = code == 518 ? new int[] {61444, 61445, 24885, 24882, 61443} : new int[] {24888, 24880, 24883, 26162, 26167};
        for (int i = 0; i < commands.length; i++) {
            command(commands[i], label(commands[i]));
        }
    }
}
