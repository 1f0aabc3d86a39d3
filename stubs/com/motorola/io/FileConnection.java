// Stand-in for Motorola's com.motorola.io.FileConnection, which MicroEmulator does not serve.
// Only the members FileStore calls. Each one hands on to the JSR-75 connection that MicroEmulator
// serves for the same "file:///" url (microemu-jsr-75: file:///c/... is the directory c under
// ${user.home}/.microemulator/filesystem). Where FileStore's use shows the Motorola API differs
// from JSR-75, this keeps the Motorola form: list() gives full paths (no "file:///", directories
// ending in '/'), delete() and rename() return a boolean, rename takes a url, and it is
// setWriteable. Instances come from the stand-in com.motorola.io.Connector.
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class FileConnection implements javax.microedition.io.Connection {
    private final javax.microedition.io.file.FileConnection file;
    private final String path;

    FileConnection(javax.microedition.io.file.FileConnection file, String url) {
        this.file = file;
        this.path = url.substring("file:///".length());
    }

    public long availableSize() {
        return file.availableSize();
    }

    public long totalSize() {
        return file.totalSize();
    }

    public boolean canRead() throws IOException {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public void create() throws IOException {
        file.create();
    }

    public boolean delete() throws IOException {
        file.delete();
        return true;
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        return file.directorySize(includeSubDirs);
    }

    public boolean exists() {
        return file.exists();
    }

    public long fileSize() throws IOException {
        return file.fileSize();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public String[] list() throws IOException {
        String base = path.endsWith("/") ? path : path + "/";
        Vector names = new Vector();
        for (Enumeration e = file.list(); e.hasMoreElements();) {
            names.addElement(base + e.nextElement());
        }
        String[] paths = new String[names.size()];
        names.copyInto(paths);
        return paths;
    }

    public void mkdir() throws IOException {
        file.mkdir();
    }

    // JSR-75 renames within the directory, so only the last name of the new url is used.
    public boolean rename(String newUrl) throws IOException {
        String name = newUrl.endsWith("/") ? newUrl.substring(0, newUrl.length() - 1) : newUrl;
        file.rename(name.substring(name.lastIndexOf('/') + 1));
        return true;
    }

    public InputStream openInputStream() throws IOException {
        return file.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return file.openOutputStream();
    }

    public void setHidden(boolean hidden) throws IOException {
        file.setHidden(hidden);
    }

    public void setWriteable(boolean writable) throws IOException {
        file.setWritable(writable);
    }

    public void close() throws IOException {
        file.close();
    }
}
