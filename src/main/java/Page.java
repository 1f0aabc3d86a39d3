import java.util.Vector;

import javax.microedition.lcdui.TextBox;

/**
 * The text editor: address box, form field box and page text editor. A text longer than one page
 * is kept outside the box (head before, tail after) and the box shows pageSize characters of it;
 * jumpPage, moveToStart/End and gotoLine choose which page is shown, and content() joins the
 * parts again. The clipboard, its history and the selection start are shared by every editor.
 * Commands go to BrowserCanvas.commandAction.
 */
public final class Page extends TextBox {
    // The clipboard; never null
    public static String clipboard = "";
    // Earlier clipboard texts, newest first, for the clipboard list; made by the first copy kept
    public static Vector clipboardHistory;
    // The size the device granted to the last editor built with a page size
    public static int sizeLimit;
    // Where the selection starts in the whole text, -1 while there is none
    private static int selectionStart = -1;

    // The form field whose value this box edits, or null
    public MenuItem formItem;
    // 1 for a cookie field, 2 for a server address field (its history is the server list)
    public int mode;

    private String head = "";
    private String tail = "";
    private int pageSize;
    // Whole text and caret as taken by saveState, read by fullText, lineNumber and lineCount
    private String savedText = "";
    private int savedCaret;

    public Page(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
        pageSize = getMaxSize();
    }

    /**
     * maxSize is the size of the box, pageSize how much of a longer text it shows at once; the
     * difference is room for typing. Text rejected by the constraints throws
     * IllegalArgumentException, as TextBox does.
     */
    public Page(String title, String text, int maxSize, int pageSize, int constraints, MenuItem formItem) {
        // The text goes through setText rather than the TextBox constructor so that a text longer
        // than the box is paged instead of rejected.
        super(title, null, maxSize, constraints);
        sizeLimit = getMaxSize();
        // The device may grant less than maxSize, and a page longer than the granted size would be
        // rejected by setString.
        this.pageSize = Math.min(pageSize, sizeLimit);
        this.formItem = formItem;
        if (text != null) {
            setText(text);
        }
    }

    public static void copy(String text, boolean keepHistory) {
        clipboard = text == null ? "" : text;
        if (keepHistory && clipboard.length() != 0) {
            if (clipboardHistory == null) {
                clipboardHistory = new Vector(0);
            }
            // a text copied again moves to the front
            clipboardHistory.removeElement(clipboard);
            clipboardHistory.insertElementAt(clipboard, 0);
        }
    }

    public static void clearClipboard() {
        clipboard = "";
    }

    public static boolean hasSelection() {
        return selectionStart != -1;
    }

    /** Starts a selection at the caret; the next copySelection ends it. */
    public final void startSelection() {
        // Kept as an offset in the whole text, so it still holds after the shown page changes.
        selectionStart = head.length() + getCaretPosition();
    }

    public final void dropSelection() {
        selectionStart = -1;
    }

    /** Copies the text between the selection start and the caret, either way round. */
    public final void copySelection(boolean keepHistory) {
        String text = content();
        int caret = head.length() + getCaretPosition();
        // the selection may have been started in a longer text
        int start = Math.min(selectionStart, text.length());
        selectionStart = -1;
        copy(text.substring(Math.min(start, caret), Math.max(start, caret)), keepHistory);
    }

    public final void paste(boolean atCursor) {
        insert(clipboard, atCursor);
    }

    /** Inserts text at the caret, or appends it to the whole text and shows the last page. */
    public final void insert(String text, boolean atCursor) {
        if (atCursor) {
            String shown = getString();
            int caret = getCaretPosition();
            showAt(new StringBuffer(head).append(shown.substring(0, caret)).append(text).append(shown.substring(caret))
                    .append(tail).toString(), head.length());
        }
        else {
            String whole = content().concat(text);
            showAt(whole, whole.length());
        }
    }

    public final void setText(String text) {
        showAt(text, 0);
    }

    /** The whole text as edited: the shown page between the parts outside the box. */
    public final String content() {
        return new StringBuffer(head).append(getString()).append(tail).toString();
    }

    public final void clearAll() {
        // head and tail are emptied too, otherwise content() would still return them.
        head = "";
        tail = "";
        setString("");
    }

    public final void saveState() {
        // fullText, lineNumber and lineCount read this copy, not the box, until saveState is
        // called again.
        savedText = content();
        savedCaret = head.length() + getCaretPosition();
    }

    public final String fullText() {
        return savedText;
    }

    public final int lineNumber() {
        return countLines(savedText, savedCaret);
    }

    public final int lineCount() {
        return countLines(savedText, savedText.length());
    }

    public final void moveToStart() {
        showAt(content(), 0);
    }

    public final void moveToEnd() {
        String text = content();
        showAt(text, text.length());
    }

    public final void jumpPage(boolean forward) {
        String text = content();
        // the next page starts where the shown one ends, however long editing made it
        showAt(text, forward ? text.length() - tail.length() : head.length() - pageSize);
    }

    /** Shows the page that starts with line (1-based); past the end, the last line. */
    public final void gotoLine(int line) {
        String text = content();
        int start = 0;
        int next;
        while (--line > 0 && (next = text.indexOf('\n', start)) != -1) {
            start = next + 1;
        }
        showAt(text, start);
    }

    // Shows pageSize characters from start; a start too near the end shows the last full page.
    private void showAt(String text, int start) {
        // Clamping to text.length() - pageSize keeps the page full near the end; a text shorter
        // than pageSize shows from 0. For example, 1000 characters with pageSize 300 and start 900
        // show 700..1000.
        start = Math.max(Math.min(start, text.length() - pageSize), 0);
        int end = Math.min(start + pageSize, text.length());
        head = text.substring(0, start);
        tail = text.substring(end);
        setString(text.substring(start, end));
    }

    private static int countLines(String text, int end) {
        int lines = 1;
        // The line number is one more than the newlines before end, so for "a\nb" with end 2 it is
        // 2.
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }
}
