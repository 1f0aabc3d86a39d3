import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The request and the loaded document of one tab.
 * <p>
 * A load sends the request on a MultiplexStream channel to the server and reads the reply through
 * a PageReader into a reader RecordUtil, whose tokens attachView turns into the document the view
 * draws: rawData (the item bytes), one row table (lineStarts, lineHeights, lineBottoms), one table of the
 * focusable items (links and form fields: linkStarts, linkEnds, linkFirstLines, linkLastLines), the form fields
 * (entries), the styles (fonts, colors) and the images.
 * <p>
 * The static part keeps the stored lists (load, save) and the URL helpers.
 */
public final class PageLoader implements Runnable {
    // the shared request buffer of an enciphered connection
    public static ByteBuffer sharedBuffer = new ByteBuffer();
    public static PageCache cache;
    public static boolean cancelRequested;
    public static boolean debugFlag;
    public static boolean settingsChanged;
    public static int pendingIndex = -1;
    public static String pendingUrl;
    public static byte[] pendingData;
    public static String[] editedAccount;
    public static int editIndex = -1;
    // loads started and not yet finished or unregistered
    private static final Vector running = new Vector(2);

    // the request
    public RecordUtil view;
    private String requestUrl;
    public String referrer;
    private String query;
    private byte[] postData;
    public byte[] requestData;
    private MultiplexStream connection;
    // the reply as received, kept when the load mirrors it
    public ByteBuffer contentBuffer;
    public OutputStream replyCopy;
    public String caption;
    // 1 connecting, 5 waiting for the reply, 6 reading it, 8 done
    public int state;
    public int historyMode;
    public int pageId;
    public boolean cancelled;
    public boolean hasError;
    public boolean aborted;
    public boolean pinned;
    public boolean paused;
    public boolean quickMode;
    public boolean direct;
    // a transfer of known size; -1 while the size is unknown
    public int totalLength = -1;
    public int receivedLength = -1;
    private int expectedSize;

    // the document
    public byte[] rawData;
    public boolean compact;
    public MenuItem[] entries;
    public String[] formValues;
    public Font[] fonts;
    public int[] colors;
    public Image[] images;
    public int imageCount;
    // per image id the offset of its data length in rawData, 0 for none
    private int[] imageStarts;
    public String pageTitle;
    public String baseUrl;
    public boolean errorPage;
    public boolean complete;
    public boolean hasForm;
    public Object[] attributes;
    // rows: start offset, height, bottom (visible rows only) and left indent; lineCount rows
    // hold the content and one more row of height 0 holds the end item
    public int[] lineStarts;
    public int[] lineHeights;
    public int[] lineBottoms;
    public int[] lineIndents;
    public int lineCount;
    public int contentHeight;
    private boolean[] hiddenRows;
    // focusable items: start offset, end offset, first and last row
    public int[] linkStarts;
    public int[] linkEnds;
    public int[] linkFirstLines;
    public int[] linkLastLines;
    // fold ranges: count, state and first and last row of each
    public int foldCount;
    public boolean[] selected;
    public boolean[] flags2;
    public int[] foldFirstLines;
    public int[] foldLastLines;
    // offset of the first row shown
    public int startOffset;
    public int focusIndex;
    public int savedScroll;
    public int savedLink = -1;
    public String platformUrl;

    // page properties kept for the view, the canvas and the saved-page lists
    public boolean active;
    public boolean active2;
    public boolean atRoot;
    public boolean wrapped;
    public boolean bold;
    public boolean bold2;
    public boolean busy;
    public boolean cached;
    public boolean callPending;
    public boolean cancelled2;
    public boolean clearKeys;
    public boolean closed;
    public boolean deleted;
    public boolean flushed;
    public boolean forceDisplay;
    // the status line of the focused item: shown even when suppressStatus, read as a flag
    public boolean forceStatus;
    public boolean progressPage;
    public boolean fromSnapshot;
    public boolean systemFont;
    public boolean hasAddressField;
    public boolean hasHotspots;
    // the focused item's text starts with its number and a NUL
    public boolean hasItemNumber;
    public boolean hasPendingImage;
    public boolean hasTextA;
    public boolean hasTextB;
    public boolean hasTextC;
    public boolean hasTextD;
    public boolean hasValue;
    public boolean highlightMatches;
    public boolean inList;
    public boolean inRun;
    public boolean initialized;
    public boolean invertColors;
    public boolean isBookmarkPage;
    public boolean isColorPage;
    public boolean isDataList;
    public boolean isDialog;
    public boolean isForm;
    public boolean isItemList;
    public boolean isKeyboard;
    public boolean isMedia;
    public boolean isRemote;
    public boolean isSecure;
    public boolean isSelectable;
    public boolean keepAlive;
    // the title line is not taken from the focused item
    public boolean keepTitle;
    public boolean loading;
    public boolean localBrowse;
    public boolean needsReload;
    public boolean offline;
    public boolean readOnly;
    public boolean remoteBrowse;
    public boolean restoring;
    public boolean secure;
    public boolean suppressStatus;
    public boolean textOnly;
    public int actionCode;
    public int backColor;
    public int foreColor;
    public int layoutHeight;
    public int nextPageNumber;
    public int prevPageNumber;
    public int pageStart;
    public int pageEnd;
    public int savedIndex = -1;
    public long savedTime;
    public String linkId;
    public String pluginData;
    public String dataSource;
    public String sourceUrl;
    public String contentType;
    public String encoding;
    public String cookies;
    public Object extraData;
    public Object cachedData;
    public byte[] resources;
    public String[] resourceKeys;
    public int[] resourceOffsets;
    public int[] resourceLengths;
    public UrlUtil[] fileUrls;
    public Image iconImage;
    public Image logo;
    public Image rawImage;
    public CommandButton leftCommand;
    public CommandButton rightCommand;

