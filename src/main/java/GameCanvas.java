import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 画布游戏引导
 */
public final class GameCanvas extends Canvas  implements Runnable {
    
	/**
	 * Every string in this class is written as Unicode escapes, so the source stays pure ASCII and
	 * compiles to the same text whatever source encoding javac assumes.
	 */
	private static String[] questDescs = {
			"\u4efb\u52a1\u4e00\uff1a\u627e\u5230\u5c71\u6d1e,\u5546\u8ba8\u5982\u4f55\u5fa1\u654c\u3002",
			"\u4efb\u52a1\u4e8c\uff1a\u627e\u5230\u6492\u65e6\uff0c\u5e76\u6467\u6bc1\u6492\u65e6\u7684\u9634\u8c0b\uff01"};
	private static String[] hintTexts = {
			"\u6309\u52A8", "\u952E\u8DF3\u8FC7\u52A8\u753B"};
	/**
	 * Entries carry their own leading or trailing spaces, so a value appended after one of them
	 * stays visibly separated from the label.
	 */
	private static String[] battleMessages = {
			"\u53D8\u8EAB\u6210\u4E3A\u96C4\u72EE! ",
			"\u53D8\u56DE\u5230 ",
			"\u653B\u51FB: ",
			" \u9632\u5FA1: "};
	private static String[] characterNames = {
			"\u62C9\u591A", "\u5FB7\u9686", "\u533B\u5E08\u8FEA\u4E9A"};
	private static String[] storyText = {
		"\n\n\u6545\u4E8B\u80CC\u666F\uFF1A\u5728\u7ECF\u5386\u51E0\u4E2A\u4E16\u7EAA\u7684\u548C\u5E73\u4E4B\u540E\uFF0C\u4E00\u6B21\u706B\u5C71\u55B7\u53D1\uFF0C\u610F\u5916\u4F7F\u9B54\u754C\u7684\u7ED3\u754C\u5931\u6548\uFF0C\u9B54\u9B3C\u6492\u65E6\u8D81\u673A\u8086\u610F\u7978\u4E71\u4EBA\u95F4\uFF0C\u56FD\u738B\u4E0E\u5C06\u519B\u7387\u4F17\u5C06\u6D88\u706D\u654C\u4EBA\uFF0C\u6700\u7EC8\u5C06\u6492\u65E6\u8D76\u56DE\u4E86\u9B54\u754C...\n\u6309\u952E\u5E2E\u52A9\uFF1A\n\u65B9\u5411\u952E\u53CA2\u30014\u30016\u30018\u952E: \u56DB\u65B9\u5411\u884C\u8D70\n\u5DE6\u8F6F\u952E\uFF1A\u6E38\u620F\u83DC\u5355\u3001\u786E\u5B9A\n\u53F3\u8F6F\u952E\uFF1A\u7CFB\u7EDF\u83DC\u5355\u3001\u53D6\u6D88\nOk\u548C5\u952E\uFF1A\u780D\u6740\n0\u952E\uFF1A\u53D8\u8EAB\u5361\u591A\n1\u952E\uFF1A\u53D8\u8EAB\u9686\u591A\n3\u952E\uFF1A\u53D8\u8EAB\u8FEA\u4E9A\n*\u952E\u5207\u6362\u6CD5\u672F\n#\u952E\u4F7F\u7528\u6CD5\u672F\n\u6C14\u69FD\u6EE1\u540E\uFF0C\u5355\u51FB7\u952E\uFF0C\u5FC5\u6740\n",
		"\n\u5E94\u7528\u540D\u79F0:\u70ED\u8840\u4F20\u5947\n\u7248\u672C\u53F7:V1.0.0\n\u516C\u53F8\u540D\u79F0:\u793a\u4f8b\u79d1\u6280\u6709\u9650\u516C\u53F8\n\u5BA2\u670D\u7535\u8BDD:4000000000  13800000000\n\u5BA2\u670D\u90AE\u7BB1:support@game.example\n\u516C\u53F8\u7F51\u7AD9:www.game.example"};
	/**
	 * Six entries; any cursor over this menu has to stay within 0 to 5.
	 */
	private static String[] mainMenuItems = {
			"\u65B0\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u6E38\u620F\u8BBE\u7F6E", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u5173\u4E8E",
			"\u9000\u51FA\u6E38\u620F"};
	private boolean optionScreenOpen;
	private static Image[] menuImages;
	private static String noRecordText = "\u6CA1\u6709\u8BB0\u5F55";
	//装备
	private static String[] equipCategoryNames = {
			"\u9888\u94FE", "\u6B66\u5668", "\u80F8\u7532", "\u624B\u6307", "\u88C5\u5907"};
	//商店
	private static String[] shopNames = {
			"\u7269\u54C1\u5E97\u94FA", "\u88C5\u5907\u5E97\u94FA"};
	//购买
	private static String[] buyOptions = {
			"\u4E70\u8FDB", "\u53D6\u6D88"};
	//出售
	private static String[] sellOptions = {
			"\u5356\u51FA", "\u53D6\u6D88"};
	//游戏菜单
	private static String[] gameMenuOptions =
	    {
			"\u6280\u80FD\u5B66\u4E60", 
			"\u6EE1\u8840\u6EE1\u84DD", 
			"\u7ACB\u5373\u5347\u7EA7", 
			"\u6781\u54C1\u88C5\u5907", 
			"\u65E0\u654C\u91D1\u8EAB", 
			"\u5B9E\u7528\u7269\u54C1",
			"\u8FD4\u56DE\u6E38\u620F", 
			"\u58F0\u97F3\uFF1A",
			"\u4FDD\u5B58\u6E38\u620F",
			"\u9000\u51FA\u6E38\u620F"};
	
	
	private static String[] onOffLabels =
	    {
			"\u5173", "\u5F00"};
	private static String[] levelUpMsgs =
	    {
			"\u4E0B\u7B49\u7EA7\u672A\u8FBE\u5230\uFF0C\u4E0D\u53EF\u4EE5\u5347\u7EA7",
	        "\u53EF\u4EE5\u5347\u7EA7"};
	private static String[] skillStatLabels =
	    {
			"\u4F24\u5BB3\uFF1A",
	        "\u6D88\u8017\u6CD5\u672F\uFF1A",
	        "\u6700\u5927\u7B49\u7EA7\uFF1A",
	        "\u9700\u8981\u6280\u80FD\u70B9\uFF1A"};
	private static String[] noSkillPointMessages =
	    {
			"\u6CA1\u6709\u8DB3\u591F\u7684\u6280\u80FD\u70B9",
	        "\u4E0D\u53EF\u4EE5\u5347\u7EA7\uFF01"};
	private static String[] actionErrorMessages =
	    {
			"\u4E0D\u80FD\u4F7F\u7528\u6B64\u6CD5\u672F\uFF01",
	        "\u5185\u529B\u4E0D\u591F\uFF01"};
	private static String[] heroMsgs =
	    {
			"\u96C4\u72EE\u662F\u4E0D\u80FD\u5F97\u5230",
	        "\u8FEA\u4E9A\u7684\u5E2E\u52A9\u7684\uFF01"};

