import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    private static String[] optionLabels = {"按动", "键跳过动画"};
    private static Image[] tileImages;
    private static String[] panelTitles = {"物品店铺", "装备店铺"};
    private static String[] buyButtons = {"买进", "取消"};
    private static String[] sellButtons = {"卖出", "取消"};
    public static String[] menuLabels;
    public static String[] actorNames;
    private static String[][] itemTable;
    private static String[][] equipTable;
    private static byte[] itemIds;
    private static byte[] equipIds;
    static final int[][] frameTable;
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
    private static Image backdropImage;
    private static Image cursorImage;
    private static Image deadImage;
    private static String[] dialogLines;
    private int cursorX;
    private int cursorY;
    private int dialogCharIndex;
    private int portraitSide;
    private boolean dialogComplete;
    static Image attackImage;
    private static Image[] listImages;
    private static Image[] bossFrames;
    private static Image armImage;
    private static Image[] actionImages;
    private static Image equipImage;
    static Actor player;
    private static int actorCount;
    private static int effectCount;
    private static Actor[] actors;
    private static SpriteEffect[] effects;
    static int animTick2;
    int cursor = 0;
    private static String[] fileNames;
    private static int panelX;
    static int panelWidth;
    public static Graphics graphics;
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
    private static int cooldownI;
    private static int cooldownJ;
    private int menuState = 0;
    private int shakeTarget = -4;
    private static int animTicks;
    private int selectedSkill;
    private int castTimer;
    int[] skillLevels = new int[8];
    private int helpPage = 0;
    private static String[] characterNames2;
    private static String[] faceImagePaths;
    public int selectedIndex = -1;
    private boolean finished;
    private int eventIndex;
    private int eventCount;
    static boolean paused;

    private void drawGlowBorder(int x, int y, int w, int h) {
        // w and h must be positive, or the modulo below throws ArithmeticException.
        graphics.setClip(x, y, w + 8, h + 8);
        int cValue;
        int k;
        if (this.state != 23) {
            for (k = 0; k < w; k++) {
                // Brightness ramps from 0 to just under 255 along each edge, and castTimer shifts
                // it one pixel per call. For w 100 and castTimer 0, k 0 gives 0 and k 1 gives 252.
                // Opposite edges are drawn in reverse, so the ramp runs around the frame.
                cValue = 255 * ((w - k + this.castTimer) % w) / w;
                graphics.setColor(255, cValue, 0);
                graphics.fillRect(x + k, y, 1, 2);
                graphics.fillRect(x + w - 1 - k, y + h, 1, 2);
            }
            for (k = 0; k < h; k++) {
                cValue = 255 * ((h - k + this.castTimer) % h) / h;
                graphics.setColor(255, cValue, 0);
                graphics.fillRect(x + w - 1, y + k, 2, 1);
                graphics.fillRect(x, y + h - 1 - k, 2, 1);
            }
        } else {
            for (k = 0; k < w; k++) {
                cValue = 255 * ((w - k + this.castTimer) % w) / w;
                graphics.setColor(0, cValue, 0);
                graphics.fillRect(x + k, y, 1, 2);
                graphics.fillRect(x + w - 1 - k, y + h, 1, 2);
            }
            for (k = 0; k < h; k++) {
                cValue = 255 * ((h - k + this.castTimer) % h) / h;
                graphics.setColor(0, cValue, 0);
                graphics.fillRect(x + w - 1, y + k, 2, 1);
                graphics.fillRect(x, y + h - 1 - k, 2, 1);
            }
        }
        this.castTimer++;
    }

    // big-endian int from the first four bytes
    public static int readInt(byte[] bs) {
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
            // 20 lines of 20 px plus 10 against a 320 px screen stop at menuState -88, because -90
            // gives 410 <= 410 and is undone.
            if (10 + lineHeight * menuItems.length > screenHeight - menuState) {
                this.menuState -= 2;
                if (10 + lineHeight * menuItems.length <= screenHeight - menuState) {
                    this.menuState += 2;
                }
            }
            for (int k = 0; k < menuItems.length; k++)
                graphics.drawString(menuItems[k], x + 4, y + this.menuState + 5 + k * lineHeight, 20);
        } else {
            // The viewport sits below a 26 px header. Items start at its bottom edge (y + panelX)
            // and scroll upward 4 px on every even tick.
            graphics.setClip(x + 2, y + 26, w - 4, panelX - 26);
            if (animTick2 % 2 == 0) {
                this.menuState += this.shakeTarget;
                // The limit is the viewport height when fileNames fits, else the whole list
                // height. Overshooting one step is undone, so scrolling halts there.
                if (fileNames.length * lineHeight <= panelX - 26) {
                    if (this.menuState < -(panelX - 26)) this.menuState -= this.shakeTarget;
                } else if (this.menuState < -fileNames.length * lineHeight) {
                    this.menuState -= this.shakeTarget;
                }
            }
            for (int k = 0; k < menuItems.length; k++)
                graphics.drawString(menuItems[k], x + 5, y + panelX + this.menuState + k * lineHeight, 20);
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
                else iconIndex = bagItems[bagCursor - bagScroll] - 1;
                // The sheet is a grid of 24 px cells, width / 24 columns. With 5 columns, icon 7
                // is column 2, row 1, so the image shifts 48 left and 24 up under the 24x24 clip.
                graphics.drawImage(equipImage, x + 8 - iconIndex % cols * 24, y + 4 - iconIndex / cols * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(16776960);
                graphics.drawString(itemTable[iconIndex][1], x + 8 + 24 + 10, y + 4, 20);
                iconIndex = 1;
                if (equipCursor >= 4) iconIndex = 0;
                for (int k = 0; k < 2; k++) {
                    int l2 = 0;
                    // The button whose index equals animating jitters by 0 or 1 px, toggling every
                    // two ticks.
                    if (animating == k) l2 = animTick2 / 2 % 2;
                    int bx = x + 8 + k * (w - actionImages[0].getWidth() - 16) + l2;
                    int by = y + h - actionImages[0].getHeight() - 8;
                    graphics.setClip(bx, by, actionImages[0].getWidth(), actionImages[0].getHeight());
                    graphics.drawImage(actionImages[0], bx, by, 20);
                    int iconRow = iconIndex;
                    if (k == 1) iconRow = 2;
                    // actionImages[1] holds four stacked labels. The clip shows one quarter and
                    // the image is raised by iconRow quarters. The right button always shows row
                    // 2.
                    graphics.setClip(bx + (actionImages[0].getWidth() - actionImages[1].getWidth()) / 2, by,
                            actionImages[1].getWidth(), actionImages[1].getHeight() / 4);
                    graphics
                            .drawImage(actionImages[1], bx + (actionImages[0].getWidth() - actionImages[1].getWidth()) / 2, by
                                    - iconRow * actionImages[1].getHeight() / 4, 20);
                }
                break;
            case 19:
                graphics.setClip(x + 6, y + 6, 24, 24);
                graphics.setColor(5392431);
                graphics.fillRect(x + 7, y + 7, 18, 18);
                graphics.setClip(x + 8, y + 8, 16, 16);
                // Shift binds looser than minus, so this is (7 - selectedSkill) * 16. Skill 2
                // moves the 16 px strip up 80 px.
                graphics.drawImage(bossFrames[0], x + 8, y + 8 - (7 - this.selectedSkill << 4), 20);
                graphics.setClip(x, y, 120, panelX);
                graphics.setColor(16776960);
                graphics.drawString(GameCanvas.skillInfos[this.selectedSkill][0], x + 8 + 24 + 10, y + 8, 20);
                iconIndex = 3;
                for (int k = 0; k < 2; k++) {
                    // In this panel the left button appears only when helpPage is nonzero.
                    if ((k != 0) || (this.helpPage != 0)) {
                        int l2 = 0;
                        if (animating == k) l2 = animTick2 / 2 % 2;
                        int bx = x + 8 + k * (w - actionImages[0].getWidth() - 16) + l2;
                        int by = y + h - actionImages[0].getHeight() - 8;
                        graphics.setClip(bx, by, actionImages[0].getWidth(), actionImages[0].getHeight());
                        graphics.drawImage(actionImages[0], bx, by, 20);
                        int iconRow = iconIndex;
                        if (k == 1) iconRow = 2;
                        graphics.setClip(bx + (actionImages[0].getWidth() - actionImages[1].getWidth()) / 2, by, actionImages[1].getWidth(),
                                actionImages[1].getHeight() / 4);
                        graphics.drawImage(actionImages[1], bx + (actionImages[0].getWidth() - actionImages[1].getWidth()) / 2, by
                                - iconRow * actionImages[1].getHeight() / 4, 20);
                    }
                }
                break;
            case 21:
                // The action grid scrolls three slots per row, so the visible slot is actionPos
                // minus actionOffset * 3.
                iconIndex = actionSlots[actionPos - actionOffset * 3] - 1;
                int cols2 = armImage.getWidth() / 24;
                graphics.drawImage(armImage, x + 8 - iconIndex % cols2 * 24, y + 4 - iconIndex / cols2 * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(16776960);
                graphics.drawString(GameCanvas.equipTable[iconIndex][0], x + 8 + 24 + 10, y + 4, 20);
                iconIndex = 0;
                for (int k = 0; k < 2; k++) {
                    int l2 = 0;
                    if (animating == k) l2 = animTick2 / 2 % 2;
                    int bx = x + 8 + k * (w - actionImages[0].getWidth() - 16) + l2;
                    int by = y + h - actionImages[0].getHeight() - 8;
                    graphics.setClip(bx, by, actionImages[0].getWidth(), actionImages[0].getHeight());
                    graphics.drawImage(actionImages[0], bx, by, 20);
                    int iconRow = 0;
                    if (k == 1) iconRow = 2;
                    graphics.setClip(bx + (actionImages[0].getWidth() - actionImages[1].getWidth()) / 2, by, actionImages[1].getWidth(),
                            actionImages[1].getHeight() / 4);
                    graphics.drawImage(actionImages[1], bx + (actionImages[0].getWidth() - actionImages[1].getWidth()) / 2, by
                            - iconRow * actionImages[1].getHeight() / 4, 20);
                }
                break;
            case 27:
            case 28:
                int cols3 = armImage.getWidth() / 24;
                if (state == 27) iconIndex = 0;
                else if (state == 28) iconIndex = indexListD[cooldownI - (cooldownJ << 1)] - 1;
                graphics.drawImage(armImage, x + 2 - iconIndex % cols3 * 24, y + 2 - iconIndex / cols3 * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(65280);
                graphics.drawString("", x + 2 + 24 + 10, y + 2, 20);
                String[] buttonLabels = sellButtons;
                if (state == 28) buttonLabels = buyButtons;
                for (int k = 0; k < buttonLabels.length; k++) {
                    graphics.setColor(16776960);
                    int l2 = 0;
                    if (animating == k) {
                        graphics.setColor(16711680);
                        l2 = animTick2 / 2 % 2;
                    }
                    // The second label is right-aligned: its left edge is x + w minus its own
                    // width.
                    graphics.drawString(buttonLabels[k], x + 5 + k * (w - smallFont.stringWidth(buttonLabels[k]) - 5)
                            + l2, y + h - lineHeight - 4, 20);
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
                            && canBeHit(actors[k])) {
                        boolean hit = false;
                        switch (attacker.attackType) {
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
                                    int atk = attacker.attackPower - actors[k].defense;
                                    // Damage never drops below 3. When defense absorbs everything
                                    // it becomes 3 to 7, since >>> 1 makes the roll non-negative
                                    // before % 5.
                                    if (atk <= 0) atk = (random.nextInt() >>> 1) % 5 + 3;
                                    if (actors[k] == player) {
                                        // The player takes a fifth extra, e.g. atk 10 costs 12 hp,
                                        // and takes nothing while KeyInput.pressed is set.
                                        if (!KeyInput.pressed) actors[k].hp -= atk + atk / 5;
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
                                        || (actors[k].contains(attacker.posX, attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + (attacker.width * 3) / 4,
                                        attacker.posY + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX + attacker.width, attacker.posY
                                        + attacker.height / 2))
                                        || (actors[k].contains(attacker.posX, attacker.posY + (attacker.height << 1) / 3))
                                        || (actors[k].contains(attacker.posX + (attacker.width * 3) / 4,
                                        attacker.posY + (attacker.height << 1) / 3))
                                        || (actors[k].contains(attacker.posX + attacker.width,
                                        attacker.posY + (attacker.height << 1) / 3))) {
                                    int atk = attacker.attackPower - actors[k].defense;
                                    if (atk <= 0) atk = (random.nextInt() >>> 1) % 5 + 3;
                                    if (actors[k] == player) {
                                        if (!KeyInput.pressed) actors[k].hp -= atk + atk / 5;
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
                                    dropReward(actors[k]);
                                if (actors[k] == player) GameCanvas.showMessageDialog(0);
                                else actors[k].getClass();
                                spawnDeathEffect(actors[k]);
                                if (actors[k].kind == 10) {
                                    playEnding();
                                }
                            } else {
                                actors[k].lastDamage = attacker.attackPower;
                                // The hit timer restarts only once it has reached 20, so repeated
                                // hits inside that window do not restart it.
                                if (actors[k].hitTimer >= 20) actors[k].hitTimer = 0;
                            }
                            // These breaks leave the actor loop, so the player damages at most one
                            // target per call. Only player kinds 0 and 2 earn experience.
                            if ((attacker != player) || ((player.kind != 0) && (player.kind != 2))) break;
                            player.exp += actors[k].attackPower / 5;
                            // Experience is capped at expNext. Reaching it sets finished, with
                            // eventCount 3 for kind 2 and 1 otherwise.
                            if (player.exp < player.expNext) break;
                            player.exp = player.expNext;
                            int cc = 1;
                            if (player.kind == 2) cc = 3;
                            finished = true;
                            eventIndex = player.kind;
                            eventCount = cc;
                            break;
                        }
                    }
                    // A non-player attacker examines only the first actor that passes the
                    // side/kind filter, whether or not it is in range.
                    if (attacker != player) break;
                }
            } else return;
    }

    public final void dropReward(Actor actor) {
        player.score += actor.defense;
        int l = Math.abs(random.nextInt()) % 5;
        int i = 0;
        // l is 0 to 4. Values 3 and 4 give only mana, clamped to 0 to maxMana. 0 gives gold of
        // attackPower / 10. 1 gives a random equipment piece. 2 gives a random item.
        if (l >= 3) {
            i = actor.attackPower;
            player.mana += i;
            if (player.mana > player.maxMana) player.mana = player.maxMana;
            else if (player.mana < 0) player.mana = 0;
        }
        if (l == 0) {
            i = actor.attackPower / 10;
            player.gold += i;
            player.message = new StringBuffer("得到金币 ").append(actor.attackPower / 10).toString();
        } else if (l == 1) {
            i = Math.abs(random.nextInt()) % equipIds.length;
            // Ids are stored plus one, so 0 can mark an empty slot. The message reports a full box
            // when addAction refuses.
            if (addAction((byte) (equipIds[i] + 1))) player.message = new StringBuffer("得到")
                    .append(equipTable[equipIds[i]][0]).toString();
            else player.message = "箱子已满！";
        } else if (l == 2) {
            i = Math.abs(random.nextInt()) % itemIds.length;
            addSlotItem((byte) (itemIds[i] + 1));
            player.message = new StringBuffer("得到").append(itemTable[itemIds[i]][1]).toString();
        }
        boolean flag = false;
        // A level-up message replaces any reward message set above.
        if (levelUp(player.level)) {
            flag = true;
            player.message = new StringBuffer("升级到").append(player.level).append("级").toString();
        }
        // The combo counter resets at 20 or more only after a gold, equipment or item drop, or
        // after a level-up.
        if ((l > 2) && (!flag)) return;
        if (player.comboCount >= 20) player.comboCount = 0;
    }

    private static void addEffect(SpriteEffect effect) {
        boolean flag = false;
        // The first free slot below effectCount is reused. Otherwise the effect is appended with
        // no bound check, so effects must have room for it.
        for (int k = 0; k < effectCount; k++) {
            if (effects[k] != null) continue;
            effects[k] = effect;
            flag = true;
            break;
        }
        if (!flag) {
            effects[effectCount] = effect;
            effectCount += 1;
        }
    }

    public final void spawnDeathEffect(Actor actor) {
        addEffect(new SpriteEffect(deadImage, actor.posX, actor.posY, 0, -1, actor.side, (byte) 1));
    }

    public final void playEnding() {
        loadScript(mainPak, "/end.s");
    }

    private void showDocument(String speaker, String text, int side) {
        int j;
        int k;
        // The speaker must match a name exactly. An unknown speaker leaves everything unchanged
        // except docOpened, which is cleared on every call.
        for (j = -1, k = 0; k < characterNames2.length; k++) {
            if (speaker.compareTo(characterNames2[k]) != 0) continue;
            j = k;
            break;
        }
        this.docOpened = false;
        if (j == -1) return;
        this.portraitSide = side;
        // Typing restarts from the first character before state 8 begins drawing.
        this.cursorY = (this.cursorX = 0);
        this.dialogCharIndex = 0;
        this.dialogComplete = false;
        backdropImage = loadImage(new StringBuffer(String.valueOf(faceImagePaths[j])).append(".png").toString());
        cursorImage = loadImage("/p.png");
        dialogLines = wrapText(text, screenWidth - 20);
        this.state = 8;
        animTicks = 4;
    }

    private static void copyBagRow(int index) {
        // The caller must keep index plus the window length within inventoryFlags.
        for (int k = 0; k < bagItems.length; k++)
            bagItems[k] = inventoryFlags[index + k];
    }

    private static void copyActionRow(int index) {
        // The caller must keep index plus the window length within actionFlags.
        for (int k = 0; k < actionSlots.length; k++)
            actionSlots[k] = actionFlags[index + k];
    }

    private static void copyIndexRow(int index) {
        for (int k = 0; k < indexListD.length; k++)
            if (k + index < indexIds.length) indexListD[k] = (byte) ((indexIds[(k + index)] + 1));
            else indexListD[k] = 0;
    }

    private static void copyGroupRow(int index) {
        int k = 0;
        // Above level 5 the second group list is used.
        if (player.level > 5) k = 1;
        for (int l = 0; l < indexListD.length; l++)
            if (l + index < groupIds[k].length) indexListD[l] = (byte) ((groupIds[k][(l + index)] + 1));
            else indexListD[l] = 0;
    }

}
