import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
	public static GameApp app = null;
	public static int viewWidth;
	public static int viewHeight;
	public static int tickCount;
	public static Image bufferImage;
	public Image backImage;
	/**
	 * Each mask is a single bit: 1<<5, 1<<7, 1<<11 and 1<<13.
	 */
	public final int[] keyMasks = {32, 128, 2048, 8192};
	public static byte[][] dataBlocks = new byte[1][];
	public static boolean paused;
	public static final String[] backgroundPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2",
			"/b3_1", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
	public static final byte[] levelTypes;
	public static final String[] imageNames;
	public static final byte[] propImageIds;
	public static final byte[][] heroSkillImageIds;
	public static final int animationCount;
	public static Animation[] animations;
	public static Animation currentAnimation;
	public static Scene[] scenes;
	public static byte[] sceneData;
	public static int[] sceneParams;
	public static short[] entityTable;
	public static int entityTableSize;
	public static Actor[] actorPool;
	public static short[] nextSlot;
	public static short[] prevSlot;
	public static int usedHead;
	public static int freeHead;
	public static short[] slotValues;
	public static int slotCounter;
	public static int[] dynamicIds;
	public static int usedCount;
	public static int playerLives;
	public static boolean needsInit;
	public static boolean loaded;
	public static int gameState;
	public static int nextGameState;
	public static short[] objectTypes;
	public static byte[] sceneObjectCounts;
	public static short[][] sceneObjectIds;
	public static byte[][][] sceneLayouts;
	public static int currentScene;
	public static int loadStep;
	public static int loadStage;
	public static int loadProgress;
	public static Actor player;
	public static boolean sceneReady;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int scrollSpeed;
	public static int mapWidth;
	public static int mapHeight;
	public static int tileWidth;
	public static int tileHeight;
	public static int tileColumns;
	public static short[] clipRect;
	public static boolean keyLocked;
	public static boolean touchLocked;
	public static int pressedKey;
	public static int[] keyBuffer;
	public static short[] itemCounts;
	public static String[] messages;
	public static int messageIndex;
	public static boolean showMessage;
	public static int currentScreen;
	public static short[] entitySlots;
	public static long[] timestamps;
	public static short[] scoreTable;
	public static short[] bonusTable;
	public static int score;
	public static int selectedItem;
	public static int comboCount;
	public static boolean comboActive;
	public static int comboTimer;
	public static int maxCombo;
	public static int hitCount;
	public int touchX;
	public static int touchState;
	public int touchY;
	public static int pressX;
	public static int pressY;
	public Image menuImage;
	public static int menuIndex;
	public static int menuCount;
	public Image titleImage;
	public Image logoImage;
	public boolean firstPaint = true;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	public static long lastTick;
	public static boolean running;
	public static boolean suspended;
	public boolean needRepaint = true;
	public Image frameImage;
	public Image panelImage;
	public int panelX;
	public Image arrowImage;
	public int arrowFrame;
	public static Image[] numberImages;
	public static Image cursorImage;
	public static Image hpBarImage;
	public Image energyBarImage;
	public static Image shadowImage;
	public Image iconImage;
	public static int iconX;
	public static int iconY;
	public Image propBarImage;
	public static byte propTypeCount;
	public static short propX;
	public static short propY;
	public Image propFrameImage;
	public static int propTimer;
	public static int propBarX;
	public static int propBarY;
	public static int propSlotSize;
	public static short[][] buttonPositions;
	public static boolean buttonPressed;
	public static int firstHero;
	public static int secondHero;
	public static short[] heroHp;
	public static int heroCursor;
	public static int heroSelectState;
	public static boolean fullRedraw;
	public static boolean[] heroReady;
	public static int skillTimer;
	public static int skillCost;
	public static final short[] slotWidths;
	public static final short[] slotOffsets;
	public static int level;
	public static int stage;
	public static int stageTimer;
	public static int enemyCount;
	public static int enemyKilled;
	public static int waveIndex;
	public static int waveTimer;
	public static int spawnTimer;
	public static int spawnIndex;
	public static boolean bossActive;
	public static int bossHp;
	public static boolean[] heroDead;
	public static int deadTimer;
	public static int reviveTimer;
	public static int hurtTimer;
	public static boolean invincible;
	public static boolean shaking;
	public static short[][] effectList;
	public static short[][] bulletList;
	public static int effectCount;
	public static int bulletCount;
	public static int shakeTimer;
	public static boolean victory;
	public static int victoryTimer;
	public static int resultTimer;
	public static boolean defeated;
	public static boolean[] heroSkillUsed;
	public static int skillHeroIndex;
	public static int heroCount;
	public static int hpRecovery;
	public static int recoveryTimer;
	public static short groundY;
	public static short skyY;
	public static boolean slowMotion;
	public static int slowTimer;
	public static int[] heroLevels;
	public static boolean levelUp;
	public static int experience;
	public static Actor target;
	public static int targetId;
	public static short[][] pathPoints;
	public static int pathIndex;
	public static final short[] laneX;
	public static final short[] laneY;
	public static int laneIndex;
	public static int laneTimer;
	public static int scrollOffset;
	public static byte scrollDir;
	public static Graphics bufferGraphics;
	public static int shakeX;
	public static int shakeY;
	public int lastKey = -99;
	public final int keyRepeatDelay;
	public static int keyRepeatTimer;
	public static int keyHoldTime;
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
	public static final Font smallFont;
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
	public static int promptIndex;
	public static int promptTimer;
	public static int rankIndex;
	public static int rankScroll;
	public static int rankCount;
	public static int helpPage;
	public static int helpPageCount;
	public static int textScroll;
	public static int textLineCount;
	public static int textLineHeight;
	private static int[] heroScores;
	private static int softKeyState;
	private static int pressedButton;
	private static final int[][] touchRegions;
	public int touchRegion;
	public static byte[] frameCounts;
	public static byte[] frameDelays;
	public static int frameTick;
	public static String[] levelNames;
	public static byte[] levelData;
	public static Image mapImage;
	public static Image tileImage;
	public static byte[][][] tileMaps;
	public static byte[][][] collisionMaps;
	public static int loadedMap;
	public static int loadedTiles;
	public static DataInputStream dataInput;
	public Image dialogImage;
	public Image dialogFrameImage;
	public short dialogX;
	public short dialogY;
	public short dialogWidth;
	public short dialogHeight;
	public final byte dialogLines;
	public Image speakerImage;
	public Actor speaker;
	public Actor listener;
	public static Actor[] activeActors;
	public static Vector pendingActors;
	public static int[] spawnX;
	public static int[] spawnY;
	public static byte spawnCount;
	public static boolean[] tutorialShown;
	public static boolean tutorialActive;
	public static boolean tutorialDone;
	public static boolean hintShown;
	public static int hintTimer;
	public static int hintIndex;
	public Image hintImage;
	public Image handImage;
	public byte handFrame;
	public byte handDir;
	public static Image starImage;
	public static Image starEmptyImage;
	public Image resultImage;
	public byte resultFrame;
	public byte resultStars;
	public static byte resultState;
	public byte resultStep;
	public byte resultDelay;
	public Image rankImage;
	public int rankX;
	public int rankY;
	public Image helpImage;
	public Image aboutImage;
	public static Image loadingImage;
	public boolean loadingShown;
	public static byte[] heroLevelTable;
	public static boolean[] heroUnlocked;
	public static boolean[] heroSelected;
	public static boolean[] heroAvailable;
	public static boolean[] heroNew;
	public static byte selectRow;
	public static byte selectColumn;
	public static byte selectCount;
	public final byte selectMax;
	public static byte selectFrame;
	public static byte selectedHero;
	public static boolean stageCleared;
	public static int clearTimer;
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
	public static int flashTimer;
	public static int flashColor;
	public static byte flashStep;
	public static int[][] flashRects;
	public static int bombX;
	public static int bombY;
	public static int bombTimer;
	public static int bombRadius;
	public static boolean bombReady;
	public static int freezeTimer;
	public static int freezeX;
	public static int freezeY;
	public static int stoneTimer;
	public static int stoneCount;
	public static int healAmount;
	public static boolean healing;
	public static int healTimer;
	public static int healFrame;
	public static boolean timeStopped;
	public static int timeStopTimer;
	public static int birdX;
	public static int birdY;
	public static int birdFrame;
	public static int birdSpeed;
	public static int butterflyX;
	public static int butterflyY;
	public static int butterflyFrame;
	public static byte butterflyDir;
	public static Image waterfallImage;
	public Image poolImage;
	public Image flowerImage;
	public Image squirrelImage;
	public Actor squirrel;
	public Image glowImage;
	public static int glowX;
	public static int glowY;
	public Image grassImage;
	public Image eyeImage;
	public Image pillarImage;
	public Image gourdImage;
	public final int gourdX;
	public static int gourdY;
	public final int coralX;
	public static int coralFrame;
	public static Actor asuka;
	public Image tvImage;
	public Image ratingImage;
	public Image[] ratingLetters;
	public Image exclamationImage;
	public Image chainImage;
	public static int chainX;
	public static int chainY;
	public Image buttonImage;
	public static int buttonFrame;
	public static Image wordImage;
	public static byte wordIndex;
	public static Image uiImage;
	public Image talkImage;
	public static Image boardImage;
	public static boolean boardVisible;
	public static short boardY;
	public boolean boardOpening;
	public boolean boardClosing;
	public Image boardBackImage;
	public final int[][] boardSlots;
	public final byte[] boardSlotTypes;
	public final int boardWidth;
	public final int boardHeight;
	public static byte boardPage;
	public final byte[] pageSizes;
	public final int pageWidth;
	public final int pageHeight;
	public static byte pageIndex;
	public Image menuBackImage;
	public Image menuTitleImage;
	public Image menuItemImage;
	public Image menuSelectImage;
	public Image menuArrowImage;
	public Image menuFrameImage;
	public Image menuLeftImage;
	public Image menuRightImage;
	public Image menuOkImage;
	public Image menuBackButtonImage;
	public static int menuY;
	public final int menuItemX;
	public final int menuItemY;
	public final int menuItemWidth;
	public final int menuItemHeight;
	public final int menuItemGap;
	public final int menuItemCount;
	public int menuScroll;
	public int menuOffset;
	public Image soundOnImage;
	public Image soundOffImage;
	public Image soundBoxImage;
	public Widget okWidget;
	public Widget cancelWidget;
	public Image pauseImage;
	public Image pauseMenuImage;
	public Image[] digitImages;
	public static int pauseIndex;
	public static byte pauseState;
	public static int pauseTimer;
	public boolean resuming;
	public int resumeTimer;
	public static int[] heroExp;
	public static int heroSelectMode;
	public byte heroFrame;
	public byte heroDir;
	public static int statAttack;
	public static int statDefense;
	public static int statSpeed;
	public static int statRange;
	public static int statHp;
	public static int statMp;
	public static int statCrit;
	public static int statDodge;
	public static int statLuck;
	public static int totalKills;
	public static int totalHits;
	public static int totalCombos;
	public static int totalProps;
	public static int totalTime;
	public static int totalScore;
	public static int bestScore;
	public static int bestCombo;
	public static Image gameOverImage;
	public byte gameOverFrame;
	public byte gameOverStep;
	public Image winImage;
	public byte winFrame;
	public byte winStep;
	public byte winStars;
	public byte winDelay;
	public int[][] winRects;
	public int winTimer;
	private final int[][] lightningRects;
	private final int lightningCount;
	public Image loadBarImage;
	public Image loadFrameImage;
	public Image cgImage;
	public Image cgFrameImage;
	public Image cgTextImage;
	public Image cgBackImage;
	public static boolean musicOn;
	public static boolean effectsOn;
	public static boolean vibrateOn;
	public static int currentMusic;
	private static Player musicPlayer;
	public static String[] musicPaths;
	public static int loopCount;
	private static String[] mimeTypes;
	private static String[] soundPaths;
	private static Player[] soundPlayers;
	public static byte currentSound;
	public static int soundTimer;
	public static boolean soundBusy;

	static {
		// There are ten entries, and those not set below stay 0.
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
		// These are indexes into imageNames; 22 and 31 to 34 are the props images.
		propImageIds = new byte[]{22, 31, 32, 33, 34};
		// Each row is a pair of imageNames indexes: the hero's own skill image and light.img (16).
		// Only rows 0 to 4 exist, so isSkillImage matches nothing for hero index 5.
		heroSkillImageIds = new byte[][]{{6, 16}, {7, 16}, {8, 16}, {9, 16}, {10, 16}};
		// There is one Animation slot per entry in imageNames plus one more, 51 in all.
		animationCount = imageNames.length + 1;
		animations = new Animation[animationCount];
		playerLives = 2;
		needsInit = true;
		gameState = 0;
		clipRect = new short[4];
		keyLocked = false;
		touchLocked = false;
		showMessage = false;
		currentScreen = 31;
		selectedItem = -1;
		comboCount = 0;
		comboActive = false;
		comboTimer = 0;
		maxCombo = 4;
		pressX = 0;
		pressY = 0;
		musicEnabled = true;
		running = true;
		suspended = false;
		numberImages = new Image[2];
		// This is derived from propImageIds, so it is 5 while that table has five entries.
		propTypeCount = (byte) propImageIds.length;
		propBarX = 56;
		propBarY = 184;
		propSlotSize = 22;
		buttonPositions = new short[][]{{36, 279}, {70, 298}, {121, 298}, {180, 298}, {208, 279}};
		firstHero = 0;
		secondHero = 1;
		// heroHp, heroReady, heroDead and heroSkillUsed each hold two entries, matching heroCount
		// of 2.
		heroHp = new short[2];
		heroCursor = 0;
		heroSelectState = 0;
		heroReady = new boolean[2];
		skillCost = 64;
		slotWidths = new short[]{48, 48, 48, 48};
		slotOffsets = new short[]{9, 21, 219, 207};
		heroDead = new boolean[2];
		shaking = false;
		effectList = new short[0][];
		bulletList = new short[0][];
		victory = false;
		defeated = false;
		heroSkillUsed = new boolean[2];
		heroCount = 2;
		hpRecovery = 20;
		slowTimer = 0;
		// The six-entry hero arrays match the six hero images, hero01 to hero06.
		heroLevels = new int[6];
		laneX = new short[]{20, 74, 166, 222};
		laneY = new short[]{60, 180};
		laneIndex = 0;
		scrollOffset = 0;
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
		// These are MIDP Font constants. Face 0 is FACE_SYSTEM, style 0 is STYLE_PLAIN and size 8
		// is SIZE_SMALL. The large font uses style 1, STYLE_BOLD, and size 16, SIZE_LARGE.
		smallFont = Font.getFont(0, 0, 8);
		largeFont = Font.getFont(0, 1, 16);
		// textOffsets and textFlags are parallel arrays, both 300 long.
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
		heroScores = new int[6];
		int[][] regions = new int[8][];
		// Only indexes 1 to 3 are set, so the first entry stays 0.
		int[] leftSoftKey = new int[4];
		leftSoftKey[1] = 291;
		leftSoftKey[2] = 50;
		leftSoftKey[3] = 30;
		regions[0] = leftSoftKey;
		regions[1] = new int[]{190, 291, 50, 30};
		regions[2] = new int[]{22, 264, 28, 28};
		regions[3] = new int[]{56, 282, 28, 28};
		regions[4] = new int[]{106, 282, 28, 28};
		regions[5] = new int[]{165, 282, 28, 28};
		regions[6] = new int[]{194, 260, 28, 28};
		regions[7] = new int[]{64, 270, 113, 44};
		touchRegions = regions;
		frameCounts = new byte[]{4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
		loadedMap = -1;
		loadedTiles = -1;
		tutorialShown = new boolean[3];
		tutorialActive = false;
		tutorialDone = false;
		hintShown = false;
		hintIndex = 0;
		resultState = 0;
		heroLevelTable = new byte[6];
		heroUnlocked = new boolean[6];
		heroSelected = new boolean[6];
		heroAvailable = new boolean[6];
		heroNew = new boolean[6];
		selectRow = 0;
		selectColumn = 0;
		selectCount = 0;
		selectFrame = 0;
		selectedHero = -1;
		stageCleared = false;
		clearTimer = 0;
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
		bombX = 0;
		bombY = 0;
		bombTimer = 0;
		bombRadius = 0;
		bombReady = true;
		freezeTimer = 0;
		freezeX = -50;
		freezeY = 0;
		stoneTimer = 0;
		stoneCount = 0;
		healAmount = 0;
		healing = false;
		healTimer = 0;
		healFrame = 0;
		timeStopTimer = 0;
		birdX = 0;
		birdY = 0;
		birdFrame = 0;
		birdSpeed = 5;
		butterflyX = 0;
		butterflyY = 0;
		butterflyFrame = 0;
		butterflyDir = 0;
		gourdY = 40;
		coralFrame = 1;
		buttonFrame = 0;
		wordIndex = 0;
		boardPage = 0;
		pageIndex = 0;
		menuY = 220;
		pauseIndex = 0;
		pauseState = 0;
		heroExp = new int[6];
		heroSelectMode = 1;
		musicOn = true;
		effectsOn = true;
		vibrateOn = true;
		currentMusic = -1;
		musicPlayer = null;
		// musicPaths has 11 entries, and some tracks repeat, such as /lv1 at indexes 5 and 6.
		musicPaths = new String[]{"/game_cg", "/game_menu", "/game_win", "/game_lost", "/heroselect", "/lv1", "/lv1", "/lv2",
				"/lv3", "/lv4", "/lv3"};
		loopCount = 2;
		mimeTypes = new String[]{"audio/x-wav", "audio/mpeg"};
		soundPaths = new String[]{"/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav"};
		soundPlayers = null;
		currentSound = -1;
		soundTimer = 0;
		soundBusy = false;
	}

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
	 * The 200 Actor objects are created once, and later allocation only relinks slots. The
	 * parallel arrays must share this size, which resetActorPool also assumes through its literal
	 * 200 and 199.
	 */
	public static void initActorPool() {
		actorPool = new Actor[200];
		nextSlot = new short[200];
		prevSlot = new short[200];
		slotValues = new short[200];
		dynamicIds = new int[200];
		for (int slot = 0; slot < 200; slot++) {
			actorPool[slot] = new Actor();
		}
		resetActorPool();
	}

	// Links every slot into the free list and clears the used list.
	private static void resetActorPool() {
		usedCount = 0;
		for (int slot = 0; slot < 200; slot++) {
			// Each slot points to its neighbours, and the two ends are cut to -1 below. This gives
			// one free list running 0 to 199 in order.
			nextSlot[slot] = (short) (slot + 1);
			prevSlot[slot] = (short) (slot - 1);
			// typeId is set to -1 before reset runs on the reused Actor.
			actorPool[slot].typeId = -1;
			actorPool[slot].reset();
			// Dynamic ids start at -slot - 64, so they are always negative and never collide with
			// non-negative table ids. Slot 0 gets -64 and slot 199 gets -263.
			dynamicIds[slot] = -slot - 64;
		}
		prevSlot[0] = -1;
		nextSlot[199] = -1;
		usedHead = -1;
		freeHead = 0;
	}

	// Takes the first free slot and moves it to the head of the used list.
	public static Actor allocate(int id, final boolean force) {
		short slot = (short) freeHead;
		// A freeHead of -1 means all 200 slots are in use, and the caller gets null.
		if (slot < 0) {
			return null;
		}
		// A non-negative id that already has a slot, or whose flag 8 is set, is refused unless
		// force is true. init runs only once that test passes. A false return from init leaves
		// both lists untouched. Negative ids skip the test and take the slot's dynamic id.
		if (!(id >= 0 && !force && (entitySlots[id] >= 0 || checkFlag(id, 8))) && actorPool[slot].init(slot, id)) {
			if (id >= 0) {
				entitySlots[id] = slot;
			} else {
				// This assignment also rewrites id, so the load below runs only for
				// caller-supplied non-negative ids.
				id = actorPool[slot].id = dynamicIds[slot];
			}
			// The slot is unlinked from the head of the free list before it is pushed onto the
			// used list. Because it becomes usedHead, walks from usedHead visit the newest actors
			// first.
			freeHead = nextSlot[slot];
			if (freeHead >= 0) {
				prevSlot[freeHead] = -1;
			}
			nextSlot[slot] = (short) usedHead;
			if (usedHead >= 0) {
				prevSlot[usedHead] = slot;
			}
			usedHead = slot;
			usedCount++;
			if (id >= 0) {
				actorPool[slot].load(id);
			}
			return actorPool[slot];
		}
		return null;
	}

	// Unlinks a slot from the used list and puts it back at the head of the free list.
	public static Actor free(final int slot) {
		// The slot is expected to be on the used list, because its neighbours are relinked as
		// used-list entries. Any exception, such as an index outside 0 to 199, is swallowed and
		// reported as a null return.
		try {
			// A false from release leaves the slot on the used list with its id mapping unchanged.
			if (!actorPool[slot].release()) {
				return null;
			}
			int id = actorPool[slot].id;
			if (id >= 0) {
				entitySlots[id] = -1;
			} else {
				// Lowering the dynamic id by 64 keeps the low six bits that findSlot masks, so
				// lookups still land on this slot. Any id handed out before this free stops
				// matching: for slot 5, -69 becomes -133.
				dynamicIds[slot] -= 64;
			}
			// With no predecessor the slot is usedHead, so the head moves to its successor.
			if (prevSlot[slot] >= 0) {
				nextSlot[prevSlot[slot]] = nextSlot[slot];
			} else {
				usedHead = nextSlot[slot];
			}
			if (nextSlot[slot] >= 0) {
				prevSlot[nextSlot[slot]] = prevSlot[slot];
			}
			prevSlot[slot] = -1;
			nextSlot[slot] = (short) freeHead;
			if (freeHead >= 0) {
				prevSlot[freeHead] = (short) slot;
			}
			freeHead = slot;
			usedCount--;
			return actorPool[slot];
		} catch (Exception ex) {
			int ignored = 0;
			return null;
		}
	}

	public static int findSlot(final int id) {
		if (id >= 0) {
			return entitySlots[id];
		}
		// A negative id is a dynamic id. The low six bits of its negation pick the slot, and the
		// id is accepted only while it still equals that slot's current dynamic id. For slot 5 the
		// first id is -69, and 69 & 0x3f = 5.
		int slot = -id & 0x3f;
		if (id == dynamicIds[slot]) {
			return slot;
		}
		return -1;
	}

	public static Actor getActor(final int id) {
		int slot = findSlot(id);
		if (slot < 0) {
			if (id >= 0) {
				// A non-negative id with no slot is allocated on demand with force set, which
				// skips the already-placed and flag-8 checks. A negative id that no longer matches
				// its slot yields null.
				return allocate(id, true);
			}
			return null;
		}
		return actorPool[slot];
	}

	public static void setupScene() {
		// Every live actor is first marked with sceneIndex -1, so after the loop only the actors
		// listed for the current scene hold a real index.
		for (int slot = usedHead; slot >= 0; slot = nextSlot[slot]) {
			actorPool[slot].sceneIndex = -1;
		}
		loadStep = 0;
		loadStage = 0;
		for (int index = 0; index < sceneObjectCounts[currentScene]; index++) {
			// getActor creates scene objects that are not yet in the pool. The actor's previous
			// state is kept in savedState before state is reset to 0.
			Actor actor = getActor(sceneObjectIds[currentScene][index]);
			actor.sceneIndex = index;
			actor.timer = 0;
			actor.savedState = actor.state;
			actor.state = 0;
			actor.activate();
		}
		loadStep = 1;
		loadStage = 3;
		if ((player.getFlags(8) & 8) == 0) {
			sceneReady = true;
		}
		sceneReady = true;
	}
}
