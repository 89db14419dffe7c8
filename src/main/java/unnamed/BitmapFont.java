/*
 * Renders text from a bitmap font file and otherwise hands every call to DotFontRenderer. load
 * parses the file header and glyph bytes into static fields, and sets customFontLoaded only when
 * the whole glyph block was read and the signature is valid; the drawing and measuring methods
 * check that flag first. Text becomes bytes through DotFontRenderer.toBytes, then createGlyphImage
 * paints each glyph's bits into one ARGB buffer per string, which drawBytes draws at the given
 * corner. Pixel colors come from rowColors, which setColor fills only while a custom font is
 * loaded, so it must be called after load.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体，使用字库文件定义的像素数据进行渲染。
 * 字库按GBK或GB2312编码排列，由字库头信息决定。
 * 未加载字库时使用 {@link DotFontRenderer}。
 */
public final class BitmapFont {
	protected BitmapFont(){}

    /** 是否加载了自定义字库文件 */
    private static boolean customFontLoaded = false;

    /** 是否已加载自定义字库 */
    public static boolean isCustomFontLoaded() {
        return customFontLoaded;
    }

    /**
     * Glyph bitmaps: half-width glyphs indexed by byte value from offset 0, double-byte glyphs
     * from fontStart. Each byte packs 8 pixels with the leftmost in the high bit, matching
     * bitMasks[0] = 0x80 down to bitMasks[7] = 0x01.
     */
    private static byte[] fontData; 

    /**
     * Reused by every load, which overwrites its fields in place.
     */
    private static FontHeader header = new FontHeader();

    /** 每个全角字符的像素宽度 */
    private static int charWidth = 16;

    /** 每个半角字符的像素宽度 */
    private static int charShortWidth = 8;

    /** 字符的像素高度 */
    private static int charHeight = 16;

    /** fontData 中开始定义汉字(大于127)的偏移位置 */
    private static int fontStart = 4096;

    /** 每个半角字符使用的字节数 */
    private static int halfGlyphBytes = 16;
    
    /** 每个全角字符使用的字节数 */
    private static int fullGlyphBytes = 32;

    /**
     * Selects the GBK index formula instead of the GB2312 one; true when the header charset byte
     * is 1.
     */
    private static boolean useGBK = false;

    /** 每行像素的颜色 */
    private static int[] rowColors = new int[24];
    private final static int[] bitMasks = {0x080, 0x040, 0x020, 0x010, 0x008, 0x004, 0x002, 0x001};

