/*
 * Plays the game from the test thread by setting the canvas's fields and calling paint once for
 * each frame, then checks health, positions, stage text, sounds and stored scores. All tests in
 * the class share one MIDlet, so state carries over from one test to the next. fight() restores a
 * known start before each fight: it resets, starts a game and waits for the story form. frame()
 * pins both fighters in reach before every paint, so each result below traces to a single hit or
 * push.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the MIDlet in MicroEmulator with no display and drives it through its own calls. The game
 * thread only paints the canvas while it is shown, so the fights here are played from the story
 * screen, one paint a frame.
 */
public class RanGirlsMidletTest extends HeadlessHost {

    /**
     * JUnit runs the superclass's launch first, so canvas is already set when this runs.
     */
    @BeforeClass
    public static void introPlaysOut() throws InterruptedException {
        // Polls every 50 ms, with no upper bound, until introTicks reaches 25.
        while (canvas.introTicks < 25) {
            Thread.sleep(50);
        }
        // the second intro picture loads on a frame after that
        Thread.sleep(2 * canvas.frameDelay);
    }

    /** Starts a new game from the intro and stays on the Stage 1 story. */
    static void fight() throws InterruptedException {
        // Reset goes first because an earlier test may have left a fight, a stage or a knockdown
        // in progress.
        command("Reset");
        command("Start");
        // The name box is only filled while playerName is empty; once a test has entered Sam,
        // later starts go straight to the story.
        if (midlet.playerName.equals("")) {
            midlet.nameBox.setString("Sam");
            command("Ok");
        }
        // await polls 40 times at 50 ms, so it gives up after about two seconds.
        await(midlet.messageForm);
        // a knockdown left from the last game plays out first
        while (canvas.playerDown + canvas.enemyDown > 0) {
            frame(IDLE);
        }
    }

    /** One frame with the fighters in reach and the enemy at the given pattern entry. */
    static void frame(int patternEntry) {
        // At 60 apart the fighters are inside the reach of 65 that collides checks. Both positions
        // are reset before every paint, which undoes any push-back from the frame before.
        canvas.playerX = 0;
        canvas.enemyX = 60;
        canvas.frameIndex = patternEntry - 1;
        canvas.paint(screen.getGraphics());
    }

    /** A slash: the wind-up frame, then the frame it lands on an idle enemy. */
    static void strike() {
        canvas.keyPressed(Canvas.KEY_NUM5);
        frame(IDLE);
        frame(IDLE);
    }

    /** Slashes until the enemy is knocked down, and returns how many it took. */
    static int strikesToKnockDown() {
        int strikes = 0;
        // The cap of 20 ends the loop if the enemy never goes down, so a result of 20 means no
        // knockdown.
        while (canvas.enemyDown == 0 && strikes < 20) {
            strike();
            strikes++;
        }
        return strikes;
    }

    /** Waits for the game thread to end the game, and returns the message it shows. */
    static String gameOver() throws InterruptedException {
        // Stops only when gameState is 0 and the game thread is in a timed wait, or after about
        // two seconds.
        for (int i = 0; i < 40 && (canvas.gameState != 0 || canvas.gameThread.getState() != Thread.State.TIMED_WAITING); i++) {
            Thread.sleep(50);
        }
        return midlet.messageItem.getText();
    }

    /** Runs the third round out with these knockdown counts, and returns the game-over message. */
    static String endThirdRound(int playerWins, int enemyWins) throws InterruptedException {
        // Stages count from 0, as Reset sets 0 for Stage 1, so 2 is the third. With a timer of 1,
        // the next frame runs the clock out.
        canvas.stage = 2;
        canvas.playerWins = playerWins;
        canvas.enemyWins = enemyWins;
        canvas.timer = 1;
        frame(IDLE);
        return gameOver();
    }

    @Test
    public void fightHitsPushBackAndEdgesScroll() throws Exception {
        fight();
        strike();
        // One slash takes the enemy from 25 health to 24 and pushes it 15, from 60 to 75.
        assertEquals(24, canvas.enemyHp);
        assertEquals(75, canvas.enemyX);
        frame(ATTACK);
        assertEquals(24, canvas.playerHp);
        // The enemy's hit pushes the player 15 the other way, from 0 to -15.
        assertEquals(-15, canvas.playerX);
        int offset = canvas.bgOffset;
        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.paint(screen.getGraphics());
        canvas.keyReleased(Canvas.KEY_NUM4);
        // One paint with key 4 held moves the player from -15 to -10 and raises bgOffset by one,
        // so the background scrolls at the edge.
        assertEquals(-10, canvas.playerX);
        assertEquals(offset + 1, canvas.bgOffset);
    }

    @Test
    public void stagesEndOnEnemyHealthAndTimerWithAHarderEnemy() throws Exception {
        fight();
        frame(IDLE);
        // The bottom-right pixel shows the stage background's placeholder colour.
        assertEquals(BG1, pixel(screen.getWidth() - 1, screen.getHeight() - 1));
        canvas.enemyHp = 1;
        strike();
        assertTrue(midlet.messageItem.getText().startsWith("Stage 2:"));
        frame(IDLE);
        assertEquals(BG2, pixel(screen.getWidth() - 1, screen.getHeight() - 1));
        canvas.timer = 1;
        frame(IDLE);
        assertTrue(midlet.messageItem.getText().startsWith("Stage 3:"));
        // Stage 3 restores the timer and health, but its enemy takes 8 slashes where Stage 1 took
        // 6.
        assertEquals(300, canvas.timer);
        assertEquals(25, canvas.enemyHp);
        assertEquals(8, strikesToKnockDown());
    }

