import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * 游戏画布;显示游戏主界面和菜单
 */
public final class GameCanvas extends Canvas implements Runnable {

			private static String[] optionLabels = { "\u6309\u52a8", "\u952e\u8df3\u8fc7\u52a8\u753b" };
			public static String[] menuLabels;
			public static String[] actorNames;
			static final int[][] frameTable;
			static byte state;//游戏状态
			static byte phase;
			static final Font smallFont;
			static final Font largeFont;
			static final int panelPadding;
			static ResourcePack mainPak;
			public static int screenWidth;// 显示区域
			public static int screenHeight;
			private static Image bgImg;
			private static Image[] digitImages;
			private static Image[] buttonImages;
			private static byte gameState;
			/** 角色 */
			static Actor player;
			private int cameraX;
			private int cameraY;
			static int animTick2;
			int cursor = 0;
			private int lastKey;//上次的按键
			private Player bgmPlayer; // 播放类
			public static Graphics g;
			public static int activeSkillId;
			private static int dialogIndex;
			private boolean haveRecord = false;
			private int introScrollY;
			private int menuTop;
			private int menuSlide;
			private static int animTicks;
			private static String[] scriptLines;
			private static int dropRate;
			private static int dropItemId;
			private static Command[] commands;
			private static int commandCount;
			int[] keyStates = new int[8];
			public int anmiState = -1;
			private boolean busy;
			private int animTick;
			private int animPhase;
			private static Image[] animFrames2;//动画图片
			private static Image[] effectFramesB;//效果图

			private void paintPhase() {
					g.setClip(0, 0, screenWidth, screenHeight);
					switch (animPhase) {
					case 0:
							    int optionWidth = GameCanvas.smallFont.stringWidth(optionLabels[0]);
							    int secondWidth = GameCanvas.smallFont.stringWidth(optionLabels[1]);
							    // The total width is both labels plus the icon plus 6, leaving a 3
							    // px gap on each side of the icon. The row is centred on the
							    // screen.
							    int startX = (GameCanvas.screenWidth - (optionWidth + secondWidth + GameCanvas.animFrames2[0].getWidth() + 6)) / 2;
							    g.setColor(16711680);
							    g.drawString(optionLabels[0], startX, GameCanvas.screenHeight - 25, 20);
							    g.drawString(optionLabels[1], startX + optionWidth + GameCanvas.animFrames2[0].getWidth() + 6, GameCanvas.screenHeight - 25, 20);
							    // 按键图标闪烁
							    boolean visible = false;
							    // The icon is hidden only when animTick % 20 is 9 or 11, which
							    // gives a short flicker once every 20 ticks.
							    if (animTick % 20 <= 8 || animTick % 20 >= 12 || animTick % 2 == 0) {
										    visible = true;
							    }
							    if (visible) {
										    g.drawImage(GameCanvas.animFrames2[0], startX + optionWidth + 3, GameCanvas.screenHeight - 25, 20);
										    // This clip is a 6 px wide window centred on the icon,
										    // so only that slice of effectFramesB[4] shows
										    // through.
										    g.setClip(startX + optionWidth + 3 + (GameCanvas.animFrames2[0].getWidth() - 6) / 2, GameCanvas.screenHeight - 25 + (GameCanvas.animFrames2[0].getHeight() - 10) / 2, 6, 20);
										    g.drawImage(GameCanvas.effectFramesB[4], startX + optionWidth + 3 + (GameCanvas.animFrames2[0].getWidth() - 6) / 2, GameCanvas.screenHeight - 25 + (GameCanvas.animFrames2[0].getHeight() - 10) / 2, 20);
							    }
							    break;
					case 1:
							    int centerX = cameraX + player.x;
							    int centerY = cameraY + player.y;
							    int frameWidth = GameCanvas.animFrames2[0].getWidth();
							    int frameHeight = GameCanvas.animFrames2[0].getHeight();
							    // The four surrounding icons show for steps 3 to 9 of each 20-tick
							    // cycle. The second layer below starts at step 5.
							    if (animTick / 2 % 10 >= 3) {
										    int x = centerX + player.width;
										    int y = centerY + 10;
										    g.setClip(x, y, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[0], x, y, 20);
										    g.setClip(centerX + player.width + (frameWidth - 6) / 2, centerY + 10 + (frameHeight - 10) / 2, 6, 10);
										    g.drawImage(GameCanvas.effectFramesB[3], centerX + player.width + (frameWidth - 6) / 2, centerY + 10 + (frameHeight - 10) / 2, 20);
										    g.setClip(centerX - GameCanvas.animFrames2[0].getWidth() + 5, centerY - 10, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[0], centerX - GameCanvas.animFrames2[0].getWidth() + 5, centerY - 10, 20);
										    g.setClip(centerX - GameCanvas.animFrames2[0].getWidth() + (frameWidth - 6) / 2 + 5, centerY - 10 + (frameHeight - 10) / 2, 6, 10);
										    g.drawImage(GameCanvas.effectFramesB[0], centerX - GameCanvas.animFrames2[0].getWidth() + (frameWidth - 6) / 2 + 5, centerY - 10 + (frameHeight - 10) / 2, 20);
										    g.setClip(centerX + 15, centerY - frameHeight + 3, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[0], centerX + 15, centerY - frameHeight + 3, 20);
										    g.setClip(centerX + 15 + (frameWidth - 6) / 2, centerY - frameHeight + (frameHeight - 10) / 2 + 3, 6, 10);
										    g.drawImage(GameCanvas.effectFramesB[2], centerX + 15 + (frameWidth - 6) / 2, centerY - frameHeight + (frameHeight - 10) / 2 + 3, 20);
										    g.setClip(centerX - frameWidth + 14, centerY + player.height / 2, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[0], centerX - frameWidth + 14, centerY + player.height / 2, 20);
										    g.setClip(centerX - frameWidth + (frameWidth - 6) / 2 + 14, centerY + player.height / 2 + (frameHeight - 10) / 2, 6, 10);
										    g.drawImage(GameCanvas.effectFramesB[1], centerX - frameWidth + (frameWidth - 6) / 2 + 14, centerY + player.height / 2 + (frameHeight - 10) / 2, 20);
							    }
							    if (animTick / 2 % 10 >= 5) {
										    int x = centerX + player.width + GameCanvas.animFrames2[0].getWidth();
										    int y = centerY + 20;
										    g.setClip(x, y, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[1], x - 87, y, 20);
										    g.setClip(centerX - GameCanvas.animFrames2[0].getWidth() - 29 + 7, centerY - 25, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[1], centerX - GameCanvas.animFrames2[0].getWidth() - 29 + 7, centerY - 25, 20);
										    g.setClip(centerX + 30, centerY - frameHeight - 10 - 5, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[1], centerX + 30 - 29, centerY - frameHeight - 10 - 5, 20);
										    g.setClip(centerX - frameWidth - 2, centerY + player.height / 2 + frameHeight - 2, frameWidth, frameHeight);
										    g.drawImage(GameCanvas.animFrames2[1], centerX - frameWidth - 2 - 58, centerY + player.height / 2 + frameHeight - 2, 20);
							    }
							    // After about 50 ticks the frames are released, which also clears
							    // busy.
							    if (animTick > 50) {
										    this.releaseImages();
							    }
							    break;
					default:
						break;
					}
					animTick++;
			}

