/*
 * Turns the music off in the title's settings overlay, then exits through the last title entry and
 * waits for the MIDlet to end. It starts the game again and reads the setting from the newly
 * loaded class. The new class can only see 0 if the choice outlived the first run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {
    @Test
    public void musicSwitchedOffIsReadAtTheNextStartAfterExit() throws Exception {
        GameCanvas canvas = Emulator.title();
        assertEquals((byte) 1, Emulator.get(GameCanvas.class, "soundSetting"));
        // Two downs and OK open title entry 2, the settings overlay.
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.waitFor("the settings", () -> canvas.cursor == 2, 1000);
        // Right turns the music off, OK closes the overlay.
        Emulator.press(-4);
        assertEquals((byte) 0, Emulator.get(GameCanvas.class, "soundSetting"));
        Emulator.press(-5);
        // Three more downs move from entry 2 to entry 5, the exit.
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-4);
        assertEquals(5, canvas.cursor);
        // The running MIDlet is kept so that its replacement by another, or its end, can be
        // detected.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Emulator.press(-5);
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);

        Class<?> next = Emulator.startAgain();
        Emulator.waitFor("the title of the next start", () ->
                (Byte) Emulator.get(next, "state") == 2, 10000);
        assertEquals((byte) 0, Emulator.get(next, "soundSetting"));
        // A different Class object means the value above did not come from the first run's static
        // fields.
        assertNotSame(GameCanvas.class, next);
    }
}
