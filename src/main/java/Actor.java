import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything that moves or animates: the two fighters, the announcer words, the menu figures and
 * the level entities. GameCanvas keeps 200 of them in its pool (allocate/free); positions are 8.8
 * fixed point, world coordinates for draw() and screen coordinates for paint().
 */
public class Actor {
    // Fighter states (state). 39 is the round entry that startPlayerEntry/startOpponentEntry set.
    static final int STAND = 1, WALK = 2, BACK = 3, JUMP = 4, GUARD = 5, ATTACK = 6, DASH = 7, HURT = 8, KO = 9,
            WIN = 10, ENTRY = 39;
    // Hero poses, as in HERO_POSES of tools/sprites.py.
    static final int P_STAND = 0, P_WALK = 1, P_BACK = 2, P_JUMP = 3, P_GUARD = 4, P_LIGHT = 5, P_HEAVY = 6,
            P_SPECIAL = 7, P_HURT = 8, P_KO = 9, P_WIN = 10, P_ENTRY = 11;
    // Key masks: arrows with their digits, fire/5/1/7 light, 3/9 heavy, 0 special, 8 or down guards.
    static final int K_UP = 1 | 64, K_DOWN = 2 | 4096, K_LEFT = 4 | 256, K_RIGHT = 8 | 1024;
    static final int K_LIGHT = 1048576 | 512 | 32 | 2048, K_HEAVY = 128 | 8192, K_SPECIAL = 16;
    // Damage of the light, heavy and special attack; a guarded hit takes a fifth.
    static final int[] DAMAGE = {8, 14, 40};
    // CPU by level 0..2: ticks between decisions, chance in % to attack in reach, to guard an attack.
    static final int[] CPU_DELAY = {14, 8, 4}, CPU_ATTACK = {30, 50, 75}, CPU_GUARD = {5, 35, 70};
    static final int GRAVITY = 384, JUMP_SPEED = -12 << 8, WORD_SPEED = 20 << 8, WORD_HOLD = 8;

    public static Actor player1, player2;
    // Match statistics, see stats indexes in the design notes: 0/1 HP, 4/5 power stock, 6/7 gauge,
    // 8 round time in ticks, 10 rounds played, 15/16 rounds won, 22 combo.
    public static short[] stats = new short[23];
    public static int maxHp = 200, gaugeSteps = 102, roundTicks = 99 * 12, trainingCpuLevel, matchCpuLevel, cmdCursor, finishedScenes,
            startPowerStock = 1, effectCount, keyStates;
    public static Vector player1Props = new Vector(), player2Props = new Vector(), bulletList, effectList;
    // Screen (x, y) of the prop icons: rows 0-1 player 1's, rows 2-3 player 2's.
    public static short[][] propIconPositions = {{44, 42}, {62, 42}, {178, 42}, {196, 42}};
    public static short[][] chapter1Table, chapter2Table, chapter3Table, chapter4Table, chapter5Table, chapter6Table, chapter7Table,
            chapter8Table, chapter9Table;
    public static boolean roundActive, roundDecided, sceneOver, playersActive;
    public static short[] tempRect = new short[4];
    // AI level of the CPU for this fight, ticks of the bonus-stage clock.
    static int cpuLevel, bonusTicks;
    static Random random = new Random();
    private static final int[] attackBox = new int[4], bodyBox = new int[4];

    public int id, sceneIndex = -1, timer, savedState, state, handle, posX, posY, depth, type = -1, flags, currentPose;
    public boolean animDone, facingLeft;
    int frame, frameTime;
    // Fighters: vertical speed, x after the entry, ground y, horizontal jump step (px), one hit per attack.
    int vy, homeX, groundY, jumpDx;
    boolean hitDone;
    // CPU: ticks to the next decision, the direction keys it holds until then, the attack seen.
    int cpuTimer, cpuKeys;
    boolean sawAttack;

    // ---------------------------------------------------------------- pool

