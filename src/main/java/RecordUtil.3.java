import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class RecordUtil {

	public static void initStores() {
		// A nonzero keyState creates both stores. A failure during setup turns off keyState and
		// fixedWidth; a zero keyState drops both stores.
		if (keyState != 0) {
			try {
				if (instance == null)
					instance = new RecordUtil(false);
				if (boldStore == null)
					boldStore = new RecordUtil(true);
				if (defaultMode != 0)
					loadCharMap((DataInputStream) null, (int) defaultMode, (String) null);
			} catch (Exception e) {
				fixedWidth = false;
				keyState = 0;
			}
		} else {
			instance = null;
			boldStore = null;
		}
		gcAndPause();
	}

	/**
	 * Also returns false when the store does not exist.
	 */
	public static boolean deleteStore(String s) {
		try {
			RecordStore.deleteRecordStore(s);
			return true;
		} catch (Throwable _ex) {
			return false;
		}
	}

	public static void writeShort(int i, byte[] abyte0, int j) {
		abyte0[j] = (byte) (i >>> 8);
		abyte0[j + 1] = (byte) i;
	}

	private static void writeInt(int i, byte abyte0[], int j) {
		abyte0[j] = (byte) (i >> 24);
		abyte0[j + 1] = (byte) (i >>> 16);
		abyte0[j + 2] = (byte) (i >>> 8);
		abyte0[j + 3] = (byte) i;
	}

	public static int readShort2(byte[] abyte0, int j) {
		// The result is sign-extended through the short cast: bytes 0xFF 0xFE give -2, not 65534.
		return (short) (((abyte0[j] & 0xff) << 8) + (abyte0[j + 1] & 0xff));
	}

	/**
	 * Big-endian: bytes 01 02 03 04 give 0x01020304.
	 */
	public static int readInt2(byte abyte0[], int j) {
		return ((abyte0[j] & 0xff) << 24) + ((abyte0[j + 1] & 0xff) << 16)
				+ ((abyte0[j + 2] & 0xff) << 8) + (abyte0[j + 3] & 0xff);
	}

	private static byte[] padToBuffer(byte[] abyte0) {
		// Shorter arrays are copied into a zero-filled array of baseRow bytes; longer ones are
		// returned as the same instance.
		if (abyte0.length < baseRow) {
			byte[] abyte1 = new byte[baseRow];
			System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
			return abyte1;
		} else {
			return abyte0;
		}
	}

	private static void appendHex(StringBuffer stringbuffer, int i) {
		stringbuffer.append('%');
		// Pads to two hex digits: 10 gives "%0a".
		if (i < 16) {
			stringbuffer.append('0');
		}
		stringbuffer.append(Integer.toHexString(i));
	}

	private static void appendIfSafe(StringBuffer stringbuffer, String s) {
		if (isSafeChar(s)) {
			stringbuffer.append(s);
		}
	}

	public static final String joinParts(String s) {
		return joinParts("", s, null, null, null, null);
	}

	public static final String joinParts(String s, String s1) {
		return joinParts(s, s1, null, null, null, null);
	}

	public static final String joinParts(String s, String s1, String s2) {
		return joinParts(s, s1, s2, null, null, null);
	}

	public static final String joinParts(String s, String s1, String s2,
			String s3) {
		return joinParts(s, s1, s2, s3, null, null);
	}

	public static final String joinParts(String s, String s1, String s2,
			String s3, String s4) {
		return joinParts(s, s1, s2, s3, s4, null);
	}

	public static final String joinParts(String s, String s1, String s2,
			String s3, String s4, String s5) {
		// Parts that isSafeChar rejects are dropped silently; the shorter overloads fill the
		// unused slots with null.
		StringBuffer stringbuffer = new StringBuffer();
		appendIfSafe(stringbuffer, s);
		appendIfSafe(stringbuffer, s1);
		appendIfSafe(stringbuffer, s2);
		appendIfSafe(stringbuffer, s3);
		appendIfSafe(stringbuffer, s4);
		appendIfSafe(stringbuffer, s5);
		return stringbuffer.toString();
	}

	public static Object getElement(int i, int type) {
		// Out-of-range rows and null rows give null; type is not range-checked.
		if (cachedRows == null || i < 0 || i >= cachedRows.size()) {
			return null;
		}
		Object aobj[] = (Object[]) cachedRows.elementAt(i);
		if (aobj == null) {
			return null;
		}
		return aobj[type];
	}

	private static RecordUtil storeForFont(Font font) {
		// Bold fonts use boldStore; all other fonts use instance.
		if (font.isBold()) {
			return boldStore;
		}
		return instance;
	}

	public static final DataInputStream openStream(int i) throws IOException {
		DataInputStream datainputstream;
		// Bit 0x40 selects the "/v" resource; otherwise the entry comes from the cached record
		// bytes.
		if ((i & 0x40) != 0) {
			InputStream inputstream = openResourceStream((i & 0x40) != 0 ? "/v"
					: "/t");
			datainputstream = new DataInputStream(inputstream);
		} else {
			// Record 1 of store "r" is read once and cached for all later entries.
			if (keyBytes == null) {
				keyBytes = readRecord(1, "r");
			}
			if (keyBytes == null) {
				cursorVisible = false;
			}
			InputStream flashinputstream = new ByteArrayInputStream(keyBytes);
			datainputstream = new DataInputStream(flashinputstream);
		}
		seekEntry(i, datainputstream);
		return datainputstream;
	}

	/**
	 * Reads a table of unsigned-short offsets indexed by the low 6 bits of i. Each offset counts
	 * from the position just after the pair of shorts read. For example, with index 3 the shorts
	 * sit at bytes 6 and 8; if they hold 10 and 20, the length is 20+2-10=12 and the entry starts
	 * at byte 12+10=22.
	 */
	private static int seekEntry(int i, DataInputStream datainputstream)
			throws IOException {
		skipFully(datainputstream, 2 * (i & 0x3f));
		int j = datainputstream.readUnsignedShort();
		int k = (datainputstream.readUnsignedShort() + 2) - j;
		skipFully(datainputstream, j);
		return k;
	}

	private static InputStream openResourceStream(String s) {
		return Runtime.getRuntime().getClass().getResourceAsStream(s);
	}

	public static final void skipFully(InputStream inputstream, long l)
			throws IOException {
		for (; l > 0L; l -= inputstream.skip(l))
			;
	}

	public static final Object[] getRow(int idx) {
		if (currentView.entries != null) {
			return (Object[]) currentView.entries.elementAt(idx);
		}
		return null;
	}

	public static final String getStringEntry(int stringId) {
		// If loading fails or the version byte is not 1, strings stays null, so every call retries
		// the load and rebuilds baseUrl2 and currentLocale.
		if (strings == null) {
			DataInputStream datainputstream = null;
			try {
				datainputstream = openStream(65);
				if (1 == datainputstream.readByte()) {
					lastSearch = datainputstream.readUTF();
					// The count includes the entry skipped on the next line.
					strings = new String[datainputstream.readShort() - 1];
					datainputstream.readUTF();
					for (int i = 0; i < strings.length; i++) {
						strings[i] = datainputstream.readUTF();
					}
				}
				String[] astring = new String[strings.length];
				int totalLen = 0;
				for (int j = 0; j < strings.length; j++) {
					totalLen += strings[j].length();
				}

				char[] achar = new char[totalLen];
				int filled = 0;
				for (int k = 0; k < strings.length; k++) {
					strings[k].getChars(0, strings[k].length(), achar, filled);
					filled += strings[k].length();
				}

				// all entries share one backing string
				String mergedString = new String(achar);
				int offset = 0;
				for (int l = 0; l < strings.length; l++) {
					astring[l] = mergedString.substring(offset, offset
							+= strings[l].length());
				}

				strings = astring;
			} catch (Throwable throwable) {
			} finally {
				closeQuietly(datainputstream);
			}

			baseUrl2 = new StringBuffer(appName).append(" hifi")
					.append(appVersion.length() <= 0 ? ""
							: " ").append(appVersion).append(
							buildId.length() <= 0 ? "" : " ").append(buildId)
					.append(" v. 3.1.10423, 20080229 /mod v.3.12.12173, 20090508")
					.append(" [").append("PAGEPIC")
					.append(',').append("BACKLIGHT").append(',').append(
							"POINTER").append(',').append("MEDIA").append(',')
					.append("COLORS").append(',').append("CACHE_ON_DISK").append(
							',').append("FONTS").append(',')
					.append("EXTJPEG").append(',').append("FTP")
					.append(',')
					.append("JSR75").append(
							',').append("SIE2").append(',').append("MOTO1")
					.append(',').append("MOTO2").append(',').append("FFS")
					.append(']').toString();
			currentLocale = new StringBuffer(appName).append(
					"/3.1.10423/hifi/").append(appVersion).append('/').append(
					buildId).toString();
		}
		// Indexes past the table, or entries that are missing, give "?".
		return strings != null && stringId < strings.length
				&& strings[stringId] != null ? strings[stringId] : "?";
	}

	public static final byte[] readResource(int i) {
		DataInputStream datainputstream = null;
		Object obj = null;
		try {
			if ((i & 0x40) != 0) {
				datainputstream = new DataInputStream(openResourceStream((i & 0x40) != 0 ? "/v" : "/t"));
				int j = seekEntry(i, datainputstream);
				obj = new byte[j];
				datainputstream.readFully(((byte[]) (obj)), 0, j);
			} else {
				if (keyBytes == null && (keyBytes = readRecord(1, "r")) == null) {
					cursorVisible = false;
				}
				// Same layout as seekEntry, applied to the cached bytes: the entry data starts at
				// k+4+l.
				int k = 2 * (i & 0x3f);
				int l = readShort2(keyBytes, k);
				int record = (readShort2(keyBytes, k + 2) + 2) - l;
				obj = new byte[record];
				System.arraycopy(keyBytes, k + l + 4, obj, 0, record);
			}
		} catch (Exception exception) {
			obj = null;
		} finally {
			closeQuietly(datainputstream);
		}
		return ((byte[]) (obj));
	}

	public static byte[] readRecord(int i, String s) {
		RecordStore recordstore = null;
		byte[] abyte0 = null;
		try {
			if (s != null) {
				recordstore = RecordStore.openRecordStore(s, true);
				abyte0 = recordstore.getRecord(i);
			} else {
				DataInputStream datainputstream = openStream(i);
				abyte0 = new byte[datainputstream.readUnsignedShort()];
				datainputstream.readFully(abyte0);
			}
			// packed data: 4-byte unpacked length, then the packed bytes
			if (s == null || (i == 1) && s.equals("r")) {
				int len = readInt2(abyte0, 0);
				DecodingInputStream inputstream = new DecodingInputStream(new ByteArrayInputStream(abyte0, 4,
						abyte0.length - 4), (byte) 0);
				abyte0 = new byte[len];
				inputstream.read(abyte0, 0, len);
				inputstream.close();
			}
		} catch (Exception exception) {
		} finally {
			closeQuietly(recordstore);
		}
		return abyte0;
	}

	public static int optionCode(String s) {
		if (s != null && s.length() > 2 && s.startsWith("o:")) {
			// Char 2 becomes the low byte and char 3 the high byte: "o:ab" gives 0x6261. Input
			// without the prefix, or "o:" alone, gives -1.
			return (s.length() > 3 ? s.charAt(3) << 8 & 0xff00 : 0) | s.charAt(2);
		}
		return -1;
	}

	private static byte[] intToBytes(int i) {
		byte[] abyte0 = new byte[4];
		abyte0[0] = (byte) (i >> 24);
		abyte0[1] = (byte) (i >> 16);
		abyte0[2] = (byte) (i >> 8);
		abyte0[3] = (byte) i;
		return abyte0;
	}

	public static final synchronized boolean saveRecordStore(String s,
			byte[] abyte0) {
		RecordStore recordstore = null;
		// The old store is deleted first, so a failed write leaves no data behind. Null data
		// leaves an empty store and still returns true.
		deleteStore(s);
		try {
			recordstore = RecordStore.openRecordStore(s, true);
			if (abyte0 != null) {
				addEncodedRecord(recordstore, abyte0);
			}
		} catch (Throwable _ex) {
			return false;
		} finally {
			closeQuietly(recordstore);
		}

		return true;
	}

	public static final synchronized int writeRecord(int i, byte[] abyte0,
			String s, boolean flag) {
		if (flag) {
			deleteStore(s);
		}
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(s, true);
			// -1 appends a new record and returns its id. Otherwise record i is overwritten with
			// data zero-padded to at least baseRow bytes. Errors are swallowed, and the incoming
			// id is returned.
			if (i == -1) {
				i = addEncodedRecord(recordstore, abyte0);
			} else {
				byte[] abyte1 = padToBuffer(abyte0);
				recordstore.setRecord(i, abyte1, 0, abyte1.length);
			}
		} catch (Exception _ex) {
		} finally {
			closeQuietly(recordstore);
		}
		return i;
	}

	public static void flushBuffer(boolean flag) throws IOException {
		// The size must be counted before reset() clears the buffer.
		PageLoader
				.writeChunks(PageLoader.sharedBuffer.getBuffer(), 0,
						PageLoader.sharedBuffer
								.size());
		addResponseBytes(PageLoader.sharedBuffer
				.size());
		PageLoader.sharedBuffer.reset();
		if (flag) {
			outStream.flush();
		}
	}

	public static Image createRegion(Image image, int x, int y, int width,
			int height, int transform) {
		if (supportsRegionCopy) {
			// Only a 4-pixel-tall strip is copied, whatever height is passed in.
			return Image.createImage(image, x, y, width, 4, transform);
		}
		int[] aint = new int[width << 2];
		image.getRGB(aint, 0, width, x, y, width, 4);
		// Transform 6 swaps the declared dimensions to 4 wide by width tall.
		if (transform == 6) {
			int tmp = width;
			width = 4;
			height = tmp;
		}
		if (!partialAlpha) {
			// pixels that are not fully opaque become fully transparent
			for (int i = 0; i < aint.length; i++) {
				if (aint[i] >>> 24 != 255) {
					aint[i] &= 0xffffff;
				}
			}
		}
		return createRgbImage(aint, width, height, true);
	}

	public static Image createRgbImage(int[] aint, int width, int height,
			boolean flag) {
		try {
			return Image.createRGBImage(aint, width, height, flag);
		} catch (Throwable _ex) {
			return null;
		}
	}

	// length of the array counted from the first non-zero element at or after start
	private static int usedLength(int start, int[] aint) {
		// start must be a valid index on entry. An all-zero tail gives 0.
		while (aint[start] == 0) {
			start++;
			if (start == aint.length) {
				return 0;
			}
		}
		return aint.length - start;
	}

	public static void drawInputBox(Graphics g, int color, int x, int y,
			int w, int h, Image icon) {
		fillBackground(g, x, y, w, h, color);
		g.setColor(6052956);
		if (icon != null) {
			// Anchor 6 is VCENTER|LEFT, so the icon is centred vertically 3 pixels in from the
			// left edge.
			g.drawImage(icon, x + 3, y + (h >> 1) + 1, 6);
		}
		g.drawRect(x, y, w, h);
		g.setColor(13684944);
		g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
		g.drawLine(x + 1, y + 2, x + 1, y + h - 1);
	}

	public static int[] growIntArray(int[] aint, int i) {
		int[] aint1 = aint;
		// The array only grows, and old values are kept. A null array, a negative size or a size
		// that already fits returns the same array.
		if (aint != null && i >= 0 && aint.length < i) {
			aint1 = new int[i];
			System.arraycopy(aint, 0, aint1, 0, aint.length);
		}
		return aint1;
	}

	public static boolean[] growBooleanArray(boolean[] aflag, int i) {
		boolean[] aflag1 = aflag;
		if (aflag != null && i >= 0 && aflag.length < i) {
			aflag1 = new boolean[i];
			System.arraycopy(aflag, 0, aflag1, 0, aflag.length);
		}
		return aflag1;
	}

	public static int blendChannel(int i, int j, int k) {
		// i weights j against k on a 0..255 scale. Because of the >>8, full weight falls slightly
		// short: (255,200,0) gives 199.
		return i * j + (255 - i) * k >> 8;
	}

	public static final void detectWideImages() {
		// Cleared first, so it is true only when image 8 loads and is exactly 1 pixel wide.
		hideCursor = false;
		if (disposed) {
			return;
		}
		try {
			Image image = loadImage(8);
			if (image != null && image.getWidth() == 1) {
				hideCursor = true;
			}
		} catch (Exception _ex) {
		}
	}

	public final String getEntryText(int i) {
		try {
			byte[] abyte0 = (byte[]) history.elementAt(i);
			// Entry layout: two shorts (fields 0 and 1), then the char count at byte 4, then the
			// encoded chars from byte 6. Any failure, including a bad index, gives null.
			char[] achar = new char[readShort2(abyte0, 4)];
			decodeChars(abyte0, 6, abyte0.length - 6, achar);
			return new String(achar);
		} catch (Exception _ex) {
			return null;
		}
	}

	private int getEntryField(int field, int i) {
		try {
			byte[] abyte0 = (byte[]) history.elementAt(i);
			if (field == 0) {
				return readShort2(abyte0, 0);
			}
			if (field != 1) {
				return -1;
			}
			return readShort2(abyte0, 2);
		} catch (Exception _ex) {
			return -1;
		}
	}

	public static void refreshTimestamp() {
		writeRecordBlock((int) System.currentTimeMillis());
	}

	/**
	 * Returns null on success, otherwise the error text. A null argument is reported as an error
	 * string rather than thrown, and unsupported types are ignored.
	 */
	public static String closeQuietly(Object obj) {
		String s = null;
		try {
			if (obj instanceof RecordStore) {
				((RecordStore) obj).closeRecordStore();
			} else if (obj instanceof OutputStream) {
				((OutputStream) obj).close();
			} else if (obj instanceof InputStream) {
				((InputStream) obj).close();
			} else if (obj instanceof Connection) {
				((Connection) obj).close();
			} else if (obj instanceof FileEntry) {
				((FileEntry) obj).close();
			} else if (obj == null) {
				throw new NullPointerException("null");
			}
		} catch (Throwable throwable) {
			s = throwable.toString();
		}
		return s;
	}

	private RecordUtil(byte marker) {
		workBuffer = new byte[64];
		stateBytes = new byte[32];
	}

	public RecordUtil() {
		workBuffer = new byte[4];
		words = new int[64];
		resetDigest();
	}

	public static synchronized void setKeys(byte[] abyte0, int ai[],
			int[] aint1, long l) {
		resetCipherState();
		emptyBytes = abyte0;
		emptyInts = ai;
		checksumTable = aint1;
		expiryTime2 = l;
	}

	public final MenuItem getItem(int i) {
		return currentForm.items[readShort2(currentForm.itemIndex, i + 1)];
	}

	/**
	 * Verifies the signature in emptyInts once, then builds sessionKey once; any failed check
	 * calls resetCipherState and returns with the key state cleared.
	 */
	public static synchronized void checkLicense() {
		// valid only during the three weeks before the expiry time
		if (expiryTime2 >= System.currentTimeMillis()
				&& expiryTime2 - 21 * 24 * 60 * 60 * 1000L <= System
						.currentTimeMillis()
				&& checksumTable.length != 0) {
			if (emptyInts.length > 0) {
				RecordUtil rsautil = new RecordUtil();
				byte signature[];
				// The decoded block must start 0x00 0x01, and the byte 33 from the end must be
				// 0x00; the last 32 bytes hold the expected digest.
				if ((signature = intsToBytes(montgomeryMultiply(emptyInts,
						keySchedule)))[0] != 0 || signature[1] != 1
						|| signature[signature.length - 32 - 1] != 0) {
					resetCipherState();
					return;
				}
				// Padding bytes from index 2 onward must all be 0xFF (-1 as a signed byte).
				for (int k = 2; k < signature.length - 32 - 2; k++) {
					if (signature[k] != -1) {
						resetCipherState();
						return;
					}
				}

				// These header checks must come first, because writeDigest below overwrites
				// signature[0..31]. The digest covers the expiry time as two big-endian ints (high
				// word first), then checksumTable as bytes.
				rsautil.absorbRange(intToBytes((int) (expiryTime2 >> 32)), 0, 4);
				rsautil.absorbRange(intToBytes((int) expiryTime2), 0, 4);
				int exp[] = checksumTable;
				rsautil.absorbRange(RecordUtil
						.intsToBytes(checksumTable), 0,
						exp.length << 2);
				rsautil.writeDigest(signature, 0);
				// The freshly written digest in the first 32 bytes must equal the digest carried
				// in the last 32 bytes.
				for (int k = 0; k < 32; k++) {
					if (signature[k] != signature[k + signature.length - 32]) {
						resetCipherState();
						return;
					}
				}

				// An empty emptyInts makes later calls skip the signature check.
				emptyInts = new int[0];
			}
			if (sessionKey == null && checksumTable.length > 0) {
				fillRandom(iconBytes);
				byte abyte0[];
				fillRandom(abyte0 = new byte[checksumTable.length << 2]);
				abyte0[1] = 2;
				abyte0[0] = 0;
				// Padding bytes must be non-zero so the 0x00 at length-33 is the only separator;
				// encodeBlock is re-applied at i until that byte is non-zero.
				for (int i = 2; i < abyte0.length - 32; i++) {
					for (; abyte0[i] == 0; blankSettings.encodeBlock(abyte0, i))
						;
				}

				abyte0[abyte0.length - 32 - 1] = 0;
				blankSettings.encodeBlock(abyte0, abyte0.length - 32);
				blankSettings.decodeBlock(abyte0, abyte0.length - 32);
				// sessionKey is built only while it is null, so later calls keep the same key
				// until resetCipherState runs.
				sessionKey = intsToBytes(montgomeryMultiply(bytesToInts(abyte0,
						abyte0.length), checksumTable));
				counter2 = 0;
			}
			return;
		} else {
			resetCipherState();
			return;
		}
	}

	/**
	 * Follows the HMAC order: close the inner digest, hash outerPad and that 32-byte result, then
	 * write the final MAC over abyte0[i..i+31]. Absorbing innerPad afterwards primes the digest
	 * for the next message.
	 */
	public final void finishMac(byte[] abyte0, int i) {
		cipher.writeDigest(abyte0, i);
		cipher.absorbRange(outerPad, 0, 64);
		cipher.absorbRange(abyte0, i, 32);
		cipher.writeDigest(abyte0, i);
		cipher.absorbRange(innerPad, 0, 64);
	}

	public final void updateMac(byte[] abyte0, int i, int j) {
		cipher.absorbRange(abyte0, i, j);
	}

	public static final Image loadImage(int i) {
		byte[] abyte0;
		if ((abyte0 = readResource(i)) != null) {
			return createImage(abyte0, 0, abyte0.length);
		} else {
			return null;
		}
	}

	public static Image createImage(byte[] abyte0, int i, int j) {
		try {
			return Image.createImage(abyte0, i, j);
		} catch (Throwable _ex) {
			return null;
		}
	}

	public static Image loadImageFrom(FileEntry fileentry) {
		Image image = null;
		InputStream inputstream = null;
		try {
			image = Image.createImage(inputstream = fileentry.openInput());
		} catch (Throwable _ex) {
		}
		closeQuietly(inputstream);
		byte[] abyte0 = null;
		// Each fallback runs only if the previous attempt gave no image.
		if (image == null && !BrowserCanvas.alternateKeys) {
			image = createImage(abyte0 = fileentry.readAll(), 0, abyte0.length);
		}
		if (image == null) {
			try {
				image = DelayedTask.decodeImage(abyte0, 0, abyte0.length);
			} catch (Throwable _ex) {
			}
		}
		if (image == null) {
			try {
				image = Image.createImage(joinParts("file:///",
						fileentry.getDirectory()));
			} catch (Throwable _ex) {
			}
		}
		return image;
	}

	public static int counter = 0;
	public static int buildId2 = 22015;
	public static boolean ready;
	public static boolean enabled3 = true;
	public static boolean active3 = true;
	public static boolean busy2 = false;
	public static boolean animateFocus = true;
	/**
	 * 0x1d4c0 is 120000 ms, that is two minutes.
	 */
	public static int timeoutMillis = 0x1d4c0;
	public static Vector serverList;
	public static byte dataVersion;
	public static boolean locked = false;
	public static boolean active4 = true;
	public static long timestamp;
	public static boolean loaded;
	public static boolean enabled5;
	public Hashtable properties;
	public String[] labels;
	public static boolean supportsRegionCopy;
	private static byte[] sessionKey;
	public static RecordUtil instance;
	public static char[] charBuffer = new char[512];
	private byte[] outerPad;
	public PageLoader page;
	private int[] words;
	private static byte[] emptyBytes = new byte[0];
	private byte[] innerPad;
	public static MultiplexStream activeSession;
	private static byte[] keyBytes;
	private static long expiryTime2;
	public static DataOutputStream outStream;
	public static boolean dirty;
	public static int baseRow;
	private static String buildId;
	private RecordUtil cipher;
	public static boolean partialAlpha;
	public static boolean focused;
	public static RecordUtil boldStore;
	public static boolean hideCursor;
	public static String appName;
	public static boolean disposed;
	public static int[] palette;
	public static boolean fixedWidth;
	public static byte keyState;
	public static String lastSearch = "";
	public Object[] cachedObjects;
	private static byte[] iconBytes = new byte[32];
	public static Graphics defaultGraphics;
	public MenuItem activeForm2;
	private static String[] strings;
	public static String appVersion;
	public static Vector cachedRows;
	private static int[] emptyInts = new int[0];
	private static int[] checksumTable = new int[0];
	private static RecordUtil blankSettings = new RecordUtil((byte) 0);
	private static int counter2;
	public DataInputStream input;
	private byte[] stateBytes;
	private byte[] workBuffer;
	private CacheSlot[] fonts;
	public PageLoader currentForm;
	public Vector history;
	private static char[] charTable;
	public static Image[] images;
	public static String currentLocale;
	private static String baseUrl2;
	public static boolean cursorVisible;
	public static DirectoryModel currentView;
	public static byte defaultMode;
}
