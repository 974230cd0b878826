import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** 主游戏类 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Entry count sets the wrap range of the main-menu cursor in state 2, which always cycles over
    * all six entries.
    */
   private static String[] mainMenuItems = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
         "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   private boolean optionScreenOpen;
   private static Image[] titleImages;
   public static String[] textTable;
   public static String[] menuLabels;
   /**
    * Per-skill row: index 0 is the base damage and index 1 the mana cost, as read when a skill is
    * cast with key 35.
    */
   static final int[][] frameTable;
   /**
    * Picks which column of the two-column screen (states 25 and 26) has the cursor: 0 uses
    * cooldownG/cooldownH, 1 uses cooldownI/cooldownJ.
    */
   private static byte cursorSide;
   /**
    * State to return to when leaving states 27 to 31 and 34.
    */
   private static byte fontSizeB;
   static byte state;
   static byte phase;
   private HelpPanel helpPanel;
   private boolean isPaused;
   private boolean isMuted;
   private boolean isFighting;
   private boolean downHeld;
   private boolean docOpened;
   static final Font smallFont;
   static final Font largeFont;
   static final int baseUnit;
   /**
    * Minimum frame length in milliseconds; each frame is padded up to it by a sleep at the end of
    * run().
    */
   private static long frameDelay;
   static ResourcePack mainPak;
   static ResourcePack secondPak;
   public static int screenWidth;
   public static int screenHeight;
   static Random random;
   private static Image backdropImage;
   private static Image cursorImage;
   private static String[] dialogLines;
   private int cursorX;
   private int cursorY;
   private int dialogCharIndex;
   private boolean dialogComplete;
   static Image bufferImage;
   private static Image iconImage;
   private static Image[] menuImages;
   private static Image[] menuTextImages;
   private static Image[] listImages;
   private static Image[] effectImages;
   private static Image playerImage;
   private static Image roleStateImage;
   private static Image numberImage;
   private static Image barImage;
   private static Image arrowImage;
   private static Image armImage;
   private static Image[] detailImages;
   private static Image equipImage;
   private static Image[] arrowImages;
   private static Image roleEquipImage;
   private static Image[] panelFrames;
   /**
    * Loaded at boot from the first byte of record 1 of the "SND" record store, defaulting to 1
    * when the store is empty.
    */
   private static byte gameState;
   static Actor player;
   private static int monsterCount;
   private static int effectCount;
   private static Actor[] monsters;
   private static SpriteEffect[] effects;
   private int cameraX;
   private int cameraY;
   /**
    * Frame counter; the boot sequence in state 1 schedules its steps by its value.
    */
   static int tick;
   /**
    * Shared by the main menu, the in-game menu (state 11) and state 35, so each screen resets or
    * wraps it against its own list length.
    */
   int cursor = 0;
   private int dialogSelection = 0;
   private static String[] fileNames;
   static int panelWidth;
   private static int panelHeight;
   private boolean actionHeld;
   private int lastKey;
   private Player bgmPlayer;
   public static Graphics graphics;
   public static int activeSkillId;
   /**
    * Parallel to keyCodesOut: a raw code matching an entry here is replaced by the entry at the
    * same index there.
    */
   private static byte[] keyCodesIn;
   private static byte[] keyCodesOut;
   private MenuCursor menuBar;
   private MenuCursor bagMenu;
   private MenuCursor menuPanelC;
   private MenuCursor buttonA;
   private MenuCursor armMenu;
   private MenuCursor buttonC;
   /**
    * Four equipment slots, addressed by equipCursor 0 to 3 on the equipment screen.
    */
   private static byte[] equipSlots;
   private static byte[] bagItems;
   /**
    * 36 entries, matching the bag cursor range 0 to 35.
    */
   private static byte[] inventoryFlags;
   private static byte[] actionSlots;
   private static byte[] actionFlags;
   private static byte[] storageSlots;
   private static int equipCursor;
   private static int bagCursor;
   private static int bagScroll;
   private static int actionOffset;
   private static int actionPos;
   private static int selectedButton;
   private static int cooldownG;
   private static int cooldownH;
   private static int cooldownI;
   private static int cooldownJ;
   private boolean firstRun = true;
   private int menuState = 0;
   /**
    * Frame handshake flag: the game loop busy-waits until it turns nonzero, then clears it.
    */
   private static int dialogIndex;
   private boolean hasRecord = false;
   private int menuSlideY;
   private static int animTime;
   private static int currentType;
   private boolean effectActive = false;
   private Image[] effectFrames;
   private int effectStep;
   private int effectIndex = 0;
   private int effectBaseX;
   private int effectBaseY;
   private boolean dialogOpen = false;
   private int deathTimer = 0;
   private Image[] armorImages;
   private int armorIndex;
   private int docFrames;
   private boolean compactLayout;
   private int scrollLimitY;
   private int comboStep = 0;
   private int comboWindow = 0;
   private int comboHits = 0;
   private static int difficulty;
   private int selectedSkill;
   private int nameWidth;
   private boolean isConfirmed;
   private int errorTimer;
   private boolean menuWarnVisible;
   private int menuWarnTimer;
   private boolean energyWarnVisible;
   private int energyWarnTimer;
   private boolean errorVisible;
   private int castProgress;
   private byte errorIndex = 0;
   /**
    * Indexed by skill 0 to 7; a level of 0 or below blocks casting that skill.
    */
   int[] skillLevels = new int[8];
   private int detailMode = 0;
   private boolean scriptedMoveActive;
   private int choiceIndex;
   private int choiceCount;
   private int choiceX;
   private int choiceY;
   /**
    * Set to 0 by casting skill 0; while it is 0 only the player actor is updated each frame.
    */
   public int selectedIndex = -1;
   private int fadeTimer = 0;
   private boolean hasPending;
   private String mapName = "";
   private long frameStartMs;
   private long elapsedTime;
   private boolean fadeActive;
   private int countdownTicks;
   private int countdownLimit;
   private boolean countdownActive;
   private static boolean hasHitEffect;
   /**
    * While set, the frame loop polls every 10 ms and does not consume the frame handshake.
    */
   static boolean paused;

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
         ++tick;
         runScript();
         if (countdownActive) {
            ++countdownTicks;
            // The counter is incremented before the test, so starting from 0 the countdown ends on
            // the frame it reaches countdownLimit + 1; a limit of 30 lasts 31 frames.
            if (countdownTicks > countdownLimit) {
               countdownActive = false;
               animTime = 3;
            }
         }

         //处理 按键事件
         if (actionHeld) {
            // Only one key is handled per frame; actionHeld is cleared after a successful
            // dispatch.
            int key = lastKey;
            int mappedKey;
            // 部分机型需要转换键值
            remap: {
               if (activeSkillId == 1) {
                  key = Math.abs(key);

                  for(int idx = 0; idx < keyCodesIn.length; ++idx) {
                     if (key == keyCodesIn[idx]) {
                        mappedKey = keyCodesOut[idx];
                        break remap;
                     }
                  }
               }

               mappedKey = key == -11 ? -7 : key;
            }

            // The mapped code replaces lastKey, so every handler below sees the remapped value.
            lastKey = mappedKey;
            // While hasHitEffect and fadeActive are both set, only key 42 (Canvas.KEY_STAR) gets
            // through; any other key leaves actionHeld set and is examined again next frame.
            if (!hasHitEffect || !fadeActive || lastKey == 42) {
               // Restart from level "/1.pak": images are released before the level loads, and the
               // script variables s and gs are set before the script for mapName is loaded.
               if (hasHitEffect && lastKey == 42) {
                  fadeActive = false;
                  hasHitEffect = false;
                  releaseImages();
                  loadLevel("/1.pak");
                  setScriptVar("s", 0);
                  setScriptVar("gs", 4);
                  mapName = "/1.s";
                  loadScript(mainPak, mapName);
               } else {
                  switch(state) {
                  case 2:
                     // The title menu ignores keys until its slide-in ends, meaning menuSlideY has
                     // moved up by at least the height of menuImages[9].
                     if (menuSlideY <= -menuImages[9].getHeight()) {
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

                           // With activeSkillId 3 the menu has no settings entry: cursor 2 and 3
                           // show storyText[0] and [1] and 4 exits. Otherwise 2 opens options, 3
                           // and 4 show the texts and 5 exits.
                           if (activeSkillId == 3) {
                              switch(cursor) {
                              case 0:
                                 // Title art is dropped and System.gc() requested before startGame
                                 // loads game resources, so that memory can be reclaimed first.
                                 menuTextImages = null;
                                 menuImages = null;
                                 titleImages = null;
                                 System.gc();
                                 firstRun = true;
                                 startGame(false);
                                 break;
                              case 1:
                                 // Continue acts only when a saved record exists; hasPending marks
                                 // the start as a load from that record.
                                 if (hasRecord) {
                                    menuTextImages = null;
                                    menuImages = null;
                                    titleImages = null;
                                    hasPending = true;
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
                                 fileNames = wrapText(storyText[cursor - 2], screenWidth - 20);
                                 menuState = 0;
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
                                 menuTextImages = null;
                                 menuImages = null;
                                 titleImages = null;
                                 System.gc();
                                 firstRun = true;
                                 startGame(false);
                                 break;
                              case 1:
                                 if (hasRecord) {
                                    menuTextImages = null;
                                    menuImages = null;
                                    titleImages = null;
                                    hasPending = true;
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

                                 fileNames = wrapText(storyText[cursor - 3], screenWidth - 20);
                                 System.out.println("lst_string "+fileNames);

                                 menuState = 0;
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
                           // Each direction toggles music only from one value of gameState: -4
                           // only from 1 and -3 only from 0.
                           if (optionScreenOpen) {
                              if (gameState == 1)
                                 toggleMusic();
                           } else {

                              // The cursor wraps in both directions over all six entries.
                              if (++cursor > mainMenuItems.length - 1)
                                 cursor = 0;
                           }
                           break;
                        case -3:
                           if (optionScreenOpen) {
                              if (gameState == 0) {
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
                        fileNames = null;
                        listImages = null;
                        state = 2;
                     }
                     break;
                  case 6:
                     // In play, keys are compared raw rather than through mapKeyCode, so each
                     // action lists both a negative code and a Canvas digit code.
                     switch(lastKey) {
                     case -7:
                        // Game images are released before the menu list art is loaded. The panel
                        // is inset 20 px on each side, so 240x320 gives 200x280.
                        releaseImages();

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
                        if (player.mode != 0 && player.mode != 2) {
                           if (player.mode != 1 && player.mode != 3) {
                              break;
                           }

                           menuWarnVisible = true;
                           menuWarnTimer = 0;
                           break;
                        }

                        releaseImages();
                        openGameMenu();
                        break;
                     case -5:
                     case 53:
                        // Requires script variable gs of at least 4 and mode 3 or below. From mode
                        // 0 or 2 the first press only switches to mode 1; presses in mode 1 or 3
                        // spawn the effect, with player.attack as its damage.
                        if (getScriptVar("gs") >= 4 && player.mode <= 3) {
                           if (player.mode == 0 || player.mode == 2) {
                              player.setMode((byte)1);
                              break;
                           }

                           effectImages = new Image[1];
                           effectImages[0] = loadImage("/dragon0.png");
                           addEffect(new SpriteEffect(effectImages[0], player.posX, player.posY, player.attack, -3, player.facing, (byte)0));
                        }
                        break;
                     case -4:
                     case 54:
                        // Each direction key sets one flag from each pair (isPaused/isMuted and
                        // isFighting/downHeld). The frame update turns the pair into trigger 5, 6,
                        // 7 or 8, checking isPaused before isMuted.
                        isPaused = true;
                        downHeld = true;
                        break;
                     case -3:
                     case 52:
                        isMuted = true;
                        isFighting = true;
                        break;
                     case -2:
                     case 56:
                        isMuted = true;
                        downHeld = true;
                        break;
                     case -1:
                     case 50:
                        isPaused = true;
                        isFighting = true;
                        break;
                     case 35:
                        // Casts the skill picked with key 42. A level of 0 or below gives
                        // errorIndex 0; mana below the cost gives errorIndex 1; both set
                        // isConfirmed.
                        int skill = comboStep;
                        if (skill >= 0 && skill < 8) {
                           if (skillLevels[skill] <= 0) {
                              isConfirmed = true;
                              errorTimer = 0;
                              errorIndex = 0;
                           } else if (player.mana < frameTable[skill][1]) {
                              isConfirmed = true;
                              errorTimer = 0;
                              errorIndex = 1;
                           } else {
                              int effectType = 0;
                              if (skill == 0) {
                                 // Casting skill 0 sets selectedIndex to 0, which stops non-player
                                 // actors from updating each frame.
                                 selectedIndex = skill;
                              }

                              // Mana is paid before the effect exists. Damage is base plus 3 per
                              // level, so base 20 at level 4 gives 32.
                              changeMana(-frameTable[skill][1]);
                              int damage = frameTable[skill][0] + 3 * skillLevels[skill];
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
                     case 42:
                        // Cycles the skill to cast, wrapping 7 back to 0, and resets the combo
                        // counters.
                        if (++comboStep > 7) {
                           comboStep = 0;
                        }

                        comboHits = 0;
                        // Any skill name wider than 5 px gives a negative value here.
                        comboWindow = 5 - smallFont.stringWidth(skillInfos[comboStep][0]);
                        difficulty = 0;
                        // Width of the name, level and suffix as drawn, plus 10 px of padding.
                        nameWidth = smallFont.stringWidth(skillInfos[comboStep][0] + skillLevels[comboStep] + "级") + 10;
                        break;
                     case 48:
                        // Keys 48 and 49 switch to player mode 0 or 2. They do nothing if the
                        // player is already in that mode or hasHitEffect is set.
                        if (!hasHitEffect && player.mode != 0) {
                           transformPlayer(currentType, 0);
                        }
                        break;
                     case 49:
                        if (!hasHitEffect && player.mode != 2) {
                           transformPlayer(currentType, 2);
                        }
                        break;
                     case 51:
                        if (hasHitEffect || dialogOpen) {
                           break;
                        }

                        // From mode 0 or 2 this needs at least 40 mana and switches to mode 4 with
                        // the two doc frames; below 40 it shows the same error as a skill without
                        // enough mana.
                        if (player.mode == 0 || player.mode == 2) {
                           if (player.mana >= 40) {
                              transformPlayer(currentType, 4);
                              docOpened = true;
                              dialogOpen = true;
                              deathTimer = 0;
                              docFrames = 0;
                              armorIndex = 0;
                              armorImages = new Image[2];
                              armorImages[0] = loadImage("/doc0.png");
                              armorImages[1] = loadImage("/doc1.png");
                           } else {
                              isConfirmed = true;
                              errorTimer = 0;
                              errorIndex = 1;
                           }
                           break;
                        }

                        // In any other mode the cast starts once; errorVisible stops a second
                        // press from restarting castProgress.
                        if (errorVisible) {
                           break;
                        }

                        errorVisible = true;
                        castProgress = 0;

                        break;
                     case 55:
                        if (hasHitEffect || effectActive) {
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
                        } else if (!energyWarnVisible && !isConfirmed) {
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
                        if (cursorX + cursorY >= dialogLines.length - 1) {
                           // Dialog art is released before returning to play.
                           backdropImage = null;
                           cursorImage = null;
                           System.gc();
                           animTime = 3;
                           state = 6;
                           break;
                        }

                        dialogComplete = false;
                        cursorX += 2;
                        cursorY = 0;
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
                        // With activeSkillId 3 the in-game menu has three entries (resume, dialog
                        // 4, reset); otherwise there are ten. The cursor still wraps over
                        // gameMenuOptions.length.
                        if (activeSkillId == 3) {
                           switch(cursor) {
                           case 0:
                              cursor = 0;
                              listImages = null;
                              state = 6;
                              break;
                           case 1:
                              showMenuDialog(4);
                              break;
                           case 2:
                              // The reset clears the slot arrays before releasing and reloading
                              // resources, so the reload starts from empty equipment and flags.
                              equipSlots = new byte[4];
                              inventoryFlags = new byte[36];
                              actionFlags = new byte[36];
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
                              showMenuDialog(4);
                              break;
                           case 9:
                              equipSlots = new byte[4];
                              inventoryFlags = new byte[36];
                              actionFlags = new byte[36];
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
                     animTime = 3;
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
                           playerImage = loadImage(player.imagePath);
                           roleStateImage = loadImage("/roleState.png");
                           numberImage = loadImage("/number.png");
                           menuPanelC = new MenuCursor(panelFrames, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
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
                           refreshBagList(0);
                           equipImage = loadImage("/equipImg.png");
                           roleEquipImage = loadImage("/roleEquip.png");
                           barImage = loadImage("/box.png");
                           arrowImage = loadImage("/boxIndex.png");
                           arrowImages = new Image[3];
                           arrowImages[0] = loadImage("/bx0.png");
                           arrowImages[1] = loadImage("/bx1.png");
                           arrowImages[2] = loadImage("/bx2.png");
                           buttonA = new MenuCursor(panelFrames, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           menuBar.onFinish = state = 17;

                           break;
                           // 技能装备
                        case 2:
                           actionOffset = 0;
                           actionPos = 0;
                           // The action grid shows three rows of three, so the visible window
                           // holds 9 slots.
                           actionSlots = new byte[9];
                           refreshArmList(0);
                           armImage = loadImage("/arm.png");
                           barImage = loadImage("/box.png");
                           arrowImage = loadImage("/boxIndex.png");
                           arrowImages = new Image[3];
                           arrowImages[0] = loadImage("/px0.png");
                           arrowImages[1] = loadImage("/px1.png");
                           arrowImages[2] = loadImage("/px2.png");
                           armMenu = new MenuCursor(panelFrames, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           menuBar.onFinish = state = 20;

                           break;
                           //技能状态页
                        case 3:
                           bagMenu = new MenuCursor(panelFrames, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
                           menuBar.handleInput(-6);
                           selectedSkill = 0;
                           nameWidth = smallFont.stringWidth(skillInfos[selectedSkill][0]) + 10;
                           menuBar.onFinish = state = 23;
                           break;
                           // 冒险故事
                        case 4:
                           // The quest text for fadeTimer is wrapped to 100 px lines.
                           fileNames = wrapText(questDescs[fadeTimer], 100);
                           buttonC = new MenuCursor(panelFrames, 0, -screenHeight, 0, 0, 0, 8, 20, (byte)2);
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
                        menuPanelC.handleInput(-6);
                        menuPanelC.onFinish = 15;
                     }
                     break;
                  case 17:
                     lastKey = mapKeyCode(lastKey);
                     if (lastKey == -7) {
                        openGameMenu();
                        buttonA.handleInput(-6);
                        buttonA.onFinish = 15;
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

                                 refreshBagList(bagScroll);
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

                                 refreshBagList(bagScroll);
                              }
                              break equipKeys;
                           } else if (lastKey == -5) {
                              // bagItems holds only the visible rows, so it is indexed by
                              // bagCursor - bagScroll. The detail opens only for a count of 1 or
                              // more.
                              boolean hasItem = false;
                              if (equipCursor < 4) {
                                 if (equipSlots[equipCursor] >= 1) {
                                    hasItem = true;
                                 }
                              } else if (bagItems[bagCursor - bagScroll] >= 1) {
                                 hasItem = true;
                              }

                              if (hasItem) {
                                 openItemDetail(0);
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
                        detailImages = null;
                        state = 17;
                     } else if (lastKey == -3) {
                        selectedButton = 0;
                     } else if (lastKey == -4) {
                        selectedButton = 1;
                     } else if (lastKey == -5 || lastKey == 53) {
                        applyChoice();
                     }
                     break;
                  case 19:
                     if (lastKey == -7) {
                        listImages = null;
                        detailImages = null;
                        state = 23;
                     } else if (lastKey == -3) {
                        // Skill details allow choosing a button only when detailMode is 1.
                        if (detailMode == 1) {
                           selectedButton = 0;
                        }
                     } else if (lastKey == -4) {
                        if (detailMode == 1) {
                           selectedButton = 1;
                        }
                     } else if (lastKey == -5 || lastKey == 53) {
                        applyChoice();
                     }
                     break;
                  case 20:
                     lastKey = mapKeyCode(lastKey);
                     if (lastKey == -7) {
                        openGameMenu();
                        armMenu.handleInput(-6);
                        armMenu.onFinish = 15;
                        menuBar.selected = 2;
                     } else if (lastKey == -1) {
                        // actionPos runs from 0 to actionFlags.length - 1 in rows of three. A
                        // vertical move that leaves that range is undone, and horizontal moves
                        // stay inside the current row.
                        if ((actionPos -= 3) < 0) {
                           actionPos += 3;
                        }

                        // actionOffset counts rows; it keeps the cursor within the three visible
                        // rows, and the list is rebuilt from actionOffset * 3.
                        if (actionPos / 3 < actionOffset) {
                           if (--actionOffset < 0) {
                              actionOffset = 0;
                           }

                           refreshArmList(actionOffset * 3);
                        }
                     } else if (lastKey == -2) {
                        if ((actionPos += 3) > actionFlags.length - 1) {
                           actionPos -= 3;
                        }

                        if (actionPos / 3 - actionOffset > 2) {
                           // With 36 flags the offset is clamped at 35 / 3 = 11.
                           if (++actionOffset > (actionFlags.length - 1) / 3) {
                              actionOffset = (actionFlags.length - 1) / 3;
                           }

                           refreshArmList(actionOffset * 3);
                        }
                     } else if (lastKey == -3) {
                        if (actionPos > actionPos / 3 * 3) {
                           --actionPos;
                        }
                     } else if (lastKey == -4) {
                        if (actionPos < actionPos / 3 * 3 + 2) {
                           ++actionPos;
                        }
                     } else if (lastKey == -5 && actionSlots[actionPos - actionOffset * 3] >= 1) {
                        openItemDetail(1);
                        state = 21;
                     }
                     break;
                  case 21:
                     if (lastKey == -7) {
                        detailImages = null;
                        state = 20;
                     } else if (lastKey == -3) {
                        selectedButton = 0;
                     } else if (lastKey == -4) {
                        selectedButton = 1;
                     } else if (lastKey == -5 || lastKey == 53) {
                        applyChoice();
                     }
                     break;
                  case 23:
                     lastKey = mapKeyCode(lastKey);
                     if (lastKey == -5) {
                        openItemDetail(-1);
                        state = 19;
                     } else if (lastKey == -7) {
                        openGameMenu();
                        bagMenu.handleInput(-6);
                        bagMenu.onFinish = 15;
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
                        buttonC.handleInput(-6);
                        buttonC.onFinish = 15;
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
                        index = cooldownG;
                        scrollRow = cooldownH;
                     } else {
                        index = cooldownI;
                        scrollRow = cooldownJ;
                     }

                     int startIndex = index;
                     switch(lastKey) {
                     case -7:
                        ((MenuCursor)null).handleInput(-6);
                        break;
                     case -5:
                        // 确认键在此界面没有效果
                        if (cursorSide == 1 && storageSlots[index - (scrollRow << 1)] >= 1) {
                        }
                        break;
                     // Moving right past column 1 of the left side crosses to column 0 of the same
                     // visible row on the right. With cooldownG 7, cooldownH 2 and cooldownJ 0 the
                     // visible row is 1, so cooldownI becomes 2.
                     case -4:
                        if (index < (startIndex / 2 << 1) + 2) {
                           ++index;
                        }

                        if (cursorSide == 0) {
                           if (index >= (startIndex / 2 << 1) + 2) {
                              cooldownG = (startIndex / 2 << 1) + 1;
                              cooldownH = scrollRow;
                              cooldownI = (cooldownJ << 1) + (cooldownG / 2 - cooldownH << 1);
                              cursorSide = 1;
                              break;
                           }

                           cooldownG = index;
                           cooldownH = scrollRow;
                           break;
                        }

                        if (index >= (startIndex / 2 << 1) + 2) {
                           index = (startIndex / 2 << 1) + 1;
                        }

                        cooldownI = index;
                        cooldownJ = scrollRow;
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
                              cooldownI = startIndex / 2 << 1;
                              cooldownJ = scrollRow;
                              cooldownG = (cooldownH << 1) + (cooldownI / 2 - cooldownJ << 1) + 1;
                              cursorSide = 0;
                              break;
                           }

                           cooldownI = index;
                           cooldownJ = scrollRow;
                           break;
                        }

                        if (index < startIndex / 2 << 1) {
                           index = startIndex / 2 << 1;
                        }

                        cooldownG = index;
                        cooldownH = scrollRow;
                        break;
                     // Both sides are bounded by actionFlags.length. With 36 flags the scroll row
                     // is clamped at 35 / 2 - 2 = 15.
                     case -2:
                        index += 2;
                        if (index > actionFlags.length - 1) {
                           index -= 2;
                        }

                        if (index / 2 - scrollRow > 2) {
                           ++scrollRow;
                           if (scrollRow > (actionFlags.length - 1) / 2 - 2) {
                              scrollRow = (actionFlags.length - 1) / 2 - 2;
                           }

                           if (cursorSide == 0) {
                              // State 26 refreshes the bag lists and state 25 the arm lists, for
                              // whichever side holds the cursor.
                              if (state == 26) {
                                 refreshBagList(scrollRow << 1);
                              } else {
                                 refreshArmList(scrollRow << 1);
                              }
                           } else if (state == 26) {
                              refreshBagStorage(scrollRow << 1);
                           } else {
                              refreshArmStorage(scrollRow << 1);
                           }
                        }

                        if (cursorSide == 0) {
                           cooldownG = index;
                           cooldownH = scrollRow;
                        } else {
                           cooldownI = index;
                           cooldownJ = scrollRow;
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
                                 refreshBagList(scrollRow << 1);
                              } else {
                                 refreshArmList(scrollRow << 1);
                              }
                           } else if (state == 26) {
                              refreshBagStorage(scrollRow << 1);
                           } else {
                              refreshArmStorage(scrollRow << 1);
                           }
                        }

                        if (cursorSide == 0) {
                           cooldownG = index;
                           cooldownH = scrollRow;
                        } else {
                           cooldownI = index;
                           cooldownJ = scrollRow;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 27:
                  case 28:
                     if (lastKey == -7) {
                        state = fontSizeB;
                     } else if (lastKey == -3) {
                        selectedButton = 0;
                     } else if (lastKey == -4) {
                        selectedButton = 1;
                     } else if (lastKey == -5 || lastKey == 53) {
                        applyChoice();
                     }
                     break;
                  case 29:
                  case 30:
                  case 31:
                  case 34:
                     if (lastKey == -5 || lastKey == -6 || lastKey == -7) {
                        listImages = null;
                        state = fontSizeB;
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
                           helpPanel.show();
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
                           helpPanel.show();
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
                           helpPanel.show();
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
                           helpPanel.show();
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
                           helpPanel.show();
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
                           helpPanel.show();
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
                           helpPanel.show();
                        } else {
                           // Unlike the other help screens, declining here goes to state 13 rather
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

                  actionHeld = false;
               }
            }
         }

         switch(state) {
         case 1:
            // Boot schedule by frame: tick 4 reads the sound setting and prepares music, tick 10
            // loads the logo, and from tick 21 on each frame in state 1 sets the frame delay and
            // loads resources.
            if (tick == 4) {
               if (activeSkillId != 3) {
                  gameState = 1;

                  try {
                     RecordStore store;
                     if ((store = RecordStore.openRecordStore("SND", true)).getNumRecords() > 0) {
                        // Record ids in a record store start at 1; only the first byte of that
                        // record is used.
                        gameState = store.getRecord(1)[0];
                     }

                     store.closeRecordStore();
                  } catch (Exception e) {
                  }

                  try {
                     bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
                     bgmPlayer.realize();
                     // A loop count of -1 repeats without end. It is set before the player is
                     // started, which MMAPI requires.
                     bgmPlayer.setLoopCount(-1);
                     bgmPlayer.prefetch();
                  } catch (Exception e) {
                  }
               }
            } else if (tick != 5) {
               if (tick == 10) {
                  iconImage = loadImage("/logo2.png");
               } else if (tick > 20) {
                  frameDelay = 60L;
                  loadResources();
                  if (activeSkillId != 3) {
                     startMusic();
                  }
               }
            }
            break;
         case 6:
            //state6 逻辑处理
            if (dialogOpen) {
               break;
            }

            if (!compactLayout && scrollLimitY % 600 == 30) {
               // The unsigned shift makes the random value non-negative, so the modulo yields a
               // valid tip index. The counter is not advanced on that frame.
               showNotice(tipTexts[(random.nextInt() >>> 1) % tipTexts.length]);
            } else {
               ++scrollLimitY;
            }

            if (scriptedMoveActive) {
               // The post-increment runs the scripted move for choiceX + 1 frames when choiceCount
               // starts at 0.
               if (choiceCount++ <= choiceX) {
                  // A nonzero choiceY names a sprite to drive through its action list, advancing
                  // only where checkMovement allows; 0 fires trigger choiceIndex instead.
                  if (choiceY != 0) {
                     Actor sprite;
                     (sprite = findSpriteById(choiceY)).setAction(choiceIndex);

                     for(int idx = 0; idx < sprite.actionList.length; ++idx) {
                        sprite.setAction(sprite.actionList[idx]);
                        if (checkMovement(sprite)) {
                           advanceSprite(sprite);
                        }
                     }

                     sprite.finishAction(choiceIndex);
                  } else {
                     updateTriggers(choiceIndex);
                  }
               } else {
                  scriptedMoveActive = false;
                  animTime = 3;
                  // -1 marks that no scripted move target is set.
                  choiceY = -1;
               }
            } else if (isPaused && isFighting) {
               updateTriggers(5);
            } else if (isPaused && downHeld) {
               updateTriggers(6);
            } else if (isMuted && isFighting) {
               updateTriggers(7);
            } else if (isMuted && downHeld) {
               updateTriggers(8);
            }

            for(int idx = 0; idx < monsterCount; ++idx) {
               // Only live, on-screen actors are processed; effects test hits only against actors
               // in a mode above 0.
               if (!monsters[idx].dead && isOnScreen(monsters[idx])) {
                  if (monsters[idx].mode > 0) {
                     for(int effect = 0; effect < effectCount; ++effect) {
                        if (effects[effect] != null) {
                           effects[effect].hitTest(monsters[idx]);
                        }
                     }
                  }

                  // Modes 5 to 10 move on even ticks only, at half the frame rate.
                  if (monsters[idx].mode >= 5 && monsters[idx].mode <= 10 && tick % 2 == 0) {
                     moveActor(monsters[idx]);
                  }

                  // The player is held in the monsters array too and is always updated, even while
                  // selectedIndex is 0.
                  if (monsters[idx] == player) {
                     updateActor(monsters[idx]);
                  } else if (selectedIndex != 0) {
                     updateActor(monsters[idx]);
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
            if (menuPanelC != null && menuPanelC.done) {
               menuPanelC = null;
                  playerImage = null;
                  roleStateImage = null;
                  numberImage = null;
            }
            if (buttonA != null && buttonA.done) {
              roleEquipImage = null;
               buttonA = null;
                  equipImage = null;
                  barImage = null;
                  arrowImage = null;
                  arrowImages = null;
            }
            if (armMenu != null && armMenu.done) {
               armMenu = null;
                  armImage = null;
                  barImage = null;
                  arrowImages = null;
            }
            if (bagMenu != null && bagMenu.done) {
               bagMenu = null;
            }
            if (buttonC != null && buttonC.done) {
               buttonC = null;
            }
            break;
         default:
         }

         repaint();

         // Unless paused, spin with yields until another thread sets dialogIndex, then clear it
         // and measure the frame. While paused the signal is left untouched and the loop polls
         // every 10 ms.
         do {
            if (!paused) {
               while(dialogIndex == 0) {
                  Thread.yield();
               }

               dialogIndex = 0;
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
}
