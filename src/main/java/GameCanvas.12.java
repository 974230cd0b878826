import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/* 跳过动画的提示文字 */
	private static String[] skipHintTexts = { 
        "按动", "键跳过动画" 
    };
	
    private static Image[] uiImages;
    
    public static String[] itemNames;
    
    public static String[] equipNames;

    /* 装备表：[0] 装备位置，[1] 血上限加成，[2] 攻击加成，[3] 防御加成，[6] 需要等级 */
    private static int[][] equipTable;

    /* 道具表：[0] 类型（0 加血，1 加蓝），[1] 加血量，[4] 加蓝量 */
    private static int[][] itemTable;

    /* 技能表：[2] 最高等级，[3] 学习消耗点数 */
    static final int[][] skillTable;
	
    /* 上一个状态 */
    private static byte prevState;
    
    /* 整个游戏的状态 */
    static byte state;
    static byte phase;
    
    private boolean docOpened;

    static final Font textFont;
    static final Font titleFont;
    static final int lineHeight;

    static GameMidlet midlet;
    
    /* 屏幕尺寸 */
    public static int screenWidth;
    public static int screenHeight;
    public static Random random;

    static Image backgroundImage;
    static Image overlayImage;

    private static Image[] panelImages;

    private static Image[] panelIconImages;

    /* 主角 */
    static Unit hero;

    /* 全部单位 */
    private static int unitCount;
    private static Unit[] units;

    /* 地图偏移 */
    private int offsetX;
    private int offsetY;

    private int tileWidth;
    private int tileHeight;

    /* 帧计数 */
    static int tick;

    int helpPage = 0;
    
    static int panelWidth;

    /* 画笔 */
    public static Graphics graphics;

    /* 装备和道具数据 */
    private static byte[] equippedItems;
    private static byte[] equipView;
    private static byte[] equipBag;
    private static byte[] itemView;
    private static byte[] itemBag;

    /* 面板光标和滚动 */
    private static int equipCursor;
    private static int bagCursor;
    private static int bagScroll;
    private static int itemScroll;
    private static int itemCursor;

    /* 确认框的选择，0 为确定 */
    private static int confirmChoice;

    private static int currentStage;
    private static int currentType;
    
    /* 特效移动路径 */
	private static int[][] pathX;
	private static int[][] pathY;
	
    /* 是否正在播放特效 */
    private boolean effectActive = false;

    /* 特效图片 */
    private Image[] effects;

    private int effectStep;

    private int effectIndex = 0;

    /* 特效的固定坐标 */
    private int effectBaseX;

    private int effectBaseY;

    private int effectTick;
    
    /* 是否正在播放治疗动画 */
    private boolean dialogOpen = false;
    
    /* 治疗动画的阶段 */
    private int deathTimer = 0;

    private Image[] armorImages;

    private int armorIndex;

    private int flashSpeed = 5;

    /* 扩散圆的直径和每帧增量 */
    private int docFrames;

    private int maxRage = 20;

    /* 技能选择和剩余技能点 */
    private int selectedSkill;

    private int energy;
    
    /* 已学会的技能数 */
    int comboCount = 0;

    /* 技能等级 */
    int[] skillLevels = new int[8];

    private int skillMode = 0;

    public int selectedIndex = -1;
    
    /**
     * 处理确认框的结果
     */
    private void handleConfirm() {
        // Every confirm result, cancel included, drops the panel images first.
        panelImages = null;
        panelIconImages = null;
        System.gc();
        switch (state) {
        case 18: {
            if (confirmChoice == 0) {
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
                            equipBag[i] = equippedItems[slot];
                            takeoff = true;
                            break;
                        }
                    }
                    if (takeoff) {
                        addDumpItem(equippedItems[slot] - 1, -1);
                        equippedItems[slot] = 0;
                        refreshBag(bagScroll);
                    }
                    done = takeoff;
                } else {
                    // 穿上装备，替换下来的放回背包
                    int viewIndex = bagCursor - bagScroll;
                    // Equipment ids are 1-based, and 0 marks an empty slot.
                    int slot = equipTable[equipView[viewIndex] - 1][0];
                    if (hero.level >= equipTable[equipView[viewIndex] - 1][6]) {
                        if (equippedItems[slot] == 0) {
                            equippedItems[slot] = equipView[viewIndex];
                            equipBag[bagCursor] = 0;
                            addDumpItem(equippedItems[slot] - 1, 1);
                        } else {
                            // The worn item's bonus is removed before the new one is added, and
                            // the old item takes the new one's bag slot.
                            byte previous = equippedItems[slot];
                            addDumpItem(equippedItems[slot] - 1, -1);
                            equippedItems[slot] = equipView[viewIndex];
                            equipBag[bagCursor] = previous;
                            addDumpItem(equippedItems[slot] - 1, 1);
                        }
                        refreshBag(bagScroll);
                        done = true;
                    } else {
                        done = false;
                    }
                }
                if (!done) {
                    showAlertMessage(2);
                    return;
                }
                state = 17;
                return;
            }
            state = 17;
            return;
        }
        case 19: {
            if (skillMode == 0) {
                state = 23;
                return;
            }
            if (confirmChoice == 0) {
                // The first level of a skill costs the table's point price and counts toward
                // comboCount, capped at 8. Later levels cost one point each.
                if (skillLevels[selectedSkill] == 0) {
                    if (energy >= skillTable[selectedSkill][3]) {
                        if (++skillLevels[selectedSkill] > skillTable[selectedSkill][2]) {
                            skillLevels[selectedSkill] = skillTable[selectedSkill][2];
                        }
                        energy -= skillTable[selectedSkill][3];
                        comboCount++;
                        if (comboCount > 8) {
                            comboCount = 8;
                        }
                        if (energy < 0) {
                            energy = 0;
                        }
                        state = 23;
                        return;
                    }
                    showAlertMessage(-2);
                    return;
                }
                if (energy > 0) {
                    if (++skillLevels[selectedSkill] > skillTable[selectedSkill][2]) {
                        skillLevels[selectedSkill] = skillTable[selectedSkill][2];
                    }
                    if (--energy < 0) {
                        energy = 0;
                    }
                    state = 23;
                    return;
                }
                showAlertMessage(-2);
                return;
            }
            state = 23;
            return;
        }
        case 21: {
            if (confirmChoice == 0) {
                // 使用道具
                int item = itemView[itemCursor - itemScroll * 3] - 1;
                switch (itemTable[item][0]) {
                case 0:
                    adjHp(itemTable[item][1]);
                    break;
                case 1:
                    adjMp(itemTable[item][4]);
                    break;
                default:
                    break;
                }
                itemBag[itemCursor] = 0;
                refreshItems(itemScroll * 3);
            }
            state = 20;
            return;
        }
        case 27: {
            state = prevState;
            return;
        }
        case 28: {
            state = prevState;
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
    private static void addDumpItem(int type, int mod) {
        // Slots 0, 2 and 3 change max HP and defense, and slot 1 changes attack. mod is +1 or -1.
        switch (equipTable[type][0]) {
        case 0:
        case 2:
        case 3:
            hero.maxHp += mod * equipTable[type][1];
            hero.defense += mod * equipTable[type][3];
            return;
        case 1:
            hero.attack += mod * equipTable[type][2];
            break;
        default:
            break;
        }
    }

    private static void adjHp(int var) {
        hero.hp += var;
        // Keeps HP within 0 and maxHp.
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
            return;
        }
        if (hero.hp < 0) {
            hero.hp = 0;
        }
    }

    private static void adjMp(int var) {
        hero.mp += var;
        if (hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
            return;
        }
        if (hero.mp < 0) {
            hero.mp = 0;
        }
    }

    /**
     * 向道具背包添加一个物品
     *
     * @param t 物品编号
     * @return 成功还是失败
     */
    public static boolean addAction(byte t) {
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
    public static void addSlotItem(byte t) {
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
            return hero.nextExp + hero.nextExp * (20 - var) / 40;
        }
        if (var < 30) {
            return hero.nextExp + hero.nextExp * (30 - var) / 50;
        }
        if (var < 40) {
            return hero.nextExp + hero.nextExp * (40 - var) / 60;
        }
        if (var < 50) {
            return hero.nextExp + hero.nextExp * (50 - var) / 70;
        }
        if (var < 60) {
            return hero.nextExp + hero.nextExp * (60 - var) / 80;
        }
        if (var < 70) {
            return hero.nextExp + hero.nextExp * (70 - var) / 90;
        }
        if (var < 80) {
            return hero.nextExp + hero.nextExp * (80 - var) / 100;
        }
        if (var < 90) {
            return hero.nextExp + hero.nextExp * (90 - var) / 110;
        }
        if (var < 100) {
            return hero.nextExp + hero.nextExp * (100 - var) / 120;
        }
        return hero.nextExp;
    }

    /**
     * 升级，计算升级后的属性
     *
     * @param xp 不超过 100 时提升基础属性
     * @return 成功还是失败
     */
    private boolean levelUp(int xp) {
        if (hero.exp < hero.nextExp) {
            return false;
        }
        // The next threshold is the level's base plus a third of it, computed before the level
        // rises. At level 5, base 120 gives 120 + 40 = 160.
        hero.nextExp = getLevelExp(hero.level) + getLevelExp(hero.level) / 3;
        hero.level++;
        energy += 2;
        // 纪录原装备并减去装备属性
        byte[] preInfo = new byte[4];
        for (int i = 0; i < 4; i++) {
            preInfo[i] = equippedItems[i];
            if (equippedItems[i] > 0) {
                addDumpItem(equippedItems[i] - 1, -1);
            }
        }
        // Above 100 the level and skill points still rise, but base stats and HP do not change.
        if (xp <= 100) {
            // 升级基本属性
            hero.maxHp += 2;
            hero.attack++;
            hero.defense++;
            if (hero.maxHp > 200) {
                hero.maxHp = 200;
            }
            if (hero.attack > 150) {
                hero.attack = 150;
            }
            if (hero.defense > 100) {
                hero.defense = 100;
            }
            hero.hp = hero.maxHp;
        }
        // 恢复装备属性
        for (int i = 0; i < 4; i++) {
            if (preInfo[i] > 0) {
                addDumpItem(preInfo[i] - 1, 1);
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
                effects = null;
                System.gc();
                // 播放动画后伤害范围内的敌人
                for (int idx = 1; idx < unitCount; idx++) {
                    if (!units[idx].isActive && isInRange(units[idx])) {
                        units[idx].hp -= 200;
                        if (units[idx].hp < 0) {
                            units[idx].hp = 0;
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

                // effects[1] holds two frames side by side. The clip shows half its width, and the
                // x shift on odd ticks brings the second frame into that window.
                graphics.setClip(ex, ey, effects[1].getWidth() / 2,
                        effects[1].getHeight());
                graphics.drawImage(effects[1], ex - effectTick % 2
                        * effects[1].getWidth() / 2, ey, 20);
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
                graphics.setClip(effectBaseX + offsetX + pathX[effectIndex][i],
                        effectBaseY + offsetY + pathY[effectIndex][i],
                        effects[s].getWidth(), effects[s].getHeight());
                graphics.drawImage(effects[s], effectBaseX + offsetX
                        + pathX[effectIndex][i], effectBaseY + offsetY
                        + pathY[effectIndex][i], 20);
            }
            // The trail grows one point every other frame.
            if (tick % 2 == 0) {
                effectStep++;
            }
            return;
        }
    }

    private void drawRecovery() {
        if (dialogOpen) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (deathTimer == 0) {
                // At the initial flashSpeed of 5 this phase lasts eight frames.
                armorIndex += flashSpeed;
                if (armorIndex >= 40) {
                    deathTimer = 1;
                    return;
                }
            } else {
                graphics.setColor(0xffffff);
                if (deathTimer == 1) {
                    // 以主角为中心扩散的圆
                    if (docFrames >= screenHeight / 2) {
                        deathTimer = 2;
                        return;
                    }
                    docFrames += maxRage;
                    graphics.drawArc(hero.x + offsetX
                            + hero.width / 2 - docFrames / 2,
                            hero.y + offsetY + hero.height / 2
                            - docFrames / 2, docFrames,
                            docFrames, 0, 360);
                    return;
                }
                // Counts 3 to 20, one step per frame, and fills the flash on even values. Each
                // frame also adds eight sprite effects.
                if (deathTimer >= 2 && deathTimer < 20) {
                    deathTimer++;
                    if (deathTimer % 2 == 0) {
                        graphics.fillArc(hero.x + offsetX - 10, hero.y + offsetY
                                - 10,
                        tileWidth + 20,
                        tileHeight + 20, 0,
                        360);
                    }
                    for (int i = 0; i < 4; i++) {
                        // random.nextInt() % n can be negative, so sparks spread to both sides of
                        // the hero's centre.
                        addEffect(new SpriteEffect(armorImages[0], hero.x
                        + hero.width / 2
                                + random.nextInt()
                                % (hero.width / 2 + 5), hero.y
                        + hero.height / 2
                                + random.nextInt()
                                % (hero.height / 2 + 5), 0, -2,
                        hero.layer,
                        (byte) 1));
                        addEffect(new SpriteEffect(armorImages[1], hero.x
                        + hero.width / 2
                                + random.nextInt()
                                % (hero.width / 2 + 5), hero.y
                        + hero.height / 2
                                + random.nextInt()
                                % (hero.height / 2 + 5), 0, -2,
                        hero.layer,
                        (byte) 1));
                    }
                    return;
                }
                if (deathTimer >= 20) {
                    dialogOpen = false;
                    armorImages = null;
                    System.gc();
                    docOpened = false;
                    // 治疗动画结束，回复生命并消耗法力
                    transformPlayer(currentType, currentStage);
                    adjHp(40);
                    adjMp(-30);
                    showNotice(new StringBuffer("得到医生迪亚的医术恢复，")
                            .append(hero.name).append("增加血:").append(40).append("，")
                            .append("当前血:").append(hero.hp).append("/")
                            .append(hero.maxHp).toString());
                }
            }
        }
    }

}
