/*
 * Checks two title entries. Help opens a text screen with the key help and returns to the title
 * with its cursor still on help. Continue does nothing when no saved record exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreenTest {
    @Test
    public void helpShowsItsTextUntilTheRightSoftKey() throws Exception {
        GameCanvas canvas = Emulator.title();
        // Three downs reach entry 3, help.
        for (int i = 0; i < 3; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        assertEquals(3, GameCanvas.state);
        // The lines are joined so that a failing assertion shows the whole text.
        String text = String.join("\n", (String[]) Emulator.get(GameCanvas.class, "textLines"));
        // The key help of the story text.
        assertTrue(text, text.contains("\u6309\u952E\u5E2E\u52A9"));
        Emulator.press(-7);
        assertEquals(2, GameCanvas.state);
        assertEquals(3, canvas.cursor);
    }

    @Test
    public void continueWithoutARecordStaysOnTheTitle() throws Exception {
        GameCanvas canvas = Emulator.title();
        Emulator.press(-4);
        Emulator.press(-5);
        // No change is expected, so there is no condition to wait on, only a fixed pause.
        Thread.sleep(300);
        assertEquals(2, GameCanvas.state);
        assertEquals(1, canvas.cursor);
    }
}
