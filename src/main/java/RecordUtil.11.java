import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Holds the settings as static fields and stores them as tagged records. Each load method reads
 * fields in exactly the order its save method writes them, so a field added, removed or moved on
 * one side must change on the other too.
 */
public final class RecordUtil {
    public static int mutedColor = 10066329;
    public static int baseColor = 0;
    public static int accentColor = 22015;
    public static boolean settingFlag35;
    public static boolean settingFlag36;
    public static boolean settingFlag37;
    public static boolean runtimeFlag1;
    public static boolean runtimeFlag2 = true;
    public static boolean settingFlag32 = true;
    public static boolean runtimeFlag3 = false;
    public static boolean runtimeFlag4 = false;
    public static boolean runtimeFlag5 = false;
    public static boolean settingsChanged = false;
    public static int timeoutMillis = 120000;
    public static Vector serverList;
    public static long lastTimestamp;
    public static String currentText = "";
    public static boolean settingFlag1;
    public static boolean settingFlag6 = false;
    public static boolean settingFlag24 = true;
    public static int settingValue10;
    public static int settingValue11;
    public static int settingValue4 = 0;
    public static boolean settingFlag33 = true;
    public static boolean settingFlag25;
    public static boolean settingFlag12 = true;
    public static boolean settingFlag8;
    public static boolean settingFlag5 = true;
    public static boolean settingFlag3 = true;
    public static boolean settingFlag7;
    public static boolean settingFlag23 = true;
    public static boolean settingFlag4 = true;
    public static boolean settingFlag2;
    public static boolean settingFlag18;
    public static int settingValue13 = 500;
    public static boolean settingFlag9 = true;
    public static boolean settingFlag10 = false;
    public static int settingValue1 = 100;
    public static int settingValue2 = 50;
    public static boolean settingFlag11 = true;
    public static boolean settingFlag17;
    public static boolean settingFlag19;
    public static boolean settingFlag21 = true;
    private static boolean settingFlag22 = true;
    public static int settingValue8 = 32;
    public static String privateText;
    public static boolean settingFlag30;
    public static boolean settingFlag31;
    public static long settingTime2;
    public static boolean settingFlag45;
    public static long settingTime1;
    public static boolean settingFlag44;
    public static long settingTime3;
    public static boolean settingFlag46;
    public static boolean settingFlag43;
    public static boolean settingFlag42 = true;
    public static int settingValue14 = 1500;
    public Hashtable entries;
    public static boolean runtimeFlag6;
    public static boolean settingFlag20;
    public static int currentIndex = -1;
    private static boolean bookmarkListLoaded;
    public static byte settingByte2;
    public Session session;
    public static boolean settingFlag29;
    public static boolean settingFlag38;
    public static boolean settingFlag40 = true;
    public static Vector searchEngines;
    public static int[] valueTable = new int[30];
    public PageLoader vectorStore;
    public static Vector euList;
    public static Vector historyList;
    public static int settingValue12 = 6;
    public static boolean settingFlag39 = true;
    private static char[] charBuffer;
    public static BrowserCanvas controller;
    public static byte[] dataBuffer;
    public static Object lock = new Object();
    public static int extraSize1 = 10240;
    public static int extraSize2 = 10240;
    public static boolean extraFlag1 = true;
    public static boolean extraFlag2;
    public static boolean extraFlag4 = true;
    public static boolean extraFlag5;
    public static boolean extraFlag6 = true;
    public static boolean extraFlag7;
    public static boolean extraFlag8 = true;
    public static boolean extraFlag12;
    public static boolean extraFlag9;
    public static boolean extraFlag10;
    public static boolean extraFlag3 = true;
    public static RecordList bookmarks;
    public static RecordList t2List;
    public static int settingValue9 = -1;
    public static short[] codePageMap;
    public static String primaryPath;
    public static byte settingByte1;
    public static String secondaryPath;
    public static int settingValue7 = 25;
    public static boolean settingFlag28 = true;
    public static int settingValue6 = 100;
    public static int settingValue5 = 120;
    public static boolean settingFlag27;
    public static boolean settingFlag26;
    private static Timer timer;
    public static String extraText;
    public static int extraValue1 = 2;
    public static int extraValue2 = 4;
    public static int extraValue3 = 0;
    public static int hotkeyMode;
    public static int hsCount;
    public static int[] hotkeys;
    public static boolean[] hsFlags;
    public static boolean settingFlag34;
    public static int settingValue3 = 0;
    public static boolean settingFlag14 = true;
    public static boolean settingFlag16 = true;
    public static boolean settingFlag15 = true;
    public static boolean settingFlag13 = false;
    public static boolean settingFlag41 = false;
    public static boolean extraFlag11;
    public static boolean extraFlag13;
    public static short limit = 100;

