import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 画布游戏引导
 */
public final class GameCanvas extends Canvas implements Runnable {

    
	/**
	 * The strings of these tables are written as Unicode escapes, so they read the same whatever
	 * source encoding javac assumes.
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
	private static Image[] optionImages;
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
	public static String[] spriteNames;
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
	private static String[][] equipmentInfo;
	private static String[][] consumableInfo;
	private static byte[] equipmentDrops;
	private static byte[] consumableDrops;
	private static int[][] equipmentStats;
	private static int[][] consumableStats;
	/**
	 * These static finals have no initializer, so Java requires each one to be assigned exactly
	 * once in a static initializer of this class. A missing or second assignment will not compile.
	 */
	static final int[][] skillStats;
	private static byte cursorSide;
	private static byte returnState;
	/**
	 * Package-private and static, so other classes in the package can read and change these values
	 * directly, and every canvas instance shares them.
	 */
	static byte state;
	static byte phase;
	private Controller paidPrompts;
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean inputLocked;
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
	private static Image faceImage; 
	private static Image[] dialogFrameImages; 
	private static Image cursorImage;
	static Image bgImage;
	private static Image deadImage;
	private static String[] dialogLines;
	private int dialogTopLine;
	private int dialogTypingLine;
	private int dialogCharIndex;
	private int portraitSide;
	private boolean dialogComplete;
	static Image attackImage;
	static Image iconImage;
	private static Image logoImage;
	private static Image[] titleImages;
	private static Image[] buttonImages;
	private static Image[] hpImages;
	private static Image minimapImage;
	private static Image loadBarImage;
	private static Image[] gameMenuImages;
	private static Image[] listImages;
	private static Image[] skillImages;
	private static Image[] effectImages;
	private static Image roleImage;
	private static Image roleStateImage;
	private static Image numberImage;
	private static Image boxImage;
	private static Image boxIndexImage;
	private static Image armImage;
	private static Image[] dialogButtonImages;
	private static Image equipImage;
	private static Image[] scrollBarImages;
	private static Image roleEquipImage;
	private static Image[] panelImages;
	private static Image[] hudImages;
	private static byte soundSetting;
	private static int transformTimer;
	private byte[][] groundTiles;
	private byte[][] grid;
	public static byte[] spriteData;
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
	private boolean touchedPlayer;
	private int mapReadPos;
	private int lastTileKey;
	private int lastActorId;
	static int frameTick;
	int cursor = 0;
	private int dialogSelection = 0;
	private static String[] textLines;
	private static int textPanelHeight;
	static int panelWidth;
	private static int panelHeight;
	static int messageWidth;
	static int messageHeight;
	private int executedCount;
	private int totalCommandCount;
	private boolean keyPending;
	private int lastKey;
	private long keyTime;
	private Player bgmPlayer;
	private Image mapBufferImage;
	private static Graphics backBuffer;
	public static Graphics graphics;
	private int cachedLeft;
	private int cachedTop;
	private int cachedRight;
	private int cachedBottom;
	private int bufWidth;
	private int bufHeight;
	private boolean redrawAllTiles;
	public static int layoutVariant;
	private static byte[] deviceKeyCodes;
	private static byte[] mappedKeyCodes;
	private MenuCursor menuBar;
	private MenuCursor skillPanel;
	private MenuCursor statusPanel;
	private MenuCursor equipPanel;
	private MenuCursor itemPanel;
	private MenuCursor questPanel;
	/**
	 * Read in parallel with equipSlotY. Both have seven entries, so index i gives one slot's
	 * offset on the equipment screen; for example, index 1 is at (21, 48). Changing the length of
	 * one without the other breaks the pairing.
	 */
	private int equipSlotX[] = {68, 21, 67, 114, 45, 74, 103};
	private int equipSlotY[] = {18, 48, 83, 46, 145, 145, 145};
	private int labelX = 72;
	private int labelY = 55;
	private static byte[][] equipShopStock;
	private static byte[] itemShopStock;
	private static byte[] equipSlots; 
	private static byte[] bagView;
	private static byte[] equipBag; 
	private static byte[] itemView;
	private static byte[] itemBag; 
	private static byte[] shopView;
	private static int equipCursor; 
	private static int bagCursor; 
	private static int bagScroll; 
	private static int itemScroll;
	private static int itemCursor;
	private static int selectedButton;
	private static int sellCursor;
	private static int sellScroll;
	private static int buyCursor;
	private static int buyScroll; 
	private boolean firstRun = true;
	private int textScrollY = 0;
	private int textScrollStep = -4; 

	private static int framePainted;
	private boolean isMusicOn = true;
	private boolean hasRecord = false;
	private int tileCount;
	private int introScrollY;
	private int menuTop;
	private int menuSlide;
	private static int scriptState;
	private static String[] scriptLines;
	private static int scriptLineCount;
	private static int currentCommand;
	private static Command[] scriptVars;
	private static int nextVarSlot;
	private static int scriptVarCount;
	private String[] triggerScripts;
	private int[] triggerTileKeys;
	private static int previousType;
	private static int playerType;
	private static int[][] pathX;
	private static int[][] pathY;
	private boolean effectActive = false;
	private Image[] effectFrames; 
	private int effectStep;
	private int effectIndex = 0;
	private int effectBaseX;
	private int effectBaseY;
	private int effectTick;
	private boolean healActive = false;
	private int healPhase = 0;
	private Image[] healSparkImages;
	private int letterboxHeight;
	private int letterboxStep = 5;
	private int ringDiameter;
	private int ringGrowth = 20;
	private String noticeText;
	
	private int noticeTextWidth;
	private int noticeLabelWidth;
	private boolean noticeActive;
	private int noticeBarY;
	private int noticeSlideSpeed = 5;
	private int noticeSlideDir = 1;
	private int noticeTextX;
	private int noticePasses = 0;
	private int noticeScrolling;
	private int tipTimer;
	/**
	 * Paired with skillY by index. Column 50 holds the first three skills and column 100 the other
	 * five; for example, entry 3 sits at (100, 145) and entry 7 at (100, 53).
	 */
	private int skillX[] = {50, 50, 50, 100, 100, 100, 100, 100};
	private int skillY[] = {145, 122, 99, 145, 122, 99, 76, 53};
	private int castSkill = 0;
	private int skillLabelX = 0;
	private int skillLabelHold = 0;
	private static int skillLabelPhase;
	private int selectedSkill;
	
	private int skillLabelWidth;
	private int skillPoints;
	int learnedSkillCount = 0;
	private int glowPhase;
	private boolean skillErrorVisible;
	private int skillErrorTimer;
	private boolean menuErrorVisible;
	private int menuErrorTimer;
	private boolean energyWarnVisible; 
	private int energyWarnTimer;
	private boolean heroMsgVisible;
	private int heroMsgTimer;
	private byte errorIndex = 0;
	/**
	 * Eight slots, all zero when the canvas is created; any key index used with this array must
	 * stay within 0 to 7.
	 */
	int[] skillLevels = new int[8];
	private int canUpgrade = 0;
	private static String[] speakerNames;
	private static String[] faceImagePaths;
	private String[] captionLines;
	private boolean spawnMapUnits;
	private boolean scriptedMoveActive;
	private int moveDirection;
	private int moveFrame;
	private int lastMoveFrame;
	private int moveActorId;
	/**
	 * Starts at -1, outside every array range, so it has to be set before it is used as an index.
	 */
	public int activeSkillEffect = -1;
	private int questIndex = 0;
	private int savedTileX;
	private int savedTileY; 
	private boolean restoreSavedPosition; 

	/**
	 * These start as empty strings rather than null, so string calls on them do not throw before
	 * they are first assigned.
	 */
	private String loadingText = "";
	private String levelPak = "";
	private String sceneFile = "";
	private long frameStartMs; 
	private long elapsedTime; 
	private int fadeState = 0; 
	private boolean fadeActive;
	private int fadeHeight;
	private int fadeStep;
	private int countdownTicks;
	private int countdownLimit;
	private boolean countdownActive;
	private boolean keyHintShown;
	private int keyHintTick;
	private int keyHintMode;
	private static Image[] keyImages;
	private static Image[] keyNumberImages;
	private static boolean openingSkippable; 
	private boolean transformPending;
	private int transformFromType;
	private int transformToType;
	private static Image backgroundImage; 
	private boolean atOpening; 
	private boolean swapPending;
	static boolean paused;
	private String openedPak;
	private boolean isBossMap;
    
    public static int playerX;
    public static int playerY;



