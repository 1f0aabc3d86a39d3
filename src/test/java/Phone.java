import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.runners.BlockJUnit4ClassRunner;

import com.sun.net.httpserver.HttpServer;

/**
 * JUnit runner that runs a test class inside the phone. Once per JVM it makes a throw-away home
 * folder in target/ (MicroEmulator keeps its record stores and the JSR-75 file system under
 * user.home, so ~/.microemulator is left alone), starts the server stand-in on a free port, stores the program's server setting pointing at it as the
 * start command does (StartBrowser.writeSettings), and starts MicroEmulator headless with the
 * MIDlet Browser. MicroEmulator loads the MIDlet through its own instrumenting class loader, as
 * the start command does (its --usesystemclassloader would leave the /v lookup through
 * Runtime.class unrewritten, which finds nothing on Java 9+). The test class is then loaded by a
 * loader of its own that takes every program class from the MIDlet's loader, so a test sees the
 * very classes and statics of the running program.
 * <p>
 * The static helpers below are used from inside the tests.
 */
public final class Phone extends BlockJUnit4ClassRunner {
    /**
     * The loader every test class is loaded through. It stays null until the first start, and
     * restart replaces it through reflection.
     */
    private static ClassLoader tests;

    public Phone(Class<?> test) throws Exception {
        // JUnit's class is loaded again by name through the phone's loader, so the class that runs
        // has its own statics and sees the program's classes.
        super(Class.forName(test.getName(), true, start()));
    }

    /**
     * Synchronized so that the phone starts once per JVM. Later test classes get the loader that
     * is stored here, which is the one restart stored after a restart.
     */
    private static synchronized ClassLoader start() throws Exception {
        if (tests == null) {
            File home = Files.createTempDirectory(new File("target").toPath(), "phone").toFile();
            // These properties are set before MicroEmulator starts, so that its record stores and
            // files land in the fresh folder.
            System.setProperty("user.home", home.getPath());
            System.setProperty("sms.outbox", new File(home, "sms-outbox.txt").getPath());
            System.setProperty("supports.video.capture", "true");
            // Port 0 asks for a free port, and port() reads back the one that was taken.
            ServerStandIn standIn = new ServerStandIn(0, new File("stubs/site"), new File("stubs/record-r1.bin"));
            Thread server = new Thread(standIn);
            server.setDaemon(true);
            server.start();
            // writeSettings is private, so it is reached through reflection.
            Method settings = StartBrowser.class.getDeclaredMethod("writeSettings", File.class, String.class);
            settings.setAccessible(true);
            settings.invoke(null, new File(new File(org.microemu.app.Config.getConfigPath(), "suite-null"), "s.rs"),
                    "socket://127.0.0.1:" + standIn.port());
            // The arguments ask for record stores kept as files and name Browser as the MIDlet
            // class.
            org.microemu.app.Headless.main(new String[] {"--rms", "file", "Browser"});
            // Headless.main has set this field to the instrumenting loader that loaded Browser.
            tests = loader(org.microemu.app.util.MIDletResourceLoader.classLoader);
        }
        return tests;
    }