    public void reset() {
        id = 0;
        sceneIndex = -1;
        timer = 0;
        savedState = 0;
        state = 0;
        posX = 0;
        posY = 0;
        depth = 0;
        flags = 0;
        currentPose = 0;
        frame = 0;
        frameTime = 0;
        animDone = false;
        facingLeft = false;
        vy = 0;
        hitDone = false;
        cpuTimer = 0;
        cpuKeys = 0;
        sawAttack = false;
    }

    public boolean init(short slot, int id) {
        reset();
        type = -1;
        handle = slot;
        this.id = id;
        return true;
    }

    // A level entity of the parsed /c.bin data: type, pose, x, y and depth of its record.
    public void load(int id) {
        byte[] b = GameCanvas.fileBuffer;
        int rec = GameCanvas.offsets[id];
        type = b[rec + 2] & 0xff;
        posX = GameCanvas.readShort(b, rec + 8) << 8;
        posY = GameCanvas.readShort(b, rec + 10) << 8;
        depth = GameCanvas.readShort(b, rec + 12);
        setPose(b[rec + 3] & 0xff, true);
    }

    // A slot that is already free (type -1) is refused, so a stale handle cannot unlink it twice.
    public boolean release() {
        if (type < 0) {
            return false;
        }
        type = -1;
        return true;
    }

    public void activate() {
    }

    public int getFlags(int mask) {
        return flags & mask;
    }

    public static Actor create(int type, int pose, int x, int y, boolean flip) {
        Actor a = GameCanvas.allocate(-1, false);
        if (a == null) {
            return null;
        }
        a.type = type;
        a.posX = x;
        a.posY = y;
        a.facingLeft = flip;
        // Words above the fighters, fighters above the middle layer (drawn before depth > 10).
        a.depth = type == 15 ? 30 : type <= 5 ? 20 : 10;
        a.setPose(pose, true);
        return a;
    }

    ActorDef def() {
        ActorDef[] s = GameCanvas.sprites;
        return s != null && type >= 0 && type < s.length ? s[type] : null;
    }

    // ---------------------------------------------------------------- poses and drawing

    public void setPose(int pose, boolean restart) {
        if (!restart && pose == currentPose) {
            return;
        }
        currentPose = pose;
        frame = 0;
        frameTime = 0;
        animDone = false;
    }

    public void setAnimation(int anim) {
        setPose(anim, false);
    }

    // One tick of the current pose; a pose that does not loop stays on its last frame with animDone.
    public void advanceFrameTime() {
        ActorDef d = def();
        if (d == null || d.getFrameCount(currentPose) == 0) {
            animDone = true;
            return;
        }
        if (++frameTime < d.getFrameTicks(currentPose, frame)) {
            return;
        }
        frameTime = 0;
        if (frame + 1 < d.getFrameCount(currentPose)) {
            frame++;
        } else if (d.isLooping(currentPose)) {
            frame = 0;
        } else {
            animDone = true;
            // The face wheel settles after a turn (poses 6..11) on the face it turned to.
            if (type == 35 && currentPose >= 6) {
                setPose((12 - currentPose) % 6, true);
            }
        }
    }

