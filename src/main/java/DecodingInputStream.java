import java.io.IOException;
import java.io.InputStream;

/**
 * Unpacks packed data: the "r" record (RecordUtil.readRecord) and the rest of a page reply after
 * token '2'. The packing is raw DEFLATE (RFC 1951, no header). Everything that packs data for this
 * client (src/main/resources-src/BuildResources.java, and the server stand-in that passes its
 * record on) writes stored blocks only, so only stored blocks are unpacked; a Huffman-coded block
 * fails with an IOException.
 */
public final class DecodingInputStream extends InputStream {
    private final InputStream in;
    // bytes left in the current block, and whether it is the final one
    private int remaining;
    private boolean last;

    /** mode 0, the only one used, is raw DEFLATE. */
    public DecodingInputStream(InputStream in, byte mode) {
        this.in = in;
    }

    public final int read() throws IOException {
        // Loops because a stored block may have LEN 0; headers are read until a block with data or
        // the final block.
        while (remaining == 0) {
            if (last) {
                return -1;
            }
            // A stored block: BFINAL and BTYPE 00 in the low bits of a byte, the rest padding,
            // then LEN and its complement NLEN, both little-endian.
            int header = in.read();
            // End of input where a header is due ends the stream, as the final block would.
            if (header < 0) {
                return -1;
            }
            last = (header & 1) != 0;
            if ((header & 6) != 0) {
                throw new IOException("compressed block");
            }
            // LEN, then NLEN, which must be its bitwise complement: LEN 0x0005 needs NLEN 0xFFFA,
            // so the XOR of the two is 0xFFFF.
            int length = nextByte() | nextByte() << 8;
            if ((length ^ (nextByte() | nextByte() << 8)) != 0xFFFF) {
                throw new IOException("bad block length");
            }
            remaining = length;
        }
        // Counted before the byte is read; a block cut short throws "truncated" rather than
        // returning -1.
        remaining--;
        return nextByte();
    }

    private int nextByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("truncated");
        }
        return b;
    }

    public final void close() throws IOException {
        in.close();
    }
}
