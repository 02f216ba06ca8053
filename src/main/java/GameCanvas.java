/*
 * Runs the game on one thread: run() calls repaint about every 80 ms, and paint then draws and
 * updates whatever screen gameStatus names. Only setScene changes gameStatus; menus usually reach
 * it through setNextState, which starts a fade-out that checkTransition finishes. Each key change
 * is queued in a six-slot ring as a full key snapshot, and updateKeyEdges takes one snapshot per
 * frame to find new presses and releases. Actors come from a fixed pool of 200 slots kept on
 * linked free and used lists. Level data, strings and glyph bitmaps are read from packed
 * big-endian resource files.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main game canvas and state holder: a Canvas that also implements Runnable and runs the frame
 * loop. Its paint method is a per-frame state machine on gameStatus: every screen, menu and
 * loading sequence is one case of its switch. It updates and draws the fighters and other actors,
 * plays the scripted cutscenes, and draws the fight HUD, round results and black wipe transitions.
 * Key input arrives through keyPressed/keyReleased, is queued, and is turned into per-frame edges.
 * Level loading runs one step per call so frames can run between steps.
 * Nearly all game state is static, so it is shared by every instance, and the static setScene and
 * resetSceneState work without one.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Created by the constructor. run() ticks it alone until IntroScreen.finished is set, and
	 * paint calls its update before anything else, so a close request it raises is seen at the
	 * start of every frame.
	 */
	public static IntroScreen introScreen = null;
	/**
	 * Totals that state 91 turns into star ratings. showRoundResult adds to them after each round
	 * player 1 wins. Loading step 18 of state 81 and resetScores set them back to 0.
	 */
	public static int streakSum;
	public static int timeSum;
	public static int healthSum;
	/**
	 * Backdrop image that advanceLoad loads only for training (flag 1); releaseImages drops it.
	 */
	public static Image background;
	public Image menuArrowImage;
	/**
	 * These are the masks keyToMask returns for key codes 49, 51, 55 and 57, the digit keys 1, 3,
	 * 7 and 9.
	 */
	public final int[] keyMasks = {32, 128, 2048, 8192};
	public static byte[][] dataBlocks = new byte[1][];
	public static boolean cutsceneActive;
	public static final String[] backgroundPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
			"/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
	public static final byte[] levelTypes;
	/**
	 * Animation file for each image id. The position is the id that animations, loadAnimation,
	 * isPropImage and isSkillImage use, and ids 0 to 5 are the six hero sheets that isHeroImage
	 * accepts.
	 */
	public static final String[] imageNames;
	/**
	 * Image ids of the five prop sheets. isPropImage scans this array, and its length becomes
	 * propTypeCount, the number of equal columns that loadHudImages cuts the prop icon sheet into.
	 */
	public static final byte[] propImageIds;
	/**
	 * One row per hero 0 to 4. Each row pairs that hero's skill sheet (ids 6 to 10) with id 16.
	 * Hero 5 has no row.
	 */
	public static final byte[][] heroSkillImageIds;
	/**
	 * One more than the number of image names, so the animation cache has a slot past the last
	 * named id.
	 */
	public static final int animationCount;
	/**
	 * Animation cache indexed by image id. loadAnimation fills a slot only while it is null, and
	 * releaseResources(true) clears every slot.
	 */
	public static Animation[] animations;
	/**
	 * Extra copy of a hero sheet. advanceLoad builds it only when both players use the same hero.
	 */
	public static Animation mirrorSheet;
	/**
	 * Sprite definitions indexed by sprite id, read from /a.bin by loadResources. Several ids can
	 * hold the same ActorDef object, so setting animation through one of them changes it for every
	 * id that shares the object.
	 */
	public static ActorDef[] sprites;
	/**
	 * Bytes of one entry of /c.bin, read by loadLevelData. parseLevelTable takes the spawn records
	 * and cutscenes from it, and releaseResources(true) drops it.
	 */
	public static byte[] fileBuffer;
	/**
	 * Start of each spawn record within fileBuffer, as recorded by parseLevelTable.
	 */
	public static int[] offsets;
	/** Spawn rectangles, four shorts per spawn point. */
	public static short[] spawnRects;
	/**
	 * Number of sprite definitions, read from the first two bytes of /a.bin.
	 */
	public static int spriteCount;
	/**
	 * The 200 Actor objects of the pool. initActorPool creates them once and they are then reused.
	 * A slot number indexes this array and the link arrays below.
	 */
	public static Actor[] actors;
	/**
	 * Forward link of each slot. A slot sits either on the used list, which starts at firstActor,
	 * or on the free list, which starts at freeHead. -1 ends either list.
	 */
	public static short[] nextActor;
	/**
	 * Backward link of each slot in the same two lists; -1 marks the head of a list.
	 */
	public static short[] prevSlot;
	/**
	 * Head of the used list. allocate pushes each new actor here, so the list runs from newest to
	 * oldest. It is -1 when no actor is live.
	 */
	public static int firstActor;
	/**
	 * Head of the free list. It is -1 when all 200 slots are in use, and allocate then returns
	 * null.
	 */
	public static int freeHead;
	/**
	 * Links of the depth-sorted draw list. drawLevel rebuilds it from the used list every frame.
	 */
	public static short[] drawNext;
	/**
	 * Walk cursor shared by updateLevel and drawLevel. updateLevel stores the next slot here
	 * before it updates an actor, so the walk goes on even if that actor frees its own slot.
	 */
	public static int currentActor;
	/**
	 * Current negative id of each slot. A dynamic actor's id works only while it still equals this
	 * value.
	 */
	public static int[] dynamicIds;
	/**
	 * Number of slots on the used list; allocate adds one and free takes one away.
	 */
	public static int usedCount;
	public static int playerLives;
	public static boolean needsInit;
	/**
	 * Set to true by resetLevel and releaseResources.
	 */
	public static boolean levelLoaded;
	public static int cutsceneCount;
	public static int nextGameState;
	/**
	 * Length of each cutscene in frames, compared with cutsceneFrame by updateLevel.
	 */
	public static short[] cutsceneLengths;
	/**
	 * Number of actors each cutscene scripts.
	 */
	public static byte[] cutsceneActorCounts;
	/**
	 * Table ids of each cutscene's actors; getActor resolves them and creates an actor that does
	 * not exist yet.
	 */
	public static short[][] cutsceneActorIds;
	/**
	 * Eight-byte keyframes per cutscene and actor. skipCutscene reads byte 1 as the animation,
	 * bytes 3-4 and 5-6 as big-endian x and y, and byte 7 as flags, where bit 1 means facing left
	 * and bit 4 removes the actor.
	 */
	public static byte[][][] cutsceneKeyframes;
	/**
	 * Index of the running cutscene, or -1 for none. While it is set and cutsceneFrame is
	 * negative, the next updateLevel calls beginCutscene.
	 */
	public static int currentCutscene;
	/**
	 * Frame within the running cutscene. It is -1 until beginCutscene sets it to 1.
	 */
	public static int cutsceneFrame;
	/**
	 * Grows by 3 with each cutscene frame, so it stays three times cutsceneFrame: frame 4 has time
	 * 12.
	 */
	public static int cutsceneTime;
	/**
	 * Spawn point whose actor endCutscene frees, or -1 for none.
	 */
	public static int cutsceneSpawn;
	/**
	 * Actor whose flags beginCutscene reads. It must be set before a cutscene begins.
	 */
	public static Actor cutsceneActor;
	public static boolean cutscenePlaying;
	/**
	 * Scroll locks, speeds and bounds. resetScrollBounds sets the locks to -1, the speeds to 0 and
	 * the bounds to 0 .. Integer.MAX_VALUE.
	 */
	public static int scrollLockX;
	public static int scrollLockY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	public static int scrollMinX;
	public static int scrollMaxX;
	public static int scrollMinY;
	public static int scrollMaxY;
	/**
	 * Left edge of the 240-pixel view in level pixels. Actor positions are 8.8 fixed point, so an
	 * actor placed at the screen centre gets x (cameraX + 120) << 8.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * View rectangle of four shorts. updateLevel tests it against each spawn rectangle with
	 * GameData.intersects, and resetLevel and releaseResources set it to zeros.
	 */
	public static short[] viewRect;
	public static boolean cameraMoving;
	public static boolean touchLocked;
	/**
	 * Number of spawn records read by parseLevelTable. spawnFlags, offsets and spawnActors hold
	 * this many entries, and spawnRects holds four per record.
	 */
	public static int spawnCount;
	/**
	 * Flag word of each spawn point. 0x10 spawns without being in view; 4 and 0x400 stop automatic
	 * spawning; 8 stops an unforced allocate. endCutscene sets 0x40 when it frees the spawn's
	 * actor, and skipCutscene sets 0x400 when it removes one.
	 */
	public static int[] spawnFlags;
	public static short[] spriteIndex;
	public static String[] textLines;
	/**
	 * Stage that picks the background, the level entry and the animation stage bit. advanceLoad
	 * sets it from the hero choices or, in story mode, from the story table.
	 */
	public static int currentStage;
	public static boolean showMessage;
	public static int currentScreen;
	/** Actor index for each spawn point, or -1 while not spawned. */
	public static short[] spawnActors;
	public static long[] flagMasks;
	public static short[] defaultStats;
	public static short[] yTable;
	/**
	 * Frames since the last resetLevel; each updateLevel call adds one.
	 */
	public static int levelTicks;
	/**
	 * Spawn point that updateLevel allocates even when it is out of view, unless its flag 0x400 is
	 * set; -1 for none.
	 */
	public static int forcedSpawn;
	public static int comboCount;
	/**
	 * Cleared by resetLevel and releaseResources.
	 */
	public static boolean levelFinished;
	/**
	 * Player 1 start x in level pixels, 60 pixels in from the left edge of the centred view;
	 * spawnPlayers sets it.
	 */
	public static int player1X;
	public static int maxCombo;
	public static int hitCount;
	public int player1Y;
	public static int player2X;
	public int player2Y;
	/**
	 * advanceLoad sets it to 0 for training and arcade and to 2 for flag 512.
	 */
	public static int helpState;
	public static int pressY;
	public Image backgroundImage;
	public static int backgroundWidth;
	public static int backgroundHeight;
	public Image farLayerImage;
	public Image midLayerImage;
	/**
	 * Lets state 104 rebuild the next fight only once. The first frame after the wipe has finished
	 * rebuilds and clears it, and any frame where the wipe is still running sets it back to true.
	 */
	public boolean firstRun = true;
	/**
	 * When false, playMusic returns at once and no track starts.
	 */
	public static boolean musicEnabled;
	/**
	 * Set by quitGame. run() finishes the current frame, leaves its loop and calls exit().
	 */
	public static boolean quitRequested;
	/**
	 * Start time of the current frame in run(), used to hold each frame to at least 80 ms.
	 */
	public static long frameStartTime;
	public static boolean running;
	/**
	 * Set by hideNotify. While it is set, paint draws only the pause prompt, and a new '#' press
	 * (mask 32768) resumes the music and clears it.
	 */
	public static boolean pausedFlag;
	/**
	 * Row cursor of the debug hero screen, state -1000: true edits firstHero, false edits
	 * secondHero.
	 */
	public boolean firstRowSelected = true;
	public Image barFillImage;
	public Image barBackImage;
	/**
	 * Width of the health bar image. paintHud scales both health bars to it, and initSpriteData
	 * copies it into hpBarBounds[1].
	 */
	public int barBackWidth;
	public Image leftGaugeImage;
	/**
	 * Width of the power gauge image; paintHud scales stats[6] and stats[7] to it.
	 */
	public int gaugeWidth;
	/**
	 * Digit strips for the stock counters: index 0 normal, index 1 lit. paintHud uses the lit
	 * strip for one frame when the side's lightOn entry is set and then clears the entry.
	 */
	public static Image[] lightImages;
	public static Image digitImage;
	public static Image timerDigitImage;
	public Image counterImage;
	public static Image menuImage;
	public Image rightGaugeImage;
	/**
	 * Left gauge fill shown so far. It rises by one pixel per HUD frame toward the real fill.
	 */
	public static int shownLeftFill;
	public static int iconY;
	public Image cellImage;
	/**
	 * Number of prop types, equal to propImageIds.length (5). loadHudImages divides the icon sheet
	 * width by it.
	 */
	public static byte propTypeCount;
	/**
	 * Size of one prop icon cell. paintHud cuts cell n starting at x n * cellWidth.
	 */
	public static short cellWidth;
	public static short cellHeight;
	public Image stripImage;
	/**
	 * Width of one of the six hero cells of the win-mark image; paintHud picks cell firstHero or
	 * cell secondHero.
	 */
	public static int stripCellWidth;
	public static int propBarX;
	public static int propBarY;
	public static int propSlotSize;
	public static short[][] buttonPositions;
	/**
	 * True only while paintHud runs.
	 */
	public static boolean drawing;
	/**
	 * Hero of player 1, 0 to 5; the debug screen and the selection screens write it.
	 */
	public static int firstHero;
	/**
	 * Hero of player 2. It also chooses the level track (5 + secondHero), and outside flags 8 and
	 * 32 advanceLoad uses it as the stage. The debug keys for flags 8 and 32 set it to -1, and the
	 * stage then comes from firstHero.
	 */
	public static int secondHero;
	/**
	 * Left x and width of the health bar, set by initSpriteData.
	 */
	public static short[] hpBarBounds;
	public static int heroCursor;
	public static int heroSelectState;
	public static boolean frameDrawn;
	/**
	 * One entry per side. When set, paintHud draws that side's stock once with the lit strip and
	 * clears the entry.
	 */
	public static boolean[] lightOn;
	public static int waitTimer;
	/**
	 * Side that took the last counted hit: 0 for none, 1 for player 1, 2 for player 2. It starts
	 * at 64, so a recordHit before the first endRound only sets the side and counts no hit.
	 */
	public static int streakSide;
	public static final short[] slotWidths;
	public static final short[] slotOffsets;
	/**
	 * Frame of sprite 17 drawn after the combo count; endRound and drawCounter set it to 2.
	 */
	public static int comboLabelFrame;
	/**
	 * Combo count that drawCounter last drew. endRound turns it into the streak bonus and clears
	 * it.
	 */
	public static int lastCount;
	/**
	 * Longest streak of hits on player 2 seen so far; state 76 shows it.
	 */
	public static int bestStreak;
	/**
	 * Sum of round bonuses shown in state 76. State 65 adds the streak, time and health bonus when
	 * player 1 reaches two wins in arcade or story mode.
	 */
	public static int totalBonus;
	public static int streakBonus;
	public static int timeBonus;
	public static int healthBonus;
	/**
	 * Remaining time in modes 8 and 32. tickCountdown copies it into the round timer as
	 * bonusSeconds * 12.
	 */
	public static int bonusSeconds;
	public static int spawnIndex;
	/**
	 * While true, isKeyHeld, isKeyPressed and isKeyReleased report nothing and the countdown
	 * stops. tickCountdown sets it at time-out, and beginAnimation sets it for segment playback.
	 */
	public static boolean idle;
	/**
	 * Outcome read by showRoundResult: 0 player 1 wins, 1 player 2 wins, 2 draw. Values 3 and 4
	 * are the player 1 win and knock-out of modes 8 and 32, which checkFinish turns into scenes 92
	 * and 93.
	 */
	public static int roundResult;
	/**
	 * One flag per side. When both are set and no segment is playing, updateRound ends the round.
	 */
	public static boolean[] readyFlags;
	/**
	 * Colour that clearFade paints over the level; advanceSegment sets it from segmentColors.
	 */
	public static int fadeR;
	public static int fadeG;
	public static int fadeB;
	public static boolean fading;
	/**
	 * True while segments play; advanceSegment clears it after the last row.
	 */
	public static boolean animating;
	/**
	 * Fade script. Row i holds the steps per pass and the number of passes, and segmentColors row
	 * i holds the red, green and blue of that row. Both start empty.
	 */
	public static short[][] segments;
	public static short[][] segmentColors;
	public static int segmentIndex;
	public static int segmentStep;
	public static int segmentTime;
	public static boolean stepDone;
	/**
	 * X where the last drawNumber call stopped. drawCounter and drawProgressBar draw the next
	 * piece there.
	 */
	public static int drawEndX;
	/**
	 * Height of each black band of the round shutter. 160 closes the screen and 0 opens it, and
	 * checkFinish grows it to 320 before it acts.
	 */
	public static int shutterHeight;
	/**
	 * Set when time runs out with equal health. It keeps checkFinish from counting the round in
	 * stats[10], and state 62 clears it when it shows the next round word.
	 */
	public static boolean timeoutDraw;
	/**
	 * One flag per side, replaced by initRoundStart. States 62 and 63 wait until both are set.
	 */
	public static boolean[] entryDone;
	/**
	 * Height of each black band of the wipe. updateWipe moves it by wipeSpeed toward 0 in mode 0
	 * or toward wipeLimit in mode 1, and mode -1 means finished.
	 */
	public static int wipeHeight;
	public static int wipeSpeed;
	public static int wipeLimit;
	public static int wipeMode;
	/**
	 * Stocks that checkFinish puts back into stats[4] and stats[5] when it builds the next round.
	 */
	public static short leftStock;
	public static short rightStock;
	/**
	 * Set to true only while checkFinish rebuilds a round in story mode (flag 32768).
	 */
	public static boolean lockedEnd;
	/**
	 * Arcade progress, 0 to 4. updateMatchResults goes to the results at 4 and otherwise takes the
	 * next opponent from randomPicks[stageIndex]. In arcade mode advanceLoad also picks the CPU
	 * level from it.
	 */
	public static int stageIndex;
	/**
	 * Opponent order: six hero ids filled in by the selection screens. randomPicks[0] is the first
	 * opponent.
	 */
	public static int[] randomPicks;
	public static boolean levelUp;
	public static int experience;
	public static Actor target;
	public static int targetId;
	public static short[][] tileRows;
	public static int pathIndex;
	public static final short[] laneX;
	public static final short[] laneY;
	/**
	 * Step of advanceLoad, 0 to 100; state 9 shows it as the loading percentage.
	 */
	public static int loadPhase;
	/**
	 * Current state. Only setScene assigns it, and the switch in paint draws and updates the
	 * matching screen each frame.
	 */
	public static int gameStatus;
	/**
	 * Frames since the last setScene, counted at the end of paint. The splash screens time
	 * themselves with it.
	 */
	public static int tickCounter;
	/**
	 * State before the last setScene, stored as a byte. 70 and 80 fit, but a state outside
	 * -128..127 such as -1000 is kept as 24.
	 */
	public static byte previousScene;
	/**
	 * Graphics of the first paint call. It is kept and used for all drawing, including by the
	 * static helpers, so nothing can draw before the first paint.
	 */
	public static Graphics screenGraphics;
	public static int shakeX;
	public static int shakeY;
	/**
	 * Starts at -99, which is no state, so the first frame counts as a change of state.
	 */
	public int lastGameStatus = -99;
	public final int valueLimit;
	/**
	 * Frames spent in state 65; after 60 of them the round result moves on.
	 */
	public static int roundEndTicks;
	/**
	 * State that the pause menu 11 and the link pause screen 78 go back to.
	 */
	public static int returnScreen;
	public static byte phaseIdle;
	public static byte phaseStart;
	public static byte phaseRun;
	public static byte phaseHit;
	public static byte phaseWin;
	public static byte phaseLose;
	public static int phaseMenu;
	public static int phasePause;
	public static int phaseHelp;
	public static int phaseAbout;
	public static int phaseExit;
	public static int phaseReturn;
	public static boolean dialogOpen;
	public static Animation[] effectAnimations;
	public static Image[] heroFaceImages;
	public static int dialogIndex;
	public static String dialogText;
	/**
	 * MIDP Font.getFont(face, style, size) with system face, plain style and small size.
	 */
	public static final Font smallFont;
	/**
	 * System face, bold style, large size.
	 */
	public static final Font largeFont;
	public static short[] textOffsets;
	public static boolean[] textFlags;
	public static boolean textVisible;
	public static byte[] heroStars;
	public static String[] rankNames;
	public static String[] scoreLines;
	public static String inputText;
	public static String defaultInput;
	public static String[] promptTexts;
	/**
	 * Keys of the second player. addPressedKeys, addHeldKeys and addReleasedKeys set them; the key
	 * tests read them for any actor other than player 1, and clearKeys empties them.
	 */
	public static int pressedKeys;
	public static int heldKeys;
	public static int releasedKeys;
	/**
	 * Key state of the previous frame, used to find edges.
	 */
	public static int previousKeys;
	/**
	 * Keys that went down this frame; isNewKey and anyKeyNew test it.
	 */
	public static int newKeys;
	/**
	 * Keys that went up this frame.
	 */
	public static int newReleasedKeys;
	/**
	 * Keys pressed again within three frames of the last press of the same keys. It is set for one
	 * frame and serves as player 1's held keys.
	 */
	public static int repeatKeys;
	/**
	 * Keys of the last first press, waiting for a repeat; cleared once a repeat is seen.
	 */
	public static int lastKeyEdge;
	/**
	 * Frames since lastKeyEdge was set.
	 */
	public static int ticksSinceEdge;
	/**
	 * Keys held now, as kept by keyPressed and keyReleased. Each change is queued as a full
	 * snapshot.
	 */
	public static int keyState;
	// Ring buffer of six queued key states
	private static int[] keyQueue;
	/**
	 * Next slot of keyQueue to write.
	 */
	private static int queueHead;
	/**
	 * Next slot to read; the queue is empty when it equals queueHead.
	 */
	private static int queueTail;
	/**
	 * Touch rectangles as x, y, width, height. Regions 0 and 1 are the soft keys, 2 to 6 the fight
	 * buttons, and 7 the menu area of state 7.
	 */
	private static final int[][] touchRegions;
	/**
	 * Fight button last touched, 0 to 4, set by pointerPressed; -1 at start.
	 */
	public int touchRegion;
	public static byte[] frameCounts;
	/**
	 * Index table of the file last opened by openResourceAt: one 4-byte big-endian end offset per
	 * entry.
	 */
	public static byte[] indexData;
	public static int indexCount;
	/**
	 * Strings from /s.bin; strings[391] is parsed as itemCount.
	 */
	public static String[] strings;
	/**
	 * Kind byte of each sprite from /a.bin. A set high bit means the sprite shares the definition
	 * at index kind & 127.
	 */
	public static byte[] resourceKinds;
	public static Image avatarImageA;
	public static Image avatarImageB;
	/**
	 * Text bitmaps as [text][glyph][18 bytes], each glyph a 12 by 12 bit image. loadMenuFrames
	 * fills it from /menufont.bin or /gamefont.bin.
	 */
	public static byte[][][] menuFrames;
	/**
	 * Same layout as menuFrames, read from /loadingfont.bin by loadFontData.
	 */
	public static byte[][][] fontFrames;
	public static int loadedMap;
	public static int loadedTiles;
	/**
	 * Stream over /a.bin, open from loadResources step 5 to step 15.
	 */
	public static DataInputStream input;
	public Image lowerMenuImage;
	public Image menuBackground;
	public short posX0;
	public short posY0;
	public short posX1;
	public short posY1;
	public final byte dialogLines;
	public Image barImage;
	public Actor heroActor;
	public Actor secondActor;
	/**
	 * Six hero preview actors on sprites 36 to 41, created at loading step 37 and indexed by hero
	 * id.
	 */
	public static Actor[] actorList;
	/**
	 * Names listed by state 59; setScene(59) measures each of them into itemWidths.
	 */
	public static Vector itemNames;
	/**
	 * Pixel width of each name plus 5.
	 */
	public static int[] itemWidths;
	/**
	 * Marquee offset of each name; a positive value moves its text left.
	 */
	public static int[] nameScrollX;
	/**
	 * Row cursor of state 86, 0 to 2.
	 */
	public static byte linkOptionRow;
	/**
	 * Toggles of state 86. Rows 0, 1 and 2 add flags 128, 256 and 64 when the screen is confirmed.
	 */
	public static boolean[] linkOptionOn;
	/**
	 * Transition flags read by checkTransition and isIdle: isFading during a fade-in, isWaiting
	 * for one frame after it, and fadingOut during a fade-out that ends in setScene(pendingScene).
	 */
	public static boolean isFading;
	public static boolean isWaiting;
	public static boolean fadingOut;
	/**
	 * State that setNextState switches to when its fade-out ends.
	 */
	public static int pendingScene;
	/**
	 * Cursor of the pause menu, 0 to 3.
	 */
	public static int itemIndex;
	public Image commandImage;
	public Image commandBack;
	public byte commandWidth;
	public byte commandHeight;
	public static Image propsCommandImage;
	public static Image num01Image;
	public Image slotImage;
	public byte voiceCellWidth;
	public byte voiceCellHeight;
	/**
	 * Cursor shared by states 13, 67 and 71.
	 */
	public static byte choiceIndex;
	/**
	 * Row cursor of state 73, 0 to 2.
	 */
	public byte linkMenuRow;
	public byte subState;
	public Image userIconImage;
	public int userIconWidth;
	public int userIconHeight;
	public Image heroNameImage;
	public Image paiziImage;
	public static Image popup;
	/**
	 * Set by the choice panels: false from state 13, true from state 71.
	 */
	public boolean isBusy;
	/**
	 * Brightness of each slot. drawScene moves it by 6 toward 20 for the selected slots and toward
	 * 0 for the rest.
	 */
	public static byte[] fadeLevels;
	/**
	 * Visibility of each slot during the confirm blink; drawScene hides a slot on even blink
	 * ticks.
	 */
	public static boolean[] heroSlotShown;
	public static boolean[] opponentSlotShown;
	/**
	 * Set for a slot when the blink on it ends.
	 */
	public static boolean[] heroSlotPicked;
	public static boolean[] opponentSlotPicked;
	/**
	 * Blink countdown after the player confirms. A start of 8 gives four hidden and four shown
	 * frames.
	 */
	public static byte heroBlinkTicks;
	public static byte opponentBlinkTicks;
	/**
	 * Countdown of the random opponent roulette. drawScene sets it to 20 when the command it was
	 * given does not change state at once.
	 */
	public static byte rouletteTicks;
	public final byte selectMax;
	/**
	 * Selected slot, 0 to 5, wrapping both ways.
	 */
	public static byte heroIndex;
	/**
	 * Opponent slot, or -1 for none.
	 */
	public static byte opponentIndex;
	/**
	 * Set when the hero is confirmed; selection keys are ignored until drawScene clears it.
	 */
	public static boolean heroChosen;
	/**
	 * Frames after the chosen hero's animation finished; drawActorAt leaves once it passes 20.
	 */
	public static int choiceTicks;
	public static int clearScore;
	public static byte clearStep;
	public static byte clearDelay;
	public static boolean bonusShown;
	public static boolean bonusActive;
	public static byte bonusMultiplier;
	public static boolean feverMode;
	public static byte feverLevel;
	public static boolean feverReady;
	public static boolean feverEnding;
	public static boolean feverShown;
	public static byte feverFrame;
	public static boolean flashActive;
	/**
	 * Frames of screen shake left; paint moves the origin by a fixed pattern for each value.
	 */
	public static int screenShakeTicks;
	/**
	 * Counts down by one per frame while positive; -1 means off.
	 */
	public static int flashColor;
	public static byte flashStep;
	public static int[][] flashRects;
	/**
	 * Shake of the menu slide. checkTransition moves slideProgress by one pixel per tick while it
	 * is positive, and state 99 counts its intro only when it is 0.
	 */
	public static int panelShakeTicks;
	public static int bombY;
	public static int bombTimer;
	public static int bombRadius;
	/**
	 * When set, the next list frame draws the list off screen only to measure scrollLimit.
	 */
	public static boolean remeasureList;
	/**
	 * Bottom y the list reached when last measured.
	 */
	public static int scrollLimit;
	/**
	 * Set to -listWidth by state 68.
	 */
	public static int xCount;
	/**
	 * Absolute index of the highlighted name in state 59.
	 */
	public static int nameIndex;
	public static int namePage;
	public static int nameRow;
	/**
	 * Row of the main menu, 0 to 5, wrapping both ways.
	 */
	public static int mainMenuIndex;
	/**
	 * Shows the quit confirmation in states 7 and 11. Keys are cleared while it is handled, so the
	 * menu below does not react in the same frame.
	 */
	public static boolean quitConfirmShown;
	/**
	 * Help page, 0 or 1.
	 */
	public static int helpPage;
	/**
	 * Scroll of the about and help lists in pixels, moved in 15-pixel steps.
	 */
	public static int scrollPos;
	/**
	 * Set in state 66 when the player may not continue; it shows the retry prompt.
	 */
	public static boolean continuePromptShown;
	/**
	 * Step counter of the loading states 81, 90, 92, 93, 96 and 101; it stops at 100.
	 */
	public static int loadStage;
	/**
	 * Count parsed from strings[391]. itemSelected is a random index below it, drawn only when
	 * there are at least two.
	 */
	public static int itemCount;
	public static int itemSelected;
	/**
	 * Cursor delay. paint counts it down to 0 each frame, and a cursor move that does not wrap
	 * reloads it from moveTicksStart (5).
	 */
	public static int moveTicks;
	public static int moveTicksStart;
	/**
	 * Set to -174 when state 91 is entered.
	 */
	public static int butterflyX;
	/**
	 * Half-height of the opening left by state 99's closing bars, from 160 down to 0.
	 */
	public static int fadeOffset;
	/**
	 * Idle frames left in state 99 before play starts.
	 */
	public static int introTicks;
	/**
	 * Scroll page of the lists, from 0 up to the page count.
	 */
	public static byte scrollStep;
	public static Image overWinImage;
	public Image pingfenImage;
	public Image pingfenxxImage;
	public Image pingfenziImage;
	public Actor scoreActor;
	public Image titleImage;
	/**
	 * Size of the image tinted in state 98. Loading step 20 sets it from the title image, and step
	 * 60 (70 in state 90) sets it again from the title menu image.
	 */
	public static int tintWidth;
	public static int tintHeight;
	public Image titleMenuImage;
	public Image title01Image;
	public Image title02Image;
	public Image logoImage;
	public final int panelWidth;
	/**
	 * Slide of the two title pieces, 40 up to 240.
	 */
	public static int titleSlideX;
	public final int panelHeight;
	/**
	 * Slide of the logo, 1 up to 200. It starts growing only once titleSlideX has reached 240.
	 */
	public static int logoSlideY;
	/**
	 * Hero wheel actor; turnHeroWheel turns its pose between 0 and 11.
	 */
	public static Actor gearActor;
	public Image heroStageImage;
	public Image arrowImage;
	public Image[] spotlightImages;
	public Image chooseBarImage;
	public Image mainMenuTextImage;
	/**
	 * Size of one of the six text rows of the main menu image.
	 */
	public static int barSrcWidth;
	public static int barSrcHeight;
	public Image tintedImage;
	/**
	 * Frames spent in state 98, held at 100.
	 */
	public static int titleFrame;
	public static Image anyKeyImage;
	/**
	 * Blink phase of the any-key prompt: the prompt shows while the phase is 4 to 6, and the phase
	 * goes back to 0 after 6.
	 */
	public static byte glowPhase;
	public static Image promptImage;
	public Image eventBoxImage;
	public static Image speakWaitImage;
	public static boolean vibrateOn;
	/**
	 * Set to 55 when a menu becomes idle and to 0 when its cursor moves.
	 */
	public static short flashCount;
	/**
	 * Idle state of the menu this frame and last frame; flashCount is set only on the change to
	 * idle.
	 */
	public boolean isActiveNow;
	public boolean wasActive;
	public Image mainMenuBackImage;
	public final int[][] boardSlots;
	public final byte[] boardSlotTypes;
	public final int boardWidth;
	public final int boardHeight;
	/**
	 * Idle frames of the main menu since the last move.
	 */
	public static byte idleTicks;
	/**
	 * Clip widths used by drawChoiceText. choiceWidthIndex picks one, and the last one, the
	 * widest, is the width the clip is centred on.
	 */
	public final byte[] menuWidths;
	public final int pageWidth;
	public final int pageHeight;
	/**
	 * Index into menuWidths; setScene and resetAfterChoice set it to 0.
	 */
	public static byte choiceWidthIndex;
	public Image modeChooseImage;
	public Image itemImage;
	public Image iconImage;
	public Image aboutImage;
	public Image helpImage;
	public Image menuBackImage;
	public Image selectedStrImage;
	public Image normalStrImage;
	public Image selectedTextImage;
	public Image normalTextImage;
	/**
	 * Slide of the pause menu: 220 on entry, 40 less each frame, then 0.
	 */
	public static int menuScrollX;
	public final int menuItemX;
	public final int menuItemY;
	public final int menuItemWidth;
	public final int menuItemHeight;
	public final int menuItemGap;
	public final int menuItemCount;
	/**
	 * Nudge of the left and right arrows after a move, counting down by one per frame.
	 */
	public int leftArrowShift;
	public int rightArrowShift;
	public Image numberSheet;
	public Image loadingSheet;
	public Image duquImage;
	/**
	 * Loading animation. Its state decides when states 9, 81 and 101 move on.
	 */
	public MenuController loadingAnim;
	/**
	 * Second animation built from loadingAnim, drawn at the moving edge of the progress bar.
	 */
	public MenuController loadingAnimCopy;
	public Image jqBackImage;
	public Image baseImage;
	public Image[] storyImages;
	/**
	 * Scroll offset of the text box in 1/16 pixel units. drawStoryIntro and drawStoryEnding both use
	 * it and reset it to 0 at each page change.
	 */
	public static int textScroll;
	/**
	 * Story page. Pages 0 and 1 scroll text, and page 2 shows a picture briefly before the story
	 * loads.
	 */
	public static byte storyPage;
	/**
	 * Story progress. advanceLoad reads row levelNumber of GameData.levelTable and then adds one,
	 * so during a fight it is one past the row in use, which is why state 104 reads
	 * levelTable[levelNumber - 1].
	 */
	public static int levelNumber;
	/**
	 * Set by the story ending so the loading states 81, 92, 93 and 96 draw overWinImage. Step 100
	 * clears it when it leaves.
	 */
	public boolean showOverWin;
	public int blinkTimer;
	public static int[] heroExp;
	public static int heroSelectMode;
	public byte cursorMode;
	public byte actionMode;
	/**
	 * Menu slide. Panels are drawn slideDistance - slideProgress above their place, and
	 * checkTransition sets slideProgress to slideDistance during the fade-in, so they land at
	 * once.
	 */
	public static int slideDistance;
	/**
	 * Same scheme for the command bars at the bottom, which are drawn commandSlideDistance -
	 * commandSlideProgress lower.
	 */
	public static int commandSlideDistance;
	public static int commandSlideProgress;
	public static int slideProgress;
	public static int delayTicks;
	/**
	 * Layout copied by setScene from one 12-value row of GameData.layouts: the bar, card and list
	 * rectangles.
	 */
	public static int barLeftX;
	public static int barRightX;
	public static int barY;
	public static int barHeight;
	public static int cardX;
	public static int cardY;
	public static int cardWidth;
	public static int cardHeight;
	public static int listX;
	public static int listY;
	public static int listWidth;
	public static int listHeight;
	public static Image dialogBoxImage;
	/**
	 * Nudges of the header arrows, counting down to 0 in drawHeader.
	 */
	public byte headerLeftShift;
	public byte headerRightShift;
	public Image pageImage;
	public byte winFrame;
	public byte winStep;
	public byte winStars;
	public byte winDelay;
	public int[][] winRects;
	public int cursorIndex;
	private final int[][] lightningRects;
	private final int lightningCount;
	public Image musicLabelImage;
	public Image vibrationImage;
	public Image vibrationIconImage;
	public Image buttonImage;
	public Image optionArrowImage;
	public Image settingsImage;
	/**
	 * Whether the on/off row of the sound screen is shown.
	 */
	public static boolean onOffRowShown;
	/**
	 * Sound on or off, chosen in the sound screen and in the prompt of state 110.
	 */
	public static boolean soundOn;
	/**
	 * True when the volume row is the active row of the sound screen.
	 */
	public static boolean volumeRowSelected;
	/**
	 * Index of the playing track, or -1 for none.
	 */
	public static int currentMusic;
	private static Player musicPlayer;
	/**
	 * Track paths by index; playMusic adds ".mid". Tracks 5 to 10 are the level tracks chosen by 5
	 * + secondHero.
	 */
	public static String[] musicPaths;
	/**
	 * Volume, 0 to 5; setVolume multiplies it by 20.
	 */
	public static int musicVolume;
	private static String[] mimeTypes;
	private static String[] soundPaths;
	private static Player[] soundPlayers;
	public static byte currentSound;
	/**
	 * Lowered by one on each pass of run()'s wait loop and kept from going below 0.
	 */
	public static int inputCooldown;
	public static boolean soundBusy;

	static {
		byte[] types = new byte[10];
		types[3] = 2;
		types[4] = 1;
		types[5] = 1;
		types[6] = 1;
		types[7] = 2;
		types[9] = 2;
		levelTypes = types;
		imageNames = new String[]{"hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img",
				"hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img",
				"niao2.img", "hudie.img", "tongquetaidonghua.img", "anniu.img", "word.img", "light.img", "/Ui01.img",
				"/duihua.img", "/huaban.img", "lian.img", "shandian.img", "propsbing.img", "props_BOoTime.img",
				"niao002.img", "pubu.img", "shuitan.img", "back2hua.img", "songshu.img", "bg3guang.img", "bg3cao.img",
				"propsdian.img", "propsshi.img", "propszhadan.img", "propshp.img", "heroface.img", "hero01_select.img",
				"hero02_select.img", "hero03_select.img", "hero04_select.img", "hero05_select.img", "hero06_select.img",
				"tanhao.img", "dianshi.img", "pingfenzimu.img", "Asuka.img", "bg1yanjing.img", "bg1zhuzi.img",
				"Gourd.img", "shanhu.img"};
		propImageIds = new byte[]{22, 31, 32, 33, 34};
		heroSkillImageIds = new byte[][]{{6, 16}, {7, 16}, {8, 16}, {9, 16}, {10, 16}};
		animationCount = imageNames.length + 1;
		animations = new Animation[animationCount];
		playerLives = 2;
		needsInit = true;
		cutsceneCount = 0;
		viewRect = new short[4];
		cameraMoving = false;
		touchLocked = false;
		showMessage = false;
		currentScreen = 31;
		forcedSpawn = -1;
		comboCount = 0;
		levelFinished = false;
		player1X = 0;
		maxCombo = 4;
		helpState = 0;
		pressY = 0;
		musicEnabled = true;
		running = true;
		pausedFlag = false;
		lightImages = new Image[2];
		propTypeCount = (byte) propImageIds.length;
		propBarX = 56;
		propBarY = 184;
		propSlotSize = 22;
		buttonPositions = new short[][]{{36, 279}, {70, 298}, {121, 298}, {180, 298}, {208, 279}};
		firstHero = 0;
		secondHero = 1;
		// hpBarBounds, lightOn, readyFlags and entryDone each hold two entries, one per side.
		hpBarBounds = new short[2];
		heroCursor = 0;
		heroSelectState = 0;
		lightOn = new boolean[2];
		streakSide = 64;
		slotWidths = new short[]{48, 48, 48, 48};
		slotOffsets = new short[]{9, 21, 219, 207};
		readyFlags = new boolean[2];
		animating = false;
		segments = new short[0][];
		segmentColors = new short[0][];
		stepDone = false;
		timeoutDraw = false;
		entryDone = new boolean[2];
		wipeSpeed = 2;
		wipeLimit = 20;
		stageIndex = 0;
		randomPicks = new int[6];
		laneX = new short[]{20, 74, 166, 222};
		laneY = new short[]{60, 180};
		loadPhase = 0;
		tickCounter = 0;
		shakeX = 0;
		shakeY = 0;
		phaseIdle = 0;
		phaseStart = 1;
		phaseRun = 2;
		phaseHit = 3;
		phaseWin = 4;
		phaseLose = 5;
		phaseMenu = 6;
		phasePause = 7;
		phaseHelp = 8;
		phaseAbout = 9;
		phaseExit = 10;
		phaseReturn = 11;
		dialogOpen = false;
		effectAnimations = new Animation[3];
		heroFaceImages = new Image[6];
		dialogText = "";
		smallFont = Font.getFont(0, 0, 8);
		largeFont = Font.getFont(0, 1, 16);
		textOffsets = new short[300];
		textFlags = new boolean[300];
		textVisible = true;
		heroStars = new byte[6];
		rankNames = new String[5];
		scoreLines = new String[10];
		inputText = "           ";
		defaultInput = "1";
		promptTexts = new String[]{"\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u540e", "\u8fde\u63a5\u6210\u529f",
				"\u8fde\u63a5\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef",
				"\u786e\u5b9a\u9000\u51fa\u6e38\u620f\uff1f", " \u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
				"\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"};
		keyQueue = new int[6];
		int[][] regions = new int[8][];
		// Index 0 keeps its default 0, so the left soft key rectangle starts at x 0: 0, 291, 50 by
		// 30.
		int[] leftSoftKey = new int[4];
		leftSoftKey[1] = 291;
		leftSoftKey[2] = 50;
		leftSoftKey[3] = 30;
		regions[0] = leftSoftKey;
		// Right soft key: x 190 to 240 and y 291 to 321 on the 240 by 320 screen.
		regions[1] = new int[]{190, 291, 50, 30};
		regions[2] = new int[]{22, 264, 28, 28};
		regions[3] = new int[]{56, 282, 28, 28};
		regions[4] = new int[]{106, 282, 28, 28};
		regions[5] = new int[]{165, 282, 28, 28};
		regions[6] = new int[]{194, 260, 28, 28};
		// Region 7 is the menu area that state 7 turns into the select key (-5).
		regions[7] = new int[]{64, 270, 113, 44};
		touchRegions = regions;
		frameCounts = new byte[]{4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
		loadedMap = -1;
		loadedTiles = -1;
		linkOptionOn = new boolean[3];
		isFading = false;
		isWaiting = false;
		fadingOut = false;
		itemIndex = 0;
		choiceIndex = 0;
		fadeLevels = new byte[6];
		heroSlotShown = new boolean[6];
		opponentSlotShown = new boolean[6];
		heroSlotPicked = new boolean[6];
		opponentSlotPicked = new boolean[6];
		heroBlinkTicks = 0;
		opponentBlinkTicks = 0;
		rouletteTicks = 0;
		heroIndex = 0;
		opponentIndex = -1;
		heroChosen = false;
		choiceTicks = 0;
		clearScore = 0;
		clearStep = 0;
		clearDelay = 0;
		bonusShown = false;
		bonusActive = false;
		bonusMultiplier = 1;
		feverMode = false;
		feverLevel = 0;
		feverReady = false;
		feverEnding = false;
		feverShown = false;
		feverFrame = 0;
		flashActive = false;
		flashColor = -1;
		flashStep = 0;
		flashRects = null;
		panelShakeTicks = 0;
		bombY = 0;
		bombTimer = 0;
		bombRadius = 0;
		remeasureList = true;
		scrollLimit = 0;
		xCount = -50;
		nameIndex = 0;
		namePage = 0;
		nameRow = 0;
		mainMenuIndex = 0;
		quitConfirmShown = false;
		helpPage = 0;
		scrollPos = 0;
		loadStage = 0;
		itemCount = 0;
		itemSelected = 0;
		moveTicks = 0;
		moveTicksStart = 5;
		butterflyX = 0;
		fadeOffset = 0;
		introTicks = 0;
		scrollStep = 0;
		titleSlideX = 40;
		logoSlideY = 1;
		titleFrame = 0;
		glowPhase = 0;
		idleTicks = 0;
		choiceWidthIndex = 0;
		menuScrollX = 220;
		textScroll = 0;
		storyPage = 0;
		heroExp = new int[6];
		heroSelectMode = 1;
		onOffRowShown = true;
		soundOn = true;
		volumeRowSelected = true;
		currentMusic = -1;
		musicPlayer = null;
		musicPaths = new String[]{"/game_cg", "/game_menu", "/game_win", "/game_lost", "/heroselect", "/lv1", "/lv1", "/lv2",
				"/lv3", "/lv4", "/lv3"};
		musicVolume = 2;
		mimeTypes = new String[]{"audio/x-wav", "audio/mpeg"};
		soundPaths = new String[]{"/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav"};
		soundPlayers = null;
		currentSound = -1;
		inputCooldown = 0;
		soundBusy = false;
	}

	/**
	 * Linear scan of the five prop ids; true for 22, 31, 32, 33 or 34.
	 */
	public boolean isPropImage(final int imageId) {
		for (byte index = 0; index < propImageIds.length; index++) {
			if (propImageIds[index] == imageId) {
				return true;
			}
		}
		return false;
	}

	// Only the skill images of the two heroes in play count.
	public boolean isSkillImage(final int imageId) {
		// Image 16 is in every row, so it counts whenever either hero in play is 0 to 4; the skill
		// sheet of a hero not in play does not count.
		for (int hero = 0; hero < heroSkillImageIds.length; hero++) {
			if (firstHero == hero || secondHero == hero) {
				for (int index = 0; index < heroSkillImageIds[hero].length; index++) {
					if (heroSkillImageIds[hero][index] == imageId) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the 200 actors and the link arrays and then links every slot as free. It must run
	 * before allocate, free or resetActorPool; loading runs it at step 17 of state 96 and step 5
	 * of state 90.
	 */
	public static void initActorPool() {
		actors = new Actor[200];
		nextActor = new short[200];
		prevSlot = new short[200];
		drawNext = new short[200];
		dynamicIds = new int[200];
		for (int slot = 0; slot < 200; slot++) {
			actors[slot] = new Actor();
		}
		resetActorPool();
	}

	// Links every slot into the free list and clears the used list.
	private static void resetActorPool() {
		usedCount = 0;
		for (int slot = 0; slot < 200; slot++) {
			nextActor[slot] = (short) (slot + 1);
			prevSlot[slot] = (short) (slot - 1);
			// type is set to -1 before reset runs on the reused Actor.
			actors[slot].type = -1;
			actors[slot].reset();
			// Dynamic ids start at -slot - 256, so they are always negative and never collide with
			// non-negative table ids. Slot 0 gets -256 and slot 199 gets -455.
			dynamicIds[slot] = -slot - 256;
		}
		// Fix the list ends: slot 0 has no predecessor and slot 199 no successor. The free list is
		// the pool in slot order, so a fresh pool hands out slots 0, 1, 2 and so on.
		prevSlot[0] = -1;
		nextActor[199] = -1;
		firstActor = -1;
		freeHead = 0;
	}

	// Takes the first free slot and moves it to the head of the used list.
	public static Actor allocate(int id, final boolean force) {
		// An empty free list means all 200 slots are live: nothing is allocated and null comes
		// back.
		short slot = (short) freeHead;
		if (slot < 0) {
			return null;
		}
		// A table id (0 or more) is refused unless force is set when its spawn point already has
		// an actor or has flag 8. init runs only once that check passes, and if it returns false
		// the slot stays free. For example allocate(7, false) with spawnActors[7] at 12 returns
		// null, while allocate(7, true) makes a second actor and points spawnActors[7] at it.
		if (!(id >= 0 && !force && (spawnActors[id] >= 0 || checkFlag(id, 8))) && actors[slot].init(slot, id)) {
			if (id >= 0) {
				spawnActors[id] = slot;
			} else {
				// A negative id asks for a dynamic actor, which takes the slot's current dynamic
				// id; callers read the id back from the returned actor to find it again later.
				id = actors[slot].id = dynamicIds[slot];
			}
			// The slot is unlinked from the head of the free list before it is pushed onto the
			// used list. Because it becomes firstActor, walks from firstActor visit the newest actors
			// first.
			freeHead = nextActor[slot];
			if (freeHead >= 0) {
				prevSlot[freeHead] = -1;
			}
			nextActor[slot] = (short) firstActor;
			if (firstActor >= 0) {
				prevSlot[firstActor] = slot;
			}
			firstActor = slot;
			usedCount++;
			if (id >= 0) {
				// Only table actors load their data, and they do so after the slot is linked and
				// recorded in spawnActors.
				actors[slot].load(id);
			}
			return actors[slot];
		}
		return null;
	}

	// Unlinks a slot from the used list and puts it back at the head of the free list.
	public static Actor free(final int slot) {
		// Any exception, such as a slot outside the pool, makes the call return null.
		try {
			// If the actor refuses release, it stays linked and null is returned.
			if (!actors[slot].release()) {
				return null;
			}
			int id = actors[slot].id;
			if (id >= 0) {
				spawnActors[id] = -1;
			} else {
				// Lowering the dynamic id by 256 keeps the low eight bits that findSlot masks, so
				// lookups still land on this slot. Any id handed out before this free stops
				// matching: for slot 5, -261 becomes -517.
				dynamicIds[slot] -= 256;
			}
			// With no predecessor the slot is firstActor, so the head moves to its successor.
			if (prevSlot[slot] >= 0) {
				nextActor[prevSlot[slot]] = nextActor[slot];
			} else {
				firstActor = nextActor[slot];
			}
			if (nextActor[slot] >= 0) {
				prevSlot[nextActor[slot]] = prevSlot[slot];
			}
			prevSlot[slot] = -1;
			nextActor[slot] = (short) freeHead;
			if (freeHead >= 0) {
				prevSlot[freeHead] = (short) slot;
			}
			freeHead = slot;
			usedCount--;
			return actors[slot];
		} catch (Exception ex) {
			return null;
		}
	}

	public static int findSlot(final int id) {
		// A table id maps straight through spawnActors and gives -1 while its spawn point has no
		// actor.
		if (id >= 0) {
			return spawnActors[id];
		}
		// A negative id is a dynamic id. The low eight bits of its negation pick the slot, and the
		// id is accepted only while it still equals that slot's current dynamic id. For slot 5 the
		// first id is -261, and 261 & 0xff = 5.
		int slot = -id & 0xff;
		if (id == dynamicIds[slot]) {
			return slot;
		}
		return -1;
	}

	public static Actor getActor(final int id) {
		// A table id with no live actor is allocated on demand, ignoring flag 8 and the one-actor
		// rule. A stale or unknown dynamic id gives null, and so does a full pool.
		int slot = findSlot(id);
		if (slot < 0) {
			if (id >= 0) {
				return allocate(id, true);
			}
			return null;
		}
		return actors[slot];
	}

	public static void beginCutscene() {
		// Every live actor loses its cutscene index first, so only the actors of this cutscene are
		// marked below.
		for (int slot = firstActor; slot >= 0; slot = nextActor[slot]) {
			actors[slot].sceneIndex = -1;
		}
		cutsceneFrame = 0;
		cutsceneTime = 0;
		for (int index = 0; index < cutsceneActorCounts[currentCutscene]; index++) {
			Actor actor = getActor(cutsceneActorIds[currentCutscene][index]);
			actor.sceneIndex = index;
			actor.timer = 0;
			actor.savedState = actor.state;
			actor.state = 0;
			actor.activate();
		}
		cutsceneFrame = 1;
		cutsceneTime = 3;
		if ((cutsceneActor.getFlags(8) & 8) == 0) {
			cutscenePlaying = true;
		}
		cutscenePlaying = true;
	}


    public static void endCutscene() {
        currentCutscene = -1;
        cutsceneFrame = -1;
        short actorIndex = spawnActors[cutsceneSpawn];
        if (actorIndex >= 0) {
            spawnFlags[cutsceneSpawn] |= 0x40;
            free(actors[actorIndex].handle);
        }
        cutsceneSpawn = -1;
        cutsceneActor = null;
        cutscenePlaying = false;
        cutsceneActive = false;
        forcedSpawn = -1;
    }

    /** Jumps every cutscene actor to its last keyframe (8 bytes per keyframe) and ends the cutscene. */
    public static void skipCutscene() {
        for (int k = 0; k < cutsceneActorCounts[currentCutscene]; k++) {
            Actor actor = getActor(cutsceneActorIds[currentCutscene][k]);
            byte[] keyframes = cutsceneKeyframes[currentCutscene][k];
            int last = (keyframes.length / 8 - 1) * 8;
            byte flags = keyframes[last + 7];
            if ((flags & 4) != 0) {
                free(actor.handle);
                spawnFlags[actor.id] |= 0x400;
            } else {
                int animation = keyframes[last + 1] & 0xff;
                actor.facingLeft = (flags & 1) == 1;
                actor.setAnimation(animation);
                actor.posX = makeShort(keyframes[last + 3], keyframes[last + 3 + 1]) << 8;
                actor.posY = makeShort(keyframes[last + 5], keyframes[last + 5 + 1]) << 8;
            }
        }
        onSpawnsChanged(true);
        endCutscene();
    }

    public static void resetScrollBounds() {
        scrollMinX = 0;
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
        levelLoaded = true;
        resetActorPool();
        levelTicks = 0;
        for (int k = 0; k < spawnCount; k++) {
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
        if (cutsceneActive && cutscenePlaying) {
            if (isNewKey(65536)) {
                skipCutscene();
            }
            clearKeys();
        }
        int index = firstActor;
        if (hasFlags(1)) {
            updateTraining();
        }
        for (; index >= 0; index = currentActor) {
            currentActor = nextActor[index];
            Actor actor = actors[index];
            if (cutsceneActive && actor.sceneIndex >= 0 && cutscenePlaying) {
                boolean scripted = false;
                for (int k = 0; k < cutsceneActorCounts[currentCutscene]; k++) {
                    if (cutsceneActorIds[currentCutscene][k] == actor.id) {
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
            if (cutsceneFrame < 0) {
                beginCutscene();
            } else {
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
            if (spawnActors[k] < 0 && (((flags & 0x10) != 0 || GameData.intersects(viewRect, getSpawnRect(k, Actor.tempRect))) && (flags & 4) == 0 && (flags & 0x400) == 0
                    || forcedSpawn == k && (flags & 0x400) == 0)) {
                allocate(k, false);
            }
        }
        onSpawnsChanged(true);
        levelTicks++;
    }

    public void spawnPlayers() {
        cameraX = backgroundWidth - 240 >> 1;
        cameraY = 0;
        player1Y = 270;
        player2Y = 270;
        player1X = cameraX + 60;
        player2X = cameraX + 240 - 60;
        Actor.prepare();
        Actor player1 = Actor.create(firstHero, 0, player1X << 8, player1Y << 8, false);
        Actor player2;
        if (!hasFlags(8) && !hasFlags(32)) {
            player2 = Actor.create(secondHero, 0, player2X << 8, player2Y << 8, true);
            assignPlayerAnimation();
        } else {
            player2 = null;
        }
        if (!hasFlags(16)) {
            player1.initAsPlayerOne();
            if (!hasFlags(8) && !hasFlags(32)) {
                player2.initAsPlayerTwo();
            }
        }
        Actor.playersActive = true;
        Actor.bulletList = new Vector<>();
        Actor.effectList = new Vector<>();
        Actor.effectCount = 0;
        if (hasFlags(1)) {
            Actor.setupTraining();
        }
    }

    public void assignPlayerAnimation() {
        if (!hasFlags(16)) {
            sprites[20].animation = animations[20];
        }
    }

    public void loadBackground() {
        try {
            int backgroundIndex = GameData.levelBackgrounds[currentStage];
            if (hasFlags(1024)) {
                backgroundIndex = currentStage;
            }
            backgroundImage = Image.createImage(new StringBuffer("/bg_").append(backgroundIndex + 1).append(".img").toString());
            if (backgroundIndex != 2) {
                farLayerImage = Image.createImage(new StringBuffer("/level0").append(backgroundIndex + 1).append("back.img").toString());
            }
            if (backgroundIndex == 3) {
                midLayerImage = Image.createImage(new StringBuffer("/level0").append(backgroundIndex + 1).append("back_1.img").toString());
            }
        } catch (IOException ex) {}
        backgroundWidth = backgroundImage.getWidth();
        backgroundHeight = backgroundImage.getHeight();
    }

    public void drawBackground(Graphics g) {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        if (farLayerImage != null) {
            screenGraphics.drawImage(farLayerImage, -cameraX >> 2, 0, 0);
        }
        if (midLayerImage != null) {
            screenGraphics.drawImage(midLayerImage, -cameraX + 116 >> 1, 0, 0);
        }
        drawImageRegion(backgroundImage, 0, 0, backgroundWidth, backgroundHeight, 0, -cameraX, 0, 0);
    }

    public void drawLevel(Graphics graphics) {
        Graphics g = screenGraphics;
        g.setClip(0, 0, 240, 320);
        drawBackground(g);
        // Build a draw list of the actors sorted by depth.
        int head = -1;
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
        currentActor = head;
        boolean middleDrawn = false;
        boolean markersDrawn = false;
        while (currentActor >= 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            if (!middleDrawn && actors[currentActor].depth > 10) {
                middleDrawn = true;
                drawEmptyLayer(g);
            }
            if (gameStatus != 78 && gameStatus != 77) {
                if ((actors[currentActor].type == firstHero || actors[currentActor].type == secondHero) && !markersDrawn && hasFlags(1)) {
                    drawPlayerMarkers(g);
                    markersDrawn = true;
                }
                actors[currentActor].draw(g);
            }
            currentActor = drawNext[currentActor];
        }
        clearFade();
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

    // The game-mode flags (1 training, 4 arcade, 1024/2048/8192/32768 story ...): one word for all.
    static int modeFlags;

    public static boolean hasFlags(int mask) {
        return (modeFlags & mask) != 0;
    }

    public static void setFlagsExclusive(int mask) {
        modeFlags = mask;
    }

    public static void addFlags(int mask) {
        modeFlags |= mask;
    }

    public static void clearFlags(int mask) {
        modeFlags &= ~mask;
    }

    // Flag test of a level entity (the spawn flags that parseLevelTable read).
    public static boolean checkFlag(int id, int mask) {
        return (spawnFlags[id] & mask) != 0;
    }

    public static boolean isKeyIn(int keys, int mask) {
        return (keys & mask) != 0;
    }

    // run() ends its loop on quitRequested and then calls exit().
    public void quitGame() {
        quitRequested = true;
    }

    // Mode 16 has no pause menu: hideNotify sets pausedFlag after this, and the '#' overlay
    // resumes. The link to the other device is not part of this build.
    public void pauseLinkedMatch() {
    }

    // Per-frame hook of training mode (flag 1), run before the actors update.
    public static void updateTraining() {
    }

    // Set-up of training mode at the end of the level load.
    public void initTraining() {
    }

    // Drawn once before the first fighter in training mode.
    public void drawPlayerMarkers(Graphics g) {
    }

    // A match is over (a side has two wins and no continue prompt is due): offer the restart
    // prompt of state 82. After a bonus stage the scene is already 92 or 93 and stays.
    public void endMatch() {
        if (gameStatus == 66) {
            setScene(82);
        }
    }

    // State 74's text page, reached only through the orphaned 13/71 choice panel.
    public void drawTextPage(Graphics g) {
    }

    // Per-frame hook of state 64 in the barrel stage (flag 8); tickCountdown runs its timer.
    public void updateBarrelStage() {
    }

    // State 79 waits on the link to the other device, which is not part of this build.
    public void updateWaiting() {
    }

    public GameCanvas() {
        valueLimit = 268435455;
        touchRegion = -1;
        dialogLines = 2;
        linkMenuRow = choiceIndex;
        subState = 0;
        selectMax = 20;
        panelWidth = 240;
        panelHeight = 200;
        boardSlots = new int[][]{{22, 39}, {83, 96}, {83, 184}, {22, 240}};
        boardSlotTypes = new byte[]{0, 2, 43, 84};
        boardWidth = 120;
        boardHeight = 281;
        menuWidths = new byte[]{0, 17, 47, 71};
        pageWidth = 83;
        pageHeight = 229;
        menuItemX = 120;
        menuItemY = 8;
        menuItemWidth = 55;
        menuItemHeight = 293;
        menuItemGap = 120;
        menuItemCount = 297;
        leftArrowShift = 0;
        rightArrowShift = 0;
        blinkTimer = 0;
        cursorMode = -99;
        actionMode = 0;
        headerRightShift = -99;
        winFrame = -99;
        winStep = 0;
        winStars = 0;
        winRects = new int[][]{{32, 63}, {170, 63}, {37, 103}, {165, 103}};
        cursorIndex = 0;
        lightningRects = new int[][]{{98, 247}, {80, 211}, {84, 173}, {100, 146}, {149, 149}, {166, 102}, {134, 74}};
        lightningCount = 5;
        loadImages();
        introScreen = new IntroScreen(Main.instance, 240, 320);
        introScreen.init();
        introScreen.setMode((byte) 3);
        introScreen.setSoftKeys(-6, -7);
        setScene(110);
        setFullScreenMode(true);
    }

    public void start() {
        comboLabelFrame = 0;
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
                continue;
            }
            repaint();
            serviceRepaints();
            // Wait for the rest of the 80 ms frame.
            do {
                try {
                    if (gameStatus == 55 || gameStatus == 56) {
                        Thread.sleep(20L);
                    }
                } catch (InterruptedException ex) {}
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                Thread.yield();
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
            // In states 10, 62-66 and 82, a two-device battle (mode 16) is paused. Otherwise the state is saved
            // in returnScreen and the game switches to state 11. In every other state only the
            // sound stops.
            if (gameStatus != 10 && gameStatus != 62 && gameStatus != 63 && gameStatus != 64 && gameStatus != 65 && gameStatus != 66 && gameStatus != 82) {
                stopMusic();
            } else if (hasFlags(16)) {
                stopMusic();
                pauseLinkedMatch();
            } else {
                stopMusic();
                returnScreen = gameStatus;
                setScene(11);
            }
            pausedFlag = true;
        }
    }

    public void showNotify() {
        Main.instance.getClass();
    }

    public static void resumeMusic() {
        // State 52 plays track 0, the listed states track 1, and 70 or 80 track 4. States 10 and
        // 11 start nothing, and the game modes play a track chosen by secondHero.
        if (gameStatus == 52) {
            playMusic(0, -1);
        } else if (gameStatus != 7 && gameStatus != 98 && gameStatus != 22 && gameStatus != 18 && gameStatus != 6 && gameStatus != 67 && gameStatus != 108) {
            if (gameStatus != 70 && gameStatus != 80) {
                if (gameStatus != 10 && gameStatus != 11) {
                    if (!hasFlags(4) && !hasFlags(1024) && !hasFlags(32768) && !hasFlags(2048) && !hasFlags(8192) && !hasFlags(16384) && !hasFlags(65536)) {
                        if (hasFlags(1) || hasFlags(32) || hasFlags(8)) {
                            playMusic(5 + secondHero, -1);
                        }
                    } else {
                        playMusic(5 + secondHero, -1);
                    }
                }
            } else {
                playMusic(4, -1);
            }
        } else {
            playMusic(1, -1);
        }
    }

    /**
     * Switches to scene pageId. It records the old scene, clears the tick counter and choiceWidthIndex,
     * then loads the layout, fade and reset state for the new scene.
     */
    public static void setScene(int pageId)
    {
        previousScene = (byte)gameStatus;
        gameStatus = pageId;
        tickCounter = 0;
        choiceWidthIndex = 0;
        // states that leave the switch with a plain break get the default layout below
        sceneSetup:
        {
            switch (gameStatus)
            {
                case 3:
                    introScreen.begin();
                    break sceneSetup;

                case 6:
                case 22:
                case 89:
                    barLeftX = GameData.layouts[8][0];
                    barRightX = GameData.layouts[8][1];
                    barY = GameData.layouts[8][2];
                    barHeight = GameData.layouts[8][3];
                    cardX = GameData.layouts[8][4];
                    cardY = GameData.layouts[8][5];
                    cardWidth = GameData.layouts[8][6];
                    cardHeight = GameData.layouts[8][7];
                    listX = GameData.layouts[8][8];
                    listY = GameData.layouts[8][9];
                    listWidth = GameData.layouts[8][10];
                    listHeight = GameData.layouts[8][11];
                    slideDistance = 290;
                    slideProgress = 0;
                    delayTicks = 5;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 7:
                    currentStage = 0;
                    playMusic(1, -1);
                    barLeftX = GameData.layouts[6][0];
                    barRightX = GameData.layouts[6][1];
                    barY = GameData.layouts[6][2];
                    barHeight = GameData.layouts[6][3];
                    cardX = GameData.layouts[6][4];
                    cardY = GameData.layouts[6][5];
                    cardWidth = GameData.layouts[6][6];
                    cardHeight = GameData.layouts[6][7];
                    listX = GameData.layouts[6][8];
                    listY = GameData.layouts[6][9];
                    listWidth = GameData.layouts[6][10];
                    listHeight = GameData.layouts[6][11];
                    // This reads cardX, so it must stay after the row 6 copy.
                    slideDistance = cardX;
                    slideProgress = 0;
                    delayTicks = 15;
                    commandSlideDistance = 0;
                    commandSlideProgress = 0;
                    if (anyKeyImage == null)
                    {
                        beginFadeIn();
                    }
                    anyKeyImage = null;
                    resetSceneState();
                    resetMenuFlash();
                    break sceneSetup;

                case 8:
                    break;

                case 9:
                    loadPhase = 0;
                    if (itemCount - 1 > 0)
                    {
                        itemSelected = GameData.randomRange(0, itemCount - 1);
                    }
                    break sceneSetup;

                case 11:
                    itemIndex = 0;
                    barLeftX = GameData.layouts[10][0];
                    barRightX = GameData.layouts[10][1];
                    barY = GameData.layouts[10][2];
                    barHeight = GameData.layouts[10][3];
                    cardX = GameData.layouts[10][4];
                    cardY = GameData.layouts[10][5];
                    cardWidth = GameData.layouts[10][6];
                    cardHeight = GameData.layouts[10][7];
                    listX = GameData.layouts[10][8];
                    listY = GameData.layouts[10][9];
                    listWidth = GameData.layouts[10][10];
                    listHeight = GameData.layouts[10][11];
                    opponentIndex = 0;
                    heroIndex = 0;
                    slideDistance = 261;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    delayTicks = 1;
                    beginFadeIn();
                    resetSceneState();
                    nameIndex = 0;
                    namePage = 0;
                    nameRow = 0;
                    choiceWidthIndex = 0;
                    menuScrollX = 220;
                    break sceneSetup;

                case 13:
                case 71:
                    barLeftX = GameData.layouts[7][0];
                    barRightX = GameData.layouts[7][1];
                    barY = GameData.layouts[7][2];
                    barHeight = GameData.layouts[7][3];
                    cardX = GameData.layouts[7][4];
                    cardY = GameData.layouts[7][5];
                    cardWidth = GameData.layouts[7][6];
                    cardHeight = GameData.layouts[7][7];
                    listX = GameData.layouts[7][8];
                    listY = GameData.layouts[7][9];
                    listWidth = GameData.layouts[7][10];
                    listHeight = GameData.layouts[7][11];
                    slideDistance = 285;
                    slideProgress = 0;
                    delayTicks = 5;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 18:
                case 88:
                    barLeftX = GameData.layouts[2][0];
                    barRightX = GameData.layouts[2][1];
                    barY = GameData.layouts[2][2];
                    barHeight = GameData.layouts[2][3];
                    cardX = GameData.layouts[2][4];
                    cardY = GameData.layouts[2][5];
                    cardWidth = GameData.layouts[2][6];
                    cardHeight = GameData.layouts[2][7];
                    listX = GameData.layouts[2][8];
                    listY = GameData.layouts[2][9];
                    listWidth = GameData.layouts[2][10];
                    listHeight = GameData.layouts[2][11];
                    slideDistance = 0;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    delayTicks = 4;
                    commandSlideProgress = 0;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 54:
                case 55:
                case 56:
                case 57:
                case 60:
                case 79:
                    barLeftX = GameData.layouts[9][0];
                    barRightX = GameData.layouts[9][1];
                    barY = GameData.layouts[9][2];
                    barHeight = GameData.layouts[9][3];
                    cardX = GameData.layouts[9][4];
                    cardY = GameData.layouts[9][5];
                    cardWidth = GameData.layouts[9][6];
                    cardHeight = GameData.layouts[9][7];
                    listX = GameData.layouts[9][8];
                    listY = GameData.layouts[9][9];
                    listWidth = GameData.layouts[9][10];
                    listHeight = GameData.layouts[9][11];
                    resetSceneState();
                    break sceneSetup;

                case 59:
                    itemWidths = new int[itemNames.size()];
                    nameScrollX = new int[itemNames.size()];
                    for (int i = 0; i < itemNames.size(); i++)
                    {
                        String itemName = (String)itemNames.elementAt(i);
                        int itemWidth = 0;
                        for (int k = 0; k < itemName.length(); k++)
                        {
                            itemWidth += Font.getDefaultFont().charWidth(itemName.charAt(k));
                        }

                        itemWidths[i] = itemWidth + 5;
                    }

                    nameIndex = 0;
                    namePage = 0;
                    nameRow = 0;
                    break;

                case 61:
                    GameData.selectTransition(false, firstHero);
                    GameData.startTransition();
                    break sceneSetup;

                case 63:
                    setWipe(1, 0, 0, 2);
                    break sceneSetup;

                case 66:
                    continuePromptShown = false;
                    break sceneSetup;

                case 67:
                    currentStage = 0;
                    barLeftX = GameData.layouts[10][0];
                    barRightX = GameData.layouts[10][1];
                    barY = GameData.layouts[10][2];
                    barHeight = GameData.layouts[10][3];
                    cardX = GameData.layouts[10][4];
                    cardY = GameData.layouts[10][5];
                    cardWidth = GameData.layouts[10][6];
                    cardHeight = GameData.layouts[10][7];
                    listX = GameData.layouts[10][8];
                    listY = GameData.layouts[10][9];
                    listWidth = GameData.layouts[10][10];
                    listHeight = GameData.layouts[10][11];
                    opponentIndex = 0;
                    heroIndex = 0;
                    slideDistance = 267;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    delayTicks = 1;
                    beginFadeIn();
                    resetSceneState();
                    nameIndex = 0;
                    namePage = 0;
                    nameRow = 0;
                    gearActor.setPose(0, true);
                    choiceIndex = 0;
                    if (previousScene == 70 || previousScene == 80)
                    {
                        playMusic(1, -1);
                    }
                    break sceneSetup;

                case 68:
                    barLeftX = GameData.layouts[5][0];
                    barRightX = GameData.layouts[5][1];
                    barY = GameData.layouts[5][2];
                    barHeight = GameData.layouts[5][3];
                    cardX = GameData.layouts[5][4];
                    cardY = GameData.layouts[5][5];
                    cardWidth = GameData.layouts[5][6];
                    cardHeight = GameData.layouts[5][7];
                    listX = GameData.layouts[5][8];
                    listY = GameData.layouts[5][9];
                    listWidth = GameData.layouts[5][10];
                    listHeight = GameData.layouts[5][11];
                    slideDistance = 280;
                    slideProgress = 0;
                    delayTicks = 4;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    beginFadeIn();
                    // This reads listWidth from row 5, so it must stay after the layout copy.
                    xCount = -listWidth;
                    resetSceneState();
                    break sceneSetup;

                case 70:
                    opponentIndex = -1;
                    // fall through

                case 69:
                case 80:
                case 84:
                case 85:
                    slideDistance = 200;
                    slideProgress = 0;
                    delayTicks = 4;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    cardX = 120;
                    cardY = 130;
                    beginFadeIn();
                    resetHeroPoses();
                    playMusic(4, -1);
                    choiceTicks = 0;
                    opponentIndex = 0;
                    heroIndex = 0;
                    resetSceneState();
                    choiceIndex = 0;
                    break sceneSetup;

                case 73:
                case 86:
                    barLeftX = GameData.layouts[3][0];
                    barRightX = GameData.layouts[3][1];
                    barY = GameData.layouts[3][2];
                    barHeight = GameData.layouts[3][3];
                    cardX = GameData.layouts[3][4];
                    cardY = GameData.layouts[3][5];
                    cardWidth = GameData.layouts[3][6];
                    cardHeight = GameData.layouts[3][7];
                    listX = GameData.layouts[3][8];
                    listY = GameData.layouts[3][9];
                    listWidth = GameData.layouts[3][10];
                    listHeight = GameData.layouts[3][11];
                    currentStage = 0;
                    slideDistance = 260;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    delayTicks = 1;
                    commandSlideProgress = 0;
                    // The index is a byte, so linkOptionOn must have at most 127 entries; past that
                    // the index wraps negative and the access throws.
                    for (byte i = 0; i < linkOptionOn.length; i++)
                    {
                        linkOptionOn[i] = false;
                    }
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 74:
                    barLeftX = GameData.layouts[0][0];
                    barRightX = GameData.layouts[0][1];
                    barY = GameData.layouts[0][2];
                    barHeight = GameData.layouts[0][3];
                    cardX = GameData.layouts[0][4];
                    cardY = GameData.layouts[0][5];
                    cardWidth = GameData.layouts[0][6];
                    cardHeight = GameData.layouts[0][7];
                    listX = GameData.layouts[0][8];
                    listY = GameData.layouts[0][9];
                    listWidth = GameData.layouts[0][10];
                    listHeight = GameData.layouts[0][11];
                    System.gc();
                    slideDistance = 285;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    delayTicks = 4;
                    commandSlideProgress = 0;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 75:
                    barLeftX = GameData.layouts[1][0];
                    barRightX = GameData.layouts[1][1];
                    barY = GameData.layouts[1][2];
                    barHeight = GameData.layouts[1][3];
                    cardX = GameData.layouts[1][4];
                    cardY = GameData.layouts[1][5];
                    cardWidth = GameData.layouts[1][6];
                    cardHeight = GameData.layouts[1][7];
                    listX = GameData.layouts[1][8];
                    listY = GameData.layouts[1][9];
                    listWidth = GameData.layouts[1][10];
                    listHeight = GameData.layouts[1][11];
                    slideDistance = 285;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    delayTicks = 4;
                    commandSlideProgress = 0;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 77:
                case 78:
                    itemIndex = 0;
                    barLeftX = GameData.layouts[10][0];
                    barRightX = GameData.layouts[10][1];
                    barY = GameData.layouts[10][2];
                    barHeight = GameData.layouts[10][3];
                    cardX = GameData.layouts[10][4];
                    cardY = GameData.layouts[10][5];
                    cardWidth = GameData.layouts[10][6];
                    cardHeight = GameData.layouts[10][7];
                    listX = GameData.layouts[10][8];
                    listY = GameData.layouts[10][9];
                    listWidth = GameData.layouts[10][10];
                    listHeight = GameData.layouts[10][11];
                    slideDistance = 267;
                    stopMusic();
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    delayTicks = 1;
                    beginFadeIn();
                    resetSceneState();
                    nameIndex = 0;
                    namePage = 0;
                    nameRow = 0;
                    break sceneSetup;

                case 96:
                    stopMusic();
                    // fall through

                case 81:
                case 90:
                case 92:
                case 93:
                    if (gameStatus == 81)
                    {
                        anyKeyImage = null;
                    }
                    loadStage = 0;
                    slideDistance = 43;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    delayTicks = 1;
                    if (itemCount - 1 > 0)
                    {
                        itemSelected = GameData.randomRange(0, itemCount - 1);
                    }
                    resetSceneState();
                    break sceneSetup;

                case 83:
                    barLeftX = GameData.layouts[11][0];
                    barRightX = GameData.layouts[11][1];
                    barY = GameData.layouts[11][2];
                    barHeight = GameData.layouts[11][3];
                    cardX = GameData.layouts[11][4];
                    cardY = GameData.layouts[11][5];
                    cardWidth = GameData.layouts[11][6];
                    cardHeight = GameData.layouts[11][7];
                    listX = GameData.layouts[11][8];
                    listY = GameData.layouts[11][9];
                    listWidth = GameData.layouts[11][10];
                    listHeight = GameData.layouts[11][11];
                    slideDistance = 280;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    delayTicks = 5;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 91:
                    barLeftX = GameData.layouts[13][0];
                    barRightX = GameData.layouts[13][1];
                    barY = GameData.layouts[13][2];
                    barHeight = GameData.layouts[13][3];
                    cardX = GameData.layouts[13][4];
                    cardY = GameData.layouts[13][5];
                    cardWidth = GameData.layouts[13][6];
                    cardHeight = GameData.layouts[13][7];
                    listX = GameData.layouts[13][8];
                    listY = GameData.layouts[13][9];
                    listWidth = GameData.layouts[13][10];
                    listHeight = GameData.layouts[13][11];
                    butterflyX = -174;
                    resetSceneState();
                    break sceneSetup;

                case 94:
                    barLeftX = GameData.layouts[12][0];
                    barRightX = GameData.layouts[12][1];
                    barY = GameData.layouts[12][2];
                    barHeight = GameData.layouts[12][3];
                    cardX = GameData.layouts[12][4];
                    cardY = GameData.layouts[12][5];
                    cardWidth = GameData.layouts[12][6];
                    cardHeight = GameData.layouts[12][7];
                    listX = GameData.layouts[12][8];
                    listY = GameData.layouts[12][9];
                    listWidth = GameData.layouts[12][10];
                    listHeight = GameData.layouts[12][11];
                    playMusic(1, -1);
                    resetSceneState();
                    break sceneSetup;

                case 95:
                    playMusic(1, -1);
                    break sceneSetup;

                case 97:
                    barLeftX = GameData.layouts[14][0];
                    barRightX = GameData.layouts[14][1];
                    barY = GameData.layouts[14][2];
                    barHeight = GameData.layouts[14][3];
                    cardX = GameData.layouts[14][4];
                    cardY = GameData.layouts[14][5];
                    cardWidth = GameData.layouts[14][6];
                    cardHeight = GameData.layouts[14][7];
                    listX = GameData.layouts[14][8];
                    listY = GameData.layouts[14][9];
                    listWidth = GameData.layouts[14][10];
                    listHeight = GameData.layouts[14][11];
                    slideDistance = 280;
                    slideProgress = 0;
                    commandSlideDistance = 43;
                    commandSlideProgress = 0;
                    delayTicks = 5;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;

                case 98:
                    titleFrame = 0;
                    titleSlideX = 40;
                    logoSlideY = 1;
                    playMusic(1, -1);
                    break sceneSetup;

                case 99:
                {
                    // commandSlideDistance is 0 here instead of the usual 43.
                    commandSlideDistance = 0;
                    fadeOffset = 160;
                    introTicks = 10;
                    slideDistance = 280;
                    slideProgress = 0;
                    commandSlideProgress = 0;
                    delayTicks = 5;
                    beginFadeIn();
                    resetSceneState();
                    break sceneSetup;
                }

                case 100:
                    promptImage = null;
                    popup = loadImage("/issound.img");
                    break sceneSetup;

                case 101:
                    loadStage = 0;
                    if (itemCount - 1 > 0)
                    {
                        itemSelected = GameData.randomRange(0, itemCount - 1);
                    }
                    resetSceneState();
                    overWinImage = loadImage("/overwin.img");
                    break sceneSetup;

                case 104:
                    setWipe(1, 20, 160, 40);
                    GameData.selectTransition(false, firstHero);
                    GameData.startTransition();
                    break sceneSetup;

                case 105:
                    // Only scene 105 passes true to selectTransition; 61, 104, 106 and 107 pass false.
                    GameData.selectTransition(true, firstHero);
                    GameData.startTransition();
                    break sceneSetup;

                case 106:
                    GameData.selectTransition(false, firstHero);
                    GameData.startTransition();
                    break sceneSetup;

                case 107:
                    GameData.selectTransition(false, firstHero);
                    GameData.startTransition();
                    break sceneSetup;

                case 108:
                case 111:
                    beginFadeIn();
                    textScroll = 0;
                    storyPage = 0;
                    levelNumber = 0;
                    break sceneSetup;

                case 109:
                    setWipe(1, 0, 20, 2);
                    break sceneSetup;

                default:
                    break sceneSetup;
            }
            barLeftX = GameData.layouts[4][0];
            barRightX = GameData.layouts[4][1];
            barY = GameData.layouts[4][2];
            barHeight = GameData.layouts[4][3];
            cardX = GameData.layouts[4][4];
            cardY = GameData.layouts[4][5];
            cardWidth = GameData.layouts[4][6];
            cardHeight = GameData.layouts[4][7];
            listX = GameData.layouts[4][8];
            listY = GameData.layouts[4][9];
            listWidth = GameData.layouts[4][10];
            listHeight = GameData.layouts[4][11];
            slideDistance = 275;
            slideProgress = 0;
            delayTicks = 8;
            commandSlideDistance = 43;
            commandSlideProgress = 0;
            beginFadeIn();
            resetSceneState();
        }
        System.gc();
    }

    /**
     * Returns the per-scene counters, flags and slot arrays to their starting values. fadeLevels,
     * heroSlotShown, opponentSlotShown, heroSlotPicked and opponentSlotPicked are assumed to exist
     * and be equally long.
     */
    public static void resetSceneState()
    {
        clearScore = 0;
        bonusShown = false;
        bonusActive = false;
        flashStep = 0;
        clearStep = 0;
        clearDelay = 0;
        bonusMultiplier = 1;
        feverMode = false;
        feverLevel = 0;
        feverReady = false;
        feverEnding = false;
        feverFrame = 0;
        GameData.pending = null;
        flashActive = false;
        flashRects = null;
        screenShakeTicks = 0;
        // Set to -1, not 0, unlike the other counters reset here.
        flashColor = -1;
        panelShakeTicks = 0;
        fadingOut = false;
        bombY = 0;
        remeasureList = true;
        scrollLimit = 0;
        for (byte i = 0; i < fadeLevels.length; i++)
        {
            fadeLevels[i] = 0;
            heroSlotShown[i] = true;
            opponentSlotShown[i] = true;
            heroSlotPicked[i] = false;
            opponentSlotPicked[i] = false;
        }

        rouletteTicks = 0;
        heroBlinkTicks = 0;
        opponentBlinkTicks = 0;
        heroChosen = false;
        helpPage = 0;
        scrollPos = 0;
        quitConfirmShown = false;
        // Restores the value from moveTicksStart, so moveTicksStart must already be set before any scene
        // change.
        moveTicks = moveTicksStart;
        scrollStep = 0;
        feverShown = false;
    }

    public void drawCharSelect()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
        screenGraphics.drawString("server: " + firstHero, 20, 100, 0);
        screenGraphics.drawString("client: " + secondHero, 20, 140, 0);
        if (firstRowSelected)
            screenGraphics.drawString("*", 0, 100, 0);
        else
            screenGraphics.drawString("*", 0, 140, 0);
        if (isNewKey(1))
        {
            firstRowSelected = true;
        } else
        if (isNewKey(2))
        {
            firstRowSelected = false;
        } else
        if (isNewKey(4))
        {
            if (firstRowSelected)
            {
                firstHero--;
                if (firstHero < 0)
                    firstHero = 0;
            } else
            {
                secondHero--;
                if (secondHero < 0)
                    secondHero = 0;
            }
        } else
        if (isNewKey(8))
        {
            if (firstRowSelected)
            {
                firstHero++;
                if (firstHero >= 5)
                    firstHero = 5;
            } else
            {
                secondHero++;
                if (secondHero >= 5)
                    secondHero = 5;
            }
        } else
        if (isNewKey(0x100000))
        {
            setFlagsExclusive(4);
            setScene(53);
        }
    }

    public void releaseImages()
    {
        releaseMenuImages();
        releaseResources(true);
        unloadHudImages();
        menuFrames = null;
        backgroundImage = null;
        farLayerImage = null;
        midLayerImage = null;
        background = null;
        dialogBoxImage = null;
        avatarImageA = null;
        avatarImageB = null;
        speakWaitImage = null;
        clearCache();
    }

    /**
     * Loads the HUD and icon images. Any missing file ends the method early: images loaded before
     * the failure stay set, and later fields keep their previous values, which are null after
     * unloadHudImages.
     */
    public void loadHudImages()
    {
        try
        {
            barFillImage = Image.createImage("/Hp01.img");
            barBackImage = Image.createImage("/Hp02.img");
            // The width is cached here because initSpriteData copies it into hpBarBounds[1].
            barBackWidth = barBackImage.getWidth();
            leftGaugeImage = Image.createImage("/Tp.img");
            gaugeWidth = leftGaugeImage.getWidth();
            rightGaugeImage = Image.createImage("/Tp1.img");
            lightImages[0] = Image.createImage("/Num01.img");
            lightImages[1] = Image.createImage("/Num02.img");
            timerDigitImage = Image.createImage("/Num03.img");
            counterImage = Image.createImage("/Num04.img");
            cellImage = Image.createImage("/gamepropsicon.img");
            // The icon sheet is split into propTypeCount equal columns, e.g. a 120-pixel sheet with
            // propTypeCount 5 gives 24-pixel cells. propTypeCount must not be zero, or the division
            // throws.
            cellWidth = (short)(cellImage.getWidth() / propTypeCount);
            cellHeight = (short)cellImage.getHeight();
            stripImage = Image.createImage("/winicon.img");
            stripCellWidth = stripImage.getWidth() / 6;
            menuImage = Image.createImage("/menu.img");
            digitImage = Image.createImage("/img_Score_number.img");
        }
        catch(IOException ioexception)
        {
            return;
        }
    }

    public void unloadHudImages()
    {
        barFillImage = null;
        barBackImage = null;
        leftGaugeImage = null;
        lightImages[0] = null;
        lightImages[1] = null;
        digitImage = null;
        timerDigitImage = null;
        counterImage = null;
        menuImage = null;
        rightGaugeImage = null;
        cellImage = null;
        stripImage = null;
    }

    public void drawMenuIcon()
    {
        int bobOffset;
        if (tickCounter % 2 == 0)
            bobOffset = 1;
        else
            bobOffset = 2;
        screenGraphics.drawImage(menuImage, 240 - menuImage.getWidth() - 1, 320 - menuImage.getHeight() - 1 - bobOffset, 0);
    }

    /**
     * Needs sprites and levels with at least 18 entries. It must run after loadHudImages, or
     * hpBarBounds[1] gets a stale width or 0.
     */
    public void initSpriteData()
    {
        sprites[17].animation = animations[17];
        hpBarBounds[0] = 42;
        hpBarBounds[1] = (short)barBackWidth;
    }

    public void paintHud() {
        drawing = true;
        if (!hasFlags(8) && !hasFlags(32)) {
            sprites[17].drawFrame(0, 0, 120, 28, false, false);
            if (Actor.stats[0] <= Actor.maxHp >> 1) {
                int fillWidth = Actor.stats[0] * barBackWidth / (Actor.maxHp >> 1);
                // The left bar's clip is anchored on its right end, so it shrinks toward the
                // centre. With barBackWidth 60 and a fill of 45, the clip starts at 42 + 15 = 57.
                int clipX = 42 + (barBackWidth - fillWidth);
                screenGraphics.setClip(clipX, 13, fillWidth, barFillImage.getHeight());
                screenGraphics.drawImage(barBackImage, 42, 13, 0);
            } else {
                // Above half health, the full back image is drawn first. The fill image then shows
                // only the part above half: with maxHp 200 and stats[0] 150, the fill is (150 -
                // 100) * barBackWidth / 100, half the bar.
                screenGraphics.drawImage(barBackImage, 42, 13, 0);
                int fillWidth = (Actor.stats[0] - (Actor.maxHp >> 1)) * barBackWidth / (Actor.maxHp >> 1);
                int clipX = 42 + (barBackWidth - fillWidth);
                screenGraphics.setClip(clipX, 13, fillWidth, barFillImage.getHeight());
                screenGraphics.drawImage(barFillImage, 42, 13, 0);
            }
            int rightBarX = 131;
            if (Actor.stats[1] <= Actor.maxHp >> 1) {
                int fillWidth = Actor.stats[1] * barBackWidth / (Actor.maxHp >> 1);
                screenGraphics.setClip(rightBarX, 13, fillWidth, barFillImage.getHeight());
                drawImageRegion(barBackImage, 0, 0, barBackImage.getWidth(), barBackImage.getHeight(), 2, rightBarX, 13, 0);
            } else {
                screenGraphics.setClip(rightBarX, 13, barBackImage.getWidth(), barBackImage.getHeight());
                drawImageRegion(barBackImage, 0, 0, barBackImage.getWidth(), barBackImage.getHeight(), 2, rightBarX, 13, 0);
                int fillWidth = (Actor.stats[1] - (Actor.maxHp >> 1)) * barBackWidth / (Actor.maxHp >> 1);
                screenGraphics.setClip(rightBarX, 13, fillWidth, barFillImage.getHeight());
                drawImageRegion(barFillImage, 0, 0, barFillImage.getWidth(), barFillImage.getHeight(), 2, rightBarX, 13, 0);
            }
            sprites[20].drawFrame(0, firstHero, 0, 0, false, false);
            sprites[20].drawFrame(0, secondHero, 240, 0, true, false);
        }

        drawNumber(timerDigitImage, Actor.stats[8] / 12, 121, 29, -3, 2, screenGraphics);
        sprites[17].drawFrame(0, 1, 120, 320, false, false);
        // Gauge fills scale stats[6] and stats[7] to gaugeWidth. Both divisors are Actor.gaugeSteps - 1,
        // so Actor.gaugeSteps must be above 1.
        int leftFill = Actor.stats[6] * gaugeWidth / (Actor.gaugeSteps - 1);
        screenGraphics.setClip(21 + gaugeWidth - leftFill, 291, leftFill, leftGaugeImage.getHeight());
        screenGraphics.drawImage(leftGaugeImage, 21, 291, 0);
        int rightFill = Actor.stats[7] * gaugeWidth / (Actor.gaugeSteps - 1);
        screenGraphics.setClip(143, 291, rightFill, leftGaugeImage.getHeight());
        screenGraphics.drawImage(rightGaugeImage, 143, 291, 0);
        screenGraphics.setClip(0, 0, 240, 320);
        // shownLeftFill climbs by one pixel per frame toward the left gauge width and never moves down
        // here.
        if (shownLeftFill < leftFill) {
            ++shownLeftFill;
        }

        paintOverlay(screenGraphics);
        if (hasFlags(512)) {
            drawImageRegion(propsCommandImage, 19, 2, 5, 5, 0, 67, 37, 0);
        }

        for (int mark = 0; mark < Actor.stats[15]; ++mark) {
            drawImageRegion(stripImage, firstHero * stripCellWidth, 0, stripCellWidth, stripImage.getHeight(), 0, 1 + mark * stripCellWidth, 60, 0);
        }

        for (int mark = 0; mark < Actor.stats[16]; ++mark) {
            drawImageRegion(stripImage, secondHero * stripCellWidth, 0, stripCellWidth, stripImage.getHeight(), 2, 194 + (mark * stripCellWidth + 1), 60, 0);
        }

        Image lightImage;
        if (lightOn[0]) {
            lightImage = lightImages[1];
            lightOn[0] = false;
        } else {
            lightImage = lightImages[0];
        }

        drawNumber(lightImage, Actor.stats[4], 32, 296, 0, 2, screenGraphics);
        if (lightOn[1]) {
            lightImage = lightImages[1];
            lightOn[1] = false;
        } else {
            lightImage = lightImages[0];
        }

        drawNumber(lightImage, Actor.stats[5], 208, 296, 0, 2, screenGraphics);

        byte slot;
        String entry;
        for (slot = 0; slot < Actor.player1Props.size(); ++slot) {
            entry = (String)Actor.player1Props.elementAt(slot);
            drawImageRegion(cellImage, Integer.parseInt(entry) * cellWidth, 0, cellWidth, cellHeight, 0, Actor.propIconPositions[slot][0], Actor.propIconPositions[slot][1], 0);
        }

        for (slot = 0; slot < Actor.player2Props.size(); ++slot) {
            entry = (String)Actor.player2Props.elementAt(slot);
            // Player 2's props use propIconPositions from index 2 onward, so propIconPositions needs
            // player2Props.size() + 2 rows.
            drawImageRegion(cellImage, Integer.parseInt(entry) * cellWidth, 0, cellWidth, cellHeight, 0, Actor.propIconPositions[slot + 2][0], Actor.propIconPositions[slot + 2][1], 0);
        }

        drawCounter();
        drawing = false;
    }

    public void paintOverlay(Graphics graphics) {
    }

    public static void endRound() {
        // The streak counter is cleared at round end. When the last streak was on the opponent
        // side (streakSide 2), it adds the triangular number of its length: lastCount 4 adds 5 * 4 / 2
        // = 10.
        Actor.stats[22] = 0;
        comboLabelFrame = 2;
        if (streakSide == 2) {
            streakBonus += (lastCount + 1) * lastCount / 2;
        }

        lastCount = 0;
        streakSide = 0;
    }

    // Counts consecutive hits on the same side; streakSide remembers which side was hit last.
    public static void recordHit(Actor actor) {
        // The first hit of a round starts the streak at 1. A change of side only switches
        // streakSide, and stats[22] is neither increased nor cleared.
        if (streakSide == 0) {
            ++Actor.stats[22];
            if (actor == Actor.player1) {
                streakSide = 1;
            } else {
                streakSide = 2;
            }
        } else if ((streakSide != 1 || actor != Actor.player1) && (streakSide != 2 || actor != Actor.player2)) {
            if (actor == Actor.player1) {
                streakSide = 1;
            } else {
                streakSide = 2;
            }
        } else {
            ++Actor.stats[22];
        }

        // Only streaks on player2 (player1's combos) can raise bestStreak.
        if (actor == Actor.player2 && Actor.stats[22] > bestStreak) {
            bestStreak = Actor.stats[22];
        }

    }

    public void drawCounter() {
        if (Actor.stats[22] > 1) {
            drawNumber(counterImage, Actor.stats[22], 10, 81, 0, 0, screenGraphics);
            sprites[17].drawFrame(0, comboLabelFrame, drawEndX + 1, 79, false, false);
            if (lastCount != Actor.stats[22]) {
                // Every branch leaves comboLabelFrame at 2.
                if (comboLabelFrame == 2) {
                    comboLabelFrame = 2;
                } else {
                    comboLabelFrame = 2;
                }
            } else {
                comboLabelFrame = 2;
            }

            lastCount = Actor.stats[22];
        }

    }

    public static void resetScores() {
        streakBonus = 0;
        timeBonus = 0;
        healthBonus = 0;
        timeSum = 0;
        streakSum = 0;
        healthSum = 0;
    }

    public void updateMatchResults() {
        drawLevel(screenGraphics);
        paintHud();
        sprites[18].animation = animations[18];
        sprites[18].drawFrame(0, 0, 120, 180, false, false);
        drawNumber(digitImage, bestStreak, 120, 131, 1, 2, screenGraphics);
        drawNumber(digitImage, timeBonus, 120, 179, 1, 2, screenGraphics);
        drawNumber(digitImage, healthBonus, 120, 227, 1, 2, screenGraphics);
        drawNumber(digitImage, totalBonus, 167, 258, 1, 1, screenGraphics);
        drawCommandBars(screenGraphics, (byte) 0, (byte) -1, 0);
        if (isNewKey(65536) || isNewKey(1048576) || isNewKey(512)) {
            if (hasFlags(32768)) {
                if (levelNumber != 3 && levelNumber != 6 && levelNumber != 7 && levelNumber != 8) {
                    if (levelNumber == 9) {
                        setScene(101);
                    } else {
                        setScene(105);
                    }
                } else {
                    setFlagsExclusive(3072);
                    setScene(9);
                }
            } else if (stageIndex == 4) {

                setScene(101);
            } else {
                ++stageIndex;
                releaseImages();
                secondHero = randomPicks[stageIndex];
                setScene(9);
            }

            resetKeyState();
        }

    }

    public void updateRound() {
        tickCountdown();
        if (readyFlags[0] && readyFlags[1] && !animating) {
            endRound();
            setScene(65);
            roundEndTicks = 0;
        }

        if (animating) {
            advanceSegment();
        }

    }

    public void showRoundResult() {
        switch(roundResult) {
            case 0:
                if (Actor.isWinState(Actor.player1) && Actor.player1.animDone) {
                    // Positions are 8.8 fixed point: (120 + cameraX) << 8 is the screen centre,
                    // and 38400 is 150 << 8. The shift applies to the whole sum because + binds
                    // tighter than <<.
                    Actor.create(15, 1, 120 + cameraX << 8, 38400, false);
                    Actor.roundActive = false;
                    timeBonus += 500 - (Actor.roundTicks - Actor.stats[8]) / 12 * 5;
                    healthBonus += Actor.stats[0];
                    playMusic(2, 1);
                    timeSum += (Actor.roundTicks - Actor.stats[8]) / 12;
                    streakSum += bestStreak;
                    healthSum += healthBonus;
                }
                break;
            case 1:
                if (Actor.isWinState(Actor.player2) && Actor.player2.animDone) {
                    Actor.create(15, 2, 120 + cameraX << 8, 38400, false);
                    Actor.roundActive = false;
                    playMusic(3, 1);
                }
                break;
            // roundResult 2 is a draw; its result actor appears only after both players have
            // finished their death animation.
            case 2:
                if (Actor.isKoState(Actor.player2) && Actor.player2.animDone && Actor.isKoState(Actor.player1) && Actor.player1.animDone) {
                    Actor.create(15, 3, 120 + cameraX << 8, 38400, false);
                    Actor.roundActive = false;
                }
                break;
            case 3:
                if (Actor.isWinState(Actor.player1) && Actor.player1.animDone) {
                    Actor.create(15, 1, 120 + cameraX << 8, 38400, false);
                    Actor.roundActive = false;
                }
                break;
            case 4:
                if (Actor.isKoState(Actor.player1) && Actor.player1.animDone) {
                    Actor.create(15, 2, 120 + cameraX << 8, 38400, false);
                    Actor.roundActive = false;
                }
        }

    }

    public void tickCountdown() {
        if (hasFlags(8)) {
            // In the modes for flags 8 and 32, the timer follows bonusSeconds in 12-tick units
            // instead of counting down.
            Actor.stats[8] = (short) (bonusSeconds * 12);
            Actor.tickBonusClock();
            if (bonusSeconds <= 0) {
                Actor.endBonusStage();
            }

        } else if (hasFlags(32)) {
            Actor.stats[8] = (short) (bonusSeconds * 12);
            Actor.onResume();
            if (bonusSeconds <= 0) {
                Actor.onPause();
            }

        } else if (!hasFlags(2) && !idle && !hasFlags(64) && gameStatus == 10) {
            --Actor.stats[8];
            if (Actor.stats[8] <= 0) {
                Actor.stats[8] = 0;
                // At time-out the higher health wins the round and gets a win mark. Equal health
                // is a draw with no mark and sets timeoutDraw.
                if (Actor.stats[0] == Actor.stats[1]) {
                    timeoutDraw = true;
                    roundResult = 2;
                } else if (Actor.stats[0] >= Actor.stats[1]) {
                    roundResult = 0;
                    ++Actor.stats[15];
                } else if (Actor.stats[0] < Actor.stats[1]) {
                    roundResult = 1;
                    ++Actor.stats[16];
                }

                animating = false;
                idle = true;
            }

        }
    }

    public static void beginAnimation() {
        idle = true;
        animating = true;
        resetSegments();
    }

    public void clearFade() {
        if (Actor.stats[19] != -1 && fading) {
            screenGraphics.setColor(fadeR, fadeG, fadeB);
            screenGraphics.fillRect(0, 0, 240, 320);
            fading = false;
        }

    }

    public static void resetSegments() {
        segmentIndex = 0;
        segmentStep = 0;
        segmentTime = 0;
        stepDone = true;
    }

    public static boolean isStepDone() {
        if (animating) {
            return stepDone;
        } else {
            return true;
        }
    }

    public static void advanceSegment() {
        if (segmentIndex < segments.length) {
            if (segmentTime < segments[segmentIndex][1]) {
                if (segmentStep < segments[segmentIndex][0]) {
                    ++segmentStep;
                    stepDone = false;
                } else {
                    stepDone = true;
                    segmentStep = 0;
                    ++segmentTime;
                }
            } else {
                ++segmentIndex;
                segmentStep = 0;
                segmentTime = 0;
                if (segmentIndex >= segments.length) {
                    animating = false;
                    stepDone = true;
                }
            }
        }

        if (animating) {
            fading = true;
            fadeR = segmentColors[segmentIndex][0];
            fadeG = segmentColors[segmentIndex][1];
            fadeB = segmentColors[segmentIndex][2];
        }

    }

    // Draws the digits of value from a strip of ten glyphs; align 0 = left, 1 = right, 2 = centered.
    public static void drawNumber(Image digits, int value, int x, int y, int spacing, int align, Graphics graphics) {
        int glyphWidth = digits.getWidth() / 10;
        int glyphHeight = digits.getHeight();
        String text = Integer.toString(value);
        int pos;
        int digit;
        if (align == 0) {
            for(pos = 0; pos < text.length(); ++pos) {
                digit = text.charAt(pos) - 48;
                graphics.setClip(x, y, glyphWidth, glyphHeight);
                graphics.drawImage(digits, x + -digit * glyphWidth, y, 0);
                x += glyphWidth + spacing;
            }
        } else {
            int glyphX;
            if (align == 1) {
                for(pos = text.length() - 1; pos >= 0; --pos) {
                    glyphX = x - glyphWidth;
                    digit = text.charAt(pos) - 48;
                    graphics.setClip(glyphX, y, glyphWidth, glyphHeight);
                    graphics.drawImage(digits, glyphX + -digit * glyphWidth, y, 0);
                    x = glyphX - spacing;
                }
            } else if (align == 2) {
                x -= text.length() * glyphWidth / 2;

                for(pos = 0; pos < text.length(); ++pos) {
                    digit = text.charAt(pos) - 48;
                    graphics.setClip(x, y, glyphWidth, glyphHeight);
                    graphics.drawImage(digits, x + -digit * glyphWidth, y, 0);
                    x += glyphWidth + spacing;
                }
            }
        }

        drawEndX = x;
        graphics.setClip(0, 0, 240, 320);
    }

    public void initRoundStart() {
        shutterHeight = 160;
        entryDone = new boolean[2];
    }

    public void updateRoundStart() {
        if (shutterHeight > 0) {
            // The shutter opens faster at higher tickCounter. It may go below zero, and MIDP
            // fillRect then draws nothing.
            shutterHeight -= 15 + tickCounter * 2;
        }

        ++GameData.roundStartStep;
        // The scene switches once GameData.roundStartStep reaches 20. This method never resets it, so
        // the switch repeats on later calls.
        if (GameData.roundStartStep >= 20) {
            if (hasFlags(1024)) {
                setScene(109);
            } else {
                setScene(62);
            }
        }

    }

    public void drawStartShutter() {
        GameData.drawRoundShutter();
    }

    public boolean updateWipe() {
        boolean finished = false;
        // Mode 0 closes the bands down to 0, and mode 1 opens them up to the limit held in wipeLimit.
        // On finishing, wipeMode becomes -1, so every later call returns true at once.
        if (wipeMode == 0) {
            wipeHeight -= wipeSpeed;
            if (wipeHeight <= 0) {
                wipeHeight = 0;
                finished = true;
                wipeMode = -1;
            }
        } else {
            if (wipeMode != 1) {
                return true;
            }

            wipeHeight += wipeSpeed;
            if (wipeHeight >= wipeLimit) {
                wipeHeight = wipeLimit;
                finished = true;
                wipeMode = -1;
            }
        }

        return finished;
    }

    public static void setWipe(int mode, int start, int limit, int speed) {
        wipeMode = mode;
        if (mode == 0) {
            wipeLimit = limit;
            wipeHeight = limit;
        } else if (mode == 1) {
            wipeHeight = start;
            wipeLimit = limit;
        }

        wipeSpeed = speed;
    }

    public void drawWipe() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, wipeHeight);
        // The bottom band starts at 320 - wipeHeight but is wipeLimit tall, so any part past the
        // screen edge is clipped off.
        screenGraphics.fillRect(0, 320 - wipeHeight, 240, wipeLimit);
    }

    public boolean canContinue() {
        if (hasFlags(8)) {
            return true;
        } else if (hasFlags(32)) {
            return true;
        } else if (Actor.stats[15] < 2 && Actor.stats[16] < 2) {
            return true;
        } else if (hasFlags(16)) {
            return true;
        } else {
            if (Actor.stats[16] >= 2) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void checkFinish() {
        // shutterHeight grows by 15 per call until it reaches 320, and only then is the round
        // result handled.
        if (shutterHeight >= 320) {
            if (!hasFlags(8) && !hasFlags(32)) {
                if (!timeoutDraw) {
                    ++Actor.stats[10];
                }

                // With no side at 2 wins, the next round is built in place. The power stocks are
                // restored after resetLevel and spawnPlayers, so stats[4] and stats[5] always equal
                // leftStock and rightStock before initSpriteData.
                if (Actor.stats[15] < 2 && Actor.stats[16] < 2) {
                    if (hasFlags(32768)) {
                        lockedEnd = true;
                    }

                    resetKeyState();
                    resetLevel();
                    spawnPlayers();
                    Actor.stats[4] = leftStock;
                    Actor.stats[5] = rightStock;
                    initSpriteData();
                    initRoundStart();
                    setScene(61);
                    lockedEnd = false;
                } else {
                    endMatch();
                }
            } else {
                if (roundResult == 3) {
                    setScene(92);
                } else {
                    setScene(93);
                }

                endMatch();
            }
        } else {
            shutterHeight += 15;
        }

    }

    public void drawShutter() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, shutterHeight);
        screenGraphics.fillRect(0, 320 - shutterHeight, 240, shutterHeight);
    }

    public static void startPlayerEntry() {
        Actor.player1.state = Actor.ENTRY;
        switch(Actor.player1.type) {
            case 0:
                Actor.player1.facingLeft = false;
                break;
            case 1:
                Actor.player1.posX = cameraX - 110 << 8;
                Actor.player1.facingLeft = false;
                break;
            case 2:
                Actor.player1.posX = cameraX - 110 << 8;
                Actor.player1.facingLeft = false;
                break;
            case 3:
                Actor.player1.facingLeft = false;
                break;
            case 4:
                Actor.player1.facingLeft = false;
                break;
            case 5:
                Actor.player1.posX = cameraX - 110 << 8;
                Actor.player1.facingLeft = false;
        }

        Actor.startEntry(Actor.player1);
    }

    public static void startOpponentEntry() {
        Actor.player2.state = Actor.ENTRY;
        switch(Actor.player2.type) {
            case 0:
                Actor.player2.facingLeft = true;
                break;
            case 1:
                Actor.player2.posX = cameraX + 240 + 110 << 8;
                Actor.player2.facingLeft = true;
                break;
            case 2:
                Actor.player2.posX = cameraX + 240 + 110 << 8;
                Actor.player2.facingLeft = true;
                break;
            case 3:
                Actor.player2.facingLeft = true;
                break;
            case 4:
                Actor.player2.facingLeft = true;
                break;
            case 5:
                Actor.player2.posX = cameraX + 240 + 110 << 8;
                Actor.player2.facingLeft = true;
        }

        Actor.startEntry(Actor.player2);
    }

    public static void placePlayerForStory() {
        Actor.player1.state = Actor.STORY;
        // Start data comes from row 0 of a table chosen by levelNumber, with chapter1Table as the
        // default. Player 1 reads columns 0, 1 and 4 for x, y and state; player 2 reads columns 6,
        // 7 and 10.
        short startX = Actor.chapter1Table[0][0];
        short startY = Actor.chapter1Table[0][1];
        short startState = Actor.chapter1Table[0][4];
        if (levelNumber == 2) {
            startX = Actor.chapter2Table[0][0];
            startY = Actor.chapter2Table[0][1];
            startState = Actor.chapter2Table[0][4];
        } else if (levelNumber == 3) {
            startX = Actor.chapter3Table[0][0];
            startY = Actor.chapter3Table[0][1];
            startState = Actor.chapter3Table[0][4];
        } else if (levelNumber == 4) {
            startX = Actor.chapter4Table[0][0];
            startY = Actor.chapter4Table[0][1];
            startState = Actor.chapter4Table[0][4];
        } else if (levelNumber == 5) {
            startX = Actor.chapter5Table[0][0];
            startY = Actor.chapter5Table[0][1];
            startState = Actor.chapter5Table[0][4];
        } else if (levelNumber == 6) {
            startX = Actor.chapter6Table[0][0];
            startY = Actor.chapter6Table[0][1];
            startState = Actor.chapter6Table[0][4];
        } else if (levelNumber == 7) {
            startX = Actor.chapter7Table[0][0];
            startY = Actor.chapter7Table[0][1];
            startState = Actor.chapter7Table[0][4];
        } else if (levelNumber == 8) {
            startX = Actor.chapter8Table[0][0];
            startY = Actor.chapter8Table[0][1];
            startState = Actor.chapter8Table[0][4];
        } else if (levelNumber == 9) {
            startX = Actor.chapter9Table[0][0];
            startY = Actor.chapter9Table[0][1];
            startState = Actor.chapter9Table[0][4];
        }

        // Table x is relative to cameraX, and both coordinates become 8.8 fixed point.
        Actor.player1.posX = cameraX + startX << 8;
        Actor.player1.posY = startY << 8;
        switch(Actor.player1.type) {
            case 0:
                Actor.player1.facingLeft = true;
                break;
            case 1:
                Actor.player1.facingLeft = false;
                break;
            case 2:
                Actor.player1.facingLeft = false;
                break;
            case 3:
                Actor.player1.facingLeft = false;
                break;
            case 4:
                Actor.player1.facingLeft = false;
                break;
            case 5:
                Actor.player1.facingLeft = false;
        }

        Actor.forceState(Actor.player1, startState);
    }

    public static void placeOpponentForStory() {
        Actor.player2.state = Actor.STORY;
        short startX = Actor.chapter1Table[0][6];
        short startY = Actor.chapter1Table[0][7];
        short startState = Actor.chapter1Table[0][10];
        if (levelNumber == 2) {
            startX = Actor.chapter2Table[0][6];
            startY = Actor.chapter2Table[0][7];
            startState = Actor.chapter2Table[0][10];
        } else if (levelNumber == 3) {
            startX = Actor.chapter3Table[0][6];
            startY = Actor.chapter3Table[0][7];
            startState = Actor.chapter3Table[0][10];
        } else if (levelNumber == 4) {
            startX = Actor.chapter4Table[0][6];
            startY = Actor.chapter4Table[0][7];
            startState = Actor.chapter4Table[0][10];
        } else if (levelNumber == 5) {
            startX = Actor.chapter5Table[0][6];
            startY = Actor.chapter5Table[0][7];
            startState = Actor.chapter5Table[0][10];
        } else if (levelNumber == 6) {
            startX = Actor.chapter6Table[0][6];
            startY = Actor.chapter6Table[0][7];
            startState = Actor.chapter6Table[0][10];
        } else if (levelNumber == 7) {
            startX = Actor.chapter7Table[0][6];
            startY = Actor.chapter7Table[0][7];
            startState = Actor.chapter7Table[0][10];
        } else if (levelNumber == 8) {
            startX = Actor.chapter8Table[0][6];
            startY = Actor.chapter8Table[0][7];
            startState = Actor.chapter8Table[0][10];
        } else if (levelNumber == 9) {
            startX = Actor.chapter9Table[0][6];
            startY = Actor.chapter9Table[0][7];
            startState = Actor.chapter9Table[0][10];
        }

        Actor.player2.posX = cameraX + startX << 8;
        Actor.player2.posY = startY << 8;
        switch(Actor.player2.type) {
            case 0:
                Actor.player2.facingLeft = false;
                break;
            case 1:
                Actor.player2.facingLeft = true;
                break;
            case 2:
                Actor.player2.facingLeft = true;
                break;
            case 3:
                Actor.player2.facingLeft = true;
                break;
            case 4:
                Actor.player2.facingLeft = true;
                break;
            case 5:
                Actor.player2.facingLeft = true;
        }

        Actor.forceState(Actor.player2, startState);
    }

   public void paint(Graphics graphics) {
      if(screenGraphics == null) {
         screenGraphics = graphics;
      }

      // The intro screen is updated and a close request acted on before anything is drawn.
      introScreen.update();
      if(introScreen.closeRequested) {
         quitGame();
      }

      PaintState.dirty = false;

      try {
         if(flashColor > 0) {
            --flashColor;
         }

         // screen shake
         if(screenShakeTicks > 0) {
            switch(screenShakeTicks) {
            case 1:
               screenGraphics.translate(-1, 1);
               break;
            case 2:
               screenGraphics.translate(1, -1);
               break;
            case 3:
               screenGraphics.translate(-1, 1);
               break;
            case 4:
               screenGraphics.translate(1, -1);
               break;
            case 5:
               screenGraphics.translate(2, 2);
               break;
            case 6:
               screenGraphics.translate(-2, -2);
               break;
            case 7:
               screenGraphics.translate(2, 2);
               break;
            case 8:
               screenGraphics.translate(-2, -2);
               break;
            default:
               break;
            }

            --screenShakeTicks;
         } else {
            screenGraphics.translate(0, 0);
         }

         // moveTicks counts down one per frame to 0. The menus reload it from moveTicksStart when the
         // cursor moves without wrapping.
         if(moveTicks > 0) {
            --moveTicks;
         }

         updateKeyEdges();
         frameDrawn = true;
         // While pausedFlag is set, only a black screen and a prompt are drawn, and only a new
         // 32768 press clears the flag. The branch returns early, so it forwards the 65536 and
         // 131072 edges itself, and tickCounter and GameData.frameCount stand still.
         if(pausedFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(65535);
            graphics.drawString("按#号键继续", 120, 160, 17);
            if(isNewKey(32768)) {
               resumeMusic();
               pausedFlag = false;
            }

            if(isNewKey(65536)) {
               keyReleased(-6);
            } else if(isNewKey(131072)) {
               keyReleased(-7);
            }

            drawEmpty(screenGraphics);
            return;
         }

         // Leaving 78, 77 or 11 for any state other than 88, 89 or 81 restarts track 5 +
         // secondHero; for example secondHero 2 plays track 7.
         if(lastGameStatus != gameStatus) {
            if(lastGameStatus == 78 || lastGameStatus == 77 || lastGameStatus == 11) {
               if(gameStatus != 88 && gameStatus != 89 && gameStatus != 81) {
                  playMusic(5 + secondHero, -1);
               }

               if(gameStatus == 88 || gameStatus == 89) {
                  stopMusic();
               }
            }

            System.out.println("s_gameStatus=" + gameStatus);
         }

         lastGameStatus = gameStatus;
         switch(gameStatus) {
         case -1000:
            drawCharSelect();
            break;
         case 0:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.drawString("CPLOGO", 120, 160, 17);
            // The splash moves on once tickCounter, the frame counter bumped at the end of the try
            // block, passes 40.
            if(tickCounter > 40) {
               setScene(1);
            }
            break;
         case 1:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.drawString("任意键开始", 120, 160, 17);
            if(anyKeyNew()) {
               setScene(7);
            }
            break;
         case 3:
            introScreen.paint(screenGraphics);
            if(isNewKey(131072)) {
               quitGame();
               break;
            }

            if(isNewKey(65536)) {
               introScreen.selectKey(-6);
               introScreen.setActive(true);
            }
            break;
         case 5:
            if(isNewKey(1048576)) {
               stopMusic();
               quitGame();
            }
            break;
         case 6: {
            drawFullBackground(screenGraphics);
            drawAboutPanel(screenGraphics);
            screenGraphics.setClip(listX, listY - slideDistance + slideProgress, listWidth, listHeight);
            // On a remeasureList frame the list is drawn at x 364, right of the 240-wide screen, only to
            // measure its height into scrollLimit. Later frames draw it in view at the current
            // scroll.
            if(remeasureList) {
               scrollLimit = drawEntryList(screenGraphics, 364, listY + 2 - scrollPos, listWidth - 8 - 8);
               remeasureList = false;
            } else {
               drawEntryList(screenGraphics, 120, listY + 2 - scrollPos - slideDistance + slideProgress, listWidth - 8 - 8);
            }

            screenGraphics.setClip(0, 0, 240, 320);
            // pageCount is overflow / 15, plus one whenever a remainder is left. Overflow 40 gives
            // 2 + 1 = 3, overflow 30 gives 2 and overflow 10 gives 1. The list scrolls by these
            // 15-pixel steps.
            int pageCount = 0;
            if(scrollLimit - listY - listHeight > 0) {
               int overflow = scrollLimit - listY - listHeight;
               int extraPage = 0;
               if(overflow % 15 != 0) {
                  extraPage = 1;
               }

               pageCount = overflow / 15 + extraPage;
               drawScrollBar(screenGraphics, listX + listWidth - 6, listY - slideDistance + slideProgress, listHeight, scrollStep, pageCount);
            }

            drawCommandBars(screenGraphics, (byte)-1, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  setNextState(7);
                  break;
               }

               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     break;
                  }

                  // Each step scrolls 15 pixels. scrollPos is held within the overflow so the last
                  // page sits flush, and scrollStep stays within 0..pageCount.
                  scrollPos += 15;
                  ++scrollStep;
                  if(scrollLimit - listY - listHeight > 0) {
                     if(scrollPos > scrollLimit - listY - listHeight) {
                        scrollPos = scrollLimit - listY - listHeight;
                     }
                  } else {
                     scrollPos = 0;
                  }

                  if(scrollStep > pageCount) {
                     scrollStep = (byte)pageCount;
                  }
                  break;
               }

               scrollPos -= 15;
               --scrollStep;
               if(scrollPos < 0) {
                  scrollPos = 0;
               }

               if(scrollStep < 0) {
                  scrollStep = 0;
               }
            }
            break;
         }
         case 7: {
            screenGraphics.drawImage(titleMenuImage, 120, 160, 3);
            drawTitleLogo(screenGraphics);
            drawMenuPanel(screenGraphics, cardX - getScrollOffset(), cardY, mainMenuIndex);
            // Each menu row maps to the state it opens. 800 and 801 are not states: 800 raises the
            // exit confirmation through quitConfirmShown, and 801 passes the press to introScreen.
            int[] menuStates = new int[]{67, 801, 18, 22, 6, 800};
            drawImageRegion(menuArrowImage, 0, 0, menuArrowImage.getWidth(), menuArrowImage.getHeight(), 2, 53, 285, 24);
            screenGraphics.drawImage(menuArrowImage, 190, 285, 20);
            if(quitConfirmShown) {
               drawCursor(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7]);
               drawText(fontFrames[70], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 33535);
               drawCommandBars(screenGraphics, (byte)2, (byte)3, 0);
               if(isNewKey(131072)) {
                  quitConfirmShown = false;
               } else if(isNewKey(1048576) || isNewKey(512) || isNewKey(65536)) {
                  stopMusic();
                  setNextState(3);
               }

               resetKeyState();
            }

            checkTransition(pendingScene);
            if(isIdle()) {
               if(!isNewKey(4) && !isNewKey(256)) {
                  if(!isNewKey(8) && !isNewKey(1024)) {
                     if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           quitConfirmShown = true;
                        }
                     } else if(menuStates[mainMenuIndex] == 800) {
                        quitConfirmShown = true;
                     } else if(menuStates[mainMenuIndex] == 801) {
                        introScreen.selectKey(-6);
                        introScreen.setActive(true);
                     } else {
                        GameData.storeState(true);
                        GameData.writeRecord();
                        setNextState(menuStates[mainMenuIndex]);
                        playSound((byte)1, 1);
                     }
                  } else {
                     ++mainMenuIndex;
                     if(mainMenuIndex > menuStates.length - 1) {
                        mainMenuIndex = 0;
                     }

                     resetMenuFlash();
                     playSound((byte)0, 1);
                  }
               } else {
                  --mainMenuIndex;
                  if(mainMenuIndex < 0) {
                     mainMenuIndex = menuStates.length - 1;
                  }

                  resetMenuFlash();
                  playSound((byte)0, 1);
               }
            }

            break;
         }
         case 9:
            if(loadPhase == 0) {
               releaseFrontEndImages();
               stopMusic();
            }

            advanceLoad();
            drawMenuBackground(screenGraphics);
            drawLoadingBar(screenGraphics, 85, 232, loadPhase, true);
            resetState();
            break;
         case 10:
            checkPauseKey();
            if(isFlag16Clear()) {
               if(isStepDone()) {
                  updateLevel();
               }

               Actor.updateAll();
            }

            drawLevel(graphics);
            updateRound();
            paintHud();
            drawMenuIcon();
            handlePause();
            break;
         case 11: {
            drawLevel(graphics);
            paintHud();
            drawMenuIcon();
            // The first entry resumes returnScreen, and 800 raises the quit confirmation. The
            // other entries save the game for firstHero and switch through setNextState.
            int[] pauseItems = new int[]{returnScreen, 88, 89, 800};
            if(menuScrollX > 0) {
               menuScrollX -= 40;
               resetKeyState();
            } else {
               menuScrollX = 0;
            }

            drawMenuItems(screenGraphics, pauseItems, itemIndex);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            if(quitConfirmShown) {
               drawCursor(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7]);
               drawText(fontFrames[71], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 33535);
               if(isNewKey(131072)) {
                  quitConfirmShown = false;
               } else if(isNewKey(1048576) || isNewKey(512) || isNewKey(65536)) {
                  stopMusic();
                  quitConfirmShown = false;

                  GameData.storeStateFor(true, firstHero);
                  GameData.writeRecord();
                  setNextState(81);
               }

               resetKeyState();
            }

            checkTransition(pendingScene);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  if(hasFlags(4)) {
                     playMusic(5 + secondHero, -1);
                  } else if(hasFlags(1) || hasFlags(32) || hasFlags(8)) {
                     playMusic(5 + secondHero, -1);
                  }

                  setScene(returnScreen);
                  break;
               }

               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                        break;
                     }

                     if(pauseItems[itemIndex] != 800) {
                        if(pauseItems[itemIndex] == returnScreen) {
                           if(hasFlags(4)) {
                              playMusic(5 + secondHero, -1);
                           } else if(hasFlags(1) || hasFlags(32) || hasFlags(8)) {
                              playMusic(5 + secondHero, -1);
                           }

                           setScene(pauseItems[itemIndex]);
                           break;
                        }

                        GameData.storeStateFor(true, firstHero);
                        GameData.writeRecord();
                        setNextState(pauseItems[itemIndex]);
                        break;
                     }

                     quitConfirmShown = true;
                     break;
                  }

                  // Both directions wrap across pauseItems. moveTicks restarts only when the move did
                  // not wrap.
                  ++itemIndex;
                  if(itemIndex > pauseItems.length - 1) {
                     itemIndex = 0;
                  } else {
                     moveTicks = moveTicksStart;
                  }

                  resetAfterChoice(false);
                  break;
               }

               --itemIndex;
               if(itemIndex < 0) {
                  itemIndex = pauseItems.length - 1;
               } else {
                  moveTicks = moveTicksStart;
               }

               resetAfterChoice(true);
            }
            break;
         }
         case 13: {
            drawFullBackground(screenGraphics);
            int[] targets = new int[]{9, 74};
            byte[] panelIds = new byte[targets.length];
            drawChoicePanel(screenGraphics, cardX, cardY - getScrollOffset(), panelIds[choiceIndex]);
            drawItemRow(screenGraphics, (byte)2, -commandSlideDistance + commandSlideProgress);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(!isNewKey(4) && !isNewKey(256)) {
                  if(!isNewKey(8) && !isNewKey(1024)) {
                     if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           setNextState(69);
                        }
                        break;
                     }

                     isBusy = false;
                     setNextState(targets[choiceIndex]);
                     playSound((byte)1, 1);
                     break;
                  }

                  ++choiceIndex;
                  if(choiceIndex > targets.length - 1) {
                     choiceIndex = 0;
                  } else {
                     moveTicks = moveTicksStart;
                  }

                  resetAfterChoice(false);
                  playSound((byte)0, 1);
                  break;
               }

               --choiceIndex;
               if(choiceIndex < 0) {
                  choiceIndex = (byte)(targets.length - 1);
               } else {
                  moveTicks = moveTicksStart;
               }

               resetAfterChoice(true);
               playSound((byte)0, 1);
            }
            break;
         }
         case 18:
         case 88:
            if(gameStatus == 88) {
               drawBackground(screenGraphics);
            } else {
               drawFullBackground(screenGraphics);
            }

            drawSoundOptions(screenGraphics, musicVolume);
            drawCommandBars(screenGraphics, (byte)-1, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(gameStatus == 88) {
               handlePause();
            }

            if(isIdle()) {
               if(isNewKey(131072)) {
                  if(gameStatus == 88) {
                     setNextState(11);
                     resetKeyState();
                     break;
                  }

                  setNextState(7);
                  break;
               }

               // Keys 2/4096 and 1/64 toggle volumeRowSelected when onOffRowShown, and otherwise set it.
               // While locked, 4/256 lowers and 8/1024 raises musicVolume within 0..5, applied
               // at once except in 88. While unlocked, either key flips soundOn and applies the
               // settings.
               if(!isNewKey(2) && !isNewKey(4096)) {
                  if(!isNewKey(1) && !isNewKey(64)) {
                     if(!isNewKey(4) && !isNewKey(256)) {
                        if(!isNewKey(8) && !isNewKey(1024)) {
                           break;
                        }

                        if(volumeRowSelected) {
                           ++musicVolume;
                           if(musicVolume > 5) {
                              musicVolume = 5;
                           }

                           rightArrowShift = 2;
                           if(gameStatus != 88) {
                              setVolume(musicVolume);
                           }
                           break;
                        }

                        soundOn = !soundOn;
                        Main.applySettings();
                        break;
                     }

                     if(volumeRowSelected) {
                        --musicVolume;
                        if(musicVolume < 0) {
                           musicVolume = 0;
                        }

                        leftArrowShift = 2;
                        if(gameStatus != 88) {
                           setVolume(musicVolume);
                        }
                        break;
                     }

                     soundOn = !soundOn;
                     Main.applySettings();
                     break;
                  }

                  if(onOffRowShown) {
                     volumeRowSelected = !volumeRowSelected;
                     break;
                  }

                  volumeRowSelected = true;
                  break;
               }

               if(onOffRowShown) {
                  volumeRowSelected = !volumeRowSelected;
                  break;
               }

               volumeRowSelected = true;
            }
            break;
         case 22:
         case 89: {
            if(gameStatus == 89) {
               drawBackground(screenGraphics);
            } else {
               drawFullBackground(screenGraphics);
            }

            drawHelpPanel(screenGraphics);
            screenGraphics.setClip(listX, listY - slideDistance + slideProgress, listWidth, listHeight);
            if(remeasureList) {
               // As in case 6, a remeasureList frame draws the list 240 pixels to the right, off screen,
               // only to measure scrollLimit for the new page.
               scrollLimit = drawTypedList(screenGraphics, listX + 4 + 240, listY + 2 - scrollPos, helpPage, listWidth - 8 - 8);
               remeasureList = false;
            } else {
               drawTypedList(screenGraphics, listX + 4, listY + 2 - scrollPos - slideDistance + slideProgress, helpPage, listWidth - 8 - 8);
            }

            screenGraphics.setClip(0, 0, 240, 320);
            int pageCount = 0;
            if(scrollLimit - listY - listHeight > 0) {
               int overflow = scrollLimit - listY - listHeight;
               int extraPage = 0;
               if(overflow % 15 != 0) {
                  extraPage = 1;
               }

               pageCount = overflow / 15 + extraPage;
               drawScrollBar(screenGraphics, listX + listWidth - 6, listY - slideDistance + slideProgress, listHeight, scrollStep, pageCount);
            }

            // Shift binds looser than minus, so listWidth - 30 >> 1 is (listWidth - 30) / 2. With
            // listWidth 200 the header starts at listX + 100 - 85 + 9 = listX + 24.
            drawHeader(screenGraphics, listX + (listWidth >> 1) - (listWidth - 30 >> 1) + 9, listY + listHeight + 5 - slideDistance + slideProgress, listWidth - 30 - 20, helpPage, 2, false);
            drawCommandBars(screenGraphics, (byte)-1, (byte)1, commandSlideDistance - commandSlideProgress);
            if(gameStatus == 89) {
               handlePause();
            }

            checkTransition(pendingScene);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  if(gameStatus == 89) {
                     setNextState(11);
                     resetKeyState();
                     break;
                  }

                  setNextState(7);
                  break;
               }

               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     if(!isNewKey(4) && !isNewKey(256)) {
                        if(!isNewKey(8) && !isNewKey(1024)) {
                           break;
                        }

                        // helpPage selects page 0 or 1. A page change resets scroll and page
                        // index and sets remeasureList to re-measure. It also sets headerRightShift (forward) or
                        // headerLeftShift (back) to 2.
                        ++helpPage;
                        if(helpPage > 1) {
                           helpPage = 1;
                           break;
                        }

                        remeasureList = true;
                        scrollPos = 0;
                        scrollStep = 0;
                        headerRightShift = 2;
                        break;
                     }

                     --helpPage;
                     if(helpPage < 0) {
                        helpPage = 0;
                        break;
                     }

                     remeasureList = true;
                     scrollPos = 0;
                     scrollStep = 0;
                     headerLeftShift = 2;
                     break;
                  }

                  scrollPos += 15;
                  ++scrollStep;
                  if(scrollLimit - listY - listHeight > 0) {
                     if(scrollPos > scrollLimit - listY - listHeight) {
                        scrollPos = scrollLimit - listY - listHeight;
                     }
                  } else {
                     scrollPos = 0;
                  }

                  if(scrollStep > pageCount) {
                     scrollStep = (byte)pageCount;
                  }
                  break;
               }

               scrollPos -= 15;
               --scrollStep;
               if(scrollPos < 0) {
                  scrollPos = 0;
               }

               if(scrollStep < 0) {
                  scrollStep = 0;
               }
            }
            break;
         }
         case 46:
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(0);
            screenGraphics.drawString("移动LOGO", 120, 160, 17);
            if(tickCounter > 40) {
               setScene(0);
            }
            break;
         case 52:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            return;
         case 53:
            // debug menu
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("1.服务器", 0, 0, 0);
            graphics.drawString("3.客户端", 0, 20, 0);
            graphics.drawString("7.单机", 0, 40, 0);
            graphics.drawString("9.无敌", 0, 60, 0);
            graphics.drawString("按左右调整ai难度0-2", 0, 80, 0);
            graphics.drawString("ai级别" + Actor.trainingCpuLevel, 0, 100, 0);
            graphics.drawString("0.教学模式", 0, 120, 0);
            graphics.drawString("2.木桶关", 0, 140, 0);
            graphics.drawString("8.黄金贼关", 0, 160, 0);
            graphics.drawString("返回", 0, 300, 0);
            if(hasFlags(2)) {
               graphics.drawString("GOD mod", 80, 300, 0);
            }

            // Debug keys: 32 and 128 enter 54 and 56 with flag 16, and 2048 starts through 9. 8192
            // toggles flag 2. 16, 64 and 4096 start with flag 1, 8 or 32, the last two with
            // secondHero -1.
            if(isNewKey(32)) {
               setFlagsExclusive(16);
               setScene(54);
               return;
            }

            if(isNewKey(128)) {
               setFlagsExclusive(16);
               setScene(56);
               return;
            }

            if(isNewKey(2048)) {
               setScene(9);
               return;
            }

            if(isNewKey(8192)) {
               if(hasFlags(2)) {
                  clearFlags(2);
                  return;
               }

               setFlagsExclusive(2);
               return;
            }

            if(isNewKey(65536)) {
               setScene(52);
               return;
            }

            // Keys 4 and 8 cycle Actor.trainingCpuLevel through 0, 1 and 2, wrapping both ways.
            if(isNewKey(4)) {
               Actor.trainingCpuLevel--;
               if(Actor.trainingCpuLevel < 0) {
                  Actor.trainingCpuLevel = 2;
               }
               return;
            }

            if(isNewKey(8)) {
               Actor.trainingCpuLevel++;
               if(Actor.trainingCpuLevel == 3) {
                  Actor.trainingCpuLevel = 0;
               }
               return;
            }

            if(isNewKey(16)) {
               setFlagsExclusive(1);
               setScene(9);
               return;
            }

            if(isNewKey(64)) {
               secondHero = -1;
               setFlagsExclusive(8);
               setScene(9);
               return;
            }

            if(isNewKey(4096)) {
               secondHero = -1;
               setFlagsExclusive(32);
               setScene(9);
            }
            return;
         case 54:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardWidth, cardHeight, 0);
            drawText(menuFrames[43], screenGraphics, cardX + (cardWidth >> 1), cardY + (cardHeight >> 1) - 6, cardWidth, 2, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawCommandBars(screenGraphics, (byte)0, (byte)-1, 0);
            if(anyKeyNew()) {
               setScene(55);
            }
            break;
         case 55:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardWidth, cardHeight, 0);
            // The frame index 44 + tickCounter % 3 changes every frame, cycling through 44, 45 and 46.
            drawText(menuFrames[44 + tickCounter % 3], screenGraphics, cardX + (cardWidth >> 1) - 24, cardY + (cardHeight >> 1) - 6, cardWidth, 0, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawCommandBars(screenGraphics, (byte)-1, (byte)1, 0);
            if(isNewKey(131072)) {
               setScene(73);
            }
            break;
         case 56:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardWidth, cardHeight, 0);
            drawText(menuFrames[44 + tickCounter % 3], screenGraphics, cardX + (cardWidth >> 1) - 24, cardY + (cardHeight >> 1) - 6, cardWidth, 0, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawCommandBars(screenGraphics, (byte)-1, (byte)1, 0);
            if(isNewKey(131072)) {
               setScene(73);
            }
            break;
         case 57:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardWidth, cardHeight, 0);
            drawText(menuFrames[43], screenGraphics, cardX + (cardWidth >> 1), cardY + (cardHeight >> 1) - 6, cardWidth, 2, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawCommandBars(screenGraphics, (byte)1, (byte)1, 0);
            if(anyKeyNew()) {
               setScene(60);
            }
            break;
         case 58:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawText(fontFrames[16], screenGraphics, 120, GameData.rects[9][5] + 14, GameData.rects[9][6], 2, 16777215);
            drawItemRow(screenGraphics, (byte)15, 0);
            drawCommandBars(screenGraphics, (byte)0, (byte)0, 0);
            if(anyKeyNew()) {
               setScene(73);
            }
            break;
         case 59: {
            drawFullBackground(screenGraphics);
            drawPlaceholder(screenGraphics, barLeftX, barY - slideDistance + slideProgress, barHeight);
            drawPlaceholder(screenGraphics, barRightX, barY - slideDistance + slideProgress, barHeight);
            drawSelector(screenGraphics, cardX, cardY - slideDistance + slideProgress, cardWidth, cardHeight, 0);
            drawRectFrame(screenGraphics, listX, listY - slideDistance + slideProgress, listWidth, listHeight);
            int pageTotal = itemNames.size() / 4;
            int rowsPerPage = 4;
            if(itemNames.size() % rowsPerPage != 0) {
               ++pageTotal;
            }

            // nameIndex is the absolute index of the highlighted name: row nameRow on page namePage.
            // For example row 2 of page 1 is 6.
            nameIndex = nameRow + namePage * rowsPerPage;
            int rowHeight = Font.getDefaultFont().getHeight() + 2;
            for(int row = 0; row < rowsPerPage; ++row) {
               if(row == nameRow) {
                  drawBorderedBox(screenGraphics, listX + 4, listY + 19 + row * rowHeight - slideDistance + slideProgress, listWidth - 8, rowHeight);
                  // Names wider than the box scroll as a marquee. nameScrollX[nameIndex] is the
                  // leftward offset and grows 3 per frame. Once it passes the text width it becomes
                  // -listWidth - 12, which puts the text start right of the clip so it re-enters
                  // from the right edge.
                  if(itemWidths[nameIndex] > listWidth - 8 - 4) {
                     nameScrollX[nameIndex] += 3;
                     if(nameScrollX[nameIndex] > itemWidths[nameIndex]) {
                        nameScrollX[nameIndex] = -listWidth - 8 - 4;
                     }
                  }
               }

               screenGraphics.setColor(12572160);
               if(row + namePage * rowsPerPage < itemNames.size()) {
                  screenGraphics.setClip(listX + 4 + 2, listY + 2 + 19 + row * rowHeight - slideDistance + slideProgress, listWidth - 8 - 4, rowHeight - 4);
                  screenGraphics.drawString((String)itemNames.elementAt(row + namePage * rowsPerPage), listX + 3 + 4 - nameScrollX[row + namePage * rowsPerPage], listY + 3 + 19 + row * rowHeight - slideDistance + slideProgress, 0);
                  screenGraphics.setClip(0, 0, 240, 320);
               }
            }

            drawHeader(screenGraphics, listX - 2, listY + listHeight + 9 - slideDistance + slideProgress, 158, namePage, pageTotal, true);
            drawItemRow(screenGraphics, (byte)16, 0);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, 0);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(isNewKey(131072)) {
                  setScene(73);
                  break;
               }

               if(!isNewKey(1048576) && !isNewKey(512) && !isNewKey(65536)) {
                  if(!isNewKey(1) && !isNewKey(64)) {
                     if(!isNewKey(2) && !isNewKey(4096)) {
                        if(isNewKey(16384)) {
                           --namePage;
                           if(namePage < 0) {
                              namePage = 0;
                           } else {
                              headerLeftShift = 2;
                           }

                           for(int row = 0; row < itemWidths.length; ++row) {
                              nameScrollX[row] = 0;
                           }

                           nameIndex = nameRow + namePage * rowsPerPage;
                           if(itemWidths[nameIndex] > listWidth - 8 - 4) {
                              nameScrollX[nameIndex] = -listWidth - 8 - 4;
                           }
                           break;
                        }

                        if(isNewKey(32768)) {
                           ++namePage;
                           if(namePage == pageTotal - 1) {
                              nameRow = 0;
                           }

                           if(namePage > pageTotal - 1) {
                              namePage = pageTotal - 1;
                           } else {
                              headerRightShift = 2;
                           }

                           for(int row = 0; row < itemWidths.length; ++row) {
                              nameScrollX[row] = 0;
                           }

                           nameIndex = nameRow + namePage * rowsPerPage;
                           if(itemWidths[nameIndex] > listWidth - 8 - 4) {
                              nameScrollX[nameIndex] = -listWidth - 8 - 4;
                           }
                        }
                        break;
                     }

                     ++nameRow;
                     int lastRow = Math.min(rowsPerPage, itemNames.size() - namePage * rowsPerPage) - 1;
                     if(nameRow > lastRow) {
                        nameRow = lastRow;
                     }

                     for(int row = 0; row < itemWidths.length; ++row) {
                        nameScrollX[row] = 0;
                     }

                     nameIndex = nameRow + namePage * rowsPerPage;
                     if(itemWidths[nameIndex] > listWidth - 8 - 4) {
                        nameScrollX[nameIndex] = -listWidth - 8 - 4;
                     }
                     break;
                  }

                  --nameRow;
                  if(nameRow < 0) {
                     nameRow = 0;
                  }

                  for(int row = 0; row < itemWidths.length; ++row) {
                     nameScrollX[row] = 0;
                  }

                  nameIndex = nameRow + namePage * rowsPerPage;
                  if(itemWidths[nameIndex] > listWidth - 8 - 4) {
                     nameScrollX[nameIndex] = -listWidth - 8 - 4;
                  }
                  break;
               }

               setScene(57);
            }
            break;
         }
         case 60:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardWidth, cardHeight, 0);
            drawText(menuFrames[44 + tickCounter % 3], screenGraphics, cardX + (cardWidth >> 1) - 24, cardY + (cardHeight >> 1) - 6, cardWidth, 0, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawCommandBars(screenGraphics, (byte)-1, (byte)-1, 0);
            break;
         case 61:
            playMusic(5 + secondHero, -1);
            drawLevel(graphics);
            if(isFlag16Clear()) {
               updateRoundStart();
            }

            drawStartShutter();
            Actor.updateAll();
            handlePause();
            break;
         case 62:
            checkPauseKey();
            drawLevel(graphics);
            if(isFlag16Clear()) {
               updateLevel();
            }

            if(!hasFlags(1024)) {
               paintHud();
            }

            drawMenuIcon();
            // Both entryDone must be set. With Actor.stats[10] at 0 and no time-out draw pending, flag 4
            // diverts to 63 and flags 1024 plus 2048 divert to 102. Otherwise two type-15 actors
            // are spawned and play moves to 64.
            if(entryDone[0] && entryDone[1]) {
               if(hasFlags(4) && Actor.stats[10] == 0 && !timeoutDraw) {
                  setScene(63);
               } else if(hasFlags(1024) && hasFlags(2048) && Actor.stats[10] == 0 && !timeoutDraw) {
                  setScene(102);
               } else {
                  // The first actor's pose is 5 + Actor.stats[10], for example 7 when
                  // stats[10] is 2.
                  int roundWordPose = 5 + Actor.stats[10];
                  if(timeoutDraw) {
                     timeoutDraw = false;
                  }

                  // Shift binds looser than plus, so the whole sum is scaled by 256. x is
                  // (cameraX + 542) << 8 and y 38400 is 150 << 8. The second actor sits 219
                  // units to the left, at cameraX + 323.
                  Actor.create(15, roundWordPose, cameraX + 240 + 83 + 125 + 94 << 8, 38400, false);
                  Actor.create(15, 4, cameraX + 240 + 83 << 8, 38400, false);
                  setScene(64);
               }
            }

            Actor.updateAll();
            drawWipe();
            handlePause();
            break;
         case 63:
            drawLevel(graphics);
            updateLevel();
            paintHud();
            if(entryDone[0] && entryDone[1]) {
               if(hasFlags(8192)) {
                  clearFlags(8192);
               }

               Actor.create(15, 5 + Actor.stats[10], cameraX + 240 + 83 + 125 + 94 << 8, 38400, false);
               Actor.create(15, 4, cameraX + 240 + 83 << 8, 38400, false);
               setScene(64);
            }
            break;
         case 64:
            checkPauseKey();
            drawLevel(graphics);
            if(isFlag16Clear()) {
               updateLevel();
            }

            paintHud();
            tickCountdown();
            drawMenuIcon();
            if(hasFlags(8)) {
               updateBarrelStage();
            }

            Actor.updateAll();
            handlePause();
            break;
         case 65:
            checkPauseKey();
            if(isFlag16Clear()) {
               updateLevel();
            }

            drawLevel(graphics);
            paintHud();
            if(isFlag16Clear()) {
               ++roundEndTicks;
               if(Actor.roundDecided) {
                  showRoundResult();
               }

               // After 60 active frames the round ends. Without flags 4 and 32768 it goes to 66.
               // With either flag, Actor.stats[15] of 2 or more adds the three bonus parts to
               // totalBonus and goes to 76, and anything less goes to 66.
               if(roundEndTicks / 60 > 0) {
                  shutterHeight = 0;
                  if(!hasFlags(4) && !hasFlags(32768)) {
                     setScene(66);
                  } else if(Actor.stats[15] >= 2) {
                     totalBonus += streakBonus + timeBonus + healthBonus;
                     setScene(76);
                  } else {
                     setScene(66);
                  }
               }
            }

            Actor.updateAll();
            handlePause();
            break;
         case 66:
            checkPauseKey();
            if(isFlag16Clear()) {
               updateLevel();
            }

            drawLevel(graphics);
            paintHud();
            if(isFlag16Clear()) {
               // If canContinue() holds, checkFinish runs. Otherwise continuePromptShown raises the retry prompt
               // below, which stays until it is answered.
               if(canContinue()) {
                  checkFinish();
               } else {
                  continuePromptShown = true;
               }
            }

            if(continuePromptShown) {
               drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7] + 15, 0);
               if(hasFlags(32768)) {
                  drawText(menuFrames[119], screenGraphics, 120, GameData.rects[9][5] + 12, GameData.rects[9][6], 2, 33535);
                  drawText(menuFrames[120], screenGraphics, 120, GameData.rects[9][5] + 12 + 15, GameData.rects[9][6], 2, 33535);
               } else {
                  drawText(menuFrames[115], screenGraphics, 120, GameData.rects[9][5] + 12, GameData.rects[9][6], 2, 33535);
                  drawText(menuFrames[116], screenGraphics, 120, GameData.rects[9][5] + 12 + 15, GameData.rects[9][6], 2, 33535);
               }

               drawCommandBars(screenGraphics, (byte)0, (byte)1, 0);
               if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                  if(isNewKey(131072)) {

                     setScene(81);
                  }
               } else {
                  if(hasFlags(32768)) {
                     addFlags(65536);
                  }

                  resetLevel();
                  Actor.resetAll();
                  spawnPlayers();
                  initSpriteData();
                  initRoundStart();
                  totalBonus = 0;
                  setScene(61);
               }
            }

            drawShutter();
            Actor.updateAll();
            handlePause();
            break;
         case 67: {
            drawFullBackground(screenGraphics);
            byte[] modes = new byte[]{0, 1, 2};
            drawOptionList(screenGraphics, modes, choiceIndex);
            screenGraphics.drawImage(iconImage, 79, 22, 0);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(!isNewKey(1) && !isNewKey(64)) {
                  if(!isNewKey(2) && !isNewKey(4096)) {
                     if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           setNextState(7);
                        }
                        break;
                     }

                     if(modes[choiceIndex] == 2) {
                        setNextState(70);
                     } else if(modes[choiceIndex] == 0) {
                        setNextState(80);
                     } else if(modes[choiceIndex] == 1) {
                        setNextState(108);
                     }

                     playSound((byte)1, 1);
                     break;
                  }

                  ++choiceIndex;
                  if(choiceIndex > modes.length - 1) {
                     choiceIndex = 0;
                  } else {
                     moveTicks = moveTicksStart;
                  }

                  playSound((byte)0, 1);
                  resetAfterChoice(false);
                  break;
               }

               --choiceIndex;
               if(choiceIndex < 0) {
                  choiceIndex = (byte)(modes.length - 1);
               } else {
                  moveTicks = moveTicksStart;
               }

               playSound((byte)0, 1);
               resetAfterChoice(true);
            }
            break;
         }
         case 68:
         case 69:
         case 80:
         case 84:
         case 85:
            drawFullBackground(screenGraphics);
            opponentIndex = -1;
            if(heroIndex != -1) {
               firstHero = GameData.heroIds[heroIndex];
            }

            if(gameStatus == 80) {
               setFlagsExclusive(1);
               // In state 80 the level follows the hero: firstHero + 1, with 6 wrapping back to
               // 0.
               secondHero = firstHero + 1;
               if(secondHero > 5) {
                  secondHero = 0;
               }

               screenGraphics.drawImage(heroStageImage, 5, 180, 0);
               drawHeroWheel(screenGraphics, heroIndex, opponentIndex);
               screenGraphics.drawImage(spotlightImages[0], 92, 92, 0);
               screenGraphics.drawImage(spotlightImages[1], 19, 89, 0);
               screenGraphics.drawRegion(spotlightImages[1], 0, 0, spotlightImages[1].getWidth(), spotlightImages[1].getHeight(), 2, 144, 89, 0);
               if(heroChosen && choiceTicks > 0 && (choiceTicks % 2 == 0 || choiceTicks > 8)) {
                  screenGraphics.drawImage(spotlightImages[2], 68, 150, 0);
                  screenGraphics.drawImage(spotlightImages[3], 21, 132, 0);
                  screenGraphics.drawRegion(spotlightImages[3], 0, 0, spotlightImages[3].getWidth(), spotlightImages[3].getHeight(), 2, 42, 132, 0);
                  screenGraphics.drawImage(spotlightImages[4], 78, 118, 0);
               }

               drawActorAt(screenGraphics, GameData.heroIds[heroIndex]);
            } else if(gameStatus == 84) {
               drawScene(screenGraphics, cardX, cardY - getScrollOffset(), heroIndex, opponentIndex, 86);
            } else if(gameStatus == 85) {
               secondHero = GameData.heroIds[heroIndex];
               drawScene(screenGraphics, cardX, cardY - getScrollOffset(), heroIndex, opponentIndex, 87);
            } else {
               if(hasFlags(512)) {
                  secondHero = GameData.random(0, 5);
               }

               drawScene(screenGraphics, cardX, cardY - getScrollOffset(), heroIndex, opponentIndex, 13);
            }

            drawNamePlate(screenGraphics, GameData.heroIds[heroIndex]);
            screenGraphics.drawImage(chooseBarImage, 39, 3, 0);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            // After confirming, rouletteTicks drops by one each frame and a new random index is
            // drawn on every even value. Reaching 0 sets opponentBlinkTicks to 8.
            if(heroChosen && rouletteTicks > 0) {
               if(rouletteTicks % 2 == 0) {
                  opponentIndex = (byte)GameData.random(0, 5);
               }

               --rouletteTicks;
               if(rouletteTicks == 0) {
                  opponentBlinkTicks = 8;
               }
            }

            checkTransition(pendingScene);
            // Selection keys are ignored once heroChosen is set. The hero index wraps over 0..5 in both
            // directions.
            if(isIdle() && !heroChosen) {
               if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                  if(!isNewKey(1) && !isNewKey(64) && !isNewKey(4) && !isNewKey(256)) {
                     if(!isNewKey(2) && !isNewKey(4096) && !isNewKey(8) && !isNewKey(1024)) {
                        if(isNewKey(131072)) {
                           if(gameStatus == 80) {
                              setNextState(67);
                              break;
                           }

                           if(gameStatus == 84) {
                              setNextState(73);
                              break;
                           }

                           if(gameStatus == 85) {
                              setNextState(73);
                              break;
                           }

                           setNextState(8);
                        }
                        break;
                     }

                     --heroIndex;
                     if(heroIndex < 0) {
                        heroIndex = 5;
                     }

                     turnHeroWheel(true);
                     rightArrowShift = 3;
                     break;
                  }

                  ++heroIndex;
                  if(heroIndex > 5) {
                     heroIndex = 0;
                  }

                  turnHeroWheel(false);
                  leftArrowShift = 3;
                  break;
               }

               // On confirm the blink starts and the chosen actor is posed before heroChosen locks
               // input.
               heroBlinkTicks = 8;
               actorList[GameData.heroIds[heroIndex]].setPose(0, true);
               heroChosen = true;
            }
            break;
         case 70: {
            drawFullBackground(screenGraphics);
            screenGraphics.drawImage(heroStageImage, 5, 180, 0);
            drawHeroWheel(screenGraphics, heroIndex, opponentIndex);
            screenGraphics.drawImage(spotlightImages[0], 92, 92, 0);
            screenGraphics.drawImage(spotlightImages[1], 19, 89, 0);
            screenGraphics.drawRegion(spotlightImages[1], 0, 0, spotlightImages[1].getWidth(), spotlightImages[1].getHeight(), 2, 144, 89, 0);
            if(heroChosen && choiceTicks > 0 && (choiceTicks % 2 == 0 || choiceTicks > 6)) {
               screenGraphics.drawImage(spotlightImages[2], 68, 150, 0);
               screenGraphics.drawImage(spotlightImages[3], 21, 132, 0);
               screenGraphics.drawRegion(spotlightImages[3], 0, 0, spotlightImages[3].getWidth(), spotlightImages[3].getHeight(), 2, 42, 132, 0);
               screenGraphics.drawImage(spotlightImages[4], 78, 118, 0);
            }

            drawActorAt(screenGraphics, GameData.heroIds[heroIndex]);
            if(heroIndex != -1) {
               firstHero = GameData.heroIds[heroIndex];
            }

            if(opponentIndex != -1) {
               secondHero = randomPicks[0];
            }

            drawNamePlate(screenGraphics, GameData.heroIds[heroIndex]);
            screenGraphics.drawImage(chooseBarImage, 39, 3, 0);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            if(heroChosen && rouletteTicks > 0) {
               if(rouletteTicks % 2 == 0) {
                  opponentIndex = (byte)GameData.random(0, 5);
                  if(opponentIndex == heroIndex && (opponentIndex == 0 || opponentIndex == 5)) {
                     opponentIndex = 3;
                  }
               }

               --rouletteTicks;
               if(rouletteTicks == 0) {
                  opponentBlinkTicks = 8;
               }
            }

            checkTransition(pendingScene);
            if(isIdle() && !heroChosen) {
               if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                  if(!isNewKey(1) && !isNewKey(64) && !isNewKey(4) && !isNewKey(256)) {
                     if(!isNewKey(2) && !isNewKey(4096) && !isNewKey(8) && !isNewKey(1024)) {
                        if(isNewKey(131072)) {
                           setNextState(67);
                        }
                        break;
                     }

                     --heroIndex;
                     if(heroIndex < 0) {
                        heroIndex = 5;
                     }

                     turnHeroWheel(true);
                     rightArrowShift = 3;
                     break;
                  }

                  ++heroIndex;
                  if(heroIndex > 5) {
                     heroIndex = 0;
                  }

                  turnHeroWheel(false);
                  leftArrowShift = 3;
                  break;
               }

               heroBlinkTicks = 8;
               heroChosen = true;
               actorList[GameData.heroIds[heroIndex]].setPose(0, true);
               opponentIndex = (byte)GameData.random(0, 5);
               if(opponentIndex == heroIndex && (opponentIndex == 0 || opponentIndex == 5)) {
                  opponentIndex = 3;
               }

               // pick the other heroes in random order
               byte[] heroIds = GameData.heroIds;
               Vector otherHeroes = new Vector();
               for(int id = 0; id < heroIds.length; ++id) {
                  if(id != GameData.heroIds[heroIndex]) {
                     otherHeroes.addElement(new StringBuffer(String.valueOf(id)).toString());
                  }
               }

               for(int pick = 0; pick < 5; ++pick) {
                  byte slot = (byte)GameData.random(0, otherHeroes.size() - 1);
                  String value = (String)otherHeroes.elementAt(slot);
                  randomPicks[pick] = Integer.parseInt(value);
                  otherHeroes.removeElementAt(slot);
               }
            }
            break;
         }
         case 71: {
            drawFullBackground(screenGraphics);
            int[] targets = new int[]{9, 74};
            byte[] panelIds = new byte[targets.length];
            drawChoicePanel(screenGraphics, cardX, cardY - getScrollOffset(), panelIds[choiceIndex]);
            drawItemRow(screenGraphics, (byte)2, -commandSlideDistance + commandSlideProgress);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(!isNewKey(4) && !isNewKey(256)) {
                  if(!isNewKey(8) && !isNewKey(1024)) {
                     if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
                        if(isNewKey(131072)) {
                           setNextState(70);
                        }
                        break;
                     }

                     isBusy = true;
                     setNextState(targets[choiceIndex]);
                     playSound((byte)1, 1);
                     break;
                  }

                  ++choiceIndex;
                  if(choiceIndex > targets.length - 1) {
                     choiceIndex = 0;
                  } else {
                     moveTicks = moveTicksStart;
                  }

                  resetAfterChoice(false);
                  playSound((byte)0, 1);
                  break;
               }

               --choiceIndex;
               if(choiceIndex < 0) {
                  choiceIndex = (byte)(targets.length - 1);
               } else {
                  moveTicks = moveTicksStart;
               }

               resetAfterChoice(true);
               playSound((byte)0, 1);
            }
            break;
         }
         case 73: {
            drawFullBackground(screenGraphics);
            drawPlaceholder(screenGraphics, barLeftX, barY - slideDistance + slideProgress, barHeight);
            drawPlaceholder(screenGraphics, barRightX, barY - slideDistance + slideProgress, barHeight);
            byte[] modes = new byte[]{0, 1, 2};
            for(byte row = 0; row < modes.length; ++row) {
               // Rows are spaced cardHeight + 20 apart. The cursor stops at both ends without
               // wrapping.
               drawFramedPanel(screenGraphics, cardX, cardY + row * (cardHeight + 20) - slideDistance + slideProgress, cardWidth, cardHeight, moveTicks, linkMenuRow == row);
               drawSpriteRegion(screenGraphics, modes[row], cardX + (cardWidth >> 1), cardY + (cardHeight >> 1) - 9 + row * (cardHeight + 20) - slideDistance + slideProgress, 17, linkMenuRow == row);
            }

            drawItemRow(screenGraphics, (byte)11, -commandSlideDistance + commandSlideProgress);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(!isNewKey(1048576) && !isNewKey(512) && !isNewKey(65536)) {
                  if(!isNewKey(1) && !isNewKey(64)) {
                     if(!isNewKey(2) && !isNewKey(4096)) {
                        if(isNewKey(131072)) {
                           setNextState(67);
                        }
                        break;
                     }

                     ++linkMenuRow;
                     if(linkMenuRow > modes.length - 1) {
                        linkMenuRow = (byte)(modes.length - 1);
                        break;
                     }

                     moveTicks = moveTicksStart;
                     break;
                  }

                  --linkMenuRow;
                  if(linkMenuRow < 0) {
                     linkMenuRow = 0;
                     break;
                  }

                  moveTicks = moveTicksStart;
                  break;
               }

               if(linkMenuRow == 0) {
                  setNextState(84);
                  break;
               }

               if(linkMenuRow == 1) {
                  setNextState(85);
                  break;
               }

               if(linkMenuRow == 2) {
                  setNextState(83);
               }
            }
            break;
         }
         case 74:
            drawFullBackground(screenGraphics);
            drawTextPage(graphics);
            break;
         case 76:
            updateMatchResults();
            break;
         case 77:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawText(fontFrames[14], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 16777215);
            handlePause();
            break;
         case 78:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawText(fontFrames[14], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 16777215);
            if(isKeyIn(Actor.keyStates, 131072)) {
               setScene(returnScreen);
            }

            handlePause();
            break;
         case 79:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, cardX, cardY, cardWidth, cardHeight, 0);
            drawText(menuFrames[47], screenGraphics, cardX + (cardWidth >> 1), cardY + (cardHeight >> 1) - 6, cardWidth, 2, 16777215);
            drawItemRow(screenGraphics, (byte)14, 0);
            drawCommandBars(screenGraphics, (byte)-1, (byte)-1, 0);
            updateWaiting();
            break;
         case 81:
         case 92:
         case 93:
         case 96:
            drawMenuBackground(screenGraphics);
            drawLoadingBar(screenGraphics, 85, 232, loadStage, true);
            resetState();
            if(showOverWin) {
               screenGraphics.drawImage(overWinImage, 120, 110, 3);
            }

            checkTransition(pendingScene);
            if(isIdle()) {
               // Loading advances one step per idle frame and stops at 100. Each numbered step
               // runs once, when loadStage reaches it. Step 100 repeats every frame until
               // loadingAnim.isDone(). Most images load only when null, so images already held survive a
               // second pass.
               ++loadStage;
               if(loadStage > 100) {
                  loadStage = 100;
               }

               // resources are loaded a few at a time, one step per frame
               switch(loadStage) {
               case 18:
                  stageIndex = 0;
                  totalBonus = 0;
                  streakSum = 0;
                  timeSum = 0;
                  healthSum = 0;
                  break;
               case 19:
                  releaseImages();
                  break;
               case 20:
                  if(titleImage == null) {
                     titleImage = loadImage("/title.img");
                  }

                  tintWidth = titleImage.getWidth();
                  tintHeight = titleImage.getHeight();
                  if(mainMenuTextImage == null) {
                     mainMenuTextImage = loadImage("/mainmenustr.img");
                  }

                  barSrcWidth = mainMenuTextImage.getWidth();
                  barSrcHeight = mainMenuTextImage.getHeight() / 6;
                  break;
               case 21:
                  if(menuFrames == null) {
                     loadMenuFrames("/menufont.bin");
                  }
                  break;
               case 22:
                  applyFlag(true);
                  break;
               case 23:
                  if(num01Image == null) {
                     num01Image = loadImage("/Num01.img");
                  }
                  break;
               case 27:
                  heroStageImage = loadImage("/heroface_wutai.img");
                  spotlightImages = new Image[5];
                  spotlightImages[0] = loadImage("/Light_back.img");
                  spotlightImages[1] = loadImage("/Light_back_lift.img");
                  spotlightImages[2] = loadImage("/Light_Front.img");
                  spotlightImages[3] = loadImage("/Light_Front_lift.img");
                  spotlightImages[4] = loadImage("/Light_Main.img");
                  arrowImage = loadImage("/choosejiantou.img");
                  chooseBarImage = loadImage("/headtop_herochoosebar.img");
                  if(modeChooseImage == null) {
                     modeChooseImage = loadImage("/modechoose.img");
                  }

                  itemImage = loadImage("/modechoose_cloud.img");
                  iconImage = loadImage("/modechoose_str.img");
                  if(musicLabelImage == null) {
                     musicLabelImage = loadImage("/option_music.img");
                  }

                  if(vibrationImage == null) {
                     vibrationImage = loadImage("/optionVibration.img");
                  }

                  if(vibrationIconImage == null) {
                     vibrationIconImage = loadImage("/optionVibration_icon.img");
                  }

                  if(buttonImage == null) {
                     buttonImage = loadImage("/kuangzi.img");
                  }

                  if(optionArrowImage == null) {
                     optionArrowImage = loadImage("/optionjiantou.img");
                  }

                  if(settingsImage == null) {
                     settingsImage = loadImage("/option_shezhi.img");
                  }

                  if(helpImage == null) {
                     helpImage = loadImage("/Top_help.img");
                  }

                  aboutImage = loadImage("/top_about.img");
                  break;
               case 32:
                  if(userIconImage == null) {
                     userIconImage = loadImage("/chooseusericon.img");
                  }

                  userIconWidth = userIconImage.getWidth() >> 1;
                  userIconHeight = userIconImage.getHeight();
                  if(heroNameImage == null) {
                     heroNameImage = loadImage("/chooseplayname.img");
                  }

                  if(paiziImage == null) {
                     paiziImage = loadImage("/paizi.img");
                  }
                  break;
               case 33:
                  if(mainMenuBackImage == null) {
                     mainMenuBackImage = loadImage("/mainmodeback.img");
                  }
                  break;
               case 34:
                  if(lowerMenuImage == null) {
                     lowerMenuImage = loadImage("/LowerMenuStr.img");
                  }
                  break;
               case 35:
                  // A failing loadAnimation is printed and the rest of this list is skipped. Loading
                  // still goes on to step 36, which reads levels[20], levels[35] and levels[43].
                  try {
                     loadAnimation(17, true);
                     loadAnimation(20, true);
                     loadAnimation(35, true);
                     loadAnimation(36, true);
                     loadAnimation(37, true);
                     loadAnimation(38, true);
                     loadAnimation(39, true);
                     loadAnimation(40, true);
                     loadAnimation(41, true);
                     loadAnimation(43, true);
                     break;
                  } catch (Exception exception) {
                     exception.printStackTrace();
                     break;
                  }
               case 36:
                  sprites[20].animation = animations[20];
                  sprites[35].animation = animations[35];
                  sprites[43].animation = animations[43];
                  gearActor = Actor.create(35, 0, 0, 0, false);
                  heroActor = Actor.create(20, 0, 0, 0, false);
                  break;
               case 37:
                  actorList = new Actor[6];
                  for(byte slot = 0; slot < actorList.length; ++slot) {
                     actorList[slot] = Actor.create(36 + slot, 1, 0, 0, false);
                  }
                  break;
               case 38:
                  clearOverlay();
                  GameData.storeState(true);
                  GameData.writeRecord();
                  break;
               case 40:
                  title01Image = loadImage("/title_01.img");
                  title02Image = loadImage("/title_02.img");
                  logoImage = loadImage("/LOGO.img");
                  break;
               case 60:
                  if(titleMenuImage == null) {
                     titleMenuImage = loadImage("/titlemenu.img");
                  }

                  tintWidth = titleMenuImage.getWidth();
                  tintHeight = titleMenuImage.getHeight();
                  jqBackImage = loadImage("/jqback.img");
                  baseImage = loadImage("/touming.img");
                  storyImages = new Image[3];
                  storyImages[0] = loadImage("/jqds_01.img");
                  storyImages[1] = loadImage("/jqds_02.img");
                  storyImages[2] = loadImage("/jqds_03.img");
                  menuArrowImage = loadImage("/sj.img");
                  break;
               case 100:
                  if(loadingAnim.isDone()) {
                     if(gameStatus == 92) {
                        setNextState(94);
                     } else if(gameStatus == 93) {
                        setNextState(95);
                     } else if(gameStatus == 96) {
                        setNextState(98);
                     } else if(hasFlags(4)) {
                        setNextState(70);
                     } else if(hasFlags(1)) {
                        setNextState(80);
                     } else {
                        setNextState(7);
                     }

                     showOverWin = false;
                     overWinImage = null;
                  }
                  break;
               default:
                  break;
               }

               // State 96 calls loadResources on every step. At step 17 it also prepares the pool
               // and the any-key image, and reads itemCount from strings[391]. That string must
               // hold a decimal integer or parseInt throws NumberFormatException.
               if(gameStatus == 96) {
                  loadResources();
                  if(loadStage == 17) {
                     initActorPool();
                     anyKeyImage = loadImage("/renyijian.img");
                     itemCount = Integer.parseInt(strings[391]);
                  }
               }
            }
            break;
         case 82:
            if(isFlag16Clear()) {
               updateLevel();
            }

            drawLevel(graphics);
            paintHud();
            graphics.setColor(0);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawText(menuFrames[118], screenGraphics, 120, GameData.rects[9][5] + 19, GameData.rects[9][6], 2, 33535);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, 0);
            if(!isNewKey(65536) && !isNewKey(1048576) && !isNewKey(512)) {
               if(isNewKey(131072)) {
                  setScene(81);
               }
            } else {
               resetLevel();
               Actor.resetAll();
               spawnPlayers();
               initSpriteData();
               initRoundStart();
               setScene(61);
            }

            Actor.updateAll();
            handlePause();
            break;
         case 86: {
            drawFullBackground(screenGraphics);
            drawPlaceholder(screenGraphics, barLeftX, barY - slideDistance + slideProgress, barHeight);
            drawPlaceholder(screenGraphics, barRightX, barY - slideDistance + slideProgress, barHeight);
            int[] labelIds = new int[]{53, 54, 55};
            for(byte row = 0; row < labelIds.length; ++row) {
               // Each row shows two choices coloured by linkOptionOn[row]. Frame 56 is 0xFF0000 when
               // it is true and frame 57 is 0xFF0000 when it is false, and the other is white.
               drawFramedPanel(screenGraphics, cardX, cardY + row * (cardHeight + 20) - slideDistance + slideProgress, cardWidth, cardHeight, moveTicks, linkOptionRow == row);
               drawText(menuFrames[labelIds[row]], screenGraphics, cardX + 12, cardY + row * (cardHeight + 20) - slideDistance + slideProgress + 14, cardWidth, 0, 16777215);
               drawText(menuFrames[56], screenGraphics, cardX + 12 + 68, cardY + row * (cardHeight + 20) - slideDistance + slideProgress + 14, cardWidth, 0, linkOptionOn[row] ? 16711680 : 16777215);
               drawText(menuFrames[57], screenGraphics, cardX + 12 + 98, cardY + row * (cardHeight + 20) - slideDistance + slideProgress + 14, cardWidth, 0, linkOptionOn[row] ? 16777215 : 16711680);
            }

            drawItemRow(screenGraphics, (byte)13, -commandSlideDistance + commandSlideProgress);
            drawCommandBars(screenGraphics, (byte)0, (byte)1, commandSlideDistance - commandSlideProgress);
            checkTransition(pendingScene);
            if(isIdle()) {
               if(!isNewKey(1048576) && !isNewKey(65536) && !isNewKey(512)) {
                  if(!isNewKey(4) && !isNewKey(256)) {
                     // Key 8 clears and 4/256 sets linkOptionOn for the current row. Keys 1 and
                     // 2/1024 move the row within 0..2.
                     if(isNewKey(8)) {
                        linkOptionOn[linkOptionRow] = false;
                        break;
                     }

                     if(isNewKey(1)) {
                        --linkOptionRow;
                        if(linkOptionRow < 0) {
                           linkOptionRow = 0;
                           break;
                        }

                        moveTicks = moveTicksStart;
                        break;
                     }

                     if(!isNewKey(2) && !isNewKey(1024)) {
                        if(isNewKey(131072)) {
                           setNextState(84);
                        }
                        break;
                     }

                     ++linkOptionRow;
                     if(linkOptionRow > labelIds.length - 1) {
                        linkOptionRow = (byte)(labelIds.length - 1);
                        break;
                     }

                     moveTicks = moveTicksStart;
                     break;
                  }

                  linkOptionOn[linkOptionRow] = true;
                  break;
               }

               setFlagsExclusive(16);
               if(linkOptionOn[0]) {
                  addFlags(128);
               }

               if(linkOptionOn[1]) {
                  addFlags(256);
               }

               if(linkOptionOn[2]) {
                  addFlags(64);
               }

               setNextState(54);
            }
            break;
         }
         case 87:
            setFlagsExclusive(16);
            setScene(56);
            break;
         case 90:
            drawMenuBackground(screenGraphics);
            drawLoadingBar(screenGraphics, 85, 232, loadStage, true);
            checkTransition(pendingScene);
            if(isIdle()) {
               ++loadStage;
               switch(loadStage) {
               case 5:
                  initActorPool();
                  break;
               case 70:
                  if(titleMenuImage == null) {
                     titleMenuImage = loadImage("/titlemenu.img");
                  }

                  tintWidth = titleMenuImage.getWidth();
                  tintHeight = titleMenuImage.getHeight();
                  break;
               case 80:
                  anyKeyImage = loadImage("/renyijian.img");
                  break;
               case 90:
                  loadStage = 99;
                  break;
               case 100:
                  itemCount = Integer.parseInt(strings[391]);
                  setNextState(52);
                  break;
               default:
                  break;
               }

               loadResources();
            }
            break;
         case 91: {
            slideProgress = 200;
            drawFullBackground(screenGraphics);
            screenGraphics.drawImage(modeChooseImage, 10, 15, 0);
            screenGraphics.drawImage(pingfenImage, 91, 20, 0);
            int left = 54;
            int top = 74;
            int rowGap = 48;
            drawImageRegion(pingfenziImage, 0, 0, pingfenziImage.getWidth(), pingfenziImage.getHeight() / 3, 0, left, top, 0);
            drawImageRegion(pingfenziImage, 0, pingfenziImage.getHeight() / 3, pingfenziImage.getWidth(), pingfenziImage.getHeight() / 3, 0, left, top + rowGap, 0);
            drawImageRegion(pingfenziImage, 0, pingfenziImage.getHeight() / 3 * 2, pingfenziImage.getWidth(), pingfenziImage.getHeight() / 3, 0, left, top + rowGap * 2, 0);
            int streakScore = streakSum;
            int streakStars;
            // Streak rating thresholds are above 60, 45, 30 and 15 for 5 down to 2 stars, and 1 star
            // otherwise.
            if(streakScore > 60) {
               streakStars = 5;
            } else if(streakScore > 45) {
               streakStars = 4;
            } else if(streakScore > 30) {
               streakStars = 3;
            } else if(streakScore > 15) {
               streakStars = 2;
            } else {
               streakStars = 1;
            }

            for(byte star = 0; star < 5; ++star) {
               if(star < streakStars) {
                  // The star image is a grid of 25 x 25 cells: x 0 is filled and x 25 empty. Row y
                  // 25 serves the streak and health rows and row y 0 the time row.
                  drawImageRegion(pingfenxxImage, 0, 25, 25, 25, 0, left + 7 + star * 25, top + 21, 0);
               } else {
                  drawImageRegion(pingfenxxImage, 25, 25, 25, 25, 0, left + 7 + star * 25, top + 21, 0);
               }
            }

            // timeSum is rated after dividing by 5, with thresholds above 60, 50, 40 and 30.
            int timeScore = timeSum / 5;
            int timeStars;
            if(timeScore > 60) {
               timeStars = 5;
            } else if(timeScore > 50) {
               timeStars = 4;
            } else if(timeScore > 40) {
               timeStars = 3;
            } else if(timeScore > 30) {
               timeStars = 2;
            } else {
               timeStars = 1;
            }

            for(byte star = 0; star < 5; ++star) {
               if(star < timeStars) {
                  drawImageRegion(pingfenxxImage, 0, 0, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap, 0);
               } else {
                  drawImageRegion(pingfenxxImage, 25, 0, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap, 0);
               }
            }

            // healthSum is rated after dividing by 5, with thresholds above 200, 150, 100 and 50.
            int healthScore = healthSum / 5;
            int healthStars;
            if(healthScore > 200) {
               healthStars = 5;
            } else if(healthScore > 150) {
               healthStars = 4;
            } else if(healthScore > 100) {
               healthStars = 3;
            } else if(healthScore > 50) {
               healthStars = 2;
            } else {
               healthStars = 1;
            }

            for(byte star = 0; star < 5; ++star) {
               if(star < healthStars) {
                  drawImageRegion(pingfenxxImage, 0, 25, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap * 2, 0);
               } else {
                  drawImageRegion(pingfenxxImage, 25, 25, 25, 25, 0, left + 7 + star * 25, top + 21 + rowGap * 2, 0);
               }
            }

            int rank = (streakStars + healthStars + timeStars) * 2 / 3 - 2;
            scoreActor.setPose(8 - rank, false);
            scoreActor.posX = 29952;
            scoreActor.posY = 62208;
            scoreActor.paint(screenGraphics);
            drawCommandBars(screenGraphics, (byte)0, (byte)-1, 0);
            if(isNewKey(65536) || isNewKey(1048576) || isNewKey(512)) {
               setScene(81);
            }
            break;
         }
         case 95:
            drawFullBackground(screenGraphics);
            drawSelector(screenGraphics, GameData.rects[9][4], GameData.rects[9][5], GameData.rects[9][6], GameData.rects[9][7], 0);
            drawItemRow(screenGraphics, (byte)19, 0);
            drawCommandBars(screenGraphics, (byte)-1, (byte)1, 0);
            if(isNewKey(1048576) || isNewKey(131072) || isNewKey(512)) {
               setScene(8);
            }
            break;
         case 98: {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            int[] pixels = new int[tintWidth * tintHeight];
            // For titleFrame 0..4 the title is tinted again with strength 20, 40, 60, 80 and 100,
            // making a new image each frame. From 5 on the last image is kept. The title pieces
            // and the logo slide in from titleFrame 6, the seventh frame of this state.
            if(titleFrame == 0) {
               tintedImage = null;
               titleMenuImage.getRGB(pixels, 0, tintWidth, 0, 0, tintWidth, tintHeight);
               tintedImage = Actor.createTintedImage(pixels, tintWidth, tintHeight, 20);
               System.gc();
            } else if(titleFrame == 1) {
               tintedImage = null;
               titleMenuImage.getRGB(pixels, 0, tintWidth, 0, 0, tintWidth, tintHeight);
               tintedImage = Actor.createTintedImage(pixels, tintWidth, tintHeight, 40);
               System.gc();
            } else if(titleFrame == 2) {
               tintedImage = null;
               titleMenuImage.getRGB(pixels, 0, tintWidth, 0, 0, tintWidth, tintHeight);
               tintedImage = Actor.createTintedImage(pixels, tintWidth, tintHeight, 60);
               System.gc();
            } else if(titleFrame == 3) {
               tintedImage = null;
               titleMenuImage.getRGB(pixels, 0, tintWidth, 0, 0, tintWidth, tintHeight);
               tintedImage = Actor.createTintedImage(pixels, tintWidth, tintHeight, 80);
               System.gc();
            } else if(titleFrame == 4) {
               tintedImage = null;
               titleMenuImage.getRGB(pixels, 0, tintWidth, 0, 0, tintWidth, tintHeight);
               tintedImage = Actor.createTintedImage(pixels, tintWidth, tintHeight, 100);
               System.gc();
            }

            screenGraphics.drawImage(tintedImage, 120, 160, 3);
            if(titleFrame > 5) {
               drawTitleLogo(screenGraphics);
               // titleSlideX grows as 2 * titleSlideX + 1 (40, 81, 163, then held at 240), which
               // takes three frames. Only after that does logoSlideY grow the same way until it
               // is held at 200. From then on the prompt blinks and any key leaves for 7.
               titleSlideX += titleSlideX + 1;
               if(titleSlideX > 240) {
                  titleSlideX = 240;
                  logoSlideY += logoSlideY + 1;
               }

               if(logoSlideY >= 200) {
                  logoSlideY = 200;
                  ++glowPhase;
                  if(glowPhase > 3) {
                     drawImageRegion(anyKeyImage, 0, 0, anyKeyImage.getWidth(), anyKeyImage.getHeight(), 0, 120, 280, 17);
                  }

                  if(glowPhase > 6) {
                     glowPhase = 0;
                  }

                  if(anyKeyNew()) {
                     tintedImage = null;
                     setScene(7);
                  }
               }
            }

            // titleFrame is held at 100 so it cannot keep growing while the screen waits for a key.
            ++titleFrame;
            if(titleFrame > 100) {
               titleFrame = 100;
            }
            break;
         }
         case 99:
            drawBackground(screenGraphics);
            if(fadingOut) {
               graphics.setColor(0);
               fadeOffset -= 15;
               if(fadeOffset < 0) {
                  fadeOffset = 0;
               }

               graphics.fillRect(0, 0, 240, 160 - fadeOffset);
               graphics.fillRect(0, 160 + fadeOffset, 240, 160);
            }

            checkTransition(pendingScene);
            // introTicks counts down only on idle frames with phase 0. At 0 it is held there and
            // play moves to 61.
            if(isIdle() && panelShakeTicks == 0) {
               --introTicks;
               if(introTicks <= 0) {
                  introTicks = 0;
                  setNextState(61);
               }
            }
            break;
         case 100:
            drawFullBackground(screenGraphics);
            screenGraphics.drawImage(popup, 120, 160, 3);
            drawText(fontFrames[84], screenGraphics, 120, 235, 240, 2, 13723391);
            drawCommandBars(screenGraphics, (byte)2, (byte)3, 0);
            // 65536 continues with musicVolume 5 and 131072 with 0. The sound prompt image
            // is dropped either way.
            if(isNewKey(65536)) {
               musicVolume = 5;
               setScene(96);
               popup = null;
               break;
            }

            if(isNewKey(131072)) {
               musicVolume = 0;
               setScene(96);
               popup = null;
            }
            break;
         case 101:
            drawMenuBackground(screenGraphics);
            drawLoadingBar(screenGraphics, 85, 232, loadStage, true);
            if(!hasFlags(32768)) {
               screenGraphics.drawImage(overWinImage, 120, 110, 3);
            }

            // State 101 steps on every frame, not only idle ones. The jumps 6 to 30, 31 to 60 and
            // 61 to 90 skip the empty steps. Step 100 waits for loadingAnim.isDone() and then picks 111 or
            // 91 by flag 32768.
            ++loadStage;
            if(loadStage > 100) {
               loadStage = 100;
            }

            switch(loadStage) {
            case 2:
               releaseImages();
               System.gc();
               break;
            case 3:
               timerDigitImage = loadImage("/Num03.img");
               break;
            case 6:
               loadStage = 30;
               break;
            case 31:
               if(hasFlags(32768)) {
                  loadAnimation(43, true);
                  sprites[43].animation = animations[43];
                  storyImages = new Image[3];
                  storyImages[1] = loadImage("/jqds_02.img");
                  menuArrowImage = loadImage("/sj.img");
                  jqBackImage = loadImage("/jqback.img");
                  baseImage = loadImage("/touming.img");
               } else {
                  if(titleImage == null) {
                     titleImage = loadImage("/title.img");
                  }

                  if(pingfenImage == null) {
                     pingfenImage = loadImage("/pingfen.img");
                  }

                  if(pingfenxxImage == null) {
                     pingfenxxImage = loadImage("/pingfenxx.img");
                  }

                  if(pingfenziImage == null) {
                     pingfenziImage = loadImage("/pingfenzi.img");
                  }

                  loadAnimation(44, true);
                  sprites[44].animation = animations[44];
                  scoreActor = Actor.create(44, 8, 0, 0, false);
                  scoreActor.flags |= 0x10;
               }

               loadStage = 60;
               break;
            case 61:
               loadStage = 90;
               break;
            case 100:
               if(loadingAnim.isDone()) {
                  if(hasFlags(32768)) {
                     setScene(111);
                  } else {
                     setScene(91);
                  }
               }
               break;
            default:
               break;
            }
            break;
         case 102:
            drawLevel(graphics);
            updateLevel();
            if(Actor.sceneOver) {
               Actor.sceneOver = false;
               setScene(104);
            }

            drawWipe();
            break;
         case 104:
            drawLevel(graphics);
            paintHud();
            if(updateWipe()) {
               if(levelNumber >= GameData.levelTable.length) {
                  drawWipe();
                  setFlagsExclusive(32768);
                  setScene(101);
                  break;
               }

               if(GameData.levelTable[levelNumber - 1][4] == 1) {
                  drawWipe();
                  setFlagsExclusive(3072);
                  setScene(9);
                  break;
               }

               GameData.drawTransition();
               GameData.transitionStep++;
               if(GameData.transitionStep > 20) {
                  addFlags(8192);
                  setScene(63);
               }

               if(firstRun) {
                  clearFlags(2048);
                  resetLevel();
                  Actor.resetAll();
                  spawnPlayers();
                  initSpriteData();
                  initRoundStart();
                  firstRun = false;
               }
               break;
            }

            firstRun = true;
            drawWipe();
            break;
         case 105:
            drawLevel(graphics);
            GameData.drawTransition();
            GameData.transitionStep--;
            if(GameData.transitionStep <= 0) {
               resetLevel();
               Actor.resetAll();
               spawnPlayers();
               initSpriteData();
               initRoundStart();
               setFlagsExclusive(3072);
               setScene(106);
            }
            break;
         case 106:
            drawLevel(graphics);
            updateLevel();
            GameData.drawTransition();
            GameData.transitionStep++;
            if(GameData.transitionStep >= 20) {
               GameData.transitionStep = 40;
               if(Actor.sceneOver) {
                  Actor.sceneOver = false;
                  if(stageIndex == 4) {

                     setScene(101);
                     break;
                  }

                  releaseImages();
                  setScene(9);
               }
            }
            break;
         case 107:
            drawLevel(graphics);
            paintHud();
            GameData.drawTransition();
            GameData.transitionStep++;
            if(GameData.transitionStep >= 20) {
               setScene(10);
            }
            break;
         case 108:
            drawStoryIntro(screenGraphics);
            break;
         case 109:
            drawLevel(graphics);
            drawWipe();
            if(updateWipe()) {
               setScene(62);
            }
            break;
         case 110:
            // Besides the volume, the answer sets soundOn before introScreen.handleKey receives -6 or
            // -7.
            introScreen.paintPrompt(screenGraphics);
            if(isNewKey(65536)) {
               musicVolume = 5;
               soundOn = true;
               introScreen.handleKey(-6);
               break;
            }

            if(isNewKey(131072)) {
               musicVolume = 0;
               soundOn = false;
               introScreen.handleKey(-7);
            }
            break;
         case 111:
            drawStoryEnding(screenGraphics);
            break;
         default:
            break;
         }

         // tickCounter counts finished frames and is not advanced when a handler returns early or
         // throws.
         tickCounter++;
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      if(isNewKey(65536)) {
         keyReleased(-6);
      } else if(isNewKey(131072)) {
         keyReleased(-7);
      } else if(isNewKey(32)) {
         keyReleased(49);
      } else if(isNewKey(128)) {
         keyReleased(51);
      } else if(isNewKey(2048)) {
         keyReleased(55);
      }

      screenGraphics.setColor(16777215);
      drawEmpty(screenGraphics);
      GameData.frameCount++;
   }

    public void drawEmpty(Graphics graphics) {}

    public boolean isFlag16Clear() {
        if (!hasFlags(16)) {
            return true;
        }
        return false;
    }

    public void handlePause() {
    }

    public void resetPause() {
    }

    public void checkPauseKey() {
        if (isNewKey(131072) && !hasFlags(16)) {
            stopMusic();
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
                String path = "/a.bin";
                input = new DataInputStream(path.getClass().getResourceAsStream(path));
                spriteCount = input.readUnsignedShort();
                resourceKinds = new byte[spriteCount];
                ActorDef.stageMasks = new long[spriteCount];
                for (int i = 0; i < spriteCount; i++) {
                    resourceKinds[i] = input.readByte();
                    ActorDef.stageMasks[i] = input.readLong();
                }
                sprites = new ActorDef[spriteCount];
                ActorDef.entryIndexes = new int[spriteCount];
            } else if (loadStage == 10) {
                for (int i = 0; i < spriteCount; i++) {
                    // A set high bit marks a reference to an earlier sprite definition
                    if ((resourceKinds[i] & 128) != 0) {
                        sprites[i] = sprites[resourceKinds[i] & 127];
                        ActorDef.entryIndexes[i] = input.readInt();
                    } else {
                        input.readUnsignedShort();
                        ActorDef def = new ActorDef();
                        sprites[i] = def;
                        def.load(input, i);
                        ActorDef.entryIndexes[i] = def.index;
                    }
                }
            } else if (loadStage == 15) {
                input.close();
                input = null;
                loadStrings();
            } else if (loadStage == 16) {
                loadMenuFrames("/menufont.bin");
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

    public static void addHeldKeys(int mask) {
        heldKeys |= mask;
    }

    public static void addPressedKeys(int mask) {
        pressedKeys |= mask;
    }

    public static void addReleasedKeys(int mask) {
        releasedKeys |= mask;
    }

    public static boolean isKeyHeld(Actor actor, int mask) {
        if (idle) {
            return false;
        }
        if (actor == Actor.player1) {
            if ((repeatKeys & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(Actor actor, int mask) {
        if (idle) {
            return false;
        }
        if (actor == Actor.player1) {
            if ((newKeys & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(Actor actor, int mask) {
        if (idle) {
            return false;
        }
        if (actor == Actor.player1) {
            if ((newReleasedKeys & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((releasedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static void resetKeyState() {
        previousKeys = 0;
        newKeys = 0;
        newReleasedKeys = 0;
        repeatKeys = 0;
        lastKeyEdge = 0;
        ticksSinceEdge = 0;
        keyState = 0;
        for (int i = 0; i < keyQueue.length; i++) {
            keyQueue[i] = 0;
        }

        queueTail = 0;
        queueHead = 0;
    }

    public static boolean pushKey(int keys) {
        if ((queueHead + 1) % keyQueue.length == queueTail) {
            return false;
        }
        keyQueue[queueHead] = keys;
        queueHead = (queueHead + 1) % keyQueue.length;
        return true;
    }

    public static int popKey() {
        if (queueHead == queueTail) {
            return keyState;
        }
        int keys = keyQueue[queueTail];
        queueTail = (queueTail + 1) % keyQueue.length;
        return keys;
    }

    // Computes newly pressed and released keys and detects a quick repeat of the same key
    public static void updateKeyEdges() {
        int keys = popKey();
        // Example: previous state 0b0101 and new state 0b0110 give newKeys 0b0010 and released
        // bits (newReleasedKeys) 0b0001.
        newKeys = ~previousKeys & keys;
        newReleasedKeys = previousKeys & ~keys;
        previousKeys = keys;
        ticksSinceEdge++;
        if (newKeys != 0) {
            if (lastKeyEdge != 0 && ticksSinceEdge < 4 && lastKeyEdge == newKeys) {
                repeatKeys = newKeys;
                lastKeyEdge = 0;
            } else {
                ticksSinceEdge = 0;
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

    public static boolean isNewKey(int mask) {
        if ((newKeys & mask) != 0) {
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
        int mask = keyToMask(key);
        keyState = keyState & ~mask;
        pushKey(keyState);
    }

    // Returns true if (px,py) lies strictly inside the rectangle at (rx, ry) of size rw x rh
    public boolean hitRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    // Returns the index of the button whose rectangle contains (x, y), or -1 if none
    public int findButton(int x, int y) {
        int index = -1;
        for (int i = 0; i < touchRegions.length; i++) {
            if (hitRect(x, y, touchRegions[i][0], touchRegions[i][1], touchRegions[i][2], touchRegions[i][3])) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void pointerPressed(int x, int y) {
        resetKeyState();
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
                    touchRegion = 0;
                    break;
                case 3:
                    keyPressed(55);
                    touchRegion = 1;
                    break;
                case 4:
                    keyPressed(48);
                    touchRegion = 2;
                    break;
                case 5:
                    keyPressed(57);
                    touchRegion = 3;
                    break;
                case 6:
                    keyPressed(51);
                    touchRegion = 4;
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
            if (hitRect(x, y, touchRegions[7][0], touchRegions[7][1], touchRegions[7][2], touchRegions[7][3])) {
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
    public static int keyToMask(int key) {
        switch (key) {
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

    private static void loadLevelData(int index) throws Exception {
        DataInputStream res = openResourceAt("/c.bin", index);
        int length = getOffsetLength(index);
        fileBuffer = new byte[length];
        res.readFully(fileBuffer, 0, length);
        res.close();
        System.gc();
    }

    public static void parseLevelTable() {
        spawnCount = readBigEndian(fileBuffer, 0, 2, true);
        offsets = new int[spawnCount];
        int offset = 2;
        spawnRects = new short[spawnCount * 4];
        spawnFlags = new int[spawnCount];

        for (int i = 0; i < spawnCount; i++) {
            offsets[i] = offset;
            spawnFlags[i] = (short) readBigEndian(fileBuffer, offset + 4, 4, true);
            spawnRects[i * 4] = (short) readBigEndian(fileBuffer, offset + 14, 2, true);
            spawnRects[i * 4 + 1] = (short) readBigEndian(fileBuffer, offset + 16, 2, true);
            spawnRects[i * 4 + 2] = (short) readBigEndian(fileBuffer, offset + 18, 2, true);
            spawnRects[i * 4 + 3] = (short) readBigEndian(fileBuffer, offset + 20, 2, true);
            // Each entry is preceded by its 2-byte length plus a 4-byte header
            offset = offset + 6 + readBigEndian(fileBuffer, offset, 2, true);
        }
        // The cutscene section starts directly after the last entity entry.
        parseCutscenes(offset);
        return;
    }

    public static byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    public static byte[] copyBytes(byte[] src, int offset, byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
        return dst;
    }

    public static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset] << 8) + (buffer[offset + 1] & 255));
    }

    public static void parseCutscenes(int offset) {
        // Counts here are signed bytes, so only 0–127 work. On a count of zero the cutscene arrays
        // keep whatever an earlier call left in them.
        cutsceneCount = readByte(fileBuffer, offset);
        if (cutsceneCount == 0) {
            return;
        }
        offset++;
        cutsceneLengths = new short[cutsceneCount];
        cutsceneActorCounts = new byte[cutsceneCount];
        cutsceneActorIds = new short[cutsceneCount][];
        cutsceneKeyframes = new byte[cutsceneCount][][];

        for (int j = 0; j < cutsceneCount; j++) {
            cutsceneLengths[j] = readShort(fileBuffer, offset);
            offset += 2;
            byte len = readByte(fileBuffer, offset);
            offset++;
            cutsceneActorCounts[j] = len;
            cutsceneActorIds[j] = new short[len];
            cutsceneKeyframes[j] = new byte[len][];

            for (int k = 0; k < len; k++) {
                cutsceneActorIds[j][k] = readShort(fileBuffer, offset);
                offset += 2;
                byte blockCount = readByte(fileBuffer, offset);
                offset++;
                cutsceneKeyframes[j][k] = new byte[blockCount * 8];
                copyBytes(fileBuffer, offset, cutsceneKeyframes[j][k]);
                offset += cutsceneKeyframes[j][k].length;
            }
        }

        return;
    }

    // Opens a packed resource and skips to the entry given by its offset table
    public static DataInputStream openResourceAt(String path, int index) throws Exception {
        DataInputStream res = new DataInputStream(path.getClass().getResourceAsStream(path));
        indexCount = res.readUnsignedShort();
        indexData = new byte[indexCount * 4];
        res.readFully(indexData, 0, indexCount * 4);
        int start = 0;
        if (index > 0) {
            start = readBigEndian(indexData, (index - 1) * 4, 4, true);
        }
        res.skipBytes(start);
        return res;
    }

    public static void loadStrings() {
        try {
            String path = "/s.bin";
            DataInputStream is = new DataInputStream(path.getClass().getResourceAsStream(path));

            int len = is.readUnsignedShort();
            strings = new String[len];
            for (int i = 0; i < len; i++) {
                strings[i] = is.readUTF();
            }
            is.close();
            Actor.buildChapterTables();
            return;
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    public static boolean isHeroImage(int imageId) {
        if (imageId >= 0 && imageId <= 5) {
            return true;
        }
        return false;
    }

    // Performs one step of level loading and returns the new phase
    public int advanceLoad() {
        try {
            if (loadPhase < 1) {
                if (hasFlags(8) || hasFlags(32)) {
                    currentStage = firstHero;
                } else {
                    currentStage = secondHero;
                }
                Actor.sceneOver = false;
                loadPhase = 1;
                if (hasFlags(1024)) {
                    // With flag 1024, slots and stage come from row levelNumber of
                    // GameData.levelTable, and levelNumber moves on by one per load.
                    firstHero = GameData.levelTable[levelNumber][0];
                    secondHero = GameData.levelTable[levelNumber][1];
                    currentStage = GameData.levelTable[levelNumber][2];
                    Actor.matchCpuLevel = GameData.levelTable[levelNumber][3];
                    levelNumber++;
                    Actor.cmdCursor = 0;
                    Actor.finishedScenes = 0;
                    // Example: firstHero 0 gives "/touxiang01.img", while slot 9 gives
                    // "/touxiang010.img".
                    avatarImageA = loadImage(new StringBuffer("/touxiang0").append(firstHero + 1).append(".img").toString());
                    avatarImageB = loadImage(new StringBuffer("/touxiang0").append(secondHero + 1).append(".img").toString());
                    speakWaitImage = loadImage("/speakwait.img");
                }
            } else if (loadPhase < 2) {
                loadMenuFrames("/gamefont.bin");
                releaseResources(true);
                loadPhase = 2;
            } else if (loadPhase < 3) {
                loadBackground();
                loadPhase = 3;
            } else if (loadPhase < 3 + animations.length) {
                int imageId = loadPhase - 3;
                // isHeroImage accepts 0 to 5 inclusive.
                if (isHeroImage(imageId)) {
                    loadAnimation(imageId, true);
                } else if (isPropImage(imageId)) {
                    loadAnimation(imageId, true);
                } else if (isSkillImage(imageId)) {
                    loadAnimation(imageId, true);
                } else if (imageId == 17 || imageId == 15 || imageId == 18 || imageId == 20) {
                    loadAnimation(imageId, true);
                } else if (imageId == 23) {
                    loadAnimation(imageId, true);
                } else if (imageId == 42) {
                    loadAnimation(imageId, true);
                } else if (imageId == 14 && hasFlags(1)) {
                    loadAnimation(imageId, true);
                } else if (hasFlags(8) || hasFlags(32)) {
                    loadAnimation(imageId, false);
                } 
                else {
                    loadAnimation(imageId, false);
                }
                loadPhase++;
            } else if (loadPhase < 68) {
                if (firstHero == secondHero) {
                    mirrorSheet = new Animation();
                    mirrorSheet.setup(imageNames[firstHero]);
                    mirrorSheet.setup(1, 0);
                    mirrorSheet.begin();
                }
                loadPhase = 68;
            } else if (loadPhase == 68) {
                loadHudImages();
                loadPhase = 69;
            } else if (loadPhase == 69) {
                loadPhase = 70;
            } else if (loadPhase == 70) {
                loadPhase = 71;
            } else if (loadPhase == 71) {
                if (hasFlags(1024)) {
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
                parseLevelTable();
                // spawnActors has one entry per entity read by parseLevelTable.
                spawnActors = new short[spawnCount];
                resetLevel();
                loadPhase++;
            } else if (loadPhase == 100 && loadingAnim.isReady()) {
                Actor.resetLevel();
                spawnPlayers();
                initSpriteData();
                initRoundStart();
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
                    // Any other index leaves helpState and Actor.matchCpuLevel as they were.
                    switch (stageIndex) {
                        default:
                            break;

                        case 0:
                            helpState = 0;
                            Actor.matchCpuLevel = 0;
                            break;
                        case 1:
                            helpState = 0;
                            Actor.matchCpuLevel = 0;
                            break;
                        case 2:
                            helpState = 0;
                            Actor.matchCpuLevel = 1;
                            break;
                        case 3:
                            helpState = 0;
                            Actor.matchCpuLevel = 1;
                            break;
                        case 4:
                            helpState = 0;
                            Actor.matchCpuLevel = 2;
                            break;
                        case 5:
                            helpState = 0;
                            Actor.matchCpuLevel = 2;
                            break;
                    }
                    // spawnPlayers above gave the CPU the level of the last opponent.
                    Actor.cpuLevel = Actor.matchCpuLevel;
                } else if (hasFlags(512)) {
                    helpState = 2;
                    Actor.matchCpuLevel = 0;
                }
                if (hasFlags(128)) {
                    Actor.stats[4] = (short) Actor.startPowerStock;
                    Actor.stats[5] = (short) Actor.startPowerStock;
                }
                updateLevel();
                if (hasFlags(1)) {
                    playMusic(5 + secondHero, -1);
                    setScene(107);
                } else if (hasFlags(4)) {
                    setScene(61);
                } else {
                    setScene(61);
                }
            }
            System.gc();
        } catch (Exception exception) {
            logException("CGame LoadLevel", exception);
        }
        return loadPhase;
    }

    public static void loadFontData() {
        try {
            fontFrames = null;
            String path = "/loadingfont.bin";
            DataInputStream datainputstream = new DataInputStream(path
                .getClass().getResourceAsStream(path));
            short textCount = datainputstream.readShort();
            fontFrames = new byte[textCount][][];
            for (int j = 0; j < textCount; j++) {
                byte glyphCount = datainputstream.readByte();
                fontFrames[j] = new byte[glyphCount][18];
                for (int i = 0; i < glyphCount; i++) {
                    datainputstream.readFully(fontFrames[j][i], 0, 18);
                }
            }
            datainputstream.close();
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    public static void loadMenuFrames(String path) {
        try {
            menuFrames = null;
            DataInputStream datainputstream = new DataInputStream(path
                .getClass().getResourceAsStream(path));
            short textCount = datainputstream.readShort();
            menuFrames = new byte[textCount][][];
            for (int j = 0; j < textCount; j++) {
                byte glyphCount = datainputstream.readByte();
                menuFrames[j] = new byte[glyphCount][18];
                for (int i = 0; i < glyphCount; i++) {
                    datainputstream.readFully(menuFrames[j][i], 0, 18);
                }
            }
            datainputstream.close();
            return;
        } catch (IOException ioexception) {
            return;
        }
    }

    // Draws 12-pixel glyphs; align 0 wraps left-aligned lines, align 2 centers them. Returns the last line's y.
    public static int drawText(byte[][] text, Graphics graphics, int x, int y, int width, int align, int color) {
        if (align == 0) {
            int startX = x;
            for (int i = 0; i < text.length; i++) {
                drawBitmapPixels(text[i], graphics, x, y, color);
                x += 12;
                if (x - startX + 12 > width && width != -1) {
                    y += 15;
                    x = startX;
                }
            }
            return y;
        }
        if (align == 2) {
            int perLine = width / 12;
            int fullLines = text.length / perLine;
            int rest = text.length % perLine;
            int line = 0;
            int left = x - (width >> 1);
            for (int i = 0; i < fullLines; i++) {
                int drawX = left;
                for (int j = 0; j < perLine; j++) {
                    drawBitmapPixels(text[j + line * perLine], graphics, drawX, y, color);
                    drawX += 12;
                }
                y += 15;
                line++;
            }
            if (rest != 0) {
                int drawX = x - (12 * rest >> 1);
                for (int i = text.length - rest; i < text.length; i++) {
                    drawBitmapPixels(text[i], graphics, drawX, y, color);
                    drawX += 12;
                }
                return y;
            }
            return y;
        }
        return y;
    }

    // Same as drawText, with a given line height
    public static int drawTextSpaced(byte[][] text, Graphics graphics, int x, int y, int width, int lineHeight, int align, int color) {
        if (align == 0) {
            int startX = x;
            for (int i = 0; i < text.length; i++) {
                drawBitmapPixels(text[i], graphics, x, y, color);
                x += 12;
                if (x - startX + 12 > width && width != -1) {
                    y += lineHeight;
                    x = startX;
                }
            }
            return y;
        }
        if (align == 2) {
            int perLine = width / 12;
            int fullLines = text.length / perLine;
            int rest = text.length % perLine;
            int line = 0;
            int left = x - (width >> 1);
            for (int i = 0; i < fullLines; i++) {
                int drawX = left;
                for (int j = 0; j < perLine; j++) {
                    drawBitmapPixels(text[j + line * perLine], graphics, drawX, y, color);
                    drawX += 12;
                }
                y += lineHeight;
                line++;
            }
            if (rest != 0) {
                int drawX = x - (12 * rest >> 1);
                for (int i = text.length - rest; i < text.length; i++) {
                    drawBitmapPixels(text[i], graphics, drawX, y, color);
                    drawX += 12;
                }
                return y;
            }
            return y;
        }
        return y;
    }

	// Draws a 12x12 one-bit glyph pixel by pixel.
	public static void drawBitmapPixels(byte[] bitmap, Graphics graphics, int x, int y, int color) {
		if (x >= 240)
			return;
		if (y >= 320)
			return;

		graphics.setColor(color);

		int bitIndex = 7;

		int byteIndex = 0;
		int drawX = x;
		int drawY = y;
		for (byte row = 0; row < 12; row++) {
			for (byte col = 0; col < 12; col++) {

				int bit = bitmap[byteIndex] & 0xFF & 1 << bitIndex;
				bitIndex--;
				if (bitIndex < 0) {
					bitIndex = 7;

					byteIndex++;
				}
				if (bit != 0)
					graphics.drawLine(drawX, drawY, drawX, drawY);
				drawX++;
			}
			drawY++;
			drawX = x;
		}
	}

	public static void clearPending() {
	}

	public static void releaseResources(boolean releaseAll) {
		spawnFlags = null;
		spriteIndex = null;
		spawnActors = null;
		flagMasks = null;
		defaultStats = null;
		yTable = null;
		cutsceneLengths = null;
		cutsceneActorCounts = null;
		cutsceneActorIds = null;
		cutsceneKeyframes = null;
		currentCutscene = -1;
		cutsceneFrame = -1;
		cutsceneSpawn = -1;
		cutscenePlaying = false;
		textLines = null;
		Actor.player1 = null;
		Actor.player2 = null;
		clearKeys();
		resetKeyState();
		levelLoaded = true;
		resetActorPool();
		levelTicks = 0;
		currentCutscene = -1;
		cutsceneFrame = -1;
		cutsceneSpawn = -1;
		cutsceneActor = null;
		cutscenePlaying = false;
		Actor.onUnload();
		resetScrollBounds();
		levelFinished = false;
		// viewRect must already hold at least four entries.
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = 0;
		viewRect[3] = 0;
		if (Actor.player1Props != null)
			Actor.player1Props.removeAllElements();
		Actor.player1Props = null;
		if (Actor.player2Props != null)
			Actor.player2Props.removeAllElements();
		Actor.player2Props = null;
		System.gc();

		// A full release also needs animations and sprites to be non-null. Sprite 19 keeps its
		// resources.
		if (releaseAll) {
			clearPending();

			for (int i = 0; i < animations.length; i++)
				animations[i] = null;
			for (int i = 0; i < sprites.length; i++) {
				if (i != 19)
					sprites[i].animation = null;
			}
			mirrorSheet = null;
			fileBuffer = null;
		}
		cameraMoving = false;
		System.gc();
	}

	public static void loadAnimation(int imageId, boolean force) throws Exception {
		int stageBit = GameData.stageMap[currentStage];
		if (hasFlags(1024))
			stageBit = currentStage;
		if (force) {

			// A forced load returns early for a hero image that is neither of the two heroes in
			// play.
			if (isHeroImage(imageId) && (firstHero != imageId) && secondHero != imageId)
				return;
			if (animations[imageId] == null) {

				// Loaded animations stay cached in animations until releaseResources(true) clears them.
				animations[imageId] = new Animation();

				animations[imageId].load(imageNames[imageId]);
				animations[imageId].setVariant(0, 0);
				animations[imageId].prepare();
			}
		} else if (((ActorDef.stageMasks[imageId] & 1L << stageBit) != 0L) && animations[imageId] == null) {

			animations[imageId] = new Animation();

			animations[imageId].load(imageNames[imageId]);
			animations[imageId].setVariant(0, 0);
			animations[imageId].prepare();
		}
	}

	public static int readBigEndian(byte[] bytes, int offset, int length, boolean unused) {
		int value = 0;
		for (int b = 0; b < length; b++)
			value = value << 8 | bytes[offset + b] & 0xFF;
		return value;
	}

	public static short makeShort(byte high, byte low) {
		return (short) (high << 8 | low & 0xFF);
	}

	// Length of an entry, taken from two consecutive offsets in the index table.
	public static int getOffsetLength(int index) {
		int start = 0;
		if (index > 0)
			start = readBigEndian(indexData, (index - 1) * 4, 4, true);
		return readBigEndian(indexData, index * 4, 4, true) - start;
	}

	public void drawTitleLogo(Graphics graphics) {
		screenGraphics.drawImage(this.title01Image, -130 + titleSlideX, 302, 36);
		screenGraphics.drawImage(this.title02Image, 240 - titleSlideX, 302, 36);
		screenGraphics.drawImage(this.logoImage, 124, -180 + logoSlideY, 17);
	}

	private void loadImages() {
		GameData.init();
		loadFontData();
		this.eventBoxImage = loadImage("/eventbox.img");
		this.menuBackground = loadImage("/menubackground.img");
		this.barImage = loadImage("/Loginbar.img");

		this.loadingAnim = new MenuController("/loding.sprite", "/loding.img");

		this.loadingAnimCopy = new MenuController(loadingAnim);

		this.posX0 = 0;
		this.posY0 = 79;
		this.posX1 = 240;
		this.posY1 = 245;

		this.commandImage = loadImage("/CommdStr.img");
		this.commandBack = loadImage("/CommdBack.img");
		this.commandWidth = (byte) this.commandBack.getWidth();
		this.commandHeight = (byte) this.commandBack.getHeight();

		propsCommandImage = loadImage("/PropsCommd.img");
		this.pageImage = loadImage("/numpage.img");

		this.numberSheet = loadImage("/loadNum.img");
		this.loadingSheet = loadImage("/loadCommon.img");
		this.duquImage = loadImage("/duquzhong.img");

		if (slotImage == null)
			slotImage = loadImage("/optionvoice.img");

		this.voiceCellWidth = (byte) (slotImage.getWidth() / 8);
		this.voiceCellHeight = (byte) slotImage.getHeight();

		if (titleImage == null)
			titleImage = loadImage("/title.img");
	}

	public void clearOverlay() {

	}

	public void releaseFrontEndImages() {
		if (actorList != null) {
			for (byte b = 0; b < actorList.length; b++)
				free(actorList[b].handle);
		}
		actorList = null;
		if (secondActor != null)
			free(secondActor.handle);
		secondActor = null;

		sprites[43].animation = null;
		jqBackImage = null;
		baseImage = null;
		storyImages = null;

		menuArrowImage = null;
		free(gearActor.handle);

		sprites[35].animation = null;
		heroStageImage = null;

		if (spotlightImages != null) {
			spotlightImages[0] = null;

			spotlightImages[1] = null;
			spotlightImages[2] = null;
			spotlightImages[3] = null;
			spotlightImages[4] = null;
		}
		spotlightImages = null;
		arrowImage = null;
		chooseBarImage = null;

		itemImage = null;

		iconImage = null;
		aboutImage = null;
		userIconImage = null;
		heroNameImage = null;
		clearCache();
		if (heroActor != null)
			free(heroActor.handle);
		titleImage = null;
		mainMenuTextImage = null;

		title01Image = null;
		title02Image = null;
		logoImage = null;
		titleMenuImage = null;
		mainMenuBackImage = null;
		num01Image = null;
		System.gc();
	}

	public static void beginFadeIn() {
		isFading = true;
		isWaiting = false;

	}

	public static void endFadeIn() {
		isFading = false;
		isWaiting = true;

	}

	public static void clearStates() {
		isFading = false;
		isWaiting = false;

		fadingOut = false;
	}

	public static void setNextState(int state) {

		pendingScene = state;
		fadingOut = true;
	}

	private boolean isIdle() {

		return (isFading || isWaiting || fadingOut) ? false : true;
	}

	// Advances the shake and the fade; returns true once the scene has been switched.
	private boolean checkTransition(int nextState) {
		if (panelShakeTicks > 0) {

			// The shake alternates direction each tick, so an even starting phase leaves slideProgress
			// where it began, e.g. phase 4 gives +1, -1, +1, -1.
			slideProgress += (panelShakeTicks % 2 == 0 ? 1 : -1);
			panelShakeTicks--;
		}
		if (isWaiting) {

			commandSlideProgress = commandSlideDistance;
			clearStates();
		} else if (isFading) {
			if (gameStatus == 96) {
				endFadeIn();
			} else {
				commandSlideProgress = commandSlideDistance;
				slideProgress = slideDistance;

				GameData.drawFade();
				GameData.fadeStep++;
				if (GameData.fadeStep >= 20) {
					endFadeIn();
				}
			}
		} else if (fadingOut) {

			GameData.drawFade();
			GameData.fadeStep--;
			if (GameData.fadeStep <= 0) {
				setScene(nextState);
				return true;
			}
		}
		return false;
	}

	public int getScrollOffset() {
		return slideDistance - slideProgress;
	}

	private void drawEmptyPanel(Graphics g, int y, int textId) {
	}

	private void drawMenuPanel(Graphics g, int x, int y, int frame) {
		g.drawImage(mainMenuBackImage, 120, 270, 17);

		drawBarFrame(g, frame);
		if (isIdle()) {

			isActiveNow = true;
			if (wasActive != isActiveNow) {

				flashCount = 55;
			}
			wasActive = isActiveNow;
			idleTicks++;
		} else {

			isActiveNow = false;
			wasActive = false;
		}
	}

	private void drawBarFrame(Graphics g, int frame) {
		drawImageRegion(mainMenuTextImage, 0, frame * barSrcHeight, barSrcWidth, barSrcHeight, 0, 120, 281, 17);
	}

	private static void resetMenuFlash() {
		idleTicks = 0;
		vibrateOn = true;
		flashCount = 0;
	}

	private void resetAfterChoice(boolean movedUp) {
		choiceWidthIndex = 0;
		vibrateOn = true;
		flashCount = 0;
	}

	private void drawChoicePanel(Graphics g, int x, int y, byte textId) {
		if (isIdle()) {
			isActiveNow = true;
			if (wasActive != isActiveNow) {

				flashCount = 55;
			}
			wasActive = isActiveNow;
			drawChoiceText(g, textId);
			if (gameStatus != 71 && gameStatus != 13 && gameStatus != 11)
				drawEmptyPanel(g, 63, textId);
		} else {

			isActiveNow = false;
			wasActive = false;
		}
	}

	private void drawChoiceText(Graphics g, byte textId) {

		g.setClip(83 + (menuWidths[menuWidths.length - 1] >> 1) - (menuWidths[choiceWidthIndex] >> 1), 229,
				menuWidths[choiceWidthIndex], GameData.textRects[textId][3]);
		drawSpriteRegion(g, textId, 83, 229, 0, true);

		g.setClip(0, 0, 240, 320);
	}

	private void drawOptionList(Graphics g, byte[] captions, int selected) {
		g.drawImage(modeChooseImage, 10, 15, 0);
		for (byte row = 0; row < captions.length; row++) {

			g.drawImage(itemImage, 61, 80 + row * 61, 0);
			if (selected == row) {

				drawSpriteRegion(g, captions[row], 79, 91 + row * 61, 0, false);
			} else {

				drawSpriteRegion(g, captions[row], 79, 91 + row * 61, 0, true);
			}
		}
	}

	private void drawAboutPanel(Graphics g) {
		g.drawImage(modeChooseImage, 10, 15, 0);
		g.drawImage(aboutImage, 91, 19, 0);
	}

	private void drawHelpPanel(Graphics g) {
		g.drawImage(modeChooseImage, 10, 15, 0);
		g.drawImage(helpImage, 91, 19, 0);
	}

	private void drawMenuItems(Graphics g, int[] items, int selected) {
		int x = 120 - menuScrollX;
		int y = 68;

		g.drawImage(menuBackImage, x + 10, y, 17);
		for (byte row = 0; row < items.length; row++) {
			if (selected == row) {
				g.drawImage(selectedStrImage, x, y + 50 + row * 38, 17);
				drawImageRegion(selectedTextImage, 0, row * 20, 75, 20, 0, x + 1, y + 50 + row * 38 + 9, 17);
			} else {

				g.drawImage(normalStrImage, x, y + 50 + row * 38, 17);
				drawImageRegion(normalTextImage, 0, row * 19, 69, 19, 0, x + 1, y + 50 + row * 38 + 9, 17);
			}
		}
	}

	private void loadMenuImages() {
		menuBackImage = loadImage("/gamemenuback.img");
		selectedStrImage = loadImage("/gamemenuStrback.img");
		normalStrImage = loadImage("/gamemenuStrback_1.img");
		selectedTextImage = loadImage("/gamemenuStr1.img");
		normalTextImage = loadImage("/gamemenuStr2.img");
	}

	private void releaseMenuImages() {
		menuBackImage = null;
		selectedStrImage = null;
		normalStrImage = null;
		selectedTextImage = null;
		normalTextImage = null;
	}

	private void drawEmptyLayer(Graphics g) {

	}

	private void drawActorSlot(Graphics g, int index, boolean firstCursor, boolean secondCursor, boolean firstConfirmed,
			boolean secondConfirmed) {
		this.heroActor.posX = ((GameData.slotPositions[index][0] + 5) << 8);
		this.heroActor.posY = ((GameData.slotPositions[index][1] - getScrollOffset() - 22) << 8);
		this.heroActor.setAnimation(GameData.slotValues[index]);
		this.heroActor.paint(g);

		// The first selection uses the left tile of userIconImage, and the second uses the tile one
		// userIconWidth to its right.
		if (firstCursor)
			drawImageRegion(this.userIconImage, 0, 0, this.userIconWidth, this.userIconHeight, 0,
					GameData.slotPositions[index][0], GameData.slotPositions[index][1] - getScrollOffset(), 3);
		if (secondCursor)
			drawImageRegion(this.userIconImage, this.userIconWidth, 0, this.userIconWidth, this.userIconHeight, 0,
					GameData.slotPositions[index][0], GameData.slotPositions[index][1] - getScrollOffset(), 3);
	}

	private void updateSlot(int index, boolean firstCursor, boolean secondCursor) {

	}

	public static void resetHeroPoses() {

		if (actorList != null) {
			for (byte b = 0; b < actorList.length; b++)
				actorList[b].setPose(1, true);
			return;
		}

	}

	private void drawActorAt(Graphics g, int heroId) {
		this.actorList[heroId].posX = 120 << 8;
		// The actor is centred horizontally and follows the shake through slideDistance - slideProgress.
		this.actorList[heroId].posY = (239 + slideDistance - slideProgress) << 8;
		this.actorList[heroId].paint(screenGraphics);
		if (this.actorList[heroId].currentPose == 0) {

			this.actorList[heroId].advanceFrameTime();
		}

		if (heroChosen && this.actorList[heroId].animDone) {
			choiceTicks++;
			if (choiceTicks > 20) {
				if (gameStatus == 80) {
					setFlagsExclusive(1);
					setNextState(9);
				} else if (gameStatus == 70) {
					setFlagsExclusive(4);
					setNextState(9);
				}

			}
		}

	}

	private void drawNamePlate(Graphics g, int heroId) {
		g.drawImage(paiziImage, 120, 297 - getScrollOffset(), 3);
		drawImageRegion(heroNameImage, GameData.labelRects[heroId][0], GameData.labelRects[heroId][1],
				GameData.labelRects[heroId][2], GameData.labelRects[heroId][3], 0, 120, 297 - getScrollOffset(), 3);
	}

	public void drawHeroWheel(Graphics g, int selectedIndex, int secondSelected) {

		this.gearActor.posX = 30720;
		this.gearActor.posY = 32512;
		this.gearActor.paint(g);
		this.gearActor.advanceFrameTime();
		this.leftArrowShift--;
		if (this.leftArrowShift < 0)
			this.leftArrowShift = 0;
		this.rightArrowShift--;
		if (this.rightArrowShift < 0)
			this.rightArrowShift = 0;

		// Shown once both side arrows have finished sliding in.
		if (this.leftArrowShift == 0 && this.rightArrowShift == 0) {
			g.drawImage(this.userIconImage, 89, 54, 0);
		}

		// The arrows slide in as leftArrowShift and rightArrowShift count down to 0. The left one moves
		// right from 7 - leftArrowShift, and the right one moves left to 212.
		g.drawImage(this.arrowImage, 7 - this.leftArrowShift, 95, 0);

		drawImageRegion(this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2,
				212 + this.rightArrowShift, 95, 0);
	}

	public void turnHeroWheel(boolean backward) {
		// With backward false the pose always ends in 6..11, and with backward true in 0..5. Modes 0..5 pair
		// with poses 7, 6, 11, 10, 9, 8, and the same pairs are used in reverse.
		if (!backward) {
			if (this.gearActor.currentPose == 0) {

				this.gearActor.setPose(7, true);
			} else if (this.gearActor.currentPose == 1) {

				this.gearActor.setPose(6, true);
			} else if (this.gearActor.currentPose == 2) {

				this.gearActor.setPose(11, true);
			} else if (this.gearActor.currentPose == 3) {

				this.gearActor.setPose(10, true);
			} else if (this.gearActor.currentPose == 4) {

				this.gearActor.setPose(9, true);
			} else if (this.gearActor.currentPose == 5) {

				this.gearActor.setPose(8, true);
			} else if (this.gearActor.currentPose < 11) {

				this.gearActor.setPose(this.gearActor.currentPose + 1, true);
			} else {

				this.gearActor.setPose(6, true);
			}
		} else if (this.gearActor.currentPose == 6) {

			this.gearActor.setPose(1, true);
		} else if (this.gearActor.currentPose == 7) {

			this.gearActor.setPose(0, true);
		} else if (this.gearActor.currentPose == 8) {

			this.gearActor.setPose(5, true);
		} else if (this.gearActor.currentPose == 9) {

			this.gearActor.setPose(4, true);
		} else if (this.gearActor.currentPose == 10) {

			this.gearActor.setPose(3, true);
		} else if (this.gearActor.currentPose == 11) {

			this.gearActor.setPose(2, true);
		} else if (this.gearActor.currentPose < 5) {

			this.gearActor.setPose(this.gearActor.currentPose + 1, true);
		} else {

			this.gearActor.setPose(0, true);
		}
	}

	public void drawScene(Graphics g, int x, int y, int selectedIndex, int secondSelected, int cmd) {
		for (byte b = 0; b < fadeLevels.length; b++) {
			if (selectedIndex == b || secondSelected == b) {

				fadeLevels[b] += 6;
				if (fadeLevels[b] >= 20) {

					fadeLevels[b] = 20;
				}
			} else {

				fadeLevels[b] -= 6;
				if (fadeLevels[b] <= 0) {

					fadeLevels[b] = 0;
				}
			}
		}

		if (heroBlinkTicks > 0) {

			heroSlotShown[selectedIndex] = (heroBlinkTicks % 2 != 0);

			heroBlinkTicks--;
			if (heroBlinkTicks == 0) {

				heroSlotPicked[selectedIndex] = true;
				// Only these commands start a state change here. Any other command is deferred
				// through rouletteTicks.
				if (cmd == 13 || cmd == 9 || cmd == 86 || cmd == 87) {

					setNextState(cmd);
					heroChosen = false;
				} else {

					rouletteTicks = 20;
				}
			}
		}

		if (opponentBlinkTicks > 0) {

			opponentSlotShown[secondSelected] = (opponentBlinkTicks % 2 != 0);

			opponentBlinkTicks--;
			if (opponentBlinkTicks == 0) {

				randomPicks[0] = GameData.slotValues[secondSelected];
				Vector candidates = new Vector();
				for (int slot = 0; slot < GameData.slotValues.length; slot++) {

					if (GameData.slotValues[slot] != randomPicks[0]) {

						candidates.addElement(new StringBuffer(String.valueOf(slot)).toString());
					}
				}
				// Fill the remaining picks with distinct random slots.
				for (int b = 1; b < randomPicks.length; b++) {

					byte pick = (byte) GameData.random(0, candidates.size() - 1);
					String str = (String) candidates.elementAt(pick);
					randomPicks[b] = Integer.parseInt(str);
					candidates.removeElementAt(pick);
				}

				setNextState(cmd);
				heroChosen = false;

				opponentSlotPicked[secondSelected] = true;
			}
		}

		drawBackdrop(g, x, y, selectedIndex);
		if (this.heroSlotShown[0] && this.opponentSlotShown[0])
			drawActorSlot(g, 0, (selectedIndex == 0), (secondSelected == 0), this.heroSlotPicked[0], this.opponentSlotPicked[0]);
		if (this.heroSlotShown[1] && this.opponentSlotShown[1])
			drawActorSlot(g, 1, (selectedIndex == 1), (secondSelected == 1), this.heroSlotPicked[1], this.opponentSlotPicked[1]);
		if (this.heroSlotShown[2] && this.opponentSlotShown[2])
			drawActorSlot(g, 2, (selectedIndex == 2), (secondSelected == 2), this.heroSlotPicked[2], this.opponentSlotPicked[2]);
		if (this.heroSlotShown[3] && this.opponentSlotShown[3])
			drawActorSlot(g, 3, (selectedIndex == 3), (secondSelected == 3), this.heroSlotPicked[3], this.opponentSlotPicked[3]);
		if (this.heroSlotShown[4] && this.opponentSlotShown[4])
			drawActorSlot(g, 4, (selectedIndex == 4), (secondSelected == 4), this.heroSlotPicked[4], this.opponentSlotPicked[4]);
		if (this.heroSlotShown[5] && this.opponentSlotShown[5])
			drawActorSlot(g, 5, (selectedIndex == 5), (secondSelected == 5), this.heroSlotPicked[5], this.opponentSlotPicked[5]);
		if (this.heroSlotShown[0] && this.opponentSlotShown[0])
			updateSlot(0, selectedIndex == 0, secondSelected == 0);
		if (this.heroSlotShown[1] && this.opponentSlotShown[1])
			updateSlot(1, selectedIndex == 1, secondSelected == 1);
		if (this.heroSlotShown[2] && this.opponentSlotShown[2])
			updateSlot(2, selectedIndex == 2, secondSelected == 2);
		if (this.heroSlotShown[3] && this.opponentSlotShown[3])
			updateSlot(3, selectedIndex == 3, secondSelected == 3);
		if (this.heroSlotShown[4] && this.opponentSlotShown[4])
			updateSlot(4, selectedIndex == 4, secondSelected == 4);
		if (this.heroSlotShown[5] && this.opponentSlotShown[5]) {
			updateSlot(5, selectedIndex == 5, secondSelected == 5);
		}
	}

	private void drawBackdrop(Graphics g, int x, int y, int selected) {

	}

	public void drawLoadingBar(Graphics g, int x, int y, int percentage, boolean unused) {
		drawProgressBar(g, 263, 160, percentage);
	}

	public void drawProgressBar(Graphics g, int y, int width, int percentage) {

		int k;
		int barLeft = 25;

		int totalSlots = width / 3 + 1;
		int unitPct = 100000 / totalSlots;

		int filledSlots;
		if (percentage == 0) {
			filledSlots = 0;
		} else {
			filledSlots = (percentage * 1000) / unitPct;
		}

		int barTop = 213;

		// At 99 percent and above the moving marker is hidden and the loadingAnim switches to animation 1.
		if (percentage < 99) {

			g.setClip(barLeft + filledSlots * 3, barTop, width - filledSlots * 3, this.barImage.getHeight());
			for (k = 0; k < width / this.barImage.getWidth(); k++) {
				g.drawImage(this.barImage, barLeft + k * this.barImage.getWidth(), barTop, 0);
			}

			g.setClip(0, 0, 240, 320);

			this.loadingAnimCopy.draw(g, barLeft + filledSlots * 3, barTop);
			this.loadingAnimCopy.nextFrame();

			if (this.loadingAnim.getAnimation() != 2)
				this.loadingAnim.setAnimation(2);
		} else if (this.loadingAnim.getAnimation() != 1) {

			this.loadingAnim.setAnimation(1);
		}
		this.loadingAnim.draw(g, 178, barTop);
		// The loadingAnim stops advancing once its animation reports that it has finished.
		if (!this.loadingAnim.isFinished())
			this.loadingAnim.nextFrame();


		int numX = 100;
		if (percentage > 99) {
			numX = numX - 10;
		} else if (percentage < 10) {
			numX += 10;
		}

		drawImageRegion(this.loadingSheet, 15, 11, 18, 5, 0, numX - 20, y + 27 + 5, 0);
		drawNumber(this.numberSheet, percentage, numX, y + 27, 0, 0, g);

		drawImageRegion(this.loadingSheet, 0, 0, 15, 16, 0, drawEndX, y + 27, 0);
		drawImageRegion(this.loadingSheet, 15, 11, 18, 5, 0, drawEndX + 15, y + 27 + 5, 0);

		g.drawImage(this.duquImage, 39, 0, 0);
	}

	public void drawStoryIntro(Graphics gc) {
		int i;
		for (i = 0; i < 240 / jqBackImage.getWidth() + 1; i++) {
			gc.drawImage(jqBackImage, i * jqBackImage.getWidth(), 0, 0);
		}
		int x0 = 240 / 2;
		int y0 = 320 / 2 - 20;
		int w = 120 + 32 + 32;
		int h = 141;
		gc.setClip(x0 - 104, y0 - 81, w, h);
		 {
			int j;
			if (storyPage == 0) {
				drawImageRegion(storyImages[0], 0, 0, storyImages[0].getWidth(), storyImages[0].getHeight(), 0, x0 - 104, y0 - 81, 0);
			} else if (storyPage == 1) {
				drawImageRegion(storyImages[1], 0, 0, storyImages[1].getWidth(), storyImages[1].getHeight(), 0, x0 - 104, y0 - 81, 0);
			} else if (storyPage == 2) {
				for (i = 0; i < w / storyImages[2].getWidth() + 1; i++) {
					for (j = 0; j < h / storyImages[2].getHeight() + 1; j++) {
						drawImageRegion(storyImages[2], 0, 0, storyImages[2].getWidth(), storyImages[2].getHeight(), 0, x0 - 104 + i * storyImages[2].getWidth(), y0 - 81 + j * storyImages[2].getHeight(), 0);
					}
				}
			}
		}
		gc.setClip(0, 0, 240, 320);
		 {
			sprites[43].draw(0, 0, x0, y0, false, false);
		}
		int x1 = 240 / 2 - 200 / 2;
		int y1 = 211;
		int w1 = 200;
		int h1 = 100 + 5;
		int scrollEnd = 0;
		if (storyPage < 2) {
			// measured off-screen; the scroll limit is kept in 1/16 pixel units
			i = drawTextSpaced(menuFrames[67 + storyPage], screenGraphics, x1 + 240, y1 + h1, 200, 30, 0, 0) - y1;
			scrollEnd = (i + 40) << 4;
		}
		if (isIdle()) {
			if (storyPage == 0) {
				textScroll += 20;
				if (textScroll >= scrollEnd) {
					textScroll = scrollEnd;
					storyPage = 1;
					textScroll = 0;
				}
			} else if (storyPage == 1) {
				textScroll += 20;
				if (textScroll >= scrollEnd) {
					textScroll = scrollEnd;
					storyPage = 2;
					textScroll = 0;
				}
			} else if (storyPage == 2) {
				textScroll += 20;
				if (textScroll >= 96) {
					textScroll = 96;
					setFlagsExclusive(3072);
					setNextState(9);
				}
			}
		}
		gc.setClip(x1, y1, w1, h1);
		if (storyPage < 2) {
			drawTextSpaced(menuFrames[67 + storyPage], screenGraphics, x1, (y1 + h1) - (textScroll >> 4), 200, 30, 0, 0);
		}
		gc.setClip(0, 0, 240, 320);
		gc.drawImage(baseImage, 0, y1, 0);
		drawImageRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), 3, 0, (y1 + h1) - baseImage.getHeight(), 0);
		if (isIdle()) {
			if (storyPage == 0) {
			}
		}
		drawImageRegion(optionArrowImage, 0, 0, optionArrowImage.getWidth(), optionArrowImage.getHeight(), 2, 240, 320 - optionArrowImage.getHeight(), 24);
		checkTransition(pendingScene);
		if (isIdle()) {
			if (isNewKey(131072)) {
				setFlagsExclusive(3072);
				setNextState(9);
			}
		}
	}

	public void drawStoryEnding(Graphics gc) {
		int i;
		for (i = 0; i < 240 / jqBackImage.getWidth() + 1; i++) {
			gc.drawImage(jqBackImage, i * jqBackImage.getWidth(), 0, 0);
		}
		int x0 = 240 / 2;
		int y0 = 320 / 2 - 20;
		gc.setClip(x0 - 104, y0 - 81, 120 + 32 + 32, 141);
		drawImageRegion(storyImages[1], 0, 0, storyImages[1].getWidth(), storyImages[1].getHeight(), 0, x0 - 104, y0 - 81, 0);
		gc.setClip(0, 0, 240, 320);
		sprites[43].draw(0, 0, x0, y0, false, false);

		int x2 = 240 / 2 - 200 / 2;
		int y2 = 211;
		int w2 = 200;
		int h2 = 100 + 5;
		int scrollEnd = 0;
		i = drawTextSpaced(fontFrames[85], screenGraphics, x2 + 240, y2 + h2, 200, 30, 0, 0) - y2;
		scrollEnd = (i + 40) << 4;
		showOverWin = true;
		if (isIdle()) {
			if (storyPage == 0) {
				textScroll += 20;
				if (textScroll >= scrollEnd) {
					textScroll = scrollEnd;
					setNextState(81);
					resetKeyState();
				}
			} else if (storyPage == 1) {
				textScroll += 20;
				if (textScroll >= scrollEnd) {
					textScroll = scrollEnd;
					storyPage = 2;
					textScroll = 0;
				}
			} else if (storyPage == 2) {
				textScroll += 20;
				if (textScroll >= 96) {
					textScroll = 96;
				}
			}
		}
		gc.setClip(x2, y2, w2, h2);
		drawTextSpaced(fontFrames[85], screenGraphics, x2, (y2 + h2) - (textScroll >> 4), 200, 30, 0, 0);
		gc.setClip(0, 0, 240, 320);
		gc.drawImage(baseImage, 0, y2, 0);
		drawImageRegion(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), 3, 0, (y2 + h2) - baseImage.getHeight(), 0);
		drawImageRegion(optionArrowImage, 0, 0, optionArrowImage.getWidth(), optionArrowImage.getHeight(), 2, 240, 320 - optionArrowImage.getHeight(), 24);

		// Once checkTransition reports true, sprite 43's image and storyImages are dropped. Both
		// scenes dereference them, so neither scene may be drawn again until they are reloaded.
		if (checkTransition(pendingScene)) {
			sprites[43].animation = null;
			storyImages = null;
		}
		if (isIdle()) {
			if (isNewKey(131072)) {
				setNextState(81);
			}
		}
    }

    private void drawCenterImage(Graphics graphics) {
        graphics.drawImage(titleImage, 120, 160, 3);
    }

    private void drawFullBackground(Graphics graphics) {
        drawMenuBackground(graphics);
    }

    private void drawMenuBackground(Graphics graphics) {
        graphics.drawImage(menuBackground, 0, 0, 0);
    }

    private void resetState() {
	}

    private void drawFramedPanel(Graphics g, int x, int y, int w, int h, int unused, boolean selected) {
        drawSlot(g, x + 2, y + 3, w - 3, h - 5);
        drawRectFrame(g, x + 4, y + 4, w - 7, h - 7);
        if (selected) {
            g.setColor(0);
            g.drawRect(x, y, w, h);
            g.setColor(11045423);
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(0);
            g.drawLine(x, y + h - 2, x + w, y + h - 2);
        }
    }

    private void drawItemRow(Graphics graphics, byte kind, int y) {
        if (kind != -1) {
            actionMode = kind;
            drawItemSlot(graphics, kind, 240 / 2, 23 + y, GameData.itemInfo[actionMode][2]);
            drawEntry(graphics, actionMode, 240 / 2, 23 + y, 17);
        }
    }

    private void drawItemSlot(Graphics graphics, byte kind, int x, int y, int size) {
    }

    public void drawSpriteRegion(Graphics graphics, byte kind, int x, int y, int anchor, boolean plain) {
        // When plain is false, the source moves right by the rect's width, to the region next
        // to it.
        drawImageRegion(lowerMenuImage, GameData.spriteRects[kind][0] + (plain ? 0 : GameData.spriteRects[kind][2]), GameData.spriteRects[kind][1], GameData.spriteRects[kind][2], GameData.spriteRects[kind][3], 0, x, y, anchor);
    }

    public void drawEntry(Graphics graphics, byte kind, int x, int y, int width) {
    }

    private void drawCommandBars(Graphics graphics, byte leftKind, byte rightKind, int yOffset) {
        drawEdgeBars(graphics, leftKind, rightKind, yOffset, 0);
    }

    public int drawEntryList(Graphics graphics, int x, int y, int width) {
        int y2 = y;
        for (byte i = 0; i < 43; i = (byte)(i + 1)) {
            y2 = drawText(menuFrames[i], screenGraphics, x, y2, width, 2, 0);
            y2 += 20;
        }
        return y2;
    }

    public int drawTypedList(Graphics graphics, int x, int y, int kind, int width) {
        int y2 = y;
        if (kind == 0) {
            for (byte i = 0; i < 16; i = (byte)(i + 1)) {
                if (i == 12 || i == 14) {
                    y2 = drawText(fontFrames[44 + i], screenGraphics, x, y2, width, 0, 852148);
                } else {
                    y2 = drawText(fontFrames[44 + i], screenGraphics, x, y2, width, 0, 0);
                }
                y2 += 15;
            }
        } else if (kind != 101) {
            if (kind == 100) {
                y2 = drawText(fontFrames[55], screenGraphics, x, y2, width, 0, 0);
                y2 += 15;
            } else if (kind == 1) {
                int y3 = this.drawText(this.fontFrames[60], screenGraphics, x, y2, width, 0, 852148);
                y3 += 15;
                y3 = this.drawText(this.fontFrames[61], screenGraphics, x, y3, width, 0, 0);
                y3 += 15;
                y3 = this.drawText(this.fontFrames[62], screenGraphics, x, y3, width, 0, 852148);
                y3 += 15;
                y3 = this.drawText(this.fontFrames[63], screenGraphics, x, y3, width, 0, 0);
                y3 += 15;
                y3 = this.drawText(this.fontFrames[64], screenGraphics, x, y3, width, 0, 852148);
                y3 += 15;
                y3 = this.drawText(this.fontFrames[65], screenGraphics, x, y3, width, 0, 0);
                y3 += 15;
                y3 = this.drawText(this.fontFrames[66], screenGraphics, x, y3, width, 0, 852148);
                y3 += 15;
                y2 = this.drawText(this.fontFrames[67], screenGraphics, x, y3, width, 0, 0);
                y2 += 12;
            }
        }
        return y2;
    }

    private void drawEdgeBar(int kind, boolean leftSide, int yOffset, int xOffset) {
        if (kind == -1) {
            return;
        }
        byte halfW = (byte)(commandBack.getWidth() / 2);
        drawImageRegion(commandBack, leftSide ? 0 : halfW, 0, halfW, commandHeight, 2, leftSide ? xOffset : 240 - halfW - xOffset, 320 - commandHeight + yOffset, 0);
        drawImageRegion(commandImage, GameData.commandRects[kind][0], GameData.commandRects[kind][1], GameData.commandRects[kind][2], GameData.commandRects[kind][3], 0, leftSide ? halfW >> 2 : 240 - (halfW >> 2) - xOffset, 317 - (commandHeight >> 2) + yOffset, 3);
    }

    private void drawEdgeBars(Graphics graphics, byte leftKind, byte rightKind, int yOffset, int xOffset) {
        drawEdgeBar(leftKind, true, yOffset, xOffset);
        drawEdgeBar(rightKind, false, yOffset, xOffset);
    }

    private void drawSoundOptions(Graphics graphics, int volume) {
        byte i;
        graphics.drawImage(modeChooseImage, 10, 15, 0);
        graphics.drawImage(settingsImage, 88, 19, 0);
        graphics.drawImage(musicLabelImage, 120, 70, 17);
        for (i = 0; i < 5; i = (byte)(i + 1)) {
            drawImageRegion(slotImage, i * 14, 0, 14, 40, 0, 88 + i * 18, 143, 3);
        }
        for (i = 0; i < volume; i = (byte)(i + 1)) {
            drawImageRegion(slotImage, i * 14, 40, 14, 40, 0, 88 + i * 18, 143, 3);
        }
        if (volumeRowSelected) {
            --leftArrowShift;
            --rightArrowShift;
            if (leftArrowShift < 0) {
                leftArrowShift = 0;
            }
            if (rightArrowShift < 0) {
                rightArrowShift = 0;
            }
            graphics.drawImage(optionArrowImage, 48 + leftArrowShift, 134, 0);
            drawImageRegion(optionArrowImage, 0, 0, optionArrowImage.getWidth(), optionArrowImage.getHeight(), 2, 175 - rightArrowShift, 134, 0);
        }
        if (onOffRowShown) {
            graphics.drawImage(vibrationImage, 240 / 2, 170, 17);
            drawImageRegion(vibrationIconImage, 0, 0, 38, 42, 0, 68, 211, 0);
            drawImageRegion(vibrationIconImage, 38, 0, 21, 42, 0, 146, 211, 0);
            if (soundOn) {
                graphics.drawImage(buttonImage, 62, 207, 0);
            } else {
                graphics.drawImage(buttonImage, 131, 207, 0);
            }
        }
    }

    public static void logException(String message, Exception err) {
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(message, 10, 10, 20);
        screenGraphics.drawString(err.toString(), 0, 50, 20);
        System.out.println(new StringBuffer("Catch Exception in: ").append(message).toString());
        err.printStackTrace();
    }

    public void drawPlaceholder(Graphics graphics, int x, int y, int height) {
    }

    public void drawCursor(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawImage(eventBoxImage, x - 18, y, 20);
    }

    public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        int innerWidth = w - (dialogBoxImage.getWidth() << 1);
        int innerHeight = h - dialogBoxImage.getHeight();
        graphics.setColor(4963071);
        graphics.fillRect(x, y, innerWidth, innerHeight);
        graphics.setColor(1995775);
        graphics.fillRect(x, y, innerWidth, 2);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + 2, innerWidth, 2);
        graphics.setColor(1995775);
        graphics.fillRect(x - dialogBoxImage.getWidth(), y + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(x - dialogBoxImage.getWidth() + 2, y + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
        graphics.setColor(4963071);
        graphics.fillRect(x - dialogBoxImage.getWidth() + 2 + 2, y + dialogBoxImage.getHeight(), 16, innerHeight - dialogBoxImage.getHeight());
        graphics.setColor(1995775);
        graphics.fillRect(x + innerWidth + dialogBoxImage.getWidth() - 2, y + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
        graphics.setColor(16777215);
        graphics.fillRect(x + innerWidth + dialogBoxImage.getWidth() - 4, y + dialogBoxImage.getHeight(), 2, innerHeight - dialogBoxImage.getHeight());
        graphics.setColor(4963071);
        graphics.fillRect(x + innerWidth + dialogBoxImage.getWidth() - 4 - 16, y + dialogBoxImage.getHeight(), 16, innerHeight - dialogBoxImage.getHeight());
        graphics.setColor(1995775);
        graphics.fillRect(x, y + innerHeight + dialogBoxImage.getHeight() - 1 - 1, innerWidth, 2);
        graphics.setColor(16777215);
        graphics.fillRect(x, y + innerHeight + dialogBoxImage.getHeight() - 3 - 1, innerWidth, 2);
        graphics.setColor(4963071);
        graphics.fillRect(x, y + innerHeight, innerWidth, 16);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 0, x, y, 24);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 2, x + innerWidth, y, 20);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 3, x + innerWidth, y + innerHeight, 20);
        drawImageRegion(dialogBoxImage, 0, 0, dialogBoxImage.getWidth(), dialogBoxImage.getHeight(), 6, x, y + innerHeight, 24);
        graphics.drawImage(speakWaitImage, x + innerWidth + 11, y + innerHeight + 13, 40);
    }

    public void drawSelector(Graphics graphics, int x, int y, int alignment, int layer, int position) {
        graphics.drawImage(eventBoxImage, x - 18, y, 20);
    }

    public void drawSlot(Graphics graphics, int x, int y, int width, int height) {
    }

    public void drawScrollBar(Graphics graphics, int x, int y, int height, int value, int maxValue) {
        maxValue++;
        graphics.setColor(6842472);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 2, y, x + 2 - 1, y + height);
        graphics.setColor(7171704);
        graphics.drawLine(x + 1, y, x + 1, y + height);
        graphics.drawLine(x + 1 + 1, y, x + 1 + 1, y + height);
        // segment start in 1/1000 pixel units
        int segmentStart = value * (height * 1000 / maxValue);
        int segmentEnd = segmentStart / 1000;
        segmentEnd = value == maxValue - 1 ? height : segmentEnd + height * 1000 / maxValue / 1000;
        graphics.setColor(14923525);
        graphics.drawLine(x, y + segmentStart / 1000, x, y + segmentEnd);
        graphics.drawLine(x + 2, y + segmentStart / 1000, x + 2, y + segmentEnd);
        graphics.setColor(16768078);
        graphics.drawLine(x + 1, y + segmentStart / 1000, x + 1, y + segmentEnd);
        graphics.drawLine(x + 1 + 1, y + segmentStart / 1000, x + 1 + 1, y + segmentEnd);
    }

    public void drawHeader(Graphics graphics, int x, int y, int width, int currentIdx, int total, boolean display) {
        // headerLeftShift and headerRightShift count down by one each call and stop at 0, sliding the header
        // pieces inward.
        headerLeftShift = (byte)(headerLeftShift - 1);
        if (headerLeftShift < 0) {
            headerLeftShift = 0;
        }
        graphics.drawImage(optionArrowImage, x - headerLeftShift, y, 0);
        headerRightShift = (byte)(headerRightShift - 1);
        if (headerRightShift < 0) {
            headerRightShift = 0;
        }
        drawImageRegion(optionArrowImage, 0, 0, optionArrowImage.getWidth(), optionArrowImage.getHeight(), 2, x + width + headerRightShift, y, 24);
        drawNumber(pageImage, currentIdx + 1, x + (width >> 1) - 3 - 2, y, 0, 1, graphics);
        drawImageRegion(propsCommandImage, 0, 0, propsCommandImage.getWidth(), propsCommandImage.getHeight(), 0, x + (width >> 1) - 8, y, 0);
        drawNumber(pageImage, total, x + (width >> 1) + 5 + 2, y, 0, 0, graphics);
    }

    public void drawBorderedBox(Graphics graphics, int x, int y, int w, int h) {
        drawRectFrame(graphics, x, y, w, h);
    }

    public void drawRectFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(1776411);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(9868694);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void resetClip() {
        screenGraphics.setClip(0, 0, 240, 320);
    }

    private static void applyFlag(boolean on) {
    }

    public static void clearCache() {
    }

    public static void setVolume(int volume) {
        int level = volume * 20;
        try {
            ((VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl")).setLevel(level);
        }
        catch (Exception err) {
			logException(new StringBuffer("setVolume=").append(level).toString(), err);
        }
    }

    public static void playMusic(int index, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        if (index >= 0) {
            try {
                if (currentMusic != index) {
                    stopMusic();
                    currentMusic = index;
                    String fileName = musicPaths[index] + ".mid";
                    musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(fileName), "audio/midi");
                    musicPlayer.realize();
                    currentMusic = index;
                    setVolume(musicVolume);
                    musicPlayer.setLoopCount(loopCount);
                    musicPlayer.start();
                }
            }
            catch (Exception err) {
                logException(new StringBuffer("PlayerEXception=").append(index).toString(), err);
            }
        }
    }

    public static void stopMusic() {
        currentMusic = -1;
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
                System.gc();
            }
        }
        catch (Exception err) {
            logException(new StringBuffer("PlayerEXception=").append(currentMusic).toString(), err);
        }
    }

    public static void playSound(byte soundId, int count) {
    }

    public static byte readSignedByte(DataInputStream in) throws Exception {
        return in.readByte();
    }

    public static byte readUnsignedByte(DataInputStream in) throws Exception {
        int retValue = 0;
        retValue = in.readByte();
        retValue &= 255;
        return (byte)retValue;
    }

    public static int readUnsignedShort(DataInputStream in) throws Exception {
        int retValue = 0;
        retValue = (retValue |= (in.readByte() & 255) << 8) | in.readByte() & 255;
        return retValue;
    }

    public static short readShort(DataInputStream in) throws Exception {
        int retValue = 0;
        retValue = (retValue |= in.readByte() << 8) | in.readByte() & 255;
        return (short)retValue;
    }

    public static int readInt(DataInputStream in) throws Exception {
        int retValue = 0;
        retValue = (retValue |= (in.readByte() & 255) << 24) | (in.readByte() & 255) << 16;
        retValue |= (in.readByte() & 255) << 8;
        return retValue |= in.readByte() & 255;
    }

    /**
     * Reads count bytes into readBuffer starting at index offset. It returns -1 when the buffer is
     * null, the range overflows the buffer, or a read fails; in the last case the bytes already
     * read stay written. If count is 0 or less, it returns 0.
     */
    public static int readFully(DataInputStream in, byte[] readBuffer, int offset, int count) throws Exception {
        if (readBuffer == null) {
            return -1;
        }
        if (offset + count > readBuffer.length) {
            return -1;
        }
        int i = 0;
        while (i < count) {
            try {
                readBuffer[offset + i] = in.readByte();
                ++i;
                continue;
            }
            catch (Exception err) {
                return -1;
            }
        }
        return i;
    }

    public static void drawImageRegion(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        try {
            screenGraphics.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
        }
        catch (Exception e) {
        }
    }

    public static Image loadImage(String fileName) {
        Image image = null;
        try {
            image = Image.createImage(fileName);
        }
        catch (Exception err) {
            logException(new StringBuffer("CGame createImage=").append(fileName).toString(), err);
        }
        return image;
    }

}
