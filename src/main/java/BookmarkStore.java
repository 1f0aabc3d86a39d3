import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The pages saved for offline reading (BrowserCanvas.bookmarkManager, used when snapshots are
 * persistent). Each page is a record store of its own, named by its key: the raw reply bytes
 * that are parsed again on opening, then the referrer, the time it was stored and the page's
 * metadata (written with PageLoader.save). Record store "op" holds the index: entries, one
 * Object[] {key, url as requested, the page's own url, Long time} per page, and keys, one Object[] {key} per page
 * from the least to the most recently used. A page's savedIndex is its position in entries.
 */
public final class BookmarkStore {
    /**
     * Insertion order; a page's savedIndex is its position here, so replacing an entry in place
     * keeps its index and a removal shifts the later ones.
     */
    public Vector entries;
    /**
     * Least recently used first: eviction takes index 0, and use() appends at the end.
     */
    public Vector keys;
    // first entry shown on the saved-pages page 53269
    public int offset;
    // ids (keys) of the marked pages
    public Vector selection = new Vector();
    public boolean hasSelection;
    // the order of use changed and the index is not written yet
    public boolean dirty;
    /**
     * Last number given to a new key; it is written first in "op" and only ever incremented, so a
     * key is not handed out twice while the index reads back whole.
     */
    private int lastKey;

    public BookmarkStore() {
        reload(false);
    }

    /**
     * Reads the index again; with reset the marks and the paging offset are cleared too.
     */
    public final void reload(boolean reset) {
        this.entries = new Vector();
        this.keys = new Vector();
        this.dirty = false;
        if (reset) {
            this.selection.removeAllElements();
            this.hasSelection = false;
            this.offset = 0;
        }

        byte[] data;
        if ((data = RecordUtil.readRecordStore("op")) == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Layout of "op", which flush writes in the same order: lastKey, entry count, the
            // entries, key count, the keys.
            this.lastKey = in.readInt();
            // Counting down, a zero or negative count reads no entries.
            for (int i = in.readInt(); i > 0; i--) {
                this.entries.addElement(new Object[] { in.readUTF(), in.readUTF(), in.readUTF(), new Long(in.readLong()) });
            }
            for (int i = in.readInt(); i > 0; i--) {
                this.keys.addElement(new Object[] { in.readUTF() });
            }
        } catch (Exception e) {
            // A damaged index keeps the entries read so far.
        }
    }

    public final void flush() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(this.lastKey);
            out.writeInt(this.entries.size());
            for (int i = 0; i < this.entries.size(); i++) {
                Object[] entry = (Object[]) this.entries.elementAt(i);
                out.writeUTF((String) entry[0]);
                out.writeUTF((String) entry[1]);
                out.writeUTF((String) entry[2]);
                out.writeLong(((Long) entry[3]).longValue());
            }
            out.writeInt(this.keys.size());
            for (int i = 0; i < this.keys.size(); i++) {
                out.writeUTF((String) ((Object[]) this.keys.elementAt(i))[0]);
            }
            // On a failed save dirty stays set, so a later flush writes the index again.
            if (!RecordUtil.saveRecordStore("op", buffer.toByteArray())) {
                BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(147));
                return;
            }
            this.dirty = false;
        } catch (Exception e) {
        }
    }

    /**
     * The entry with this key, or with this url.
     */
    public final Object find(String id) {
        for (int i = 0; i < this.entries.size(); i++) {
            Object[] entry = (Object[]) this.entries.elementAt(i);
            // A key and a requested url are matched in one pass, so remove and find accept either.
            if (entry[0].equals(id) || entry[1].equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Deletes the page with this key or url and writes the index.
     */
    public final void remove(String id) {
        Object[] entry;
        if ((entry = (Object[]) find(id)) == null) {
            return;
        }
        // The key leaves keys too, so the eviction loop in store does not meet this page again.
        this.entries.removeElement(entry);
        int i;
        if ((i = keyIndex((String) entry[0])) != -1) {
            this.keys.removeElementAt(i);
        }
        deleteRecord((String) entry[0]);
        flush();
    }

    public final void deleteRecord(String key) {
        RecordUtil.deleteStore(key);
    }

    /**
     * Marks the page, or unmarks it when it is marked.
     */
    public final void select(String id) {
        // removeElement returns false when the id was not marked, which makes this a toggle.
        if (!this.selection.removeElement(id)) {
            this.selection.addElement(id);
        }
        this.hasSelection = !this.selection.isEmpty();
    }

    public final void selectAll() {
        this.selection.removeAllElements();
        for (int i = 0; i < this.entries.size(); i++) {
            this.selection.addElement(((Object[]) this.entries.elementAt(i))[0]);
        }
        this.hasSelection = !this.selection.isEmpty();
    }

    /**
     * Stores the page in place of a stored page with the same address.
     */
    public final void put(PageLoader loader) {
        store(loader, true);
    }

    /**
     * Stores the page as the last entry, removing a stored page with the same address.
     */
    public final void add(PageLoader loader) {
        store(loader, false);
    }

    private void store(PageLoader loader, boolean inPlace) {
        // keyed as findSavedPage's own snapshot list: the address as requested with its query (the
        // form the history keeps), then the page's own address
        String url = lookupUrl(loader.getUrl(true));
        String originalUrl = RecordUtil.nullToEmpty(loader.getUrl(false));
        // the client's own pages are built again on opening, and findSavedPage never looks them up;
        // a failed load (an error reply) takes no saved copy's place
        if (RecordUtil.optionCode(loader.getRequestUrl()) != -1 || loader.errorPage) {
            return;
        }
        int index = indexOf(url, originalUrl);
        String key;

        // An existing page keeps its key, so its record store is overwritten rather than a new one
        // made. Not in place, its entry is dropped here and appended again below, as the last
        // entry.
        if (index != -1) {
            key = (String) ((Object[]) this.entries.elementAt(index))[0];
            if (!inPlace) {
                this.entries.removeElementAt(index);
                index = -1;
            }
        } else {
            // The least recently used pages make room once the store holds margin pages.
            while (!this.keys.isEmpty() && this.entries.size() >= RecordUtil.margin) {
                remove((String) ((Object[]) this.keys.elementAt(0))[0]);
            }
            // New keys number from lastKey + 1.
            key = RecordUtil.joinParts("op", String.valueOf(++this.lastKey));
        }

        long time = System.currentTimeMillis();
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Record layout, read back by findSnapshot in the same order: content length, content,
            // referrer, time stored, then the metadata written by PageLoader.save.
            byte[] content = loader.contentBuffer.toByteArray();
            out.writeInt(content.length);
            out.write(content);
            out.writeUTF(RecordUtil.nullToEmpty(loader.referrer));
            out.writeLong(time);
            Vector fields = new Vector(1);
            fields.addElement(loader.attributes);
            // On failure the index is left as it was and string 147 is shown.
            if (!PageLoader.save(out, key, fields) || !RecordUtil.saveRecordStore(key, buffer.toByteArray())) {
                BrowserCanvas.instance2.showInfo(RecordUtil.getStringEntry(147));
                return;
            }
        } catch (Exception e) {
            return;
        }

        // index is still set only for an in-place replacement of an existing entry; otherwise the
        // entry goes last.
        Object[] entry = new Object[] { key, url, originalUrl, new Long(time) };
        if (index != -1) {
            this.entries.setElementAt(entry, index);
        } else {
            this.entries.addElement(entry);
        }
        // The stored page becomes the most recently used before the index is written.
        use(key);
        flush();
    }

    /**
     * The stored page whose url equals url, or else, when url is empty, the first whose original
     * url equals originalUrl (the lookup BrowserCanvas.findSavedPage makes in its own lists). Null
     * when none is stored or it cannot be read.
     */
    public final PageSnapshot findSnapshot(String url, String originalUrl) {
        int index;
        if ((index = indexOf(url, originalUrl)) == -1) {
            return null;
        }

        String key = (String) ((Object[]) this.entries.elementAt(index))[0];
        byte[] data;
        if ((data = RecordUtil.readRecordStore(key)) == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte[] content = new byte[in.readInt()];
            in.readFully(content);
            PageSnapshot snapshot = new PageSnapshot(content);
            snapshot.referrer = in.readUTF();
            snapshot.savedTime = in.readLong();
            // The metadata is the single element saved through the fields vector in store.
            snapshot.metadata = (Object[]) PageLoader.load(in, true, key, 0).elementAt(0);
            snapshot.savedIndex = index;
            // Opening counts as a use. The index is not written here; dirty marks it for a later
            // flush.
            use(key);
            this.dirty = true;
            return snapshot;
        } catch (Exception e) {
            return null;
        }
    }

    private int indexOf(String url, String originalUrl) {
        int match = -1;
        for (int i = 0; i < this.entries.size(); i++) {
            Object[] entry = (Object[]) this.entries.elementAt(i);
            // stored as the setting was then: compared as it is now, as findSavedPage compares
            if (url.equals(lookupUrl((String) entry[1]))) {
                return i;
            }
            // The original url is a fallback used only when url is empty, and the first such entry
            // is kept.
            if (match == -1 && url.length() == 0 && originalUrl.equals(lookupUrl((String) entry[2]))) {
                match = i;
            }
        }
        return match;
    }

    /**
     * The url as BrowserCanvas.findSavedPage compares it: without its '#' part, normalized when
     * matchSavedByAddress (match saved pages by address) is set.
     */
    private static String lookupUrl(String url) {
        url = RecordUtil.nullToEmpty(url);
        int fragmentStart;
        // "page#top" and "page" look up the same entry.
        if ((fragmentStart = url.indexOf('#')) != -1) {
            url = url.substring(0, fragmentStart);
        }
        return RecordUtil.matchSavedByAddress ? RecordUtil.stripPrefix(url, true) : url;
    }

    private int keyIndex(String key) {
        for (int i = 0; i < this.keys.size(); i++) {
            if (((Object[]) this.keys.elementAt(i))[0].equals(key)) {
                return i;
            }
        }
        return -1;
    }

    // Moves the key to the end of keys, the most recently used.
    private void use(String key) {
        int i;
        if ((i = keyIndex(key)) != -1) {
            this.keys.removeElementAt(i);
        }
        this.keys.addElement(new Object[] { key });
    }
}
