/*
 * Buys a paid system-menu entry while payment fails, then checks the failure prompt and both of
 * its answers. Nothing must be granted: the player's hp stays unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmsFailedTest {
    /**
     * Opens a paid entry of the system menu and answers yes; the skills entry first picks the
     * skill under its cursor.
     */
    static void buy(GameCanvas canvas, int entry) throws InterruptedException {
        Emulator.systemMenu(canvas, entry);
        if (entry == 0) {
            Emulator.press(-5);
        }
        Emulator.press(-5);
        // 37 and 45 are the two states a purchase can end in, so the wait ends either way.
        Emulator.waitFor("the answer", () -> GameCanvas.state == 37 || GameCanvas.state == 45, 5000);
    }

    @Test
    public void unpaidTheSmsFailsAndYesAsksAgain() throws Exception {
        GameCanvas canvas = Emulator.level1();
        int hp = GameCanvas.player.hp = 10;
        buy(canvas, 1);
        // An unpaid purchase lands in 45, phase 1, and the hp set to 10 above must be untouched.
        assertEquals(45, GameCanvas.state);
        assertEquals(1, GameCanvas.phase);
        assertEquals(hp, GameCanvas.player.hp);
        Emulator.press(-5);
        // Yes leads to state 39, which asks again.
        assertEquals(39, GameCanvas.state);
        // No goes back to the system menu.
        Emulator.press(-4);
        Emulator.press(-5);
        assertEquals(11, GameCanvas.state);
    }
}
