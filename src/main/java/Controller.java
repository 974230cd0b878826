/*
 * Each paid prompt's body is drawn by one of the draw*Text methods, all routed through drawText,
 * which lays the lines out in white under the prompt's title and ends with the line asking to buy
 * by SMS. The purchase itself runs off the paint thread: show sets GameCanvas.paused and starts an
 * ActionThread, and isConfirmed reports what SmsBilling.pay returns. invincible is static, and
 * nothing in this class clears it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The paid prompts of the system menu: their body text, and the SMS payment behind their yes.
 */
final class Controller {
    /**
     * Set once invincibility is bought: the player then takes no melee damage.
     */
    static boolean invincible;
    GameCanvas canvas;

    Controller(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Pauses the game while ActionThread sends the payment and applies the answer.
     */
    void show() {
        // paused is set before the thread starts, so the game is already held when the payment
        // begins.
        GameCanvas.paused = true;
        new ActionThread(this).start();
    }

    /**
     * Sends the payment SMS for the current prompt; true once it is charged.
     */
    static boolean isConfirmed() {
        return SmsBilling.pay();
    }

    static void drawRefillText(int x, int y) {
        drawText(new String[] {"\u751f\u547d\u548c\u5185\u529b", "\u5168\u90e8\u6062\u590d\u3002"}, x, y);
    }

    static void drawLevelUpText(int x, int y) {
        drawText(new String[] {"\u7acb\u5373\u63d0\u5347\u4e00\u7ea7\uff0c", "\u751f\u547d\u5168\u6ee1\u3002"}, x, y);
    }

    static void drawInvincibleText(int x, int y) {
        drawText(new String[] {"\u83b7\u5f97\u65e0\u654c\u91d1\u8eab\uff0c", "\u4e0d\u53d7\u602a\u7269\u7684\u653b\u51fb\u3002"}, x, y);
    }

    static void drawItemPackText(int x, int y) {
        drawText(new String[] {"\u83b7\u5f97\u4ed9\u8c46\u548c", "\u51ac\u590f\u8349\u5404\u4e94\u4e2a\u3002"}, x, y);
    }

    static void drawGearPackText(int x, int y) {
        drawText(new String[] {"\u83b7\u5f97\u56db\u4ef6", "\u6781\u54c1\u88c5\u5907\u3002"}, x, y);
    }

    static void drawReviveText(int x, int y) {
        drawText(new String[] {"\u751f\u547d\u5168\u90e8\u6062\u590d\uff0c", "\u539f\u5730\u590d\u6d3b\u3002"}, x, y);
    }

    /**
     * The skill under the menu cursor goes straight to its highest level.
     */
    void drawSkillText(int x, int y) {
        // Shows column 2 of the skillStats row under canvas.cursor as the target level.
        drawText(new String[] {"\u6280\u80fd\u76f4\u63a5\u5347\u5230", GameCanvas.skillStats[this.canvas.cursor][2] + "\u7ea7\u3002"}, x, y);
    }

    /**
     * The lines go below the title, and a last line asks for the SMS.
     */
    private static void drawText(String[] lines, int x, int y) {
        Graphics g = GameCanvas.graphics;
        g.setColor(0xffffff);
        // The body starts 20 pixels plus panelPadding below y: with y 100 and padding 6, the first
        // line is at 126.
        int lineY = y + 10 + GameCanvas.panelPadding + 10;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 10, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += GameCanvas.lineHeight;
        }
        g.drawString("\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u8d2d\u4e70\uff1f", x + 10, lineY, Graphics.LEFT | Graphics.TOP);
    }
}
