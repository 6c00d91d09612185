/*
 * Simulates one on-screen character: the player-controlled heroine, her pet, or one of several
 * other kinds that walk, flee or approach the heroine. A caller constructs it, then each frame
 * calls update() to advance bubbles, the sprite and walking, and paintAll() or paint() to draw it;
 * applyNeeds() shifts the shared need targets that update() eases stats toward. Positions are
 * fixed-point hundredths. moveTo() and dashTo() turn a pixel target into a per-tick step and a
 * step count, and step() applies them. All actors share the static stats arrays, the selection
 * flag and the game reference.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game entity — handles movement, animation, needs, and interactions.
 */
public final class Actor {

    /**
     * Shared by every actor and overwritten by each constructor call, so all actors draw and query
     * through the most recently passed canvas.
     */
    public static DialogueCanvas game;

    // Constants
    public static final int KIND_HEROINE = 0;
    /**
     * KIND values index Animation.animations and the width/height pairs in GameState.spriteSizes
     * at kind * 2 and kind * 2 + 1.
     */
    public static final int KIND_PET = 1;
    private static final int KIND_LOVER = 6;

    /**
     * One full sway cycle of ten pixel offsets; Bubble.paint reads the entry at the owner's
     * wobbleIndex, which update() advances once per call.
     */
    public static final int[] WOBBLE_OFFSETS = {-1, -2, -2, -1, 0, 1, 2, 2, 1, 0};

    // Position & animation
    public Animation sprite;
    public int xFixed, yFixed;    // position * 100 (fixed-point)
    public int screenX, screenY;  // rendered position
    public int targetX, targetY;
    /**
     * Values used here are 0 idle, 1 walking, 2 sleeping and 3 dashing; 4, 7 and 9 are also
     * tested, and reset() copies nextState into it.
     */
    public int state;
    /**
     * Consumed and cleared by reset(), so it takes effect at the end of a walk.
     */
    public int nextState;
    /**
     * 7 marks a kind-7 actor heading for the player, 10 marks a kind-8 actor fleeing at double
     * speed; reset() clears 10 only.
     */
    public int task;
    /**
     * Set to 3 or 4 when the heroine heads for a bench or bed spot; -1 until then.
     */
    public int actionCode;
    public int kind;
    public boolean inactive = false;
    public boolean done = false;

    // Interaction state
    public boolean wasBusy = false;
    /**
     * FIFO of bubbles waiting their turn; update() moves the head into bubble once the current one
     * has expired.
     */
    public Vector bubbles = new Vector();
    public Bubble bubble = null;
    /**
     * Timestamp gating the heroine's orange mark in paintAll(); once passed, paintAll reschedules
     * it.
     */
    public long nextBubbleTime = 0;
    /**
     * Milliseconds of earlier sleep stretches; update() wakes the heroine when this plus the
     * current stretch reaches 3000.
     */
    public long sleepAccum = 0;

    // Stats
    public static int[] stats = new int[5];
    /**
     * Snapshot of statTargets taken at the start of applyNeeds() to detect whole-percent changes.
     */
    public static int[] prevStats = new int[5];
    /**
     * Goals that update() moves stats toward by 50 per call; adjustNeed() clamps the first four
     * uses to 0..10000.
     */
    public static int[] statTargets = new int[5];
    public static String[] moodNames = {"Радость", "Дружба", "Голод", "Усталость"};

    // Speech
    public int speechIndex;
    public String speech = "";
    public long speechUntil = 0;
    /**
     * Balloon width, recomputed from the text width plus 10 px of padding on every draw.
     */
    public int speechWidth;

    // Selection & movement
    public static boolean selected = false;
    public boolean warned = false;
    /**
     * Also reused as a bubble timer while the game is paused, when update() pushes it up to about
     * five seconds ahead.
     */
    public long lastFed = 0;
    public long lastPlayed = 0;
    public long lastMoved = 0;
    /**
     * The heroine's last requested walk target, drawn as a marker while her sprite shows frame 4
     * or 5 and hints are on.
     */
    public int goalX, goalY;
    /**
     * Per-tick movement in hundredths of a pixel, signed by direction.
     */
    public int stepX = 0, stepY = 0;
    /**
     * Walk direction in degrees, 0..359, used to choose the sprite row.
     */
    public int heading = 0;
    public int stepsLeft = 0;

    // Sleep / going to bed state
    public static long idleSince = 0;
    /**
     * 0 waits for idle conditions, 1 counts toward the bed prompt; moveTo() sets it back to 0.
     */
    public int idleStep;
    public long sleepStart;
    /**
     * Only refreshed in update() while sleeping; accumulateSleep() reads it.
     */
    public long now;
    public int moodDelta = 0;
    /**
     * Next time the pet may raise a random bubble.
     */
    public long nextPetBubble = 0;

    public long returnTime;  // time the pause ends
    public int wobbleIndex = 0;

    // =========================================================================
    //  Construction
    // =========================================================================

