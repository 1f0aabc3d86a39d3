import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the one BrowserCanvas, which runs its start-up steps through callSerially.
 */
public final class Browser extends MIDlet {
    public Display display;

    protected final void startApp() {
        // startApp runs again after every pauseApp; this guard keeps one canvas and runs the
        // set-up only once.
        if (BrowserCanvas.instance2 == null) {
            display = Display.getDisplay(this);
            // The defaults of the jar (/v entry 64), then device detection: the platform string and
            // the file API and the camera the phone offers.
            RecordUtil.loadSettings();
            String platform = RecordUtil.getSystemProperty("microedition.platform");
            RecordUtil.deviceInfo = platform == null ? "" : platform.toLowerCase();
            // Storage backend: 2 with JSR-75 FileConnection, 1 with the Motorola one, else 4.
            RecordUtil.defaultStorageType = RecordUtil.isClassAvailable("javax.microedition.io.file.FileConnection") ? 2
                    : RecordUtil.isClassAvailable("com.motorola.io.FileConnection") ? 1 : 4;
            RecordUtil.canCaptureVideo = "true".equals(RecordUtil.getSystemProperty("supports.video.capture"));
            // a phone with the messaging API: the 'm' links send text messages (images keep their translucency)
            RecordUtil.hasAudio = RecordUtil.isClassAvailable("javax.wireless.messaging.MessageConnection");
            // the vendor light APIs the backlight setting switches (RecordUtil.setBacklight): Nokia's
            // DeviceControl, Siemens' Light, or the Siemens Graphics light where that Light is missing
            RecordUtil.hasDeviceControl = RecordUtil.isClassAvailable("com.nokia.mid.ui.DeviceControl");
            RecordUtil.hasSiemensLight = RecordUtil.isClassAvailable("com.siemens.mp.game.Light");
            RecordUtil.hasSiemensGraphics = RecordUtil.isClassAvailable("com.siemens.mp.lcdui.Graphics");
            RecordUtil.useLcduiLight = RecordUtil.hasSiemensGraphics && !RecordUtil.hasSiemensLight;
            // the stored settings first, as restoreBackup reads them before its canvas: the canvas's
            // addCredit(0) then ends the first screen's key phase of a start that has done it
            RecordUtil.loadSettingsFrom(null);
            BrowserCanvas.instance2 = new BrowserCanvas(this);
            // The canvas's run goes on the event thread after startApp has returned.
            display.callSerially(BrowserCanvas.instance2);
        }
    }

    protected final void pauseApp() {
        // Only flagged here; the canvas reacts to it.
        RecordUtil.interrupted = true;
    }

    // The canvas saves its state before it calls this, so nothing is left to do here.
    public final void destroyApp(boolean unconditional) {
    }
}
