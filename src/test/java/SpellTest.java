/*
 * Checks the casting rules on level one with the MIDP key codes 35 (#), 42 (*) and 55 (7). Casting
 * a skill that is not learned, or casting without enough mana, shows an indexed error. A learned
 * skill with mana is cast, takes its cost and hurts a goblin moved into its path. The special
 * attack only warns until the energy bar is full. The bar then fills in a fight with a wolf, and
 * the special attack spends most of it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpellTest {
    /**
     * This is true only while the skill error is on screen and its index matches, so each error
     * case is told apart.
     */
    private static boolean error(int index) {
        return (Boolean) Emulator.get(iApp.world, "skillErrorVisible") && (Byte) Emulator.get(iApp.world, "errorIndex") == index;
    }

    @Test
    public void spellsNeedLearningAndManaAndTheSpecialAttackNeedsAFullBar() throws Exception {
        GameCanvas canvas = Emulator.level1();
        Actor player = GameCanvas.player;
        Emulator.press(35);
        // The skill under the cursor is not learned yet, so # gives error 0.
        assertTrue(error(0));
        Emulator.press(42);
        // * moves the skill choice to skill 1.
        assertEquals(1, Emulator.get(canvas, "castSkill"));
        canvas.skillLevels[1] = 1;
        player.mp = 0;
        Emulator.waitFor("the message to go", () -> !(Boolean) Emulator.get(canvas, "skillErrorVisible"), 5000);
        Emulator.press(35);
        // Skill 1 is learned now, but mp 0 gives error 1.
        assertTrue(error(1));

        Actor goblin = Emulator.actors()[2];
        goblin.posX = player.posX + 100;
        goblin.posY = player.posY;
        player.mp = player.maxMp;
        Emulator.press(35);
        // The cost is read from column 1 of the skill's row. With a maxMp of 50 and a cost of 10,
        // mp must end at 40.
        assertEquals(player.maxMp - GameCanvas.skillStats[1][1], player.mp);
        Emulator.waitFor("the spell to reach the goblin", () -> goblin.hp < goblin.maxHp, 3000);

        // Without a full bar of qi, 7 only warns; the bar fills as the player plays on.
        player.energy = 0;
        Emulator.waitFor("the message to go", () -> !(Boolean) Emulator.get(canvas, "skillErrorVisible"), 5000);
        Emulator.press(55);
        assertTrue((Boolean) Emulator.get(canvas, "energyWarnVisible"));
        // The wolf is moved close by so that fighting fills the bar.
        Actor wolf = Emulator.actors()[4];
        wolf.posX = player.posX + 60;
        wolf.posY = player.posY + 40;
        Emulator.waitFor("a full bar", () -> player.energy == player.maxEnergy, 10000);
        Emulator.press(55);
        // Casting spends more than half of the full bar.
        assertTrue(player.energy < player.maxEnergy / 2);
        Emulator.waitFor("the special attack", () -> wolf.hp == 0, 5000);
    }
}
