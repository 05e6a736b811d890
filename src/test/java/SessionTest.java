import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One run from launch to Quit in a MIDlet of its own; the names sort in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest extends HeadlessHost {

    // the placeholder colour of intro.png
    static final int INTRO = 0xFAC83C;

    @Test
    public void launchShowsTheIntroAndStartWorksAfterIt() throws Exception {
        await(canvas);
        assertTrue(out.toString().contains(INTRO_TUNE));
        canvas.paint(screen.getGraphics());
        assertEquals(INTRO, centre());
        command("Start");
        assertEquals(-1, canvas.gameState);
        // the second picture is loaded on the frame after introTicks reaches 25
        for (int i = 0; i < 150 && centre() != INTRO2; i++) {
            Thread.sleep(50);
            canvas.paint(screen.getGraphics());
        }
        assertEquals(INTRO2, centre());
        command("Start");
        await(midlet.nameBox);
        assertEquals("Input name", midlet.nameBox.getTitle());
    }

    @Test
    public void nameIsAskedOnceAndABlankOneRefused() throws Exception {
        command("Ok");
        await(midlet.alert);
        assertEquals("Name must not be blank", midlet.alert.getString());
        midlet.nameBox.setString("Sam");
        command("Ok");
        await(midlet.messageForm);
        assertTrue(midlet.messageItem.getText().startsWith("Stage 1:"));
        command("Continue");
        await(canvas);
        // pausing and resuming keeps the game that is going on
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(canvas, midlet.gameCanvas);
        command("Reset");
        command("Start");
        await(midlet.messageForm);
        assertTrue(midlet.messageItem.getText().startsWith("Stage 1:"));
    }

    @Test
    public void quitEndsTheMidlet() {
        command("Quit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
