import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that owns the browser tabs. views holds one RecordUtil per tab, currentPage is the active
 * one and activePanelIndex its slot. When rotation is non-zero, drawing goes to an offscreen image
 * that a Sprite turns back onto the screen.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
   private List menuList;
   public CameraCapture menu;
   private Image logoImage;
   public boolean autoLoad;
   public DelayedTask actionTask;
   public Browser browser;
   public MenuItem activeScreen;
   public Display display;
   public RecordUtil currentPage;
   private RecordUtil dialogPage;
   private RecordUtil dialogScene;
   public boolean menuOpen;
   public RecordUtil overlay;
   public boolean fullRepaint;
   public boolean fullScreen;
   public boolean closing;
   public int pendingKey;
   private Image cursorImage;
   public Timer timer;
   public int colorIndex;
   private String clockText;
   public static final CommandButton[] commands = new CommandButton[46];
   private Image bgImage;
   private Image backImage;
   private Image arrowImage2;
   private Image borderRight;
   private Image arrowImage3;
   private Image bookmarkImage;
   private Image borderBottomLeft;
   private int dragStartY;
   public static boolean enabled;
   public RecordUtil[] views;
   public int activePanelIndex;
   public int fontScale = 1;
   private int firstVisible = 1;
   private int columns = 0;
   private boolean ignoreKey;
   private boolean fullScreenMode;
   private boolean repaintPending = false;
   public static int rotation = 0;
   private static Image offscreenImage;
   public static boolean audioOn;
   private static Sprite cursorSprite;
   private static boolean cacheEnabled;
   public PageLoader currentAction;
   public DelayedTask activeLoadTask;
   public boolean navigating;
   public boolean inBackground;
   public BookmarkStore bookmarkManager;
   public static boolean dateEditing;

   /**
    * True when any tab's page or form has inRun set. Scans from the last slot down and skips null
    * slots.
    */
   private boolean hasBusyTab() {
      int index = this.views.length;

      while(--index >= 0) {
         if (this.views[index] != null && (this.views[index].page != null && this.views[index].page.inRun || this.views[index].currentForm != null && this.views[index].currentForm.inRun)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when any tab's page or form has deleted set. While this holds, the tab and selection
    * operations below return without doing anything.
    */
   private boolean hasPendingTab() {
      int index = this.views.length;

      while(true) {
         do {
            do {
               if (--index < 0) {
                  return false;
               }
            } while(this.views[index] == null);
         } while((this.views[index].page == null || !this.views[index].page.deleted) && (this.views[index].currentForm == null || !this.views[index].currentForm.deleted));

         return true;
      }
   }

   /**
    * Same scan as hasPendingTab, but for the invertColors flag.
    */
   private boolean hasLoadingTab() {
      int index = this.views.length;

      while(true) {
         do {
            do {
               if (--index < 0) {
                  return false;
               }
            } while(this.views[index] == null);
         } while((this.views[index].page == null || !this.views[index].page.invertColors) && (this.views[index].currentForm == null || !this.views[index].currentForm.invertColors));

         return true;
      }
   }

   /**
    * True when a tab has indexCounter 2, or its page has bold2 or fromCache set. With no such tab
    * it falls back to RecordUtil.flagCA2 instead of false.
    */
   private boolean hasSpecialTabState() {
      int index = this.views.length;

      while(true) {
         do {
            do {
               if (--index < 0) {
                  return RecordUtil.flagCA2;
               }
            } while(this.views[index] == null);
         } while(this.views[index].indexCounter != 2 && (this.views[index].page == null || !this.views[index].page.bold2) && (this.views[index].page == null || !this.views[index].page.fromCache));

         return true;
      }
   }

   public final boolean hasWidgetFlag() {
      if (this.currentPage != null && this.currentPage.page != null && this.currentPage.page.forceDisplay) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean hasScrollFlag() {
      if (this.currentPage != null && this.currentPage.page != null && this.currentPage.page.isRemote) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears the active tab's text layout state, so currentPage must be non-null. If the tab's
    * phase has a colorSet entry, the file list is refreshed; otherwise commands[11] is dispatched
    * as if the user had chosen it.
    */
   private void resetCurrentTab() {
      if (RecordUtil.command != null) {
         RecordUtil.command.content = null;
      }

      this.currentPage.flagCE = false;
      this.currentPage.lastMessage = "";
      this.currentPage.flagCD = false;
      this.currentPage.cellChars = null;
      this.currentPage.lineStarts = null;
      this.currentPage.rightCol = -1;
      if (RecordUtil.colorSet[this.currentPage.phase] != null) {
         RecordUtil.colorSet[this.currentPage.phase].setState(2);
         FileList.refresh();
         this.showMessage(26189);
         this.currentPage.deep = false;
      } else {
         this.commandAction(commands[11], this);
      }
   }

   /**
    * Sets the tab's flagBR. On tab 0 with icons loaded, only the area of icons[13] is repainted.
    * serviceRepaints makes the paint finish before this returns.
    */
   public final void refreshTab(boolean repaintNow, RecordUtil view) {
      if (view != null) {
         view.flagBR = true;
      }

      if (repaintNow) {
         if (this.currentPage.indexCounter == 0 && RecordUtil.icons != null) {
            this.repaintRegion2(indicatorX(), 0, indicatorX() + RecordUtil.icons[13].getWidth(), RecordUtil.icons[13].getHeight());
         } else {
            this.repaint();
         }

         this.serviceRepaints();
      }

   }

   public final void clearTabDirty(boolean repaintNow, RecordUtil view) {
      if (view != null) {
         view.flagBR = false;
      }

      if (repaintNow) {
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Cached images are dropped first so they are rebuilt at the new size. The offscreen image is
    * made in rotated dimensions and is twice as wide when audioOn is set. The Sprite transforms
    * are the MIDP constants TRANS_ROT90 (5), TRANS_ROT180 (3) and TRANS_ROT270 (6).
    */
   public final void applyRotation() {
      offscreenImage = null;
      cursorSprite = null;
      this.bgImage = null;
      this.backImage = null;
      if (rotation != 0) {
         offscreenImage = Image.createImage(audioOn ? getRotatedWidth() << 1 : getRotatedWidth(), getRotatedHeight());
         cursorSprite = new Sprite(offscreenImage);
         // The reference pixel places the rotated image's corner on the matching screen corner.
         // With firstCount 240 at 90 degrees, it sits at (239, 0).
         switch(rotation) {
         case 90:
            cursorSprite.setRefPixelPosition(RecordUtil.firstCount - 1, 0);
            cursorSprite.setTransform(5);
            break;
         case 180:
            cursorSprite.setRefPixelPosition(RecordUtil.firstCount - 1, RecordUtil.secondCount - 1);
            cursorSprite.setTransform(3);
            break;
         case 270:
            cursorSprite.setRefPixelPosition(0, RecordUtil.secondCount - 1);
            cursorSprite.setTransform(6);
            break;
         default:
            break;
         }
      }

      // Only the active tab is relaid out here. extraIndex records the rotation a tab was laid out
      // for, and switchTab compares it against rotation.
      if (this.currentPage != null) {
         this.currentPage.viewWidth = getRotatedWidth();
         this.currentPage.setViewHeight(getRotatedHeight());
         this.currentPage.barOffset = 0;
         this.currentPage.clipY = this.colorIndex;
         this.currentPage.hash6 = 2;
         this.currentPage.hash5 = 2;
         this.currentPage.baseline2 = this.currentPage.viewWidth - RecordUtil.scrollbarWidth;
         this.currentPage.extraIndex = rotation;
      }

      this.sizeChanged(getRotatedWidth(), getRotatedHeight());
   }

   /**
    * Width and height swap at 90 and 270. With firstCount 240 and secondCount 320 at 90 degrees,
    * this returns 320.
    */
   public static final int getRotatedWidth() {
      return rotation != 90 && rotation != 270 ? RecordUtil.firstCount : RecordUtil.secondCount;
   }

   public static final int getRotatedHeight() {
      return rotation != 90 && rotation != 270 ? RecordUtil.secondCount : RecordUtil.firstCount;
   }

   // Maps a point between screen and rotated coordinates (x part).
   private static int rotateX(int x, int y) {
      // At 90 degrees with firstCount 240, the point (10, 5) maps to (5, 230).
      if (rotation == 90) {
         return y;
      } else if (rotation == 270) {
         return RecordUtil.secondCount - y;
      } else {
         return rotation == 180 ? RecordUtil.firstCount - x : x;
      }
   }

   // Maps a point between screen and rotated coordinates (y part).
   private static int rotateY(int x, int y) {
      if (rotation == 90) {
         return RecordUtil.firstCount - x;
      } else if (rotation == 270) {
         return x;
      } else {
         return rotation == 180 ? RecordUtil.secondCount - y : y;
      }
   }

   /**
    * Takes a rectangle in rotated coordinates and repaints the matching screen rectangle. At 90
    * degrees with firstCount 240, (10, 20, 30, 40) becomes (180, 10, 40, 30).
    */
   public final void repaintRegion2(int x, int y, int width, int height) {
      int screenX = x;
      int screenY = y;
      int screenWidth = width;
      int screenHeight = height;
      switch(rotation) {
      case 90:
         screenX = RecordUtil.firstCount - (y + height);
         screenY = x;
         screenWidth = height;
         screenHeight = width;
         break;
      case 180:
         screenX = RecordUtil.firstCount - (x + width);
         screenY = RecordUtil.secondCount - (y + height);
         break;
      case 270:
         screenX = y;
         screenY = RecordUtil.secondCount - (x + width);
         screenWidth = height;
         screenHeight = width;
         break;
      default:
         break;
      }

      this.repaint(screenX, screenY, screenWidth, screenHeight);
   }

   // Covers the screen with translucent white strips, 8 pixels high.
   public static void drawBackdrop(Graphics graphics) {
      // Drawn only when both authorized and hasAudio are set. A single strip of width × 8 pixels
      // is built and tiled down the screen, so width 240 needs 1920 ints. The last strip may run
      // past the bottom edge.
      if (RecordUtil.authorized && RecordUtil.hasAudio) {
         int[] pixels;
         int length = (pixels = new int[getRotatedWidth() << 3]).length;

         for(int i = 0; i < length; ++i) {
            pixels[i] = -1761607681;
         }

         Image strip = RecordUtil.createRgbImage(pixels, getRotatedWidth(), 8, true);
         int height = getRotatedHeight();

         for(int y = 0; y < height; y += 8) {
            graphics.drawImage(strip, 0, y, 0);
         }
      }
   }

   /**
    * Resets to a single tab in slot 0. On pointer devices the scrollbar width is at least 6 and
    * grows with the screen, so width 240 gives 240 / 26 = 9.
    */
   public final void initTabs() {
      views = new RecordUtil[1];
      currentPage = views[0] = new RecordUtil(getRotatedWidth(), getRotatedHeight(), 0, colorIndex, 2, 2, false, activePanelIndex = 0);
      if (RecordUtil.recordsEnabled) {
         RecordUtil.scrollbarWidth = hasPointerEvents() ? RecordUtil.maxInt(6, getWidth() / 26) : 6;
      }
   }

   /**
    * The leaving tab's scroll offset, link and rotation are stored before the switch, so
    * activateCurrentTab can restore them. An index one past either end wraps around. A tab laid
    * out under another rotation clears cacheEnabled.
    */
   public final void switchTab(int index) { if (hasPendingTab()) return; if (RecordUtil.animated) { cancelPendingLoad(); } int previous = activePanelIndex; activePanelIndex = index; wrapTabIndex(); if (currentPage != null && currentPage.page != null) { currentPage.extraIndex = rotation; currentPage.page.retries = currentPage.scrollOffset; currentPage.page.savedLink = currentPage.activeLink; } views[previous] = currentPage; activateCurrentTab(); if (currentPage != null && currentPage.extraIndex != rotation) { cacheEnabled = false; } if (currentPage.isIdle()) { startIdleTimer(); } updateStatus(); }

   /**
    * An empty slot gets a fresh tab instead of staying null.
    */
   private void loadCurrentTab() {
      if (views[activePanelIndex] != null) {
         currentPage = views[activePanelIndex];
      } else {
         createTab(true);
      }

   }

   /**
    * Restores the scroll offset and link saved into the page. For the listed option codes on a
    * non-idle tab, the saved state is restored instead of refreshed.
    */
   private void activateCurrentTab() { loadCurrentTab(); if (currentPage != null) { int optionCode = -1; currentPage.needsRepaint = true; if (currentPage.page != null) { currentPage.savedScroll = currentPage.scrollOffset = currentPage.page.retries; currentPage.dragState = currentPage.activeLink = currentPage.page.savedLink; optionCode = RecordUtil.parseOptionCode(currentPage.page.getSource()); } if (!currentPage.isIdle() && (optionCode == 97 || optionCode == 45059 || optionCode == 26189 || optionCode == 45083 || optionCode == 53317 || optionCode == 53276 || optionCode == 61441)) { currentPage.restoreState(); } else { currentPage.refresh(); } currentAction = currentPage.page; } }

   /**
    * Saves the current tab, grows views by one and creates the new tab in the last slot. With
    * activate false the new tab is built but activePanelIndex and currentPage stay on the previous
    * tab.
    */
   public final void newTab(boolean activate) { if (hasPendingTab()) return; int previous = activePanelIndex; if (currentPage != null && currentPage.page != null) { currentPage.extraIndex = rotation; currentPage.page.retries = currentPage.scrollOffset; currentPage.page.savedLink = currentPage.activeLink; } views[previous] = currentPage; activePanelIndex = views.length; RecordUtil[] grown; System.arraycopy(views, 0, grown = new RecordUtil[activePanelIndex + 1], 0, views.length); views = grown; createTab(activate); if (!activate) { activePanelIndex = previous; } if (activate && currentPage != null) { currentPage.refresh(); currentAction = currentPage.page; } }

   /**
    * Fills the slot at activePanelIndex, so callers set that index first. The start screen shown
    * depends on focused2.
    */
   private void createTab(boolean activate) { views[activePanelIndex] = new RecordUtil(getRotatedWidth(), getRotatedHeight(), 0, colorIndex, 2, 2, false, activePanelIndex); if (activate) { currentPage = views[activePanelIndex]; } resetInteraction(); views[activePanelIndex].showScreen(RecordUtil.focused2 ? 65 : 25207); }

   /**
    * Opens the loader's selected link in a new tab appended at the end, which is why views.length
    * - 1 is used afterwards. Any exception abandons the open silently.
    */
   private void openLink(PageLoader loader, boolean activate) {
      if (!this.hasPendingTab() && loader != null && loader.attributes != null && loader.browser.hasSelection()) {
         try {
            String link;
            if (loader.browser.selectedIndex < 0 || (link = loader.readString(loader.browser.selectedIndex)) == null) {
               return;
            }

            // In this mode only .oms files open, turned into a file URL under the tab's colorSet
            // root.
            if (loader.forceDisplay) {
               if (!RecordUtil.baseName(link).endsWith(".oms")) {
                  return;
               }

               link = RecordUtil.concat("file:///", RecordUtil.colorSet[this.currentPage.phase].getRoot(), link);
            }

            // Drops everything up to and including the first char 0. When there is none, indexOf
            // gives -1 and the whole link is kept.
            if (loader.byteAt(loader.browser.selectedIndex) == 90 || loader.inList) {
               link = link.substring(link.indexOf(0) + 1);
            }

            this.newTab(activate);
            if (!RecordUtil.isSpecialLink(link) && this.views[this.views.length - 1].page != null && this.views[this.views.length - 1].page.entries != null && this.views[this.views.length - 1].page.entries.length > 0 && this.views[this.views.length - 1].page.entries[0] != null) {
               this.views[this.views.length - 1].page.entries[0].address = this.views[this.views.length - 1].page.entries[0].label = RecordUtil.stripIndexPrefix(link);
            }

            this.views[this.views.length - 1].sessionOpen = loader.browser.sessionOpen;
            this.views[this.views.length - 1].openUrl(link, false, true, (String)loader.attributes[4], (String)loader.attributes[3], null);
            return;
         } catch (Exception e) {
            return;
         }
      }

   }

   /**
    * The previous tab, wrapping, is loaded before the closed slot is destroyed. Later tabs then
    * shift left one slot and retryLimit is renumbered to each tab's new position. The second wrap
    * keeps the index inside the shrunk array.
    */
   private void closeCurrentTab() { if (hasPendingTab()) return; int closed = activePanelIndex; --activePanelIndex; wrapTabIndex(); loadCurrentTab(); destroyTab(closed); RecordUtil.gcAndPause(); if (views.length > 1 && closed >= 0 && closed < views.length) { int tail = views.length - closed - 1; RecordUtil[] shrunk = new RecordUtil[views.length - 1]; if (tail > 0) System.arraycopy(views, closed + 1, views, closed, tail); System.arraycopy(views, 0, shrunk, 0, shrunk.length); views = shrunk; } for (int index = views.length; --index >= 0;) { views[index].retryLimit = index; } wrapTabIndex(); activateCurrentTab(); }

   private static Image getIconFor(Object source, boolean selected) {
      if (source instanceof PageLoader) {
         ((PageLoader)source).getImage();
      }

      Image icon;
      if (source instanceof PageSnapshot) {
         icon = selected ? ((PageSnapshot)source).iconImage : ((PageSnapshot)source).logo;
      } else if (source instanceof PageLoader) {
         icon = selected ? ((PageLoader)source).iconImage : ((PageLoader)source).logo;
      } else {
         icon = null;
      }

      if (icon != null) {
         return icon;
      } else {
         return RecordUtil.icons[11];
      }
   }

   /**
    * fontScale is the 1-based selected entry, firstVisible the first shown row and columns the
    * window size. Both ends wrap: with 5 entries and columns 3, moving up from 1 gives fontScale 5
    * and firstVisible 3. The page is cached, as a new entry or an update, before the selection
    * moves.
    */
   private void moveSelection(boolean up) { if (RecordUtil.animated) { cancelPendingLoad(); } Vector entries = getEntries(currentPage); if (hasPendingTab() || entries == null || entries.isEmpty()) { return; } if (up) { if (fontScale > 1) { --fontScale; } else { fontScale = entries.size(); firstVisible = RecordUtil.maxInt(1, fontScale - columns + 1); } if (fontScale < firstVisible) { firstVisible = fontScale; } } else { if (fontScale < entries.size()) { ++fontScale; } else { fontScale = 1; firstVisible = 1; } if (fontScale >= firstVisible + columns) { firstVisible = fontScale - columns + 1; } } if (findPage(currentPage, currentPage.page.getUrl(false), currentPage.page.getPostData(), false) == null) { cacheItem(currentPage, currentPage.page); } else { cacheEntry(currentPage, currentPage.page); } selectPageAt(currentPage, fontScale - 1); repaint(); }

   /**
    * Wraps only one step past either end.
    */
   private void wrapTabIndex() {
      if (this.activePanelIndex >= this.views.length) {
         this.activePanelIndex = 0;
      } else if (this.activePanelIndex < 0) {
         this.activePanelIndex = this.views.length - 1;
      }

   }

   /**
    * Stops at the first tab with flagCE set and returns true. Every tab before it has its layout
    * arrays cleared, and all of them are when none qualify.
    */
   private boolean checkTabsReady() {
      for(int index = 0; index < this.views.length; ++index) {
         if (this.views[index].flagCE) {
            return true;
         }

         this.views[index].cellChars = null;
         this.views[index].lineStarts = null;
      }

      return false;
   }

   /**
    * Leaves the slot null, so callers must refill or compact views.
    */
   private void destroyTab(int index) {
      if (this.views[index].entries != null) {
         this.views[index].entries.removeAllElements();
      }

      if (this.views[index].page != null) {
         this.views[index].page.hasError = true;
         PageLoader.unregister(this.views[index].page);
         if (this.views[index].page != null) {
            this.views[index].page.releaseBuffers();
            this.views[index].page = null;
         }
      }

      if (this.views[index].currentForm != null) {
         this.views[index].currentForm.hasError = true;
         PageLoader.unregister(this.views[index].currentForm);
         this.views[index].currentForm = null;
      }

      this.views[index].setAutoBackup(false);
      this.views[index] = null;
   }

   /**
    * Sets stopping before the tasks are stopped and the active loader aborted. Afterwards every
    * slot in views is null.
    */
   public final void disposeAllTabs() {
      Settings.stopping = true;

      for(int index = 0; Settings.tasks != null && index < Settings.tasks.size(); ++index) {
         Object task;
         if ((task = Settings.tasks.elementAt(index)) != null) {
            ((ListItem)task).stop();
         }
      }

      Settings.clearTasks();
      if (RecordUtil.activeLoader != null) {
         RecordUtil.activeLoader.aborted = true;
      }

      for(int index = 0; index < this.views.length; ++index) {
         this.destroyTab(index);
      }

   }

   /**
    * The scheduled load is kept only if it targets the currently selected index. currentPage and
    * its page must be non-null.
    */
   public final void cancelPendingLoad() {
      RecordUtil.markStart = -1;
      RecordUtil.markEnd = -1;
      if (this.activeLoadTask != null && this.activeLoadTask.targetIndex != this.currentPage.selectedIndex) {
         this.activeLoadTask.cancel();
         this.activeLoadTask = null;
      }

      this.navigating = false;
      if (this.inBackground) {
         this.inBackground = false;
         this.currentPage.repaintLink = true;
         this.repaint();
      }

      // For this item type, linkUrl is set and DelayedTask 36 runs after 2 seconds. An invalid
      // option index still schedules the task with the old linkUrl.
      if (this.currentPage.page.byteAt(this.currentPage.selectedIndex) == 76 && !this.currentPage.page.bold2) {
         if (RecordUtil.parseOptionCode(this.currentPage.page.getSource()) == 53265 && RecordUtil.formLoader != null && RecordUtil.formLoader.options != null) {
            int optionIndex;
            // Option URLs longer than 128 chars are cut to 127, so a 200-char URL keeps its first
            // 127.
            if ((optionIndex = RecordUtil.parseIntOrDefault(this.currentPage.page.readString(this.currentPage.selectedIndex), -1)) > -1 && optionIndex < RecordUtil.formLoader.options.size() && (RecordUtil.linkUrl = (String)((Object[])RecordUtil.formLoader.options.elementAt(optionIndex))[0]).length() > 128) {
               RecordUtil.linkUrl = RecordUtil.linkUrl.substring(0, 127);
            }
         } else if ((RecordUtil.parseOptionCode(this.currentPage.page.getSource()) != 61446 || RecordUtil.bookmarks == null || RecordUtil.bookmarks.isEmpty()) && (RecordUtil.linkUrl = RecordUtil.stripPrefixChecked(RecordUtil.getServerUrl(true), false)).equals("http://")) {
            return;
         }

         this.activeLoadTask = new DelayedTask(36);
         this.timer.schedule(this.activeLoadTask, 2000L);
      }

   }

   public final void releaseTabMemory(RecordUtil view) {
      this.clearPages(view, false);
      System.gc();
   }

   /**
    * Runs only when forced or selectable is set. keep is the one page whose cachedData survives,
    * both as a tab page and inside history entries. Every slot and its page must be non-null.
    */
   public final void clearOtherCaches(PageLoader keep, boolean force) {
      if (force || RecordUtil.selectable) {
         for(int index = 0; index < this.views.length; ++index) {
            if (this.views[index].page != keep) {
               this.views[index].page.cachedData = null;
            }

            Vector entries = getEntries(this.views[index]);

            for(int entryIndex = 0; entries != null && entryIndex < entries.size(); ++entryIndex) {
               Object entry;
               if ((entry = entries.elementAt(entryIndex)) != null && entry instanceof PageLoader && entry != keep) {
                  ((PageLoader)entry).cachedData = null;
               }
            }
         }
      }

   }

   /**
    * Without needsRedraw the list holds loaders directly. With it, entries are located through
    * findPage's cacheIndex. With enabled2 that index points into the bookmark store's records, and
    * the record's key is also removed from keys before saving.
    */
   public final void removeCacheEntry(RecordUtil view, PageLoader loader) {
      Vector entries;
      if ((entries = getEntries(view)) == null) {
         return;
      }

      if (!RecordUtil.needsRedraw) {
         entries.removeElement(loader);
      } else {
         PageLoader match;
         if ((match = findPage(view, loader.getUrl(false), loader.getPostData(), false)) != null && match.cacheIndex != -1) {
            if (RecordUtil.enabled2) {
               BookmarkStore store = this.bookmarkManager;
               int recordIndex = match.cacheIndex;
               if (store.records != null) {
                  if (recordIndex <= -1 || recordIndex >= store.records.size()) {
                     return;
                  }

                  String key;
                  store.deleteRecord(key = (String)((Object[])store.records.elementAt(recordIndex))[0]);
                  store.records.removeElementAt(recordIndex);

                  for(int keyIndex = 0; keyIndex < store.keys.size(); ++keyIndex) {
                     if (((Object[])store.keys.elementAt(keyIndex))[0].equals(key)) {
                        store.keys.removeElementAt(keyIndex);
                        break;
                     }
                  }

                  store.save();
               }
            } else {
               entries.removeElementAt(match.cacheIndex);
            }
         }

      }
   }

   /**
    * Filters out interactive views and loaders without rawData, not busy, without attributes, or
    * pinned. The active tab's scroll offset and link are copied into the loader, so a revisit can
    * restore the position.
    */
   private synchronized boolean cacheEntry(RecordUtil view, PageLoader loader) {
      if (view != null && !view.interactive) {
         if (loader != null) {
            if (loader.rawData == null) {
               return false;
            }

            if (loader.busy) {
               if (loader.attributes == null) {
                  return false;
               }

               if (loader.pinned) {
                  return false;
               }

               loader.retries = this.currentPage.scrollOffset;
               loader.savedLink = this.currentPage.activeLink;
               if (RecordUtil.needsRedraw) {
                  return this.addEntryWithCache(view, loader);
               }

               return this.addToList(view, loader);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * An existing entry is replaced in place and keeps its position. Otherwise old pages are
    * evicted until the list is below margin or clearPages gives up. On OutOfMemoryError a forced
    * clear runs and false is returned.
    */
   private boolean addToList(RecordUtil view, PageLoader loader) {
      Vector entries;
      if ((entries = getEntries(view)) == null) {
         return false;
      } else {
         try {
            int position;
            PageLoader match;
            if ((match = findPage(view, loader.getUrl(false), loader.getPostData(), false)) != null && (position = entries.indexOf(match)) != -1) {
               entries.setElementAt(loader, position);
            } else {
               while(entries.size() >= RecordUtil.margin && this.clearPages(view, false)) {
               }

               entries.addElement(loader);
            }

            return true;
         } catch (OutOfMemoryError e) {
            this.clearPages(view, true);
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * With enabled2 the page goes to the bookmark store instead of the list. A match whose
    * cacheIndex is -1 leaves the list unchanged.
    */
   private boolean addEntryWithCache(RecordUtil view, PageLoader loader) {
      try {
         PageSnapshot packed = packPage(loader);
         Vector entries = getEntries(view);
         if (packed == null || entries == null) {
            return false;
         }

         if (RecordUtil.enabled2) {
            this.bookmarkManager.put(loader);
            return true;
         }

         PageLoader match;
         if ((match = findPage(view, loader.getUrl(false), loader.getPostData(), false)) != null) {
            if (match.cacheIndex != -1) {
               entries.setElementAt(packed, match.cacheIndex);
            }
         } else {
            while(entries.size() >= RecordUtil.margin && this.clearPages(view, false)) {
            }

            entries.addElement(loader);
         }

         return true;
      } catch (OutOfMemoryError e) {
         this.clearPages(view, true);
         return false;
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Same filters as cacheEntry, but the scroll position is not recorded.
    */
   public final synchronized boolean cacheItem(RecordUtil view, PageLoader loader) {
      if (view != null && !view.interactive) {
         if (loader != null) {
            if (loader.rawData == null) {
               return false;
            }

            if (loader.busy) {
               if (loader.attributes == null) {
                  return false;
               }

               if (loader.pinned) {
                  return false;
               }

               if (RecordUtil.needsRedraw) {
                  return this.storeEntryRecord(view, loader);
               }

               return this.storeEntryInList(view, loader);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * An existing entry is removed and re-appended, so the most recently stored page is always
    * last.
    */
   private boolean storeEntryInList(RecordUtil view, PageLoader loader) {
      Vector entries;
      if ((entries = getEntries(view)) == null) {
         return false;
      } else {
         try {
            PageLoader match;
            if ((match = findPage(view, loader.getUrl(false), loader.getPostData(), false)) != null) {
               entries.removeElement(match);
            } else {
               while(entries.size() >= RecordUtil.margin && this.clearPages(view, false)) {
               }
            }

            entries.addElement(loader);
            return true;
         } catch (OutOfMemoryError e) {
            this.clearPages(view, true);
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
   }

   /**
    * Only loaders in state 8 or 0 are stored. A stale cacheIndex past the list end is skipped
    * instead of removed.
    */
   private boolean storeEntryRecord(RecordUtil view, PageLoader loader) {
      if (loader.state == 8 || loader.state == 0) {
         try {
            PageSnapshot packed;
            if ((packed = packPage(loader)) == null) {
               return false;
            }

            if (RecordUtil.enabled2) {
               this.bookmarkManager.add(loader);
               return true;
            }

            Vector entries;
            if ((entries = getEntries(view)) == null) {
               return false;
            } else {
               PageLoader match;
               if ((match = findPage(view, loader.getUrl(false), loader.getPostData(), false)) != null) {
                  if (match.cacheIndex != -1 && match.cacheIndex < entries.size()) {
                     entries.removeElementAt(match.cacheIndex);
                  }
               } else {
                  while(entries.size() >= RecordUtil.margin && this.clearPages(view, false)) {
                  }
               }

               entries.addElement(packed);
               return true;
            }
         } catch (OutOfMemoryError e) {
            this.clearPages(view, true);
            return false;
         } catch (Throwable e) {
            return false;
         }
      }
      return false;
   }

}
