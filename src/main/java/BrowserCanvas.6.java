import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Routing rule: a press stores a target code in RecordUtil.textLength. The codes are 1 page, 2
 * menu, 4 left command, 5 right command, 6 overlay, 21 dialogPage and 23 dialogScene. Drags and
 * the release go only to the target whose code matches, and the release resets the code to 0.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener, ItemCommandListener {
   private List menuList;

   private Page addressForm;
   private TextBox inputBox;

   private Image iconImage;
   public boolean autoLoad;

   public MenuItem activeScreen;

   public Display display;

   public RecordUtil currentPage;
   public RecordUtil fallbackPage;
   private RecordUtil dialogPage;

   private RecordUtil dialogScene;
   private RecordUtil activeOverlay;

   public boolean menuOpen;
   public boolean hasSelection;
   public RecordUtil overlay;

   public boolean fullScreen;
   public boolean isDirty;
   public boolean closing;
   public String statusText;

   private Image cursorImage;
   public boolean alertMode;

   public boolean compact;

   public Timer timer;

   private TimerTask holdTask;

   public int barHeight;
   public int colorIndex;

   public static final CommandButton[] commands = new CommandButton[46];

   private CommandButton leftCommand;
   public CommandButton rightCommand;

   public String alertText;
   public String alertTitle;
   private boolean barVisible;

   public boolean busy;
   private Image arrowImage;

   public boolean busy2;
   private Image arrowImage2;

   private Image borderRight;
   private Image arrowImage3;
   private Image bookmarkImage;

   private Image borderBottomLeft;

   public boolean canAddLink;
   public boolean alertShown; // true while a message overlay is shown
   public static boolean enabled;

   public RecordUtil[] views;
   public int activePanelIndex;
   public static boolean enabled2 = true;
   public static boolean debugMode2;
   public boolean autoPlay;
   public int fontScale = 1;
   private int firstVisible = 1;
   private int columns = 0;
   private boolean firstLoad;
   private boolean reloading;

   public boolean animating;

   private boolean holdFired;

   public boolean bookmarked;

   public String hintTitle;
   public String hintBody;

   public boolean allowAction;
   public boolean dragStarted;
   public DelayedTask contentTask;
   public boolean dirty;

   public int downY;
   public int downX;

   private int cursorX;
   private int cursorY;
   private int pressIndex;

   private int defaultAction = 3;
   private int deviceType = 3;
   private int fontSize = 1;
   public int commandRows = !RecordUtil.largeFont && RecordUtil.backlightMode != 1 ? 4 : 2;

   public static int[] gradientColors;
   public static int[] paletteAlt;

   public static boolean dateEditing;

   /**
    * enabled2 is cleared unless debugMode2 keeps it on.
    */
   private void resetSelection() {
      if (!debugMode2) {
         enabled2 = false;
      }

      dialogScene = null;
      currentPage.needsRepaint = true;
      // The selection is cleared only when one exists or an action is pending.
      if (hasSelection || allowAction) {
         clearSelection();
         menuOpen = false;
         hasSelection = false;
         allowAction = false;
      }

      this.repaint();
   }

   private void showMainPanel() {
      if (!debugMode2) {
         enabled2 = false;
      }

      dialogPage = null;
      dialogScene = null;
      hasSelection = false;
      allowAction = false;
      activeOverlay = fallbackPage;

      currentPage.needsRepaint = true;
      // The repaint is skipped while a TextBox or List is on screen.
      if (isCanvasCurrent()) {
         this.repaint();
      }

   }

   public final void clearKeys() {
      fullScreen = false;
      isDirty = false;
      closing = false;
   }

   /**
    * Repaints only the bottom bar when possible. Animation, a hidden bar or large fonts force a
    * full repaint.
    */
   public final void refreshBottomBar() {
      if (animating || !barVisible || RecordUtil.largeFont) {
         repaint();
      } else {
         repaintRegion(0, getRotatedHeight() - this.barHeight, getRotatedWidth(), this.barHeight);
      }
   }

   /**
    * bookmarked is true only during the synchronous serviceRepaints, so that paint sees the hint.
    * The pointer handlers also test it while set.
    */
   public final void showHint(String title, String body) {
      hintTitle = title;
      hintBody = body;
      bookmarked = true;
      this.repaint();
      this.serviceRepaints();
      bookmarked = false;
   }

   /**
    * Any screen other than a TextBox or List counts as the canvas, including an Alert.
    */
   public final boolean isCanvasCurrent() {
      return !(display.getCurrent() instanceof TextBox) && !(display.getCurrent() instanceof List);
   }

   /**
    * With no parent given, the alert returns to the current screen. If that screen is itself an
    * Alert, it returns to this canvas instead, because Display.setCurrent rejects an Alert as the
    * next screen.
    */
   public final void showAlert(Alert alert, Displayable parent) {
      Displayable current = display.getCurrent();
      if (parent == null) {
         if (current instanceof Alert) {
            parent = this;
         } else {
            parent = current;
         }
      }

      display.setCurrent(alert, parent);
      RecordUtil.flashBacklightContinuous();
   }

   public final void showInfo(String info) {
      showMessage(-1, info, RecordUtil.getStringEntry(38));
   }

   /**
    * duration codes: 2 is 3 plus compact. 3 replaces the text in alert style. Any other value
    * replaces the text, or appends it as a new line when an overlay is already up. 0 becomes 2500
    * ms. The third argument becomes alertTitle, with "info" used for null outside alert mode.
    */
   public final void showMessage(int duration, String message, String width) {
      // Show alert or page
      if (duration == 2) {
         compact = true;
         duration = 3;
      }

      if (duration == 3) {
         // Show alert
         alertMode = true;
         alertText = message;
         alertTitle = width;
      } else if (overlay != null) { // if overlay
         // Show page
         alertText = RecordUtil.joinParts(alertText, "\n", message);
         alertTitle = RecordUtil.joinParts(alertTitle, "\n", width == null ? "info" : width);
      } else {
         // Show page
         alertText = message;
         alertTitle = width == null ? "info" : width;
      }

      alertShown = true;
      // The overlay takes 90% by 80% of the rotated screen, so 240x320 gives 216x256. Its insets
      // are 5 in alert mode and 8 otherwise.
      overlay = new RecordUtil(getRotatedWidth() * 9 / 10, getRotatedHeight() * 8 / 10,
         0, 0, 8 + (alertMode ? -3 : 0), 8 + (alertMode ? -3 : 0), true, activePanelIndex);
      overlay.setStyle(alertMode ? 76 : 592);

      if (duration == 0) {
         duration = 2500;
      }

      // Only durations above 3 get a timed dismiss, so -1 from showInfo and 1 stay until closed
      // another way.
      if (duration > 0 && duration > 3) {
         timer.schedule(new DelayedTask(1), duration);
      }

   }

   public final void dismissDialog() {
      RecordUtil.cancelTask(contentTask);
      contentTask = null;
   }

   public final void checkTouchMove(int x, int y) {
      // A move of more than 10 px on either axis counts as a drag. It cancels the pending delayed
      // task and blocks the tap action.
      if (RecordUtil.absInt(downY - y) > 10 || RecordUtil.absInt(downX - x) > 10) {
         allowAction = false;
         dismissDialog();
         dirty = true;
      }
   }

   public final void pointerDragged(int x, int y) {
      if (canAddLink) return;

      // Every event records its timestamp and coordinates first, even when the rest of the
      // handling is skipped.
      RecordUtil.refreshTimestamp();
      RecordUtil.writeRecordBlock(x);
      RecordUtil.writeRecordBlock(y);

      // When RecordUtil.verified is set, drags only call addCredit(1) and reach no target.
      if (RecordUtil.verified) {
         addCredit(1);
      } else {
         // x is kept because rotateY still needs the unrotated x after rotateX has replaced it.
         int rawX = x;
         x = rotateX(x, y);
         y = rotateY(rawX, y);

         boolean onLeft = leftCommand != null && leftCommand.containsPoint(x, y);
         boolean onRight = rightCommand != null && rightCommand.containsPoint(x, y);

         // isActionBlocked gets -7 for the right command, -6 for the left, otherwise 0. These are
         // the same codes handleKey receives for the soft keys. A false result drops the event.
         if (!isActionBlocked(onRight ? -7 : (onLeft ? -6 : 0))) return;
         // With an overlay or hint up, only drags over the soft commands continue.
         if (overlay != null || bookmarked) {
            if (!onRight && !onLeft) return;
         }

         int width = getRotatedWidth();

         int actualY = currentPage.clipY;
         // With autoPlay and deferred items, the tab strip band moves up by colorIndex.
         if (autoPlay && hasDeferredItems()) {
            actualY -= this.colorIndex;
         }

         // Dragging across the tab bar reorders the tabs
         if (enabled2) {
            if (views.length > 1) {
               if (y < actualY) {
                  if (y > actualY - this.colorIndex) {
                     if (this.cursorX != -1 && this.cursorY != -1) {
                        // Reordering only starts when the press landed on the active tab. Once a
                        // swap has set dirty, later moves keep reordering.
                        if (pressIndex == activePanelIndex || dirty) {
                           // Tab geometry: each of the n tabs is width / n - 2 wide, and the strip
                           // is centred. With width 240 and 3 views, tabWidth is 78, startX is
                           // (240 - 234) >> 1 = 3, and the tabs cover x 3..237. The shift binds
                           // after the subtraction.
                           int tabWidth = width / views.length - 2;
                           int startX = width - views.length * tabWidth >> 1;
                           if (x > startX && x < startX + views.length * tabWidth) {
                              int index = (x - startX) / tabWidth;
                              // Swaps the active view with the one under the finger, so the
                              // dragged tab follows the pointer. Setting dirty makes the following
                              // release skip the tab-tap branch.
                              if (activePanelIndex > index || activePanelIndex < index) {
                                 RecordUtil view = views[activePanelIndex];
                                 views[activePanelIndex] = views[index];
                                 views[index] = view;
                                 activePanelIndex = index;
                                 this.repaint();
                                 dirty = true;
                              }
                           }

                           return;
                        }
                     }
                  }
               }
            }
         }

         if (overlay != null) {
            if (RecordUtil.textLength == 6) {
               overlay.handlePointerDrag(x, y);
            }
         } else if (dialogScene != null && RecordUtil.textLength == 23) {
            dialogScene.handlePointerDrag(x, y);
         } else if (dialogPage != null && RecordUtil.textLength == 21) {
            dialogPage.handlePointerDrag(x, y);
         } else if (menuOpen) {
            if (RecordUtil.textLength == 2) {
               fallbackPage.handlePointerDrag(x, y);
            }
         } else if (currentPage != null && RecordUtil.textLength == 1) {
            currentPage.handlePointerDrag(x, y);
         }

         if (RecordUtil.textLength == 4 && leftCommand != null) {
            leftCommand.enabled = onLeft;
         }

         if (RecordUtil.textLength == 5 && rightCommand != null) {
            rightCommand.enabled = onRight;
         }

         if (isBusy()) {
            this.refreshBottomBar();
         }

      }
   }

   public final void pointerReleased(int x, int y) {
      if (canAddLink) return;

      dragStarted = false;
      RecordUtil.refreshTimestamp();
      RecordUtil.writeRecordBlock(x);
      RecordUtil.writeRecordBlock(y);

      if (RecordUtil.verified) return;

      int rawX = x;
      x = rotateX(x, y);
      y = rotateY(rawX, y);

      boolean inDialog = dialogScene != null && dialogScene.containsPoint(x, y)
         || dialogPage != null && dialogPage.containsPoint(x, y);
      boolean inMenu = !inDialog && menuOpen && fallbackPage != null && fallbackPage.containsPoint(x, y);
      boolean inPanel = inMenu || inDialog;
      boolean onLeft = leftCommand.containsPoint(x, y);
      boolean onRight = rightCommand.containsPoint(x, y);

      if (!isActionBlocked(onRight ? -7 : (onLeft ? -6 : 0))) return;
      if (overlay != null || bookmarked) {
         if (!onRight && !onLeft && !alertMode) return;
      }

      // While allowAction is set the release does nothing. checkTouchMove and each new press clear
      // it.
      if (allowAction) return;
      dismissDialog();
      int width = getRotatedWidth();

      int actualY = currentPage.clipY;
      if (autoPlay && hasDeferredItems()) {
         actualY -= this.colorIndex;
      }

      // Any release that is not a clean tap inside the tab strip takes this path. That covers a
      // release outside the strip, a press not recorded in the strip, or a drag that already
      // swapped tabs. The press state is cleared here either way.
      if (!enabled2 || views.length <= 1 || y >= actualY || y <= actualY - this.colorIndex
         || this.cursorX == -1 || this.cursorY == -1 || dirty) {
         this.cursorX = -1;
         this.cursorY = -1;
         pressIndex = -1;
         dirty = false;
         if (overlay != null && overlay.containsPoint(x, y)) {
            if (RecordUtil.textLength == 6) {
               overlay.onPointerReleased(x, y);
            }
         } else if (menuOpen && !inPanel && !onLeft && !onRight) {
            // A tap outside the open menu, its dialogs and the soft commands closes back to the
            // main panel.
            resetInteraction();
            showMainPanel();
         } else if (inDialog && RecordUtil.textLength == 23) {
            dialogScene.onPointerReleased(x, y);
         } else if (inDialog && RecordUtil.textLength == 21) {
            dialogPage.onPointerReleased(x, y);
         } else if (inMenu) {
            if (RecordUtil.textLength == 2) {
               fallbackPage.onPointerReleased(x, y);
            }
         } else if (onLeft) {
            if (RecordUtil.textLength == 4) {
               this.handleKey(-6, 0);
            }
         } else if (onRight) {
            if (RecordUtil.textLength == 5) {
               this.handleKey(-7, 0);
            }
         } else if (RecordUtil.textLength == 1 && currentPage != null) {
            currentPage.onPointerReleased(x, y);
         }

         leftCommand.enabled = false;
         rightCommand.enabled = false;
         this.clearKeys();
         // With the code at 0, further drags reach no target until the next press.
         RecordUtil.textLength = 0;
         if (!RecordUtil.pendingReload) {
            this.repaint();
         }

      } else {
         // Tap on the tab bar switches to the tab that was pressed
         int tabWidth = width / views.length - 2;
         int startX = width - views.length * tabWidth >> 1;
         if (x > startX && x < startX + views.length * tabWidth) {
            int index = (x - startX) / tabWidth;
            // Switches tabs only when the release lands on the same tab that was pressed, and that
            // tab is not already active.
            if (activePanelIndex != index && index == pressIndex) {
               this.switchTab(index);
            }
         }

         this.cursorX = -1;
         this.cursorY = -1;
         pressIndex = -1;

      }
   }

   public final void pointerPressed(int x, int y) {
      if (canAddLink) return;

      RecordUtil.refreshTimestamp();
      RecordUtil.writeRecordBlock(x);
      RecordUtil.writeRecordBlock(y);
      if (RecordUtil.verified) return;

      allowAction = false;
      dismissDialog();
      int rawX = x;
      x = rotateX(x, y);
      y = rotateY(rawX, y);

      int actualY = currentPage.clipY;
      int width = getRotatedWidth();
      int count;
      // count is the number of entries, or -1 when there are none. The page strip is used only
      // when count is positive.
      if (autoPlay && (count = getEntries(currentPage) != null
         ? getEntries(currentPage).size() : -1) > 0 && hasDeferredItems()) {
         if (y < actualY) {
            if (y > actualY - this.colorIndex) {
               int totalWidth = 10;
               // Each page cell is as wide as "00" in the bold font plus 2. The cells are centred
               // together with the 10 px of arrow space, and the first cell starts 7 px right of
               // that margin.
               int tabWidth = RecordUtil.stringWidthOf(RecordUtil.boldFont, "00", true) + 2;
               int scrollWidth = width - columns * tabWidth - totalWidth - 4 >> 1;
               int left = scrollWidth + 2 + 5;
               int right = left + RecordUtil.minInt(count, columns) * tabWidth;
               if (x > left && x < right) {
                  // The index is counted from firstVisible, so a tap on the second cell while
                  // firstVisible is 4 gives 5.
                  int index = firstVisible + (x - left) / tabWidth;

                  int diff;
                  // Steps the selection one call at a time toward the tapped index. The loop ends
                  // only once fontScale equals it.
                  do {
                     if ((diff = fontScale - index) > 0) {
                        moveSelection(true);
                     } else if (diff < 0) {
                        moveSelection(false);
                     }
                  } while (diff != 0);
               } else if (x > 2 && x < 7 && firstVisible > 1) {
                  this.moveSelection(true);
               } else if (x > width - 2 - 5 && x < width - 2 && firstVisible + columns <= count) {
                  this.moveSelection(false);
               }

               // A press inside the page strip is consumed, even when it hits no cell.
               return;
            }
         }
      }

      if (enabled2) {
         if (views.length > 1) {
            if (y < actualY) {
               if (y > actualY - this.colorIndex) {
                  int tabWidth = width / views.length - 2;
                  int startX = width - views.length * tabWidth >> 1;
                  if (x > startX && x < startX + views.length * tabWidth) {
                     pressIndex = (x - startX) / tabWidth;
                     this.cursorX = x;
                     this.cursorY = y;
                  } else {
                     this.cursorX = -1;
                     this.cursorY = -1;
                     pressIndex = -1;
                  }

               } else {
                  this.cursorX = -1;
                  this.cursorY = -1;
                  pressIndex = -1;
               }
            } else {
               this.cursorX = -1;
               this.cursorY = -1;
               pressIndex = -1;
            }
         } else {
            this.cursorX = -1;
            this.cursorY = -1;
            pressIndex = -1;
         }
      } else {
         this.cursorX = -1;
         this.cursorY = -1;
         pressIndex = -1;
      }

      leftCommand.enabled = false;
      rightCommand.enabled = false;
      boolean onLeft = leftCommand != null && leftCommand.containsPoint(x, y);
      boolean onRight = rightCommand != null && rightCommand.containsPoint(x, y);
      if (!isActionBlocked(onRight ? -7 : (onLeft ? -6 : 0))) return;
      // Only presses on a soft command, or between the content top and the soft bar, are handled.
      if ((onLeft || onRight) || (y > actualY && y < this.getRotatedHeight() - (RecordUtil.softBarVisible ? this.barHeight : 0))) {
         // While an overlay or hint is shown, only the soft commands get through, unless alertMode
         // is set.
         if (overlay == null && !bookmarked || onRight || onLeft || alertMode) {
            if (overlay != null && overlay.containsPoint(x, y)) {
               RecordUtil.textLength = 6;
               overlay.handlePointerPress(x, y);
            } else if (dialogScene != null && dialogScene.containsPoint(x, y)) {
               RecordUtil.textLength = 23;
               dialogScene.handlePointerPress(x, y);
            } else if (dialogPage != null && dialogPage.containsPoint(x, y)) {
               RecordUtil.textLength = 21;
               dialogPage.handlePointerPress(x, y);
            } else if (menuOpen && fallbackPage.containsPoint(x, y)) {
               // A press inside the open menu first drops the page selection and makes the menu
               // the active overlay.
               resetSelection();
               showMainPanel();
               RecordUtil.textLength = 2;
               fallbackPage.handlePointerPress(x, y);
            } else if (currentPage != null && overlay == null && x > currentPage.barOffset + currentPage.viewWidth -
               (currentPage.scrollbarShown ? RecordUtil.scrollbarWidth : 0)) {
               if (currentPage != null) {
                  RecordUtil.textLength = 1;
                  currentPage.handlePointerPress(x, y);
               }
            } else if (onLeft) {
               RecordUtil.textLength = 4;
               leftCommand.enabled = true;
            } else if (onRight) {
               RecordUtil.textLength = 5;
               rightCommand.enabled = true;
            } else if (currentPage != null && overlay == null) {
               dragStarted = true;
               resetSelection();

               RecordUtil.textLength = 1;
               currentPage.handlePointerPress(x, y);
               downX = x;
               downY = y;
               if (currentPage.page != null && currentPage.page.hasHotspots) {
                  if (Settings.progressView != null) {
                     ProgressView progress = Settings.progressView;
                     int rowY = y, colX = x;
                     ProgressView list = progress;
                     short hit = -1;
                     short[] ss;

                     // Each entry holds id, x, y, width and height of a hotspot
                     for (int i = 0; i < list.items.size(); i++) {
                        ss = (short[]) list.items.elementAt(i);
                        if (colX >= ss[1] && colX <= ss[1] + ss[3]
                           && rowY >= ss[2] && rowY <= ss[2] + ss[4]) {
                           hit = ss[0];
                           break;
                        }
                     }

                     // Stays -1 when no hotspot contains the point.
                     list.selectedIndex = hit;
                  }
               }

               // Starts a repeating task after RecordUtil.bufferSize2 ms, then every 50 ms.
               // dismissDialog cancels it on the next press, on a release, or on a move of more
               // than 10 px.
               if (!menuOpen && !dirty && RecordUtil.readOnly) {
                  contentTask = new DelayedTask(37);
                  timer.schedule(contentTask, RecordUtil.bufferSize2, 50L);
               }
            } else {
               RecordUtil.textLength = 0;
            }

            this.updateStatus();
            // Repaints are skipped while RecordUtil.pendingReload is set.
            if (!RecordUtil.pendingReload) {
               this.repaint();
            }

         }
      }
   }

   public final void initLayout() {
      this.clearSelection();

      RecordUtil.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, RecordUtil.colorDepth);
      RecordUtil.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, RecordUtil.colorDepth);
      RecordUtil.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, RecordUtil.colorDepth);

      StringBuffer lettersBuffer = new StringBuffer();
      for (char ch = 'a'; ch <= 'z'; ++ch)
         lettersBuffer.append(ch);

      String letters = lettersBuffer.toString();

      // When backlightMode is -1 and plain and bold measure the same over a..z, bold is replaced
      // by plain and RecordUtil.dragging is set.
      RecordUtil.dragging = RecordUtil.backlightMode == -1 && RecordUtil.titleFont.stringWidth(letters) == RecordUtil.boldFont.stringWidth(letters);
      if (RecordUtil.dragging) {
         RecordUtil.boldFont = RecordUtil.titleFont;
      }

      if (RecordUtil.isSelecting) {
         if (commands[11] != null) {
            removeCommand(commands[11]);
         }

         if (commands[7] != null) {
            removeCommand(commands[7]);
         }
      }

      int titleLabelWidth;
      int rowCount = 6;

      titleLabelWidth = 4;
      switch (RecordUtil.backlightMode) {
         case -1:
            commandRows = fontSize;
            break;
         case 2:
            defaultAction = 8;
            deviceType = 1;
            fontSize = 8;
            break;
         case 3:
            defaultAction = 2;
            deviceType = 1;
            fontSize = 2;
            if (RecordUtil.compactLayout) {
               commandRows = 1;
            } else {
               rowCount = 15;
               titleLabelWidth = 2;
            }
            break;
      }

      commands[0] = new CommandButton(RecordUtil.getStringEntry(29), 1);
      commands[1] = new CommandButton(RecordUtil.getStringEntry(46), 1);
      commands[2] = new CommandButton(RecordUtil.getStringEntry(101), 1);
      commands[11] = new CommandButton(RecordUtil.getStringEntry(1), defaultAction, titleLabelWidth);
      commands[3] = new CommandButton(RecordUtil.getStringEntry(3), 6);
      commands[14] = new CommandButton(RecordUtil.getStringEntry(6), fontSize, 7);
      commands[12] = new CommandButton(RecordUtil.getStringEntry(20), fontSize, rowCount);
      commands[9] = new CommandButton(RecordUtil.getStringEntry(175), 1, 1);
      commands[16] = new CommandButton(RecordUtil.getStringEntry(5));
      commands[13] = new CommandButton(RecordUtil.getStringEntry(10), 7);
      commands[4] = new CommandButton(RecordUtil.getStringEntry(4), 2);
      commands[5] = new CommandButton(RecordUtil.getStringEntry(11), 4);
      commands[6] = new CommandButton(RecordUtil.getStringEntry(12), defaultAction);
      commands[8] = new CommandButton(RecordUtil.getStringEntry(80));
      commands[10] = new CommandButton(RecordUtil.getStringEntry(0), commandRows);
      commands[7] = new CommandButton(RecordUtil.getStringEntry(18));
      commands[15] = new CommandButton(RecordUtil.getStringEntry(91));
      // commands[17] survives repeated calls. It is the placeholder both soft commands start from.
      if (commands[17] == null) {
         commands[17] = new CommandButton("", 2);
      }

      commands[18] = new CommandButton(RecordUtil.getStringEntry(149), deviceType, 1);
      commands[20] = new CommandButton(RecordUtil.getStringEntry(151), deviceType, 1);
      commands[21] = new CommandButton(RecordUtil.getStringEntry(152), deviceType, 1);
      commands[19] = new CommandButton(RecordUtil.getStringEntry(150), fontSize, 5);
      commands[22] = new CommandButton(RecordUtil.getStringEntry(153), fontSize, 6);
      commands[23] = new CommandButton(RecordUtil.getStringEntry(496), fontSize, 7);
      commands[27] = new CommandButton(RecordUtil.getStringEntry(156), fontSize, 8);
      commands[28] = new CommandButton(RecordUtil.getStringEntry(157), fontSize, 9);
      commands[29] = new CommandButton(RecordUtil.getStringEntry(158), fontSize, 10);
      commands[30] = new CommandButton(RecordUtil.getStringEntry(159), fontSize, 11);
      commands[24] = new CommandButton(RecordUtil.getStringEntry(154), fontSize, 12);
      commands[25] = new CommandButton(RecordUtil.getStringEntry(461), fontSize, 13);
      commands[26] = new CommandButton(RecordUtil.getStringEntry(460), fontSize, 14);
      commands[45] = new CommandButton(RecordUtil.getStringEntry(215), fontSize, 15);
      commands[31] = new CommandButton(RecordUtil.getStringEntry(0), commandRows, 1);
      commands[32] = new CommandButton(RecordUtil.getStringEntry(4), 2, 2);
      commands[33] = new CommandButton(RecordUtil.getStringEntry(160), fontSize, 3);
      commands[34] = new CommandButton(RecordUtil.getStringEntry(16), fontSize, 4);
      commands[35] = new CommandButton(RecordUtil.getStringEntry(15), fontSize, 5);
      commands[36] = new CommandButton(RecordUtil.getStringEntry(202), fontSize, 15);
      commands[37] = new CommandButton(RecordUtil.getStringEntry(203), fontSize, 16);
      commands[38] = new CommandButton(RecordUtil.getStringEntry(576), 2, 2);
      commands[39] = new CommandButton(RecordUtil.getStringEntry(190), 1, 1);
      commands[41] = new CommandButton(RecordUtil.getStringEntry(4), 2, 2);
      commands[42] = new CommandButton(RecordUtil.getStringEntry(3), 6, 2);
      commands[43] = new CommandButton(RecordUtil.getStringEntry(1), 6, 2);
      commands[44] = new CommandButton(RecordUtil.getStringEntry(591), fontSize, 7);
      // Both soft commands must exist before any pointer event, since the release and press
      // handlers use them without a null check.
      leftCommand = commands[17];
      rightCommand = commands[17];
      addressForm = RecordUtil.createWwwLink();
      initLabels(true);
      // barHeight is the taller font plus 3. Pointer devices add 4 more, except when backlightMode
      // is 6.
      barHeight = RecordUtil.maxInt(RecordUtil.heightOf(RecordUtil.titleFont, true), RecordUtil.heightOf(RecordUtil.boldFont, true)) + 3;
      initLabels(false);
      // At least 13 px, since the font height is raised to 10 before adding 3.
      colorIndex = RecordUtil.maxInt(10, RecordUtil.heightOf(RecordUtil.boldFont, true)) + 3;
      if (this.hasPointerEvents() && RecordUtil.backlightMode != 6) {
         barHeight += 4;
      }

      loadImages(true);
   }

   private void loadImages(boolean recursive) {
      // The palette is 56 pixels read from row 21 of image 68. Masking with 16777215 drops the
      // alpha byte.
      RecordUtil.palette = new int[56];
      Image source;
      (source = RecordUtil.loadImage(68)).getRGB(RecordUtil.palette, 0, 56, 0, 21, 56, 1);

      for (int i = 0; i < 56; ++i) {
         RecordUtil.palette[i] = RecordUtil.palette[i] & 16777215;
      }

      // Both arrays hold one entry per pixel row of colorIndex, so they must be rebuilt whenever
      // colorIndex changes.
      gradientColors = new int[colorIndex];
      paletteAlt = new int[colorIndex];

      // A failed readSortOrder reloads once with recursive off, so this can nest at most one
      // level.
      if (recursive && !RecordUtil.readSortOrder((DataInputStream) null)) {
         loadImages(false);
      }

      RecordUtil.refreshPanels();
      if (source.getWidth() > 62) {
         RecordUtil.scaleImage(Image.createImage(source, 62, 0, 20, 22,
            0), 1, colorIndex, 0);
      }

      int[] ramp;
      RecordUtil.applyColorRamp(ramp = new int[20], true);

      Image band;
      // Builds a 20x20 band from the 20-step ramp, one line per row. It overlays the 20x20 region
      // at x 42 of the source, then scales the result to barHeight - 1.
      Graphics graphics = (band = Image.createImage(20, 20)).getGraphics();
      for (int i = 0; i < 20; i++) {
         graphics.setColor(ramp[i]);
         graphics.drawLine(0, i, 20, i);
      }

      graphics.drawImage(Image.createImage(source, 42, 0,
         20, 20, 0), 0, 0, 20);
      arrowImage = RecordUtil.scaleImage(band, 0, barHeight - 1, 0);
      this.loadIcon();

   }

   private void loadIcon() {
      iconImage = RecordUtil.resizeImage(
         decodeColors(RecordUtil.readResource(82), 144, true), 12, 12, false);
   }

   /**
    * data must hold at least 3 * out.length bytes in R, G, B order. The bytes 0x12, 0x34, 0x56
    * give 0x123456, with no alpha.
    */
   public static void unpackRgb(int[] out, byte[] data) {
      for (int i = 0; i < out.length; ++i) {
         out[i] = (data[i * 3] & 255) << 16 | (data[i * 3 + 1] & 255) << 8 | data[i * 3 + 2] & 255;
      }
   }

   private void paintPanel(Graphics graphics, RecordUtil view, boolean hasScrollbar) {
      if (view == null) {
         return;
      }

      paintFrame(graphics, view.barOffset, view.clipY, view.viewWidth, view.viewHeight, hasScrollbar, true);
      view.paint(graphics);
   }

   /**
    * The outline sits one pixel left of and three above the content. The right and bottom shadow
    * images are drawn only when hasRight, RecordUtil.authorized and RecordUtil.hasAudio are all
    * set, and each image is skipped when null.
    */
   public final void paintFrame(Graphics g, int x, int y, int width, int height, boolean hasBottom, boolean hasRight) {
      if (g == null) {
         return;
      }

      g.setColor(RecordUtil.palette[3]);
      g.drawRect(x - 1, y - 3, width + 1, height + 4);
      RecordUtil.fillGradient(g, x + 2, y - 1, width - 4, height + 2, RecordUtil.palette[6], RecordUtil.palette[4]);
      g.setColor(RecordUtil.palette[4]);
      g.drawLine(x, y - 1, x, y + height);
      g.drawLine(x + width - 1, y - 1, x + width - 1, y + height);
      g.drawLine(x, y + height, x + width - 1, y + height);
      g.drawLine(x, y - 2, x + width - 1, y - 2);
      g.setColor(RecordUtil.palette[5]);
      g.drawLine(x + 1, y - 1, x + 1, y + height);
      g.drawLine(x + width - 2, y - 1, x + width - 2, y + height);
      if (hasRight && RecordUtil.authorized && RecordUtil.hasAudio) {
         int rightX = x + width + 1;
         if (arrowImage2 != null) {
            g.drawImage(arrowImage2, rightX, y - 3, 0);
         }

         int fillTop = y + 1;
         int fillBottom = fillTop + height + 1;
         if (borderRight != null) {
            // The right border is tiled one pixel row at a time, from y + 1 through y + height +
            // 1.
            while (fillTop < fillBottom) {
               g.drawImage(borderRight, rightX, fillTop, 0);
               ++fillTop;
            }
         }

         if (hasBottom && arrowImage3 != null && bookmarkImage != null && borderBottomLeft != null) {
            g.drawImage(arrowImage3, rightX, fillBottom, 0);

            for (int i = x + 4; i < rightX; ++i) {
               g.drawImage(bookmarkImage, i, fillBottom, 0);
            }

            g.drawImage(borderBottomLeft, x, fillBottom, 0);
         }
      }

   }
}
