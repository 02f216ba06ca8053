import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and main state holder. Key input arrives through keyPressed/keyReleased, is queued,
 * and is turned into per-frame edges. Level loading runs one step per call so frames can run
 * between steps.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static Image background;
    public static final byte[] byteTable;
    public static final String[] levelFileNames;
    public static final byte[] rawData;
    public static DialogBox[] levels;
    public static DialogBox currentScene;
    public static ActorDef[] sprites;
    public static byte[] fileBuffer;
    public static int[] offsets;
    public static short[] levelRects;
    public static int loopCount;
    public static boolean paused;
    public static int tileCount;
    public static short[] cacheShorts;
    public static byte[] cacheBytes;
    public static short[][] ids;
    public static byte[][][] data;
    public static int tickCounter;
    public static short[] indexTable;
    public static int entityCount;
    public static int[] flags2;
    public static int currentStage;
    public static short[] frameIndex;
    public static long[] flagMasks;
    public static short[] defaultStats;
    public static boolean finished;
    public int bodyY;
    public static int helpState;
    public static short[][] mapTiles;
    public static int activeSlot;
    public static int activeLevel;
    public static int countdown;
    public static int animTick;
    public static boolean idle;
    public static int fadeR;
    public static int segmentTime;
    public static int stageIndex;
    public static short[][] lockLevel;
    public static int loadPhase;
    public static int gameStatus;
    public static int cursorX;
    public static int resultCode;
    public static int hintIndex;
    public static int returnScreen;
    public static byte difficulty;
    public static int gearLevel;
    public static String[] labelTexts;
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;
    public static int comboCount;
    public static int newKeys;
    public static int elapsedTime;
    public static int repeatKeys;
    public static int lastKeyEdge;
    public static int repeatCount;
    public static int keyState;
    // Ring buffer of six queued key states
    private static int[] keyQueue;
    private static int queueHead;
    private static int queueTail;
    private static final int[][] buttonRects;  // button hit areas for touch input
    public int menuIndex;
    public static byte[] indexData;
    public static int indexCount;
    public static String[] strings;
    public static byte[] resourceKinds;
    public static Image avatarImageA;
    public static Image avatarImageB;
    public static byte[][][] menuFrames;
    public static byte[][][] fontFrames;
    public static DataInputStream input;
    public Image buffer;
    public static boolean[] flags;
    public static int gridIndex;
    public static boolean dialogOpen;
    public static int loadStage;
    public static int dialogIndex;
    public static int frameStep;
    public Image heartImage;
    public final int sceneWidth;
    public Image[] cursorImages;
    public static Image extraImage;
    public static byte dirFlag;
    public MenuController hud;
    public static int animCount;
    public byte cursorMode;
    public static Image dialogBoxImage;
    public int cursorIndex;
    public static boolean screenDirty;
    public static int currentMusic;

    public void drawEmpty(Graphics graphics) {}

    public boolean isFlag16Clear() {
        if (!hasFlags(16)) {
            return true;
        }
        return false;
    }

    public void handlePause() {
        hasFlags(16);
    }

    public void resetPause() {
        hasFlags(16);
        hasFlags(16);
    }

    public void updateInput() {
        if (isNewKey(131072) && !hasFlags(16)) {
            stopMusic();
            // returnScreen is saved before the scene change so the new scene can return to the
            // current status.
            returnScreen = gameStatus;
            setScene(11);
            GameData.timeout = 100;
        }
        if (hasFlags(16)) {
            if (isNewKey(131072)) {
                stopMusic();
                returnScreen = gameStatus;
                setScene(77);
            } else if (isKeyPressed(Actor.player2, 131072)) {
                stopMusic();
                returnScreen = gameStatus;
                setScene(78);
            }
        }
    }

    // Loads the logo-stage resources step by step, keyed by loadStage
    public void loadResources() {
        try {
            if (loadStage == 5) {
                String r1 = "/a.bin";
                input = new DataInputStream(r1.getClass().getResourceAsStream(r1));
                loopCount = input.readUnsignedShort();
                resourceKinds = new byte[loopCount];
                ActorDef.stamps = new long[loopCount];
                for (int i = 0; i < loopCount; i++) {
                    resourceKinds[i] = input.readByte();
                    ActorDef.stamps[i] = input.readLong();
                }
                sprites = new ActorDef[loopCount];
                ActorDef.values = new int[loopCount];
            } else if (loadStage == 10) {
                // This reads from the stream opened at stage 5, so stage 5 must run before stage
                // 10, and stage 15 must not close the stream before then.
                for (int i = 0; i < loopCount; i++) {
                    // A set high bit marks a reference to an earlier sprite definition
                    if ((resourceKinds[i] & 128) != 0) {
                        sprites[i] = sprites[resourceKinds[i] & 127];
                        ActorDef.values[i] = input.readInt();
                    } else {
                        // Non-shared entries carry an unsigned short that is read and not used
                        // before the definition itself.
                        input.readUnsignedShort();
                        ActorDef def = new ActorDef();
                        sprites[i] = def;
                        def.load(input, i);
                        ActorDef.values[i] = def.index;
                    }
                }
            } else if (loadStage == 15) {
                input.close();
                input = null;
                loadStrings();
            } else if (loadStage == 16) {
                loadMenuFrames("/menufont.bin");
            } else if (loadStage != 25) {
            }
            return;
        } catch (Exception e) {
            logException("CGame LoadingLogoRes", e);
        }
    }

    public static void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public static void addHeldKeys(int i) {
        heldKeys |= i;
    }

    public static void addPressedKeys(int i) {
        pressedKeys |= i;
    }

    public static void addReleasedKeys(int i) {
        releasedKeys |= i;
    }

    public static boolean isKeyHeld(Actor actor, int i) {
        // While idle, every key query reports false for every actor.
        if (idle) {
            return false;
        }
        if (actor == Actor.player1) {
            // For player1 this reports the quick-repeat mask from updateKeyEdges, not the plain
            // held state.
            if ((repeatKeys & i) != 0) {
                return true;
            }
            return false;
        }
        // Other actors read the masks OR-ed in by addHeldKeys and friends, which only clearKeys
        // resets.
        if ((heldKeys & i) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(Actor actor, int i) {
        if (idle) {
            return false;
        }
        if (actor == Actor.player1) {
            if ((newKeys & i) != 0) {
                return true;
            }
            return false;
        }
        if ((pressedKeys & i) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(Actor actor, int i) {
        if (idle) {
            return false;
        }
        if (actor == Actor.player1) {
            if ((comboCount & i) != 0) {
                return true;
            }
            return false;
        }
        if ((releasedKeys & i) != 0) {
            return true;
        }
        return false;
    }

    public static void resetKeyState() {
        comboCount = 0;
        newKeys = 0;
        elapsedTime = 0;
        repeatKeys = 0;
        lastKeyEdge = 0;
        repeatCount = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }

        queueTail = 0;
        queueHead = 0;
    }

    public static boolean pushKey(int i) {
        // One slot is always kept empty so that a full queue can be told apart from an empty one.
        // At most five states wait at a time, and further pushes are dropped.
        if ((queueHead + 1) % 6 == queueTail) {
            return false;
        }
        keyQueue[queueHead] = i;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    public static int popKey() {
        if (queueHead == queueTail) {
            // With nothing queued, the current state is returned again. The next edge pass then
            // reports no new presses and no releases.
            return keyState;
        }
        int i = keyQueue[queueTail];
        queueTail = (queueTail + 1) % 6;
        return i;
    }

    // Computes newly pressed and released keys and detects a quick repeat of the same key
    public static void updateKeyEdges() {
        // Each call takes one queued state, so a press and release in the same frame still produce
        // two separate edges.
        int i = popKey();
        // Example: previous state 0b0101 and new state 0b0110 give newKeys 0b0010 and released
        // bits (elapsedTime) 0b0001.
        newKeys = ~comboCount & i;
        elapsedTime = comboCount & ~i;
        comboCount = i;
        repeatCount++;
        if (newKeys != 0) {
            // The same key mask pressed again within fewer than 4 calls of the last edge sets
            // repeatKeys for one call. lastKeyEdge is cleared, so a third press starts a new
            // count.
            if (lastKeyEdge != 0 && repeatCount < 4 && lastKeyEdge == newKeys) {
                repeatKeys = newKeys;
                lastKeyEdge = 0;
            } else {
                repeatCount = 0;
                repeatKeys = 0;
                lastKeyEdge = newKeys;
            }
        } else if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    public static boolean anyKeyNew() {
        if (newKeys != 0) {
            return true;
        }
        return false;
    }

    public static boolean isNewKey(int i) {
        if ((newKeys & i) != 0) {
            return true;
        }
        return false;
    }

    public void keyPressed(int key) {
        int mask = keyToMask(key);
        keyState |= mask;
        pushKey(keyState);
    }

    public void keyReleased(int key) {
        int i = keyToMask(key);
        keyState = keyState & ~i;
        pushKey(keyState);
    }

    // Returns true if (px,py) lies strictly inside the rectangle at (rx, ry) of size rw x rh
    public boolean hitRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Bounds are exclusive, so a point on any edge misses.
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    // Returns the index of the button whose rectangle contains (x, y), or -1 if none
    public int findButton(int x, int y) {
        int index = -1;
        // The first matching rectangle wins when rectangles overlap.
        for (int i = 0; i < buttonRects.length; i++) {
            if (hitRect(x, y, buttonRects[i][0], buttonRects[i][1], buttonRects[i][2], buttonRects[i][3])) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void pointerPressed(int x, int y) {
        resetKeyState();
        // resetKeyState clears the queue and edges, so every touch starts from no keys held.
        if (gameStatus == 1 || gameStatus == 9 || gameStatus == 98) {
            keyPressed(-7);
            return;
        }
        if (gameStatus == 10) {
            switch (findButton(x, y)) {
                case 0:
                    keyPressed(-6);
                    break;
                case 1:
                    keyPressed(-7);
                    break;
                case 2:
                    keyPressed(49);
                    menuIndex = 0;
                    break;
                case 3:
                    keyPressed(55);
                    menuIndex = 1;
                    break;
                case 4:
                    keyPressed(48);
                    menuIndex = 2;
                    break;
                case 5:
                    keyPressed(57);
                    menuIndex = 3;
                    break;
                case 6:
                    keyPressed(51);
                    menuIndex = 4;
                    break;
                default:
                    break;
            }
            return;
        }
        if (gameStatus == 7) {
            switch (findButton(x, y)) {
                case 0:
                    keyPressed(-6);
                    break;
                case 1:
                    keyPressed(-7);
                    break;
                default:
                    break;
            }
            // This check is separate from the switch, so a touch that hits both a soft button and
            // rectangle 7 sends both key presses.
            if (hitRect(x, y, buttonRects[7][0], buttonRects[7][1], buttonRects[7][2], buttonRects[7][3])) {
                keyPressed(-5);
                return;
            }
            return;
        }
        // Soft key areas in the bottom corners
        if (x > 0 && x < 40 && y > 300 && y < 320) {
            keyPressed(-6);
        } else {
            if (x > 200 && x < 240 && y > 300 && y < 320) {
                keyPressed(-7);
            }
        }
    }

    public void pointerReleased(int x, int y) {
        // Code 0 maps to mask 0, so this queues the current state unchanged before any specific
        // release.
        keyReleased(0);
        if (gameStatus == 10) {
            switch (findButton(x, y)) {
                case 0:
                    keyReleased(-6);
                    return;
                case 1:
                    keyReleased(-7);
                    return;
                case 2:
                    keyReleased(49);
                    return;
                case 3:
                    keyReleased(55);
                    return;
                case 4:
                    keyReleased(48);
                    return;
                case 5:
                    keyReleased(57);
                    return;
                case 6:
                    keyReleased(51);
                    return;
                default:
                    return;
            }
        }
    }

    // Maps a device key code to the game's key bit mask
    public static int keyToMask(int i) {
        // 48–57 are Canvas.KEY_NUM0 to KEY_NUM9, and 35 and 42 are KEY_POUND and KEY_STAR.
        // Unmapped codes give 0, which leaves keyState unchanged.
        switch (i) {
            case -22:
            case -7:
            case 22:
                return 131072;
            case -21:
            case -6:
            case 21:
                return 65536;
            case -5:
            case 20:
                return 1048576;
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -3:
                return 4;
            case -1:
            case 1:
                return 1;
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 64;
            case 51:
                return 128;
            case 52:
                return 256;
            case 53:
                return 512;
            case 54:
                return 1024;
            case 55:
                return 2048;
            case 56:
                return 4096;
            case 57:
                return 8192;
            case 35:
                return 32768;
            case 42:
                return 16384;
            default:
                return 0;
            case -4:
            case 5:
                return 8;
        }
    }

    private static void loadLevelData(int i) throws Exception {
        DataInputStream res = openResourceAt("/c.bin", i);
        // fileBuffer is sized to this entry's length. A short resource makes readFully throw,
        // which advanceLoad logs.
        int length = getOffsetLength(i);
        fileBuffer = new byte[length];
        res.readFully(fileBuffer, 0, length);
        res.close();
        Object b = null;
        System.gc();
    }

    public static void parseLevelTable() {
        // Entity table layout per entry: 2-byte length, a 4-byte field at +4, and four shorts at
        // +14, +16, +18 and +20. Example: an entry at offset 2 with length 30 puts the next one at
        // 38.
        entityCount = readBigEndian(fileBuffer, 0, 2, true);
        offsets = new int[entityCount];
        int offset = 2;
        levelRects = new short[entityCount * 4];
        flags2 = new int[entityCount];

        for (int i = 0; i < entityCount; i++) {
            offsets[i] = offset;
            // Only the low 16 bits of the 4-byte field survive the short cast, sign-extended.
            flags2[i] = (short) readBigEndian(fileBuffer, offset + 4, 4, true);
            levelRects[i * 4] = (short) readBigEndian(fileBuffer, offset + 10 + 3 + 1, 2, true);
            levelRects[i * 4 + 1] = (short) readBigEndian(fileBuffer, offset + 12 + 3 + 1, 2, true);
            levelRects[i * 4 + 2] = (short) readBigEndian(fileBuffer, offset + 14 + 3 + 1, 2, true);
            levelRects[i * 4 + 3] = (short) readBigEndian(fileBuffer, offset + 16 + 3 + 1, 2, true);
            // Each entry is preceded by its 2-byte length plus a 4-byte header
            offset = offset + 6 + readBigEndian(fileBuffer, offset, 2, true);
        }
        // The tile section starts directly after the last entity entry.
        parseTiles(offset);
        return;
    }

    public static byte readByte(byte[] buffer, int i) {
        return buffer[i];
    }

    public static byte[] copyBytes(byte[] src, int offset, byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return dst;
    }

    public static short readShort(byte[] buffer, int i) {
        // The high byte keeps its sign and the low byte is masked. Example: bytes 0xFF, 0x10 give
        // -240.
        return (short) ((buffer[i] << 8) + (buffer[i + 1] & 255));
    }

    public static void parseTiles(int i) {
        // Counts here are signed bytes, so only 0–127 work. On a count of zero the tile arrays
        // keep whatever an earlier call left in them.
        tileCount = readByte(fileBuffer, i);
        if (tileCount == 0) {
            return;
        }
        i++;
        cacheShorts = new short[tileCount];
        cacheBytes = new byte[tileCount];
        ids = new short[tileCount][];
        data = new byte[tileCount][][];

        for (int j = 0; j < tileCount; j++) {
            cacheShorts[j] = readShort(fileBuffer, i);
            i += 2;
            byte len = readByte(fileBuffer, i);
            i++;
            cacheBytes[j] = len;
            ids[j] = new short[len];
            data[j] = new byte[len][];

            for (int k = 0; k < len; k++) {
                ids[j][k] = readShort(fileBuffer, i);
                i += 2;
                byte blockCount = readByte(fileBuffer, i);
                i++;
                // Each block is 8 bytes, so a count of 3 copies 24 bytes.
                data[j][k] = new byte[blockCount * 8];
                copyBytes(fileBuffer, i, data[j][k]);
                i += data[j][k].length;
            }
        }

        return;
    }

    // Opens a packed resource and skips to the entry given by its offset table
    public static DataInputStream openResourceAt(String path, int i) throws Exception {
        // Layout: an unsigned-short count, then count 4-byte big-endian offsets, then data. Entry
        // 0 starts right after the table, and entry i starts at the offset stored in slot i-1.
        DataInputStream res = new DataInputStream(path.getClass().getResourceAsStream(path));
        indexCount = res.readUnsignedShort();
        indexData = new byte[indexCount * 4];
        res.readFully(indexData, 0, indexCount * 4);
        int j = 0;
        if (i > 0) {
            j = readBigEndian(indexData, (i - 1) * 4, 4, true);
        }
        res.skip(j);
        return res;
    }

    public static void loadStrings() {
        try {
            String res = "/s.bin";
            DataInputStream is = new DataInputStream(res.getClass().getResourceAsStream(res));

            int len = is.readUnsignedShort();
            strings = new String[len];
            for (int i = 0; i < len; i++) {
                strings[i] = is.readUTF();
            }
            is.close();
            Actor.loadStageData();
            return;
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    public static boolean isValidSlot(int i) {
        if (i >= 0 && i <= 5) {
            return true;
        }
        return false;
    }

    // Performs one step of level loading and returns the new phase
    public int advanceLoad() {
        try {
            // Each call performs one step and advances loadPhase. If a step throws before its
            // assignment, the phase stays put and the step is retried on the next call.
            if (loadPhase < 1) {
                if (hasFlags(8) || hasFlags(32)) {
                    currentStage = activeSlot;
                } else {
                    currentStage = activeLevel;
                }
                Actor.hidden = false;
                loadPhase = 1;
                if (hasFlags(1024)) {
                    // With flag 1024, slots and stage come from row animCount of
                    // GameData.levelTable, and animCount moves on by one per load.
                    activeSlot = GameData.levelTable[animCount][0];
                    activeLevel = GameData.levelTable[animCount][1];
                    currentStage = GameData.levelTable[animCount][2];
                    Actor.lockLevel = GameData.levelTable[animCount][3];
                    animCount++;
                    Actor.cmdCursor = 0;
                    Actor.hits = 0;
                    // Example: activeSlot 0 gives "/touxiang01.img", while slot 9 gives
                    // "/touxiang010.img".
                    avatarImageA = loadImage(new StringBuffer("/touxiang0").append(activeSlot + 1).append(".img").toString());
                    avatarImageB = loadImage(new StringBuffer("/touxiang0").append(activeLevel + 1).append(".img").toString());
                    extraImage = loadImage("/speakwait.img");
                }
            } else if (loadPhase < 2) {
                loadMenuFrames("/gamefont.bin");
                releaseResources(true);
                loadPhase = 2;
            } else if (loadPhase < 3) {
                loadBackground();
                loadPhase = 3;
            } else if (loadPhase < 3 + levels.length) {
                int i1 = loadPhase - 3;
                // isValidSlot accepts 0 to 5 inclusive.
                if (isValidSlot(i1)) {
                    loadLevel(i1, true);
                } else if (inStateTable(i1)) {
                    loadLevel(i1, true);
                } else if (isSpecialTile(i1)) {
                    loadLevel(i1, true);
                } else if (i1 == 17 || i1 == 15 || i1 == 18 || i1 == 20) {
                    loadLevel(i1, true);
                } else if (i1 == 23) {
                    loadLevel(i1, true);
                } else if (i1 == 42) {
                    loadLevel(i1, true);
                } else if (i1 == 14 && hasFlags(1)) {
                    loadLevel(i1, true);
                } else if (hasFlags(8) || hasFlags(32)) {
                    loadLevel(i1, false);
                } 
                else {
                    loadLevel(i1, false);
                }
                loadPhase++;
            } else if (loadPhase < 68) {
                if (activeSlot == activeLevel) {
                    currentScene = new DialogBox();
                    currentScene.setup(levelFileNames[activeSlot]);
                    currentScene.setup(1, 0);
                    currentScene.begin();
                }
                loadPhase = 68;
            } else if (loadPhase == 68) {
                loadImages2();
                loadPhase = 69;
            } else if (loadPhase == 69) {
                loadPhase = 70;
            } else if (loadPhase == 70) {
                loadPhase = 71;
            } else if (loadPhase == 71) {
                if (hasFlags(1024)) {
                    // With flag 1024, currentStage is used as the resource index directly.
                    // Otherwise it is mapped through GameData.stageIds.
                    loadLevelData(currentStage);
                } else {
                    loadLevelData(GameData.stageIds[currentStage]);
                }
                loadPhase = 72;
            } else if (loadPhase == 72) {
                loadPhase = 73;
            } else if (loadPhase == 73) {
                applyFlag(false);
                loadPhase = 80;
            } else if (loadPhase == 80) {
                loadMenuImages();
                loadPhase = 90;
            } else if (loadPhase == 90) {
                loadPhase++;
            } else if (loadPhase < 99) {
                loadPhase++;
            } else if (loadPhase == 99) {
                // This must follow phase 71, which fills fileBuffer with the stage data parsed
                // here.
                parseLevelTable();
                // frameIndex has one entry per entity read by parseLevelTable.
                frameIndex = new short[entityCount];
                resetLevel();
                loadPhase++;
            } else if (loadPhase == 100 && hud.isReady()) {
                Actor.resetLevel();
                layoutScreen();
                initSpriteData();
                initFinish();
                if (hasFlags(1)) {
                    background = loadImage("/helpTrainingBack.img");
                    helpState = 0;
                    initTraining();
                }
                if (dialogBoxImage == null) {
                    dialogBoxImage = loadImage("/duihuabox.img");
                }
                if (hasFlags(4)) {
                    // Stages pair up: 0–1 lock level 0, 2–3 lock level 1, and 4–5 lock level 2.
                    // Any other index leaves helpState and lockLevel as they were.
                    switch (stageIndex) {
                        default:
                            break;

                        case 0:
                            helpState = 0;
                            Actor.lockLevel = 0;
                            break;
                        case 1:
                            helpState = 0;
                            Actor.lockLevel = 0;
                            break;
                        case 2:
                            helpState = 0;
                            Actor.lockLevel = 1;
                            break;
                        case 3:
                            helpState = 0;
                            Actor.lockLevel = 1;
                            break;
                        case 4:
                            helpState = 0;
                            Actor.lockLevel = 2;
                            break;
                        case 5:
                            helpState = 0;
                            Actor.lockLevel = 2;
                            break;
                    }
                } else if (hasFlags(512)) {
                    helpState = 2;
                    Actor.lockLevel = 0;
                }
                if (hasFlags(128)) {
                    Actor.stats[4] = (short) Actor.defaultStats;
                    Actor.stats[5] = (short) Actor.defaultStats;
                }
                updateFrame();
                if (hasFlags(1)) {
                    playMusic(5 + activeLevel, -1);
                    setScene(107);
                } else if (hasFlags(4)) {
                    setScene(61);
                } else {
                    setScene(61);
                }
            }
            // Runs after every step, so memory freed by the step can be reclaimed before the next
            // one.
            System.gc();
        } catch (Exception exception) {
            logException("CGame LoadLevel", exception);
        }
        return loadPhase;
    }

    public static void loadFontData() {
        try {
            // Cleared first, so a failed read leaves null or a partly filled array rather than the
            // previous set. Each glyph is 18 bytes.
            fontFrames = (byte[][][]) null;
            String s = "/loadingfont.bin";
            DataInputStream datainputstream = new DataInputStream(s
                .getClass().getResourceAsStream(s));
            short word0 = datainputstream.readShort();
            fontFrames = new byte[word0][][];
            for (int j = 0; j < word0; j++) {
                byte byte0 = datainputstream.readByte();
                fontFrames[j] = new byte[byte0][18];
                for (int i = 0; i < byte0; i++) {
                    datainputstream.read(fontFrames[j][i], 0, 18);
                }
            }
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    public static void loadMenuFrames(String path) {
        try {
            // Cleared first, so a failed read leaves null or a partly filled array rather than the
            // previous set. Each glyph is 18 bytes.
            menuFrames = (byte[][][]) null;
            DataInputStream datainputstream = new DataInputStream(path
                .getClass().getResourceAsStream(path));
            short word0 = datainputstream.readShort();
            menuFrames = new byte[word0][][];
            for (int j = 0; j < word0; j++) {
                byte byte0 = datainputstream.readByte();
                menuFrames[j] = new byte[byte0][18];
                for (int i = 0; i < byte0; i++) {
                    datainputstream.read(menuFrames[j][i], 0, 18);
                }
            }
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    // Draws 12-pixel glyphs; align 0 wraps left-aligned lines, align 2 centers them. Returns the last line's y.
    public static int drawText(byte[][] text, Graphics graphics, int x, int y, int width, int align, int style) {
        if (align == 0) {
            int startX = x;
            for (int i = 0; i < text.length; i++) {
                drawGlyph(text[i], graphics, x, y, style);
                x += 12;
                // Wraps when the next glyph would cross width, and width -1 never wraps. Example:
                // width 48 fits 4 glyphs per line.
                if (x - startX + 12 > width && width != -1) {
                    y += 15;
                    x = startX;
                }
            }
            return y;
        }
        if (align == 2) {
            // Here x is the center. Width must be at least 12, or perLine is 0 and the division
            // throws.
            int perLine = width / 12;
            int fullLines = text.length / perLine;
            int rest = text.length % perLine;
            int line = 0;
            int left = x - (width >> 1);
            for (int i = 0; i < fullLines; i++) {
                int drawX = left;
                for (int j = 0; j < perLine; j++) {
                    drawGlyph(text[j + line * perLine], graphics, drawX, y, style);
                    drawX += 12;
                }
                y += 15;
                line++;
            }
            if (rest != 0) {
                // The leftover glyphs are centered on their own. Example: width 120 and 23 glyphs
                // give two full lines of 10, then 3 glyphs starting at x - 18.
                int drawX = x - (12 * rest >> 1);
                for (int i = text.length - rest; i < text.length; i++) {
                    drawGlyph(text[i], graphics, drawX, y, style);
                    drawX += 12;
                }
                return y;
            }
            return y;
        }
        // Any align other than 0 or 2 draws nothing and returns y unchanged.
        return y;
    }

    // Same as drawText, with a given line height
    public static int drawTextSpaced(byte[][] text, Graphics graphics, int x, int y, int width, int lineHeight, int align, int style) {
        if (align == 0) {
            int startX = x;
            for (int i = 0; i < text.length; i++) {
                drawGlyph(text[i], graphics, x, y, style);
                x += 12;
                if (x - startX + 12 > width && width != -1) {
                    y += lineHeight;
                    x = startX;
                }
            }
            return y;
        }
        if (align == 2) {
            // Same rules as drawText: x is the center and width must be at least 12.
            int perLine = width / 12;
            int fullLines = text.length / perLine;
            int rest = text.length % perLine;
            int line = 0;
            int left = x - (width >> 1);
            for (int i = 0; i < fullLines; i++) {
                int drawX = left;
                for (int j = 0; j < perLine; j++) {
                    drawGlyph(text[j + line * perLine], graphics, drawX, y, style);
                    drawX += 12;
                }
                y += lineHeight;
                line++;
            }
            if (rest != 0) {
                int drawX = x - (12 * rest >> 1);
                for (int i = text.length - rest; i < text.length; i++) {
                    drawGlyph(text[i], graphics, drawX, y, style);
                    drawX += 12;
                }
                return y;
            }
            return y;
        }
        return y;
    }
}