    // layout state while attachView builds the document
    private ByteBuffer out;
    private DataOutputStream data;
    private int[] starts;
    private int[] sizes;
    private int rows;
    private int rowX;
    private int rowHeight;
    private int rowItems;
    private int style;
    private int lineWidth;
    // the widest row laid out
    private int contentWidth;
    // the last text laid out, the label of the field that follows it
    private String fieldLabel;

    /**
     * mirror keeps a copy of the reply in contentBuffer. The flags argument carries nothing the
     * request or the document uses.
     */
    public PageLoader(RecordUtil view, String url, String referrer, String query, byte[] postData, boolean mirror, int flags) {
        this.view = view;
        this.requestUrl = url;
        this.referrer = referrer;
        this.query = query;
        this.postData = postData;
        if (mirror) {
            contentBuffer = new ByteBuffer();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stored lists: an int count, then per element a tag byte and its value

    /**
     * Reads a list from in, or else from record 1 of store name when stored is set, or else from
     * the resource defaultsId. Null when there is no such record or it cannot be read.
     */
    public static Vector load(DataInputStream in, boolean stored, String name, int defaultsId) {
        DataInputStream source = in;
        try {
            if (source == null) {
                if (stored) {
                    byte[] record = RecordUtil.readRecordStore(name);
                    if (record == null) {
                        return null;
                    }
                    source = new DataInputStream(new ByteArrayInputStream(record));
                } else {
                    source = RecordUtil.openStream(defaultsId);
                }
            }
            int count = source.readInt();
            Vector list = new Vector(count);
            for (int i = 0; i < count; i++) {
                list.addElement(readElement(source));
            }
            return list;
        } catch (Exception e) {
            return null;
        } finally {
            if (in == null && source != null) {
                RecordUtil.closeQuietly(source);
            }
        }
    }

    /** Writes list to out, or, without out, as record 1 of store name. A null list has no elements. */
    public static boolean save(DataOutputStream out, String name, Vector list) {
        try {
            ByteBuffer record = null;
            DataOutputStream target = out;
            if (target == null) {
                target = new DataOutputStream(record = new ByteBuffer(256));
            }
            int count = list != null ? list.size() : 0;
            target.writeInt(count);
            for (int i = 0; i < count; i++) {
                writeElement(target, list.elementAt(i));
            }
            if (record != null) {
                return RecordUtil.saveRecordStore(name, record.toByteArray());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // tags: 0 null, 1 String, 2 Integer, 3 int[], 4 Byte, 5 Long, 6 byte[], 7 Object[]
    private static Object readElement(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return in.readUTF();
            case 2:
                return new Integer(in.readInt());
            case 3: {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                return ints;
            }
            case 4:
                return new Byte(in.readByte());
            case 5:
                return new Long(in.readLong());
            case 6: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case 7: {
                Object[] values = new Object[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = readElement(in);
                }
                return values;
            }
            default:
                throw new IOException("list tag " + tag);
        }
    }

    // Values of other types (images and the like) are kept as null.
    private static void writeElement(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeByte(1);
            out.writeUTF((String) value);
        } else if (value instanceof Integer) {
            out.writeByte(2);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof int[]) {
            int[] ints = (int[]) value;
            out.writeByte(3);
            out.writeInt(ints.length);
            for (int i = 0; i < ints.length; i++) {
                out.writeInt(ints[i]);
            }
        } else if (value instanceof Byte) {
            out.writeByte(4);
            out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Long) {
            out.writeByte(5);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            out.writeByte(6);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            out.writeByte(7);
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                writeElement(out, values[i]);
            }
        } else {
            out.writeByte(0);
        }
    }

    /** The type of a bookmark-list entry, kept as a Byte in slot 3. */
    public static int getType(Object[] entry) {
        return ((Byte) entry[3]).byteValue();
    }

    public static boolean matchesType(Object[] entry, int type) {
        return getType(entry) == type;
    }

    // ---------------------------------------------------------------------------------------
    // URL helpers

    /** url with query appended as its query string. */
    public static String resolveUrl(String url, String query) {
        if (query == null || query.length() == 0) {
            return url;
        }
        return RecordUtil.joinParts(url, url.indexOf('?') < 0 ? "?" : "&", query);
    }

    /** The value of parameter name in the query string of url (or in url itself), or null. */
    public static String getParam(String url, String name) {
        int at = url.indexOf('?') + 1;
        while (at < url.length()) {
            int end = url.indexOf('&', at);
            if (end < 0) {
                end = url.length();
            }
            int equals = at + name.length();
            if (url.startsWith(name, at) && (equals == end || url.charAt(equals) == '=')) {
                return equals == end ? "" : url.substring(equals + 1, end);
            }
            at = end + 1;
        }
        return null;
    }

    /** url without parameter name. */
    public static String stripParam(String url, String name) {
        int at = url.indexOf('?') + 1;
        StringBuffer result = new StringBuffer(url.length());
        result.append(url.substring(0, at));
        boolean first = true;
        while (at < url.length()) {
            int end = url.indexOf('&', at);
            if (end < 0) {
                end = url.length();
            }
            int equals = at + name.length();
            if (!url.startsWith(name, at) || equals != end && url.charAt(equals) != '=') {
                if (!first) {
                    result.append('&');
                }
                result.append(url.substring(at, end));
                first = false;
            }
            at = end + 1;
        }
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    /**
     * Starts loading the request in its own thread; the document replaces the view's page when read.
     * An option page is written in memory, so it is built at once: the view has its page when the
     * caller goes on (a new view, as handleCommand makes for 53265 or createTab, is used right away).
     */
    public final void startLoad(boolean useCache) {
        // The request has no cache control, so a reload sends the same request as a first load.
        synchronized (running) {
            running.addElement(this);
        }
        if (RecordUtil.optionCode(requestUrl) != -1) {
            run();
            return;
        }
        RecordUtil.startThread(this);
    }

    public final void run() {
        RecordUtil reader = null;
        try {
            if (state == 0) {
                state = 1;
            }
            // the soft keys of a load (Stop): loadPage's cancelLoad chose them before this load was set
            BrowserCanvas.instance2.updateCommands();
            BrowserCanvas.instance2.refreshBottomBar();
            if (RecordUtil.optionCode(requestUrl) != -1 || requestUrl.startsWith("se:")) {
                // option pages (and the search engines, "se:") are built here, in the format of a server reply
                byte[] reply = OptionPage.build(this, requestUrl, query);
                if (reply == null) {
                    // an action, done: the page it opened, if any, came with a load of its own
                    if (view.currentLoad == this) {
                        view.currentLoad = null;
                        BrowserCanvas.instance2.updateCommands();
                    }
                    return;
                }
                reader = new RecordUtil(new PageReader(this, new ByteArrayInputStream(reply), contentBuffer != null, false), this);
            } else {
                reader = open(requestUrl, view.viewWidth, view.viewHeight, contentBuffer != null, RecordUtil.defaultServerUrl);
            }
            attachView(reader, true, true);
        } catch (Throwable t) {
            state = 0;
            if (!cancelled && !hasError && view.currentLoad == this) {
                view.currentLoad = null;
                BrowserCanvas.instance2.showInfo(RecordUtil.joinParts(RecordUtil.getStringEntry(63), " e:", t.toString()));
                BrowserCanvas.instance2.updateCommands();
            }
        } finally {
            if (reader != null) {
                RecordUtil.closeQuietly(reader.input);
            }
            close();
            unregister(this);
        }
    }

    /**
     * Sends the request for url (with this loader's referrer, query and post data and the view
     * size given) to serverUrl and returns the reader of the reply, its format version read.
     */
    public final RecordUtil open(String url, int width, int height, boolean mirror, String serverUrl) throws IOException {
        if (url.startsWith("file:///") && postData == null) {
            // a file of the phone (the file panel's storage): the server lays out the bytes sent with its address
            FileAccess file = RecordUtil.ensureController(null);
            file.setPath(url.substring(8));
            postData = file.readBytes();
            file.close();
            if (RecordUtil.toLowerString(url).endsWith(".oms")) {
                // a page saved by the file panel (mode 5) holds the reply as it came: read again here
                ByteArrayInputStream saved = new ByteArrayInputStream(postData);
                postData = null;
                return new RecordUtil(new PageReader(this, saved, mirror, false), this);
            }
        }
        ByteBuffer request = new ByteBuffer(256);
        DataOutputStream out = new DataOutputStream(request);
        out.writeUTF(url);
        out.writeUTF(referrer != null ? referrer : "");
        out.writeUTF(query != null ? query : "");
        if (postData == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(postData.length);
            out.write(postData);
        }
        out.writeShort(width);
        out.writeShort(height);
        requestData = request.toByteArray();
        connection = new MultiplexStream();
        connection.send(requestData, serverUrl, this, mirror, false);
        if (state < 5) {
            state = 5;
        }
        return new RecordUtil(new PageReader(this, connection, mirror, false), this);
    }

    public final void close() {
        MultiplexStream channel = connection;
        connection = null;
        if (channel != null) {
            channel.close();
        }
    }

    public final void cancel() {
        cancelled = true;
        close();
    }

    public final boolean isFinished() {
        return complete;
    }

    public static void unregister(PageLoader loader) {
        synchronized (running) {
            running.removeElement(loader);
        }
    }

    /** Cancels every running load and drops the server connection. */
    public static void closeShared() {
        synchronized (running) {
            for (int i = 0; i < running.size(); i++) {
                ((PageLoader) running.elementAt(i)).cancel();
            }
            running.removeAllElements();
        }
        MultiplexStream.release();
    }

    /** The request filter of MultiplexStream keeps no state: requests go out unchanged. */
    public final void resetState() {
    }

    /** Writes data[from..to) to out (only counts it when out is null); returns the count. */
    public final int writeFiltered(OutputStream out, byte[] data, int from, int to) throws IOException {
        if (out != null) {
            out.write(data, from, to - from);
        }
        return to - from;
    }

    /**
     * Sends what an enciphered connection buffered: chunks of u2 length n, then the n bytes and
     * the MAC over the length and the bytes, both enciphered with the session's client cipher.
     */
    public static void writeChunks(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            int n = length < 4096 ? length : 4096;
            byte[] chunk = new byte[n + 34];
            chunk[0] = (byte) (n >> 8);
            chunk[1] = (byte) n;
            System.arraycopy(data, offset, chunk, 2, n);
            RecordUtil.sendMac.updateMac(chunk, 0, n + 2);
            RecordUtil.sendMac.finishMac(chunk, n + 2);
            RecordUtil.sendCipher.applyKeystream(chunk, 2, n + 32);
            RecordUtil.sessionOutput.write(chunk);
            offset += n;
            length -= n;
        }
    }

    /** Bytes of the reply announced by its header (0 until the header is read). */
    public final int getExpectedSize() {
        return expectedSize;
    }

    public final int getBytesRead() {
        MultiplexStream channel = connection;
        return channel != null ? channel.bytesRead : 0;
    }

    /** Drops the reply copy and what is kept for the saved-page lists, and the decoded images. */
    public final void releaseBuffers() {
        contentBuffer = null;
        cachedData = null;
        releaseFrames();
    }

    /** Drops the decoded images; getImage decodes them again from rawData when drawn. */
    public final void releaseFrames() {
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
    }

    public final void setStatus(int status) {
        state = status;
    }

    /** Sets the scroll position the view returns to when it shows this page again. */
    public final void setScrollPosition(int position) {
        savedScroll = -position;
    }

    /**
     * Only pages that arrived without error and without post data are kept in the visit list;
     * the client's own pages are no visits.
     */
    public final boolean canCache() {
        return !errorPage && postData == null && !isSpecialUrl();
    }

    /** Stamps the visit list entry with the time of the visit. */
    public final void prepareForStore() {
        attributes[10] = new Long(System.currentTimeMillis());
    }

    // ---------------------------------------------------------------------------------------
    // Addresses

    /** The address as requested. */
    public final String getRequestUrl() {
        return requestUrl;
    }

    /**
     * With request set, the address as requested with its query, which requests the page again;
     * otherwise the address the server reports for the page, or the requested one.
     */
    public final String getUrl(boolean request) {
        if (request) {
            return resolveUrl(requestUrl, query);
        }
        return baseUrl != null && baseUrl.length() != 0 ? baseUrl : requestUrl;
    }

    public final String getDisplayUrl() {
        return RecordUtil.stripPrefix(getUrl(false));
    }

    /** The page title, or without one the address when withUrl is set. */
    public final String getLabel(boolean withUrl) {
        if (pageTitle != null && pageTitle.length() != 0) {
            return pageTitle;
        }
        return withUrl ? getDisplayUrl() : "";
    }

    public final String getQuery() {
        return query;
    }

    public final byte[] getPostData() {
        return postData;
    }

    public final boolean isSpecialUrl() {
        return RecordUtil.isSpecialLink(requestUrl);
    }

    // ---------------------------------------------------------------------------------------
    // Reading the reply

    /**
     * Reads the reply from reader (its format version already read) and builds the document;
     * complete marks the page complete once the end item is read, and show makes it the page of
     * its view.
     */
    public final void attachView(RecordUtil reader, boolean show, boolean complete) throws IOException {
        reader.readHeader();
        expectedSize = reader.baselineIndex;
        errorPage = reader.hash6 == 0 || reader.hash6 >= 400;
        state = 6;
        Font[] styles = new Font[reader.hash5 > 0 ? reader.hash5 : 1];
        styles[0] = Font.getDefaultFont();
        fonts = styles;
        colors = new int[styles.length];
        int styleCount = 0;
        Vector fields = new Vector(reader.glyphCount);
        Vector items = new Vector(reader.byteCount + reader.glyphCount);
        int[] link = null;
        int[] imageAt = new int[reader.bufferUsed];
        String target = null;
        int form = 0;
        lineWidth = view.viewWidth - RecordUtil.scrollbarWidth - 4;
        out = new ByteBuffer(expectedSize > 0 ? expectedSize : 1024);
        data = new DataOutputStream(out);
        starts = new int[32];
        sizes = new int[32];
        rows = 0;
        style = 0;
        contentWidth = 0;
        startRow();
        reader.hasFocus = true;
        while (reader.hasFocus) {
            if (cancelled || hasError) {
                throw new IOException("cancelled");
            }
            reader.readToken();
            int type = reader.cursorX;
            switch (type) {
                case 'N':
                    pageTitle = reader.text;
                    break;
                case 'A':
                    baseUrl = reader.lastMessage;
                    break;
                case 'S':
                    // style bits 1 bold, 2 italic, 4 underlined, and the size bits 8 small, 16 large
                    if (styleCount == fonts.length) {
                        Font[] moreFonts = new Font[styleCount + 4];
                        int[] moreColors = new int[styleCount + 4];
                        System.arraycopy(fonts, 0, moreFonts, 0, styleCount);
                        System.arraycopy(colors, 0, moreColors, 0, styleCount);
                        fonts = moreFonts;
                        colors = moreColors;
                    }
                    fonts[styleCount] = Font.getFont(Font.FACE_PROPORTIONAL, reader.advanceOffset & 7, reader.advanceOffset & 24);
                    colors[styleCount++] = reader.viewWidth;
                    break;
                case 'Y':
                    style = reader.focusOffset;
                    data.writeByte('Y');
                    data.writeByte(style);
                    break;
                case 'y':
                    style = reader.focusOffset;
                    data.writeByte('y');
                    data.writeShort(style);
                    break;
                case 8:
                case 9:
                case 'T':
                    text(type, reader.charBuffer2, reader.pageStep);
                    fieldLabel = new String(reader.charBuffer2, 0, reader.pageStep).trim();
                    break;
                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    if (link != null) {
                        link[1] = out.size();
                        link[3] = rows;
                    }
                    link = new int[]{out.size(), 0, rows, rows};
                    items.addElement(link);
                    writeChars(type, reader.charBuffer2, 0, reader.pageStep, -1);
                    break;
                case 'E':
                    data.writeByte('E');
                    if (link != null) {
                        link[1] = out.size();
                        link[3] = rows;
                        link = null;
                    }
                    break;
                case 'B':
                    data.writeByte('B');
                    endRow();
                    startRow();
                    break;
                case 'R':
                    // a rule takes a row of its own
                    if (rowItems > 0) {
                        endRow();
                        startRow();
                    }
                    place(0, 3);
                    data.writeByte('R');
                    data.writeInt(reader.historyIndex);
                    break;
                case 'D':
                    data.writeByte('D');
                    data.writeInt(reader.historyIndex);
                    break;
                case 'z':
                    data.writeByte('z');
                    data.writeShort(reader.historyIndex);
                    rowX += reader.historyIndex;
                    break;
                case 12:
                    data.writeByte(12);
                    data.writeInt(reader.focusOffset);
                    break;
                case 'J':
                    place(reader.historyIndex, reader.cacheCursor);
                    data.writeByte('J');
                    data.writeShort(reader.historyIndex);
                    data.writeShort(reader.cacheCursor);
                    break;
                case 'I':
                case 'K': {
                    // width, height, image id, and for 'I' the flags (compact: a text instead)
                    // and then the image data, read here
                    int id = reader.focusOffset;
                    place(reader.historyIndex, reader.cacheCursor);
                    data.writeByte(type);
                    data.writeShort(reader.historyIndex);
                    data.writeShort(reader.cacheCursor);
                    data.writeShort(id);
                    data.writeByte(type == 'I' && !compact ? reader.pageStep : 0);
                    if (type == 'I') {
                        if (compact) {
                            writeChars(-1, reader.charBuffer2, 0, reader.pageStep, -1);
                        }
                        byte[] image = new byte[reader.input.readInt()];
                        reader.input.readFully(image);
                        if (id >= imageAt.length) {
                            int[] more = new int[id + 1];
                            System.arraycopy(imageAt, 0, more, 0, imageAt.length);
                            imageAt = more;
                        }
                        imageAt[id] = out.size();
                        data.writeInt(image.length);
                        data.write(image);
                    }
                    break;
                }
                case 'M': {
                    // a sound: its type and address, then its data; the view's player waits for task 41
                    // and is the focused media item, which the right soft key stops
                    byte[] sound = new byte[reader.input.readInt()];
                    reader.input.readFully(sound);
                    MediaManager.current = new MediaPlayer(this, sound, reader.lastMessage);
                    MediaManager.current.address = reader.text;
                    leftCommand = BrowserCanvas.commands[0];
                    rightCommand = BrowserCanvas.commands[42];
                    isMedia = true;
                    break;
                }
                case 'F':
                    target = reader.text;
                    form = reader.historyIndex;
                    writeChars('F', target.toCharArray(), 0, target.length(), -1);
                    data.writeByte(form);
                    break;
                case 'x':
                    addField('x', new MenuItem(120, reader.text, reader.lastMessage, target, form, lineWidth, reader.historyIndex), fields, items);
                    break;
                case 'p':
                    // TextField.PASSWORD
                    addField('p', new MenuItem(112, reader.text, reader.lastMessage, target, form, lineWidth, 65536), fields, items);
                    break;
                case 'h':
                case 'u':
                case '%':
                case 'i':
                    addField(type, new MenuItem(type, reader.text, reader.lastMessage, target, form, lineWidth, 0), fields, items);
                    break;
                case 'U':
                    addField('U', new MenuItem(85, reader.text, "", target, form, lineWidth, 0), fields, items);
                    break;
                case 'c':
                case 'r':
                    addField(type, new MenuItem(type, reader.text, reader.lastMessage, target, reader.ignoreCase, form, lineWidth, reader.historyIndex), fields, items);
                    break;
                case 's': {
                    // the options follow as 'o' tokens
                    int count = reader.historyIndex;
                    MenuItem select = new MenuItem(115, reader.text, null, target, form, lineWidth, false, count);
                    for (int i = 0; i < count; i++) {
                        reader.readToken();
                        if (reader.cursorX != 'o') {
                            throw new IOException("option expected");
                        }
                        select.options[i] = reader.text;
                        select.values[i] = reader.lastMessage;
                        select.selected[i] = select.checked[i] = reader.ignoreCase;
                    }
                    select.total = count;
                    addField('s', select, fields, items);
                    break;
                }
                default:
                    // A byte from 128 stays in the document as it is: before a link of a menu or
                    // form it is the key-table slot + 128 of the link's command, whose key the
                    // soft-key bar shows (BrowserCanvas.refreshKeys); the walkers skip it.
                    if (type >= 128) {
                        data.writeByte(type);
                    }
                    break;
            }
        }
        if (reader.cursorX != 'Q') {
            throw new EOFException();
        }
        if (link != null) {
            link[1] = out.size();
            link[3] = rows;
        }
        // the end item goes on a row of its own, of height 0
        if (rowItems > 0) {
            endRow();
            startRow();
        }
        data.writeByte('Q');
        int[] rowStarts = new int[rows + 2];
        System.arraycopy(starts, 0, rowStarts, 0, rows + 1);
        rowStarts[rows + 1] = out.size();
        int[] rowHeights = new int[rows + 1];
        System.arraycopy(sizes, 0, rowHeights, 0, rows);
        int count = items.size();
        int[] itemStarts = new int[count];
        int[] itemEnds = new int[count];
        int[] firstRows = new int[count];
        int[] lastRows = new int[count];
        for (int i = 0; i < count; i++) {
            int[] item = (int[]) items.elementAt(i);
            itemStarts[i] = item[0];
            itemEnds[i] = item[1];
            firstRows[i] = item[2];
            lastRows[i] = item[3];
        }
        entries = new MenuItem[fields.size()];
        fields.copyInto(entries);
        formValues = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            formValues[i] = entries[i].value;
        }
        imageStarts = imageAt;
        imageCount = imageAt.length;
        images = new Image[imageCount];
        linkStarts = itemStarts;
        linkEnds = itemEnds;
        linkFirstLines = firstRows;
        linkLastLines = lastRows;
        lineStarts = rowStarts;
        lineHeights = rowHeights;
        lineIndents = new int[rows + 1];
        lineBottoms = new int[rows + 1];
        hiddenRows = null;
        lineCount = rows;
        computeHeights();
        rawData = out.toByteArray();
        out = null;
        data = null;
        starts = null;
        sizes = null;
        attributes = new Object[14];
        attributes[0] = requestUrl;
        attributes[1] = pageTitle;
        attributes[3] = query;
        attributes[4] = getUrl(false);
        attributes[13] = postData;
        this.complete = complete;
        state = 8;
        if (show && view.currentLoad == this) {
            show();
        }
    }

    /** Makes this the view's page, as RecordUtil.loadPage does with a page taken from a cache. */
    private void show() {
        BrowserCanvas canvas = BrowserCanvas.instance2;
        view.currentLoad = null;
        if (canvas.currentPage == view) {
            canvas.renderOffscreen();
        }
        view.page = this;
        if (view.dragMode == 3) {
            // The scroll and cursor of the page before don't hold here: the view takes the
            // offset that loadPage chose (paint clamps it) and onShow finds the cursor.
            view.scrollOffset = view.borderWidth;
            view.focusOffset = view.activeLink = -1;
        }
        if (view.interactive) {
            fitPanel(canvas);
            view.onShow();
            canvas.repaint();
        }
        view.hasDragState = true;
        view.commitPage(false);
        view.needsRepaint = true;
        if (canvas.currentPage == view) {
            view.onShow();
            canvas.slidePage();
        }
        // the soft keys of the page shown, painted: a paint asked for above may have run before
        canvas.updateCommands();
        canvas.refreshBottomBar();
    }

    /**
     * A panel takes the size of its page within the screen above the soft keys: the notice
     * (overlay) is centred; a menu stands on the soft keys; a submenu or dialog, narrowed to its
     * rows, keeps its place and moves up and left only as far as it must to fit.
     */
    private void fitPanel(BrowserCanvas canvas) {
        int width = BrowserCanvas.getRotatedWidth();
        int bottom = BrowserCanvas.getRotatedHeight() - 2 - canvas.barHeight;
        if (view == canvas.overlay) {
            view.setViewHeight(RecordUtil.minInt(contentHeight, BrowserCanvas.getRotatedHeight() * 8 / 10));
            view.barOffset = width - view.viewWidth >> 1;
            view.clipY = BrowserCanvas.getRotatedHeight() - view.viewHeight >> 1;
            return;
        }
        view.setViewWidth(RecordUtil.minInt(view.viewWidth, contentWidth + view.hash5 + RecordUtil.scrollbarWidth + 4));
        view.setViewHeight(RecordUtil.minInt(contentHeight, bottom - canvas.headerHeight));
        view.clipY = view == canvas.menuPane ? bottom - view.viewHeight : RecordUtil.minInt(view.clipY, bottom - view.viewHeight);
        view.barOffset = RecordUtil.maxInt(0, RecordUtil.minInt(view.barOffset, width - view.viewWidth - 2));
    }

    private Font font() {
        return style >= 0 && style < fonts.length && fonts[style] != null ? fonts[style] : fonts[0];
    }

    // A row starts with the current style: the painter forgets the style at every row start.
    private void startRow() throws IOException {
        if (rows + 1 >= starts.length) {
            int[] moreStarts = new int[rows + 64];
            int[] moreSizes = new int[rows + 64];
            System.arraycopy(starts, 0, moreStarts, 0, rows);
            System.arraycopy(sizes, 0, moreSizes, 0, rows);
            starts = moreStarts;
            sizes = moreSizes;
        }
        starts[rows] = out.size();
        rowX = 0;
        rowHeight = 0;
        rowItems = 0;
        if (style > 255) {
            data.writeByte('y');
            data.writeShort(style);
        } else {
            data.writeByte('Y');
            data.writeByte(style);
        }
    }

    // An empty row is one line of the current style high.
    private void endRow() {
        sizes[rows++] = rowHeight > 0 ? rowHeight : RecordUtil.fontHeight(font(), systemFont);
    }

    // Makes room for an item, on the next row when it does not fit in what is left of this one.
    private void place(int width, int height) throws IOException {
        if (rowItems > 0 && rowX + width > lineWidth) {
            endRow();
            startRow();
        }
        rowX += width;
        if (rowX > contentWidth) {
            contentWidth = rowX;
        }
        if (height > rowHeight) {
            rowHeight = height;
        }
        rowItems++;
    }

    // Text is broken after spaces into pieces that fit the rows; right-aligned and shortened text
    // stays in one piece.
    private void text(int type, char[] chars, int length) throws IOException {
        Font font = font();
        int height = RecordUtil.fontHeight(font, systemFont);
        if (type != 'T') {
            int width = RecordUtil.charsWidthOf(font, chars, 0, length, systemFont);
            place(width, height);
            writeChars(type, chars, 0, length, width);
            return;
        }
        int from = 0;
        while (from < length) {
            int end = from;
            int width = 0;
            while (end < length) {
                int next = end;
                while (next < length && chars[next] != ' ') {
                    next++;
                }
                if (next < length) {
                    next++;
                }
                int wordWidth = RecordUtil.charsWidthOf(font, chars, end, next - end, systemFont);
                if (rowX + width + wordWidth > lineWidth && (end > from || rowItems > 0)) {
                    break;
                }
                width += wordWidth;
                end = next;
            }
            if (end == from) {
                endRow();
                startRow();
                continue;
            }
            place(width, height);
            writeChars('T', chars, from, end - from, width);
            from = end;
        }
    }

    // type (none when -1), the text width when not -1, then s2 byte count and the UTF-8 bytes
    private void writeChars(int type, char[] chars, int from, int length, int width) throws IOException {
        int size = RecordUtil.encodeUtf8(chars, from, length, null, 0, true);
        byte[] bytes = new byte[size];
        RecordUtil.encodeUtf8(chars, from, length, bytes, 0, false);
        if (type != -1) {
            data.writeByte(type);
        }
        if (width != -1) {
            data.writeShort(width);
        }
        data.writeShort(size);
        data.write(bytes);
    }

    // A form field: its entry, and unless hidden a place on the row and a focusable item.
    private void addField(int type, MenuItem item, Vector fields, Vector items) throws IOException {
        if (type != 'h') {
            place(item.measureWidth(false), item.measureHeight());
            item.itemIndex = items.size();
            items.addElement(new int[]{out.size(), out.size() + 3, rows, rows});
        }
        data.writeByte(type);
        data.writeShort(fields.size());
        if (item.caption == null && fieldLabel != null && fieldLabel.length() > 0) {
            item.caption = fieldLabel; // the title of its editor or option list
        }
        fieldLabel = null;
        fields.addElement(item);
        hasForm = true;
    }

    private void computeHeights() {
        int total = 0;
        for (int row = 0; row < lineHeights.length; row++) {
            if (isVisible(row)) {
                total += lineHeights[row];
            }
            lineBottoms[row] = total;
        }
        contentHeight = total;
    }

    // ---------------------------------------------------------------------------------------
    // The document

    /** The item type at offset, -1 outside the document. */
    public final int byteAt(int offset) {
        if (rawData == null || offset < 0 || offset >= rawData.length) {
            return -1;
        }
        return rawData[offset];
    }

    /** The string of the link item at offset, null for other items. */
    public final String readString(int offset) {
        int type = byteAt(offset);
        if (type != 'L' && type != 'P' && type != 'W' && type != 'Z' && type != '^' && type != 'm') {
            return null;
        }
        int size = RecordUtil.readShort(rawData, offset + 1);
        char[] chars = new char[size];
        return new String(chars, 0, RecordUtil.decodeUtf8(rawData, offset + 3, size, chars));
    }

    /** The string of the link item at offset split at its first '\0' (title and address). */
    public final String[] getItemPair(int offset) {
        return RecordUtil.splitString(readString(offset), 2, '\u0000');
    }

    /** The number of the focusable item starting at offset, or -1. */
    public final int indexOfOffset(int offset) {
        if (linkStarts == null) {
            return -1;
        }
        int low = 0;
        int high = linkStarts.length - 1;
        while (low <= high) {
            int middle = (low + high) >> 1;
            if (linkStarts[middle] < offset) {
                low = middle + 1;
            } else if (linkStarts[middle] > offset) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /** The reply format carries no anchor positions, so no anchor is found (-1). */
    public final int findAnchor(String name) {
        return -1;
    }

    /** The row at y pixels from the top (the sign of y is ignored), -1 below the content. */
    public final int rowAt(int y) {
        if (y < 0) {
            y = -y;
        }
        if (lineBottoms == null || y >= contentHeight) {
            return -1;
        }
        int low = 0;
        int high = lineCount - 1;
        while (low < high) {
            int middle = (low + high) >> 1;
            if (lineBottoms[middle] > y) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return low;
    }

    /** The row holding offset. */
    public final int findLineAt(int offset) {
        if (lineStarts == null || offset < 0) {
            return -1;
        }
        int low = 0;
        int high = lineCount;
        while (low < high) {
            int middle = (low + high + 1) >> 1;
            if (lineStarts[middle] <= offset) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    public final boolean isVisible(int row) {
        return hiddenRows == null || row < 0 || row >= hiddenRows.length || !hiddenRows[row];
    }

    /** Shows or hides one row; hidden rows take no height. */
    public final void setVisible(int row, boolean visible) {
        if (lineHeights == null || row < 0 || row >= lineHeights.length) {
            return;
        }
        if (hiddenRows == null) {
            if (visible) {
                return;
            }
            hiddenRows = new boolean[lineHeights.length];
        }
        hiddenRows[row] = !visible;
        computeHeights();
    }

    /** The start of the first focusable item after offset on a visible row, or -1. */
    public final int findNextVisible(int offset, boolean touch) {
        for (int i = 0; linkStarts != null && i < linkStarts.length; i++) {
            if (linkStarts[i] > offset && isVisible(linkFirstLines[i])) {
                return linkStarts[i];
            }
        }
        return -1;
    }

    /** The start of the last focusable item before offset on a visible row, or -1. */
    public final int findPrevVisible(int offset, boolean touch) {
        for (int i = linkStarts != null ? linkStarts.length - 1 : -1; i >= 0; i--) {
            if (linkStarts[i] < offset && isVisible(linkFirstLines[i])) {
                return linkStarts[i];
            }
        }
        return -1;
    }

    /** Image id of the page, decoded from rawData when needed (a JPEG by JpegDecoder, see DelayedTask.decodeImage). */
    public final Image getImage(int id) {
        // no pictures while Images (45076) is off
        if (images == null || id < 0 || id >= images.length || !RecordUtil.imageEnabled) {
            return null;
        }
        if (images[id] == null && imageStarts[id] != 0) {
            int at = imageStarts[id];
            images[id] = DelayedTask.decodeImage(rawData, at + 4, RecordUtil.readInt(rawData, at));
        }
        return images[id];
    }

    /** The encoded bytes of image id as the page carries them (what getImage decodes), or null. */
    public final byte[] imageBytes(int id) {
        if (images == null || id < 0 || id >= images.length || imageStarts[id] == 0) {
            return null;
        }
        byte[] bytes = new byte[RecordUtil.readInt(rawData, imageStarts[id])];
        System.arraycopy(rawData, imageStarts[id] + 4, bytes, 0, bytes.length);
        return bytes;
    }

    /** The page icon. */
    public final Image getImage() {
        return iconImage;
    }
}
