package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A big target or a friendly: kind 0 tank, 1 train, 2 boat, 3 Do17 bomber, 4 big airship,
 * 5 small airship, 20 B17 and 30 C47 (friendlies). It moves up (direction 0) or down (2); ground
 * kinds turn round at the map's ends, flying kinds wrap. States: 0 alive, 4 exploding, 3 gone.
 */
public final class Ship {

    public int x;
    public int y;
    public int kind;
    public int direction;
    public int state = 0;
    public int health;
    public long explodeStart;
    public long hitTime = -10000L;

    private GameCanvas game;

    public Ship(GameCanvas game, int kind, int x, int y, int direction, int health) {
        this.game = game;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.health = health;
    }

    /** Kinds 0, 1 and 2 are on the ground (bombed); the others fly (shot down). */
    public final boolean flies() {
        return kind > 2;
    }

    /** Moves speed/2 pixels a tick inside a map mapHeight pixels tall. */
    public final void move(int speed, int mapHeight) {
        // y is pixels x 10000, so 5000 * speed is speed / 2 pixels: speed 4 moves 2 pixels a tick.
        y += (direction == 0 ? -5000 : 5000) * speed;
        // Past either end, flying kinds jump to the other end. Ground kinds keep the overshoot for
        // this tick and reverse, since 2 - direction swaps 0 and 2.
        if (y < 0 || y > mapHeight * 10000) {
            if (flies()) {
                y = y < 0 ? mapHeight * 10000 : 0;
            } else {
                direction = 2 - direction;
            }
        }
    }

    public final void explode(long now) {
        state = 4;
        explodeStart = now;
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        ScreenRenderer r = game.renderer;
        int px = (x - screenX) / 10000;
        int py = (y - screenY) / 10000;
        // The clip is reset to the whole 132 x 176 screen, so a clip left by an earlier draw has
        // no effect.
        g.setClip(0, 0, 132, 176);
        if (kind == 0) {
            // a tank going down is the upward frame turned round
            r.tankAnim.drawFrame(g, 0, px, py, direction == 2 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE);
        } else if (kind == 1) {
            r.trainAnim.drawFrame(g, 0, px, py, direction == 2 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE);
        } else {
            // Any kind not named here, 30 included, draws as the C47.
            Image image = kind == 2 ? r.lanchaImage : kind == 3 ? r.do17Image : kind == 4 ? r.dirigibleBigImage
                    : kind == 5 ? r.dirigibleSmallImage : kind == 20 ? r.b17Image : r.c47Image;
            g.drawImage(image, px, py, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Flying kinds cast the bomber shadow below them; a hit shows a spark. */
    public final void drawShadow(Graphics g, Image shadowImage, Animation effectsAnim, Animation explodeAnim, int screenX,
            int screenY) {
        int px = (x - screenX) / 10000;
        int py = (y - screenY) / 10000;
        g.setClip(0, 0, 132, 176);
        if (flies()) {
            g.drawImage(shadowImage, px + 12, py + 16, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The spark's time counts from the last hit; hitTime starts at -10000, so before any hit
        // that time is far from zero.
        effectsAnim.drawTimed(g, 0, game.currentTime - hitTime, px, py, false, 0);
    }

    public final void drawExplosion(Graphics g, Animation effectsAnim, Animation explodeAnim, int screenX, int screenY) {
        if (state == 4) {
            g.setClip(0, 0, 132, 176);
            // The explosion's time counts from explodeStart, set by explode.
            explodeAnim.drawTimed(g, 0, game.currentTime - explodeStart, (x - screenX) / 10000, (y - screenY) / 10000,
                    false, 0);
        }
    }

    public final void release() {
        // After this, draw and drawShadow must not be called, since they read game.
        game = null;
    }
}
