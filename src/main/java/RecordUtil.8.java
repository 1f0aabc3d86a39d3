import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RecordUtil {
	public static int buildId = 22015;
	public static boolean dirty2;
	public static boolean needsRedraw;
	public static boolean enabled3 = true;
	public static boolean active3 = true;
	public static boolean dirty = false;
	public static boolean focused = false;
	public static boolean pendingReload = false;
	public static boolean mainFoldToggled = false;
	public static String helpUrl = "http://mini.opera.com/help/faq/";
	public static int timeoutMillis = 120000;
	public static String lastMessage = "";
	public static boolean loading = false;
	public static int flags;
	public static boolean featureEnabled = true;
	public static int cacheLimit = 100;
	public static boolean paused;
	public static long lastActivity;
	public static boolean hidden;
	public static char[] charBuffer = new char[512];
	public PageLoader currentModel;
	private int[] indexTable;
	public static int maxLinks = 1000;
	public static RecordUtil instance;
	public static boolean hasFocus;
	public static boolean accountActive;
	public PageLoader cache;
	public static boolean deferRepaint;
	public static boolean historyOnFire;
	public static boolean smoothScroll;
	public boolean layoutValid;
	public boolean scrollbarShown;
	public static int[] defaultColors;
	public static int[] colorIndexes;
	public static byte keyState;
	public MenuItem activeForm;
	private int pointerY;
	public int scrollOffset;
	public int glyphCount;
	public int columnWidth;
	public int byteCount;
	public int bufferUsed;
	public int glyphStride;
	public int viewWidth;
	public int viewHeight;
	public int focusIndex;
	public int pageStep;
	public int advanceOffset;
	public static String sessionId;
	private ViewState viewState;
	public PageLoader contentModel;
	public static Vector recordList;
	private Vector cache2;
	public static int[] statValues = new int[29];
	public static int scrollbarWidth = 6;
	public int barOffset;
	private boolean dragging2;
	public static Graphics graphics;
	public static boolean cursorVisible;
	public static int maxInputLength = 10240;
	public static int maxInputSize = 10240;
	public static boolean extraCommands = true;
	public static boolean capitalizeSentences;
	public static boolean predictiveInput = true;
	public static boolean autoOpen = true;
	public static PathUtil[] imageList = new PathUtil[2];
	public static Overlay[] overlays = new Overlay[2];
	public byte phase;
	public static DirectoryModel currentView;
	public static Config keyboard;
	public static DirectoryModel formLoader;
	public boolean foldsChanged;
	public static String foldPrefix = "0/togglefold:";
	public static int selectedAccount;
	public static RemoteHandler remoteHandler;
	public boolean selectionLocked;
	public RecordUtil parentSettings;
	public boolean autoBackup;
	public static String baseUrl = "";
	public static boolean autoScrollEnabled;
	private int lineHeight;
	public int colorSlot = -1;
	public static short defaultLimit = 100;

	public final void handleAction(int action, int delta) {
		boolean forward = delta > 0;
		// Paging instead of moving focus applies only when delta exceeds maxLinks and the model is
		// not active.
		boolean preventDefault = delta > maxLinks && !contentModel.active;
		try {
			switch (action) {
				case 1: // up
					// At the top there is nothing left to page, so up falls through to moving the
					// focus.
					if (scrollOffset == 0) {
						preventDefault = false;
					}
					if (contentModel != null && contentModel.fromCache) {
						ContentPanel.current.index--;
						// In a cached list, stepping outside the visible window jumps the index to
						// the last visible row instead of moving one step.
						if (ContentPanel.current.firstVisible != -1
								&& (ContentPanel.current.index < ContentPanel.current.firstVisible - 1 || ContentPanel.current.index > ContentPanel.current.lastVisible)) {
							ContentPanel.current.index = ContentPanel.current.lastVisible;
							BrowserCanvas.instance2.refresh();
							return;
						}
						if (ContentPanel.current.index < 0) {
							ContentPanel.current.index = 0;
						}
						// Only when the index stays inside the bounded window is a redraw enough;
						// otherwise the view scrolls as well.
						if (ContentPanel.current.isBounded() && ContentPanel.current.index >= ContentPanel.current.firstVisible) {
							BrowserCanvas.instance2.refresh();
							return;
						}
					}
					if (contentModel != null && contentModel.autoScroll && autoScrollEnabled) {
						scrollOffset += lineHeight;
						BrowserCanvas.instance2.refresh();
						return;
					}
					if (preventDefault) {
						// The step is capped at the distance to the top, plus the bar height while
						// busy. With scrollOffset -30, bar 10 and advanceOffset 50, the view moves
						// 40.
						scrollBy(0, minInt(absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), advanceOffset), true);
						return;
					}
					moveFocus(0, glyphStride);
					return;
				case 2: // left
					// Only a backward press with smooth scrolling is animated; the step is capped
					// at the distance to the top, as for up.
					if (!forward && smoothScroll) {
						scheduleScroll(0, minInt(absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), pageStep));
						return;
					}
					scrollBy(0, pageStep, true);
					return;
				case 5: // right
					if (!forward && smoothScroll) {
						// The distance to the bottom is pageIndex - viewHeight - |scrollOffset|,
						// e.g. 1000 - 200 - 700 = 100.
						scheduleScroll(1, minInt(contentModel.pageIndex - viewHeight - absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), pageStep));
						return;
					}
					scrollBy(1, pageStep, true);
					return;
				case 6: // down
					// At the bottom there is nothing left to page, so down falls through to moving
					// the focus.
					if (contentModel != null && contentModel.pageIndex <= absInt(scrollOffset) + viewHeight) {
						preventDefault = false;
					}
					if (contentModel != null && contentModel.fromCache) {
						ContentPanel.current.index++;
						if (ContentPanel.current.firstVisible != -1
								&& (ContentPanel.current.index < ContentPanel.current.firstVisible || ContentPanel.current.index > ContentPanel.current.lastVisible + 1)) {
							ContentPanel.current.index = ContentPanel.current.firstVisible;
							BrowserCanvas.instance2.refresh();
							return;
						}
						if (ContentPanel.current.index >= ContentPanel.items.size()) {
							ContentPanel.current.index = ContentPanel.items.size() - 1;
						}
						if (ContentPanel.current.isBounded() && ContentPanel.current.index < ContentPanel.current.lastVisible) {
							BrowserCanvas.instance2.refresh();
							return;
						}
					}
					if (contentModel != null && contentModel.autoScroll && autoScrollEnabled) {
						scrollOffset -= lineHeight;
						BrowserCanvas.instance2.refresh();
						return;
					}
					if (preventDefault) {
						// The step is capped at the remaining distance to the bottom, so paging
						// never passes the end of the page.
						scrollBy(1, minInt(contentModel.pageIndex - viewHeight - absInt(scrollOffset) + (BrowserCanvas.instance2.isBusy() ? BrowserCanvas.instance2.barHeight : 0), advanceOffset), true);
						return;
					}
					moveFocus(1, glyphStride);
					return;
				case 8: // fire
					if (contentModel == null) {
						return;
					}
					if (contentModel.fromCache && ContentPanel.current.isBounded()) {
						BrowserCanvas.instance2.showMessage(53291);
						return;
					}
					// A fire on an item that is not visible does nothing, except on two pages
					// where it shows a message.
					if (!isItemVisible(focusIndex, 1)) {
						if (parseOptionCode(contentModel.getRequestUrl()) != 29811 && parseOptionCode(contentModel.getRequestUrl()) != 30323) {
							return;
						}
						BrowserCanvas.instance2.showMessage(53274);
						return;
					}
					int type = contentModel.byteAt(focusIndex);
					if (autoBackup) {
						setAutoBackup(false);
					}
					switch (type) {
						case 76: // 'L'
						case 90: { // 'Z'
							String value2 = contentModel.readString(focusIndex);
							if (BrowserCanvas.instance2.alertMode) {
								BrowserCanvas.instance2.cancelKeyHold();
								BrowserCanvas.instance2.showMessage(BrowserCanvas.instance2.matchKeyIndex((short) parseOptionCode(value2)) + 45056);
								return;
							}
							if (type == 90 || contentModel.inList) {
								// Everything up to the first '\0' is dropped. Without a '\0',
								// indexOf gives -1 and the whole string is kept.
								value2 = value2.substring(value2.indexOf('\0') + 1);
							}
							String value = null;
							if (value2 != null) {
								if (contentModel.forceDisplay) {
									if (!isInputBlocked() && imageList[phase] != null) {
										imageList[phase].addPath(value2, true);
									}
									return;
								}
								if (contentModel.isRemote) {
									if (!isInputBlocked()) {
										remoteHandler.handle(value2);
									}
									return;
								}
								if (contentModel.atRoot && !isInputBlocked()) {
									// Unsaved pending entries in an editable view block navigation
									// and show message 45085 instead.
									if (!currentView.pendingEntries.isEmpty() && currentView.pendingFlag && !currentView.readOnly) {
										BrowserCanvas.instance2.showMessage(45085);
										return;
									}
									if (!currentView.readOnly) {
										currentView.clearPending();
									}
								}
								if (contentModel.clearKeys) {
									if (!formLoader.pendingEntries.isEmpty() && formLoader.pendingFlag && !formLoader.readOnly) {
										BrowserCanvas.instance2.showMessage(45085);
										return;
									}
									if (!formLoader.readOnly) {
										formLoader.clearPending();
									}
									if (!selectionLocked && formLoader.listener != null && parseOptionCode(value2) == -1) {
										// A plain number selects an entry by index. The method
										// returns whether or not the index is in range.
										int index = parseIntOrDefault(value2, -1);
										if (index > -1 && index < formLoader.entries.size()) {
											setCurrentDisplay((Displayable) formLoader.listener);
											formLoader.listener.openEntry((String) ((Object[]) formLoader.entries.elementAt(index))[0], autoOpen);
											// The chained assignment puts parentSettings both into
											// the views slot and into currentPage.
											BrowserCanvas.instance2.views[BrowserCanvas.instance2.currentPage.retryLimit] = BrowserCanvas.instance2.currentPage = parentSettings;
											BrowserCanvas.instance2.pendingInput = null;
											setCurrentDisplay((Displayable) formLoader.listener);
											formLoader.listener = null;
										}
										return;
									}
									if (selectionLocked && parseOptionCode(value2) == -1) {
										return;
									}
								}
								if (contentModel.closed && value2.startsWith("opr")) {
									if (BrowserCanvas.instance2.bookmarkManager != null && !BrowserCanvas.instance2.bookmarkManager.pageEnd.isEmpty()
											&& BrowserCanvas.instance2.bookmarkManager.cancelled) {
										BrowserCanvas.instance2.showMessage(45085);
										return;
									}
									value2 = joinParts("file:///", baseUrl, value2);
								}
								if (stripPrefixChecked(value2, false).startsWith("javascript:")) {
									value = joinNames(contentModel.entries, null);
								}
								BrowserCanvas.instance2.historyOpen = historyOnFire && action == 8 && parseOptionCode(value2) == 81;
								// Anchor links only move the focus inside the page. History is
								// written before and after the jump, except on special pages.
								if (value2.startsWith("#")) {
									if (!isSpecialLink(contentModel.getRequestUrl())) {
										saveHistoryEntry();
									}
									focusItem(contentModel.findAnchor(value2.substring(1)));
									BrowserCanvas.instance2.serviceRepaints();
									if (!isSpecialLink(contentModel.getRequestUrl())) {
										appendHistory(value2);
									}
									return;
								}
								if (parseOptionCode(value2) == 80) {
									resetState();
									startThread((Runnable) new DelayedTask(9));
									return;
								}
								// foldPrefix is 13 characters long, which is why the index is read
								// from position 13.
								if (value2.startsWith(foldPrefix)) {
									foldsChanged = true;
									int i = value2.indexOf(',');
									if (i >= 1) {
										// "start,end": collapse the end fold, expand the start fold
										int currentIndex2 = Integer.parseInt(value2.substring(13, i));
										int targetIndex2 = Integer.parseInt(value2.substring(i + 1));
										int visibleItem;
										// The visible item is looked up between collapsing the
										// target and expanding the current fold, then looked up
										// again after it is selected.
										if (targetIndex2 > currentIndex2) {
											contentModel.setVisible(contentModel.offsets[targetIndex2], false);
											visibleItem = findVisibleItem(0);
											contentModel.setVisible(contentModel.offsets[currentIndex2], true);
											if (visibleItem >= 0) {
												selectItem(visibleItem);
												visibleItem = findVisibleItem(1);
											}
										} else {
											contentModel.setVisible(contentModel.offsets[targetIndex2], false);
											contentModel.setVisible(contentModel.offsets[currentIndex2], true);
											visibleItem = findVisibleItem(1);
										}
										selectItem(visibleItem);
										if (visibleItem >= 0 && isItemVisible(visibleItem, 1)) {
											adjustScrollOffset();
											updateFocusRect(false);
											return;
										}
										// break leads to the main-menu check at the end instead of
										// returning.
										break;
									}
									try {
										// A bad index gives -1 and makes offsets[-1] throw. Any
										// parse or index failure ends up in the catch and returns
										// silently.
										int offsetIndex = parseIntOrDefault(value2.substring(13), -1);
										// On the session page, fold 0 toggles active3 and sets
										// mainFoldToggled; any other fold toggles enabled3.
										if (contentModel.getRequestUrl().equals(sessionId)) {
											if (offsetIndex == 0) {
												active3 = !active3;
												mainFoldToggled = true;
											} else {
												enabled3 = !enabled3;
											}
										} else if (contentModel.bold2) {
											dirty = !dirty;
										}
										int itemIndex = contentModel.offsets[offsetIndex];
										contentModel.setVisible(itemIndex, !contentModel.isVisible(itemIndex));
										return;
									} catch (Exception ignored) {
										return;
									}
								}
								// Links go straight to the command handler unless the current page
								// is the stringAt(118) page and the link leads elsewhere.
								if (value2 == null
										|| contentModel.getRequestUrl() == null
										|| !contentModel.getRequestUrl().startsWith(stringAt(118))
										|| value2.startsWith(stringAt(118))) {
									cancelPending(false);
									BrowserCanvas.instance2.handleCommand(value2, contentModel.baseUrl, value);
									return;
								}
								if (parseOptionCode(value2) == 53305 && activeForm != null) {
									activeForm.level += defaultLimit;
									BrowserCanvas.instance2.showMessage(118);
									return;
								}
								if (parseOptionCode(value2) == 53312 && activeForm != null) {
									activeForm.level -= defaultLimit;
									// The level is clamped so it never drops below zero.
									activeForm.level = maxInt(activeForm.level, 0);
									BrowserCanvas.instance2.showMessage(118);
									return;
								}
								if (activeForm != null) {
									MenuItem menuItem = null;
									PageLoader model = cache;
									if (value2.startsWith("fcb://")) {
										int secondSlash = value2.indexOf("//") + 2;
										int lastSlash = value2.lastIndexOf('/');
										int entryIndex = Integer.parseInt(value2.substring(secondSlash, lastSlash));
										int number = Integer.parseInt(value2.substring(lastSlash + 1));
										if (activeForm.action.equals("hk1")) {
											int keyValue = Integer.parseInt(cache.entries[entryIndex].values[number]);
											// The value packs two shorts: 0x00050003 gives lastKey
											// 5 and lastKeyAlt 3.
											BrowserCanvas.instance2.lastKey = (short) (keyValue >> 16);
											BrowserCanvas.instance2.lastKeyAlt = (short) keyValue;
											BrowserCanvas.instance2.navigate(2, null, null);
											BrowserCanvas.instance2.repaint();
											return;
										}
										menuItem = cache.entries[entryIndex];
										menuItem.clearSelection();
										menuItem.checked[number] = true;
										// selected refers to the same array as checked, so later
										// changes to either show in both.
										menuItem.selected = menuItem.checked;
										menuItem.cachedLabel = null;
									}
									// activeForm is cleared before resetView and submitForm run,
									// so the form is used only once.
									activeForm = null;
									resetView(false);
									submitForm(menuItem, model);
								}
							}
							break;
						}
						case 80: // 'P'
						case 87: { // 'W'
							String value2 = contentModel.readString(focusIndex);
							if (value2 != null) {
								contentModel.anchorName = value2;
								openPage(stringAt(516), false, false, null, null, null);
								return;
							}
							break;
						}
						case 94: {
							String value2 = contentModel.readString(focusIndex);
							if (value2 != null) {
								contentModel.anchorName = value2;
								startThread((Runnable) new DelayedTask(7));
								return;
							}
							break;
						}
						case 109: {
							String value2 = contentModel.readString(focusIndex);
							if (value2 != null) {
								if (hasFocus) {
									// title, url and text are separated by '\0'
									BrowserCanvas.instance2.currentTitle = value2.substring(0, value2.indexOf('\0'));
									String rest = value2.substring(BrowserCanvas.instance2.currentTitle.length() + 1);
									BrowserCanvas.instance2.currentUrl = rest.substring(0, rest.indexOf('\0'));
									BrowserCanvas.instance2.statusText = rest.substring(BrowserCanvas.instance2.currentUrl.length() + 1);
									openPage(stringAt(517), false, false, null, null, null);
									return;
								}
								BrowserCanvas.instance2.showInfo(textAt(92));
								return;
							}
							break;
						}
						case 105:
						case 117: {
							MenuItem item = getPage(focusIndex);
							String target = null;
							if (item != null) {
								target = item.target;
							}
							if (isSpecialLink(target)) {
								if (parseOptionCode(target) == 80) {
									resetState();
									startThread((Runnable) new DelayedTask(9));
									return;
								}
								if (parseOptionCode(target) == 17235) {
									// restore the default colours
									colorIndexes = new int[defaultColors.length];
									System.arraycopy(defaultColors, 0, colorIndexes, 0, defaultColors.length);
								}
								BrowserCanvas.instance2.openUrl(target);
								return;
							}
							String names = joinNames(contentModel.entries, item);
							byte[] data = collectData(contentModel.entries);
							openPage(target == null ? contentModel.baseUrl : target, false, true, contentModel.baseUrl, names, data);
							return;
						}
						case 112:
						case 120: {
							MenuItem item = getPage(focusIndex);
							if (item == null) {
								return;
							}
							if (item.action != null && item.action.startsWith("setcol:///")) {
								int colorIdx;
								if ((colorIdx = parseIndex(item.action)) != -1) {
									ColorDialog chooseColorDialog = new ColorDialog(colorIndexes[colorIdx], textAt(colorIdx + 216), null);
									// colorSlot records which colour slot the dialog is editing.
									colorSlot = colorIdx;
									setCurrentDisplay((Displayable) chooseColorDialog);
								}
								return;
							}
							if (item.pressed) {
								return;
							}
							if (item.target != null && item.target.equals("goto:///")) {
								BrowserCanvas.instance2.historyOpen = historyOnFire && action == 8;
								BrowserCanvas.instance2.activeScreen = item;
								BrowserCanvas.instance2.showUrlInput(item.label != null && item.label.length() != 0 ? item.label : "www.");
								return;
							}
							int inputBox = item.minWidth;
							// minWidth 1 is treated like 0 for the constraints, but noBackBttn
							// below still reads the original minWidth.
							if (item.minWidth == 1) {
								inputBox = 0;
							}
							if (capitalizeSentences && (item.minWidth == 0 || inputBox == 0)) {
								// 2097152 is TextField.INITIAL_CAPS_SENTENCE.
								inputBox |= 2097152;
							}
							boolean noBackBttn = item.minWidth == 0;
							if (!predictiveInput) {
								// 524288 is TextField.NON_PREDICTIVE.
								inputBox |= 524288;
							}
							String text = item.label;
							Page pageD;
							try {
								pageD = new Page(item.getTitle(), text, maxInputLength, maxInputSize, inputBox, item);
							} catch (IllegalArgumentException e) {
								// If the text or constraints are rejected, the box is rebuilt
								// empty with a 256-character limit.
								pageD = new Page(item.getTitle(), "", 256, 256, inputBox, item);
							}
							if (item != null && "K".equals(item.action)) {
								pageD.addCommand(BrowserCanvas.commands[44]);
								pageD.mode = 1;
							}
							if (item != null && "a".equals(item.action)) {
								pageD.addCommand(BrowserCanvas.commands[14]);
								pageD.mode = 2;
							}
							int cmdcode = parseOptionCode(contentModel.getRequestUrl());
							BrowserCanvas.instance2.addCommands(pageD, cmdcode != 53266 && cmdcode != 53267 && cmdcode != 53268);
							if (noBackBttn && extraCommands) {
								pageD.addCommand(BrowserCanvas.commands[27]);
								pageD.addCommand(BrowserCanvas.commands[28]);
								pageD.addCommand(BrowserCanvas.commands[29]);
								pageD.addCommand(BrowserCanvas.commands[30]);
							}
							pageD.addCommand(BrowserCanvas.commands[12]);
							attachCommand(pageD);
							pageD.setCommandListener(BrowserCanvas.instance2);
							BrowserCanvas.instance2.historyOpen = historyOnFire && action == 8;
							BrowserCanvas.instance2.registerInput(pageD);
							setCurrentDisplay((Displayable) pageD);
							return;
						}
						case 115: {
							MenuItem item = getPage(focusIndex);
							// The position is six per line, e.g. 4 lines give 24.
							contentModel.setScrollPosition(item.lineCount * 6);
							this.cache = contentModel;
							activeForm = item;
							BrowserCanvas.instance2.openUrl(stringAt(118));
							return;
						}
						case 37:
							BrowserCanvas.instance2.openUrl(stringAt(114));
							return;
						case 99:
						case 114: {
							MenuItem item;
							if ((item = getPage(focusIndex)) != null) {
								if (item.type == 99) {
									item.toggled = !item.toggled;
									if (activeForm != null) {
										// The checkbox state is mirrored into the pending form's
										// selection at the item's index.
										activeForm.selected[item.index] = item.toggled;
									}
									layoutValid = false;
									BrowserCanvas.instance2.refresh();
								} else if (item.type == 114 && !item.toggled) {
									item.toggled = true;
									// switch off the other radio buttons of the same group
									if (contentModel != null && contentModel.entries != null) {
										int length = contentModel.entries.length;
										for (int i = 0; i < length; i++) {
											MenuItem other;
											// Radio buttons belong to the same group when their
											// action strings are equal.
											if ((other = contentModel.entries[i]) instanceof MenuItem && other != item
													&& other.type == 114 && other.action.equals(item.action)) {
												other.toggled = false;
											}
										}
									}
									layoutValid = false;
									BrowserCanvas.instance2.refresh();
								}
								submitForm(item, contentModel);
								return;
							}
							break;
						}
						case 85:
							if (getPage(focusIndex) != null) {
								// Account handling depends on the state: inactive with a selected
								// account, active with one, or active with none.
								if (!accountActive && selectedAccount != -1) {
									BrowserCanvas.instance2.openUrl(stringAt(53276));
									return;
								}
								if (accountActive && selectedAccount != -1) {
									BrowserCanvas.instance2.pendingFlag = true;
									BrowserCanvas.instance2.openUrl(stringAt(301));
									return;
								}
								if (accountActive && selectedAccount == -1) {
									BrowserCanvas.instance2.openUrl(stringAt(53277));
								}
								return;
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		} catch (Throwable e) {
			if (e instanceof OutOfMemoryError) {
				BrowserCanvas.instance2.handleOutOfMemory(2, this);
				return;
			}
			BrowserCanvas.instance2.clearKeys();
		}
		// This is reached after every break and after non-memory errors.
		if (!cursorVisible) {
			BrowserCanvas.instance2.showMainMenu();
		}
	}

	/**
	 * Only multi-select items send a command; a null item or model is ignored.
	 */
	public static void submitForm(MenuItem item, PageLoader model) {
		if (item != null && model != null) {
			if (item.multiSelect) {
				BrowserCanvas.instance2.handleCommand(model.baseUrl, model.baseUrl, joinNames(model.entries, item));
			}
			return;
		}
	}

	public final void handlePointerPress(int x, int y) {
		dragging2 = false;
		this.pointerY = y;
		int action2 = findItemAt(x, y);
		// Without a scrollbar the strip has zero width, so only presses right of the view count.
		if (x > barOffset + viewWidth - (scrollbarShown ? scrollbarWidth : 0)) {
			int p1 = BrowserCanvas.instance2.colorIndex + columnWidth; // top of the scroll thumb
			// Only a press strictly inside the thumb starts a drag. A press exactly on either edge
			// matches no branch and does nothing.
			if (y > p1 && y < p1 + glyphCount) {
				dragging2 = true;
				return;
			}
			if (y < p1) {
				byteCount = y;
				BrowserCanvas.instance2.beginAnimation(2);
				scrollBy(0, pageStep, true);
				return;
			}
			if (y > p1 + glyphCount) {
				byteCount = y;
				BrowserCanvas.instance2.beginAnimation(5);
				scrollBy(1, pageStep, true);
				return;
			}
		} else {
			if (action2 != -1) {
				// Element 4 of a hit rectangle is the item offset.
				selectItem(((int[]) cache2.elementAt(action2))[4]);
			} else {
				// -2 marks a press that hit no item.
				selectItem(-2);
			}
			if (!deferRepaint) {
				BrowserCanvas.instance2.repaint();
			}
		}
	}

	/**
	 * Rectangles are {x, y, width, height, offset} with inclusive edges, and the first match wins.
	 * On touch devices, fold-toggle links match by row alone, but the offset must still be known
	 * to the model.
	 */
	private int findItemAt(int x, int y) {
		for (int i = 0; i < cache2.size(); i++) {
			int[] rect = (int[]) cache2.elementAt(i);
			if (y >= rect[1] && y <= rect[1] + rect[3]
					&& (x >= rect[0] && x <= rect[0] + rect[2] || BrowserCanvas.instance2.hasPointerEvents()
							&& 76 == contentModel.byteAt(rect[4]) && contentModel.readString(rect[4]).startsWith("0/togglefold:"))
					&& contentModel.indexOfOffset(rect[4]) != -1) {
				return i;
			}
		}
		return -1;
	}

	private void storeCodeWord(byte[] block, int offset) {
		// Four bytes are packed big-endian, so 0x12 0x34 0x56 0x78 gives 0x12345678. The & 0xFF
		// stops sign extension.
		indexTable[bufferUsed++] = (block[offset] & 0xFF) << 24 | (block[offset + 1] & 0xFF) << 16 | (block[offset + 2] & 0xFF) << 8
				| block[offset + 3] & 0xFF;
		// After 16 words, i.e. 64 bytes, the block is processed.
		if (bufferUsed == 16) {
			processBlock();
		}
	}
}
