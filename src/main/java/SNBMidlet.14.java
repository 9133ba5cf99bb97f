import com.alcatelonetouchx.CanvasPlus;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SNBMidlet extends GameBase{

	public static int 		stateCurrent 		= -1;
	public static int 		dialogType 			= -1;
	public static int 		currentSlot 		= -1;
	public static int 		mode3;

	private static boolean			initialized;
	
	public static   int				distance;
	public static short[]			charCodes2;

	public static short[][]			mapRows;

	public static   int				cursor;
	public static short 			difficulty2;
	public static String			currentName;
	public static   int				counter;

	public static int[]        		highScores;

	public static   int     		columnOffsets[];
	public static   int				worldY3;
	public static   int				screenWidth;
	public static   int				centerX2;
	public static   int				centerY;
	private static final byte		iconIndices[]	= {2, 4, 0, 1, 3};
	public static   int				x3;
	public static   int				y3;
	private static   int     		animTime2;

	private static int 				fired;
	private static int				splashLoadTimer;	
	private static int				slotDValue,	slotRValue;

	public static int				bonus;
	private static int				menuTimer;
	private static int				layoutPass,	layoutTimer;
	private static int				dialogTimer,	dialogStep;
	private static int				fallY;
	public static int				energy,			energyMax;
	private static int				moveType,		moveSub,		moveRes;
	private static int				animFrame,		animTimer,		frameCount;
	private static int				moveDir,		moveStart,		direction;
	public static boolean			hudDirty;
	public static int			bgDrawn;
	
	public static int bufferSize;
	public static int cursorState;
	public static int cursorY;
	public static int cwState;
	
	public static int maxMenuItems = 6;
	public static boolean defaultEnabled = true;
	public static boolean altEnabled = false;
	public static int backState;
	public static boolean hasSavedGame;
	public static boolean hasLevelA;
	public static boolean hasLevelB;
	
	private static Image[] splashImages;
	private static int splashTimer, splashIndex;

	public static Sprite mainData;
	
	public static boolean pageWrap;
	public static boolean isFinished;

	private static void  updateLoading2() {
		if 	( isFinished )
		{
				// The HUD is redrawn once for each time isFinished is set; the scroll bar is drawn
				// on every call.
				hudDirty = true;
				drawHud2( );
				renderFrame( );
				isFinished = false;
		}
		drawScrollBar();
	}

	private static void tickFrame() {
		resetState();
	}

	private static void loadSplashImages()
	{
		splashImages = new Image[3];
		try
		{
			splashImages[0] = Engine.loadImage( "logo0.png" );
			
			splashImages[ 2 ] = Engine.loadImage( "tmt.png" );
			
			splashImages[ 1 ] = Engine.loadImage( "d.png" );
		}
		catch( Exception e ) {}
		splashTimer = 0;
		hasSavedGame = true;
	}

	private static void unloadSplashImages() { splashImages = null; }

	private static void updateSplash() {
		splashTimer += GameBase.frameDelta;
		if (  splashTimer > 2000 )
		{
			if (  splashIndex < 2 )
			{
				splashIndex++;
				splashTimer = 0;
				// skip the second splash screen when its image is missing
				if ( splashIndex == 1 && splashImages[ 1 ] == null ) {
					splashIndex = 2;
				}
			}
			else 
			{
				advanceScreen();
			}
		}
	}

	private static void drawSplash() {
		int color = 0xFFFFFF;
		if (splashIndex  == 2) {
			color = 0xFF000000;
		}
        fillScreen( 0, color );
        Engine.graphics.drawImage( splashImages[ splashIndex ], centerX2, centerY,  Graphics.HCENTER | Graphics.VCENTER );
	}

	private static void loadMainData()
	{
		if ( mainData == null )
		{
			try {
			Engine.loadResource( "/b.mbf" );
			mainData = loadSprite( 131, null, null, false, false );
			// If loading fails, mainData stays null, so the next call tries again and
			// drawFramedBox skips the corners.
			Engine.unloadResource( );
			} catch(IOException e) {}
		}
	}

	private static void unloadMainData() { 
		mainData = null;
	}

	private static void clearScreen()
	{
			fillScreen( 0, 0xFF331166 );
	}

	private static void drawFramedBox( int x, int y,  int width, int height ){
		int[] colors = {        0xFF000000,        0xFFFFFF66,        0xFF662299        };
 
		for (  int k = 0; k < colors.length; k++ )
		{
			Engine.graphics.setColor( colors[ k ] );
			// Three one-pixel outlines, each inset by one more pixel. For width 100 the outer one
			// is 112 wide.
			Engine.graphics.drawRect( x - 6 + k, y - 6 + k, width + 12 - 2 * k, height + 12 - 2 * k );
		}

			int col2 = 0xFF8866DD;
			Engine.graphics.setColor( col2 );
			// The fill starts inside the third outline: 108 wide for width 100.
			Engine.graphics.fillRect( x - 6 + 3, y - 6 + 3, width + 12 - 4, height + 12 - 4 );
	
		x += 4;
		y += 4;
		width -= 7;
		height -= 7;
		if ( mainData != null ) {
			// corner pieces
			drawSpriteAligned( mainData, 1, x,         y,          Graphics.BOTTOM | Graphics.RIGHT );
			drawSpriteAligned( mainData, 4, x,         y + height, Graphics.TOP | Graphics.RIGHT    );
			drawSpriteAligned( mainData, 3, x + width, y + height, Graphics.TOP | Graphics.LEFT     );
			drawSpriteAligned( mainData, 2, x + width, y,          Graphics.BOTTOM | Graphics.LEFT  );
		}
	}

	private static void drawMenu( int y, String[] lines, int textColor, int outlineMode, int outlineColor )
	{
		if ( lines != null )
		{
			if ( pageWrap )
       		{
				drawFramedBox( (screenWidth - maxStringWidth( lines )) >> 1, y + 5 + 6,  maxStringWidth( lines ),  lines.length * lineHeight );			
				Engine.graphics.setColor( textColor );
 				drawLines( lines, outlineMode, outlineColor, centerX2, y + 5 + 6 , Graphics.TOP | Graphics.HCENTER);
			}
			else {
				Engine.graphics.setColor( textColor );
 				drawLines( lines, outlineMode, outlineColor, centerX2, y + 3 , Graphics.TOP | Graphics.HCENTER);
			}
    	}
	}

	private static int maxStringWidth(String[] lines) {
		int maxW = 0;
		for ( int iLoop=0; iLoop< lines.length; iLoop++){
			if ( stringWidth( lines[ iLoop ] ) > maxW ) { maxW = stringWidth( lines[ iLoop ] ); }
		}
		  return maxW;
	}

	private static int menuHeight(String[] lines) {
		if ( lines != null )
		{
			// This must match the offsets drawMenu uses. For example, 3 lines of height 15 give 67
			// framed and 51 plain.
			return pageWrap ? ( lines.length * lineHeight  + 10 + 12)  : ( lines.length * lineHeight  + 6); 
		} else {
		return 0;
		}
	}

	private static void showIntroDialog()
	{
		String[] infoText = {        getString( 55 ),        getString( 56 ),        getString( 57 )        };
		boolean selectionEnabled = ( stateCurrent == 10 ? altEnabled : defaultEnabled );
		// counter + 1 indexes the three entries, so counter must be -1, 0 or 1; handleSelection
		// stores selection - 1 back.
		initList( getString( 78 ) + '\n' +  infoText[ counter + 1 ]  , selectionEnabled, infoText, null, counter + 1, 0, screenWidth );
		Engine.setSoftKey( 1 );
		Engine.setSoftKey( 0 );
		lastSelection = counter;
	}
	
	private static void openMenu()
	{
		if ( stateCurrent == 10 ) {
		drawList( );
		}
		else {
		drawListTitle( );
		}
	}
	
	private static void handleSelection() {
		int selection;
		
		if( ( selection = selectNextItem() ) != -1 )
		{
			counter = selection - 1;
			dialogType = stateCurrent == 10 ? 11 : 25;
		}
		
		// Checked after the selection, so a back press in the same frame overrides it.
		if ( Engine.statePrevious == 1 || ( Engine.keys & 2 ) != 0) {
			dialogType = ( stateCurrent == 10 ?  4 : 12 ); 
		}
	}

	private static void updateFilters()
	{
		filterA = filterFlags( Engine.keys );		filterB = filterFlags( Engine.pointerState );
	}

	private static int filterFlags( final int flags )
	{
		// -1 passes the flags through unchanged. Otherwise input bit i becomes
		// filterMasks[counter][i], so bit 0 is always dropped and bits above 17 are lost. For
		// example, with counter 1, input 2 becomes 512.
		if ( counter == -1 )
		{
			return flags;
		}
		int flags2 = 0;
		int bit;
		for ( int iLoop=0; iLoop < filterMasks[ counter ].length; iLoop++){
			if ( ( bit = ( flags >> iLoop ) & 1 ) == 1 ) {
			flags2 |= filterMasks[ counter ][ iLoop ];
			}	
		}
		return flags2;
	}

	public static final int filterMasks[][] = {
		{ 
			0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768,
			65536, 131072
		},
		{ 
			0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072
		}
		};

	public static  int	filterA,
						filterB,
						lastSelection;

	public static final int charCodes[] = {        48,        49,        50,        51,        52, 
			53,        54,        55,        56,        57, 
													35,        42        };

	private static char indexToChar( int COUNTER ) {
		if ( counter == -1 )
		{
			return (char)charCodes[ COUNTER ];
		}
		else
		{ COUNTER ++;
		 
		int iLoop;
		for ( iLoop=0; iLoop < filterMasks[ counter ].length; iLoop++){
			// Finds the slot whose mask is this bit, then uses the slot before it as the charCodes
			// index. For example, with counter 0, COUNTER 0 looks for 2, finds slot 1 and returns
			// charCodes[0].
			if ( 1<<COUNTER == filterMasks[ counter ][ iLoop ] ) {
			break; }
		}
		return (char)charCodes[ iLoop - 1]; 
		}
	}

	public static  String[] languageNames;
	public static  String[] languageFiles;
	
	private static int languageIndex;
	public static int languageCount;
	
	private static void drawLanguageMenu()
	{
		if ( languageNames == null ) {
		loadLanguages();
		}
		String titleU = null;
		
		titleU = currentSlot != 28 ? getString( 160 ) : null ;
		
		initList( titleU, defaultEnabled, languageFiles, null, languageIndex, 0,  screenWidth  );
		
		if ( currentSlot != 28) {
		Engine.setSoftKey( 0 );
		Engine.setSoftKey( 1 );
		}
		else {
		showOkDialog();
		Engine.setSoftKey( 0 );
		}
	}

	private static void loadLanguages()
	{
		try
		{
			languageNames = readLanguageList();
			languageCount = languageNames.length;
            
            // simple bubble sorting (ascending order)
            
            boolean sortNeeded = true;
            for( ; sortNeeded; )
            {
                sortNeeded = false;
                for( int k = languageNames.length; --k > 0; )
                if( languageNames[ k ].compareTo( languageNames[ k - 1 ] ) < 0 )
                {
                    final String key = languageNames[ k ];
                    languageNames[ k ] = languageNames[ k - 1 ];
                    languageNames[ k - 1 ] = key;
                    
                    // Display names are swapped together with the file names so each pair stays
                    // matched after sorting.
                    final String filename = languageFiles[ k ];
                    languageFiles[ k ] = languageFiles[ k - 1 ];
                    languageFiles[ k - 1 ] = filename;
                    
                    sortNeeded = true;
                }
			}
			languageIndex = 0;
		}
		catch( Exception e ) {}
	}

	private static void selectLanguage()
	{
		int selection;
		
		if( ( selection = selectNextItem() ) != -1 )
		{
			currentName = languageNames[ selection ];
			saveProgress();
			languageIndex = selection;
			try
			{
				clearStrings();
				loadStrings( currentName + ".dat" ); 
			}
			catch( Exception e ) {}
			showMenuStrings();
			 
			// Outside slot 28 this returns to 12. In slot 28 it goes to 18 when neither level flag
			// is set, otherwise to 13.
			dialogType = ( currentSlot != 28  ? 12 : !hasLevelA && !hasLevelB  ? 18 : 13 );
		}
		
		if ( Engine.statePrevious == 1 || ( Engine.keys & 2 ) != 0) {
			dialogType = 12;
	  	}
	}

	private static String[] readLanguageList() throws IOException
	{
		DataInputStream in = Engine.openResource(  "lang.txt" );
		StringBuffer text = new StringBuffer();
		Vector languages = new Vector();
		
		for( boolean reading = true; reading; )
		try
		{
				char c;
				// Each byte becomes one char, and entries are separated by commas.
				if( ( c = (char)in.readByte() ) != ',' )
				text.append( c );
                else
				{
                    languages.addElement( text.toString() );
                    text.setLength( 0 );
				}
			}
			catch( EOFException e )
			{
				reading = false;
				// The text after the last comma is always added, so a trailing comma adds an empty
				// name.
				languages.addElement( text.toString() );
			}
			in.close();
			
			final String[] languages2 = new String[ languages.size() ];
			languageFiles = new String[ languages.size() ];
			
            for( int k = languages2.length; --k >= 0; )
            {
                languages2[ k ] = (String)languages.elementAt( k );
               
                // Each language file is loaded only to read its display name, so the string table
                // holds the first entry's strings afterwards, and callers must reload the language
                // they want.
                clearStrings();
                loadStrings( languages2[ k ]+".dat" );

                languageFiles[ k ] = getString( 156 );
            }
    	return languages2;
	}

	private static  Font		font2;		// current font
	private static  int			fontStyle		= -1;		// current font attributes

	public static  int			lineHeight,
							baseline;
	private static  int			spaceWidth,	// width of the character 'M'
							dotWidth;	// width of the character '.'

	private static void setFont(  final int style )
	{
		// The low nibble picks the size: 0 small, 1 medium, anything else large. Bit 0x80 is kept
		// in fontStyle and switches on fixed-width drawing.
		switch( style & 0x0F )
            	{
				case 0: font2 = CanvasPlus.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL ); break;

				case 1: font2 = CanvasPlus.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM ); break;

				default: font2 = CanvasPlus.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE ); break;
			}
			 
		fontStyle = style;
		
		lineHeight = font2.getHeight() - 0;
				
		spaceWidth = font2.charWidth( 'M' );
		dotWidth = font2.charWidth( '.' );
		baseline = font2.getBaselinePosition();
	
		// A baseline above mid-height is mirrored. For example, height 14 and baseline 4 give 10.
		if ( baseline < ( lineHeight >> 1 ) )
		{
			baseline = lineHeight - baseline;
		}
		
		if( Engine.graphics != null )
		{
			Engine.graphics.setFont( font2 );
		}
	}

	private static int stringWidth( final String str )
	{
		int width;
		
		// distinguish between the variable- and fixed-size fonts:
		if( ( fontStyle & 0x80 ) == 0 )
		{
			width =  font2.stringWidth( str); 
		}
		else
		{
			// In fixed-width mode every character advances by the width of 'M'.
			width = str.length() * spaceWidth;
		}
		return width;
	}

	private static void drawLines( final String[] lines, int outlineMode, int outlineColor, int x, int y, int anchor )
	{
		// compute the vertical offset from the anchor point
		if( ( anchor & ( Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			final int h = lineHeight * lines.length;
			y -= ( anchor & Graphics.VCENTER ) != 0 ? h >> 1 : h;
		}
		
		// The vertical anchor has already been applied to the whole block, so each line is drawn
		// top-anchored. For example, 3 lines of height 12 with VCENTER move y up by 18.
		anchor &= Graphics.HCENTER | Graphics.RIGHT;
		
		for( int k = 0, line = lines.length; k < line; ++k, y += lineHeight )
    	{
    		drawTextColored( lines[ k ], outlineMode, outlineColor, x, y, anchor );
		}
	}
    
	private static void drawTextColored( final String str, final int outlineMode, final int outlineColor, 
			int x, int y, int anchor )
	{
		Graphics g;
		
		final int color = ( g = Engine.graphics ).getColor();
		
		switch( outlineMode )
    	{
			// Falls through on purpose: the outline colour is drawn offset by one pixel, then the
			// text is drawn on top in the colour saved on entry. Any other mode draws nothing.
			case 1: // shadowed text
                g.setColor( outlineColor );
				drawText( str, x + 1, y + 1, anchor );
                
			case 0: // plain text
				g.setColor( color );
				drawText( str, x, y, anchor );
				break;
			default:
				break;
		}
	}

	private static void drawText( final String str, int x, int y, int anchor )
	{
		if( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) ) != 0 )
		{
			final int w = stringWidth( str );
			// Centering rounds the width up, so w = 7 shifts by 4; drawSpriteAligned shifts the
			// same width by 3.
			x -= ( anchor & Graphics.RIGHT ) != 0 ? w : ( w + 1 ) >> 1;
		}
		if( ( anchor & ( Graphics.BASELINE | Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			// BASELINE is treated like BOTTOM and lifts the text by a full line height.
			y -= ( anchor & Graphics.VCENTER ) != 0 ? lineHeight >> 1 : lineHeight;
		}
		final Graphics g = Engine.graphics;

		// distinguish between the variable- and fixed-size fonts:
		if( ( fontStyle & 0x80 ) == 0 )
    	{
    		g.drawString( str, x, y, 0 );
		}
		else
		{
			// draw all the characters from the string one-by-one:
			for( int i = 0, j = str.length(); --j >= 0; x += spaceWidth )
			{
				g.drawChar( str.charAt( i++ ), x, y, 0 );
			}
		}
	}

	private static int charBreakType( final char[] line, int pos )
	{
		/*
			-1: no break before a following '!', '?' or ':'
			 0: continuable character
			 1: break line
			 2: break word
			 3: hyphen
			 4: soft hyphen
		*/
		
		final char c = line[ pos ];
		
		if( pos < line.length - 1 )
		{
			final char nextChar = line[ pos + 1 ];
			
			// A space before '!', '?' or ':' counts as a plain character, so wrapText never starts
			// a line with that punctuation.
			if( c == ' ' && ( nextChar == '!' || nextChar == '?' || nextChar == ':' ) ) return -1;
		}
		
		if( c == '\n' ) return 1;
		if( c <= ' ' ) return 2;
		if( c == '-' ) return 3;
		if( c == '|' ) return 4;
		return 0;
	}

	/** Function breaks the line according to the menu options.
	 *  @param line raw string data to break
	 *  @param maxLineWidth maximum allowable width of the each line
	 *  @return text broken into lines 
	 */
	private static String[] wrapText( final String line, final int maxLineWidth )
	{
		int pos = 0;
		final char[] chars = line.toCharArray();
		int breakPos = 0,		breakLen = 0,		breakType = 0;
		int prevBreakPos = 0,	prevBreakLen = 0,	prevBreakType = 0;
		boolean canBreak = false;
		// dotWidth must already be set by setFont, or this divides by zero.
		final StringBuffer text = new StringBuffer( maxLineWidth / dotWidth );
		final Vector lines = new Vector();
		
		while( pos < chars.length )
		{
			final char c = chars[ pos ];
			final int type;
			if( ( type = charBreakType( chars, pos ) ) > 0 )
			{
				// remember the previous break point to fall back to
				prevBreakPos = breakPos;
				prevBreakLen = breakLen;
				prevBreakType = breakType;
				breakPos = pos;
				breakLen = text.length();
				breakType = type;
				canBreak = true;
				if( type == 1 )
				{
					lines.addElement( text.toString() );
					text.setLength( 0 );
					canBreak = false;
					++pos;
					continue;
				}
			}
			
			if( type != 4 )
			{
				text.append( c );
			}
			
			// Until a break character has been seen on this line, nothing is broken, so a single
			// long word stays on one over-wide line.
			if( canBreak && stringWidth( text.toString() ) >= maxLineWidth )
			{
				// Breaking at a hyphen that has just overflowed, or at a soft hyphen directly
				// before the current character, would leave the line about this wide, so fall back
				// to the break point before it.
				if( type == 3 || breakType == 4 && pos - breakPos == 1 )
				{
					breakPos = prevBreakPos;
					breakLen = prevBreakLen;
					breakType = prevBreakType;
				}
				// keep the hyphen on the broken line
				if( breakType == 3 ) ++breakLen;
				text.setLength( breakLen );
				// A soft hyphen is never stored in the text; it becomes a visible '-' only when
				// the line breaks there.
				if( breakType == 4 ) text.append( '-' );
				lines.addElement( text.toString() );
				text.setLength( 0 );
				// Resume just after the break character, since the loop's ++pos follows. A space
				// at the break is dropped because breakLen was taken before it was appended.
				pos = breakPos;
				canBreak = false;
			}
			++pos;
		}
		// The last piece is always added, so an empty input gives one empty line and a trailing
		// newline gives an empty last line.
		lines.addElement( text.toString() );
		final String[] result = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}

	// tile data
	private static  Sprite[]       	tilesets;
	private static  Animation[]		animatedTiles;
	private static  int[]           	animFrameIndex;
	private static  byte[]          	tileCodes;
	private static  byte[]			tileLayout;
		public static  int				mapWidth,		mapHeight,
									tileWidth,		tileHeight,
									pixelWidth,		pixelHeight;
			
	private static void setTileset(  Sprite[]       	tilesets2,
							 Animation[]		animatedTiles2,
							 byte[]          	tileCodes2,
							 byte[]				tileLayout2,
							 int              	mapWidth2,	 
									int				mapHeight2,	 
									int				tileWidth2,   
									int				tileHeight2  	)
	{
		tilesets = tilesets2;
		animatedTiles = animatedTiles2;
		animFrameIndex = new int[ animatedTiles.length ];
		tileCodes = tileCodes2;
		tileLayout = tileLayout2;
		mapWidth = mapWidth2;
		mapHeight = mapHeight2;
		tileWidth = tileWidth2;
		tileHeight = tileHeight2;
		pixelWidth = mapWidth * tileWidth;
		pixelHeight = mapHeight * tileHeight;
	}
	
	private static void clearTileset()
	{
		tilesets = null;
		animatedTiles = null;
		tileCodes = null;
		tileLayout = null;
		animFrameIndex = null;
	}

	private static void drawTiles( final int x1, final int y1, final int x2, final int y2 )
	{
		// Start at minus the remainder so a partly visible first row is drawn. For example, y1 =
		// 37 and tileHeight = 16 gives y = -5 and row 2.
		int y = -y1 % tileHeight;	
		int pos = y1 / tileHeight * mapWidth;
		final int xBeg = -x1 % tileWidth;
		final int col = x1 / tileWidth;
		for( ; y < y2; y += tileHeight )
		{
			int index = pos + col;
			for( int sx = xBeg; sx < x2; sx += tileWidth )
			{
				int code;
				// 0x01FE marks an empty cell
				if( ( code = ( tileLayout[ index++ ] & 0x00FF ) << 1 ) != 0x01FE )
				{
					final byte set;
					// Each layout byte selects a (set, frame) pair in tileCodes. A negative set
					// marks an animated tile, and its second byte is the animation index.
					if( ( set = tileCodes[ code++ ] ) >= 0 )
					{
						tilesets[ set ].paint( tileCodes[ code ], sx, y );
					}
					else
					{
						final byte anim = tileCodes[ code ];
						animatedTiles[ anim ].paint( animFrameIndex[ anim ], tilesets[ set ], sx, y, 0 );
					}
				}
			}
			pos += mapWidth;
		}
	}
	
	private static void readTileset( final DataInputStream in )
	{
		// The stream holds map width and height, tile width and height, the tile count, two
		// ignored bytes, then the animation and sprite counts. Any read error leaves the previous
		// tileset in place.
		try
		{
			final int xEnd = in.readUnsignedShort();
			final int yEnd = in.readUnsignedShort();
			
			final int width = in.readUnsignedByte();
			final int height = in.readUnsignedByte();
			
			final int nTiles = in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			
			final int nAnimTiles = in.readUnsignedByte();
			final int nSprites = in.readUnsignedByte();
			
			final Sprite[] tilesets2 = new Sprite[ nSprites ];
			final Animation[] animatedTiles2 = new Animation[ nAnimTiles ];
			
			int anim = 0;
			// Tile numbers run on across all sprites, static frames first and then that sprite's
			// animations, so one layout byte can address any of them.
			final byte[] codes = new byte[ 2 * nTiles ];
			int tile = 0;
			for( int i = 0; i < nSprites; ++i )
			{
				final int spriteFile = in.readUnsignedShort();
				
				final byte[] images = new byte[ in.readUnsignedByte() ];
				final byte[] transFlags = new byte[ images.length ];
				for( int k = 0; k < images.length; ++k, ++tile )
				{
					images[ k ] = in.readByte();
					transFlags[ k ] = in.readByte();
					codes[ tile * 2 ] = (byte)i;
					codes[ tile * 2 + 1 ] = (byte)k;
				}

				tilesets2[ i ] = loadSprite( spriteFile, images, transFlags, true, false );
				
				final int nAnims = in.readUnsignedByte();
				for( int anim2 = 0; anim2 < nAnims; ++anim2 )
				{
					final int nAnimFrames = in.readUnsignedByte();
					final Animation a = new Animation( nAnimFrames, nAnimFrames, 1 );
					for( int f = 0; f < nAnimFrames; ++f )
					{
						a.addFrame( f, f, in.readByte(), in.readUnsignedShort(), 0, 0 );
					}
					codes[ tile * 2 ] = (byte)-1;
					codes[ tile * 2 + 1 ] = (byte)anim;
					++tile;
					animatedTiles2[ anim++ ] = a;
				}
			}
			
			// The layout is row-major: yEnd rows of xEnd bytes.
			final byte[] tileLayout2 = new byte[ yEnd * xEnd ];
			for( int k = 0; k < tileLayout2.length; ++k )
    		{
				tileLayout2[ k ] = (byte)in.readUnsignedByte();
			}
			
			setTileset( tilesets2, animatedTiles2, codes, tileLayout2, xEnd, yEnd, width, height );
		}
		catch( Exception e ) {}
	}

	private static int randomRange( final int min, final int max )
	{
		// Inclusive at both ends. For example, min 3 and max 5 give 3, 4 or 5. max must be at
		// least min.
		return Math.abs( random.nextInt() % ( max - min + 1 ) ) + min;
	}

	private static  Sprite loadSprite( final int   imgId,
									  final byte  frameArray_in[],
									  final byte  transArray_in[],
									  final boolean flipY,
									  final boolean flipX  )  throws IOException
	{
		final DataInputStream in = Engine.openEntry(  imgId );
		final String imgName = in.readUTF() + ".png";
		final int[] frameCoords = new int[ in.readUnsignedByte() ];

		for( int j = 0; j < frameCoords.length; ++j )
		{
			frameCoords[ j ] = in.readInt();
		}

		byte[] frameArray = frameArray_in;
		byte[] transArray = transArray_in;

		// Without a frame list, every frame is used in file order with transform 0. A caller that
		// passes a frame list must pass a transform list of the same length.
		if( frameArray == null )
	    	{
			frameArray = new byte[ frameCoords.length ];
			for( int k = frameArray.length; --k >= 0; frameArray[ k ] = (byte)k );
		}
		
		if( transArray == null )
		{
			transArray = new byte[ frameCoords.length ];
		}
	
		// append mirrored copies of the frames if needed:
		if( flipX )
		{
			final int amount = frameArray.length;
			final byte[] frameArray2 = new byte[ amount << 1 ];
			final byte[] transArray2 = new byte[ amount << 1 ];
			
			for( int i = amount - 1; i >= 0; --i )
			{
				frameArray2[ i ] = frameArray[ i ];
				frameArray2[ i + amount ] = frameArray[ i ];
				transArray2[ i ] = transArray[ i ];
				// The appended copies use the same frames with the transform code shifted by 4
				// modulo 8, for example 0 to 4 and 5 to 1.
				transArray2[ i + amount ] = (byte)( ( transArray[ i ] + 0x04 ) % 0x08 );
			}

			frameArray = frameArray2;
			transArray = transArray2; 
		}

		return Sprite.create( imgName, frameCoords, frameArray, transArray );
	}

	private static void drawSpriteAligned( final Sprite sprite, final int frameIndex, int x, int y, int anchor )
	{
		if( ( anchor & ( Graphics.HCENTER | Graphics.RIGHT ) )!= 0 )
		{
			final int w = sprite.getFrameWidth( frameIndex );
			x -= ( anchor & Graphics.RIGHT ) != 0 ? w : w >>> 1;
		}
		
		if( ( anchor & ( Graphics.BOTTOM | Graphics.VCENTER ) ) != 0 )
		{
			final int h = sprite.getFrameHeight( frameIndex );
			y -= ( anchor & Graphics.BOTTOM ) != 0 ? h : h >>> 1;
		}
		
		sprite.paint( frameIndex, x, y );
	}

	// smoothstep easing in 16.16 fixed point
	private static long fixedRatio( final long numerator, final long maxValue )
	{
		final int offset = 16;
		
		// Maps numerator 0..maxValue onto 0..65536 along a smoothstep curve. At numerator 0, x is
		// 65536 and the result is 0; at maxValue, x is 0 and the result is 65536; at half of
		// maxValue, x is 32768, x2 is 16384 and the result is 32768. maxValue must not be zero.
		final long x = ( ( maxValue - numerator ) << offset ) / maxValue;
		final long x2 = ( x * x ) >> offset;
		return 65536L - ( 3L * x2 - 2L * ( ( x2 * x ) >> offset ) );
	}
	
	// deferred offset and move commands, applied by flushPending()
	private static int pendingFlags;
	private static int pendingX;
	private static int pendingY;
	private static int pendingOffset;
 
	private static void resetDrawState() { pendingFlags = 0; pendingX = -1; pendingY = 0; pendingOffset = 0; }
	 
	private static void queueRegion( int x, int y ) 		{ pendingFlags |= 2; pendingX = x; pendingY = y; } 

	private static void queueOffset( int o ) { pendingOffset = o; pendingFlags |= 1; }
    
	private static void flushPending()
	{
		// The offset is applied before the move, and both requests are cleared afterwards.
		if( ( pendingFlags & 1 ) != 0 ) Engine.setOffset( pendingOffset );
		if( ( pendingFlags & 2 ) != 0 ) Engine.moveTo( pendingX, pendingY );
		pendingFlags = 0;
	}

	public static Random random = new Random();

	private static String[] strings;
        
    private static void loadStrings( final String confName_in )  throws IOException
    {
			final DataInputStream in =  Engine.openResource( confName_in );
	
			in.readInt(); 
            // The string count is the table size divided by 4. For example, 640 bytes give 160
            // strings.
            final int tableSize = in.readInt();
            in.skipBytes( tableSize );
            in.readInt();
    
			strings = new String[ tableSize / 4 ];

			for( int k = 0; k < strings.length; ++k )
            {
                strings[ k ] = in.readUTF();
            }

			in.close(); 
  		}
   
	private static void clearStrings() throws IOException {
 	strings = null;
	}

	private static String getString(  int index )
	{
		return strings[ index ];
	}
}
