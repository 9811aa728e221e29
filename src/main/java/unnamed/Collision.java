package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mission world: map size, camera, clouds, bombs and flak. World coordinates are fixed point
 * (pixels x 10000); clouds are kept in pixels.
 */
public final class Collision {

    public int viewX;
    public int viewY;
    public int cameraX;
    public int cameraY;

    /**
     * 16 x 32 by 24 x 32 gives a map of 512 x 768 pixels.
     */
    public int mapCols = 16;
    public int mapRows = 24;
    public int tileWidth = 32;
    public int tileHeight = 32;

    public boolean night;
    public Animation[] planeAnims;
    // 1 once no target or enemy is left to point at
    public int targetLock = 0;

    public int[] cloudX = new int[40];
    public int[] cloudY = new int[40];
    public int[] cloudShadowX = new int[40];
    public int[] cloudShadowY = new int[40];
    public int[] cloudFrame = new int[40];

    // bombs: the arrays are allocated by ScreenRenderer stage 29
    public byte bombCount;
    public int[] bombX;
    public int[] bombY;
    public int[] bombDestX;
    public int[] bombDestY;
    public long[] bombStartTime;
    public long[] bombEndTime;
    public long[] bombFallTime;
    public long[] bombHitTime;
    public boolean[] bombActive;

    // flak: one gun per row ({x, y}), each with one burst at a time
    public int[][] flakGuns;
    public int[] flakX;
    public int[] flakY;
    public boolean[] flakActive;
    public long[] flakStart;

    public Collision(boolean night, int flakCount, Random random) {
        this.night = night;
        int width = mapCols * tileWidth;
        int height = mapRows * tileHeight;
        for (int i = 0; i < 40; i++) {
            cloudX[i] = random.nextInt(width);
            cloudY[i] = random.nextInt(height);
            cloudShadowX[i] = cloudX[i] + 20;
            cloudShadowY[i] = cloudY[i] + 30;
            // Clouds alternate between frames 0 and 1.
            cloudFrame[i] = i % 2;
        }

        flakGuns = new int[flakCount][2];
        flakX = new int[flakCount];
        flakY = new int[flakCount];
        flakActive = new boolean[flakCount];
        flakStart = new long[flakCount];
        for (int i = 0; i < flakCount; i++) {
            flakGuns[i][0] = random.nextInt(width) * 10000;
            // No gun is placed in the bottom 176 pixels, the screen height, which is where the
            // player starts.
            flakGuns[i][1] = random.nextInt(height - 176) * 10000;
        }
    }

    public final void resetBombs() {
        for (int i = 0; i < bombActive.length; i++) {
            bombActive[i] = false;
            bombHitTime[i] = 0;
        }
    }

    /** Centres the camera on the point, kept inside the map. */
    public final void follow(int x, int y) {
        // The view is kept in 0..(map - screen). With the 512-pixel map and the 132-pixel screen,
        // viewX stays in 0..3800000. A point at x = 40 pixels gives 40 - 66 < 0, which is clamped
        // to 0.
        viewX = Math.max(0, Math.min(x - 66 * 10000, (mapCols * tileWidth - 132) * 10000));
        viewY = Math.max(0, Math.min(y - 88 * 10000, (mapRows * tileHeight - 176) * 10000));
        cameraX = viewX;
        cameraY = viewY;
    }

    /** Drops the next bomb from (x, y); it falls for 1 s onto (destX, destY). */
    public final boolean dropBomb(int x, int y, int destX, int destY, long now) {
        if (bombCount <= 0) {
            return false;
        }
        for (int i = 0; i < bombActive.length; i++) {
            // A slot is free only when its bomb is neither falling nor lying as a crater. Craters
            // keep their slots until resetBombs clears bombHitTime.
            if (!bombActive[i] && bombHitTime[i] == 0) {
                bombX[i] = x;
                bombY[i] = y;
                bombDestX[i] = destX;
                bombDestY[i] = destY;
                bombStartTime[i] = now;
                // Every bomb falls for 1000 ms, whatever the distance.
                bombFallTime[i] = 1000;
                bombEndTime[i] = now + 1000;
                bombActive[i] = true;
                bombCount--;
                return true;
            }
        }
        return false;
    }

