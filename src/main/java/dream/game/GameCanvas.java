/*
 * Runs the whole game on one full-screen MIDP Canvas. A thread started by startGame calls repaint
 * at a fixed frame rate. Each paint snapshots the key masks and calls runFrame, which drives the
 * current screen state through handleStateEvent with event 2 (draw), then 1 (update), then, if a
 * change is pending, 3 (leave) on the old state and 0 (enter) on the new one. States are plain
 * ints changed only through requestState; gameplay shares static fields with TileMap, Character
 * and the effect Vector, and assets are loaded on enter and dropped on leave. Keys arrive as bit
 * masks and touches as press, drag and release points, which every state polls per frame.
 */
package dream.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Config;
import unnamed.SpriteSet;
import unnamed.TextTypewriter;
import unnamed.TileMap;

/**
 * Game engine core.  One Canvas serves as the master loop; every screen is a
 * "state" whose event codes are driven through handleStateEvent.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by drawHud to half the height of images[0] and used as the x centre of the left HUD
     * buttons and the skip image; it stays 0 until drawHud has run once.
     */
    private int halfBarHeight = 0;
    /**
     * Screen y of the hero during the intro drop: each of the 18 descent frames adds 2, so it goes
     * from 99 to 135. It is never reset, so a second pass through the intro starts lower.
     */
    private int dialogY = 99;
    /**
     * Hero x for the whole intro drop. startY is only used on the phase switch, because the first
     * descent frame replaces it with dialogY.
     */
    private int startX = 270;
    private int startY = 90;
    /**
     * Added to halfBarHeight to get the x centre of image 7 and the skip image in the intro.
     */
    private int buttonOffsetX = 278;
    /**
     * Wrapped into helpLines by ImageUtil.wrapText each time the help screen is entered, at 80 px
     * less than the screen width.
     */
    private String helpText = "\u6e38\u620f\u89c4\u52191\uff1a\n\u5bfb\u627e\u5230\u5173\u5361\u4e2d\u7684\u94a5\u5319\uff0c\u7136\u540e\u8fdb\u5165\u5927\u5385\uff0c\u5c31\u53ef\u4ee5\u8fc7\u5173\u3002\\n\u6e38\u620f\u89c4\u52192\uff1a\\n\u6211\u4eec\u53ef\u4ee5\u70b9\u51fb\u53f3\u8f6f\u952e\u7f29\u653e\u5730\u56fe\uff0c\u4ee5\u770b\u5230\u5173\u5361\u5168\u8c8c\u3002\\n\u6e38\u620f\u89c4\u52193\uff1a\\n\u5f53\u4e24\u5f20\u76f8\u90bb\u7684\u5730\u56fe\u8fb9\u7f18\u76f8\u7b26\u7684\u65f6\u5019\uff0c\u4e3b\u89d2\u5c31\u53ef\u4ee5\u4ece\u4e00\u5f20\u5730\u56fe\u8d70\u5230\u53e6\u4e00\u5f20\u53bb\u3002\\n\u6e38\u620f\u89c4\u52194\uff1a\\n\u79fb\u52a8\u5c0f\u5730\u56fe\uff0c\u8ba9\u5b83\u4eec\u7684\u8fb9\u7f18\u76f8\u901a\uff0c\u4e3b\u89d2\u5c31\u53ef\u4ee5\u5230\u8fbe\u5173\u5361\u7684\u6bcf\u4e00\u4e2a\u5730\u65b9\u4e86\u3002\\n\u6e38\u620f\u89c4\u52195\uff1a\\n\u5411\u5de6\u79fb\u52a8\uff1a\u5bfc\u822a\u952e\u5de6\uff1b\\n\u5411\u53f3\u79fb\u52a8\uff1a\u5bfc\u822a\u952e\u53f3\uff1b\\n\u5411\u4e0a\u79fb\u52a8\uff1a\u5bfc\u822a\u952e\u4e0a\uff1b\\n\u5411\u4e0b\u79fb\u52a8\uff1a\u5bfc\u822a\u952e\u4e0b\uff1b\\n\u83dc\u5355\uff1a\u5de6\u8f6f\u952e";
    private String[] helpLines;
    /**
     * Wrapped into aboutLines on each entry to the about screen, the same way as helpText.
     */
    private String aboutText = "ver\uff1a1.0.0\\n\u7248\u6743\u6240\u6709\u00b7\u76d7\u7248\u5fc5\u7a76\\n\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234";
    /**
     * Lines for the ending conversation in state 17, shown one at a time in order of dialogStep,
     * from greetingLine through aliceDream.
     */
    private String greetingLine = "\u6469\u5c14\uff1a\u554a\u5440\u5440\uff0c\u5c45\u7136\u80fd\u6765\u5230\u8fd9\u91cc\u3002";
    private String bolieQuestion = "\u6ce2\u8389\uff1a\u6469\u5c14\uff0c\u4f60\u53c8\u5e72\u574f\u4e8b\u4e86\u5427\uff1f";
    private String molJoke = "\u6469\u5c14\uff1a\u522b\u8fd9\u4e48\u8bf4\u561b\uff0c\u5f00\u4e2a\u73a9\u7b11\u800c\u5df2\uff0c\u5514\u5475\u5475\u5475\u5475\uff5e\uff5e";
    private String aliceGoHome = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u90a3\u4e2a\uff0c\u6211\u60f3\u56de\u53bb\u2026\u2026";
    private String molSilence = "\u6469\u5c14\uff1a\u2026\u2026";
    private String molFarewell = "\u6469\u5c14\uff1a\u6709\u673a\u4f1a\u518d\u89c1\u5427\uff0c\u5c0f\u5973\u5b69\u3002";
    private String bolieCall = "\u6ce2\u8389\uff1a\u963f\u8389\u963f\u5fb7\u6d85\uff01";
    private String aliceDream = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u554a\u2026\u68a6\u5417\u2026\u2026\u2026\uff1f";
    /**
     * Masked portrait and bubble images, built by ImageUtil.applyMask on entry to the story states
     * and nulled on leave; drawPortrait picks one by its who code.
     */
    private Image talkImage;
    private Image aliceImage;
    private Image spriteImage;
    private Image witchImage;
    /**
     * Typed full screen in phase 0 of the intro; every field from aliceWhere to bolieRulesLine
     * follows it in phase 1 in the order the dialogTick and dialogStep chain requests them.
     */
    private String introStory = "\u6211\u53eb\u963f\u8389\u963f\u5fb7\u6d85\uff0c\u662f\u4e00\u4e2a\u7231\u505a\u68a6\u7684\u5c11\u5973\u2026\n \n \u4eca\u5929\u665a\u4e0a\u6211\u8fdb\u5165\u4e86\u4e00\u4e2a\u548c\u5e73\u65f6 \n \n \u4e0d\u592a\u4e00\u6837\u7684\u68a6\u5883\u91cc\u2026";
    private String aliceWhere = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u8fd9\u91cc\u2026\u662f\u4ec0\u4e48\u5730\u65b9\uff1f";
    private String aliceExclaim = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\uff01";
    private String bolieExclaim = "\u6ce2\u8389\uff1a\uff01";
    private String bolieWho = "\u6ce2\u8389\uff1a\u54a6\uff0c\u4f60\u662f\u8c01\uff1f\u600e\u4e48\u4f1a\u51fa\u73b0\u5728\u8fd9\u91cc\uff1f";
    private String aliceIntro = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u554a\uff0c\u4f60\u597d\u2026\u6211\u53eb\u963f\u8389\u963f\u5fb7\u6d85\uff0c\u8bf7\u95ee\u8fd9\u91cc\u662f\u4ec0\u4e48\u5730\u65b9\u554a\uff1f";
    private String bolieIntro = "\u6ce2\u8389\uff1a\u4f60\u597d\u5440\uff0c\u6211\u662f\u6ce2\u8389\u3002\u554a\uff0c\u4f60\u7684\u82b1\u4f1e\u597d\u6f02\u4eae\u554a\uff01";
    private String aliceThanks = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u8c22\u8c22\u4f60\u2026\u53ef\u662f\u6211\u8fd8\u4e0d\u77e5\u9053\u8fd9\u91cc\u662f\u2026";
    private String laughLine = " \uff1f\uff1f\uff1f\uff1a\u545c\u54c8\u54c8\u54c8\u54c8\u54c8\uff5e\uff5e";
    private String bolieShortLine = "\u6ce2\u8389\uff1a\uff01";
    private String dreamWelcome = "\uff1f\uff1f\uff1f\uff1a\u545c\u54c8\u54c8\u54c8\u54c8\u54c8\uff5e\uff5e\u6b22\u8fce\u6765\u5230\u68a6\u7684\u4e16\u754c\uff5e\uff5e\u545c\u54c8\u54c8\u54c8\u54c8\u54c8\uff5e\uff5e\t";
    private String aliceOh = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u554a\uff0c\u8fd9\u662f\u2026";
    private String bolieNoFear = "\u6ce2\u8389\uff1a\u522b\u5bb3\u6015.";
    private String bolieDreamRules = "\u6ce2\u8389\uff1a\u8fd9\u91cc\u662f\u68a6\u7684\u4e16\u754c\uff0c\u867d\u7136\u6211\u4e0d\u77e5\u9053\u4f60\u662f\u600e\u4e48\u6765\u5230\u8fd9\u91cc\u7684\u2026\u5728\u8fd9\u91cc\u4ec0\u4e48\u4e8b\u60c5\u90fd\u6709\u53ef\u80fd\u53d1\u751f\uff0c\u4e0d\u8981\u5bb3\u6015\uff0c\u4e60\u60ef\u4e86\u5c31\u597d\u3002";
    private String aliceAskWitch = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u521a\u624d\u90a3\u4e2a\u5deb\u5973\u662f\u8c01\u5462\uff1f";
    private String bolieWitchInfo = "\u6ce2\u8389\uff1a\u5979\u53eb\u6469\u5c14\uff0c\u662f\u4f4f\u5728\u8fd9\u91cc\u7684\u5deb\u5a46\uff0c\u662f\u4e2a\u8ba8\u538c\u7684\u5bb6\u4f19\u3002";
    private String bolieWitchHabit = "\u6ce2\u8389\uff1a\u5979\u6bcf\u5929\u795e\u7ecf\u516e\u516e\uff0c\u7ecf\u5e38\u7528\u5979\u7684\u9b54\u6cd5\u505a\u4e00\u4e9b\u8ba8\u538c\u7684\u6076\u4f5c\u5267\u3002";
    private String aliceWakeUp = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u54ce\uff0c\u6211\u521a\u60f3\u8d77\u6765\uff0c\u6211\u521a\u624d\u8fd8\u662f\u8eba\u5728\u6211\u7684\u5e8a\u4e0a\u7761\u89c9\u5462\uff0c\u600e\u4e48\u4e00\u4e0b\u5b50\u5c31\u5230\u4e86\u8fd9\u91cc\u4e86\u2026\u6211\u8981\u56de\u53bb\u554a\u3002";
    private String bolieRare = "\u6ce2\u8389\uff1a\u8fd9\u4e2a\u6211\u4e5f\u4e0d\u77e5\u9053\u54ce\uff0c\u4e0d\u8fc7\u4ee5\u524d\u4ece\u6765\u6ca1\u6709\u8fc7\u666e\u901a\u4eba\u50cf\u4f60\u4e00\u6837\u8fdb\u5230\u8fd9\u91cc\u6765\u5462\u3002";
    private String bolieDemonAsk = "\u6ce2\u8389\uff1a\u54ce\uff0c\u4f1a\u4e0d\u4f1a\u53c8\u662f\u6469\u5c14\u90a3\u5bb6\u4f19\u641e\u7684\u9b3c\uff1f";
    private String aliceCanReturn = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u8fd9\u4e48\u8bf4\uff0c\u6211\u60f3\u56de\u5bb6\u7684\u8bdd\u5c31\u53ea\u80fd\u53bb\u627e\u5979\u4e86\uff1f";
    private String bolieMaybe = "\u6ce2\u8389\uff1a\u55ef\u2026\u6211\u4e5f\u4e0d\u77e5\u9053\u6709\u4ec0\u4e48\u65b9\u6cd5\uff0c\u4e5f\u8bb8\u627e\u5230\u5979\u662f\u552f\u4e00\u7684\u65b9\u6cd5\u4e86\u3002";
    private String aliceForest = "\u963f\u8389\u963f\u5fb7\u6d85\uff1a\u90a3\u6211\u53ea\u597d\u8bd5\u8bd5\u770b\u4e86\uff0c\u53ef\u662f\u4f60\u770b\uff0c\u73b0\u5728\u6211\u8fde\u8fd9\u7247\u68ee\u6797\u90fd\u8d70\u4e0d\u51fa\u53bb\u5462\u2026";
    private String bolieRulesLine = "\u6ce2\u8389\uff1a\u522b\u6025\uff0c\u6211\u6765\u544a\u8bc9\u4f60\u68a6\u4e16\u754c\u7684\u89c4\u5219\u3002";
    /**
     * currentState, nextState and stateChangePending are written only by requestState and
     * runFrame, so a state switch never happens in the middle of an event.
     */
    private static int currentState;
    private static int nextState;
    private static boolean stateChangePending;
    /**
     * Main-menu cursor, 0 to menuSize - 1; up and down wrap, so pressing up on row 0 selects row
     * 4.
     */
    private int menuIndex = 0;
    private int menuSize = 5;
    /**
     * Forces event 0 for currentState at the end of the next runFrame; the constructor and every
     * committed switch set it.
     */
    private static boolean needInit;
    /**
     * Built by loadLevel and nulled by clearLevelAssets; gameplay code checks it for null, but
     * drawGameWorld uses it without a check.
     */
    private static TileMap mapView;
    /**
     * Image cache indexed by id. loadAllImages fills it from "/m_<id>.png" for ids 0 and 3 to 10
     * and 50 to 73, leaving 1 and 2 alone; a failed load leaves the slot null, which drawImage and
     * drawImageWithAnchor tolerate.
     */
    public static Image[] images = new Image[100];
    private static int menuSlotCount = 5;
    /**
     * Image ids drawn on the five menu rows, top to bottom; entry 1 is the sound icon and is
     * swapped for image 66 while sound is off.
     */
    private int[] menuIconIds = {50, 58, 54, 56, 60};
    private boolean soundOn = true;
    /**
     * Created on the first main-menu entry and kept; track 0 plays in the menu and (level - 1) /
     * 10 + 1 during levels.
     */
    private static SoundPlayer soundManager;
    private SmsBilling shop = new SmsBilling();
    /**
     * wrappedLines and lineCount are written together by wrapText; the purchase screens draw at
     * most maxLines of them.
     */
    private String[] wrappedLines;
    private byte pendingCommand = 0;
    private byte maxLines = 10;
    private int lineCount;
    /**
     * While true the main menu sends keys to handleMenuKey and draws the purchase sub-screen
     * chosen by menuScreen instead of the menu.
     */
    private static boolean menuActive = false;
    /** Number of successful purchases. */
    static int shopCount = 0;
    private int screenWidth = Config.screenWidth;
    private int screenHeight = Config.screenHeight;
    // -- Loader --
    private Image[] logoImages;
    /**
     * Counts logo draw frames: frames 1 to 29 show the logo, frame 30 is blank, and on frame 31 it
     * is clamped back to 30 and the splash state is requested.
     */
    private int logoTimer;
    /**
     * Built on main-menu entry; the loading state moves it through one cell per loadStep as a
     * progress bar.
     */
    private Character loaderSprite;
    /**
     * Built at loadStep 1 of each level load; its cell is timerStep, so it shows how much of the
     * level time is gone.
     */
    private Character timerSprite;
    /**
     * Static and created once. spawnHero loads its sequence only when its SpriteSet has no image,
     * and leaving the main menu clears that image, so each play session reloads it.
     */
    private static Character heroSprite = new Character(0);
    /**
     * Created lazily on the first press anywhere, then drawn at the drag point if there is one,
     * else at the press point.
     */
    private static Character clickSprite;
    private Image backgroundImage;
    private Character keySprite;
    private Character doorSprite;
    /**
     * One-based level; 1 to 10, 11 to 20 and 21 to 30 pick the three stage themes, and 31 marks
     * that the last level has been cleared.
     */
    static int level = 1;
    /**
     * Highest level-select page with an unlocked level, (level - 1) / 10; level 14 gives 1, so
     * pages 0 and 1 are offered.
     */
    private static int levelPages = 0;
    /**
     * Level-select mode: 0 picks one of the three pages, 1 picks a level cell on the chosen page.
     */
    private int levelMode = 0;
    /**
     * Stage assets in three groups released by releaseStageImages: leaf, shade and light for
     * levels 1 to 10; fog and balls for 11 to 20; dwarf and light sprite for 21 to 30.
     */
    static Image shadeImage;
    static Image lightImage;
    private static Character leafSprite;
    private Image fogImage;
    private static Image ballImage;
    static Character[] ballSprites;
    private static Character dwarfSprite;
    private static Character lightSprite;
    /**
     * Frame counter for the ending; the typed line advances on every third draw frame.
     */
    private int creditsTick;
    private Image endImage;
    private Image endEyeImage;
    private int endEyeX = 259;
    private int endEyeY = 87;
    /**
     * Static so hideNotify and drawTransition can open the pause overlay; while set, the gameplay
     * update runs only the pause menu.
     */
    private static boolean pausedMenu;
    /**
     * Screen-sized picture of one view, revealed in steps by drawSnapshotTransition; snapshotStep
     * 0 means no reveal is running.
     */
    private Image snapshot;
    private int snapshotStep;
    /**
     * Tutorial bubble flags. While any of them is set, the gameplay update handles only the
     * bubble, and leaving gameplay clears them all.
     */
    private static boolean tutorialMoveShown = false;
    private static boolean tutorialJumpShown = false;
    private boolean jumpTipSeen = false;
    private static boolean tutorialKeyShown = false;
    private int keyTipStep;
    private boolean keyTipSeen = false;
    private static boolean tutorialWorldShown = false;
    private int worldTipStep;
    private static boolean tutorialBasicShown = false;
    private int tutorialTick = 0;
    /**
     * Set with TileMap.state = 3 by triggerMapReset; the next gameplay update then snapshots,
     * respawns the hero and clears it.
     */
    private static boolean mapNeedsReset = false;
    /**
     * Icon blink started by startTransition: drawTransition alternates two images at (transitionX,
     * transitionY) for 10 frames and then performs transitionAction.
     */
    private boolean transitionActive;
    private int transitionTick;
    private int transitionAction;
    private int transitionX;
    private int transitionY;
    private int transitionImageId;
    /**
     * Counts update frames between effect spawns: 80 per spawn in levels 1 to 10 and 150 in levels
     * 11 to 20.
     */
    private int spawnTick;
    /**
     * Level clock. timerFrames counts to 170 and then bumps timerStep, so step 15, the game-over
     * point, comes after 2550 gameplay draw frames; levels 1 and 2 are not timed.
     */
    private int timerStep = 0;
    private int timerFrames = 0;
    private int nextStageTick;
    /**
     * Pause-menu row 0 to 2, wrapping both ways: 0 resumes, 1 toggles sound, 2 returns to the main
     * menu.
     */
    private int selectedItem = 0;
    private int gameOverTick;
    private Image gameOverImage;
    /**
     * Static typewriter shared by the intro, the tutorial bubbles and the ending; the tutorial
     * code uses null to mean no bubble is open.
     */
    private static TextTypewriter dialogBox;
    /**
     * Packed RGB ints handed to drawTypedText for the full-screen intro text; 16777215 is
     * 0xFFFFFF, white.
     */
    private static int dialogColorDark = 2044411;
    private static int dialogColorLight = 16777215;
    /**
     * dialogTick picks the scripted stage of the intro and dialogStep counts frames or confirmed
     * lines inside it; the ending and game-over states reuse dialogStep.
     */
    private int dialogTick;
    private int dialogStep;
    private int dialogPhase;
    private boolean skipAvailable;
    private boolean dialogHint;
    /**
     * Set by the soft key or a tap in the top-left bar area. In the intro it adds one to
     * dialogTick each frame; in the ending it marks the current line as finished.
     */
    private boolean skipRequested;
    private Image skipImage;
    private Image aliceEyeImage;
    private Image witchEyeImage;
    private Image spriteEyeImage;
    /**
     * Blink counter shared by all portraits; it grows once per drawPortrait call, so drawing two
     * portraits in a frame makes both blink twice as fast.
     */
    private int eyeTick;
    private Image splashImage;
    private int splashTick;
    private String[] aboutLines;
    /**
     * Page index shared by the about and help screens; each screen resets it to 0 on entry.
     */
    private int scrollIndex = 0;
    private Image[] helpImages = new Image[3];
    /**
     * Cycled by the bottom-left touch button on both the help and about screens, wrapping after
     * helpImages.length - 1.
     */
    private int helpPage = 0;
    private int helpSlot = 0;
    /**
     * Touch-button anchors: the left button sits against the bottom edge and the right button
     * against the bottom-right corner.
     */
    private int leftButtonY = Config.screenHeight;
    private int rightButtonX = Config.screenWidth;
    private int rightButtonY = Config.screenHeight;
    private String[] buttonNames = {"ok.png", "back.png"};
    private Image[] buttonImages = new Image[buttonNames.length];
    /**
     * Purchase sub-screen: 0 sending, 1 offer, 27 retry, 29 cancelled, 30 info. handleMenuKey and
     * handleShopAction move between them.
     */
    private byte menuScreen = 1;
    private static int levelPage;
    private Image[] levelImages;
    private SaveManager saveSystem;
    private SpriteSet stageSprite;
    /**
     * Level-select cell 0 to 9 on the current page: 0 to 4 form the top row and 5 to 9 the bottom
     * row.
     */
    private int levelCursor;
    /**
     * Progress of the loading state, one step per draw frame; the heavy work happens only at steps
     * 1, 10 and 15.
     */
    private int loadStep;
    private Character rectSprite;
    /**
     * Effect entities drawn by drawGameWorld. Types 0 and 6 are dropped at a fixed age, types 3 to
     * 5 once they pass above the map, and the whole Vector is emptied when gameplay is left.
     */
    private static Vector mapEntities = new Vector();
    /**
     * Set to paint's Graphics for the duration of each frame; every drawing helper uses it, so
     * drawing outside paint has no valid target.
     */
    public static Graphics graphics = null;
    /**
     * -1 before startGame and after a fatal error, 0 while the loop thread runs; run exits when it
     * goes negative.
     */
    private static int runState = -1;
    private static long frameStart;
    private static Display display;
    private static boolean painting = false;
    private static MIDlet midlet;
    /**
     * Target frame length in ms; a frame rate of 20 gives 50.
     */
    private static int frameMillis = 1000 / Config.frameRate;
    private long lastFrameTime;
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    private static int elapsedMs;
    private static long startTime;
    private static int totalElapsed;
    private static int paintCount;
    /**
     * Key masks hold bit k for logical key k from mapKeyCode. The callbacks fill the accumulators
     * and the held mask, and paint copies them into keysPressed and keysDown once per frame.
     */
    private static int keysPressed;
    private static int keysDown;
    private static int keysHeld;
    private static int keysPressedAccum;
    private static int keysReleasedAccum;
    private static int noKeyCode = -9999;
    /**
     * Platform key code to logical key. mapKeyCode checks the primary table first, so a code
     * present in both tables takes its primary value.
     */
    private static Hashtable keyMapPrimary;
    private static Hashtable keyMapSecondary;
    /**
     * Pointer points, -1 when absent. pointerPressed clears drag and release, pointerReleased
     * clears drag and press x, and isReleasedIn consumes a release on its first hit.
     */
    private int releaseX = -1;
    private int releaseY = -1;
    private int pressX = -1;
    private int pressY = -1;
    private int dragX = -1;
    private int dragY = -1;
    private static Random random;
    /**
     * Lookup table indexed 0 to 90 by sinDegrees, rising from 0 to 256; sinDegrees folds every
     * other angle onto these indices.
     */
    private static final short[] sinTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100,
            104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201,
            204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252,
            253, 254, 254, 255, 255, 255, 255, 255, 256};

    /** Queues a state transition to be serviced on the next frame. */
    private static void requestState(int s) {
        // Only records the request; runFrame commits it after the update event, and a later
        // request in the same frame overwrites this one.
        nextState = s;
        stateChangePending = true;
    }

    /**
     * Shows the canvas, builds the key tables and the time base, and queues state 2. Because
     * currentState starts at 0, which has no case, the first frame runs the default branch for the
     * draw and update events before switching to state 2.
     */
    public GameCanvas(MIDlet midlet, Display display) {
        System.out.print("GLLib.constructor");
        runState = -1;
        painting = true;
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        showCanvas();
        keyMapSecondary = new Hashtable();
        keyMapPrimary = new Hashtable();
        // Digit keys give the logical codes the states test: 2 is up (1), 8 down (2), 4 left (3),
        // 6 right (4), 5 fire (5), and 1 and 3 give 7 and 9, which the hero uses for diagonal
        // jumps.
        keyMapPrimary.put(new Integer(KEY_NUM0), new Integer(6));
        keyMapPrimary.put(new Integer(KEY_NUM1), new Integer(7));
        keyMapPrimary.put(new Integer(KEY_NUM2), new Integer(1));
        keyMapPrimary.put(new Integer(KEY_NUM3), new Integer(9));
        keyMapPrimary.put(new Integer(KEY_NUM4), new Integer(3));
        keyMapPrimary.put(new Integer(KEY_NUM5), new Integer(5));
        keyMapPrimary.put(new Integer(KEY_NUM6), new Integer(4));
        keyMapPrimary.put(new Integer(KEY_NUM7), new Integer(13));
        keyMapPrimary.put(new Integer(KEY_NUM8), new Integer(2));
        keyMapPrimary.put(new Integer(KEY_NUM9), new Integer(15));
        keyMapPrimary.put(new Integer(KEY_POUND), new Integer(17));
        keyMapPrimary.put(new Integer(KEY_STAR), new Integer(16));
        // The soft keys give codes 18 and 19, and swapSoftKeys flips which physical key gets
        // which. States treat 18 as pause, send or next page and 19 as back, resume or skip.
        if (Config.swapSoftKeys) {
            keyMapPrimary.put(new Integer(Config.softKeyLeft), new Integer(18));
            keyMapPrimary.put(new Integer(Config.softKeyRight), new Integer(19));
        } else {
            keyMapPrimary.put(new Integer(Config.softKeyLeft), new Integer(19));
            keyMapPrimary.put(new Integer(Config.softKeyRight), new Integer(18));
        }
        // Game-action codes reach the same logical values, so a device's joystick works like the
        // digit keys.
        keyMapSecondary.put(new Integer(Config.keyFire), new Integer(5));
        keyMapSecondary.put(new Integer(Config.keyUp), new Integer(1));
        keyMapSecondary.put(new Integer(Config.keyDown), new Integer(2));
        keyMapSecondary.put(new Integer(Config.keyLeft), new Integer(3));
        keyMapSecondary.put(new Integer(Config.keyRight), new Integer(4));
        // Seeding both clocks here makes the first elapsed-time measurement in paint start from
        // construction.
        startTime = System.currentTimeMillis();
        lastFrameTime = startTime;
        nextState = -1;
        stateChangePending = false;
        needInit = true;
        requestState(2);
    }

    /** Dispatches a lifecycle event of codes 0/1/2/3 to the active state. */
    private void handleStateEvent(int event) {
        // The font is reset before every event so that states measuring text through
        // graphics.getFont get Config.font.
        graphics.setFont(Config.font);
        switch (currentState) {
            case 1:
            case 11:
                break;
            case 2:
                if (event == 0) {
                    graphics.setFont(Config.font);
                    logoImages = new Image[1];
                    for (int i = 0; i <= 0; i++) {
                        logoImages[0] = loadImageByName("logo0");
                    }
                }
                // The logo is drawn centred with Config.logoAnchor on a cleared screen; see
                // logoTimer for the frame counts.
                if (event == 2) {
                    ImageUtil.clearScreen(0, graphics);
                    logoTimer++;
                    if (logoTimer < 30) {
                        drawImageSafe(logoImages[0], Config.centerX, Config.centerY, Config.logoAnchor);
                    }
                    if (logoTimer > 30) {
                        logoTimer = 30;
                        requestState(5);
                    }
                }
                // The logo image is used only by this state, so it is dropped on leave.
                if (event == 3) {
                    logoImages = null;
                }
                break;
            case 4:
                // Entry to the loading state clears stale touch points, closes the pause overlay
                // and any running icon transition, then pauses so garbage can be collected before
                // the loads.
                if (event == 0) {
                    resetTouch();
                    pausedMenu = false;
                    transitionActive = false;
                    pauseFrame();
                }
                if (event == 2) {
                    ImageUtil.clearScreen(0, graphics);
                    setWhiteColor(16777215);
                    drawImage(3, 0, 0);
                    // Loading is spread over frames by loadStep. Step 1 builds the timer, step
                    // 10 loads shared images, and step 15 builds the level. The loader sprite
                    // shows progress until step 18, and step 20 leaves.
                    if (loadStep == 1) {
                        timerSprite = new Character();
                        timerSprite.loadSequence("/timer.Jsprite");
                        timerSprite.setOffset(10 + Config.centerX, 10);
                        timerSprite.setCell(0);
                    }
                    if (loadStep == 10) {
                        pauseFrame();
                        loadAllImages();
                    }
                    if (loadStep == 15) {
                        pauseFrame();
                        loadLevel();
                        pauseFrame();
                        spawnHero();
                        pauseFrame();
                        loadMapObjects();
                        pauseFrame();
                        initRectSprite();
                        pauseFrame();
                        loadStageAssets();
                        pauseFrame();
                        // The stage music index comes from the level: levels 1 to 10 play track 1,
                        // 11 to 20 track 2 and 21 to 30 track 3; true is passed along with it.
                        soundManager.play((level - 1) / 10 + 1, true);
                    }
                    // Steps 0 to 18 each select their own loader cell, so the progress bar tracks
                    // loadStep directly; steps 19 and 20 keep the last cell.
                    if (loadStep < 19) {
                        loaderSprite.setCell(loadStep);
                    }
                    System.out.println(loadStep);
                    loaderSprite.render();
                    loaderSprite.advanceStep();
                    // At step 20 the intro is requested for level 1 and gameplay for any other
                    // level, and timerStep is reset. The step counter is left to wrap and is then
                    // zeroed by the leave event in the same frame.
                    if (loadStep >= 20) {
                        timerStep = 0;
                        if (level == 1) {
                            requestState(9);
                        } else {
                            requestState(13);
                        }
                        loadStep = 0;
                    }
                    loadStep = (loadStep + 1) % 100;
                }
                // Leaving drops the background and most menu images (see clearUnusedImages) and
                // resets loadStep, so the next load starts again from step 0.
                if (event == 3) {
                    loadStep = 0;
                    clearUnusedImages();
                    pauseFrame();
                }
                break;
            case 5:
                if (event == 0) {
                    splashImage = loadImageByName("splash");
                    splashTick = 0;
                }
                if (event == 1) {
                    // Any mapped or unmapped key, or a release anywhere on screen, goes to the
                    // main menu; isReleasedIn's strict bounds reject a release exactly on the left
                    // or top edge.
                    int key = firstPressedKey();
                    splashTick++;
                    if ((key != -1) || isReleasedIn(0, 0, Config.screenWidth, Config.screenHeight)) {
                        requestState(6);
                    }
                }
                if (event == 2) {
                    graphics.setColor(0x000000);
                    graphics.drawImage(splashImage, Config.centerX, Config.centerY, 3);
                    // The prompt blinks with a 20-frame period, shown for 10 frames and hidden for
                    // 10; splashTick is counted in the update event.
                    if ((splashTick % 20) < 10) {
                        ImageUtil.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Config.centerX,
                                Config.screenHeight - 35, 0, 0xFFFFFF, 17);
                    }
                }
                if (event == 3) {
                    splashImage = null;
                }
                break;
            case 6:
                handleMainMenu(event);
                break;
            case 9:
                // Entry builds the masked portraits and the full-screen typewriter for introStory
                // and starts phase 0 from tick 0.
                if (event == 0) {
                    resetTouch();
                    talkImage = ImageUtil.applyMask("/talk.png", "/talk_t.png");
                    aliceImage = ImageUtil.applyMask("/alice.png", "/alice_t.png");
                    spriteImage = ImageUtil.applyMask("/sprite.png", "/sprite_t.png");
                    witchImage = ImageUtil.applyMask("/witch.png", "/witch_t.png");
                    skipImage = ImageUtil.loadImage("/skip.png");
                    dialogBox = new TextTypewriter(introStory, Config.screenWidth);
                    dialogPhase = 0;
                    dialogTick = 0;
                    pauseFrame();
                }
                if (event == 1) {
                    // Phase 0 draws in the update event, which runs after the draw event has
                    // cleared the screen, so the typed text stays visible for the frame.
                    switch (dialogPhase) {
                        case 0:
                            dialogTick++;
                            // One character step every 4 frames. Once the text is finished
                            // dialogTick is zeroed each frame and dialogStep counts, so phase 1
                            // starts on the 16th frame after the text completes.
                            if ((dialogTick % 4) == 0) {
                                dialogBox.advance();
                            }
                            dialogBox.drawTypedText(graphics, Config.centerX, Config.centerY - 20, 33, dialogColorDark,
                                    dialogColorLight);
                            if (dialogBox.finished) {
                                dialogTick = 0;
                                dialogStep++;
                                if (dialogStep > 15) {
                                    dialogPhase = 1;
                                    heroSprite.setOffset(startX, startY);
                                    heroSprite.setCell(3);
                                }
                            }
                            break;
                        case 1:
                            updateSprites();
                            break;
                        default:
                            break;
                    }
                }
                if (event == 2) {
                    int key = firstPressedKey();
                    // While a skip is requested dialogTick gains one per frame on top of the
                    // scripted changes, so the chain below runs past its stages until it reaches
                    // 30 and gameplay is requested.
                    if (skipRequested) {
                        dialogTick++;
                    }
                    ImageUtil.clearScreen(0, graphics);
                    drawHud();
                    switch (dialogPhase) {
                        case 1:
                            // The red clear is immediately covered by drawGameWorld's full-screen
                            // background.
                            ImageUtil.clearScreen(0xFF0000, graphics);
                            drawGameWorld();
                            drawHud();
                            drawImageWithAnchor(7, halfBarHeight + buttonOffsetX, 220, 3);
                            graphics.drawImage(skipImage, halfBarHeight + buttonOffsetX, 220, 3);
                            heroSprite.advanceStep();
                            // Descent: 18 frames of 2 px each move the hero down from dialogY's
                            // start, then tick 18 swaps to the standing cell and the first spoken
                            // line.
                            if (dialogTick < 18) {
                                dialogTick++;
                                dialogY += 2;
                                heroSprite.setOffset(startX, dialogY);
                            } else if (dialogTick == 18) {
                                heroSprite.setCell(0);
                                dialogBox = new TextTypewriter(aliceWhere, talkImage.getWidth() - 10);
                                dialogTick++;
                            } else if (dialogTick == 19) {
                                graphics.drawImage(talkImage, 10, 130, 0);
                                drawPortrait(graphics, 10, 130, 0);
                                dialogBox.advance();
                                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
                                if (dialogBox.finished) {
                                    dialogTick = 20;
                                    skipAvailable = true;
                                    dialogStep = 0;
                                }
                            } else if (dialogTick == 20) {
                                dialogStep++;
                                if (dialogStep == 60) {
                                    dialogTick++;
                                    dialogBox = new TextTypewriter(aliceExclaim, talkImage.getWidth() - 10);
                                    dialogStep = 0;
                                }
                            } else if (dialogTick == 21) {
                                graphics.drawImage(talkImage, 10, 130, 0);
                                drawPortrait(graphics, 10, 130, 0);
                                drawPortrait(graphics, 170, 130, 2);
                                dialogBox.advance();
                                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
                                if (dialogBox.finished
                                        && ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight))) {
                                    dialogStep++;
                                    if (dialogStep == 1) {
                                        dialogBox = new TextTypewriter(bolieExclaim, talkImage.getWidth() - 10);
                                    } else if (dialogStep == 2) {
                                        dialogBox = new TextTypewriter(bolieWho, talkImage.getWidth() - 10);
                                    } else if (dialogStep == 3) {
                                        dialogBox = new TextTypewriter(aliceIntro, talkImage.getWidth() - 10);
                                    } else if (dialogStep == 4) {
                                        dialogBox = new TextTypewriter(bolieIntro, talkImage.getWidth() - 10);
                                    } else if (dialogStep == 5) {
                                        dialogBox = new TextTypewriter(aliceThanks, talkImage.getWidth() - 10);
                                    } else if (dialogStep == 6) {
                                        dialogStep = 0;
                                        dialogTick = 22;
                                        dialogHint = true;
                                    }
                                }
                            } else if (dialogTick == 22) {
                                if (dialogStep < 10) {
                                    dialogStep++;
                                } else if (dialogStep == 10) {
                                    dialogBox = new TextTypewriter(laughLine, talkImage.getWidth() - 10);
                                    dialogStep++;
                                } else if (dialogStep > 10) {
                                    graphics.drawImage(talkImage, 10, 130, 0);
                                    drawPortrait(graphics, 10, 130, 0);
                                    drawPortrait(graphics, 150, 130, 1);
                                    dialogBox.advance();
                                    dialogBox.drawCaption(graphics, 20, 140, 0, -1);
                                    if (dialogBox.finished
                                            && ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight))) {
                                        dialogStep++;
                                        if (dialogStep == 12) {
                                            dialogBox = new TextTypewriter(bolieShortLine, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 13) {
                                            dialogBox = new TextTypewriter(dreamWelcome, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 14) {
                                            dialogStep = 0;
                                            dialogTick++;
                                        }
                                    }
                                }
                            } else if (dialogTick == 23) {
                                if (dialogStep < 10) {
                                    dialogStep++;
                                } else if (dialogStep == 10) {
                                    dialogHint = false;
                                    dialogBox = new TextTypewriter(aliceOh, talkImage.getWidth() - 10);
                                    dialogStep++;
                                } else if (dialogStep < 15) {
                                    dialogStep++;
                                } else {
                                    graphics.drawImage(talkImage, 10, 130, 0);
                                    drawPortrait(graphics, 10, 130, 0);
                                    drawPortrait(graphics, 170, 130, 2);
                                    dialogBox.advance();
                                    dialogBox.drawCaption(graphics, 20, 140, 0, -1);
                                    if (dialogBox.finished
                                            && ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight))) {
                                        dialogStep++;
                                        if (dialogStep == 16) {
                                            dialogBox = new TextTypewriter(bolieNoFear, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 17) {
                                            dialogBox = new TextTypewriter(bolieDreamRules, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 18) {
                                            dialogBox = new TextTypewriter(aliceAskWitch, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 19) {
                                            dialogBox = new TextTypewriter(bolieWitchInfo, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 20) {
                                            dialogBox = new TextTypewriter(bolieWitchHabit, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 21) {
                                            dialogBox = new TextTypewriter(aliceWakeUp, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 22) {
                                            dialogBox = new TextTypewriter(bolieRare, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 23) {
                                            dialogBox = new TextTypewriter(bolieDemonAsk, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 24) {
                                            dialogBox = new TextTypewriter(aliceCanReturn, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 25) {
                                            dialogBox = new TextTypewriter(bolieMaybe, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 26) {
                                            dialogBox = new TextTypewriter(aliceForest, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 27) {
                                            dialogBox = new TextTypewriter(bolieRulesLine, talkImage.getWidth() - 10);
                                        } else if (dialogStep == 28) {
                                            dialogTick = 30;
                                        }
                                    }
                                }
                            }
                            // Tick 30 ends the intro by requesting gameplay, whether reached by
                            // the script or by skipping.
                            if (dialogTick == 30) {
                                requestState(13);
                            }
                            // firstPressedKey reads the same per-frame mask as before, so the key
                            // is unchanged; soft key 19 or a press in the top-left bar area
                            // (images[0] wide, 50 high) starts the skip.
                            key = firstPressedKey();
                            if ((key == 19) || isPressedIn(0, 0, images[0].getWidth(), 50)) {
                                skipRequested = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Leaving drops the portraits and the typewriter, and clears skipRequested so a
                // later visit does not start skipping.
                if (event == 3) {
                    talkImage = null;
                    aliceImage = null;
                    spriteImage = null;
                    witchImage = null;
                    dialogBox = null;
                    skipRequested = false;
                    pauseFrame();
                    skipImage = null;
                }
                break;
            case 13:
                if (event == 0) {
                    resetTouch();
                    clearUnusedImages();
                    // Levels 1 and 2 show tutorial bubbles, so their portrait and bubble images
                    // are rebuilt here if the intro's leave event dropped them.
                    if ((level == 1) || (level == 2)) {
                        if (spriteImage == null) {
                            spriteImage = ImageUtil.applyMask("/sprite.png", "/sprite_t.png");
                        }
                        if (talkImage == null) {
                            talkImage = ImageUtil.applyMask("/talk.png", "/talk_t.png");
                        }
                    }
                    // Level 1 sets map state 0 and prepares the first tip, but the bubble only
                    // appears once tutorialTick reaches 13.
                    if (level == 1) {
                        mapView.setState(0);
                        dialogBox = new TextTypewriter(
                                "\u52b3\u62c9\uff1a\u9996\u5148\uff0c\u6700\u57fa\u672c\u7684\u89c4\u5219\u5c31\u662f\u7528\u624b\u673a\u7684\u5de6\u53f3\u952e\u63a7\u5236\u5de6\u53f3\u79fb\u52a8",
                                talkImage.getWidth() - 10);
                    }
                    // Level 2 opens the world tip at once by setting tutorialWorldShown on entry.
                    if (level == 2) {
                        dialogBox = new TextTypewriter("\u52b3\u62c9\uff1a\u73b0\u5728\u6211\u8981\u8bf4\u7684\u662f\u8fd9\u4e2a\u4e16\u754c\u6bd4\u8f83\u6709\u8da3\u7684\u4e1c\u897f\u54e6\u3002\t",
                                talkImage.getWidth() - 10);
                        tutorialWorldShown = true;
                    }
                    // The light and dwarf of levels 21 to 30 are placed at fixed screen positions;
                    // drawGameWorld places them there again every frame.
                    if ((level >= 21) && (level <= 30)) {
                        lightSprite.setCell(0);
                        lightSprite.setOffset(373, 125);
                        dwarfSprite.setCell(0);
                        dwarfSprite.setOffset(556, 155);
                    }
                    pauseFrame();
                }
                if (event == 1) {
                    try {
                        // The pause menu takes every key while open, and the break leaves the
                        // whole state switch, so no gameplay update runs for that frame.
                        if (pausedMenu) {
                            int key = firstPressedKey();
                            if (key == 1) {
                                selectedItem--;
                                if (selectedItem == -1) {
                                    selectedItem = 2;
                                }
                            } else if (key == 2) {
                                selectedItem++;
                                if (selectedItem == 3) {
                                    selectedItem = 0;
                                }
                            } else if (key == 5) {
                                if (selectedItem == 0) {
                                    pausedMenu = false;
                                    soundManager.resume();
                                } else if (selectedItem == 1) {
                                    soundOn = !soundOn;
                                    SoundPlayer.setEnabled(soundOn);
                                } else if (selectedItem == 2) {
                                    requestState(6);
                                }
                            } else if (key == 19) {
                                pausedMenu = false;
                                soundManager.resume();
                            }
                            break;
                        }
                        // Level 1 tips trigger by hero x: the jump tip between 225 and 319 and the
                        // key tip between 321 and 383. Each needs no open bubble, the previous tip
                        // closed and the tip not yet seen.
                        if (level == 1) {
                            tutorialTick++;
                            if (tutorialTick == 13) {
                                tutorialMoveShown = true;
                            }
                            if ((dialogBox == null) && !tutorialMoveShown && (heroSprite.getPosX() > 224)
                                    && (heroSprite.getPosX() < 320) && !jumpTipSeen) {
                                dialogBox = new TextTypewriter("\u52b3\u62c9\uff1a\u5411\u4e0a\u6309\u952e\uff0c\u4f60\u5c31\u53ef\u4ee5\u8df3\u8dc3\u5566\uff01",
                                        talkImage.getWidth() - 10);
                                tutorialJumpShown = true;
                            }
                            if ((dialogBox == null) && !tutorialJumpShown && (heroSprite.getPosX() > 320)
                                    && (heroSprite.getPosX() < 384) && !keyTipSeen) {
                                dialogBox = new TextTypewriter(
                                        "\u52b3\u62c9\uff1a\u8981\u901a\u8fc7\u6bcf\u5173\u9700\u8981\u5148\u83b7\u5f97\u94a5\u5319\uff0c\u5c31\u53ef\u4ee5\u5f00\u542f\u65f6\u7a7a\u5927\u95e8\u3002",
                                        talkImage.getWidth() - 10);
                                tutorialKeyShown = true;
                            }
                        }
                        int key = firstPressedKey();
                        // While any bubble is open, only the bubble is updated and the break at
                        // the end skips all gameplay input. A bubble closes once its text is
                        // finished and fire or a press arrives.
                        if (tutorialMoveShown || tutorialJumpShown || tutorialKeyShown || tutorialWorldShown || tutorialBasicShown) {
                            if (level == 1) {
                                if (tutorialMoveShown && dialogBox.finished && ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight))) {
                                    dialogBox = null;
                                    tutorialMoveShown = false;
                                }
                                if (tutorialJumpShown && dialogBox.finished) {
                                    jumpTipSeen = true;
                                    if ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight)) {
                                        dialogBox = null;
                                        tutorialJumpShown = false;
                                    }
                                }
                                // The key tip takes two confirms: the first swaps in a follow-up
                                // line, the second closes the bubble.
                                if (tutorialKeyShown && dialogBox.finished) {
                                    keyTipSeen = true;
                                    if ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight)) {
                                        keyTipStep++;
                                        if (keyTipStep == 1) {
                                            dialogBox = new TextTypewriter("\u52b3\u62c9\uff1a\u770b\uff0c\u94a5\u5319\u5c31\u5728\u90a3\u91cc\uff0c\u5feb\u53bb\u5427\u3002",
                                                    talkImage.getWidth() - 10);
                                        }
                                        if (keyTipStep == 2) {
                                            dialogBox = null;
                                            tutorialKeyShown = false;
                                        }
                                    }
                                }
                            }
                            // The world tip steps through three more lines on successive confirms
                            // and closes on the fourth.
                            if (level == 2) {
                                if (tutorialWorldShown && dialogBox.finished && ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight))) {
                                    worldTipStep++;
                                    if (worldTipStep == 1) {
                                        dialogBox = new TextTypewriter(
                                                "\u770b\u5230\u4e86\u5417\uff1f\u4e16\u754c\u662f\u75313\u5757\u5c0f\u5730\u56fe\u6784\u6210\u7684\u3002\u5de6\u53f3\u4e0a\u4e0b\u64cd\u4f5c\uff0c\u5c31\u53ef\u4ee5\u6539\u53d8\u5b83\u548c\u4f60\u7684\u4f4d\u7f6e\u3002",
                                                talkImage.getWidth() - 10);
                                    }
                                    if (worldTipStep == 2) {
                                        dialogBox = new TextTypewriter(
                                                "\u52b3\u62c9\uff1a\u53ea\u8981\u662f\u8fb9\u7f18\u7684\u5730\u5f62\u76f8\u540c\uff0c\u4e24\u5e45\u5730\u56fe\u5c31\u53ef\u4ee5\u8fde\u901a\u54e6\u3002\u4f60\u5c31\u53ef\u4ee5\u4ece\u4e00\u5f20\u5730\u56fe\u8d70\u5230\u53e6\u4e00\u5f20\u5730\u56fe\u53bb\u4e86\u3002",
                                                talkImage.getWidth() - 10);
                                    }
                                    if (worldTipStep == 3) {
                                        dialogBox = new TextTypewriter(
                                                "\u52b3\u62c9\uff1a\u6309\u53f3\u8f6f\u952e\u6216\u786e\u5b9a\u952e\uff0c\u5c31\u53ef\u4ee5\u5728\u5927\u4e16\u754c\u548c\u5c0f\u4e16\u754c\u76f4\u63a5\u81ea\u7531\u5207\u6362\u4e86~",
                                                talkImage.getWidth() - 10);
                                    }
                                    if (worldTipStep == 4) {
                                        dialogBox = null;
                                        tutorialWorldShown = false;
                                    }
                                }
                                // This bubble is opened by touching the door on level 2 (see
                                // updateSprites); confirming it finishes the level through
                                // onDoorReached.
                                if (tutorialBasicShown && dialogBox.finished) {
                                    jumpTipSeen = true;
                                    if ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight)) {
                                        dialogBox = null;
                                        tutorialBasicShown = false;
                                        onDoorReached();
                                    }
                                }
                            }
                            break;
                        }
                        // A running icon transition blocks gameplay input until drawTransition
                        // clears the flag.
                        if (transitionActive) break;
                        // A release in the top-left bar area or soft key 18 opens the pause
                        // overlay and stops the music; resuming from the menu calls
                        // soundManager.resume.
                        if (isReleasedIn(0, 0, images[0].getWidth(), 50) || (key == 18)) {
                            pausedMenu = true;
                            soundManager.stop();
                        }
                        // TileMap state 0 runs the hero; state 1 lets the arrows move map pieces;
                        // state 2 advances through tickAlternate; state 3 through tickExpire, or
                        // respawns the hero after triggerMapReset.
                        if (mapView != null) {
                            switch (TileMap.getState()) {
                                case 0:
                                    heroSprite.advanceStep();
                                    heroSprite.update();
                                    TileMap.trackHero(heroSprite);
                                    updateSprites();
                                    // Left and right are read from the held mask, so bias changes
                                    // while those keys are held.
                                    int heldKey = firstHeldKey();
                                    if (heldKey == 3) {
                                        Character.pushLeft();
                                    } else if (heldKey == 4) {
                                        Character.pushRight();
                                    }
                                    // Switching views from state 0 is disabled on level 1.
                                    // Otherwise the hero, key and door positions are written to
                                    // entity slots 0, 1 and 2, the map goes to state 2, and the
                                    // current overview is rendered into snapshot for the reveal.
                                    int key2 = firstPressedKey();
                                    if ((key2 == 19) || (key2 == 5) || isReleasedIn(0, 228, 65, 65)) {
                                        if (level == 1) {
                                            break;
                                        }
                                        mapView.setEntityOffset(heroSprite.getPosX(), heroSprite.getPosY(), 0);
                                        if (getTriggerSprite(11) != null) {
                                            mapView.setEntityOffset(getTriggerSprite(11).getPosX(), getTriggerSprite(11).getPosY(), 1);
                                        }
                                        mapView.setEntityOffset(getTriggerSprite(10).getPosX(), getTriggerSprite(10).getPosY(), 2);
                                        mapView.setState(2);
                                        snapshot = Image.createImage(Config.screenWidth, Config.screenHeight);
                                        drawWorld(snapshot.getGraphics());
                                        snapshotStep = 1;
                                        break;
                                    } else if (key2 == 1) {
                                        heroSprite.startJump();
                                        break;
                                    } else if (key2 == 7) {
                                        heroSprite.startJumpLeft();
                                        break;
                                    } else if (key2 == 9) {
                                        heroSprite.startJumpRight();
                                    }
                                    break;
                                // Switching back from state 1 recentres on the hero, converts his
                                // world position to a screen offset by subtracting the scroll, and
                                // snapshots the play view for the reveal.
                                case 1:
                                    if ((key == 19) || (key == 5) || isReleasedIn(0, 228, 65, 65)) {
                                        mapView.setState(2);
                                        TileMap.trackHero(heroSprite);
                                        heroSprite.setOffset(
                                                heroSprite.getPosX() - TileMap.getScrollX(),
                                                heroSprite.getPosY() - TileMap.getScrollY());
                                        captureSnapshot();
                                    }
                                    // Each key pairs with the tap test for the same neighbour
                                    // direction in isTapOnArrow: key 3 or direction 0 calls
                                    // moveRight, key 4 or 1 moveLeft, key 1 or 2 moveDown, and key
                                    // 2 or 3 moveUp.
                                    if ((key == 3) || isTapOnArrow(0)) {
                                        mapView.moveRight(collectSprites());
                                    }
                                    if ((key == 4) || isTapOnArrow(1)) {
                                        mapView.moveLeft(collectSprites());
                                    }
                                    if ((key == 1) || isTapOnArrow(2)) {
                                        mapView.moveDown(collectSprites());
                                    }
                                    if ((key == 2) || isTapOnArrow(3)) {
                                        mapView.moveUp(collectSprites());
                                    }
                                    break;
                                case 2:
                                    mapView.tickAlternate();
                                    break;
                                case 3:
                                    // After triggerMapReset the first state-3 update snapshots the
                                    // scene, puts the hero back at the level start and recentres;
                                    // later updates hand control to tickExpire.
                                    if (mapNeedsReset) {
                                        captureSnapshot();
                                        spawnHero();
                                        TileMap.trackHero(heroSprite);
                                        mapNeedsReset = false;
                                    } else {
                                        mapView.tickExpire();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Drawing follows the same TileMap state: play view for 0, overview for 1,
                // snapshot reveal for 2 and 3. The icon transition and the tutorial bubbles are
                // drawn on top in each case.
                if (event == 2) {
                    try {
                        if (mapView != null) {
                            switch (TileMap.getState()) {
                                case 0:
                                    drawGameWorld();
                                    updateGameplayTimer();
                                    if (transitionActive) {
                                        drawTransition();
                                    }
                                    drawTutorialBubbles();
                                    break;
                                case 1:
                                    drawWorld(graphics);
                                    updateGameplayTimer();
                                    if (transitionActive) {
                                        drawTransition();
                                    }
                                    drawTutorialBubbles();
                                    break;
                                case 2:
                                    drawSnapshotTransition(3);
                                    drawHud();
                                    if (transitionActive) {
                                        drawTransition();
                                    }
                                    drawTutorialBubbles();
                                    break;
                                case 3:
                                    drawSnapshotTransition(1);
                                    drawHud();
                                    if (transitionActive) {
                                        drawTransition();
                                    }
                                    drawTutorialBubbles();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The pause overlay is drawn last so it covers the world and the HUD.
                        if (pausedMenu) {
                            drawPauseOverlay();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Leaving resets every tutorial flag and step and empties the effect list, so
                // re-entering a level starts clean.
                if (event == 3) {
                    spriteImage = null;
                    talkImage = null;
                    tutorialMoveShown = false;
                    tutorialJumpShown = false;
                    jumpTipSeen = false;
                    tutorialKeyShown = false;
                    keyTipSeen = false;
                    tutorialWorldShown = false;
                    tutorialBasicShown = false;
                    worldTipStep = 0;
                    keyTipStep = 0;
                    mapEntities.removeAllElements();
                }
                break;
            case 14:
                handleAboutScreen(event);
                break;
            case 15:
                // Level-clear entry sets the hero's animation 5, the same one onDoorReached
                // starts.
                if (event == 0) {
                    pauseFrame();
                    nextStageTick = 0;
                    heroSprite.setAnimIndex(5, 1);
                }
                if (event == 1) {
                    heroSprite.advanceStep();
                    nextStageTick++;
                    // After 41 update frames the level advances and the game is saved; levels up
                    // to 30 reload through the loading state and anything higher goes to the
                    // ending. The level assets are dropped in both cases so loadLevel rebuilds
                    // them.
                    if (nextStageTick > 40) {
                        nextStageTick = 0;
                        level++;
                        saveSystem.save();
                        if (level <= 30) {
                            clearLevelAssets();
                            requestState(4);
                        } else {
                            requestState(17);
                            clearLevelAssets();
                        }
                    }
                }
                if (event == 2) {
                    drawGameWorld();
                    drawHud();
                }
                break;
            case 17:
                // Ending entry rebuilds the portraits and skip image and starts with greetingLine;
                // dialogStep counts the confirmed lines.
                if (event == 0) {
                    resetTouch();
                    pauseFrame();
                    creditsTick = 0;
                    dialogStep = 0;
                    dialogTick = 0;
                    skipRequested = false;
                    talkImage = ImageUtil.applyMask("/talk.png", "/talk_t.png");
                    aliceImage = ImageUtil.applyMask("/alice.png", "/alice_t.png");
                    spriteImage = ImageUtil.applyMask("/sprite.png", "/sprite_t.png");
                    witchImage = ImageUtil.applyMask("/witch.png", "/witch_t.png");
                    skipImage = ImageUtil.loadImage("/skip.png");
                    dialogBox = new TextTypewriter(greetingLine, talkImage.getWidth() - 10);
                }
                if (event == 1) {
                    int key = firstPressedKey();
                    updateSprites();
                    // A finished line advances on fire or a press; the confirm that makes
                    // dialogStep 8 returns to the main menu.
                    if (dialogBox.finished && ((key == 5) || isPressedIn(0, 0, Config.screenWidth, Config.screenHeight))) {
                        dialogStep++;
                        if (dialogStep == 1) {
                            dialogBox = new TextTypewriter(bolieQuestion, talkImage.getWidth() - 10);
                        } else if (dialogStep == 2) {
                            dialogBox = new TextTypewriter(molJoke, talkImage.getWidth() - 10);
                        } else if (dialogStep == 3) {
                            dialogBox = new TextTypewriter(aliceGoHome, talkImage.getWidth() - 10);
                        } else if (dialogStep == 4) {
                            dialogBox = new TextTypewriter(molSilence, talkImage.getWidth() - 10);
                        } else if (dialogStep == 5) {
                            dialogBox = new TextTypewriter(molFarewell, talkImage.getWidth() - 10);
                        } else if (dialogStep == 6) {
                            dialogBox = new TextTypewriter(bolieCall, talkImage.getWidth() - 10);
                        } else if (dialogStep == 7) {
                            dialogBox = new TextTypewriter(aliceDream, talkImage.getWidth() - 10);
                        } else if (dialogStep == 8) {
                            requestState(6);
                        }
                    }
                }
                if (event == 2) {
                    // A skip marks the current line finished, so the next confirm advances at once
                    // instead of waiting for typing.
                    if (skipRequested) {
                        dialogBox.finished = true;
                        skipRequested = false;
                    }
                    // At step 7 the play view is replaced by the end picture with its own blinking
                    // eye, and the bubble is drawn over it again.
                    if (dialogStep != 7) {
                        drawGameWorld();
                    }
                    graphics.drawImage(talkImage, 10, 130, 0);
                    if (dialogStep == 0) {
                        drawPortrait(graphics, 270, 130, 1);
                    }
                    if (dialogStep == 1) {
                        drawPortrait(graphics, 170, 130, 2);
                    } else if (dialogStep == 2) {
                        drawPortrait(graphics, 270, 130, 1);
                    } else if (dialogStep == 3) {
                        drawPortrait(graphics, 270, 130, 1);
                    } else if (dialogStep == 4) {
                        drawPortrait(graphics, 270, 130, 1);
                    } else if (dialogStep == 5) {
                        drawPortrait(graphics, 270, 130, 1);
                    } else if (dialogStep == 6) {
                        drawPortrait(graphics, 170, 130, 2);
                    } else if (dialogStep == 7) {
                        if (endImage == null) {
                            endImage = ImageUtil.loadImage("/end.png");
                        }
                        if (endEyeImage == null) {
                            endEyeImage = ImageUtil.loadImage("/endeye.png");
                        }
                        graphics.drawImage(endImage, Config.centerX, Config.centerY, 3);
                        if (((eyeTick % 60) / 6) == 0) {
                            graphics.drawImage(endEyeImage, endEyeX, endEyeY, 20);
                        }
                        graphics.drawImage(talkImage, 10, 130, 0);
                    }
                    // Alice's portrait appears only for the first five lines; the witch or sprite
                    // portrait is chosen per step above.
                    if (dialogStep < 5) {
                        drawPortrait(graphics, 10, 130, 0);
                    }
                    creditsTick++;
                    if ((creditsTick % 3) == 0) {
                        dialogBox.advance();
                    }
                    dialogBox.drawCaption(graphics, 20, 140, 0, -1);
                    drawHud();
                    graphics.drawImage(skipImage, halfBarHeight, 220, 3);
                    int key = firstPressedKey();
                    if ((key == 19) || isPressedIn(0, 0, images[0].getWidth(), 50)) {
                        skipRequested = true;
                    }
                }
                if (event == 3) {
                    skipRequested = false;
                    skipImage = null;
                }
                break;
            case 19:
                if (event == 0) {
                    resetTouch();
                    pauseFrame();
                    gameOverTick = 0;
                    dialogStep = 0;
                    // Game over shows its picture for 51 update frames and then returns to the
                    // menu with the level clock reset.
                    gameOverImage = ImageUtil.applyMask("gameover.png", "gameover_t.png");
                }
                if (event == 1) {
                    gameOverTick++;
                    if (gameOverTick > 50) {
                        timerStep = 0;
                        requestState(6);
                    }
                }
                if (event == 2) {
                    graphics.drawImage(gameOverImage, Config.centerX, Config.centerY, 3);
                }
                if (event == 3) {
                    gameOverImage = null;
                }
                break;
            case 20:
                handleLevelSelect(event);
                break;
            case 21:
                handleHelpScreen(event);
                break;
            default:
                System.out.println("Please make sure to register any ,state=" + currentState);
                break;
        }
        // Runs after whichever event was dispatched, so the click marker is drawn over the state's
        // output. A normal frame dispatches two events, which draws and advances the marker twice;
        // the first press only creates it.
        if (isPressedIn(0, 0, screenWidth, screenHeight)) {
            if (clickSprite == null) {
                clickSprite = new Character();
                SpriteSet ts = new SpriteSet();
                ts.loadFromResource("/click.sprite");
                ts.setImage(ImageUtil.applyMask("/click.png", "/click_t.png"));
                clickSprite.setSpriteSet(ts);
                clickSprite.setCell(0);
            } else {
                if (dragX == -1) {
                    clickSprite.setOffset(pressX, pressY);
                } else {
                    clickSprite.setOffset(dragX, dragY);
                }
                clickSprite.render();
                clickSprite.advanceStep();
            }
        }
    }

    /**
     * Dropping the background and map makes the next loadLevel build them fresh; drawGameWorld
     * must not run until then.
     */
    private void clearLevelAssets() {
        backgroundImage = null;
        mapView = null;
    }

    /**
     * Loads 33 ids, 0, 3 to 10 and 50 to 73, skipping slots that are already filled; each missing
     * file is logged and its slot stays null.
     */
    private static void loadAllImages() {
        for (int i = 0; i < images.length; i++) {
            try {
                if ((images[i] == null) && (i != 1) && (i != 2) &&
                        ((i <= 10) || ((i >= 50) && (i <= 73)))) {
                    images[i] = ImageUtil.loadImage("/m_" + i + ".png");
                }
            } catch (Exception e) {
                System.out.println("\u627E\u4E0D\u5230\u56FE\u7247ID=" + i + "___m_" + i + ".png");
            }
        }
    }

    /**
     * Anchor 0 is treated as top-left by MIDP; a null slot draws nothing.
     */
    private static void drawImage(int imageId, int x, int y) {
        if (images[imageId] != null) {
            graphics.drawImage(images[imageId], x, y, 0);
        }
    }

    /**
     * On a cache miss it tries one load through loadImageById and draws only if that succeeds.
     */
    private void drawImageWithAnchor(int id, int x, int y, int anchor) {
        if (images[id] != null) {
            graphics.drawImage(images[id], x, y, anchor);
        } else {
            loadImageById(id);
            if (images[id] != null) {
                graphics.drawImage(images[id], x, y, anchor);
            }
        }
    }

    /**
     * Loads only into an empty slot, so repeated calls cost nothing once the image is cached; a
     * failure is logged and the slot stays null.
     */
    private static void loadImageById(int idx) {
        try {
            if (images[idx] == null) {
                images[idx] = ImageUtil.loadImage("m_" + idx + ".png");
            }
        } catch (Exception e) {
            System.out.println("\u627E\u4E0D\u5230\u56FE\u7247ID=" + idx + "___m_" + idx + ".png");
        }
    }

    /**
     * Nulls one stage's assets so that only the current stage's images stay reachable.
     */
    private void releaseStageImages(int group) {
        if (group == 1) {
            leafSprite = null;
            shadeImage = null;
            lightImage = null;
        }
        if (group == 2) {
            fogImage = null;
            ballImage = null;
            ballSprites = null;
        }
        if (group == 3) {
            dwarfSprite = null;
            lightSprite = null;
        }
    }

    /**
     * Each stage first releases the other two groups. Levels 1 to 10 keep an existing leaf sprite,
     * and levels 11 to 20 build three ball sprites sharing one masked ball image. Levels 21 to 30
     * rebuild the light and dwarf on every call.
     */
    private void loadStageAssets() {
        if ((level > 0) && (level <= 10)) {
            releaseStageImages(2);
            releaseStageImages(3);
            if (leafSprite == null) {
                leafSprite = new Character();
                leafSprite.loadSequence("/leaf.Jsprite");
                leafSprite.setCell(0);
            }
        }
        if ((level >= 11) && (level <= 20)) {
            releaseStageImages(1);
            releaseStageImages(3);
            if (fogImage == null) {
                fogImage = ImageUtil.applyMask("/levle2_fog.png", "/levle2_fog_t.png");
            }
            if (ballImage == null) {
                ballImage = ImageUtil.applyMask("/ball.png", "/ball_t.png");
            }
            if (ballSprites == null) {
                ballSprites = new Character[3];
                for (int i = 0; i < ballSprites.length; i++) {
                    ballSprites[i] = new Character();
                    ballSprites[i].loadSequence("/ball.sprite");
                    ballSprites[i].getSpriteSet().setImage(ballImage);
                    ballSprites[i].setCell(0);
                }
            }
        }
        if ((level >= 21) && (level <= 30)) {
            releaseStageImages(1);
            releaseStageImages(2);
            lightSprite = new Character();
            lightSprite.loadSequence("/dlight.Jsprite");
            lightSprite.setCell(0);
            dwarfSprite = new Character();
            dwarfSprite.loadSequence("/dwarf.sprite");
            dwarfSprite.getSpriteSet().setImage(ImageUtil.applyMask("/dwarf.png", "/dwarf_t.png"));
            dwarfSprite.setCell(0);
        }
    }

    /**
     * Draws the open bubble in the same place for every tip, with the sprite portrait at x 170,
     * and advances its typewriter one step per draw frame.
     */
    private void drawTutorialBubbles() {
        if (level == 1) {
            if (tutorialMoveShown) {
                graphics.drawImage(talkImage, 10, 130, 0);
                drawPortrait(graphics, 170, 130, 2);
                dialogBox.advance();
                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
            }
            if (tutorialJumpShown) {
                graphics.drawImage(talkImage, 10, 130, 0);
                drawPortrait(graphics, 170, 130, 2);
                dialogBox.advance();
                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
            }
            if (tutorialKeyShown) {
                graphics.drawImage(talkImage, 10, 130, 0);
                drawPortrait(graphics, 170, 130, 2);
                dialogBox.advance();
                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
            }
        }
        if (level == 2) {
            if (tutorialWorldShown) {
                graphics.drawImage(talkImage, 10, 130, 0);
                drawPortrait(graphics, 170, 130, 2);
                dialogBox.advance();
                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
            }
            if (tutorialBasicShown) {
                graphics.drawImage(talkImage, 10, 130, 0);
                drawPortrait(graphics, 170, 130, 2);
                dialogBox.advance();
                dialogBox.drawCaption(graphics, 20, 140, 0, -1);
            }
        }
    }

    /**
     * Builds a screen-sized image from the background and map layers 0 and 1 drawn through its own
     * Graphics, running updateSprites, drawSprites and renderNow between the layers. The
     * updateSprites call means a snapshot also advances the spawn timers and the key and door
     * checks once. Setting snapshotStep to 1 starts the reveal.
     */
    private void captureSnapshot() {
        snapshot = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics g = snapshot.getGraphics();
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 0);
        }
        mapView.drawMapLayer(g, -TileMap.scrollX, -TileMap.scrollY, 0, 0);
        updateSprites();
        drawSprites();
        heroSprite.renderNow();
        mapView.drawMapLayer(g, -TileMap.scrollX, -TileMap.scrollY, 1, 0);
        snapshotStep = 1;
    }

    /**
     * The branch follows TileMap's state, not the argument; direction only matters in state 3.
     * snapshotStep counts reveal frames, and the snapshot is dropped once the reveal ends.
     */
    private void drawSnapshotTransition(int direction) {
        switch (TileMap.getState()) {
            case 2:
                if (snapshotStep == 0) break;
                // State 2 reveal: each 40 px tile shows a top-left square growing by 8 px per
                // frame, 8, 16, 24 and 32 at steps 1 to 4; step 5 drops the image.
                if (snapshotStep < 5) {
                    int cols = Config.screenWidth / 40;
                    int rows = Config.screenHeight / 40;
                    for (int x = 0; x < cols; x++) {
                        for (int y = 0; y < rows; y++) {
                            graphics.drawRegion(snapshot, x * 40, y * 40, snapshotStep << 3, snapshotStep << 3,
                                    0, x * 40, y * 40, 20);
                        }
                    }
                    snapshotStep++;
                } else if (snapshotStep == 5) {
                    snapshot = null;
                    snapshotStep++;
                }
                break;
            case 3:
                if (snapshotStep == 0) break;
                if (snapshotStep < 10) {
                    // Direction 1 splits the screen into 12 columns that widen by a tenth of a
                    // column width per frame; on a 320 px screen a column is 26 px and grows 2 px
                    // per step, reaching 16 px at step 9.
                    if (direction == 1) {
                        int tw = Config.screenWidth / 12;
                        int step = tw / 10;
                        for (int col = 0; col < 12; col++) {
                            if (snapshot != null) {
                                graphics.drawRegion(snapshot, col * tw, 0, step * (snapshotStep - 1),
                                        snapshot.getHeight(), 0, col * tw, 0, 20);
                            }
                        }
                    } else if (direction == 2) {
                        int tw = Config.screenWidth / 8;
                        int step = tw / 5;
                        for (int col = 0; col < 8; col++) {
                            graphics.drawRegion(snapshot, (col * tw) + (tw - (step * (snapshotStep - 1))), 0,
                                    step * (snapshotStep - 1), snapshot.getHeight(), 0,
                                    (col * tw) + (tw - (step * (snapshotStep - 4))), 0, 20);
                        }
                    } else if (direction == 3) {
                        int cols = Config.screenWidth / 40;
                        int rows = Config.screenHeight / 40;
                        for (int col = 0; col < cols; col++) {
                            for (int row = 0; row < rows; row++) {
                                graphics.drawRegion(snapshot, col * 40, row * 40, snapshotStep << 3, snapshotStep << 3,
                                        0, col * 40, row * 40, 20);
                            }
                        }
                    }
                    snapshotStep++;
                } else if (snapshotStep == 10) {
                    snapshot = null;
                    snapshotStep++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drawing order: background, the stage-3 light and dwarf, map layer 0 shifted by the scroll,
     * key and door, hero (or image 70 centred once animation 5 has finished), effects, map layer 1
     * on top, then fog anchored bottom-left (anchor 36) in levels 11 to 20.
     */
    private void drawGameWorld() {
        graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        if ((level >= 21) && (level <= 30)) {
            lightSprite.setCell(0);
            lightSprite.setOffset(373, 125);
            dwarfSprite.setCell(0);
            dwarfSprite.setOffset(556, 155);
            lightSprite.advanceStep();
            lightSprite.render();
            dwarfSprite.advanceStep();
            dwarfSprite.render();
        }
        mapView.drawMapLayer(graphics, -TileMap.scrollX, -TileMap.scrollY, 0, 0);
        drawSprites();
        if ((heroSprite.getAnimIndex() == 5) && heroSprite.isFinished()) {
            drawImageWithAnchor(70, Config.centerX, Config.centerY, 3);
        } else {
            heroSprite.renderNow();
        }
        // When an element is removed, the next one shifts into slot i and is not visited until the
        // following frame.
        for (int i = 0; i < mapEntities.size(); i++) {
            Sprite ent = (Sprite) mapEntities.elementAt(i);
            if ((ent.type == 3) || (ent.type == 4) || (ent.type == 5)) {
                // Rising effects (types 3 to 5) are dropped once their y minus their age minus the
                // ball image height goes negative; the ball image height is used in the test, so
                // it must be loaded whenever these types exist.
                if ((ent.posY - ent.age - ballImage.getHeight()) < 0) {
                    mapEntities.removeElementAt(i);
                    continue;
                }
                ent.draw(graphics, TileMap.scrollX, TileMap.scrollY);
            }
            if ((ent.type == 0) || (ent.type == 6)) {
                boolean shouldRemove = false;
                // Types 0 and 6 are dropped when their age equals 50 and 25 respectively and drawn
                // with the scroll offset until then.
                if ((ent.type == 0) && (ent.age == 50)) {
                    shouldRemove = true;
                }
                if ((ent.type == 6) && (ent.age == 25)) {
                    shouldRemove = true;
                }
                if (shouldRemove) {
                    mapEntities.removeElementAt(i);
                } else {
                    ent.draw(graphics, TileMap.scrollX, TileMap.scrollY);
                }
            }
        }
        mapView.drawMapLayer(graphics, -TileMap.scrollX, -TileMap.scrollY, 1, 0);
        if ((level >= 11) && (level <= 20) && (fogImage != null)) {
            graphics.drawImage(fogImage, 0, Config.screenHeight, 36);
        }
    }

    /**
     * A release counts only to the right of the HUD bar (images[0] wide) and inside the screen
     * height. The neighbour index is cursor + 1, cursor - 1, cursor + columns or cursor - columns
     * for directions 0 to 3, and it must lie in 0 to columns * rows - 1. There is no column-edge
     * check, so with 2 columns cursor 1 and direction 0 give cell 2. The final isReleasedIn
     * consumes the release on a hit.
     */
    private boolean isTapOnArrow(int direction) {
        int arrowX = images[0].getWidth();
        int arrowY = 0;
        int arrowWidth = Config.screenWidth - images[0].getWidth();
        int arrowHeight = Config.screenHeight;
        boolean inRight = (releaseX > arrowX) && (releaseX < (arrowX + arrowWidth)) &&
                (releaseY > arrowY) && (releaseY < (arrowY + arrowHeight));
        if (!inRight) {
            return false;
        }
        int neighbor = mapView.getCursor();
        if (direction == 0) {
            neighbor++;
        } else if (direction == 1) {
            neighbor--;
        } else if (direction == 2) {
            neighbor += mapView.columns;
        } else if (direction == 3) {
            neighbor -= mapView.columns;
        }
        if ((neighbor < 0) || (neighbor >= (mapView.columns * mapView.rows))) {
            return false;
        }
        int[] bounds = mapView.getEntityBounds(neighbor);
        return isReleasedIn(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Starts a 10-frame blink of images imgIdx and imgIdx + 1; the action runs when the blink
     * ends.
     */
    private void startTransition(int action, int imgIdx, int x, int y) {
        transitionActive = true;
        transitionAction = action;
        transitionTick = 0;
        transitionImageId = imgIdx;
        transitionX = x;
        transitionY = y;
    }

    private void drawTransition() {
        transitionTick++;
        // For ticks 1 to 10 the first image shows on 1, 2, 5, 6, 8 and 9 and the second on 3, 4, 7
        // and 10.
        if ((transitionTick % 6 == 0) ||
                (transitionTick % 4 == 1) ||
                (transitionTick % 6 == 2)) {
            drawImage(transitionImageId, transitionX, transitionY);
        } else {
            drawImage(transitionImageId + 1, transitionX, transitionY);
        }
        // After the tenth frame the action runs: 9 opens level select if two purchases are counted
        // and the offer otherwise, 10 help, 11 about, 7 loading, 1 pause, 8 exit. The sound row's
        // action 5 has no case and only animates.
        if (transitionTick >= 10) {
            switch (transitionAction) {
                case 9:
                    if (shopCount >= 2) {
                        requestState(20);
                    } else {
                        shop.loadSettings(1);
                        menuActive = true;
                    }
                    break;
                case 10:
                    requestState(21);
                    break;
                case 11:
                    requestState(14);
                    break;
                case 7:
                    requestState(4);
                    break;
                case 1:
                    pausedMenu = true;
                    break;
                case 8:
                    GameMIDlet.instance.destroyApp(true);
                    break;
                default:
                    break;
            }
            transitionActive = false;
        }
    }

    /**
     * Overview of the three map pieces with the hero, key and door passed in entity-slot order;
     * any exception is printed and the frame goes on.
     */
    private void drawWorld(Graphics g) {
        try {
            g.drawImage(backgroundImage, 0, 0, 0);
            mapView.drawEntities(g, collectSprites());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSprites() {
        if ((level > 0) && (level <= 10)) {
            // Levels 1 to 10: every 80 frames, with fewer than 4 effects, adds type 1 or 2 one
            // screen to the right of the hero at a random height around him; randomRange(0, 2)
            // gives 0 or 1.
            spawnTick++;
            if (spawnTick == 80) {
                spawnTick = 0;
                if (mapEntities.size() < 4) {
                    int px = heroSprite.getPosX() + Config.screenWidth;
                    int py = (heroSprite.getPosY() - Config.centerY) + randomRange(0, Config.screenHeight);
                    int spawnType = randomRange(0, 2);
                    if (spawnType == 0) {
                        mapEntities.addElement(new Sprite(1, px, py));
                    } else {
                        mapEntities.addElement(new Sprite(2, px, py));
                    }
                }
                // With fewer than 8 effects, two type-6 effects are added: one with plain screen
                // coordinates and one shifted by the current scroll.
                if (mapEntities.size() < 8) {
                    mapEntities.addElement(new Sprite(6,
                            randomRange(10, Config.screenWidth - 10),
                            randomRange(Config.centerY, Config.screenHeight - 10)));
                    mapEntities.addElement(new Sprite(6,
                            TileMap.scrollX + randomRange(10, Config.screenWidth - 10),
                            TileMap.scrollY + randomRange(Config.centerY, Config.screenHeight - 10)));
                }
            }
        }
        if ((level >= 11) && (level <= 20)) {
            spawnTick++;
            // Levels 11 to 20: every 150 frames, with fewer than 10 effects, one of types 3 to 5
            // starts at the bottom of the map, x in [centerX, map width - centerX); randomRange(0,
            // 3) gives 0 to 2, so a type is always added.
            if (spawnTick == 150) {
                spawnTick = 0;
                if (mapEntities.size() < 10) {
                    int px = randomRange(Config.centerX, TileMap.getPixelWidth() - Config.centerX);
                    int py = TileMap.getPixelHeight();
                    int spawnType = randomRange(0, 3);
                    if (spawnType == 0) {
                        mapEntities.addElement(new Sprite(3, px, py));
                    } else if (spawnType == 1) {
                        mapEntities.addElement(new Sprite(4, px, py));
                    } else if (spawnType == 2) {
                        mapEntities.addElement(new Sprite(5, px, py));
                    }
                }
            }
        }
        // The key is collected when it is near the hero and collides with him: a type 0 effect
        // marks the spot and the key reference is dropped, which unlocks the door test below.
        if (keySprite != null) {
            keySprite.applyOffset();
            if (keySprite.isNear(heroSprite) && heroSprite.collidesWith(keySprite)) {
                mapEntities.addElement(new Sprite(0, keySprite.getPosX(), keySprite.getPosY()));
                keySprite = null;
            }
        }
        if (doorSprite != null) {
            doorSprite.applyOffset();
            // The door only works after the key is gone. On level 2 with no bubble open, the first
            // touch opens the closing tutorial line instead of finishing, and confirming that line
            // finishes the level.
            if ((keySprite == null) && doorSprite.isNear(heroSprite) && heroSprite.collidesWith(doorSprite)) {
                boolean isTutorialDoor = false;
                if ((level == 2) && (dialogBox == null)) {
                    isTutorialDoor = true;
                    dialogBox = new TextTypewriter(
                            "\u6ce2\u8389\uff1a\u597d\u5566\uff0c\u8fd9\u4e2a\u4e16\u754c\u7684\u57fa\u672c\u89c4\u5219\u5176\u5b9e\u5c31\u8fd9\u4e48\u7b80\u5355\u3002\u8bd5\u7740\u53bb\u901a\u8fc7\u5404\u4e2a\u5173\u5361\u5427\uff0c\u627e\u5230\u6469\u5c14\u90a3\u5bb6\u4f19\uff01",
                            talkImage.getWidth() - 10);
                    tutorialBasicShown = true;
                }
                if (!isTutorialDoor) {
                    onDoorReached();
                }
            }
        }
    }

    /**
     * Starts the finish animation and shows the door's second cell. Below 30 the level-clear state
     * handles the increment; level 30 becomes 31 here and goes straight to the ending.
     */
    private void onDoorReached() {
        heroSprite.setAnimIndex(5, 1);
        doorSprite.setCell(1);
        if (level < 30) {
            requestState(15);
        } else if (level == 30) {
            level++;
            requestState(17);
        }
    }

    /**
     * Key and door are drawn and animated only while near the hero.
     */
    private void drawSprites() {
        if (keySprite != null && keySprite.isNear(heroSprite)) {
            keySprite.render();
            keySprite.advanceStep();
        }
        if (doorSprite != null && doorSprite.isNear(heroSprite)) {
            doorSprite.render();
            doorSprite.advanceStep();
        }
    }

    private void updateGameplayTimer() {
        // Levels 1 and 2 skip the clock but still draw the HUD. The game-over request repeats
        // every frame at step 15 until the state switch commits.
        if ((level != 1) && (level != 2)) {
            try {
                ++timerFrames;
                if (timerFrames == 170) {
                    timerFrames = 0;
                    ++timerStep;
                }
                if (15 == timerStep) {
                    requestState(19);
                }
                timerSprite.setCell(timerStep);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        drawHud();
    }

    /**
     * Draws the bottom bar and a right button (image 5 while pressed, image 4 otherwise, only when
     * a map exists), stacks images 6 and 10 on the left, positions the timer, and writes the level
     * number near the top-right corner from the digit strip images[68].
     */
    private void drawHud() {
        halfBarHeight = images[0].getHeight() >> 1;
        int rightEdge = Config.screenWidth - images[4].getWidth();
        drawImageWithAnchor(0, 0, Config.screenHeight - images[0].getHeight(), 0);
        timerSprite.advanceStep();
        if (mapView != null) {
            int nextCell = 4;
            if (isPressedIn(10, 238, images[4].getWidth(), images[4].getHeight())) {
                nextCell = 5;
            }
            drawImageWithAnchor(nextCell, halfBarHeight + rightEdge, 220, 3);
        }
        drawImageWithAnchor(6, halfBarHeight, 220, 3);
        drawImageWithAnchor(10, halfBarHeight, 220, 3);
        timerSprite.setOffset(images[6].getWidth() + 74,
                Config.screenHeight - images[0].getHeight() + 22);
        timerSprite.render();
        drawNumber(graphics, images[68], "" + level, Config.screenWidth - 20, 0);
    }

    /**
     * Soft key 18 pages forward and wraps to the first page, and 19 returns to the menu. The
     * bottom-left touch button cycles helpPage and the bottom-right one returns to the menu. The
     * forward button is drawn only after the first page.
     */
    private void handleAboutScreen(int event) {
        int key;
        if (event == 0) {
            for (int i = 0; i < buttonNames.length; i++) {
                buttonImages[i] = ImageUtil.loadImage("/" + buttonNames[i]);
            }
            scrollIndex = 0;
            aboutLines = ImageUtil.wrapText(aboutText, Config.screenWidth - 80, graphics.getFont());
        }
        if (event == 1) {
            key = firstPressedKey();
            if (key == 18) {
                // countPages gives the page count for an 80 px margin; on the last page, index
                // count - 1, the next press wraps to 0.
                if (scrollIndex < countPages(aboutLines, Config.screenHeight - 80, graphics.getFont()) - 1) {
                    scrollIndex++;
                } else {
                    scrollIndex = 0;
                }
            } else if (key == 19) {
                requestState(6);
            }
            if (isReleasedIn(0, leftButtonY, images[6].getWidth(), images[6].getHeight())) {
                if (helpPage < helpImages.length - 1) {
                    helpPage++;
                } else {
                    helpPage = 0;
                }
            }
            if (isReleasedIn(rightButtonX - images[6].getWidth(), rightButtonY - images[6].getHeight(), images[6].getWidth(), images[6].getHeight())) {
                requestState(6);
            }
        }
        if (event == 2) {
            graphics.drawImage(images[3], 0, 0, 20);
            if (scrollIndex > 0) {
                graphics.drawImage(buttonImages[0], 0, leftButtonY - buttonImages[0].getHeight(), 20);
            }
            graphics.drawImage(buttonImages[1], rightButtonX - buttonImages[1].getWidth(),
                    rightButtonY - buttonImages[1].getHeight(), 20);
            drawTextPage(graphics, aboutLines, Config.screenWidth - 80, Config.screenHeight - 80,
                    scrollIndex, graphics.getFont());
        }
        if (event == 3) {
            for (int i2 = 0; i2 < buttonImages.length; i2++) {
                buttonImages[i2] = null;
            }
        }
    }

    /**
     * Two ARGB triangles with alpha 0x88 darken the whole screen. Then three rows of image 64 are
     * centred with a highlight on selectedItem. On a 240 px screen with 40 px rows, oy is (240 -
     * 40) / 2 - 40 = 60, so the rows span 60 to 180.
     */
    private void drawPauseOverlay() {
        DirectGraphics g;
        g = DirectUtils.getDirectGraphics(graphics);
        g.fillTriangle(0, 0, Config.screenWidth, 0, 0, Config.screenHeight, 0x88000000);
        g.fillTriangle(Config.screenWidth, 0, 0, Config.screenHeight,
                Config.screenWidth, Config.screenHeight, 0x88000000);
        int ox = (Config.screenWidth - images[64].getWidth()) >> 1;
        int oy = ((Config.screenHeight - images[64].getHeight()) / 2) - images[64].getHeight();
        for (int y = 0; y < 3; y++) {
            drawImageWithAnchor(64, ox, oy + (y * images[64].getHeight()), 20);
        }
        drawImageWithAnchor(65, ox, oy + images[64].getHeight() * selectedItem, 20);
        drawImageWithAnchor(52, ox + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                oy + ((images[64].getHeight() - images[52].getHeight()) / 2), 20);
        drawImageWithAnchor(58, ox + ((images[64].getWidth() - images[58].getWidth()) >> 1),
                oy + ((images[64].getHeight() - images[52].getHeight()) / 2) + images[64].getHeight(), 20);
        drawImageWithAnchor(62, ox + ((images[64].getWidth() - images[62].getWidth()) >> 1),
                oy + ((images[64].getHeight() - images[52].getHeight()) / 2) + (images[64].getHeight() << 1), 20);
        // The middle icon is drawn a second time, image 58 or 66 depending on soundOn, so the
        // current sound setting shows on top.
        if (soundOn) {
            drawImageWithAnchor(58, ox + ((images[64].getWidth() - images[58].getWidth()) >> 1),
                    oy + ((images[64].getHeight() - images[52].getHeight()) / 2) + images[64].getHeight(), 20);
        } else {
            drawImageWithAnchor(66, ox + ((images[64].getWidth() - images[58].getWidth()) >> 1),
                    oy + ((images[64].getHeight() - images[52].getHeight()) / 2) + images[64].getHeight(), 20);
        }
    }

    /**
     * The portrait is anchored bottom-left (36) at (x, y), and the eye overlay is drawn at a fixed
     * screen y. The sprite's eyes show 6 of every 80 calls, the witch's 6 of every 60 and Alice's
     * 4 of every 80.
     */
    private void drawPortrait(Graphics g, int x, int y, int who) {
        eyeTick++;
        switch (who) {
            case 2:
                if (spriteEyeImage == null) {
                    spriteEyeImage = ImageUtil.loadImage("/spriteeye.png");
                }
                g.drawImage(spriteImage, x, y, 36);
                if (((eyeTick % 80) / 6) == 0) {
                    g.drawImage(spriteEyeImage, x + 18, 79, 36);
                    break;
                }
                break;
            case 1:
                if (witchEyeImage == null) {
                    witchEyeImage = ImageUtil.loadImage("/witcheye.png");
                }
                g.drawImage(witchImage, x, y, 36);
                if (((eyeTick % 60) / 6) == 0) {
                    g.drawImage(witchEyeImage, x + 44, 65, 36);
                    break;
                }
                break;
            case 0:
                if (aliceEyeImage == null) {
                    aliceEyeImage = ImageUtil.loadImage("/aliceeye.png");
                }
                g.drawImage(aliceImage, x, y, 36);
                if (((eyeTick % 80) / 4) == 0) {
                    g.drawImage(aliceEyeImage, x + 31, 80, 36);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Menu entry resets the level to 1 and loads the shared images, the save, then sound. The save
     * load may then overwrite level, the purchase count and the sound setting that music obeys.
     */
    private void handleMainMenu(int event) {
        if (event == 0) {
            resetTouch();
            level = 1;
            pauseFrame();
            initRectSprite();
            loadAllImages();
            loadImageById(3);
            pauseFrame();
            loaderSprite = new Character();
            loaderSprite.loadSequence("/loader.Jsprite");
            loaderSprite.setOffset(Config.centerX + 90 - 32, Config.centerY);
            loaderSprite.setCell(0);
            pauseFrame();
            if (saveSystem == null) {
                saveSystem = new SaveManager();
            }
            saveSystem.load();
            soundOn = SoundPlayer.enabled;
            if (soundManager == null) {
                soundManager = new SoundPlayer();
            }
            soundManager.play(0, true);
            pauseFrame();
        }
        // With the offer closed, up and down move the cursor with wrapping and fire runs the row.
        // With the offer open, every key goes to handleMenuKey instead.
        if (event == 1) {
            int key = firstPressedKey();
            if (!menuActive) {
                switch (key) {
                    case 1:
                        if (menuIndex == 0) {
                            menuIndex = menuSize - 1;
                        } else {
                            menuIndex--;
                        }
                        break;
                    case 2:
                        if (menuIndex == menuSize - 1) {
                            menuIndex = 0;
                        } else {
                            menuIndex++;
                        }
                        break;
                    case 5:
                        switch (menuIndex) {
                            case 0:
                                if (shopCount >= 2) {
                                    requestState(20);
                                } else {
                                    shop.loadSettings(1);
                                    menuActive = true;
                                }
                                break;
                            case 1:
                                soundOn = !soundOn;
                                SoundPlayer.setEnabled(soundOn);
                                if (soundOn) {
                                    soundManager.resume();
                                } else {
                                    soundManager.stop();
                                }
                                break;
                            case 2:
                                requestState(21);
                                break;
                            case 3:
                                requestState(14);
                                break;
                            case 4:
                                GameMIDlet.instance.destroyApp(true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                    case 19:
                        if (menuActive) {
                            handleMenuKey(key);
                        }
                        break;
                    default:
                        break;
                }
            } else if (menuActive) {
                handleMenuKey(key);
            }
            // Touch layout matches the drawn menu: five rows of image 64 centred vertically. With
            // a 240 px screen and 40 px rows, vy is 100 - 80 = 20, so the rows cover 20 to 220.
            int vw = images[64].getWidth();
            int vh = images[64].getHeight();
            int vx = (Config.screenWidth - images[64].getWidth()) >> 1;
            int vy = ((Config.screenHeight - images[64].getHeight()) / 2) - (vh << 1);
            // Each row release starts a blink of the row's icon, and drawTransition runs the row's
            // action after 10 frames. The sound row toggles at once, and its action 5 only
            // animates.
            if (isReleasedIn(vx, vy, vw, vh)) {
                startTransition(9, menuIconIds[0],
                        vx + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                        vy + ((vh - images[52].getHeight()) / 2));
            } else if (isReleasedIn(vx, vy + vh, vw, vh)) {
                soundOn = !soundOn;
                SoundPlayer.setEnabled(soundOn);
                if (soundOn) {
                    startTransition(5, 66,
                            vx + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                            vy + ((vh - images[52].getHeight()) / 2) + vh);
                    soundManager.resume();
                } else {
                    startTransition(5, menuIconIds[1],
                            vx + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                            vy + ((vh - images[52].getHeight()) / 2) + vh);
                    soundManager.stop();
                }
                System.out.println("sound " + soundOn);
            } else if (isReleasedIn(vx, vy + (vh << 1), vw, vh)) {
                startTransition(10, menuIconIds[2],
                        vx + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                        vy + ((vh - images[52].getHeight()) / 2) + (vh << 1));
            } else if (isReleasedIn(vx, vy + (vh * 3), vw, vh)) {
                startTransition(11, menuIconIds[3],
                        vx + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                        vy + ((vh - images[52].getHeight()) / 2) + (vh * 3));
            } else if (isReleasedIn(vx, vy + (vh << 2), vw, vh)) {
                startTransition(8, menuIconIds[4],
                        vx + ((images[64].getWidth() - images[52].getWidth()) >> 1),
                        vy + ((vh - images[52].getHeight()) / 2) + (vh << 2));
            }
            // Called from the update event, so the blink is drawn over what the draw event has
            // just painted.
            if (transitionActive) {
                drawTransition();
            }
        }
        if (event == 2) {
            if (!menuActive) {
                ImageUtil.clearScreen(0, graphics);
                setWhiteColor(16777215);
                drawImage(3, 0, 0);
                int vw = images[64].getWidth();
                int vh = images[64].getHeight();
                int vx = (Config.screenWidth - images[64].getWidth()) >> 1;
                int vy = ((Config.screenHeight - images[64].getHeight()) / 2) - (vh << 1);
                // All five rows are drawn, then the highlight on menuIndex, then each icon centred
                // in its row; the sound icon is redrawn from soundOn so it reflects the current
                // setting.
                for (int i = 0; i < menuSlotCount; i++) {
                    drawImageWithAnchor(64, vx, vy + (i * vh), 20);
                }
                for (int i = 0; i < menuIconIds.length; i++) {
                    if (menuIndex == i) {
                        drawImageWithAnchor(65, vx, vy + (vh * i), 20);
                    }
                }
                for (int i = 0; i < menuIconIds.length; i++) {
                    drawImageWithAnchor(menuIconIds[i],
                            vx + ((images[64].getWidth() - images[menuIconIds[i]].getWidth()) >> 1),
                            vy + ((vh - images[menuIconIds[i]].getHeight()) / 2) + (vh * i), 20);
                }
                if (isPressedIn(vx, vy + vh, vw, vh)) {
                    if (soundOn) {
                        drawImageWithAnchor(menuIconIds[1],
                                vx + ((images[64].getWidth() - images[menuIconIds[1]].getWidth()) >> 1),
                                vy + ((vh - images[menuIconIds[1]].getHeight()) / 2) + vh, 20);
                    } else {
                        drawImageWithAnchor(66,
                                vx + ((images[64].getWidth() - images[menuIconIds[1]].getWidth()) >> 1),
                                vy + ((vh - images[menuIconIds[1]].getHeight()) / 2) + vh, 20);
                    }
                }
                if (soundOn) {
                    drawImageWithAnchor(menuIconIds[1],
                            vx + ((images[64].getWidth() - images[menuIconIds[1]].getWidth()) >> 1),
                            vy + ((vh - images[menuIconIds[1]].getHeight()) / 2) + vh, 20);
                } else {
                    drawImageWithAnchor(66,
                            vx + ((images[64].getWidth() - images[menuIconIds[1]].getWidth()) >> 1),
                            vy + ((vh - images[menuIconIds[1]].getHeight()) / 2) + vh, 20);
                }
            } else {
                // With the offer open, the sub-screen comes from menuScreen: a sending message,
                // the offer, retry, cancelled or the info text, each drawn full screen.
                switch (menuScreen) {
                    case 0:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawString("\u53D1\u9001\u4E2D,\u8BF7\u7A0D\u540E...",
                                Config.centerX, Config.centerY - 8, 17);
                        break;
                    case 1:
                        menuScreen = 1;
                        drawPurchaseScreen(graphics);
                        break;
                    case 27:
                        drawRetryScreen(graphics);
                        break;
                    case 29:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawString("\u5DF2\u53D6\u6D88\u53D1\u9001", Config.screenWidth / 2,
                                Config.screenHeight / 2, 17);
                        graphics.drawString("\u8FD4\u56DE", Config.screenWidth - 2,
                                Config.screenHeight - 2, 40);
                        break;
                    case 30:
                        drawInfoScreen(graphics);
                        break;
                    default:
                        break;
                }
            }
        }
        // Clearing the hero's image makes spawnHero reload his sequence on the next level load.
        if (event == 3) {
            heroSprite.getSpriteSet().setImage(null);
        }
    }

    private void handleHelpScreen(int evt) {
        int key;
        // Help entry loads three page images and the two buttons and wraps helpText; unlike the
        // about screen, it draws both buttons on every page.
        if (evt == 0) {
            for (int i = 0; i < helpImages.length; i++) {
                helpImages[i] = ImageUtil.loadImage("help" + i + ".png");
            }
            for (int i2 = 0; i2 < buttonImages.length; i2++) {
                buttonImages[i2] = ImageUtil.loadImage("/" + buttonNames[i2]);
            }
            // scrollIndex is shared with the about screen, so each screen starts on its first page.
            scrollIndex = 0;
            helpLines = ImageUtil.wrapText(helpText, Config.screenWidth - 80, graphics.getFont());
        }
        if (evt == 1) {
            key = firstPressedKey();
            if (key == 18) {
                if (scrollIndex < countPages(helpLines, Config.screenHeight - 80, graphics.getFont()) - 1) {
                    scrollIndex++;
                } else {
                    scrollIndex = 0;
                }
            } else if (key == 19) {
                requestState(6);
            }
            if (isReleasedIn(0, leftButtonY, images[6].getWidth(), images[6].getHeight())) {
                if (helpPage < helpImages.length - 1) {
                    helpPage++;
                } else {
                    helpPage = 0;
                }
            }
            if (isReleasedIn(rightButtonX - images[6].getWidth(), rightButtonY - images[6].getHeight(), images[6].getWidth(), images[6].getHeight())) {
                requestState(6);
            }
        }
        if (evt == 2) {
            graphics.drawImage(images[3], 0, 0, 20);
            graphics.drawImage(buttonImages[0], 0, leftButtonY - buttonImages[0].getHeight(), 20);
            graphics.drawImage(buttonImages[1], rightButtonX - buttonImages[1].getWidth(),
                    rightButtonY - buttonImages[1].getHeight(), 20);
            drawTextPage(graphics, helpLines, Config.screenWidth - 80, Config.screenHeight - 80,
                    scrollIndex, graphics.getFont());
        }
        if (evt == 3) {
            for (int i3 = 0; i3 < helpImages.length; i3++) {
                helpImages[i3] = null;
            }
            for (int i4 = 0; i4 < buttonImages.length; i4++) {
                buttonImages[i4] = null;
            }
        }
    }

    /**
     * Soft key 18 on the offer shows the sending screen and starts a LoaderThread with this
     * canvas; 19 closes the offer. Requesting state 6 while already in it still runs its leave and
     * enter events, so the menu is re-initialised.
     */
    private void handleMenuKey(int key) {
        switch (menuScreen) {
            case 1:
                if (key == 18) {
                    menuScreen = 0;
                    new LoaderThread(this).start();
                    return;
                } else if (key == 19) {
                    menuActive = false;
                    requestState(6);
                    return;
                }
                return;
            // On the retry screen 18 starts a WorkerThread with this canvas, and 19 returns to the
            // offer.
            case 27:
                if (key == 18) {
                    menuScreen = 0;
                    new WorkerThread(this).start();
                    return;
                } else if (key == 19) {
                    menuScreen = 1;
                    return;
                }
                return;
            // The cancelled screen goes back to the menu on any key, including an unmapped one.
            case 29:
                requestState(6);
                return;
            case 30:
                if (key == 19) {
                    menuScreen = 1;
                    menuActive = false;
                    requestState(6);
                    System.out.println("back!");
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void drawPurchaseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(16777215);
        wrappedLines = wrapText(new StringBuffer()
                .append("\u6FC0\u6D3B\u6E38\u620F\u5168\u90E8\u5173\u5361!\u53EA\u97002\u5143!\u53D1\u90012\u6761\u77ED\u4FE1,1\u5143/\u6761(\u4E0D\u542B\u901A\u4FE1\u8D39)\uFF0C\u60A8\u5DF2\u53D1\u9001")
                .append(shopCount).append("\u6761\uFF0C\u8FD8\u9700\u53D1\u9001")
                .append(2 - shopCount).append("\u6761\u3002").append(shop.carrier).toString());
        for (int line = 0; line < maxLines; line++) {
            if (line < lineCount) {
                g.drawString(wrappedLines[line], 10, line * 20, 0);
            }
        }
        g.drawString("\u53D1\u9001", 2, Config.screenHeight - 2, 36);
        g.drawString("\u9000\u51FA", Config.screenWidth - 2, Config.screenHeight - 2, 40);
    }

    /**
     * Shows shop.reason wrapped at 210 px, 26 px per line, with one string at the bottom-right
     * corner.
     */
    private void drawInfoScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(16777215);
        wrappedLines = wrapText(shop.reason);
        for (int line = 0; line < maxLines; line++) {
            if (line < lineCount) {
                g.drawString(wrappedLines[line], 10, line * 26, 0);
            }
        }
        g.drawString("\u8FD4\u56DE", Config.screenWidth - 2, Config.screenHeight - 2, 40);
    }

    /**
     * Shows shop.contact the same way, with strings at both bottom corners.
     */
    private void drawRetryScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        g.setColor(16777215);
        wrappedLines = wrapText(shop.contact);
        for (int line = 0; line < maxLines; line++) {
            if (line < lineCount) {
                g.drawString(wrappedLines[line], 10, line * 26, 0);
            }
        }
        g.drawString("\u91CD\u8BD5", 2, Config.screenHeight - 2, 36);
        g.drawString("\u8FD4\u56DE", Config.screenWidth - 2, Config.screenHeight - 2, 40);
    }

    /**
     * Greedy wrap by the current font's character widths against 210 px. A null input returns null
     * and leaves lineCount unchanged. With 12 px characters, 17 fit (204 px) and the 18th starts a
     * new line. A newline emits the current line and starts the next line's width at the newline's
     * own char width. A trailing empty line is not emitted, so "ab\n" gives one line and "\n\n"
     * gives two empty lines.
     */
    private String[] wrapText(String s) {
        String[] result;
        Font f = graphics.getFont();
        int maxWidth = 210;

        if (s == null) {
            return null;
        }

        Vector lines = new Vector();
        char[] chars = s.toCharArray();
        int x = 0;
        StringBuffer line = new StringBuffer();

        for (int i = 0; i < chars.length; i++) {
            x += f.charWidth(chars[i]);

            if (x > maxWidth || (chars[i] == '\n')) { // line is full or this is a newline character
                lines.addElement(line.toString());
                line = new StringBuffer();
                x = f.charWidth(chars[i]);
                if (chars[i] != '\n') {
                    line.append(chars[i]);
                }

            } else { // else the char is just regular so append it!
                line.append(chars[i]);
            }

        }
        // adding last line
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }

        lineCount = lines.size();
        result = new String[lineCount];

        // copy vector into string array
        for (int i = 0; i < lineCount; i++) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    private void handleLevelSelect(int event) {
        int key;
        // Entry loads three images per page (indices 3p, 3p + 1 and 3p + 2), the stage cell sprite
        // and the buttons, then loads the save so that levelPages reflects the highest unlocked
        // level.
        if (event == 0) {
            resetTouch();
            levelPage = 0;
            levelImages = new Image[9];
            try {
                levelImages[0] = ImageUtil.loadImage("/sellevel1_0.png");
                levelImages[1] = ImageUtil.loadImage("/sellevel1_1.png");
                levelImages[2] = ImageUtil.loadImage("/sellevel1_2.png");
                levelImages[3] = ImageUtil.loadImage("/sellevel2_0.png");
                levelImages[4] = ImageUtil.loadImage("/sellevel2_1.png");
                levelImages[5] = ImageUtil.loadImage("/sellevel2_2.png");
                levelImages[6] = ImageUtil.loadImage("/sellevel3_0.png");
                levelImages[7] = ImageUtil.loadImage("/sellevel3_1.png");
                levelImages[8] = ImageUtil.loadImage("/sellevel3_2.png");
                stageSprite = new SpriteSet();
                stageSprite.loadFromResource("/stage.Jsprite");
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < buttonImages.length; i++) {
                buttonImages[i] = ImageUtil.loadImage("/" + buttonNames[i]);
            }
            if (saveSystem == null) {
                saveSystem = new SaveManager();
            }
            saveSystem.load();
            levelPages = (level - 1) / 10;
        }
        if (event == 1) {
            key = firstPressedKey();
            switch (levelMode) {
                case 0:
                    if (key != 18 && key == 19) {
                        requestState(6);
                    }
                    // Up and down cycle pages 0 to levelPages with wrapping; fire switches to cell
                    // selection on the current page.
                    if (key == 2) {
                        levelPage++;
                        if (levelPage > levelPages) {
                            levelPage = 0;
                        }
                    } else if (key == 1) {
                        levelPage--;
                        if (levelPage < 0) {
                            levelPage = levelPages;
                        }
                    } else if (key == 5) {
                        levelMode = 1;
                        // A cursor kept from a fuller page stays on this page's unlocked cells.
                        levelCursor = Math.min(levelCursor, level - (10 * levelPage) - 1);
                    }
                    break;
                case 1:
                    // Unlocked cells on this page, capped at 10. With level 14, page 1 has 4 and
                    // page 0 has 10.
                    int levelToUse = (level - (10 * levelPage)) > 10 ? 10 : level - (10 * levelPage);
                    if (isReleasedIn(0, 0, images[8].getWidth(), images[8].getHeight())) {
                        levelMode = 0;
                    }
                    if (key == 18) {
                        levelMode = 0;
                    } else if (key == 19) {
                        levelMode = 0;
                    }
                    // Row changes need at least 5 unlocked cells, and moving off the top row needs
                    // cursor + 5 below the unlocked count; both keys then add or subtract 5 modulo
                    // 10. With 7 unlocked, cursor 1 goes to 6 but cursor 3 stays. A blocked move
                    // returns at once, which also skips this frame's touch tests.
                    if (key == 2) {
                        if (levelToUse < 5) {
                            return;
                        }
                        if (levelCursor < 5) {
                            if (levelCursor + 5 >= levelToUse) {
                                return;
                            }
                        }
                        levelCursor += 5;
                        if (levelCursor > 9) {
                            levelCursor -= 10;
                        }
                    } else if (key == 1) {
                        if (levelToUse < 5) {
                            return;
                        }
                        if (levelCursor < 5) {
                            if (levelCursor + 5 >= levelToUse) {
                                return;
                            }
                        }
                        levelCursor -= 5;
                        if (levelCursor < 0) {
                            levelCursor += 10;
                        }
                    } else if (key == 3) {
                        levelCursor--;
                        if (levelCursor < 0) {
                            levelCursor = levelToUse - 1;
                        }
                    } else if (key == 4) {
                        levelCursor++;
                        if (levelCursor > levelToUse - 1) {
                            levelCursor = 0;
                        }
                    } else if (key == 5) {
                        soundManager.stop();
                        requestState(4);
                        level = ((10 * levelPage) + levelCursor) + 1;
                    }
                    // Touch cells: the top row starts at x = width / 10 with 64 px spacing and 80
                    // by 70 boxes at y = height / 4 - 20; the bottom row sits at centerY - 20 and
                    // adds 5. A cell works only if level is past it, that is if it is unlocked.
                    for (int i = 0; i < 5; i++) {
                        if (isReleasedIn((Config.screenWidth / 10) + (i * 64), (Config.screenHeight / 4) - 20, 80, 70)) {
                            if (level > (10 * levelPage) + i) {
                                soundManager.stop();
                                requestState(4);
                                level = ((10 * levelPage) + i) + 1;
                            }
                        }
                    }
                    for (int i2 = 0; i2 < 5; i2++) {
                        if (isReleasedIn((Config.screenWidth / 10) + (i2 * 64), Config.centerY - 20, 80, 70)) {
                            if (level > ((10 * levelPage) + i2) + 5) {
                                soundManager.stop();
                                requestState(4);
                                level = ((((10 * levelPage) + i2) + 5) + 1);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            drawImage(3, 0, 0);
            switch (levelMode) {
                case 0:
                    graphics.drawImage(buttonImages[1], rightButtonX - buttonImages[1].getWidth(), rightButtonY - buttonImages[1].getHeight(), 20);
                    // Every page gets its base image 3p + 2, unlocked pages get 3p over it, and
                    // the current page also gets 3p + 1. Pages sit at y = height / 4 * (p + 1),
                    // shifted by -20, 0 and 20.
                    for (int i3 = 0; i3 < 3; i3++) {
                        int offsetIndex = 0;
                        if (i3 == 0) {
                            offsetIndex = -20;
                        }
                        if (i3 == 1) {
                            offsetIndex = 0;
                        }
                        if (i3 == 2) {
                            offsetIndex = 20;
                        }
                        graphics.drawImage(levelImages[(i3 * 3) + 2], Config.centerX, ((Config.screenHeight >> 2) * (i3 + 1)) + offsetIndex, 3);
                    }
                    for (int i4 = 0; i4 < levelPages + 1; i4++) {
                        int offsetIndex2 = 0;
                        if (i4 == 0) {
                            offsetIndex2 = -20;
                        }
                        if (i4 == 1) {
                            offsetIndex2 = 0;
                        }
                        if (i4 == 2) {
                            offsetIndex2 = 20;
                        }
                        graphics.drawImage(levelImages[(i4 * 3) + 0], Config.centerX, ((Config.screenHeight >> 2) * (i4 + 1)) + offsetIndex2, 3);
                        if (levelPage == i4) {
                            graphics.drawImage(levelImages[(i4 * 3) + 1], Config.centerX, ((Config.screenHeight >> 2) * (i4 + 1)) + offsetIndex2, 3);
                        }
                    }
                    break;
                case 1:
                    // Cell frames: the top row uses 3i, 3i + 1 for unlocked and 3i + 2 for the
                    // cursor; the bottom row adds 15. The second loop draws nothing when fewer
                    // than 6 cells are unlocked.
                    for (int i5 = 0; i5 < 5; i5++) {
                        stageSprite.drawFrame(graphics, (Config.screenWidth / 10) + (i5 * 64), (Config.screenHeight / 8) + 80, false, false, (i5 * 3) + 0);
                    }
                    for (int i6 = 0; i6 < 5; i6++) {
                        stageSprite.drawFrame(graphics, (Config.screenWidth / 10) + (i6 * 64), Config.centerY + 80, false, false, (i6 * 3) + 15);
                    }
                    int levelToUse2 = (level - (10 * levelPage)) > 10 ? 10 : level - (10 * levelPage);
                    int loopCount = levelToUse2 > 5 ? 5 : levelToUse2;
                    for (int i7 = 0; i7 < loopCount; i7++) {
                        if (levelCursor == i7) {
                            stageSprite.drawFrame(graphics, (Config.screenWidth / 10) + (i7 * 64), (Config.screenHeight / 8) + 80, false, false, (i7 * 3) + 2);
                        } else {
                            stageSprite.drawFrame(graphics, (Config.screenWidth / 10) + (i7 * 64), (Config.screenHeight / 8) + 80, false, false, (i7 * 3) + 1);
                        }
                    }
                    for (int i8 = 0; i8 < levelToUse2 - 5; i8++) {
                        if (levelCursor - 5 == i8) {
                            stageSprite.drawFrame(graphics, (Config.screenWidth / 10) + (i8 * 64), Config.centerY + 80, false, false, ((i8 * 3) + 15) + 2);
                        } else {
                            stageSprite.drawFrame(graphics, (Config.screenWidth / 10) + (i8 * 64), Config.centerY + 80, false, false, ((i8 * 3) + 15) + 1);
                        }
                    }
                    graphics.drawImage(buttonImages[1], rightButtonX - buttonImages[1].getWidth(), rightButtonY - buttonImages[1].getHeight(), 20);
                    break;
                default:
                    break;
            }
            if (transitionActive) {
                drawTransition();
            }
        }
        // Leaving resets the mode to page selection and drops the page images, the stage sprite
        // and the buttons.
        if (event == 3) {
            levelMode = 0;
            levelImages = null;
            stageSprite = null;
            for (int i9 = 0; i9 < buttonImages.length; i9++) {
                buttonImages[i9] = null;
            }
            pauseFrame();
        }
    }

    /**
     * img is a strip of ten equal cells, and digit d is copied from x = d * gap. For a 100 px
     * strip, "27" copies 20 to 30 at x and 70 to 80 at x + 10. Any non-digit character makes
     * Integer.parseInt throw.
     */
    private static void drawNumber(Graphics g, Image img, String s, int x, int y) {
        int gap = img.getWidth() / 10;
        int x2 = 0;
        for (int i = 0; i < s.length(); i++) {
            int intValue = Integer.parseInt("" + s.charAt(i)) * gap;
            int height = img.getHeight();
            g.drawRegion(img, intValue, 0, gap, height, 0, x + x2, y, 20);
            x2 += gap;
        }
    }

    /**
     * Ceiling division of lines by lines per page: 23 lines at 8 per page give 3 pages. The height
     * must be at least one font height, or the modulo divides by zero.
     */
    private static int countPages(String[] strArr, int scrollableHeight, Font f) {
        int length = strArr.length;
        int linesPerPage = scrollableHeight / f.getHeight();
        return length % linesPerPage == 0 ? length / linesPerPage : (length / linesPerPage) + 1;
    }

    private void drawTextPage(Graphics g, String[] strArr, int textWidth, int scrollableHeight, int index, Font f) {
        int linesPerPage = scrollableHeight / f.getHeight();
        g.setColor(16777215);
        if ((index + 1) * linesPerPage > strArr.length) {
            for (int i = 0; i < strArr.length - (index * linesPerPage); i++) {
                g.drawString(strArr[i + (index * linesPerPage)], (Config.screenWidth - textWidth) >> 1,
                        (Config.screenHeight - scrollableHeight) / 2 + f.getHeight() * i, 20);
            }
            return;
        }
        for (int i2 = 0; i2 < linesPerPage; i2++) {
            g.drawString(strArr[i2 + (index * linesPerPage)], (Config.screenWidth - textWidth) >> 1,
                    (Config.screenHeight - scrollableHeight) / 2 + f.getHeight() * i2, 20);
        }
    }

    /**
     * Places the hero 32 px above the position returned by findMarkerPosition(5), sets his screen
     * offset to that position minus the scroll, and stores it in entity slot 0. The static mapView
     * must already be built.
     */
    private static void spawnHero() {
        try {
            if (heroSprite.getSpriteSet().getImage() == null) {
                heroSprite.loadSequence("/hero.Jsprite");
            }
            heroSprite.setPosX(TileMap.findMarkerPosition(5)[0]);
            heroSprite.setPosY(TileMap.findMarkerPosition(5)[1] - 32);
            heroSprite.setAnimIndex(5, 1);
            heroSprite.setOffset(heroSprite.getPosX() - TileMap.scrollX, heroSprite.getPosY() - TileMap.scrollY);
            mapView.setEntityOffset(heroSprite.getPosX(), heroSprite.getPosY(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static so it can be called without a canvas reference; the next gameplay update in TileMap
     * state 3 sees the flag and respawns the hero.
     */
    static void triggerMapReset() {
        TileMap.state = 3;
        mapNeedsReset = true;
    }

    private void loadLevel() {
        // Levels up to 10 use theme 1, 11 to 20 theme 2 and 21 to 30 theme 3; any other level
        // keeps theme 1.
        int screenIndex = 1;
        if (level <= 10) {
            screenIndex = 1;
        }
        if ((level > 10) && (level <= 20)) {
            screenIndex = 2;
        }
        if ((level > 20) && (level <= 30)) {
            screenIndex = 3;
        }
        try {
            backgroundImage = ImageUtil.loadImage("/screenbg0" + screenIndex + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Map files are named by level: level 7 gives "/screen07_01.map" to "_03", and level 12
        // gives "/screen12_01.map".
        try {
            String[] mapNames = {
                    "/screen0" + level + "_01.map",
                    "/screen0" + level + "_02.map",
                    "/screen0" + level + "_03.map"
            };
            String[] twoDigitMapNames = {
                    "/screen" + level + "_01.map",
                    "/screen" + level + "_02.map",
                    "/screen" + level + "_03.map"
            };
            // two-digit levels have no leading zero in the file name
            if (level > 9) {
                mapNames = twoDigitMapNames;
            }
            String tileSheet = "/screen0" + screenIndex + ".png";
            mapView = new TileMap(mapNames, tileSheet, 2, 2, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scrolls so the level-start marker sits at the screen centre, shifted right by the width
        // of the HUD bar image.
        try {
            TileMap.setScroll(images[0].getWidth() + TileMap.findMarkerPosition(5)[0] - Config.centerX,
                    TileMap.findMarkerPosition(5)[1] - Config.centerY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs inside paint, so each call adds a garbage collection and 50 ms to the current frame;
     * the loading steps use it between heavy allocations.
     */
    private static void pauseFrame() {
        System.gc();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the map cells row by row for codes 10 to 14 on a 32 px grid, placing each one tile
     * below its row top: column 3, row 2 gives (96, 96). Code 10 becomes the door and code 11 the
     * key, each recorded in its entity slot; codes 12 to 14 are only logged.
     */
    private void loadMapObjects() {
        try {
            int cols = TileMap.mapWidth;
            int rows = TileMap.mapHeight;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    byte cellValue;
                    if (TileMap.getCellData()[col + (cols * row)] >= 10 && TileMap.getCellData()[col + (cols * row)] < 15) {
                        cellValue = TileMap.getCellData()[col + (cols * row)];
                        int px = col << 5;
                        int py = (row << 5) + 32;
                        Character actor = new Character(cellValue);
                        switch (cellValue) {
                            case 10:
                                SpriteSet ts = new SpriteSet();
                                ts.loadFromResource("/door.sprite");
                                ts.setImage(ImageUtil.applyMask("/door.png", "/door_t.png"));
                                actor.setSpriteSet(ts);
                                actor.setPosX(px);
                                actor.setPosY(py);
                                actor.setCell(0);
                                doorSprite = actor;
                                mapView.setEntityOffset(px, py, 2);
                                break;
                            case 11:
                                SpriteSet ts2 = new SpriteSet();
                                ts2.loadFromResource("/key.sprite");
                                ts2.setImage(ImageUtil.applyMask("/key.png", "/key_t.png"));
                                actor.setSpriteSet(ts2);
                                actor.setPosX(px);
                                actor.setPosY(py);
                                actor.setCell(0);
                                keySprite = actor;
                                mapView.setEntityOffset(px, py, 1);
                                break;
                            default:
                                System.out.println("\u9700\u8981\u8BBE\u7F6E\u89E6\u53D1\u5668\u7684\u52A8\u753B\u7ED8\u5236");
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the key for 11 and the door for 10, and null for any other code or once the key has
     * been collected.
     */
    private Character getTriggerSprite(int type) {
        Character ch = null;
        if (11 == type) {
            ch = keySprite;
        }
        if (10 == type) {
            ch = doorSprite;
        }
        return ch;
    }

    /**
     * The order hero, key, door matches entity slots 0, 1 and 2 used with setEntityOffset.
     */
    private Character[] collectSprites() {
        Character[] result = new Character[3];
        result[0] = heroSprite;
        result[1] = getTriggerSprite(11);
        result[2] = getTriggerSprite(10);
        return result;
    }

    /**
     * Builds the rectangle sprite once and keeps it for the rest of the run.
     */
    private void initRectSprite() {
        try {
            if (rectSprite == null) {
                rectSprite = new Character();
                SpriteSet ts = new SpriteSet();
                ts.loadFromResource("/rect.sprite");
                ts.setImage(ImageUtil.applyMask("/rect.png", "/rect_t.png"));
                rectSprite.setSpriteSet(ts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only gameplay reacts to being hidden, by opening the pause overlay, so play does not run on
     * unseen.
     */
    public final void hideNotify() {
        if (currentState == 13) {
            pausedMenu = true;
        }
    }

    /**
     * Clearing every mask drops keys held while the canvas was hidden, whose release events may
     * never arrive.
     */
    public final void showNotify() {
        System.out.print("GLLib.resume");
        showCanvas();
        keysPressed = 0;
        keysDown = 0;
        keysHeld = 0;
        keysPressedAccum = 0;
        keysReleasedAccum = 0;
    }

    /**
     * Draw runs before update, so input handled this frame appears next frame. On a pending switch
     * the old state's leave event runs while currentState still names it, and the new state's
     * enter event runs in the same frame.
     */
    private void runFrame() {
        handleStateEvent(2);
        handleStateEvent(1);
        if (stateChangePending) {
            handleStateEvent(3);
            stateChangePending = false;
            needInit = true;
            currentState = nextState;
            nextState = -1;
        }
        if (needInit) {
            handleStateEvent(0);
            needInit = false;
        }
    }

    /**
     * Keeps images 64, 52, 58 and 62 for the pause overlay. It drops 65 and 66 too, which
     * drawImageWithAnchor reloads on demand.
     */
    private static void clearUnusedImages() {
        images[3] = null;
        for (int i = 50; i <= 67; i++) {
            if (i != 64 && i != 52 && i != 58 && i != 62) {
                images[i] = null;
            }
        }
    }

    /**
     * Works once; later calls return while runState is 0. It seeds the shared Random from the
     * clock and starts run on a new thread.
     */
    public final void startGame() {
        System.out.print("GLLib.init");
        if (runState >= 0) {
            return;
        }
        long currentMs = System.currentTimeMillis();
        if (random == null) {
            random = new Random(currentMs);
        } else {
            random.setSeed(currentMs);
        }
        runState = 0;
        new Thread(this).start();
    }

    public final void sizeChanged(int w, int h) {
    }

    private void showCanvas() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    /**
     * Each pass requests a paint and then sleeps for what is left of the frame, at least 1 ms:
     * with 50 ms frames and 30 ms gone it sleeps 20. Taking the minimum with the current time
     * keeps the wait finite if the clock goes backwards. Without forceServiceRepaints the measured
     * time covers only the repaint request. When the loop ends, the MIDlet is asked to close.
     */
    public final void run() {
        System.out.print("GLLib.run");
        try {
            showCanvas(); // show the canvas and enable KEY and POINTER events
            painting = false; // clear the painting flag
            while (runState >= 0) { // we keep running until quit is called
                repaint();
                if (Config.forceServiceRepaints) { // if we need to flush repaint
                    serviceRepaints();
                }

                // Lock frame rate
                long currentMs = System.currentTimeMillis();
                lastFrameTime = Math.min(lastFrameTime, currentMs);
                if (Config.useSleep) {
                    try {
                        Thread.sleep(Math.max(1L, frameMillis - (currentMs - lastFrameTime)));
                    } catch (Exception e) {
                    }
                } else {
                    while (currentMs - lastFrameTime < frameMillis) {
                        Thread.yield();
                        currentMs = System.currentTimeMillis();
                        lastFrameTime = Math.min(lastFrameTime, currentMs);
                    }
                }

                lastFrameTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            System.out.print("!!FATAL ERROR!! in cGame.run()." + ex);
            ex.printStackTrace();
            runState = -1;
        }

        System.out.print("GLLib.Quitting main loop");
        System.out.print("GLLib.deInit");
        if (Config.gcOnExit) {
            System.gc();
        }

        midlet.notifyDestroyed(); // ask the application manager to close our MIDlet.
    }

    /**
     * The painting flag prevents overlapping frames. Copying and clearing the accumulators means
     * each key press is seen in exactly one frame.
     */
    public final void paint(Graphics g) {
        if (!painting) {
            painting = true;

            keysPressed = keysPressedAccum;
            // keysDown is loaded from the held mask, so firstHeldKey reports the lowest key still
            // held down.
            keysDown = keysHeld;
            keysPressedAccum = 0;
            keysReleasedAccum = 0;

            frameStart = System.currentTimeMillis();

            // Timer
            if (Config.trackElapsed) {
                // Elapsed time per frame is clamped to 0 to 1000 ms before it is added to the
                // total.
                elapsedMs = (int) (frameStart - startTime);
                if (elapsedMs < 0) {
                    elapsedMs = 0;
                }
                if (elapsedMs > 1000) {
                    elapsedMs = 1000; // clamp to one second per frame
                }
                startTime = frameStart;
                totalElapsed += elapsedMs;
            }
            paintCount++;

            /* Paint Graphics */
            try {
                graphics = g;

                runFrame(); // app heart beat

            } catch (Exception ex) {
                System.out.print("!!FATAL ERROR!! in Game_paint()." + ex);
                ex.printStackTrace();
                runState = -1;
            }
            painting = false;
        }

    }

    public final void keyRepeated(int keyCode) {
    }

    /**
     * The bit index is the logical key, so an unmapped key sets bit 0 and firstPressedKey then
     * reports 0 rather than -1.
     */
    protected final void keyPressed(int keyCode) {
        int k = 1 << mapKeyCode(keyCode);
        keysPressedAccum = keysPressedAccum | k;
        keysHeld = keysHeld | k;
    }

    /**
     * Only the held bit is cleared here; the release accumulator is emptied by paint.
     */
    protected final void keyReleased(int keyCode) {
        int k = 1 << mapKeyCode(keyCode);
        keysReleasedAccum = keysReleasedAccum | k;
        keysHeld = keysHeld & (~k);
    }

    private void resetTouch() {
        pressX = -1;
        pressY = -1;
        dragX = -1;
        dragY = -1;
        releaseX = -1;
        releaseY = -1;
    }

    /**
     * A new press discards any release that no check has consumed yet, so an old tap cannot fire
     * later.
     */
    public final void pointerPressed(int x, int y) {
        releaseX = -1;
        releaseY = -1;
        dragX = -1;
        dragY = -1;
        pressX = x;
        pressY = y;
    }

    /**
     * The release point stays until an isReleasedIn hit consumes it or a new press or resetTouch
     * clears it.
     */
    public final void pointerReleased(int x, int y) {
        dragX = -1;
        dragY = -1;
        pressX = -1;
        pressX = -1;
        releaseX = x;
        releaseY = y;
    }

    /**
     * Only the drag point changes; the press point is kept, so isPressedIn stays true while
     * dragging.
     */
    public final void pointerDragged(int x, int y) {
        dragX = x;
        dragY = y;
    }

    /** Consumes the last release point if it lies inside the rectangle. */
    private boolean isReleasedIn(int x, int y, int w, int h) {
        // Bounds are strict, so a release exactly on x, y, x + w or y + h misses. Because a hit
        // consumes the point, the first matching test in a frame wins, and the order of a caller's
        // tests sets their priority.
        if (releaseX > x) {
            if (releaseX < (x + w)) {
                if (releaseY > y) {
                    if (releaseY < (y + h)) {
                        releaseX = -1;
                        releaseY = -1;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Not consumed: it stays true every frame from press until release.
     */
    private boolean isPressedIn(int x, int y, int w, int h) {
        if (pressX > x) {
            if (pressX < (x + w)) {
                if (pressY > y) {
                    if (pressY < (y + h)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 for a code in neither table.
     */
    private static byte mapKeyCode(int platformKey) {
        Integer mapped;
        Integer i = new Integer(platformKey);
        if ((mapped = (Integer) keyMapPrimary.get(i)) != null) return mapped.byteValue();
        if ((mapped = (Integer) keyMapSecondary.get(i)) != null) return mapped.byteValue();
        return 0;
    }

    /**
     * Same lowest-bit scan over keysDown, but without an early exit on zero.
     */
    private static int firstHeldKey() {
        // Lower codes win: holding left (3) and right (4) together reports 3.
        for (int k = 0; k < 20; k++) {
            if ((keysDown & 1 << k) != 0) return k;
        }
        return -1;
    }

    /**
     * Reports the lowest pressed logical key; bits 20 and up are never checked.
     */
    private static int firstPressedKey() {
        if (keysPressed == 0) return -1;
        for (int k = 0; k < 20; k++) {
            if ((keysPressed & 1 << k) != 0) return k;
        }
        return -1;
    }

    public static void logMessage(boolean error, String text) {
    }

    /**
     * For a < b it returns a value in [a, b): randomRange(10, 310) gives 10 to 309. When a equals
     * b it returns b.
     */
    private static int randomRange(int a, int b) {
        int r;
        if (random == null) {
            logMessage(true, "Math_Rand.GLLib mut be initialised prior to using this function");
        }
        if (a > b) {
            logMessage(true, "Math_Rand.a must be <= b");
        }
        if (b != a) {
            int nonNegative;
            if ((nonNegative = random.nextInt()) < 0) nonNegative = -nonNegative;
            r = a + nonNegative % (b - a);
        } else {
            r = b;
        }
        return r;
    }

    private static void setWhiteColor(int r) {
        graphics.setColor(16777215);
    }

    /**
     * Adds a leading '/' and ".png", and returns null after logging if the load throws.
     */
    private static Image loadImageByName(String strName) {
        Image image = null;
        try {
            image = ImageUtil.loadImage('/' + strName + ".png");
            return image;
        } catch (Exception e) {
            System.out.println("Gllib.loadImage:strName isn't exist!!!/" + strName + ".png");
            return null;
        }
    }

    /**
     * Any exception from the draw, including one for a null image, is swallowed, so a missing
     * image simply does not appear.
     */
    private static void drawImageSafe(Image image, int x, int y, int nAnchor) {
        if (image == null) {
            logMessage(true, "DrawImage.data is null");
        }
        try {
            graphics.drawImage(image, x, y, nAnchor);
        } catch (Exception e) {
        }
    }

    /**
     * Folds the angle into the table range and applies signs: 200 gives -sinTable[20] = -74, -30
     * gives -sinTable[30] = -127, and 450 gives sinTable[90] = 256.
     */
    public static final int sinDegrees(int degrees) {
        int sign = degrees < 0 ? -1 : 1;
        degrees = Math.abs(degrees % 360);
        if (degrees <= 90) {
            return sinTable[degrees] * sign;
        } else if (degrees <= 180) {
            return sinTable[180 - degrees] * sign;
        } else if (degrees <= 270) {
            return -sinTable[degrees - 180] * sign;
        } else {
            return -sinTable[360 - degrees] * sign;
        }
    }

    /**
     * Sends one purchase message and picks the follow-up screen from its
     * result; a successful send is counted and saved.
     */
    static void handleShopAction(GameCanvas game) {
        // Shows the sending screen first. Status -1 and 2 lead to retry, 1 to the cancelled
        // screen, and 0 counts and saves the purchase, then shows the offer again below two
        // purchases and the info screen from the second one on.
        game.pendingCommand = 0;
        game.menuScreen = 0;
        byte status = game.shop.send();
        switch (status) {
            case -1:
                game.menuScreen = 27;
                break;
            case 0:
                shopCount++;
                game.saveSystem.save();
                if (shopCount < 2) {
                    game.menuScreen = 1;
                } else {
                    game.menuScreen = 30;
                }
                break;
            case 1:
                game.menuScreen = 29;
                break;
            case 2:
                game.menuScreen = 27;
                game.wrappedLines = SmsBilling.failureReasons;
                break;
            default:
                break;
        }
    }
}
