/*
 * Drives three menu screens and their shared effects: a carousel for picking a menu entry, a map
 * of five levels, and a results screen that cycles through paddle styles. Each screen has an enter
 * method that resets state, requests sprite banks and starts music, an update method that reads
 * keys and moves the animation, and a paint method that draws from the same static fields. All
 * state is static, so only one of these screens can be in use at a time. Particles, the drifting
 * background and the bonus menu are extra helpers called from the screens here and from outside.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen
{

    /**
     * Position in the carousel lists. It runs from 0 to the list length minus 1, and paintSelector
     * and updateSelector wrap it when it goes past either end.
     */
    private static int selectedIndex = 0;
    /**
     * Current x of the five carousel slots. The springs in updateSelector pull them to rest at
     * -49, 77, 176, 275 and 401, from far left to far right.
     */
    private static int centerSlotX = 176;
    private static int leftSlotX = 176;
    private static int rightSlotX = 176;
    private static int farLeftSlotX = 77;
    private static int farRightSlotX = 275;
    /**
     * Per-tick x velocity of each slot. A shift kicks it with a random value, and the spring then
     * damps it back to zero.
     */
    private static int centerSlotSpeedX = 0;
    private static int leftSlotSpeedX = 0;
    private static int rightSlotSpeedX = 0;
    private static int farLeftSlotSpeedX = 0;
    private static int farRightSlotSpeedX = 0;
    /**
     * Rest x the left arrow is pulled toward. It starts at 44, away from this target, so the arrow
     * wobbles in from the first frame.
     */
    private static int leftPointerTargetX = 22;
    private static int leftPointerX = 44;
    private static int leftPointerSpeedX = 0;
    /**
     * Rest x of the right arrow. It starts at 308, 22 pixels short of this target, which mirrors
     * the left arrow.
     */
    private static int rightPointerTargetX = 330;
    private static int rightPointerX = 308;
    private static int rightPointerSpeedX = 0;
    private static int buttonY = 260;
    private static int cooldownTicks = 0;

    /**
     * Text ids for the label under the selected item, looked up through CharCodec.getText. Unlike
     * the three lists below, this one is never replaced, so paintSelector shifts its index when
     * the shorter lists are in use.
     */
    private static final int[] levelIconIds =
    {
        84, 83, 85, 86, 87, 88, 89, 90, 91
    };

    /**
     * Sprite for each entry when it is not in the centre slot. This list stays parallel to
     * selectedItemSpriteIds and menuCommandIds: the same index means the same entry in all three.
     */
    private static int[] itemSpriteIds =
    {
        541, 543, 542, 569, 544, 539, 567, 538, 540
    };

    private static int[] selectedItemSpriteIds =
    {
        555, 557, 556, 568, 558, 553, 566, 552, 554
    };

    /**
     * Game state passed to GameClock.setState when the entry at the same index is confirmed.
     */
    private static int[] menuCommandIds =
    {
        435, 73, 134, 91, 75, 80, 72, 79, 82
    };

    /**
     * Waypoints the small blinking dot walks back and forth between, one pixel per axis per tick.
     */
    private static final int[][] pointerPath =
    {
        {
            123, 85
        }, {123, 107}, {64, 107}, {64, 119}, {10, 119}
    };

    private static boolean pointerPathForward = true;
    /**
     * Waypoint the dot is heading toward. It starts at 1 because the dot begins next to waypoint
     * 0.
     */
    private static int pointerPathIndex = 1;
    private static int[] pointerPosition;

    /**
     * Sets the start position one pixel left of the first waypoint. On the first tick the dot
     * steps onto x 123 and then heads down toward waypoint 1.
     */
    static
    {
        pointerPosition = new int[]
        {
            122, 85
        };
    }

    /**
     * Second ping-pong path, walked the same way as pointerPath. Its dot starts exactly on
     * waypoint 0.
     */
    private static final int[][] markerPath =
    {
        {
            114, 118
        }, {74, 118}, {74, 127}, {20, 127}
    };

    private static boolean markerPathForward = true;
    private static int markerPathIndex = 1;
    private static int[] markerPosition;

    static
    {
        markerPosition = new int[]
        {
            114, 118
        };
    }

    /**
     * Half the height of the results banner, taken from its ShortTable row in enterResults. The
     * scroll limits below are derived from it.
     */
    private static int halfBannerHeight = 0;
    private static int scrollY = 0;
    private static int minScrollY = 0;
    /**
     * Despite the name, this is the vertical position of the reward sprite in phase 3. It starts
     * equal to scrollY, slides up to minScrollY, then bobs around that value.
     */
    private static int scrollX = 0;
    private static int scrollVelocity = 0;
    private static boolean scrollBounced;

    private static int resultPhase = 0;              // 애니메이션 페이즈 (0-3)
    /**
     * Value of GameClock.stateKey when the results screen was entered. updateResults measures
     * elapsed ticks against it to choose resultPhase.
     */
    private static int resultStartTick;
    /**
     * Indexed by GameLogic.paddleStyle, so it needs an entry for every style below
     * paddleStyleCount.
     */
    private static final int[] rewardSpriteIds =
    {
        831, 833, 835, 837, 839
    };

    /**
     * Highlight offsets for each level. They read ShortTable.rows when this class is initialised,
     * so that table must already be filled before StageScreen is first touched.
     */
    private static int level0OffsetX = 6 + ShortTable.rows[0x247][5];
    private static int level0OffsetY = 11 + ShortTable.rows[0x247][6];
    private static int level1OffsetX = 24 + ShortTable.rows[0x248][5];
    private static int level1OffsetY = 12 + ShortTable.rows[0x248][6];
    private static int level2OffsetX = 39 + ShortTable.rows[0x249][5];
    private static int level2OffsetY = 2 + ShortTable.rows[0x249][6];
    private static int level3OffsetX = 1 + ShortTable.rows[0x24A][5];
    private static int level3OffsetY = -2 + ShortTable.rows[0x24A][6];
    private static int level4OffsetX = 29 + ShortTable.rows[0x24B][5];
    private static int level4OffsetY = 4 + ShortTable.rows[0x24B][6];

    /**
     * Level highlighted on the map, from 0 to 4. startStageSelect sets it to -1, which matches no
     * row of levelLayout.
     */
    public static int selectedLevel = 0;

    /**
     * One row per map level: x, y, sprite id, a y offset added when drawing, a column not read in
     * this class, and the level number compared with selectedLevel. For example, the row {88, 176,
     * 576, 2, 1, 2} is drawn at (88, 178) and is level 2.
     */
    private static final int[][] levelLayout =
    {
        {
            3, 2, 574, 3, 1, 0
        },
        {352, 0, 575, 0, -1, 1},
        {88, 176, 576, 2, 1, 2},
        {18, 292, 577, 1, 1, 3},
        {352, 416, 578, 1, -1, 4}
    };

    /**
     * Position of the highlighted level. paintLevelMap copies it from levelLayout before using it
     * to place the highlight sprite.
     */
    private static int selectedLevelX = 0;
    private static int selectedLevelY = 0;

    /**
     * Fifty particles, each stored as {x, y, colour index, speed}. The speed is both the leftward
     * step per tick and the length of the drawn trail.
     */
    private static int[][] particles = new int[50][4];

    /**
     * Indexed by particle column 2. It must have the same length as particleLineColors, because
     * the same index reads both.
     */
    private static int[] particleColors =
    {
        0xffffff, 0x0f861d
    };

    private static int[] particleLineColors =
    {
        0x6f6f6f, 0x095011
    };
    /**
     * Top-left of the drifting background sprite and its per-tick step. resetBackground sets these
     * values and updateBackgroundOffset moves them.
     */
    private static int backgroundOffsetX = 0;
    private static int backgroundOffsetY = 0;
    private static int backgroundSpeedX = 0;
    private static int backgroundSpeedY = 0;
    /**
     * Frame counter for the animated drop icons on the results screen.
     */
    private static int animTick = 0;

