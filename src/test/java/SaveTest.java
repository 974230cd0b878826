/*
 * Drives level one through the system menu: it turns the sound entry on, raises the player's
 * stats, one skill, the equipment and both bags, then saves. It then quits to the title and picks
 * continue, and checks that every changed value came back with the record. Emulator helpers press
 * key codes, read private fields by name and wait on state codes, here 6 for play and 2 for the
 * title.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {
    @Test
    public void theSystemMenuSavesAndContinueRestoresTheGame() throws Exception {
        GameCanvas canvas = Emulator.level1();
        Actor player = GameCanvas.player;
        // Sound: the entry switches the music.
        Emulator.systemMenu(canvas, 7);
        // Here the setting starts at 0 and one OK press flips it to 1. This is the one change the
        // test makes before saving.
        assertEquals((byte) 0, Emulator.get(GameCanvas.class, "soundSetting"));
        Emulator.press(-5);
        assertEquals((byte) 1, Emulator.get(GameCanvas.class, "soundSetting"));
        // The right soft key (-7) is pressed until the game is back in play, state 6.
        Emulator.pressUntil(-7, "play", () -> GameCanvas.state == 6);

        Emulator.press(-2);
        Emulator.press(-2);
        player.level = 3;
        player.attack = 33;
        player.hp = 77;
        // The experience is set one point below nextExp, an edge value the save must keep exactly.
        player.exp = player.nextExp - 1;
        canvas.skillLevels[2] = 4;
        byte[] equipped = {0, 4, 0, 14};
        byte[] gear = new byte[36];
        gear[0] = 9;
        byte[] items = new byte[36];
        items[0] = 2;
        items[1] = 5;
        // The values are copied into the arrays the canvas already holds, not put there as new
        // arrays, so the game keeps reading the same objects.
        System.arraycopy(equipped, 0, (byte[]) Emulator.get(GameCanvas.class, "equipSlots"), 0, 4);
        System.arraycopy(gear, 0, (byte[]) Emulator.get(GameCanvas.class, "equipBag"), 0, 36);
        System.arraycopy(items, 0, (byte[]) Emulator.get(GameCanvas.class, "itemBag"), 0, 36);
        // The position is checked only to the 16-pixel tile. For example, posX 100 is column 6,
        // and any restored posX from 96 to 111 passes.
        int col = player.posX / 16;
        int row = player.posY / 16;
        Emulator.systemMenu(canvas, 8);
        Emulator.waitFor("the save", () -> GameCanvas.state == 6, 5000);

        Emulator.systemMenu(canvas, 9);
        Emulator.waitFor("the title", () -> GameCanvas.state == 2, 5000);
        // Down (-4) moves the title cursor until it rests on continue, entry 1.
        Emulator.pressUntil(-4, "continue", () -> canvas.cursor == 1);
        Emulator.press(-5);
        // Play alone is not enough, because the level is fully loaded only once all five actors
        // exist.
        Emulator.waitFor("play", () -> GameCanvas.state == 6 && GameCanvas.player != null && Emulator.actors().length == 5, 20000);
        Actor restored = GameCanvas.player;
        assertEquals("/1.pak", Emulator.get(canvas, "levelPak"));
        assertEquals(col, restored.posX / 16);
        assertEquals(row, restored.posY / 16);
        assertEquals(3, restored.level);
        assertEquals(33, restored.attack);
        assertEquals(77, restored.hp);
        assertEquals(player.nextExp - 1, restored.exp);
        assertEquals(4, canvas.skillLevels[2]);
        assertArrayEquals(equipped, (byte[]) Emulator.get(GameCanvas.class, "equipSlots"));
        assertArrayEquals(gear, (byte[]) Emulator.get(GameCanvas.class, "equipBag"));
        assertArrayEquals(items, (byte[]) Emulator.get(GameCanvas.class, "itemBag"));
        assertEquals(4, Emulator.scriptVar("gs"));
    }
}
