import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Main UI canvas.
 * Handles rendering, navigation, menus, key events, etc...
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
	private List menuList;
	public Page textPage;
	public Page formPage;
	private Page addressForm;
	private TextBox inputBox;
	public MenuItem menuItem;
	private Image splashImage;
	public boolean ready;
	public Browser browser;
	public MenuItem appHandler;
	public Display display;
	public long lastKeyTime;
	public int lastEventCode;
	public RecordUtil currentPage;
	public RecordUtil nextPage;
	public RecordUtil fallbackPage;
	private RecordUtil dialogPage;
	private RecordUtil dialogScene;
	private RecordUtil activeOverlay;
	public boolean menuOpen;
	public boolean hasSelection;
	public RecordUtil overlay;
	public boolean hasOverlay;
	public boolean isDirty;
	public boolean closing;
	private Image cursorImage;
	public boolean alertMode;
	public boolean compact;
	public long lastRepaintTime;
	private int scrollOffset;
	private TimerTask clockTask;
	public Timer timer;
	private TimerTask holdTask;
	public int barHeight;
	public int colorIndex;
	private String clockText;
	public static final CommandButton[] commands = new CommandButton[46];
	private Image bgImage;
	private int canvasWidth;
	private Image backImage;
	private int canvasHeight;
	private boolean layoutReady;
	public boolean busy;
	public boolean statusShown;
	private Image backBuffer;
	private Image arrowImage2;
	private Image borderRight;
	private Image arrowImage3;
	private Image bookmarkImage;
	private Image borderBottomLeft;
	public boolean canAddLink;
	public boolean canGoForward;
	private int viewMode;
	public static boolean alternateKeys;
	public static int colorDepth;
	public RecordUtil[] views;
	public static boolean enabled2 = true;
	public static boolean debugMode2;
	public boolean autoPlay;
	private boolean suspended;
	private boolean layoutPending;
	public boolean animating;
	public long holdStartTime;
	private boolean holdFired;
	private int lastSelectedKey;
	public boolean bookmarked;
	public boolean allowAction;
	private Command okCommand;
	private Command alertNo;
	private static boolean notifyPending;
	public boolean wasHidden;
	public boolean inBackground;
	public static boolean cacheEnabled;

	private void exitApp() {
		// State is persisted before the MIDlet is destroyed and the platform notified.
		RecordUtil.persistState(true, false);
		this.browser.destroyApp(true);
		this.browser.notifyDestroyed();
	}

	public final void clearSelection() {
		// The main panel is restored only when a menu, selection or pending action is active. The
		// fields are cleared in every case.
		if(this.menuOpen || this.hasSelection || this.allowAction) {
			this.resetInteraction();
			this.showMainPanel();
		}

		this.fallbackPage = null;
		this.dialogPage = null;
		this.hasSelection = false;
		this.allowAction = false;
	}

	public final void detachListeners() {
		try {
			// Drops image and text references from every view entry. Any exception stops the pass
			// silently.
			for(int i = 0; i < this.views.length; ++i) {
				Vector entries = getEntries(this.views[i]);

				for(int j = 0; entries != null && j < entries.size(); ++j) {
					Object entry;
					if((entry = entries.elementAt(j)) != null) {
						if(entry instanceof PageLoader) {
							((PageLoader)entry).iconImage = null;
							((PageLoader)entry).logo = null;
						} else if(entry instanceof PageSnapshot) {
							((PageSnapshot)entry).label = null;
							((PageSnapshot)entry).url = null;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final void hideNotify() {
		// Clearing the key state on hide keeps a key that was down when the canvas lost focus from
		// staying pressed.
		this.clearKeys();
	}

	/**
	 * Builds the translucent shadow strips drawn under bars.
	 */
	private void createShadows() {
		int width = getRotatedWidth();
		if(RecordUtil.backlightMode == 3) {
			int size;
			int[] whiteData = new int[size = width * 10];
			for(int i = 0; i < size; ++i) {
				whiteData[i] = -1;
			}

			RecordUtil.createRgbImage(whiteData, width, 10, false);
		}

		// Four rows of black whose ARGB alpha falls from 0xB3 to 0x73, 0x33 and 0x1A, giving a
		// shadow that fades downward.
		int[] bgImageData = new int[width << 2];
		for(int i = 0; i < width; ++i) {
			bgImageData[i] = -1291845632;
			bgImageData[i + width] = 1929379840;
			bgImageData[i + (width << 1)] = 855638016;
			bgImageData[i + width * 3] = 436207616;
		}

		this.bgImage = RecordUtil.createRgbImage(bgImageData, width, 4, true);
		int[] lineData = new int[width];
		for(int i = 0; i < width; ++i) {
			lineData[i] = 1929379840;
		}

		this.backImage = RecordUtil.createRgbImage(lineData, width, 1, true);
	}

	public final void refreshView() {
		this.overlay = null;
		this.currentPage.needsRepaint = true;
		if(this.alertMode) {
			this.alertMode = false;
			this.compact = false;
			this.cursorImage = null;
			this.refreshKeys(false);
		}

		this.updateCommands();
		if(RecordUtil.currentMode == 2) {
			this.updateSoftKeys();
		}

		this.repaint();
	}

	public final void renderOffscreen() {
		if(this.backBuffer == null) {
			return;
		}

		// These flags mark an offscreen paint in progress. Because the exception is caught, they
		// are always cleared again afterwards.
		this.canGoForward = true;
		RecordUtil.scrollLocked = true;

		try {
			this.paint(this.backBuffer.getGraphics());
		} catch (Exception e) {
			this.clearOtherCaches((PageLoader)null, false);
		}

		RecordUtil.scrollLocked = false;
		this.canGoForward = false;
	}

	/**
	 * Runs one start-up step per call and re-schedules itself until all steps are done.
	 */
	public final void run() {
		try {
			switch(RecordUtil.textOffset) {
				case 0:
					RecordUtil.currentView = null;
					RecordUtil.formLoader = null;
					RecordUtil.cachedRows = null;
					RecordUtil.cachedEntries = null;
					RecordUtil.euRecords = null;
					Settings.reset();
					RecordUtil.instance = null;
					RecordUtil.boldStore = null;
					RecordUtil.initStores();
					this.initTabs();
					// euRecords is never left null after this step; an empty Vector stands in when
					// nothing is loaded.
					if((RecordUtil.euRecords = PageLoader.load(null, true, "eu", 0)) == null) {
						RecordUtil.euRecords = new Vector();
					}

					if(RecordUtil.currentMode == 2) {
						this.updateSoftKeys();
					}

					++RecordUtil.textOffset;
					break;
				case 1:
					{
						Vector entries;
						if((entries = PageLoader.load(null, true, "h3", 0)) != null) {
							RecordUtil.cachedEntries = entries;
						} else {
							RecordUtil.cachedEntries = new Vector(RecordUtil.columnWidth2);
						}

						++RecordUtil.textOffset;
						break;
					}
				case 2:
					if(RecordUtil.ensureRecords() && RecordUtil.backlightMode == 2 && !RecordUtil.flagBT) {
						RecordUtil.flagBT = RecordUtil.saveRecordStore("fake", (byte[])null);
					}

					++RecordUtil.textOffset;
					break;
				case 3:
					{
						Vector stored = PageLoader.load(null, true, "hk1", 0);
						Vector defaults = PageLoader.load(null, false, "hk1", 80);
						// The defaults replace the stored table when nothing is stored, when the
						// stored first value is higher than the default one, or when the second
						// values differ.
						if(stored == null || ((Integer)defaults.elementAt(0)).intValue() < ((Integer)stored.elementAt(0)).intValue() || ((Integer)stored.elementAt(1)).intValue() != ((Integer)defaults.elementAt(1)).intValue()) {
							stored = defaults;
						}

						// Reached only when the stored first value is lower than the default one.
						// Defaults are used, with the first half of the stored cells copied over
						// them, so gridCells must be at least half as long as the stored array.
						if(((Integer)defaults.elementAt(0)).intValue() != ((Integer)stored.elementAt(0)).intValue()) {
							RecordUtil.gridScale = ((Integer)defaults.elementAt(0)).intValue() >> 1;
							RecordUtil.gridCells = (int[])defaults.elementAt(2);
							int[] storedCells;
							System.arraycopy(storedCells = (int[])stored.elementAt(2), 0, RecordUtil.gridCells, 0, storedCells.length >> 1);
						} else if(stored != null && stored.size() == 3) {
							RecordUtil.gridScale = ((Integer)stored.elementAt(0)).intValue() >> 1;
							RecordUtil.columnCount2 = (Integer)stored.elementAt(1);
							RecordUtil.gridCells = (int[])stored.elementAt(2);
						}

						RecordUtil.readHitSlots((DataInputStream)null);
						++RecordUtil.textOffset;
						break;
					}
				case 4:
					this.setCommandListener(this);
					this.setClock(RecordUtil.animateTransitions);
					this.showMainMenu();
					++RecordUtil.textOffset;
					break;
				case 5:
					RecordUtil.readOptions(null);
					RecordUtil.readSettings(null, true);
					RecordUtil.firstTotal = RecordUtil.flagCV ? 4 : RecordUtil.scrollY;
					RecordUtil.readGameState((DataInputStream)null);
					++RecordUtil.textOffset;
					break;
				case 6:
					if(!RecordUtil.busy2 || RecordUtil.lastWriteTime <= 0L) {
						RecordUtil.updateMemoryBudget(false);
					}

					if(!RecordUtil.dirtyState || RecordUtil.pageMax <= 0 || RecordUtil.activeMode <= 0) {
						RecordUtil.computeBufferSizes();
					}

					this.updateCommands();
					this.repaint();
					this.updateOffscreen();
					++RecordUtil.textOffset;
					break;
				case 7:
					{
						if(!RecordUtil.busy2 || RecordUtil.lastWriteTime <= 0L) {
							RecordUtil.updateMemoryBudget(true);
						}

						if(!RecordUtil.dirtyState || RecordUtil.pageMax <= 0 || RecordUtil.activeMode <= 0) {
							RecordUtil.computeBufferSizes();
						}

						Page probe = new Page("", null, 128, 128, 0, null);
						// Find the largest text size the device accepts
						for(int size = colorDepth > 0 ? colorDepth : 10240; size >= 128; size -= 64) {
							if(probe.setMaxSize(size) == size) {
								colorDepth = size;
								break;
							}
						}

						// Keeps maxBufferSize within [128, colorDepth]. When colorDepth is 0 it
						// always falls back to 10240.
						if(RecordUtil.maxBufferSize < 128 || RecordUtil.maxBufferSize > colorDepth) {
							RecordUtil.maxBufferSize = colorDepth > 0 ? colorDepth : 10240;
						}

						// imageLimit is clamped into [128, maxBufferSize], so the clamp on
						// maxBufferSize must run first.
						if(RecordUtil.imageLimit < 128 || RecordUtil.imageLimit > RecordUtil.maxBufferSize) {
							RecordUtil.imageLimit = RecordUtil.maxBufferSize;
						}

						if(RecordUtil.customHelpUrl == null || RecordUtil.customHelpUrl.length() == 0) {
							RecordUtil.customHelpUrl = RecordUtil.helpUrl;
						}

						this.repaint();
						this.serviceRepaints();
						RecordUtil.writeSettings((DataOutputStream)null, false);
						if(RecordUtil.backlightMode == 2 && !RecordUtil.flagBT) {
							RecordUtil.flagBT = RecordUtil.saveRecordStore("fake", (byte[])null);
						}

						this.showInfo(RecordUtil.hadError);
						if(Settings.modified || Settings.lastModified > 0L) {
							if(!Settings.saving) {
								Settings.save();
							}

							Settings.flush();
						}

						this.layoutReady = true;
						++RecordUtil.textOffset;
						break;
					}
				default:
					break;
			}

			this.repaint();
			// Startup is a step machine driven by RecordUtil.textOffset. Each call runs one step
			// and increments the offset, and callSerially queues the next call so the UI can
			// repaint between steps. The canvas is made current only after step 7 has raised the
			// offset to 8. Any Throwable thrown by a step ends the chain without showing the
			// canvas.
			if(RecordUtil.textOffset >= 0 && RecordUtil.textOffset <= 7) {
				this.display.callSerially(this);
				return;
			}

			this.display.setCurrent(this);
			if(this.busy) {
				this.showTimedMessage(1500, RecordUtil.getStringEntry(529), RecordUtil.getStringEntry(203));
			}

			if(RecordUtil.cancelled && RecordUtil.nullToEmpty(RecordUtil.lastError).length() > 0) {
				this.showTextInput(598);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Handles commands.
	 */
	public final void handleAction(int action, RecordUtil page) {
		if(page != null) {
			switch(action) {
				// Action 1 drops the raw image and then falls through to the action-0 path,
				// passing true to clearPages.
				case 1:
					if(page.page != null && page.page.rawImage != null) {
						page.page.rawImage = null;
					}
					// fall through
				case 0:
					this.clearPages(page, action == 1);
					break;
				case 2:
					if(page.page != null) {
						page.page.release();
						page.page = null;
					}

					this.clearPages(page, true);
					break;
				case 3:
					if(RecordUtil.fixedWidth) {
						RecordUtil.fixedWidth = false;
					}

					this.clearPages(page, true);
					break;
				default:
					break;
			}

			if(page.page != null && !page.page.isForm && !page.page.atRoot && !page.page.needsReload) {
				RecordUtil.releaseScreens();
			}
		}

		RecordUtil.gcAndPause();
	}

	public final void showMainMenu() {
		// When the cursor is hidden, option 72 is shown instead of the main menu, and idleFlag is
		// left untouched.
		if(!RecordUtil.cursorVisible) {
			this.handleCommand(RecordUtil.buildOptionKey(72), null, null);
			return;
		}

		// Icons are built once; later calls skip straight to the menu. All 29 slots are filled,
		// with 19 and 20 set out of order.
		if(RecordUtil.icons == null) {
			RecordUtil.detectWideImages();
			RecordUtil.resources[2] = RecordUtil.readResource(9);
			Image frameImage;
			if((frameImage = RecordUtil.loadImage(2)) != null && RecordUtil.authorized && RecordUtil.hasAudio) {
				this.arrowImage2 = RecordUtil.cropImage(frameImage, 0, 40, 4, 4, 0);
				this.borderBottomLeft = RecordUtil.cropImage(frameImage, 4, 40, 4, 4, 0);
				this.arrowImage3 = RecordUtil.cropImage(frameImage, 0, 44, 4, 4, 0);
				this.bookmarkImage = RecordUtil.cropImage(frameImage, 4, 44, 1, 4, 0);
				this.borderRight = RecordUtil.cropImage(frameImage, 4, 44, 1, 4, 6);
			}

			RecordUtil.icons = new Image[29];
			Image iconStrip = RecordUtil.loadImage(76);

			for(int i = 0; i < 12; ++i) {
				RecordUtil.icons[i] = Image.createImage(iconStrip, i * 12, 0, 12, 12, 0);
			}

			Image smallIcons = RecordUtil.loadImage(77);
			RecordUtil.icons[12] = Image.createImage(smallIcons, 0, 0, 8, 8, 0);
			RecordUtil.icons[13] = Image.createImage(smallIcons, 0, 8, 9, 16, 0);
			RecordUtil.icons[14] = Image.createImage(smallIcons, 9, 0, 6, 8, 0);
			RecordUtil.icons[15] = Image.createImage(smallIcons, 9, 8, 6, 8, 0);
			RecordUtil.icons[16] = Image.createImage(smallIcons, 15, 0, 12, 12, 0);
			RecordUtil.icons[17] = Image.createImage(smallIcons, 9, 17, 6, 6, 0);
			RecordUtil.icons[18] = Image.createImage(smallIcons, 15, 15, 9, 9, 0);
			RecordUtil.icons[20] = Image.createImage(smallIcons, 23, 15, 9, 9, 0);
			Image extraIcons = RecordUtil.loadImage(78);
			RecordUtil.icons[19] = Image.createImage(extraIcons, 12, 0, 12, 12, 0);
			RecordUtil.icons[21] = Image.createImage(extraIcons, 12, 24, 4, 7, 0);
			RecordUtil.icons[22] = Image.createImage(extraIcons, 12, 31, 4, 7, 0);
			RecordUtil.icons[23] = Image.createImage(extraIcons, 17, 24, 5, 5, 0);
			RecordUtil.icons[24] = Image.createImage(extraIcons, 17, 29, 5, 5, 0);
			RecordUtil.icons[25] = Image.createImage(extraIcons, 0, 0, 12, 11, 0);
			RecordUtil.icons[26] = Image.createImage(extraIcons, 0, 11, 12, 11, 0);
			RecordUtil.icons[27] = Image.createImage(extraIcons, 0, 22, 12, 11, 0);
			RecordUtil.icons[28] = Image.createImage(extraIcons, 0, 33, 12, 11, 0);
			RecordUtil.keyBlob = RecordUtil.readRecord(79, null);
		}

		this.handleCommand(RecordUtil.buildOptionKey(65), null, null);
		RecordUtil.idleFlag = true;
	}

	private void resetInteraction() {
		if(!debugMode2) {
			enabled2 = false;
		}

		this.menuOpen = false;
		this.fallbackPage = null;
		this.dialogPage = null;
		this.dialogScene = null;
		this.activeOverlay = null;
		this.hasSelection = false;
		this.allowAction = false;
		if(this.currentPage != null) {
			this.currentPage.needsRepaint = true;
		}

		this.updateCommands();
		if(this.isCanvasCurrent()) {
			this.repaint();
		}
	}

	public final void setClock(boolean isVisible) {
		if(isVisible) {
			// A clock task that already exists is left running, so repeated calls with true
			// schedule nothing new.
			if(this.clockTask == null) {
				this.clockTask = new DelayedTask(3);
				int seconds = Calendar.getInstance().get(13);
				// Calendar field 13 is SECOND. The first tick is aligned just past the next minute
				// boundary: at second 45 the delay is (61 - 45) * 1000 = 16000 ms. The tick then
				// repeats every 60 s, or every 1 s when errorFlag is set.
				this.timer.scheduleAtFixedRate(this.clockTask, RecordUtil.errorFlag && !PageLoader.debugFlag ? 0L : (61 - seconds) * 1000, RecordUtil.errorFlag ? 1000L : 60000L);
				this.updateClockText();
				return;
			}
		} else if(this.clockTask != null) {
			RecordUtil.cancelTask(this.clockTask);
			this.clockTask = null;
			this.refreshBottomBar();
		}
	}

	public final void updateClockText() {
		this.clockText = formatTime(-1, true, null);
	}

	public final void clearIfReady() {
		if(RecordUtil.cursorVisible) {
			this.clearSelection();
		}
	}

	public final void keyRepeated(int keyCode) {
		int key = resolveKeyCode(keyCode);
		if(this.isKeyBlocked(key)) {
			return;
		}

		if(RecordUtil.verified) {
			return;
		}

		if(this.handleHold(key)) {
			return;
		}

		int action;
		// Only navigation keys auto-repeat. The elapsed time since lastRepaintTime is passed with
		// each repeat.
		if(RecordUtil.confirmExit && isNavigationKey(action = this.translateKey(key))) {
			this.handleKey(action, (int)(System.currentTimeMillis() - this.lastRepaintTime));
		}
	}

	public final void updateOffscreen() {
		// Estimates the back buffer's memory cost at 2 bytes per pixel, or 4 bytes on displays
		// with more than 65536 colors. For example, 240x320 gives 153600 bytes, or 307200 bytes at
		// 4 bytes per pixel.
		int bufferSize = getRotatedWidth() * getRotatedHeight() << 1;
		if(this.display.numColors() > 65536) {
			bufferSize <<= 1;
		}

		// The buffer is allocated only when lastWriteTime exceeds the buffer cost by more than
		// 300000. The cost is charged to RecordUtil.startTime here and credited back when the
		// buffer is dropped.
		if(this.backBuffer == null && RecordUtil.fullScreen && RecordUtil.lastWriteTime - bufferSize > 300000L) {
			try {
				this.backBuffer = Image.createImage(getRotatedWidth(), getRotatedHeight());
				RecordUtil.startTime += (long)bufferSize;
			} catch (Throwable e) {
				// A failed allocation turns fullScreen off, so the next call does not try again.
				RecordUtil.fullScreen = false;
			}
		} else if(this.backBuffer != null && !RecordUtil.fullScreen) {
			RecordUtil.startTime -= (long)bufferSize;
			this.backBuffer = null;
		}
	}

	private boolean handleHold(int key) {
		if(RecordUtil.alwaysOn && this.holdStartTime != -1L && key == RecordUtil.gridCells[57] >> 16 && !this.isIdle()) {
			if(System.currentTimeMillis() - this.holdStartTime > 1000L) {
				// Resetting to -1 makes one long press fire the hold action only once, even though
				// repeats keep arriving.
				this.holdStartTime = -1L;
				if(this.animating && RecordUtil.continueFlag && RecordUtil.nullToEmpty(RecordUtil.lastError).length() > 0) {
					this.showTextInput(598);
				} else {
					this.toggleMenu();
				}

				return true;
			}
		} else {
			this.holdStartTime = -1L;
		}

		return false;
	}

	private void showTextInput(int messageId) {
		TextBox box;
		(box = new TextBox(RecordUtil.getStringEntry(598), "", 256, 65536)).addCommand(this.okCommand = new Command(RecordUtil.getStringEntry(0), 4, 1));
		box.addCommand(this.alertNo = new Command(RecordUtil.getStringEntry(1), 3, 2));
		box.setCommandListener(this);
		RecordUtil.setCurrentDisplay((Displayable)box);
	}

	private void toggleMenu() {
		this.animating = !this.animating;
		this.holdFired = false;
		this.lastSelectedKey = 0;
		this.hasOverlay = false;
		if(this.alertMode) {
			this.refreshView();
		}

		// A pending hold task is cancelled on every toggle, whichever direction the toggle goes.
		if(this.holdTask != null) {
			this.holdTask.cancel();
		}

		this.showNotify();
		// Entering the animating state persists state and pauses the light.
		if(this.animating) {
			RecordUtil.persistState(false, false);
			RecordUtil.pauseLight();
		}
	}

	private boolean isKeyBlocked(int keyCode) {
		// Keys are ignored until startup has passed step 7. They are also ignored while canAddLink
		// is set, and while animating for every key except the hold key.
		if(RecordUtil.textOffset > 7 && (!this.animating || keyCode == RecordUtil.gridCells[57] >> 16) && !this.canAddLink) {
			return false;
		}

		return true;
	}

	private boolean isActionBlocked(int keyCode) {
		if(this.alertMode) {
			return true;
		}

		if(this.currentPage != null && this.currentPage.flagBR && !this.bookmarked && this.overlay == null && this.currentPage.page != null && (this.currentPage.page.softCommand != commands[3] && this.currentPage.page.softCommand != commands[42] && this.currentPage.page.softCommand != commands[43] || (this.currentPage.page.softCommand == commands[3] || this.currentPage.page.softCommand == commands[42] || this.currentPage.page.softCommand == commands[43]) && keyCode != -6 && keyCode != -7)) {
			return false;
		}

		if(this.currentPage != null && (this.bookmarked || this.overlay != null) && keyCode != -6 && keyCode != -7) {
			return false;
		}

		return true;
	}

	public final void keyReleased(int keyCode) {
		int key = resolveKeyCode(keyCode);
		if(this.isKeyBlocked(key)) {
			return;
		}

		int action = this.mapKeyCode(key);
		RecordUtil.refreshTimestamp();
		RecordUtil.writeRecordBlock(action);
		if(RecordUtil.verified) {
			// In verified mode only actions 1 and 6 continue past this point.
			this.addCredit(4);
			if(action != 1 && action != 6) {
				return;
			}
		}

		if(alternateKeys) {
			// With alternateKeys on, codes 112 and 113 act as the left and right soft keys.
			if(key == 112) {
				this.handleKey(-6, 0);
				return;
			}

			if(key == 113) {
				this.handleKey(-7, 0);
				return;
			}
		}

		if(this.animating) {
			RecordUtil.pauseLight();
		}

		if(this.handleHold(key)) {
			return;
		}

		int mapped = this.mapKeyCode(key);
		// The soft keys deferred in keyPressed are handled here on release. Otherwise the key
		// state is cleared unless a repeated action is still pending.
		if(RecordUtil.rememberPage && !isNavigationKey(mapped) || (RecordUtil.followLinks || RecordUtil.showMenu) && (this.scrollOffset == -6 || this.scrollOffset == -7)) {
			this.recordCode(mapped);
			this.handleKey(mapped, 0);
			if(mapped == -11 && RecordUtil.backlightMode == 3) {
				RecordUtil.rememberPage = false;
			}
		} else if(!RecordUtil.dirtyFlag || mapped == this.lastEventCode && !this.isDirty || mapped != this.scrollOffset) {
			this.clearKeys();
		}

		this.lastKeyTime = System.currentTimeMillis();
	}

	public final void keyPressed(int keyCode) {
		int key = resolveKeyCode(keyCode);
		if(this.isKeyBlocked(key)) {
			return;
		}

		RecordUtil.refreshTimestamp();
		RecordUtil.writeRecordBlock(key);
		if(RecordUtil.verified && this.mapKeyCode(key) != 1 && this.mapKeyCode(key) != 6) {
			return;
		}

		RecordUtil.cancelScroll = false;
		// The hold key code sits in the upper 16 bits of gridCells[57]. The press time is stored
		// here, and handleHold in keyRepeated or keyReleased fires the hold once it is over 1000
		// ms old.
		if(RecordUtil.alwaysOn && key == RecordUtil.gridCells[57] >> 16) {
			this.holdStartTime = System.currentTimeMillis();
			if(this.animating) {
				this.holdFired = false;
				this.lastSelectedKey = 0;
				this.hasOverlay = false;
				return;
			}
		}

		RecordUtil.resumeLight();
		RecordUtil.locked2 = key == -8 && (RecordUtil.backlightMode == 3 || RecordUtil.backlightMode == 0) || key == 8 && RecordUtil.showThumbnails;
		if(key == -11 && RecordUtil.backlightMode == 3) {
			RecordUtil.rememberPage = true;
		}

		int action = this.mapKeyCode(key);
		if(this.closing) {
			this.clearKeys();
			return;
		}

		// Detects a repeated action. The same action as the previous press (scrollOffset) within
		// RecordUtil.cacheSize3 ms of the last key time sets isDirty. Any other key clears the key
		// state instead.
		if(RecordUtil.dirtyFlag && action == this.scrollOffset && !this.isDirty) {
			if(this.activeOverlay == null && action == this.scrollOffset && System.currentTimeMillis() - this.lastKeyTime < RecordUtil.cacheSize3) {
				this.isDirty = true;
			}
		} else {
			this.clearKeys();
		}

		this.scrollOffset = action;
		// This condition must stay identical to the one in keyReleased. On press, soft keys
		// (-6/-7) and non-navigation keys under rememberPage are only recorded in scrollOffset,
		// and keyReleased is what handles them.
		if(RecordUtil.rememberPage && !isNavigationKey(action) || (RecordUtil.followLinks || RecordUtil.showMenu) && (this.scrollOffset == -6 || this.scrollOffset == -7)) {
			return;
		}

		this.recordCode(action);
		this.handleKey(action, 0);
		this.lastKeyTime = System.currentTimeMillis();
		if(isNavigationKey(action)) {
			this.beginAnimation(action);
		}
	}

	public final void showUrlInput(String url) {
		if(RecordUtil.vibrate) {
			this.addressForm = RecordUtil.createWwwLink();
		} else {
			// A reused form has its old commands removed before the standard set is added again.
			this.addressForm.removeCommand(commands[10]);
			this.addressForm.removeCommand(commands[11]);
			this.addressForm.removeCommand(commands[14]);
			this.addressForm.removeCommand(commands[13]);
			this.addressForm.removeCommand(commands[12]);
		}

		this.removeMenuCommands(this.addressForm);
		this.addCommands(this.addressForm, true);
		RecordUtil.attachCommand(this.addressForm);
		this.addressForm.setCommandListener(this);
		if(url == null) {
			this.addressForm.setString("www.");
		} else {
			this.addressForm.setString(url);
		}

		RecordUtil.setCurrentDisplay((Displayable)this.addressForm);
	}

	public final void openTextPage(String text, CommandListener listener) {
		this.textPage = new Page(RecordUtil.getStringEntry(16), text, RecordUtil.maxBufferSize, RecordUtil.imageLimit, 0, null);
		this.addCommands(this.textPage, true);
		this.textPage.setCommandListener(listener);
		RecordUtil.setCurrentDisplay((Displayable)this.textPage);
	}

	private void showNumberInput(int id, int current, int max) {
		// Title shows the allowed range, e.g. "1..(3)..9"
		StringBuffer title = new StringBuffer();
		if(current != 1) {
			title.append("1..");
		}

		title.append('(').append(current).append(')');
		if(current != max) {
			title.append("..").append(max);
		}

		// Constraint 2 is TextField.NUMERIC, with at most 15 characters. When current is 1 the
		// title starts at the bracket, e.g. "(1)..9".
		this.inputBox = new TextBox(title.toString(), "", 15, 2);
		this.inputBox.addCommand(commands[10]);
		this.inputBox.addCommand(commands[11]);
		this.inputBox.setCommandListener(this);
		RecordUtil.setCurrentDisplay((Displayable)this.inputBox);
	}

	public final void showMessageText(String text) {
		this.handleCommand(text, null, null);
	}

	public final void showMessage(int msgId) {
		this.handleCommand(RecordUtil.buildOptionKey(msgId), null, null);
	}

	private void toggleDisplayMode() {
		boolean showBars = !RecordUtil.flagCO2;
		RecordUtil.flagCN2 = showBars;
		RecordUtil.flagCO2 = showBars;
		if(showBars || RecordUtil.flagCR2) {
			// counterB cycles through 0, 1 and 2.
			RecordUtil.counterB = (byte)(++RecordUtil.counterB % 3);
		}

		if(RecordUtil.debugLog) {
			RecordUtil.flagCN2 = true;
		}

		if(RecordUtil.flagCR2) {
			RecordUtil.flagCO2 = true;
		}

		if(this.currentPage != null) {
			this.currentPage.cachedValid = false;
			// Value 1 is skipped for special URLs, so on those pages the cycle goes from 0
			// straight to 2.
			if(this.currentPage.page != null && this.currentPage.page.isSpecialUrl() && RecordUtil.counterB == 1) {
				RecordUtil.counterB = 2;
			}
		}

		this.repaint();
		RecordUtil.loading = true;
	}

	/**
	 * Enables/disables fullscreen mode.
	 */
	public final void setFullScreenMode(boolean fullScreen) {
		// Full screen is granted only while RecordUtil.autoScroll is set.
		super.setFullScreenMode(fullScreen & RecordUtil.autoScroll);
	}

	public final void sizeChanged(int width, int height) {
		// Ignored until a first size has been recorded, and when the size has not changed.
		// canvasWidth and canvasHeight are updated only while a current page exists.
		if(this.canvasWidth != 0 && this.canvasHeight != 0 && (width != this.canvasWidth || height != this.canvasHeight)) {
			RecordUtil.firstCount = getWidth();
			RecordUtil.secondCount = getHeight();
			int viewWidth = getRotatedWidth();
			int viewHeight = getRotatedHeight();
			this.backImage = null;
			this.bgImage = null;
			if(this.layoutReady) {
				this.currentPage.viewWidth = viewWidth;
			}

			if(RecordUtil.clearOnExit && RecordUtil.logoImage != null && (RecordUtil.logoImage.getWidth() != viewWidth || RecordUtil.logoImage.getHeight() != viewHeight)) {
				// Same per-pixel estimate as updateOffscreen, used to credit the dropped logo's
				// cost back to startTime.
				int logoSize = RecordUtil.logoImage.getWidth() * RecordUtil.logoImage.getHeight() << 1;
				if(this.display.numColors() > 65536) {
					logoSize <<= 1;
				}

				RecordUtil.startTime -= (long)logoSize;
				RecordUtil.logoImage = null;
			}

			this.clearIfReady();
			if((this.canvasWidth != viewWidth || this.canvasHeight != viewHeight) && this.currentPage != null) {
				this.currentPage.setHeight(viewHeight);
				this.currentPage.setWidth(viewWidth);
				this.currentPage.needsRepaint = true;
				this.currentPage.onShow();
				this.currentPage.cachedValid = false;
				this.canvasWidth = viewWidth;
				this.canvasHeight = viewHeight;
			}

			this.repaint();
		}
	}

	public final void showNotify() {
		if(this.currentPage != null) {
			this.currentPage.cachedValid = false;
			this.currentPage.needsRepaint = true;
			this.currentPage.focusRestored = true;
		}

		this.clearKeys();
		// notifyPending is cleared only when the app resumed or was interrupted.
		if(RecordUtil.resumed || RecordUtil.interrupted) {
			notifyPending = false;
		}

		this.repaint();
	}

	public final void paintHeader() {
		if(RecordUtil.flagCO2) {
			this.repaintRegion(0, 0, getRotatedWidth(), this.colorIndex);
		}
	}

	public final void paintContent() {
		int top = 0;
		int height = getRotatedHeight();
		if(RecordUtil.flagCO2 && !this.menuOpen) {
			top = this.colorIndex;
			height -= this.colorIndex;
		}

		// The bottom bar is subtracted unless currentMode is 2 without autoScroll.
		if(RecordUtil.flagCN2 && (RecordUtil.currentMode != 2 || RecordUtil.currentMode == 2 && RecordUtil.autoScroll)) {
			height -= this.barHeight;
		}

		// Each extra strip shifts the content down by colorIndex. For example, with height 320,
		// colorIndex 20 and barHeight 24, header plus bar leaves a region from top 20 that is 276
		// high.
		if(this.hasMultipleScenes() && !this.menuOpen) {
			top += this.colorIndex;
			height -= this.colorIndex;
		}

		if(this.autoPlay && this.hasDeferredItems() && !this.menuOpen) {
			top += this.colorIndex;
			height -= this.colorIndex;
		}

		this.repaintRegion(0, top, getRotatedWidth(), height);
	}
}
