// Stand-in for what a Motorola phone's javax.microedition.io.Connector does: it answers a
// "file:///" url with a com.motorola.io.FileConnection, which FileStore casts its result to.
// MicroEmulator's Connector answers with a JSR-75 connection instead, so FileStore imports this
// class: it opens through MicroEmulator's Connector and wraps a JSR-75 file connection in the
// stand-in com.motorola.io.FileConnection; any other connection is returned as it is.
// Only the two open methods FileStore calls.
package com.motorola.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public class Connector {
    public static Connection open(String url) throws IOException {
        return wrap(javax.microedition.io.Connector.open(url), url);
    }

    public static Connection open(String url, int mode) throws IOException {
        return wrap(javax.microedition.io.Connector.open(url, mode), url);
    }

    private static Connection wrap(Connection connection, String url) {
        if (connection instanceof javax.microedition.io.file.FileConnection) {
            return new FileConnection((javax.microedition.io.file.FileConnection) connection, url);
        }
        return connection;
    }
}
