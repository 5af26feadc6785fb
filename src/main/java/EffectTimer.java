/*
 * Keeps a level's pieces in the static sprites table (one short row per piece) and drives them
 * through their life: readSprite fills a row from a stream and sets its starting state,
 * updateSprite advances per-type state machines on GameClock.stateTimer multiples, handleCollision
 * and explodeAt react to ball hits and blasts, and paintSprites draws each row. Hits end in
 * destroySprite, which empties a row by setting its type to 0 and keeps solidCount in step, or
 * downgradeSprite, which lowers the type by one. The scaleX/scaleY/axisMode fields form a zoom
 * that pushes pieces away from x=176 in game states 36 and 40. The jitter arrays exist only after
 * initJitter, which must run before the other jitter methods. Static init reads
 * GameClock.frameRate and ShortTable.rows, so both must be ready first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class EffectTimer {
    /**
     * Amount added to the time-attack counters in game mode 300, indexed by type, so a type must
     * be below 100; static init sets every entry to 2.
     */
    private static int[] scoreValues = new int[100];
    /**
     * Score per type, added through GameLogic.addScore by destroySprite and downgradeSprite;
     * static init sets every entry to 10.
     */
    private static int[] delayValues = new int[100];
    /**
     * Base frame id per type for SpriteManager.drawSprite and the ShortTable.rows lookups in
     * readSprite; -1 marks types that have no frame.
     */
    private static short[] frameIds;
    /**
     * Per type either null or {frame count, ticks per frame}; paintSprites cycles through that
     * many frames after the base id.
     */
    private static byte[][] animFrames;
    /**
     * Picks the zoomed axes in game state 36: 0 both, 1 x only, 2 y only.
     */
    private static int axisMode;
    /**
     * Set to 255 by nextAxisMode and reset, and lowered by 16 on each scale step.
     */
    private static int fadeLevel;
    /**
     * Zoom factor in 1/128 units: the offset added to a drawn x is (x - 176) * scaleX >> 7, so 0
     * leaves pieces in place and 128 doubles their distance from 176.
     */
    static int scaleX;
    private static int scaleY;
    /**
     * The rect arrays describe five outline slots that paintRects widens on each paint until they
     * switch themselves off.
     */
    private static int[] rectX;
    private static int[] rectY;
    private static int[] rectW;
    private static int[] rectH;
    private static int[] rectColor;
    private static byte[] rectPen;
    private static byte[] rectStep;
    private static boolean[] rectActive;
    private static byte roundStyle;
    private static byte[] rectStyle;
    /**
     * Player hit points; starts at 20, which matches the 20 cells paintHealthBar draws.
     */
    static int health;
    /**
     * Row of the type 14 piece, recorded by readSprite.
     */
    static int playerIndex;
    /**
     * Counts pieces moved into state 100: raised when state 117 wakes state-101 pieces, lowered by
     * releaseHeld and by a type 9 hit on a boss stage.
     */
    static int waitingCount;
    /**
     * stateTimer value when health ran out; state 118 waits 60 ticks past it before removing the
     * player.
     */
    private static int lastHitTick;
    /**
     * Lives shown by paintLivesBar; lowered only in minigame 203 when paddle types 9, 10 or 11 are
     * hit.
     */
    static int lives;
    /**
     * Row of the last paddle (types 9 to 11) read outside a boss stage; paintLivesBar draws above
     * it.
     */
    public static int focusIndex;
    /**
     * Bound for the random divisor that ends an enemy 84's state 103; derived from the frame rate
     * in static init.
     */
    private static short maxRandom;
    /**
     * Frame offsets for types 38 to 42 in state 9, indexed by the step counter in column 1.
     */
    private static int[] pulseSteps;
    /**
     * Frame offsets for types 38 to 42 in state 10, indexed the same way as pulseSteps.
     */
    private static int[] wobbleSteps;
    /**
     * Fixed-point blast radius of 40 passed to explodeAt by the exploding types in
     * handleCollision.
     */
    static final int hitRadius;
    /**
     * Fixed-point radius of 15.
     */
    static final int smallRadius;
    // per-sprite row: [0] type, [1] anim step, [2]/[3] position, [5]/[6] size, [7]/[8] start position, [9] state
    static short[][] sprites;
    /**
     * Number of rows every loop scans; static init sets 65, so sprites needs at least that many
     * rows.
     */
    static int spriteCount;
    /**
     * Number of live pieces whose type passes isSolid; readSprite raises it and destroySprite
     * lowers it.
     */
    static int solidCount;
    /**
     * Fixed-point target positions per row that applyJitter copies into columns 2 and 3.
     */
    private static int[][] jitterPos;
    /**
     * Fixed-point resting positions that jitter offsets are measured from.
     */
    private static int[][] homePos;
    /**
     * Width of one health cell, sized so 20 cells span twice the width of frame 39.
     */
    private static final int brickWidth;
    /**
     * Width of one lives cell, sized so three cells span twice the width of frame 46.
     */
    private static final int itemWidth;

    /**
     * Steps axisMode through 0, 1, 2 and back to 0, then restarts the zoom from its large values
     * so stepScaleDown can shrink it.
     */
    static void nextAxisMode() {
        fadeLevel = 255;
        axisMode++;
        axisMode = (axisMode + 3) % 3;
        scaleX = 5632;
        scaleY = 6656;
    }

    /**
     * Shrinks each factor by an eighth plus one per call; e.g. 5632 becomes 5632 - 704 - 1 = 4927.
     * From a positive value scaleX lands exactly on 0, because below 8 the shift is 0 and it drops
     * by one, and the method returns false at that call.
     */
    static boolean stepScaleDown() {
        scaleX -= (scaleX >> 3) + 1;
        scaleY -= (scaleY >> 3) + 1;
        fadeLevel -= 16;
        if (scaleX != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero factors make the zoom offset 0, so pieces draw at their own positions.
     */
    static void reset() {
        fadeLevel = 255;
        axisMode = 0;
        scaleX = 0;
        scaleY = 0;
    }

    /**
     * Grows each factor by an eighth less one per call, e.g. 1000 becomes 1000 + 125 - 1 = 1124,
     * and returns true while scaleX is at most 5632.
     */
    static boolean stepScaleUp() {
        scaleX += (scaleX >> 3) - 1;
        scaleY += (scaleY >> 3) - 1;
        fadeLevel -= 16;
        if (scaleX <= 5632) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when no solid pieces remain, including if the count has gone below zero.
     */
    static boolean isSolidCountZero() {
        if (solidCount <= 0) {
            return true;
        } else {
            return false;
        }
    }

    static short getType(int i) {
        return sprites[i][0];
    }

    static short getX(int i) {
        return sprites[i][2];
    }

    static short getY(int i) {
        return sprites[i][3];
    }

    static short getWidth(int i) {
        return sprites[i][5];
    }

    static short getHeight(int i) {
        return sprites[i][6];
    }

    static short getState(int i) {
        return sprites[i][9];
    }

    private static void setType(int i, short s) {
        sprites[i][0] = s;
    }

    static void setState(int index, short newState) {
        sprites[index][9] = newState;
    }

    /**
     * Types 0 to 3 are never solid, and neither are the listed ones: the toggle pairs 73 to 82,
     * the linked types 38 to 42, the boost types 68 to 72, the even enemies 84 to 92 and a few
     * bricks. Only these rules decide what solidCount counts.
     */
    static boolean isSolid(int type) {
        return type > 3
                && type != 8
                && type != 22
                && type != 27
                && type != 47
                && type != 52
                && type != 100
                && type != 38
                && type != 39
                && type != 40
                && type != 41
                && type != 42
                && type != 74
                && type != 76
                && type != 78
                && type != 80
                && type != 82
                && type != 73
                && type != 75
                && type != 77
                && type != 79
                && type != 81
                && type != 68
                && type != 69
                && type != 70
                && type != 71
                && type != 72
                && type != 84
                && type != 88
                && type != 92
                && type != 86
                && type != 90;
    }

    /**
     * Same floor of type 3 and the same linked, toggle and boost exclusions as isSolid, plus every
     * enemy type 84 to 92; used by the frantic states, by clearNonDestructible and by the state-40
     * zoom.
     */
    static boolean isDestructible(int type) {
        return type > 3
                && type != 38
                && type != 39
                && type != 40
                && type != 41
                && type != 42
                && type != 74
                && type != 76
                && type != 78
                && type != 80
                && type != 82
                && type != 73
                && type != 75
                && type != 77
                && type != 79
                && type != 81
                && type != 68
                && type != 69
                && type != 70
                && type != 71
                && type != 72
                && !isEnemyType(type);
    }

    /**
     * Advances one row by a tick, choosing behaviour by type and then by column 9. Timed steps
     * fire only when GameClock.stateTimer is a multiple of the interval, so a state waits up to
     * that many ticks.
     */
    static void updateSprite(int i) {
        switch (sprites[i][0]) {
        // Paddles: 113 plays sound 7, spawns item 22 at (x+10, y+5) and goes to 114, which returns
        // to 100 on the next multiple of 10.
        case 9: case 10: case 11:
            switch (getState(i)) {
            case 113:
                if (GameClock.stateTimer % 10 == 0) {
                    MusicPlayer.stopTrack();
                    MusicPlayer.schedulePlay((byte) 7, false, 0);
                    BattleScreen.spawnItem(sprites[i][2] + 10, sprites[i][3] + 5, (byte) 22);
                    setState(i, (short) 114);
                }
                return;
            case 114:
                if (GameClock.stateTimer % 10 == 0) {
                    setState(i, (short) 100);
                }
                return;
            default:
                // Any other state except 101 calls BattleScreen.setLevel every 160 ticks while
                // GameLogic.ballInUpperField() holds.
                if (getState(i) != 101 && GameClock.stateTimer % 160 == 0 && GameLogic.ballInUpperField()) {
                    BattleScreen.setLevel(i);
                }
                return;
            }
        // Player types: 112 to 113 to 114 to 110 is the item-throwing chain, and 115 to 116 to 117
        // is the chain started by triggerPlayerAnim.
        case 12: case 13: case 14:
            switch (getState(i)) {
            case 112:
                if (GameClock.stateTimer % 20 == 0) {
                    setState(i, (short) 113);
                }
                return;
            // Dying state: releases held pieces every tick, and 60 ticks after lastHitTick removes
            // the player and switches GameClock to state 26.
            case 118:
                releaseHeld();
                if (GameClock.stateTimer - lastHitTick > 60) {
                    destroySprite(i);
                    GameClock.setState(26);
                }
                return;
            case 113:
                if (GameClock.stateTimer % 10 == 0) {
                    MusicPlayer.stopTrack();
                    MusicPlayer.schedulePlay((byte) 7, false, 0);
                    BattleScreen.spawnItem(sprites[i][2], sprites[i][3], (byte) 23);
                    setState(i, (short) 114);
                }
                return;
            case 114:
                if (GameClock.stateTimer % 10 == 0) {
                    setState(i, (short) 110);
                }
                return;
            case 110:
                // Idle player calls BattleScreen.tryStart every 50 ticks, only while the game is
                // in state 23.
                if (GameClock.stateTimer % 50 == 0 && GameClock.gameState == 23) {
                    BattleScreen.tryStart();
                }
                return;
            case 115:
                if (GameClock.stateTimer % 20 == 0) {
                    setState(i, (short) 116);
                }
                return;
            case 116:
                if (GameClock.stateTimer % 10 == 0) {
                    setState(i, (short) 117);
                }
                return;
            // End of the chain: every piece in state 101 moves to 100 and is counted in
            // waitingCount, then the player returns to idle 110.
            case 117:
                if (GameClock.stateTimer % 10 == 0) {
                    int j = 0;
                    do {
                        if (j >= spriteCount) {
                            break;
                        }
                        if (getState(j) == 101) {
                            setState(j, (short) 100);
                            waitingCount++;
                        }
                        j++;
                    } while (true);
                    setState(i, (short) 110);
                }
                return;
            }
            return;
        // Linked pieces step through pulseSteps (state 9) or wobbleSteps (state 10) and fall back
        // to state 8 once the step reaches the table length, so paintSprites never indexes past
        // the table.
        case 38: case 39: case 40: case 41: case 42:
            if (sprites[i][9] == 9) {
                sprites[i][1]++;
                if (sprites[i][1] >= pulseSteps.length) {
                    sprites[i][9] = 8;
                }
            } else if (sprites[i][9] == 10) {
                sprites[i][1]++;
                if (sprites[i][1] >= wobbleSteps.length) {
                    sprites[i][9] = 8;
                }
            }
            return;
        // Even half of a toggle pair, reached when a hit raises an odd type by one. Trace: hit
        // sets 5, then 4, then 0; a hit in 0 starts a 9-tick count in state 6, then 2, then 1,
        // then 3 with the type lowered back to odd.
        case 74: case 76: case 78: case 80: case 82:
            if (sprites[i][9] == 1) {
                sprites[i][9] = 3;
                sprites[i][0]--;
            } else if (sprites[i][9] == 2) {
                sprites[i][9] = 1;
            } else if (sprites[i][9] == 5) {
                sprites[i][9] = 4;
            } else if (sprites[i][9] == 4) {
                sprites[i][9] = 0;
            } else if (sprites[i][9] == 6) {
                sprites[i][1]--;
                if (sprites[i][1] <= 0) {
                    sprites[i][9] = 2;
                    downgradeSprite(i, false);
                }
            }
            return;
        // Enemy 84: each tick a fresh random divisor is drawn and the state changes only when the
        // timer is a multiple of it, so a larger bound makes a change rarer.
        case 84:
            switch (getState(i)) {
            case 100:
                if (GameClock.stateTimer % (1 + GameView.randomBelow(500)) == 0) {
                    setState(i, (short) 103);
                }
                return;
            case 101:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(2500)) == 0) {
                    setState(i, (short) 102);
                }
                return;
            case 102:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(150)) == 0) {
                    setState(i, (short) 100);
                }
                return;
            case 103:
                // In state 103 it pulls balls every tick; when it leaves 103 it is destroyed if
                // GameLogic.splitBallsAt reports true.
                GameLogic.pullBalls(i);
                if (GameClock.stateTimer % (1 + GameView.randomBelow(maxRandom)) == 0) {
                    setState(i, (short) 100);
                    if (GameLogic.splitBallsAt(i)) {
                        destroySprite(i);
                    }
                }
                return;
            }
            return;
        // These enemies only cycle 101 to 102 to 100 here; hits are handled in handleCollision.
        case 86: case 88: case 92:
            switch (getState(i)) {
            case 101:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(2500)) == 0) {
                    setState(i, (short) 102);
                }
                return;
            case 102:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(150)) == 0) {
                    setState(i, (short) 100);
                }
                return;
            }
            return;
        // Enemy 90 swallows balls: in 100 or 104 it tries GameLogic.absorbBall, going to 107 on
        // success and 106 otherwise. 106 returns to 101, and 107 leads to 105.
        case 90:
            switch (getState(i)) {
            case 100: case 104:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(500)) == 0) {
                    if (GameLogic.absorbBall(i)) {
                        GameLogic.pendingBalls++;
                        setState(i, (short) 107);
                    } else {
                        setState(i, (short) 106);
                    }
                }
                return;
            case 101:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(2500)) == 0) {
                    setState(i, (short) 102);
                }
                return;
            case 102:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(150)) == 0) {
                    setState(i, (short) 100);
                }
                return;
            // Every 150 ticks it releases a ball at its x and mid-height, lowers pendingBalls,
            // hides in 101 and boosts the new ball; with no absorbed ball left it first calls
            // BattleScreen.resetRound.
            case 105:
                if (GameClock.stateTimer % 150 == 0) {
                    if (!GameLogic.hasAbsorbedBall()) {
                        BattleScreen.resetRound();
                    }
                    int idx = GameLogic.spawnBall(sprites[i][2], sprites[i][3] + (getHeight(i) >> 1));
                    GameLogic.pendingBalls--;
                    setState(i, (short) 101);
                    GameLogic.boostBall(idx);
                }
                return;
            case 106:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(150)) == 0) {
                    setState(i, (short) 101);
                }
                return;
            case 107:
                if ((1 + GameClock.stateTimer) % (1 + GameView.randomBelow(150)) == 0) {
                    setState(i, (short) 105);
                }
                return;
            }
            return;
        }
    }

    /**
     * Reacts to one hit on a row: cellIndex is the ball's index or -1 for a blast, and force comes
     * in true from explodeAt so that many hit-downgraded types are destroyed outright.
     */
    static void handleCollision(int index, int cellIndex, boolean force) {
        short t = sprites[index][0];
        // In game states 40 and 41 outside mode 200 only destructible types react, and they are
        // simply destroyed.
        if (GameLogic.gameMode != 200
                && (GameClock.gameState == 40 || GameClock.gameState == 41)) {
            if (isDestructible(t)) {
                destroySprite(index);
                System.err.println((new StringBuffer("(Handled frantic brick) type: ")).append(t).toString());
            }
            return;
        }
        switch (t) {
        // One-hit bricks: minigame 202 spawns a ball at the centre, and an item appears at (x+17,
        // y+9) when randomBelow(13) returns 0. The position is still readable after destroySprite,
        // which only clears column 0.
        case 12: case 4: case 23: case 43: case 48: case 53: case 56: case 18: case 59: case 62: case 65: case 86:
            if (GameLogic.gameMode == 200
                    && GameLogic.minigameType == 202) {
                GameLogic.spawnBall(
                        sprites[index][2] + (sprites[index][5] >> 1),
                        sprites[index][3] + (getHeight(index) >> 1));
            }
            destroySprite(index);
            if (GameView.randomBelow(13) == 0) {
                BattleScreen.spawnItemAt(sprites[index][2] + 17, sprites[index][3] + 9);
            }
            break;

        // Multi-hit bricks: without force, downgradeSprite(..., true) lowers the type by one (e.g.
        // 11 to 10) and scores it.
        case 10: case 19: case 54: case 57: case 60: case 63: case 66: case 11: case 20: case 25: case 44: case 49: case 55: case 64: case 13: case 5: case 24: case 50: case 67: case 45: case 6: case 58: case 61:
            if (force) {
                destroySprite(index);
            } else {
                if ((t == 11 || t == 10)
                        && GameLogic.gameMode == 200
                        && GameLogic.minigameType == 203) {
                    lives--;
                }
                downgradeSprite(index, true);
            }
            break;

        // Exploding types: state 102 ignores the hit. The row is emptied before explodeAt runs, so
        // the blast skips it and chain reactions through neighbours end.
        case 46: case 21: case 7: case 51: case 92: case 26:
            if (getState(index) == 102) {
                return;
            }
            int bx = sprites[index][2];
            int by = sprites[index][3];
            destroySprite(index);
            BattleScreen.spawnSparks(bx, by, 1);
            explodeAt(
                    FixedMath.toFixed(bx + (sprites[index][5] >> 1)),
                    FixedMath.toFixed(by + (sprites[index][6] >> 1)),
                    hitRadius, true);
            // Minigame 201 counts each explosion as a bonus hit.
            if (GameLogic.gameMode == 200
                    && GameLogic.minigameType == 201) {
                GameLogic.bonusHits++;
            }
            break;

        // Without force these only play the hit sound and keep their type, because downgradeSprite
        // with false changes nothing.
        case 47: case 52: case 22: case 27: case 8:
            if (force) {
                destroySprite(index);
            } else {
                downgradeSprite(index, false);
            }
            break;

        // The player takes damage only while idle in 110; reaching 0 health records the tick,
        // releases held pieces, throws 500 sparks at the zoomed position and enters dying state
        // 118.
        case 14:
            if (getState(playerIndex) == 110) {
                health--;
                if (health <= 0) {
                    lastHitTick = GameClock.stateTimer;
                    releaseHeld();
                    BattleScreen.spawnSparks(projectPlayerX(), projectPlayerY(), 500);
                    setState(playerIndex, (short) 118);
                } else {
                    downgradeSprite(playerIndex, false);
                }
            }
            break;

        // In mode 200 the hit counts as a bonus and sets GameClock state 437 before any item or
        // boss handling.
        case 9:
            if (GameLogic.gameMode == 200
                    && GameLogic.minigameType == 203) {
                lives--;
            }
            destroySprite(index);
            if (GameLogic.gameMode == 200) {
                GameLogic.bonusHits++;
                GameClock.setState(437);
                return;
            }
            if (GameView.randomBelow(13) == 0) {
                BattleScreen.spawnItemAt(sprites[index][2] + 17, sprites[index][3] + 9);
            }
            // On a boss stage with health left the row comes back as type 11 hidden in 101;
            // solidCount is raised again because destroySprite lowered it and type 11 is solid.
            if (GameLogic.isBossStage()) {
                waitingCount--;
                if (health > 0) {
                    setType(index, (short) 11);
                    setState(index, (short) 101);
                    solidCount++;
                }
            }
            break;

        // Odd half of a toggle pair turns into its even partner in state 5; the downgrade call
        // here only plays the sound.
        case 73: case 75: case 77: case 79: case 81:
            sprites[index][9] = 5;
            sprites[index][0]++;
            downgradeSprite(index, false);
            break;

        // Hits on the even half only move it to the next state; updateSprite does the rest of the
        // cycle.
        case 74: case 76: case 78: case 80: case 82:
            if (sprites[index][9] == 0) {
                sprites[index][1] = 9;
                sprites[index][9] = 6;
            } else if (sprites[index][9] == 1) {
                sprites[index][9] = 2;
            } else if (sprites[index][9] == 4) {
                sprites[index][9] = 5;
            }
            break;

        case 37: case 34: case 28: case 29: case 30: case 31: case 32: case 33: case 35: case 36:
            if (force) {
                destroySprite(index);
            } else {
                downgradeSprite(index, false);
            }
            break;

        // In active state 103 a hit sets the cell's state to 6 instead of destroying the sprite; a
        // blast (cellIndex -1) leaves it unchanged.
        case 84:
            if (getState(index) == 103) {
                if (cellIndex != -1) {
                    GameLogic.ballState[cellIndex] = 6;
                }
            } else {
                destroySprite(index);
            }
            break;

        case 88:
            GameLogic.spawnMultiBalls(sprites[index][2], sprites[index][3]);
            destroySprite(index);
            break;

        case 90:
            // Only state 100 reacts, and a blast (cellIndex -1) does not. It adds a breaker if none
            // exists, takes the cell (state 5) to its x at mid-height, and moves to 104.
            if (getState(index) == 100 && cellIndex != -1) {
                if (!GameLogic.hasAbsorbedBall()) {
                    BattleScreen.resetRound();
                }
                GameLogic.ballState[cellIndex] = 5;
                GameLogic.placeBall(cellIndex, sprites[index][2],
                        sprites[index][3] + (getHeight(index) >> 1));
                setState(index, (short) 104);
            }
            break;

        // Finds the first other live piece of types 38 to 42, falling back to the hit piece
        // itself, and if GameLogic.attachBall succeeds starts a pulse on this one and a wobble on
        // the other, both from step 0.
        case 38: case 41: case 42: case 40: case 39:
            int otherIndex = 0;
            do {
                if (otherIndex >= spriteCount) {
                    break;
                }
                if ((sprites[otherIndex][0] == 38
                        || sprites[otherIndex][0] == 39
                        || sprites[otherIndex][0] == 40
                        || sprites[otherIndex][0] == 41
                        || sprites[otherIndex][0] == 42)
                        && otherIndex != index) {
                    break;
                }
                otherIndex++;
            } while (true);
            if (otherIndex >= spriteCount) {
                otherIndex = index;
            }
            if (GameLogic.attachBall(cellIndex, index, otherIndex)) {
                sprites[index][1] = 0;
                sprites[index][9] = 9;
                sprites[otherIndex][1] = 0;
                sprites[otherIndex][9] = 10;
            }
            break;

        // Only a ball hit counts: the ball is boosted and the piece plays the hit sound without
        // changing type.
        case 68: case 69: case 70: case 71: case 72:
            if (cellIndex != -1) {
                GameLogic.boostBall(cellIndex);
                downgradeSprite(index, false);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Centre-distance overlap test: position is a fixed-point centre and size a plain-integer box.
     * Example: a piece at x=100, width 20 has centre 110; a ball at 118, width 6 gives |8| <
     * (6+20)>>1 = 13, so they overlap on x. Edges that only touch do not count, and empty rows
     * never collide.
     */
    static boolean collidesWith(int i, int[] position, int[] size) {
        if (sprites[i][0] == 0) {
            return false;
        }
        int x1 = Math.abs(
                FixedMath.toInt(position[0])
                - sprites[i][2]
                - (sprites[i][5] >> 1));
        int y1 = Math.abs(
                FixedMath.toInt(position[1])
                - sprites[i][3]
                - (sprites[i][6] >> 1));
        int targetX = (size[0] + sprites[i][5]) >> 1;
        int targetY = (size[1] + sprites[i][6]) >> 1;
        if (x1 < targetX && y1 < targetY) {
            return true;
        }
        return false;
    }

    /**
     * Plays sound 3, emits particles and empties the row by setting type 0; solidCount is lowered
     * beforehand using the live type.
     */
    private static int destroySprite(int index) {
        MusicPlayer.schedulePlay((byte) 3, false, 0);
        if (isSolid(sprites[index][0])) {
            solidCount--;
        }
        int cx = sprites[index][2] + (sprites[index][5] >> 1);
        int cy = sprites[index][3] + (sprites[index][6] >> 1);
        // Ten particles from the centre with random speeds from -7 to 7 on each axis, since Java's
        // remainder keeps the sign of nextInt.
        for (int i = 0; i < 10; i++) {
            SpriteManager.spawnParticle(cx, cy,
                    (byte) (GameView.random.nextInt() % 8),
                    (byte) (GameView.random.nextInt() % 8),
                    (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1,
                    (byte) 48, 0xFFF0A0, (byte) 3);
        }
        // After this, column 0 reads 0, so the table lookups below use entry 0; static init gives
        // every entry the same value.
        setType(index, (short) 0);
        if (GameLogic.gameMode == 300) {
            short type = sprites[index][0];
            GameLogic.timeAttackBonus += scoreValues[type];
            GameLogic.timeLeftSnapshot += scoreValues[type];
            GameLogic.timeLimit += scoreValues[type];
            GameLogic.timerMillis += scoreValues[type] * 1000;
        }
        GameLogic.addScore(delayValues[sprites[index][0]]);
        return delayValues[sprites[index][0]];
    }

    /**
     * With multi the type drops by one and earns the old type's score, which is also returned;
     * without it only the sound plays and 0 is returned.
     */
    private static int downgradeSprite(int index, boolean multi) {
        short type = sprites[index][0];
        MusicPlayer.schedulePlay((byte) 4, false, 0);
        if (multi) {
            setType(index, (short) (type - 1));
            GameLogic.addScore(delayValues[type]);
            return delayValues[type];
        } else {
            return 0;
        }
    }

    /**
     * Sends a forced blast hit (cellIndex -1) to every live row whose fixed-point centre lies
     * within radius of (sx, sy). A hit can trigger another explodeAt, and rows emptied on the way
     * are skipped because their type reads 0.
     */
    static void explodeAt(int sx, int sy, int radius, boolean broadcast) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] != 0) {
                int x = FixedMath.toFixed(sprites[i][2] + (sprites[i][5] >> 1));
                int y = FixedMath.toFixed(sprites[i][3] + (sprites[i][6] >> 1));
                int dx = sx - x;
                int dy = sy - y;
                // mulFixed keeps the squares in fixed point so sqrt returns a distance directly
                // comparable with radius.
                int dist = FixedMath.sqrt(FixedMath.mulFixed(dx, dx) + FixedMath.mulFixed(dy, dy));
                if (dist <= radius) {
                    handleCollision(i, -1, true);
                }
            }
        }
    }

    /**
     * Sizes both jitter arrays by the current spriteCount and starts every live row at its resting
     * place; rows added later are not covered.
     */
    static void initJitter() {
        jitterPos = new int[spriteCount][2];
        homePos = new int[spriteCount][2];
        saveHomePositions();
        resetJitter();
    }

    /**
     * Captures current positions as fixed point; empty rows keep whatever they held before.
     */
    static void saveHomePositions() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] != 0) {
                homePos[i][0] = FixedMath.toFixed(sprites[i][2]);
                homePos[i][1] = FixedMath.toFixed(sprites[i][3]);
            }
        }
    }

    static void resetJitter() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] != 0) {
                jitterPos[i][0] = homePos[i][0];
                jitterPos[i][1] = homePos[i][1];
            }
        }
    }

    /**
     * Writes the jittered positions back as integers, so later collisions and drawing see the
     * moved pieces.
     */
    static void applyJitter() {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] != 0) {
                sprites[i][2] = (short) FixedMath.toInt(jitterPos[i][0]);
                sprites[i][3] = (short) FixedMath.toInt(jitterPos[i][1]);
            }
        }
    }

    /**
     * Empties every row whose type fails isDestructible, including types 0 to 3.
     */
    static void clearNonDestructible() {
        for (int i = 0; i < spriteCount; i++) {
            if (!isDestructible(sprites[i][0])) {
                sprites[i][0] = 0;
            }
        }
    }

    /**
     * Moves every live row down by dy; x is written back unchanged.
     */
    static void shiftVertical(int unused, int dy) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] != 0) {
                sprites[i][2] = sprites[i][2];
                sprites[i][3] += dy;
            }
        }
    }

    /**
     * Gives each live row a random offset strictly between -hx and hx (and -hy and hy) around its
     * home, in fixed point; hx and hy must be non-zero or the remainder throws
     * ArithmeticException.
     */
    static void jitterPositions(int hx, int hy) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i][0] != 0) {
                jitterPos[i][0] = homePos[i][0] + GameView.random.nextInt() % hx;
                jitterPos[i][1] = homePos[i][1] + GameView.random.nextInt() % hy;
            }
        }
    }

    /**
     * Lowest bottom edge (y + height) among live rows, or Integer.MIN_VALUE when none are live.
     */
    static int getMaxBottom() {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; i++) {
            int bottom = sprites[i][3] + sprites[i][6];
            if (sprites[i][0] != 0 && bottom > max) {
                max = bottom;
            }
        }
        return max;
    }

    /**
     * Draws the five outline slots, each grown by pen pixels on every side per paint. Example with
     * step 2 and pen starting at 0: outlines at pen 0, 2, 4, 6 and 8, then pen 10 reaches 5 * 2
     * and the slot turns off. Styles other than 0 and roundStyle draw nothing but still advance.
     */
    static void paintRects(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (rectActive[i]) {
                byte pen = rectPen[i];
                g.setColor(rectColor[i]);
                if (rectStyle[i] == 0) {
                    // The -1 keeps the outline at the box size, since drawRect covers width + 1
                    // pixels.
                    g.drawRect(rectX[i] - pen, rectY[i] - pen, rectW[i] + (pen << 1) - 1, rectH[i] + (pen << 1) - 1);
                } else if (rectStyle[i] == roundStyle) {
                    g.drawRoundRect(rectX[i] - pen, rectY[i] - pen, rectW[i] + (pen << 1) - 1, rectH[i] + (pen << 1) - 1, rectW[i] + (pen << 1) - 1, rectH[i] + (pen << 1) - 1);
                }
                rectPen[i] += rectStep[i];
                if (rectPen[i] >= 5 * rectStep[i]) {
                    rectActive[i] = false;
                }
            }
        }
    }

    /**
     * Draws every row except those hidden in state 101. In state 36 the zoom offsets x and y from
     * 176 depending on axisMode; in state 40 only non-destructible pieces are offset. Example:
     * x=186 with scaleX 64 gives 10 * 64 >> 7 = 5, so it draws at 191.
     */
    static void paintSprites() {
        for (int i = 0; i < spriteCount; i++) {
            if (getState(i) != 101) {
                short type = sprites[i][0];
                int ox = 0;
                int oy = 0;
                int offset = 0;
                if (GameClock.gameState == 36) {
                    if (axisMode == 0 || axisMode == 1) {
                        ox = (sprites[i][2] - 176) * scaleX >> 7;
                    }
                    if (axisMode == 0 || axisMode == 2) {
                        oy = (sprites[i][3] - 176) * scaleY >> 7;
                    }
                } else if (GameClock.gameState == 40
                        && !isDestructible(type)) {
                    ox = (sprites[i][2] - 176) * scaleX >> 7;
                    oy = (sprites[i][3] - 176) * scaleY >> 7;
                }
                if (type == 0) {
                    continue;
                }
                // Animated types pick their frame from the global tick: {4, 3} at tick 10 gives 10
                // / 3 % 4 = 3. Linked types in states 9 and 10 skip this and use their step tables
                // below.
                if (animFrames[type] != null && (type < 38 || type > 42 || sprites[i][9] < 9)) {
                    offset = GameClock.gameTick / animFrames[type][1] % animFrames[type][0];
                } else {
                    switch (type) {
                    // Player types draw body frame 39 unless dying, a damage overlay once health
                    // is below 5, and overlays for the throw and wake chains.
                    case 14:
                    case 12:
                    case 13:
                        if (getState(i) != 118) {
                            SpriteManager.drawSprite(39, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                        }
                        if (health < 5) {
                            SpriteManager.drawSprite(40, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                        }
                        switch (getState(i)) {
                        case 112:
                            SpriteManager.drawSprite(42, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        case 113:
                            SpriteManager.drawSprite(42, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            SpriteManager.drawSprite(43, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        case 114:
                            SpriteManager.drawSprite(42, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            SpriteManager.drawSprite(44, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        // The dying player is drawn at its zoomed position and advances the sparks
                        // that handleCollision started.
                        case 118:
                            SpriteManager.drawSprite(39, projectPlayerX(), projectPlayerY(), 0, 0);
                            SpriteManager.drawSprite(41, projectPlayerX(), projectPlayerY(), 0, 0);
                            BattleScreen.updateSparks();
                            break;
                        case 115:
                            SpriteManager.drawSprite(42, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        case 116:
                            SpriteManager.drawSprite(42, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            SpriteManager.drawSprite(43, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        case 117:
                            SpriteManager.drawSprite(42, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            SpriteManager.drawSprite(44, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        }
                        break;
                    case 9:
                    case 10: case 11:
                        SpriteManager.drawSprite(46, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                        switch (getState(i)) {
                        case 113:
                            SpriteManager.drawSprite(47, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        case 114:
                            SpriteManager.drawSprite(48, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                            break;
                        }
                        break;
                    case 38:
                    case 39: case 40: case 41: case 42:
                        if (sprites[i][9] == 9) {
                            offset = pulseSteps[sprites[i][1]];
                        } else if (sprites[i][9] == 10) {
                            offset = wobbleSteps[sprites[i][1]];
                        }
                        break;
                    // Toggle pieces in states 1, 2, 4 and 5 draw the frame just before their base
                    // frame.
                    case 74:
                    case 76: case 78: case 80: case 82:
                        if (sprites[i][9] != 4 && sprites[i][9] != 5 && sprites[i][9] != 1 && sprites[i][9] != 2) {
                            break;
                        }
                        offset = -1;
                        break;
                    }
                }
                // player and paddle types are fully drawn above; enemies only fall through in their idle states
                if (type == 14 || type == 9 || type == 10 || type == 11 || isEnemyType(type)) {
                    // Player and paddles are already drawn, so they stop here.
                    if (!isEnemyType(type)) {
                        continue;
                    }
                    switch (getState(i)) {
                    // States 102, 105 and 106 cycle frames 78 to 80 with the timer; 103 alternates
                    // 410 and 411, because 1 % 1 is 0 and 1 % 2 is 1; 104 shows 412 and 107 draws
                    // nothing.
                    case 102: case 105: case 106:
                        SpriteManager.drawSprite(78 + GameClock.stateTimer % 3, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                        continue;
                    case 103:
                        SpriteManager.drawSprite(410 + 1 % (1 + (GameClock.stateTimer % 2)), sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                        continue;
                    case 104:
                        SpriteManager.drawSprite(412, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
                        continue;
                    case 107:
                        continue;
                    }
                }
                // Everything else draws its base frame plus the animation or state offset chosen
                // above.
                SpriteManager.drawSprite(frameIds[type] + offset, sprites[i][2] + ox, sprites[i][3] + oy, 0, 0);
            }
        }
    }

    /**
     * Reads a type byte and two shorts, adds the frame's anchor (ShortTable columns 5 and 6) to
     * get the position, and keeps that as the start position in columns 7 and 8. The type must
     * have a frame id other than -1, or ShortTable.rows[-1] throws.
     */
    static void readSprite(DataInputStream dis, int index) throws IOException {
        byte type = dis.readByte();
        sprites[index][0] = type;
        sprites[index][2] = (short) (dis.readShort() + ShortTable.rows[frameIds[sprites[index][0]]][5]);
        sprites[index][3] = (short) (dis.readShort() + ShortTable.rows[frameIds[sprites[index][0]]][6]);
        sprites[index][7] = sprites[index][2];
        sprites[index][8] = sprites[index][3];
        sprites[index][4] = 0;
        sprites[index][1] = 0;
        // Width and height come from columns 3 and 4 of the frame's ShortTable row.
        sprites[index][5] = ShortTable.rows[frameIds[sprites[index][0]]][3];
        sprites[index][6] = ShortTable.rows[frameIds[sprites[index][0]]][4];
        // Starting states: odd toggles 3, even toggles 0, enemies and boss-stage paddles hidden in
        // 101, the player idle in 110; other paddles become focusIndex.
        if (type == 73 || type == 75 || type == 77 || type == 79 || type == 81) {
            sprites[index][9] = 3;
        } else if (type == 74 || type == 76 || type == 78 || type == 80 || type == 82) {
            sprites[index][9] = 0;
        } else if (isEnemyType(type) || (isPaddleType(type) && GameLogic.isBossStage())) {
            setState(index, (short) 101);
        } else if (type == 14) {
            playerIndex = index;
            setState(index, (short) 110);
        } else if (isPaddleType(type)) {
            focusIndex = index;
        }
        // Solid types count toward solidCount, which destroySprite lowers again.
        if (isSolid(type)) {
            solidCount++;
        }
    }

    /**
     * Starts the 115, 116, 117 chain that ends by waking hidden pieces.
     */
    static void triggerPlayerAnim() {
        setState(playerIndex, (short) 115);
    }

    /**
     * True while any piece counted in waitingCount is still in state 100.
     */
    static boolean hasWaitingSprites() {
        if (waitingCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends every piece in state 100 back to hidden 101 and lowers waitingCount once for each.
     */
    private static void releaseHeld() {
        for (int i = 0; i < spriteCount; i++) {
            if (getState(i) == 100) {
                setState(i, (short) 101);
                waitingCount--;
            }
        }
    }

    /**
     * Draws one cell per health point in a 20-cell bar centred on x=176. Example: brickWidth 8
     * gives x = 176 - 80 - 5 = 91. Below 6 health the cells run red to orange as green rises by 12
     * per cell; otherwise green with red rising.
     */
    static void paintHealthBar(Graphics g) {
        int x = 176 - (brickWidth * 20) / 2 - 5;
        for (int i = 0; i < health; i++) {
            if (health < 6) {
                g.setColor(255, i * 12, 0);
            } else {
                g.setColor(i * 12, 255, 0);
            }
            g.fillRect(x + i * brickWidth, 13, brickWidth, (SpriteManager.lineHeights[0] >> 1) - 2);
        }
        g.setColor(255, 255, 255);
        g.drawRect(x - 1, 12, brickWidth * 20 + 1, (SpriteManager.lineHeights[0] >> 1) - 1);
        g.setColor(0);
        g.drawRect(x - 2, 11, brickWidth * 20 + 3, (SpriteManager.lineHeights[0] >> 1) + 1);
    }

    /**
     * Draws up to three cells above the focus paddle, a third of its height up, framed by a white
     * and a black outline; green cells gain 85 red per cell, giving 0, 85 and 170.
     */
    static void paintLivesBar(Graphics g) {
        int x = sprites[focusIndex][2] - itemWidth / 2 - 5;
        int y = sprites[focusIndex][3] - getHeight(focusIndex) / 3;
        for (int i = 0; i < lives; i++) {
            if (lives < 1) {
                g.setColor(255, i * 85, 0);
            } else {
                g.setColor(i * 85, 255, 0);
            }
            g.fillRect(x + i * itemWidth, y, itemWidth, (SpriteManager.lineHeights[0] >> 2) - 2);
        }
        g.setColor(255, 255, 255);
        g.drawRect(x - 1, y - 1, itemWidth * 3 + 1, (SpriteManager.lineHeights[0] >> 2) - 1);
        g.setColor(0);
        g.drawRect(x - 2, y - 2, itemWidth * 3 + 3, (SpriteManager.lineHeights[0] >> 2) + 1);
    }

    /**
     * Applies the same x zoom as paintSprites, around x=176.
     */
    private static int projectPlayerX() {
        int x = (sprites[playerIndex][2] - 176) * scaleX >> 7;
        return sprites[playerIndex][2] + x;
    }

    /**
     * The y zoom here centres on y=208, whereas paintSprites uses 176.
     */
    private static int projectPlayerY() {
        int y = (sprites[playerIndex][3] - 208) * scaleY >> 7;
        return sprites[playerIndex][3] + y;
    }

    static boolean isPaddleType(int type) {
        return type >= 9 && type <= 11;
    }

    /**
     * Types 84 to 92; readSprite starts them hidden in 101.
     */
    private static boolean isEnemyType(int type) {
        return type >= 84 && type <= 92;
    }

    /**
     * The five types 7, 21, 26, 46 and 51, all of which explode in handleCollision.
     */
    static boolean isSpecialType(int type) {
        return type == 7 || type == 21 || type == 26 || type == 46 || type == 51;
    }

    static {
        // Every type gets the same score (10) and time-attack bonus (2).
        for (int i = 0; i < 100; i++) {
            delayValues[i] = 10;
            scoreValues[i] = 2;
        }
        frameIds = new short[] {
            -1, -1, -1, -1, 597, 598, 599, 603, 602, 46, 46, 46, 39, 39, 39, -1,
            -1, -1, 701, 702, 703, 707, 706, 649, 650, 651, 655, 654, 600, 601, 704, 705,
            652, 653, 756, 757, 808, 809, 607, 710, 659, 764, 814, 753, 754, 755, 759, 758,
            805, 806, 807, 811, 810, 619, 620, 621, 725, 726, 727, 672,
            673, 674, 777, 778, 779, 825, 826, 827, 610, 713, 662, 767, 816, 614,
            618, 721, 724, 666, 671, 771, 776, 820, 824, -1, 409, -1, 394, -1, 416, -1, 412, -1,
            402, -1, -1, -1, -1, -1, -1, -1, -1
        };
        // Each type from 0 up to the last in the list gets either null or {count, ticks}; for
        // example type 7's {4, 3} shows four frames for three ticks each.
        animFrames = new byte[][] {
            null, null, null, null, {1, 3}, {1, 3}, {1, 3}, {4, 3}, {1, 3}, null, null, null, null, null,
            null, null, null, null, {1, 3}, {1, 3}, {1, 3}, {3, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {4, 3}, {1, 3},
            {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {3, 3}, {3, 3}, {3, 3},
            {3, 3}, {2, 3}, {1, 3}, {1, 3}, {1, 3}, {5, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {3, 3}, {1, 3}, {1, 3},
            {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3}, {1, 3},
            {1, 3}, {4, 3}, {8, 3}, {4, 3}, {4, 3}, {4, 3}, null, null, null, null, null, null, null, null, null,
            null, null, {1, 3}, null, {8, 3}, null, {4, 3}, null, {4, 3}, null, {7, 3}, null, null, null, null,
            null, null, null, null
        };
        rectX = new int[5];
        rectY = new int[5];
        rectW = new int[5];
        rectH = new int[5];
        rectColor = new int[5];
        rectPen = new byte[5];
        rectStep = new byte[5];
        rectActive = new boolean[5];
        roundStyle = 1;
        rectStyle = new byte[5];
        // Health starts at the full 20 cells of the bar and lives at the three cells of the lives
        // bar.
        health = 20;
        waitingCount = 0;
        lastHitTick = 0;
        lives = 3;
        focusIndex = 0;
        // The class reads GameClock.frameRate once, at init. Example: 30 fps gives 30 * 13 * 15 / 30 =
        // 195, and multiplying first avoids truncation.
        maxRandom = (short) (GameClock.frameRate * 13 * 15 / 30);
        // Types 38 to 42 in state 9 step through pulseSteps and in state 10 through wobbleSteps,
        // one entry per tick.
        pulseSteps = new int[] { 1, 1, 1, 2, 2, 2, 1, 1, 1 };
        wobbleSteps = new int[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1 };
        hitRadius = FixedMath.toFixed(40);
        smallRadius = FixedMath.toFixed(15);
        // Fixed number of rows every loop scans.
        spriteCount = 65;
        // Reads ShortTable.rows during class init. frameInfo must be loaded before this
        // class is first used, or initialisation fails.
        brickWidth = (ShortTable.rows[39][3] << 1) / 20;
        // Example: a frame width of 30 gives (30 << 1) / 3 = 20 pixels per lives cell.
        itemWidth = (ShortTable.rows[46][3] << 1) / 3;
    }
}