    // World position minus the camera.
    public void draw(Graphics g) {
        if (type == DIRECTOR) {
            drawStory(g);
            return;
        }
        render((posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY);
    }

    // Screen position; flag 0x10 lets the actor play its pose while it is painted (the rating letter).
    public void paint(Graphics g) {
        render(posX >> 8, posY >> 8);
        if ((flags & 0x10) != 0) {
            advanceFrameTime();
        }
    }

    void render(int x, int y) {
        ActorDef d = def();
        if (d == null) {
            return;
        }
        Animation sheet = d.animation;
        Animation[] sheets = GameCanvas.animations;
        if (sheet == null && sheets != null && type < sheets.length) {
            sheet = sheets[type];
        }
        // In the mirror match player 2 draws from the second copy of the sheet.
        if (this == player2 && GameCanvas.firstHero == GameCanvas.secondHero && GameCanvas.mirrorSheet != null) {
            sheet = GameCanvas.mirrorSheet;
        }
        // As drawFrame, with the sheet given instead of set on the shared definition.
        GameCanvas.resetClip();
        d.paint(GameCanvas.screenGraphics, sheet, currentPose, frame, x, y, facingLeft, false);
    }

    public static Image createTintedImage(int[] argb, int w, int h, int strength) {
        // The colour is scaled to strength percent, the alpha is kept.
        for (int i = w * h - 1; i >= 0; i--) {
            int c = argb[i];
            int r = (c >> 16 & 0xff) * strength / 100;
            int g = (c >> 8 & 0xff) * strength / 100;
            int b = (c & 0xff) * strength / 100;
            argb[i] = c & 0xff000000 | r << 16 | g << 8 | b;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    // ---------------------------------------------------------------- update

    // One frame of a cutscene actor (beginCutscene gave it sceneIndex, state 0 and savedState): the
    // last keyframe whose byte 0 (its frame) GameCanvas.cutsceneFrame has reached gives the
    // animation and the flip, the position moves on toward the next keyframe, and a last keyframe
    // with flag 4 removes the actor, as skipCutscene does.
    public void updateScripted() {
        byte[] keys = GameCanvas.cutsceneKeyframes[GameCanvas.currentCutscene][sceneIndex];
        int f = GameCanvas.cutsceneFrame;
        int k = 0;
        while (k + 8 < keys.length && (keys[k + 8] & 0xff) <= f) {
            k += 8;
        }
        int x = GameCanvas.makeShort(keys[k + 3], keys[k + 4]);
        int y = GameCanvas.makeShort(keys[k + 5], keys[k + 6]);
        if (k + 8 < keys.length) {
            int done = f - (keys[k] & 0xff);
            int span = (keys[k + 8] & 0xff) - (keys[k] & 0xff);
            if (done > 0) {
                x += (GameCanvas.makeShort(keys[k + 11], keys[k + 12]) - x) * done / span;
                y += (GameCanvas.makeShort(keys[k + 13], keys[k + 14]) - y) * done / span;
            }
        } else if ((keys[k + 7] & 4) != 0) {
            GameCanvas.free(handle);
            GameCanvas.spawnFlags[id] |= 0x400;
            return;
        }
        facingLeft = (keys[k + 7] & 1) != 0;
        setAnimation(keys[k + 1] & 0xff);
        advanceFrameTime();
        posX = x << 8;
        posY = y << 8;
    }

    public void update() {
        if (sceneIndex >= 0) {
            // A cutscene that had this actor is over: it gets back the state it had before.
            sceneIndex = -1;
            state = savedState;
        }
        if (type >= 0 && type <= 5 && (this == player1 || this == player2)) {
            updateFighter();
        } else if (type == 15) {
            updateWord();
        } else if (type == DIRECTOR) {
            updateStory();
        } else {
            advanceFrameTime();
        }
    }

    // Match logic of every fight frame: hits, KO, time-out, the saved power stock.
    public static void updateAll() {
        if (!playersActive || player1 == null) {
            return;
        }
        if (player2 != null && roundActive && !roundDecided) {
            strike(player1, player2);
            strike(player2, player1);
            if (stats[0] <= 0 || stats[1] <= 0) {
                int result = stats[0] <= 0 && stats[1] <= 0 ? 2 : stats[1] <= 0 ? 0 : 1;
                if (result == 0) {
                    ++stats[15];
                } else if (result == 1) {
                    ++stats[16];
                }
                GameCanvas.roundResult = result;
                finish(result);
            } else if (GameCanvas.idle && stats[8] <= 0) {
                // tickCountdown has decided the time-out by HP and counted the win.
                finish(GameCanvas.roundResult);
            } else {
                separate();
            }
        }
        GameCanvas.leftStock = stats[4];
        GameCanvas.rightStock = stats[5];
    }

    // The round is decided: the winner shows its win pose, the loser (both on a draw) its KO pose.
    static void finish(int result) {
        roundDecided = true;
        GameCanvas.idle = true;
        player1.enter(result == 0 ? WIN : KO);
        player2.enter(result == 1 ? WIN : KO);
    }

    void updateFighter() {
        int side = this == player1 ? 0 : 1;
        Actor other = side == 0 ? player2 : player1;
        advanceFrameTime();
        if (this == player2 && !GameCanvas.hasFlags(16)) {
            think(other);
        }
        if (posY < groundY || vy != 0) {
            vy += GRAVITY;
            posY += vy;
            if (posY >= groundY) {
                posY = groundY;
                vy = 0;
                if (state == JUMP) {
                    enter(STAND);
                }
            }
        }
        switch (state) {
            case ENTRY:
                entry(side);
                return;
            case STORY:
                // Story start (placePlayerForStory/placeOpponentForStory): this side is ready where it stands.
                GameCanvas.entryDone[side] = true;
                enter(STAND);
                return;
            case KO:
            case WIN:
                if (animDone) {
                    GameCanvas.readyFlags[side] = true;
                }
                return;
            case HURT:
                move(facingLeft ? 2 : -2);
                if (++timer >= 8) {
                    enter(STAND);
                }
                break;
            case ATTACK:
                if (animDone) {
                    enter(STAND);
                }
                break;
            case JUMP:
                move(jumpDx);
                break;
            case DASH:
                move(facingLeft ? -8 : 8);
                if (++timer >= 6) {
                    enter(STAND);
                }
                break;
            case STAND:
            case WALK:
            case BACK:
            case GUARD:
                control(side, other);
                break;
            default:
                return;
        }
        int x = posX >> 8;
        int left = GameCanvas.cameraX + 16;
        if (x < left) {
            posX = left << 8;
        } else if (x > left + 208) {
            posX = left + 208 << 8;
        }
    }

    // Walks in from outside the view (kinds 1, 2, 5) or plays the entry pose where it stands; then
    // tells GameCanvas that this side is ready.
    void entry(int side) {
        int dx = homeX - posX;
        if (dx != 0) {
            setPose(P_WALK, false);
            int step = 6 << 8;
            posX = dx > step ? posX + step : dx < -step ? posX - step : homeX;
            if (posX == homeX) {
                setPose(P_ENTRY, true);
            }
        } else if (currentPose != P_ENTRY) {
            setPose(P_ENTRY, true);
        } else if (animDone) {
            GameCanvas.entryDone[side] = true;
            if (player2 == null) {
                GameCanvas.entryDone[1] = true;
            }
            enter(STAND);
        }
    }

    // Keys of a standing fighter: attacks, jump, guard, dash, walk; it faces the other one.
    void control(int side, Actor other) {
        if (other != null) {
            facingLeft = other.posX < posX;
        }
        if (!roundActive) {
            enter(STAND);
            return;
        }
        int forward = facingLeft ? K_LEFT : K_RIGHT;
        int back = facingLeft ? K_RIGHT : K_LEFT;
        if (pressed(K_SPECIAL) && stats[4 + side] > 0) {
            --stats[4 + side];
            attack(P_SPECIAL);
        } else if (pressed(K_HEAVY)) {
            attack(P_HEAVY);
        } else if (pressed(K_LIGHT)) {
            attack(P_LIGHT);
        } else if (pressed(K_UP)) {
            jumpDx = held(K_RIGHT) ? 3 : held(K_LEFT) ? -3 : 0;
            vy = JUMP_SPEED;
            posY += vy;
            enter(JUMP);
        } else if (held(K_DOWN)) {
            enter(GUARD);
        } else if (GameCanvas.isKeyHeld(this, forward)) {
            enter(DASH);
        } else if (held(forward)) {
            enter(WALK);
            move(facingLeft ? -3 : 3);
        } else if (held(back)) {
            enter(BACK);
            move(facingLeft ? 2 : -2);
        } else {
            enter(STAND);
        }
    }

    boolean pressed(int mask) {
        return GameCanvas.isKeyPressed(this, mask);
    }

    // The keys held now: player 1's current key state, the CPU's own mask for player 2.
    boolean held(int mask) {
        return !GameCanvas.idle && ((this == player1 ? GameCanvas.previousKeys : cpuKeys) & mask) != 0;
    }

    void move(int px) {
        posX += px << 8;
    }

    void attack(int pose) {
        state = ATTACK;
        timer = 0;
        hitDone = false;
        setPose(pose, true);
    }

    // Changes the state with its pose; staying in the same state keeps the pose running.
    void enter(int s) {
        if (s == state) {
            return;
        }
        state = s;
        timer = 0;
        switch (s) {
            case STAND:
                setPose(P_STAND, true);
                break;
            case WALK:
            case DASH:
                setPose(P_WALK, true);
                break;
            case BACK:
                setPose(P_BACK, true);
                break;
            case JUMP:
                setPose(P_JUMP, true);
                break;
            case GUARD:
                setPose(P_GUARD, true);
                break;
            case HURT:
                setPose(P_HURT, true);
                break;
            case KO:
                setPose(P_KO, true);
                break;
            case WIN:
                setPose(P_WIN, true);
                break;
            default:
                break;
        }
    }

    // The attack box of a's frame against the body box of v's frame, once per attack.
    static void strike(Actor a, Actor v) {
        if (a.state != ATTACK || a.hitDone) {
            return;
        }
        ActorDef d = a.def();
        ActorDef dv = v.def();
        if (d == null || dv == null || !d.getBox(a.currentPose, a.frame, 1, a.posX >> 8, a.posY >> 8, a.facingLeft, false, attackBox)
                || !dv.getBox(v.currentPose, v.frame, 0, v.posX >> 8, v.posY >> 8, v.facingLeft, false, bodyBox)) {
            return;
        }
        if (attackBox[0] < bodyBox[0] + bodyBox[2] && bodyBox[0] < attackBox[0] + attackBox[2] && attackBox[1] < bodyBox[1] + bodyBox[3]
                && bodyBox[1] < attackBox[1] + attackBox[3]) {
            a.hitDone = true;
            v.takeHit(a);
        }
    }

    void takeHit(Actor a) {
        int side = this == player1 ? 0 : 1;
        int damage = DAMAGE[a.currentPose - P_LIGHT];
        // A guard facing the attacker takes a fifth and does not flinch.
        boolean guarded = state == GUARD && facingLeft == a.posX < posX;
        if (guarded) {
            damage = damage / 5 + 1;
        }
        // Debug flag 2 ("invincible") spares player 1.
        if (side == 0 && GameCanvas.hasFlags(2)) {
            damage = 0;
        }
        stats[side] = (short) Math.max(0, stats[side] - damage);
        gain(1 - side, guarded ? 4 : 6 + damage / 2);
        gain(side, 4);
        if (!guarded) {
            GameCanvas.recordHit(this);
            state = HURT;
            timer = 0;
            setPose(P_HURT, true);
        }
    }

    // Fills a power gauge; a full gauge becomes one more power stock (shown flashing).
    static void gain(int side, int amount) {
        int full = gaugeSteps - 1;
        int value = stats[6 + side] + amount;
        if (value >= full && stats[4 + side] < 9) {
            value -= full;
            ++stats[4 + side];
            GameCanvas.lightOn[side] = true;
        }
        stats[6 + side] = (short) Math.min(value, full);
    }

    // Two fighters on the ground keep at least 28 px apart.
    static void separate() {
        int gap = (player2.posX - player1.posX) >> 8;
        if (player1.posY >= player1.groundY && player2.posY >= player2.groundY && gap > -28 && gap < 28) {
            int push = (28 - Math.abs(gap) + 1) / 2 << 8;
            if (gap >= 0) {
                player1.posX -= push;
                player2.posX += push;
            } else {
                player1.posX += push;
                player2.posX -= push;
            }
        }
    }

    // The CPU opponent: it feeds player 2's key masks, by its level cpuLevel 0..2.
    void think(Actor o) {
        GameCanvas.clearKeys();
        if (!roundActive || o == null || roundDecided) {
            return;
        }
        int level = cpuLevel < 0 ? 0 : cpuLevel > 2 ? 2 : cpuLevel;
        int distance = Math.abs(o.posX - posX) >> 8;
        int toward = o.posX < posX ? 4 : 8;
        // Each attack of the other one is answered by a guard or not, once.
        if (o.state != ATTACK) {
            sawAttack = false;
        } else if (!sawAttack) {
            sawAttack = true;
            if (distance < 80 && state != ATTACK && random.nextInt(100) < CPU_GUARD[level]) {
                cpuKeys = 2;
                cpuTimer = 8;
            }
        }
        if (--cpuTimer <= 0) {
            cpuTimer = CPU_DELAY[level] + random.nextInt(CPU_DELAY[level] + 1);
            cpuKeys = 0;
            int roll = random.nextInt(100);
            if (distance > 60) {
                if (roll < 80) {
                    cpuKeys = toward;
                }
            } else if (roll < CPU_ATTACK[level]) {
                GameCanvas.addPressedKeys(stats[5] > 0 && level == 2 ? K_SPECIAL : roll % 3 == 0 ? 128 : 1048576);
            } else if (roll < CPU_ATTACK[level] + 15) {
                cpuKeys = 12 - toward;
            } else if (roll < CPU_ATTACK[level] + 20) {
                GameCanvas.addPressedKeys(1);
            }
        }
    }

    // The announcer words (type 15). Results (poses 1-3) stay where they were put; the round words
    // (4 and 5 + round) slide in one after the other, hold and slide out; the last one starts the fight.
    void updateWord() {
        advanceFrameTime();
        if (currentPose < 4) {
            return;
        }
        int centre = GameCanvas.cameraX + 120 << 8;
        if (timer == 0) {
            if (!wordAhead()) {
                posX -= WORD_SPEED;
            }
            if (posX <= centre) {
                posX = centre;
                timer = 1;
            }
        } else if (timer < WORD_HOLD) {
            timer++;
        } else {
            posX -= WORD_SPEED;
            if (posX < centre - (200 << 8)) {
                GameCanvas.free(handle);
                if (nextWord() == null && GameCanvas.gameStatus == 64) {
                    GameCanvas.setScene(10);
                    GameCanvas.idle = false;
                    roundActive = true;
                }
            }
        }
    }

    // Another round word in front of this one that has not begun to leave, less than 200 px ahead.
    boolean wordAhead() {
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor a = GameCanvas.actors[i];
            if (a != this && a.type == 15 && a.currentPose >= 4 && a.posX < posX && a.timer < WORD_HOLD
                    && posX - a.posX < 200 << 8) {
                return true;
            }
        }
        return false;
    }

    static Actor nextWord() {
        for (int i = GameCanvas.firstActor; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor a = GameCanvas.actors[i];
            if (a.type == 15 && a.currentPose >= 4) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- round and match

    // Before the fighters of a round are created.
    public static void prepare() {
        player1 = null;
        player2 = null;
        stats[0] = (short) maxHp;
        stats[1] = (short) maxHp;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = (short) roundTicks;
        stats[22] = 0;
        roundActive = false;
        roundDecided = false;
        GameCanvas.readyFlags[0] = false;
        GameCanvas.readyFlags[1] = false;
        if (player1Props == null) {
            player1Props = new Vector();
        }
        if (player2Props == null) {
            player2Props = new Vector();
        }
        cpuLevel = matchCpuLevel;
        bonusTicks = 0;
        if (GameCanvas.hasFlags(8) || GameCanvas.hasFlags(32)) {
            GameCanvas.bonusSeconds = 30;
        }
    }

    public void initAsPlayerOne() {
        player1 = this;
        homeX = posX;
        groundY = posY;
        if (GameCanvas.hasFlags(1024)) {
            GameCanvas.placePlayerForStory();
        } else {
            GameCanvas.startPlayerEntry();
        }
    }

    public void initAsPlayerTwo() {
        player2 = this;
        homeX = posX;
        groundY = posY;
        if (GameCanvas.hasFlags(1024)) {
            GameCanvas.placeOpponentForStory();
        } else {
            GameCanvas.startOpponentEntry();
        }
    }

    // Starts the entry: walking in from outside the view, or the entry pose in place.
    public static void startEntry(Actor a) {
        a.setPose(a.posX != a.homeX ? P_WALK : P_ENTRY, true);
    }

    public static void forceState(Actor a, int s) {
        a.enter(s);
    }

    public static boolean isWinState(Actor a) {
        return a != null && a.state == WIN;
    }

    public static boolean isKoState(Actor a) {
        return a != null && a.state == KO;
    }

    // Training (flag 1): the CPU fights at the debug menu's level. Straight from the loader the
    // fight starts at once (9 -> 107 -> 10 has no entry and no announcer).
    public static void setupTraining() {
        cpuLevel = trainingCpuLevel;
        if (GameCanvas.gameStatus == 9) {
            Actor[] fighters = {player1, player2};
            for (int i = 0; i < 2; i++) {
                Actor a = fighters[i];
                if (a != null) {
                    a.posX = a.homeX;
                    a.state = 0;
                    a.enter(STAND);
                    a.facingLeft = i == 1;
                }
            }
            roundActive = true;
            GameCanvas.idle = false;
        }
    }

    // Per-level reset (GameCanvas.resetLevel, and again before a retry): a decided match is over.
    public static void resetAll() {
        player1 = null;
        player2 = null;
        playersActive = false;
        roundActive = false;
        roundDecided = false;
        if (stats[15] >= 2 || stats[16] >= 2) {
            newMatch();
        }
    }

    // A fight loaded by the loader starts a new match.
    public static void resetLevel() {
        newMatch();
    }

    static void newMatch() {
        stats[4] = 0;
        stats[5] = 0;
        stats[10] = 0;
        stats[15] = 0;
        stats[16] = 0;
        GameCanvas.leftStock = 0;
        GameCanvas.rightStock = 0;
    }

    // Level unload (releaseResources).
    public static void onUnload() {
        playersActive = false;
        roundActive = false;
        roundDecided = false;
    }

    // ---------------------------------------------------------------- story mode

    // Story start state of the fighters (the tables' columns 4 and 10), and the type of the level
    // entity that plays a chapter's scene: sprite slot 50, which has no sheet.
    static final int STORY = 73, DIRECTOR = 50;
    // The director's states: scene not begun, cutscene playing, a line shown, scene over.
    static final int SCENE_START = 0, SCENE_CUT = 1, SCENE_LINE = 2, SCENE_DONE = 3;

    // The start tables of the nine chapters (GameCanvas.levelNumber 1..9). Row 0: x (from the
    // camera), y and state of player 1 in columns 0, 1, 4, of player 2 in 6, 7, 10. The rows after
    // it are the chapter's script, walked by cmdCursor: {speaker (0 player 1, 1 player 2), text of
    // /gamefont.bin}, and {-1} ends a scene. Chapters 1, 2, 4 and 5 go on through 105/106 after
    // their fight (GameCanvas.updateMatchResults), so they have a second scene.
    public static void buildChapterTables() {
        chapter1Table = chapter(0, true);
        chapter2Table = chapter(3, true);
        chapter3Table = chapter(6, false);
        chapter4Table = chapter(8, true);
        chapter5Table = chapter(11, true);
        chapter6Table = chapter(14, false);
        chapter7Table = chapter(16, false);
        chapter8Table = chapter(18, false);
        chapter9Table = chapter(20, false);
    }

    // Player 1 speaks text `text`, player 2 answers with text + 1; after the fight player 1 says
    // text + 2.
    static short[][] chapter(int text, boolean after) {
        short[] start = {80, 270, 0, 0, STORY, 0, 160, 270, 0, 0, STORY, 0};
        short[] end = {-1};
        short[] first = {0, (short) text};
        short[] second = {1, (short) (text + 1)};
        if (after) {
            return new short[][]{start, first, second, end, {0, (short) (text + 2)}, end};
        }
        return new short[][]{start, first, second, end};
    }

    // The table of the chapter being played, chosen as placePlayerForStory chooses it.
    static short[][] storyTable() {
        short[][][] tables = {chapter1Table, chapter2Table, chapter3Table, chapter4Table, chapter5Table, chapter6Table, chapter7Table,
                chapter8Table, chapter9Table};
        int n = GameCanvas.levelNumber;
        return tables[n >= 2 && n <= 9 ? n - 1 : 0];
    }

    // The director of states 102 (before the fight) and 106 (after it). The first scene of a
    // chapter begins with the stage's cutscene 0 (left soft skips it), whose first actor
    // endCutscene removes; then each line of the script stays until a confirm key. At the end of
    // the scene `sceneOver` lets the state go on, and the fight that follows the first scene is a
    // story fight (flag 32768: results, continue prompt and ending of the story).
    void updateStory() {
        int status = GameCanvas.gameStatus;
        if (!GameCanvas.hasFlags(1024) || status != 102 && status != 106) {
            return;
        }
        if (state == SCENE_START) {
            if (finishedScenes == 0) {
                GameCanvas.currentCutscene = 0;
                GameCanvas.cutsceneFrame = -1;
                GameCanvas.cutsceneSpawn = GameCanvas.cutsceneActorIds[0][0];
                GameCanvas.cutsceneActor = this;
                GameCanvas.cutsceneActive = true;
            }
            state = SCENE_CUT;
        } else if (state == SCENE_CUT) {
            if (!GameCanvas.cutsceneActive) {
                nextLine();
            }
        } else if (state == SCENE_LINE
                && (GameCanvas.isNewKey(1048576) || GameCanvas.isNewKey(512) || GameCanvas.isNewKey(65536))) {
            nextLine();
        }
    }

    // finishedScenes counts the scenes of this chapter that have ended.
    void nextLine() {
        if (storyTable()[++cmdCursor][0] >= 0) {
            state = SCENE_LINE;
            return;
        }
        state = SCENE_DONE;
        sceneOver = true;
        if (finishedScenes++ == 0) {
            GameCanvas.addFlags(32768);
        }
    }

    // The dialogue box at the bottom of the screen, above the 20 px band of state 109, the
    // speaker's portrait above its left end (player 1) or right end (player 2), and the line in it.
    void drawStory(Graphics g) {
        if (state != SCENE_LINE) {
            return;
        }
        short[] line = storyTable()[cmdCursor];
        GameCanvas.drawPanel(g, 24, 226, 232, 72);
        if (line[0] == 0) {
            g.drawImage(GameCanvas.avatarImageA, 4, 222, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            g.drawImage(GameCanvas.avatarImageB, 236, 222, Graphics.RIGHT | Graphics.BOTTOM);
        }
        GameCanvas.drawText(GameCanvas.menuFrames[line[1]], g, 24, 234, 192, 0, 0xffffff);
    }

    // Bonus stages (flags 8 and 32, no player 2): the clock runs down bonusSeconds once a second and
    // the stage is won when it runs out.
    public static void tickBonusClock() {
        if (roundActive && !roundDecided && ++bonusTicks >= 12) {
            bonusTicks = 0;
            --GameCanvas.bonusSeconds;
        }
    }

    public static void endBonusStage() {
        if (!roundDecided && player1 != null) {
            roundDecided = true;
            GameCanvas.idle = true;
            GameCanvas.roundResult = stats[0] > 0 ? 3 : 4;
            GameCanvas.readyFlags[1] = true;
            player1.enter(stats[0] > 0 ? WIN : KO);
        }
    }

    public static void onResume() {
        tickBonusClock();
    }

    public static void onPause() {
        endBonusStage();
    }
}
