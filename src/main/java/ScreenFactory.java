import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/**
 * A list of texts picked for an editor: the address or server history (commands[14]) and the
 * clipboard history (commands[23]). BrowserCanvas.commandAction handles its commands: a pick
 * sets or inserts the entry in targetPage, commands[35] deletes it from items and rewrites the
 * store storeName, commands[32] returns to targetPage.
 */
public final class ScreenFactory extends List {
    public Page targetPage;
    public Vector items;
    public boolean insertMode;
    public String storeName;

    private ScreenFactory(String title, int type) {
        super(title, type);
    }

    /**
     * Builds the list of items, selects the entry at selected (none for -1), shows it and returns
     * it. An exclusive list picks with commands[31] only; otherwise selecting an entry picks it
     * too (List.SELECT_COMMAND). No caller sets the seventh argument; it changes nothing.
     */
    public static ScreenFactory showList(int titleId, Vector items, Page targetPage, String storeName, boolean insertMode,
            int selected, boolean unused, boolean exclusive, BrowserCanvas listener) {
        ScreenFactory list = new ScreenFactory(RecordUtil.getStringEntry(titleId), exclusive ? Choice.EXCLUSIVE : Choice.IMPLICIT);
        list.targetPage = targetPage;
        list.items = items;
        list.insertMode = insertMode;
        list.storeName = storeName;
        for (int i = 0; i < items.size(); i++) {
            list.append((String) items.elementAt(i), null);
        }
        if (selected >= 0 && selected < list.size()) {
            list.setSelectedIndex(selected, true);
        }
        list.addCommand(BrowserCanvas.commands[31]);
        list.addCommand(BrowserCanvas.commands[35]);
        list.addCommand(BrowserCanvas.commands[32]);
        list.setCommandListener(listener);
        RecordUtil.setCurrentDisplay(list);
        return list;
    }

    /** After row index was deleted, selects the row that took its place, or the new last row. */
    public static void selectAfterDelete(ScreenFactory list, int index) {
        int size = list.size();
        if (size > 0) {
            list.setSelectedIndex(Math.min(index, size - 1), true);
        }
    }
}
