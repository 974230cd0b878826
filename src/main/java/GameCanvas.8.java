import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    
    private static String[] hintTexts = { "按动", "键跳过动画" };
    private static String[] battleMessages = { "变身成为雄狮! ", "变回到 ", "攻击: ", " 防御: " };
    private static String[] mainMenuItems = {
        "新游戏", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"
    };
    
    private boolean optionScreenOpen;
    
    private static Image[] menuImages;
    
    private static String noRecordText = "没有记录";
    
    private static String[] shopNames = { "物品店铺", "装备店铺" };
    
    private static String[] buyOptions = { "买进", "取消" };
    
    private static String[] onOffLabels = { "关", "开" };
    
    private static String[] noSkillPointMessages = { "没有足够的技能点", "不可以升级！" };
    
    private static String[] actionErrorMessages = { "不能使用此法术！", "内力不够！" };
    
    private static String[] heroMsgs = {
        "雄狮是不能得到", "迪亚的帮助的！" };
    
    public static String[] menuLabels;
    
    public static String[] actorNames;
    
    static final int[][] frameTable;
    
    static byte state;
    static byte phase;
    
    static final Font smallFont;
    
    static final Font largeFont;
    
    private static Font titleFont;
    
    static final int lineHeight;
    static final int panelPadding;
    
    static ResourcePack mainPak;
    
    static ResourcePack coPak;
    
    public static int screenWidth;
    public static int screenHeight;
    
    static Random random;
    
    private static Image backdropImage;
    
    private static Image[] animFrames;
    private static Image cursorImage;
    private static String[] dialogLines;
    
    private int cursorX;
    private int cursorY;
    private int dialogCharIndex;
    private int portraitSide;
    private boolean dialogComplete;
    private static Image backImage;
    private static Image[] digitImages;
    private static Image[] buttonImages;
    private static Image itemImage;
    private static Image loadingBarImage;
    private static Image[] listImages;
    private static Image numberImage;
    private static Image[] hudImages;
    private static byte gameState;
    private static int barProgress;
    public static byte[] saveData;
    public static byte saveVersion;
    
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
    
    static int animTick2;
    
    int cursor = 0;
    
    public static int playerX;
    public static int playerY;
    
    private static String[] fileNames;
    
    static int panelWidth;
    private static int panelHeight;
    
    static int messageWidth;
    static int messageHeight;
    
    private int enemyHp;
    private int enemyAtk;
    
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
    
    private MenuCursor menuBar;
    private MenuCursor bagMenu;
    private MenuCursor menuPanelC;
    private MenuCursor buttonA;
    private MenuCursor armMenu;
    private MenuCursor buttonC;
    
    private static byte[] equipSlots;
    private static byte[] inventoryFlags;
    private static byte[] actionFlags;
    
    private static int dialogIndex;
    
    private boolean hasRecord = false;
    
    private int introScrollY;
    private int menuTop;
    private int menuSlide;
    private static int animTicks;
    private static int currentStage;
    private static int currentType;
    private boolean effectActive = false;
    private boolean dialogOpen = false;
    private int armorIndex;
    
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
    
    private boolean errorVisible;
    
    private int castProgress;
    
    private boolean isStunned;
    
    private int menuErrorTimer;
    
    private boolean energyWarnVisible;
    
    private int energyWarnTimer;
    
    private boolean equipErrorVisible;
    
    private int burnTimer;
    
    private byte errorIndex = 0;
    
    int[] skillLevels = new int[8];
    
    private String[] dialogLines2;
    
    public int selectedIndex = -1;
    
    private String loadingText = "";
    
    private int fadeState = 0;
    
    private boolean fadeActive;
    
    private int fadeHeight;
    private int fadeStep;
    
    private boolean busy;
    
    private int animPhase;
    
    private boolean finished;
    
    private int eventIndex;
    
    private int eventCount;
    
    private static Image backgroundImage;
    
    private boolean isQuitting;
    
    static boolean paused;
       
    
    protected final void paint(Graphics graphics) {
        if(graphics == null){
        	return;
        }
        
        // This sets the static graphics field that the drawing helpers use.
        this.graphics = graphics;      
        graphics.setFont(smallFont);
        switch (state) {
        case 1:
            if (backImage != null) {
                this.graphics.setColor(0xffffff);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.graphics.drawImage(backImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;
        case 2:
            this.graphics.setColor(0x000000);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.graphics.drawImage(digitImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            // The intro strip scrolls by menuSlide each frame, so menuSlide must be negative for
            // it to ever leave the screen. animTick2 is held at 0 while scrolling, so the next
            // phase counts from 0.
            if (introScrollY > -screenHeight) {
                int height = digitImages[4].getHeight();
                for (int row = 0; row < screenHeight / height; row++) {
                    this.graphics.drawImage(digitImages[4], 0, introScrollY + height * row, Graphics.LEFT | Graphics.TOP);
                }
                this.graphics.drawImage(digitImages[5], 0, introScrollY + height * (screenHeight / height), Graphics.LEFT | 
                        Graphics.TOP);
                this.introScrollY += menuSlide;
                animTick2 = 0;
            } else {
                this.graphics.drawImage(digitImages[2], (screenWidth - digitImages[2].getWidth()) / 2, 
                        (screenHeight - digitImages[2].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                // The overlay flashes on ticks 0, 2 and 4, and the menu bar starts after tick 4.
                if (animTick2 <= 4 && animTick2 % 2 == 0) {
                    this.graphics.drawImage(digitImages[3], (screenWidth - digitImages[3].getWidth()) / 2, 
                            (screenHeight - digitImages[3].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else if (animTick2 > 4) {
                    int width = digitImages[9].getWidth();
                    this.graphics.setClip(0, menuTop + 17, screenWidth, screenHeight + 17);
                    this.graphics.drawImage(digitImages[1], (screenWidth - digitImages[1].getWidth()) / 2, 
                            (screenHeight - digitImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    if (menuTop > -digitImages[9].getHeight()) {
                        // The bar is tiled across the full width until menuTop rises above a point
                        // 132 px below the centered logo. After that only the middle piece is
                        // drawn.
                        if (menuTop < (screenHeight - digitImages[2].getHeight()) / 2 + 132) {
                            for (int col = 0; col < screenWidth / width; col++) {
                                this.graphics.setClip(width * col, menuTop, width, digitImages[9].getHeight());
                                this.graphics.drawImage(digitImages[9 + animTick2 % 2], width * col, menuTop, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            this.graphics.setClip((screenWidth - width) / 2, menuTop, width, digitImages[9].getHeight());
                            this.graphics.drawImage(digitImages[9 + animTick2 % 2], (screenWidth - width) / 2, menuTop, Graphics.LEFT | Graphics.TOP);
                        }
                        this.menuTop += menuSlide;
                    }
                }
            }
            // menuTop is clamped so the bar rests fully above the screen.
            if (menuTop <= -digitImages[9].getHeight()) {
                menuTop = -digitImages[9].getHeight();
                if (optionScreenOpen) {
                    // The first frame of the option screen only loads its images and draws nothing
                    // else. The break below then leaves the state switch.
                    if (menuImages == null) {
                        menuImages = new Image[2];
                        menuImages[0] = loadImage("/bk2.png");
                        menuImages[1] = loadImage("/option.png");
                    } else {
                        this.graphics.drawImage(menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setColor(0xFFFF00);
                        this.graphics.drawString("\u97f3\u4e50\u5f00\u5173", 120 - smallFont.stringWidth("\u97f3\u4e50\u5f00\u5173") / 2, 110, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(80, 160, 21, 21);
                        // The option sprite uses 21 px cells, and gameState 0 or 1 shifts it by
                        // one cell to show the current setting.
                        this.graphics.drawImage(menuImages[1], 80 - 21 + gameState * 21, 160, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(139, 160, 21, 21);
                        this.graphics.drawImage(menuImages[1], 139 - gameState * 21, 160 - 21, Graphics.LEFT | Graphics.TOP);
                        break;
                    }
                } else {
                    this.graphics.drawImage(digitImages[1], (screenWidth - digitImages[1].getWidth()) / 2, 
                            (screenHeight - digitImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    this.graphics.drawImage(digitImages[6 + animTick2 % 3], (screenWidth - digitImages[6 + animTick2 % 3].getWidth()) / 2, 
                            screenHeight - 60, Graphics.LEFT | Graphics.TOP);
                    // The second entry shows noRecordText when there is no saved record.
                    final String label = cursor == 1 && !hasRecord ? noRecordText : mainMenuItems[cursor];
                    final int stringWidth = smallFont.stringWidth(label);
                    // The left arrow is 24 px wide with a 5 px gap, and the right arrow sits 5 px
                    // after the text. Both jitter by 1 px in opposite phase.
                    final int btnX = (screenWidth - stringWidth) / 2 - 24 - 5;
                    final int btnY = screenHeight - 52;
                    this.graphics.drawImage(buttonImages[0], btnX + animTick2 % 2, btnY, Graphics.LEFT | Graphics.TOP);
                    this.graphics.drawImage(buttonImages[1], btnX + 24 + 5 + stringWidth + 5 + (animTick2 + 1) % 2, btnY, Graphics.LEFT | Graphics.TOP);
                    
                    this.drawOutlinedText(label, btnX + 24 + 5, btnY, 0xff0000, 0xffff00);
                }
            }
            break;
        case 3:
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawPanel(fileNames, 0, 0, screenWidth, screenHeight);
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
            if (state == 6 || state == 11 || state == 12 || state == 8 || (state == 15) || (state == 16 && menuPanelC.direction != 0) || (state == 17 && buttonA.direction != 0) || (state == 20 && armMenu.direction != 0) || (state == 23 && bagMenu.direction != 0) || (state == 24 && buttonC.direction != 0) || state == 34 || state == 25 || state == 26 || state == 13 || state == 33 || state == 31 || state == 32) {
                // While quitting, a static backdrop replaces the map. It is loaded on first use
                // and skipped if loading returned null.
                if (isQuitting) {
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
                if (!isQuitting) {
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
                    if (isAttacking) {
                        this.isAttacking = false;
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
                            this.graphics.drawImage(iconBuffer, -tileOffX, -tileOffY, 
                                    Graphics.LEFT | Graphics.TOP);
                        } else {
                            this.graphics.setClip(0, 0, screenWidth, bufHeight - tileOffY);
                            this.graphics.drawImage(iconBuffer, -tileOffX, -tileOffY, 
                                    Graphics.LEFT | Graphics.TOP);
                            this.graphics.setClip(0, bufHeight - tileOffY, screenWidth, tileRemY);
                            this.graphics.drawImage(iconBuffer, -tileOffX, bufHeight - tileOffY, 
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (tileRemY > tileOffY) {
                        this.graphics.setClip(0, 0, bufWidth - tileOffX, screenHeight);
                        this.graphics.drawImage(iconBuffer, -tileOffX, -tileOffY, 
                                Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(bufWidth - tileOffX, 0, tileRemX, screenHeight);
                        this.graphics.drawImage(iconBuffer, bufWidth - tileOffX, -tileOffY, 
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        this.graphics.setClip(0, 0, bufWidth - tileOffX, bufHeight - tileOffY);
                        this.graphics.drawImage(iconBuffer, -tileOffX, -tileOffY, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(bufWidth - tileOffX, 0, tileRemX, bufHeight - tileOffY);
                        this.graphics.drawImage(iconBuffer, bufWidth - tileOffX, -tileOffY, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(0, bufHeight - tileOffY, bufWidth - tileOffX, tileRemY);
                        this.graphics.drawImage(iconBuffer, -tileOffX, bufHeight - tileOffY, Graphics.LEFT | Graphics.TOP);
                        this.graphics.setClip(bufWidth - tileOffX, bufHeight - tileOffY, tileRemX, tileRemY);
                        this.graphics.drawImage(iconBuffer, bufWidth - tileOffX, bufHeight - tileOffY, 
                                Graphics.LEFT | Graphics.TOP);
                    }            
                    this.graphics.setClip(0, 0, screenWidth, screenHeight);
                    // The screen flashes white, then black, and every third tick shows the map
                    // unchanged.
                    if (effectActive || dialogOpen) {
                        if (animTick2 % 3 == 0) {
                            this.graphics.setColor(0xffffff);
                        } else if (animTick2 % 3 == 1) {
                            this.graphics.setColor(0);
                        }
                        if (animTick2 % 3 != 2){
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
                    // The HUD is drawn only for player.status 0 to 3. The first portrait is used
                    // for status 0 and 1, the second for 2 and 3.
                    if (player.status <= 3) {
                        this.graphics.drawImage(hudImages[player.status <= 1 ? 0 : 1], 0, 8, Graphics.LEFT | Graphics.TOP);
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
                        // barProgress is measured out of 400. Example: 200 fills half of the bar
                        // width.
                        this.graphics.setClip(hudImages[0].getWidth() - 4, 8 + 
                                hudImages[0].getHeight() - 4, hudImages[4].getWidth() * barProgress / 400, 
                                hudImages[4].getHeight());
                        this.graphics.drawImage(hudImages[4], hudImages[0].getWidth() - 4, 8 +
                                hudImages[0].getHeight() - 4, Graphics.LEFT | Graphics.TOP);
                    }
                    drawProgressBar();                
                    this.graphics.setClip(screenWidth - itemImage.getWidth(), 4, 
                            itemImage.getWidth(), itemImage.getHeight());
                    this.graphics.drawImage(itemImage, screenWidth - itemImage.getWidth(), 4, Graphics.LEFT | Graphics.TOP);
                    this.graphics.setColor(0x00ff00);
                    // The player is placed on a 20 px minimap. Example: a 40-column map of 16 px
                    // tiles with posX 320 gives minimapX 10.
                    int minimapX = 20 * player.posX / (mapCols * tileWidth);
                    final int minimapY = 20 * player.posY / (mapRows * tileHeight);
                    // The marker blinks, visible for two ticks and hidden for two.
                    if(animTick2 / 2 % 2 == 0){
                    this.graphics.fillRect(screenWidth - itemImage.getWidth() + 7 + minimapX, 
                                minimapY + 10, 1, 1);
                    }                  
                    this.drawLevelUpPanel();
                    // Each warning counts frames only while it is visible, and the counter is not
                    // reset here. It has to be zeroed when the warning is raised, or the warning
                    // hides on its first frame.
                    if(errorVisible){
                        castProgress++;       
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString(actionErrorMessages[this.errorIndex], 
                                (screenWidth - smallFont.stringWidth(actionErrorMessages[this.errorIndex])) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        if(castProgress > 20){
                            errorVisible = false;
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
                    if(isStunned){
                        menuErrorTimer++;
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString("不能使用菜单选项！", 
                                (screenWidth - smallFont.stringWidth("不能使用菜单选项！")) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        if(menuErrorTimer > 20){
                            isStunned = false;
                        }                      
                    }
                    if(equipErrorVisible){                     
                        burnTimer++;
                        this.graphics.setClip(0, 0, screenWidth, screenHeight);
                        this.graphics.setColor(0xff0000);
                        this.graphics.drawString(heroMsgs[0], 
                                (screenWidth - smallFont.stringWidth(heroMsgs[0])) / 2, 
                                (screenHeight - lineHeight) / 2, Graphics.LEFT | Graphics.TOP);
                        this.graphics.drawString(heroMsgs[1], 
                                (screenWidth - smallFont.stringWidth(heroMsgs[1])) / 2, 
                                (screenHeight - lineHeight) / 2 + lineHeight, Graphics.LEFT | Graphics.TOP);
                        if(burnTimer > 20){
                            equipErrorVisible = false;
                        }                        
                    }
                    if (state == 6) {
                        // finished is cleared right after the transform, so the transform, HP
                        // refill and notice run only once per event.
                        if (finished) {
                        	String msg = new StringBuffer(String.valueOf(player.name)).append(battleMessages[0]).toString();
                            this.transformPlayer(eventIndex, eventCount);
                            player.hp = player.baseHp;
                            showNotice(new StringBuffer(String.valueOf(msg)).append(battleMessages[2]).append(player.attack).append (
                                     battleMessages[3]).append(player.defense).toString());
                            finished = false;
                        }
                        // barProgress counts down one per frame while status is 1 or 3 and is
                        // clamped at 0. Reaching 0 reverts the player to currentType and
                        // currentStage.
                        if (player.status == 1 || player.status == 3) {
                            final boolean expired = --barProgress <= 0;
                            if (expired) {
                                barProgress = 0;
                            }
                            if (expired) {
                                if (player.status == 1 || player.status == 3) {
                                    this.transformPlayer(currentType, currentStage);
                                    showNotice(new StringBuffer(String.valueOf(battleMessages[1])).append(player.name).append(battleMessages[2])
                                            .append(player.attack).append(battleMessages[3]).append(player.defense).toString());
                                }
                            }
                        }
                    }
                }
            }
            if (state == 11) {
            	drawMainMenu((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            } else if (state == 13 || state == 33) {
                // After 20 ticks the result screen resets the equipment and item arrays and
                // reloads resources. The break leaves the outer switch, so this frame draws
                // neither the panel nor the state-specific overlays.
                if (animTick2 >= 20) {
                	equipSlots = new byte[4];
                	inventoryFlags = new byte[36];
                	actionFlags = new byte[36];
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
                	this.drawFrame(animFrames, 0, screenHeight - 44, screenWidth, 44);
                	this.graphics.setClip(0, screenHeight - 44 - backdropImage.getHeight(), screenWidth, 
                            backdropImage.getHeight() + 44);
                    if (portraitSide == 0){
                        this.graphics.drawImage(backdropImage, 0, screenHeight - 44 - backdropImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                    } else {
                        this.graphics.drawImage(backdropImage, screenWidth - backdropImage.getWidth(), screenHeight - 44 - backdropImage.getHeight(), 
                                Graphics.LEFT | Graphics.TOP);
                    }
                    if (dialogComplete) {
                        int bounce = animTick2 / 2 % 2;
                        // The bounce is suppressed on the last page so the cursor stays still.
                        if (cursorX + cursorY >= dialogLines.length - 1) {
                            bounce = 0;
                        }
                         this.graphics.drawImage(cursorImage, screenWidth - cursorImage.getWidth() - 4, 
                                screenHeight - cursorImage.getHeight() - 4 + bounce, Graphics.LEFT | Graphics.TOP);
                    }
                     this.graphics.setColor(0xffffff);
                     if(cursorY == 0)
                     this.graphics.drawString(dialogLines[cursorX].substring(0, dialogCharIndex), 4, 
                             screenHeight - 44 + 4, Graphics.LEFT | Graphics.TOP);
                     else{  
                         this.graphics.drawString(dialogLines[cursorX], 4, 
                                 screenHeight - 44 + 4, Graphics.LEFT | Graphics.TOP); 
                                 this.graphics.drawString(dialogLines[cursorX + 1].substring(0, dialogCharIndex), 4, 
                                 screenHeight - 44 + 24, Graphics.LEFT | Graphics.TOP);
                     }                  
                    // typewriter effect: reveal one more character per frame, then move to the next line
                    if (dialogCharIndex <= dialogLines[cursorX + cursorY].length() - 1) {
                        // Example: a 5-character line is shown with 0 to 5 characters over six
                        // frames. The frame after that moves to the next line.
                        this.dialogCharIndex++;
                    }else
                    {
                        // cursorX is the first of the (at most two) lines on screen. cursorY says
                        // which of them is being typed. Moving to the second line is undone when
                        // it would be a third line or past the last line. The box then holds as
                        // complete until cursorX is advanced elsewhere.
                        this.cursorY++;
                        if (cursorY <= 1 && cursorX + cursorY <= dialogLines.length - 1) {
                            this.dialogCharIndex = 0;                    
                        }else
                        {
                            this.cursorY--;
                            dialogComplete = true;
                        }
 
                    }
                    break;
                case 12:
                    this.drawFrame(animFrames, 0, 0, screenWidth, screenHeight);
                    this.graphics.setClip(0, 0, screenWidth, screenHeight);
                    this.graphics.setColor(16777215);
                    // startY centers the whole block of lines vertically.
                    int startY = (screenHeight - lineHeight * dialogLines2.length) / 2;
                    for (int line = 0; line < dialogLines2.length; line++) {
                        this.graphics.drawString(dialogLines2[line], 4, startY + lineHeight * line, Graphics.LEFT | Graphics.TOP);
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
                    // and 19 hide buttonA, armMenu and bagMenu respectively while a panel covers
                    // them.
                    if (menuBar != null) {
                        this.menuBar.update();
                        this.menuBar.draw();
                    }
                    if (menuPanelC != null) {
                        this.menuPanelC.update();
                        this.menuPanelC.draw();
                    }
                    if (buttonA != null) {
                    	this.buttonA.update();
                    	if(state != 18){
                    		this.buttonA.draw();
                    	}
                    }
                    if (armMenu != null) {
                    	this.armMenu.update();
                    	if(state != 21){
                    		this.armMenu.draw();
                    	}
                    }
                    if (bagMenu != null) {
                    	this.bagMenu.update();
                    	if(state != 19){
                            this.bagMenu.draw();
                    	}
                    }
                    if (buttonC != null) {
                    	this.buttonC.update();
                    	this.buttonC.draw();
                    }
                    if (state == 19 || state == 18 || state == 21 || state == 27 || state == 28) {
                        this.drawPanel(fileNames, (screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth, panelHeight);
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
                            // The record is saved only on the frame where animTick2 is 1. The next
                            // tick drops listImages and returns to state 6.
                            if (animTick2 == 1){
                                saveRoleRecord();
                            } else if (animTick2 > 1) {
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
            this.graphics.setClip(20, screenHeight - 50, loadingBarImage.getWidth(), 16);
            this.graphics.drawImage(loadingBarImage, 20, screenHeight - 50, Graphics.LEFT | Graphics.TOP);
            // enemyHp is clamped to enemyAtk - 1, which keeps the bar within 120 px and the
            // percentage within 100. Example: enemyAtk 11 and enemyHp 5 give a 60 px bar and 50%.
            if (enemyHp > enemyAtk - 1) {
                enemyHp = enemyAtk - 1;
            }
            this.graphics.setClip(20, screenHeight - 50, 120 * enemyHp / (enemyAtk - 1), 16);
            // The bar image is drawn 16 px higher inside the same clip, so the part shown is its
            // lower strip, the filled bar.
            this.graphics.drawImage(loadingBarImage, 20, screenHeight - 50 - 16, Graphics.LEFT | Graphics.TOP);
            this.drawNumberText(new StringBuffer().append(100 * enemyHp / (enemyAtk - 1)).toString(), 
                    numberImage, 20 + (loadingBarImage.getWidth() - smallFont.stringWidth(new StringBuffer().append(100 * enemyHp / (enemyAtk - 1)).
                    toString())) / 2, screenHeight - 50 + (loadingBarImage.getHeight() / 2 - 10) / 2, 7);
            this.drawNumberText("%", numberImage, 20 + loadingBarImage.getWidth() / 2 + smallFont.stringWidth(new StringBuffer().append(100 * enemyHp
                            / (enemyAtk - 1)).toString()) + 4, screenHeight - 50 + (loadingBarImage.getHeight() / 2 - 10) / 2, 7);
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
            // Row 1 gets an on/off suffix unless activeSkillId is 3. gameState indexes
            // onOffLabels, so it must be 0 or 1.
            for (int row = 0; row < skillInfos.length; row++) {
                for (int col = 0; col < skillInfos[0].length; col++) {
                	this.graphics.setColor(16777215);
                	label = skillInfos[row][0];
                    if (activeSkillId != 3 && row == 1) {
                        label = new StringBuffer(String.valueOf(skillInfos[row][0])).append(onOffLabels[gameState]).toString();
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
            drawSettingDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 40:
            drawHelpDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 41:
            this.drawAboutDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 42:
            this.drawExitDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
            break;
        case 43:
            this.drawRestoreDialog((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2);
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
        // The letterbox bars are armorIndex px tall, at the top and bottom.
        if (dialogOpen) {
        	this.graphics.setClip(0, 0, screenWidth, screenHeight);
        	this.graphics.setColor(0);
        	this.graphics.fillRect(0, 0, screenWidth, armorIndex);
        	this.graphics.fillRect(0, screenHeight - armorIndex, screenWidth, armorIndex);
        }
        if (state == 6) {
        	// The message bar slides in from above. mapLoadStep grows by dropMultiplier *
        	// doorCount per frame and is snapped to 0 once it reaches 0 or more. Example: with
        	// lineHeight 16 the bar is 22 px tall. Starting from -22 in steps of 5, it goes -17,
        	// -12, -7, -2, 3 and is then set to 0.
        	if (getScriptVar("gs") >= 4) {
                if (compactLayout) {
                   this.drawFrame(animFrames, 0, 0, screenWidth, lineHeight + 6);
                   if(dropMultiplier > 0 && messagePhase == 0 && mapLoadStep >= 0){
                   	   mapLoadStep = 0;
                       lootTimer = screenWidth;
                       messagePhase = 1;
                       comboTimer = 0;
                   }
                   if (dropMultiplier > 0 && mapLoadStep < 0 || dropMultiplier < 0 && mapLoadStep > -(lineHeight + 6)) {
                	   mapLoadStep += dropMultiplier * doorCount;
                   }
                   this.graphics.setClip(0, 0, screenWidth, lineHeight + 6);
                   this.graphics.setColor(0xffff00);
                   this.graphics.drawString(new StringBuffer("消息：").toString(), 4, mapLoadStep + 3, Graphics.LEFT | 
                            Graphics.TOP);
                   // The text starts at the right edge and moves 3 px left per frame. After it has
                   // fully passed the clip area once, comboTimer reaches 1 and dropMultiplier
                   // turns negative, so the bar slides back up.
                   if (messagePhase >= 1) {
                	   lootTimer -= 3;
                       this.graphics.setClip(labelWidth, 3, screenWidth - labelWidth - 4, lineHeight + 6);
                       this.graphics.setColor(0xffffff);
                       this.graphics.drawString(new StringBuffer(currentMapName).toString(), lootTimer, 
                                mapLoadStep + 3, Graphics.LEFT | Graphics.TOP);
                       if (lootTimer < -mapWidth - (screenWidth - labelWidth - 4)) {
                    	   comboTimer++;
                           lootTimer = screenWidth;
                           if (comboTimer >= 1) {
                               messagePhase = 0;
                               dropMultiplier = -1;
                           }
                       }
                   }
                   // The ticker is switched off only once the bar is fully above the screen.
                   if (dropMultiplier < 0 && mapLoadStep <= -(lineHeight + 6)) {
                       compactLayout = false;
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
                    animTicks = 3;
                }
                break;
            case 2:
            	this.fadeHeight += this.fadeStep;
                if (this.fadeHeight < 0) {
                    animTicks = 3;
                    this.fadeActive = false;                  
                }
                break;
            }
            this.graphics.setColor(0);
            this.graphics.setClip(0, 0, screenWidth, screenHeight);
            this.graphics.fillRect(0, screenHeight - this.fadeHeight, screenWidth, this.fadeHeight);
        }
        // paintPhase runs only while busy and either the fade bar is fully up or animPhase is 1.
        if (busy && (fadeState == 1 || animPhase == 1)){
            paintPhase();
        }
        dialogIndex = 1;
        // The pause notice is drawn last so it covers everything else.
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
}
