/**
 * Runs one pending yes-or-no offer, chosen by GameCanvas.state, on its own thread and then
 * returns. For states 36 and 39 to 44, a yes from Controller.isConfirmed() applies that state's
 * grant: learn the skill under the canvas cursor, refill hp and mp, level up, turn on
 * invincibility, add items, add equipment, or refill hp. It then clears GameCanvas.paused and
 * moves to state 37. A no clears paused, moves to state 45 and sets GameCanvas.phase to a number
 * that tells which offer was turned down. Every field read or written here is static on GameCanvas
 * or Controller and is shared with the rest of the game.
 */
final class ActionThread extends Thread {
    /**
     * Used only for its canvas, in states 36 and 40.
     */
    private Controller owner;

    ActionThread(Controller owner) {
        this.owner = owner;
    }

    public final void run() {
        // Any other state leaves every field unchanged, paused included.
        switch (GameCanvas.state) {
            case 36:
                if (Controller.isConfirmed()) {
                    // Copies column 2 of the cursor's skill stats row into the learned level at
                    // the same index, so cursor must be a valid index into both skillLevels and
                    // skillStats.
                    this.owner.canvas.skillLevels[this.owner.canvas.cursor] = GameCanvas.skillStats[this.owner.canvas.cursor][2];
                    this.owner.canvas.learnedSkillCount++;
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                // A no gives phase 0 here and 1 to 6 for states 39 to 44 in order, so state 45 can
                // tell which offer was turned down.
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                GameCanvas.phase = 0;
                return;

            case 39: // Restore hp and mp
                if (Controller.isConfirmed()) {
                    GameCanvas.player.hp = GameCanvas.player.maxHp;
                    GameCanvas.player.mp = GameCanvas.player.maxMp;
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                GameCanvas.phase = 1;
                return;

            case 40:
                if (Controller.isConfirmed()) {
                    this.owner.canvas.instantLevelUp(GameCanvas.player);
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                GameCanvas.phase = 2;
                return;

            case 41:
                if (Controller.isConfirmed()) {
                    // This is a static flag, so it stays on after this thread ends.
                    Controller.invincible = true;
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                GameCanvas.phase = 3;
                return;

            case 42:
                if (Controller.isConfirmed()) {
                    // Adds five of item 3, then five of item 6, in that order.
                    GameCanvas.addItem((byte) 3);
                    GameCanvas.addItem((byte) 3);
                    GameCanvas.addItem((byte) 3);
                    GameCanvas.addItem((byte) 3);
                    GameCanvas.addItem((byte) 3);
                    GameCanvas.addItem((byte) 6);
                    GameCanvas.addItem((byte) 6);
                    GameCanvas.addItem((byte) 6);
                    GameCanvas.addItem((byte) 6);
                    GameCanvas.addItem((byte) 6);
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                GameCanvas.phase = 4;
                return;

            case 43:
                if (Controller.isConfirmed()) {
                    // Adds four pieces of equipment in this order.
                    GameCanvas.addEquipment((byte) 2);
                    GameCanvas.addEquipment((byte) 7);
                    GameCanvas.addEquipment((byte) 12);
                    GameCanvas.addEquipment((byte) 15);
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                GameCanvas.phase = 5;
                return;

            case 44: // Restore hp
                if (Controller.isConfirmed()) {
                    GameCanvas.player.hp = GameCanvas.player.maxHp;
                    GameCanvas.paused = false;
                    GameCanvas.state = 37;
                    return;
                }
                GameCanvas.paused = false;
                GameCanvas.state = 45;
                // No return is needed, because the last case falls out of the switch and run ends.
                GameCanvas.phase = 6;
        }
    }
}
