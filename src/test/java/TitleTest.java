import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void bootReachesTheTitleWhoseCursorWrapsOverSixEntries() throws Exception {
        Emulator.start();
        Emulator.waitFor("the title menu", () -> GameCanvas.state == 2, 10000);
        GameCanvas canvas = iApp.world;
        assertEquals(0, canvas.cursor);
        // The title takes keys once its menu bar has slid in.
        Emulator.pressUntil(-4, "the second entry", () -> canvas.cursor == 1);
        Emulator.press(-3);
        Emulator.press(-3);
        assertEquals(5, canvas.cursor);
        Emulator.press(-4);
        assertEquals(0, canvas.cursor);
    }
}
