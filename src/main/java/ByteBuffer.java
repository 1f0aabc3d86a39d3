import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose array can be read in place and replaced: the shared request
 * buffer of an enciphered connection (PageLoader.sharedBuffer), the mirrored copy of a page reply
 * (PageLoader.contentBuffer) and the record builders.
 */
public final class ByteBuffer extends ByteArrayOutputStream {

    public ByteBuffer() {
        super();
    }

    public ByteBuffer(int size) {
        super(size);
    }

    /** The backing array itself; only the first size() bytes are data. */
    public final byte[] getBuffer() {
        return buf;
    }

    /** Makes data the content, as if it had just been written. */
    public final void setData(byte[] data) {
        // data is kept, not copied: the caller must not change it afterwards. A later write grows
        // into a new array, as count equals its length.
        buf = data;
        count = data.length;
    }
}
