/*
 * Boots to the title and checks that its six-entry cursor wraps both ways.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void bootReachesTheTitleWhoseCursorWrapsOverSixEntries() throws Exception {
        GameCanvas canvas = Emulator.title();
        assertEquals(2, GameCanvas.state);
        assertEquals(0, canvas.cursor);
        // Up from entry 0 wraps to the last entry, 5.
        Emulator.press(-3);
        assertEquals(5, canvas.cursor);
        Emulator.press(-4);
        assertEquals(0, canvas.cursor);
    }
}
