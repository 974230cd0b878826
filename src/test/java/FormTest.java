/*
 * Key 1 (code 49) switches to form 2 and key 0 (48) back to form 0. Key 3 (51) with 39 mp only
 * shows the skill error; with 40 mp and 50 hp it calls the doctor, kind 4, who leaves the player
 * in form 0 with 90 hp and 10 mp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormTest {
    private static int kind() {
        Actor player = GameCanvas.player;
        return player == null ? -1 : player.kind;
    }

    @Test
    public void oneAndZeroSwitchTheHumanFormsAndThreeCallsTheDoctor() throws Exception {
        GameCanvas canvas = Emulator.level1();
        Emulator.press(49);
        Emulator.waitFor("the second form", () -> kind() == 2, 2000);
        Emulator.press(48);
        Emulator.waitFor("the first form", () -> kind() == 0, 2000);

        Actor player = GameCanvas.player;
        player.mp = 39;
        Emulator.press(51);
        assertTrue((Boolean) Emulator.get(canvas, "skillErrorVisible"));
        assertEquals(0, kind());

        player.mp = 40;
        player.hp = 50;
        Emulator.press(51);
        assertEquals(4, kind());
        Emulator.waitFor("the heal", () -> kind() == 0, 10000);
        assertEquals(90, GameCanvas.player.hp);
        assertEquals(10, GameCanvas.player.mp);
    }
}
