/*
 * Shows transfer progress on the owner page in two modes. In list mode, paint draws a two-line row
 * for each item of Settings.transfers, with an idle arc, state arrows and a progress bar. It
 * records the drawn rows in visibleRows and firstVisible/lastVisible, and fills a four-line detail
 * panel for the selected item; layoutItems and showProgress size and scroll that list. In
 * single-transfer mode, updateProgress turns byte counts into text lines that setInfo stores for
 * paint to draw as one screen. start and stop manage a repeating timer task, and runInBackground
 * hands a hint to another thread, optionally waiting until it has been shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws either the transfer list (singleTransfer false) or a single progress screen (singleTransfer true).
 */
public final class ProgressView implements Runnable {
    /**
     * One short[] per row drawn in the last list paint: item index, x, y, width and font height.
     */
    Vector visibleRows;
    /**
     * First and last row index drawn in the last list paint, -1 when none; isSelectionVisible
     * reads them.
     */
    public int firstVisible;
    public int lastVisible;
    public boolean singleTransfer;
    public int selectedIndex;
    private DelayedTask timer;
    private String headerText;
    private String messageText;
    String titleText;
    private String detailText;
    private String footerText;
    private String noteText;
    /**
     * The single screen measures elapsed time from this value; zero hides that line.
     */
    public long startTime;
    /**
     * These feed the single-screen bar through setInfo. List paint overwrites them with each row's
     * values, so after a list paint they hold the sizes of the last row drawn.
     */
    public long bytesDone;
    public long bytesTotal;
    public boolean finished;
    public RecordUtil owner;
    /**
     * Shared by every buildString call.
     */
    private StringBuffer textBuffer;
    /**
     * Set only while runInBackground runs; when null, run() notifies nobody.
     */
    private Thread waitLock;
    private String pendingUrl;
    private String pendingTitle;
    private boolean hintShown;
    public static String statusText;

    public ProgressView(RecordUtil owner) {
        this.owner = owner;
        this.selectedIndex = 0;
        this.visibleRows = new Vector();
    }

    /**
     * Does nothing while a timer exists, so repeated calls schedule only one. The task fires at
     * once and then every 1000 ms, and is active only for the transfer list (singleTransfer false).
     */
    public final void start() {
        if (this.timer != null) {
            return;
        }

        this.bytesTotal = 0L;
        this.bytesDone = 0L;

        this.timer = new DelayedTask(29);
        this.timer.deadline = System.currentTimeMillis();
        this.timer.active = !this.singleTransfer;

        BrowserCanvas.instance2.timer.scheduleAtFixedRate(
                this.timer,
                0L,
                1000L);
    }

    /**
     * The -1 deadline marks the task as ended before it is cancelled; clearing timer lets a later
     * start schedule a new task.
     */
    public final void stop() {
        if (this.timer != null) {
            this.bytesTotal = 0L;
            this.bytesDone = 0L;

            this.timer.deadline = -1L;
            RecordUtil.cancelTask(this.timer);
            this.timer = null;
        }
    }

