import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecordUtil
{
    public static int launchCount = 0;
    public static int buildNumber = 22015;
    public static boolean defaultMode;
    public static boolean loading;
    public static boolean dataChanged;
    public static boolean imagesEnabled = true;
    public static boolean debugMode = false;
    public static boolean encrypted = false;
    public static boolean ignoreFilters = false;
    public static boolean forceSave;
    public static boolean matchHighlight;
    public static boolean autoScroll = true;
    public static int timeoutMillis = 120000;
    public static long lastSaveTime;
    public static String currentLocation = "";
    public static boolean ftpEnabled;
    public static boolean enabled3 = false;
    public static int minTextSize;
    public static int maxTextSize;
    public static boolean fullscreen = true;
    public static boolean timeoutEnabled;
    public static boolean currentMatchHighlight = false;
    public static boolean debugMode2;
    public static long expiryTime;
    public static long lastActivity;
    public static boolean pendingSave;
    public Vector entries;
    public static int columnWidth2 = 30;
    public static boolean needsRedraw;
    public static boolean enabled2;
    public Hashtable properties;
    public static char[] charBuffer = new char[512];
    private byte[] charOffsetsX;
    public PageLoader currentForm;
    private int[] indexTable;
    public static String rendererName = "classic3";
    private byte[] glyphWidths;
    private int currentPageId;
    private RecordUtil cipher;
    public static RecordUtil boldStore;
    public static RecordUtil clientCipher;
    public static RecordUtil activeView;
    private MenuItem canvas;
    public PageLoader cache;
    public static RecordUtil previousView;
    public static boolean decodeKeys;
    public boolean pageChanged;
    public static int[] colorIndexes;
    public int historyIndex;
    public static boolean refreshing;
    public static final String[] authTokens = new String[3];
    public static boolean nightMode;
    public boolean autoBackup2;
    private static boolean displayHeader = true;
    public static DelayedTask fontCache;
    public static Vector cachedRows;
    public static int columnCount;
    public int dragState;
    public int scrollOffset;
    public int byteCount;
    public int bufferUsed;
    public int dragMode;
    public int glyphStride;
    public int baseline2;
    public int hash6;
    public int hash5;
    public int viewWidth;
    public int viewHeight;
    public int borderWidth;
    public int cursorX;
    public int cacheCursor;
    public int cacheSize2;
    public int pageStep;
    public int advanceOffset;
    public boolean closed;
    public static String sessionId;
    private byte[] glyphIndexMap;
    private byte[] buffer3;
    private CacheSlot currentSlot;
    public static Image logoImage;
    public PageLoader page;
    public static Vector euRecords;
    public static Vector cachedEntries;
    public Vector history;
    private Vector cache2;
    public boolean hasDragState;
    public static int scrollbarWidth = 6;
    public int barOffset;
    public int clipY;
    public int activeLink;
    private static char[] charBuffer3;
    public boolean deep;
    private RecordUtil templateSettings;
    public static Graphics graphics;
    public static DelayedTask appContext;
    public static boolean cursorVisible;
    public static boolean backupPending;
    public static Font boldFont;
    public static ArrowButton[] bottomArrows = new ArrowButton[2];
    public static DirectoryModel currentView;
    public static DirectoryModel formLoader;
    public boolean flagBS;
    public boolean flagBU;
    public static byte factoryMode;
    public boolean closing = false;
    public int retryLimit;
    public boolean interactive;
    public static int fallbackSize;
    public int nextSize;
    public boolean flagCJ;
    public static boolean flagCK = false;
    public MenuItem secondCanvas;
    public int depthLimit = 2;
    public static Config keyboard;
    public static int pendingIndex = -1;
    public static boolean flagCZ;
    public boolean flagCI2;
    public boolean flagB_;
    public int backupIntervalSec;
    public static byte[] keyBlob;

    // Builds the inner (0x36) and outer (0x5c) padded keys for the HMAC
    private RecordUtil(byte[] key, int offset) {
        cipher = new RecordUtil();
        charOffsetsX = new byte[64];
        glyphWidths = new byte[64];
        System.arraycopy(key, offset, charOffsetsX, 0, 32);
        System.arraycopy(key, offset, glyphWidths, 0, 32);
        // glyphWidths takes the inner pad (0x36) and charOffsetsX the outer pad (0x5c). Both are
        // XORed over all 64 bytes, not just the 32 copied.
        for (int i = 0; i < 64; i++) {
            glyphWidths[i] ^= 0x36;
            charOffsetsX[i] ^= 0x5c;
        }
        // The 64-byte inner pad goes into the nested instance first, so data appended later is
        // processed after it.
        cipher.appendBytes(glyphWidths, 0, 64);
    }

    private void hashInnerBlock(byte[] b, int off) {
        // Store the data in our inner byte array
        int i;
        // Bytes from off up to 63 are zeroed, so a short input is padded to a whole 64-byte block.
        // When off is 64 or more this loop does nothing and exactly 64 bytes are copied.
        for (i = off; i < 64; i++) {
            buffer3[i] = (byte) 0;
        }
        i = minInt(64, off);
        System.arraycopy(b, 0, buffer3, 0, i);
        // glyphIndexMap is passed as the output here, and hashOuterBlock feeds it back in.
        templateSettings.updateMacPart(buffer3, 0, 64);
        templateSettings.updateMac(glyphIndexMap, 0);
    }

    private void hashOuterBlock(byte[] out, int outOffset) {
        // The order of these calls matters. The 32 bytes of glyphIndexMap go in before and again
        // after buffer3, and out gets its result between them. Reordering changes every output.
        templateSettings.updateMacPart(glyphIndexMap, 0, 32);
        templateSettings.updateMacPart(buffer3, 0, 64);
        templateSettings.updateMac(out, outOffset);
        templateSettings.updateMacPart(glyphIndexMap, 0, 32);
        templateSettings.updateMac(glyphIndexMap, 0);
    }

    private void setCursor(int o) {
        // The previous cursor is kept in cacheCursor before it is overwritten.
        cacheCursor = cacheSize2;
        cacheSize2 = o;
        if (page != null) {
            activeLink = page.indexOfOffset(cacheSize2);
            // A negative index from the page leaves page.errorCode3 unchanged.
            if (activeLink >= 0) {
                page.errorCode3 = activeLink;
            }
        }
    }

    private void appendByte(int inByte) {
        // Here dragMode is the fill position in buffer3. When the buffer fills it is processed as
        // a block and the position returns to 0. byteCount counts every byte.
        buffer3[dragMode++] = (byte) inByte;
        if (dragMode == buffer3.length) {
            storeCodeWord(buffer3, 0);
            dragMode = 0;
        }
        byteCount++;
    }

    private void appendBytes(byte[] a, int offset, int len) {
        // Finishes a partly filled block byte by byte, so the direct loop below always starts on a
        // block boundary.
        while (dragMode != 0 && len > 0) {
            appendByte(a[offset]);
            offset++;
            len--;
        }
        // Whole blocks are processed straight from the caller's array. The test is '>', so a final
        // exact block goes through appendByte, which still flushes it. Example with a 64-byte
        // buffer, dragMode 60 and len 200: 4 bytes complete a block, three blocks go direct (196,
        // 132, 68), and 4 bytes stay buffered.
        while (len > buffer3.length) {
            storeCodeWord(a, offset);
            offset += buffer3.length;
            len -= buffer3.length;
            byteCount += buffer3.length;
        }
        while (len > 0) {
            appendByte(a[offset]);
            offset++;
            len--;
        }
    }

    private int textWidth(String s) {
        int w = 0;
        // Each character adds its glyph width plus advanceOffset. An empty string gives 0.
        for (int i = 0, l = s.length(); i < l; i++) {
            w += glyphWidths[mapCharToGlyph(s.charAt(i))] + advanceOffset;
        }
        return w;
    }

    public RecordUtil(int width, int height, int barOffset, int clipY, int scrollBoxHeight, int scrollBoxWidth, boolean rawScrollbar, int maxFailures) {
        // -1 marks "none" for the cursor, the history position and the counters.
        cacheSize2 = -1;
        cacheCursor = -1;
        history = new Vector(columnWidth2);
        historyIndex = -1;
        cursorX = -1;
        indexTable = new int[20];
        cache2 = new Vector();
        byteCount = -1;
        hasDragState = true;
        bufferUsed = -1;
        viewWidth = width;
        // viewHeight starts at 0, so a height of 0 leaves advanceOffset, glyphStride and pageStep
        // at 0.
        setViewHeight(height);
        this.barOffset = barOffset;
        this.clipY = clipY;
        this.hash6 = scrollBoxHeight;
        this.hash5 = scrollBoxWidth;
        // Example: width 240 with scrollbarWidth 6 gives baseline2 234.
        baseline2 = viewWidth - scrollbarWidth;
        // charBuffer3 is static and shared by all instances, so only the first one allocates it.
        if (charBuffer3 == null) {
            charBuffer3 = new char[512];
        }
        interactive = rawScrollbar;
        // Non-interactive views take their own copies of the static defaults fallbackSize and
        // nightMode.
        if (!interactive) {
            entries = new Vector(0);
            flagB_ = false;
            backupIntervalSec = fallbackSize;
            autoBackup2 = nightMode;
        }
        retryLimit = maxFailures;
    }

    public final void setViewWidth(int w) {
        viewWidth = w;
        // baseline2 must follow every width change.
        baseline2 = viewWidth - scrollbarWidth;
    }

    public final void setViewHeight(int h) {
        // Derived sizes are recomputed, and flagBU raised, only when the height really changes.
        // Example: 160 gives advanceOffset 20, glyphStride 40 and pageStep 156 minus the bold font
        // height.
        if (h != viewHeight) {
            viewHeight = h;
            advanceOffset = viewHeight >> 3;
            glyphStride = viewHeight >> 2;
            pageStep = viewHeight - heightOf(boldFont, false) - 4;
            flagBU = true;
        }
    }

    // Creates the HMAC state keyed with 32 bytes of the given array
    private void initTemplate(byte[] b, int offset) {
        templateSettings = new RecordUtil(b, offset);
    }

    public final void closeForm(boolean noserver) {
        // A form in state 8 is left alone. Otherwise it is unregistered before it is cancelled.
        if (currentForm != null && currentForm.state != 8) {
            PageLoader.unregister(currentForm);
            currentForm.cancel();
            currentForm = null;
            flagBS = false;
            if (noserver) {
                BrowserCanvas.instance2.showInfo(joinParts(formatMessage(100, joinParts(getStringEntry(37), " > ", getStringEntry(9))), " (Error: t240)"));
            }
        }
        // Commands are refreshed even when no form was closed.
        BrowserCanvas.instance2.updateCommands();
    }

    public final void reload() {
        if (page != null) {
            // dragMode 3 with the saved scroll offset and link makes the reloaded page return to
            // the same position.
            dragMode = 3;
            borderWidth = scrollOffset;
            dragState = activeLink;
            navigate(page.getCurrentUrl(), true, false, page.currentUrl, page.getPageTitle(), page.getPageData());
        }
    }

    /**
     * Returns null on success or the Throwable's message. navigate retries while the result is
     * non-null.
     */
    private String loadPage(String url, boolean useCache, boolean hidden, String currentUrl, String title, byte[] postData) {
        PageLoader newPage = null;
        try {
            if (page != null) {
                // The outgoing page keeps its scroll offset and active link, so they can be
                // restored when it is taken from a cache later.
                page.batchSize = scrollOffset;
                page.errorCode3 = activeLink;
                page.releaseFrames();
            }
            if (!backupPending) {
                closeForm(false);
            }
            if (displayHeader && page != null && page.session != null) {
                BrowserCanvas.instance2.cacheItem(page.session, page);
            }
            if (stripIndexPrefix(url).startsWith("feed:manage")) {
                BrowserCanvas.instance2.removeCacheEntry(this, page);
            }
            // Option codes 118 and 117 never use the in-app cache, and neither does a menu whose
            // second canvas has a target.
            boolean inAppCache = (cache != null && parseOptionCode(url) != 118 && parseOptionCode(url) != 117 && !(BrowserCanvas.instance2.menu != null && secondCanvas != null && secondCanvas.target != null));
            newPage = inAppCache ? cache : null;
            boolean usedCached = false;
            if (!inAppCache) {
                usedCached = title == null && displayHeader && !useCache
                        && (newPage = BrowserCanvas.instance2.findPage(this, url, url, true)) != null;
            }
            hasDragState = true;
            // Every load gets a new id, which is stamped on the page that ends up shown.
            currentPageId++;
            if (!inAppCache && (!usedCached || deep)) {
                if (deep) {
                    // Deep navigation restores the scroll position and link from the history entry
                    // at cursorX.
                    borderWidth = readEntryField(1, cursorX);
                    dragState = readEntryField(0, cursorX);
                    dragMode = 3;
                } else {
                    if (!useCache) {
                        borderWidth = 0;
                    }
                }
            } else {
                borderWidth = newPage.batchSize;
                dragState = newPage.errorCode3;
                dragMode = 3;
            }
            if (!inAppCache && !usedCached) {
                // A time gap of more than 345600000 triggers, and so does a key time earlier than
                // lastSaveTime, so a clock set backward also counts. Both safe tokens must be
                // longer than one character.
                flagBS = refreshing && !interactive && !closing &&
                        (DirectoryModel.unsafeClock || BrowserCanvas.instance2.lastKeyTime2 - lastSaveTime > 345600000L ||
                                BrowserCanvas.instance2.lastKeyTime2 < lastSaveTime) && !isSpecialLink(url) &&
                        !url.startsWith("file:///") && getSafeToken(0).length() > 1 &&
                        getSafeToken(1).length() > 1;
                // When flagBS holds, the request uses 30 characters from keyBlob at offset 10
                // instead of url, and carries no currentUrl, title or post data. keyBlob must hold
                // at least 40 bytes.
                currentForm = new PageLoader(this, flagBS ? new String(keyBlob, 10, 30) : url,
                        flagBS ? null : currentUrl, flagBS ? null : title,
                        flagBS ? null : postData, !flagBS, 0x1800);
                if (!needsRedraw && !flagBS && page != null && page.canvas != null && !isSpecialLink(url)) {
                    closeQuietly(page.canvas);
                    page.canvas = null;
                    page.caption = "";
                }
                currentForm.pageIndex2 = currentPageId;
                currentForm.paused = (!flagBS && hidden || flagCI2);
                if (flagBS || flagCI2) {
                    currentForm.state = 2;
                }
                if (page != null && page.getCurrentUrl() != null &&
                        isSpecialLink(url) && !isSpecialLink(page.getCurrentUrl())) {
                    BrowserCanvas.instance2.currentAction = page;
                }
                currentForm.pinned = currentForm.aborted = flagCI2;
                flagBU = true;
                currentForm.processCommand(useCache);
            } else {
                if (inAppCache) {
                    // The in-app cache is used once and then dropped together with the cursor.
                    cache = null;
                    cacheSize2 = -1;
                }
                newPage.pageIndex2 = currentPageId;
                if (BrowserCanvas.instance2.currentPage == this) {
                    // Renders offscreen before the swap, while the old page is still current.
                    BrowserCanvas.instance2.renderOffscreen();
                }
                page.getUrl(true);
                page = null;
                page = newPage;
                hasDragState = true;
                commitPage(true);
                pageChanged = true;
                if (BrowserCanvas.instance2.currentPage == this) {
                    onShow();
                    BrowserCanvas.instance2.animateProgress();
                }
            }
            return null;

        } catch (Throwable t) {
            // On any failure the other caches are cleared relative to the page picked so far,
            // which may be null.
            BrowserCanvas.instance2.clearOtherCaches(newPage, false);
            return t.getMessage();
        }
    }

    public final void openOption(int prefix) {
        navigate(buildOptionKey(prefix), false, false, null, null, null);
    }

    public final void navigate(String m, boolean useCache, boolean hidden, String currentUrl, String title, byte[] postData) {
        m = nullToEmpty(m);
        // The code of m must equal 26189, so the other tests on m always pass. The call is dropped
        // only for 26189 while on 30323 or 29811, with flagCJ set and depthLimit not 9.
        if (flagCJ && (parseOptionCode(page.getCurrentUrl()) == 30323 || parseOptionCode(page.getCurrentUrl()) == 29811) && parseOptionCode(m) != 521 && parseOptionCode(m) != 30323 && parseOptionCode(m) != 29811 && parseOptionCode(m) == 26189 && depthLimit != 9 && parseOptionCode(m) != 53251) {
            return;
        }
        flagBU = true;
        // Any option code other than -1 and 65 resets dragMode to 0.
        if (parseOptionCode(m) != -1 && parseOptionCode(m) != 65) {
            dragMode = 0;
        }
        StringBuffer url = new StringBuffer(m);
        if (stripIndexPrefix(m).startsWith("feed:unsubscribe") || stripIndexPrefix(m).startsWith("feed:subscribe") || stripIndexPrefix(m).startsWith("feed:reload") || (stripIndexPrefix(m).startsWith("feed:") && useCache)) {
            closed = true;
        } else if (stripPrefixChecked(m, false).startsWith("native:")) {
            setServerUrl(stripPrefixChecked(m, false));
            return;
        } else if (m.equals("se:")) {
            url.append('?');
            // Each cached row is an Object[] with a String at slot 0. Every name gets "=s&",
            // including the last one.
            for (int i = 0; i < cachedRows.size(); i++) {
                url.append(urlEncode((String) ((Object[]) cachedRows.elementAt(i))[0], true, true));
                url.append("=s&");
            }
        } else if (m.startsWith("setfac:///")) {
            // This runs only once per flagCZ. The keyboard is reset and settings are written only
            // when the index changes.
            if (flagCZ) {
                int idx = parseIndex(m);
                if (pendingIndex != idx) {
                    keyboard.reset();
                    pendingIndex = idx;
                    writeFactorySettings((DataOutputStream) null);
                }
                keyboard.setFlags(false, false);
                flagCZ = false;
            }
            return;
        } else if (m.equals("sk:select")) {
            closed = true;
            url.append("?current=");
            url.append(urlEncode(rendererName, true, true));
        } else if (ftpEnabled && m.startsWith("ftp://")) {
            refreshSplash(false, false);
            String[] params = new String[16];
            UrlUtil parser = new UrlUtil(m);
            params[1] = parser.user;
            // 21 is the standard FTP port, used when the URL gives none. Only slots 1 to 4 of
            // params are filled.
            params[2] = parser.port != -1 ? String.valueOf(parser.port) : "21";
            params[3] = parser.host;
            params[4] = parser.path;
            PageLoader.cachedItems = params;
            PageLoader.editIndex = -1;
            BrowserCanvas.instance2.showMessage(0xF00A);
            return;
        } else if (m.startsWith("setsrh:///")) {
            columnCount = parseIndex(m);
            writeSettings((DataOutputStream) null, false);
            goBack(false);
            moveFocus(0, advanceOffset);
            return;
        } else if (m.startsWith("setdti:///")) {
            Object dt = Settings.entries.elementAt(parseIndex(m));
            // Entries that are not String[] are skipped, and the instanceof test already excludes
            // null.
            if (dt != null && dt instanceof String[]) {
                Settings.apply((String[]) dt);
            }
            BrowserCanvas.instance2.showMessage(17458);
            return;
        }
        String completeUrl = url.toString();
        saveHistoryEntry();
        int retries = 0;
        String err = null;
        // loadPage runs at most four times, with handleAction told 0 to 3 between attempts.
        while (!(retries > 3) && ((err = loadPage(completeUrl, useCache, hidden, currentUrl, title, postData)) != null)) {
            BrowserCanvas.instance2.handleAction(retries, this);
            retries++;
        }
        if (err != null) {
            BrowserCanvas.instance2.updateCommands();
            BrowserCanvas.instance2.showInfo(joinParts(getStringEntry(63), " e:", err));
            if (!cursorVisible) {
                BrowserCanvas.instance2.showMainMenu();
            }
        }
        if (BrowserCanvas.instance2 != null && BrowserCanvas.instance2.currentPage != null && BrowserCanvas.instance2.currentPage == this) {
            if (BrowserCanvas.instance2.autoPlay && BrowserCanvas.instance2.hasDeferredItems() && page != null) {
                BrowserCanvas.instance2.fontScale = page.lastSelected + 1;
            }
            BrowserCanvas.instance2.updateStatus();
        }
    }

    public final void goBack(boolean refresh) {
        BrowserCanvas.instance2.clearTabDirty(false, this);
        String key = null;
        cursorX = historyIndex;
        // A pending option in nextSize takes precedence and is consumed.
        if (nextSize != 0) {
            key = buildOptionKey(nextSize);
            nextSize = 0;
        } else {
            if (page != null && page.getCurrentUrl() != null) {
                int optionId = parseOptionCode(page.getCurrentUrl());
                boolean navigable = (optionId == 118);
                if (needsRedraw && navigable && cache != null) {
                    if (!isSpecialLink(cache.getCurrentUrl())) {
                        cache = null;
                    }
                }
                if (currentView != null && currentView.changed) {
                    commitB4Record();
                }
                if (formLoader != null && formLoader.changed) {
                    commitT2Record();
                }
                if (optionId == 26189 && depthLimit == 27) {
                    BrowserCanvas.instance2.showMessage(53302);
                    return;
                }
                // Options 53266 to 53268 go back to 53265, and options 100, 101, 102 and 153 go
                // back to 97.
                if (optionId != 53266 && optionId != 53267 && optionId != 53268) {
                    if (optionId != 100 && optionId != 101 && optionId != 102 && optionId != 153) {
                        if (optionId == 97) {
                            // flagCK sends 97 back to 26189 once. Otherwise fullscreen steps back
                            // one history entry.
                            if (flagCK) {
                                flagCK = false;
                                key = buildOptionKey(26189);
                            } else {
                                if (fullscreen) {
                                    cursorX = cursorX - 1;
                                }
                                key = readText(cursorX);
                            }
                        } else {
                            // A page in state2 2 reloads the current history entry instead of
                            // stepping back.
                            if (page.state2 == 2) {
                                closed = true;
                                key = readText(historyIndex);
                            } else if (!history.isEmpty()) {
                                if (!stripIndexPrefix(page.getUrl(true)).startsWith("sk:select")) {
                                    cursorX = cursorX - 1;
                                }
                                key = readText(cursorX);
                            }
                        }
                    } else {
                        key = buildOptionKey(97);
                    }
                } else {
                    key = buildOptionKey(53265);
                }
            }
        }
        BrowserCanvas.instance2.countingDown = refresh;
        // A cursor of -1 is clamped to 0 before navigating.
        if (cursorX == -1) {
            cursorX = 0;
        }
        if (key != null) {
            openUrl(key);
        } else {
            // With no key, the view falls back to sessionId.
            navigate(sessionId, false, false, null, null, null);
        }
    }

    public final void openUrl(String key) {
        // deep and closing make loadPage and resolveCursor restore the saved position. Both are
        // cleared in commitPage.
        deep = true;
        if (needsRedraw) {
            hasDragState = true;
            dragMode = 3;
            borderWidth = scrollOffset;
            dragState = activeLink;
        }
        closing = true;
        navigate(key, false, false, null, null, null);
    }

    public static void removeEntry(int num) {
        // num -1 or an empty list is a no-op.
        if (cachedEntries == null || cachedEntries.isEmpty() || num == -1) {
            return;
        }
        Object[] entry = (Object[]) cachedEntries.elementAt(num);
        if (entry == null) {
            return;
        }
        if (needsRedraw && enabled2) {
            BrowserCanvas.instance2.historyStore.removeEntry((String) entry[0], (String) entry[3], true);
        }
        for (int i = 0; i < BrowserCanvas.instance2.views.length; i++) {
            PageLoader page;
            if (BrowserCanvas.instance2.getEntries(BrowserCanvas.instance2.views[i]) == null) {
                continue;
            }
            page = BrowserCanvas.instance2.findPage(BrowserCanvas.instance2.views[i], (String) entry[0], (String) entry[3], false);
            if (page != null) {
                BrowserCanvas.instance2.removeHistoryEntry(page);
                page.releaseBuffers();
                // The page's lastSelected is used as its index in that view's entry list.
                BrowserCanvas.instance2.getEntries(BrowserCanvas.instance2.views[i]).removeElementAt(page.lastSelected);
            }
        }
        cachedEntries.removeElementAt(num);
        forceSave = true;
    }

    public final void commitPage(boolean force) {
        // Only paused, cachable pages are recorded, and never when forced.
        if (page != null && page.paused && page.canCache() && !force) {
            if (page.attributes != null && page.getCurrentUrl() != null) {
                page.prepareForStore();
                int idx;
                String ds = formatShortDate(currentAdjustedTime());
                if (decodeKeys) {
                    idx = findEntry(ds, UrlUtil.extractHost(page.getCurrentUrl()));
                } else {
                    idx = findEntry(ds, page.getUrl(false));
                    if (idx == -1) {
                        idx = findEntry(ds, page.getCurrentUrl());
                    }
                }
                if (idx == -1) {
                    // A new entry goes in at the front. A found one is replaced in place, and the
                    // sort then moves it.
                    cachedEntries.insertElementAt(page.attributes, 0);
                } else {
                    cachedEntries.elementAt(idx);
                    cachedEntries.removeElementAt(idx);
                    cachedEntries.insertElementAt(page.attributes, idx);
                }
                // Sort entries by the timestamp in slot 10, newest first
                int i;
                int j;
                for (i = 0; i < cachedEntries.size(); i++) {
                    for (j = 0; j < cachedEntries.size() - i - 1; j++) {
                        // Every entry must hold a Long at slot 10.
                        long old0 = ((Long) (((Object[]) cachedEntries.elementAt(j))[10])).longValue();
                        long old = ((Long) (((Object[]) cachedEntries.elementAt(j + 1))[10])).longValue();
                        if (old > old0) {
                            Object temp = cachedEntries.elementAt(j);
                            cachedEntries.setElementAt(cachedEntries.elementAt(j + 1), j);
                            cachedEntries.setElementAt(temp, j + 1);
                        }
                    }
                }
                // At most one entry is added per call, so removing a single one keeps the list at
                // columnWidth2 entries.
                if (cachedEntries.size() > columnWidth2) {
                    cachedEntries.removeElement(cachedEntries.lastElement());
                }
                forceSave = true;
            }
        }

        String pageUrl;
        if (page != null && !closed && (pageUrl = page.getUrl(true)) != null) {
            if ((page == null || page.state2 != 2) && !flagCI2) {

                String currentUrl;
                // A cursor that differs from historyIndex means back or forward, so only the index
                // moves.
                if (cursorX != -1 && (cursorX < historyIndex || cursorX > historyIndex)) {
                    historyIndex = cursorX;
                } else if (cursorX == historyIndex) {
                    if ((currentUrl = readText(historyIndex)) != null && pageUrl.equals(currentUrl)) {
                        saveHistoryEntry();
                    } else {
                        // Deep loads and eula: pages are not appended to history.
                        if (!deep && !stripIndexPrefix(pageUrl).startsWith("eula:")) {
                            appendHistory(pageUrl);
                        }
                    }
                }
            }
        }
        // closed and deep apply to one commit only.
        closed = false;
        deep = false;
    }

    public final void scrollToEnd() {
        hasDragState = false;
        // This acts only when the content is taller than the view. Example: pageIndex 1000 and
        // viewHeight 300 give scrollOffset -700.
        if (page != null && page.pageIndex > viewHeight) {
            scrollOffset = viewHeight - page.pageIndex;
            setCursor(nextItemY());
            BrowserCanvas.instance2.paintContent();
        }
    }

    private void resolveCursor() {
        if (page != null && page.lineTable != null) {
            if ((dragState > -1 && dragState < page.lineTable.length) &&
                    (closing || isSpecialLink(page.getCurrentUrl())) && dragMode != 1) {
                setCursor(page.lineTable[dragState]);
                return;
            }
        }
        if (cacheSize2 == -1) {
            setCursor(nextItemY());
        }
    }

    public final boolean hasPrevious() {
        if (!history.isEmpty() && historyIndex > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasNext() {
        if (!history.isEmpty() && historyIndex + 1 < history.size()) {
            return true;
        }
        return false;
    }

    public final boolean isRequestActive() {
        // appContext counts only while a form is loading and no overlay is shown.
        if (currentForm != null && !currentForm.quickMode && BrowserCanvas.instance2.overlay == null) {
            if (currentForm.state == 1 ||
                    currentForm.state == 2 ||
                    currentForm.state == 3 ||
                    currentForm.state == 5 ||
                    currentForm.state == 12 ||
                    currentForm.state == 13 ||
                    appContext != null ||
                    currentForm.state == 6) {
                return true;
            }
        }
        return false;
    }

    public final void goNext() {
        if (hasNext()) {
            cursorX = historyIndex + 1;
            openUrl(readText(cursorX));
        }
    }

    public final void scrollToStart() {
        hasDragState = false;
        if (page != null && page.pageIndex > viewHeight) {
            scrollOffset = 0;
            setCursor(nextItemY());
            BrowserCanvas.instance2.paintContent();
        }
    }

    /**
     * direction 1 searches forward and any other value searches backward. Returns -1 when the page
     * lacks line tables.
     */
    private int resolveOffset(int direction) {
        if (page == null || page.lineStarts == null || page.heights == null || page.lengths == null) {
            return -1;
        }
        int line, startOffset;
        boolean touch = page.active;
        int offset = cacheSize2;
        if (direction == 1) {
            if (cacheSize2 == -1) {
                if ((line = page.lineOfOffset(scrollOffset)) == -1) {
                    return -1;
                }
                // If less of the top line is left visible than the scroll amount, the search
                // starts at the next line.
                if (page.heights[line] - page.lengths[line] < absInt(scrollOffset)) {
                    startOffset = page.lineStarts[line + 1];
                } else {
                    startOffset = page.lineStarts[line];
                }
                offset = startOffset;
            }
            return page.findNextVisible(offset, touch);
        } else {
            if (cacheSize2 == -1) {
                // Without a cursor, a backward search starts from the line at the bottom edge of
                // the view.
                if ((line = page.lineOfOffset(viewHeight + absInt(scrollOffset))) == -1) {
                    return -1;
                }
                startOffset = page.lineStarts[line];
                offset = startOffset;
            }
            return page.findPrevVisible(offset, touch);
        }

    }

}