	static {
		// Each row is ID, name, slot and description, and the ID text equals the row index.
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
		equipmentDrops = new byte[] {
			0, 1, 3, 4, 8, 9, 10, 13
		};
		// Entries are row indexes into consumableInfo and consumableStats, so each must stay below
		// 8.
		consumableDrops = new byte[] {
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
		skillStats = new int[][] {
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
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Bold; face and size match the other two fonts.
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		lineHeight = smallFont.getHeight();
		panelPadding = largeFont.getHeight();
		random = new Random();
		soundSetting = 1;
		transformTimer = 400;
		saveVersion = 28;
		actors = new Actor[200];
		effects = new SpriteEffect[200];
		cacheSize = 20;
		// Parallel to cacheImages.
		cacheKeys = new String[cacheSize];
		cacheImages = new Image[cacheSize];
		// Room for five lines of small text plus 26 pixels. A font height of 15 gives 15 * 5 + 26
		// = 101.
		textPanelHeight = lineHeight * 5 + 26;
		deviceKeyCodes = new byte[] {
			1, 6, 2, 5, 20, 22, 21
		};
		mappedKeyCodes = new byte[] {
			-1, -2, -3, -4, -5, -6, -7
		};
		equipShopStock = new byte[][] {
			{0, 1, 2, 5, 6, 7, 10, 13, 14},
			{2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}
		};
		itemShopStock = new byte[] {
			0, 1, 2, 3, 4, 5, 6, 7
		};
		equipCursor = 0;
		scriptLines = new String[100];
		scriptVars = new Command[50];
		nextVarSlot = 0;
		scriptVarCount = 0;
		// Row lengths here (8, 11, 10) match the rows of pathY one for one, so pathX[i][j] and
		// pathY[i][j] form a point.
		pathX = new int[][] {
			{21, 40, 58, 89, 110, 126, 147, 167},
			{13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
			{0, 29, 56, 59, 58, 60, 81, 78, 83, 110}
		};
		pathY = new int[][] {
			{97, 107, 113, 104, 117, 108, 97, 113},
			{208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31},
			{140, 144, 142, 130, 94, 77, 54, 21, 7, 4}
		};
		skillLabelPhase = 2;
		// Parallel to faceImagePaths: name i uses face resource i. Both hold seven entries.
		speakerNames = new String[] {
			"\u5361\u591a", "\u5fb7\u9686", "\u533b\u5e08", "\u58eb\u5175", "\u4eba\u7c7b\u56fd\u738b", "\u8428\u9c81\u5c06\u519b", "\u6492\u65e6"
		};
		faceImagePaths = new String[] {
			"/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace", "/peoKingFace", "/baMuFace"
		};
	}



	/**
	 * The loop thread is started last, so every field is already set when run begins.
	 */
	public GameCanvas() {
		this.setFullScreenMode(true);
		this.paidPrompts = new Controller(this);
		GameCanvas.screenWidth = 240;
		GameCanvas.screenHeight = 320;
		// pick the layout variant from the screen height
		if (GameCanvas.screenHeight == 182) {
			GameCanvas.layoutVariant = 1;
			GameCanvas.screenHeight = 204;
		}
		else if (GameCanvas.screenHeight == 144) {
			GameCanvas.layoutVariant = 0;
			GameCanvas.screenHeight = 208;
		}
		else if (GameCanvas.screenHeight == 220) {
			GameCanvas.layoutVariant = 2;
			GameCanvas.screenHeight = 220;
		}
		// The SMS and pause notices use a box 20 px inside the screen on each side.
		GameCanvas.messageWidth = GameCanvas.screenWidth - 40;
		GameCanvas.messageHeight = GameCanvas.screenHeight - 40;
		if (GameCanvas.layoutVariant == 3) {
			GameCanvas.mainMenuItems = new String[] {
				"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
			};
			GameCanvas.gameMenuOptions = new String[] {
				"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"
			};
		}
		else if (GameCanvas.layoutVariant == 1) {
			GameCanvas.storyText[0] = "\n\n\u5728\u7ecf\u5386\u51e0\u4e2a\u4e16\u7eaa\u7684\u548c\u5e73\u4e4b\u540e\uff0c\u4e00\u6b21\u706b\u5c71\u55b7\u53d1\uff0c\u610f\u5916\u4f7f\u9b54\u754c\u7684\u7ed3\u754c\u5931\u6548\uff0c\u9b54\u9b3c\u6492\u65e6\u8d81\u673a\u8086\u610f\u7978\u4e71\u4eba\u95f4\uff0c\u56fd\u738b\u4e0e\u5c06\u519b\u7387\u4f17\u5c06\u6d88\u706d\u654c\u4eba\uff0c\u6700\u7ec8\u5c06\u6492\u65e6\u8d76\u56de\u4e86\u9b54\u754c...\n\u6309\u952e\u5e2e\u52a9\uff1a\n\u65b9\u5411\u952e\u53ca2\u30014\u30016\u30018\u952e: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3001\u53d6\u6d88\nOk\u548c5\u952e\uff1a\u780d\u6740\n0\u952e\uff1a\u53d8\u8eab\u5361\u591a\n1\u952e\uff1a\u53d8\u8eab\u5fb7\u9686\n3\u952e\uff1a\u53d8\u8eab\u8fea\u4e9a\n*\u952e\u5207\u6362\u6cd5\u672f\n#\u952e\u4f7f\u7528\u6cd5\u672f\n\u6c14\u69fd\u6ee1\u540e\uff0c\u5355\u51fb7\u952e\uff0c\u5fc5\u6740\n";
		}
		GameCanvas.equipSlots = new byte[4];
		// The equipment bag and the item bag hold 36 entries each.
		GameCanvas.equipBag = new byte[36];
		GameCanvas.itemBag = new byte[36];
		GameCanvas.logoImage = loadImage("/logo.png");
		GameCanvas.state = 1;
		// These arrays are static and outlive any one canvas, so a new canvas would otherwise keep
		// the previous one's actors and effects.
		for (int i = 0; i < GameCanvas.actors.length; ++i) {
			GameCanvas.actors[i] = null;
		}
		for (int i = 0; i < GameCanvas.effects.length; ++i) {
			GameCanvas.effects[i] = null;
		}
		GameCanvas.frameDelay = 20L;
		(this.gameThread = new Thread(this)).start();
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
		GameCanvas.scriptState = 4;
	}



	/**
	 * Phase 0 loads one hit frame and phase 1 loads two, each with five number frames. Any other
	 * phase reuses the arrays from the last call. On a first call those arrays are null, and the
	 * resulting exception is swallowed below.
	 */
	private void startKeyHint(final int keyHintMode) {
		this.keyHintShown = true;
		this.keyHintMode = keyHintMode;
		this.keyHintTick = 0;
		if (keyHintMode == 0) {
			// Set only for phase 0; no other phase clears it.
			GameCanvas.openingSkippable = true;
			GameCanvas.keyImages = new Image[1];
			GameCanvas.keyNumberImages = new Image[5];
		}
		else if (keyHintMode == 1) {
			GameCanvas.keyImages = new Image[2];
			GameCanvas.keyNumberImages = new Image[5];
		}
		// missing images leave the effect without frames
		try {
			for (int i = 0; i < GameCanvas.keyImages.length; ++i) {
				// Loads /hit0.png, /hit1.png and so on. One failed load stops both loops, so
				// earlier frames stay loaded and later slots stay null.
				GameCanvas.keyImages[i] = Image.createImage(new StringBuffer().append("/hit").append(i).append(".png").toString());
			}
			for (int i = 0; i < GameCanvas.keyNumberImages.length; ++i) {
				// Loads /hitNum0.png through /hitNum4.png, only if every hit frame loaded first.
				GameCanvas.keyNumberImages[i] = Image.createImage(new StringBuffer().append("/hitNum").append(i).append(".png").toString());
			}
		}
		catch (Exception ex) {}
	}

//效果图

			private void paintKeyHint() {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					switch (keyHintMode) {
					case 0:
							    int optionWidth = GameCanvas.smallFont.stringWidth(hintTexts[0]);
							    int secondWidth = GameCanvas.smallFont.stringWidth(hintTexts[1]);
							    // The total width is both labels plus the icon plus 6, leaving a 3
							    // px gap on each side of the icon. The row is centred on the
							    // screen.
							    int startX = (GameCanvas.screenWidth - (optionWidth + secondWidth + GameCanvas.keyImages[0].getWidth() + 6)) / 2;
							    graphics.setColor(16711680);
							    graphics.drawString(hintTexts[0], startX, GameCanvas.screenHeight - 25, 20);
							    graphics.drawString(hintTexts[1], startX + optionWidth + GameCanvas.keyImages[0].getWidth() + 6, GameCanvas.screenHeight - 25, 20);
							    // 按键图标闪烁
							    boolean visible = false;
							    // The icon is hidden only when keyHintTick % 20 is 9 or 11, which
							    // gives a short flicker once every 20 ticks.
							    if (keyHintTick % 20 <= 8 || keyHintTick % 20 >= 12 || keyHintTick % 2 == 0) {
										    visible = true;
							    }
							    if (visible) {
										    graphics.drawImage(GameCanvas.keyImages[0], startX + optionWidth + 3, GameCanvas.screenHeight - 25, 20);
										    // This clip is a 6 px wide window centred on the icon,
										    // so only that slice of keyNumberImages[4] shows
										    // through.
										    graphics.setClip(startX + optionWidth + 3 + (GameCanvas.keyImages[0].getWidth() - 6) / 2, GameCanvas.screenHeight - 25 + (GameCanvas.keyImages[0].getHeight() - 10) / 2, 6, 20);
										    graphics.drawImage(GameCanvas.keyNumberImages[4], startX + optionWidth + 3 + (GameCanvas.keyImages[0].getWidth() - 6) / 2, GameCanvas.screenHeight - 25 + (GameCanvas.keyImages[0].getHeight() - 10) / 2, 20);
							    }
							    break;
					case 1:
							    int centerX = cameraX + player.posX;
							    int centerY = cameraY + player.posY;
							    int frameWidth = GameCanvas.keyImages[0].getWidth();
							    int frameHeight = GameCanvas.keyImages[0].getHeight();
							    // The four surrounding icons show for steps 3 to 9 of each 20-tick
							    // cycle. The second layer below starts at step 5.
							    if (keyHintTick / 2 % 10 >= 3) {
										    int x = centerX + player.width;
										    int y = centerY + 10;
										    graphics.setClip(x, y, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[0], x, y, 20);
										    graphics.setClip(centerX + player.width + (frameWidth - 6) / 2, centerY + 10 + (frameHeight - 10) / 2, 6, 10);
										    graphics.drawImage(GameCanvas.keyNumberImages[3], centerX + player.width + (frameWidth - 6) / 2, centerY + 10 + (frameHeight - 10) / 2, 20);
										    graphics.setClip(centerX - GameCanvas.keyImages[0].getWidth() + 5, centerY - 10, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[0], centerX - GameCanvas.keyImages[0].getWidth() + 5, centerY - 10, 20);
										    graphics.setClip(centerX - GameCanvas.keyImages[0].getWidth() + (frameWidth - 6) / 2 + 5, centerY - 10 + (frameHeight - 10) / 2, 6, 10);
										    graphics.drawImage(GameCanvas.keyNumberImages[0], centerX - GameCanvas.keyImages[0].getWidth() + (frameWidth - 6) / 2 + 5, centerY - 10 + (frameHeight - 10) / 2, 20);
										    graphics.setClip(centerX + 15, centerY - frameHeight + 3, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[0], centerX + 15, centerY - frameHeight + 3, 20);
										    graphics.setClip(centerX + 15 + (frameWidth - 6) / 2, centerY - frameHeight + (frameHeight - 10) / 2 + 3, 6, 10);
										    graphics.drawImage(GameCanvas.keyNumberImages[2], centerX + 15 + (frameWidth - 6) / 2, centerY - frameHeight + (frameHeight - 10) / 2 + 3, 20);
										    graphics.setClip(centerX - frameWidth + 14, centerY + player.height / 2, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[0], centerX - frameWidth + 14, centerY + player.height / 2, 20);
										    graphics.setClip(centerX - frameWidth + (frameWidth - 6) / 2 + 14, centerY + player.height / 2 + (frameHeight - 10) / 2, 6, 10);
										    graphics.drawImage(GameCanvas.keyNumberImages[1], centerX - frameWidth + (frameWidth - 6) / 2 + 14, centerY + player.height / 2 + (frameHeight - 10) / 2, 20);
							    }
							    if (keyHintTick / 2 % 10 >= 5) {
										    int x = centerX + player.width + GameCanvas.keyImages[0].getWidth();
										    int y = centerY + 20;
										    graphics.setClip(x, y, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[1], x - 87, y, 20);
										    graphics.setClip(centerX - GameCanvas.keyImages[0].getWidth() - 29 + 7, centerY - 25, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[1], centerX - GameCanvas.keyImages[0].getWidth() - 29 + 7, centerY - 25, 20);
										    graphics.setClip(centerX + 30, centerY - frameHeight - 10 - 5, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[1], centerX + 30 - 29, centerY - frameHeight - 10 - 5, 20);
										    graphics.setClip(centerX - frameWidth - 2, centerY + player.height / 2 + frameHeight - 2, frameWidth, frameHeight);
										    graphics.drawImage(GameCanvas.keyImages[1], centerX - frameWidth - 2 - 58, centerY + player.height / 2 + frameHeight - 2, 20);
							    }
							    // After about 50 ticks the frames are released, which also clears
							    // keyHintShown.
							    if (keyHintTick > 50) {
										    this.stopKeyHint();
							    }
							    break;
					default:
						break;
					}
					keyHintTick++;
			}



			public final void stopKeyHint() {
					keyHintShown = false;
					keyImages = null;
					System.gc();
			}



			protected final void showNotify() {
					framePainted = 1;
			}



			protected final void hideNotify() {
					// Music is left playing when layoutVariant is 3. The last key is released so a
					// key held while hidden does not stay down.
					if (state >= 2 && layoutVariant != 3) {
							    stopMusic();
					}
					framePainted = 1;
					keyReleased(lastKey);
					showMessageDialog(5);
			}


			
			private void startMusic() {
					if (soundSetting == 0) {
							    return;
					}
					try {
							    bgmPlayer.start();
							    return;
					} catch (Exception ex) {
					}
			}


			
			private void stopMusic() {
					if (soundSetting == 0) {
							    return;
					}
					try {
							    bgmPlayer.stop();
							    bgmPlayer.realize();
							    return;
					} catch (Exception ex) {
					}
			}


			
			public final void closePlayer() {
					if (bgmPlayer != null) {
							    try {
										    // Stop is attempted only while
										    // playing, and deallocate and close still run if it
										    // throws. Nulling the field makes a second call do
										    // nothing.
										    if (bgmPlayer.getState() == Player.STARTED) {
												    bgmPlayer.stop();
										    }
							    } catch (Exception ex) {
							    }
							    bgmPlayer.deallocate();
							    bgmPlayer.close();
							    bgmPlayer = null;
					}
			}


			
			private void toggleMusic() {
					// soundSetting is set before startMusic and cleared after stopMusic, because both
					// methods return early while it is 0.
					if (soundSetting == 0) {
							    soundSetting = 1;
							    startMusic();
							    return;
					}
					stopMusic();soundSetting = 0;
			}


			
			public static void saveSoundSetting() {
					byte[] data;
					(data = new byte[1])[0] = soundSetting;
					try {
							    RecordStore store;
							    // The store holds a single byte. The first record added gets id 1,
							    // so later saves overwrite it. Any RMS error drops the save
							    // silently.
							    if ((store = RecordStore.openRecordStore("SND", true)).getNumRecords() > 0) {
												    store.setRecord(1, data, 0, data.length);
							    } else {
												    store.addRecord(data, 0, data.length);
							    }
							    store.closeRecordStore();
							    return;
					} catch (Exception ex) {
					}
			}


			
			private static Image loadImage(String uri) {
					try {
							    return Image.createImage(uri);
					} catch (Exception ex) {
							    System.out.println(new StringBuffer("Not find Image ").append(uri)
										    .toString());
							    return null;
					}
			}


			
			private void loadResources() {
					
					frameTick = 0;
					logoImage = null;
					titleImages = new Image[11];
					
					try {
							    titleImages[0] = Image.createImage("/m0.png");
					} catch (Exception ex) {
					}
					// Missing images m1 to m10 are logged and left null. A missing m0 is left null
					// without logging.
					for (int numIndex = 1; numIndex < titleImages.length; numIndex++) {
							    titleImages[numIndex] = loadImage(new StringBuffer("/m")
											    .append(numIndex).append(".png").toString());
					}
					
					buttonImages = new Image[2];
					buttonImages[0] = loadImage("/menu0.png");
					buttonImages[1] = loadImage("/menu1.png");
					
					startMusic();
					try {
							    RecordStore store;
							    // Opening with create=true makes an empty store if none exists, so
							    // a fresh install reports no saved role.
							    if ((store = RecordStore.openRecordStore("ROLE", true))
												    .getNumRecords() > 0) {
												    hasRecord = true;
												    System.out.println("haveRecord");
							    } else {
												    hasRecord = false;
												    System.out.println("NORecord");
							    }
							    store.closeRecordStore();
					} catch (Exception ex) {
					}
					introScrollY = 0;
					// The menu starts just below the screen.
					menuTop = screenHeight;
					menuSlide = -10;
					this.cursor = 0;
					// hideNotify only stops music once state is at least 2.
					state = 2;
			}



			/**
			 * Name matching ignores case and returns the first match, or -1.
			 */
			private static int findScriptVarIndex(String name) {
					for (int i = 0; i < scriptVarCount; i++) {
							    if (scriptVars[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
												    return i;
							    }
					}
					return -1;
			}



			// 运算符: < = > ! 以及 ] 表示 >=, [ 表示 <=
			private boolean evalComparison(String expr) {
					String[] operators = { "<", "=", ">", "!", "]", "[" };
					int opId = 0;
					int start = -1;
					// Operators are tried in list order, not by position in the string, so the
					// first listed operator that appears anywhere decides the split.
					for (int i = 0; i < operators.length; i++) {
							    start = expr.indexOf(operators[i]);
							    if (start >= 0) {
												    opId = i;break;
							    }
					}
					if (start == -1) {
							    return false;
					}

					String s;
					int left = lookupValue((s = expr.substring(0, start)));

					int right = lookupValue((s = expr.substring(start + 1, expr.length())));
					
					// The right side is a variable name or a decimal literal. A name that is not
					// found falls through to Integer.valueOf, which throws NumberFormatException
					// on non-digits. An unknown left-side name compares as -1.
					if (lookupValue(s) == -1) {
							    right = Integer.valueOf(s);
					}

					switch (opId) {
					case 0:
							    if (left < right) {
												    return true;
							    }
							    return false;
					case 1:
							    if (left == right) {
												    return true;
							    }
							    return false;
					case 2:
							    if (left > right) {
												    return true;
							    }
							    return false;
					case 3:
							    if (left != right) {
												    return true;
							    }
							    return false;
					case 4:
							    if (left >= right) {
												    return true;
							    }
							    return false;
					case 5:
							    if (left <= right) {
												    return true;
							    }
							    return false;
					default:
							    return true;
					}
			}



			/**
			 * Only one operator is handled. "&&" is searched first, so "||" is used only when the
			 * string has no "&&", and each side must be a single comparison.
			 */
			private boolean evalCondition(String expr) {
					String[] ops = { "&&", "||" };
					int start = -1;
					int opIndex = -1;
					for (int i = 0; i < ops.length; i++) {
							    start = expr.indexOf(ops[i]);
							    if (start >= 0) {
												    opIndex = i;
												    break;
							    }
					}
					if (opIndex >= 0) {

							    // The character just before the operator is dropped along with the
							    // operator, so the left comparison is expected to be followed by a
							    // space, as in "a<1 && b>2".
							    String s = expr.substring(0, start - 1).trim();
							    String s1 = expr.substring(start + 2, expr.length()).trim();

							    if (opIndex == 0) {
											    if (evalComparison(s)
														    && evalComparison(s1)) {
														    return true;
											    }
											    return false;
							    }
							    if (!evalComparison(s)
												    && !evalComparison(s1)) {
											    return false;
							    }
							    return true;
					}
					return evalComparison(expr);
			}



			private static int parseDirection(String dir) {
					// Any unrecognised string gives 7, the same as "d_l".
					int direction = 7;

					if (dir.compareTo("u_l") == 0) {
							    direction = 5;
					} else if (dir.compareTo("u_r") == 0) {
							    direction = 6;
					} else if (dir.compareTo("d_l") == 0) {
							    direction = 7;
					} else if (dir.compareTo("d_r") == 0) {
							    direction = 8;
					}

					return direction;
			}



			/**
			 * Returns -1 both for an unknown name and for a variable whose value is -1.
			 */
			private static int lookupValue(String key) {

					for (int i = 0; i < scriptVarCount; i++) {
							    if (scriptVars[i].name.toLowerCase().compareTo(key.toLowerCase()) == 0) {
										    return scriptVars[i].value;
							    }
					}
					return -1;
			}



			// 去掉首字符后,取第i个以逗号分隔的参数
			private static String extractArg(String s, int i) {
					String cmdLine;
					if ((cmdLine = new String(s.substring(1, s.length()).trim()))
										.length() <= 0) {
										return null;
					}
					return splitToken((cmdLine = new StringBuffer(String.valueOf(cmdLine))
																.append(",").toString()), i, ",");

			}



			private boolean argIsTrue(String str, int index) {
					if (extractArg(str, index).toLowerCase().compareTo("true") == 0) {
							    return true;
					}
					return false;
			}



			/**
			 * A token that names a variable gives that variable's value. Otherwise the trimmed
			 * argument is parsed as an integer.
			 */
			private int argAsInt(String cmdLine, int index) {
					String token = extractArg(cmdLine, index).trim();
					if (findScriptVarIndex(token) >= 0) {
							    return lookupValue(token);
					}
					return Integer.valueOf(token);
			}



			// 返回第idx个(从1开始)以delim分隔的字段
			private static String splitToken(String s, int idx, String delim) {
					int start = 0;
					if (idx != 1) {
							    int from = 0;
							    int count = 1;
							    do {
												    int pos = s.indexOf(delim, from);
												    if (pos == -1) {
															    from = -1;
															    break;
												    }
												    count++;
												    from = pos + delim.length();
							    } while (count != idx);
							    start = from;
					}
					int end;
					int count = 0;
					int from = 0;
					while (true) {
							    int pos = s.indexOf(delim, from);
							    if (pos == -1) {
												    end = s.length();
												    break;
							    }
							    if (++count == idx) {
												    end = pos;
												    break;
							    }
							    from = pos + delim.length();
					}
					return new String(s.substring(start, end));
			}


			
			private void runScript() {
					if (scriptState == 3) {
							    if (currentCommand < scriptLineCount) {
												    // Lines starting with '1' run without advancing
												    // currentCommand here. Other lines advance it by one per
												    // call.
												    if (scriptLines[currentCommand].charAt(0) == '1') {
														    executeCommand(scriptLines[currentCommand]);
														    return;
												    }

												    executeCommand(scriptLines[currentCommand]);
												    currentCommand++;
												    return;
							    }
							    // Once all scriptLineCount lines have run, the script is cleared and
							    // scriptState moves to 5, so this method does nothing on later
							    // calls.
							    clearScriptLines();
							    scriptState = 5;
					}
			}



    private void executeCommand(String line) {
        // Label lines ("name:") are only jump targets
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        // Some story lines are swapped for an alternate wording; each line is replaced at most once
        swapPending = true;
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u56fd\u738b\u965b\u4e0b\uff0c\u4eca\u5929\u771f\u662f\u5343\u8f7d\u96be\u9022\u7684\u597d\u65e5\u5b50\uff0c\u80fd\u591f\u9080\u8bf7\u5230\u60a8\u5927\u9a7e\u5149\u4e34\u6211\u9f99\u65cf\u5927\u5802\uff0c\u4e3a\u4e86\u6211\u9f99\u65cf\u4e0e\u4eba\u7c7b\u7684\u6c38\u4e45\u548c\u5e73\uff0c\u4eca\u65e5\u52bf\u5fc5\u4e0e\u965b\u4e0b\u4e00\u9189\u65b9\u4f11\u3002,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u8428\u9c81\u5c06\u519b\uff0c\u662f\u5426\u542c\u8bf4\u62c9\u5179\u5c71\u5cf0\u55b7\u53d1\u51fa\u5927\u91cf\u80fd\u91cf\u4ece\u800c\u4f7f\u9b54\u754c\u6446\u8131\u7ed3\u754c\u7684\u675f\u7f1a\u7978\u4e71\u4eba\u95f4\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\u8c26\u900a\u4e86\uff0c\u591a\u5e74\u6765\u4ef0\u4ed7\u965b\u4e0b\u7684\u4ec1\u4eba\u653f\u7b56\uff0c\u5408\u7406\u7684\u73af\u5883\u6cbb\u7406\uff0c\u4eba\u7c7b\u5f97\u4ee5\u5b89\u5b81\u7684\u751f\u6d3b\uff0c\u4eba\u7c7b\u5df2\u548c\u9f99\u4eba\u7ed3\u4e0b\u4e86\u6df1\u539a\u7684\u53cb\u8c0a\u3002\u965b\u4e0b\u6240\u8a00\u6781\u662f\uff0c\u4eca\u65e5\u4e0e\u541b\u5171\u7545\u996e\uff0c\u4e0d\u9189\u4e0d\u5f52\u3002,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u662f\u7684\uff0c\u6211\u5df2\u7ecf\u542c\u8bf4\u6b64\u4e8b\uff0c\u81ea\u767e\u5e74\u4ee5\u524d\u5c06\u9b54\u65cf\u5c01\u4e8e\u7ed3\u754c\u4e4b\u5916\uff0c\u800c\u6b64\u6b21\u5927\u91cf\u7684\u80fd\u91cf\u55b7\u53d1\u4f7f\u7ed3\u754c\u5931\u6548\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u5475\u5475\u5475...,0") == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u55ef\uff0c\u8bf4\u8bf4\u4f60\u7684\u610f\u89c1,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u5475\u5475\u5475...,1") == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u5df2\u7ecf\u6d3e\u51fa\u4e00\u652f\u7cbe\u9510\u90e8\u961f\u524d\u53bb\u8fce\u654c\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\uff0c\u4e3a\u4e86\u8868\u793a\u4eba\u7c7b\u5bf9\u60a8\u7684\u6df1\u6df1\u8c22\u610f\uff0c\u6211\u656c\u60a8\u4e00\u676f\uff0c\u6211\u7ed9\u60a8\u6ee1\u4e0a\u3002,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u965b\u4e0b\uff0c\u6b64\u6b21\u4e8b\u60c5\u6ca1\u6709\u60f3\u8c61\u4e2d\u7684\u7b80\u5355\uff0c\u524d\u53bb\u7684\u90e8\u961f\u4e00\u76f4\u6ca1\u6709\u6536\u5230\u56de\u62a5\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u5475\u5475\uff01\u597d\uff0c\u8fd9\u676f\u9152\u6211\u4e00\u53e3\u5e72\u5c3d\u3002,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,...,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5df4\u59c6,\u54fc\u54fc\uff01\u4e00\u5207\u5728\u8ba1\u5212\u4e4b\u4e2d\u3002,1")
                == 0) {
            line = "9\u6492\u65e6,\u4eba\u7c7b\u7684\u547d\u8fd0\u5df2\u7ecf\u638c\u63e1\u5728\u6211\u624b\u4e2d\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u545c\u54e6\uff01\uff01\uff01\uff01,0") == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u54fc\uff0c\u6211\u4e0d\u4f1a\u8f7b\u6613\u8ba9\u4f60\u5f97\u901e\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\uff1f,1") == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u55ef\uff0c\u51fa\u6218\u7684\u65f6\u5019\u5230\u4e86\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5df4\u59c6,\u965b\u4e0b\uff01\u60a8\u600e\u4e48\u4e86\uff01\uff1f,1") == 0) {
            line = "9\u6492\u65e6,\u5c0f\u5c0f\u4eba\u7c7b\u600e\u80fd\u62b5\u5fa1\u6211\u9b54\u754c\uff1f,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u54e6\uff01\uff01\uff01\uff01\u9152\u91cc\u6709\u6bd2\u2026\u2026,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u5c3d\u5168\u529b\u6d88\u706d\u654c\u4eba\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5df4\u59c6,\u5927\u80c6\u4eba\u7c7b\uff01\u7adf\u6562\u523a\u6740\u6211\u9f99\u65cf\u9996\u9886\uff01\u4f60\u4eec\u5c31\u522b\u60f3\u6d3b\u7740\u79bb\u5f00\u8fd9\u91cc\uff01,1")
                == 0) {
            line = "9\u6492\u65e6,\u54fc\uff01\u6211\u4f1a\u7b49\u7740\u4f60\u4eec,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u4e3b\u89d2\u9f99\u6218\u58eb\u5e15\u7d22\u5f20\u5f00\u53cc\u7fc5\u9886\u7740\u56fd\u738b\u7834\u7a97\u800c\u51fa\u3002,true")
                == 0) {
            line = "C\u56fd\u5bb6\u8fdb\u5165\u6218\u6597\u72b6\u6001\u3002,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u90aa\u9f99\u65cf\u9996\u9886\u5df4\u59c6\u53ca\u9f99\u6218\u58eb\u82e5\u5e72\u76ef\u7740\u8fdc\u53bb\u7684\u5e15\u7d22\u6b32\u5168\u529b\u8ffd\u8d76\u3002,true")
                == 0) {
            line = "C... ...,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u965b\u4e0b\uff0c\u60a8\u6ca1\u4f24\u7740\u5427\uff1f,0")
                == 0) {
            line = "9\u5361\u591a,\u5c06\u519b\uff0c\u524d\u65b9\u8fdb\u5c55\u5982\u4f55\uff1f,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u6211\u6ca1\u4e8b\uff0c\u8bf7\u95ee\u8fd9\u4f4d\u9f99\u6218\u58eb\uff0c\u4f60\u662f\u8c01\uff1f\u4f60\u4e3a\u4ec0\u4e48\u8981\u6551\u6211\uff1f,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u54ce\uff0c\u4e00\u8a00\u96be\u5c3d\uff0c\u6d3e\u51fa\u7684\u5148\u5934\u90e8\u961f\u4e00\u4e2a\u4eba\u90fd\u6ca1\u6709\u56de\u6765,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u521a\u624d\u53d1\u751f\u7684\u4e8b\uff0c\u5b9e\u5728\u592a\u60ac\u7591\u4e86\uff0c\u9f99\u738b\u5927\u4eba\u5c45\u7136\u906d\u5230\u4e0d\u6d4b\uff0c\u4e8b\u51fa\u4e00\u5b9a\u6709\u56e0\uff0c\u5728\u6ca1\u6709\u67e5\u660e\u771f\u76f8\u4e4b\u524d\uff0c\u5c31\u7531\u6211\u6765\u4fdd\u62a4\u56fd\u738b\u60a8\u7684\u5b89\u5168\u5427\u3002,0")
                == 0) {
            line = "9\u5361\u591a,\u6b64\u6b21\u4e8b\u60c5\u975e\u540c\u5c0f\u53ef\uff0c\u8bf7\u5141\u8bb8\u6211\u51fa\u6218\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u771f\u662f\u9ebb\u70e6\u4f60\u4e86\uff0c\u4e5f\u4e0d\u77e5\u9053\u9f99\u738b\u965b\u4e0b\u73b0\u5728\u600e\u4e48\u6837\u4e86....,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u597d\uff0c\u5148\u53bb\u897f\u8fb9\u7684\u5c71\u6d1e\u5546\u8ba8\u4e00\u4e0b\uff0c,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u6211\u4eec\u5148\u627e\u4e2a\u5c71\u6d1e\u85cf\u8d77\u6765\u5427\uff01\u8ffd\u5175\u5df2\u7ecf\u8d76\u6765\u4e86\u3002,0")
                == 0) {
            line = "9\u5361\u591a,\u597d\u7684\uff0c\u73b0\u5728\u5c31\u53bb\u5c71\u6d1e\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u5927\u4eba\uff0c\u6211\u4eec\u5728\u8fd9\u91cc\u4f11\u606f\u4e00\u4e0b\u5427\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u5c06\u519b\u6211\u4eec\u5230\u4e86\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u597d\u5427\uff01,1") == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u597d\uff01,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u897f\u5854,\u7b49\u7b49\u6211\uff01\u6551\u6211\uff01,1") == 0) {
            line = "9\u5fb7\u9686,\u6211\u56de\u6765\u4e86\uff01,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u897f\u5854\u516c\u4e3b\uff0c\u4f60\u600e\u4e48\u4e86\uff1f,0") == 0) {
            line = "9\u5361\u591a,\u592a\u597d\u4e86\u5fb7\u9686\uff0c\u4f60\u56de\u6765\u4e86\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u7a76\u7adf\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\u60c5\uff1f,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u524d\u65b9\u60c5\u51b5\u5982\u4f55\uff1f,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u897f\u5854,\u597d\u5728\u56fd\u738b\u5927\u4eba\u548c\u5e15\u7d22\u5728\u8fd9\u91cc...\uff0c\u7236\u4eb2\u88ab\u523a\u540e\u5bb4\u4f1a\u53d1\u751f\u4e86\u5927\u89c4\u6a21\u7684\u9a9a\u52a8\uff0c\u4eba\u7c7b\u58eb\u5175\u548c\u5012\u5728\u5730\u4e0a\u7684\u7236\u4eb2\u5728\u6df7\u4e71\u4e2d\u4e0d\u89c1\u4e86\u8e2a\u5f71\u3002\uff0c\u6211\u5728\u5e03\u5e18\u540e\u9762\u542c\u89c1\u4e86\u90aa\u9f99\u65cf\u7684\u5bf9\u8bdd\uff0c\u4ed6\u4eec\u9884\u8c0b\u4e86\u8fd9\u6b21\u523a\u6740\u7236\u4eb2\u7684\u884c\u52a8\uff0c\u5e76\u5c06\u51f6\u624b\u5ac1\u7978\u4e8e\u56fd\u738b\u60a8\uff0c\u5df4\u59c6\u638c\u6743\u4ee5\u540e\u5c31\u4f1a\u5bf9\u4eba\u7c7b\u5f00\u6218...\uff0c\u4ed6\u4eec\u53d1\u73b0\u4e86\u6211\u5728\u542c\uff0c\u5c31\u628a\u6211\u8ffd\u6740\u5230\u4e86\u8fd9\u91cc\u3002,1")
                == 0) {
            line = "9\u5fb7\u9686,\u6211\u4eec\u5728\u524d\u65b9\u4e0d\u8fdc\u5904\u9047\u5230\u5f3a\u5927\u7684\u654c\u4eba\uff0c\u4ed6\u4eec\u7684\u6570\u91cf\u592a\u591a\u4e86\uff0c\u6211\u4eec\u88ab\u5305\u56f4\u4e86\uff0c\u90e8\u961f\u5176\u4f59\u7684\u4eba\u90fd\u88ab\u6d88\u706d\u4e86\uff0c\u6211\u7a81\u56f4\u51fa\u4e00\u6761\u8840\u8def\u8d76\u56de\u6765\u4e86\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u771f\u662f\u7f6a\u4e0d\u5bb9\u8d66\uff01\u5e0c\u671b\u9f99\u738b\u965b\u4e0b\u6ca1\u4e8b\u3002,1")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u53ef\u6076\u7684\u9b54\u9b3c\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u5927\u4eba\uff0c\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u6211\u4eec\u5148\u628a\u60a8\u9001\u56de\u56fd\u90fd\u5427\uff0c\u4f30\u8ba1\u90aa\u9f99\u65cf\u7684\u4eba\u5c31\u5feb\u8ffd\u4e0a\u6765\u4e86\u3002,0")
                == 0) {
            line = "9\u5361\u591a,\u5c06\u519b\u6211\u4eec\u9700\u8981\u5c3d\u5feb\u884c\u52a8\u4e86\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u56fd\u738b,\u771f\u662f\u8f9b\u82e6\u4f60\u4eec\u4e86\u3002,1") == 0) {
            line = "9\u5c06\u519b,\u597d\u7684\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u4e8c\u4eba\u9001\u56fd\u738b\u5230\u7687\u5bab,true") == 0) {
            line = "C\u51e0\u4eba\u56de\u5230\u5c4b\u5185,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u56fd\u738b\u5b89\u5168\u56de\u5230\u56fd\u90fd\u3002,true") == 0) {
            line = "C\u6b21\u65e5\u3002,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u5e15\u7d22\u3001\u897f\u5854\u516c\u4e3b\uff0c\u975e\u5e38\u611f\u8c22\u4f60\u4eec\u5bf9\u672c\u738b\u7684\u4fe1\u4efb\uff0c\u6211\u4ee3\u8868\u4eba\u7c7b\u611f\u8c22\u4f60\u4eec\u3002,0")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u5361\u591a\u3001\u5fb7\u9686\uff0c\u6211\u6253\u7b97\u6d3e\u4f60\u4eec\u51fa\u6218\uff0c\u4f60\u4eec\u662f\u6211\u57f9\u517b\u51fa\u7684\u6700\u4f18\u79c0\u7684\u6218\u58eb\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u897f\u5854,\u56fd\u738b\u5927\u4eba\u5c31\u50cf\u6211\u7684\u7236\u4eb2\u4e00\u6837\u548c\u853c\uff0c\u770b\u5230\u60a8\u6211\u5c31\u60f3\u8d77\u4e86\u7236\u4eb2...,1")
                == 0) {
            line = "9\u5fb7\u9686,\u4e49\u4e0d\u5bb9\u8f9e\u3002,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u56fd\u738b\u5927\u4eba\u6ca1\u4e8b\u5c31\u597d\u3002,0") == 0) {
            line = "9\u5361\u591a,\u6211\u4eec\u4e00\u5b9a\u4f1a\u6210\u529f\u7684\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u5e15\u7d22\uff0c\u6211\u5c01\u4f60\u4e3a\u5927\u5c06\u519b\uff0c\u53bb\u89e3\u6551\u9f99\u65cf\u56fd\u738b\uff0c\u6363\u6bc1\u5df4\u59c6\u7684\u9634\u8c0b\u3002,0")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u597d\uff0c\u4e00\u5207\u62dc\u6258\u4f60\u4eec\u4e86\u3002,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u9075\u547d\uff01,0") == 0) {
            line = "9\u5361\u591a,\u9075\u547d\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u897f\u5854,\u6211\u4e5f\u8981\u53bb\uff01,1") == 0) {
            line = "9\u5fb7\u9686,\u9075\u547d\uff01,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u597d\u5427\uff0c\u53e6\u5916\u8ba9\u533b\u751f\u7f57\u6770\u966a\u4f60\u4eec\u4e00\u8d77\u53bb\uff1f\u4ed6\u7684\u533b\u672f\u5f88\u9ad8\u660e\uff01,0")
                == 0) {
            line = "9\u8428\u9c81\u56fd\u738b,\u597d\uff0c\u6b64\u6b21\u6218\u6597\uff0c\u533b\u5e08\u8fea\u4e9a\u4f1a\u4e0e\u4f60\u4eec\u540c\u884c\uff0c\u4ed6\u7cbe\u901a\u533b\u672f\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u662f\uff01\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u8fd9\u5c31\u51fa\u53d1\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u662f\uff01\u4e00\u5b9a\u5b8c\u6210\u4efb\u52a1\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u4e09\u4eba\u5408\u4e3a\u4e00\u4f53\u3002,true") == 0) {
            line = "C\u51fa\u53d1\u3002,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4e3b\u89d2,\u5f88\u9ad8\u5174\u89c1\u5230\u4f60\uff01") == 0) {
            line = "9\u4e3b\u89d2,\u5f88\u9ad8\u5174\u89c1\u5230\u4f60\uff01";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u58eb\u5175,\u6709\u4ec0\u4e48\u9700\u8981\u6211\u4e3a\u4f60\u505a\u7684?\u4f60\u662f\u7b2c\u4e00\u6b21\u5230\u957f\u5b89\u57ce\u5427\uff1f\u8fd9\u91cc\u5f88\u6f02\u4eae\u5427\uff01\u770b\u770b\u6211\u7684\u4e1c\u897f\u5427\uff01\u80fd\u7ed9\u4f60\u5e26\u6765\u60f3\u4e0d\u5230\u7684\u60ca\u559c\uff0c\u57ce\u5916\u4f20\u8bf4\u6709\u4e00\u5ea7\u5b9d\u5e93\uff0c\u91cc\u9762\u6709\u8bb8\u591a\u4f20\u8bf4\u7684\u602a\u7269\uff0c\u8d76\u5feb\u884c\u52a8\u5427\uff01\u6709\u4ec0\u4e48\u9700\u8981\uff1f\u8981\u4e70\u4ec0\u4e48\u5bf9\u6211\u8bf4\u5427\uff01\u6211\u8fd9\u91cc\u7684\u4e1c\u897f\u662f\u6700\u597d\u7684\uff01\u6211\u662f\u8fd9\u91cc\u7684\u536b\u5175\uff0c\u8d1f\u8d23\u4fdd\u536b\u57ce\u91cc\u5b89\u5168\uff01")
                == 0) {
            line = "C9\u58eb\u5175,\u6211\u662f\u8fd9\u91cc\u7684\u536b\u5175\uff0c\u8d1f\u8d23\u4fdd\u536b\u57ce\u91cc\u5b89\u5168\uff01";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5df4\u59c6,\u5e15\u7d22\uff01\u4f60\u6d3b\u7684\u4e0d\u8010\u70e6\u4e86\uff01\u7adf\u6562\u7834\u574f\u8001\u5b50\u7684\u597d\u4e8b\uff1f,1")
                == 0) {
            line = "9\u6492\u65e6,\u5361\u591a\uff1f\u5c45\u7136\u6253\u5230\u8fd9\u91cc\u6765\u4e86\uff1f,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u5df4\u59c6\uff01\u4f60\u8fd9\u4e2a\u6076\u8d2f\u6ee1\u76c8\u7684\u5bb6\u4f19\uff01\u4eca\u5929\u6211\u5c31\u8981\u6536\u62fe\u4f60\uff01\u770b\u4f60\u8fd8\u5f80\u54ea\u91cc\u8dd1\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u6492\u65e6\u6076\u9b54\uff01\u4eca\u5929\u975e\u8981\u628a\u4f60\u6253\u56de\u9b54\u754c\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5df4\u59c6,\u627e\u6b7b\uff01,1") == 0) {
            line = "9\u6492\u65e6,\u627e\u6b7b\uff01,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u770b\u62db\uff01,0") == 0) {
            line = "9\u5361\u591a,\u770b\u62db\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5df4\u59c6,\u554a......\uff01,1") == 0) {
            line = "9\u6492\u65e6,\u545c......\uff01,1";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u7ec8\u4e8e\u6d88\u706d\u7684\u53ef\u6076\u7684\u5df4\u59c6\uff01,0")
                == 0) {
            line = "9\u5361\u591a,\u4e16\u754c\u7ec8\u4e8e\u53ef\u4ee5\u6062\u590d\u5f80\u65e5\u7684\u5e73\u9759\u4e86\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u4e09\u4eba\u56de\u5230\u4eba\u7c7b\u56fd\u90fd\uff0c\u548c\u4eba\u7c7b\u56fd\u738b\u4e00\u8d77\u53bb\u5f80\u9f99\u65cf\u56fd\u90fd\u3002,true")
                == 0) {
            line = "C\u4e09\u4eba\u56de\u5230\u4e86\u5bb6\u3002,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u56fd\u738b\u56de\u5230\u9f99\u65cf\u5bab\u6bbf\u3002,true") == 0) {
            line = "C\u56fd\u738b\u8fce\u63a5\u5361\u591a\u3002,true";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u4eba\u7c7b\u56fd\u738b,\u9f99\u738b\u965b\u4e0b\uff0c\u60a8\u53d7\u60ca\u4e86\uff01,0")
                == 0) {
            line = "9\u8428\u9c81\u5c06\u519b,\u6218\u4e89\u7ec8\u4e8e\u7ed3\u675f\u4e86\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u662f\u554a\uff0c\u591a\u8c22\u4f60\u4eec\u4e86\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u4f60\u4eec\u7684\u52aa\u529b\u83b7\u5f97\u4e86\u56de\u62a5\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u897f\u5854,\u7236\u4eb2\uff0c\u4f60\u7684\u8eab\u4f53\u597d\u4e9b\u4e86\u5427\uff01,0")
                == 0) {
            line = "9\u5fb7\u9686,\u7ec8\u4e8e\u53ef\u4ee5\u4f11\u606f\u51e0\u5929\u4e86\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u597d\u591a\u4e86\u3002\u8f9b\u82e6\u4e86\uff0c\u5b69\u5b50\u4eec\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u8f9b\u82e6\u4e86\uff0c\u6218\u58eb\u4eec\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u591a\u8c22\u4f60\u4eec\u5e2e\u6211\u94f2\u9664\u4e86\u4f5c\u6076\u591a\u7aef\u7684\u5df4\u59c6\u3002\u4f60\u4eec\u8f9b\u82e6\u4e86\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u611f\u8c22\u4f60\u4eec\u5c06\u9b54\u9b3c\u8d76\u56de\u4e86\u9b54\u754c\u4e4b\u5916\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u5e15\u7d22,\u5df4\u59c6\u8fd9\u6837\u7684\u5978\u81e3\uff0c\u4eba\u4eba\u5f97\u800c\u8bdb\u4e4b\uff0c\u73b0\u5728\u7ec8\u4e8e\u5929\u4e0b\u592a\u5e73\u4e86\uff01,0")
                == 0) {
            line = "9\u5fb7\u9686,\u73b0\u5728\u7ec8\u4e8e\u5929\u4e0b\u592a\u5e73\u4e86\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u5e15\u7d22\uff0c\u591a\u4e8f\u6709\u4f60\u5728\uff0c\u6211\u5c01\u4f60\u4e3a\u795e\u52c7\u62a4\u56fd\u5c06\u519b\uff0c\u4ee5\u540e\u8d1f\u8d23\u795e\u65cf\u7684\u5b89\u5168\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u6211\u4e3a\u6211\u7684\u6218\u58eb\u4eec\u611f\u5230\u65e0\u6bd4\u9a84\u50b2\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("9\u9f99\u65cf\u56fd\u738b,\u8c22\u965b\u4e0b\uff0c\u4e00\u5b9a\u4e0d\u8d1f\u965b\u4e0b\u6240\u6258\uff01,0")
                == 0) {
            line = "9\u4eba\u7c7b\u56fd\u738b,\u548c\u5e73\u6c38\u8fdc\u5c5e\u4e8e\u6211\u4eec\uff01,0";
            swapPending = false;
        }
        if (swapPending && line.compareTo("C\u6e38\u620f\u5b8c\u7ed3\uff0c\u611f\u8c22\u60a8\u7684\u53c2\u4e0e\u3002,true") == 0) {
            line = "C\u6e38\u620f\u7ed3\u675f\uff0c\u611f\u8c22\u60a8\u3002,true";
            swapPending = false;
        }
        switch (line.charAt(0)) {
            case '0':
                loadLevel(extractArg(line, 1));
                break;
            case '1':
                {
                    sceneFile = extractArg(line, 1);
                    System.out.println(new StringBuffer("sceneFile ").append(sceneFile).toString());
                    preloadScript(mainPak, sceneFile);
                    break;
                }
            case '2':
                loadBackground(extractArg(line, 1));
                break;
            case '3':
                // A failed map load is logged and swallowed. atOpening is left unchanged, and
                // execution continues with the next command.
                try {
                    loadMap(extractArg(line, 1), extractArg(line, 2));
                    atOpening = false;
                    break;
                } catch (Exception err) {
                    System.out.println("loadMap error");
                    err.printStackTrace();
                    break;
                }
            case '4':
                {
                    addUnit(argAsInt(line, 1), parseDirection(extractArg(line, 2).toLowerCase()), argAsInt(line, 3),
                            argAsInt(line, 4), extractArg(line, 5), extractArg(line, 6));
                    break;
                }
            case '5':
                player.setDirection(parseDirection(extractArg(line, 1).toLowerCase()));
                break;
            case '6':
                {
                    findActorById(argAsInt(line, 1)).direction = (byte) parseDirection(extractArg(line, 2).toLowerCase());
                    break;
                }
            case '7':
                // Finishing a script marks the opening only when the current pack name is exactly
                // "/0.pak".
                if (openedPak.compareTo("/0.pak") == 0) {
                    atOpening = true;
                }
                finishLoading();
                break;
            case '8':
                placePlayerAt(argAsInt(line, 1), argAsInt(line, 2));
                break;
            case '9':
                showDialogue(extractArg(line, 1), extractArg(line, 2), argAsInt(line, 3));
                break;
            case ':':
                {
                    // Assignment "name = a op b" or "name = value" to a script variable
                    String[] operators = {"+", "-", "*", "/", "%"};
                    // The leading ':' is stripped and line is reassigned, so every index below,
                    // such as equalsPos and opPos, is measured in the shortened text. The target
                    // slot comes from the name before '='.
                    int varIndex = findScriptVarIndex(splitToken(line = line.substring(1, line.length()), 1, "=").trim());
                    int equalsPos = line.indexOf(61);
                    int opPos = 0;
                    int opIndex = -1;
                    // The first operator in list order that occurs anywhere in the line is used,
                    // so an assignment holds at most one operator. For "x = a * b" the '+' and '-'
                    // searches fail, and '*' is picked at its position.
                    for (int k = 0; k < operators.length; k++) {
                        if ((opPos = line.indexOf(operators[k])) >= 0) {
                            opIndex = k;
                            break;
                        }
                    }
                    if (opIndex >= 0) {
                        String left = line.substring(equalsPos + 1, opPos).trim();
                        String right = line.substring(opPos + 1, line.length()).trim();
                        int leftValue;
                        // A -1 from lookupValue is taken to mean "not a variable", and the operand
                        // is parsed as an integer literal. A non-numeric literal throws
                        // NumberFormatException.
                        if ((leftValue = lookupValue(left)) == -1) {
                            leftValue = Integer.valueOf(left);
                        }
                        int rightValue;
                        if ((rightValue = lookupValue(right)) == -1) {
                            rightValue = Integer.valueOf(right);
                        }
                        int result = 0;
                        switch (opIndex) {
                            case 0:
                                result = leftValue + rightValue;
                                break;
                            case 1:
                                result = leftValue - rightValue;
                                break;
                            case 2:
                                result = leftValue * rightValue;
                                break;
                            case 3:
                                if (rightValue != 0) {
                                    result = leftValue / rightValue;
                                    break;
                                }
                                // A zero divisor only logs. result keeps its initial 0, and that 0
                                // is still stored in the target variable below.
                                System.out.println("cmd error!");
                                break;
                            case 4:
                                if (rightValue != 0) {
                                    result = leftValue % rightValue;
                                    break;
                                }
                                System.out.println("cmd error!");
                                break;
                            default:
                                break;
                        }
                        scriptVars[varIndex].value = result;
                        break;
                    }
                    String value;
                    // If the right side names a variable, its value is copied. Otherwise the text
                    // must parse as an integer.
                    if (findScriptVarIndex(value = line.substring(equalsPos + 1, line.length()).trim()) >= 0) {
                        scriptVars[varIndex].value = lookupValue(value);
                        break;
                    }
                    scriptVars[varIndex].value = Integer.valueOf(value);
                    break;
                }
            case ';':
                // Skip to the next "<" line when the condition fails
                if (!evalCondition(extractArg(line, 1))) {
                    // This skips forward to the first line that is exactly "<", counting each
                    // skipped line as executed. Blocks do not nest, because the first "<" always
                    // ends the skip. If no "<" exists, the skip runs to the end of the script.
                    for (int pos = currentCommand; pos < scriptLineCount && scriptLines[pos].compareTo("<") != 0; pos++) {
                        currentCommand++;
                        executedCount++;
                    }
                }
                break;
            case '<':
                break;
            case '=':
                jumpToLabel(extractArg(line, 1));
                break;
            case '>':
                // Clearing the lines also resets currentCommand and scriptLineCount to 0, so nothing
                // further runs from this script.
                scriptState = 5;
                clearScriptLines();
                break;
            case '?':
                addScriptVar(extractArg(line, 1), argAsInt(line, 2));
                break;
            case '@':
                {
                    int unitId = argAsInt(line, 1);
                    int dir = parseDirection(extractArg(line, 2).toLowerCase());
                    int posX = argAsInt(line, 3);
                    int posY = argAsInt(line, 4);
                    String visibleArg = extractArg(line, 5).toLowerCase();
                    // The serial is incremented before the actor is built, so the first actor
                    // added gets serial 1.
                    lastActorId++;
                    Actor actor;
                    (actor = new Actor(unitId, lastActorId)).setDirection(dir);
                    actor.posX = posX;
                    actor.posY = posY;
                    // Only an argument of "false", in any case since it is lowercased, hides the
                    // actor. Any other text keeps the constructor's default visibility.
                    if (visibleArg.compareTo("false") == 0) {
                        actor.hidden = true;
                    }
                    actor.scriptName = "";
                    // Actors are appended in order at actorCount. Nothing here checks for a
                    // duplicate id.
                    actors[actorCount] = actor;
                    actorCount++;
                    break;
                }
            case 'A':
                // hidden is the inverse of the argument, so true shows the sprite and false hides
                // it.
                findActorByName(extractArg(line, 1).toLowerCase()).hidden = !argIsTrue(line, 2);
                break;
            case 'B':
                findActorByName(extractArg(line, 1).toLowerCase()).layer = argAsInt(line, 2);
                break;
            case 'C':
                {
                    String caption = extractArg(line, 1);
                    argIsTrue(line, 2);
                    // Captions are wrapped to the canvas width less 20 pixels, so a 240-pixel
                    // canvas wraps at 220.
                    captionLines = wrapText(caption, screenWidth - 20);
                    state = 12;
                    scriptState = 4;
                    break;
                }
            case 'D':
                spawnMapUnits = argIsTrue(line, 1);
                break;
            case 'E':
                {
                    moveActorId = findActorByName(extractArg(line, 1).toLowerCase()).id;
                    int dir = parseDirection(extractArg(line, 2).toLowerCase());
                    int tiles = argAsInt(line, 3);
                    moveDirection = dir;
                    moveFrame = 0;
                    int speed = findActorById(moveActorId).speed;
                    // The actor with id 0 keeps its facing. Every other actor turns toward the
                    // move direction before it starts.
                    if (moveActorId != 0) {
                        findActorById(moveActorId).direction = (byte) dir;
                    }
                    // Frames to move is tiles times frames per tile, minus one. For example,
                    // tileWidth 16 and speed 4 over 3 tiles give 3 * (16 / 4) - 1 = 11. The
                    // division is integer: speed 5 gives 16 / 5 = 3, and a speed above tileWidth
                    // gives -1. A speed of 0 throws ArithmeticException.
                    lastMoveFrame = tiles * (tileWidth / speed) - 1;
                    scriptedMoveActive = true;
                    scriptState = 4;
                    break;
                }
            case 'F':
                questIndex = argAsInt(line, 1);
                break;
            case 'G':
                enableControl(true);
                resumeGame();
                break;
            case 'H':
                startTransition(0);
                startKeyHint(0);
                break;
            case 'I':
                startTransition(2);
                break;
            case 'J':
                // countdownTicks is reset so a new wait never inherits time counted by a previous
                // one.
                countdownActive = true;
                countdownTicks = 0;
                countdownLimit = argAsInt(line, 1);
                scriptState = 4;
                break;
            case 'K':
                atOpening = false;
                startKeyHint(1);
                break;
            case 'L':
                openingSkippable = false;
                break;
            default:
                System.out.println("run command");
                break;
        }
        // The ':' branch reassigns line without its leading ':', so after an assignment these
        // tests read the first character of the variable name, not ':'. '=' is excluded because
        // jumpToLabel sets executedCount itself, and '1' is excluded because loading a scene
        // rebuilds the line list and the counters.
        if (line.charAt(0) != '=' && line.charAt(0) != '0' && line.charAt(0) != '1') {
            executedCount++;
        }
        // When the next stored line is a '7' finish command, the executed count is moved to one
        // short of the total. The count then reads as done one step before the script actually
        // ends.
        if (currentCommand + 1 <= scriptLineCount - 1 && scriptLines[currentCommand + 1].charAt(0) == '7') {
            executedCount = totalCommandCount - 1;
        }
    }



    /**
     * Hands the walk keys back to the player after a cut-scene.
     */
    private void enableControl(boolean enabled) {
        player.controlLock = enabled ? 0 : 1;
    }



    private void resumeGame() {
        state = 6;
    }



    /**
     * Appends a variable at nextVarSlot without checking the name. A duplicate name takes a second
     * slot, and lookups by name return the first one. After clearScriptVars the array holds 50
     * slots, and a 51st add throws ArrayIndexOutOfBoundsException.
     */
    private static void addScriptVar(String name, int value) {
        System.out.println(new StringBuffer("addScriptVar ").append(name).append(" ").append(value).toString());
        Command var;
        (var = new Command()).name = name;
        var.value = value;
        scriptVars[nextVarSlot++] = var;
        scriptVarCount++;
    }



    /**
     * Returns the value of the first variable with this exact, case-sensitive name. It returns -1
     * when there is none, so a stored -1 reads the same as a missing name.
     */
    private static int getScriptVar(String name) {
        for (int k = 0; k < scriptVarCount; k++) {
            if (name.compareTo(scriptVars[k].name) == 0) {
                return scriptVars[k].value;
            }
        }
        return -1;
    }



    /**
     * Updates the first variable with this name. An unknown name is ignored and no variable is
     * created.
     */
    private static void setScriptVar(String name, int value) {
        for (int k = 0; k < scriptVarCount; k++) {
            if (name.compareTo(scriptVars[k].name) == 0) {
                scriptVars[k].value = value;
                return;
            }
        }
    }



    /**
     * Resets both counters and allocates a fresh 50-slot array, so the next addScriptVar writes
     * slot 0.
     */
    private static void clearScriptVars() {
        for (int k = 0; k < scriptVarCount; k++) {
            scriptVars[k] = null;
        }
        scriptVarCount = 0;
        nextVarSlot = 0;
        scriptVars = new Command[50];
    }



    /**
     * Nulls only the used slots and keeps the array. totalCommandCount is left as it was.
     */
    private static void clearScriptLines() {
        for (int k = 0; k < scriptLineCount; k++) {
            scriptLines[k] = null;
        }
        currentCommand = 0;
        scriptLineCount = 0;
    }



    private boolean preloadScript(ResourcePack pack, String fileName) {
        // A null or blank file name returns false before anything is cleared.
        if (fileName != null && fileName.trim().length() > 0) {
            // Fall back to the extra pack when the file is not in the given one
            if (pack.findEntry(fileName) < 0) {
                if (coPak == null) {
                    return false;
                }
                pack = coPak;
            }
            // A trailing '\r' is appended so that a final line without its own line break is still
            // emitted. Lines are split on '\r' only. Any '\n' or leftover '\r' at the start of a
            // piece is removed by trim.
            String text = new StringBuffer(String.valueOf(pack.loadString(fileName))).append('\r').toString();
            int lineStart = 0;
            // Clearing resets currentCommand to 0, so a newly loaded script always starts at its
            // first line.
            clearScriptLines();
            for (int pos = 0; pos < text.length(); pos++) {
                if (text.charAt(pos) == '\r') {
                    String scriptLine = new String(text.substring(lineStart, pos).trim());
                    // lineStart points at the '\r' itself, so the next substring begins with it,
                    // and trim drops it.
                    lineStart = pos;
                    // Blank lines are dropped, so scriptLines indices do not match line numbers in
                    // the file.
                    if (scriptLine.trim().length() > 0) {
                        scriptLines[scriptLineCount++] = scriptLine;
                    }
                }
            }
            // totalCommandCount keeps the loaded size. clearScriptLines does not reset it.
            totalCommandCount = scriptLineCount;
            scriptState = 3;
            return true;
        }
        return false;
    }



    /**
     * Labels match case-insensitively against "name:", and the first match wins. An unknown label
     * leaves currentCommand and executedCount unchanged.
     */
    private void jumpToLabel(String label) {
        for (int k = 0; k < scriptLineCount; k++) {
            if (scriptLines[k].toLowerCase()
                    .compareTo(new StringBuffer(String.valueOf(label.toLowerCase())).append(":").toString()) == 0) {
                // The position lands on the label line itself. Label lines are no-ops in
                // executeCommand.
                currentCommand = k;
                executedCount = k;
                return;
            }
        }
    }



   /**
    * One loop pass is one frame: script, countdown, at most one buffered key, per-state update,
    * release of finished panels, repaint, wait for the frame signal, then sleep to pad the frame
    * to frameDelay.
    */
   public final void run() {
      while(true) {
         // Taken first so elapsedTime covers script, input, update and the wait for the frame
         // signal.
         frameStartMs = System.currentTimeMillis();
         ++frameTick;
         runScript();
         if (countdownActive) {
            ++countdownTicks;
            // The counter is incremented before the test, so starting from 0 the countdown ends on
            // the frame it reaches countdownLimit + 1; a limit of 30 lasts 31 frames.
            if (countdownTicks > countdownLimit) {
               countdownActive = false;
               scriptState = 3;
            }
         }

         //处理 按键事件
         if (keyPending) {
            // Only one key is handled per frame; keyPending is cleared after a successful
            // dispatch.
            int key = lastKey;
            int mappedKey;
            // 部分机型需要转换键值
            remap: {
               if (layoutVariant == 1) {
                  key = Math.abs(key);

                  for(int idx = 0; idx < deviceKeyCodes.length; ++idx) {
                     if (key == deviceKeyCodes[idx]) {
                        mappedKey = mappedKeyCodes[idx];
                        break remap;
                     }
                  }
               }

               mappedKey = key == -11 ? -7 : key;
            }

            // The mapped code replaces lastKey, so every handler below sees the remapped value.
            lastKey = mappedKey;
            // While openingSkippable and fadeActive are both set, only key 42 (Canvas.KEY_STAR) gets
            // through; any other key leaves keyPending set and is examined again next frame.
            if (!openingSkippable || !fadeActive || lastKey == KEY_STAR) {
               // Restart from level "/1.pak": key hint images are released before the level loads, and the
               // script variables s and gs are set before the script for sceneFile is loaded.
               if (openingSkippable && lastKey == KEY_STAR) {
                  fadeActive = false;
                  openingSkippable = false;
                  stopKeyHint();
                  loadLevel("/1.pak");
                  setScriptVar("s", 0);
                  setScriptVar("gs", 4);
                  sceneFile = "/1.s";
                  preloadScript(mainPak, sceneFile);
               } else {
                  switch(state) {
                  case 2:
                     // The title menu ignores keys until its slide-in ends, meaning menuTop has
                     // moved up by at least the height of titleImages[9].
                     if (menuTop <= -titleImages[9].getHeight()) {
                        switch(mapKeyCode(lastKey)) {
                        case -7:
                           if (optionScreenOpen) {
                              optionScreenOpen = false;
                           }
                           break;
                        case -5:
                           if (optionScreenOpen) {
                              optionScreenOpen = false;
                              break;
                           }

                           // With layoutVariant 3 the menu has no settings entry: cursor 2 and 3
                           // show storyText[0] and [1] and 4 exits. Otherwise 2 opens options, 3
                           // and 4 show the texts and 5 exits.
                           if (layoutVariant == 3) {
                              switch(cursor) {
                              case 0:
                                 // Title art is dropped and System.gc() requested before startGame
                                 // loads game resources, so that memory can be reclaimed first.
                                 buttonImages = null;
                                 titleImages = null;
                                 optionImages = null;
                                 System.gc();
                                 firstRun = true;
                                 startGame(false);
                                 break;
                              case 1:
                                 // Continue acts only when a saved record exists; restoreSavedPosition marks
                                 // the start as a load from that record.
                                 if (hasRecord) {
                                    buttonImages = null;
                                    titleImages = null;
                                    optionImages = null;
                                    restoreSavedPosition = true;
                                    startGame(true);
                                 }
                                 break;
                              case 2:
                              case 3:
                                 // Any failing image stops the loop. Earlier entries stay loaded,
                                 // later ones stay null, and the screen still opens.
                                 try {
                                    listImages = new Image[8];

                                    for(int idx = 0; idx < 8; ++idx) {
                                       listImages[idx] = Image.createImage("/list" + idx + ".png");
                                    }
                                 } catch (Exception e) {
                                 }

                                 // Text is wrapped to 20 px less than the screen; a 240 px screen
                                 // gives 220 px lines.
                                 textLines = wrapText(storyText[cursor - 2], screenWidth - 20);
                                 textScrollY = 0;
                                 state = 3;
                                 break;
                              case 4:
                                 iApp.exitApp();
                                 break;
                              default:
                                 break;
                              }
                           } else {
                              switch(cursor) {
                              case 0:
                                 buttonImages = null;
                                 titleImages = null;
                                 optionImages = null;
                                 System.gc();
                                 firstRun = true;
                                 startGame(false);
                                 break;
                              case 1:
                                 if (hasRecord) {
                                    buttonImages = null;
                                    titleImages = null;
                                    optionImages = null;
                                    restoreSavedPosition = true;
                                    startGame(true);
                                 }
                                 break;
                              case 2:
                                 optionScreenOpen = true;
                                 break;
                              case 3:
                              case 4:
                                 try {
                                    listImages = new Image[8];

                                    for(int idx = 0; idx < 8; ++idx) {
                                       listImages[idx] = Image.createImage("/list" + idx + ".png");
                                    }
                                 } catch (Exception e) {
                                 }

                                 textLines = wrapText(storyText[cursor - 3], screenWidth - 20);
                                 System.out.println("lst_string "+textLines);

                                 textScrollY = 0;
                                 state = 3;
                                 break;
                              case 5:
                                 iApp.exitApp();
                                 break;
                              default:
                                 break;
                              }
                           }
                           break;
                        case -4:
                           // Each direction toggles music only from one value of soundSetting: -4
                           // only from 1 and -3 only from 0.
                           if (optionScreenOpen) {
                              if (soundSetting == 1)
                                 toggleMusic();
                           } else {

                              // The cursor wraps in both directions over all six entries.
                              if (++cursor > mainMenuItems.length - 1)
                                 cursor = 0;
                           }
                           break;
                        case -3:
                           if (optionScreenOpen) {
                              if (soundSetting == 0) {
                                 toggleMusic();
                              }
                           } else {
                              if (--cursor < 0) {
                                 cursor = mainMenuItems.length - 1;
                              }
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 3:
                     // The text screen closes on raw -7 or on any key mapKeyCode turns into -5,
                     // and drops the wrapped text and list art.
                     if (lastKey == -7 || mapKeyCode(lastKey) == -5) {
                        textLines = null;
                        listImages = null;
                        state = 2;
                     }
                     break;
                  case 6:
                     // In play, keys are compared raw rather than through mapKeyCode, so each
                     // action lists both a negative code and a Canvas digit code.
                     switch(lastKey) {
                     case -7:
                        // Key hint images are released before the menu list art is loaded. The panel
                        // is inset 20 px on each side, so 240x320 gives 200x280.
                        stopKeyHint();

                        try {
                           listImages = new Image[8];

                           for(int idx = 0; idx < 8; ++idx)
                              listImages[idx] = Image.createImage("/list" + idx + ".png");
                        } catch (Exception e) {
                        }

                        panelWidth = screenWidth - 40;
                        panelHeight = screenHeight - 40;
                        cursor = 0;
                        state = 11;
                        break;
                     case -6:
                        // The menu opens only from player modes 0 or 2. Modes 1 or 3 raise the
                        // menu warning instead, and any other mode ignores the key.
                        if (player.kind != 0 && player.kind != 2) {
                           if (player.kind != 1 && player.kind != 3) {
                              break;
                           }

                           menuErrorVisible = true;
                           menuErrorTimer = 0;
                           break;
                        }

                        stopKeyHint();
                        openGameMenu();
                        break;
                     case -5:
                     case KEY_NUM5:
                        // Requires script variable gs of at least 4 and kind 3 or below. In kind
                        // 0 or 2 a press starts a swing; presses in kind 1 or 3 (the lion)
                        // spawn the effect, with player.attack as its damage.
                        if (getScriptVar("gs") >= 4 && player.kind <= 3) {
                           if (player.kind == 0 || player.kind == 2) {
                              player.startSwing((byte)1);
                              break;
                           }

                           effectImages = new Image[1];
                           effectImages[0] = loadImage("/dragon0.png");
                           addEffect(new SpriteEffect(effectImages[0], player.posX, player.posY, player.attack, -3, 0, (byte)0));
                        }
                        break;
                     case -4:
                     case KEY_NUM6:
                        // Each direction key sets one flag from each pair (upHeld/downHeld and
                        // leftHeld/rightHeld). The frame update turns the pair into trigger 5, 6,
                        // 7 or 8, checking upHeld before downHeld.
                        upHeld = true;
                        rightHeld = true;
                        break;
                     case -3:
                     case KEY_NUM4:
                        downHeld = true;
                        leftHeld = true;
                        break;
                     case -2:
                     case KEY_NUM8:
                        downHeld = true;
                        rightHeld = true;
                        break;
                     case -1:
                     case KEY_NUM2:
                        upHeld = true;
                        leftHeld = true;
                        break;
                     case KEY_POUND:
                        // Casts the skill picked with key 42. A level of 0 or below gives
                        // errorIndex 0; mana below the cost gives errorIndex 1; both set
                        // skillErrorVisible.
                        int skill = castSkill;
                        if (skill >= 0 && skill < 8) {
                           if (skillLevels[skill] <= 0) {
                              skillErrorVisible = true;
                              skillErrorTimer = 0;
                              errorIndex = 0;
                           } else if (player.mp < skillStats[skill][1]) {
                              skillErrorVisible = true;
                              skillErrorTimer = 0;
                              errorIndex = 1;
                           } else {
                              int effectType = 0;
                              if (skill == 0) {
                                 // Casting skill 0 sets activeSkillEffect to 0, which stops non-player
                                 // actors from attacking.
                                 activeSkillEffect = skill;
                              }

                              // Mana is paid before the effect exists. Damage is base plus 3 per
                              // level, so base 20 at level 4 gives 32.
                              adjMp(-skillStats[skill][1]);
                              int damage = skillStats[skill][0] + 3 * skillLevels[skill];
                              switch(skill) {
                              case 0:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg0.png");
                                 effectType = 2;
                                 break;
                              case 1:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg1.png");
                                 break;
                              case 2:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg2.png");
                                 break;
                              case 3:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg3.png");
                                 break;
                              case 4:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg4.png");
                                 break;
                              case 5:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg5.png");
                                 break;
                              case 6:
                              // Skills 6 and 7 share one effect image.
                              case 7:
                                 effectImages = new Image[1];
                                 effectImages[0] = loadImage("/mg6.png");
                              }

                              //播放技能动画相关
                              addEffect(new SpriteEffect(effectImages[0], player.posX, player.posY, damage, skill, 0, (byte)effectType));
                           }
                        }
                        break;
                     case KEY_STAR:
                        // Cycles the skill to cast, wrapping 7 back to 0, and restarts the skill
                        // label.
                        if (++castSkill > 7) {
                           castSkill = 0;
                        }

                        skillLabelHold = 0;
                        // Any skill name wider than 5 px gives a negative value here.
                        skillLabelX = 5 - smallFont.stringWidth(skillInfos[castSkill][0]);
                        skillLabelPhase = 0;
                        // Width of the name, level and suffix as drawn, plus 10 px of padding.
                        skillLabelWidth = smallFont.stringWidth(skillInfos[castSkill][0] + skillLevels[castSkill] + "级") + 10;
                        break;
                     case KEY_NUM0:
                        // Keys 48 and 49 switch to player mode 0 or 2. They do nothing if the
                        // player is already in that mode or openingSkippable is set.
                        if (!openingSkippable && player.kind != 0) {
                           transformPlayer(playerType, 0);
                        }
                        break;
                     case KEY_NUM1:
                        if (!openingSkippable && player.kind != 2) {
                           transformPlayer(playerType, 2);
                        }
                        break;
                     case KEY_NUM3:
                        if (openingSkippable || healActive) {
                           break;
                        }

                        // From mode 0 or 2 this needs at least 40 mana and switches to mode 4 with
                        // the two doc frames; below 40 it shows the same error as a skill without
                        // enough mana.
                        if (player.kind == 0 || player.kind == 2) {
                           if (player.mp >= 40) {
                              transformPlayer(playerType, 4);
                              inputLocked = true;
                              healActive = true;
                              healPhase = 0;
                              ringDiameter = 0;
                              letterboxHeight = 0;
                              healSparkImages = new Image[2];
                              healSparkImages[0] = loadImage("/doc0.png");
                              healSparkImages[1] = loadImage("/doc1.png");
                           } else {
                              skillErrorVisible = true;
                              skillErrorTimer = 0;
                              errorIndex = 1;
                           }
                           break;
                        }

                        // In any other form the message shows once; heroMsgVisible stops a second
                        // press from restarting heroMsgTimer.
                        if (heroMsgVisible) {
                           break;
                        }

                        heroMsgVisible = true;
                        heroMsgTimer = 0;

                        break;
                     case KEY_NUM7:
                        if (openingSkippable || effectActive) {
                           break;
                        }

                        // Needs full energy and empties it. One of three effect variants is
                        // picked, and the negated camera offset at trigger time is stored as the
                        // effect base.
                        if (player.energy >= player.maxEnergy) {
                           effectActive = true;
                           effectIndex = Math.abs(random.nextInt()) % 3;
                           effectBaseX = -cameraX;
                           effectBaseY = -cameraY;
                           effectStep = 0;
                           effectFrames = new Image[2];
                           effectFrames[0] = loadImage("/mg70.png");
                           effectFrames[1] = loadImage("/mg71.png");
                           player.energy = 0;
                           energyWarnTimer = 0;
                        } else if (!energyWarnVisible && !skillErrorVisible) {
                           energyWarnVisible = true;
                           energyWarnTimer = 0;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 8:
                     // Keys are ignored until the current page is fully typed out. Each press
                     // advances two lines; with 5 lines the pages start at 0, 2 and 4, and the
                     // press on the last page returns to play.
                     if (dialogComplete) {
                        if (dialogTopLine + dialogTypingLine >= dialogLines.length - 1) {
                           // Dialog art is released before returning to play.
                           faceImage = null;
                           cursorImage = null;
                           System.gc();
                           scriptState = 3;
                           state = 6;
                           break;
                        }

                        dialogComplete = false;
                        dialogTopLine += 2;
                        dialogTypingLine = 0;
                        dialogCharIndex = 0;
                     }
                     break;
                  case 11:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        cursor = 0;
                        listImages = null;
                        state = 6;
                        break;
                     case -5:
                        // With layoutVariant 3 the in-game menu has three entries (resume, save,
                        // exit); otherwise there are ten. The cursor still wraps over
                        // gameMenuOptions.length.
                        if (layoutVariant == 3) {
                           switch(cursor) {
                           case 0:
                              cursor = 0;
                              listImages = null;
                              state = 6;
                              break;
                           case 1:
                              showMessageDialog(4);
                              break;
                           case 2:
                              // The reset clears the slot arrays before releasing and reloading
                              // resources, so the reload starts from empty equipment and flags.
                              equipSlots = new byte[4];
                              equipBag = new byte[36];
                              itemBag = new byte[36];
                              releaseResources(true);
                              loadResources();
                           }
                        } else {
                           switch(cursor) {
                           case 0:
                              // Entries 0 to 5 open screens 35, 39, 40, 43, 41 and 42, in that
                              // order.
                              state = 35;
                              break;
                           case 1:
                              state = 39;
                              break;
                           case 2:
                              state = 40;
                              break;
                           case 3:
                              state = 43;
                              break;
                           case 4:
                              state = 41;
                              break;
                           case 5:
                              state = 42;
                              break;
                           case 6:
                              cursor = 0;
                              listImages = null;
                              state = 6;
                              break;
                           case 7:
                              toggleMusic();
                              break;
                           case 8:
                              showMessageDialog(4);
                              break;
                           case 9:
                              equipSlots = new byte[4];
                              equipBag = new byte[36];
                              itemBag = new byte[36];
                              releaseResources(true);
                              loadResources();
                           }
                        }
                        break;
                     case -2:
                        if (++cursor > gameMenuOptions.length - 1) {
                           cursor = 0;
                        }
                        break;
                     case -1:
                        if (--cursor < 0) {
                           cursor = gameMenuOptions.length - 1;
                        }
                     default:
                     }
                     break;
                  case 12:
                     // Any key leaves this state and returns to play.
                     scriptState = 3;
                     state = 6;
                     break;
                  case 15:
                     // The menu bar gets every raw key for its own navigation before the mapped
                     // key is handled here.
                     menuBar.handleInput(lastKey);
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        menuBar.handleInput(-6);
                        break;
                     case -5:
                        //Construct ui & pop open the menu for the event selection
                        switch(menuBar.selected) {
                           // 状态-装备
                        case 0:
                           // Each entry loads its art and builds its sub-panel starting one screen
                           // height above the top, then sends -6 to the bar.
                           roleImage = loadImage(player.imagePath);
                           roleStateImage = loadImage("/roleState.png");
                           numberImage = loadImage("/number.png");
                           statusPanel = new MenuCursor(panelImages, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           // Chained assignment: the bar's onFinish and the current state both
                           // become 16.
                           menuBar.onFinish = state = 16;

                           break;
                           // 角色装备
                        case 1:
                           // equipCursor 0 to 3 are the equip slots and 4 is the bag; the bag list
                           // starts at offset 0.
                           equipCursor = 0;
                           copyBagRow(0);
                           equipImage = loadImage("/equipImg.png");
                           roleEquipImage = loadImage("/roleEquip.png");
                           boxImage = loadImage("/box.png");
                           boxIndexImage = loadImage("/boxIndex.png");
                           scrollBarImages = new Image[3];
                           scrollBarImages[0] = loadImage("/bx0.png");
                           scrollBarImages[1] = loadImage("/bx1.png");
                           scrollBarImages[2] = loadImage("/bx2.png");
                           equipPanel = new MenuCursor(panelImages, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           menuBar.onFinish = state = 17;

                           break;
                           // 道具
                        case 2:
                           itemScroll = 0;
                           itemCursor = 0;
                           // The item grid shows three rows of three, so the visible window
                           // holds 9 slots.
                           itemView = new byte[9];
                           copyItemRow(0);
                           armImage = loadImage("/arm.png");
                           boxImage = loadImage("/box.png");
                           boxIndexImage = loadImage("/boxIndex.png");
                           scrollBarImages = new Image[3];
                           scrollBarImages[0] = loadImage("/px0.png");
                           scrollBarImages[1] = loadImage("/px1.png");
                           scrollBarImages[2] = loadImage("/px2.png");
                           itemPanel = new MenuCursor(panelImages, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           menuBar.onFinish = state = 20;

                           break;
                           //技能状态页
                        case 3:
                           skillPanel = new MenuCursor(panelImages, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           selectedSkill = 0;
                           skillLabelWidth = smallFont.stringWidth(skillInfos[selectedSkill][0]) + 10;
                           menuBar.onFinish = state = 23;
                           break;
                           // 冒险故事
                        case 4:
                           // The quest text for questIndex is wrapped to 100 px lines.
                           textLines = wrapText(questDescs[questIndex], 100);
                           questPanel = new MenuCursor(panelImages, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           menuBar.onFinish = state = 24;

                           break;
                        default:
                           break;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 16:
                     if (lastKey == -7) {
                        // Returning to the menu bar: the bar is rebuilt, the sub-panel is sent -6
                        // and told to finish into state 15, where its art is released once it
                        // reports done.
                        openGameMenu();
                        statusPanel.handleInput(-6);
                        statusPanel.onFinish = 15;
                     }
                     break;
                  case 17:
                     lastKey = mapKeyCode(lastKey);
                     if (lastKey == -7) {
                        openGameMenu();
                        equipPanel.handleInput(-6);
                        equipPanel.onFinish = 15;
                        // Restores the bar highlight to the entry just left.
                        menuBar.selected = 1;
                     } else {
                        // equipCursor stays within 0 to 4: -2 and -4 step from slot 3 into the bag
                        // (4), and -1 from the bag jumps back to slot 3. In the bag, -2 does
                        // nothing.
                        equipKeys: {
                           if (lastKey == -1) {
                              if (equipCursor < 4) {
                                 if (--equipCursor < 0) {
                                    equipCursor = 0;
                                 }
                                 break equipKeys;
                              }

                              equipCursor = 3;
                              break equipKeys;
                           }

                           if (lastKey == -2) {
                              if (equipCursor < 4) {
                                 ++equipCursor;
                                 break equipKeys;
                              }
                           } else if (lastKey == -3) {
                              if (equipCursor < 4) {
                                 if (--equipCursor < 0) {
                                    equipCursor = 0;
                                 }
                                 break equipKeys;
                              }

                              // bagCursor stays within 0 to 35. bagScroll follows so bagCursor -
                              // bagScroll stays within 0 to 2, and the visible list is rebuilt
                              // from bagScroll.
                              if (--bagCursor < 0) {
                                 bagCursor = 0;
                              }

                              if (bagCursor < bagScroll) {
                                 if (--bagScroll < 0) {
                                    bagScroll = 0;
                                 }

                                 copyBagRow(bagScroll);
                              }
                              break equipKeys;
                           } else if (lastKey == -4) {
                              if (equipCursor < 4) {
                                 if (equipCursor < 4) {
                                    ++equipCursor;
                                 }
                                 break equipKeys;
                              }

                              // At the end of the bag, bagCursor 35 gives bagScroll 33.
                              if (++bagCursor > 35) {
                                 bagCursor = 35;
                              }

                              if (bagCursor - bagScroll > 2) {
                                 if (++bagScroll > 33) {
                                    bagScroll = 33;
                                 }

                                 copyBagRow(bagScroll);
                              }
                              break equipKeys;
                           } else if (lastKey == -5) {
                              // bagView holds only the visible rows, so it is indexed by
                              // bagCursor - bagScroll. The detail opens only for a count of 1 or
                              // more.
                              boolean hasItem = false;
                              if (equipCursor < 4) {
                                 if (equipSlots[equipCursor] >= 1) {
                                    hasItem = true;
                                 }
                              } else if (bagView[bagCursor - bagScroll] >= 1) {
                                 hasItem = true;
                              }

                              if (hasItem) {
                                 showMenuDialog(0);
                                 state = 18;
                              }
                           }
                           break;
                        }
                     }
                     break;
                  case 18:
                     // Detail screens: -3 and -4 choose button 0 or 1, and -5 or 53
                     // (Canvas.KEY_NUM5) applies the choice.
                     if (lastKey == -7) {
                        dialogButtonImages = null;
                        state = 17;
                     } else if (lastKey == -3) {
                        selectedButton = 0;
                     } else if (lastKey == -4) {
                        selectedButton = 1;
                     } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                        handleConfirm();
                     }
                     break;
                  case 19:
                     if (lastKey == -7) {
                        listImages = null;
                        dialogButtonImages = null;
                        state = 23;
                     } else if (lastKey == -3) {
                        // Skill details allow choosing a button only when canUpgrade is 1.
                        if (canUpgrade == 1) {
                           selectedButton = 0;
                        }
                     } else if (lastKey == -4) {
                        if (canUpgrade == 1) {
                           selectedButton = 1;
                        }
                     } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                        handleConfirm();
                     }
                     break;
                  case 20:
                     lastKey = mapKeyCode(lastKey);
                     if (lastKey == -7) {
                        openGameMenu();
                        itemPanel.handleInput(-6);
                        itemPanel.onFinish = 15;
                        menuBar.selected = 2;
                     } else if (lastKey == -1) {
                        // itemCursor runs from 0 to itemBag.length - 1 in rows of three. A
                        // vertical move that leaves that range is undone, and horizontal moves
                        // stay inside the current row.
                        if ((itemCursor -= 3) < 0) {
                           itemCursor += 3;
                        }

                        // itemScroll counts rows; it keeps the cursor within the three visible
                        // rows, and the list is rebuilt from itemScroll * 3.
                        if (itemCursor / 3 < itemScroll) {
                           if (--itemScroll < 0) {
                              itemScroll = 0;
                           }

                           copyItemRow(itemScroll * 3);
                        }
                     } else if (lastKey == -2) {
                        if ((itemCursor += 3) > itemBag.length - 1) {
                           itemCursor -= 3;
                        }

                        if (itemCursor / 3 - itemScroll > 2) {
                           // With 36 flags the offset is clamped at 35 / 3 = 11.
                           if (++itemScroll > (itemBag.length - 1) / 3) {
                              itemScroll = (itemBag.length - 1) / 3;
                           }

                           copyItemRow(itemScroll * 3);
                        }
                     } else if (lastKey == -3) {
                        if (itemCursor > itemCursor / 3 * 3) {
                           --itemCursor;
                        }
                     } else if (lastKey == -4) {
                        if (itemCursor < itemCursor / 3 * 3 + 2) {
                           ++itemCursor;
                        }
                     } else if (lastKey == -5 && itemView[itemCursor - itemScroll * 3] >= 1) {
                        showMenuDialog(1);
                        state = 21;
                     }
                     break;
                  case 21:
                     if (lastKey == -7) {
                        dialogButtonImages = null;
                        state = 20;
                     } else if (lastKey == -3) {
                        selectedButton = 0;
                     } else if (lastKey == -4) {
                        selectedButton = 1;
                     } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                        handleConfirm();
                     }
                     break;
                  case 23:
                     lastKey = mapKeyCode(lastKey);
                     if (lastKey == -5) {
                        showMenuDialog(-1);
                        state = 19;
                     } else if (lastKey == -7) {
                        openGameMenu();
                        skillPanel.handleInput(-6);
                        skillPanel.onFinish = 15;
                        menuBar.selected = 3;
                     } else if (lastKey == -1) {
                        // -1 raises and -2 lowers selectedSkill within 0 to 7. -3 and -4 jump by 3
                        // between 0–2 and 3–5; 6 and 7 have no horizontal move.
                        if (++selectedSkill > 7) {
                           selectedSkill = 7;
                        }
                     } else if (lastKey == -2) {
                        if (--selectedSkill < 0) {
                           selectedSkill = 0;
                        }
                     } else if (lastKey == -3) {
                        if (selectedSkill >= 3 && selectedSkill <= 5) {
                           selectedSkill -= 3;
                        }
                     } else if (lastKey == -4 && selectedSkill <= 2) {
                        selectedSkill += 3;
                     }
                     break;
                  case 24:
                     if (lastKey == -7) {
                        openGameMenu();
                        questPanel.handleInput(-6);
                        questPanel.onFinish = 15;
                        menuBar.selected = 4;
                     }
                     break;
                  case 25:
                  case 26:
                     lastKey = mapKeyCode(lastKey);
                     int index;
                     int scrollRow;
                     // Index is row * 2 + column and scrollRow is the first visible row; three
                     // rows are visible on each side.
                     if (cursorSide == 0) {
                        index = sellCursor;
                        scrollRow = sellScroll;
                     } else {
                        index = buyCursor;
                        scrollRow = buyScroll;
                     }

                     int startIndex = index;
                     switch(lastKey) {
                     case -7:
                        ((MenuCursor)null).handleInput(-6);
                        break;
                     case -5:
                        // 确认键在此界面没有效果
                        if (cursorSide == 1 && shopView[index - (scrollRow << 1)] >= 1) {
                        }
                        break;
                     // Moving right past column 1 of the left side crosses to column 0 of the same
                     // visible row on the right. With sellCursor 7, sellScroll 2 and buyScroll 0 the
                     // visible row is 1, so buyCursor becomes 2.
                     case -4:
                        if (index < (startIndex / 2 << 1) + 2) {
                           ++index;
                        }

                        if (cursorSide == 0) {
                           if (index >= (startIndex / 2 << 1) + 2) {
                              sellCursor = (startIndex / 2 << 1) + 1;
                              sellScroll = scrollRow;
                              buyCursor = (buyScroll << 1) + (sellCursor / 2 - sellScroll << 1);
                              cursorSide = 1;
                              break;
                           }

                           sellCursor = index;
                           sellScroll = scrollRow;
                           break;
                        }

                        if (index >= (startIndex / 2 << 1) + 2) {
                           index = (startIndex / 2 << 1) + 1;
                        }

                        buyCursor = index;
                        buyScroll = scrollRow;
                        break;
                     // The decrement leaves the row when starting from column 0. On the right side
                     // that crosses to column 1 of the same visible row on the left; on the left
                     // it is clamped back.
                     case -3:
                        if (index >= startIndex / 2 << 1) {
                           --index;
                        }

                        if (cursorSide == 1) {
                           if (index < startIndex / 2 << 1) {
                              buyCursor = startIndex / 2 << 1;
                              buyScroll = scrollRow;
                              sellCursor = (sellScroll << 1) + (buyCursor / 2 - buyScroll << 1) + 1;
                              cursorSide = 0;
                              break;
                           }

                           buyCursor = index;
                           buyScroll = scrollRow;
                           break;
                        }

                        if (index < startIndex / 2 << 1) {
                           index = startIndex / 2 << 1;
                        }

                        sellCursor = index;
                        sellScroll = scrollRow;
                        break;
                     // Both sides are bounded by itemBag.length. With 36 flags the scroll row
                     // is clamped at 35 / 2 - 2 = 15.
                     case -2:
                        index += 2;
                        if (index > itemBag.length - 1) {
                           index -= 2;
                        }

                        if (index / 2 - scrollRow > 2) {
                           ++scrollRow;
                           if (scrollRow > (itemBag.length - 1) / 2 - 2) {
                              scrollRow = (itemBag.length - 1) / 2 - 2;
                           }

                           if (cursorSide == 0) {
                              // State 26 refreshes the bag lists and state 25 the arm lists, for
                              // whichever side holds the cursor.
                              if (state == 26) {
                                 copyBagRow(scrollRow << 1);
                              } else {
                                 copyItemRow(scrollRow << 1);
                              }
                           } else if (state == 26) {
                              copyEquipShopRow(scrollRow << 1);
                           } else {
                              copyItemShopRow(scrollRow << 1);
                           }
                        }

                        if (cursorSide == 0) {
                           sellCursor = index;
                           sellScroll = scrollRow;
                        } else {
                           buyCursor = index;
                           buyScroll = scrollRow;
                        }
                        break;
                     case -1:
                        index -= 2;
                        if (index < 0) {
                           index += 2;
                        }

                        if (index / 2 < scrollRow) {
                           --scrollRow;
                           if (scrollRow < 0) {
                              scrollRow = 0;
                           }

                           if (cursorSide == 0) {
                              if (state == 26) {
                                 copyBagRow(scrollRow << 1);
                              } else {
                                 copyItemRow(scrollRow << 1);
                              }
                           } else if (state == 26) {
                              copyEquipShopRow(scrollRow << 1);
                           } else {
                              copyItemShopRow(scrollRow << 1);
                           }
                        }

                        if (cursorSide == 0) {
                           sellCursor = index;
                           sellScroll = scrollRow;
                        } else {
                           buyCursor = index;
                           buyScroll = scrollRow;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 27:
                  case 28:
                     if (lastKey == -7) {
                        state = returnState;
                     } else if (lastKey == -3) {
                        selectedButton = 0;
                     } else if (lastKey == -4) {
                        selectedButton = 1;
                     } else if (lastKey == -5 || lastKey == KEY_NUM5) {
                        handleConfirm();
                     }
                     break;
                  case 29:
                  case 30:
                  case 31:
                  case 34:
                     if (lastKey == -5 || lastKey == -6 || lastKey == -7) {
                        listImages = null;
                        state = returnState;
                     }
                     break;
                  case 35:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        state = 36;
                        break;
                     case -2:
                        if (++cursor > skillInfos.length - 1) {
                           cursor = 0;
                        }
                        break;
                     case -1:
                        if (--cursor < 0) {
                           cursor = skillInfos.length - 1;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 36:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        // Pre-increment then modulo toggles the selection: 0 becomes 1 and 1
                        // becomes 0.
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 37:
                     switch(mapKeyCode(lastKey)) {
                     case -5:
                        state = 6;
                        listImages = null;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 39:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 40:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 41:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 42:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 43:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 44:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        if (dialogSelection == 0) {
                           paidPrompts.show();
                        } else {
                           // Unlike the other paid prompts, declining here goes to state 13 rather
                           // than back to the menu.
                           state = 13;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 45:
                     switch(mapKeyCode(lastKey)) {
                     case -7:
                        state = 11;
                        break;
                     case -5:
                        // Panel size is reset before phase 0 to 6 picks screen 36, 39, 40, 41, 42,
                        // 43 or 44.
                        panelWidth = screenWidth - 40;
                        panelHeight = screenHeight - 40;
                        if (dialogSelection == 0) {
                           switch(phase) {
                           case 0:
                              state = 36;
                              break;
                           case 1:
                              state = 39;
                              break;
                           case 2:
                              state = 40;
                              break;
                           case 3:
                              state = 41;
                              break;
                           case 4:
                              state = 42;
                              break;
                           case 5:
                              state = 43;
                              break;
                           case 6:
                              state = 44;
                           }
                        } else {
                           state = 11;
                        }
                        break;
                     case -4:
                     case -3:
                        dialogSelection = ++dialogSelection % 2;
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }

                  keyPending = false;
               }
            }
         }

         switch(state) {
         case 1:
            // Boot schedule by frame: tick 4 reads the sound setting and prepares music, tick 10
            // loads the logo, and from tick 21 on each frame in state 1 sets the frame delay and
            // loads resources.
            if (frameTick == 4) {
               if (layoutVariant != 3) {
                  soundSetting = 1;

                  try {
                     RecordStore store;
                     if ((store = RecordStore.openRecordStore("SND", true)).getNumRecords() > 0) {
                        // Record ids in a record store start at 1; only the first byte of that
                        // record is used.
                        soundSetting = store.getRecord(1)[0];
                     }

                     store.closeRecordStore();
                  } catch (Exception e) {
                  }

                  try {
                     bgmPlayer = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/bg.mid"), "audio/midi");
                     bgmPlayer.realize();
                     // A loop count of -1 repeats without end. It is set before the player is
                     // started, which MMAPI requires.
                     bgmPlayer.setLoopCount(-1);
                     bgmPlayer.prefetch();
                  } catch (Exception e) {
                  }
               }
            } else if (frameTick != 5) {
               if (frameTick == 10) {
                  logoImage = loadImage("/logo2.png");
               } else if (frameTick > 20) {
                  frameDelay = 60L;
                  loadResources();
                  if (layoutVariant != 3) {
                     startMusic();
                  }
               }
            }
            break;
         case 6:
            //state6 逻辑处理
            if (healActive) {
               break;
            }

            if (!noticeActive && tipTimer % 600 == 30) {
               // The unsigned shift makes the random value non-negative, so the modulo yields a
               // valid tip index. The counter is not advanced on that frame.
               showNotice(tipTexts[(random.nextInt() >>> 1) % tipTexts.length]);
            } else {
               ++tipTimer;
            }

            if (scriptedMoveActive) {
               // The post-increment runs the scripted move for lastMoveFrame + 1 frames when moveFrame
               // starts at 0.
               if (moveFrame++ <= lastMoveFrame) {
                  // A nonzero moveActorId names a sprite to drive along its steps, advancing
                  // only where checkMovement allows; 0 walks the player in moveDirection instead.
                  if (moveActorId != 0) {
                     Actor sprite;
                     (sprite = findActorById(moveActorId)).setDirection(moveDirection);

                     for(int idx = 0; idx < sprite.steps.length; ++idx) {
                        sprite.step(sprite.steps[idx]);
                        if (checkMovement(sprite)) {
                           advanceSprite(sprite);
                        }
                     }

                     sprite.setDirection(moveDirection);
                  } else {
                     walkPlayer(moveDirection);
                  }
               } else {
                  scriptedMoveActive = false;
                  scriptState = 3;
                  // -1 marks that no scripted move target is set.
                  moveActorId = -1;
               }
            } else if (upHeld && leftHeld) {
               walkPlayer(5);
            } else if (upHeld && rightHeld) {
               walkPlayer(6);
            } else if (downHeld && leftHeld) {
               walkPlayer(7);
            } else if (downHeld && rightHeld) {
               walkPlayer(8);
            }

            for(int idx = 0; idx < actorCount; ++idx) {
               // Only live, on-screen actors are processed; effects test hits only against actors
               // of a kind above 0.
               if (!actors[idx].dead && isOnScreen(actors[idx])) {
                  if (actors[idx].kind > 0) {
                     for(int effect = 0; effect < effectCount; ++effect) {
                        if (effects[effect] != null) {
                           effects[effect].checkHits(actors[idx]);
                        }
                     }
                  }

                  // Kinds 5 to 10 move on even ticks only, at half the frame rate.
                  if (actors[idx].kind >= 5 && actors[idx].kind <= 10 && frameTick % 2 == 0) {
                     moveActor(actors[idx]);
                  }

                  // The player is held in the actors array too and is always updated, even while
                  // activeSkillEffect is 0.
                  if (actors[idx] == player) {
                     attackFrom(actors[idx]);
                  } else if (activeSkillEffect != 0) {
                     attackFrom(actors[idx]);
                  }
               }
            }
            break;
         default:
            break;
         }

         switch(state) {
         case 6:
            // Panels are dropped only after they report done, so their slide-out finishes first;
            // the matching images go with them.
            if (menuBar != null && menuBar.done) {
               menuBar = null;
            }
            break;
         case 15:
            if (statusPanel != null && statusPanel.done) {
               statusPanel = null;
                  roleImage = null;
                  roleStateImage = null;
                  numberImage = null;
            }
            if (equipPanel != null && equipPanel.done) {
              roleEquipImage = null;
               equipPanel = null;
                  equipImage = null;
                  boxImage = null;
                  boxIndexImage = null;
                  scrollBarImages = null;
            }
            if (itemPanel != null && itemPanel.done) {
               itemPanel = null;
                  armImage = null;
                  boxImage = null;
                  scrollBarImages = null;
            }
            if (skillPanel != null && skillPanel.done) {
               skillPanel = null;
            }
            if (questPanel != null && questPanel.done) {
               questPanel = null;
            }
            break;
         default:
         }

         repaint();

         // Unless paused, spin with yields until another thread sets framePainted, then clear it
         // and measure the frame. While paused the signal is left untouched and the loop polls
         // every 10 ms.
         do {
            if (!paused) {
               while(framePainted == 0) {
                  Thread.yield();
               }

               framePainted = 0;
               elapsedTime = System.currentTimeMillis() - frameStartMs;
               break;
            }

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         } while(true);

         try {
            // Pads the frame to frameDelay: with 60 ms and 45 ms spent it sleeps 15 ms, and a
            // frame over 60 ms does not sleep.
            if (elapsedTime < frameDelay) {
               Thread.sleep(frameDelay - elapsedTime);
            }
         } catch (Exception e) {
         }
      }
   }



  private static void drawOutlinedText(String s, int x, int y, int shadow,
      int fg) {
    // The four offset copies in the shadow colour are drawn first, so the centred foreground copy
    // lands on top. Anchor 20 is TOP | LEFT.
    graphics.setColor(shadow);
    graphics.drawString(s, x - 1, y, 20);
    graphics.drawString(s, x + 1, y, 20);
    graphics.drawString(s, x, y - 1, 20);
    graphics.drawString(s, x, y + 1, 20);
    graphics.setColor(fg);
    graphics.drawString(s, x, y, 20);
  }



  private static String[] wrapText(String s, int maxWidth) {
    // The appended newline makes the last line get emitted. An empty input yields one empty line.
    String work = s + '\n';
    Vector lines = new Vector();
    int lastBreak = 0;
    int lineWidth = 0;

    for (int i = 0; i < work.length(); i++) {
      lineWidth += smallFont.charWidth(work.charAt(i));
      // On overflow, the character at i is left out of this line and starts the next one. A
      // newline is consumed and appears in no line.
      if (lineWidth >= maxWidth || work.charAt(i) == '\n') {
        lines.addElement(new String(work.substring(lastBreak, i)));
        lastBreak = i;
        if (work.charAt(i) == '\n') {
          lastBreak++;
        }
        lineWidth = 0;
      }
    }

    String[] result = new String[lines.size()];
    for (int j = 0; j < lines.size(); j++) {
      result[j] = (String) lines.elementAt(j);
    }
    return result;
  }



  /**
   * RMS读取人物状态
   */
  private void loadRoleRecord() {

    try {

      RecordStore roleStore;
      roleStore = RecordStore.openRecordStore("ROLE", true);
      if (roleStore.getNumRecords() > 0) {// roleStore.getNumRecords()存储对象总数
        ByteArrayInputStream bais = new ByteArrayInputStream(roleStore
            .getRecord(1));
        DataInputStream dis = new DataInputStream(bais);

        clearScriptVars();

        // Reads in the same order saveRoleRecord writes. Any exception is only logged, so fields
        // read before the failure keep their new values.
        int varCount = dis.readInt();
        for (int i = 0; i < varCount; i++) {
          String varName = dis.readUTF();
          int varValue = dis.readInt();
          addScriptVar(varName, varValue);
        }
        levelPak = dis.readUTF();
        sceneFile = dis.readUTF();
        questIndex = dis.readInt();
        skillPoints = dis.readInt();
        learnedSkillCount = dis.readInt();
        previousType = dis.readInt();
        playerType = dis.readInt();
        transformTimer = dis.readInt();
        savedTileX = dis.readInt();
        savedTileY = dis.readInt();

        // playerType has just been read, so a player created here already has the saved type.
        if (player == null) {
          player = new Actor(playerType, 0);
          player.team = 1;
          System.out.println("null current_type=" + playerType);

        }

        System.out.println("current_type=" + playerType);

        player.level = dis.readInt();
        player.attack = dis.readInt();
        player.defense = dis.readInt();
        player.agility = dis.readInt();
        player.hp = dis.readInt();
        player.maxHp = dis.readInt();
        player.mp = dis.readInt();
        player.maxMp = dis.readInt();
        player.exp = dis.readInt();
        player.nextExp = dis.readInt();
        // The stored count is 8 from saveRoleRecord, which matches the skillLevels length.
        int skillCount = dis.readInt();
        for (int i = 0; i < skillCount; i++) {
          skillLevels[i] = dis.readInt();
        }

        // These arrays are allocated in startGame's firstRun block with lengths 4, 36 and 36. They
        // must exist before this runs, and a stored length may not exceed them.
        int equipSlotCount = dis.readInt();

        for (int i = 0; i < equipSlotCount; i++) {
          equipSlots[i] = dis.readByte();
        }
        int equipBagCount = dis.readInt();
        for (int i = 0; i < equipBagCount; i++) {
          equipBag[i] = dis.readByte();
        }

        int itemBagCount = dis.readInt();
        for (int i = 0; i < itemBagCount; i++) {
          itemBag[i] = dis.readByte();
        }

        dis.close();
        bais.close();

      }

      roleStore.closeRecordStore();

    } catch (Exception e) {
      System.out.println("Can't load Role RMS");
    }
  }



  /**
   * 保存人物状态到RMS
   */
  private void saveRoleRecord() {

    try {

      RecordStore roleStore;
      roleStore = RecordStore.openRecordStore("ROLE", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      // The field order here is the record format and must match loadRoleRecord exactly:
      // variables, two names, eight ints, the player's tile position, ten player stats, skill
      // levels, then three length-prefixed byte arrays.
      dos.writeInt(scriptVarCount);
      for (int i = 0; i < scriptVarCount; i++) {
        dos.writeUTF(scriptVars[i].name);
        dos.writeInt(scriptVars[i].value);
      }

      dos.writeUTF(levelPak);
      dos.writeUTF(sceneFile);
      dos.writeInt(questIndex);
      dos.writeInt(skillPoints);
      dos.writeInt(learnedSkillCount);
      dos.writeInt(previousType);
      dos.writeInt(playerType);
      dos.writeInt(transformTimer);
      // Stored as tile coordinates, not pixels. loadRoleRecord reads these two values into savedTileX
      // and savedTileY. Example: x = 100 with 16-pixel tiles stores 6.
      dos.writeInt(player.posX / tileWidth);
      dos.writeInt(player.posY / tileHeight);
      dos.writeInt(player.level);
      dos.writeInt(player.attack);
      dos.writeInt(player.defense);
      dos.writeInt(player.agility);
      dos.writeInt(player.hp);
      dos.writeInt(player.maxHp);
      dos.writeInt(player.mp);
      dos.writeInt(player.maxMp);
      dos.writeInt(player.exp);
      dos.writeInt(player.nextExp);
      dos.writeInt(8);
      for (int i = 0; i < 8; i++) {
        dos.writeInt(skillLevels[i]);
      }

      dos.writeInt(equipSlots.length);
      for (int i = 0; i < equipSlots.length; i++) {
        dos.writeByte(equipSlots[i]);
      }
      dos.writeInt(equipBag.length);
      for (int i = 0; i < equipBag.length; i++) {
        dos.writeByte(equipBag[i]);
      }

      dos.writeInt(itemBag.length);
      for (int i = 0; i < itemBag.length; i++) {
        dos.writeByte(itemBag[i]);
      }

      byte[] buf = baos.toByteArray();

      // A new store hands out record ID 1 to its first record, so after the first save the state
      // always lives in record 1.
      if (roleStore.getNumRecords() > 0) {// 判断是否有数据存在
        roleStore.setRecord(1, buf, 0, buf.length);
      } else {
        roleStore.addRecord(buf, 0, buf.length);
      }

      baos.close();
      roleStore.closeRecordStore();

    } catch (Exception e) {

      System.out.println("Can't save Role RMS");

    }
  }



  /**
   * 开始游戏
   */
  private void startGame(boolean restore) {
    startLoading("");
    totalCommandCount = 10;
    previousType = 0;
    playerType = 0;
    transformTimer = 0;
    skillLabelPhase = 2;
    skillLabelX = -(smallFont
        .stringWidth(skillInfos[castSkill][0]) + 10);

        try {
            attackImage = Image.createImage("/attack.png");
            bgImage = Image.createImage("/bgj.png");
            deadImage = Image.createImage("/dead.png");
            dialogFrameImages = new Image[8];
            for (int di = 0; di < 8; di++) {
                dialogFrameImages[di] = Image.createImage("/diaRect" + di + ".png");
            }

        }catch(Exception ex){

        }
    textLines = null;

    mainPak = new ResourcePack("/m.pak");

    hpImages = new Image[2];
    hpImages[0] = loadImage("/hp0.png");
    hpImages[1] = loadImage("/hp1.png");
        minimapImage = loadImage("/map.png");
        hudImages = new Image[5];
        hudImages[0] = loadImage("/icon.png");
        hudImages[1] = loadImage("/icon1.png");
        hudImages[2] = loadImage("/babyBack.png");
        hudImages[3] = loadImage("/babyHp.png");
        hudImages[4] = loadImage("/babyTime.png");
        skillImages = new Image[2];
        skillImages[0] = loadImage("/skill0.png");
        skillImages[1] = loadImage("/skill1.png");

        spriteData = mainPak.loadBytes("/spr.spr");
    // The first two bytes are a big-endian entry count. Example: 0x01, 0x2C gives 300.
    spriteNames = new String[spriteData[0] << 8 | spriteData[1] & 0xFF];
    actorNames = new String[spriteNames.length];
    String spriteInfo = null;
    if (mainPak != null) {
      spriteInfo = mainPak.loadString("/spr.sps");
      System.out.println("ainfo 1 " + spriteInfo);
    }

    if (spriteInfo == null) {
      // coPak is closed at this point, so co.pak is opened here for the names.
      spriteInfo = new ResourcePack("/co.pak").loadString("/spr.sps");
      System.out.println("ainfo 2 " + spriteInfo);
    }

    // 以 '|' 分隔, 交替存放 spriteNames 和 actorNames
    int fieldIndex = 0;
    int start = 0;
    // Field k goes to index k / 2, even fields to spriteNames and odd ones to actorNames. Text
    // after the last '|' is ignored.
    for (int pos = 0; pos < spriteInfo.length(); pos++) {
      if (spriteInfo.charAt(pos) == '|') {
        if ((fieldIndex % 2) == 0) {
          spriteNames[fieldIndex / 2] = new String(spriteInfo.substring(start, pos));
        } else {
          actorNames[fieldIndex / 2] = new String(spriteInfo.substring(start, pos));
        }
        fieldIndex++;
        start = pos + 1;
      }
    }

    mainPak.release();
    coPak = new ResourcePack("/co.pak");

    cameraY = 0;
    cameraX = 0;
    executedCount = 0;
    // Allocating here, before the restore branch, is what lets loadRoleRecord fill the save
    // arrays.
    if (firstRun) {
      for (int i = 0; i < skillLevels.length; i++) {
        skillLevels[i] = 0;
      }
      learnedSkillCount = 0;
      skillPoints = 0;
      equipSlots = new byte[4];
      equipBag = new byte[36];
      itemBag = new byte[36];

      bagView = new byte[3];
      itemView = new byte[9];
      shopView = new byte[6];
      firstRun = false;
    }

    // 新游戏执行初始脚本, 否则读取存档并加载存档中的关卡和脚本
    if (!restore) {
      clearScriptVars();
      preloadScript(coPak, "/var.s");
      for (int i = 0; i < scriptLineCount; i++) {
        runScript();
      }
      preloadScript(coPak, "/start.s");
    } else {
      loadRoleRecord();
      loadLevel(levelPak);
      preloadScript(mainPak, sceneFile);

    }

    inputLocked = false;
  }



  private static void clearImageCache() {
    // Actor slots are cleared here along with the cache, because their images come from it.
    for (int n = 0; n < actorCount; n++) {
      actors[n] = null;
    }
    actorCount = 0;
    cacheKeys = null;
    cacheImages = null;
    System.gc();// 建议垃圾回收
    cacheKeys = new String[cacheSize];// 初始化缓存图片地址数组
    cacheImages = new Image[cacheSize];// 初始化图片缓存
    cacheCount = 0;
  }



  /**
   * 给可预见的图片资源进行缓存
   */
  public static Image loadCachedImage(ResourcePack resource, String path) {
    int n = -1;

    for (int i = 0; i < cacheCount; i++) {
      if (path.compareTo(cacheKeys[i]) == 0) {
        n = i;
        break;
      }
    }

    // A slot blanked by evictCachedImage is reused before the table grows. With no blank slot the
    // image goes at index cacheCount, so cacheCount must stay below cacheSize.
    if (n == -1) {// The requested image isn't in cache

      int blankIndex = -1;
      for (int i = 0; i < cacheCount; i++) {
        // Compares identity with the "" literal that evictCachedImage stores. Both are interned
        // literals.
        if (cacheKeys[i] == "") {
          blankIndex = i;
        }
      }

      int cacheSlot = cacheCount;
      if (blankIndex != -1) {
        cacheSlot = blankIndex;
      }

      cacheKeys[cacheSlot] = path;
      if (resource != null) {
        resource.findEntry(path);
      }
      cacheImages[cacheSlot] = loadImage(path);

      if (blankIndex == -1) {
        cacheCount++;
        return cacheImages[cacheCount - 1];
      } else {
        return cacheImages[cacheSlot];
      }
    }
    return cacheImages[n];
  }



  private static void evictCachedImage(String filename) {
    for (int i = 0; i < cacheCount; i++) {
      // Also evicts the companion image whose name replaces the last four characters with "f.png".
      // Example: "/hero.png" also clears "/herof.png". filename needs at least 4 characters.
      if (filename.compareTo(cacheKeys[i]) == 0
          || new StringBuffer(String.valueOf(filename.substring(0, filename
              .length()
              - 4))).append("f.png").toString().compareTo(cacheKeys[i]) == 0) {
        cacheKeys[i] = "";
        cacheImages[i] = null;
      }
    }
  }



  /**
   * The backdrop shown instead of the map while the opening plays.
   */
  private void loadBackground(String path) {
    backgroundImage = loadImage(path);
  }



  /**
   * 读取关卡
   */
  private void loadLevel(String filename) {
    openedPak = filename;
    levelPak = filename;
    // Both caches are emptied before the new pack opens, so nothing from the previous level stays
    // referenced.
    clearImageCache();
    clearMapCache();
    if (loadBarImage == null) {
      loadBarImage = loadImage("/load.png");
    }

    if (numberImage == null) {
      numberImage = loadImage("/number.png");
    }
    mainPak = new ResourcePack(filename);
    // executedCount is reset on each level load, as in startGame and startLoading.
    state = 9;
    executedCount = 0;

  }



  /**
   * 读取mapfile地址指向的*.map文件 再读mapInfofile指向的*.png资源
   */
  private boolean loadMap(String mapfile, String mapInfofile) {

    cameraY = 0;// / Y座标设置
    cameraX = 0;
    transformPending = false;
    redrawAllTiles = true;
    healActive = false;
    castSkill = 0;
    tipTimer = 0;
    skillLabelWidth = smallFont
        .stringWidth(new StringBuffer(String.valueOf(skillInfos[castSkill][0]))
            .append(skillLevels[castSkill]).append("级").toString()) + 10;

    // Only the first actorCount and effectCount slots are cleared before the counts drop to 0.
    for (int i = 0; i < actorCount; i++) {
      actors[i] = null;
    }
    for (int i = 0; i < effectCount; i++) {
      effects[i] = null;
    }
    actorCount = 0;
    effectCount = 0;
    effectImages = null;
    grid = null;
    groundTiles = null;
    clearImageCache();
    clearMapCache();
    System.gc();

    lastActorId = 0;

    if (player == null) {
      player = new Actor(playerType, 0);
      player.team = 1;
    }
    player.reset();
    // The player is always slot 0 of actors after a map load.
    actors[actorCount++] = player;

    mapReadPos = 0;// 地图刚载入 从地址进行读取

               tileSheet = loadImage(mapInfofile);// 载入地图格子图片
      System.gc();
      byte[] mapBytes = mainPak.loadBytes(mapfile);
        if(mapfile.compareTo("/20.map")==0){
            isBossMap=true;
        }


      // Header bytes are signed, so each size must be 1 to 127.
      mapCols = mapBytes[mapReadPos++];// 地图中格子的列数
      mapRows = mapBytes[mapReadPos++];// 地图中格子的行数
      tileWidth = mapBytes[mapReadPos++];// 地图中每个格子的宽度
      tileHeight = mapBytes[mapReadPos++];// 地图中每个格子的高度
        // /20.map is widened by 2 columns and 5 rows. Only the original area is read from the
        // file. The added cells get fixed values below.
        if(isBossMap){
            mapCols = mapCols + 2;
            mapRows = mapRows + 5;
        }
        groundTiles = new byte[mapCols][mapRows];// 保存地图中各个格子的相应地址(索引)
         grid = new byte[mapCols][mapRows];
          // Cells are stored row by row, x inner, as two bytes each: ground index, then grid type.
          for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {// 给地图中各个格子设置地址(索引)
                if(isBossMap) {
                  if(y < mapRows-5 && x < mapCols-2) {
                    groundTiles[x][y] = mapBytes[mapReadPos++];
                    grid[x][y] = mapBytes[mapReadPos++];
                    // In the boss map, rows below 7 of the original area get some ground indices
                    // replaced by 20 and grid type 26 cleared.
                    if(y > 7) {
                      if(groundTiles[x][y] < 0  || groundTiles[x][y] == 3 || groundTiles[x][y] == 6 ||groundTiles[x][y] == 19) groundTiles[x][y] = 20;
                      if(grid[x][y] == 26) grid[x][y] = 0;
                    }
                  }else {
                    if( x >= 13 && y <= 2) groundTiles[x][y] = 0;
                    else if(x==13 && y==3) groundTiles[x][y] = 9;
                    else if(x==14 && y==3) groundTiles[x][y] = 10;
                    else if(x==13 && y==4) groundTiles[x][y] = 13;
                    else if(x==14 && y==4) groundTiles[x][y] = 14;
                    else if(x==13 && y==5) groundTiles[x][y] = 17;
                    else if(x==14 && y==5) groundTiles[x][y] = 18;
                    else if(x==13 && y==6) groundTiles[x][y] = 11;
                    else if(x==14 && y==6) groundTiles[x][y] = 12;
                    else if(x==13 && y==7) groundTiles[x][y] = 15;
                    else if(x==14 && y==7) groundTiles[x][y] = 16;
                    else groundTiles[x][y] = 20;

                    if(x==13 && y==5) grid[x][y] = 14;
                    else if(x==13 && y==6) grid[x][y] = 18;
                    else if(x==13 && y==7) grid[x][y] = 18;
                    else if(x==13 && y==8) grid[x][y] = 16;
                    else grid[x][y] = 0;
                  }
                }else {
                  groundTiles[x][y] = mapBytes[mapReadPos++];
                  grid[x][y] = mapBytes[mapReadPos++];
                }
      		}
           }
    byte triggerCount = mapBytes[mapReadPos++];
    triggerScripts = new String[triggerCount];
    triggerTileKeys = new int[triggerCount];
    for (int t = 0; t < triggerCount; t++) {
      // Each entry is a 2-byte big-endian ID, a length byte, then that many bytes of name in the
      // default charset.
      int tileKey = (mapBytes[mapReadPos++] << 8) | (mapBytes[mapReadPos++] & 0xFF);
      byte nameLength = mapBytes[mapReadPos++];
      triggerTileKeys[t] = tileKey;
      triggerScripts[t] = new String(mapBytes, mapReadPos, nameLength);
      mapReadPos += nameLength;
    }

    // One extra column covers the partial tile shown while scrolling when the width divides
    // evenly, two when it doesn't. Example: 176 wide with 16-pixel tiles gives 12; with 24-pixel
    // tiles, 176 / 24 = 7 rem 8, gives 9.
    if (screenWidth % tileWidth == 0) {
      viewCols = screenWidth / tileWidth + 1;
    } // / 屏幕能显示的 格子列数
    else {
      viewCols = screenWidth / tileWidth + 2;
    }

    if (screenHeight % tileHeight == 0) {
      viewRows = screenHeight / tileHeight + 1;
    } // / 屏幕能显示的 格子行数
    else {
      viewRows = screenHeight / tileHeight + 2;
    }

    // The off-screen buffer is exactly viewCols by viewRows tiles.
    mapBufferImage = Image
        .createImage(viewCols * tileWidth, viewRows * tileHeight);// 创建离屏图像
                                                                    // 地图格子行列数
                                                                    // * 地图格子尺寸
    bufWidth = mapBufferImage.getWidth();
    bufHeight = mapBufferImage.getHeight();
    backBuffer = mapBufferImage.getGraphics();

    if (mapInfofile.compareTo("/4.png") == 0) {
      tileCount = 50;
    } else {
      // Example: a 128x64 sheet of 16x16 tiles gives 8 * 4 = 32.
      tileCount = (tileSheet.getWidth() / tileWidth)
          * (tileSheet.getHeight() / tileHeight);
    }
      // isBossMap is only ever set true above, so it is cleared here for the next map.
      if(mapfile.compareTo("/20.map")==0){
          isBossMap  = false;
      }

    return true;
  }



  private void clearMapCache() {// 清除地图相关
    for (int n = 0; n < effectCount; n++) {
      effects[n] = null;
    }
    effectCount = 0;// 地图效果图数量
    tileSheet = null;// 地图只用到图片 置空清除
    System.gc();
  }



  /**
   * 映射按键到对应常量
   */
  public static int mapKeyCode(int keyCode) {
    int mapped;
    // Number keys '2', '4', '5', '6' and '8' (ASCII 50 to 56) fold into the negative game codes,
    // and -6 folds into -5. Any other key maps to -1, the same as '2'.
    switch (keyCode) {
      case -7:
        mapped = -7;
        break;
      case -6:
      case -5:
      case KEY_NUM5:
        mapped = -5;
        break;
      case -4:
      case KEY_NUM6:
        mapped = -4;
        break;
      case -3:
      case KEY_NUM4:
        mapped = -3;
        break;
      case -2:
      case KEY_NUM8:
        mapped = -2;
        break;
      case -1:
      case KEY_NUM2:
        mapped = -1;
        break;
      default:
        mapped = -1;
        break;
    }
    return mapped;

  }



  private void transformPlayer(int fromType, int toType) {
    // Only acts when player.action is 0. Otherwise previousType and playerType stay unchanged.
    if (player.action != 0) {
      return;
    }
    previousType = fromType;
    playerType = toType;

    int savedX = player.posX;
    int savedY = player.posY;
    int savedTargetX = player.targetX;
    int savedTargetY = player.targetY;
    int savedLevel = player.level;
    int savedAttack = player.attack;
    int savedDefense = player.defense;
    int savedAgility = player.agility;
    int savedHp = player.hp;
    int savedMaxHp = player.maxHp;
    int savedBonusAttack = player.bonusAttack;
    int savedBonusDefense = player.bonusDefense;
    int savedMp = player.mp;
    int savedMaxMp = player.maxMp;
    int savedExp = player.exp;
    int savedMaxExp = player.nextExp;
    byte savedDirection = player.direction;

    // The old sprite and its "f" variant are dropped from the cache before the actor is replaced,
    // so the new type's images are loaded fresh.
    evictCachedImage(player.spriteName + ".png");
    player = null;
    actors[0] = null;
    System.gc();

    player = new Actor(playerType, 0);
    player.team = 1;
    player.posX = savedX;
    player.posY = savedY;
    player.targetX = savedTargetX;
    player.targetY = savedTargetY;
    player.direction = savedDirection;
    player.level = savedLevel;
    player.attack = savedAttack;
    player.defense = savedDefense;
    player.agility = savedAgility;
    player.hp = savedHp;
    player.maxHp = savedMaxHp;
    player.bonusAttack = savedBonusAttack;
    player.bonusDefense = savedBonusDefense;
    player.mp = savedMp;
    player.maxMp = savedMaxMp;
    player.exp = savedExp;
    player.nextExp = savedMaxExp;

    // Slot 0 must be the new player, matching the layout loadMap sets up.
    actors[0] = player;

    transformTimer = 400;
  }



  /**
   * 按下按键
   */
  public final void keyPressed(int keyCode) {
    // Presses are ignored while inputLocked is set.
    if (inputLocked)
      return;
    keyPending = true;
    lastKey = keyCode;
    keyTime = System.currentTimeMillis();
  }



    private void showMenuDialog(int mode) {
        frameTick = 0;
        selectedButton = 0;
        textScrollY = 0;
        // The current state is saved before any branch changes it, so the dialog can return to
        // where it was opened from.
        returnState = state;
        int idx = 0;
        try {
            listImages = new Image[8];
            for (int i = 0; i < listImages.length; i++) {
                listImages[i] = Image.createImage(new StringBuffer("/list").append(i).append(".png").toString());
            }
        }
        catch (Exception e) {
        }
        dialogButtonImages = new Image[2];
        dialogButtonImages[0] = GameCanvas.loadImage("/select.png");
        dialogButtonImages[1] = GameCanvas.loadImage("/use.png");
        if (mode == -1) {
            String awayMsg = levelUpMsgs[0];
            canUpgrade = 0;
            selectedButton = 1;
            if (skillLevels[selectedSkill] >= skillStats[selectedSkill][2]) {
                awayMsg = "\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u7b49\u7ea7\uff0c\u4e0d\u80fd\u518d\u5347\u7ea7";
            }
            // A skill can be upgraded only when its index is no greater than learnedSkillCount and it is
            // below its max level. This overrides the max-level message, and canUpgrade 1 with
            // selectedButton 0 marks the upgradable case.
            if (selectedSkill <= learnedSkillCount && skillLevels[selectedSkill] < skillStats[selectedSkill][2]) {
                awayMsg = levelUpMsgs[1];
                canUpgrade = 1;
                selectedButton = 0;
            }
            String tmpStr = new StringBuffer(String.valueOf(skillInfos[selectedSkill][1])).append('\n').append(skillStatLabels[0]).append(skillStats[selectedSkill][0]).append('\n').append(skillStatLabels[1]).append(skillStats[selectedSkill][1]).append('\n').append(skillStatLabels[2]).append(skillStats[selectedSkill][2]).append('\n').append("\u6280\u80fd\u7b49\u7ea7\uff1a").append(skillLevels[selectedSkill]).append('\n').append(awayMsg).append('\n').toString();
            // The skill-point cost is shown only while the skill has not been learned yet, at
            // level 0.
            if (skillLevels[selectedSkill] == 0) {
                tmpStr = new StringBuffer(String.valueOf(tmpStr)).append(skillStatLabels[3]).append(skillStats[selectedSkill][3]).append('\n').toString();
            }
            textLines = wrapText(tmpStr, 100);
            state = 19;
        } else if (mode == 0) {
            // Cursor values 0-3 point at equipped slots. Higher values index the bag relative to
            // its scroll offset.
            if (equipCursor < 4) {
                // Slots store 1-based item ids, so 1 is subtracted to get the table row.
                idx = equipSlots[equipCursor] - 1;
            } else {
                idx = bagView[bagCursor - bagScroll] - 1;
            }
            state = 18;
        } else if (mode == 1) {
            // Item slots show three per row. With itemCursor 7 and itemScroll 2, slot 1 is
            // used.
            idx = itemView[itemCursor - itemScroll * 3] - 1;
            state = 21;
        } else if (mode == 2) {
            // Sell and buy lists show two per row. With sellCursor 5 and sellScroll 2, entry 1 is
            // used.
            idx = itemView[sellCursor - (sellScroll << 1)] - 1;
            state = 27;
        } else if (mode == 3) {
            idx = shopView[buyCursor - (buyScroll << 1)] - 1;
            state = 28;
        } else if (mode == 4) {
            idx = bagView[sellCursor - (sellScroll << 1)] - 1;
            state = 27;
        } else if (mode == 5) {
            idx = shopView[buyCursor - (buyScroll << 1)] - 1;
            state = 28;
        }
        int sellPrice = 0;
        // Mode -1 skips both branches below, so its skill text in textLines is kept. Modes 1-3
        // read the consumable tables and modes 0, 4 and 5 read the equipment tables.
        if (mode != 0 && mode != 4 && mode != 5) {
            if (mode >= 1 && mode <= 3) {
                // Column 5 is the price. Sell modes 2 and 4 halve it with integer division, so a
                // price of 7 shows as 3.
                sellPrice = consumableStats[idx][5];
                if (mode == 2) {
                    sellPrice /= 2;
                }
                String weapType = "";
                // Only type 0 (column 1) and type 1 (column 4) add a stat line. Other types add
                // none.
                if (consumableStats[idx][0] == 0) {
                    weapType = new StringBuffer(String.valueOf(bloodManaLabels[0])).append("\uff1a").append("+").append(consumableStats[idx][1]).append("\n").toString();
                } else if (consumableStats[idx][0] == 1) {
                    weapType = new StringBuffer(String.valueOf(bloodManaLabels[1])).append("\uff1a").append("+").append(consumableStats[idx][4]).append("\n").toString();
                }
                textLines = wrapText(new StringBuffer(String.valueOf(headerLabels[0])).append("\uff1a").append(consumableInfo[idx][1]).append("\n").append(headerLabels[1]).append("\uff1a").append(consumableInfo[idx][2]).append("\n").append(weapType).append("\u4ef7\u683c").append("\uff1a").append(sellPrice).append("\u91d1\u5e01").toString(), 100);
            }
        } else {
            sellPrice = equipmentStats[idx][5];
            if (mode == 4) {
                sellPrice /= 2;
            }
            textLines = wrapText(new StringBuffer(String.valueOf(headerLabels[0])).append("\uff1a").append(equipmentInfo[idx][2]).append("\n").append(headerLabels[1]).append("\uff1a").append(equipmentInfo[idx][3]).append("\n").append(armorStatLabels[0]).append("\uff1a").append("+").append(equipmentStats[idx][1]).append("\n").append(armorStatLabels[1]).append("\uff1a").append("+").append(equipmentStats[idx][2]).append("\n").append(armorStatLabels[2]).append("\uff1a").append("+").append(equipmentStats[idx][3]).append("\n").append(armorStatLabels[3]).append("\uff1a").append(equipmentStats[idx][4]).append("\n").append(armorStatLabels[4]).append("\uff1a").append("+").append(equipmentStats[idx][6]).append("\n").append("\u4ef7\u683c").append("\uff1a").append(sellPrice).append("\u91d1\u5e01").toString(), 100);
        }
        panelWidth = 138;
        panelHeight = textPanelHeight + lineHeight + 20;
    }



    private static void showMessageDialog(int messageType) {
        try {
            // The list images are reloaded on every call. If a load fails, that entry and all
            // later ones stay null.
            listImages = new Image[8];
            for (int i = 0; i < listImages.length; i++) {
                listImages[i] = Image.createImage(new StringBuffer("/list").append(i).append(".png").toString());
            }
        }
        catch (Exception e) {}

        if (messageType == -2) {
            frameTick = 0;
            // Panel width is the message width plus an 18 px margin. Height is the line count
            // times lineHeight plus 20.
            panelWidth = smallFont.stringWidth(noSkillPointMessages[0]) + 18;
            panelHeight = noSkillPointMessages.length * lineHeight + 20;
            state = 34;
            return;
        }
        if (messageType == -1) {
            frameTick = 0;
            panelWidth = smallFont.stringWidth("\u4efb\u52a1\u5b8c\u6210\uff01") + 18;
            panelHeight = lineHeight + 20;
            state = 33;
            return;
        }
        if (messageType == 0) {
            frameTick = 0;
            panelWidth = smallFont.stringWidth("\u6218\u6597\u5931\u8d25") + 18;
            panelHeight = lineHeight + 20;
            state = 13;
            return;
        }
        // Only types 0 and 4 reset frameTick.
        if (messageType == 1) {
            panelWidth = smallFont.stringWidth("\u91d1\u94b1\u4e0d\u591f\uff01") + 18;
            panelHeight = lineHeight + 20;
            state = 29;
            return;
        }
        if (messageType == 2) {
            panelWidth = smallFont.stringWidth("\u7b49\u7ea7\u4e0d\u591f\uff01") + 18;
            panelHeight = lineHeight + 20;
            state = 30;
            return;
        }
        if (messageType == 3) {
            panelWidth = smallFont.stringWidth("\u7bb1\u5b50\u5df2\u6ee1\uff01") + 18;
            panelHeight = lineHeight + 20;
            state = 31;
            return;
        }
        if (messageType == 4) {
            panelWidth = smallFont.stringWidth("mods.example\u4fee\u6539") + 18;
            panelHeight = lineHeight + 20;
            frameTick = 0;
            state = 32;
            return;
        }
        // Type 5 only sizes the panel. It leaves state unchanged.
        if (messageType == 5) {
            panelWidth = smallFont.stringWidth("\u6309\u5de6\u8f6f\u4ef6\u7ee7\u7eed") + 18;
            panelHeight = lineHeight + 20;
        }
    }



    public static void drawNumberText(String numberString, Image digitImage, int x, int y, int digitWidth) {
        int glyphIndex = 0;
        int digitHeight = digitImage.getHeight();
        for (int charIndex = 0; charIndex < numberString.length(); charIndex++) {
            // glyph index in the strip: digits 0-9, then 10 for '/', '+', '*' and 11 for '%', '-', '#'
            if (numberString.charAt(charIndex) == '/' || numberString.charAt(charIndex) == '+' || numberString.charAt(charIndex) == '*') {
                glyphIndex = 10;
            } else if (numberString.charAt(charIndex) == '%' || numberString.charAt(charIndex) == '-' || numberString.charAt(charIndex) == '#') {
                glyphIndex = 11;
            } else {
                // Any character outside the listed symbols and '0'-'9' gives an index outside
                // 0..11, and a cell that does not match it is shown.
                glyphIndex = numberString.charAt(charIndex) - '0';
            }
            graphics.setClip(x + (charIndex * digitWidth), y, digitWidth, digitHeight);
            // The clip exposes one digitWidth cell and the whole strip is drawn shifted left by
            // the glyph index, so only that glyph lands in the cell. For example, with digitWidth
            // 8, '3' as the second character is clipped to x+8 and the strip is drawn at x-16,
            // putting strip pixels 24..31 in the cell. The clip is left on the last cell, so
            // callers must reset it before drawing anything else. Anchor 20 is TOP|LEFT.
            graphics.drawImage(digitImage, x + ((charIndex - glyphIndex) * digitWidth), y, 20);
        }
    }



    private void openGameMenu() {
        // Images are cached in static fields and loaded only on the first call. The menu cursor is
        // rebuilt on every call.
        if (iconImage == null) {
            iconImage = loadImage("/dao.png");
        }
        if (gameMenuImages == null) {
            gameMenuImages = new Image[1];
            gameMenuImages[0] = loadImage("/gameMenu.png");
        }
        menuBar = new MenuCursor(gameMenuImages, 0, screenHeight + gameMenuImages[0].getHeight(), 0, screenHeight - gameMenuImages[0].getHeight(), 0, -5, 20, (byte) 1);

        if (panelImages == null) {
            Image[] images = new Image[3];
            for (int i = 0; i < 3; i++) {
                images[i] = loadImage(new StringBuffer("/p").append(i).append(".png").toString());
            }
            panelImages = images;
        }
        state = 15;
        frameTick = 0;
    }



    protected final void keyReleased(int keyCode) {
        // Releasing any key clears every held flag, not only the one for the released key.
        keyPending = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
    }



    private boolean moveActor(Actor actor) {
        if (!actor.removed &&
                actor.active) {
            int reversed;
            // Distances are whole tiles, using integer division. Diagonal turning needs the actor
            // to differ from the player on both axes, so it does not turn when it shares a row or
            // column with the player.
            int targetX = Math.abs(actor.posX - player.posX) / tileWidth;
            int targetY = Math.abs(actor.posY - player.posY) / tileHeight;
            // within two tiles: turn diagonally towards the player
            if (targetX <= 2 && targetY <= 2) {
                if (actor.posX > player.posX && actor.posY > player.posY) {
                    actor.setDirection(5);
                } else if (actor.posX > player.posX && actor.posY < player.posY) {
                    actor.setDirection(7);
                } else if (actor.posX < player.posX && actor.posY < player.posY) {
                    actor.setDirection(8);
                } else if (actor.posX < player.posX && actor.posY > player.posY) {
                    actor.setDirection(6);
                }
            }

            // Facing is restored after the step loop, so turning back within this call only
            // affects the steps taken in it.
            byte savedDirection = actor.direction;
            int collided = 0;
            // The collision flag is checked after every step, whether or not checkMovement
            // returned true. Any collision sets state 1 once the loop ends.
            for (int i = 0; i < actor.steps.length; i++) {
                actor.step(actor.steps[i]);
                if (checkMovement(actor)) {
                    reversed = 1;
                    if (blockedFlag) {
                        // blocked: turn to the opposite direction
                        switch (actor.direction) {
                            // Only directions 1-4 have an opposite here. Any other direction,
                            // including the diagonals 5-8, leaves reversed at 1.
                            case 1:
                                reversed = 2;
                                break;
                            case 2:
                                reversed = 1;
                                break;
                            case 3:
                                reversed = 4;
                                break;
                            case 4:
                                reversed = 3;
                                break;
                            default:
                                break;
                        }
                        switch (reversed) {
                            case 1:
                                actor.setDirection(1);
                                break;
                            case 2:
                                actor.setDirection(2);
                                break;
                            case 3:
                                actor.setDirection(3);
                                break;
                            case 4:
                                actor.setDirection(4);
                                break;
                            default:
                                break;
                        }
                    } else {
                        advanceSprite(actor);
                    }
                }
                if (touchedPlayer) {
                    collided = 1;
                }
            }
            actor.setDirection(savedDirection);
            if (collided != 0) {
                actor.startSwing((byte) 1);
            }
            // This method returns false on every path.
            return false;
        }
        return false;
    }



    private void drawTiles(int x1, int y1, int x2, int y2) {
        int idx = 0;
        int cols = tileSheet.getWidth() / tileWidth;
        backBuffer.setColor(0);
        for (int x = x1; x <= x2; x++) {
            if (x >= 0 &&
                    x < mapCols) {
                // The back buffer holds viewCols x viewRows tiles and map coordinates wrap into
                // it. With viewCols 12, map column 13 is drawn in buffer column 1.
                int destX = (x % viewCols) * tileWidth;
                for (int y = y1; y <= y2; y++) {
                    if (y >= 0 &&
                            y < mapRows) {
                        int destY = (y % viewRows) * tileHeight;
                        // Tile values are 1-based indices into the sheet and their sign is ignored
                        // for drawing. A value of 0 means no tile.
                        if ((idx = groundTiles[x][y]) < 0) {
                            idx = -idx;
                        }
                        // The sheet is read row-major, cols tiles per row. With cols 5, index 7 is
                        // taken from sheet column 1, row 1.
                        int fx = ((idx - 1) % cols) * tileWidth;
                        int fy = ((idx - 1) / cols) * tileHeight;
                        // The clip is set per cell, so both the ground tile and the overlay stay
                        // inside it.
                        backBuffer.setClip(destX, destY, tileWidth, tileHeight);
                        if (idx != 0) {
                            backBuffer.drawRegion(tileSheet, fx, fy, tileWidth, tileHeight, 0, destX, destY, 20);
                        } else {
                            // An empty ground cell is filled with the black set before the loop,
                            // so stale content from a previous wrap is cleared.
                            backBuffer.fillRect(destX, destY, tileWidth, tileHeight);
                        }
                        if ((idx = grid[x][y]) < 0) {
                            idx = -idx;
                        }
                        fx = ((idx - 1) % cols) * tileWidth;
                        fy = ((idx - 1) / cols) * tileHeight;
                        // Overlay indices at or above tileCount are not drawn.
                        if (idx != 0 && idx <= tileCount - 1) {
                            backBuffer.drawRegion(tileSheet, fx, fy, tileWidth, tileHeight, 0, destX, destY, 20);
                        }
                    }
                }
            }
        }
    }


       
    
    protected final void paint(Graphics graphics) {
        if(graphics == null){
        	return;
        }
        
        // This sets the static graphics field that the drawing helpers use.
        this.graphics = graphics;      
        graphics.setFont(smallFont);
        switch (state) {
        case 1:
            if (logoImage != null) {
                this.graphics.setColor(0xffffff);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;
        case 2:
            this.graphics.setColor(0x000000);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.drawImage(titleImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            // The intro strip scrolls by menuSlide each frame, so menuSlide must be negative for
            // it to ever leave the screen. frameTick is held at 0 while scrolling, so the next
            // phase counts from 0.
            if (introScrollY > -screenHeight) {
                int height = titleImages[4].getHeight();
                for (int row = 0; row < screenHeight / height; row++) {
                    this.graphics.drawImage(titleImages[4], 0, introScrollY + height * row, Graphics.LEFT | Graphics.TOP);
                }
                this.graphics.drawImage(titleImages[5], 0, introScrollY + height * (screenHeight / height), Graphics.LEFT | 
                        Graphics.TOP);
                this.introScrollY += menuSlide;
                frameTick = 0;
            } else {
                this.graphics.drawImage(titleImages[2], (screenWidth - titleImages[2].getWidth()) / 2, 
                        (screenHeight - titleImages[2].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                // The overlay flashes on ticks 0, 2 and 4, and the menu bar starts after tick 4.
                if (frameTick <= 4 && frameTick % 2 == 0) {
                    this.graphics.drawImage(titleImages[3], (screenWidth - titleImages[3].getWidth()) / 2, 
                            (screenHeight - titleImages[3].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else if (frameTick > 4) {
                    int width = titleImages[9].getWidth();
                    this.graphics.setClip(0, menuTop + 17, screenWidth, screenHeight + 17);
                    this.graphics.drawImage(titleImages[1], (screenWidth - titleImages[1].getWidth()) / 2, 
                            (screenHeight - titleImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    if (menuTop > -titleImages[9].getHeight()) {
                        // The bar is tiled across the full width once menuTop rises above a point
                        // 132 px below the centered logo. Before that only the middle piece is
                        // drawn.
                        if (menuTop < (screenHeight - titleImages[2].getHeight()) / 2 + 132) {
                            for (int col = 0; col < screenWidth / width; col++) {
                                this.graphics.setClip(width * col, menuTop, width, titleImages[9].getHeight());
                                this.graphics.drawImage(titleImages[9 + frameTick % 2], width * col, menuTop, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            this.graphics.setClip((screenWidth - width) / 2, menuTop, width, titleImages[9].getHeight());
                            this.graphics.drawImage(titleImages[9 + frameTick % 2], (screenWidth - width) / 2, menuTop, Graphics.LEFT | Graphics.TOP);
                        }
                        this.menuTop += menuSlide;
                    }
                }
            }
            // menuTop is clamped so the bar rests fully above the screen.
            if (menuTop <= -titleImages[9].getHeight()) {
                menuTop = -titleImages[9].getHeight();
                if (optionScreenOpen) {
                    // The first frame of the option screen only loads its images and draws nothing
                    // else. The break below then leaves the state switch.
                    if (optionImages == null) {
                        optionImages = new Image[2];
                        optionImages[0] = loadImage("/bk2.png");
                        optionImages[1] = loadImage("/option.png");
                    } else {
                        this.graphics.drawImage(optionImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setColor(0xFFFF00);
                        this.graphics.drawString("\u97f3\u4e50\u5f00\u5173", 120 - smallFont.stringWidth("\u97f3\u4e50\u5f00\u5173") / 2, 110, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(80, 160, 21, 21);
                        // The option sprite uses 21 px cells, and soundSetting 0 or 1 shifts it by
                        // one cell to show the current setting.
                        this.graphics.drawImage(optionImages[1], 80 - 21 + soundSetting * 21, 160, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(139, 160, 21, 21);
                        this.graphics.drawImage(optionImages[1], 139 - soundSetting * 21, 160 - 21, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                } else {
                    this.graphics.drawImage(titleImages[1], (screenWidth - titleImages[1].getWidth()) / 2, 
                            (screenHeight - titleImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    this.graphics.drawImage(titleImages[6 + frameTick % 3], (screenWidth - titleImages[6 + frameTick % 3].getWidth()) / 2, 
                            screenHeight - 60, Graphics.LEFT | Graphics.TOP);
                    // The second entry shows noRecordText when there is no saved record.
                    final String label = cursor == 1 && !hasRecord ? noRecordText : mainMenuItems[cursor];
                    final int stringWidth = smallFont.stringWidth(label);
                    // The left arrow is 24 px wide with a 5 px gap, and the right arrow sits 5 px
                    // after the text. Both jitter by 1 px in opposite phase.
                    final int btnX = (screenWidth - stringWidth) / 2 - 24 - 5;
                    final int btnY = screenHeight - 52;
                    this.graphics.drawImage(buttonImages[0], btnX + frameTick % 2, btnY, Graphics.LEFT | Graphics.TOP);
                    this.graphics.drawImage(buttonImages[1], btnX + 24 + 5 + stringWidth + 5 + (frameTick + 1) % 2, btnY, Graphics.LEFT | Graphics.TOP);
                    
                    this.drawOutlinedText(label, btnX + 24 + 5, btnY, 0xff0000, 0xffff00);
                }
            }
            break;
        case 3:
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawListPanel(textLines, 0, 0, screenWidth, screenHeight);
            break;
        case 6:
        case 8:              
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
            // The menu states 16, 17, 20, 23 and 24 redraw the map only while the matching menu's
            // direction is nonzero. The other listed states redraw it every frame.
            if (state == 6 || state == 11 || state == 12 || state == 8 || (state == 15) || (state == 16 && statusPanel.direction != 0) || (state == 17 && equipPanel.direction != 0) || (state == 20 && itemPanel.direction != 0) || (state == 23 && skillPanel.direction != 0) || (state == 24 && questPanel.direction != 0) || state == 34 || state == 25 || state == 26 || state == 13 || state == 33 || state == 31 || state == 32) {
                // At the opening, a static backdrop replaces the map. It is loaded on first use
                // and skipped if loading returned null.
                if (atOpening) {
                    this.graphics.setClip(0, 0, screenWidth, screenHeight);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (backgroundImage == null) {
                        backgroundImage = loadImage("/bk.png");
                    }
                    if (backgroundImage != null) {
                        this.graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
                if (!atOpening) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // The visible tile range comes from the negated camera offset. Example:
                    // cameraX -70 with tileWidth 16 gives leftTile 4, and rightTile is 4 +
                    // viewCols - 1.
                    int leftTile = -cameraX / tileWidth;
                    int rightTile = leftTile + viewCols - 1;
                    int topTile = -cameraY / tileHeight;
                    int bottomTile = topTile + viewRows - 1;
                    int drawLeft;
                    int drawRight;
                    int drawTop;
                    int drawBottom;
                    // This flag forces a full rebuild. It clears the whole back buffer, draws
                    // every visible tile, and resets the cached range that the incremental steps
                    // below compare against.
                    if (redrawAllTiles) {
                        this.redrawAllTiles = false;
                        backBuffer.setColor(0);
                        backBuffer.fillRect(0, 0, bufWidth, bufHeight);
                        drawTiles(leftTile, topTile, rightTile, bottomTile);
                        this.cachedLeft = leftTile;
                        this.cachedRight = rightTile;
                        this.cachedTop = topTile;
                        this.cachedBottom = bottomTile;
                    }
                    // redraw only the tile columns and rows that scrolled into view
                    if (cachedLeft != leftTile) {
                        // Scrolled left: the new columns are leftTile..cachedLeft - 1. They are
                        // clamped to rightTile so that a jump wider than the view redraws only
                        // visible columns. Example: cachedLeft 10, leftTile 8 draws columns 8 and
                        // 9.
                        if (leftTile < cachedLeft) {
                            drawLeft = leftTile;
                            drawRight = cachedLeft - 1;
                            if (drawRight > rightTile) {
                                drawRight = rightTile;
                            }
                        } else {
                            // Scrolled right: the new columns are cachedRight + 1..rightTile,
                            // clamped to leftTile when the jump is wider than the view.
                            drawLeft = cachedRight + 1;
                            drawRight = rightTile;
                            if (drawLeft < leftTile) {
                                drawLeft = leftTile;
                            }
                        }
                        // New columns are drawn across the old row range. The row step below then
                        // uses the updated column range, so a diagonal scroll also fills the
                        // corner tiles.
                        drawTiles(drawLeft, cachedTop, drawRight, cachedBottom);
                        cachedLeft = leftTile;
                        cachedRight = rightTile;
                    }
                    if (cachedTop != topTile) {
                        if (topTile < cachedTop) {
                            drawTop = topTile;
                            drawBottom = cachedTop - 1;
                            if (drawBottom > bottomTile) {
                                drawBottom = bottomTile;
                            }
                        } else {
                            drawTop = cachedBottom + 1;
                            drawBottom = bottomTile;
                            if (drawTop < topTile) {
                                drawTop = topTile;
                            }
                        }
                        drawTiles(cachedLeft, drawTop, cachedRight, drawBottom);
                        cachedTop = topTile;
                        cachedBottom = bottomTile;
                    }
                    // the tile buffer wraps around, so it is blitted in up to four pieces
                    final int tileOffX = -cameraX % bufWidth;
                    final int tileRemX = (-cameraX + screenWidth) % bufWidth;
                    final int tileOffY = -cameraY % bufHeight;
                    final int tileRemY = (-cameraY + screenHeight) % bufHeight;
                    // Java's % keeps the sign of the dividend, so these four offsets fall in
                    // 0..buffer size - 1 only while -cameraX and -cameraY are not negative. If the
                    // end offset is greater than the start offset, the screen does not cross the
                    // buffer's wrap on that axis and one piece is enough. Example: bufWidth 256,
                    // screenWidth 240, cameraX -100 gives tileOffX 100 and tileRemX 84. Screen
                    // columns 0..155 then come from buffer 100..255, and columns 156..239 from
                    // buffer 0..83. When the screen is exactly one buffer wide, the two offsets
                    // are equal, and the split branch still covers the full width.
                    if (tileRemX > tileOffX){
                        if (tileRemY > tileOffY){
                            this.graphics.drawImage(mapBufferImage, -tileOffX, -tileOffY, 
                                    Graphics.LEFT | Graphics.TOP);
                        } else {
                            this.graphics.setClip(0, 0, screenWidth, bufHeight - tileOffY);
                            this.graphics.drawImage(mapBufferImage, -tileOffX, -tileOffY, 
                                    Graphics.LEFT | Graphics.TOP);
                            this.graphics.setClip(0, bufHeight - tileOffY, screenWidth, tileRemY);
                            this.graphics.drawImage(mapBufferImage, -tileOffX, bufHeight - tileOffY, 
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (tileRemY > tileOffY) {
                        this.graphics.setClip(0, 0, bufWidth - tileOffX, screenHeight);
                        this.graphics.drawImage(mapBufferImage, -tileOffX, -tileOffY, 
                                Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(bufWidth - tileOffX, 0, tileRemX, screenHeight);
                        this.graphics.drawImage(mapBufferImage, bufWidth - tileOffX, -tileOffY, 
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        this.graphics.setClip(0, 0, bufWidth - tileOffX, bufHeight - tileOffY);
                        this.graphics.drawImage(mapBufferImage, -tileOffX, -tileOffY, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(bufWidth - tileOffX, 0, tileRemX, bufHeight - tileOffY);
                        this.graphics.drawImage(mapBufferImage, bufWidth - tileOffX, -tileOffY, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(0, bufHeight - tileOffY, bufWidth - tileOffX, tileRemY);
                        this.graphics.drawImage(mapBufferImage, -tileOffX, bufHeight - tileOffY, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(bufWidth - tileOffX, bufHeight - tileOffY, tileRemX, tileRemY);
                        this.graphics.drawImage(mapBufferImage, bufWidth - tileOffX, bufHeight - tileOffY, 
                                Graphics.LEFT | Graphics.TOP);
                    }            
                    this.graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The screen flashes white, then black, and every third tick shows the map
                    // unchanged.
                    if (effectActive || healActive) {
                        if (frameTick % 3 == 0) {
                            this.graphics.setColor(0xffffff);
                        } else if (frameTick % 3 == 1) {
                            this.graphics.setColor(0);
                        }
                        if (frameTick % 3 != 2){
                            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    this.drawRecovery();
                    // sort visible actors by their bottom edge so nearer ones are drawn last
                    int[] order = new int[actorCount];
                    int[] keys = new int[actorCount];
                    int visibleCount = 0;
                    for (int idx = 0; idx < keys.length; idx++) {
                        if (!actors[idx].hidden && isOnScreen(actors[idx])) {
                            keys[visibleCount] = actors[idx].posY + actors[idx].height;
                            order[visibleCount] = idx;
                            visibleCount++;
                        }
                    }
                    for (int idx = 0; idx < visibleCount; idx++) {
                        for (int inner = idx + 1; inner < visibleCount; inner++) {
                            if (keys[idx] > keys[inner]) {
                                int tmpKey = keys[idx];
                                keys[idx] = keys[inner];
                                keys[inner] = tmpKey;
                                int tmpIdx = order[idx];
                                order[idx] = order[inner];
                                order[inner] = tmpIdx;
                            }
                        }
                    }
                    for (int idx = 0; idx < visibleCount; idx++) {
                        actors[order[idx]].draw(cameraX, cameraY);
                    }
                    // All effects are drawn before any is updated or removed. An effect already
                    // flagged finished is therefore drawn once more this frame and cleared
                    // afterwards. Removal nulls the slot without lowering effectCount, which is
                    // why the null checks are needed.
                    for (int idx = 0; idx < effectCount; idx++) {
                        if (effects[idx] != null){
                            effects[idx].draw(cameraX, cameraY);
                        }
                    }
                    for (int idx = 0; idx < effectCount; idx++) {
                        if (effects[idx] != null) {
                            if (effects[idx].finished) {
                                effects[idx] = null;
                            } else {
                                effects[idx].update();
                            }
                        }
                    }            
                    drawEffects();
                    if (loadingText != null) {     
                        this.graphics.setClip(0, 0, screenWidth, 80);
                        this.graphics.setColor(0xffff00);
                        this.graphics.drawString(this.loadingText, 30, 4, Graphics.LEFT | Graphics.TOP);
                    }
                    // The HUD is drawn only for player.kind 0 to 3. The first portrait is used
                    // for kinds 0 and 1, the second for 2 and 3.
                    if (player.kind <= 3) {
                        this.graphics.drawImage(hudImages[player.kind <= 1 ? 0 : 1], 0, 8, Graphics.LEFT | Graphics.TOP);
                        this.graphics.drawImage(hudImages[2], hudImages[0].getWidth(), 8 +
                                hudImages[0].getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                        this.graphics.drawImage(hudImages[2], hudImages[0].getWidth() - 4, 8 + 
                                hudImages[0].getHeight() - 4, Graphics.LEFT | Graphics.TOP);
                        // The HP bar is clipped to hp/maxHp of its width, multiplying before
                        // dividing so that integer division does not round small values to 0.
                        // Example: width 60, hp 30, maxHp 120 gives 15 px.
                        this.graphics.setClip(hudImages[0].getWidth(), 8 + hudImages[0].getHeight() - 
                                10, hudImages[2].getWidth() * player.hp / player.maxHp, 
                                hudImages[2].getHeight());
                        this.graphics.drawImage(hudImages[3], hudImages[0].getWidth(), 8 +
                                hudImages[0].getHeight() - 10, Graphics.LEFT | Graphics.TOP);
                        // transformTimer is measured out of 400. Example: 200 fills half of the bar
                        // width.
                        this.graphics.setClip(hudImages[0].getWidth() - 4, 8 + 
                                hudImages[0].getHeight() - 4, hudImages[4].getWidth() * transformTimer / 400, 
                                hudImages[4].getHeight());
                        this.graphics.drawImage(hudImages[4], hudImages[0].getWidth() - 4, 8 +
                                hudImages[0].getHeight() - 4, Graphics.LEFT | Graphics.TOP);
                    }
                    drawProgressBar();                
                    this.graphics.setClip(screenWidth - minimapImage.getWidth(), 4, 
                            minimapImage.getWidth(), minimapImage.getHeight());
                    this.graphics.drawImage(minimapImage, screenWidth - minimapImage.getWidth(), 4, Graphics.LEFT | Graphics.TOP);
                    this.graphics.setColor(0x00ff00);
                    // The player is placed on a 20 px minimap. Example: a 40-column map of 16 px
                    // tiles with posX 320 gives minimapX 10.
                    int minimapX = 20 * player.posX / (mapCols * tileWidth);
                    final int minimapY = 20 * player.posY / (mapRows * tileHeight);
                    // The marker blinks, visible for two ticks and hidden for two.
                    if(frameTick / 2 % 2 == 0){
                    this.graphics.fillRect(screenWidth - minimapImage.getWidth() + 7 + minimapX, 
                                minimapY + 10, 1, 1);
                    }                  
                    this.drawSkillSelector();
                    // Each warning counts frames only while it is visible, and the counter is not
                    // reset here. It has to be zeroed when the warning is raised, or the warning
                    // hides on its first frame.
                    if(skillErrorVisible){
                        skillErrorTimer++;       
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString(actionErrorMessages[this.errorIndex], 
                                (screenWidth - smallFont.stringWidth(actionErrorMessages[this.errorIndex])) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        if(skillErrorTimer > 20){
                            skillErrorVisible = false;
                        }                
                    }
                    if(energyWarnVisible){
                        energyWarnTimer++;
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString("气值不够！", 
                                (screenWidth - smallFont.stringWidth("气值不够！")) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        if(energyWarnTimer > 10){
                            energyWarnVisible = false;
                        }                      
                    }
                    if(menuErrorVisible){
                        menuErrorTimer++;
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString("不能使用菜单选项！", 
                                (screenWidth - smallFont.stringWidth("不能使用菜单选项！")) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        if(menuErrorTimer > 20){
                            menuErrorVisible = false;
                        }                      
                    }
                    if(heroMsgVisible){                     
                        heroMsgTimer++;
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString(heroMsgs[0], 
                                (screenWidth - smallFont.stringWidth(heroMsgs[0])) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        this.graphics.drawString(heroMsgs[1], 
                                (screenWidth - smallFont.stringWidth(heroMsgs[1])) / 2, 
                                (screenHeight - lineHeight) / 2 + lineHeight, Graphics.LEFT | Graphics.TOP);
                        if(heroMsgTimer > 20){
                            heroMsgVisible = false;
                        }                        
                    }
                    if (state == 6) {
                        // transformPending is cleared right after the transform, so the transform, HP
                        // refill and notice run only once per event.
                        if (transformPending) {
                        	String msg = new StringBuffer(String.valueOf(player.name)).append(battleMessages[0]).toString();
                            this.transformPlayer(transformFromType, transformToType);
                            player.hp = player.baseHp;
                            showNotice(new StringBuffer(String.valueOf(msg)).append(battleMessages[2]).append(player.attack).append (
                                     battleMessages[3]).append(player.defense).toString());
                            transformPending = false;
                        }
                        // transformTimer counts down one per frame while status is 1 or 3 and is
                        // clamped at 0. Reaching 0 reverts the player to playerType and
                        // previousType.
                        if (player.kind == 1 || player.kind == 3) {
                            final boolean expired = --transformTimer <= 0;
                            if (expired) {
                                transformTimer = 0;
                            }
                            if (expired) {
                                if (player.kind == 1 || player.kind == 3) {
                                    this.transformPlayer(playerType, previousType);
                                    showNotice(new StringBuffer(String.valueOf(battleMessages[1])).append(player.name).append(battleMessages[2])
                                            .append(player.attack).append(battleMessages[3]).append(player.defense).toString());
                                }
                            }
                        }
                    }
                }
            }
            if (state == 11) {
            	drawGameMenu((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            } else if (state == 13 || state == 33) {
                // After 20 ticks the result screen resets the equipment and item arrays and
                // reloads resources. The break leaves the outer switch, so this frame draws
                // neither the panel nor the state-specific overlays.
                if (frameTick >= 20) {
                	equipSlots = new byte[4];
                	equipBag = new byte[36];
                	itemBag = new byte[36];
                    this.releaseResources(true);
                    this.loadResources();
                    break;
                }
                this.drawFrame(listImages, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                this.graphics.setColor(14211288);
                this.graphics.setClip((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                String title;
                if (state == 13){
                    title = "战斗失败";
                } else {
                    title = "任务完成！";
                }               
                this.graphics.drawString(title, (screenWidth - panelWidth) / 2 + 9, 
                        (screenHeight - panelHeight) / 2 + 10, Graphics.LEFT | Graphics.TOP);
            }
            switch (state) {
                case 8:
                	this.drawFrame(dialogFrameImages, 0, screenHeight - 44, screenWidth, 44);
                	this.graphics.setClip(0, screenHeight - 44 - faceImage.getHeight(), screenWidth, 
                            faceImage.getHeight() + 44);
                    if (portraitSide == 0){
                        this.graphics.drawImage(faceImage, 0, screenHeight - 44 - faceImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                    } else {
                        this.graphics.drawImage(faceImage, screenWidth - faceImage.getWidth(), screenHeight - 44 - faceImage.getHeight(), 
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (dialogComplete) {
                        int bounce = frameTick / 2 % 2;
                        // The bounce is suppressed on the last page so the cursor stays still.
                        if (dialogTopLine + dialogTypingLine >= dialogLines.length - 1) {
                            bounce = 0;
                        }
                         this.graphics.drawImage(cursorImage, screenWidth - cursorImage.getWidth() - 4, 
                                screenHeight - cursorImage.getHeight() - 4 + bounce, Graphics.LEFT | Graphics.TOP);
                    }
                     this.graphics.setColor(0xffffff);
                     if(dialogTypingLine == 0)
                     this.graphics.drawString(dialogLines[dialogTopLine].substring(0, dialogCharIndex), 4, 
                             screenHeight - 44 + 4, Graphics.LEFT | Graphics.TOP);
                     else{  
                         this.graphics.drawString(dialogLines[dialogTopLine], 4, 
                                 screenHeight - 44 + 4, Graphics.LEFT | Graphics.TOP); 
                                 this.graphics.drawString(dialogLines[dialogTopLine + 1].substring(0, dialogCharIndex), 4, 
                                 screenHeight - 44 + 24, Graphics.LEFT | Graphics.TOP);
                     }                  
                    // typewriter effect: reveal one more character per frame, then move to the next line
                    if (dialogCharIndex <= dialogLines[dialogTopLine + dialogTypingLine].length() - 1) {
                        // Example: a 5-character line is shown with 0 to 5 characters over six
                        // frames. The frame after that moves to the next line.
                        this.dialogCharIndex++;
                    }else
                    {
                        // dialogTopLine is the first of the (at most two) lines on screen. dialogTypingLine says
                        // which of them is being typed. Moving to the second line is undone when
                        // it would be a third line or past the last line. The box then holds as
                        // complete until dialogTopLine is advanced elsewhere.
                        this.dialogTypingLine++;
                        if (dialogTypingLine <= 1 && dialogTopLine + dialogTypingLine <= dialogLines.length - 1) {
                            this.dialogCharIndex = 0;                    
                        }else
                        {
                            this.dialogTypingLine--;
                            dialogComplete = true;
                        }
 
                    }
                    break;
                case 12:
                    this.drawFrame(dialogFrameImages, 0, 0, screenWidth, screenHeight);
                    this.graphics.setClip(0, 0, screenWidth, screenHeight);
                    this.graphics.setColor(16777215);
                    // startY centers the whole block of lines vertically.
                    int startY = (screenHeight - lineHeight * captionLines.length) / 2;
                    for (int line = 0; line < captionLines.length; line++) {
                        this.graphics.drawString(captionLines[line], 4, startY + lineHeight * line, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 34:
                    // Every menu is updated each frame even when it is not drawn. States 18, 21
                    // and 19 hide equipPanel, itemPanel and skillPanel respectively while a panel covers
                    // them.
                    if (menuBar != null) {
                        this.menuBar.update();
                        this.menuBar.draw();
                    }
                    if (statusPanel != null) {
                        this.statusPanel.update();
                        this.statusPanel.draw();
                    }
                    if (equipPanel != null) {
                    	this.equipPanel.update();
                    	if(state != 18){
                    		this.equipPanel.draw();
                    	}
                    }
                    if (itemPanel != null) {
                    	this.itemPanel.update();
                    	if(state != 21){
                    		this.itemPanel.draw();
                    	}
                    }
                    if (skillPanel != null) {
                    	this.skillPanel.update();
                    	if(state != 19){
                            this.skillPanel.draw();
                    	}
                    }
                    if (questPanel != null) {
                    	this.questPanel.update();
                    	this.questPanel.draw();
                    }
                    if (state == 19 || state == 18 || state == 21 || state == 27 || state == 28) {
                        this.drawListPanel(textLines, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
                    }
                    if (state == 29 || state == 30 || state == 31 || state == 32 || state == 34) {
                        final int panelX = (screenWidth - panelWidth) / 2;
                        final int panelY = (screenHeight - panelHeight) / 2;
                        this.drawFrame(listImages, panelX, panelY, panelWidth, panelHeight);
                        this.graphics.setColor(14211288);
                        this.graphics.setClip(panelX + 9, panelY + 10, panelWidth, panelHeight);
                        if (state == 34) {
                            this.graphics.drawString(noSkillPointMessages[0], panelX + 9, panelY + 10, Graphics.LEFT | Graphics.TOP);
                            this.graphics.drawString(noSkillPointMessages[1], panelX + 9, panelY + 10 + lineHeight, Graphics.LEFT | Graphics.TOP);
                        } else if (state == 29){
                            this.graphics.drawString("金钱不够！", panelX + 9, panelY + 10, Graphics.LEFT | Graphics.TOP);                
                        } else if (state == 30){
                            this.graphics.drawString("等级不够！", panelX + 9, panelY + 10, Graphics.LEFT | Graphics.TOP);
                        } else if (state == 31){
                            this.graphics.drawString("箱子已满！", panelX + 9, panelY + 10, Graphics.LEFT | Graphics.TOP);
                        } else if (state == 32) {
                            this.graphics.setClip(0, 0, screenWidth, screenHeight);
                            this.graphics.drawString("portal.example修改", panelX + 9, panelY + 10, Graphics.LEFT |Graphics.TOP);
                            // The record is saved only on the frame where frameTick is 1. The next
                            // tick drops listImages and returns to state 6.
                            if (frameTick == 1){
                                saveRoleRecord();
                            } else if (frameTick > 1) {
                                listImages = null;
                                state = 6;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            break;
        case 9:
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The loading screen is laid out for a 160 px wide area centered on the screen. The
            // translate is undone at the end of this case, and the two calls must stay paired.
            this.graphics.translate((screenWidth - 160) / 2, 0);
            this.graphics.setClip(20, screenHeight - 50, loadBarImage.getWidth(), 16);
            this.graphics.drawImage(loadBarImage, 20, screenHeight - 50, Graphics.LEFT | Graphics.TOP);
            // executedCount is clamped to totalCommandCount - 1, which keeps the bar within 120 px and the
            // percentage within 100. Example: totalCommandCount 11 and executedCount 5 give a 60 px bar and 50%.
            if (executedCount > totalCommandCount - 1) {
                executedCount = totalCommandCount - 1;
            }
            this.graphics.setClip(20, screenHeight - 50, 120 * executedCount / (totalCommandCount - 1), 16);
            // The bar image is drawn 16 px higher inside the same clip, so the part shown is its
            // lower strip, the filled bar.
            this.graphics.drawImage(loadBarImage, 20, screenHeight - 50 - 16, Graphics.LEFT | Graphics.TOP);
            this.drawNumberText(new StringBuffer().append(100 * executedCount / (totalCommandCount - 1)).toString(), 
                    numberImage, 20 + (loadBarImage.getWidth() - smallFont.stringWidth(new StringBuffer().append(100 * executedCount / (totalCommandCount - 1)).
                    toString())) / 2, screenHeight - 50 + (loadBarImage.getHeight() / 2 - 10) / 2, 7);
            this.drawNumberText("%", numberImage, 20 + loadBarImage.getWidth() / 2 + smallFont.stringWidth(new StringBuffer().append(100 * executedCount
                            / (totalCommandCount - 1)).toString()) + 4, screenHeight - 50 + (loadBarImage.getHeight() / 2 - 10) / 2, 7);
            this.graphics.setClip(40, screenHeight - 80, 150, 30);
            this.graphics.setColor(65280);
            this.graphics.drawString("资料读取中...", 40, screenHeight - 70, Graphics.LEFT | Graphics.TOP);
            this.graphics.translate(-(screenWidth - 160) / 2, 0);
            break;
        case 35: {
        	int panelX = (screenWidth - panelWidth) / 2;
            int panelY = (screenHeight - panelHeight) / 2;
            this.drawFrame(listImages, panelX, panelY, panelWidth, panelHeight);
            this.graphics.setClip(panelX, panelY, panelWidth, panelHeight);
            String label = "";
            // Row 1 gets an on/off suffix unless layoutVariant is 3. soundSetting indexes
            // onOffLabels, so it must be 0 or 1.
            for (int row = 0; row < skillInfos.length; row++) {
                for (int col = 0; col < skillInfos[0].length; col++) {
                	this.graphics.setColor(16777215);
                	label = skillInfos[row][0];
                    if (layoutVariant != 3 && row == 1) {
                        label = new StringBuffer(String.valueOf(skillInfos[row][0])).append(onOffLabels[soundSetting]).toString();
                    }
                }
                this.graphics.setFont(titleFont);
                this.graphics.drawString(headerLabels[0], panelX + panelWidth / 2 - measureText(headerLabels[0]) / 2, panelY + 10, Graphics.LEFT | Graphics.TOP);
                this.graphics.setFont(largeFont);
                if (row == cursor) {
                	drawOutlinedText(label, panelX + panelWidth / 2 - 20, panelY + 20 + 10 + row * lineHeight, 0xff0000, 0xffff00);
                } else {
                    this.graphics.drawString(label, panelX + panelWidth / 2 - 20, panelY + 20 + 10 + row * lineHeight, Graphics.LEFT | Graphics.TOP);
                }
            }            
            break;
        }
        case 36:     	
        	drawSkillDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);     	
            break;
        case 37: {
        	final int panelX = (screenWidth - messageWidth) / 2;
            final int panelY = (screenHeight - messageHeight) / 2;
            this.drawFrame(listImages, panelX, panelY, messageWidth, messageHeight);
            this.graphics.setClip(panelX, panelY, messageWidth, messageHeight);
            this.graphics.setColor(16777215);
            final String message = "短信发送成功!";
            this.graphics.drawString(message, panelX + messageWidth / 2 - measureText(message) / 2, messageHeight / 2, Graphics.LEFT | Graphics.TOP);
            break;
        }
        case 39:
            drawRefillDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 40:
            drawLevelUpDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 41:
            this.drawInvincibleDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 42:
            this.drawItemPackDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 43:
            this.drawGearPackDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 44:
            this.drawReviveDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 45:
            this.drawSmsFailedDialog((screenWidth - messageWidth) / 2, (screenHeight - messageHeight) / 2);
            break;
        default:      
            break;
        }        
        // The letterbox bars are letterboxHeight px tall, at the top and bottom.
        if (healActive) {
        	this.graphics.setClip(0, 0, screenWidth, screenHeight);
        	this.graphics.setColor(0);
        	this.graphics.fillRect(0, 0, screenWidth, letterboxHeight);
        	this.graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
        }
        if (state == 6) {
        	// The message bar slides in from above. noticeBarY grows by noticeSlideDir *
        	// noticeSlideSpeed per frame and is snapped to 0 once it reaches 0 or more. Example: with
        	// lineHeight 16 the bar is 22 px tall. Starting from -22 in steps of 5, it goes -17,
        	// -12, -7, -2, 3 and is then set to 0.
        	if (getScriptVar("gs") >= 4) {
                if (noticeActive) {
                   this.drawFrame(dialogFrameImages, 0, 0, screenWidth, lineHeight + 6);
                   if(noticeSlideDir > 0 && noticeScrolling == 0 && noticeBarY >= 0){
                   	   noticeBarY = 0;
                       noticeTextX = screenWidth;
                       noticeScrolling = 1;
                       noticePasses = 0;
                   }
                   if (noticeSlideDir > 0 && noticeBarY < 0 || noticeSlideDir < 0 && noticeBarY > -(lineHeight + 6)) {
                	   noticeBarY += noticeSlideDir * noticeSlideSpeed;
                   }
                   this.graphics.setClip(0, 0, screenWidth, lineHeight + 6);
                   this.graphics.setColor(0xffff00);
                   this.graphics.drawString(new StringBuffer("消息：").toString(), 4, noticeBarY + 3, Graphics.LEFT | 
                            Graphics.TOP);
                   // The text starts at the right edge and moves 3 px left per frame. After it has
                   // fully passed the clip area once, noticePasses reaches 1 and noticeSlideDir
                   // turns negative, so the bar slides back up.
                   if (noticeScrolling >= 1) {
                	   noticeTextX -= 3;
                       this.graphics.setClip(noticeLabelWidth, 3, screenWidth - noticeLabelWidth - 4, lineHeight + 6);
                       this.graphics.setColor(0xffffff);
                       this.graphics.drawString(new StringBuffer(noticeText).toString(), noticeTextX, 
                                noticeBarY + 3, Graphics.LEFT | Graphics.TOP);
                       if (noticeTextX < -noticeTextWidth - (screenWidth - noticeLabelWidth - 4)) {
                    	   noticePasses++;
                           noticeTextX = screenWidth;
                           if (noticePasses >= 1) {
                               noticeScrolling = 0;
                               noticeSlideDir = -1;
                           }
                       }
                   }
                   // The ticker is switched off only once the bar is fully above the screen.
                   if (noticeSlideDir < 0 && noticeBarY <= -(lineHeight + 6)) {
                       noticeActive = false;
                       System.gc();
                   }
                }
            }
        }
        // fadeState 0 grows the bottom bar by fadeStep until it passes 30. It is then clamped to
        // 30 and held in state 1, which has no case here. State 2 adds fadeStep until the height
        // drops below 0, which ends the fade. fadeStep therefore has to be negative by the time
        // state 2 is set, or the fade never ends.
        if (fadeActive) {
            switch (this.fadeState) {
            case 0:
            	this.fadeHeight += this.fadeStep;
                if (this.fadeHeight > 30) {
                	this.fadeHeight = 30;
                    this.fadeState = 1;
                    scriptState = 3;
                }
                break;
            case 2:
            	this.fadeHeight += this.fadeStep;
                if (this.fadeHeight < 0) {
                    scriptState = 3;
                    this.fadeActive = false;                  
                }
                break;
            }
            this.graphics.setColor(0);
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            this.graphics.fillRect(0, screenHeight - this.fadeHeight, screenWidth, this.fadeHeight);
        }
        // paintKeyHint runs only while keyHintShown and either the fade bar is fully up or keyHintMode is 1.
        if (keyHintShown && (fadeState == 1 || keyHintMode == 1)){
            paintKeyHint();
        }
        framePainted = 1;
        // The SMS sending notice is drawn last so it covers everything else.
        if (paused) {
        	final int panelX = (screenWidth - messageWidth) / 2;
            final int panelY = (screenHeight - messageHeight) / 2;
            this.drawFrame(listImages, panelX, panelY, messageWidth, messageHeight);
            this.graphics.setClip(panelX, panelY, messageWidth, messageHeight);
            this.graphics.setColor(16777215);
            final String message = "短信发送中!,请等待";
            this.graphics.drawString(message, panelX + messageWidth / 2 - measureText(message) / 2, messageHeight / 2,Graphics.LEFT |
                    Graphics.TOP);
        }
        // The field is cleared after each paint so that nothing draws with this Graphics outside
        // paint.
        this.graphics = null;
    }



	private void showNotice(String label) {
		// Starts at minus one line height plus 6, so lineHeight 16 gives -22. The text widths are
		// measured once here rather than every frame.
		this.noticeBarY = -(lineHeight + 6);
		this.noticeSlideSpeed = 5;
		this.noticeScrolling = 0;
		this.noticeText = label;
		this.noticeTextWidth = smallFont.stringWidth(this.noticeText);
		this.noticeLabelWidth = smallFont.stringWidth("消息：");
		this.noticeSlideDir = 1;
		this.noticeActive = true;
	}




	/**
	 * Draws the HUD: an experience bar that stretches with the screen width, its frame, and HP and
	 * MP orbs at the two ends.
	 */
	private static void drawProgressBar() {
		int barX = screenWidth - (hpImages[0].getWidth() >> 1);
		int barY = screenHeight - hpImages[0].getHeight();
		graphics.setClip(0, barY, screenWidth, hpImages[0].getHeight());
		graphics.setColor(3678224);
		// The layout is built for a 176-pixel-wide screen; (screenWidth - 176) stretches the
		// trough on wider screens, so at 240 pixels it is 94 + 64 = 158 pixels.
		graphics.fillRect(41, barY + 13, 94 + (screenWidth - 176), 14);
		// Since + binds tighter than <<, the full width is (47 + extra/2) * 2, which is 94 at 176
		// wide and 158 at 240, scaled by exp/nextExp. Multiplying before dividing keeps small
		// progress from rounding to zero. nextExp must be non-zero.
		graphics.setClip(41, barY + 13, (47 + (screenWidth - 176) / 2 << 1) * player.exp / player.nextExp, 15);

		// gradient from yellow towards red across the bar
		for (int idx = 0; idx < 47 + (screenWidth - 176); ++idx) {
			int shade;
			// At width 176, idx 0 gives shade 255 (yellow) and idx 46 gives 255*10/56 = 45. On
			// wider screens idx runs past 56 + extra/2 and the shade would go negative, hence the
			// clamp.
			if ((shade = 255 * (56 + (screenWidth - 176) / 2 - idx) / (56 + (screenWidth - 176) / 2)) < 0) {
				shade = 0;
			}

			graphics.setColor(255, shade, 0);
			graphics.fillRect(41 + (idx << 1), barY + 13, 2, 15);
		}

		// Restores the full-screen clip; the clip before it was cut to the experience fraction.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(14192696);
		graphics.drawRect(39, barY + 11, 98 + (screenWidth - 176), 18);
		graphics.setColor(16310368);
		graphics.drawRect(40, barY + 12, 96 + (screenWidth - 176), 16);
		graphics.setColor(7348224);
		graphics.drawRect(41, barY + 13, 94 + (screenWidth - 176), 14);
		// hpImages[0] holds two end caps side by side. The left half is drawn at the left edge,
		// and the right half is shifted left by half its width so it lands at barX.
		graphics.setClip(0, barY, hpImages[0].getWidth() >> 1, hpImages[0].getHeight());
		graphics.drawImage(hpImages[0], 0, barY, 20);
		graphics.setClip(barX, barY, hpImages[0].getWidth() >> 1, hpImages[0].getHeight());
		graphics.drawImage(hpImages[0], barX - (hpImages[0].getWidth() >> 1), barY, 20);
		int halfWidth = hpImages[1].getWidth() >> 1;
		int height = hpImages[1].getHeight();
		// The orb is clipped from the bottom so it drains from the top. For example, with height
		// 40, hp 30 and maxHp 60, the lower 20 pixels show. maxHp and maxMp must be non-zero.
		graphics.setClip(4, barY + 11 + (height - player.hp * height / player.maxHp), halfWidth, player.hp * height / player.maxHp);
		graphics.drawImage(hpImages[1], 4, barY + 11, 20);
		// MP uses the right half of the same orb image, drawn halfWidth to the left so that half
		// lands at the right end.
		graphics.setClip(156 + (screenWidth - 176), barY + 11 + (height - player.mp * height / player.maxMp), halfWidth, player.mp * height / player.maxMp);
		graphics.drawImage(hpImages[1], 156 + (screenWidth - 176) - halfWidth, barY + 11, 20);
	}



	/**
	 * Draws the skill-level label sliding beside an 8-slot column, with the highlight on row
	 * castSkill.
	 */
	private void drawSkillSelector() {
		// This reads (7 - castSkill) << 4, in 16-pixel rows, so castSkill 0 sits at 153 and 7 at
		// 41, matching the slot rows below. castSkill indexes skillInfos and the 8-entry
		// skillLevels, so it must be 0..7.
		int panelY = 40 + (7 - this.castSkill << 4) + 1;
		// slide the label in, hold it, then slide it back out
		switch (skillLabelPhase) {
			case 0:
				this.skillLabelX += 8;
				// The label moves in by 8 pixels per frame and stops at x = 16.
				if (this.skillLabelX > 16) {
					this.skillLabelX = 16;
					skillLabelPhase = 1;
				}
				break;
			case 1:
				// The label holds for 21 frames before sliding out.
				if (++this.skillLabelHold > 20) {
					skillLabelPhase = 2;
				}
				break;
			case 2:
				this.skillLabelX -= 8;
				// The label slides out until its right edge is at 11, under the 19-pixel column
				// drawn after it.
				if (this.skillLabelX < 16 - this.skillLabelWidth - 5) {
					this.skillLabelX = 16 - this.skillLabelWidth - 5;
				}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16776960);
		graphics.fillRoundRect(this.skillLabelX, panelY, this.skillLabelWidth, lineHeight, 2, 4);
		graphics.setColor(0);
		graphics.drawString(new StringBuffer(String.valueOf(skillInfos[this.castSkill][0])).append(this.skillLevels[this.castSkill]).append("级").toString(), this.skillLabelX + 5, panelY, 20);
		graphics.setColor(12820074);
		// The column is painted after the label so the label appears to slide out from behind it.
		graphics.fillRect(0, 40, 19, 131);
		graphics.setColor(5392431);
		graphics.fillRect(1, 41, 17, 129);
		graphics.drawImage(skillImages[0], 1, 41, 20);

		for (int slot = 7; slot >= 0; --slot) {
			// Slots below 8 - learnedSkillCount get skillImages[1]. For example, learnedSkillCount 3 covers slots
			// 0..4 and leaves the bottom three showing skillImages[0].
			if (slot < 8 - this.learnedSkillCount) {
				graphics.drawImage(skillImages[1], 1, 40 + (slot << 4) + 1, 20);
			}
		}

		drawGlowBorder(1, panelY, 16, 16);
	}



	private static int measureText(String text) {
		char[] chars = text.toCharArray();
		// Widths always come from largeFont, whatever font is currently set.
		return largeFont.charsWidth(chars, 0, chars.length);
	}



	private void drawGameMenu(int x, int y) {

		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);

		for (int cur = 0; cur < gameMenuOptions.length; ++cur) {
			graphics.setColor(16777215);
			String label = gameMenuOptions[cur];
			// Entry 7 gets an on/off suffix from onOffLabels[soundSetting], so soundSetting must be 0 or
			// 1. Centring uses the width without the suffix.
			if (layoutVariant != 3 && cur == 7) {
				label = new StringBuffer(String.valueOf(gameMenuOptions[cur])).append(onOffLabels[soundSetting]).toString();
			}

			if (cur == this.cursor) {
				// The cursor entry is drawn outlined in red and yellow; rows start at y + 20 and
				// are lineHeight apart.
				drawOutlinedText(label, x + (panelWidth >> 1) - measureText(gameMenuOptions[cur]) / 2, y + 10 + cur * lineHeight + 10, 16711680, 16776960);
			} else {
				graphics.drawString(label, x + (panelWidth >> 1) - measureText(gameMenuOptions[cur]) / 2, y + 10 + cur * lineHeight + 10, 20);
			}
		}
	}



	private void drawSmsFailedDialog(int x, int y) {
		drawFrame(listImages, x, y, messageWidth, messageHeight);
		graphics.setClip(x, y, messageWidth, messageHeight);
		graphics.setColor(16777215);
		String failText = "短信发送失败";
		graphics.drawString("短信发送失败", x + (messageWidth >> 1) - measureText(failText) / 2, messageHeight >> 1, 20);
		// The second line is centred with the first line's width; both have six characters.
		graphics.drawString("是否重新发送", x + (messageWidth >> 1) - measureText(failText) / 2, (messageHeight >> 1) + panelPadding, 20);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				// The two choices sit 15 pixels apart. dialogSelection 0 or 1 picks the outlined
				// one.
				drawOutlinedText(options[loop], (messageWidth >> 1) + loop * 15, messageHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (messageWidth >> 1) + loop * 15, messageHeight - 10, 20);
			}
		}
	}



	private void drawRefillDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[1], x + (panelWidth >> 1) - measureText(gameMenuOptions[1]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawRefillText(x, y);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}
	}



	private void drawLevelUpDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[2], x + (panelWidth >> 1) - measureText(gameMenuOptions[2]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawLevelUpText(x, y);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}

	}



	private void drawInvincibleDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[4], x + (panelWidth >> 1) - measureText(gameMenuOptions[4]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawInvincibleText(x, y);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}
	}



	private void drawItemPackDialog(int x, int y) {

		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[5], x + (panelWidth >> 1) - measureText(gameMenuOptions[5]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawItemPackText(x, y);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}
	}



	private void drawGearPackDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[3], x + (panelWidth >> 1) - measureText(gameMenuOptions[3]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawGearPackText(x, y);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}
	}



	private void drawReviveDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		Controller.drawReviveText(x, y);
		graphics.setFont(titleFont);
		graphics.drawString("原地复活", x + (panelWidth >> 1) - measureText("原地复活") / 2, y + 10, 20);
		graphics.setFont(largeFont);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}
	}



	private void drawSkillDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(skillInfos[this.cursor][0], x + (panelWidth >> 1) - measureText(skillInfos[this.cursor][0]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		this.paidPrompts.drawSkillText(x, y);
		String[] options = {"是", "否"};

		for (int loop = 0; loop < options.length; ++loop) {
			if (this.dialogSelection == loop) {
				drawOutlinedText(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 16711680, 16776960);
			} else {
				graphics.setColor(16777215);
				graphics.drawString(options[loop], (panelWidth >> 1) + loop * 15, panelHeight - 10, 20);
			}
		}
	}



	private void walkPlayer(int direction) {
		if (player.controlLock == 1) {
			return;
		}

		player.setDirection(direction);
		// This is the row-major index of the collision box centre, row * mapCols + col. A centre
		// at (40, 50) with 16-pixel tiles and 20 columns gives 3*20 + 2 = 62.
		int tileKey = (player.posY + player.boxY + (player.boxHeight >> 1)) / this.tileHeight * this.mapCols + (player.posX + player.boxX + (player.boxWidth >> 1)) / this.tileWidth;
		int index = 0;

		// find the map entry bound to the tile under the player
		int found;
		while (true) {
			if (index >= this.triggerTileKeys.length) {
				found = -1;
				break;
			}

			if (tileKey == this.triggerTileKeys[index] && this.triggerScripts[index] != null) {
				found = index;
				break;
			}
			++index;
		}

		// A script loads only when the tile key differs from the last recorded one and scriptState
		// is exactly 5. The key is recorded only in the other branch.
		if (found != -1 && this.lastTileKey != tileKey && scriptState == 5) {
			this.sceneFile = new StringBuffer("/").append(this.triggerScripts[found]).toString();
			preloadScript(mainPak, this.sceneFile);
		} else {
			this.lastTileKey = tileKey;
			byte savedDirection = player.direction;

			// Each axis in steps is tested and scrolled on its own, so a blocked axis
			// does not stop movement along the other. The facing is restored afterwards.
			for (int idx = 0; idx < player.steps.length; ++idx) {
				player.step(player.steps[idx]);
				if (checkMovement(player)) {
					this.scrollCamera(player.steps[idx]);
				}
			}

			player.setDirection(savedDirection);
		}
	}



	private boolean checkMovement(Actor actor) {
		this.blockedFlag = false;
		this.touchedPlayer = false;
		// right and bottom are the collision box's top-left corner at the proposed position; left
		// and top are the sprite origin. The horizontal step is twice speed, as in advanceSprite
		// and scrollCamera.
		int right = actor.posX + actor.boxX;
		int bottom = actor.posY + actor.boxY;
		int left = actor.posX;
		int top = actor.posY;
		switch (actor.direction) {
			case 1:
				bottom -= actor.speed;
				top -= actor.speed;
				break;
			case 2:
				bottom += actor.speed;
				top += actor.speed;
				break;
			case 3:
				right -= actor.speed << 1;
				left -= actor.speed << 1;
				break;
			case 4:
				right += actor.speed << 1;
				left += actor.speed << 1;
		}

		// Leaving the map returns false without setting blockedFlag, which tells a map edge apart
		// from a blocked tile.
		if (left >= 0 && top >= 0 && left + actor.width < this.mapCols * this.tileWidth && top + actor.height < this.mapRows * this.tileHeight) {
			// Nine points are sampled: the four corners, the four edge midpoints and the centre of
			// the box. Every one must land on a walkable tile.
			if (!this.isWalkable((right + (actor.boxWidth >> 1)) / this.tileWidth, bottom / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable((right + (actor.boxWidth >> 1)) / this.tileWidth, (bottom + actor.boxHeight) / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable(right / this.tileWidth, (bottom + (actor.boxHeight >> 1)) / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable((right + actor.boxWidth) / this.tileWidth, (bottom + (actor.boxHeight >> 1)) / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable(right / this.tileWidth, bottom / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable((right + actor.boxWidth) / this.tileWidth, bottom / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable((right + actor.boxWidth) / this.tileWidth, (bottom + actor.boxHeight) / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable(right / this.tileWidth, (bottom + actor.boxHeight) / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else if (!this.isWalkable((right + (actor.boxWidth >> 1)) / this.tileWidth, (bottom + (actor.boxHeight >> 1)) / this.tileHeight)) {
				this.blockedFlag = true;
				return false;
			} else {
				// Only unhidden, on-screen actors within two tiles of the mover's current position
				// are tested. Contact never blocks movement; the method returns true either way.
				for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
					if (!actors[actorIndex].hidden && this.isOnScreen(actors[actorIndex])) {
						int dxTiles = Math.abs(actors[actorIndex].posX - actor.posX) / this.tileWidth;
						int dyTiles = Math.abs(actors[actorIndex].posY - actor.posY) / this.tileHeight;

						if (actors[actorIndex].id != actor.id && dxTiles < 2 && dyTiles < 2) {
							int clear = 1;
							if (actors[actorIndex].contains(right, bottom)) {
								clear = 0;
							} else if (actors[actorIndex].contains(right + actor.boxWidth, bottom)) {
								clear = 0;
							} else if (actors[actorIndex].contains(right, bottom + actor.boxHeight)) {
								clear = 0;
							} else if (actors[actorIndex].contains(right + actor.boxWidth, bottom + actor.boxHeight)) {
								clear = 0;
							} else if (actors[actorIndex].contains(right + (actor.boxWidth >> 1), bottom + (actor.boxHeight >> 1))) {
								clear = 0;
							}

							if (clear == 0) {
								// The player touching a living actor runs that actor's script. Any
								// other living actor touching actors[0] sets touchedPlayer.
								if (actor == player && actors[actorIndex].hp > 0) {
									preloadScript(mainPak, actors[actorIndex].scriptName);
								} else if (actor != player && actorIndex == 0 && actor.hp > 0) {
									this.touchedPlayer = true;
								}
							}
						}
					}
				}

				return true;
			}
		} else {
			return false;
		}
	}



	private static void advanceSprite(Actor actor) {
		// A null actor is ignored. This moves the actor with no collision test; checkMovement
		// tests the same step size.
		if (actor == null) {
			return;
		}

		if (actor.moving) {
			switch (actor.direction) {
				case 1:
					actor.posY -= actor.speed;
					break;
				case 2:
					actor.posY += actor.speed;
					break;
				case 3:
					actor.posX -= actor.speed << 1;
					break;
				case 4:
					actor.posX += actor.speed << 1;
			}
		}

	}



	private boolean isWalkable(int x, int y) {
		// The tile arrays are indexed [column][row]. Out-of-range cells count as blocked. A cell
		// is walkable only if groundTiles is positive and grid is non-negative.
		if (x >= 0 && x < this.mapCols && y >= 0 && y < this.mapRows && this.groundTiles[x][y] > 0 && this.grid[x][y] >= 0) {
			return true;
		}

		return false;
	}



	private boolean isOnScreen(Actor actor) {
		// Camera offsets are zero or negative, so (-cameraX, -cameraY) is the world point at the
		// screen's top-left.
		if (actor.posX + actor.width > -this.cameraX && actor.posY + actor.height > -this.cameraY && actor.posX < -this.cameraX + screenWidth && actor.posY < -this.cameraY + screenHeight) {
			return true;
		}
		return false;
	}



	private static Actor findActorById(int id) {
		// Negative ids never match. The first actor with a matching id wins.
		if (id < 0) {
			return null;
		}

		for (int index = 0; index < actorCount; ++index) {
			if (actors[index].id == id) {
				return actors[index];
			}
		}

		return null;
	}



	private static Actor findActorByName(String name) {
		if (name == null) {
			return null;
		}

		for (int index = 0; index < actorCount; ++index) {
			if (actors[index].name.compareTo(name) == 0) {
				return actors[index];
			}
		}

		return null;
	}



	private void scrollCamera(int direction) {
		int playerCenterX = player.screenX + (player.width >> 1);
		int playerCenterY = player.screenY + (player.height >> 1);
		int halfScreenW = screenWidth >> 1;
		int halfScreenH = screenHeight >> 1;
		// the camera follows only once the player has reached the screen centre in that direction
		int shouldScroll;
		if (direction == 4) {
			shouldScroll = playerCenterX < halfScreenW ? 0 : 1;
		} else if (direction == 3) {
			shouldScroll = playerCenterX > halfScreenW ? 0 : 1;
		} else if (direction == 2) {
			shouldScroll = playerCenterY < halfScreenH ? 0 : 1;
		} else if (direction == 1) {
			shouldScroll = playerCenterY > halfScreenH ? 0 : 1;
		} else {
			shouldScroll = 1;
		}

		if (shouldScroll != 0) {
			boolean moved;
			int step = player.speed;
			switch (direction) {
				case 2:
					// cameraY is kept within [screenHeight - mapRows*tileHeight, 0]. A 208-pixel
					// screen over 20 rows of 16 gives -112..0. The test is the same as cameraY
					// above the lower bound.
					if (this.cameraY - step > screenHeight - this.mapRows * this.tileHeight - step) {
						this.cameraY -= step;
						if (this.cameraY < screenHeight - this.mapRows * this.tileHeight) {
							this.cameraY = screenHeight - this.mapRows * this.tileHeight;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				case 1:
					if (this.cameraY < 0) {
						this.cameraY += step;
						if (this.cameraY > 0) {
							this.cameraY = 0;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				case 4:
					// cameraX is kept within [screenWidth - mapCols*tileWidth, 0] and moves twice
					// speed per step.
					if (this.cameraX > screenWidth - this.mapCols * this.tileWidth) {
						this.cameraX -= step << 1;
						if (this.cameraX < screenWidth - this.mapCols * this.tileWidth) {
							this.cameraX = screenWidth - this.mapCols * this.tileWidth;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				case 3:
					if (this.cameraX < 0) {
						this.cameraX += step << 1;
						if (this.cameraX > 0) {
							this.cameraX = 0;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				default:
					moved = true;
					break;
			}
			// If the camera moved, the player walks in the world. At a map edge the player moves
			// on screen instead, held within the screen bounds.
			if (moved) {
				player.walk(direction);
			} else {
				player.walkWithin(direction, 0, 0, screenWidth, screenHeight);
			}
		} else {
			player.walkWithin(direction, 0, 0, screenWidth, screenHeight);
		}

	}



	private void placePlayerAt(int cols, int rows) {
		this.cameraY = 0;
		this.cameraX = 0;
		player.resetPosition();

		// Each call shifts the camera by the loop's increment (speed*2 across, speed down). For
		// example, 10 columns of 16 at speed 2 take 40 calls. player.speed must be positive or
		// these loops never end.
		for (int offset = 0; offset < cols * this.tileWidth; offset += player.speed << 1) {
			this.scrollCamera(4);
		}

		for (int offset = 0; offset < rows * this.tileHeight; offset += player.speed) {
			this.scrollCamera(2);
		}
	}



	private void releaseResources(boolean force) {
		// player is null from here on, so drawProgressBar and movement code cannot run until a new
		// player exists.
		player = null;

		// Only slots below the counts are cleared. The counts are then zeroed so the arrays read
		// as empty. mainPak is kept and coPak dropped.
		for (int index = 0; index < actorCount; ++index) {
			actors[index] = null;
		}

		for (int index = 0; index < effectCount; ++index) {
			effects[index] = null;
		}

		actorCount = 0;
		effectCount = 0;

		effectImages = null;
		attackImage = null;
		bgImage = null;
		deadImage = null;
		numberImage = null;
		dialogFrameImages = null;
		listImages = null;
		this.tileSheet = null;
		hpImages = null;
		this.mapBufferImage = null;
		roleImage = null;
		roleStateImage = null;
		gameMenuImages = null;
		iconImage = null;
		clearImageCache();
		this.grid = null;
		this.groundTiles = null;
		coPak = null;
		System.gc();
	}



    private Actor addUnit(int unitType, int level, int col, int row, String name, String tag) {
        // The counter is incremented before use, so ids start at 1.
        lastActorId++;
        Actor actor = new Actor(unitType, lastActorId);
        actor.setDirection(level);
        // This centres the actor on the grid intersection. Col 3 with 16 px tiles and a 20 px
        // actor gives 48 - 10 = 38.
        actor.posX = col * tileWidth - actor.width / 2;
        actor.posY = row * tileHeight - actor.height / 2;
        actor.name = name;
        actor.scriptName = tag;

        // No bounds check is made, so a call with actorCount equal to actors.length throws.
        actors[actorCount] = actor;
        actorCount++;
        return actor;
    }



    private void startLoading(String loadingText) {
        this.inputLocked = true;
        this.scriptedMoveActive = false;
        this.spawnMapUnits = false;
        frameTick = 0;
        this.executedCount = 0;
        if (loadBarImage == null) {
            loadBarImage = loadImage("/load.png");
        }

        if (numberImage == null) {
            numberImage = loadImage("/number.png");
        }

        this.loadingText = loadingText;
        // State 9 shows the loading screen until finishLoading sets state 6.
        state = 9;
    }



    private void finishLoading() {
        int i;

        // startLoading clears spawnMapUnits, so units spawn only if spawnMapUnits is set again
        // before loading finishes.
        if (this.spawnMapUnits) {
            for (int col = 0; col < this.mapCols; col++) {
                for (int row = 0; row < this.mapRows; row++) {
                    i = this.grid[col][row];
                    // Grid values above the tile count mark units to spawn
                    if (i > this.tileCount) {
                        // Grid values above tileCount are unit markers, and the unit type is the
                        // value minus (tileCount + 1). With tileCount 20, a cell holding 23 spawns
                        // type 2. The >>> 1 clears the sign bit, so the direction is 1 to 4.
                        addUnit(i - (this.tileCount + 1), (random.nextInt() >>> 1) % 4 + 1, col, row, null, null);
                    }
                }
            }
        }

        // Releasing the loading images and coPak lets the collector reclaim them before play
        // resumes. startLoading reloads both images because it checks for null.
        loadBarImage = null;
        numberImage = null;
        coPak = null;
        System.gc();

        // The pending scroll runs after the cleanup and before state becomes 6, so it happens
        // while inputLocked is still true.
        if (this.restoreSavedPosition) {
            placePlayerAt(this.savedTileX, this.savedTileY);
            this.restoreSavedPosition = false;
        }

        this.inputLocked = false;
        state = 6;

        System.out.println("loadFinish");

    }



    /**
     * images holds eight border pieces. 0, 2, 5 and 7 are the corners, 1 and 6 the top and bottom
     * edges, 3 and 4 the left and right edges. Anchor 20 is TOP | LEFT.
     */
    private void drawFrame(Image[] images, int x, int y, int w, int h) {
        // The background fill is clipped 2 px inside the frame so the border pieces draw over a
        // clean edge.
        graphics.setClip(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(4002306);
        graphics.fillRect(x, y, w, h);

        graphics.setClip(x - 1, y - 1, w + 2, h + 2);

        int width = images[0].getWidth();
        int height = images[0].getHeight();

        int i;

        // State 8 or noticeActive replaces the tiled edges with a two-tone line border 2 px wide.
        // The corners are still drawn.
        if (state != 8 && !this.noticeActive) {
            // (w - 2 * width) / width + 1 tiles cover the gap between corners and may overhang.
            // The corners are drawn afterwards and hide any overhang. With w 100 and width 16 this
            // draws 5 tiles.
            for (i = 0; i < (w - width * 2) / width + 1; i++) {
                graphics.drawImage(images[1], x + width + width * i, y, 20);
                graphics.drawImage(images[6], x + width + width * i, y + h - height, 20);
            }

            for (i = 0; i < (h - height * 2) / height + 1; i++) {
                graphics.drawImage(images[3], x, y + height + height * i, 20);
                graphics.drawImage(images[4], x + w - width, y + height + height * i, 20);
            }
        } else {
            graphics.setColor(14399061);
            graphics.drawLine(x, y, x + w - 1, y);
            graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            graphics.drawLine(x, y, x, y + h - 1);
            graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            graphics.setColor(7162112);
            graphics.drawLine(x, y + 1, x + w - 1, y + 1);
            graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
            graphics.drawLine(x + 1, y, x + 1, y + h - 1);
            graphics.drawLine(x + w - 2, y, x + w - 2, y + h - 1);
        }

        graphics.drawImage(images[0], x, y, 20);
        graphics.drawImage(images[2], x + w - width, y, 20);
        graphics.drawImage(images[5], x, y + h - height, 20);
        graphics.drawImage(images[7], x + w - width, y + h - height, 20);
    }



    /**
     * Slices of images[1] form the edges. The top quarter runs along the top and the bottom
     * quarter along the bottom. The left half runs down the left side and the right half down the
     * right. The four quadrants of images[0] become the corners.
     */
    public final void drawMenuScreen(Image[] images, int x, int y, int w, int h) {
        graphics.setColor(3211267);
        graphics.fillRect(x, y, w, h);

        int width = images[1].getWidth();
        int quarterH = images[1].getHeight() / 4;

        int col;
        int row;
        for (col = 0; col < w / width; col++) {
            graphics.setClip(x + col * width, y, width, quarterH);
            graphics.drawImage(images[1], x + col * width, y, 20);

            graphics.setClip(x + col * width, y + h - quarterH, width, quarterH);
            // The image sits 4 quarters above the bottom edge, so only its bottom quarter falls
            // inside the clip.
            graphics.drawImage(images[1], x + col * width, y + h - quarterH - quarterH * 3, 20);
        }

        int halfW = images[1].getWidth() / 2;
        int halfH = images[1].getHeight() / 2;

        for (row = 0; row < h / halfH; row++) {
            graphics.setClip(x, y + row * halfH, halfW, halfH);
            graphics.drawImage(images[1], x, y + row * halfH - halfH / 2, 20);

            graphics.setClip(x + w - halfW, y + row * halfH, halfW, halfH);
            graphics.drawImage(images[1], x + w - halfW - halfW, y + row * halfH - halfH / 2, 20);
        }

        int cornerW = images[0].getWidth() / 2;
        int cornerH = images[0].getHeight() / 2;
        graphics.setClip(x, y, cornerW, cornerH);
        graphics.drawImage(images[0], x, y, 20);
        graphics.setClip(x + w - cornerW, y, cornerW, cornerH);
        graphics.drawImage(images[0], x + w - cornerW - cornerW, y, 20);
        graphics.setClip(x, y + h - cornerH, cornerW, cornerH);
        graphics.drawImage(images[0], x, y + h - cornerH - cornerH, 20);
        graphics.setClip(x + w - cornerW, y + h - cornerH, cornerW, cornerH);
        graphics.drawImage(images[0], x + w - cornerW - cornerW, y + h - cornerH - cornerH, 20);
        graphics.setClip(x, y, images[2].getWidth() / 2, images[2].getHeight());
        graphics.drawImage(images[2], x, y, 20);
        graphics.setClip(x + screenWidth - images[2].getWidth() / 2, y, images[2].getWidth() / 2, images[2].getHeight());
        graphics.drawImage(images[2], x + screenWidth - images[2].getWidth(), y, 20);


        int armCols;

        int boxW;
        int boxX;
        int boxY;
        int boxH;
        int barX;

        int slotX;
        int slotFlag;
        int iconsPerRow;
        int nameX;
        int ordinal;
        int nameY;
        int index;
        int slotIdx;
        // Every translate below is undone before its return. Keep them paired, or later frames
        // draw offset.
        switch (state) {
            case 16:
                boxX = x + (screenWidth - roleImage.getWidth()) / 2;
                boxY = y + (screenHeight - roleImage.getHeight()) / 2;
                // The number strip holds 11 glyphs of equal width.
                int digitW = numberImage.getWidth() / 11;
                col = roleStateImage.getHeight() / 5;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(roleImage, boxX, boxY, 20);
                x = x + (screenWidth - roleStateImage.getWidth()) / 2 - 10;
                y = y + (screenHeight - roleStateImage.getHeight()) / 2 + 10;
                graphics.drawImage(roleStateImage, x, y, 20);
                graphics.setColor(16776960);
                // player.kind counts two per name, so 0 and 1 both give the first name.
                graphics.drawString(characterNames[player.kind / 2], x + 35, y, 20);
                graphics.drawString(player.level + " " + "级", x + roleStateImage.getWidth(), y, 20);
                drawNumberText(player.hp + "/" + player.maxHp, numberImage, x + 35, y + (col + 3), digitW);
                // Shift binds looser than +, so (col + 3) << 1 spaces the rows evenly. With a 50
                // px button, col is 10 and the rows fall at 13, 26, 39 and 52.
                drawNumberText(player.mp + "/" + player.maxMp, numberImage, x + 35, y + (col + 3 << 1), digitW);
                drawNumberText(player.exp + "/" + player.nextExp, numberImage, x + 35, y + (col + 3) * 3, digitW);
                drawNumberText("" + player.attack, numberImage, x + 35, y + (col + 3 << 2), digitW);
                drawNumberText("" + player.defense, numberImage, x + roleStateImage.getWidth(), y + (col + 3 << 2), digitW);
                return;

            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
                armCols = armImage.getWidth() / 24;
                graphics.setClip(x, y, screenWidth, 60);
                drawOutlinedText(shopNames[0], x + (screenWidth - smallFont.stringWidth(shopNames[0])) / 2, y + 10, 16711680, 16776960);
                graphics.drawImage(null, x + 15, y + 40, 20);
                drawNumberText("" + player.gold, numberImage, x + 15 + ((Image) null).getWidth() + 5, y + 42, 7);
                slotX = boxImage.getWidth();
                slotFlag = boxImage.getHeight();

                int slotY;
                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    // Each grid is 2 columns by 3 rows. Cell i sits in column i % 2 and row i / 2.
                    // The left grid starts at x + 10 and the right at x + 100.
                    nameX = x + 10 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    graphics.setClip(nameX, nameY, slotX, slotFlag);
                    graphics.drawImage(boxImage, nameX, nameY, 20);
                }

                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    nameX = x + 10 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    // The cursor cell is sellCursor - 2 * sellScroll. With sellCursor 5 and sellScroll
                    // 2 it is cell 1. The arrow shifts by 0 or 1 px every two ticks.
                    if ((state == 25 || state == 26) && cursorSide == 0 && sellCursor - (sellScroll << 1) == iconsPerRow) {
                        graphics.setClip(nameX + boxImage.getWidth() / 2 + frameTick / 2 % 2, nameY + boxImage.getHeight() / 2 + frameTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
                        graphics.drawImage(boxIndexImage, nameX + boxImage.getWidth() / 2 + frameTick / 2 % 2, nameY + boxImage.getHeight() / 2 + frameTick / 2 % 2, 20);
                    }
                }

                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    nameX = x + 100 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    graphics.setClip(nameX, nameY, slotX, slotFlag);
                    graphics.drawImage(boxImage, nameX, nameY, 20);
                    // Item ids are 1-based and 0 means empty. Id n uses 24 px icon cell n - 1, in
                    // column (n - 1) % armCols and row (n - 1) / armCols. With armCols 5, id 7 is
                    // column 1, row 1.
                    if (shopView[iconsPerRow] >= 1) {
                        ordinal = nameX + (slotX - 24) / 2;
                        index = nameY + (slotFlag - 24) / 2;
                        graphics.setClip(ordinal, index, 24, 24);
                        slotIdx = shopView[iconsPerRow] - 1;
                        graphics.drawImage(armImage, ordinal - 24 * (slotIdx % armCols), index - 24 * (slotIdx / armCols), 20);
                    }
                }

                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    nameX = x + 100 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    if ((state == 25 || state == 26) && cursorSide == 1 && buyCursor - (buyScroll << 1) == iconsPerRow) {
                        graphics.setClip(nameX + boxImage.getWidth() / 2 + frameTick / 2 % 2, nameY + boxImage.getHeight() / 2 + frameTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
                        graphics.drawImage(boxIndexImage, nameX + boxImage.getWidth() / 2 + frameTick / 2 % 2, nameY + boxImage.getHeight() / 2 + frameTick / 2 % 2, 20);
                    }
                }
                return;


            case 17:
            case 18:
            case 30:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                boxW = 70 + scrollBarImages[2].getWidth();
                boxH = scrollBarImages[2].getHeight();
                boxX = (screenWidth - boxW) / 2;
                // equipSlotY[4] is the y of the first bag slot, so the scroll box sits just
                // below that row.
                boxY = y + this.equipSlotY[this.equipSlotY.length - 3] + boxImage.getHeight() + 5;
                graphics.setColor(786432);
                graphics.fillRect(boxX, boxY, boxW, boxH);
                graphics.setColor(0);
                graphics.fillRect(boxX, boxY + 1, boxW, boxH - 2);
                // This centres a 176x208 layout. On a 240x320 screen the offset is (32, 56).
                graphics.translate(0, (screenHeight - 208) / 2);
                graphics.drawImage(scrollBarImages[0], boxX - scrollBarImages[0].getWidth(), boxY - 2, 20);
                graphics.drawImage(scrollBarImages[1], boxX + boxW, boxY - 2, 20);
                // The scroll thumb moves 2 px per bagCursor step.
                graphics.drawImage(scrollBarImages[2], boxX + (bagCursor << 1), boxY, 20);
                graphics.drawImage(roleEquipImage, x + (screenWidth - roleEquipImage.getWidth()) / 2, y + 20, 20);
                graphics.translate(0, -(screenHeight - 208) / 2);
                graphics.translate((screenWidth - 176) / 2, (screenHeight - 208) / 2);
                iconsPerRow = equipImage.getWidth() / 24;

                for (slotIdx = 0; slotIdx < this.equipSlotX.length; slotIdx++) {
                    slotX = x + this.equipSlotX[slotIdx];
                    slotY = y + this.equipSlotY[slotIdx];
                    graphics.setClip(slotX, slotY, boxImage.getWidth(), boxImage.getHeight());
                    graphics.drawImage(boxImage, slotX, slotY, 20);
                    slotFlag = 0;
                    // Slots 0-3 show equipSlots and slots 4-6 show bagView.
                    if (slotIdx < 4 && equipSlots[slotIdx] >= 1 || slotIdx >= 4 && bagView[slotIdx - 4] >= 1) {
                        if (slotIdx < 4 && equipSlots[slotIdx] >= 1) {
                            slotFlag = equipSlots[slotIdx];
                        } else {
                            slotFlag = bagView[slotIdx - 4];
                        }

                        nameX = slotX + (boxImage.getWidth() - 24) / 2;
                        nameY = slotY + (boxImage.getHeight() - 24) / 2;
                        graphics.setClip(nameX, nameY, 24, 24);
                        graphics.drawImage(equipImage, nameX - 24 * ((slotFlag - 1) % iconsPerRow), nameY - 24 * ((slotFlag - 1) / iconsPerRow), 20);
                    }
                }

                for (slotIdx = 0; slotIdx < this.equipSlotX.length; slotIdx++) {
                    slotX = x + this.equipSlotX[slotIdx];
                    slotY = y + this.equipSlotY[slotIdx];
                    if (state == 17) {
                        graphics.setClip(slotX + boxImage.getWidth() / 2 + frameTick / 2 % 2, slotY + boxImage.getHeight() / 2 + frameTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
                        if (equipCursor < 4 && slotIdx == equipCursor) {
                            graphics.drawImage(boxIndexImage, slotX + boxImage.getWidth() / 2 + frameTick / 2 % 2, slotY + boxImage.getHeight() / 2 + frameTick / 2 % 2, 20);
                        } else if (equipCursor >= 4 && slotIdx == 4 + (bagCursor - bagScroll)) {
                            graphics.drawImage(boxIndexImage, slotX + boxImage.getWidth() / 2 + frameTick / 2 % 2, slotY + boxImage.getHeight() / 2 + frameTick / 2 % 2, 20);
                        }
                    }
                }

                graphics.setClip(x + this.labelX, y + this.labelY, 50, 30);
                // Any cursor from 4 up shows the last category name.
                drawOutlinedText(equipCategoryNames[equipCursor > equipCategoryNames.length - 1 ? equipCategoryNames.length - 1 : equipCursor], x + this.labelX, y + this.labelY, 16711680, 16777215);
                graphics.translate(-(screenWidth - 176) / 2, -(screenHeight - 208) / 2);
                return;

            case 20:
            case 21:
                graphics.translate(0, (screenHeight - 208) / 2);
                armCols = armImage.getWidth() / 24;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // This centres a 3x3 grid, with the scroll box 5 px to its right.
                boxX = (screenWidth - boxImage.getWidth() * 3) / 2;
                boxH = 55 + scrollBarImages[2].getHeight();
                boxW = scrollBarImages[2].getWidth();
                barX = x + boxX + boxImage.getWidth() * 3 + 5;
                boxY = y + 60 + (boxImage.getHeight() * 3 - boxH) / 2;
                graphics.setColor(786432);
                graphics.fillRect(barX, boxY, boxW, boxH);
                graphics.setColor(0);
                graphics.fillRect(barX + 1, boxY, boxW - 2, boxH);
                graphics.drawImage(scrollBarImages[0], barX - 2, boxY - scrollBarImages[0].getHeight(), 20);
                graphics.drawImage(scrollBarImages[1], barX - 2, boxY + boxH, 20);
                // The thumb moves 5 px per grid row, since three entries make a row.
                graphics.drawImage(scrollBarImages[2], barX, boxY + itemCursor / 3 * 5, 20);

                for (slotX = 0; slotX < 9; slotX++) {
                    slotIdx = slotX % 3;
                    slotFlag = slotX / 3;
                    iconsPerRow = x + boxX + boxImage.getWidth() * slotIdx;
                    nameX = y + 60 + boxImage.getHeight() * slotFlag;
                    graphics.setClip(iconsPerRow, nameX, boxImage.getWidth(), boxImage.getHeight());
                    graphics.drawImage(boxImage, iconsPerRow, nameX, 20);
                    if (itemView[slotX] >= 1) {
                        nameY = iconsPerRow + (boxImage.getWidth() - 24) / 2;
                        index = nameX + (boxImage.getHeight() - 24) / 2;
                        graphics.setClip(nameY, index, 24, 24);
                        graphics.drawImage(armImage, nameY - 24 * ((itemView[slotX] - 1) % armCols), index - 24 * ((itemView[slotX] - 1) / armCols), 20);
                    }
                }

                for (slotX = 0; slotX < 9; slotX++) {
                    slotIdx = slotX % 3;
                    slotFlag = slotX / 3;
                    iconsPerRow = x + boxX + boxImage.getWidth() * slotIdx;
                    nameX = y + 60 + boxImage.getHeight() * slotFlag;
                    // The cursor cell is itemCursor minus three per scrolled row. itemCursor 7 with
                    // itemScroll 1 gives cell 4, the centre.
                    if (state == 20 && itemCursor - itemScroll * 3 == slotX) {
                        graphics.setClip(iconsPerRow + boxImage.getWidth() / 2 + frameTick / 2 % 2, nameX + boxImage.getHeight() / 2 + frameTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
                        graphics.drawImage(boxIndexImage, iconsPerRow + boxImage.getWidth() / 2 + frameTick / 2 % 2, nameX + boxImage.getHeight() / 2 + frameTick / 2 % 2, 20);
                    }
                }

                graphics.translate(0, -(screenHeight - 208) / 2);
                return;

            case 23:
                graphics.translate((screenWidth - 176) / 2, (screenHeight - 208) / 2);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16776960);
                graphics.drawString("剩余技能点：" + this.skillPoints, x + (screenWidth - smallFont.stringWidth("剩余技能点：" + this.skillPoints)) / 2, y + this.skillY[0] + 25, 20);
                graphics.setColor(16777215);
                graphics.drawLine(x + this.skillX[0] + 8, y + this.skillY[0], x + this.skillX[2] + 8, y + this.skillY[2]);
                graphics.drawLine(x + this.skillX[3] + 8, y + this.skillY[3], x + this.skillX[7] + 8, y + this.skillY[7]);
                graphics.drawLine(x + this.skillX[2], y + this.skillY[2] + 8, x + this.skillX[5], y + this.skillY[5] + 8);

                for (index = 0; index < this.skillX.length; index++) {
                    graphics.setColor(12820074);
                    graphics.drawRect(x + this.skillX[index] - 2, y + this.skillY[index] - 2, 18, 18);
                    graphics.setColor(5392431);
                    graphics.fillRect(x + this.skillX[index] - 1, y + this.skillY[index] - 1, 17, 17);
                }

                for (index = 0; index < this.skillX.length; index++) {
                    graphics.setClip(x + this.skillX[index], y + this.skillY[index], 16, 16);
                    // (length - 1 - index) << 4 picks a 16 px row of the vertical icon strip in
                    // reverse order. Node 0 shows row 7, shifted up 112 px, and node 7 shows row
                    // 0.
                    graphics.drawImage(skillImages[0], x + this.skillX[index], y + this.skillY[index] - (this.skillX.length - 1 - index << 4), 20);
                    // Nodes at or past learnedSkillCount get the skillImages[1] overlay.
                    if (index >= this.learnedSkillCount) {
                        graphics.drawImage(skillImages[1], x + this.skillX[index], y + this.skillY[index], 20);
                    }
                }

                this.drawGlowBorder(x + this.skillX[this.selectedSkill] - 2, y + this.skillY[this.selectedSkill] - 2, 18, 18);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.skillLabelWidth = smallFont.stringWidth(skillInfos[this.selectedSkill][0] + this.skillLevels[this.selectedSkill] + "级") + 10;
                // This centres the label box over the 16 px icon, 8 px above it.
                nameX = x + this.skillX[this.selectedSkill] + (16 - this.skillLabelWidth) / 2;
                nameY = y + this.skillY[this.selectedSkill] - lineHeight - 8;
                graphics.setColor(16776960);
                graphics.fillRoundRect(nameX, nameY, this.skillLabelWidth, lineHeight + 4, 2, 4);
                graphics.setColor(0);
                graphics.drawString(skillInfos[this.selectedSkill][0] + this.skillLevels[this.selectedSkill] + "级", nameX + 5, nameY + 2, 20);
                graphics.translate(-(screenWidth - 176) / 2, -(screenHeight - 208) / 2);
                return;

            case 24:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(14211288);

                for (index = 0; index < textLines.length; index++) {
                    // The list is centred vertically with a row pitch of lineHeight + 5.
                    graphics.drawString(textLines[index], x + (screenWidth - 100) / 2, y + (screenHeight - (lineHeight + 5) * textLines.length) / 2 + index * (lineHeight + 5), 20);
                }
                break;
        }
    }



    private void drawGlowBorder(int x, int y, int w, int h) {
        graphics.setClip(x, y, w + 8, h + 8);
        int cValue;
        int k;
        if (this.state != 23) {
            for (k = 0; k < w; k++) {
                // Brightness ramps from 0 to just under 255 along each edge, and glowPhase shifts
                // it one pixel per call. For w 100 and glowPhase 0, k 0 gives 0 and k 1 gives 252.
                // Opposite edges are drawn in reverse, so the ramp runs around the frame.
                cValue = 255 * ((w - k + this.glowPhase) % w) / w;
                graphics.setColor(255, cValue, 0);
                graphics.fillRect(x + k, y, 1, 2);
                graphics.fillRect(x + w - 1 - k, y + h, 1, 2);
            }
            for (k = 0; k < h; k++) {
                cValue = 255 * ((h - k + this.glowPhase) % h) / h;
                graphics.setColor(255, cValue, 0);
                graphics.fillRect(x + w - 1, y + k, 2, 1);
                graphics.fillRect(x, y + h - 1 - k, 2, 1);
            }
        } else {
            for (k = 0; k < w; k++) {
                cValue = 255 * ((w - k + this.glowPhase) % w) / w;
                graphics.setColor(0, cValue, 0);
                graphics.fillRect(x + k, y, 1, 2);
                graphics.fillRect(x + w - 1 - k, y + h, 1, 2);
            }
            for (k = 0; k < h; k++) {
                cValue = 255 * ((h - k + this.glowPhase) % h) / h;
                graphics.setColor(0, cValue, 0);
                graphics.fillRect(x + w - 1, y + k, 2, 1);
                graphics.fillRect(x, y + h - 1 - k, 2, 1);
            }
        }
        this.glowPhase++;
    }



    // big-endian int from the first four bytes
    public static int bytesToInt(byte[] bs) {
        // Only the first byte is left unmasked. Its sign lands in the top bits, which is the
        // correct two's-complement result. {0,0,1,2} gives 258. Fewer than four bytes throws.
        return bs[0] << 24 | (bs[1] & 0xFF) << 16 | (bs[2] & 0xFF) << 8 | bs[3] & 0xFF;
    }



    private void drawListPanel(String[] menuItems, int x, int y, int w, int h) {
        drawFrame(listImages, x, y, w, h);
        // The caller's colour is saved here and restored at the end. Clips are not restored.
        int color = graphics.getColor();
        graphics.setColor(14211288);
        if (state == 3) {
            graphics.setClip(x, y + 5, w, h - 10);
            // The list creeps up 2 px per call until one more step would make it fit. For example,
            // 20 lines of 20 px plus 10 against a 320 px screen stop at textScrollY -88, because -90
            // gives 410 <= 410 and is undone.
            if (10 + lineHeight * menuItems.length > screenHeight - textScrollY) {
                this.textScrollY -= 2;
                if (10 + lineHeight * menuItems.length <= screenHeight - textScrollY) {
                    this.textScrollY += 2;
                }
            }
            for (int k = 0; k < menuItems.length; k++)
                graphics.drawString(menuItems[k], x + 4, y + this.textScrollY + 5 + k * lineHeight, 20);
        } else {
            // The viewport sits below a 26 px header. Items start at its bottom edge (y + textPanelHeight)
            // and scroll upward 4 px on every even tick.
            graphics.setClip(x + 2, y + 26, w - 4, textPanelHeight - 26);
            if (frameTick % 2 == 0) {
                this.textScrollY += this.textScrollStep;
                // The limit is the viewport height when textLines fits, else the whole list
                // height. Overshooting one step is undone, so scrolling halts there.
                if (textLines.length * lineHeight <= textPanelHeight - 26) {
                    if (this.textScrollY < -(textPanelHeight - 26)) this.textScrollY -= this.textScrollStep;
                } else if (this.textScrollY < -textLines.length * lineHeight) {
                    this.textScrollY -= this.textScrollStep;
                }
            }
            for (int k = 0; k < menuItems.length; k++)
                graphics.drawString(menuItems[k], x + 5, y + textPanelHeight + this.textScrollY + k * lineHeight, 20);
        }
        graphics.setClip(x + 8, y + 4, 24, 24);
        int iconIndex = 0;
        switch (state) {
            case 18:
                int cols = equipImage.getWidth() / 24;
                // Slot values are 1-based ids, so the selected slot must be nonzero or the table
                // lookup goes to index -1. Below 4 the cursor is in the four equip slots,
                // otherwise in the bag window.
                if (equipCursor < 4) iconIndex = equipSlots[equipCursor] - 1;
                else iconIndex = bagView[bagCursor - bagScroll] - 1;
                // The sheet is a grid of 24 px cells, width / 24 columns. With 5 columns, icon 7
                // is column 2, row 1, so the image shifts 48 left and 24 up under the 24x24 clip.
                graphics.drawImage(equipImage, x + 8 - iconIndex % cols * 24, y + 4 - iconIndex / cols * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(16776960);
                graphics.drawString(equipmentInfo[iconIndex][1], x + 8 + 24 + 10, y + 4, 20);
                iconIndex = 1;
                if (equipCursor >= 4) iconIndex = 0;
                for (int k = 0; k < 2; k++) {
                    int jitter = 0;
                    // The button whose index equals selectedButton jitters by 0 or 1 px, toggling every
                    // two ticks.
                    if (selectedButton == k) jitter = frameTick / 2 % 2;
                    int bx = x + 8 + k * (w - dialogButtonImages[0].getWidth() - 16) + jitter;
                    int by = y + h - dialogButtonImages[0].getHeight() - 8;
                    graphics.setClip(bx, by, dialogButtonImages[0].getWidth(), dialogButtonImages[0].getHeight());
                    graphics.drawImage(dialogButtonImages[0], bx, by, 20);
                    int iconRow = iconIndex;
                    if (k == 1) iconRow = 2;
                    // dialogButtonImages[1] holds four stacked labels. The clip shows one quarter and
                    // the image is raised by iconRow quarters. The right button always shows row
                    // 2.
                    graphics.setClip(bx + (dialogButtonImages[0].getWidth() - dialogButtonImages[1].getWidth()) / 2, by,
                            dialogButtonImages[1].getWidth(), dialogButtonImages[1].getHeight() / 4);
                    graphics
                            .drawImage(dialogButtonImages[1], bx + (dialogButtonImages[0].getWidth() - dialogButtonImages[1].getWidth()) / 2, by
                                    - iconRow * dialogButtonImages[1].getHeight() / 4, 20);
                }
                break;
            case 19:
                graphics.setClip(x + 6, y + 6, 24, 24);
                graphics.setColor(5392431);
                graphics.fillRect(x + 7, y + 7, 18, 18);
                graphics.setClip(x + 8, y + 8, 16, 16);
                // Shift binds looser than minus, so this is (7 - selectedSkill) * 16. Skill 2
                // moves the 16 px strip up 80 px.
                graphics.drawImage(skillImages[0], x + 8, y + 8 - (7 - this.selectedSkill << 4), 20);
                graphics.setClip(x, y, 120, textPanelHeight);
                graphics.setColor(16776960);
                graphics.drawString(GameCanvas.skillInfos[this.selectedSkill][0], x + 8 + 24 + 10, y + 8, 20);
                iconIndex = 3;
                for (int k = 0; k < 2; k++) {
                    // In this panel the left button appears only when canUpgrade is nonzero.
                    if ((k != 0) || (this.canUpgrade != 0)) {
                        int jitter = 0;
                        if (selectedButton == k) jitter = frameTick / 2 % 2;
                        int bx = x + 8 + k * (w - dialogButtonImages[0].getWidth() - 16) + jitter;
                        int by = y + h - dialogButtonImages[0].getHeight() - 8;
                        graphics.setClip(bx, by, dialogButtonImages[0].getWidth(), dialogButtonImages[0].getHeight());
                        graphics.drawImage(dialogButtonImages[0], bx, by, 20);
                        int iconRow = iconIndex;
                        if (k == 1) iconRow = 2;
                        graphics.setClip(bx + (dialogButtonImages[0].getWidth() - dialogButtonImages[1].getWidth()) / 2, by, dialogButtonImages[1].getWidth(),
                                dialogButtonImages[1].getHeight() / 4);
                        graphics.drawImage(dialogButtonImages[1], bx + (dialogButtonImages[0].getWidth() - dialogButtonImages[1].getWidth()) / 2, by
                                - iconRow * dialogButtonImages[1].getHeight() / 4, 20);
                    }
                }
                break;
            case 21:
                // The item grid scrolls three slots per row, so the visible slot is itemCursor
                // minus itemScroll * 3.
                iconIndex = itemView[itemCursor - itemScroll * 3] - 1;
                int cols2 = armImage.getWidth() / 24;
                graphics.drawImage(armImage, x + 8 - iconIndex % cols2 * 24, y + 4 - iconIndex / cols2 * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(16776960);
                graphics.drawString(GameCanvas.consumableInfo[iconIndex][0], x + 8 + 24 + 10, y + 4, 20);
                iconIndex = 0;
                for (int k = 0; k < 2; k++) {
                    int jitter = 0;
                    if (selectedButton == k) jitter = frameTick / 2 % 2;
                    int bx = x + 8 + k * (w - dialogButtonImages[0].getWidth() - 16) + jitter;
                    int by = y + h - dialogButtonImages[0].getHeight() - 8;
                    graphics.setClip(bx, by, dialogButtonImages[0].getWidth(), dialogButtonImages[0].getHeight());
                    graphics.drawImage(dialogButtonImages[0], bx, by, 20);
                    int iconRow = 0;
                    if (k == 1) iconRow = 2;
                    graphics.setClip(bx + (dialogButtonImages[0].getWidth() - dialogButtonImages[1].getWidth()) / 2, by, dialogButtonImages[1].getWidth(),
                            dialogButtonImages[1].getHeight() / 4);
                    graphics.drawImage(dialogButtonImages[1], bx + (dialogButtonImages[0].getWidth() - dialogButtonImages[1].getWidth()) / 2, by
                            - iconRow * dialogButtonImages[1].getHeight() / 4, 20);
                }
                break;
            case 27:
            case 28:
                int cols3 = armImage.getWidth() / 24;
                if (state == 27) iconIndex = 0;
                else if (state == 28) iconIndex = shopView[buyCursor - (buyScroll << 1)] - 1;
                graphics.drawImage(armImage, x + 2 - iconIndex % cols3 * 24, y + 2 - iconIndex / cols3 * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(65280);
                graphics.drawString("", x + 2 + 24 + 10, y + 2, 20);
                String[] buttonLabels = sellOptions;
                if (state == 28) buttonLabels = buyOptions;
                for (int k = 0; k < buttonLabels.length; k++) {
                    graphics.setColor(16776960);
                    int jitter = 0;
                    if (selectedButton == k) {
                        graphics.setColor(16711680);
                        jitter = frameTick / 2 % 2;
                    }
                    // The second label is right-aligned: its left edge is x + w minus its own
                    // width.
                    graphics.drawString(buttonLabels[k], x + 5 + k * (w - smallFont.stringWidth(buttonLabels[k]) - 5)
                            + jitter, y + h - lineHeight - 4, 20);
                }
                break;
            default: break;
        }
        graphics.setColor(color);
    }



    /**
     * Only a living attacker of kind 10 or below in action 1 deals damage. An attacker below kind
     * 5 hits only actors of kind 5 to 10, and only while its own side is 0.
     */
    private void attackFrom(Actor attacker) {
        if ((attacker.kind <= 10) && (!attacker.dead))
            if (attacker.action == 1) {
                int centerY = attacker.posY + attacker.height / 2;
                int centerX = attacker.posX + attacker.width / 2;
                for (int k = 0; k < actorCount; k++) {
                    if (((attacker.side != 0) || (actors[k].kind < 5) || (actors[k].kind > 10))
                            && (attacker.kind < 5)) continue;
                    int targetY = actors[k].posY + actors[k].height / 2;
                    int targetX = actors[k].posX + actors[k].width / 2;
                    if ((!actors[k].dead) && (actors[k] != attacker)
                            && (Math.abs(centerY - targetY) <= 30) && (Math.abs(centerX - targetX) <= 30)
                            && isOnScreen(actors[k])) {
                        boolean hit = false;
                        switch (attacker.facing) {
                            case 5:
                            case 7:
                                // probe points over the attacker's left side
                                if ((actors[k].contains(attacker.posX, attacker.posY))
                                        || (actors[k].contains(attacker.posX + attacker.width / 4, attacker.posY))
                                        || (actors[k].contains(attacker.posX + attacker.width / 2, attacker.posY))
                                        || (actors[k].contains(attacker.posX, attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + attacker.width / 4,
                                        attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + attacker.width / 2,
                                        attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX, attacker.posY + (attacker.height << 1) / 3))
                                        || (actors[k].contains(attacker.posX + attacker.width / 4,
                                        attacker.posY + (attacker.height << 1) / 3))
                                        || (actors[k].contains(attacker.posX + attacker.width / 2,
                                        attacker.posY + (attacker.height << 1) / 3))) {
                                    int atk = attacker.attack - actors[k].defense;
                                    // When defense absorbs everything the damage
                                    // becomes 3 to 7, since >>> 1 makes the roll non-negative
                                    // before % 5.
                                    if (atk <= 0) atk = (random.nextInt() >>> 1) % 5 + 3;
                                    if (actors[k] == player) {
                                        // The player takes a fifth extra, e.g. atk 10 costs 12 hp,
                                        // and takes nothing while Controller.invincible is set.
                                        if (!Controller.invincible) actors[k].hp -= atk + atk / 5;
                                    } else actors[k].hp -= atk;
                                    hit = true;
                                }
                                break;
                            case 6:
                            case 8:
                                // probe points over the attacker's right side
                                if ((actors[k].contains(attacker.posX + attacker.width / 2, attacker.posY))
                                        || (actors[k].contains(attacker.posX + (attacker.width * 3) / 4, attacker.posY))
                                        || (actors[k].contains(attacker.posX + attacker.width, attacker.posY))
                                        || (actors[k].contains(attacker.posX + attacker.width / 2, attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + (attacker.width * 3) / 4,
                                        attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + attacker.width, attacker.posY
                                        + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + attacker.width / 2, attacker.posY + (attacker.height << 1) / 3))
                                        || (actors[k].contains(attacker.posX + (attacker.width * 3) / 4,
                                        attacker.posY + (attacker.height << 1) / 3))
                                        || (actors[k].contains(attacker.posX + attacker.width,
                                        attacker.posY + (attacker.height << 1) / 3))) {
                                    int atk = attacker.attack - actors[k].defense;
                                    if (atk <= 0) atk = (random.nextInt() >>> 1) % 5 + 3;
                                    if (actors[k] == player) {
                                        if (!Controller.invincible) actors[k].hp -= atk + atk / 5;
                                    } else actors[k].hp -= atk;
                                    hit = true;
                                }
                                break;
                        }
                        if (hit) {
                            // Death needs hp to go below zero. A hit that lands on exactly 0 takes
                            // the else branch.
                            if (actors[k].hp < 0) {
                                actors[k].hp = 0;
                                if (actors[k].side != 0) actors[k].dead = true;
                                if ((attacker == player) && ((attacker.kind == 0) || (attacker.kind == 2)))
                                    awardKill(actors[k]);
                                if (actors[k] == player) GameCanvas.showMessageDialog(0);
                                else actors[k].getClass();
                                spawnDeathEffect(actors[k]);
                                if (actors[k].kind == 10) {
                                    onBossDefeated();
                                }
                            } else {
                                actors[k].lastDamage = attacker.attack;
                                // The hit timer restarts only once it has reached 20, so repeated
                                // hits inside that window do not restart it.
                                if (actors[k].hitTimer >= 20) actors[k].hitTimer = 0;
                            }
                            // These breaks leave the actor loop, so the player damages at most one
                            // target per call. Only player kinds 0 and 2 earn experience.
                            if ((attacker != player) || ((player.kind != 0) && (player.kind != 2))) break;
                            player.exp += actors[k].attack / 5;
                            // Experience is capped at nextExp. Reaching it sets transformPending, with
                            // transformToType 3 for kind 2 and 1 otherwise.
                            if (player.exp < player.nextExp) break;
                            player.exp = player.nextExp;
                            int lionType = 1;
                            if (player.kind == 2) lionType = 3;
                            transformPending = true;
                            transformFromType = player.kind;
                            transformToType = lionType;
                            break;
                        }
                    }
                    // A non-player attacker examines only the first actor that passes the
                    // side/kind filter, whether or not it is in range.
                    if (attacker != player) break;
                }
            } else return;
    }



    public final void awardKill(Actor actor) {
        player.score += actor.defense;
        int roll = Math.abs(random.nextInt()) % 5;
        int i = 0;
        // roll is 0 to 4. Values 3 and 4 give only mana, clamped to 0 to maxMp. 0 gives gold of
        // attack / 10. 1 gives a random item. 2 gives a random equipment piece.
        if (roll >= 3) {
            i = actor.attack;
            player.mp += i;
            if (player.mp > player.maxMp) player.mp = player.maxMp;
            else if (player.mp < 0) player.mp = 0;
        }
        if (roll == 0) {
            i = actor.attack / 10;
            player.gold += i;
            player.message = new StringBuffer("得到金币 ").append(actor.attack / 10).toString();
        } else if (roll == 1) {
            i = Math.abs(random.nextInt()) % consumableDrops.length;
            // Ids are stored plus one, so 0 can mark an empty slot. The message reports a full box
            // when addItem refuses.
            if (addItem((byte) (consumableDrops[i] + 1))) player.message = new StringBuffer("得到")
                    .append(consumableInfo[consumableDrops[i]][0]).toString();
            else player.message = "箱子已满！";
        } else if (roll == 2) {
            i = Math.abs(random.nextInt()) % equipmentDrops.length;
            addEquipment((byte) (equipmentDrops[i] + 1));
            player.message = new StringBuffer("得到").append(equipmentInfo[equipmentDrops[i]][1]).toString();
        }
        boolean leveledUp = false;
        // A level-up message replaces any reward message set above.
        if (levelUp(player.level)) {
            leveledUp = true;
            player.message = new StringBuffer("升级到").append(player.level).append("级").toString();
        }
        // The combo counter resets at 20 or more only after a gold, equipment or item drop, or
        // after a level-up.
        if ((roll > 2) && (!leveledUp)) return;
        if (player.comboCount >= 20) player.comboCount = 0;
    }



    private static void addEffect(SpriteEffect effect) {
        boolean placed = false;
        // The first free slot below effectCount is reused. Otherwise the effect is appended with
        // no bound check, so effects must have room for it.
        for (int k = 0; k < effectCount; k++) {
            if (effects[k] != null) continue;
            effects[k] = effect;
            placed = true;
            break;
        }
        if (!placed) {
            effects[effectCount] = effect;
            effectCount += 1;
        }
    }



    public final void spawnDeathEffect(Actor actor) {
        addEffect(new SpriteEffect(deadImage, actor.posX, actor.posY, 0, -1, actor.side, (byte) 1));
    }



    public final void onBossDefeated() {
        preloadScript(mainPak, "/end.s");
    }



    private void showDialogue(String speaker, String text, int side) {
        int j;
        int k;
        // The speaker must match a name exactly. An unknown speaker leaves everything unchanged
        // except inputLocked, which is cleared on every call.
        for (j = -1, k = 0; k < speakerNames.length; k++) {
            if (speaker.compareTo(speakerNames[k]) != 0) continue;
            j = k;
            break;
        }
        this.inputLocked = false;
        if (j == -1) return;
        this.portraitSide = side;
        // Typing restarts from the first character before state 8 begins drawing.
        this.dialogTypingLine = (this.dialogTopLine = 0);
        this.dialogCharIndex = 0;
        this.dialogComplete = false;
        faceImage = loadImage(new StringBuffer(String.valueOf(faceImagePaths[j])).append(".png").toString());
        cursorImage = loadImage("/p.png");
        dialogLines = wrapText(text, screenWidth - 20);
        this.state = 8;
        scriptState = 4;
    }



    private static void copyBagRow(int index) {
        // The caller must keep index plus the window length within equipBag.
        for (int k = 0; k < bagView.length; k++)
            bagView[k] = equipBag[index + k];
    }



    private static void copyItemRow(int index) {
        // The caller must keep index plus the window length within itemBag.
        for (int k = 0; k < itemView.length; k++)
            itemView[k] = itemBag[index + k];
    }



    private static void copyItemShopRow(int index) {
        for (int k = 0; k < shopView.length; k++)
            if (k + index < itemShopStock.length) shopView[k] = (byte) ((itemShopStock[(k + index)] + 1));
            else shopView[k] = 0;
    }



    private static void copyEquipShopRow(int index) {
        int k = 0;
        // Above level 5 the second group list is used.
        if (player.level > 5) k = 1;
        for (int l = 0; l < shopView.length; l++)
            if (l + index < equipShopStock[k].length) shopView[l] = (byte) ((equipShopStock[k][(l + index)] + 1));
            else shopView[l] = 0;
    }


    
    /**
     * 处理确认框的结果
     */
    private void handleConfirm() {
        // Every confirm result, cancel included, drops the panel images first.
        listImages = null;
        dialogButtonImages = null;
        System.gc();
        switch (state) {
        case 18: {
            if (selectedButton == 0) {
                boolean done;
                // Cursor values 0 to 3 are the four worn slots. Higher values point into the bag.
                if (equipCursor < 4) {
                    // 卸下装备，放回背包
                    int slot = equipCursor;
                    // Unequipping needs an empty bag slot (0). If there is none, state stays 18
                    // and alert 2 is shown.
                    boolean takeoff = false;
                    for (int i = 0; i < equipBag.length; i++) {
                        if (equipBag[i] == 0) {
                            equipBag[i] = equipSlots[slot];
                            takeoff = true;
                            break;
                        }
                    }
                    if (takeoff) {
                        applyEquipStats(equipSlots[slot] - 1, -1);
                        equipSlots[slot] = 0;
                        copyBagRow(bagScroll);
                    }
                    done = takeoff;
                } else {
                    // 穿上装备，替换下来的放回背包
                    int viewIndex = bagCursor - bagScroll;
                    // Equipment ids are 1-based, and 0 marks an empty slot.
                    int slot = equipmentStats[bagView[viewIndex] - 1][0];
                    if (player.level >= equipmentStats[bagView[viewIndex] - 1][6]) {
                        if (equipSlots[slot] == 0) {
                            equipSlots[slot] = bagView[viewIndex];
                            equipBag[bagCursor] = 0;
                            applyEquipStats(equipSlots[slot] - 1, 1);
                        } else {
                            // The worn item's bonus is removed before the new one is added, and
                            // the old item takes the new one's bag slot.
                            byte previous = equipSlots[slot];
                            applyEquipStats(equipSlots[slot] - 1, -1);
                            equipSlots[slot] = bagView[viewIndex];
                            equipBag[bagCursor] = previous;
                            applyEquipStats(equipSlots[slot] - 1, 1);
                        }
                        copyBagRow(bagScroll);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                if (!done) {
                    showMessageDialog(2);
                    return;
                }
                state = 17;
                return;
            }
            state = 17;
            return;
        }
        case 19: {
            if (canUpgrade == 0) {
                state = 23;
                return;
            }
            if (selectedButton == 0) {
                // The first level of a skill costs the table's point price and counts toward
                // learnedSkillCount, capped at 8. Later levels cost one point each.
                if (skillLevels[selectedSkill] == 0) {
                    if (skillPoints >= skillStats[selectedSkill][3]) {
                        if (++skillLevels[selectedSkill] > skillStats[selectedSkill][2]) {
                            skillLevels[selectedSkill] = skillStats[selectedSkill][2];
                        }
                        skillPoints -= skillStats[selectedSkill][3];
                        learnedSkillCount++;
                        if (learnedSkillCount > 8) {
                            learnedSkillCount = 8;
                        }
                        if (skillPoints < 0) {
                            skillPoints = 0;
                        }
                        state = 23;
                        return;
                    }
                    showMessageDialog(-2);
                    return;
                }
                if (skillPoints > 0) {
                    if (++skillLevels[selectedSkill] > skillStats[selectedSkill][2]) {
                        skillLevels[selectedSkill] = skillStats[selectedSkill][2];
                    }
                    if (--skillPoints < 0) {
                        skillPoints = 0;
                    }
                    state = 23;
                    return;
                }
                showMessageDialog(-2);
                return;
            }
            state = 23;
            return;
        }
        case 21: {
            if (selectedButton == 0) {
                // 使用道具
                int item = itemView[itemCursor - itemScroll * 3] - 1;
                switch (consumableStats[item][0]) {
                case 0:
                    adjHp(consumableStats[item][1]);
                    break;
                case 1:
                    adjMp(consumableStats[item][4]);
                    break;
                default:
                    break;
                }
                itemBag[itemCursor] = 0;
                copyItemRow(itemScroll * 3);
            }
            state = 20;
            return;
        }
        case 27: {
            state = returnState;
            return;
        }
        case 28: {
            state = returnState;
            break;
        }
        default:
            break;
        }
    }



    /**
     * 加上或减去一件装备的属性
     *
     * @param type 装备编号
     * @param mod 1 为加上，-1 为减去
     */
    private static void applyEquipStats(int type, int mod) {
        // Slots 0, 2 and 3 change max HP and defense, and slot 1 changes attack. mod is +1 or -1.
        switch (equipmentStats[type][0]) {
        case 0:
        case 2:
        case 3:
            player.maxHp += mod * equipmentStats[type][1];
            player.defense += mod * equipmentStats[type][3];
            return;
        case 1:
            player.attack += mod * equipmentStats[type][2];
            break;
        default:
            break;
        }
    }



    private static void adjHp(int var) {
        player.hp += var;
        // Keeps HP within 0 and maxHp.
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
            return;
        }
        if (player.hp < 0) {
            player.hp = 0;
        }
    }



    private static void adjMp(int var) {
        player.mp += var;
        if (player.mp > player.maxMp) {
            player.mp = player.maxMp;
            return;
        }
        if (player.mp < 0) {
            player.mp = 0;
        }
    }



    /**
     * 向道具背包添加一个物品
     *
     * @param t 物品编号
     * @return 成功还是失败
     */
    public static boolean addItem(byte t) {
        for (int i = 0; i < itemBag.length; i++) {
            if (itemBag[i] == 0) {
                itemBag[i] = t;
                return true;
            }
        }
        return false;
    }



    /**
     * 向装备背包添加一件装备
     *
     * @param t 装备编号
     */
    public static void addEquipment(byte t) {
        for (int i = 0; i < equipBag.length; i++) {
            if (equipBag[i] == 0) {
                equipBag[i] = t;
                return;
            }
        }
    }



    private static int getLevelExp(int var) {
        if (var <= 10) {
            // Up to and including level 10 the base is (level + 1) * 20, so level 5 gives 120.
            return (var + 1) * 20;
        }
        if (var < 20) {
            // Levels 11 to 99 add a share of the current threshold that shrinks toward each
            // multiple of ten. At level 15 with nextExp 300: 300 + 300*5/40 = 337 by integer
            // division. Level 100 and above keep nextExp.
            return player.nextExp + player.nextExp * (20 - var) / 40;
        }
        if (var < 30) {
            return player.nextExp + player.nextExp * (30 - var) / 50;
        }
        if (var < 40) {
            return player.nextExp + player.nextExp * (40 - var) / 60;
        }
        if (var < 50) {
            return player.nextExp + player.nextExp * (50 - var) / 70;
        }
        if (var < 60) {
            return player.nextExp + player.nextExp * (60 - var) / 80;
        }
        if (var < 70) {
            return player.nextExp + player.nextExp * (70 - var) / 90;
        }
        if (var < 80) {
            return player.nextExp + player.nextExp * (80 - var) / 100;
        }
        if (var < 90) {
            return player.nextExp + player.nextExp * (90 - var) / 110;
        }
        if (var < 100) {
            return player.nextExp + player.nextExp * (100 - var) / 120;
        }
        return player.nextExp;
    }



    /**
     * The paid instant level-up: the player's experience is filled to the threshold, so that
     * levelUp raises one level by its own rules.
     */
    void instantLevelUp(Actor actor) {
        actor.exp = actor.nextExp;
        levelUp(actor.level);
    }



    /**
     * 升级，计算升级后的属性
     *
     * @param xp 不超过 100 时提升基础属性
     * @return 成功还是失败
     */
    private boolean levelUp(int xp) {
        if (player.exp < player.nextExp) {
            return false;
        }
        // The next threshold is the level's base plus a third of it, computed before the level
        // rises. At level 5, base 120 gives 120 + 40 = 160.
        player.nextExp = getLevelExp(player.level) + getLevelExp(player.level) / 3;
        player.level++;
        skillPoints += 2;
        // 纪录原装备并减去装备属性
        byte[] worn = new byte[4];
        for (int i = 0; i < 4; i++) {
            worn[i] = equipSlots[i];
            if (equipSlots[i] > 0) {
                applyEquipStats(equipSlots[i] - 1, -1);
            }
        }
        // Above 100 the level and skill points still rise, but base stats and HP do not change.
        if (xp <= 100) {
            // 升级基本属性
            player.maxHp += 2;
            player.attack++;
            player.defense++;
            if (player.maxHp > 200) {
                player.maxHp = 200;
            }
            if (player.attack > 150) {
                player.attack = 150;
            }
            if (player.defense > 100) {
                player.defense = 100;
            }
            player.hp = player.maxHp;
        }
        // 恢复装备属性
        for (int i = 0; i < 4; i++) {
            if (worn[i] > 0) {
                applyEquipStats(worn[i] - 1, 1);
            }
        }
        return true;
    }



    private void drawEffects() {
        if (effectActive) {
            // The effect ends once effectStep passes the last path index. Damage is dealt only
            // then, from index 1 on, for 200 per unit, floored at 0.
            if (effectStep >= pathX[effectIndex].length) {
                effectActive = false;
                effectFrames = null;
                System.gc();
                // 播放动画后伤害范围内的敌人
                for (int idx = 1; idx < actorCount; idx++) {
                    if (!actors[idx].dead && isOnScreen(actors[idx])) {
                        actors[idx].hp -= 200;
                        if (actors[idx].hp < 0) {
                            actors[idx].hp = 0;
                        }
                    }
                }
                return;
            }
            // 在屏幕随机位置绘制闪烁的特效帧
            for (int n = 0; n < 20; n++) {
                // The unsigned shift makes the value non-negative before the modulo, so positions
                // stay on screen.
                int ex = (random.nextInt() >>> 1) % screenWidth;
                int ey = (random.nextInt() >>> 1) % screenHeight;

                // effectFrames[1] holds two frames side by side. The clip shows half its width, and the
                // x shift on odd ticks brings the second frame into that window.
                graphics.setClip(ex, ey, effectFrames[1].getWidth() / 2,
                        effectFrames[1].getHeight());
                graphics.drawImage(effectFrames[1], ex - effectTick % 2
                        * effectFrames[1].getWidth() / 2, ey, 20);
            }
            effectTick++;
            for (int i = pathX[effectIndex].length - 1; i >= pathX[effectIndex].length
                    - 1 - effectStep; i--) {
                int s;
                if (i == pathX[effectIndex].length - 1 - effectStep) {
                    s = 0;
                } else {
                    s = 1;
                }
                graphics.setClip(effectBaseX + cameraX + pathX[effectIndex][i],
                        effectBaseY + cameraY + pathY[effectIndex][i],
                        effectFrames[s].getWidth(), effectFrames[s].getHeight());
                graphics.drawImage(effectFrames[s], effectBaseX + cameraX
                        + pathX[effectIndex][i], effectBaseY + cameraY
                        + pathY[effectIndex][i], 20);
            }
            // The trail grows one point every other frame.
            if (frameTick % 2 == 0) {
                effectStep++;
            }
            return;
        }
    }



    private void drawRecovery() {
        if (healActive) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (healPhase == 0) {
                // At the initial letterboxStep of 5 this phase lasts eight frames.
                letterboxHeight += letterboxStep;
                if (letterboxHeight >= 40) {
                    healPhase = 1;
                    return;
                }
            } else {
                graphics.setColor(0xffffff);
                if (healPhase == 1) {
                    // 以主角为中心扩散的圆
                    if (ringDiameter >= screenHeight / 2) {
                        healPhase = 2;
                        return;
                    }
                    ringDiameter += ringGrowth;
                    graphics.drawArc(player.posX + cameraX
                            + player.width / 2 - ringDiameter / 2,
                            player.posY + cameraY + player.height / 2
                            - ringDiameter / 2, ringDiameter,
                            ringDiameter, 0, 360);
                    return;
                }
                // Counts 3 to 20, one step per frame, and fills the flash on even values. Each
                // frame also adds eight sprite effects.
                if (healPhase >= 2 && healPhase < 20) {
                    healPhase++;
                    if (healPhase % 2 == 0) {
                        graphics.fillArc(player.posX + cameraX - 10, player.posY + cameraY
                                - 10,
                        tileWidth + 20,
                        tileHeight + 20, 0,
                        360);
                    }
                    for (int i = 0; i < 4; i++) {
                        // random.nextInt() % n can be negative, so sparks spread to both sides of
                        // the hero's centre.
                        addEffect(new SpriteEffect(healSparkImages[0], player.posX
                        + player.width / 2
                                + random.nextInt()
                                % (player.width / 2 + 5), player.posY
                        + player.height / 2
                                + random.nextInt()
                                % (player.height / 2 + 5), 0, -2,
                        player.layer,
                        (byte) 1));
                        addEffect(new SpriteEffect(healSparkImages[1], player.posX
                        + player.width / 2
                                + random.nextInt()
                                % (player.width / 2 + 5), player.posY
                        + player.height / 2
                                + random.nextInt()
                                % (player.height / 2 + 5), 0, -2,
                        player.layer,
                        (byte) 1));
                    }
                    return;
                }
                if (healPhase >= 20) {
                    healActive = false;
                    healSparkImages = null;
                    System.gc();
                    inputLocked = false;
                    // 治疗动画结束，回复生命并消耗法力
                    transformPlayer(playerType, previousType);
                    adjHp(40);
                    adjMp(-30);
                    showNotice(new StringBuffer("得到医生迪亚的医术恢复，")
                            .append(player.name).append("增加血:").append(40).append("，")
                            .append("当前血:").append(player.hp).append("/")
                            .append(player.maxHp).toString());
                }
            }
        }
    }
}
