/*
 * Stand-in for the phone's tone device, for MicroEmulator, whose own Manager gives no player for
 * the tone device. It is on the classpath of the tests and of the README's start command, before
 * microemu-midp, and never in the suite jar: a phone has its own Manager. There is no audio
 * device here, so a started sequence is sounded by writing its notes to standard output.
 */
package javax.microedition.media;

import javax.microedition.media.control.ToneControl;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    public static Player createPlayer(String locator) throws MediaException {
        if (!TONE_DEVICE_LOCATOR.equals(locator)) {
            throw new MediaException("Only the tone device is here: " + locator);
        }
        return new TonePlayer();
    }

    static class TonePlayer extends BasicPlayer implements ToneControl {

        byte[] sequence = new byte[0];

        public Control getControl(String controlType) {
            return "ToneControl".equals(controlType) ? this : null;
        }

        public Control[] getControls() {
            return new Control[]{this};
        }

        public void setSequence(byte[] sequence) {
            this.sequence = sequence;
        }

        // Reads the event pairs after the version pair; a note or SILENCE with its duration is
        // sounded, any other event (tempo, resolution, volume, blocks) is passed over.
        public synchronized void start() throws MediaException {
            super.start();
            StringBuffer line = new StringBuffer("tone:");
            for (int i = 2; i + 1 < sequence.length; i += 2) {
                if (sequence[i] >= SILENCE) {
                    line.append(' ').append(sequence[i]).append('/').append(sequence[i + 1]);
                }
            }
            System.out.println(line);
        }

        public void close() {
            setState(CLOSED);
        }

        public String getContentType() {
            return "audio/x-tone-seq";
        }
    }
}
