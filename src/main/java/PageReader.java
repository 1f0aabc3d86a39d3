import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The stream a reply is read from (the frames MultiplexStream receives).
 * <p>
 * A plain reader (enciphered false) passes the bytes of one reply on; with mirror set every byte also
 * goes into the listener's contentBuffer, so a snapshot can parse the same reply again.
 * <p>
 * An enciphered reader is the server side of an enciphered connection (MultiplexStream, mode 1): it
 * first reads the server's answer to the handshake (needsRetry), then deciphers the frames, which
 * come in chunks of u2 length n and n + 32 bytes enciphered with the session's server cipher: the
 * data and the MAC over the length and the data. It carries frames of every channel, so it mirrors
 * nothing.
 */
public final class PageReader extends InputStream {
    /**
     * The reader passes bytes on in one of two ways: deciphered chunks when enciphered is set, or
     * the stream's bytes as they come when it is not.
     */
    private final PageLoader listener;
    private final InputStream in;
    private final boolean mirror;
    private final boolean enciphered;
    // the deciphered chunk: data from offset 2 up to length
    private byte[] chunk;
    private int offset;
    private int length;

    public PageReader(PageLoader listener, InputStream in, boolean mirror, boolean enciphered) {
        this.listener = listener;
        this.in = in;
        this.mirror = mirror;
        this.enciphered = enciphered;
    }

    /**
     * Reads the server's answer to the handshake just sent: 0 accepts it; 1 brings the server key
     * (u2 id length, id, u2 signature int count, ints, u2 modulus int count, ints, s8 expiry),
     * which RecordUtil.setKeys stores and checkLicense must then accept before the handshake is
     * sent again.
     */
    public final boolean needsRetry() throws IOException {
        // DataInputStream does no buffering, so only the answer's bytes are taken and the frames
        // after it stay in the stream.
        DataInputStream data = new DataInputStream(in);
        int answer = data.readUnsignedByte();
        if (answer == 0) {
            return false;
        }
        if (answer != 1) {
            throw new IOException("handshake refused");
        }
        byte[] id = new byte[data.readUnsignedShort()];
        data.readFully(id);
        int[] signature = readInts(data);
        int[] modulus = readInts(data);
        // The expiry is the last field, read as a signed 8-byte value.
        RecordUtil.setKeys(id, signature, modulus, data.readLong());
        return true;
    }

    private static int[] readInts(DataInputStream data) throws IOException {
        int[] ints = new int[data.readUnsignedShort()];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = data.readInt();
        }
        return ints;
    }

    public final int read() throws IOException {
        if (enciphered) {
            // A chunk with n = 0 leaves offset equal to length, so the loop reads on rather than
            // returning a byte past the data.
            while (offset >= length) {
                if (!nextChunk()) {
                    return -1;
                }
            }
            return chunk[offset++] & 255;
        }
        int b = in.read();
        // A byte is copied only after it was read, so contentBuffer holds exactly the bytes passed
        // on.
        if (b >= 0 && mirror && listener != null && listener.contentBuffer != null) {
            listener.contentBuffer.write(b);
        }
        return b;
    }

    private boolean nextChunk() throws IOException {
        int high = in.read();
        // End of stream is a normal end only before a chunk starts; after its first length byte it
        // is an EOFException.
        if (high < 0) {
            return false;
        }
        int low = in.read();
        if (low < 0) {
            throw new EOFException();
        }
        int n = high << 8 | low;
        // The two plain length bytes stay at 0 and 1 so the MAC input is one run; n is at most
        // 65535, so the block is at most 65569 bytes.
        byte[] block = new byte[n + 34];
        block[0] = (byte) high;
        block[1] = (byte) low;
        new DataInputStream(in).readFully(block, 2, n + 32);
        // Data and MAC are deciphered together in arrival order, which keeps the keystream in
        // step; the length bytes are not enciphered.
        RecordUtil.receiveCipher.applyKeystream(block, 2, n + 32);
        byte[] mac = new byte[32];
        RecordUtil.receiveMac.updateMac(block, 0, n + 2);
        RecordUtil.receiveMac.finishMac(mac, 0);
        // All 32 bytes must match; on a mismatch the chunk is dropped and the read fails.
        for (int i = 0; i < 32; i++) {
            if (mac[i] != block[n + 2 + i]) {
                throw new IOException("bad MAC");
            }
        }
        chunk = block;
        offset = 2;
        length = n + 2;
        return true;
    }

    public final void close() throws IOException {
        in.close();
    }
}
