import java.io.InputStream;
import java.io.OutputStream;

/**
 * No method declares a checked exception, so implementations report failure through boolean or
 * numeric results.
 */
public interface FileAccess
{
    public abstract void setDirectory(String path);
    public abstract String getDirectory();
    public abstract void close();
    public abstract long getSize();
    public abstract boolean isOpen();
    public abstract boolean isReadable();
    public abstract boolean isHidden();
    public abstract boolean setFlag(boolean flag);
    public abstract boolean exists2(String path);
    public abstract boolean isDirectory();
    public abstract long getLastModified();
    public abstract boolean isWritable();
    public abstract long getTotalSpace();
    public abstract String[] list2();
    public abstract String[] listRoots();
    public abstract boolean delete2();
    public abstract boolean writeAll(byte[] buf);
    public abstract boolean mkdir(String path);
    public abstract int copyTo(String src, String dest, boolean flag);
    public abstract long getFreeSpace(boolean flag);
    /**
     * The whole content comes back as one array, so it is bounded by int length even though
     * getSize returns a long.
     */
    public abstract byte[] readAll();
    public abstract InputStream openInput();
    public abstract void reset();
    public abstract boolean renameTo(String name);
    public abstract boolean writeRange(byte[] buf, int offset, int length);
    public abstract boolean isBusy();
    public abstract void flush();
    public abstract void sync();
    public abstract long getCreated();
    public abstract long getUsed();
    /**
     * Both stream openers take a long position, unlike writeRange whose offset is an int.
     */
    public abstract OutputStream openOutput(long offset);
    public abstract OutputStream openAppend(long offset);
    public abstract long lastAccess();

    public abstract void setHiddenFlag(boolean hidden);
    public abstract void setSecure(boolean secure);
    public abstract void setBackup(boolean backup);
}