    public Actor(DialogueCanvas game, int kind) {
        // Fields are set before reset() runs, because reset() reads kind, task and the sprite
        // chosen by kind.
        this.idleStep = 0;
        this.kind = kind;
        this.actionCode = -1;
        Actor.game = game;
        this.stepsLeft = 0;
        sprite = new Animation(Animation.animations[this.kind]);
        this.state = 0;
        this.nextState = 0;
        this.task = 0;
        // advances the random generator
        DialogueCanvas.randomBelow(10000);
        // With state and nextState both 0 here, reset() leaves the actor idle and only sets the
        // starting sprite frame.
        reset();
        // Only creating a heroine seeds the needs; since they are static, a second heroine would
        // reset them for everyone.
        if (kind == KIND_HEROINE) {
            stats[0] = 600;
            stats[1] = 5000;
            stats[2] = 100;
            stats[3] = 100;
            statTargets[0] = 600;
            statTargets[1] = 5000;
            statTargets[2] = 100;
            statTargets[3] = 100;
        }
        // Starts at 3 so no tutorial line is spoken on moves until update() resets it to 0.
        this.speechIndex = 3;
    }

    // =========================================================================
    //  Rendering
    // =========================================================================

    public final void paint(Graphics graphics) {
        // Unlike paintAll(), this draws without the camera offset game.cameraX.
        this.screenX = this.xFixed / 100;
        // Draws without the camera offset; the balloon is painted twice, first in grey one pixel
        // down and right as a shadow, then in white on top, with a small tail triangle pointing
        // down toward the sprite.
        this.screenY = this.yFixed / 100;
        this.sprite.paint(graphics, this.screenX, GameState.baseY - 60 + this.screenY);
        if (this.speechUntil > DialogueCanvas.lastFrameTime) {
            this.speechWidth = GameState.font.stringWidth(this.speech) + 10;
            int speech_x = this.screenX + 5;
            // The balloon tip sits two pixels above the sprite's top, using its height from
            // spriteSizes.
            int speech_y = (GameState.baseY - 60 + this.screenY - (GameState.spriteSizes[this.kind * 2 + 1] + 2));
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(50, 50, 50);
            speech_x++;
            speech_y++;
            graphics.fillRoundRect((speech_x - 10), speech_y - 30, this.speechWidth, 20, 15, 15);
            graphics.fillTriangle(speech_x, speech_y, speech_x, speech_y - 10, speech_x + 5, speech_y - 10);
            speech_y--;
            speech_x--;
            graphics.setColor(0xffffff);
            graphics.fillRoundRect((speech_x - 10), speech_y - 30, this.speechWidth, 20, 15, 15);
            graphics.fillTriangle(speech_x, speech_y, speech_x, speech_y - 10, speech_x + 5, speech_y - 10);
            graphics.setColor(0);
            // Set up graphics before drawing
            IniConfig.setupGraphics(graphics);
            // The text is centred on the balloon box that starts at speech_x - 10, 8 px below its top.
            GameState.font.drawString(this.speech, ((speech_x - 10) + this.speechWidth / 2), speech_y - 22, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Paints the sprite again offset 15 px right and 40 px plus a tenth of the scene horizon
     * lower, without the camera offset.
     */
    public final void paintShadow(Graphics graphics) {
        this.screenX = this.xFixed / 100;
        this.screenY = this.yFixed / 100;
        graphics.setColor(0);
        this.sprite.paint(graphics, this.screenX + 15, (this.screenY + 40 + DialogueCanvas.sceneTable.horizon / 10));
    }

    /**
     * Draws the actor at its camera-relative position with its overlays. While sleeping (state 2)
     * the sprite is not drawn and queued bubbles are discarded, though a bubble already showing is
     * still painted.
     */
    public final void paintAll(Graphics graphics) {
        if (this.state != 2) {
            if (this.kind == KIND_HEROINE && (this.sprite.currentFrame == 4 || this.sprite.currentFrame == 5) && GameState.hintsOn) {
                GameState.drawIcon(74, (this.goalX - game.cameraX - 8), (GameState.baseY - 60 + this.goalY - 8), 0);
            }
            this.screenX = this.xFixed / 100;
            this.screenY = this.yFixed / 100;
            int footY = GameState.baseY - 60 + this.screenY;
            // Walking and selected: one marker above the head; the idle case below draws two.
            if (GameState.player == this && this.state == 1 && selected) {
                graphics.setClip(0, 0, 176, 208);
                GameState.drawIcon(53, (this.screenX - game.cameraX - 3), (footY - 43), Graphics.HCENTER | Graphics.TOP);
            }
            // Kind 7 carrying out its approach (task 7) shows an extra icon on one side, chosen by
            // the sprite's frameOffset.
            if (this.task == 7 && this.kind == 7) {
                if (this.sprite.frameOffset == 1) {
                    GameState.drawIcon(117, (this.xFixed / 100 - game.cameraX + 11), footY - 25, 0);
                } else {
                    GameState.drawIcon(117, (this.xFixed / 100 - game.cameraX - 21 - 13), footY - 25, 0);
                }
            }
            this.sprite.paint(graphics, this.screenX - game.cameraX, footY);
            // GameState.floatingIcon is advanced here, once per heroine paint: [0] and [1] hold x
            // and y in tenths of a pixel, [2] the x velocity, [3] an index into iconOffsets times
            // 100, and [6] a countdown.
            if (this.kind == KIND_HEROINE && GameState.floatingIcon != null) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                // A nonzero offset at the current index selects icon 117, a zero one icon 118.
                if (GameState.iconOffsets[GameState.floatingIcon[3] / 100] != 0) {
                    GameState.drawIcon(117, GameState.floatingIcon[0] / 10, GameState.baseY - 60 + (GameState.floatingIcon[1] / 10 + GameState.iconOffsets[GameState.floatingIcon[3] / 100]), 0);
                } else {
                    GameState.drawIcon(118, GameState.floatingIcon[0] / 10, GameState.baseY - 60 + (GameState.floatingIcon[1] / 10 + GameState.iconOffsets[GameState.floatingIcon[3] / 100]), 0);
                }
                GameState.floatingIcon[0] = (GameState.floatingIcon[0] + GameState.floatingIcon[2]);
                GameState.floatingIcon[3] = (GameState.floatingIcon[3] + 100);
                // Index 3 steps by 100, so with five offsets it reads entries 0..4 and then wraps
                // to 0.
                if (GameState.floatingIcon[3] / 100 == GameState.iconOffsets.length) {
                    GameState.floatingIcon[3] = 0;
                }
                GameState.floatingIcon[6] = (GameState.floatingIcon[6] - 1);
                // Runs while the countdown is non-negative, so a start value of 10 draws 11 times
                // before the icon is cleared.
                if (GameState.floatingIcon[6] < 0) {
                    GameState.floatingIcon = null;
                }
            }
            graphics.setClip(0, 0, 176, 208);
            // Two short orange strokes are drawn only on frames where nextBubbleTime has passed;
            // the rescheduling just below pushes it ahead again, so the mark flashes at intervals.
            // The mark position is also stored in targetX and targetY.
            if (this.kind == KIND_HEROINE && this.sprite.currentFrame == 3 && this.nextBubbleTime < DialogueCanvas.lastFrameTime) {
                int markX, markY;
                this.targetX = markX = (this.screenX - game.cameraX - 21);
                this.targetY = markY = footY - 34;
                graphics.setColor(255, 149, 55);
                graphics.drawLine(markX + 15, markY + 6, markX + 17, markY + 6);
                graphics.drawLine(markX + 15, markY + 7, markX + 17, markY + 7);
                graphics.drawLine(markX + 24, markY + 6, markX + 26, markY + 6);
                graphics.drawLine(markX + 24, markY + 7, markX + 26, markY + 7);
            }
        } else {
            this.bubbles.removeAllElements();
        }
        if (this.nextBubbleTime < DialogueCanvas.lastFrameTime) {
            // Next time is 2000 ms plus 500 times randomBelow(4) ahead.
            this.nextBubbleTime = DialogueCanvas.lastFrameTime + 2000L + DialogueCanvas.randomBelow(4) * 500;
        }
        if (this.bubble != null) {
            this.bubble.paint(graphics);
        }
        // Selected and idle: two stacked markers above the head.
        if (this.state == 0 && this == GameState.player && selected) {
            GameState.drawIcon(53, this.screenX - game.cameraX - 8, (GameState.baseY - 60 + this.screenY - 43), Graphics.HCENTER | Graphics.TOP);
            GameState.drawIcon(54, (this.screenX - game.cameraX - 10), (GameState.baseY - 60 + this.screenY - 43 + 11), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Same balloon as paint(), but shifted by the camera offset game.cameraX and using the
     * screenX/screenY left by the last paint.
     */
    public final void paintSpeech(Graphics graphics) {
        // screenX and screenY are reused from the last paint call, so this must follow one in the
        // same frame to line up with the sprite.
        if (this.speechUntil > DialogueCanvas.lastFrameTime) {
            this.speechWidth = GameState.font.stringWidth(this.speech) + 10;
            int speech_x = this.screenX - game.cameraX + 5;
            int speech_y = (GameState.baseY - 60 + this.screenY - (GameState.spriteSizes[this.kind * 2 + 1] + 2));
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(50, 50, 50);
            speech_x++;
            speech_y++;
            graphics.fillRoundRect((speech_x - 10), speech_y - 30, this.speechWidth, 20, 15, 15);
            graphics.fillTriangle(speech_x, speech_y, speech_x, speech_y - 10, speech_x + 5, speech_y - 10);
            speech_y--;
            speech_x--;
            graphics.setColor(0xffffff);
            graphics.fillRoundRect((speech_x - 10), speech_y - 30, this.speechWidth, 20, 15, 15);
            graphics.fillTriangle(speech_x, speech_y, speech_x, speech_y - 10, speech_x + 5, speech_y - 10);
            graphics.setColor(0);
            // Set up graphics before drawing
            IniConfig.setupGraphics(graphics);
            GameState.font.drawString(this.speech, ((speech_x - 10) + this.speechWidth / 2), speech_y - 22, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Replaces any current text and keeps it visible for 3000 ms from the last frame time.
     */
    public final void say(String s) {
        this.speechUntil = DialogueCanvas.lastFrameTime + 3000L;
        this.speech = s;
    }

    // =========================================================================
    //  Movement
    // =========================================================================

    public final void moveTo(int x, int y) {
        // Cleared before the sleeping check, so even a rejected move restarts the heroine's idle
        // detection.
        this.wasBusy = false;
        this.idleStep = 0;
        if (this.state == 2) {
            return;
        }
        // y is kept at or above 3 or 15 depending on game.room. Kind 6 is exempt.
        if (this.kind == KIND_LOVER) {
            // No vertical clamp for this kind
        } else if (game.room == 0 || game.room == 2) {
            if (y < 3) {
                y = 3;
            }
        } else {
            if (y < 15) {
                y = 15;
            }
        }
        // Only the heroine records the goal for the target marker.
        if (this.kind == KIND_HEROINE) {
            this.goalX = x;
            this.goalY = y;
        }
        this.wasBusy = false;
        // A move while selected counts as busy, which stops the idle bed prompt in update().
        if (selected) {
            this.wasBusy = true;
        }
        try {
            if (this.kind == KIND_HEROINE && this.speechIndex < 3) {
                say(game.dialogueLines[26 + this.speechIndex]);
                this.speechIndex++;
            }
            // Any accepted move resets the inactivity timers read by update(); these stay set even
            // if the step math below throws.
            this.lastMoved = DialogueCanvas.lastFrameTime;
            this.warned = false;
            if (this.state == 2) {
                accumulateSleep();
            }
            int dx = x - this.xFixed / 100;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = y - this.yFixed / 100;
            if (dy < 0) {
                dy = -dy;
            }
            // The longer axis moves 100 (one pixel) per tick and the other a proportional share.
            // Example from (0,0) to (60,20): stepX 100, stepY 33, 60 steps; halving below gives 30
            // steps of (200, 66), ending near (60, 19.8) before step() snaps to (60, 20).
            if (dx >= dy) {
                this.stepX = 100;
                this.stepY = (100 * dy / dx);
                this.stepsLeft = dx;
            } else {
                this.stepY = 100;
                this.stepX = (100 * dx / dy);
                this.stepsLeft = dy;
            }
            // Fleeing (task 10) and kind 6 walk at double speed: half the steps, twice the stride.
            if (this.task == 10 || this.kind == KIND_LOVER) {
                this.stepX *= 2;
                this.stepY *= 2;
                this.stepsLeft /= 2;
            }
            // Signs are applied after sizing, so the size math above can use absolute distances.
            if ((this.xFixed / 100) - x > 0) {
                this.stepX = -this.stepX;
            }
            if ((this.yFixed / 100) - y > 0) {
                this.stepY = -this.stepY;
            }
            int dir = 0;
            // Every walk is halved again, to one step at least. The example becomes 15 steps of
            // (200, 66), reaching x 30 and y 9.9. step() snaps to the target on the last step,
            // which removes the rounding error.
            this.stepsLeft = Math.max(1, this.stepsLeft / 2);
            this.stepX *= 2;
            this.stepY *= 2;
            this.targetX = x;
            this.targetY = y;
            // dist is the straight-line distance in pixels; a zero value makes the division below
            // throw, leaving the state unchanged.
            int dist = TrigTable.sqrt(((this.targetX - this.xFixed / 100) * (this.targetX - this.xFixed / 100) + (this.targetY - this.yFixed / 100) * (this.targetY - this.yFixed / 100)));
            int yDiff = this.targetY - this.yFixed / 100;
            // The vertical share of the distance scaled by 1024 is mapped to an angle; for
            // leftward moves angle + 180 then 360 - angle gives 180 - angle, so 30 becomes 150.
            int angle = game.trig.nearestAngleIndex((yDiff << 10) / dist);
            if (this.targetX < this.xFixed / 100) {
                angle += 180;
                angle = 360 - angle;
            }
            if (angle < 0) {
                angle += 360;
            }
            this.heading = angle;
            // Headings pointing right select row 1, others row 0; the heroine alone gets rows 3
            // and 2 for headings within 30 degrees of 90 and 270.
            if (this.heading < 90 || this.heading > 270) {
                dir = 1;
            }
            if (this.kind == KIND_HEROINE) {
                if (this.heading > 60 && this.heading < 120) {
                    dir = 3;
                }
                if (this.heading > 240 && this.heading < 300) {
                    dir = 2;
                }
            }
            this.state = 1;
            // Kinds 7 and 8 use a different second setFrame argument from other walkers.
            if (this.kind == 7 || this.kind == 8) {
                this.sprite.setFrame(4, 4, dir);
            } else {
                this.sprite.setFrame(4, 8, dir);
            }
        } catch (Exception ex) {
            // e.g. zero distance to the target
        }
    }

    /**
     * Same step sizing as moveTo(), without the y clamp, speed doubling, heading or speech, and
     * enters state 3, which step() ends without calling reset().
     */
    public final void dashTo(int x, int y) {
        try {
            int dx = x - this.xFixed / 100;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = y - this.yFixed / 100;
            if (dy < 0) {
                dy = -dy;
            }
            if (dx >= dy) {
                this.stepX = 100;
                this.stepY = (100 * dy / dx);
                this.stepsLeft = dx;
            } else {
                this.stepY = 100;
                this.stepX = (100 * dx / dy);
                this.stepsLeft = dy;
            }
            if ((this.xFixed / 100) - x > 0) {
                this.stepX = -this.stepX;
            }
            if ((this.yFixed / 100) - y > 0) {
                this.stepY = -this.stepY;
            }
            this.stepsLeft = Math.max(1, this.stepsLeft / 2);
            this.stepX *= 2;
            this.stepY *= 2;
            this.targetX = x;
            this.targetY = y;
            // The distance is computed but its result is not used; with zero distance the division
            // above has already thrown.
            TrigTable.sqrt(((this.targetX - this.xFixed / 100) * (this.targetX - this.xFixed / 100) + (this.targetY - this.yFixed / 100) * (this.targetY - this.yFixed / 100)));
            this.state = 3;
            this.sprite.setFrameWithRepeat(12, 7, 1, 1, 0, 1000, -1);
        } catch (Exception ex) {
            // e.g. zero distance to the target
        }
    }

    // =========================================================================
    //  Animation / State step
    // =========================================================================

    private void step() {
        // Called once per update(): adds one step in state 1 or 3 and, on the last step, snaps to
        // the exact target so the truncated step sizes leave no drift.
        switch (this.state) {
            case 1: {
                if (this.stepsLeft == 0) {
                    break;
                }
                this.xFixed += this.stepX;
                this.yFixed += this.stepY;
                this.stepsLeft--;
                if (this.stepsLeft == 0) {
                    this.state = 0;
                    // reset() copies nextState into state, overriding the 0 just set, so a queued
                    // state starts as the walk ends.
                    reset();
                    this.xFixed = this.targetX * 100;
                    this.yFixed = this.targetY * 100;
                    // A dialogue queued while the heroine was walking opens when she arrives.
                    if (this.kind == KIND_HEROINE && GameState.pendingDialogue != null) {
                        GameState.showDialogue(GameState.pendingDialogue);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.stepsLeft == 0) {
                    break;
                }
                this.xFixed += this.stepX;
                this.yFixed += this.stepY;
                this.stepsLeft--;
                if (this.stepsLeft == 0) {
                    this.state = 0;
                    this.xFixed = this.targetX * 100;
                    this.yFixed = this.targetY * 100;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Applies any queued state and sets the idle animation for the kind; kinds without a case
     * here, such as 3 and 5, keep their current sprite frame.
     */
    public final void reset() {
        this.state = this.nextState;
        this.nextState = 0;
        // Ends a flee, letting a kind-8 actor flee again later.
        if (this.task == 10) {
            this.task = 0;
        }
        switch (this.kind) {
            case KIND_HEROINE: {
                this.sprite.setFrame(0, 1000, 3);
                return;
            }
            case KIND_PET: {
                // The pet's idle row is kept to 0 or 1, so a walking row such as 2 or 3 falls back
                // to 1.
                if (this.sprite.frameOffset != 0 && this.sprite.frameOffset != 1) {
                    this.sprite.frameOffset = 1;
                }
                this.sprite.setFrame(0, 1000, this.sprite.frameOffset);
                return;
            }
            case 2: {
                this.sprite.setFrame(0, 1000, this.sprite.frameOffset);
                return;
            }
            case 4: {
                this.sprite.setFrame(0, 1000, this.sprite.frameOffset);
                return;
            }
            case KIND_LOVER: {
                this.sprite.setFrame(0, 1000, this.sprite.frameOffset);
                return;
            }
            case 7:
            case 8:
            case 9: {
                this.sprite.setFrame(0, 1000, this.sprite.frameOffset);
                return;
            }
            default:
                break;
        }
    }

    // =========================================================================
    //  Per-frame update
    // =========================================================================

    public final void update() {
        // Random mood bubble for the pet
        if (this.kind == KIND_PET && GameState.stage <= 6 && this.nextPetBubble < DialogueCanvas.lastFrameTime) {
            // The next pet bubble comes 3000 ms plus 5000 times randomBelow(5) later.
            this.nextPetBubble = DialogueCanvas.lastFrameTime + DialogueCanvas.randomBelow(5) * 5000 + 3000L;
            addBubble(GameState.randomIcons[DialogueCanvas.randomBelow(GameState.randomIcons.length)]);
        }

        // Bubble management
        if (this.bubble != null) {
            // Only one bubble is live; it rises one pixel and loses one of its 25 life ticks per
            // update.
            this.bubble.tick();
            if (this.bubble.life <= 0) {
                this.bubble = null;
            }
        } else if (this.bubbles.size() > 0) {
            this.bubble = (Bubble) this.bubbles.elementAt(0);
            // A dequeued bubble takes the actor's current x, so it appears where the actor is now,
            // not where it was queued.
            this.bubble.x = this.xFixed / 100;
            this.bubbles.removeElementAt(0);
        }

        // Wobble animation
        this.wobbleIndex++;
        if (this.wobbleIndex == WOBBLE_OFFSETS.length) {
            this.wobbleIndex = 0;
        }

        // The animation advances before the position so both use this frame's state.
        this.sprite.animate();
        step();

        // Pet random movement
        if (this.kind == KIND_PET && GameState.pet.state == 0 && !this.done && this.lastMoved + 30000L < DialogueCanvas.lastFrameTime) {
            // Random targets keep x at least 25 px from the left edge with a range of roomWidth -
            // 50, and y starting at 10.
            moveTo(DialogueCanvas.randomBelow(game.roomWidth - 50) + 25, DialogueCanvas.randomBelow(30) + 10);
        }

        // NPC wander when mood is high
        if (this.kind == 4 && GameState.helper.state == 0 && !this.done && stats[0] > 5000 && this.lastMoved + 30000L < DialogueCanvas.lastFrameTime) {
            // Kind 4 wanders only while stats[0] is above 5000 and GameState.helper is idle.
            moveTo(DialogueCanvas.randomBelow(game.roomWidth - 50) + 25, DialogueCanvas.randomBelow(30) + 10);
        }

        // Kind 7: walks up to the player
        if (this.kind == 7) {
            // State 7 is set elsewhere; moveTo() switches it to walking, so this branch fires once
            // and task 7 carries the approach.
            if (this.state == 7) {
                this.task = 7;
                moveTo(GameState.player.xFixed / 100, (GameState.player.yFixed / 100 + 5));
            } else if (this.state == 0 && this.task == 7) {
                // Arrival counts when within 20 px on both axes; otherwise it re-targets the
                // player's current position.
                if (DialogueCanvas.abs(GameState.player.xFixed - this.xFixed) / 100 < 20 && DialogueCanvas.abs(GameState.player.yFixed - this.yFixed) / 100 < 20) {
                    this.task = 0;
                    game.addItem(6, 1, 0);
                    GameState.player.adjustNeed(1, 300);
                    GameState.player.adjustNeed(0, 500);
                    GameState.player.adjustNeed(3, 500);
                    GameState.helpCount++;
                    // The third completed approach sends the actor off the right edge and advances
                    // the story to stage 15.
                    if (GameState.helpCount == 3) {
                        moveTo(game.roomWidth + 30, this.yFixed / 100);
                        this.done = true;
                        GameState.triggerEvent(14);
                        GameState.stage = 15;
                    }
                } else {
                    moveTo(GameState.player.xFixed / 100, GameState.player.yFixed / 100);
                }
            } else if (this.lastMoved + 15000L < DialogueCanvas.lastFrameTime && !this.done) {
                moveTo((DialogueCanvas.randomBelow(game.roomWidth - 50) + 25), DialogueCanvas.randomBelow(30) + 10);
            }
        }

        // Kind 9
        if (this.kind == 9 && !this.done) {
            if (this.state == 9) {
                this.sprite.setFrame(0, 8, 2);
                this.done = true;
            } else if (this.lastMoved + 15000L < DialogueCanvas.lastFrameTime && this.state == 0) {
                moveTo(DialogueCanvas.randomBelow(game.roomWidth - 75) + 25, DialogueCanvas.randomBelow(30) + 10);
            }
        }

        // Kind 6: keeps away from walking actors
        if (this.kind == KIND_LOVER) {
            for (int i = 0; i < GameState.actors.size(); i++) {
                Actor actor;
                // Any walking actor other than kinds 5 and 6 within 50 px on both axes sends it to
                // a random perch; this is checked every update, so a new perch can be picked on
                // each frame while the walker stays near.
                if ((actor = (Actor) GameState.actors.elementAt(i)).kind != 5 && actor.kind != KIND_LOVER && actor.state == 1) {
                    if (DialogueCanvas.abs(this.xFixed - actor.xFixed) / 100 < 50 && DialogueCanvas.abs(this.yFixed - actor.yFixed) / 100 < 50) {
                        int spot = DialogueCanvas.randomBelow(game.perches.length);
                        moveTo(game.perches[spot][0], game.perches[spot][1]);
                    }
                }
            }
            if (this.lastMoved + 15000L < DialogueCanvas.lastFrameTime && this.state == 0) {
                int spot = DialogueCanvas.randomBelow(game.perches.length);
                moveTo(game.perches[spot][0], game.perches[spot][1]);
            }
        }

        // Kind 8: runs off when kind 7 comes near
        if (this.kind == 8 && !this.done) {
            // task 10 keeps the flee from retriggering each frame and doubles its speed in
            // moveTo(); targets lie 100 px beyond the nearer edge.
            if (GameState.hasKind(7) && DialogueCanvas.abs(this.xFixed - GameState.guest.xFixed) / 100 < 50 && this.task != 10) {
                this.task = 10;
                if (this.xFixed < GameState.guest.xFixed) {
                    moveTo(-100, 20);
                } else {
                    moveTo(game.roomWidth + 100, 20);
                }
            }
            if (this.lastMoved + 15000L < DialogueCanvas.lastFrameTime && this.state == 0) {
                moveTo(DialogueCanvas.randomBelow(game.roomWidth - 50) + 25, DialogueCanvas.randomBelow(30) + 10);
            }
        }

        // Paused game tick
        if (game.paused && (this.kind == KIND_HEROINE || this.kind == KIND_PET)) {
            // When the heroine's returnTime passes, the pause ends: the pet is restored and the
            // first sceneWindow item removed.
            if (this.kind == KIND_HEROINE && this.returnTime < DialogueCanvas.lastFrameTime) {
                game.paused = false;
                GameState.pet.reset();
                GameState.pet.state = 0;
                GameState.pet.done = false;
                GameState.pet.lastFed = DialogueCanvas.lastFrameTime;
                DialogueCanvas.sceneWindow.items.removeElementAt(0);
                GameState.bonusValues[1] = 500;
                GameState.refreshHud();
                if (GameState.stage == 27) {
                    GameState.triggerEvent(27);
                    GameState.stage++;
                    // Coordinates are set in pixels and then scaled by 100 into fixed-point before
                    // the helper walks in from off the left edge.
                    GameState.helper.xFixed = -50;
                    GameState.helper.yFixed = 15;
                    GameState.helper.xFixed *= 100;
                    GameState.helper.yFixed *= 100;
                    GameState.helper.targetX = GameState.player.xFixed / 100;
                    GameState.helper.targetY = GameState.player.yFixed / 100;
                    GameState.helper.moveTo(GameState.player.xFixed / 100, GameState.player.yFixed / 100);
                    GameState.actors.addElement(GameState.helper);
                } else {
                    GameState.player.done = false;
                    GameState.player.reset();
                    GameState.player.state = 0;
                }
            }
            // While paused, lastFed serves as a bubble timer, firing every 4000 ms plus up to
            // randomBelow(1000) ms.
            if (this.lastFed < DialogueCanvas.lastFrameTime) {
                this.lastFed = DialogueCanvas.lastFrameTime + 4000L + DialogueCanvas.randomBelow(1000);
                addBubble(GameState.bubbleIcons[DialogueCanvas.randomBelow(GameState.bubbleIcons.length)]);
            }
        }

        if (this.kind != KIND_HEROINE) {
            return;
        }

        // ---- Heroine-specific behavior ----

        boolean sleepPrompt = false;
        // After 3000 ms of mode 1 with no activity, sleepPrompt is raised each frame until mode
        // becomes -1 or the heroine is busy or selected; sleep (state 2) holds step 1.
        switch (this.idleStep) {
            case 0: {
                if (GameState.mode == 1 && !this.wasBusy && !selected) {
                    idleSince = DialogueCanvas.lastFrameTime;
                    this.idleStep = 1;
                }
                break;
            }
            case 1: {
                if (idleSince + 3000L < DialogueCanvas.lastFrameTime) {
                    sleepPrompt = true;
                }
                if (GameState.mode == -1 || this.wasBusy || selected) {
                    if (this.state != 2) {
                        this.idleStep = 0;
                        reset();
                    }
                }
                break;
            }
        }

        // Go-to-bed prompt when idle
        if (sleepPrompt && (this.state == 0 || this.state == 4)) {
            int bed_spot = GameState.findSpot(4);
            if (bed_spot != -1) {
                say("я под крышу!");
                moveTo(game.roomSpots[bed_spot][4], game.roomSpots[bed_spot][5]);
                this.actionCode = 4;
                GameState.redraw = true;
            }
        }

        // Idle mood animation
        if (this.state == 0 && !this.inactive) {
            // Later checks override earlier ones: hunger-style stats[2] at 8000 with stats[0] at
            // 2000 first picks row 1, then row 2.
            if (stats[2] / 100 > 70 || stats[3] / 100 > 70) {
                this.sprite.setFrame(20, 1000, 1);
            }
            if ((stats[2] / 100 > 70 || stats[3] / 100 > 70) && stats[0] / 100 < 30) {
                this.sprite.setFrame(20, 1000, 2);
            }
            if ((stats[2] / 100 < 30 || stats[3] / 100 < 30) && stats[0] / 100 > 70) {
                this.sprite.setFrame(20, 1000, 0);
            }
            // stats[4] below 10000; the flag test lets each message fire only on the transition.
            if (stats[4] / 100 < 100) {
                // Bit 16 of game.stateFlags records that stats[4] reached 10000, so each message is
                // added once per crossing.
                if ((game.stateFlags & 16) != 0) {
                    this.sprite.setFrame(0, 1000, 3);
                    game.stateFlags = (game.stateFlags ^ 16);
                    game.addMessage(game.dialogueLines[8]);
                    this.speechIndex = 3;
                }
            } else {
                this.sprite.setFrame(20, 1000, 3);
                if ((game.stateFlags & 16) == 0) {
                    game.stateFlags = (game.stateFlags | 16);
                    game.addMessage(game.dialogueLines[7]);
                    this.speechIndex = 0;
                }
            }
        }

        // Remind of inactivity
        if (this.lastMoved + 30000L < DialogueCanvas.lastFrameTime && !this.warned && !this.done) {
            this.warned = true;
            say("я здесь!");
            GameState.redraw = true;
        }
        // At 60 s, outside mode 1, she walks to a bench spot; that move resets lastMoved and
        // warned, restarting the cycle.
        if (this.lastMoved + 60000L < DialogueCanvas.lastFrameTime && this.warned && GameState.mode != 1) {
            int bench_spot = GameState.findSpot(3);
            if (bench_spot != -1) {
                say("если что - я на лавочке!");
                moveTo(game.roomSpots[bench_spot][4], game.roomSpots[bench_spot][5]);
                this.actionCode = 3;
                GameState.redraw = true;
            }
        }
        // Frames whose bits 4..32 are nonzero and not exactly 20 count as activity and keep the
        // inactivity timers from running.
        if ((this.sprite.currentFrame & 60) != 0 && (this.sprite.currentFrame & 60) != 20) {
            this.lastMoved = DialogueCanvas.lastFrameTime;
        }

        // Gradual stat movement toward targets
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] < statTargets[i]) {
                stats[i] += 50;
                if (stats[i] > statTargets[i]) {
                    stats[i] = statTargets[i];
                }
            }
            if (stats[i] > statTargets[i]) {
                stats[i] -= 50;
                if (stats[i] < statTargets[i]) {
                    stats[i] = statTargets[i];
                }
            }
        }

        // Sleeping
        if (this.state == 2) {
            this.now = DialogueCanvas.lastFrameTime;
            // Wakes when earlier stretches plus the current one reach 3000 ms; the move 20 px down
            // leaves the bed spot.
            if (this.sleepAccum + (this.now - this.sleepStart) >= 3000L) {
                this.state = 0;
                moveTo(this.xFixed / 100, (this.yFixed / 100 + 20));
                this.sleepAccum = 0;
                // Ending 0 needs findValue(0) to be 0 and stage at least 19; any other case shows
                // ending 1.
                if (game.findValue(0) == 0 && GameState.stage >= 19) {
                    game.addItem(0, 1, 1);
                    GameState.ending = 0;
                    DialogueCanvas.endWindow.show();
                } else {
                    game.addItem(1, 1, 0);
                    GameState.ending = 1;
                    DialogueCanvas.endWindow.show();
                }
                GameState.bonusValues[3] = 500;
                GameState.bonusValues[2] = 300;
                GameState.bonusValues[0] = 500;
                GameState.refreshHud();
            }
        }
    }

    /**
     * Shifts the three timestamps later by delta, so every threshold measured against them is
     * reached delta ms later.
     */
    public final void addTime(long delta) {
        this.lastFed += delta;
        this.lastPlayed += delta;
        this.lastMoved += delta;
    }

    public final void addBubble(int icon) {
        // Bubbles are queued only when optionBytes[1] is nonzero and the actor is awake; y is
        // placed 98 px below the actor's y.
        if (game.optionBytes[1] != 0 && this.state != 2) {
            this.bubbles.addElement(new Bubble(this, icon, this.xFixed / 100, this.yFixed / 100 + 148 - 50));
        }
    }

    /**
     * Works on statTargets, not stats, so bubbles react to goals at once while the drawn values
     * catch up over several updates.
     */
    public final void applyNeeds() {
        for (int i = 0; i < stats.length; i++) {
            prevStats[i] = statTargets[i];
        }
        // Two minutes without a positive index-0 adjustment lowers it by 50; refeeding via
        // adjustNeed resets lastFed.
        if (this.lastFed + 120000L < DialogueCanvas.lastFrameTime) {
            adjustNeed(0, -50);
        }
        if (stats[3] / 100 > 70) {
            adjustNeed(0, -20);
        }
        if (this.lastPlayed + 120000L < DialogueCanvas.lastFrameTime) {
            adjustNeed(2, 6);
        }
        // Index 0 falls faster as stats[2] rises: -1, -8, -12, or -17 at exactly 100 percent;
        // below 30 percent nothing.
        if (stats[2] / 100 >= 30 && stats[2] / 100 < 50) {
            adjustNeed(0, -1);
        }
        if (stats[2] / 100 >= 50 && stats[2] / 100 < 70) {
            adjustNeed(0, -8);
        }
        if (stats[2] / 100 >= 70 && stats[2] / 100 < 100) {
            adjustNeed(0, -12);
        }
        if (stats[2] / 100 == 100) {
            adjustNeed(0, -17);
        }
        if (GameState.mode == 1 && !this.wasBusy && !selected) {
            // Added directly, so unlike the adjustNeed() changes this target is not clamped at
            // 10000.
            statTargets[4] += 330;
        }
        if (this.state == 2) {
            adjustNeed(2, 50);
            adjustNeed(3, 75);
        }
        if ((this.sprite.currentFrame & 60) == 4) {
            adjustNeed(3, 75);
        }
        if ((this.sprite.currentFrame & 60) == 20) {
            adjustNeed(3, 15);
        }
        if ((this.sprite.currentFrame & 60) == 8) {
            adjustNeed(3, -500);
        }
        // Only a change across a whole percent raises a bubble: 600 lowered by 50 to 550 reads 6
        // then 5, a delta of -1, giving icon 76. Index 4 is not checked.
        for (int i = 0; i < 4; i++) {
            if (prevStats[i] / 100 != statTargets[i] / 100) {
                this.moodDelta = statTargets[i] / 100 - prevStats[i] / 100;
                if (i == 0) {
                    if (this.moodDelta > 0) {
                        addBubble(75);
                    } else if (this.moodDelta < 0) {
                        addBubble(76);
                    }
                }
                if (i == 1) {
                    if (this.moodDelta > 0) {
                        addBubble(77);
                    } else if (this.moodDelta < 0) {
                        addBubble(78);
                    }
                }
                if (i == 2 && this.moodDelta > 0) {
                    addBubble(79);
                }
                if (i == 3 && this.moodDelta > 0) {
                    addBubble(80);
                }
            }
        }
    }

    /**
     * Starts a sleep stretch; nextBubbleTime is pushed 3000 ms ahead so the paintAll mark does not
     * show right away.
     */
    public final void startSleep() {
        this.state = 2;
        this.nextBubbleTime = DialogueCanvas.lastFrameTime + 3000L;
        this.sleepStart = DialogueCanvas.lastFrameTime;
    }

    /**
     * Adds the stretch ending at now, which update() refreshes only while sleeping.
     */
    private void accumulateSleep() {
        this.sleepAccum += this.now - this.sleepStart;
    }

    public final void adjustNeed(int index, int delta) {
        // A positive change to need 0 also restarts its two-minute decay timer in applyNeeds().
        if (index == 0 && delta > 0) {
            this.lastFed = DialogueCanvas.lastFrameTime;
        }
        statTargets[index] += delta;
        if (statTargets[index] < 0) {
            statTargets[index] = 0;
        }
        // Clamped to 0..10000, so 9800 plus 500 gives 10000 and -200 from 100 gives 0.
        if (statTargets[index] >= 10000) {
            statTargets[index] = 10000;
        }
    }

    // =========================================================================
    //  Hit-test
    // =========================================================================

    public final boolean contains(int x, int y) {
        // The box is the sprite width centred on x and the sprite height above y, the feet; edges
        // are excluded, so with width 30 at x 100 only 86..114 hit.
        if (x > this.xFixed / 100 - GameState.spriteSizes[this.kind * 2] / 2 && x < this.xFixed / 100 + GameState.spriteSizes[this.kind * 2] / 2 && y > this.yFixed / 100 - GameState.spriteSizes[this.kind * 2 + 1] && y < this.yFixed / 100) {
            return true;
        }
        return false;
    }
}
