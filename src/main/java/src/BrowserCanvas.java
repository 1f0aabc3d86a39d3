import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {

    public Display display;

    public RecordUtil currentPage;
    public RecordUtil overlay;
    public boolean hasOverlay;
    public boolean alertMode;
    public boolean allowAction;
    private RecordUtil dialogPage;
    private RecordUtil activeOverlay;

    public Timer timer;
    private TimerTask holdTask;
    private int holdCount;
    private int[] keyHistory;

    public static final CommandButton[] commands = new CommandButton[46];
    private CommandButton leftCommand;
    public CommandButton rightCommand;
    private Image backBuffer;

    public Page currentPage2;

    public int pendingKey;

    private TextBox inputBox;
    private List menuList;
    private int dragStartY;
    public boolean menuOpen;
    public boolean hasSelection;
    public boolean countingDown;
    public boolean canAddLink;
    public boolean canGoForward;
    public boolean autoLoad;
    public boolean busy2;
    public boolean alertShown;
    public boolean disposed;

    public int fontSize2;

    public final void refreshKeys(boolean redraw) {
        if (disposed) {
            return;
        }

        boolean isForm = false;
        int key = 32;

        RecordUtil page;
        if (!menuOpen && !hasSelection) {
            page = currentPage;
        } else {
            page = activeOverlay;
        }

        // Only keep the page when the byte at its position is an 'L' marker
        if (page == null || page.cacheSize2 <= 0 || page.page == null
                || !(isForm = page.page.isForm) && !menuOpen
                || page.page.byteAt(page.cacheSize2) != '\114') {
            page = null;
        }

        // An overlay or busy state takes priority over any page marker, using the two highest
        // codes.
        if (hasOverlay) {
            key = 65535;
        } else if (busy2) {
            key = 65534;
        } else if (page != null) {
            // The stored byte is offset by 128, so a stored 200 gives a key of 72.
            byte raw = (byte) (page.page.rawData[page.cacheSize2 - 1] - 128);
            if (isForm && raw >= 112 && raw <= 121) {
                // Form codes 112 to 121 map to the top of the char range: 112 gives 65422, and 121
                // gives 65413.
                key = 0xFFFE - raw;
            } else {
                key = raw;
            }
        }

        boolean control = key != 32 && key != 96;
        boolean special = control || hasOverlay || busy2;

        // Only reached for plain keys 32 and 96 with no overlay or busy state; a change cancels
        // the pending hold task and clears autoLoad.
        if (key != holdCount && !special && (!autoLoad || !control)) {
            RecordUtil.cancelTask(holdTask);
            if (control && !RecordUtil.hintsDisabled) {
                holdTask = new DelayedTask(12);
                timer.schedule(holdTask, 1500L);
            }
            autoLoad = false;
            holdCount = key;
        }

        // A control key is published only under autoLoad or a special state; otherwise 95 is used.
        if (control && (autoLoad || special)) {
            pendingKey = key;
        } else {
            pendingKey = 95;
        }

        // The bar is repainted only when a redraw is requested and pendingKey differs from
        // dragStartY.
        if (pendingKey != dragStartY) {
            if (redraw) {
                refreshBottomBar();
            }
        }
    }

    // Keeps the latest key codes and toggles the flag when they match the stored sequence
    private void recordCode(int code) {
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = code;
        int i = 0;
        while (true) {
            // A full match toggles the flag, so entering the sequence again toggles it back.
            // keyOffsets must be at least as long as keyHistory.
            if (i >= keyHistory.length || keyHistory[i] != RecordUtil.keyOffsets[i]) {
                break;
            } else if (i == keyHistory.length - 1) {
                RecordUtil.secretToggle = !RecordUtil.secretToggle;
                display.vibrate(500);
            }
            i++;
        }
    }

    private static boolean isNavigationKey(int key) {
        // These are the Canvas UP, LEFT, RIGHT and DOWN game actions.
        switch (key) {
            case 1:
            case 2:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    private void addCredit(int amount) {
        RecordUtil.focusIndex += amount;
        refreshBottomBar();
        // Once the total reaches 80, every further call repeats the reset and reload, because
        // focusIndex is never lowered here.
        if (RecordUtil.focusIndex >= 80) {
            if (RecordUtil.authTokens[1] == null) {
                byte[] buf = new byte[32];
                RecordUtil.updateSession(buf);
                // Each byte becomes two lowercase hex digits, so 32 bytes give 64 chars; 0x0A
                // becomes "0a".
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < buf.length; k++) {
                    if ((buf[k] & 255) < 16) {
                        sb.append('0');
                    }
                    sb.append(Integer.toString(buf[k] & 255, 16));
                }
                RecordUtil.authTokens[1] = sb.toString();
            }
            RecordUtil.verified = false;
            RecordUtil.writeSettings((DataOutputStream) null, false);
            RecordUtil.startThread(new DelayedTask(24));
            if (currentPage != null) {
                currentPage.reload();
            }
        }
    }

    public final void animateProgress() {

        if (backBuffer == null) {
            return;
        }
        // A pending alert consumes this call and only arms the count-down.
        if (alertShown) {
            alertShown = false;
            countingDown = true;
            return;
        }
        canGoForward = true;
        canAddLink = true;
        fontSize2 = 0;
        if (countingDown) {
            fontSize2 = getRotatedWidth();
        }

        int total = 0;
        try {
            // Each step adds width / buffer2[i]; the last step takes the remainder so the steps
            // sum to the full width. With width 240 and buffer2 {4, 4, 2}, the steps are 60, 60
            // and 120.
            for (int i = 0; i < RecordUtil.buffer2.length; i++) {
                int size = getRotatedWidth() / RecordUtil.buffer2[i];
                if (i < RecordUtil.buffer2.length - 1) {
                    total += size;
                } else {
                    size = getRotatedWidth() - total;
                }
                if (countingDown) {
                    fontSize2 -= size;
                } else {
                    fontSize2 += size;
                }
                if (i == RecordUtil.buffer2.length - 1) {
                    canGoForward = false;
                }
                paintContent();
                serviceRepaints();
            }
            currentPage.barOffset = 0;
            fontSize2 = 0;
            canAddLink = false;
            repaint();
        } catch (Throwable ex) {
            return;
        } finally {
            canGoForward = false;
            canAddLink = false;
            // Every run leaves countingDown set, so later runs start at full width and count down.
            countingDown = true;
        }
    }

    public final boolean isBusy() {
        // In mode 2 with autoScroll off, the blocking, menu, alert and page-activity checks are
        // skipped, but loading, verified and backupPending still count.
        if ((RecordUtil.currentMode == 2 && (RecordUtil.currentMode != 2 || !RecordUtil.autoScroll)
                || !RecordUtil.blockingFlag && !menuOpen && !alertMode
                && (!hasSelection || allowAction)
                && (currentPage == null || currentPage.page == null || !currentPage.page.active2 && !currentPage.page.callPending))
                && (currentPage == null || !currentPage.isLoading())
                && !RecordUtil.verified && !RecordUtil.backupPending) {
            return false;
        }
        return true;
    }

    public final void repaintRegion(int x, int y, int w, int h) {

        // The origin is clamped to 0 while the right and bottom edges stay put: x=-5 with w=20
        // gives width 15.
        int sx = RecordUtil.maxInt(x, 0);
        int sy = RecordUtil.maxInt(y, 0);
        if (y + h == RecordUtil.invalidIndex || RecordUtil.backlightMode == 6) {
            h++;
        }
        repaintRegion2(sx, sy, (x + w) - sx, (y + h) - sy);
    }

    public final void updateCommands() {
        if (overlay != null) {
            return;
        }

        // The previous soft commands are disabled before new ones are chosen.
        if (leftCommand != null) {
            leftCommand.enabled = false;
        }
        if (rightCommand != null) {
            rightCommand.enabled = false;
        }

        RecordUtil page = currentPage;
        boolean loading = false;
        boolean active = false;
        PageLoader pageInfo = null;

        if (page != null) {
            pageInfo = page.page;
            loading = page.isLoading();
            if (pageInfo != null) {
                active = pageInfo.active2;
            }
        }

        leftCommand = commands[0];
        if (active && !loading && pageInfo != null && pageInfo.style == commands[2]) {
            leftCommand = commands[2];
        }
        rightCommand = commands[17];

        if (menuOpen || hasSelection) {
            rightCommand = commands[11];
            leftCommand = commands[1];
        } else if (page != null) {

            if (!loading && pageInfo != null && pageInfo.style != null && pageInfo.bodyStyle != null) {
                leftCommand = pageInfo.style;
                rightCommand = pageInfo.bodyStyle;
            } else if (loading) {
                rightCommand = commands[3];
                leftCommand = commands[17];
            } else if (!loading && page != null && page.isPending() && !active) {
                rightCommand = commands[4];
            }
        }

        if (RecordUtil.useCommands) {
            // Only commands 0 to 13 are added or removed here. The right command is always shown;
            // the left one is shown unless it is commands[1].
            for (int i = 0; i <= 13; i++) {

                if (leftCommand == commands[i] || rightCommand == commands[i]) {
                    if (rightCommand == commands[i]) {
                        addCommand(commands[i]);
                    } else if (leftCommand != commands[1]) {
                        addCommand(commands[i]);
                    }
                } else {
                    removeCommand(commands[i]);
                }
            }
        }

        if (RecordUtil.currentMode == 2) {
            updateSoftKeys();
        }
    }

}
