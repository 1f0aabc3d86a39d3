import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared static state plus helpers for restoring and saving data, drawing bars and tooltips, and
 * pulling text out of a loaded page.
 */
public final class Common
{
  public static int counter = 0;
  public static int buildNumber = 22015;
  public static boolean initialized;
  public static boolean enabled = true;
  public static boolean alwaysOn = true;
  public static boolean locked = false;
  public static boolean statsChanged = false;
  public static boolean optionsChanged = false;
  public static boolean hitSlotsChanged = false;
  public static boolean tasksChanged;
  public static boolean entriesChanged;
  public static Vector serverList;
  public static boolean paused = false;
  public static int currentIndex;
  public static boolean asyncLoad;
  public static boolean autoScroll = true;
  public static boolean fullScreen;
  public static boolean soundEnabled;
  public static int maxItems = 500;
  public static boolean debugLog = false;
  public static boolean showImages = true;
  public static boolean landscape;
  public static boolean touchMode;
  public static boolean useCache = true;
  public static boolean syncAvailable;
  public static boolean syncEnabled;
  public static String vendor;
  public Hashtable properties;
  public static int revision = -1;
  public static boolean exiting;
  public static int[] palette;
  public static int bitmapWidth;
  public static Vector cachedRows;
  public static Vector euRecords;
  public static Vector cachedEntries;
  private static char[] charBuffer;
  public static Graphics graphics;
  public static Font smallFont;
  public static byte[] dataBuffer;
  public static byte[] tempBuffer;
  private static String productName;
  public static boolean refreshPending = true;
  public static boolean backupPending;
  public static int bitIndex;
  public static boolean lineBreakMode;
  public static PathUtil[] colorSet = new PathUtil[2];
  public static RecordList bookmarkStore;
  public static RecordList tabStore;
  public static byte colorMode;
  public static String linkUrl = "";
  public static String foldPrefix = "0/togglefold:";
  public static int scrollX;
  public static int scrollY;
  public static Config keyboard;
  public static Vector bookmarks;
  private static StringBuffer buffer = new StringBuffer(30);
  public static boolean exitRequested;
  public static int offsetY;
  public static int offsetZ;
  public static int hotkeyMode;
  public static int hotkeyCount;
  public static int[] hotkeys;
  public static short maxHistory = 100;

  public static boolean restoreBackup(byte[] bytes) {
    if (bytes == null) {
      return false;
    } else {
      DataInputStream in = null;
      try {
        ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
        in = new DataInputStream(buf);
        String readUTF = in.readUTF();
        String str = "OMm backup file 3.1.2";
        // Only the header prefix without its last two characters is compared, so any header
        // starting with "OMm backup file 3.1" is accepted (3.1.0, 3.1.9 and so on).
        if (!readUTF.startsWith(str.substring(0, str.length() - 2))) {
          closeQuietly(in);
          return false;
        }

        bookmarkStore = new RecordList(97, 7);
        tabStore = new RecordList(53265, 154);
        serverList = null;
        cachedRows = new Vector(0);
        cachedEntries = null;
        euRecords = null;
        Settings.entries = null;
        Settings.pending = null;
        bookmarks = null;
        // section offsets; section n spans periods[n]..periods[n + 1]
        Vector periods = new Vector();
        // The count is followed by count + 1 offsets, enough to bound count sections. Sections 0
        // to 14 are read below, so at least 16 offsets are needed; with fewer, elementAt throws
        // and the method returns false.
        short shortReverseBytes = in.readShort();

        int i;
        for (i = 0; i <= shortReverseBytes; ++i) {
          periods.addElement(new Integer(in.readInt()));
        }

        // Sections are consumed from the stream strictly in index order. readSection takes its
        // length from the offsets but never seeks, so these calls must not be reordered or
        // skipped.
        bookmarkStore.items = PageLoader.load(readSection(in, periods, 0), true, "b4", 0);
        cachedRows = PageLoader.load(readSection(in, periods, 1), true, "se1", 0);
        cachedEntries = PageLoader.load(readSection(in, periods, 2), true, "h3", 0);
        euRecords = PageLoader.load(readSection(in, periods, 3), true, "eu", 0);
        serverList = PageLoader.load(readSection(in, periods, 4), true, "srv", 0);
        tabStore.items = PageLoader.load(readSection(in, periods, 5), true, "t2", 0);
        Vector vector;
        // Hotkey data is applied only when the section holds exactly three elements; otherwise the
        // current hotkey fields stay as they are.
        if ((vector = PageLoader.load(readSection(in, periods, 6), true, "hk1", 0)) != null && vector.size() == 3) {
          // The stored value is twice the count, e.g. 10 gives 5.
          hotkeyCount = ((Integer)vector.elementAt(0)).intValue() >> 1;
          hotkeyMode = ((Integer)vector.elementAt(1)).intValue();
          hotkeys = (int[])vector.elementAt(2);
        }

        readOptions(readSection(in, periods, 7));
        readSettings(readSection(in, periods, 8), true);
        readHitSlots(readSection(in, periods, 9));
        readTasks(readSection(in, periods, 10));
        readCounters(readSection(in, periods, 11));
        readSortOrder(readSection(in, periods, 12));
        readHkStats(readSection(in, periods, 13));
        loadCharMap(readSection(in, periods, 14), 0, null);
        // Everything just restored is written back with forceSave set. Only then is a fresh canvas
        // built on the same midlet.
        persistState(false, true);
        BrowserCanvas.instance2 = new BrowserCanvas(BrowserCanvas.instance2.browser);
        BrowserCanvas.instance2.resumed = true;
        if (syncAvailable && syncEnabled) {
          openSync(1);
        } else {
          BrowserCanvas.instance2.display.callSerially(BrowserCanvas.instance2);
        }
      } catch (Throwable var5) {
        closeQuietly(in);
        return false;
      }

      closeQuietly(in);
      return true;
    }
  }

