import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener
{
    private List menuList;
    public Page currentPage3;
    private Page addressForm;
    public CameraCapture menu;
    public MenuItem activeScreen;
    public Display display;
    public int lastEventCode;
    public RecordUtil currentPage;
    private RecordUtil activeOverlay;
    public boolean menuOpen;
    public RecordUtil overlay;
    public boolean hasOverlay;
    public int pendingKey;
    public boolean alertMode;
    public boolean compact;
    public Timer timer;
    public int barHeight;
    public int colorIndex;
    private String clockText;
    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;
    private Image arrowImage;
    public boolean busy2;
    private int dragStartY;
    public RecordUtil[] views;
    public int activePanelIndex;
    public static boolean debugMode2;
    private boolean fromMenu;
    public int selectedIndex = 1;
    private int firstVisible = 1;
    private int columns = 0;
    public DelayedTask idleTask;
    private int deviceType = 3;
    private int fontSize = 1;
    public static int[] gradientColors;
    public static int[] paletteAlt;
    private StringBuffer labelBuffer = new StringBuffer(0);
    private DelayedTask pageTask;
    private Alert alert;
    private Command okCommand;
    private Command cancelCommand;
    private Command alertYes;
    private Command alertNo;
    private Thread waitingThread;
    private int retryCount;

    // Draws the tab strip: either the open views or the entries of the given vector.
    private void drawTabBar(final Graphics graphics, final Vector vector, final boolean b) {
        int top = currentPage.tabBarY;
        final int width = getRotatedWidth();
        // gradientColors and paletteAlt must each hold at least colorIndex entries, one per row of
        // the strip.
        for (int i = top; i < top + colorIndex; ++i) {
            graphics.setColor(gradientColors[i - top]);
            graphics.drawLine(0, i, width, i);
        }
        final int middle = top + (colorIndex >> 1);
        int count;
        int left;
        int tabWidth;
        if (b) {
            count = views.length;
            // An index past the end is pulled back to the last view.
            if (activePanelIndex > count) {
                activePanelIndex = count - 1;
            }
            left = 2;
            // Tabs for open views share the width less 6 pixels. Width 240 with 4 views gives 58.
            tabWidth = (width - 6) / count;
        }
        else {
            count = 0;
            if (vector != null) {
                count = vector.size();
            }
            if (selectedIndex > count) {
                selectedIndex = count;
            }
            // A tab fits two digits plus 2 pixels, and is never narrower than 14.
            if ((tabWidth = RecordUtil.stringWidth(RecordUtil.labelFont, "00", true) + 2) < 14) {
                tabWidth = 14;
            }
            // Two pixels of margin and ten for the scroll arrows are reserved. Width 176 with
            // 14-pixel tabs gives 11 columns.
            columns = (width - 2 - 10) / tabWidth;
            // The left arrow shows only when entries before the first visible one are hidden.
            if (firstVisible > 1) {
                graphics.setColor(RecordUtil.colors[46]);
                graphics.drawLine(5, middle - 3, 5, middle + 3);
                graphics.drawLine(4, middle - 2, 4, middle + 2);
                graphics.drawLine(3, middle - 1, 3, middle + 1);
                graphics.drawLine(2, middle, 2, middle);
            }
            // This centres the visible tabs between the arrows. Width 176 with 11 tabs of 14 gives
            // (10 >> 1) + 6 = 11.
            left = (width - columns * tabWidth - 12 >> 1) + 6;
        }
        // The tabs start one row below the top of the gradient.
        ++top;
        // Views are all drawn. Entries are drawn up to columns tabs, stopping after the last
        // entry, since firstVisible is 1-based.
        for (int j = 0; b ? j < count : j < columns && firstVisible + j <= count; ++j) {
            final int x = left + j * tabWidth;
            // Entry selection is 1-based (firstVisible + j), while view selection is 0-based (j).
            final int selected = b ? ((activePanelIndex == j) ? 1 : 0) : ((firstVisible + j == selectedIndex) ? 1 : 0);
            if (selected != 0) {
                for (int k = 0; k < colorIndex; ++k) {
                    graphics.setColor(paletteAlt[k]);
                    final int inset = (k == 0) ? 2 : 1;
                    graphics.drawLine(x + inset, k + top, x + tabWidth - inset, k + top);
                }
            }
            if (!RecordUtil.useIcons) {
                graphics.setColor(RecordUtil.colors[(selected != 0) ? 45 : 44]);
                RecordUtil.drawString(graphics, RecordUtil.textFont, Integer.toString(b ? (j + 1) : (firstVisible + j)), x + (tabWidth >> 1), top + 1, 17, 0, true, false);
            }
            else {
                // firstVisible + j - 1 turns the 1-based entry number into a vector index.
                graphics.drawImage(getIconFor(b ? views[j].document : vector.elementAt(firstVisible + j - 1), selected == 0), x + (tabWidth >> 1), middle + 1, 3);
            }
            // A selected tab gets the colors 42 and 43 on opposite sides from an unselected one,
            // and an unselected tab also gets a bottom line.
            if (selected != 0) {
                graphics.setColor(RecordUtil.colors[42]);
                graphics.drawLine(x, top + 2, x, top + colorIndex - 2);
                graphics.drawLine(x + 2, top, x + tabWidth - 2, top);
                graphics.drawLine(x + 1, top + 1, x + 1, top + 1);
                graphics.drawLine(x + tabWidth - 1, top + 1, x + tabWidth - 1, top + 1);
                graphics.setColor(RecordUtil.colors[43]);
                graphics.drawLine(x + tabWidth, top + 2, x + tabWidth, top + colorIndex - 2);
            }
            else {
                graphics.setColor(RecordUtil.colors[43]);
                graphics.drawLine(x, top + 2, x, top + colorIndex - 2);
                graphics.drawLine(x + 2, top, x + tabWidth - 2, top);
                graphics.drawLine(x + 1, top + 1, x + 1, top + 1);
                graphics.drawLine(x + tabWidth - 1, top + 1, x + tabWidth - 1, top + 1);
                graphics.setColor(RecordUtil.colors[42]);
                graphics.drawLine(x + tabWidth, top + 2, x + tabWidth, top + colorIndex - 2);
                graphics.setColor(RecordUtil.colors[42]);
                graphics.drawLine(x, top + colorIndex - 2, x + tabWidth, top + colorIndex - 2);
            }
            if (!b) {
                // This equals !lowMemory || !hideHistoryMarks.
                if (!RecordUtil.lowMemory || (RecordUtil.lowMemory && !RecordUtil.hideHistoryMarks)) {
                    final RecordUtil page = currentPage;
                    final int entryIndex = firstVisible + j - 1;
                    final Vector entries = getEntries(page);
                    // Out-of-range indexes, or a missing entry list, pass null to the history
                    // check.
                    if (isInHistory((entryIndex >= 0 && entries != null && entryIndex < entries.size()) ? entries.elementAt(entryIndex) : null)) {
                        graphics.drawImage((selected != 0) ? RecordUtil.icons[14] : RecordUtil.icons[15], x + tabWidth, top + 3, 10);
                    }
                }
                // fromMenu makes this a one-shot step: the selected entry is cached and opened on
                // the first repaint after it is set, then the flag is cleared.
                if (selected != 0 && fromMenu) {
                    fromMenu = false;
                    cacheEntry(currentPage, currentPage.document);
                    selectPageAt(currentPage, selectedIndex - 1);
                }
            }
        }
        if (b) {
            return;
        }
        // The right arrow shows only when entries beyond the last visible column exist.
        if (firstVisible + columns <= count) {
            graphics.setColor(RecordUtil.colors[46]);
            final int arrowX = width - 4;
            graphics.drawLine(arrowX - 2, middle + 3, arrowX - 2, middle - 3);
            graphics.drawLine(arrowX - 1, middle + 2, arrowX - 1, middle - 2);
            graphics.drawLine(arrowX, middle + 1, arrowX, middle - 1);
            graphics.drawLine(arrowX + 1, middle, arrowX + 1, middle);
        }
    }

    // Draws the bottom bar: soft keys with the key hints, or the progress of a running load.
    private void drawSoftkeyBar(final Graphics graphics) {
        final int barTop = getRotatedHeight() - barHeight;
        final int width = getRotatedWidth();
        final int height = this.barHeight;
        // The clip is saved so it can be restored after it is narrowed for the soft key labels.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setColor(RecordUtil.colors[26]);
        graphics.drawLine(0, barTop, width - 1, barTop);
        int fillHeight;
        // The plain fill covers the part of the bar above the gradient. The increment after it
        // moves the gradient below the one-pixel top line.
        if ((fillHeight = RecordUtil.max(0, height - colorIndex)) > 0) {
            RecordUtil.fillRect(graphics, 0, barTop + 1, getRotatedWidth(), fillHeight, gradientColors[0]);
        }
        fillHeight++;
        for (int i = 0; i < colorIndex; ++i) {
            graphics.setColor(gradientColors[i]);
            graphics.drawLine(0, barTop + i + fillHeight, width - 1, barTop + i + fillHeight);
        }
        int contentWidth = currentPage.contentWidth;
        final int textY = barTop + ((hasPointerEvents() && RecordUtil.pointerStyle != 6) ? 4 : 2);
        if (!currentPage.isLoading() && !RecordUtil.updating && !RecordUtil.syncing) {
            if (overlay != null) {
                if (RecordUtil.nativeCommands) {
                    removeCommand(leftCommand);
                    removeCommand(rightCommand);
                    addCommand(commands[alertMode ? 11 : 10]);
                }
                if (alertMode) {
                    leftCommand = commands[compact ? 10 : 17];
                    rightCommand = commands[11];
                }
            }
            final int leftWidth = leftCommand.width;
            final int rightWidth = rightCommand.width;
            final int clockWidth = RecordUtil.stringWidth(RecordUtil.textFont, clockText, true);
            // Key hints are drawn only if each soft key label, plus half the clock width, fits in
            // its half of the bar. At width 240 with a 40-pixel clock, each label must be narrower
            // than 99 pixels.
            if (leftWidth + (clockWidth >> 1) + 1 < width >> 1 && rightWidth + (clockWidth >> 1) + 1 < width >> 1) {
                refreshKeys(false);
                dragStartY = pendingKey;
                if (pendingKey != 95 && (overlay == null || alertMode)) {
                    // Key codes below keyMapSize are translated through keyMap before their labels
                    // are looked up, and larger codes are used as they are.
                    final String[] keyLabels = getKeyLabels((pendingKey < RecordUtil.keyMapSize) ? RecordUtil.keyMap[pendingKey] : pendingKey, false);
                    final int keyWidth = this.barHeight - 1;
                    // A value other than -1 means one long first label with an empty second one,
                    // and that label is drawn as a single centred hint.
                    final int center = (keyLabels[0].length() > 1 && keyLabels[1].length() == 0) ? width >> 1 : -1;
                    // The shift binds after the addition, so this is (width + keyWidth) / 2. Width
                    // 240 and keyWidth 19 give 129.
                    int secondX = width + keyWidth >> 1;
                    if (keyLabels[0].length() == 1) {
                        graphics.drawImage(arrowImage, (width >> 1) - keyWidth - 1, barTop + 1, 0);
                    }
                    else {
                        final int labelWidth = RecordUtil.stringWidth(RecordUtil.labelFont, keyLabels[0], false) + 4;
                        if (center != -1) {
                            graphics.drawImage(RecordUtil.stretchImage(arrowImage, 0, arrowImage.getHeight(), labelWidth), center - (labelWidth >> 1), barTop + 1, 0);
                        }
                    }
                    if (keyLabels[0].length() == 1 && keyLabels[1].length() < 2) {
                        graphics.drawImage(arrowImage, width >> 1, barTop + 1, 0);
                    }
                    else {
                        final int labelWidth = RecordUtil.stringWidth(RecordUtil.labelFont, keyLabels[1], false) + 4;
                        if (center == -1) {
                            graphics.drawImage(RecordUtil.stretchImage(arrowImage, 0, arrowImage.getHeight(), labelWidth), width >> 1, barTop + 1, 0);
                            secondX = (width >> 1) + (labelWidth >> 1);
                        }
                        else {
                            graphics.drawImage(RecordUtil.stretchImage(arrowImage, 0, arrowImage.getHeight(), labelWidth), center - (labelWidth >> 1), barTop + 1, 0);
                        }
                    }
                    graphics.setColor(RecordUtil.colors[31]);
                    // The value is ((width - keyWidth) >> 1) - 1, which is 109 for width 240 and
                    // keyWidth 19.
                    RecordUtil.drawString(graphics, RecordUtil.labelFont, keyLabels[0], (center != -1) ? center : ((width - keyWidth >> 1) - 1), textY, 17, 0, true, true);
                    if (!hasOverlay && !busy2) {
                        RecordUtil.drawString(graphics, RecordUtil.labelFont, keyLabels[1], (center != -1) ? center : secondX, textY, 17, 0, true, true);
                    }
                }
                else {
                    graphics.setColor(RecordUtil.colors[1]);
                    RecordUtil.drawString(graphics, RecordUtil.textFont, clockText, width >> 1, textY, 17, 0, true, true);
                }
            }
        }
        else {
            // While loading, both soft keys show commands[17]. When no download or sync runs, the
            // right key becomes commands[3] and the progress bar is narrowed by that key's width.
            leftCommand = (rightCommand = commands[17]);
            if (RecordUtil.activeDownload == null && !RecordUtil.syncing) {
                rightCommand = commands[3];
                contentWidth -= rightCommand.width + RecordUtil.softkeyPadding;
            }
            int progressHeight = this.barHeight;
            int progressY = getRotatedHeight() - this.barHeight;
            final PageLoader loader = currentPage.loader;
            if ((RecordUtil.syncing || RecordUtil.updating || currentPage.isLoading()) && loader != null) {
                graphics.setColor(RecordUtil.colors[26]);
                graphics.drawRect(0, progressY, contentWidth - 1, progressHeight);
                progressY++;
                contentWidth -= 2;
                progressHeight--;
                // A size counts as known only if both lengths differ from -1. Otherwise the
                // expected size is used, and bytes read are capped at it.
                final boolean sizeKnown = loader.totalLength != -1 && loader.receivedLength != -1;
                int total;
                int done;
                if (RecordUtil.syncing) {
                    total = 80;
                    done = RecordUtil.syncProgress;
                }
                else if (RecordUtil.updating) {
                    // During an update each part counts as 40000 units, and the milliseconds since
                    // that part started are added, capped at the total. Three parts give 120000;
                    // at part index 1 with 15000 ms elapsed, done is 55000, which is 45 %.
                    total = RecordUtil.updateParts.length * 40000;
                    // The part start time is reset only when the part index moves forward, so
                    // elapsed time counts from the start of the current part.
                    if (RecordUtil.updatePartIndex > RecordUtil.lastUpdatePartIndex) {
                        RecordUtil.updatePartStartTime = System.currentTimeMillis();
                        RecordUtil.lastUpdatePartIndex = RecordUtil.updatePartIndex;
                    }
                    final int elapsed = (int)(System.currentTimeMillis() - RecordUtil.updatePartStartTime);
                    done = RecordUtil.min(total, RecordUtil.max(0, RecordUtil.updatePartIndex * 40000 + elapsed));
                }
                else if (RecordUtil.activeDownload != null) {
                    total = DelayedTask.totalBytes;
                    done = DelayedTask.receivedBytes;
                }
                else if (sizeKnown) {
                    total = loader.totalLength;
                    done = loader.receivedLength;
                }
                else {
                    total = loader.getExpectedSize();
                    done = RecordUtil.min(loader.getBytesRead(), total);
                }
                // The fill width is proportional to done/total, and a zero total gives an empty
                // bar. With contentWidth 200, done 30 and total 120, the fill is 50 pixels.
                int fill = (total == 0) ? 0 : (contentWidth * done / total);
                if (loader.state == 6 && RecordUtil.gatewayUrl.startsWith("socket://") && !loader.direct) {
                    fill = fill * 7 / 10 + contentWidth * 3 / 10;
                }
                RecordUtil.drawProgressBar(graphics, 1, progressY, contentWidth, progressHeight, fill, sizeKnown, false);
                graphics.setColor(sizeKnown ? RecordUtil.colors[27] : RecordUtil.colors[28]);
                // 0: plain text, 1: animated dots, 2: byte counter
                int suffixMode = 1;
                String message;
                if (RecordUtil.updating) {
                    suffixMode = 0;
                    final int percent = done * 100 / total;
                    message = RecordUtil.concat(RecordUtil.getText(93), " (", String.valueOf(percent), " %)");
                }
                else if (RecordUtil.activeDownload == null && !sizeKnown) {
                    switch (loader.state) {
                        case 1:
                        case 2: {
                            if (RecordUtil.gatewayUrl.startsWith("socket://")) {
                                message = RecordUtil.getText(21);
                                break;
                            }
                            message = RecordUtil.getText(22);
                            break;
                        }
                        case 3:
                        case 5: {
                            message = RecordUtil.getText(22);
                            break;
                        }
                        case 6: {
                            message = RecordUtil.getText(23);
                            suffixMode = 2;
                            break;
                        }
                        case 12: {
                            message = RecordUtil.getText(21);
                            break;
                        }
                        case 13: {
                            message = RecordUtil.getText(332);
                            break;
                        }
                        default: {
                            message = "";
                            suffixMode = 0;
                            break;
                        }
                    }
                }
                else {
                    suffixMode = 0;
                    // Adding one to total avoids a division by zero. With done 50 and total 99
                    // this shows 50 %.
                    message = RecordUtil.concatPair(String.valueOf(done * 100 / (total + 1)), " %");
                }
                this.labelBuffer.setLength(0);
                this.labelBuffer.append(message);
                int messageWidth = RecordUtil.stringWidth(RecordUtil.textFont, this.labelBuffer.toString(), true);
                if (suffixMode == 1) {
                    // Elapsed milliseconds shifted right by 9 count 512 ms steps, and the mask
                    // keeps 0 to 3 dots, so the dots cycle about every two seconds. messageWidth
                    // was measured before the dots, so the centred text does not shift as they
                    // appear.
                    this.labelBuffer.append("...".substring(0, (int)(System.currentTimeMillis() - currentPage.loadStartTime >> 9) & 0x3));
                }
                else if (suffixMode == 2 && total > 0) {
                    // Kilobytes here are whole thousands of bytes, using integer division.
                    this.labelBuffer.append(' ').append(done / 1000).append('/').append(total / 1000).append(" kB");
                }
                String label = this.labelBuffer.toString();
                final int labelWidth = RecordUtil.stringWidth(RecordUtil.textFont, label, true);
                // The byte counter is centred on its whole label, while the other modes centre on
                // the message alone.
                if (suffixMode == 2) {
                    messageWidth = labelWidth;
                }
                // If the label, starting where the centred message begins, would run past the bar,
                // it is truncated. The "..." suffix is added only for plain text and the byte
                // counter, because the dots mode already ends in dots.
                if ((contentWidth - messageWidth >> 1) + labelWidth > contentWidth) {
                    this.labelBuffer.delete(0, label.length());
                    if (suffixMode != 1) {
                        this.labelBuffer.insert(0, "...");
                    }
                    label = RecordUtil.truncate(RecordUtil.textFont, label, contentWidth, true, this.labelBuffer.toString());
                    messageWidth = RecordUtil.stringWidth(RecordUtil.textFont, label, true);
                }
                RecordUtil.drawString(graphics, RecordUtil.textFont, label, 1 + (contentWidth >> 1) - (messageWidth >> 1), textY, 20, 0, true, true);
            }
        }
        // This equals softkeyMode != 2 || showSoftkeys.
        if (RecordUtil.softkeyMode != 2 || (RecordUtil.softkeyMode == 2 && RecordUtil.showSoftkeys)) {
            String rightLabel = rightCommand.getLabel();
            // The right label is shortened with a "." when both soft keys together are at least as
            // wide as the bar.
            if (leftCommand.width + rightCommand.width >= width) {
                rightLabel = RecordUtil.truncate(RecordUtil.labelFont, rightLabel, width - leftCommand.width - 1, true, ".");
                RecordUtil.stringWidth(RecordUtil.labelFont, rightLabel, true);
            }
            if (leftCommand.pressed) {
                RecordUtil.drawPressedKey(graphics, 0, barTop, leftCommand.width, this.barHeight);
            }
            else if (rightCommand.pressed) {
                RecordUtil.drawPressedKey(graphics, width - rightCommand.width - RecordUtil.softkeyPadding, barTop, rightCommand.width + RecordUtil.softkeyPadding, this.barHeight);
            }
            // This limits drawing to the bar's bottom edge while keeping the caller's clip when
            // that clip is smaller.
            graphics.setClip(clipX, clipY, clipWidth, RecordUtil.min(barTop + height - 1 - clipY, clipHeight));
            graphics.setColor(leftCommand.pressed ? RecordUtil.colors[2] : RecordUtil.colors[1]);
            RecordUtil.drawString(graphics, RecordUtil.labelFont, leftCommand.getLabel(), 2, textY, 20, 0, true, true);
            graphics.setColor(rightCommand.pressed ? RecordUtil.colors[2] : RecordUtil.colors[1]);
            RecordUtil.drawString(graphics, RecordUtil.labelFont, rightLabel, width - rightCommand.width, textY, 20, 0, true, true);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The maxima are reset to Integer.MIN_VALUE so the first measured value replaces them. With b
     * false only a sample of tall and descending glyphs is measured, and the saved widths are left
     * unchanged.
     */
    private static void measureLabelWidths(final boolean b) {
        RecordUtil.maxLeftWidth = Integer.MIN_VALUE;
        RecordUtil.maxLeftHeight = Integer.MIN_VALUE;
        RecordUtil.maxRightWidth = Integer.MIN_VALUE;
        RecordUtil.maxRightHeight = Integer.MIN_VALUE;
        if (!b) {
            RecordUtil.measureSoftLabel(false, "\u00c5I[jg");
            RecordUtil.measureSoftLabel(true, "\u00c5I[jg");
            return;
        }
        for (int i = 0; i <= 13; ++i) {
            RecordUtil.measureSoftLabel(true, BrowserCanvas.commands[i].getLabel());
            RecordUtil.measureSoftLabel(false, BrowserCanvas.commands[i].getLabel());
        }
        // Texts 21 to 23 are the loading messages shown in the progress bar, so the measured
        // widths also cover them.
        for (int j = 21; j <= 23; ++j) {
            RecordUtil.measureSoftLabel(true, RecordUtil.getText(j));
            RecordUtil.measureSoftLabel(false, RecordUtil.getText(j));
        }
        RecordUtil.savedLeftWidth = RecordUtil.maxLeftWidth;
        RecordUtil.savedRightWidth = RecordUtil.maxRightWidth;
    }

    /**
     * b2 adds the configured time zone offset, and b adds a further 30 minutes.
     */
    public static Calendar getCalendar(final boolean b, final boolean b2) {
        final Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        final Date date = new Date();
        long adjusted;
        final long now = adjusted = date.getTime();
        if (b2) {
            adjusted = now + (long)(RecordUtil.timeZoneHours * 3600000 + RecordUtil.timeZoneMinutes * 60000);
        }
        if (b) {
            adjusted += 1800000L;
        }
        date.setTime(adjusted);
        instance.setTime(date);
        return instance;
    }

    /**
     * This removes every command that addCommands and addConditionalCommands can add: 10, 11, 14,
     * 18 to 26 and 45.
     */
    public static void removeMenuCommands(final Page form) {
        form.removeCommand(BrowserCanvas.commands[10]);
        form.removeCommand(BrowserCanvas.commands[11]);
        form.removeCommand(BrowserCanvas.commands[18]);
        form.removeCommand(BrowserCanvas.commands[20]);
        form.removeCommand(BrowserCanvas.commands[19]);
        form.removeCommand(BrowserCanvas.commands[22]);
        form.removeCommand(BrowserCanvas.commands[23]);
        form.removeCommand(BrowserCanvas.commands[21]);
        form.removeCommand(BrowserCanvas.commands[14]);
        form.removeCommand(BrowserCanvas.commands[24]);
        form.removeCommand(BrowserCanvas.commands[45]);
        form.removeCommand(BrowserCanvas.commands[25]);
        form.removeCommand(BrowserCanvas.commands[26]);
    }

    public final void addCommands(final Page form, final boolean b) {
        addConditionalCommands(form, b);
        // commands[10] is left out only when the page is at its start and b is set.
        if (!currentPage.atStart || !b) {
            form.addCommand(BrowserCanvas.commands[10]);
        }
        if (form == addressForm && RecordUtil.addressHistory != null && !RecordUtil.addressHistory.isEmpty()) {
            form.addCommand(BrowserCanvas.commands[14]);
        }
        form.addCommand(BrowserCanvas.commands[11]);
    }

    public static void addConditionalCommands(final Page form, final boolean b) {
        if (RecordUtil.clipboardEnabled) {
            // Exactly one branch applies. An empty clipboard with no selection adds 18, a filled
            // clipboard adds 21 and 22, and a selection with an empty clipboard adds 20 and 19.
            if (!Page.hasSelection() && Page.clipboard.length() == 0) {
                form.addCommand(BrowserCanvas.commands[18]);
            }
            else if (Page.clipboard.length() != 0) {
                form.addCommand(BrowserCanvas.commands[21]);
                form.addCommand(BrowserCanvas.commands[22]);
            }
            else if (Page.hasSelection() && Page.clipboard.length() == 0) {
                form.addCommand(BrowserCanvas.commands[20]);
                form.addCommand(BrowserCanvas.commands[19]);
            }
            if (RecordUtil.editMenuExtended) {
                form.addCommand(BrowserCanvas.commands[23]);
            }
        }
        if (b && RecordUtil.pageCommandEnabled) {
            form.addCommand(BrowserCanvas.commands[24]);
        }
        if (RecordUtil.toolsCommandEnabled) {
            form.addCommand(BrowserCanvas.commands[45]);
        }
        if (RecordUtil.navigationCommandsEnabled) {
            form.addCommand(BrowserCanvas.commands[25]);
            form.addCommand(BrowserCanvas.commands[26]);
        }
    }

    /**
     * A null form is ignored, and the shared history vector is created on first use.
     */
    public final void showPage(final Page currentPage3) {
        if (currentPage3 == null) {
            return;
        }
        this.currentPage3 = currentPage3;
        if (Page.history == null) {
            Page.history = new Vector<>(0);
        }
        RecordUtil.show((Displayable)(menuList = ScreenFactory.createScreen(496, Page.history, this.currentPage3, null, false, -1, false, true, this)));
    }

    public final void openPage(final Page currentPage3) {
        RecordUtil.initT2Record();
        final RecordList session = RecordUtil.session;
        this.currentPage3 = currentPage3;
        session.activeForm = currentPage3;
        this.showMessage(53265);
    }

    public final void startTitleTicker(final Page form) {
        if (RecordUtil.titleTickerEnabled) {
            (this.idleTask = new DelayedTask(30)).form = form;
            this.idleTask.title = form.getTitle();
            this.timer.scheduleAtFixedRate(this.idleTask, 1000L, 1000L);
        }
    }

    /**
     * At most one polling task runs at a time. Clearing the field after cancelling lets a later
     * call schedule a new task. Timer rejects a period of zero, so pollIntervalMinutes must be
     * positive.
     */
    public final void setPolling(final boolean b) {
        if (b) {
            if (this.pageTask == null) {
                timer.scheduleAtFixedRate(pageTask = new DelayedTask(35), 0L, RecordUtil.pollIntervalMinutes * 60000);
            }
        }
        else {
            RecordUtil.cancelTask(pageTask);
            pageTask = null;
        }
    }

    public final void navigateTo(final int n, final boolean b) {
        RecordUtil.show((Displayable)this);
        // History recording is turned off while the slot opens, then restored to its earlier
        // value.
        final boolean recordHistory = RecordUtil.recordHistory;
        RecordUtil.recordHistory = false;
        updateOffscreen();
        currentPage.openSlot(RecordUtil.buildOptionKey(n), false, true, null, null, null);
        RecordUtil.recordHistory = recordHistory;
        updateOffscreen();
        currentPage.handleAction(6, 0);
        // With b set, action 6 is sent a second time.
        if (b) {
            currentPage.handleAction(6, 0);
        }
        updateStatus();
    }

    public final void updateStatus() {
        // The status is updated only when the document does not suppress it, or when it forces it.
        if (currentPage != null && currentPage.document != null && (!currentPage.document.suppressStatus || currentPage.document.forceStatus)) {
            int failed = 0;
            try {
                final String[] texts;
                if ((texts = currentPage.document.getItemTexts(currentPage.focusedItem)) != null) {
                    // The first text may carry a prefix ending in a NUL character. Item type 90
                    // drops that prefix, and documents with item numbers parse it as the number,
                    // using -1 when parsing fails.
                    final int index = texts[0].indexOf('\0');
                    if (currentPage.document.getItemType(currentPage.focusedItem) == 90) {
                        texts[0] = texts[0].substring(index + 1);
                    }
                    if (currentPage.document.hasItemNumber && index != -1) {
                        RecordUtil.itemNumber = RecordUtil.parseInt(texts[0].substring(0, index), -1);
                        texts[0] = texts[0].substring(index + 1);
                    }
                    else {
                        RecordUtil.itemNumber = -1;
                    }
                    if (currentPage.document.forceStatus) {
                        RecordUtil.statusValue = RecordUtil.evaluateStatus(texts[0]);
                    }
                    texts[0] = (RecordUtil.isBlank(texts[0]) ? "" : texts[0]);
                    RecordUtil.statusText = texts[0];
                    if (!currentPage.document.keepTitle) {
                        RecordUtil.titleText = texts[0];
                        RecordUtil.subtitleText = texts[1];
                    }
                }
                else {
                    failed = 1;
                }
            }
            catch (Exception ex) {
                // Any exception is treated like missing texts, and the status and title are
                // cleared.
                failed = 1;
            }
            if (failed != 0) {
                RecordUtil.statusText = "";
                if (!currentPage.document.keepTitle) {
                    RecordUtil.titleText = "";
                    RecordUtil.subtitleText = "";
                }
                if (currentPage.document.hasItemNumber) {
                    RecordUtil.itemNumber = -1;
                }
            }
            // Nulls are turned into empty strings so the drawing code always gets text.
            if (RecordUtil.statusText == null) {
                RecordUtil.statusText = "";
            }
            if (RecordUtil.titleText == null) {
                RecordUtil.titleText = "";
            }
            if (RecordUtil.subtitleText == null) {
                RecordUtil.subtitleText = "";
            }
        }
    }

    // Shows a confirmation alert and blocks the calling thread until one of its commands is chosen.
    public final int askConfirmation(final String string, final boolean b) {
        this.retryCount = 0;
        if (this.alert == null) {
            (this.alert = new Alert(RecordUtil.getText(276), "", null, AlertType.CONFIRMATION)).addCommand(this.okCommand = new Command(RecordUtil.getText(11), this.deviceType, 0));
            this.alert.addCommand(this.cancelCommand = new Command(RecordUtil.getText(12), this.fontSize, 1));
            this.alert.addCommand(this.alertNo = new Command(RecordUtil.getText(1), this.fontSize, 3));
            if (RecordUtil.deviceModel != 4) {
                this.alertYes = new Command(RecordUtil.getText(366), this.fontSize, 2);
                if (b) {
                    this.alert.addCommand(this.alertYes);
                }
            }
            this.alert.setCommandListener(this);
            // -2 is Alert.FOREVER, so the alert stays until a command is chosen.
            this.alert.setTimeout(-2);
        }
        this.alert.setString(string);
        final Displayable current = this.display.getCurrent();
        this.showAlert(this.alert, current);
        final BrowserCanvas browserCanvas = this;
        try {
            // The thread is recorded before it waits, because setConfirmResult notifies on this
            // object.
            browserCanvas.waitingThread = Thread.currentThread();
            synchronized (browserCanvas.waitingThread) {
                browserCanvas.waitingThread.wait();
            }
            browserCanvas.waitingThread = null;
        }
        catch (InterruptedException ex) {}
        // The screen shown before the alert is restored.
        RecordUtil.show(current);
        return this.retryCount;
    }

    /**
     * This may only be called while askConfirmation is waiting. A null waitingThread makes the
     * synchronized block throw NullPointerException.
     */
    private void setConfirmResult(final int result) {
        this.retryCount = result;
        synchronized (this.waitingThread) {
            this.waitingThread.notify();
        }
    }
}
