/*
 * Opens two screens for the owner canvas. The first is a text editor (a Page) filled either with
 * text extracted from the current page or with a slice of the view's cellChars buffer. The second
 * is an implicit List of 16-pixel thumbnails of the page's images. The editor is built afresh on
 * each call and its commands go to the owner. The image list reports to this handler, and
 * commandAction turns a selection back into a zero-based image index in RecordUtil.hoverImage. It
 * also marks the current page as having a selected image.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ListHandler implements CommandListener {
    private BrowserCanvas owner;
    /**
     * Set only while the thumbnail list is shown. commandAction compares the firing List against
     * it and sets it to null on command 32.
     */
    public List imageList;
    /**
     * Replaced on each showContent call, even when that call returns before the editor is
     * displayed.
     */
    public Page editor;

    public ListHandler(final BrowserCanvas owner) {
        this.owner = owner;
    }

    /**
     * In text mode, wholePage extracts from offset 0 with no length cap; otherwise extraction
     * starts at page.startOffset, with negatives raised to 0, and is capped at editorMaxSize. In
     * source mode, atPosition and the page's wrapped flag decide which part of cellChars is
     * edited.
     */
    public final void showContent(final RecordUtil view, final boolean wholePage, final boolean sourceMode, final boolean atPosition) {
        if (view == null || view.page == null) {
            return;
        }
        // Runs before the editor and the text buffers are allocated.
        RecordUtil.gcAndPause();
        view.lastMessage = view.page.getLabel(false);
        final int maxBufferSize = RecordUtil.editorMaxSize;
        // Text field constraint flags are OR-ed together from the two settings, so both, one or
        // neither may apply.
        int constraints = 0;
        if (RecordUtil.enabledCheck) {
            constraints |= TextField.INITIAL_CAPS_SENTENCE;
        }
        if (!RecordUtil.predictiveText) {
            constraints |= TextField.NON_PREDICTIVE;
        }
        editor = new Page(view.lastMessage, null, maxBufferSize, RecordUtil.editorPageSize, constraints, null);
        if (!sourceMode) {
            final Vector texts;
            // A null result ends the call silently; the new editor stays in the field but is never
            // displayed.
            if ((texts = RecordUtil.extractText(wholePage ? 0 : RecordUtil.maxInt(view.page.startOffset, 0), view.page, true, wholePage ? Integer.MAX_VALUE : maxBufferSize, null, false, false, false)) == null) {
                return;
            }
            final int size;
            if ((size = texts.size()) < 0) {
                return;
            }
            final StringBuffer sb = new StringBuffer(0);
            for (int i = 0; i < size; ++i) {
                sb.append((String)texts.elementAt(i));
            }
            // The cut is skipped only for a whole-page edit with allowFullText. For example, with
            // editorMaxSize 5000, an extract of 7200 characters is shortened to its first 5000.
            if ((!wholePage || !RecordUtil.allowFullText) && sb.length() > maxBufferSize) {
                sb.setLength(maxBufferSize);
            }
            try {
                editor.setText(sb.toString());
            }
            catch (Throwable t) {
                // If the editor rejects the text, both limits drop to half of Page.sizeLimit and are
                // saved, and the editor is not shown; a later attempt uses the smaller size.
                RecordUtil.editorPageSize = RecordUtil.editorMaxSize = Page.sizeLimit >> 1;
                RecordUtil.saveExtraSettings(null);
                return;
            }
        }
        else {
            Vector offsets;
            // An offset lookup is made only for an unwrapped page edited at the current position.
            // The final true argument asks extractText for offsets rather than text.
            if (!view.page.wrapped && atPosition) {
                offsets = RecordUtil.extractText(RecordUtil.maxInt(view.page.startOffset, 0), view.page, false, Integer.MAX_VALUE, null, false, false, true);
            }
            else {
                offsets = null;
            }
            if (!view.page.wrapped && atPosition && offsets != null && offsets.size() == 1) {
                // A single result is a decimal offset into cellChars; at most editorPageSize
                // characters from there are edited. rightCol records that start, and -1 marks the
                // whole buffer.
                view.rightCol = Integer.valueOf((String)offsets.elementAt(0));
                editor.setText(new String(view.cellChars, view.rightCol, (view.cellChars.length > view.rightCol + RecordUtil.editorPageSize) ? RecordUtil.editorPageSize : (view.cellChars.length - view.rightCol)));
            }
            else if (view.page.wrapped && RecordUtil.singleLineEdit) {
                // Only the current line is edited, from getCurrentLineStart up to
                // getNextLineStart.
                view.rightCol = view.getCurrentLineStart();
                editor.setText(new String(view.cellChars, view.rightCol, view.getNextLineStart() - view.rightCol));
            }
            else if (view.page.wrapped && atPosition) {
                view.rightCol = view.getCurrentLineStart();
                // Takes up to editorPageSize characters from the line start. For example, with
                // cellChars length 1000, rightCol 900 and editorPageSize 300, only the remaining
                // 100 characters are used.
                editor.setText(new String(view.cellChars, view.rightCol, (view.cellChars.length > view.rightCol + RecordUtil.editorPageSize) ? RecordUtil.editorPageSize : (view.cellChars.length - view.rightCol)));
            }
            else if (view.cellChars != null) {
                view.rightCol = -1;
                editor.setText(new String(view.cellChars));
            }
        }
        // Clipboard commands appear only when soundFx is set. Commands 21 and 22 are added when
        // the clipboard holds text, and command 18 is added when it is empty.
        if (RecordUtil.soundFx) {
            if (Page.clipboard.length() != 0) {
                editor.addCommand(BrowserCanvas.commands[21]);
                editor.addCommand(BrowserCanvas.commands[22]);
            }
            else {
                editor.addCommand(BrowserCanvas.commands[18]);
            }
            if (RecordUtil.enabledCheck) {
                editor.addCommand(BrowserCanvas.commands[23]);
            }
        }
        // Source mode and text mode each get one distinct command, 10 or 36.
        if (sourceMode) {
            editor.addCommand(BrowserCanvas.commands[10]);
        }
        else {
            editor.addCommand(BrowserCanvas.commands[36]);
        }
        if (wholePage && RecordUtil.allowFullText) {
            editor.addCommand(BrowserCanvas.commands[27]);
            editor.addCommand(BrowserCanvas.commands[28]);
            editor.addCommand(BrowserCanvas.commands[29]);
        }
        if (RecordUtil.extraFlag8) {
            editor.addCommand(BrowserCanvas.commands[24]);
        }
        if (RecordUtil.extraCommandEnabled) {
            editor.addCommand(BrowserCanvas.commands[45]);
        }
        if (RecordUtil.commandPairEnabled) {
            editor.addCommand(BrowserCanvas.commands[25]);
            editor.addCommand(BrowserCanvas.commands[26]);
        }
        // These three commands are added in every mode and setting.
        editor.addCommand(BrowserCanvas.commands[30]);
        editor.addCommand(BrowserCanvas.commands[12]);
        editor.addCommand(BrowserCanvas.commands[11]);
        // Commands from this editor go to the owner rather than this handler.
        editor.setCommandListener(owner);
        // The title ticker is attached before the editor becomes the current display.
        owner.startTitleTicker(editor);
        RecordUtil.setCurrentDisplay(editor);
    }

    public final void showImages() {
        if (owner.currentPage == null || owner.currentPage.page == null) {
            return;
        }
        try {
            // Both arrays are sized for every image, but n counts only the images that loaded, so
            // entries are packed with no gaps. The label keeps the original position i + 1.
            final int itemCount = owner.currentPage.page.imageCount;
            final Image[] images = new Image[itemCount];
            final String[] labels = new String[itemCount];
            int n = 0;
            final StringBuffer sb = new StringBuffer(0);
            for (int i = 0; i < itemCount; ++i) {
                try {
                    Image image;
                    // With settingFlag23, the stored images array is read directly instead of
                    // calling getImage.
                    if (RecordUtil.settingFlag23) {
                        image = owner.currentPage.page.images[i];
                    }
                    else {
                        image = owner.currentPage.page.getImage(i);
                    }
                    if (image != null) {
                        final int width = image.getWidth();
                        final int height;
                        Image icon;
                        // The third scaleImage argument is 16 for images taller than wide;
                        // otherwise it is the height scaled by 16/width. For example, 200x100
                        // gives (100 << 4) / 200 = 8.
                        if ((height = image.getHeight()) > width) {
                            icon = RecordUtil.scaleImage(image, 0, 16, 0);
                        }
                        else {
                            icon = RecordUtil.scaleImage(image, 0, (height << 4) / width, 0);
                        }
                        images[n] = icon;
                        sb.setLength(0);
                        // entry text is "<number>_<width>x<height>"
                        labels[n] = sb.append(i + 1).append('_').append(width).append('x').append(height).toString();
                        ++n;
                    }
                }
                catch (Exception ex) {}
            }
            // When no image could be loaded, no list is created and the display stays unchanged.
            if (n > 0) {
                // An implicit list: selecting an entry fires SELECT_COMMAND.
                imageList = new List(RecordUtil.getStringEntry(197), List.IMPLICIT);
                for (int j = 0; j < n; ++j) {
                    imageList.append(labels[j], images[j]);
                }
                imageList.setSelectCommand(List.SELECT_COMMAND);
                imageList.addCommand(BrowserCanvas.commands[32]);
                imageList.setCommandListener(this);
                RecordUtil.setCurrentDisplay(imageList);
            }
        }
        catch (Throwable t) {}
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Command 32 drops the list and returns to the owner canvas. Execution then falls through,
        // but the later branch matches only selection commands.
        if (command == BrowserCanvas.commands[32]) {
            imageList = null;
            RecordUtil.setCurrentDisplay(owner);
        }
        if (!(displayable instanceof List)) {
            return;
        }
        final List list;
        // An index of -1 means nothing is selected, and the entry is then treated as empty.
        final short selectedIndex = (short)(list = (List)displayable).getSelectedIndex();
        String entry;
        if (selectedIndex != -1) {
            entry = list.getString(selectedIndex);
        }
        else {
            entry = "";
        }
        if ((command == List.SELECT_COMMAND || command == BrowserCanvas.commands[31]) && list == imageList) {
            // The number before the '_' in a label such as "3_200x100" is parsed. It falls back to
            // 1 if unparseable, and is then made zero-based, so "3_..." stores 2.
            RecordUtil.hoverImage = (short)(RecordUtil.parseIntOrDefault(entry.substring(0, entry.indexOf(95)), 1) - 1);
            if (owner.currentPage != null) {
                // Hands the page to the owner as its current action and flags the image selection
                // before message 12 is shown.
                owner.currentAction = owner.currentPage.page;
                owner.currentPage.imageSelected = true;
                RecordUtil.showMessageById(12);
            }
        }
    }
}
