/*
 * Plays one animated effect made of up to eight moving particles that share a strip image of
 * frameCount equal frames. The constructor picks the particle count, the particle arguments and
 * the frame count from type. update moves and ages the particles, draw paints the current frame,
 * and checkHits tests one actor. When no particle is left, finished is set and checkHits stops,
 * and a mode 2 effect also clears iApp.world.activeSkillEffect. In mode 0, particles hit actors of
 * another side, each particle at most once, lowering hp and possibly killing.
 */
import javax.microedition.lcdui.Image;

public final class SpriteEffect {
    private Image image;

    private byte mode;          // 0 = hits actors, 2 = drawn on the player

    /**
     * Chooses the particle layout in the constructor and is not read after that.
     */
    private int type;
    private int side;           // actors of the same side are not hit
    private int damage;

    /**
     * One frame's size: the image width divided by frameCount, and the full image height.
     */
    private int frameWidth;
    private int frameHeight;

    private Particle[] particles;

    boolean finished;

    private int posX;
    private int posY;

    /**
     * Counts draw calls and picks the frame as tick mod frameCount, so the animation rate follows
     * draws, not updates.
     */
    private int tick;
    private int frameCount;

    public SpriteEffect(Image image, int x, int y, int damage, int type, int side, byte mode) {
        this.image = null;
        this.finished = false;

        this.mode = mode;
        this.damage = damage;
        this.image = image;
        this.posX = x;
        this.posY = y;
        this.tick = 0;
        this.type = type;
        this.side = side;

        switch (this.type) {
            case -4:
                this.particles = new Particle[1];
                this.particles[0] = new Particle(this.posX, this.posY, 0, -2, 4);
                this.frameCount = 1;
                break;

            case -3:
                int vx = 0;
                int vy = 0;
                int startX = this.posX;
                int startY = this.posY;
                // Only facings 5 to 8 give a velocity and a shifted start; any other facing leaves
                // vx and vy at 0 and the start at the given point.
                switch (GameCanvas.player.facing) {
                    case 5:
                        vx = -10;
                        vy = -5;
                        startX -= 5;
                        startY -= 5;
                        break;
                    case 6:
                        vx = 10;
                        vy = -5;
                        // Facings 6 and 8 start 20 pixels right of the given point and 5 and 7 a
                        // little left of it; 5 and 6 also start 5 pixels higher.
                        startX += 20;
                        startY -= 5;
                        break;
                    case 7:
                        vx = -10;
                        vy = 5;
                        startX -= 8;
                        break;
                    case 8:
                        vx = 10;
                        vy = 5;
                        startX += 20;
                        break;
                }
                this.particles = new Particle[1];
                this.particles[0] = new Particle(startX, startY, vx, vy, 6);
                this.frameCount = 6;
                break;

            case -2:
                this.particles = new Particle[1];
                this.particles[0] = new Particle(this.posX, this.posY, 0, -2, 4);
                this.frameCount = 1;
                break;

            case -1:
                this.particles = new Particle[1];
                this.particles[0] = new Particle(this.posX, this.posY, 0, 0, 4);
                this.frameCount = 4;
                break;

            case 0:
                this.particles = new Particle[1];
                this.particles[0] = new Particle(this.posX, this.posY, 0, 0, 100);
                this.frameCount = 5;
                break;

            // Types 1 to 6 create every particle at the same point with the argument sets shown.
            // Types 1 and 2 use the four axis pairs, types 3 to 6 add four diagonal pairs, and
            // they differ otherwise only in frame count.
            case 1:
                this.particles = new Particle[4];
                this.particles[0] = new Particle(this.posX, this.posY, -4, 0, 30);
                this.particles[1] = new Particle(this.posX, this.posY, 4, 0, 30);
                this.particles[2] = new Particle(this.posX, this.posY, 0, -4, 30);
                this.particles[3] = new Particle(this.posX, this.posY, 0, 4, 30);
                this.frameCount = 2;
                break;

            case 2:
                this.particles = new Particle[4];
                this.particles[0] = new Particle(this.posX, this.posY, -4, 0, 30);
                this.particles[1] = new Particle(this.posX, this.posY, 4, 0, 30);
                this.particles[2] = new Particle(this.posX, this.posY, 0, -4, 30);
                this.particles[3] = new Particle(this.posX, this.posY, 0, 4, 30);
                this.frameCount = 2;
                break;

            case 3:
                this.particles = new Particle[8];
                this.particles[0] = new Particle(this.posX, this.posY, -4, 0, 30);
                this.particles[1] = new Particle(this.posX, this.posY, 4, 0, 30);
                this.particles[2] = new Particle(this.posX, this.posY, 0, -4, 30);
                this.particles[3] = new Particle(this.posX, this.posY, 0, 4, 30);
                this.particles[4] = new Particle(this.posX, this.posY, -3, 3, 30);
                this.particles[5] = new Particle(this.posX, this.posY, -3, -3, 30);
                this.particles[6] = new Particle(this.posX, this.posY, 3, 3, 30);
                this.particles[7] = new Particle(this.posX, this.posY, 3, -3, 30);
                this.frameCount = 5;
                break;

            case 4:
                this.particles = new Particle[8];
                this.particles[0] = new Particle(this.posX, this.posY, -4, 0, 30);
                this.particles[1] = new Particle(this.posX, this.posY, 4, 0, 30);
                this.particles[2] = new Particle(this.posX, this.posY, 0, -4, 30);
                this.particles[3] = new Particle(this.posX, this.posY, 0, 4, 30);
                this.particles[4] = new Particle(this.posX, this.posY, -3, 3, 30);
                this.particles[5] = new Particle(this.posX, this.posY, -3, -3, 30);
                this.particles[6] = new Particle(this.posX, this.posY, 3, 3, 30);
                this.particles[7] = new Particle(this.posX, this.posY, 3, -3, 30);
                this.frameCount = 3;
                break;

            case 5:
                this.particles = new Particle[8];
                this.particles[0] = new Particle(this.posX, this.posY, -4, 0, 30);
                this.particles[1] = new Particle(this.posX, this.posY, 4, 0, 30);
                this.particles[2] = new Particle(this.posX, this.posY, 0, -4, 30);
                this.particles[3] = new Particle(this.posX, this.posY, 0, 4, 30);
                this.particles[4] = new Particle(this.posX, this.posY, -3, 3, 30);
                this.particles[5] = new Particle(this.posX, this.posY, -3, -3, 30);
                this.particles[6] = new Particle(this.posX, this.posY, 3, 3, 30);
                this.particles[7] = new Particle(this.posX, this.posY, 3, -3, 30);
                this.frameCount = 2;
                break;

            case 6:
                this.particles = new Particle[8];
                this.particles[0] = new Particle(this.posX, this.posY, -4, 0, 30);
                this.particles[1] = new Particle(this.posX, this.posY, 4, 0, 30);
                this.particles[2] = new Particle(this.posX, this.posY, 0, -4, 30);
                this.particles[3] = new Particle(this.posX, this.posY, 0, 4, 30);
                this.particles[4] = new Particle(this.posX, this.posY, -3, 3, 30);
                this.particles[5] = new Particle(this.posX, this.posY, -3, -3, 30);
                this.particles[6] = new Particle(this.posX, this.posY, 3, 3, 30);
                this.particles[7] = new Particle(this.posX, this.posY, 3, -3, 30);
                this.frameCount = 2;
                break;

            // Type 7 starts all four particles at the top right corner of the screen with
            // identical arguments.
            case 7:
                this.particles = new Particle[4];
                this.particles[0] = new Particle(GameCanvas.screenWidth, 0, -4, 4, 30);
                this.particles[1] = new Particle(GameCanvas.screenWidth, 0, -4, 4, 30);
                this.particles[2] = new Particle(GameCanvas.screenWidth, 0, -4, 4, 30);
                this.particles[3] = new Particle(GameCanvas.screenWidth, 0, -4, 4, 30);
                this.frameCount = 1;
                break;
        }

        // Type 7 skips this step, so its frame size stays 0.
        if (this.type != 7) {
            this.frameWidth = this.image.getWidth() / this.frameCount;
            this.frameHeight = this.image.getHeight();
        }
    }

