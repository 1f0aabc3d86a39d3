/*
 * Keeps one directory listing as a flat Vector of Object[] rows, each with a name at index 1 and a
 * parent folder path at index 4, along with the folder being browsed (currentPath). An indexMap
 * turns a selected list row into a position in entries. Navigation edits currentPath, while
 * deleteEntry, placeEntry, the renaming methods and removeEntriesOfType edit entries and set
 * changed. validateEntries repairs a loaded list by adding folder rows for missing parents, and
 * makeUniqueName uses hasEntry to find a folder name that is still free.
 */
import java.util.Vector;

public final class DirectoryModel {
    /**
     * "/" stands for the root; the path methods here treat a trailing slash as part of each folder
     * path, e.g. "/a/b/".
     */
    public String currentPath;
    /**
     * Integer positions into entries, in visible row order; read by mapIndex and getEntry.
     */
    public Vector indexMap;
    public Vector entries;
    public int rootId;
    private String rootName;
    public String pendingPath;
    public boolean loaded;
    public boolean busy;
    public byte sortOrder;
    public boolean copyPending;
    public int copiedIndex;
    public String copiedFromPath;
    public Vector pendingEntries;
    public boolean hasPending;
    public String pendingFromPath;
    public boolean dirty;
    public boolean changed;
    public Page listener;
    /**
     * Written by validateEntries on each run.
     */
    public static boolean unsafeClock;

    public DirectoryModel(int rootId, int rootNameId) {
        this.currentPath = "/";
        this.pendingPath = "";
        this.sortOrder = -1;
        this.copiedIndex = -1;
        this.pendingEntries = new Vector(0);
        this.rootId = rootId;
        this.rootName = RecordUtil.getStringEntry(rootNameId);
    }

    /**
     * Strips one leading and one trailing slash for display: "/a/b/" gives "a/b", while "/" strips
     * to an empty string and yields rootName instead.
     */
    public final String getPathName() {
        String path = this.currentPath;

        if (RecordUtil.startsWithChar(path, '/')) {
            path = path.substring(1);
        }
        if (RecordUtil.endsWithChar(path, '/')) {
            path = path.substring(0, path.length() - 1);
        }

        if (path.length() == 0) {
            return this.rootName;
        }
        return path;
    }

    /**
     * Searches for the slash before the final one: "/a/b/" finds index 2, returns "b/" and leaves
     * "/a/"; "/a/" finds index 0, so currentPath becomes "/". Null or paths of two characters or
     * fewer reset to "/" and return "".
     */
    public final String removeLastPathSegment() {
        int sep;
        String name;

        if (this.currentPath == null || this.currentPath.length() <= 2) {
            this.currentPath = "/";
            return "";
        }

        sep = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
        name = this.currentPath.substring(sep + 1);

        if (sep > 0) {
            this.currentPath = this.currentPath.substring(0, sep + 1);
        } else {
            this.currentPath = "/";
        }

        return name;
    }

    /**
     * The selected row is queued only when nothing is pending, so an already collected batch is
     * deleted as it is and index is then ignored. The queue is cleared afterwards in every case.
     */
    public final void deleteEntry(int index) {
        Object[] entry;
        Object[] pending;
        String childPath;
        int i;
        int j;

        if (!this.hasPending && (entry = getEntry(index)) != null) {
            this.pendingEntries.addElement(entry);
            this.hasPending = true;
        }

        i = 0;
        while (i < this.pendingEntries.size()) {
            pending = (Object[]) this.pendingEntries.elementAt(i);

            if (this.entries != null && pending != null) {
                this.entries.removeElement(pending);
                this.changed = true;

                // a removed folder takes everything below it along
                if (PageLoader.getType(pending) == 4) {
                    // Descendants are matched by prefix on a path built from currentPath and the
                    // folder name, so the folder is taken to sit in the current folder.
                    childPath = RecordUtil.joinParts(this.currentPath, (String) pending[1]);

                    j = 0;
                    while (j < this.entries.size()) {
                        if (((String) ((Object[]) this.entries.elementAt(j))[4]).startsWith(childPath)) {
                            this.entries.removeElementAt(j);
                            // Stepping back offsets the shift, so the element that slid into slot
                            // j is checked next.
                            j--;
                        }
                        j++;
                    }
                }
            }
            i++;
        }

        clearPending();
    }

