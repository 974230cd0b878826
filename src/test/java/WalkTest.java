/*
 * Walks the player on level one through a chain of checks that depend on one another. It checks
 * the diagonal walking keys, the camera and the collision with walls and the border. It then
 * checks that talking to the guard runs only his script, not that of a nearby wolf, and that the
 * guard then steps aside. A pad leads to the boss's hall, and the boss's death runs the ending up
 * to the last caption, state 12. Each step sets positions directly and then waits on state codes,
 * so it relies on the layout of level one and its actor order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void theKeysWalkIntoWallsTheGuardTalksAPadLeadsToTheBossWhoseDeathEndsTheGame() throws Exception {
        GameCanvas canvas = Emulator.level1();
        Actor player = GameCanvas.player;
        int x = player.posX;
        int y = player.posY;
        // Down walks down and to the right; past the middle of the screen the camera follows.
        Emulator.hold(-2, 3000);
        assertTrue(player.posX > x && player.posY > y);
        assertTrue((Integer) Emulator.get(canvas, "cameraX") < 0);
        // The sprite's centre must sit at the middle of the screen, allowing two steps of slack.
        assertEquals(GameCanvas.screenWidth / 2, player.screenX + player.width / 2, 2 * player.speed);
        // Left walks down and to the left, along the wall across the map and then into the border.
        Emulator.hold(-3, 6000);
        assertEquals(0, Emulator.get(canvas, "cameraX"));
        String at = player.posX + "," + player.posY;
        // The box's left edge has stopped within two steps to the right of x 16, the inner side of
        // the first column.
        assertTrue(at, player.posX + player.boxX >= 16 && player.posX + player.boxX < 16 + 2 * player.speed);
        int bottom = player.posY + player.boxY + player.boxHeight;
        // The box's bottom has stopped less than one step above y 144, the top of row 9.
        assertTrue(at, bottom < 9 * 16 && bottom >= 9 * 16 - player.speed);

        Actor guard = Emulator.actors()[1];
        // The player is set just left of the guard with a 2-pixel gap, so that right (-4) faces
        // and reaches him.
        player.posX = guard.posX - player.width - 2;
        player.posY = guard.posY;
        // A unit behind the player, within two tiles but not touched, keeps its script to itself.
        Actor wolf = Emulator.actors()[4];
        // The wolf stands 24 pixels behind, within two 16-pixel tiles but not touching the player.
        wolf.posX = player.posX - 24;
        wolf.posY = player.posY;
        wolf.scriptName = "/go.s";
        Emulator.pressUntil(-4, "the guard's dialogue", () -> GameCanvas.state == 8);
        // s staying 0 is the check that the wolf's script did not run with the talk.
        assertEquals(0, Emulator.scriptVar("s"));
        Emulator.pressUntil(-5, "play", () -> GameCanvas.state == 6);
        // Then he steps aside, up and to the right, by script.
        int guardX = guard.posX;
        int guardY = guard.posY;
        Emulator.waitFor("the guard to step aside", () -> guard.posX > guardX && guard.posY < guardY, 5000);

        // The pad's cells are columns 20..21 of rows 26..27; the box's centre goes on one.
        Emulator.waitFor("the guard's script to end", () -> (Integer) Emulator.get(GameCanvas.class, "scriptState") == 5, 5000);
        // Column 20's centre is 20 * 16 + 8 = 328. The box's offset and half its width are
        // subtracted so that the box's centre lands there, and likewise for row 26.
        player.posX = 20 * 16 + 8 - player.boxX - player.boxWidth / 2;
        player.posY = 26 * 16 + 8 - player.boxY - player.boxHeight / 2;
        // One key press makes the game act on the new position.
        Emulator.press(-2);
        Emulator.waitFor("the boss's hall", () -> (Integer) Emulator.get(canvas, "mapCols") == 20, 5000);
        // The hall holds only the player and a kind 10 actor.
        Emulator.waitFor("the boss", () -> Emulator.actors().length == 2 && Emulator.actors()[1].kind == 10, 5000);
        assertEquals(1, Emulator.scriptVar("s"));

        // The boss greets the player; its death runs the ending: dialogue, then the last caption.
        Emulator.waitFor("the boss's words", () -> GameCanvas.state == 8, 5000);
        Emulator.pressUntil(-5, "play", () -> GameCanvas.state == 6);
        Actor boss = Emulator.actors()[1];
        // The boss is placed within reach and left with 1 hp, so one hit kills it.
        Emulator.besidePlayer(boss);
        boss.hp = 1;
        Emulator.pressUntil(-5, "the boss's death", () -> boss.dead);
        Emulator.waitFor("the ending", () -> GameCanvas.state == 8, 5000);
        Emulator.pressUntil(-5, "the last caption", () -> GameCanvas.state == 12);
    }
}
