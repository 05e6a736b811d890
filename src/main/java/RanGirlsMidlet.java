/*
 * Runs a MIDP one-on-one fighting game. The MIDlet owns a shared message Form, a name TextBox and
 * an Alert, and its inner GameCanvas holds all game state. A background thread in GameCanvas loops
 * forever, requesting a repaint and sleeping frameDelay milliseconds. paint itself advances the
 * fight (timer, scripted enemy, movement, hit tests, stage changes) and then draws, while the loop
 * detects game over. Key callbacks only set flags and playerAction for the next frame, commands
 * switch between the canvas and the message Form, and a win is offered to a RecordStore high
 * score.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Lifecycle shell: builds the shared message screen in the constructor and creates the canvas on
 * the first startApp. The canvas reaches back through its midlet field for display, messageForm,
 * messageItem, nameBox, alert, playerName and the fixed texts.
 */
public class RanGirlsMidlet extends MIDlet {

    GameCanvas gameCanvas;
    Display display;
    TextBox nameBox;
    Alert alert = new Alert("Alert");
    Form messageForm;
    StringItem messageItem;
    ImageItem imageItem;
    String instructionsText = "1. Press 2 to block\n" + "2. Press 5 to slash\n" + "3. Press 8 to kick\n" + "4. Press 4 to retreat\n" + "5. Press 6 to attack";
    String playerName;
    /**
     * Indexed by stage. Entry 0 is shown after a name is entered, or on Start when a name is
     * already known. Entries 1 and 2 are shown when paint advances to stage 1 and 2. Reaching
     * stage 3 shows no entry; the game-over text from run appears instead.
     */
    String[] stageTexts = new String[]{
        "Stage 1: Mica is telling your friends that you’re a backbiter and dishonest. She and her group of nasty friends are bullying you, after series of gentle talks, she doesn’t stop and tell more lies to people close to you. It’s now time to show her that you won’t accept her behaviour calmly. Let the fight begin…\n\n" + "1. Press 2 to block\n" + "2. Press 5 to slash\n" + "3. Press 8 to kick\n" + "4. Press 4 to retreat\n" + "5. Press 6 to attack",
        "Stage 2: Well done Samantha. Mica is not happy about her defeat, as they say, hell hath no fury than a woman scorned. So be careful Samantha, Mica will try ruin you further",
        "Stage 3: Mica’s rage is fuelling her cruelty, block off her attacks and show her that you won’t succumb to bullies like her!"
    };