    // Reads the record tagged 't' (116); with a null stream it is read from the "t" record.
    public static boolean loadExtraSettings(DataInputStream stream) {
        try {
            if (stream == null) {
                stream = new DataInputStream(new ByteArrayInputStream(readRecord("t")));
            }
            // The tag is checked before any field is assigned, so a wrong record leaves every
            // value as it was. A failure further on leaves the fields read so far already
            // replaced.
            if (stream.readUnsignedByte() != 116) {
                return false;
            }
            extraFlag1 = stream.readBoolean();
            extraFlag2 = stream.readBoolean();
            extraFlag3 = stream.readBoolean();
            extraSize1 = stream.readInt();
            extraSize2 = stream.readInt();
            extraFlag4 = stream.readBoolean();
            extraFlag5 = stream.readBoolean();
            extraFlag6 = stream.readBoolean();
            extraFlag7 = stream.readBoolean();
            extraFlag8 = stream.readBoolean();
            extraFlag9 = stream.readBoolean();
            extraFlag10 = stream.readBoolean();
            extraText = stream.readUTF();
            extraValue1 = stream.readInt();
            extraValue2 = stream.readInt();
            extraValue3 = stream.readInt();
            extraFlag11 = stream.readBoolean();
            extraFlag12 = stream.readBoolean();
            extraFlag13 = stream.readBoolean();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Writes the record tagged 't'; with a null stream the result is stored in the "t" record.
    public static DataOutputStream saveExtraSettings(DataOutputStream stream) {
        // The buffer is non-null only when this method made its own stream. Only then is the
        // result written to the "t" record. A caller's stream is just filled and returned, as when
        // building a backup.
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer(128);
                stream = new DataOutputStream(buffer);
            }
            stream.writeByte(116);
            stream.writeBoolean(extraFlag1);
            stream.writeBoolean(extraFlag2);
            stream.writeBoolean(extraFlag3);
            stream.writeInt(extraSize1);
            stream.writeInt(extraSize2);
            stream.writeBoolean(extraFlag4);
            stream.writeBoolean(extraFlag5);
            stream.writeBoolean(extraFlag6);
            stream.writeBoolean(extraFlag7);
            stream.writeBoolean(extraFlag8);
            stream.writeBoolean(extraFlag9);
            stream.writeBoolean(extraFlag10);
            // writeUTF fails on null, so the text passes through safeString before it is written.
            stream.writeUTF(safeString(extraText));
            stream.writeInt(extraValue1);
            stream.writeInt(extraValue2);
            stream.writeInt(extraValue3);
            stream.writeBoolean(extraFlag11);
            stream.writeBoolean(extraFlag12);
            stream.writeBoolean(extraFlag13);
        } catch (Exception ignored) {}
        if (buffer != null && !writeRecord("t", buffer.toByteArray())) {
            BrowserCanvas.instance2.showMessage(getString(147));
        }
        return stream;
    }