    /**
     * 从字库文件加载字图
     * @param fontFilePath 字库文件路径
     */
    public static void load(String fontFilePath) {
        // Cleared first so that any early return below leaves rendering on the DotFontRenderer
        // fallback.
        customFontLoaded = false;
        fontData = null;

        // An empty path or "/" only disables the custom font.
        if (fontFilePath.equals("") || fontFilePath.equals("/")) {
            return;
        } else {
            FileAccessor fileHandle = new FileAccessor(fontFilePath, (byte) 0);
        	if(!fileHandle.exists() || fileHandle.isDirectory()){
	            customFontLoaded = false;
	            fileHandle.close();
	            return;
        	}
        	header.signature = fileHandle.readBytes(13);
        	fileHandle.readBytes(1);

        	// 字体名称只读取，不保存
        	byte  fontNameLen = fileHandle.readBytes(1)[0];
        	byte[] fontName = fileHandle.readBytes(fontNameLen & 0xFF);
        	try {
	        	new String(fontName, "UTF-8");
        	}catch( Exception e){}

        	byte copyrightLen = fileHandle.readBytes(1)[0]; 
        	byte[] copyright = fileHandle.readBytes(copyrightLen & 0xFF);
        	try {
	        	new String( copyright, "UTF-8" );
        	} catch ( Exception e) { }
            
        	// The width and height bytes are read as unsigned pixel counts, 0–255.
        	header.halfWidth = fileHandle.readBytes(1)[0]& 0xFF ;
        	header.fullWidth = fileHandle.readBytes(1)[0]& 0xFF ;
        	header.height = fileHandle.readBytes(1)[0]& 0xFF ;
        	
        	// bitmapSize + extraBitmapSize is used below as the total byte count of the glyph data
        	// that follows the header.
        	header.bitmapSize  = StringUtils.bytesToInt( fileHandle.readBytes( 4 ) );
        	header.extraBitmapSize = StringUtils.bytesToInt( fileHandle.readBytes( 4 ) );
        	header.charset = fileHandle.readBytes(1)[0]& 0xFF ;
        	
            try{
			    fontData = fileHandle.readBytes( header.bitmapSize + header.extraBitmapSize );
            }catch(Throwable t){
            	fileHandle.close();
            	return;
            }

            fileHandle.close();

            // A short read returns with customFontLoaded still false and the previous metrics left
            // in place.
            if(fontData.length != ( header.bitmapSize + header.extraBitmapSize) ){
            	return ;
            }

        	charWidth = header.fullWidth;
        	charShortWidth = header.halfWidth;
            charHeight = header.height;
            halfGlyphBytes = header.getHalfGlyphBytes();
            fullGlyphBytes = header.getFullGlyphBytes();
            // Half-width glyphs take the first 255 slots, indexed by byte value; with 16-byte half
            // glyphs the double-byte glyphs start at 16 × 255 = 4080.
            fontStart = halfGlyphBytes * 255;
            useGBK = header.charset == 1; 
            
            // The signature decides last, after every metric has already been taken over from the
            // header.
            customFontLoaded = header.hasValidSignature();
        }
    }

    
    /**
     * Width follows the byte stream. A byte below 0x80 adds charShortWidth; any other byte adds
     * charWidth and also consumes the next byte. With the default 8/16 widths, one ASCII letter
     * plus one double-byte character gives 8 + 16 = 24.
     */
    public static int measureWidth(String s){

        if (customFontLoaded == false) {
            return  DotFontRenderer.stringWidth(s);
        } 

        int width = 0;

        byte[] encoded = toBytes(s);
        if(encoded == null || encoded.length == 0){
        	return 0;
        }
        
        for(int i = 0 ;  i < encoded.length ; i ++ ){
        	if((encoded[ i ] & 0xFF) < 0x80 ){
        		width += charShortWidth;
        	} else {
        		width += charWidth;
        		i ++ ;
        	}
        }

        return width;
    } 

    /**
     * 使用自定义字库显示文本
     * @param g
     * @param s
     * @param x
     * @param y
     */
    public static void drawText(Graphics g, String s, int x, int y) {

        if (customFontLoaded == false) { 
            DotFontRenderer.drawString(g, s, x, y);
            return;
        } 

        byte[] encoded = toBytes(s);
        if(encoded == null || encoded.length == 0){
        	return;
        }
        
        drawBytes(g, encoded, x, y);
    }

    /**将文本转换为字节编码*/
    public final static byte[] toBytes(String s) {
    	return DotFontRenderer.toBytes(s);
    }

    /**
     * 以字库内定义的字图绘制字节编码的文本。
     */
    public final static void drawBytes(Graphics g, byte[] encoded, int x, int y) {

        if (customFontLoaded == false) {
            DotFontRenderer.drawBytes(g, encoded, x, y);
            return;
        }
		
		// The whole string is painted into one image so it needs a single drawImage call; a null
		// image (empty input or failed image creation) draws nothing.
		Image img = createGlyphImage( encoded, x, y);
		if( img == null ){
			return ;
		}
		g.drawImage(img , x , y , Graphics.TOP | Graphics.LEFT );
    }

