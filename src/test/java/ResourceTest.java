/*
 * Runs inside the phone through the Phone runner, and each test first waits for the canvas's
 * start-up so that the program's stores and texts are ready. One test scans the main sources for
 * getStringEntry calls and checks that each number has a text. One stores the stubbed registration
 * record and compares what readRecord gives back with the record inflated here. One writes a list
 * of mixed element types through PageLoader.save and reads it back through PageLoader.load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The texts in /v, the registration record "r", and the stored list format. */
@RunWith(Phone.class)
public class ResourceTest {
    @Test
    public void everyTextTheCodeAsksForIsThere() throws Exception {
        Phone.canvas();
        TreeSet<Integer> ids = new TreeSet<Integer>();
        // Only literal numbers are found: a call whose argument is a variable or an expression
        // goes unchecked.
        Pattern call = Pattern.compile("getStringEntry\\((\\d+)\\)");
        // listFiles does not recurse, so only files directly in src/main/java are read.
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = call.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                ids.add(Integer.valueOf(m.group(1)));
            }
        }
        StringBuilder missing = new StringBuilder();
        for (int id : ids) {
            String text = RecordUtil.getStringEntry(id);
            if (text == null || text.length() == 0) {
                missing.append(' ').append(id);
            }
        }
        // Guards against the pattern matching nothing, which would let an empty missing list pass.
        assertTrue(ids.size() > 100);
        assertEquals("", missing.toString());
    }

    @Test
    public void recordRUnpacks() throws Exception {
        Phone.canvas();
        byte[] record = Files.readAllBytes(new File("stubs/record-r1.bin").toPath());
        // The record must be stored as record 1, the id that readRecord reads back below.
        assertEquals(1, RecordUtil.writeRecord(-1, record, "r", true));
        Inflater inflater = new Inflater(true);
        // The first four bytes hold the unpacked length, read by readInt below, and the rest is
        // raw deflate data, so the nowrap Inflater starts at offset 4.
        inflater.setInput(record, 4, record.length - 4);
        byte[] table = new byte[new DataInputStream(new ByteArrayInputStream(record)).readInt()];
        assertEquals(table.length, inflater.inflate(table));
        assertArrayEquals(table, RecordUtil.readRecord(1, "r"));
    }

    @Test
    public void listFormatKeepsEveryElementType() throws Exception {
        Phone.canvas();
        Vector list = new Vector();
        list.addElement(null);
        list.addElement("text");
        list.addElement(Integer.valueOf(-7));
        list.addElement(new int[] {1, 2});
        list.addElement(Byte.valueOf((byte) 4));
        list.addElement(Long.valueOf(1L << 40));
        list.addElement(new byte[] {9, 8});
        list.addElement(new Object[] {"in", new Object[] {Integer.valueOf(1)}, null});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(PageLoader.save(new DataOutputStream(bytes), "x", list));
        Vector read = PageLoader.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true, "x", 0);
        // deepEquals compares the nested arrays by their contents, so the int, byte and Object
        // arrays must come back with equal elements, not as the same objects.
        assertTrue(Arrays.deepEquals(list.toArray(), read.toArray()));
    }
}
