import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Page and download requests to the server stand-in at the wire level (/work/notes/protocol.md). */
public class ServerStandInTest {
    @Test
    public void pageRequestIsAnsweredWithTitleTextAndLink() throws Exception {
        File site = File.createTempFile("site", "");
        site.delete();
        site.mkdir();
        FileOutputStream page = new FileOutputStream(new File(site, "index.html"));
        page.write("<html><head><title>Hello</title></head><body><p>Some  text</p><a href=\"next.html\">Next</a></body></html>".getBytes("UTF-8"));
        page.close();
        ServerStandIn standIn = new ServerStandIn(0, site, new File(site, "none"));
        new Thread(standIn).start();
        try {
            String base = "http://127.0.0.1:" + standIn.port() + "/";
            byte[] bytes = exchange(standIn, "0/" + base + "index.html");
            DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
            assertEquals(23, d.readUnsignedByte());
            assertEquals(bytes.length, d.readInt());
            d.skipBytes(31);
            assertEquals("", d.readUTF());
            List<String> tokens = new ArrayList<String>();
            for (int t; (t = d.readUnsignedByte()) != 'Q'; ) {
                if (t == 'N' || t == 'A') {
                    tokens.add((char) t + d.readUTF());
                } else if (t == 'T' || t == 'L') {
                    byte[] utf8 = new byte[d.readUnsignedShort()];
                    d.readFully(utf8);
                    tokens.add((char) t + new String(utf8, "UTF-8"));
                } else if (t == 'S') {
                    d.skipBytes(6);
                } else if (t == 'Y') {
                    d.skipBytes(1);
                } else {
                    tokens.add(String.valueOf((char) t));
                }
            }
            assertEquals("[NHello, A" + base + "index.html, TSome text, B, L" + base + "next.html, TNext, E]", tokens.toString());
        } finally {
            standIn.close();
        }
    }

    @Test
    public void downloadSendsTheBytesOrMinusOne() throws Exception {
        File site = File.createTempFile("site", "");
        site.delete();
        site.mkdir();
        FileOutputStream file = new FileOutputStream(new File(site, "a.bin"));
        file.write(new byte[] {1, 2, 3});
        file.close();
        ServerStandIn standIn = new ServerStandIn(0, site, new File(site, "none"));
        new Thread(standIn).start();
        try {
            String base = "http://127.0.0.1:" + standIn.port() + "/";
            assertEquals("[23, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 3]", java.util.Arrays.toString(exchange(standIn, "2/" + base + "a.bin")));
            assertEquals("[23, 0, 0, 0, 0, 0, -1, -1, -1, -1]", java.util.Arrays.toString(exchange(standIn, "2/" + base + "none.bin")));
        } finally {
            standIn.close();
        }
    }

    /** Sends one request for url on a new plain connection and returns the reply's bytes. */
    private static byte[] exchange(ServerStandIn standIn, String url) throws Exception {
        Socket socket = new Socket("127.0.0.1", standIn.port());
        try {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(request);
            r.writeUTF(url);
            r.writeUTF("");
            r.writeUTF("");
            r.writeInt(-1);
            r.writeShort(240);
            r.writeShort(320);
            out.write(new byte[] {0, 0});
            frame(out, 128, 1, "-\0001\0".getBytes());
            frame(out, 5, 1, new byte[0]);
            frame(out, 11, 1, request.toByteArray());

            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int type;
            while ((type = in.readUnsignedByte()) != 6) {
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                assertEquals(10, type);
                assertTrue(payload.length - 2 <= 1024);
                reply.write(payload, 2, payload.length - 2);
            }
            return reply.toByteArray();
        } finally {
            socket.close();
        }
    }

    private static void frame(DataOutputStream out, int type, int channel, byte[] payload) throws Exception {
        out.writeByte(type);
        out.writeShort(payload.length + 2);
        out.writeShort(channel);
        out.write(payload);
        out.flush();
    }
}
