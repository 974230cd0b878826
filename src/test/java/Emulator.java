/*
 * Every helper drives the game from the test thread: start and title launch it, press, hold and
 * pressUntil send key codes to the current display, waitFor polls a condition, and get and
 * scriptVar read game state by reflection. level1 and systemMenu chain these into the key
 * sequences the tests share; 42 is the code of the * key.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window and presses its keys, as the
 * emulator's own key handling does. Record stores are files under user.home, emptied at the first
 * start of a test.
 */
final class Emulator {
    /**
     * --appclassloader system loads the game from the test class path, so the tests see the very
     * GameCanvas and Actor classes, with their static fields, that the game runs with.
     */
    private static final String[] ARGS = {"--quiet", "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "iApp"};

    private Emulator() {
    }

    /**
     * Runs iApp.startApp on this thread and returns once it has returned.
     */
    static void start() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        // Headless.main returns once startApp has, so the game may still be loading; callers wait
        // with waitFor.
        Headless.main(ARGS);
    }

    /**
     * Starts the game anew, as a new run of the phone would: the emulator and the game are loaded
     * afresh, and only the record stores are kept. Returns the new run's GameCanvas class.
     */
    static Class<?> startAgain() throws Exception {
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = new File(path[i]).toURI().toURL();
        }
        // The parent is the platform loader rather than the system loader, so Headless, GameCanvas
        // and every other class on the path load again with fresh static fields; the returned
        // class is not the test's GameCanvas and can only be used by reflection.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        loader.loadClass(Headless.class.getName()).getMethod("main", String[].class).invoke(null, (Object) ARGS);
        return loader.loadClass("GameCanvas");
    }

    /**
     * Reads a field of the game, private ones included: a static one of a class, or one of an
     * object.
     */
    static Object get(Object owner, String name) {
        try {
            // A Class owner names a static field, read with a null receiver; getDeclaredField sees
            // only fields declared on that exact class.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The value of a script variable.
     */
    static int scriptVar(String name) {
        try {
            java.lang.reflect.Method method = GameCanvas.class.getDeclaredMethod("getScriptVar", String.class);
            method.setAccessible(true);
            return (Integer) method.invoke(null, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Holds the key for a few frames, so the game loop sees it, then lets it go.
     */
    static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 200);
    }

    /**
     * Holds the key for a while, then lets it go.
     */
    static void hold(int keyCode, long millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(millis);
        display.keyReleased(keyCode);
        // With this 100 ms gap, one press takes about 300 ms in all.
        Thread.sleep(100);
    }

    /**
     * Stands a unit against the player's right side, the side the player faces at the start.
     */
    static void besidePlayer(Actor unit) {
        unit.posX = GameCanvas.player.posX + 14;
        unit.posY = GameCanvas.player.posY;
    }

    /**
     * Presses the key again and again until the game shows it took it.
     */
    static void pressUntil(int keyCode, String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each press, so nothing is pressed if it already holds;
        // at about 300 ms a press, the 10 s limit allows some 33 presses.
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
        // Polls every 10 ms and fails with an AssertionError naming what once millis have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Starts the game and waits until the title menu takes keys, with the cursor on its first
     * entry.
     */
    static GameCanvas title() throws InterruptedException {
        start();
        waitFor("the title menu", () -> GameCanvas.state == 2, 10000);
        GameCanvas canvas = iApp.world;
        // Moving the cursor to entry 1 proves the menu is taking keys; one press left brings it
        // back to entry 0.
        pressUntil(-4, "the second entry", () -> canvas.cursor == 1);
        press(-3);
        return canvas;
    }

    /**
     * Starts a new game from the title, skips the opening with * and waits for play on level 1.
     */
    static GameCanvas level1() throws Exception {
        GameCanvas canvas = title();
        press(-5);
        waitFor("the opening", () -> GameCanvas.state == 8, 20000);
        // * is pressed until levelPak names level 1's pack.
        pressUntil(42, "level 1", () -> "/1.pak".equals(get(canvas, "levelPak")));
        // Play must then start with the player and four other units placed.
        waitFor("play on level 1", () -> GameCanvas.state == 6 && actors().length == 5, 20000);
        return canvas;
    }

    /**
     * Opens the system menu from play and picks an entry.
     */
    static void systemMenu(GameCanvas canvas, int entry) throws InterruptedException {
        pressUntil(-7, "the system menu", () -> GameCanvas.state == 11);
        // Unlike pressUntil, this loop has no time limit, so an entry the cursor never reaches
        // keeps it pressing down forever.
        while (canvas.cursor != entry) {
            press(-2);
        }
        press(-5);
    }

    /**
     * The units on the map, the player first.
     */
    static Actor[] actors() {
        // Only the first actorCount slots of the actors array are in use.
        Actor[] placed = new Actor[(Integer) get(GameCanvas.class, "actorCount")];
        System.arraycopy((Actor[]) get(GameCanvas.class, "actors"), 0, placed, 0, placed.length);
        return placed;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a missing path or a plain file; children go first because
        // File.delete fails on a non-empty directory.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
