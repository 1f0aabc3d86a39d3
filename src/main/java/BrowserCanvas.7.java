import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

// Main canvas: owns the page panes, drives the animation and idle timers,
// and does the primary drawing.
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
    private List menuList;

    private TextBox inputBox;
    private Image logoImage;
    private Image iconImage;

    public boolean autoLoad;
    public MenuItem activeScreen;
    public Display display;
    public int lastEventCode;

    // Page panes
    public RecordUtil currentPage;
    public RecordUtil nextPage;
    public RecordUtil fallbackPage;
    private RecordUtil dialogPage;
    private RecordUtil dialogScene;

    public boolean menuOpen;

    public boolean hasSelection;
    public RecordUtil overlay;

    public boolean fullScreen;
    public boolean reloadPending;
    public long lastKeyTime2;
    private Image cursorImage;

    public boolean alertMode;
    public boolean compact;
    private TimerTask idleTask2;
    public long lastRepaintTime;
    public Timer timer;

    public TimerTask frameTask;
    public boolean initialized;
    public int barHeight;
    /**
     * Used as the pixel height of each header row.
     */
    public int colorIndex;

    private String clockText;
    /**
     * Shared by all canvases; the indexes used here must be filled before a paint.
     */
    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;

    private Image bgImage;
    private int canvasWidth;
    private Image backImage;
    private int canvasHeight;
    private boolean barVisible;
    private Image backBuffer;

    public boolean canAddLink;
    public boolean countingDown;
    public int fontSize2;
    public RecordUtil[] views;
    public int activePanelIndex;

    public static boolean enabled = true;
    public static boolean debugMode2;
    public boolean autoPlay;

    public boolean animating;
    public boolean bookmarked;
    public String hintTitle;
    public String hintBody;

    public DelayedTask contentTask;

    /**
     * One colour per title row, indexed 0..colorIndex-1.
     */
    public static int[] gradientColors;
    private boolean fullScreenMode;
    private boolean showMemory = false;

    private int memoryLabelWidth = 0;
    public int contentBottom;
    private StringBuffer labelBuffer = new StringBuffer(0);
    /**
     * This is in degrees; paint handles 0, 90, 180 and 270. offscreenImage is drawn into only when
     * it is nonzero.
     */
    public static int rotation = 0;
    private static Image offscreenImage;
    private static Sprite cursorSprite;
    private static boolean layoutInitialized;

    public boolean inBackground;

    public final void beginAnimation(final int eventCode) {
        this.reloadPending = true;
        this.lastRepaintTime = System.currentTimeMillis();
        this.lastEventCode = eventCode;
        this.fullScreen = true;
        // Only one frame task exists at a time. Later calls just refresh the flags and the event
        // code.
        if (this.frameTask != null) {
            return;
        }
        // When RecordUtil.animationGuard is set, currentPage must be non-null and have a
        // non-negative animIndex, or no frame task is created.
        if (!RecordUtil.animationGuard || this.currentPage.animIndex >= 0) {
            this.frameTask = new DelayedTask(2);
            if (this.timer != null) {
                // It fires every 50 ms after RecordUtil.animationDelay.
                this.timer.schedule(this.frameTask, RecordUtil.animationDelay, 50L);
            }
        }
    }

    /**
     * Requires a non-null timer. It starts at once and repeats every 200 ms; a second call while
     * running does nothing.
     */
    public final void startIdleTimer() {
        if (this.idleTask2 == null) {
            this.idleTask2 = new DelayedTask(0);
            this.timer.schedule(this.idleTask2, 0L, 200L);
        }
    }

    public final void stopIdleTimer() {
        if (this.idleTask2 != null) {
            RecordUtil.cancelTask(this.idleTask2);
            // Nulling the field lets startIdleTimer schedule again, and makes repeated stop calls
            // harmless.
            this.idleTask2 = null;
        }
    }

    /**
     * This is true only when no page transition is pending, the active view has entries, and the
     * current page is not paused in state 2. views must be non-empty, with activePanelIndex in
     * range.
     */
    public final synchronized boolean hasDeferredItems() {
        Vector vector;
        if (this.nextPage == null && (vector = getEntries(this.views[this.activePanelIndex])) != null && !vector.isEmpty()) {
            BrowserCanvas browserCanvas = this;
            // A null current page counts as not paused.
            boolean b = currentPage != null && browserCanvas.currentPage.indexCounter == 2 && browserCanvas.currentPage.page != null && browserCanvas.currentPage.page.paused;
            if (!b) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view-switch row is shown only with no pending page, the static enabled flag set, and
     * more than one view.
     */
    public final synchronized boolean hasMultipleScenes() {
        return this.nextPage == null && enabled && this.views.length > 1;
    }

    /**
     * Panes that are not on screen never trigger a repaint.
     */
    public final void repaintIfCurrent(final RecordUtil recordUtil) {
        if (recordUtil == this.currentPage) {
            this.repaint();
        }
    }

    /**
     * The offset is nonzero only when RecordUtil.backlightMode is 0 and RecordUtil.secondCount,
     * which paint sets to the canvas height, is one of the listed values. Any other height gives
     * 0. The result is added to the x of text drawn at the left edge.
     */
    public static byte getSoftkeyOffset() {
        if (RecordUtil.backlightMode == 0) {
            switch (RecordUtil.secondCount) {
                case 128: {
                    return 9;
                }
                case 160: {
                    return 13;
                }
                case 208: {
                    return 17;
                }
                case 320: {
                    return 22;
                }
                case 416: {
                    return 28;
                }
                default: {
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Nothing is drawn until a displayable is current and RecordUtil.textOffset is nonzero. Within
     * that check, the finally block runs even on the early returns: it stamps lastKeyTime2, clears
     * initialized and releases BookmarkManager.
     */
    public final synchronized void paint(Graphics graphics) {
        if (this.display != null && this.display.getCurrent() != null && RecordUtil.textOffset != 0) {
            // This is the same as currentMode != 2 || autoScroll.
            if (this.fullScreenMode && (RecordUtil.currentMode != 2 || RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
                this.setFullScreenMode(true);
            }
            // The flag is static, so rotation is applied on the first paint of the process only.
            if (!BrowserCanvas.layoutInitialized) {
                BrowserCanvas.layoutInitialized = true;
                this.applyRotation();
            }
            // Render to an offscreen buffer when rotating; otherwise use the
            // Graphics handed to us directly.
            Graphics graphics2 = (BrowserCanvas.rotation != 0 && BrowserCanvas.offscreenImage != null) ? BrowserCanvas.offscreenImage.getGraphics() : graphics;
            try {
                try {
                    // The memory box is one-shot. While it is shown, the rest of the frame is
                    // skipped for that call.
                    if (this.showMemory) {
                        this.showMemory = false;
                        final int left = getSoftkeyOffset();
                        final String value = String.valueOf(Runtime.getRuntime().freeMemory());
                        // Draw the one-shot free-memory overlay box at the top,
                        // sized to the largest label seen.
                        graphics2.setColor(RecordUtil.palette[35]);
                        // The width only grows, so the box never shrinks when the number gets
                        // shorter.
                        this.memoryLabelWidth = RecordUtil.maxInt(RecordUtil.titleFont.stringWidth(value) + 1, this.memoryLabelWidth);
                        graphics2.fillRect(left, 0, this.memoryLabelWidth + 3, RecordUtil.titleFont.getHeight() + 2);
                        graphics2.setColor(RecordUtil.palette[36]);
                        graphics2.drawRect(left, 0, this.memoryLabelWidth + 3, RecordUtil.titleFont.getHeight() + 2);
                        graphics2.setFont(RecordUtil.titleFont);
                        graphics2.drawString(value, left + 2, 2, 0);
                    }
                    else {
                        // Loading text: redraw it for up to 500ms; if few frames fit,
                        // smooth scrolling is turned off.
                        if (RecordUtil.selectedIndex == -1) {
                            graphics2.setFont(Font.getFont(64, 0, 8));
                            final long deadline = System.currentTimeMillis() + 500L;
                            while (true) {
                                ++RecordUtil.selectedIndex;
                                graphics2.setColor(0);
                                graphics2.drawString("Loading...", getRotatedWidth() >> 1, getRotatedHeight() >> 1, 33);
                                if (System.currentTimeMillis() >= deadline || RecordUtil.selectedIndex >= 250) {
                                    if (RecordUtil.selectedIndex < 250) {
                                        RecordUtil.smoothScroll = false;
                                    }
                                    if (RecordUtil.selectedIndex < 200) {
                                        RecordUtil.slowDevice = true;
                                        RecordUtil.initScrollSteps();
                                    }
                                    break;
                                }
                            }
                        }
                        // Same timing test with the back buffer image.
                        if (RecordUtil.connectionCode == -1 && this.backBuffer != null) {
                            final long deadline = System.currentTimeMillis() + 500L;
                            while (true) {
                                ++RecordUtil.connectionCode;
                                graphics2.drawImage(this.backBuffer, 0, 0, 20);
                                if (System.currentTimeMillis() >= deadline || RecordUtil.connectionCode >= 20) {
                                    if (RecordUtil.connectionCode < 20) {
                                        RecordUtil.fullScreen = false;
                                    }
                                    break;
                                }
                            }
                        }
                        // clearOnExit: render everything into a backing image
                        // (RecordUtil.logoImage) and blit it all at once.
                        if (RecordUtil.clearOnExit) {
                            if (RecordUtil.logoImage == null) {
                                // This is an estimate of the buffer cost: width * height * 2
                                // bytes, doubled above 65536 colours. For 240x320 that is 153600,
                                // or 307200 bytes. It is added to RecordUtil.startTime once,
                                // because the image is created only once.
                                int bufferBytes = getRotatedWidth() * getRotatedHeight() << 1;
                                if (this.display.numColors() > 65536) {
                                    bufferBytes <<= 1;
                                }
                                RecordUtil.defaultGraphics = (RecordUtil.logoImage = Image.createImage(getRotatedWidth(), getRotatedHeight())).getGraphics();
                                RecordUtil.startTime += bufferBytes;
                            }
                            RecordUtil.graphics = graphics2;
                            final Graphics screenGraphics = graphics2;
                            // A clip starting at y 0 is treated as a full repaint, so the whole
                            // buffer is opened. Otherwise the screen's clip is copied, so only the
                            // dirty rectangle is redrawn into the buffer. RecordUtil.graphics
                            // keeps the screen target for the final blit.
                            if (screenGraphics.getClipY() == 0) {
                                graphics2 = RecordUtil.defaultGraphics;
                                graphics2.setClip(0, 0, RecordUtil.logoImage.getWidth(), RecordUtil.logoImage.getHeight());
                            }
                            else {
                                graphics2 = RecordUtil.defaultGraphics;
                                graphics2.setClip(screenGraphics.getClipX(), screenGraphics.getClipY(), screenGraphics.getClipWidth(), screenGraphics.getClipHeight());
                            }
                        }
                        // This stays true only while a frame is drawn; the finally block clears
                        // it.
                        this.initialized = true;
                        if (this.canAddLink) {
                            // This draws on the screen Graphics, not graphics2, offset by
                            // fontSize2 and shifted back one full width when countingDown is set.
                            graphics.drawImage(this.backBuffer, this.fontSize2 - (this.countingDown ? getRotatedWidth() : 0), 0, 0);
                        }
                        if (!this.barVisible || this.animating) {
                            // Paint the "no current page" splash: gradient backdrop,
                            // logo, progress bar or transfer totals, and centered text.
                            if (RecordUtil.palette == null) {
                                // Without a palette nothing can be drawn, so nothing is.
                                return;
                            }
                            final int rotatedWidth = getRotatedWidth();
                            final int rotatedHeight = getRotatedHeight();
                            // A 1x2 image of two palette colours is scaled to the screen height
                            // and read back as one colour per row, which gives a vertical
                            // gradient.
                            final Image image = RecordUtil.scaleImage(RecordUtil.createRgbImage(new int[] { RecordUtil.palette[49], RecordUtil.palette[50] }, 1, 2, false), 0, rotatedHeight, 1);
                            final int[] array = new int[rotatedHeight];
                            image.getRGB(array, 0, 1, 0, 0, 1, rotatedHeight);
                            for (int i = 0; i < rotatedHeight; ++i) {
                                graphics2.setColor(array[i]);
                                graphics2.drawLine(0, i, rotatedWidth, i);
                            }
                            final int centerX = rotatedWidth >> 1;
                            if (this.logoImage == null) {
                                this.logoImage = RecordUtil.loadImage(69);
                            }
                            if (this.logoImage != null) {
                                graphics2.drawImage(this.logoImage, getRotatedWidth() >> 1, getRotatedHeight() >> 1, 3);
                            }
                            graphics2.setColor(RecordUtil.palette[51]);
                            final Font font = Font.getFont(64, 0, 8);
                            graphics2.setFont(font);
                            final String stringEntry = RecordUtil.getStringEntry(23);
                            RecordUtil.stringWidthOf(font, stringEntry, true);
                            if (!this.animating) {
                                final int barY = getRotatedHeight() - 3;
                                // The bar width is width * textOffset / 7, so textOffset 7 fills
                                // the screen. For example, 240 px at textOffset 3 gives 102 px.
                                final int barWidth = getRotatedWidth() * RecordUtil.textOffset / 7;
                                graphics2.setColor(RecordUtil.palette[26]);
                                graphics2.drawLine(0, barY, barWidth, barY);
                                graphics2.setColor(RecordUtil.palette[38]);
                                graphics2.drawLine(0, barY + 1, barWidth, barY + 1);
                                graphics2.setColor(RecordUtil.palette[39]);
                                graphics2.drawLine(0, barY + 2, barWidth, barY + 2);
                                graphics2.setColor(RecordUtil.palette[51]);
                                graphics2.setFont(RecordUtil.titleFont);
                                graphics2.drawString(stringEntry, getRotatedWidth() >> 1, getRotatedHeight() - 4, 33);
                            }
                            else {
                                // The offset is at most 28, so adding 2 fits in a byte.
                                final byte textX = (byte)(2 + getSoftkeyOffset());
                                graphics2.setColor(RecordUtil.palette[51]);
                                final String transferText = RecordUtil.joinParts(RecordUtil.totalTransferText(), "(", RecordUtil.formatSize(RecordUtil.uploadBytes + RecordUtil.requestBytes), "/", RecordUtil.formatSize(RecordUtil.downloadBytes + RecordUtil.responseBytes), ")");
                                RecordUtil.drawText(graphics2, RecordUtil.titleFont, transferText, textX, 0, 20, RecordUtil.palette[49], false, false);
                                final int lineHeight = RecordUtil.heightOf(RecordUtil.titleFont, false);
                                final String hintText = RecordUtil.getStringEntry(161);
                                final int hintX = centerX - (RecordUtil.stringWidthOf(RecordUtil.titleFont, hintText, false) >> 1);
                                RecordUtil.drawText(graphics2, RecordUtil.titleFont, hintText, hintX, getRotatedHeight() - this.barHeight - (lineHeight << 1), 20, RecordUtil.palette[50], false, false);
                                final String keyText = new StringBuffer(RecordUtil.getStringEntry(162)).append((char)(RecordUtil.gridCells[57] >>> 16)).toString();
                                final int keyX = centerX - (RecordUtil.stringWidthOf(RecordUtil.titleFont, keyText, false) >> 1);
                                RecordUtil.drawText(graphics2, RecordUtil.titleFont, keyText, keyX, getRotatedHeight() - (this.barHeight + lineHeight), 20, RecordUtil.palette[50], false, false);
                            }
                            // The date line is redrawn only when the clip reaches the status area
                            // and the text fits with 2 px to spare.
                            if (this.animating && this.currentPage != null && graphics2.getClipY() + graphics2.getClipHeight() > getRotatedHeight() - this.barHeight) {
                                final int statusY = getRotatedHeight() - this.barHeight;
                                final int width = getRotatedWidth();
                                final String dateLine = RecordUtil.formatDateLine(this.clockText);
                                if (RecordUtil.stringWidthOf(RecordUtil.boldFont, dateLine, true) + 2 < width) {
                                    graphics2.setColor(RecordUtil.palette[51]);
                                    RecordUtil.drawText(graphics2, RecordUtil.boldFont, dateLine, width >> 1, statusY + 2, 17, RecordUtil.palette[50], true, false);
                                }
                            }
                            // The return below skips the blit at the end, so the buffer is copied
                            // to the screen here.
                            if (RecordUtil.clearOnExit) {
                                RecordUtil.graphics.drawImage(RecordUtil.logoImage, 0, 0, 20);
                            }
                            if (BrowserCanvas.rotation != 0 && BrowserCanvas.cursorSprite != null) {
                                BrowserCanvas.cursorSprite.paint(graphics);
                            }
                            return;
                        }
                        // The splash logo is released once a page is shown and reloaded if the
                        // splash returns.
                        this.logoImage = null;
                        if (this.currentPage != null) {
                            this.currentPage.clipY = 0;
                            final boolean pageDone = this.currentPage.page != null && this.currentPage.page.done;
                            this.currentPage.clipY = 0;
                            this.contentBottom = 0;
                            // Title bar at the top: page icon and title, URL or status line.
                            if (RecordUtil.showTitleBar) {
                                // currentPage.clipY is the running top of the page body, and each
                                // header row adds colorIndex pixels. contentBottom follows it so
                                // the separator line lands under the last header row.
                                this.contentBottom = (this.currentPage.clipY = this.colorIndex);
                                // Redraw only when the dirty clip reaches the title rows. Clearing
                                // cachedValid forces the page to redraw too.
                                if (graphics2.getClipY() < this.colorIndex) {
                                    this.currentPage.cachedValid = false;
                                    final PageLoader pageLoader = (this.currentPage == null) ? null : this.currentPage.page;
                                    final int width = getRotatedWidth();
                                    Image icon = null;
                                    String label = null;
                                    int labelX = 2;
                                    boolean special = true;
                                    if (pageLoader != null) {
                                        icon = pageLoader.getImage();
                                        special = pageLoader.isSpecialUrl();
                                        // Title mode 0 shows the page label, and mode 1 shows the
                                        // URL for non-special pages. Any other case, including
                                        // mode 1 on a special page, shows the status line.
                                        if (RecordUtil.titleMode == 0) {
                                            label = pageLoader.getLabel(true);
                                        }
                                        else if (RecordUtil.titleMode == 1 && !special) {
                                            label = UrlUtil.formatUrl(pageLoader.getDisplayUrl());
                                        }
                                        else {
                                            this.labelBuffer.setLength(0);
                                            // The status label reads, for example, "2/5 <transfer>
                                            // 37% <footer>" for the second of five views with 37%
                                            // free memory. 100L keeps the product in long, so 100
                                            // * freeMemory cannot overflow int.
                                            label = this.labelBuffer.append(this.activePanelIndex + 1).append('/').append(this.views.length).append(' ').append(RecordUtil.totalTransferText()).append(' ').append(100L * Runtime.getRuntime().freeMemory() / Runtime.getRuntime().totalMemory()).append("% ").append(Settings.getFooterText()).toString();
                                        }
                                        if (icon != null && RecordUtil.titleMode == 0) {
                                            // A title icon shifts the text 16 px right.
                                            labelX += 16;
                                        }
                                    }
                                    final byte softkeyOffset = getSoftkeyOffset();
                                    final int textX = labelX + softkeyOffset;
                                    // gradientColors must hold at least colorIndex entries, one
                                    // per title row.
                                    for (int j = 0; j < this.colorIndex; ++j) {
                                        graphics2.setColor(BrowserCanvas.gradientColors[j]);
                                        graphics2.drawLine(0, j, width, j);
                                    }
                                    if (this.iconImage != null && RecordUtil.titleMode == 0 && special) {
                                        // The anchor 24 is TOP|RIGHT. (colorIndex - 12) >> 1
                                        // centres a 12 px icon in the row; a colorIndex of 20
                                        // gives y 4.
                                        graphics2.drawImage(this.iconImage, width - 4, this.colorIndex - 12 >> 1, 24);
                                        this.iconImage.getWidth();
                                    }
                                    if (label != null) {
                                        final String shown = RecordUtil.truncateText(RecordUtil.boldFont, label, width - textX, true, null);
                                        graphics2.setColor(RecordUtil.palette[0]);
                                        RecordUtil.drawText(graphics2, RecordUtil.boldFont, shown, textX, 1, 0, 0, true, false);
                                        int index;
                                        // When the option code parses and the label equals
                                        // RecordUtil.appName, the text before its first space
                                        // (char 32) is redrawn in palette[37].
                                        if (RecordUtil.parseOptionCode(pageLoader.getOptionCode()) != -1 && shown.equals(RecordUtil.appName) && (index = shown.indexOf(32)) != -1) {
                                            graphics2.setColor(RecordUtil.palette[37]);
                                            RecordUtil.drawText(graphics2, RecordUtil.boldFont, shown.substring(0, index), textX, 1, 0, 0, true, false);
                                        }
                                    }
                                    if (icon != null && RecordUtil.titleMode == 0) {
                                        graphics2.drawImage(icon, softkeyOffset + 2, this.colorIndex - 12 >> 1, 20);
                                    }
                                }
                            }
                            else if (graphics2.getClipY() == 0) {
                                this.currentPage.cachedValid = false;
                            }
                            // Row for switching between views.
                            if (this.hasMultipleScenes()) {
                                // The row is redrawn only when the dirty clip reaches it. The
                                // clipY advance below still happens on every paint, so the body
                                // keeps the same top on partial repaints; moving it inside the if
                                // would shift the body.
                                if (graphics2.getClipY() < this.currentPage.clipY + this.colorIndex) {
                                    this.currentPage.cachedValid = false;
                                    this.drawPageNumbers(graphics2, (Vector) null, true);
                                }
                                final int clipY = this.currentPage.clipY + this.colorIndex;
                                this.currentPage.clipY = clipY;
                                this.contentBottom = clipY;
                            }
                            // Row of the active view's entries.
                            if (this.autoPlay && this.hasDeferredItems()) {
                                if (graphics2.getClipY() < this.currentPage.clipY + this.colorIndex) {
                                    this.currentPage.cachedValid = false;
                                    this.drawPageNumbers(graphics2, this.getEntries(this.views[this.activePanelIndex]), false);
                                }
                                final int clipY = this.currentPage.clipY + this.colorIndex;
                                this.currentPage.clipY = clipY;
                                this.contentBottom = clipY;
                            }
                            // The body is the screen minus the header rows, and minus barHeight
                            // while busy.
                            int bodyHeight = getRotatedHeight() - this.currentPage.clipY;
                            if (this.isBusy()) {
                                bodyHeight -= this.barHeight;
                                if (graphics2.getClipY() + graphics2.getClipHeight() > getRotatedHeight() - this.barHeight) {
                                    this.drawStatusBar(graphics2);
                                }
                            }
                            // Page body, or the keyboard renderer or settings panel drawn with it.
                            if (!pageDone) {
                                this.currentPage.setOffset(bodyHeight);
                                this.currentPage.paint(graphics2);
                            }
                            else if (this.hasScrollFlag()) {
                                RecordUtil.keyboard.renderer.drawAt(graphics2, bodyHeight);
                            }
                            else {
                                this.currentPage.setOffset(bodyHeight);
                                this.currentPage.paint(graphics2);
                                try {
                                    Settings.panel.prepare();
                                    Settings.panel.draw(graphics2, bodyHeight);
                                }
                                catch (Throwable ignored) {}
                            }
                        }
                        // Allowing 4 px below contentBottom lets a clip that starts just under the
                        // header still redraw the separator. It is a shadow image when authorized
                        // with audio, otherwise a 1 px black line.
                        if ((RecordUtil.showTitleBar || (this.autoPlay && this.hasDeferredItems()) || this.hasMultipleScenes()) && graphics2.getClipY() <= this.contentBottom + 4) {
                            if (RecordUtil.authorized && RecordUtil.hasAudio) {
                                if (this.bgImage == null) {
                                    this.createShadows();
                                }
                                graphics2.drawImage(this.bgImage, 0, this.contentBottom, 20);
                            }
                            else {
                                graphics2.setColor(0);
                                graphics2.drawLine(0, this.contentBottom, getRotatedWidth() - 1, this.contentBottom);
                            }
                        }
                        if (RecordUtil.authorized && this.isBusy() && graphics2.getClipY() + graphics2.getClipHeight() > getRotatedHeight() - this.barHeight - 1 && RecordUtil.hasAudio) {
                            if (this.backImage == null) {
                                this.createShadows();
                            }
                            graphics2.drawImage(this.backImage, 0, getRotatedHeight() - this.barHeight - 1, 20);
                        }
                        // Overlay panes drawn on top of the page.
                        if (this.menuOpen && this.fallbackPage != null) {
                            this.paintPanel(graphics2, this.fallbackPage, false);
                        }
                        if (this.dialogPage != null) {
                            this.paintPanel(graphics2, this.dialogPage, true);
                        }
                        if (this.dialogScene != null) {
                            this.paintPanel(graphics2, this.dialogScene, true);
                        }
                        if ((this.bookmarked || (this.overlay != null && this.overlay.page != null && this.overlay.barOffset > 0)) && !this.canAddLink) {
                            if (this.alertMode) {
                                if (this.cursorImage == null) {
                                    // The backdrop is built once and cached, overlay width by
                                    // overlay height plus 10. It is drawn 5 px above the overlay,
                                    // which gives 5 px of margin above and below. -1157627904 is
                                    // ARGB 0xBB000000, a partly transparent black; -16777216 is
                                    // opaque 0xFF000000. The four corner pixels are set to 0,
                                    // fully transparent.
                                    final int[] pixels = new int[this.overlay.viewWidth * (this.overlay.viewHeight + 10)];
                                    final int shade = RecordUtil.hasAudio ? -1157627904 : -16777216;
                                    for (int k = 0; k < pixels.length; ++k) {
                                        pixels[k] = shade;
                                    }
                                    final int topRight = this.overlay.viewWidth - 1;
                                    final int bottomLeft = pixels.length - this.overlay.viewWidth;
                                    pixels[pixels.length - 1] = 0;
                                    pixels[bottomLeft] = 0;
                                    pixels[topRight] = 0;
                                    pixels[0] = 0;
                                    this.cursorImage = RecordUtil.createRgbImage(pixels, this.overlay.viewWidth, this.overlay.viewHeight + 10, !RecordUtil.keyboardLock);
                                }
                                graphics2.drawImage(this.cursorImage, this.overlay.barOffset, this.overlay.clipY - 5, 20);
                                this.currentPage.cachedValid = false;
                                this.overlay.paint(graphics2);
                            }
                            else {
                                this.drawBackdrop(graphics2);
                                if (!this.bookmarked) {
                                    this.leftCommand = BrowserCanvas.commands[39];
                                    this.rightCommand = BrowserCanvas.commands[4];
                                    if (RecordUtil.currentMode == 2) {
                                        this.updateSoftKeys();
                                    }
                                    this.paintPanel(graphics2, this.overlay, true);
                                }
                                else {
                                    this.leftCommand = BrowserCanvas.commands[17];
                                    this.rightCommand = BrowserCanvas.commands[11];
                                    final int width = getRotatedWidth();
                                    // boxY is incremented after the fill, so the text rows below
                                    // start 1 px lower.
                                    int boxY = getRotatedHeight() >> 2;
                                    final int lineHeight = RecordUtil.heightOf(RecordUtil.boldFont, false);
                                    this.paintFrame(graphics2, 5, boxY, width - 10, (lineHeight << 1) + 1, true, true);
                                    graphics2.setColor(RecordUtil.palette[7]);
                                    graphics2.fillRect(6, boxY++, width - 12, lineHeight);
                                    graphics2.setColor(16777215);
                                    RecordUtil.drawText(graphics2, RecordUtil.boldFont, this.hintBody, width >> 1, boxY - 1, 17, RecordUtil.palette[7], false, false);
                                    graphics2.setColor(0);
                                    final String body = RecordUtil.fitText(RecordUtil.titleFont, this.hintTitle, width - 14, true, true);
                                    RecordUtil.drawText(graphics2, RecordUtil.titleFont, body, width >> 1, boxY + lineHeight, 17, RecordUtil.palette[6], false, false);
                                }
                                if (RecordUtil.currentMode != 2 || (RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
                                    this.drawStatusBar(graphics2);
                                }
                            }
                        }
                        // icons[12] is drawn top-right only for a page that is neither busy nor
                        // secure.
                        if (this.currentPage != null && this.currentPage.page != null && !this.currentPage.page.busy && !this.currentPage.page.isSecure) {
                            final Image image3 = RecordUtil.icons[12];
                            graphics2.drawImage(image3, getRotatedWidth() - image3.getWidth(), 0, 20);
                        }
                        if (this.currentPage != null && this.currentPage.showMarker) {
                            graphics2.drawImage(RecordUtil.icons[13], getSoftkeyOffset(), 0, 20);
                        }
                        // The command is removed first so re-adding it never duplicates it. It
                        // returns only when the page is compressed or the menu is open, and not in
                        // alert mode.
                        if (this.currentPage != null && RecordUtil.isSelecting) {
                            this.removeCommand(BrowserCanvas.commands[1]);
                            if ((this.currentPage.compressedFlag || this.menuOpen) && !this.alertMode) {
                                this.addCommand(BrowserCanvas.commands[1]);
                            }
                        }
                        if (RecordUtil.clearOnExit) {
                            RecordUtil.graphics.drawImage(RecordUtil.logoImage, 0, 0, 20);
                        }
                    }
                    // The sprite is painted last on the screen Graphics, so it sits above any
                    // buffer blit.
                    if (BrowserCanvas.rotation != 0 && BrowserCanvas.cursorSprite != null) {
                        BrowserCanvas.cursorSprite.paint(graphics);
                    }
                    // The back buffer is blitted again, clipped so it skips the header rows
                    // (contentBottom) and the bar (barHeight). At 90 and 270 degrees the clip is
                    // cut on x because the axes are swapped. With the default rotation, a height
                    // of 320, barHeight 20 and contentBottom 30, it draws in y 30..299.
                    if (this.canAddLink) {
                        int x = 0;
                        int y = 0;
                        int clipX = 0;
                        int clipY = 0;
                        int clipWidth = RecordUtil.firstCount;
                        int clipHeight = RecordUtil.secondCount;
                        switch (BrowserCanvas.rotation) {
                            case 90: {
                                y = this.fontSize2 - (this.countingDown ? RecordUtil.secondCount : 0);
                                clipX = this.barHeight;
                                clipWidth = clipWidth - this.barHeight - this.contentBottom;
                                break;
                            }
                            case 180: {
                                x = -this.fontSize2 + (this.countingDown ? RecordUtil.firstCount : 0);
                                clipY = this.barHeight;
                                clipHeight = clipHeight - this.barHeight - this.contentBottom;
                                break;
                            }
                            case 270: {
                                y = -this.fontSize2 + (this.countingDown ? RecordUtil.secondCount : 0);
                                clipX = this.contentBottom;
                                clipWidth = clipWidth - this.barHeight - this.contentBottom;
                                break;
                            }
                            default: {
                                x = this.fontSize2 - (this.countingDown ? RecordUtil.firstCount : 0);
                                clipY = this.contentBottom;
                                clipHeight = clipHeight - this.barHeight - this.contentBottom;
                                break;
                            }
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        graphics.drawImage(this.backBuffer, x, y, 0);
                    }
                    // This is one-shot after a full-screen switch. The canvas size changes, so
                    // width and height are read again before rotation is reapplied and a new
                    // repaint is requested.
                    if (this.fullScreenMode) {
                        this.fullScreenMode = false;
                        final int width = this.getWidth();
                        RecordUtil.firstCount = width;
                        this.canvasWidth = width;
                        final int height = this.getHeight();
                        RecordUtil.secondCount = height;
                        this.canvasHeight = height;
                        this.applyRotation();
                        this.repaint();
                    }
                }
                catch (Throwable t) {
                    // An OutOfMemoryError drops other cached pages. Any other Throwable is
                    // swallowed, so the frame may be left partly drawn.
                    if (t instanceof OutOfMemoryError) {
                        this.clearOtherCaches((PageLoader) null, true);
                    }
                }
            }
            finally {
                this.lastKeyTime2 = System.currentTimeMillis();
                this.initialized = false;
                if (RecordUtil.recordStore != null && BookmarkManager.lock != null) {
                    BookmarkManager.release();
                }
            }
        }
    }
}
