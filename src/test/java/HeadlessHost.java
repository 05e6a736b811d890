import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the host does, in MicroEmulator with no display, once for each test class,
 * and reads what a user would see of it.
 */
public abstract class HeadlessHost {

    // the placeholder colours of intro2.png, bg1.png and bg2.png
    static final int INTRO2 = 0xFA96C8, BG1 = 0x785A3C, BG2 = 0x5A5A82;
    static final String INTRO_TUNE = "tone: 55/3 59/3 62/3 59/3 62/3 67/3 62/3 67/3 71/3 67/3 71/3 74/3 71/3 74/3 79/3";
    static final String HIT_TONE = "tone: 59/1 47/1";
    // entries of enemyActionPattern: 1 attacks, 2 stands idle
    static final int ATTACK = 1, IDLE = 2;

    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static RanGirlsMidlet midlet;
    static RanGirlsMidlet.GameCanvas canvas;
    static Image screen;

    @BeforeClass
    public static void launch() {
        System.setOut(new PrintStream(out, true));
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "RanGirlsMidlet"});
        midlet = (RanGirlsMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    static void command(String label) {
        canvas.commandAction(new Command(label, Command.SCREEN, 1), null);
    }

    static void await(Displayable shown) throws InterruptedException {
        for (int i = 0; i < 40 && midlet.display.getCurrent() != shown; i++) {
            Thread.sleep(50);
        }
        assertSame(shown, midlet.display.getCurrent());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The colour at the middle of the screen, where the intro picture stands. */
    static int centre() {
        return pixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    static int count(String line) {
        return out.toString().split(line, -1).length - 1;
    }
}
