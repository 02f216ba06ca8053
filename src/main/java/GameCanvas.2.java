import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: runs the frame loop, updates and draws the level's actors
 * and plays the scripted cutscenes.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static IntroScreen introScreen = null;
    public static boolean cutsceneActive;
    public static final byte[] dataTable;
    public static Animation[] animations;
    public static AnimationSlot[] animationSlots;
    /** Spawn rectangles, four shorts per spawn point. */
    public static short[] spawnRects;
    public static Actor[] actors;
    public static short[] nextActor;
    public static int firstActor;
    public static short[] drawNext;
    public static int currentActor;
    public static boolean optionFlag;
    public static boolean levelInitialized;
    public static short[] cutsceneLengths;
    public static byte[] cutsceneActorCounts;
    public static short[][] cutsceneActorIds;
    public static byte[][][] cutsceneKeyframes;
    public static int currentCutscene;
    public static int cutsceneFrame;
    public static int cutsceneTime;
    public static int cutsceneSpawn;
    public static Actor cutsceneActor;
    public static boolean cutscenePlaying;
    public static int scrollLockX;
    public static int scrollLockY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int scrollMinX;
    public static int scrollMaxX;
    public static int scrollMinY;
    public static int scrollMaxY;
    public static int cameraX;
    public static int cameraY;
    public static short[] viewRect;
    public static boolean cameraMoving;
    public static int spawnCount;
    public static int[] spawnFlags;
    public static int levelIndex;
    /** Actor index for each spawn point, or -1 while not spawned. */
    public static short[] spawnActors;
    public static long[] timestamps;
    public static int levelTicks;
    public static int forcedSpawn;
    public static boolean levelFinished;
    public static int player1X;
    public int player1Y;
    public static int player2X;
    public int player2Y;
    public Image backgroundImage;
    public static int backgroundWidth;
    public static int backgroundHeight;
    public Image farLayerImage;
    public Image midLayerImage;
    public static boolean quitRequested;
    public static long frameStartTime;
    public static boolean wasHidden;
    public static short[][] pathData;
    public static int player1Type;
    public static int player2Type;
    public static int loadCounter;
    public static int frameDelay;
    public static int bonusTimer;
    public static final short[] frameTable;
    public static int startCounter;
    public static int gameState;
    public static Graphics bufferGraphics;
    public final int valueLimit;
    public static int resumeState;
    public static byte gameMode;
    public static int selection;
    public static int menuIndex;
    public int selectedIndex;
    public static byte[] saveData;
    public static int menuTop;
    public static DataInputStream input;
    public final byte borderSize;
    public static boolean[] levelUnlocked;
    public byte menuCursor;
    public static byte defaultLanguage;
    public byte language;
    public byte subState;
    public Image titleImage;
    public static boolean[] levelCleared;
    public static byte volumeLevel;
    public final byte itemSize;
    public static boolean soundOn;
    public static int comboCount;
    public final int panelWidth;
    public final int panelHeight;
    public static int highScore;
    public static boolean vibrateOn;
    public final int[][] menuPositions;
    public final byte[] menuOffsets;
    public final int titleX;
    public final int titleY;
    public final byte[] optionOffsets;
    public final int optionsX;
    public final int optionsY;
    public final int headerX;
    public final int headerY;
    public final int footerX;
    public final int footerY;
    public final int hintX;
    public final int hintY;
    public int scrollOffset;
    public int scrollTarget;
    public Image[] menuIcons;
    public static byte livesLeft;
    public int blinkTimer;
    public byte pendingChoice;
    public byte choiceIndex;
    public byte choiceCount;
    public byte lastChoice;
    public byte savedChoice;
    public byte choicePage;
    public byte choiceTimer;
    public int[][] buttonPositions;
    public int animationTick;
    private final int[][] mapPoints;
    private final int mapPointRadius;
    private static String[] texts;
    public static int inputCooldown;

    public static void endCutscene() {
        currentCutscene = -1;
        cutsceneFrame = -1;
        // cutsceneSpawn must be a valid index here; after a reset it is -1 and this read would
        // throw.
        short actorIndex = spawnActors[cutsceneSpawn];
        if (actorIndex >= 0) {
            spawnFlags[cutsceneSpawn] |= 0x40;
            removeActor(actors[actorIndex].handle);
        }
        cutsceneSpawn = -1;
        cutsceneActor = null;
        cutscenePlaying = false;
        cutsceneActive = false;
        forcedSpawn = -1;
    }

    /** Jumps every cutscene actor to its last keyframe (8 bytes per keyframe) and ends the cutscene. */
    public static void skipCutscene() {
        // Needs currentCutscene >= 0 and an actor for every scripted id, or the array access or
        // actor.handle throws.
        for (int k = 0; k < cutsceneActorCounts[currentCutscene]; k++) {
            Actor actor = findActor(cutsceneActorIds[currentCutscene][k]);
            byte[] keyframes = cutsceneKeyframes[currentCutscene][k];
            // Offset of the last 8-byte keyframe: a 24-byte array gives (3 - 1) * 8 = 16. Byte 1
            // is the animation, bytes 3-4 and 5-6 are x and y, and byte 7 holds the flags.
            int last = (keyframes.length / 8 - 1) * 8;
            byte flags = keyframes[last + 7];
            // Flag 4 removes the actor and sets 0x400 on its spawn, which updateLevel then never
            // respawns, even when forced.
            if ((flags & 4) != 0) {
                removeActor(actor.handle);
                spawnFlags[actor.spawnIndex] |= 0x400;
            } else {
                int animation = keyframes[last + 1] & 0xff;
                actor.flipped = (flags & 1) == 1;
                actor.setAnimation(animation);
                // Keyframe coordinates are whole pixels, but positions keep 8 fraction bits, so x
                // = 100 becomes 25600.
                actor.posX = toShort(keyframes[last + 3], keyframes[last + 3 + 1]) << 8;
                actor.posY = toShort(keyframes[last + 5], keyframes[last + 5 + 1]) << 8;
            }
        }
        onSpawnsChanged(true);
        // Must come after the loop, because endCutscene sets currentCutscene to -1, which the loop
        // indexes with.
        endCutscene();
    }

    public static void resetScrollBounds() {
        scrollMinX = 0;
        // Bounds start at the widest range: minima at 0, maxima at Integer.MAX_VALUE.
        scrollMaxX = Integer.MAX_VALUE;
        scrollMinY = 0;
        scrollMaxY = Integer.MAX_VALUE;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        scrollLockX = -1;
        scrollLockY = -1;
        resetCamera();
    }

    public static void resetCamera() {
        cameraMoving = false;
        cameraX = 0;
        cameraY = 0;
    }

    public static void onSpawnsChanged(boolean changed) {}

    public static void resetLevel() {
        levelInitialized = true;
        resetActorPool();
        levelTicks = 0;
        for (int k = 0; k < spawnCount; k++) {
            // Every spawn starts empty, so the first update can spawn whatever is in view or
            // always active.
            spawnActors[k] = -1;
        }
        currentCutscene = -1;
        cutsceneFrame = -1;
        cutsceneSpawn = -1;
        cutsceneActor = null;
        cutscenePlaying = false;
        Actor.resetAll();
        resetScrollBounds();
        levelFinished = false;
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
    }

    public static void updateLevel() {
        Object marker = null;
        if (cutsceneActive && cutscenePlaying) {
            if (isKeyPressed(65536)) {
                skipCutscene();
            }
            // While a cutscene plays, input is cleared each frame before any actor updates.
            clearKeys();
        }
        int index = firstActor;
        if (isMode(1)) {
            updateVersusMode();
        }
        for (; index >= 0; index = currentActor) {
            // The next link is read before the update, so the walk never reads this actor's link
            // after update runs.
            currentActor = nextActor[index];
            Actor actor = actors[index];
            if (cutsceneActive && actor.pathIndex >= 0 && cutscenePlaying) {
                boolean scripted = false;
                for (int k = 0; k < cutsceneActorCounts[currentCutscene]; k++) {
                    if (cutsceneActorIds[currentCutscene][k] == actor.spawnIndex) {
                        // Only actors listed in the running cutscene follow their script; the rest
                        // update normally.
                        actor.updateScripted();
                        scripted = true;
                    }
                }
                if (!scripted) {
                    actor.update();
                }
            } else {
                actor.update();
            }
        }
        if (currentCutscene >= 0) {
            // A negative frame means the cutscene was queued but not begun. It starts on this tick
            // and advances from the next one.
            if (cutsceneFrame < 0) {
                beginCutscene();
            } else {
                // Time advances 3 per frame, and the cutscene ends when the frame count reaches
                // its stored length.
                cutsceneTime += 3;
                cutsceneFrame++;
                if (cutsceneFrame >= cutsceneLengths[currentCutscene]) {
                    endCutscene();
                }
            }
        }
        // Spawn points that are always active or in view, unless disabled; a forced spawn is spawned too.
        for (int k = 0; k < spawnCount; k++) {
            int flags = spawnFlags[k];
            // The whole test needs an empty slot (spawnActors[k] < 0). A forced spawn skips the
            // view test and flag 4, but flag 0x400 still blocks it.
            if (spawnActors[k] < 0 && (((flags & 0x10) != 0 || GameUtil.intersects(viewRect, getSpawnRect(k, Actor.tempRect))) && (flags & 4) == 0 && (flags & 0x400) == 0
                    || forcedSpawn == k && (flags & 0x400) == 0)) {
                spawnActor(k, false);
            }
        }
        onSpawnsChanged(true);
        levelTicks++;
    }

    public void spawnPlayers() {
        // Centres the 240-wide screen on the background: a 480-wide image gives cameraX = 120,
        // with players at 180 and 300.
        cameraX = backgroundWidth - 240 >> 1;
        cameraY = 0;
        player1Y = 270;
        player2Y = 270;
        player1X = cameraX + 60;
        player2X = cameraX + 240 - 60;
        Actor.prepare();
        Actor player1 = Actor.create(0 + player1Type, 0, player1X << 8, player1Y << 8, false);
        Actor player2;
        // Modes 8 and 32 have no second player, so player2 stays null and must not be initialised.
        if (!isMode(8) && !isMode(32)) {
            player2 = Actor.create(0 + player2Type, 0, player2X << 8, player2Y << 8, true);
            assignPlayerAnimation();
        } else {
            player2 = null;
        }
        if (!isMode(16)) {
            player1.initAsPlayerOne();
            if (!isMode(8) && !isMode(32)) {
                player2.initAsPlayerTwo();
            }
        }
        Actor.playersActive = true;
        Actor.bulletList = new Vector<>();
        Actor.effectList = new Vector<>();
        Actor.effectCount = 0;
        if (isMode(1)) {
            Actor.setupVersus();
        }
    }

    public void assignPlayerAnimation() {
        if (!isMode(16)) {
            animationSlots[20].animation = animations[20];
        }
    }

    public void loadBackground() {
        try {
            int background = GameUtil.levelBackgrounds[levelIndex];
            // Mode 1024 picks the background by level index instead of the table.
            if (isMode(1024)) {
                background = levelIndex;
            }
            backgroundImage = Image.createImage(new StringBuffer("/bg_").append(background + 1).append(".img").toString());
            // Background 2 has no far layer, and only background 3 has a mid layer.
            if (background != 2) {
                farLayerImage = Image.createImage(new StringBuffer("/level0").append(background + 1).append("back.img").toString());
            }
            if (background == 3) {
                midLayerImage = Image.createImage(new StringBuffer("/level0").append(background + 1).append("back_1.img").toString());
            }
        } catch (IOException ex) {}
        backgroundWidth = backgroundImage.getWidth();
        backgroundHeight = backgroundImage.getHeight();
    }

    public void drawBackground() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 240, 320);
        if (farLayerImage != null) {
            // The far layer scrolls at a quarter of the camera speed and the mid layer at half.
            // With cameraX = 120 these give -30 and (-120 + 116) >> 1 = -2.
            bufferGraphics.drawImage(farLayerImage, -cameraX >> 2, 0, 0);
        }
        if (midLayerImage != null) {
            bufferGraphics.drawImage(midLayerImage, -cameraX + 116 >> 1, 0, 0);
        }
        drawImageRegion(backgroundImage, 0, 0, backgroundWidth, backgroundHeight, 0, -cameraX, 0, 0);
    }

    public void drawLevel(Graphics graphics) {
        Graphics g = bufferGraphics;
        g.setClip(0, 0, 240, 320);
        drawBackground();
        // Build a draw list of the actors sorted by depth.
        int head = -1;
        // Insertion sort into the drawNext list. Actors with negative depth are left out and never
        // drawn. A new actor goes before existing ones of equal depth, so a later actor in the
        // pool is drawn underneath.
        for (int index = firstActor; index >= 0; index = nextActor[index]) {
            int depth = actors[index].depth;
            if (depth >= 0) {
                int next = head;
                int previous = -1;
                for (; next >= 0 && actors[next].depth < depth; next = drawNext[next]) {
                    previous = next;
                }
                if (previous < 0) {
                    head = index;
                } else {
                    drawNext[previous] = (short) index;
                }
                drawNext[index] = (short) next;
            }
        }
        // currentActor is the same static cursor updateLevel uses, reused here for the draw walk.
        currentActor = head;
        boolean middleDrawn = false;
        boolean markersDrawn = false;
        while (currentActor >= 0) {
            bufferGraphics.setClip(0, 0, 240, 320);
            // The middle layer is drawn once, just before the first actor deeper than 10; if none
            // is deeper, it is not drawn.
            if (!middleDrawn && actors[currentActor].depth > 10) {
                middleDrawn = true;
                drawMiddleLayer();
            }
            if (gameState != 78 && gameState != 77) {
                // In mode 1, the markers are drawn once, just before the first actor of a player
                // type.
                if ((actors[currentActor].type == player1Type || actors[currentActor].type == player2Type) && !markersDrawn && isMode(1)) {
                    drawPlayerMarkers();
                    markersDrawn = true;
                }
                actors[currentActor].draw(g);
            }
            currentActor = drawNext[currentActor];
        }
        drawHud();
    }

    public static short[] getSpawnRect(int spawn, short[] rect) {
        rect[0] = spawnRects[spawn * 4];
        rect[1] = spawnRects[spawn * 4 + 1];
        rect[2] = spawnRects[spawn * 4 + 2];
        rect[3] = spawnRects[spawn * 4 + 3];
        return rect;
    }

    public static boolean canInteract(int first, int second) {
        return false;
    }

    public GameCanvas() {
        valueLimit = 268435455;
        selectedIndex = -1;
        borderSize = 2;
        language = defaultLanguage;
        subState = 0;
        itemSize = 20;
        panelWidth = 240;
        panelHeight = 200;
        menuPositions = new int[][]{{22, 39}, {83, 96}, {83, 184}, {22, 240}};
        byte[] offsets = new byte[4];
        offsets[1] = 2;
        offsets[2] = 43;
        offsets[3] = 84;
        menuOffsets = offsets;
        titleX = 120;
        titleY = 281;
        byte[] offsets1 = new byte[4];
        offsets1[1] = 17;
        offsets1[2] = 47;
        offsets1[3] = 71;
        optionOffsets = offsets1;
        optionsX = 83;
        optionsY = 229;
        headerX = 120;
        headerY = 8;
        footerX = 55;
        footerY = 293;
        hintX = 120;
        hintY = 297;
        scrollOffset = 0;
        scrollTarget = 0;
        blinkTimer = 0;
        pendingChoice = -99;
        choiceIndex = 0;
        lastChoice = -99;
        savedChoice = -99;
        choicePage = 0;
        choiceTimer = 0;
        buttonPositions = new int[][]{{32, 63}, {170, 63}, {37, 103}, {165, 103}};
        animationTick = 0;
        mapPoints = new int[][]{{98, 247}, {80, 211}, {84, 173}, {100, 146}, {149, 149}, {166, 102}, {134, 74}};
        mapPointRadius = 5;
        initCanvas();
        introScreen = new IntroScreen(Main.instance, 240, 320);
        introScreen.init();
        introScreen.setMode((byte) 3);
        introScreen.setSoftKeys(-6, -7);
        setState(110);
        setFullScreenMode(true);
    }

    public void start() {
        startCounter = 0;
        new Thread(this).start();
    }

    public void exit() {
        Main.instance.destroyApp(true);
    }

    public void run() {
        while (!quitRequested) {
            frameStartTime = System.currentTimeMillis();
            if (!IntroScreen.finished) {
                introScreen.tick();
                // The intro ticks with no frame wait; the wait applies only to game frames.
                continue;
            }
            repaint();
            serviceRepaints();
            // Wait for the rest of the 80 ms frame.
            do {
                try {
                    // States 55 and 56 add 20 ms per wait pass.
                    if (gameState == 55 || gameState == 56) {
                        Thread.sleep(20L);
                    }
                } catch (InterruptedException ex) {}
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                Thread.yield();
                // Counts down once per wait pass, not once per frame, and never goes below 0.
                if (inputCooldown > 0) {
                    inputCooldown--;
                }
                if (inputCooldown < 0) {
                    inputCooldown = 0;
                }
            } while (System.currentTimeMillis() < frameStartTime + 80L && System.currentTimeMillis() >= frameStartTime);
        }
        exit();
    }

    public void hideNotify() {
        if (Main.instance.running) {
            // In states 10, 62-66 and 82, a demo (mode 16) is paused. Otherwise the state is saved
            // in resumeState and the game switches to state 11. In every other state only the
            // sound stops.
            if (gameState != 10 && gameState != 62 && gameState != 63 && gameState != 64 && gameState != 65 && gameState != 66 && gameState != 82) {
                stopSound();
            } else if (isMode(16)) {
                stopSound();
                pauseDemo();
            } else {
                stopSound();
                resumeState = gameState;
                setState(11);
            }
            wasHidden = true;
        }
    }

    public void showNotify() {
        Main.instance.getClass();
    }

    public static void resumeMusic() {
        // State 52 plays track 0, the listed states track 1, and 70 or 80 track 4. States 10 and
        // 11 start nothing, and the game modes play a track chosen by player2Type.
        if (gameState == 52) {
            playMusic(0, -1);
        } else if (gameState != 7 && gameState != 98 && gameState != 22 && gameState != 18 && gameState != 6 && gameState != 67 && gameState != 108) {
            if (gameState != 70 && gameState != 80) {
                if (gameState != 10 && gameState != 11) {
                    if (!isMode(4) && !isMode(1024) && !isMode(32768) && !isMode(2048) && !isMode(8192) && !isMode(16384) && !isMode(65536)) {
                        if (isMode(1) || isMode(32) || isMode(8)) {
                            playMusic(5 + player2Type, -1);
                        }
                    } else {
                        playMusic(5 + player2Type, -1);
                    }
                }
            } else {
                playMusic(4, -1);
            }
        } else {
            playMusic(1, -1);
        }
    }
}
