import java.io.IOException;
import java.io.OutputStream;

/**
 * One transfer of the transfer list (Settings.items). It asks the server for the resource itself
 * (request "2/" + url, reply: 5 skipped bytes, s4 length, the bytes)
 * and writes it as it arrives to path through the file backend. ProgressView draws RUNNING green,
 * FAILED red and IDLE gray.
 */
public final class ListItem implements Runnable {
    public static final int IDLE = 0;
    public static final int FAILED = 1;
    public static final int RUNNING = 2;

    // The transfer the transfer pages show (Settings.select).
    public static ListItem current;

    public String url;
    // form data sent with the request, "" for a plain link
    public String query;
    public String referrer;
    // the file name
    public String label;
    // folder and file name; "" until the transfer starts, which then takes the first storage root
    public String path;
    public int state;
    // when the transfer started, -1 when it is not running
    public long startTime = -1L;
    // -1 while the length is unknown
    public long total = -1L;
    public long done;
    public boolean complete;
    // stopped by the user before it was complete
    public boolean stopped;
    public String error;
    private PageLoader connection;
    private long lastDone;
    private long lastTime;

    public ListItem(String url, String query, String referrer, String label, String path) {
        this.url = RecordUtil.nullToEmpty(url);
        this.query = RecordUtil.nullToEmpty(query);
        this.referrer = RecordUtil.nullToEmpty(referrer);
        this.label = RecordUtil.nullToEmpty(label);
        this.path = RecordUtil.nullToEmpty(path);
    }

    /**
     * From a request as Settings.submit gets it: slot 7, the folder, may be null.
     */
    public ListItem(String[] request) {
        // Slots: 0 url, 1 URL-encoded form data, 2 referrer, 3 file name; the path is the folder
        // joined with the file name.
        this(request[0], RecordUtil.urlDecode(RecordUtil.nullToEmpty(request[1])), request[2], request[3],
                request[7] == null ? null : RecordUtil.joinParts(request[7], RecordUtil.nullToEmpty(request[3])));
    }

    /**
     * Starts the transfer; does nothing while running or once complete.
     */
    public final void start() {
        if (this.state == RUNNING || this.complete) {
            return;
        }

        this.state = RUNNING;
        this.stopped = false;
        this.error = null;
        this.done = 0L;
        this.lastDone = 0L;
        // lastDone and lastTime are reset so idle time counts from this start.
        this.startTime = this.lastTime = System.currentTimeMillis();
        Settings.changed();
        // Each start runs on a new thread; connection belongs to that run.
        RecordUtil.startThread(this);
    }

    /**
     * While every transfer is stopped for good (Settings.stopping) the transfer stays queued, so
     * the next Settings.bindView(.., true) starts it again.
     */
    public final void stop() {
        if (this.state == RUNNING) {
            // run sees the state change and ends its loop; closing the connection also ends a
            // blocked read.
            this.state = IDLE;
            this.startTime = -1L;
            if (this.connection != null) {
                this.connection.close();
            }
        }
    }

    public final void run() {
        FileAccess file = null;
        OutputStream out = null;

        try {
            this.connection = new PageLoader(BrowserCanvas.instance2.currentPage, this.url, this.referrer, this.query,
                    null, false, 0);
            RecordUtil reply = this.connection.open(RecordUtil.joinParts("2/", this.url), 0, 0, false,
                    RecordUtil.defaultServerUrl);
            // The reply begins with 5 bytes not used here.
            RecordUtil.skipFully(reply.input, 5L);

            long length;
            if ((length = reply.input.readInt()) < 0L) {
                throw new IOException(this.url);
            }
            this.total = length;

            file = RecordUtil.ensureController(null);
            if (this.path.length() == 0) {
                // A transfer without a folder goes to the first storage root, and path keeps that
                // choice.
                this.path = RecordUtil.joinParts(file.listRoots()[0], this.label);
            }
            file.setPath(this.path);
            if (file.exists()) {
                // An existing file is replaced, never appended to.
                file.deleteFile(false);
            }
            file.createFile();
            out = file.openOutputStream(0L);

            byte[] buffer = new byte[1024];
            int count;
            while (this.state == RUNNING && this.done < length
                    && (count = reply.input.read(buffer, 0, (int) Math.min(buffer.length, length - this.done))) != -1) {
                out.write(buffer, 0, count);
                this.done += count;
                BrowserCanvas.instance2.repaint();
            }
            // A stream that ends early leaves complete false, which becomes FAILED below with no
            // error text.
            this.complete = this.done == length;
        } catch (Throwable t) {
            // A failure after stop, such as the read on the closed connection, records no error.
            if (this.state == RUNNING) {
                this.error = t.toString();
            }
        } finally {
            RecordUtil.closeQuietly(out);
            if (file != null) {
                file.close();
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }

        if (this.complete) {
            this.state = IDLE;
        } else if (this.state == RUNNING) {
            this.state = FAILED;
        } else {
            // Stopped by the user it is no longer queued; stopped by Settings.stopping it stays
            // queued.
            this.stopped = !Settings.stopping;
        }
        this.startTime = -1L;
        Settings.changed();
        BrowserCanvas.instance2.repaint();
    }

    public final boolean isQueued() {
        return this.state == IDLE && !this.complete && !this.stopped;
    }

    public final boolean isRunning() {
        return this.state == RUNNING;
    }

    /**
     * Milliseconds since data last arrived, measured between calls (ProgressView paints it
     * against RecordUtil.timeoutMillis).
     */
    public final int getIdleMillis() {
        long now = System.currentTimeMillis();

        // Idle time is measured from the last call that saw done change.
        if (this.done != this.lastDone) {
            this.lastDone = this.done;
            this.lastTime = now;
        }
        return this.state == RUNNING ? (int) (now - this.lastTime) : 0;
    }

    /**
     * Bytes per second since the start.
     */
    public final int getBytesPerSecond() {
        long elapsed = System.currentTimeMillis() - this.startTime;
        // 50000 bytes in 2000 ms give 25000.
        return this.state == RUNNING && elapsed > 0L ? (int) (1000L * this.done / elapsed) : 0;
    }

    public final String getLabel() {
        return this.label;
    }

    public final long getTotalBytes() {
        return this.total;
    }

    public final long getDoneBytes() {
        return this.done;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    public final boolean isFailed() {
        return this.state == FAILED;
    }

    public final boolean isWarning() {
        return this.stopped && !this.complete;
    }

    public final String getPath() {
        // Before the first start path is "", so the file name is shown.
        return this.path.length() != 0 ? this.path : this.label;
    }

    public final String getStatusText() {
        // While the length is unknown only the bytes done are shown.
        return this.total < 0L ? RecordUtil.formatSize(this.done)
                : RecordUtil.joinParts(RecordUtil.formatSize(this.done), " / ", RecordUtil.formatSize(this.total));
    }

    public final String getError() {
        return RecordUtil.nullToEmpty(this.error);
    }
}