    @Test
    public void gameOverWinStoresTheScoreAndReturnsToTheIntro() throws Exception {
        try {
            // The exception for a missing store is ignored, so the score below is written as
            // record 1.
            RecordStore.deleteRecordStore("RanGirls");
        } catch (Exception e) {
        }
        fight();
        int tunes = count(INTRO_TUNE);
        // Two knockdowns against one give a win and a score of 2, stored as "Sam|2".
        assertTrue(endThirdRound(2, 1).startsWith("Game Over\nYou Win\nYou 2\nEnemy 1\n\nDiscover secret moves"));
        // Game over plays the intro tune exactly once.
        assertEquals(tunes + 1, count(INTRO_TUNE));
        RecordStore store = RecordStore.openRecordStore("RanGirls", false);
        assertEquals("Sam|2", new String(store.getRecord(1)));
        store.closeRecordStore();
        command("Continue");
        await(canvas);
        canvas.paint(screen.getGraphics());
        assertEquals(INTRO2, centre());
    }

    @Test
    public void highScoreShowsTheStoredNameAndScore() throws Exception {
        canvas.saveScore(99, "Ann", "RanGirls");
        command("High Score");
        await(midlet.messageForm);
        assertEquals("High Score\nAnn 99", midlet.messageItem.getText());
    }

    @Test
    public void instructionsShowTheFiveKeys() throws Exception {
        command("Instructions");
        await(midlet.messageForm);
        String text = midlet.messageItem.getText();
        assertTrue(text.startsWith("1. Press 2 to block\n"));
        assertTrue(text.endsWith("\n5. Press 6 to attack"));
    }

    @Test
    public void resetStopsTheFightAndShowsTheIntro() throws Exception {
        fight();
        // Running out the clock first puts the game into Stage 2, so Reset is checked past the
        // first stage.
        canvas.timer = 1;
        frame(IDLE);
        strike();
        canvas.enemyWins = 1;
        command("Reset");
        assertEquals(0, canvas.gameState);
        assertEquals(0, canvas.stage);
        assertEquals(0, canvas.enemyWins);
        assertEquals(25, canvas.enemyHp);
        assertEquals(canvas.rightLimit - 10, canvas.enemyX);
        canvas.paint(screen.getGraphics());
        // The timer is read only after a paint, once the frame shows 300 again.
        assertEquals(300, canvas.timer);
        assertEquals(INTRO2, centre());
    }

    @Test
    public void soundPlaysTheHitToneOnEnemyAttacksAndPlayerStrikes() throws Exception {
        fight();
        int hits = count(HIT_TONE);
        frame(ATTACK);
        assertEquals(hits + 1, count(HIT_TONE));
        strike();
        assertEquals(hits + 2, count(HIT_TONE));
    }

    @Test
    public void collidesWithinRangeOnBothAxes() {
        // The hit range is strictly under 65 in either x direction; a y distance of 65 also
        // misses.
        assertEquals(1, canvas.collides(0, 0, 64, 0, 65));
        assertEquals(0, canvas.collides(0, 0, 65, 0, 65));
        assertEquals(1, canvas.collides(0, 0, -64, 0, 65));
        assertEquals(0, canvas.collides(0, 0, -65, 0, 65));
        assertEquals(0, canvas.collides(0, 0, 0, 65, 65));
    }

    @Test
    public void playerDownEverySecondHitEnemyAfterMaxHitsPlusOne() throws Exception {
        fight();
        frame(ATTACK);
        assertEquals(0, canvas.playerDown);
        frame(ATTACK);
        assertEquals(1, canvas.playerDown);
        assertEquals(1, canvas.enemyWins);
        for (int i = 0; i < 4; i++) {
            frame(ATTACK);
        }
        // After six enemy attacks, health is 23, and the knockdown has played out.
        assertEquals(23, canvas.playerHp);
        assertEquals(0, canvas.playerDown);
        assertEquals(6, strikesToKnockDown());
        assertEquals(1, canvas.playerWins);
    }

    @Test
    public void blockAndSwingAvoidTheEnemyAttack() throws Exception {
        fight();
        // Key 2 blocks the first attack; key 8 then avoids the next two.
        canvas.keyPressed(Canvas.KEY_NUM2);
        frame(ATTACK);
        canvas.keyPressed(Canvas.KEY_NUM8);
        frame(ATTACK);
        frame(ATTACK);
        assertEquals(25, canvas.playerHp);
        // The fourth attack lands, taking health from 25 to 24.
        frame(ATTACK);
        assertEquals(24, canvas.playerHp);
    }

    @Test
    public void gameOverDrawByKnockdownsAndLossByHealth() throws Exception {
        fight();
        // Equal knockdowns give a draw.
        assertTrue(endThirdRound(1, 1).startsWith("Game Over\nDraw\n"));
        fight();
        canvas.playerWins = 3;
        // Losing all health ends the game as a loss even with 3 knockdowns won.
        canvas.playerHp = 1;
        frame(ATTACK);
        assertTrue(gameOver().startsWith("Game Over\nYou Lose\nYou 3\n"));
    }

    @Test
    public void saveScoreReplacesOnlyALowerScore() {
        // A store with no score gives a single space.
        assertEquals(" ", canvas.loadHighScore("Empty"));
        canvas.saveScore(3, "Ann", "Scores");
        // An equal score does not replace Ann; only the higher 4 replaces her.
        canvas.saveScore(3, "Bob", "Scores");
        assertEquals("Ann 3", canvas.loadHighScore("Scores"));
        canvas.saveScore(4, "Cid", "Scores");
        assertEquals("Cid 4", canvas.loadHighScore("Scores"));
    }
}
