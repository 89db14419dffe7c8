package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode as a user would start it (JSR-75
 * file system registered, records kept in files), sends keys through the emulator's display, and
 * reads the program's state. The program's classes live in the emulator's MIDlet class loader, so
 * they are reached by name and reflection. Each test class runs in its own JVM (see pom.xml) and
 * gets its own home folder under target/phones/, holding the memory card and the record stores.
 */
public final class Phone {
    /** MicroEmulator's default device key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, DELETE = -8, STAR = '*', POUND = '#';

    /**
     * Set by home(). A Phone built before that has its card resolved relative to the working
     * directory.
     */
    private static File home;

    /** The memory card root "e/", as the file browser shows it. */
    public final File card;
    public final MIDlet midlet;
    private final DisplayAccess display;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        // This is the display of the MIDlet current at construction, so a restart needs the new
        // Phone that restart() returns.
        this.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        this.card = new File(home, ".microemulator/filesystem/e");
    }

    /** A new home folder for the test class, emptied, with an empty memory card. */
    public static File home(Class<?> test) throws IOException {
        home = new File("target/phones/" + test.getSimpleName()).getAbsoluteFile();
        // Record stores and card files from an earlier run are removed, so every class starts as
        // on a first run.
        delete(home);
        new File(home, ".microemulator/filesystem/e").mkdirs();
        new File(home, ".microemulator/filesystem/c").mkdirs();
        // The emulator keeps its .microemulator folder under user.home, so this must precede
        // start().
        System.setProperty("user.home", home.getPath());
        return home;
    }

    /** Starts the MIDlet (after home()) and waits until its first screen is up. */
    public static Phone start() {
        // After a restart the old MIDlet may still be current; the wait below must skip it.
        Object before = MIDletBridge.getCurrentMIDlet();
        // File-backed record stores and the JSR-75 file system, so the card and stores live under
        // home.
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "com.veltenia.anyview.Anyview"});
        // An array lets the lambda hand the new Phone out.
        final Phone[] p = new Phone[1];
        waitFor("the MIDlet to start", () -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m == null || m == before || !m.getClass().getName().endsWith("Anyview")) {
                return false;
            }
            p[0] = new Phone((MIDlet) m);
            // Both canvas and screen must exist; earlier, state reads through them would meet
            // nulls.
            return p[0].canvas() != null && p[0].screen() != null;
        });
        p[0].idle();
        return p[0];
    }

    /** Starts the MIDlet with the first-run page already closed: the main menu is on top. */
    public static Phone startAtMainMenu() {
        Phone p = start();
        // The first-run page shows as a popup; the right soft key closes it.
        p.waitFor("the first-run page", () -> p.popups().size() > 0);
        p.key(SOFT_RIGHT);
        p.waitFor("the main menu", () -> p.popups().isEmpty());
        return p;
    }

    /** From the main menu: exits through Menu, Exit, and starts the program again on the same home. */
    public Phone restart() {
        // This only works from the main menu: Menu, then '7' for Exit.
        key(SOFT_LEFT);
        key('7');
        // Waits until the old MIDlet is no longer current, whether none is or a new one is.
        waitFor("the exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        return start();
    }

    public void key(int code) {
        display.keyPressed(code);
        // A press and a release, then idle(), so the key's effects are visible to the next line.
        display.keyReleased(code);
        idle();
    }

    public void keys(int... codes) {
        for (int c : codes) {
            key(c);
        }
    }

    /** The left soft key (the menu), then the rows picked by their number keys. */
    public void menu(char... rows) {
        key(SOFT_LEFT);
        for (char row : rows) {
            key(row);
        }
    }

    /** Gives the lcdui command of this label on the TextBox or Form shown, as its soft key does. */
    public void command(String label) {
        command(shown(), label);
    }

    /** Gives the lcdui command of this label on the displayable (a TextBox or Form), as its soft key does. */
    public void command(Object displayable, String label) {
        for (Object c : (Vector<?>) call(displayable, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                // The access of the MIDlet current now is used, not this Phone's stored display.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, (Displayable) displayable);
                idle();
                return;
            }
        }
        // The first command with an equal label wins; none fails the test.
        fail("no command " + label + " on " + displayable);
    }

    public void tap(int x, int y) {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        idle();
    }

    /**
     * Waits until the program has handled what was sent (key events queue on the display's event
     * thread), then lets its own threads settle. A restart's new MIDlet may be current by then.
     */
    public void idle() {
        CountDownLatch handled = new CountDownLatch(1);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // The countdown queues behind the events already sent, so it runs once they are handled;
        // with no MIDlet current it uses this one's display.
        Display.getDisplay(current != null ? current : midlet).callSerially(handled::countDown);
        try {
            // After 10 s without the countdown it goes on anyway, and the sleep gives the
            // program's own threads time.
            handled.await(10, TimeUnit.SECONDS);
            Thread.sleep(150);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polled every 50 ms for up to 20 s; fail() throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---- the program's state

    public Class<?> cls(String name) {
        try {
            // A name with no dot is taken as being in package unnamed, loaded through the MIDlet's
            // class loader and initialised.
            return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                    midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The Navigator canvas. */
    public Object canvas() {
        return get("AppCore", "canvas");
    }

    /** The base screen under the popups. */
    public Object screen() {
        // Null until the program has built its canvas.
        return canvas() == null ? null : get(canvas(), "screen");
    }

    public List<Object> popups() {
        Object v = get(canvas(), "popups");
        // A copy, so the program changing its vector later does not affect the caller; empty when
        // there are no popups.
        return v == null ? Collections.emptyList() : new ArrayList<Object>((Vector<?>) v);
    }

    /** The topmost popup, or the screen. */
    public Object top() {
        List<Object> p = popups();
        return p.isEmpty() ? screen() : p.get(p.size() - 1);
    }

    /**
     * The lcdui Displayable the running MIDlet shows (the canvas, or a TextBox or Form), null while
     * none runs. A restart's new MIDlet may be current.
     */
    public Displayable shown() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** A label in the UI language (read each time: the language may have been switched). */
    public String label(String key) {
        return (String) call("LocalizedStrings", "get", key);
    }

    /** A field of an object, or a static field when target is a class name. */
    public Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public void set(Object target, String name, Object value) {
        try {
            Field f = field(target, name);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(Object target, String name) {
        // Searched from the object's class up through its superclasses, so a field of the subclass
        // hides one of the same name above.
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    /** Calls a method (found by name and argument count), static when target is a class name. */
    public Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only name and count are matched. Among overloads with the same count, whichever
                // getDeclaredMethods lists first is called.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // The program's own exception becomes the cause, not the reflection
                        // wrapper.
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + target);
    }

    /** Creates one of the program's objects. */
    public Object make(String className, Object... args) {
        for (java.lang.reflect.Constructor<?> k : cls(className).getDeclaredConstructors()) {
            if (k.getParameterCount() == args.length) {
                try {
                    k.setAccessible(true);
                    return k.newInstance(args);
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // Wrong argument types throw IllegalArgumentException, so the next constructor
                    // with the same count is tried.
                    if (e instanceof IllegalArgumentException) {
                        continue;
                    }
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no constructor for " + className);
    }

    /** Every label in a screen's item tree (item texts and list rows), in order. */
    public String text(Object node) {
        StringBuilder sb = new StringBuilder();
        collect(node, sb);
        return sb.toString();
    }

    private void collect(Object node, StringBuilder sb) {
        if (node == null) {
            return;
        }
        // Each string field among text, title and name adds one line, in that order.
        for (String f : new String[] {"text", "title", "name"}) {
            try {
                Object v = get(node, f);
                if (v instanceof String) {
                    sb.append(v).append('\n');
                }
            } catch (AssertionError ignored) {
                // no such field
            }
        }
        // Children and items are walked depth first, keeping their order.
        for (String f : new String[] {"children", "items"}) {
            try {
                Object v = get(node, f);
                if (v instanceof Vector) {
                    for (Object child : (Vector<?>) v) {
                        collect(child, sb);
                    }
                }
            } catch (AssertionError ignored) {
                // no such field
            }
        }
    }

    // ---- files on the memory card

    public File put(String path, byte[] data) throws IOException {
        File f = new File(card, path);
        // Folders on the path are created as needed, so tests can write nested card paths.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    public static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path; such a path is just deleted.
        // Failed deletions are ignored.
        File[] list = f.listFiles();
        if (list != null) {
            for (File c : list) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Waits until the topmost screen is of the named class. */
    public Object waitTop(final String className) {
        // The simple class name is compared, so the package does not matter.
        waitFor("a " + className, () -> top() != null && top().getClass().getSimpleName().equals(className));
        return top();
    }
}
