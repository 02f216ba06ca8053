import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that also implements Runnable. Nearly all game state is static, so it is shared by
 * every instance, and the static setScene and resetState2 work without one.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static Controller controller = null;
    public static Image background;
    public static final byte[] constBytes;
    public static final byte[] auxBytes;
    public static Level[] levels;
    public static Sprite[] sprites;
    public static int[] intBuffer;
    public static boolean activeFlag;
    public static int auxValue;
    public static int extraValue;
    public static boolean extraFlag;
    public static int currentStageIndex;
    public Image bgImage2;
    public Image farBg;
    public Image midBg;
    public static boolean globalFlag;
    public boolean enabled = true;
    public Image barFillImage;
    public Image barBackImage;
    public int barBackWidth;
    public Image leftGaugeImage;
    public int gaugeWidth;
    public static Image[] lightImages;
    public static Image digitImage;
    public static Image needleImage;
    public Image counterImage;
    public static Image menuImage;
    public Image rightGaugeImage;
    public Image cellImage;
    public static byte iconScale;
    public static short cellWidth;
    public static short cellHeight;
    public Image stripImage;
    public static int stripCellWidth;
    public static int activeSlot;
    public static int activeLevel;
    public static short[] shortValues;
    public static final short[] constShorts;
    public static int itemCursor;
    public static int gameStatus;
    public static int tickCounter;
    public static byte pageIndex;
    public static Graphics screenGraphics;
    public static byte subState;
    public static String message;
    public static final Font font;
    public static Image avatarImageA;
    public static Image avatarImageB;
    public static byte[][][] menuFrames;
    public static Vector itemNames;
    public static int[] itemWidths;
    public static int[] itemHeights;
    public static boolean[] keyPressed;
    public static boolean dialogOpen;
    public static int itemIndex;
    public static byte menuSeed;
    public byte localMode;
    public static Image popup;
    public static byte[] fadeLevels;
    public static boolean[] slotReady;
    public static boolean[] slotActive;
    public static boolean[] slotDone;
    public static boolean[] flags;
    public static byte fadeCounter;
    public static byte fadeTarget;
    public static byte pendingCommand;
    public static byte choiceIndex2;
    public static byte heroIndex;
    public static boolean flagA;
    public static int choiceTicks;
    public static int counters;
    public static byte flagB;
    public static byte stepB;
    public static boolean finished;
    public static boolean fadingOut;
    public static byte levelCount;
    public static boolean flagD;
    public static byte stepC;
    public static boolean flagE;
    public static boolean flagF;
    public static boolean flagG;
    public static byte stepD;
    public static boolean flagH;
    public static int scrollA;
    public static int selectedCell;
    public static byte dir;
    public static int[][] gridCells;
    public static int phase;
    public static int countA;
    public static boolean flagI;
    public static int scrollLimit;
    public static int xCount;
    public static int cursorA;
    public static int cursorB;
    public static int cursorC;
    public static boolean flagJ;
    public static int loadPhase;
    public static int loadProgress;
    public static boolean flagK;
    public static int idsm;
    public static int itemCount;
    public static int itemSelected;
    public static int currentValue;
    public static int baseValue;
    public static int popWinwidth;
    public static int optionX;
    public static int optionGap;
    public static byte modeFlag;
    public static Image dialogColor;
    public Image overlayImage;
    public static int waitLimit;
    public static int waitStep;
    public static Car playerCar;
    public static int waitCounter;
    public static Image cachedImage;
    public static Image promptImage;
    public static Image extraImage;
    public static byte dirFlag;
    public static int menuScrollX;
    public static int posX;
    public static byte animFrame;
    public static int animCount;
    public byte localState;
    public static int fadeSpeed;
    public static int helpTotal;
    public static int helpScroll;
    public static int blinkTimer;
    public static int delayTicks;
    public static int rectX;
    public static int rectY;
    public static int rectW;
    public static int rectH;
    public static int barWidth;
    public static int barHeight;
    public static int xAdd;
    public static int yAdd;
    public static int xstep;
    public static int xAdd2;
    public static int barWidth2;
    public static int yAdd2;
    public static Image dialogBoxImage;
    public int localValue;
    public static byte auxByte;

    /**
     * Switches to scene pageId. It records the old scene, clears the tick counter and dirFlag,
     * then loads the layout, fade and reset state for the new scene.
     */
    public static void setScene(int pageId)
    {
        // The previous scene id is kept before it is overwritten, so a new scene can tell where it
        // came from; case 67 checks it for 70 and 80. The byte cast holds ids only up to 127; all
        // ids handled here are at most 111.
        pageIndex = (byte)gameStatus;
        gameStatus = pageId;
        tickCounter = 0;
        dirFlag = 0;
        // states that leave the switch with a plain break get the default layout below
        sceneSetup:
        {
            switch (gameStatus)
            {
                // Only the controller is started here; the layout, fade and per-scene state are
                // left as they were.
                case 3:
                    controller.begin();
                    break sceneSetup;

                case 6:
                case 22:
                case 89:
                    // Each layout row must hold at least 12 entries, read in this order into the
                    // rectangle, bar and offset fields. The same order is used for every row
                    // below.
                    rectX = GameData.layouts[8][0];
                    rectY = GameData.layouts[8][1];
                    rectW = GameData.layouts[8][2];
                    rectH = GameData.layouts[8][3];
                    barWidth = GameData.layouts[8][4];
                    barHeight = GameData.layouts[8][5];
                    xAdd = GameData.layouts[8][6];
                    yAdd = GameData.layouts[8][7];
                    xstep = GameData.layouts[8][8];
                    xAdd2 = GameData.layouts[8][9];
                    barWidth2 = GameData.layouts[8][10];
                    yAdd2 = GameData.layouts[8][11];
                    if (gameStatus != 22) {}
                    fadeSpeed = 290;
                    blinkTimer = 0;
                    delayTicks = 5;
                    helpTotal = 43;
                    helpScroll = 0;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 7:
                    currentStageIndex = 0;
                    startSound(1, -1);
                    rectX = GameData.layouts[6][0];
                    rectY = GameData.layouts[6][1];
                    rectW = GameData.layouts[6][2];
                    rectH = GameData.layouts[6][3];
                    barWidth = GameData.layouts[6][4];
                    barHeight = GameData.layouts[6][5];
                    xAdd = GameData.layouts[6][6];
                    yAdd = GameData.layouts[6][7];
                    xstep = GameData.layouts[6][8];
                    xAdd2 = GameData.layouts[6][9];
                    barWidth2 = GameData.layouts[6][10];
                    yAdd2 = GameData.layouts[6][11];
                    // This reads barWidth, so it must stay after the row 6 copy.
                    fadeSpeed = barWidth;
                    blinkTimer = 0;
                    delayTicks = 15;
                    helpTotal = 0;
                    helpScroll = 0;
                    // The fade starts only when no cached image is held, so the check must run
                    // before the cache is cleared on the next line.
                    if (cachedImage == null)
                    {
                        beginFadeIn();
                    }
                    cachedImage = null;
                    resetState2();
                    resetInputState();
                    break sceneSetup;

                case 8:
                    // Leaves with a plain break, so scene 8 gets the default layout from row 4 and
                    // its fade.
                    break;

                case 9:
                    itemCursor = 0;
                    // A random pick happens only with at least two items; with zero or one item,
                    // itemSelected keeps its previous value.
                    if (itemCount - 1 > 0)
                    {
                        itemSelected = GameData.randomRange(0, itemCount - 1);
                    }
                    break sceneSetup;

                case 11:
                    itemIndex = 0;
                    rectX = GameData.layouts[10][0];
                    rectY = GameData.layouts[10][1];
                    rectW = GameData.layouts[10][2];
                    rectH = GameData.layouts[10][3];
                    barWidth = GameData.layouts[10][4];
                    barHeight = GameData.layouts[10][5];
                    xAdd = GameData.layouts[10][6];
                    yAdd = GameData.layouts[10][7];
                    xstep = GameData.layouts[10][8];
                    xAdd2 = GameData.layouts[10][9];
                    barWidth2 = GameData.layouts[10][10];
                    yAdd2 = GameData.layouts[10][11];
                    heroIndex = 0;
                    choiceIndex2 = 0;
                    fadeSpeed = 261;
                    blinkTimer = 0;
                    helpTotal = 43;
                    helpScroll = 0;
                    delayTicks = 1;
                    beginFadeIn();
                    resetState2();
                    cursorA = 0;
                    cursorB = 0;
                    cursorC = 0;
                    dirFlag = 0;
                    menuScrollX = 220;
                    break sceneSetup;

                case 13:
                case 71:
                    rectX = GameData.layouts[7][0];
                    rectY = GameData.layouts[7][1];
                    rectW = GameData.layouts[7][2];
                    rectH = GameData.layouts[7][3];
                    barWidth = GameData.layouts[7][4];
                    barHeight = GameData.layouts[7][5];
                    xAdd = GameData.layouts[7][6];
                    yAdd = GameData.layouts[7][7];
                    xstep = GameData.layouts[7][8];
                    xAdd2 = GameData.layouts[7][9];
                    barWidth2 = GameData.layouts[7][10];
                    yAdd2 = GameData.layouts[7][11];
                    fadeSpeed = 285;
                    blinkTimer = 0;
                    delayTicks = 5;
                    helpTotal = 43;
                    helpScroll = 0;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 18:
                case 88:
                    rectX = GameData.layouts[2][0];
                    rectY = GameData.layouts[2][1];
                    rectW = GameData.layouts[2][2];
                    rectH = GameData.layouts[2][3];
                    barWidth = GameData.layouts[2][4];
                    barHeight = GameData.layouts[2][5];
                    xAdd = GameData.layouts[2][6];
                    yAdd = GameData.layouts[2][7];
                    xstep = GameData.layouts[2][8];
                    xAdd2 = GameData.layouts[2][9];
                    barWidth2 = GameData.layouts[2][10];
                    yAdd2 = GameData.layouts[2][11];
                    fadeSpeed = 0;
                    blinkTimer = 0;
                    helpTotal = 43;
                    delayTicks = 4;
                    helpScroll = 0;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 54:
                case 55:
                case 56:
                case 57:
                case 60:
                case 79:
                    rectX = GameData.layouts[9][0];
                    rectY = GameData.layouts[9][1];
                    rectW = GameData.layouts[9][2];
                    rectH = GameData.layouts[9][3];
                    barWidth = GameData.layouts[9][4];
                    barHeight = GameData.layouts[9][5];
                    xAdd = GameData.layouts[9][6];
                    yAdd = GameData.layouts[9][7];
                    xstep = GameData.layouts[9][8];
                    xAdd2 = GameData.layouts[9][9];
                    barWidth2 = GameData.layouts[9][10];
                    yAdd2 = GameData.layouts[9][11];
                    resetState2();
                    break sceneSetup;

                case 59:
                    // An empty name list gives zero-length arrays and skips the loop.
                    itemWidths = new int[itemNames.size()];
                    itemHeights = new int[itemNames.size()];
                    for (int i = 0; i < itemNames.size(); i++)
                    {
                        String s = (String)itemNames.elementAt(i);
                        int j = 0;
                        for (int k = 0; k < s.length(); k++)
                        {
                            j += Font.getDefaultFont().charWidth(s.charAt(k));
                        }

                        // Width is the sum of the character widths in the default font plus 5
                        // pixels of padding, e.g. "AB" at 6 pixels per character gives 17; an
                        // empty string gives 5.
                        itemWidths[i] = j + 5;
                    }

                    cursorA = 0;
                    cursorB = 0;
                    cursorC = 0;
                    // Plain break: after the widths are measured, this scene still takes the
                    // default layout from row 4 and its fade.
                    break;

                case 61:
                    GameData.selectSlot(false, activeSlot);
                    GameData.applySlot();
                    break sceneSetup;

                case 63:
                    setWipe(1, 0, 0, 2);
                    break sceneSetup;

                case 66:
                    flagK = false;
                    break sceneSetup;

                case 67:
                    currentStageIndex = 0;
                    rectX = GameData.layouts[10][0];
                    rectY = GameData.layouts[10][1];
                    rectW = GameData.layouts[10][2];
                    rectH = GameData.layouts[10][3];
                    barWidth = GameData.layouts[10][4];
                    barHeight = GameData.layouts[10][5];
                    xAdd = GameData.layouts[10][6];
                    yAdd = GameData.layouts[10][7];
                    xstep = GameData.layouts[10][8];
                    xAdd2 = GameData.layouts[10][9];
                    barWidth2 = GameData.layouts[10][10];
                    yAdd2 = GameData.layouts[10][11];
                    heroIndex = 0;
                    choiceIndex2 = 0;
                    fadeSpeed = 267;
                    blinkTimer = 0;
                    helpTotal = 43;
                    helpScroll = 0;
                    delayTicks = 1;
                    beginFadeIn();
                    resetState2();
                    cursorA = 0;
                    cursorB = 0;
                    cursorC = 0;
                    playerCar.setState(0, true);
                    menuSeed = 0;
                    // Music is restarted only when arriving from scene 70 or 80.
                    if (pageIndex == 70 || pageIndex == 80)
                    {
                        startSound(1, -1);
                    }
                    break sceneSetup;

                case 68:
                    rectX = GameData.layouts[5][0];
                    rectY = GameData.layouts[5][1];
                    rectW = GameData.layouts[5][2];
                    rectH = GameData.layouts[5][3];
                    barWidth = GameData.layouts[5][4];
                    barHeight = GameData.layouts[5][5];
                    xAdd = GameData.layouts[5][6];
                    yAdd = GameData.layouts[5][7];
                    xstep = GameData.layouts[5][8];
                    xAdd2 = GameData.layouts[5][9];
                    barWidth2 = GameData.layouts[5][10];
                    yAdd2 = GameData.layouts[5][11];
                    fadeSpeed = 280;
                    blinkTimer = 0;
                    delayTicks = 4;
                    helpTotal = 43;
                    helpScroll = 0;
                    beginFadeIn();
                    // This reads barWidth2 from row 5, so it must stay after the layout copy.
                    xCount = -barWidth2;
                    resetState2();
                    break sceneSetup;

                case 70:
                    heroIndex = -1;
                    // fall through

                case 69:
                case 80:
                case 84:
                case 85:
                    fadeSpeed = 200;
                    blinkTimer = 0;
                    delayTicks = 4;
                    helpTotal = 43;
                    helpScroll = 0;
                    barWidth = 120;
                    barHeight = 130;
                    beginFadeIn();
                    tickActors();
                    startSound(4, -1);
                    choiceTicks = 0;
                    heroIndex = 0;
                    choiceIndex2 = 0;
                    resetState2();
                    menuSeed = 0;
                    break sceneSetup;

                case 73:
                case 86:
                    rectX = GameData.layouts[3][0];
                    rectY = GameData.layouts[3][1];
                    rectW = GameData.layouts[3][2];
                    rectH = GameData.layouts[3][3];
                    barWidth = GameData.layouts[3][4];
                    barHeight = GameData.layouts[3][5];
                    xAdd = GameData.layouts[3][6];
                    yAdd = GameData.layouts[3][7];
                    xstep = GameData.layouts[3][8];
                    xAdd2 = GameData.layouts[3][9];
                    barWidth2 = GameData.layouts[3][10];
                    yAdd2 = GameData.layouts[3][11];
                    currentStageIndex = 0;
                    fadeSpeed = 260;
                    blinkTimer = 0;
                    helpTotal = 43;
                    delayTicks = 1;
                    helpScroll = 0;
                    // The index is a byte, so keyPressed must have at most 127 entries; past that
                    // the index wraps negative and the access throws.
                    for (byte i = 0; i < keyPressed.length; i++)
                    {
                        keyPressed[i] = false;
                    }
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 74:
                    rectX = GameData.layouts[0][0];
                    rectY = GameData.layouts[0][1];
                    rectW = GameData.layouts[0][2];
                    rectH = GameData.layouts[0][3];
                    barWidth = GameData.layouts[0][4];
                    barHeight = GameData.layouts[0][5];
                    xAdd = GameData.layouts[0][6];
                    yAdd = GameData.layouts[0][7];
                    xstep = GameData.layouts[0][8];
                    xAdd2 = GameData.layouts[0][9];
                    barWidth2 = GameData.layouts[0][10];
                    yAdd2 = GameData.layouts[0][11];
                    System.gc();
                    fadeSpeed = 285;
                    blinkTimer = 0;
                    helpTotal = 43;
                    delayTicks = 4;
                    helpScroll = 0;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 75:
                    rectX = GameData.layouts[1][0];
                    rectY = GameData.layouts[1][1];
                    rectW = GameData.layouts[1][2];
                    rectH = GameData.layouts[1][3];
                    barWidth = GameData.layouts[1][4];
                    barHeight = GameData.layouts[1][5];
                    xAdd = GameData.layouts[1][6];
                    yAdd = GameData.layouts[1][7];
                    xstep = GameData.layouts[1][8];
                    xAdd2 = GameData.layouts[1][9];
                    barWidth2 = GameData.layouts[1][10];
                    yAdd2 = GameData.layouts[1][11];
                    fadeSpeed = 285;
                    blinkTimer = 0;
                    helpTotal = 43;
                    delayTicks = 4;
                    helpScroll = 0;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 77:
                case 78:
                    itemIndex = 0;
                    rectX = GameData.layouts[10][0];
                    rectY = GameData.layouts[10][1];
                    rectW = GameData.layouts[10][2];
                    rectH = GameData.layouts[10][3];
                    barWidth = GameData.layouts[10][4];
                    barHeight = GameData.layouts[10][5];
                    xAdd = GameData.layouts[10][6];
                    yAdd = GameData.layouts[10][7];
                    xstep = GameData.layouts[10][8];
                    xAdd2 = GameData.layouts[10][9];
                    barWidth2 = GameData.layouts[10][10];
                    yAdd2 = GameData.layouts[10][11];
                    fadeSpeed = 267;
                    stopSound();
                    blinkTimer = 0;
                    helpTotal = 43;
                    helpScroll = 0;
                    delayTicks = 1;
                    beginFadeIn();
                    resetState2();
                    cursorA = 0;
                    cursorB = 0;
                    cursorC = 0;
                    break sceneSetup;

                // Stops sound and then shares the setup of 81, 90, 92 and 93.
                case 96:
                    stopSound();
                    // fall through

                case 81:
                case 90:
                case 92:
                case 93:
                    // Scene 81 also drops the cached image; 90, 92, 93 and 96 keep it.
                    if (gameStatus == 81)
                    {
                        cachedImage = null;
                    }
                    idsm = 0;
                    fadeSpeed = 43;
                    blinkTimer = 0;
                    helpTotal = 43;
                    helpScroll = 0;
                    delayTicks = 1;
                    // Same rule: with fewer than two items, itemSelected is left unchanged.
                    if (itemCount - 1 > 0)
                    {
                        itemSelected = GameData.randomRange(0, itemCount - 1);
                    }
                    resetState2();
                    break sceneSetup;

                case 83:
                    rectX = GameData.layouts[11][0];
                    rectY = GameData.layouts[11][1];
                    rectW = GameData.layouts[11][2];
                    rectH = GameData.layouts[11][3];
                    barWidth = GameData.layouts[11][4];
                    barHeight = GameData.layouts[11][5];
                    xAdd = GameData.layouts[11][6];
                    yAdd = GameData.layouts[11][7];
                    xstep = GameData.layouts[11][8];
                    xAdd2 = GameData.layouts[11][9];
                    barWidth2 = GameData.layouts[11][10];
                    yAdd2 = GameData.layouts[11][11];
                    fadeSpeed = 280;
                    blinkTimer = 0;
                    helpTotal = 43;
                    helpScroll = 0;
                    delayTicks = 5;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 91:
                    rectX = GameData.layouts[13][0];
                    rectY = GameData.layouts[13][1];
                    rectW = GameData.layouts[13][2];
                    rectH = GameData.layouts[13][3];
                    barWidth = GameData.layouts[13][4];
                    barHeight = GameData.layouts[13][5];
                    xAdd = GameData.layouts[13][6];
                    yAdd = GameData.layouts[13][7];
                    xstep = GameData.layouts[13][8];
                    xAdd2 = GameData.layouts[13][9];
                    barWidth2 = GameData.layouts[13][10];
                    yAdd2 = GameData.layouts[13][11];
                    popWinwidth = -174;
                    resetState2();
                    break sceneSetup;

                case 94:
                    rectX = GameData.layouts[12][0];
                    rectY = GameData.layouts[12][1];
                    rectW = GameData.layouts[12][2];
                    rectH = GameData.layouts[12][3];
                    barWidth = GameData.layouts[12][4];
                    barHeight = GameData.layouts[12][5];
                    xAdd = GameData.layouts[12][6];
                    yAdd = GameData.layouts[12][7];
                    xstep = GameData.layouts[12][8];
                    xAdd2 = GameData.layouts[12][9];
                    barWidth2 = GameData.layouts[12][10];
                    yAdd2 = GameData.layouts[12][11];
                    startSound(1, -1);
                    resetState2();
                    break sceneSetup;

                case 95:
                    startSound(1, -1);
                    break sceneSetup;

                case 97:
                    rectX = GameData.layouts[14][0];
                    rectY = GameData.layouts[14][1];
                    rectW = GameData.layouts[14][2];
                    rectH = GameData.layouts[14][3];
                    barWidth = GameData.layouts[14][4];
                    barHeight = GameData.layouts[14][5];
                    xAdd = GameData.layouts[14][6];
                    yAdd = GameData.layouts[14][7];
                    xstep = GameData.layouts[14][8];
                    xAdd2 = GameData.layouts[14][9];
                    barWidth2 = GameData.layouts[14][10];
                    yAdd2 = GameData.layouts[14][11];
                    fadeSpeed = 280;
                    blinkTimer = 0;
                    helpTotal = 43;
                    helpScroll = 0;
                    delayTicks = 5;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;

                case 98:
                    waitCounter = 0;
                    waitLimit = 40;
                    waitStep = 1;
                    startSound(1, -1);
                    break sceneSetup;

                case 99:
                {
                    // Both values are 0, so helpTotal ends as 0 here instead of the usual 43.
                    int first = 0;
                    int second = 0;
                    if (first > second)
                    {
                        helpTotal = first;
                    } else
                    {
                        helpTotal = second;
                    }
                    optionX = 160;
                    optionGap = 10;
                    fadeSpeed = 280;
                    blinkTimer = 0;
                    helpScroll = 0;
                    delayTicks = 5;
                    beginFadeIn();
                    resetState2();
                    break sceneSetup;
                }

                case 100:
                    promptImage = null;
                    popup = loadImage("/issound.img");
                    break sceneSetup;

                case 101:
                    idsm = 0;
                    if (itemCount - 1 > 0)
                    {
                        itemSelected = GameData.randomRange(0, itemCount - 1);
                    }
                    resetState2();
                    dialogColor = loadImage("/overwin.img");
                    break sceneSetup;

                case 104:
                    setWipe(1, 20, 160, 40);
                    GameData.selectSlot(false, activeSlot);
                    GameData.applySlot();
                    break sceneSetup;

                case 105:
                    // Only scene 105 passes true to selectSlot; 61, 104, 106 and 107 pass false.
                    GameData.selectSlot(true, activeSlot);
                    GameData.applySlot();
                    break sceneSetup;

                case 106:
                    GameData.selectSlot(false, activeSlot);
                    GameData.applySlot();
                    break sceneSetup;

                case 107:
                    GameData.selectSlot(false, activeSlot);
                    GameData.applySlot();
                    break sceneSetup;

                case 108:
                case 111:
                    beginFadeIn();
                    posX = 0;
                    animFrame = 0;
                    animCount = 0;
                    break sceneSetup;

                case 109:
                    setWipe(1, 0, 20, 2);
                    break sceneSetup;

                // Ids with no case skip both the layout copy and the default layout below, so only
                // the four fields reset above and the final gc apply.
                default:
                    break sceneSetup;
            }
            rectX = GameData.layouts[4][0];
            rectY = GameData.layouts[4][1];
            rectW = GameData.layouts[4][2];
            rectH = GameData.layouts[4][3];
            barWidth = GameData.layouts[4][4];
            barHeight = GameData.layouts[4][5];
            xAdd = GameData.layouts[4][6];
            yAdd = GameData.layouts[4][7];
            xstep = GameData.layouts[4][8];
            xAdd2 = GameData.layouts[4][9];
            barWidth2 = GameData.layouts[4][10];
            yAdd2 = GameData.layouts[4][11];
            fadeSpeed = 275;
            blinkTimer = 0;
            delayTicks = 8;
            helpTotal = 43;
            helpScroll = 0;
            beginFadeIn();
            resetState2();
        }
        // Runs for every scene, including ids with no case, after the old scene's references have
        // been replaced.
        System.gc();
    }

    /**
     * Returns the per-scene counters, flags and slot arrays to their starting values. fadeLevels,
     * slotReady, slotActive, slotDone and flags are assumed to exist and be equally long.
     */
    public static void resetState2()
    {
        counters = 0;
        finished = false;
        fadingOut = false;
        dir = 0;
        flagB = 0;
        stepB = 0;
        levelCount = 1;
        flagD = false;
        stepC = 0;
        flagE = false;
        flagF = false;
        stepD = 0;
        GameData.pending = null;
        flagH = false;
        gridCells = null;
        scrollA = 0;
        // Set to -1, not 0, unlike the other cursors reset here.
        selectedCell = -1;
        phase = 0;
        dialogOpen = false;
        countA = 0;
        flagI = true;
        scrollLimit = 0;
        // The loop length comes from fadeLevels alone, so each of the other four arrays must be at
        // least that long. The byte index also limits them to 127 entries before it wraps negative
        // and throws.
        for (byte i = 0; i < fadeLevels.length; i++)
        {
            fadeLevels[i] = 0;
            slotReady[i] = true;
            slotActive[i] = true;
            slotDone[i] = false;
            flags[i] = false;
        }

        pendingCommand = 0;
        fadeCounter = 0;
        fadeTarget = 0;
        flagA = false;
        loadPhase = 0;
        loadProgress = 0;
        flagJ = false;
        // Restores the value from baseValue, so baseValue must already be set before any scene
        // change.
        currentValue = baseValue;
        modeFlag = 0;
        flagG = false;
    }

    /**
     * Draws a plain selection screen on a 240x320 area and handles one key per call. Keys 1 and 2
     * choose the row, 4 and 8 step its value, and 0x100000 moves on to scene 53.
     */
    public void drawCharSelect()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
        screenGraphics.drawString("server: " + activeSlot, 20, 100, 0);
        screenGraphics.drawString("client: " + activeLevel, 20, 140, 0);
        // The marker's y positions, 100 and 140, match the two rows drawn above.
        if (enabled)
            screenGraphics.drawString("*", 0, 100, 0);
        else
            screenGraphics.drawString("*", 0, 140, 0);
        // This is an else-if chain, so when several keys are new in the same frame only the first
        // in this order is handled.
        if (isNewKey(1))
        {
            enabled = true;
        } else
        if (isNewKey(2))
        {
            enabled = false;
        } else
        if (isNewKey(4))
        {
            if (enabled)
            {
                activeSlot--;
                if (activeSlot < 0)
                    activeSlot = 0;
            } else
            {
                activeLevel--;
                if (activeLevel < 0)
                    activeLevel = 0;
            }
        } else
        if (isNewKey(8))
        {
            if (enabled)
            {
                activeSlot++;
                // Both values stay within 0..5 inclusive; 5 itself can be reached.
                if (activeSlot >= 5)
                    activeSlot = 5;
            } else
            {
                activeLevel++;
                if (activeLevel >= 5)
                    activeLevel = 5;
            }
        } else
        if (isNewKey(0x100000))
        {
            // Flags are set before the scene change, so the setup of scene 53 already sees them.
            setFlagsExclusive(4);
            setScene(53);
        }
    }

    /**
     * Drops image references so they can be collected. Static fields such as background are
     * shared, so this clears them for every instance, and drawing needs the images loaded again
     * afterwards.
     */
    public void releaseImages()
    {
        releaseMenuImages();
        releaseResources(true);
        unloadImages();
        menuFrames = null;
        bgImage2 = null;
        farBg = null;
        midBg = null;
        background = null;
        dialogBoxImage = null;
        avatarImageA = null;
        avatarImageB = null;
        extraImage = null;
        clearCache();
    }

    /**
     * Loads the HUD and icon images. Any missing file ends the method early: images loaded before
     * the failure stay set, and later fields keep their previous values, which are null after
     * unloadImages.
     */
    public void loadImages2()
    {
        try
        {
            barFillImage = Image.createImage("/Hp01.img");
            barBackImage = Image.createImage("/Hp02.img");
            // The width is cached here because initSpriteData copies it into shortValues[1].
            barBackWidth = barBackImage.getWidth();
            leftGaugeImage = Image.createImage("/Tp.img");
            gaugeWidth = leftGaugeImage.getWidth();
            rightGaugeImage = Image.createImage("/Tp1.img");
            // lightImages must already be allocated with at least two slots.
            lightImages[0] = Image.createImage("/Num01.img");
            lightImages[1] = Image.createImage("/Num02.img");
            needleImage = Image.createImage("/Num03.img");
            counterImage = Image.createImage("/Num04.img");
            cellImage = Image.createImage("/gamepropsicon.img");
            // The icon sheet is split into iconScale equal columns, e.g. a 120-pixel sheet with
            // iconScale 6 gives 20-pixel cells. iconScale must not be zero, or the division
            // throws.
            cellWidth = (short)(cellImage.getWidth() / iconScale);
            cellHeight = (short)cellImage.getHeight();
            stripImage = Image.createImage("/winicon.img");
            // The strip holds 6 equal cells, e.g. a 180-pixel strip gives 30-pixel cells.
            stripCellWidth = stripImage.getWidth() / 6;
            if (!hasFlags(8) && hasFlags(32)) {}
            menuImage = Image.createImage("/menu.img");
            digitImage = Image.createImage("/img_Score_number.img");
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    /**
     * Only the references are cleared; the lightImages array stays allocated, and the cached
     * widths keep their old values.
     */
    public void unloadImages()
    {
        barFillImage = null;
        barBackImage = null;
        leftGaugeImage = null;
        lightImages[0] = null;
        lightImages[1] = null;
        digitImage = null;
        needleImage = null;
        counterImage = null;
        menuImage = null;
        rightGaugeImage = null;
        cellImage = null;
        stripImage = null;
    }

    /**
     * Draws menuImage at the bottom-right corner of a 240x320 screen with a 1-pixel margin,
     * bobbing up 1 or 2 pixels on alternate ticks. menuImage must be loaded, or this throws.
     */
    public void drawBlinkingIcon()
    {
        int i;
        if (tickCounter % 2 == 0)
            i = 1;
        else
            i = 2;
        // Anchor 0 is treated as top-left. For example, a 30x20 image is drawn at x 209, and at y
        // 298 or 297.
        screenGraphics.drawImage(menuImage, 240 - menuImage.getWidth() - 1, 320 - menuImage.getHeight() - 1 - i, 0);
    }

    /**
     * Needs sprites and levels with at least 18 entries. It must run after loadImages2, or
     * shortValues[1] gets a stale width or 0.
     */
    public void initSpriteData()
    {
        if (!hasFlags(8) && hasFlags(32)) {}
        sprites[17].level = levels[17];
        shortValues[0] = 42;
        shortValues[1] = (short)barBackWidth;
    }
}