	private static String[] headerLabels =
	    {
			"\u5C5E\u6027",
	        "\u8BF4\u660E"};
	private static String[] armorStatLabels =
	    {
			"\u8840",
	        "\u529B\u91CF",
	        "\u9632\u5FA1",
	        "\u5185\u529B\u63d0\u5347",
	        "\u9700\u8981\u7b49\u7ea7"};
	
	private static String[] bloodManaLabels =
	    {
			"\u8840", 
			"\u5185\u529B"};
	/**
	 * Public and static with no initializer, so these are null until assigned, and any class that
	 * reads them first gets a NullPointerException.
	 */
	public static String[] menuLabels;
	public static String[] actorNames;
	/**
	 * The first tip is several literals joined with +. Java folds them into one constant string at
	 * compile time, so it is still a single entry and costs nothing at runtime.
	 */
	private static String[] tipTexts =
	    {
	        "\u6E38\u620F\u63D0\u793A\uFF0C"
	    		+ "* \u952E: \u5207\u6362\u6CD5\u672F\uFF0C"
	    		+ "# \u952E\uFF1A\u4F7F\u7528\u5F53\u524D\u9009\u4E2D\u6CD5\u672F\uFF0C"
	    		+ "5 \u952E\u548COK\u952E\uFF1A\u653B\u51FB\u654C\u4EBA\uFF0C"
	    		+ "7\u952E\uFF1A\u6C14\u69FD\u6EE1\u65F6\u53EF\u91CA\u653E\u5FC5\u6740\uFF0C"
	    		+ "0\u952E\uFF1A\u53D8\u8EAB\u5361\u591A\u30011\u952E\uFF1A\u53D8\u8EAB\u5FB7\u9686"
	    		+ "\u30013\u952E\uFF1A\u53D8\u8EAB\u8FEA\u4E9A",
	        "\u4ECA\u5929\u5929\u6C14\u5F02\u5E38\uFF01",
	        "\u9B54\u65CF\u53C8\u53D1\u52A8\u4E86\u6218\u4E89\uFF01",
	        "\u95EA\u7535\u4EA4\u52A0\uFF0C\u4E00\u573A\u98CE\u66B4\u5373\u5C06\u800c\u6765\uFF01",
	        "\u6CE8\u610F\u968F\u65F6\u89C2\u5BDF\u6C14\u7684\u72B6\u51B5\uFF01",
	        "\u524D\u65B9\u5341\u5206\u5371\u9669\uFF0C\u8981\u591A\u52A0\u5C0F\u5FC3\uFF01"};
	/**
	 * Eight {name, description} pairs. skillX and skillY also have eight entries, one screen
	 * position per row here at the same index. Adding or removing a skill means changing all three
	 * arrays together.
	 */
	private static String[][] skillInfos = {
	    {
	    "\u62A4\u4F53\u672F", "\u53EF\u4EE5\u4FDD\u62A4\u81EA\u5DF1\u8EAB\u4F53\uFF0C\u6297\u51FB\u6253\u3002"},
	    {
	    "\u901F\u653B\u51B3", "\u653B\u51FB\u901F\u5EA6\u5FEB\uFF01"},
	    {
	    "\u65CB\u98CE\u65A9", "\u653B\u51FB\u8303\u56F4\u5927\uFF0C\u53EF\u6709\u6548\u653B\u51FB\u654C\u4EBA\uFF01"},
	    {
	    "\u56DE\u5929\u672F", "\u5F3A\u5927\u7684\u9B54\u6CD5\u653B\u51FB\uFF0C\u4F7F\u654C\u4EBA\u9B54\u6CD5\u51CF\u5F31\u3002"},
	    {
	    "\u706B\u7206\u672F", "\u7206\u53D1\u706B\u5C71\u4E00\u6837\u7684\u529B\u91CF\uFF01"},
	    {
	    "\u6C34\u4E4B\u6CD5", "\u53EC\u5524\u6C34\u795E\uFF0C\u964D\u4F4E\u654C\u4EBA\u653B\u51FB\u529B\u91CF\uFF01"},
	    {
	    "\u5730\u72F1\u4E4B\u9F99", "\u795E\u5251\u593A\u9B44\u3002"},
	    {
	    "\u9B54\u5492\u4e4b\u672f", "\u964d\u670d\u4e4b\u672f\uff01"}};
	/**
	 * Unlike the literal tables above, these arrays stay null until something assigns them, so
	 * reading them first throws NullPointerException.
	 */
	private static String[][] armorNames;
	private static String[][] consumableTable;
	private static byte[] mapData;
	private static byte[] extraMapData;
	private static int[][] armorStats;
	private static int[][] accessoryStats;
	/**
	 * These static finals have no initializer, so Java requires each one to be assigned exactly
	 * once in a static initializer of this class. A missing or second assignment will not compile.
	 */
	static final int[][] frameTable;
	private static byte cursorSide;
	private static byte fontSizeB;
	/**
	 * Package-private and static, so other classes in the package can read and change these values
	 * directly, and every canvas instance shares them.
	 */
	static byte state;
	static byte phase;
	private Controller helpPanel;
	private boolean isPaused;
	private boolean isMuted;
	private boolean isFighting;
	private boolean downHeld;
	private boolean docOpened;
	final static Font smallFont;
	final static Font largeFont;
	private static Font titleFont;
	final static int lineHeight;
	final static int panelPadding;
	private Thread gameThread;
	private static long frameDelay;
	static ResourcePack mainPak;
	static ResourcePack coPak;
	public static int screenWidth;
	public static int screenHeight;
	static Random random;
	private static Image backdropImage; 
	private static Image[] animFrames; 
	private static Image cursorImage;
	static Image bgImage;
	private static Image deadImage;
	private static String[] dialogLines;
	private int cursorX;
	private int cursorY;
	private int dialogCharIndex;
	private int portraitSide;
	private boolean dialogComplete;
	static Image attackImage;
	static Image iconImage;
	private static Image backImage;
	private static Image[] digitImages;
	private static Image[] buttonImages;
	private static Image[] hpImages;
	private static Image itemImage;
	private static Image loadImage;
	private static Image[] dialogImages;
	private static Image[] listImages;
	private static Image[] bossFrames;
	private static Image[] effectImages;
	private static Image bannerImage;
	private static Image buttonImage;
	private static Image numberImage;
	private static Image barImage;
	private static Image arrowImage;
	private static Image armImage;
	private static Image[] actionImages;
	private static Image equipImage;
	private static Image[] arrowImages;
	private static Image roleEquipImage;
	private static Image[] playerImages;
	private static Image[] hudImages;
	private static byte gameState;
	private static int barProgress;
	private byte[][] groundTiles;
	private byte[][] grid;
	public static byte[] saveData;
	public static byte saveVersion;
	private Image tileSheet;
	static Actor player;
	private static int actorCount;
	private static int effectCount;
	private static Actor[] actors;
	private static SpriteEffect[] effects;
	private int cameraX;
	private int cameraY;
	private int mapCols;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	private int viewCols;
	private int viewRows;
	/**
	 * Stored as byte, so a count above 127 wraps to a negative value.
	 */
	private static byte cacheCount;
	private static byte cacheSize;
	private static String[] cacheKeys;
	private static Image[] cacheImages;
	private boolean blockedFlag;
	private boolean collisionFlag;
	private int msgX;
	private int lastTileKey;
	private int moveStep;
	static int animTick2;
	int frameCount = 0;
	private int dialogSelection = 0;
	private static String[] fileNames;
	private static int panelX;
	static int panelWidth;
	private static int panelHeight;
	static int messageWidth;
	static int messageHeight;
	private int enemyHp;
	private int enemyAtk;
	private boolean actionHeld;
	private int lastKey;
	private long keyTime;
	private Player bgmPlayer;
	private Image iconBuffer;
	private static Graphics backBuffer;
	public static Graphics graphics;
	private int cachedLeft;
	private int cachedTop;
	private int cachedRight;
	private int cachedBottom;
	private int bufWidth;
	private int bufHeight;
	private boolean isAttacking;
	public static int activeSkillId;
	private static byte[] keyCodesIn;
	private static byte[] keyCodesOut;
	private MenuCursor menuBar;
	private MenuCursor bagMenu;
	private MenuCursor menuPanelC;
	private MenuCursor buttonA;
	private MenuCursor armMenu;
	private MenuCursor buttonC;
	/**
	 * Read in parallel with monsterAtkTable. Both have seven entries, so index i gives one
	 * monster's HP and attack; for example, index 1 is 21 HP and 48 attack. Changing the length of
	 * one without the other breaks the pairing.
	 */
	private int monsterHpTable[] = {68, 21, 67, 114, 45, 74, 103};
	private int monsterAtkTable[] = {18, 48, 83, 46, 145, 145, 145};
	private int labelX = 72;
	private int labelY = 55;
	private static byte[][] groupIds;
	private static byte[] indexIds;
	private static byte[] equipSlots; 
	private static byte[] bagItems;
	private static byte[] inventoryFlags; 
	private static byte[] actionSlots;
	private static byte[] actionFlags; 
	private static byte[] indexListD;
	private static int equipCursor; 
	private static int bagCursor; 
	private static int bagScroll; 
	private static int actionOffset;
	private static int actionPos;
	private static int animating;
	private static int cooldownG;
	private static int cooldownH;
	private static int cooldownI;
	private static int cooldownJ; 
	private boolean firstRun = true;
	private int menuState = 0;
	private int shakeTarget = -4; 