    /**
     * camX and camY are view offsets added to world positions. The frame is picked by clipping to one
     * frame's box and shifting the strip left. Worked example: tick 7 with frameCount 5 selects
     * frame 2, so the strip is drawn 2 * frameWidth left of the clip. Anchor 20 is TOP | LEFT.
     */
    public final void draw(int camX, int camY) {
        for (int i = 0; i < this.particles.length; i++) {
            if (!this.particles[i].done) {
                // If the player is dead, a mode 2 effect falls back to the particle's own
                // position. Worked example: player width 24 and frameWidth 40 put the frame 8
                // pixels left of the player, with its bottom edge on the player's bottom edge.
                if (this.mode == 2 && !GameCanvas.player.dead) { // Draw on the player
                    GameCanvas.graphics.setClip(
                        GameCanvas.player.posX + camX + (GameCanvas.player.width - this.frameWidth) / 2,
                        GameCanvas.player.posY + camY + (GameCanvas.player.height - this.frameHeight),
                        this.frameWidth,
                        this.frameHeight);
                    GameCanvas.graphics.drawImage(
                        this.image,
                        GameCanvas.player.posX + camX + (GameCanvas.player.width - this.frameWidth) / 2 - this.frameWidth * (this.tick % this.frameCount),
                        GameCanvas.player.posY + camY + (GameCanvas.player.height - this.frameHeight),
                        20);
                } else { // Draw particle effect
                    GameCanvas.graphics.setClip(
                        this.particles[i].x + camX,
                        this.particles[i].y + camY,
                        this.frameWidth,
                        this.frameHeight);
                    GameCanvas.graphics.drawImage(
                        this.image,
                        this.particles[i].x + camX - this.frameWidth * (this.tick % this.frameCount),
                        this.particles[i].y + camY,
                        20);
                }
            }
        }
        // This happens once per call, not per particle, so every particle shows the same frame.
        this.tick++;
    }

