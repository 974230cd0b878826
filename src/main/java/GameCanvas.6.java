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
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  public static String[] menuLabels;

  public static String[] actorNames;

  static byte state;

  static byte phase;

  private boolean docOpened;

  static final Font smallFont;

  static final int scoreX;

  /** 主资源包 */
  static ResourcePack mainPak;

  static ResourcePack coPak;

  /** 屏幕宽度 */
  public static int screenWidth;

  /** 屏幕高度 */
  public static int screenHeight;

  /** 随机数生成器 */
  static Random random;

  /** 对话框边框图像 diaRect0 ~ diaRect7 */
  private static Image[] animFrames;

  /** 背景图像 */
  static Image bgImage;

  /** 死亡图像 */
  private static Image deadImage;

  /** 攻击图像 */
  static Image attackImage;

  /** HP 血条图像 */
  private static Image[] hpImages;

  private static Image itemImage;

  /** 读取画面图像 */
  private static Image loadingImage;

  private static Image[] bossFrames;

  private static Image[] effectImages;

  /** 数字图像 */
  private static Image numberImage;

  /** HUD 图标 */
  private static Image[] hudImages;

  private static int barProgress;

  /** 地图上各区域所在的地图索引 */
  private byte[][] groundTiles;

  /** 地图上各区域的对应类型 */
  private byte[][] grid;

  /** 动作数据 */
  public static byte[] sprData;

  /** 地图只用到图片 */
  private Image tileSheet;

  /** 主角 */
  static Actor player;

  /** 地图上角色数量 (含主角) */
  private static int monsterCount;

  /** 摆放在地图上的效果图数量 */
  private static int effectCount;

  /** 地图上所有角色, [0] 为主角 */
  private static Actor[] monsters;

  /** 摆放在地图上的效果图 */
  private static SpriteEffect[] effects;

  /** 地图偏移量X */
  private int cameraX;

  /** 地图偏移量Y */
  private int cameraY;

  /** 地图宽度(格子数) */
  private int mapCols;

  /** 地图高度(格子数) */
  private int mapRows;

  /** 每个格子的宽度 */
  private int tileWidth;

  /** 每个格子的高度 */
  private int tileHeight;

  /** 需要画的格子数量 宽 */
  private int viewCols;

  /** 需要画的格子数量 高 */
  private int viewRows;

  /** 缓存图片的数量 */
  private static byte cacheCount;

  private static byte cacheSize;

  /** 已缓存资源的地址数组 */
  private static String[] cacheKeys;

  /** 已缓存的图像 */
  private static Image[] cacheImages;

  /** 读取地图数据时的字节位置 */
  private int readOffset;

  private int actorIdCounter;

  private static String[] fileNames;

  private int enemyHp;

  private int enemyAtk;

  private boolean actionHeld;

  private int lastKey;

  /** 上一次的按键按下时间 */
  private long keyTime;

  /** 双缓冲 离屏 */
  private Image iconBuffer;

  /** 双缓冲 离屏 */
  private static Graphics backBuffer;

  /** 缓冲画布 */
  public static Graphics graphics;

  /** 双缓冲的宽 */
  private int bufWidth;

  /** 双缓冲的高 */
  private int bufHeight;

  private boolean isAttacking;

  /** 存档专用 封装在字节数组中 保存状态 */
  private static byte[] indexBuffer;

  private static byte[] rowBuffer;

  /** 存档专用 封装在字节数组中 保存状态 */
  private static byte[] rowSource;

  private static byte[] colBuffer;

  /** 存档专用 封装在字节数组中 保存状态 */
  private static byte[] colSource;

  private static byte[] slotBuffer;

  /** 首次开始游戏时初始化存档数组, 之后设为 false */
  private boolean firstRun = true;

  /** 地图图块总数 */
  private int tileCount;

  /** 新游戏时执行 runScript() 的次数 */
  private static int dropRate;

  private static Command[] commands;

  private static int commandCount;

  private String[] mapNames;

  private int[] mapIds;

  /** 关数 */
  private static int currentStage;

  /** 角色职业 */
  private static int currentType;

  private boolean dialogOpen = false;

  private int scrollLimitY;

  /** 当前选中的技能索引 */
  private int comboStep;

  private int comboWindow;

  private static int difficulty;

  private int nameWidth;

  private int energy;

  int comboCount;

  /** 各招式的等级（对应 skillInfos 名字）。 */
  int[] skillLevels = new int[8];

  private int fadeTimer = 0;

  private int pageX;

  private int energy2;

  /** 当前关卡资源包文件名 */
  private String guildName = "";

  /** 当前关卡脚本文件名 */
  private String mapName = "";

  private boolean finished;

  private String lastError;

  /** 正在读取 /20.map 时为 true */
  private boolean isBossMap;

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
        int countv = dis.readInt();
        for (int i = 0; i < countv; i++) {
          String kv = dis.readUTF();
          int vv = dis.readInt();
          addScriptVar(kv, vv);
        }
        guildName = dis.readUTF();
        mapName = dis.readUTF();
        fadeTimer = dis.readInt();
        energy = dis.readInt();
        comboCount = dis.readInt();
        currentStage = dis.readInt();
        currentType = dis.readInt();
        barProgress = dis.readInt();
        pageX = dis.readInt();
        energy2 = dis.readInt();

        // currentType has just been read, so a player created here already has the saved type.
        if (player == null) {
          player = new Actor(currentType, 0);
          player.team = 1;
          System.out.println("null current_type=" + currentType);

        }

        System.out.println("current_type=" + currentType);

        player.level = dis.readInt();
        player.attack = dis.readInt();
        player.defense = dis.readInt();
        player.agility = dis.readInt();
        player.hp = dis.readInt();
        player.maxHp = dis.readInt();
        player.mp = dis.readInt();
        player.maxMp = dis.readInt();
        player.exp = dis.readInt();
        player.maxExp = dis.readInt();
        // The stored count is 8 from saveRoleRecord, which matches the skillLevels length.
        int skillCount = dis.readInt();
        for (int i = 0; i < skillCount; i++) {
          skillLevels[i] = dis.readInt();
        }

        // These arrays are allocated in startGame's firstRun block with lengths 4, 36 and 36. They
        // must exist before this runs, and a stored length may not exceed them.
        int iBC = dis.readInt();

        for (int i = 0; i < iBC; i++) {
          indexBuffer[i] = dis.readByte();
        }
        int ibt = dis.readInt();
        for (int i = 0; i < ibt; i++) {
          rowSource[i] = dis.readByte();
        }

        int isl = dis.readInt();
        for (int i = 0; i < isl; i++) {
          colSource[i] = dis.readByte();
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
      dos.writeInt(commandCount);
      for (int i = 0; i < commandCount; i++) {
        dos.writeUTF(commands[i].name);
        dos.writeInt(commands[i].value);
      }

      dos.writeUTF(guildName);
      dos.writeUTF(mapName);
      dos.writeInt(fadeTimer);
      dos.writeInt(energy);
      dos.writeInt(comboCount);
      dos.writeInt(currentStage);
      dos.writeInt(currentType);
      dos.writeInt(barProgress);
      // Stored as tile coordinates, not pixels. loadRoleRecord reads these two values into pageX
      // and energy2. Example: x = 100 with 16-pixel tiles stores 6.
      dos.writeInt(player.x / tileWidth);
      dos.writeInt(player.y / tileHeight);
      dos.writeInt(player.level);
      dos.writeInt(player.attack);
      dos.writeInt(player.defense);
      dos.writeInt(player.agility);
      dos.writeInt(player.hp);
      dos.writeInt(player.maxHp);
      dos.writeInt(player.mp);
      dos.writeInt(player.maxMp);
      dos.writeInt(player.exp);
      dos.writeInt(player.maxExp);
      dos.writeInt(8);
      for (int i = 0; i < 8; i++) {
        dos.writeInt(skillLevels[i]);
      }

      dos.writeInt(indexBuffer.length);
      for (int i = 0; i < indexBuffer.length; i++) {
        dos.writeByte(indexBuffer[i]);
      }
      dos.writeInt(rowSource.length);
      for (int i = 0; i < rowSource.length; i++) {
        dos.writeByte(rowSource[i]);
      }

      dos.writeInt(colSource.length);
      for (int i = 0; i < colSource.length; i++) {
        dos.writeByte(colSource[i]);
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
    enemyAtk = 10;
    currentStage = 0;
    currentType = 0;
    barProgress = 0;
    difficulty = 2;
    comboWindow = -(smallFont
        .stringWidth(skillInfos[comboStep][0]) + 10);

        try {
            attackImage = Image.createImage("/attack.png");
            bgImage = Image.createImage("/bgj.png");
            deadImage = Image.createImage("/dead.png");
            animFrames = new Image[8];
            for (int di = 0; di < 8; di++) {
                animFrames[di] = Image.createImage("/diaRect" + di + ".png");
            }

        }catch(Exception ex){

        }
    fileNames = null;

    mainPak = new ResourcePack("/m.pak");

    hpImages = new Image[2];
    hpImages[0] = loadImage("/hp0.png");
    hpImages[1] = loadImage("/hp1.png");
        itemImage = loadImage("/map.png");
        hudImages = new Image[5];
        hudImages[0] = loadImage("/icon.png");
        hudImages[1] = loadImage("/icon1.png");
        hudImages[2] = loadImage("/babyBack.png");
        hudImages[3] = loadImage("/babyHp.png");
        hudImages[4] = loadImage("/babyTime.png");
        bossFrames = new Image[2];
        bossFrames[0] = loadImage("/skill0.png");
        bossFrames[1] = loadImage("/skill1.png");

        sprData = mainPak.readBytes("/spr.spr");
    // The first two bytes are a big-endian entry count. Example: 0x01, 0x2C gives 300.
    menuLabels = new String[sprData[0] << 8 | sprData[1] & 0xFF];
    actorNames = new String[menuLabels.length];
    String ainfo = null;
    if (mainPak != null) {
      ainfo = mainPak.readText("/spr.sps");
      System.out.println("ainfo 1 " + ainfo);
    }

    if (ainfo == null) {
      // This uses the coPak that was open before this call. A new one is opened further down.
      ainfo = coPak.readText("/spr.sps");
      System.out.println("ainfo 2 " + ainfo);
    }

    // 以 '|' 分隔, 交替存放 menuLabels 和 actorNames
    int fieldIndex = 0;
    int start = 0;
    // Field k goes to index k / 2, even fields to menuLabels and odd ones to actorNames. Text
    // after the last '|' is ignored.
    for (int pos = 0; pos < ainfo.length(); pos++) {
      if (ainfo.charAt(pos) == '|') {
        if ((fieldIndex % 2) == 0) {
          menuLabels[fieldIndex / 2] = new String(ainfo.substring(start, pos));
        } else {
          actorNames[fieldIndex / 2] = new String(ainfo.substring(start, pos));
        }
        fieldIndex++;
        start = pos + 1;
      }
    }

    mainPak.close();
    coPak = new ResourcePack("/co.pak");

    cameraY = 0;
    cameraX = 0;
    enemyHp = 0;
    // Allocating here, before the restore branch, is what lets loadRoleRecord fill the save
    // arrays.
    if (firstRun) {
      for (int i = 0; i < skillLevels.length; i++) {
        skillLevels[i] = 0;
      }
      comboCount = 0;
      energy = 0;
      indexBuffer = new byte[4];
      rowSource = new byte[36];
      colSource = new byte[36];

      rowBuffer = new byte[3];
      colBuffer = new byte[9];
      slotBuffer = new byte[6];
      firstRun = false;
    }

    // 新游戏执行初始脚本, 否则读取存档并加载存档中的关卡和脚本
    if (!restore) {
      clearScriptVars();
      loadScript(coPak, "/var.s");
      for (int i = 0; i < dropRate; i++) {
        runScript();
      }
      loadScript(coPak, "/start.s");
    } else {
      loadRoleRecord();
      loadLevel(guildName);
      loadScript(mainPak, mapName);

    }

    docOpened = false;
  }

  private static void clearImageCache() {
    // Monster slots are cleared here along with the cache, because their images come from it.
    for (int n = 0; n < monsterCount; n++) {
      monsters[n] = null;
    }
    monsterCount = 0;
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
        resource.preload(path);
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
   * 读取关卡
   */
  private void loadLevel(String filename) {
    lastError = filename;
    guildName = filename;
    // Both caches are emptied before the new pack opens, so nothing from the previous level stays
    // referenced.
    clearImageCache();
    clearMapCache();
    if (loadingImage == null) {
      loadingImage = loadImage("/load.png");
    }

    if (numberImage == null) {
      numberImage = loadImage("/number.png");
    }
    mainPak = new ResourcePack(filename);
    // enemyHp is reset on each level load, as in startGame and loadMap.
    state = 9;
    enemyHp = 0;

  }

  /**
   * 读取mapfile地址指向的*.map文件 再读mapInfofile指向的*.png资源
   */
  private boolean loadMap(String mapfile, String mapInfofile) {

    cameraY = 0;// / Y座标设置
    cameraX = 0;
    finished = false;
    isAttacking = true;
    dialogOpen = false;
    comboStep = 0;
    scrollLimitY = 0;
    nameWidth = smallFont
        .stringWidth(new StringBuffer(String.valueOf(skillInfos[comboStep][0]))
            .append(skillLevels[comboStep]).append("级").toString()) + 10;

    // Only the first monsterCount and effectCount slots are cleared before the counts drop to 0.
    for (int i = 0; i < monsterCount; i++) {
      monsters[i] = null;
    }
    for (int i = 0; i < effectCount; i++) {
      effects[i] = null;
    }
    monsterCount = 0;
    effectCount = 0;
    effectImages = null;
    grid = null;
    groundTiles = null;
    clearImageCache();
    clearMapCache();
    System.gc();

    actorIdCounter = 0;

    if (player == null) {
      player = new Actor(currentType, 0);
      player.team = 1;
    }
    player.reset();
    // The player is always slot 0 of monsters after a map load.
    monsters[monsterCount++] = player;

    readOffset = 0;// 地图刚载入 从地址进行读取

               tileSheet = loadImage(mapInfofile);// 载入地图格子图片
      System.gc();
      byte[] md = mainPak.readBytes(mapfile);
        if(mapfile.compareTo("/20.map")==0){
            isBossMap=true;
        }


      // Header bytes are signed, so each size must be 1 to 127.
      mapCols = md[readOffset++];// 地图中格子的列数
      mapRows = md[readOffset++];// 地图中格子的行数
      tileWidth = md[readOffset++];// 地图中每个格子的宽度
      tileHeight = md[readOffset++];// 地图中每个格子的高度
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
                    groundTiles[x][y] = md[readOffset++];
                    grid[x][y] = md[readOffset++];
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
                  groundTiles[x][y] = md[readOffset++];
                  grid[x][y] = md[readOffset++];
                }
      		}
           }
    byte mapinfoLen = md[readOffset++];
    mapNames = new String[mapinfoLen];
    mapIds = new int[mapinfoLen];
    for (int t = 0; t < mapinfoLen; t++) {
      // Each entry is a 2-byte big-endian ID, a length byte, then that many bytes of name in the
      // default charset.
      int ID = (md[readOffset++] << 8) | ((int) md[readOffset++] & 0xFF);
      byte infolen = md[readOffset++];
      mapIds[t] = ID;
      mapNames[t] = new String(md, readOffset, infolen);
      readOffset += infolen;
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
    iconBuffer = Image
        .createImage(viewCols * tileWidth, viewRows * tileHeight);// 创建离屏图像
                                                                    // 地图格子行列数
                                                                    // * 地图格子尺寸
    bufWidth = iconBuffer.getWidth();
    bufHeight = iconBuffer.getHeight();
    backBuffer = iconBuffer.getGraphics();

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
      case 53:
        mapped = -5;
        break;
      case -4:
      case 54:
        mapped = -4;
        break;
      case -3:
      case 52:
        mapped = -3;
        break;
      case -2:
      case 56:
        mapped = -2;
        break;
      case -1:
      case 50:
        mapped = -1;
        break;
      default:
        mapped = -1;
        break;
    }
    return mapped;

  }

  private void transformPlayer(int stage, int newType) {
    // Only acts when player.action is 0. Otherwise stage and type stay unchanged.
    if (player.action != 0) {
      return;
    }
    currentStage = stage;
    currentType = newType;

    int savedX = player.x;
    int savedY = player.y;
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
    int savedMaxExp = player.maxExp;
    byte savedDirection = player.direction;

    // The old sprite and its "f" variant are dropped from the cache before the actor is replaced,
    // so the new type's images are loaded fresh.
    evictCachedImage(player.spriteName + ".png");
    player = null;
    monsters[0] = null;
    System.gc();

    player = new Actor(currentType, 0);
    player.x = savedX;
    player.y = savedY;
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
    player.maxExp = savedMaxExp;

    // Slot 0 must be the new player, matching the layout loadMap sets up.
    monsters[0] = player;

    barProgress = 400;
  }

  /**
   * 按下按键
   */
  public final void keyPressed(int keyCode) {
    // Presses are ignored while docOpened is set.
    if (docOpened)
      return;
    actionHeld = true;
    lastKey = keyCode;
    keyTime = System.currentTimeMillis();
  }

}