	private static int dialogIndex;
	private boolean isMusicOn = true;
	private boolean hasRecord = false;
	private int tileCount;
	private int introScrollY;
	private int menuTop;
	private int menuSlide;
	private static int animTicks;
	private static String[] scriptLines;
	private static int dropRate;
	private static int dropItemId;
	private static Command[] commands;
	private static int scriptVarWriteIndex;
	private static int commandCount;
	private String[] mapNames;
	private int[] mapIds;
	private static int currentStage;
	private static int currentType;
	private static int[][] pathX;
	private static int[][] pathY;
	private boolean effectActive = false;
	private Image[] effectFrames; 
	private int effectStep;
	private int effectIndex = 0;
	private int effectBaseX;
	private int effectBaseY;
	private int effectTick;
	private boolean dialogOpen = false;
	private int deathTimer = 0;
	private Image[] armorImages;
	private int armorIndex;
	private int flashSpeed = 5;
	private int docFrames;
	private int maxRage = 20;
	private String currentMapName;
	
	private int mapWidth;
	private int labelWidth;
	private boolean compactLayout;
	private int mapLoadStep;
	private int doorCount = 5;
	private int dropMultiplier = 1;
	private int lootTimer;
	private int comboTimer = 0;
	private int messagePhase;
	private int scrollLimitY;
	/**
	 * Paired with skillY by index. Column 50 holds the first three skills and column 100 the other
	 * five; for example, entry 3 sits at (100, 145) and entry 7 at (100, 53).
	 */
	private int skillX[] = {50, 50, 50, 100, 100, 100, 100, 100};
	private int skillY[] = {145, 122, 99, 145, 122, 99, 76, 53};
	private int comboStep = 0;
	private int comboWindow = 0;
	private int comboHits = 0;
	private static int difficulty;
	private int selectedSkill;
	
