/*
 * Declares the operations a file or storage backend offers, with no implementation given here.
 * These cover choosing a path, querying existence, sizes, timestamps and attributes, and listing
 * children and roots. They also cover creating, deleting, renaming and copying entries, and moving
 * bytes through whole arrays, ranges or streams. Most methods take no path argument, so they can
 * only act on state the implementation keeps, such as what setPath receives; deleteNamed, copyTo
 * and connect name their targets in their arguments.
 */
import java.io.InputStream;
import java.io.OutputStream;

public interface FileAccess
{
    public abstract void setPath(String path);
    public abstract String getPath();
    public abstract void close();
    public abstract long getAvailableSize();
    public abstract boolean canRead();
    public abstract boolean canWrite();
    public abstract boolean createFile();
    public abstract boolean deleteFile(boolean confirm);
    public abstract boolean deleteNamed(String path);
    public abstract boolean exists();
    public abstract long getFileSize();
    public abstract boolean isHidden();
    public abstract long lastModified();
    public abstract String[] listChildren();
    public abstract String[] listRoots();
    public abstract boolean makeDirectory();
    public abstract boolean writeBytes(byte[] buf);
    public abstract boolean rename(String newName);
    /**
     * Unlike the other mutators, this reports its outcome as an int rather than a boolean.
     */
    public abstract int copyTo(String src, String dest, boolean move);
    public abstract long getDirectorySize(boolean includeSubdirectories);
    /**
     * The whole content comes back as one array, so it is bounded by int length even though
     * getFileSize returns a long.
     */
    public abstract byte[] readBytes();
    public abstract InputStream openInputStream();
    public abstract void disconnect();
    public abstract boolean connect(String url);
    public abstract boolean writeRange(byte[] buf, int offset, int length);
    public abstract boolean isAccessible();
    public abstract void delete();
    public abstract void create();
    public abstract long size();
    public abstract long getFreeSize();
    public abstract OutputStream openOutputStream(long offset);
    public abstract OutputStream openOutputStreamAt(long offset);
    public abstract long getTotalSize();

    public abstract void setHidden(boolean hidden);
    public abstract void setReadable(boolean readable);
    public abstract void setWritable(boolean writable);
}
