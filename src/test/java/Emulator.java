import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window and presses its keys, as the
 * emulator's own key handling does.
 */
final class Emulator {
    private Emulator() {
    }

    /**
     * Runs iApp.startApp on this thread and returns once it has returned.
     */
    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--quiet", "--appclassloader", "system", "--resizableDevice", "240", "320", "iApp"});
    }

    /**
     * Holds the key for a few frames, so the game loop sees it, then lets it go.
     */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Presses the key again and again until the game shows it took it.
     */
    static void pressUntil(int keyCode, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no key took us to " + what);
            }
            press(keyCode);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