    /**
     * Writes at the entries position mapped from the selected row, not at the row number; setSize
     * pads with nulls when that position lies past the end. A null list or an unmappable row
     * leaves everything unchanged.
     */
    public final void placeEntry(Vector list, Object[] item, int selectedIndex) {
        int slot = mapIndex(selectedIndex);

        if (list != null && slot != -1) {
            if (slot + 1 > list.size()) {
                list.setSize(slot + 1);
            }
            list.setElementAt(item, slot);
            this.changed = true;
        }
    }

    public final int mapIndex(int selectedIndex) {
        int i;

        if (this.indexMap != null && selectedIndex != -1) {
            // Outside the root the first row maps to no entry, so rows shift by one: in "/a/", row
            // 3 reads indexMap[2] and row 0 gives -1.
            i = this.currentPath.equals("/") ? selectedIndex : selectedIndex - 1;
            if (i >= 0 && i < this.indexMap.size()) {
                return ((Integer) this.indexMap.elementAt(i)).intValue();
            }
        }
        return -1;
    }

    public final Object[] getEntry(int selectedIndex) {
        int i;

        if (this.indexMap != null && this.entries != null && selectedIndex >= 0) {
            i = this.currentPath.equals("/") ? selectedIndex : selectedIndex - 1;
            // Same row shift as mapIndex; the unmapped first row yields null here.
            if (i == -1) {
                return null;
            }
            return (Object[]) this.entries.elementAt(((Integer) this.indexMap.elementAt(i)).intValue());
        }
        return null;
    }

    /**
     * Moves every path under oldPrefix to newPrefix: renaming "/a/x/" to "/a/x[1]/" puts "/a/x/y/"
     * under "/a/x[1]/" joined with "y/". The same row arrays go into a new Vector that replaces
     * entries.
     */
    public final void renamePathPrefix(String oldPrefix, String newPrefix) {
        Vector renamed;
        int i;
        String path;

        if (this.entries == null) {
            return;
        }

        renamed = new Vector(this.entries.size());
        i = 0;
        while (i < this.entries.size()) {
            path = (String) ((Object[]) this.entries.elementAt(i))[4];
            if (path.startsWith(oldPrefix)) {
                path = RecordUtil.joinParts(newPrefix, path.substring(oldPrefix.length()));
            }
            ((Object[]) this.entries.elementAt(i))[4] = path;
            renamed.addElement(this.entries.elementAt(i));
            i++;
        }
        this.entries = renamed;
        this.changed = true;
    }

    /**
     * Matches rows on both name and parent from splitPath, so it renames the folder row itself,
     * while renamePathPrefix moves its contents.
     */
    private void renameEntry(String from, String to) {
        String[] oldParts;
        String[] newParts;
        int i;

        oldParts = splitPath(from);
        newParts = splitPath(to);

        if (this.entries == null) {
            return;
        }

        Vector renamed = new Vector(this.entries.size());
        i = 0;
        while (i < this.entries.size()) {
            if (((Object[]) this.entries.elementAt(i))[1].equals(oldParts[1])
                    && ((Object[]) this.entries.elementAt(i))[4].equals(oldParts[0])) {
                ((Object[]) this.entries.elementAt(i))[1] = newParts[1];
                ((Object[]) this.entries.elementAt(i))[4] = newParts[0];
            }
            renamed.addElement(this.entries.elementAt(i));
            i++;
        }
        this.entries = renamed;
        this.changed = true;
    }

    public final void removeEntriesOfType(int type) {
        int i;

        if (this.entries == null) {
            return;
        }

        i = 0;
        while (i < this.entries.size()) {
            if (PageLoader.getType((Object[]) this.entries.elementAt(i)) == type) {
                this.entries.removeElementAt(i);
                this.changed = true;
                // The step back keeps the index on the element that slid into the freed slot.
                i--;
            }
            i++;
        }
    }

    public final void clearPending() {
        if (this.pendingEntries != null) {
            this.pendingEntries.removeAllElements();
            this.pendingFromPath = null;
            this.hasPending = false;
        }
    }

