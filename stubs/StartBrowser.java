/*
 * The README's start command runs this plain Java SE class: it stands in for a phone whose browser is
 * set up to use the transcoding server. It starts ServerStandIn on 127.0.0.1, and on the first start
 * stores the program's own server setting (record 1 of RMS store "s", in the short version-9 form that
 * RecordUtil.loadSettingsFrom reads: token, server address, registered flag) pointing at it, in
 * MicroEmulator's record store folder. A setting already there is left alone. Then it runs MicroEmulator
 * with the MIDlet (org.microemu.app.Main Browser). The MIDlet never loads this class.
 *
 * Usage: java StartBrowser [port (1080)] [site folder (stubs/site)] [record "r" file (stubs/record-r1.bin)]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StartBrowser {
    public static void main(String[] args) throws IOException {
        ServerStandIn standIn = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 1080,
                new File(args.length > 1 ? args[1] : "stubs/site"), new File(args.length > 2 ? args[2] : "stubs/record-r1.bin"));
        Thread server = new Thread(standIn);
        server.setDaemon(true);
        server.start();
        String address = "socket://127.0.0.1:" + standIn.port();
        System.out.println("ServerStandIn: " + address);
        // MicroEmulator keeps the record stores of a MIDlet started by its class name in "suite-null".
        File store = new File(new File(org.microemu.app.Config.getConfigPath(), "suite-null"), "s.rs");
        if (!store.exists()) {
            writeSettings(store, address);
        }
        // The camera stand-in (capture://video) is this phone's camera.
        System.setProperty("supports.video.capture", "true");
        org.microemu.app.Main.main(new String[] {"Browser"});
    }

    // One record store file as MicroEmulator writes it (name, version, time, next id, then id, length
    // and bytes of each record), holding the settings record 1.
    private static void writeSettings(File store, String address) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        out.writeByte(9);
        out.writeUTF("");
        out.writeUTF(address);
        out.writeBoolean(false);
        out.write(new byte[16]);
        store.getParentFile().mkdirs();
        DataOutputStream file = new DataOutputStream(new FileOutputStream(store));
        try {
            file.writeUTF("s");
            file.writeInt(0);
            file.writeLong(System.currentTimeMillis());
            file.writeInt(2);
            file.writeInt(1);
            file.writeInt(record.size());
            record.writeTo(file);
        } finally {
            file.close();
        }
    }
}
