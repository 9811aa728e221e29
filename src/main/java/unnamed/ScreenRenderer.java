/*
 * Draws every screen of the game on a fixed 132 by 176 canvas and loads and frees the images,
 * animations, fonts and songs those screens need, one numbered stage at a time. The GameCanvas
 * passed to the constructor holds the shared state read here, such as current time, mission index,
 * selected option, scroll position, player, enemies and ships; a few values are written back to
 * it, such as textScroll and currentSong. loadResources and releaseResources each take a stage
 * number, then bump animFrame and force a repaint so the loading screen moves between stages. Each
 * draw method assumes the stages for its assets have already run. Typing and blinking effects keep
 * their timing in fields across frames, paced by game.currentTime. World positions are fixed point
 * at 10000 units per pixel and are divided down before drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Joc 1942

public final class ScreenRenderer {

    /**
     * Owning canvas; read on almost every frame for time, state and selection, and written for
     * textScroll, currentSong, optionCount and selectedOption.
     */
    private GameCanvas game;

    /**
     * Number appended to "foto_mision" when stage 15 loads the photo, so it must be set before
     * that stage runs.
     */
    public byte photoIndex = 1;

    /**
     * Image and animation fields stay null until their loadResources stage runs and go back to
     * null in the matching releaseResources stage; draw methods that use them expect the stage to
     * have run first.
     */
    private Image logoImage = null;
    private Animation tabsAnim = null;
    private Image photoImage = null;
    private Image mapImage = null;
    private Image splashImage = null;
    private Image crackImage = null;
    public Image craterImage = null;
    public Image transImage = null;

    public Image nightImage = null;
    public Image trackImage = null;
    /**
     * Width of the first tank frame, cached by stage 63; drawTrackMarks subtracts it from the
     * unit's screen x to place the marks.
     */
    public int tankOffset = 0;
    private Image popupImage = null;

    public Image b17Image = null;
    public Image do17Image = null;
    public Image dirigibleBigImage = null;
    public Image dirigibleSmallImage = null;
    public Image lanchaImage = null;
    public Image c47Image = null;

    public Image bomberShadowImage = null;
    /**
     * Thickness in pixels of the border strip that drawFramedBox cuts from each side of the popup
     * image.
     */
    public byte borderSize = 12;

    public Image splashCoverImage = null;
    public Image menuImage = null;

    public Image planeCardImage = null;
    public Image aceImage = null;
    public Image secondaryCardImage = null;
    public Image menuBImage = null;
    /**
     * Shrinks the wrap width and shifts the start x in drawCenteredText by the same amount.
     */
    public byte textOffset = 0;

    private Animation shadowAnim = null;
    private Animation cloudsAnim = null;
    private Animation birdsAnim = null;
    private Animation shotsAnim = null;
    public Animation fireballAnim = null;
    public Animation planeEffectsAnim = null;

    private Animation bombIconAnim = null;
    public Animation explodeAnim = null;
    public Animation bombAnim = null;

    public Animation enemyAnim = null;
    private Animation hojaAnim = null;
    public Animation antiaircraftAnim = null;
    public Animation tankAnim = null;
    public Animation trainAnim = null;

    public Animation bf109Anim;
    public Animation spitfireAnim;
    public Animation p40Anim;
    public Animation zeroAnim;

    /**
     * Loops over enemies and ships run to these counts rather than to the arrays' lengths, so each
     * array needs at least this many non-null entries.
     */
    public int unitCount;
    public int shipCount;

    /**
     * Cached in stage 23: the height of the tab strip and the map size, used to lay out the
     * briefing pages.
     */
    private short headerHeight = 0;
    private short mapHeight = 0;
    private short mapWidth = 0;

    /**
     * Size of bomb icon frame 0, cached in stage 44; drawBombRow steps each icon by bombIconWidth.
     */
    private byte bombIconWidth = 0;
    private byte bombIconHeight = 0;

    /**
     * Milliseconds between typed characters; it is static, so a change affects every typing effect
     * at once.
     */
    public static int typingDelay = 80;
    /**
     * Game time after which the next character may appear; the typing methods share it.
     */
    private long nextTypingTime = 0L;

    /**
     * Characters shown so far from each source text; drawTypingLine also uses typedLen2 as its own
     * counter, so the caller must reset these between typing screens.
     */
    public int typedLen1 = 0;
    public int typedLen2 = 0;
    public boolean typingDone = false;

    /**
     * Positions and speed of the sliding arrows in drawScrollArrows; the speed shrinks each frame
     * the arrows are drawn.
     */
    public int scrollSpeed;
    public int scrollLeft;
    public int scrollRight;

    public int cellSize = 8;
    public int timerEnabled = 20;

    /**
     * Lines of idioma.dat, read by fixed index throughout this class.
     */
    public String[] texts = null;
    public String[] menuOptions = null;

    /**
     * Width of the grey bar behind the selected row in drawOptionList.
     */
    public int optionBarWidth;

    public TextFont fontSmall;
    public TextFont fontMenu;
    public TextFont fontDiary;
    public TextFont fontAteam;

    /**
     * Copied from each font's height when that font is loaded; they are not cleared when the font
     * is released.
     */
    public int lineHeightSmall;
    public int lineHeight;
    public int lineHeightDiary;
    public int lineHeightAteam;

    /**
     * May stay null; every load and stop path checks it, so a null player simply leaves the song
     * ids at their defaults.
     */
    public SoundPlayer soundPlayer = null;

    /**
     * Stays -1 when the song was never loaded.
     */
    public int menuSongId = -1;

    /**
     * These ids start at 0 rather than -1 when their song is not loaded.
     */
    public int songIdA;
    public int songIdB;
    public int songIdC;
    public int songIdD;
    public int songIdE;
    public int introSongId;

    public int winSongId = -1;
    public int loseSongId = -1;
    public int percSongId = -1;
    public int diarySongId = -1;

    /**
     * Blink phase and the two times at which it flips; updateBlink is the only method that changes
     * them.
     */
    private boolean blinkOn = false;
    private long blinkOffTime = 0L;
    private long blinkNextTime = 0L;

    public ResourceLoader resources;
    /**
     * Raised by one per load or release stage up to animMax; drawLoadingText picks its dot count
     * from it.
     */
    public int animFrame;
    public int animMax = 0;

    /**
     * Size of the track image, cached in stage 58; trackHeight is the step used when the marks are
     * tiled down the screen.
     */
    public byte trackWidth = 0;
    public byte trackHeight = 0;
    /**
     * Y position of the menu_b image on the menu screens.
     */
    public byte menuOffsetY = 10;

    /**
     * Only stores the canvas and makes the loader; no asset exists until loadTexts and
     * loadResources are called.
     */
    public ScreenRenderer(GameCanvas caller) {
        this.game = caller;
        resources = new ResourceLoader();
    }

    /**
     * Must run before any draw method, since nearly all of them index texts; the array is split
     * from idioma.dat by StringUtil.splitLines.
     */
    public final void loadTexts() {
        byte[] data = resources.loadData("idioma.dat");
        texts = StringUtil.splitLines(data, 180);

        // The opening diary text joins entries 42 to 46 with newlines, so drawDiaryPage shows them
        // as separate lines.
        briefingText1 = texts[42] + "\n" + texts[43] + "\n" + texts[44] + "\n" + texts[45] + "\n" + texts[46];
        // The closing diary text joins entries 133 to 135 the same way.
        briefingText2 = texts[133] + "\n" + texts[134] + "\n" + texts[135];
        // Entry 92 is the About text; its "$SRL$" placeholder is replaced once here, before
        // drawAbout shows it.
        texts[92] = StringUtil.replace(texts[92], "$SRL$", "LQSMS6001");
    }

    /**
     * Each stage number loads one group of assets. Numbers with no case, such as 2 or 13, load
     * nothing but still bump animFrame, advance the progress bar and repaint, so a caller can
     * count every stage the same way.
     */
    public final void loadResources(int stage) {
        switch (stage) {
            case 0:
                logoImage = resources.loadImage("logo.png");
                crackImage = resources.loadImage("cristalRoto.png");
                break;
            case 1:
                shadowAnim = new Animation(resources.loadData("sombra.lqa"));
                break;

            case 5:
                planeEffectsAnim = new Animation(resources.loadData("planeEfects.lqa"));
                break;

            case 6:
                fireballAnim = new Animation(resources.loadData("bolafuego.lqa"));
                break;
            case 7:
                popupImage = resources.loadImage("popup1.png");
                break;
            case 8:
                splashCoverImage = resources.loadImage("splash_cover.png");
                break;

            case 10:
                byte[] fontData = resources.loadData("1942.ssf");
                // Two single-colour palettes handed to TextFont; the draw methods later switch
                // between them with setPalette.
                int[][] customPalette = new int[][] { { 0xC3AA7E }, { 0xFFB500 } };

                fontMenu = new TextFont(fontData, customPalette);
                lineHeight = fontMenu.height;
                fontMenu.stringWidth("W".toCharArray());

                break;

            case 11:
                byte[] letterFont = resources.loadData("letter.ssf");
                fontSmall = new TextFont(letterFont, null);
                lineHeightSmall = fontSmall.height;
                // This case calls fontMenu, so stage 10 must have run before stage 11; stages 19
                // and 20 below have the same requirement.
                fontMenu.stringWidth("W".toCharArray());

                break;

            case 12:
                lanchaImage = resources.loadImage("lancha.png");

                break;

            case 14:
                menuImage = resources.loadImage("menu.png");
                menuBImage = resources.loadImage("menu_b.png");
                break;

            case 15:
                photoImage = resources.loadImage("foto_mision" + photoIndex + ".png");
                break;

            case 19:
                byte[] diaryFont = resources.loadData("diary.ssf");
                fontDiary = new TextFont(diaryFont, new int[][] { { 0xFFFFFF }, { 0xFFB600 } });
                lineHeightDiary = fontDiary.height;
                fontMenu.stringWidth("W".toCharArray());

                break;
            case 20:
                byte[] ateamFont = resources.loadData("ateam.ssf");
                fontAteam = new TextFont(ateamFont, new int[][] { { 0xFFFFFF }, { 0xFFB500 } });
                lineHeightAteam = fontAteam.height;
                fontMenu.stringWidth("W".toCharArray());

                break;

            case 22:
                hojaAnim = new Animation(resources.loadData("hoja.lqa"));

                break;

            case 23:
                // The two fonts are made here only when stages 19 or 11 have not already made
                // them. The diary palette here has black as its second colour while stage 19 uses
                // orange, so the colour seen depends on which stage ran first.
                if (fontDiary == null) {
                    fontDiary = new TextFont(resources.loadData("diary.ssf"), new int[][] { { 0xFFFFFF }, { 0 } });
                    lineHeightDiary = fontDiary.height;
                }

                if (fontSmall == null) {
                    fontSmall = new TextFont(resources.loadData("letter.ssf"), null);
                    lineHeightSmall = fontSmall.height;
                }

                tabsAnim = new Animation(resources.loadData("pestanas.lqa"));
                // The header height is the height of tab frame 0; drawPhaseScreen and
                // drawBriefingHelp clip to it.
                headerHeight = (short) (byte) tabsAnim.totalHeight(0);

                // Mission 6 loads map7.png; every other mission loads its own number, so mission 3
                // loads map3.png.
                if (game.missionIndex != 6) {
                    mapImage = resources.loadImage("map" + game.missionIndex + ".png");
                } else {
                    mapImage = resources.loadImage("map7.png");
                }

                // Map size is cached so drawMapPage can frame the map without querying the
                // image each frame.
                mapHeight = (short) mapImage.getHeight();
                mapWidth = (short) mapImage.getWidth();

                break;

            case 25:
                shotsAnim = new Animation(resources.loadData("disparos.lqa"));
                break;
            case 26:
                explodeAnim = new Animation(resources.loadData("explosion.lqa"));
                break;
            case 27:
                splashImage = resources.loadImage("splash_die.png");
                break;

            case 28:
                crackImage = resources.loadImage("cristalRoto.png");
                break;

            case 29:
                bombAnim = new Animation(resources.loadData("bomba.lqa"));
                // The fifteen bomb slots are made only when bombX is null, so reloading stage 29
                // keeps the same arrays; stage 29 of releaseResources nulls them so the next load
                // makes fresh ones.
                if (game.world.bombX == null) {
                    game.world.bombX = new int[15];
                    game.world.bombY = new int[15];
                    game.world.bombDestX = new int[15];
                    game.world.bombDestY = new int[15];

                    game.world.bombStartTime = new long[15];
                    game.world.bombEndTime = new long[15];
                    game.world.bombFallTime = new long[15];

                    game.world.bombHitTime = new long[15];
                    game.world.bombActive = new boolean[15];
                }

                // Reset after the arrays are known to exist, so every load of this stage starts
                // with no bombs in flight.
                game.world.resetBombs();
                craterImage = resources.loadImage("crater.png");

                break;

            case 30:
                cloudsAnim = new Animation(resources.loadData("nubes.lqa"));

                break;

            case 31:
                resources.loadImage("cruzroja.png");
                break;

            case 32: // menu midi song
                // Each song stage loads only when a sound player exists; otherwise the id keeps
                // its default and the matching release stage does nothing.
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("menu.mid");
                    this.menuSongId = this.soundPlayer.load(data, 0);
                }

                break;

            case 33: // percussion midi song
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("percusion.mid");
                    this.percSongId = this.soundPlayer.load(data, 0);
                }

                break;

            case 34: // win midi song
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("win.mid");
                    this.winSongId = this.soundPlayer.load(data, 0);
                }

                break;

            case 35: // lose midi song
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("lose.mid");
                    this.loseSongId = this.soundPlayer.load(data, 0);
                }

                break;

            case 36: // song a
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("songA.mid");
                    this.songIdA = this.soundPlayer.load(data, 0);
                }

                break;

            case 37: // song b
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("songB.mid");
                    this.songIdB = this.soundPlayer.load(data, 0);
                }

                break;

            case 38: // song c
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("songC.mid");
                    this.songIdC = this.soundPlayer.load(data, 0);
                }

                break;

            case 39: // song d
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("songD.mid");
                    this.songIdD = this.soundPlayer.load(data, 0);
                }

                break;

            case 40: // diary midi song
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("diary.mid");
                    this.diarySongId = this.soundPlayer.load(data, 0);
                }

                break;

            case 42: // song e
                if (this.soundPlayer != null) {
                    byte[] data = this.resources.loadSoundData("songE.mid");
                    this.songIdE = this.soundPlayer.load(data, 0);
                }

                break;

            case 41:
                birdsAnim = new Animation(resources.loadData("pajaros.lqa"));
                break;

            case 43: // intro song
                if (this.soundPlayer != null) {
                    // The intro is read straight from the jar resource and loaded with type 4,
                    // while the other songs use loadSoundData and type 0.
                    byte[] introData = StringUtil.readResource("/1942.3gp");
                    this.introSongId = this.soundPlayer.load(introData, 4);
                }

                break;

            case 44:
                bombIconAnim = new Animation(resources.loadData("iconoBomba.lqa"));
                // Frame 0 sets the icon cell size that drawBombRow uses for spacing and for each
                // icon's clip.
                bombIconWidth = (byte) bombIconAnim.frameWidth(0);
                bombIconHeight = (byte) bombIconAnim.frameHeight(0);

                break;

            case 45:
                // Missions 1 to 10 each have a card; any other index, including 0, falls back to
                // usac.png, the same card as mission 6.
                switch (game.missionIndex) {
                    case 1:
                        planeCardImage = resources.loadImage("britishc.png");
                        break;
                    case 2:
                        planeCardImage = resources.loadImage("germanc.png");
                        break;
                    case 3:
                        planeCardImage = resources.loadImage("britishp.png");
                        break;
                    case 4:
                        planeCardImage = resources.loadImage("germanp.png");
                        break;
                    case 5:
                        planeCardImage = resources.loadImage("japanp.png");
                        break;
                    case 6:
                        planeCardImage = resources.loadImage("usac.png");
                        break;
                    case 7:
                        planeCardImage = resources.loadImage("usap.png");
                        break;
                    case 8:
                        planeCardImage = resources.loadImage("japanc.png");
                        break;
                    case 9:
                        planeCardImage = resources.loadImage("british.png");
                        break;
                    case 10:
                        planeCardImage = resources.loadImage("usa.png");
                        break;
                    default:
                        planeCardImage = resources.loadImage("usac.png");
                        break;

                }
                break;

            case 46:
                aceImage = resources.loadImage("ace.png");
                break;

            case 47:
                bf109Anim = new Animation(resources.loadData("bf109.lqa"));
                break;

            case 48:
                spitfireAnim = new Animation(resources.loadData("spitfire.lqa"));
                break;

            case 49:
                p40Anim = new Animation(resources.loadData("P40.lqa"));
                break;

            case 50:
                zeroAnim = new Animation(resources.loadData("Zero.lqa"));
                break;

            case 51:
                b17Image = resources.loadImage("B17.png");
                break;

            case 52:
                c47Image = resources.loadImage("C47.png");
                break;

            case 53:
                // Shares the world's first plane animation instead of loading a file, so
                // world.planeAnims must be filled before this stage.
                enemyAnim = game.world.planeAnims[0];
                break;

            case 54:
                do17Image = resources.loadImage("Do17.png");
                break;

            case 55:
                dirigibleBigImage = resources.loadImage("dirigiblegrande.png");
                dirigibleSmallImage = resources.loadImage("dirigiblepequenno.png");
                break;
            case 56:
                this.splashImage = this.resources.loadImage("splash_win.png");
                break;
            case 57:
                this.bomberShadowImage = this.resources.loadImage("sombra_bombardero.png");
                break;
            case 58:
                this.trackImage = this.resources.loadImage("huella.png");
                // Cached as bytes; trackHeight is the tile step in drawTrackMarks and must be
                // positive.
                this.trackHeight = (byte) this.trackImage.getHeight();
                this.trackWidth = (byte) this.trackImage.getWidth();

                break;
            case 59:
                this.nightImage = this.resources.loadImage("night.png");

                break;
            case 60:
                this.transImage = this.resources.loadImage("trans.png");

                break;

            case 62:
                this.antiaircraftAnim = new Animation(this.resources.loadData("explosion-antiaerea.lqa"));

                break;

            case 63:
                this.tankAnim = new Animation(this.resources.loadData("tank.lqa"));
                // The tank frame width shifts the track marks in drawTrackMarks so they line up under
                // the tank.
                tankOffset = tankAnim.frameWidth(0);

                break;

            case 64:
                this.trainAnim = new Animation(this.resources.loadData("train.lqa"));

                break;
        }

        // Capped so the counter never passes animMax however many stages run.
        if (this.animFrame < this.animMax) {
            this.animFrame++;
        }

        // Loading runs on the calling thread, so serviceRepaints forces the updated progress bar
        // to be painted before the next stage starts.
        this.game.progressBar.advance();
        game.repaint();
        game.serviceRepaints();
    }


    /**
     * Only mode 0 draws anything: bombCount static icons in a row starting 10 pixels right of
     * startX. With startX 10 and icons 8 wide, three bombs sit at x 20, 28 and 36, and the
     * animated one at 44.
     */
    private void drawBombRow(Graphics g, byte bombCount, int startX, int y, boolean showAnim, long time, long animStart, byte mode) {
        resetClip(g);

        if (mode == 0) {
            for (int i = 0; i < bombCount; i++) {

                // Each static icon gets its own clip so a wider frame cannot spill into the next
                // slot.
                g.setClip(startX + bombIconWidth * i + 10, y, bombIconWidth, bombIconHeight);
                bombIconAnim.drawFrame(g, 0, startX + bombIconWidth * i + 10, y, 0);
            }

            // The animated icon takes the slot just after the last static one, i.e. index
            // bombCount, and is played from animStart onwards.
            if (showAnim && bombCount > -1) {
                resetClip(g);
                bombIconAnim.drawTimed(g, 0, time - animStart, startX + bombIconWidth * bombCount + 10, y, false, 0);
            }
        }
    }

    /**
     * The clip order matters: the header is filled first, the page background is clipped to the
     * area below it, and then the tab frame for this phase is clipped back to the header so
     * neither overwrites the other.
     */
    public final void drawPhaseScreen(Graphics g, byte phase) {
        // clear the header and draw the background
        resetClip(g);
        g.setClip(0, 0, 132, headerHeight);
        // The fill uses whatever colour g already holds; this method does not set one.
        g.fillRect(0, 0, 132, headerHeight);

        g.setClip(0, headerHeight, 132, 176 - headerHeight);
        hojaAnim.drawFrame(g, 0, 0, 0, 0);

        g.setClip(0, 0, 132, headerHeight);
        tabsAnim.drawFrame(g, phase, 0, 0, 0);

        // Phase 0 is the typing intro, 1 the map and 2 the option list; any other phase shows only
        // the background and tabs.
        switch (phase) {
            case 0:
                drawTypingIntro(g);
                break;
            case 1:
                drawMapPage(g);
                break;
            case 2:
                drawOptionsPage(g);
                break;
        }

        // The left footer shows on every phase, the right footer only on the options page.
        fontSmall.drawString(g, texts[169].toCharArray(), fontSmall.charWidth * 3, 176 - lineHeightSmall * 2, 20);
        if (phase == 2) {
            fontSmall.drawString(g, texts[177].toCharArray(), 132 - fontSmall.charWidth * 3, 176 - lineHeightSmall * 2, 24);
        }
    }

    /**
     * Always four rows. The selection and the canvas option count are reset here, so callers
     * rebuild the list rather than keep the old selection.
     */
    public final void initMenuOptions() {
        menuOptions = new String[4];
        game.optionCount = menuOptions.length;
        game.selectedOption = 0;

        // The sound and vibration labels are picked from the current settings, so the rows show
        // the state at the moment the list is built.
        if (game.soundOn) {
            menuOptions[0] = texts[25];
        } else {
            menuOptions[0] = texts[24];
        }

        if (game.vibrationOn) {
            menuOptions[1] = texts[5];
        } else {
            menuOptions[1] = texts[6];
        }

        menuOptions[2] = texts[7];
        menuOptions[3] = texts[23];
    }

    /**
     * Flips vibration and relabels the given row; the phone vibrates only when vibration turns
     * on, never when it turns off.
     */
    public final void toggleVibration(int optionIndex) {
        game.vibrationOn = !game.vibrationOn;

        if (game.vibrationOn) {
            menuOptions[optionIndex] = texts[5];
            game.vibrate();
        } else {
            menuOptions[optionIndex] = texts[6];
        }
    }
    private void drawOptionsPage(Graphics g) {
        // The page title sits at the right edge of the header, half way down it.
        fontSmall.drawString(g, texts[2].toCharArray(), 127, headerHeight / 2, 10);
        drawOptionList(g);
    }

    /**
     * Shows the mission map centred at (66, 88) inside a black one-pixel frame, with a blinking
     * prompt.
     */
    private void drawMapPage(Graphics g) {
        fontSmall.drawString(g, texts[28].toCharArray(), 132 / 2, headerHeight / 2, 3);

        resetClip(g);
        g.setColor(0);
        // The frame starts one pixel outside the map on each side: a 100 by 80 map gives a
        // rectangle at (15, 47) of size 101 by 81, which covers pixels 15 to 116 while the map
        // covers 16 to 115.
        g.drawRect(132 / 2 - mapWidth / 2 - 1, 88 - mapHeight / 2 - 1, mapWidth + 1, mapHeight + 1);
        g.drawImage(mapImage, 132 / 2, 88, 3);

        updateBlink();
        if (blinkOn) {
            fontSmall.drawString(g, texts[22].toCharArray(), 132 - fontSmall.charWidth * 3, 176 - lineHeightSmall * 2, 24);
        }
    }

    /**
     * Drawn only when the player has a broken canopy and the crack image is loaded, which it is
     * not after stage 28 or stage 0 is released.
     */
    private void drawBrokenGlass(Graphics g) {
        if (game.player.glassBroken) {
            resetClip(g);
            if (crackImage != null) {
                g.drawImage(crackImage, game.player.crackX, game.player.crackY, 20);
            }
        }
    }

    /**
     * Types typingSource1 and then typingSource2 one character every typingDelay milliseconds; at
     * 80 ms a 40-character text needs 3.2 seconds. Once typingDone is set, both texts are shown in
     * full on every frame.
     */
    private void drawTypingIntro(Graphics g) {
        fontSmall.drawString(g, texts[27].toCharArray(), 5, headerHeight / 2, 6);

        if (typingDone) {
            // all text already typed
            typedLen1 = typingSource1.length();
            typedLen2 = typingSource2.length();

            typedText1 = typingSource1.substring(0, typedLen1);
            typedText2 = typingSource2.substring(0, typedLen2);
        } else if (nextTypingTime < game.currentTime) {
            // type next character
            if (typedLen1 < typingSource1.length()) {
                typedLen1++;
                typedText1 = typingSource1.substring(0, typedLen1);
            } else if (typedLen2 < typingSource2.length()) {
                typedLen2++;
                typedText2 = typingSource2.substring(0, typedLen2);
            } else {
                typingDone = true;
            }

            // Reset even on the frame that sets typingDone. Only one character is added per
            // interval, so a late frame does not catch up.
            nextTypingTime = game.currentTime + typingDelay;
        }

        // wrapped text block (top)
        int typedHeight = 0;

        // A single line uses just the line height; more lines add the font spacing to each, so
        // three lines at height 8 with spacing 2 need 30 pixels.
        if (typedText1 != null) {
            short[][] wrapped = fontSmall.wrap(typedText1.toCharArray(), 99);
            int lineCount = wrapped.length;

            if (lineCount == 1) {
                typedHeight = lineCount * lineHeightSmall;
            } else {
                typedHeight = lineCount * (fontSmall.spacing + lineHeightSmall);
            }

            fontSmall.drawBox(g, typedText1.toCharArray(), 16, 22, 99, typedHeight, 20);
        }

        // body text block (bottom)
        if (typedText2 != null) {
            // The body panel starts one diary line below the typed block and leaves four diary
            // lines free at the bottom. With typedHeight 30 and lineHeightDiary 10 it starts at y
            // 62 with a maximum height of 74.
            drawTextPanel(g, null, typedText2.toCharArray(), 20, 22 + typedHeight + lineHeightDiary, 102, game.textScroll, 176 - (22 + typedHeight + lineHeightDiary) - 4 * lineHeightDiary, fontDiary);
        }

        updateBlink();
        if (blinkOn) {
            fontSmall.drawString(g, texts[22].toCharArray(), 132 - fontSmall.charWidth * 3, 176 - lineHeightSmall * 2, 24);
        }
    }

    /**
     * Draws a filled triangle with its tip at (x, y). Direction 0 points up, 1 points left, 2
     * points right and 3 points down; the base is baseWidth wide and lies triangleLength pixels
     * behind the tip.
     */
    private void drawTriangleMarker(Graphics g, int x, int y, int color, int baseWidth, int triangleLength, int direction) {
        resetClip(g);
        g.setColor(color);
        switch (direction) {
            case 0:
                g.fillTriangle(x, y, x - (baseWidth >> 1), y + triangleLength, x + (baseWidth >> 1), y + triangleLength);
                break;

            case 1:
                g.fillTriangle(x, y, x + triangleLength, y - (baseWidth >> 1), x + triangleLength, y + (baseWidth >> 1));
                break;

            case 2:
                g.fillTriangle(x, y, x - triangleLength, y - (baseWidth >> 1), x - triangleLength, y + (baseWidth >> 1));
                break;

            case 3:
                g.fillTriangle(x, y, x - (baseWidth >> 1), y - triangleLength, x + (baseWidth >> 1), y - triangleLength);
                break;
        }
    }

    /**
     * The left arrow moves left only while it stays more than 4 pixels right of the text's right
     * edge, and the right arrow moves right only while it stays more than 4 pixels left of the
     * text's left edge.
     */
    private void drawScrollArrows(Graphics g, int optionTextWidth, int y) {
        fontMenu.drawString(g, "<".toCharArray(), scrollLeft, y, 20);
        fontMenu.drawString(g, ">".toCharArray(), scrollRight, y, 24);

        if (scrollLeft - scrollSpeed > 132 / 2 + optionTextWidth / 2 + 4) {
            scrollLeft -= scrollSpeed;
        }

        if (scrollRight + scrollSpeed < 132 / 2 - optionTextWidth / 2 - 4) {
            scrollRight += scrollSpeed;
        }

        // The speed loses a third each frame with integer division: 9, 6, 4, 3, 2, and then stays
        // at 2 because 2 / 3 is 0.
        scrollSpeed -= scrollSpeed / 3;
    }

    /**
     * The help panel starts two menu lines down and may use all but six lines of the screen
     * height; the title uses palette 2 and the footer palette 1.
     */
    public final void drawHelp(Graphics g) {
        drawTextPanel(g, menuImage, texts[18].toCharArray(), 20, (lineHeight + fontMenu.spacing) * 2,
                102, game.textScroll, 176 - lineHeight * 6, fontMenu);

        fontMenu.setPalette(2);
        fontMenu.drawString(g, texts[7].toCharArray(), 132 / 2, 10, 17);

        fontMenu.setPalette(1);
        fontMenu.drawString(g, texts[30].toCharArray(), 132 - 10, 176 - lineHeight, 40);
    }

    public final void drawAbout(Graphics g) {
        // The extra spacing is undone at the end of the method; both lines must stay paired or the
        // spacing would grow on every frame.
        fontMenu.spacing += 2;
        drawTextPanel(g, menuImage, texts[92].toCharArray(), 20, (lineHeight + fontMenu.spacing) * 2,
                102, game.textScroll, 176 - lineHeight * 6, fontMenu);

        fontMenu.setPalette(2);
        fontMenu.drawString(g, texts[9].toCharArray(), 132 / 2, 10, 17);
        fontMenu.setPalette(1);
        fontMenu.drawString(g, texts[30].toCharArray(), 132 - 10, 166, 72);
        fontMenu.spacing -= 2;
    }

    /**
     * Draws an optional mirrored background and a scrolled text block; its return value becomes
     * game.textScroll, so the font's result sets the scroll position for the next frame.
     */
    private void drawTextPanel(Graphics g, Image background, char[] text, int x, int y, int lineW,
                                int scrollPos, int maxHeight, TextFont font) {
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
            // mirrored copy of the left half on the right
            g.drawRegion(background, 0, 0, 132 / 2, 176, Sprite.TRANS_MIRROR, 132 / 2, 0, 20);
        }

        resetClip(g);
        // An empty text draws nothing and leaves textScroll as it was.
        if (text.length > 0) {
            game.textScroll = font.drawScrolled(g, text, x, y, lineW, maxHeight, 20, scrollPos, 8, 0);
        }
    }

    /**
     * Lays out the header and background the same way as drawPhaseScreen, but takes the tab frame
     * from game.currentTab.
     */
    public final void drawBriefingHelp(Graphics g) {
        resetClip(g);
        g.setClip(0, 0, 132, headerHeight);
        g.fillRect(0, 0, 132, headerHeight);

        g.setClip(0, headerHeight, 132, 176 - headerHeight);
        hojaAnim.drawFrame(g, 0, 0, 0, 0);

        g.setClip(0, 0, 132, headerHeight);
        tabsAnim.drawFrame(g, game.currentTab, 0, 0, 0);

        // text starts below header
        int textMarginTop = headerHeight + 3 * lineHeightSmall / 2 + fontSmall.spacing * 2;
        // With header 20, lineHeightSmall 8 and spacing 1 the text starts at 20 + 12 + 2 = 34, and
        // the panel may be 176 - 34 - 24 = 118 pixels tall.
        int maxTextHeight = 176 - textMarginTop - lineHeightSmall * 3;

        drawTextPanel(g, null, texts[18].toCharArray(), 20, textMarginTop, 102, game.textScroll, maxTextHeight, fontDiary);

        fontSmall.drawString(g, texts[7].toCharArray(), 132 / 2, headerHeight + lineHeightSmall / 2, 17);

        fontSmall.drawString(g, texts[30].toCharArray(), 132 - 10, 176 - lineHeightSmall, 40);
    }

    /**
     * Draws the whole menu image, then covers the right half with a mirrored copy of the left
     * half, so the background is always symmetric.
     */
    private void drawMenuBackground(Graphics g) {
        g.drawImage(menuImage, 0, 0, 20);
        g.drawRegion(menuImage, 0, 0, 132 / 2, 176, Sprite.TRANS_MIRROR, 132 / 2, 0, 20);
    }

    public final void drawQuestion(Graphics g, char[] text) {
        drawMenuBackground(g);
        fontMenu.setPalette(0);

        short[][] wrapped = fontMenu.wrap(text, 102);
        int lineCount = wrapped.length;
        // The height works out to (2 × lines + 1) line heights: two lines at height 10 give 50, so
        // the box top is at 88 - 25 = 63.
        int totalTextHeight = lineCount * lineHeight + (lineCount + 1) * lineHeight;

        fontMenu.drawBox(g, text, 15, 88 - totalTextHeight / 2, 102, totalTextHeight, Graphics.HCENTER | Graphics.VCENTER);

        fontMenu.drawString(g, texts[20].toCharArray(), 8, 176 - lineHeight - fontMenu.spacing, 20);
        // The right soft key label is placed by its measured width so that it ends 8 pixels from
        // the right edge.
        fontMenu.drawString(g, texts[21].toCharArray(), 132 - fontMenu.stringWidth(texts[21].toCharArray()) - 8, 176 - lineHeight - fontMenu.spacing, 20);
    }

    /**
     * Checks the mission songs A, B and D only; soundPlayer must not be null here, unlike the
     * release paths, which test for it.
     */
    public final boolean noMissionSongPlaying() {
        return !soundPlayer.isPlaying(songIdA) && !soundPlayer.isPlaying(songIdB) && !soundPlayer.isPlaying(songIdD);
    }

    /**
     * Rows start at y 69 and are one line plus the spacing apart; only the selected row is drawn
     * in palette 2 with the sliding arrows.
     */
    public final void drawOptionsMenu(Graphics g) {
        drawMenuBackground(g);
        g.drawImage(menuBImage, 132 / 2, this.menuOffsetY, Graphics.TOP | Graphics.HCENTER);

        fontMenu.setPalette(1);

        for (int i = 0; i < game.optionCount; i++) {
            if (game.selectedOption == i) {
                fontMenu.setPalette(2);
                // draw scrolling arrows for selected option
                int textWidth = fontMenu.stringWidth(menuOptions[i].toCharArray());
                drawScrollArrows(g, textWidth, 69 + i * (lineHeight + fontMenu.spacing));
                // draw the option text itself
                fontMenu.drawBox(g, menuOptions[i].toCharArray(), 0, 69 + i * (lineHeight + fontMenu.spacing), 132, 176,
                        Graphics.TOP | Graphics.HCENTER);

                // restore the normal palette for the next options
                fontMenu.setPalette(1);
            } else {
                fontMenu.drawBox(g, menuOptions[i].toCharArray(), 0, 69 + i * (lineHeight + fontMenu.spacing), 132, 176,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Leaves the clip at full screen and the colour black for whatever draws next.
     */
    public static void clearScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 132, 176);
        g.fillRect(0, 0, 132, 176);
    }

    /**
     * The box position and height come from the diaryTextY and diaryTextHeight fields; this method
     * only reads them.
     */
    public final void drawDiaryPage(Graphics g) {
        hojaAnim.drawFrame(g, 0, 0, 0, 0);

        // The opening diary shows the first briefing text, the closing diary the second one.
        if (game.state == GameCanvas.DIARY) {
            fontDiary.drawBox(g, briefingText1.toCharArray(), 22, diaryTextY, 88, diaryTextHeight, 20);
        } else {
            fontDiary.drawBox(g, briefingText2.toCharArray(), 22, diaryTextY, 88, diaryTextHeight, 20);
        }

        updateBlink();
        if (blinkOn) {
            fontAteam.drawString(g, texts[22].toCharArray(), 132 - 10, 166, 72);
        }
    }

    /**
     * Shows only the selected option: palette 2 when it is enabled, palette 1 when optionDisabled
     * marks it, with each arrow hidden at its end of the list.
     */
    public final void drawSelectorMenu(Graphics g) {
        drawMenuBackground(g);
        g.drawImage(menuBImage, 132 / 2, this.menuOffsetY, Graphics.TOP | Graphics.HCENTER);

        fontMenu.setPalette(1);

        if (!game.optionDisabled[game.selectedOption]) {
            fontMenu.setPalette(2);
        } else {
            fontMenu.setPalette(1);
        }

        // draw current option
        fontMenu.drawBox(g, menuOptions[game.selectedOption].toCharArray(), 0, 87, 132, 176, Graphics.TOP | Graphics.HCENTER);

        // draw left arrow if not at first option
        if (game.selectedOption != 0) {
            fontMenu.drawBox(g, "<".toCharArray(), fontMenu.charWidth * 2, 87, 132, 176, 20);
        }

        // draw right arrow if not at last option
        if (game.selectedOption != menuOptions.length - 1) {
            fontMenu.drawBox(g, ">".toCharArray(), 132 - fontMenu.charWidth * 2, 87, 132, 176, 20);
        }

        fontMenu.setPalette(2);

        fontMenu.drawString(g, texts[29].toCharArray(), 10, 166, 68);
        fontMenu.drawString(g, texts[30].toCharArray(), 132 - 10, 166, 72);
    }

    /**
     * Like the selector, but both arrows are always shown and the option sits lower, at y 117.
     */
    public final void drawConfirmMenu(Graphics g) {
        drawMenuBackground(g);
        g.drawImage(menuBImage, 132 / 2, this.menuOffsetY, Graphics.TOP | Graphics.HCENTER);

        fontMenu.setPalette(2);
        fontMenu.drawBox(g, menuOptions[game.selectedOption].toCharArray(), 0, 117, 132, 176, Graphics.TOP | Graphics.HCENTER);
        fontMenu.drawBox(g, "<".toCharArray(), fontMenu.charWidth * 2, 117, 132, 176, 20);
        fontMenu.drawBox(g, ">".toCharArray(), 132 - fontMenu.charWidth * 2, 117, 132, 176, 20);

        fontMenu.drawString(g, texts[30].toCharArray(), 132 - 10, 166, 72);
        fontMenu.drawString(g, texts[29].toCharArray(), 10, 166, 68);
    }

    /**
     * Rows are lineHeightDiary + 7 apart from y 44. The first row is lifted 9 pixels and the last
     * one pushed down by one extra line, so with lineHeightDiary 10 row 1 is at 61 while row 0
     * sits at 35. The selected row gets a grey bar optionBarWidth wide behind "> text <".
     */
    private void drawOptionList(Graphics g) {

        // The last row is pushed down by this one extra line.
        byte optionHeight = (byte) lineHeightDiary;

        for (int i = 0; i < game.optionCount; i++) {
            resetClip(g);
            if (game.selectedOption == i) {

                // The last-row test comes first, so a list with a single option puts row 0 at the
                // last-row offset instead of lifting it.
                if (i == game.optionCount - 1) {
                    g.setColor(177, 177, 177);
                    // The bar is one and a half diary lines tall, so 15 pixels when the line
                    // height is 10.
                    g.fillRect((132 - optionBarWidth) / 2, 44 + i * (lineHeightDiary + 7) + optionHeight, optionBarWidth, lineHeightDiary * 3 / 2);
                    fontDiary.drawBox(g, ("> " + menuOptions[i] + " <").toCharArray(), 0, 44 + i * (lineHeightDiary + 7) + optionHeight, 132, 176,
                            Graphics.TOP | Graphics.HCENTER);
                } else if (i == 0) {
                    g.setColor(177, 177, 177);
                    g.fillRect((132 - optionBarWidth) / 2, 44 - 9 + i * (lineHeightDiary + 7), optionBarWidth, lineHeightDiary * 3 / 2);
                    fontDiary.drawBox(g, ("> " + menuOptions[i] + " <").toCharArray(), 0, 44 - 9 + i * (lineHeightDiary + 7), 132, 176,
                            Graphics.TOP | Graphics.HCENTER);
                } else {

                    g.setColor(177, 177, 177);
                    g.fillRect((132 - optionBarWidth) / 2, 44 + i * (lineHeightDiary + 7), optionBarWidth, lineHeightDiary * 3 / 2);
                    fontDiary.drawBox(g, ("> " + menuOptions[i] + " <").toCharArray(), 0, 44 + i * (lineHeightDiary + 7), 132, 176,
                            Graphics.TOP | Graphics.HCENTER);
                }

            } else {
                if (i == game.optionCount - 1) {
                    fontDiary.drawBox(g, menuOptions[i].toCharArray(), 0, 44 + i * (lineHeightDiary + 7) + optionHeight, 132, 176,
                            Graphics.TOP | Graphics.HCENTER);
                } else if (i == 0) {
                    fontDiary.drawBox(g, menuOptions[i].toCharArray(), 0, 44 - 9 + i * (lineHeightDiary + 7), 132, 176,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    fontDiary.drawBox(g, menuOptions[i].toCharArray(), 0, 44 + i * (lineHeightDiary + 7), 132, 176,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }

        }
    }

    /**
     * White background with the cover image centred on the screen.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(splashCoverImage, 132 / 2, 176 / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A 122 pixel popup is centred vertically for the given height. Rows start 12 pixels below its
     * top and are lineHeightAteam + 7 apart, so a menu 100 tall puts row 0 at y 50.
     */
    public final void drawMenuList(Graphics g, int menuHeight) {

        resetClip(g);
        drawFramedBox(g, 5, (176 - menuHeight) / 2, 122, menuHeight, false, popupImage);
        fontAteam.setPalette(1);
        for (int i = 0; i < game.optionCount; i++) {
            if (game.selectedOption == i) {
                fontAteam.setPalette(2);

                fontAteam.drawBox(g, menuOptions[i].toCharArray(), 0, (176 - menuHeight) / 2 + 12 + i * (lineHeightAteam + 7), 132, 176,
                        Graphics.TOP | Graphics.HCENTER);

                // restore the normal palette for the next options
                fontAteam.setPalette(1);
            } else {
                // for non selected options

                fontAteam.drawBox(g, menuOptions[i].toCharArray(), 0, (176 - menuHeight) / 2 + 12 + i * (lineHeightAteam + 7), 132, 176,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * The help text starts 5 pixels inside the popup and may use all but 40 pixels of its height,
     * leaving room for the footer drawn 4 pixels above its bottom.
     */
    public final void drawPauseHelp(Graphics g) {
        resetClip(g);
        drawFramedBox(g, 5, (176 - game.popupHeight) / 2, 122, game.popupHeight, false, popupImage);
        drawTextPanel(g, null, texts[18].toCharArray(), 15, (176 - game.popupHeight) / 2 + 5, 102, game.textScroll, game.popupHeight - 40, fontAteam);

        fontAteam.setPalette(2);
        fontAteam.drawString(g, texts[30].toCharArray(), 132 - 15, (176 - game.popupHeight) / 2 + game.popupHeight - 4, 40);
        fontAteam.setPalette(1);
    }


    public final void drawQuitConfirm(Graphics g) {
        resetClip(g);
        drawFramedBox(g, 5, (176 - game.popupHeight) / 2, 122, game.popupHeight, false, popupImage);

        int questionLines = fontAteam.wrap(this.texts[175].toCharArray(), 102).length;
        // extra line for spacing
        int questionHeight = questionLines * this.lineHeightAteam + (questionLines + 1) * this.lineHeightAteam;

        // The question is centred on y 88 using the same height rule as drawQuestion, with both
        // soft keys on the popup's bottom line.
        this.fontAteam.drawBox(g, this.texts[175].toCharArray(), 15, 88 - questionHeight / 2, 102, questionHeight, 3);

        fontAteam.setPalette(2);
        fontAteam.drawString(g, texts[21].toCharArray(), 132 - 15, (176 - game.popupHeight) / 2 + game.popupHeight - 4, 40);
        fontAteam.drawString(g, texts[20].toCharArray(), 15, (176 - game.popupHeight) / 2 + game.popupHeight - 4, 36);
        fontAteam.setPalette(1);
    }

    /**
     * Clears to black and shows the loading text with dots on both sides.
     */
    public final void drawLoadingText(Graphics g) {
        resetClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 132, 176);

        fontMenu.setPalette(2);
        String loadingText = texts[15];
        // Frames 0, 3, 6 show one dot, 1, 4, 7 two and the rest three; animFrame moves only once
        // per load or release stage, so the dots change as stages finish.
        if (this.animFrame % 3 == 0) {
            fontMenu.drawString(g, (". " + loadingText + " .").toCharArray(), 132 / 2, 176 / 2, 3);
        } else if (this.animFrame % 3 == 1) {
            fontMenu.drawString(g, (".. " + loadingText + " ..").toCharArray(), 132 / 2, 176 / 2, 3);
        } else {
            fontMenu.drawString(g, ("... " + loadingText + " ...").toCharArray(), 132 / 2, 176 / 2, 3);
        }
    }

    /**
     * Mirrors loadResources by nulling the same fields so the collector can reclaim them. Stages 2
     * and 3 release the player, enemies, ships and background layer, which this class does not
     * load, and stage 13 drops the photo that stage 15 loaded.
     */
    public final void releaseResources(int stage) {
        switch (stage) {
            case 0:
                logoImage = null;
                crackImage = null;
                break;

            case 1:
                shadowAnim = null;
                break;

            case 2:
                // Unlike stage 3 this stage has no null check, so game.player must still exist
                // when it runs.
                game.player.release();
                game.player = null;
                break;

            case 3:
                if (game.enemies != null) {
                    // Each of the first unitCount enemies is released and cleared before the array
                    // itself is dropped.
                    for (int i = 0; i < this.unitCount; i++) {
                        game.enemies[i].release();
                        game.enemies[i] = null;
                    }

                    game.enemies = null;
                }

                if (game.ships != null) {
                    for (int i = 0; i < this.shipCount; i++) {
                        game.ships[i].release();
                        game.ships[i] = null;
                    }

                    game.ships = null;
                }

                if (game.backgroundLayer != null) {
                    game.backgroundLayer.release();
                    game.backgroundLayer = null;
                }

                break;

            case 5:

                planeEffectsAnim = null;

                break;

            case 6:
                fireballAnim = null;
                break;

            case 7:
                this.popupImage = null;

                break;
            case 8:
                this.splashCoverImage = null;
                break;

            case 10:
                fontMenu = null;
                break;

            case 11:

                fontSmall = null;
                break;

            case 13:
                // Besides the photo, this stage stops the menu song and clears currentSong, the
                // same as stage 32.
                photoImage = null;

                // stop the menu music
                if (this.soundPlayer != null) {
                    if (this.soundPlayer.isPlaying(this.menuSongId)) {
                        this.soundPlayer.stop(this.menuSongId);
                    }
                    this.game.currentSong = -1;
                }

                break;

            case 14:
                menuImage = null;
                menuBImage = null;

                break;

            case 19:
                fontDiary = null;
                break;

            case 22:
                hojaAnim = null;
                break;

            case 23:

                // Also drops fontDiary and fontSmall, so screens that use them need stages 19 and
                // 11 or stage 23 to run again.
                tabsAnim = null;
                fontDiary = null;
                fontSmall = null;

                mapImage = null;
                break;

            case 25:
                shotsAnim = null;
                break;

            case 26:
                this.explodeAnim = null;
                break;

            case 27:
                splashImage = null;
                break;

            case 28:
                crackImage = null;
                break;

            case 29:
                // With bombX null again, the next load of stage 29 makes fresh arrays.
                game.world.bombX = null;

                game.world.bombDestX = null;
                game.world.bombDestY = null;
                game.world.bombX = null;
                game.world.bombY = null;
                game.world.bombStartTime = null;
                game.world.bombEndTime = null;
                game.world.bombFallTime = null;
                game.world.bombHitTime = null;
                game.world.bombActive = null;

                craterImage = null;

                bombAnim = null;
                break;

            case 30:
                cloudsAnim = null;
                break;

            case 32: // menu midi song
                if (this.soundPlayer != null) {
                    if (this.soundPlayer.isPlaying(this.menuSongId)) {
                        this.soundPlayer.stop(this.menuSongId);
                    }
                    this.game.currentSong = -1;
                }
                break;

            case 33: // percussion midi song
                if (this.soundPlayer != null) {
                    if (this.soundPlayer.isPlaying(this.percSongId)) {
                        this.soundPlayer.stop(this.percSongId);
                    }
                    this.game.currentSong = -1;
                }

                break;

            case 34: // win midi song
                if (this.soundPlayer != null) {
                    if (this.soundPlayer.isPlaying(this.winSongId)) {
                        this.soundPlayer.stop(this.winSongId);
                    }
                    this.game.currentSong = -1;
                }

                break;

            case 35: // lose midi song
                if (this.soundPlayer != null) {
                    if (this.soundPlayer.isPlaying(this.loseSongId)) {
                        this.soundPlayer.stop(this.loseSongId);
                    }
                    this.game.currentSong = -1;
                }

                break;

            case 36: // song a
                // Songs A to E are only stopped; currentSong is left as it is, unlike the menu,
                // percussion, win, lose and diary songs.
                if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.songIdA)) {
                    this.soundPlayer.stop(this.songIdA);
                }
                break;

            case 37: // song b
                if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.songIdB)) {
                    this.soundPlayer.stop(this.songIdB);
                }
                break;

            case 38: // song c
                if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.songIdC)) {
                    this.soundPlayer.stop(this.songIdC);
                }
                break;

            case 39: // song d
                if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.songIdD)) {
                    this.soundPlayer.stop(this.songIdD);
                }
                break;

            case 40:
                if (this.soundPlayer != null) {
                    if (this.soundPlayer.isPlaying(this.diarySongId)) {
                        this.soundPlayer.stop(this.diarySongId);
                    }
                    this.game.currentSong = -1;
                }
                break;

            case 42: // song e
                if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.songIdE)) {
                    this.soundPlayer.stop(this.songIdE);
                }
                break;

            case 43: // intro song
                if (this.soundPlayer != null) {
                    // The intro player is released and closed rather than only stopped, so stage
                    // 43 must load it again before it can play.
                    this.soundPlayer.deallocate(this.introSongId);
                    this.soundPlayer.close(this.introSongId);
                }

                break;

            case 44:
                bombIconAnim = null;
                break;

            case 45:
                this.planeCardImage = null;
                this.secondaryCardImage = null;

                break;

            case 46:

                aceImage = null;

                break;

            case 47:
                bf109Anim = null;

                break;

            case 48:
                spitfireAnim = null;
                break;

            case 49:

                p40Anim = null;
                break;

            case 50:
                zeroAnim = null;
                break;

            case 51:
                b17Image = null;
                break;
            case 52:
                c47Image = null;
                break;
            case 53:
                enemyAnim = null;
                break;
            case 54:
                do17Image = null;
                break;

            case 57:
                bomberShadowImage = null;
                break;

            case 58:
                trackImage = null;
                break;

            case 59:
                nightImage = null;
                break;
            case 62:
                this.antiaircraftAnim = null;

                break;

            case 63:
                this.tankAnim = null;

                break;

            case 64:
                this.trainAnim = null;

                break;

        }

        // A collection is requested after every stage, including numbers with no case.
        System.gc();

        // Same cap as in loadResources; the progress bar is not advanced here.
        if (this.animFrame < this.animMax) {
            this.animFrame++;
        }

        game.repaint();
        game.serviceRepaints();
    }

    /**
     * Types text1 under the mission photo one character per typingDelay. When it is complete and
     * the game asks for it, the diary song stops on every tick from then on; text2 blinks as a
     * prompt.
     */
    public final void drawTypingDialog(Graphics g, String text1, String text2) {
        resetClip(g);

        hojaAnim.drawFrame(g, 0, 0, 0, 0);
        resetClip(g);
        g.drawImage(this.photoImage, 132 / 2, 58, Graphics.HCENTER | Graphics.VCENTER);

        if (typedText1 != null) {
            // The text typed so far is drawn before the next character is added, so each new
            // character appears on the following frame.
            fontSmall.drawBox(g, typedText1.toCharArray(), 15, 118, 102, lineHeightSmall * 4, 3);
        }

        if (nextTypingTime < game.currentTime) {
            if (typedLen1 < text1.length()) {
                typedLen1++;
                typedText1 = text1.substring(0, typedLen1);
            } else {
                if (game.stopSongAfterText) {
                    if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.diarySongId)) {
                        this.soundPlayer.stop(this.diarySongId);
                    }
                    this.game.currentSong = -1;
                }
            }

            // Reset on every interval, also after the text is complete.
            nextTypingTime = game.currentTime + typingDelay;
        }

        updateBlink();
        if (blinkOn) {
            fontSmall.drawString(g, text2.toCharArray(), 132 - 10, 176 - 10, 72);
        }
    }

    public final void drawHighScores(Graphics g) {
        resetClip(g);

        hojaAnim.drawFrame(g, 0, 0, 0, 0);

        // top offset
        int currentY = 0 + lineHeightSmall;

        fontSmall.drawString(g, texts[8].toCharArray(), 132 / 2, currentY, 17);
        currentY += lineHeightSmall * 2;

        // Each score row is a pair: entry 0 is drawn on the left as is, and entry 1 is parsed as
        // the number.
        int scoreCount = (byte) game.highScores.length;
        currentY += lineHeightSmall * 2;

        for (int i = 0; i < scoreCount; i++) {
            // A score that is not a valid integer makes parseInt throw, and the screen is not
            // drawn.
            int score = Integer.parseInt(game.highScores[i][1]);
            String rank;
            // Rank bands: under 5000, under 10000, under 16000, under 23000 and the rest. A score
            // of 12000 picks entry 95; exactly 23000 picks entry 97.
            if (score < 5000) {
                rank = texts[93];
            } else if (score < 10000) {
                rank = texts[94];
            } else if (score < 16000) {
                rank = texts[95];
            } else if (score < 23000) {
                rank = texts[96];
            } else {
                rank = texts[97];
            }

            String date = game.highScores[i][0];
            // The title sits one line down and the first row five lines down; rows are two lines
            // apart.
            fontSmall.drawString(g, date.toCharArray(), 8, currentY, 20);
            fontSmall.drawString(g, rank.toCharArray(), 132 / 2, currentY, 17);
            fontSmall.drawString(g, String.valueOf(score).toCharArray(), 124, currentY, 24);

            currentY += lineHeightSmall * 2;
        }

        fontSmall.drawString(g, texts[30].toCharArray(), 132 - 10, 176 - 10, 72);
    }

    public final void drawSummary(Graphics g) {
        resetClip(g);

        hojaAnim.drawFrame(g, 0, 0, 0, 0);

        int numLines = fontSmall.wrap(texts[99].toCharArray(), 92).length;
        // The block height adds two extra spacings to the lines: three lines at height 8 with
        // spacing 1 give 24 + 5 = 29.
        int textBlockHeight = numLines * lineHeightSmall + fontSmall.spacing * (numLines + 2);

        fontSmall.drawString(g, texts[98].toCharArray(), 132 / 2, 0 + lineHeightSmall, 17);
        fontSmall.drawBox(g, texts[99].toCharArray(), 20, 3 * lineHeightSmall, 92, textBlockHeight, 17);

        fontSmall.drawString(g, String.valueOf(game.summaryValue).toCharArray(), 132 / 2,
                3 * lineHeightSmall + lineHeightSmall + textBlockHeight, 17);

        // The icon is centred by its width on the vertical middle of the screen.
        game.summaryIcon.draw(g, 132 / 2 - game.summaryIcon.width / 2, 88);

        fontSmall.drawString(g, texts[29].toCharArray(), 10, 166, 68);
    }

    /**
     * Loops to bursts.length but reads only xs, ys, active and startTimes, so those arrays must be
     * at least as long; each burst plays from its own start time.
     */
    public final void drawFlakBursts(Graphics g, int[] xs, int[] ys, int[][] bursts, boolean[] active, long[] startTimes,
            int screenX, int screenY, long now) {
        for (int i = 0; i < bursts.length; i++) {
            resetClip(g);
            if (active[i]) {
                // World positions are made screen pixels by subtracting the view origin and
                // dividing by 10000, so 1250000 with a view at 500000 gives x 75.
                antiaircraftAnim.drawTimed(g, 0, now - startTimes[i], (xs[i] - screenX) / 10000, (ys[i] - screenY) / 10000, false, 0);
            }
        }
    }

    /**
     * The same as drawFlakBursts except that the colour is set to black before each burst.
     */
    public final void drawFlakBurstsDark(Graphics g, int[] xs, int[] ys, int[][] bursts, boolean[] active, long[] startTimes,
            int screenX, int screenY, long now) {
        for (int i = 0; i < bursts.length; i++) {
            resetClip(g);
            g.setColor(0);
            if (active[i]) {
                antiaircraftAnim.drawTimed(g, 0, now - startTimes[i], (xs[i] - screenX) / 10000, (ys[i] - screenY) / 10000, false, 0);
            }
        }
    }

    /**
     * Uses typedLen2 as its counter and typedText1 as its output, so it shares that state with the
     * other typing methods. When complete it may stop the diary song and sets typingDone, after
     * which the whole text shows at once.
     */
    public final void drawTypingLine(Graphics g, String text) {
        if (typingDone) {
            typedLen2 = text.length();
            typedText1 = text.substring(0, typedLen2);
        } else if (nextTypingTime < game.currentTime) {
            if (typedLen2 < text.length()) {
                typedLen2++;
                typedText1 = text.substring(0, typedLen2);
            } else {
                if (game.stopSongAfterText) {
                    if (this.soundPlayer != null && this.soundPlayer.isPlaying(this.diarySongId)) {
                        this.soundPlayer.stop(this.diarySongId);
                    }
                    this.game.currentSong = -1;
                }
                typingDone = true;
            }

            nextTypingTime = game.currentTime + typingDelay;
        }

        // typedText1 must be non-null here: it is filled by the branches above, or must be left
        // over from earlier typing.
        fontAteam.drawBox(g, typedText1.toCharArray(), 0, 88, 132, 88, 17);
    }

    /**
     * Tiles an image step pixels apart inside the clip. For the full screen with step 32, rows run
     * from 0 to 192 (seven) and columns from 0 to 160 (six), so the last ones hang past the edge
     * and are clipped.
     */
    public static void tileImage(Graphics g, int x, int y, int width, int height, Image tile, int step) {
        g.setClip(x, y, width, height);
        for (int tileY = y; tileY <= y + height + step; tileY += step) {
            for (int tileX = x; tileX < width + step; tileX += step) {
                g.drawImage(tile, tileX, tileY, 20);
            }
        }
    }

    /**
     * The full texts typed by drawTypingIntro and the prefixes shown so far; the prefixes stay
     * null until the first character is typed.
     */
    public String typingSource1;
    public String typedText1;
    public String typingSource2;
    public String typedText2;
    /**
     * Position and height of the text box on the diary page.
     */
    public int diaryTextY;
    public String briefingText1;
    public String briefingText2;
    public int diaryTextHeight;
    /**
     * Bird position in map pixels; drawBirds moves it by one pixel on each axis every frame.
     */
    public int birdX;
    public int birdY;

    /**
     * Lists the mission results in rows two lines apart, with labels in palette 1 and values in
     * palette 2, between two white rules.
     */
    public final void drawScoreSheet(Graphics g) {
        tileImage(g, 0, 0, 132, 176, this.transImage, 32);

        fontAteam.setPalette(1);

        fontAteam.drawString(g, texts[136].toCharArray(), 132 / 2, 17, 17);
        resetClip(g);

        // line below the title
        g.setColor(0xFFFFFF);
        // The rule under the title is 2 pixels thick with 22 pixels free on each side.
        g.fillRect(0 + 22, 17 + (3 * lineHeightAteam) / 2, 132 - 44, 2);

        int y = 17 + lineHeightAteam * 2;

        fontAteam.drawString(g, texts[137].toCharArray(), 10, y, 20);
        fontAteam.setPalette(2);
        fontAteam.drawString(g, String.valueOf(game.shotDownCount).toCharArray(), 132 - 10, y, 24);

        y += lineHeightAteam * 2;

        fontAteam.setPalette(1);
        fontAteam.drawString(g, texts[138].toCharArray(), 10, y, 20);
        fontAteam.setPalette(2);
        fontAteam.drawString(g, String.valueOf(game.bombsLeft).toCharArray(), 132 - 10, y, 24);

        y += lineHeightAteam * 2;

        fontAteam.setPalette(1);
        fontAteam.drawString(g, texts[139].toCharArray(), 10, y, 20);
        fontAteam.setPalette(2);
        fontAteam.drawString(g, String.valueOf(game.hitsTaken).toCharArray(), 132 - 10, y, 24);

        y += lineHeightAteam * 2;

        fontAteam.setPalette(1);
        fontAteam.drawString(g, texts[140].toCharArray(), 10, y, 20);
        fontAteam.setPalette(2);
        if (game.missionWon) {
            // The time bonus loses an equal share of 3000 per elapsed second: a 300 second limit
            // costs 10 a second, so 120 seconds leave 1800. A lost mission shows 0.
            fontAteam.drawString(g,
                    String.valueOf(3000L - (3000L / (game.timeLimit / 1000L)) * (game.elapsedTime / 1000L)).toCharArray(),
                    132 - 10, y, 24);
        } else {
            fontAteam.drawString(g, "0".toCharArray(), 132 - 10, y, 24);
        }

        y += lineHeightAteam * 2;

        // A won mission adds a fixed 150 line.
        if (game.missionWon) {
            fontAteam.setPalette(1);
            fontAteam.drawString(g, texts[141].toCharArray(), 10, y, 20);
            fontAteam.setPalette(2);
            fontAteam.drawString(g, "150".toCharArray(), 132 - 10, y, 24);

            y += lineHeightAteam * 2;
        }

        // Missions 4, 7, 9 and 10 award an extra 150 line only when hitsTaken is zero.
        if (game.missionIndex == 4 || game.missionIndex == 7 || game.missionIndex == 9 || game.missionIndex == 10) {
            if (game.hitsTaken == 0) {
                fontAteam.setPalette(1);
                fontAteam.drawString(g, texts[142].toCharArray(), 10, y, 20);
                fontAteam.setPalette(2);
                fontAteam.drawString(g, "150".toCharArray(), 132 - 10, y, 24);

                y += lineHeightAteam * 2;
            }
        }

        // separator line
        resetClip(g);
        g.fillRect(0 + 22, y - lineHeightAteam / 2, 132 - 44, 2);

        fontAteam.setPalette(1);
        short[][] scoreLabelLines = fontAteam.wrap(texts[143].toCharArray(), 102);
        // The label height adds one more spacing than there are lines: two lines at height 10 with
        // spacing 2 give 26.
        int scoreLabelHeight = scoreLabelLines.length * lineHeightAteam + (scoreLabelLines.length + 1) * fontAteam.spacing;

        fontAteam.drawBox(g, texts[143].toCharArray(), 15, y + 3, 102, scoreLabelHeight, 17);
        y += lineHeightAteam + scoreLabelHeight + 3;

        fontAteam.setPalette(2);
        // The lines above are not summed here; the total shown is game.finalScore, drawn 10 pixels
        // above y.
        fontAteam.drawString(g, String.valueOf(game.finalScore).toCharArray(),
                132 / 2, y - 10, 17);
    }

    /**
     * The background is drawn at x 10, centred on y 88. The text is wrapped to 112 - textOffset
     * and starts at 13 + textOffset, so an offset of 20 gives width 92 at x 33.
     */
    public final void drawCenteredText(Graphics g, Image background, String text) {
        resetClip(g);
        g.drawImage(background, 10, 88, 6);

        short[][] wrapped = fontAteam.wrap(text.toCharArray(), 112 - textOffset);
        // A single line counts as just its height; more lines add the spacing to each line.
        int textHeight = wrapped.length == 1 ? wrapped.length * lineHeightAteam : wrapped.length * (fontAteam.spacing + lineHeightAteam);

        // The block is centred vertically on the screen.
        int centerY = (176 - textHeight) / 2;
        int textX = 3 + textOffset + 10;
        int textWidth = 112 - textOffset;

        fontAteam.drawLines(g, text.toCharArray(), textX, centerY, textWidth, textHeight, 20, 0, wrapped.length);
    }

    /**
     * The splash image is centred horizontally at the top. The won label shows only for missions
     * up to 10, the lost label only when missionLost is set, and neither when both flags are
     * false.
     */
    public final void drawResult(Graphics g) {
        resetClip(g);
        drawMenuBackground(g);
        g.drawImage(splashImage, 66, 35, 17);

        if (game.missionWon && game.missionIndex <= 10) {
            fontAteam.setPalette(2);
            fontAteam.drawString(g, texts[170].toCharArray(), 66, 35 - (lineHeightAteam + 2 * fontAteam.spacing), 3);
        } else if (game.missionLost) {
            fontAteam.setPalette(2);
            fontAteam.drawString(g, texts[171].toCharArray(), 66, 35 - (lineHeightAteam + 2 * fontAteam.spacing), 3);
        }

        // Winning mission 10 with no losses adds two more lines, one above the splash and one near
        // the bottom.
        if (game.missionIndex == 10 && game.missionWon && game.lossCount == 0) {
            fontAteam.setPalette(2);
            fontAteam.drawString(g, texts[98].toCharArray(), 66, 35 - (lineHeightAteam + fontAteam.spacing) + 2, 17);
            fontAteam.drawString(g, texts[172].toCharArray(), 66, 176 - 3 * lineHeightAteam + fontAteam.spacing, 33);
        }

        fontAteam.setPalette(1);
        fontAteam.drawString(g, texts[1].toCharArray(), 132 - fontAteam.stringWidth(texts[1].toCharArray()) - 5, 176 - lineHeightAteam + 4, 36);
    }

    /**
     * Flips the blink phase every 500 ms. The flip times come from System.currentTimeMillis but
     * are compared with game.currentTime, so the phases match only while those two clocks agree.
     * Every caller shares one phase, and each call can flip it.
     */
    private void updateBlink() {
        if (!blinkOn) {
            if (blinkNextTime < game.currentTime) {
                blinkOffTime = System.currentTimeMillis() + 500L;
                blinkOn = true;
            }
        } else if (blinkOffTime < game.currentTime) {
            blinkNextTime = System.currentTimeMillis() + 500L;
            blinkOn = false;
        }
    }

    /**
     * The logo is centred on the mirrored menu background.
     */
    public final void drawTitle(Graphics g) {
        drawMenuBackground(g);
        g.drawImage(logoImage, 132 / 2, 176 / 2, 3);

        // Each crack is drawn only when its x is not -1, so up to three cracks can show.
        if (crackImage != null) {
            if (game.crack1X != -1) {
                g.drawImage(crackImage, game.crack1X, game.crack1Y, 20);
            }
            if (game.crack2X != -1) {
                g.drawImage(crackImage, game.crack2X, game.crack2Y, 20);
            }
            if (game.crack3X != -1) {
                g.drawImage(crackImage, game.crack3X, game.crack3Y, 20);
            }
        }
    }

    public final void drawWorld(Graphics g, Unit[] enemyPlanes, Ship[] ships, Unit playerPlane, Collision col) {
        int screenX = col.viewX;
        int screenY = col.viewY;
        byte bombCount = col.bombCount;

        // Drawing goes from back to front: frame, background layer, track marks, ground, low
        // ships, night, birds, cloud shadows, enemies, other ships, player, clouds, markers,
        // target, bomb row and broken glass.
        resetClip(g);
        g.setColor(0x000000);
        // drawRect covers one pixel more than its size, so 131 by 175 outlines the full 132 by 176
        // screen.
        g.drawRect(0, 0, 131, 175);

        resetClip(g);
        // Only missions 5 and 8 draw the tiled background layer.
        if (this.game.missionIndex == 8 || this.game.missionIndex == 5) {
            this.game.backgroundLayer.draw(g, screenX, screenY);
        }

        if (this.game.ships != null) {
            this.drawTrackMarks(g, screenX, screenY, this.game.ships);
        }

        col.drawGround(g, ships, craterImage, bombAnim, explodeAnim, this.game.currentTime);
        // In missions 3, 4 and 9 the ships are drawn under the night layer, clouds and planes; in
        // the other missions except 6 they are drawn after the enemies, and in mission 6 drawShips
        // does not run at all, though their markers still do.
        if (this.game.missionIndex == 3 || this.game.missionIndex == 4 || this.game.missionIndex == 9) {

            this.drawShips(g, ships, screenX, screenY);
        }

        // night
        if (col.night) {
            // The night image is tiled over the whole screen above the ground and ships.
            g.setClip(0, 0, 132, 176);
            tileImage(g, 0, 0, 132, 176, nightImage, 32);
        }

        if (birdsAnim != null) {
            this.drawBirds(g);
        }

        // clouds
        this.drawClouds(g, false);

        this.drawUnits(g, enemyPlanes, screenX, screenY);
        if (this.game.missionIndex != 3 && this.game.missionIndex != 4 && this.game.missionIndex != 6 && this.game.missionIndex != 9) {
            this.drawShips(g, ships, screenX, screenY);
        }

        // State 3 hides the player plane entirely; state 4 is handled inside drawPlayer.
        if (playerPlane.state != 3) {
            this.drawPlayer(g, screenX, screenY, playerPlane);
        }

        this.drawClouds(g, true);
        this.drawUnitMarkers(g, this.game.player, enemyPlanes, screenX, screenY);
        this.drawShipMarkers(g, playerPlane, ships, screenX, screenY);

        // The target marker needs a mission other than 0, the HUD on and no target lock.
        if (this.game.missionIndex != 0 && this.game.showHud && this.game.world.targetLock == 0) {
            this.drawTarget(g, playerPlane, this.game.targetX, this.game.targetY, screenX, screenY);
        }

        if (this.game.showHud) {
            // The bomb count and mode come from the collision object and canvas each frame.
            this.drawBombRow(g, bombCount, 10, 10, this.game.bombAnimating, this.game.currentTime, this.game.bombAnimStart, this.game.bombRowMode);
        }

        resetClip(g);
        this.drawBrokenGlass(g);
    }

    /**
     * Draws the plane with its effects, or only the explosion when it is in state 4.
     */
    private void drawPlayer(Graphics g, int screenX, int screenY, Unit playerPlane) {
        if (playerPlane.state != 4) {
            playerPlane.draw(g, screenX, screenY);

            // Effects are left out while paused, once the mission is over and in state 27; state 4
            // draws the explosion instead of the plane.
            if (this.game.state != GameCanvas.PAUSED && this.game.state != GameCanvas.MISSION_OVER && this.game.state != 27) {
                playerPlane.drawEffects(g, this.shadowAnim, this.planeEffectsAnim, this.shotsAnim, this.explodeAnim, screenX,
                        screenY);
            }
        } else {
            playerPlane.drawExplosion(g, this.planeEffectsAnim, this.fireballAnim, this.explodeAnim, screenX, screenY);

        }
    }

    // track marks of ground units
    private void drawTrackMarks(Graphics g, int screenX, int screenY, Ship[] ships) {
        for (int i = 0; i < ships.length; i++) {
            // Only units of kind 0 leave marks, and only when the track image is loaded.
            if (ships[i].kind == 0) {
                if (trackImage != null) {

                    int shipOffsetX = (ships[i].x - screenX) / 10000;
                    int shipOffsetY = (ships[i].y - screenY) / 10000;

                    // The marks sit 2 pixels right of the unit's screen x, less tankOffset: a unit
                    // at world x 500000 with the view at 0 puts them at 52 - tankOffset.
                    shipOffsetX += 2;

                    // Direction 0 clips the marks from the unit down to the bottom of the screen,
                    // and direction 2 from the top down to the unit; other directions draw none.
                    // The clip strip is 20 pixels wide.
                    if (ships[i].direction == 0) {
                        g.setClip(shipOffsetX - tankOffset, shipOffsetY, 20, 176);
                        drawVerticalTiles(g, shipOffsetX - tankOffset, 0, 176, trackImage,
                                this.trackHeight);

                    }

                    if (ships[i].direction == 2) {
                        g.setClip(shipOffsetX - tankOffset, 0, 20, shipOffsetY);
                        drawVerticalTiles(g, shipOffsetX - tankOffset, 0, 176, trackImage,
                                this.trackHeight);

                    }
                }
            }

        }
    }

    /**
     * A red marker is shown for each enemy not in state 3 or 5 that is off screen.
     */
    private void drawUnitMarkers(Graphics g, Unit playerPlane, Unit[] enemyPlanes, int screenX, int screenY) {
        resetClip(g);

        for (int i = 0; i < this.unitCount; i++) {
            if (enemyPlanes[i].state != 3 && enemyPlanes[i].state != 5) {
                this.drawEdgeMarker(g, enemyPlanes[i].x, enemyPlanes[i].y, screenX, screenY, playerPlane, 0xFF0000,
                        false);
            }
        }
    }

    /**
     * Blue markers for ships, leaving out states 3 and 5 and kinds 20 and 30.
     */
    private void drawShipMarkers(Graphics g, Unit playerPlane, Ship[] ships, int screenX, int screenY) {
        resetClip(g);
        for (int i = 0; i < this.shipCount; i++) {
            if (ships[i].state != 3 && ships[i].state != 5 && ships[i].kind != 20 && ships[i].kind != 30) {
                this.drawEdgeMarker(g, ships[i].x, ships[i].y, screenX, screenY, playerPlane, 0x0000ff, false);
            }
        }
    }

    /**
     * A gold marker that is shown even when the target is on screen.
     */
    private void drawTarget(Graphics g, Unit playerPlane, int targetX, int targetY, int screenX, int screenY) {
        resetClip(g);
        this.drawEdgeMarker(g, targetX, targetY, screenX, screenY, playerPlane, 0xEAC553, true);
    }

    // points a triangle from the screen edge towards an off-screen target
    private void drawEdgeMarker(Graphics g, int targetX, int targetY, int screenX, int screenY, Unit playerPlane, int color,
                               boolean evenOnScreen) {
        int indicatorX = 0;
        int indicatorY = 0;
        int indicatorDirection = 0;

        // Without the evenOnScreen flag, targets within 10 pixels of the view draw nothing.
        if (!Collision.isOnScreen(targetX / 10000, targetY / 10000, screenX, screenY, 10) || evenOnScreen) {
            // Even results pick one edge: 0 top, 2 right, 4 bottom, 6 left, with the other axis
            // clamped to 10 pixels from the corners. Odd results are diagonals that choose a side
            // edge when the horizontal distance is larger, and the top or bottom edge otherwise.
            switch (playerPlane.directionTo(targetX, targetY)) {
                case 0:
                    indicatorX = Math.max(0 + 10, Math.min(132 - 10, (targetX - screenX) / 10000));
                    indicatorY = 0 + 10;
                    indicatorDirection = 0;
                    break;

                case 1:
                    // With dx 300000 and dy 100000 the difference is positive, so the marker goes
                    // on the right edge; a tie goes to the top edge.
                    if (Math.abs(playerPlane.x - targetX) - Math.abs(targetY - playerPlane.y) > 0) {

                        if ((targetY - screenY) / 10000 < 0) {
                            indicatorY = 0 + 10;
                        } else {
                            indicatorY = (targetY - screenY) / 10000;

                        }

                        indicatorX = 132 - 10;
                        indicatorDirection = 2;
                    } else {
                        if ((targetX - screenX) / 10000 > 132) {
                            indicatorX = 132 - 10;
                            indicatorY = 0 + 10;
                            indicatorDirection = 0;
                        } else {
                            indicatorX = (targetX - screenX) / 10000;
                            indicatorY = 0 + 10;
                            indicatorDirection = 0;
                        }

                    }
                    break;

                case 2:
                    indicatorX = 132 - 10;
                    indicatorY = Math.max(0 + 10, Math.min(176 - 10, (targetY - screenY) / 10000));
                    indicatorDirection = 2;
                    break;

                case 3:
                    if (Math.abs(playerPlane.x - targetX) - Math.abs(targetY - playerPlane.y) > 0) {

                        if ((targetY - screenY) / 10000 > 176) {
                            indicatorY = 176 - 10;
                        } else {
                            indicatorY = (targetY - screenY) / 10000;

                        }

                        indicatorX = 132 - 10;
                        indicatorDirection = 2;
                    } else {

                        if ((targetX - screenX) / 10000 > 132) {
                            indicatorX = 132 - 10;
                        } else {
                            indicatorX = (targetX - screenX) / 10000;
                        }

                        indicatorY = 176 - 10;
                        indicatorDirection = 3;

                    }
                    break;

                case 4:

                    indicatorX = Math.max(0 + 10, Math.min(132 - 10, (targetX - screenX) / 10000));
                    indicatorY = 176 - 10;
                    indicatorDirection = 3;
                    break;

                case 5:
                    if (Math.abs(playerPlane.x - targetX) - Math.abs(targetY - playerPlane.y) > 0) {

                        if ((targetY - screenY) / 10000 > 176) {
                            indicatorY = 176 - 10;
                        } else {
                            indicatorY = (targetY - screenY) / 10000;

                        }

                        indicatorX = 0 + 10;
                        indicatorDirection = 1;
                    } else {
                        if ((targetX - screenX) / 10000 < 0) {
                            indicatorX = 0 + 10;
                        } else {
                            indicatorX = (targetX - screenX) / 10000;
                        }

                        indicatorY = 176 - 10;
                        indicatorDirection = 3;
                    }
                    break;

                case 6:
                    indicatorX = 0 + 10;
                    indicatorY = Math.max(0 + 10, Math.min(176 - 10, (targetY - screenY) / 10000));
                    indicatorDirection = 1;
                    break;

                case 7:
                    if (Math.abs(playerPlane.x - targetX) - Math.abs(targetY - playerPlane.y) > 0) {

                        if ((targetY - screenY) / 10000 < 0) {
                            indicatorY = 0 + 10;
                        } else {
                            indicatorY = (targetY - screenY) / 10000;

                        }

                        indicatorX = 0 + 10;
                        indicatorDirection = 1;
                    } else {
                        if ((targetX - screenX) / 10000 < 0) {
                            indicatorX = 0 + 10;
                        } else {
                            indicatorX = (targetX - screenX) / 10000;
                        }

                        indicatorY = 0 + 10;
                        indicatorDirection = 0;

                    }
                    break;
            }

            // The triangle always has a 10 pixel base; only its length shows the distance.
            this.drawTriangleMarker(g, indicatorX, indicatorY, color, 10, markerLength(targetX, targetY, playerPlane),
                    indicatorDirection);
        }
    }

    /**
     * Length from Manhattan distance in pixels: up to 132 gives 15, up to 198 gives 7, up to 264
     * gives 5 and anything further gives 3, so a target 150 pixels away gets 7.
     */
    private static int markerLength(int targetX, int targetY, Unit playerPlane) {
        int triangleLength = 0;
        int absDist = (Math.abs(targetX - playerPlane.x) + Math.abs(targetY - playerPlane.y)) / 10000;

        if (absDist > 132) {
            if (absDist > 132 + 66) {
                if (absDist > 132 + 66 + 66) {
                    triangleLength = 3;
                } else {
                    triangleLength = 5;
                }
            } else {
                triangleLength = 7;
            }
        } else {
            triangleLength = 15;
        }
        return triangleLength;
    }

    /**
     * The birds are drawn at their map position less the camera, timed by the absolute game time.
     */
    private void drawBirds(Graphics g) {
        int x = birdX - game.world.cameraX / 10000;
        int y = birdY - game.world.cameraY / 10000;

        this.birdsAnim.drawTimed(g, 0, game.currentTime, x, y, true, 0);

        // Each axis wraps on its own: below 0 x jumps to the map width in pixels and y to the map
        // height, so the flock crosses the map diagonally and reappears.
        birdX--;
        if (birdX < 0) {
            birdX = game.world.mapCols * game.world.tileWidth;
        }

        birdY--;
        if (birdY < 0) {
            birdY = game.world.mapRows * game.world.tileHeight;
        }

    }

    /**
     * Forty clouds; with upper false the shadow positions are drawn under the planes, and with
     * upper true the clouds themselves are drawn above them, using the same frame for each.
     */
    private void drawClouds(Graphics g, boolean upper) {
        if (this.cloudsAnim != null) {
            // The clip reaches 140 pixels left and 100 up past the screen and ends at its right
            // and bottom edges.
            g.setClip(-140, -100, 272, 276);
            int cloudCount = 40;
            int x;
            int y;
            if (upper) {
                for (int i = 0; i < cloudCount; i++) {
                    x = game.world.cloudX[i] - game.world.cameraX / 10000;
                    y = game.world.cloudY[i] - game.world.cameraY / 10000;
                    // Clouds are skipped when more than 140 pixels left or right of the screen or
                    // 78 above or below it, so world arrays must hold at least forty entries.
                    if (x > -140 && x < 132 + 140 && y > -78 && y < 176 + 78) {
                        this.cloudsAnim.drawFrame(g, game.world.cloudFrame[i], x, y, 0);
                    }
                }

            } else {
                for (int i = 0; i < cloudCount; i++) {
                    x = game.world.cloudShadowX[i] - game.world.cameraX / 10000;
                    y = game.world.cloudShadowY[i] - game.world.cameraY / 10000;
                    if (x > -140 && x < 132 + 140 && y > -78 && y < 176 + 78) {
                        this.cloudsAnim.drawFrame(g, game.world.cloudFrame[i], x, y, 0);
                    }
                }
            }
        }

    }

    /**
     * Draws one tile more than the height needs: height 176 with tiles 8 tall draws at 0 through
     * 184, which is 24 tiles. tileHeight must be positive or the loop never ends.
     */
    private static void drawVerticalTiles(Graphics g, int x, int y, int height, Image tileImage, int tileHeight) {
        for (int i = y; i <= y + height + tileHeight; i = i + tileHeight) {
            g.drawImage(tileImage, x, i, 20);
        }
    }

    /**
     * Two 5 pixel bars that grow upwards from y 171: health on the left, on a 0 to 20 scale, and
     * heat on the right, on a 0 to 120 scale.
     */
    public final void drawHealthAndHeat(Graphics g) {

        resetClip(g);
        if (game.health < 5) {
            g.setColor(0xff0000);
        } else if (game.health < 10) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0x00ff00);
        }
        // Health 12 fills from y 159 down to 171, 12 pixels tall; below 5 it is red, below 10
        // yellow, otherwise green.
        g.fillRect(5, 151 + (20 - game.health), 5, 20 - (20 - game.health));
        g.setColor(0xffffff);
        g.drawRect(4, 150, 6, 21);

        if (game.heat > 90) {
            g.setColor(0xff0000);
        } else if (game.heat > 60) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0x00ff00);
        }

        // Heat is scaled to 20 pixels, so 90 fills 15 pixels starting at y 156.
        g.fillRect(132 - 10, 171 - game.heat * 20 / 120, 5, game.heat * 20 / 120);
        g.setColor(0xffffff);
        g.drawRect(132 - 11, 150, 6, 21);
        // Above 90 the bar turns red and a blinking HEAT label appears beside it.
        if (game.heat > 90) {

            // blink
            updateBlink();
            if (blinkOn) {
                fontAteam.setPalette(2);
                fontAteam.drawString(g, "HEAT".toCharArray(), 132 - 15, 171 - lineHeightAteam - fontAteam.spacing, 10);
                fontAteam.setPalette(1);
            }
        }

    }

    /**
     * Enemies in states 3 and 5 or off screen are not drawn, but drawExplosion runs for every
     * enemy so a running explosion finishes even after the unit is hidden. Effects are left out in
     * the paused and mission-over states.
     */
    private void drawUnits(Graphics g, Unit[] enemyPlanes, int screenX, int screenY) {

        for (int i = 0; i < this.unitCount; i++) {
            if (enemyPlanes[i].state != 3 && enemyPlanes[i].state != 5) {
                if (Collision.isOnScreen(this.game.enemies[i].x / 10000, this.game.enemies[i].y / 10000, screenX, screenY, -1)) {

                    enemyPlanes[i].draw(g, screenX, screenY);
                    if (this.game.state != GameCanvas.PAUSED && this.game.state != GameCanvas.MISSION_OVER) {
                        enemyPlanes[i].drawEffects(g, this.shadowAnim, this.planeEffectsAnim, this.shotsAnim, this.explodeAnim,
                                screenX, screenY);

                    }
                }

            }

            enemyPlanes[i].drawExplosion(g, this.planeEffectsAnim, this.fireballAnim, this.explodeAnim, screenX, screenY);

        }
    }

    /**
     * Ships on screen and not in states 3 or 5 are drawn with their shadow; the on-screen test
     * reads game.ships while drawing uses the array passed in.
     */
    private void drawShips(Graphics g, Ship[] ships, int screenX, int screenY) {
        for (int i = 0; i < this.shipCount; i++) {
            if (ships[i].state != 3 && ships[i].state != 5) {
                if (Collision.isOnScreen(this.game.ships[i].x / 10000, this.game.ships[i].y / 10000, screenX, screenY, -1)) {
                    ships[i].draw(g, screenX, screenY);

                    ships[i].drawShadow(g, this.bomberShadowImage, this.planeEffectsAnim, this.explodeAnim, screenX,
                            screenY);

                }
            }

            // The explosion step runs for every ship, hidden or not, so a running explosion can
            // finish.
            ships[i].drawExplosion(g, this.planeEffectsAnim, this.explodeAnim, screenX, screenY);

        }
    }

    /**
     * Draws a box from a nine-part image with border borderSize: corners copied once, edges and
     * centre tiled from the middle part. With a 40 pixel image and border 12 the middle tile is 16
     * wide; a 122 wide box has 98 pixels inside, filled by 6 full tiles and a last one clipped to
     * 2. openRight true leaves out the right edge and corners.
     */
    private void drawFramedBox(Graphics g, int x, int y, int width, int height, boolean openRight, Image img) {
        // The middle tile size is the image size less both borders, so the image must be wider and
        // taller than twice borderSize for the tile loops to work.
        int contentW = width - this.borderSize * 2;
        int contentH = height - this.borderSize * 2;
        int tileW = img.getWidth() - this.borderSize * 2;
        int tileH = img.getHeight() - this.borderSize * 2;
        // top side
        int posX = x + this.borderSize;
        int posY = y + height - this.borderSize;
        // Runs contentW / tileW + 1 times, and the last tile is clipped to whatever width remains.
        for (int i = 0; i <= contentW / tileW; i++) {
            int w = posX + tileW >= x + width - this.borderSize ? x + width - this.borderSize - posX : tileW;

            g.setClip(posX, y, w, this.borderSize);
            g.drawImage(img, posX - this.borderSize, y, 20);
            // bottom side
            g.setClip(posX, posY, w, this.borderSize);
            // The bottom edge shifts the image up so that its bottom border rows land in the clip.
            g.drawImage(img, posX - this.borderSize, posY - (img.getHeight() - this.borderSize), 20);

            posX += tileW;
        }
        // left and right border
        posX = x + width - this.borderSize;
        posY = y + this.borderSize;
        for (int j = 0; j <= contentH / tileH; j++) {
            int h = posY + tileH >= y + height - this.borderSize ? y + height - this.borderSize - posY : tileH;

            g.setClip(x, posY, this.borderSize, h);

            g.drawImage(img, x, posY - this.borderSize, 20);

            if (!openRight) {
                g.setClip(posX, posY, this.borderSize, h);

                g.drawImage(img, posX - (img.getWidth() - this.borderSize), posY - this.borderSize, 20);
            }
            posY += tileH;
        }
        // top left corner
        posY = y + height - this.borderSize;
        g.setClip(x, y, this.borderSize, this.borderSize);
        g.drawImage(img, x, y, 20);
        // bottom left corner
        g.setClip(x, posY, this.borderSize, this.borderSize);
        g.drawImage(img, x, posY - (img.getWidth() - this.borderSize), 20);

        if (!openRight) {

            posX = x + width - this.borderSize;

            // top right corner
            g.setClip(posX, y, this.borderSize, this.borderSize);
            g.drawImage(img, posX - (img.getWidth() - this.borderSize), y, 20);

            // bottom right corner
            g.setClip(posX, posY, this.borderSize, this.borderSize);
            g.drawImage(img, posX - (img.getWidth() - this.borderSize), posY - (img.getWidth() - this.borderSize),
                    20);

        }
        // fill center
        int centerY = y + this.borderSize;
        // The centre repeats the image's middle part in a grid, each cell clipped to the space
        // left inside the borders.
        for (int i = 0; i <= contentH / tileH; i++) {
            int cellX = x + this.borderSize;
            for (int f = 0; f <= contentW / tileW; f++) {
                int cellW = cellX + tileW >= x + width - this.borderSize ? x + width - this.borderSize - cellX : tileW;
                int cellH = centerY + tileH >= y + height - this.borderSize ? y + height - this.borderSize - centerY
                        : tileH;

                g.setClip(cellX, centerY, cellW, cellH);
                g.drawImage(img, cellX - this.borderSize, centerY - this.borderSize, 20);
                cellX += tileW;
            }

            centerY += tileH;

        }
    }


    /**
     * Many methods set narrow clips and leave them in place, so callers reset to the full 132 by
     * 176 screen before drawing anything that must not be cut.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 132, 176);
    }

}
