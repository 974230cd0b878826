/*
 * Each unit decodes its stats from one fixed-size record of GameCanvas.spriteData when built, and
 * takes its sprite and shown names from GameCanvas's name arrays by the same type index.
 * setDirection lists in steps the axes a direction moves along; step, walk and walkWithin then
 * take one axis at a time, change posX and posY and set moving. Once per frame, draw turns the
 * world position into a screen position with the camera offset, picks the sheet cell and advances
 * the swing, hit, message and energy counters. draw also clears action and moving, so both hold
 * only from one draw to the next.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit on the map: the player in one of its forms, a monster or a non-player character. Its
 * size, collision box, speed, frame count and starting stats come from the record of its type in
 * /spr.spr (GameCanvas.spriteData); its sprite name and shown name come from /spr.sps.
 *
 * Record layout after the 2-byte count: one record of sixteen big-endian shorts per type, in this
 * order: kind, side, width, height, boxX, boxY, boxWidth, boxHeight, speed, frames, hp, mp,
 * attack, defense, level, nextExp.
 *
 * Directions are 1 up, 2 down, 3 left, 4 right and 5..8 the diagonals up-left, up-right,
 * down-left and down-right. A diagonal moves one axis at a time, through steps.
 */
final class Actor {
    private static final int RECORD_SIZE = 32;
    /**
     * The axes a direction moves along, indexed by direction; anything else moves nowhere.
     */
    private static final int[][] AXES = {{}, {1}, {2}, {3}, {4}, {1, 3}, {1, 4}, {2, 3}, {2, 4}};

    int id;
    /**
     * Below 5 the player's forms (0 and 2 human, 1 and 3 their lion forms, 4 the doctor), 5 to 10
     * monsters with 10 the boss, above 10 units that take no damage.
     */
    int kind;
    /**
     * 0 is the player's side.
     */
    int side;
    int team;
    int layer;
    String name;
    String scriptName;
    String spriteName;
    String imagePath;

    /**
     * World position of the sprite's top-left corner, and where it was last drawn on screen.
     */
    int posX;
    int posY;
    int screenX;
    int screenY;
    int targetX;
    int targetY;
    /**
     * Size of one cell of the sprite sheet; draw clips to it and steps through the sheet in these
     * units.
     */
    int width;
    int height;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    /**
     * Pixels per vertical step; a horizontal step moves twice as far.
     */
    int speed;

    /**
     * setDirection stores the whole direction, and step then overwrites it with the single axis
     * being taken, so it reads 1..4 while a diagonal is walked.
     */
    byte direction;
    /**
     * The last diagonal taken, 5..8: it picks the sprite's row and mirror image.
     */
    int facing = 8;
    /**
     * The arrays are the AXES rows themselves, not copies, so writing into steps would change the
     * table for every unit.
     */
    int[] steps = AXES[0];
    /**
     * Set by step and the walk methods and cleared at the end of each draw; the walking frame
     * advances only while it is set.
     */
    boolean moving;
    int controlLock;
    boolean active = true;
    boolean removed;
    boolean hidden;
    boolean dead;

    int hp;
    int maxHp;
    int baseHp;
    int mp;
    int maxMp;
    int exp;
    int nextExp;
    int level;
    int attack;
    int defense;
    int agility;
    int bonusAttack;
    int bonusDefense;
    int gold;
    int score;
    int comboCount;
    int energy;
    int maxEnergy = 100;
    /**
     * Shown in yellow 20 pixels above the sprite; with messageTimer at 0 it stays for 41 draws
     * before draw clears it.
     */
    String message;
    int lastDamage;
    /**
     * Counts frames since the last hit; the damage shows while it is below 20.
     */
    int hitTimer = 20;
    /**
     * 1 on the frame a strike lands, else 0.
     */
    byte action;

    /**
     * Walking frames per sheet row; the cell at this column, just after them, is the swing pose.
     */
    private int frames;
    private int frame;
    /**
     * Frames left of the swing pose.
     */
    private int swingTimer;
    private int messageTimer;

    /**
     * type picks the record: at = 2 + type * 32 skips the count, so type 3 starts at byte 98.
     */
    Actor(int type, int id) {
        this.id = id;
        byte[] data = GameCanvas.spriteData;
        int at = 2 + type * RECORD_SIZE;
        short[] record = new short[RECORD_SIZE / 2];
        for (int i = 0; i < record.length; i++) {
            // The high byte keeps its sign and the low byte is masked to 0..255: bytes 0x01 0x2C
            // give 300, and bytes 0xFF 0xFE give -2.
            record[i] = (short) (data[at + 2 * i] << 8 | data[at + 2 * i + 1] & 0xFF);
        }
        this.kind = record[0];
        this.side = record[1];
        this.width = record[2];
        this.height = record[3];
        this.boxX = record[4];
        this.boxY = record[5];
        this.boxWidth = record[6];
        this.boxHeight = record[7];
        this.speed = record[8];
        this.frames = record[9];
        this.hp = this.maxHp = this.baseHp = record[10];
        this.mp = this.maxMp = record[11];
        this.attack = record[12];
        this.defense = record[13];
        this.level = record[14];
        this.nextExp = record[15];
        this.spriteName = GameCanvas.spriteNames[type];
        this.name = GameCanvas.actorNames[type];
        this.imagePath = this.spriteName + ".png";
        this.setDirection(8);
    }

