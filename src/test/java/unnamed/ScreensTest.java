/*
 * Boots a game and walks the start-up and menu screens with key presses, checking GameCanvas
 * state, renderer fields and painted pixels. Each test starts on the splash, and toMenu passes it,
 * answers the sound question with the given soft key and leaves the title. On the main menu -4
 * moves to the next entry and -5 picks it: as the press counts show, new game is first, then
 * Continue, Options, High scores, Help, About and Exit. In Options, -2 moves to the next entry.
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

/** The start-up and menu screens, reached by keys through GameCanvas and ScreenRenderer. */
public class ScreensTest {
    private GameCanvas game;

    @Before
    public void boot() throws Exception {
        game = TestDevice.game();
    }

    /** Leaves the splash, answers the sound question and leaves the title. */
    private void toMenu(int soundKey) {
        press(game, -5);
        press(game, soundKey);
        press(game, -5);
    }

    @Test
    public void bootLoadsTextsAndMenuStagesThenSplash() {
        assertEquals(GameCanvas.SPLASH, game.state);
        assertTrue(game.renderer.fontMenu != null && game.renderer.fontDiary != null);
        // The splash paints white in the top left corner, and the loading screen draws in
        // 0xFFB500.
        assertTrue(has(paint(game), 0xFFFFFF, 0, 0, 10, 10));
        game.state = GameCanvas.LOADING;
        assertTrue(has(paint(game), 0xFFB500, 20, 80, 90, 16));
    }

    @Test
    public void splashEndsAfterTwoSeconds() {
        // Moving the state's start 2.1 s back lets one tick end the splash.
        game.stateStart -= 2100;
        game.tick();
        assertEquals(GameCanvas.SOUND_QUESTION, game.state);
        assertTrue(has(paint(game), 0xFFFFFF, 20, 70, 90, 40));
    }

    @Test
    public void soundQuestionSetsSoundAndTitleCracksAppearInTurn() {
        press(game, -5);
        // LEFT_SOFT answers yes and turns sound on.
        press(game, GameCanvas.LEFT_SOFT);
        assertTrue(game.soundOn);
        assertEquals(GameCanvas.TITLE, game.state);
        // After 0.8 s only the first crack is placed; after 2.2 s in all, the third one is too.
        game.stateStart -= 800;
        game.tick();
        assertTrue(game.crack1X != -1 && game.crack2X == -1);
        game.stateStart -= 1400;
        game.tick();
        assertTrue(game.crack3X != -1);
        paint(game);
        // With sound on, leaving the title starts the menu song.
        press(game, -3);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
        assertEquals(game.renderer.menuSongId, game.currentSong);
    }

    @Test
    public void continueIsDisabledUntilAMissionIsSaved() {
        toMenu(GameCanvas.RIGHT_SOFT);
        // Answering no leaves no song playing.
        assertEquals(-1, game.currentSong);
        press(game, -4);
        Image image = paint(game);
        // Continue is drawn in the disabled colour, not the highlight, and choosing it stays on
        // the menu.
        assertFalse(has(image, 0xFFB500, 20, 87, 92, 14));
        assertTrue(has(image, 0xC3AA7E, 20, 87, 92, 14));
        press(game, -5);
        assertEquals(GameCanvas.MAIN_MENU, game.state);

        // After the field is set, opening and leaving high scores enables Continue; one -4 then
        // reaches it, and LEFT_SOFT opens mission 3's photo directly.
        game.savedMission = 3;
        press(game, -4);
        press(game, -4);
        press(game, -5);
        press(game, -5);
        press(game, -4);
        assertFalse(game.optionDisabled[1]);
        press(game, GameCanvas.LEFT_SOFT);
        assertEquals(GameCanvas.PHOTO, game.state);
        assertEquals(3, game.missionIndex);
    }

    @Test
    public void optionsFlipSoundAndVibrationAndOpenHelp() {
        toMenu(GameCanvas.RIGHT_SOFT);
        press(game, -4);
        press(game, -4);
        press(game, -5);
        assertEquals(GameCanvas.OPTIONS, game.state);
        // Entering Options sets the text scroll speed to 9.
        assertEquals(9, game.renderer.scrollSpeed);
        press(game, -5);
        assertTrue(game.soundOn);
        // Each flip relabels its entry: texts[25] for sound, texts[5] for vibration.
        assertEquals(game.renderer.texts[25], game.renderer.menuOptions[0]);
        press(game, -2);
        press(game, -5);
        assertTrue(game.vibrationOn);
        assertEquals(game.renderer.texts[5], game.renderer.menuOptions[1]);
        press(game, -2);
        press(game, -5);
        assertEquals(GameCanvas.HELP, game.state);
        // RIGHT_SOFT leaves Help back to Options, and the fourth entry returns to the main menu.
        press(game, GameCanvas.RIGHT_SOFT);
        assertEquals(GameCanvas.OPTIONS, game.state);
        paint(game);
        press(game, -2);
        press(game, -5);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
    }

    @Test
    public void helpAndAboutScrollTheirTextsAndGoBack() {
        toMenu(GameCanvas.RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            press(game, -4);
        }
        press(game, -5);
        assertEquals(GameCanvas.HELP, game.state);
        int scroll = game.textScroll;
        assertTrue(has(paint(game), 0xFFB500, 30, 0, 70, 24));
        // Each paint of Help advances textScroll by one.
        assertEquals(scroll + 1, game.textScroll);
        press(game, GameCanvas.RIGHT_SOFT);
        // Back on the menu the choice is still on Help, so one -4 reaches About.
        press(game, -4);
        press(game, -5);
        assertEquals(GameCanvas.ABOUT, game.state);
        paint(game);
        assertTrue(game.renderer.texts[92].indexOf("LQSMS6001") > 0);
        press(game, GameCanvas.RIGHT_SOFT);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
    }

    @Test
    public void highScoresShowTheStoreOrDefaults() throws Exception {
        assertEquals("20000", game.highScores[0][1]);
        // addHighScore writes to the record store, and a new canvas reads it back.
        game.addHighScore(45000);
        game = new GameCanvas(new GameMIDlet());
        game.tick();
        assertEquals("45000", game.highScores[0][1]);
        // 45000 goes first and the defaults move down one place, so the second, 15000, becomes
        // third.
        assertEquals("15000", game.highScores[2][1]);
        toMenu(GameCanvas.RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            press(game, -4);
        }
        press(game, -5);
        assertEquals(GameCanvas.HIGH_SCORES, game.state);
        assertTrue(has(paint(game), 0x000000, 8, 60, 116, 100));
        press(game, -5);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() {
        toMenu(GameCanvas.RIGHT_SOFT);
        for (int i = 0; i < 6; i++) {
            press(game, -4);
        }
        press(game, -5);
        assertEquals(GameCanvas.EXIT, game.state);
        paint(game);
        // After -4, LEFT_SOFT returns to the menu; without it, LEFT_SOFT ends the MIDlet below.
        press(game, -4);
        press(game, GameCanvas.LEFT_SOFT);
        assertEquals(GameCanvas.MAIN_MENU, game.state);
        for (int i = 0; i < 6; i++) {
            press(game, -4);
        }
        press(game, -5);
        press(game, GameCanvas.LEFT_SOFT);
        // Confirming calls destroyApp, which the test MIDlet records.
        assertTrue(TestDevice.destroyed);
    }
}