    /**
     * Sizes become KB by shifting right 10 bits (5000 bytes gives 4). With unknownProgress only a
     * size line is built, with "?" when totalBytes is not positive, and the bar gets zero
     * progress.
     */
    public final void updateProgress(boolean unknownProgress, long startTime, long totalBytes,
            long receivedBytes, boolean showMessage, String note) {
        String line1;
        String line2;
        String line3;
        String line4;
        long kbTotal;
        long kbDone;
        int speed;
        long elapsed;
        long remainingBytes;
        long eta;

        if (unknownProgress) {
            if (totalBytes > 0L) {
                kbTotal = totalBytes >> 10;
                line1 = RecordUtil.getStringEntry(308);
                line2 = RecordUtil.getStringEntry(310);
                line3 = "";
                line4 = "";
                setInfo(false, line3,
                        buildString(-1, line1, (int) kbTotal, line2, -1, null),
                        line4, "", (int) kbTotal, 0, showMessage, note);
            } else {
                setInfo(false, "",
                        buildString(-1, RecordUtil.getStringEntry(308), -1, "?", -1, null),
                        "", "", 0, 0, showMessage, note);
            }
            return;
        }

        kbTotal = totalBytes >> 10;
        kbDone = receivedBytes >> 10;
        speed = 0;

        // Speed is in bytes per second: 204800 bytes after 2000 ms gives 102400. An elapsed time
        // of zero leaves it 0.
        elapsed = System.currentTimeMillis() - startTime;
        if (elapsed != 0L) {
            speed = (int) (1000L * receivedBytes / elapsed);
        }

        if (kbTotal > 0L) {
            if (speed != 0) {
                // 800 KB left is 819200 bytes, which at 102400 B/s is 8 s, turned into 8000 ms for
                // formatDuration. With speed 0, the remaining byte count itself is taken as the
                // second count.
                remainingBytes = (kbTotal - kbDone) << 10;
                elapsed = (remainingBytes) / speed;
            } else {
                elapsed = kbTotal - kbDone << 10;
            }

            eta = RecordUtil.absLong(1000L * elapsed);

            // Percentage from KB counts: 200 of 1000 KB gives "20" joined with "%".
            line3 = RecordUtil.joinParts(String.valueOf(kbDone * 100L / kbTotal), "%");
            line1 = buildString((int) kbDone, RecordUtil.getStringEntry(310), -1, "/", (int) kbTotal,
                    RecordUtil.getStringEntry(310));
            line2 = buildString(-1, RecordUtil.getStringEntry(313), -1,
                    RecordUtil.formatDuration(RecordUtil.absLong(eta)), -1, null);
            line4 = buildString(-1, RecordUtil.getStringEntry(314), speed, RecordUtil.getStringEntry(315), -1, null);

            setInfo(false, line3, line1, line2, line4, (int) kbTotal, (int) kbDone, showMessage, note);
        } else {
            // With no known total, the bar gets kbDone as its size and half of that as progress,
            // so it sits at the midpoint.
            line1 = buildString((int) kbDone, RecordUtil.getStringEntry(310), -1, null, -1, null);
            line2 = buildString(-1, RecordUtil.getStringEntry(314), speed, RecordUtil.getStringEntry(315), -1, null);

            setInfo(false, "", line1, line2, "", (int) kbDone, (int) kbDone >> 1, showMessage, note);
        }
    }

    /**
     * The header is rebuilt from keyboard.focusedName on every call, cut to the screen width minus 6.
     */
    public final void setInfo(boolean alwaysShow, String message, String title,
            String detail, String footer, int totalSize,
            int progress, boolean showMessage, String note) {
        // alwaysShow brings up the progress page first, but only while the owner is the current
        // page.
        if (alwaysShow && BrowserCanvas.instance2.currentPage == this.owner) {
            this.showProgress();
        }

        this.headerText = RecordUtil.truncateText(
                RecordUtil.titleFont,
                RecordUtil.stripPrefix(RecordUtil.ftpPanel.focusedName),
                BrowserCanvas.getRotatedWidth() - 6,
                true, true);

        this.messageText = message;
        this.titleText = title;
        this.detailText = detail;
        this.footerText = footer;
        // A size of zero or less falls back to progress, so the bar's total then equals its
        // progress.
        this.bytesTotal = totalSize > 0 ? totalSize : progress;
        this.bytesDone = progress;
        this.noteText = note;

        if (showMessage && BrowserCanvas.instance2.currentPage == this.owner) {
            BrowserCanvas.instance2.repaint();
        }
    }

    /**
     * Replaces only the title line; render repaints and waits in serviceRepaints until the pending
     * paint has been done.
     */
    public final void setMessage(String message, boolean render) {
        this.titleText = message;
        if (render) {
            BrowserCanvas.instance2.repaint();
            BrowserCanvas.instance2.serviceRepaints();
        }
    }

