/*
 * Stand-in for the transcoding server that the browser loads every page through. It is a plain
 * Java SE program with its own main, started beside MicroEmulator; it uses no MIDlet classes and
 * the MIDlet never loads it. It listens on 127.0.0.1 only and speaks the client's plain (mode 0)
 * socket protocol: frames, the server:test and server:t0 replies, page replies (search:/// ones from
 * the chosen search engine's address; an address with no host is this server's own page; a form
 * with files goes to the web server as multipart/form-data) and "2/" downloads of files under a
 * served folder or of http addresses on this machine, sent on as they arrive. It has no server
 * key, so it does not take the enciphered mode. Protocol and page format: as MultiplexStream,
 * RecordUtil's request writer and its page parser write and read them.
 *
 * Usage: java -cp target/classes ServerStandIn [port (1080)] [site folder (stubs/site)]
 *        [record "r" file (stubs/record-r1.bin)]
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ServerStandIn implements Runnable {
    /** Format version byte of every reply: normal (not compact) token encoding. */
    static final int VERSION = 23;
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
    private static final Pattern OPTION = Pattern.compile("(?is)<option([^>]*)>([^<]*)");
    private static final Pattern MODE = Pattern.compile("^-?\\d/");

    private final ServerSocket server;
    private final File site;
    private final File registration;

    public static void main(String[] args) throws IOException {
        ServerStandIn standIn = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", 1080),
                new File(args.length > 1 ? args[1] : "stubs/site"), new File(args.length > 2 ? args[2] : "stubs/record-r1.bin"));
        System.out.println("ServerStandIn: socket://127.0.0.1:" + standIn.port() + " serving " + standIn.site);
        standIn.run();
    }

    public ServerStandIn(int port, File site, File registration) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.site = site.getCanonicalFile();
        this.registration = registration;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        try {
            while (true) {
                new Thread(new Session(server.accept())).start();
            }
        } catch (IOException e) {
            // the server socket was closed
        }
    }

    /** One client connection: the connection start, then frames. */
    private final class Session implements Runnable {
        private final Socket socket;
        private DataOutputStream out;
        private final Map<Integer, ByteArrayOutputStream> requests = new HashMap<Integer, ByteArrayOutputStream>();

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                in.readUnsignedByte();
                if (in.readUnsignedByte() != 0) {
                    // enciphered mode: it needs a server key the stand-in does not have
                    return;
                }
                while (true) {
                    int type = in.readUnsignedByte();
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    if (payload.length < 2) {
                        continue;
                    }
                    final int channel = (payload[0] & 255) << 8 | payload[1] & 255;
                    if (type == 5) {
                        requests.put(channel, new ByteArrayOutputStream());
                    } else if ((type == 10 || type == 11) && requests.containsKey(channel)) {
                        requests.get(channel).write(payload, 2, payload.length - 2);
                        if (type == 11) {
                            final byte[] request = requests.remove(channel).toByteArray();
                            new Thread(new Runnable() {
                                public void run() {
                                    reply(channel, request);
                                }
                            }).start();
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        private void reply(final int channel, byte[] request) {
            try {
                // what answer writes goes out in frames of at most 1024 bytes as it is flushed
                OutputStream frames = new BufferedOutputStream(new OutputStream() {
                    public void write(int b) throws IOException {
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    public void write(byte[] data, int from, int count) throws IOException {
                        for (int at = from; at < from + count; at += 1024) {
                            frame(10, channel, data, at, Math.min(1024, from + count - at));
                        }
                    }
                }, 1024);
                answer(request, frames);
                frames.flush();
                frame(6, channel, null, 0, 0);
            } catch (IOException e) {
                // the connection is gone
            }
        }

        private void frame(int type, int channel, byte[] data, int from, int count) throws IOException {
            synchronized (out) {
                out.writeByte(type);
                out.writeShort(count + 2);
                out.writeShort(channel);
                if (data != null) {
                    out.write(data, from, count);
                }
                out.flush();
            }
        }
    }

    /** Writes the reply to one request payload to out. */
    void answer(byte[] request, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        String url = in.readUTF();
        String referrer = in.readUTF();
        // the client's fields (RecordUtil.urlEncode) keep a '+' as it is, a plus: for the web server it is "%2B"
        String query = in.readUTF().replace("+", "%2B");
        int postLength = in.readInt();
        byte[] postData = new byte[Math.max(postLength, 0)];
        in.readFully(postData);
        int width = 0;
        try {
            width = in.readUnsignedShort();
        } catch (EOFException e) {
            // no view size
        }
        boolean post = false, download = false;
        Matcher mode = MODE.matcher(url);
        if (mode.find()) {
            download = url.charAt(mode.end() - 2) == '2';
            post = url.charAt(mode.end() - 2) == '1' || download && query.length() > 0;
            url = url.substring(mode.end());
        }
        if (post && query.length() == 0 && postLength <= 0 && url.indexOf('?') >= 0) {
            // a post opened again from the history (Back, Forward, a restart): its fields are after the
            // address's '?', in the client's encoding as the fields, and go as the body
            query = url.substring(url.indexOf('?') + 1).replace("+", "%2B");
            url = url.substring(0, url.indexOf('?'));
        }
        DataOutputStream reply = new DataOutputStream(out);
        if (url.equals("server:test") || url.equals("server:t0")) {
            reply.writeByte(VERSION);
            reply.write(new byte[5]);
            if (url.equals("server:test")) {
                reply.writeUTF("server:test");
            } else {
                byte[] record = registration.isFile() ? read(new FileInputStream(registration)) : new byte[0];
                reply.writeShort(record.length);
                reply.write(record);
            }
            return;
        }
        if (url.startsWith("search:")) {
            // a search:/// field (BrowserCanvas): the words (the field's value) go in place of "%s"
            // in the chosen engine's address, sent last as "source" without its "http://"; a search
            // opened again from the history (Back, a restart) has them after its address's '?', in the
            // client's encoding as the fields
            if (url.indexOf('?') >= 0) {
                query = url.substring(url.indexOf('?') + 1).replace("+", "%2B") + (query.length() > 0 ? "&" + query : "");
            }
            int at = query.lastIndexOf("source=");
            StringBuilder words = new StringBuilder();
            for (String pair : (at < 0 ? query : query.substring(0, at)).split("&")) {
                if (pair.indexOf('=') >= 0 && pair.indexOf('=') + 1 < pair.length()) {
                    words.append(words.length() > 0 ? "+" : "").append(pair.substring(pair.indexOf('=') + 1));
                }
            }
            url = "http://" + (at < 0 ? "" : query.substring(at + 7)).replace("%s", words);
            query = "";
        }
        int colon = url.indexOf(':');
        if (url.indexOf("://") < 0 && (colon < 0 || colon + 1 < url.length() && Character.isDigit(url.charAt(colon + 1)))) {
            url = "http://" + url;
        }
        if (url.startsWith("http:///")) {
            // no host (the client's home address, "/" + its name + "/"): this server's own page
            url = "http://127.0.0.1:" + port() + "/";
        }
        // with files ("I=..." after the fields' query) the two go as one body
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        form.write((postData.length > 0 && query.length() > 0 && !query.endsWith("&") ? query + "&" : query).getBytes("UTF-8"));
        form.write(postData);
        byte[] body = form.toByteArray();
        if (!post && query.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? '?' : '&') + query;
        }
        if (download) {
            // "2/": the resource itself, s4 length first (-1 when it cannot be fetched), then each
            // piece as the web server sends it; where it gives no length, all of it first
            Doc doc;
            try {
                doc = load(url, post ? body : null, 0, true);
                if (doc.status >= 400 || doc.in == null) {
                    doc = null;
                } else if (doc.length < 0) {
                    doc.data = read(doc.in);
                    doc.length = doc.data.length;
                    doc.in = new ByteArrayInputStream(doc.data);
                }
            } catch (IOException e) {
                doc = null; // not fetched
            }
            reply.writeByte(VERSION);
            reply.write(new byte[5]);
            reply.writeInt(doc != null ? (int) doc.length : -1);
            reply.flush();
            if (doc != null) {
                try {
                    byte[] piece = new byte[4096];
                    for (int n; (n = doc.in.read(piece)) > 0; ) {
                        reply.write(piece, 0, n);
                        reply.flush();
                    }
                } catch (IOException e) {
                    // the web server stopped sending: the reply ends short of its length
                } finally {
                    doc.in.close();
                }
            }
            return;
        }
        // the format version goes at once: a request answered by nothing for 10 s ends the client's session
        reply.writeByte(VERSION);
        reply.flush();
        Page page = new Page(width > 0 ? width - 12 : 220);
        try {
            Doc doc = load(url, post || url.startsWith("file:") ? body : null, 0, false);
            page.base = doc.url;
            page.status = doc.status;
            if (doc.type.startsWith("image/")) {
                page.image(doc.data, doc.url);
            } else if (doc.type.startsWith("audio/")) {
                page.sound(doc.data, doc.type, doc.url);
            } else if (doc.type.startsWith("text/html")) {
                html(page, decode(doc.data, doc.type));
            } else if (doc.type.startsWith("text/")) {
                String[] lines = decode(doc.data, doc.type).split("\r?\n");
                for (int i = 0; i < lines.length; i++) {
                    page.text(lines[i]);
                    page.token('B');
                }
            } else {
                throw new IOException("unsupported content type " + doc.type);
            }
        } catch (IOException e) {
            page = new Page(page.maxWidth);
            page.base = url;
            page.status = 0;
            page.title = "Error";
            page.style = 4;
            page.text("Cannot load");
            page.token('B');
            page.style = 0;
            page.text(url);
            page.token('B');
            page.text(e.getMessage() != null ? e.getMessage() : e.toString());
            page.token('B');
            if (referrer.length() > 0) {
                page.link(referrer);
                page.text("Back");
                page.endLink();
            }
        }
        byte[] bytes = page.toBytes();
        reply.write(bytes, 1, bytes.length - 1);
    }

    /** A loaded document: final address, HTTP status, content type and bytes (or, streamed, its stream and length, -1 unknown). */
    private static final class Doc {
        String url;
        int status = 200;
        String type;
        byte[] data;
        InputStream in;
        long length = -1;
    }

    private static String typeOf(String name) {
        return name.endsWith(".html") || name.endsWith(".htm") ? "text/html" : name.endsWith(".txt") ? "text/plain"
                : name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/"
                : name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".mid") ? "audio/midi" : "application/octet-stream";
    }

    /**
     * Loads a file under the served folder, a file the phone sent, or an http address on this
     * machine; with stream the bytes of the last two are left in doc.in for the caller to read.
     */
    private Doc load(String address, byte[] postBody, int redirects, boolean stream) throws IOException {
        if (address.startsWith("file:") && postBody != null && postBody.length > 0) {
            // a file of the phone, its bytes sent by the phone with its address
            Doc doc = new Doc();
            doc.url = address;
            doc.type = typeOf(address.toLowerCase());
            doc.data = postBody;
            return doc;
        }
        int hash = address.indexOf('#');
        URL url = new URL(hash < 0 ? address : address.substring(0, hash));
        String host = url.getHost();
        if (!url.getProtocol().equals("http") || !(host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost"))) {
            throw new IOException("not an http address on this machine");
        }
        Doc doc = new Doc();
        doc.url = url.toString();
        if (url.getPort() == port()) {
            String path = URLDecoder.decode(url.getPath(), "UTF-8");
            File file = new File(site, path.length() == 0 || path.endsWith("/") ? path + "index.html" : path).getCanonicalFile();
            if (!file.getPath().startsWith(site.getPath() + File.separator) || !file.isFile()) {
                throw new IOException("no file " + path);
            }
            doc.type = typeOf(file.getName().toLowerCase());
            doc.length = file.length();
            doc.in = new FileInputStream(file);
            doc.data = stream ? null : read(doc.in);
            return doc;
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(8000);
        if (postBody != null) {
            connection.setDoOutput(true);
            // with files ("I=", each file's \1 name \1 length ":", then \0 and their bytes, after the
            // fields: RecordUtil.buildSerialized) the form goes as multipart/form-data, a part a field
            String form = new String(postBody, "ISO-8859-1");
            int files = form.indexOf("I=\u0001");
            String boundary = "----standin" + Long.toHexString(System.nanoTime());
            connection.setRequestProperty("Content-Type", files < 0 ? "application/x-www-form-urlencoded" : "multipart/form-data; boundary=" + boundary);
            OutputStream body = connection.getOutputStream();
            if (files < 0) {
                body.write(postBody);
            } else {
                String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
                for (String pair : form.substring(0, files).split("&")) {
                    if (pair.indexOf('=') > 0) {
                        body.write((part + URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8") + "\"\r\n\r\n"
                                + URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8") + "\r\n").getBytes("UTF-8"));
                    }
                }
                int at = form.indexOf('\0', files) + 1;
                String[] heads = form.substring(files + 3, at - 1).split("\u0001");
                for (int i = 0; i + 1 < heads.length; i += 2) {
                    // the client sends no file name: the field's name stands for it
                    int length = Integer.parseInt(heads[i + 1].replace(":", "").trim());
                    body.write((part + heads[i] + "\"; filename=\"" + heads[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    body.write(postBody, at, length);
                    body.write("\r\n".getBytes("UTF-8"));
                    at += length;
                }
                body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            body.close();
        }
        doc.status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        if (doc.status / 100 == 3 && location != null && redirects < 5) {
            connection.disconnect();
            return load(new URL(url, location).toString(), null, redirects + 1, stream);
        }
        doc.length = connection.getContentLengthLong();
        doc.in = doc.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        doc.data = stream ? null : doc.in != null ? read(doc.in) : new byte[0];
        doc.type = connection.getContentType() != null ? connection.getContentType().toLowerCase() : "text/html";
        return doc;
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String decode(byte[] data, String type) throws IOException {
        Matcher charset = Pattern.compile("(?i)charset=[\"']?([\\w-]+)").matcher(type + new String(data, 0, Math.min(data.length, 1024), "ISO-8859-1"));
        try {
            return new String(data, charset.find() ? charset.group(1) : "UTF-8");
        } catch (IOException e) {
            return new String(data, "UTF-8");
        }
    }

    /** A plain subset of HTML (title, text, links, images, forms), turned into page tokens. */
    private void html(Page page, String html) throws IOException {
        String lower = html.toLowerCase();
        int bold = 0, italic = 0, heading = 0;
        int at = 0;
        while (at < html.length()) {
            int open = html.indexOf('<', at);
            if (open < 0) {
                open = html.length();
            }
            if (open > at) {
                page.text(entities(html.substring(at, open)));
            }
            if (open >= html.length()) {
                break;
            }
            if (html.startsWith("<!--", open)) {
                int end = html.indexOf("-->", open);
                at = end < 0 ? html.length() : end + 3;
                continue;
            }
            int close = html.indexOf('>', open);
            if (close < 0) {
                break;
            }
            String tag = html.substring(open + 1, close);
            at = close + 1;
            boolean end = tag.startsWith("/");
            Matcher nameMatch = Pattern.compile("^/?\\s*([\\w!-]+)").matcher(tag);
            String name = nameMatch.find() ? nameMatch.group(1).toLowerCase() : "";
            Map<String, String> attrs = new HashMap<String, String>();
            Matcher attr = ATTR.matcher(tag.substring(nameMatch.end() > 0 ? nameMatch.end() : 0));
            while (attr.find()) {
                String value = attr.group(2) == null ? "" : attr.group(2);
                if (value.startsWith("\"") || value.startsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                attrs.put(attr.group(1).toLowerCase(), entities(value));
            }
            if (!end && (name.equals("script") || name.equals("style") || name.equals("title") || name.equals("textarea") || name.equals("select"))) {
                int stop = lower.indexOf("</" + name, at);
                String content = html.substring(at, stop < 0 ? html.length() : stop);
                at = stop < 0 ? html.length() : Math.max(lower.indexOf('>', stop) + 1, stop + 1);
                if (name.equals("title")) {
                    page.title = entities(content).trim().replaceAll("\\s+", " ");
                } else if (name.equals("textarea")) {
                    page.field('x', attrs.get("name"), entities(content), 0);
                } else if (name.equals("select")) {
                    page.select(attrs.get("name"), content);
                }
                continue;
            }
            if (name.equals("br")) {
                page.token('B');
            } else if (name.matches("p|div|h[1-6]|li|tr|ul|ol|table|blockquote|pre|dt|dd|center")) {
                page.block();
                if (name.startsWith("h") && name.length() == 2) {
                    heading += end ? -1 : 1;
                } else if (name.equals("li") && !end) {
                    page.text("- ");
                }
            } else if (name.equals("b") || name.equals("strong") || name.equals("th")) {
                bold += end ? -1 : 1;
            } else if (name.equals("i") || name.equals("em")) {
                italic += end ? -1 : 1;
            } else if (name.equals("a")) {
                if (end || page.inLink) {
                    page.endLink();
                }
                if (!end && attrs.get("href") != null) {
                    page.link(resolve(page.base, attrs.get("href")));
                }
            } else if (name.equals("img") && attrs.get("src") != null) {
                String alt = attrs.get("alt") != null ? attrs.get("alt") : "";
                try {
                    String src = resolve(page.base, attrs.get("src"));
                    page.image(load(src, null, 0, false).data, src);
                } catch (IOException e) {
                    page.text(alt.length() > 0 ? "[" + alt + "]" : "");
                }
            } else if (name.equals("hr")) {
                page.block();
                page.token('R');
                page.body.writeInt(0x999999);
                page.token('B');
            } else if (name.equals("form")) {
                page.block();
                if (!end) {
                    String method = attrs.get("method") != null ? attrs.get("method") : "get";
                    page.formTarget = (method.equalsIgnoreCase("post") ? "1/" : "") + resolve(page.base, attrs.get("action") != null ? attrs.get("action") : "");
                    page.formNumber++;
                    page.token('F');
                    page.writeUTF(page.formTarget);
                    page.body.writeByte(page.formNumber);
                    page.writeUTF("");
                }
            } else if (name.equals("input")) {
                String type = attrs.get("type") != null ? attrs.get("type").toLowerCase() : "text";
                String value = attrs.get("value") != null ? attrs.get("value") : "";
                if (type.equals("checkbox") || type.equals("radio")) {
                    page.check(type.equals("checkbox") ? 'c' : 'r', attrs.get("name"), value.length() > 0 ? value : "on", attrs.containsKey("checked"));
                } else if (type.equals("submit")) {
                    page.field('u', attrs.get("name"), value.length() > 0 ? value : "Submit", -1);
                } else if (type.equals("password") || type.equals("hidden")) {
                    page.field(type.charAt(0), attrs.get("name"), value, -1);
                } else if (type.equals("file")) {
                    // 'U' has the name only: the client posts the chosen file or photo with it
                    page.token('U');
                    page.writeUTF(attrs.get("name"));
                    page.fields++;
                    page.lineStart = false;
                } else if (!type.matches("image|button|reset")) {
                    page.field('x', attrs.get("name"), value, type.equals("number") ? 2 : type.equals("tel") ? 3 : type.equals("url") ? 4 : 0);
                }
            }
            page.style = page.inLink ? 3 : heading > 0 ? 4 : bold > 0 ? 1 : italic > 0 ? 2 : 0;
        }
    }

    private static String resolve(String base, String href) {
        try {
            return new URL(new URL(base), href.trim()).toString();
        } catch (IOException e) {
            return href;
        }
    }

    private static String entities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        Matcher entity = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos|nbsp);").matcher(text);
        while (entity.find()) {
            String e = entity.group(1);
            int c = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : e.startsWith("#") ? Integer.parseInt(e.substring(1))
                    : "amp".equals(e) ? '&' : "lt".equals(e) ? '<' : "gt".equals(e) ? '>' : "quot".equals(e) ? '"' : "apos".equals(e) ? '\'' : ' ';
            entity.appendReplacement(out, Matcher.quoteReplacement(c < 0x10000 ? String.valueOf((char) c) : "?"));
        }
        entity.appendTail(out);
        return out.toString();
    }

    /** One page reply being built: header counts, title, base address and body tokens. */
    private static final class Page {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream body = new DataOutputStream(bytes);
        final int maxWidth;
        String title = "", base = "";
        int status = 200, fields, links, images, style, shownStyle = -1, formNumber;
        String formTarget = "";
        boolean lineStart = true, lastSpace, inLink;

        Page(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        void token(int type) throws IOException {
            body.writeByte(type);
            lineStart |= type == 'B';
        }

        void writeUTF(String text) throws IOException {
            body.writeUTF(text != null ? text : "");
        }

        void string(int type, String text) throws IOException {
            byte[] utf8 = text.getBytes("UTF-8");
            token(type);
            body.writeShort(utf8.length);
            body.write(utf8);
        }

        void block() throws IOException {
            if (!lineStart) {
                token('B');
            }
        }

        /** Whitespace is collapsed; runs go out in pieces of at most 200 characters. */
        void text(String text) throws IOException {
            text = text.replaceAll("[\\s\\u00a0]+", " ").replaceAll("[\\ud800-\\udfff]", "?");
            if ((lineStart || lastSpace) && text.startsWith(" ")) {
                text = text.substring(1);
            }
            if (text.length() == 0) {
                return;
            }
            if (style != shownStyle) {
                token('Y');
                body.writeByte(style);
                shownStyle = style;
            }
            while (text.length() > 200) {
                int cut = text.lastIndexOf(' ', 200);
                cut = cut > 0 ? cut + 1 : 200;
                string('T', text.substring(0, cut));
                text = text.substring(cut);
            }
            string('T', text);
            lineStart = false;
            lastSpace = text.endsWith(" ");
        }

        void link(String url) throws IOException {
            if (url.length() <= 500) {
                if (url.startsWith("sms:")) {
                    // a text message: number, text, and a third part the client keeps unused
                    int query = url.indexOf('?');
                    String body = query < 0 ? "" : url.substring(query + 1);
                    body = body.startsWith("body=") ? URLDecoder.decode(body.substring(5), "UTF-8") : "";
                    string('m', (query < 0 ? url.substring(4) : url.substring(4, query)) + "\0" + body + "\0");
                } else {
                    string('L', url);
                }
                links++;
                inLink = true;
                style = 3;
            }
        }

        void endLink() throws IOException {
            if (inLink) {
                token('E');
                inLink = false;
            }
        }

        /**
         * Any image format ImageIO reads, fitted to maxWidth and sent as PNG; a JPEG that fits and
         * that the client decodes (JpegDecoder: baseline or extended sequential, 8-bit, 1 or 3
         * components) goes as it is.
         */
        void image(byte[] data, String src) throws IOException {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                throw new IOException("not an image: " + src);
            }
            boolean jpeg = (data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8 && sequential(data);
            if (image.getWidth() > maxWidth) {
                jpeg = false;
                int height = Math.max(1, image.getHeight() * maxWidth / image.getWidth());
                BufferedImage scaled = new BufferedImage(maxWidth, height, BufferedImage.TYPE_INT_ARGB);
                scaled.getGraphics().drawImage(image.getScaledInstance(maxWidth, height, Image.SCALE_SMOOTH), 0, 0, null);
                image = scaled;
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (jpeg) {
                png.write(data);
            } else {
                ImageIO.write(image, "png", png);
            }
            token('I');
            body.writeShort(image.getWidth());
            body.writeShort(image.getHeight());
            body.writeShort(images++);
            body.writeShort(0);
            body.writeInt(png.size());
            png.writeTo(body);
            lineStart = false;
        }

        /** Whether the first frame header of a JPEG is SOF0 or SOF1 of 8-bit samples with 1 or 3 components. */
        boolean sequential(byte[] data) {
            for (int at = 2; at + 9 < data.length && (data[at] & 255) == 0xFF; at += 2 + ((data[at + 2] & 255) << 8 | data[at + 3] & 255)) {
                int marker = data[at + 1] & 255;
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    return marker <= 0xC1 && data[at + 4] == 8 && (data[at + 9] == 1 || data[at + 9] == 3);
                }
            }
            return false;
        }

        /** 'M' with the sound's type and address, then s4 n + n bytes: the client plays it (PageLoader). */
        void sound(byte[] data, String type, String src) throws IOException {
            token('M');
            writeUTF(type.split(";")[0].trim());
            writeUTF(src);
            body.writeInt(data.length);
            body.write(data);
            text(src.substring(src.lastIndexOf('/') + 1));
        }

        /** 'x' (with TextField constraints), 'p', 'h' and 'u' fields. */
        void field(int kind, String name, String value, int constraints) throws IOException {
            token(kind);
            if (kind == 'x') {
                body.writeByte(constraints);
            }
            writeUTF(name);
            writeUTF(value);
            fields++;
            lineStart &= kind == 'h';
        }

        void check(int kind, String name, String value, boolean checked) throws IOException {
            token(kind);
            body.writeShort(fields++);
            writeUTF(name);
            writeUTF(value);
            body.writeByte(checked ? 1 : 0);
            lineStart = false;
        }

        /** 's' followed by its 'o' options; with none marked selected, the first is. */
        void select(String name, String options) throws IOException {
            Matcher option = OPTION.matcher(options);
            boolean none = !Pattern.compile("(?is)<option[^>]*selected").matcher(options).find();
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(list);
            int count = 0;
            while (option.find()) {
                String label = entities(option.group(2)).trim();
                Matcher value = Pattern.compile("(?i)value\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)").matcher(option.group(1));
                out.writeByte('o');
                out.writeUTF(label);
                out.writeUTF(value.find() ? entities(value.group(1).replaceAll("^[\"']|[\"']$", "")) : label);
                out.writeByte(option.group(1).toLowerCase().indexOf("selected") >= 0 || none && count == 0 ? 1 : 0);
                count++;
            }
            token('s');
            writeUTF(name);
            body.writeByte(0);
            body.writeShort(count);
            list.writeTo(body);
            fields++;
            lineStart = false;
        }

        /** Version byte, header, title, base address, the five styles, body and 'Q'. */
        byte[] toBytes() throws IOException {
            endLink();
            ByteArrayOutputStream tail = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(tail);
            out.writeByte('N');
            out.writeUTF(title);
            out.writeByte('A');
            out.writeUTF(base);
            int[][] styles = {{0, 0}, {1, 0}, {2, 0}, {4, 0x0000CC}, {1, 0}};
            for (int i = 0; i < styles.length; i++) {
                out.writeByte('S');
                out.writeByte(styles[i][0] | (i == 4 ? 16 : 0));
                out.writeInt(styles[i][1]);
                out.writeByte(i == 4 ? 16 : 0);
            }
            bytes.writeTo(out);
            out.writeByte('Q');
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream reply = new DataOutputStream(all);
            reply.writeByte(VERSION);
            reply.writeInt(1 + 37 + tail.size());
            reply.writeShort(fields);
            reply.writeShort(0);
            reply.writeShort(links);
            reply.writeShort(images);
            reply.writeShort(0);
            reply.writeInt(0);
            reply.writeShort(status);
            reply.writeShort(maxWidth);
            reply.writeShort(0);
            reply.writeShort(0);
            reply.writeShort(styles.length);
            reply.writeShort(0);
            reply.writeByte(0);
            reply.writeShort(0);
            reply.writeShort(0);
            reply.writeUTF("");
            tail.writeTo(reply);
            return all.toByteArray();
        }
    }
}
