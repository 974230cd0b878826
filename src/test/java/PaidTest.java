/*
 * With SmsBilling.paid set, buys each paid system-menu entry through SmsFailedTest.buy and checks
 * its effect: entry 0 raises the skill to its top level, 1 fills hp and mp, 2 adds a level, 3
 * gives four gear items, 5 gives five each of two items, and 4 gives invincibility. Each result
 * screen, state 37 after the first, is closed with fire. Last, a goblin kept beside the player for
 * about two seconds must not lower the player's hp.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaidTest {
    @Test
    public void paidEachPromptAppliesItsEffect() throws Exception {
        GameCanvas canvas = Emulator.level1();
        SmsBilling.paid = true;
        Actor player = GameCanvas.player;
        SmsFailedTest.buy(canvas, 0);
        assertEquals(37, GameCanvas.state);
        assertEquals(GameCanvas.skillStats[0][2], canvas.skillLevels[0]);
        Emulator.press(-5);

        player.hp = 1;
        player.mp = 1;
        SmsFailedTest.buy(canvas, 1);
        assertEquals(player.maxHp, player.hp);
        assertEquals(player.maxMp, player.mp);
        Emulator.press(-5);

        SmsFailedTest.buy(canvas, 2);
        assertEquals(2, player.level);
        Emulator.press(-5);

        SmsFailedTest.buy(canvas, 3);
        byte[] gear = new byte[36];
        gear[0] = 2;
        gear[1] = 7;
        gear[2] = 12;
        gear[3] = 15;
        assertArrayEquals(gear, (byte[]) Emulator.get(GameCanvas.class, "equipBag"));
        Emulator.press(-5);

        SmsFailedTest.buy(canvas, 5);
        byte[] items = new byte[36];
        items[0] = items[1] = items[2] = items[3] = items[4] = 3;
        items[5] = items[6] = items[7] = items[8] = items[9] = 6;
        assertArrayEquals(items, (byte[]) Emulator.get(GameCanvas.class, "itemBag"));
        Emulator.press(-5);

        SmsFailedTest.buy(canvas, 4);
        assertTrue(Controller.invincible);
        Emulator.press(-5);
        Emulator.waitFor("play", () -> GameCanvas.state == 6, 2000);
        // Invincible, a goblin's blows no longer hurt.
        Actor goblin = Emulator.actors()[2];
        int hp = player.hp;
        // The goblin is placed again every 100 ms so it stays against the player throughout.
        for (int i = 0; i < 20; i++) {
            Emulator.besidePlayer(goblin);
            Thread.sleep(100);
        }
        // On failure the message shows the goblin's action and the hp from before.
        assertTrue(goblin.action + " " + hp, player.hp == hp);
    }
}