    /**
     * Without an owner, the current page is taken. The page is opened again when it is missing or
     * is not a progress page (17456/61456, which carry progressPage).
     */
    public final synchronized void showProgress() {
        if (this.owner == null) {
            this.owner = BrowserCanvas.instance2.currentPage;
        }

        this.owner.transferState = 2;

        if (this.owner.page == null || !this.owner.page.progressPage
                || !this.singleTransfer && !this.owner.page.progressPage) {
            this.owner.navigate(
                    RecordUtil.optionKey(this.singleTransfer ? 61456 : 17456),
                    false, false, null, null, null);
        }

        // The single-transfer screen needs no list layout or scrolling.
        if (this.singleTransfer || this.owner.page == null) {
            return;
        }

        // Clamping and layout come first because the scroll test reads the contentHeight and
        // viewHeight that layoutItems sets.
        clampSelection();
        layoutItems();

        // keep the selected row in view
        if (this.selectedIndex != -1
                && this.owner.page != null
                && this.owner.page.contentHeight > this.owner.viewHeight
                && (this.selectedIndex + 1) * computeRowHeight() > this.owner.viewHeight) {
            // Puts the selected row half a row below the view top: with 30 px rows and row 4
            // selected, -4*30+15 = -105; paint uses the absolute value.
            this.owner.scrollOffset = -this.selectedIndex * computeRowHeight() + (computeRowHeight() >> 1);
        } else if (this.owner.page.contentHeight <= this.owner.viewHeight) {
            // a list shorter than the view is not left scrolled as the page before it was
            this.owner.scrollOffset = 0;
        }
    }

    public final void layoutItems() {
        int itemHeight;

        // Screen height less the bottom bar, the four detail lines of (font height + 3) px, one
        // pixel and clipY. This matches where paint places the panel.
        this.owner.viewHeight = BrowserCanvas.getRotatedHeight()
                - BrowserCanvas.instance2.barHeight
                - (RecordUtil.fontHeight(RecordUtil.titleFont, this.singleTransfer) + 3 << 2)
                - 1 - this.owner.clipY;

        itemHeight = computeRowHeight();
        // A page step is the view less half a row; contentHeight includes the 4 px top margin that
        // paint adds.
        this.owner.pageStep = this.owner.viewHeight - (itemHeight >> 1);
        this.owner.page.contentHeight = 4 + Settings.transfers.size() * itemHeight;
        this.owner.glyphStride = itemHeight + (itemHeight >> 1);
    }

    /**
     * Row pitch from the title font's plain height: a 16 px font gives 8 + 16 + 11 = 35.
     */
    private static int computeRowHeight() {
        return (RecordUtil.fontHeight(RecordUtil.titleFont, false) >> 1)
                + RecordUtil.fontHeight(RecordUtil.titleFont, false)
                + 11;
    }

