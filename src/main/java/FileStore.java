import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import com.motorola.io.Connector;
import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

public final class FileStore implements FileAccess {
    private static final String[] reservedNames = RecordUtil.splitString("", 0, '\u0000');
    private FileConnection connection;
    private String path = "";
    private FileConnection pendingConnection;

    public final void setPath(String directory) {
      this.path = directory;
   }

    public final String getPath() {
      return this.path;
   }

    public final void close() {
      try {
         this.connection.close();
      } catch (Throwable e) {
      }

      this.connection = null;
   }

    private void openWithMode(int mode) {
      this.close();

      try {
         this.connection = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", this.path), mode);
      } catch (Throwable e) {
         this.connection = null;
      }
   }

    private void openConnection() {
      this.close();

      try {
         this.connection = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", this.path));
      } catch (Throwable e) {
         this.connection = null;
      }
   }

    public final long getAvailableSize() {
      long size = -1L;
      this.openWithMode(javax.microedition.io.Connector.READ);
      try {
         if (this.connection != null) {
            size = this.connection.availableSize();
            this.close();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return size;
   }

    public final boolean canRead() {
      boolean readable = true;
      this.openConnection();

      try {
         if (this.connection != null) {
            readable = this.connection.canRead();
            this.close();
         }

         return readable;
      } catch (IOException e) {
         return false;
      }
   }

    public final boolean canWrite() {
      boolean writable = false;
      this.openWithMode(javax.microedition.io.Connector.READ);

      try {
         writable = this.connection.canWrite();
      } catch (Throwable e) {
      }

      this.close();
      return writable;
   }

    public final boolean createFile() {
      this.openConnection();
      try {
         if (this.connection != null) {
            this.connection.create();
            this.close();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return true;
   }

    public final boolean deleteFile(boolean confirm) {
      try {
         if (!PathUtil.isFile(this.path)) {
            return this.deleteTree(this.path);
         }

         if (confirm) {
            PathUtil.progress.report(RecordUtil.getStringEntry(15), this.path);
            if (PathUtil.cancelled) {
               return false;
            }
         }

         this.openWithMode(javax.microedition.io.Connector.WRITE);
         return this.connection.delete();
      } catch (Throwable e) {
         return false;
      } finally {
         this.close();
      }
   }

    private boolean deleteTree(String directory) {
      try {
         PathUtil.progress.report(RecordUtil.getStringEntry(15), directory);
         String[] entries;
         if (!PathUtil.cancelled) {
            FileConnection entry = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", directory));
            entries = entry.list();
            entry.close();

            for(int index = 0; index < entries.length; ++index) {
               PathUtil.progress.report(RecordUtil.getStringEntry(15), entries[index]);
               if (PathUtil.cancelled) {
                  return false;
               }

               entry = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", entries[index]));
               if (!PathUtil.isFile(RecordUtil.joinParts("file:///", entries[index]))) {
                  entry.close();
                  if (!this.deleteTree(entries[index])) {
                     return false;
                  }
               } else {
                  entry.delete();
                  entry.close();
               }
            }

            PathUtil.progress.report(RecordUtil.getStringEntry(15), directory);
            if (PathUtil.cancelled) {
               return false;
            } else {
               this.deleteNamed(directory);
               return true;
            }
         } else {
            return false;
         }
      } catch (Exception e) {
         return false;
      }
   }

    public final long getDirectorySize(boolean includeSubdirectories) {
      long size = -1L;
      this.openWithMode(javax.microedition.io.Connector.READ);

      try {
         size = this.connection.directorySize(true);
      } catch (Throwable e) {
      }

      this.close();
      return size;
   }

    public final boolean exists() {
      boolean exists = false;
      this.openWithMode(javax.microedition.io.Connector.READ);
      try {
         if (this.connection != null) {
            exists = this.connection.exists();
            this.close();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return exists;
   }

    public final long getFileSize() {
      long size = -1L;
      this.openWithMode(javax.microedition.io.Connector.READ);

      try {
         size = this.connection.fileSize();
      } catch (Throwable e) {
      }

      this.close();
      return size;
   }

    public final boolean isHidden() {
      boolean hidden = false;
      this.openWithMode(javax.microedition.io.Connector.READ);

      try {
         hidden = this.connection.isHidden();
      } catch (Throwable e) {
      }

      this.close();
      return hidden;
   }

    public final long lastModified() {
      long modified = -1L;
      this.openWithMode(javax.microedition.io.Connector.READ);
      try {
         if (this.connection != null) {
            modified = this.connection.lastModified();
            this.close();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return modified;
   }

    public final String[] listChildren() {
      String[] result = null;
      this.openWithMode(javax.microedition.io.Connector.READ);
      try {
      if (this.connection != null) {
         String[] entries = baseNames(this.connection.list());
         this.close();
         Vector names = new Vector(entries.length);

         int index;
         int separator;
         for(index = 0; index < entries.length; ++index) {
            names.addElement(entries[index]);
         }

         // reserved entries that belong to the current directory are listed even if missing on disk
         for(index = 0; index < reservedNames.length; ++index) {
            if ((separator = reservedNames[index].lastIndexOf('/', reservedNames[index].length() - 2)) != -1) {
               String parent = reservedNames[index].substring(0, separator + 1);
               if (this.path.equals(RecordUtil.joinParts("a/mobile", parent))) {
                  boolean found = false;

                  for(int position = 0; position < names.size(); ++position) {
                     if (reservedNames[index].equals(names.elementAt(position))) {
                        found = true;
                        break;
                     }
                  }

                  if (!found) {
                     names.addElement(reservedNames[index]);
                  }
               }
            }
         }

         String[] merged = new String[names.size()];
         names.copyInto(merged);
         result = baseNames(merged);
      }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return result;
   }

    private static String[] baseNames(String[] paths) {
      if (paths != null && paths.length > 0) {
         for(int index = 0; index < paths.length; ++index) {
            String name;
            int slash;
            if ((slash = (name = paths[index]).lastIndexOf('/')) == name.length() - 1) {
               int start = -1;
               if (slash != -1) {
                  start = name.lastIndexOf('/', slash - 1);
               }

               name = name.substring(start + 1);
            } else {
               name = name.substring(slash + 1);
            }

            paths[index] = name;
         }

         return paths;
      } else {
         return new String[0];
      }
   }

    public final String[] listRoots() {
      return FileSystemRegistry.listRoots();
   }

    public final boolean makeDirectory() {
      boolean created = false;
      this.openConnection();

      try {
         if (!this.connection.exists()) {
            this.connection.mkdir();
         }

         created = true;
      } catch (Throwable e) {
      }

      this.close();
      return created;
   }

    public final boolean rename(String newPath) {
      boolean renamed = false;
      this.openWithMode(javax.microedition.io.Connector.WRITE);
      try {
         if (this.connection != null) {
            renamed = this.connection.rename(RecordUtil.joinParts("file:///", newPath));
            this.close();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return renamed;
   }

    public final byte[] readBytes() {
      byte[] data = null;
      InputStream input = null;
      this.openWithMode(javax.microedition.io.Connector.READ);

      try {
         long fileSize = this.connection.fileSize();
         input = this.connection.openInputStream();
         data = new byte[(int)fileSize];
         if (fileSize != input.read(data)) {
            data = null;
         }

         input.close();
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
      OutputStream output = null;
      this.openWithMode(javax.microedition.io.Connector.READ_WRITE);

      try {
         if (this.connection.exists()) {
            this.connection.delete();
         }

         this.connection.create();
         output = this.connection.openOutputStream();
         output.write(data, offset, length);
         output.flush();
         output.close();
         written = true;
      } catch (Throwable e) {
      }

      this.close();
      return written;
   }

    public final void setHidden(boolean hidden) {
      this.openWithMode(javax.microedition.io.Connector.WRITE);

      try {
         this.connection.setHidden(hidden);
      } catch (Throwable e) {
      }

      this.close();
   }

    public final void setReadable(boolean readable) {
   }

    public final void setWritable(boolean writable) {
      this.openWithMode(javax.microedition.io.Connector.WRITE);

      try {
         this.connection.setWriteable(writable);
      } catch (Throwable e) {
      }

      this.close();
   }

    public final long getTotalSize() {
      long size = -1L;
      this.openWithMode(javax.microedition.io.Connector.READ);
      try {
         if (this.connection != null) {
            size = this.connection.totalSize();
            this.close();
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

      return size;
   }

    public final int copyTo(String sourcePath, String targetPath, boolean move) {
      FileConnection target = null;
      FileConnection source;

      try {
         PathUtil.progress.report(RecordUtil.getStringEntry(move ? 201 : 190), sourcePath);
         if (PathUtil.cancelled) {
            return 3;
         }

         if (!(source = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", sourcePath))).exists()) {
            throw new Exception();
         }

         if (!PathUtil.isFile(sourcePath)) {
            FileConnection targetDirectory;
            if ((targetDirectory = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", targetPath))).exists() && PathUtil.isFile(targetPath)) {
               int resolution;
               if ((resolution = PathUtil.resolveConflict(sourcePath, source.fileSize(), targetPath, targetDirectory.fileSize())) != 1) {
                  closeQuietly(targetDirectory);
                  closeQuietly(source);
                  return resolution;
               }

               targetDirectory.delete();
            }

            if (!targetDirectory.exists()) {
               try {
                  targetDirectory.mkdir();
               } catch (IOException e) {
               }
            }

            closeQuietly(targetDirectory);
            closeQuietly(source);
            int result = 0;

            try {
               FileConnection listing;
               String[] names = baseNames((listing = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", sourcePath))).list());
               listing.close();
               result = 1;

               for(int index = 0; index < names.length && (result == 1 || result == 2) && !PathUtil.cancelled; ++index) {
                  result = this.copyTo(RecordUtil.joinParts(sourcePath, names[index]), RecordUtil.joinParts(targetPath, names[index]), move);
                  if (move && result == 1) {
                     this.deleteNamed(RecordUtil.joinParts(sourcePath, names[index]));
                  }
               }
            } catch (Exception e) {
            }

            return result;
         }
      } catch (Exception e) {
         return 0;
      }

      int result;

      try {
         if ((target = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", targetPath))).exists() && PathUtil.isFile(targetPath)) {
            int resolution;
            if ((resolution = PathUtil.resolveConflict(sourcePath, source.fileSize(), targetPath, target.fileSize())) != 1) {
               closeQuietly(target);
               closeQuietly(source);
               return resolution;
            }

            target.delete();
         }

         target.create();
         InputStream input = source.openInputStream();
         OutputStream output = target.openOutputStream();
         DelayedTask.copyStream(input, output, (int)source.fileSize(), null);
         output.close();
         input.close();
         result = 1;
      } catch (Exception e) {
         result = 0;
         closeQuietly(target);
         closeQuietly(source);
         return result;
      } catch (Error e) {
         closeQuietly(target);
         closeQuietly(source);
         throw e;
      }

      closeQuietly(target);
      closeQuietly(source);
      if (move) {
         this.deleteNamed(sourcePath);
      }

      return result;
   }

    public final boolean deleteNamed(String filePath) {
      FileConnection file = null;

      try {
         (file = (FileConnection)Connector.open(RecordUtil.joinParts("file:///", filePath))).delete();
         return true;
      } catch (Exception e) {
      } finally {
         closeQuietly(file);
      }

      return false;
   }

    public final InputStream openInputStream() {
      this.openWithMode(javax.microedition.io.Connector.READ);

      try {
         return this.connection.openInputStream();
      } catch (Throwable e) {
         return null;
      }
   }

    public final OutputStream openOutputStream(long position) {
      try {
         this.openWithMode(javax.microedition.io.Connector.WRITE);
         return this.connection.openOutputStream();
      } catch (Exception e) {
         return null;
      }
   }

    private static void closeQuietly(FileConnection file) {
      try {
         file.close();
      } catch (Exception e) {
      }

   }

    public final boolean connect(String url) {
      try {
         if ((this.pendingConnection = (FileConnection)Connector.open(url, javax.microedition.io.Connector.READ_WRITE)) != null) {
            return true;
         } else {
            return false;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final boolean isAccessible() {
      try {
         return this.pendingConnection.exists();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final void delete() {
      try {
         this.pendingConnection.delete();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final void create() {
      try {
         this.pendingConnection.create();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final long size() {
      try {
         return this.pendingConnection.fileSize();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final long getFreeSize() {
      try {
         return this.pendingConnection.availableSize();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final OutputStream openOutputStreamAt(long position) {
      try {
         return this.pendingConnection.openOutputStream();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    public final void disconnect() {
      try {
         this.pendingConnection.close();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
