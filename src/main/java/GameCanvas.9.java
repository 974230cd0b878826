import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int[][] frameTable;
	public static String[] menuLabels;
	public static String[] actorNames;
	static byte state;
	static byte phase;
	private Controller helpPanel;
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
	private static Image[] animFrames;
	static Image bgImage;
	private static Image deadImage;
	static Image attackImage;
	static Image iconImage;
	private static Image[] hpImages;
	private static Image[] dialogImages;
	private static Image[] listImages;
	private static Image[] bossFrames;
	private static Image[] effectImages;
	private static Image bannerImage;
	private static Image buttonImage;
	private static Image numberImage;
	private static byte gameState;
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
	private boolean blockedFlag;
	private boolean collisionFlag;
	private int lastTileKey;
	static int animTick2;
	int cursor = 0;
	private int dialogSelection = 0;
	static int panelWidth;
	private static int panelHeight;
	static int messageWidth;
	static int messageHeight;
	private Image iconBuffer;
	public static Graphics graphics;
	public static int activeSkillId;
	private static int animTicks;
	private String[] mapNames;
	private int[] mapIds;
	private String currentMapName;
	private int mapWidth;
	private int labelWidth;
	private boolean compactLayout;
	private int mapLoadStep;
	private int doorCount = 5;
	private int dropMultiplier = 1;
	private int messagePhase;
	private int comboStep = 0;
	private int comboWindow = 0;
	private int comboHits = 0;
	private static int difficulty;
	private int nameWidth;
	int comboCount = 0;
	int[] skillLevels = new int[8];
	private static String[] optionLabels = {"按动", "键跳过动画"};
	public int selectedIndex = -1;
	private String mapName = "";
	static boolean paused;
	private static String[] battleMessages = {"变身成为雄狮! ", "变回到 ", "攻击: ", " 防御: "};
	private static String[] characterNames = {"拉多", "德隆", "医师迪亚"};
	private static String[] mainMenuItems = {"新游戏", "继续游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
	private static String[] onOffLabels = {"关", "开"};

	private void showNotice(String label) {
		// Starts at minus one line height plus 6, so lineHeight 16 gives -22. The text widths are
		// measured once here rather than every frame.
		this.mapLoadStep = -(lineHeight + 6);
		this.doorCount = 5;
		this.messagePhase = 0;
		this.currentMapName = label;
		this.mapWidth = smallFont.stringWidth(this.currentMapName);
		this.labelWidth = smallFont.stringWidth("消息：");
		this.dropMultiplier = 1;
		this.compactLayout = true;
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
		// wide and 158 at 240, scaled by exp/maxExp. Multiplying before dividing keeps small
		// progress from rounding to zero. maxExp must be non-zero.
		graphics.setClip(41, barY + 13, (47 + (screenWidth - 176) / 2 << 1) * player.exp / player.maxExp, 15);

		// gradient from red towards yellow across the bar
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
	 * comboStep.
	 */
	private void drawLevelUpPanel() {
		// This reads (7 - comboStep) << 4, in 16-pixel rows, so comboStep 0 sits at 153 and 7 at
		// 41, matching the slot rows below. comboStep indexes skillInfos and the 8-entry
		// skillLevels, so it must be 0..7.
		int panelY = 40 + (7 - this.comboStep << 4) + 1;
		// slide the label in, hold it, then slide it back out
		switch (difficulty) {
			case 0:
				this.comboWindow += 8;
				// The label moves in by 8 pixels per frame and stops at x = 16.
				if (this.comboWindow > 16) {
					this.comboWindow = 16;
					difficulty = 1;
				}
				break;
			case 1:
				// The label holds for 21 frames before sliding out.
				if (++this.comboHits > 20) {
					difficulty = 2;
				}
				break;
			case 2:
				this.comboWindow -= 8;
				// The label slides out until its right edge is at 11, under the 19-pixel column
				// drawn after it.
				if (this.comboWindow < 16 - this.nameWidth - 5) {
					this.comboWindow = 16 - this.nameWidth - 5;
				}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16776960);
		graphics.fillRoundRect(this.comboWindow, panelY, this.nameWidth, lineHeight, 2, 4);
		graphics.setColor(0);
		graphics.drawString(new StringBuffer(String.valueOf(skillInfos[this.comboStep][0])).append(this.skillLevels[this.comboStep]).append("级").toString(), this.comboWindow + 5, panelY, 20);
		graphics.setColor(12820074);
		// The column is painted after the label so the label appears to slide out from behind it.
		graphics.fillRect(0, 40, 19, 131);
		graphics.setColor(5392431);
		graphics.fillRect(1, 41, 17, 129);
		graphics.drawImage(bossFrames[0], 1, 41, 20);

		for (int slot = 7; slot >= 0; --slot) {
			// Slots below 8 - comboCount get bossFrames[1]. For example, comboCount 3 covers slots
			// 0..4 and leaves the bottom three showing bossFrames[0].
			if (slot < 8 - this.comboCount) {
				graphics.drawImage(bossFrames[1], 1, 40 + (slot << 4) + 1, 20);
			}
		}

		drawHighlight(1, panelY, 16, 16);
	}

	private static int measureText(String text) {
		char[] chars = text.toCharArray();
		int charsWidth;
		// Widths always come from largeFont, whatever font is currently set.
		return charsWidth = largeFont.charsWidth(chars, 0, chars.length);
	}

	private void drawMainMenu(int x, int y) {

		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		Object placeholder = null;

		for (int cur = 0; cur < gameMenuOptions.length; ++cur) {
			graphics.setColor(16777215);
			String label = gameMenuOptions[cur];
			// Entry 7 gets an on/off suffix from onOffLabels[gameState], so gameState must be 0 or
			// 1. Centring uses the width without the suffix.
			if (activeSkillId != 3 && cur == 7) {
				label = new StringBuffer(String.valueOf(gameMenuOptions[cur])).append(onOffLabels[gameState]).toString();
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

	private void drawSettingDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[1], x + (panelWidth >> 1) - measureText(gameMenuOptions[1]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawSettingText(x, y);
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

	private void drawHelpDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[2], x + (panelWidth >> 1) - measureText(gameMenuOptions[2]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawHelpText(x, y);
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

	private void drawAboutDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[4], x + (panelWidth >> 1) - measureText(gameMenuOptions[4]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawAboutText(x, y);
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

	private void drawExitDialog(int x, int y) {

		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[5], x + (panelWidth >> 1) - measureText(gameMenuOptions[5]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawExitText(x, y);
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

	private void drawRestoreDialog(int x, int y) {
		drawFrame(listImages, x, y, panelWidth, panelHeight);
		graphics.setClip(x, y, panelWidth, panelHeight);
		graphics.setColor(16777215);
		graphics.setFont(titleFont);
		graphics.drawString(gameMenuOptions[3], x + (panelWidth >> 1) - measureText(gameMenuOptions[3]) / 2, y + 10, 20);
		graphics.setFont(largeFont);
		Controller.drawRestoreText(x, y);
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
		this.helpPanel.drawSkillText(x, y);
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

	private void updateTriggers(int direction) {
		if (player.controlLock == 1) {
			return;
		}

		player.setDirection(direction);
		// This is the row-major index of the collision box centre, row * mapCols + col. A centre
		// at (40, 50) with 16-pixel tiles and 20 columns gives 3*20 + 2 = 62.
		int tileKey = (player.worldY + player.boxY + (player.boxHeight >> 1)) / this.tileHeight * this.mapCols + (player.worldX + player.boxX + (player.boxWidth >> 1)) / this.tileWidth;
		int key = tileKey;
		GameCanvas canvas = this;
		int index = 0;

		// find the map entry bound to the tile under the player
		int found;
		while (true) {
			if (index >= canvas.mapIds.length) {
				found = -1;
				break;
			}

			if (key == canvas.mapIds[index] && canvas.mapNames[index] != null) {
				found = index;
				break;
			}
			++index;
		}
		int foundIndex = found;

		// A script loads only when the tile key differs from the last recorded one and animTicks
		// is exactly 5. The key is recorded only in the other branch.
		if (found != -1 && this.lastTileKey != tileKey && animTicks == 5) {
			this.mapName = new StringBuffer("/").append(this.mapNames[foundIndex]).toString();
			loadScript(mainPak, this.mapName);
		} else {
			this.lastTileKey = tileKey;
			byte savedDirection = player.direction;

			// Each axis in moveDirections is tested and scrolled on its own, so a blocked axis
			// does not stop movement along the other. The facing is restored afterwards.
			for (int idx = 0; idx < player.moveDirections.length; ++idx) {
				player.faceDirection(player.moveDirections[idx]);
				if (checkMovement(player)) {
					this.scrollCamera(player.moveDirections[idx]);
				}
			}

			player.setDirection(savedDirection);
		}
	}

	private boolean checkMovement(Actor actor) {
		this.blockedFlag = false;
		this.collisionFlag = false;
		// right and bottom are the collision box's top-left corner at the proposed position; left
		// and top are the sprite origin. The horizontal step is twice speed, as in advanceSprite
		// and scrollCamera.
		int right = actor.worldX + actor.boxX;
		int bottom = actor.worldY + actor.boxY;
		int left = actor.worldX;
		int top = actor.worldY;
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
				int clear = 1;
				// Only unhidden, on-screen actors within two tiles of the mover's current position
				// are tested. Contact never blocks movement; the method returns true either way.
				for (int actorIndex = 0; actorIndex < actorCount; ++actorIndex) {
					if (!actors[actorIndex].hidden && this.isOnScreen(actors[actorIndex])) {
						int dxTiles = Math.abs(actors[actorIndex].worldX - actor.worldX) / this.tileWidth;
						int dyTiles = Math.abs(actors[actorIndex].worldY - actor.worldY) / this.tileHeight;

						if (actors[actorIndex].id != actor.id && dxTiles < 2 && dyTiles < 2) {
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
								// other living actor touching actors[0] sets collisionFlag.
								if (actor.kind == 1 && actors[actorIndex].hp > 0) {
									loadScript(mainPak, actors[actorIndex].scriptName);
								} else if (actor.kind != 1 && actorIndex == 0 && actor.hp > 0) {
									this.collisionFlag = true;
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
					actor.worldY -= actor.speed;
					break;
				case 2:
					actor.worldY += actor.speed;
					break;
				case 3:
					actor.worldX -= actor.speed << 1;
					break;
				case 4:
					actor.worldX += actor.speed << 1;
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
		if (actor.worldX + actor.width > -this.cameraX && actor.worldY + actor.height > -this.cameraY && actor.worldX < -this.cameraX + screenWidth && actor.worldY < -this.cameraY + screenHeight) {
			return true;
		}
		return false;
	}

	private static Actor findSpriteById(int id) {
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

	private static Actor findSpriteByName(String name) {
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
		int dir = direction;
		int playerCenterX = player.screenX + (player.width >> 1);
		int playerCenterY = player.screenY + (player.height >> 1);
		int halfScreenW = screenWidth >> 1;
		int halfScreenH = screenHeight >> 1;
		// the camera follows only once the player has reached the screen centre in that direction
		int shouldScroll;
		if (dir == 3) {
			shouldScroll = playerCenterX < halfScreenW ? 0 : 1;
		} else if (dir == 4) {
			shouldScroll = playerCenterX > halfScreenW ? 0 : 1;
		} else if (dir == 1) {
			shouldScroll = playerCenterY < halfScreenH ? 0 : 1;
		} else if (dir == 2) {
			shouldScroll = playerCenterY > halfScreenH ? 0 : 1;
		} else {
			shouldScroll = 1;
		}

		if (shouldScroll != 0) {
			boolean moved;
			int step = player.speed;
			int switchDir = direction;
			GameCanvas canvas = this;
			switch (switchDir) {
				case 1:
					// cameraY is kept within [screenHeight - mapRows*tileHeight, 0]. A 208-pixel
					// screen over 20 rows of 16 gives -112..0. The test is the same as cameraY
					// above the lower bound.
					if (canvas.cameraY - step > screenHeight - canvas.mapRows * canvas.tileHeight - step) {
						canvas.cameraY -= step;
						if (canvas.cameraY < screenHeight - canvas.mapRows * canvas.tileHeight) {
							canvas.cameraY = screenHeight - canvas.mapRows * canvas.tileHeight;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				case 2:
					if (canvas.cameraY < 0) {
						canvas.cameraY += step;
						if (canvas.cameraY > 0) {
							canvas.cameraY = 0;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				case 3:
					// cameraX is kept within [screenWidth - mapCols*tileWidth, 0] and moves twice
					// speed per step.
					if (canvas.cameraX > screenWidth - canvas.mapCols * canvas.tileWidth) {
						canvas.cameraX -= step << 1;
						if (canvas.cameraX < screenWidth - canvas.mapCols * canvas.tileWidth) {
							canvas.cameraX = screenWidth - canvas.mapCols * canvas.tileWidth;
						}
						moved = true;
					} else {
						moved = false;
					}
					break;
				case 4:
					if (canvas.cameraX < 0) {
						canvas.cameraX += step << 1;
						if (canvas.cameraX > 0) {
							canvas.cameraX = 0;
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

	private void scrollToStart(int cols, int rows) {
		this.cameraY = 0;
		this.cameraX = 0;
		player.resetPosition();

		// Each call shifts the camera by the loop's increment (speed*2 across, speed down). For
		// example, 10 columns of 16 at speed 2 take 40 calls. player.speed must be positive or
		// these loops never end.
		for (int offset = 0; offset < cols * this.tileWidth; offset += player.speed << 1) {
			this.scrollCamera(3);
		}

		for (int offset = 0; offset < rows * this.tileHeight; offset += player.speed) {
			this.scrollCamera(1);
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
		animFrames = null;
		listImages = null;
		this.tileSheet = null;
		hpImages = null;
		this.iconBuffer = null;
		bannerImage = null;
		buttonImage = null;
		dialogImages = null;
		iconImage = null;
		clearImageCache();
		this.grid = null;
		this.groundTiles = null;
		coPak = null;
		System.gc();
	}
}
