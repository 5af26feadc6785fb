/*
 * Runs the power-up and special-attack layer of a paddle-and-ball battle: falling items, the
 * effects they start, and the projectiles, explosions and screen effects those effects create. All
 * state is static and shared with GameLogic's ball and paddle arrays and with EffectTimer's sprite
 * table, which most effects damage through handleCollision or explodeAt. A frame is expected to
 * call the update methods (updateSpawn, updateItems, updateShots, updateBattle, updateBombs) and
 * then the draw methods. Several draw methods, such as updateSparks, drawFlashes and drawBattle,
 * also advance their own timers, so each must run once per frame. resetBattle, resetRound and
 * clearItems each return a different subset of this state to idle.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    /**
     * Two colours that drawLightning alternates between, chosen by the parity of
     * GameClock.stateTimer.
     */
    private static int[] flashColors = {0x99FFFF, 0x00AAFF};
    /**
     * Spark pool. Each row holds an active flag, x, y and age, and a negative age keeps the spark
     * hidden until it counts up to zero.
     */
    private static int[][] sparks = new int[20][4];
    /**
     * Ticks per spark animation frame. Boss-stage sparks live sparkStep * sparkLifeFrames ticks
     * and other sparks live sparkStep * 5 ticks.
     */
    private static int sparkStep = 1;
    private static int sparkLifeFrames = 3;
    /**
     * Shots fired in the current shake power-up. The ammo bar draws 4 - hitCount segments, and the
     * fourth shot ends the power-up.
     */
    private static int hitCount = 0;
    /**
     * Bomb pool. Each row holds x, y, an active flag (1), and at index 3 a flag that, when 0,
     * removes the bomb on its first hit.
     */
    private static int[][] bombs = new int[8][5];
    private static int shakeCounter = 0;
    /**
     * 0 lets the next key press fire a bomb. A shot sets it to 1, and updateItems returns it to 0
     * after more than four further ticks, which spaces out the shots.
     */
    static int phase = 0;
    private static boolean shaking = false;
    /**
     * Background frames cycled behind falling items, one step per four stateTimer ticks.
     * pulseFramesAlt is used for kind 1 and for kinds 18 and above.
     */
    static final short[] pulseFrames = {0x0101, 0x0102, 0x0103, 0x0102, 0x0101};
    static final short[] pulseFramesAlt = {0x0104, 0x0105, 0x0106, 0x0105, 0x0104};
    /**
     * Animation frame list for each item kind, indexed by kind. Entries repeat so that each sprite
     * holds for several steps.
     */
    private static short[][] spriteFrames = {
        {0x89, 0x89, 0x89, 0x8A, 0x8A, 0x8A},
        {0x8E, 0x8E, 0x8E, 0x8F, 0x8F, 0x8F, 0x90, 0x90, 0x90},
        {0x87, 0x87, 0x87, 0x88, 0x88, 0x88},
        {0x98, 0x98, 0x98, 0x99, 0x99, 0x99, 0x9A, 0x9A, 0x9A},
        {0x91, 0x91, 0x91, 0x92, 0x92, 0x92, 0x93, 0x93, 0x93},
        {0x8B, 0x8B, 0x8B, 0x8C, 0x8C, 0x8C},
        {0x9D, 0x9D, 0x9D, 0x9E, 0x9E, 0x9E},
        {0x94, 0x94, 0x94, 0x95, 0x95, 0x95, 0x96, 0x96, 0x96, 0x97, 0x97, 0x97},
        {0x9F},
        {0xA0},
        {0xA1},
        {0xB3, 0xB3, 0xB3, 0xB4, 0xB4, 0xB4},
        {0xA2, 0xA2, 0xA2, 0xA3, 0xA3, 0xA3, 0xA4, 0xA4, 0xA4},
        {0xAF, 0xAF, 0xAF, 0xB0, 0xB0, 0xB0, 0xB1, 0xB1, 0xB1, 0xB2, 0xB2, 0xB2},
        {0xA8, 0xA8, 0xA8, 0xA9, 0xA9, 0xA9, 0xAA, 0xAA, 0xAA, 0xAB, 0xAB, 0xAB, 0xAC, 0xAC, 0xAC},
        {0xAD, 0xAD, 0xAD, 0xAE, 0xAE, 0xAE},
        {0xB5, 0xB5, 0xB5, 0xB6, 0xB6, 0xB6, 0xB7, 0xB7, 0xB7, 0xB8, 0xB8, 0xB8},
        {0xA5, 0xA5, 0xA5, 0xA6, 0xA6, 0xA6, 0xA7, 0xA7, 0xA7},
        {0x7B, 0x7B, 0x7B, 0x7C, 0x7C, 0x7C},
        {0x7D, 0x7D, 0x7D, 0x7E, 0x7E, 0x7E, 0x7F, 0x7F, 0x7F},
        {0x82, 0x82, 0x82, 0x83, 0x83, 0x83},
        {0x80, 0x80, 0x80, 0x81, 0x81, 0x81}
    };
    /**
     * Text codes for the pickup label, indexed by item kind. drawItems shows a label only for
     * kinds below this array's length of 22.
     */
    static final short[] charCodes = {0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x42, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x43, 0x44, 0x4F, 0x50};
    /**
     * Top of the shake ammo bar, placed the band height plus 2 px up from y 416.
     */
    private static int barY = 416 - SpriteManager.bandSizes[0] - 2;
    /**
     * pickDrop's fallback rolls take rareDropKinds on a one-in-four roll (one-in-three when
     * allowLife is set) and smallDropKinds otherwise.
     */
    private static byte[] smallDropKinds = {1, 2, 4, 6};
    private static byte[] rareDropKinds = {18, 19, 21};
    // Fixed-point values below are built with FixedMath.toFixed
    static final int lineHeight = FixedMath.toFixed(403);
    static final int maxHits = FixedMath.toFixed(8);
    private static int fireSpeed = FixedMath.toFixed(32);
    /**
     * Launcher y for the scan turrets. leftOffset and rightX are their x positions, mirrored 14 px
     * in from each side of a 352-pixel width.
     */
    private static int baseY = FixedMath.toFixed(403);
    private static int leftOffset = FixedMath.toFixed(14);
    private static int rightX = FixedMath.toFixed(352) - leftOffset;
    private static int aimLimit = FixedMath.toFixed(14);
    /**
     * Half-size box passed to EffectTimer.collidesWith for scan missiles. hitRadius plays the same
     * role for released targets.
     */
    private static int[] hitBox = {6, 6};
    /**
     * Muzzle offsets for aim steps 0..8. Row 0 is x and row 1 is y; spawnMissile adds them to a
     * launcher position, negating x for the right launcher.
     */
    private static int[][] trajectoryOffsets = {
        {-1, 8, 16, 25, 31, 38, 41, 43, 44},
        {-20, -20, -30, -27, -32, -27, -19, -10, -1}
    };
    /**
     * Radius of the circle that attached targets orbit. swayRange is their speed once released.
     */
    private static int wobbleRange = FixedMath.toFixed(8);
    private static int swayRange = FixedMath.toFixed(8);
    /**
     * Smallest vertical speed a released target may have. Smaller values are replaced in
     * updateShots.
     */
    private static int minSpeed = FixedMath.toFixed(1);
    private static int[] hitRadius = {8, 8};
    /**
     * Settings for kind-14 drops: they start 40 px above the top and move down at 5 px per tick
     * plus a random term scaled by maxLoad. gravityPull is a constant upward pull of about a tenth
     * of a pixel per tick that brings them to rest.
     */
    private static int startY = FixedMath.toFixed(-40);
    private static int dropSpeed = FixedMath.toFixed(5);
    private static int maxLoad = FixedMath.toFixed(5);
    private static int gravityPull = -FixedMath.toFixed(1) / 10;
    /**
     * Radius handed to EffectTimer.explodeAt when a drop comes to rest.
     */
    private static int explodeRadius = FixedMath.toFixed(20);
    /**
     * Compared with ball y in updateBattle: once multiShot's timer has run out, balls above this
     * line lose state 4.
     */
    private static int maxX = FixedMath.toFixed(280);
    /**
     * Laser emitter position: x is half of 352 in fixed point and y is 0.
     */
    private static int[] laserOrigin = {FixedMath.toFixed(352) >> 1, 0};
    /**
     * Summon launch settings: initial vertical speed is -17 px per tick and sideDrift adds half a
     * pixel per tick back downward. landY and landEffect give the landing line and the blast size,
     * and shakeRate divides the horizontal gap to x 176.
     */
    private static int maxY = FixedMath.toFixed(-17);
    private static int sideDrift = FixedMath.toFixed(5) / 10;
    private static int landY = FixedMath.toFixed(140);
    private static int landEffect = FixedMath.toFixed(117);
    private static int shakeRate = FixedMath.toFixed(56);
    /**
     * Rows are chosen by GameLogic.paddleStyle. pickDrop uses column 2 on its first one-in-sixteen
     * roll and columns 0 and 1 later; a -1 in column 1 marks a row with a single common kind.
     */
    static final byte[][] dropTable = {
        {3, -1, 5},
        {10, -1, 15},
        {11, -1, 14},
        {12, 13, 7},
        {9, 17, 16}
    };
    /**
     * Three falling-item slots. shownX and shownY hold the current position, recomputed each tick
     * from the start point and ageTicks.
     */
    private static int[] shownX = new int[3];
    private static int[] shownY = new int[3];
    private static int[] itemStartX = new int[3];
    private static int[] itemStartY = new int[3];
    private static int[] slideSpeed = new int[3];
    private static int[] bounceCount = new int[3];
    private static int[] ageTicks = new int[3];
    /**
     * 0 while the item falls. After pickup it counts from 1 to 15, and the item's label rises one
     * pixel per tick.
     */
    private static int[] itemHitTimer = new int[3];
    private static boolean[] itemActive = new boolean[3];
    private static boolean[] itemFlip = new boolean[3];
    private static byte[] itemKind = new byte[3];
    /**
     * Ticks left of the kind-18 effect, counted down in updateBattle.
     */
    static int shakeFrames = 0;
    static boolean speedBoost = false;
    static int speedBoostTimer = 0;
    static boolean freezeOn = false;
    static int freezeTimer = 0;
    static boolean fastOn = false;
    static int fastTimer = 0;
    static boolean scanOn = false;
    private static int scanTimer = 0;
    /**
     * Aim step 0..8 chosen for each scan launcher. It also selects the barrel sprite and the
     * muzzle offset for that launcher's missiles.
     */
    private static byte nearestLeft = 0;
    private static byte nearestRight = 0;
    /**
     * Ticks until each launcher may fire again. The counter is reset to 16 only when spawnMissile
     * finds a free slot.
     */
    private static int leftReload = 16;
    private static int rightReload = 16;
    /**
     * Ten missile slots. missileState is 0 when the slot is free, 1 for a missile from the left
     * launcher and 2 for one from the right.
     */
    private static int[][] missilePos = new int[10][2];
    private static int[][] missileVel = new int[10][2];
    private static byte[] missileState = new byte[10];
    private static byte[] missileFrame = new byte[10];
    private static byte targetCount = 0;
    /**
     * Up to six targets per ball slot (10 x 6), so targetCount peaks at 60 and fits in a byte.
     */
    private static int[][][] targetPos = new int[10][6][2];
    private static int[][][] targetVel = new int[10][6][2];
    private static boolean[][] targetAlive = new boolean[10][6];
    /**
     * 0 is idle, 1 means targets orbit their balls, and 2 means released targets fly free until
     * all are gone.
     */
    static int bombPhase = 0;
    /**
     * Rotation shared by all orbits. It advances by 16 per tick in phase 1 and is used again to
     * aim the release.
     */
    private static int scrollOffset = 0;
    /**
     * Four kind-14 drops. explosionState is 0 when free, 1 while falling and 2 while bursting;
     * explosionCount counts drops not yet free and blocks a new volley while above zero.
     */
    private static int[][] explosionPos = new int[4][2];
    private static int[][] explosionVel = new int[4][2];
    private static int[][] explosionAcc = new int[4][2];
    private static int[] explosionAge = new int[4];
    private static byte[] explosionState = new byte[4];
    private static int explosionCount = 0;
    /**
     * wideShot and multiShot are timed flags. fireQueued means the ball at selectedIndex is
     * waiting for fireMissile to launch it with selectedDx and selectedDy.
     */
    static boolean wideShot = false;
    static boolean fireQueued = false;
    private static int wideShotTimer = 0;
    static int selectedIndex = 0;
    static int selectedDx = 0;
    static int selectedDy = 0;
    static boolean multiShot = false;
    private static int multiShotTimer = 0;
    /**
     * laserOn keeps the emitter active while laserTimer runs. laserDrawing is true only on ticks
     * when key 0 is reported and the balls are pulled toward the emitter.
     */
    private static boolean laserOn = false;
    private static boolean laserDrawing = false;
    private static int laserTimer = 0;
    /**
     * 0 means no summon, 1 armed and riding the paddle, 2 in flight, and 3 exploding for 60 ticks
     * after landing.
     */
    static int summonState = 0;
    private static int [] summonPos = new int[2];
    private static int [] summonVel = new int[2];
    private static int [] summonAcc = new int[2];
    static int summonAge = 0;
    /**
     * Ticks left for the radar, which lets a key press flip every ball's vertical direction.
     */
    private static boolean radarOn = false;
    private static int radarTimer = 190;
    /**
     * Age and half-width of the mode-2 sweep column, drawn around the paddle's x.
     */
    private static int swipeAge = 0;
    private static int swipeWidth = 0;
    /**
     * 0 means no sweep, 1 a sweep armed by an item, and 2 a sweep running. queuedMode re-arms mode
     * 1 when a second sweep item is caught mid-sweep.
     */
    static byte screenMode = 0;
    private static boolean queuedMode = false;
    static boolean bossWarn = false;
    static boolean clearFlag = false;
    static boolean spawnPending = false;
    /**
     * Sixteen shrinking flash slots, each holding an active flag, inset, colour, x and y.
     */
    private static int[][] flashes = new int[16][5];
    /**
     * Ticks until updateSpawn drops the next random item.
     */
    private static int spawnCooldown = 850;
    /**
     * Lightning endpoints drawn during the summon blast: x, y, x step, y step and age, with -1
     * marking a burst ready to restart. burstStart gives each entry's screen-edge origin, and
     * burstRandom says whether x or y is spread along that edge.
     */
    private static int[][] sparkBursts = {{0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}, {0, 0, 0, 0, - 1}};
    private static short[][] burstStart = {{0, 208}, {0, 208}, {176, 0}, {176, 0}, {352, 208}, {352, 208}, {176, 416}, {176, 416}};
    private static boolean[][] burstRandom = {{false, true}, {false, true}, {true, false}, {true, false}, {false, true}, {false, true}, {true, false}, {true, false}};
    /**
     * Frames left to draw the lightning bar where each ball was flipped by the radar. arrowX and
     * arrowY store that point per ball slot.
     */
    private static int arrowTimer = 0;
    private static int[] arrowX = new int[10];
    private static int[] arrowY = new int[10];

    /**
     * While the kind-6 effect is on, draws a two-pass bolt along the line from (0,396) to
     * (392,403).
     */
    static void drawBossWarn(Graphics g)
    {
        if( bossWarn )
            drawLightning( g, 0, 396, 392, 403, 2);
    }

    /**
     * Draws a jagged bolt from (x,y) to (x2,y2) as 28 segments through 29 points, repeated passes
     * times with fresh jitter. Each segment is drawn twice, one pixel apart horizontally, for
     * thickness.
     */
    static void drawLightning(Graphics g, int x, int y, int x2, int y2, int passes)
    {
        int[] ly = new int[29];
        int[] lx = new int[29];

        g.setColor(flashColors[GameClock.stateTimer % 2]);
        for(int pass = 0; pass < passes; pass++)
        {
        lx[0] = x;
        ly[0] = y;
        for( int l = 1; l < 28; l++ )
        {
            // Interior points step evenly along the line, with the step taken by integer division
            // by 29. Each gets a jitter of -2..2 px, because Java's % keeps the sign of nextInt().
            lx[l] = x + ((x2 - x) / 29) * l + GameView.random.nextInt() % 3;
            ly[l] = y + ((y2 - y) / 29) * l + GameView.random.nextInt() % 3;
        }
        // The last point is pinned to the target so that truncation in the step cannot leave a
        // gap. For example, x from 0 to 392 steps 13 px and reaches only 351 at point 27.
        lx[ 28 ] = x2;
        ly[ 28 ] = y2;
        for( int l = 0; l < 28; l++ )
        {
            g.drawLine(lx[l], ly[l], lx[l + 1], ly[l + 1]);
            g.drawLine(lx[l] + 1, ly[l], lx[l + 1] + 1, ly[l + 1]);
        }
        }
    }

    /**
     * Moves each live bomb up 13 px per tick. It then tests the bomb against every live
     * EffectTimer sprite, treating the sprite as a 34 x 19 box from its stored x and y and the
     * bomb as 8 px wide.
     */
    static void updateBombs()
    {
        for( int b = 0; b < bombs.length; b++ )
        {
            if( bombs[b][2] == 1 )
            {
                bombs[b][1] -= 13;
                // A bomb leaving the top is freed but is still checked for hits on this tick.
                if( bombs[b][1] < 0 )
                    bombs[b][2] = 0;
                for( int i = 0; i < EffectTimer.spriteCount; i++ )
                    if( EffectTimer.sprites[i][0] != 0 )
                        if( bombs[b][1] > EffectTimer.sprites[i][3] && bombs[b][1] < EffectTimer.sprites[i][3] + 1 + 18 )
                            if( bombs[b][0] + 4 > EffectTimer.sprites[i][2] && bombs[b][0] - 4 < EffectTimer.sprites[i][2] + 34 )
                            {
                                short code;
                                // Sprite codes 28, 30, 32, 34 and 36 are passed true as
                                // handleCollision's third argument; all other codes are passed
                                // false.
                                if( (code = EffectTimer.sprites[i][0]) == 28 || code == 30 || code == 32 || code == 36 || code == 34 )
                                    EffectTimer.handleCollision( i, -1, true );
                                else
                                    EffectTimer.handleCollision( i, -1, false );
                                // When index 3 is 0, as updateShots sets it, the bomb ends on its
                                // first hit; a non-zero value lets it carry on.
                                if( bombs[b][3] == 0 )
                                    bombs[ b ][ 2 ] = 0;
                            }
            }
        }
    }

    /**
     * Draws each live bomb, alternating two sprites on stateTimer parity.
     */
    static void drawBombs()
    {
        for( int b = 0; b < bombs.length; b++ )
            if( bombs[b][2] == 1 )
                SpriteManager.drawSprite( 191 + ( GameClock.stateTimer % 2 ), bombs[b][0], bombs[b][1], 0, 0);
    }

    /**
     * Frees every bomb and zeroes the shot counter, leaving the shaking flag unchanged.
     */
    static void clearBombs()
    {
        for( int i = 0; i < bombs.length; i++ )
            bombs[ i ][ 2 ] = 0;
        hitCount = 0;
    }

    private static void resetShake()
    {
        shaking = false;
        hitCount = 0;
    }

    /**
     * Draws paddle add-ons. While a sweep is armed or running it shows a four-frame sprite cycle,
     * 10 gameTicks per frame; otherwise, while shaking, it shows paddle-end sprites and the ammo
     * bar.
     */
    static void drawOverlays(Graphics g, int pausedOrMode)
    {
        if( shaking || screenMode != 0 )
        {
            if( screenMode == 1 || screenMode == 2 )
            {
                if( GameClock.gameTick % 40 < 10 )
                    SpriteManager.drawSprite(0xE7, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                else if( GameClock.gameTick % 40 < 20 )
                    SpriteManager.drawSprite(0xE8, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                else if( GameClock.gameTick % 40 < 30 )
                    SpriteManager.drawSprite(0xE9, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
                else
                    SpriteManager.drawSprite(0xEA, GameLogic.paddleX, GameLogic.paddleY + 3, 0, 0);
            } else
            {
                // With pausedOrMode 0, both ends use sprite 0x73. Otherwise the two sprites swap
                // sides after each bomb shot and follow the paddle's jump offset.
                if( pausedOrMode == 0 )
                {
                    SpriteManager.drawSprite(  0x73 + pausedOrMode, GameLogic.paddleX - ( GameLogic.paddleWidth >> 1 ) + 1, GameLogic.paddleY + 8, 0, 0);
                    SpriteManager.drawSprite(0x73 + pausedOrMode, GameLogic.paddleX + ( GameLogic.paddleWidth >> 1 ) - 1, GameLogic.paddleY + 8, 0, 2);
                }else
                {
                    if( hitCount % 2 == 0 )
                    {
                    SpriteManager.drawSprite(0x73, GameLogic.paddleX - ( GameLogic.paddleWidth >> 1 ) + 1, GameLogic.paddleY + 8 + GameLogic.jumpOffsets[GameLogic.jumpIndex], 0, 0);
                    SpriteManager.drawSprite(0x74, GameLogic.paddleX + ( GameLogic.paddleWidth >> 1 ) - 1, GameLogic.paddleY + 8 + GameLogic.jumpOffsets[GameLogic.jumpIndex], 0, 2);
                    } else
                    {
                    SpriteManager.drawSprite(0x74, GameLogic.paddleX - ( GameLogic.paddleWidth >> 1 ) + 1, GameLogic.paddleY + 8 + GameLogic.jumpOffsets[GameLogic.jumpIndex], 0, 0);
                    SpriteManager.drawSprite(0x73, GameLogic.paddleX + ( GameLogic.paddleWidth >> 1 ) - 1, GameLogic.paddleY + 8 + GameLogic.jumpOffsets[GameLogic.jumpIndex], 0, 2);
                    }
                }
            }
        }
        if( shaking )
        {
            // Draws one 12-px segment per remaining shot, with green rising 0, 63, 126, 189 from
            // the left, so the bar empties from the right.
            for( int i = 0; i < 4 - hitCount; i++)
            {
                g.setColor(255, i * 63, 0);
                g.fillRect(92 + i * 12, barY, 12, SpriteManager.bandSizes[0] - 2);
            }
            g.setColor(255, 255, 255);
            g.drawRect(91, barY - 1, 49, SpriteManager.bandSizes[0] - 1);
            g.setColor( 0);
            g.drawRect(90, barY - 2, 51, SpriteManager.bandSizes[0] + 1);
        }
    }

    /**
     * Takes the first free of the 16 slots. When all are busy the flash is dropped.
     */
    static void addFlash(int x, int y, int color)
    {
        for( int i = 0; i < flashes.length; i++ )
        {
            if( flashes[i][0] == 0 )
            {
                flashes[i][0] = 1;
                flashes[i][1] = 0;
                flashes[i][2] = color;
                flashes[i][3] = x;
                flashes[i][4] = y;
                return;
            }
        }
    }

    /**
     * Each active flash is a rounded square inset by its age on every side, so it shrinks 2 px per
     * tick and ends once the inset reaches ballSize. Ageing pauses while GameLogic.menuMode is
     * non-zero.
     */
    static void drawFlashes(Graphics g)
    {
        for( int i = 0; i < flashes.length; i++ )
        {
        if( flashes[i][0] == 1)
        {
            g.setColor(flashes[i][2]);
            g.fillRoundRect(flashes[i][3] + flashes[i][1], flashes[i][4] + flashes[i][1], GameLogic.ballSize - (flashes[i][1] << 1), GameLogic.ballSize - (flashes[i][1] << 1), GameLogic.ballSize - (flashes[i][1] << 1), GameLogic.ballSize - (flashes[i][1] << 1));
            if( GameLogic.menuMode == 0 )
            {
                flashes[i][1]++;
                if( flashes[i][1] >= GameLogic.ballSize )
                    flashes[i][0] = 0;
            }
        }
        }
    }

    /**
     * Deactivates all sparks without touching their positions.
     */
    static void clearSparks()
    {
        for( int i = 0; i < sparks.length; i++ )
            sparks[i][0] = 0;
    }

    /**
     * Places up to count sparks in free slots. The first sits exactly at (x,y) and the rest
     * scatter by -22..22 px on each axis; a spark with no free slot is skipped.
     */
    static void spawnSparks(int x, int y, int count)
    {
        int k, j;

        for( j = 0; j < count; j++ )
        {
            k = 0;
            while( k < sparks.length )
            {
                if( sparks[k][0] == 0 )
                {
                    sparks[k][0] = 1;
                    sparks[k][1] = x;
                    sparks[k][2] = y;
                    if( j > 0 )
                    {
                        sparks[k][1] = x + (GameView.random.nextInt() % 23);
                        sparks[k][2] = y + (GameView.random.nextInt() % 23);
                    }
                    // later sparks start with a negative age so they appear staggered
                    sparks[k][3] = j * -2;
                    break;
                }
                k++;
            }
        }
    }

    /**
     * Draws and ages the sparks in one pass, so a spark's lifetime is counted in calls. Hidden
     * sparks (negative age) only age.
     */
    static void updateSparks()
    {
        // On boss stages each drawn frame jitters the spark by random offsets, and sparks last
        // sparkStep * sparkLifeFrames ticks (3). Elsewhere they sit 17 px right of and 9 px below
        // their point and last sparkStep * 5 ticks.
        if( GameLogic.isBossStage() )
        {
        for( int i = 0; i < sparks.length; i++)
        if( sparks[i][0] == 1)
        {
            if( sparks[i][3] > -1 )
                SpriteManager.drawSprite(0xC4 + (sparks[i][3] / sparkStep) % 5, sparks[i][1] + GameView.randomBelow(68) - 17, sparks[i][2] + GameView.randomBelow(38) - 9, 0, 0);
            sparks[i][3]++;
            if( sparks[i][3] >= sparkStep * sparkLifeFrames )
                sparks[i][0] = 0;
        }
        }else
        {
        for( int i = 0; i < sparks.length; i++)
        if( sparks[i][0] == 1)
        {
            if( sparks[i][3] > -1 )
                SpriteManager.drawSprite(0xC4 + (sparks[i][3] / sparkStep) % 5, sparks[i][1] + 17, sparks[i][2] + 9, 0, 0);
            sparks[i][3]++;
            if( sparks[i][3] >= sparkStep * 5 )
                sparks[i][0] = 0;
        }
        }
    }

    /**
     * Outside gameMode 200, counts spawnCooldown down. At zero it tries a drop at (176,0) on every
     * call until spawnItem accepts it and resets the cooldown.
     */
    static void updateSpawn()
    {
        if( GameLogic.gameMode != 200 )
        {
            if( spawnCooldown == 0 )
            {
                spawnItemAt( 176, 0 );
                return;
            }
            spawnCooldown--;
        }
    }

    /**
     * Sets EffectTimer state 112 on the player's entry. setLevel below sets state 113 on a given
     * entry.
     */
    private static void applyShapes()
    {
        EffectTimer.setState( EffectTimer.playerIndex, (short)112 );
    }

    static void setLevel( int level )
    {
        EffectTimer.setState( level, (short)113 );
    }

    /**
     * Drops an item into the first free of three slots, but only in game state 23 or in the 203
     * minigame of mode 200. With all slots busy nothing happens and the cooldown is left as it is.
     */
    static void spawnItem(int x, int y, byte kind)
    {
        if( GameClock.gameState != 23 && (GameLogic.gameMode != 200 || GameLogic.minigameType != 203))
            return;
        int slot = 0;
        while( slot < 3 && itemActive[slot] )
            slot++;
        if( slot < 3)
        {
            itemStartX[slot] = x;
            itemStartY[slot] = y;
            shownX[slot] = itemStartX[slot];
            shownY[slot] = itemStartY[slot];
            slideSpeed[slot] = GameView.randomBelow(512);
            bounceCount[slot] = 0;
            ageTicks[slot] = 0;
            itemHitTimer[slot] = 0;
            itemFlip[slot] = GameView.randomBelow(2) == 0;
            itemActive[slot] = true;
            // Kind -1 asks pickDrop for a random kind. In gameMode 300, kind 0 is rerolled until
            // another kind comes up.
            if( kind == -1 )
                itemKind[slot] = pickDrop(false);
            else
                itemKind[slot] = kind;
            while( itemKind[slot] == 0 && GameLogic.gameMode == 300 )
                itemKind[slot] = pickDrop(false);
            // Sets the next automatic drop for 850 plus -139..139 ticks, that is 711 to 989.
            spawnCooldown = 850 + (GameView.random.nextInt() % 140);
        }
    }

    static void spawnItemAt(int x, int y)
    {
        if( GameLogic.gameMode != 200 )
            spawnItem(x, y, (byte)-1);
    }

    /**
     * Rolls a kind through a chain of randomBelow(n) == 0 checks and returns at the first that
     * passes. Order matters, because each later check runs only when all earlier ones failed.
     */
    private static byte pickDrop(boolean allowLife)
    {
        if( allowLife )
        {
            // With allowLife, which is used when a kind-8 item is caught, only the rare and small
            // lists are used, the rare list on a one-in-three roll.
            if( GameView.randomBelow(3) == 0 )
                return rareDropKinds[GameView.randomBelow(rareDropKinds.length)];
            else
                return smallDropKinds[GameView.randomBelow(smallDropKinds.length)];
        }
        // Uses the paddle style's dropTable row: column 2 on one in 16, then kinds 0, 20 and 8 on
        // their own rolls.
        if( GameView.randomBelow(16) == 0 )
            return dropTable[GameLogic.paddleStyle][2];
        if( GameView.randomBelow(25) == 0 )
            return 0;
        if( GameView.randomBelow(24) == 0 )
            return 20;
        if( GameView.randomBelow(14) == 0 )
            return 8;
        // Rows with a second common kind give each of columns 0 and 1 a one-in-four roll. Rows
        // with -1 give column 0 a one-in-eight roll.
        if( dropTable[GameLogic.paddleStyle][1] != -1 )
        {
            if( GameView.randomBelow(4) == 0 )
                return dropTable[GameLogic.paddleStyle][0];
            if( GameView.randomBelow(4) == 0 )
                return dropTable[GameLogic.paddleStyle][1];
        } else
        {
            if( GameView.randomBelow(8) == 0 )
                return dropTable[GameLogic.paddleStyle][0];
        }
        if( GameView.randomBelow(4) == 0 )
            return rareDropKinds[GameView.randomBelow(rareDropKinds.length)];
        return smallDropKinds[GameView.randomBelow(smallDropKinds.length)];
    }

    /**
     * Clears only the kind-14 drops; other effects keep running.
     */
    static void reset()
    {
        resetExplosions();
    }

    /**
     * Moves each falling item and handles its pickup, then advances the sweep and the gap between
     * shake shots.
     */
    static void updateItems()
    {
        for( int i = 0; i < 3; ++i)
            if( itemActive[i] )
            {
                // A caught item only counts its label timer here and is freed at 15.
                if( itemHitTimer[i] > 0 )
                {
                    itemHitTimer[i]++;
                    if( itemHitTimer[i] >= 15)
                        itemActive[i] = false;
                } else
                {
                    ageTicks[i]++;

                    // Kinds 22 and 23 fall 18 px per tick and other kinds 6, measured from the
                    // start point. For example, after 10 ticks a normal item is 60 px below where
                    // it spawned.
                    if( itemKind[i] == 22 || itemKind[i] == 23 )
                        shownY[i] = itemStartY[i] + ageTicks[i] * 18;
                    else
                    shownY[i] = itemStartY[i] + ageTicks[i] * 6;
                    shownX[i] = itemStartX[i];
                    // The item is freed once its top edge (y - 6) is below y 416.
                    if( shownY[i] - 6 > 416)
                        itemActive[i] = false;
                    if( GameClock.gameState == 23 || GameClock.gameState == 41 || GameClock.gameState == 40 )
                    {
                        // Every item is tested against the paddle rectangle with a ±6 px box. Kind
                        // 23 can also be caught through a wider box sized from ShortTable row 45.
                        int halfWidth = (ShortTable.rows[45][3] >> 1) - ShortTable.rows[45][5];
                        int halfHeight = ShortTable.rows[45][4] >> 1;
                        if( (shownY[i] + 6 >= GameLogic.paddleY - (GameLogic.paddleHeight >> 1) && shownY[i] - 6 <= GameLogic.paddleY + (GameLogic.paddleHeight >> 1) && shownX[i] + 6 >= GameLogic.paddleX - (GameLogic.paddleWidth >> 1) && shownX[i] - 6 <= GameLogic.paddleX + (GameLogic.paddleWidth >> 1)) || itemKind[i] == 23 && shownY[i] + halfHeight >= GameLogic.paddleY - (GameLogic.paddleHeight >> 1) && shownY[i] - halfHeight <= GameLogic.paddleY + (GameLogic.paddleHeight >> 1) && shownX[i] + halfWidth >= GameLogic.paddleX - (GameLogic.paddleWidth >> 1) && shownX[i] - 6 <= GameLogic.paddleX + (GameLogic.paddleWidth >> 1) )
                        {
                            // Kinds 18 and above play sound 6. Other kinds play sound 5, except
                            // kind 2 when the paddle size is already 1.
                            if( itemKind[i] >= 18 )
                                MusicPlayer.schedulePlay((byte)6, false, 0);
                            else if( itemKind[i] != 2 || GameLogic.paddleSize != 1 )
                                MusicPlayer.schedulePlay((byte)5, false, 0);
                            // Kind 8 is replaced by a roll from pickDrop(true) before its effect
                            // is applied, so the replacement's label is the one shown.
                            if( itemKind[i] == 8 )
                                itemKind[i] = pickDrop(true);
                            switch( itemKind[i] )
                            {
                            case 0:
                                GameLogic.addLife();
                                break;
                            case 1:
                                // Several cases, like this one, do nothing while a ball is
                                // absorbed or balls are pending.
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0)
                                {
                                    clearCells();
                                    clearFire();
                                    GameLogic.setAllBallSpeeds(GameLogic.ballSpeedSlow, 300);
                                }
                                break;
                            case 3:
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0)
                                    spawnPending = true;
                                break;
                            case 4:
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0 && GameLogic.firstActiveBall() != -1)
                                {
                                    int source, spawnA, spawnB, spawnC;

                                    // A queued launch is carried out before the split.
                                    if( fireQueued )
                                    {
                                        fireMissile();
                                        clearFire();
                                    }
                                    // Splits the first active ball into three at its position,
                                    // with horizontal speeds of one third, two thirds and all of
                                    // ballSpeedNormal. Each new ball's vertical velocity is
                                    // flipped when its quotient with the source's is negative, and
                                    // the source ball is removed.
                                    source = GameLogic.firstActiveBall();
                                    int splitX = GameLogic.ballX[source];
                                    int splitY = GameLogic.ballY[source];
                                    spawnA = GameLogic.spawnBall(splitX, splitY);
                                    if( GameLogic.ballVel[spawnA][1] / GameLogic.ballVel[source][1] < 0)
                                        GameLogic.ballVel[spawnA][1] = -GameLogic.ballVel[spawnA][1];
                                    GameLogic.ballVel[spawnA][0] = GameLogic.ballSpeedNormal / 3;
                                    spawnB = GameLogic.spawnBall(splitX, splitY);
                                    if( GameLogic.ballVel[spawnB][1] / GameLogic.ballVel[source][1] < 0)
                                        GameLogic.ballVel[spawnB][1] = -GameLogic.ballVel[spawnB][1];
                                    GameLogic.ballVel[spawnB][0] = 2 * GameLogic.ballSpeedNormal / 3;
                                    spawnC = GameLogic.spawnBall(splitX, splitY);
                                    if( GameLogic.ballVel[spawnC][1] / GameLogic.ballVel[source][1] < 0)
                                        GameLogic.ballVel[spawnC][1] = -GameLogic.ballVel[spawnC][1];
                                    GameLogic.ballVel[spawnC][0] = GameLogic.ballSpeedNormal;
                                    GameLogic.removeBall(source);
                                    // New balls get orbiting targets if a target volley is
                                    // attached, and state 4 if multiShot is on.
                                    if( bombPhase == 1)
                                        startTargets();
                                    if( multiShot )
                                        markMulti();
                                }
                                break;
                            case 7:
                                clearTargets();
                                // Catching this item during a running sweep queues another sweep,
                                // which updateItems starts when the current one ends.
                                if( screenMode == 2 )
                                {
                                    queuedMode = true;
                                    break;
                                }
                                screenMode = 1;
                                break;
                            // Starts the shake power-up with a full bar of four shots.
                            case 5:
                                phase = 0;
                                hitCount = 0;
                                shaking = true;
                                break;
                            case 6:
                                bossWarn = true;
                                break;
                            case 10:
                                GameLogic.setAllBallSpeeds(GameLogic.ballSpeedNormal, 300);
                                wideShot = true;
                                wideShotTimer = 300;
                                break;
                            case 9:
                                laserOn = true;
                                laserTimer = 300;
                                break;
                            case 16:
                                if( summonState == 0 )
                                    summonState = 1;
                                break;
                            case 21:
                                fastOn = true;
                                fastTimer = 250;
                                GameLogic.setPaddleSize(2);
                                break;
                            case 18:
                                shakeFrames = 80;
                                break;
                            case 2:
                                freezeOn = true;
                                freezeTimer = 250;
                                GameLogic.setPaddleSize(1);
                                GameLogic.stepPaddle();
                                break;
                            case 15:
                                scanOn = true;
                                scanTimer = 300;
                                break;
                            case 14:
                                // A new volley waits until explosionCount has returned to 0.
                                if( explosionCount <= 0)
                                {
                                    for( int e = 0; e < 4; ++e)
                                    {
                                        // Places four drops at random x. Each moves down at
                                        // dropSpeed plus a random term from randomMod(toFixed(1))
                                        // minus half a unit, scaled by maxLoad. gravityPull slows
                                        // them by about 0.1 px per tick, so a drop with no random
                                        // term stops after about 50 ticks and explodes.
                                        explosionPos[e][0] = FixedMath.toFixed(GameView.randomMod(342));
                                        explosionPos[e][1] = startY;
                                        explosionVel[e][0] = 0;
                                        explosionVel[e][1] = dropSpeed;
                                        explosionVel[e][1] += (int)(FixedMath.mulFixed(GameView.randomMod(FixedMath.toFixed(1)) - (FixedMath.toFixed(5) / 10), maxLoad));
                                        explosionAcc[e][0] = 0;
                                        explosionAcc[e][1] = gravityPull;
                                        explosionAge[e] = 0;
                                        explosionState[e] = 1;
                                    }
                                    explosionCount = 4;
                                }
                                break;
                            case 17:
                                speedBoost = true;
                                speedBoostTimer = 250;
                                break;
                            case 11:
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0 )
                                {
                                    // Balls keep state 4 for multiShotTimer ticks; updateBattle
                                    // then clears it only for balls above y maxX.
                                    GameLogic.speedTimer = 0;
                                    GameLogic.setAllBallSpeeds(GameLogic.ballSpeedNormal, 0);
                                    multiShot = true;
                                    multiShotTimer = 100;
                                    markMulti();
                                }
                                break;
                            case 12:
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0)
                                {
                                    screenMode = 0;
                                    startTargets();
                                }
                                break;
                            case 13:
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0)
                                {
                                    arrowTimer = 0;
                                    radarTimer = 190;
                                    radarOn = true;
                                }
                                break;
                            case 19:
                                if( !GameLogic.hasAbsorbedBall() && GameLogic.pendingBalls <= 0)
                                {
                                    clearCells();
                                    clearFire();
                                    GameLogic.setAllBallSpeeds(GameLogic.ballSpeedFast, 300);
                                }
                                break;
                            case 20:
                            // Kinds 20, 22 and 23 stop the music, play track 2 and move the game
                            // to state 24.
                            case 22:
                            case 23:
                                GameView.vibrate(300);
                                MusicPlayer.stopTrack();
                                MusicPlayer.schedulePlay((byte)2, false, 0);
                                GameClock.setState(24);
                                break;
                            }
                            // Starts the label timer; from now on the item stops falling and
                            // colliding.
                            itemHitTimer[i] = 1;
                        }
                    }
                }
            }
        // A sweep runs 66 ticks. Its width grows 1 px per tick for the first 10 ticks, holds, and
        // shrinks after age 55, so it is back to 0 when the mode ends.
        if( screenMode == 2 )
        {
            if( swipeAge < 10)
                swipeWidth++;
            if( swipeAge > 55)
                swipeWidth--;
            if( ++swipeAge > 65)
            {
                screenMode = 0;
                if( queuedMode)
                    screenMode = 1;
            }
            // During ages 6 to 54, any sprite whose 34-px column contains paddleX is hit.
            if( swipeAge > 5 && swipeAge < 55)
                for( int si = 0; si < EffectTimer.spriteCount; si++ )
                    if( EffectTimer.sprites[si][0] != 0 )
                        if( GameLogic.paddleX > EffectTimer.sprites[si][2] && GameLogic.paddleX < EffectTimer.sprites[si][2] + 34 )
                            EffectTimer.handleCollision( si, -1, true );
        }
        // The shake gun reopens for the next shot after more than four ticks.
        if( shaking && phase == 1 && ++shakeCounter > 4)
            phase = 0;
    }

    /**
     * Full reset for a new battle: restores ball speeds and paddle size, and clears the shake,
     * sweep, scan, warning, missiles, targets, drops, bombs, laser and summon.
     */
    static void resetBattle()
    {
        GameLogic.setAllBallSpeeds(GameLogic.ballSpeedNormal, 0);
        spawnPending = false;
        shakeFrames = 0;
        bossWarn = false;
        clearFlag = false;
        resetShake();
        GameLogic.setPaddleSize(0);
        screenMode = 0;
        clearBombs();
        scanOn = false;
        for( int i = 0; i < 10; ++i)
            missileState[i] = 0;
        clearTargets();
        resetExplosions();
        clearFire();
        clearCells();
        clearSweep();
        summonState = 0;
    }

    /**
     * Lighter reset that keeps the timed paddle effects and the sweep: it restores ball speed and
     * clears targets, ball states, a pending spawn and the radar.
     */
    static void resetRound()
    {
        GameLogic.setAllBallSpeeds(GameLogic.ballSpeedNormal, 0);
        spawnPending = false;
        clearTargets();
        clearCells();
        radarOn = false;
    }

    /**
     * Frees all falling items and ends the freeze, fast, speed-boost and radar effects. Freeze and
     * fast leave the paddle size unchanged here.
     */
    static void clearItems()
    {
        int i;

        for( i = 0; i < 3; i++ )
            itemActive[i] = false;
        freezeTimer = 0;
        freezeOn = false;
        fastTimer = 0;
        fastOn = false;
        speedBoost = false;
        radarOn = false;
    }

    /**
     * Handles one press of action key 4 for every armed effect at once, so catching several items
     * lets a single press fire them all together.
     */
    static void updateShots()
    {
        int count;

        if( GameView.consumeKey((byte)4, true) )
        {
            if( spawnPending )
            {
                for( count = 0; count < 10; count++)
                    if( GameLogic.ballActive[count] == 1)
                    {
                        GameView.vibrate(300);
                        spawnSparks(GameLogic.ballX[count], GameLogic.ballY[count], 6);
                        EffectTimer.explodeAt(GameLogic.ballPos[count][0], GameLogic.ballPos[count][1], fireSpeed, true );
                        for( int f = 0; f < flashes.length; ++f)
                            flashes[f][0] = 0;
                    }
                spawnPending = false;
            }
            if( screenMode == 1 )
            {
                GameView.vibrate(1000);
                screenMode = 2;
                swipeAge = 0;
                swipeWidth = 0;
            }
            if( shaking )
            {
                MusicPlayer.schedulePlay((byte)7, false, 0);
                if( phase == 0 )
                {
                    phase = 1;
                    shakeCounter = 0;
                    // Shots alternate between paddle ends: even counts fire from 3 px in from the
                    // left end, odd counts from 5 px in from the right end.
                    int startX = GameLogic.paddleX + ((hitCount % 2 == 0) ? (-(GameLogic.paddleWidth >> 1) + 3) : ((GameLogic.paddleWidth >> 1) - 5));
                    boolean found = false;
                    for( int i = 0; i < bombs.length; i++ )
                        if( bombs[i][2] == 0)
                        {
                            bombs[i][2] = 1;
                            bombs[i][0] = startX;
                            bombs[i][1] = GameLogic.paddleY;
                            bombs[i][3] = 0;
                            found = true;
                            break;
                        }
                    // A shot counts only when a bomb slot was free, and the fourth shot ends the
                    // power-up.
                    if( found )
                    {
                        hitCount++;
                        if( hitCount == 4)
                            resetShake();
                    }
                }
            }
            if( bombPhase == 1)
            {
                // Targets stay attached while any ball is in state 5.
                boolean anyBreaker = false;
                for( count = 0; count < 10; count++)
                    if( GameLogic.ballActive[count] != 0 && GameLogic.ballState[count] == 5)
                    {
                        anyBreaker = true;
                        break;
                    }
                if( !anyBreaker)
                {
                    int i;
                    for( count = 0; count < 10; count++)
                        for( i = 0; i < 6; ++i)
                            if( targetAlive[count][i])
                            {
                                // Each target leaves along its orbit angle at speed swayRange. If
                                // the vertical part is under minSpeed, it is set to -minSpeed and
                                // the vector is rescaled back to swayRange.
                                int angle = (i << 9) / 6 + scrollOffset;
                                targetVel[count][i][0] = (int)FixedMath.mulFixed( FixedMath.cos( angle ), swayRange );
                                targetVel[count][i][1] = (int)FixedMath.mulFixed( FixedMath.sin( angle ), swayRange );
                                if( Math.abs(targetVel[count][i][1]) < minSpeed)
                                {
                                    targetVel[count][i][1] = -minSpeed;
                                    FixedMath.scaleVector(targetVel[count][i], swayRange, targetVel[count][i]);
                                }
                            }
                    bombPhase = 2;
                }
            }
            if( fireQueued )
                fireMissile();
            if( summonState == 1)
            {
                summonState = 2;
                // The launch aims at x 176 by dividing the horizontal gap by shakeRate; for
                // example, a paddle at x 64 gives 112 / 56 = 2 px per tick. Vertical speed starts
                // at maxY, and sideDrift pulls it back down.
                int dx = FixedMath.toFixed(176) - FixedMath.toFixed(GameLogic.paddleX);
                summonVel[0] = FixedMath.divide(dx, shakeRate);
                summonVel[1] = maxY;
                summonAcc[0] = 0;
                summonAcc[1] = sideDrift;
            }
        }
        // While key 0 is reported, each active ball is re-aimed at the emitter. The gap to the
        // emitter is halved and scaled to the ball's current speed, replacing the ball's velocity.
        if( laserOn)
            if( GameView.consumeKey((byte)0, false) )
            {
                int[] delta = new int[2];

                for( count = 0; count < 10; count++)
                    if( GameLogic.ballActive[count] == 1)
                    {
                        FixedMath.subtractVector(laserOrigin, GameLogic.ballPos[count], delta);
                        delta[0] >>= 1;
                        delta[1] >>= 1;
                        FixedMath.scaleVector(delta, GameLogic.ballSpeed[count], GameLogic.ballVel[count]);
                    }
                laserDrawing = true;
            }else
                laserDrawing = false;
    }

    /**
     * Per-tick simulation of the timed effects: scan turrets and their missiles, targets, drops,
     * multiShot, laser, summon, radar and the paddle-size timers.
     */
    static void updateBattle()
    {
        if( shakeFrames > 0 )
            shakeFrames--;
        if( scanOn )
        {
            if( --scanTimer <= 0 )
                scanOn = false;
            // Both launchers track only the first active ball slot.
            int cell = 0;
            while( cell < 10 && GameLogic.ballActive[cell] != 1 )
                cell++;
            if( cell < 10 )
            {
                int[] leftDelta = new int[2];
                int[] rightDelta = new int[2];
                leftDelta[0] = Math.abs(GameLogic.ballPos[cell][0] - leftOffset);
                leftDelta[1] = GameLogic.ballPos[cell][1] - baseY;
                rightDelta[0] = Math.abs(GameLogic.ballPos[cell][0] - rightX);
                rightDelta[1] = leftDelta[1];
                int leftDistance = FixedMath.length(leftDelta);
                int rightDistance = FixedMath.length(rightDelta);
                // aim each launcher at the first active cell: the lowest step whose reach fits
                for( int step = 8; step >= 0; step-- )
                {
                    int cos = FixedMath.cos(step << 4);
                    int leftReach = (int)FixedMath.mulFixed(cos, leftDistance);
                    int rightReach = (int)FixedMath.mulFixed(cos, rightDistance);
                    if( leftReach <= leftDelta[0] )
                        nearestLeft = (byte)step;
                    if( rightReach <= rightDelta[0] )
                        nearestRight = (byte)step;
                }
                // The post-decrement makes a launcher fire only when its counter was already at or
                // below 0, so with a reset value of 16 it fires every 17 ticks. After a failed
                // spawn it tries again on the next tick.
                if( leftReload-- <= 0 && spawnMissile(cell, nearestLeft, (byte)1) )
                    leftReload = 16;
                if( rightReload-- <= 0 && spawnMissile(cell, nearestRight, (byte)2) )
                    rightReload = 16;
            }
        }
        for( int m = 0; m < 10; m++ )
            if( missileState[m] != 0 )
            {
                missilePos[m][0] += missileVel[m][0];
                missilePos[m][1] += missileVel[m][1];
                // Missiles that leave the 352 x 416 area by more than 20 px are freed.
                if( missilePos[m][0] < FixedMath.toFixed(-20) || missilePos[m][0] > FixedMath.toFixed(372) || missilePos[m][1] < FixedMath.toFixed(-20) || missilePos[m][1] > FixedMath.toFixed(436) )
                    missileState[m] = 0;
            }
        for( int m = 0; m < 10; m++ )
            if( missileState[m] != 0 )
                for( int b = 0; b < EffectTimer.spriteCount; b++ )
                    if( EffectTimer.collidesWith(b, missilePos[m], hitBox) )
                    {
                        short code = EffectTimer.sprites[b][0];
                        if( EffectTimer.isDestructible(code) )
                            EffectTimer.handleCollision(b, 0, false);
                        missileState[m] = 0;
                    }
        if( bombPhase == 1 )
        {
            // targets orbit their cell until released
            int[][] orbit = new int[6][2];
            scrollOffset += 16;
            for( int j = 0; j < 6; j++ )
            {
                int angle = (j << 9) / 6 + scrollOffset;
                orbit[j][0] = (int)FixedMath.mulFixed( FixedMath.cos( angle ), wobbleRange );
                orbit[j][1] = (int)FixedMath.mulFixed( FixedMath.sin( angle ), wobbleRange );
            }
            for( int t = 0; t < 10; t++ )
                for( int j = 0; j < 6; j++ )
                    if( targetAlive[t][j] )
                    {
                        targetPos[t][j][0] = GameLogic.ballPos[t][0] + orbit[j][0];
                        targetPos[t][j][1] = GameLogic.ballPos[t][1] + orbit[j][1];
                    }
        } else if( bombPhase == 2 )
        {
            for( int t = 0; t < 10; t++ )
                for( int j = 0; j < 6; j++ )
                    if( targetAlive[t][j] )
                    {
                        targetPos[t][j][0] += targetVel[t][j][0];
                        targetPos[t][j][1] += targetVel[t][j][1];
                        // Released targets bounce off the side walls and the top, and are lost
                        // below fieldHeight.
                        if( targetPos[t][j][0] < 0 || targetPos[t][j][0] > GameLogic.fieldWidth )
                            targetVel[t][j][0] = -targetVel[t][j][0];
                        if( targetPos[t][j][1] < 0 )
                            targetVel[t][j][1] = -targetVel[t][j][1];
                        if( targetPos[t][j][1] > GameLogic.fieldHeight )
                        {
                            targetAlive[t][j] = false;
                            targetCount--;
                        }
                        // Leaves a white particle trail moving opposite to the target.
                        SpriteManager.spawnParticle(FixedMath.toInt(targetPos[t][j][0]), FixedMath.toInt(targetPos[t][j][1]), (byte) -FixedMath.toInt(targetVel[t][j][0]), (byte) -FixedMath.toInt(targetVel[t][j][1]), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 4, 0xFFFFFF, (byte) 1);
                        for( int b = 0; b < EffectTimer.spriteCount && targetAlive[t][j]; b++ )
                            if( EffectTimer.collidesWith(b, targetPos[t][j], hitRadius) )
                            {
                                if( EffectTimer.isDestructible(EffectTimer.sprites[b][0]) )
                                    EffectTimer.handleCollision(b, 0, false);
                                targetAlive[t][j] = false;
                                targetCount--;
                            }
                    }
            // The volley ends when no target is left.
            if( targetCount == 0 )
                bombPhase = 0;
        }
        for( int e = 0; e < 4; e++ )
            if( explosionState[e] != 0 )
            {
                if( explosionState[e] == 1 )
                {
                    explosionVel[e][0] += explosionAcc[e][0];
                    explosionVel[e][1] += explosionAcc[e][1];
                    explosionPos[e][0] += explosionVel[e][0];
                    explosionPos[e][1] += explosionVel[e][1];
                    // A falling drop bursts once gravityPull has used up its downward speed. The
                    // burst damages sprites within explodeRadius and spawns four sparks.
                    if( explosionVel[e][1] <= 0 )
                    {
                        EffectTimer.explodeAt(explosionPos[e][0], explosionPos[e][1], explodeRadius, true);
                        spawnSparks(FixedMath.toInt(explosionPos[e][0]), FixedMath.toInt(explosionPos[e][1]), 4);
                        explosionVel[e][1] = 0;
                        explosionState[e] = 2;
                    }
                } else if( explosionState[e] == 2 )
                {
                    // The burst runs until its age exceeds 16, and then the slot is freed.
                    explosionAge[e]++;
                    if( explosionAge[e] > 16 )
                    {
                        explosionCount--;
                        explosionState[e] = 0;
                    }
                }
            }
        if( wideShot && --wideShotTimer <= 0 )
            wideShot = false;
        if( multiShot && --multiShotTimer <= 0 )
        {
            // After the timer has run out, this is rechecked every tick, and multiShot stays on
            // while any ball still has state 4.
            boolean stillMarked = false;
            for( int i = 0; i < 10; i++ )
            {
                if( GameLogic.ballState[i] == 4 && GameLogic.ballPos[i][1] < maxX )
                    GameLogic.ballState[i] = 0;
                stillMarked |= GameLogic.ballState[i] == 4;
            }
            multiShot = stillMarked;
        }
        if( laserOn && --laserTimer <= 0 )
            clearSweep();
        switch( summonState )
        {
        case 1:
            // While armed, the summon rides the paddle's x and paddleTop until a key press
            // launches it.
            summonPos[0] = FixedMath.toFixed(GameLogic.paddleX);
            summonPos[1] = GameLogic.paddleTop;
            break;
        case 2:
        {
            FixedMath.addVector(summonVel, summonAcc, summonVel);
            FixedMath.addVector(summonPos, summonVel, summonPos);
            // Landing counts only while moving down, so the rising part of the arc can pass landY
            // without triggering it.
            if( summonPos[1] >= landY && summonVel[1] > 0 )
            {
                summonState = 3;
                summonAge = 0;
                EffectTimer.explodeAt(summonPos[0], summonPos[1], landEffect, true);
            }
            int px = FixedMath.toInt(summonPos[0]);
            int py = FixedMath.toInt(summonPos[1]);
            int vx = FixedMath.toInt(summonVel[0]);
            int vy = FixedMath.toInt(summonVel[1]);
            // Trails particles at twice the opposite of the current velocity.
            SpriteManager.spawnParticle(px, py, (byte) (-vx - vx), (byte) (-vy - vy), (byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 48, 0x00DEE1, (byte) 3);
            break;
        }
        case 3:
            // The blast phase lasts 60 ticks, matching the radius schedule in drawBattle.
            if( ++summonAge > 60 )
                summonState = 0;
            break;
        default:
            break;
        }
        if( radarOn )
        {
            // radarOn is cleared on the call after radarTimer reaches 0, so starting from 190 the
            // radar lasts 191 calls.
            if( radarTimer == 0 )
                radarOn = false;
            // a key press flips every active cell's vertical direction
            if( GameView.consumeKey((byte)4, true) )
                for( int i = 0; i < 10; i++ )
                    if( GameLogic.ballActive[i] != 0 )
                    {
                        GameLogic.ballVel[i][1] = -GameLogic.ballVel[i][1];
                        arrowTimer = 30;
                        arrowX[i] = GameLogic.ballX[i];
                        arrowY[i] = GameLogic.ballY[i];
                    }
            radarTimer--;
        }
        // The speed boost ends when its 250-tick timer reaches 0.
        if( speedBoostTimer > 0 && --speedBoostTimer == 0 )
            speedBoost = false;
        // Fast and freeze end once their timer falls below 234, which from 250 happens on the 17th
        // tick. On ending, fast sets paddle size 2 and freeze sets size 1.
        if( fastTimer > 0 && --fastTimer < 234 )
        {
            fastTimer = 0;
            fastOn = false;
            GameLogic.setPaddleSize(2);
        }
        if( freezeTimer > 0 && --freezeTimer < 234 )
        {
            freezeTimer = 0;
            freezeOn = false;
            GameLogic.setPaddleSize(1);
        }
    }

    /**
     * Cuts a running sweep to its shrinking phase (age 55, about 10 ticks left) or disarms a sweep
     * not yet fired.
     */
    static void endSweep()
    {
        if( screenMode == 2 )
        {
            swipeAge = 55;
            return;
        }
        if( screenMode == 1 )
            screenMode = 0;
    }

    private static void clearSweep()
    {
        laserOn = false;
        laserDrawing = false;
    }

    /**
     * Puts every active ball in state 4.
     */
    private static void markMulti()
    {
        for( int i = 0; i < 10; i++ )
            if( GameLogic.ballActive[i] == 1)
                GameLogic.ballState[i] = 4;
    }

    /**
     * Returns every ball slot to state 0 and ends multiShot.
     */
    private static void clearCells()
    {
        int i;

        for( i = 0; i < 10; ++i)
            GameLogic.ballState[i] = 0;
        multiShot = false;
    }

    private static void clearFire()
    {
        fireQueued = false;
        wideShot = false;
    }

    /**
     * Launches the queued ball with the stored velocity and rebuilds its fixed-point position from
     * the integer ballX and ballY. It also clears the ball's state and starts the paddle bounce
     * two steps before the end of bounceOffsets.
     */
    private static void fireMissile()
    {
        fireQueued = false;
        GameLogic.ballVel[selectedIndex][0] = selectedDx;
        GameLogic.ballVel[selectedIndex][1] = selectedDy;
        GameLogic.ballPos[selectedIndex][0] = FixedMath.toFixed(GameLogic.ballX[selectedIndex]);
        GameLogic.ballPos[selectedIndex][1] = FixedMath.toFixed(GameLogic.ballY[selectedIndex]);
        GameLogic.ballState[selectedIndex] = 0;
        GameLogic.paddleBounce = GameLogic.bounceOffsets.length - 2;
    }

    private static void resetExplosions()
    {
        int i;

        for( i = 0; i < 4; ++i)
            explosionState[i] = 0;
        explosionCount = 0;
    }

    /**
     * Gives each active ball six targets and counts them; inactive slots get none.
     */
    static void startTargets()
    {
        int i;

        targetCount = 0;
        for( i = 0; i < 10; ++i)
        {
            for( int j = 0; j < 6; ++j)
            {
                if( GameLogic.ballActive[i] == 0)
                    targetAlive[i][j] = false;
                else
                {
                    targetAlive[i][j] = true;
                    targetCount++;
                }
            }
        }
        bombPhase = 1;
    }

    static void clearTargets()
    {
        int i, j;

        for( i = 0; i < 10; ++i)
            for( j = 0; j < 6; ++j)
                targetAlive[i][j] = false;
        bombPhase = 0;
        targetCount = 0;
    }

    /**
     * x is used as the ball slot to aim at and y as the aim step. Kind 1 fires from the left
     * launcher and kind 2 from the right; the method returns false when all ten slots are busy.
     */
    private static boolean spawnMissile(int x, int y, byte kind)
    {
        int id, sx, sy, i, index, missileType;

        missileType = kind;
        i = 0;
        while( i < 10 && missileState[i] != 0)
            i++;
        if( i < 10 )
        {
            missileState[i] = (byte)missileType;
            index = i;
        } else
            index = -1;
        id = index;
        if( index != -1)
        {
            if( kind == 1)
            {
                // Takes the muzzle offset for step y, mirrored in x for the right launcher.
                sx = leftOffset + FixedMath.toFixed(trajectoryOffsets[0][y]);
                sy = baseY + FixedMath.toFixed(trajectoryOffsets[1][y]);
            } else
            {
                sx = rightX + FixedMath.toFixed(-trajectoryOffsets[0][y]);
                sy = baseY + FixedMath.toFixed(trajectoryOffsets[1][y]);
            }
            // The velocity points from the muzzle to the ball and is halved before
            // FixedMath.scaleVector brings its length to aimLimit.
            missileVel[id][0] = (GameLogic.ballPos[x][0] - sx) >> 1;
            missileVel[id][1] = (GameLogic.ballPos[x][1] - sy) >> 1;
            FixedMath.scaleVector(missileVel[id], aimLimit, missileVel[id]);
            // The missile starts one step behind the muzzle, so the first move in updateBattle
            // puts it on the muzzle.
            missilePos[id][0] = sx - missileVel[id][0];
            missilePos[id][1] = sy - missileVel[id][1];
            // The sprite frame advances two per aim step.
            missileFrame[id] = (byte)(y << 1);
            return true;
        } else
            return false;
    }

    /**
     * Draws scan turrets and missiles, drops and bursts, targets, the laser, the summon and the
     * radar markers. The summon and radar parts also advance the spark bursts and arrowTimer, so
     * this must run once per frame.
     */
    static void drawBattle(Graphics g)
    {
        if( scanOn )
        {
            // For the first 32 ticks of a scan (timer 300 down to 269), the turrets show only on
            // every third gameTick, which makes them blink.
            if(scanTimer <= 268 || GameClock.gameTick % 3 == 0)
            {
        SpriteManager.drawSprite( 0x188, FixedMath.toInt(leftOffset), FixedMath.toInt(baseY), 0, 2);
        SpriteManager.drawSprite( 0x15C + nearestLeft, FixedMath.toInt(leftOffset) - 10, FixedMath.toInt(baseY) + 10, 0, 2);
        SpriteManager.drawSprite( 0x188, FixedMath.toInt(rightX), FixedMath.toInt(baseY), 0, 0);
        SpriteManager.drawSprite( 0x15C + nearestRight, FixedMath.toInt(rightX) + 10, FixedMath.toInt(baseY) + 10, 0, 0);
            }
        for( int m = 0; m < 10; m++ )
            if( missileState[m] != 0)
            {
                // Left-launcher missiles use transform 2 and right-launcher missiles transform 0.
                int trans = 2;
                if( missileState[m] == 2)
                    trans = 0;
                SpriteManager.drawSprite(0x165 + missileFrame[m], FixedMath.toInt(missilePos[m][0]), FixedMath.toInt(missilePos[m][1]), 0, trans);
            }
        }
        if( explosionCount > 0)
            for( int e = 0; e < 4; ++e)
                if( explosionState[e] == 1)
                {
                    if( GameClock.gameTick % 30 < 10)
                        SpriteManager.drawSprite(0x17E, FixedMath.toInt(explosionPos[e][0]), FixedMath.toInt(explosionPos[e][1]), 0, 0);
                    else if( GameClock.gameTick % 30 < 20)
                        SpriteManager.drawSprite(0x17F, FixedMath.toInt(explosionPos[e][0]), FixedMath.toInt(explosionPos[e][1]), 0, 0);
                    else
                        SpriteManager.drawSprite(0x180, FixedMath.toInt(explosionPos[e][0]), FixedMath.toInt(explosionPos[e][1]), 0, 0);
                } else if( explosionState[e] == 2)
                {
                    // A burst widens and flattens with age. At age 8, gx is 88 and gh is 17, so
                    // the outer shape is 387 px wide and 18 px high; at age 16 the height reaches
                    // 0.
                    int gx = (176 * explosionAge[e]) / 16;
                    int gh = (35 * explosionAge[e]) / 16;
                    g.setColor(0xFF9900);
                    g.fillRoundRect(FixedMath.toInt( explosionPos[e][0] ) - (gx << 1), FixedMath.toInt( explosionPos[e][1] ) + (gh >> 1), 35 + (gx << 2), 35 - gh, 35 + (gx << 2), 35 - gh);
                    g.setColor( 0xFFFF22);
                    g.fillRoundRect(FixedMath.toInt( explosionPos[e][0] ) - gx, FixedMath.toInt( explosionPos[e][1] ) + gh, 35 + (gx << 1), 35 - (gh << 1), 35 + (gx << 1), 35 - (gh << 1));
                }
        if( bombPhase != 0)
        {
        SpriteManager.flush( g, true );
        for( int t = 0; t < 10; t++ )
            for( int j = 0; j < 6; ++j)
                if( targetAlive[t][j])
                    SpriteManager.drawSprite(0x17D, FixedMath.toInt(targetPos[t][j][0]), FixedMath.toInt(targetPos[t][j][1]), 0, 0);
        }
        if( laserOn)
        {
            if( laserDrawing)
            {
                g.setColor(0xFFFFFF);
                for( int e = 0; e < 10; ++e)
                    if( GameLogic.ballActive[e] == 1)
                        drawLightning( g, FixedMath.toInt(laserOrigin[0]), FixedMath.toInt(laserOrigin[1]), GameLogic.ballX[e], GameLogic.ballY[e], 1);
            }
            SpriteManager.drawSprite(0x187, FixedMath.toInt(laserOrigin[0]), FixedMath.toInt(laserOrigin[1]), 0, 0);
        }
        if(summonState != 0)
            if(summonState == 1 || summonState == 2)
            {
                int spr = 0x181 + GameView.randomMod(3);
                int frame = 0;
                SpriteManager.drawSprite(spr, FixedMath.toInt(summonPos[0]), FixedMath.toInt(summonPos[1]), 0, frame);
                SpriteManager.flush( g, true );
            }else
            if(summonState == 3)
            {
                // The blast radius grows 1 px per tick up to 50, then switches to (60 - age) * 10.
                // That gives 90 at age 51 and shrinks to 0 at age 60.
                int radius = summonAge;
                if(summonAge > 50)
                    radius = (60 - summonAge)*10;
                if( GameClock.stateTimer % 2 == 0)
                    g.setColor(155, 155, 255);
                else
                    g.setColor(255, 155, 0);
                g.fillRoundRect(FixedMath.toInt(summonPos[0]) - 35 -radius, FixedMath.toInt(summonPos[1]) - 35 -radius, 70 + (radius<<1), 70 + (radius<<1), 70 + (radius<<1), 70 + (radius<<1));
                int i = radius + ((GameClock.stateTimer % 3) << 1);
                // shade follows a triangle wave of 0..10 and back over 20 stateTimer ticks, is
                // scaled by 10, and is added to the inner ring's colour.
                int shade = GameClock.stateTimer % 20;
                if(shade > 10)
                    shade = 10 - (shade-10);
                shade = shade*10;
                if( GameClock.stateTimer % 2 == 0)
                    g.setColor(shade + 155, shade + 155, 255);
                else
                    g.setColor(255, shade + 155, shade);
                g.fillRoundRect(FixedMath.toInt(summonPos[0]) - 22 - (i >> 1), FixedMath.toInt(summonPos[1]) - 22 - (i >> 1), 22 + 22 + i, 22 + 22 + i, 22 + 22 + i, 22 + 22 + i);
                if(summonAge < 50)
                {
                // Places a random particle around x 176 and the blast's y, spread wider as the
                // radius grows. The remainder is taken before dividing by 10, so with radius 0, rx
                // falls within -8..8.
                int rx = GameView.random.nextInt() % (88 + radius)/10;
                int particleX = 176 - rx*20;
                int ry = GameView.random.nextInt() % (88 + radius)/10;
                int particleY = FixedMath.toInt(summonPos[1]) - ry*20;
                int particleSize = Math.abs(rx<<1);
                SpriteManager.spawnParticle(particleX, particleY, (byte) rx, (byte) ry, (byte) 0, (byte) particleSize, (byte) particleSize, (byte) 0, (byte) 0, (byte) 10, 0x0FFFFFFF, (byte) 1);
                // Only the first six burst entries are used. An idle entry (-1) restarts at its
                // edge origin, spread along that edge and given a drift of -7..7 px per tick.
                for( i = 0; i < 6; i++)
                    if(sparkBursts[i][4] == -1)
                    {
                        sparkBursts[i][0] = burstStart[i][0];
                        sparkBursts[i][2] = 0;
                        if( burstRandom[i][0])
                        {
                            sparkBursts[i][0] += (GameView.random.nextInt() % 176);
                            sparkBursts[i][2] += GameView.random.nextInt() % 8;
                        }
                        sparkBursts[i][1] = burstStart[i][1];
                        sparkBursts[i][3] = 0;
                        if( burstRandom[i][1])
                        {
                            sparkBursts[i][1] += (GameView.random.nextInt() % 208);
                            sparkBursts[i][3] += GameView.random.nextInt() % 8;
                        }
                        sparkBursts[i][4] = 0;
                    }
                for( i = 0; i < 6; i++)
                    {
                    sparkBursts[i][4]++;
                    sparkBursts[i][0] += sparkBursts[i][2];
                    sparkBursts[i][1] += sparkBursts[i][3];
                    drawLightning( g, FixedMath.toInt(summonPos[0]), FixedMath.toInt(summonPos[1]), sparkBursts[i][0], sparkBursts[i][1], 1);
                    // Each burst lives until its age passes 16 plus a random -7..7.
                    if(sparkBursts[i][4] > 16 + GameView.random.nextInt() % 8)
                        sparkBursts[i][4] = -1;
                    }
            }
            }
        if( radarOn)
        {
            for( int i = 0; i < 10; i++ )
                if(GameLogic.ballActive[i] != 0)
                {
                int cx = GameLogic.ballPos[i][0];
                int cy = GameLogic.ballPos[i][1];
                int halfWidth = ShortTable.rows[ 0xB9 ][ 3 ] >> 1;
                int height = ShortTable.rows[ 0xB9 ][ 4 ];
                int ty = height >> 2;
                // A ball moving up gets its marker below it, pointing down; a ball moving down
                // gets it above, pointing up.
                if(GameLogic.ballVel[i][1] < 0)
                {
                g.setColor(0xFF0099);
                g.fillTriangle(FixedMath.toInt(cx) - halfWidth, FixedMath.toInt(cy) + height, FixedMath.toInt(cx) + halfWidth, FixedMath.toInt(cy) + height, FixedMath.toInt(cx), FixedMath.toInt(cy) + 4 + height);
                if(arrowTimer > 0)
                drawLightning( g, arrowX[i] - (GameLogic.paddleWidth >> 1), arrowY[i] + ty, arrowX[i] + (GameLogic.paddleWidth >> 1), arrowY[i] + ty, 1);
                }else
                {
                g.setColor(0xFF0099);
                g.fillTriangle(FixedMath.toInt(cx) - halfWidth, FixedMath.toInt(cy) - height, FixedMath.toInt(cx) + halfWidth, FixedMath.toInt(cy) - height, FixedMath.toInt(cx), FixedMath.toInt(cy) - 4 - height);
                if(arrowTimer > 0)
                drawLightning( g, arrowX[i] - (GameLogic.paddleWidth >> 1), arrowY[i] - ty, arrowX[i] + (GameLogic.paddleWidth >> 1), arrowY[i] - ty, 1);
                }
                }
            // Counts the lightning marker down once per draw, floored at 0.
            if( --arrowTimer < 0 )
                arrowTimer = 0;
        }
    }

    /**
     * Draws the sweep as three nested layers, each a column from the top to paddleY plus a circle
     * three times its half-width around the paddle, with each inner layer inset further.
     * stateTimer parity adds 1 px of flicker.
     */
    static void drawSweep(Graphics g)
    {
        if( screenMode == 2)
        {
            g.setColor( 0x0090FF);
            g.fillRect(GameLogic.paddleX - swipeWidth - GameClock.stateTimer % 2, 0, 2 * (swipeWidth + GameClock.stateTimer % 2), GameLogic.paddleY);
            g.fillRoundRect(GameLogic.paddleX - swipeWidth * 3 - GameClock.stateTimer % 2, GameLogic.paddleY - swipeWidth * 3 - GameClock.stateTimer % 2, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2), 2 * (swipeWidth * 3 + GameClock.stateTimer % 2), 2 * (swipeWidth * 3 + GameClock.stateTimer % 2), 2 * (swipeWidth * 3 + GameClock.stateTimer % 2));
            if( swipeWidth > 1 )
            {
            g.setColor( 0x00FFE4);
            g.fillRect(GameLogic.paddleX - swipeWidth - GameClock.stateTimer % 2 + 1, 0, 2 * (swipeWidth + GameClock.stateTimer % 2) - 2, GameLogic.paddleY);
            g.fillRoundRect(GameLogic.paddleX - swipeWidth * 3 - GameClock.stateTimer % 2 + 2, GameLogic.paddleY - swipeWidth * 3 - GameClock.stateTimer % 2 + 2, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 4, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 4, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 4, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 4);
            }
            if(swipeWidth > 3)
            {
            g.setColor( 0xFFFFFF);
            g.fillRect(GameLogic.paddleX - swipeWidth - GameClock.stateTimer % 2 + 2, 0, 2 * (swipeWidth + GameClock.stateTimer % 2) - 4, GameLogic.paddleY);
            g.fillRoundRect(GameLogic.paddleX - swipeWidth * 3 - GameClock.stateTimer % 2 + 4, GameLogic.paddleY - swipeWidth * 3 - GameClock.stateTimer % 2 + 4, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 8, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 8, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 8, 2 * (swipeWidth * 3 + GameClock.stateTimer % 2) - 8);
            }
        }
    }

    /**
     * Falling items draw a pulse background and their kind's frame, both stepping every four
     * stateTimer ticks. Kinds 22 and 23 use single, offset sprites instead.
     */
    static void drawItems()
    {
        for( int i = 0; i < 3; ++i)
            if( itemActive[i] )
                if( itemHitTimer[i] == 0 )
                {
                    if( itemKind[i] == 22 )
                        SpriteManager.drawSprite( 49, shownX[i] - 8, shownY[i], 0, 0);
                    else if( itemKind[i] == 23 )
                        SpriteManager.drawSprite( 45, shownX[i] - 22 - 5, shownY[i] - 26 - 5, 0, 0);
                    else if( itemKind[i] < 18 && itemKind[i] != 1)
                    {
                        SpriteManager.drawSprite( pulseFrames[ (GameClock.stateTimer >> 2) % pulseFrames.length], shownX[i], shownY[i], 0, 0);
                        SpriteManager.drawSprite( spriteFrames[itemKind[i]][ (GameClock.stateTimer >> 2) % spriteFrames[itemKind[i]].length], shownX[i], shownY[i], 0, 0);
                    } else if( itemKind[i] >= 18 || itemKind[i] == 1 )
                    {
                        SpriteManager.drawSprite( pulseFramesAlt[ (GameClock.stateTimer >> 2) % pulseFramesAlt.length], shownX[i], shownY[i], 0, 0  );
                        SpriteManager.drawSprite( spriteFrames[itemKind[i]][ (GameClock.stateTimer >> 2) % spriteFrames[itemKind[i]].length], shownX[i], shownY[i], 0, 0);
                    }
                } else if( itemKind[i] < charCodes.length )
                {
                    // A caught item shows its label clamped to x 88..264 and raised by
                    // itemHitTimer pixels.
                    shownX[i] = Math.max(88, shownX[i]);
                    shownX[i] = Math.min(shownX[i], 240 + 24);
                    CharCodec.setFont(GameScreens.fonts[0]);
                    SpriteManager.drawText(CharCodec.getText(charCodes[itemKind[i]], null), shownX[i], shownY[i] - itemHitTimer[i], 65);
                }
    }

    /**
     * On a coin flip, sets state 112 on the player entry if a ball is in the upper field. On the
     * other branch, it vibrates and plays the player animation if EffectTimer has no waiting
     * sprites, and otherwise falls back to the first choice.
     */
    static void tryStart()
    {
        if( GameView.randomBelow(2) == 0)
        {
            if( GameLogic.ballInUpperField())
                applyShapes();
        } else
            if( !EffectTimer.hasWaitingSprites())
            {
                GameView.vibrate(200);
                EffectTimer.triggerPlayerAnim();
            } else
                if( GameLogic.ballInUpperField())
                    applyShapes();
    }
}