// ══════════════════════════════════════════════════════════════════════
// STAGE SELECT
// ══════════════════════════════════════════════════════════════════════

    public static void startStageSelect()
    {
        // Drops keys held from the previous screen, so a confirm press does not carry over and
        // pick an entry at once.
        GameView.clearKeys();
        // With more-games disabled, the lists are swapped for versions without their fourth entry.
        // The carousel then has 8 entries instead of 9.
        if (!GameScreens.isMoreGamesEnabled())
        {
            menuCommandIds = new int[]
            {
                0x1b3, 0x49, 0x86, 0x4b, 0x50, 0x48, 0x4f, 0x52
            };
            itemSpriteIds = new int[]
            {
                0x21d, 0x21f, 0x21e, 0x220, 0x21b, 0x237, 0x21a, 0x21c
            };
            selectedItemSpriteIds = new int[]
            {
                0x22b, 0x22d, 0x22c, 0x22e, 0x229, 0x236, 0x228, 0x22a
            };
        }

        // Clears the map selection so no level is treated as selected while the carousel is shown.
        selectedLevel = -1;
        GameLogic.roundsPlayed = 0;
        // Queues the sprite banks this screen needs. loadRequested then loads the queued banks
        // together.
        SpriteManager.request(18);
        SpriteManager.request(80);
        SpriteManager.request(81);
        SpriteManager.loadRequested();

        // Stacks all five slots in the centre. The springs in updateSelector then fan them out to
        // their rest positions, which gives an opening animation.
        centerSlotX = 176;
        leftSlotX = 176;
        rightSlotX = 176;
        farLeftSlotX = 176;
        farRightSlotX = 176;

        // Stops the current track only when slot 0 has no player. In every case it then schedules
        // track 0.
        if (MusicPlayer.players[0] == null)
        {
            MusicPlayer.stopTrack();
        }
        MusicPlayer.schedulePlay((byte) 0, true, 0);
    }

    public static void paintSelector(Graphics graphics)
    {
        // Clears the full 352x416 screen before drawing.
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 352, 416);

        SpriteManager.drawSprite(0x219, 176, 208, 0, 0);
        CharCodec.setFont(GameScreens.fonts[1]);
        SpriteManager.drawText(CharCodec.getText(258 + 1, null), 44, 39, 4);

        // Draws each path dot as a dim 3x3 square with one bright pixel at its centre.
        graphics.setColor(0x5f00);
        graphics.fillRect(pointerPosition[0] - 1, pointerPosition[1] - 1, 3, 3);
        graphics.setColor(0xff00);
        graphics.drawLine(pointerPosition[0], pointerPosition[1], pointerPosition[0], pointerPosition[1]);

        graphics.setColor(0x5f00);
        graphics.fillRect(markerPosition[0] - 1, markerPosition[1] - 1, 3, 3);
        graphics.setColor(0xff00);
        graphics.drawLine(markerPosition[0], markerPosition[1], markerPosition[0], markerPosition[1]);

        CompactText label = null;
        CharCodec.setFont(GameScreens.fonts[1]);

        // With the shortened lists, entries from index 3 onward come one label entry later. This
        // skips the label of the removed entry. For example, selectedIndex 3 reads
        // levelIconIds[4].
        if (GameScreens.isMoreGamesEnabled() || selectedIndex < 3)
        {
            label = CharCodec.getText(levelIconIds[selectedIndex], null);
        }
        else
        {
            label = CharCodec.getText(levelIconIds[selectedIndex + 1], null);
        }

        SpriteManager.drawText(label, 176, 374, 65);
        // Sizes the bracket pair to the label, at 17 pixels per character. A 5-character label
        // gives a width of 85.
        drawProgressBar(label.getLength() * 17);

        // Switches between two arrow sprites every 5 ticks of stateKey, making the arrows blink.
        if ((GameClock.stateKey % 10) >= 5)
        {
            SpriteManager.drawSprite(0x233, leftPointerX, buttonY, 0, 0);
            SpriteManager.drawSprite(0x233, rightPointerX, buttonY, 0, 2);
        }
        else
        {
            SpriteManager.drawSprite(0x234, leftPointerX, buttonY, 0, 0);
            SpriteManager.drawSprite(0x234, rightPointerX, buttonY, 0, 2);
        }

        int length = itemSpriteIds.length;
        SpriteManager.drawSprite(selectedItemSpriteIds[selectedIndex], 176, 280, 0, 0);

        // Builds the corner frame from the selected sprite's size in ShortTable (columns 3 and 4),
        // quartered plus 5. For example, 40 gives 40>>2 + 5 = 15, so the corners sit 15 pixels
        // from the centre at (176, 156).
        short halfWidth = ShortTable.rows[selectedItemSpriteIds[selectedIndex]][3];
        short halfHeight = ShortTable.rows[selectedItemSpriteIds[selectedIndex]][4];

        halfWidth = (short) ((halfWidth >> 2) + 5);
        halfHeight = (short) ((halfHeight >> 2) + 5);

        SpriteManager.drawSprite(0x22f, 176 - halfWidth, 156 - halfHeight, 0, 0);
        SpriteManager.drawSprite(0x231, halfWidth + 176, 156 - halfHeight, 0, 0);
        SpriteManager.drawSprite(0x230, 176 - halfWidth, halfHeight + 156, 0, 0);
        SpriteManager.drawSprite(0x232, halfWidth + 176, halfHeight + 156, 0, 0);

        // Draws the two neighbours on each side, wrapping at the ends. Adding the length keeps the
        // index non-negative: with index 0 and length 9, the far-left slot shows (0 - 2 + 9) % 9 =
        // 7.
        SpriteManager.drawSprite(itemSpriteIds[(selectedIndex - 2 + length) % length], farLeftSlotX, 156, 0, 0);
        SpriteManager.drawSprite(itemSpriteIds[(selectedIndex - 1 + length) % length], leftSlotX, 156, 0, 0);
        SpriteManager.drawSprite(itemSpriteIds[selectedIndex % length], centerSlotX, 156, 0, 0);
        SpriteManager.drawSprite(itemSpriteIds[(selectedIndex + 1) % length], rightSlotX, 156, 0, 0);
        SpriteManager.drawSprite(itemSpriteIds[(selectedIndex + 2) % length], farRightSlotX, 156, 0, 0);

        // State 75 is the one case where the extra GameClock sprites are not drawn.
        if (GameClock.gameState != 75)
        {
            GameClock.drawSprites(205, -1);
        }
    }

    public static void updateSelector()
    {
        // Either of key codes 5 or 4 confirms the entry. With more-games enabled, entry 3 first
        // calls moreGames.update() and then changes state like every other entry.
        if (GameView.consumeKey((byte) 5, true)
                || GameView.consumeKey((byte) 4, true))
        {
            if (GameScreens.isMoreGamesEnabled())
            {
                if (selectedIndex == 3)
                {
                    GameScreens.moreGames.update();
                    GameClock.setState(menuCommandIds[selectedIndex]);
                }
                else
                {
                    GameClock.setState(menuCommandIds[selectedIndex]);
                }
            }
            else
            {
                GameClock.setState(menuCommandIds[selectedIndex]);
            }
        }

        // Lowers cooldownTicks by 6 per tick, but only while it is above 50.
        if (cooldownTicks > 50)
        {
            cooldownTicks -= 6;
        }

        // Key 2 moves each slot's position to the next slot to the right, parks the far-left slot
        // off screen at -88 and selects the previous entry. The springs then slide everything into
        // place.
        if (GameView.consumeKey((byte) 2, true))
        {
            farRightSlotX = rightSlotX;
            rightSlotX = centerSlotX;
            centerSlotX = leftSlotX;
            leftSlotX = farLeftSlotX;
            farLeftSlotX = -88;

            // Gives every slot a random velocity kick, so the slots settle at slightly different
            // rates.
            farRightSlotSpeedX = 7 - GameView.randomBelow(15);
            rightSlotSpeedX = 7 - GameView.randomBelow(15);
            centerSlotSpeedX = 7 - GameView.randomBelow(15);
            leftSlotSpeedX = 7 - GameView.randomBelow(15);
            farLeftSlotSpeedX = 7 - GameView.randomBelow(15);

            selectedIndex--;
            // Wraps to the last entry: 8 with the full lists, or 7 when the fourth entry has been
            // removed.
            if (selectedIndex == -1)
            {
                selectedIndex = 8;
                if (!GameScreens.isMoreGamesEnabled())
                {
                    selectedIndex -= 1;
                }
            }
        }

        // Mirror of the key 2 branch: each slot moves one place to the left, the far-right slot is
        // parked at 440 and the next entry is selected.
        if (GameView.consumeKey((byte) 3, true))
        {
            farLeftSlotX = leftSlotX;
            leftSlotX = centerSlotX;
            centerSlotX = rightSlotX;
            rightSlotX = farRightSlotX;
            farRightSlotX = 440;

            farRightSlotSpeedX = 7 - GameView.randomBelow(15);
            rightSlotSpeedX = 7 - GameView.randomBelow(15);
            centerSlotSpeedX = 7 - GameView.randomBelow(15);
            leftSlotSpeedX = 7 - GameView.randomBelow(15);
            farLeftSlotSpeedX = 7 - GameView.randomBelow(15);

            selectedIndex++;
            // Wraps against the current list length, so both the 9-entry and the 8-entry lists
            // work.
            if (selectedIndex == menuCommandIds.length)
            {
                selectedIndex = 0;
            }
        }

        // The two pointer arrows use the same spring as the slots but with no snap or zeroing, so
        // they keep oscillating gently around rightPointerTargetX and leftPointerTargetX.
        if (rightPointerX < (rightPointerTargetX - 1) && rightPointerSpeedX < 25)
        {
            rightPointerSpeedX += 5;
        }
        else if (rightPointerX > (rightPointerTargetX + 1) && rightPointerSpeedX > -25)
        {
            rightPointerSpeedX -= 5;
        }

        // Friction: moves the speed 3 toward zero each tick, after the push of 5. The arrows keep
        // a net push of 2 per tick while they are away from their target.
        if (rightPointerSpeedX > 3)
        {
            rightPointerSpeedX -= 3;
        }
        else if (rightPointerSpeedX < -3)
        {
            rightPointerSpeedX += 3;
        }

        if (leftPointerX < (leftPointerTargetX - 1) && leftPointerSpeedX < 25)
        {
            leftPointerSpeedX += 5;
        }
        else if (leftPointerX > (leftPointerTargetX + 1) && leftPointerSpeedX > -25)
        {
            leftPointerSpeedX -= 5;
        }

        if (leftPointerSpeedX > 3)
        {
            leftPointerSpeedX -= 3;
        }
        else if (leftPointerSpeedX < -3)
        {
            leftPointerSpeedX += 3;
        }

        // Spring for the far-left slot. Outside a 3-pixel window around -49 it pushes the speed 5
        // toward the target, up to magnitude 25. Otherwise it snaps the slot onto -49.
        if (farLeftSlotX < -50 && farLeftSlotSpeedX < 25)
        {
            farLeftSlotSpeedX += 5;
        }
        else if (farLeftSlotX > -48 && farLeftSlotSpeedX > -25)
        {
            farLeftSlotSpeedX -= 5;
        }
        else
        {
            farLeftSlotX = -49;
        }

        // Friction for the far-left slot. A speed of magnitude 3 or less is zeroed, so the slot
        // stops once it has snapped.
        if (farLeftSlotSpeedX > 3)
        {
            farLeftSlotSpeedX -= 3;
        }
        else if (farLeftSlotSpeedX < -3)
        {
            farLeftSlotSpeedX += 3;
        }
        else
        {
            farLeftSlotSpeedX = 0;
        }

        // Same spring toward 77. After a shift brings a slot in from 176 at zero speed, its speed
        // runs -5 then -2 after friction, -7 then -4, -9 then -6, and so on. Each tick it speeds
        // up by 2 until it reaches the window.
        if (leftSlotX < 76 && leftSlotSpeedX < 25)
        {
            leftSlotSpeedX += 5;
        }
        else if (leftSlotX > 78 && leftSlotSpeedX > -25)
        {
            leftSlotSpeedX -= 5;
        }
        else
        {
            leftSlotX = 77;
        }

        if (leftSlotSpeedX > 3)
        {
            leftSlotSpeedX -= 3;
        }
        else if (leftSlotSpeedX < -3)
        {
            leftSlotSpeedX += 3;
        }
        else
        {
            leftSlotSpeedX = 0;
        }

        // Spring toward the centre rest at 176. It uses the same push, cap and snap as the other
        // slots.
        if (centerSlotX < 175 && centerSlotSpeedX < 25)
        {
            centerSlotSpeedX += 5;
        }
        else if (centerSlotX > 177 && centerSlotSpeedX > -25)
        {
            centerSlotSpeedX -= 5;
        }
        else
        {
            centerSlotX = 176;
        }

        if (centerSlotSpeedX > 3)
        {
            centerSlotSpeedX -= 3;
        }
        else if (centerSlotSpeedX < -3)
        {
            centerSlotSpeedX += 3;
        }
        else
        {
            centerSlotSpeedX = 0;
        }

        // Spring toward the right rest at 275.
        if (rightSlotX < 274 && rightSlotSpeedX < 25)
        {
            rightSlotSpeedX += 5;
        }
        else if (rightSlotX > 276 && rightSlotSpeedX > -25)
        {
            rightSlotSpeedX -= 5;
        }
        else
        {
            rightSlotX = 275;
        }

        if (rightSlotSpeedX > 3)
        {
            rightSlotSpeedX -= 3;
        }
        else if (rightSlotSpeedX < -3)
        {
            rightSlotSpeedX += 3;
        }
        else
        {
            rightSlotSpeedX = 0;
        }

        // Spring toward the off-screen right rest at 401.
        if (farRightSlotX < 400 && farRightSlotSpeedX < 25)
        {
            farRightSlotSpeedX += 5;
        }
        else if (farRightSlotX > 402 && farRightSlotSpeedX > -25)
        {
            farRightSlotSpeedX -= 5;
        }
        else
        {
            farRightSlotX = 401;
        }

        if (farRightSlotSpeedX > 3)
        {
            farRightSlotSpeedX -= 3;
        }
        else if (farRightSlotSpeedX < -3)
        {
            farRightSlotSpeedX += 3;
        }
        else
        {
            farRightSlotSpeedX = 0;
        }

        // Positions move only after every speed has been updated, so each slot moves with this
        // tick's damped speed.
        farLeftSlotX += farLeftSlotSpeedX;
        leftSlotX += leftSlotSpeedX;
        centerSlotX += centerSlotSpeedX;
        rightSlotX += rightSlotSpeedX;
        farRightSlotX += farRightSlotSpeedX;

        leftPointerX += leftPointerSpeedX;
        rightPointerX += rightPointerSpeedX;

        // Moves the dot one pixel per axis toward the current waypoint. This gives 45-degree
        // diagonals until one axis lines up.
        if (pointerPosition[0] < pointerPath[pointerPathIndex][0])
        {
            pointerPosition[0]++;
        }
        else if (pointerPosition[0] > pointerPath[pointerPathIndex][0])
        {
            pointerPosition[0]--;
        }

        if (pointerPosition[1] < pointerPath[pointerPathIndex][1])
        {
            pointerPosition[1]++;
        }
        else if (pointerPosition[1] > pointerPath[pointerPathIndex][1])
        {
            pointerPosition[1]--;
        }

        // When the dot reaches a waypoint, the direction flips at either end of the path and the
        // index moves one step, so the dot ping-pongs along the path. With 5 waypoints the index
        // runs 1, 2, 3, 4, 3, 2, 1, 0, 1 and so on.
        if (pointerPosition[0] == pointerPath[pointerPathIndex][0]
                && pointerPosition[1] == pointerPath[pointerPathIndex][1])
        {
            if (pointerPathIndex == pointerPath.length - 1)
            {
                pointerPathForward = false;
            }

            if (pointerPathIndex == 0)
            {
                pointerPathForward = true;
            }

            if (pointerPathForward)
            {
                pointerPathIndex++;
            }
            else
            {
                pointerPathIndex--;
            }
        }

        // Same one-pixel stepping for the second dot along markerPath.
        if (markerPosition[0] < markerPath[markerPathIndex][0])
        {
            markerPosition[0]++;
        }
        else if (markerPosition[0] > markerPath[markerPathIndex][0])
        {
            markerPosition[0]--;
        }

        if (markerPosition[1] < markerPath[markerPathIndex][1])
        {
            markerPosition[1]++;
        }
        else if (markerPosition[1] > markerPath[markerPathIndex][1])
        {
            markerPosition[1]--;
        }

        // Same ping-pong rule for the second dot, over its 4 waypoints.
        if (markerPosition[0] == markerPath[markerPathIndex][0]
                && markerPosition[1] == markerPath[markerPathIndex][1])
        {
            if (markerPathIndex == markerPath.length - 1)
            {
                markerPathForward = false;
            }

            if (markerPathIndex == 0)
            {
                markerPathForward = true;
            }

            if (markerPathForward)
            {
                markerPathIndex++;
            }
            else
            {
                markerPathIndex--;
            }
        }
    }

    public static void enterLevelMap()
    {
        // Starts the map on level 0 and resets GameLogic.stageIndex.
        selectedLevel = 0;
        GameLogic.stageIndex = 0;

        // Scatters the particles before the map is first painted.
        initParticles();
        SpriteManager.request(18);
        SpriteManager.request(0x5b);
        SpriteManager.request(0x59);
        SpriteManager.request(0x5a);
        SpriteManager.request(6);
        SpriteManager.loadRequested();

        // Restarts track 10 only when slot 10 has no player. In every case it then schedules track
        // 10.
        if (MusicPlayer.players[10] == null)
        {
            MusicPlayer.stopTrack();
        }
        MusicPlayer.schedulePlay((byte) 10, true, 0);
    }

    public static void paintLevelMap(Graphics graphics)
    {
        int spriteId = 0;
        int drawX = 0;
        int drawY = 0;

        graphics.setColor(0x0, 0x0, 0x0);
        graphics.fillRect(0, 0, 352, 416);

        drawParticles(graphics);

        // Draws every level sprite. The selected row also records its position and, in game mode
        // 100, gets a completion label.
        for (int i = 0; i < levelLayout.length; ++i)
        {
            if (levelLayout[i][5] == selectedLevel)
            {
                selectedLevelX = levelLayout[i][0];
                selectedLevelY = levelLayout[i][1];

                SpriteManager.drawSprite(levelLayout[i][2], levelLayout[i][0], levelLayout[i][1] + levelLayout[i][3], 0, 0);

                // Complete areas show 100%. Other areas show progress out of 12 with integer
                // division, so 6 gives 50% and 5 gives 41%.
                if (GameLogic.gameMode == 100 && i < 5)
                {
                    int progressPercent;
                    if (GameLogic.isAreaComplete(i))
                    {
                        progressPercent = 100;
                    }
                    else
                    {
                        progressPercent = (GameLogic.areaProgress[i] * 100) / 12;
                    }

                    CompactText percentText = new CompactText(progressPercent + "%");
                    CharCodec.setFont(GameScreens.fonts[1]);

                    // Each level places its percentage from its own sprite's ShortTable columns,
                    // so every case uses a different formula.
                    switch (i)
                    {
                        case 0:
                            SpriteManager.drawText(percentText, selectedLevelX + ShortTable.rows[levelLayout[i][2]][3], selectedLevelY + ShortTable.rows[levelLayout[i][2]][4], 8);
                            break;

                        case 1:
                            SpriteManager.drawText(percentText, selectedLevelX + (ShortTable.rows[levelLayout[i][2]][2] >> 2), selectedLevelY + ShortTable.rows[levelLayout[i][2]][3], 8);
                            break;

                        case 2:
                            SpriteManager.drawText(percentText, selectedLevelX + (ShortTable.rows[levelLayout[i][2]][3] + 16), selectedLevelY + (ShortTable.rows[levelLayout[i][2]][4] - 23), 8);
                            break;

                        case 3:
                            SpriteManager.drawText(percentText, selectedLevelX + (ShortTable.rows[levelLayout[i][2]][2]) / 3, selectedLevelY - (ShortTable.rows[levelLayout[i][2]][3] >> 1), 8);
                            break;

                        case 4:
                            SpriteManager.drawText(percentText, selectedLevelX - (ShortTable.rows[levelLayout[i][2]][3] >> 1), selectedLevelY - (ShortTable.rows[levelLayout[i][2]][4] + 30), 8);
                            break;

                        default:
                            break;
                    }
                }
            }
            else
            {
                SpriteManager.drawSprite(levelLayout[i][2], levelLayout[i][0], levelLayout[i][1] + levelLayout[i][3], 0, 0);
            }
        }

        // Chooses the highlight sprite and its position for the selected level. Levels 1 and 4
        // also subtract the level sprite's size from ShortTable. With selectedLevel -1 the default
        // leaves sprite id 0 at (0, 0).
        switch (selectedLevel)
        {
            case 0:
            {
                spriteId = 0x247;
                drawX = selectedLevelX + level0OffsetX;
                drawY = selectedLevelY + level0OffsetY;
                break;
            }

            case 1:
            {
                spriteId = 0x248;
                drawX = selectedLevelX - ShortTable.rows[575][3] + level1OffsetX;
                drawY = selectedLevelY + level1OffsetY;
                break;
            }

            case 2:
            {
                spriteId = 0x249;
                drawX = selectedLevelX + level2OffsetX;
                drawY = selectedLevelY + level2OffsetY;
                break;
            }

            case 3:
            {
                spriteId = 0x24a;
                drawX = selectedLevelX + level3OffsetX;
                drawY = selectedLevelY + level3OffsetY;
                break;
            }

            case 4:
            {
                spriteId = 0x24b;
                drawX = selectedLevelX - ShortTable.rows[578][3] + level4OffsetX;
                drawY = selectedLevelY - ShortTable.rows[578][4] + level4OffsetY;
                break;
            }

            default:
                break;
        }

        SpriteManager.drawSprite(spriteId, drawX, drawY, 0, 0);

        CharCodec.setFont(GameScreens.fonts[1]);
        // Level name text, with ids running from 138 for level 0.
        CompactText titleText = CharCodec.getText(138 + selectedLevel, null);
        SpriteManager.drawText(titleText, 22, 390, 68);

        // In states 37 and 38 only the first GameClock sprite is drawn. In all other states both
        // are drawn.
        if (GameClock.gameState == 37 || GameClock.gameState == 38)
        {
            GameClock.drawSprites(205, -1);
        }
        else
        {
            GameClock.drawSprites(205, 206);
        }
    }

    public static void handleLevelMapInput()
    {
        // Keeps the particles moving while this screen handles keys.
        updateParticles();

        // Level movement is a fixed graph. Key 3 goes 0→1, 2→1 and 3→4. Key 2 goes 1→0, 2→3 and
        // 4→3. Key 0 goes 2→0, 3→2 and 4→2. Key 1 goes 0→2, 1→2 and 2→4. Any other press leaves
        // the level unchanged.
        if (GameView.consumeKey((byte) 3, true))
        {
            switch (selectedLevel)
            {
                case 0:
                    selectedLevel = 1;
                    break;
                case 2:
                    selectedLevel = 1;
                    break;
                case 3:
                    selectedLevel = 4;
                    break;
                default:
                    break;
            }
        }

        if (GameView.consumeKey((byte) 2, true))
        {
            switch (selectedLevel)
            {
                case 1:
                    selectedLevel = 0;
                    break;
                case 2:
                    selectedLevel = 3;
                    break;
                case 4:
                    selectedLevel = 3;
                    break;
                default:
                    break;
            }
        }

        if (GameView.consumeKey((byte) 0, true))
        {
            switch (selectedLevel)
            {
                case 2:
                    selectedLevel = 0;
                    break;
                case 3:
                    selectedLevel = 2;
                    break;
                case 4:
                    selectedLevel = 2;
                    break;
                default:
                    break;
            }
        }

        if (GameView.consumeKey((byte) 1, true))
        {
            switch (selectedLevel)
            {
                case 0:
                    selectedLevel = 2;
                    break;
                case 1:
                    selectedLevel = 2;
                    break;
                case 2:
                    selectedLevel = 4;
                    break;
                default:
                    break;
            }
        }

        // In game mode 300 confirming always goes to state 33. Otherwise a complete area goes to
        // state 38 and an incomplete one to state 87. Level 2 is an exception: while not every
        // area is complete it goes to state 37.
        if (GameView.consumeKey((byte) 4, true)
                || GameView.consumeKey((byte) 5, true))
        {
            if (GameLogic.gameMode == 300)
            {
                GameClock.setState(33);
            }
            else if (selectedLevel == 2)
            {
                if (GameLogic.allAreasComplete())
                {
                    if (GameLogic.isAreaComplete(selectedLevel))
                    {
                        GameClock.setState(38);
                    }
                    else
                    {
                        GameClock.setState(87);
                    }
                }
                else
                {
                    GameClock.setState(37);
                }
            }
            else if (GameLogic.isAreaComplete(selectedLevel))
            {
                GameClock.setState(38);
            }
            else
            {
                GameClock.setState(87);
            }
        }

        // Key 6 leaves for state 307.
        if (GameView.consumeKey((byte) 6, true))
        {
            GameClock.setState(307);
        }

        // Clears any key not consumed above, so it does not fire on a later tick.
        GameView.clearKeys();
    }

    public static void enterResults()
    {
        // Sets up the banner slide. For example, with a banner height of 80, halfBannerHeight is
        // 40, scrollY is 376 and minScrollY is 376 - 40 - 20 = 356, so the reward sprite has 20
        // pixels to rise.
        scrollBounced = false;
        resultStartTick = GameClock.stateKey;
        halfBannerHeight = ShortTable.rows[0x33c][4] >> 1;
        scrollY = 416 - halfBannerHeight;
        minScrollY = 416 - halfBannerHeight - (halfBannerHeight >> 1);
        scrollX = scrollY;
        // First moves the reward sprite upward, 5 pixels per step.
        scrollVelocity = -5;
        resultPhase = 0;

        SpriteManager.request(18);
        SpriteManager.request(0xa);
        SpriteManager.request(0x5a);
        SpriteManager.request(0x61);
        SpriteManager.request(0x62);
        SpriteManager.request(0x68);
        SpriteManager.request(0x63);
        SpriteManager.request(0x27);
        SpriteManager.loadRequested();

        initParticles();

        // Restarts track 10 only when slot 10 has no player, as on the map screen.
        if (MusicPlayer.players[10] == null)
        {
            MusicPlayer.stopTrack();
        }
        MusicPlayer.schedulePlay((byte) 10, true, 0);
    }

    public static void paintResults(Graphics graphics)
    {
        graphics.setColor(0x0);
        graphics.fillRect(0, 0, 352, 416);

        drawParticles(graphics);

        // Always draws the banner base. Phases 1 to 3 draw different overlays on top of it, and
        // only phase 3 adds the reward sprite at scrollX.
        SpriteManager.drawSprite(0x33c, 176, scrollY, 0, 0);

        if (resultPhase == 1)
        {
            SpriteManager.drawSprite(0x33e, 176, scrollY, 0, 0);
        }
        else if (resultPhase == 2)
        {
            SpriteManager.drawSprite(0x33d, 176, scrollY, 0, 0);
        }
        else if (resultPhase == 3)
        {
            SpriteManager.drawSprite(0x33d, 176, scrollY, 0, 0);
            SpriteManager.drawSprite(rewardSpriteIds[GameLogic.paddleStyle], 176, scrollX, 0, 0);
        }

        graphics.setColor(0xffffff);
        CharCodec.setFont(GameScreens.fonts[0]);
        // Name of the current paddle style, with text ids running from 46.
        SpriteManager.drawText(CharCodec.getText(46 + GameLogic.paddleStyle, null), 176, 420, 65);

        // Blinks the two action prompts every 5 ticks. They sit above the bottom edge by twice
        // their ShortTable column-3 value.
        if ((GameClock.stateKey % 10) < 5)
        {
            int actionPromptY = 416 - (ShortTable.rows[0xd3][3] << 1);
            SpriteManager.drawSprite(0xd3, 176 - 88, actionPromptY, 0, 0);
            SpriteManager.drawSprite(0xd4, 176 + 88, actionPromptY, 0, 0);
        }

        // animTick advances only when stateKey is a multiple of 6, which slows the icon animation.
        if ((GameClock.stateKey % 6) == 0)
        {
            animTick++;
        }

        int spacing = 0;

        // Shows up to three drops for the current style and skips entries of -1. The x values are
        // 88, 117 + 70 = 187 and 234 + 35 = 269, and y alternates 104, 156, 104.
        for (int i = 0; i < 3; ++i)
        {
            if (BattleScreen.dropTable[GameLogic.paddleStyle][i] != -1)
            {
                spacing = (i * 117) + (((i == 0) ? 88 : 0) + ((i == 1) ? 70 : 0) + ((i == 2) ? 35 : 0));
                int drawY = 104 + 52 * (i % 2);

                // For an unlocked style, this draws a background that cycles through brickTypes
                // every 4 timer ticks. On top it draws the drop's animation: base frame
                // brickRects[id][0] plus animTick wrapped by the frame count brickRects[id][1]. A
                // locked style shows text 127 in place of the drop.
                if (GameLogic.isAreaUnlocked(GameLogic.paddleStyle))
                {
                    SpriteManager.drawSprite(GameLogic.brickTypes[(GameClock.stateTimer >> 2) % GameLogic.brickTypes.length][0], spacing, drawY, 0, 0);
                    SpriteManager.drawSprite(GameLogic.brickRects[BattleScreen.dropTable[GameLogic.paddleStyle][i]][0] + animTick % GameLogic.brickRects[BattleScreen.dropTable[GameLogic.paddleStyle][i]][1], spacing, drawY, 0, 0);
                    CharCodec.setFont(GameScreens.fonts[0]);
                    SpriteManager.drawLabel(CharCodec.getText(BattleScreen.charCodes[BattleScreen.dropTable[GameLogic.paddleStyle][i]], null), spacing, drawY - 34, 1);
                }
                else
                {
                    CharCodec.setFont(GameScreens.fonts[0]);
                    SpriteManager.drawLabel(CharCodec.getText(127, null), spacing, drawY - 34, 1);
                }
            }
        }

        // The first GameClock sprite is only offered when the style is unlocked, matching the
        // confirm check in updateResults.
        if (GameLogic.isAreaUnlocked(GameLogic.paddleStyle))
        {
            GameClock.drawSprites(205, 206);
        }
        else
        {
            GameClock.drawSprites(-1, 206);
        }
    }

    public static void updateResults()
    {
        // Picks the phase from the ticks since entry: 0 to 9 gives phase 0, 10 to 15 phase 1, 16
        // to 21 phase 2, and 22 or more phase 3.
        if ((GameClock.stateKey - resultStartTick) < 10)
        {
            resultPhase = 0;
        }
        else if ((GameClock.stateKey - resultStartTick) < 16)
        {
            resultPhase = 1;
        }
        else if ((GameClock.stateKey - resultStartTick) < 22)
        {
            resultPhase = 2;
        }
        else
        {
            resultPhase = 3;
        }

        updateParticles();

        if (resultPhase == 3)
        {
            // On every third tick the reward sprite rises 5 pixels until it is at or above
            // minScrollY. Then the velocity becomes 1 and bouncing starts.
            if (!scrollBounced && (GameClock.stateKey % 3) == 0)
            {
                if (scrollX > minScrollY)
                {
                    scrollX += scrollVelocity;
                }
                else
                {
                    scrollBounced = true;
                    scrollVelocity = 1;
                }
            }
            else if (scrollBounced && (GameClock.stateKey % 3) == 0)
            {
                // Bouncing moves 1 pixel per step and reverses once the sprite is more than 15
                // pixels from minScrollY. Because the check runs after the move, it swings to 16
                // pixels on each side.
                scrollX += scrollVelocity;
                if (scrollX > minScrollY + 15 || scrollX < minScrollY - 15)
                {
                    scrollVelocity = -scrollVelocity;
                }
            }
        }

        if (GameView.consumeKey((byte) 4, true)
                || GameView.consumeKey((byte) 5, true))
        {
            // Confirm does nothing for a locked style. Mode 200 goes to state 434 and every other
            // mode to state 20.
            if (GameLogic.isAreaUnlocked(GameLogic.paddleStyle))
            {
                if (GameLogic.gameMode == 200)
                {
                    GameClock.setState(434);
                }
                else
                {
                    GameClock.setState(20);
                }
            }
        }

        // Keys 3 and 2 cycle paddleStyle forward and back, wrapping at paddleStyleCount. The
        // pre-increment only runs after the key has been consumed, because && evaluates left to
        // right.
        if (GameView.consumeKey((byte) 3, true) && ++GameLogic.paddleStyle == GameLogic.paddleStyleCount)
        {
            GameLogic.paddleStyle = 0;
        }

        if (GameView.consumeKey((byte) 2, true) && --GameLogic.paddleStyle == -1)
        {
            GameLogic.paddleStyle = (byte) (GameLogic.paddleStyleCount - 1);
        }

        if (GameView.consumeKey((byte) 6, true))
        {
            // Back goes to state 134 in mode 300 and to state 307 in modes other than 100. In mode
            // 100 it goes to state 34, but not while the current state is 87.
            if (GameLogic.gameMode == 300)
            {
                GameClock.setState(134);
            }
            else if (GameLogic.gameMode == 100)
            {
                if (GameClock.gameState != 87)
                {
                    GameClock.setState(34);
                }
            }
            else
            {
                GameClock.setState(307);
            }
        }
    }

    public static void initParticles()
    {
        // Gives every particle a random position on the 352x416 screen, a random colour index and
        // a random speed.
        for (int i = 0; i < particles.length; ++i)
        {
            particles[i][0] = GameView.randomBelow(352);
            particles[i][1] = GameView.randomBelow(416);
            particles[i][2] = GameView.randomBelow(particleColors.length);
            particles[i][3] = GameView.randomBelow(6) + 3;
        }
    }

    // Restarts the background sprite at a random x, moving left and down
    public static void resetBackground()
    {
        // Clears SpriteManager before the background starts its new pass.
        SpriteManager.clear();
        backgroundOffsetX = GameView.randomBelow(704);
        backgroundOffsetY = 0;
        // Both speeds get the same random magnitude and x is then negated, so the sprite moves at
        // exactly 45 degrees.
        backgroundSpeedY = backgroundSpeedX = 14 + GameView.randomBelow(10);
        backgroundSpeedX = -backgroundSpeedX;
    }

    public static void updateParticles()
    {
        for (int i = 0; i < particles.length; ++i)
        {
            // Moves each particle left by its own speed. A particle that passes x 0 comes back at
            // the right edge with a new y, colour and speed.
            particles[i][0] -= particles[i][3];

            if (particles[i][0] < 0)
            {
                particles[i][0] = 352;
                particles[i][1] = GameView.randomBelow(416);
                particles[i][2] = GameView.randomBelow(particleColors.length);
                particles[i][3] = GameView.randomBelow(6) + 3;
            }
        }
    }

    public static void updateBackgroundOffset()
    {
        backgroundOffsetX += backgroundSpeedX;
        backgroundOffsetY += backgroundSpeedY;

        // Once the sprite leaves the area from -352 to 704 in x or from -416 to 832 in y, it keeps
        // drifting until stateKey is a multiple of 210, and only then restarts.
        if (backgroundOffsetX <= -352
                || backgroundOffsetX >= 704
                || backgroundOffsetY <= -416
                || backgroundOffsetY >= 832)
        {
            if ((GameClock.stateKey % 210) == 0)
            {
                resetBackground();
            }
        }
    }

    public static void moveParticlesOutward()
    {
        // Pushes each particle away from the screen centre (176, 208) by five times its speed on
        // both axes, which gives a burst outward.
        int moveSpeed = 0;

        for (int i = 0; i < particles.length; ++i)
        {
            moveSpeed = particles[i][3] * 5;

            if (particles[i][0] < 176)
            {
                particles[i][0] -= moveSpeed;
            }
            else
            {
                particles[i][0] += moveSpeed;
            }

            if (particles[i][1] < 208)
            {
                particles[i][1] -= moveSpeed;
            }
            else
            {
                particles[i][1] += moveSpeed;
            }

            // A particle leaving the screen on any side is respawned at a random spot, so the
            // burst keeps going.
            if (particles[i][0] < 0
                    || particles[i][0] > 352
                    || particles[i][1] < 0
                    || particles[i][1] > 416)
            {
                particles[i][0] = GameView.randomBelow(352);
                particles[i][1] = GameView.randomBelow(416);
                particles[i][2] = GameView.randomBelow(particleColors.length);
                particles[i][3] = GameView.randomBelow(6) + 3;
            }
        }
    }

    public static void drawParticles(Graphics graphics)
    {
        for (int i = 0; i < particles.length; ++i)
        {
            // Draws a dark 3x3 square with a trail to the right whose length is the speed plus 1,
            // then a bright single pixel at the head in the matching colour.
            graphics.setColor(particleLineColors[particles[i][2]]);
            graphics.fillRect(particles[i][0] - 1, particles[i][1] - 1, 3, 3);

            graphics.drawLine(particles[i][0], particles[i][1], particles[i][0] + (particles[i][3] + 1), particles[i][1]);

            graphics.setColor(particleColors[particles[i][2]]);
            graphics.fillRect(particles[i][0], particles[i][1], 1, 1);
        }
    }

    public static void drawBackgroundSprite(Graphics graphics)
    {
        int backgroundId = 0;
        // Switches between two background sprites on alternate values of stateKey.
        if ((GameClock.stateKey % 2) == 0)
        {
            backgroundId = 0x10d;
        }
        else
        {
            backgroundId = 0x10e;
        }
        SpriteManager.drawSprite(backgroundId, backgroundOffsetX, backgroundOffsetY, 0, 0);
        // Flushes the queued sprites to the screen before the 50 particles are spawned at the
        // background's position.
        SpriteManager.flush(graphics, true);

        for (int i = 0; i < 50; ++i)
        {
            SpriteManager.spawnParticle(backgroundOffsetX, backgroundOffsetY, (byte) (GameView.random.nextInt() % 5), (byte) (GameView.random.nextInt() % 5), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 0xfff0a0, (byte) 3);
        }
    }

    private static void drawProgressBar(int width)
    {
        // Draws the same sprite on both sides of x 176, half the width out each way. The right
        // copy uses transform argument 2.
        SpriteManager.drawSprite(0x235, 176 - (width >> 1), 374, 0, 0);
        SpriteManager.drawSprite(0x235, 176 + (width >> 1), 374, 0, 2);
    }

    public static void enterBonus()
    {
        // Centres the rank menu on the screen.
        GameScreens.menuY = 208;

        MenuHandler.setup(GameScreens.rankRows, (short) 176, (short) 208, 0, GameScreens.rankRows.length, 17, 1, 5);
    }

    public static void updateBonus()
    {
        GameScreens.updateBackground();
        MenuHandler.update();

        // Takes the confirmed menu column as the stage index and clears the flag so it is handled
        // once, then goes to state 33.
        if (MenuHandler.confirmed)
        {
            GameLogic.stageIndex = MenuHandler.currentColumn;
            MenuHandler.confirmed = false;
            GameClock.setState(33);
        }
    }

    public static void paintBonus(Graphics graphics)
    {
        // Draws the level map underneath and the menu on top of it.
        paintLevelMap(graphics);
        MenuHandler.render(graphics);
        GameClock.drawSprites(205, -1);
    }
}
