import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsFileConnection implements FileAccess
{
   /**
    * Sentinel for lastIndex meaning the last findEntryKey call matched nothing.
    */
   private static final int INVALID_ENTRY_INDEX = -1;

   /**
    * Name of the record store holding the path index; its first character is also the tag byte of
    * the index record, which loadEntries checks.
    */
   private static final String RMS_INDEX_STORENAME     = "FatRms";
   /**
    * First character tags a file record, which is followed by an int length and the data;
    * readBytes returns null for records with any other tag.
    */
   private static final String RMS_FILE_HEADER        = "P";
   /**
    * First character tags a directory record, which holds only that byte, so getFileSize on a
    * directory fails its readInt and yields -1.
    */
   private static final String RMS_DIRECTORY_HEADER   = "F";
   /**
    * Returned by findEntryKey when no entry matches; callers compare against it before opening a
    * store.
    */
   private static final String RMS_INVALID_KEY   = "-";
   private static final String RMS_ROOT_DESCRIPTOR    = "RMS:/";
   private static final String RMS_STR_EMPTY          = "";
   /**
    * Position in entries of the last findEntryKey match, or INVALID_ENTRY_INDEX; it is only
    * meaningful until entries changes or findEntryKey runs again.
    */
   private int lastIndex;
   private String    path, rootPath;
   /**
    * Index cache shared by every instance: each element is a two-element array of store key then
    * path without the root prefix; null means not loaded.
    */
   private static Vector entries;

   public static void releaseCache()
   {
      // Nulling the cache makes the next operation reload the index from storage through
      // loadEntries.
      if( entries != null )
      {
         entries.removeAllElements();
         entries = null;
      }
   }

   public RmsFileConnection()
   {
      lastIndex = INVALID_ENTRY_INDEX;
      if( entries == null )
      {
         // Loaded only when no instance has loaded it yet, or after releaseCache.
         loadEntries();
      }
      // Empty until connect or setPath runs; the path-based methods take substring(5) and throw on
      // a path shorter than five characters.
      path    = RMS_STR_EMPTY;
      rootPath = RMS_STR_EMPTY;
   }

   public final boolean connect( final String url )
   {
      setPath( url );
      // Always reports success; no storage is touched until an operation runs.
      return true;
   }

   public final boolean isAccessible()
   {
      return exists();
   }

   public final void create()
   {
      createFile();
   }

   public final void delete()
   {
      deleteFile( false );
   }

   public final void setPath( final String path )
   {
      this.path = path;
      if( this.path.startsWith( "file:///" ) )
      {
         this.path = this.path.substring( 8 );
      }
      // Drops the first five characters of the PathUtil.directoryOf result, so that result must be
      // at least five characters long.
      this.rootPath = PathUtil.directoryOf( this.path ).substring( 5 );
   }

   public final String getPath()
   {
      return path;
   }

   public final OutputStream openOutputStreamAt( final long position )
   {
      // Returns a fresh in-memory stream whatever the position; bytes written to it are not saved
      // to any record store.
      return new ByteArrayOutputStream();
   }

   public final void disconnect()
   {
      ;
   }

   public final void close()
   {
      ;
   }

   public final long getAvailableSize(){
      RecordStore recordStore = null;
      long           retval      = -1;

      try {
         // Opened without create, so when the index store does not exist yet the exception is
         // swallowed and -1 is returned.
         recordStore = RecordStore.openRecordStore( RMS_INDEX_STORENAME, false );
         retval      = recordStore.getSizeAvailable();
      } catch( RecordStoreException ex ) {
      } finally {
         RecordUtil.closeQuietly( recordStore );
      }
      return retval;
   }

   public final long getFreeSize(){
      // Free and available space are reported as the same figure.
      return getAvailableSize();
   }

   public final long getTotalSize(){
      RecordStore rs = null;
      int retval = -1;

      try {
         // Opened with create, so this makes an empty index store if none exists; record 1 is then
         // missing and the caught exception leaves -1.
         rs = javax.microedition.rms.RecordStore.openRecordStore(RMS_INDEX_STORENAME, true);
         // The result is the byte size of record 1 of the index store, which saveEntries fills
         // with the serialized index.
         retval = rs.getRecordSize(1);

      } catch (Throwable t) {

      } finally {
         RecordUtil.closeQuietly( rs );
      }
      return retval;
   }

   public final long size()
   {
      return getFileSize();
   }

   public final boolean createFile()
   {
      // An empty file is a file record with length 0, written through writeRange.
      return writeBytes( new byte[0] );
   }

   public final boolean deleteFile( final boolean confirm ) // Ignored
   {
      if( entries == null )
      {
         loadEntries();
      }

      // Stored paths lack the five-character root prefix, so it is dropped before matching.
      final String searchKey = path.substring( 5 );
      boolean      handled, result;
      result = false;
      handled = false;

      try
      {
         // A directory path deletes every entry whose path begins with searchKey, which removes the
         // directory together with its contents.
         if( isDirectory() )
         { // Recursive
            // Starts at index 0 without a size check, so an empty index makes elementAt throw and
            // the catch returns false.
            int num = 0;

            do
            {
               // This local shadows the path field inside the loop.
               String path = (String) (((Object[]) entries.elementAt( num ))[1]);
               if( path.startsWith( searchKey ) )
               {
                  // Looks the path up again so lastIndex points at the entry to remove;
                  // findEntryKey searches from the end, so with duplicate paths it finds the last
                  // one.
                  String key = findEntryKey( path );
                  if( !key.equals( RMS_INVALID_KEY ) )
                  {
                     // result ends up reflecting only the last store deletion.
                     result = RecordUtil.deleteStore( key );

                     if( lastIndex != INVALID_ENTRY_INDEX && lastIndex < entries.size() )
                     {
                        entries.removeElementAt( lastIndex );
                        entries.trimToSize();
                        // Stepping back offsets the removal: if index 2 is removed, num becomes 1
                        // and the ++num in the loop test returns to index 2, which now holds the
                        // former index 3.
                        --num;
                     }
                     handled = true;
                  }
               }
            } while ( ++num < entries.size() );

            if( handled )
            {
               // The index is written once after all removals rather than per entry.
               saveEntries();
            }
         }
         else
         {
            // A file path deletes only its own store and index entry.
            result = deleteEntry( searchKey );
         }
      }
      catch( Throwable e )
      {
         return false;
      }

      return result;
   }

   public final boolean deleteNamed( final String filePath )
   {
      // filePath is matched against stored paths as given, so it must already lack the root
      // prefix, unlike the connection path.
      return deleteEntry( filePath );
   }

   private boolean deleteEntry( final String searchKey )
   {
      boolean result = false;

      // findEntryKey runs again inside the branch, and the lastIndex used below comes from that
      // second call, which matches the same entry.
      if( !(findEntryKey( searchKey ).equals( RMS_INVALID_KEY )) )
      {
         result = RecordUtil.deleteStore( findEntryKey( searchKey ) );
         // The entry is removed and the index saved at once, without the trimToSize that
         // deleteFile's loop applies.
         if( lastIndex != INVALID_ENTRY_INDEX && lastIndex < entries.size() )
         {
            entries.removeElementAt( lastIndex );
            saveEntries();
         }
      }

      return result;
   }

   /**
    * Sums file sizes of the direct children of rootPath, skipping names ending in '/' and not
    * consulting includeSubdirectories. Each child is measured by pointing this connection at it
    * with setPath, so afterwards path refers to children[0] when any child exists.
    */
   public final long getDirectorySize( final boolean includeSubdirectories )
   {
      long totalSize = 0;

      if( exists() && isDirectory() )
      { // recursive
         try
         {
            final String[] children    = listChildren();
            // rootPath is copied first because setPath inside the loop overwrites it.
            final String   directory   = rootPath;
            int            childIndex = children.length;

            while( --childIndex >= 0 )
            {
               // For rootPath "a/" and child "b.txt" this is RecordUtil.joinParts("RMS:/", "a/",
               // "b.txt"), whose prefix getFileSize strips again.
               setPath( RecordUtil.joinParts( RMS_ROOT_DESCRIPTOR, directory, children[ childIndex ] ) );
               if( children[ childIndex ].charAt( children[ childIndex ].length() - 1 ) != '/' )
               {
                  totalSize += getFileSize();
               }
            }
         }
         catch( Exception e )
         {
            // Any failure while listing or measuring makes the whole result -1 rather than a
            // partial sum.
            totalSize = -1;
         }
      }
      else
      {
         // -1 also covers a path that is missing or names a file.
         totalSize = -1;
      }
      return totalSize;
   }

   public final boolean exists()
   {
      if( entries == null )
      {
         loadEntries();
      }

      RecordStore recordStore     = null;
      // A path counts as existing only if it has an index entry and its record store can be
      // opened.
      String      searchKeyName   = findEntryKey( path.substring( 5 ) );
      boolean     retval          = false;

      if( searchKeyName.equals( RMS_INVALID_KEY ) )
      {
         return false;
      }

      try
      {
         // Opened without create; a missing store throws RecordStoreNotFoundException, a
         // RecordStoreException, which leaves retval false.
         recordStore = RecordStore.openRecordStore( searchKeyName, false );
         retval      = recordStore != null ? true : false;
      }
      catch( RecordStoreException ex )
      {
      }
      finally
      {
         RecordUtil.closeQuietly( recordStore );
      }
      return retval;
   }

   /**
    * Reads the length field of the store's first record; -1 means no entry, no record, or a record
    * too short to hold a length.
    */
   public final long getFileSize()
   {
      if( entries == null )
      {
         loadEntries();
      }

      RecordStore     recordStore = null;
      RecordEnumeration re          = null;
      DataInputStream  dataStream  = null;
      String          searchKeyName;
      byte[]          data;
      long            size = -1;

      searchKeyName = findEntryKey( path.substring( 5 ) );
      if( searchKeyName.equals( RMS_INVALID_KEY ) )
      {
         return -1;
      }

      try
      {
         recordStore = RecordStore.openRecordStore( searchKeyName, false );
         re          = recordStore.enumerateRecords( null, null, false );
         if( re.hasNextElement() )
         {
            data       = re.nextRecord();
            dataStream = new DataInputStream( new ByteArrayInputStream( data ) );
            // Skips the tag byte without checking it.
            dataStream.readUnsignedByte();
            // For the record bytes P,0,0,0,3,a,b,c this reads 3.
            size = dataStream.readInt();
         }
      }
      catch( Exception e )
      {
      }
      finally
      {
         RecordUtil.closeQuietly( dataStream );
         RecordUtil.closeQuietly( recordStore );
      }
      return size;
   }

   /**
    * Anything PathUtil.isFile rejects counts as a directory; the decision rests on the path string
    * alone, not on stored records.
    */
   private boolean isDirectory()
   {
      if( !PathUtil.isFile(path) )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public final boolean isHidden()
   {
      return false;
   }

   public final boolean canRead()
   {
      return true;
   }

   public final boolean canWrite()
   {
      return true;
   }

   /**
    * Gives the time reported by RecordStore.getLastModified, or -1 when the path has no entry or
    * the store cannot be opened.
    */
   public final long lastModified()
   {
      if( entries == null )
      {
         loadEntries();
      }
      RecordStore recordStore   = null;
      String      searchKeyName = findEntryKey( path.substring( 5 ) );
      long        retval        = -1;

      if( searchKeyName.equals( RMS_INVALID_KEY ) )
      {
         return -1;
      }

      try
      {
         recordStore = RecordStore.openRecordStore( searchKeyName, false );
         retval      = recordStore.getLastModified();
      }
      catch( RecordStoreException ex )
      {
      }
      finally
      {
         RecordUtil.closeQuietly( recordStore );
      }
      return retval;
   }

   /**
    * Lists names directly under rootPath: files by bare name, and each subdirectory once with a
    * trailing '/'.
    */
   public final String[] listChildren()
   {
      if( entries == null )
      {
         loadEntries();
      }

      String[] results = null;
      String   unique;
      int      count = 0, numEntries;

      numEntries = entries.size();
      // There can be at most one name per index entry, so this many slots suffice; the array is
      // trimmed to count at the end.
      results    = new String[ numEntries ]; // Allocate Maximum a priory.

      for( int i = 0; i < numEntries; i++ )
      {
         String name;
         String actualName = (String) (((Object[]) entries.elementAt( i ))[1]);
         if( PathUtil.directoryOf(actualName).startsWith( rootPath ) )
         { // Entries below a subdirectory are listed once, as the subdirectory name with its trailing '/'
            int indexOfSeperator;
            // With rootPath "a/", "a/b/c.txt" leaves "b/c.txt" and then the name "b/", while "a/x"
            // leaves "x".
            actualName        = actualName.substring( rootPath.length() );
            indexOfSeperator = actualName.indexOf( '/' );
            name             = (indexOfSeperator == -1) ? actualName : actualName.substring( 0, indexOfSeperator + 1 ); // Include seperator
            // An empty remainder is the directory's own entry, not a child of it.
            if( name.length() > 0 )
            {
               unique = name;
               // containsName scans only the filled slots, so duplicates are dropped at a cost
               // that grows with the square of the child count.
               if( unique == null || results.length < 1 || !containsName( results, count, unique ) )
               {
                  results[ count++ ] = name;
               }
            }
         }
      }
      final String[] children = new String[ count ];
      System.arraycopy( results, 0, children, 0, count );

      return children;
   }

   // Searches the first count names for one equal to name.
   private static boolean containsName( final String[] names, final int count, final String name )
   {
      // Scans backwards from count - 1 and skips null slots.
      int index = count;
      while( --index >= 0 )
      {
         if( names[ index ] != null && name.equals( names[ index ] ) )
         {
            return true;
         }
      }
      return false;
   }

   public final String[] listRoots()
   {
      // The record-store space exposes a single root, RMS_ROOT_DESCRIPTOR.
      final String[] array = new String[ 1 ];
      array[ 0 ] = RMS_ROOT_DESCRIPTOR;
      return array;
   }

   /**
    * Creates an index entry and store for the directory part of the path, so a file path makes its
    * parent directory; when that directory already has an entry nothing changes and true is
    * returned.
    */
   public final boolean makeDirectory()
   {
      if( entries == null )
      {
         loadEntries();
      }

      RecordStore recordStore = null;
      boolean     result      = true;
      // The lookup uses the directory of the path, not the full path.
      String      searchKey   = PathUtil.directoryOf( path ).substring( 5 );
      String      key          = findEntryKey( searchKey );

      if( key.equals( RMS_INVALID_KEY ) )
      {
         // The key is the current time in milliseconds as text, and it becomes the store name.
         key = String.valueOf( System.currentTimeMillis() ); // new dir so generate a key.
         final Object[] objs = new Object[ 2 ];
         objs[ 0 ] = key;
         objs[ 1 ] = searchKey;
         try
         {
            recordStore = RecordStore.openRecordStore( key, true ); // Create as does not exist.

            if( recordStore != null )
            {
               // Simply set the record up as a directory entry it's empty.
               final ByteArrayOutputStream baos = new ByteArrayOutputStream();
               final DataOutputStream      dos  = new DataOutputStream( baos );

               // Only the directory tag byte is written; no length follows.
               dos.writeByte( RMS_DIRECTORY_HEADER.charAt( 0 ) );

               final byte[] b = baos.toByteArray();
               recordStore.addRecord( b, 0, baos.size() );

               // Store the new entry
               storeEntry( objs, lastIndex );
            }
            else
            {
               result = false;
            }
         }
         catch( Throwable ex )
         {
            result = false;
         }
         finally
         {
            RecordUtil.closeQuietly( recordStore );
         }
      }
      // Return true if the entry exists and/or has been created sucesfully.
      return result;
   }

   /**
    * Returns a file's data, or null when the path has no entry, the store has no record, the
    * record has a directory tag, or reading fails.
    */
   public final byte[] readBytes()
   {
      if( entries == null )
      {
         loadEntries();
      }
      RecordStore recordStore = null;
      byte        bytes[]     = null;
      String      searchKeyName;

      searchKeyName = findEntryKey( path.substring( 5 ) );

      if( searchKeyName.equals( RMS_INVALID_KEY ) )
      {
         return null;
      }

      try
      {
         recordStore = RecordStore.openRecordStore( searchKeyName, false );
         recordStore.getSizeAvailable();
         final RecordEnumeration re = recordStore.enumerateRecords( null, null, false );
         if( re.hasNextElement() )
         {
            final byte[] data = re.nextRecord();

            final DataInputStream dataStream = new DataInputStream( new ByteArrayInputStream( data ) );

            // Only a file tag is accepted; a directory record leaves bytes null.
            if( dataStream.readUnsignedByte() == RMS_FILE_HEADER.charAt( 0 ) )
            {
               final int numBytesAvailable = dataStream.readInt();
               bytes = new byte[ numBytesAvailable ];
               // One read suffices because a ByteArrayInputStream supplies all remaining bytes up
               // to the array length.
               dataStream.read( bytes );
            }
         }
      }
      catch( Throwable ex )
      {
      }
      finally
      {
         RecordUtil.closeQuietly( recordStore );
      }
      return bytes;
   }

   public final boolean writeBytes( final byte[] data )
   {
      // Passes start 0 and the full length; a null array throws NullPointerException here before
      // any storage is touched.
      return writeRange( data, 0, data.length );
   }

   /**
    * Writes end bytes of data from start (end is the length). An existing file's store is deleted
    * and recreated, so a failed write after that removes the previous content while its index
    * entry stays.
    */
   public final boolean writeRange( final byte[] data, final int start, final int end )
   {
      if( entries == null )
      {
         loadEntries();
      }

      RecordStore      recordStore = null;
      String           key, searchKey;
      boolean          result, createKey;
      Object[]         objs;
      searchKey = path.substring( 5 );
      objs      = null;
      createKey = false;

      // A miss leaves lastIndex at INVALID_ENTRY_INDEX, which storeEntry later uses to append
      // rather than replace.
      key = findEntryKey( searchKey );
      if( key.equals( RMS_INVALID_KEY ) )
      {
         key       = String.valueOf( System.currentTimeMillis() );
         objs      = new Object[ 2 ];
         objs[ 0 ] = key;
         objs[ 1 ] = searchKey;

         createKey = true;
      }

      // Replacing reuses the same key, so the index entry stays valid and is not rewritten.
      if( !createKey )
      {
         RecordUtil.deleteStore( key ); // if we are replacing delete the store.
      }

      result   = true;
      try
      {
         recordStore = RecordStore.openRecordStore( key, true ); // Create
         if( recordStore != null )
         {
            // Record layout: type byte, data length, data.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream      dos  = new DataOutputStream( baos );
            dos.writeByte( RMS_FILE_HEADER.charAt( 0 ) );
            // end is written as the length, so e.g. writeRange(d, 4, 10) stores ten bytes from
            // data[4] with length 10.
            dos.writeInt( end );
            dos.write( data, start, end );
            dos.flush();
            final byte[] b = baos.toByteArray();
            // The whole file is one record in its own store.
            recordStore.addRecord( b, 0, baos.size() );

            if( createKey )
            {
               // lastIndex is INVALID_ENTRY_INDEX from the failed lookup, so storeEntry only
               // appends and saves the index.
               storeEntry( objs, lastIndex );
            }
         }
         else
         {
            result = false;
         }
      }
      catch( Throwable ex )
      {
         result = false;
      }
      finally
      {
         RecordUtil.closeQuietly( recordStore );
      }
      return result;
   }

   /**
    * Attribute setters have no effect; isHidden, canRead and canWrite return fixed values.
    */
   public final void setHidden( final boolean hidden )
   {
   }

   public final void setWritable( final boolean writable )
   {
   }

   public final void setReadable( final boolean readable )
   {
   }

   /**
    * With a directory path this renames the directory at rootPath to newName within its parent;
    * otherwise it re-points the existing entry at rootPath joined with newName.
    */
   public final boolean rename( final String newName )
   {
      if( entries == null )
      {
         loadEntries();
      }

      if( isDirectory() ) // We are recursive
      {
         if( entries == null )
         {
            loadEntries();
         }
         // A directory rename always reports true, whether or not any entry matched.
         renameEntries( rootPath, newName, true );
         return true;
      }

      String key, searchKey;

      searchKey = path.substring( 5 );
      key       = findEntryKey( searchKey );

      if( !key.equals( RMS_INVALID_KEY ) )
      {
         final Object[] objs = new Object[ 2 ];
         objs[ 0 ] = key;
         // The file stays in its directory: for "a/b.txt" renamed to "c.txt" this is
         // RecordUtil.joinParts("a/", "c.txt").
         objs[ 1 ] = RecordUtil.joinParts( rootPath, newName );
         // lastIndex holds the old entry's position, so storeEntry replaces it while the store and
         // its key stay unchanged.
         storeEntry( objs, lastIndex );
         return true;
      }
      return false;
   }

   /**
    * Rebuilds the whole index with renamed paths and saves it. isRecursive renames the directory
    * currentName within its parent; otherwise currentName, or for a directory its prefix, is
    * replaced by newName.
    */
   private void renameEntries( final String currentName, final String newName, final boolean isRecursive )
   {
      final Vector     localEntries = entries;
      final Vector     vec          = new Vector( 0 );
      final StringBuffer buf            = new StringBuffer( 0 );
      String           fromName     = null, toName;
      int              fromNameLen     = 0, currentEntryIndex     = 0;

      if( isRecursive )
      {
         // Cuts after the '/' before the last segment, searching from length - 2 to skip the
         // trailing '/': "docs/old/" gives "docs/", and a name without an earlier '/' gives "".
         toName       = currentName != null && currentName.length() >= 1 ? currentName.substring( 0, currentName.lastIndexOf( '/', currentName.length() - 2 ) + 1 ) : RMS_STR_EMPTY;
         toName       = RecordUtil.joinParts( toName, newName );
         // Length of the old prefix to cut from each matching name.
         fromNameLen = currentName.length();
      }
      else
      {
         fromNameLen = currentName.length();
         fromName     = currentName;
         toName       = newName;
      }

      // Every entry is copied, renamed only if it is currentName or, for a directory, lies below
      // it, and the new vector replaces the index.
      currentEntryIndex = localEntries.size();
      while( --currentEntryIndex >= 0 )
      {
         Object[] objs = (Object[]) localEntries.elementAt( currentEntryIndex );
         String name = (String) objs[ 1 ];
         // Each key is fetched again through findEntryKey, which searches from the end and
         // overwrites lastIndex.
         String key  = findEntryKey( name );

         // The ternary binds after ||, so a recursive call or a directory currentName matches by
         // prefix, and a file currentName only by equality.
         if( isRecursive || !PathUtil.isFile( currentName ) ? name.startsWith( currentName ) : name.equals( currentName ) )
         {
            buf.setLength( 0 );

            if( isRecursive )
            {
               // "docs/old/a.txt" with fromNameLen 9 keeps "a.txt" after toName.
               buf.append( toName ).append( name.substring( fromNameLen ) );
            }
            else
            {
               // For an exact file match the remainder is empty, so the name becomes newName.
               buf.append( newName ).append( name.substring( fromName.length() ) );
            }
            name = buf.toString();
         }
         objs    = new Object[ 2 ];
         objs[ 0 ] = key;
         objs[ 1 ] = name;
         // Store in reverse order with sort at end.
         vec.addElement( objs );
      }
      // Entries were collected in reverse, and sorting restores the order storeEntry keeps.
      RecordUtil.sortByName( vec, 0, vec.size() );
      // The new vector replaces the shared index for all instances before being saved.
      entries = vec;
      saveEntries();
   }

   /**
    * Only moves act, as a rename of the entries; the five-character root prefix is dropped from
    * both names before matching the index.
    */
   public final int copyTo( final String currentName, String newName, final boolean move )
   {
      // A copy returns 0 and changes nothing.
      if( !move ) // Ignore
      {
         return 0;
      }
      if( entries == null )
      {
         loadEntries();
      }
      // newName must carry the root prefix too, since five characters are dropped from it as well.
      renameEntries( currentName.substring( 5 ), newName.substring( 5 ), false );
      // Reports 1 even when no entry matched.
      return 1;
   }

   /**
    * Removes the entry at lastIdx, unless it is INVALID_ENTRY_INDEX, then appends objs, re-sorts
    * and saves the whole index. lastIdx must come from a findEntryKey call on the current entries.
    */
   private static void storeEntry( final Object[] objs, final int lastIdx )
   {
      if( lastIdx != INVALID_ENTRY_INDEX )
      {
         entries.removeElementAt( lastIdx ); // Item is removed before stored as may store over value
      }
      entries.addElement( objs );
      RecordUtil.sortByName( entries, 0, entries.size() );
      saveEntries();
   }

   public final InputStream openInputStream()
   {
      // When readBytes returns null, the ByteArrayInputStream constructor throws
      // NullPointerException, which is caught, so a missing or directory path yields null.
      InputStream is = null;
      try
      {
         is = new ByteArrayInputStream( readBytes() );
      }
      catch( Exception e )
      {

      }
      return is;
   }

   public final OutputStream openOutputStream( final long offset )
   {
      OutputStream os = null;
      try
      {
         // Data written here is not stored.
         os = new ByteArrayOutputStream();
      }
      catch( Throwable t )
      {

      }
      return os;
   }

   private static void loadEntries()
   {
      RecordStore      recordStore = null;
      RecordEnumeration  re           = null;
      // A fresh empty vector is set first, so a missing index store or read failure leaves an
      // empty index instead of null.
      entries     = new Vector();

      try
      {
         recordStore = RecordStore.openRecordStore( RMS_INDEX_STORENAME, false );
         recordStore.getSizeAvailable();
         re = recordStore.enumerateRecords( null, null, false );
         if( re.hasNextElement() )
         {
            final byte[] data = re.nextRecord();

            final DataInputStream dataStream = new DataInputStream( new ByteArrayInputStream( data ) );
            // The first byte must match the first character of the store name, or no entries are
            // read.
            if( (byte) dataStream.readUnsignedByte() == RMS_INDEX_STORENAME.charAt( 0 ) )
            {
               final int totalEntries = dataStream.readInt();
               for( int i = 0; i < totalEntries; i++ )
               {
                  // String arrays are stored here; they satisfy the Object[] casts used elsewhere.
                  final String[] strs = new String[ 2 ];
                  strs[ 0 ] = dataStream.readUTF();
                  strs[ 1 ] = dataStream.readUTF();
                  entries.addElement( strs );
               }
            }
         }
      }
      catch( Throwable ex )
      {
      }
      finally
      {
         RecordUtil.closeQuietly( recordStore );
      }
   }

   private static void saveEntries()
   {
      if( entries != null )
      {
         RecordStore recordStore = null;

         // The old store is deleted before writing, so a failure after this point leaves no index
         // on storage while the cache still holds the entries.
         RecordUtil.deleteStore( RMS_INDEX_STORENAME );

         try
         {
            recordStore = RecordStore.openRecordStore( RMS_INDEX_STORENAME, true ); // Create

            if( recordStore != null )
            {
               final ByteArrayOutputStream baos = new ByteArrayOutputStream();
               final DataOutputStream      dos  = new DataOutputStream( baos );

               // Layout: tag byte, entry count, then key and path as UTF strings for each entry,
               // the order loadEntries reads them in.
               dos.writeByte( RMS_INDEX_STORENAME.charAt( 0 ) );

               final int entryLength = entries.size();
               dos.writeInt( entryLength );
               for( int i = 0; i < entryLength; i++ )
               {
                  final Object[] stringEntry = (Object[]) entries.elementAt( i );
                  // Values pass through RecordUtil.nullToEmpty before writeUTF, which throws on
                  // null.
                  dos.writeUTF( RecordUtil.nullToEmpty( (String) stringEntry[ 0 ] ) );
                  dos.writeUTF( RecordUtil.nullToEmpty( (String) stringEntry[ 1 ] ) );
               }

               final byte[] b = baos.toByteArray();
               recordStore.addRecord( b, 0, baos.size() );
            }
         }
         catch( Throwable ex )
         {
         }
         finally
         {
            RecordUtil.closeQuietly( recordStore );
         }
      }
   }

   /**
    * Returns the store key mapped to searchKey, or RMS_INVALID_KEY if no entry matches, and
    * records the matching position in lastIndex as a side effect.
    */
   private String findEntryKey( final String searchKey )
   {
      if( entries == null )
      {
         loadEntries();
      }

      // Reset first, so a miss leaves lastIndex invalid rather than stale.
      lastIndex = INVALID_ENTRY_INDEX;
      if( entries != null )
      {
         int currentEntryIndex = entries.size();
         // Searching from the end means that among duplicate paths the highest index wins.
         while( --currentEntryIndex >= 0 )
         {
            final Object[] objs = (Object[]) entries.elementAt( currentEntryIndex );
            // Stored paths have no root prefix, so searchKey must lack it as well.
            if( objs[ 1 ].equals( searchKey ) )
            {
               lastIndex = currentEntryIndex;
               return (String) objs[ 0 ];
            }
         }
      }
      return RMS_INVALID_KEY;
   }
}
