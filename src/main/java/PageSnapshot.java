import javax.microedition.lcdui.Image;

/**
 * A page kept in a tab's list of saved pages (BrowserCanvas.createSnapshot): the reply bytes as the
 * loader received them, which restoreSnapshot parses again, and the loader and view state a
 * restored page gets back. The fields are the PageLoader fields of the same names; metadata is the
 * loader's attributes, and layoutOffset is the view's.
 */
public final class PageSnapshot {
    public ByteBuffer content;
    public RecordUtil view;
    public byte[] requestData;
    public int layoutOffset;
    public int savedLink;
    public int layoutHeight;
    public int savedScroll;
    public String[] formValues;
    public byte[] resources;
    public String[] resourceKeys;
    public int[] resourceOffsets;
    public int[] resourceLengths;
    public Object[] metadata;
    public String encoding;
    public String contentType;
    public String cookies;
    public String referrer;
    public int savedIndex;
    public Object extraData;
    public long savedTime;
    public Image iconImage;
    public Image logo;

    /**
     * The reply bytes become content; every other field starts at null or 0.
     */
    public PageSnapshot(byte[] data) {
        (content = new ByteBuffer(0)).setData(data);
    }
}
