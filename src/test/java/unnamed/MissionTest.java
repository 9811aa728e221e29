/*
 * Plays single missions through GameCanvas, setting fields and positions directly to stage each
 * case, then checks the world, unit states, score fields and painted pixels. play starts a mission
 * and is reused on the same canvas to start another, while calm and clearSky move or remove
 * enemies and ships. Positions are fixed point with 10000 units per pixel on a 132 by 176 screen,
 * as the (x - viewX) / 10000 conversions show. Collision.isOnScreen and Unit.directionTo are also
 * checked on their own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.has;
import static unnamed.TestDevice.paint;
import static unnamed.TestDevice.press;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Mission play through GameCanvas: the world, flying, guns, bombs, hits, the end and the pause. */
public class MissionTest {
    private GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = TestDevice.game();
    }

    /** Loads the plane card as the briefing does, sets the mission up from its row and plays it past the plane card and the title. */
    private void play(int mission) {
        game.missionIndex = mission;
        game.renderer.loadResources(45);
        game.startMission();
        press(game, -5);
        press(game, -5);
        assertEquals(GameCanvas.PLAYING, game.state);
    }

    /** Sends every enemy to the map's far corner, out of the fight for a while. */
    private void calm() {
        for (int i = 0; i < game.enemies.length; i++) {
            game.enemies[i].x = 0;
            game.enemies[i].y = 0;
        }
    }

    /** Takes every enemy and every ship out. */
    private void clearSky() {
        for (int i = 0; i < game.enemies.length; i++) {
            game.enemies[i].state = 3;
        }
        for (int i = 0; i < game.ships.length; i++) {
            game.ships[i].state = 3;
        }
    }

    @Test
    public void everyMissionSetsUpFromItsRowAndDraws() {
        for (int m = 1; m <= 10; m++) {
            // MISSIONS rows are read by index: 2 enemy count, 4 ship count, 5 night flag, 6 flak
            // guns (six when 1), 7 background layer, 8 bombs, 10 a colour to find on screen.
            int[] row = GameCanvas.MISSIONS[m - 1];
            play(m);
            assertEquals(row[2], game.enemies.length);
            assertEquals(row[4], game.renderer.shipCount);
            assertEquals(row[5] == 1, game.world.night);
            assertEquals(row[6] == 1 ? 6 : 0, game.world.flakGuns.length);
            assertEquals(row[7] == 1, game.backgroundLayer != null);
            assertEquals(row[8], game.world.bombCount);
            // bombRowMode is 0 when the mission has bombs and 1 otherwise.
            assertEquals(row[8] > 0 ? 0 : 1, game.bombRowMode);
            // Every mission starts with 20 health, and the world's first plane animation is the
            // renderer's enemy animation.
            assertTrue(game.world.planeAnims[0] == game.renderer.enemyAnim && game.health == 20);
            Image image = paint(game);
            assertTrue(has(image, 0x00FF00, 5, 151, 5, 20));
            // The row[10] colour is required only when neither row[5] nor row[7] is set.
            assertTrue(row[5] + row[7] > 0 || has(image, row[10], 20, 20, 90, 120));
        }
    }

    @Test
    public void arrowsFlyThePlayerAndTheCameraFollows() {
        play(6);
        calm();
        int x = game.player.x;
        int viewY = game.world.viewY;
        // The keys are pressed and never released, so they stay held across all 40 ticks.
        game.keyPressed(-1);
        game.keyPressed(-4);
        for (int i = 0; i < 40; i++) {
            game.tick();
        }
        // Direction 1 is up and to the right, as in directionTo's sector 1 below; the view follows
        // the player upwards.
        assertEquals(1, game.player.direction);
        assertTrue(game.player.x > x && game.world.viewY < viewY);
        // The camera keeps the player 66 pixels, half the 132-pixel width, right of the view's
        // left edge.
        assertEquals(game.player.x - 66 * 10000, game.world.viewX);
    }

    @Test
    public void firingHeatsTheGunsUntilTheyStopAt120() throws Exception {
        play(6);
        calm();
        game.heat = 0;
        // Fire is held, and the sleeps put 160 ms of real time between ticks.
        game.keyPressed(-5);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(160);
            game.tick();
            // Heat climbs 8 per tick, so 15 ticks reach 120.
            assertEquals(8 * (i + 1), game.heat);
        }
        Thread.sleep(160);
        game.tick();
        // At 120 firing stops and heat falls 2 per tick, 118 then 116, though fire is still held.
        assertEquals(118, game.heat);
        Thread.sleep(160);
        game.tick();
        assertEquals(116, game.heat);
    }

    @Test
    public void bombDestroysTheTankBelowAndLeavesACrater() throws Exception {
        play(3);
        calm();
        Ship tank = game.ships[0];
        tank.x = game.player.x;
        tank.y = game.player.y + 100000;
        // Key 48 is the '0' key code; it drops one bomb, leaving seven of mission 3's eight.
        press(game, 48);
        assertEquals(7, game.bombsLeft);
        assertTrue(game.bombAnimating);
        // the dropped bomb's icon plays in the slot after the seven left
        assertTrue(has(paint(game), 0x303030, 10 + 8 * 7 + 10, 10, 8, 12));
        Thread.sleep(1050);
        // About a second after the drop the bomb lands; the tank under it gets state 4, while the
        // second ship and the mission carry on.
        game.tick();
        assertEquals(4, tank.state);
        assertTrue(game.ships[1].state == 0 && game.state == GameCanvas.PLAYING);
        // The bomb's landing point in screen pixels, kept for the crater check.
        int sx = (game.world.bombDestX[0] - game.world.viewX) / 10000;
        int sy = (game.world.bombDestY[0] - game.world.viewY) / 10000;
        // past the explosion, with the plane gone on and without the night tint and the clouds, the
        // crater shows beside the tank
        game.currentTime += 2000;
        game.player.x += 400000;
        game.world.night = false;
        for (int i = 0; i < 40; i++) {
            game.world.cloudX[i] = -500;
            game.world.cloudShadowX[i] = -500;
        }
        assertTrue(has(paint(game), 0x3A2A1A, sx - 8, sy - 6, 2, 4));
    }

    @Test
    public void enemyBulletCostsHealthCountsAHitAndCracksTheGlass() {
        play(6);
        calm();
        Unit enemy = game.enemies[0];
        enemy.x = game.player.x;
        // The enemy sits 30 pixels below the player facing direction 0, straight up at it, so its
        // bullets reach the player within five ticks.
        enemy.y = game.player.y + 300000;
        enemy.direction = 0;
        for (int i = 0; i < 5; i++) {
            game.tick();
        }
        // One bullet costs one point of the 20 health.
        assertEquals(19, game.health);
        assertEquals(1, game.hitsTaken);
        assertTrue(game.player.glassBroken);
    }

    @Test
    public void missionIsWonWhenTargetsAreGoneAndLostOnTimeOrHealth() {
        play(1);
        for (int i = 0; i < game.enemies.length; i++) {
            game.enemies[i].state = 3;
        }
        game.tick();
        assertEquals(GameCanvas.PLAYING, game.state);
        clearSky();
        game.tick();
        assertEquals(GameCanvas.MISSION_OVER, game.state);
        assertTrue(game.missionWon);

        play(6);
        // Reaching the time limit loses the mission.
        game.elapsedTime = game.timeLimit;
        game.tick();
        assertTrue(game.missionLost && game.state == GameCanvas.MISSION_OVER);

        play(6);
        game.health = 0;
        game.tick();
        // Zero health loses it and puts the player in state 4.
        assertTrue(game.missionLost && game.player.state == 4);
    }

    @Test
    public void pauseFreezesTimeAndItsMenuResumesHelpsAndQuits() throws Exception {
        play(2);
        press(game, GameCanvas.LEFT_SOFT);
        assertEquals(GameCanvas.PAUSED, game.state);
        long time = game.currentTime;
        // While paused, the clock stays put though real time passes.
        Thread.sleep(20);
        game.tick();
        assertEquals(time, game.currentTime);
        paint(game);
        press(game, -5);
        assertEquals(GameCanvas.PLAYING, game.state);
        press(game, GameCanvas.LEFT_SOFT);
        // One -2 moves to help; after coming back the choice stays there, so one more -2 reaches
        // quit.
        press(game, -2);
        press(game, -5);
        assertEquals(GameCanvas.PAUSE_HELP, game.state);
        paint(game);
        press(game, GameCanvas.RIGHT_SOFT);
        press(game, -2);
        press(game, -5);
        assertEquals(GameCanvas.QUIT_CONFIRM, game.state);
        paint(game);
        // Declining returns to the pause menu with quit still chosen, so -5 asks again.
        press(game, GameCanvas.RIGHT_SOFT);
        assertEquals(GameCanvas.PAUSED, game.state);
        press(game, -5);
        game.summaryValue = 25000;
        // Confirming quits to the main menu, drops the world and enemies, and records 25000 above
        // the default 20000.
        press(game, GameCanvas.LEFT_SOFT);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
        assertTrue(game.world == null && game.enemies == null);
        assertEquals("25000", game.highScores[0][1]);
    }

    @Test
    public void isOnScreenShrinksOrWidensByTheMargin() {
        // (131, 175) is the last pixel of the 132 by 176 screen, and x 132 is past it.
        assertTrue(Collision.isOnScreen(131, 175, 0, 0, 0));
        assertFalse(Collision.isOnScreen(132, 10, 0, 0, 0));
        assertTrue(Collision.isOnScreen(150, 10, 1000000, 0, 0));
        // A margin of 10 shrinks the area, leaving x 5 outside; a margin of -1 widens it, so x -1
        // and y 176 count as on screen.
        assertFalse(Collision.isOnScreen(5, 88, 0, 0, 10));
        assertTrue(Collision.isOnScreen(-1, 176, 0, 0, -1));
    }

    @Test
    public void directionToFindsTheEightSectors() {
        Unit unit = new Unit(game, null, 0, 0, 0, 1);
        // Sector 0 is up and slightly right, and each next point turns clockwise by about 45
        // degrees, with y growing downward.
        int[][] points = { { 30, -100 }, { 90, -100 }, { 100, 35 }, { 100, 100 }, { -30, 100 }, { -90, 100 },
                { -100, -35 }, { -100, -100 } };
        for (int d = 0; d < 8; d++) {
            assertEquals(d, unit.directionTo(points[d][0] * 10000, points[d][1] * 10000));
        }
    }

    @Test
    public void markerPointsFromTheEdgeTowardsTheTarget() {
        play(1);
        clearSky();
        int sx = (game.player.x - game.world.viewX) / 10000;
        game.targetX = game.player.x;
        // A target 300 pixels straight above puts the marker at the top edge, over the player's
        // column.
        game.targetY = game.player.y - 3000000;
        assertTrue(has(paint(game), 0xEAC553, sx - 3, 10, 6, 4));
        // A target 300 pixels to the right puts it at the right edge, x 118 to 121, on the
        // player's row.
        game.targetX = game.player.x + 3000000;
        game.targetY = game.player.y;
        int sy = (game.player.y - game.world.viewY) / 10000;
        assertTrue(has(paint(game), 0xEAC553, 118, sy - 2, 4, 4));
    }
}