    private static ClassLoader loader(final ClassLoader midlet) throws Exception {
        {
            // The folder of the program's classes. It decides which loader a name goes to.
            final File classes = new File(midlet.getResource("Browser.class").toURI()).getParentFile();
            final ClassLoader system = Phone.class.getClassLoader();
            // Test classes are its own, the program's classes come from the MIDlet's loader, the rest
            // (JUnit, the JDK, MicroEmulator) from the system class loader.
            return new URLClassLoader(new URL[] {Phone.class.getProtectionDomain().getCodeSource().getLocation()}, null) {
                // findLoadedClass comes first so that a class is defined once only, since a second
                // definition throws LinkageError. With a null parent, test classes are defined
                // here and not by the system loader.
                protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException e) {
                            // A name that also exists in the test folder is taken from there
                            // first, and never from the program's loader.
                            c = (new File(classes, name.replace('.', '/') + ".class").exists() ? midlet : system).loadClass(name);
                        }
                    }
                    return c;
                }
            };
        }
    }

    /**
     * After an exit, starts the MIDlet again as the start above does (Headless.main ends in
     * MicroEmulator's initMIDlet, as its launcher's start command does): MicroEmulator loads it
     * anew, with statics of its own as on a new start of the phone. Then runs check's run(args)
     * in that new start.
     */
    static void restart(Class<?> check, Object... args) throws Exception {
        // The old loader is kept to prove below that the MIDlet was loaded anew.
        ClassLoader old = org.microemu.app.util.MIDletResourceLoader.classLoader;
        ((org.microemu.app.CommonInterface) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertTrue("started anew", old != org.microemu.app.util.MIDletResourceLoader.classLoader);
        // the plain connection mode of behindGate, before the new start opens a session
        Class<?> record = org.microemu.app.util.MIDletResourceLoader.classLoader.loadClass("RecordUtil");
        // This is set on the new start's RecordUtil, which is a different class from the one this
        // test sees.
        record.getField("backupPending").setBoolean(null, true);
        ClassLoader started = loader(org.microemu.app.util.MIDletResourceLoader.classLoader);
        // the test classes after this one run in the new start too (this Phone is the test loader's copy)
        java.lang.reflect.Field runners = org.junit.Test.class.getClassLoader().loadClass("Phone").getDeclaredField("tests");
        runners.setAccessible(true);
        runners.set(null, started);
        // The check class needs a public no-argument constructor. Loaded through started, its
        // references to Phone and RecordUtil resolve to the new start.
        Object test = Class.forName(check.getName(), true, started).newInstance();
        try {
            // Every public method named run is invoked with args, and their parameter count must
            // match. With no such method nothing runs and nothing fails.
            for (Method run : test.getClass().getMethods()) {
                if (run.getName().equals("run")) {
                    run.invoke(test, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The cause is unwrapped so that a failed assertion in the new start reports as
            // itself.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Waits until the canvas has run its start-up steps (textOffset 8). */
    static BrowserCanvas canvas() throws InterruptedException {
        waitWhile(() -> BrowserCanvas.instance2 == null || RecordUtil.textOffset < 8);
        assertNotNull("canvas", BrowserCanvas.instance2);
        // the step that raised it goes on, on the display's event thread, to restore the tabs of the last exit
        // (RecordUtil.deserialize, which ends with the switch to the saved tab): keys wait for its end
        java.util.concurrent.CountDownLatch stepped = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch falls only once the
        // restore step has ended.
        BrowserCanvas.instance2.display.callSerially(stepped::countDown);
        assertTrue("start-up step ended", stepped.await(20, java.util.concurrent.TimeUnit.SECONDS));
        return BrowserCanvas.instance2;
    }

    /**
     * The state behind the key check (see the README): the plain connection mode and the registered
     * flag, with the sessions of the enciphered mode dropped. Settings record "m" is stored and read
     * back as on any start after the first (a first start has none).
     */
    static BrowserCanvas behindGate() throws InterruptedException {
        BrowserCanvas canvas = canvas();
        RecordUtil.backupPending = true;
        RecordUtil.cursorVisible = true;
        // let the loads started before finish (a start opens again each tab's page, once it has its tab): a load that the
        // dropped session cut off would leave its error notice on the screen, which takes the next key
        waitWhile(() -> canvas.currentPage == null || canvas.currentPage.currentLoad != null || !running().isEmpty());
        MultiplexStream.release();
        // A null historyLog marks a first start. In that case the settings are stored and read
        // back, so the state matches any later start.
        if (RecordUtil.historyLog == null) {
            RecordUtil.persistState(false, true);
            assertTrue(RecordUtil.readSettings(null, true));
        }
        return canvas;
    }

    /** The address of the stand-in's own site, as the stored server setting names its port. */
    static String site(String path) {
        return "http://127.0.0.1" + RecordUtil.defaultServerUrl.substring(RecordUtil.defaultServerUrl.lastIndexOf(':')) + "/" + path;
    }

    /** Opens url in the current tab and returns its page once loaded. */
    static PageLoader open(String url) throws InterruptedException {
        BrowserCanvas.instance2.currentPage.navigate(url, false, false, null, null, null);
        return showing(url);
    }

    /**
     * Waits until the current tab shows the page requested as url, and the load that brought it has
     * ended (its thread sets the history entry and the soft keys after the page), and returns it.
     */
    static PageLoader showing(String url) throws InterruptedException {
        RecordUtil view = BrowserCanvas.instance2.currentPage;
        // This allows up to 400 looks of 50 ms, which is 20 s. On a timeout the assertEquals below
        // fails and reports the last alert text.
        for (int i = 0; i < 400 && (view.page == null || !url.equals(view.page.getRequestUrl()) || view.currentLoad != null
                || running().contains(view.page)); i++) {
            Thread.sleep(50);
            // currentPage is read again on each look, since the tab on show may change.
            view = BrowserCanvas.instance2.currentPage;
        }
        assertEquals("last message: " + BrowserCanvas.instance2.alertText, url, view.page == null ? null : view.page.getRequestUrl());
        return view.page;
    }

    /** The loads started and not yet ended (PageLoader's own list). */
    static java.util.Vector<?> running() {
        try {
            java.lang.reflect.Field running = PageLoader.class.getDeclaredField("running");
            running.setAccessible(true);
            // This returns PageLoader's own Vector and not a copy, so it changes as loads start
            // and end.
            return (java.util.Vector<?>) running.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Presses OK in a text editor on screen, and waits until the host has left it (it switches screens
     * later), so that the next editor looked for is not this one.
     */
    static void ok(javax.microedition.lcdui.Displayable editor) throws InterruptedException {
        BrowserCanvas.instance2.commandAction(BrowserCanvas.commands[10], editor);
        left(editor);
    }

    /** Waits until the host no longer shows this screen. */
    static void left(javax.microedition.lcdui.Displayable screen) throws InterruptedException {
        waitWhile(() -> BrowserCanvas.instance2.display.getCurrent() == screen);
    }

    /** Waits until the display shows a screen of this type, and returns it. */
    static Object shown(Class<?> type) throws InterruptedException {
        javax.microedition.lcdui.Display display = BrowserCanvas.instance2.display;
        waitWhile(() -> !type.isInstance(display.getCurrent()));
        return type.cast(display.getCurrent());
    }

    /** Waits while waiting holds, up to 20 s (long enough for a busy machine), 20 ms a look. */
    static void waitWhile(java.util.function.BooleanSupplier waiting) throws InterruptedException {
        // There is no failure on a timeout, so callers check the state afterwards themselves.
        for (long end = System.currentTimeMillis() + 20000; waiting.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /** The number of the first focusable item of the page whose item type is type ('L' link, 'x' text field ...). */
    static int item(PageLoader page, char type) {
        for (int i = 0; i < page.linkStarts.length; i++) {
            // The byte at an item's start is its type.
            if (page.byteAt(page.linkStarts[i]) == type) {
                return i;
            }
        }
        throw new AssertionError("no item " + type);
    }

    /**
     * An http server on this machine that answers every request with html; the last request's raw
     * query goes to query[0] and the body of the last POST to body[0] (either array may be null).
     */
    static HttpServer serve(final byte[] html, final String[] query, final byte[][] body) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            if (query != null) {
                query[0] = exchange.getRequestURI().getRawQuery();
            }
            if (body != null && exchange.getRequestMethod().equals("POST")) {
                body[0] = read(exchange.getRequestBody());
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // An empty html gives length 0, which HttpServer takes as a chunked reply. The value
            // -1 would be needed for no body.
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        http.start();
        return http;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