    public final void update() {
        int activeCount = 0;
        for (int i = 0; i < this.particles.length; i++) {
            if (!this.particles[i].done) {
                // Particles move by a fixed velocity, with no acceleration.
                this.particles[i].x += this.particles[i].velX;
                this.particles[i].y += this.particles[i].velY;

                this.particles[i].elapsed++;
                // A particle lives until elapsed exceeds limit, so it survives the update where
                // elapsed equals limit.
                if (this.particles[i].elapsed > this.particles[i].limit) {
                    this.particles[i].done = true;
                }
                // A particle that expires in this update is still counted, so finished is set on
                // the update after the last one expires.
                activeCount++;
            }
        }

        if (activeCount == 0) {
            this.finished = true;
            if (this.mode == 2) {
                // A mode 2 effect clears the world's activeSkillEffect when it ends.
                iApp.world.activeSkillEffect = -1;
            }
        }
    }

    public final void checkHits(Actor actor) {
        if (this.finished) return;

        // Only mode 0 deals hits; other modes return without changing anything.
        if (this.mode == 0) { // Check hits on the actor
            int dmg = 0;

            for (int i = 0; i < this.particles.length; i++) {
                int pX = this.particles[i].x;
                int pY = this.particles[i].y;

                // Five probe points lie on the particle's frame box: top centre, left middle,
                // right middle, bottom centre and centre, and any one inside the actor counts.
                // Actors on the effect's own side and spent particles are skipped.
                if (this.side != actor.side
                    && !this.particles[i].done
                    && (actor.contains(pX + this.frameWidth / 2, pY)
                        || actor.contains(pX, pY + this.frameHeight / 2)
                        || actor.contains(pX + this.frameWidth, pY + this.frameHeight / 2)
                        || actor.contains(pX + this.frameWidth / 2, pY + this.frameHeight)
                        || actor.contains(pX + this.frameWidth / 2, pY + this.frameHeight / 2))) {

                    // The particle is spent on contact, even when the actor cannot be damaged.
                    this.particles[i].done = true;
                    // The break ends the particle loop, so kinds above 10 absorb one particle per
                    // call and take no damage.
                    if (actor.kind > 10) break; // Non-damageable

                    // damage is the raw hit. When defense exceeds it, the hit deals a random
                    // 10..19 instead: nextInt() >>> 1 is non-negative, so % 10 gives 0..9. Worked
                    // example: damage 30 against defense 12 deals 18. Equal values deal 0.
                    dmg = this.damage - actor.defense;
                    if (dmg < 0) {
                        dmg = (GameCanvas.random.nextInt() >>> 1) % 10 + 10;
                    }
                    actor.hp -= dmg;

                    // Only hp below zero kills; a hit that leaves exactly 0 takes the else branch,
                    // as a survivor would.
                    if (actor.hp < 0) {
                        actor.hp = 0;
                        actor.dead = true;

                        // Only effects of sides 0 and 2 award the kill, while the death effect is
                        // spawned for any side.
                        if (this.side == 0 || this.side == 2) {
                            iApp.world.awardKill(actor);
                        }
                        iApp.world.spawnDeathEffect(actor);

                        // Kind 10 also calls onBossDefeated, after the death effect is spawned.
                        if (actor.kind == 10) {
                            iApp.world.onBossDefeated();
                        }
                    } else {
                        // The raw damage is recorded, not what is left after defense.
                        actor.lastDamage = this.damage;
                        // The timer restarts only once it has reached 20, so hits that land sooner
                        // do not extend it.
                        if (actor.hitTimer >= 20) {
                            actor.hitTimer = 0;
                        }
                    }
                    // At most one particle lands per call.
                    break;
                }
            }
        }
    }
}
