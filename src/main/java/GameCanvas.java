/*
 * Runs a grid puzzle game on a 176 by 208 full-screen MIDP canvas, with a splash and authorization
 * screen, a title menu, stage select, play, a leave prompt, and win and failure results, all
 * chosen by the byte state. One loop thread in run() does each state's setup while frame is 0 or
 * less, moves guards and the player during play, then repaints and waits for that paint. paint()
 * draws by the same state, and its helpers drawMap and drawPlayerAndHud also move cells, keys and
 * platforms and step the animations, so the game logic is split between the tick and the paint.
 * Key handlers set the held-direction flags and switch states, and most transitions reset frame to
 * -1 or 0 so the next tick reruns that state's setup. Level data comes line by line from five
 * resource text files through loadMap, while scores and authorization progress are kept in record
 * stores.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Loop flag for run(). It is cleared when the menu's leave entry is chosen, which ends the
     * loop thread.
     */
    public boolean running = false;
    /**
     * Tick counter of the current state. run() adds one after every paint, and transitions set it
     * to -1 or 0 so that the state's frame <= 0 setup runs on the next tick. paint draws states 2
     * to 5 only once it is above 0.
     */
    public int frame = -1;
    /**
     * Milliseconds slept after each tick. The constructor sets it to 100, so a tick lasts at least
     * 100 ms plus the update and paint work.
     */
    public int frameDelay = 0;

    /**
     * Screen state: 1 splash, 2 title menu, 3 stage select, 4 play, 5 leave-level prompt, 6 level
     * won, 7 level failed, 8 authorization. run(), paint(), keyPressed and keyReleased all switch
     * on it.
     */
    public byte state = 0;
    /**
     * True while key 9 is held on the splash screen; paint then writes resources.userId in the top
     * left corner.
     */
    public boolean showUserId = false;

    /**
     * Diagonal shift of the checkered background. drawScrollingBackground cycles it through 3..24.
     */
    public int bgOffset = 0;
    /**
     * Used only to pick the decorative strip pieces when a level starts.
     */
    public Random random = new Random();

    /**
     * Authorization progress, read from the first byte of the sms record store. A value of 3 or
     * more lets the splash lead to the menu, and the authorization thread raises it by one for
     * each successful resources.loadLevel step.
     */
    public byte unlockLevel = 0;
    /**
     * Wrapped text lines shown by drawAuthScreen. The authorization threads replace them through
     * setMessageLines.
     */
    private String[] messageLines;
    /**
     * Baseline of the first message line. It is computed when state 8 is entered so that the block
     * sits vertically centered.
     */
    private int messageY;
    /**
     * Phase of the authorization screen: 0 waiting to start, 1 request running, 2 failed with a
     * retry offered on the left soft key.
     */
    public int loadState = 0;
    /**
     * Holds the user id and performs the loadLevel steps that authorization walks through.
     */
    public Resources resources;

    /**
     * Thread that raises unlockLevel to 3. It is started either by the countdown in drawAuthScreen
     * or by a retry in keyPressed.
     */
    public Thread authThread;
    /**
     * Set by the right soft key during authorization. The thread checks it between steps and after
     * its loop, then saves and ends the application.
     */
    public boolean quitRequested = false;
    /**
     * Counts paints before authorization starts on its own. It is -1 once a thread has been
     * launched, which stops the countdown.
     */
    public int authTimer = 0;

    /**
     * Held direction keys. keyPressed sets them and keyReleased clears them during play, and
     * updatePlayer reads them every tick. They are also cleared when a level starts or ends, so a
     * key held across the change does not keep walking.
     */
    public boolean leftPressed = false;
    public boolean rightPressed = false;
    public boolean upPressed = false;
    public boolean downPressed = false;
    /**
     * Selected title menu entry, 0..3 (enter, scores, help, leave). The left and right keys wrap
     * it around.
     */
    public byte menuIndex = 0;


    /**
     * Selected stage, 1..25. loadMap uses it to pick the line read from every map file.
     */
    public byte level = 1;

    public Image splashImage;
    /**
     * Splash tick counter, raised by run() in state 1. A key press sets it to -10 so that the next
     * paint sees a negative value and switches to authorization. Its remainder by 4 also blinks
     * the prompt.
     */
    public int timer = 0;
    public Image titleImage;
    public Image arrowImage;
    public Font font;


    /**
     * Slots 0..2 hold the top three scores in descending order, slot 3 the stage the select screen
     * starts on, and slot 4 the highest stage reached. All five are stored as records 1..5.
     */
    public int[] highScores = new int[5];


    public Image game1Image;
    public Image game2Image;
    public Image game3Image;


    /**
     * Keys still to collect in the current level. The door tile refuses the player until this
     * vector is empty, and the HUD shows its size.
     */
    public Vector keys;
    /**
     * Moving platforms built from /map/3.txt. While the player touches one, the deadly-tile, cell
     * and guard checks in run() are skipped, so a platform carries the player across hazards.
     */
    public Vector monsters;
    /**
     * Walking enemies built from /map/4.txt. Coming within 16 px of one on both axes fails the
     * level.
     */
    public Vector guards;
    public Image fruitImage;
    public Image girlImage;
    public Image girlDanceImage;
    public Image girlWinImage;


    /**
     * Camera offsets added to world pixel coordinates to get screen coordinates. updatePlayer
     * scrolls them 4 px at a time.
     */
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * The current level's row from /map/0.txt: [0] theme that picks the tile sheets (paint handles
     * 0..5), [1] key count, [2] columns, [3] rows, [4] and [5] negated starting camera offsets,
     * [6] and [7] the player's start tile, [8] platform count, [9] guard count.
     */
    public int[][] levelParams = new int[1][10];
    public Image map1Image;
    public Image map1TitleImage;
    public Image map2Image;
    public Image map2TitleImage;
    public Image map3Image;
    public Image map3TitleImage;
    /**
     * One row of decorative pieces drawn 32 px above the map. Values 1..3 animate and 4..6 show
     * fixed frames.
     */
    public int[][] titleStrip;
    /**
     * Tile codes of the level, in rows by columns. 0 is the door and 2 a wall. 1 is the free floor
     * that pushed cells need; guards accept 1 or 3. Codes of 100 and above become Cell objects,
     * and their tiles are overwritten with 1 at load.
     */
    public int[][] mapGrid;
    /**
     * Three values per key: tile column, tile row, and a third value passed to Key.
     */
    public int[][] fruitSpawns;
    /**
     * Six values per platform: four tile values scaled to pixels for Monster, and two 0/1 flags
     * that choose the constructor's four booleans.
     */
    public int[][] monsterSpawns;
    /**
     * Four values per guard: tile column, tile row, and two values passed to Guard.
     */
    public int[][] guardSpawns;
    public Image moneyImage;

    /**
     * wrapText measures with this font, so wrapped lines fit their width only when drawn in it, as
     * drawAuthScreen does.
     */
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Ticks spent in the level, copied from frame when the level ends. It feeds the time bonus in
     * run() and the time shown by drawResult.
     */
    public int levelTime = 0;
    
    public Image trapImage;
    public Image state13Image;
    public Image state1Image;
    public Image state2Image;
    public Image state3Image;
    public Image state4Image;
    public Image state5Image;
    public Image digitsImage;
    public Image doorImage;
    public Image resultImage;
    public Image platformImage;
    public Image guardImage;

    /**
     * Handle to the score store. It is valid only between openRecordStore and closeRecordStore,
     * and each caller brackets its work with both.
     */
    public RecordStore recordStore;
    /**
     * Points built up over consecutive cleared levels. It is inserted into the table and reset
     * when a level is failed or the menu is entered.
     */
    public int score = 0;
    /**
     * Set when a failed run's score beats all three top scores. It makes the result panel show the
     * new best instead of zeros.
     */
    public boolean newRecord = false;

    /**
     * Interactive cells indexed by tile row and column, or null. A pushed cell changes slots only
     * when it settles on its new tile, so while it is moving its slot still names the tile it
     * left.
     */
    public Cell[][] cells;

    /**
     * Animated tile decorations, rebuilt at each level start. Their frames advance inside drawMap.
     */
    public Vector items = new Vector(1, 1);

    /**
     * Scratch references reused by the loops in drawMap, updatePlayer, updateGuards, drawGuards
     * and run(). Each loop overwrites them before use, and no value carries over between loops.
     */
    public Item currentItem;
    public Game midlet;

    public Guard currentGuard;

    public Key currentKey;

    public Monster currentMonster;

    /**
     * Created when the title menu is entered, and reset field by field at each level start.
     */
    public Player player;

    /**
     * Set up when the menu is entered. spawnPoints[1].x seeds the player's first x, which the
     * level start then overwrites from levelParams.
     */
    public SpawnPoint[] spawnPoints = new SpawnPoint[4];




    /**
     * Saved authorization data and the score table are loaded before the splash image is chosen.
     * The loop thread starts last, after state is set to 1.
     */
    public GameCanvas(Game midlet) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // resources must exist before loadSaveData, because that method writes resources.userId.
        resources = new Resources(midlet, "/game.png");
        loadSaveData();
        openRecordStore();
        loadScores();
        closeRecordStore();
        // The score store is opened, read and closed right away, and slot 3 is then forced to 1,
        // so stage select starts at stage 1 whatever stage was saved.
        highScores[3] = 1;

        this.midlet = midlet;

        frameDelay = 100;
        running = true;
        state = 1;

        try {
            // The splash uses the same file as the menu's title image. The corner image depends on
            // whether authorization is already complete.
            splashImage = Image.createImage("/img/title_8.png");

            if (unlockLevel >= 3) {
                moneyImage = Image.createImage("/img/money1.png");
            } else {
                moneyImage = Image.createImage("/img/money0.png");
            }
        } catch (IOException ex) {
        }

        // The loop starts last, so its first tick and paint already see every field state 1 uses.
        new Thread(this).start();
    }

    /**
     * For play, win and fail, the tile sheet pair follows levelParams[0][0]: themes 0 and 3 use
     * the third map set, 1 and 4 the first with an 11-column sheet, and 2 and 5 the second. Guards
     * and then the player are drawn after the map so they cover it.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 1:
                g.drawImage(splashImage, 0, 0, 0);
                // A key press puts timer at -10. The first paint that sees a negative value wraps
                // the prompt to the screen width minus two character widths and switches to state
                // 8. An authorized device never gets here, because its key press goes straight to
                // state 2.
                if (timer <= -1 && unlockLevel < 3) {
                    messageLines = wrapText("系统将连接网络进行游戏授权,请确认您的手机能连接网络，一般的接入点可选择移动梦网", 176 - (smallFont.stringWidth("测") << 1));
                    // Vertical centering: with 4 lines of 13 px the block starts at (208 - 52) / 2
                    // = 78.
                    messageY = (208 - (messageLines.length * g.getFont().getHeight())) >> 1;
                    state = 8;
                }
                // The prompt is hidden on ticks where timer is a multiple of 4, which makes it
                // blink.
                if (timer % 4 != 0) {
                    drawOutlinedText(g, "按任意键确定", 88, 16 + 88, Graphics.HCENTER | Graphics.BASELINE, 0xffea06, 0xff);
                    drawOutlinedText(g, "开启无限乐趣！", 88, 16 + 88 + smallFont.getHeight() + 2, Graphics.HCENTER | Graphics.BASELINE, 0xffea06, 0xff);
                }
                if (showUserId) {
                    g.setColor(255, 255, 255);
                    g.drawString("用户ID:" + resources.userId, 5, 5, 0);
                }
                g.setClip(0, 0, getWidth(), getHeight());
                // Anchored by its bottom-left corner, so the image sits in the screen's lower left
                // whatever its height.
                g.drawImage(moneyImage, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                break;
            case 2:
                // frame stays at 0 or below until run() has done this state's loading. A paint
                // that arrives between the key event and that tick therefore draws nothing instead
                // of using images that are not loaded yet.
                if (frame > 0) {
                    drawBackground(g);
                    drawTitleMenu(g);
                    break;
                }
                break;
            case 3:
                if (frame > 0) {
                    drawBackground(g);
                    drawStageIntro(g);
                    break;
                }
                break;
            case 4:
                if (frame > 0) {
                    // Themes 0 and 3, 1 and 4, and 2 and 5 draw identically here; the two themes
                    // of a pair differ only where other code tests the theme.
                    switch (levelParams[0][0]) {
                        case 0:
                            drawTitleStrip(map3TitleImage, g);
                            drawMap(map3Image, 10, g);
                            break;
                        case 1:
                            drawTitleStrip(map1TitleImage, g);
                            drawMap(map1Image, 11, g);
                            break;
                        case 2:
                            drawTitleStrip(map2TitleImage, g);
                            drawMap(map2Image, 10, g);
                            break;
                        case 3:
                            drawTitleStrip(map3TitleImage, g);
                            drawMap(map3Image, 10, g);
                            break;
                        case 4:
                            drawTitleStrip(map1TitleImage, g);
                            drawMap(map1Image, 11, g);
                            break;
                        case 5:
                            drawTitleStrip(map2TitleImage, g);
                            drawMap(map2Image, 10, g);
                            break;

                    }
                    drawGuards(g);
                    drawPlayerAndHud(g);
                    break;
                }
                break;
            case 5:
                if (frame > 0) {
                    drawScrollingBackground(g);
                    drawBackConfirm(g);
                    break;
                }
                break;
            // For the first 20 ticks after a win the level stays on screen with the win animation
            // from drawPlayerAndHud; after that the scrolling result panel replaces it.
            case 6:
                if (frame < 20) {
                    switch (levelParams[0][0]) {
                        case 0:
                            drawTitleStrip(map3TitleImage, g);
                            drawMap(map3Image, 10, g);
                            break;
                        case 1:
                            drawTitleStrip(map1TitleImage, g);
                            drawMap(map1Image, 11, g);
                            break;
                        case 2:
                            drawTitleStrip(map2TitleImage, g);
                            drawMap(map2Image, 10, g);
                            break;
                        case 3:
                            drawTitleStrip(map3TitleImage, g);
                            drawMap(map3Image, 10, g);
                            break;
                        case 4:
                            drawTitleStrip(map1TitleImage, g);
                            drawMap(map1Image, 11, g);
                            break;
                        case 5:
                            drawTitleStrip(map2TitleImage, g);
                            drawMap(map2Image, 10, g);
                            break;

                    }
                    drawGuards(g);
                    drawPlayerAndHud(g);
                    break;
                } else {
                    drawScrollingBackground(g);
                    // true selects the cleared-level layout, which does not use the record flag.
                    drawResult(true, false, g);
                    break;
                }
            case 7:
                // A failure shows the failure animation for 20 ticks, then the result panel. The
                // record line appears if newRecord was set when stateTimer reached 20.
                if (frame < 20) {
                    switch (levelParams[0][0]) {
                        case 0:
                            drawTitleStrip(map3TitleImage, g);
                            drawMap(map3Image, 10, g);
                            break;
                        case 1:
                            drawTitleStrip(map1TitleImage, g);
                            drawMap(map1Image, 11, g);
                            break;
                        case 2:
                            drawTitleStrip(map2TitleImage, g);
                            drawMap(map2Image, 10, g);
                            break;
                        case 3:
                            drawTitleStrip(map3TitleImage, g);
                            drawMap(map3Image, 10, g);
                            break;
                        case 4:
                            drawTitleStrip(map1TitleImage, g);
                            drawMap(map1Image, 11, g);
                            break;
                        case 5:
                            drawTitleStrip(map2TitleImage, g);
                            drawMap(map2Image, 10, g);
                            break;

                    }
                    drawGuards(g);
                    drawPlayerAndHud(g);
                    break;
                } else {
                    drawScrollingBackground(g);
                    drawResult(false, newRecord, g);
                    break;
                }
            case 8:
                drawAuthScreen(g);
                break;
        }
    }

    /**
     * Menu background: light blue above y 191 and a white 17 px bar at the bottom, where the black
     * soft-key labels are drawn.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0xa4caff);
        g.fillRect(0, 0, 176, 191);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 191, 176, 17);
    }

    /**
     * Draws the title image and, once frame passes 18, the label of the selected entry between two
     * arrows at the bottom. Entry 1 also lists the top three scores and entry 2 the digit keys
     * used for moving.
     */
    private void drawTitleMenu(Graphics g) {
        g.setFont(font);

        g.drawImage(titleImage, 0, 0, 0);

        g.setClip(0, 0, 176, 208);

        // keyReleased ignores the menu keys until frame passes 18, the same moment the label first
        // appears here.
        if (frame > 18) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0, 0, 0);


            switch (menuIndex) {
                case 0:
                    g.setFont(font);
                    g.drawString("进入", 88 - (g.getFont().stringWidth("进入") / 2), 190, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.setFont(font);
                    g.setColor(255, 255, 255);
                    // Only slots 0..2 are scores; slots 3 and 4 hold stage numbers and are not
                    // listed.
                    for (int q = 0; q < 3; q++) {
                        g.drawString(highScores[q] + " ", 100, 20 + q * 20, Graphics.TOP | Graphics.LEFT);
                    }
                    g.drawString("NO:1", 50, 20, Graphics.TOP | Graphics.LEFT);
                    g.drawString("NO:2", 50, 40, Graphics.TOP | Graphics.LEFT);
                    g.drawString("NO:3", 50, 60, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0, 0, 0);
                    g.drawString("得分", 88 - (g.getFont().stringWidth("得分") / 2), 190, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.setFont(font);
                    g.setColor(255, 255, 255);

                    // All four help lines are offset by the width of the same string, so their
                    // left edges line up.
                    g.drawString("2:    上", 88 - (g.getFont().stringWidth("8:    下") / 2), 15, Graphics.TOP | Graphics.LEFT);
                    g.drawString("8:    下", 88 - (g.getFont().stringWidth("8:    下") / 2), 35, Graphics.TOP | Graphics.LEFT);
                    g.drawString("4:    左", 88 - (g.getFont().stringWidth("8:    下") / 2), 55, Graphics.TOP | Graphics.LEFT);
                    g.drawString("6:    右", 88 - (g.getFont().stringWidth("8:    下") / 2), 75, Graphics.TOP | Graphics.LEFT);

                    g.setColor(0, 0, 0);

                    g.drawString("帮助", 88 - (g.getFont().stringWidth("帮助") / 2), 190, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.setFont(font);
                    g.setColor(0, 0, 0);
                    g.drawString("离开", 88 - (g.getFont().stringWidth("离开") / 2), 190, Graphics.TOP | Graphics.LEFT);
                    break;
            }

            // Columns 0 and 1 of the two-column arrow sheet flank the label on either side.
            drawFrame(arrowImage, 55, 186, 2, 0, 1, 0, g);
            drawFrame(arrowImage, 110, 186, 2, 1, 1, 0, g);
        }
    }


    /**
     * Draws the stage select screen: the stage number out of 25, the theme picture from column
     * levelParams[0][0] of the eight-column game3Image, and the level's key count next to column 7
     * of that sheet.
     */
    private void drawStageIntro(Graphics g) {
        g.setFont(font);


        g.drawImage(titleImage, 0, 0, 0);

        drawFrame(game1Image, 88 - (game1Image.getWidth() / 2), 90, 1, 0, 1, 0, g);
        drawFrame(game2Image, 88 - (game2Image.getWidth() / 2), 60, 1, 0, 1, 0, g);

        drawFrame(arrowImage, 30, 93, 2, 0, 1, 0, g);
        drawFrame(arrowImage, 136, 93, 2, 1, 1, 0, g);
        drawFrame(game3Image, 57, 94, 8, levelParams[0][0], 1, 0, g);
        drawFrame(game3Image, 65, 155, 8, 7, 1, 0, g);

        // The clip is widened again because drawFrame left it on the last sprite cell, and the
        // strings would otherwise be cut off.
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.drawString("返回", 140, 190, Graphics.TOP | Graphics.LEFT);
        g.setColor(0, 0, 0);
        g.drawString("进入", 2, 190, Graphics.TOP | Graphics.LEFT);
        // The numbers are drawn in black here and again in white 1 px to the right, which gives
        // them a shadow. Stages below 10 get a leading zero, so 7 shows as 07.
        if (level / 10 < 1) {
            g.drawString("0" + level, 82, 97, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(String.valueOf(level), 82, 97, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("/ 25", 99, 97, Graphics.TOP | Graphics.LEFT);

        // The key count gets the same padding, so 8 keys show as 08.
        if (levelParams[0][1] < 10) {
            g.drawString("0" + levelParams[0][1], 96, 160, Graphics.TOP | Graphics.LEFT);
        } else if (levelParams[0][1] >= 10) {
            g.drawString(String.valueOf(levelParams[0][1]), 96, 160, Graphics.TOP | Graphics.LEFT);
        }




        // The white pass repeats the black one shifted 1 px right, with the same padding rules.
        g.setColor(255, 255, 255);
        if (level / 10 < 1) {
            g.drawString("0" + level, 83, 97, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(String.valueOf(level), 83, 97, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("/ 25", 100, 97, Graphics.TOP | Graphics.LEFT);

        if (levelParams[0][1] < 10) {
            g.drawString("0" + levelParams[0][1], 97, 160, Graphics.TOP | Graphics.LEFT);
        } else if (levelParams[0][1] >= 10) {
            g.drawString(String.valueOf(levelParams[0][1]), 97, 160, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the decorative strip across the top of the map, one 59 px piece per entry, scrolled by
     * offsetX. Entries 1, 2 and 3 step to the next value on each paint (3 wraps back to 1) and
     * show columns 0, 1 and 2 of row 0, so they cycle through three frames. Entries 4, 5 and 6
     * show the same columns of row 1 and never change.
     */
    private void drawTitleStrip(Image stripImage, Graphics g) {
        for (int q = 0; q < titleStrip[0].length; q++)
        {
            // Pieces left of -59 or right of 235 are skipped. The strip sits at offsetY - 32, just
            // above the first tile row.
            if (q * 59 + offsetX >= -59 && q * 59 + offsetX <= 235 && offsetY - 32 >= -32 && offsetY - 32 <= 240) {
                if (titleStrip[0][q] == 1) {
                    drawFrame(stripImage, q * 59 + offsetX, offsetY - 32, 3, 0, 2, 0, g);
                    titleStrip[0][q] = 2;
                } else if (titleStrip[0][q] == 2) {
                    drawFrame(stripImage, q * 59 + offsetX, offsetY - 32, 3, 1, 2, 0, g);
                    titleStrip[0][q] = 3;
                } else if (titleStrip[0][q] == 3) {
                    drawFrame(stripImage, q * 59 + offsetX, offsetY - 32, 3, 2, 2, 0, g);
                    titleStrip[0][q] = 1;
                } else if (titleStrip[0][q] == 4) {
                    drawFrame(stripImage, q * 59 + offsetX, offsetY - 32, 3, 0, 2, 1, g);
                } else if (titleStrip[0][q] == 5) {
                    drawFrame(stripImage, q * 59 + offsetX, offsetY - 32, 3, 1, 2, 1, g);
                } else if (titleStrip[0][q] == 6) {
                    drawFrame(stripImage, q * 59 + offsetX, offsetY - 32, 3, 2, 2, 1, g);
                }
            }
        }
    }

    /**
     * Draws tiles, items, cells, keys and platforms, and also runs their per-tick behaviour:
     * pushing, teleporters, switches, timed and one-shot cells, key pickup, and platform movement
     * with the rider. imgWidth is the column count of the tile sheet, 11 for themes 1 and 4 and 10
     * otherwise.
     */
    private void drawMap(Image images, int imgWidth, Graphics g) {
        for (int m = 0; m < mapGrid.length; m++) {
            for (int q = 0; q < mapGrid[0].length; q++) {
                // Tiles are 24 px. A tile is drawn only if it lies within one tile of the 176 by
                // 208 screen.
                if (q * 24 + offsetX >= -24 && q * 24 + offsetX <= 200 && m * 24 + offsetY >= -24 && m * 24 + offsetY <= 232) {
                    // Code 0 is the door: floor column 0 with the door drawn on top, using frame 1
                    // once keys is empty and frame 0 while keys remain.
                    if (mapGrid[m][q] == 0) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 0, 2, 0, g);
                        if (keys.size() <= 0) {
                            drawFrame(doorImage, q * 24 + offsetX, m * 24 + offsetY, 2, 1, 1, 0, g);
                        } else {
                            drawFrame(doorImage, q * 24 + offsetX, m * 24 + offsetY, 2, 0, 1, 0, g);
                        }
                    } else if (mapGrid[m][q] == 1) {
                        // Codes 1..10 use columns 0..9 of row 0; code 4, for example, draws column
                        // 3.
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 0, 2, 0, g);
                    } else if (mapGrid[m][q] == 2) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 1, 2, 0, g);
                    } else if (mapGrid[m][q] == 3) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 2, 2, 0, g);
                    } else if (mapGrid[m][q] == 4) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 3, 2, 0, g);
                    } else if (mapGrid[m][q] == 5) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 4, 2, 0, g);
                    } else if (mapGrid[m][q] == 6) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 5, 2, 0, g);
                    } else if (mapGrid[m][q] == 7) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 6, 2, 0, g);
                    } else if (mapGrid[m][q] == 8) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 7, 2, 0, g);
                    } else if (mapGrid[m][q] == 9) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 8, 2, 0, g);
                    } else if (mapGrid[m][q] == 10) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 9, 2, 0, g);
                    }

                    // The row 1 overlays depend on the theme. Themes 0, 2, 3 and 5 draw codes
                    // 18..20 from columns 7..9. Themes 1 and 4 draw code 11 from row 0, column 10,
                    // and codes 20..22 from row 1, columns 8..10.
                    if (levelParams[0][0] != 1 && levelParams[0][0] != 4) {
                        if (levelParams[0][0] == 0 || levelParams[0][0] == 2 || levelParams[0][0] == 3 || levelParams[0][0] == 5) {
                            if (mapGrid[m][q] == 18) {
                                drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 7, 2, 1, g);
                            } else if (mapGrid[m][q] == 19) {
                                drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 8, 2, 1, g);
                            } else if (mapGrid[m][q] == 20) {
                                drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 9, 2, 1, g);
                            }
                        }
                    } else if (mapGrid[m][q] == 11) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 10, 2, 0, g);
                    } else if (mapGrid[m][q] == 20) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 8, 2, 1, g);
                    } else if (mapGrid[m][q] == 21) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 9, 2, 1, g);
                    } else if (mapGrid[m][q] == 22) {
                        drawFrame(images, q * 24 + offsetX, m * 24 + offsetY, imgWidth, 10, 2, 1, g);
                    }
                }
            }
        }


        // Each item steps its code by one per paint up to 17 (themes 0, 2, 3, 5) or 19 (themes 1,
        // 4), holds for 10 paints, and then restarts at 11 or 12. The column drawn is the code
        // minus that base. An item that starts at 14 in theme 2 shows columns 3 to 6, holds column
        // 6 for ten paints, then continues from column 0.
        for (int k = 0; k < items.size(); k++) {
            currentItem = (Item) items.elementAt(k);
            if (levelParams[0][0] != 1 && levelParams[0][0] != 4) {
                if (levelParams[0][0] == 0 || levelParams[0][0] == 2 || levelParams[0][0] == 3 || levelParams[0][0] == 5) {
                    if (currentItem.x + offsetX >= -24 && currentItem.x + offsetX <= 200 && currentItem.y + offsetY >= -24 && currentItem.y + offsetY <= 232) {
                        drawFrame(images, currentItem.x + offsetX, currentItem.y + offsetY, imgWidth, currentItem.frame - 11, 2, 1, g);
                    }
                    if (currentItem.frame < 17) {
                        currentItem.frame++;
                    } else if (currentItem.frame == 17) {
                        currentItem.timer++;
                    }

                    if (currentItem.timer == 10) {
                        currentItem.timer = 0;
                        currentItem.frame = 11;
                    }
                }
            } else {
                if (currentItem.x + offsetX >= -24 && currentItem.x + offsetX <= 200 && currentItem.y + offsetY >= -24 && currentItem.y + offsetY <= 232) {
                    drawFrame(images, currentItem.x + offsetX, currentItem.y + offsetY, imgWidth, currentItem.frame - 12, 2, 1, g);
                }
                if (currentItem.frame < 19) {
                    currentItem.frame++;
                } else if (currentItem.frame == 19) {
                    currentItem.timer++;
                }

                if (currentItem.timer == 10) {
                    currentItem.timer = 0;
                    currentItem.frame = 12;
                }
            }
        }
        // Cells are drawn from the 13-column trapImage, using their type as the column, and then
        // updated according to that type.
        for (int m = 0; m < cells.length; m++) {
            for (int q = 0; q < cells[0].length; q++) {
                if (cells[m][q] == null) {
                    continue;
                }
                if (cells[m][q].x + offsetX >= -24 && cells[m][q].x + offsetX <= 200 && cells[m][q].y + offsetY >= -24 && cells[m][q].y + offsetY <= 232) {
                    drawFrame(trapImage, cells[m][q].x + offsetX, cells[m][q].y + offsetY, 13, cells[m][q].type, 1, 0, g);
                }

                // Types 0..3 are pushed cells that move up (0), right (1), left (2) or down (3). A
                // cell moves 4 px per paint while the player is within 24 px on both axes and
                // walking its way. Once off its tile, it keeps moving on its own until it is
                // aligned again. updatePlayer has already checked that the tile beyond is free
                // before the push starts.
                if (cells[m][q].type <= 3) {
                    if ((player.y - 24 < cells[m][q].y && player.y + 24 > cells[m][q].y) && (player.x - 24 < cells[m][q].x && player.x + 24 > cells[m][q].x) || cells[m][q].x % 24 != 0 || cells[m][q].y % 24 != 0) {
                        if ((player.moveUp && cells[m][q].type == 0) || (cells[m][q].type == 0 && cells[m][q].y % 24 != 0)) {
                            cells[m][q].y -= 4;
                            if (cells[m][q].y % 24 == 0) {
                                // The slot changes only when the cell has settled on the next
                                // tile.
                                cells[m - 1][q] = cells[m][q];
                                cells[m][q] = null;
                            }
                        } else if ((player.moveDown && cells[m][q].type == 3) || (cells[m][q].type == 3 && cells[m][q].y % 24 != 0)) {
                            cells[m][q].y += 4;
                            if (cells[m][q].y % 24 == 0) {
                                cells[m + 1][q] = cells[m][q];
                                cells[m][q] = null;
                            }
                        } else if ((player.moveLeft && cells[m][q].type == 2) || (cells[m][q].type == 2 && cells[m][q].x % 24 != 0)) {
                            cells[m][q].x -= 4;
                            if (cells[m][q].x % 24 == 0) {
                                cells[m][q - 1] = cells[m][q];
                                cells[m][q] = null;
                            }
                        } else if ((player.moveRight && cells[m][q].type == 1) || (cells[m][q].type == 1 && cells[m][q].x % 24 != 0)) {
                            cells[m][q].x += 4;
                            if (cells[m][q].x % 24 == 0) {
                                cells[m][q + 1] = cells[m][q];
                                cells[m][q] = null;
                            }
                        }
                    }
                } else if (cells[m][q].type == 4) {
                    // Teleport: standing exactly on an unused type 4 cell starts the teleport
                    // animation. The jump happens only once drawPlayerAndHud has advanced
                    // animFrame to 4.
                    if ((cells[player.y / 24][player.x / 24] != null && (cells[player.y / 24][player.x / 24].type == 4 && cells[m][q].type == 4)) && player.x == cells[m][q].x && player.y == cells[m][q].y && !cells[m][q].activated) {
                        player.teleporting = true;
                        if (player.animFrame >= 4) {
                            player.teleporting = false;
                            player.animFrame = 0;
                            player.frame = 2;

                            cells[m][q].activated = true;
                            // move the player to the next unused cell of the same type
                            outer2:
                            for (int k = 0; k < cells.length; k++) {
                                for (int w = 0; w < cells[0].length; w++) {
                                    // The search matches unused type 4 cells in row-major order.
                                    // The starting cell was just marked, so it is passed over. If
                                    // no other unused teleporter exists, the player stays where it
                                    // is.
                                    if (!(cells[k][w] == null || !(cells[k][w].type == 4 && !cells[k][w].activated))) {
                                        cells[k][w].activated = true;
                                        if (player.x != cells[k][w].x || player.y != cells[k][w].y) {
                                            player.x = cells[k][w].x;
                                            player.y = cells[k][w].y;
                                            break outer2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The target keeps activated set while the player stands on it, which prevents
                    // an immediate jump back. The flag clears once the player steps off. The
                    // starting cell clears in the same pass, since the player is no longer on it.
                    if (cells[m][q].activated) {
                        if (player.x != cells[m][q].x || player.y != cells[m][q].y) {
                            cells[m][q].activated = false;
                        }
                    }
                } else if (cells[m][q].type == 5 || cells[m][q].type == 6) {
                    // Types 5 and 6 swap every 20 ticks. run() treats type 5 as deadly, so the
                    // cell is dangerous for 20 ticks and then safe for 20.
                    if (frame % 20 == 0 && frame != 0) {
                        if (cells[m][q].type == 5) {
                            cells[m][q].type = 6;
                        } else if (cells[m][q].type == 6) {
                            cells[m][q].type = 5;
                        }
                    }
                } else if (cells[m][q].type == 9) {
                    // A switch fires only on an exact tile match and becomes type 10, so it fires
                    // once. Only cells loaded from codes above 112 carry a digit. For example,
                    // switch code 1093 turns every type 7 cell whose code ends in 3, such as 1073,
                    // into type 8.
                    if ((cells[player.y / 24][player.x / 24] != null && (cells[player.y / 24][player.x / 24].type == 9 && cells[m][q].type == 9)) && player.x == cells[m][q].x && player.y == cells[m][q].y && !cells[m][q].activated) {
                        // switch stepped on: cells of type 7 with the same code digit change to type 8
                        cells[m][q].type = 10;
                        for (int k = 0; k < cells.length; k++) {
                            for (int w = 0; w < cells[0].length; w++) {
                                if (cells[k][w] == null) {
                                    continue;
                                }
                                if (cells[k][w].code <= 112 || cells[k][w].type != 7) {
                                    continue;
                                }
                                int switchCode = cells[m][q].code % 10;
                                int targetCode = cells[k][w].code % 10;
                                if (switchCode == targetCode) {
                                    cells[k][w].type = 8;
                                }
                            }
                        }
                    }
                } else if (cells[m][q].type == 11 || cells[m][q].type == 12) {
                    // Type 11 arms when the player comes within 12 px of its tile on both axes.
                    // Once the player is out of that box again, it becomes type 12, which run()
                    // treats as deadly, so it can be crossed only once.
                    if ((player.y - 12 < m * 24 && player.y + 12 > m * 24) && (player.x - 12 < q * 24 && player.x + 12 > q * 24) && cells[m][q].type == 11) {
                        cells[m][q].triggered = true;
                    } else if (cells[m][q].triggered && (player.y - 12 >= m * 24 || player.y + 12 <= m * 24 || player.x - 12 >= q * 24 || player.x + 12 <= q * 24)) {
                        cells[m][q].type = 12;
                    }
                }
            }
        }

        // Keys are picked up only on an exact tile match. Each paint after pickup subtracts half
        // of the key's screen position at pickup. A key at screen (100, 80) moves to (50, 40),
        // then (0, 0), then (-50, -40), and is removed on that third step, once either coordinate
        // is past -30, so a key picked up at screen x 0 still goes.
        for (int k = 0; k < keys.size(); k++) {
            currentKey = (Key) keys.elementAt(k);
            if (currentKey.x + offsetX - 3 >= -24 && currentKey.x + offsetX - 3 <= 200 && currentKey.y + offsetY - 6 >= -24 && currentKey.y + offsetY - 6 <= 232) {
                drawFrame(fruitImage, currentKey.x + offsetX - 3, currentKey.y + offsetY - 6, 10, currentKey.frame, 1, 0, g);
            }
            if ((player.y == currentKey.y && player.x == currentKey.x) && (player.y % 24 == 0 && player.x % 24 == 0)) {
                currentKey.collected = true;
                currentKey.dx = (currentKey.x + offsetX) / 2;
                currentKey.dy = (currentKey.y + offsetY) / 2;
            }
            if (currentKey.collected) {
                currentKey.x -= currentKey.dx;
                currentKey.y -= currentKey.dy;
                if (currentKey.x + offsetX < -30 || currentKey.y + offsetY < -30) {
                    keys.removeElementAt(k);
                    k--;
                }
            }
        }

        // The inner loop sets player.touchingMonster to whether any platform lies within 16 px
        // vertically and 12 px horizontally of a player in mode 0, stopping at the first hit. The
        // outer loop body then moves platform k.
        for (int k = 0; k < monsters.size(); k++) {
            for (int w = 0; w < monsters.size(); w++) {
                currentMonster = (Monster) monsters.elementAt(w);
                if ((player.y - 16 < currentMonster.y && player.y + 16 > currentMonster.y) && (player.x - 12 < currentMonster.x && player.x + 12 > currentMonster.x) && player.mode == 0) {
                    player.touchingMonster = true;
                    break;
                } else {
                    player.touchingMonster = false;
                }
            }

            currentMonster = (Monster) monsters.elementAt(k);
            // A platform that reaches the end of its run counts paints in counter instead of
            // moving. When counter passes 12, both direction flags flip and counter goes back to
            // 0. The platform rests for 12 paints and leaves on the 13th.
            if (currentMonster.vertical && currentMonster.y % 24 == 0) {
                if (currentMonster.forward && currentMonster.y == currentMonster.max) {
                    currentMonster.counter++;
                } else if (currentMonster.backward && currentMonster.y == currentMonster.min) {
                    currentMonster.counter++;
                }
            } else {
                if (currentMonster.horizontal && currentMonster.x % 24 == 0) {
                    if (currentMonster.forward && currentMonster.x == currentMonster.max) {
                        currentMonster.counter++;
                    } else if (currentMonster.backward && currentMonster.x == currentMonster.min) {
                        currentMonster.counter++;
                    }
                }
            }
            if (currentMonster.counter > 12) {
                currentMonster.forward = !currentMonster.forward;
                currentMonster.backward = !currentMonster.backward;
                currentMonster.counter = 0;
            }
            // forward moves 4 px up or left and stops at max; backward moves 4 px down or right
            // and stops at min. A rider that is standing still and overlaps this platform is
            // carried the same 4 px.
            if (currentMonster.vertical) {
                if (currentMonster.counter == 0) {
                    if (currentMonster.backward) {
                        currentMonster.y += 4;
                        if (player.touchingMonster && (!player.moving && (player.y - 16 < currentMonster.y && player.y + 16 > currentMonster.y) && (player.x - 12 < currentMonster.x && player.x + 12 > currentMonster.x))) {
                            player.y += 4;
                        }
                    } else if (currentMonster.forward) {
                        if (player.touchingMonster && (!player.moving && (player.y - 16 < currentMonster.y && player.y + 16 > currentMonster.y) && (player.x - 12 < currentMonster.x && player.x + 12 > currentMonster.x))) {
                            player.y -= 4;
                        }
                        currentMonster.y -= 4;
                    }
                }
            } else {
                if (currentMonster.horizontal) {
                    if (currentMonster.counter == 0) {
                        if (currentMonster.backward) {
                            if (player.touchingMonster && (!player.moving && (player.y - 16 < currentMonster.y && player.y + 16 > currentMonster.y) && (player.x - 12 < currentMonster.x && player.x + 12 > currentMonster.x))) {
                                player.x += 4;
                            }
                            currentMonster.x += 4;
                        } else if (currentMonster.forward) {
                            if (player.touchingMonster && (!player.moving && (player.y - 16 < currentMonster.y && player.y + 16 > currentMonster.y) && (player.x - 12 < currentMonster.x && player.x + 12 > currentMonster.x))) {
                                player.x -= 4;
                            }
                            currentMonster.x -= 4;
                        }
                    }
                }
            }
            // Keeps the rider attached. A rider walking across a platform's line of travel is
            // snapped to the platform's tile on that axis, and a rider standing still takes the
            // platform's exact position.
            if (player.touchingMonster && (player.y - 16 < currentMonster.y && player.y + 16 > currentMonster.y) && (player.x - 12 < currentMonster.x && player.x + 12 > currentMonster.x)) {
                if ((player.moveUp || player.moveDown) && (currentMonster.horizontal && player.x % 24 != 0)) {
                    player.x = (currentMonster.x / 24) * 24;
                }
                if ((player.moveLeft || player.moveRight) && (currentMonster.vertical && player.y % 24 != 0)) {
                    player.y = (currentMonster.y / 24) * 24;
                }
                if (!player.moving) {
                    player.x = currentMonster.x;
                    player.y = currentMonster.y;
                }
            }
            //平台绘制
            if (currentMonster.x + offsetX - 12 >= -48 && currentMonster.x + offsetX - 12 <= 224 && currentMonster.y + offsetY >= -24 && currentMonster.y + offsetY <= 232) {
                // Themes 0, 1, 3 and 4 draw column 0 of platformImage and themes 2 and 5 draw
                // column 1, in both cases 12 px left of the platform's position.
                if (levelParams[0][0] == 0 || levelParams[0][0] == 1 || levelParams[0][0] == 3 || levelParams[0][0] == 4) {
                    drawFrame(platformImage, currentMonster.x + offsetX - 12, currentMonster.y + offsetY, 2, 0, 1, 0, g);
                } else if (levelParams[0][0] == 2 || levelParams[0][0] == 5) {
                    drawFrame(platformImage, currentMonster.x + offsetX - 12, currentMonster.y + offsetY, 2, 1, 1, 0, g);
                }
            }
        }
    }

    /**
     * Steers and moves the player one 4 px step per tick, only in mode 0 and while won is false.
     * Direction codes are 0 down, 1 right, 2 left and 3 up; they also select the sprite row in
     * girlImage.
     */
    private void updatePlayer() {
        if (player.mode == 0 && !player.won) {
            // Themes 2 and 5 have sliding tiles (code 4). Arriving aligned on one while off any
            // platform starts a slide in the current direction; arriving aligned on any other tile
            // ends it.
            if (!player.sliding && (levelParams[0][0] == 2 || levelParams[0][0] == 5) && player.y % 24 == 0 && player.x % 24 == 0 && !player.touchingMonster && mapGrid[player.y / 24][player.x / 24] == 4) {
                player.sliding = true;
            } else if (player.sliding && (levelParams[0][0] == 2 || levelParams[0][0] == 5) && player.y % 24 == 0 && player.x % 24 == 0 && !player.touchingMonster && mapGrid[player.y / 24][player.x / 24] != 4) {
                player.sliding = false;
            }

            if (!player.sliding) {
                // A direction starts when its key is pressed, or continues while its flag is set,
                // the opposite key is up and the facing matches. It also needs alignment on the
                // other axis unless the player is riding a platform. The move is refused into a
                // wall (2), or into the door (0) while keys remain. After the key is released, the
                // player stops only at a tile edge, so a tap walks exactly one tile: 6 ticks of 4
                // px.
                if (player.y - 4 >= 0 && (upPressed || (player.moveUp && !downPressed && player.direction == 3)) && (player.x % 24 == 0 || player.touchingMonster)) {
                    player.moveUp = true;
                    player.direction = 3;
                    if (mapGrid[(player.y - 4) / 24][player.x / 24] == 2 || (mapGrid[(player.y - 4) / 24][player.x / 24] == 0 && keys.size() > 0)) {
                        player.moveUp = false;
                    } else if (player.y % 24 == 0 && !upPressed) {
                        player.moveUp = false;
                    }
                } else {
                    player.moveUp = false;
                }

                if ((player.y / 24) + 1 < mapGrid.length && (downPressed || (player.moveDown && !upPressed && player.direction == 0)) && (player.x % 24 == 0 || player.touchingMonster)) {
                    player.moveDown = true;
                    player.direction = 0;
                    if (mapGrid[(player.y / 24) + 1][player.x / 24] == 2 || (mapGrid[(player.y / 24) + 1][player.x / 24] == 0 && keys.size() > 0)) {
                        player.moveDown = false;
                    } else if (player.y % 24 == 0 && !downPressed) {
                        player.moveDown = false;
                    }
                } else {
                    player.moveDown = false;
                }

                if (player.x - 4 >= 0 && (leftPressed || (player.moveLeft && !rightPressed && player.direction == 2)) && (player.y % 24 == 0 || player.touchingMonster)) {
                    player.moveLeft = true;
                    player.direction = 2;
                    if (mapGrid[player.y / 24][(player.x - 4) / 24] == 2 || (mapGrid[player.y / 24][(player.x - 4) / 24] == 0 && keys.size() > 0)) {
                        player.moveLeft = false;
                    } else if (player.x % 24 == 0 && !leftPressed) {
                        player.moveLeft = false;
                    }
                } else {
                    player.moveLeft = false;
                }

                if ((player.x / 24) + 1 < mapGrid[0].length && (rightPressed || (player.moveRight && !leftPressed && player.direction == 1)) && (player.y % 24 == 0 || player.touchingMonster)) {
                    player.moveRight = true;
                    player.direction = 1;
                    if (mapGrid[player.y / 24][(player.x / 24) + 1] == 2 || (mapGrid[player.y / 24][(player.x / 24) + 1] == 0 && keys.size() > 0)) {
                        player.moveRight = false;
                    } else if (player.x % 24 == 0 && !rightPressed) {
                        player.moveRight = false;
                    }
                } else {
                    player.moveRight = false;
                }
            }

            if (player.moveUp || player.moveDown || player.moveLeft || player.moveRight) {
                // pushable cells: blocked unless the cell behind is free and no guard is near
                for (int k = 0; k < cells.length; k++) {
                    for (int w = 0; w < cells[0].length; w++) {
                        if (cells[k][w] == null || cells[k][w].type > 3) {
                            continue;
                        }
                        // For an upward push the cell must be type 0, the tile above it must be
                        // floor (1) with no cell in it, and no guard may stand in the three
                        // columns of the row beyond. Down, left and right mirror this with types
                        // 3, 2 and 1.
                        if (player.moveUp && (player.y - 4) / 24 == (cells[k][w].y) / 24 && (player.x) / 24 == (cells[k][w].x) / 24) {
                            if (mapGrid[(cells[k][w].y - 4) / 24][cells[k][w].x / 24] != 1 || cells[k][w].type != 0 || (cells[k - 1][w] != null)) {
                                player.moveUp = false;
                            } else {
                                for (int i = 0; i < guards.size(); i++) {
                                    currentGuard = (Guard) guards.elementAt(i);
                                    if ((player.y - 4) / 24 - 1 == currentGuard.y / 24 && ((player.x) / 24 == currentGuard.x / 24 || (player.x) / 24 + 1 == currentGuard.x / 24 || (player.x) / 24 - 1 == currentGuard.x / 24)) {
                                        player.moveUp = false;
                                    }
                                }
                            }
                        } else if (player.moveDown && ((player.y / 24) + 1 == cells[k][w].y / 24 && player.x / 24 == cells[k][w].x / 24)) {
                            if (mapGrid[(cells[k][w].y / 24) + 1][cells[k][w].x / 24] != 1 || cells[k][w].type != 3 || cells[k + 1][w] != null) {
                                player.moveDown = false;
                            } else {
                                for (int i = 0; i < guards.size(); i++) {
                                    currentGuard = (Guard) guards.elementAt(i);
                                    if (player.y / 24 + 1 + 1 == currentGuard.y / 24 && (player.x / 24 == currentGuard.x / 24 || player.x / 24 + 1 == currentGuard.x / 24 || player.x / 24 - 1 == currentGuard.x / 24)) {
                                        player.moveDown = false;
                                    }
                                }
                            }
                        } else if (player.moveLeft && player.y / 24 == cells[k][w].y / 24 && (player.x - 4) / 24 == cells[k][w].x / 24) {
                            if (mapGrid[cells[k][w].y / 24][(cells[k][w].x - 4) / 24] != 1 || cells[k][w].type != 2 || cells[k][w - 1] != null) {
                                player.moveLeft = false;
                            } else {
                                for (int i = 0; i < guards.size(); i++) {
                                    currentGuard = (Guard) guards.elementAt(i);
                                    if ((player.x - 4) / 24 - 1 == currentGuard.x / 24 && (player.y / 24 == currentGuard.y / 24 || player.y / 24 - 1 == currentGuard.y / 24 || player.y / 24 + 1 == currentGuard.y / 24)) {
                                        player.moveLeft = false;
                                    }
                                }
                            }
                        } else if (player.moveRight && player.y / 24 == cells[k][w].y / 24 && player.x / 24 + 1 == cells[k][w].x / 24) {
                            if (mapGrid[cells[k][w].y / 24][cells[k][w].x / 24 + 1] != 1 || cells[k][w].type != 1 || cells[k][w + 1] != null) {
                                player.moveRight = false;
                            } else {
                                for (int i = 0; i < guards.size(); i++) {
                                    currentGuard = (Guard) guards.elementAt(i);
                                    if (player.x / 24 + 1 + 1 == currentGuard.x / 24 && (player.y / 24 == currentGuard.y / 24 || player.y / 24 - 1 == currentGuard.y / 24 || player.y / 24 + 1 == currentGuard.y / 24)) {
                                        player.moveRight = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // While a teleport plays, movement is frozen until drawMap performs the jump.
            if (player.teleporting) {
                player.moveUp = player.moveDown = player.moveLeft = player.moveRight = false;
            }
            // Platform code reads moving: a rider that is walking is not carried, and one that is
            // standing still is.
            if (player.moveUp || player.moveDown || player.moveLeft || player.moveRight) {
                player.moving = true;
            } else {
                player.moving = false;
            }
            // Only one axis moves per tick, in the order up, down, left, right, even when several
            // flags are set. The walk frame counts 0..5 and is forced to 2 on reaching a tile
            // edge.
            if (!player.sliding) {
                if (player.moveUp) {
                    player.frame++;
                    if (player.frame >= 6) {
                        player.frame = 0;
                    }
                    player.y -= 4;
                    if (player.y % 24 == 0 && player.frame != 2) {
                        player.frame = 2;
                    }
                } else if (player.moveDown) {
                    player.frame++;
                    if (player.frame >= 6) {
                        player.frame = 0;
                    }
                    player.y += 4;
                    if (player.y % 24 == 0 && player.frame != 2) {
                        player.frame = 2;
                    }
                } else if (player.moveLeft) {
                    player.frame++;
                    if (player.frame >= 6) {
                        player.frame = 0;
                    }
                    player.x -= 4;
                    if (player.x % 24 == 0 && player.frame != 2) {
                        player.frame = 2;
                    }
                } else if (player.moveRight) {
                    player.frame++;
                    if (player.frame >= 6) {
                        player.frame = 0;
                    }
                    player.x += 4;
                    if (player.x % 24 == 0 && player.frame != 2) {
                        player.frame = 2;
                    }
                }
            } else if (player.sliding) {
                player.frame = 2;
                if (player.direction == 3) {
                    if (mapGrid[(player.y - 4) / 24][player.x / 24] == 2) {
                        player.direction = 0;
                    } else {
                        player.y -= 4;
                    }
                } else if (player.direction == 0) {
                    if (mapGrid[(player.y / 24) + 1][player.x / 24] == 2) {
                        player.direction = 3;
                    } else {
                        player.y += 4;
                    }
                } else if (player.direction == 2) {
                    if (mapGrid[player.y / 24][(player.x - 4) / 24] == 2) {
                        player.direction = 1;
                    } else {
                        player.x -= 4;
                    }
                } else if (player.direction == 1) {
                    if (mapGrid[player.y / 24][(player.x / 24) + 1] == 2) {
                        player.direction = 2;
                    } else {
                        player.x += 4;
                    }
                }
            }

            // The camera scrolls 4 px per tick to keep the player between screen x 72 and 76 and
            // screen y 92 and 96. It never shows past the map's right or bottom edge, and offsetX
            // does not rise above 0 or offsetY above 28.
            if (player.mode == 0) {
                if (player.y + offsetY < 92 && offsetY < 28) {
                    offsetY += 4;
                } else if (player.y + offsetY > 96 && (mapGrid.length * 24) + offsetY > 208) {
                    offsetY -= 4;
                }

                if (player.x + offsetX < 72 && offsetX < 0) {
                    offsetX += 4;
                    // The return skips only the rightward check, which cannot hold in the same
                    // tick because the player's screen x is below 72.
                    return;
                }
                if (player.x + offsetX > 76 && (mapGrid[0].length * 24) + offsetX > 176) {
                    offsetX -= 4;
                }
            }
            return;
        }
        // In a failure mode or after a win, all movement flags are cleared so nothing keeps
        // walking.
        player.moveRight = player.moveLeft = player.moveDown = player.moveUp = false;
    }

    /**
     * Draws the player according to mode and advances its animation in the same call. Modes 1 to 5
     * are the failure animations set by run(), and won marks the win animation. Sprites are drawn
     * 3 px left of and 9 px above the tile position.
     */
    private void drawPlayerAndHud(Graphics g) {
        if (player.mode != 0) {
            // Modes 1 and 3 play state13Image while frame is 0..2 (frame restarts at 0 when the
            // failure begins). After that the player bobs 2 px up and down each tick over the
            // mode's own image.
            if (player.mode == 1 || player.mode == 3) {
                if (frame < 3) {
                    drawFrame(state13Image, player.x + offsetX - 3, player.y + offsetY - 9, 3, player.frame, 1, 0, g);
                    if (player.frame < 3) {
                        player.frame++;
                    }
                } else if (frame >= 3) {
                    if (frame % 2 == 0) {
                        player.y += 2;
                    } else if (frame % 2 != 0) {
                        player.y -= 2;
                    }
                    if (player.mode == 1) {
                        drawFrame(state1Image, player.x + offsetX - 3, player.y + offsetY - 9, 1, 0, 1, 0, g);
                    } else if (player.mode == 3) {
                        if (frame == 3) {
                            drawFrame(state3Image, player.x + offsetX - 3, player.y + offsetY - 9, 2, 0, 1, 0, g);
                        } else {
                            drawFrame(state3Image, player.x + offsetX - 3, player.y + offsetY - 9, 2, 1, 1, 0, g);
                        }
                    }
                }
            } else if (player.mode == 2) {
                // Mode 2 plays four columns of state2Image, one per paint, and then draws nothing.
                if (player.frame < 4) {
                    drawFrame(state2Image, player.x + offsetX - 3, player.y + offsetY - 9, 5, player.frame, 1, 0, g);
                    player.frame++;
                }
            } else if (player.mode == 4) {
                // Mode 4 shakes 8 px sideways every 3 ticks for 12 ticks. It then moves right 4 px
                // per tick, hopping 6 px, until its screen x reaches 208, past the right edge.
                if (frame < 12) {
                    if (frame % 3 == 0) {
                        player.moving = !player.moving;
                        if (player.moving) {
                            player.x += 8;
                        } else {
                            player.x -= 8;
                        }
                    }
                    if (player.moving) {
                        drawFrame(state4Image, player.x + offsetX - 3, player.y + offsetY - 9, 4, 0, 1, 0, g);
                    } else {
                        drawFrame(state4Image, player.x + offsetX - 3, player.y + offsetY - 9, 4, 1, 1, 0, g);
                    }
                } else if (player.x + offsetX < 208) {
                    player.x += 4;
                    if (frame % 2 == 0) {
                        player.y -= 6;
                        drawFrame(state4Image, player.x + offsetX - 3, player.y + offsetY - 9, 4, 2, 1, 0, g);
                    } else {
                        player.y += 6;
                        drawFrame(state4Image, player.x + offsetX - 3, player.y + offsetY - 9, 4, 3, 1, 0, g);
                    }
                }
            } else if (player.mode == 5) {
                // Mode 5 steps state5Image forward every two ticks through tick 4 and back after
                // that. Past tick 10 it switches to the state2Image frames used by mode 2.
                if (frame <= 10) {
                    drawFrame(state5Image, player.x + offsetX - 3, player.y + offsetY - 5, 3, player.frame, 1, 0, g);
                    if (frame % 2 == 0 && frame != 0) {
                        if (frame <= 4) {
                            player.frame++;
                        } else {
                            player.frame--;
                        }
                    }
                } else if (player.frame < 4) {
                    drawFrame(state2Image, player.x + offsetX - 3, player.y + offsetY - 3, 5, player.frame, 1, 0, g);
                    player.frame++;
                }
            }
        } else if (player.won) {
            // The win animation loops four columns. The sprite is lifted 4 px when the column
            // becomes 1 and lowered again at column 2, so it hops in place.
            drawFrame(girlWinImage, player.x + offsetX - 3, player.y + offsetY - 9, 4, player.frame, 1, 0, g);
            player.frame++;
            if (player.frame >= 4) {
                player.frame = 0;
            }
            if (player.frame == 2) {
                player.y += 4;
            } else if (player.frame == 1) {
                player.y -= 4;
            }
        } else if (player.idleTime < 500) {
            if (!player.teleporting) {
                drawFrame(girlImage, player.x + offsetX - 3, player.y + offsetY - 9, 6, player.frame, 4, player.direction, g);
            } else if (player.teleporting) {
                if (player.animFrame < 4) {
                    drawFrame(state2Image, player.x + offsetX - 3, player.y + offsetY - 9, 5, player.animFrame, 1, 0, g);
                    player.animFrame++;
                }
            }
        } else {
            drawFrame(girlDanceImage, player.x + offsetX - 3, player.y + offsetY - 9, 8, player.frame, 1, 0, g);
            player.frame++;
            if (player.frame >= 8) {
                player.frame = 0;
            }
        }

        // HUD: a key icon (fruitImage column 9) and the number of remaining keys as two digits. 12
        // keys draw 1 then 2; 7 keys draw 0 then 7.
        drawFrame(fruitImage, 4, 0, 10, 9, 1, 0, g);
        if (keys.size() < 10) {
            drawFrame(digitsImage, 34, 7, 10, 0, 1, 0, g);
        } else if (keys.size() >= 10) {
            drawFrame(digitsImage, 34, 7, 10, keys.size() / 10, 1, 0, g);
        }
        drawFrame(digitsImage, 46, 7, 10, keys.size() % 10, 1, 0, g);
    }

    /**
     * Moves every guard by one step per tick. Directions are decided only when the guard is
     * tile-aligned. A guard may enter a tile whose map code is 1 or 3 and whose cell is empty,
     * type 8 or type 10. Type 0 guards move 4 px per tick, others 2 px.
     */
    private void updateGuards() {
        for (int k = 0; k < guards.size(); k++) {
            currentGuard = (Guard) guards.elementAt(k);
            if (currentGuard.y % 24 == 0 && currentGuard.x % 24 == 0) {
                // Type 0 patrols, keeping its direction while the next tile is passable. When
                // blocked, it takes the open perpendicular directions, and reverses only when
                // neither side is open. If both sides are open, the block below the turn rules
                // chooses one.
                if (currentGuard.type == 0) {
                    if (currentGuard.movingUp) {
                        if (mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] != 1 && mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] != 3 || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24] != null && cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type != 8 && cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type != 10) {
                            currentGuard.movingUp = false;

                            if ((mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] == 1 || mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] == 3) && (cells[currentGuard.y / 24][(currentGuard.x - 4) / 24] == null || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type == 8 || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type == 10)) {
                                currentGuard.movingLeft = true;
                            }
                            if (mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 1 && mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 3 || cells[currentGuard.y / 24][currentGuard.x / 24 + 1] != null && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 8 && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 10) {
                                if (!currentGuard.movingLeft && (mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] == 1 || mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] == 3) && (cells[currentGuard.y / 24 + 1][currentGuard.x / 24] == null || cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type == 8 || cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type == 10)) {
                                    currentGuard.movingDown = true;
                                }
                            } else {
                                currentGuard.movingRight = true;
                            }
                        } else {
                            currentGuard.movingUp = true;
                        }
                    } else if (currentGuard.movingDown) {
                        if (mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 1 && mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 3 || cells[currentGuard.y / 24 + 1][currentGuard.x / 24] != null && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 8 && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 10) {
                            currentGuard.movingDown = false;
                            if ((mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] == 1 || mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] == 3) && (cells[currentGuard.y / 24][(currentGuard.x - 4) / 24] == null || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type == 8 || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type == 10)) {
                                currentGuard.movingLeft = true;
                            }
                            if (mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 1 && mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 3 || cells[currentGuard.y / 24][currentGuard.x / 24 + 1] != null && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 8 && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 10) {
                                if (!currentGuard.movingLeft && (mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] == 1 || mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] == 3) && (cells[(currentGuard.y - 4) / 24][currentGuard.x / 24] == null || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type == 8 || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type == 10)) {
                                    currentGuard.movingUp = true;
                                }
                            } else {
                                currentGuard.movingRight = true;
                            }
                        } else {
                            currentGuard.movingDown = true;
                        }
                    } else if (currentGuard.movingLeft) {
                        if (mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] != 1 && mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] != 3 || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24] != null && cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type != 8 && cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type != 10) {
                            currentGuard.movingLeft = false;
                            if ((mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] == 1 || mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] == 3) && (cells[(currentGuard.y - 4) / 24][currentGuard.x / 24] == null || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type == 8 || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type == 10)) {
                                currentGuard.movingUp = true;
                            }
                            if (mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 1 && mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 3 || cells[currentGuard.y / 24 + 1][currentGuard.x / 24] != null && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 8 && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 10) {
                                if (!currentGuard.movingUp && (mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] == 1 || mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] == 3) && (cells[currentGuard.y / 24][currentGuard.x / 24 + 1] == null || cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type == 8 || cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type == 10)) {
                                    currentGuard.movingRight = true;
                                }
                            } else {
                                currentGuard.movingDown = true;
                            }
                        } else {
                            currentGuard.movingLeft = true;
                        }
                    } else if (currentGuard.movingRight) {
                        if (mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 1 && mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 3 || cells[currentGuard.y / 24][currentGuard.x / 24 + 1] != null && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 8 && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 10) {
                            currentGuard.movingRight = false;
                            if ((mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] == 1 || mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] == 3) && (cells[(currentGuard.y - 4) / 24][currentGuard.x / 24] == null || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type == 8 || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type == 10)) {
                                currentGuard.movingUp = true;
                            }
                            if (mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 1 && mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 3 || cells[currentGuard.y / 24 + 1][currentGuard.x / 24] != null && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 8 && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 10) {
                                if (!currentGuard.movingUp && (mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] == 1 || mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] == 3) && (cells[currentGuard.y / 24][(currentGuard.x - 4) / 24] == null || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type == 8 || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type == 10)) {
                                    currentGuard.movingLeft = true;
                                }
                            } else {
                                currentGuard.movingDown = true;
                            }
                        } else {
                            currentGuard.movingRight = true;
                        }
                    }
                } else if (currentGuard.type == 1 && currentGuard.x % 24 == 0 && currentGuard.y % 24 == 0) {
                    // chase the player when within three cells
                    if (currentGuard.y + 72 >= player.y && currentGuard.y - 72 <= player.y && currentGuard.x + 72 >= player.x && currentGuard.x - 72 <= player.x) {
                        // Priority is up, down, left, right. A direction is taken when its tile is
                        // open and the player lies that way; otherwise the next one is tried. With
                        // none left, or the player out of range, the guard stops. A guard 48 px
                        // below and 24 px left of the player, with an open tile above it, moves
                        // up.
                        if (mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] != 1 && mapGrid[(currentGuard.y - 4) / 24][currentGuard.x / 24] != 3 || cells[(currentGuard.y - 4) / 24][currentGuard.x / 24] != null && cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type != 8 && cells[(currentGuard.y - 4) / 24][currentGuard.x / 24].type != 10 || currentGuard.y <= player.y || currentGuard.y == player.y) {
                            if (mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 1 && mapGrid[currentGuard.y / 24 + 1][currentGuard.x / 24] != 3 || cells[currentGuard.y / 24 + 1][currentGuard.x / 24] != null && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 8 && cells[currentGuard.y / 24 + 1][currentGuard.x / 24].type != 10 || currentGuard.y >= player.y || currentGuard.y == player.y) {
                                if (mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] != 1 && mapGrid[currentGuard.y / 24][(currentGuard.x - 4) / 24] != 3 || cells[currentGuard.y / 24][(currentGuard.x - 4) / 24] != null && cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type != 8 && cells[currentGuard.y / 24][(currentGuard.x - 4) / 24].type != 10 || currentGuard.x <= player.x || currentGuard.x == player.x) {
                                    if (mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 1 && mapGrid[currentGuard.y / 24][currentGuard.x / 24 + 1] != 3 || cells[currentGuard.y / 24][currentGuard.x / 24 + 1] != null && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 8 && cells[currentGuard.y / 24][currentGuard.x / 24 + 1].type != 10 || currentGuard.x >= player.x || currentGuard.x == player.x) {
                                        currentGuard.movingUp = false;
                                        currentGuard.movingDown = false;
                                        currentGuard.movingLeft = false;
                                        currentGuard.movingRight = false;
                                    } else {
                                        currentGuard.movingRight = true;
                                        currentGuard.movingUp = false;
                                        currentGuard.movingDown = false;
                                        currentGuard.movingLeft = false;
                                    }
                                } else {
                                    currentGuard.movingLeft = true;
                                    currentGuard.movingUp = false;
                                    currentGuard.movingDown = false;
                                    currentGuard.movingRight = false;
                                }
                            } else {
                                currentGuard.movingDown = true;
                                currentGuard.movingUp = false;
                                currentGuard.movingLeft = false;
                                currentGuard.movingRight = false;
                            }
                        } else {
                            currentGuard.movingUp = true;
                            currentGuard.movingDown = false;
                            currentGuard.movingLeft = false;
                            currentGuard.movingRight = false;
                        }
                    } else {
                        currentGuard.movingUp = false;
                        currentGuard.movingDown = false;
                        currentGuard.movingLeft = false;
                        currentGuard.movingRight = false;
                    }
                }
            }

            // The turn rules can set two opposite flags; the guard then heads for the far half of
            // the map. On a 10-column map, a guard at x 96 has 96 <= 120 and goes right.
            if (currentGuard.type == 0) {
                if (currentGuard.movingUp && currentGuard.movingDown) {
                    if (currentGuard.y <= ((levelParams[0][3] * 24) / 2)) {
                        currentGuard.movingUp = false;
                        currentGuard.movingDown = true;
                    } else {
                        currentGuard.movingUp = true;
                        currentGuard.movingDown = false;
                    }
                } else if (currentGuard.movingLeft && currentGuard.movingRight) {
                    if (currentGuard.x <= ((levelParams[0][2] * 24) / 2)) {
                        currentGuard.movingLeft = false;
                        currentGuard.movingRight = true;
                    } else {
                        currentGuard.movingLeft = true;
                        currentGuard.movingRight = false;
                    }
                }
            }

            // Only the first flag set, in the order up, down, left, right, moves the guard.
            if (currentGuard.movingUp) {
                if (currentGuard.type == 0) {
                    currentGuard.y -= 4;
                } else {
                    currentGuard.y -= 2;
                }
            } else if (currentGuard.movingDown) {
                if (currentGuard.type == 0) {
                    currentGuard.y += 4;
                } else {
                    currentGuard.y += 2;
                }
            } else if (currentGuard.movingLeft) {
                if (currentGuard.type == 0) {
                    currentGuard.x -= 4;
                } else {
                    currentGuard.x -= 2;
                }
            } else if (currentGuard.movingRight) {
                if (currentGuard.type == 0) {
                    currentGuard.x += 4;
                } else {
                    currentGuard.x += 2;
                }
            }
        }
    }

    /**
     * Advances each guard's four-frame walk cycle and draws it 5 px left of and 14 px above its
     * position, with the sheet row taken from variant. Type 1 chasers get a red exclamation mark
     * above them.
     */
    private void drawGuards(Graphics g) {
        for (int q = 0; q < guards.size(); q++) {
            currentGuard = (Guard) guards.elementAt(q);
            currentGuard.frame++;
            if (currentGuard.frame >= 4) {
                currentGuard.frame = 0;
            }
            if (currentGuard.x + offsetX - 5 >= -35 && currentGuard.x + offsetX - 5 <= 211 && currentGuard.y + offsetY - 12 - 2 >= -36 && currentGuard.y + offsetY - 12 - 2 <= 244) {
                if (currentGuard.type == 1) {
                    // The clip is reset because drawFrame left it on the last sprite cell, which
                    // would cut off the mark.
                    g.setClip(0, 0, 176, 208);

                    g.setColor(0xff0000);
                    g.drawString("!", currentGuard.x + offsetX - 5 + 17, currentGuard.y + offsetY - 12 - 2 - 10, Graphics.TOP | Graphics.LEFT);
                }
                drawFrame(guardImage, currentGuard.x + offsetX - 5, currentGuard.y + offsetY - 12 - 2, 4, currentGuard.frame, 6, currentGuard.variant, g);
            }
        }
    }

    /**
     * Labels for the leave-level prompt. keyReleased treats the left soft key, select or 5 as yes,
     * going to stage select, and the right soft key as no, resuming play.
     */
    private void drawBackConfirm(Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.drawString("返回上一界面？", 88 - (g.getFont().stringWidth("返回上一界面？") / 2), 80, Graphics.TOP | Graphics.LEFT);
        g.drawString("否", 161, 190, Graphics.TOP | Graphics.LEFT);
        g.drawString("是", 2, 190, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the result panel. A cleared level shows its key count, levelTime / 10, and the score
     * by the same formula run() adds: 5 per key plus (600 - levelTime) / 10 when under 600 ticks.
     * With 8 keys and levelTime 350 that is 40 + 25 = 65.
     */
    private void drawResult(boolean isFinished, boolean isNewRecord, Graphics g) {
        g.setFont(font);
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        if (isFinished) {

            g.drawString("珠宝 : " + levelParams[0][1], 62, 91, Graphics.TOP | Graphics.LEFT);
            g.drawString("时间 : " + levelTime / 10, 62, 111, Graphics.TOP | Graphics.LEFT);
            g.drawLine(46, 130, 126, 130);
            g.drawString("得分 :", 62, 135, Graphics.TOP | Graphics.LEFT);
            if (levelTime < 600) {
                g.drawString(String.valueOf(levelParams[0][1] * 5 + (600 - levelTime) / 10), 102, 135, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(String.valueOf(levelParams[0][1] * 5), 102, 135, Graphics.TOP | Graphics.LEFT);
            }

            drawFrame(resultImage, 88 - resultImage.getWidth() / 2, 50, 1, 0, 2, 1, g);
        } else {
            // After a failure, insertScore has already put a record-breaking score into
            // highScores[0], so that slot is what is shown here; without a record, the panel shows
            // zeros.
            if (isNewRecord) {
                g.setColor(255, 0, 0);
                g.drawString("最高得分", 88 - (g.getFont().stringWidth("最高得分") / 2), 100, Graphics.TOP | Graphics.LEFT);

                g.setColor(255, 255, 255);
                g.drawString("得分 :", 62, 135, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(highScores[0]), 102, 135, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("珠宝 :  0", 62, 93, Graphics.TOP | Graphics.LEFT);
                g.drawString("时间 :  0", 62, 111, Graphics.TOP | Graphics.LEFT);
                g.drawLine(46, 130, 126, 130);
                g.drawString("得分 :  0", 62, 135, Graphics.TOP | Graphics.LEFT);
            }

            drawFrame(resultImage, 88 - resultImage.getWidth() / 2, 50, 1, 0, 2, 0, g);
        }
    }

    /**
     * Fills the screen light blue and overlays darker 24 px squares in a checkerboard, shifted up
     * and left by bgOffset.
     */
    private void drawScrollingBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(151, 175, 215);
        g.fillRect(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        g.setColor(127, 151, 191);
        // Ten rows of five squares each, with odd rows shifted one square, cover 240 px, which
        // leaves room for a shift of up to 24.
        for (int m = 0; m < 10; m++) {
            for (int q = 0; q < 9; q += 2) {
                if (m % 2 == 0) {
                    g.fillRect(q * 24 - bgOffset, m * 24 - bgOffset, 24, 24);
                } else {
                    g.fillRect((q + 1) * 24 - bgOffset, m * 24 - bgOffset, 24, 24);
                }
            }
        }
        // The offset runs 3, 6, ... 24 and then back to 3. A diagonal shift of 24 px lands each
        // square on one of the same colour, so the motion has no visible jump.
        bgOffset += 3;
        if (bgOffset > 24) {
            bgOffset = 3;
        }
    }

    // draws one frame of a sprite sheet split into xF columns and yF rows
    private static void drawFrame(Image image, int x, int y, int xF, int xFrame, int yF, int yFrame, Graphics g) {
        // The clip leaves exactly one cell of the sheet visible, and the image is shifted so that
        // cell lands at (x, y). With a 120 px wide sheet, xF 6 and xFrame 2, the clip is 20 px wide
        // and the image is drawn at x - 40. The clip stays set afterwards, so any full-screen
        // drawing that follows must reset it first.
        int w = image.getWidth();
        int h = image.getHeight();
        g.setClip(x, y, w / xF, h / yF);
        g.drawImage(image, x - (xFrame * w / xF), y - (yFrame * h / yF), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills map with the numbers on line level (counted from 1) of the file chosen by target: 0
     * level rows, 1 tile grid, 2 keys, 3 platforms, 4 guards. map must already have the size that
     * line holds.
     */
    private void loadMap(int[][] map, int target) {
        InputStream is = null;
        try {
            int line = 1;
            int buffer;
            StringBuffer data = new StringBuffer();
            if (target == 0) {
                is = getClass().getResourceAsStream("/map/0.txt");
            } else if (target == 1) {
                is = getClass().getResourceAsStream("/map/1.txt");
            } else if (target == 2) {
                is = getClass().getResourceAsStream("/map/2.txt");
            } else if (target == 3) {
                is = getClass().getResourceAsStream("/map/3.txt");
            } else if (target == 4) {
                is = getClass().getResourceAsStream("/map/4.txt");
            }

            if (is != null) {
                // Lines end at '\r', and '\n' is skipped, so CR or CRLF line ends both work. The
                // wanted line is handed to parseMap when its '\r' is read; if the stream ends
                // first, map keeps its old contents.
                while ((buffer = is.read()) != -1) {
                    if (buffer == '\r') {
                        if (line == level) {
                            parseMap(data.toString(), map);
                            data = new StringBuffer();
                            return;
                        } else {
                            line++;
                        }
                        continue;
                    }
                    if (buffer == '\n') {
                        continue;
                    }
                    if (line == level) {
                        // Each character is appended as its distance from '0'. Digits stay
                        // themselves, and a comma (code 44) becomes -4, which parseMap uses as the
                        // separator.
                        data.append(buffer - '0');
                    }
                }
            }
        } catch (Exception e) {
            // A failure, including a line that parseMap cannot split, is printed and leaves the
            // entries not yet filled unchanged.
            System.out.println("map");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void parseMap(String data, int[][] map) {
        int curr = 0;
        int next = 0;
        for (int m = 0; m < map.length; m++) {
            for (int q = 0; q < map[0].length; q++) {
                next = data.indexOf("-4", curr);
                map[m][q] = Integer.parseInt(data.substring(curr, next));
                curr = next + 2;
            }
        }
    }

    /**
     * Loads the images the current state needs and skips any already held, so re-entering a state
     * loads nothing new, except the title image, which is reloaded on every menu entry. A failure
     * prints a tag and leaves the rest of that group unloaded.
     */
    private void loadImages() {

        switch (state) {
            case 6:
            case 7:
                try {
                    if (resultImage == null) {
                        resultImage = Image.createImage("/img/tongguan_siwang.png");
                    }
                } catch (Exception e) {
                    System.out.println("TONGGUAN_img");
                }
                break;
            case 3:
                try {
                    if (game1Image == null) {
                        game1Image = Image.createImage("/img/game_1.png");
                    }
                    if (game2Image == null) {
                        game2Image = Image.createImage("/img/game_2.png");
                    }
                    if (game3Image == null) {
                        game3Image = Image.createImage("/img/game_3.png");
                    }

                } catch (Exception e) {
                    System.out.println("GAME_img");
                }
                break;
            case 2:
                try {
                    titleImage = Image.createImage("/img/title_8.png");
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/img/title_7.png");
                    }
                    if (girlImage == null) {
                        girlImage = Image.createImage("/img/girl.png");
                    }

                } catch (Exception e) {
                    System.out.println("TITLE_img");
                }
                break;
            case 4:
                try {
                    if (girlDanceImage == null) {
                        girlDanceImage = Image.createImage("/img/girl_tiaowu.png");
                    }
                    if (girlWinImage == null) {
                        girlWinImage = Image.createImage("/img/girl_tongguan.png");
                    }
                    if (map1Image == null) {
                        map1Image = Image.createImage("/img/ditu_1.png");
                    }
                    if (map1TitleImage == null) {
                        map1TitleImage = Image.createImage("/img/ditu_1_title.png");
                    }
                    if (map2Image == null) {
                        map2Image = Image.createImage("/img/ditu_2.png");
                    }
                    if (map2TitleImage == null) {
                        map2TitleImage = Image.createImage("/img/ditu_2_title.png");
                    }
                    if (map3Image == null) {
                        map3Image = Image.createImage("/img/ditu_3.png");
                    }
                    if (map3TitleImage == null) {
                        map3TitleImage = Image.createImage("/img/ditu_3_title.png");
                    }
                    if (fruitImage == null) {
                        fruitImage = Image.createImage("/img/shuiguo_tu.png");
                    }
                    if (trapImage == null) {
                        trapImage = Image.createImage("/img/xianjing_tu.png");
                    }
                    if (doorImage == null) {
                        doorImage = Image.createImage("/img/men.png");
                    }
                    if (digitsImage == null) {
                        digitsImage = Image.createImage("/img/fen.png");
                    }
                    if (state13Image == null) {
                        state13Image = Image.createImage("/img/zhuangtai_1_3.png");
                    }
                    if (state1Image == null) {
                        state1Image = Image.createImage("/img/zhuangtai_1.png");
                    }
                    if (state2Image == null) {
                        state2Image = Image.createImage("/img/zhuangtai_2.png");
                    }
                    if (state3Image == null) {
                        state3Image = Image.createImage("/img/zhuangtai_3.png");
                    }
                    if (state4Image == null) {
                        state4Image = Image.createImage("/img/zhuangtai_4.png");
                    }
                    if (state5Image == null) {
                        state5Image = Image.createImage("/img/zhuangtai_5.png");
                    }
                    if (platformImage == null) {
                        platformImage = Image.createImage("/img/pingtai_tu.png");
                    }
                    if (guardImage == null) {
                        guardImage = Image.createImage("/img/guai_tu.png");
                    }
                    if (resultImage == null) {
                        resultImage = Image.createImage("/img/tongguan_siwang.png");
                    }
                } catch (Exception e) {
                    System.out.println("START_img");
                }
                break;
        }
    }

    /**
     * Drops the menu arrow and every game image, so they become unreachable. It is called only
     * from the menu's leave entry, just before the application ends.
     */
    private void releaseImages() {
        if (arrowImage != null) {
            arrowImage = null;
        }
        if (game1Image != null) {
            game1Image = null;
        }
        if (game2Image != null) {
            game2Image = null;
        }
        if (game3Image != null) {
            game3Image = null;
        }
        if (girlImage != null) {
            girlImage = null;
        }
        if (girlDanceImage != null) {
            girlDanceImage = null;
        }
        if (girlWinImage != null) {
            girlWinImage = null;
        }
        if (map1Image != null) {
            map1Image = null;
        }
        if (map1TitleImage != null) {
            map1TitleImage = null;
        }
        if (map2Image != null) {
            map2Image = null;
        }
        if (map2TitleImage != null) {
            map2TitleImage = null;
        }
        if (map3Image != null) {
            map3Image = null;
        }
        if (map3TitleImage != null) {
            map3TitleImage = null;
        }
        if (fruitImage != null) {
            fruitImage = null;
        }
        if (trapImage != null) {
            trapImage = null;
        }
        if (doorImage != null) {
            doorImage = null;
        }
        if (digitsImage != null) {
            digitsImage = null;
        }
        if (state13Image != null) {
            state13Image = null;
        }
        if (state1Image != null) {
            state1Image = null;
        }
        if (state2Image != null) {
            state2Image = null;
        }
        if (state3Image != null) {
            state3Image = null;
        }
        if (state4Image != null) {
            state4Image = null;
        }
        if (state5Image != null) {
            state5Image = null;
        }
        if (platformImage != null) {
            platformImage = null;
        }
        if (guardImage != null) {
            guardImage = null;
        }
        if (resultImage != null) {
            resultImage = null;
        }
    }

    /**
     * Key codes: -1..-4 are the arrows up, down, left and right, -5 is select, and -6 and -7 are
     * the left and right soft keys; the digit keys are KEY_NUM0..KEY_NUM9.
     */
    public final void keyPressed(int keyCode) {
        switch (state) {
            case 1:
                // The right soft key ends the application from the splash. Key 9 only reveals the
                // user id until it is released.
                if (keyCode == -7) {
                    midlet.notifyDestroyed();
                    return;
                }
                if (keyCode == KEY_NUM9) {
                    showUserId = true;
                    return;
                }
                /**
                 * 未授权状态不能进入游戏
                 */
                if (unlockLevel >= 3) {//unlockLevel大于等于3时，代表该手机已授权
                    state = 2;
                    frame = -1;
                } else {
                    timer = -10;//进入授权界面
                }
                break;

            case 2:
                break;

            case 3:
                break;

            case 4:
                // During play a press sets the held flag and resets the idle counter. After 50
                // idle ticks the sprite frame is also set to 2, which brings a dance frame of 6 or
                // 7 back inside girlImage's six columns.
                if ((keyCode == -1) || (keyCode == KEY_NUM2)) {
                    upPressed = true;
                    if (player.idleTime >= 50) {
                        player.frame = 2;
                    }
                    player.idleTime = 0;
                } else if ((keyCode == -2) || (keyCode == KEY_NUM8)) {
                    downPressed = true;
                    if (player.idleTime >= 50) {
                        player.frame = 2;
                    }
                    player.idleTime = 0;
                } else if ((keyCode == -3) || (keyCode == KEY_NUM4)) {
                    leftPressed = true;
                    if (player.idleTime >= 50) {
                        player.frame = 2;
                    }
                    player.idleTime = 0;
                } else if ((keyCode == -4) || (keyCode == KEY_NUM6)) {
                    rightPressed = true;
                    if (player.idleTime >= 50) {
                        player.frame = 2;
                    }
                    player.idleTime = 0;
                }
                break;

            case 5:
                break;

            case 6:
                break;

            case 7:
                break;
            case 8:
                // While authorization is waiting or running, only the right soft key matters. It
                // sets quitRequested, which the thread checks, whether it is already running or
                // started later by the countdown.
                if (loadState < 2) {
                    if (keyCode == -7) {
                        quitRequested = true;
                        return;
                    }
                    break;
                }
                // After a failure, the left soft key retries with a new thread built like the one
                // drawAuthScreen starts.
                if (keyCode == -6) {
                    authTimer = -1;
                    authThread = new Thread() {

                        public final synchronized void run() {
                            try {
                                // The loop ends when unlockLevel reaches 3, on a quit request, or
                                // on the first failed step. The exception thrown there is
                                // swallowed, so the code after the loop still runs.
                                for (int i = 0; unlockLevel < 3;) {
                                    if (quitRequested) {
                                        break;
                                    }
                                    //加载等级
                                    boolean resourceLevel = resources.loadLevel(unlockLevel + 1, true);
                                    //未加载成功，抛出异常
                                    if (!resourceLevel) {
                                        throw new Exception();
                                    }
                                    //表示加载成功
                                    unlockLevel++;
                                    //将unlockLevel保存到sms文件中
                                    saveUnlockLevel();
                                }
                            } catch (Exception exception) {
                            }
                            //将userId《用户ID》保存到mid文件中。
                            saveUserId();
                            //quitRequested 是否点击退出，是则保存unlockLevel并退出
                            if (quitRequested) {
                                saveUnlockLevel();
                                ((MIDlet) midlet).notifyDestroyed();
                                return;
                            }
                            if (unlockLevel >= 3) {//授权完成,进入游戏开始界面。
                                state = 2;
                                frame = -1;
                                System.gc();
                                return;
                            }
                            //未加载成功！
                            int w = GameCanvas.smallFont.stringWidth("测") << 1;
                            String[] wrappedLines = GameCanvas.wrapText("授权失败,请确认您的手机已开通GRPS并能连接网络,开通方法请咨询10086", 176 - w);
                            GameCanvas.setMessageLines(GameCanvas.this, wrappedLines);
                            // loadState 2 offers a retry. authTimer 0 re-arms the countdown for
                            // the next visit, since the right soft key returns to the splash with
                            // loadState 0.
                            loadState = 2;
                            authTimer = 0;
                            timer = 0;//timer 控制闪烁文字
                            System.gc();
                        }
                    };
                    // Shown while the thread runs; loadState 1 makes drawAuthScreen blink the
                    // progress line under it.
                    messageLines = wrapText("系统正在进行软件授权,请耐心等待,即刻开启精彩游戏哦！", 176 - (smallFont.stringWidth("测") << 1));
                    loadState = 1;
                    authThread.start();
                    return;
                }
                if (keyCode == -7) {//点击退出键
                    state = 1;
                    timer = 0;
                    loadState = 0;
                    quitRequested = false;
                    return;
                }
                break;
        }
    }

    /**
     * Menu navigation, stage selection and result screens react to releases rather than presses.
     * Play uses both: presses set the held flags and releases clear them.
     */
    public final void keyReleased(int keyCode) {
        switch (state) {
            case 1:
                if (keyCode == KEY_NUM9) {
                    showUserId = false;
                }
                return;
            case 2:
                // Menu keys are ignored until frame passes 18, when drawTitleMenu first shows the
                // label.
                if (frame <= 18) {
                    return;
                }
                if (keyCode == -3) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    return;
                }
                if (keyCode == -4) {
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                    return;
                }
                if (keyCode == -5) {
                    switch (menuIndex) {
                        case 0:
                            //进入游戏
                            state = 3;
                            // The score starts over, and the stage comes from highScores[3], the
                            // last stage picked on the select screen.
                            score = 0;
                            frame = -1;
                            level = (byte) highScores[3];
                            return;
                        case 1:
                            //得分
                            return;
                        case 2:
                            //帮助
                            return;
                        case 3:
                            // Leaving records the current score first, then releases the images,
                            // stops the loop and ends the application.
                            openRecordStore();
                            insertScore();
                            saveScores();
                            closeRecordStore();
                            releaseImages();
                            running = false;
                            midlet.notifyDestroyed();
                    }
                    return;
                }
                return;
            case 3:
                // The right soft key goes back to the menu with the first entry selected.
                if (keyCode == -7) {
                    state = 2;
                    frame = -1;
                    menuIndex = 0;
                    return;
                }
                if ((keyCode == -5) || (keyCode == -6)) {
                    // Starting a level sizes the strip and tile grid from levelParams. The state 4
                    // setup in run() then fills mapGrid from the file.
                    titleStrip = new int[1][((levelParams[0][2] * 24) / 59) + 1];
                    for (int m = 0; m < titleStrip[0].length; m++) {
                        // random.nextInt() >>> 1 is never negative, so k is 3, 4 or 5. A repeat of
                        // the previous piece is changed (5 to 4, otherwise up by one), so
                        // neighbouring pieces always differ. A 15-column level gets 15 * 24 / 59 +
                        // 1 = 7 pieces.
                        int k = ((random.nextInt() >>> 1) % 3) + 3;
                        if ((m > 0) && (titleStrip[0][m - 1] == k)) {
                            if (k == 5) {
                                k--;
                            } else {
                                k++;
                            }
                        }
                        titleStrip[0][m] = k;
                    }
                    mapGrid = new int[levelParams[0][3]][levelParams[0][2]];
                    state = 4;
                    frame = -1;
                    return;
                }
                // Left and right step through stages 1..25 with wrap-around and reload the stage's
                // row, so the screen shows its theme and key count at once. The choice is kept in
                // highScores[3] for the next time the menu starts a game.
                if (keyCode == -3) {
                    level--;
                    if (level < 1) {
                        level = 25;
                    }
                    loadMap(levelParams, 0);
                    highScores[3] = level;
                }
                if (keyCode == -4) {
                    level++;
                    if (level > 25) {
                        level = 1;
                    }
                    loadMap(levelParams, 0);
                    highScores[3] = level;
                    return;
                }
                return;
            case 4:
                // During play, select, the left soft key or 5 opens the leave prompt; releasing a
                // direction key clears its held flag.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        state = 5;
                        break;
                    case -4:
                    case KEY_NUM6:
                        rightPressed = false;
                        break;
                    case -3:
                    case KEY_NUM4:
                        leftPressed = false;
                        break;
                    case -2:
                    case KEY_NUM8:
                        downPressed = false;
                        break;
                    case -1:
                    case KEY_NUM2:
                        upPressed = false;
                        break;
                }
                return;
            case 5:
                // Going back to play keeps frame, so the level is not rebuilt, and the ticks spent
                // on the prompt still count into levelTime. Yes goes to stage select without a
                // reload, because frame is above 0 and levelParams still holds this stage.
                switch (keyCode) {
                    case -7:
                        state = 4;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        state = 3;
                        break;
                }
                return;
            case 6:
                // Once the win display has run past frame 22, any key goes to the next stage, up
                // to 25. highScores[4] keeps the highest stage reached, and the table is saved.
                if (frame > 22) {
                    state = 3;
                    frame = -1;
                    if (level < 25) {
                        level++;
                    }
                    if (highScores[4] < level) {
                        highScores[4] = level;
                    }
                    openRecordStore();
                    saveScores();
                    closeRecordStore();
                    return;
                }
                return;
            case 7:
                // After a failure, any key returns to stage select for the same stage. stateTimer
                // is reset so the score check runs again on the next failure.
                if (frame > 22) {
                    state = 3;
                    frame = -1;
                    newRecord = false;
                    player.stateTimer = 0;
                    return;
                }
                return;
        }
    }

    /**
     * One tick: the state's update, a repaint that runs synchronously, a frame step, and a sleep.
     * Most state work happens on the frame <= 0 branch right after a transition.
     */
    public final void run() {
        while (running) {
            switch (state) {
                case 1:
                    // The splash only counts ticks; keyPressed and paint do the switching.
                    timer++;
                    break;
                case 2:
                    // Images are loaded first because the Player constructor reads girlImage's
                    // height.
                    if (frame <= 0) {
                        loadImages();
                        spawnPoints[0] = new SpawnPoint(24, -71);
                        spawnPoints[1] = new SpawnPoint(-19, 120);
                        spawnPoints[2] = new SpawnPoint(spawnPoints[1].x - 90, 105);
                        spawnPoints[3] = new SpawnPoint(spawnPoints[1].x - 125, 104);
                        player = new Player(spawnPoints[1].x - 35, 140 - (girlImage.getHeight() / 4) + 2, 0, 1);
                        frame = 0;
                        openRecordStore();
                        insertScore();
                        saveScores();
                        closeRecordStore();
                        // The run's score is in the table now; it is not inserted again.
                        score = 0;
                    }
                    break;
                case 3:
                    if (frame <= 0) {
                        loadImages();
                        // Reads this stage's row into levelParams for the select screen.
                        loadMap(levelParams, 0);
                        frame = 0;
                    }
                    break;
                case 4:
                    // Entering play rebuilds every list from the map files. mapGrid and
                    // titleStrip must already be allocated with the level's size when state 4 is
                    // set.
                    if (frame <= 0) {
                        loadImages();
                        frame = 0;
                        // The start position is given in tiles. The camera offsets come negated
                        // from the row, with 32 px added on top for the strip.
                        player.x = levelParams[0][6] * 24;
                        player.y = levelParams[0][7] * 24;
                        offsetX = 0 - levelParams[0][4];
                        offsetY = (0 - levelParams[0][5]) + 32;
                        player.frame = 2;
                        player.moveUp = player.moveDown = player.moveLeft = player.moveRight = player.won = player.sliding = player.touchingMonster = player.moving = player.teleporting = false;
                        player.direction = 0;
                        player.idleTime = player.animFrame = 0;
                        player.mode = 0;
                        // Relies on keyReleased having sized mapGrid from levelParams before state
                        // 4 was set.
                        loadMap(mapGrid, 1);
                        items.removeAllElements();
                        cells = new Cell[levelParams[0][3]][levelParams[0][2]];
                        for (int m = 0; m < mapGrid.length; m++) {
                            for (int q = 0; q < mapGrid[0].length; q++) {
                                // Item codes are 12..19 in themes 1 and 4 and 11..17 in the
                                // others. These codes also stay in mapGrid.
                                if ((levelParams[0][0] == 1 || levelParams[0][0] == 4) && (mapGrid[m][q] >= 12 && mapGrid[m][q] <= 19)) {
                                    items.addElement(new Item(q, m, mapGrid[m][q]));
                                } else if ((levelParams[0][0] == 0 || levelParams[0][0] == 2 || levelParams[0][0] == 3 || levelParams[0][0] == 5) && (mapGrid[m][q] >= 11 && mapGrid[m][q] <= 17)) {
                                    items.addElement(new Item(q, m, mapGrid[m][q]));
                                }
                                // Codes 100..112 give a cell of type code - 100. Larger codes
                                // carry a trailing digit, so their type is code / 10 - 100: 105
                                // gives type 5, and 1093 gives type 9 with digit 3. The tile
                                // itself becomes floor (1).
                                if (mapGrid[m][q] >= 100 && mapGrid[m][q] <= 112) {
                                    cells[m][q] = new Cell(q * 24, m * 24, mapGrid[m][q] - 100, mapGrid[m][q]);
                                    mapGrid[m][q] = 1;
                                } else if (mapGrid[m][q] > 112) {
                                    cells[m][q] = new Cell(q * 24, m * 24, mapGrid[m][q] / 10 - 100, mapGrid[m][q]);
                                    mapGrid[m][q] = 1;
                                }
                            }
                        }
                        // Each list is sized from levelParams before its file is read: [1] for
                        // keys, [8] for platforms, [9] for guards.
                        fruitSpawns = new int[levelParams[0][1]][3];
                        loadMap(fruitSpawns, 2);
                        keys = new Vector(levelParams[0][1]);
                        for (int m = 0; m < fruitSpawns.length; m++) {
                            keys.addElement(new Key(fruitSpawns[m][0] * 24, fruitSpawns[m][1] * 24, fruitSpawns[m][2]));
                        }
                        monsterSpawns = new int[levelParams[0][8]][6];
                        loadMap(monsterSpawns, 3);
                        monsters = new Vector(levelParams[0][8]);
                        for (int m = 0; m < monsterSpawns.length; m++) {
                            // Columns 4 and 5 must each be 0 or 1; any other pair leaves that
                            // platform out of monsters.
                            if (monsterSpawns[m][4] == 0 && monsterSpawns[m][5] == 0) {
                                monsters.addElement(new Monster(monsterSpawns[m][0] * 24, monsterSpawns[m][1] * 24, monsterSpawns[m][2] * 24, monsterSpawns[m][3] * 24, true, false, true, false));
                            } else if (monsterSpawns[m][4] == 0 && monsterSpawns[m][5] == 1) {
                                monsters.addElement(new Monster(monsterSpawns[m][0] * 24, monsterSpawns[m][1] * 24, monsterSpawns[m][2] * 24, monsterSpawns[m][3] * 24, true, false, false, true));
                            } else if (monsterSpawns[m][4] == 1 && monsterSpawns[m][5] == 0) {
                                monsters.addElement(new Monster(monsterSpawns[m][0] * 24, monsterSpawns[m][1] * 24, monsterSpawns[m][2] * 24, monsterSpawns[m][3] * 24, false, true, true, false));
                            } else if (monsterSpawns[m][4] == 1 && monsterSpawns[m][5] == 1) {
                                monsters.addElement(new Monster(monsterSpawns[m][0] * 24, monsterSpawns[m][1] * 24, monsterSpawns[m][2] * 24, monsterSpawns[m][3] * 24, false, true, false, true));
                            }
                        }
                        guardSpawns = new int[levelParams[0][9]][4];
                        loadMap(guardSpawns, 4);
                        guards = new Vector(levelParams[0][9]);
                        for (int m = 0; m < guardSpawns.length; m++) {
                            guards.addElement(new Guard(guardSpawns[m][0] * 24, guardSpawns[m][1] * 24, guardSpawns[m][2], guardSpawns[m][3]));
                        }
                        // Direction keys held from before the level are dropped.
                        rightPressed = leftPressed = downPressed = upPressed = false;
                    }
                    // The loss checks run only in mode 0 and only while the player is off any
                    // platform.
                    if (!player.touchingMonster && player.mode == 0) {
                        outer:
                        for (int k = 0; k < mapGrid.length; k++) {
                            for (int w = 0; w < mapGrid[0].length; w++) {
                                // A tile counts when its top-left corner lies between 8 px above
                                // and 16 px below the player's y and within 12 px of its x. Deadly
                                // codes are 4..29 in themes 0, 1, 3 and 4, and 5..29 in themes 2
                                // and 5, where 4 is the sliding tile. Each theme pair sets its own
                                // failure mode: 1, 3 or 4.
                                if ((player.y - 8 < k * 24 && player.y + 16 > k * 24) && (player.x - 12 < w * 24 && player.x + 12 > w * 24)) {
                                    if ((levelParams[0][0] == 1 || levelParams[0][0] == 4) && (mapGrid[k][w] > 3 && mapGrid[k][w] < 30)) {
                                        player.mode = 1;
                                        break outer;
                                    } else if ((levelParams[0][0] == 5 || levelParams[0][0] == 2) && (mapGrid[k][w] > 4 && mapGrid[k][w] < 30)) {
                                        player.mode = 3;
                                        break outer;
                                    } else if ((levelParams[0][0] == 0 || levelParams[0][0] == 3) && (mapGrid[k][w] > 3 && mapGrid[k][w] < 30)) {
                                        player.mode = 4;
                                        break outer;
                                    }
                                }
                            }
                        }
                        outer2:
                        for (int k = 0; k < cells.length; k++) {
                            for (int w = 0; w < cells[0].length; w++) {
                                if (cells[k][w] != null) {
                                    // Being within 12 px on both axes of a cell of type 5, 7 or 12
                                    // sets mode 2. Checks later in this block overwrite a mode set
                                    // by an earlier one.
                                    if ((player.y - 12 < k * 24 && player.y + 12 > k * 24) && (player.x - 12 < w * 24 && player.x + 12 > w * 24) && (cells[k][w].type == 5 || cells[k][w].type == 7 || cells[k][w].type == 12)) {
                                        player.mode = 2;
                                        break outer2;
                                    }
                                }
                            }
                        }
                        for (int k = 0; k < guards.size(); k++) {
                            currentGuard = (Guard) guards.elementAt(k);
                            // A guard within 16 px on both axes sets mode 5, which overrides any
                            // tile or cell result.
                            if ((player.y - 16 < currentGuard.y && player.y + 16 > currentGuard.y) && (player.x - 16 < currentGuard.x && player.x + 16 > currentGuard.x)) {
                                player.mode = 5;
                                break;
                            }
                        }
                    }
                    // Any mode other than 0 fails the level. State 7 starts with frame at 0 for
                    // the failure animation, and the elapsed ticks are kept in levelTime.
                    if (player.mode != 0) {
                        player.frame = 0;
                        player.idleTime = 0;
                        state = 7;
                        levelTime = frame;
                        frame = 0;
                        rightPressed = leftPressed = downPressed = upPressed = false;
                        player.moveUp = player.moveDown = player.moveLeft = player.moveRight = player.won = player.sliding = player.touchingMonster = player.moving = player.teleporting = false;
                    } else if (mapGrid[player.y / 24][player.x / 24] == 0 && player.y % 24 == 0 && player.x % 24 == 0) {
                        player.idleTime = 0;
                        state = 6;
                        levelTime = frame;
                        frame = 0;
                        rightPressed = leftPressed = downPressed = upPressed = false;
                        player.won = true;
                        player.moveUp = player.moveDown = player.moveLeft = player.moveRight = player.sliding = player.touchingMonster = player.moving = player.teleporting = false;
                        // Time bonus: (600 - levelTime) / 10 for levels cleared in under 600
                        // ticks. With 5 keys in 120 ticks the level adds 25 + 48 = 73.
                        if (levelTime < 600) {
                            score += levelParams[0][1] * 5 + (600 - levelTime) / 10;
                        } else {
                            score += levelParams[0][1] * 5;
                        }
                    }
                    // Guards move before the player, so the player's push checks see this tick's
                    // guard positions.
                    player.idleTime++;
                    updateGuards();
                    updatePlayer();
                    break;
                case 5:
                    break;
                case 6:
                    if (frame <= 0) {
                        loadImages();
                        frame = 0;
                    }
                    break;
                case 7:
                    // Twenty ticks into a failure, the score is compared with the top three,
                    // inserted, saved and cleared.
                    player.stateTimer++;
                    if (player.stateTimer == 20) {
                        if (score > highScores[0] && score > highScores[1] && score > highScores[2]) {
                            newRecord = true;
                        }
                        openRecordStore();
                        insertScore();
                        saveScores();
                        closeRecordStore();
                        score = 0;
                    }
                    break;
            }
            repaint();
            // Waits for that paint, which also moves keys, platforms and the rider, so it never
            // runs beside the next tick's updates.
            serviceRepaints();
            frame++;
            // Wrapping to 100 instead of 0 keeps frame above 0, so no setup branch runs again.
            if (frame > 1000000) {
                frame = 100;
            }
            try {
                Thread.sleep(frameDelay);
            } // delay
            catch (Exception e) {
            }
        }
    }

    /**
     * Opens the score store, creating it if it does not exist yet. If both attempts fail,
     * recordStore keeps its previous value.
     */
    private void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("jjjjjj", false);
        } catch (Exception e) {
            try {
                recordStore = RecordStore.openRecordStore("jjjjjj", true);
            } catch (Exception f) {
            }
        }
    }

    /**
     * Records 1..5 hold highScores[0..4], each as a 4-byte big-endian int written by
     * DataOutputStream. Records the store doesn't have yet are added.
     */
    private void saveScores() {
        // Records are written in order from id 1. Adding missing ones in sequence keeps record ids
        // equal to slot + 1 in a store that started empty.
        try {
            for (int q = 0; q < highScores.length; q++) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(highScores[q]);
                byte stored[] = bos.toByteArray();
                if (q < recordStore.getNumRecords()) {
                    recordStore.setRecord(q + 1, stored, 0, stored.length);
                } else {
                    recordStore.addRecord(stored, 0, stored.length);
                }
                dos.close();
            }
        } catch (Exception e) {
            System.out.println("更新数据库异常");
        }
    }

    /**
     * Reads records 1..5 back into highScores, those the store has.
     */
    private void loadScores() {
        // Stops at the smaller of the record count and the table size, so an empty store leaves
        // every slot as it was.
        try {
            for (int q = 0; q < recordStore.getNumRecords() && q < highScores.length; q++) {
                highScores[q] = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(q + 1))).readInt();
            }
        } catch (Exception e) {
            System.out.println("读取数据库异常");
        }
    }

    /**
     * Errors while closing are printed and otherwise ignored.
     */
    private void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("关闭数据库异常");
        }
    }

    /**
     * Places score into the descending top three in highScores[0..2], shifting lower entries down;
     * a tie does not enter. With {50, 30, 10}, a score of 40 gives {50, 40, 30}, and 60 gives {60,
     * 50, 30}.
     */
    private void insertScore() {
        if (score > highScores[0] && score > highScores[1] && score > highScores[2]) {
            highScores[2] = highScores[1];
            highScores[1] = highScores[0];
            highScores[0] = score;
        } else if (score > highScores[1]) {
            highScores[2] = highScores[1];
            highScores[1] = score;
        } else if (score > highScores[2]) {
            highScores[2] = score;
        }
    }

    /**
     * Reads the authorization level from the first byte of the sms store and the user id from the
     * mid store, using the platform's default encoding. A missing or empty store leaves the
     * current values.
     */
    private synchronized void loadSaveData() {
        byte[] bt = accessRecord(true, null, "sms");
        if (bt != null) {
            unlockLevel = bt[0];//sms用来保存用户是否授权,授权则保存unlockLevel,unlockLevel=3 。
        }
        byte[] cb = accessRecord(true, null, "mid");
        if (cb != null) {
            resources.userId = new String(cb);//mid用来保存用户ID
        }
    }

    /**
     * Replaces the sms store with a single one-byte record.
     */
    public final synchronized void saveUnlockLevel() {
        accessRecord(false, new byte[]{unlockLevel}, "sms");
    }

    /**
     * Replaces the mid store with a single record of the user id's bytes.
     */
    public final synchronized void saveUserId() {
        accessRecord(false, resources.userId.getBytes(), "mid");
    }
    
    /**
     * Draws text with a one-pixel outline: four offset copies in color1, then the text in color2
     * on top.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color1, int color2) {
        g.setClip(0, 0, 176, 208);

        g.setColor(color1);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);

        g.setColor(color2);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the authorization screen on black. In loadState 0 it also counts paints and starts the
     * thread on its own when authTimer passes 30, which is the 32nd paint after it was 0.
     */
    private void drawAuthScreen(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        {
            if (loadState == 0 && authTimer > -1) {
                if (authTimer++ > 30) {
                    authTimer = -1;
                    authThread = new Thread() {

                        public final synchronized void run() {
                            try {
                                // Same steps as the retry thread in keyPressed.
                                for (int i = 0; unlockLevel < 3;) {
                                    if (quitRequested) {
                                        break;
                                    }
                                    //加载等级
                                    boolean resourceLevel = resources.loadLevel(unlockLevel + 1, true);
                                    //未加载成功，抛出异常
                                    if (!resourceLevel) {
                                        throw new Exception();
                                    }
                                    //表示加载成功
                                    unlockLevel++;
                                    //将unlockLevel保存到sms文件中
                                    saveUnlockLevel();
                                }
                            } catch (Exception exception) {
                            }
                            //将userId《用户ID》保存到mid文件中。
                            saveUserId();
                            //quitRequested 是否点击退出，是则保存unlockLevel并退出
                            if (quitRequested) {
                                saveUnlockLevel();
                                ((MIDlet) midlet).notifyDestroyed();
                                return;
                            }
                            if (unlockLevel >= 3) {//授权完成,进入游戏开始界面。
                                state = 2;
                                frame = -1;
                                System.gc();
                                return;
                            }
                            //未加载成功！
                            int w = GameCanvas.smallFont.stringWidth("测") << 1;
                            String[] wrappedLines = GameCanvas.wrapText("授权失败,请确认您的手机已开通GRPS并能连接网络,开通方法请咨询10086", 176 - w);
                            GameCanvas.setMessageLines(GameCanvas.this, wrappedLines);
                            loadState = 2;
                            authTimer = 0;
                            timer = 0;//timer 控制闪烁文字
                            System.gc();
                        }
                    };

                    messageLines = wrapText("系统正在进行软件授权,请耐心等待,即刻开启精彩游戏哦！", 176 - (smallFont.stringWidth("测") << 1));
                    loadState = 1;
                    authThread.start();
                }
            }

            // Anchor 65 is HCENTER | BASELINE, so each line is centered on x 88, starting at
            // messageY and spaced by the font height plus 2 px.
            g.setColor(0xffffff);
            for (int k = 0; k < messageLines.length; k++) {
                g.drawString(messageLines[k], 88, messageY + k * (smallFont.getHeight() + 2), 65);
            }

            if (loadState == 0) {//如果未点击授权时，不显示“授权进行中”文字
            } else if (loadState == 1) {//点击授权后，闪动“授权进行中。。。”字样
                // The line blinks by wall clock: it is hidden whenever milliseconds / 16 is a
                // multiple of 4.
                if ((System.currentTimeMillis() >> 4) % 4 != 0) {
                    g.drawString("授权进行中...", 88, 140, 65);
                }
            } else if (loadState == 2) {
                // Anchor 36 is LEFT | BOTTOM, which puts the retry label in the bottom left
                // corner.
                g.drawString("再试一次", 0, 208, 36);
            }
        }
    }

    /**
     * Greedy wrap by smallFont width. A character that would make the line wider than width starts
     * a new line, and '|' forces a break and is dropped, so "ab|c" gives "ab" and "c".
     */
    public static String[] wrapText(String text, int width) {
        Vector vector = new Vector();
        StringBuffer rim = new StringBuffer();
        for (int c = 0; c < text.length(); c++) {
            // A first character wider than width by itself pushes an empty line before it.
            if ((smallFont.stringWidth(rim.toString() + text.charAt(c)) > width) || (text.charAt(c) == '|')) {
                vector.addElement(rim.toString());
                rim.delete(0, rim.length());
                if (text.charAt(c) != '|') {
                    rim.append(text.charAt(c));
                }
            } else {
                rim.append(text.charAt(c));
            }
        }
        // The last line is always added, so empty text gives one empty line.
        vector.addElement(rim.toString());
        String[] elements = new String[vector.size()];
        vector.copyInto(elements);
        return elements;
    }

    /**
     * Reads record 1 of the named store, creating the store if needed, or writes stuff as its only
     * record. Errors are swallowed; a failed read returns null, and a write with null stuff
     * returns at once.
     */
    private static byte[] accessRecord(boolean read, byte[] stuff, String recordName) {
        RecordStore rs;
        byte[] record = (byte[]) null;
        if (stuff == null && !read) {
            return null;
        }
        // A write deletes the store first, so it is recreated holding just the new record.
        if (!read) {
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception exception) {
            }
        }
        try {
            rs = RecordStore.openRecordStore(recordName, true);
            // A read from an empty store returns null.
            if (rs.getNumRecords() == 0) {
                if (!read) {
                    rs.addRecord(stuff, 0, stuff.length);
                }
            } else if (read) {
                record = rs.getRecord(1);
            } else {
                rs.setRecord(1, stuff, 0, stuff.length);
            }
            rs.closeRecordStore();
        } catch (Exception exception) {
        }
        return record;
    }

    /**
     * Static setter through which the authorization threads replace the lines drawAuthScreen
     * shows.
     */
    public static void setMessageLines(GameCanvas gameCanvas, String[] messageLines) {
        gameCanvas.messageLines = messageLines;
    }
}
