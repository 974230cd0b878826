/*
 * startApp keeps the MIDlet instance for exitApp and shows one shared GameCanvas; exitApp runs
 * destroyApp, which saves the sound setting and closes the player, and then tells the platform the
 * MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the one game canvas and shows it.
 */
public final class iApp extends MIDlet {
    static GameCanvas world;
    private static iApp midlet;

    protected void startApp() {
        midlet = this;
        // Resuming after a pause shows the same canvas again.
        if (world == null) {
            world = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(world);
    }

    protected void pauseApp() {
    }

    /**
     * Keeps the sound setting for the next start and lets the music go.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.saveSoundSetting();
        world.closePlayer();
    }

    /**
     * Needs startApp to have run first, since midlet is set there.
     */
    static void exitApp() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
