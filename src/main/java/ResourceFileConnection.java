import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Backend 2 of RecordUtil.ensureController: the phone's JSR-75 file system
 * (javax.microedition.io.file, "JSR75" in the build's feature list). Paths are file urls without
 * "file:///" and directories end with '/', as in FileStore; deleting and copying report to the
 * file manager and stop when it is cancelled, as FileStore does. Failures give false, -1 or null.
 */
public class ResourceFileConnection implements FileAccess {
    private FileConnection connection;
    private FileConnection pendingConnection;
    private String path = "";

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return this.path;
    }

    private static FileConnection open(String path) {
        try {
            return (FileConnection) Connector.open(RecordUtil.joinParts("file:///", path));
        } catch (Throwable e) {
            return null;
        }
    }

    // Opens the connection to path; it stays open for a stream until close() or the next call.
    private FileConnection open() {
        this.close();
        return this.connection = open(this.path);
    }

    private static void closeQuietly(FileConnection file) {
        try {
            file.close();
        } catch (Throwable e) {
        }
    }

    public final void close() {
        closeQuietly(this.connection);
        this.connection = null;
    }

    public final long getAvailableSize() {
        long size = -1L;
        try {
            size = this.open().availableSize();
        } catch (Throwable e) {
        }
        this.close();
        return size;
    }

    public final boolean canRead() {
        boolean readable = false;
        try {
            readable = this.open().canRead();
        } catch (Throwable e) {
        }
        this.close();
        return readable;
    }

    public final boolean canWrite() {
        boolean writable = false;
        try {
            writable = this.open().canWrite();
        } catch (Throwable e) {
        }
        this.close();
        return writable;
    }

    public final boolean createFile() {
        boolean created = false;
        try {
            this.open().create();
            created = true;
        } catch (Throwable e) {
        }
        this.close();
        return created;
    }

    public final boolean deleteFile(boolean confirm) {
        if (!PathUtil.isFile(this.path)) {
            return this.deleteTree(this.path);
        }
        if (confirm) {
            PathUtil.progress.report(RecordUtil.getStringEntry(15), this.path);
            if (PathUtil.cancelled) {
                return false;
            }
        }
        return this.deleteNamed(this.path);
    }

    private boolean deleteTree(String directory) {
        PathUtil.progress.report(RecordUtil.getStringEntry(15), directory);
        String[] names = list(directory);
        if (PathUtil.cancelled || names == null) {
            return false;
        }
        for (int index = 0; index < names.length; ++index) {
            String child = RecordUtil.joinParts(directory, names[index]);
            PathUtil.progress.report(RecordUtil.getStringEntry(15), child);
            if (PathUtil.cancelled) {
                return false;
            }
            if (!PathUtil.isFile(child)) {
                if (!this.deleteTree(child)) {
                    return false;
                }
            } else {
                this.deleteNamed(child);
            }
        }
        PathUtil.progress.report(RecordUtil.getStringEntry(15), directory);
        if (PathUtil.cancelled) {
            return false;
        }
        this.deleteNamed(directory);
        return true;
    }

    public final boolean deleteNamed(String filePath) {
        FileConnection file = open(filePath);
        try {
            file.delete();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            closeQuietly(file);
        }
    }

    public final boolean exists() {
        boolean exists = false;
        try {
            exists = this.open().exists();
        } catch (Throwable e) {
        }
        this.close();
        return exists;
    }

    public final long getFileSize() {
        long size = -1L;
        try {
            size = this.open().fileSize();
        } catch (Throwable e) {
        }
        this.close();
        return size;
    }

    public final boolean isHidden() {
        boolean hidden = false;
        try {
            hidden = this.open().isHidden();
        } catch (Throwable e) {
        }
        this.close();
        return hidden;
    }

    public final long lastModified() {
        long modified = -1L;
        try {
            modified = this.open().lastModified();
        } catch (Throwable e) {
        }
        this.close();
        return modified;
    }

    // Names in the directory, subdirectories ending with '/'; null if it cannot be listed.
    private static String[] list(String directory) {
        FileConnection file = open(directory);
        try {
            return toArray(file.list());
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(file);
        }
    }

    private static String[] toArray(Enumeration names) {
        Vector vector = new Vector();
        while (names.hasMoreElements()) {
            vector.addElement(names.nextElement());
        }
        String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    public final String[] listChildren() {
        return list(this.path);
    }

    public final String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    public final boolean makeDirectory() {
        boolean created = false;
        try {
            if (!this.open().exists()) {
                this.connection.mkdir();
            }
            created = true;
        } catch (Throwable e) {
        }
        this.close();
        return created;
    }

    // JSR-75 renames within the directory, so only the last name of newName is used.
    public final boolean rename(String newName) {
        boolean renamed = false;
        String name = newName.endsWith("/") ? newName.substring(0, newName.length() - 1) : newName;
        try {
            this.open().rename(name.substring(name.lastIndexOf('/') + 1));
            renamed = true;
        } catch (Throwable e) {
        }
        this.close();
        return renamed;
    }

    public final byte[] readBytes() {
        byte[] data = null;
        try {
            data = new byte[(int) this.open().fileSize()];
            DataInputStream input = new DataInputStream(this.connection.openInputStream());
            try {
                input.readFully(data);
            } finally {
                input.close();
            }
        } catch (Throwable e) {
            data = null;
        }
        this.close();
        return data;
    }

    public final boolean writeBytes(byte[] data) {
        return this.writeRange(data, 0, data.length);
    }

    public final boolean writeRange(byte[] data, int offset, int length) {
        boolean written = false;
        try {
            if (this.open().exists()) {
                this.connection.delete();
            }
            this.connection.create();
            OutputStream output = this.connection.openOutputStream();
            output.write(data, offset, length);
            output.close();
            written = true;
        } catch (Throwable e) {
        }
        this.close();
        return written;
    }

    public final void setHidden(boolean hidden) {
        try {
            this.open().setHidden(hidden);
        } catch (Throwable e) {
        }
        this.close();
    }

    public final void setReadable(boolean readable) {
        try {
            this.open().setReadable(readable);
        } catch (Throwable e) {
        }
        this.close();
    }

    public final void setWritable(boolean writable) {
        try {
            this.open().setWritable(writable);
        } catch (Throwable e) {
        }
        this.close();
    }

    public final long getTotalSize() {
        long size = -1L;
        try {
            size = this.open().totalSize();
        } catch (Throwable e) {
        }
        this.close();
        return size;
    }

    /**
     * Copies, or with move moves, a file or a directory tree. Returns 1 when done, 0 on failure,
     * 3 when cancelled, or what PathUtil.resolveConflict answers other than 1 (overwrite) for an
     * existing target file; a directory goes on after a child that answered 2.
     */
    public final int copyTo(String sourcePath, String targetPath, boolean move) {
        PathUtil.progress.report(RecordUtil.getStringEntry(move ? 201 : 190), sourcePath);
        if (PathUtil.cancelled) {
            return 3;
        }
        FileConnection source = open(sourcePath);
        FileConnection target = open(targetPath);
        int result;
        try {
            if (!source.exists()) {
                return 0;
            }
            if (target.exists() && PathUtil.isFile(targetPath)) {
                if ((result = PathUtil.resolveConflict(sourcePath, source.fileSize(), targetPath, target.fileSize())) != 1) {
                    return result;
                }
                target.delete();
            }
            if (!PathUtil.isFile(sourcePath)) {
                if (!target.exists()) {
                    target.mkdir();
                }
                String[] names = toArray(source.list());
                result = 1;
                for (int index = 0; index < names.length && (result == 1 || result == 2) && !PathUtil.cancelled; ++index) {
                    result = this.copyTo(RecordUtil.joinParts(sourcePath, names[index]), RecordUtil.joinParts(targetPath, names[index]), move);
                    if (move && result == 1) {
                        this.deleteNamed(RecordUtil.joinParts(sourcePath, names[index]));
                    }
                }
                return result;
            }
            target.create();
            InputStream input = source.openInputStream();
            OutputStream output = target.openOutputStream();
            DelayedTask.copyStream(input, output, (int) source.fileSize(), null);
            output.close();
            input.close();
            result = 1;
        } catch (Exception e) {
            return 0;
        } finally {
            closeQuietly(target);
            closeQuietly(source);
        }
        if (move) {
            this.deleteNamed(sourcePath);
        }
        return result;
    }

    public final long getDirectorySize(boolean includeSubdirectories) {
        long size = -1L;
        try {
            size = this.open().directorySize(includeSubdirectories);
        } catch (Throwable e) {
        }
        this.close();
        return size;
    }

    public final InputStream openInputStream() {
        try {
            return this.open().openInputStream();
        } catch (Throwable e) {
            return null;
        }
    }

    public final OutputStream openOutputStream(long position) {
        try {
            if (!this.open().exists()) {
                this.connection.create();
            }
            return this.connection.openOutputStream(position);
        } catch (Throwable e) {
            return null;
        }
    }

    // The methods below act on a second connection, opened by its full url with connect.
    public final boolean connect(String url) {
        try {
            this.pendingConnection = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final boolean isAccessible() {
        try {
            return this.pendingConnection.exists();
        } catch (Throwable e) {
            return false;
        }
    }

    public final void delete() {
        try {
            this.pendingConnection.delete();
        } catch (Throwable e) {
        }
    }

    public final void create() {
        try {
            this.pendingConnection.create();
        } catch (Throwable e) {
        }
    }

    public final long size() {
        try {
            return this.pendingConnection.fileSize();
        } catch (Throwable e) {
            return -1L;
        }
    }

    public final long getFreeSize() {
        try {
            return this.pendingConnection.availableSize();
        } catch (Throwable e) {
            return -1L;
        }
    }

    public final OutputStream openOutputStreamAt(long position) {
        try {
            return this.pendingConnection.openOutputStream(position);
        } catch (Throwable e) {
            return null;
        }
    }

    public final void disconnect() {
        closeQuietly(this.pendingConnection);
        this.pendingConnection = null;
    }
}
