import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Full-screen MIDP canvas that runs its own loop thread and keeps the game's lookup tables in
 * static fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static String[] mainMenu = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
			"\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
	public static String[] textLines;
	public static String[] extraTextLines;
	private static String[][] equipmentInfo;
	private static String[][] consumableInfo;
	private static byte[] equipmentIndexes;
	private static byte[] consumableIndexes;
	private static int[][] equipmentStats;
	private static int[][] consumableStats;
	static final int[][] levelTable;
	static byte screenState;
	static byte subState;
	private CanvasController controller;
	static final Font smallFont;
	static final Font largeFont;
	private static Font boldFont;
	static final int smallFontHeight;
	static final int largeFontHeight;
	private Thread t;
	private static long frameDelay;
	public static int w;
	public static int h;
	static Random r;
	private static Image logoImage;
	private static byte stage;
	private static int hpBarWidth;
	public static byte saveVersion;
	private static Actor[] list;
	private static SpriteEffect[] effects;
	private static byte imageCacheSize;
	private static String[] cacheKeys;
	private static Image[] cacheImages;
	private static int dialogHeight;
	public static int screenType;
	private static byte[] codesA;
	private static byte[] codesB;
	private static byte[][] itemGroups;
	private static byte[] slotOrder;
	private static byte[] actionItem;
	private static byte[] saveArr;
	private static byte[] saveBackup;
	private static int bulletItem;
	private static int transitionDelay;
	private static String[] messageLog;
	private static EventEntry[] events;
	private static int eventCount;
	private static int eventIndex;
	private static int[][] x;
	private static int[][] y;
	private static int stageCount;
	private static String[] characterNames;
	private static String[] facePaths;
	private int fadeState = 0;
	private boolean fadeActive;
	private int fadeHeight;
	private int fadeStep;
	private boolean busy;
	private int animTick;
	private int animPhase;
	private static Image[] hitFrames;
	private static Image[] hitNumberFrames;
	private static boolean firstHitEffect;

	static {
		final String[] array = {"ID", "\u9053\u5177\u540d\u5b57", "\u8840", "\u529b\u91cf", "\u9632\u5fa1", "\u5185\u529b", "\u4f69\u5e26\u90e8\u4f4d", "\u9053\u5177\u63cf\u8ff0"};
		// Each row is ID, name, slot and description, and the ID text equals the row index. The
		// header array above lists eight columns, but these rows hold only four.
		equipmentInfo = new String[][] {
			{"0", "\u6807\u5fd7\u5934\u5dfe ", "\u5934\u9970", "\u4f69\u5e26\u9970\u54c1\uff0c\u8d35\u65cf\u8eab\u4efd\u7684\u8c61\u5f81\u3002"},
			{"1", "\u767d\u91d1\u5708", "\u5934\u9970\u7269", "\u7531\u96be\u5f97\u4e00\u89c1\u7684\u5b9d\u77f3\u4e32\u767d\u91d1\u505a\u6210\uff0c\u6781\u5176\u73cd\u8d35\uff0c\u80fd\u63d0\u9ad8\u81ea\u8eab\u7684\u80fd\u529b\u3002"},
			{"2", "\u91d1\u5934\u5708 ", "\u5934\u9970\u7269", "\u7a00\u4e16\u73cd\u5b9d\uff0c\u53ef\u6fc0\u53d1\u4f53\u5185\u7684\u6f5c\u5728\u80fd\u91cf\u3002"},
			{"3", "\u666e\u5200", "\u6b66\u5668 ", "\u4f20\u8bf4\u4e2d\u7684\u5b9d\u5200\uff0c\u524a\u94c1\u5982\u6ce5\uff0c\u5341\u5206\u96be\u5f97\u3002"},
			{"4", "\u5de8\u5251 ", "\u6b66\u5668", "\u7528\u7a00\u6709\u91d1\u5c5e\u6240\u94f8\u9020\u7684\u5de8\u5251\uff0c\u514b\u654c\u5343\u519b\uff0c\u5251\u4e2d\u7684\u4e0a\u54c1\u3002"},
			{"5", "\u7384\u94c1\u5251 ", "\u6b66\u5668", "\u7384\u94c1\u4e43\u662f\u5929\u5916\u98de\u77f3\uff0c\u767e\u5e74\u96be\u5bfb\u3002\u4f46\u81ea\u8eab\u91cd\u91cf\u6781\u5927\uff0c\u5a01\u529b\u5de8\u5927\u3002"},
			{"6", "\u9f99\u773c\u5251", "\u6b66\u5668", "\u5251\u8eab\u867d\u7136\u77ed\u5c0f\uff0c\u4f46\u5a01\u529b\u5341\u5206\u60ca\u4eba\u3002\u6301\u6b64\u5251\u8005\u5982\u6709\u6b7b\u795e\u62a4\u4f53\u3002"},
			{"7", "\u5929\u7f61\u5251 ", "\u6b66\u5668", "\u6b63\u6c14\u4e4b\u5251\uff0c\u6b64\u5251\u64c5\u957f\u9632\u5fa1\u53cd\u51fb\uff0c\u6740\u654c\u4e8e\u987b\u81fe\u4e4b\u95f4\u3002"},
			{"8", "\u718a\u76ae\u8884", "\u80f8\u7532", "\u9632\u5fa1\u88c5\u5907\uff0c\u4e5f\u53ef\u62b5\u5fa1\u5bd2\u51b7\u3002"},
			{"9", "\u52c7\u58eb\u94c1\u8884", "\u80f8\u7532", "\u53ef\u627f\u53d7\u8f83\u9ad8\u7684\u653b\u51fb\uff0c\u4f46\u5341\u5206\u6c89\u91cd\u3002"},
			{"10", "\u6218\u58eb\u51ef\u7532", "\u80f8\u7532", "\u9632\u5fa1\u529b\u5f88\u9ad8\uff0c\u8010\u5404\u79cd\u653b\u51fb\u3002"},
			{"11", "\u5723\u6218\u76d4\u7532", "\u80f8\u7532", "\u9632\u5fa1\u529b\u6781\u9ad8\uff0c\u6781\u4e3a\u7f55\u89c1\u4e4b\u7269\uff0c\u53ef\u63d0\u5347\u81ea\u8eab\u80fd\u529b\u3002"},
			{"12", "\u5168\u94a2\u76d4\u7532", "\u80f8\u7532", "\u4e0a\u7b49\u94a2\u6750\u953b\u9020\uff0c\u7a7f\u540e\u65e0\u4eba\u80fd\u654c\u3002"},
			{"13", "\u739b\u7459\u6212\u6307 ", "\u624b\u6307", "\u4e0a\u7b49\u7fe1\u7fe0\u6240\u52a0\u5de5\u6210\u7684\u6212\u6307\uff0c\u4f69\u5e26\u540e\u53ef\u4ee5\u589e\u52a0\u80fd\u529b\u3002"},
			{"14", "\u5b9d\u77f3\u6212\u6307 ", "\u624b\u6307", "\u80fd\u63d0\u9ad8\u4f7f\u7528\u8005\u7684\u6c14\u8840\u503c\uff0c\u4f7f\u5176\u7cbe\u529b\u65fa\u76db\u3002"},
			{"15", "\u795d\u798f\u6212\u6307 ", "\u624b\u6307", "\u63d0\u5347\u5e78\u8fd0\u503c\uff0c\u4e5f\u63d0\u9ad8\u653b\u51fb\u529b\u3002"}
		};
		consumableInfo = new String[][] {
			{"\u767e\u5e74\u86c7\u679c", "\u4f7f\u7528\u7269\u54c1", "\u7f55\u89c1\u7684\u6c34\u679c\uff0c\u80fd\u8fc5\u901f\u6062\u590d\u6c14\u3002"},
			{"\u73cd\u73e0\u7389\u868c", "\u4f7f\u7528\u7269\u54c1", "\u6b64\u7269\u6062\u590d\u6c14\uff0c\u6548\u679c\u975e\u5e38\u663e\u8457\u3002"},
			{"\u4ed9\u8c46", "\u4f7f\u7528\u7269\u54c1", "\u5927\u8865\u4e4b\u7269,\u529f\u6548\u662f\u666e\u901a\u5927\u8c46\u7684\u5343\u500d\uff0c\u6709\u8865\u8db3\u8840\u6c14\u4e4b\u529f\u6548\u3002"},
			{"\u7f8a\u6392", "\u4f7f\u7528\u7269\u54c1", "\u79d1\u5b66\u7684\u52a0\u5de5\u624b\u6bb5,\u505a\u51fa\u7684\u5f3a\u8eab\u5065\u4f53\u4e4b\u7269\u54c1"},
			{"\u4ed9\u4eba\u8349", "\u4f7f\u7528\u7269\u54c1", "\u8fc5\u901f\u6062\u590d\u6c14\uff0c\u4f7f\u4eba\u795e\u6e05\u6c14\u723d\u3002"},
			{"\u51ac\u590f\u8349", "\u4f7f\u7528\u7269\u54c1", "\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u4f53\u6c14\uff0c\u6548\u679c\u597d\u3002"},
			{"\u6c34\u4e4b\u8349", "\u4f7f\u7528\u7269\u54c1", "\u836f\u4e2d\u738b\u4faf\uff0c\u767e\u5e74\u96be\u5f97\u7684\u5b9d\u836f\u3002"},
			{"\u9752\u83b2\u8349", "\u4f7f\u7528\u7269\u54c1", "\u836f\u8349\u4e2d\u7684\u6781\u54c1,\u53ef\u4ee5\u8fc5\u901f\u6062\u590d\u5185\u529b\u3002"}
		};
		// Entries are row indexes into equipmentInfo and equipmentStats, so each must stay below
		// 16.
		equipmentIndexes = new byte[] {
			0, 1, 3, 4, 8, 9, 10, 13
		};
		// Entries are row indexes into consumableInfo and consumableStats, so each must stay below
		// 8.
		consumableIndexes = new byte[] {
			0, 1, 3, 4, 5
		};
		// Parallel to equipmentInfo by row. Column 0 goes 0, 1, 2, 3 in the same row runs where
		// the slot text in equipmentInfo repeats: rows 0-2, 3-7, 8-12 and 13-15.
		equipmentStats = new int[][] {
			{0, 3, 0, 20, 5, 10, 0},
			{0, 10, 0, 20, 10, 30, 2},
			{0, 20, 0, 20, 20, 80, 10},
			{1, 0, 10, 0, 0, 15, 0},
			{1, 0, 20, 0, 0, 30, 1},
			{1, 0, 40, 0, 0, 50, 5},
			{1, 0, 60, 0, 0, 80, 10},
			{1, 0, 100, 0, 0, 120, 16},
			{2, 5, 0, 20, 5, 10, 0},
			{2, 15, 0, 35, 8, 20, 4},
			{2, 30, 0, 40, 10, 40, 6},
			{2, 60, 0, 60, 20, 80, 12},
			{2, 100, 0, 80, 40, 130, 30},
			{3, 8, 0, 20, 0, 20, 0},
			{3, 15, 0, 20, 10, 0, 7},
			{3, 30, 0, 20, 25, 0, 13}
		};
		// Parallel to consumableInfo by row. Column 0 is 0 for rows 0-3 and 1 for rows 4-7.
		consumableStats = new int[][] {
			{0, 20, 0, 0, 0, 10},
			{0, 30, 0, 0, 0, 20},
			{0, 60, 0, 0, 0, 30},
			{0, 100, 0, 0, 0, 40},
			{1, 0, 0, 0, 20, 15},
			{1, 0, 0, 0, 30, 20},
			{1, 0, 0, 0, 60, 30},
			{1, 0, 0, 0, 80, 35}
		};
		// Eight rows of four values. Column 0 never falls from one row to the next, rising from 0
		// to 80.
		levelTable = new int[][] {
			{0, 30, 6, 2},
			{30, 20, 4, 6},
			{35, 25, 6, 8},
			{40, 30, 5, 10},
			{50, 35, 4, 13},
			{60, 40, 5, 15},
			{70, 45, 5, 20},
			{80, 30, 6, 30}
		};
		// MIDP arguments are face, style and size: system face, plain style, small size. Both
		// fonts get the same arguments, so their heights are equal.
		smallFont = Font.getFont(0, 0, 8);
		largeFont = Font.getFont(0, 0, 8);
		// Style 1 is bold; face and size match the other two fonts.
		boldFont = Font.getFont(0, 1, 8);
		smallFontHeight = smallFont.getHeight();
		largeFontHeight = largeFont.getHeight();
		r = new Random();
		stage = 1;
		hpBarWidth = 400;
		saveVersion = 28;
		list = new Actor[200];
		effects = new SpriteEffect[200];
		imageCacheSize = 20;
		// Parallel to cacheImages. The literal 20 must stay equal to imageCacheSize.
		cacheKeys = new String[20];
		cacheImages = new Image[imageCacheSize];
		// Room for five lines of small text plus 26 pixels. A font height of 15 gives 15 * 5 + 26
		// = 101.
		dialogHeight = smallFontHeight * 5 + 26;
		codesA = new byte[] {
			1, 6, 2, 5, 20, 22, 21
		};
		codesB = new byte[] {
			-1, -2, -3, -4, -5, -6, -7
		};
		itemGroups = new byte[][] {
			{0, 1, 2, 5, 6, 7, 10, 13, 14},
			{2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}
		};
		slotOrder = new byte[] {
			0, 1, 2, 3, 4, 5, 6, 7
		};
		bulletItem = 0;
		messageLog = new String[100];
		events = new EventEntry[50];
		eventCount = 0;
		eventIndex = 0;
		// Row lengths here (8, 11, 10) match the rows of y one for one, so x[i][j] and y[i][j]
		// form a point.
		x = new int[][] {
			{21, 40, 58, 89, 110, 126, 147, 167},
			{13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
			{0, 29, 56, 59, 58, 60, 81, 78, 83, 110}
		};
		y = new int[][] {
			{97, 107, 113, 104, 117, 108, 97, 113},
			{208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31},
			{140, 144, 142, 130, 94, 77, 54, 21, 7, 4}
		};
		stageCount = 2;
		// Parallel to facePaths: name i uses face resource i. Both hold seven entries.
		characterNames = new String[] {
			"\u5361\u591a", "\u5fb7\u9686", "\u533b\u5e08", "\u58eb\u5175", "\u4eba\u7c7b\u56fd\u738b", "\u8428\u9c81\u5c06\u519b", "\u6492\u65e6"
		};
		facePaths = new String[] {
			"/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace", "/peoKingFace", "/baMuFace"
		};
	}

	/**
	 * The loop thread is started last, so every field is already set when run begins.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		this.controller = new CanvasController(this);
		GameCanvas.w = 240;
		GameCanvas.h = 320;
		// pick the layout variant from the screen height
		if (GameCanvas.h == 182) {
			GameCanvas.screenType = 1;
			GameCanvas.h = 204;
		}
		else if (GameCanvas.h == 144) {
			GameCanvas.screenType = 0;
			GameCanvas.h = 208;
		}
		else if (GameCanvas.h == 220) {
			GameCanvas.screenType = 2;
			GameCanvas.h = 220;
		}
		if (GameCanvas.screenType == 3) {
			GameCanvas.mainMenu = new String[] {
				"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
			};
			GameCanvas.pauseMenu = new String[] {
				"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
			};
		}
		else if (GameCanvas.screenType == 1) {
			GameCanvas.helpPages[0] = "\n\n\u5728\u7ecf\u5386\u51e0\u4e2a\u4e16\u7eaa\u7684\u548c\u5e73\u4e4b\u540e\uff0c\u4e00\u6b21\u706b\u5c71\u55b7\u53d1\uff0c\u610f\u5916\u4f7f\u9b54\u754c\u7684\u7ed3\u754c\u5931\u6548\uff0c\u9b54\u9b3c\u6492\u65e6\u8d81\u673a\u8086\u610f\u7978\u4e71\u4eba\u95f4\uff0c\u56fd\u738b\u4e0e\u5c06\u519b\u7387\u4f17\u5c06\u6d88\u706d\u654c\u4eba\uff0c\u6700\u7ec8\u5c06\u6492\u65e6\u8d76\u56de\u4e86\u9b54\u754c...\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u780d\u6740\n0\u952e\uff1a\u53d8\u8eab\u5361\u591a\n1\u952e\uff1a\u53d8\u8eab\u5fb7\u9686\n3\u952e\uff1a\u53d8\u8eab\u8fea\u4e9a\n*\u952e\u5207\u6362\u6cd5\u672f\n#\u952e\u4f7f\u7528\u6cd5\u672f\n\u6c14\u69fd\u6ee1\u540e\uff0c\u5355\u51fb7\u952e\uff0c\u5fc5\u6740\n";
		}
		GameCanvas.actionItem = new byte[4];
		// The save buffer and its backup must stay the same length.
		GameCanvas.saveArr = new byte[36];
		GameCanvas.saveBackup = new byte[36];
		GameCanvas.logoImage = loadImage("/logo.png");
		GameCanvas.screenState = 1;
		// These arrays are static and outlive any one canvas, so a new canvas would otherwise keep
		// the previous one's actors and effects.
		for (int i = 0; i < GameCanvas.list.length; ++i) {
			GameCanvas.list[i] = null;
		}
		for (int i = 0; i < GameCanvas.effects.length; ++i) {
			GameCanvas.effects[i] = null;
		}
		GameCanvas.frameDelay = 20L;
		(this.t = new Thread(this)).start();
	}

	/**
	 * State 0 grows the height from 0 by 4, and state 2 shrinks it from 30 by 4 (26, 22, ...). Any
	 * other state keeps the previous height and step.
	 */
	private void startTransition(final int fadeState) {
		this.fadeActive = true;
		this.fadeState = fadeState;
		if (fadeState == 0) {
			this.fadeHeight = 0;
			this.fadeStep = 4;
		}
		else if (fadeState == 2) {
			this.fadeHeight = 30;
			this.fadeStep = -4;
		}
		GameCanvas.transitionDelay = 4;
	}

	/**
	 * Phase 0 loads one hit frame and phase 1 loads two, each with five number frames. Any other
	 * phase reuses the arrays from the last call. On a first call those arrays are null, and the
	 * resulting exception is swallowed below.
	 */
	private void startEffect(final int animPhase) {
		this.busy = true;
		this.animPhase = animPhase;
		this.animTick = 0;
		if (animPhase == 0) {
			// Set only for phase 0; no other phase clears it.
			GameCanvas.firstHitEffect = true;
			GameCanvas.hitFrames = new Image[1];
			GameCanvas.hitNumberFrames = new Image[5];
		}
		else if (animPhase == 1) {
			GameCanvas.hitFrames = new Image[2];
			GameCanvas.hitNumberFrames = new Image[5];
		}
		// missing images leave the effect without frames
		try {
			for (int i = 0; i < GameCanvas.hitFrames.length; ++i) {
				// Loads /hit0.png, /hit1.png and so on. One failed load stops both loops, so
				// earlier frames stay loaded and later slots stay null.
				GameCanvas.hitFrames[i] = Image.createImage(new StringBuffer().append("/hit").append(i).append(".png").toString());
			}
			for (int i = 0; i < GameCanvas.hitNumberFrames.length; ++i) {
				// Loads /hitNum0.png through /hitNum4.png, only if every hit frame loaded first.
				GameCanvas.hitNumberFrames[i] = Image.createImage(new StringBuffer().append("/hitNum").append(i).append(".png").toString());
			}
		}
		catch (Exception ex) {}
	}
}
