/*
 * Runs a table-tennis match between the player and a computer rival, with its menus, loading
 * screen and stored options. Everything is drawn into a 240x320 off-screen image, and paint copies
 * that image centred on the real screen. The constructor starts a thread whose run loads the
 * images, shows the logo and blocks in the menu loop checkKeys until a match starts. That thread
 * then starts a second thread on the same object that calls notify every frameTime ms, while the
 * first runs mainLoop and gameLoop and waits in waitEnd between frames. Key callbacks only write
 * the KEY_ fields (apart from soft-key commands), and the menu and game loops poll and reset them.
 * A point moves through numbered phases: calcParable samples each leg of the ball's flight from a
 * three-point curve into the PX, PY, PX2 and PY2 tables, updateEngine walks one slot per frame,
 * and endRally handles the finished point.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class PlayCanvas extends GameCanvas implements Runnable {

    /**
     * Off-screen 240x320 image that every drawing call targets through gameGraphics; paint only
     * copies it, so a frame becomes visible after repaint and serviceRepaints.
     */
    private Image gameBuffer;
    private Graphics gameGraphics;
    /**
     * Logical screen size, fixed in the constructor to 240 by 320; all drawing coordinates in this
     * class are in this space, whatever the phone's real size.
     */
    private int FULL_WIDTH;
    private int FULL_HEIGHT;
    private int HALF_WIDTH;
    private int BAR_TOP;
    private int BAR_HEIGHT;
    /**
     * Real canvas size, read once in the constructor and used only to compute XOFS and YOFS.
     */
    private int ACTUAL_WIDTH;
    private int ACTUAL_HEIGHT;
    /**
     * Offsets that centre the buffer on the real screen; on a 176-pixel-wide screen XOFS is (176 -
     * 240) >> 1 = -32, so the buffer is cropped evenly on both sides.
     */
    private int XOFS;
    private int YOFS;
    /**
     * Set by checkLoading once a match has been started from the first menu; the pacing thread
     * also calls checkLoading from run, and this flag makes that call do nothing.
     */
    public boolean loaded = false;
    public RecordStore store = null;
    public boolean quit = false;
    public boolean over = false;
    /**
     * When true, keyPressed stores digit keys in capturedKey instead of setting KEY_SELECT or
     * KEY_CANCEL; clearKeys sets capturedKey back to -1.
     */
    public boolean capturingKeys = false;
    /**
     * Index of the next load step in checkLoading, 0 to 15; after each step the bar shows
     * loadingProgress * 100 / 16 percent, so after the eighth step it shows 50.
     */
    public int loadingProgress = 0;
    // GRAFICA
    public Image charsImage;
    public Image fontImage;
    public Image buttonsImage;
    public Image indicatorImage;
    public Image logoImage;
    public Image rojoImage;
    public Image verdeImage;
    public Image shadowImage;
    public Image ballImage;
    public Image backImage;
    public Image barImage;
    /**
     * Working copy of barImage shown under the court; drawHitBar paints charge segments into it,
     * and drawing barImage over it clears them.
     */
    public Image barBufferImage;
    public Image headsImage;
    public Image publicImage;
    public Image refImage;
    /**
     * Two sprite sheets whose content depends on the screen. Outside a match, index 0 holds the
     * portraits and index 1 the menu picture. During a match, loadGround fills both with the court
     * sheets that drawRackets reads: index 0 for the player and 1 for the rival.
     */
    public Image[] imgBabes = new Image[2];
    public Graphics barBufferGraphics;
    public Font font;
    public int fontLine;
    /**
     * thread runs loading, menus and the game loop; checkThread only paces frames. shutdown sets
     * both to null, which ends the pacing loop in run.
     */
    public Thread thread;
    public Thread checkThread;
    /**
     * Milliseconds the pacing thread waits between two wake-ups of the game thread;
     * applyDifficulty derives it from dificult, giving 1 ms at 20 and 161 ms at 0.
     */
    public int frameTime;
    /**
     * gameLoop keeps running while this is 2 and skips drawing the court when it is 5; shutdown
     * sets 9, which also ends mainLoop.
     */
    public int gameState;
    /**
     * Key state polled by the loops. keyPressed writes 1 and keyReleased writes 3; updateEngine
     * turns a 1 into 2 while the key stays down and sets 0 once it has handled the release.
     * KEY_SELECT can also be 6, which checkKeys treats as back.
     */
    public byte KEY_FIRE = 0;
    public byte KEY_FIRE2 = 0;
    public byte KEY_UP = 0;
    public byte KEY_DOWN = 0;
    public byte KEY_SELECT = 0;
    public byte KEY_CANCEL = 0;
    public int capturedKey;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Game speed chosen on screen 27, kept between 0 and 20; the default 11 gives a frame time of
     * (20 - 11) * 8 + 1 = 73 ms.
     */
    public byte dificult = 11;
    /**
     * On/off switches, 0 or 1, toggled in menu 2 with (value + 1) % 2 and written by saveNow.
     */
    public byte sound = 1;
    public byte vib = 0;
    public byte music = 1;
    public boolean inGame = false;
    public boolean showingResult = false;
    /**
     * True while a menu or result screen owns the keys. gameLoop opens the in-game menu when it
     * turns true during play, and the key callbacks treat fire and 5 as plain select while it is
     * set.
     */
    public boolean paused = false;
    public boolean fromIntro = true;
    /**
     * True from initGame until resetGame; while it is set, showMenu(0) shows the in-game menu 10
     * instead of the main menu 0.
     */
    public boolean matchInProgress = false;
    public boolean extraFlag = false;
    public AbsPingPong MIDlet;
    /**
     * Current screen. Values below 20 are line menus: 0 main, 2 options, 3 match settings, 10
     * in-game. Values from 20 up are opened by openScreen: 21 opponent choice, 27 speed bars, 20
     * and 28 paged text.
     */
    public byte menu;
    /**
     * pos and maxLines pick the rows drawn for the two corner buttons of a menu box, at 7 and 6
     * pixels per unit; maxLines 2 is set only for menu 0, and there it makes back call
     * MIDlet.destroyApp.
     */
    public byte pos;
    public byte maxLines;
    /**
     * Number of entries on the current screen, or the number of text lines on paged screens.
     */
    public byte max;
    /**
     * Menu box width and height in pixels; menuX and menuY hold the top-left corner that centres
     * the box in the buffer.
     */
    public int menuW;
    public int mh;
    public int menuX;
    public int menuY;
    /**
     * Shared scratch value. In line menus changeLine stores the left arrow's x here, while screens
     * set up by setMenuInfo use it as the number of lines per page, which is the step by which
     * myCursor moves.
     */
    public int m2;
    public int arrowX;
    /**
     * Selected entry in line menus and the first shown line on paged screens; drawBar and drawMenu
     * reset it to 0.
     */
    public int myCursor;
    public String title;
    public String[] line = new String[6];
    /**
     * Together with reverseValue this mirrors court x after the ends change: 0 and -1 on the first
     * side, 128 and 1 after swapTeams. The ball's screen x is ((fireReverse - x) * reverseValue -
     * 1) * 4 / 3 + 35, so court x 40 on the first side maps to 39 * 4 / 3 + 35 = 87.
     */
    public int fireReverse = 0;
    public int reverseValue = -1; //VARIABLES USADAS PARA LA INVERSION DE LOS BOTONES SEGUN EL LADO EN QUE SE ESTE
    public int drawX;
    public int drawY;
    /**
     * Court positions of the player (index 0) and the rival (1). y moves in steps of 2 and x
     * follows it on a slanted line, RX[0] = 35 - RY[0] / 4 and RX[1] = 93 + RY[1] / 4, so the
     * starting y of 90 gives x 13 and 115.
     */
    public int[] RX = new int[2];
    public int[] RY = new int[2];
    /**
     * Column and row of each character's head cell in headsImage; initGame derives them from the
     * chosen characters and swapTeams moves headY by 2 when the ends change.
     */
    public byte[] headX = new byte[2];
    public byte[] headY = new byte[2];
    /**
     * Ground point where the serve lands, drawn from 40 to 48 in x and 64 to 76 in y before each
     * toss; checkService2 mirrors x to 128 - x when the rival serves.
     */
    public int S1X;
    public int S1Y;
    /**
     * Who serves, 0 for the player or 1 for the rival, plus 2 for each later stage of the serve;
     * endRally toggles the low value when the serve changes hands.
     */
    public int serveState;
    /**
     * Side that struck the current shot, 0 player or 1 rival; endRally uses it together with phase
     * to award the point.
     */
    public int lastHitter;
    public int serveMarkY;
    /**
     * 0 for a normal shot; 1 or 2 once shotTennis or greenShot has chosen a preset shot. While it
     * is not 0 neither side can hit, so the point ends when the path runs out; 2 also changes how
     * moveBall rebounds the ball.
     */
    public byte specialShot;
    public boolean up = false;
    /**
     * Stage of a point: 0 serve not yet struck, 1 the serve's first leg, 2 a shot flying to its
     * bounce, 3 after the bounce toward the rival, 5 after the bounce toward the player, 6 a shot
     * that ends the point.
     */
    public int phase;
    //VARIABLES PARA EL CALCULO DE LARGOS DE LA PARABOLA
    public int range = 2;
    /**
     * Number of steps of the current flight. Slots 0 to maxPoints of the path tables are filled,
     * so it must stay below 41; calcParable keeps maxPoints2 at its square, which getBallPosition
     * divides by.
     */
    public int maxPoints = 24;
    public int maxPoints2;
    /**
     * Slot of the path tables the ball is drawn at in this frame; calcParable sets it to 0 for
     * each new path.
     */
    public int step = 0;
    /**
     * Lift of the middle control point of the current path, as passed to updateMainBall; a more
     * negative value means a higher arc.
     */
    public int arc;
    public int[] binomials = new int[range];
    /**
     * Control points of the current leg (range + 1 = 3 of them): start, middle and end, in court
     * coordinates.
     */
    public int[] BX = new int[range + 1];
    public int[] BY = new int[range + 1];
    /**
     * Sampled flight path. PX/PY is the ball itself; PX2/PY2 is a straight ground line under it,
     * where the shadow is drawn and where reach is tested. The 41 slots hold up to 40 steps.
     */
    public int[] PX = new int[41];
    public int[] PY = new int[41];
    public int[] PX2 = new int[41];
    public int[] PY2 = new int[41];
    /**
     * Start of the ground line, copied by calcParable from the slot the ball is at, so a new
     * path's shadow continues where the old one stood.
     */
    public int IX;
    public int IY;
    /**
     * ML1 counts the frames the rival has stood still and is reset whenever it walks or ends a
     * swing; ML2 is the player's charge, raised by one each frame a swing key is held.
     */
    public int ML1;
    public int ML2;
    /**
     * Strength of the player's last return, 0 to 9, set by playerReturn; rivalReturn reads it to
     * choose its answer.
     */
    public int power;
    /**
     * Swing countdowns for the player (CMAX1) and the rival (CMAX2): checkHit sets 6,
     * checkRivalHit 5 and a serve 4. Each frame lowers them, and the swing pose advances while
     * they are small.
     */
    public int CMAX1;
    public int CMAX2;
    /**
     * y that the rival walks toward at 2 pixels per frame; it is set from where each shot will
     * cross the rival's line or land.
     */
    public int trgt;
    /**
     * Ball position shown before the toss, next to the server; set by resetPositions.
     */
    public int serveX;
    public int serveY;
    /**
     * Key that charged the swing: 1 for the first fire key, 3 for the second, 2 for select or for
     * no charge. playerReturn aims the return by it.
     */
    public byte ML0;
    /**
     * Reach of the player's paddle in y for each force: a ball whose ground y lies strictly
     * between RY[0] - fat and RY[0] + fat2 can be hit. With force 1 and RY[0] 90 that band is 63
     * to 85.
     */
    private static final int[] fat = {29, 27, 25, 23};
    private static final int[] fat2 = {-4, -5, -6, -7};
    /**
     * Path length for a rival shot of type n or a player return of charge n; higher indexes give
     * fewer steps, so the ball crosses faster.
     */
    public int[] rnd4 = {15, 14, 13, 12, 12, 11, 11, 10, 9, 8};
    /**
     * rivalReturn subtracts powerPenalty[power] + waitBonus[ML1] from the rival's accuracy, so a
     * hard return raises the penalty and a longer wait lowers it.
     */
    public int[] powerPenalty = {0, 5, 10, 20, 30, 40, 50, 70, 90, 0};
    public int[] waitBonus = {0, -1, -2, -3, -4, -5, -10, -15, -30, -50};
    /**
     * Rival strengths that initGame copies from the texts for the chosen opponent.
     */
    public int accuracy;
    public int rank;
    /**
     * Character indexes into the texts' name lists; opponent is chosen on screen 21 from 0 to 9,
     * and player is derived in initGame.
     */
    public int opponent = 0;
    public int player = 5;
    /**
     * rallyOver ends the loop in endRally; afterServe marks that the next return answers a serve.
     */
    public boolean rallyOver;
    public boolean afterServe;
    /**
     * Points of the current game and games won, player first; swapTeams zeroes the points and
     * resetTeams zeroes all four.
     */
    public int points1;
    public int points2;
    public int games1;
    public int games2;
    /**
     * Choices of the match-settings menu (serve turns, points per game, games to win), indexed by
     * serveOption, pointOption and setOption.
     */
    public byte[] serveOptions = {1, 2, 5};
    public byte[] pointOptions = {11, 21};
    public byte[] setOptions = {1, 2, 3, 4};
    /**
     * Poses the scoring side plays in turn while cheering.
     */
    public byte[] cheerFrames = {1, 14, 15, 15, 14};
    /**
     * Index 0 to 3 into fat and fat2. It is also shown as text 10 + force, and playerReturn uses
     * it for overcharged swings.
     */
    public byte force = 1;
    public byte serveOption = 1;
    public byte pointOption = 0;
    public byte setOption = 3;
    /**
     * showIndicator draws the mark where a rival shot will bounce; showZone draws the player's
     * reach marks.
     */
    public byte showIndicator = 1;
    public byte showZone = 0;
    /**
     * Points played since the serve last changed hands.
     */
    public byte serveCount;
    /**
     * Ten option bytes in the order saveNow writes them, kept as the single record of the record
     * store.
     */
    public byte[] dB = new byte[10];
    /**
     * Frame index 0 to 15 into the frame tables for player and rival: 0 to 3 walking, 4 and 8 the
     * start of the two swings, 12 the toss, 13 after a point.
     */
    public int[] pose = {0, 0};
    /**
     * move is set when the player stepped this frame; done blocks further swings until the key
     * that made the hit is released.
     */
    public boolean move;
    public boolean done;
    /**
     * Celebration state of endRally: which side scored, the referee's 18-pixel row, and a tick
     * counter that drives the crowd, the referee and the walk back.
     */
    public boolean rivalScored;
    public byte refFrame;
    public int cheerTimer;
    public Display display;
    /**
     * Raw key codes that keyPressed compares for the left and right soft keys.
     */
    public int softKeyLeft = -6;
    public int softKeyRight = -7;
    // TABLAS DE LOS FOTOGRAMAS DE LOS JUGADORES
    public byte[] frameW = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
    /**
     * Sprite tables per pose: frameX/frameY locate the cell in the court sheet, frameW/frameH give
     * its size, and the head offsets place the 10x8 head relative to the body, depending on the
     * screen half.
     */
    public byte[] frameH = {29, 29, 29, 29, 30, 30, 37, 30, 30, 30, 37, 30, 30, 30, 37, 37};
    public byte[] frameX = {0, 24, 48, 72, 0, 24, 0, 72, 0, 24, 24, 72, 48, 48, 48, 72};
    public byte[] frameY = {0, 0, 0, 0, 29, 29, 89, 29, 59, 59, 89, 59, 29, 59, 89, 89};
    public byte[] headOfsLeft = {6, 6, 7, 9, 4, 3, 4, 4, 4, 5, 4, 6, 6, 2, 5, 2};
    public byte[] headOfsRight = {8, 8, 7, 5, 10, 9, 10, 8, 10, 8, 10, 8, 8, 12, 10, 11};
    public byte[] headOfsY = {2, 0, 0, 1, 1, 1, 0, 1, 1, 0, 0, 1, 0, -1, -1, -1};
    /**
     * Top of the 13-pixel bar at the bottom of the main menu, set in the constructor.
     */
    public int bottomBarY;

    /**
     * Pausa el MIDlet cuando se oculta el canvas fuera de los menus.
     *
     */
    protected void hideNotify() {
        // Pauses only during play. In menus paused is true.
        if (MIDlet != null && !paused) {
            MIDlet.pauseApp();
        }
    }

    /**
     * Constructor
     *
     * @param midlet
     */
    public PlayCanvas(AbsPingPong midlet) {
        // false keeps key events arriving in keyPressed and keyReleased, which all input here
        // relies on.
        super(false);
        setFullScreenMode(true);

        MIDlet = midlet;
        display = Display.getDisplay(MIDlet);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontLine = font.getHeight();

        // Applies the default options; retreiveOptions replaces them during loading and calls both
        // methods again.
        applyDifficulty();
        manageAudio();

        //GUARDAR VALORES DE LA ANCHURA Y LA ALTURA DE LA IMAGEN
        FULL_WIDTH = 240;
        FULL_HEIGHT = 320;
        //MITAD DE LA ANCHURA
        HALF_WIDTH = FULL_WIDTH / 2;
        //PARTE SUPERIOR DE LA ZONA DE JUEGO
        BAR_TOP = 57;
        //ALTURA DE LA ZONA DE JUEGO
        BAR_HEIGHT = FULL_HEIGHT - BAR_TOP;
        //ANCHURA TOTAL DEL TELEFONO QUE EJECUTA EL JUEGO
        ACTUAL_WIDTH = getWidth();
        //ALTURA TOTAL DEL TELEFONO QUE EJECUTA EL JUEGO
        ACTUAL_HEIGHT = getHeight();
        //SITUACION DE LA IMAGEN EN EL EJE X SOBRE LA PANTALLA DEL TELEFONO
        XOFS = ((ACTUAL_WIDTH - FULL_WIDTH) >> 1);
        //SITUACTION DE LA IMAGEN EN EL EJE Y SOBRE LA PANTALLA DEL TELEFONO
        YOFS = ((ACTUAL_HEIGHT - FULL_HEIGHT) >> 1);
        //POSICION DE LA BARRA INFERIOR DEL MENU
        bottomBarY = YOFS + FULL_HEIGHT - 13;
        //COEFICIENTES BINOMIALES
        int ch = 1;
        // binomials holds the binomial coefficients used by getBallPosition. Entry 0 is never
        // read. With range 2 the loop runs once: ch = 2 / 1 = 2 and maxPoints2 = 24 * 24 = 576.
        binomials[0] = 0;
        maxPoints2 = maxPoints;
        for (int n = 1; n < range; n++) {
            ch *= (range - n + 1) / n;
            binomials[n] = ch;
            maxPoints2 *= maxPoints;
        }
        // GRABA EL BUFFER Y EL AREA DE GRAFICOS (EN INGLES DOUBLE BUFFERING TECHNIQUE)
        gameBuffer = Image.createImage(FULL_WIDTH, FULL_HEIGHT);
        gameGraphics = gameBuffer.getGraphics();
        //CREA UN AREA DE TRABAJO
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
        gameGraphics.setFont(font);
        //INICIA EL HILO
        thread = new Thread(this);
        // The new thread runs run, which does the loading, so the constructor returns at once.
        thread.start();
    }

    /**
     * Cargando...
     *
     */
    private void checkLoading() {
        // Only the first call does any work: it loads, shows the logo and the main menu, and
        // returns after a match has been started there.
        if (!loaded) {
            // BORRA LA PANTALLA Y CARGA LAS IMAGENES DEL JUEGO
            gameGraphics.setColor(0xFFFFFF);
            gameGraphics.fillRect(0, 0, FULL_WIDTH, FULL_HEIGHT);

            try {
                // Loads one image per pass so the progress bar is repainted between loads;
                // logo.png is the last step, and setting it ends the loop.
                while (logoImage == null) {
                    if (loadingProgress == 0) {
                        charsImage = Image.createImage("/pics/chars.png");
                    } else if (loadingProgress == 1) {
                        fontImage = Image.createImage("/pics/numbers.png");
                    } else if (loadingProgress == 2) {
                        buttonsImage = Image.createImage("/pics/buttons.png");
                    } else if (loadingProgress == 3) {
                        retreiveOptions();  //OBTENGO LOS DATOS DE LA BD
                    } else if (loadingProgress == 4) {
                        ballImage = Image.createImage("/pics/ball.png");
                    } else if (loadingProgress == 5) {
                        verdeImage = Image.createImage("/pics/green.png");
                    } else if (loadingProgress == 6) {
                        rojoImage = Image.createImage("/pics/red.png");
                    } else if (loadingProgress == 7) {
                        barImage = Image.createImage("/pics/bar.png");
                        //SOPORTES PARA LA IMAGEN SUPERIOR DE LA BARRA
                        barBufferImage = Image.createImage(barImage.getWidth(), barImage.getHeight());//CREO UNA IMAGEN DE LA BARRA
                        barBufferGraphics = barBufferImage.getGraphics();//GRABO SUS GRAFICOS PARA ALMACENARLOS
                    } else if (loadingProgress == 8) {
                        headsImage = Image.createImage("/pics/heads.png");
                    } else if (loadingProgress == 9) {
                        indicatorImage = Image.createImage("/pics/indicator.png");
                    } else if (loadingProgress == 10) {
                        shadowImage = Image.createImage("/pics/shadow.png");
                    } else if (loadingProgress == 11) {
                        imgBabes[0] = Image.createImage("/pics/babes.png");
                    } else if (loadingProgress == 12) {
                        imgBabes[1] = Image.createImage("/pics/menu.png");
                    } else if (loadingProgress == 13) {
                        publicImage = Image.createImage("/pics/public.png");
                    } else if (loadingProgress == 14) {
                        refImage = Image.createImage("/pics/referee.png");
                    } else if (loadingProgress == 15) {
                        logoImage = Image.createImage("/pics/logo.png");
                    }
                    loadingProgress++;
                    showLoading(loadingProgress * 100 / 16);
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                        System.out.println("\n\nerror running MIDlet!!!\n");
                    }
                }
            } catch (IOException ex) {
            } catch (Exception ex) {
            }

            //LOGO
            long t = Calendar.getInstance().getTime().getTime(); //TIEMPO DEL LOGO
            gameGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            repaint();
            serviceRepaints();
            // Presses made during loading are dropped so they cannot skip the logo, which stays up
            // to 3500 ms unless a key other than cancel is pressed.
            clearKeys();
            while (Calendar.getInstance().getTime().getTime() - t < 3500) {
                if (KEY_FIRE != 0 || KEY_FIRE2 != 0 || KEY_UP != 0 || KEY_DOWN != 0 || KEY_SELECT != 0) {
                    clearKeys();
                    break;
                }
            }
            fromIntro = false;
            //MUESTRO EL MENU INICIAL
            showMenu(0);
            checkKeys();
            loaded = true;
            return;
        }
    }

    /**
     * Define los botones principales OK y Salir.
     *
     */
    private void setCommands() {
        // Removing all four commands before adding keeps each command on the canvas at most once;
        // a null command makes addCommand throw, and that exception is caught here.
        try {
            removeCommand(MIDlet.selectCommand);
            removeCommand(MIDlet.backCommand);
            removeCommand(MIDlet.menuCommand);
            removeCommand(MIDlet.exitCommand);

            addCommand(MIDlet.selectCommand);
            addCommand(MIDlet.exitCommand);
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Definir los botones como OK y Atras.
     *
     */
    private void setCommands2() {
        // Same as setCommands but with back in place of exit; used by every screen except the main
        // menu.
        try {
            removeCommand(MIDlet.selectCommand);
            removeCommand(MIDlet.backCommand);
            removeCommand(MIDlet.menuCommand);
            removeCommand(MIDlet.exitCommand);

            addCommand(MIDlet.selectCommand);
            addCommand(MIDlet.backCommand);
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Definir el boton Menu
     *
     */
    private void setFnCommands() {
        // Leaves only the menu command on the canvas, for play.
        try {
            removeCommand(MIDlet.selectCommand);
            removeCommand(MIDlet.backCommand);
            removeCommand(MIDlet.menuCommand);
            removeCommand(MIDlet.exitCommand);
            addCommand(MIDlet.menuCommand);
        } catch (NullPointerException ex) {
        }
    }

    /**
     * Muestra los menus.
     *
     * @param type El tipo de menu (0 principal, 2 opciones)
     */
    public void showMenu(int type) {
        // Menus take the keys away from the game loop, and the key callbacks also handle select
        // differently while paused is set.
        paused = true;

        menu = (byte) type;
        // Opening the main menu during a match shows the in-game menu instead.
        if (menu == 0 && matchInProgress) {
            menu = 10;
        }

        pos = 0;
        maxLines = 1;

        if (menu == 0) {
            maxLines = 2;
        }

        // The options screen is limited to three lines, whatever the text count for it.
        if (menu == 2) {
            max = 3;
        } else {
            max = MIDlet.texts.getMaxItems(menu);
        }

        menuW = 0;

        title = MIDlet.texts.getScreenText(menu, -1);

        int tmp = 0;
        // Builds each line from its label plus, in menus 2 and 3, the current value, and tracks
        // the longest line for the box width.
        for (int t = 0; t < max; t++) {
            line[t] = MIDlet.texts.getScreenText(menu, t);
            if (menu == 2 && t > 0) {
                if (t == 1) {
                    tmp = sound;
                } else if (t == 2) {
                    tmp = vib;
                } else {
                    tmp = music;
                }
                // Toggles append the text at index 4 + value of menu 2, so values 0 and 1 pick
                // texts 4 and 5.
                line[t] += MIDlet.texts.getScreenText(menu, tmp + 4);
            } else if (menu == 3) {
                if (t == 0) {
                    tmp = serveOptions[serveOption];
                } else if (t == 1) {
                    tmp = pointOptions[pointOption];
                } else if (t == 2) {
                    tmp = setOptions[setOption];
                } else if (t == 3) {
                    tmp = force + 10;
                } else if (t == 4) {
                    tmp = showIndicator;
                } else if (t == 5) {
                    tmp = showZone;
                }
                // The first three settings show the number itself, force shows text 10 + force of
                // menu 3, and the two toggles reuse texts 4 and 5 of menu 2.
                if (t < 3) {
                    line[t] += String.valueOf(tmp);
                } else if (t == 3) {
                    line[t] += MIDlet.texts.getScreenText(menu, tmp);
                } else {
                    line[t] += MIDlet.texts.getScreenText((byte) 2, tmp + 4);
                }
            }
            if (line[t].length() > menuW) {
                menuW = line[t].length();
            }
        }
        // 8 pixels per character plus 40 of margin: a longest line of 12 characters gives a
        // 136-pixel box.
        menuW = menuW * 8 + 40;
        // The main menu shows one entry at a time in a bar; the other menus draw a centred box
        // with all entries.
        if (menu == 0) {
            setCommands();

            drawBar();
        } else {
            setCommands2();
            drawMenu();
        }
    }

    /**
     * Dibuja la BARRA inferior del menu principal
     *
     */
    private void drawBar() {
        // Draws the logo with a black bar at its bottom that holds the selected entry between two
        // arrows; checkKeys then scrolls the entry with changeLine.
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);

        if (logoImage != null) {
            gameGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        gameGraphics.setColor(0);
        gameGraphics.fillRect(0, bottomBarY, FULL_WIDTH, 13);
        gameGraphics.setColor(0x778888);
        gameGraphics.drawLine(0, bottomBarY + 11, FULL_WIDTH, bottomBarY + 11);
        gameGraphics.drawLine(0, bottomBarY + 1, FULL_WIDTH, bottomBarY + 1);

        myCursor = 0;
        drawText2(line[myCursor], bottomBarY + 3);

        // buttonsImage is a sprite sheet: each clip shows one 35x5 cell, and the image's y offset
        // picks the row, 12 pixels up for the right-hand button.
        gameGraphics.setClip(1, bottomBarY + 4, 35, 5);
        gameGraphics.drawImage(buttonsImage, 1, bottomBarY + 4, Graphics.TOP | Graphics.LEFT);
        gameGraphics.setClip(210, bottomBarY + 4, 35, 5);
        gameGraphics.drawImage(buttonsImage, 204, (bottomBarY + 4) - 12, Graphics.TOP | Graphics.LEFT);

        drawPoint(39, bottomBarY + 3, 1);
        drawPoint(196, bottomBarY + 3, 0);

        repaint();
        serviceRepaints();
        clearKeys();
    }

    /**
     * Dibuja los valores de la pantalla MENU y OPCIONES
     *
     */
    private void drawMenu() {
        // Box height is 12 pixels per entry plus 32, so four entries give 80, placed at y (320 -
        // 80) / 2 = 120; entries sit 11 pixels apart from menuY + 22.
        mh = max * 12 + 32;
        menuX = (FULL_WIDTH - menuW) / 2;
        menuY = (FULL_HEIGHT - mh) / 2;

        drawInternalMenu(true);

        myCursor = 0;
        // Draws the arrows around entry 0 without erasing anything first.
        changeLine(false, 0);

        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
        for (int t = 0; t < max; t++) {
            drawText2(line[t], menuY + 22 + t * 11);
        }

        repaint();
        serviceRepaints();
        clearKeys();
    }

    /**
     * Dibuja el Menu
     *
     */
    private void drawInternalMenu(boolean small) {
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);

        // During a match loadGround has cleared logoImage, so the box is drawn over the court and
        // scoreboard instead of the logo.
        if (logoImage != null) {
            gameGraphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawScene(true);
            drawMainScreen();
            drawPublic();
        }
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);

        gameGraphics.setColor(0);
        gameGraphics.fillRect(menuX, menuY, menuW, mh);
        gameGraphics.setColor(0x777788);
        gameGraphics.drawRect(menuX - 1, menuY - 1, menuW + 1, mh + 1);
        gameGraphics.drawRect(menuX + 1, menuY + 3, menuW - 3, mh - 5);
        gameGraphics.drawLine(menuX + 1, menuY + 6, menuX + menuW - 3, menuY + 6);
        gameGraphics.setColor(0);
        // Blanks the frame behind the title so the title sits in a gap of the border.
        gameGraphics.fillRect((FULL_WIDTH - title.length() * 8) / 2 - 1, menuY + 3, title.length() * 8 + 1, 7);

        drawText2(title, menuY + 2);

        gameGraphics.setClip(menuX + 4, menuY + mh - 8, 35, 5);
        gameGraphics.drawImage(buttonsImage, menuX + 4, menuY + mh - 8 - pos * 7, Graphics.TOP | Graphics.LEFT);
        gameGraphics.setClip(menuX + menuW - 39, menuY + mh - 8, 35, 5);
        gameGraphics.drawImage(buttonsImage, menuX + menuW - 39, menuY + mh - 8 - maxLines * 6, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sizes a box for w characters and h lines and makes h the page size in m2: (17, 12) gives 168
     * by 174 pixels at 36, 73.
     */
    private void setMenuInfo(int w, int h) {
        menuW = w * 8 + 32;
        mh = h * 12 + 30;
        menuX = (FULL_WIDTH - menuW) / 2;
        menuY = (FULL_HEIGHT - mh) / 2;
        m2 = h;
        myCursor = 0;
    }

    /**
     * Controla las entradas de teclado en los menus
     *
     */
    private void checkKeys() {
        // Busy-polls the key fields and redraws the current screen. It returns only when back
        // resumes the in-game menu 10 or select on screen 21 starts a match; any other choice
        // switches screens and keeps looping.
        while (true) {
            // The left key acts as previous; after swapTeams it arrives as KEY_FIRE2, so
            // fireReverse decides which field to read.
            if (KEY_UP == 1 || (KEY_FIRE == 1 && fireReverse == 0) || (KEY_FIRE2 == 1 && fireReverse == 128)) {
                // Line menus wrap around, screen 21 cycles the opponent from 0 to 9, screen 27
                // moves the speed within 0 to 20, and paged screens move by one page of m2 lines.
                if (menu < 20) {
                    if (myCursor == 0) {
                        changeLine(true, max - 1);
                    } else {
                        changeLine(true, -1);
                    }
                } else if (menu == 21) {
                    opponent--;
                    if (opponent < 0) {
                        opponent = 9;
                    }
                    drawContents();
                } else if (menu == 27) {
                    if (dificult > 0) {
                        dificult--;
                    }
                    drawContents();
                } else if (myCursor > 0) {
                    myCursor -= m2;
                    drawContents();
                }
                clearKeys();
            }

            if (KEY_DOWN == 1 || (KEY_FIRE2 == 1 && fireReverse == 0) || (KEY_FIRE == 1 && fireReverse == 128)) {
                if (menu < 20) {
                    if (myCursor == max - 1) {
                        changeLine(true, 1 - max);
                    } else {
                        changeLine(true, 1);
                    }
                } else if (menu == 21) {
                    opponent++;
                    if (opponent > 9) {
                        opponent = 0;
                    }
                    drawContents();
                } else if (menu == 27) {
                    if (dificult < 20) {
                        dificult++;
                    }
                    drawContents();
                } else if (myCursor < max - m2) {
                    myCursor += m2;
                    drawContents();
                }
                clearKeys();
            }

            if (KEY_SELECT > 0) {
                // EN LAS PANTALLAS DE INFORMACION LA SELECCION ACTUA COMO EL BOTON (VALOR 6)
                if (KEY_SELECT != 6 && menu > 19 && menu != 21) {
                    KEY_SELECT = 6;
                }

                if (KEY_SELECT == 6) {
                    // maxLines is 1 on every screen except the main menu, where back calls
                    // destroyApp.
                    if (maxLines != 1) {
                        if (maxLines == 2) {
                            MIDlet.destroyApp(false);
                        }
                    } else if (menu == 2 || menu == 3 || menu == 20 || menu == 28 || menu == 21) {
                        showMenu(0);
                    } else if (menu == 27) {
                        // Leaving the speed screen applies the new speed to frameTime.
                        applyDifficulty();
                        showMenu(2);
                    } else if (menu == 10) {
                        // Back on the in-game menu resumes play by returning to the loop that
                        // opened the menu.
                        paused = false;
                        clearKeys();
                        return;
                    }
                } else if (menu == 0) {
                    // Main menu entries by position: opponent choice (screen 21), match settings
                    // (3), options (2), then screens 20 and 28.
                    if (myCursor == 0) {
                        openScreen(21);
                    } else if (myCursor == 1) {
                        showMenu(3);
                    } else if (myCursor == 2) {
                        showMenu(2);
                    } else if (myCursor == 3) {
                        openScreen(20);
                    } else if (myCursor == 4) {
                        openScreen(28);
                    }
                } else if (menu == 10) {
                    if (myCursor == 0) {
                        // Abandons the match: resetGame clears matchInProgress, so showMenu(0)
                        // shows the main menu and the loop goes on.
                        resetGame();
                        showMenu(0);
                    } else if (myCursor == 1) {
                        showMenu(2);
                    } else if (myCursor == 2) {
                        openScreen(20);
                    } else if (myCursor == 3) {
                        openScreen(28);
                    }
                } else if (menu == 2) {
                    byte tmp = 0;
                    if (myCursor == 0) {
                        openScreen(27);
                    } else if (myCursor == 1) {
                        sound = (byte) ((sound + 1) % 2);
                        tmp = sound;
                    } else if (myCursor == 2) {
                        vib = (byte) ((vib + 1) % 2);
                        tmp = vib;
                    } else if (myCursor == 3) {
                        // Music also starts or stops at once through manageAudio.
                        music = (byte) ((music + 1) % 2);
                        tmp = music;
                        manageAudio();
                    }
                    // Entry 0 opens the speed screen; the toggles redraw only their own line,
                    // blanked first with clearOption.
                    if (myCursor > 0) {
                        line[myCursor] = MIDlet.texts.getScreenText(menu, myCursor);
                        line[myCursor] += MIDlet.texts.getScreenText(menu, 4 + tmp);
                        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
                        clearOption();
                        drawText2(line[myCursor], menuY + 22 + myCursor * 11);
                        repaint();
                        serviceRepaints();
                    }
                } else if (menu == 3) {
                    int tmp = 0;
                    if (myCursor == 0) {
                        // Each setting cycles through its choices: 3 serve turns, 2 point targets,
                        // 4 game counts, 4 forces, then the two toggles.
                        serveOption = (byte) ((serveOption + 1) % 3);
                        tmp = serveOptions[serveOption];
                    } else if (myCursor == 1) {
                        pointOption = (byte) ((pointOption + 1) % 2);
                        tmp = pointOptions[pointOption];
                    } else if (myCursor == 2) {
                        setOption = (byte) ((setOption + 1) % 4);
                        tmp = setOptions[setOption];
                    } else if (myCursor == 3) {
                        force = (byte) ((force + 1) % 4);
                        tmp = force + 10;
                    } else if (myCursor == 4) {
                        showIndicator = (byte) ((showIndicator + 1) % 2);
                        tmp = showIndicator;
                    } else if (myCursor == 5) {
                        showZone = (byte) ((showZone + 1) % 2);
                        tmp = showZone;
                    }
                    if (myCursor < 3) {
                        line[myCursor] = MIDlet.texts.getScreenText(menu, myCursor);
                        line[myCursor] += String.valueOf(tmp);
                    } else if (myCursor == 3) {
                        line[myCursor] = MIDlet.texts.getScreenText(menu, myCursor);
                        line[myCursor] += MIDlet.texts.getScreenText(menu, tmp);
                    } else {
                        line[myCursor] = MIDlet.texts.getScreenText(menu, myCursor);
                        line[myCursor] += MIDlet.texts.getScreenText((byte) 2, tmp + 4);
                    }
                    gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
                    clearOption();
                    drawText2(line[myCursor], menuY + 22 + myCursor * 11);
                    repaint();
                    serviceRepaints();
                } else if (menu == 21) {
                    // Starts the match and returns, so the loop that called checkKeys carries on
                    // with play.
                    initGame();
                    over = true;
                    paused = false;
                    clearKeys();
                    return;
                }
                KEY_SELECT = 0;
            }
        }
    }

    /**
     * Blanks the current entry's text area, using the width of the text now held in
     * line[myCursor].
     */
    private void clearOption() {
        gameGraphics.setColor(0);
        gameGraphics.fillRect((FULL_WIDTH - line[myCursor].length() * 8) / 2, menuY + 22 + myCursor * 11, line[myCursor].length() * 8, 7);
    }

    /**
     * With clean, erases the old entry's arrows (or the bar text in menu 0) and moves the cursor
     * by plus; callers pass 1 - max or max - 1 to wrap. It then draws at the new entry: a
     * 10-character line puts the left arrow at (240 - 80) / 2 - 10 = 70 and the right one at 70 +
     * 80 + 16 = 166.
     */
    private void changeLine(boolean clean, int plus) {
        if (clean) {
            if (menu == 0) {
                gameGraphics.setClip(44, bottomBarY + 3, 151, 8);
                gameGraphics.setColor(0);
                gameGraphics.fillRect(44, bottomBarY + 3, 151, 8);
            } else {
                drawPoint(m2, myCursor * 11 + menuY + 22, 6);
                drawPoint(arrowX, myCursor * 11 + menuY + 22, 6);
            }
            myCursor += plus;
        }
        if (menu == 0) {
            gameGraphics.setClip(44, bottomBarY + 3, 151, 8);
            drawText2(line[myCursor], bottomBarY + 3);
        } else {
            m2 = (FULL_WIDTH - line[myCursor].length() * 8) / 2 - 10;
            arrowX = m2 + line[myCursor].length() * 8 + 16;
            drawPoint(m2, myCursor * 11 + menuY + 22, 0);
            drawPoint(arrowX, myCursor * 11 + menuY + 22, 1);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one 4x7 arrow cell. The image sits 18 pixels up so that its arrow row falls in the
     * clip, and ofs picks the 4-pixel column; changeLine draws column 6 over old arrows.
     */
    private void drawPoint(int X, int Y, int ofs) {
        gameGraphics.setClip(X, Y, 4, 7);
        gameGraphics.drawImage(buttonsImage, X - ofs * 4, Y - 18, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens a screen that is not a line menu: sets its box, page size, title and line count, then
     * draws the frame and contents.
     */
    private void openScreen(int scr) {
        menu = (byte) scr;
        setCommands2();
        if (menu == 21) {
            setMenuInfo(17, 12);
        } else if (menu == 20) {
            setMenuInfo(16, 9);
        } else if (menu == 27) {
            setMenuInfo(15, 6);
        } else if (menu == 28) {
            setMenuInfo(17, 12);
        }

        maxLines = 1;
        max = MIDlet.texts.getMaxItems(menu);
        title = MIDlet.texts.getScreenText(menu, -1);

        if (menu == 21) {
            drawInternalMenu(true);
        } else {
            drawInternalMenu(false);
        }
        drawContents();
    }

    /**
     * Redraws the inside of a screen box after each change; the second fill blanks the page
     * numbers in the footer.
     */
    private void drawContents() {
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
        gameGraphics.setColor(0);
        gameGraphics.fillRect(menuX + 4, menuY + 9, menuW - 8, mh - 17);
        gameGraphics.fillRect(menuX + 40, menuY + mh - 8, menuW - 80, 6);
        if (menu != 21) {
            if (menu == 27) {
                int y = 0;
                // Screen 27 draws 20 bars, (t + 2) * 3 pixels high, so the first is 6 and the last
                // 63; bars with an index below dificult are filled, 11 of them at speed 11.
                for (int t = 0; t < 20; t++) {
                    y = (t + 2) * 3;
                    gameGraphics.setColor(0x777788);
                    gameGraphics.drawRect(menuX + t * 7 + 7, menuY + 76 - y, 5, y);
                    if (dificult > t) {
                        gameGraphics.setColor(0x99AACC);
                        gameGraphics.fillRect(menuX + t * 7 + 8, menuY + 76 - y + 1, 4, y - 1);
                    }
                }
                drawText(MIDlet.texts.getScreenText(menu, 0), menuX + 18, menuY + 83);
                drawText(MIDlet.texts.getScreenText(menu, 1), menuX + 105, menuY + 83);

                drawPoint(menuX + 8, menuY + 83, 1);
                drawPoint(menuX + 142, menuY + 83, 0);
            } else {
                // Paged text shows lines myCursor to myCursor + m2 - 1; screen 28 centres them.
                for (int t = myCursor; t < myCursor + m2; t++) {
                    if (menu != 28) {
                        drawText(MIDlet.texts.getScreenText(menu, t), menuX + 8, menuY + 22 + (t - myCursor) * 11);
                    } else {
                        drawText2(MIDlet.texts.getScreenText(menu, t), menuY + 22 + (t - myCursor) * 11);
                    }
                }
            }
        } else {
            // Opponent card: portrait, name and two bars, with opponent + 1 green segments and 11
            // - rank red ones.
            drawCharacter(opponent);
            drawText2(MIDlet.texts.names[opponent], menuY + 22);
            drawText(MIDlet.texts.getScreenText(menu, 1), menuX + 24, menuY + 137);
            drawText(MIDlet.texts.getScreenText(menu, 2), menuX + 24, menuY + 148);
            gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
            drawPower(118, menuY + 137, opponent + 1, true);
            drawPower(118, menuY + 148, 11 - MIDlet.texts.ranks[opponent], false);
            drawPoint(menuX + 52, menuY + 164, 1);
            drawPoint(menuX + 114, menuY + 164, 0);
        }
        // Shows page myCursor / m2 + 1 of max / m2 + 1: 20 lines in pages of 12 show 1 of 2, then
        // 2 of 2.
        if (max > m2) {
            drawNumbers(myCursor / m2 + 1, HALF_WIDTH - 14, menuY + mh - 10);
            drawNumbers(max / m2 + 1, HALF_WIDTH + 8, menuY + mh - 10);
            drawText2("\\", menuY + mh - 10);
        }
        // Page arrows appear only when an earlier or a later page exists.
        if (myCursor > 0) {
            drawPoint(HALF_WIDTH - 25, menuY + mh - 10, 1);
        }
        if (myCursor < max - m2) {
            drawPoint(HALF_WIDTH + 22, menuY + mh - 10, 0);
        }
        repaint();
        serviceRepaints();
        clearKeys();
    }

    /**
     * Draws barImage, then times segments 6 pixels apart starting at X + 2, green when good and
     * red otherwise.
     */
    private void drawPower(int X, int Y, int times, boolean good) {
        gameGraphics.drawImage(barImage, X, Y, Graphics.TOP | Graphics.LEFT);
        for (int t = 0; t < times; t++) {
            if (good) {
                gameGraphics.drawImage(verdeImage, X + t * 6 + 2, Y + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                gameGraphics.drawImage(rojoImage, X + t * 6 + 2, Y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the menu picture and then one 24x37 portrait from a sheet with five per row: character
     * 7 is column 2, row 1.
     */
    private void drawCharacter(int player) {
        gameGraphics.drawImage(imgBabes[1], 38, 82, Graphics.TOP | Graphics.LEFT);
        gameGraphics.setClip(149, menuY + 60, 24, 37);
        gameGraphics.drawImage(imgBabes[0], 149 - player % 5 * 24, menuY + 60 - player / 5 * 37, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends the match: frees the court images, reloads the menu images and resets the side flip, so
     * the next match starts on the first side.
     */
    private void resetGame() {
        fromIntro = false;
        matchInProgress = false;
        showBuffer(3, false);
        try {
            backImage = null;
            imgBabes[0] = null;
            imgBabes[1] = null;
            // Setting the old images to null before gc lets their memory go before the new ones
            // load.
            System.gc();
            if (logoImage == null) {
                logoImage = Image.createImage("/pics/logo.png");
            }
            if (imgBabes[0] == null) {
                imgBabes[0] = Image.createImage("/pics/babes.png");
            }
            if (imgBabes[1] == null) {
                imgBabes[1] = Image.createImage("/pics/menu.png");
            }
        } catch (Exception ex) {
        }
        fireReverse = 0;
        reverseValue = -1;
        // Setting rallyOver stops an endRally loop waiting under the menu once checkKeys returns
        // to it.
        rallyOver = true;
        clearKeys();
    }

    /**
     * Dibuja el texto
     *
     */
    public void drawText2(String s, int y, int color, boolean shadow) {
        // Draws with the system font, centred on HALF_WIDTH at baseline y; with shadow it first
        // draws the text in black one pixel down and to the right.
        if (shadow) {
            gameGraphics.setColor(0);
            gameGraphics.drawString(s, HALF_WIDTH + 1, y + 1, Graphics.BASELINE | Graphics.HCENTER);
        }
        gameGraphics.setColor(color);
        gameGraphics.drawString(s, HALF_WIDTH, y, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Draws the two loading texts and a 72x9 bar centred in the buffer; the fill is 70 * percent /
     * 100 + 1 pixels wide, which is 36 at 50 percent.
     */
    public void showLoading(int percent) {
        gameGraphics.setColor(0, 0, 0);

        drawText2(MIDlet.texts.getLoadingMessage(0),
                (FULL_HEIGHT - 9) / 2 - fontLine + 4,
                0x000000, false);
        drawText2(MIDlet.texts.getLoadingMessage(1),
                (FULL_HEIGHT - 9) / 2 + fontLine + 12,
                0x000000, false);

        gameGraphics.drawRect((FULL_WIDTH - 72) / 2, (FULL_HEIGHT - 9) / 2, 72, 9);
        gameGraphics.setColor(0, 0, 255);
        int m = (70 * percent) / 100;
        gameGraphics.fillRect((FULL_WIDTH - 72) / 2 + 1, (FULL_HEIGHT - 9) / 2 + 1, m + 1, 8);
    }

    /**
     * Draws one digit from a strip of 7-pixel digits: the image is shifted left by number * 7 so
     * that digit lands in the 7x7 clip.
     */
    private void drawNumbers(int number, int x, int y) {
        gameGraphics.setClip(x, y, 7, 7);
        gameGraphics.drawImage(fontImage, x - number * 7, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a two-digit score with a leading zero: 100 + points turns 7 into "107", and characters
     * 1 and 2, '0' and '7', are drawn.
     */
    private void drawScore(int points, int x, int y) {
        String s = String.valueOf(100 + points);
        for (int t = 1; t < 3; t++) {
            gameGraphics.setClip(x + t * 7, y, 7, 7);
            gameGraphics.drawImage(fontImage, x + t * 7 - (s.charAt(t) - 48) * 7, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Bitmap text at 8 pixels per character. Codes above 64 come from column code - 65 of
     * charsImage, so 'C' at index 0 draws the sheet 16 pixels to the left. Digits use drawNumbers,
     * '!' paints a black cell, and any other character is skipped, leaving a gap.
     */
    private void drawText(String s, int x, int y) {
        for (int t = 0; t < s.length(); t++) {
            gameGraphics.setClip(x + t * 8, y, 8, 7);
            if (s.charAt(t) > 64) {
                gameGraphics.drawImage(charsImage, x + (t - s.charAt(t) + 65) * 8, y,
                        Graphics.LEFT | Graphics.TOP);
            } else if (s.charAt(t) > 47 && s.charAt(t) < 58) {
                drawNumbers(s.charAt(t) - 48, x + t * 8, y);
            } else if (s.charAt(t) == 33) {
                gameGraphics.setColor(0);
                gameGraphics.fillRect(x + t * 8, y, 8, 7);
            }
        }
    }

    /**
     * Centres bitmap text: a 10-character string starts at (240 - 80) / 2 = 80.
     */
    private void drawText2(String s, int y) {
        drawText(s, (FULL_WIDTH - s.length() * 8) / 2, y);
    }

    /**
     * Random integer from min to max, both included; >>> 1 clears the sign bit so the remainder is
     * never negative. nextInt(-20, -15) gives a remainder of 0 to 5, plus -20.
     */
    private int nextInt(int min, int max) {
        return ((random.nextInt() >>> 1) % (max + 1 - min)) + min;
    }

    /*
     **************************************************************************
     * CALCULAR LAS PARABOLAS
     **************************************************************************
     */
    private int makeEven(int n) {
        // Clears bit 0 and every bit above 15, so any value from 0 to 65535 is rounded down to
        // even: 93 gives 92.
        return (n & 0xFFFE);
    }

    /**
     * Fills slot t of both paths for a path of maxPoints steps; BX and BY must already hold the
     * control points.
     */
    private void getBallPosition(int t) {
        int ch = 1;
        PX[t] = BX[0] * (maxPoints - t);
        PY[t] = BY[0] * (maxPoints - t);
        // The ground line runs linearly from IX to the end point: IX 20, BX[2] 100, 10 steps and t
        // 5 give (100 + 500) / 10 = 60.
        PX2[t] = (IX * (maxPoints - t) + t * BX[range]) / maxPoints;
        PY2[t] = (IY * (maxPoints - t) + t * BY[range]) / maxPoints;
        // Builds the curve's numerator Horner-style, multiplying by (maxPoints - t) each round, so
        // the division by maxPoints2 happens once at the end.
        for (int n = 1; n < range; n++) {
            ch *= t;
            PX[t] = (PX[t] + ch * binomials[n] * BX[n]) * (maxPoints - t);
            PY[t] = (PY[t] + ch * binomials[n] * BY[n]) * (maxPoints - t);
        }
        // With range 2, PX[t] = (BX0*(m-t)^2 + 2*t*BX1*(m-t) + t^2*BX2) / m^2. Example: m 10, t 5,
        // BX 0, 50, 100 gives (0 + 2500 + 2500) / 100 = 50, the midpoint.
        PX[t] = (PX[t] + ch * t * BX[range]) / maxPoints2;
        PY[t] = (PY[t] + ch * t * BY[range]) / maxPoints2;
    }

    /**
     * Resamples the whole path for wMaxPoints steps from the current control points. IX and IY are
     * read before the loop because the loop overwrites the slot they come from, and step goes back
     * to 0 so the ball starts the new path.
     */
    private void calcParable(int wMaxPoints) {
        boolean found = false; //OBJETIVO DEL RIVAL YA CALCULADO
        IX = PX2[step]; //POSICION EN X
        IY = PY2[step];
        maxPoints = wMaxPoints;
        maxPoints2 = maxPoints * maxPoints;
        for (int t = 0; t <= maxPoints; t++) {
            getBallPosition(t);
            // In phase 3 the rival's target is set at the first point where the ball crosses the
            // line 85 + y / 4. makeEven clears bit 0 so trgt stays even, because RY[1] moves in
            // steps of 2 and must be able to land exactly on it.
            if (phase == 3 && !found && PX[t] > 85 + PY2[t] / 4) {
                if (PY2[t] <= RY[1] - 21) {
                    trgt = makeEven(PY2[t] + 21 - 2);
                } else if (PY2[t] >= RY[1] - 5) {
                    trgt = makeEven(PY2[t] + 5 + 2);
                }
                found = true;
            }
        }
        // If the ball never crosses the rival's line, the rival heads to the even landing y plus
        // 10.
        if (phase == 3 && !found) {
            trgt = makeEven(PY2[maxPoints]) + 10;
        }
        step = 0;
    }

    /**
     * Starts a new leg at the ball's current slot and lifts the middle control point by cval from
     * the midpoint; BX[2] and BY[2] must be set first and calcParable called after. BY values 60
     * and 80 with cval -16 give a middle y of 54.
     */
    private void updateMainBall(int cval) {
        arc = cval;
        BX[0] = PX[step];
        BY[0] = PY[step];
        BX[1] = (BX[2] + BX[0]) / 2;
        BY[1] = ((BY[2] + BY[0]) / 2) + cval;
    }

    /**
     * Draws the shadow at the ground y and the ball at the flight y, both offset 96 pixels down,
     * with x scaled by 4/3 from court space.
     */
    private void drawMainBall(int t) {
        drawX = ((fireReverse - PX[t]) * reverseValue - 1) * 4 / 3 + 35;
        gameGraphics.drawImage(shadowImage, drawX, PY2[t] + 96, Graphics.TOP | Graphics.LEFT);
        gameGraphics.drawImage(ballImage, drawX, PY[t] + 96, Graphics.TOP | Graphics.LEFT);
    }

    private void waitEnd() {
        if (frameTime == 0) {
            return;
        }
        try {
            // Blocks until checkThread's next notify. If frameTime is 0 the wait is skipped, so
            // the loop runs unthrottled.
            synchronized (this) {
                if (checkThread != null) {
                    wait();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void mainLoop() {
        do {
            if (!paused) {
                // In this loop paused is true only while a menu is shown, so the game advances
                // only when it is false.
                gameLoop();
            }
        } while (gameState != 9);
    }

    private void gameLoop() {
        // One pass per frame: input and physics, drawing, then waitEnd until the pacing thread's
        // next notify.
        gameState = 2;
        while (gameState == 2) {
            // A pause during play shows the in-game menu; checkKeys blocks until back or a new
            // match makes it return, and setFnCommands then restores the play command.
            if (paused) {
                setCommands2();
                showMenu(0);
                checkKeys();
                setFnCommands();
            }

            // Until the serve is struck, checkService runs the toss; after that updateEngine moves
            // everything.
            if (phase == 0) {
                checkService();
            } else {
                updateEngine();
            }

            if (gameState != 5) {
                drawMainScreen();
            }

            repaint();
            serviceRepaints();
            waitEnd();
        }
    }

    // ESTADOS DE LAS TECLAS: 1 PULSADA, 2 MANTENIDA, 3 SOLTADA
    private void updateEngine() {
        // Holding a key charges the swing each frame through setSwing. The release starts the
        // swing with checkHit unless one was already made, and clears done for the next press.
        if (KEY_FIRE > 0) {
            if (!done) {
                setSwing(1);
            }

            if (KEY_FIRE == 3) {
                if (!done) {
                    checkHit();
                }
                done = false;
                KEY_FIRE = 0;
            } else {
                KEY_FIRE = 2;
            }
        }

        if (KEY_FIRE2 > 0) {
            if (!done) {
                setSwing(3);
            }

            if (KEY_FIRE2 == 3) {
                if (!done) {
                    checkHit();
                }
                done = false;
                KEY_FIRE2 = 0;
            } else {
                KEY_FIRE2 = 2;
            }
        }

        // The player walks 2 pixels per frame while the key is down, between y 54 and 124, and x
        // follows the slanted line.
        if (KEY_UP > 0) {
            if (RY[0] > 54) {
                RY[0] -= 2;
                RX[0] = 35 - RY[0] / 4;
                move = true;
            }

            if (KEY_UP == 3) {
                KEY_UP = 0;
            } else {
                KEY_UP = 2;
            }
        }

        if (KEY_DOWN > 0) {
            if (RY[0] < 124) {
                RY[0] += 2;
                RX[0] = 35 - RY[0] / 4;
                move = true;
            }

            if (KEY_DOWN == 3) {
                KEY_DOWN = 0;
            } else {
                KEY_DOWN = 2;
            }
        }

        if (KEY_SELECT > 0) {
            if (!done) {
                setSwing(2);
            }

            if (KEY_SELECT == 3) {
                if (!done) {
                    checkHit();
                }
                done = false;
                KEY_SELECT = 0;
            } else {
                KEY_SELECT = 2;
            }
        }

        // The player's swing counts down from 6: at 4, 3 and 2 the pose advances (4 to 7, or 8 to
        // 11), at 1 it returns to standing, and at 0 the charge and the power bar clear.
        if (CMAX1 > 0) {
            CMAX1--;
            if (CMAX1 == 0) {
                ML2 = 0;
                barBufferGraphics.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (CMAX1 == 1) {
                pose[0] = 0;
            } else if (CMAX1 < 5) {
                pose[0]++;
            }
        } else if (move) { //MOVIMIENTO
            pose[0] = (pose[0] + 1) % 4;
            move = false;
        } else {
            pose[0] = 0;
        }
        // At step 3 of the rival's own shot, the rival picks a new spot between y 86 and 94 to
        // wait at.
        if (lastHitter == 1 && phase == 2 && step == 3) {
            trgt = makeEven(nextInt(86, 94));
        }
        // The rival walks toward trgt only once the ball's x passes 40; while it stands, ML1
        // counts the frames, which rivalReturn reads.
        if (CMAX2 == 0) {
            if (RY[1] != trgt && PX[step] > 40) {
                if (RY[1] < trgt) {
                    RY[1] += 2;
                } else {
                    RY[1] -= 2;
                }
                RX[1] = 93 + RY[1] / 4;
                ML1 = 0;
                pose[1] = (pose[1] + 1) % 4;
            } else {
                ML1++;
                pose[1] = 0;
            }
        } else {
            // The rival's swing counts down from 5: the pose advances below 4 and resets at 0.
            CMAX2--;
            if (CMAX2 < 4) {
                pose[1]++;
            }
            if (CMAX2 == 0) {
                ML1 = 0;
                pose[1] = 0;
            }
        }
        // Looking one slot ahead, the player's swing starts by itself when the ball is about to
        // enter reach, and in phase 3 the rival's swing does the same.
        if (phase == 5 && step < maxPoints && specialShot == 0) {
            if (PX[step + 1] < RX[0] + 12 && PX[step + 1] > RX[0] - 5 && PY2[step + 1] > RY[0] - fat[force]
                    && PY2[step + 1] < RY[0] + fat2[force]) {
                checkHit();
            }
        } else if (phase == 3 && step < maxPoints && CMAX2 == 0 && specialShot == 0 && PX[step + 1] > RX[1] - 10
                && PX[step + 1] < RX[1] + 3 && PY2[step + 1] > RY[1] - 21 && PY2[step + 1] < RY[1] - 5) {
            checkRivalHit();
        }
        // At the end of a leg the point moves on: the serve's first leg continues, a bounce leads
        // into the receiver's leg, and an unreturned leg in phase 3, 5 or 6 ends the point.
        if (step == maxPoints) {
            if (phase == 1) {
                moveForward();
            } else if (phase == 2) {
                moveBall();
            } else {
                endRally();
            }
        } else if (phase == 3 && CMAX2 > 0 && CMAX2 < 5 && specialShot == 0 && PX[step] > RX[1] - 10 && PX[step] < RX[1] + 3
                && PY2[step] > RY[1] - 21 && PY2[step] < RY[1] - 5) {
            // A return happens in the middle frames of a swing, countdown 1 to 4 for the rival and
            // 1 to 5 for the player, while the ball is in reach.
            rivalReturn();
        } else if (phase == 5 && CMAX1 > 0 && CMAX1 < 6 && specialShot == 0 && PX[step] < RX[0] + 12 && PX[step] > RX[0] - 5
                && PY2[step] > RY[0] - fat[force] && PY2[step] < RY[0] + fat2[force]) {
            playerReturn();
        } else {
            step++;
        }
    }

    /**
     * Second leg of a serve: it lands 38 to 46 from the far end, mirrored for the player's serve,
     * and BY[2] + (BY[2] - BY[0]) keeps the y direction, so 60 to 70 goes on to 80.
     */
    private void moveForward() {
        playSound(0);
        BX[2] = nextInt(38, 46);
        if (lastHitter == 0) {
            BX[2] = 128 - BX[2];
        }
        BY[2] = BY[2] - BY[0] + BY[2];
        maxPoints += 2;
        phase = 2;
        updateMainBall(-12);
        calcParable(maxPoints);
        // If the player's serve lands outside the rival's reach, the rival heads to the landing y
        // plus 10.
        if (lastHitter == 0 && (PY2[maxPoints] <= RY[1] - 21 || PY2[maxPoints] >= RY[1] - 5)) {
            trgt = makeEven(PY2[maxPoints] + 10);
        }
    }

    /**
     * After a bounce the ball goes on in the same direction: x extends by the leg's length plus 5,
     * so a leg from 40 to 85 next ends at 135, and the ground y extends the same way.
     */
    private void moveBall() {
        playSound(0);
        BX[2] = BX[2] - PX[0] + BX[2] + 5;
        BY[2] = BY[2] - PY2[0] + BY[2];
        maxPoints++;

        // The new leg belongs to the receiver: phase 3 lets the rival hit and phase 5 the player.
        if (lastHitter == 0) {
            phase = 3;
        } else {
            phase = 5;
        }
        updateMainBall(-16);
        calcParable(maxPoints);
    }

    // EL RIVAL DEVUELVE LA PELOTA
    private void rivalReturn() {
        // Chooses the rival's answer. Right after a serve it plays a shot of type 5 or 6. After
        // waiting more than 7 frames it usually plays type 8, otherwise a greenShot. Against power
        // under 3 it plays type 6 to 8, and otherwise it makes the accuracy roll below.
        int prom = 0;
        int prom2 = 0;

        playSound(2);

        if (afterServe) {
            addRacketEffect(nextInt(5, 6));
            afterServe = false;
        } else if (ML1 > 7) {
            // A return weaker than force gives prom 0, so the rival then plays type 8 whenever
            // rank is under 85.
            if (power < force) {
                prom = 0;
            } else {
                prom = nextInt(0, 99);
            }

            if (prom < 85 - rank) {
                addRacketEffect(8);
            } else {
                greenShot(nextInt(0, 3), 1);
            }
        } else if (power < 3) {
            addRacketEffect(nextInt(6, 8));
        } else {
            // Example: power 5 and ML1 2 give prom 40 - 2 = 38. With accuracy 80, a roll of 0 to
            // 99 that is at most 42 gives a normal return, otherwise a point-ending shot. A prom2
            // of 0 or less becomes 50, with shot type 0 or 1.
            prom = powerPenalty[power] + waitBonus[ML1];
            prom2 = accuracy - prom;
            if (prom2 <= 0) {
                prom2 = 50;
                ML1 = nextInt(0, 1);
            }
            if (nextInt(0, 99) <= prom2) {
                addRacketEffect(ML1);
            } else {
                // Phase 6 marks a shot that ends the point. lastHitter 1 records that the rival
                // hit it.
                phase = 6;
                lastHitter = 1;
                shotTennis(nextInt(0, 5), 1);
            }
        }
    }

    /**
     * Puts the end of the rival's shot at x 23 to 38 and y from 89 - rank / 2 to 93.
     */
    private void fastAttack() {
        BX[2] = nextInt(23, 38);  //VELOCIDAD EN EL EJE X
        BY[2] = nextInt(89 - rank / 2, 89 + 4);
    }

    /**
     * Puts the end of the rival's shot at x 29 to 42 and y from 55 to 59 + rank / 2.
     */
    private void normalAttack() {
        BX[2] = nextInt(29, 42);  //VELOCIDAD EN EL EJE X
        BY[2] = nextInt(55, 55 + 4 + rank / 2);
    }

    /**
     * Normal rival return of type n. It aims by where the player stands, comparing RY[0] with 90 ±
     * rank, and with chance 80 - rank percent picks the attack that ends far from the player. Path
     * length comes from rnd4[n] and the arc from -17 + n, so type 5 gives 11 or 12 steps and arc
     * -12.
     */
    private void addRacketEffect(int n) {
        int prom = nextInt(0, 99);
        if (RY[0] < 90 - rank) {
            if (prom < 80 - rank) {
                fastAttack();
            } else {
                normalAttack();
            }
        } else if (RY[0] > 90 + rank) {
            if (prom < 80 - rank) {
                normalAttack();
            } else {
                fastAttack();
            }
        } else {
            BX[2] = nextInt(30, 45);  //VELOCIDAD EN EL EJE X
            BY[2] = nextInt(63, 86);
        }
        maxPoints = nextInt(rnd4[n], rnd4[n] + 1);
        lastHitter = 1;
        phase = 2;
        updateMainBall(-17 + n);
        calcParable(maxPoints);
    }

    /**
     * Picks one of five preset shots by t, each given to castTennis as end x, end y, steps and
     * arc; t 5, which nextInt(0, 5) can return, only advances the ball one slot.
     */
    private void shotTennis(int t, int down) {
        specialShot = 1;
        if (t == 0) {
            castTennis(nextInt(10, 16), nextInt(60, 88), nextInt(8, 10), nextInt(-20, -15), down);
        } else if (t == 1) {
            castTennis(nextInt(30, 88), nextInt(46, 54), nextInt(8, 10), nextInt(-20, -15), down);
        } else if (t == 2) {
            castTennis(nextInt(30, 88), nextInt(97, 105), nextInt(8, 10), nextInt(-20, -15), down);
        } else if (t == 3) {
            castTennis(nextInt(66, 112), nextInt(52, 99), nextInt(10, 12), nextInt(-80, -60), down);
        } else if (t == 4) {
            castTennis(64, nextInt(56, 95), nextInt(6, 7), nextInt(-5, 0), down);
            specialShot = 2;
        } else {
            step++;
        }
    }

    /**
     * Like shotTennis with lower arcs; t 3 is the same shot as shotTennis t 4.
     */
    private void greenShot(int t, int down) {
        specialShot = 1;
        if (t == 0) {
            castTennis(nextInt(10, 16), nextInt(50, 100), nextInt(6, 7), nextInt(-5, 0), down);
        } else if (t == 1) {
            castTennis(nextInt(18, 40), nextInt(46, 54), nextInt(6, 7), nextInt(-5, 0), down);
        } else if (t == 2) {
            castTennis(nextInt(18, 40), nextInt(97, 105), nextInt(6, 7), nextInt(-5, 0), down);
        } else if (t == 3) {
            castTennis(64, nextInt(56, 95), nextInt(6, 7), nextInt(-5, 0), down);
            specialShot = 2;
        }
    }

    /**
     * down 0 marks a player shot, whose end x is mirrored to 128 - x; an end y above 95 is
     * replaced by 112.
     */
    private void castTennis(int bx, int by, int Points, int ballSlow, int down) {

        if (down == 0) {
            bx = 128 - bx;
        }
        if (by > 95) {
            by = 112;
        }
        BX[2] = bx;
        BY[2] = by;
        maxPoints = Points;
        updateMainBall(ballSlow);
        calcParable(maxPoints);
    }

    /**
     * Starts the player's swing unless one is running, choosing pose 4 or 8 by whether the ball's
     * ground y is above the middle of the reach band; force 1 and RY[0] 90 put that middle at 74.
     * The swing keys are cleared so their release does not swing again.
     */
    private void checkHit() {
        if (pose[0] < 4) {
            CMAX1 = 6;
            if (PY2[step] < (RY[0] - fat[force] + RY[0] + fat2[force]) / 2) {
                pose[0] = 4;
            } else {
                pose[0] = 8;
            }
            done = true;
            KEY_FIRE = 0;
            KEY_FIRE2 = 0;
            KEY_SELECT = 0;
        }
    }

    /**
     * Same for the rival, using the band RY[1] - 21 to RY[1] - 5, whose middle is RY[1] - 13.
     */
    private void checkRivalHit() {
        CMAX2 = 5;
        if (PY2[step] < (RY[1] - 21 + RY[1] - 5) / 2) {
            pose[1] = 4;
        } else {
            pose[1] = 8;
        }
    }

    /**
     * Runs each frame a swing key is held while no swing pose shows. A countdown left from the
     * last swing is dropped and the charge restarts; then ML2 rises by one and one bar segment is
     * drawn.
     */
    private void setSwing(int type) {
        if (pose[0] < 4) {
            if (CMAX1 > 0) {
                ML2 = 0;
                CMAX1 = 0;
            }
            ML2++;
            ML0 = (byte) type;
            drawHitBar();
        }
    }

    // EL JUGADOR DEVUELVE LA PELOTA
    private void playerReturn() {
        // Turns the charge ML2 into power and path length. A charge over 8 is an overcharge giving
        // power 8 or 9 by force, 1 to 8 gives that power, and no charge gives 0 to 2 by force.
        // Power 0 and 9 become preset point-ending shots; the rest become a normal return.
        playSound(4);
        if (ML2 > 8) {
            if (force == 0) {
                power = 8;
            } else {
                if (force == 1 || (force == 2 && ML2 == 9)) {
                    power = nextInt(8, 9);
                } else {
                    power = 9;
                }
            }
            maxPoints = 7;
        } else if (ML2 > 0) {
            // A slow incoming path of more than 12 steps adds one to the charge, up to 8.
            if (maxPoints > 12 && ML2 < 8) {
                ML2++;
            }
            // rnd4 sets the steps: a charge of 3 gives 11 or 12.
            maxPoints = nextInt(rnd4[ML2] - 1, rnd4[ML2]);
            power = ML2;
        } else {
            if (force == 0) {
                power = nextInt(1, 2);
                maxPoints = rnd4[ML2] - 1;
            } else if (force == 1) {
                power = nextInt(0, 1);
                if (power > 0) {
                    maxPoints = rnd4[ML2] - 1;
                }
            } else {
                power = 0;
            }
            ML0 = 2;
        }
        ML2 = 0;
        if (power == 0) {
            phase = 6;
            lastHitter = 0;
            shotTennis(nextInt(0, 5), 0);
        } else if (power > 8) {
            greenShot(nextInt(0, 3), 0);
            lastHitter = 0;
            phase = 6;
        } else {
            // A return of a serve is capped at power 5 or 6.
            if (afterServe) {
                if (power > 6) {
                    power = nextInt(5, 6);
                }
                afterServe = false;
            }
            // The key that charged picks the aim: the second fire key lands at larger y, pushed
            // further by power, the first at smaller y, and select anywhere from 63 to 86.
            if (ML0 == 3) {
                BY[2] = nextInt(78, 84) + power;
            } else if (ML0 == 1) {
                BY[2] = nextInt(63, 69) - power;
            } else {
                BY[2] = nextInt(63, 86);
            }

            // End x grows with y and power: y 80 and power 4 give 85 + 20 * (2 to 4) / 8, that is
            // 90 to 95.
            BX[2] = 85 + (BY[2] / 4) * nextInt(power / 2, power) / 8;
            lastHitter = 0;
            phase = 2;
            updateMainBall(-17 + power);
            calcParable(maxPoints);
        }
        // The rival heads near the landing y, offset by its index in the shot's y direction: a
        // downward shot landing at 80 against opponent 3 gives makeEven(93) = 92.
        if (BY[2] < BY[0]) {
            trgt = makeEven(PY2[maxPoints] + 9 - opponent);
        } else {
            trgt = makeEven(PY2[maxPoints] + 10 + opponent);
        }
    }

    private void checkService2() {

        // serveState is 4 when the player serves and 5 when the rival serves, so lastHitter
        // becomes 0 or 1. serveState then keeps that value until resetPositions.
        lastHitter = serveState - 4;
        serveState = lastHitter;
        if (lastHitter == 1) {
            trgt = RY[1];
        }
        phase = 1;
        // Serve length in steps comes from the landing x, so 40 gives 7 and 48 gives 8; it is
        // taken before the rival's serve is mirrored to 128 - S1X.
        maxPoints = S1X / 8 + 2;
        if (lastHitter == 1) {
            S1X = 128 - S1X;
        }
        // calcParable takes IX/IY from slot step, so slot 0, where the toss's ground path starts,
        // is copied there and the serve's ground path starts from the same point.
        PX2[step] = PX2[0];
        PY2[step] = PY2[0];
        BX[2] = S1X;
        BY[2] = S1Y;
        updateMainBall(-3);
        calcParable(maxPoints);
        playSound(4);
        afterServe = true;
        clearKeys();
    }

    // LANZA LA PELOTA HACIA ARRIBA PARA SACAR
    private void startService() {
        // Toss: works in side-relative x (dist), starts the ball a little before or behind the
        // server, sends it straight up with the middle point 60 above, over 16 steps, and shows
        // the server's toss pose 12.
        playSound(1);
        int dist = (fireReverse - serveX) * reverseValue;
        pose[serveState] = 12;
        // A dist over 64 means the server stands on the far half, so the offsets point the other
        // way; on the first side, serveX 22 gives dist 22 and a start x of 25.
        if (dist > 64) {
            BX[0] = dist - 7;
            BY[0] = serveY - 12;
        } else {
            BX[0] = dist + 3;
            BY[0] = serveY - 10;
        }
        // Converts back to court x with the same mirror, which undoes itself.
        BX[0] = (fireReverse - BX[0]) * reverseValue;
        PX2[0] = BX[0];
        PY2[0] = serveY + 8;
        step = 0;
        BX[2] = BX[0];
        if (dist > 64) {
            BY[2] = serveY - 4;
        } else {
            BY[2] = serveY;
        }
        BX[1] = (BX[2] + BX[0]) / 2;
        BY[1] = (BY[2] + BY[0]) / 2 - 60;
        calcParable(16);
        // serveState goes from 0 or 1 to 2 or 3, the tossing states. checkService then moves it to
        // 4 or 5 for the hit.
        serveState += 2;
        KEY_SELECT = 0;
    }

    private void checkService() {

        // serveState 0 means the player waits to serve: select must be pressed and released (up
        // tracks the press) to toss.
        if (serveState == 0) {
            if (KEY_SELECT > 0) {
                if (KEY_SELECT == 1) {
                    up = true;
                    KEY_SELECT = 2;
                } else if (KEY_SELECT == 3 && up) {
                    S1X = nextInt(40, 48);
                    S1Y = nextInt(64, 76);
                    up = false;
                    startService();
                } else {
                    KEY_SELECT = 2;
                }
            }
        } else if (serveState > 3) {
            // Swing stage: three steps before the toss ends, the server's countdown starts at 4
            // with pose 4 or 8 at random; the pose advances one step before the end, and at the
            // end checkService2 strikes the serve.
            if (step == maxPoints - 3) {
                if (serveState == 4) {
                    CMAX1 = 4;
                } else {
                    CMAX2 = 4;
                }
                pose[serveState - 4] = nextInt(0, 1) * 4 + 4;
            } else if (step == maxPoints - 1) {
                if (serveState == 4) {
                    CMAX1--;
                } else {
                    CMAX2--;
                }
                pose[serveState - 4]++;
            }
            if (step == maxPoints) {
                checkService2();
            } else {
                step++;
            }
        } else if (serveState > 1) {
            // Toss stage: once step passes maxPoints - 11, which is step 6 of the 16-step toss,
            // the swing stage begins.
            step++;
            if (step > maxPoints - 11) {
                serveState += 2;
            }
        } else if (serveState > 0) {
            // The rival tosses on its own after 15 frames of waiting.
            step++;
            if (step == 15) {
                S1X = nextInt(40, 48);
                S1Y = nextInt(64, 76);
                startService();
            }
        }
    }

    /**
     * Redraws the court background below BAR_TOP only, leaving the scoreboard above it.
     */
    private void drawField() {
        gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
        gameGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawMainScreen() {
        //CREAR EL CAMPO DE JUEGO
        drawField();
        // While a rival shot flies to its bounce, the aim mark shows where it will land, if that
        // option is on.
        if (phase == 2 && lastHitter == 1 && showIndicator == 1) {
            gameGraphics.drawImage(indicatorImage, ((fireReverse - BX[2]) * reverseValue - 1) * 4 / 3 + 35, BY[2] + 96,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (phase > 0) {
            // Painter's order: a ball beside a player and behind it in depth is drawn first, so
            // the player covers it.
            if ((PX[step] < 30 && PY2[step] < RY[0] - 10) || (PX[step] > 98 && PY2[step] < RY[1] - 10)) {
                drawMainBall(step); //DIBUJA LA BOLA PRINCIPAL
                drawRackets(); //DIBUJA LOS JUGADORES
                gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
            } else {
                drawRackets(); //DIBUJA LOS JUGADORES
                gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
                drawMainBall(step); //DIBUJA LA BOLA PRINCIPAL
            }
        } else {
            drawRackets(); //DIBUJA LOS JUGADORES
            gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
            // Before the toss the ball rests at serveX, serveY; during the toss the shadow stays
            // at the toss's ground point in slot 0.
            if (serveState == 0) {
                gameGraphics.drawImage(ballImage, ((fireReverse - serveX) * reverseValue - 1) * 4 / 3 + 35, serveY + 96, Graphics.TOP | Graphics.LEFT);
            } else if (serveState == 1) {
                gameGraphics.drawImage(ballImage, ((fireReverse - serveX) * reverseValue - 1) * 4 / 3 + 35, serveY + 96, Graphics.TOP | Graphics.LEFT);
            } else {
                drawX = ((fireReverse - PX[step]) * reverseValue - 1) * 4 / 3 + 35;
                gameGraphics.drawImage(shadowImage, drawX, PY2[0] + 96, Graphics.TOP | Graphics.LEFT);
                gameGraphics.drawImage(ballImage, drawX, PY[step] + 96, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The power bar is drawn last so nothing covers it.
        gameGraphics.drawImage(barBufferImage, 88, 216, Graphics.TOP | Graphics.LEFT);
    }

    // DIBUJA EL MARCADOR
    private void drawScene(boolean all) {
        // Scoreboard. With all it redraws the whole background and the first three letters of both
        // names; otherwise only the 37x20 score area. The serve marker sits at serveMarkY + 20,
        // which is 38 or 49, beside the server's row.
        if (all) {
            gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);
        } else {
            gameGraphics.setClip(111, 35, 37, 20);
        }
        gameGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        gameGraphics.drawImage(ballImage, 116, serveMarkY + 20, Graphics.TOP | Graphics.LEFT);

        if (all) {
            drawText(MIDlet.texts.names[player].substring(0, 3), 88, 36);
            drawText(MIDlet.texts.names[opponent].substring(0, 3), 88, 47);
        }

        drawScore(points1, 117, 36);
        drawScore(points2, 117, 47);

        drawNumbers(games1, 142, 36);
        drawNumbers(games2, 142, 47);

        gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
    }

    // DIBUJA LA FUERZA DEL GOLPE EN LA BARRA
    private void drawHitBar() {
        // One segment per charge level, 6 pixels apart from x 2: levels 1 to 8 are green, 9 and 10
        // red, and higher levels draw nothing.
        if (ML2 < 9) {
            barBufferGraphics.drawImage(verdeImage, ML2 * 6 - 4, 1, Graphics.TOP | Graphics.LEFT);
        } else if (ML2 < 11) {
            barBufferGraphics.drawImage(rojoImage, ML2 * 6 - 4, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * DIBUJO LOS JUGADORES
     */
    private void drawRackets() {
        gameGraphics.setColor(0x00FF00);
        // Reach marks: two small bars at the band ends, RY[0] - fat and RY[0] + fat2, shifted to
        // match the mirrored sprites.
        if (showZone == 1) {
            drawX = ((fireReverse - RX[0]) * reverseValue - 12) * 5 / 4 + 44;

            if (fireReverse == 0) {
                gameGraphics.drawRect(drawX + 18, RY[0] - fat[force] + 96, 4, 1);
                gameGraphics.drawRect(drawX + 11, RY[0] + fat2[force] + 96, 4, 1);
            } else {
                gameGraphics.drawRect(drawX + 2, RY[0] - fat[force] + 96, 4, 1);
                gameGraphics.drawRect(drawX + 8, RY[0] + fat2[force] + 96, 4, 1);
            }
        }

        for (int t = 0; t < 2; t++) {
            // Body x scales court x by 5/4: RX 13 on the first side gives (13 - 12) * 5 / 4 + 44 =
            // 45.
            drawX = ((fireReverse - RX[t]) * reverseValue - 12) * 5 / 4 + 44;
            drawY = RY[t] - frameH[pose[t]] + 96;
            // The clip and offsets show only the pose's cell of the sheet; the head cell then goes
            // 36 above the feet, shifted by the pose's head offsets for that half of the screen.
            gameGraphics.setClip(drawX, drawY, frameW[pose[t]], frameH[pose[t]]);
            gameGraphics.drawImage(imgBabes[t], drawX - frameX[pose[t]], drawY - frameY[pose[t]], Graphics.TOP | Graphics.LEFT);
            if (drawX < 88) {
                drawX += headOfsLeft[pose[t]];
            } else {
                drawX += headOfsRight[pose[t]];
            }
            drawY = RY[t] - 36 + headOfsY[pose[t]] + 96;
            gameGraphics.setClip(drawX, drawY, 10, 8);
            // headX and headY pick a 10x8 cell from headsImage. headY 0 to 1 is one facing and 2 to
            // 3 the other, as set by initGame and swapTeams.
            gameGraphics.drawImage(headsImage, drawX - headX[t] * 10, drawY - headY[t] * 8, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Result screen that busy-waits for select. With all false it shows a finished game and its
     * points, with all true the match and the games won. The all-false call reloads the menu
     * images for the winner's portrait, and the all-true call reuses them.
     */
    private void showEndGame(boolean all) {

        if (!all) {
            showBuffer(4, false);
            try {
                imgBabes[0] = null;
                imgBabes[1] = null;
                System.gc();

                if (imgBabes[0] == null) {
                    imgBabes[0] = Image.createImage("/pics/babes.png");
                }
                if (imgBabes[1] == null) {
                    imgBabes[1] = Image.createImage("/pics/menu.png");
                }
            } catch (Exception ex) {
            }
        }

        setMenuInfo(17, 12);
        maxLines = 1;
        max = 8;
        title = MIDlet.texts.getResultText(-1);
        drawInternalMenu(false);
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);

        if (!all) {
            int tmp;
            if (points1 > points2) {
                tmp = player;
            } else {
                tmp = opponent;
            }
            drawCharacter(tmp);
            // The game number is games1 + games2, which already counts the game just won.
            drawText(MIDlet.texts.getResultText(0) + String.valueOf(games1 + games2), 44, menuY + 15);
            drawScore(points1, 177, menuY + 15);
            drawScore(points2, 177, menuY + 26);
            drawText2(MIDlet.texts.names[tmp], menuY + 135);
            drawText2(MIDlet.texts.getResultText(2) + String.valueOf(games1 + games2) + MIDlet.texts.getResultText(3), menuY + 146);
        } else {
            int tmp;
            int t;
            if (games1 > games2) {
                tmp = player;
                t = 4;
            } else {
                tmp = opponent;
                t = 6;
            }
            drawCharacter(tmp);
            drawText(MIDlet.texts.getResultText(1), 44, menuY + 15);
            drawNumbers(games1, 185, menuY + 15);
            drawNumbers(games2, 185, menuY + 26);
            drawText2(MIDlet.texts.getResultText(t), menuY + 135);
            drawText2(MIDlet.texts.getResultText(t + 1), menuY + 146);
        }
        drawText(MIDlet.texts.names[player], 112, menuY + 15);
        drawText(MIDlet.texts.names[opponent], 112, menuY + 26);

        repaint();
        serviceRepaints();

        showingResult = true;
        paused = true;
        clearKeys();
        // ESPERA A QUE SE PULSE SELECCIONAR
        while (showingResult) {
            if (KEY_SELECT > 0) {
                showingResult = false;
            }
        }

        paused = false;
        clearKeys();
    }

    /**
     * Mueve los jugadores hacia la posicion indicada
     *
     * @param l posicion del jugador 0
     * @param r posicion del jugador 1
     * @param lb primer jugador
     * @param rb limite de jugadores
     */
    private void moveOut(int l, int r, int lb, int rb) {
        // Walks players lb to rb - 1 two pixels per frame toward target y values l and r; since RY
        // moves in steps of 2, it stops only on a target of the same parity. RX of both players is
        // recomputed from RY.
        int tmp = 0;
        for (int t = lb; t < rb; t++) {
            if (t == 0) {
                tmp = l;
            } else {
                tmp = r;
            }
            if (RY[t] != tmp) {
                if (RY[t] < tmp) {
                    RY[t] += 2;
                } else {
                    RY[t] -= 2;
                }
                pose[t] = (pose[t] + 1) % 4;
            } else {
                pose[t] = 0;
            }

            RX[0] = 35 - RY[0] / 4;
            RX[1] = 93 + RY[1] / 4;
        }
    }

    // HACE REBOTAR LA PELOTA
    private void moveBall(boolean out, int bvel) {
        // Rebuilds the path for each rebound after a point. arc rises by bvel and is clamped
        // between -24 and 0, the step count grows by 2 up to 14, and x goes on by half the last
        // leg, so a leg from 40 to 80 next ends at 100.
        arc += bvel;
        if (arc >= 0) {
            if (bvel == 2 && specialShot == 1) {
                arc = -16;
            } else {
                arc = 0;
            }
        }
        if (arc < -24) {
            arc = -24;
        }
        maxPoints += 2;
        if (maxPoints > 14) {
            maxPoints = 14;
        }

        int bx = BX[2];
        int by = BY[2];

        if (specialShot == 2 && bvel == 2) {
            BX[2] = (2 * bx - PX[0] + bx) / 2;
            int dx = bx - BX[2];
            BX[2] = BX[2] + 5 * dx / 3;
        } else {
            BX[2] = (2 * bx - PX[0] + bx) / 2;
        }

        // With out, the y direction reverses: BY[2] is mirrored around the last end y, so an end
        // of 40 after a start of 60 first gives 30 and then 50.
        if (!out) {
            BY[2] = (2 * by - PY2[0] + by) / 2;
        } else {
            BY[2] = (2 * by - PY2[0] + by) / 2;
            by -= BY[2];
            BY[2] = BY[2] + 2 * by;
        }

        if (specialShot == 2) {
            BY[2] = by;
        }
        updateMainBall(arc);
        calcParable(maxPoints);
    }

    /**
     * One frame of the ball after a point: it follows the path, rebounds once at its end, then
     * rests at the last slot, where a y under 9 is raised to 9. The bounce count is capped at 20
     * and returned for the caller to keep.
     */
    private int moveBallAway(int bounces, int side, int direction) {
        if (step < maxPoints) {
            drawMainBall(step); //DIBUJA LA BOLA PRINCIPAL
            step++;
        } else if (bounces < 1) {
            if (specialShot != 2) {
                playSound(0);
            }
            drawMainBall(step); //DIBUJA LA BOLA PRINCIPAL
            drawScene(false);
            if (PY2[step] + 96 < 106) {
                moveBall(true, 5);
            } else {
                moveBall(false, 5);
            }
            bounces++;
        } else {
            if (bounces == 1 && specialShot != 2) {
                playSound(0);
            }
            if (bounces < 20) {
                bounces++;
            }
            if (PY[step] + 96 < 105) {
                PY[step] = 9;
            }

            drawX = ((side - PX[step]) * direction - 1) * 4 / 3 + 35;
            gameGraphics.drawImage(ballImage, drawX, PY[step] + 96, Graphics.TOP | Graphics.LEFT);
        }
        return bounces;
    }

    /**
     * Draws the crowd at the scorer's end, at x 1, or at 96 using the image's second row when the
     * rival scored; from tick 29 the same area is restored from the background.
     */
    private void drawGround() {
        int x = 1;
        int dy = 0;
        int x2 = 0;
        if (rivalScored) {
            x = 96;
            dy = -58;
            x2 = FULL_WIDTH - 85;
        }
        if (cheerTimer < 29) {
            gameGraphics.setClip(x + 32, 35, 82, 58);
            gameGraphics.drawImage(publicImage, x + 32, 35 + dy, Graphics.TOP | Graphics.LEFT);
        } else {
            gameGraphics.setClip(x2, 15, 85, 58);
            gameGraphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
    }

    /**
     * Shows the crowd from tick 6 to 29 and the referee from tick 2 to 39; refFrame picks the
     * referee's 18-pixel row.
     */
    private void drawPublic() {
        if (cheerTimer > 5 && cheerTimer < 30) {
            drawGround();
        }
        if (cheerTimer > 1 && cheerTimer < 40) {
            gameGraphics.setClip(107, 115, 24, 18);
            gameGraphics.drawImage(refImage, 107, 115 - refFrame * 18, Graphics.TOP | Graphics.LEFT);
            gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
        }
    }

    /**
     * Awards the point, updates the serve and game counts, and builds the ball's rebound. It then
     * runs its own frame loop for the celebration until a key press, or until tick 50 when a game
     * ended. Finally it shows results, changes ends or resets for the next serve.
     */
    private void endRally() {
        int bounces = 0;
        int ballX = PX[step];
        int ballY = PY2[step];
        int side = fireReverse;
        int direction = reverseValue;
        int ts = 0;
        boolean goOut = false;
        boolean wait = false;
        boolean quitRally = false;
        vibrate();
        playSound(0);

        rivalScored = true;
        refFrame = 0;
        cheerTimer = 0;
        pose[0] = 13;
        pose[1] = 13;

        if (side == 0) {
            refFrame = 1;
        }

        // Phase 6 is a shot that loses, so the side that did not hit scores; otherwise the last
        // hitter scores, since nobody returned the shot.
        if (phase == 6) {
            if (lastHitter == 0) {
                points2++;
            } else {
                points1++;
                rivalScored = false;
                if (side == 0) {
                    refFrame = 0;
                } else {
                    refFrame = 1;
                }
            }
        } else if (lastHitter == 0) {
            points1++;
            rivalScored = false;
            if (side == 0) {
                refFrame = 0;
            } else {
                refFrame = 1;
            }
        } else {
            points2++;
        }
        serveCount++;

        // The serve changes hands every serveOptions[serveOption] points, and every point once the
        // total reaches 2 * target - 2: for 11-point games, from 20 points played on.
        if (serveCount == serveOptions[serveOption] || points1 + points2 >= 2 * pointOptions[pointOption] - 2) {
            serveState = (serveState + 1) % 2;
            serveCount = 0;
            serveMarkY = 18 + serveState * 11;
        }

        // A game needs the target and a lead of 2, so 11 to 9 wins and 11 to 10 does not; goOut
        // marks the end of a game, wait also the end of the match.
        if ((points1 >= pointOptions[pointOption] || points2 >= pointOptions[pointOption]) && Math.abs(points1 - points2) > 1) {
            if (points1 > points2) {
                games1++;
            } else {
                games2++;
            }
            goOut = true;
            if (games1 == setOptions[setOption] || games2 == setOptions[setOption]) {
                wait = true;
            }
        }

        // The ball rebounds, reversing in y when its ground y is under 42.
        if (PY2[step] < 42) {
            moveBall(true, 2);
        } else {
            moveBall(false, 2);
        }
        barBufferGraphics.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        clearKeys();

        //CICLO
        rallyOver = false;
        while (!rallyOver) {
            // SOLO SE ACEPTA UNA PULSACION NUEVA
            if (KEY_SELECT != 1 && KEY_CANCEL != 1 || ts != 0) {
                ts = 1;
            }
            if ((KEY_SELECT == 1 || KEY_CANCEL == 1) && ts != 0) {
                // Skipping jumps the counter to 29, which ends the crowd animation.
                rallyOver = true;
                cheerTimer = 29;
                KEY_CANCEL = 0;
                KEY_SELECT = 0;
            }
            drawField();
            if (cheerTimer < 40) {
                // Each cheer frame lasts two ticks, and the hops -4, -3, -2, +5 and +4 sum to 0,
                // so the scorer ends each 10-tick cycle where it started.
                int frame = cheerTimer / 2 % 5;

                if (rivalScored) {
                    pose[1] = cheerFrames[frame];
                    if (frame < 3) {
                        RY[1] -= 4 - frame;
                    } else {
                        RY[1] += 8 - frame;
                    }

                    // After tick 36 the other player walks back to y 90; after tick 40 both
                    // players do.
                    if (cheerTimer > 36) {
                        moveOut(90, RY[1], 0, 1);
                    }
                } else {
                    pose[0] = cheerFrames[frame];
                    if (frame < 3) {
                        RY[0] -= 4 - frame;
                    } else {
                        RY[0] += 8 - frame;
                    }

                    if (cheerTimer > 36) {
                        moveOut(RY[0], 90, 1, 2);
                    }
                }
                if (cheerTimer == 36) {
                    if (rivalScored) {
                        pose[0] = 0;
                    } else {
                        pose[1] = 0;
                    }
                } else if (cheerTimer == 40) {
                    if (rivalScored) {
                        pose[1] = 0;
                    } else {
                        pose[0] = 0;
                    }
                }
            } else {
                moveOut(90, 90, 0, 2);
            }

            if (cheerTimer < 50) {
                drawPublic();
                cheerTimer++;
            }

            if ((PX[step] < 30 && PY2[step] < RY[0] - 10) || (PX[step] > 98 && PY2[step] < RY[1] - 10)) {
                bounces = moveBallAway(bounces, side, direction);
                drawRackets();
                gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
            } else {
                drawRackets();
                gameGraphics.setClip(0, BAR_TOP, FULL_WIDTH, BAR_HEIGHT);
                bounces = moveBallAway(bounces, side, direction);
            }
            gameGraphics.drawImage(barBufferImage, 88, 216, Graphics.TOP | Graphics.LEFT);

            // Only a finished game ends the loop by itself at tick 50; a plain point waits for a
            // key.
            if (cheerTimer == 50 && (goOut || wait)) {
                rallyOver = true;
            }

            if (!rallyOver) {
                repaint();
                serviceRepaints();
            }

            waitEnd();

            // A pause opens the menu; a new match started from there leaves all scores at 0, which
            // quitRally uses to skip the rest of this point.
            if (!rallyOver && paused) {
                showMenu(0);
                checkKeys();
                if (points1 + points2 == 0 && games1 + games2 == 0) {
                    quitRally = true;
                }
            }
        }
        // A finished game shows its result and changes ends unless the match is over; a finished
        // match shows the final result and returns to the main menu; otherwise the next serve is
        // set up.
        if (!quitRally) {
            if (goOut) {
                showEndGame(false);
                if (!wait) {
                    swapTeams();
                    drawScene(true);
                }
            }
            if (wait) {
                showEndGame(true);
                resetGame();
                showMenu(0);
                checkKeys();
            } else {
                drawScene(false);
                resetPositions();
                setFnCommands();
            }
        }

        cheerTimer = 0;
        clearKeys();
    }

    /**
     * Saves the options, then lets both loops end: the pacing thread stops once checkThread no
     * longer names it, and gameState 9 ends mainLoop.
     */
    public void shutdown() {
        saveNow();
        thread = null;
        checkThread = null;
        gameState = 9;
    }

    /**
     * Altera la velocidad del juego. 0 es lento y 20 es muy rapido.
     */
    public void applyDifficulty() {
        frameTime = (20 - dificult) * 8 + 1;
    }

    /**
     * Maps the left key to KEY_FIRE on the first side and to KEY_FIRE2 after the ends change, so
     * each field keeps its meaning on the court; setFireKey2 does the opposite for the right key.
     */
    private void setFireKey(int t) {
        if (fireReverse == 0) {
            KEY_FIRE = (byte) t;
        } else {
            KEY_FIRE2 = (byte) t;
        }
    }

    private void setFireKey2(int t) {
        if (fireReverse == 0) {
            KEY_FIRE2 = (byte) t;
        } else {
            KEY_FIRE = (byte) t;
        }
    }

    /**
     * Limpia las entradas de teclas.
     *
     */
    public void clearKeys() {
        // Called on screen changes so that stale presses are not acted on later.
        capturedKey = -1;
        KEY_FIRE = 0;
        KEY_FIRE2 = 0;
        KEY_UP = 0;
        KEY_DOWN = 0;
        KEY_SELECT = 0;
        KEY_CANCEL = 0;
    }

    protected void keyPressed(int keyCode) {
        // In full-screen mode the soft keys come here, not to the commands: left selects, and
        // right does what Back, Exit and Menu do.
        if (keyCode == softKeyLeft) {
            MIDlet.commandAction(MIDlet.selectCommand, this);
        } else if (keyCode == softKeyRight) {
            MIDlet.commandAction(MIDlet.backCommand, this);
        }
        // Both the game actions and the digit keys 2, 4, 6 and 8 move or swing.
        int state = getGameAction(keyCode);

        if (state == GameCanvas.LEFT || keyCode == GameCanvas.KEY_NUM4) {
            setFireKey(1);
        } else if (state == GameCanvas.RIGHT || keyCode == GameCanvas.KEY_NUM6) {
            setFireKey2(1);
        } else if (state == GameCanvas.UP || keyCode == GameCanvas.KEY_NUM2) {
            KEY_UP = 1;
        } else if (state == GameCanvas.DOWN || keyCode == GameCanvas.KEY_NUM8) {
            KEY_DOWN = 1;
        }

        // While capturing, digits are recorded and select and cancel are not set, except that in
        // menus fire still sets select below.
        if (capturingKeys) {
            if (keyCode >= GameCanvas.KEY_NUM0 && keyCode <= GameCanvas.KEY_NUM9) {
                capturedKey = keyCode;
            }
        } else if (state == GameCanvas.FIRE || keyCode == GameCanvas.KEY_NUM5) {
            KEY_SELECT = 1;
        } else if (keyCode == GameCanvas.KEY_NUM0) {
            KEY_CANCEL = 1;
        }

        if (paused && (state == GameCanvas.FIRE || keyCode == GameCanvas.KEY_NUM5)) {
            KEY_SELECT = 1;
        }
    }

    /**
     * A select release is recorded as 3 only when KEY_SELECT is no longer 1 and no menu is open;
     * in menus the release clears select instead, so the next press counts again.
     */
    protected void keyReleased(int keyCode) {
        int state = getGameAction(keyCode);

        if (state == GameCanvas.LEFT || keyCode == GameCanvas.KEY_NUM4) {
            setFireKey(3);
        } else if (state == GameCanvas.RIGHT || keyCode == GameCanvas.KEY_NUM6) {
            setFireKey2(3);
        } else if (state == GameCanvas.UP || keyCode == GameCanvas.KEY_NUM2) {
            KEY_UP = 3;
        } else if (state == GameCanvas.DOWN || keyCode == GameCanvas.KEY_NUM8) {
            KEY_DOWN = 3;
        } else if ((state == GameCanvas.FIRE || keyCode == GameCanvas.KEY_NUM5) && KEY_SELECT != 1 && !paused) {
            KEY_SELECT = 3;
        }

        if (keyCode == GameCanvas.KEY_NUM0) {
            KEY_CANCEL = 3;
        }

        if (paused && (state == GameCanvas.FIRE || keyCode == GameCanvas.KEY_NUM5)) {
            KEY_SELECT = 0;
        }
    }

    /*
     **************************************************************************
     * HILOS: EL SEGUNDO HILO MARCA EL RITMO DEL JUEGO
     **************************************************************************
     */
    public void run() {
        // Both threads enter here on the same object. The first, with checkThread still null,
        // loads and runs the menus, starts the second thread and runs the game; the second finds
        // loaded set and itself named as checkThread, and paces the frames.
        checkLoading();
        if (checkThread != null) {
            Thread t = Thread.currentThread();
            // Loops until shutdown sets checkThread to null.
            while (t == checkThread) {
                try {
                    synchronized (this) {
                        // Wakes the game thread blocked in waitEnd, then sleeps for frameTime ms.
                        // This pair sets the frame rate of gameLoop.
                        notify();
                        wait(frameTime);
                    }
                } catch (InterruptedException ex) {
                }
            }
            // Wakes the game thread still blocked in waitEnd, so it sees gameState 9 and ends.
            synchronized (this) {
                notify();
            }
        } else {
            checkThread = new Thread(this);
            checkThread.start();
            mainLoop();
        }
    }

    /**
     * Draws a centred box holding a loading message, 7 pixels per character plus 30 wide, and
     * shows it at once before slow image loads.
     */
    private void showBuffer(int text, boolean logo) {
        gameGraphics.setClip(0, 0, FULL_WIDTH, FULL_HEIGHT);

        int tmp = MIDlet.texts.getLoadingMessage(text).length() * 7 + 30;
        int X = (FULL_WIDTH - tmp) / 2;
        int Y = (FULL_HEIGHT - 19) / 2;

        gameGraphics.setColor(0);
        gameGraphics.fillRect(X, Y, tmp, 19);
        gameGraphics.setColor(0x778888);
        gameGraphics.drawRect(X + 1, Y + 1, tmp - 3, 16);

        drawText2(MIDlet.texts.getLoadingMessage(text), Y + 6);
        repaint();
        serviceRepaints();
    }

    /**
     * Loads the court sheets after dropping the old images and running gc to free memory. The file
     * name is player, then headY % 2, then the side suffix. Clearing logoImage here makes menus
     * opened during a match draw over the court.
     */
    private void loadGround(String s1, String s2, boolean all) {
        try {
            logoImage = null;
            if (all) {
                backImage = null;
            }
            imgBabes[0] = null;
            imgBabes[1] = null;
            System.gc();

            if (all) {
                if (backImage == null) {
                    backImage = Image.createImage("/pics/back.png");
                }
            }

            if (imgBabes[0] == null) {
                imgBabes[0] = Image.createImage("/pics/player" + String.valueOf(headY[0] % 2) + s1);
            }
            if (imgBabes[1] == null) {
                imgBabes[1] = Image.createImage("/pics/player" + String.valueOf(headY[1] % 2) + s2);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sets up a match against opponent: its stats and head cell, then a random character of the
     * other parity for the player, so player never equals opponent. Opponent 5 gives head cell 2,
     * 3 and a player of 0, 2, 4, 6 or 8.
     */
    public void initGame() {
        showBuffer(2, true);
        accuracy = MIDlet.texts.accuracies[opponent];
        rank = MIDlet.texts.ranks[opponent];
        headX[1] = (byte) (opponent / 2);
        headY[1] = (byte) (opponent % 2 + 2);
        headX[0] = (byte) nextInt(0, 4);
        if (headY[1] == 2) {
            headY[0] = 1;
        } else {
            headY[0] = 0;
        }
        player = headX[0] * 2 + headY[0];

        loadGround("_left.png", "_right.png", true);
        resetTeams();
        KEY_SELECT = 0;
        paused = false;
        matchInProgress = true;
        // Clears the power bar before the first frame.
        barBufferGraphics.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawScene(true);
        clearKeys();
        setFnCommands();
    }

    /**
     * Changes ends between games: headY moves by 2 within 0 to 3, the side flip inverts and the
     * mirrored sheets load; the points reset and resetPositions sets up the serve. The result is
     * always false.
     */
    private boolean swapTeams() {
        showBuffer(2, false);

        headY[0] += 2;
        headY[1] += 2;

        if (headY[0] > 3) {
            headY[0] -= 4;
        }
        if (headY[1] > 3) {
            headY[1] -= 4;
        }

        if (fireReverse == 0) {
            fireReverse = 128;
            reverseValue = 1;
            loadGround("_right.png", "_left.png", false);
        } else {
            fireReverse = 0;
            reverseValue = -1;
            loadGround("_left.png", "_right.png", false);
        }

        points1 = 0;
        points2 = 0;
        serveCount = 0;
        // Serve alternates between games: an even total starts with the player (serveState 0).
        serveState = (games1 + games2) % 2;
        resetPositions();

        return false;
    }

    /**
     * Puts both players at y 90 and the ball beside the server, with offsets that depend on the
     * side, and clears the point state to phase 0; when the player serves, the rival's target is
     * its own y, so it stands still.
     */
    private void resetPositions() {
        RX[0] = 13;
        RY[0] = 90;

        RX[1] = 115;
        RY[1] = 90;

        pose[0] = 0;
        pose[1] = 0;
        move = false;
        done = false;

        if (serveState == 0) {
            if (fireReverse == 0) {
                serveX = RX[0] + 9;
                serveY = RY[0] - 24;
            } else {
                serveX = RX[0] + 3;
                serveY = RY[0] - 18;
            }
            trgt = RY[1];
        } else {
            if (fireReverse == 0) {
                serveX = RX[1] - 3;
                serveY = RY[1] - 18;
            } else {
                serveX = RX[1] - 9;
                serveY = RY[1] - 24;
            }
        }
        serveMarkY = 18 + serveState * 11;

        step = 0;
        ML1 = 0;
        ML2 = 0;
        CMAX1 = 0;
        CMAX2 = 0;
        phase = 0;
        specialShot = 0;
        up = false;
    }

    /**
     * Match start: all scores zeroed, first side, player serves.
     */
    private void resetTeams() {
        points1 = 0;
        points2 = 0;
        games1 = 0;
        games2 = 0;
        fireReverse = 0;
        reverseValue = -1;
        serveState = 0;
        serveCount = 0;
        resetPositions();
        inGame = false;
        showingResult = false;
    }
    /*
     **************************************************************************
     * FUNCIONES PARA GRABAR EN LA BASE DE DATOS
     **************************************************************************
     */

    private void retreiveOptions() {
        // When a record exists, copies the stored bytes in saveNow's order and applies speed and
        // audio; with no record the defaults stay.
        if (readInfo(dB)) {
            dificult = dB[0];
            sound = dB[1];
            vib = dB[2];
            music = dB[3];
            force = dB[4];
            serveOption = dB[5];
            pointOption = dB[6];
            setOption = dB[7];
            showIndicator = dB[8];
            showZone = dB[9];

            applyDifficulty();
            manageAudio();
        }
    }

    private void saveNow() {
        dB[0] = dificult;
        dB[1] = sound;
        dB[2] = vib;
        dB[3] = music;
        dB[4] = force;
        dB[5] = serveOption;
        dB[6] = pointOption;
        dB[7] = setOption;
        dB[8] = showIndicator;
        dB[9] = showZone;
        saveInfo(dB, 0);
    }

    /**
     *
     * @param info
     * @param inc
     */
    private void saveInfo(byte[] info, int inc) {
        //CREAR LA BD
        try {
            // The store is deleted and recreated so it holds only this one record; failures are
            // ignored, and inc is the first byte written, 0 from saveNow.
            RecordStore.deleteRecordStore("AbsPingPong");
        } catch (RecordStoreException ex) {
        }

        try {
            store = RecordStore.openRecordStore("AbsPingPong", true);
        } catch (RecordStoreException ex) {
        }

        try {
            store.addRecord(info, inc, info.length - inc);
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     *
     * @param info
     * @return
     */
    private boolean readInfo(byte[] info) {
        // Opens the store, creating it if absent, and copies the first record into info up to
        // info's length; the result is true only if a record was read.
        boolean ret = false;
        try {
            store = RecordStore.openRecordStore("AbsPingPong", true);
        } catch (RecordStoreException ex) {
        }

        try {
            RecordEnumeration rEnum = store.enumerateRecords(null, null, true);
            if (rEnum.hasNextElement()) {
                int id = rEnum.nextRecordId();
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(id));
                bais.read(info, 0, info.length);
                ret = true;
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     *
     * @param id
     */
    private void playSound(int id) {
        // Plays sound id through the MIDlet when sound is on; errors are ignored.
        if (sound == 1) {
            try {
                MIDlet.sounds.playSound(id);
            } catch (Exception ex) {
            }
        }
    }

    /**
     *
     */
    private void vibrate() {
        // Vibrates for 15 ms when vibration is enabled.
        try {
            if (vib == 1) {
                display.vibrate(15);
            }
        } catch (IllegalArgumentException ex) {
        } catch (Exception ex) {
        }
    }

    /**
     *
     */
    private void manageAudio() {
        try {
            // music 0 calls dispose and music 1 calls resume.
            if (music == 0) {
                MIDlet.sounds.dispose();
            } else {
                MIDlet.sounds.resume();
            }
        } catch (Exception ex) {
        }
    }
    /*
     **************************************************************************
     * DRAW STUFF
     **************************************************************************
     */

    public void paint(Graphics g) {
        // Copies the whole buffer at the centring offsets; all drawing has already happened in
        // gameGraphics.
        g.drawImage(gameBuffer, XOFS, YOFS, Graphics.LEFT | Graphics.TOP);
    }
}