			public final void releaseImages() {
					busy = false;
					animFrames2 = null;
					System.gc();
			}

			protected final void showNotify() {
					dialogIndex = 1;
			}

			protected final void hideNotify() {
					// Music is left playing when activeSkillId is 3. The last key is released so a
					// key held while hidden does not stay down.
					if (state >= 2 && activeSkillId != 3) {
							    stopMusic();
					}
					dialogIndex = 1;
					keyReleased(lastKey);
					showMessageDialog(5);
			}
			
			private void startMusic() {
					if (gameState == 0) {
							    return;
					}
					try {
							    bgmPlayer.start();
							    return;
					} catch (Exception ex) {
					}
			}
			
			private void stopMusic() {
					if (gameState == 0) {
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
										    // 400 is Player.STARTED. Stop is attempted only while
										    // playing, and deallocate and close still run if it
										    // throws. Nulling the field makes a second call do
										    // nothing.
										    if (bgmPlayer.getState() == 400) {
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
					// gameState is set before startMusic and cleared after stopMusic, because both
					// methods return early while it is 0.
					if (gameState == 0) {
							    gameState = 1;
							    startMusic();
							    return;
					}
					stopMusic();gameState = 0;
			}
			
			public static void saveSoundSetting() {
					byte[] data;
					(data = new byte[1])[0] = gameState;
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
					
					animTick2 = 0;
					bgImg = null;
					digitImages = new Image[11];
					
					try {
							    digitImages[0] = Image.createImage("/m0.png");
					} catch (Exception ex) {
					}
					// Missing images m1 to m10 are logged and left null. A missing m0 is left null
					// without logging.
					for (int numIndex = 1; numIndex < digitImages.length; numIndex++) {
							    digitImages[numIndex] = loadImage(new StringBuffer("/m")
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
												    haveRecord = true;
												    System.out.println("haveRecord");
							    } else {
												    haveRecord = false;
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
			private static int findCommandIndex(String name) {
					for (int i = 0; i < commandCount; i++) {
							    if (commands[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
												    return i;
							    }
					}
					return -1;
			}

			// 运算符: < = > ! 以及 ] 表示 >=, [ 表示 <=
			private boolean evalComparison(String expr) {
					Object v = null;
					int code = 0;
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
					
					// The right side is a command name or a decimal literal. A name that is not
					// found falls through to Integer.valueOf, which throws NumberFormatException
					// on non-digits. An unknown left-side name compares as -1.
					if (lookupValue(s) == -1) {
							    String raw = s;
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
			 * Returns -1 both for an unknown name and for a command whose value is -1.
			 */
			private static int lookupValue(String key) {

					for (int i = 0; i < commandCount; i++) {
							    if (commands[i].name.toLowerCase().compareTo(key.toLowerCase()) == 0) {
										    return commands[i].value;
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
			 * A token that names a command gives that command's value. Otherwise the untrimmed
			 * argument is parsed as an integer.
			 */
			private int argAsInt(String cmdLine, int index) {
					String token = extractArg(cmdLine, index).trim();
					if (findCommandIndex(token) >= 0) {
							    return lookupValue(token);
					}
					return Integer.valueOf(extractArg(cmdLine, index));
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
					if (animTicks == 3) {
							    if (dropItemId < dropRate) {
												    // Lines starting with '1' run without advancing
												    // dropItemId here. Other lines advance it by one per
												    // call.
												    if (scriptLines[dropItemId].charAt(0) == '1') {
														    executeCommand(scriptLines[dropItemId]);
														    return;
												    }

												    executeCommand(scriptLines[dropItemId]);
												    dropItemId++;
												    return;
							    }
							    // Once all dropRate lines have run, the script is cleared and
							    // animTicks moves to 5, so this method does nothing on later
							    // calls.
							    clearScriptLines();
							    animTicks = 5;
					}
			}
			
}