	private int nameWidth;
	private int energy;
	int tickCount = 0;
	private int castTimer;
	private boolean errorVisible;
	private int castProgress;
	private boolean isStunned;
	private int menuErrorTimer;
	private boolean energyWarnVisible; 
	private int energyWarnTimer;
	private boolean equipErrorVisible;
	private int burnTimer;
	private byte errorIndex = 0;
	/**
	 * Eight slots, all zero when the canvas is created; any key index used with this array must
	 * stay within 0 to 7.
	 */
	int[] keyStates = new int[8];
	private int helpPage = 0;
	private static String[] characterNames2;
	private static String[] faceImagePaths;
	private String[] dialogLines2;
	private boolean dialogVisible;
	private boolean isConfirmed;
	private int choiceIndex;
	private int choiceCount;
	private int choiceX;
	private int choiceY;
	/**
	 * Starts at -1, outside every array range, so it has to be set before it is used as an index.
	 */
	public int selectedIndex = -1;
	private int fadeTimer = 0;
	private int pageX;
	private int energy2; 
	private boolean hasPending; 

	/**
	 * These start as empty strings rather than null, so string calls on them do not throw before
	 * they are first assigned.
	 */
	private String loadingText = "";
	private String guildName = "";
	private String mapName = "";
	private long frameStartMs; 
	private long elapsedTime; 
	private int fadeState = 0; 
	private boolean fadeActive;
	private int fadeHeight;
	private int fadeStep;
	private int countdownTicks;
	private int countdownLimit;
	private boolean countdownActive;
	private boolean busy;
	private int animTick;
	private int animPhase;
	private static Image[] animFrames2;
	private static Image[] effectFramesB;
	private static boolean hasHitEffect; 
	private boolean finished;
	private int eventIndex;
	private int eventCount;
	private static Image backgroundImage; 
	private boolean isQuitting; 
	private boolean dialogPending;
	static boolean interrupted;
	private String lastError;
	private boolean isBossMap;
}
