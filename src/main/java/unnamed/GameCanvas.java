/*
 * Runs the whole game as a state machine on one thread: run calls tick about every 50 ms, and tick
 * hands the one key stored since the last tick to handleKey, then lets update advance timed
 * transitions and mission rules, and paints through the switch in paint. Assets are loaded and
 * freed through stages, which runs ScreenRenderer's numbered load and release stages while the
 * state reads LOADING, so every caller must set a new state afterwards. During a mission, play
 * moves the player, enemies and ships, takes bomb and flak results from the Collision world and
 * ends the mission on death, no target left or the time limit. Campaign progress and the five high
 * scores live in one record, read once by the constructor and rewritten by save.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: every screen is a state; the thread ticks about every 50 ms, handles the last key
 * pressed, updates the state and paints it through ScreenRenderer.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // states; ScreenRenderer tests DIARY, PAUSED and MISSION_OVER
    static final int LOADING = 0;
    static final int SPLASH = 1;
    static final int SOUND_QUESTION = 2;
    static final int TITLE = 3;
    static final int MAIN_MENU = 4;
    static final int OPTIONS = 5;
    static final int HELP = 6;
    static final int ABOUT = 7;
    static final int HIGH_SCORES = 8;
    static final int EXIT = 9;
    static final int DIARY = 10;
    static final int PHOTO = 11;
    static final int BRIEFING = 12;
    static final int BRIEFING_HELP = 13;
    static final int MISSION_CARD = 14;
    static final int MISSION_TITLE = 15;
    /**
     * PAUSED, PAUSE_HELP and QUIT_CONFIRM are the states in which tick stops refreshing
     * currentTime, so mission time and timed drawing freeze there.
     */
    static final int PAUSED = 16;
    static final int PLAYING = 17;
    static final int PAUSE_HELP = 18;
    static final int QUIT_CONFIRM = 19;
    static final int RESULT = 20;
    static final int SCORE_SHEET = 21;
    static final int SUMMARY = 22;
    static final int CLOSING_DIARY = 23;
    static final int MISSION_OVER = 24;

    /**
     * Raw key codes of the soft keys, compared directly in handleKey; action maps both to game
     * action 0, so they only set bit 0 of heldKeys and never read as a direction or FIRE.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /**
     * One row a mission: player plane stage, enemy plane stage, enemies, target kind (Ship.kind,
     * -1 none), targets, night, flak, sea, bombs, time limit in seconds, ground colour.
     */
    static final int[][] MISSIONS = {
            { 48, 47, 3, 3, 4, 0, 0, 0, 0, 180, 0x5A7A3A },
            { 47, 48, 3, 5, 5, 0, 0, 0, 0, 180, 0x6A8A4A },
            { 48, 47, 2, 0, 4, 1, 1, 0, 8, 240, 0x3A4A2A },
            { 47, 48, 3, 1, 2, 0, 1, 0, 6, 240, 0x7A8A5A },
            { 50, 49, 3, 2, 4, 0, 0, 1, 8, 240, 0x2050A0 },
            { 49, 50, 6, -1, 0, 0, 0, 0, 0, 180, 0x6A8A3A },
            { 49, 50, 5, 20, 3, 0, 0, 0, 0, 180, 0x5A7A3A },
            { 50, 49, 3, 2, 5, 1, 0, 1, 10, 240, 0x103060 },
            { 48, 47, 5, 30, 3, 0, 1, 0, 0, 180, 0x6A7A4A },
            { 49, 47, 4, 4, 3, 0, 0, 0, 0, 240, 0x5A7A3A } };

    // the stages each mission loads after its planes: enemy plane, targets, night, flak
    private static final int[][] MISSION_STAGES = {
            { 53, 54, 57 }, { 53, 55, 57 }, { 53, 63, 58, 59, 62 }, { 53, 64, 62 }, { 53, 12 },
            { 53 }, { 53, 51, 57 }, { 53, 12, 59 }, { 53, 52, 57, 62 }, { 53, 55, 57 } };

    /**
     * Stages freed when a mission ends or is quit, before the result screen or the main menu takes
     * over.
     */
    private static final int[] MISSION_RELEASE = { 2, 3, 1, 5, 6, 12, 25, 26, 28, 29, 30, 41, 44, 45, 47, 48, 49, 50,
            51, 52, 53, 54, 55, 57, 58, 59, 62, 63, 64 };

    // player direction from the arrows held, indexed by (dy + 1) * 3 + dx + 1
    private static final int[] DIRECTIONS = { 7, 0, 1, 6, 0, 2, 5, 4, 3 };

    public ScreenRenderer renderer;
    private GameMIDlet midlet;
    /**
     * Written by start and stop and read by the loop thread; stop only clears it, so the loop
     * finishes its current tick before ending.
     */
    private volatile boolean running = false;
    private Random random = new Random();

    public int state = LOADING;
    /**
     * The currentTime of the last setState; update measures every state timeout from it, and
     * because the clock is frozen in the pause states those timeouts do not run on there.
     */
    long stateStart;
    /**
     * Refreshed once a tick, so every rule and drawing in one tick sees the same time.
     */
    public long currentTime = System.currentTimeMillis();
    /**
     * Only the latest press between two ticks is kept, because keyPressed overwrites it.
     */
    private int pendingKey = 0;
    /**
     * One bit per game action currently held, set as 1 << action; holding UP (1) and FIRE (8)
     * gives 2 + 256 = 258.
     */
    private int heldKeys = 0;
    /**
     * Replaced by stages with a bar sized for that call's release and load lists.
     */
    public ProgressBar progressBar = new ProgressBar(1);

    public int optionCount;
    public int selectedOption;
    /**
     * Sized for the seven main-menu entries; only entry 1, which resumes the saved mission, is
     * ever disabled.
     */
    public boolean[] optionDisabled = new boolean[7];
    public boolean soundOn = false;
    public boolean vibrationOn = false;
    public int textScroll = 0;
    public int currentTab = 0;
    /**
     * 150 for the pause help popup, 90 for the quit confirmation.
     */
    public int popupHeight = 150;
    private int helpReturn;
    /**
     * Briefing page 0 to 2; page 2 carries the three-entry menu built by setPhase.
     */
    private byte phase;

    /**
     * -1 when nothing plays; song compares against it to avoid restarting the song already
     * playing.
     */
    public int currentSong = -1;
    public boolean stopSongAfterText = false;
    /**
     * Counts up forever; taken modulo 3 to rotate the three in-mission songs.
     */
    private int songTurn = 0;

    /**
     * -1 until the title screen's timers in update set each crack.
     */
    public int crack1X = -1;
    public int crack1Y = -1;
    public int crack2X = -1;
    public int crack2Y = -1;
    public int crack3X = -1;
    public int crack3Y = -1;

    /**
     * Counts from 1: MISSIONS row missionIndex - 1, title text 30 + missionIndex, orders text 46 +
     * missionIndex.
     */
    public int missionIndex = 1;
    public int lossCount = 0;
    /**
     * Campaign total: the finalScore of each won mission is added in nextMission.
     */
    public int summaryValue = 0;
    public Picture summaryIcon;
    /**
     * 0 means no campaign to resume, which disables main-menu entry 1; after mission 10 it is set
     * back to 0.
     */
    int savedMission = 0;
    int savedTotal = 0;
    /**
     * Best first, each row a date and a score kept as a decimal string that addHighScore parses to
     * compare.
     */
    public String[][] highScores = { { "01/09/39", "20000" }, { "10/07/40", "15000" }, { "07/12/41", "10000" },
            { "04/06/42", "5000" }, { "06/06/44", "1000" } };

    /**
     * Exists only between startMission and the end or quit of the mission, where it is set to
     * null.
     */
    public Collision world;
    public Unit player;
    public Unit[] enemies;
    public Ship[] ships;
    public BackgroundLayer backgroundLayer;
    /**
     * The MISSIONS row in play; paintWorld takes the ground colour from index 10.
     */
    private int[] mission;
    /**
     * Time of the previous play tick, so each tick adds only the time since then to elapsedTime.
     */
    private long lastTick;
    /**
     * Play ticks counted since launch; enemies turn only on every sixth.
     */
    private int ticks;

    /**
     * 20 at the start of a mission; reaching 0 loses it.
     */
    public int health;
    /**
     * Gun heat from 0 to 120.
     */
    public int heat;
    /**
     * Latched when heat reaches 120 and cleared only once heat is back to 0, blocking fire in
     * between.
     */
    private boolean overheated;
    public int shotDownCount;
    public int bombsLeft;
    public int hitsTaken;
    public boolean missionWon;
    public boolean missionLost;
    /**
     * In ms, from the row's seconds.
     */
    public long timeLimit;
    public long elapsedTime;
    public int finalScore;
    public int targetX;
    public int targetY;
    public boolean showHud;
    public boolean bombAnimating;
    public long bombAnimStart;
    /**
     * 0 when the mission carries bombs, 1 otherwise; key 0 drops a bomb only in mode 0.
     */
    public byte bombRowMode;

    /**
     * The renderer is built before its sound player and texts are set, and the saved record is
     * read last, so loaded values win over the field defaults.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new ScreenRenderer(this);
        renderer.soundPlayer = new SoundPlayer();
        renderer.animMax = Integer.MAX_VALUE;
        renderer.loadTexts();
        loadSaved();
    }

    /**
     * The flag keeps a second call from starting a second loop thread while one runs.
     */
    public void start() {
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void stop() {
        running = false;
    }

    /**
     * Paces ticks at 50 ms: a 20 ms tick sleeps 30 ms, and a tick of 50 ms or more is followed at
     * once by the next.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // tick again
                }
            }
        }
    }

    /** One step of the game: the clock (frozen while paused), the last key, the state, a paint. */
    public void tick() {
        // The clock stands still while paused, so elapsedTime and animations do not advance.
        if (state != PAUSED && state != PAUSE_HELP && state != QUIT_CONFIRM) {
            currentTime = System.currentTimeMillis();
        }
        // Read and cleared together, so each stored press is handled in one tick only.
        int key = pendingKey;
        pendingKey = 0;
        if (key != 0) {
            // The action is worked out here once and passed along, so soft keys reach handleKey as
            // action 0.
            handleKey(key, action(key));
        }
        update();
        // serviceRepaints blocks until paint has run, so painting never overlaps the next update.
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
        // keyReleased clears the same bit, so the mask tracks the keys currently down.
        heldKeys |= 1 << action(keyCode);
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~(1 << action(keyCode));
    }

    /**
     * Soft keys map to 0 because getGameAction may map them to a real action on some phones.
     */
    private int action(int keyCode) {
        return keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT ? 0 : getGameAction(keyCode);
    }

    private int held(int action) {
        // Returns 0 or 1, so play can subtract two results to get -1, 0 or 1.
        return heldKeys >> action & 1;
    }

    public void vibrate() {
        Display.getDisplay(midlet).vibrate(300);
    }

    /**
     * Every state change that needs a timeout goes through here so stateStart follows the clock.
     */
    private void setState(int newState) {
        state = newState;
        stateStart = currentTime;
    }

    /** Runs load and release stages on this thread with the loading screen in front. */
    private void stages(int[] release, int[] load) {
        // Set directly, without setState, so stateStart is untouched; the caller must leave
        // LOADING afterwards or update would run the boot stages again.
        state = LOADING;
        // Sized for both lists, though this loop advances it only for the releases.
        progressBar = new ProgressBar(release.length + load.length);
        for (int i = 0; i < release.length; i++) {
            renderer.releaseResources(release[i]);
            progressBar.advance();
        }
        for (int i = 0; i < load.length; i++) {
            renderer.loadResources(load[i]);
        }
    }

    /**
     * Does nothing when the song is already current; with sound off it still stops the current
     * song and leaves currentSong at -1.
     */
    private void song(int id, int loops) {
        if (id != currentSong) {
            stopSong();
            if (soundOn) {
                renderer.soundPlayer.play(id, loops);
                currentSong = id;
            }
        }
    }

    private void stopSong() {
        renderer.soundPlayer.stop(currentSong);
        currentSong = -1;
    }

    private String title() {
        // Mission 1 reads texts[31].
        return renderer.texts[30 + missionIndex];
    }

    private String orders() {
        // Mission 1 reads texts[47].
        return renderer.texts[46 + missionIndex];
    }

    private void handleKey(int key, int action) {
        boolean leftSoft = key == LEFT_SOFT;
        boolean rightSoft = key == RIGHT_SOFT;
        switch (state) {
            case SPLASH:
                setState(SOUND_QUESTION);
                break;

            case SOUND_QUESTION:
                if (leftSoft || rightSoft) {
                    // Left soft key answers yes and turns sound on, right soft answers no.
                    soundOn = leftSoft;
                    setState(TITLE);
                    song(renderer.introSongId, 1);
                }
                break;

            case TITLE:
                stopSong();
                // Frees the title's stages before the main menu is shown.
                stages(new int[] { 43, 0 }, new int[0]);
                enterMainMenu();
                break;

            case MAIN_MENU:
                if (action == LEFT && selectedOption > 0) {
                    selectedOption--;
                } else if (action == RIGHT && selectedOption < optionCount - 1) {
                    selectedOption++;
                } else if ((action == FIRE || leftSoft) && !optionDisabled[selectedOption]) {
                    chooseMainMenu();
                }
                break;

            case OPTIONS:
                if (action == UP || action == DOWN) {
                    // Adding optionCount - 1 steps back by one modulo the count: with 4 entries,
                    // UP from 0 gives 3.
                    selectedOption = (selectedOption + (action == UP ? optionCount - 1 : 1)) % optionCount;
                    resetArrows();
                } else if (action == FIRE) {
                    chooseOption();
                }
                break;

            case HELP:
            case ABOUT:
            case BRIEFING_HELP:
            case PAUSE_HELP:
                // Only the right soft key leaves, back to the state stored by showText.
                if (rightSoft) {
                    setState(helpReturn);
                }
                break;

            case HIGH_SCORES:
                enterMainMenu();
                break;

            case EXIT:
                if (action == LEFT || action == RIGHT) {
                    // Toggles between the two entries, 0 and 1.
                    selectedOption = 1 - selectedOption;
                } else if (leftSoft && selectedOption == 0) {
                    // Only left soft on entry 0 quits; any other soft key returns to the menu.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                } else if (leftSoft || rightSoft) {
                    enterMainMenu();
                }
                break;

            case DIARY:
                enterPhoto();
                break;

            case PHOTO:
                if (action == FIRE) {
                    stopSong();
                    // Frees the photo's stage and loads the briefing's two stages before page 0 is
                    // set up.
                    stages(new int[] { 13 }, new int[] { 23, 45 });
                    setPhase(0);
                    setState(BRIEFING);
                    song(renderer.percSongId, -1);
                }
                break;

            case BRIEFING:
                briefingKey(leftSoft, action);
                break;

            case MISSION_CARD:
                if (action == FIRE) {
                    enterMissionTitle();
                }
                break;

            case MISSION_TITLE:
                if (action == FIRE) {
                    startPlay();
                }
                break;

            case PLAYING:
                if (leftSoft) {
                    stopSong();
                    renderer.menuOptions = new String[] { renderer.texts[12], renderer.texts[7], renderer.texts[13] };
                    optionCount = 3;
                    selectedOption = 0;
                    setState(PAUSED);
                } else if (key == KEY_NUM0 && bombRowMode == 0
                        && world.dropBomb(player.x, player.y, player.x, player.y, currentTime)) {
                    bombAnimating = true;
                    bombAnimStart = currentTime;
                    bombsLeft = world.bombCount;
                }
                break;

            case PAUSED:
                if (action == UP || action == DOWN) {
                    // Adding 2 modulo 3 steps back by one, so UP from entry 0 reaches 2.
                    selectedOption = (selectedOption + (action == UP ? 2 : 1)) % 3;
                } else if (action == FIRE && selectedOption == 0) {
                    // Uses the real clock because currentTime is frozen while paused, so the
                    // paused time is not added to elapsedTime.
                    lastTick = System.currentTimeMillis();
                    setState(PLAYING);
                } else if (action == FIRE && selectedOption == 1) {
                    popupHeight = 150;
                    showText(PAUSE_HELP, PAUSED);
                } else if (action == FIRE) {
                    popupHeight = 90;
                    setState(QUIT_CONFIRM);
                }
                break;

            case QUIT_CONFIRM:
                if (leftSoft) {
                    // Quitting frees the mission's stages, drops the world and still records the
                    // campaign total in the high scores.
                    stages(MISSION_RELEASE, new int[0]);
                    world = null;
                    addHighScore(summaryValue);
                    enterMainMenu();
                } else if (rightSoft) {
                    setState(PAUSED);
                }
                break;

            case RESULT:
                // Computed once here, so the score sheet shows the total for the mission just
                // played.
                finalScore = score();
                stopSong();
                stages(new int[] { 27 }, new int[] { 60 });
                setState(SCORE_SHEET);
                song(renderer.songIdC, 1);
                break;

            case SCORE_SHEET:
                nextMission();
                break;

            case SUMMARY:
                enterDiary(CLOSING_DIARY);
                break;

            case CLOSING_DIARY:
                addHighScore(summaryValue);
                enterMainMenu();
                break;
        }
    }

    private void update() {
        // Time spent in the current state, in ms.
        long time = currentTime - stateStart;
        switch (state) {
            case LOADING:
                // boot: the menus' assets and every song
                stages(new int[0], new int[] { 10, 11, 19, 20, 0, 7, 8, 14, 22, 32, 33, 34, 35, 36, 37, 38, 39, 40,
                        42, 43 });
                setState(SPLASH);
                break;

            case SPLASH:
                if (time > 2000) {
                    setState(SOUND_QUESTION);
                }
                break;

            case TITLE:
                // The three cracks appear at 0.7, 1.4 and 2.1 s into the title screen.
                if (time > 700) {
                    crack1X = 14;
                    crack1Y = 40;
                }
                if (time > 1400) {
                    crack2X = 84;
                    crack2Y = 96;
                }
                if (time > 2100) {
                    crack3X = 36;
                    crack3Y = 126;
                }
                break;

            case MISSION_CARD:
                // The card and the title each move on after 3 s or on FIRE, whichever comes first.
                if (time > 3000) {
                    enterMissionTitle();
                }
                break;

            case MISSION_TITLE:
                if (time > 3000) {
                    startPlay();
                }
                break;

            case PLAYING:
                play();
                break;

            case MISSION_OVER:
                if (time > 2000) {
                    // After 2 s of the end screen, the mission's stages are freed and stage 56 is
                    // loaded for a win or 27 for a loss.
                    stages(MISSION_RELEASE, new int[] { missionWon ? 56 : 27 });
                    world = null;
                    setState(RESULT);
                    song(missionWon ? renderer.winSongId : renderer.loseSongId, 1);
                }
                break;
        }
    }

    private void enterMainMenu() {
        String[] t = renderer.texts;
        renderer.menuOptions = new String[] { t[3], t[1], t[4], t[8], t[7], t[9], t[10] };
        optionCount = 7;
        selectedOption = 0;
        // Entry 1 resumes the saved mission, so it is off when none is saved.
        optionDisabled[1] = savedMission == 0;
        setState(MAIN_MENU);
        song(renderer.menuSongId, -1);
    }

    private void chooseMainMenu() {
        switch (selectedOption) {
            case 0:
            case 1:
                // Entry 0 starts a new campaign at mission 1 with a total of 0 through the diary;
                // entry 1 resumes savedMission with savedTotal, straight to the photo.
                missionIndex = selectedOption == 0 ? 1 : savedMission;
                lossCount = 0;
                summaryValue = selectedOption == 0 ? 0 : savedTotal;
                if (selectedOption == 0) {
                    enterDiary(DIARY);
                } else {
                    enterPhoto();
                }
                break;
            case 2:
                renderer.initMenuOptions();
                resetArrows();
                setState(OPTIONS);
                break;
            case 3:
                setState(HIGH_SCORES);
                break;
            case 4:
                showText(HELP, MAIN_MENU);
                break;
            case 5:
                showText(ABOUT, MAIN_MENU);
                break;
            default:
                // The last entry, index 6, opens the two-choice exit confirmation.
                renderer.menuOptions = new String[] { renderer.texts[10], renderer.texts[17] };
                optionCount = 2;
                selectedOption = 0;
                setState(EXIT);
                break;
        }
    }

    private void chooseOption() {
        if (selectedOption == 0) {
            soundOn = !soundOn;
            // The label swaps with the setting, and the menu song starts or stops to match.
            renderer.menuOptions[0] = soundOn ? renderer.texts[25] : renderer.texts[24];
            if (soundOn) {
                song(renderer.menuSongId, -1);
            } else {
                stopSong();
            }
        } else if (selectedOption == 1) {
            renderer.toggleVibration(1);
        } else if (selectedOption == 2) {
            showText(HELP, OPTIONS);
        } else {
            enterMainMenu();
        }
    }

    private void resetArrows() {
        renderer.scrollSpeed = 9;
        renderer.scrollLeft = 132;
        renderer.scrollRight = 0;
    }

    private void showText(int textState, int back) {
        textScroll = 0;
        helpReturn = back;
        setState(textState);
    }

    private void enterDiary(int diaryState) {
        // The diary text starts at y 30 in a 120-pixel window for both the opening and closing
        // diary.
        renderer.diaryTextY = 30;
        renderer.diaryTextHeight = 120;
        setState(diaryState);
        song(renderer.diarySongId, -1);
    }

    private void enterPhoto() {
        // The photo shown follows the mission about to be played.
        renderer.photoIndex = (byte) missionIndex;
        stages(new int[0], new int[] { 15 });
        renderer.typedLen1 = 0;
        renderer.typedText1 = null;
        stopSongAfterText = true;
        setState(PHOTO);
        song(renderer.diarySongId, -1);
    }

    private void setPhase(int newPhase) {
        // Page 0 restarts the typing of title and orders; page 2 builds the start, help and back
        // menu.
        phase = (byte) newPhase;
        if (newPhase == 0) {
            renderer.typingSource1 = title();
            renderer.typingSource2 = orders();
            renderer.typedLen1 = 0;
            renderer.typedLen2 = 0;
            renderer.typedText1 = null;
            renderer.typedText2 = null;
            renderer.typingDone = false;
            textScroll = 0;
        } else if (newPhase == 2) {
            renderer.menuOptions = new String[] { renderer.texts[14], renderer.texts[7], renderer.texts[16] };
            optionCount = 3;
            selectedOption = 0;
            renderer.optionBarWidth = 0;
            for (int i = 0; i < 3; i++) {
                // The bar is as wide as the widest entry framed as "> entry <", plus 8 pixels.
                renderer.optionBarWidth = Math.max(renderer.optionBarWidth,
                        renderer.fontDiary.stringWidth(("> " + renderer.menuOptions[i] + " <").toCharArray()) + 8);
            }
        }
    }

    private void briefingKey(boolean leftSoft, int action) {
        // The left soft key on any page, or the third entry on page 2, frees the briefing stages
        // and reloads the menu's stages 11 and 19.
        if (leftSoft || (phase == 2 && action == FIRE && selectedOption == 2)) {
            stopSong();
            stages(new int[] { 23, 45 }, new int[] { 11, 19 });
            enterMainMenu();
        } else if (action == LEFT && phase > 0) {
            setPhase(phase - 1);
        } else if ((action == RIGHT || action == FIRE) && phase < 2) {
            setPhase(phase + 1);
        } else if (phase == 2 && (action == UP || action == DOWN)) {
            selectedOption = (selectedOption + (action == UP ? 2 : 1)) % 3;
        } else if (phase == 2 && action == FIRE && selectedOption == 1) {
            // Always 2 here, since this branch runs only on page 2.
            currentTab = phase;
            showText(BRIEFING_HELP, BRIEFING);
        } else if (phase == 2 && action == FIRE) {
            startMission();
        }
    }

    private Animation planeAnim(int stage) {
        // Stage 47, 48 and 49 each pick their own animation; any other stage, 50 in the table,
        // gets zeroAnim.
        return stage == 47 ? renderer.bf109Anim : stage == 48 ? renderer.spitfireAnim
                : stage == 49 ? renderer.p40Anim : renderer.zeroAnim;
    }

    /** Sets up the mission of missionIndex from its row and shows its plane card. */
    void startMission() {
        // Row columns as listed on MISSIONS; the world is built first so the plane animations can
        // be stored in it once their stages are loaded.
        int[] m = MISSIONS[missionIndex - 1];
        mission = m;
        // Night from column 5, six flak guns when column 6 is 1.
        world = new Collision(m[5] == 1, m[6] == 1 ? 6 : 0, random);
        world.bombCount = (byte) m[8];
        stopSong();
        // Shared mission stages plus both plane stages first, then the mission's own list from
        // MISSION_STAGES.
        stages(new int[] { 23, 33 }, new int[] { 11, 19, 1, 5, 6, 25, 26, 28, 29, 30, 41, 44, m[0], m[1] });
        // Index 0 holds the enemy plane's animation, index 1 the player's.
        world.planeAnims = new Animation[] { planeAnim(m[1]), planeAnim(m[0]) };
        stages(new int[0], MISSION_STAGES[missionIndex - 1]);

        int width = world.mapCols * world.tileWidth;
        int height = world.mapRows * world.tileHeight;
        // With the 512 by 768 pixel map the player starts at pixel (256, 728), stored as (2560000,
        // 7280000).
        player = new Unit(this, world.planeAnims[1], width / 2 * 10000, (height - 40) * 10000, 0, 20);
        enemies = new Unit[m[2]];
        for (int i = 0; i < enemies.length; i++) {
            // Enemies start anywhere across the map but only in its top half.
            enemies[i] = new Unit(this, renderer.enemyAnim, random.nextInt(width) * 10000,
                    random.nextInt(height / 2) * 10000, 4, 3);
        }
        ships = new Ship[m[4]];
        for (int i = 0; i < ships.length; i++) {
            if (m[3] >= 20) {
                // friendlies fly along beside the player
                ships[i] = new Ship(this, m[3], (width / 2 - 40 + 40 * i) * 10000, (height - 60) * 10000, 0, 1);
            } else {
                // Targets land 32 pixels inside the sides, x from 32 to 479 and y from 32 to 559
                // on the 512 by 768 map, away from the player's start.
                ships[i] = new Ship(this, m[3], (32 + random.nextInt(width - 64)) * 10000,
                        (32 + random.nextInt(height - 240)) * 10000, m[3] > 2 ? 0 : i % 2 * 2,
                        m[3] == 4 ? 8 : m[3] == 3 ? 4 : 3);
            }
        }
        // Only rows with column 7 set get the sea layer drawn under the world.
        backgroundLayer = m[7] == 1 ? new BackgroundLayer(renderer.resources.loadImage("mar.png")) : null;
        renderer.unitCount = enemies.length;
        renderer.shipCount = ships.length;
        renderer.birdX = random.nextInt(width);
        renderer.birdY = random.nextInt(height);
        // The card's text is offset by the plane card's width.
        renderer.textOffset = (byte) renderer.planeCardImage.getWidth();
        // Centres the camera before the card is drawn over the world.
        world.follow(player.x, player.y);

        health = 20;
        heat = 0;
        overheated = false;
        shotDownCount = 0;
        hitsTaken = 0;
        bombsLeft = m[8];
        elapsedTime = 0;
        // Seconds to ms; the L keeps the product long.
        timeLimit = m[9] * 1000L;
        missionWon = false;
        missionLost = false;
        bombRowMode = (byte) (m[8] > 0 ? 0 : 1);
        bombAnimating = false;
        showHud = false;
        // Aims once before play so the marker and targetLock are set while the card shows.
        aimTarget();
        setState(MISSION_CARD);
    }

    private void enterMissionTitle() {
        renderer.typedText1 = "";
        renderer.typedLen2 = 0;
        renderer.typingDone = false;
        setState(MISSION_TITLE);
    }

    private void startPlay() {
        showHud = true;
        // Starting from the current time makes the first play tick add almost nothing to
        // elapsedTime.
        lastTick = currentTime;
        setState(PLAYING);
    }

    /** One tick of the mission's rules. */
    private void play() {
        long now = currentTime;
        elapsedTime += now - lastTick;
        lastTick = now;
        ticks++;
        // Map size in fixed point: 512 pixels becomes 5120000.
        int width = world.mapCols * world.tileWidth * 10000;
        int height = world.mapRows * world.tileHeight * 10000;

        int dx = held(RIGHT) - held(LEFT);
        int dy = held(DOWN) - held(UP);
        if (dx != 0 || dy != 0) {
            // Right with up gives dx 1, dy -1, index 0 * 3 + 2 = 2, direction 1; index 4 is never
            // read because this runs only while an arrow is held.
            player.direction = DIRECTIONS[(dy + 1) * 3 + dx + 1];
            player.move(3);
            // the plane stays whole on the map
            player.x = Math.max(80000, Math.min(player.x, width - 80000));
            player.y = Math.max(80000, Math.min(player.y, height - 80000));
        }
        // The camera follows every tick, even without movement.
        world.follow(player.x, player.y);

        // the guns heat while they fire and stop at 120 until they have cooled down
        if (held(FIRE) == 1 && !overheated && player.fire(now, 150)) {
            heat = Math.min(120, heat + 8);
            overheated = heat == 120;
        } else {
            heat = Math.max(0, heat - 2);
            overheated = overheated && heat > 0;
        }
        player.updateShots(now);

        for (int i = 0; i < enemies.length; i++) {
            Unit enemy = enemies[i];
            if (enemy.state == 0) {
                int direction = enemy.directionTo(player.x, player.y);
                // Enemies turn only every sixth tick, about every 300 ms, but move every tick.
                if (ticks % 6 == 0) {
                    enemy.turnTo(direction);
                }
                enemy.move(2);
                // An enemy fires only when already facing the player and within a summed distance
                // of 100 pixels.
                if (direction == enemy.direction && Math.abs(enemy.x - player.x) + Math.abs(enemy.y - player.y) < 1000000) {
                    enemy.fire(now, 1500);
                }
                enemy.updateShots(now);
                if (enemy.shotHits(player.x, player.y, 7)) {
                    hurt(1);
                }
                if (player.shotHits(enemy.x, enemy.y, 8)) {
                    enemy.hitTime = now;
                    // Decrements first, so the enemy explodes on the hit that takes its health to
                    // exactly 0.
                    if (--enemy.health == 0) {
                        enemy.explode(now);
                        shotDownCount++;
                    }
                }
            } else if (enemy.state == 4 && now - enemy.explodeStart > 1000) {
                enemy.state = 3;
            }
        }

        for (int i = 0; i < ships.length; i++) {
            Ship ship = ships[i];
            if (ship.state == 0) {
                // Kinds 1, 3 and the friendlies move at speed 2, the rest at 1; the height is
                // passed in pixels.
                ship.move(ship.kind == 1 || ship.kind == 3 || ship.kind >= 20 ? 2 : 1, height / 10000);
                // Only flying targets under kind 20 can be shot; ground ones fall to bombs, and
                // friendlies cannot be hit.
                if (ship.flies() && ship.kind < 20 && player.shotHits(ship.x, ship.y, 12)) {
                    ship.hitTime = now;
                    if (--ship.health == 0) {
                        ship.explode(now);
                        // Of the shootable targets, only kind 3 counts towards shotDownCount.
                        shotDownCount += ship.kind == 3 ? 1 : 0;
                    }
                }
            } else if (ship.state == 4 && now - ship.explodeStart > 1000) {
                ship.state = 3;
            }
        }
        // The count of targets destroyed is not used here; aimTarget just below sees them gone.
        world.updateBombs(ships, now);
        // Each flak burst opening close to the player costs one health point.
        hurt(world.updateFlak(player, now, random));
        aimTarget();

        // Checked in order: death wins over a cleared target list, and both over the time limit.
        if (health == 0) {
            player.explode(now);
            endPlay(false);
        } else if (world.targetLock == 1) {
            endPlay(true);
        } else if (elapsedTime >= timeLimit) {
            endPlay(false);
        } else if (soundOn && renderer.noMissionSongPlaying()) {
            // When no song plays, the next of the three starts, one play each.
            int[] songs = { renderer.songIdA, renderer.songIdB, renderer.songIdD };
            song(songs[songTurn++ % 3], 1);
        }
    }

    private void hurt(int hits) {
        if (hits > 0) {
            // Health stops at 0, while hitsTaken counts every hit, including ones past zero.
            health = Math.max(0, health - hits);
            hitsTaken += hits;
            player.hitTime = currentTime;
            player.glassBroken = true;
            // The new crack lands at 10 to 99 across and 10 to 139 down.
            player.crackX = 10 + random.nextInt(90);
            player.crackY = 10 + random.nextInt(130);
        }
    }

    /**
     * Points the marker at the nearest living target or, in missions without targets, the nearest
     * living enemy; targetLock is 1 once none is left, which wins the mission.
     */
    private void aimTarget() {
        boolean targets = false;
        long best = Long.MAX_VALUE;
        for (int i = 0; i < ships.length; i++) {
            // Any ship below kind 20 makes this a target mission, so enemies are never aimed at
            // there, even once every target is destroyed.
            if (ships[i].kind < 20) {
                targets = true;
                if (ships[i].state == 0) {
                    best = aim(ships[i].x, ships[i].y, best);
                }
            }
        }
        // Only missions without targets aim at enemies: mission 6 has none, so shooting down its
        // six enemies wins it.
        for (int i = 0; !targets && i < enemies.length; i++) {
            if (enemies[i].state == 0) {
                best = aim(enemies[i].x, enemies[i].y, best);
            }
        }
        // best keeps its start value only when nothing alive was found.
        world.targetLock = best == Long.MAX_VALUE ? 1 : 0;
    }

    private long aim(int x, int y, long best) {
        // Summed x and y distance in fixed point, not straight-line distance.
        long distance = Math.abs(x - player.x) + Math.abs(y - player.y);
        // Strictly smaller, so among equal distances the first one checked is kept.
        if (distance < best) {
            targetX = x;
            targetY = y;
            return distance;
        }
        return best;
    }

    private void endPlay(boolean won) {
        missionWon = won;
        // Sets both flags so the result and end screens can test either.
        missionLost = !won;
        stopSong();
        setState(MISSION_OVER);
    }

    /** The score sheet's total: the same lines that drawScoreSheet prints. */
    int score() {
        int score = 100 * shotDownCount + 50 * bombsLeft;
        if (missionWon) {
            // A win adds 3000 minus a per-second loss plus 150: with a 180 s limit the loss is
            // 3000 / 180 = 16 a second, so 90 s played gives 3000 - 1440 + 150 = 1710.
            score += (int) (3000L - (3000L / (timeLimit / 1000L)) * (elapsedTime / 1000L)) + 150;
        }
        // Missions 4, 7, 9 and 10 give 150 more when the player took no hit.
        if ((missionIndex == 4 || missionIndex == 7 || missionIndex == 9 || missionIndex == 10) && hitsTaken == 0) {
            score += 150;
        }
        return score;
    }

    /** After the score sheet: the next mission, the same one after a loss, or the summary. */
    private void nextMission() {
        stopSong();
        // A loss replays the same mission from its photo without touching the total or the save.
        if (!missionWon) {
            lossCount++;
            enterPhoto();
            return;
        }
        summaryValue += finalScore;
        // Saved before moving on, so a later resume starts at the next mission with this total;
        // after mission 10 nothing is left to resume.
        savedMission = missionIndex == 10 ? 0 : missionIndex + 1;
        savedTotal = summaryValue;
        save();
        if (missionIndex == 10) {
            // The medal image is loaded here for the summary screen only.
            summaryIcon = new Picture(renderer.resources.loadImage("medalla.png"));
            setState(SUMMARY);
            song(renderer.songIdE, 1);
        } else {
            missionIndex++;
            enterPhoto();
        }
    }

    /** Enters the score in the five best, dated today, and saves the table. */
    void addHighScore(int score) {
        for (int i = 0; i < 5; i++) {
            // A score only beats a strictly smaller one, so ties go below the existing entry.
            if (score > Integer.parseInt(highScores[i][1])) {
                for (int j = 4; j > i; j--) {
                    // Shifts the lower rows down by one; the fifth row is dropped.
                    highScores[j] = highScores[j - 1];
                }
                Calendar today = Calendar.getInstance();
                // Day, month and two-digit year, each padded to two digits; Calendar months count
                // from 0, hence the + 1.
                highScores[i] = new String[] { twoDigits(today.get(Calendar.DAY_OF_MONTH)) + "/"
                        + twoDigits(today.get(Calendar.MONTH) + 1) + "/" + twoDigits(today.get(Calendar.YEAR) % 100),
                        String.valueOf(score) };
                save();
                // Stops at the first row beaten, so the score goes in once.
                return;
            }
        }
    }

    private static String twoDigits(int n) {
        // 7 gives "07"; 12 gives "12".
        return (n < 10 ? "0" : "") + n;
    }

    /** Reads the saved mission, the high scores and the campaign's total; an empty store keeps the defaults. */
    private void loadSaved() {
        try {
            // Creates the store when it does not exist yet; its first record holds the whole save.
            RecordStore store = RecordStore.openRecordStore("1942", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Layout: one int for the saved mission, five date and score string pairs, then
                // one int for the total, the same order save writes.
                savedMission = in.readInt();
                for (int i = 0; i < 5; i++) {
                    highScores[i][0] = in.readUTF();
                    highScores[i][1] = in.readUTF();
                }
                savedTotal = in.readInt();
            }
            // Closed whether or not a record was read.
            store.closeRecordStore();
        } catch (Exception e) {
            // nothing saved can be read: the defaults stay
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedMission);
            for (int i = 0; i < 5; i++) {
                out.writeUTF(highScores[i][0]);
                out.writeUTF(highScores[i][1]);
            }
            out.writeInt(savedTotal);
            // Written in the same order loadSaved reads it.
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("1942", true);
            if (store.getNumRecords() > 0) {
                // Overwrites record 1 when it exists; otherwise the first record is added, which
                // becomes record 1.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the phone refused to save: the game goes on with what it has
        }
    }

    protected void paint(Graphics g) {
        ScreenRenderer r = renderer;
        g.setColor(0);
        // Blacks out the whole display, which may be larger than the 132 by 176 game area.
        g.fillRect(0, 0, getWidth(), getHeight());
        ScreenRenderer.clearScreen(g);
        switch (state) {
            case LOADING:
                // Until the menu font is loaded, the loading screen stays black.
                if (r.fontMenu != null) {
                    r.drawLoadingText(g);
                    progressBar.draw(g);
                }
                break;
            case SPLASH:
                r.drawSplash(g);
                break;
            case SOUND_QUESTION:
                r.drawQuestion(g, r.texts[11].toCharArray());
                break;
            case TITLE:
                r.drawTitle(g);
                break;
            case MAIN_MENU:
                r.drawSelectorMenu(g);
                break;
            case OPTIONS:
                r.drawOptionsMenu(g);
                break;
            case HELP:
                r.drawHelp(g);
                break;
            case ABOUT:
                r.drawAbout(g);
                break;
            case HIGH_SCORES:
                r.drawHighScores(g);
                break;
            case EXIT:
                r.drawConfirmMenu(g);
                break;
            case DIARY:
            case CLOSING_DIARY:
                r.drawDiaryPage(g);
                break;
            case PHOTO:
                r.drawTypingDialog(g, title(), r.texts[22]);
                break;
            case BRIEFING:
                r.drawPhaseScreen(g, phase);
                break;
            case BRIEFING_HELP:
                r.drawBriefingHelp(g);
                break;
            case RESULT:
                r.drawResult(g);
                break;
            case SCORE_SHEET:
                r.drawScoreSheet(g);
                break;
            case SUMMARY:
                r.drawSummary(g);
                break;
            // Covers the world states, MISSION_CARD, MISSION_TITLE, PLAYING, PAUSED, PAUSE_HELP,
            // QUIT_CONFIRM and MISSION_OVER: the world is drawn first, then any overlay.
            default:
                paintWorld(g);
                if (state == MISSION_CARD) {
                    r.drawCenteredText(g, r.planeCardImage, orders());
                } else if (state == MISSION_TITLE) {
                    r.drawTypingLine(g, title());
                } else if (state == PAUSED) {
                    // The list is 24 pixels plus one line and 7 pixels of spacing per option.
                    r.drawMenuList(g, 24 + optionCount * (r.lineHeightAteam + 7));
                } else if (state == PAUSE_HELP) {
                    r.drawPauseHelp(g);
                } else if (state == QUIT_CONFIRM) {
                    r.drawQuitConfirm(g);
                }
                break;
        }
    }

    private void paintWorld(Graphics g) {
        // The mission's ground colour fills the 132 by 176 game area before anything else is
        // drawn.
        g.setColor(mission[10]);
        g.fillRect(0, 0, 132, 176);
        renderer.drawWorld(g, enemies, ships, player, world);
        // Night missions draw their flak bursts with the dark variant.
        if (world.night) {
            renderer.drawFlakBurstsDark(g, world.flakX, world.flakY, world.flakGuns, world.flakActive, world.flakStart,
                    world.viewX, world.viewY, currentTime);
        } else {
            renderer.drawFlakBursts(g, world.flakX, world.flakY, world.flakGuns, world.flakActive, world.flakStart,
                    world.viewX, world.viewY, currentTime);
        }
        // The health and heat display is drawn last, over the world and the flak.
        renderer.drawHealthAndHeat(g);
    }
}
