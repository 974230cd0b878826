/*
 * Leaves a goblin beside a player with 1 hp and checks that the game reaches state 13 with hp at
 * 0, then goes back to the title, state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void thePlayersDeathShowsTheLostBattleThenTheTitle() throws Exception {
        Emulator.level1();
        Actor player = GameCanvas.player;
        Actor goblin = Emulator.actors()[2];
        Emulator.besidePlayer(goblin);
        player.hp = 1;
        Emulator.waitFor("the lost battle", () -> GameCanvas.state == 13, 10000);
        assertEquals(0, player.hp);
        Emulator.waitFor("the title", () -> GameCanvas.state == 2, 10000);
    }
}
