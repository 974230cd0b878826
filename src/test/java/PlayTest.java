/*
 * From the title, fire starts a new game while a watcher thread records every state it samples. By
 * the opening dialogue, state 8, exactly states 2, 9, 6 and 8 must have been seen and a face image
 * loaded. Skipping with * then leads to level 1, checked by its script variables, the kinds of its
 * units and its 24 map columns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class PlayTest {
    @Test
    public void newGameLoadsPlaysTheOpeningAndSkipsToLevelOne() throws Exception {
        GameCanvas canvas = Emulator.title();
        // A concurrent set, since the watcher adds to it from its own thread.
        Set<Byte> seen = ConcurrentHashMap.newKeySet();
        Thread watch = new Thread(() -> {
            try {
                while (true) {
                    seen.add(GameCanvas.state);
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // The test has seen enough.
            }
        });
        // Daemon, so a watcher that outlives the test cannot keep the JVM running.
        watch.setDaemon(true);
        watch.start();
        Emulator.press(-5);
        Emulator.waitFor("the opening dialogue", () -> GameCanvas.state == 8, 20000);
        // The interrupt ends the loop through sleep; a state that lasts under a millisecond may go
        // unseen.
        watch.interrupt();
        assertEquals(Set.of((byte) 2, (byte) 9, (byte) 6, (byte) 8), seen);
        // The speaker's face is shown.
        assertNotNull(Emulator.get(canvas, "faceImage"));

        Emulator.pressUntil(42, "level 1", () -> "/1.pak".equals(Emulator.get(canvas, "levelPak")));
        Emulator.waitFor("play on level 1", () -> GameCanvas.state == 6 && Emulator.actors().length == 5, 20000);
        assertEquals(0, Emulator.scriptVar("s"));
        assertEquals(4, Emulator.scriptVar("gs"));
        Actor[] actors = Emulator.actors();
        assertSame(GameCanvas.player, actors[0]);
        assertEquals(11, actors[1].kind);
        assertEquals(5, actors[2].kind);
        assertEquals(5, actors[3].kind);
        assertEquals(6, actors[4].kind);
        assertEquals(24, Emulator.get(canvas, "mapCols"));
    }
}