    public RanGirlsMidlet() {
        // One Form serves every message. Callers set messageItem's text, set the form's listener
        // to the canvas and make it current, and its Continue command leads back to the canvas.
        messageForm = new Form("Message");
        try {
            imageItem = new ImageItem("", Image.createImage("/basica.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, "");
        } catch (Exception e) {
        }
        messageItem = new StringItem(null, "");
        messageForm.append(imageItem);
        messageForm.append(messageItem);
        messageForm.addCommand(new Command("Continue", Command.SCREEN, 1));
        display = Display.getDisplay(this);
    }

    public void startApp() {
        // startApp is called again when the MIDlet resumes from a pause, so the null check keeps a
        // single canvas and a single game thread.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            display.setCurrent(gameCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        // destroyApp does nothing here, so exiting only notifies the platform.
        destroyApp(false);
        notifyDestroyed();
    }

    static class GameCanvas extends Canvas implements Runnable, CommandListener {

        int playerY;
        // -1 before the first start, 0 idle after a reset, 1 fighting
        int gameState;
        int frameDelay;
        int playerX;
        Image basicFrameA;
        Image basicFrameB;
        Image[] attackFrames;
        Image[] attackFrameBs;
        Image defeatFrameA;
        Image defeatFrameB;
        Image defendFrame;
        Image basic2FrameA;
        Image basic2FrameB;
        Image attack2FrameA;
        Image attack2FrameB;
        Image defeat2FrameA;
        Image defeat2FrameB;
        Image defend2Frame;
        Image background;
        Image introImage;
        Image scoreImage;
        Image stage1Image;
        Image stage2Image;
        Image stage3Image;
        int screenWidth;
        int screenHeight;
        /**
         * Frames left in the current round. paint lowers it by one per fighting frame from 300, so
         * a round lasts at least 300 passes of the game loop.
         */
        int timer;
        /**
         * Enemy move for the current frame, read from enemyActionPattern[frameIndex]. 0 is idle,
         * the only value in which the enemy can be hit; 1 strikes and hits an idle player; 2
         * blocks; 3 winds up.
         */
        int enemyAction;
        /**
         * Player move: 0 idle, 1 striking, 2 blocking, 3 winding up. keyPressed sets 2 or 3, and
         * paint steps 3 to 1 and steps 1 or 2 back to 0, one step per frame.
         */
        int playerAction;
        int animFlip;
        int enemyX;
        int enemyDown;
        /**
         * Index into enemyActionPattern. It runs from 0 to 99 and wraps, and starts at -1 so that
         * the first fighting frame reads entry 0.
         */
        int frameIndex;
        int stage;
        int playerWins;
        int enemyWins;
        int playerHp;
        /**
         * Left edge of the two background copies. paint shifts it by 500 when scrolling reaches
         * -500 or 0.
         */
        int bgOffset;
        /**
         * The enemy goes down after maxHits + 1 hits: 6 in the first stage, then 7 and 8 as each
         * stage adds one.
         */
        int maxHits;
        int bgY;
        int rightLimit;
        int enemyY;
        int playerDown;
        // frames left of the knockback animation after a hit
        int playerKnockback;
        int enemyKnockback;
        int enemyHitCount;
        int playerHitCount;
        Font font;
        int attackVariant;
        /**
         * Set to 1 while the left key or 4 is held, and read once per frame by paint; forwardHeld
         * works the same way for the right key or 6.
         */
        int backHeld;
        int forwardHeld;
        int hitResult;
        int enemyFlip;
        Thread gameThread;
        /**
         * Counts loop passes up to 25 and then stays there; Start is ignored until it reaches 25.
         */
        int introTicks;
        int enemyHp;
        byte[] introTone;
        byte[] hitTone;
        Player bgmPlayer;
        Player sfxPlayer;
        int[] enemyActionPattern;
        private final RanGirlsMidlet midlet;

        /**
         * Sets the geometry before resetGame, loads every image, registers the five commands and
         * starts the intro tune. The game thread starts last, after every field it reads has been
         * set.
         */
        GameCanvas(RanGirlsMidlet midlet) {
            this.midlet = midlet;
            attackFrames = new Image[2];
            attackFrames[0] = null;
            attackFrames[1] = null;
            attackFrameBs = new Image[2];
            attackFrameBs[0] = null;
            attackFrameBs[1] = null;
            // Tone sequence for the intro music, handed to ToneControl.setSequence by
            // createBgmPlayer.
            introTone = new byte[]{
                -2, 1,
                55, 3,
                59, 3,
                62, 3,
                59, 3,
                62, 3,
                67, 3,
                62, 3,
                67, 3,
                71, 3,
                67, 3,
                71, 3,
                74, 3,
                71, 3,
                74, 3,
                79, 3
            };
            // Tone sequence for the short hit effect, handed to ToneControl.setSequence by
            // createSfxPlayer.
            hitTone = new byte[]{
                -2, 1,
                59, 1,
                47, 1
            };
            // Scripted enemy moves, one entry per fighting frame, using the enemyAction codes 0 to
            // 3. frameIndex walks entries 0 to 99 and wraps, so the enemy repeats the same
            // 100-frame routine.
            enemyActionPattern = new int[]{
                3, 1, 0, 3, 1, 0, 0, 0, 3, 1, 0,
                3, 1, 0, 0, 3, 1, 0, 0, 2, 0, 3,
                1, 0, 3, 1, 0, 0, 0, 3, 1, 0,
                3, 1, 0, 0, 3, 1, 0, 0, 2, 0, 3,
                1, 0, 3, 1, 0, 0, 0, 3, 1, 0,
                3, 1, 0, 0, 3, 1, 0, 0, 2, 0, 3,
                1, 0, 3, 1, 0, 0, 0, 3, 1, 0,
                3, 1, 0, 0, 3, 1, 0, 0, 2, 0, 3,
                1, 0, 3, 1, 0, 0, 0, 3, 1, 0,
                3, 1, 0, 0, 3, 1
            };
            screenHeight = getHeight();
            screenWidth = getWidth();
            frameDelay = 200;
            timer = 300;
            // Must be set before resetGame, which places enemyX at rightLimit - 10. On a 240-pixel
            // screen it is 125, so playerX is capped at 95 and enemyX starts at 115.
            rightLimit = screenWidth - 115;
            // Both fighters share this y, so the hit test in effect compares x only. On a
            // 320-pixel screen it is 190.
            playerY = screenHeight - 130;
            enemyY = screenHeight - 130;
            // On a 240 by 320 screen bgOffset is -5 and bgY is 70.
            bgOffset = (screenWidth - 250) / 2;
            bgY = screenHeight - 250;
            resetGame();
            // resetGame leaves gameState at 0; -1 marks that no game has started yet. Both idle
            // states show the intro image and accept Start.
            gameState = -1;
            introTicks = 0;
            this.midlet.playerName = "";

            // A failed load is only logged, so the image that failed and every image after it in
            // this block stay null.
            try {
                basicFrameA = Image.createImage("/basica.png");
                basicFrameB = Image.createImage("/basicb.png");
                attackFrames[0] = Image.createImage("/attacka.png");
                attackFrameBs[0] = Image.createImage("/attackb.png");
                attackFrames[1] = Image.createImage("/attacka2.png");
                attackFrameBs[1] = Image.createImage("/attackb2.png");
                defeatFrameA = Image.createImage("/defeata.png");
                defeatFrameB = Image.createImage("/defeatb.png");
                defendFrame = Image.createImage("/defend.png");
                basic2FrameA = Image.createImage("/basic2a.png");
                basic2FrameB = Image.createImage("/basic2b.png");
                attack2FrameA = Image.createImage("/attack2a.png");
                attack2FrameB = Image.createImage("/attack2b.png");
                defeat2FrameA = Image.createImage("/defeat2a.png");
                defeat2FrameB = Image.createImage("/defeat2b.png");
                defend2Frame = Image.createImage("/defend2.png");
                stage1Image = Image.createImage("/stage1.png");
                stage2Image = Image.createImage("/stage2.png");
                stage3Image = Image.createImage("/stage3.png");
                introImage = Image.createImage("/intro.png");
                scoreImage = Image.createImage("/score.png");
            } catch (Exception e) {
                System.err.println("Problem loading image " + e);
            }
            // Picks the background from stage, which resetGame has just set to 0.
            loadBackground();
            addCommand(new Command("Start", Command.SCREEN, 1));
            addCommand(new Command("High Score", Command.SCREEN, 2));
            addCommand(new Command("Instructions", Command.SCREEN, 3));
            addCommand(new Command("Reset", Command.SCREEN, 4));
            addCommand(new Command("Quit", Command.SCREEN, 5));
            setCommandListener(this);
            // If player creation fails the field stays null. Every later start call sits in a
            // catch-all, so sound is skipped.
            createBgmPlayer(introTone);
            createSfxPlayer(hitTone);
            try {
                bgmPlayer.start();
            } catch (Exception e) {
            }
            gameThread = new Thread(this);
            gameThread.start();
        }

        /**
         * Each pass updates the intro counter, checks for game over, requests a repaint and sleeps
         * frameDelay ms. Game logic runs inside paint, so the fight moves one step for each frame
         * that is painted.
         */
        public void run() {
            while (true) {
                // Once introTicks reaches 25 the intro image becomes intro2.png. From then on the
                // counter stays at 25, which commandAction checks before accepting Start.
                if (introTicks == 25) {
                    try {
                        introImage = Image.createImage("/intro2.png");
                    } catch (Exception e) {
                        System.err.println("Problem loading image " + e);
                    }
                } else {
                    introTicks++;
                }

                // The game is over when the third stage has ended (stage becomes 3) or the
                // player's HP runs out. HP is compared first, then rounds won. When stage goes
                // from 2 to 3, paint has already set both HP values to 25, so that ending is
                // decided by playerWins against enemyWins; 2 against 1 is a win. A knockout with
                // playerHp 0 and enemyHp 12 is a loss.
                if (stage > 2 || playerHp < 1) {
                    if (playerHp > enemyHp) {
                        midlet.messageItem.setText("Game Over\nYou Win\nYou " + playerWins + "\nEnemy " + enemyWins);
                        // Only a win is offered to the store, and saveScore keeps it only if it
                        // beats the stored score.
                        saveScore(playerWins, midlet.playerName, "RanGirls");
                    } else if (playerHp < enemyHp) {
                        midlet.messageItem.setText("Game Over\nYou Lose\nYou " + playerWins + "\nEnemy " + enemyWins);
                    } else if (playerWins > enemyWins) {
                        midlet.messageItem.setText("Game Over\nYou Win\nYou " + playerWins + "\nEnemy " + enemyWins);
                        saveScore(playerWins, midlet.playerName, "RanGirls");
                    } else if (playerWins < enemyWins) {
                        midlet.messageItem.setText("Game Over\nYou Lose\nYou " + playerWins + "\nEnemy " + enemyWins);
                    } else if (playerWins == enemyWins) {
                        midlet.messageItem.setText("Game Over\nDraw\nYou " + playerWins + "\nEnemy " + enemyWins);
                    }
                    midlet.messageItem.setText(midlet.messageItem.getText() + "\n\nDiscover secret moves and unlock the secret code which you can use to claim rewards via the Ran Online Game!");
                    midlet.messageForm.setCommandListener(this);
                    midlet.display.setCurrent(midlet.messageForm);
                    // Back to idle state 0, so the next pass does not see game over again and
                    // Start is accepted; the intro tune is started again.
                    resetGame();
                    try {
                        bgmPlayer.start();
                    } catch (Exception e) {
                    }
                }
                repaint();
                try {
                    Thread.sleep(frameDelay);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Both advances and draws. While gameState is 1, each call is one game frame. It is
         * synchronized with resetGame, so a reset never lands halfway through a frame.
         */
        public synchronized void paint(Graphics graphics) {
            graphics.setColor(0, 255, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            // The two copies are 500 pixels apart, and bgOffset is shifted by 500 at -500 and at
            // 0, so the pair stays lined up as it scrolls.
            graphics.drawImage(background, bgOffset, bgY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(background, bgOffset + 500, bgY, Graphics.TOP | Graphics.LEFT);

            if (gameState == 1) {
                timer--;
                frameIndex++;

                if (frameIndex > 99) {
                    frameIndex = 0;
                }
                enemyAction = enemyActionPattern[frameIndex];

                // enemyX closes in on playerX + 60 by 10 and backs off by 1, so it overshoots and
                // drifts back. With playerX 0, enemyX 55 jumps to 65, then returns one pixel per
                // frame.
                if (enemyX < playerX + 60) {
                    enemyX = enemyX + 10;
                }
                if (enemyX > playerX + 60) {
                    enemyX--;
                }

                // The enemy is held at rightLimit and the background moves left one pixel instead.
                // At -500 the offset jumps to 0, where the copy that was 500 to the right now
                // sits.
                if (enemyX > rightLimit) {
                    enemyX = rightLimit;
                    bgOffset--;
                    if (bgOffset == -500) {
                        bgOffset = 0;
                    }
                }
                // The player moves 5 pixels per frame while a key is held; holding both keys
                // cancels out.
                if (backHeld == 1) {
                    playerX = playerX - 5;
                }
                if (forwardHeld == 1) {
                    playerX = playerX + 5;
                }

                // At the left edge of -10 the player stays put and the background scrolls right
                // one pixel per frame, wrapping from 0 to -500.
                if (playerX < -10) {
                    playerX = -10;
                    bgOffset++;
                    if (bgOffset == 0) {
                        bgOffset = -500;
                    }
                }
                // Unlike the left edge, the right cap does not scroll the background.
                if (playerX > rightLimit - 30) {
                    playerX = rightLimit - 30;
                }

                // The hit test runs before the player is drawn, so it sees playerAction as left by
                // the previous frame. Both sides start at screenHeight - 130, so only the
                // horizontal gap counts: with 65, playerX 0 and enemyX 60 overlap, while enemyX 65
                // does not.
                hitResult = collides(playerX, playerY, enemyX, enemyY, 65);
                if (hitResult == 1) {
                    // Neither side can be hit while down. A hit lands only on an idle side (action
                    // 0) from a striking one (action 1), so blocking, winding up or striking all
                    // protect, and when both strike nobody is hit.
                    if (playerDown == 0 && enemyDown == 0) {
                        // When the player is hit, they are pushed back 15 and lose 1 HP. On the
                        // second hit they go down, the count restarts and the enemy scores a round
                        // point. The knockback of 25 is also set on the first hit, but it only
                        // counts down while playerDown is 1.
                        if (playerAction == 0 && enemyAction == 1) {
                            playerX = playerX - 15;
                            playerKnockback = 25;
                            playerHp--;
                            playerHitCount++;
                            if (playerHitCount > 1) {
                                playerHitCount = 0;
                                playerDown = 1;
                                enemyWins++;
                            }
                        }
                        // With maxHits 5 the enemy goes down on its 6th hit. enemyHp keeps falling
                        // across knockdowns, so 25 hits in total end the stage before the timer
                        // does.
                        if (enemyAction == 0 && playerAction == 1) {
                            enemyX = enemyX + 15;
                            enemyKnockback = 25;
                            enemyHp--;
                            enemyHitCount++;
                            if (enemyHitCount > maxHits) {
                                enemyHitCount = 0;
                                enemyDown = 1;
                                playerWins++;
                            }
                        }
                    }
                }

                // Idle frames alternate between two images by way of enemyFlip. The strike frame
                // (1) restarts the hit sound whether or not a hit landed.
                if (enemyDown == 0) {
                    if (enemyAction == 0) {
                        if (enemyFlip == 0) {
                            enemyFlip = 1;
                            graphics.drawImage(basic2FrameA, enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            enemyFlip = 0;
                            graphics.drawImage(basic2FrameB, enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (enemyAction == 1) {
                        graphics.drawImage(attack2FrameA, enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
                        try {
                            sfxPlayer.stop();
                            sfxPlayer.start();
                        } catch (Exception e) {
                        }
                    }
                    if (enemyAction == 2) {
                        graphics.drawImage(defend2Frame, enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (enemyAction == 3) {
                        graphics.drawImage(attack2FrameB, enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // Same five-frame countdown as the player. The drawing offset runs from
                    // enemyX - 5 at 20 up to enemyX + 15 at 0.
                    enemyKnockback = enemyKnockback - 5;
                    if (enemyKnockback == 0) {
                        enemyDown = 0;
                        graphics.drawImage(defeat2FrameA, enemyX + 15 - enemyKnockback, enemyY - enemyKnockback, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(defeat2FrameB, enemyX + 15 - enemyKnockback, enemyY - enemyKnockback, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // A stage ends when time runs out or the enemy's HP is gone. Only stages 0 to 2
                // advance; each advance restores both HP values and both positions, adds one to
                // maxHits and loads the next background. Moving to stage 3 shows no form and
                // leaves the ending to the game-over check in run.
                if (timer == 0 || enemyHp < 1) {
                    if (stage < 3) {
                        timer = 300;
                        playerHp = 25;
                        enemyHp = 25;
                        playerHitCount = 0;
                        enemyHitCount = 0;
                        playerX = 0;
                        enemyX = rightLimit - 10;
                        stage++;
                        maxHits++;
                        loadBackground();
                        // The message form replaces the canvas until Continue is chosen; gameState
                        // stays 1.
                        if (stage == 1) {
                            midlet.messageItem.setText(midlet.stageTexts[1]);
                            midlet.messageForm.setCommandListener(this);
                            midlet.display.setCurrent(midlet.messageForm);
                        }
                        if (stage == 2) {
                            midlet.messageItem.setText(midlet.stageTexts[2]);
                            midlet.messageForm.setCommandListener(this);
                            midlet.display.setCurrent(midlet.messageForm);
                        }
                    }
                }
            }

            // The player is drawn in every state, so the idle animation also runs behind the intro
            // image.
            if (playerDown == 0) {
                if (playerAction == 0) {
                    if (animFlip == 0) {
                        animFlip = 1;
                        graphics.drawImage(basicFrameA, playerX, playerY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        animFlip = 0;
                        graphics.drawImage(basicFrameB, playerX, playerY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Strike frame: goes back to idle and plays the hit sound. The hit test earlier in
                // this same frame has already seen the 1, so a strike counts in exactly one hit
                // test.
                if (playerAction == 1) {
                    playerAction = 0;
                    if (attackVariant == 0) {
                        graphics.drawImage(attackFrames[0], playerX, playerY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(attackFrames[1], playerX, playerY, Graphics.TOP | Graphics.LEFT);
                    }
                    try {
                        sfxPlayer.stop();
                        sfxPlayer.start();
                    } catch (Exception e) {
                    }
                }
                // A block lasts a single frame. This frame's hit test saw 2, and the next frame
                // sees 0 unless the key is pressed again.
                if (playerAction == 2) {
                    playerAction = 0;
                    graphics.drawImage(defendFrame, playerX, playerY, Graphics.TOP | Graphics.LEFT);
                }
                // Wind-up frame: playerAction becomes 1 for the next frame's hit test, and the
                // slash or kick image set is drawn as chosen by attackVariant.
                if (playerAction == 3) {
                    playerAction = 1;
                    if (attackVariant == 0) {
                        graphics.drawImage(attackFrameBs[0], playerX, playerY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(attackFrameBs[1], playerX, playerY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // The countdown from 25 in steps of 5 gives five frames, 20 down to 0. The image
                // moves from playerX + 5 and playerY - 20 to playerX - 15 and playerY, and at 0
                // the player is up again.
                playerKnockback = playerKnockback - 5;
                if (playerKnockback == 0) {
                    playerDown = 0;
                    graphics.drawImage(defeatFrameA, playerX - 15 + playerKnockback, playerY - playerKnockback, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(defeatFrameB, playerX - 15 + playerKnockback, playerY - playerKnockback, Graphics.TOP | Graphics.LEFT);
                }
            }

            // The HUD shows round wins, the stage counted from 1, and the timer; the stage reads 4
            // only in the moment after the last stage ends.
            graphics.drawImage(scoreImage, screenWidth / 2 - 125, 0, Graphics.TOP | Graphics.LEFT);

            graphics.drawString("" + playerWins, screenWidth / 2 - 25, 15, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + enemyWins, screenWidth / 2 + 10, 15, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + (stage + 1), screenWidth / 2 - 45, 30, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + timer, screenWidth / 2 + 30, 30, Graphics.TOP | Graphics.LEFT);

            // HP bars are one pixel high and one pixel wide per HP point. The player's bar grows
            // right from width/2 - 37. The enemy's bar keeps its right end at width/2 + 32, so
            // enemyHp 20 starts it at width/2 + 12.
            graphics.fillRect(screenWidth / 2 - 37, 8, playerHp, 1);
            graphics.fillRect(screenWidth / 2 + 7 + (25 - enemyHp), 8, enemyHp, 1);

            if (gameState == 0) {
                graphics.drawImage(introImage, (screenWidth - 250) / 2, (screenHeight - 250) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                // timer is lowered before this point, so the stage banner appears while it reads
                // 299 down to 291, nine frames.
                if (timer > (300 - 10)) {
                    if (stage == 0) {
                        graphics.drawImage(stage1Image, (screenWidth - 75) / 2, (screenHeight - 50) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (stage == 1) {
                        graphics.drawImage(stage2Image, (screenWidth - 75) / 2, (screenHeight - 50) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                    if (stage == 2) {
                        graphics.drawImage(stage3Image, (screenWidth - 75) / 2, (screenHeight - 50) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // Drawn last, so the intro image covers the fight in both idle states.
            if (gameState == -1 || gameState == 0) {
                graphics.drawImage(introImage, (screenWidth - 250) / 2, (screenHeight - 250) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Stages 0 and 2 use bg1.png and stage 1 uses bg2.png. For stage 3 nothing matches and the
         * current image stays, and a load error also keeps the previous background.
         */
        void loadBackground() {
            try {
                if (stage == 0) {
                    background = Image.createImage("/bg1.png");
                }
                if (stage == 1) {
                    background = Image.createImage("/bg2.png");
                }
                if (stage == 2) {
                    background = Image.createImage("/bg1.png");
                }
            } catch (Exception e) {
                System.err.println("Problem loading image " + e);
            }
        }

        /**
         * Returns to idle state 0 with first-round values and shares the lock with paint. Start
         * accepts only states 0 and -1, both reached right after a call here, so maxHits is 5
         * whenever a fight begins, even though Start does not set it.
         */
        synchronized void resetGame() {
            gameState = 0;
            frameIndex = -1;
            timer = 300;
            stage = 0;
            playerWins = 0;
            enemyWins = 0;
            playerHp = 25;
            enemyHp = 25;
            playerHitCount = 0;
            enemyHitCount = 0;
            playerX = 0;
            enemyX = rightLimit - 10;
            maxHits = 5;
        }

        /**
         * Returns 1 when the two points are strictly less than range apart on both axes, and 0
         * otherwise; at exactly range it is 0. Swapping the two points gives the same result.
         */
        protected int collides(int x1, int y1, int x2, int y2, int range) {
            if (x1 + range > x2 && x1 - range < x2 && y1 + range > y2 && y1 - range < y2) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Clears the movement flags on release. Action keys need no release handling, because
         * paint returns playerAction to 0 by itself.
         */
        public void keyReleased(int keyCode) {
            int gameAction = getGameAction(keyCode);

            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                backHeld = 0;
            }

            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                forwardHeld = 0;
            }
        }

        /**
         * Only sets flags and playerAction; paint acts on them in the next frame.
         */
        public void keyPressed(int keyCode) {
            int gameAction = getGameAction(keyCode);

            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                backHeld = 1;
            }

            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                forwardHeld = 1;
            }

            // A block may replace any pending action, including a wind-up, since only the value 2
            // is checked.
            if (gameAction == UP || keyCode == KEY_NUM2) {
                if (playerAction != 2) {
                    playerAction = 2;
                }
            }

            // Slash and kick are ignored while an attack is winding up (3) or striking (1), so
            // repeated presses do not restart it. The two differ only in attackVariant, which
            // picks the image set.
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                if (playerAction != 1) {
                    if (playerAction != 3) {
                        attackVariant = 0;
                        playerAction = 3;
                    }
                }
            }

            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (playerAction != 1) {
                    if (playerAction != 3) {
                        attackVariant = 1;
                        playerAction = 3;
                    }
                }
            }
        }

        /**
         * Dispatches on the label text, so labels must match the ones given to the Command
         * constructors. The message Form and the name box set this listener, so Continue and Ok
         * arrive here too.
         */
        public void commandAction(Command command, Displayable screen) {
            if (command.getLabel().equals("High Score")) {
                midlet.messageItem.setText("High Score\n" + loadHighScore("RanGirls"));
                midlet.messageForm.setCommandListener(this);
                midlet.display.setCurrent(midlet.messageForm);
            }
            if (command.getLabel().equals("Instructions")) {
                midlet.messageItem.setText(midlet.instructionsText);
                midlet.messageForm.setCommandListener(this);
                midlet.display.setCurrent(midlet.messageForm);
            }
            if (command.getLabel().equals("Start")) {
                // Start is ignored unless the game is idle and introTicks has reached 25. It sets
                // gameState to 1 and restores round values before any screen change, so the fight
                // is ready when the player returns through Continue.
                if (gameState == 0 || gameState == -1) {
                    if (introTicks == 25) {
                        gameState = 1;
                        frameIndex = -1;
                        timer = 300;
                        stage = 0;
                        playerWins = 0;
                        enemyWins = 0;
                        playerHp = 25;
                        enemyHp = 25;
                        playerHitCount = 0;
                        enemyHitCount = 0;
                        playerX = 0;
                        enemyX = rightLimit - 10;
                        loadBackground();
                        // The first Start asks for a name; later Starts reuse it and show the
                        // first stage text at once.
                        if (midlet.playerName.equals("")) {
                            midlet.nameBox = new TextBox("Input name", "", 100, TextField.ANY);
                            midlet.nameBox.addCommand(new Command("Ok", Command.SCREEN, 1));
                            midlet.display.setCurrent(midlet.nameBox);
                            midlet.nameBox.setCommandListener(this);
                        } else {
                            midlet.messageItem.setText(midlet.stageTexts[0]);
                            midlet.messageForm.setCommandListener(this);
                            midlet.display.setCurrent(midlet.messageForm);
                        }
                    }
                }
            }
            if (command.getLabel().equals("Reset")) {
                resetGame();
            }
            // A non-empty name is kept and the first stage text is shown. A blank one leaves
            // playerName empty and shows the alert, which returns to the name box when dismissed,
            // as Display.setCurrent(Alert) does.
            if (command.getLabel().equals("Ok")) {
                midlet.playerName = midlet.nameBox.getString();
                if (midlet.playerName.length() > 0) {
                    midlet.messageItem.setText(midlet.stageTexts[0]);
                    midlet.messageForm.setCommandListener(this);
                    midlet.display.setCurrent(midlet.messageForm);
                } else {
                    midlet.alert.setString("Name must not be blank");
                    midlet.display.setCurrent(midlet.alert);
                }
            }
            // Returns from any message screen to the canvas without touching game state.
            if (command.getLabel().equals("Continue")) {
                midlet.display.setCurrent(midlet.gameCanvas);
            }
            if (command.getLabel().equals("Quit")) {
                midlet.exitApp();
            }
        }

        /**
         * The store holds one record, "name|score". Records are joined and split on the last '|', so
         * a name may contain '|'. If the store is empty or the score does not parse,
         * highScore stays 0: any positive score is saved, and 0 never is.
         */
        public void saveScore(int score, String playerName, String storeName) {
            // 0 is the fallback when the store is empty or cannot be read.
            int highScore = 0;
            String highScoreName = "";
            String highScoreScore = "";
            try {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                store.enumerateRecords(null, null, false);
                String highScoreString = "";
                int field = 0;
                int length = store.getNumRecords();
                // Record IDs start at 1. All records are joined, although saving leaves only one.
                for (int i = 1; i <= length; i++) {
                    highScoreString = highScoreString + new String(store.getRecord(i));
                }
                // The string is split on the last '|' only: for "A|B|7" the name is "A|B" and the
                // score is "7". With no '|', all of the text is the name and the score stays
                // empty.
                for (int i = 0; i < highScoreString.length(); i++) {
                    String currentChr = highScoreString.substring(i, i + 1);
                    if (currentChr.equals("|") && i == highScoreString.lastIndexOf('|')) {
                        field++;
                    } else {
                        if (field == 0) {
                            highScoreName = highScoreName + highScoreString.substring(i, i + 1);
                        }
                        if (field == 1) {
                            highScoreScore = highScoreScore + highScoreString.substring(i, i + 1);
                        }
                    }
                }
                System.out.println(highScoreName);
                System.out.println(highScoreScore);
                store.closeRecordStore();
                // An empty score string makes parseInt throw; the catch below leaves highScore at
                // 0.
                highScore = Integer.parseInt(highScoreScore);
            } catch (Exception e) {
                System.out.println(e);
            }
            // A tie keeps the stored entry. The whole store is deleted and recreated, so it holds
            // a single record with ID 1.
            if (score > highScore) {
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (Exception e) {
                    System.out.println(e);
                }
                try {
                    RecordStore store = RecordStore.openRecordStore(storeName, true);
                    // getBytes and new String both use the platform's default encoding, so writing
                    // and reading agree on one device.
                    byte[] data = (playerName + "|" + Integer.toString(score)).getBytes();
                    store.addRecord(data, 0, data.length);
                    store.closeRecordStore();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }

        /**
         * Parses the store the same way as saveScore and returns "name score". An empty store
         * gives a single space, and an error gives an empty string.
         */
        public String loadHighScore(String storeName) {
            String highScoreName = "";
            String highScoreScore = "";
            try {
                String highScoreString = "";
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                store.enumerateRecords(null, null, false);
                int field = 0;
                int length = store.getNumRecords();
                for (int i = 1; i <= length; i++) {
                    highScoreString = highScoreString + new String(store.getRecord(i));
                }
                for (int i = 0; i < highScoreString.length(); i++) {
                    String currentChr = highScoreString.substring(i, i + 1);
                    if (currentChr.equals("|") && i == highScoreString.lastIndexOf('|')) {
                        field++;
                    } else {
                        if (field == 0) {
                            highScoreName = highScoreName + highScoreString.substring(i, i + 1);
                        }
                        if (field == 1) {
                            highScoreScore = highScoreScore + highScoreString.substring(i, i + 1);
                        }
                    }
                }
                System.out.println(highScoreName);
                System.out.println(highScoreScore);
                store.closeRecordStore();
            } catch (Exception e) {
                System.out.println(e);
                return "";
            }
            return highScoreName + " " + highScoreScore;
        }

        /**
         * Builds a tone-device player for the intro music. realize must come before getControl, so
         * that the ToneControl exists. The constructor starts this player, and run starts it again
         * after each game over.
         */
        public void createBgmPlayer(byte[] toneNotes) {
            try {
                bgmPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                bgmPlayer.realize();
                ToneControl toneControl = (ToneControl) bgmPlayer.getControl("ToneControl");
                toneControl.setSequence(toneNotes);
            } catch (Exception e) {
            }
        }

        /**
         * Same setup for the short hit effect, which paint restarts on each strike frame of either
         * fighter.
         */
        public void createSfxPlayer(byte[] toneNotes) {
            try {
                sfxPlayer = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                sfxPlayer.realize();
                ToneControl toneControl = (ToneControl) sfxPlayer.getControl("ToneControl");
                toneControl.setSequence(toneNotes);
            } catch (Exception e) {
            }
        }
    }

}
