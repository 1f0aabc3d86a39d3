// Stand-in for Motorola's com.motorola.io.FileSystemRegistry, which MicroEmulator does not serve.
// Only listRoots, which FileStore calls: the JSR-75 roots MicroEmulator serves (the directories
// under ${user.home}/.microemulator/filesystem, e.g. "c/"), as the array the Motorola API returns.
package com.motorola.io;

import java.util.Enumeration;
import java.util.Vector;

public class FileSystemRegistry {
    public static String[] listRoots() {
        Vector roots = new Vector();
        for (Enumeration e = javax.microedition.io.file.FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            roots.addElement(e.nextElement());
        }
        String[] result = new String[roots.size()];
        roots.copyInto(result);
        return result;
    }
}