    private static Image createGlyphImage(byte[] encoded, int x, int y){
    	if (customFontLoaded == false) { 
    		return DotFontRenderer.toImage(encoded, x, y);
    	}
    	
        if(encoded == null || encoded.length == 0){
        	return null;
        }

        // Each input byte reserves charShortWidth columns, so a double-byte glyph gets two half
        // cells. A full-width glyph fits only while charWidth is at most twice charShortWidth (16
        // ≤ 2 × 8 by default).
        int iWidth = charShortWidth * encoded.length ;
		int iHeight = charHeight;
		
		// A new int array is all zero, which is fully transparent, so skipped characters stay
		// blank.
		int[] argb = new int[ iWidth * iHeight ] ;
		int pos = 0 ;
		
		int i = 0 ;
        // The loop stops one byte short so that a lead byte always has its trail byte; one
        // leftover byte is handled after the loop.
        for( ; i < encoded.length -1 ;	 ){
    	    byte type = encoded[ i ] ; 
    	    if( (type & 0xFF) <= 0x7F ) { // 半角字符
    	    	drawGlyph( encoded[ i ] , argb , pos , iWidth );
    	    	pos += charShortWidth ;
    	    	i ++ ;
    	    } else {			// 汉字
    	    	int advance = 2;
    	    	if( useGBK ){
    	    		byte lead = encoded[ i    ];
    	    		byte trail = encoded[ i+1  ];

    	    		// GBK has 190 trail codes per lead byte from 0x81: 0x40–0x7E, then 0x80–0xFE
    	    		// shifted down by one to close the 0x7F gap. Lead 0x81 with trail 0x80 gives
    	    		// index 0x80 − 0x41 = 63, so the offset is 63 × 32 = 2016 with 32-byte glyphs.
    	    		int offset =   ( 190 *  ( ( lead & 0xFF ) - 0x81 ) 
    	    						 + (   ( trail & 0xFF ) < 0x80 
    	    								 ? ( ( trail & 0xFF ) - 0x40 )
    	    								 : ( ( trail & 0xFF ) - 0x41 ) ) )
    	    						    * fullGlyphBytes  ;
    	    		int start = fontStart + offset ;
    	    		if( start < 0 || start > fontData.length - fullGlyphBytes ){
        	    		// Glyph not wholly inside fontData (a lead byte below 0x81 gives a negative
        	    		// start): consume only the lead byte and leave a half-width blank, so the
        	    		// next byte is read as a new character.
        	    		advance = 1;
        	    	}else {
        	    		// row starts at this glyph's column in the first pixel row and moves down
        	    		// by iWidth for each glyph row.
        	    		int row = pos;
        	    		// 宽度超过16像素时每行占3字节
        	    		if( charWidth > 16){	
        	    			// Three bytes per row: pixels 0–7, pixels 8–15, then the remaining
        	    			// charWidth − 16.
        	    			for(int ii = 0 ; ii < charHeight  ; ii ++ ){

        	    				byte b = fontData[ start ++ ];

        	    				for( int jj = 0 ; jj < 8 ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row +  0 + jj ]  =  0xFF000000 | rowColors[ ii ] ;
        	    					}else {
        	    						argb[ row +  0 + jj ] = 0  ;
        	    					}
        	    				}

        	    				b = fontData[ start ++ ];
        	    				for( int jj = 0 ; jj < 8 ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + 8 + jj ] = 0xFF000000 | rowColors[ ii ] ;
        	    					}else{
        	    						argb[ row + 8 + jj ] = 0        ;
        	    					}
        	    				}
        	    				
        	    				b = fontData[ start ++ ];
        	    				for( int jj = 0 ; jj < ( charWidth - 16) ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + 16 + jj ] = 0xFF000000 | rowColors[ ii ] ;
        	    					}else{
        	    						argb[ row + 16 + jj ] = 0        ;
        	    					}
        	    				}
        	    				row += iWidth;
        	    			}
        	    		} else {
        	    			// Two bytes per row: pixels 0–7, then the remaining charWidth − 8.
        	    			for(int ii = 0 ; ii < charHeight  ; ii ++ ){

        	    				byte b = fontData[ start ++ ];

        	    				for( int jj = 0 ; jj < 8 ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + jj ]  = 0xFF000000 | rowColors[ ii ] ;
        	    					}else {
        	    						argb[ row + jj ] = 0        ;
        	    					}
        	    				}
        	    				
        	    				b = fontData[ start ++ ];
        	    				for( int jj = 0 ; jj < (charWidth - 8) ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + 8 + jj ] = 0xFF000000 | rowColors[ ii ] ;
        	    					}else{
        	    						argb[ row + 8 + jj ] = 0        ;
        	    					} 
        	    				}
        	    				
        	    				row += iWidth;
        	    			}
        	    		} 
        	    	}
    	    	} else { // GB2312
    	    		byte lead = encoded[ i    ];
    	    		byte trail = encoded[ i+1  ];
            	    // GB2312 has 94 codes per row, starting at 0xA1 for both bytes. Lead 0xB0 with
            	    // trail 0xA1 gives (94 × 15 + 0) × 32 = 45120 with 32-byte glyphs.
            	    int offset =  (  94 * ( (lead&0xFF) - 0xA1 ) 
            			  		    + ( (trail&0xFF) - 0xA1 ) ) 
            			  		    * fullGlyphBytes  ;

    	    		int start = fontStart + offset ;
        	    	// This is the same half-width fallback as the GBK branch, used when the glyph
        	    	// would run past fontData.
        	    	if( start > fontData.length - fullGlyphBytes -1 ){
        	    		advance = 1;
        	    	}else if( start >= 0 ){
        	    		int row = pos;
        	    		// 宽度超过16像素时每行占3字节
        	    		if( charWidth > 16){	
        	    			for(int ii = 0 ; ii < charHeight  ; ii ++ ){

        	    				byte b = fontData[ start ++ ];

        	    				for( int jj = 0 ; jj < 8 ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row +  0 + jj ]  =  0xFF000000 | rowColors[ ii ] ;
        	    					}else {
        	    						argb[ row +  0 + jj ] = 0  ;
        	    					}
        	    				}

        	    				b = fontData[ start ++ ];
        	    				for( int jj = 0 ; jj < 8 ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + 8 + jj ] = 0xFF000000 | rowColors[ ii ] ;
        	    					}else{
        	    						argb[ row + 8 + jj ] = 0        ;
        	    					}
        	    				}
        	    				
        	    				b = fontData[ start ++ ];
        	    				for( int jj = 0 ; jj < ( charWidth - 16) ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + 16 + jj ] = 0xFF000000 | rowColors[ ii ] ;
        	    					}else{
        	    						argb[ row + 16 + jj ] = 0        ;
        	    					}
        	    				}
        	    				row += iWidth;
        	    			}
        	    		} else {
        	    			for(int ii = 0 ; ii < charHeight  ; ii ++ ){

        	    				byte b = fontData[ start ++ ];

        	    				for( int jj = 0 ; jj < 8 ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + jj ]  = 0xFF000000 | rowColors[ ii ] ;
        	    					}else {
        	    						argb[ row + jj ] = 0        ;
        	    					}
        	    				}
        	    				
        	    				b = fontData[ start ++ ];
        	    				for( int jj = 0 ; jj < (charWidth - 8) ; jj++ ){
        	    					if( ( b & bitMasks[ jj ]) == bitMasks[ jj ] ){
        	    						argb[ row + 8 + jj ] = 0xFF000000 | rowColors[ ii ] ;
        	    					}else{
        	    						argb[ row + 8 + jj ] = 0        ;
        	    					} 
        	    				}
        	    				
        	    				row += iWidth;
        	    			}
        	    		}
        	    	}
    	    	}
    	    	
        	    // The pen moves by the width of the cell actually consumed, which keeps pos in
        	    // step with i.
        	    if( advance == 1 ){
        	    	pos += charShortWidth;
        	    }else {
        	    	pos += charWidth;
        	    }
        	    i += advance;
    	    }
    	    
        }

        // i equals length − 1 only when the last byte was not consumed as a trail byte. drawGlyph
        // then draws it if it is printable ASCII and ignores it otherwise.
        if( i == encoded.length - 1 ){
        	drawGlyph( encoded[ encoded.length - 1 ], argb , pos , iWidth );
        }

        Image img = null;
        try {
        	// The alpha flag keeps zero pixels transparent. Any exception here yields null, which
        	// callers treat as nothing to draw.
        	img = Image.createRGBImage(argb, iWidth, iHeight, true);
        }catch(Exception e){
        	return null;
        }
    	
    	return img;
    }

    /**
     * Paints one half-width glyph into argb at column pos, moving down by stride per row. Only
     * codes 33–126 are drawn, so a space leaves its cell transparent. The glyph's bytes start at
     * code × halfGlyphBytes, e.g. 'A' (65) × 16 = 1040. Glyphs wider than 8 pixels use two bytes
     * per row.
     */
    private final static void drawGlyph(byte code, int[] argb , int pos , int stride) { 
    	int val = code & 0xFF;
		if ((val < 33) || (val > 126)) {
			return;
		}
		int start = val * halfGlyphBytes;

		if (charShortWidth>8 ){
				for (int ii = 0; ii < charHeight; ii++ , pos += stride  ) {
					byte b = fontData[ start++ ];
					for (int jj = 0; jj < 8; jj++) {
						if ((b & bitMasks[jj]) == bitMasks[jj]) {
							argb[ pos + jj ] = 0xFF000000 | rowColors[ ii ];
						} else {
							argb[ pos + jj ] = 0;
						}
					}

					b = fontData[start++];
					for (int jj = 0; jj < (charShortWidth - 8); jj++) {
						if ((b & bitMasks[jj]) == bitMasks[jj]) {
							argb[ pos + 8 + jj ]  = 0xFF000000 | rowColors[ ii ];
						} else {
							argb[ pos + 8 + jj ] = 0;
						}
					}
				}
			}else {
				for (int ii = 0; ii < charHeight; ii++,  pos += stride  ) {
					byte b = fontData[ start++ ];
					for (int jj = 0; jj < charShortWidth; jj++) {
						if ((b & bitMasks[jj]) == bitMasks[jj]) {
							argb[  pos + jj ]  = 0xFF000000 | rowColors[ ii ];
						} else {
							argb[  pos + jj ] = 0;
						}
					}
				}
	}
    } 
	
	/**
	 * Pixel height of one text line: from the loaded font, or from the fallback renderer.
	 */
	public static int getLineHeight(){

        if (customFontLoaded == false) { 
            return  DotFontRenderer.getFontHeight();
        }
		return charHeight;

	}
	
	 /**
	  * Fills every row color with the same value; rowColors keeps one color per row, up to 24
	  * rows.
	  */
	 public synchronized static void setColor(int rgb){
		
		 // Without a custom font only the fallback's color changes, so rowColors keep their old
		 // values for a font loaded later.
		 if (customFontLoaded == false) { 
			 DotFontRenderer.setSolidColor(rgb);
	    	  return; 
	     }
		 
		 for(int i = 0 ; i < rowColors.length ; i++ ){
			 rowColors[i] = rgb ;
		 }
	 }

	/**
	 * Always decodes through DotFontRenderer, whether or not a custom font is loaded.
	 */
	public final static String decodeText(byte[] data) {
		return DotFontRenderer.decodeText(data);
	}
    
	/**
	 * Width of a half-width cell in pixels: from the font, or from the fallback renderer.
	 */
	public final static int getHalfWidth(){
		if (customFontLoaded == false) { 
	       	  return  DotFontRenderer.getCellWidth();
	     }
		return charShortWidth;
	}
}