  private static DataInputStream readSection(DataInputStream in, Vector periods, int index) throws IOException {
    // The section length is the difference of neighbouring offsets, e.g. offsets 40 and 100 give
    // 60 bytes.
    byte[] bytes = new byte[((Integer)periods.elementAt(index + 1)).intValue() - ((Integer)periods.elementAt(index)).intValue()];
    in.readFully(bytes);
    return new DataInputStream(new ByteArrayInputStream(bytes));
  }

  public static void drawProgressBar(Graphics g, int x, int y, int width, int height, long max, long value, boolean alt) {
    // The product is taken in long so value * width does not overflow int. A zero max gives an
    // empty bar, e.g. width 100, max 200, value 50 fills 25.
    int i = (int)(max == 0L ? 0L : value * (long)width / max);
    drawBevelBar(g, x, y, width, height, i, alt, true);
    g.setColor(palette[26]);
    g.drawRect(x, y, width, height);
  }

  public static void drawBevelBar(Graphics g, int x, int y, int width, int height, int fillW, boolean alt, boolean fill) {
    // The alt style inverts both gradient colours bitwise.
    fillGradient(g, x, y, fillW + 1, height + 1, alt ? ~palette[38] : palette[38], alt ? ~palette[39] : palette[39]);
    int rest;
    if ((rest = width - fillW) > 0) {

      fillGradient(g, x + fillW, y, rest, height + 1, palette[29], palette[30]);
      if (fill) {
        // From here width is used as the right x coordinate of the top shading lines. When fill is
        // false it is used unchanged as a coordinate.
        width += x;
      }

      // The shading lines need up to three pixels of unfilled space; each is drawn only if the
      // remaining width allows it.
      if (rest >= 1) {
        g.setColor(palette[21]);
        g.drawLine(x + fillW, y, x + fillW, y + height - 1);
      }

      if (rest >= 2) {
        g.setColor(palette[22]);
        g.drawLine(x + fillW + 1, y, x + fillW + 1, y + height - 1);
        g.drawLine(x + fillW + 1, y, width, y);
      }

      if (rest >= 3) {
        g.setColor(palette[23]);
        g.drawLine(x + fillW + 2, y + 1, x + fillW + 2, y + height - 1);
        g.drawLine(x + fillW + 2, y + 1, width, y + 1);
      }

    }
  }