    public final void paint(Graphics g, int clipHeight) {
        int fontHeight;
        int dotSize;
        int lineHeight;
        int scrollbarWidth;
        int listLeft;
        int y;
        int rowX;
        int rightX;
        int contentWidth;
        int listTop;
        int barTop;
        int centerX;

        // Draws only while the canvas shows a page, and only that of the owner when one is set.
        if (BrowserCanvas.instance2.currentPage == null
                || (this.owner != null && BrowserCanvas.instance2.currentPage != this.owner)) {
            return;
        }

        fontHeight = RecordUtil.fontHeight(RecordUtil.titleFont, this.singleTransfer);
        // An even font height is raised by one, so 16 becomes 17, giving the arc and highlight an
        // odd size.
        dotSize = fontHeight % 2 == 0 ? fontHeight + 1 : fontHeight;
        lineHeight = fontHeight + 3;
        scrollbarWidth = this.owner.scrollbarShown && !this.singleTransfer
                ? RecordUtil.scrollbarWidth
                : 0;

        listLeft = this.owner.barOffset;
        listTop = this.owner.clipY;
        rowX = listLeft + 1;
        rightX = this.owner.viewWidth - scrollbarWidth;
        contentWidth = rightX - listLeft;

        barTop = BrowserCanvas.getRotatedHeight() - BrowserCanvas.instance2.barHeight;
        // Clears the area to white, or to grayColor with a custom background.
        RecordUtil.fillBox(g, listLeft, listTop, rightX, clipHeight,
                RecordUtil.customBackground ? RecordUtil.grayColor : 16777215);

        // The right edge moves in one pixel, and rows start 4 px down, the margin layoutItems
        // counts.
        rightX--;
        listTop += 4;

        // the details panel takes four lines at the bottom
        barTop = barTop - (lineHeight << 2) - 1;

        if (!this.singleTransfer) {
            if (Settings.transfers == null) {
                return;
            }

            clampSelection();
            this.visibleRows.removeAllElements();

            // Rows at or above clipY are skipped but still advance y, so firstVisible is the first
            // row drawn below it.
            y = listTop - RecordUtil.absInt(this.owner.scrollOffset);
            this.firstVisible = -1;
            this.lastVisible = -1;

            for (int i = 0; i < Settings.transfers.size(); i++) {
                ListItem item;

                item = (ListItem) Settings.transfers.elementAt(i);

                if (item == null) {
                    continue;
                }

                if (y < barTop) {
                    if (y > this.owner.clipY) {
                        if (this.firstVisible == -1) {
                            this.firstVisible = i;
                        }
                        this.lastVisible = i;

                        if (this.selectedIndex == i) {
                            RecordUtil.fillBox(g, rowX, y, contentWidth - 2,
                                    dotSize, RecordUtil.palette[11]);
                        }

                        // Hit box for the row, kept even while sliding.
                        this.visibleRows.addElement(
                                new short[] {
                                        (short) i,
                                        (short) rowX,
                                        (short) y,
                                        (short) (contentWidth - 2),
                                        (short) fontHeight });

                        // While the canvas slides, rows are recorded and highlighted, but the idle
                        // arc and label are not drawn.
                        if (!BrowserCanvas.instance2.sliding) {
                            int progress;
                            int textWidth;
                            textWidth = rightX - listLeft;

                            if (item.isRunning() && item.getIdleMillis() > 0) {
                                // The sweep grows clockwise with idle time: half of timeoutMillis
                                // gives -180 degrees, and the blend 180*255/360 = 127 makes the
                                // fill red 127 and green 128, turning from green toward red.
                                progress = -360 * item.getIdleMillis()
                                        / RecordUtil.timeoutMillis;
                                int colorBlend = 0xFF & RecordUtil.absInt(progress) * 255 / 360;
                                g.setColor(colorBlend << 16 | 255 - colorBlend << 8);
                                g.fillArc(rightX - dotSize + 0,
                                        y, dotSize, dotSize, 90, progress);
                                g.setColor(14211288);
                                g.drawArc(rightX - dotSize, y, dotSize - 1,
                                        dotSize - 1, 90, 360);
                                // The label loses the arc's width and a 7 px gap.
                                textWidth -= dotSize + 7;
                            }

                            setItemColor(g, item,
                                    this.selectedIndex == i);

                            RecordUtil.drawText(g, RecordUtil.titleFont,
                                    RecordUtil.abbreviateMiddleToWidth(
                                            RecordUtil.titleFont,
                                            item.getLabel(),
                                            textWidth),
                                    rowX + 2, y, Graphics.TOP | Graphics.LEFT,
                                    this.selectedIndex == i ? RecordUtil.palette[11]
                                            : RecordUtil.customBackground ? RecordUtil.grayColor
                                                    : 16777215,
                                    false, false);
                        }
                    }

                    // The bar line sits one text line below the label; drawing ends once it would
                    // come within 6 px of the detail panel.
                    if ((y = y + lineHeight)
                            >= barTop - 6) {
                        break;
                    }

                    if (y > this.owner.clipY) {
                        int arrowY;
                        boolean warn;
                        this.bytesTotal
                                = item.getTotalBytes();
                        this.bytesDone
                                = item.getDoneBytes();
                        warn = false;

                        // unknown size: show an estimated bar
                        if (this.bytesTotal <= 0L) {
                            // A complete item of unknown size is drawn full. Otherwise the total
                            // is guessed as twice the done bytes, so 300 done is drawn as 300 of
                            // 600; with nothing done, a fixed 50 of 100 is used, and warn marks
                            // the guess.
                            if (item.isComplete()) {
                                this.bytesTotal
                                        = this.bytesDone;
                            } else {
                                this.bytesTotal = this.bytesDone << 1;

                                if (this.bytesTotal <= 0L) {
                                    this.bytesDone = 50L;
                                    this.bytesTotal = 100L;
                                }

                                warn = true;
                            }
                        }

                        // RUNNING is green and gets a second arrow below the first. FAILED is red
                        // and others gray, each with one arrow.
                        if (item.state == ListItem.RUNNING) {
                            g.setColor(65280);
                            arrowY = drawArrow(g,
                                    rowX + 1, y);
                        } else if (item.state == ListItem.FAILED) {
                            g.setColor(16711680);
                            arrowY = y;
                        } else {
                            g.setColor(14540253);
                            arrowY = y;
                        }

                        // A running item's second arrow starts on the tip row of the first, so the
                        // two stack downward.
                        drawArrow(g, rowX + 1,
                                arrowY);

                        if (item.state == ListItem.RUNNING) {
                            g.setColor(45568);
                            g.drawLine(rowX + 1, y +
                                    3, rowX + 4, y + 6);
                        } else if (item.state == ListItem.FAILED) {
                            g.setColor(11665408);
                        } else {
                            g.setColor(10197915);
                        }

                        // The diagonal stroke uses the darker shade chosen just above; running
                        // items also get the second stroke 3 px lower.
                        g.drawLine(rowX + 1, y, rowX +
                                4, y + 3);

                        // The bar starts 11 px into the row to clear the arrows and stops 3 px
                        // short of the right edge.
                        RecordUtil.drawProgressBar(g,
                                rowX + 11, y + 1,
                                rightX - (rowX + 11) - 3,
                                5, this.bytesTotal,
                                this.bytesDone, warn);
                    }

                    // Together with lineHeight, a row advances (font height + 3) + (font height /
                    // 2) + 7.
                    y += (fontHeight >> 1) + 7;
                }
            }

            if (!Settings.transfers.isEmpty()
                    && this.selectedIndex >= 0
                    && this.selectedIndex < Settings.transfers.size()) {
                ListItem current;

                // The selected item fills the four-line panel starting at barTop.
                current = (ListItem) Settings.transfers.elementAt(this.selectedIndex);

                if (current != null) {
                    int textY;
                    String line;
                    y = barTop;

                    RecordUtil.drawInputBox(g,
                            RecordUtil.customBackground ? RecordUtil.grayColor
                                    : 16317688,
                            listLeft, y, this.owner.viewWidth - 1,
                            lineHeight << 2, null);

                    setItemColor(g, current, false);

                    textY = y + 2;
                    listLeft = listLeft + 3;
                    drawRow(g, current.getPath(), listLeft, textY, rightX -
                            listLeft);
                    textY += lineHeight;

                    // Only running items show a speed line; otherwise the status and message lines
                    // move up one slot.
                    if (current.isRunning()) {
                        drawRow(g, RecordUtil.joinParts(
                                RecordUtil.getStringEntry(314),
                                String.valueOf(current
                                        .getBytesPerSecond()),
                                RecordUtil.getStringEntry(315)),
                                listLeft, textY, rightX
                                        - listLeft);
                        textY += lineHeight;
                    }

                    line = current.getStatusText();

                    drawRow(g, line, listLeft, textY, rightX -
                            listLeft);
                    textY += lineHeight;

                    // The last line is a fixed string for failed or warning items, the item's
                    // error text while it is incomplete, and another fixed string once complete.
                    if (current.isFailed()) {
                        line = RecordUtil.getStringEntry(627);
                    } else if (current.isWarning()) {
                        line = RecordUtil.getStringEntry(38);
                    } else if (!current.isComplete()) {
                        line = current.getError();
                    } else {
                        line = RecordUtil.getStringEntry(0);
                    }

                    drawRow(g, line, listLeft, textY, rightX -
                            listLeft);
                }
            }
        } else {
            // Lines stack from the top, each advancing by the font height plus a small gap; the
            // bar spans the screen width less 8 px.
            centerX = listLeft + (contentWidth >> 1);
            y = listTop;

            g.setColor(RecordUtil.customTextOn ? RecordUtil.customTextColor : 0);
            g.setFont(RecordUtil.titleFont);

            if (this.headerText != null) {
                g.drawString(this.headerText,
                        centerX, y, Graphics.TOP | Graphics.HCENTER);
            }

            y += fontHeight + 1;

            if (this.titleText != null) {
                g.drawString(this.titleText, listLeft +
                        3, y, Graphics.TOP | Graphics.LEFT);
            }

            y += fontHeight + 1;

            RecordUtil.drawProgressBar(g, listLeft + 3, y + 1,
                    BrowserCanvas.getRotatedWidth() - 8,
                    lineHeight - 1, (int)
                            this.bytesTotal,
                    (int) this.bytesDone, false);

            // The bold message is drawn only 3 px below the bar's top, so it sits over the bar.
            y += 3;

            g.setFont(RecordUtil.boldFont);

            if (this.messageText != null) {
                g.drawString(this.messageText,
                        centerX, y, Graphics.TOP | Graphics.HCENTER);
            }

            y += 2;
            g.setFont(RecordUtil.titleFont);

            if (this.startTime != 0L) {
                y += lineHeight + 2;

                g.drawString(
                        RecordUtil.joinParts(
                                RecordUtil.getStringEntry(316),
                                RecordUtil.formatDuration(
                                        System.currentTimeMillis()
                                                - this.startTime)),
                        listLeft + 3, y, Graphics.TOP | Graphics.LEFT);
            }

            if (this.detailText != null
                    && this.detailText.length() != 0) {
                y += fontHeight + 2;

                g.drawString(this.detailText,
                        listLeft + 3, y, Graphics.TOP | Graphics.LEFT);
            }

            y += fontHeight + 2;

            if (this.footerText != null) {
                g.drawString(this.footerText,
                        listLeft + 3, y, Graphics.TOP | Graphics.LEFT);
            }

            // A note is set off by a gray rule across the content width and prefixed with a fixed
            // label.
            if (this.noteText != null && this.noteText.length() > 0) {
                g.setColor(10066329);
                y += fontHeight + 2;

                y += 2;
                g.drawLine(0, y, contentWidth, y);
                y += 4;

                g.setColor(RecordUtil.customTextOn ? RecordUtil.customTextColor : 0);

                g.drawString(
                        buildString(
                                -1,
                                RecordUtil.getStringEntry(537),
                                -1,
                                this.noteText,
                                -1, null),
                        listLeft + 3, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * States are checked in the order complete, failed, warning, then in progress; a selected row
     * uses palette[12] whatever its state.
     */
    private static void setItemColor(Graphics g, ListItem item, boolean selected) {
        int color;

        if (item.isComplete()) {
            color = 0;
        } else if (item.isFailed()) {
            color = 15785984;
        } else if (item.isWarning()) {
            color = 15204352;
        } else {
            color = 45056;
        }

        g.setColor(
                selected ? RecordUtil.palette[12]
                        : color);
    }

    /**
     * Draws strokes 7, 5, 3 and 1 px long, each one pixel lower and further right, forming a
     * downward triangle; returns the row of its tip, y + 3.
     */
    private static int drawArrow(Graphics g, int x, int y) {
        for (int i = 6; i >= 0; i -= 2) {
            g.drawLine(x, y, x + i, y);
            x++;
            y++;
        }

        return y - 1;
    }

    /**
     * A size of 3 turns a selection of 7 into 2 and -1 into 0; an empty or null list gives -1.
     */
    private void clampSelection() {
        if (Settings.transfers == null || Settings.transfers.isEmpty()) {
            this.selectedIndex = -1;
            return;
        }

        this.selectedIndex = RecordUtil.maxInt(
                RecordUtil.minInt(
                        this.selectedIndex,
                        Settings.transfers.size() - 1),
                0);
    }

    /**
     * Only as current as the last list paint.
     */
    public final boolean isSelectionVisible() {
        return this.selectedIndex != -1
                && this.selectedIndex >= this.firstVisible
                && this.selectedIndex <= this.lastVisible;
    }

    /**
     * Draws text in a fixed panel colour, or in grayColor with a custom background.
     */
    private static void drawRow(Graphics g, String text, int x, int y, int width) {
        RecordUtil.truncateText(RecordUtil.titleFont, text, width, false, null);
        RecordUtil.drawText(g, RecordUtil.titleFont, text, x, y, Graphics.TOP | Graphics.LEFT,
                RecordUtil.customBackground ? RecordUtil.grayColor : 16316664,
                false,
                false);
    }

    /**
     * Appends the parts in order, skipping -1 numbers and null strings: (5, "KB", -1, "/", 10,
     * "KB") gives "5KB/10KB". Each call returns its own String from toString.
     */
    public final String buildString(int intA, String textA, int intB, String textB,
            int intC, String textC) {
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuffer();
        } else {
            this.textBuffer.setLength(0);
        }

        if (intA != -1) {
            this.textBuffer.append(intA);
        }

        if (textA != null) {
            this.textBuffer.append(textA);
        }

        if (intB != -1) {
            this.textBuffer.append(intB);
        }

        if (textB != null) {
            this.textBuffer.append(textB);
        }

        if (intC != -1) {
            this.textBuffer.append(intC);
        }

        if (textC != null) {
            this.textBuffer.append(textC);
        }

        return this.textBuffer.toString();
    }

    /**
     * Unless deviceType is 3, blocks on the shared lock until run() has shown the hint. Any
     * exception ends the call silently.
     */
    public final void runInBackground(String url, String title) {
        this.pendingUrl = url;
        this.pendingTitle = title;

        try {
            this.waitLock = RecordUtil.deviceType == 3 ? null : RecordUtil.sharedLock;
            // The flag is reset before the thread starts, so a value left from an earlier call
            // cannot end the wait early.
            this.hintShown = false;

            RecordUtil.startThread(this);

            // wait until run() has shown the hint
            if (this.waitLock != null) {
                synchronized (this.waitLock) {
                    // The loop rechecks the flag, so a wakeup that comes before run() sets it
                    // keeps waiting.
                    while (!this.hintShown) {
                        this.waitLock.wait();
                    }
                }
            }

            this.waitLock = null;
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final void run() {
        // Runs on the started thread; the flag is set and notify is called under the same lock the
        // caller waits on, so the caller sees the flag when it wakes.
        BrowserCanvas.instance2.showHint(this.pendingTitle, this.pendingUrl);

        if (this.waitLock != null) {
            synchronized (this.waitLock) {
                this.hintShown = true;
                this.waitLock.notify();
            }
        }
    }
}
