package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A plane: the player or one enemy. Positions are fixed point (pixels x 10000) at the plane's
 * centre. States: 0 flying, 4 exploding, 3 gone.
 */
public final class Unit {

    // unit vectors of the eight directions, 0 up and clockwise, x 10000
    private static final int[] DX = { 0, 7071, 10000, 7071, 0, -7071, -10000, -7071 };
    /**
     * Positive y is down. 7071 is 10000 / sqrt(2), so diagonal steps are as long as straight ones.
     */
    private static final int[] DY = { -10000, -7071, 0, 7071, 10000, 7071, 0, -7071 };

    public int x;
    public int y;
    public int state = 0;
    public int direction;
    public int health;

    public boolean glassBroken = false;
    public int crackX;
    public int crackY;

    public long explodeStart;
    public long hitTime = -10000L;
    private long lastShot = -10000L;

    // bullets: position, step per tick and firing time (0 = free slot)
    private int[] shotX = new int[6];
    private int[] shotY = new int[6];
    private int[] shotDX = new int[6];
    private int[] shotDY = new int[6];
    private long[] shotTime = new long[6];

    private GameCanvas game;
    private Animation anim;

    public Unit(GameCanvas game, Animation anim, int x, int y, int direction, int health) {
        this.game = game;
        this.anim = anim;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.health = health;
    }

    /** Moves the plane speed pixels ahead in its direction. */
    public final void move(int speed) {
        // At x 10000 per pixel, this is speed pixels a tick.
        x += DX[direction] * speed;
        y += DY[direction] * speed;
    }

    /** Turns one step (45 degrees) towards the given direction, the shorter way round. */
    public final void turnTo(int target) {
        // Adding 8 keeps diff non-negative, since Java's % keeps the sign. Opposite (diff 4) turns
        // clockwise. Direction 1 towards 7: diff 6, so it turns to 0.
        int diff = (target - direction + 8) % 8;
        if (diff != 0) {
            direction = (direction + (diff <= 4 ? 1 : 7)) % 8;
        }
    }

    /**
     * Sector 0..7 (0 up, 1 up-right, 2 right ... 7 up-left) of the point seen from this plane.
     * The sectors are 45 degrees wide; 5/2 and 2/5 stand for tan(67.5) and tan(22.5).
     */
    public final int directionTo(int targetX, int targetY) {
        // The products below are in long so ay * 5 cannot overflow; the difference itself is still
        // taken in int.
        long dx = targetX - x;
        long dy = targetY - y;
        long ax = Math.abs(dx);
        long ay = Math.abs(dy);

        // Within 22.5 degrees of vertical: dx 1, dy -10 gives 0. A target at the plane's own
        // position falls through to 5.
        if (ax * 5 < ay * 2) {
            return dy < 0 ? 0 : 4;
        }
        if (ay * 5 < ax * 2) {
            return dx > 0 ? 2 : 6;
        }
        if (dx > 0) {
            return dy < 0 ? 1 : 3;
        }
        return dy < 0 ? 7 : 5;
    }

    /** Fires one bullet ahead when interval ms have passed since the last one. */
    public final boolean fire(long now, int interval) {
        // With now >= 0, lastShot starting at -10000 lets the first shot through for any interval
        // up to 10 seconds.
        if (now - lastShot < interval) {
            return false;
        }
        // At most six bullets fly at once. With every slot busy, nothing fires and lastShot stays,
        // so the next call may fire.
        for (int i = 0; i < shotTime.length; i++) {
            // 0 marks a free slot, so now must never be 0, or the new bullet would look free.
            if (shotTime[i] == 0) {
                shotX[i] = x;
                shotY[i] = y;
                // 7 pixels a tick, in the same x 10000 units.
                shotDX[i] = DX[direction] * 7;
                shotDY[i] = DY[direction] * 7;
                shotTime[i] = now;
                lastShot = now;
                return true;
            }
        }
        return false;
    }

    /** Moves the bullets; each one flies for 600 ms. */
    public final void updateShots(long now) {
        for (int i = 0; i < shotTime.length; i++) {
            if (shotTime[i] != 0) {
                shotX[i] += shotDX[i];
                shotY[i] += shotDY[i];
                // A bullet still moves in the tick it expires; it lasts while under 600 ms have
                // passed, plus that tick.
                if (now - shotTime[i] > 600) {
                    shotTime[i] = 0;
                }
            }
        }
    }

    /** True when a bullet is within radius pixels of the point; that bullet is spent. */
    public final boolean shotHits(int targetX, int targetY, int radius) {
        for (int i = 0; i < shotTime.length; i++) {
            // A square test on each axis in whole pixels. Division truncates, so a bullet up to
            // radius + 1 pixels away can count. One call spends at most one bullet.
            if (shotTime[i] != 0 && Math.abs(shotX[i] - targetX) / 10000 <= radius
                    && Math.abs(shotY[i] - targetY) / 10000 <= radius) {
                shotTime[i] = 0;
                return true;
            }
        }
        return false;
    }

    public final void explode(long now) {
        state = 4;
        explodeStart = now;
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        g.setClip(0, 0, 132, 176);
        anim.drawFrame(g, direction, (x - screenX) / 10000, (y - screenY) / 10000, 0);
    }

    /** Shadow, bullets and the spark of the last hit. */
    public final void drawEffects(Graphics g, Animation shadowAnim, Animation effectsAnim, Animation shotsAnim,
            Animation explodeAnim, int screenX, int screenY) {
        int px = (x - screenX) / 10000;
        int py = (y - screenY) / 10000;
        g.setClip(0, 0, 132, 176);
        shadowAnim.drawFrame(g, 0, px, py, 0);

        for (int i = 0; i < shotTime.length; i++) {
            if (shotTime[i] != 0) {
                // Bullets are drawn in screen pixels, like the plane.
                shotsAnim.drawFrame(g, 0, (shotX[i] - screenX) / 10000, (shotY[i] - screenY) / 10000, 0);
            }
        }
        effectsAnim.drawTimed(g, 0, game.currentTime - hitTime, px, py, false, 0);
    }

    public final void drawExplosion(Graphics g, Animation effectsAnim, Animation fireballAnim, Animation explodeAnim,
            int screenX, int screenY) {
        if (state == 4) {
            g.setClip(0, 0, 132, 176);
            fireballAnim.drawTimed(g, 0, game.currentTime - explodeStart, (x - screenX) / 10000, (y - screenY) / 10000,
                    false, 0);
        }
    }

    public final void release() {
        // After this, draw and the effect methods must not be called, since they read anim and
        // game.
        anim = null;
        game = null;
    }
}
