/*
 * Runs a side-scrolling fighting game on a full-screen canvas and keeps every screen, actor and
 * timer in fields of one class. A thread started by showNotify repaints in a loop, and paint both
 * advances and draws the game. It tests mode flags in a fixed order and shows the splash, menu,
 * help, move selection, intro, result, dialogue or battle. A battle frame spawns and closes waves
 * in checkStageProgress, applies the held key, steps the player's move and the enemy AI, sorts
 * sprites by depth, scrolls, then draws sprites, HUD and transitions. Key callbacks change fields
 * that the next paint acts on.
 */
package shadowbox;

import app.core.RecordStorage;
import app.core.SpriteSheet;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that showNotify can hand this same object to the loop thread. paint and
 * the key callbacks are called on the platform's event thread while run() loops on its own thread,
 * and both sides read and write the fields below directly.
 */
public class GameCanvas extends FullCanvas
   implements Runnable
{
    /**
     * Used only to call exit() when the last menu entry is chosen.
     */
    private SBMidlet midlet;
    private static final int SCREEN_WIDTH = 176;
    private static final int BUTTON_SIZE = 23;
    RecordStorage store = null;
    /**
     * An instance field, but final with a constant initializer, so it is a compile-time constant
     * and can serve as a case label in run(), as PHASE_SECOND does too.
     */
    public final int PHASE_FIRST = -888;

    /**
     * Splash flags. While either is true, paint draws only the splash image and returns. run()
     * clears them in turn, two seconds apart, and then sets inMenu.
     */
    private boolean showCmcc = true;
    private boolean showMbox = false;
    /**
     * Splash sequence: PHASE_FIRST shows the first splash, PHASE_SECOND the second, and after that
     * run() switches to the menu.
     */
    private int phase = PHASE_FIRST;
    public final int PHASE_SECOND = -444;
    /**
     * menuWheel is a row of eight 23 px frames. The menu draws frame logoSpin over the logo, and
     * paint advances it every 150 ms, wrapping from 7 to 0.
     */
    private Image logo;
    private SpriteSheet menuWheel;
    /**
     * Loaded on demand by the move-selection screen and set back to null after each such paint, so
     * that screen loads it again on every frame.
     */
    private Image demoBody;
    /**
     * Set by drawTransition once the closing bars meet. Any key then leaves the result screen for
     * the menu.
     */
    public boolean showResult;
    // 1 shows the success screen, anything else the failure screen
    private byte resultKind = 0;
    /**
     * Menu screen flag. While it is set, keyPressed moves menuIndex and paint spins menuWheel.
     */
    public boolean inMenu;
    protected int canvasWidth;
    protected int canvasHeight;
    public boolean inHelp;
    /**
     * Starts true, but paint tests the splash and menu flags first, so it has no effect until
     * then. resetBattle clears it, and the intro's wantSwitch request sets it again for scene 0.
     */
    public boolean inDialogue = true;
    private boolean inChoice;
    private boolean spawning;
    public boolean inBattle;
    private boolean inIntro;
    /**
     * Set when a new game starts. paint leaves the intro text up for 4000 ms after it.
     */
    private long introStartTime;
    /**
     * Key code of the last battle key press. Every battle frame passes it to handleHoldKey, so an
     * arrow keeps acting until keyReleased clears it. Number keys stay stored, but handleHoldKey
     * ignores them.
     */
    private int heldKey;
    /**
     * These are screen coordinates, not world ones. playerX is the back edge chosen by
     * playerAnchor and playerY the feet. Walking keeps playerY between viewHeight-80 and
     * viewHeight-30, which is 128 and 178 at the default height.
     */
    private int playerX;
    private int playerY;
    /**
     * Index into roleFrames. 0 is standing, 1..4 the walk cycle, 5..18 the attack poses set by
     * handleKeyAction and updatePlayerAction, 19 the hit pose and 20..21 the knockdown poses.
     */
    private int poseIndex;
    /**
     * Graphics anchor for the player image. 36 is BOTTOM|LEFT (32+4) when facing right and 40 is
     * BOTTOM|RIGHT (32+8) when facing left. facingFlip and facingDir change with it, and every
     * turn keeps the three in step.
     */
    private int playerAnchor;
    private int facingFlip;
    private int facingDir = 1;
    private boolean gotHit;
    /**
     * Counts 150 ms steps after playerHp reaches zero (actionState 9). The player is drawn only on
     * even values, and at 8 drawSprites ends the battle as a loss.
     */
    private int ticks;
    /**
     * The lane the player stands on. Jumps rise from it and land back on it, and the enemy AI and
     * hit tests compare enemy lanes with it rather than with playerY.
     */
    private int groundY;
    private long roundStart;
    private long frameStart;
    private long lastHitTime;
    private long lastMoveTime;
    private long lastKeyTime;
    private boolean finishing;
    /**
     * recovering is true from the moment an enemy blow lands until the player is back at pose 0 or
     * a reel or knockdown ends. checkHits ignores every enemy while it is set, and the completion
     * checks for girl steps wait for it to clear.
     */
    private boolean recovering;
    private boolean logoDirection;
    private int lives = 4;
    /**
     * World offset of the scene. It is 0 at the start and falls towards -scrollLimit as the player
     * moves right. A sprite at world x is drawn at x + scrollX, and spawns use world x = screen x
     * - scrollX.
     */
    private int scrollX;
    private int scrollLimit;
    /**
     * Fixed 176x208 drawing area used by every screen but the splash. The splash centres on the
     * real canvas size read in the constructor.
     */
    private int viewWidth = SCREEN_WIDTH;
    private int viewHeight = 208;
    private Thread thread;
    /**
     * keyPressed dispatches on the index: entries 0..4 start a game, continue, show help, show the
     * contact page and quit.
     */
    private String[] menuItems = {"开始游戏", "继续游戏", "游戏帮助", "客服", "退出"};
    /**
     * Also tells drawHelp which page to show: 2 the help text and 3 the contact page.
     */
    private int menuIndex;
    /**
     * Font.getFont(0, 0, 8) asks for FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    private Font font = Font.getFont(0, 0, 8);
    /**
     * sprites holds enemies, thrown arms, drumsticks and the player's own kind-5 entry, and it is
     * sorted by y before each draw. projectiles holds the player's shots (kind 6) and effects the
     * boss waves (kind 7); neither of these is sorted.
     */
    private Vector sprites = new Vector();
    private Vector projectiles = new Vector();
    private Vector effects = new Vector();
    /**
     * Positions of the move dots on the selection screen, one per move in unlock order. Dots draw
     * at x 74 + choiceX and the green marker at 62 + choiceX.
     */
    private int[] choiceX = {11, 0, 46, 23, 24};
    private int[] choiceY = {124, 69, 69, 51, 12};
    /**
     * One line per move, in the order choiceCount unlocks them. Entry i describes the combo that
     * handleKeyAction accepts once choiceCount is at least i + 1, and entry 0 covers both single
     * kicks.
     */
    private String[] comboTexts={
        "1键 左腿踢,3键 右腿踢",
        "5键->6键->5键 扫腿",
        "6键->5键->6键 抡腿",
        "5键->6键->6键 气功波",
        "6键->5键->5键 无影脚"};
    /**
     * Number of moves unlocked, 1..5. It starts at 1, advanceScroll raises it after the girl
     * steps, and handleKeyAction checks it before each combo.
     */
    private int choiceCount;
    private int choiceIndex;
    DirectGraphics directGfx;
    public int logoSpin;
    public long lastSpinTime;

    /**
     * Set by walking and by the moving combos, and used up by the next battle paint. While no wave
     * is active, a player past the 54 px margin is held there and the world scrolls by scrollStep
     * instead.
     */
    private boolean scrollPending;

    private Image succFrame1,succFrame2,succFrame3,succCharFrame1, succCharFrame2,failBack, failChar1, failChar2;
    private Image splashImage;
    /**
     * Gates battle key presses. Attacks, hits, auto-scroll and finished waves clear it. paint sets
     * it again when the player is idle, not auto-scrolling and not knocked out.
     */
    private boolean canAct;
    /**
     * Pause in milliseconds between loop passes in run(). At its default of 0 the loop repaints
     * back to back, paced only by serviceRepaints.
     */
    private int sleepMs;
    private boolean running = true;
    /**
     * Cleared at the start of every non-splash paint and set again at its end. run() calls repaint
     * only while it is true.
     */
    private boolean canRepaint = true;
    /**
     * Pixels per walk step and per manual scroll step. It is also the forward step of the moving
     * combos.
     */
    private int scrollStep;
    /**
     * Index of the wave being fought in the current stage, -1 before the first. checkStageProgress
     * advances it by one at each 108 px checkpoint of scrollX.
     */
    private int stageStep;
    /**
     * Player move state: 0 idle, 1 and 2 the single kicks, 3..6 the four combos, 7 a short reel
     * after a hit, 8 a knockdown and 9 knocked out. updatePlayerAction steps it once per tick.
     */
    private int actionState;
    /**
     * Ranges 0..176, and 176 draws the full health bar. Enemy hits take 4 to 10, and a drumstick
     * adds 40 up to 176.
     */
    private int playerHp;
    /**
     * Rises by one for each hit taken, and checkHits caps it at 33. Both anger combos need 33 and
     * reset it to 0, and the HUD fill is angerLevel pixels wide.
     */
    private int angerLevel;
    private Image[] roleFrames;
    private long animTime;
    /**
     * Walk cycle bounds. Each step moves poseIndex up by one until it reaches animMax, then wraps
     * it to animLoop. Arrows set them to 1 and 4, so the cycle is 1, 2, 3, 4, 1 and so on.
     */
    private int animMax;
    private int animLoop;
    /**
     * Combo buffer: up to three presses of 5 or 6, filled left to right, with 0 for an empty slot.
     * comboTime holds the time of the last recorded press.
     */
    private long comboTime;
    private int comboKey1;
    private int comboKey2;
    private int comboKey3;
    /**
     * Either 1 or 2. drawTransition switches it to 2 after dialogue scene 3, and
     * checkStageProgress and drawBackground branch on it.
     */
    private int stage = 1;
    private Image backOne1, backOne2, backOne3;
    private Image backTwo1, backTwo2, backTwo3, backTwo5;
    private Image moon;
    private SpriteSheet backSheet;
    private int stageOffset;
    private int effectX;
    private int effectY;
    private int headX;
    private int effectW;
    /**
     * Seven overlay frames drawn around the player. Frames 0..3 are chosen by effectIndex during
     * the combos, 4 is the projectile, and 5 and 6 are the muzzle flash while the shot starts.
     */
    private Image[] effectFrames;
    private boolean showEffect;
    private int effectIndex;
    /**
     * talkSheet holds the two 12 px side pieces of the text box. talkFrame is the 19 px tile
     * repeated eight times between them, from x 12 to 164.
     */
    private SpriteSheet talkSheet;
    private Image talkFrame;
    private Image bloodCenter;
    private SpriteSheet bloodBar;
    private SpriteSheet angerSheet;
    private Image angerBar;
    private long angerAnimTime;
    private Image drumstick;
    private SpriteSheet enemyHeadSheet;
    private Image enemyImg;
    private Image cloud;
    /**
     * Frames drawn from these sheets in this class: enemyHeadSheet 0..3, talkHeadSheet 0..2 as the
     * three speaker portraits, angerSheet 0..2 and bloodBar 0..1.
     */
    private SpriteSheet talkHeadSheet;
    /**
     * Kind of the enemy last hit, used for the HUD icon and bar: 0 a dog sprite, 1 kind 1, 3 the
     * boss and -1 none. The update methods set it, together with hitValue from the hp, on each
     * stun or knockback step. They clear it once the enemy is defeated.
     */
    private int hitKind = -1;
    private int hitValue;
    private int angerFrame;
    private long actionTime;
    /**
     * Step counter inside the current move or knockdown. drawShots also reads it: the player's
     * shot stays put while it is 0..2 and shows the muzzle frames until it passes 5.
     */
    private int actionStep;
    /**
     * How the last player attack ended: -1 none, 0..3 the four combos, 5 a single kick. Each
     * enemy's stun step turns into a knockback while it is 0..3. updatePlayerAction resets it to
     * -1 when the player has been idle with no combo key for 1000 ms.
     */
    private int lastOutcome = -1;
    private Image[] dogFrames;
    private Image[] armFrames;
    private Image[] brotherFrames;
    private Image[] girlFrames;
    private Image[] girlItems;
    private Image[] bossFrames;
    private Image[] bossEffectFrames;
    private SpriteSheet bossEffectSheet;
    // frame sequences played by the boss attacks (one digit per frame)
    private String specialSequence = "787878989987899877";
    /**
     * Parts 0..7 are read before the command ends at part 8, so the frames played are 4, 5, 5, 6,
     * 6, 7, 7, 8. Frame 6 comes twice and lifts the boss 12 px in all before the lane is restored.
     */
    private String attackSequence = "344556677";
    /**
     * Copies of the wave caster's x and step count, set by updateBossActor. drawShots reads them
     * to place the muzzle frames and to hold the wave still until waveStep reaches 3.
     */
    private int waveOriginX;
    private int waveStep;
    private boolean waveFired;
    private int waveCount;
    /**
     * Scratch list for avoidOverlap, cleared and refilled on every call.
     */
    private Vector nearList = new Vector();
    /**
     * Indexed by sprite kind, so the table needs an entry for every enemy kind that reaches
     * decideAi. [0] is the pixel offset for the close-attack check and [1] the offset for the
     * longer attack.
     */
    private int[][] hitRanges = {{30, 54}, {33, 57}, {4, 65}, {30, 54}, {10, 65}, {10, 70}, {16, 30}};
    /**
     * Thresholds compared with decideAi's random roll (0..37). [0] gates the close attack and [1]
     * gates commands 2 and 3, so larger values make that attack more likely.
     */
    private int[][] attackRanges = {{15, 15}, {15, 15}, {15, 15}, {15, 35}, {15, 15}, {15, 15}, {20, 15}};
    /**
     * Pairs per enemy kind. count is how many are alive and remain is how many are still to spawn
     * in the current stage step. Dog0, Dog1 and Dog2 are dog sprites with column 0, 1 and 2, Girl
     * is kind 2, Brother kind 1 and Boss kind 3. drawSprites lowers count when one is
     * removed. A step is done only when both numbers of each pair it uses are zero or less.
     */
    private int countDog0;
    private int remainDog0;
    private int countDog1;
    private int remainDog1;
    private int countDog2;
    private int remainDog2;
    private int countBrother;
    private int remainBrother;
    private int countGirl;
    private int remainGirl;
    private int countBoss;
    private int remainBoss;
    /**
     * Scene queued by a completion check and run by advanceScroll when the following auto-scroll
     * ends. Values 2, 3, 6 and 7 open the move screen with 2, 3, 4 and 5 moves, 5 and 8 request
     * the next dialogue scene, and 0 means none.
     */
    private int pendingScene;
    /**
     * Set by the steps that spawn a girl (kind 2). Their completion checks require it and clear
     * it, so each of those steps completes only once.
     */
    private boolean girlWave;
    /**
     * Seven dialogue scenes of 2, 2, 2, 1, 5, 4 and 4 lines, indexed by dialogIndex and lineIndex.
     * drawDialogue shows each line twelve characters at a time and picks the portrait by scene and
     * line.
     */
    private String[][] dialogLines = {
        {"\u7fbf\u98de\uff1a\u5e08\u5085,\u91d1\u56fd\u4eca\u5927\u4e3e\u5357\u4e0b,\u5f92\u513f\u5df2\u5b66\u827a\u591a\u5e74,\u6b32\u4e3a\u56fd\u6548\u529b,\u8fd8\u671b\u6069\u5e08\u6210\u5168",
         "\u67f3\u6e05\u4e91\uff1a\u5e74\u8f7b\u4eba\u6709\u5fc3\u62a5\u56fd\u5f88\u597d,\u4e3a\u5e08\u751a\u611f\u6b23\u6170,\u6211\u4f1a\u4e3a\u4f60\u5b89\u6392\u4e00\u6b21\u8bd5\u7ec3,\u7b2c\u4e00\u662f\u8003\u9a8c\u4f60\u7684\u4fee\u70bc\u6210\u679c,\u53e6\u4e00\u65b9\u9762\u4e5f\u53ef\u4ee5\u5e2e\u52a9\u4f60\u6253\u901a\u5947\u7ecf\u516b\u8109\u63d0\u9ad8\u4f60\u7684\u4fee\u4e3a\u3002"},
        {"\u67f3\u6e05\u4e91\uff1a\u98de\u513f\uff0c\u5ef6\u8fd9\u6761\u8def\u8d70\u4e0b\u53bb\uff0c\u4e00\u8def\u4e0a\u4f1a\u9047\u5230\u4f17\u5e08\u5f1f\u4eec\u4e0e\u4f60\u5bf9\u6218\uff0c\u65e0\u987b\u624b\u4e0b\u7559\u60c5\uff0c\u8fd9\u5bf9\u4f60\u4eec\u90fd\u662f\u5f88\u597d\u7684\u953b\u70bc.",
         "\u7fbf\u98de\uff1a\u591a\u8c22\u5e08\u5085\u6210\u5168!"},
        {"\u67f3\u6e05\u4e91\uff1a\u7f20\u6597\u5230\u8fd9\u91cc\u7740\u5b9e\u4e0d\u6613\uff0c\u4e0b\u9762\u4e3a\u5e08\u5c06\u7528\u4e8c\u6210\u529f\u529b\u8003\u9a8c\u4f60\u7684\u5b9e\u529b\uff01",
         "\u7fbf\u98de\uff1a\u5f97\u7f6a\u4e86\u6069\u5e08!(\u4e8c\u6210?\u4f30\u8ba1\u6253\u5b8c\u6211\u516b\u6210\u8be5\u7597\u517b\u4e00\u7532\u5b50\u4e86...)"},
        {"\u67f3\u6e05\u4e91\uff1a\u5f88\u597d\uff0c\u4e00\u8def\u4e0a\u53d1\u4f60\u7684\u817f\u6cd5\u7528\u7684\u7b97\u662f\u6dcb\u6f13\u5c3d\u81f4\uff0c\u8fd9\u4efd\u529f\u592b\u4e5f\u4e0d\u6789\u4e3a\u5e08\u5bf9\u4f60\u591a\u5e74\u683d\u57f9\uff0c\u7ee7\u7eed\u5411\u524d\u8d70\u5427\u3002"},
        {"\u9999\u513f\uff1a\u5e08\u5144\uff0c\u8fd9\u6b21\u5e08\u5085\u4f1a\u7740\u91cd\u8003\u9a8c\u4f60\u7684\u5185\u529b\uff0c\u5728\u8fd9\u4e0a\u591a\u4e0b\u70b9\u529f\u592b\u5427\u3002",
         "\u7fbf\u98de\uff1a\u653e\u5fc3\u5566\u5e08\u59b9\uff0c\u6211\u8fd9\u5c71\u662f\u4e0b\u5b9a\u4e86\uff0c\u62fc\u4e86\u547d\u6211\u4e5f\u4f1a\u521b\u8fc7\u5173...",
         "\u9999\u513f\uff1a\u522b\u5fd8\u4e86\u4e5f\u8981\u5e26\u6211\u4e00\u8d77\u4e0b\u5c71\u73a9\u554a\u3002",
         "\u7fbf\u98de\uff1a\u4f60\u53ef\u522b\u7ed9\u6211\u6dfb\u9ebb\u70e6\u4e86\uff0c\u8001\u5b9e\u5728\u5c71\u4e0a\u7ec3\u529f\u5427\uff01",
         "\u9999\u513f\uff1a\u4f60\u53ef\u771f\u8ba8\u538c\u2026\u2026"},
        {"\u67f3\u6e05\u4e91\uff1a\u8fd9\u6b21\u4e3a\u5e08\u5c06\u7528\u4e94\u6210\u529f\u529b\u5bf9\u4f60\u8003\u9a8c\uff0c\u597d\u81ea\u4e3a\u4e4b\u5427\u3002",
         "\u7fbf\u98de\uff1a\u662f\u5e08\u5085!(\u4e56\u4e56\u963f\uff0c\u8981\u4e0d\u662f\u521a\u628a\u7ecf\u8109\u90fd\u6253\u901a\u4f30\u8ba1\u4eca\u5929\u5c31\u4ea4\u5f85\u5230\u8fd9\u4e86...)",
         "\u9999\u513f\uff1a\u5e08\u5144\u554a~~~~\u4e0b\u4e0d\u4e86\u5c71\u4e5f\u4e0d\u8981\u6c14\u9981\uff0c\u4ee5\u540e\u8fd8\u6709\u673a\u4f1a\u7684\uff01",
         "\u7fbf\u98de\uff1a\uff08\u2026\u2026\u597d\u4e2a\u4e4c\u9e26\u5634\u3002\uff09"},
        {"\u67f3\u6e05\u4e91\uff1a\u98de\u513f\uff0c\u4f60\u7684\u529f\u529b\u6bd4\u4e3a\u5e08\u9884\u60f3\u7684\u8981\u597d\u5f97\u591a\uff0c\u771f\u662f\u4e0d\u6789\u4e3a\u5e08\u7684\u4e00\u756a\u5fc3\u8840\uff0c\u4e0b\u5c71\u540e\u5207\u8bb0\u9664\u66b4\u5b89\u826f.",
         "\u7fbf\u98de\uff1a\u8c28\u9075\u5e08\u547d!",
         "\u9999\u513f\uff1a\u5e08\u5144\u554a\uff0c\u65e9\u5c31\u77e5\u9053\u4f60\u4f1a\u8fc7\u5173\u7684\uff0c\u6211\u90fd\u6536\u62fe\u597d\u884c\u674e\u5566\uff01",
         "\u7fbf\u98de\uff1a\uff08\u5230\u5e95\u8fd8\u662f\u88ab\u8fd9\u4e2a\u9b3c\u4e2b\u5934\u7f20\u4e0a\u4e86\u963f\u2026\u2026\uff09"}};
    /**
     * Next dialogue scene, 0..7. It rises by one as each scene ends, so it also marks progress:
     * scenes 0 and 1 open the game, 2 and 3 frame the stage 1 boss, 4 opens stage 2, and 5 and 6
     * frame the stage 2 boss. The menu's continue needs it to be non-zero.
     */
    private int dialogIndex;
    private long dialogTime;
    private int lineIndex;
    private int chunkIndex;
    /**
     * Request to leave the battle for the next dialogue scene. Battle paint acts on it at the end
     * of the frame, and while it is set checkStageProgress spawns nothing.
     */
    private boolean wantSwitch;
    private int barHeight;
    private long barTime;
    /**
     * Bar transition drawn over every screen: -1 none, 0 bars closing and then stage 2 set up, 1
     * bars opening, 2 bars closing and then the result screen.
     */
    private int screenState = -1;
    /**
     * autoScroll moves the view by itself until the player is back at the 54 px margin. waveActive
     * is set while a wave is on, and it stops manual scrolling. advanceScroll clears both when it
     * finishes, and a living boss sets waveActive again every frame.
     */
    private boolean autoScroll;
    private boolean waveActive;
    private long pushTime;
    /**
     * Vertical offset of the help text, from 0 down to -126 in 14 px steps.
     */
    private int helpScroll;
    private String helpText;

    /**
     * Loads every image up front. Only logo and menuWheel are created outside the loaders' own try
     * blocks, so if either one fails every loader is skipped and those fields stay null. The
     * canvas size is read after the try either way.
     */
    public GameCanvas(SBMidlet midlet)
    {
        this.midlet = midlet;

        store   = new RecordStorage("sb");

        try
        {
            logo = Image.createImage("/res/logo.png");

            menuWheel = SpriteSheet.create(Image.createImage("/res/eightdiagrams.png"),
                    0, 0, 184, 23, 23, 23);
            System.gc();

            loadRoleImages();

            loadBackground();
            loadTalkImages();
            loadEffectImages();

            loadSuccImages();
            loadDogImages();
            loadArmImages();

            loadBrotherImages();

            loadGirlImages();
            loadBossImages();

        }catch(Exception ex)
        {
            System.out.println("logo=333333"+logo);
        }
        canvasWidth=this.getWidth();
        canvasHeight=this.getHeight();
    }
    /**
     * One try for all eight result images, so a failed load leaves that image and every later one
     * in the list null.
     */
    private void loadSuccImages(){
       try{
        succFrame1 = Image.createImage("/res/succ1.png");
        succFrame2 = Image.createImage("/res/succ2.png");
        succFrame3 = Image.createImage("/res/succ3.png");
        succCharFrame1 = Image.createImage("/res/succchar1.png");
        succCharFrame2 = Image.createImage("/res/succchar2.png");
        failBack = Image.createImage("/res/failback1.png");
        failChar1 = Image.createImage("/res/failchar1.png");
        failChar2 = Image.createImage("/res/failchar2.png");
       }catch(Exception e){}
   }
   /**
    * Draws one frame and, for the battle and intro screens, also advances the game. There is no
    * separate update step: the battle branch runs the frame's logic in between its drawing calls.
    */
   public void paint(Graphics g)
   {
        System.gc();
        // The splash image is reloaded on every paint. If the load fails, splashImage keeps
        // whatever it held before.
        if (showCmcc || showMbox)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0,canvasWidth, canvasHeight);
            try{
             if(showCmcc)
               splashImage = Image.createImage("/res/cmcc.png");
             else
                splashImage = Image.createImage("/res/mbox.png");
            }catch(Exception e)
            {

            }
            g.drawImage(splashImage, canvasWidth/2, canvasHeight/2, Graphics.HCENTER|Graphics.VCENTER);
            return;
        }
         canRepaint =false;
        directGfx = DirectUtils.getDirectGraphics(g);

       if (inMenu)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(logo, viewWidth / 2, viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            menuWheel.drawFrame(g, logoSpin, 81, 123, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0x5c73b7);
            g.setFont(font);

            // The current entry is the only text shown, centred at x 93 just above the bottom.
            g.drawString(menuItems[menuIndex], 93, viewHeight - 24, Graphics.HCENTER|Graphics.BOTTOM);
            // The wheel steps every 150 ms, so one turn through frames 0..7 takes about 1.2 s.
            if(System.currentTimeMillis()-lastSpinTime>=150l)
            {
               lastSpinTime=System.currentTimeMillis();
               logoSpin=logoSpin>=7?0:logoSpin+1;
            }
         }
        else if (inHelp)
         drawHelp(g);
        else if (inChoice) {
            // Both images are set to null at the end of this branch, so this test is true on every
            // paint of the move screen and both are loaded again each time.
            if (demoBody == null) {
                try {
                    demoBody = Image.createImage("/res/demobody.png");
                    talkFrame = Image.createImage("/res/talk2.png");
                } catch (Exception e) {
                }
            }

            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);

            g.drawImage(demoBody, viewWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            // Here the text box starts 63 px above the bottom, 16 px higher than in drawDialogue,
            // which leaves room for the continue label.
            talkSheet.drawFrame(g, 0, 0, viewHeight - 47 - 16, Graphics.TOP | Graphics.LEFT);

            talkSheet.drawFrame(g, 1, viewWidth-12, viewHeight - 47 - 16, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, viewWidth, viewHeight);

            g.drawImage(cloud, 0, 8, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 8; i++) {
                g.drawImage(talkFrame, 12 + i * 19, viewHeight - 47 - 16, Graphics.TOP | Graphics.LEFT);
                g.drawImage(talkFrame, 12 + i * 19, viewHeight - 3 - 16, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0xFF);
            // One blue dot per unlocked move, so dots 0..choiceCount-1 are shown.
            for (int i = 0; i < choiceCount; i++) {
                g.fillRect(74+choiceX[i], choiceY[i], 3, 3);
            }

            g.setColor(0xffffff);
            g.setFont(font);
            g.drawString(comboTexts[choiceIndex], viewWidth / 2, viewHeight - 14 - 16, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("继续", viewWidth, viewHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0xFF00);
            // Entry 0 covers two kicks, so it gets a second marker 25 px to the right.
            if (choiceIndex == 0) {
                g.fillRect(62 + choiceX[choiceIndex], choiceY[choiceIndex], 5, 5);
                g.fillRect(62 + choiceX[choiceIndex]+25, choiceY[choiceIndex], 5, 5);
            }
            g.fillRect(62 + choiceX[choiceIndex], choiceY[choiceIndex], 5, 5);
            demoBody=null;
            talkFrame=null;
         }
          else if(inIntro){
              g.setColor(0);
              g.fillRect(0, 0, viewWidth, viewHeight);
              g.setColor(0xffffff);
              g.setFont(font);
              g.drawString("南宋末年，少年侠客羿", 34, viewHeight / 2 - 28, Graphics.LEFT | Graphics.TOP);
              g.drawString("飞拜大侠柳清云为师学艺多", 10, viewHeight / 2 - 10, Graphics.LEFT | Graphics.TOP);
              g.drawString("年，欲出师从军，助国抗金。", 10, viewHeight / 2 + 8, Graphics.LEFT | Graphics.TOP);
              // After 4000 ms the intro hands over to battle with wantSwitch set, so the first
              // battle paint ends by switching to dialogue scene 0.
              if (System.currentTimeMillis() - introStartTime >= 4000L) {
                  inIntro = false;
                  wantSwitch = true;
                  inBattle = true;
              }
          }
          else if (showResult) {
              // The win screen draws 32 px tiles at y 53 and above the lower band, with the centre
              // image between them. The loss screen reuses the moon and a stage 2 background
              // image. The black bands drawn next cover the top and bottom 53 px of both.
              if(resultKind==1) {
                  for (int i = 0; i < 6; i++) {
                      g.drawImage(succFrame1, i * 32, 53, Graphics.LEFT | Graphics.TOP);
                  }
                  g.drawImage(succFrame2, -10, 90, Graphics.LEFT | Graphics.TOP);
                  for (int i = 0; i < 6; i++) {
                      g.drawImage(succFrame3, i * 32, viewHeight - 53 - 32, Graphics.LEFT | Graphics.TOP);
                  }
              }  else {
                 for (int i = 0; i < 4; i++) {
                      g.drawImage(failBack, i * 48, 53, Graphics.LEFT | Graphics.TOP);
                  }
                  g.drawImage(moon, 9, 71, Graphics.LEFT | Graphics.TOP);
                   g.drawImage(backTwo3, -165, 115, Graphics.LEFT | Graphics.TOP);
              }
              g.setColor(0);
              g.fillRect(0, 0, viewWidth, 53);
              g.fillRect(0, viewHeight - 53, viewWidth, 53);
              // Character images go on after the bands, so they can overlap them.
              if (resultKind==1) {
                  g.drawImage(succCharFrame1, 119, 34, Graphics.LEFT | Graphics.TOP);
                  g.drawImage(succCharFrame2, 106, 70, Graphics.LEFT | Graphics.TOP);
              }  else {
                  g.drawImage(failChar1, 123, 14, Graphics.LEFT | Graphics.TOP);
                  g.drawImage(failChar2, 98, 100, Graphics.LEFT | Graphics.TOP);
              }

         }
        else if (inDialogue)
        {
          drawDialogue(directGfx,g);
        }
        else if (inBattle)
        {
           try
           {
              // While a boss (countBoss) is alive, scrolling stays locked and any pending
              // auto-scroll is cancelled.
              if(countBoss>0){
                 waveActive=true;
                 autoScroll=false;
              }

              // Runs before anything is drawn, so a sprite spawned this frame is updated and drawn
              // in the same frame.
              checkStageProgress();
              drawBackground(g);
              // During auto-scroll the held key is ignored, so a still-held arrow does not fight
              // the scroll.
              if(!autoScroll)
                   handleHoldKey(heldKey);
              updatePlayerAction();
              updateSprites();
              sortSprites();
             // Manual scroll pins the player 54 px from the leading edge and moves the world by
             // scrollStep instead. Example, facing right with playerX 60 and scrollX -100: playerX
             // becomes 54 and scrollX becomes -106, never going past -scrollLimit.
             if(scrollPending && !waveActive && !autoScroll)
              {

                if(playerX>=54 && facingDir==1 && scrollX>-scrollLimit)
                {
                    playerX=54;
                    scrollX-=scrollStep;
                    if(scrollX<=-scrollLimit)
                      scrollX=-scrollLimit;
                }
                if(playerX<=viewWidth-54 && facingDir==-1 && scrollX<0){
                    playerX=viewWidth-54;
                    scrollX+=scrollStep;

                    if(scrollX>=0)
                      scrollX=0;
                }
                  scrollPending=false;
              }
              // Hard limit 14 px from either edge in the facing direction.
              if(playerX>=viewWidth-14 && facingDir==1)
                 playerX=viewWidth-14;
              else if(playerX<=14 && facingDir==-1)
                 playerX=14;

                     try
                     {
                       drawSprites(g,directGfx);
                     }catch(Exception ex)
                     {
                       ex.printStackTrace();
                     }
                     // Stage 2 ground tiles are drawn after the sprites, so they cover the bottom
                     // 44 px strip in front of them.
                     if(stage==2)
                      for(int i=0;i<3;i++)
                        for(int j=0;j<5;j++)
                          g.drawImage(backTwo5,j*96+i*480+scrollX,viewHeight-44,Graphics.LEFT|Graphics.TOP);

                      drawHud(directGfx,g);
                      // Input comes back only at pose 0, with no auto-scroll and before any
                      // knockout count.
                      if(poseIndex==0 && !autoScroll && ticks==0)
                         canAct=true;
                         // Checked on every battle frame, outside the test above. A pending switch
                         // hands over to drawDialogue for scene dialogIndex and restarts its text
                         // clock.
                         if(wantSwitch)
                        {
                           inBattle=false;
                           inDialogue=true;
                           dialogTime=System.currentTimeMillis();
                           wantSwitch=false;
                        }
                        // Called every frame. It does nothing unless autoScroll is true.
                        advanceScroll(autoScroll);
             }catch(Exception ex)
             {


           }
        }
          // Runs after whichever screen was drawn, so the bars lie on top of it.
          drawTransition(g);
         canRepaint=true;

   }
   // Raw key codes: negative values are the device's soft and arrow keys, 48-57 the number keys.
   public  void keyPressed(int keyCode)
   {
         // Keys go to the first active mode in the same order paint uses, except that the intro
         // and dialogue have no branch and ignore keys. In battle, presses count only while canAct
         // is true.
         if(inMenu){
           switch(keyCode)
           {
           // -7 (or 7) resumes the battle, but only once scene 0 has ended; dialogIndex is 0
           // before that.
           case -7:
           case 7:
              if(dialogIndex!=0){
                 inMenu=false;
                 inBattle=true;
              }
            break;
              case -6:
              case -5:
              case 5:
              case 6:
                // New game: every list is emptied, the player and stage are reset, the intro clock
                // starts, and the player's kind-5 entry becomes the first sprite.
                if(menuIndex==0)
                {
                   inMenu=false;
                   sprites.removeAllElements();
                   projectiles.removeAllElements();
                   effects.removeAllElements();
                   nearList.removeAllElements();
                   resetBattle();
                   introStartTime=System.currentTimeMillis();
                   inIntro=true;
                   // Kind-5 sprite standing in for the player. updateSprites keeps its y at
                   // groundY, so the depth sort places the player among the enemies, and
                   // drawSprites draws the player when it reaches this entry.
                   spawnSprite(sprites,2,viewHeight-60,36,0,0,5,-1,100,-1);
                   break;
                }
                if(menuIndex==1)
                {
                    if(dialogIndex!=0){
                     inMenu=false;

                     inBattle=true;
                    }
                    break;
                }
                // Entries 2 and 3 both open inHelp, and drawHelp picks the page by menuIndex.
                if(menuIndex==2)
                {
                   inMenu=false;
                   inHelp=true;
                   break;
                }
                if(menuIndex==3)
                {
                   inMenu=false;
                   inHelp=true;
                   break;
                }
                // Quit clears every mode flag and running, so run() stops after its current pass,
                // then asks the midlet to exit.
                if(menuIndex==4)
                {
                   inBattle =false;
                   inDialogue =false;
                   showResult =false;
                   inIntro=false;
                   inChoice=false;
                   inHelp=false;
                   inMenu=false;
                   running=false;
                   midlet.exit();
                }
            break;
           case -2:
           case KEY_NUM8:
              // Wraps around: going down, 4 goes to 0; going up, 0 goes to 4.
              menuIndex=menuIndex>=menuItems.length-1?0:menuIndex+1;
            break;
           case -1:
           case 1:
           case KEY_NUM2:
              menuIndex=menuIndex<=0?menuItems.length-1:menuIndex-1;
            break;
           default:
            break;
         }
      }
      else if(inHelp)
      {
           switch(keyCode)
           {
              // -7 returns to the menu. helpText is dropped and built again on the next visit.
              case -7:
                  inMenu=true;
                  inHelp=false;
                  helpText=null;
                 break;
             case -2:
             case KEY_NUM8:
                  // Nine presses from 0 reach -126, the lowest offset. repaint shows the change at
                  // once.
                  helpScroll=helpScroll<=-126?-126:helpScroll-14;
                  repaint();
                break;
             case -1:
             case KEY_NUM2:
                  helpScroll=helpScroll>=0?0:helpScroll+14;
                  repaint();
               break;
             default:
               break;
           }

       }
      else if(showResult)
      {
                 // Any key leaves the result screen. dialogIndex 0 makes continue unavailable
                 // until a new game is started.
                 showResult=false;
                 resultKind=0;
                 dialogIndex=0;
                 menuIndex=0;
                 inMenu =true;
      }else if(inChoice)
      {
           // Down lowers and up raises the selection, both kept within 0..choiceCount-1. -7 then
           // returns to the battle.
           switch(keyCode)
           {
           case -2:
           case 2:
           case KEY_NUM8:
              choiceIndex=choiceIndex>0?choiceIndex-1:0;
            break;
           case -1:
           case 1:
           case KEY_NUM2:
              choiceIndex=choiceIndex<choiceCount-1?choiceIndex+1:choiceCount-1;
             break;
           default:
             break;
           }
           if (keyCode == -7){
               inChoice=false;
               inBattle=true;
           }
      }
      else if(inBattle && canAct)
      {
           // The press is stored as heldKey and starts any one-shot action. It then takes the
           // first hold step at once instead of waiting for the next frame.
           heldKey=keyCode;
           handleKeyAction(heldKey);
           handleHoldKey(heldKey);

           lastKeyTime=System.currentTimeMillis();
    }
   }
  public void keyReleased(int keyCode)
   {
        // Goes by heldKey, not keyCode. Releasing any key ends the walk of a held arrow and resets
        // the pose, while a held number key is left as it is.
        switch(heldKey)
        {
            case -4:
               poseIndex=0;
               heldKey=0;
            break;
            case -3:
               poseIndex=0;
               heldKey=0;
            break;
            case -2:
               poseIndex=0;
               heldKey=0;
           break;
            case -1:
              poseIndex=0;
              heldKey=0;
           break;
            default:
           break;
        }
   }
   public  void run()
   {
        // Each pass sleeps, repaints and waits for the paint in serviceRepaints, so the game logic
        // inside paint never overlaps itself.
        while(running)
        {
            try
            {
                Thread.sleep(sleepMs);

            } catch (InterruptedException ex)
            {
            }

            if (canRepaint)
            {
                repaint();
                serviceRepaints();
                // A splash stays up for 2 s after it is painted. Then PHASE_FIRST swaps to the
                // second splash and PHASE_SECOND opens the menu.
                if (showCmcc||showMbox)
                {
                    try
                    {
                        Thread.sleep(2000L);
                    } catch (InterruptedException ex) {
                    }

                    switch (phase)
                    {
                            case PHASE_FIRST:

                                phase = PHASE_SECOND;

                                showCmcc = false;
                                showMbox = true;
                                break;
                            case PHASE_SECOND:

                                showMbox = false;
                                inMenu = true;
                                break;
                            default:
                                break;
                    }
                }
            }
        }
   }
  protected void showNotify()
    {
        // Starts the loop once; later shows find thread set and start nothing.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    protected void hideNotify()
    {
        // Releases the held key, so a walk does not carry on while the canvas is hidden.
        keyReleased(heldKey);
    }
     /**
      * Resets player and stage state for a new game. The sprite lists and every spawn counter but
      * the boss's are left to the caller and the stage steps. playerHp 176 is the full bar and the
      * cap used by the drumstick pickup. choiceCount 1 unlocks only the basic kicks.
      */
     private void resetBattle()
  {
     playerX = 0;
     resultKind=0;
     // The lowest lane, 178 at the default height, and groundY starts there too.
     playerY =viewHeight - 30;
     groundY = playerY;
     playerAnchor = 36;
     facingFlip = 0;
     poseIndex = 0;
     stage = 1;
     scrollStep = 6;
     waveActive = false;
     // -1 lets the first checkpoint, at scrollX -108, start step 0.
     stageStep = -1;
     actionState = 0;
     scrollLimit = 1200;
     stageOffset = 0;
     facingDir = 1;
     autoScroll = false;
     hitKind = -1;
     choiceCount = 1;
     choiceIndex = 0;
     pendingScene = 0;
     girlWave = false;
     wantSwitch = false;
     dialogIndex = 0;
     dialogTime = 0;
     lineIndex = 0;
     chunkIndex = 0;
     playerHp = 176;
     angerLevel = 0;
     canAct = true;
     inDialogue = false;
     heldKey = 0;
     gotHit = false;
     ticks = 0;
     finishing = false;
     recovering = false;
     showResult = false;
     scrollX =0;
     countBoss = 0;
     remainBoss = 0;
  }

  /**
   * Loads the 22 player poses in one try, so a failed load leaves that pose and all later ones
   * null.
   */
  private void loadRoleImages(){
   try{
    roleFrames = new Image[22];
    roleFrames[0] = Image.createImage("/res/role1.png");
    roleFrames[1] = Image.createImage("/res/role2.png");
    roleFrames[2] = Image.createImage("/res/role3.png");
    roleFrames[3] = Image.createImage("/res/role4.png");
    roleFrames[4] = Image.createImage("/res/role5.png");
    roleFrames[5] = Image.createImage("/res/role6.png");
    roleFrames[6] = Image.createImage("/res/role7.png");
    roleFrames[7] = Image.createImage("/res/role8.png");
    roleFrames[8] = Image.createImage("/res/role9.png");
    roleFrames[9] = Image.createImage("/res/role10.png");
    roleFrames[10] = Image.createImage("/res/role11.png");
    roleFrames[11] = Image.createImage("/res/role12.png");
    roleFrames[12] = Image.createImage("/res/role13.png");
    roleFrames[13] = Image.createImage("/res/role14.png");
    roleFrames[14] = Image.createImage("/res/role15.png");
    roleFrames[15] = Image.createImage("/res/role16.png");
    roleFrames[16] = Image.createImage("/res/role17.png");
    roleFrames[17] = Image.createImage("/res/role18.png");
    roleFrames[18] = Image.createImage("/res/role19.png");
    roleFrames[19] = Image.createImage("/res/role20.png");
    roleFrames[20] = Image.createImage("/res/role21.png");
    roleFrames[21] = Image.createImage("/res/role22.png");
   }catch(Exception e)
   {

   }
  }
  public void handleHoldKey(int key)
{
    // Paint calls this every battle frame with heldKey, and the animTime test limits it to one
    // step per 150 ms. Left and right first turn the player if needed and then walk; up and down
    // change the lane.
    switch(key)
    {
    // right arrow
    case -4:
         if(System.currentTimeMillis()-animTime>=150l)
         {

          animTime=System.currentTimeMillis();
          scrollPending=true;
          // Turning swaps the anchor between 36 and 40 (BOTTOM|LEFT and BOTTOM|RIGHT), so playerX
          // keeps marking the back edge. The 14 px shift keeps the sprite from jumping. A turn
          // spends that 150 ms step without moving.
          if(facingFlip==DirectGraphics.FLIP_HORIZONTAL)
          {
              facingFlip=0;
              playerAnchor=36;
              facingDir=1;
              playerX=playerX-14;
              // A turn to the right that leaves the player past the 54 px margin, with no wave on,
              // starts an auto-scroll. The auto-scroll brings the player back to the margin, and
              // input stays off until it ends.
              if(playerX>54 && !waveActive)
              {
                 autoScroll=true;
                 canAct=false;
                 heldKey=0;
                 poseIndex=0;
              }
              break;
          }

          // Walk cycle: from animMax (4) the pose wraps to animLoop (1), and each step moves
          // scrollStep pixels.
          poseIndex=poseIndex>=animMax?animLoop:poseIndex+1;
          playerX=playerX+scrollStep;
         }
     break;
     // left arrow
    case -3:
           if(System.currentTimeMillis()-animTime>=150l)
           {

            animTime=System.currentTimeMillis();

             scrollPending=true;
             if(facingFlip==0)
             {
                 facingFlip=DirectGraphics.FLIP_HORIZONTAL;
                 playerAnchor=40;
                 facingDir=-1;
                 // The +14 px shift mirrors the right turn's -14.
                 playerX+=14;
                 // The mirrored auto-scroll, which starts only when the world is already scrolled
                 // (scrollX < 0).
                 if(playerX<viewWidth-54 && !waveActive && scrollX<0){
                    autoScroll=true;
                    canAct=false;
                    heldKey=0;
                    poseIndex=0;
                 }
                 break;
              }

             poseIndex=poseIndex>=animMax?animLoop:poseIndex+1;
             playerX=playerX-scrollStep;
           }

     break;
    case -2:
        if(System.currentTimeMillis()-animTime>=150l)
        {

            animTime=System.currentTimeMillis();
            poseIndex=poseIndex>=animMax?animLoop:poseIndex+1;
            // Moves 3 px down per step, clamped at the lowest lane. groundY follows, so this lane
            // is what the AI and hit tests see.
            playerY=playerY+3;
            playerY=playerY>=viewHeight-30?viewHeight-30:playerY;
            groundY=playerY;
        }
     break;
    case -1:
      if(System.currentTimeMillis()-animTime>=150l)
      {
         animTime=System.currentTimeMillis();
         poseIndex=poseIndex>=animMax?animLoop:poseIndex+1;
         // Moves 3 px up, clamped at viewHeight-80 (128), the highest lane.
         playerY=playerY-3;
         playerY=playerY<=viewHeight-80?viewHeight-80:playerY;
         groundY=playerY;
      }
     break;
    default:
     break;
    }
}
  /**
   * Sets up a move on key press. Raw codes follow FullCanvas and MIDP: -1..-4 are arrows, -6 is a
   * soft key, and the number keys and '*' send their KEY_ codes.
   */
  public void handleKeyAction(int keyCode)
{
       switch(keyCode)
{
   // '*' (or -42) opens the move screen. -6 pauses to the menu with continue selected.
   case -42:
   case KEY_STAR:
       inBattle=false;
       inChoice=true;
       break;
    case -6:
         inBattle=false;
         menuIndex=1;
         inMenu=true;
       break;
    // Arrows only set the walk cycle bounds; handleHoldKey does the moving.
    case -4:
    animLoop=1;
    animMax=4;
    break;
    case -3:
    animLoop=1;
    animMax=4;
    break;
    case -2:
    animLoop=1;
    animMax=4;
    break;
    case -1:
      animLoop=1;
      animMax=4;
    break;
   // Kick on 1 uses poses 5, 6 and 7. canAct is left on here, and the next updatePlayerAction
   // turns it off.
   case KEY_NUM1:
            actionState=1;
            poseIndex=5;
            actionTime=System.currentTimeMillis();
       break;
   // Kick on 3 uses poses 8 and 9.
   case KEY_NUM3:
            actionState=2;
            poseIndex=8;
            actionTime=System.currentTimeMillis();
            canAct=false;
       break;
      case KEY_NUM5:
          // A press more than 700 ms after the last recorded combo key clears a non-empty buffer
          // and is dropped itself. Example: 5, then 6 800 ms later, leaves an empty buffer. Only
          // keys pressed within 700 ms of each other build a combo such as 5-6-5.
          if(System.currentTimeMillis()-comboTime>700l && (comboKey1!=0 || comboKey2!=0 || comboKey3!=0))
          {
              comboKey3=0;
              comboKey2=0;
              comboKey1=0;
              break;
          }
            // The key goes into the first empty slot. With all three slots full nothing more is
            // recorded until the 700 ms check here or the 1000 ms idle check in updatePlayerAction
            // clears the buffer.
            if (comboKey1==0) {
                comboKey1 = KEY_NUM5;
                comboTime = System.currentTimeMillis();
            } else if (comboKey2==0) {
                comboKey2 = KEY_NUM5;
                comboTime = System.currentTimeMillis();
            } else if (comboKey3==0) {
                comboKey3 = KEY_NUM5;
                comboTime = System.currentTimeMillis();
            }
          // 5-6-5 with two moves unlocked starts the dash, actionState 3.
          if (comboKey1 == KEY_NUM5 && comboKey2 == KEY_NUM6 && comboKey3 == KEY_NUM5 && choiceCount >= 2) {
              actionTime = System.currentTimeMillis();
              poseIndex=15;
              scrollPending=true;
              canAct=false;
              actionState =3;
              break;
           }
          // 6-5-5 with five moves and full anger spends the anger and starts the jump combo 4 px
          // up and one step forward.
          if (comboKey1 == KEY_NUM6 && comboKey2 == KEY_NUM5 && comboKey3 == KEY_NUM5 && choiceCount >= 5 && angerLevel>=33) {
              angerLevel=0;
              actionTime = System.currentTimeMillis();
              poseIndex=17;
              groundY=playerY;
              playerY-=4;
              playerX+=facingDir*scrollStep;
              actionStep=0;
              canAct=false;
              actionState =5;
            }
      break;
     case KEY_NUM6:
          if(System.currentTimeMillis()-comboTime>700l && (comboKey1!=0 || comboKey2!=0 || comboKey3!=0))
          {
              comboKey3=0;
              comboKey2=0;
              comboKey1=0;
              break;
          }
            if (comboKey1==0) {
                comboKey1 = KEY_NUM6;
                comboTime = System.currentTimeMillis();
            } else if (comboKey2==0) {
                comboKey2 = KEY_NUM6;
                comboTime = System.currentTimeMillis();
            } else if (comboKey3==0) {
                comboKey3 = KEY_NUM6;
                comboTime = System.currentTimeMillis();
            }
             // 6-5-6 with three moves starts the rising kick, actionState 4.
             if (comboKey1 == KEY_NUM6 && comboKey2 == KEY_NUM5 && comboKey3 == KEY_NUM6 && choiceCount >= 3) {

                 poseIndex=12;
                 actionTime = System.currentTimeMillis();
                 canAct=false;
                 actionState =4;
                 break;
             }
             // 5-6-6 with four moves and full anger spends the anger on the shot, actionState 6.
             if (comboKey1 == KEY_NUM5 && comboKey2 == KEY_NUM6 && comboKey3 == KEY_NUM6 && choiceCount >= 4 && angerLevel>=33) {
                  angerLevel=0;
                 poseIndex=10;
                 actionTime = System.currentTimeMillis();
                 canAct=false;
                 actionState =6;
             }
      break;
    default:
    break;
}
}
  /**
   * One try for all background images, so a failure leaves that image and the ones after it null.
   */
  private void loadBackground(){
     try
     {
       backOne1 = Image.createImage("/res/backone1.png");
       backOne2 = Image.createImage("/res/backone2.png");
       backOne3 = Image.createImage("/res/backone3.png");
       backTwo1 = Image.createImage("/res/backtwo1.png");

       backSheet = SpriteSheet.create(Image.createImage("/res/backtwo4.png"),
             0, 0, 96, 64, 96, 32);
       System.gc();
       backTwo2 = Image.createImage("/res/backtwo2.png");
       backTwo3 = Image.createImage("/res/backtwo3.png");
       moon=Image.createImage("/res/moon.png");
       backTwo5=Image.createImage("/res/backtwo5.png");
     }catch(Exception e){}
 }
  /**
   * Clears to a solid colour, then draws the stage. Stage 1 lays thirty 96 px columns of three
   * layers, 2880 px; stage 2 repeats a 480 px block three times, 1440 px.
   */
  private void drawBackground(Graphics g)
  {
           g.setColor(0x2c077c);
            g.fillRect(0, 0, viewWidth, viewHeight);
            g.setClip(0, 0, viewWidth, viewHeight);
        switch(stage){
         case 1:
             for (int i = 0; i < 30; i++) {
                 g.drawImage(backOne1, i * 96+scrollX, 0, Graphics.TOP | Graphics.LEFT);
                 g.drawImage(backOne2, i * 96+scrollX, 47, Graphics.TOP | Graphics.LEFT);
                 g.drawImage(backOne3, i * 96+scrollX, viewHeight - 112, Graphics.TOP | Graphics.LEFT);
             }
             break;
         case 2:
             for(int i=0;i<3;i++)
             {
               for (int j = 0; j < 5; j++) {
                 g.drawImage(backTwo1,j*96+i*480+scrollX,  0, Graphics.TOP | Graphics.LEFT);
               }
               for (int j = 0; j < 8; j++) {
                 backSheet.drawFrame(g, 1, j*96+i*480+scrollX, viewHeight - 112 - 32, Graphics.TOP | Graphics.LEFT);
               }
                // Frame 0 of backSheet appears once per block, 332 px into it. The moon is drawn
                // at a fixed screen position, so it does not scroll.
                backSheet.drawFrame(g, 0, 332+i*480+scrollX, 80, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawImage(moon, 80, 16, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backTwo2, 134+i*480+scrollX, 60, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backTwo2, 408+i*480+scrollX, 60, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backTwo3, i*480+scrollX,  21, Graphics.TOP | Graphics.LEFT);
             }
         break;
         default:
         break;
         }
  }
  /**
   * DirectGraphics.drawImage takes (image, x, y, anchor, manipulation). playerAnchor is the
   * anchor, 36 or 40, and facingFlip is the manipulation, 0 or FLIP_HORIZONTAL.
   */
  private void drawPlayer(Graphics g,DirectGraphics dg)
  {
        dg.drawImage(roleFrames[poseIndex], playerX,
                  playerY, playerAnchor,
               facingFlip);

        // Each overlay is offset by a fixed amount times facingDir, so it mirrors with the player.
        // Example, facing left at playerX 100: overlay 1 draws at x 75 and 3 px higher.
        if (showEffect) {
            if (effectIndex == 0)
                dg.drawImage(effectFrames[0], playerX - 17*facingDir,
                       playerY, playerAnchor,
                   facingFlip);
            else if (effectIndex == 1)
                dg.drawImage(effectFrames[1], playerX + 25*facingDir,
                       playerY - 3, playerAnchor,
                   facingFlip);
            else if (effectIndex == 2)
                dg.drawImage(effectFrames[2], playerX + 13*facingDir,
                       playerY + 5, playerAnchor,
                    facingFlip);
            else if (effectIndex == 3)
                dg.drawImage(effectFrames[3], playerX + 10*facingDir,
                       playerY + 4, playerAnchor,
                      facingFlip);
            else if (effectIndex == 4) {
                dg.drawImage(effectFrames[4], headX,
                        playerY - 10, playerAnchor,
                   facingFlip);
                 // During the shot (effectIndex 4), actionStep picks the muzzle frame: frame 6 on
                 // steps 2 and 6, otherwise frame 5 up to step 5.
                 if (actionStep == 2 || actionStep ==6)
                    dg.drawImage(effectFrames[6], playerX + 29*facingDir,
                         playerY - 9, playerAnchor,
                 facingFlip);
                else if (actionStep <= 5)
                    dg.drawImage(effectFrames[5], playerX + 28*facingDir,
                        playerY - 8, playerAnchor,
               facingFlip);
            }
        }
  }

  /**
   * One try for the text box, HUD and portrait images, so a failure leaves the remaining fields
   * null. The move screen, dialogue and HUD all draw from them.
   */
  private void loadTalkImages(){
       try
       {
          talkSheet = SpriteSheet.create(Image.createImage("/res/talk1.png"),0, 0, 24, 47, 12, 47);
          System.gc();
          talkFrame = Image.createImage("/res/talk2.png");
          bloodCenter=Image.createImage("/res/bloodcenter.png");
          bloodBar= SpriteSheet.create(Image.createImage("/res/bloodbar.png"),0, 0, 48,24, 48, 12);
          System.gc();
          angerSheet= SpriteSheet.create(Image.createImage("/res/anger.png"),0, 0, 93,32, 31, 32);
          System.gc();
          angerBar=Image.createImage("/res/angerbar.png");
          drumstick=Image.createImage("/res/drumstick.png");
          enemyHeadSheet=SpriteSheet.create(Image.createImage("/res/enemyhead.png"),0, 0, 70, 14, 14, 14);
          System.gc();
          demoBody = Image.createImage("/res/demobody.png");
          cloud = Image.createImage("/res/cloud.png");
          talkHeadSheet=SpriteSheet.create(Image.createImage("/res/talkhead.png"),0, 0, 48,183, 48, 61);
          System.gc();
       }catch(Exception e){}
  }

  /**
   * Seven overlays, indexed the same way in drawPlayer and drawShots.
   */
  private void loadEffectImages(){
        try{
            effectFrames = new Image[7];
            effectFrames[0]=Image.createImage("/res/roleeff1.png");
            effectFrames[1]=Image.createImage("/res/roleeff2.png");
            effectFrames[2]=Image.createImage("/res/roleeff3.png");
            effectFrames[3]=Image.createImage("/res/roleeff4.png");
            effectFrames[4]=Image.createImage("/res/roleeff5.png");
            effectFrames[5]=Image.createImage("/res/roleeff6.png");
            effectFrames[6]=Image.createImage("/res/roleeff7.png");
        }catch(Exception e){

        }
     }
    /**
     * Draws the HUD: a 44 px bar driven by playerHp with a head icon on the left, the last enemy
     * hit with its bar on the right, and the anger bar at the bottom.
     */
    private void drawHud(DirectGraphics dg,Graphics g)
    {
        // Both bars sit beside a centre piece. The player's bar starts 69 px left of centre (x 19)
        // and the enemy's 27 px right of it (x 115), each 44 px by 3.
        g.drawImage(bloodCenter,viewWidth/2, 0,Graphics.TOP|Graphics.HCENTER);
        bloodBar.drawFrame(g, 0,viewWidth/2+24,16, Graphics.TOP|Graphics.LEFT);
        bloodBar.drawFrame(g,1,viewWidth/2-24-48,16,Graphics.TOP|Graphics.LEFT);
        enemyHeadSheet.drawFrame(g,0,viewWidth/2-24-48-14,13,Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xff00e4);
        // Four 11 px colour bands make up the 44 px health bar, and the black rectangle below then
        // hides its left part.
        g.fillRect(viewWidth/2-24-45,20,11,3);
        g.setColor(0xff00);
        g.fillRect(viewWidth/2-24-45+11,20,11,3);
        g.setColor(0xE4FF);
        g.fillRect(viewWidth/2-24-45+22,20,11,3);
        g.setColor(0xff0000);
        g.fillRect(viewWidth/2-24-45+33,20,11,3);
        g.setColor(0);
        // Black covers 44 - playerHp/4 px from the left. At 176 nothing is covered, at 100 it
        // covers 19 px, and at 0 the whole 44 px.
        g.fillRect(viewWidth/2-24-45,20,44-playerHp/4,3);
        // The head icon follows the kind of enemy last hit: 0 is a dog sprite, 1 kind 1,
        // 3 the boss.
        switch(hitKind){
            case 0:
                  enemyHeadSheet.drawFrame(g,3,viewWidth/2+24+48,13,Graphics.TOP|Graphics.LEFT);
            break;
            case 1:
                  enemyHeadSheet.drawFrame(g,1,viewWidth/2+48+24,13,Graphics.TOP|Graphics.LEFT);
            break;
            case 3:
                  enemyHeadSheet.drawFrame(g,2,viewWidth/2+48+24,13,Graphics.TOP|Graphics.LEFT);
            break;
            default:
            break;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(viewWidth/2+24+3,20,44,3);
        // The yellow width is the hit enemy's remaining hp in pixels. hitKind -1 hides it.
        if(hitKind!=-1){
            g.setColor(0xfcff00);
            g.fillRect(viewWidth/2+24+3,20,hitValue,3);
        }
        g.drawImage(angerBar,8,viewHeight-22,Graphics.TOP|Graphics.LEFT);
        // At full anger the three-frame glow plays above the bar at 150 ms a frame.
        if(angerLevel>=33){
              angerSheet.drawFrame(g,angerFrame,0,viewHeight-40,Graphics.TOP|Graphics.LEFT);
              if(System.currentTimeMillis()-angerAnimTime>=150l){
               angerFrame=angerFrame>=2?0:angerFrame+1;
               angerAnimTime=System.currentTimeMillis();
              }
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(34,viewHeight-16,33,3);
        g.setColor(0xfe9b00);
        // The anger fill grows leftwards from x 67 over a black 33 px track. At angerLevel 10 it
        // spans x 57..66, and at 33 it fills the whole track from x 34.
        g.fillRect(67-angerLevel,viewHeight-16,angerLevel,3);
    }
    private void updatePlayerAction(){
    	// Advances the player's move by at most one step per tick, once per 150 ms (100 ms for the
    	// dash). While idle, a combo buffer older than 1000 ms is cleared together with
    	// lastOutcome.
    	if(System.currentTimeMillis()-comboTime>1000l && actionState==0)
        {

           comboKey3=0;
           comboKey2=0;
           comboKey1=0;
           lastOutcome=-1;
        }
        // Back at the standing pose, the player can be hit again.
        if(poseIndex==0)
          recovering=false;
        // Kick 1 plays poses 5, 6 and 7 at 150 ms each, about 450 ms, then returns to idle with
        // input back.
        if (actionState == 1) {
            canAct=false;
            if (System.currentTimeMillis() - actionTime >= 150L) {
                actionTime = System.currentTimeMillis();
                if (poseIndex == 5)
                    poseIndex = 6;
                else if (poseIndex == 6){
                    poseIndex = 7;
                }
                else if (poseIndex == 7) {
                    poseIndex = 0;
                    actionState = 0;
                    canAct=true;
                }
            }
       } else if (actionState == 2) {
             canAct=false;
            if (System.currentTimeMillis() - actionTime >= 150L){
                actionTime = System.currentTimeMillis();
                if (poseIndex == 8)
                    poseIndex = 9;
                else if (poseIndex == 9) {
                    poseIndex = 0;
                    actionState = 0;
                    canAct=true;
                }
            }
       } else if (actionState == 3) {

            if (System.currentTimeMillis() - actionTime >= 100L) {
                  actionTime = System.currentTimeMillis();
                 if (poseIndex == 15) {
                     poseIndex = 16;
                     actionStep=0;
                    showEffect=true;
                    effectIndex=0;
                 }
                else if (poseIndex == 16) {
                    actionStep++;
                    playerX+=facingDir*scrollStep;
                    scrollPending=true;
                    if(actionStep==3)
                      lastOutcome=0;
                    if(actionStep>=4){
                      actionState=0;
                      showEffect=false;
                      effectIndex=-1;
                      poseIndex=0;
                       canAct=true;
                    }
                }
            }
       } else if (actionState == 4) {
           if (System.currentTimeMillis() - actionTime >= 150L){
                actionTime = System.currentTimeMillis();
                if (poseIndex == 12) {
                     poseIndex = 13;
                     groundY=playerY;
                     actionStep=0;
                     showEffect=true;
                     effectIndex=1;
                }
                else if (poseIndex == 13) {
                    playerX+=facingDir*scrollStep;
                    scrollPending=true;
                    actionStep++;
                    playerY=playerY-12/actionStep;
                    if(actionStep==3){
                         poseIndex=14;
                         showEffect=false;
                         effectIndex=-1;
                    }
               }
                else if (poseIndex == 14) {
                    playerX+=facingDir*scrollStep;
                    scrollPending=true;
                    playerY=playerY+12/actionStep;
                    actionStep--;
                    if (actionStep == 0 || playerY >= groundY) {
                         playerY =groundY;
                         lastOutcome=1;
                         actionState = 0;
                         poseIndex = 0;
                         canAct=true;
                      }
               }
           }
       } else if (actionState == 5) {
           if (System.currentTimeMillis() - actionTime >= 150L) {
                 actionTime = System.currentTimeMillis();
                 showEffect=true;
                 poseIndex=(poseIndex==17?18:17);
                if(poseIndex==17)
                  effectIndex=2;
                else if(poseIndex==18)
                  effectIndex=3;
                playerX+=facingDir*scrollStep;
                actionStep++;
                scrollPending=true;
                if(actionStep<=3){
                    playerY=playerY-12/actionStep;
                }
                else if (actionStep<=8){
                   playerY=playerY+12/(10-actionStep);
                   if(actionStep==7)
                    lastOutcome=2;
                   if(playerY>=groundY || actionStep==8)
                   {
                       playerY=groundY;
                       actionState=0;
                       poseIndex=0;
                       canAct=true;
                       showEffect=false;
                       effectIndex=-1;
                    }
                }
           }
       } else if (actionState == 6) {
           if (System.currentTimeMillis() - actionTime >= 150L) {
                 actionTime = System.currentTimeMillis();
                 if (poseIndex == 10) {
                     poseIndex = 11;
                     actionStep=0;
                     spawnSprite(projectiles,playerX+22*facingDir-scrollX,
                                           playerY-10,playerAnchor,facingFlip,
                                           -1,6,-1,-1,-1);
                 }
                 else if (poseIndex == 11) {
                          actionStep++;
                          // lastOutcome 0..3 marks a combo finish, and hit enemies then go into
                          // their knockback (command 7) instead of a short stun.
                          if(actionStep>=6)
                          {
                             actionState=0;
                             lastOutcome=3;
                             poseIndex=0;
                             canAct=true;
                          }
                  }
           }
      } else if (actionState == 7) {
             if (System.currentTimeMillis() - actionTime >= 150L) {
                  actionTime = System.currentTimeMillis();
                  canAct=true;
                  recovering=false;
                  poseIndex=0;
                  actionState=0;
             }
      } else if (actionState == 8) {
                 if (System.currentTimeMillis() - actionTime >= 150L) {
                      actionTime = System.currentTimeMillis();
                      actionStep++;
                      if (actionStep <= 2) {
                          playerY -= 6;
                          playerX+=10*(-facingDir);
                     } else if (actionStep <= 4) {
                          playerY += 6;
                          poseIndex=20;
                          playerX+=8*(-facingDir);
                     }
                      // While the slide lasts and no wave or auto-scroll is on, sliding past the
                      // margin scrolls the world 8 px instead, as far as scrollX allows.
                      if(actionStep<=4 && !waveActive && !autoScroll){
                           if(facingDir==-1 && playerX>viewWidth-54 && scrollX!=-scrollLimit){
                               playerX=viewWidth-54;
                               scrollX-=8;
                                if(scrollX<=-scrollLimit){
                                  scrollX=-scrollLimit;
                                }
                           }
                           else
                           if(facingDir==1 && playerX<54 && scrollX!=0){
                               playerX=54;
                               scrollX+=8;
                               if(scrollX>=0)
                                  scrollX=0;
                           }
                      }
                      if(playerX>=viewWidth)
                          playerX=viewWidth;
                      else if(playerX<=0)
                          playerX=0;
                      if (playerY >= groundY){
                           playerY = groundY;
                           poseIndex=21;
                      }
                      if (actionStep >= 16) {
                           actionState = 0;
                           recovering=false;
                           poseIndex=0;
                           actionStep=0;
                           canAct=true;
                      }
                 }
          } else if (actionState==9 && System.currentTimeMillis() - actionTime >= 150L) {
                       actionTime = System.currentTimeMillis();
                       poseIndex = 21;
                       ticks++;
                       canAct=false;
          }
    }
    private void loadDogImages(){
        try
        {
          dogFrames=new Image[10];
          dogFrames[0]=Image.createImage("/res/dogface1.png");
          dogFrames[1]=Image.createImage("/res/dogface2.png");
          dogFrames[2]=Image.createImage("/res/dogface3.png");
          dogFrames[3]=Image.createImage("/res/dogface4.png");
          dogFrames[4]=Image.createImage("/res/dogface5.png");
          dogFrames[5]=Image.createImage("/res/dogface6.png");
          dogFrames[6]=Image.createImage("/res/dogface7.png");
          dogFrames[7]=Image.createImage("/res/dogface8.png");
          dogFrames[8]=Image.createImage("/res/dogface9.png");
          dogFrames[9]=Image.createImage("/res/dogface10.png");
        }catch(Exception e){}
    }
   /**
    * Three frames per arm column: column c uses armFrames[3c..3c+2], so the spawn column 0..2
    * picks the set.
    */
   private void loadArmImages(){
        try{
              armFrames=new Image[9];
              armFrames[0]=Image.createImage("/res/enemyonearm1.png");
              armFrames[1]=Image.createImage("/res/enemyonearm2.png");
              armFrames[2]=Image.createImage("/res/enemyonearm3.png");
              armFrames[3]=Image.createImage("/res/enemyonearm4.png");
              armFrames[4]=Image.createImage("/res/enemyonearm5.png");
              armFrames[5]=Image.createImage("/res/enemyonearm6.png");
              armFrames[6]=Image.createImage("/res/enemyonearm7.png");
              armFrames[7]=Image.createImage("/res/enemyonearm8.png");
              armFrames[8]=Image.createImage("/res/enemyonearm9.png");
        }catch(Exception e){}
    }

    /**
     * AI steps for dog sprites (kind 0), once per 150 ms or more. Fields as used here: x is the
     * world x, y the feet y, laneY the saved lane y, part the phase within the command, steps a
     * counter, facing ±1, and hp the hit points. Setting needsCommand asks decideAi for the next
     * command.
     */
    private void updateDog(GameState sp){

        // A call made at least 150 ms after the last step takes one step. paint calls this every
        // frame, so the other calls do nothing.
        if(System.currentTimeMillis()-sp.stepTime>=150l)
        {
           sp.stepTime=System.currentTimeMillis();
           // A frozen sprite skips its step.
           if(!sp.frozen){
            switch(sp.command)
            {
               // Idle resets the motion and asks decideAi for a new command on the next update.
               case -1:
                  sp.frame=0;
                  sp.dx=0;
                  sp.dy=0;
                  sp.needsCommand=true;
               break;
                // Walk: moves dx px across and dy px along the lane, clamped to the
                // player's lane range 128..178. The AI is asked again after a full four-frame
                // cycle.
                case 0:
                   sp.noise=false;
                   sp.x+=sp.dx;
                   sp.y+=sp.dy;
                   if(sp.y>=viewHeight-30)
                      sp.y=viewHeight-30;
                   else if(sp.y<=viewHeight-80)
                      sp.y=viewHeight-80;
                   if(sp.part==0){
                     sp.frame=0;
                     sp.part=1;
                   }
                   else
                    sp.frame=sp.frame>=3?0:sp.frame+1;
                   if(sp.frame==3){
                      sp.needsCommand=true;
                      sp.part=0;
                   }
                   sp.laneY=sp.y;

                 break;
                // Attack: frames 4, 5, 6, then idle. attack keeps the command, and checkHits
                // deals damage while frame is 6.
                case 1:
                   if(sp.part==0){
                     sp.frame=4;
                     sp.part=1;
                     sp.attack=sp.command;
                   }
                   else if(sp.part==1){
                      sp.frame=5;
                      sp.part=2;
                  }
                  else if(sp.part==2){
                      sp.frame=6;
                      sp.part=0;
                      sp.command=-1;
                   }
                 break;
                   case 2:
                   // Lunge: the same wind-up as command 1, then frame 6 is held for three steps
                   // while the dog slides 6 px a step, 18 px forward, before it asks for a new
                   // command.
                   if(sp.part==0){
                     sp.part=1;
                     sp.frame=4;
                     sp.attack=sp.command;
                   }
                   else if(sp.part==1){
                      sp.part=2;
                      sp.frame=5;
                  }
                  else if(sp.part==2){
                      sp.part=3;
                      sp.frame=6;
                      sp.steps=0;
                   }
                   else if(sp.part==3){
                      sp.steps++;
                      sp.x+=6*sp.facing;
                      if(sp.steps==3){
                         sp.steps=0;
                         sp.part=0;
                         sp.command=-1;
                         sp.needsCommand=true;
                      }
                  }
                 break;
                // stunned after a hit
                case 6:
                 // Shows the stun frame for one step and drives the HUD. Hits from the dash or the
                 // jump kick (poses 16..18) carry the dog forward with the player.
                 hitKind=0;
                 hitValue=sp.hp;
                 sp.frame=7;
                 sp.part=0;
                 sp.y=sp.laneY;
                 if(poseIndex==16 || poseIndex==17||poseIndex==18)
                      sp.x+=facingDir*scrollStep;
                 if(lastOutcome>=0 && lastOutcome<=3)
                       sp.command=7;
                 else
                       {sp.command=-1;sp.steps=0;sp.part=0;}
                 // At zero hp the sprite is defeated and goes straight to the lying phase of
                 // the knockback.
                 if(sp.hp<=0){
                       sp.defeated=true;
                       sp.command=7;
                       sp.part=1;
                       sp.steps=0;
                  }
                 break;
                // knocked back
                case 7:
                hitKind=0;
                hitValue=sp.hp;
                // Knockback: each step starts again from laneY, so a dog rises 6 px on steps 1 and
                // 2 and lands on step 3. It slides 8 px back per step, 24 px in all.
                if(sp.part==0){
                     sp.frame=8;
                     sp.y=sp.laneY;
                     if(sp.steps==0)
                     sp.laneY=sp.y;
                     sp.steps++;
                     sp.x+=-sp.facing*8;
                     if(sp.steps<=2)
                          sp.y-=6;
                     else{
                       sp.y+=6;
                       if(sp.y>=sp.laneY){
                         sp.y=sp.laneY;
                         sp.part=1;
                         sp.steps=0;
                       }
                     }
                 }
                 else if(sp.part==1)
                 {
                  // Lying on frame 9: a live enemy gets up after 10 steps. A defeated one
                  // never gets up.
                  if(sp.hp<=0 )
                      sp.defeated=true;
                  else sp.steps++;
                  sp.frame=9;

                  if(sp.steps==10){
                     sp.part=0;
                     sp.steps=0;
                     sp.command=-1;
                   }
                  }
                 // A defeated dog counts frameCounter up on every step. drawSprites hides it on
                 // odd counts and removes it at 8, after about 1.2 s of blinking.
                 if(sp.defeated){
                     sp.frameCounter++;
                     hitKind=-1;
                 }

                  break;
                default:
                  break;
            }
        }
      }
   }

    private void loadBrotherImages(){
        try{
            brotherFrames=new Image[8];
            brotherFrames[0]=Image.createImage("/res/brother1.png");
            brotherFrames[1]=Image.createImage("/res/brother2.png");
            brotherFrames[2]=Image.createImage("/res/brother3.png");
            brotherFrames[3]=Image.createImage("/res/brother4.png");
            brotherFrames[4]=Image.createImage("/res/brother5.png");
            brotherFrames[5]=Image.createImage("/res/brother6.png");
            brotherFrames[6]=Image.createImage("/res/brother7.png");
            brotherFrames[7]=Image.createImage("/res/brother8.png");
        }catch(Exception e){}
    }

    /**
     * Same command scheme as updateDog for kind 1. It has a two-frame walk, and command 3
     * is a jump attack.
     */
    private void updateBrother(GameState sp){
        if(System.currentTimeMillis()-sp.stepTime>=150l)
        {
            sp.stepTime=System.currentTimeMillis();
            if(!sp.frozen){
                switch(sp.command)
                {
                    case -1:
                        sp.frame=0;
                        sp.part=0;
                        sp.dx=0;
                        sp.dy=0;
                        sp.needsCommand=true;
                        sp.steps=0;
                        break;
                    case 0:
                        sp.noise=false;
                        sp.x+=sp.dx;
                        sp.y+=sp.dy;
                        if(sp.y>=viewHeight-30)
                            sp.y=viewHeight-30;
                        else if(sp.y<=viewHeight-80)
                            sp.y=viewHeight-80;
                        // Two-frame walk: it asks for a new command each time frame 1 is reached,
                        // every second step.
                        if(sp.part==0){
                            sp.frame=0;
                            sp.part=1;
                        }
                        else
                            sp.frame=sp.frame==0?1:0;
                        sp.laneY=sp.y;
                        if(sp.frame==1){
                            sp.needsCommand=true;
                            sp.part=0;
                        }
                        break;
                    // Punch: frame 2, then frame 3. attack is set on frame 3, which is the frame
                    // checkHits tests.
                    case 1:
                        if(sp.part==0){
                            sp.frame=2;
                            sp.part=1;
                            break;
                        }
                        if(sp.part==1){
                            sp.frame=3;
                            sp.part=0;
                            sp.attack=sp.command;
                            sp.command=-1;
                            sp.needsCommand=true;
                        }
                        break;
                    // Lunge: frame 3 twice while moving 6 px a step, 12 px forward.
                    case 2:
                        if(sp.part==0){
                            sp.frame=2;
                            sp.part=1;
                            sp.steps=0;
                            break;
                        }
                        if(sp.part==1){
                            sp.frame=3;
                            sp.steps++;
                            sp.x+=sp.facing*6;
                            sp.attack=sp.command;
                            if(sp.steps==2){
                                sp.part=0;
                                sp.command=-1;
                                sp.needsCommand=true;
                            }
                        }
                        break;
                    // Jump: part 0 rises 6 px and moves 6 px for three steps, and part 1 rises 6
                    // more, 24 px up in all. Part 2 falls 6 px a step on frame 4 and lands after
                    // four steps. The whole jump covers 18 + 5 + 20 = 43 px forward.
                    case 3:
                        if(sp.part==0){
                            sp.attack=sp.command;
                            sp.frame=5;
                            sp.x+=sp.facing*6;
                            if(sp.steps==0)
                                sp.laneY=sp.y;
                            sp.y-=6;
                            sp.steps++;
                            if(sp.steps==3){
                                sp.steps=0;
                                sp.part=1;
                            }
                            break;
                        }
                        if(sp.part==1){
                            sp.frame=5;
                            sp.y-=6;
                            sp.x+=sp.facing*5;
                            sp.steps=0;
                            sp.part=2;
                            break;
                        }
                        if(sp.part==2){
                            sp.frame=4;
                            sp.steps++;
                            sp.y+=6;
                            sp.x+=sp.facing*5;
                            if(sp.steps!=4 && sp.y<sp.laneY)
                                break;
                            sp.steps=0;
                            sp.part=0;
                            sp.y=sp.laneY;
                            sp.command=-1;
                            sp.needsCommand=true;
                        }
                        break;
                    case 6:
                        hitKind=1;
                        hitValue=sp.hp;
                        sp.frame=6;
                        sp.part=0;
                        if(poseIndex==16 || poseIndex==17 || poseIndex==18)
                            sp.x+=facingDir*scrollStep;
                        if(lastOutcome>=0 && lastOutcome<=3)
                            sp.command=7;
                        else
                            {sp.command=-1;sp.part=0;sp.steps=0;}
                        if(sp.hp<=0){
                            sp.defeated=true;
                            sp.command=7;
                            sp.part=1;
                            sp.steps=0;
                        }
                        break;
                    case 7:
                        hitKind=1;
                        hitValue=sp.hp;
                        // This knockback does not reset y to laneY each step. The enemy moves 6 px
                        // up on steps 1 and 2, then down until it reaches its lane on step 4,
                        // sliding 8 px back each step, 32 px in all.
                        if(sp.part==0){
                            sp.frame=6;
                            if(sp.steps==0)
                                sp.laneY=sp.y;
                            sp.steps++;
                            sp.x+=-sp.facing*8;
                            if(sp.steps<=2)
                                sp.y-=6;
                            else{
                                sp.y+=6;
                                if(sp.y>=sp.laneY){
                                    sp.y=sp.laneY;
                                    sp.part=1;
                                    sp.steps=0;
                                }
                            }
                        }
                        else if(sp.part==1){
                            if(sp.hp<=0)
                                sp.defeated=true;
                            else sp.steps++;
                            sp.frame=7;
                            if(sp.steps==10){
                                sp.part=0;
                                sp.steps=0;
                                sp.command=-1;
                            }
                        }
                        if(sp.defeated){
                            sp.frameCounter++;
                            hitKind=-1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Index 0 is the drumstick pickup and index 1 the thrown arm, as drawSprites and drawShots use
     * them.
     */
    private void loadGirlImages(){
        try{
            girlFrames=new Image[7];
            girlFrames[0]=Image.createImage("/res/girl1.png");
            girlFrames[1]=Image.createImage("/res/girl2.png");
            girlFrames[2]=Image.createImage("/res/girl3.png");
            girlFrames[3]=Image.createImage("/res/girl4.png");
            girlFrames[4]=Image.createImage("/res/girl5.png");
            girlFrames[5]=Image.createImage("/res/girl6.png");
            girlFrames[6]=Image.createImage("/res/girl7.png");
            girlItems=new Image[2];
            girlItems[0]=Image.createImage("/res/drumstick.png");
            girlItems[1]=Image.createImage("/res/girlarm.png");
        }catch(Exception e){}
    }

    /**
     * Kind-2 sprite: walks left 6 px per step for 4 steps and throws three girlArm items (kind
     * 8), each 6 px higher. Then it walks left until drawSprites removes it at the left edge,
     * which lowers countGirl.
     */
    private void updateGirlShot(GameState sp){
        if(System.currentTimeMillis()-sp.stepTime>=150l)
        {
            sp.stepTime=System.currentTimeMillis();
            // The walk-in takes four steps of 6 px to the left, 24 px, on walk frames 0..3 before
            // the throw.
            if(sp.part==0){
                sp.frame=sp.frame>=3?0:sp.frame+1;
                sp.x-=6;
                sp.steps++;
                if(sp.steps==4){
                    sp.frame=4;
                    sp.part=1;
                    sp.steps=0;
                }
            }
            else if(sp.part==1){
                // Throw: frames 5 and 6 alternate, and each frame 6 throws one arm, each one 6 px
                // higher than the last.
                sp.frame=sp.frame!=5?5:6;
                if(sp.frame==6){
                    // The arm starts 35 px ahead at y - 23 - 6k for throws k = 0, 1 and 2.
                    // checkHits tests arm.y + 29 against groundY within 5 px, which gives girl y +
                    // 6, y and y - 6. The girl spawns at playerY, so only the second throw lines
                    // up exactly with her lane.
                    spawnSprite(sprites,sp.x-35,sp.y-23-sp.steps*6,40,DirectGraphics.FLIP_HORIZONTAL,0,8,-1,-1,-1);
                    sp.steps++;
                }
                if(sp.steps==3){
                    sp.part=2;
                    sp.steps=0;
                }
            }
            else if(sp.part==2){
                // On the sixth walking step a drumstick pickup (kind 9) is dropped, but only when
                // no more girls are due in this step.
                if(sp.steps==6 && remainGirl==0)
                    spawnSprite(sprites,sp.x,sp.y,33,0,0,9,-1,-1,-1);
                sp.steps++;
                sp.frame=sp.frame>=3?0:sp.frame+1;
                sp.x-=6;
            }
        }
    }

    private void loadBossImages(){
        try{
            bossFrames=new Image[14];
            bossFrames[0]=Image.createImage("/res/boss1.png");
            bossFrames[2]=Image.createImage("/res/boss3.png");
            bossFrames[3]=Image.createImage("/res/boss4.png");
            bossFrames[4]=Image.createImage("/res/boss5.png");
            bossFrames[5]=Image.createImage("/res/boss6.png");
            bossFrames[6]=Image.createImage("/res/boss7.png");
            bossFrames[7]=Image.createImage("/res/boss8.png");
            bossFrames[8]=Image.createImage("/res/boss9.png");
            bossFrames[9]=Image.createImage("/res/boss10.png");
            bossFrames[10]=Image.createImage("/res/boss11.png");
            bossFrames[11]=Image.createImage("/res/boss12.png");
            bossFrames[12]=Image.createImage("/res/boss13.png");
            bossFrames[13]=Image.createImage("/res/boss14.png");
            bossEffectFrames=new Image[4];
            bossEffectFrames[0]=Image.createImage("/res/bosseffone1.png");
            bossEffectFrames[1]=Image.createImage("/res/bosseffone2.png");
            bossEffectFrames[2]=Image.createImage("/res/bosseffone3.png");
            bossEffectSheet=SpriteSheet.create(Image.createImage("/res/bosseff2.png"),0,0,126,54,63,54);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Boss steps (kind 3), using the same command scheme as updateDog, plus command 3
     * (attackSequence), command 4 (specialSequence) and command 5 (wave).
     */
    private void updateBossActor(GameState sp){
        if(System.currentTimeMillis()-sp.stepTime>=150l)
        {
            sp.stepTime=System.currentTimeMillis();
            if(!sp.frozen){
                switch(sp.command)
                {
                    case -1:
                        sp.frame=0;
                        sp.part=0;
                        sp.dx=0;
                        sp.dy=0;
                        sp.needsCommand=true;
                        // waveSent clears only when no wave is alive, so a new wave cannot start
                        // while one is still on screen.
                        if(effects.size()==0)
                            sp.waveSent=false;
                        break;
                    // Walk: a single step of dx and dy, then straight back to idle, so the boss
                    // asks for a command after every move.
                    case 0:
                        sp.noise=false;
                        sp.x+=sp.dx;
                        sp.y+=sp.dy;
                        if(sp.y>=viewHeight-30)
                            sp.y=viewHeight-30;
                        else if(sp.y<=viewHeight-80)
                            sp.y=viewHeight-80;
                        if(sp.facing*sp.dx>0)
                            sp.frame=0;
                        else if(sp.facing*sp.dx<0)
                            sp.frame=0;
                        else if(sp.dx==0)
                            sp.frame=0;
                        sp.laneY=sp.y;
                        sp.command=-1;
                        break;
                    // Blow: frame 3, then frame 11, which checkHits tests with attack 1.
                    case 1:
                        if(sp.part==0){
                            sp.frame=3;
                            sp.part=1;
                            break;
                        }
                        if(sp.part==1){
                            sp.frame=11;
                            sp.part=0;
                            sp.attack=sp.command;
                            sp.command=-1;
                        }
                        break;
                    // Lunge: frame 3, then frame 11 for three steps of 6 px.
                    case 2:
                        if(sp.part==0){
                            sp.frame=3;
                            sp.steps=0;
                            sp.part=1;
                            break;
                        }
                        if(sp.part==1){
                            sp.frame=11;
                            sp.steps++;
                            sp.x+=sp.facing*6;
                            sp.attack=sp.command;
                            if(sp.steps==3){
                                sp.part=0;
                                sp.command=-1;
                            }
                        }
                        break;
                    case 3:
                        // Plays attackSequence one digit per step, moving 3 px forward each step.
                        // attack 3 makes checkHits test frames 5..8. Row 6 lifts the boss 6 px, and
                        // the lane is restored at the end.
                        sp.frame=Integer.parseInt(attackSequence.substring(sp.part,sp.part+1))+1;
                        sp.x+=sp.facing*3;
                        sp.attack=sp.command;
                        sp.part++;
                        if(sp.part==1)
                            sp.laneY=sp.y;
                        if(sp.frame==6)
                            sp.y-=6;
                        if(sp.part>=attackSequence.length()-1){
                            sp.part=0;
                            sp.y=sp.laneY;
                            sp.command=-1;
                            sp.steps=0;
                        }
                        break;
                    case 4:
                        // Special: attack 4 makes checkHits hurt the player while part is 9..16,
                        // and drawSprites shows the effect frames over the same range.
                        sp.frame=Integer.parseInt(specialSequence.substring(sp.part,sp.part+1))+1;
                        sp.part++;
                        sp.attack=sp.command;
                        if(sp.part>=specialSequence.length()-1){
                            sp.part=0;
                            sp.command=-1;
                        }
                        break;
                    case 5:
                        // Wave: frame 12, then one kind-7 effect 20 px ahead, facing like the
                        // boss. waveStep and waveOriginX mirror this step for drawShots. It ends
                        // after 7 steps.
                        if(!sp.waveSent){
                            if(sp.part==0){
                                sp.frame=12;
                                sp.part=1;
                                sp.steps=0;
                                break;
                            }
                            if(sp.part==1){
                                if(sp.steps==0){
                                    waveFired=true;
                                    spawnSprite(effects,sp.x+sp.facing*20,sp.y-10,sp.anchor,sp.flip,-1,7,-1,-1,-1);
                                }
                                sp.steps++;
                                waveStep=sp.steps;
                                waveOriginX=sp.x;
                                if(sp.steps==7){
                                    sp.steps=0;
                                    sp.part=0;
                                    sp.command=-1;
                                    sp.waveSent=true;
                                }
                            }
                            break;
                        }
                        // While a wave is still alive, the command is dropped at once and the boss
                        // goes back to idle.
                        sp.command=-1;
                        sp.frame=0;
                        break;
                    case 6:
                        hitKind=3;
                        hitValue=sp.hp;
                        // Stun frame 13, with the boss snapped back to its lane.
                        sp.frame=13;
                        sp.part=0;
                        sp.y=sp.laneY;
                        if(poseIndex==16 || poseIndex==17 || poseIndex==18)
                            sp.x+=facingDir*scrollStep;
                        if(lastOutcome>=0 && lastOutcome<=3)
                            sp.command=7;
                        else
                            {sp.command=-1;sp.part=0;sp.steps=0;}
                        if(sp.hp<=0){
                            sp.defeated=true;
                            sp.command=7;
                            sp.part=1;
                            sp.steps=0;
                        }
                        break;
                    case 7:
                        hitKind=3;
                        hitValue=sp.hp;
                        if(sp.part==0){
                            // Frame 2 for the slide. As with the dog, each step restarts from
                            // laneY, so the boss lands on step 3 after 24 px.
                            sp.frame=2;
                            sp.y=sp.laneY;
                            if(sp.steps==0)
                                sp.laneY=sp.y;
                            sp.steps++;
                            sp.x+=-sp.facing*8;
                            if(sp.steps<=2)
                                sp.y-=6;
                            else{
                                sp.y+=6;
                                if(sp.y>=sp.laneY){
                                    sp.y=sp.laneY;
                                    sp.part=1;
                                    sp.steps=0;
                                }
                            }
                        }
                        else if(sp.part==1){
                            if(sp.hp<=0)
                                sp.defeated=true;
                            else sp.steps++;
                            sp.frame=13;
                            if(sp.steps==10){
                                sp.part=0;
                                sp.steps=0;
                                sp.command=-1;
                            }
                        }
                        if(sp.defeated){
                            sp.frameCounter++;
                            hitKind=-1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws the sprites in the sorted order. It also runs the player-attack collisions and removes
     * dead or off-screen sprites while drawing. Kinds: 0 dogFrames, 1 brotherFrames, 2
     * girlFrames, 3 bossFrames, 5 the player, 8 a thrown arm, 9 a drumstick.
     */
    private void drawSprites(Graphics g,DirectGraphics dg)
    {
        // Nudges overlapping enemies before the draw.
        avoidOverlap(sprites);
        for(int i=0;i<sprites.size();i++)
        {
            GameState sp=(GameState)sprites.elementAt(i);
            // Player attacks are tested here, once per sprite per frame, before the sprite is
            // drawn.
            checkCollisions(sp);
            if(sp.kind==0)
            {
                // Drawn only on even frameCounter values, so a defeated enemy blinks while the
                // count runs up to 8.
                if(sp.frameCounter%2==0)
                    dg.drawImage(dogFrames[sp.frame],sp.x+scrollX,sp.y,sp.anchor,sp.flip);
                // Arm overlay for the dog. Frames 0 and 2 show arm frame 0 of its column and
                // frames 1 and 3 show arm frame 1, both 21 px ahead; the attack frames follow
                // below.
                if(sp.frame!=0 && sp.frame!=2){
                    if(sp.frame==1 || sp.frame==3)
                        dg.drawImage(armFrames[1+sp.column*3],sp.x+scrollX+21*sp.facing,sp.y-17,sp.anchor,sp.flip);
                }
                else
                    dg.drawImage(armFrames[0+sp.column*3],sp.x+scrollX+21*sp.facing,sp.y-17,sp.anchor,sp.flip);
                // Manipulation values for the arm. Facing right (facing 1) gives ROTATE_90 for
                // frame 5 and ROTATE_270 for frame 6. Facing left gives 270 and 90, each with
                // FLIP_VERTICAL (16384), since (1 - -1)/2 = 1.
                if(sp.frame==4)
                    dg.drawImage(armFrames[2+sp.column*3],sp.x+scrollX-10*sp.facing,sp.y-19,sp.anchor,sp.flip);
                else if(sp.frame==5)
                    dg.drawImage(armFrames[0+sp.column*3],sp.x+scrollX+2*sp.facing,sp.y-29,sp.anchor,
                            90+(1-sp.facing)*90 | DirectGraphics.FLIP_VERTICAL*((1-sp.facing)/2));
                else if(sp.frame==6)
                    dg.drawImage(armFrames[0+sp.column*3],sp.x+scrollX+27*sp.facing,sp.y-9,sp.anchor,
                            270-(1-sp.facing)*90 | DirectGraphics.FLIP_VERTICAL*((1-sp.facing)/2));
                // At 8 the sprite leaves the list and its column's alive count drops, which lets
                // checkStageProgress spawn the next one.
                if(sp.frameCounter>=8){
                    sprites.removeElement(sp);
                    if(sp.column==0)
                        countDog0--;
                    else if(sp.column==1)
                        countDog1--;
                    else if(sp.column==2)
                        countDog2--;
                }
            }
            else if(sp.kind==1)
            {
                if(sp.frameCounter%2==0)
                    dg.drawImage(brotherFrames[sp.frame],sp.x+scrollX,sp.y,sp.anchor,sp.flip);
                if(sp.frameCounter>=8){
                    sprites.removeElement(sp);
                    countBrother--;
                }
            }
            else if(sp.kind==2)
            {
                dg.drawImage(girlFrames[sp.frame],sp.x+scrollX,sp.y,sp.anchor,sp.flip);
                if(sp.x+scrollX<0){
                    sprites.removeElement(sp);
                    countGirl--;
                }
            }
            else if(sp.kind==3)
            {
                if(sp.frameCounter%2==0)
                    dg.drawImage(bossFrames[sp.frame],sp.x+scrollX,sp.y,sp.anchor,sp.flip);
                // Boss glow: sheet frame 1 on parts 9 and 11..16, and frame 0 on parts 10, 11 and
                // 13, placed at the boss's leading half. Only command 4 drives part that high.
                if(sp.part==9 || sp.part==11 || sp.part>=12 && sp.part<=16)
                    bossEffectSheet.drawFrameTransformed(dg,g,1,sp.x+scrollX+bossFrames[sp.frame].getWidth()/2*sp.facing-32,
                            sp.y+2-54,Graphics.TOP|Graphics.LEFT,sp.flip);
                if(sp.part==10 || sp.part==11 || sp.part==13)
                    bossEffectSheet.drawFrameTransformed(dg,g,0,sp.x+scrollX+bossFrames[sp.frame].getWidth()/2*sp.facing-32,
                            sp.y+2-54,Graphics.TOP|Graphics.LEFT,sp.flip);
                g.setClip(0,0,viewWidth,viewHeight);
                // Boss waves are drawn from here, so they appear only while a boss is in the list.
                drawShots(dg,effects);
                if(sp.frameCounter>=8){
                    sprites.removeElement(sp);
                    countBoss--;
                }
            }
            else if(sp.kind==5)
            {
                // the player blinks while knocked down
                if(ticks%2==0)
                    drawPlayer(g,dg);
                drawShots(dg,projectiles);
                // On the eighth knockout tick, input stops and the closing bars start. resultKind
                // -1 makes the result screen show the loss.
                if(ticks==8){
                    canAct=false;
                    screenState=2;
                    inBattle=false;
                    resultKind=-1;
                }
            }
            else if(sp.kind==8)
            {
                // Thrown arm: moves 12 px left every 100 ms whatever its flip, and is removed once
                // it is past the left edge.
                if(System.currentTimeMillis()-sp.stepTime>=100l){
                    sp.x-=12;
                    sp.stepTime=System.currentTimeMillis();
                }
                dg.drawImage(girlItems[1],sp.x+scrollX,sp.y,sp.anchor,0);
                if(sp.x+scrollX<0)
                    sprites.removeElement(sp);
            }
            else if(sp.kind==9)
            {
                // Drumstick pickups stay where they are; checkHits collects them.
                dg.drawImage(girlItems[0],sp.x+scrollX,sp.y,sp.anchor,0);
                if(sp.x+scrollX<0){
                    sprites.removeElement(sp);
                    System.out.println("One-------------------");
                }
            }
        }
    }

    /**
     * Draws and moves shots: kind 6 the player projectile, 7 the boss wave, 8 a thrown arm, 9 a
     * drumstick. Any shot that passes the screen edge in its direction of travel is removed.
     */
    private void drawShots(DirectGraphics dg,Vector list)
    {
        for(int i=0;i<list.size();i++)
        {
            GameState sp=(GameState)list.elementAt(i);
            if(sp.kind==6)
            {
                // The shot holds at its spawn point through actionStep 0..2, then moves 12 px per
                // 150 ms. The flash frames are drawn at the player on each pass, chosen the same
                // way as in drawPlayer.
                if(actionStep!=0 && actionStep!=1 && actionStep!=2 && System.currentTimeMillis()-sp.stepTime>=150l){
                    sp.x+=sp.facing*12;
                    sp.stepTime=System.currentTimeMillis();
                }
                dg.drawImage(effectFrames[4],sp.x+scrollX,sp.y,sp.anchor,sp.flip);
                if(actionStep==2 || actionStep==6)
                    dg.drawImage(effectFrames[6],playerX+29*facingDir,playerY-9,playerAnchor,facingFlip);
                else if(actionStep<=5)
                    dg.drawImage(effectFrames[5],playerX+28*facingDir,playerY-8,playerAnchor,facingFlip);
            }
            else if(sp.kind==7)
            {
                // The wave stays hidden until waveStep passes 2, then moves 12 px per 150 ms. Its
                // muzzle frames show frame 1 40 px ahead of the caster for steps 2..5 and frame 2
                // 50 px ahead on step 6.
                if(waveStep!=0 && waveStep!=1 && waveStep!=2){
                    if(System.currentTimeMillis()-sp.stepTime>=150l){
                        sp.x+=sp.facing*12;
                        sp.stepTime=System.currentTimeMillis();
                    }
                    dg.drawImage(bossEffectFrames[0],sp.x+scrollX,sp.y,sp.anchor,sp.flip);
                }
                if(waveStep>=2 && waveStep<=5)
                    dg.drawImage(bossEffectFrames[1],waveOriginX+scrollX+sp.facing*40,sp.y-3,sp.anchor,sp.flip);
                else if(waveStep==3 || waveStep==6)
                    dg.drawImage(bossEffectFrames[2],waveOriginX+scrollX+sp.facing*50,sp.y-3,sp.anchor,sp.flip);
            }
            else if(sp.kind==8)
            {
                if(System.currentTimeMillis()-sp.stepTime>=100l){
                    sp.x-=12;
                    sp.stepTime=System.currentTimeMillis();
                }
                dg.drawImage(girlItems[1],sp.x+scrollX,sp.y,sp.anchor,0);
                if(sp.x+scrollX<0)
                    list.removeElement(sp);
            }
            else if(sp.kind==9)
            {
                dg.drawImage(girlItems[0],sp.x+scrollX,sp.y,sp.anchor,0);
                dg.drawImage(girlItems[1],sp.x+scrollX-30,sp.y,sp.anchor,0);
            }
            // A shot is removed once it is past the edge it is travelling towards.
            if(sp.x+scrollX>viewWidth && sp.facing==1 || sp.x+scrollX<0 && sp.facing==-1)
                list.removeElement(sp);
        }
    }

    // keeps two or three nearby enemies from standing on the same spot
    private void avoidOverlap(Vector list)
    {
        // Only enemy kinds (kind < 5) are checked. The list is rebuilt every call.
        nearList.removeAllElements();
        for(int i=0;i<list.size();i++)
        {
            GameState sp=(GameState)list.elementAt(i);
            if(sp.kind<5)
                nearList.addElement(sp);
        }
        // Two enemies within 60 px and 6 px of lane: the second gets dy 3 and dx 0 while its lane
        // lies between 0 and viewHeight, or a 3 px step back when it is at x 0 or less. The walk
        // command uses these values, and decideAi replaces them when it next picks a command.
        if(nearList.size()==2 && Math.abs(((GameState)nearList.elementAt(0)).x-((GameState)nearList.elementAt(1)).x)<=60
                && Math.abs(((GameState)nearList.elementAt(0)).laneY-((GameState)nearList.elementAt(1)).laneY)<=6)
        {
            GameState first=(GameState)nearList.elementAt(0);
            GameState second=(GameState)nearList.elementAt(1);
            if(first.laneY<viewHeight && second.laneY>0){
                second.dy=3;
                second.dx=0;
            }
            else if(second.x<=0){
                second.dy=0;
                second.dx=second.facing*-3;
            }
            else{
                second.dy=3;
                second.dx=0;
            }
        }
        if(nearList.size()==3)
        {
            GameState first=(GameState)nearList.elementAt(0);
            GameState second=(GameState)nearList.elementAt(1);
            GameState third=(GameState)nearList.elementAt(2);
            // With three enemies, the third is moved away from the first (3 px up the lane, or
            // down when its lane is at the bottom edge or lower) and away from the second (3 px
            // back, or down). When both apply, the second test wins.
            if(nearList.size()==3 && Math.abs(first.x-third.x)<=60 && Math.abs(first.laneY-third.laneY)<=6){
                if(third.laneY<viewHeight){
                    third.dy=-3;
                    third.dx=0;
                }
                else{
                    third.dy=3;
                    third.dx=0;
                }
            }
            if(nearList.size()==3 && Math.abs(second.x-third.x)<=60 && Math.abs(second.laneY-third.laneY)<=6){
                if(second.laneY<viewHeight){
                    third.dy=0;
                    third.dx=third.facing*-3;
                }
                else{
                    third.dy=3;
                    third.dx=0;
                }
            }
        }
    }

   /**
    * Picks the next command for an enemy from its distance to the player, its lane, a random roll
    * and the stage. Four mirrored branches cover every combination of player facing (facingFlip)
    * and enemy facing (facing). Reach values come from hitRanges and attackRanges by kind.
    */
   public void decideAi(GameState sp)
   {
        // >>> 1 clears the sign bit before %, so roll is always 0..37.
        sp.roll=(SBMidlet.random.nextInt() >>> 1) % 38;
        if(!sp.frozen){
            // Skipped entirely while frozen, leaving the current command in place.
            if(facingFlip==0 && sp.facing==-1)
            {
                // Close range with its lane within 3 px of the player: attack, or step closer when
                // the roll or the 2 s cooldown since endTime says no.
                if(sp.x+scrollX-14-hitRanges[sp.kind][0]<=playerX+26
                        && sp.x+scrollX-14-hitRanges[sp.kind][0]>=playerX-6
                        && Math.abs(sp.y-groundY)<=3 && sp.roll<28 && sp.moveSet!=2)
                {
                    if(sp.roll<=attackRanges[sp.kind][0] && System.currentTimeMillis()-sp.endTime>=2000l)
                    {
                        sp.command=1;
                        // In stage 2 a boss swaps the blow for its special when a fresh 0..34 roll
                        // is above 25, 9 chances in 35.
                        if((SBMidlet.random.nextInt() >>> 1) % 35>25 && sp.kind==3 && stage==2)
                            sp.command=4;
                        sp.dx=0;
                        sp.dy=0;
                    }
                    else{
                        sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX-hitRanges[sp.kind][1]<=playerX+26
                        && sp.x+scrollX-hitRanges[sp.kind][1]>=playerX-6
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet>=1)
                {
                    // Longer range: no new attack while its wave is alive (waveSent).
                    if(!sp.waveSent && sp.roll<attackRanges[sp.kind][1])
                    {
                        sp.dy=0;
                        sp.dx=0;
                        // 0..19 with <= 10 gives command 2 for 11 of 20 values and command 3
                        // otherwise. Only kind 1 and the boss have a command 3.
                        int random=(SBMidlet.random.nextInt() >>> 1) % 20;
                        if(sp.kind==1){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else if(sp.kind==3){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else
                            sp.command=2;
                    }
                    else{
                        sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX-14-50>=playerX+26 && sp.roll<20
                        && sp.x+scrollX-14-110<=playerX+26
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet!=1 && stage==2)
                {
                    sp.command=5;
                }
                else
                {
                    // Otherwise it repositions. A low roll moves it 3 px toward the player's
                    // lane, a higher one 3 px across.
                    if(sp.roll<=20)
                    {
                        sp.dx=0;
                        if(sp.y>=groundY){
                            sp.dy=-3;
                            sp.command=0;
                        }
                        else if(sp.y<groundY){
                            sp.dy=3;
                            sp.command=0;
                        }
                    }
                    else if(sp.roll<=38){
                        if(sp.x+scrollX-26<playerX+26 && Math.abs(sp.y-groundY)<=3)
                            sp.dx=3;
                        else
                            sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                    if(sp.x>=viewWidth+20)
                    {
                        sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                // Turns the enemy once the player is more than 6 px past it, with the same 14 px
                // shift as the player's turn. Command 0 then walks it with whatever dx and dy are
                // set.
                if(sp.x+scrollX-playerX<-6){
                    sp.facing=1;
                    sp.anchor=36;
                    sp.x-=14;
                    sp.flip=0;
                    sp.command=0;
                }
            }
            else if(facingFlip==DirectGraphics.FLIP_HORIZONTAL && sp.facing==1)
            {
                if(sp.x+scrollX+14+hitRanges[sp.kind][0]>=playerX-26
                        && sp.x+scrollX+14+hitRanges[sp.kind][0]<=playerX+6
                        && Math.abs(sp.y-groundY)<=3 && sp.roll<28 && sp.moveSet!=2)
                {
                    if(sp.roll<=attackRanges[sp.kind][0] && System.currentTimeMillis()-sp.endTime>=2000l)
                    {
                        sp.command=1;
                        if((SBMidlet.random.nextInt() >>> 1) % 35>25 && sp.kind==3 && stage==2)
                            sp.command=4;
                    }
                    else{
                        sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX+hitRanges[sp.kind][1]>=playerX-26
                        && sp.x+scrollX+hitRanges[sp.kind][1]<=playerX
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet>=1)
                {
                    if(!sp.waveSent && sp.roll<attackRanges[sp.kind][1])
                    {
                        int random=(SBMidlet.random.nextInt() >>> 1) % 20;
                        if(sp.kind==1){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else if(sp.kind==3){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else
                            sp.command=2;
                    }
                    else{
                        sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX+14<=playerX-26-50 && sp.roll<20
                        && sp.x+scrollX+14>=playerX-26-110
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet!=1 && stage==2)
                {
                    sp.command=5;
                }
                else
                {
                    if(sp.roll<=20)
                    {
                        sp.dx=0;
                        if(sp.y>=groundY){
                            sp.dy=-3;
                            sp.command=0;
                        }
                        else if(sp.y<groundY){
                            sp.dy=3;
                            sp.command=0;
                        }
                    }
                    else if(sp.roll<=38){
                        if(sp.x+scrollX+26>playerX-26 && Math.abs(sp.y-groundY)<=3)
                            sp.dx=-3;
                        else
                            sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                    if(sp.x<=-20)
                    {
                        sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                if(playerX-(sp.x+scrollX)<-6){
                    sp.facing=-1;
                    sp.anchor=40;
                    sp.x+=14;
                    sp.flip=DirectGraphics.FLIP_HORIZONTAL;
                    sp.command=0;
                }
            }
            else if(facingFlip==0 && sp.facing==1)
            {
                if(sp.x+scrollX+14+hitRanges[sp.kind][0]>=playerX
                        && sp.x+scrollX+14+hitRanges[sp.kind][0]<=playerX+26
                        && Math.abs(sp.y-groundY)<=3 && sp.roll<14 && sp.moveSet!=2)
                {
                    if(sp.roll<=attackRanges[sp.kind][0] && System.currentTimeMillis()-sp.endTime>=2000l)
                    {
                        sp.command=1;
                        if((SBMidlet.random.nextInt() >>> 1) % 35>25 && sp.kind==3 && stage==2)
                            sp.command=4;
                    }
                    else{
                        sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX+hitRanges[sp.kind][1]>=playerX
                        && sp.x+scrollX+hitRanges[sp.kind][1]<=playerX+26
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet>=1)
                {
                    if(!sp.waveSent && sp.roll<attackRanges[sp.kind][1])
                    {
                        int random=(SBMidlet.random.nextInt() >>> 1) % 20;
                        if(sp.kind==1){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else if(sp.kind==3){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else
                            sp.command=2;
                    }
                    else{
                        sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX+14<=playerX-50 && sp.roll<25
                        && sp.x+scrollX+14>=playerX-110
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet!=1 && stage==2)
                {
                    sp.command=5;
                }
                else
                {
                    if(sp.roll<=20)
                    {
                        sp.dx=0;
                        if(sp.y>=groundY){
                            sp.dy=-3;
                            sp.command=0;
                        }
                        else if(sp.y<groundY){
                            sp.dy=3;
                            sp.command=0;
                        }
                    }
                    else if(sp.roll<=38){
                        if(sp.x+scrollX+26>playerX && Math.abs(sp.y-groundY)<=3)
                            sp.dx=-3;
                        else
                            sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                    if(sp.x<=-10)
                    {
                        sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                if(playerX+14-(sp.x+scrollX)<-6){
                    sp.facing=-1;
                    sp.anchor=40;
                    sp.x+=14;
                    sp.flip=DirectGraphics.FLIP_HORIZONTAL;
                    sp.command=0;
                }
            }
            else if(facingFlip==DirectGraphics.FLIP_HORIZONTAL && sp.facing==-1)
            {
                if(sp.x+scrollX-14-hitRanges[sp.kind][0]<=playerX
                        && sp.x+scrollX-14-hitRanges[sp.kind][0]>=playerX-26
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet!=2)
                {
                    if(sp.roll<=attackRanges[sp.kind][0] && System.currentTimeMillis()-sp.endTime>=2000l)
                    {
                        sp.command=1;
                        if((SBMidlet.random.nextInt() >>> 1) % 35>25 && sp.kind==3 && stage==2)
                            sp.command=4;
                    }
                    else{
                        sp.dx=3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x+scrollX-hitRanges[sp.kind][1]<=playerX
                        && sp.x+scrollX-hitRanges[sp.kind][1]>=playerX-26
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet>=1)
                {
                    if(!sp.waveSent && sp.roll<attackRanges[sp.kind][1])
                    {
                        int random=(SBMidlet.random.nextInt() >>> 1) % 20;
                        if(sp.kind==1){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else if(sp.kind==3){
                            if(random<=10)
                                sp.command=2;
                            else
                                sp.command=3;
                        }
                        else
                            sp.command=2;
                    }
                    else{
                        sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                else if(sp.x-14+scrollX>=playerX+50 && sp.roll<25
                        && sp.x-14+scrollX<=playerX+110
                        && Math.abs(sp.y-groundY)<=3 && sp.moveSet!=1 && stage==2)
                {
                    sp.command=5;
                }
                else
                {
                    if(sp.roll<=20)
                    {
                        sp.dx=0;
                        if(sp.y>=groundY){
                            sp.dy=-3;
                            sp.dx=0;
                            sp.command=0;
                        }
                        else if(sp.y<groundY){
                            sp.dy=3;
                            sp.dx=0;
                            sp.command=0;
                        }
                    }
                    else if(sp.roll<=38){
                        if(sp.x+scrollX-26<playerX && Math.abs(sp.y-groundY)<=3)
                            sp.dx=3;
                        else
                            sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                    if(sp.x>=viewWidth+10)
                    {
                        sp.dx=-3;
                        sp.dy=0;
                        sp.command=0;
                    }
                }
                if(sp.x+scrollX-playerX+12<-6){
                    sp.facing=1;
                    sp.anchor=36;
                    sp.x-=14;
                    sp.flip=0;
                    sp.command=0;
                }
            }
        }
   }
     /**
      * Adds a sprite to list. x is a world x (screen x - scrollX), y the feet y, anchor the
      * DirectGraphics anchor (36, 40 or 33), flip the manipulation (0 faces right, anything else
      * left), frame the first frame, kind the kind, moveSet the attacks decideAi may pick, hp the
      * hit points, column the arm column.
      */
     private void spawnSprite(Vector list,int x,int y,int anchor,int flip,int frame,int kind,int moveSet,int hp,int column)
     {
        GameState sp=new GameState();
        sp.x=x;
        sp.y=y;
        sp.laneY=sp.y;
        sp.flip=flip;
        // facing is the sign used by every range check: +1 with no flip, -1 otherwise.
        if(flip==0)
                  sp.facing=1;
        else
                  sp.facing=-1;
                  sp.anchor=anchor;
                  sp.frame=frame;
                  sp.kind=kind;
                  sp.moveSet=moveSet;
                  sp.hp=hp;
                  sp.column=column;
                  list.addElement(sp);
                  System.gc();
     }
     /**
      * Works in three passes per call. It starts the next step when scrollX passes its checkpoint,
      * spawns the step's enemies while their alive counts allow, then ends the step once its pairs
      * are used up. Step k starts at scrollX <= -108(k+1), so stage 1 runs steps 0..9 and stage 2
      * steps 0..7. Only one checkpoint can fire per call, since each needs the step before it.
      */
     private void checkStageProgress(){
       if (scrollX <= -108 && stageStep == -1) {
          if (stage == 1) {
             stageStep = 0;
             // waveActive stops manual scrolling until this wave is cleared, so the next
             // checkpoint cannot be reached during the fight.
             waveActive = true;
             remainDog0 = 2;
             countDog0 = 0;
         } else if (stage == 2) {
              stageStep = 0;
              waveActive = true;
              remainDog0 = 3;
              countDog0 = 0;
              remainDog1 = 1;
              countDog1 = 0;
         }
       }
         else if (scrollX <= -216 && stageStep ==0) {
            if (stage == 1) {
                 stageStep = 1;
                 remainDog1 =  2;
                 countDog1 = 0;
                 waveActive = true;
            } else if (stage == 2) {
                stageStep = 1;
                remainDog1 = 2;
                countDog1 = 0;
                remainDog2 = 1;
                countDog2 = 0;
                remainGirl = 1;
                countGirl = 0;
                waveActive = true;
                girlWave = true;
           }
        }
     else if (scrollX <= -324 && stageStep ==1) {
          if (stage == 1) {
               stageStep = 2;
               remainGirl = 1 ;
               countGirl = 0;
               waveActive = true;
               girlWave = true;
          } else if (stage == 2) {
                stageStep = 2;
                remainDog2 = 3 ;
                countDog2 = 0;
                remainDog1 = 1;
                countDog1 = 0;
                waveActive = true;
            }
      }
    else if (scrollX <= -432 && stageStep ==2) {
        if (stage == 1) {
            stageStep = 3;
            remainDog0 = 4;
            countDog0 = 0;
            waveActive = true;
        } else if (stage == 2) {
             stageStep = 3;
             remainBrother = 1;
             countBrother = 0;
             waveActive = true;
         }
    }
    else if (scrollX <= -540 && stageStep ==3) {
                 if (stage == 1) {
                     stageStep = 4;
                     remainDog0 = 2;
                     countDog0 = 0;
                     remainDog1 = 2;
                     countDog1 = 0;
                     waveActive = true;
                 } else if (stage == 2) {
                      stageStep = 4;
                      remainDog2 = 1;
                      countDog2 = 0;
                      remainGirl = 1;
                      countGirl = 0;
                      waveActive = true;
                      girlWave = true;
                  }
    }
    else if (scrollX <= -648 && stageStep ==4) {
              if (stage == 1) {
                  stageStep = 5;
                  remainDog2 = 1;
                  countDog2 = 0;
                  remainGirl = 1;
                  countGirl = 0;
                  waveActive = true;
                  girlWave = true;
              } else if (stage == 2) {
                   stageStep = 5;
                   remainDog2 = 1;
                   countDog2 = 0;
                   remainBrother = 3;
                   countBrother = 0;
                   waveActive = true;
          }
    }
    else if (scrollX <= -756 && stageStep ==5) {
              if (stage == 1) {
                  stageStep = 6;
                  remainDog1 = 2;
                  countDog1 = 0;
                  remainDog2 = 2;
                  countDog2 = 0;
                  waveActive = true;
              } else if (stage == 2) {
                   stageStep = 6;
                   remainGirl = 2;
                   countGirl = 0;
                   waveActive = true;
                   girlWave = true;
           }
    }
    else if (scrollX <= -864 && stageStep ==6) {
                  if (stage == 1) {
                   stageStep = 7;
                   remainDog1 = 2;
                   countDog1 = 0;
                   remainBrother = 1;
                   countBrother = 0;
                   waveActive = true;
                } else  if (stage == 2) {
                stageStep = 7;
                remainBoss = 1;
                countBoss = 0;
                waveActive = true;
            }
    }
    else if (scrollX <= -972 && stageStep ==7) {
                  if (stage == 1) {
                     stageStep = 8;
                     remainGirl = 1;
                     countGirl = 0;
                     waveActive = true;
                     girlWave = true;
                }
    }
    else if (scrollX <= -1080 && stageStep ==8) {
                   if (stage == 1) {
                   stageStep = 9;
                   remainBoss = 1;
                   countBoss = 0;
                   waveActive = true;
                }
  }

   // Nothing spawns while a switch to dialogue is pending.
   if(!wantSwitch)
     if(stage==1)
     {
       if(stageStep==0 && remainDog0>0 && countDog0<=0)
       {
           // Spawns start 10 px past the right edge in world coordinates: at scrollX -108 that is
           // world x 294, screen x 186. The dog gets moveSet 1, 10 hp and arm column 0.
           spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-30,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,0);
           countDog0++;
           remainDog0--;
        }
      else if(stageStep==1 && remainDog1>0 && countDog1<=0)
      {
             spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,1);
             countDog1++;
             remainDog1--;
       }
       else if(stageStep==2 && remainGirl>0 && countGirl<=0)
       {
             spawnSprite(sprites,viewWidth-scrollX+10,playerY,40,DirectGraphics.FLIP_HORIZONTAL,0,2,1,10,1);
             countGirl++;
             remainGirl--;
       }
      else if(stageStep==3 && remainDog0>0 && countDog0<2)
      {
            // This step allows two Dog0 enemies alive at once, four in total.
            spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,0);
            countDog0++;
            remainDog0--;
      }
      else if( stageStep==4 &&  ((remainDog0>0 && countDog0<=0) ||  (remainDog1>0 && countDog1<=0)))
      {
          if(remainDog0>0 && countDog0<=0)
          {
              // A tougher pair: 20 hp and 16 hp, in lanes 148 and 166.
              spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-60,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,20,0);
              countDog0++;
              remainDog0--;
           }
          if(remainDog1>0 && countDog1<=0){
              spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,16,1);
              countDog1++;
              remainDog1--;
           }
      }
      else if( stageStep==5 &&  ((remainDog2>0 && countDog2<=0) ||  (remainGirl>0 && countGirl<=0)))
       {

                  if(remainDog2>0 && countDog2<=0)
                  {
                     spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-30,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,2);
                      countDog2++;
                      remainDog2--;
                  }
                  if(remainGirl>0 && countGirl<=0)
                  {
                      spawnSprite(sprites,viewWidth-scrollX+10,playerY,40,DirectGraphics.FLIP_HORIZONTAL,0,2,1,10,1);

                      countGirl++;
                      remainGirl--;
                   }
       }
      else if( stageStep==6 &&  ((remainDog1>0 && countDog1<=0) ||  (remainDog2>0 && countDog2<=0)))
      {
            if(remainDog1>0 && countDog1<=0)
            {
                spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,14,1);
                countDog1++;
                remainDog1--;
            }
          if(remainDog2>0 && countDog2<=0)
          {
               spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,2);
               countDog2++;
               remainDog2--;
          }
      }
    else if( stageStep==7 &&  ((remainDog1>0 && countDog1<=0) ||  (remainBrother>0 && countBrother<=0)))
   {
        if(remainDog1>0 && countDog1<=0)
        {
               spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,1);
                countDog1++;
                remainDog1--;
            }
          if(remainBrother>0 && countBrother<=0)
          {
                // Kind 1 enters 30 px past the edge rather than 10.
                spawnSprite(sprites,viewWidth-scrollX+30,viewHeight-30,40,DirectGraphics.FLIP_HORIZONTAL,0,1,1,10,-1);
                countBrother++;
                remainBrother--;
          }
   }
   else if( stageStep==8 && remainGirl>0 && countGirl<=0)
   {
            spawnSprite(sprites,viewWidth-scrollX+10,playerY,40,DirectGraphics.FLIP_HORIZONTAL,0,2,1,10,1);
            countGirl++;
            remainGirl--;
   }
   else if( stageStep==9 && remainBoss>0 && countBoss<=0)
   {
            // Stage 1 boss: 60 hp, moveSet 3. The player is put back at the left edge on lane 160,
            // and wantSwitch plays the next dialogue scene before the fight.
            spawnSprite(sprites,viewWidth-scrollX,viewHeight-30,40,DirectGraphics.FLIP_HORIZONTAL,0,3,3,60,-1);
            countBoss++;
            remainBoss--;
            playerX=0;
            playerY=viewHeight-48;
            groundY=playerY;
            wantSwitch=true;
   }
  }
 else   if(stage==2)
   {
      // Stage 2 step 0: at most one Dog0 and one Dog1 alive at a time, three Dog0 and one Dog1 in
      // total.
      if(stageStep==0 && ((remainDog0>0 && countDog0<1) ||  (remainDog1>0 && countDog1<=0)))
      {
           if(remainDog0>0 && countDog0<1)
           {
              spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,0);
              countDog0++;
              remainDog0--;
          }
          if(remainDog1>0 && countDog1<=0)
          {
              spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,1);
              countDog1++;
              remainDog1--;
         }
      }
    else if(stageStep==1 && ((remainDog1>0 && countDog1<1) ||  (remainDog2>0 && countDog2<=0) || (remainGirl>0 && countGirl<=0)))
    {
         // Dog1 enemies come first. Dog2 and the girl spawn only after every Dog1 of the step has
         // spawned.
         if(remainDog1>0 && countDog1<2)
         {
               spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,1);
               countDog1++;
               remainDog1--;
         }
          if(remainDog2>0 && countDog2<=0 && remainDog1<=0 && countDog1<2)
          {
                spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,2);
                 countDog2++;
                 remainDog2--;
          }
         if(remainGirl>0 && countGirl<=0 && remainDog1<=0 && countDog1<=0)
          {
                spawnSprite(sprites,viewWidth-scrollX+10,playerY,40,DirectGraphics.FLIP_HORIZONTAL,0,2,1,10,1);
                 countGirl++;
                 remainGirl--;
          }
    }
    else if(stageStep==2 && ((remainDog1>0 && countDog1<=0) ||  (remainDog2>0 && countDog2<=0)))
    {
        if(remainDog2>0 && countDog2<=0)
        {
              spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,2);
              countDog2++;
              remainDog2--;
        }
         if(remainDog1>0 && countDog1<=0)
         {
               spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,1);
               countDog1++;
               remainDog1--;
         }
   }
    else if(stageStep==3 && remainBrother>0 && countBrother<=0)
    {
             spawnSprite(sprites,viewWidth-scrollX+30,viewHeight-60,40,DirectGraphics.FLIP_HORIZONTAL,0,1,1,10,-1);
             countBrother++;
             remainBrother--;
    }
  else if(stageStep==4 && ((remainGirl>0 && countGirl<=0) ||  (remainDog2>0 && countDog2<=0)))
  {
            spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-60,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,2);
            countDog2++;
            remainDog2--;
            spawnSprite(sprites,viewWidth-scrollX+10,playerY,40,DirectGraphics.FLIP_HORIZONTAL,0,2,1,10,1);
            countGirl++;
            remainGirl--;
  }
  else if(stageStep==5 && ((remainBrother>0 && countBrother<=0) ||  (remainDog2>0 && countDog2<=0)))
  {
        if(remainBrother>0 && countBrother<=0)
        {
                spawnSprite(sprites,viewWidth-scrollX+30,viewHeight-30,40,DirectGraphics.FLIP_HORIZONTAL,0,1,1,10,-1);
                countBrother++;
                remainBrother--;
         }
          if(remainDog2>0 && countDog2<=0)
          {
               spawnSprite(sprites,viewWidth-scrollX+10,viewHeight-54,40,DirectGraphics.FLIP_HORIZONTAL,0,0,1,10,2);
               countDog2++;
              remainDog2--;
         }
   }
   else if(stageStep==6 && remainGirl>0 && countGirl<=0)
    {
          if(remainGirl>0 && countGirl<=0)
          {
                  spawnSprite(sprites,viewWidth-scrollX+10,playerY,40,DirectGraphics.FLIP_HORIZONTAL,0,2,1,10,1);
                countGirl++;
                remainGirl--;
         }
   }
 else if(stageStep==7&& remainBoss>0 && countBoss<=0){
           // Stage 2 boss: 100 hp, on lane 166.
           spawnSprite(sprites,viewWidth-scrollX,viewHeight-42,40,DirectGraphics.FLIP_HORIZONTAL,0,3,3,100,-1);
        countBoss++;
        remainBoss--;
        playerX=0;
        playerY=viewHeight-48;
        groundY=playerY;
        wantSwitch=true;
 }
}
  // Completion checks. Once every pair of the current step is zero, input stops, any held arrow is
  // released, and autoScroll starts the auto-scroll, which clears waveActive when done.
  if(stage==1)
     {
       if(stageStep==0 && remainDog0<=0 && countDog0<=0 && waveActive)
       {
           canAct=false;
           keyReleased(heldKey);
           remainDog0=0;
           countDog0=0;
           autoScroll=true;
           System.gc();

        }
       else if(stageStep==1 && remainDog1<=0 && countDog1<=0 && waveActive)
       {
           canAct=false;
           keyReleased(heldKey);
           remainDog1=0;
           countDog1=0;
           autoScroll=true;
       }
       else
         if(stageStep==2 && remainGirl<=0 && countGirl<=0 && girlWave && !recovering && waveActive)
         {
           // Steps with a girl also wait for the player to stand up (not recovering), then
           // queue a scene for when the scroll ends.
           canAct=false;
           keyReleased(heldKey);
           actionState=0;
           girlWave=false;
           remainGirl=0;
           countGirl=0;
           autoScroll=true;
           pendingScene=2;
       }
       else
       if(stageStep==3 && remainDog0<=0 && countDog0<=0 && waveActive)
       {
             canAct=false;
             keyReleased(heldKey);
             remainDog0=0;
             countDog0=0;
             autoScroll=true;
         }
        else
        if(stageStep==4 && remainDog0<=0 && countDog0<=0 && remainDog1<=0 && countDog1<=0 && waveActive)
        {
             canAct=false;
             keyReleased(heldKey);
             remainDog0=0;
             countDog0=0;
             remainDog1=0;
             countDog1=0;
             autoScroll=true;
         }
          else if(stageStep==5 && remainDog2<=0 && countDog2<=0 && remainGirl<=0 && countGirl<=0 && waveActive && girlWave)
          {
               canAct=false;
               keyReleased(heldKey);
               girlWave=false;
               remainGirl=0;
               countGirl=0;
               remainDog2=0;
               countDog2=0;
               autoScroll=true;
               pendingScene=3;
           }

           else if(stageStep==6 && remainDog1<=0 && countDog1<=0 && remainDog2<=0 && countDog2<=0 && waveActive)
           {
               canAct=false;
               keyReleased(heldKey);
               remainDog1=0;
               countDog1=0;
               remainDog2=0;
               countDog2=0;
               autoScroll=true;
           }
         else if(stageStep==7 && remainDog1<=0 && countDog1<=0 && remainBrother<=0 && countBrother<=0 && waveActive)
         {
               canAct=false;
               keyReleased(heldKey);
               remainDog1=0;
               countDog1=0;
               remainBrother=0;
               countBrother=0;
               autoScroll=true;
          }
          else if(stageStep==8 && remainGirl<=0 && countGirl<=0 && girlWave && !recovering)
          {
               canAct=false;
               keyReleased(heldKey);
               girlWave=false;
               remainGirl=0;
               countGirl=0;
               autoScroll=true;
           }
          else if(stageStep==9 && remainBoss<=0 && countBoss<=0 && waveActive)
          {
               canAct=false;
               keyReleased(heldKey);
               remainBoss=0;
               countBoss=0;
               pendingScene=5;
               autoScroll=true;
           }
 }
  else if(stage==2)
   {
      if(stageStep==0 && remainDog0<=0 && countDog0<=0 && remainDog1<=0 && countDog1<=0 && waveActive)
     {
           canAct=false;
           keyReleased(heldKey);
           remainDog0=0;
           countDog0=0;
           remainDog1=0;
           countDog1=0;
           autoScroll=true;

      }
      else if(stageStep==1  && remainDog1<=0 && countDog1<=0 && remainDog2<=0 && countDog2<=0 && remainGirl<=0 && countGirl<=0 && girlWave && !recovering && waveActive)
      {
           canAct=false;
           keyReleased(heldKey);
           girlWave=false;
           remainGirl=0;
           countGirl=0;
           remainDog1=0;
           countDog1=0;
           remainDog2=0;
           countDog2=0;
           autoScroll=true;
           pendingScene=6;
      }
      else if(stageStep==2  && remainDog1<=0 && countDog1<=0 && remainDog2<=0 && countDog2<=0 &&  waveActive)
      {
           canAct=false;
           keyReleased(heldKey);
           remainDog1=0;
           countDog1=0;
           remainDog2=0;
           countDog2=0;
           autoScroll=true;
      }
      else if(stageStep==3 && remainBrother<=0 && countBrother<=0 && waveActive)
      {
           canAct=false;
           keyReleased(heldKey);
           remainBrother=0;
           countBrother=0;
           autoScroll=true;
      }
      else if(stageStep==4 && remainDog2<=0 && countDog2<=0 && remainGirl<=0 && countGirl<=0 && girlWave && !recovering && waveActive)
      {
           canAct=false;
           keyReleased(heldKey);
           remainDog2=0;
           countDog2=0;
           remainGirl=0;
           countGirl=0;
           girlWave=false;
           autoScroll=true;
           pendingScene=7;
       }
     else if(stageStep==5 && remainBrother<=0 && countBrother<=0 && remainDog2<=0 && countDog2<=0 && waveActive)
     {
               canAct=false;
               keyReleased(heldKey);
               remainBrother=0;
               countBrother=0;
               remainDog2=0;
               countDog2=0;
               autoScroll=true;
      }
       else if(stageStep==6 && remainGirl<=0 && countGirl<=0 && girlWave && !recovering && waveActive)
      {
           canAct=false;
           keyReleased(heldKey);
           girlWave=false;
           remainGirl=0;
           countGirl=0;
           autoScroll=true;
     }
    else if(stageStep==7 && remainBoss<=0 && countBoss<=0 && waveActive)
    {
               canAct=false;
               keyReleased(heldKey);
               remainBoss=0;
               countBoss=0;
               autoScroll=true;
               // pendingScene 8 leads to the final dialogue, and its end closes the bars on the
               // win screen.
               pendingScene=8;
    }

  }
 }
  /**
   * Runs AI and hit checks for every sprite. decideAi runs only on the frame after a sprite's idle
   * step sets needsCommand, not every frame.
   */
  private void updateSprites()
  {
    for(int i=0;i<sprites.size();i++)
    {
         GameState sp=(GameState)sprites.elementAt(i);
          if(sp.kind==0)
          {
                if(sp.needsCommand){
                  decideAi(sp);
                  sp.needsCommand=false;
                }
                updateDog(sp);
           }
         else if(sp.kind==1)
         {
               if(sp.needsCommand){
                  decideAi(sp);
                  sp.needsCommand=false;
               }
               updateBrother(sp);
         }
         else if(sp.kind==2)
         {
               updateGirlShot(sp);
         }
         else if(sp.kind==3)
         {
              if(sp.needsCommand){
                decideAi(sp);
                sp.needsCommand=false;
              }
              updateBossActor(sp);
         }
         else if(sp.kind==5)
         {
              sp.y=groundY;
         }
         // Enemy attacks on the player are checked for every sprite, items and the player's entry
         // included, after the sprite's own step.
         checkHits(sp);
    }
  }
    // bubble pass ordering sprites by their y position so nearer ones draw last
    public void sortSprites()
   {
         // k counts comparisons, not passes, so the while loop runs exactly two bubble passes for
         // two or more sprites. With four sprites, k is 3 after the first pass and 6 after the
         // second. A sprite further out of order moves into place over later frames.
         int k=0;
         while(k<sprites.size())
         {
            if(sprites.size()<=1)
                  break;
            for(int i=1;i<sprites.size();i++)
            {
              if(((GameState)sprites.elementAt(i-1)).y>((GameState)sprites.elementAt(i)).y)
              {
                   Object p=sprites.elementAt(i);
                   sprites.setElementAt(sprites.elementAt(i-1),i);
                   sprites.setElementAt(p,i-1);
              }
              k++;
        }
     }
  }
  /**
   * Tests the player's current pose against enemy a and applies the hit. The reach point is
   * playerX plus the pose width in the facing direction. It then tests each player shot against a.
   */
  private void checkCollisions(GameState a)
  {
        // Only enemies on the player's lane, within 5 px of groundY, can be hit.
        if(Math.abs(groundY-a.laneY)<=5) {
          // Dog frames up to 5, kind 1 up to 2, and the boss outside its special and
          // frame 5 can be hit.
          if (a.kind == 0 && a.frame <= 5 || (a.kind == 3 && a.command != 4 && a.frame != 5) || (a.kind == 1 && a.frame <= 2)) {
            if (facingDir == 1 && a.facing == -1) {
                // Commands 6 and 7 are skipped so one blow lands only once per stun.
                if (playerX + roleFrames[poseIndex].getWidth() >= a.x + scrollX - 26 && playerX + roleFrames[poseIndex].getWidth() <= a.x + scrollX + 8 && a.command != 6 && a.command != 7) {
                    // Single kicks land on their last pose (7 or 9) for 2 hp and set lastOutcome
                    // 5, a plain stun. A 10 hp dog takes five kicks.
                    if (poseIndex == 7 || poseIndex == 9){
                         a.command = 6;
                         lastOutcome=5;
                         a.hp-=2;
                    }
                    if (poseIndex == 16) {
                          a.command = 6;
                          a.hp-=2;
                    }
                    // Jump kick poses do 4 hp. The rising kick poses 12 and 13 skip the stun and
                    // start the knockback at once, also for 4.
                    if (poseIndex == 17||poseIndex == 18) {
                          a.command = 6;
                          a.hp-=4;
                    }

                    if ((poseIndex == 12 || poseIndex == 13)) {
                          a.steps = 0;
                          a.part = 0;
                          a.command = 7;
                          a.hp-=4;
                    }
                }
            } else if (facingDir == -1 && a.facing == 1) {
                if (playerX - roleFrames[poseIndex].getWidth() <= a.x + scrollX + 26 && playerX - roleFrames[poseIndex].getWidth() >= a.x + scrollX - 8 && a.command != 6 && a.command != 7) {
                    if (poseIndex == 7 || poseIndex == 9){
                        a.command = 6;
                        lastOutcome=5;
                        a.hp-=2;
                    }
                    if (poseIndex == 16){
                        a.command = 6;
                        a.hp-=2;
                    }
                    if (poseIndex == 17 || poseIndex == 18){
                        a.command = 6;
                        a.hp-=4;
                    }
                    if ((poseIndex == 12 || poseIndex == 13)){
                        a.steps = 0;
                        a.part = 0;
                        a.command = 7;
                        a.hp-=4;
                    }
                }
            } else if (facingDir == 1 && a.facing == 1) {
                // An enemy facing away is turned to face the player and shifted 26 px before the
                // hit applies.
                if (playerX + roleFrames[poseIndex].getWidth() >= a.x + scrollX && playerX + roleFrames[poseIndex].getWidth() <= a.x + scrollX + 26 + 8 && a.command != 6 && a.command != 7) {
                    a.x+=26;
                    a.facing = -1;
                    a.anchor = 40;
                    a.flip = DirectGraphics.FLIP_HORIZONTAL;
                    if (poseIndex == 7 || poseIndex == 9) {
                        a.command = 6;
                        a.y = a.laneY;
                        a.steps = 0;
                        a.part = 0;
                        lastOutcome=5;
                        a.hp-=2;
                    }
                    if (poseIndex == 16) {
                        a.command = 6;
                        a.hp-=2;
                    }
                    if (poseIndex == 17 || poseIndex == 18){
                        a.command = 6;
                        a.hp-=4;
                    }
                    if ((poseIndex == 12 || poseIndex == 13)) {
                        a.steps = 0;
                        a.part = 0;
                        a.command = 7;
                        a.hp-=4;
                    }
                }
            } else if (facingDir == -1 && a.facing == -1) {
                if (playerX - roleFrames[poseIndex].getWidth() <= a.x + scrollX && playerX - roleFrames[poseIndex].getWidth() >= a.x + scrollX - 26 - 8 && a.command != 6 && a.command != 7) {
                    a.x-=26;
                    a.facing = 1;
                    a.anchor = 36;
                    a.flip = 0;
                    if (poseIndex == 7 || poseIndex == 9) {
                        a.command = 6;
                        lastOutcome=5;
                        a.hp-=2;
                    }
                    if (poseIndex == 16){
                        a.command = 6;
                        a.hp-=2;
                    }
                    if (poseIndex == 17 || poseIndex == 18) {
                        a.command = 6;
                        a.hp-=4;
                    }
                    if ((poseIndex == 12 || poseIndex == 13)){
                        a.steps = 0;
                        a.part = 0;
                        a.command = 7;
                        a.hp-=4;
                    }
                }
            }
          }
        }

      // Player shots knock an enemy back without lowering hp. The shot is used up. p.y + 10
      // undoes the 10 px lift the shot was spawned with.
      for(int i=0;i<projectiles.size();i++)
    {
              GameState p=(GameState)projectiles.elementAt(i);
              if(Math.abs(p.y+10-a.y)<=5 && a.command !=6 && a.command !=7)
              {
                  if(p.facing==1 && a.facing==-1)
                  {
                      // Example: an enemy facing left at world x 200 is hit by a right-moving shot
                      // while the shot's x is above 160 and below 194.
                      if(p.x+20>a.x-20 && p.x<a.x-6)
                      {
                         a.steps=0;
                         a.part=0;
                         a.command=7;
                         projectiles.removeElement(p);
                       }
                   }
                   else if(p.facing==-1 && a.facing==1)
                   {
                        if(p.x-20<=a.x+20 && p.x>a.x+6)
                        {
                          a.steps=0;
                          a.part=0;
                          a.command=7;
                          projectiles.removeElement(p);
                        }
                   }
                   else if(p.facing==1 && a.facing==1){
                      if(p.x+20>a.x+6 && p.x<a.x+20)
                      {
                        a.steps=0;
                        a.part=0;
                        a.command=7;
                        projectiles.removeElement(p);
                       }
                     }
                   else if(p.facing==-1 && a.facing==-1 && p.x-20<a.x-6 && p.x>a.x-20)
                   {
                         a.steps=0;
                         a.part=0;
                         a.command=7;
                         projectiles.removeElement(p);
                   }

              }
              // a player shot meeting a boss wave cancels both
              if(effects.size()!=0 && projectiles.size()!=0
                      && Math.abs(((GameState)effects.elementAt(0)).x-p.x)<=20
                      && Math.abs(((GameState)effects.elementAt(0)).y-p.y)<=5)
              {
                  effects.removeElementAt(0);
                  projectiles.removeElementAt(0);
                  a.waveSent=false;
              }
          }
 }
  /**
   * Applies enemy attacks to the player. Each landing hit lowers playerHp and adds 1 to angerLevel,
   * so the anger bar fills from damage taken. recovering blocks further hits until the player is
   * idle again.
   */
  private void checkHits(GameState a)
 {
   // 0 means no hit, 1 an ordinary blow (short reel, actionState 7), 2 the special, a wave or a
   // thrown arm (knockdown, actionState 8), and 3 a boss sequence blow (reel plus a 3 px push).
   int hitType=0;
      // Dog blow: frame 6 with attack 1 or 2, 50 px ahead of the dog, costs 4.
      if (a.kind == 0 && !recovering && Math.abs(a.laneY - playerY) <= 5) {
            if (facingDir == 1 && a.facing == -1) {
                // Example: dog facing left, player facing right at playerX 60. The blow point sp.x
                // + scrollX - 50 must lie in 50..86, so the dog stands at screen x 100..136.
                if (a.frame == 6 && a.x + scrollX - 50 <= playerX + 26 && a.x + scrollX - 50 >= playerX - 10) {
                    hitType = 1;
                    if (a.attack == 1) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    } else if (a.attack == 2) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    }
                }
            } else if (facingDir == -1 && a.facing == 1) {
                if (a.frame == 6 && a.x + scrollX + 50 >= playerX - 26 && a.x + scrollX + 50 <= playerX + 10) {
                    if (a.attack == 1) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    } else if (a.attack == 2) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    }
                }

            } else if (facingDir == 1 && a.facing == 1) {
                if (a.frame == 6 && a.x + scrollX + 50 >= playerX && a.x + scrollX + 50 <= playerX + 26 + 10) {
                    if (a.attack == 1) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    } else if (a.attack == 2) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    }
                }
            } else if (facingDir == -1 && a.facing == -1 && a.frame == 6 && a.x + scrollX - 50 <= playerX && a.x + scrollX - 50 >= playerX - 26 - 10) {
                    if (a.attack == 1) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    } else if (a.attack == 2) {
                        hitType = 1;
                        playerHp -= 4;
                        angerLevel++;
                    }
            }
            // A blow from behind, with both facing the same way, turns the player to face the
            // attacker and shifts it 21 px. anchor and flip stay in step with facingDir.
            if (hitType == 1) {
                canAct=false;
                heldKey = 0;
                effectIndex = -1;
                playerY = groundY;
                recovering = true;
                poseIndex = 19;
                actionTime = System.currentTimeMillis();
                if(facingDir*a.facing>0){
                  playerX+=21*facingDir;
                  facingDir=-a.facing;
                  playerAnchor = facingDir == 1 ? 36 : 40;
                  facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                }
                actionState = 7;
             }
       }
       else if(a.kind==1 && !recovering && Math.abs(a.laneY-playerY)<=5)
       {
            if(facingDir==1 && a.facing==-1)
            {
                // Kind 1 blows land on frame 3, 46 px ahead, for 6.
                if(a.frame==3 && a.x+scrollX-46<=playerX+26 && a.x+scrollX-46>=playerX-20)
                {
                    if(a.attack==1){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                    else if(a.attack==2){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                }
                // Kind 1's jump attack lands on frame 4, 32 px ahead, and costs 8. Its
                // frame-3 blows cost 6.
                if(a.command==3 && a.frame==4 && a.x+scrollX-32<=playerX+26 && a.x+scrollX-32>=playerX-20){
                         hitType=1;
                         playerHp-=8;
                         angerLevel++;
                }
            }
            else if(facingDir==-1 && a.facing==1)
            {
                if(a.frame==3 && a.x+scrollX+46>=playerX-26 && a.x+scrollX+46<=playerX+20)
                {
                    if(a.attack==1){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                    else if(a.attack==2){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                }
                if(a.command==3 && a.frame==4 && a.x+scrollX+32>=playerX-26 && a.x+scrollX+32<=playerX+20){
                         hitType=1;
                         playerHp-=8;
                         angerLevel++;
                }
            }
            else if(facingDir==1 && a.facing==1)
            {
                if(a.frame==3 && a.x+scrollX+46>=playerX && a.x+scrollX+46<=playerX+26+20)
                {
                    if(a.attack==1){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                    else if(a.attack==2){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                }
                if(a.command==3 && a.frame==4 && a.x+scrollX+32>=playerX && a.x+scrollX+32<=playerX+26+20){
                         hitType=1;
                         playerHp-=8;
                         angerLevel++;
                }
            }
            else if(facingDir==-1 && a.facing==-1)
            {
                if(a.frame==3 && a.x+scrollX-46<=playerX && a.x+scrollX-46>=playerX-26-20)
                {
                    if(a.attack==1){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                    else if(a.attack==2){
                      hitType=1;
                      playerHp-=6;
                      angerLevel++;
                    }
                }
                if(a.command==3 && a.frame==4 && a.x+scrollX-32<=playerX && a.x+scrollX-32>=playerX-26-20){
                         hitType=1;
                         playerHp-=8;
                         angerLevel++;
                }
            }
              if(hitType==1){
                   heldKey=0;
                   effectIndex=-1;
                   playerY=groundY;
                   recovering=true;
                   poseIndex=19;
                   actionTime=System.currentTimeMillis();
                   canAct=false;
                   if(facingDir*a.facing>0){
                    playerX+=21*facingDir;
                    facingDir=-a.facing;
                    playerAnchor = facingDir == 1 ? 36 : 40;
                    facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                  }
                  actionState =7;
              }

      }
      else if(!recovering && a.kind==3 && Math.abs(a.laneY-playerY)<=5)
      {
            if(facingDir==1 && a.facing==-1)
            {
                  // Boss blows: frame 11 costs 4 with attack 1 and 8 with attack 2. Sequence frames
                  // 5..8 cost 8 and push the player 3 px.
                  if(a.frame==11 && a.x+scrollX-39<=playerX+26 && a.x+scrollX-39>=playerX-16)
                  {
                        if(a.attack==1){
                           hitType=1;
                           playerHp-=4;
                           angerLevel++;
                        }
                        else if(a.attack==2){
                           hitType=1;
                           playerHp-=8;
                           angerLevel++;
                        }
                  }
                  // Sequence blows reach one boss-image width ahead, taken from the frame being
                  // shown.
                  if(a.attack==3 && a.frame>=5 && a.frame<=8 && a.x+scrollX-bossFrames[a.frame].getWidth()<=playerX+26
                         && a.x+scrollX-bossFrames[a.frame].getWidth()>=playerX-16){
                         hitType=3;
                         playerHp-=8;
                         angerLevel++;
                  }
            }
            else if(facingDir==-1 && a.facing==1)
            {
                  if(a.frame==11 && a.x+scrollX+39>=playerX-26 && a.x+scrollX+39<=playerX+16){
                        if(a.attack==1){
                           hitType=1;
                           playerHp-=4;
                           angerLevel++;
                        }
                        else if(a.attack==2){
                           hitType=1;
                           playerHp-=8;
                           angerLevel++;
                        }
                  }
                  if(a.attack==3 && a.frame>=5 && a.frame<=8 && a.x+scrollX+bossFrames[a.frame].getWidth()>=playerX-26
                         && a.x+scrollX+bossFrames[a.frame].getWidth()<=playerX+16){
                        hitType=3;
                        playerHp-=8;
                        angerLevel++;
                  }
            }
            else if(facingDir==1 && a.facing==1)
            {
                  if(a.frame==11 && a.x+scrollX+39>=playerX && a.x+scrollX+39<=playerX+26+16)
                  {
                      if(a.attack==1){
                         hitType=1;
                         playerHp-=4;
                         angerLevel++;
                      }
                      else if(a.attack==2){
                          hitType=1;
                          playerHp-=8;
                          angerLevel++;
                      }
                  }
                  if(a.attack==3 && a.frame>=5 && a.frame<=8 && a.x+scrollX+bossFrames[a.frame].getWidth()>=playerX
                         && a.x+scrollX+bossFrames[a.frame].getWidth()<=playerX+26+16){
                      hitType=3;
                      playerHp-=8;
                      angerLevel++;
                  }
            }
            else if(facingDir==-1 && a.facing==-1)
            {
                  if(a.frame==11 && a.x+scrollX-39<=playerX && a.x+scrollX-39>=playerX-26-16)
                  {
                      if(a.attack==1){
                          hitType=1;
                          playerHp-=4;
                          angerLevel++;
                      }
                      else if(a.attack==2){
                          hitType=1;
                          playerHp-=8;
                          angerLevel++;
                      }
                  }
                  if(a.attack==3 && a.frame>=5 && a.frame<=8 && a.x+scrollX-bossFrames[a.frame].getWidth()<=playerX
                         && a.x+scrollX-bossFrames[a.frame].getWidth()>=playerX-26-16){
                       hitType=3;
                       playerHp-=8;
                       angerLevel++;
                  }
            }
            // The special hits within 40 px of the glow centre while part is 9..16, for 10.
            if(a.attack==4 && a.part>=9 && a.part<=16
                    && Math.abs(a.x+scrollX+bossFrames[a.frame].getWidth()/2*a.facing-playerX)<=40){
                 hitType=2;
                 playerHp-=10;
                 angerLevel++;
            }
            // A live wave hurts when its front, 32 px ahead, overlaps the player's 26 px body, for
            // 10.
            for(int i=0;i<effects.size();i++){
                 GameState ef=(GameState)effects.elementAt(i);
                 if(ef.facing==1 && facingDir==-1){
                      if(ef.x+scrollX+32>=playerX-26 && ef.x+scrollX<=playerX){
                          hitType=2;
                          playerHp-=10;
                          angerLevel++;
                      }
                 }
                 else if(ef.facing==-1 && facingDir==1){
                      if(ef.x+scrollX-32<=playerX+26 && ef.x+scrollX-32>=playerX){
                          hitType=2;
                          playerHp-=10;
                          angerLevel++;
                      }
                 }
                 else if(ef.facing==1 && facingDir==1){
                      if(ef.x+scrollX+32>=playerX && ef.x+scrollX<=playerX+26){
                          if(facingDir*a.facing>0){
                            playerX+=21*facingDir;
                            facingDir=-a.facing;
                            playerAnchor = facingDir == 1 ? 36 : 40;
                            facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                          }
                          hitType=2;
                          playerHp-=10;
                          angerLevel++;
                      }
                 }
                 else if(ef.facing==-1 && facingDir==-1 && ef.x+scrollX-32<=playerX && ef.x+scrollX>=playerX-26
                         && ef.x+scrollX+32>=playerX && ef.x+scrollX<=playerX+26){
                      if(facingDir*a.facing>0){
                        playerX+=21*facingDir;
                        facingDir=-a.facing;
                        playerAnchor = facingDir == 1 ? 36 : 40;
                        facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                      }
                      hitType=2;
                      playerHp-=10;
                      angerLevel++;
                 }
            }
            // The knockdown for hitType 2 also removes every wave on screen, so a wave lands only
            // once.
            if(hitType!=1 && hitType!=3){
                if(hitType==2){
                   heldKey=0;
                   effectIndex=-1;
                   playerY=groundY;
                   recovering=true;
                   poseIndex=19;
                   actionStep=0;
                   groundY=playerY;
                   actionTime=System.currentTimeMillis();
                   effects.removeAllElements();
                   canAct=false;
                   if(facingDir*a.facing>0){
                     playerX+=21*facingDir;
                     facingDir=-a.facing;
                     playerAnchor = facingDir == 1 ? 36 : 40;
                     facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                   }
                   actionState =8;
                }
            }
            else{
                   heldKey=0;
                   effectIndex=-1;
                   playerY=groundY;
                   recovering=true;
                   poseIndex=19;
                   actionTime=System.currentTimeMillis();
                   canAct=false;
                   if(facingDir*a.facing>0){
                      playerX+=21*facingDir;
                      facingDir=-a.facing;
                      playerAnchor = facingDir == 1 ? 36 : 40;
                      facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                   }
                   // A sequence blow also pushes the player 3 px back, kept within the screen.
                   if(hitType==3){
                     playerX-=facingDir*3;
                     if(actionStep<=4){
                        if(playerX>=viewWidth)
                          playerX=viewWidth;
                        else if(playerX<=0)
                          playerX=0;
                     }
                   }
                   actionState =7;
            }
        }
      else if(!recovering && a.kind==8)
       {
            // An arm hits when arm.y + 29 is within 5 px of groundY and its x overlaps the player.
            // The arm is then removed and the player knocked down.
            if(Math.abs(groundY-(a.y+29))<5){
                if(facingDir==1){
                    if(a.x+scrollX-19<=playerX+26 && a.x+scrollX>=playerX)
                    {
                      hitType=1;
                      sprites.removeElement(a);
                    }
                }
                else if(facingDir==-1 && a.x+scrollX-19<=playerX && a.x+scrollX>=playerX-26){
                        hitType=1;
                        sprites.removeElement(a);
                }
            }
            if(hitType==1){
              heldKey=0;
              effectIndex=-1;
              playerY=groundY;
              recovering=true;
              poseIndex=19;
              actionStep=0;
              groundY=playerY;
              actionTime=System.currentTimeMillis();
              canAct=false;
              if(facingDir*a.facing>0){
                  playerX+=21*facingDir;
                  facingDir=-a.facing;
                  playerAnchor = facingDir == 1 ? 36 : 40;
                  facingFlip = facingDir == 1 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
              }
              actionState =8;
            }
         }
      else  if(!recovering && a.kind==9 && Math.abs(groundY-a.y)<5 && Math.abs(playerX-(a.x+scrollX))<=8)
       {
            // Example: playerHp 150 plus 40 is capped at 176.
            playerHp+=40;
            playerHp=playerHp>=176?176:playerHp;
            sprites.removeElement(a);
      }
      // Anger is capped here after every check.
      angerLevel=angerLevel>=33?33:angerLevel;
      // Any hp at or below zero switches to the knockout state on each call, whatever move was
      // running.
      if(playerHp<=0)
   {
    actionState =9;
  }
 }

  private void drawDialogue(DirectGraphics dg,Graphics g){
          // Draws the battle scene as it stands, without the update steps, so enemies hold still
          // under the letterbox. drawSprites still runs its player hit tests and removals.
          drawBackground(g);
          drawSprites(g,dg);
           g.setColor(0);
           g.fillRect(0, 0, viewWidth, 47);
            g.fillRect(0, viewHeight - 47, viewWidth, 47);
            talkSheet.drawFrame(g,0, 0, viewHeight-47, Graphics.TOP|Graphics.LEFT);
            talkSheet.drawFrame(g,1, viewWidth-12, viewHeight-47, Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, viewWidth, viewHeight);
            // The move screen may have set talkFrame to null, so it is loaded again here when
            // missing.
            if(talkFrame==null)
              try{
                talkFrame=Image.createImage("/res/talk2.png");
            }catch(Exception e){}
              for(int i=0;i<8;i++){
                g.drawImage(talkFrame,12+i*19,viewHeight-47,Graphics.TOP|Graphics.LEFT);
                 g.drawImage(talkFrame,12+i*19,viewHeight-3,Graphics.TOP|Graphics.LEFT);
              }
              // speaker portrait for the current line
              switch(dialogIndex)
              {
               case 0:
                   if(lineIndex==0)
                     talkHeadSheet.drawFrame(g,0, 0,  viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                   else if(lineIndex==1)
                     talkHeadSheet.drawFrame(g,2, viewWidth-48,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                   break;
                case 1:
                   if(lineIndex==0)
                     talkHeadSheet.drawFrame(g,2, viewWidth-48, viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                   else if(lineIndex==1)
                     talkHeadSheet.drawFrame(g,0,0,viewHeight-47-61, Graphics.TOP|Graphics.LEFT);
                   break;
                 case 2:
                    if(lineIndex==0)
                     talkHeadSheet.drawFrame(g,2, viewWidth-48, viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    else if(lineIndex==1)
                     talkHeadSheet.drawFrame(g,0,0,viewHeight-47-61, Graphics.TOP|Graphics.LEFT);
                    break;
                 case 3:
                     talkHeadSheet.drawFrame(g,2, viewWidth-48,viewHeight-47-61, Graphics.TOP|Graphics.LEFT);
                     break;
                 case 4:
                     if(lineIndex==0 || lineIndex==2 || lineIndex==4)
                       talkHeadSheet.drawFrame(g,1, viewWidth-48,viewHeight-47-61, Graphics.TOP|Graphics.LEFT);
                     else if(lineIndex==1 || lineIndex==3)
                       talkHeadSheet.drawFrame(g,0,0,viewHeight-47-61, Graphics.TOP|Graphics.LEFT);
                     break;
                 case 5:
                    if(lineIndex==0)
                      talkHeadSheet.drawFrame(g,2,viewWidth-48,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    else if(lineIndex==1 || lineIndex==3)
                      talkHeadSheet.drawFrame(g,0,0,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    else if(lineIndex==2)
                      talkHeadSheet.drawFrame(g,1,viewWidth-48,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    break;
                 case 6:
                    if(lineIndex==0)
                      talkHeadSheet.drawFrame(g,2,viewWidth-48,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    else if(lineIndex==1 || lineIndex==3)
                      talkHeadSheet.drawFrame(g,0,0,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    else if(lineIndex==2)
                      talkHeadSheet.drawFrame(g,1,viewWidth-48,viewHeight-47-61,Graphics.TOP|Graphics.LEFT);
                    break;
                 default:
                    break;
             }
              g.setClip(0, 0, viewWidth, viewHeight);
              g.setColor(0xffffff);
              g.setFont(font);
              // text is shown twelve characters at a time
              try{

              // chunkIndex runs 0..length/12. The chunk that reaches the end of the line draws at
              // viewHeight-30 and the others at viewHeight-24, and each stays 1.5 s. Example, 30
              // characters: chunks 0 and 1 show 12 each, chunk 2 the last 6, and chunk 3 moves on.
              // When the length is a multiple of 12, one extra chunk shows an empty string.
              if(chunkIndex<=dialogLines[dialogIndex][lineIndex].length()/12){
                 if(chunkIndex*12+12>=dialogLines[dialogIndex][lineIndex].length())
                 g.drawString(dialogLines[dialogIndex][lineIndex].substring(chunkIndex*12), 11 , viewHeight-30,Graphics.TOP|Graphics.LEFT);
                 else
                 g.drawString(dialogLines[dialogIndex][lineIndex].substring(chunkIndex*12,(chunkIndex+1)*12), 11 , viewHeight-24,Graphics.TOP|Graphics.LEFT);
                 if(System.currentTimeMillis()-dialogTime>=1500l){
                     dialogTime=System.currentTimeMillis();
                     chunkIndex++;
                 }

              }
             else  {
                 lineIndex++;
                 chunkIndex=0;
                 dialogTime=System.currentTimeMillis();
              }
              }catch(Exception ex)
              {

              }
           // At the end of a scene dialogIndex moves on and, by default, the battle resumes.
           if(lineIndex>=dialogLines[dialogIndex].length)
           {
                inDialogue=false;
                dialogIndex++;
                lineIndex=0;
                chunkIndex=0;
                inBattle=true;
                // After scene 1 (dialogIndex 2) the move screen opens before the first fight.
                if(dialogIndex==2){
                    inBattle=false;
                    inChoice=true;
                }
                if(dialogIndex==3 && dialogIndex==5 && dialogIndex==6){
                     inDialogue=false;
                     inBattle=true;
                     canAct=true;
                }

               // After scene 3 the bars close and stage 2 is set up.
               if(dialogIndex==4)
               {
                   inDialogue=false;
                   screenState=0;
                   inBattle=true;
               }

               // After scene 6 the bars close on the result screen. resultKind is still 0, so
               // drawTransition turns it into 1, a win.
               if(dialogIndex==7)
                {
                   inBattle=true;
                   inDialogue=false;
                   screenState=2;
                }

               // After scene 0 the dialogue carries straight on into scene 1 with input off.
               if(dialogIndex==1){
                   dialogTime=System.currentTimeMillis();
                   canAct=false;
                   inDialogue=true;
               }
           }
    }


   private void drawTransition(Graphics g){
      g.setColor(0);
      switch(screenState)
      {
      // bars close in, then the second stage is set up
      case 0:
           g.fillRect(0, 0, viewWidth, barHeight);
           g.fillRect(0, viewHeight-barHeight, viewWidth, barHeight);
           if(System.currentTimeMillis()-barTime>=150l)
           {
              barTime=System.currentTimeMillis();
              // The bars grow 4 px per 150 ms, so they meet at 104 px, viewHeight/2, after 26
              // steps, about 3.9 s.
              barHeight+=4;
           }
           // Closed: sets up stage 2 from the start of its scroll. choiceCount, playerHp and
           // angerLevel carry over from stage 1.
           if(barHeight>=viewHeight/2)
           {
                barHeight=viewHeight/2;
                inBattle=false;
                playerX=0;
                playerY=viewHeight-48;
                groundY=playerY;
                playerAnchor = 36;
                facingFlip = 0;
                stage=2;
                facingDir=1;
                scrollStep=6;
                stageStep=-1;
                actionState=0;
                poseIndex=0;
                scrollLimit=1200;
                stageOffset=0;
                // With playerX 0 the player is not past the margin, so the auto-scroll ends on the
                // next battle frame. That clears waveActive and turns input back on.
                autoScroll=true;
                waveActive=false;
                scrollX=0;
                heldKey=0;
                screenState=1;
          }
       break;
      // bars open again
      case 1:
           g.fillRect(0, 0, viewWidth, barHeight);
           g.fillRect(0, viewHeight-barHeight, viewWidth, barHeight);
           if(System.currentTimeMillis()-barTime>=150l)
           {
                barTime=System.currentTimeMillis();
                barHeight-=4;
                canAct=false;
           }
           // Fully open: input comes back, and wantSwitch plays scene 4 at the end of the next
           // battle frame.
           if(barHeight<=0)
           {
                barHeight=0;
                canAct=true;
                screenState=-1;

                wantSwitch=true;
           }
           // The battle keeps drawing underneath while the bars open.
           if(!inBattle)
              inBattle=true;
       break;
      // bars close before the result screen
       case 2:

           g.fillRect(0, 0, viewWidth, barHeight);
           g.fillRect(0, viewHeight-barHeight, viewWidth, barHeight);
           if(System.currentTimeMillis()-barTime>=150l)
           {
                barTime=System.currentTimeMillis();
                barHeight+=4;
       }
        if(barHeight>=viewHeight/2)
       {
             barHeight=viewHeight/2;
             screenState=-1;
             inBattle=false;
             // resultKind -1 marks a knockout; anything else becomes 1, the win screen.
             if(resultKind!=-1)
                resultKind=1;
             showResult=true;
        }
    break;
       default:
    break;
     }
  }

  public void advanceScroll(boolean ready){
      // Every 100 ms while ready, shifts the world and the player 6 px until the player is back at
      // the 54 px margin. Example: facing right at playerX 90, six steps, about 600 ms, bring
      // playerX to 54 and lower scrollX by 36.
      if(ready && System.currentTimeMillis()-pushTime>=100l)
       {
          pushTime=System.currentTimeMillis();
           if(facingDir==1 && playerX>54){
              scrollX-=6;
              playerX-=6;
              if(playerX<=54)
                 playerX=54;
           }
           else if(facingDir==-1 && playerX<viewWidth-54 && scrollX<0)
           {
               scrollX+=6;
               playerX+=6;
               System.out.println("One----------");
               if(scrollX>0)
                 scrollX=0;
               if(playerX>=viewWidth-54)
                  playerX=viewWidth-54;
          }
          else
          {
            System.out.println("Two---------");
             // Margin reached: the pause ends here, and this also clears waveActive and re-enables
             // input.
             autoScroll=false;
             waveActive=false;
             canAct=true;
             // Unlocks a move and opens the move screen with the new entry selected: 2 after stage
             // 1 step 2, 3 after step 5, and 4 and 5 after stage 2 steps 1 and 4.
             if(pendingScene==2){
                choiceCount=2;
                choiceIndex = 1;

                pendingScene = 0;
                inBattle = false;
                inChoice = true;
            }
            else if(pendingScene==3){
                choiceCount=3;
                choiceIndex = 2;

                pendingScene = 0;

                inBattle = false;
                inChoice = true;
            }
            else if(pendingScene==5){
                pendingScene = 0;
                wantSwitch=true;
                canAct=false;
            }
            else if(pendingScene==6){
                choiceCount=4;
                choiceIndex = 3;

                pendingScene = 0;
                inBattle = false;
                inChoice = true;
            }
            else if(pendingScene==7){
                choiceCount=5;
                choiceIndex = 4;
                pendingScene = 0;

                inBattle = false;
                inChoice = true;
            }
            else if(pendingScene==8)
            {
                 pendingScene = 0;
                 wantSwitch=true;
                 canAct=false;
             }
        }
     }
  }
  private void drawHelp(Graphics g){
    // Page 2 is the help text and page 3 the contact details, chosen by the menu entry that opened
    // help. The clip stops 16 px above the bottom, so the scrolling rows never cover the back
    // label drawn last.
    g.setColor(0);
    g.fillRect(0, 0, viewWidth, viewHeight);
    g.setClip(0, 0, viewWidth, viewHeight-16);
    g.setColor(0x41aa25);
    g.setFont(font);
    if(menuIndex==2){
        if(helpText==null)
        helpText="\u4fa0\u5ba2\u884c\u4fa0\u4e4b\u5927\u8005\uff0c\u4e3a\u56fd\u4e3a\u6c11\u3002\u62e5\u6709\u4e00\u8eab\u6b66\u827a\u7684\u4f60\u60f3\u8981\u5b66\u6210\u4e0b\u5c71\uff0c\u4e3a\u56fd\u51fa\u529b\u3002\u4f60\u80fd\u514b\u670d\u5343\u96be\u4e07\u9669\uff0c\u51b2\u7834\u79cd\u79cd\u8003\u9a8c\u5417\uff1f\u64cd\u4f5c\u65b9\u5f0f\uff1a\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u6e38\u620f\u83dc\u5355\u65b9\u5411\u952e\uff1a\u79fb\u52a81\uff1a\u5de6\u817f\u8e223\uff1a\u53f3\u817f\u8e225\uff0d6\uff0d5\uff1a\u626b\u817f\uff08\u9700\u4e60\u5f97\uff096\uff0d5\uff0d6\uff1a\u62a1\u817f\uff08\u9700\u4e60\u5f97\uff095\uff0d6\uff0d6\uff1a\u6c14\u529f\u6ce2\uff08\u9700\u4e60\u5f97\uff0c\u4e14\u6c14\u69fd\u6ee1\uff096\uff0d5\uff0d5\uff1a\u65e0\u5f71\u811a\uff08\u9700\u4e60\u5f97\uff0c\u4e14\u6c14\u69fd\u6ee1\uff09";

        // The text is cut at fixed character offsets into seventeen rows 14 px apart, from y 2 to
        // 226 plus helpScroll. At the lowest offset, -126, the last row sits at y 100, and two
        // rows get nine leading spaces as an indent. Changing the text means changing these
        // offsets.
        g.drawString(helpText.substring(0, 3), 2, 2+helpScroll, Graphics.TOP|Graphics.LEFT);
        g.drawString(helpText.substring(3, 13), 2, 16+helpScroll, Graphics.TOP|Graphics.LEFT);
        g.drawString(helpText.substring(13, 23), 2, 30+helpScroll, Graphics.TOP|Graphics.LEFT);
        g.drawString(helpText.substring(23, 33), 2, 44+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(33, 43), 2, 58+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(43, 50), 2, 72+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(50, 55), 2, 86+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(55, 65), 2, 100+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(65, 71), 2, 114+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(71, 76), 2, 128+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(76, 81), 2, 142+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(81, 94), 2, 156+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(94, 107), 2, 170+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(107, 116), 2, 184+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString("         "+helpText.substring(116, 126), 2, 198+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString(helpText.substring(126, 135), 2, 212+helpScroll, Graphics.TOP|Graphics.LEFT);
         g.drawString("         "+helpText.substring(135), 2, 226+helpScroll, Graphics.TOP|Graphics.LEFT);
    }
    else if(menuIndex==3){
     g.setColor(0x41aa25);
     g.drawString("客服电话",viewWidth/2, viewHeight/2-35, Graphics.TOP|Graphics.HCENTER);
     g.drawString("000-12345678",viewWidth/2, viewHeight/2-20, Graphics.TOP|Graphics.HCENTER);
     g.drawString("客服信箱",viewWidth/2, viewHeight/2+10, Graphics.TOP|Graphics.HCENTER);
     g.drawString("service@support.example",viewWidth/2, viewHeight/2+25, Graphics.TOP|Graphics.HCENTER);
     }
    g.setColor(0xff0000);
    g.setClip(0, 0, viewWidth, viewHeight);
    // This is the label for the -7 key that keyPressed handles on the help screen.
    g.drawString("返回", viewWidth, viewHeight-2, Graphics.RIGHT|Graphics.BOTTOM);
  }
}