    // Reads the record tagged 'd' (100); with a null stream it is read from the "d" record.
    public static boolean loadSettings(DataInputStream stream) {
        try {
            if (stream == null) {
                stream = new DataInputStream(new ByteArrayInputStream(readRecord("d")));
            }
            // Any exception from here on returns false. Fields assigned before the failure keep
            // their new values.
            if (stream.readUnsignedByte() != 100) {
                return false;
            }
            settingFlag1 = stream.readBoolean();
            settingFlag2 = stream.readBoolean();
            settingFlag3 = stream.readBoolean();
            settingFlag4 = stream.readBoolean();
            settingFlag5 = stream.readBoolean();
            settingFlag6 = stream.readBoolean();
            settingFlag7 = stream.readBoolean();
            settingFlag8 = stream.readBoolean();
            // This boolean and int slot is read and discarded. It keeps the later fields aligned
            // with the placeholder false and 0 that saveSettings writes.
            stream.readBoolean();
            stream.readInt();
            settingFlag9 = stream.readBoolean();
            settingFlag10 = stream.readBoolean();
            settingValue1 = stream.readInt();
            settingValue2 = stream.readInt();
            settingFlag11 = stream.readBoolean();
            settingFlag12 = stream.readBoolean();
            settingFlag13 = stream.readBoolean();
            settingValue3 = stream.readInt();
            settingFlag14 = stream.readBoolean();
            settingFlag15 = stream.readBoolean();
            settingFlag16 = stream.readBoolean();
            settingFlag17 = stream.readBoolean();
            settingValue4 = stream.readInt();
            // Discarded slot, matching the constant true written by saveSettings.
            stream.readBoolean();
            settingFlag18 = stream.readBoolean();
            // These fields belong to BrowserCanvas but travel inside this record, so their position is part
            // of the format.
            BrowserCanvas.displayMode = stream.readInt();
            BrowserCanvas.displayOption = stream.readBoolean();
            settingFlag19 = stream.readBoolean();
            settingFlag20 = stream.readBoolean();
            settingFlag21 = stream.readBoolean();
            settingFlag22 = stream.readBoolean();
            settingFlag23 = stream.readBoolean();
            settingFlag24 = stream.readBoolean();
            settingFlag25 = stream.readBoolean();
            settingValue5 = stream.readInt();
            settingFlag26 = stream.readBoolean();
            settingValue6 = stream.readInt();
            settingFlag27 = stream.readBoolean();
            settingFlag28 = stream.readBoolean();
            settingValue7 = stream.readInt();
            settingValue8 = stream.readInt();
            settingFlag29 = stream.readBoolean();
            // This slot is always written as an empty string. The value read here is replaced by
            // the encoded field further on.
            privateText = stream.readUTF();
            settingFlag30 = stream.readBoolean();
            settingFlag31 = stream.readBoolean();
            settingFlag32 = stream.readBoolean();
            // One stored boolean sets both BrowserCanvas fields. Only optionConfigured is written back.
            BrowserCanvas.optionActive = BrowserCanvas.optionConfigured = stream.readBoolean();
            // Discarded, matching the constant 0 written by saveSettings.
            stream.readInt();
            settingValue9 = stream.readInt();
            settingFlag33 = stream.readBoolean();
            settingFlag34 = stream.readBoolean();
            mutedColor = stream.readInt();
            baseColor = stream.readInt();
            accentColor = stream.readInt();
            settingFlag35 = stream.readBoolean();
            settingFlag36 = stream.readBoolean();
            settingFlag37 = stream.readBoolean();
            primaryPath = stream.readUTF();
            settingByte1 = stream.readByte();
            secondaryPath = stream.readUTF();
            settingByte2 = stream.readByte();
            settingValue10 = stream.readInt();
            settingValue11 = stream.readInt();
            settingFlag38 = stream.readBoolean();
            // the text is stored encoded; a failure leaves it unset
            try {
                // The stored text is decoded in two steps: the encoded string, then its UTF-8
                // bytes. The char array has one slot per byte, and count trims it to the chars
                // actually produced.
                byte[] decoded = decodeBytes(stream.readUTF().getBytes());
                char[] chars = new char[decoded.length];
                int count = decodeUtf8(decoded, 0, decoded.length, chars);
                privateText = new String(chars, 0, count);
            } catch (Throwable ignored) {
                privateText = null;
            }
            settingFlag39 = stream.readBoolean();
            settingValue12 = stream.readInt();
            settingValue13 = stream.readInt();
            settingFlag40 = stream.readBoolean();
            settingFlag41 = stream.readBoolean();
            settingFlag42 = stream.readBoolean();
            settingValue14 = stream.readInt();
            settingFlag43 = stream.readBoolean();
            settingFlag44 = stream.readBoolean();
            settingTime1 = stream.readLong();
            settingFlag45 = stream.readBoolean();
            settingTime2 = stream.readLong();
            settingFlag46 = stream.readBoolean();
            settingTime3 = stream.readLong();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Writes the record tagged 'd'; with a null stream the result is stored in the "d" record.
    public static DataOutputStream saveSettings(DataOutputStream stream) {
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer(512);
                stream = new DataOutputStream(buffer);
            }
            stream.writeByte(100);
            stream.writeBoolean(settingFlag1);
            stream.writeBoolean(settingFlag2);
            stream.writeBoolean(settingFlag3);
            stream.writeBoolean(settingFlag4);
            stream.writeBoolean(settingFlag5);
            stream.writeBoolean(settingFlag6);
            stream.writeBoolean(settingFlag7);
            stream.writeBoolean(settingFlag8);
            // Placeholders keep the layout that loadSettings expects. They must stay at these
            // positions even though nothing reads their values.
            stream.writeBoolean(false);
            stream.writeInt(0);
            stream.writeBoolean(settingFlag9);
            stream.writeBoolean(settingFlag10);
            stream.writeInt(settingValue1);
            stream.writeInt(settingValue2);
            stream.writeBoolean(settingFlag11);
            stream.writeBoolean(settingFlag12);
            stream.writeBoolean(settingFlag13);
            stream.writeInt(settingValue3);
            stream.writeBoolean(settingFlag14);
            stream.writeBoolean(settingFlag15);
            stream.writeBoolean(settingFlag16);
            stream.writeBoolean(settingFlag17);
            stream.writeInt(settingValue4);
            stream.writeBoolean(true);
            stream.writeBoolean(settingFlag18);
            stream.writeInt(BrowserCanvas.displayMode);
            stream.writeBoolean(BrowserCanvas.displayOption);
            stream.writeBoolean(settingFlag19);
            stream.writeBoolean(settingFlag20);
            stream.writeBoolean(settingFlag21);
            stream.writeBoolean(settingFlag22);
            stream.writeBoolean(settingFlag23);
            stream.writeBoolean(settingFlag24);
            stream.writeBoolean(settingFlag25);
            stream.writeInt(settingValue5);
            stream.writeBoolean(settingFlag26);
            stream.writeInt(settingValue6);
            stream.writeBoolean(settingFlag27);
            stream.writeBoolean(settingFlag28);
            stream.writeInt(settingValue7);
            stream.writeInt(settingValue8);
            stream.writeBoolean(settingFlag29);
            // The plain text slot stays empty. privateText is stored only in the encoded field
            // below.
            stream.writeUTF("");
            stream.writeBoolean(settingFlag30);
            stream.writeBoolean(settingFlag31);
            stream.writeBoolean(settingFlag32);
            stream.writeBoolean(BrowserCanvas.optionConfigured);
            stream.writeInt(0);
            stream.writeInt(settingValue9);
            stream.writeBoolean(settingFlag33);
            stream.writeBoolean(settingFlag34);
            stream.writeInt(mutedColor);
            stream.writeInt(baseColor);
            stream.writeInt(accentColor);
            stream.writeBoolean(settingFlag35);
            stream.writeBoolean(settingFlag36);
            stream.writeBoolean(settingFlag37);
            // The two paths are written with writeUTF, which fails on null. Such a failure ends
            // the record at this point.
            stream.writeUTF(primaryPath);
            stream.writeByte(settingByte1);
            stream.writeUTF(secondaryPath);
            stream.writeByte(settingByte2);
            stream.writeInt(settingValue10);
            stream.writeInt(settingValue11);
            stream.writeBoolean(settingFlag38);
            // the text is stored encoded
            char[] chars = safeString(privateText).toCharArray();
            // The first call, with a null target, returns the encoded length used to size the
            // array. The second call fills it.
            byte[] encoded = new byte[encodeUtf8(chars, 0, chars.length, null, 0, true)];
            encodeUtf8(chars, 0, chars.length, encoded, 0, false);
            stream.writeUTF(new String(encodeBytes(encoded, 0, encoded.length)));
            stream.writeBoolean(settingFlag39);
            stream.writeInt(settingValue12);
            stream.writeInt(settingValue13);
            stream.writeBoolean(settingFlag40);
            stream.writeBoolean(settingFlag41);
            stream.writeBoolean(settingFlag42);
            stream.writeInt(settingValue14);
            stream.writeBoolean(settingFlag43);
            stream.writeBoolean(settingFlag44);
            stream.writeLong(settingTime1);
            stream.writeBoolean(settingFlag45);
            stream.writeLong(settingTime2);
            stream.writeBoolean(settingFlag46);
            stream.writeLong(settingTime3);
            // The flag is cleared only when every field above was written. This also happens when
            // the stream belongs to a backup.
            settingsChanged = false;
        } catch (Exception ignored) {}
        if (buffer != null && !writeRecord("d", buffer.toByteArray())) {
            BrowserCanvas.instance2.showMessage(getString(147));
        }
        return stream;
    }

