import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class RecordUtil {
    public static int counter = 0;
    public static int buildId2 = 22015;
    public static boolean loaded;
    public static boolean enabled3 = true;
    public static boolean active3 = true;
    public static boolean dirty = false;
    public static boolean dirty2 = false;
    public static boolean dataChanged = false;
    public static boolean loading = false;
    public static boolean dataChanged2;
    public static boolean cacheEnabled = true;
    public static int timeoutMillis = 120000;
    public static long lastSaveTime;
    public static boolean hasPendingSync;
    public static boolean locked = false;
    public static boolean autoScroll = true;
    public static boolean dirty3;
    public static boolean highlight;
    public static boolean animated = true;
    public static boolean focused2 = true;
    public static boolean debugMode;
    public static boolean active = true;
    public static boolean cheatUsed;
    public static boolean dirtyFlag = false;
    public static long frameStartTime;
    public static int margin = 20;
    public static int columnWidth2 = 30;
    public static boolean showToolbar;
    public static boolean needsRedraw;
    public static boolean enabled2;
    public static boolean enabledFlag = true;
    public static boolean showHelp = true;
    public static boolean allowWrap = true;
    public static boolean hadError;
    public static int maxItems2 = 10;
    public static int retryCount = 0;
    public static boolean spellCheck = false;
    public static int errorCount = 0;
    public static boolean skipIntro = false;
    public Hashtable properties;
    private static byte[] keyBytes;
    public static RecordUtil instance;
    public static MultiplexStream activeSession;
    public static boolean busy2;
    public static int backlightMode = -1;
    public static boolean decodeKeys;
    public static int[] palette;
    public static int hourOffset;
    public static int minuteOffset;
    public static String lastTitle;
    public static RuntimeException baseException = new RuntimeException();
    private static char[] charBuffer3;
    public static DelayedTask appContext;
    public static PathUtil[] colorSet = new PathUtil[2];
    public static FileBackend[] bottomArrows = new FileBackend[2];
    public static DirectoryModel currentView;
    public static BookmarkManager findLinkIndex;
    public static DirectoryModel formLoader;
    public static short[] charMap;
    public static boolean backlightOnStart = false;
    public static boolean backlightOnInput = false;
    public static boolean backlightOnAlarm = false;
    public static boolean useLcduiLight;
    public static int lightIntensity = 100;
    public static int lightDurationSec = 120;
    public static boolean lightControl;
    public static boolean lightRepeat;
    public static boolean lightWasOn;
    private static Timer lightTimer;
    private static DelayedTask lightOffTask;
    public static boolean lightOn;
    private static Timer cleanupTimer;
    private static DelayedTask cleanupTask;
    public static int firstTotal;
    public static boolean flagCV;
    /**
     * CacheSlot 0 is stored in the basic settings block, slot 1 only in the extended block.
     */
    public static String[] autofillValues = {"", ""};
    public static String accountName = "";
    public static String accountPassword = "";
    public static boolean flagAH = false;
    public static boolean flagCX;
    public static boolean flagCY;
    public static Vector bookmarks;
    public static Config keyboard;
    public static Vector historyLog;
    public static Vector bookmarks2;
    public static boolean flagB;
    public static boolean confirmExit2 = true;
    public static boolean flagCD2 = false;
    public static boolean flagCE2 = true;
    public static boolean flagCF2 = false;
    public static int historyLimit = 10;
    public static boolean flagCG2;
    public static boolean flagCH2;
    public static ListHandler command;
    private static StringBuffer buffer = new StringBuffer(30);
    public static int maxBytes = 307199;
    public static boolean flagCT2;
    public static String baseUrl = "";
    public static int maxHistory = 100;

    /**
     * Layout: tag byte 99, palette length as an int, then one int per entry. With a null argument
     * the bytes are buffered and saved to record "c"; otherwise they are appended to the caller's
     * stream and nothing is saved. Write errors are swallowed, so a partial buffer can still be
     * saved.
     */
    public static DataOutputStream writeSortOrder(DataOutputStream dataOutputStream) {
        DataOutputStream dataOutputStream2 = null;
        ByteBuffer dataOutputByteBuffer = null;
        try {
            if (dataOutputStream == null) {
                dataOutputByteBuffer = new ByteBuffer(256);
                dataOutputStream2 = new DataOutputStream(dataOutputByteBuffer);
            } else {
                dataOutputStream2 = dataOutputStream;
            }
            dataOutputStream2.writeByte(99);
            int i3 = palette.length;
            dataOutputStream2.writeInt(i3);
            for (int i2 = 0; i2 < i3; i2++) {
                dataOutputStream2.writeInt(palette[i2]);
            }
        } catch (Exception unused) {
        }
        if (dataOutputByteBuffer != null && !saveRecordStore("c", dataOutputByteBuffer.toBytes())) {
            BrowserCanvas.instance2.showInfo(getStringEntry(147));
        }
        return dataOutputStream2;
    }

    /**
     * Returns false if the tag byte is not 99, the record cannot be read, or the stored count
     * exceeds palette.length. In that last case, entries read before the index failure stay
     * overwritten.
     */
    public static boolean readSortOrder(DataInputStream dataInputStream) {
        try {
            DataInputStream dataInputStream2 = dataInputStream;
            if (dataInputStream2 == null)
                dataInputStream2 = new DataInputStream(new ByteArrayInputStream(readRecordStore("c")));
            if (dataInputStream2.readUnsignedByte() != '\u0063')
                return false;
            int i3 = dataInputStream2.readInt();
            for (int i2 = 0; i2 < i3; i2++)
                palette[i2] = dataInputStream2.readInt();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Each list is read only when the tag byte before it matches, 76 for primary items and 108 for
     * secondary. dataChanged2 is cleared only when the whole read succeeds. The stream is closed
     * only when this method opened it.
     */
    private static boolean readTasks(DataInputStream dataInputStream2) {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = dataInputStream2;
        try {
            if (dataInputStream == null) {
                byteArrayInputStream = new ByteArrayInputStream(readRecordStore("dtasks"));
                dataInputStream = new DataInputStream(byteArrayInputStream);
            }
            if (dataInputStream.readUnsignedByte() == 76)
                Settings.primaryItems = readVector(dataInputStream, true);
            if (dataInputStream.readUnsignedByte() == 108)
                Settings.secondaryItems = readVector(dataInputStream, false);
            dataChanged2 = false;
        } catch (Exception exception) {
            return false;
        } finally {
            if (byteArrayInputStream != null)
                closeQuietly(dataInputStream);
        }
        return true;
    }

    /**
     * bool must match the kind of list written: true reads ListItems and passes each one its
     * index, false reads String[] entries.
     */
    private static Vector readVector(DataInputStream dataInputStream, boolean bool) throws IOException {
        short s2;
        int i = dataInputStream.readInt();
        Vector vector = (Vector) new Vector<Object>(i);
        short s1;
        for (s1 = 0; s1 < i; s1++) {
            if (bool) {
                s2 = (short) s1;
                vector.addElement(Settings.readItem(dataInputStream, s2));
            } else {
                vector.addElement(Settings.readEntry(dataInputStream));
            }
        }
        return vector;
    }

    /**
     * Writes tag 76 with the primary list, then tag 108 with the secondary list, matching
     * readTasks. With a null argument the result is saved to record "dtasks", and dataChanged2 is
     * cleared only on a successful save.
     */
    public static DataOutputStream writeTasks(DataOutputStream dataOutputStream2) {
        DataOutputStream dataOutputStream = null;
        ByteBuffer byteBuffer = null;
        try {
            if (dataOutputStream2 == null) {
                byteBuffer = new ByteBuffer(512);
                dataOutputStream = new DataOutputStream(byteBuffer);
            } else {
                dataOutputStream = dataOutputStream2;
            }
            dataOutputStream.writeByte(76);
            writeVector(dataOutputStream, Settings.primaryItems);
            dataOutputStream.writeByte(108);
            writeVector(dataOutputStream, Settings.secondaryItems);
        } catch (Exception exception) {
        }
        if (byteBuffer != null) {
            closeQuietly(byteBuffer);
            closeQuietly(dataOutputStream);
            if (!saveRecordStore("dtasks", byteBuffer.toBytes())) {
                BrowserCanvas.instance2.showInfo(getStringEntry(147));
            } else {
                dataChanged2 = false;
            }
        }
        return dataOutputStream;
    }

    /**
     * A null vector is written as count 0. ListItem elements go through writeItem and String[]
     * elements through writeEntry, mirroring readVector's choice between readItem and readEntry.
     */
    private static void writeVector(DataOutputStream dataOutputStream, Vector vector) throws IOException {
        int i;
        int i2 = (vector != null) ? vector.size() : 0;
        dataOutputStream.writeInt(i2);
        for (i = 0; i < i2; i++) {
            Object object;
            if ((object = vector.elementAt(i)) != null && object instanceof ListItem) {
                Settings.writeItem(dataOutputStream, (ListItem) object);
            } else if (object != null && object instanceof String[]) {
                Settings.writeEntry(dataOutputStream, (String[]) object);
            }
        }
    }

    /**
     * A null vector is written as count 0, and null strings inside an array are written as empty
     * strings. Each array carries its own length, so arrays of different sizes can be read back.
     */
    private static void writeStringArrayVector(DataOutputStream dataOutputStream, Vector vector) {
        try {
            int j;
            int i = (vector != null) ? vector.size() : 0;
            dataOutputStream.writeInt(i);
            for (int i2 = 0; i2 < i; i2++) {
                String[] arrayOfString = (String[]) vector.elementAt(i2);
                dataOutputStream.writeInt(arrayOfString.length);
                for (j = 0; j < arrayOfString.length; j++)
                    dataOutputStream.writeUTF(nullToEmpty(arrayOfString[j]));
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns null rather than a partial vector if anything fails, so callers must handle null.
     */
    private static Vector readStringArrayVector(DataInputStream dataInputStream) {
        Vector vector = null;
        try {
            int i = dataInputStream.readInt();
            vector = new Vector(i);
            for (int j = 0; j < i; j++) {
                int k = dataInputStream.readInt();
                String[] arrayOfString = new String[k];
                for (int m = 0; m < k; m++)
                    arrayOfString[m] = dataInputStream.readUTF();
                setAt(vector, arrayOfString, j);
            }
        } catch (Exception exception) {
            vector = null;
        }
        return vector;
    }

    private static void writeStringVector(DataOutputStream dataOutputStream, Vector vector) {
        try {
            int i = (vector != null) ? vector.size() : 0;
            dataOutputStream.writeInt(i);
            for (int i2 = 0; i2 < i; i2++) {
                String str = (String) vector.elementAt(i2);
                dataOutputStream.writeUTF(str);
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns null on any read failure, not an empty vector.
     */
    private static Vector readStringVector(DataInputStream dataInputStream) {
        Vector vector = null;
        try {
            int i = dataInputStream.readInt();
            vector = new Vector(i);
            for (int j = 0; j < i; j++) {
                String str = dataInputStream.readUTF();
                setAt(vector, (Object) str, j);
            }
        } catch (Exception exception) {
            vector = null;
        }
        return vector;
    }

    /**
     * Field order here must mirror writeSettings exactly, because nothing but position identifies
     * a field. When bool is false, only the block up to lastTitle is read and true is returned. If
     * reading fails partway, the fields already read keep their new values and false is returned.
     */
    public static boolean readSettings(DataInputStream dataInputStream2, boolean bool) {
        boolean bool2 = false;
        try {
            DataInputStream dataInputStream = dataInputStream2;
            if (dataInputStream == null)
                dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecordStore("m")));
            if (dataInputStream.readUnsignedByte() != '\155')
                return bool2;
            baseUrl = dataInputStream.readUTF();
            maxHistory = dataInputStream.readInt();
            margin = dataInputStream.readInt();
            columnWidth2 = dataInputStream.readInt();
            enabledFlag = dataInputStream.readBoolean();
            needsRedraw = dataInputStream.readBoolean();
            enabled2 = dataInputStream.readBoolean();
            showToolbar = dataInputStream.readBoolean();
            allowWrap = dataInputStream.readBoolean();
            showHelp = dataInputStream.readBoolean();
            flagCX = dataInputStream.readBoolean();
            flagCV = dataInputStream.readBoolean();
            autofillValues[0] = dataInputStream.readUTF();
            accountName = dataInputStream.readUTF();
            accountPassword = dataInputStream.readUTF();
            lastTitle = dataInputStream.readUTF();
            if (!bool)
                return true;
            flagCY = dataInputStream.readBoolean();
            flagAH = dataInputStream.readBoolean();
            retryCount = dataInputStream.readInt();
            spellCheck = dataInputStream.readBoolean();
            bookmarks2 = readStringArrayVector(dataInputStream);
            bookmarks = readStringVector(dataInputStream);
            historyLog = readStringVector(dataInputStream);
            // These three booleans are read and discarded; writeSettings writes three false values
            // in the same place so the positions of later fields stay fixed.
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            autofillValues[1] = dataInputStream.readUTF();
            errorCount = dataInputStream.readInt();
            skipIntro = dataInputStream.readBoolean();
            decodeKeys = dataInputStream.readBoolean();
            Settings.pageSize = dataInputStream.readInt();
            Settings.useCompression = dataInputStream.readBoolean();
            Settings.retryLimit = dataInputStream.readInt();
            Settings.proxyHost = dataInputStream.readUTF();
            Settings.proxyUser = dataInputStream.readUTF();
            Settings.proxyPassword = dataInputStream.readUTF();
            Settings.timeoutSecs = dataInputStream.readInt();
            confirmExit2 = dataInputStream.readBoolean();
            flagCT2 = dataInputStream.readBoolean();
            maxBytes = dataInputStream.readInt();
            Settings.encodingMode = (byte) dataInputStream.readByte();
            flagCD2 = dataInputStream.readBoolean();
            flagB = dataInputStream.readBoolean();
            flagCE2 = dataInputStream.readBoolean();
            flagCG2 = dataInputStream.readBoolean();
            Settings.lastSync = dataInputStream.readLong();
            flagCH2 = dataInputStream.readBoolean();
            Settings.keepAlive = dataInputStream.readBoolean();
            hadError = dataInputStream.readBoolean();
            maxItems2 = dataInputStream.readInt();
            flagCF2 = dataInputStream.readBoolean();
            historyLimit = dataInputStream.readInt();
            Settings.cacheLevel = dataInputStream.readInt();
            bool2 = true;
        } catch (Exception exception) {
            bool2 = false;
        }
        return bool2;
    }

    /**
     * Writes the tag byte 109 and then every setting in the order readSettings expects. New fields
     * can only be appended after cacheLevel, or older records will be misread. With a null
     * argument the bytes go to record "m", and dirty2 is cleared only when that save succeeds.
     */
    public static DataOutputStream writeSettings(DataOutputStream dataOutputStream2) {
        DataOutputStream dataOutputStream = null;
        ByteBuffer byteBuffer = null;
        try {
            if (dataOutputStream2 == null) {
                byteBuffer = new ByteBuffer(512);
                dataOutputStream = new DataOutputStream(byteBuffer);
            } else {
                dataOutputStream = dataOutputStream2;
            }
            dataOutputStream.writeByte(109);
            dataOutputStream.writeUTF(nullToEmpty(baseUrl));
            dataOutputStream.writeInt(maxHistory);
            dataOutputStream.writeInt(margin);
            dataOutputStream.writeInt(columnWidth2);
            dataOutputStream.writeBoolean(enabledFlag);
            dataOutputStream.writeBoolean(needsRedraw);
            dataOutputStream.writeBoolean(enabled2);
            dataOutputStream.writeBoolean(showToolbar);
            dataOutputStream.writeBoolean(allowWrap);
            dataOutputStream.writeBoolean(showHelp);
            dataOutputStream.writeBoolean(flagCX);
            dataOutputStream.writeBoolean(flagCV);
            dataOutputStream.writeUTF(nullToEmpty(autofillValues[0]));
            dataOutputStream.writeUTF(nullToEmpty(accountName));
            dataOutputStream.writeUTF(nullToEmpty(accountPassword));
            dataOutputStream.writeUTF(nullToEmpty(lastTitle));
            dataOutputStream.writeBoolean(flagCY);
            dataOutputStream.writeBoolean(flagAH);
            dataOutputStream.writeInt(retryCount);
            dataOutputStream.writeBoolean(spellCheck);
            writeStringArrayVector(dataOutputStream, bookmarks2);
            writeStringVector(dataOutputStream, bookmarks);
            writeStringVector(dataOutputStream, historyLog);
            // Three placeholder booleans that readSettings skips; removing them would shift every
            // later field.
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeBoolean(false);
            dataOutputStream.writeUTF(nullToEmpty(autofillValues[1]));
            dataOutputStream.writeInt(errorCount);
            dataOutputStream.writeBoolean(skipIntro);
            dataOutputStream.writeBoolean(decodeKeys);
            dataOutputStream.writeInt(Settings.pageSize);
            dataOutputStream.writeBoolean(Settings.useCompression);
            dataOutputStream.writeInt(Settings.retryLimit);
            dataOutputStream.writeUTF(Settings.proxyHost);
            dataOutputStream.writeUTF(nullToEmpty(Settings.proxyUser));
            dataOutputStream.writeUTF(nullToEmpty(Settings.proxyPassword));
            dataOutputStream.writeInt(Settings.timeoutSecs);
            dataOutputStream.writeBoolean(confirmExit2);
            dataOutputStream.writeBoolean(flagCT2);
            dataOutputStream.writeInt(maxBytes);
            dataOutputStream.writeByte(Settings.encodingMode);
            dataOutputStream.writeBoolean(flagCD2);
            dataOutputStream.writeBoolean(flagB);
            dataOutputStream.writeBoolean(flagCE2);
            dataOutputStream.writeBoolean(flagCG2);
            dataOutputStream.writeLong(Settings.lastSync);
            dataOutputStream.writeBoolean(flagCH2);
            dataOutputStream.writeBoolean(Settings.keepAlive);
            dataOutputStream.writeBoolean(hadError);
            dataOutputStream.writeInt(maxItems2);
            dataOutputStream.writeBoolean(flagCF2);
            dataOutputStream.writeInt(historyLimit);
            dataOutputStream.writeInt(Settings.cacheLevel);
        } catch (Exception exception) {
        }
        if (byteBuffer != null)
            if (!saveRecordStore("m", byteBuffer.toBytes())) {
                BrowserCanvas.instance2.showInfo(getStringEntry(147));
            } else {
                dirty2 = false;
            }
        return dataOutputStream;
    }

    /**
     * A model is committed and released only when it has changes; unchanged models stay cached.
     */
    public static void releaseScreens() {
        if (currentView != null && currentView.changed) {
            commitB4Record();
            currentView = null;
        }
        if (formLoader != null && formLoader.changed) {
            commitT2Record();
            formLoader = null;
        }
    }

    public static void ensureScreenManager() {
        if (command == null) {
            // Collecting garbage before building the handler frees memory for the new object.
            System.gc();
            command = new ListHandler(BrowserCanvas.instance2);
        }
    }

    public static void gcAndPause() {
        System.gc();
        try {
            // The 70 ms pause follows the collection request; an interrupt just ends the pause
            // early.
            Thread.sleep(70L);
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Mode 1 flashes the display backlight for lightDurationSec seconds. The other modes turn the
     * light on and record the previous state in lightWasOn.
     */
    public static void resumeLight() {
        if (lightControl)
            if (backlightMode == 1) {
                BrowserCanvas.instance2.display.flashBacklight(lightDurationSec * 1000);
            } else if (backlightOnInput || backlightOnAlarm || backlightOnStart) {
                lightWasOn = lightOn;
                if (!lightOn)
                    setBacklight(true);
            }
    }

    public static void pauseLight() {
        if (lightControl)
            if (backlightMode == 1) {
                BrowserCanvas.instance2.display.flashBacklight(0);
            } else if (backlightOnInput || backlightOnAlarm || backlightOnStart) {
                // setBacklight(false) below resets lightOn to false.
                lightOn = true;
                setBacklight(false);
            }
    }

    public static void setLights(boolean bool) {
        DeviceControl.setLights(0, bool ? lightIntensity : 0);
    }

    /**
     * Uses the DeviceControl light when only backlightOnStart is set; otherwise uses the Siemens
     * light API selected by useLcduiLight. Any pending auto-off timer is always cancelled first,
     * so each call restarts the timeout.
     */
    public static void setBacklight(boolean bool) {
        if (backlightOnStart && !backlightOnInput && !backlightOnAlarm) {
            setLights(bool);
        } else if (bool) {
            if (useLcduiLight) {
                com.siemens.mp.lcdui.Graphics.setLightOn();
            } else {
                Light.setLightOn();
            }
        } else if (useLcduiLight) {
            com.siemens.mp.lcdui.Graphics.setLightOff();
        } else {
            Light.setLightOff();
        }
        lightOn = bool;
        TimerTask timerTask = lightOffTask;
        try {
            // lightOffTask may be null on the first call; catching Throwable absorbs that.
            timerTask.cancel();
        } catch (Throwable throwable1) {
        }
        lightOffTask = null;
        if (lightTimer != null) {
            lightTimer.cancel();
            lightTimer = null;
        }
        if (bool) {
            lightOffTask = new DelayedTask(27);
            lightTimer = new Timer();
            // Auto-off delay in milliseconds, for example 120 s gives 120000 ms. lightDurationSec
            // must stay below about 2147483 s, or the int multiplication overflows.
            lightTimer.schedule(lightOffTask, (lightDurationSec * 1000));
            // The 10-second repeating task is created only once while the light stays on; a later
            // call that turns the light off cancels it.
            if (lightRepeat && (cleanupTask == null || cleanupTimer == null)) {
                cleanupTask = new DelayedTask(39);
                cleanupTimer = new Timer();
                cleanupTimer.scheduleAtFixedRate(cleanupTask, 10000L, 10000L);
            }
        } else {
            timerTask = cleanupTask;
            try {
                // cleanupTask may be null when repeat was never started; the catch absorbs that.
                timerTask.cancel();
            } catch (Throwable throwable1) {
            }
            cleanupTask = null;
            if (cleanupTimer != null) {
                cleanupTimer.cancel();
                cleanupTimer = null;
            }
        }
    }

    public static void flashBacklightContinuous() {
        if (backlightMode == 1 && lightControl)
            BrowserCanvas.instance2.display.flashBacklight(Integer.MAX_VALUE);
    }

    public static void refreshSplash(boolean bool, boolean bool2) {
        if (keyboard == null) {
            System.gc();
            keyboard = new Config();
        }
        if (bool)
            keyboard.applySettings(false, bool2);
    }

    public static void showMessageById(int i) {
        showMessage(i, null);
    }

    public static void showMessage(int i, String str) {
        prepareView();
        // colorSet and bottomArrows have two slots, so currentPage.phase must be 0 or 1.
        colorSet[BrowserCanvas.instance2.currentPage.phase].setMessageId(i);
        if (isNotEmptyString(str))
            colorSet[BrowserCanvas.instance2.currentPage.phase].setMessageText(str);
        colorSet[BrowserCanvas.instance2.currentPage.phase].show();
    }

    /**
     * Recreates the per-phase arrays if they were dropped, then makes sure the current phase has a
     * view and a backend.
     */
    public static void prepareView() {
        if (colorSet == null) {
            gcAndPause();
            colorSet = new PathUtil[2];
        }
        if (bottomArrows == null)
            bottomArrows = new FileBackend[2];
        if (colorSet[BrowserCanvas.instance2.currentPage.phase] == null)
            colorSet[BrowserCanvas.instance2.currentPage.phase] = new PathUtil();
        bottomArrows[BrowserCanvas.instance2.currentPage.phase] = ensureController(bottomArrows[BrowserCanvas.instance2.currentPage.phase]);
    }

    // Creates the backend for the configured storage type unless one already exists.
    public static FileBackend ensureController(FileBackend fileBackend) {
        if (fileBackend == null)
            switch (firstTotal) {
                case 1:
                    return new FileStore();
                case 2:
                    return new ResourceFileConnection();
                case 3:
                    return new ArchiveFileConnection();
                case 4:
                    return new RmsFileConnection();
                case 5:
                    return new NetworkFileConnection();
                default:
                    throw new Error();
            }
        return fileBackend;
    }

    /**
     * Missing or unreadable task data leaves both lists as empty vectors, never null.
     */
    public static void loadAllData() {
        readTasks((DataInputStream) null);
        if (Settings.primaryItems == null)
            Settings.primaryItems = new Vector<>(0);
        if (Settings.secondaryItems == null)
            Settings.secondaryItems = new Vector<>(0);
    }

    public static void syncPageView() {
        if (findLinkIndex == null) {
            System.gc();
            findLinkIndex = new BookmarkManager(colorSet[BrowserCanvas.instance2.currentPage.phase]);
        }
        if (colorSet != null)
            findLinkIndex.owner = colorSet[BrowserCanvas.instance2.currentPage.phase];
    }

    public static void refreshAfterUpdate() {
        // Expects currentView to be non-null here.
        if (currentView.entries != null) {
            showMessage(3, null);
            syncPageView();
        }
    }

    public static void refreshPageView() {
        syncPageView();
        findLinkIndex.load();
    }

    public static void showSyncMessage() {
        showMessage(4, null);
        syncPageView();
    }

    public static void showOverlay(int mode) {
        OverlayScreen.mode = mode;
        BrowserCanvas.instance2.overlay = new OverlayScreen();
    }

    public static String timestampFileName() {
        // Dots become NUL characters before cleanName runs, and spaces become underscores
        // afterwards.
        return PathUtil.cleanName(formatDateTime(localTimeMillis(), true).replace('.', '\0')).replace(' ', '_');
    }

    private static String twoDigits(int value) {
        if (value < 10) {
            return concat("0", String.valueOf(value));
        }
        return String.valueOf(value);
    }

    public static String formatDayDate(String suffix) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        Date date;
        // Adds the user offsets to the current time, for example hourOffset 2 and minuteOffset 30
        // give 7200000 + 1800000 = 9000000 ms.
        long time = (date = new Date()).getTime() + (hourOffset * 3600000 + minuteOffset * 60000);
        date.setTime(time);
        calendar.setTime(date);
        String result;
        // buffer is shared by all the formatters; every use must clear it and hold its lock until
        // toString.
        synchronized (buffer) {
            buffer.setLength(0);
            // Calendar field 7 is the day of week, 1 to 7, so the names come from string entries
            // 441 to 447. Field 2 is the zero-based month, hence the +1.
            result = buffer.append(getStringEntry(440 + calendar.get(7))).append(", ").append(calendar.get(5)).append('/')
                    .append(calendar.get(2) + 1).append(' ').append(suffix).toString();
        }
        return result;
    }

    /**
     * Offsets are added to system time, so the result is shifted from the device clock, not
     * converted between time zones.
     */
    public static long localTimeMillis() {
        return System.currentTimeMillis() + hourOffset * 3600000 + minuteOffset * 60000;
    }

    public static String formatDateTime(long millis, boolean bool) {
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(millis));
        String result;
        synchronized (buffer) {
            buffer.setLength(0);
            // Produces day.month.year hours:minutes:seconds. Only the day is unpadded; twoDigits
            // leaves a four-digit year unchanged.
            buffer.append(calendar.get(5)).append('.').append(twoDigits(calendar.get(2) + 1)).append('.')
                    .append(twoDigits(calendar.get(1))).append(' ');
            buffer.append(twoDigits(calendar.get(11))).append(':').append(twoDigits(calendar.get(12))).append(':')
                    .append(twoDigits(calendar.get(13)));
            result = buffer.toString();
        }
        return result;
    }

    public static String formatShortDate(long millis) {
        Calendar calendar;
        (calendar = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(millis));
        String result;
        synchronized (buffer) {
            buffer.setLength(0);
            buffer.append(calendar.get(5)).append('.');
            buffer.append(calendar.get(2) + 1 < 10 ? "0" : "").append(calendar.get(2) + 1);
            // Keeps the year digits after the first two, so a four-digit year prints as two
            // digits.
            buffer.append('.').append(String.valueOf(calendar.get(1)).substring(2));
            result = buffer.toString();
        }
        return result;
    }

    public static String formatDuration(long millis) {
        long seconds;
        // Example: 3725000 ms gives 3725 s, so hours is 1, rest is 125, minutes is 2 and seconds
        // is 5, giving " 1:02:05" with a leading space. Hours are not wrapped at 24.
        int hours = (int) ((seconds = millis / 1000L) / 3600L);
        long rest;
        int minutes = (int) ((rest = seconds - hours * 3600) / 60L);
        int secs = (int) (rest % 60L);
        String result;
        synchronized (buffer) {
            buffer.setLength(0);
            result = buffer.append(' ').append(hours).append(':').append(twoDigits(minutes)).append(':').append(twoDigits(secs)).toString();
        }
        return result;
    }

    /**
     * Matches the three-letter English abbreviations without regard to case. Any other input is
     * returned unchanged, with its original case.
     */
    public static String monthNumber(String month) {
        String lower;
        if ((lower = lowerCase(month)).equals("jan")) {
            return "01";
        }
        if (lower.equals("feb")) {
            return "02";
        }
        if (lower.equals("mar")) {
            return "03";
        }
        if (lower.equals("apr")) {
            return "04";
        }
        if (lower.equals("may")) {
            return "05";
        }
        if (lower.equals("jun")) {
            return "06";
        }
        if (lower.equals("jul")) {
            return "07";
        }
        if (lower.equals("aug")) {
            return "08";
        }
        if (lower.equals("sep")) {
            return "09";
        }
        if (lower.equals("oct")) {
            return "10";
        }
        if (lower.equals("nov")) {
            return "11";
        }
        if (lower.equals("dec")) {
            return "12";
        }
        return month;
    }

    /**
     * Returns true when page is current or stored anywhere in pages, searching from the last index
     * down. The page is activated only when it is not already current and activate is true.
     */
    public static boolean isOpen(RecordUtil page, boolean activate) {
        if (BrowserCanvas.instance2.currentPage != page) {
            int length = BrowserCanvas.instance2.views.length;
            while (--length >= 0) {
                if (BrowserCanvas.instance2.views[length] != null && BrowserCanvas.instance2.views[length] == page) {
                    if (activate) {
                        BrowserCanvas.instance2.activatePage(length);
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