    /**
     * Edits list in place and returns whether any row was added or changed; warned records whether
     * any special row was seen, which feeds unsafeClock.
     */
    public static boolean validateEntries(Vector list, boolean fixOrder) {
        int i;
        String path;
        boolean changed;
        String[] parts;
        int j;
        boolean warned;
        StringBuffer buf;
        String[] pair;

        changed = false;
        warned = false;
        buf = new StringBuffer(0);

        i = 0;
        while (i < list.size()) {
            Object[] entry = (Object[]) list.elementAt(i);
            warned |= isSpecialEntry(entry);

            // The local path keeps the old null or empty value, so a row moved to the root skips
            // the parent scan below.
            if ((path = (String) entry[4]) == null || path.length() == 0) {
                entry[4] = "/";
                list.setElementAt(entry, i);
                changed = true;
            }

            // Each folder prefix is rebuilt in buf from the split parts; a prefix that is only "/"
            // is skipped. Rows appended here are visited too, because the outer loop rereads
            // list.size().
            if (path != null && path.length() != 1) {
                parts = RecordUtil.splitString(path, 0, '/');
                buf.setLength(0);
                buf.ensureCapacity(path.length());

                // add a folder entry for every parent folder that is missing
                j = 0;
                while (j < parts.length) {
                    buf.append(parts[j]).append('/');

                    if (buf.length() != 1
                            && (pair = splitPath(buf.toString()))[1].length() > 0
                            && !hasEntry(list, pair[1], pair[0], -1)) {
                        // Synthesized folder row: type byte 4 at index 3, the name with its slash
                        // at 1, the parent at 4.
                        Object[] dir = new Object[5];
                        dir[0] = RecordUtil.optionKey(26210);
                        dir[1] = pair[1];
                        dir[2] = null;
                        dir[3] = new Byte((byte) 4);
                        dir[4] = pair[0];
                        list.addElement(dir);
                        changed = true;
                    }
                    j++;
                }
            }
            i++;
        }

        // more than four days since the last save, or the clock went backwards
        long elapsed = System.currentTimeMillis() - RecordUtil.lastSaveTime;
        // The flag is also raised when the list held no special row at all.
        unsafeClock = !warned || elapsed > 345600000L
                || elapsed <= 0L;

        return changed;
    }

    /**
     * Ignores one trailing slash while searching: "/a/b/" gives "/a/" and "b/". With no slash, sep
     * becomes the last index, so "abc" gives "abc" and "", an empty name that validateEntries
     * rejects.
     */
    public static String[] splitPath(String path) {
        String[] parts;
        int sep;

        parts = new String[2];
        sep = path.lastIndexOf('/', path.length() - (RecordUtil.endsWithChar(path, '/') ? 2 : 1));

        if (sep == -1) {
            sep = path.length() - 1;
        }

        parts[0] = path.substring(0, sep + 1);
        parts[1] = path.substring(sep + 1);
        return parts;
    }

    /**
     * Only rows of type 4 or 6 count as a clash; the row at exclude is skipped, and -1 skips none.
     */
    public static boolean hasEntry(Vector list, String name, String path, int exclude) {
        int i = list.size();
        while (--i >= 0) {
            if (i != exclude) {
                Object[] item = (Object[]) list.elementAt(i);
                if ((PageLoader.getType(item) == 4 || PageLoader.getType(item) == 6)
                        && item[1].equals(name) && item[4].equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries name, then the slash-stripped name plus "[n]/": if "docs/" and "docs[1]/" exist,
     * "docs[2]/" is returned. With rename, the contents move first and then the folder row itself.
     */
    public final String makeUniqueName(String name, String path, boolean rename) {
        int n = 1;
        String candidate = name;

        StringBuffer buf = new StringBuffer(0);
        while (hasEntry(this.entries, candidate, path, -1)) {
            buf.append(RecordUtil.stripTrailingSlash(name));
            buf.append('[');
            buf.append(n);
            buf.append(']');
            buf.append('/');
            candidate = buf.toString();
            buf.setLength(0);
            n++;
        }

        if (rename) {
            renamePathPrefix(RecordUtil.joinParts(path, name), RecordUtil.joinParts(path, candidate));
            renameEntry(RecordUtil.joinParts(path, name), RecordUtil.joinParts(path, candidate));
        }

        return candidate;
    }

    /**
     * Only the model held in RecordUtil.bookmarkModel restricts editing: special rows there are
     * locked, and any other model or out-of-range index counts as editable.
     */
    public final boolean isEntryEditable(int index) {
        if (this != RecordUtil.bookmarkModel
                || index < 0 || index >= this.entries.size()) {
            return true;
        }
        return !isSpecialEntry(getEntry(index));
    }

    /**
     * Types 3, 6 and 7 count as special; null does not.
     */
    public static boolean isSpecialEntry(Object[] entry) {
        if (entry != null && (PageLoader.matchesType(entry, 3)
                || PageLoader.matchesType(entry, 6)
                || PageLoader.matchesType(entry, 7))) {
            return true;
        }
        return false;
    }
}