    /**
     * Turns to a direction and lists the axes it moves along.
     */
    void setDirection(int direction) {
        this.direction = (byte) direction;
        this.steps = direction > 0 && direction < AXES.length ? AXES[direction] : AXES[0];
        // A straight direction keeps the facing of the last diagonal, so walking straight up or
        // down does not change the sprite's row or mirror image.
        if (direction >= 5 && direction <= 8) {
            this.facing = direction;
        }
    }

    /**
     * Takes one axis of the current direction; steps is left as it is.
     */
    void step(int axis) {
        this.direction = (byte) axis;
        this.moving = true;
    }

    /**
     * Starts a swing; one under way is not restarted.
     */
    void startSwing(byte action) {
        // swingTimer counts down once per draw, so the pose lasts eight draws, and a new swing can
        // start only after they are over.
        if (this.swingTimer == 0) {
            this.action = action;
            this.swingTimer = 8;
        }
    }

    /**
     * Moves in the world while the camera follows, so the screen position stays.
     */
    void walk(int direction) {
        // Only directions 1..4 move, since stepX and stepY give 0 for anything else, diagonals
        // included; with speed 3, right adds 6 to posX and down adds 3 to posY.
        this.posX += stepX(direction);
        this.posY += stepY(direction);
        this.moving = true;
    }

    /**
     * Moves in the world and on screen, as long as the sprite stays inside the given screen area.
     */
    void walkWithin(int direction, int left, int top, int right, int bottom) {
        int x = this.screenX + stepX(direction);
        int y = this.screenY + stepY(direction);
        // The right and bottom edges are inclusive: with width 24 and right 240, screenX 214
        // stepping right by 6 reaches 220, and 220 + 24 = 244 > 240 blocks it. A blocked step
        // changes nothing, not even moving.
        if (x >= left && y >= top && x + this.width <= right && y + this.height <= bottom) {
            this.walk(direction);
            this.screenX = x;
            this.screenY = y;
        }
    }

    private int stepX(int direction) {
        return direction == 3 ? -(this.speed << 1) : direction == 4 ? this.speed << 1 : 0;
    }

    private int stepY(int direction) {
        return direction == 1 ? -this.speed : direction == 2 ? this.speed : 0;
    }

    void resetPosition() {
        this.posX = this.posY = this.screenX = this.screenY = 0;
    }

    /**
     * Clears what a unit carries from one map to the next.
     */
    void reset() {
        this.action = 0;
        this.swingTimer = 0;
        this.moving = false;
        this.dead = false;
        this.hitTimer = 20;
        this.message = null;
    }

    /**
     * Whether a point lies in the collision box.
     */
    boolean contains(int x, int y) {
        // The box is half-open: with posX 100, boxX 4 and boxWidth 16, x from 104 to 119 is inside
        // and 120 is not.
        return x >= this.posX + this.boxX && x < this.posX + this.boxX + this.boxWidth
                && y >= this.posY + this.boxY && y < this.posY + this.boxY + this.boxHeight;
    }

    /**
     * Draws the sprite at its world position plus the camera offset, with the damage of the last
     * hit and the player's message above it, and moves the animation on by one frame.
     */
    void draw(int camX, int camY) {
        this.screenX = this.posX + camX;
        this.screenY = this.posY + camY;
        if (this.dead) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        // The sheet holds the walking frames then the swing, in a row facing down and a row facing
        // up; the "f" image is the same sheet facing left.
        boolean left = this.facing == 5 || this.facing == 7;
        Image image = GameCanvas.loadCachedImage(GameCanvas.mainPak, this.spriteName + (left ? "f.png" : ".png"));
        if (this.moving) {
            this.frame = (this.frame + 1) % this.frames;
        }
        if (image != null) {
            int column = this.swingTimer > 0 ? this.frames : this.frame;
            int row = this.facing <= 6 ? 1 : 0;
            g.setClip(this.screenX, this.screenY, this.width, this.height);
            // Facings 5 and 6 use row 1, and 7 and 8 use row 0. The clip shows one cell and the
            // sheet is shifted so that cell lands on the sprite: width 24, height 32, column 2 and
            // row 1 draw the sheet at screenX - 48, screenY - 32. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            g.drawImage(image, this.screenX - column * this.width, this.screenY - row * this.height, 20);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.hitTimer < 20) {
            g.setColor(0xff0000);
            // The text's bottom sits hitTimer pixels above the sprite, so it rises one pixel per
            // draw until hitTimer reaches 20.
            g.drawString("-" + this.lastDamage, this.screenX + this.width / 2, this.screenY - this.hitTimer, Graphics.HCENTER | Graphics.BOTTOM);
            this.hitTimer++;
        }
        if (this.message != null) {
            g.setColor(0xffff00);
            g.drawString(this.message, this.screenX + this.width / 2, this.screenY - 20, Graphics.HCENTER | Graphics.BOTTOM);
            if (++this.messageTimer > 40) {
                this.message = null;
                this.messageTimer = 0;
            }
        }
        // The strike has landed by the time the unit is drawn; the pose stays for the rest of the
        // swing.
        this.action = 0;
        if (this.swingTimer > 0) {
            this.swingTimer--;
        }
        if (this == GameCanvas.player && this.energy < this.maxEnergy) {
            this.energy++;
        }
        this.moving = false;
    }
}
