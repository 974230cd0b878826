/*
 * Drives melee on level 1 with the fire key. One hit on a goblin is checked against its hp, the
 * shown damage and the experience gained, and repeated hits until it dies are checked against the
 * score and a reward. A wolf at 1 hp killed with a full experience bar checks the level up, and a
 * hit that fills the bar checks the turn into the lion, its fire effect and the return to form 0
 * once transformTimer is set to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MeleeTest {
    /**
     * True when any slot of the bag holds a nonzero item.
     */
    private static boolean holds(byte[] bag) {
        for (byte item : bag) {
            if (item != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void swingsHitAndKillForARewardAndAFullBarLevelsUpIntoTheLion() throws Exception {
        Emulator.level1();
        Actor player = GameCanvas.player;
        Actor goblin = Emulator.actors()[2];
        // The goblin stands against the player's right side, which the player faces.
        Emulator.besidePlayer(goblin);
        // mp starts at 0, so any mp after the kill counts as a reward.
        player.mp = 0;
        Emulator.press(-5);
        // The goblin loses attack minus defense, while lastDamage keeps the full attack.
        assertEquals(goblin.maxHp - (player.attack - goblin.defense), goblin.hp);
        assertEquals(player.attack, goblin.lastDamage);
        // Two experience a hit: a fifth of the goblin's attack.
        assertEquals(2, player.exp);
        Emulator.pressUntil(-5, "the goblin's death", () -> goblin.dead);
        assertEquals(goblin.defense, player.score);
        assertTrue(player.gold > 0 || player.mp > 0 || holds((byte[]) Emulator.get(GameCanvas.class, "itemBag"))
                || holds((byte[]) Emulator.get(GameCanvas.class, "equipBag")));

        // A kill while the experience bar is full levels up.
        Actor wolf = Emulator.actors()[4];
        Emulator.besidePlayer(wolf);
        wolf.hp = 1;
        player.exp = player.nextExp;
        int maxHp = player.maxHp;
        Emulator.pressUntil(-5, "the wolf's death", () -> wolf.dead);
        assertEquals(2, player.level);
        assertEquals(maxHp + 2, player.maxHp);
        assertEquals("\u5347\u7ea7\u5230" + 2 + "\u7ea7", player.message);

        // A hit that fills the bar turns the player into the lion.
        Actor goblin2 = Emulator.actors()[3];
        Emulator.besidePlayer(goblin2);
        // One short of full: the next hit's 2 experience fills the bar.
        player.exp = player.nextExp - 1;
        Emulator.pressUntil(-5, "the lion", () -> GameCanvas.player != null && GameCanvas.player.kind == 1);
        // The lion throws fire instead of swinging.
        Thread.sleep(1000);
        assertEquals(0, effects());
        // The key is held by hand so the fire can be seen while it is still down.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(-5);
        Emulator.waitFor("the fire", () -> effects() == 1, 1000);
        display.keyReleased(-5);
        // When its time is up it turns back.
        setBarProgress(1);
        Emulator.waitFor("the human form", () -> GameCanvas.player != null && GameCanvas.player.kind == 0, 2000);
    }

    /**
     * Counts effect slots that are set and not yet finished.
     */
    private static int effects() {
        int live = 0;
        for (SpriteEffect effect : (SpriteEffect[]) Emulator.get(GameCanvas.class, "effects")) {
            if (effect != null && !effect.finished) {
                live++;
            }
        }
        return live;
    }

    private static void setBarProgress(int value) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("transformTimer");
        field.setAccessible(true);
        field.set(null, value);
    }
}
