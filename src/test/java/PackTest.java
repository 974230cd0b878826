/*
 * Checks that ResourcePack hands back whole text entries: /start.s from /co.pak loses only its
 * BOM, and a pack built here, whose index does not end its last name with byte 13, still gives
 * both of its entries.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PackTest {
    @Test
    public void aPackGivesEachEntryWholeWhetherOrNotItsLastRecordIsEnded() throws Exception {
        // GameCanvas, which reads the header's numbers, needs the emulator's fonts.
        Emulator.start();
        // A text entry loses its leading BOM and nothing more.
        assertEquals("0/0.pak\r\n1/0.s\r\n", new ResourcePack("/co.pak").loadString("/start.s"));

        // Two entries; the index ends with the last name, without byte 13.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(index);
        records.writeInt(4);
        records.writeBytes("a.s\r");
        records.writeInt(4);
        records.writeBytes("b.s");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(file);
        // The header holds three ints: the whole size, 12 + 15 + 8 = 35; the index size, 15 (4 + 4
        // for "a.s\r", 4 + 3 for "b.s"); and the entry count, 2. Each entry is a 3-byte UTF-8 BOM
        // and one letter, the 4 bytes its record gives.
        pack.writeInt(12 + index.size() + 8);
        pack.writeInt(index.size());
        pack.writeInt(2);
        index.writeTo(pack);
        pack.write("\ufeffA\ufeffB".getBytes("UTF-8"));
        File classes = new File(PackTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.write(new File(classes, "unended.pak").toPath(), file.toByteArray());
        ResourcePack unended = new ResourcePack("/unended.pak");
        assertEquals("A", unended.loadString("/a.s"));
        assertEquals("B", unended.loadString("/b.s"));
    }
}