  public static final void requestExit() {
    exitRequested = true;
  }

  public static int anchorY = -1;
  public static int rowY = -1;
  private static int lastIndexValue = -1;

  private static void drawTooltip(Graphics g, int x, int y, int maxWidth, int screenY, String text, int firstY, boolean bold) {
    if (isNotEmptyString(text)) {
      if (anchorY != -1 && (anchorY != -1 || anchorY == y)) {
        if (rowY == -1 || rowY == -1 && rowY != y) {
          rowY = y;
          lastIndexValue = BrowserCanvas.instance2.currentPage.loader.lengths[screenY];
        }
      } else {
        anchorY = y;
      }

      if (anchorY != -1 && rowY != -1 && firstY != -1) {
        if (anchorY == rowY && firstY != -1 && firstY < anchorY) {
          rowY = firstY;
          anchorY = firstY;
        }

        if (firstY != -1 && firstY < anchorY) {
          anchorY = firstY;
        }

        int tipW = stringWidthOf(smallFont, text, false);
        int lineH = heightOf(smallFont, false);
        if (bold && anchorY == rowY) {
          lastIndexValue = lineH;
        }

        Vector lines = new Vector(1);
        int startSeg = 0;

        for (int i = 0; i < text.length(); ++i) {
          // Runs of consecutive \n and \r are collapsed, so blank lines in the text never produce
          // empty tooltip lines.
          if (text.charAt(i) == '\n' || text.charAt(i) == '\r') {
            wrapText(lines, text.substring(startSeg, i), maxWidth);

            while (i < text.length() && (text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
              ++i;
            }

            startSeg = i;
          }
        }

        if (startSeg < text.length()) {
          wrapText(lines, text.substring(startSeg), maxWidth);
        }

        String[] textLines = new String[lines.size()];
        lines.copyInto(textLines);
        // place the tooltip above the row in the lower half of the screen, below it otherwise
        int rowH;
        // Rows below about half the rotated screen height get the tip above the anchor, others
        // below the row.
        if (rowY > (BrowserCanvas.getRotatedHeight() >> 1) - lineH) {
          rowH = anchorY - lineH * textLines.length - 2;
          if (bold && anchorY == rowY && textLines.length > 1) {
            rowH -= lineH;
          }
        } else {
          rowH = rowY + lastIndexValue + 2;
          if (bold && anchorY != rowY) {
            rowH = anchorY + lastIndexValue + 2;
          }
        }

        int w = minInt(tipW + 2, maxWidth);
        int pc = g.getColor();
        int bg = palette[35];
        int fg = palette[36];
        // If the palette gives the same background and text colour, white background and black
        // text are used so the tip stays readable.
        if (bg == fg) {
          bg = 16777215;
          fg = 0;
        }

        g.setColor(bg);
        tipW = textLines.length * lineH + 2;
        g.fillRect(2, rowH, w + 1, tipW);
        g.setColor(fg);
        g.drawRect(1, rowH - 1, w + 2, tipW + 1);

        for (int i = 0; i < textLines.length; ++i) {
          drawText(g, smallFont, textLines[i], 4, rowH + i * lineH + 1, 20, bg, false, false);
        }

        g.setColor(pc);
      }

    }
  }

  private static void wrapText(Vector lines, String text, int maxWidth) {
    // Each pass cuts off the longest prefix that fits maxWidth and repeats on the rest.
    while (text.length() > 0) {
      int idx = text.length();
      if (stringWidthOf(smallFont, text, false) > maxWidth) {
        // binary search for the longest prefix that fits next to "..."
        int avail = maxWidth - stringWidthOf(smallFont, "...", false);
        char[] chars = text.toCharArray();
        int lo = 0;
        int hi = chars.length;

        int mid = 0;
        while (hi - lo > 1) {
          mid = hi + lo >> 1;
          // The width of "..." is held back from the space a prefix may use.
          if (charsWidthOf(smallFont, chars, 0, mid, false) >= avail) {
            hi = mid;
          } else {
            lo = mid;
          }
        }

        idx = mid;
      }

      // Stops when not even one character fits; otherwise the loop would never shorten text.
      if (idx == 0) {
        break;
      }

      lines.addElement(text.substring(0, idx));
      if (idx < text.length()) {
        text = text.substring(idx);
      } else {
        text = "";
      }
    }

  }

  public static void refreshPanels() {
    applyColorRamp(BrowserCanvas.paletteAlt, false);
    applyColorRamp(BrowserCanvas.gradientColors, true);
  }

  public static void applyColorRamp(int[] out, boolean highlight) {
    // A one-by-two image of the two colours is scaled to out.length rows and read back as a
    // vertical ramp.
    int[] c = new int[]{palette[highlight ? 7 : 40], palette[highlight ? 8 : 41], 0};
    Image grad = createRgbImage(c, 1, 2, false);
    scaleImage(grad, 0, out.length, 0).getRGB(out, 0, 1, 0, 0, 1, out.length);
  }

  public static String getServerUrl(boolean stripFolds) {
    try {
      if (linkUrl != null && linkUrl.length() != 0 && !isSpecialLink(linkUrl) && !linkUrl.startsWith(foldPrefix)) {
        return stripFolds ? stripPrefixChecked(linkUrl, false) : linkUrl;
      } else {
        return "http://";
      }
    } catch (Exception var2) {
      return null;
    }
  }

  public static void setServerUrl(String url) {
    if (url != null && !url.equals("http://") && BrowserCanvas.instance2.currentPage != null && BrowserCanvas.instance2.currentPage.loader != null) {
      BrowserCanvas.instance2.currentPage.loader.callTime = url;
      DelayedTask task = new DelayedTask(7);
      task.async = asyncLoad;
      startThread(task);
    }
  }

  public static void applyServerUrl() {
    String url;
    // A pending call's URL takes precedence over the current link.
    if (BrowserCanvas.instance2.currentPage.loader.callPending && BrowserCanvas.instance2.currentPage.loader.callTime != null) {
      url = BrowserCanvas.instance2.currentPage.loader.callTime;
    } else {
      url = getServerUrl(true);
    }

    if (url != null) {
      if (!Settings.initialized) {
        Settings.init();
      }

      Settings.serverUrl = url;
      Settings.requestData = Settings.buildRequest();
    }
  }

  // Walks the page's tag stream from startIndex and collects its text, label/value rows or a search hit.
  public static Vector extractText(int startIndex, PageLoader loader, boolean stripTags, int limit, String search, boolean caseSensitive, boolean wholeWord, boolean onlyFirst) {
    Vector result = new Vector(1);
    int totalLength = 0;

    try {
      int i = startIndex;
      int size = loader.rawData.length;
      // The decode buffer starts at 1536 chars and is replaced by a larger one whenever a record
      // is longer.
      char[] chars = new char[1536];
      String[] row = new String[]{"", ""};
      boolean rowPending = false;
      StringBuffer sb = new StringBuffer(0);
      String lastToken = "";

      do {
        char type = (char)loader.rawData[i];
        ++i;
        int len;
        int j;
        switch(type) {
        case 'L':
        case 'P':
        case 'W':
        case 'Z':
        case '^':
        case 'm':
          if (!stripTags && row[0].length() > 0 && !onlyFirst) {
            result.addElement(row);
            // A nonzero startIndex returns after the first completed row; startIndex 0 collects
            // every row.
            if (startIndex != 0) {
              return result;
            }

            row = new String[]{"", ""};
          }

          if (rowPending && startIndex != 0 && !onlyFirst) {
            result.addElement(row);
            return result;
          }

          if ((len = readShort2(loader.rawData, i)) > chars.length) {
            chars = new char[len];
          }

          j = decodeUtf8(loader.rawData, i + 2, len, chars);
          if (!stripTags && type != 'P' && !onlyFirst) {
            row[0] = new String(chars, 0, j);
          }

          i += len + 2;
          rowPending = false;
          break;
        case '\b':
        case '\t':
        case 'T':
          i += 2;
          len = readShort2(loader.rawData, i);
          i += 2;
          if (len > chars.length) {
            chars = new char[len];
          }

          j = decodeUtf8(loader.rawData, i, len, chars);
          i += len;
          sb.setLength(0);
          sb.append(chars, 0, j);
          if (stripTags || onlyFirst) {
            if (!onlyFirst) {
              if (search != null) {
                // Only the page text is lowercased, so for a case-insensitive search the search
                // string must already be lowercase.
                if (!caseSensitive) {
                  sb = new StringBuffer(toLowerString(sb.toString()));
                }

                if (wholeWord && search.equals(sb.toString()) || !wholeWord && sb.toString().indexOf(search) != -1) {
                  result = new Vector(1);
                  // The hit is returned as an offset two bytes past the record's type byte: i ends
                  // at the text's end, minus the length and the 3 bytes between.
                  result.addElement(String.valueOf(i - len - 3));
                  return result;
                }
              } else {
                result.addElement(sb.toString());
                totalLength += sb.length();
              }
            }
          } else if (row[0].length() != 0) {
            if (rowPending) {
              sb.insert(0, lastToken).insert(lastToken.length(), ' ');
            }

            lastToken = sb.toString().trim();
            row[1] = sb.toString();
            if (rowPending) {
              result.addElement(row);
              if (startIndex == 0) {
                row = new String[]{"", ""};
              }
            } else {
              rowPending = true;
            }
          }
          break;
        case '%':
          i += 2;
          break;
        case 'U':
          i += 2;
          break;
        case 'x':
          i += 2;
          break;
        case 'y':
          i += 2;
          break;
        case 'z':
          i += 2;
          break;
        case 'r':
          i += 2;
          break;
        case 'u':
          i += 2;
          break;
        case 's':
          i += 2;
          break;
        case 'O':
          i += 2;
          break;
        case 'i':
          i += 2;
          break;
        case 'h':
          i += 2;
          break;
        case 'c':
          i += 2;
          break;
        case 'J':
          i += 4;
          break;
        case 'D':
          if (lineBreakMode && stripTags) {
            result.addElement("\n");
            ++totalLength;
          }

          i += 4;
          break;
        case 'B':
          if (stripTags && !lineBreakMode) {
            result.addElement("\n");
            ++totalLength;
          } else if (!stripTags && row[0].length() > 0 && row[1].length() > 0 && !onlyFirst) {
            result.addElement(row);
            row = new String[]{"", ""};
          }

          if (rowPending && startIndex != 0) {
            return result;
          }

          rowPending = false;
          break;
        case 'I':
        case 'K':
          i += 7;
          // 'I' records carry, after 7 fixed bytes, an optional short-prefixed block when dirty2
          // is set, then an int-prefixed block.
          if (type == 'I') {
            if (loader.dirty2) {
              len = readShort2(loader.rawData, i);
              i += 2;
              i += len;
            }

            len = readInt2(loader.rawData, i);
            i += 4;
            i += len;
          }
          break;
        case 'R':
          i += 4;
          break;
        case 'Q':
          if (!stripTags && row[0].length() > 0 && !onlyFirst) {
            result.addElement(row);
          }

          return result;
        case 'p':
          i += 2;
          break;
        case 'F':
          len = readShort2(loader.rawData, i);
          i += 2;
          i += len + 1;
          break;
        case 'Y':
          ++i;
          break;
        case '\f':
          if (onlyFirst) {
            result.addElement(Integer.toString(readInt2(loader.rawData, i)));
            return result;
          }

          i += 4;
        }
      } while(i < size && totalLength < limit);

      if (!stripTags) {
        result.addElement(row);
      }
    } catch (Throwable var22) {
      // Any error, including running out of memory, ends the scan and returns what was collected
      // so far.
      System.gc();
    }

    return result;
  }

  public final void setAutoBackup(boolean enabled_) {
    autoBackup = enabled_;
    TimerTask oldTask = backupTask;

    // The previous task may be null; the resulting exception is ignored.
    try {
      oldTask.cancel();
    } catch (Throwable var4) {
      ;
    }

    backupTask = null;
    if (autoBackup) {
      backupTask = new DelayedTask(28);
      // backupIntervalSec must be positive when enabled: Timer rejects a period of zero or less.
      // Seconds are multiplied in int, so values above about 2147483 overflow.
      BrowserCanvas.instance2.timer.scheduleAtFixedRate(backupTask, 0L, backupIntervalSec * 1000);
    }
  }
  public boolean autoBackup;
  public int backupIntervalSec;
  private DelayedTask backupTask;

  /**
   * An index of -1 appends. Any other index grows the vector with nulls first, e.g. size 3 and idx
   * 5 gives size 6.
   */
  public static void setAt(Vector vec, Object val, int idx) {
    if (vec != null) {
      if (idx != -1) {
        if (idx + 1 >= vec.size()) {
          vec.setSize(idx + 1);
        }

        vec.setElementAt(val, idx);
      } else {
        vec.addElement(val);
      }

    }
  }

  public static boolean isBusy() {
    return Settings.pendingCount() > 0 || Config.visible || PathUtil.running;
  }

  /**
   * cleanTma shuts down the timer, keyboard, loaders and panels as for exit. forceSave writes
   * every store regardless of its changed flag.
   */
  public static void persistState(boolean cleanTma, boolean forceSave) {
    if (cleanTma && BrowserCanvas.instance2 != null && BrowserCanvas.instance2.timer != null) {
      BrowserCanvas.instance2.timer.cancel();
    }

    if (backupPending) {
      // Clears bit bitIndex and keeps the low 16 bits, e.g. 11 with bitIndex 1 gives 9.
      bitmapWidth = (short) (bitmapWidth & ~(1 << bitIndex));
      writeOptions((DataOutputStream) null, false);
    }

    if (cleanTma && keyboard != null && keyboard.isActive()) {
      keyboard.stop();
      keyboard.clear();
      keyboard.close(true);
    }

    if (cleanTma) {
      exiting = true;
      refreshPending = true;
      PageLoader.closeShared();
      PathUtil.stopAll();
    }

    if (cachedEntries != null && (entriesChanged || forceSave)) {
      PageLoader.save(null, "h3", cachedEntries);
    }

    if (bookmarkStore != null && (bookmarkStore.modified || forceSave)) {
      saveBookmarks();
    }

    if (tabStore != null && (tabStore.modified || forceSave)) {
      saveTabs();
    }

    if (syncAvailable && syncEnabled && BrowserCanvas.instance2.syncManager != null && (BrowserCanvas.instance2.syncManager.modified || forceSave)) {
      BrowserCanvas.instance2.syncManager.save();
    }

    if (optionsChanged || forceSave) {
      writeOptions((DataOutputStream) null, false);
    }

    if (hitSlotsChanged || forceSave) {
      writeHitSlots((DataOutputStream) null);
    }

    if (tasksChanged || forceSave) {
      writeTasks((DataOutputStream) null);
    }

    if (forceSave) {
      writeSortOrder((DataOutputStream) null);
    }

    if (forceSave) {
      saveCache();
      saveRecords();
      writeCounters(null);
      writeCharMap((DataOutputStream) null);
    }

    if (statsChanged || forceSave) {
      writeHkStats((DataOutputStream) null);
    }

    if (forceSave) {
      writeState((DataOutputStream) null);
    }

    // Cleared only after all saves above have run.
    if (cleanTma) {
      keyboard = null;
      colorSet = null;
    }

  }

  public static String describe() {
    // Produces "name (vendor;W*H;offsetY;offsetZ)[revision/scrollY/scrollX]". productName must be
    // set, since StringBuffer rejects null.
    return (new StringBuffer(productName)).append(" (").append(vendor).append(';').append(BrowserCanvas.getRotatedWidth()).append('*').append(BrowserCanvas.getRotatedHeight()).append(';').append(offsetY).append(';').append(offsetZ).append(")[").append(revision).append('/').append(scrollY).append('/').append(scrollX).append(']').toString();
  }

  public static void submitReport() {
    String url;
    if ((url = getServerUrl(true)) != null && !"http://".equals(url)) {
      Settings.submit(new String[]{url, urlEncode(Settings.buildRequest()), null, Settings.convertUrl(url), String.valueOf(Settings.compression), String.valueOf(Settings.imageQuality), String.valueOf(Settings.connectionMode), null, String.valueOf(false), String.valueOf(0)});
    }

  }

}
