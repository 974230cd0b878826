/*
 * Stocks the bags, gives ten skill points and opens the game menu from play with -6, then goes
 * through each entry of its bar: status, equipment, items, skills and quests. Equipment wears and
 * removes a sword worth 10 attack and is refused a greatsword that needs level 16; items uses a
 * snake fruit for 20 hp; skills learns the first skill for two points; quests shows its text. Each
 * screen is left with -7, and after the last one the bar is left for play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {
    private static byte[] bag(String name) {
        return (byte[]) Emulator.get(GameCanvas.class, name);
    }

    private static MenuCursor bar() {
        return (MenuCursor) Emulator.get(iApp.world, "menuBar");
    }

    /**
     * From the game menu's bar, moves to an entry and opens it.
     */
    private static void open(int entry, int state) throws Exception {
        waitForTheBar();
        Emulator.pressUntil(-4, "entry " + entry, () -> bar().selected == entry);
        Emulator.pressUntil(-5, "screen " + state, () -> GameCanvas.state == state);
        // Its screen takes the key back once it has slid in.
        String panel = new String[] {"statusPanel", "equipPanel", "itemPanel", "skillPanel", "questPanel"}[entry];
        Emulator.waitFor("screen " + state + " at rest", () -> ((MenuCursor) Emulator.get(iApp.world, panel)).direction == 0, 5000);
        Thread.sleep(200);
    }

    /**
     * Waits for the bar, once the screen left last has slid away.
     */
    private static void waitForTheBar() throws InterruptedException {
        Emulator.waitFor("the menu bar", () -> GameCanvas.state == 15 && Emulator.get(iApp.world, "statusPanel") == null
                && Emulator.get(iApp.world, "equipPanel") == null && Emulator.get(iApp.world, "itemPanel") == null
                && Emulator.get(iApp.world, "skillPanel") == null && Emulator.get(iApp.world, "questPanel") == null, 5000);
    }

    @Test
    public void theGameMenuShowsStatusWearsGearUsesItemsAndLearnsSkills() throws Exception {
        GameCanvas canvas = Emulator.level1();
        Actor player = GameCanvas.player;
        // Bag slot 0 gets item 4, the sword, and slot 1 gets item 8, the greatsword.
        bag("equipBag")[0] = 4;
        bag("equipBag")[1] = 8;
        bag("itemBag")[0] = 1;
        Field points = GameCanvas.class.getDeclaredField("skillPoints");
        points.setAccessible(true);
        // skillPoints is an instance field, so it is set on the canvas.
        points.set(canvas, 10);

        Emulator.press(-6);
        open(0, 16);
        Emulator.press(-7);

        // Equipment: the bag's sword goes on, then comes off again.
        open(1, 17);
        int attack = player.attack;
        Emulator.pressUntil(-2, "the bag", () -> (Integer) Emulator.get(GameCanvas.class, "equipCursor") == 4);
        Emulator.press(-5);
        // The first fire leads to state 18 and the second back to 17, with the sword moved from
        // bag slot 0 into equipment slot 1.
        assertEquals(18, GameCanvas.state);
        Emulator.press(-5);
        assertEquals(17, GameCanvas.state);
        assertEquals(attack + 10, player.attack);
        assertEquals(4, bag("equipSlots")[1]);
        assertEquals(0, bag("equipBag")[0]);
        Emulator.press(-1);
        Emulator.press(-3);
        Emulator.press(-3);
        // Up, then left twice, puts the cursor on equipment slot 1, where the sword now is.
        assertEquals(1, Emulator.get(GameCanvas.class, "equipCursor"));
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(attack, player.attack);
        assertEquals(0, bag("equipSlots")[1]);
        assertEquals(4, bag("equipBag")[0]);
        // The greatsword wants level 16.
        Emulator.pressUntil(-2, "the bag", () -> (Integer) Emulator.get(GameCanvas.class, "equipCursor") == 4);
        // Right moves to the next bag slot, the greatsword; state 30 follows and attack stays.
        Emulator.press(-4);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(30, GameCanvas.state);
        assertEquals(attack, player.attack);
        Emulator.press(-5);
        Emulator.press(-7);

        // Items: a snake fruit gives 20 hp and is used up.
        player.hp = 50;
        open(2, 20);
        Emulator.press(-5);
        assertEquals(21, GameCanvas.state);
        Emulator.press(-5);
        assertEquals(70, player.hp);
        assertEquals(0, bag("itemBag")[0]);
        Emulator.press(-7);

        // Skills: learning the first costs its two points.
        open(3, 23);
        Emulator.press(-5);
        assertEquals(19, GameCanvas.state);
        Emulator.press(-5);
        assertEquals(1, canvas.skillLevels[0]);
        // Ten points less the two the skill cost.
        assertEquals(8, points.get(canvas));
        Emulator.press(-7);

        open(4, 24);
        // The joined textLines must begin with the expected heading.
        assertTrue(String.join("", (String[]) Emulator.get(GameCanvas.class, "textLines")).startsWith("\u4efb\u52a1\u4e00"));
        Emulator.press(-7);
        waitForTheBar();
        Emulator.pressUntil(-7, "play", () -> GameCanvas.state == 6);
    }
}