    public static void saveSearchEngines() {
        PageLoader.save(null, "se1", searchEngines);
    }

    public static void saveEuList() {
        PageLoader.save(null, "eu", euList);
    }

    /**
     * The stored vector holds the hotkey count, the mode and the array itself, in that order.
     * hotkeys must be non-null.
     */
    public static void saveHotkeys(DataOutputStream stream) {
        Vector vector = new Vector(3);
        vector.addElement(new Integer(hotkeys.length));
        vector.addElement(new Integer(hotkeyMode));
        vector.addElement(hotkeys);
        PageLoader.save(stream, "hk1", vector);
    }

    public static void setPrimaryPath(String path) {
        if (isFilePath(path)) {
            primaryPath = path;
        }
        // The action runs even when the path is rejected and the old path stays.
        BrowserCanvas.instance2.handleAction(29508);
    }

    public static void setSecondaryPath(String path) {
        if (isFilePath(path)) {
            secondaryPath = path;
        }
        BrowserCanvas.instance2.handleAction(29508);
    }

    // Loads the code page map from the given stream, or, when it is null,
    // from the "cp.map" record or a file (source 1) or the bundled resource (source 2).
    public static boolean loadCodePageMap(DataInputStream stream, int source, String name) {
        // Only a stream opened here is closed. A caller's stream stays open so that following
        // sections can still be read from it.
        boolean ownsStream = stream == null;
        try {
            int count = -1;
            if (stream != null) {
                // 99 is the tag 'c'. For a caller's stream, the count comes from the record
                // header.
                if (stream.readUnsignedByte() == 99) {
                    count = stream.readInt();
                }
            } else if (source == 1 && isRecordName(name)) {
                byte[] data;
                if ((data = readRecord("cp.map")) != null) {
                    if ((stream = new DataInputStream(new ByteArrayInputStream(data))).readUnsignedByte() != 99) {
                        closeQuietly(stream);
                        stream = null;
                    }
                    count = stream.readInt();
                }
            } else if (source == 1 && isFilePath(name)) {
                FileAccess file = getFileAccess(null);
                file.open(name);
                stream = new DataInputStream(file.openInputStream());
                // The cast binds before the shift, so the count is the file size halved, one short
                // per two bytes. A 512-byte file gives 256 entries.
                count = (int) file.fileSize() >> 1;
            } else if (source == 2) {
                // The bundled resource has no header. Its length comes from available() below,
                // since count stays -1.
                stream = new DataInputStream(getResourceStream("/cp.map"));
            }
            if (stream != null) {
                // count is -1 when no header gave a length. In that case the number of shorts is
                // the available bytes halved.
                int length = count != -1 ? count : stream.available() >> 1;
                codePageMap = new short[length];
                for (int index = 0; index < length; index++) {
                    codePageMap[index] = stream.readShort();
                }
            }
        } catch (Exception ignored) {
            // A failed load clears the map rather than keeping a partly filled one.
            codePageMap = null;
            return false;
        } finally {
            if (ownsStream) {
                closeQuietly(stream);
            }
        }
        // True is also returned when no source matched and the map was not touched.
        return true;
    }

