/**
 * One moving point of a SpriteEffect: it moves by its velocity on each update and is done once it
 * has lived past its limit.
 */
final class Particle {
    int x;
    int y;
    int velX;
    int velY;
    int elapsed;
    int limit;
    boolean done;

    /**
     * elapsed starts at 0 and done at false, so a new particle is live and moves from (x, y).
     */
    Particle(int x, int y, int velX, int velY, int limit) {
        this.x = x;
        this.y = y;
        this.velX = velX;
        this.velY = velY;
        this.limit = limit;
    }
}
