import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static Image[] cha;
    private static String[] equipCategoryNames = {"项链", "武器", "胸甲", "手指", "装备"};
    private static String[] upgradeMessages = {"下等级未达到，不可以升级", "可以升级"};
    private static String[] skillStatLabels = {"伤害：", "消耗法术：", "最大等级：", "需要技能点："};
    private static String[] noSkillPointMessages = {"没有足够的技能点", "不可以升级！"};
    private static String[] headerLabels = {"属性", "说明"};
    private static String[] armorStatLabels = {"血", "力量", "防御", "内力提升", "需要等级"};
    private static String[] bloodManaLabels = {"血", "内力"};
    public static String[] menuLabels;
    public static String[] actorNames;
    private static String[][] armorNames;
    private static String[][] consumableTable;
    private static int[][] armorStats;
    private static int[][] accessoryStats;
    // per skill: 0 damage, 1 mana cost, 2 max level, 3 skill points needed to learn
    static final int[][] frameTable;
    private static byte previousState;
    static byte state;
    static byte phase;
    private boolean isPaused;
    private boolean isMuted;
    private boolean isFighting;
    private boolean downHeld;
    static final Font smallFont;
    static final Font largeFont;
    static final int lineHeight;
    static final int panelPadding;
    public static int screenHeight;
    static Image iconImage;
    private static Image[] dialogImages;
    private static Image[] listImages;
    private static Image[] actionImages;
    private static Image[] playerImages;
    private byte[][] groundTiles;
    private byte[][] grid;
    private Image tileSheet;
    static Actor player;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int viewCols;
    private int viewRows;
    private boolean blockedFlag;
    private boolean collisionFlag;
    static int animTick2;
    private static String[] fileNames;
    private static int panelX;
    static int panelWidth;
    private static int panelHeight;
    private boolean actionHeld;
    private static Graphics backBuffer;
    public static Graphics graphics;
    private MenuCursor menuBar;
    private static byte[] equipSlots;
    private static byte[] bagItems;
    private static byte[] actionSlots;
    private static byte[] itemSlots;
    private static int equipCursor;
    private static int bagCursor;
    private static int bagScroll;
    private static int actionOffset;
    private static int actionPos;
    private static int animating;
    private static int sellCursor;
    private static int sellPage;
    private static int buyCursor;
    private static int buyPage;
    private int menuState = 0;
    private int tileCount;
    private int selectedSkill;
    int comboCount = 0;
    int[] skillLevels = new int[8];
    private int helpPage = 0;
    public int selectedIndex = -1;
    static boolean paused;

    private void showMenuDialog(int mode) {
        animTick2 = 0;
        animating = 0;
        menuState = 0;
        // The current state is saved before any branch changes it, so the dialog can return to
        // where it was opened from.
        previousState = state;
        int idx = 0;
        try {
            listImages = new Image[8];
            for (int i = 0; i < listImages.length; i++) {
                listImages[i] = Image.createImage(new StringBuffer("/list").append(i).append(".png").toString());
            }
        }
        catch (Exception e) {
        }
        actionImages = new Image[2];
        actionImages[0] = GameCanvas.loadImage("/select.png");
        actionImages[1] = GameCanvas.loadImage("/use.png");
        if (mode == -1) {
            String awayMsg = upgradeMessages[0];
            helpPage = 0;
            animating = 1;
            if (skillLevels[selectedSkill] >= frameTable[selectedSkill][2]) {
                awayMsg = "\u5df2\u7ecf\u8fbe\u5230\u6700\u5927\u7b49\u7ea7\uff0c\u4e0d\u80fd\u518d\u5347\u7ea7";
            }
            // A skill can be upgraded only when its index is no greater than comboCount and it is
            // below its max level. This overrides the max-level message, and helpPage 1 with
            // animating 0 marks the upgradable case.
            if (selectedSkill <= comboCount && skillLevels[selectedSkill] < frameTable[selectedSkill][2]) {
                awayMsg = upgradeMessages[1];
                helpPage = 1;
                animating = 0;
            }
            String tmpStr = new StringBuffer(String.valueOf(skillInfos[selectedSkill][1])).append('\n').append(skillStatLabels[0]).append(frameTable[selectedSkill][0]).append('\n').append(skillStatLabels[1]).append(frameTable[selectedSkill][1]).append('\n').append(skillStatLabels[2]).append(frameTable[selectedSkill][2]).append('\n').append("\u6280\u80fd\u7b49\u7ea7\uff1a").append(skillLevels[selectedSkill]).append('\n').append(awayMsg).append('\n').toString();
            // The skill-point cost is shown only while the skill has not been learned yet, at
            // level 0.
            if (skillLevels[selectedSkill] == 0) {
                tmpStr = new StringBuffer(String.valueOf(tmpStr)).append(skillStatLabels[3]).append(frameTable[selectedSkill][3]).append('\n').toString();
            }
            fileNames = wrapText(tmpStr, 100);
            state = 19;
        } else if (mode == 0) {
            // Cursor values 0-3 point at equipped slots. Higher values index the bag relative to
            // its scroll offset.
            if (equipCursor < 4) {
                // Slots store 1-based item ids, so 1 is subtracted to get the table row.
                idx = equipSlots[equipCursor] - 1;
            } else {
                idx = bagItems[bagCursor - bagScroll] - 1;
            }
            state = 18;
        } else if (mode == 1) {
            // Action slots show three per page. With actionPos 7 and actionOffset 2, slot 1 is
            // used.
            idx = actionSlots[actionPos - actionOffset * 3] - 1;
            state = 21;
        } else if (mode == 2) {
            // Sell and buy lists show two per page. With sellCursor 5 and sellPage 2, entry 1 is
            // used.
            idx = actionSlots[sellCursor - (sellPage << 1)] - 1;
            state = 27;
        } else if (mode == 3) {
            idx = itemSlots[buyCursor - (buyPage << 1)] - 1;
            state = 28;
        } else if (mode == 4) {
            idx = bagItems[sellCursor - (sellPage << 1)] - 1;
            state = 27;
        } else if (mode == 5) {
            idx = itemSlots[buyCursor - (buyPage << 1)] - 1;
            state = 28;
        }
        int sellPrice = 0;
        // Mode -1 skips both branches below, so its skill text in fileNames is kept. Modes 1-3
        // read the accessory tables and modes 0, 4 and 5 read the armor tables.
        if (mode != 0 && mode != 4 && mode != 5) {
            if (mode >= 1 && mode <= 3) {
                // Column 5 is the price. Sell modes 2 and 4 halve it with integer division, so a
                // price of 7 shows as 3.
                sellPrice = accessoryStats[idx][5];
                if (mode == 2) {
                    sellPrice /= 2;
                }
                String weapType = "";
                // Only type 0 (column 1) and type 1 (column 4) add a stat line. Other types add
                // none.
                if (accessoryStats[idx][0] == 0) {
                    weapType = new StringBuffer(String.valueOf(bloodManaLabels[0])).append("\uff1a").append("+").append(accessoryStats[idx][1]).append("\n").toString();
                } else if (accessoryStats[idx][0] == 1) {
                    weapType = new StringBuffer(String.valueOf(bloodManaLabels[1])).append("\uff1a").append("+").append(accessoryStats[idx][4]).append("\n").toString();
                }
                fileNames = wrapText(new StringBuffer(String.valueOf(headerLabels[0])).append("\uff1a").append(consumableTable[idx][1]).append("\n").append(headerLabels[1]).append("\uff1a").append(consumableTable[idx][2]).append("\n").append(weapType).append("\u4ef7\u683c").append("\uff1a").append(sellPrice).append("\u91d1\u5e01").toString(), 100);
            }
        } else {
            sellPrice = armorStats[idx][5];
            if (mode == 4) {
                sellPrice /= 2;
            }
            fileNames = wrapText(new StringBuffer(String.valueOf(headerLabels[0])).append("\uff1a").append(armorNames[idx][2]).append("\n").append(headerLabels[1]).append("\uff1a").append(armorNames[idx][3]).append("\n").append(armorStatLabels[0]).append("\uff1a").append("+").append(armorStats[idx][1]).append("\n").append(armorStatLabels[1]).append("\uff1a").append("+").append(armorStats[idx][2]).append("\n").append(armorStatLabels[2]).append("\uff1a").append("+").append(armorStats[idx][3]).append("\n").append(armorStatLabels[3]).append("\uff1a").append(armorStats[idx][4]).append("\n").append(armorStatLabels[4]).append("\uff1a").append("+").append(armorStats[idx][6]).append("\n").append("\u4ef7\u683c").append("\uff1a").append(sellPrice).append("\u91d1\u5e01").toString(), 100);
        }
        panelWidth = 138;
        panelHeight = panelX + lineHeight + 20;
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
            animTick2 = 0;
            // Panel width is the message width plus an 18 px margin. Height is the line count
            // times lineHeight plus 20.
            panelWidth = smallFont.stringWidth(noSkillPointMessages[0]) + 18;
            panelHeight = noSkillPointMessages.length * lineHeight + 20;
            state = 34;
            return;
        }
        if (messageType == -1) {
            animTick2 = 0;
            panelWidth = smallFont.stringWidth("\u4efb\u52a1\u5b8c\u6210\uff01") + 18;
            panelHeight = lineHeight + 20;
            state = 33;
            return;
        }
        if (messageType == 0) {
            animTick2 = 0;
            panelWidth = smallFont.stringWidth("\u6218\u6597\u5931\u8d25") + 18;
            panelHeight = lineHeight + 20;
            state = 13;
            return;
        }
        // Types 1-3 keep animTick2 unchanged, unlike the other types.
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
            animTick2 = 0;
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
        int rawFontPtr = 0;
        int digitHeight = digitImage.getHeight();
        for (int charIndex = 0; charIndex < numberString.length(); charIndex++) {
            // glyph index in the strip: digits 0-9, then 10 for '/', '+', '*' and 11 for '%', '-', '#'
            if (numberString.charAt(charIndex) == '/' || numberString.charAt(charIndex) == '+' || numberString.charAt(charIndex) == '*') {
                rawFontPtr = 10;
            } else if (numberString.charAt(charIndex) == '%' || numberString.charAt(charIndex) == '-' || numberString.charAt(charIndex) == '#') {
                rawFontPtr = 11;
            } else {
                // Any character outside the listed symbols and '0'-'9' gives an index outside
                // 0..11, and a cell that does not match it is shown.
                rawFontPtr = numberString.charAt(charIndex) - '0';
            }
            graphics.setClip(x + (charIndex * digitWidth), y, digitWidth, digitHeight);
            // The clip exposes one digitWidth cell and the whole strip is drawn shifted left by
            // the glyph index, so only that glyph lands in the cell. For example, with digitWidth
            // 8, '3' as the second character is clipped to x+8 and the strip is drawn at x-16,
            // putting strip pixels 24..31 in the cell. The clip is left on the last cell, so
            // callers must reset it before drawing anything else. Anchor 20 is TOP|LEFT.
            graphics.drawImage(digitImage, x + ((charIndex - rawFontPtr) * digitWidth), y, 20);
        }
    }

    private void loadMenuImages() {
        // Images are cached in static fields and loaded only on the first call. The menu cursor is
        // rebuilt on every call.
        if (iconImage == null) {
            iconImage = loadImage("/dao.png");
        }
        if (dialogImages == null) {
            dialogImages = new Image[1];
            dialogImages[0] = loadImage("/gameMenu.png");
        }
        menuBar = new MenuCursor(dialogImages, 0, screenHeight + dialogImages[0].getHeight(), 0, screenHeight - dialogImages[0].getHeight(), 0, -5, 20, (byte) 1);

        if (playerImages == null) {
            GameCanvas self = this;
            Image[] images = new Image[3];
            for (int i = 0; i < 3; i++) {
                images[i] = loadImage(new StringBuffer("/p").append(i).append(".png").toString());
            }
            playerImages = images;
        }
        state = 15;
        animTick2 = 0;
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any key clears every held flag, not only the one for the released key.
        actionHeld = false;
        downHeld = false;
        isFighting = false;
        isMuted = false;
        isPaused = false;
    }

    private boolean moveActor(Actor actor) {
        if (!actor.removed &&
                actor.active) {
            int reversed;
            // Distances are whole tiles, using integer division. Diagonal turning needs the actor
            // to differ from the player on both axes, so it does not turn when it shares a row or
            // column with the player.
            int targetX = Math.abs(actor.x - player.x) / tileWidth;
            int targetY = Math.abs(actor.y - player.y) / tileHeight;
            // within two tiles: turn diagonally towards the player
            if (targetX <= 2 && targetY <= 2) {
                if (actor.x > player.x && actor.y > player.y) {
                    actor.setDirection(5);
                } else if (actor.x > player.x && actor.y < player.y) {
                    actor.setDirection(7);
                } else if (actor.x < player.x && actor.y < player.y) {
                    actor.setDirection(8);
                } else if (actor.x < player.x && actor.y > player.y) {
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
                        int newDirection = reversed;
                        Actor target = actor;
                        switch (newDirection) {
                            case 1:
                                target.setDirection(1);
                                break;
                            case 2:
                                target.setDirection(2);
                                break;
                            case 3:
                                target.setDirection(3);
                                break;
                            case 4:
                                target.setDirection(4);
                                break;
                            default:
                                break;
                        }
                    } else {
                        advanceSprite(actor);
                    }
                }
                if (collisionFlag) {
                    collided = 1;
                }
            }
            actor.setDirection(savedDirection);
            if (collided != 0) {
                actor.setState((byte) 1);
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

}
