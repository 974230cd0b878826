/*
 * Moves a menu panel onto the screen, holds it while the player chooses, then moves it off and
 * hands control to another game state. update advances it one tick, handleInput takes keys and
 * draw paints it. The panel slides with constant acceleration until it passes its rest point,
 * where it is clamped and direction becomes 0. While it rests, update arms it, and the mapped key
 * -5 flips direction and acceleration so the next updates carry it back off screen. Crossing the
 * edge sets done and writes onFinish into GameCanvas.state, and after that all three methods
 * return at once.
 */
import javax.microedition.lcdui.Image;

public final class MenuCursor {
    private int x;
    private int y;
    private int baseX;
    private int velX;
    private int accelX;
    private int velY;
    private int accelY;
    private int radius;
    public int selected;
    private static int defaultDelay;
    private int limit;
    private Image[] frames;
    private int elapsed;
    private byte mode;
    private static byte lastMode;
    /**
     * 1 or -1 moves along y, 2 or -2 along x, and 0 means at rest.
     */
    public byte direction;
    /**
     * Holds the entry direction: direction equal to it means entering, and the opposite sign means
     * leaving.
     */
    private byte lastDirection;
    private boolean armed;
    public boolean done;
    /**
     * Written to GameCanvas.state once the panel has left; it is 6 unless the caller sets it.
     */
    public byte onFinish;

    MenuCursor(Image[] images, int startX, int startY, int x, int toY, int velX, int velY, int accelX, byte mode) {
        this.mode = 0;
        this.direction = -1;
        this.lastDirection = this.direction;
        this.armed = false;
        this.done = false;
        this.onFinish = 6;
        this.frames = images;
        this.x = 0;
        this.y = startY;
        this.baseX = 0;
        this.limit = toY;
        this.velX = 0;
        this.velY = velY;
        this.radius = 20;
        this.mode = mode;

        // A rising entry gets a -3 pull and keeps direction -1, while a falling one gets +20 and
        // direction 1. With velY 0 neither branch runs and accelY stays 0.
        if (this.velY < 0) {
            this.accelY = -3;
        } else if (this.velY > 0) {
            this.accelY = 20;
            this.direction = 1;
            this.lastDirection = this.direction;
        }

        if (this.velX < 0) {
            this.accelX = -20;
            this.direction = -2;
            this.lastDirection = this.direction;
        } else if (this.velX > 0) {
            this.accelX = 20;
            this.direction = 2;
            this.lastDirection = this.direction;
        }
    }

    public final void update() {
        if (this.done) return;
        switch (this.direction) {
            case 1:
            case -1:
                // Position moves by the old velocity before acceleration is added. Worked example:
                // y 300, velY -10 and accelY -3 give y 290, then 277, then 261.
                this.y += this.velY;
                this.velY += this.accelY;
                if (this.lastDirection == -1) {
                    if (this.direction == this.lastDirection) {
                        if (this.y < this.limit) {
                            this.y = this.limit;
                            this.direction = 0;
                        }
                    } else if (this.y > GameCanvas.screenHeight + this.radius) {
                        this.y = GameCanvas.screenHeight + this.radius;
                        this.done = true;
                        GameCanvas.state = this.onFinish;
                    }
                } else if (this.direction == this.lastDirection) {
                    if (this.y > this.limit) {
                        this.y = this.limit;
                        this.direction = 0;
                    }
                } else if (this.y < -this.radius) {
                    this.y = -this.radius;
                    this.done = true;
                    GameCanvas.state = this.onFinish;
                }
                break;
            case 2:
            case -2:
                this.x += this.velX;
                this.velX += this.accelX;
                if (this.lastDirection == -2) {
                    if (this.direction == this.lastDirection) {
                        if (this.x < this.baseX) {
                            this.x = this.baseX;
                            this.direction = 0;
                        }
                    } else if (this.x > GameCanvas.screenWidth) {
                        this.x = GameCanvas.screenWidth;
                        this.done = true;
                        GameCanvas.state = this.onFinish;
                    }
                } else if (this.direction == this.lastDirection) {
                    if (this.x > this.baseX) {
                        this.x = this.baseX;
                        this.direction = 0;
                    }
                } else if (this.x < -GameCanvas.screenWidth) {
                    this.x = -GameCanvas.screenWidth;
                    this.done = true;
                    GameCanvas.state = this.onFinish;
                }
                break;
            case 0:
                // Arming happens only at rest, so keys pressed while the panel slides are ignored.
                ++this.elapsed;
                this.armed = true;
        }
    }

    public final void handleInput(int key) {
        if (this.done) return;
        if (this.armed) {
            switch (GameCanvas.mapKeyCode(key)) {
                case -5 -> {
                    this.armed = false;
                    // Velocities restart at zero and the flipped acceleration pulls the panel back
                    // the way it came.
                    this.direction = (byte) (-this.lastDirection);
                    this.velY = 0;
                    this.velX = 0;
                    this.accelY = -this.accelY;
                    this.accelX = -this.accelX;
                }
            }
            if (this.mode == 1) {
                switch (GameCanvas.mapKeyCode(key)) {
                    // Keys -4 and -3 step selected through 0 to 4, wrapping at both ends.
                    case -4 -> {
                        ++this.selected;
                        if (this.selected > 4) this.selected = 0;
                    }
                    case -3 -> {
                        --this.selected;
                        if (this.selected < 0) this.selected = 4;
                    }
                }
            }
        }
    }

    public final void draw() {
        if (this.done) return;
        GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (this.mode) {
            case 1 -> {
                // The marker is drawn under this same clip, so it is cut off at the panel's edges.
                GameCanvas.graphics.setClip(this.x, this.y, this.frames[0].getWidth(), this.frames[0].getHeight());
                GameCanvas.graphics.drawImage(this.frames[0], this.x, this.y, 20);

                for (int i = 0; i < 5; i++) {
                    // Slots are 56 pixels apart and start 13 pixels left of the panel, with a
                    // 1-pixel jitter that toggles every two ticks. Worked example: x 0, slot 2 and
                    // elapsed 5 give 112 - 13 + 0 = 99.
                    int drawX = this.x + i * 56 - 13 + this.elapsed / 2 % 2;
                    if (i == this.selected) {
                        if (i == 0) {
                            drawX += 10;
                        } else if (i == 4) {
                            drawX -= 10;
                        }
                        GameCanvas.graphics.drawImage(GameCanvas.iconImage, drawX, this.y + 10, 20);
                    }
                }
            }
            // Mode 2 leaves drawing to the world, and other modes draw nothing.
            case 2 -> iApp.world.drawMenuScreen(this.frames, this.x, this.y, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }

    static {
        defaultDelay = GameCanvas.lineHeight;
        lastMode = 0;
    }
}
