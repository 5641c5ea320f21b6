/*
 * Checks the record in the file-backed store. A first start writes ten default ints. After the
 * test overwrites record 1 with other values, a second start loads sound, vibration, highest level
 * and scores from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void theFirstStartWritesTheDefaultsAndALaterStartReadsTheRecordBack() throws Exception {
        // The file record store lives under user.home, here a new folder, and outlasts a restart.
        System.setProperty("user.home", Files.createTempDirectory("records").toString());
        Game.start(5, "file");
        assertArrayEquals(new int[] {3, 1, 0, 0, 0, 500003, 400002, 300002, 200001, 100001}, Game.record());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These values turn sound and vibration off and set the highest level to 4, followed by
        // five new scores, in the order Game.record reads.
        for (int value : new int[] {0, 0, 0, 0, 4, 900005, 800004, 700003, 600002, 500001}) {
            out.writeInt(value);
        }
        RecordStore store = RecordStore.openRecordStore("joujSCR", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        KitchenCanvas c = Game.start(5, "file");
        assertEquals(0, c.soundOn);
        assertEquals(0, c.vibrateOn);
        assertEquals(4, c.maxLevel);
        assertArrayEquals(new int[] {900005, 800004, 700003, 600002, 500001}, c.highScores);
    }
}
