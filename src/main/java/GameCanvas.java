/*
 * Runs the whole game on one full-screen canvas: a self-requeuing run() repaints about every 80
 * ms, and paint() samples input once, then dispatches on screenState to draw and drive the current
 * screen, from the intro and menus through level loading and play to the exit screens. Assets and
 * level data load in small resumable steps from resource streams read through one shared
 * DataInputStream, with loadProgress recording how far each loader has got. Level state lives in
 * static arrays: the level bytes with their checkpoint copies, the sprite tables, the tile layers
 * with an undo log, and scripted sections. Actors come from a fixed pool of 40 kept in linked
 * active and free lists, the map is drawn through a wrapping back buffer that is repainted only
 * where new tiles scroll in, and progress is saved in a record store. Key events from the event
 * thread become bit masks in a queue, and each frame consumes one snapshot.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; every string drawn
	 * with Graphics.drawString, and every wrapText measurement, uses this font.
	 */
	public static Font smallFont = Font.getFont(0, 0, 8);
	/**
	 * Six slots, but loadGlobalData fills only indices 0 to 4, each with blockSize bytes from the
	 * /c resource; readDataValue reads them as signed bytes by group and index.
	 */
	public static byte dataBlocks[][] = new byte[6][];
	/**
	 * Holds blockSize ints from /c; readDataValue returns these when called with a negative group.
	 */
	public static int sharedData[];
	/**
	 * Number of animation and image-bank indices for game content. animations, rawImages and
	 * imageBanks get levelCount + 3 slots; the three extra ones are levelCount for the splash set,
	 * levelCount + 1 for fireworks outside play and levelCount + 2 for the loading bar.
	 */
	public static int levelCount;
	/**
	 * animBase and frameBase are the first indices that per-level loading fills with animations
	 * and image banks; unloadLevel clears from levelCount + 1 down to these, so indices below
	 * them, loaded once by loadGlobalData, survive level changes.
	 */
	public static int animBase;
	public static int frameBase;
	/**
	 * Size of tileBanks; a map layer names its bank by index, and a bank is loaded from /l plus
	 * that index only when a level first needs it.
	 */
	public static int tileBankCount;
	/**
	 * Number of stages; it sizes the per-stage tables below and stageScores, and advanceLevel
	 * wraps levelIndex back to 0 when it reaches this count.
	 */
	public static int stageCount;
	/**
	 * Per stage, the number appended to /m to open that stage's map resource.
	 */
	public static byte mapIds[];
	/**
	 * Per-stage flags copied into currentFlags at level load: bit 0x80 picks tile palette 1
	 * instead of 0, and bit 0x40 makes buildViewTileMask use only the top row of cells.
	 */
	public static byte levelFlags[];
	/**
	 * Bit i of animMasks[stage] asks loadLevelStep to load animation index i from /ab, and bit i
	 * of frameMasks[stage] asks it to load image bank i from /ib; the bit number is the absolute
	 * index, that is the chunk number plus animBase or frameBase.
	 */
	public static long animMasks[];
	public static long frameMasks[];
	public static long extraMasks[];
	/**
	 * Only slot 0 is loaded, by state 26, and drawn as the title screen background.
	 */
	public static Image splashImages[] = new Image[6];
	/**
	 * Zero makes the title screen draw only its image on its first frame; from then on it is 1 and
	 * the menu strip is drawn and handled.
	 */
	public static int splashState;
	/**
	 * animations and imageBanks share one index space, an index naming an animation set and the
	 * image bank its frames come from; refreshImageBanks only rebinds an index that has both.
	 * rawImages holds images for chunks stored as encoded image data rather than as a FrameSet.
	 */
	public static SpriteLayer animations[];
	public static Image rawImages[][];
	public static FrameSet imageBanks[];
	public static FrameSet tileBanks[];
	/**
	 * Per-actor-type tables, one slot for each of 37 types, filled through registerTypeData and
	 * all nulled by unloadLevel.
	 */
	public static short typeShortData[][] = new short[37][];
	public static int typeIntData[][] = new int[37][];
	public static int typeTableData[][][] = new int[37][][];
	public static int typeExtraData[][] = new int[37][];
	/**
	 * Images for the intro sequence and the exit screen. releaseResources drops the intro ones
	 * after the intro ends; lastLogo and logo13Image are kept because state 98 draws them.
	 */
	public Image lastLogo;
	public Image logo13Image;
	public Image soundAskImage;
	public Image bgImage;
	public Image[] logoFrames;
	public Image logo51Image;
	public Image logo52Image;
	public Image gameLogo;
	/**
	 * Screen shake: on each call while shaking, updateCamera flips the sign of shakeAmount and
	 * adds it to cameraY. After startShake sets 4 ticks the offsets are -4, +4, -4, +4, -4 over
	 * five calls, then shaking turns false. restoreCheckpoint puts all three back to their
	 * defaults.
	 */
	public static boolean shaking = false;
	public static int shakeTicks = 0;
	public static int shakeAmount = 4;
	// negative key codes are negated before mapping
	public static boolean invertKeys = false;
	/**
	 * Labels of the in-game menu (state 11), in the same order as gameMenuActions: resume,
	 * restart, save, load, options, help, main menu.
	 */
	public String mainMenuItems[] = { "继续游戏", "重新开始", "保存游戏", "载入游戏", "选项", "帮助",
			"主菜单" };
	/**
	 * Labels of the title menu (state 7), parallel to titleMenuActions: new game, continue, more
	 * games, options, about, help, exit.
	 */
	public String newMenuItems[] = { "新游戏", "继续", "更多游戏", "选项", "关于", "帮助",
			"退出" };
	/**
	 * Jingle player for the intro: created and realized by initSound when the player accepts
	 * sound, started by updateSound on the first intro row and closed by releaseResources when the
	 * intro ends.
	 */
	public Player musicPlayer;
	/**
	 * Set by hideNotify on most screens; while true, paint draws only the pause screen and waits
	 * for the fire key.
	 */
	public boolean paused;
	/**
	 * Help screen text; even entries are headings and are drawn in red, odd entries are their
	 * bodies.
	 */
	public String helpTexts[] = {
			"操作说明：",
			"左软键确定，右软键返回/游戏菜单。方向键左/右或4/6键：左右移动，方向键上或2键：向上跳跃，数字键1/3：前/后跳跃，中间键或5键：攻击或投掷.",
			"小提示：", "长按数字键2/1/3：玩家在空中停留的时间会更长，跳跃的高度也会更高。存档功能不能记录玩家实时位置,只能记录当前关卡序号", "小攻略：",
			"尽可能多的携带小猫才能保证顺利过关.所有的道具控制均可由操作说明中提到的按键来完成，尽情体验吧。" };
	private String story[] = {
			"艾伦和阿妮娅是一对兄妹，他们每个周末都会结伴出游，这次也不例外，他们开着车准备去一个度假胜地 ，一路有说有笑很开心。这时阿妮娅突然发现路边有一个大石块，发出淡淡的光芒。出于好奇，兄妹两人 下车去一看究竟。",
			"这是一块神奇的石头，有种诱惑的力量，阿妮娅忍俊不禁碰了一下石块，突然天空出现一道刺眼的光束.",
			"阿妮娅被引力吸走，艾伦随即晕了过去.",
			"过了不知道多久，艾伦醒了过来，发现自己身处一个奇幻的蜡笔世界，所有的生物和植被都像是蜡笔画成 的，但是他无暇顾及太多，决心寻找妹妹逃出这里........", };

	/**
	 * Called once to start the game. It loads the game logo if needed, puts the canvas in the
	 * intro state 99 with loadProgress at 0, and starts one thread that runs run() once; run()
	 * then keeps itself going through Display.callSerially, so later frames run on the UI thread.
	 */
	public final void startLoop() {

		try {
			if (gameLogo == null) {
				gameLogo = Image.createImage("/logo/gameLogo.png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		GameCanvas.loadProgress = 0;
		GameCanvas.screenState = 99;
		new Thread(this).start();
		
	}

	/**
	 * Exit takes two calls. The first only sets exitRequested and returns; the next pass of run()
	 * sees the flag and calls this again, which destroys the MIDlet. Screens that call this from
	 * paint therefore finish their frame first.
	 */
	private static void exitGame() {
		if (!exitRequested) {
			exitRequested = true;
			return;
		} else {
			CMidlet.instance.notifyDestroyed();
		}
	}

	/**
	 * One pass of the frame loop. It repaints when at least 80 ms have passed since the last
	 * repaint or the clock has gone backwards, then queues itself again with callSerially, which
	 * runs it after pending paints; once exitRequested is set it stops requeuing and completes the
	 * exit.
	 */
	public final void run() {
		nowTime = System.currentTimeMillis();
		if (!exitRequested) {
			// repaint at most every 80 ms
			if (nowTime >= lastRepaintTime + 80L || nowTime < lastRepaintTime) {
				// While a level loads (state 9) the stamp is set 75 ms in the past, so the next
				// repaint is due after 5 ms and the loading steps, one per paint, run faster than
				// the normal frame rate.
				if (GameCanvas.screenState == 9) {
					lastRepaintTime = System.currentTimeMillis() + 5L - 80L;
				} else {
					lastRepaintTime = System.currentTimeMillis();
				}
				repaint();
			}
			Display.getDisplay(CMidlet.instance).callSerially(this);
		} else {
			exitGame();
		}
	}

	/**
	 * Uses the whole screen and reads the saved progress at once, so the menu and level fields
	 * hold saved or default values before the first paint.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		loadProgress();
	}

	/**
	 * Order of the bitmap font: a character's position in this string is its glyph index within
	 * one spacing row of fontBank. A character not found maps to glyph 0, the space, which takes
	 * width but is not drawn.
	 */
	static final String GLYPH_CHARS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\ufffd\ufffd\ufffd\ufffd\u00e2\u00e3\u00e4\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00ee\ufffd\ufffd\ufffd\ufffd\u00f4\u00f5\u00f6\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$";
	public static final int upperGlyphBase;
	public static final int lowerGlyphBase;
	public static final int digitGlyphBase;
	public static final int glyphCharCount;

	static {
		digitGlyphBase = GLYPH_CHARS.indexOf('0');
		upperGlyphBase = GLYPH_CHARS.indexOf('A');
		lowerGlyphBase = GLYPH_CHARS.indexOf('a');
		glyphCharCount = GLYPH_CHARS.length();
	}

	/**
	 * Action codes for handleMenuAction, indexed by menuCursor in the in-game menu; entry i runs
	 * when mainMenuItems[i] is shown and confirmed.
	 */
	public static final int gameMenuActions[] = { 19, 21, 90, 91, 12, 15, 16 };
	/**
	 * Action codes for the title menu, in the same order as newMenuItems.
	 */
	public static final int titleMenuActions[] = { 10, 11, 13, 12, 14, 15, 16 };
	static final int menuGroupA[] = { 10, 11, 14, 15, 16 };
	static final int menuGroupB[] = { 10, 12, 13, 14, 15, 16 };
	static final int menuGroupC[] = { 24, 25, 26 };
	/**
	 * The options screen has one item, so updateMenuCursor with this length keeps menuCursor at 0.
	 */
	public static final int soundMenuActions[] = { 18 };
	static final int menuGroupD[] = { 17, 18 };
	/**
	 * Font frames loaded by loadFonts. A glyph code is glyph + fontSpacing * glyphCharCount, so
	 * fontSpacing picks a row of glyphs; any nonzero fontSpacing also adds one pixel between
	 * glyphs.
	 */
	public static FrameSet fontBank;
	public static int fontSpacing;
	/**
	 * Scratch for one line of glyph codes in drawTextLine, so a line may hold at most 50
	 * characters.
	 */
	public static short glyphBuffer[] = new short[50];
	/**
	 * Animation indices resolved on first use, -1 meaning not yet chosen. drawLoadingBar sets
	 * loadingBarIndex to levelCount + 2, and loadSplashAssets raises splashIndex to levelCount.
	 */
	public static int loadingBarIndex = -1;
	public static int splashIndex = -1;
	public static int fireworkIndex = -1;
	static int colorTable[] = { 0, 2893585, 4472090, 6708007, 8944180, 10325052,
			11772228, 13349964, 14271059, 16638816 };
	static int timingTable[] = { 20, 9, 5, 12, 5, 5, 6, 5, 4, 17 };
	/**
	 * Index into hintTexts of the hint shown in play, or -1 for none; while set, play draws the
	 * hint box and drawHud adds the hint icon.
	 */
	public static int hintIndex = -1;
	static int offsetTable[] = { -100, -5, 50, 100, 10, -1 };
	/**
	 * Frames spent in the current screen: paint adds 1 before dispatch and changeState sets 0, so
	 * the first frame of a screen sees 1.
	 */
	public static int stateTicks = 0;
	/**
	 * Progress of the resumable loaders, 0 to 100. loadGlobalData and loadLevelStep each do the
	 * one step matching its band and return the new value; it is set back to 0 before each new
	 * load.
	 */
	public static int loadProgress = 0;
	/**
	 * Current screen, which paint dispatches on. It changes through changeState, apart from
	 * startLoop, which sets the intro state 99 directly.
	 */
	public static int screenState = 1;
	/**
	 * Screen to go back to from help, options and the exit confirmation: the title sets 7, the
	 * in-game menu 11, and loading a save from the title 30.
	 */
	public static int returnState;
	public static String hintText;
	public static int menuCursor;
	public static String hintTexts[];

	/**
	 * Row of introScript drawn by the next intro frame; paint advances it by one after each row's
	 * delay.
	 */
	public static int introStep = 0;
	/**
	 * Intro stage 0 to 4 within state 99; each stage runs in its own paint, so the logo is drawn
	 * before the blocking loads of stage 1.
	 */
	public int introPhase = 0;
	/**
	 * Letterbox state for drawLetterbox: scrollDir -1 grows the bars 2 steps per frame, 1 shrinks
	 * them one step per frame back to 0 and then sets 0, and 0 holds them at their smallest.
	 */
	public static int scrollPos;
	public static int scrollDir;
	public static boolean scrollDone;
	/**
	 * Screen x of the three intro logo columns, each added to 32.
	 */
	public int[] introOffsetsX = { 35, 88, 140 };
	public int[] menuRowOffsets = { 16, 14, 5, 1, -3, -2, 2 };
	int[] unusedOffsets = { 16, 12, 2, -8, -12 };
	/**
	 * Delay in ms used by most introScript rows.
	 */
	public static int defaultDelay = 40;
	public int[] introVariants = { 18, 15, -2, 0 };
	/**
	 * Intro animation, one row per frame. For each of three columns i, entry 2i selects the image
	 * and entry 2i + 1 its y offset; entry 6 is how long paint sleeps on that row. Instance
	 * initializers run in textual order, so menuRowOffsets and introVariants must stay declared
	 * above this table. Worked row 0: images 2, 0 and 1 at x 67, 120 and 172, y 56 + 2 + 100 =
	 * 158, then a 500 ms pause.
	 */
	public int[][] introScript = {
			{ 2, this.menuRowOffsets[6], 0, this.menuRowOffsets[6], 1,
					this.menuRowOffsets[6], 500 },
			{ 2, this.menuRowOffsets[2], 0, this.menuRowOffsets[2], 1,
					this.menuRowOffsets[2], defaultDelay },
			{ 2, this.menuRowOffsets[1], 0, this.menuRowOffsets[1], 1,
					this.menuRowOffsets[1], defaultDelay },
			{ 2, this.menuRowOffsets[0], 0, this.menuRowOffsets[0], 1,
					this.menuRowOffsets[0], defaultDelay, 2 },
			{ -1, introVariants[0], -1, introVariants[0], -1, introVariants[0],
					defaultDelay },
			{ -1, introVariants[0], 5, introVariants[0], -1, introVariants[0],
					defaultDelay },
			{ -1, introVariants[0], 5, introVariants[1], -1, introVariants[0],
					defaultDelay },
			{ -1, introVariants[0], 5, introVariants[2], -1, introVariants[0],
					defaultDelay },
			{ -1, introVariants[0], 5, introVariants[3], -1, introVariants[0],
					defaultDelay },
			{ -1, introVariants[0], 5, introVariants[0], -1, introVariants[0],
					defaultDelay },
			{ -1, introVariants[0], 5, introVariants[1], 5, introVariants[0],
					defaultDelay, 1 },
			{ -1, introVariants[0], 5, introVariants[2], 5, introVariants[1],
					defaultDelay },
			{ 5, introVariants[0], 5, introVariants[3], 5, introVariants[2],
					defaultDelay },
			{ 5, introVariants[1], 5, introVariants[0], 5, introVariants[3],
					defaultDelay },
			{ 5, introVariants[2], 5, introVariants[1], 5, introVariants[0],
					defaultDelay },
			{ 5, introVariants[3], 5, introVariants[2], 5, introVariants[1],
					defaultDelay },
			{ 5, introVariants[0], 5, introVariants[3], 5, introVariants[2],
					defaultDelay },
			{ 5, introVariants[1], 5, introVariants[0], 5, introVariants[3],
					defaultDelay },
			{ 5, introVariants[2], 2, this.menuRowOffsets[0], 5,
					introVariants[0], defaultDelay },
			{ 5, introVariants[3], 2, this.menuRowOffsets[1], 5,
					introVariants[1], defaultDelay },
			{ 5, introVariants[0], 2, this.menuRowOffsets[2], 5,
					introVariants[2], defaultDelay },
			{ 5, introVariants[1], 2, this.menuRowOffsets[3], 5,
					introVariants[3], defaultDelay },
			{ 5, introVariants[2], 2, this.menuRowOffsets[4], 5,
					introVariants[0], defaultDelay },
			{ 5, introVariants[3], 2, this.menuRowOffsets[5], 5,
					introVariants[1], defaultDelay },
			{ 3, this.menuRowOffsets[0], 2, this.menuRowOffsets[6], 5,
					introVariants[2], defaultDelay },
			{ 3, this.menuRowOffsets[1], 2, this.menuRowOffsets[6], 5,
					introVariants[3], defaultDelay },
			{ 3, this.menuRowOffsets[2], 2, this.menuRowOffsets[6], 5,
					introVariants[0], defaultDelay },
			{ 3, this.menuRowOffsets[3], 2, this.menuRowOffsets[6], 5,
					introVariants[1], defaultDelay },
			{ 3, this.menuRowOffsets[4], 2, this.menuRowOffsets[6], 5,
					introVariants[2], defaultDelay },
			{ 3, this.menuRowOffsets[5], 2, this.menuRowOffsets[6], 5,
					introVariants[3], defaultDelay },
			{ 4, this.menuRowOffsets[0], 2, this.menuRowOffsets[6], 3,
					this.menuRowOffsets[6], defaultDelay },
			{ 4, this.menuRowOffsets[1], 2, this.menuRowOffsets[6], 3,
					this.menuRowOffsets[6], defaultDelay },
			{ 4, this.menuRowOffsets[2], 2, this.menuRowOffsets[6], 3,
					this.menuRowOffsets[6], defaultDelay },
			{ 4, this.menuRowOffsets[6], 2, this.menuRowOffsets[6], 3,
					this.menuRowOffsets[6], 1000 } };
	/**
	 * Vertical offset applied with Graphics.translate around map and sprite drawing;
	 * restoreCheckpoint sets it to 0.
	 */
	public static int scrollOffsetY;

	/**
	 * Stores the tables for one actor type; type must be in 0 to 36. unloadLevel clears all 37
	 * slots, so the tables last only until the level is unloaded.
	 */
	public static void registerTypeData(int type, short[] shorts, int[] ints,
			int[][] tables, int[] extras) {
		typeShortData[type] = shorts;
		typeIntData[type] = ints;
		typeTableData[type] = tables;
		typeExtraData[type] = extras;
	}

	/**
	 * Draws the HUD with animation set readDataValue(8, 1): one frame-3 icon per energy point, 12
	 * px apart along the top, and the kitten count as two digit frames (5 plus the digit) at x 0
	 * and 7, y 27; 37 kittens gives frames 8 and 12. drawFlags 4369 sets all four region bits 1,
	 * 16, 256 and 4096 and takes the short path; otherwise each set bit loads a SpriteLayer clip
	 * rectangle before the common drawing. drawFlags is cleared on both exits.
	 */
	private static void drawHud() {
		SpriteLayer hud = animations[readDataValue(8, 1)];
		int i;
		if (drawFlags == 4369) {
			for (i = 0; i < Actor.player.energy; i++) {
				hud.drawLayer(0, 3, i * 12, 0, false);
			}
			hud.drawLayer(0, 5 + Actor.kittens / 10, 0, 27, false);
			hud.drawLayer(0, 5 + Actor.kittens % 10, 7, 27, false);
			drawFlags = 0;
			return;
		}
		if ((drawFlags & 1) != 0 && Actor.player != null) {
			SpriteLayer.clipDirty = true;
			SpriteLayer.clipLeft = 0;
			SpriteLayer.clipTop = 0;
			SpriteLayer.clipRight = 28;
			SpriteLayer.clipBottom = 28;
			hud.drawLayer(0, 2, 96, 0, false);
		}
		if ((drawFlags & 16) != 0) {
			SpriteLayer.clipDirty = true;
			SpriteLayer.clipLeft = 44;
			SpriteLayer.clipTop = 0;
			SpriteLayer.clipRight = 57;
			SpriteLayer.clipBottom = 33;
		}
		if ((drawFlags & 256) != 0) {
			SpriteLayer.clipDirty = true;
			SpriteLayer.clipLeft = 0;
			SpriteLayer.clipTop = 0;
			SpriteLayer.clipRight = 118;
			SpriteLayer.clipBottom = 18;
			for (i = 0; i < Actor.player.energy; i++) {
				hud.drawLayer(0, 3, i * 12, 0, false);
			}
		}
		if ((drawFlags & 4096) != 0) {
			SpriteLayer.clipDirty = true;
			SpriteLayer.clipLeft = 0;
			SpriteLayer.clipTop = 27;
			SpriteLayer.clipRight = screenWidth;
			SpriteLayer.clipBottom = 20;
			hud.drawLayer(0, 5 + Actor.kittens / 10, 0, 27, false);
			hud.drawLayer(0, 5 + Actor.kittens % 10, 7, 27, false);
		}
		hud.drawLayer(0, 5 + Actor.kittens / 10, 0, 27, false);
		hud.drawLayer(0, 5 + Actor.kittens % 10, 7, 27, false);
		for (i = 0; i < Actor.player.energy; i++) {
			hud.drawLayer(0, 3, i * 12, 0, false);
		}
		// The hint icon, frame 15, sits 6 px above the top, at x 38 when the player's typeId is 0
		// and at x 28 otherwise.
		if (hintIndex != -1) {
			hud.drawLayer(0, 15, Actor.player.typeId == 0 ? 38 : 28, -6, false);
		}
		drawFlags = 0;
	}

	/**
	 * Called when the canvas leaves the screen. Some screens do not set paused: splash 0, loading
	 * 9, play 10 (showNotify sends it to the in-game menu instead), menu 11, restart 12, the title
	 * image load 26, the frozen scene 28 and the intro 99. Music stops in every case.
	 */
	public final void hideNotify() {
		if (GameCanvas.screenState != 0 && GameCanvas.screenState != 9
				&& GameCanvas.screenState != 10
				&& GameCanvas.screenState != 11
				&& GameCanvas.screenState != 12 
				&& GameCanvas.screenState != 26
				&& GameCanvas.screenState != 28
				&& GameCanvas.screenState != 99) {
			paused = true;
		}
		// In the in-game menu hideTime holds the menu's entry stamp, which covers the hidden time.
		if (GameCanvas.screenState != 11) {
			GameCanvas.hideTime = System.currentTimeMillis();
		}
		BackgroundMusic.stopMusic();
	}

	/**
	 * Called when the canvas returns. It requests a full HUD redraw, moves play (10) to the
	 * in-game menu, restarts music unless in the menu, paused or in the intro, clears all input so
	 * keys held while hidden are not read as presses, and runs the garbage collector.
	 */
	public final void showNotify() {
		drawFlags = 4369;
		// Adds the time spent hidden to sessionStart, so elapsed play time excludes it; the
		// in-game menu adds it when it is left.
		if (screenState != 11) {
			sessionStart += System.currentTimeMillis() - hideTime;
		}
		if (screenState != 10) {
			if (screenState == 11) {
				menuCursor = 0;
			}
		} else {
			// changeState(11) stamps hideTime, so the time spent in the menu is added back to
			// sessionStart when the menu is left.
			changeState(11);
		}
		if (screenState != 11 && !paused && screenState != 99) {
			BackgroundMusic.startMusic();
		}
		resetInput();
		System.gc();

	}

	public static boolean painting;

	/**
	 * Draws a 30 px white band at the top with a gray frame and darkened inner corner pixels, then
	 * centres up to two lines of text at x 120, y 15, with at most 32 characters per line in font
	 * palette 1. Play uses it for the level hint and for hintText.
	 */
	private static void drawHintBox(String text) {
		screenGraphics.setClip(0, 0, screenWidth, 30);
		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.fillRect(0, 0, screenWidth, 30);
		screenGraphics.setColor(0x464646);
		screenGraphics.drawRect(0, 0, 239, 29);
		screenGraphics.drawLine(1, 1, 1, 1);
		screenGraphics.drawLine(238, 1, 238, 1);
		screenGraphics.drawLine(1, 28, 1, 28);
		screenGraphics.drawLine(238, 28, 238, 28);
		drawWrappedText(text, 0, 120, 15, 1, 2, 32, false, 1, 1);
	}

	/**
	 * Draws text over at most line lines, 13 px apart. With stopAtBar each line ends at the next
	 * '|', which is dropped; otherwise a line takes up to maxBytes characters and is cut after the
	 * last space inside them, the space staying on the earlier line. Lines with y of 0 or less are
	 * skipped but still count. Returns whether y was negative when it stopped; running past the
	 * bottom returns false.
	 */
	private static boolean drawWrappedText(String sourceText, int startIndex,
			int x, int y, int align, int line, int maxBytes,
			boolean stopAtBar, int spacing, int palette) {
		fontSpacing = spacing;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		fontBank.selectPalette(palette);

		int start = startIndex;
		int sourceLength = sourceText.length();
		while (line > 0) {
			int i = start;
			if (stopAtBar) {
				while (i < sourceLength && sourceText.charAt(i) != '|') {
					i++;
				}
			} else {
				// Worked: in play the HUD draws "#" with maxBytes 23; 0 + 23 passes the length 1,
				// so i becomes 1, the line is drawn, and the method returns false since y is
				// positive.
				i += maxBytes;
				if (i < sourceLength) {
					while (i > start && sourceText.charAt(i) != ' ') {
						i--;
					}
					if (i > start) {
						i++;
					}
				} else {
					i = sourceLength;
				}
			}

			if (y > screenHeight) {
				return false;
			}
			if (y > 0) {
				drawTextLine(sourceText, start, i, x, y, align);
			}

			if (i == sourceLength) {
				return y < 0;
			}
			y += 13;
			start = stopAtBar ? (i + 1) : i;
			line--;
		}
		if (y < 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws characters start to end - 1 on one line. The first pass turns each character into a
	 * glyph code in glyphBuffer and sums the glyph widths from fontBank.rawData, plus one pixel
	 * per glyph when fontSpacing is nonzero; the second pass draws and advances. Align 8 puts the
	 * right end at x, align 1 centres on x, any other value starts at x. Worked: widths 6 and 3
	 * with spacing 1 sum to 11, so centred at 120 the line starts at 115.
	 */
	private static void drawTextLine(String text, int start, int end, int x,
			int y, int align) {
		int drawX = x;
		int lineWidth = 0;
		for (int i = start; i < end; i++) {
			char ch = text.charAt(i);
			int glyph;
			if (ch >= 'a' && ch <= 'z') {
				glyph = ch - 'a' + lowerGlyphBase;
			} else if (ch >= 'A' && ch <= 'Z') {
				glyph = ch - 'A' + upperGlyphBase;
			} else if (ch >= '0' && ch <= '9') {
				glyph = ch - '0' + digitGlyphBase;
			} else {
				glyph = GLYPH_CHARS.indexOf(ch);
			}
			if (glyph < 0) {
				glyph = 0;
			}
			glyphBuffer[i - start] = (short) (glyph + fontSpacing * glyphCharCount);
			if (glyph >= 0 && align != 4) {
				// rawData holds a width and a height per glyph; align 4 skips measuring because
				// its x is used as given.
				lineWidth += fontBank.rawData[(glyph + fontSpacing * glyphCharCount) * 2];
				if (fontSpacing > 0) {
					lineWidth++;
				}
			}
		}
		if (align == 8) {
			drawX = x - lineWidth;
		} else if (align == 1) {
			drawX = x - lineWidth / 2;
		}
		for (int i = start; i < end; i++) {
			short code = glyphBuffer[i - start];
			// Glyph 0 of each row takes its width but is not drawn, which leaves spaces and
			// unknown characters blank.
			if (code % glyphCharCount != 0) {
				fontBank.drawFrame(screenGraphics, code, drawX, y, 0, 36);
			}
			if (code >= 0) {
				drawX += fontBank.rawData[code << 1];
				if (fontSpacing > 0) {
					drawX++;
				}
			}
		}
	}

	/**
	 * Draws each string centred on the screen, one smallFont line height apart starting at y; null
	 * draws nothing.
	 */
	private static void drawLines(Graphics g, String[] lines, int y) {
		g.setFont(smallFont);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], screenWidth / 2, y + i * smallFont.getHeight(),
						Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Splits s into lines no wider than width by character widths, breaking before the character
	 * that would overflow, with no regard for word boundaries. The first pass counts lines and the
	 * second records where each starts, the first start staying 0. Worked: with 10 px characters
	 * and width 25 the third character makes 30, so lines hold two characters each. Null or empty
	 * input gives an empty array.
	 */
	private static String[] wrapText(String s, int width, Font font) {
		if (s == null || s.equals("")) {
			return new String[0];
		}
		int splitWidth = width;
		int lines = 1;

		String[] retStr = null;
		int tempWidth = 0;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			tempWidth += font.charWidth(s.charAt(i));
			if (tempWidth > splitWidth) {
				lines++;
				tempWidth = font.charWidth(s.charAt(i));
			}
		}

		if (lines == 1) {
			retStr = new String[1];
			retStr[0] = s;
			return retStr;
		}
		retStr = new String[lines];
		int[] startStrIndices = new int[lines];
		int currStr = 0;
		tempWidth = 0;
		for (int i = 0; i < len; i++) {
			tempWidth += font.charWidth(s.charAt(i));
			if (tempWidth > splitWidth) {
				currStr++;
				startStrIndices[currStr] = i;
				tempWidth = font.charWidth(s.charAt(i));
			}
		}
		for (int i = 0; i < lines - 1; i++) {
			retStr[i] = s.substring(startStrIndices[i], startStrIndices[i + 1]);
		}
		retStr[lines - 1] = s.substring(startStrIndices[lines - 1]);
		return retStr;
	}

	/**
	 * Drops the intro-only images and closes the jingle player once the intro is over; lastLogo
	 * and logo13Image stay for the exit screen.
	 */
	private void releaseResources() {
		gameLogo = null;
		soundAskImage = null;
		bgImage = null;
		logoFrames = null;
		logo51Image = null;
		logo52Image = null;
		if (musicPlayer != null) {
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/**
	 * Creates the jingle player from an MP3 resource and realizes it; volume is set to 100 when
	 * the device offers a VolumeControl. Any failure is printed; if createPlayer itself fails,
	 * musicPlayer stays null and updateSound skips starting it.
	 */
	private void initSound() {
		try {
			musicPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/logo/sound1.mp3"),
					"audio/mpeg");
			musicPlayer.realize();
			VolumeControl vc = (VolumeControl) musicPlayer
					.getControl("VolumeControl");
			if (vc == null) {
				return;
			}
			vc.setLevel(100);
		} catch (Exception e) {
			System.out.println("initsound: " + e);
			
		}
	}

	/**
	 * Starts the jingle when sound is on and a player exists; with sound off it closes the player.
	 * Exceptions are printed and not rethrown, so the intro goes on either way.
	 */
	private void updateSound() {
		try {
			if(soundEnabled){
				if(musicPlayer != null){
					musicPlayer.start();
				}
				
			}
			else{
				musicPlayer.close();
				musicPlayer = null;
			}
			
			
		} catch (Exception e) {
			System.out.println("sound error: " + e.toString());
		}
	}

	/**
	 * Draws one intro frame: a black screen, the background at (32, 56), then up to three logo
	 * images from the current introScript row. Selector -1 leaves a column empty; 3 and 4 move the
	 * image to the first or third column; 5 picks logo51Image, logoFrames[5] or logo52Image by
	 * matching the y entry against introVariants 0, 1 and 2 and draws it near y 129, 156 or 128;
	 * any other selector draws logoFrames[selector] centred at y 156 plus the offset.
	 */
	private void drawIntroScene(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(bgImage, 32, 56, 0);
		for (int i = 0; i < 3; i++) {
			if (introScript[introStep][i * 2] != -1) {
				int xOffset = introOffsetsX[i];
				if (introScript[introStep][i * 2] == 3) {
					xOffset = introOffsetsX[0];
				} else if (introScript[introStep][i * 2] == 4) {
					xOffset = introOffsetsX[2];
				}
				if (introScript[introStep][i * 2] == 5) {
					// nudgeX shifts the middle and right columns one pixel left for the two
					// special images.
					int nudgeX[] = new int[3];
					nudgeX[1] = -1;
					nudgeX[2] = -1;
					if (introScript[introStep][i * 2 + 1] == introVariants[0]) {
						g.drawImage(logo51Image, 32 + xOffset
								+ nudgeX[i], 129, Graphics.TOP
								| Graphics.HCENTER);
					} else if (introScript[introStep][i * 2 + 1] == introVariants[1]) {
						g.drawImage(logoFrames[introScript[introStep][i * 2]],
								32 + xOffset, 156, Graphics.HCENTER
										| Graphics.VCENTER);
					} else if (introScript[introStep][i * 2 + 1] == introVariants[2]) {
						g.drawImage(logo52Image, 32 + xOffset + nudgeX[i],
								128, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					g.drawImage(logoFrames[introScript[introStep][i * 2]], 32
							+ xOffset, 56 + introScript[introStep][i * 2 + 1]
							+ 100, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	/**
	 * Loads the intro and exit images in turn; an exception stops at the failing image, so it and
	 * every later image are not loaded, and is only printed.
	 */
	private void loadLogoImages() {
		try {
			lastLogo = Image.createImage("/logo/last.png");
			logo13Image = Image.createImage("/logo/logo13.png");
			soundAskImage = Image.createImage("/logo/soundAsk.png");
			bgImage = Image.createImage("/logo/bg.png");
			logoFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
			}
			logo51Image = Image.createImage("/logo/logo51.png");
			logo52Image = Image.createImage("/logo/logo52.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

	/**
	 * Draws one frame and runs that screen's logic. Input is sampled once at the top, the pause
	 * screen takes over while paused, and otherwise the switch on screenState draws and handles
	 * keys. A screen moves on by calling changeState, and the next paint dispatches on the new
	 * state. Exceptions from a screen are logged and the frame ends.
	 */
	public final void paint(Graphics g) {
		// Skips a paint that starts while another is running. The catch below logs exceptions and
		// goes on, so the flag is still cleared.
		if(painting){
			return;
		}
		painting = true;

		screenGraphics = g;

		// Incremented before the switch so the first frame of a new screen sees 1; states 0 and 9
		// do their one-time drawing on that frame.
		stateTicks += 1;

		// Takes one queued key snapshot per frame, so isPressed is true on exactly one frame for
		// each press.
		updateKeyState();
		// Captured before any screen code runs, because updateGame calls resetInput during
		// cutscenes, which would clear pressedKeys before the play screen checks them.
		boolean softRightPressed = isPressed(KEY_SOFT_RIGHT);
		boolean firePressed = isPressed(KEY_FIRE);

		if (paused) {
			// exitOnPause is set by the "more games" action; when the canvas is hidden after that
			// action, hideNotify sets paused and this paint destroys the MIDlet.
			if (exitOnPause) {
				CMidlet.instance.notifyDestroyed();
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(smallFont);
			g.setColor(0xFFFFFF);
			g
					.drawString("游戏已暂停", screenWidth / 2, screenHeight / 2
							- smallFont.getHeight() * 2, Graphics.TOP
							| Graphics.HCENTER);
			g.drawString("按5或中间键继续", screenWidth / 2, screenHeight / 2 - smallFont.getHeight(),
					Graphics.TOP | Graphics.HCENTER);
			// 16512 is KEY_FIRE plus bit 7; mapKeyCode never produces bit 7, so only a fire key (5
			// or the centre key) resumes.
			if (isPressed(16512)) {
				releaseKey(16512);
				paused = false;
				// Music restarts on resume unless returnState is 11.
				if (returnState != 11) {
					BackgroundMusic.startMusic();
				}
			}

		} else

		try {
			switch (screenState) {
			case 99: {
				// Intro stages, one per paint: 0 shows the logo, 1 loads the intro images and all
				// global data within this single paint, 2 builds the actor pool, the back buffer
				// and the font, 3 asks whether to play sound, and 4 plays introScript.
				switch (introPhase) {
				case 0:
					g.setColor(0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(gameLogo, screenWidth / 2, 140,
							Graphics.HCENTER | Graphics.VCENTER);
					introPhase++;
					break;
				case 1:
					loadLogoImages();
					// Runs every loadGlobalData step to completion here, blocking this paint until
					// global data is ready.
					while (loadProgress < 100) {
						loadProgress = loadGlobalData();
					}
					introPhase++;
					break;
				case 2:
					// initActors must run before anything that resets or spawns actors, since
					// resetActorLists and spawnActor index its arrays.
					initActors();
					createBuffer();
					loadFonts();
					introPhase++;
					break;
				case 3:
					g.setColor(0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(gameLogo, screenWidth / 2, 120,
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(soundAskImage, screenWidth / 2, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
					// The left soft key accepts sound and creates the jingle player; the right
					// soft key turns sound and music off. Either key moves on to the script stage.
					if (isPressed(KEY_SOFT_LEFT)) {
						initSound();
						soundEnabled = true;
						musicEnabled = true;
						introPhase++;
						releaseKey(KEY_SOFT_LEFT);
					} else if (isPressed(KEY_SOFT_RIGHT)) {
						soundEnabled = false;
						musicEnabled = false;
						introPhase++;
						releaseKey(KEY_SOFT_RIGHT);
					}
					break;
				// Each paint draws the current row, sleeps for its delay inside paint, then moves
				// to the next row. After the last row page 0 is set to 200, state 26 is entered to
				// load the title image, and the intro images are released.
				case 4:
					drawIntroScene(g);
					if (introStep == 0) {
						updateSound();
					}
					try {
						Thread.sleep(introScript[introStep][6]);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					introStep++;
					if (introStep >= introScript.length) {
						loadProgress = 0;
						refreshImageBanks(200);
						GameCanvas.changeState(26);
						releaseResources();
					}
					break;
				}
				break;
			}
			// About screen: eight centred lines, the first at y 48 and each later one a smallFont
			// height lower; the right soft key returns to the title.
			case 6: {
				fillScreenBand(g, 0x000000, 0, screenHeight);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setFont(smallFont);
				int starty = 48 - smallFont.getHeight();
				int h = smallFont.getHeight();
				g.drawString("游戏名称:冒奇险怪岛", screenWidth / 2, starty += h,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("发行商:远帆互动", screenWidth / 2, starty += h, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("提供商:青石工作室", screenWidth / 2, starty += h, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("客服电话:000-00000000", screenWidth / 2, starty += h,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("客服信箱:", screenWidth / 2, starty += h, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("support@publisher.example", screenWidth / 2, starty += h,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("公司网站:", screenWidth / 2, starty += h, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("wap.publisher.example:", screenWidth / 2, starty += h, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				if (isPressed(KEY_SOFT_RIGHT)) {
					GameCanvas.changeState(7);
					releaseKey(KEY_SOFT_RIGHT);
				}
				break;
			}

			// Play screen. Each frame runs one simulation tick with updateGame, draws the map and
			// actors with the vertical offset, then the hint box, the HUD, the letterbox during
			// cutscenes and any hintText, and finally handles the soft keys and the end-of-level
			// countdown.
			case 10: {
				BackgroundMusic.startMusic();
				// Sampled before updateGame, so the key handling below follows the section state
				// at the start of the frame even if updateGame starts or ends a section.
				boolean isSectionActive = currentSection >= 0;
				updateGame();

				g.translate(0, scrollOffsetY);
				// In snapshot mode the scene is drawn only offscreen, and rows 20 to 299 are
				// copied into snapshotPixels; 240 x 280 = 67200, the size loadLevelStep gives that
				// array.
				if (useSnapshot) {
					drawSprites(snapshotGraphics);
					snapshot.getRGB(snapshotPixels, 0, screenWidth, 0, 20, screenWidth, 280);
				} else {
					drawSprites(g);
				}
				if (hintIndex != -1) {
					drawHintBox(hintTexts[hintIndex]);
				}

				// While the end-of-level sequence runs, fireworks play when animation set
				// readDataValue(50, 1) exists; if it does not, gameOverTimer jumps to 1000, so the
				// check below passes at once and the level-clear screen follows without fireworks.
				if (gameOverPending) {
					if (animations[readDataValue(50, 1)] != null) {
						updateFireworkView();
					} else {
						gameOverTimer = 1000;
					}
				}
				g.translate(0, -scrollOffsetY);
				// Overlay of one box per Actor.byteBuffer entry, 18 px apart from x 12, marked
				// with frame 49 for 1 and frame 50 for -1.
				if (Actor.debugMode) {
					for (int i = 0; i < Actor.byteBuffer.length; i++) {
						int j = 12 + i * 18;
						animations[readDataValue(38, 1)].drawLayer(0, 48, j, 46,
								false);
						if (Actor.byteBuffer[i] == -1) {
							animations[readDataValue(38, 1)].drawLayer(0, 50,
									j, 46, false);
						} else if (Actor.byteBuffer[i] == 1) {
							animations[readDataValue(38, 1)].drawLayer(0, 49,
									j, 46, false);
						}
					}
					System.out.println("aaaaaaaaaaaaaaaaaaaaaa");
				}
				// A pending full HUD redraw waits until hintText has been cleared.
				if (resetPending && hintText == null) {
					resetPending = false;
					drawFlags = 4369;
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				if (!cutsceneActive) {
					drawHud();
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				// Draws "#" right-aligned at x 237, 3 px above the bottom edge, in spacing row 0.
				drawWrappedText("#", 0, 237, screenHeight - 3, 8, 1, 23, false, 0, 0);
				if (cutsceneActive) {
					drawLetterbox();
				}
				if (hintText != null) {
					drawHintBox(hintText);
				}
				// When the focus actor's var 15 is 0 the running section may be skipped: the right
				// soft key or fire runs updateGame until the section ends, all within this paint.
				if (focusActor != null && focusActor.readVar(15) == 0
						&& isSectionActive) {
					g.setColor(0xFFFFFF);
					g.drawString("", screenWidth, screenHeight, Graphics.BOTTOM
							| Graphics.RIGHT);
					if (softRightPressed || firePressed) {
						runSectionUntilEnd();
					}
				}
				// The in-game menu opens only when no section was running, and changeState refuses
				// state 11 during the end-of-level sequence. Once that sequence has counted past
				// 50 frames the level is unloaded and the level-clear screen 19 follows; outside
				// the sequence the counter is held at 0.
				if (softRightPressed && !isSectionActive) {
					GameCanvas.changeState(11);
					releaseKey(KEY_SOFT_RIGHT);
				} else if (gameOverPending) {
					if (++gameOverTimer > 50) {
						unloadLevel();
						gameOverPending = false;
						GameCanvas.changeState(19);
					}
				} else {
					gameOverTimer = 0;
				}
				break;
			}
			// Title screen. The first frame shows only the title image; later frames draw the
			// current item of newMenuItems in a bar 60 px above the bottom with bouncing arrows,
			// move the cursor and run the chosen action. returnState is set to 7 every frame so
			// help and options come back here.
			case 7: {
				BackgroundMusic.startMusic();
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(GameCanvas.splashImages[0], screenWidth / 2, 10,
						Graphics.TOP | Graphics.HCENTER);

				if (splashState == 0) {
					splashState = 1;

				} else {

					cutsceneActive = false;

					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, screenHeight - 60, screenWidth, smallFont.getHeight() + 8);

					// The "more games" item is drawn in red.
					if (menuCursor == 2) {
						g.setColor(0xFF0000);
					} else {
						g.setColor(0xFFFFFF);
					}

					g.setFont(smallFont);
					int strWidth = smallFont
							.stringWidth(this.newMenuItems[menuCursor]);
					g.drawString(this.newMenuItems[menuCursor], screenWidth / 2 - strWidth / 2,
							screenHeight - 60 + 4, 0);

					// Arrow bounce: each offset goes 0, 2, 4, 6 and back to 0, since a value above
					// 5 resets; the left arrow moves left and the right arrow right by that much.
					// Anchors 24 and 20 are Graphics.TOP with RIGHT and with LEFT.
					int leftOffset = leftArrowOffset;
					int rightOffset = rightArrowOffset;

					int leftX = screenWidth / 2 - strWidth / 2 - 6;
					if (leftOffset > 5) {
						leftOffset = 0;
					} else {
						leftOffset += 2;
					}
					// 264 is screenHeight - 60 + 4, the same top as the label.
					g.drawString("<<", leftX - leftOffset, 264, 24);
					leftArrowOffset = leftOffset;
					int rightX = screenWidth / 2 + strWidth / 2 + 6;
					if (rightOffset > 5) {
						rightOffset = 0;
					} else {
						rightOffset += 2;
					}

					g.drawString(">>", rightX + rightOffset, 264, 20);
					rightArrowOffset = rightOffset;

					// The cursor moves first, so a move and a confirm in the same frame act on the
					// newly selected item.
					updateMenuCursor(titleMenuActions.length);
					handleMenuAction(titleMenuActions[menuCursor]);

					returnState = 7;
				}

				break;
			}
			// Free camera state: holding a direction moves the player and the view together, the
			// speed growing with stateTicks up to 64 px per frame; the player moves in 8.8 fixed
			// point, hence the shift by 8. Releasing all directions resets the speed, and a fresh
			// press of 9 holds everything still for that frame. Actors are then spawned or removed
			// for the new view much as updateGame does, and the scene and HUD are drawn.
			case -1: {
				if (stateTicks > 32) {
					stateTicks = 32;
				}
				// Worked: after 10 frames of holding the speed is 20 px, so posX changes by 20 <<
				// 8 = 5120.
				int cameraPanSpeed = stateTicks * 2;
				if (!isPressed(KEY_NUM9)) {
					if (isHeld(KEY_LEFT)) {
						Actor.player.posX -= cameraPanSpeed << 8;
						viewCenterX -= cameraPanSpeed;
					} else if (isHeld(KEY_RIGHT)) {
						Actor.player.posX += cameraPanSpeed << 8;
						viewCenterX += cameraPanSpeed;
					} else if (isHeld(KEY_UP)) {
						Actor.player.posY -= cameraPanSpeed << 8;
						viewCenterY -= cameraPanSpeed;
					} else if (isHeld(KEY_DOWN)) {
						Actor.player.posY += cameraPanSpeed << 8;
						viewCenterY += cameraPanSpeed;
					} else {
						stateTicks = 0;
					}
				}
				updateCamera(false);
				long tileMask = buildViewTileMask(viewRect);
				// A sprite gets an actor when its cells meet the view and its bounds overlap it,
				// or when it has flag 4; otherwise a live actor is removed from the pool and
				// reset.
				for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
					boolean needSpawn = (spriteMasks[spriteIndex] & tileMask) != 0
							&& rectsOverlap(viewRect,
									readSpriteBounds(spriteIndex,
											Actor.bufferShorts));
					if (needSpawn || hasSpriteFlags(spriteIndex, 4)) {
						short actorSlot = spriteSlots[spriteIndex];
						if (actorSlot < 0) {
							spawnActor(spriteIndex, false);
						}
					} else {
						short actorSlot = spriteSlots[spriteIndex];
						if (actorSlot >= 0) {
							Actor actorToRemove = removeActor(actorSlot);
							if (actorToRemove != null) {
								actorToRemove.reset();
							}
						}
					}
				}
				updateDirtyRegion(cameraX, cameraY);
				g.translate(0, scrollOffsetY);
				drawSprites(g);
				g.translate(0, -scrollOffsetY);
				drawHud();
				break;
			}
			// Retry prompt for states 24 and 29. Yes restores the last checkpoint, except in state
			// 29 with lives left, where only the player is moved back to Actor.safeX and safeY; No
			// unloads the level and returns to the title. Leaving state 24 also clears page 0 in
			// changeState.
			case 24: 
			case 29: {
				fillScreenBand(g, 0, 0, screenHeight);
				boolean noLivesLeft = Actor.lives <= 0;
				g.setColor(0xFFFFFF);
				g.drawString("是否重新开始？", screenWidth / 2, screenHeight / 2,
						Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM
						| Graphics.RIGHT);

				if (isPressed(KEY_SOFT_LEFT)) {

					// With no lives left the level is reset from its initial data before restoring
					// the checkpoint.
					if (noLivesLeft) {
						System.out.println("1111111111111111111");
						loadInitialLevel();
					}

					// State 24, or no lives left, gets a full checkpoint restore, and resetInput
					// clears all key state before play resumes.
					if (noLivesLeft || screenState != 29) {
						
						System.out.println("3333333333333333");
						restoreCheckpoint();
						resetInput();
					} else {
						System.out.println("2222222222222222");
						Actor.player.posX = Actor.safeX;
						Actor.player.posY = Actor.safeY;
					}
					clearDrawFlags();
					GameCanvas.changeState(10);
					releaseKey(KEY_SOFT_LEFT);
				} else if (isPressed(KEY_SOFT_RIGHT)) {
					unloadLevel();
					refreshImageBanks(200);
					GameCanvas.changeState(7);
					releaseKey(KEY_SOFT_RIGHT);
				}
				break;
			}
			// Help screen: the texts are wrapped to screenWidth - 44 and drawn in a clip from y
			// 45, 220 px high, starting at helpScroll. Holding down or up scrolls 5 px per frame
			// between 0 and -(totalHeight - 45); with 300 px of text the lowest value is -255. The
			// right soft key returns to returnState and resets the scroll.
			case 22: {
				fillScreenBand(g, 0, 0, screenHeight);
				g.setColor(0xFFFFFF);
				g.drawString("帮助", screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
				int starty = 45 + 2 + helpScroll;
				g.setClip(21, 45, screenWidth - 20, 220);
				for (int i = 0; i < helpTexts.length; i++) {
					g.setColor(0xFFFFFF);
					if (i % 2 == 0) {
						g.setColor(0xFF0000);
					}
					drawLines(g, wrapText(helpTexts[i], screenWidth - 44, smallFont),
							starty);
					starty += wrapText(helpTexts[i], screenWidth - 44, smallFont).length
							* smallFont.getHeight();
				}
				int totalHeight = 0;
				for (int i = 0; i < helpTexts.length; i++) {
					totalHeight += wrapText(helpTexts[i], screenWidth - 44, smallFont).length
							* smallFont.getHeight();
				}

				if (totalHeight > 45) {
					if (isHeld(KEY_DOWN)) {
						helpScroll -= 5;
						if (helpScroll < -(totalHeight - 45)) {
							helpScroll = -(totalHeight - 45);
						}
					}
					if (isHeld(KEY_UP)) {
						helpScroll += 5;
						if (helpScroll >= 0) {
							helpScroll = 0;
						}
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				if (isPressed(KEY_SOFT_RIGHT)) {
					GameCanvas.changeState(returnState);
					helpScroll = 0;
					releaseKey(KEY_SOFT_RIGHT);
				}
				break;
			}
			// Level loading: the first frame draws intro frame group 4 into the back buffer; then
			// each paint runs one loadLevelStep and draws the loading bar. At 100 the loading
			// bar's set and bank are dropped, page 3 is cleared, the level is reset to its initial
			// data, the checkpoint restored and play starts.
			case 9: {
				if (GameCanvas.stateTicks == 1) {
					// screenGraphics is pointed at backGraphics for this call and restored right
					// after.
					Graphics tempG = screenGraphics;
					GameCanvas.screenGraphics = backGraphics;
					drawIntroFrame(4, 0);
					screenGraphics = tempG;
				}
				int loadingPercent = loadLevelStep(levelIndex);
				if (loadingPercent >= 100) {
					// The loading bar lives at index levelCount + 2, above the range unloadLevel
					// clears, so it survives the unloadLevel calls made during loading and is
					// dropped here.
					animations[loadingBarIndex] = null;
					imageBanks[loadingBarIndex] = null;
					FrameSet.clearPage(3, true);
					loadProgress = 0;
					loadInitialLevel();
					restoreCheckpoint();
					clearDrawFlags();
					resetInput();
					GameCanvas.changeState(10);
				} else {
					fillScreenBand(g, 0, 0, screenHeight);
					drawLoadingBar(loadProgress);
				}
				break;
			}
			// Frozen scene with the letterbox: the right soft key unloads the level and goes to
			// the title, the left soft key opens the in-game menu.
			case 28: {
				g.translate(0, scrollOffsetY);
				drawSprites(g);
				g.translate(0, -scrollOffsetY);
				drawHud();
				drawLetterbox();

				if (isPressed(KEY_SOFT_RIGHT)) {
					unloadLevel();
					refreshImageBanks(200);
					GameCanvas.changeState(7);
					releaseKey(KEY_SOFT_RIGHT);
				} else if (isPressed(KEY_SOFT_LEFT)) {
					GameCanvas.changeState(11);
					releaseKey(KEY_SOFT_LEFT);
				}
				break;
			}
			// Level clear: fireworks on black and a confirm key. The last stage leads to the end
			// screen 32, any other to loading 9. advanceLevel runs after changeState(9), so its
			// lastLevel overwrites the one changeState recorded, and state 9 then loads the
			// incremented levelIndex.
			case 19: {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				updateFireworkView();
				boolean isLastLevel = levelIndex == GameCanvas.stageCount - 1;

				g.setColor(0xFFFFFF);
				g.drawString("恭喜过关", screenWidth / 2, screenHeight / 2, Graphics.TOP
						| Graphics.HCENTER);

				g.drawString("确定", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

				if (isPressed(KEY_SOFT_LEFT | KEY_FIRE)) {
					if (isLastLevel) {
						GameCanvas.changeState(32);
					} else {
						GameCanvas.changeState(9);
					}
					advanceLevel();
					releaseKey(KEY_SOFT_LEFT | KEY_FIRE);
				}
				break;
			}
			// Splash sequence: finishes global loading, then shows two images for 20 frames each,
			// drawing each into the back buffer once on its first frame and copying the buffer
			// every frame, then asks whether to turn on music. Either answer resets loadProgress,
			// goes to the title image load 26 and sets page 0 to 200.
			case 0: {
				fillScreenBand(g, 0, 0, screenHeight);
				while (GameCanvas.loadProgress < 100) {
					loadProgress = loadGlobalData();
				}
				if (stateTicks < 20) {
					if (stateTicks == 1) {
						Image hiIcon = Image.createImage("/splash/hiyou.png");
						fillScreenBand(backGraphics, 0xffffff, 0, screenHeight);
						backGraphics.drawImage(hiIcon, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(backBuffer, 0, 0, 20);

				} else if (stateTicks < 40) {
					if (stateTicks == 20 + 1) {
						Image hiIcon = Image.createImage("/logo.png");
						fillScreenBand(backGraphics, 0xffffff, 0, screenHeight);
						backGraphics.drawImage(hiIcon, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					g.drawImage(backBuffer, 0, 0, 20);
				} else {
					if (loadProgress >= 100) {
						g.setColor(0xffffff);
						g.drawString("是否打开音乐？", screenWidth / 2, screenHeight / 2,
								Graphics.BOTTOM | Graphics.HCENTER);
						g.drawString("是", 0, screenHeight, Graphics.BOTTOM
								| Graphics.LEFT);
						g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM
								| Graphics.RIGHT);

						if (isPressed(KEY_SOFT_LEFT | KEY_FIRE)) {
							loadProgress = 0;
							soundEnabled = true;
							musicEnabled = true;
							GameCanvas.changeState(26);
							refreshImageBanks(200);
							releaseKey(KEY_SOFT_LEFT | KEY_FIRE);
						} else if (isPressed(KEY_SOFT_RIGHT)) {
							loadProgress = 0;
							soundEnabled = false;
							musicEnabled = false;
							GameCanvas.changeState(26);
							refreshImageBanks(200);
							releaseKey(KEY_SOFT_RIGHT);
						}
					}
				}
				break;
			}
			// Loads the title image, then opens the title menu on the next paint.
			case 26: {
				splashImages[0] = Image.createImage("/splash/splash.png");
				GameCanvas.changeState(7);
				break;
			}
			// Loads the font, then shows the splash sequence in state 0.
			case 1: {
				loadFonts();
				GameCanvas.changeState(0);
				stateTicks = 0;
				break;
			}
			// saveFlag is record byte 6 as read by loadProgress(); 0 means no save, so this shows
			// a message whose back key returns to the title when reached from the title
			// (returnState 30) and to the in-game menu otherwise. With a save it goes through
			// state 100, and state 9 then loads the levelIndex read from the save.
			case 8: {
				if (GameCanvas.saveFlag == 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setFont(smallFont);
					g.setColor(0xffffff);
					g.drawString("未发现游戏存档", screenWidth / 2, screenHeight / 2
							- smallFont.getHeight() * 2, Graphics.TOP
							| Graphics.HCENTER);

					g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					if (isPressed(KEY_SOFT_RIGHT)) {
						releaseKey(KEY_SOFT_RIGHT);
						if (returnState == 30) {
							GameCanvas.changeState(7);
						} else {
							GameCanvas.changeState(11);
						}
					}
				} else {
					GameCanvas.changeState(100);
				}
				break;
			}

			// In-game menu: music is stopped every frame, and the frozen scene is redrawn under a
			// rounded bar 30 px above the bottom showing the current item of mainMenuItems with
			// the same bouncing arrows as the title; the chosen action then runs. returnState 11
			// brings help, options and the confirmation back here.
			case 11: {
				BackgroundMusic.stopMusic();
				g.translate(0, scrollOffsetY);
				drawSprites(g);
				g.translate(0, -scrollOffsetY);
				drawHud();
				if (cutsceneActive) {
					drawLetterbox();
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0, 0, 0);
				g.fillRoundRect(0, screenHeight - 30, screenWidth, smallFont.getHeight() + 8, 5,
						5);

				g.setColor(0xFFFFFF);

				g.setFont(smallFont);
				int strWidth = smallFont
						.stringWidth(mainMenuItems[menuCursor]);
				g.drawString(mainMenuItems[menuCursor], screenWidth / 2 - strWidth / 2,
						screenHeight - 30 + 4, 0);

				int leftOffset = leftArrowOffset;
				int rightOffset = rightArrowOffset;

				int leftX = screenWidth / 2 - strWidth / 2 - 6;
				if (leftOffset > 5) {
					leftOffset = 0;
				} else {
					leftOffset += 2;
				}
				g.drawString("<<", leftX - leftOffset, screenHeight - 30 + 4, 24);
				leftArrowOffset = leftOffset;
				int rightX = screenWidth / 2 + strWidth / 2 + 6;
				if (rightOffset > 5) {
					rightOffset = 0;
				} else {
					rightOffset += 2;
				}

				g.drawString(">>", rightX + rightOffset, screenHeight - 30 + 4, 20);
				rightArrowOffset = rightOffset;

				updateMenuCursor(gameMenuActions.length);
				handleMenuAction(gameMenuActions[menuCursor]);

				returnState = 11;

				break;
			}
			// Confirmation: from the title it asks whether to quit, and yes leads to the exit
			// screen 98; from the in-game menu it asks whether to return to the main menu, and yes
			// goes to the title. Any other returnState exits at once. No goes back to returnState.
			case 3: {
				if (returnState == 7) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);

					g.setColor(0xFFFFFF);
					g.drawString("是否退出", screenWidth / 2, screenHeight / 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM
							| Graphics.RIGHT);

				} else if (returnState == 11) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);

					g.setColor(0xFFFFFF);
					g.drawString("是否返回主菜单？", screenWidth / 2, screenHeight / 2,
							Graphics.BOTTOM | Graphics.HCENTER);
					g.drawString("是", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM
							| Graphics.RIGHT);
				} else {
					exitGame();
				}

				if (isPressed(KEY_SOFT_LEFT)) {
					if (returnState == 11) {
						GameCanvas.changeState(7);
						menuCursor = 0;
					} else {
						GameCanvas.changeState(98);
					}
					releaseKey(KEY_SOFT_LEFT);
				} else if (isPressed(KEY_SOFT_RIGHT)) {

					menuCursor = 0;
					GameCanvas.changeState(returnState);
					releaseKey(KEY_SOFT_RIGHT);
				}
				break;
			}

			// Exit screen: the left soft key opens the more-games page through platformRequest and
			// then exits, the right soft key exits; errors from the request are printed and the
			// exit goes on.
			case 98: {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (lastLogo != null) {
					g.drawImage(lastLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER
							| Graphics.VCENTER);
				}
				if (logo13Image != null) {
					g.drawImage(logo13Image, screenWidth / 2, screenHeight - 10
							- smallFont.getHeight(), Graphics.HCENTER
							| Graphics.BOTTOM);
				}
				g.setFont(smallFont);
				g.setColor(0xffffff);
				g.drawString("确认", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("退出", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM
						| Graphics.RIGHT);

				g.drawString("更多精彩游戏", screenWidth / 2, screenHeight / 2 - (smallFont.getHeight() + 4) * 3 / 2, Graphics.TOP|Graphics.HCENTER);
				g.drawString("尽在游戏频道", screenWidth / 2, screenHeight / 2 - (smallFont.getHeight() + 4) * 3 / 2 + (smallFont.getHeight() + 4) , Graphics.TOP|Graphics.HCENTER);
				g.drawString("wap.publisher.example", screenWidth / 2, screenHeight / 2 - (smallFont.getHeight() + 4) * 3/ 2 + (smallFont.getHeight() + 4) * 2, Graphics.TOP|Graphics.HCENTER);
				if (isPressed(KEY_SOFT_LEFT)) {
					releaseKey(KEY_SOFT_LEFT);
					try {
						CMidlet.instance.platformRequest("http://games.publisher.example/more");
					} catch (Exception e) {
						System.out.println("Exception = " + e.toString());
					} catch (Error e) {
						System.out.println("Error = " + e.toString());
					}
					exitGame();
				} else if (isPressed(KEY_SOFT_RIGHT)) {
					releaseKey(KEY_SOFT_RIGHT);
					exitGame();
				}
				break;
			}
			// Starts loading the saved level with three lives.
			case 100: {
				GameCanvas.changeState(9);
				Actor.lives = 3;
				break;
			}
			// Load from the title: returnState 30 tells state 8 to go back to the title when no
			// save exists.
			case 30: {
				GameCanvas.changeState(8);
				returnState = 30;
				break;
			}
			// Save result; saveFailed is set by accessRecordStore when the save throws.
			case 97: {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(smallFont);
				g.setColor(0xffffff);
				g.drawString(saveFailed ? "存档失败" : "游戏已保存", screenWidth / 2, screenHeight / 2 - smallFont.getHeight() * 2, Graphics.TOP | Graphics.HCENTER);

				g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
				if (isPressed(KEY_SOFT_RIGHT)) {
					releaseKey(KEY_SOFT_RIGHT);
					GameCanvas.changeState(11);
				}
				break;
			}
			// New game: menuCursor still holds savedLevel from changeState(21), so savedLevel
			// keeps its value; levelIndex was set to 0 by action 10, so stage 0 loads with three
			// lives.
			case 21: {
				GameCanvas.savedLevel = menuCursor;
				menuCursor = 0;
				GameCanvas.changeState(9);
				Actor.lives = 3;

				break;
			}
			// Restart: action 21 sets restartPending, so the first frame here only clears it and
			// the next frame resets the level to its initial data and resumes play.
			case 12: {
				if (GameCanvas.restartPending) {
					GameCanvas.restartPending = false;
				} else {
					loadInitialLevel();
					restoreCheckpoint();
					clearDrawFlags();
					resetInput();
					GameCanvas.changeState(10);
				}
				break;
			}
			// Options: confirm toggles music and, outside the in-game menu, calls
			// BackgroundMusic.startMusic right away; the right soft key returns to returnState.
			case 18: {
				fillScreenBand(g, 0, 0, screenHeight);
				g.setColor(0xFFFFFF);

				g.setFont(smallFont);
				g.drawString("音乐:" + (musicEnabled ? "开" : "关"), screenWidth / 2, screenHeight / 2,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString("确定", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

				updateMenuCursor(soundMenuActions.length);
				if (isPressed(KEY_SOFT_LEFT | KEY_FIRE)) {
					musicEnabled = !musicEnabled;
					if (returnState != 11) {
						BackgroundMusic.startMusic();
					}
					releaseKey(KEY_SOFT_LEFT | KEY_FIRE);
				} else if (isPressed(KEY_SOFT_RIGHT)) {
					GameCanvas.changeState(returnState);
					releaseKey(KEY_SOFT_RIGHT);

				}
				break;
			}
			// End screen after the last stage; confirm shows the about screen.
			case 32: {
				fillScreenBand(g, 0, 0, screenHeight);
				g.setColor(0xFFFFFF);

				g.drawString("游戏结束！", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM
						| Graphics.HCENTER);
				if (isPressed(KEY_SOFT_LEFT | KEY_FIRE)) {
					changeState(6);
					releaseKey(KEY_SOFT_LEFT | KEY_FIRE);
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Log.logException(e);
		}

		painting = false;
	}

	/**
	 * Graphics of the paint in progress, set at the start of each paint; the static drawing
	 * helpers draw through it, so they are meaningful only during paint or while state 9 points it
	 * at backGraphics.
	 */
	public static Graphics screenGraphics;
	/**
	 * Fixed screen size; several drawings use literal coordinates that match 240 x 320, such as
	 * the hint box frame at 239.
	 */
	static final int screenWidth = 240;
	static final int screenHeight = 320;
	public static int leftArrowOffset;
	public static int rightArrowOffset;
	/**
	 * Per-stage scores, recreated all zero whenever progress is loaded.
	 */
	public static int stageScores[];
	public int helpScroll;
	public static boolean resetPending;
	/**
	 * HUD redraw bits read by drawHud: 1, 16, 256 and 4096, with 4369 (0x1111) meaning all of
	 * them.
	 */
	public static int drawFlags;

	/**
	 * Progress fields kept in the save record: unlockedLevel is the number of stages reached,
	 * lastLevel the stage last loaded or reached, and saveFlag becomes 1 once a save has been
	 * written.
	 */
	public static int unlockedLevel;
	public static int lastLevel;
	public static boolean hasSavedFlag;
	/**
	 * Set by the "more games" action so the next paused paint ends the MIDlet.
	 */
	public static boolean exitOnPause = false;
	public static byte saveFlag = 0;
	public static boolean exitRequested;
	public static long nowTime;
	public static long lastRepaintTime;
	public static boolean soundEnabled;
	public static boolean musicEnabled;

	/**
	 * Loads the font frames from /font.gli into fontBank and gives them page 2, allocated with 32;
	 * setDataStream(null) closes the resource stream afterwards.
	 */
	private static void loadFonts() throws Exception {
		System.gc();
		setDataStream(new DataInputStream("".getClass().getResourceAsStream(
				"/font.gli")));
		fontBank = new FrameSet();
		fontBank.load();

		FrameSet.clearPage(2, true);
		fontBank.setPage(2);
		FrameSet.allocPage(2, 32);
		setDataStream(null);
		System.gc();
	}

	/**
	 * One step of global data loading per call, chosen by the current loadProgress band: 0 to 4
	 * only count up; 5 and 6 read all of /c (data blocks, counts, per-stage tables and trig
	 * tables) at once; 8 creates the index arrays and opens /ia; 9 to 59 load one image chunk per
	 * call; 62 to 97 load one animation per call from /aa; the other bands close streams. After an
	 * exception, which is logged, progress is unchanged, so the same step runs again on the next
	 * call.
	 */
	private static int loadGlobalData() {
		try {
			if (loadProgress < 5) {
				loadProgress++;
			} else if (loadProgress < 7) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
				// The block size is a signed byte, so it must be at most 127; it sizes both the
				// five byte blocks and sharedData.
				byte blockSize = readByte();
				for (int i = 0; i < 5; i++) {
					dataBlocks[i] = new byte[blockSize];
					readBytes(dataBlocks[i]);
				}
				sharedData = new int[blockSize];
				for (int i = 0; i < blockSize; i++) {
					sharedData[i] = readInt();
				}
				levelCount = readByte();
				animBase = readByte();
				frameBase = readByte();
				tileBankCount = readByte();
				stageCount = readByte();
				System.out.println();
				mapIds = new byte[stageCount];
				levelFlags = new byte[stageCount];
				animMasks = new long[stageCount];
				frameMasks = new long[stageCount];
				extraMasks = new long[stageCount];
				readBytes(mapIds);
				readBytes(levelFlags);
				for (int i = 0; i < stageCount; i++) {
					animMasks[i] = readLong();
				}
				for (int i = 0; i < stageCount; i++) {
					frameMasks[i] = readLong();
				}
				for (int i = 0; i < stageCount; i++) {
					extraMasks[i] = readLong();
				}
				// Trig tables: 33 angle entries and 65 sine and cosine entries, covering indices 0
				// to 64 of a quarter turn as used by scaleByCos and scaleBySin.
				for (int i = 0; i < 33; i++) {
					angleTable[i] = readShort();
				}
				for (int i = 0; i < 65; i++) {
					sinTable[i] = readShort();
				}
				for (int i = 0; i < 65; i++) {
					cosTable[i] = readShort();
				}
				setDataStream(null);
				loadProgress = 7;
			} else if (loadProgress < 8) {
				loadProgress = 8;
			} else if (loadProgress < 9) {
				animations = new SpriteLayer[levelCount + 3];
				rawImages = new Image[levelCount + 3][];
				imageBanks = new FrameSet[levelCount + 3];
				tileBanks = new FrameSet[tileBankCount];
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
				readChunkTable();
				loadProgress = 9;
			} else if (loadProgress < 60) {
				loadImageChunk(loadCursor, loadCursor);
				// Spreads the distance left to 60 evenly over the chunks left. Worked with 3
				// chunks from 9: 9 + 51 / 3 = 26, 26 + 34 / 2 = 43, 43 + 17 / 1 = 60. Here a
				// chunk's bank index equals its chunk number.
				loadProgress += (60 - loadProgress) / (loadStepTotal - loadCursor++);
			} else if (loadProgress < 61) {
				setDataStream(null);
				loadProgress = 61;
			} else if (loadProgress < 62) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
				readChunkTable();
				loadProgress = 62;
			} else if (loadProgress < 98) {
				animations[loadCursor] = new SpriteLayer();
				animations[loadCursor].load();
				loadProgress += (98 - loadProgress) / (loadStepTotal - loadCursor++);
			} else if (loadProgress < 100) {
				setDataStream(null);
				loadCursor = 0;
				loadProgress = 100;
			}
			System.gc();
		} catch (Exception e) {
			Log.logException(e);
		}
		return loadProgress;
	}

	/**
	 * One step of loading the given level per call, like loadGlobalData: 0 unloads the old level,
	 * 1 to 20 load the stage's image banks from /ib, 22 to 32 its animations from /ab, 34 to 40
	 * the map layers, 42 to 61 the tile banks, 66 the actor types, 67 to 80 the sprite and section
	 * data from /s, 85 to 88 the sprite index and 88 to 100 the image pages. The level number
	 * picks the map and the /s chunk, while masks and flags are read with levelIndex.
	 */
	private static int loadLevelStep(int level) {
		try {
			if (loadProgress < 1) {
				unloadLevel();
				// The offscreen snapshot is made only while levelIndex is -1; 67200 ints hold 240
				// x 280 pixels.
				if (levelIndex == -1) {
					snapshot = Image.createImage(screenWidth, screenHeight);
					snapshotGraphics = snapshot.getGraphics();
					snapshotPixels = new int[67200];
				}
				// When animBase equals levelCount there are no per-level images or animations, so
				// progress jumps past them to 33.
				if (animBase == levelCount) {
					loadProgress = 33;
				} else {
					loadProgress = 1;
				}
			} else if (loadProgress < 2) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
				readChunkTable();
				loadProgress = 2;
			} else if (loadProgress < 20) {
				int bank = loadCursor + frameBase;
				// Only chunks whose bit is set in the stage's mask are read. chunkOffsets are
				// measured from the end of the chunk table and streamOffset is where the stream
				// now stands, so skipBytes moves to the chunk's start. Worked: offsets {0, 100,
				// 250, 400} with only chunk 1 wanted: skip 100, read the chunk, and streamOffset
				// becomes 250; chunks 0 and 2 cost nothing.
				if ((frameMasks[levelIndex] & 1L << bank) != 0L) {
					skipBytes(chunkOffsets[loadCursor] - streamOffset);
					loadImageChunk(bank, loadCursor);
					streamOffset = chunkOffsets[loadCursor + 1];
				}
				loadProgress += (20 - loadProgress) / (loadStepTotal - loadCursor++);
			} else if (loadProgress < 21) {
				setDataStream(null);
				loadProgress = 21;
			} else if (loadProgress < 22) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
				readChunkTable();
				loadProgress = 22;
			} else if (loadProgress < 32) {
				int anim = loadCursor + animBase;
				if ((animMasks[levelIndex] & 1L << anim) != 0L) {
					skipBytes(chunkOffsets[loadCursor] - streamOffset);
					animations[anim] = new SpriteLayer();
					animations[anim].load();
					streamOffset = chunkOffsets[loadCursor + 1];
				}
				loadProgress += (32 - loadProgress) / (loadStepTotal - loadCursor++);
			} else if (loadProgress < 33) {
				setDataStream(null);
				loadProgress = 33;
			} else if (loadProgress < 34) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/m" + mapIds[level])));
				loadProgress = 34;
			} else if (loadProgress < 35) {
				// Map header: a layer count byte, then per layer a tile bank byte, width and
				// height shorts in tiles, width x height tile bytes and 16 attribute bytes. Pixel
				// sizes are the tile counts times 16.
				layerCount = readByte();
				layerTileSets = new int[layerCount];
				layerWidths = new int[layerCount];
				layerHeights = new int[layerCount];
				layerTiles = new byte[layerCount][];
				layerAttrs = new byte[layerCount][16];
				layerPixelWidths = new int[layerCount];
				layerPixelHeights = new int[layerCount];
				loadProgress = 35;
				loadCursor = 0;
			} else if (loadProgress < 40) {
				int layer = loadCursor;
				layerTileSets[layer] = readByte();
				layerWidths[layer] = readShort();
				layerHeights[layer] = readShort();
				layerPixelWidths[layer] = layerWidths[layer] * 16;
				layerPixelHeights[layer] = layerHeights[layer] * 16;
				int size = layerWidths[layer] * layerHeights[layer];
				layerTiles[layer] = new byte[size];
				readBytes(layerTiles[layer]);
				readBytes(layerAttrs[layer]);
				// Same progress spreading as above, over the layers left; with 2 layers from 35 it
				// gives 35 + 5 / 2 = 37, then 37 + 3 / 1 = 40.
				loadProgress += (40 - loadProgress) / (layerCount - loadCursor++);
			} else if (loadProgress < 41) {
				setDataStream(null);
				loadProgress = 41;
			} else if (loadProgress < 42) {
				loadCursor = 0;
				FrameSet.clearPage(1, true);
				loadProgress = 42;
			} else if (loadProgress < 61) {
				int layer = loadCursor;
				// Layer 2 has no tile bank and is never drawn. A bank shared by several layers is
				// loaded only once, its first byte skipped, and placed on page 1.
				if (layer != 2) {
					int bank = layerTileSets[layer];
					if (tileBanks[bank] == null) {
						setDataStream(new DataInputStream("".getClass()
								.getResourceAsStream("/l" + bank)));
						readByte();
						tileBanks[bank] = new FrameSet();
						tileBanks[bank].load();
						setDataStream(null);
						tileBanks[bank].setPage(1);
					}
				}
				loadProgress += (61 - loadProgress) / (layerCount - loadCursor++);
			} else if (loadProgress < 65) {
				loadCursor = 0;
				loadProgress = 65;
			} else if (loadProgress < 66) {
				Actor.initLevelTypes();
				loadProgress = 66;
			} else if (loadProgress < 67) {
				setDataStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
				readChunkTable();
				// /s holds one chunk per level; the stream sits at offset 0 after the table, so
				// skipping chunkOffsets[level] lands on this level's data.
				skipBytes(chunkOffsets[level]);
				loadProgress = 67;
			} else if (loadProgress < 73) {
				// Level header: two shorts and a byte are skipped, then come the sprite count and
				// the level data, an int length followed by that many bytes.
				currentFlags = levelFlags[levelIndex];
				readShort();
				readShort();
				readByte();
				spriteCount = readShort();
				levelData = new byte[readInt()];
				readBytes(levelData);
				loadProgress = 73;
			} else if (loadProgress < 80) {
				// Sections: a count byte, then per section its length in steps as a short and an
				// entry count byte, and per entry an actor tag short and a size byte followed by
				// size x 8 data bytes.
				sectionCount = readByte();
				sectionLengths = new short[sectionCount];
				sectionEntryCounts = new byte[sectionCount];
				sectionEntries = new short[sectionCount][];
				sectionData = new byte[sectionCount][][];
				for (int s = 0; s < sectionCount; s++) {
					sectionLengths[s] = readShort();
					byte entries = readByte();
					sectionEntryCounts[s] = entries;
					sectionEntries[s] = new short[entries];
					sectionData[s] = new byte[entries][];
					for (int e = 0; e < entries; e++) {
						sectionEntries[s][e] = readShort();
						byte size = readByte();
						sectionData[s][e] = new byte[size * 8];
						readBytes(sectionData[s][e]);
					}
				}
				loadProgress = 80;
			} else if (loadProgress < 81) {
				setDataStream(null);
				loadProgress = 81;
			} else if (loadProgress < 85) {
				loadProgress = 85;
			} else if (loadProgress < 88) {
				// Builds the sprite index over levelData. A sprite record starts with a type byte
				// t and is 15 + 2 * readDataValue(t, 0) bytes long; worked: if that value is 4 the
				// record is 23 bytes and the next one starts 23 later. offset is a short, so every
				// record must start below 32768. initialLevelData keeps a copy for full restarts;
				// checkpointData is filled by saveCheckpoint.
				int length = levelData.length;
				checkpointData = new byte[length];
				initialLevelData = new byte[length];
				System.arraycopy(levelData, 0, initialLevelData, 0, length);
				spriteOffsets = new short[spriteCount];
				spriteSlots = new short[spriteCount];
				spriteMasks = new long[spriteCount];
				short offset = 0;
				for (int i = 0; i < spriteCount; i++) {
					spriteOffsets[i] = offset;
					int size = readDataValue(levelData[offset], 0);
					offset += 15 + size + size;
				}
				loadProgress = 88;
			} else if (loadProgress < 100) {
				// Final step: page 0 is set to 160 for level banks, page 1 is allocated for the
				// tiles and page 2 cleared; then the tiles of layer 0, and of layer 1 when there
				// are more than two layers, are preloaded in the palette chosen by flag 0x80.
				refreshImageBanks(160);
				FrameSet.allocPage(1, -1);
				FrameSet.clearPage(2, false);
				int palette = (currentFlags & 0x80) != 0 ? 1 : 0;
				tileBanks[layerTileSets[0]].preloadFrames(true, palette, layerAttrs[0]);
				tileBanks[layerTileSets[0]].selectPalette(palette);
				if (layerCount > 2) {
					tileBanks[layerTileSets[1]].preloadFrames(true, palette, layerAttrs[1]);
					tileBanks[layerTileSets[1]].selectPalette(palette);
				}
				loadProgress = 100;
			}
			System.gc();
		} catch (Exception e) {
			Log.logException(e);
		}
		return loadProgress;
	}

	/**
	 * Clears page 0, binds every index below levelCount that has both an animation and an image
	 * bank to it, then allocates the page with pageSize; callers pass 200 outside a level and 160
	 * once a level is loaded.
	 */
	private static void refreshImageBanks(int pageSize) {
		FrameSet.clearPage(0, true);
		for (int i = 0; i < levelCount; i++) {
			if (animations[i] != null && imageBanks[i] != null) {
				imageBanks[i].setPage(0);
			}
		}
		FrameSet.allocPage(0, pageSize);
	}

	/**
	 * Frees everything tied to the current level: level and section data, the actor lists, the
	 * type tables, animations and image banks from levelCount + 1 down to animBase and frameBase,
	 * map layers and tile banks. Pages 0 to 2 are then cleared, memory collected and page 0 set up
	 * again with 200. initActors must have run, as resetActorLists walks the pool.
	 */
	private static void unloadLevel() {
		levelData = null;
		spriteOffsets = null;
		spriteSlots = null;
		spriteMasks = null;
		checkpointData = null;
		initialLevelData = null;
		sectionLengths = null;
		sectionEntryCounts = null;
		sectionEntries = null;
		sectionData = null;
		currentSection = -1;
		sectionStep = -1;
		focusIndex = -1;
		cutsceneActive = false;
		hintTexts = null;
		hintText = null;
		fireworks = null;
		resetActorLists();
		for (int i = 0; i < 37; i++) {
			typeShortData[i] = null;
			typeIntData[i] = null;
			typeTableData[i] = null;
			typeExtraData[i] = null;
		}
		for (int i = levelCount + 1; i >= animBase; i--) {
			animations[i] = null;
		}
		for (int i = levelCount + 1; i >= frameBase; i--) {
			imageBanks[i] = null;
			rawImages[i] = null;
		}
		clearMapData();
		for (int i = tileBankCount - 1; i >= 0; i--) {
			tileBanks[i] = null;
		}
		FrameSet.clearPage(0, true);
		FrameSet.clearPage(1, true);
		FrameSet.clearPage(2, false);
		System.gc();
		refreshImageBanks(200);
	}

	/**
	 * Reads one chunk. A leading 0 byte means the rest is a FrameSet; any other value means the
	 * rest is encoded image data, whose size is the chunk length minus that flag byte, decoded
	 * with Image.createImage into rawImages[bank].
	 */
	private static void loadImageChunk(int bank, int chunk) throws Exception {
		if (readByte() == 0) {
			imageBanks[bank] = new FrameSet();
			imageBanks[bank].load();
			return;
		}
		byte[] data = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk] - 1];
		readBytes(data);
		rawImages[bank] = new Image[] { Image.createImage(data, 0, data.length) };
	}

	/**
	 * Draws the black letterbox bars. scrollPos moves in the direction set by scrollDir and is
	 * capped at 8 steps for drawing: step 0 gives bars of 45 px at the top and 32 px at the
	 * bottom, step 4 gives 103 and 96, and step 8 gives 161 and 161, which together cover all 320
	 * rows. Until fully closed, two gray lines edge each bar.
	 */
	private static void drawLetterbox() {
		if (scrollDir == 1) {
			scrollPos--;
			if (scrollPos < 0) {
				scrollPos = 0;
				scrollDir = 0;
			}
			scrollDone = false;
		} else if (scrollDir == -1) {
			scrollPos += 2;
		} else {
			scrollPos = 0;
			scrollDone = false;
		}
		int step = scrollPos > 8 ? 8 : scrollPos;
		int topHeight = 45 + step * 116 / 8;
		int bottomHeight = 32 + step * 129 / 8;
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, screenWidth, topHeight);
		screenGraphics.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
		if (step != 8) {
			screenGraphics.setColor(0x414141);
			screenGraphics.drawLine(0, topHeight, screenWidth, topHeight);
			screenGraphics.drawLine(0, screenHeight - bottomHeight - 1, screenWidth, screenHeight - bottomHeight - 1);
			screenGraphics.setColor(0x6A6A6A);
			screenGraphics.drawLine(0, topHeight + 1, screenWidth, topHeight + 1);
			screenGraphics.drawLine(0, screenHeight - bottomHeight - 2, screenWidth, screenHeight - bottomHeight - 2);
		}
	}

	/**
	 * Fills a full-width band with a color and leaves the clip set to that band.
	 */
	private static void fillScreenBand(Graphics g, int color, int y, int height) {
		g.setClip(0, y, screenWidth, height);
		g.setColor(color);
		g.fillRect(0, y, screenWidth, height);
	}

	/**
	 * Reads or writes the single 8-byte save record in the game's record store. A load first
	 * resets every progress field to a new-game default, so with no record the defaults stand.
	 * Each stored value is a byte, so lives, levels and kittens must stay within -128 to 127. The
	 * store is closed in its own try, and a failing close is ignored.
	 */
	private static void accessRecordStore(boolean save) {
		RecordStore recordStore = null;
		if (!save) {
			Actor.lives = 3;
			savedLevel = 0;
			hasSavedFlag = false;
			unlockedLevel = 1;
			lastLevel = 0;
			levelIndex = 0;
			saveFlag = 0;
			Actor.kittens = 0;
			stageScores = new int[stageCount];
			for (int i = 0; i < stageCount; i++) {
				stageScores[i] = 0;
			}
		}
		try {
			recordStore = RecordStore.openRecordStore("lbsj", true);
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			if (save) {
				System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
				// Record layout: lives, saved level, unlocked level, last level, saved flag, level
				// index, save marker, kittens. Only the first record in the store is used.
				byte[] record = new byte[8];
				record[0] = (byte) Actor.lives;
				record[1] = (byte) savedLevel;
				record[2] = (byte) unlockedLevel;
				record[3] = (byte) lastLevel;
				record[4] = (byte) (hasSavedFlag ? 1 : 0);
				record[5] = (byte) levelIndex;
				saveFlag = 1;
				record[6] = 1;
				record[7] = (byte) Actor.kittens;
				if (enumeration.hasNextElement()) {
					recordStore.setRecord(enumeration.nextRecordId(), record, 0, 8);
				} else {
					recordStore.addRecord(record, 0, 8);
				}
				
			}

			else if (enumeration.hasNextElement()) {
				byte[] record = recordStore
						.getRecord(enumeration.nextRecordId());
				Actor.lives = record[0];
				savedLevel = record[1];
				unlockedLevel = record[2];
				lastLevel = record[3];
				hasSavedFlag = record[4] == 1;
				levelIndex = record[5];
				saveFlag = record[6];
				Actor.kittens = record[7];
				
			}

			enumeration.destroy();
		} catch (Exception ex) {
			// A save that fails says so on the saved screen.
			saveFailed = save;
		}

		try {
			if (recordStore == null)
				return;
			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public static boolean saveFailed;

	/**
	 * Clears saveFailed first so the saved screen reports only this attempt.
	 */
	private static void saveProgress() {
		saveFailed = false;
		accessRecordStore(true);
	}

	/**
	 * Loads saved progress; the method shares its name with the loadProgress field but has nothing
	 * to do with it.
	 */
	private static void loadProgress() {
		accessRecordStore(false);
	}

	/**
	 * The single resource stream all loaders read through readByte, readShort and the like, so
	 * only one resource is open at a time.
	 */
	public static DataInputStream dataStream;

	/**
	 * Closes any open stream and drops the chunk table with it, then installs the new one; null
	 * only closes. A loader therefore reads its chunk table after opening its stream and keeps
	 * that stream open while it reads chunks.
	 */
	private static void setDataStream(DataInputStream d) throws Exception {
		if (dataStream != null) {
			chunkOffsets = null;
			dataStream.close();
		}
		dataStream = d;
	}

	/**
	 * loadCursor counts the chunks or layers done in the current band, loadStepTotal is the chunk
	 * count from the table, and streamOffset is how far into the chunks the stream has been read
	 * or skipped.
	 */
	public static int loadCursor;
	public static int streamOffset, loadStepTotal;
	public static int chunkOffsets[];

	/**
	 * Reads a chunk count n and n end offsets. chunkOffsets[0] is 0, so chunk i spans
	 * chunkOffsets[i] to chunkOffsets[i + 1], counted from the byte after the table; streamOffset
	 * and loadCursor restart at 0.
	 */
	private static void readChunkTable() throws Exception {
		streamOffset = 0;
		loadCursor = 0;
		loadStepTotal = readShort();
		chunkOffsets = new int[loadStepTotal + 1];
		chunkOffsets[0] = 0;
		for (int i = 1; i < loadStepTotal + 1; i++) {
			chunkOffsets[i] = readInt();
		}
	}

	private static void skipBytes(long d) throws Exception {
		// skip may pass over fewer bytes than asked; readByte throws at the end of the stream.
		while (d > 0) {
			long n = dataStream.skip(d);
			if (n <= 0) {
				dataStream.readByte();
				n = 1;
			}
			d -= n;
		}
	}

	public static byte readByte() throws Exception {
		return dataStream.readByte();
	}

	public static void readBytes(byte[] b) throws Exception {
		dataStream.readFully(b);
	}

	public static short readShort() throws Exception {
		return dataStream.readShort();
	}

	/**
	 * Joins two bytes big-endian; the low byte is masked so its sign does not spread. Worked: 0x01
	 * and (byte) 0xF0 give 0x01F0, 496.
	 */
	public static short makeShort(byte b1, byte b2) {
		return (short) (b1 << 8 | b2 & 0xff);
	}

	public static int readInt() throws Exception {
		return dataStream.readInt();
	}

	private static long readLong() throws Exception {
		return dataStream.readLong();
	}

	/**
	 * Input state. keyState is the live mask changed on the event thread, and each change is
	 * queued; paint dequeues one snapshot per frame into heldKeys, and pressedKeys holds the bits
	 * that were not held the frame before. candidateKeys and repeatKeys detect the same keys
	 * pressed twice within a few frames.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static int repeatKeys;
	public static int candidateKeys;
	public static int holdTicks;
	public static int keyState;
	/**
	 * Ring of six snapshots; one slot stays empty to tell full from empty, so it holds at most
	 * five.
	 */
	private static int keyQueue[] = new int[6];
	private static int queueTail;
	private static int queueHead;

	/**
	 * Forgets all key state and queued snapshots, so keys held now count as released until pressed
	 * again.
	 */
	private static void resetInput() {
		heldKeys = 0;
		pressedKeys = 0;
		repeatKeys = 0;
		candidateKeys = 0;
		holdTicks = 0;
		keyState = 0;
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		queueHead = queueTail = 0;
	}

	/**
	 * Appends a snapshot; when five are already waiting the new one is dropped and false returned.
	 */
	private static boolean enqueueKey(int k) {
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}
		keyQueue[queueTail] = k;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	/**
	 * With nothing queued it returns the live keyState, so held keys stay held between events.
	 */
	private static int dequeueKey() {
		if (queueTail == queueHead) {
			return keyState;
		}
		int k = keyQueue[queueHead];
		queueHead = (queueHead + 1) % 6;
		return k;
	}

	/**
	 * Snapshots are consumed one per frame, so a press and release that both happen between two
	 * frames still show up as a pressed frame followed by a released one. A second press of the
	 * same keys while holdTicks is below 4 sets repeatKeys for that frame; worked: press at frame
	 * A, release at A + 1, press again at A + 2, where holdTicks is 2, counts as a repeat.
	 */
	private static void updateKeyState() {
		int k = dequeueKey();
		pressedKeys = (~heldKeys & k);
		heldKeys = k;
		holdTicks++;
		if (pressedKeys != 0) {
			if (candidateKeys != 0 && holdTicks < 4 && candidateKeys == pressedKeys) {
				repeatKeys = pressedKeys;
				candidateKeys = 0;
			} else {
				holdTicks = 0;
				repeatKeys = 0;
				candidateKeys = pressedKeys;
			}
		} else {
			if (repeatKeys != 0) {
				repeatKeys = 0;
			}
		}
	}

	public static boolean isHeld(int k) {
		return ((heldKeys & k) != 0);
	}

	public static boolean isPressed(int k) {
		return ((pressedKeys & k) != 0);
	}

	/**
	 * Clears the bits from the live state as if the keys had been let go and queues that, so
	 * isHeld turns false on the following frames even while the key is still down; the key must be
	 * released and pressed again to count once more.
	 */
	public static void releaseKey(int k) {
		keyState &= ~k;
		enqueueKey(keyState);
	}

	/**
	 * Runs on the event thread: it only updates keyState and queues a snapshot, and paint does the
	 * reading.
	 */
	public final void keyPressed(int c) {
		if (c == KEY_POUND || c == KEY_STAR) {
			return;
		}
		int keyBit = mapKeyCode(c);
		keyState |= keyBit;
		enqueueKey(keyState);

	}

	public final void keyReleased(int c) {
		if (c == KEY_POUND || c == KEY_STAR) {
			return;
		}
		int keyBit = mapKeyCode(c);
		keyState &= ~keyBit;
		enqueueKey(keyState);

	}

	/**
	 * Bit masks combined in keyState; isHeld and isPressed take any combination and are true when
	 * any of its bits is set.
	 */
	static final int KEY_UP = 1 << 0;
	static final int KEY_DOWN = 1 << 1;
	static final int KEY_LEFT = 1 << 2;
	static final int KEY_RIGHT = 1 << 3;
	static final int KEY_NUM0 = 1 << 4; // 0x10
	static final int KEY_NUM1 = 1 << 5; // 0x20
	static final int KEY_NUM3 = 1 << 6; // 0x40
	static final int KEY_NUM7 = 1 << 8; // 0x100
	static final int KEY_NUM9 = 1 << 9; // 0x200
	static final int KEY_SOFT_LEFT = 1 << 12;
	static final int KEY_SOFT_RIGHT = 1 << 13;
	static final int KEY_FIRE = 1 << 14;

	/**
	 * Maps a device key code to one key bit, or 0 for keys the game ignores. Each action accepts a
	 * negative code, a small positive code and, for movement and fire, a digit key (50, 56, 52, 54
	 * and 53 for 2, 8, 4, 6 and 5); 1, 6, 2 and 5 equal the Canvas UP, DOWN, LEFT and RIGHT game
	 * action values.
	 */
	private static int mapKeyCode(int cc) {
		if (invertKeys && cc < 0) {
			cc = -cc;
		}
		int keyMaskBit;
		switch (cc) {
		case -1:
		case 1:
		case 50:
			// up
			keyMaskBit = KEY_UP;
			break;
		case -2:
		case 6:
		case 56:
			// down
			keyMaskBit = KEY_DOWN;
			break;
		case -3:
		case 2:
		case 52:
			// left
			keyMaskBit = KEY_LEFT;
			break;
		case -4:
		case 5:
		case 54:
			// right
			keyMaskBit = KEY_RIGHT;
			break;
		case -5:
		case 20:
		case 53:
			// middle
			keyMaskBit = KEY_FIRE;
			break;
		case -6:
		case 21:
		case 42:
			// left soft key
			keyMaskBit = KEY_SOFT_LEFT;
			break;
		case -7:
		case 22:
		case 35:
			// right soft key
			keyMaskBit = KEY_SOFT_RIGHT;
			break;
		case 49:
			// 1
			keyMaskBit = KEY_NUM1;
			break;
		case 51:
			// 3
			keyMaskBit = KEY_NUM3;
			break;
		case 48:
			// 0
			keyMaskBit = KEY_NUM0;
			break;
		case 57:
			// 9
			keyMaskBit = KEY_NUM9;
			break;
		case 55:
			// 7
			keyMaskBit = KEY_NUM7;
			break;
		default: {
			keyMaskBit = 0;
			break;
		}
		}
		return keyMaskBit;
	}

	/**
	 * Rectangles are {left, top, right, bottom}. Touching edges do not overlap: {0, 0, 10, 10} and
	 * {10, 0, 20, 10} give false since 10 > 10 fails. A rectangle whose left equals its right
	 * never overlaps anything.
	 */
	public static boolean rectsOverlap(short[] a, short[] b) {
		if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0]
				&& a[1] < b[3] && a[3] > b[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Grows rect in place so it also covers other.
	 */
	public static void unionRect(short[] rect, short[] other) {
		rect[0] = rect[0] < other[0] ? rect[0] : other[0];
		rect[1] = rect[1] < other[1] ? rect[1] : other[1];
		rect[2] = rect[2] > other[2] ? rect[2] : other[2];
		rect[3] = rect[3] > other[3] ? rect[3] : other[3];
	}

	public static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	/**
	 * Edges are inclusive here, unlike rectsOverlap: a point on the right or bottom edge counts as
	 * inside.
	 */
	public static boolean rectContains(short[] rect, int x, int y) {
		if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
			return true;
		}
		return false;
	}

	// octagonal approximation of the vector length
	public static int approxDistance(int dx, int dy) {
		int absX = dx >= 0 ? dx : -dx;
		int absY = dy >= 0 ? dy : -dy;
		int min = absX > absY ? absY : absX;
		// Returns |dx| + |dy| - min/2 - min/4 + min/8 with shifts; worked: (100, 100) gives 200 -
		// 50 - 25 + 12 = 137 against a true 141, and (3, 4) gives 7 - 1 = 6 against 5.
		return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
	}

	// angle is 0..255 for a full turn, tables are 4.12 fixed point
	public static int scaleByCos(int value, int angle) {
		// Folds the angle into table index 0 to 64: 200 becomes 56 and 100 becomes 28. The result
		// is negated for angles 65 to 191, where cosine is negative. The angle must lie in 0 to
		// 255 for the index to stay in range.
		int index = angle;
		if (angle >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		int result = value * cosTable[index] >> 12;
		if (angle > 64 && angle < 192) {
			return -result;
		}
		return result;
	}

	public static int scaleBySin(int value, int angle) {
		// Same folding as scaleByCos; the result is negated for angles above 128, where sine is
		// negative.
		int index = angle;
		if (angle >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		int result = value * sinTable[index] >> 12;
		if (angle <= 128) {
			return result;
		}
		return -result;
	}

	public static short angleTable[] = new short[33];
	public static short sinTable[] = new short[65];
	public static short cosTable[] = new short[65];
	/**
	 * Swing helper: one actor placed on a circle around a centre point and swung back and forth
	 * between two angles.
	 */
	public static Actor swingActor;
	public static int swingAngle;
	public static int swingStep;

	/**
	 * With start set it creates the swing actor, or reuses it, with animation 36, stores the
	 * starting angle, sets z order 99 so drawSprites draws it after lower orders, and returns 0.
	 * Otherwise it switches the actor to animation 23, which makes drawSprites kill and drop it
	 * after its next draw, and returns the current angle, or its mirror (384 - angle) % 256 when
	 * forward is false; worked: 32 mirrors to 96.
	 */
	public static int initSwing(boolean start, boolean forward, int angle) {
		if (start) {
			if (swingActor == null) {
				swingActor = Actor.create(26, 36, 0, 0, true);
			} else {
				swingActor.setAnim(36);
			}
			swingAngle = angle;
			swingActor.zOrder = 99;
			return 0;
		}
		swingActor.setAnim(23);
		if (forward) {
			return swingAngle;
		}
		return (384 - swingAngle) % 256;
	}

	/**
	 * Moves swingAngle by 5 per call, turning to +5 at or below minAngle and to -5 at or above
	 * maxAngle, and places the actor on a circle of radius 16640 in 8.8 fixed point, that is 65
	 * px, around (x, y); facing left mirrors the horizontal offset.
	 */
	public static void updateSwing(int x, int y, boolean facingRight,
			int minAngle, int maxAngle) {
		if (swingAngle <= minAngle) {
			swingStep = 5;
		} else if (swingAngle >= maxAngle) {
			swingStep = -5;
		}
		swingAngle += swingStep;
		if (facingRight) {
			swingActor.posX = x + scaleByCos(16640, swingAngle);
		} else {
			swingActor.posX = x - scaleByCos(16640, swingAngle);
		}
		swingActor.posY = y + scaleBySin(16640, swingAngle);
	}

	/**
	 * Looks up a table value: a signed byte from dataBlocks[group] when group is 0 or more, else
	 * an int from sharedData. Group 0 gives sprite record sizes to loadLevelStep; from group 1
	 * this class reads animation set indices at 8, 38 and 50.
	 */
	public static int readDataValue(int index, int group) {
		if (group >= 0) {
			return dataBlocks[group][index];
		} else {
			return sharedData[index];
		}
	}

	/**
	 * Fixed pool of 40 actors. nextSlot and prevSlot thread two doubly linked lists through the
	 * same slots, the active list from activeHead and the free list from freeHead, and each slot
	 * is on exactly one of them. drawNext is rebuilt by each drawSprites as a z-ordered list, and
	 * drawCursor doubles as the saved next slot while updateGame walks the active list. slotTags
	 * hold the tags of actors not tied to a level sprite.
	 */
	public static Actor actors[];
	public static short nextSlot[];
	public static short prevSlot[];
	public static int activeHead;
	public static int freeHead;
	public static short drawNext[];
	public static int drawCursor;
	public static int slotTags[];
	public static int activeCount;

	/**
	 * Creates the 40 pooled actors once; resetActorLists builds the lists later.
	 */
	private static void initActors() {
		actors = new Actor[40];
		nextSlot = new short[40];
		prevSlot = new short[40];
		drawNext = new short[40];
		slotTags = new int[40];
		for (int i = 0; i < 40; i++) {
			actors[i] = new Actor();
		}
	}

	/**
	 * Puts every slot on the free list in order 0 to 39 and empties the active list. Tags start at
	 * -64 - i; worked: slot 5 gets -69, and findActorSlot recovers 5 as 69 & 63.
	 */
	private static void resetActorLists() {
		activeCount = 0;
		for (int i = 0; i < 40; i++) {
			nextSlot[i] = (short) (i + 1);
			prevSlot[i] = (short) (i - 1);
			actors[i].animFrame = -1;
			actors[i].reset();
			slotTags[i] = -64 - i;
		}
		prevSlot[0] = -1;
		nextSlot[39] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Takes the head of the free list and spawns into it. index is a level sprite number, or
	 * negative for a free-standing actor; a sprite is refused when it already has an actor or has
	 * flag 2, unless forceSpawn. On success the slot moves to the head of the active list, a
	 * sprite records its slot, and a free-standing actor takes the slot's tag as spriteId. Returns
	 * null when the pool is full or the spawn is refused.
	 */
	public static Actor spawnActor(int index, boolean forceSpawn) {
		short slot = (short) freeHead;
		if (slot < 0) {
			return null;
		}
		boolean canSpawn = index < 0 || forceSpawn
				|| (spriteSlots[index] < 0 && !hasSpriteFlags(index, 2));
		if (canSpawn && actors[slot].spawn(slot, index)) {
			if (index >= 0) {
				spriteSlots[index] = slot;
			} else {
				index = actors[slot].spriteId = slotTags[slot];
			}
			freeHead = nextSlot[slot];
			if (freeHead >= 0) {
				prevSlot[freeHead] = -1;
			}
			nextSlot[slot] = (short) activeHead;
			if (activeHead >= 0) {
				prevSlot[activeHead] = slot;
			}
			activeHead = slot;
			activeCount++;
			if (index >= 0) {
				actors[slot].advanceFrame();
			}
			return actors[slot];
		}
		return null;
	}

	/**
	 * Unlinks a slot if its actor agrees to release, puts it at the head of the free list and
	 * returns the actor, else null. A sprite's slot entry is cleared; a free-standing actor's tag
	 * is lowered by 64 so old tags stop matching: worked, slot 5 goes from -69 to -133, which
	 * still maps to slot 5, but -69 no longer equals the stored tag.
	 */
	public static Actor removeActor(int actorSlot) {
		if (actors[actorSlot].release()) {
			int spriteIndex = actors[actorSlot].spriteId;
			if (spriteIndex >= 0) {
				spriteSlots[spriteIndex] = -1;
			} else {
				slotTags[actorSlot] -= 64;
			}
			if (prevSlot[actorSlot] >= 0) {
				nextSlot[prevSlot[actorSlot]] = nextSlot[actorSlot];
			} else {
				activeHead = nextSlot[actorSlot];
			}
			if (nextSlot[actorSlot] >= 0) {
				prevSlot[nextSlot[actorSlot]] = prevSlot[actorSlot];
			}
			prevSlot[actorSlot] = -1;
			nextSlot[actorSlot] = (short) freeHead;
			if (freeHead >= 0) {
				prevSlot[freeHead] = (short) actorSlot;
			}
			freeHead = actorSlot;
			activeCount--;
			return actors[actorSlot];
		}
		return null;
	}

	/**
	 * Non-negative tags are sprite numbers and look up spriteSlots; negative tags carry the slot
	 * in their low 6 bits and match only while equal to that slot's current tag, otherwise -1.
	 */
	public static int findActorSlot(int tag) {
		if (tag >= 0) {
			return spriteSlots[tag];
		} else {
			int index = -tag & 0x3f;
			if (tag == slotTags[index]) {
				return index;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Finds the actor for a tag, spawning a sprite's actor even if the sprite has flag 2 and then
	 * clearing that flag. A stale or unknown negative tag gives null.
	 */
	public static Actor getOrSpawnActor(int index) {
		int slot = findActorSlot(index);
		if (slot < 0) {
			if (index >= 0) {
				Actor actor = spawnActor(index, true);
				// With all slots in use no actor is spawned.
				if (actor != null) {
					actor.clearFlag(2);
				}
				return actor;
			}
			return null;
		}
		return actors[slot];
	}

	/**
	 * Back buffer of 256 x 336 px, that is 16 x 21 tiles of 16 px, one tile wider and taller than
	 * the screen so every partly visible tile fits. Tiles are stored wrapped: tile (tx, ty) sits
	 * at (tx * 16 % 256, ty * 16 % 336).
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int bufferWidth, bufferHeight;

	private static void createBuffer() {
		bufferWidth = 256;
		bufferHeight = screenHeight + 16;
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * While false the map view is drawn as plain black; restoreCheckpoint sets it once a level is
	 * ready.
	 */
	public static boolean mapReady;
	/**
	 * Map layers, as parallel arrays by layer. Layer 0 sets the map size for the camera, the cell
	 * masks and the redraw clamps; layer 2 is stored but not drawn.
	 */
	public static int layerCount;
	public static int layerTileSets[];
	public static int layerWidths[];
	public static int layerHeights[];
	public static byte layerTiles[][];
	public static byte layerAttrs[][];
	public static int layerPixelWidths[];
	public static int layerPixelHeights[];

	private static void clearMapData() {
		layerWidths = null;
		layerHeights = null;
		layerPixelWidths = null;
		layerPixelHeights = null;
		Actor.collisions = null;
		layerTiles = null;
		layerAttrs = null;
		layerTileSets = null;
		undoBase = 0;
		undoTop = 0;
	}

	public static boolean needRedraw;
	/**
	 * Tile window now held in the back buffer, in tile units, inclusive.
	 */
	public static int dirtyLeft, dirtyRight, dirtyTop, dirtyBottom;

	/**
	 * Keeps the back buffer matching the 16 x 21 tile window at the camera. A pending needRedraw
	 * repaints the whole window; otherwise only the columns and rows that entered the window are
	 * drawn. Worked: window columns 10 to 25 and the camera moves one tile right, so the new
	 * window is 11 to 26 and only column 26 is drawn, reusing the buffer slot of column 10.
	 */
	private static void updateDirtyRegion(int cameraLeft, int cameraTop) {
		boolean wasDirty = needRedraw;
		needRedraw = false;
		int tileX0 = cameraLeft / 16;
		int tileX1 = tileX0 + 16 - 1;
		int tileY0 = cameraTop / 16;
		int tileY1 = tileY0 + 21 - 1;
		if (wasDirty) {
			redrawTiles(tileX0, tileY0, tileX1, tileY1);
			dirtyLeft = tileX0;
			dirtyTop = tileY0;
			dirtyRight = tileX1;
			dirtyBottom = tileY1;
		}
		if (dirtyLeft != tileX0 || dirtyRight != tileX1) {
			int rx0;
			int rx1;
			if (dirtyLeft < tileX0) {
				rx0 = dirtyRight + 1;
				rx1 = tileX1;
			} else {
				rx0 = tileX0;
				rx1 = dirtyLeft - 1;
			}
			redrawTiles(rx0, tileY0, rx1, tileY1);
			dirtyLeft = tileX0;
			dirtyRight = tileX1;
		}
		if (dirtyTop != tileY0 || dirtyBottom != tileY1) {
			int ry0;
			int ry1;
			if (dirtyTop < tileY0) {
				ry0 = dirtyBottom + 1;
				ry1 = tileY1;
			} else {
				ry0 = tileY0;
				ry1 = dirtyTop - 1;
			}
			redrawTiles(tileX0, ry0, tileX1, ry1);
			dirtyTop = tileY0;
			dirtyBottom = tileY1;
		}
	}

	/**
	 * Tile change log, four ints per change (layer, x, y and the old tile), so it holds 250
	 * changes. Entries from undoBase up are the changes since the last checkpoint; earlier ones
	 * are part of it.
	 */
	public static int undoLog[] = new int[1000];
	public static int undoTop;
	public static int undoBase;

	/**
	 * Changes one tile and logs the old value for undoTileChanges; setting the same value logs
	 * nothing. A tile of a drawn layer inside the buffered window is redrawn at once, others when
	 * they scroll in.
	 */
	public static void setTile(int layer, int toX, int toY, int tileCode) {
		int tileIndex = toY * layerWidths[layer] + toX;
		int oldTile = layerTiles[layer][tileIndex];
		if (oldTile == tileCode) {
			return;
		}
		undoLog[undoTop + 0] = layer;
		undoLog[undoTop + 1] = toX;
		undoLog[undoTop + 2] = toY;
		undoLog[undoTop + 3] = oldTile;
		undoTop += 4;
		layerTiles[layer][tileIndex] = (byte) tileCode;
		if (layer == 2) {
			return;
		}
		if (dirtyLeft <= toX && toX <= dirtyRight && dirtyTop <= toY
				&& toY <= dirtyBottom) {
			redrawTiles(toX, toY, toX, toY);
		}
	}

	/**
	 * Reverts logged changes from newest to oldest down to undoBase, so a tile changed twice ends
	 * at its value before the first change, then drops those entries.
	 */
	private static void undoTileChanges() {
		for (int i = undoTop - 4; i >= undoBase; i -= 4) {
			int layer = undoLog[i + 0];
			int index = layerWidths[layer] * undoLog[i + 2] + undoLog[i + 1];
			layerTiles[layer][index] = (byte) undoLog[i + 3];
		}
		undoTop = undoBase;
	}

	/**
	 * Copies the screen-sized view out of the wrapped back buffer. The view can cross the buffer's
	 * right edge, its bottom edge or both, needing one, two or four copies. Worked: camera x 200
	 * puts buffer columns 200 to 255 at screen x 0 to 55 and columns 0 to 183 at screen x 56 to
	 * 239.
	 */
	private static void drawWrappedView(Graphics g, int cameraLeft,
			int cameraTop) {
		if (!mapReady) {
			g.setColor(0);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		int bufLeft = cameraLeft % bufferWidth;
		int bufTop = cameraTop % bufferHeight;
		int bufRight = (cameraLeft + screenWidth) % bufferWidth;
		int bufBottom = (cameraTop + screenHeight) % bufferHeight;
		if (bufRight > bufLeft) {
			if (bufBottom > bufTop) {
				drawBufferPart(g, bufLeft, bufTop, screenWidth, screenHeight, 0, 0);
			} else {
				drawBufferPart(g, bufLeft, bufTop, screenWidth, screenHeight - bufBottom, 0, 0);
				drawBufferPart(g, bufLeft, 0, screenWidth, bufBottom, 0,
						screenHeight - bufBottom);
			}
		} else if (bufBottom > bufTop) {
			drawBufferPart(g, bufLeft, bufTop, screenWidth - bufRight, screenHeight, 0, 0);
			drawBufferPart(g, 0, bufTop, bufRight, screenHeight, screenWidth - bufRight, 0);
		} else {
			drawBufferPart(g, bufLeft, bufTop, screenWidth - bufRight, screenHeight - bufBottom,
					0, 0);
			drawBufferPart(g, bufLeft, 0, screenWidth - bufRight, bufBottom, 0,
					screenHeight - bufBottom);
			drawBufferPart(g, 0, bufTop, bufRight, screenHeight - bufBottom, screenWidth
					- bufRight, 0);
			drawBufferPart(g, 0, 0, bufRight, bufBottom, screenWidth - bufRight,
					screenHeight - bufBottom);
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so the source corner
	 * lands on the destination corner.
	 */
	private static void drawBufferPart(Graphics g, int srcLeft, int srcTop,
			int w, int h, int dstLeft, int dstTop) {
		g.setClip(dstLeft, dstTop, w, h);
		g.drawImage(backBuffer, dstLeft - srcLeft, dstTop - srcTop,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a range of tiles into the back buffer, clamped to layer 0's size. For each tile the
	 * drawn layers are painted in order, layer 0 first; code 127 is empty, and the top bit is
	 * taken off the code and passed to drawFrame as flag 2. Buffer positions wrap the same way as
	 * in drawWrappedView.
	 */
	private static void redrawTiles(int startTileX, int startTileY,
			int endTileX, int endTileY) {
		if (startTileX < 0) {
			startTileX = 0;
		}
		if (startTileY < 0) {
			startTileY = 0;
		}
		if (endTileX >= layerWidths[0]) {
			endTileX = layerWidths[0] - 1;
		}
		if (endTileY >= layerHeights[0]) {
			endTileY = layerHeights[0] - 1;
		}
		int bufY = startTileY * 16 % bufferHeight;
		for (int ty = startTileY; ty <= endTileY; ty++) {
			int bufX = startTileX * 16 % bufferWidth;
			for (int tx = startTileX; tx <= endTileX; tx++) {
				backGraphics.setClip(bufX, bufY, 16, 16);
				for (int layer = 0; layer < layerCount; layer++) {
					if (layer == 2) {
						continue;
					}
					int tileIndex = layerWidths[layer] * ty + tx;
					int tileCode = layerTiles[layer][tileIndex] & 0xff;
					int tileFlags = 0;
					if ((tileCode & 0x80) != 0) {
						tileFlags = 2;
					}
					tileCode &= 0x7f;
					if (tileCode == 127) {
						continue;
					}
					tileBanks[layerTileSets[layer]].drawFrame(backGraphics,
							tileCode, bufX, bufY, tileFlags, Graphics.TOP | Graphics.LEFT);

				}
				bufX += 16;
				if (bufX >= bufferWidth) {
					bufX -= bufferWidth;
				}
			}
			bufY += 16;
			if (bufY >= bufferHeight) {
				bufY -= bufferHeight;
			}
		}
	}

	/**
	 * Scripted sections from the level file. Each has a length in steps and a list of entries
	 * whose tags name the actors taking part. A section runs while currentSection and sectionStep
	 * are both 0 or more, and focusActor's var 15 decides the letterbox and whether the section
	 * may be skipped.
	 */
	public static int sectionCount;
	public static short sectionLengths[];
	public static byte sectionEntryCounts[];
	public static short sectionEntries[][];
	public static byte sectionData[][][];
	public static int currentSection;
	public static int sectionStep;
	public static int sectionTimer;
	public static int focusIndex;
	public static Actor focusActor;
	public static boolean cutsceneActive;
	/**
	 * Camera: targetX and targetY replace the player-following centre when their distance is
	 * negative; clampMinX and clampMaxX are one-shot limits on the camera centre; viewRect and the
	 * view centre describe the visible area after the last update.
	 */
	public static int targetX, targetY;
	public static int targetDistX, targetDistY;
	public static int clampMinX, clampMaxX;
	public static int cameraX, cameraY;
	public static int cameraVelX, cameraVelY;
	public static short viewRect[] = new short[4];
	public static int viewCenterX;
	public static int viewCenterY;

	/**
	 * Flags of the current stage, taken from levelFlags.
	 */
	public static int currentFlags;

	/**
	 * Returns the first section that lists the tag among its entries, or -1.
	 */
	public static int findSection(int tag) {
		for (int s = 0; s < sectionCount; s++) {
			for (int e = 0; e < sectionEntryCounts[s]; e++) {
				if (sectionEntries[s][e] == tag) {
					return s;
				}
			}
		}
		return -1;
	}

	/**
	 * Runs on the first tick of a section: every active actor leaves scripting (depth -1), then
	 * each entry's actor is found or spawned, given a depth equal to its entry number and a first
	 * script update; a player taking part drops what it holds. focusActor must be set before this
	 * runs. Unless bit 0 of its var 15 is set, the letterbox is shown.
	 */
	private static void startSection() {
		for (int slot = activeHead; slot >= 0; slot = nextSlot[slot]) {
			actors[slot].depth = -1;
		}
		sectionStep = 0;
		sectionTimer = 0;
		hintText = null;

		for (int entry = 0; entry < sectionEntryCounts[currentSection]; entry++) {
			Actor actor = getOrSpawnActor(sectionEntries[currentSection][entry]);
			if (actor == null) {
				continue;
			}
			if (actor == Actor.player) {
				actor.releaseHeld();
			}
			actor.depth = entry;
			actor.attackCooldown = 0;
			actor.updateScript();
		}
		sectionStep = 1;
		sectionTimer = 3;
		if ((focusActor.readVar(15) & 1) == 0) {
			cutsceneActive = true;
		}
	}

	/**
	 * Ends the running section: kills the focus sprite's actor if it has one, clears the focus and
	 * the letterbox, stops the player if it took part and requests a full HUD redraw.
	 */
	private static void endSection() {
		currentSection = -1;
		sectionStep = -1;
		short actorSlot = spriteSlots[focusIndex];
		if (actorSlot >= 0) {
			actors[actorSlot].kill(false);
		}
		focusIndex = -1;
		focusActor = null;
		cutsceneActive = false;
		hintText = null;
		if (Actor.player.depth >= 0) {
			Actor.player.stop();
		}
		drawFlags = 4369;
	}

	/**
	 * Runs ticks without drawing until the section ends; each tick advances sectionStep, so this
	 * ends after the section's remaining steps.
	 */
	private static void runSectionUntilEnd() {
		while (currentSection >= 0 && sectionStep >= 0) {
			updateGame();
		}
	}

	/**
	 * Clears the targets and the one-shot limits.
	 */
	private static void resetCamera() {
		clampMinX = 0;
		clampMaxX = Integer.MAX_VALUE;
		targetDistX = 0;
		targetDistY = 0;
		targetX = -1;
		targetY = -1;
	}

	/**
	 * Keeps the candidate with the most negative distance; since updateCamera resets the distance
	 * to 0 on every update, only negative values take effect, and only for the next update.
	 * Worked: calls with -5 then -3 keep the first.
	 */
	public static void trackTargetX(int px, int dist) {
		if (dist < targetDistX) {
			targetDistX = dist;
			targetX = px;
		}
	}

	public static void trackTargetY(int py, int dist) {
		if (dist < targetDistY) {
			targetDistY = dist;
			targetY = py;
		}
	}

	/**
	 * Places the camera's top-left. The wanted centre is the player's pixel position plus Actor's
	 * camera offset, or the tracked target, turned into a top-left clamped to layer 0's size. With
	 * smoothing, velocity becomes (error + old velocity) / 4 and horizontal speed is limited to 16
	 * px; worked: from 0 toward 100 with velocity 0 it gets 25, limited to 16, and keeps moving 16
	 * px per update until close. Without smoothing, or during the end-of-level sequence, it jumps
	 * there. The one-shot limits, shake and view fields follow.
	 */
	public static void updateCamera(boolean smooth) {
		int desiredX = targetDistX < 0 ? targetX
				: (Actor.player.posX >> 8) + Actor.cameraOffsetX;
		int desiredY = targetDistY < 0 ? targetY
				: (Actor.player.posY >> 8) + Actor.cameraOffsetY;
		desiredX -= screenWidth / 2;
		if (desiredX < 0) {
			desiredX = 0;
		}
		if (desiredX >= layerPixelWidths[0] - screenWidth) {
			desiredX = layerPixelWidths[0] - screenWidth - 1;
		}
		desiredY -= screenHeight / 2;
		if (desiredY < 0) {
			desiredY = 0;
		}
		if (desiredY >= layerPixelHeights[0] - screenHeight) {
			desiredY = layerPixelHeights[0] - screenHeight - 1;
		}
		if (smooth && !gameOverPending) {
			cameraVelX = desiredX - cameraX + cameraVelX;
			cameraVelY = desiredY - cameraY + cameraVelY;
			cameraVelX /= 4;
			cameraVelY /= 4;
			if (cameraVelX < -16) {
				cameraVelX = -16;
			}
			if (cameraVelX > 16) {
				cameraVelX = 16;
			}
			cameraX += cameraVelX;
			cameraY += cameraVelY;
		} else {
			cameraX = desiredX;
			cameraY = desiredY;
			cameraVelX = 0;
			cameraVelY = 0;
		}
		if (cameraX + screenWidth / 2 < clampMinX) {
			cameraX = clampMinX - screenWidth / 2;
			clampMinX = 0;
		}
		if (cameraX + screenWidth / 2 > clampMaxX) {
			cameraX = clampMaxX - screenWidth / 2;
			clampMaxX = Integer.MAX_VALUE;
		}
		if (shaking) {
			shaking = --shakeTicks >= 0;
			shakeAmount = -shakeAmount;
			cameraY += shakeAmount;
		}
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + screenWidth);
		viewRect[3] = (short) (cameraY + screenHeight);
		viewCenterX = (cameraX + screenWidth / 2);
		viewCenterY = (cameraY + screenHeight / 2);
		targetDistX = targetDistY = 0;
		targetX = targetY = -1;
	}

	/**
	 * Starts a shake lasting five camera updates, as traced at shakeAmount.
	 */
	public static void startShake() {
		shaking = true;
		shakeTicks = 4;
	}

	/**
	 * Draws the map, then every active actor with flag 8 and a z order of 0 or more, lowest order
	 * first. The draw list is built by insertion into drawNext, an actor going before any already
	 * listed with the same order. A swing actor left in animation 23 after drawing is killed and
	 * dropped.
	 */
	private static void drawSprites(Graphics g) {
		drawWrappedView(g, cameraX, cameraY);
		int first = -1;
		for (int slot = activeHead; slot >= 0; slot = nextSlot[slot]) {
			int order = actors[slot].zOrder;
			if (order >= 0 && actors[slot].hasFlag(8)) {
				// insert into the draw list sorted by z order
				int next = first;
				int prev = -1;
				for (; next >= 0 && actors[next].zOrder < order; next = drawNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					first = slot;
				} else {
					drawNext[prev] = (short) slot;
				}
				drawNext[slot] = (short) next;
			}
		}
		drawCursor = first;
		while (drawCursor >= 0) {
			actors[drawCursor].draw(g);
			drawCursor = drawNext[drawCursor];
		}
		if (swingActor != null && swingActor.animId == 23 && swingActor.active) {
			swingActor.kill(false);
			swingActor = null;
		}
	}

	/**
	 * Bytes 7 to 14 of a sprite record are four big-endian shorts: left, top, right, bottom.
	 * Writes them into bounds and returns it; callers pass the shared Actor.bufferShorts, so the
	 * next call overwrites the result.
	 */
	public static short[] readSpriteBounds(int sprite, short[] bounds) {
		int base = spriteOffsets[sprite] + 7;
		bounds[0] = (short) (levelData[base + 0] << 8 | levelData[base + 1] & 0xff);
		bounds[1] = (short) (levelData[base + 2] << 8 | levelData[base + 3] & 0xff);
		bounds[2] = (short) (levelData[base + 4] << 8 | levelData[base + 5] & 0xff);
		bounds[3] = (short) (levelData[base + 6] << 8 | levelData[base + 7] & 0xff);
		return bounds;
	}

	/**
	 * For a sprite with no actor, tests that byte 1 of its record has all the requested bits; for
	 * a spawned sprite it asks the actor's live flags. Worked: record byte 0x06 and flags 4 give
	 * true.
	 */
	public static boolean hasSpriteFlags(int sprite, int flags) {
		int slot = findActorSlot(sprite);
		if (slot < 0) {
			int base = spriteOffsets[sprite] + 1;
			byte spriteFlags = levelData[base];
			if ((spriteFlags & (flags & 0x300000ff)) == (flags & 0x300000ff)) {
				return true;
			}
			return false;
		}
		return actors[slot].hasFlag(flags);
	}

	// one bit per 256x256 cell of the map that the rectangle touches
	public static long buildViewTileMask(short[] rect) {
		// Worked: a map of 1024 x 1024 px has 4 columns of cells; a rectangle from (200, 300) to
		// (500, 600) covers columns 0 and 1 in rows 1 and 2, bits 4, 5, 8 and 9. The map must have
		// at most 64 cells. Stage flag 0x40 limits the mask to row 0, ignoring height.
		long mask = 0L;
		int maxCol = layerPixelWidths[0] - 1 >> 8;
		int maxRow = layerPixelHeights[0] - 1 >> 8;
		int right = rect[2] >> 8;
		if (right > maxCol) {
			right = maxCol;
		}
		int bottom = rect[3] >> 8;
		if (bottom > maxRow) {
			bottom = maxRow;
		}
		int top = rect[1] >> 8;
		if (top < 0) {
			top = 0;
		}
		int left = rect[0] >> 8;
		if (left < 0) {
			left = 0;
		}
		int columns = maxCol + 1;
		if ((currentFlags & 0x40) != 0) {
			bottom = 0;
			top = 0;
		}
		long rowBit = 1L << top * columns;
		for (; top <= bottom; top++) {
			for (int col = left; col <= right; col++) {
				mask |= rowBit << col;
			}
			rowBit <<= columns;
		}
		return mask;
	}

	/**
	 * checkpointData is levelData as of the last saveCheckpoint and initialLevelData is levelData
	 * as loaded; both are copied back over levelData.
	 */
	public static byte checkpointData[];
	public static byte initialLevelData[];

	public static int tickCount;
	/**
	 * Session clock: sessionStart is moved forward by the time spent hidden or in the in-game
	 * menu, so the time since it counts only play.
	 */
	public static long sessionStart;
	public static long elapsedMillis, hideTime;

	/**
	 * Records a checkpoint: each active actor drops flag 2 and stores its flags through
	 * writeVar(0x4001, ...), then levelData is copied to checkpointData and the tile log so far
	 * becomes part of the checkpoint. writeVar runs before the copy, so anything it stores in
	 * levelData is included.
	 */
	public static void saveCheckpoint() {

		int s = activeHead;
		System.out.println("vvvvvvvvvvvvvvvvvvvvvvvvv = " + s);
		for (; s >= 0; s = nextSlot[s]) {
			actors[s].clearFlag(2);
			actors[s].writeVar(0x4001, actors[s].flags & 0x300000ff);
		}
		System.arraycopy(levelData, 0, checkpointData, 0, levelData.length);
		undoBase = undoTop;
	}

	/**
	 * Resets the level to its loaded state: lives refilled to 3 when none are left, pool emptied,
	 * initialLevelData copied back and every logged tile change reverted; that state then becomes
	 * the checkpoint and the session clock restarts.
	 */
	private static void loadInitialLevel() {
		if (Actor.lives <= 0) {
			Actor.lives = 3;
		}
		resetActorLists();
		System.arraycopy(initialLevelData, 0, levelData, 0,
				levelData.length);
		undoBase = 0;
		undoTileChanges();
		saveCheckpoint();
		sessionStart = System.currentTimeMillis();
	}

	/**
	 * Rebuilds play from checkpointData: empties the pool, restores the level bytes and tiles,
	 * reloads collisions, clears the section, hint, letterbox, shake and end-of-level state,
	 * recomputes every sprite's cell mask from its bounds, and marks the back buffer and the HUD
	 * for full redraws. The final updateGame spawns the actors in view and places the camera.
	 */
	private static void restoreCheckpoint() {
		resetActorLists();
		System.arraycopy(checkpointData, 0, levelData, 0, levelData.length);
		undoTileChanges();
		Actor.loadCollisionMap();
		Actor.player = null;
		tickCount = 0;
		gameOverPending = false;
		hintText = null;
		cooldownTimer = 0;
		currentSection = -1;
		sectionStep = -1;
		focusIndex = -1;
		focusActor = null;
		cutsceneActive = false;
		scrollDir = 0;
		for (int i = 0; i < spriteCount; i++) {
			spriteSlots[i] = -1;
			readSpriteBounds(i, Actor.bufferShorts);
			spriteMasks[i] = buildViewTileMask(Actor.bufferShorts);
		}
		mapReady = true;
		needRedraw = true;
		drawFlags = 4369;
		scrollOffsetY = 0;
		shaking = false;
		shakeTicks = 0;
		shakeAmount = 4;
		resetDrawFlags();
		Actor.resetStatics();
		resetCamera();
		updateGame();
		System.gc();
	}

	public static short spriteOffsets[];

	public static byte levelData[];
	public static int spriteCount;
	public static short spriteSlots[];
	public static long spriteMasks[];
	public static int levelIndex, savedLevel;

	public static boolean gameOverPending;
	public static int gameOverTimer;
	public static int cooldownTimer;

	/**
	 * One simulation tick. Every active actor gets a frame tick and either a script update, when a
	 * section runs and it takes part, or an animation update; the running section then starts or
	 * steps; sprites are spawned or removed for the current view; and the camera and back buffer
	 * are updated.
	 */
	private static void updateGame() {
		boolean sectionRunning = sectionStep >= 0 && currentSection >= 0;
		// During a letterbox section all input is cleared on each tick.
		if (sectionRunning && cutsceneActive) {
			resetInput();
		}
		for (int slot = activeHead; slot >= 0; slot = drawCursor) {
			// The next slot is saved before the update, so the walk goes on even if the update
			// relinks this slot.
			drawCursor = nextSlot[slot];
			Actor actor = actors[slot];
			actor.tickFrame();
			if (sectionRunning && actor.depth >= 0) {
				actor.updateScript();
			} else {
				actor.updateAnimation();
			}
		}
		if (currentSection >= 0) {
			if (sectionStep < 0) {
				startSection();
			} else {
				sectionTimer += 3;
				sectionStep++;
				if (sectionStep >= sectionLengths[currentSection]) {
					endSection();
				}
			}
		}
		long tileMask = buildViewTileMask(viewRect);
		for (int sprite = 0; sprite < spriteCount; sprite++) {
			int base = spriteOffsets[sprite] + 1;
			byte flags = levelData[base];
			short actorSlot = spriteSlots[sprite];
			if (actorSlot < 0) {
				// Sprite flag 4 keeps an actor alive anywhere and flag 2 stops automatic spawning;
				// other sprites spawn when their cells and bounds meet the view. A live actor is
				// removed when its cells leave the view or its current area, not its record
				// bounds, stops overlapping it.
				boolean visible = (flags & 0x04) != 0
						|| ((flags & 0x02) == 0
								&& (spriteMasks[sprite] & tileMask) != 0 && rectsOverlap(
								viewRect, readSpriteBounds(sprite,
										Actor.bufferShorts)));
				if (visible) {
					spawnActor(sprite, false);
				}
			} else {
				boolean alwaysActive = (flags & 0x04) != 0;
				boolean shouldRemove = !alwaysActive
						&& ((spriteMasks[sprite] & tileMask) == 0 || !rectsOverlap(
								viewRect, actors[actorSlot].area));
				if (shouldRemove) {
					Actor removedActor = removeActor(actorSlot);
					if (removedActor != null) {
						removedActor.reset();
					}
				}
			}
		}
		if (focusActor != null && cutsceneActive) {
			trackTargetX(focusActor.posX >> 8, -5);
			trackTargetY(focusActor.posY >> 8, -5);
		}
		updateCamera(true);
		updateDirtyRegion(cameraX, cameraY);
		tickCount++;
		// Once cooldownTimer is made positive it counts up each tick and returns to 0 after
		// passing 30.
		if (cooldownTimer > 0 && ++cooldownTimer > 30) {
			cooldownTimer = 0;
		}
	}

	/**
	 * Moves to the next stage and raises unlockedLevel to match. Worked with 5 stages: going from
	 * stage 1 to 2 unlocks at least 3; from stage 4 the index reaches 5, all 5 stages are unlocked
	 * and play wraps to stage 0 with lastLevel 0.
	 */
	private static void advanceLevel() {
		levelIndex++;
		if (levelIndex == stageCount) {
			if (unlockedLevel < stageCount) {
				unlockedLevel = stageCount;
			}
			lastLevel = 0;
			levelIndex = 0;
		} else {
			if (unlockedLevel < levelIndex + 1) {
				unlockedLevel = levelIndex + 1;
			}
			lastLevel = levelIndex;
		}
	}

	/**
	 * Switches screen and applies the rules tied to transitions: the cursor resets except around
	 * the confirmation 3, and entering 21 puts it on savedLevel; from 24 the in-game menu is
	 * refused and page 0 is cleared; leaving 11 adds the menu time back to sessionStart; entering
	 * 11 is refused during the end-of-level sequence and stamps hideTime; entering 9 records
	 * lastLevel. stateTicks restarts at 0.
	 */
	public static void changeState(int state) {
		if (state != 3 && screenState != 3) {
			menuCursor = 0;
		}

		if (state == 21) {
			menuCursor = savedLevel;
		}
		if (screenState == 24) {
			if (state == 11) {
				return;
			}
			FrameSet.clearPage(0, false);
		}
		if (screenState == 11) {
			sessionStart += System.currentTimeMillis() - hideTime;
		}
		if (state == 11) {
			if (gameOverPending) {
				return;
			}
			hideTime = System.currentTimeMillis();
		}
		if (state == 9) {
			lastLevel = levelIndex;
		}
		screenState = state;
		stateTicks = 0;
	}

	public static Image snapshot;
	public static Graphics snapshotGraphics;
	public static int snapshotPixels[];
	/**
	 * When true the play screen draws offscreen into snapshot and copies its pixels.
	 */
	public static boolean useSnapshot;

	public static void setHintIndex(int idx) {
		hintIndex = idx;
	}

	/**
	 * Requests a full HUD redraw and also clears the hint; clearDrawFlags below requests the
	 * redraw only.
	 */
	public static void resetDrawFlags() {
		hintIndex = -1;
		drawFlags = 4369;
	}

	private static void clearDrawFlags() {
		drawFlags = 4369;
	}

	/**
	 * Adds region bits for the next drawHud.
	 */
	public static void addDrawFlags(int f) {
		drawFlags |= f;
	}

	/**
	 * Draws the loading bar on black, loading its assets on first use. progress * 15 / 100
	 * segments of frame 0 run 8 px apart leftwards from the head, frame 1, whose x is 120 + (count
	 * - 7) * 8, so the left end stays at 64 as the head moves right. Worked: 40 gives 6 segments,
	 * the head at 112 and segments from 104 down to 64.
	 */
	private static void drawLoadingBar(int progress) throws Exception {
		if (loadingBarIndex < 0) {
			loadingBarIndex = levelCount + 2;
		}
		if (animations[loadingBarIndex] == null
				|| imageBanks[loadingBarIndex] == null) {
			loadLoadingBarAssets();
		}
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		int count = progress * 15 / 100;
		int xStart = screenWidth / 2 + (count - 7) * 8;
		int xPos = xStart;
		while (--count >= 0) {
			xPos -= 8;
			playAnimation(animations[loadingBarIndex], 0, xPos, 280, false);
		}
		playAnimation(animations[loadingBarIndex], 1, xStart, 280, false);
	}

	/**
	 * Loads the loading bar animation and bank into index levelCount + 2 and binds the bank to
	 * page 3 for preloading. unloadLevel runs first, so the current level is freed.
	 */
	private static void loadLoadingBarAssets() throws Exception {
		unloadLevel();
		FrameSet.clearPage(3, true);
		if (loadingBarIndex < 0) {
			loadingBarIndex = levelCount + 2;
		}
		if (animations[loadingBarIndex] == null) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.anim")));
			animations[loadingBarIndex] = new SpriteLayer();
			animations[loadingBarIndex].load();
			animations[loadingBarIndex].setIndex = loadingBarIndex;
			setDataStream(null);
		}
		if (imageBanks[loadingBarIndex] == null) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.gli")));
			imageBanks[loadingBarIndex] = new FrameSet();
			imageBanks[loadingBarIndex].load();
			setDataStream(null);
		}
		imageBanks[loadingBarIndex].setPage(3);
		FrameSet.allocPage(3, -1);
		imageBanks[loadingBarIndex].preload(true, 0);
	}

	public static int fireworkTimer;
	public static Firework[] fireworks;

	/**
	 * Runs and draws the firework effect: five fireworks are made on first use and actor slot 39
	 * gets the firework animation set. A finished firework restarts only when more than four
	 * frames have passed since the last start, so at most one starts per five frames, with a
	 * random size and length. The camera is zeroed to draw in screen coordinates; during play
	 * updateCamera sets it again, as smoothing is off in the end-of-level sequence.
	 */
	private static void drawFireworks(Graphics g) {
		if (fireworks == null) {
			fireworks = new Firework[5];
			for (int i = 0; i < 5; i++) {
				fireworks[i] = new Firework(i % 4);
			}
			actors[39].animSet = fireworkIndex;
			actors[39].setAnim(0);
		}
		int slot, radius = (Firework.randomInt(1800) >> 2) + 150 + 1, length = (Firework.randomInt(32) >> 1)
				+ 16 + 1;
		fireworkTimer++;
		for (slot = 0; slot < 5; slot++) {
			if (fireworks[slot].finished && fireworkTimer > 4) {
				fireworks[slot].start(radius,
						length, Firework.randomInt(3) == 0);
				fireworkTimer = 0;
			}
			fireworks[slot].updateTrail();
		}
		SpriteLayer.clipDirty = true;
		SpriteLayer.clipLeft = 0;
		SpriteLayer.clipTop = 0;
		SpriteLayer.clipRight = screenWidth;
		SpriteLayer.clipBottom = screenHeight;
		actors[39].tickFrame();
		if (actors[39].active) {
			actors[39].setAnim(Firework.randomInt(12));
		}
		cameraY = 0;
		cameraX = 0;
		for (slot = 0; slot < 5; slot++) {
			fireworks[slot].draw(g);
		}
	}

	/**
	 * Chooses the firework set (readDataValue(50, 1) in play, levelCount + 1 elsewhere), loads the
	 * splash and firework assets if either part is missing, then draws.
	 */
	private static void updateFireworkView() throws Exception {
		if (screenState == 10) {
			fireworkIndex = readDataValue(50, 1);
		} else {
			fireworkIndex = levelCount + 1;
		}
		if (animations[fireworkIndex] == null
				|| imageBanks[fireworkIndex] == null) {
			loadSplashAssets();
		}
		drawFireworks(screenGraphics);
	}

	/**
	 * Loads the splash set into index levelCount and the firework set into its index, each only if
	 * missing, binds both banks to page 1, allocates the page and preloads both. A newly loaded
	 * firework animation is also given to actor slot 39.
	 */
	private static void loadSplashAssets() throws Exception {
		FrameSet.clearPage(1, true);
		if (levelCount > splashIndex) {
			splashIndex = levelCount;
		}
		if (animations[splashIndex] == null) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
			animations[splashIndex] = new SpriteLayer();
			animations[splashIndex].load();
			animations[splashIndex].setIndex = splashIndex;
			setDataStream(null);
			System.gc();
		}
		if (imageBanks[splashIndex] == null) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
			imageBanks[splashIndex] = new FrameSet();
			imageBanks[splashIndex].load();
			setDataStream(null);
			System.gc();
		}
		imageBanks[splashIndex].setPage(1);
		if (screenState == 10) {
			fireworkIndex = readDataValue(50, 1);
		} else {
			fireworkIndex = levelCount + 1;
		}
		if (animations[fireworkIndex] == null) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream(
					"/firework.anim")));
			animations[fireworkIndex] = new SpriteLayer();
			animations[fireworkIndex].load();
			animations[fireworkIndex].setIndex = fireworkIndex;
			setDataStream(null);
			System.gc();
			actors[39].animSet = fireworkIndex;
			actors[39].setAnim(0);
		}
		if (imageBanks[fireworkIndex] == null) {
			setDataStream(new DataInputStream("".getClass().getResourceAsStream(
					"/firework.gli")));
			imageBanks[fireworkIndex] = new FrameSet();
			imageBanks[fireworkIndex].load();
			setDataStream(null);
			System.gc();
		}
		imageBanks[fireworkIndex].setPage(1);
		FrameSet.allocPage(1, -1);
		System.gc();
		imageBanks[splashIndex].preload(true, 0);
		System.gc();
		imageBanks[fireworkIndex].preload(true, 0);
	}

	/**
	 * Draws frame frameIndex of animation group animId from the splash set, centred, loading the
	 * splash assets first if needed. The cell number is bits 6 to 15 of the group item. Returns
	 * true from the group's last frame on; worked: with 4 items, index 3 returns true.
	 */
	private static boolean drawIntroFrame(int animId, int frameIndex)
			throws Exception {
		if (levelCount > splashIndex) {
			splashIndex = levelCount;
		}
		if (animations[splashIndex] == null
				|| imageBanks[splashIndex] == null) {
			loadSplashAssets();
		}
		byte groupSize = animations[splashIndex].groupSizes[animId];
		boolean done = frameIndex >= groupSize - 1;
		int item = frameIndex % groupSize;
		int cell = animations[splashIndex].groupItems[animId][item] >> 6 & 0x3ff;

		playAnimation(animations[splashIndex], cell, screenWidth / 2, screenHeight / 2, false);
		return done;
	}

	/**
	 * Resets the SpriteLayer clip to the whole screen and zeroes the camera before drawing, so
	 * callers are left with cameraX and cameraY at 0.
	 */
	private static void playAnimation(SpriteLayer layer, int frameCode, int x,
			int y, boolean mirrored) {
		SpriteLayer.clipDirty = true;
		SpriteLayer.clipLeft = 0;
		SpriteLayer.clipTop = 0;
		SpriteLayer.clipRight = screenWidth;
		SpriteLayer.clipBottom = screenHeight;
		cameraY = 0;
		cameraX = 0;
		layer.drawLayer(0, frameCode, x, y, mirrored);
	}

	private static boolean updateMenuCursor(int n) {
		// Up or left moves back and down or right forward. The cursor wraps at both ends of n items.
		if (isPressed(KEY_UP | KEY_LEFT)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = n - 1;
			}
			return true;
		} else if (isPressed(KEY_DOWN | KEY_RIGHT)) {
			menuCursor++;
			if (menuCursor >= n) {
				menuCursor = 0;
			}
			return true;
		}
		return false;
	}

	private void handleMenuAction(int action) {
		// Actions run only on a press of the left soft key or fire, and consume it at the end.
		if (isPressed(KEY_SOFT_LEFT | KEY_FIRE)) {
			// Actions that call changeState set it back to 0; for the toggles it stays -1, so the
			// next paint sees 0.
			stateTicks = -1;
			switch (action) {
			case 9:
				// Action 9 behaves as action 11.
				handleMenuAction(11);
				break;
			// New game: kittens and stage reset, then state 21 starts loading with three lives.
			case 10: {
				Actor.kittens = 0;
				levelIndex = 0;
				menuCursor = savedLevel;
				GameCanvas.changeState(21);
				returnState = 7;
				break;
			}
			// Continue: reads the save, then state 30 leads to the check for whether one exists.
			case 11: {
				loadProgress();
				menuCursor = lastLevel;
				changeState(30);
				break;
			}
			case 12: {
				changeState(18);
				break;
			}
			case 13: {
				// exitOnPause lets the pause path end the MIDlet once the canvas is hidden after
				// the request.
				exitOnPause = true;
				GameCanvas.changeState(7);
				try {
					CMidlet.instance.platformRequest("http://games.publisher.example/more");
				} catch (Exception e) {
					System.out.println("Exception = " + e.toString());
				} catch (Error e) {
					System.out.println("Error = " + e.toString());
				}
				break;
			}
			case 14: {
				GameCanvas.changeState(6);
				break;
			}
			case 15: {
				changeState(22);
				break;
			}
			case 16: {
				System.gc();
				GameCanvas.changeState(3);
				break;
			}
			case 17: {
				soundEnabled = !soundEnabled;
				break;
			}
			case 18: {
				musicEnabled = !musicEnabled;
				break;
			}
			case 19: {
				drawFlags = 4369;
				GameCanvas.changeState(10);
				break;
			}
			case 20: {
				GameCanvas.changeState(7);
				break;
			}
			case 21: {

				Actor.kittens = 0;
				// restartPending makes state 12 wait one frame before resetting the level.
				restartPending = true;
				GameCanvas.changeState(12);
				break;
			}
			case 90: {
				// Writes the save record, then shows whether it worked.
				saveProgress();
				GameCanvas.changeState(97);
				break;
			}
			case 91: {
				// Reads the save; state 8 then checks saveFlag.
				loadProgress();
				GameCanvas.changeState(8);
				break;
			}
			default:
				break;
			}
			releaseKey(KEY_SOFT_LEFT | KEY_FIRE);
		}
	}

	/**
	 * Set by the restart action and cleared by state 12 on its first frame.
	 */
	public static boolean restartPending;

}
