/*
 * Runs the whole game on one full-screen 176x208 canvas: a background thread repaints all the
 * time, and paint, held to about 30 frames a second, dispatches on screenId to a painter that both
 * draws its screen and advances that screen's state, while keyPressed sends the same screenId to
 * the input handlers. Screens change through changeScreen, often by way of the loading screen 18,
 * which reads its next target from frameCounter. Most gameplay state sits in static fields shared
 * by painters, key handlers, the collision tests and the player state machine in updatePlayer,
 * with ActionTimer slots chosen by byte ids timing animations, tap windows and delays. Maps, role
 * animations, dialogue and images are read from binary resources under /res, and a map's items and
 * monster health are parked in a save slot when a portal leaves that map. Dialogue, help and about
 * text is wrapped into fixed-width lines in the small font.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MonkeyGameCanvas extends FullCanvas implements Runnable
{
    /**
     * Line spacing for all text is fontHeight + 1; linesPerPage and every menu and help layout are
     * derived from it.
     */
    public static final int fontHeight;
    /**
     * Font.getFont(0, 1, 8) asks for the system face, bold style and small size, using the MIDP
     * constant values.
     */
    public static final Font smallFont = Font.getFont(0, 1, 8);
    /**
     * The drawing code writes 176 and 208 as literals rather than these constants, so a different
     * screen size means changing those literals as well.
     */
    public static final int screenHeight = 208;
    public static final int LEFT = 1;
    /**
     * Rows of help text per page, computed in the static block.
     */
    public static final int linesPerPage;
    /**
     * Holds the destination of the loading screen: paintLoading calls changeScreen(frameCounter),
     * except for 19, 20 and 21, which start levels 1, 2 and 3.
     */
    public static int frameCounter;
    public static final int RIGHT = 0;
    /**
     * Pixels per frame for the freeze projectile and the walking cutscene actors, and the growth
     * of deathOffset while the player dies.
     */
    public static int scrollSpeed;
    public static final int screenWidth = 176;
    /**
     * Vertical scroll of the about text; set to 208 - 3 * fontHeight when that screen opens, then
     * lowered by paintAbout.
     */
    int talkOffsetY;
    /**
     * Image slots shared by role parts, created once with the image count of the first role file
     * read (wukong, in the constructor); releaseRoles only empties the entries.
     */
    public static Image[] monsterImages;
    /**
     * Monster templates from the current role file, indexed by a roleLayer value minus one;
     * loadMap copies them into monsters and then sets this to null.
     */
    public Role[] roles;
    public static int platformDistance;
    public static boolean falling;
    /**
     * True while the player rides a platformLayer tile; moveLeft and moveRight then skip their
     * wall probe, and updatePlayer uses followCameraSlow instead of followCamera.
     */
    public static boolean onPlatform;
    public boolean isBossLevel;
    public boolean wantsItemA;
    public boolean wantsItemB;
    /**
     * The freeze projectile is in flight at flyingItemX, flyingItemY, moving right when
     * flyDirection is 0 and left when it is 1.
     */
    public static boolean flyingItemActive;
    public boolean showTalk;
    /**
     * Cutscene phase; 1 makes paintCutsceneRoles draw and animate monsters[1].
     */
    public int phase;
    /**
     * The offering effect is active at offeringX, offeringY and damages whatever enters its area
     * each frame.
     */
    public static boolean offeringActive;
    /**
     * In training this marks the current tutorial step as done: paintTraining shows the next tip
     * once timer 10 ends. Praise tips (tipState 2) also set it.
     */
    public boolean bossMusicFlag;
    public static boolean hasBackground;
    public static boolean jumpStarted;
    public static boolean jumpPeaked;
    /**
     * fireFlag, hasOfferMagic and freezeFlag record learned magic; they enable keys 0, 7 and 9,
     * and checkPortals requires them to leave the first three stages of level 1.
     */
    public boolean freezeFlag;
    public boolean fireFlag = false;
    public boolean hasOfferMagic = false;
    public static int soundOn;
    /**
     * Set when the player reaches a usable portal; paintGame acts on it at the end of the frame,
     * saving this map's state and loading the portal's target.
     */
    public static boolean portalPending;
    /**
     * Read by paintStatus on boss stages; on level 1 stage 4 it closes the curtain and ends the
     * stage.
     */
    public static boolean bossHitFlag;
    /**
     * While true, walking, rushing and jumping keys are ignored.
     */
    public static boolean suppressInput;
    private boolean quitFlag;
    /**
     * 1 while the hit spark (effect 23) plays at hitX, hitY; paintHitEffect clears it when the
     * effect ends.
     */
    public static int hitEffect;
    /**
     * Step of the training sparring sequence run by paintShifu, 0 when idle and up to 7; training
     * input is blocked in steps 3 and 4.
     */
    public int endingPhase;
    /**
     * 1 asks paint to start music on its next frame; stopMusic clears it.
     */
    public static int soundPending;
    /**
     * With poisonTicks, drains one blood point per status paint while ticks remain.
     */
    public static boolean poisoned;
    /**
     * True during a knockback until timer 11 ends; chasePlayer holds monsters still while it is
     * set.
     */
    public static boolean pushBack;
    /**
     * 1 when the current player action can damage; updatePlayer sets it every frame from
     * player.action.
     */
    public static int canAttack;
    public static TileMap backgroundMap;
    public static Player musicPlayer;
    public int[][][] savedItemData;
    public int[] savedItemCount;
    public Role[][] savedItems;
    /**
     * 0 for training and cutscenes, 1 to 4 for the game levels; with stageIndex it chooses music,
     * boss stages, talk heads and status digits.
     */
    public static int levelType;
    /**
     * Both bars run from 0 to 100; paintStatus draws blood at half scale and magic at quarter
     * scale.
     */
    public static int playerBlood;
    public static int playerMagic;
    public BossRole boss;
    /**
     * Reset on every status paint to the boss's current hp, which sets the boss bar length at one
     * third scale.
     */
    public static int maxBossHealth;
    private String[] operationKeys;
    private String[] operationActions;
    /**
     * platformTile, platformX and platformY record the ridden platform tile and its last position,
     * so checkCollision can carry the rider by the tile's movement.
     */
    public int platformTile;
    public static int flyDirection;
    public static int flyingItemX;
    public static int flyingItemY;
    /**
     * Index in map.portals of the portal queued by checkPortals.
     */
    public static int portalIndex;
    int titleX;
    public static int score;
    public int tipState;
    /**
     * Vertical speed in pixels per frame, negative upward; falls cap it at 16.
     */
    public static int jumpSpeed;
    private MainMidlet midletRef;
    int helpLineCount;
    int introRows;
    /**
     * Current screen: 0 game logo, 1 splash logo, 2 main menu, 3 play, 4 help, 5, 6, 9, 13, 16 and
     * 17 cutscenes, 7 training, 8 and 15 story, 10 settings, 11 about, 12 game over, 14 pause
     * menu, 18 loading.
     */
    public static int screenId;
    private Thread gameThread;
    private int magicPage;
    /**
     * One row per goods kind: entries 1 and 2 are the icon's offset inside the tools image and
     * entries 3 and 4 its width and height; paintHelp does not read entry 0.
     */
    private int[][] goodsRects;
    public Role goodsTemplate;
    /**
     * For each drop kind, the item's idle action and the action it plays when picked up.
     */
    public int[][] itemActions;
    private String[] goodsEffects;
    private int[][] savedMonsterHp;
    private String[] goodsTexts;
    /**
     * Per talk side, the x offset and width of that speaker's head in the head123 strip.
     */
    private int[][] headRects;
    private int helpSection;
    public static int pushDirection;
    public int landingY;
    private Image bloodImage;
    private Image bossBloodImage;
    private Image bossHeadImage;
    private Image bossNameImage;
    private Image cpNameImage;
    public static byte[] pngBuffer;
    public static final byte[] pngTrailer;
    public static final byte[] pngHeader;
    private Image gameLogoImage;
    private Image gameNameImage;
    private Image toolsImage;
    private Image headImage;
    private Image helpBackImage;
    private Image stageImage;
    private Image menuBackImage;
    private Image menuSelectImage;
    private Image numExpImage;
    private Image numLevelImage;
    private Image pauseBackImage;
    private Image wapLogoImage;
    private Image startImage;
    private Image talkFrameImage;
    private Image triangleImage;
    /**
     * Player y when the current jump began; jumpRise measures the rise from it.
     */
    public static int jumpStartY;
    /**
     * Key code of the latest key press, read by every key handler.
     */
    private static int lastKey;
    private int operationPage;
    /**
     * Step of the magic-learning sequence that paintGame runs under gameState 6.
     */
    public static int learnState;
    public static String backgroundName;
    public static String roleFileName;
    public static String mapName;
    /**
     * Phase within a screen: 0 curtain opening, 1 playing, 2 dialogue, 3 leaving, 4 free training,
     * 5 tutorial tip, 6 learning magic.
     */
    public static int gameState;
    /**
     * Index of the current training tip; handleTrainingKey completes it when the player performs
     * the matching move.
     */
    public int tutorialStep;
    public static int lives;
    public Role loadingRole;
    public Role[] items;
    public Role[] monsters;
    /**
     * 1 for a save slot that holds state from a portal exit; enterMap restores only such slots.
     */
    public int[] savedFlags;
    private int bgOffsetX;
    private int bgOffsetY;
    String musicName;
    public static int stageIndex;
    /**
     * Curtain value at which a cutscene's opening ends.
     */
    public int openLimit;
    /**
     * Half the height of the open band between the two black bars of paintCurtain: 0 is a black
     * screen and 104 fully open.
     */
    public static int curtain;
    /**
     * Per item slot: 0 idle action, 1 pickup action, 2 kind, 3 y where the drop began, 4 vertical
     * speed, 5 state (0 gone, 1 dropping, 2 resting, 3 picked up), 6 set while the drop still
     * rises.
     */
    public int[][] itemData;
    public static TileMap map;
    /**
     * Player state run by updatePlayer, for example 0 idle, 1 walking, 2 rushing, 3 crouching, 6
     * jumping, 10 to 12 the stone drop, 14 the attack combo, 19 knockback, 20 dying, 21 falling.
     */
    public static int playerState;
    public static int hitX;
    public static int hitY;
    public int platformX;
    public int platformY;
    /**
     * 1 while the left key is held, 3 for right and 2 for none; slideMove steers falls and
     * straight jumps with it.
     */
    public static int moveKey;
    /**
     * Tap counters for walking, the down key and attacks; each resets when its 300 ms window on
     * timer 2, 3 or 4 lapses.
     */
    public int[] keyTapCounts;
    public static int shakeCounter;
    public static int shakeOffset;
    /**
     * 1 when help or settings was opened from the main menu and 0 from the pause menu; it decides
     * where Back returns.
     */
    private int menuNavigated;
    public static Random random;
    private int helpPage;
    private int mainPage;
    private int menuCursor;
    private int settingsIndex;
    public Role shifu;
    public String learnedMagic;
    public int learnTextY;
    /**
     * Per bubble: diameter, x and y.
     */
    private int[][] bubbles;
    String soundLabel;
    /**
     * y of the first scrolling story line; starts at 208 and moves up.
     */
    private static int creditsY;
    private int startImageX;
    String[] aboutLines;
    private String[] ruleLines;
    private String ruleText;
    private String[] introLines;
    private String introText;
    private String[] helpTitles;
    public static String[] imageNames;
    private String[] mainMenuLabels;
    private String[] pauseMenuLabels;
    /**
     * Dialogue entries of two display lines each; the first line starts with the speaker's side
     * digit, except in story talks 8 and 9.
     */
    private String[][] talkLines;
    public static int poisonTicks;
    String[] wrappedLines;
    int talkLineCount;
    int talkSide;
    /**
     * Talks counted in the current scene, raised by loadTalk and at the end of a cutscene talk;
     * stageStops[stageStep - 1] is the x of the next pause.
     */
    int stageStep;
    /**
     * Index of the last stop; reaching it ends the scene instead of starting another talk.
     */
    int lastStage;
    int[] stageStops;
    int talkLineIndex;
    private boolean savedTutorialFlag;
    String aboutText;
    /**
     * Shared by all screens; its byte ids select separate countdowns: 8 serves many screens'
     * delays, 2 to 4 the tap windows, 9 and 10 the training and learning pauses, 11 knockback and
     * 13 regeneration.
     */
    public static ActionTimer timer;
    /**
     * paint skips a call until 33 ms have passed since the last painted frame.
     */
    public static long lastPaintTime;
    public static long lastFrameTime;
    /**
     * paintArrows writes 81 and 185 directly instead of reading these.
     */
    public static final int arrowX = 81;
    public static final int arrowY = 185;
    /**
     * 1 left, 2 straight up, 3 right; jumpStep is the horizontal pixels per frame of that jump.
     */
    public static int jumpDirection;
    private int selectFrame;
    /**
     * Vertical offsets cycled by paintSelector so the menu cursor bobs.
     */
    public int[] selectBounce;
    public static int jumpStep;
    public static Role player;
    /**
     * Damage and score per hit, set by updatePlayer from the current attack action and read by
     * damageMonster and damageBoss.
     */
    public static int attackPower;
    public static int hitScore;
    /**
     * Respawn point, taken from the level start or a portal's target.
     */
    public static int startX;
    public static int startY;
    /**
     * Growing step of the death rise in updatePlayer state 20.
     */
    public static int deathOffset;
    /**
     * Extra width added to a collision box on the attacking side when checkCollision runs in mode
     * 0 with side 1 or 3.
     */
    public int attackRange;
    /**
     * Counts replays of the offering effect, which ends after the fourth.
     */
    public static int blinkCount;
    public static int offeringX;
    public static int offeringY;

    static {
        fontHeight = smallFont.getHeight();
        // Help pages use the 185 px above the arrows: with a 12 px font, (185 - 12) / 13 gives 13
        // lines.
        linesPerPage = (185 - fontHeight) / (fontHeight + 1);
        timer = null;
        offeringX = 0;
        offeringY = 0;
        blinkCount = 0;
        offeringActive = false;
        flyingItemX = 0;
        flyingItemY = 0;
        flyDirection = 0;
        flyingItemActive = false;
        playerState = 0;
        suppressInput = false;
        deathOffset = 0;
        scrollSpeed = 4;
        jumpDirection = 2;
        jumpStep = 3;
        canAttack = 0;
        attackPower = 10;
        hitScore = 10;
        lastFrameTime = 0L;
        lastPaintTime = 0L;
        screenId = 3;
        musicPlayer = null;
        soundPending = 0;
        soundOn = 1;
        creditsY = 208;
        portalPending = false;
        portalIndex = 0;
        levelType = 0;
        stageIndex = 0;
        bossHitFlag = false;
        backgroundName = "bm1";
        hasBackground = false;
        mapName = "";
        roleFileName = "";
        startX = 0;
        startY = 0;
        curtain = 0;
        gameState = 0;
        learnState = 0;
        lives = 5;
        score = 0;
        playerBlood = 100;
        playerMagic = 100;
        pushBack = false;
        maxBossHealth = 450;
        poisonTicks = 0;
        poisoned = false;
        hitEffect = 0;
        hitX = 0;
        hitY = 0;
        moveKey = 2;
        pushDirection = 0;
        falling = false;
        jumpSpeed = 1;
        lastKey = 0;
        player = null;
        frameCounter = 0;
        // Shared by randomInt for every random choice.
        random = new Random();
        // Each loadImage call replaces this with a fresh buffer holding the rebuilt image bytes.
        pngBuffer = null;
        pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
        pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        shakeCounter = 0;
        shakeOffset = 0;
    }

    /**
     * Sets up text tables and fixed layout data, loads the player and goods templates, then opens
     * the splash screen and starts the render thread. The role loads come first, so player and
     * goodsTemplate already exist when the thread starts painting.
     */
    public MonkeyGameCanvas(MainMidlet midlet)
    {
        freezeFlag = false;
        learnedMagic = "";
        learnTextY = 0;
        gameThread = null;
        quitFlag = false;
        helpTitles = new String[]{"Introduction", "Rules", "Operation", "Tools\u2019Operation"};
        // Key sequences for the Operation help page, row for row with operationActions.
        operationKeys = new String[]{"6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35", "8", "88",
                "18", "28", "38", "7", "9", "0"};
        operationActions = new String[]{"Turn Right", "Turn Left", "Rush Rightwards", "Rush Leftwards", "Jump Upwards",
                "Jump Leftwards", "Jump Rightwards", "Attack Rightwards", "Attack Leftwards", "Normal Attack",
                "Continuous Attacks", "Jumping-attack", "Jumping-attack", "Jumping-attack", "Go Down", "Stonemanize",
                "Stonemanizing Attack", "Stonemanizing Attack", "Stonemanizing Attack", "Offering Fire",
                "Freezing Magic", "Magic Fire"};
        goodsTexts = new String[]{"Calabash", "Gold Coin", "Red Bottle", "Blue Bottle", "Magic", "Peach"};
        goodsEffects = new String[]{"Add up 1  life value", "Add up 200 points", "Add up 30 blood value", "Add up 30 blue bottle",
                "Learn new magic", "Fill full blood value"};
        introText = "In order to save girlfriend who has been witched into demon, Monkeyking needs to fight against the Spiderwoman, the ox and even the Sakyamuni!In game, he can learn new magic, such as Magic Fire, Freezing Magic, Stonemanizing and so on. And these magic would help you to defeat different kinds of formidable demons.On the way, you may get some scores for adding up your blood value through destroying death\u2019s-heard, and even get some life tools for rewards.Whether Moneyking can defeat the holy army and save his girlfriend or not? Let\u2019s take the challenge!";
        ruleText = "The player may take different actions to destroy demons in the map, and pick up tools to add up strength and magic value, and kill the final boss to pass this level. In the frontal three periods of the first level, the player must pick up the appointed magic scroll in order to pass the level.";
        goodsRects = new int[][]{{16, 14, 16, 14, 19}, {56, 0, 0, 16, 16}, {96, 40, 30, 12, 16}, {133, 28, 30, 12, 16},
                {15, 47, 47, 20, 22}, {57, 53, 30, 15, 15}};
        toolsImage = null;
        mainPage = 0;
        helpSection = 0;
        operationPage = 0;
        magicPage = 0;
        menuNavigated = 0;
        helpPage = 0;
        soundLabel = "On";
        musicName = "menu";
        talkOffsetY = 0;
        aboutText = "About:\n  Playworks is a professional company which deals in mobile games and other mobile products, you canfind the best and cheapest games here which can make your game experiencemuch more wonderful, each game is selected carefully by ourprofessional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.playworks.example to find the answers or email us at support@playworks.example, we will be always there and waitingfor you!\nPublished by Brightfield\nMail:info@brightfield.example\nQQ:000000000";
        pauseMenuLabels = new String[]{"Resume", "Help", "Settings", "menu"};
        settingsIndex = 0;
        pauseBackImage = null;
        helpBackImage = null;
        // Fifty entries bound how long one loaded talk can be after wrapping, two lines per entry.
        talkLines = new String[50][2];
        talkLineCount = 0;
        talkLineIndex = 0;
        talkSide = 0;
        stageStops = new int[5];
        lastStage = 0;
        stageStep = 0;
        talkFrameImage = null;
        headImage = null;
        bossHeadImage = null;
        headRects = new int[][]{{0, 35}, {35, 38}, {73, 31}};
        tutorialStep = 0;
        bossMusicFlag = false;
        tipState = 0;
        endingPhase = 0;
        savedTutorialFlag = false;
        gameLogoImage = null;
        wapLogoImage = null;
        menuSelectImage = null;
        gameNameImage = null;
        cpNameImage = null;
        // Starting one tile back lets the menu background drift 64 px before it wraps.
        bgOffsetX = -64;
        bgOffsetY = -64;
        menuBackImage = null;
        mainMenuLabels = new String[]{"Level Mode", "Plot Mode", "Help", "Settings", "About", "Exit"};
        menuCursor = 0;
        triangleImage = null;
        selectFrame = 0;
        selectBounce = new int[]{0, -1, 0, 1};
        startImage = null;
        startImageX = 176;
        bubbles = new int[30][3];
        titleX = 0;
        isBossLevel = false;
        showTalk = true;
        openLimit = 50;
        stageImage = null;
        bloodImage = null;
        bossBloodImage = null;
        bossNameImage = null;
        numExpImage = null;
        numLevelImage = null;
        itemActions = new int[][]{{0, 1}, {2, 3}, {4, 6}, {5, 6}, {7, 8}, {9, 9}};
        itemData = new int[20][7];
        phase = 0;
        keyTapCounts = new int[3];
        wantsItemA = false;
        wantsItemB = false;
        goodsTemplate = null;
        items = new Role[20];
        // Per save slot from mapSlot: up to 20 stored items. savedItemData keeps {kind, idle
        // action, pickup action} for each, and savedMonsterHp keeps up to 50 hp values.
        savedItems = new Role[8][20];
        savedItemData = new int[8][20][5];
        savedItemCount = new int[8];
        savedFlags = new int[8];
        savedMonsterHp = new int[8][50];
        attackRange = 4;
        this.midletRef = midlet;
        timer = new ActionTimer();
        map = new TileMap();
        backgroundMap = new TileMap();
        // The wukong file fills player and the goods file fills goodsTemplate; both are reused by
        // every level.
        loadRoles("wukong");
        loadRoles("goods");
        changeScreen(1);
        // Timer 0 is the idle countdown that updatePlayer state 0 waits on.
        timer.start((byte) 0, 3000L);
        startThread();
    }

    /**
     * Scrolls the map one pixel per frame when the player's screen position leaves the band 82 to
     * 94 across or 98 to 110 down, never past the map edges. Player x 300 with offsetX -200 sits
     * at screen x 100, so offsetX becomes -201 while the map still extends right of the screen.
     * The background gets the map offset divided by the column or row ratio plus 3 or 13, a
     * parallax: a 40-column map over a 20-column background divides by 5.
     */
    public void followCameraSlow() {
        if (player.posX + map.offsetX > 94) {
            if (map.columns * 16 + map.offsetX > 176) {
                map.offsetX = map.offsetX - 1;
            }
        } else if (player.posX + map.offsetX < 82 && map.offsetX < 0) {
            map.offsetX = map.offsetX + 1;
        }
        if (player.posY + map.offsetY > 110) {
            if (map.rows * 16 + map.offsetY > 208) {
                map.offsetY = map.offsetY - 1;
            }
        } else if (player.posY + map.offsetY < 98 && map.offsetY < 0) {
            map.offsetY = map.offsetY + 1;
        }
        if (hasBackground) {
            backgroundMap.offsetX = map.offsetX / (map.columns / backgroundMap.columns + 3);
            backgroundMap.offsetY = map.offsetY / (map.rows / backgroundMap.rows + 13);
        }
    }

    public void applyGravity() {
        // No ground 3 px below starts or continues a fall. falling is set while the fall
        // lasts; its first frame switches to state 21 with action 6.
        if (checkCollision(0, 0, jumpSpeed, player, 0, 3) == 0) {
            if (!falling) {
                playerState = 21;
                player.setAction(6);
                falling = true;
            }
            // Speed grows by one per frame of falling, up to 16 px.
            jumpSpeed++;
            if (jumpSpeed > 16) {
                jumpSpeed = 16;
            }
            player.posY = player.posY + jumpSpeed;
        } else if (falling) {
            falling = false;
            player.posY = landingY;
            jumpSpeed = 1;
            if (playerState != 12) {
                setPlayerState(9, 2, (byte) 0, 3000);
            }
        }
    }

    /**
     * Lets the held direction key steer 3 px per frame during falls and straight-up jumps.
     */
    public void slideMove() {
        if (moveKey == 3) {
            moveRight(3);
        } else if (moveKey == 1) {
            moveLeft(3);
        }
    }

    /**
     * Knockback arc: a short rise of up to 10 px from speed -4 while sliding 4 px per frame away,
     * left when pushDirection is 0. checkLanding(1) ends it and restarts timer 11 for one second.
     */
    public void pushJump() {
        jumpRise(-4, 10);
        if (pushDirection == 0) {
            moveLeft(4);
        } else if (pushDirection == 1) {
            moveRight(4);
        }
        checkLanding(1);
    }

    /**
     * One frame of a jump: rise at most 52 px from speed -10, move sideways by jumpStep (or steer
     * with slideMove for a straight jump), then test for landing.
     */
    public void jumpMove(int direction) {
        jumpRise(-10, 52);
        switch (direction) {
            case 1:
                moveLeft(jumpStep);
                break;
            case 2:
                slideMove();
                break;
            case 3:
                moveRight(jumpStep);
                break;
            default:
                break;
        }
        checkLanding(0);
    }

    /**
     * Steps in the facing direction, facing 0 being right.
     */
    public void walkForward(int step) {
        if (player.facing == 0) {
            moveRight(step);
        } else {
            moveLeft(step);
        }
    }

    /**
     * Falls as a stone with growing speed; on ground (1) or a solid top (3) it lands in state 12
     * with action 15, which updatePlayer treats as the strongest attack, so the impact deals
     * damage.
     */
    public void stoneDrop() {
        jumpSpeed++;
        if (jumpSpeed > 16) {
            jumpSpeed = 16;
        }
        player.posY = player.posY + jumpSpeed;
        int result = checkCollision(0, 0, jumpSpeed, player, 0, 0);
        if (result == 1 || result == 3) {
            player.posY = landingY;
            playerState = 12;
            jumpSpeed = 0;
            player.setAction(15);
        }
    }

    /**
     * Rise-and-fall step shared by jumps and knockbacks. Speed climbs by one per frame but stays
     * at -2 or faster until the rise from jumpStartY reaches height; then it restarts at 0 and
     * grows to 16. With -10 and 52 the player rises 9, 8, ... 2 px (44 px after eight frames),
     * then 2 px per frame until 52 px, and then falls.
     */
    public void jumpRise(int initialSpeed, int height) {
        // startJump and checkLanding clear jumpStarted, so the first call of a new jump records
        // its speed and start height.
        if (!jumpStarted) {
            jumpSpeed = initialSpeed;
            jumpStartY = player.posY;
            jumpStarted = true;
        }
        jumpSpeed++;
        if (jumpPeaked) {
            if (jumpSpeed > 16) {
                jumpSpeed = 16;
            }
        } else {
            if (jumpSpeed > -2) {
                jumpSpeed = -2;
            }
            if (jumpStartY - player.posY >= height) {
                jumpPeaked = true;
                jumpSpeed = 0;
            }
        }
        player.posY = player.posY + jumpSpeed;
    }

    /**
     * Faster camera used off platforms. It scrolls 2 px per frame once the player's screen x
     * leaves 58 to 116 and 4 px beyond 44 or 132; vertically the band is 69 to 116, with 4 px
     * above 52. A fast fall (jumpSpeed over 4) scrolls by jumpSpeed, clamped so the map's bottom
     * edge stays at screen y 208; for 20 rows that limit is offsetY -112.
     */
    public void followCamera() {
        if (player.posX + map.offsetX < 58 && map.offsetX < 0) {
            if (player.posX + map.offsetX < 44) {
                map.offsetX = map.offsetX + 4;
            } else {
                map.offsetX = map.offsetX + 2;
            }
        } else if (player.posX + map.offsetX > 116 && map.offsetX + map.columns * 16 > 176) {
            if (player.posX + map.offsetX > 132) {
                map.offsetX = map.offsetX - 4;
            } else {
                map.offsetX = map.offsetX - 2;
            }
        }
        if (player.posY + map.offsetY < 69 && map.offsetY < 0) {
            if (player.posY + map.offsetY < 52) {
                map.offsetY = map.offsetY + 4;
            } else {
                map.offsetY = map.offsetY + 2;
            }
        } else if (player.posY + map.offsetY > 116 && map.offsetY + map.rows * 16 > 208) {
            if (jumpSpeed > 4) {
                map.offsetY = map.offsetY - jumpSpeed;
                if (map.offsetY + map.rows * 16 < 208) {
                    map.offsetY = -(map.rows * 16 - 208);
                }
            } else {
                map.offsetY = map.offsetY - 2;
            }
        }
        if (hasBackground) {
            backgroundMap.offsetX = map.offsetX / (map.columns / backgroundMap.columns + 3);
            backgroundMap.offsetY = map.offsetY / (map.rows / backgroundMap.rows + 13);
        }
    }

    /**
     * Switches screenId after the setup each screen needs and raises soundPending so the next
     * paint starts that screen's music when sound is on; playMusic builds a player only when none
     * exists, which is why several cases stop the music first. It always returns 0, which the help
     * handler uses to reset helpSection in the same expression.
     */
    public int changeScreen(int screen) {
        soundPending = 1;
        switch (screen) {
            case 0:
                stopMusic();
                showGameLogo();
                break;
            case 1:
                stopMusic();
                if (wapLogoImage == null) {
                    wapLogoImage = loadImage("waplogo");
                }
                // The splash stays for 1.5 s on timer 8 before paint moves to the game logo.
                timer.start((byte) 8, 1500L);
                screenId = 1;
                break;
            case 2:
                showMainMenu();
                break;
            case 3:
                enterMap();
                break;
            case 4:
                helpSection = 0;
                mainPage = 0;
                screenId = 4;
                break;
            case 5:
                initIntroScene();
                break;
            case 6:
                initEscapeScene();
                break;
            case 7:
                initTraining();
                break;
            case 8:
            // Story screens free the level's maps, roles and boss images before the large start
            // image is loaded.
            case 15:
                releaseMaps();
                releaseRoles();
                releaseBossImages();
                startStory(screen);
                break;
            case 9:
                initTrainingEnd();
                break;
            case 10:
                screenId = 10;
                break;
            case 11:
                // The about text is wrapped once and its source dropped to save memory.
                if (aboutLines == null) {
                    aboutLines = wrapText(aboutText, smallFont, 156);
                    aboutText = null;
                }
                talkOffsetY = 208 - 3 * fontHeight;
                screenId = 11;
                break;
            case 12:
                releaseMaps();
                releaseRoles();
                releaseBossImages();
                // Game over starts with the curtain fully open; paintGameOver closes it.
                curtain = 104;
                screenId = 12;
                break;
            case 13:
                initShifuScene();
                break;
            case 14:
                stopMusic();
                settingsIndex = 0;
                screenId = 14;
                break;
            case 18:
                stopMusic();
                // Resets the map offset and loads the loading animation; paintLoading then moves
                // on to the screen held in frameCounter.
                map.offsetX = 0;
                map.offsetY = 0;
                loadRoles("loading");
                screenId = 18;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Runs when a dialogue finishes or is skipped. On a boss stage, stageStep 1 is the opening
     * talk, so the boss starts fighting; stageStep 2 is the talk loaded by damageBoss, so the boss
     * type decides what follows: a cutscene, level 4, or the closing story screen 15.
     */
    public void onTalkEnd() {
        if (isBossLevel) {
            if (stageStep == 1) {
                boss.activate();
            } else if (stageStep == 2) {
                if (boss.type == 14) {
                    initBossEndScene();
                } else if (boss.type == 15) {
                    stopMusic();
                    startLevel(4, 1, 13, 1, "bm4", "m4_1", "g4");
                } else if (boss.type == 16) {
                    changeScreen(15);
                }
            }
        }
    }

    /**
     * Ends a jump or knockback when checkCollision reports contact: the jump flags reset and the
     * player snaps to landingY. Ground (1) or a solid top (3) plays the landing state; a side hit
     * (4) or ceiling hit (5) switches to the falling state 21 instead. Mode 1 marks the knockback
     * case and restarts timer 11.
     */
    public void checkLanding(int mode) {
        int result = checkCollision(0, 0, jumpSpeed, player, 0, 0);
        if (result != 0) {
            jumpStarted = false;
            jumpSpeed = 0;
            jumpPeaked = false;
            player.posY = landingY;
            if (mode == 1) {
                timer.start((byte) 11, 1000L);
            }
            if (result != 1 && result != 3) {
                if (result == 4 || result == 5) {
                    playerState = 21;
                    player.setAction(6);
                }
            } else {
                setPlayerState(9, 2, (byte) 0, 3000);
            }
        }
    }

    /**
     * Steps left unless x would come within 10 px of the map's left edge. Off platforms, a wall
     * probe 4 px further left in mode 100 undoes the step when it reports a block (3).
     */
    public void moveLeft(int step) {
        if (player.posX > step + 10) {
            player.posX = player.posX - step;
            if (!onPlatform && checkCollision(0, 100, step, player, -4, 0) == 3) {
                player.posX = player.posX + step;
            }
        }
    }

    /**
     * Looks for a portal within 10 px of the player on both axes. On levels 1 and 2 a portal works
     * only while a live type-12 monster inside the visible cell window is also within 10 px of the
     * player; that monster plays action 1 and the portal is queued. On level 1, leaving stage 1, 2
     * or 3 without that stage's magic (fire, offering, freeze) opens the learning sequence with no
     * magic instead. Levels 3 and 4 queue any portal reached.
     */
    public void checkPortals() {
        for (int i = 0; i < map.portalCount; i++) {
            if (Math.abs(player.posX - map.portals[i].posX) < 10 && Math.abs(player.posY - map.portals[i].posY) < 10) {
                if (levelType == 1 || levelType == 2) {
                    for (int j = 0; j < monsters.length; j++) {
                        if (monsters[j] != null && monsters[j].hp > 0 && (monsters[j].posX < map.endColumn * 16
                                && monsters[j].posX > map.startColumn * 16 && monsters[j].posY < map.endRow * 16
                                && monsters[j].posY > map.startRow * 16 && (monsters[j].type == 12
                                && (Math.abs(player.posX - monsters[j].posX) < 10
                                && Math.abs(player.posY - monsters[j].posY) < 10)))) {
                            if (levelType == 1 && (stageIndex == 1 && !fireFlag && map.portals[i].stage == 2
                                    || stageIndex == 2 && !hasOfferMagic && map.portals[i].stage == 3
                                    || stageIndex == 3 && !freezeFlag && map.portals[i].stage == 4)) {
                                gameState = 6;
                                learnState = 0;
                                loadRoles("shifu");
                                learnMagic(0);
                            } else {
                                monsters[j].setAction(1);
                                portalIndex = i;
                                portalPending = true;
                            }
                        }
                    }
                    continue;
                }
                if (levelType == 3 || levelType == 4) {
                    portalIndex = i;
                    portalPending = true;
                }
            }
        }
    }

    /**
     * Mirror of moveLeft: the step is allowed while x stays 10 px inside the map's right edge, and
     * the wall probe looks 4 px to the right.
     */
    public void moveRight(int step) {
        if (player.posX + step + 10 < map.columns * 16) {
            player.posX = player.posX + step;
            if (!onPlatform && checkCollision(0, 100, step, player, 4, 0) == 3) {
                player.posX = player.posX - step;
            }
        }
    }

    // Returns 0 when free, 1 when standing on ground, 3 when blocked, 4 on a side hit, 5 on a ceiling hit.
    public int checkCollision(int side, int mode, int speed, Role role, int dx, int dy) {
        int[] box = role.getBox(1);
        if (box == null) {
            return 0;
        }
        // The probe offset moves both the box and the foot point x, y used for the cell lookup.
        box[0] += dx;
        box[1] += dy;
        int x = dx + role.posX;
        int y = dy + role.posY;
        if (mode == 0) {
            // Extending the box down by speed covers the distance the body travels this frame.
            box[3] += speed;
            if (side == 1) {
                box[0] -= attackRange;
            } else if (side == 3) {
                box[2] += attackRange;
            }
        } else if (mode == 100) {
            // Wall probes shorten the box by 2 px, lifting its bottom edge off the floor under it.
            box[3] -= 2;
        }
        int cellRow = y / 16;
        int cellCol = x / 16;
        // A -127 cell in platformLayer marks ground, and the foot snaps to the top of that cell.
        // Mode 1 stops here, so for it only marker cells count as ground; updateMonsterAi relies
        // on this to turn monsters at ledges, and in mode 100 a marker is also the only way to get
        // 1.
        if (mode != 0 && cellRow < map.rows && cellRow >= 0 && cellCol >= 0 && cellCol < map.columns) {
            if (map.platformLayer[cellRow][cellCol] == -127) {
                landingY = cellRow * 16;
                return 1;
            }
            if (mode == 1) {
                return 0;
            }
        }
        // Platform tiles may lie anywhere on the map, so mode 0 scans every cell of platformLayer,
        // including the animated tile ids loadMap copied there.
        if (mode == 0) {
            for (int r = 0; r < map.rows; r++) {
                for (int c = 0; c < map.columns; c++) {
                    if (map.platformLayer[r][c] > 0 && map.tiles[map.platformLayer[r][c] - 1].currentFrame().collision > 0) {
                        int tileX = map.tiles[map.platformLayer[r][c] - 1].currentFrame().boxX + c * 16
                                + map.tiles[map.platformLayer[r][c] - 1].offsetX;
                        int tileY = map.tiles[map.platformLayer[r][c] - 1].currentFrame().boxY + r * 16
                                + map.tiles[map.platformLayer[r][c] - 1].offsetY;
                        int tileWidth = map.tiles[map.platformLayer[r][c] - 1].currentFrame().boxWidth;
                        int tileHeight = map.tiles[map.platformLayer[r][c] - 1].currentFrame().boxHeight;
                        landingY = tileY;
                        // While riding a tile that has moved up since the last frame, the box is
                        // lifted 2 px and the stored height follows the tile.
                        if (onPlatform && platformTile == map.platformLayer[r][c] - 1 && tileY - platformY < 0) {
                            box[1] -= 2;
                            platformY = tileY;
                        }
                        // Lands only if the tile top is no more than 3 px above the box bottom as
                        // it was before this frame's fall. With box y 100 and height 36 (30 plus
                        // speed 6) the limit is 100 - 6 + 36 - 3 = 127: a tile top at 128 catches
                        // the body, one at 125 is passed.
                        if (box[1] < tileY && intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)
                                && tileY >= box[1] - speed + box[3] - 3) {
                            // First contact records the tile; on later frames the role moves
                            // sideways by the tile's change in x, so it rides a moving platform.
                            if (!onPlatform) {
                                platformTile = map.platformLayer[r][c] - 1;
                                platformX = tileX;
                                platformY = tileY;
                                platformDistance = Math.abs(box[0] - tileX);
                                onPlatform = true;
                            }
                            role.posX += tileX - platformX;
                            role.posY = tileY;
                            platformX = tileX;
                            platformY = tileY;
                            return 1;
                        }
                    }
                }
            }
        }
        // Reaching the solid-tile scan means no platform carried the role this frame.
        onPlatform = false;
        int ceilingHit = 0;
        // Solid tiles are only tested inside the visible window from startRow to endRow and
        // startColumn to endColumn.
        for (int row = map.startRow; row < map.endRow; row++) {
            for (int col = map.startColumn; col < map.endColumn; col++) {
                if (map.backLayer[row][col] > 0 && map.tiles[map.backLayer[row][col] - 1].currentFrame().collision > 0) {
                    int tileX = map.tiles[map.backLayer[row][col] - 1].currentFrame().boxX + col * 16
                            + map.tiles[map.backLayer[row][col] - 1].offsetX;
                    int tileY = map.tiles[map.backLayer[row][col] - 1].currentFrame().boxY + row * 16
                            + map.tiles[map.backLayer[row][col] - 1].offsetY;
                    int tileWidth = map.tiles[map.backLayer[row][col] - 1].currentFrame().boxWidth;
                    int tileHeight = map.tiles[map.backLayer[row][col] - 1].currentFrame().boxHeight;
                    // Collision 3 marks solid blocks: a body rising from below hits a ceiling (5);
                    // with side 0 any overlap blocks (3); with side 1 or 3 an overlap is a block
                    // when the feet were above the tile and the body is falling, and a side hit
                    // (4) otherwise.
                    if (map.tiles[map.backLayer[row][col] - 1].currentFrame().collision == 3) {
                        if (box[1] > tileY + tileHeight && speed < 0) {
                            if (ceilingHit == 0) {
                                ceilingHit = 1;
                            }
                            if (intersects(box[0], box[1] + speed, box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                                // A very fast rise keeps the foot where it was; otherwise the body
                                // is placed so its box top sits 10 px under the tile's bottom (4
                                // px for front-layer tiles).
                                if (speed < -8) {
                                    landingY = y;
                                } else {
                                    landingY = tileY + tileHeight + y - box[1] + 10;
                                }
                                return 5;
                            }
                        } else if (side != 1 && side != 3) {
                            if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                                // landingY is the foot y that puts the box bottom on the tile top.
                                // In mode 0 with foot y 100, box top 70 and height 36 (30 plus
                                // speed 6), it is tileY - (70 - 100 - 6) - 36 = tileY, so the foot
                                // rests on the tile.
                                landingY = tileY - (box[1] - y - speed) - box[3];
                                return 3;
                            }
                        } else if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                            if (box[1] + box[3] - speed <= tileY && speed > 0) {
                                landingY = tileY - (box[1] - y - speed) - box[3];
                                return 3;
                            }
                            return 4;
                        }
                    } else if (box[1] < tileY && mode == 0
                            && intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                        // Other nonzero collision values are one-way floors in mode 0 only: a tile
                        // whose top was more than 3 px above the box bottom before the fall is
                        // skipped, as with platforms.
                        if (mode == 0 && tileY < box[1] - speed + box[3] - 3) {
                            continue;
                        }
                        landingY = tileY - (box[1] - y - speed) - box[3];
                        return 1;
                    }
                }
                // Front-layer tiles follow the same rules as back-layer ones except for the 4 px
                // ceiling push-down.
                if (map.frontLayer[row][col] > 0 && map.tiles[map.frontLayer[row][col] - 1].currentFrame().collision > 0) {
                    int tileX = map.tiles[map.frontLayer[row][col] - 1].currentFrame().boxX + col * 16
                            + map.tiles[map.frontLayer[row][col] - 1].offsetX;
                    int tileY = map.tiles[map.frontLayer[row][col] - 1].currentFrame().boxY + row * 16
                            + map.tiles[map.frontLayer[row][col] - 1].offsetY;
                    int tileWidth = map.tiles[map.frontLayer[row][col] - 1].currentFrame().boxWidth;
                    int tileHeight = map.tiles[map.frontLayer[row][col] - 1].currentFrame().boxHeight;
                    if (map.tiles[map.frontLayer[row][col] - 1].currentFrame().collision == 3) {
                        if (box[1] > tileY + tileHeight && speed < 0) {
                            if (ceilingHit == 0) {
                                ceilingHit = 1;
                            }
                            if (intersects(box[0], box[1] + speed, box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                                if (speed < -8) {
                                    landingY = y;
                                } else {
                                    landingY = tileY + tileHeight + y - box[1] + 4;
                                }
                                return 5;
                            }
                        } else if (side != 1 && side != 3) {
                            if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                                landingY = tileY - (box[1] - y - speed) - box[3];
                                return 3;
                            }
                        } else if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)) {
                            if (box[1] + box[3] - speed <= tileY && speed > 0) {
                                landingY = tileY - (box[1] - y - speed) - box[3];
                                return 3;
                            }
                            return 4;
                        }
                    } else if (box[1] < tileY && mode == 0
                            && intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileWidth, tileHeight)
                            && (mode != 0 || tileY >= box[1] - speed + box[3] - 3)) {
                        landingY = tileY - (box[1] - y - speed) - box[3];
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the role's getBox(0) rectangle overlaps the given rectangle; the role's own
     * fields give its position, and roleX and roleY are not read.
     */
    public int hitsRect(int x, int y, int width, int height, Role role, int roleX, int roleY) {
        int[] box = role.getBox(0);
        if (box == null) {
            return 0;
        }
        if (intersects(box[0], box[1], box[2], box[3], x, y, width, height)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 when the player's attack box overlaps the role's body box, and records the spark
     * position: hitX is halfway from the body's left edge to the attack box's right edge. Body x
     * 100 with attack x 90 and width 30 gives hitX = 100 + (120 - 100) / 2 = 110; hitY is found
     * the same way.
     */
    public int attackHits(Role role) {
        int[] attackBox = player.getAttackBox();
        if (attackBox == null) {
            return 0;
        }
        int[] box = role.getBox(0);
        if (box == null) {
            return 0;
        }
        if (intersects(box[0], box[1], box[2], box[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3])) {
            hitX = box[0] + (attackBox[0] + attackBox[2] - box[0]) / 2;
            hitY = box[1] + (attackBox[1] + attackBox[3] - box[1]) / 2;
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 when the player's body box overlaps the role's; x and y are not read.
     */
    public int touches(int x, int y, Role role) {
        int[] playerBox = player.getBox(0);
        if (playerBox == null) {
            return 0;
        }
        int[] box = role.getBox(0);
        if (box == null) {
            return 0;
        }
        if (intersects(playerBox[0], playerBox[1], playerBox[2], playerBox[3], box[0], box[1], box[2], box[3])) {
            return 1;
        }
        return 0;
    }

    /**
     * Applies the player's attack to the boss once per swing: hit stays set until resetHitFlags
     * runs for the next attack. Action 13, the fire magic, never sets it, so fire damages on every
     * overlapping frame at its low power. The offering damages through a 50 x 20 rectangle above
     * offeringX, offeringY at power 1 per frame; that assignment also holds for other hits until
     * updatePlayer sets attackPower again.
     */
    public void checkBossHit() {
        if (canAttack == 1 && (!boss.hit && attackHits(boss) == 1)) {
            if (player.action != 13) {
                boss.hit = true;
            }
            showHitEffect();
            damageBoss();
        }
        if (offeringActive && 1 == hitsRect(offeringX - 25, offeringY - 20, 50, 20, boss, boss.posX, boss.posY)) {
            attackPower = 1;
            damageBoss();
        }
    }

    /**
     * Runs each play frame for a visible live monster: melee damage as in checkBossHit, then the
     * freeze projectile, the thaw timeout and the offering area.
     */
    public void checkMonsterHit(int index) {
        if (canAttack == 1 && (!monsters[index].hit && attackHits(monsters[index]) == 1)) {
            if (player.action != 13) {
                monsters[index].hit = true;
            }
            showHitEffect();
            damageMonster(index);
        }
        // The 6 x 6 freeze projectile freezes the first monster it touches, except types 10, 11
        // and 12, and is used up; the spark shows where it struck.
        if (flyingItemActive && monsters[index].type != 10 && monsters[index].type != 11 && monsters[index].type != 12
                && 1 == hitsRect(flyingItemX - 3, flyingItemY - 3, 6, 6, monsters[index], monsters[index].posX, monsters[index].posY)) {
            monsters[index].frozen = true;
            monsters[index].frozenTime = System.currentTimeMillis();
            hitX = flyingItemX;
            hitY = flyingItemY;
            showHitEffect();
            flyingItemActive = false;
        }
        // A frozen monster skips its AI in paintMonsters and thaws 5 s after being hit.
        if (monsters[index].frozen && System.currentTimeMillis() - monsters[index].frozenTime > 5000L) {
            monsters[index].frozen = false;
        }
        if (offeringActive && 1 == hitsRect(offeringX - 25, offeringY - 20, 50, 20, monsters[index], monsters[index].posX, monsters[index].posY)) {
            attackPower = 1;
            damageMonster(index);
        }
    }

    /**
     * Breaks text into lines no wider than width in font: a tab becomes seven spaces, a newline
     * ends a line, and a character that would overflow starts the next line, even inside a word.
     * The text after the last break is always appended, so text ending in a newline yields a final
     * empty line. A null text gives null.
     */
    public static final String[] wrapText(String text, Font font, int width) {
        if (text == null) {
            return null;
        }
        // A width narrower than the reference character is raised to that character's width.
        if (width < font.charWidth('\u7530')) {
            width = font.charWidth('\u7530');
        }
        int index = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        int spaceChar = 32;
        StringBuffer buffer = new StringBuffer(text);
        while (true) {
            if (text.length() <= index) {
                lines.addElement(text);
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }
            char ch = text.charAt(index);
            switch (ch) {
                case '\t':
                    {
                        buffer.delete(0, buffer.length());
                        buffer.append(text);
                        buffer.deleteCharAt(index);
                        buffer.insert(index, "       ");
                        text = buffer.toString();
                        continue;
                    }
                case '\n':
                    lines.addElement(text.substring(0, index));
                    text = text.substring(index + 1);
                    lineWidth = 0;
                    index = 0;
                    continue;
                default:
                    // With 6 px characters and width 156, 26 characters fit (156 px) and the 27th
                    // opens a new line.
                    if (lineWidth + font.charWidth(ch) > width) {
                        lines.addElement(text.substring(0, index));
                        text = text.substring(index);
                        lineWidth = 0;
                        index = 0;
                        continue;
                    }
                    lineWidth += font.charWidth(ch);
                    index++;
                    continue;
            }
        }
    }

    /**
     * Deep-copies an action into fresh Frame objects so each role instance owns its frame data.
     */
    public void copyAction(Action target, Action source) {
        target.frameCount = source.frameCount;
        target.frames = new Frame[target.frameCount];
        for (int i = 0; i < target.frameCount; i++) {
            target.frames[i] = new Frame();
            copyFrame(target.frames[i], source.frames[i]);
        }
    }

    /**
     * Copies a frame's part arrays element by element, plus its body rectangle (rect fields) and
     * attack rectangle (hit fields).
     */
    public void copyFrame(Frame target, Frame source) {
        target.originX = source.originX;
        target.originY = source.originY;
        target.partCount = source.partCount;
        target.imageIds = new byte[target.partCount];
        target.offsetXs = new int[target.partCount];
        target.partX = new int[target.partCount];
        target.partY = new int[target.partCount];
        target.widths = new int[target.partCount];
        target.heights = new int[target.partCount];
        target.offsetYs = new int[target.partCount];
        for (int i = 0; i < target.partCount; i++) {
            target.imageIds[i] = source.imageIds[i];
            target.offsetXs[i] = source.offsetXs[i];
            target.partX[i] = source.partX[i];
            target.partY[i] = source.partY[i];
            target.widths[i] = source.widths[i];
            target.heights[i] = source.heights[i];
            target.offsetYs[i] = source.offsetYs[i];
        }
        target.rectX = source.rectX;
        target.rectY = source.rectY;
        target.rectW = source.rectW;
        target.rectH = source.rectH;
        target.hitX = source.hitX;
        target.hitY = source.hitY;
        target.hitW = source.hitW;
        target.hitH = source.hitH;
    }

    /**
     * Makes a new instance of a template at x, y: stats and actions are copied, while fields such
     * as facing, the current action, dropTable and hit flags keep the target's own values.
     */
    public void copyRole(Role target, Role source, int x, int y) {
        target.type = source.type;
        target.hp = source.hp;
        target.actionCount = source.actionCount;
        target.power = source.power;
        target.posX = x;
        target.posY = y;
        target.range = source.range;
        target.speed = source.speed;
        target.hp = source.hp;
        target.defense = source.defense;
        target.actions = new Action[source.actionCount];
        for (int i = 0; i < target.actionCount; i++) {
            target.actions[i] = new Action();
            copyAction(target.actions[i], source.actions[i]);
        }
    }

    /**
     * Moves a bubble back out along one axis once it has come near the centre: axis 0 resets x and
     * axis 1 resets y, choosing one of two ranges at random.
     */
    public void resetBubble(int index, int axis) {
        if (axis == 0) {
            bubbles[index][1] = randomInt(0, 1) == 0 ? randomInt(0, 35) : randomInt(246, 176);
        } else if (axis == 1) {
            bubbles[index][2] = randomInt(0, 1) == 0 ? randomInt(0, 41) : randomInt(291, 208);
        }
    }

    /**
     * Loads the teacher's talk for a stage's magic and grants it: 1 fire, 2 offering, 3 freeze,
     * matching stageIndex when a scroll is picked up. 0 loads the refusal talk and grants nothing;
     * checkPortals uses it when the stage's magic is still missing. learnTextY starts at the
     * player's y so the caption rises from there.
     */
    public void learnMagic(int magic) {
        if (magic == 1) {
            loadTalk(19);
            fireFlag = true;
            learnedMagic = "Magic Fire";
        } else if (magic == 2) {
            loadTalk(20);
            hasOfferMagic = true;
            learnedMagic = "Offering Attack";
        } else if (magic == 3) {
            loadTalk(21);
            freezeFlag = true;
            learnedMagic = "Freezing";
        } else if (magic == 0) {
            loadTalk(22);
            learnedMagic = "";
        }
        learnTextY = player.posY;
    }

    /**
     * Shows one training message as a talk in gameState 5; every text starts with 2, the side
     * digit setTalkText reads. tipState tells handleTrainingKey what follows: 0 free training, 1
     * (a scolding) repeat the current step's tip, 2 (praise) mark the step done so the next tip
     * follows, 3 the partner's taunts while sparring. Tip 11 instead loads talk 7 in gameState 2,
     * whose end leaves training.
     */
    public void showTutorialTip(int tip) {
        gameState = 5;
        talkLineIndex = 0;
        // Clearing the flag makes paintTraining wait for the player to perform the new step.
        if (tip != 20 && tip != 21 && tip != 222) {
            bossMusicFlag = false;
        }
        tipState = 0;
        switch (tip) {
            case 0:
                setTalkText("2Press key 4 and key 6 to move.");
                break;
            case 1:
                setTalkText("2Press key 1,2,3 to jump in different directions.");
                break;
            case 2:
                setTalkText("2Press key 8 to go down.");
                break;
            case 3:
                setTalkText("2Double-press key 4 or 6 to rush.");
                break;
            case 4:
                setTalkText("2Well, not bad! Next do the normal attack");
                tipState = 2;
                break;
            case 5:
                setTalkText("2Press 5 Normal Attack,Continuous-press means continuous attacks.");
                break;
            case 6:
                setTalkText("2Press key 5 in the rush equaling to rushing-attack");
                break;
            case 7:
                setTalkText("2In jumping, press key 5 to attack.");
                break;
            case 8:
                setTalkText("2Well done!Do the final defense deadly attack.");
                tipState = 2;
                break;
            case 9:
                setTalkText("2Double-press key 8 changes you into stoneman, and make you feel no pains at all.");
                break;
            case 10:
                setTalkText("2In jumping, press key 8 to change you into stoneman, and drop to attack enemy.");
                break;
            case 11:
                gameState = 2;
                loadTalk(7);
                break;
            case 12:
                setTalkText("2It is so easy! Can\u2019t you do that?");
                tipState = 1;
                break;
            case 13:
                setTalkText("2You are so stupid!Try again!");
                tipState = 1;
                break;
            case 14:
                setTalkText("2It is my bad luck!");
                tipState = 1;
                break;
            case 15:
                setTalkText("2\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
                tipState = 1;
                break;
            case 20:
                setTalkText("2Monster, try me?");
                tipState = 3;
                break;
            case 21:
                setTalkText("2Let me teach you a lesson!");
                tipState = 3;
                break;
            case 22:
                setTalkText("2You\u2019d better go home and train better magic, then come here to challenge me.");
                tipState = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Chooses a MIDI file by screen and level and creates a player that loops forever (loop count
     * -1). Story screens 8 and 15 use pass, cutscenes 5, 6 and 9 and most of level 1 use road,
     * level 1 stages 2 and 4 and all of level 2 use hole. Screens not named keep the previous
     * musicName. Failures are only printed and leave musicPlayer as it was.
     */
    private void createMusicPlayer() {
        if (screenId == 2) {
            musicName = "menu";
        } else if (screenId != 8 && screenId != 15) {
            if (screenId != 5 && screenId != 6 && screenId != 9) {
                if (screenId == 7) {
                    musicName = "miao";
                } else if (screenId == 12) {
                    musicName = "gameover";
                } else if (screenId == 3) {
                    if (levelType == 1) {
                        if (stageIndex != 2 && stageIndex != 4) {
                            musicName = "road";
                        } else {
                            musicName = "hole";
                        }
                    } else if (levelType == 2) {
                        musicName = "hole";
                    } else if (levelType == 3) {
                        musicName = "di";
                    } else if (levelType == 4) {
                        musicName = "air";
                    }
                }
            } else {
                musicName = "road";
            }
        } else {
            musicName = "pass";
        }
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/res/mid/" + musicName + ".mid"),
                    "audio/midi");
            musicPlayer.setLoopCount(-1);
        } catch (IOException e) {
            System.out.println(e + "\u5efa\u7acb\u8072\u97f3\u932f\u8aa4");
        } catch (MediaException e) {
            System.out.println(e + "\u5efa\u7acb\u8072\u97f3\u932f\u8aa4");
        }
    }

    /**
     * Drops a map's source images so they can be collected; tile frames keep their own cut-out
     * images.
     */
    public void releaseMapImages(TileMap tileMap) {
        if (tileMap.images != null) {
            for (int i = 0; i < tileMap.images.length; i++) {
                tileMap.images[i] = null;
            }
            tileMap.images = null;
            System.gc();
        }
    }

    /**
     * Scrolls the wrapped about text up one pixel each time timer 8's 10 ms lapse ends, inside a
     * clip that spares the bottom three text rows, and returns to the main menu once the last line
     * has passed the top.
     */
    public void paintAbout(Graphics graphics) {
        paintMenuBack(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(smallFont);
        graphics.setColor(0);
        graphics.setClip(10, 0, 156, 208 - 3 * fontHeight);
        for (int i = 0; i < aboutLines.length; i++) {
            graphics.setColor(0);
            graphics.drawString(aboutLines[i], 11, smallFont.getHeight() * i + 10 + talkOffsetY, 0);
        }
        if (!timer.isRunning((byte) 8)) {
            talkOffsetY--;
            if (talkOffsetY < -aboutLines.length * smallFont.getHeight()) {
                changeScreen(2);
                System.gc();
            }
            timer.start((byte) 8, 10L);
        }
        paintSoftKey(graphics, "Back", 1);
    }

    /**
     * Draws the boss and, during play, applies hits to it. After hp reaches 0 the death animation
     * plays while dying is set, and once removed the boss is dropped. In the remaining case the
     * boss stays drawn until timer 8, started by damageBoss, ends; then gameState 2 shows the
     * defeat talk.
     */
    public void paintBoss(Graphics graphics) {
        if (boss == null) {
            return;
        }
        if (boss.hp > 0) {
            boss.paintRole(graphics);
            if (gameState == 1) {
                checkBossHit();
            }
        } else if (boss.dying) {
            boss.paintDeath(graphics);
        } else if (boss.removed) {
            boss = null;
            System.gc();
        } else {
            if (!timer.isRunning((byte) 8)) {
                gameState = 2;
            }
            boss.paintRole(graphics);
        }
    }

    /**
     * Draws value right to left, one 7 px digit every 6 px from x 167, until x reaches 124, so
     * exactly eight digits show, with leading zeros. Score 450 draws 0 at 167, 5 at 161, 4 at 155
     * and zeros from 149 down to 125.
     */
    public void paintScore(Graphics graphics, int value, int x) {
        if (x <= 124) {
            return;
        }
        paintDigit(x, 4, value % 10, 7, graphics);
        int rest = value / 10;
        x -= 6;
        paintScore(graphics, rest, x);
    }

    /**
     * One frame of level play: background or black, map, actors, hit spark and magic effects, then
     * the map's front layer over them, player logic and the status bar. On boss stages of levels 1
     * and 3 the player is drawn before the boss, elsewhere after. After drawing, gameState drives
     * the curtain, dialogue, magic learning and stage title, and a pending portal is carried out
     * last.
     */
    public void paintGame(Graphics graphics) {
        if (hasBackground) {
            graphics.setClip(0, 0, 176, 208);
            backgroundMap.paint(graphics);
        } else {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
        graphics.setClip(0, 0, 176, 208);
        map.paint(graphics);
        if (isBossLevel) {
            if (levelType != 1 && levelType != 3) {
                paintBoss(graphics);
                paintItems(graphics);
                player.paint(graphics);
            } else {
                player.paint(graphics);
                paintBoss(graphics);
                paintItems(graphics);
            }
        } else {
            paintMonsters(graphics);
            paintItems(graphics);
            player.paint(graphics);
        }
        paintHitEffect(graphics);
        // The offering effect replays at its stored spot until its fourth playback has finished.
        if (offeringActive) {
            player.paintEffect(graphics, 20, offeringX, offeringY, 2, 0);
            if (!player.isEffectPlaying(20)) {
                player.startEffect(20);
                blinkCount++;
                if (blinkCount > 3) {
                    blinkCount = 0;
                    offeringActive = false;
                }
            }
        }
        // The freeze projectile flies scrollSpeed px per frame and vanishes once it leaves the
        // screen on its side.
        if (flyingItemActive) {
            player.paintEffect(graphics, 21, flyingItemX, flyingItemY, 0, 0);
            if (flyDirection == 0) {
                flyingItemX += scrollSpeed;
                if (flyingItemX + map.offsetX > 176) {
                    flyingItemActive = false;
                }
            } else if (flyDirection == 1) {
                flyingItemX -= scrollSpeed;
                if (flyingItemX + map.offsetX < 0) {
                    flyingItemActive = false;
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        map.paintFront(graphics);
        updatePlayer(graphics);
        paintStatus(graphics);
        if (gameState == 0) {
            paintCurtain(graphics);
            // The curtain opens 2 px per frame, 52 frames from closed. Boss stages and level 4
            // stage 1 then open with a talk; other stages start play, the 10 s regeneration timer
            // and the 3 s stage title.
            if (curtain < 104) {
                curtain += 2;
                if (curtain >= 104) {
                    if (isBossLevel) {
                        if (levelType == 1) {
                            loadTalk(11);
                        } else if (levelType == 2) {
                            loadTalk(12);
                        } else if (levelType == 3) {
                            loadTalk(14);
                        } else if (levelType == 4) {
                            loadTalk(16);
                        }
                        gameState = 2;
                    } else if (levelType == 4 && stageIndex == 1) {
                        loadTalk(18);
                        gameState = 2;
                    } else {
                        gameState = 1;
                        timer.start((byte) 13, 10000L);
                        timer.start((byte) 8, 3000L);
                    }
                }
            }
        } else if (gameState == 2) {
            paintTalk(graphics);
        } else if (gameState == 6) {
            // Learning sequence: 10 waits for timer 9 after a scroll pickup, 0 waits for the
            // teacher's entrance and then talks (1), a key press moves on to the teaching
            // animation (2), and 3 shows the caption rising for 2 s before play resumes. An empty
            // learnedMagic, the refusal case, skips the caption.
            if (learnState != 3 && learnState != 10) {
                shifu.paintRole(graphics);
            }
            if (learnState == 10) {
                if (!timer.isRunning((byte) 9)) {
                    learnState = 0;
                }
            } else if (learnState == 0) {
                if (!shifu.isPlaying()) {
                    shifu.setAction(0);
                    shifu.playMode = 0;
                    learnState = 1;
                }
            } else if (learnState == 1) {
                paintTalk(graphics);
            } else if (learnState == 2) {
                if (!shifu.isPlaying()) {
                    learnState = 3;
                    timer.start((byte) 9, 2000L);
                }
            } else if (learnState == 3) {
                if (learnedMagic != null && !learnedMagic.equals("")) {
                    graphics.setClip(0, 0, 176, 208);
                    drawOutlinedString(graphics, "Learn " + learnedMagic,
                            (176 - smallFont.stringWidth("Learn " + learnedMagic)) / 2,
                            learnTextY + map.offsetY - 20, 255, 255, 255, 200, 0, 0);
                    learnTextY--;
                    if (!timer.isRunning((byte) 9)) {
                        gameState = 1;
                    }
                } else {
                    gameState = 1;
                }
            }
        } else if (gameState == 1) {
            // On the first map of a level the stage title shows while timer 8 runs; its image is
            // released afterwards.
            if (showTalk) {
                if (timer.isRunning((byte) 8)) {
                    paintStageTitle(graphics, levelType);
                } else if (stageImage != null) {
                    stageImage = null;
                    System.gc();
                }
            }
        } else if (gameState == 3) {
            // Closing curtain at the end of a stage; after level 1's boss it leads to the level
            // end cutscene.
            paintCurtain(graphics);
            curtain -= 2;
            if (curtain < 0 && (levelType == 1 && stageIndex == 4)) {
                initLevelEndScene();
            }
        }
        // Leaving through a portal: the current map's items and the hp of monster types 10 and 11
        // are saved under its slot, the target level, stage, start point and file names are taken
        // from the portal, and loading routes to screen 3, where enterMap restores any state saved
        // for the target map.
        if (portalPending) {
            int slot = mapSlot(mapName);
            saveItems(slot);
            saveMonsterHp(slot);
            levelType = map.portals[portalIndex].level;
            stageIndex = map.portals[portalIndex].stage;
            startX = map.portals[portalIndex].targetX;
            startY = map.portals[portalIndex].targetY;
            setMapNames(map.portals[portalIndex].backgroundName, map.portals[portalIndex].name,
                    map.portals[portalIndex].roleFileName);
            frameCounter = 3;
            changeScreen(18);
            portalPending = false;
        }
    }

    /**
     * Shows the logo until timer 8 (3 s from showGameLogo) runs out, then frees it and opens the
     * main menu.
     */
    public void paintGameLogo(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(gameLogoImage, 0, 0, 0);
        if (!timer.isRunning((byte) 8)) {
            gameLogoImage = null;
            System.gc();
            changeScreen(2);
        }
    }

    /**
     * Closes the curtain from fully open down to 20, shows the stage5 title image for 2 s on timer
     * 8, and returns to the main menu.
     */
    public void paintGameOver(Graphics graphics) {
        paintCurtain(graphics);
        if (curtain > 20) {
            curtain -= 2;
            if (curtain <= 20) {
                timer.start((byte) 8, 2000L);
            }
        } else {
            paintStageTitle(graphics, 5);
            if (!timer.isRunning((byte) 8)) {
                changeScreen(2);
            }
        }
    }

    /**
     * Draws and updates the 20 item slots by state itemData[i][5]: 1 falls through updateItemDrop,
     * 2 rests until the player touches it, and 3 plays the pickup action, after which the slot is
     * freed. The pickup effect depends on the kind: 0 adds 200 points, 1 a life, 2 30 blood, 3
     * fills blood, 4 adds 30 magic (bars capped at 100), and 5 is a magic scroll that starts
     * learning the current stage's magic.
     */
    public void paintItems(Graphics graphics) {
        for (int i = 0; i < 20; i++) {
            if (items[i] != null) {
                if (itemData[i][5] != 0) {
                    items[i].paint(graphics);
                }
                if (itemData[i][5] == 1) {
                    updateItemDrop(i);
                } else if (itemData[i][5] == 2) {
                    if (touches(items[i].posX, items[i].posY, items[i]) == 1) {
                        itemData[i][5] = 3;
                        items[i].setAction(itemData[i][1]);
                        items[i].playMode = 2;
                        switch (itemData[i][2]) {
                            case 0:
                                score += 200;
                                break;
                            case 1:
                                lives++;
                                break;
                            case 2:
                                playerBlood += 30;
                                if (playerBlood > 100) {
                                    playerBlood = 100;
                                }
                                break;
                            case 3:
                                playerBlood = 100;
                                break;
                            case 4:
                                playerMagic += 30;
                                if (playerMagic > 100) {
                                    playerMagic = 100;
                                }
                                break;
                            case 5:
                                {
                                    gameState = 6;
                                    learnState = 10;
                                    loadRoles("shifu");
                                    timer.start((byte) 9, 1000L);
                                    learnMagic(stageIndex);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                } else if (itemData[i][5] == 3 && !items[i].isPlaying()) {
                    itemData[i][5] = 0;
                    items[i] = null;
                }
            }
        }
    }

    /**
     * Draws the help screen for helpSection: 0 the list of four titles, 1 introduction pages, 2
     * the rules, 3 operation pages of eight key and action rows, 4 goods pages of four icons with
     * name and effect.
     */
    public void paintHelp(Graphics graphics) {
        paintMenuBack(graphics);
        switch (helpSection) {
            case 0:
                {
                    // The four titles are centred in a 120 px box starting at y 45: with a 12 px
                    // font, y = 45 + (120 - 52) / 2 = 79.
                    int y = 45 + (120 - 4 * (fontHeight + 1)) / 2;
                    paintMenu(graphics, helpTitles, 44, y, mainPage, 0);
                    break;
                }
            case 1:
                {
                    int x = (176 - smallFont.stringWidth(introLines[0])) / 2;
                    paintLines(graphics, introLines, x, 10, 0, helpPage, linesPerPage, fontHeight + 1);
                    break;
                }
            case 2:
                {
                    int x = (176 - smallFont.stringWidth(ruleLines[0])) / 2;
                    paintLines(graphics, ruleLines, x, 5, 0, 0, linesPerPage, fontHeight + 1);
                    break;
                }
            case 3:
                graphics.setClip(0, 0, 176, 208);
                // Keys are drawn in red at x 0 and their actions in black at x 27 on the same
                // rows.
                paintLines(graphics, operationKeys, 0, 20, 255, operationPage, 8, fontHeight + 1);
                paintLines(graphics, operationActions, 27, 20, 0, operationPage, 8, fontHeight + 1);
                break;
            case 4:
                if (toolsImage == null) {
                    toolsImage = loadImage("48");
                }
                for (int i = 0; i < 4; i++) {
                    int index = i + 4 * magicPage;
                    if (index < goodsRects.length) {
                        // Each icon is cut from the tools image by clipping to its size and
                        // drawing the image shifted by its offset; each item takes two text rows.
                        graphics.setClip(5, 18 + (fontHeight + 1) * 2 * (index % 4), goodsRects[index][3], goodsRects[index][4]);
                        graphics.drawImage(toolsImage, 5 - goodsRects[index][1],
                                18 + (fontHeight + 1) * 2 * (index % 4) - goodsRects[index][2], 0);
                    }
                }
                graphics.setClip(0, 12, 176, 170);
                paintLines(graphics, goodsTexts, 25, 18, 255, magicPage, 4, (fontHeight + 1) * 2);
                paintLines(graphics, goodsEffects, 7, 18 + fontHeight + 1, 0, magicPage, 4, (fontHeight + 1) * 2);
                break;
            default:
                break;
        }
        paintSoftKey(graphics, "Confirm", 0);
        paintSoftKey(graphics, "Back", 1);
    }

    /**
     * Builds a 119 x 120 panel from one image: image rows 0 to 69 on top, then image rows 43 to 92
     * below them, so the image needs at least 93 rows.
     */
    public void paintHelpBack(Graphics graphics, int x, int y) {
        if (helpBackImage == null) {
            helpBackImage = loadImage("helpback");
        }
        graphics.setClip(x, y, 119, 70);
        graphics.drawImage(helpBackImage, x, y, 0);
        graphics.setClip(x, y + 70, 119, 50);
        graphics.drawImage(helpBackImage, x, y + 70 - 43, 0);
    }

    /**
     * Runs the training sparring partner monsters[0] beside monsters[1]. Hitting the partner while
     * endingPhase is 0 starts a sequence: it vanishes for 1.5 s, reappears 35 px right of the
     * player with a taunt, after 1.5 s strikes and poisons the player for 30 ticks while the
     * screen shakes, knocks the player back, vanishes for 1 s and returns at x 230. The step-done
     * flag waits in savedTutorialFlag meanwhile and comes back at the end, with timer 10 delaying
     * the next tip.
     */
    public void paintShifu(Graphics graphics) {
        for (int i = 0; i < 2; i++) {
            if (i == 1 || i == 0 && endingPhase != 2 && endingPhase != 6) {
                monsters[i].paintRole(graphics);
            }
            if (i == 0) {
                if (endingPhase == 1) {
                    if (!monsters[i].isPlaying()) {
                        endingPhase = 2;
                        timer.start((byte) 7, 1500L);
                    }
                } else if (endingPhase == 2) {
                    if (!timer.isRunning((byte) 7)) {
                        endingPhase = 3;
                        monsters[0].posX = player.posX + 35;
                        monsters[0].setAction(2);
                        monsters[0].playMode = 2;
                        timer.start((byte) 7, 1500L);
                        showTutorialTip(randomInt(20, 22));
                    }
                } else if (endingPhase == 3) {
                    if (!monsters[i].isPlaying()) {
                        monsters[0].setAction(0);
                        monsters[0].playMode = 0;
                    }
                    if (!timer.isRunning((byte) 7)) {
                        gameState = 4;
                        endingPhase = 4;
                        monsters[0].setAction(1);
                        monsters[0].playMode = 2;
                        poisoned = true;
                        poisonTicks = 30;
                    }
                } else if (endingPhase == 4) {
                    shake();
                    if (!monsters[i].isPlaying()) {
                        int direction = 0;
                        if (monsters[0].posX < player.posX) {
                            direction = 1;
                        }
                        knockBack(0, direction);
                        endingPhase = 5;
                        monsters[0].setAction(3);
                        monsters[0].playMode = 2;
                        shakeOffset = 0;
                    }
                } else if (endingPhase == 5) {
                    if (!monsters[i].isPlaying()) {
                        endingPhase = 6;
                        monsters[0].setAction(2);
                        monsters[0].playMode = 2;
                        timer.start((byte) 7, 1000L);
                    }
                } else if (endingPhase == 6) {
                    if (!timer.isRunning((byte) 7)) {
                        monsters[0].posX = 230;
                        monsters[0].setAction(2);
                        monsters[0].playMode = 2;
                        endingPhase = 7;
                    }
                } else if (endingPhase == 7 && !monsters[i].isPlaying()) {
                    monsters[0].posX = 230;
                    monsters[0].setAction(0);
                    monsters[0].playMode = 0;
                    endingPhase = 0;
                    bossMusicFlag = savedTutorialFlag;
                    timer.start((byte) 10, 3000L);
                }
                if (player.posX > monsters[0].posX) {
                    monsters[0].facing = 1;
                } else {
                    monsters[0].facing = 0;
                }
            }
            // Both roles here only register the hit and show the spark; no damage is dealt.
            if (canAttack == 1 && (!monsters[i].hit && attackHits(monsters[i]) == 1)) {
                monsters[i].hit = true;
                showHitEffect();
                if (i == 0 && endingPhase == 0) {
                    endingPhase = 1;
                    savedTutorialFlag = bossMusicFlag;
                    bossMusicFlag = false;
                    monsters[0].setAction(3);
                    monsters[0].playMode = 2;
                }
            }
        }
    }

    /**
     * Draws the image for stage centred on screen, loading it on first use; callers free it when
     * the title time ends.
     */
    public void paintStageTitle(Graphics graphics, int stage) {
        if (stageImage == null) {
            stageImage = loadImage("stage" + stage);
        }
        graphics.setClip((176 - stageImage.getWidth()) / 2, (208 - stageImage.getHeight()) / 2, stageImage.getWidth(),
                stageImage.getHeight());
        graphics.drawImage(stageImage, (176 - stageImage.getWidth()) / 2, (208 - stageImage.getHeight()) / 2, 0);
    }

    /**
     * One frame of the training screen. After the curtain opens the player walks in; passing
     * stageStops[stageStep - 1] stops at a talk or, at the last stop, ends the scene. In free
     * training (4) the next tip waits for the current step to be done and timer 10 to end;
     * otherwise a random scolding comes every 8 s unless sparring is under way. gameState 3 goes
     * through loading to the training end scene (9), and talk or tip text shows in gameStates 2
     * and 5 unless the player is dying.
     */
    public void paintTraining(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        map.paint(graphics);
        paintShifu(graphics);
        player.paint(graphics);
        graphics.setClip(0, 0, 176, 208);
        map.paintFront(graphics);
        updatePlayer(graphics);
        paintHitEffect(graphics);
        paintStatus(graphics);
        if (timer.isRunning((byte) 8)) {
            paintStageTitle(graphics, 0);
        } else if (stageImage != null) {
            stageImage = null;
            System.gc();
        }
        paintCurtain(graphics);
        if (gameState == 0) {
            if (curtain < 104) {
                curtain += 2;
                if (curtain >= 104) {
                    startPlay();
                }
            }
        } else if (gameState == 1) {
            if (player.posX > stageStops[stageStep - 1]) {
                if (stageStep - 1 == lastStage) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                    gameState = 3;
                } else {
                    gameState = 2;
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
            }
        } else if (gameState == 4) {
            if (bossMusicFlag) {
                if (!timer.isRunning((byte) 10)) {
                    showTutorialTip(++tutorialStep);
                }
            } else {
                if (!timer.isRunning((byte) 9)) {
                    if (endingPhase == 0) {
                        showTutorialTip(randomInt(12, 15));
                    }
                    timer.start((byte) 9, 8000L);
                }
            }
        } else if (gameState != 2 && gameState != 5) {
            if (gameState == 3) {
                frameCounter = 9;
                changeScreen(18);
            }
        } else if (playerState != 20) {
            paintTalk(graphics);
        }
    }

    /**
     * Closes the curtain 2 px per frame, then shows the loading animation at screen centre for 800
     * ms and opens the screen in frameCounter; 19, 20 and 21 start levels 1, 2 and 3 at their
     * fixed start cells. The loading role is released afterwards.
     */
    public void paintLoading(Graphics graphics) {
        paintCurtain(graphics);
        if (curtain >= 0) {
            curtain -= 2;
            if (curtain < 0) {
                timer.start((byte) 8, 800L);
            }
        } else {
            loadingRole.paintEffect(graphics, 0, 88, 104, 0, 0);
            if (!timer.isRunning((byte) 8)) {
                if (frameCounter == 19) {
                    startLevel(1, 1, 17, 1, "bm1", "m1_1", "g1");
                } else if (frameCounter == 20) {
                    startLevel(2, 1, 14, 2, "null", "m2_1", "g2");
                } else if (frameCounter == 21) {
                    startLevel(3, 1, 8, 1, "bm3", "m3_1", "g3");
                } else {
                    changeScreen(frameCounter);
                }
                if (loadingRole != null) {
                    loadingRole = null;
                    System.gc();
                }
            }
        }
    }

    /**
     * Draws each live monster inside the visible cell window (types 15 and 16 always) and, during
     * play, moves it and applies hits. Most types run updateMonsterAi unless frozen; types 9 and
     * 19 chase the player, type 18 switches between actions 0 and 1 by horizontal distance, and
     * types 10, 11, 12, 14, 15 and 16 do not move. Dead monsters play their death and are dropped
     * once removed; a dead type 11 keeps effect 1 drawn, and dead types 14 to 16 start a talk when
     * timer 8 ends.
     */
    public void paintMonsters(Graphics graphics) {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null) {
                if (monsters[i].hp > 0) {
                    if (monsters[i].posX < map.endColumn * 16 && monsters[i].posX > map.startColumn * 16
                            && monsters[i].posY < (map.endRow + 1) * 16 && monsters[i].posY > map.startRow * 16
                            || monsters[i].type == 15 || monsters[i].type == 16) {
                        monsters[i].paintRole(graphics);
                        if (gameState == 1) {
                            if (monsters[i].type != 10 && monsters[i].type != 11 && monsters[i].type != 12
                                    && monsters[i].type != 9 && monsters[i].type != 18 && monsters[i].type != 14
                                    && monsters[i].type != 15 && monsters[i].type != 16 && monsters[i].type != 19
                                    && !monsters[i].frozen) {
                                updateMonsterAi(i);
                            } else if (monsters[i].type != 9 && monsters[i].type != 19) {
                                if (monsters[i].type == 18) {
                                    if (Math.abs(monsters[i].posX - player.posX) < monsters[i].range) {
                                        if (monsters[i].action != 1) {
                                            monsters[i].setAction(1);
                                        }
                                    } else if (monsters[i].action != 0) {
                                        monsters[i].setAction(0);
                                    }
                                }
                            } else {
                                chasePlayer(i);
                            }
                            checkMonsterHit(i);
                        }
                    }
                } else if (monsters[i].dying) {
                    monsters[i].paintDeath(graphics);
                } else if (monsters[i].removed) {
                    monsters[i] = null;
                    System.gc();
                } else if (monsters[i].type == 11) {
                    monsters[i].paintEffect(graphics, 1, monsters[i].posX, monsters[i].posY, 0, 0);
                } else if (monsters[i].type == 14 || monsters[i].type == 15 || monsters[i].type == 16) {
                    if (!timer.isRunning((byte) 8)) {
                        gameState = 2;
                    }
                    monsters[i].paintRole(graphics);
                }
            }
        }
    }

    /**
     * Menu background, centred title, the cpname image near the bottom, and the six entries with
     * their cursor.
     */
    public void paintMainMenu(Graphics graphics) {
        paintMenuBack(graphics);
        graphics.setClip((176 - gameNameImage.getWidth()) / 2, 5, gameNameImage.getWidth(), gameNameImage.getHeight());
        graphics.drawImage(gameNameImage, (176 - gameNameImage.getWidth()) / 2, 5, 0);
        graphics.setClip(45, 194, 82, 9);
        graphics.drawImage(cpNameImage, 45, 194, 0);
        paintMenu(graphics, mainMenuLabels, 61, 70, menuCursor, 0);
    }

    /**
     * Tiles the 64 x 32 menu image in a brick pattern, odd rows shifted by 32 px, and drifts it
     * one pixel down and right per frame; after 64 frames both offsets jump back to -64, which
     * matches the pattern, so the motion looks continuous.
     */
    public void paintMenuBack(Graphics graphics) {
        if (menuBackImage == null) {
            menuBackImage = loadImage("menuback");
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 9; j++) {
                graphics.setClip(i * 64 + bgOffsetX - (j % 2 == 1 ? 32 : 0), 32 * j + bgOffsetY, 64, 32);
                graphics.drawImage(menuBackImage, i * 64 - (j % 2 == 1 ? 32 : 0) + bgOffsetX, 32 * j + bgOffsetY, 0);
            }
        }
        bgOffsetX++;
        bgOffsetY++;
        if (bgOffsetX >= 0) {
            bgOffsetX = -64;
            bgOffsetY = -64;
        }
    }

    /**
     * Draws one digit from a horizontal strip of equal cells, 7 px from numexp or 9 px from
     * numlevel, by shifting the image left by digit cells under a one-cell clip; digit 3 of numexp
     * shows strip columns 21 to 27.
     */
    private void paintDigit(int x, int y, int digit, int size, Graphics graphics) {
        if (size == 7) {
            if (numExpImage == null) {
                numExpImage = loadImage("numexp");
            }
            graphics.setClip(x, y, 7, 7);
            graphics.drawImage(numExpImage, x - 7 * digit, y, 0);
        } else if (size == 9) {
            if (numLevelImage == null) {
                numLevelImage = loadImage("numlevel");
            }
            graphics.setClip(x, y, 9, 9);
            graphics.drawImage(numLevelImage, x - 9 * digit, y, 0);
        }
    }

    /**
     * Two black bars close toward the middle row 104: the top one is 104 - curtain tall and the
     * bottom one starts at 104 + curtain. At curtain 50 the open band is y 54 to 154; at 0 the
     * screen is black and at 104 nothing is covered.
     */
    public void paintCurtain(Graphics graphics) {
        graphics.setClip(0, 0, 176, 104 - curtain);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 104 - curtain);
        graphics.setColor(0);
        graphics.setClip(0, 104 + curtain, 176, 104 + curtain);
        graphics.fillRect(0, 104 + curtain, 176, 104 + curtain);
    }

    public void paintPauseMenu(Graphics graphics) {
        paintPauseBack(graphics);
        paintMenu(graphics, pauseMenuLabels, 64, 75, settingsIndex, 0);
        paintStatus(graphics);
    }

    /**
     * Tiles a 32 px pattern over the screen, then stretches the talk frame image into a 123 x 89
     * box: its left 83 px and its right part from image x 136 sit side by side, and the middle and
     * bottom bands reuse image rows starting at row 9.
     */
    public void paintPauseBack(Graphics graphics) {
        if (pauseBackImage == null) {
            pauseBackImage = loadImage("pauseback");
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                graphics.setClip(i * 32, 32 * j, 32, 32);
                graphics.drawImage(pauseBackImage, i * 32, 32 * j, 0);
            }
        }
        if (talkFrameImage == null) {
            talkFrameImage = loadImage("talkkuang");
        }
        graphics.setClip(30, 57, 83, 33);
        graphics.drawImage(talkFrameImage, 30, 57, 0);
        graphics.setClip(113, 57, 40, 33);
        graphics.drawImage(talkFrameImage, -23, 57, 0);
        graphics.setClip(30, 90, 83, 24);
        graphics.drawImage(talkFrameImage, 30, 81, 0);
        graphics.setClip(113, 90, 40, 24);
        graphics.drawImage(talkFrameImage, -23, 81, 0);
        graphics.setClip(30, 114, 83, 32);
        graphics.drawImage(talkFrameImage, 30, 105, 0);
        graphics.setClip(113, 114, 40, 32);
        graphics.drawImage(talkFrameImage, -23, 105, 0);
    }

    /**
     * Alternates shakeOffset between -2 and 2 on successive calls.
     */
    public static void shake() {
        shakeCounter++;
        if (shakeCounter >= 2) {
            shakeCounter = 0;
        }
        if (shakeCounter % 2 == 0) {
            shakeOffset = 2;
        } else {
            shakeOffset = -2;
        }
    }

    /**
     * Draws every label in black, the bobbing cursor 26 px to the left, and the selected label
     * again in red on top.
     */
    public void paintMenu(Graphics graphics, String[] labels, int x, int y, int selected, int page) {
        paintLines(graphics, labels, x, y, 0, page, 8, fontHeight + 1);
        paintSelector(graphics, x - 26, y - 4, selected);
        graphics.setColor(255, 0, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString(labels[selected], x, y + selected * (fontHeight + 1), 0);
    }

    /**
     * Steps the cursor image through the four selectBounce offsets every 100 ms, pacing itself on
     * timer 8.
     */
    public void paintSelector(Graphics graphics, int x, int y, int selected) {
        if (menuSelectImage == null) {
            menuSelectImage = loadImage("menuselect");
        }
        graphics.setClip(x, y + selected * (fontHeight + 1) + selectBounce[selectFrame], 24, 21);
        graphics.drawImage(menuSelectImage, x, y + selected * (fontHeight + 1) + selectBounce[selectFrame], 0);
        if (!timer.isRunning((byte) 8)) {
            selectFrame++;
            if (selectFrame > 3) {
                selectFrame = 0;
            }
            timer.start((byte) 8, 100L);
        }
    }

    /**
     * A single sound option with its On or Off label on the help panel.
     */
    public void paintSettings(Graphics graphics) {
        paintMenuBack(graphics);
        paintHelpBack(graphics, 29, 55);
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawString("Sound", 50, 95, 0);
        graphics.setColor(255, 0, 0);
        graphics.drawString(soundLabel, 100, 95, 0);
        paintSoftKey(graphics, "Change", 0);
        paintSoftKey(graphics, "Back", 1);
    }

    public void paintHitEffect(Graphics graphics) {
        if (hitEffect == 1) {
            player.paintEffect(graphics, 23, hitX, hitY, 2, 0);
            if (!player.isEffectPlaying(23)) {
                hitEffect = 0;
            }
        }
    }

    /**
     * Writes a soft-key label at the bottom, side 0 left-aligned and side 1 right-aligned, 4 px
     * from the edge, white with a grey outline.
     */
    private void paintSoftKey(Graphics graphics, String label, int side) {
        graphics.setFont(smallFont);
        switch (side) {
            case 0:
                graphics.setClip(4, 208 - fontHeight - 2, 50, 21);
                drawOutlinedString(graphics, label, 4, 208 - fontHeight - 2, 102, 102, 102, 255, 255, 255);
                break;
            case 1:
                graphics.setClip(176 - smallFont.stringWidth(label) - 4, 208 - fontHeight - 2, 50, 21);
                drawOutlinedString(graphics, label, 176 - smallFont.stringWidth(label) - 4, 208 - fontHeight - 2, 102, 102,
                        102, 255, 255, 255);
                break;
            default:
                break;
        }
    }

    /**
     * Story screens 8 and 15: the start image slides in from the right one pixel per frame while
     * the curtain opens to 42, leaving black bars above y 62 and below y 146. Once the image
     * reaches x 42 the loaded lines scroll up 2 px every 50 ms inside the band from y 150; when
     * the last has gone, screen 8 continues to the intro cutscene (5) and screen 15 to the main
     * menu, both through loading.
     */
    public void paintStory(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(startImage, startImageX, 62, 0);
        paintCurtain(graphics);
        if (curtain < 42) {
            curtain += 2;
        } else {
            paintBubbles(graphics);
        }
        if (startImageX <= 42) {
            graphics.setColor(255, 255, 255);
            graphics.setClip(0, 150, 176, 51);
            graphics.setFont(smallFont);
            titleX = (176 - smallFont.stringWidth(talkLines[0][0])) / 2;
            for (int i = 0; i < talkLineCount; i++) {
                graphics.drawString(talkLines[i][0], titleX, creditsY + i * (fontHeight + 1) * 2, 0);
                graphics.drawString(talkLines[i][1], titleX, creditsY + (fontHeight + 1) + i * (fontHeight + 1) * 2, 0);
            }
            if (!timer.isRunning((byte) 8)) {
                creditsY -= 2;
                timer.start((byte) 8, 50L);
            }
            if (creditsY < -talkLineCount * (fontHeight + 1) * 2) {
                startImage = null;
                stopMusic();
                if (screenId == 8) {
                    frameCounter = 5;
                } else if (screenId == 15) {
                    frameCounter = 2;
                }
                changeScreen(18);
            }
            return;
        }
        startImageX--;
    }

    /**
     * Draws 30 bubbles whose diameter grows with their distance from (88, 104): a bubble at (40,
     * 60) is (48 + 44) * 2 / 3 / 5 = 12 px wide. Every 250 ms of timer 7 each x moves a fifth of
     * its distance from 88, toward or away at random, each y moves a fifth closer to 104, and a
     * bubble within 10 px on an axis is reset along that axis.
     */
    public void paintBubbles(Graphics graphics) {
        graphics.setColor(195, 219, 255);
        graphics.setClip(0, 62, 176, 83);
        for (int i = 0; i < 30; i++) {
            bubbles[i][0] = (Math.abs(bubbles[i][1] - 88) + Math.abs(bubbles[i][2] - 104)) * 2 / 3 / 5;
            graphics.fillArc(bubbles[i][1], bubbles[i][2], bubbles[i][0], bubbles[i][0], 0, 360);
        }
        if (!timer.isRunning((byte) 7)) {
            for (int i = 0; i < 30; i++) {
                bubbles[i][1] -= randomInt(0, 1) == 0 ? -((bubbles[i][1] - 88) / 5) : (bubbles[i][1] - 88) / 5;
                if (Math.abs(bubbles[i][1] - 88) < 10) {
                    resetBubble(i, 0);
                }
                if (bubbles[i][2] > 104) {
                    bubbles[i][2] -= (bubbles[i][2] - 104) / 5;
                    if (bubbles[i][2] - 104 < 10) {
                        resetBubble(i, 1);
                    }
                } else if (104 > bubbles[i][2]) {
                    bubbles[i][2] += (104 - bubbles[i][2]) / 5;
                    if (104 - bubbles[i][2] < 10) {
                        resetBubble(i, 1);
                    }
                }
            }
            timer.start((byte) 7, 250L);
        }
    }

    /**
     * Plays the scripted cutscenes 5, 6, 9, 13, 16 and 17. The curtain opens to 50, leaving
     * letterbox bars, or to 70 on screen 13, which then goes straight to its talk. In play, screen
     * 9 waits for the player to pass the next stop, while the others walk monsters[0] right by
     * scrollSpeed up to it; each stop starts the next talk and the last one ends the scene.
     * gameState 3 goes through loading: 5 to 6, 6 to training (7), 9 to 13, and 13, 16 and 17 to
     * levels 1, 2 and 3.
     */
    public void paintCutscene(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        backgroundMap.paint(graphics);
        map.paint(graphics);
        paintCutsceneRoles(graphics);
        player.paint(graphics);
        graphics.setClip(0, 0, 176, 208);
        map.paintFront(graphics);
        updatePlayer(graphics);
        paintCurtain(graphics);
        if (gameState == 0) {
            if (screenId == 13) {
                openLimit = 70;
            } else {
                openLimit = 50;
            }
            if (curtain < openLimit) {
                curtain += 2;
                if (curtain >= openLimit) {
                    if (screenId == 13) {
                        gameState = 2;
                    } else {
                        startPlay();
                    }
                }
            }
        } else if (gameState == 1) {
            if (screenId == 9) {
                if (player.posX > stageStops[stageStep - 1]) {
                    if (stageStep - 1 == lastStage) {
                        gameState = 3;
                    } else {
                        gameState = 2;
                        setPlayerState(0, 0, (byte) 0, 3000);
                    }
                }
            } else {
                if (screenId == 5 && playerState != 1) {
                    playerState = 1;
                    player.setAction(3);
                }
                if (monsters[0].posX < stageStops[stageStep - 1]) {
                    monsters[0].posX = monsters[0].posX + scrollSpeed;
                } else if (stageStep - 1 == lastStage) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                    gameState = 3;
                    if (screenId == 6) {
                        monsters[1].setAction(3);
                        monsters[1].playMode = 2;
                    }
                } else {
                    gameState = 2;
                    setPlayerState(0, 0, (byte) 0, 3000);
                    if (screenId == 5) {
                        monsters[0].facing = 0;
                    } else if (screenId == 6) {
                        if (stageStep - 1 == 0) {
                            monsters[0].facing = 0;
                        } else if (stageStep - 1 == 1) {
                            // loadTalk raises stageStep and the decrement undoes it, so only the
                            // end of this extra talk advances to the next stop.
                            loadTalk(2);
                            stageStep--;
                        }
                    }
                }
            }
        } else if (gameState == 2) {
            paintTalk(graphics);
            followCameraSlow();
        } else if (gameState == 3) {
            if (screenId == 5) {
                frameCounter = 6;
            } else if (screenId == 6) {
                frameCounter = 7;
            } else if (screenId == 9) {
                frameCounter = 13;
            } else if (screenId == 13) {
                frameCounter = 19;
            } else if (screenId == 16) {
                frameCounter = 20;
            } else if (screenId == 17) {
                frameCounter = 21;
            }
            changeScreen(18);
        }
    }

    /**
     * Draws one page of lines in the given red level, then page arrows when there are at least
     * perPage lines, never in the rules section: arrow mode 2 on page 0, 0 on the last page and 1
     * between. With 22 operation rows and 8 per page, pages run from 0 to 2.
     */
    public void paintLines(Graphics graphics, String[] lines, int x, int y, int red, int page, int perPage, int lineHeight) {
        graphics.setColor(red, 0, 0);
        graphics.setFont(smallFont);
        graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < perPage; i++) {
            int index = i + perPage * page;
            if (index < lines.length) {
                graphics.drawString(lines[index], x, y + i * lineHeight, 0);
            }
        }
        if (helpSection != 2 && lines.length / perPage >= 1) {
            if (page == 0) {
                paintArrows(graphics, 2);
            } else if (page == lines.length / perPage) {
                paintArrows(graphics, 0);
            } else {
                paintArrows(graphics, 1);
            }
        }
    }

    /**
     * Draws the current talk entry in the frame at the bottom. The entry's first character is the
     * speaker side: 1 puts the player's head at left and the text at x 45; other values put a head
     * at right and the text at x 15. On boss stages other than level 2, and on level 4 stage 1,
     * the right head comes from a stage-specific image; elsewhere it is cut from head123 using
     * headRects.
     */
    public void paintTalk(Graphics graphics) {
        String line = talkLines[talkLineIndex][0];
        talkSide = Integer.parseInt(line.substring(0, 1));
        String text = line.substring(1);
        if (talkFrameImage == null) {
            talkFrameImage = loadImage("talkkuang");
        }
        if (headImage == null) {
            headImage = loadImage("head123");
        }
        if (levelType == 4 && stageIndex == 1) {
            bossHeadImage = loadImage("head8");
        } else if (isBossLevel && levelType != 2) {
            if (levelType == 1) {
                bossHeadImage = loadImage("head4");
            } else if (levelType == 3) {
                bossHeadImage = loadImage("head5");
            } else if (levelType == 4) {
                bossHeadImage = loadImage("head6");
            }
        }
        int height = talkFrameImage.getHeight();
        int width = talkFrameImage.getWidth();
        graphics.setClip((176 - width) / 2, 208 - height, width, height);
        graphics.drawImage(talkFrameImage, (176 - width) / 2, 208 - height, 0);
        if (levelType == 4 && stageIndex == 1) {
            if (talkSide == 1) {
                graphics.setClip(8, 208 - height + 3, 38, 41);
                graphics.drawImage(headImage, -27, 208 - height + 3, 0);
            } else {
                graphics.setClip(136, 208 - height + 3, 40, 44);
                graphics.drawImage(bossHeadImage, 136, 208 - height + 3, 0);
            }
        } else if (isBossLevel && levelType != 2) {
            if (talkSide == 1) {
                graphics.setClip(8, 208 - height + 3, 38, 41);
                graphics.drawImage(headImage, -27, 208 - height + 3, 0);
            } else if (levelType == 1) {
                graphics.setClip(136, 208 - height + 3, 31, 31);
                graphics.drawImage(bossHeadImage, 138, 208 - height + 3, 0);
            } else if (levelType == 3) {
                graphics.setClip(136, 208 - height + 3, 50, 44);
                graphics.drawImage(bossHeadImage, 136, 208 - height + 3, 0);
            } else if (levelType == 4) {
                graphics.setClip(136, 208 - height + 3, 51, 53);
                graphics.drawImage(bossHeadImage, 136, 208 - height + 3, 0);
            }
        } else {
            graphics.setClip(talkSide == 1 ? 8 : 136, 208 - height + 3, headRects[talkSide][1], 41);
            graphics.drawImage(headImage, (talkSide == 1 ? 8 : 136) - headRects[talkSide][0], 208 - height + 3, 0);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(smallFont);
        graphics.drawString(text, talkSide == 1 ? 45 : 15, 208 - height + 7, 0);
        graphics.drawString(talkLines[talkLineIndex][1], talkSide == 1 ? 45 : 15, 208 - height + 9 + fontHeight, 0);
    }

    /**
     * Draws text with a one-pixel outline by stamping it in the outline colour at the four
     * neighbouring offsets and then in the fill colour.
     */
    public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineRed, int outlineGreen,
            int outlineBlue, int red, int green, int blue) {
        graphics.setColor(outlineRed, outlineGreen, outlineBlue);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Same outline technique with a fixed black outline and white fill on a full-screen clip.
     */
    public void drawOutlinedText(int x, int y, String text, Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(smallFont);
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * The triangle image holds two 10 px arrows stacked: mode 0 shows the upper one, mode 2 the
     * lower one moved up into the same spot, and mode 1 both.
     */
    public void paintArrows(Graphics graphics, int mode) {
        if (triangleImage == null) {
            triangleImage = loadImage("triangle");
        }
        if (mode == 0) {
            graphics.setClip(81, 185, 15, 10);
            graphics.drawImage(triangleImage, 81, 185, 0);
        } else if (mode == 1) {
            graphics.setClip(81, 185, 15, 20);
            graphics.drawImage(triangleImage, 81, 185, 0);
        } else if (mode == 2) {
            graphics.setClip(81, 185, 15, 10);
            graphics.drawImage(triangleImage, 81, 175, 0);
        }
    }

    /**
     * Draws the status bar and advances timed status effects. The blood bar is blacked out from x
     * 7 + blood / 2: at 60 blood that is 20 px from x 37, with a grey line from 38 to 55; magic
     * uses a quarter scale over 25 px. Every 10 s (timer 13) blood regains 2 and magic 10, up to
     * 100, and poison ticks once per call.
     */
    public void paintStatus(Graphics graphics) {
        if (bloodImage == null) {
            bloodImage = loadImage("blood");
        }
        graphics.setClip(1, 1, 86, 20);
        graphics.drawImage(bloodImage, 1, 1, 0);
        graphics.setColor(0);
        graphics.fillRect(7 + playerBlood / 2, 5, 50 - playerBlood / 2, 5);
        graphics.setColor(102, 102, 102);
        if (8 + playerBlood / 2 < 55) {
            graphics.drawLine(8 + playerBlood / 2, 6, 55, 6);
        }
        graphics.setColor(0);
        graphics.fillRect(7 + playerMagic / 4, 13, 25 - playerMagic / 4, 5);
        graphics.setColor(102, 102, 102);
        if (8 + playerMagic / 4 < 30) {
            graphics.drawLine(8 + playerMagic / 4, 14, 30, 14);
        }
        paintDigit(87, 3, lives, 9, graphics);
        // Cell 10 of the level digit strip is drawn between the level and stage numbers.
        paintDigit(105, 3, 10, 9, graphics);
        paintDigit(97, 3, levelType, 9, graphics);
        paintDigit(111, 3, stageIndex, 9, graphics);
        graphics.setClip(124, 3, 51, 9);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(124, 3, 51, 9);
        paintScore(graphics, score, 167);
        updatePoison();
        if (!timer.isRunning((byte) 13)) {
            playerBlood += 2;
            if (playerBlood > 100) {
                playerBlood = 100;
            }
            playerMagic += 10;
            if (playerMagic > 100) {
                playerMagic = 100;
            }
            timer.start((byte) 13, 10000L);
        }
        // The boss bar shows a third of the boss's hp over 151 px, so 450 hp fills it; bossname
        // holds one 13 px row per level. A raised boss-hit flag on level 1 stage 4 closes the
        // stage.
        if (isBossLevel) {
            if (boss != null) {
                maxBossHealth = boss.hp;
            } else {
                maxBossHealth = 0;
            }
            if (bossBloodImage == null) {
                bossBloodImage = loadImage("bossblood");
                bossNameImage = loadImage("bossname");
            }
            graphics.setClip(7, 193, 162, 13);
            graphics.drawImage(bossBloodImage, 7, 193, 0);
            graphics.setClip(128, 179, 38, 13);
            graphics.drawImage(bossNameImage, 128, 179 - 13 * (levelType - 1), 0);
            graphics.setColor(0);
            graphics.setClip(7, 193, 162, 13);
            graphics.fillRect(13 + maxBossHealth / 3, 197, 151 - maxBossHealth / 3, 5);
            graphics.setColor(102, 102, 102);
            if (13 + maxBossHealth / 3 < 163) {
                graphics.drawLine(13 + maxBossHealth / 3, 198, 163, 198);
            }
            if (bossHitFlag) {
                if (levelType == 1 && stageIndex == 4) {
                    curtain = 104;
                    gameState = 3;
                }
                bossHitFlag = false;
            }
        }
    }

    /**
     * Per-frame player logic, run after drawing: tap windows, knockback expiry, attack values from
     * the current action, the playerState step, gravity, camera and pit deaths. Portal checks run
     * here on levels 3 and 4; on levels 1 and 2 they run only when the up key is pressed.
     */
    public void updatePlayer(Graphics graphics) {
        if (levelType == 3 || levelType == 4) {
            checkPortals();
        }
        updateKeyTaps();
        if (pushBack) {
            if (!timer.isRunning((byte) 11)) {
                pushBack = false;
            }
        }
        // Actions 7 to 11, 13 and 15 are attacks with their damage and score; one-shot actions get
        // playMode 2, whose end other code detects through isPlaying. Action 13 sets power 2 but
        // keeps the previous hitScore.
        switch (player.action) {
            case 2:
                player.playMode = 1;
                canAttack = 0;
                break;
            case 7:
                player.playMode = 2;
                canAttack = 1;
                attackPower = 10;
                hitScore = 100;
                break;
            case 8:
                player.playMode = 2;
                canAttack = 1;
                attackPower = 10;
                hitScore = 150;
                break;
            case 9:
                player.playMode = 2;
                canAttack = 1;
                attackPower = 15;
                hitScore = 200;
                break;
            case 10:
                player.playMode = 2;
                canAttack = 1;
                attackPower = 15;
                hitScore = 200;
                break;
            case 11:
                player.playMode = 2;
                canAttack = 1;
                attackPower = 15;
                hitScore = 150;
                break;
            case 12:
                player.playMode = 2;
                break;
            case 13:
                attackPower = 2;
                player.playMode = 2;
                canAttack = 1;
                break;
            case 14:
                player.playMode = 2;
                canAttack = 0;
                break;
            case 15:
                player.playMode = 2;
                canAttack = 1;
                attackPower = 20;
                hitScore = 250;
                break;
            case 19:
                player.playMode = 2;
                canAttack = 0;
                break;
            default:
                player.playMode = 0;
                canAttack = 0;
                break;
        }
        switch (playerState) {
            case 0:
                // After 3 s idle (timer 0), idle action 1 plays for 500 ms as state 5, which then
                // returns to idle.
                if (!timer.isRunning((byte) 0)) {
                    setPlayerState(5, 1, (byte) 1, 500);
                }
                break;
            case 1:
                if (!suppressInput) {
                    walkForward(4);
                }
                break;
            // A rush moves 6 px per frame until timer 5 ends; the walk tap count resets so the
            // next rush needs a fresh double tap.
            case 2:
                if (!suppressInput) {
                    walkForward(6);
                }
                if (!timer.isRunning((byte) 5)) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                    keyTapCounts[0] = 0;
                }
                break;
            case 4:
                if (!timer.isRunning((byte) 6)) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 5:
                if (!timer.isRunning((byte) 1)) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            // The jump advances except during the take-off action 2; when take-off ends, action 5
            // takes over.
            case 6:
                if (player.action != 2) {
                    jumpMove(jumpDirection);
                }
                if (!player.isPlaying()) {
                    player.setAction(5);
                }
                break;
            case 9:
                if (!player.isPlaying()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            // After the stone transformation (action 14) finishes in the air, the drop starts from
            // speed 0.
            case 10:
                if (player.action == 14 && !player.isPlaying()) {
                    playerState = 11;
                    jumpSpeed = 0;
                    jumpStarted = false;
                }
                break;
            case 11:
                stoneDrop();
                break;
            case 12:
                if (!player.isPlaying()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 13:
                if (!player.isPlaying()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            // Combo: a second or third attack tap during the first hit queues actions 8 and 9,
            // which play as each current hit ends.
            case 14:
                if (!player.isPlaying()) {
                    if (wantsItemA) {
                        player.setAction(8);
                        wantsItemA = false;
                        break;
                    }
                    if (wantsItemB) {
                        player.setAction(9);
                        wantsItemB = false;
                        break;
                    }
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 15:
            case 23:
                if (!player.isPlaying()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 19:
                pushJump();
                break;
            // Dying: after action 19 the body rises by a step that grows 4 px per frame, 57 frames
            // until it reaches 228; then a life is spent and the player respawns with full bars,
            // or the game ends.
            case 20:
                if (!player.isPlaying()) {
                    if (deathOffset < 228) {
                        deathOffset += scrollSpeed;
                        player.posY = player.posY - deathOffset;
                        break;
                    }
                    lives--;
                    if (lives > 0) {
                        poisoned = false;
                        playerBlood = 100;
                        playerMagic = 100;
                        respawn();
                        if (screenId == 7) {
                            player.facing = 0;
                            player.setAction(0);
                            screenId = 7;
                            break;
                        }
                        screenId = 3;
                        break;
                    }
                    changeScreen(12);
                }
                break;
            case 21:
                slideMove();
                break;
            default:
                break;
        }
        // States with their own vertical movement skip gravity.
        if (playerState != 6 && playerState != 11 && playerState != 10 && playerState != 19 && playerState != 20) {
            applyGravity();
        }
        // On a platform the camera follows at one pixel per frame.
        if (playerState != 20) {
            if (!onPlatform) {
                followCamera();
            } else {
                followCameraSlow();
            }
        }
        // Falling past the map's bottom costs 20 blood and respawns, or kills at 0.
        if (player.posY >= map.rows * 16 && playerState != 20) {
            playerBlood -= 20;
            if (playerBlood <= 0) {
                playerBlood = 0;
                playerState = 20;
                player.setAction(19);
                deathOffset = 0;
            } else {
                respawn();
            }
        }
    }

    /**
     * In phase 1, when the second actor's entrance (action 2) ends, the first actor turns to face
     * 1 and the second idles; when its exit (action 3) ends, phase 1 ends. Screen 13 also draws a
     * third actor.
     */
    public void paintCutsceneRoles(Graphics graphics) {
        monsters[0].paintRole(graphics);
        if (phase == 1) {
            monsters[1].paintRole(graphics);
            if (monsters[1].action == 2) {
                if (!monsters[1].isPlaying()) {
                    monsters[0].facing = 1;
                    monsters[1].setAction(0);
                    monsters[1].playMode = 0;
                }
            } else if (monsters[1].action == 3 && !monsters[1].isPlaying()) {
                phase = 0;
            }
        }
        if (screenId == 13) {
            monsters[2].paintRole(graphics);
        }
    }

    /**
     * Marks the current tutorial step done; paintTraining shows the next tip 3 s later.
     */
    public void completeTutorialStep() {
        bossMusicFlag = true;
        timer.start((byte) 10, 3000L);
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void stopThread() {
        gameThread = null;
        System.gc();
    }

    /**
     * Picks a drop kind by weight: dropTable holds {kind, weight} pairs, and a roll from 1 to 100
     * returns the first kind whose running weight sum reaches it. With {2, 30, 0, 50}, a roll of
     * 45 gives kind 0; rolls above the total, here 81 to 100, also give 0.
     */
    public int pickDrop(int index) {
        int roll = randomInt(1, 100);
        int sum = 0;
        int count = monsters[index].dropCount * 2;
        for (int i = 0; i < count; i += 2) {
            sum += monsters[index].dropTable[i + 1];
            if (sum >= roll) {
                return monsters[index].dropTable[i];
            }
        }
        return 0;
    }

    /**
     * Maps a map name to one of eight save slots: the first, second and third maps of levels 1 to
     * 4 share slots 0, 1 and 2; m1_1_1 and m2_1_1 use 3; m1_3_1 to m1_3_3 use 4 to 6 and m1_4 uses
     * 7. Any other name falls back to slot 0.
     */
    public int mapSlot(String name) {
        int slot = 0;
        if (!name.equals("m1_1") && !name.equals("m2_1") && !name.equals("m3_1") && !name.equals("m4_1")) {
            if (!name.equals("m1_2") && !name.equals("m2_2") && !name.equals("m3_2") && !name.equals("m4_2")) {
                if (!name.equals("m1_3") && !name.equals("m2_3") && !name.equals("m3_3") && !name.equals("m4_3")) {
                    if (!name.equals("m1_1_1") && !name.equals("m2_1_1")) {
                        if (name.equals("m1_3_1")) {
                            slot = 4;
                        } else if (name.equals("m1_3_2")) {
                            slot = 5;
                        } else if (name.equals("m1_3_3")) {
                            slot = 6;
                        } else if (name.equals("m1_4")) {
                            slot = 7;
                        }
                    } else {
                        slot = 3;
                    }
                } else {
                    slot = 2;
                }
            } else {
                slot = 1;
            }
        } else {
            slot = 0;
        }
        return slot;
    }

    /**
     * Returns a value from min to max inclusive; the unsigned shift makes nextInt non-negative
     * before the modulo. randomInt(12, 15) takes the remainder by 4 and adds 12.
     */
    public static int randomInt(int min, int max) {
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    // The first character of the text selects the speaker side.
    public void setTalkText(String text) {
        String side = text.substring(0, 1);
        // Text is wrapped at 136 px and grouped two lines per entry, each entry carrying the side
        // digit; talkLineIndex is reset by the caller.
        wrappedLines = wrapText(text.substring(1), smallFont, 136);
        int lineCount = 0;
        for (int i = 0; i < wrappedLines.length; i += 2) {
            talkLines[lineCount][0] = side + wrappedLines[i];
            if (i + 1 < wrappedLines.length) {
                talkLines[lineCount][1] = wrappedLines[i + 1];
            } else {
                talkLines[lineCount][1] = "";
            }
            lineCount++;
            System.out.println(" " + lineCount);
        }
        talkLineCount = lineCount;
        wrappedLines = null;
    }

    /**
     * One frame of a dropped item's hop. While rising, the speed (-8 from dropItem) grows by one
     * but stays at -2 or faster until the item is 20 px above its start; then it falls from speed
     * 1, capped at 16. Movement stops once the item is 10 px below the map. It comes to rest only
     * where checkCollision in mode 100 returns 1, which happens on -127 ground cells.
     */
    public void updateItemDrop(int index) {
        itemData[index][4]++;
        if (itemData[index][6] == 1) {
            if (itemData[index][4] > -2) {
                itemData[index][4] = -2;
            }
            if (itemData[index][3] - items[index].posY >= 20) {
                itemData[index][6] = 0;
                itemData[index][4] = 1;
            }
        } else if (itemData[index][4] > 16) {
            itemData[index][4] = 16;
        }
        if (items[index].posY - 10 < map.rows * 16) {
            items[index].posY = items[index].posY + itemData[index][4];
        }
        if (checkCollision(0, 100, itemData[index][4], items[index], 0, 0) == 1) {
            items[index].posY = landingY;
            itemData[index][5] = 2;
        }
    }

    protected void hideNotify() {}

    /**
     * Opens play for mapName: reloads map and roles, resets the scene counters with the curtain
     * closed, and restores items and monster hp saved for this map's slot by an earlier portal
     * exit.
     */
    public void enterMap() {
        reloadMap();
        gameState = 0;
        curtain = 0;
        stageStep = 0;
        int slot = mapSlot(mapName);
        if (savedFlags[slot] == 1) {
            restoreItems(slot);
            restoreMonsterHp(slot);
        }
        screenId = 3;
    }

    /**
     * Timer 8 keeps the logo up for 3 s.
     */
    public void showGameLogo() {
        if (gameLogoImage == null) {
            gameLogoImage = loadImage("gamelogo");
        }
        timer.start((byte) 8, 3000L);
        timer.start((byte) 2, 300L);
        screenId = 0;
    }

    /**
     * Scene setup helpers share one order: set the file names, which loadScene reads, set the
     * stops, run loadScene, which zeroes stageStep, and load the first talk last, which raises
     * stageStep to 1 for the first stop.
     */
    public void initTrainingEnd() {
        setMapNames("bm1", "m0_3", "g0");
        player.facing = 0;
        phase = 0;
        stageStops[0] = 420;
        loadScene(0, 230, 143, 1, 9);
        loadTalk(3);
    }

    /**
     * Intro cutscene (5): stops at x 250 and 500, the second ending the scene.
     */
    public void initIntroScene() {
        phase = 0;
        setMapNames("bm1", "m0_0", "g0");
        stageStops[0] = 250;
        stageStops[1] = 500;
        loadScene(1, 10, 143, 1, 5);
        player.facing = 0;
        loadTalk(0);
    }

    /**
     * Cutscene 13 with the teacher; phase 1 draws the second actor, which starts facing 1.
     */
    public void initShifuScene() {
        setMapNames("bm1", "m0_4", "g0");
        phase = 1;
        stageStops[0] = 220;
        stageStops[1] = 230;
        stageStops[2] = 230;
        loadScene(0, 190, 143, 1, 13);
        monsters[1].facing = 1;
        loadTalk(10);
    }

    /**
     * Cutscene 17 after a level boss, with levelType 0; its end leads to level 3.
     */
    public void initBossEndScene() {
        phase = 0;
        levelType = 0;
        stageStops[0] = 200;
        player.facing = 0;
        setMapNames("bm1", "m0_5", "g0");
        loadScene(0, 230, 143, 1, 17);
        loadTalk(5);
    }

    /**
     * Cutscene 16 after level 1's boss. Level 2 stage 1 is set before setMapNames, so the
     * boss-stage test sees a non-boss stage; the scene leads to level 2.
     */
    public void initLevelEndScene() {
        phase = 0;
        stageStops[0] = 200;
        player.facing = 0;
        levelType = 2;
        stageIndex = 1;
        setMapNames("bm1", "m0_5", "g0");
        loadScene(0, 230, 143, 1, 16);
        loadTalk(4);
    }

    /**
     * Training (7) on a map without a background, one stop at x 180, with the stage 0 title shown
     * for 3 s.
     */
    public void initTraining() {
        levelType = 0;
        stageIndex = 0;
        setMapNames("null", "m0_2", "g0");
        loadScene(0, 10, 205, 2, 7);
        stageStops[0] = 180;
        tutorialStep = 0;
        endingPhase = 0;
        player.facing = 0;
        timer.start((byte) 8, 3000L);
        loadTalk(6);
    }

    public void showMainMenu() {
        if (cpNameImage == null) {
            cpNameImage = loadImage("cpname");
            gameNameImage = loadImage("gamename");
        }
        menuCursor = 0;
        screenId = 2;
    }

    /**
     * Starts a level at a cell: startLevel(1, 1, 17, 1, ...) puts the player at x (1 + 1) * 16 =
     * 32, y 17 * 16 = 272. Saved map state is cleared first, and level and stage are set before
     * setMapNames, which derives the boss-stage flag from them.
     */
    public void startLevel(int level, int stage, int row, int column, String background, String name, String roleFile) {
        clearSavedState();
        levelType = level;
        stageIndex = stage;
        startX = (column + 1) * 16;
        startY = row * 16;
        player.posX = startX;
        player.posY = startY;
        if (stageImage != null) {
            stageImage = null;
        }
        setMapNames(background, name, roleFile);
        changeScreen(3);
    }

    /**
     * Resets the story slide, curtain, scroll and bubbles, then loads talk 8 or 9; those two talks
     * carry no side digit.
     */
    public void startStory(int screen) {
        startImageX = 176;
        curtain = 0;
        creditsY = 208;
        timer.start((byte) 7, 300L);
        if (startImage == null) {
            startImage = loadImage("start");
        }
        for (int i = 0; i < 30; i++) {
            bubbles[i][1] = randomInt(0, 176);
            bubbles[i][2] = randomInt(0, 208);
        }
        screenId = screen;
        loadTalk(screen == 8 ? 8 : 9);
    }

    /**
     * Escape cutscene (6): stops at x 220, with the second actor's entrance after the first talk.
     */
    public void initEscapeScene() {
        phase = 0;
        setMapNames("bm1", "m0_1", "g0");
        stageStops[0] = 220;
        stageStops[1] = 220;
        stageStops[2] = 220;
        loadScene(1, 10, 143, 2, 6);
        loadTalk(1);
    }

    /**
     * Edges count as contact: (0, 0, 10, 10) and (10, 0, 5, 5) intersect because 0 + 10 >= 10.
     */
    public static final boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (y2 + height2 >= y1 && y1 + height1 >= y2 && x2 + width2 >= x1 && x1 + width1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * Routes lastKey by screen. Codes 48 to 57 are the digit keys and -1 to -4 the directions; -5,
     * -6 and 53 select in menus, and -7 works as Back.
     */
    private void handleKey() {
        switch (screenId) {
            case 0:
                if (lastKey != 100) {
                    changeScreen(2);
                }
                break;
            case 2:
                // The cursor wraps over entries 0 to 5; Level Mode resets the game and goes
                // straight to level 1, while Plot Mode begins with the story screen.
                menuCursor = moveCursor(menuCursor, 5);
                if (lastKey != -5 && lastKey != -6 && lastKey != 53) {
                    break;
                }
                menuNavigated = 1;
                switch (menuCursor) {
                    case 0:
                        stopMusic();
                        resetGame();
                        releaseMenuImages();
                        startLevel(1, 1, 17, 1, "bm1", "m1_1", "g1");
                        break;
                    case 1:
                        {
                            stopMusic();
                            resetGame();
                            releaseMenuImages();
                            changeScreen(8);
                            break;
                        }
                    case 2:
                        {
                            changeScreen(4);
                            break;
                        }
                    case 3:
                        {
                            changeScreen(10);
                            break;
                        }
                    case 4:
                        {
                            changeScreen(11);
                            break;
                        }
                    case 5:
                        quitFlag = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (playerState != 10 && playerState != 11 && playerState != 12 && playerState != 19 && playerState != 20) {
                    handleGameKey();
                }
                break;
            case 4:
                // Up and down page within the section; select opens a section, wrapping its text
                // on first use, and Back returns from a section to the list or from the list to
                // the main or pause menu.
                if (helpSection == 0) {
                    mainPage = moveCursor(mainPage, 3);
                } else if (helpSection == 1) {
                    helpPage = moveCursor(helpPage, introRows);
                } else if (helpSection == 3) {
                    operationPage = moveCursor(operationPage, 2);
                } else if (helpSection == 4) {
                    magicPage = moveCursor(magicPage, 1);
                }
                if (lastKey != -5 && lastKey != -6 && lastKey != 53) {
                    if (lastKey == -7) {
                        if (menuNavigated == 1) {
                            // changeScreen returns 0, so leaving the list also resets helpSection.
                            helpSection = helpSection == 0 ? changeScreen(2) : 0;
                        } else {
                            helpSection = helpSection == 0 ? changeScreen(14) : 0;
                        }
                        mainPage = 0;
                    }
                    break;
                }
                if (helpSection == 0) {
                    helpSection = mainPage + 1;
                    if (helpSection == 1) {
                        if (introLines == null) {
                            introLines = wrapText(introText, smallFont, 156);
                            introText = null;
                            introRows = introLines.length / linesPerPage;
                        }
                    } else if (helpSection == 2 && ruleLines == null) {
                        ruleLines = wrapText(ruleText, smallFont, 156);
                        ruleText = null;
                        helpLineCount = ruleLines.length / linesPerPage;
                    }
                    mainPage = 0;
                }
                break;
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
                handleCutsceneKey();
                break;
            // Training input is blocked while the partner strikes; Back skips to the training end
            // scene.
            case 7:
                if (endingPhase != 3 && endingPhase != 4 && playerState != 10 && playerState != 11 && playerState != 12
                        && playerState != 19 && playerState != 20) {
                    handleTrainingKey();
                }
                if (lastKey == -7) {
                    frameCounter = 9;
                    changeScreen(18);
                }
                break;
            case 8:
            case 15:
                if (lastKey == -7) {
                    stopMusic();
                    if (screenId == 8) {
                        frameCounter = 5;
                    } else if (screenId == 15) {
                        frameCounter = 2;
                    }
                    startImage = null;
                    changeScreen(18);
                }
                break;
            case 10:
                if (lastKey == -7) {
                    if (menuNavigated == 1) {
                        changeScreen(2);
                        break;
                    }
                    settingsIndex = 0;
                    screenId = 14;
                    break;
                }
                if (lastKey != -5 && lastKey != -6 && lastKey != 53) {
                    break;
                }
                toggleSound();
                break;
            case 11:
                if (lastKey == -7) {
                    changeScreen(2);
                }
                break;
            case 14:
                // Pause menu: Resume returns to play without reloading anything and asks for the
                // music again.
                settingsIndex = moveCursor(settingsIndex, 3);
                if (lastKey != -5 && lastKey != -6 && lastKey != 53) {
                    break;
                }
                menuNavigated = 0;
                switch (settingsIndex) {
                    case 0:
                        soundPending = 1;
                        screenId = 3;
                        break;
                    case 1:
                        {
                            changeScreen(4);
                            break;
                        }
                    case 2:
                        {
                            changeScreen(10);
                            break;
                        }
                    case 3:
                        {
                            changeScreen(2);
                            break;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Play input in gameState 1: 6 and 4 walk or rush, 8 crouches, turns to stone on a double tap
     * or stone-drops in mid-air, 2 enters a portal or jumps, 1 and 3 jump diagonally, 5 attacks,
     * 0, 7 and 9 cast fire, offering and freeze for 40, 30 and 30 magic, and -6 pauses. In
     * dialogue 5 advances and -7 skips; while learning, any key advances the teacher's talk.
     */
    public void handleGameKey() {
        if (gameState == 1) {
            if (lastKey != -4 && lastKey != 54) {
                if (lastKey != -3 && lastKey != 52) {
                    if (lastKey != -2 && lastKey != 56) {
                        if (lastKey != -1 && lastKey != 50) {
                            if (lastKey == 49) {
                                if (!suppressInput) {
                                    // Jumping out of a rush in the same direction covers 4 px per
                                    // frame instead of 3.
                                    if (playerState == 2 && player.facing == 1) {
                                        startJump(1, 4);
                                    } else {
                                        startJump(1, 3);
                                    }
                                    player.facing = 1;
                                }
                            } else if (lastKey == 51) {
                                if (!suppressInput) {
                                    if (playerState == 2 && player.facing == 0) {
                                        startJump(3, 4);
                                    } else {
                                        startJump(3, 3);
                                    }
                                    player.facing = 0;
                                }
                            } else if (lastKey != 53 && lastKey != -5) {
                                if (lastKey == 48) {
                                    if (fireFlag && player.action != 13
                                            && (playerState != 6 && playerState != 21 && playerMagic >= 40)) {
                                        playerMagic -= 40;
                                        playerState = 15;
                                        player.setAction(13);
                                        resetHitFlags();
                                    }
                                } else if (lastKey == 55) {
                                    if (hasOfferMagic && !offeringActive
                                            && (playerState != 6 && playerState != 21 && playerMagic >= 30)) {
                                        playerMagic -= 30;
                                        offeringX = player.posX;
                                        offeringY = player.posY;
                                        player.startEffect(20);
                                        offeringActive = true;
                                    }
                                } else if (lastKey == 57) {
                                    if (freezeFlag && !flyingItemActive
                                            && (playerState != 6 && playerState != 21 && playerMagic >= 30)) {
                                        playerMagic -= 30;
                                        if (player.facing == 0) {
                                            flyingItemX = player.posX + 20;
                                            flyDirection = 0;
                                        } else {
                                            flyingItemX = player.posX - 20;
                                            flyDirection = 1;
                                        }
                                        flyingItemY = player.posY - 10;
                                        player.startEffect(21);
                                        player.setAction(12);
                                        playerState = 23;
                                        flyingItemActive = true;
                                    }
                                } else if (lastKey == -6) {
                                    changeScreen(14);
                                }
                            } else {
                                if (playerState == 2) {
                                    playerState = 13;
                                    player.setAction(10);
                                } else if (playerState != 6 && playerState != 21) {
                                    playerState = 14;
                                    // Tap count 1 starts the first hit; counts 2 and 3 queue the
                                    // second and third hits of the combo.
                                    countKeyTap((byte) 2);
                                    if (keyTapCounts[2] == 1 && player.action != 9) {
                                        player.setAction(7);
                                    } else if (keyTapCounts[2] == 2) {
                                        wantsItemA = true;
                                    } else if (keyTapCounts[2] == 3) {
                                        wantsItemB = true;
                                    }
                                } else if (player.action != 11) {
                                    player.setAction(11);
                                }
                                resetHitFlags();
                            }
                        } else {
                            // On levels 1 and 2 portals are entered with the up key; a queued
                            // portal or the learning sequence takes precedence over the jump.
                            if (levelType == 1 || levelType == 2) {
                                checkPortals();
                            }
                            if (!portalPending && gameState != 6 && !suppressInput) {
                                startJump(2, 0);
                            }
                        }
                    } else if (playerState != 21 && (playerState != 6 || jumpStartY - player.posY < 16 && !jumpPeaked)) {
                        playerState = 3;
                        player.setAction(2);
                        countKeyTap((byte) 1);
                        // A second tap of 8 within 300 ms turns the player to stone (action 14)
                        // for 2 s.
                        if (keyTapCounts[1] >= 2 && playerState == 3 && playerMagic >= 10) {
                            playerMagic -= 10;
                            setPlayerState(4, 14, (byte) 6, 2000);
                        }
                    } else if (playerMagic >= 10) {
                        playerMagic -= 10;
                        player.setAction(14);
                        playerState = 10;
                        jumpStarted = false;
                        jumpPeaked = false;
                        resetHitFlags();
                    }
                } else {
                    startWalk(1);
                    moveKey = 1;
                }
            } else {
                startWalk(0);
                moveKey = 3;
            }
        } else if (gameState == 2) {
            if (lastKey == 53) {
                talkLineIndex++;
                if (talkLineIndex >= talkLineCount) {
                    gameState = 1;
                    onTalkEnd();
                }
            } else if (lastKey == -7) {
                gameState = 1;
                onTalkEnd();
            }
        } else if (gameState == 6 && learnState == 1) {
            talkLineIndex++;
            if (talkLineIndex >= talkLineCount) {
                learnState = 2;
                shifu.setAction(2);
                shifu.playMode = 2;
            }
        }
    }

    /**
     * Training input, like handleGameKey without the spells; only the stone forms cost magic. Each
     * move completes its tutorial step: 0 walk, 1 jump, 2 crouch, 3 rush, 5 full combo, 6 rush
     * attack, 7 jump attack, 9 stone, 10 stone drop; steps 4 and 8 are praise tips, done by
     * reading them. In talk and tip states any key advances the text.
     */
    public void handleTrainingKey() {
        if (gameState == 2) {
            if (lastKey != 100) {
                talkLineIndex++;
                if (talkLineIndex >= talkLineCount) {
                    if (stageStep == 1) {
                        showTutorialTip(tutorialStep);
                    } else if (stageStep == 2) {
                        frameCounter = 9;
                        changeScreen(18);
                    }
                }
            }
        } else if (gameState == 5) {
            if (lastKey != 100) {
                talkLineIndex++;
                if (talkLineIndex >= talkLineCount) {
                    // After a tip ends: a scolding repeats the current tip, praise marks the step
                    // done, and the others start free training; timer 9 restarts the 8 s scolding
                    // wait.
                    if (tipState == 1) {
                        showTutorialTip(tutorialStep);
                    } else if (tipState == 2) {
                        bossMusicFlag = true;
                        gameState = 4;
                    } else {
                        gameState = 4;
                    }
                    timer.start((byte) 9, 8000L);
                }
            }
        } else if (gameState == 4 && (player.action != 15 && player.action != 14)) {
            if (lastKey != -4 && lastKey != 54) {
                if (lastKey != -3 && lastKey != 52) {
                    if (lastKey != -2 && lastKey != 56) {
                        if (lastKey != -1 && lastKey != 50) {
                            if (lastKey == 49) {
                                if (playerState == 2 && player.facing == 1) {
                                    startJump(1, 4);
                                } else {
                                    startJump(1, 3);
                                }
                                player.facing = 1;
                                if (tutorialStep == 1) {
                                    completeTutorialStep();
                                }
                            } else if (lastKey == 51) {
                                if (playerState == 2 && player.facing == 0) {
                                    startJump(3, 4);
                                } else {
                                    startJump(3, 3);
                                }
                                player.facing = 0;
                                if (tutorialStep == 1) {
                                    completeTutorialStep();
                                }
                            } else if (lastKey == 53 || lastKey == -5) {
                                if (playerState == 2) {
                                    playerState = 13;
                                    player.setAction(10);
                                    if (tutorialStep == 6) {
                                        completeTutorialStep();
                                    }
                                } else if (playerState == 6) {
                                    if (player.action != 11) {
                                        player.setAction(11);
                                        if (tutorialStep == 7) {
                                            completeTutorialStep();
                                        }
                                    }
                                } else {
                                    playerState = 14;
                                    countKeyTap((byte) 2);
                                    if (keyTapCounts[2] == 1 && player.action != 9) {
                                        player.setAction(7);
                                    } else if (keyTapCounts[2] == 2) {
                                        wantsItemA = true;
                                    } else if (keyTapCounts[2] == 3) {
                                        wantsItemB = true;
                                        if (tutorialStep == 5) {
                                            completeTutorialStep();
                                        }
                                    }
                                }
                                resetHitFlags();
                            }
                        } else {
                            startJump(2, 0);
                            if (tutorialStep == 1) {
                                completeTutorialStep();
                            }
                        }
                    } else if (playerState == 6) {
                        if (playerMagic >= 10) {
                            playerMagic -= 10;
                            playerState = 10;
                            player.setAction(14);
                            if (tutorialStep == 10) {
                                completeTutorialStep();
                            }
                            resetHitFlags();
                        }
                    } else {
                        playerState = 3;
                        player.setAction(2);
                        if (tutorialStep == 2) {
                            completeTutorialStep();
                        }
                        countKeyTap((byte) 1);
                        if (keyTapCounts[1] >= 2 && playerMagic >= 10) {
                            playerMagic -= 10;
                            if (tutorialStep == 9) {
                                completeTutorialStep();
                            }
                            setPlayerState(4, 14, (byte) 6, 2000);
                        }
                    }
                } else {
                    if (playerState == 6) {
                        return;
                    }
                    player.facing = 1;
                    playerState = 1;
                    player.setAction(3);
                    if (tutorialStep == 0) {
                        completeTutorialStep();
                    }
                    countKeyTap((byte) 0);
                    if (keyTapCounts[0] >= 2) {
                        if (tutorialStep == 3) {
                            completeTutorialStep();
                        }
                        setPlayerState(2, 4, (byte) 5, 500);
                    }
                }
            } else {
                if (playerState == 6) {
                    return;
                }
                player.facing = 0;
                playerState = 1;
                player.setAction(3);
                if (tutorialStep == 0) {
                    completeTutorialStep();
                }
                countKeyTap((byte) 0);
                if (keyTapCounts[0] >= 2) {
                    if (tutorialStep == 3) {
                        completeTutorialStep();
                    }
                    setPlayerState(2, 4, (byte) 5, 500);
                }
            }
        }
    }

    /**
     * Exceptions from the handlers are printed rather than passed to the platform's event
     * dispatch.
     */
    protected void keyPressed(int keyCode) {
        try {
            lastKey = keyCode;
            handleKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing a key ends walking or crouching on the play screen, and on training whenever
     * gameState is not 1.
     */
    protected void keyReleased(int keyCode) {
        if (screenId == 3 || screenId == 7 && gameState != 1) {
            if (player != null && (player.action == 3 || playerState == 3)) {
                setPlayerState(0, 0, (byte) 0, 3000);
            }
            moveKey = 2;
        }
    }

    /**
     * Key 5 advances the talk; at its end play resumes and the next stop is counted, scene 6
     * starts the second actor's entrance and scene 5 walks the player on. -7 skips the whole
     * scene.
     */
    public void handleCutsceneKey() {
        if (gameState == 2 && lastKey == 53) {
            talkLineIndex++;
            if (talkLineIndex >= talkLineCount) {
                gameState = 1;
                if (screenId == 6) {
                    phase = 1;
                    monsters[0].facing = 1;
                    monsters[1].setAction(2);
                    monsters[1].playMode = 2;
                } else if (screenId == 5) {
                    playerState = 1;
                    player.setAction(3);
                    monsters[0].facing = 1;
                }
                stageStep++;
            }
        }
        if (lastKey == -7) {
            gameState = 3;
        }
    }

    /**
     * Up (-1 or 50) steps back and down (-2 or 56) steps forward through 0 to max inclusive,
     * wrapping: 5 with max 5 goes to 0 on down.
     */
    private int moveCursor(int value, int max) {
        if (lastKey != -1 && lastKey != 50) {
            if ((lastKey == -2 || lastKey == 56) && ++value > max) {
                value = 0;
            }
        } else if (--value < 0) {
            value = max;
        }
        return value;
    }

    /**
     * Reads an action as a frame-count byte followed by that many frames.
     */
    public void loadAction(DataInputStream stream, Action action) {
        try {
            action.frameCount = stream.readByte();
            action.frames = new Frame[action.frameCount];
            for (int i = 0; i < action.frameCount; i++) {
                action.frames[i] = new Frame();
                loadFrame(stream, action.frames[i]);
            }
        } catch (IOException e) {
            System.out.println(e + "error in Action.loadFrame");
        }
    }

    /**
     * Recreates the slot's saved items from the goods template at their saved positions, resting
     * on the ground, and releases the saved copies.
     */
    public void restoreItems(int slot) {
        for (int i = 0; i < savedItemCount[slot]; i++) {
            items[i] = new Role(map);
            copyRole(items[i], goodsTemplate, savedItems[slot][i].posX, savedItems[slot][i].posY);
            itemData[i][2] = savedItemData[slot][i][0];
            itemData[i][0] = savedItemData[slot][i][1];
            itemData[i][1] = savedItemData[slot][i][2];
            items[i].setAction(itemData[i][0]);
            items[i].playMode = 0;
            itemData[i][5] = 2;
            savedItems[slot][i] = null;
        }
    }

    /**
     * Reads a frame: part count, origin, then per part an image id byte and six ints, then a group
     * of four-int records that is skipped, then the body and attack boxes.
     */
    public void loadFrame(DataInputStream stream, Frame frame) {
        try {
            frame.partCount = stream.readByte();
            frame.originX = stream.readInt();
            frame.originY = stream.readInt();
            frame.imageIds = new byte[frame.partCount];
            frame.offsetXs = new int[frame.partCount];
            frame.partX = new int[frame.partCount];
            frame.partY = new int[frame.partCount];
            frame.widths = new int[frame.partCount];
            frame.heights = new int[frame.partCount];
            frame.offsetYs = new int[frame.partCount];
            for (int i = 0; i < frame.partCount; i++) {
                frame.imageIds[i] = stream.readByte();
                frame.offsetXs[i] = stream.readInt();
                frame.partX[i] = stream.readInt();
                frame.partY[i] = stream.readInt();
                frame.widths[i] = stream.readInt();
                frame.heights[i] = stream.readInt();
                frame.offsetYs[i] = stream.readInt();
            }
            byte skippedCount = stream.readByte();
            for (int i = 0; i < skippedCount; i++) {
                stream.readInt();
                stream.readInt();
                stream.readInt();
                stream.readInt();
            }
            // Only the first body box and the first attack box are kept.
            byte bodyCount = stream.readByte();
            for (int i = 0; i < bodyCount; i++) {
                if (i == 0) {
                    frame.rectX = stream.readInt();
                    frame.rectY = stream.readInt();
                    frame.rectW = stream.readInt();
                    frame.rectH = stream.readInt();
                } else {
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                }
            }
            byte attackCount = stream.readByte();
            for (int i = 0; i < attackCount; i++) {
                if (i == 0) {
                    frame.hitX = stream.readInt();
                    frame.hitY = stream.readInt();
                    frame.hitW = stream.readInt();
                    frame.hitH = stream.readInt();
                } else {
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                }
            }
        } catch (IOException e) {
            System.out.println(e + "error in Frame.loadFrame");
        }
    }

    // Image resources hold PNG data without signature and IEND chunk, with one filler byte after the first half.
    public static Image loadImage(String name) {
        InputStream stream = null;
        Image image;
        try {
            // getResourceAsStream needs a Class in this static method, so the Runtime object's
            // class supplies one; the path is absolute.
            stream = Runtime.getRuntime().getClass().getResourceAsStream("/res/img/" + name + ".res");
            DataInputStream input = new DataInputStream(stream);
            int length = input.readInt();
            pngBuffer = new byte[length + 16 + 12];
            for (int i = 0; i < 16; i++) {
                pngBuffer[i] = pngHeader[i];
            }
            // Resource layout: an int length, then half + 1 bytes, one filler byte that is
            // skipped, then the rest. For length 1000 that is 501 bytes, 1 skipped and 499 bytes,
            // in a 1028-byte buffer with the 16 header and 12 trailer bytes.
            int half = length / 2;
            input.readFully(pngBuffer, 16, half + 1);
            input.readByte();
            input.readFully(pngBuffer, 16 + half + 1, length - half - 1);
            for (int i = 0; i < 12; i++) {
                pngBuffer[i + length + 16] = pngTrailer[i];
            }
            image = Image.createImage(pngBuffer, 0, pngBuffer.length);
        } catch (Exception e) {
            // A failed load returns null.
            image = null;
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {}
        }
        return image;
    }

    /**
     * Load order matters: loadMap ends by clearing roles, so the role file is read after the
     * background map and before the main map, whose role layer copies those templates into
     * monsters.
     */
    public void reloadMap() {
        if (hasBackground) {
            loadMap(backgroundName, backgroundMap);
        }
        loadRoles(roleFileName);
        loadMap(mapName, map);
        player.posX = startX;
        player.posY = startY;
        player.facing = 0;
        setPlayerState(0, 0, (byte) 0, 3000);
        centerCamera();
    }

    /**
     * Frees the current maps and roles and records the files for the next load. levelType and
     * stageIndex must already hold the new stage, since the boss flag comes from them; showTalk,
     * which enables the stage title, is set only for the first map of each level.
     */
    public void setMapNames(String background, String name, String roleFile) {
        releaseMaps();
        releaseRoles();
        if (levelType == 1 && stageIndex == 4 || levelType == 2 && stageIndex == 3 || levelType == 3 && stageIndex == 3
                || levelType == 4 && stageIndex == 3) {
            isBossLevel = true;
        } else {
            isBossLevel = false;
        }
        backgroundName = background;
        // hasBackground is set exactly when a background map is named. "null" or an empty name
        // means a plain black backdrop in paintGame.
        if (!backgroundName.equals("null") && !backgroundName.equals("")) {
            hasBackground = true;
        } else {
            hasBackground = false;
        }
        mapName = name;
        if (!mapName.equals("m1_1") && !mapName.equals("m2_1") && !mapName.equals("m3_1") && !mapName.equals("m4_1")) {
            showTalk = false;
        } else {
            showTalk = true;
        }
        roleFileName = roleFile;
    }

    /**
     * Reads a binary map: sizes, image names, tiles, then four bytes per cell (platform, role,
     * back, front), drop tables and portals. A nonzero role byte places a copy of roles[value - 1]
     * at the bottom of that cell and rewrites the byte to the monster's index + 1; on boss stages
     * it positions the boss instead. Cells whose back or front tile is animated get that tile id
     * in platformLayer, so moving tiles can carry the player.
     */
    public void loadMap(String name, TileMap tileMap) {
        int monsterCount = 0;
        InputStream resourceAsStream = getClass().getResourceAsStream("/res/" + name + ".map");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            tileMap.columns = stream.readByte();
            tileMap.rows = stream.readByte();
            byte cellWidth = stream.readByte();
            byte cellHeight = stream.readByte();
            tileMap.frontLayer = new byte[tileMap.rows][tileMap.columns];
            tileMap.backLayer = new byte[tileMap.rows][tileMap.columns];
            tileMap.roleLayer = new byte[tileMap.rows][tileMap.columns];
            tileMap.platformLayer = new byte[tileMap.rows][tileMap.columns];
            byte imageCount = stream.readByte();
            byte tileCount = stream.readByte();
            // monsters is reallocated for every map read, backgrounds included, so the last map
            // loaded decides it.
            monsters = new Role[stream.readByte()];
            tileMap.imageNames = new String[imageCount];
            tileMap.images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                tileMap.imageNames[i] = stream.readUTF();
            }
            tileMap.tiles = new Tile[tileCount];
            tileMap.tileFlags = new boolean[tileCount];
            byte[] animatedTiles = new byte[tileCount];
            byte animatedCount = 0;
            for (int i = 0; i < tileCount; i++) {
                tileMap.tiles[i] = new Tile(tileMap);
                if (loadTile(stream, tileMap.tiles[i], tileMap)) {
                    animatedTiles[animatedCount] = (byte) (i + 1);
                    animatedCount++;
                }
            }
            // Source images are no longer needed once the tile frames are cut out.
            if (tileMap.images != null) {
                for (int i = 0; i < tileMap.images.length; i++) {
                    tileMap.images[i] = null;
                }
                tileMap.images = null;
                System.gc();
            }
            for (int i = 0; i < tileMap.rows; i++) {
                for (int j = 0; j < tileMap.columns; j++) {
                    tileMap.platformLayer[i][j] = stream.readByte();
                    tileMap.roleLayer[i][j] = stream.readByte();
                    if (tileMap.roleLayer[i][j] != 0) {
                        if (isBossLevel) {
                            boss.posX = j * cellWidth;
                            boss.posY = (i + 1) * cellHeight;
                        } else {
                            monsters[monsterCount] = new Role(tileMap);
                            copyRole(monsters[monsterCount], roles[tileMap.roleLayer[i][j] - 1], j * cellWidth,
                                    (i + 1) * cellHeight);
                            tileMap.roleLayer[i][j] = (byte) (monsterCount + 1);
                            monsterCount++;
                        }
                    }
                    tileMap.backLayer[i][j] = stream.readByte();
                    tileMap.frontLayer[i][j] = stream.readByte();
                    int k = 0;
                    try {
                        for (; k < animatedCount; k++) {
                            if (animatedTiles[k] == tileMap.backLayer[i][j] || animatedTiles[k] == tileMap.frontLayer[i][j]) {
                                if (k == 2) {
                                    System.out.println("ok " + k);
                                }
                                tileMap.platformLayer[i][j] = animatedTiles[k];
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
            byte dropGroupCount = stream.readByte();
            for (int i = 0; i < dropGroupCount; i++) {
                int pairCount = stream.readInt();
                int[] dropInfo = new int[pairCount * 2 + 3];
                dropInfo[0] = pairCount;
                dropInfo[1] = stream.readInt();
                dropInfo[2] = stream.readInt();
                for (int j = 0; j < pairCount; j++) {
                    dropInfo[j * 2 + 3] = stream.readInt();
                    dropInfo[j * 2 + 4] = stream.readInt();
                }
                // A drop table attaches to the monster at its cell, matched by the exact position
                // given above: row 3, column 5 with 16 px cells means x 80, y 64.
                for (int j = 0; j < monsters.length; j++) {
                    if (monsters[j] != null && (monsters[j].posX == dropInfo[2] * cellWidth
                            && monsters[j].posY == (dropInfo[1] + 1) * cellHeight)) {
                        monsters[j].dropCount = dropInfo[0];
                        monsters[j].dropTable = new int[dropInfo[0] * 2];
                        for (int k = 0; k < pairCount * 2; k++) {
                            monsters[j].dropTable[k] = dropInfo[k + 3];
                        }
                    }
                }
            }
            tileMap.portalCount = stream.readByte();
            tileMap.portals = new Portal[tileMap.portalCount];
            for (int i = 0; i < tileMap.portalCount; i++) {
                tileMap.portals[i] = new Portal();
                tileMap.portals[i].name = stream.readUTF();
                // Portal coordinates are stored as decimal strings of rows and columns and become
                // bottom-of-cell pixel positions.
                tileMap.portals[i].posY = (Integer.parseInt(stream.readUTF()) + 1) * cellHeight;
                tileMap.portals[i].posX = Integer.parseInt(stream.readUTF()) * cellWidth;
                tileMap.portals[i].targetY = (Integer.parseInt(stream.readUTF()) + 1) * cellHeight;
                tileMap.portals[i].targetX = Integer.parseInt(stream.readUTF()) * cellWidth;
                tileMap.portals[i].backgroundName = stream.readUTF();
                tileMap.portals[i].level = Integer.parseInt(stream.readUTF());
                tileMap.portals[i].stage = Integer.parseInt(stream.readUTF());
                tileMap.portals[i].roleFileName = stream.readUTF();
            }
            // Templates are freed here, so each map load needs a fresh loadRoles before it.
            roles = null;
            System.gc();
            stream.close();
        } catch (IOException e) {
            System.out.println(e + "old map?///change it");
        }
    }

    /**
     * Reads one role record: a skipped byte and name, type, a pair count, power, range, speed, two
     * skipped ints, hp, defense, the byte pairs (read and discarded), the action count, a trailing
     * byte count, the actions and the trailing bytes.
     */
    public void loadRole(DataInputStream stream, Role role) {
        try {
            stream.readByte();
            stream.readUTF();
            role.type = stream.readByte();
            byte pairCount = stream.readByte();
            role.power = stream.readInt();
            role.range = stream.readInt();
            role.speed = stream.readInt();
            stream.readInt();
            stream.readInt();
            role.hp = stream.readInt();
            role.defense = stream.readInt();
            byte[] firstValues = new byte[pairCount];
            byte[] secondValues = new byte[pairCount];
            for (int i = 0; i < pairCount; i++) {
                firstValues[i] = stream.readByte();
                secondValues[i] = stream.readByte();
            }
            role.actionCount = stream.readByte();
            byte trailingCount = stream.readByte();
            role.actions = new Action[role.actionCount];
            for (int i = 0; i < role.actionCount; i++) {
                role.actions[i] = new Action();
                loadAction(stream, role.actions[i]);
            }
            for (int i = 0; i < trailingCount; i++) {
                stream.readByte();
            }
        } catch (IOException e) {
            System.out.println(e + "error in ROLE.loadRole");
        }
    }

    /**
     * Reads a role file: image count and names, a role count, then roles. The file name picks the
     * target: goods, wukong, loading and shifu fill their single roles (the teacher at screen x
     * 20, y 160, converted to map coordinates), b1 to b4, or any file on a boss stage, fill boss,
     * and other files become the monster templates.
     */
    public void loadRoles(String name) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("/res/" + name + ".bin");
            DataInputStream stream = new DataInputStream(resourceAsStream);
            byte imageCount = stream.readByte();
            // The image arrays are made once, sized by the first file read; later files write
            // their names into the same array.
            if (monsterImages == null) {
                monsterImages = new Image[imageCount];
            }
            if (imageNames == null) {
                imageNames = new String[imageCount];
            }
            for (int i = 0; i < imageCount; i++) {
                imageNames[i] = stream.readUTF();
            }
            int roleCount = stream.readInt();
            if (name.equals("goods")) {
                goodsTemplate = new Role(map);
                loadRole(stream, goodsTemplate);
            } else if (name.equals("wukong")) {
                player = new Role(map);
                loadRole(stream, player);
            } else if (name.equals("loading")) {
                loadingRole = new Role(map);
                loadRole(stream, loadingRole);
            } else if (name.equals("shifu")) {
                shifu = new Role(map);
                loadRole(stream, shifu);
                shifu.setAction(1);
                shifu.playMode = 2;
                shifu.facing = 1;
                shifu.posX = 20 - map.offsetX;
                shifu.posY = 160 - map.offsetY;
            } else if (!name.equals("b1") && !name.equals("b2") && !name.equals("b3") && !name.equals("b4") && !isBossLevel) {
                roles = new Role[roleCount];
                for (int i = 0; i < roleCount; i++) {
                    roles[i] = new Role(map);
                    loadRole(stream, roles[i]);
                }
            } else {
                boss = new BossRole(map);
                loadRole(stream, boss);
            }
            resourceAsStream.close();
        } catch (Exception e) {
            System.out.println(e + "error in ROLEMANAGE.loadRole");
        }
    }

    /**
     * Loads a cutscene: background, roles and map, then places the player at x, y, sets the first
     * actor's facing, centres the camera and resets curtain and scene counters with gameState 0 on
     * the given screen.
     */
    public void loadScene(int facing, int x, int y, int lastStage, int screen) {
        if (hasBackground) {
            loadMap(backgroundName, backgroundMap);
        }
        loadRoles(roleFileName);
        loadMap(mapName, map);
        monsters[0].facing = facing;
        startX = x;
        startY = y;
        player.posX = startX;
        player.posY = startY;
        centerCamera();
        if (screen == 5) {
            map.offsetY = -10;
        }
        setPlayerState(0, 0, (byte) 0, 3000);
        curtain = 0;
        stageStep = 0;
        this.lastStage = lastStage;
        gameState = 0;
        screenId = screen;
    }

    /**
     * Reads talk talkId: an int count, then UTF lines. Dialogue lines start with a side digit and
     * wrap at 116 px; story talks 8 and 9 have no digit and wrap at 156 px. Every two wrapped
     * lines form one entry, and stageStep goes up by one, which the scenes use to count their
     * talks.
     */
    public void loadTalk(int talkId) {
        talkLineCount = 0;
        InputStream resourceAsStream = getClass().getResourceAsStream("/res/talk/" + talkId + ".bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            talkLineIndex = 0;
            try {
                talkLineCount = stream.readInt();
                int lineCount = 0;
                System.out.println("talkend " + talkLineCount);
                for (int i = 0; i < talkLineCount; i++) {
                    String text = stream.readUTF();
                    String side = "";
                    if (talkId != 8 && talkId != 9) {
                        side = text.substring(0, 1);
                        wrappedLines = wrapText(text.substring(1), smallFont, 116);
                    } else {
                        wrappedLines = wrapText(text, smallFont, 156);
                    }
                    for (int j = 0; j < wrappedLines.length; j += 2) {
                        talkLines[lineCount][0] = side + wrappedLines[j];
                        if (j + 1 < wrappedLines.length) {
                            talkLines[lineCount][1] = wrappedLines[j + 1];
                        } else {
                            talkLines[lineCount][1] = "";
                        }
                        lineCount++;
                        System.out.println(" " + lineCount);
                    }
                }
                talkLineCount = lineCount;
                wrappedLines = null;
                stageStep++;
            } catch (Exception e) {
                e.printStackTrace();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a tile: offset, frames and an animation sequence of frame, delay and flag ints. It
     * returns true when there is a sequence, which loadMap treats as an animated tile.
     */
    public boolean loadTile(DataInputStream stream, Tile tile, TileMap tileMap) {
        try {
            tile.offsetX = stream.readInt();
            tile.offsetY = stream.readInt();
            tile.frameCount = stream.readByte();
            tile.sequenceLength = stream.readByte();
            tile.frames = new TileFrame[tile.frameCount];
            for (int i = 0; i < tile.frameCount; i++) {
                tile.frames[i] = new TileFrame(tileMap);
                loadTileFrame(stream, tile.frames[i], tileMap);
            }
            tile.sequenceFrame = new int[tile.sequenceLength];
            tile.sequenceDelay = new int[tile.sequenceLength];
            tile.sequenceFlag = new int[tile.sequenceLength];
            for (int i = 0; i < tile.sequenceLength; i++) {
                tile.sequenceFrame[i] = stream.readInt();
                tile.sequenceDelay[i] = stream.readInt();
                tile.sequenceFlag[i] = stream.readInt();
            }
        } catch (IOException e) {
            System.out.println(e + "error in loadTitle");
        }
        return tile.sequenceLength > 0;
    }

    /**
     * Reads a tile frame and cuts its parts from the map's source images, loading each on demand.
     * Parts hanging off the image are trimmed and their draw offset moved: clip x -3 with width 16
     * becomes width 13 at x 0, drawn 3 px further right.
     */
    public void loadTileFrame(DataInputStream stream, TileFrame frame, TileMap tileMap) {
        try {
            frame.imageCount = stream.readByte();
            frame.images = new Image[frame.imageCount];
            frame.imageX = new int[frame.imageCount];
            frame.imageY = new int[frame.imageCount];
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readByte();
            frame.collision = stream.readByte();
            frame.boxX = stream.readInt();
            frame.boxY = stream.readInt();
            frame.boxWidth = stream.readInt();
            frame.boxHeight = stream.readInt();
            for (int i = 0; i < frame.imageCount; i++) {
                int imageIndex = stream.readInt();
                frame.imageX[i] = stream.readInt();
                frame.imageY[i] = stream.readInt();
                int clipX = stream.readInt();
                int clipY = stream.readInt();
                int clipWidth = stream.readInt();
                int clipHeight = stream.readInt();
                if (tileMap.images[imageIndex] == null) {
                    tileMap.loadImage(imageIndex);
                }
                if (clipY < 0) {
                    clipHeight += clipY;
                    frame.imageY[i] -= clipY;
                    clipY = 0;
                }
                if (clipX < 0) {
                    clipWidth += clipX;
                    frame.imageX[i] -= clipX;
                    clipX = 0;
                }
                if (clipX + clipWidth > tileMap.images[imageIndex].getWidth()) {
                    clipWidth = tileMap.images[imageIndex].getWidth() - clipX;
                }
                if (clipY + clipHeight > tileMap.images[imageIndex].getHeight()) {
                    clipHeight = tileMap.images[imageIndex].getHeight() - clipY;
                }
                frame.images[i] = Image.createImage(tileMap.images[imageIndex], clipX, clipY, clipWidth, clipHeight, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps the calling thread; an interruption only ends the sleep early.
     */
    public void sleepFor(Thread thread, int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    /**
     * Frame entry point: skips the call if under 33 ms have passed since the last painted frame,
     * starts pending music when sound is on, and hands drawing to the current screen's painter.
     * Painters also advance game state, so the frame rate sets the game speed. Any exception ends
     * the frame without propagating.
     */
    protected void paint(Graphics graphics) {
        try {
            lastFrameTime = System.currentTimeMillis();
            if (lastFrameTime - lastPaintTime < 33L) {
                return;
            }
            if (1 == soundPending && soundOn == 1) {
                playMusic();
            }
            switch (screenId) {
                case 0:
                    paintGameLogo(graphics);
                    break;
                case 1:
                    {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(0, 0, 176, 208);
                        graphics.drawImage(wapLogoImage, (176 - wapLogoImage.getWidth()) / 2,
                                (208 - wapLogoImage.getHeight()) / 2, 0);
                        if (!timer.isRunning((byte) 8)) {
                            wapLogoImage = null;
                            System.gc();
                            changeScreen(0);
                        }
                        break;
                    }
                case 2:
                    paintMainMenu(graphics);
                    break;
                case 3:
                    paintGame(graphics);
                    break;
                case 4:
                    paintHelp(graphics);
                    break;
                case 5:
                case 6:
                case 9:
                case 13:
                case 16:
                case 17:
                    paintCutscene(graphics);
                    break;
                case 7:
                    paintTraining(graphics);
                    break;
                case 8:
                case 15:
                    paintStory(graphics);
                    break;
                case 10:
                    paintSettings(graphics);
                    break;
                case 11:
                    paintAbout(graphics);
                    break;
                case 12:
                    paintGameOver(graphics);
                    break;
                case 14:
                    paintPauseMenu(graphics);
                    break;
                case 18:
                    paintLoading(graphics);
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            lastPaintTime = lastFrameTime;
        } catch (Exception e) {}
    }

    /**
     * Creates and starts the screen's music when no player exists; 400 is Player.STARTED, so a
     * running player is not started again.
     */
    private void playMusic() {
        if (musicPlayer != null) {
            return;
        }
        try {
            createMusicPlayer();
            int state = musicPlayer.getState();
            if (state != 400) {
                musicPlayer.prefetch();
                musicPlayer.start();
            }
        } catch (Exception e) {
            System.out.println("error in playMusic" + e);
        }
    }

    public void releaseMaps() {
        if (hasBackground && backgroundMap != null) {
            releaseMapImages(backgroundMap);
        }
        if (map != null) {
            releaseMapImages(map);
        }
    }

    /**
     * Drops all monster instances, the teacher and the shared role images.
     */
    public void releaseRoles() {
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i] != null) {
                    monsters[i] = null;
                }
            }
        }
        if (shifu != null) {
            shifu = null;
        }
        if (monsterImages != null) {
            for (int i = 0; i < monsterImages.length; i++) {
                monsterImages[i] = null;
            }
            System.out.println("release guai images");
            System.gc();
        }
    }

    public void releaseMenuImages() {
        menuBackImage = null;
        gameNameImage = null;
        cpNameImage = null;
        triangleImage = null;
        menuSelectImage = null;
        System.gc();
    }

    /**
     * Drops the boss and the talk images used on boss stages.
     */
    public void releaseBossImages() {
        if (boss != null) {
            boss = null;
        }
        if (bossBloodImage != null) {
            bossBloodImage = null;
        }
        if (bossHeadImage != null) {
            bossHeadImage = null;
        }
        if (talkFrameImage != null) {
            talkFrameImage = null;
        }
        if (headImage != null) {
            headImage = null;
        }
    }

    /**
     * New game: five lives, zero score, full bars and no learned magic.
     */
    public void resetGame() {
        lives = 5;
        score = 0;
        playerBlood = 100;
        playerMagic = 100;
        levelType = 0;
        stageIndex = 0;
        fireFlag = false;
        hasOfferMagic = false;
        freezeFlag = false;
    }

    /**
     * Writes saved hp back to types 10 and 11 in array order; monsters are created in cell-scan
     * order, so reloading the same map gives the order they were saved in.
     */
    public void restoreMonsterHp(int slot) {
        int count = 0;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && (monsters[i].type == 10 || monsters[i].type == 11)) {
                monsters[i].hp = savedMonsterHp[slot][count++];
            }
        }
    }

    /**
     * Forgets items and every slot's saved state when a new level starts.
     */
    public void clearSavedState() {
        portalPending = false;
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        for (int i = 0; i < savedFlags.length; i++) {
            savedFlags[i] = 0;
        }
        for (int i = 0; i < savedItemCount.length; i++) {
            savedItemCount[i] = 0;
        }
    }

    /**
     * A tap counter resets once its 300 ms window (timer 2 plus its index) has ended.
     */
    private void updateKeyTaps() {
        for (int i = 0; i < keyTapCounts.length; i++) {
            if (!timer.isRunning((byte) (2 + i))) {
                keyTapCounts[i] = 0;
            }
        }
    }

    /**
     * Places the player 10 px above the start point in the falling state, so gravity settles it on
     * the ground.
     */
    public void respawn() {
        player.posX = startX;
        player.posY = startY - 10;
        centerCamera();
        jumpSpeed = 0;
        playerState = 21;
        player.setAction(6);
    }

    /**
     * Render loop: sleeps 1 ms, asks for a repaint and waits for it; paint itself enforces the
     * frame pacing. Setting quitFlag ends the loop, stops the music and hands control to the
     * midlet.
     */
    public void run() {
        while (!quitFlag) {
            sleepFor(gameThread, 1);
            repaint();
            serviceRepaints();
        }
        if (quitFlag) {
            stopMusic();
            midletRef.showAdAtEnd();
        }
    }

    /**
     * Packs the live items into the slot's arrays, keeping kind and both actions, clears them from
     * the level and marks the slot saved. Items still falling or being picked up are saved too and
     * come back resting.
     */
    public void saveItems(int slot) {
        savedItemCount[slot] = 0;
        for (int i = 0; i < 20; i++) {
            if (items[i] != null) {
                savedItems[slot][savedItemCount[slot]] = new Role(map);
                copyRole(savedItems[slot][savedItemCount[slot]], goodsTemplate, items[i].posX, items[i].posY);
                savedItemData[slot][savedItemCount[slot]][0] = itemData[i][2];
                savedItemData[slot][savedItemCount[slot]][1] = itemData[i][0];
                savedItemData[slot][savedItemCount[slot]][2] = itemData[i][1];
                savedItemCount[slot]++;
                items[i] = null;
            }
        }
        savedFlags[slot] = 1;
    }

    public void saveMonsterHp(int slot) {
        int count = 0;
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && (monsters[i].type == 10 || monsters[i].type == 11)) {
                savedMonsterHp[slot][count++] = monsters[i].hp;
            }
        }
    }

    /**
     * At 0 hp the boss starts dying and its defeat talk is loaded, which raises stageStep to 2 for
     * onTalkEnd; timer 8 gives paintBoss 3 s before that talk shows.
     */
    public void damageBoss() {
        boss.hp -= attackPower;
        score += hitScore;
        if (boss.hp <= 0) {
            boss.setDying(true);
            if (boss.type == 14) {
                loadTalk(13);
            } else if (boss.type == 15) {
                loadTalk(15);
            } else if (boss.type == 16) {
                loadTalk(17);
            }
            timer.start((byte) 8, 3000L);
            boss.defeat();
        }
    }

    public void showHitEffect() {
        hitEffect = 1;
        player.startEffect(23);
    }

    /**
     * Starts an item's hop with speed -8 from its current y; updateItemDrop carries it on.
     */
    public void dropItem(int index) {
        items[index].setAction(itemData[index][0]);
        items[index].playMode = 0;
        itemData[index][3] = items[index].posY;
        itemData[index][6] = 1;
        itemData[index][4] = -8;
        itemData[index][5] = 1;
    }

    /**
     * Called as each attack begins, so every live enemy can be hit once by it.
     */
    public void resetHitFlags() {
        hitEffect = 0;
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null && monsters[i].hp > 0) {
                monsters[i].hit = false;
            }
        }
        if (isBossLevel && boss != null) {
            boss.hit = false;
        }
    }

    /**
     * Turning resets the tap count, so a rush needs two taps in the same direction within 300 ms;
     * nothing happens while jumping or falling.
     */
    public void startWalk(int facing) {
        if (playerState != 6 && playerState != 21) {
            if (player.facing != facing) {
                player.facing = facing;
                keyTapCounts[0] = 0;
            }
            playerState = 1;
            player.setAction(3);
            countKeyTap((byte) 0);
            if (keyTapCounts[0] >= 2) {
                setPlayerState(2, 4, (byte) 5, 500);
            }
        }
    }

    /**
     * Flying chase: when the player is within range on both axes (y measured 10 px up), the
     * monster moves 1 px per axis per frame toward a point 16 px above the player's feet. It holds
     * still while the player is rushing as stone, in a stone state, knocked back or pushed back.
     */
    public void chasePlayer(int index) {
        if (Math.abs(monsters[index].posX - player.posX) < monsters[index].range
                && Math.abs(monsters[index].posY - player.posY - 10) < monsters[index].range) {
            if (monsters[index].type == 19 && monsters[index].action != 1) {
                monsters[index].setAction(1);
            }
            if (playerState != 4 && playerState != 12 && playerState != 10 && playerState != 11 && playerState != 19
                    && !pushBack) {
                if (monsters[index].posX > player.posX) {
                    monsters[index].facing = 0;
                    monsters[index].posX = monsters[index].posX - 1;
                } else {
                    monsters[index].facing = 1;
                    monsters[index].posX = monsters[index].posX + 1;
                }
                if (monsters[index].posY > player.posY - 16) {
                    monsters[index].posY = monsters[index].posY - 1;
                } else {
                    monsters[index].posY = monsters[index].posY + 1;
                }
            }
        }
    }

    /**
     * Ground monster AI. A player within range on the side the monster faces and within 8 px
     * vertically alerts it; within range + 20 and 16 px it approaches; otherwise an unalerted
     * monster wanders. Types 22 and 28 are never alerted this way, and types 5, 23 and 25 always
     * face the player. alertDelay ms after the alert it starts attacking.
     */
    public void updateMonsterAi(int index) {
        if ((monsters[index].posX >= player.posX && monsters[index].posX - player.posX <= monsters[index].range
                && monsters[index].facing == 0
                || monsters[index].posX <= player.posX && player.posX - monsters[index].posX <= monsters[index].range
                && monsters[index].facing == 1) && Math.abs(monsters[index].posY - player.posY) < 8
                && monsters[index].type != 22 && monsters[index].type != 28) {
            if (playerState != 19 && !monsters[index].alerted) {
                monsters[index].alerted = true;
                monsters[index].alertTime = System.currentTimeMillis();
            }
        } else if ((monsters[index].posX >= player.posX && monsters[index].posX - player.posX <= monsters[index].range + 20
                && monsters[index].facing == 0
                || monsters[index].posX <= player.posX && player.posX - monsters[index].posX <= monsters[index].range + 20
                && monsters[index].facing == 1) && Math.abs(monsters[index].posY - player.posY) < 16) {
            if (playerState != 19 && !monsters[index].alerted) {
                monsters[index].approach(player.posX);
            }
        } else if (!monsters[index].alerted) {
            monsters[index].wander();
        }
        if (monsters[index].type == 5 || monsters[index].type == 23 || monsters[index].type == 25) {
            if (monsters[index].posX >= player.posX) {
                monsters[index].facing = 0;
            } else {
                monsters[index].facing = 1;
            }
        }
        if (monsters[index].alerted && (System.currentTimeMillis() - monsters[index].alertTime > monsters[index].alertDelay
                && !monsters[index].attacking)) {
            monsters[index].setAttacking(true);
        }
        // A mode-1 probe 5 px below the feet finds no -127 ground cell at a ledge, so the monster
        // steps back 5 px and turns; type 7 also breaks off its attack there.
        if (checkCollision(0, 1, 0, monsters[index], 0, 5) == 0) {
            if (monsters[index].facing == 0) {
                monsters[index].posX = monsters[index].posX + 5;
                monsters[index].facing = 1;
            } else {
                monsters[index].posX = monsters[index].posX - 5;
                monsters[index].facing = 0;
            }
            if (monsters[index].type == 7 && monsters[index].attackStage == 2) {
                monsters[index].setAttacking(false);
                monsters[index].setAction(0);
                monsters[index].alerted = false;
            }
        }
    }

    /**
     * Subtracts attackPower and adds hitScore. A monster killed with a drop table puts one item in
     * the first free of the 20 item slots, 10 px left of its position; with every slot taken
     * nothing drops.
     */
    public void damageMonster(int index) {
        monsters[index].hp -= attackPower;
        score += hitScore;
        if (monsters[index].hp <= 0) {
            monsters[index].setDying(true);
            if (monsters[index].type == 8) {
                shakeOffset = 0;
            }
            if (monsters[index].dropTable != null) {
                for (int i = 0; i < 20; i++) {
                    if (items[i] == null) {
                        items[i] = new Role(map);
                        copyRole(items[i], goodsTemplate, monsters[index].posX - 10, monsters[index].posY);
                        itemData[i][2] = pickDrop(index);
                        itemData[i][0] = itemActions[itemData[i][2]][0];
                        itemData[i][1] = itemActions[itemData[i][2]][1];
                        dropItem(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Places the camera at once with the player at screen (88, 104), clamped to the map. With 40
     * columns (640 px) and player x 600, 640 - 600 is within 88, so offsetX becomes -(640 - 176) =
     * -464.
     */
    public void centerCamera() {
        if (player.posX > 88 && map.columns * 16 - player.posX > 88) {
            map.offsetX = -(player.posX - 88);
        } else if (player.posX <= 88) {
            map.offsetX = 0;
        } else if (map.columns * 16 - player.posX <= 88) {
            map.offsetX = -(map.columns * 16 - 176);
        }
        if (player.posY >= 104 && map.rows * 16 - player.posY >= 104) {
            map.offsetY = -(player.posY - 104);
        } else if (player.posY < 104) {
            map.offsetY = 0;
        } else if (map.rows * 16 - player.posY < 104) {
            map.offsetY = -(map.rows * 16 - 208);
        }
        if (hasBackground) {
            backgroundMap.offsetX = map.offsetX / (map.columns / backgroundMap.columns + 3);
            backgroundMap.offsetY = map.offsetY / (map.rows / backgroundMap.rows + 13);
        }
    }

    /**
     * Restarts this counter's 300 ms window; the count cycles 1, 2, 3 and then 0 on the fourth
     * tap.
     */
    private void countKeyTap(byte key) {
        timer.start((byte) (2 + key), 300L);
        keyTapCounts[key]++;
        if (keyTapCounts[key] > 3) {
            keyTapCounts[key] = 0;
        }
    }

    /**
     * Turning sound on only raises soundPending; the next paint starts the music.
     */
    public void toggleSound() {
        if (soundOn == 1) {
            stopMusic();
            soundOn = 0;
        } else if (soundOn == 0) {
            soundOn = 1;
            soundPending = 1;
        }
        soundLabel = soundOn == 1 ? "On" : "Off";
    }

    /**
     * Sets state and action and starts timerId for duration ms, which most states use as their
     * timeout.
     */
    public void setPlayerState(int state, int action, byte timerId, int duration) {
        playerState = state;
        player.setAction(action);
        timer.start(timerId, duration);
    }

    /**
     * Ignored while already jumping or falling.
     */
    private void startJump(int direction, int step) {
        if (playerState != 6 && playerState != 21) {
            jumpStarted = false;
            playerState = 6;
            jumpDirection = direction;
            jumpStep = step;
            player.setAction(2);
        }
    }

    /**
     * Ends a scene's opening: the player walks, and in scenes 5 and 6 the first actor turns to
     * face 1.
     */
    public void startPlay() {
        playerState = 1;
        player.setAction(3);
        if (screenId == 5 || screenId == 6) {
            monsters[0].facing = 1;
        }
        gameState = 1;
    }

    /**
     * Knocks the player back: kind 0 to 2 picks action 16 to 18, direction 0 pushes left, and
     * timer 11 holds pushBack for 2 s.
     */
    public static void knockBack(int kind, int direction) {
        if (kind == 0) {
            player.setAction(16);
        } else if (kind == 1) {
            player.setAction(17);
        } else if (kind == 2) {
            player.setAction(18);
        }
        playerState = 19;
        pushDirection = direction;
        pushBack = true;
        timer.start((byte) 11, 2000L);
    }

    /**
     * Also clears soundPending, so paint does not start music again until a screen change or the
     * sound toggle asks for it.
     */
    public void stopMusic() {
        soundPending = 0;
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) {
            System.out.println("error in stopMusic" + e);
        }
    }

    /**
     * Called once per status paint: each call spends one tick and one blood point; blood at 0 with
     * ticks left kills the player.
     */
    public void updatePoison() {
        if (poisoned) {
            if (poisonTicks > 0) {
                poisonTicks--;
                if (playerBlood > 0) {
                    playerBlood--;
                } else {
                    poisoned = false;
                    playerState = 20;
                    player.setAction(19);
                    deathOffset = 0;
                }
            } else {
                poisoned = false;
            }
        }
    }
}
