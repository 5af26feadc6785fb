/*
 * Drives a small option menu: setup loads columns of text ids and resets all state, update reads
 * keys once per frame to move between columns, cycle a column's choice and confirm, and render
 * draws the result. All state is static and shared, so only one menu exists at a time and setup
 * must run before update or render. Flag bit 1 picks a single centred entry with arrows that
 * slides sideways when the column changes, bit 2 a vertical list with a blinking highlight bar,
 * and bit 4 an extra panel behind; in render bit 1 wins over bit 2. update starts a slide by
 * setting animState, and render advances it and returns it to 0, which update waits for before
 * taking input again.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuHandler
{
    /**
     * Bumped once per render call; as a byte it wraps after 127.
     */
    private static byte             tickCount                  = 0;
    private static short                   textX;
    private static short                   textY;
    /**
     * Chosen entry per column, indexing into the matching row of items; stored as bytes, so
     * indices above 127 would not survive.
     */
    static byte[]               selectedIndices;
    static byte                 columnCount;
    static byte                 currentColumn;
    /**
     * True only for the update call in which an up or down key moved the current column's choice;
     * update clears it first thing.
     */
    static boolean              selectionChanged;
    /**
     * Set by key 4 or 5 in update and cleared only by setup; once set, update ignores all input.
     */
    static boolean              confirmed;
    private static int                  animStep;
    // text slide animation stage, 0 when idle
    private static int                  animState;
    /**
     * Text whose characters the slide animation draws one by one; refilled at the turning point so
     * the second half shows the newly selected column.
     */
    private static CompactText  currentLines               ;
    private static int                  itemWidth                  = 0;
    private static short                   textColor;
    private static byte                 phase;
    private static byte                 pendingAction;
    private static byte                 lastAction;
    /**
     * Decays to two thirds each render, truncating: 9 becomes 6, then 4, 2, 1 and 0.
     */
    private static int                  slideSpeed;
    /**
     * Key codes passed to GameView.consumeKey, chosen by the direction argument of setup.
     */
    private static byte                 leftKey;
    private static byte                 rightKey;
    private static byte                 upKey;
    private static byte                 downKey;
    /**
     * One array of text ids per column, each resolved through CharCodec.getText; after setup no
     * entry below columnCount is null.
     */
    static short[][]            items;
    public static int           totalExtent                ;
    private static byte                 visibleCount;
    /**
     * Subtracted from the line height to give the row pitch; setup sets -1, so rows sit one pixel
     * more than a line apart.
     */
    private static int                  scrollOffset;
    /**
     * Grows toward 122 in render while flag bit 4 is set, and is passed to drawPanel.
     */
    private static int                  slideOffset;
    private static int                  flags;
    /**
     * Blink state for the list highlight: blinkLevel moves by 10 per frame in the sign of
     * blinkDirection.
     */
    private static int                  blinkDirection             = 1;
    private static int                  blinkLevel                 = 0;

    private MenuHandler()
    {
    }

    /**
     * Loads a menu and resets all shared state; textY comes from y only in game state 38, and
     * every selection starts at entry 0.
     */
    public static void setup( short[][] items, short x, short y, int selectedCol, int count, int color, int direction,
            int flags )
    {
        MenuHandler.confirmed = false;
        MenuHandler.selectionChanged = false;
        MenuHandler.items = items;
        MenuHandler.scrollOffset = -1;
        MenuHandler.slideOffset = 0;
        MenuHandler.animState = 0;
        MenuHandler.textColor = ( short ) color;
        MenuHandler.textX = 176;
        MenuHandler.currentColumn = 0;
        MenuHandler.columnCount = ( byte ) count;
        MenuHandler.phase = 0;
        pendingAction = 0;
        lastAction = 0;
        MenuHandler.selectedIndices = new byte[MenuHandler.columnCount];
        MenuHandler.flags = flags;
        int removedCount = 0;
        // kept has the original length, so compaction fills its front and leaves null slots past
        // the new count: items {A, null, B} give kept[0] = A, kept[1] = B and a count of 2.
        short[][] kept = new short[MenuHandler.columnCount][];
        for ( int column = 0; column < MenuHandler.columnCount; column++ )
        {
            if ( items[column] != null )
            {
                MenuHandler.selectedIndices[column] = 0;
                kept[column - removedCount] = items[column];
            }
            else
            {
                removedCount++;
            }
        }
        // Each null entry removes one column from the count, and the columns after it move up.
        if ( removedCount > 0 )
        {
            MenuHandler.items = kept;
        }
        MenuHandler.columnCount -= removedCount;
        // Height of the whole list: one line plus (count - 1) steps of lineHeight + 1, the same
        // pitch render uses with scrollOffset -1; line height 20 and 3 columns give 20 + 2 * 21 =
        // 62.
        MenuHandler.totalExtent = SpriteManager.lineHeights[0] + ( MenuHandler.columnCount - 1 ) * ( SpriteManager.lineHeights[0] - -1 );
        // Vertical anchor by game state: state 76 puts it four thirds of a line above 208, state
        // 38 uses the caller's y, and others centre the list on 218: 3 lines of 20 give (436 - 60)
        // / 2 = 188.
        if ( GameClock.gameState == 76 )
        {
            MenuHandler.textY = ( short ) ( 208 - ( SpriteManager.lineHeights[0] * 4 ) / 3 );
        }
        else if ( GameClock.gameState == 38 )
        {
            MenuHandler.textY = y;
        }
        else
        {
            MenuHandler.textY = ( short ) ( ( 436 - MenuHandler.columnCount * SpriteManager.lineHeights[0] ) / 2 );
        }
        MenuHandler.visibleCount = MenuHandler.columnCount;
        // Replaced again after compaction so its length matches the reduced count; all entries
        // start at 0.
        MenuHandler.selectedIndices = new byte[MenuHandler.columnCount];
        // Directions 1 and 2 give left and right keys 2 and 3 in opposite orders and both vertical
        // keys code 4, the same code that confirms in update; any other value uses 0 and 1 for
        // left and right, 2 and 3 for up and down.
        if ( direction == 1 )
        {
            MenuHandler.upKey = 4;
            MenuHandler.downKey = 4;
            MenuHandler.leftKey = 2;
            MenuHandler.rightKey = 3;
        }
        else if ( direction == 2 )
        {
            MenuHandler.upKey = 4;
            MenuHandler.downKey = 4;
            MenuHandler.leftKey = 3;
            MenuHandler.rightKey = 2;
        }
        else
        {
            MenuHandler.upKey = 2;
            MenuHandler.downKey = 3;
            MenuHandler.leftKey = 0;
            MenuHandler.rightKey = 1;
        }
    }

    /**
     * Handles one frame of input: at most one of left, right, up or down acts, then key 4 or 5 may
     * confirm in the same call; nothing happens while confirmed or while a slide runs.
     */
    public static void update()
    {
        MenuHandler.selectionChanged = false;
        if ( !confirmed && animState == 0 )
        {
            if ( GameView.consumeKey( leftKey, true ) )
            {
                // With flag bit 1 the outgoing text is captured before currentColumn changes, so
                // render slides the old entry out and then loads the new one; state 1 is for left,
                // 3 for right.
                if ( ( flags & 1 ) != 0 )
                {
                    currentLines = CharCodec.getText( items[currentColumn][selectedIndices[currentColumn]], null );
                    itemWidth = SpriteManager.textWidth( 0, currentLines.toString(), 0 );
                    animStep = 0;
                    animState = 1;
                }
                // Adding columnCount keeps the value non-negative before the modulo: with 3
                // columns, column 0 goes to (3 + 0 - 1) % 3 = 2.
                currentColumn = ( byte ) ( ( columnCount + currentColumn - 1 ) % columnCount );
            }
            else if ( GameView.consumeKey( rightKey, true ) )
            {
                if ( ( flags & 1 ) != 0 )
                {
                    currentLines = CharCodec.getText( items[currentColumn][selectedIndices[currentColumn]], null );
                    itemWidth = SpriteManager.textWidth( 0, currentLines.toString(), 0 );
                    animStep = 0;
                    animState = 3;
                }
                currentColumn = ( byte ) ( ( columnCount + currentColumn + 1 ) % columnCount );
            }
            else if ( ( flags & 2 ) != 0 )
            {
                // Up and down only cycle a column with two or more entries, so a single-entry
                // column never flags a change.
                if ( items[MenuHandler.currentColumn].length > 1 )
                {
                    if ( GameView.consumeKey( MenuHandler.upKey, true ) )
                    {
                        byte newIndex;
                        // Wraps backwards within the column: 4 entries and index 0 give (4 + 0 -
                        // 1) % 4 = 3.
                        if ( ( newIndex = ( byte ) ( ( items[MenuHandler.currentColumn].length + MenuHandler.selectedIndices[MenuHandler.currentColumn] - 1 ) % items[MenuHandler.currentColumn].length ) ) != MenuHandler.selectedIndices[MenuHandler.currentColumn] )
                        {
                            MenuHandler.selectedIndices[MenuHandler.currentColumn] = newIndex;
                            MenuHandler.selectionChanged = true;
                        }
                    }
                    else if ( GameView.consumeKey( MenuHandler.downKey, true ) )
                    {
                        byte newIndex;
                        if ( ( newIndex = ( byte ) ( ( items[MenuHandler.currentColumn].length + MenuHandler.selectedIndices[MenuHandler.currentColumn] + 1 ) % items[MenuHandler.currentColumn].length ) ) != MenuHandler.selectedIndices[MenuHandler.currentColumn] )
                        {
                            MenuHandler.selectedIndices[MenuHandler.currentColumn] = newIndex;
                            MenuHandler.selectionChanged = true;
                        }
                    }
                }
            }
            if ( GameView.consumeKey( ( byte ) 4, true ) || GameView.consumeKey( ( byte ) 5, true ) )
            {
                MenuHandler.confirmed = true;
            }
        }
    }

    /**
     * Draws one frame and advances every animation held in the fields, so it runs once per frame
     * after setup; the footer sprites at the end are drawn in every mode.
     */
    public static void render( Graphics g )
    {
        tickCount++;
        slideSpeed = ( slideSpeed << 1 ) / 3;
        if ( ( flags & 4 ) != 0 )
        {
            int bandY = 208;
            // bandY falls by half of slideOffset, so at the final 122 the band starts at 208 - 61
            // = 147.
            bandY -= slideOffset >> 1;
            GameLogic.drawPanel( g, bandY, slideOffset, 128 );
            if ( slideOffset < 122 )
            {
                // Eases in by a third of the remaining gap plus one, which lands exactly on 122:
                // 0, 41, 69, 87, 99, and from 120 or 121 the step is 1.
                slideOffset += ( 122 - slideOffset ) / 3 + 1;
            }
        }
        if ( ( flags & 1 ) != 0 )
        {
            if ( MenuHandler.animState == 0 )
            {
                // While idle, the current entry's text and width are refreshed every frame, so a
                // change made by update shows at once.
                currentLines = CharCodec.getText( items[MenuHandler.currentColumn][MenuHandler.selectedIndices[MenuHandler.currentColumn]], null );
                MenuHandler.itemWidth = SpriteManager.textWidth( 0, currentLines.toString(), 0 );
                CharCodec.setFont( GameScreens.fonts[0] );
                SpriteManager.drawLabel( CharCodec.getText( items[MenuHandler.currentColumn][MenuHandler.selectedIndices[MenuHandler.currentColumn]], null ), 176, MenuHandler.textY, 1 );
                MenuHandler.animStep += 3;
                final int w = MenuHandler.itemWidth;
                final short y = MenuHandler.textY;
                int pulse;
                // Triangle wave over gameTick * 3 % 40 gives pulse from 0 up to 4 and back, so
                // the arrows pulse outward.
                if ( GameClock.gameTick * 3 % 40 < 20 )
                {
                    pulse = GameClock.gameTick * 3 % 40 / 5;
                }
                else
                {
                    pulse = ( 40 - GameClock.gameTick * 3 % 40 ) / 5;
                }
                g.setColor( 255, 180, 0 );
                // Arrow tips sit 15 + 2 * pulse pixels beyond the text edge and their bases 10
                // beyond, with half height 6 - pulse: width 60 and pulse 2 put the left tip at 176
                // - 30 - 15 - 4 = 127 and the base at 136, spanning y - 4 to y + 4.
                g.fillTriangle( 176 - ( w >> 1 ) - 15 - ( pulse << 1 ), y, 176 - ( w >> 1 ) - 10, y - 6 + pulse, 176 - ( w >> 1 ) - 10, y + 6 - pulse );
                g.fillTriangle( 176 + ( w >> 1 ) + 15 + ( pulse << 1 ), y, 176 + ( w >> 1 ) + 10, y - 6 + pulse, 176 + ( w >> 1 ) + 10, y + 6 - pulse );
            }
            else if ( MenuHandler.animState == 1 )
            {
                MenuHandler.animStep += 2;
                for ( int i = 0; i < MenuHandler.currentLines.getLength(); ++i )
                {
                    // Character i waits until animStep passes length - i, so the last character
                    // leaves first, and its offset then grows as a product with animStep; with 5
                    // characters at animStep 10, character 0 is (10 - 5) * 10 = 50 pixels right of
                    // its place.
                    final int offset = Math.max( 0, ( MenuHandler.animStep - ( -i + MenuHandler.currentLines.getLength() ) ) * MenuHandler.animStep );
                    final int x = 176 - ( MenuHandler.itemWidth >> 1 ) + offset + SpriteManager.textWidth( 0, MenuHandler.currentLines.substring( 0, i ).toString(), 0 );
                    CharCodec.setFont( GameScreens.fonts[0] );
                    SpriteManager.drawText( MenuHandler.currentLines.substring( i, i + 1 ), x, MenuHandler.textY - 6, 4 );
                    // Only character 0 is tested: later characters carry larger offsets, so once
                    // it passes x = 352 the whole text is beyond it, and the new column's text is
                    // loaded for the slide back in.
                    if ( i != 0 || x <= 352 )
                    {
                        continue;
                    }
                    MenuHandler.currentLines = CharCodec.getText( items[MenuHandler.currentColumn][MenuHandler.selectedIndices[MenuHandler.currentColumn]], null );
                    MenuHandler.itemWidth = SpriteManager.textWidth( 0, MenuHandler.currentLines.toString(), 0 );
                    MenuHandler.animState = 2;
                    break;
                }
            }
            else if ( MenuHandler.animState == 2 )
            {
                // During a slide animStep starts at 0 and moves only by 2, so it stays even and
                // reaches 0 exactly, ending the slide in state 0.
                MenuHandler.animStep -= 2;
                for ( int i = 0; i < MenuHandler.currentLines.getLength(); ++i )
                {
                    // Incoming text enters from the left: offset (animStep - i) * animStep is
                    // largest for character 0, so later characters settle first; at animStep 4,
                    // character 1 sits 12 pixels left of its place.
                    final int offset = Math.max( 0, ( MenuHandler.animStep - i ) * MenuHandler.animStep );
                    CharCodec.setFont( GameScreens.fonts[0] );
                    SpriteManager.drawText( MenuHandler.currentLines.substring( i, i + 1 ), 176 - ( MenuHandler.itemWidth >> 1 ) - offset + SpriteManager.textWidth( 0, MenuHandler.currentLines.substring( 0, i ).toString(), 0 ), MenuHandler.textY - 6, 4 );
                    if ( MenuHandler.animStep == 0 )
                    {
                        MenuHandler.animState = 0;
                    }
                }
            }
            else if ( MenuHandler.animState == 3 )
            {
                MenuHandler.animStep += 2;
                for ( int i = 0; i < MenuHandler.currentLines.getLength(); ++i )
                {
                    // The text leaves to the left with character 0 moving first, since its offset
                    // starts growing earliest.
                    final int offset = Math.max( 0, ( MenuHandler.animStep - i ) * MenuHandler.animStep );
                    final int x = 176 - ( MenuHandler.itemWidth >> 1 ) - offset + SpriteManager.textWidth( 0, MenuHandler.currentLines.substring( 0, i ).toString(), 0 );
                    CharCodec.setFont( GameScreens.fonts[0] );
                    SpriteManager.drawText( MenuHandler.currentLines.substring( i, i + 1 ), x, MenuHandler.textY - 6, 4 );
                    // This branch fires when the last character has passed x = 0, meaning the text
                    // has fully left to the left.
                    if ( i == MenuHandler.currentLines.getLength() - 1 && x < 0 )
                    {
                        MenuHandler.currentLines = CharCodec.getText( items[MenuHandler.currentColumn][MenuHandler.selectedIndices[MenuHandler.currentColumn]], null );
                        MenuHandler.itemWidth = SpriteManager.textWidth( 0, MenuHandler.currentLines.toString(), 0 );
                        MenuHandler.animState = 4;
                        break;
                    }
                }
            }
            else if ( MenuHandler.animState == 4 )
            {
                MenuHandler.animStep -= 2;
                for ( int i = 0; i < MenuHandler.currentLines.getLength(); ++i )
                {
                    // Mirror of state 2: the new text comes in from the right with its last
                    // characters farthest out, and settles when animStep returns to 0.
                    final int offset = Math.max( 0, ( MenuHandler.animStep - ( -i + MenuHandler.currentLines.getLength() ) ) * MenuHandler.animStep );
                    CharCodec.setFont( GameScreens.fonts[0] );
                    SpriteManager.drawText( MenuHandler.currentLines.substring( i, i + 1 ), 176 - ( MenuHandler.itemWidth >> 1 ) + offset + SpriteManager.textWidth( 0, MenuHandler.currentLines.substring( 0, i ).toString(), 0 ), MenuHandler.textY - 6, 4 );
                    if ( MenuHandler.animStep == 0 )
                    {
                        MenuHandler.animState = 0;
                    }
                }
            }
        }
        else if ( ( flags & 2 ) != 0 )
        {
            // Highlight bar centre: rows lie lineHeight - scrollOffset apart, and state 100 shifts
            // bar and rows down by 5 alike.
            int barY = MenuHandler.textY + MenuHandler.currentColumn * ( SpriteManager.lineHeights[0] - MenuHandler.scrollOffset );
            if ( GameClock.gameState == 100 )
            {
                barY += 5;
            }
            final int halfLine = SpriteManager.lineHeights[0] >> 1;
            if ( MenuHandler.blinkDirection > 0 )
            {
                MenuHandler.blinkLevel += 10;
            }
            else if ( MenuHandler.blinkDirection < 0 )
            {
                MenuHandler.blinkLevel -= 10;
            }
            // The level runs 10, 20, up to 260, flips at or above 255, counts back to 0 and flips
            // again; blendColor receives it each frame.
            if ( MenuHandler.blinkLevel >= 255 || MenuHandler.blinkLevel <= 0 )
            {
                MenuHandler.blinkDirection = -MenuHandler.blinkDirection;
            }
            // Ten 36-pixel strips at 35-pixel steps overlap by one pixel and span x 0 to 351.
            for ( int i = 0; i < 10; ++i )
            {
                g.setColor( SpriteManager.blendColor( 10902907, MenuHandler.blinkLevel ) );
                g.fillRect( i * 35, barY - halfLine, 36, SpriteManager.lineHeights[0] );
            }
            // visibleCount equals columnCount after setup, so every row is drawn.
            final int rowCount = Math.min( MenuHandler.visibleCount, MenuHandler.columnCount );
            int rowY = MenuHandler.textY;
            if ( GameClock.gameState == 100 )
            {
                rowY += 5;
            }
            for ( int i = 0; i < rowCount; ++i )
            {
                if ( items[i] != null )
                {
                    CharCodec.setFont( GameScreens.fonts[0] );
                    SpriteManager.drawText( CharCodec.getText( items[i][MenuHandler.selectedIndices[i]], null ), MenuHandler.textX, rowY - 6, MenuHandler.textColor );
                    // The side arrows show on three frames of every four, and only beside the
                    // current row when it has more than one entry to cycle.
                    if ( i == MenuHandler.currentColumn && ( GameClock.gameTick & 0x3 ) >= 1 && items[i].length > 1 )
                    {
                        final int halfWidth = SpriteManager.textWidth( 0, CharCodec.getText( items[MenuHandler.currentColumn][MenuHandler.selectedIndices[MenuHandler.currentColumn]], null ).toString(), 0 ) >> 1;
                        final byte bandSize = SpriteManager.bandSizes[0];
                        SpriteManager.drawSprite( 211, 176 - halfWidth - 20, rowY - ( bandSize >> 1 ), 0, 0 );
                        SpriteManager.drawSprite( 212, halfWidth + 176 + 15, rowY - ( bandSize >> 1 ), 0, 0 );
                    }
                }
                rowY += SpriteManager.lineHeights[0] - MenuHandler.scrollOffset;
            }
        }
        // Footer sprites: in the listed states the left one is always 205 and the right none;
        // elsewhere 205 shows only for a single-entry current column, and state 75 adds 206 on the
        // right.
        if ( GameClock.gameState != 76 && GameClock.gameState != 83 && GameClock.gameState != 84 && GameClock.gameState != 38 && GameClock.gameState != 100 && GameClock.gameState != 93 )
        {
            int rightSprite = -1;
            if ( GameClock.gameState == 75 )
            {
                rightSprite = 206;
            }
            if ( items[MenuHandler.currentColumn].length > 1 )
            {
                GameClock.drawSprites( -1, rightSprite );
            }
            else
            {
                GameClock.drawSprites( 205, rightSprite );
            }
        }
        else
        {
            GameClock.drawSprites( 205, -1 );
        }
    }

    /**
     * Must follow setup, since setup replaces selectedIndices and resets every column to 0; column
     * counts compacted positions, after null columns were dropped.
     */
    public static void setSelectedIndex( final int column, final int index )
    {
        // There is no bounds check. index must be below items[column].length, because render
        // indexes items with it.
        MenuHandler.selectedIndices[column] = ( byte ) index;
    }
}