    public static DataOutputStream saveCodePageMap(DataOutputStream stream) {
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer();
                stream = new DataOutputStream(buffer);
            }
            stream.writeByte(99);
            // A null map is written as a zero count with no entries.
            int length = codePageMap != null ? codePageMap.length : 0;
            stream.writeInt(length);
            for (int index = 0; index < length; index++) {
                stream.writeShort(codePageMap[index]);
            }
        } catch (Exception ignored) {}
        if (buffer != null && !writeRecord("cp.map", buffer.toByteArray())) {
            BrowserCanvas.instance2.showMessage(getString(147));
        }
        return stream;
    }

    public static DataOutputStream saveHsFlags(DataOutputStream stream) {
        ByteBuffer buffer = null;
        try {
            if (stream == null) {
                buffer = new ByteBuffer(hsCount);
                stream = new DataOutputStream(buffer);
            }
            // 104 is the tag 'h'. Exactly hsCount flags are written, so hsFlags must hold at least
            // that many.
            stream.writeByte(104);
            int count = hsCount;
            stream.writeInt(count);
            for (int index = 0; index < count; index++) {
                stream.writeBoolean(hsFlags[index]);
            }
        } catch (Exception ignored) {}
        if (buffer != null && !writeRecord("hs", buffer.toByteArray())) {
            BrowserCanvas.instance2.showMessage(getString(147));
        }
        return stream;
    }

    public static boolean loadHsFlags(DataInputStream stream) {
        try {
            // The array is sized from hsCount only when it does not yet exist.
            if (hsFlags == null) {
                hsFlags = new boolean[hsCount];
            }
            if (stream == null) {
                stream = new DataInputStream(new ByteArrayInputStream(readRecord("hs")));
            }
            if (stream.readUnsignedByte() != 104) {
                return false;
            }
            int count = stream.readInt();
            // The count comes from the stream. A count larger than the array ends in the catch,
            // with the earlier flags already replaced.
            for (int index = 0; index < count; index++) {
                hsFlags[index] = stream.readBoolean();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // Returns true when the bookmark list had to be built from defaults (and was saved).
    public static boolean loadBookmarks() {
        // created can only become true on the first call, when the list is built from the defaults
        // and prepare reports so.
        boolean created = false;
        if (bookmarks == null) {
            bookmarks = new RecordList(97, 7);
            bookmarks.items = PageLoader.load(null, true, "b4", 0);
            if (bookmarks.items == null) {
                bookmarks.items = PageLoader.load(null, false, null, 66);
                created = RecordList.prepare(bookmarks.items, false);
            }
            // The flag is set even when neither the record nor the defaults gave any items.
            bookmarkListLoaded = true;
        }
        if (created) {
            saveBookmarks();
        }
        if (searchEngines == null) {
            searchEngines = new Vector(0);
            // The stored "se1" list is preferred. The defaults are used only when it cannot be
            // loaded.
            if ((searchEngines = PageLoader.load(null, true, "se1", 0)) == null) {
                searchEngines = PageLoader.load(null, false, null, 67);
            }
        }
        return created;
    }

    public static void saveBookmarks() {
        // modified is cleared only after a successful save, so a failed save keeps the list marked
        // as changed.
        if (!PageLoader.save(null, "b4", bookmarks.items)) {
            BrowserCanvas.instance2.showMessage(getString(147));
            return;
        }
        bookmarks.modified = false;
    }

    public static void loadT2List() {
        if (t2List == null) {
            // Unlike the bookmarks, a missing "t2" record gives an empty list, not defaults, and
            // nothing is saved.
            t2List = new RecordList(53265, 154);
            t2List.items = PageLoader.load(null, true, "t2", 0);
            if (t2List.items == null) {
                t2List.items = new Vector(0);
            }
        }
    }

    public static void saveT2List() {
        if (!PageLoader.save(null, "t2", t2List.items)) {
            BrowserCanvas.instance2.showMessage(getString(147));
            return;
        }
        t2List.modified = false;
    }

    // Backup layout: header text, section count, one offset per section plus the end offset, then the sections.
    public static byte[] createBackup() {
        // bookmarks must already be loaded. Any failure, a null bookmarks included, returns null
        // instead of a partial backup.
        DataOutputStream out = null;
        DataOutputStream sectionOut = null;
        ByteArrayOutputStream sectionBytes = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeUTF("OMm backup file 3.1.2");
            // writeUTF adds a two-byte length to the 21 ASCII chars of the header text, so
            // headerSize is 23.
            int headerSize = bytes.size();
            Vector sections = new Vector();
            // One buffer collects every section. It is copied and reset after each save, so each
            // array holds exactly one section. DataOutputStream does not buffer, so toByteArray
            // already sees every write.
            sectionBytes = new ByteArrayOutputStream();
            PageLoader.save(sectionOut = new DataOutputStream(sectionBytes), "b4", bookmarks.items);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "se1", searchEngines);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "h3", historyList);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "eu", euList);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            PageLoader.save(sectionOut, "srv", serverList);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // loadT2List makes sure t2List exists before its items are read.
            loadT2List();
            PageLoader.save(sectionOut, "t2", t2List.items);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveHotkeys(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // The order of the sections is their position in the offset table. A reader relies on
            // it, so new sections belong at the end.
            saveState(sectionOut, true);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveMainData(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // This also clears settingsChanged, although nothing is stored in the "d" record.
            saveSettings(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            updateState();
            saveSessionData(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveExtraSettings(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveUserData(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveHsFlags(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            saveCodePageMap(sectionOut);
            sections.addElement(sectionBytes.toByteArray());
            sectionBytes.reset();
            // Each later offset is the previous one plus the length of the section before it. A
            // final offset marks the end, so each section's length is the difference of
            // neighbouring offsets.
            int offset = headerSize + (sections.size() << 1) + 2;
            out.writeShort(sections.size());
            for (int index = 0; index < sections.size(); index++) {
                out.writeInt(offset);
                offset += ((byte[]) sections.elementAt(index)).length;
            }
            out.writeInt(offset);
            for (int index = 0; index < sections.size(); index++) {
                out.write((byte[]) sections.elementAt(index));
            }
            return bytes.toByteArray();
        } catch (Throwable ignored) {
            return null;
        } finally {
            closeQuietly(sectionBytes);
            closeQuietly(sectionOut);
            closeQuietly(out);
        }
    }
}