    /**
     * Lands the bombs whose fall is over: each leaves a crater and destroys the ground targets
     * within 16 pixels of it. Returns how many targets were destroyed.
     */
    public final int updateBombs(Ship[] ships, long now) {
        int destroyed = 0;
        for (int i = 0; i < bombActive.length; i++) {
            if (bombActive[i] && now >= bombEndTime[i]) {
                bombActive[i] = false;
                // A non-zero bombHitTime turns the slot into a crater, which drawGround shows from
                // then on.
                bombHitTime[i] = now;
                for (int s = 0; s < ships.length; s++) {
                    // 160000 is 16 pixels on each axis, so the area is a square. Only ships in
                    // state 0 that don't fly can be hit.
                    if (ships[s].state == 0 && !ships[s].flies() && Math.abs(ships[s].x - bombDestX[i]) <= 160000
                            && Math.abs(ships[s].y - bombDestY[i]) <= 160000) {
                        ships[s].explode(now);
                        destroyed++;
                    }
                }
            }
        }
        return destroyed;
    }

    /**
     * Fires each flak gun within 140 pixels of the player every 2.5 s: the burst opens up to 20
     * pixels from the player and lasts 450 ms. Returns the bursts that opened within 8 pixels.
     */
    public final int updateFlak(Unit player, long now, Random random) {
        int hits = 0;
        for (int i = 0; i < flakGuns.length; i++) {
            // A burst shows for 450 ms. The gun fires again only once 2500 ms have passed since
            // that burst started.
            if (flakActive[i] && now - flakStart[i] > 450) {
                flakActive[i] = false;
            }
            // 1400000 is 140 pixels on each axis, so the range is a square.
            if (!flakActive[i] && now - flakStart[i] > 2500 && Math.abs(flakGuns[i][0] - player.x) < 1400000
                    && Math.abs(flakGuns[i][1] - player.y) < 1400000) {
                // Each axis gets an offset of -20..20 pixels. A hit needs both within 8, which is
                // 17 * 17 of 41 * 41 outcomes, about 17%.
                int dx = random.nextInt(41) - 20;
                int dy = random.nextInt(41) - 20;
                flakX[i] = player.x + dx * 10000;
                flakY[i] = player.y + dy * 10000;
                flakActive[i] = true;
                flakStart[i] = now;
                if (Math.abs(dx) <= 8 && Math.abs(dy) <= 8) {
                    hits++;
                }
            }
        }
        return hits;
    }

    /** Craters and their explosions, then the falling bombs. */
    public final void drawGround(Graphics g, Ship[] ships, Image craterImage, Animation bombAnim, Animation explodeAnim,
            long now) {
        g.setClip(0, 0, 132, 176);
        for (int i = 0; i < bombActive.length; i++) {
            // Screen pixels of the destination.
            int px = (bombDestX[i] - viewX) / 10000;
            int py = (bombDestY[i] - viewY) / 10000;
            if (bombHitTime[i] != 0) {
                g.drawImage(craterImage, px, py, Graphics.HCENTER | Graphics.VCENTER);
                // The explosion is not looped, so it shows once after the hit and then only the
                // crater stays.
                explodeAnim.drawTimed(g, 0, now - bombHitTime[i], px, py, false, 0);
            } else if (bombActive[i]) {
                long t = now - bombStartTime[i];
                // The bomb moves from the drop point to the destination over bombFallTime ms. For
                // example, a delta of 500000 over 1000 ms gives 500 per ms, so at t = 400 the bomb
                // is 200000 (20 pixels) along.
                px = (int) (bombX[i] + (bombDestX[i] - bombX[i]) / bombFallTime[i] * t - viewX) / 10000;
                py = (int) (bombY[i] + (bombDestY[i] - bombY[i]) / bombFallTime[i] * t - viewY) / 10000;
                bombAnim.drawTimed(g, 0, t, px, py, true, 0);
            }
        }
    }

    /**
     * Whether the point (pixels) is on the screen seen from the view (fixed point); a positive
     * margin shrinks the screen rectangle, a negative one widens it.
     */
    public static boolean isOnScreen(int px, int py, int viewX, int viewY, int margin) {
        // With margin 10, sx passes for 10..121 and sy for 10..165.
        int sx = px - viewX / 10000;
        int sy = py - viewY / 10000;
        return sx >= margin && sx < 132 - margin && sy >= margin && sy < 176 - margin;
    }
}
