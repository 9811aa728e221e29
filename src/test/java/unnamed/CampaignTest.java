/*
 * Drives GameCanvas through a campaign by key presses, ticks and paints: new game through diary,
 * photo and briefing, take-off, mission end, score sheet and the next photo, up to the last
 * mission's summary, closing diary and high score. The helpers chain in order: boot reaches the
 * main menu, continueAt or three -5 presses reach the briefing, takeOff reaches play, and finish
 * reaches the score sheet. Tests set GameCanvas and renderer fields directly to force outcomes,
 * such as a cleared sky or zero health. They also read them back to check saved progress on a new
 * canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TestDevice.paint;
import static unnamed.TestDevice.press;

import org.junit.Before;
import org.junit.Test;

/** The campaign from New game through briefing, mission end and score sheet to the summary. */
public class CampaignTest {
    private GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = TestDevice.game();
        toMenu();
    }

    /** Leaves the splash, answers no to sound and leaves the title. */
    private void toMenu() {
        press(game, -5);
        press(game, GameCanvas.RIGHT_SOFT);
        press(game, -5);
    }

    /** Saves the mission, lets the menu see it (through high scores) and continues to its briefing. */
    private void continueAt(int mission) {
        game.savedMission = mission;
        for (int i = 0; i < 3; i++) {
            press(game, -4);
        }
        press(game, -5);
        press(game, -5);
        // Back on the menu, one -4 press reaches Continue, which opens the photo; the last -5
        // leaves the photo for the briefing.
        press(game, -4);
        press(game, -5);
        press(game, -5);
    }

    /** Takes off from the briefing's option list and skips the plane card and the title. */
    private void takeOff() {
        // From the option list two -4 presses and -5 take off; the first test shows that one -2
        // from that place selects help instead.
        press(game, -4);
        press(game, -4);
        press(game, -5);
        assertEquals(GameCanvas.MISSION_CARD, game.state);
        // Each screen is painted once before it is left, so its drawing code runs in the test.
        paint(game);
        press(game, -5);
        paint(game);
        press(game, -5);
        assertEquals(GameCanvas.PLAYING, game.state);
    }

    /** Ends the playing mission, won or lost, and goes on to its score sheet. */
    private void finish(boolean win) {
        if (win) {
            for (int i = 0; i < game.ships.length; i++) {
                // State 3 takes a unit out; with every ship and enemy out the next tick ends the
                // mission as won.
                game.ships[i].state = 3;
            }
            for (int i = 0; i < game.enemies.length; i++) {
                game.enemies[i].state = 3;
            }
        } else {
            game.health = 0;
        }
        game.tick();
        assertEquals(GameCanvas.MISSION_OVER, game.state);
        paint(game);
        // Moving the state's start 2.1 s back lets the next tick act as if that time had passed on
        // the mission-over screen.
        game.stateStart -= 2100;
        game.tick();
        assertEquals(GameCanvas.RESULT, game.state);
        // By the result screen the world and player are released and the small font is loaded.
        assertTrue(game.world == null && game.player == null && game.renderer.fontSmall != null);
        paint(game);
        press(game, -5);
        assertEquals(GameCanvas.SCORE_SHEET, game.state);
        paint(game);
    }

    @Test
    public void newGameGoesThroughDiaryAndPhotoToTheBriefing() {
        press(game, -5);
        assertEquals(GameCanvas.DIARY, game.state);
        assertEquals(1, game.missionIndex);
        paint(game);
        press(game, -5);
        assertEquals(GameCanvas.PHOTO, game.state);
        assertEquals(1, game.renderer.photoIndex);
        paint(game);
        press(game, -5);
        assertEquals(GameCanvas.BRIEFING, game.state);
        // Both briefing text sources are set on entry; once typingDone is set, one paint brings
        // the typed text up to source 1.
        assertEquals(game.renderer.texts[31], game.renderer.typingSource1);
        assertEquals(game.renderer.texts[47], game.renderer.typingSource2);
        game.renderer.typingDone = true;
        paint(game);
        assertEquals(game.renderer.texts[31], game.renderer.typedText1);
        press(game, -4);
        paint(game);
        press(game, -4);
        paint(game);
        assertTrue(game.renderer.optionBarWidth > game.renderer.fontDiary.stringWidth("> Take off <".toCharArray()));
        // -2 moves the choice back one entry, from take-off to help, which opens on tab 2.
        press(game, -2);
        press(game, -5);
        assertEquals(GameCanvas.BRIEFING_HELP, game.state);
        assertEquals(2, game.currentTab);
        paint(game);
        press(game, GameCanvas.RIGHT_SOFT);
        // Two -3 presses from the briefing clear its typed text and typing flag.
        press(game, -3);
        press(game, -3);
        assertEquals(null, game.renderer.typedText1);
        assertFalse(game.renderer.typingDone);
    }

    @Test
    public void photoAndMissionTitleTypeToTheEndWithoutASoundPlayer() {
        press(game, -5);
        press(game, -5);
        SoundPlayer sound = game.renderer.soundPlayer;
        // With the sound player removed, typing must still reach the end of the photo's text.
        game.renderer.soundPlayer = null;
        typeOut(30);
        assertEquals(game.renderer.texts[31], game.renderer.typedText1);
        game.renderer.soundPlayer = sound;
        press(game, -5);
        press(game, -4);
        press(game, -4);
        press(game, -5);
        // From the briefing two -4 presses and -5 reach the plane card, and -5 then the mission
        // title.
        press(game, -5);
        assertEquals(GameCanvas.MISSION_TITLE, game.state);
        game.renderer.soundPlayer = null;
        typeOut(60);
        assertTrue(game.renderer.typingDone);
    }

    /**
     * Paints with the clock one second on each time. Typing keeps its own clock, left ahead of the
     * tick's by the last typed screen, so the next one first waits as many paints as that took.
     */
    private void typeOut(int paints) {
        for (int i = 0; i < paints; i++) {
            game.currentTime += 1000;
            paint(game);
        }
    }

    @Test
    public void wonMissionAddsItsScoreAndSavesTheNextForContinue() {
        press(game, -5);
        press(game, -5);
        press(game, -5);
        takeOff();
        // Three planes shot down raise the score; finalScore must equal score() as computed at
        // mission end.
        game.shotDownCount = 3;
        finish(true);
        assertTrue(game.missionWon);
        assertEquals(game.score(), game.finalScore);
        press(game, -5);
        assertEquals(GameCanvas.PHOTO, game.state);
        // Winning mission 1 moves on to mission 2's photo, and the running total starts at that
        // mission's score.
        assertEquals(2, game.missionIndex);
        assertEquals(game.finalScore, game.summaryValue);

        int total = game.summaryValue;
        // A new canvas on a plain GameMIDlet reads the record store this game wrote, since only
        // TestDevice.game deletes it; Continue, one -4 away, then reopens mission 2 with the same
        // total.
        game = new GameCanvas(new GameMIDlet());
        game.tick();
        toMenu();
        press(game, -4);
        press(game, -5);
        assertEquals(GameCanvas.PHOTO, game.state);
        assertEquals(2, game.missionIndex);
        assertEquals(total, game.summaryValue);
    }

    @Test
    public void lostMissionCountsALossAndRetriesIt() {
        continueAt(4);
        takeOff();
        finish(false);
        assertTrue(game.missionLost && game.player == null);
        // A loss scores 50 per bomb left plus the 150 no-hit bonus: six bombs give 300 + 150 =
        // 450.
        assertEquals(50 * 6 + 150, game.finalScore);
        press(game, -5);
        assertEquals(GameCanvas.PHOTO, game.state);
        assertEquals(4, game.missionIndex);
        // A lost mission is retried: the photo shows mission 4 again and lossCount counts the
        // loss.
        assertEquals(1, game.lossCount);
    }

    @Test
    public void lastMissionEndsInSummaryDiaryAndHighScore() {
        continueAt(10);
        takeOff();
        game.summaryValue = 30000;
        finish(true);
        // the tallest sheet (won without a hit) still shows the mission score on the screen
        assertTrue(TestDevice.has(paint(game), 0xFFB500, 40, 100, 52, 76));
        press(game, -5);
        assertEquals(GameCanvas.SUMMARY, game.state);
        // The summary adds the last mission's score to the carried 30000.
        assertEquals(30000 + game.finalScore, game.summaryValue);
        // the whole medal shows below the score text
        assertTrue(TestDevice.has(paint(game), 0xD0A020, 50, 120, 32, 8));
        press(game, -5);
        assertEquals(GameCanvas.CLOSING_DIARY, game.state);
        paint(game);
        press(game, -5);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
        // The campaign total becomes the top high score, pushing the default 20000 to second, and
        // Continue is disabled again.
        assertEquals(String.valueOf(game.summaryValue), game.highScores[0][1]);
        assertEquals("20000", game.highScores[1][1]);
        assertTrue(game.optionDisabled[1]);
    }

    @Test
    public void scoreAddsTimeAndMissionBonusesOnlyWhenEarned() {
        game.missionIndex = 4;
        game.shotDownCount = 2;
        game.bombsLeft = 3;
        game.timeLimit = 240000;
        game.elapsedTime = 60500;
        game.missionWon = true;
        // Breakdown: 2 shot down give 200, 3 bombs left 150, the time bonus is 3000 less 12 per
        // second with 60500 ms counted as 60 s, then 150 for winning and 150 for taking no hits.
        assertEquals(200 + 150 + 3000 - 12 * 60 + 150 + 150, game.score());
        game.hitsTaken = 1;
        // One hit drops the no-hit 150.
        assertEquals(200 + 150 + 3000 - 12 * 60 + 150, game.score());
        game.missionWon = false;
        // A loss keeps only the kill and bomb points.
        assertEquals(350, game.score());
        game.hitsTaken = 0;
        // Without hits, a lost mission 4 still earns the 150.
        assertEquals(500, game.score());
        game.missionIndex = 5;
        // On mission 5 the same figures give no no-hit bonus, so that bonus depends on the
        // mission.
        assertEquals(350, game.score());
    }
}
