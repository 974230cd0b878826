import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static String[] characterNames = {"拉多", "德隆", "医师迪亚"};

    /**
     * The last entry stands for every cursor position past 3.
     */
    private static String[] equipCategoryNames = {"颈链", "武器", "胸甲", "手指", "装备"};

    private static String[] panelTitles = {"物品店铺", "装备店铺"};

    public static String[] menuLabels;
    public static String[] actorNames;
    private static byte cursorSide;
    static byte state;
    static byte phase;

    private boolean docOpened;

    static final Font smallFont;
    static final Font largeFont;
    static final int lineHeight;
    static final int panelPadding;
    static ResourcePack mainPak;
    static ResourcePack coPak;
    public static int screenWidth;
    public static int screenHeight;
    static Random random;
    static Image bgImage;
    static Image attackImage;
    private static Image loadingImage;
    private static Image[] bossFrames;
    private static Image statusBackImage;
    private static Image buttonImage;
    private static Image numberImage;
    private static Image barImage;
    private static Image arrowImage;
    private static Image armImage;
    private static Image equipImage;
    private static Image[] arrowImages;
    private static Image roleEquipImage;
    private byte[][] grid;
    static Actor player;
    private static int actorCount;
    private static Actor[] actors;
    private int mapCols;
    private int mapRows;
    private int tileWidth;
    private int tileHeight;
    private int actorIdCounter;
    static int animTick2;
    private static String[] fileNames;
    private int enemyHp;
    public static Graphics graphics;

    /**
     * Both tables act as x and y offsets of the seven equip slots in states 17, 18 and 30. Keep
     * them the same length.
     */
    private int[] monsterHpTable = new int[]{68, 21, 67, 114, 45, 74, 103};

    private int[] monsterAtkTable = new int[]{18, 48, 83, 46, 145, 145, 145};
    private int labelX = 72;
    private int labelY = 55;
    private static byte[] equipSlots;
    private static byte[] bagItems;
    private static byte[] actionSlots;
    private static byte[] indexListD;
    private static int equipCursor;
    private static int bagCursor;
    private static int bagScroll;
    private static int actionOffset;
    private static int actionPos;

    private static int cooldownG;
    private static int cooldownH;
    private static int cooldownI;
    private static int cooldownJ;

    private int tileCount;
    private boolean compactLayout;
    /**
     * Positions of the eight skill nodes in the 176x208 layout. skillY must match this length.
     */
    private int[] skillX = {50, 50, 50, 100, 100, 100, 100, 100};

    private int[] skillY = {145, 122, 99, 145, 122, 99, 76, 53};
    private int selectedSkill;
    private int nameWidth;
    private int energy;
    int comboCount = 0;
    int[] skillLevels = new int[8];
    private boolean dialogVisible;

    private boolean isConfirmed;

    private int pageX;
    private int energy2;
    private boolean hasPending;

    private String loadingText = "";

    private Actor addUnit(int unitType, int level, int col, int row, String name, String tag) {
        // The counter is incremented before use, so ids start at 1.
        actorIdCounter++;
        Actor actor = new Actor(unitType, actorIdCounter);
        actor.setScale(level);
        // This centres the actor on the grid intersection. Col 3 with 16 px tiles and a 20 px
        // actor gives 48 - 10 = 38.
        actor.x = col * tileWidth - actor.width / 2;
        actor.y = row * tileHeight - actor.height / 2;
        actor.name = name;

        // No bounds check is made, so a call with actorCount equal to actors.length throws.
        actors[actorCount] = actor;
        actorCount++;
        return actor;
    }

    private void startLoading(String loadingText) {
        this.docOpened = true;
        this.isConfirmed = false;
        this.dialogVisible = false;
        animTick2 = 0;
        this.enemyHp = 0;
        if (loadingImage == null) {
            loadingImage = loadImage("/load.png");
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

        // startLoading clears dialogVisible, so units spawn only if dialogVisible is set again
        // before loading finishes.
        if (this.dialogVisible) {
            for (int col = 0; col < this.mapCols; col++) {
                for (int row = 0; row < this.mapRows; row++) {
                    i = this.grid[col][row];
                    // Grid values above the tile count mark units to spawn
                    if (i > this.tileCount) {
                        // Grid values above tileCount are unit markers, and the unit type is the
                        // value minus (tileCount + 1). With tileCount 20, a cell holding 23 spawns
                        // type 2. The >>> 1 clears the sign bit, so the level is never below 1.
                        addUnit(i - (this.tileCount + 1), (random.nextInt() >>> 1) / 4 + 1, col, row, null, null);
                    }
                }
            }
        }

        // Releasing the loading images and coPak lets the collector reclaim them before play
        // resumes. startLoading reloads both images because it checks for null.
        loadingImage = null;
        numberImage = null;
        coPak = null;
        System.gc();

        // The pending scroll runs after the cleanup and before state becomes 6, so it happens
        // while docOpened is still true.
        if (this.hasPending) {
            scrollToStart(this.pageX, this.energy2);
            this.hasPending = false;
        }

        this.docOpened = false;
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

        // State 8 or compactLayout replaces the tiled edges with a two-tone line border 2 px wide.
        // The corners are still drawn.
        if (state != 8 && !this.compactLayout) {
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
    public final void drawPanel(Image[] images, int x, int y, int w, int h) {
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

        GameCanvas game;

        int armCols;

        int boxW;
        int boxX;
        int boxY;
        int unusedX;
        int unusedY;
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
                game = this;
                boxX = x + (screenWidth - statusBackImage.getWidth()) / 2;
                boxY = y + (screenHeight - statusBackImage.getHeight()) / 2;
                // The number strip holds 11 glyphs of equal width.
                int digitW = numberImage.getWidth() / 11;
                col = buttonImage.getHeight() / 5;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(statusBackImage, boxX, boxY, 20);
                x = x + (screenWidth - buttonImage.getWidth()) / 2 - 10;
                y = y + (screenHeight - buttonImage.getHeight()) / 2 + 10;
                graphics.drawImage(buttonImage, x, y, 20);
                graphics.setColor(16776960);
                // characterIndex counts two per name, so 0 and 1 both give the first name.
                graphics.drawString(characterNames[player.characterIndex / 2], x + 35, y, 20);
                graphics.drawString(player.icon + " " + "级", x + buttonImage.getWidth(), y, 20);
                drawNumberText(player.hp + "/" + player.maxHp, numberImage, x + 35, y + (col + 3), digitW);
                // Shift binds looser than +, so (col + 3) << 1 spaces the rows evenly. With a 50
                // px button, col is 10 and the rows fall at 13, 26, 39 and 52.
                drawNumberText(player.mp + "/" + player.maxMp, numberImage, x + 35, y + (col + 3 << 1), digitW);
                drawNumberText(player.exp + "/" + player.maxExp, numberImage, x + 35, y + (col + 3) * 3, digitW);
                drawNumberText("" + player.attack, numberImage, x + 35, y + (col + 3 << 2), digitW);
                drawNumberText("" + player.defense, numberImage, x + buttonImage.getWidth(), y + (col + 3 << 2), digitW);
                return;

            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
                game = this;
                armCols = armImage.getWidth() / 24;
                unusedX = 0;
                unusedY = 0;
                graphics.setClip(x, y, screenWidth, 60);
                drawOutlinedText(panelTitles[0], x + (screenWidth - smallFont.stringWidth(panelTitles[0])) / 2, y + 10, 16711680, 16776960);
                graphics.drawImage((Image) null, x + 15, y + 40, 20);
                drawNumberText("" + player.gold, numberImage, x + 15 + ((Image) null).getWidth() + 5, y + 42, 7);
                slotX = barImage.getWidth();
                slotFlag = barImage.getHeight();

                int slotY;
                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    // Each grid is 2 columns by 3 rows. Cell i sits in column i % 2 and row i / 2.
                    // The left grid starts at x + 10 and the right at x + 100.
                    nameX = x + 10 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    graphics.setClip(nameX, nameY, slotX, slotFlag);
                    graphics.drawImage(barImage, nameX, nameY, 20);
                }

                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    nameX = x + 10 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    // The cursor cell is cooldownG - 2 * cooldownH. With cooldownG 5 and cooldownH
                    // 2 it is cell 1. The arrow shifts by 0 or 1 px every two ticks.
                    if ((state == 25 || state == 26) && cursorSide == 0 && cooldownG - (cooldownH << 1) == iconsPerRow) {
                        graphics.setClip(nameX + barImage.getWidth() / 2 + animTick2 / 2 % 2, nameY + barImage.getHeight() / 2 + animTick2 / 2 % 2, barImage.getWidth(), barImage.getHeight());
                        graphics.drawImage(arrowImage, nameX + barImage.getWidth() / 2 + animTick2 / 2 % 2, nameY + barImage.getHeight() / 2 + animTick2 / 2 % 2, 20);
                    }
                }

                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    nameX = x + 100 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    graphics.setClip(nameX, nameY, slotX, slotFlag);
                    graphics.drawImage(barImage, nameX, nameY, 20);
                    // Item ids are 1-based and 0 means empty. Id n uses 24 px icon cell n - 1, in
                    // column (n - 1) % armCols and row (n - 1) / armCols. With armCols 5, id 7 is
                    // column 1, row 1.
                    if (indexListD[iconsPerRow] >= 1) {
                        ordinal = nameX + (slotX - 24) / 2;
                        index = nameY + (slotFlag - 24) / 2;
                        graphics.setClip(ordinal, index, 24, 24);
                        slotIdx = indexListD[iconsPerRow] - 1;
                        graphics.drawImage(armImage, ordinal - 24 * (slotIdx % armCols), index - 24 * (slotIdx / armCols), 20);
                    }
                }

                for (iconsPerRow = 0; iconsPerRow < 6; iconsPerRow++) {
                    nameX = x + 100 + iconsPerRow % 2 * slotX;
                    nameY = y + 60 + iconsPerRow / 2 * slotFlag;
                    if ((state == 25 || state == 26) && cursorSide == 1 && cooldownI - (cooldownJ << 1) == iconsPerRow) {
                        graphics.setClip(nameX + barImage.getWidth() / 2 + animTick2 / 2 % 2, nameY + barImage.getHeight() / 2 + animTick2 / 2 % 2, barImage.getWidth(), barImage.getHeight());
                        graphics.drawImage(arrowImage, nameX + barImage.getWidth() / 2 + animTick2 / 2 % 2, nameY + barImage.getHeight() / 2 + animTick2 / 2 % 2, 20);
                    }
                }
                return;


            case 17:
            case 18:
            case 30:
                game = this;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                boxW = 70 + arrowImages[2].getWidth();
                boxH = arrowImages[2].getHeight();
                boxX = (screenWidth - boxW) / 2;
                // monsterAtkTable[4] is the y of the first bag slot, so the scroll box sits just
                // below that row.
                boxY = y + game.monsterAtkTable[game.monsterAtkTable.length - 3] + barImage.getHeight() + 5;
                graphics.setColor(786432);
                graphics.fillRect(boxX, boxY, boxW, boxH);
                graphics.setColor(0);
                graphics.fillRect(boxX, boxY + 1, boxW, boxH - 2);
                // This centres a 176x208 layout. On a 240x320 screen the offset is (32, 56).
                graphics.translate(0, (screenHeight - 208) / 2);
                graphics.drawImage(arrowImages[0], boxX - arrowImages[0].getWidth(), boxY - 2, 20);
                graphics.drawImage(arrowImages[1], boxX + boxW, boxY - 2, 20);
                // The scroll thumb moves 2 px per bagCursor step.
                graphics.drawImage(arrowImages[2], boxX + (bagCursor << 1), boxY, 20);
                graphics.drawImage(roleEquipImage, x + (screenWidth - roleEquipImage.getWidth()) / 2, y + 20, 20);
                graphics.translate(0, -(screenHeight - 208) / 2);
                graphics.translate((screenWidth - 176) / 2, (screenHeight - 208) / 2);
                iconsPerRow = equipImage.getWidth() / 24;
                unusedX = 0;
                unusedY = 0;

                for (slotIdx = 0; slotIdx < game.monsterHpTable.length; slotIdx++) {
                    slotX = x + game.monsterHpTable[slotIdx];
                    slotY = y + game.monsterAtkTable[slotIdx];
                    graphics.setClip(slotX, slotY, barImage.getWidth(), barImage.getWidth());
                    graphics.drawImage(barImage, slotX, slotY, 20);
                    slotFlag = 0;
                    // Slots 0-3 show equipSlots and slots 4-6 show bagItems.
                    if (slotIdx < 4 && equipSlots[slotIdx] >= 1 || slotIdx >= 4 && bagItems[slotIdx - 4] >= 1) {
                        if (slotIdx < 4 && equipSlots[slotIdx] >= 1) {
                            slotFlag = equipSlots[slotIdx];
                        } else {
                            slotFlag = bagItems[slotIdx - 4];
                        }

                        nameX = slotX + (barImage.getWidth() - 24) / 2;
                        nameY = slotY + (barImage.getHeight() - 24) / 2;
                        graphics.setClip(nameX, nameY, 24, 24);
                        graphics.drawImage(equipImage, nameX - 24 * ((slotFlag - 1) % iconsPerRow), nameY - 24 * ((slotFlag - 1) / iconsPerRow), 20);
                    }
                }

                for (slotIdx = 0; slotIdx < game.monsterHpTable.length; slotIdx++) {
                    slotX = x + game.monsterHpTable[slotIdx];
                    slotY = y + game.monsterAtkTable[slotIdx];
                    if (state == 17) {
                        graphics.setClip(slotX + barImage.getWidth() / 2 + animTick2 / 2 % 2, slotY + barImage.getHeight() / 2 + animTick2 / 2 % 2, barImage.getWidth(), barImage.getHeight());
                        if (equipCursor < 4 && slotIdx == equipCursor) {
                            graphics.drawImage(arrowImage, slotX + barImage.getWidth() / 2 + animTick2 / 2 % 2, slotY + barImage.getHeight() / 2 + animTick2 / 2 % 2, 20);
                        } else if (equipCursor >= 4 && slotIdx == 4 + (bagCursor - bagScroll)) {
                            graphics.drawImage(arrowImage, slotX + barImage.getWidth() / 2 + animTick2 / 2 % 2, slotY + barImage.getHeight() / 2 + animTick2 / 2 % 2, 20);
                        }
                    }
                }

                graphics.setClip(x + game.labelX, y + game.labelY, 50, 30);
                // Any cursor from 4 up shows the last category name.
                drawOutlinedText(equipCategoryNames[equipCursor > equipCategoryNames.length - 1 ? equipCategoryNames.length - 1 : equipCursor], x + game.labelX, y + game.labelY, 16711680, 16777215);
                graphics.translate(-(screenWidth - 176) / 2, -(screenHeight - 208) / 2);
                return;

            case 20:
            case 21:
                game = this;
                graphics.translate(0, (screenHeight - 208) / 2);
                armCols = armImage.getWidth() / 24;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // This centres a 3x3 grid, with the scroll box 5 px to its right.
                boxX = (screenWidth - barImage.getWidth() * 3) / 2;
                unusedX = 0;
                unusedY = 0;
                boxH = 55 + arrowImages[2].getHeight();
                boxW = arrowImages[2].getWidth();
                barX = x + boxX + barImage.getWidth() * 3 + 5;
                boxY = y + 60 + (barImage.getHeight() * 3 - boxH) / 2;
                graphics.setColor(786432);
                graphics.fillRect(barX, boxY, boxW, boxH);
                graphics.setColor(0);
                graphics.fillRect(barX + 1, boxY, boxW - 2, boxH);
                graphics.drawImage(arrowImages[0], barX - 2, boxY - arrowImages[0].getHeight(), 20);
                graphics.drawImage(arrowImages[1], barX - 2, boxY + boxH, 20);
                // The thumb moves 5 px per grid row, since three entries make a row.
                graphics.drawImage(arrowImages[2], barX, boxY + actionPos / 3 * 5, 20);

                for (slotX = 0; slotX < 9; slotX++) {
                    slotIdx = slotX % 3;
                    slotFlag = slotX / 3;
                    iconsPerRow = x + boxX + barImage.getWidth() * slotIdx;
                    nameX = y + 60 + barImage.getHeight() * slotFlag;
                    graphics.setClip(iconsPerRow, nameX, barImage.getWidth(), barImage.getHeight());
                    graphics.drawImage(barImage, iconsPerRow, nameX, 20);
                    if (actionSlots[slotX] >= 1) {
                        nameY = iconsPerRow + (barImage.getWidth() - 24) / 2;
                        index = nameX + (barImage.getHeight() - 24) / 2;
                        graphics.setClip(nameY, index, 24, 24);
                        graphics.drawImage(armImage, nameY - 24 * ((actionSlots[slotX] - 1) % armCols), index - 24 * ((actionSlots[slotX] - 1) / armCols), 20);
                    }
                }

                for (slotX = 0; slotX < 9; slotX++) {
                    slotIdx = slotX % 3;
                    slotFlag = slotX / 3;
                    iconsPerRow = x + boxX + barImage.getWidth() * slotIdx;
                    nameX = y + 60 + barImage.getHeight() * slotFlag;
                    // The cursor cell is actionPos minus three per scrolled row. actionPos 7 with
                    // actionOffset 1 gives cell 4, the centre.
                    if (state == 20 && actionPos - actionOffset * 3 == slotX) {
                        graphics.setClip(iconsPerRow + barImage.getWidth() / 2 + animTick2 / 2 % 2, nameX + barImage.getHeight() / 2 + animTick2 / 2 % 2, barImage.getWidth(), barImage.getHeight());
                        graphics.drawImage(arrowImage, iconsPerRow + barImage.getWidth() / 2 + animTick2 / 2 % 2, nameX + barImage.getHeight() / 2 + animTick2 / 2 % 2, 20);
                    }
                }

                graphics.translate(0, -(screenHeight - 208) / 2);
                return;

            case 23:
                game = this;
                graphics.translate((screenWidth - 176) / 2, (screenHeight - 208) / 2);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16776960);
                graphics.drawString("剩余技能点：" + game.energy, x + (screenWidth - smallFont.stringWidth("剩余技能点：" + game.energy)) / 2, y + game.skillY[0] + 25, 20);
                graphics.setColor(16777215);
                graphics.drawLine(x + game.skillX[0] + 8, y + game.skillY[0], x + game.skillX[2] + 8, y + game.skillY[2]);
                graphics.drawLine(x + game.skillX[3] + 8, y + game.skillY[3], x + game.skillX[7] + 8, y + game.skillY[7]);
                graphics.drawLine(x + game.skillX[2], y + game.skillY[2] + 8, x + game.skillX[5], y + game.skillY[5] + 8);

                for (index = 0; index < game.skillX.length; index++) {
                    graphics.setColor(12820074);
                    graphics.drawRect(x + game.skillX[index] - 2, y + game.skillY[index] - 2, 18, 18);
                    graphics.setColor(5392431);
                    graphics.fillRect(x + game.skillX[index] - 1, y + game.skillY[index] - 1, 17, 17);
                }

                for (index = 0; index < game.skillX.length; index++) {
                    graphics.setClip(x + game.skillX[index], y + game.skillY[index], 16, 16);
                    // (length - 1 - index) << 4 picks a 16 px row of the vertical icon strip in
                    // reverse order. Node 0 shows row 7, shifted up 112 px, and node 7 shows row
                    // 0.
                    graphics.drawImage(bossFrames[0], x + game.skillX[index], y + game.skillY[index] - (game.skillX.length - 1 - index << 4), 20);
                    // Nodes at or past comboCount get the bossFrames[1] overlay.
                    if (index >= game.comboCount) {
                        graphics.drawImage(bossFrames[1], x + game.skillX[index], y + game.skillY[index], 20);
                    }
                }

                game.drawHighlight(x + game.skillX[game.selectedSkill] - 2, y + game.skillY[game.selectedSkill] - 2, 18, 18);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                game.nameWidth = smallFont.stringWidth(skillInfos[game.selectedSkill][0] + game.skillLevels[game.selectedSkill] + "级") + 10;
                // This centres the label box over the 16 px icon, 8 px above it.
                nameX = x + game.skillX[game.selectedSkill] + (16 - game.nameWidth) / 2;
                nameY = y + game.skillY[game.selectedSkill] - lineHeight - 8;
                graphics.setColor(16776960);
                graphics.fillRoundRect(nameX, nameY, game.nameWidth, lineHeight + 4, 2, 4);
                graphics.setColor(0);
                graphics.drawString(skillInfos[game.selectedSkill][0] + game.skillLevels[game.selectedSkill] + "级", nameX + 5, nameY + 2, 20);
                graphics.translate(-(screenWidth - 176) / 2, -(screenHeight - 208) / 2);
                return;

            case 24:
                game = this;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(14211288);

                for (index = 0; index < fileNames.length; index++) {
                    // The list is centred vertically with a row pitch of lineHeight + 5.
                    graphics.drawString(fileNames[index], x + (screenWidth - 100) / 2, y + (screenHeight - (lineHeight + 5) * fileNames.length) / 2 + index * (lineHeight + 5), 20);
                }
                break;
        }
    }

}
