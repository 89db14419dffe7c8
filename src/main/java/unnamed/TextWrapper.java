/*
 * Breaks text into display rows no wider than a given pixel width and returns them as TextLine
 * records holding each row's start position, its length and its text. Each public wrapping method
 * (for a byte array, for a String counted two units per char, and for a String counted in UTF-8
 * bytes) first asks DotFontRenderer and BitmapFont whether a font is loaded. If one is, widths use
 * a fixed asciiWidth unit per character; if not, the work goes to a private variant that measures
 * with the lcdui Font. Every variant scans its input once, collects runs of chars from 'A' to 'z'
 * as a word that is kept whole unless it alone is wider than a row, ends a row at LF, and closes a
 * row before any char that would overflow it. fitCharCount serves the Font-measured variants when
 * an over-long word must be cut, and splitByWidth is a separate per-character splitter with no
 * word handling.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Holds no state: every method is static and reads only its arguments, and the private constructor
 * keeps the class from being instantiated.
 */
public final class TextWrapper {
	
	private TextWrapper(){
	}
	
	/**
	 * 返回能在给定宽度内放下的前导字符个数
	 */
	private static int fitCharCount(StringBuffer text , int maxWidth , Font font){
		int len = text.length() ;

		// Each char's width is subtracted from the budget, and the loop stops at the first char
		// that drives it below zero, so a char that ends exactly at maxWidth still counts. With
		// maxWidth 10 and widths 4, 4, 4 the budget runs 6, 2, -2 and the result is 2. A budget
		// that is already negative gives 0, and a text that fits entirely gives its full length.
		int total = maxWidth ;
		int i = 0 ;
		for( ; i < len ; i++ ){
			total = total - font.charWidth( text.charAt( i ) );
			if( total < 0 ){
				break ;
			}
			
		}
		return i ;
	}
	
	/**
	 * 按宽度拆分原始字节数组
	 * 字母连续组成单词，负字节表示占两个字节的表情
	 * 
	 * @param start 此段数据在总文本中的起始位置
	 * @return
	 */
	public final static TextLine[] wrapBytes(int start , byte [] orgData , int width , int asciiWidth , Font font ){
		//如果不是点阵字体，则调用无字库的换行方法
		if(! (  DotFontRenderer.isDotFontLoaded() || BitmapFont.isCustomFontLoaded() ) ){
			// When neither DotFontRenderer nor BitmapFont reports a loaded font, asciiWidth is
			// ignored and the rows are measured with the given Font instead.
			return wrapBytesSimple( start ,orgData , width, font );
		}
		
		// unit is the width of one single-byte character, and a two-byte glyph is drawn two units
		// wide. unit is also the divisor when an over-long word is cut, so it must be non-zero.
		int unit = asciiWidth ;
		int maxWidth = width ;
		byte [] src = orgData ;
		int offset = start ;
		
		Vector v = new Vector() ;
		int index = 0 ;
		// currentWord counts the letter bytes held back since the last non-letter. currentText is
		// the byte length of the open row and currentWidth its width in pixels. Every byte ends up
		// in exactly one row, so each row starts where the previous one ended.
		int currentWord = 0 ;
		int currentWidth = 0 ;
		
		// currentStart begins at start rather than 0, so every TextLine.start is start plus an
		// index into orgData; the loop at the end subtracts offset again to slice the array.
		int currentStart = offset ;
		int currentText = 0 ;
		
		byte b ;
		while( index < src.length ){
			// Java bytes are signed, so any byte of 0x80 or above reads as negative and reaches
			// the two-unit branch further down.
			b = src[ index++ ];
			//字母累积为单词
			if( b >= 'A' && b <= 'z' ){
				// The range 'A'..'z' also includes the six characters between 'Z' and 'a', so
				// those bytes join words too. Letters are only counted here; they are placed when
				// the next non-letter byte arrives or when the input ends.
				currentWord++ ;
				continue ;
			}
			
			//换行
			if( b == '\r' ){
			
				//有英文单词的情况
				if( currentWord > 0 ){
					// wordWidth holds the letters only. The CR and LF bytes that are added to
					// currentWord further down take up length but no width.
					int wordWidth = currentWord * unit ;
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						// The first cut fills what is left of the open row. Example: with unit 6
						// and maxWidth 60, a row already 24 wide holding 4 bytes, and a 15-letter
						// word (90), fitWords is 36 / 6 = 6 and a row of 4 + 6 = 10 bytes is
						// emitted. The 9 letters left (54) fit one row, which ends the loop. Later
						// passes start from an empty row and take maxWidth / unit letters each.
						int fitWords = ( maxWidth - currentWidth ) / unit ;
						int fitTexts = currentText + fitWords ;
						
						v.addElement( new TextLine( currentStart , fitTexts , null ) );
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						
						currentWord -= fitWords ;
						wordWidth = currentWord * unit ;
					}
					//回车换行计入单词
					currentWord++ ;
					if( index < src.length && src[index] == '\n'){
						currentWord++;
						index++;
					}					
					
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						// This branch runs only when the word fits a row by itself but not after
						// the row's content. The row so far is closed as it is, and the word with
						// its break bytes becomes a row of its own.
						v.addElement( new TextLine( currentStart , currentText , null ) );
						currentStart += currentText ;
						
						v.addElement( new TextLine( currentStart , currentWord , null ) );
						currentStart += currentWord ;
						
						
						currentText = 0 ;
						currentWord = 0 ;
						currentWidth = 0 ;
						
					}
					else{
						// The word and the break bytes join the open row, which is closed here.
						// All counters reset, so the next byte opens a new row.
						currentText = ( currentText + currentWord ) ;
						v.addElement( new TextLine( currentStart , currentText , null ) );
						currentStart += currentText ;
						
						currentText = 0 ;
						currentWord = 0 ;
						currentWidth = 0 ;
					}
				}
				else{//无单词的情况
					// A CR with no word before it adds one byte to the row's length and no width,
					// and the row stays open; only a later LF or an overflow closes it.
					currentText++ ;
					
				}
				
			}
			else if( b == '\n' ){
				// Unlike the CR branch, this runs even when no word is held. In that case
				// wordWidth is 0, the cut loop is skipped, and the LF alone is added to the open
				// row, which is then closed.
				int wordWidth = currentWord * unit ;
				//是否单词宽度超过一行的情况
				while( wordWidth > maxWidth ){
					int	fitWords = ( maxWidth - currentWidth ) / unit ;
					int fitTexts = currentText + fitWords ;
					
					v.addElement( new TextLine( currentStart , fitTexts , null ) );
					
					currentStart += fitTexts ;
					currentText = 0 ;
					currentWidth = 0 ;
					
					currentWord -= fitWords ;
					wordWidth = currentWord * unit ;
					
				}
				// The LF byte follows the held word, so it is counted with the word (as CR/LF
				// are above) and ends the row that holds the word, even when that is a row of
				// its own.
				currentWord++ ;
				//单词判断一行是否能容下剩余片段
				if(currentWidth + wordWidth > maxWidth){
					v.addElement( new TextLine( currentStart , currentText , null ) );
					currentStart += currentText ;
					
					v.addElement( new TextLine( currentStart , currentWord , null ) );
					currentStart += currentWord ;
					
					
					currentText = 0 ;
					currentWord = 0 ;
					currentWidth = 0 ;
					
				}
				else{
					currentText = ( currentText + currentWord ) ;
					v.addElement( new TextLine( currentStart , currentText , null ) );
					currentStart += currentText ;
					currentText = 0 ;
					currentWord = 0 ;
					currentWidth = 0 ;
				}
			}
			else{
				
				//有英文单词的情况
				if( currentWord > 0 ){
					// Any other byte first places the held word: it joins the open row if it fits
					// after the row's content; otherwise the row is closed and the word starts the
					// next row.
					int wordWidth = currentWord * unit ;
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						int fitWords = ( maxWidth - currentWidth ) / unit ;
						int fitTexts = currentText + fitWords ;
						
						v.addElement( new TextLine( currentStart , fitTexts , null ) );
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						
						currentWord -= fitWords ;
						wordWidth = currentWord * unit ;
					}
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						// The word opens the new row instead of being closed off as a row of its
						// own, so the byte being handled can still join it.
						v.addElement( new TextLine( currentStart , currentText , null ) );
						currentStart += currentText ;
						currentText = currentWord ;
						currentWidth = wordWidth ;
					}
					else{
						currentText += currentWord ;
						currentWidth += wordWidth ;
					}
					currentWord = 0 ;
				}
				//表情占两个字节，跳过第二个字节
				int chWidth ;
				// A negative byte starts a two-byte glyph. It is drawn two units wide, the index
				// skips its second byte, and the row length grows by 2. Example: with unit 6 and
				// 54 of 60 already used, a two-byte glyph (12) overflows and starts a new row of
				// length 2 and width 12, while a one-byte char (6) still fits at exactly 60.
				if( b < 0 ){
					chWidth = unit << 1 ;
					index++ ;
				}
				else{
					chWidth = unit ;
				}
				if( currentWidth + chWidth > maxWidth ){
					v.addElement( new TextLine( currentStart , currentText , null ) );
					currentStart += currentText ;
					
					currentText = ( b < 0 ) ? 2 : 1 ;
					currentWidth = chWidth ;
				}
				else{
					currentText += (b<0)? 2 : 1;
					currentWidth += chWidth ;
				}
			}
			
		}
		
		//有英文单词的情况
		if( currentWord > 0 ){
			
			// The input ended while a word was still held, so the word is placed by the same rules
			// but without break bytes. currentStart is not advanced after the last rows because
			// nothing follows them.
			int wordWidth = currentWord * unit ;
			while( wordWidth > maxWidth ){
				int	fitWords = ( maxWidth - currentWidth ) / unit ;
				int fitTexts = currentText +fitWords ;
				v.addElement( new TextLine( currentStart , fitTexts , null ) );
				currentStart =currentStart+fitTexts;
				currentText = 0 ;
				currentWidth = 0 ;
				currentWord -= fitWords ;
				wordWidth = currentWord * unit ;
				
			}
			//单词判断一行是否能容下剩余片段
			if( currentWidth + wordWidth > maxWidth ){
				v.addElement( new TextLine( currentStart , currentText , null ) );
				currentStart += currentText ;
				
				v.addElement( new TextLine( currentStart , currentWord , null ) );
			}
			else{
				currentText = ( currentText + currentWord ) ;
				v.addElement( new TextLine( currentStart , currentText , null ) );
			}
		}
		//无单词的情况
		else{
			// With no held word, the open row is emitted even when it is empty. The result
			// therefore always has at least one row: an empty orgData gives a single row of length
			// 0 at start.
			v.addElement( new TextLine( currentStart , currentText , null ) );
		}
		
		TextLine [] lines = new TextLine[v.size()] ;
		
		
		for(int i=0; i <lines.length ; i++ ){
			lines[i] = ( TextLine )v.elementAt(i) ;
			byte [] realWord = new byte[lines[i].length] ;
			// start - offset turns each absolute row position back into an index into orgData.
			// decodeText then turns that byte slice into the string that is drawn.
			System.arraycopy(src, lines[i].start - offset  , realWord , 0 , lines[i].length);
			
			lines[i].text=DotFontRenderer.decodeText(realWord);
		}
		return lines ;
	}
	
	/**
	 * 按字体实际宽度拆分原始字节数组
	 * @param start
	 * @param orgData
	 * @param width
	 * @param font
	 * @return
	 */
	private static TextLine[] wrapBytesSimple(int start, byte[] orgData,
			int width, Font font) {
		Vector v = new Vector();
		
		int maxWidth = width;
		//汉字的默认宽度
		int charWidth=font.charWidth('\u5f20');
		// The chars are decoded first, but lengths are kept in orgData bytes: letters, CR, LF and
		// chars up to 0x7f count 1, and chars above 0x7f count 2. These lengths match the bytes
		// only when decodeText makes each char above 0x7f from exactly two bytes and every other
		// char from one. charWidth above is measured once and used for every wide char.
		char[] src=DotFontRenderer.decodeText(orgData).toCharArray();
		
		int index = 0;
		int currentWidth = 0;
		// totalblock holds the text of the open row and currentWord the held letters. Both buffers
		// are reused from row to row by deleting their contents instead of being replaced.
		StringBuffer totalblock = new StringBuffer();
		StringBuffer currentWord = new StringBuffer();
		int currentStart=start;
		int currentText = 0;
		char b;
		while( index < src.length ){
			b = src[ index++ ];
			//字母累积为单词
			if( b >= 'A' && b <= 'z' ){
				currentWord.append(b);
				continue ;
			}

			//换行
			if( b == '\r' ){
			
				//有英文单词的情况
				if( currentWord.length() > 0 ){
					//加入回车换行
					currentWord.append(b);
					// Here CR and a following LF are appended before the word is measured, so
					// their Font width counts toward the row. In wrapBytes the break bytes add no
					// width.
					if(index < src.length && src[index]=='\n'){
						currentWord.append(src[index]);
						index=index+1;
					}
					int wordWidth = font.stringWidth(currentWord.toString());
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						// fitCharCount takes as many leading letters as fit in the space left on
						// the open row; they move into totalblock and the row is emitted. Example:
						// with 20 px left and letters 7 px wide, 2 letters (14) are taken because
						// a third would reach 21.
						int fitWords = fitCharCount(currentWord,( maxWidth - currentWidth ), font);

						for(int i=0;i<fitWords;i++)
							totalblock.append(currentWord.charAt(i));
						int fitTexts = currentText + fitWords ;
						v.addElement( new TextLine( currentStart , fitTexts , totalblock.toString()) );
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						totalblock.delete(0, totalblock.length());
						// Deleting the cut letters from the front leaves the rest of the word,
						// which is measured again against a now-empty row.
						currentWord.delete(0, fitWords);
						
						wordWidth = font.stringWidth(currentWord.toString());
					}
					if( currentWidth + wordWidth > maxWidth ){
						v.addElement( new TextLine( currentStart , currentText ,totalblock.toString()) );
						currentStart += currentText ;
						
						int length = currentWord.length();
						v.addElement( new TextLine( currentStart , length ,currentWord.toString()) );
						currentStart += length ;
					}
					else{
						totalblock.append(currentWord.toString());
						int lineLength = currentText + currentWord.length();
						v.addElement( new TextLine( currentStart , lineLength ,totalblock.toString() ) );
						currentStart += lineLength ;
					}
					totalblock.delete(0, totalblock.length());
					currentWord.delete(0, currentWord.length());
					currentWidth = 0 ;
					currentText = 0 ;
				}
				else{//无单词的情况
					// A lone CR adds 1 to the length but no char to totalblock and no width, and
					// it stays inside the open row.
					currentText++ ;
				}
				
			}
			else if( b == '\n' ){
				int wordWidth = font.stringWidth(currentWord.toString());
				//是否单词宽度超过一行的情况
				while( wordWidth > maxWidth ){
					int fitWords = fitCharCount(currentWord,( maxWidth - currentWidth ), font);
					for(int i=0;i<fitWords;i++){
						totalblock.append(currentWord.charAt(i));
					}
					int fitTexts = currentText + fitWords ;	
					v.addElement( new TextLine( currentStart , fitTexts , totalblock.toString()) );
					currentStart += fitTexts ;
					currentText = 0 ;
					currentWidth = 0 ;
					totalblock = new StringBuffer();
					currentWord.delete(0, fitWords);
						
					wordWidth = font.stringWidth(currentWord.toString());
				}
				// The LF follows the held word, so its byte goes with the word's row.
				currentWord.append(b);
				// The LF is appended only after wordWidth was taken, so it adds one byte of length
				// to the row but no width.
				if( currentWidth + wordWidth > maxWidth ){
					
					v.addElement( new TextLine( currentStart , currentText ,totalblock.toString()) );
					currentStart += currentText ;
					
					int length = currentWord.length();
					v.addElement( new TextLine( currentStart , length ,currentWord.toString()) );
					currentStart += length ;
				}
				else{
					totalblock.append(currentWord.toString());
					int lineLength = currentText + currentWord.length();
					v.addElement( new TextLine( currentStart , lineLength ,totalblock.toString() ) );
					currentStart += lineLength ;
				}
				totalblock.delete(0, totalblock.length());
				currentWord.delete(0, currentWord.length());
				currentWidth = 0 ;
				currentText = 0 ;
			}
			else{
				
				//有英文单词的情况
				if( currentWord.length() > 0 ){
					// Any other char first places the held word, measured with stringWidth: it
					// joins the open row, or it closes that row and opens the next one.
					int wordWidth = font.stringWidth(currentWord.toString());
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						int fitWords = fitCharCount(currentWord,( maxWidth - currentWidth ), font);
						for(int i=0;i<fitWords;i++)
							totalblock.append(currentWord.charAt(i));
						
						int fitTexts = currentText + fitWords ;
						v.addElement( new TextLine( currentStart , fitTexts ,totalblock.toString()) );
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						totalblock.delete(0, totalblock.length());
						currentWord.delete(0, fitWords);
						wordWidth = font.stringWidth(currentWord.toString());
					}
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						v.addElement( new TextLine( currentStart , currentText , totalblock.toString()) );
						currentStart += currentText ;

						currentText =currentWord.length();
						// The word opens the new row, so totalblock is replaced by a buffer
						// holding only the word's letters.
						totalblock=new StringBuffer(currentWord.toString());
						currentWidth = wordWidth ;
					}
					else{
						totalblock.append(currentWord.toString());
						currentWidth += wordWidth ;
						currentText +=currentWord.length();
					}
					currentWord.delete(0, currentWord.length());
				}
				
				// Chars below 0x7f are measured one by one, while 0x7f and above take the fixed
				// wide width. The length step below tests > 0x7f, so 0x7f itself gets the wide
				// width but counts as only 1 byte.
				int chWidth = ( b < 0x7f ) ? font.charWidth(b) : charWidth;
				if( currentWidth + chWidth > maxWidth ){
					v.addElement( new TextLine( currentStart , currentText , totalblock.toString() ) );
					currentStart += currentText ;
					totalblock.delete(0, totalblock.length());
					totalblock.append(b);
					
					currentText = ( b > 0x7f ) ? 2 : 1 ;
					currentWidth = chWidth ;
				}
				else{
					totalblock.append(b);
					currentText += ( b > 0x7f ) ? 2 : 1 ;
					currentWidth += chWidth ;
				}
			}
			
		}
		
		//有英文单词的情况
		if( currentWord.length() > 0 ){
			
			// A word still held at the end of input is cut and placed by the same rules as inside
			// the loop, without any break chars.
			int wordWidth = font.stringWidth(currentWord.toString());
			while( wordWidth > maxWidth ){
				int fitWords = fitCharCount(currentWord,( maxWidth - currentWidth ), font);
				for(int i=0;i<fitWords;i++)
					totalblock.append(currentWord.charAt(i));
				int fitTexts = currentText + fitWords;
				v.addElement( new TextLine( currentStart , fitTexts ,totalblock.toString()) );
				currentStart += fitTexts ;
				currentText = 0 ;
				currentWidth = 0 ;
				totalblock=new StringBuffer();
				currentWord.delete(0, fitWords);
				wordWidth = font.stringWidth(currentWord.toString());
			}
			//单词判断一行是否能容下剩余片段
			if( currentWidth + wordWidth > maxWidth ){
				v.addElement( new TextLine( currentStart , currentText ,totalblock.toString()) );
				currentStart += currentText ;
				
				v.addElement( new TextLine( currentStart , currentWord.length() ,currentWord.toString()) );
			}
			else{
				totalblock.append(currentWord.toString());
				v.addElement( new TextLine( currentStart , currentText + currentWord.length() ,totalblock.toString() ) );
			}
		}
		//无单词的情况
		else if( totalblock.length() > 0 ){
			// Unlike wrapBytes, an open row whose text is empty is dropped here. An empty input,
			// or one whose last row holds only a lone CR, adds no final row, so the result can be
			// an empty array.
			v.addElement( new TextLine( currentStart , currentText ,totalblock.toString() ) );
		}
		
		TextLine [] lines = new TextLine[v.size()] ;
		for( int i=0 ; i < lines.length ; i++ ){
			lines[i] = ( TextLine )v.elementAt(i) ;
			byte [] realWord = new byte[lines[i].length] ;
			// The text built in totalblock is discarded: each row's text is decoded again from its
			// own byte slice of orgData, located by the row start minus the start argument.
			System.arraycopy(orgData, lines[i].start - start , realWord , 0 , lines[i].length);
			
			lines[i].text=DotFontRenderer.decodeText(realWord);
			
		}
		return lines ;
	}

	/**
	 * Positions step by 2 for every char, letters, CR and LF included, so start and length count
	 * two units per char. Each row's text is the chars collected for it, with no decoding step
	 * afterward.
	 */
	public final static TextLine [] wrapText(int start , String strData , int width , int asciiWidth , Font font){
		//如果不是点阵字体，则调用无字库的换行方法
		if(! (  DotFontRenderer.isDotFontLoaded() || BitmapFont.isCustomFontLoaded() ) ){
			return wrapTextSimple( start , strData , width, font );
		}
		
		// unit is the width of one char up to 0x7f and the divisor for cutting over-long words, so
		// it must be non-zero.
		int unit = asciiWidth ;
		
		int maxWidth = width ;
		int offset = start ;
		
		Vector v = new Vector() ;
		char [] src = strData.toCharArray();
		int index = 0 ;
		StringBuffer block = new StringBuffer() ;
		StringBuffer word = new StringBuffer() ;
		int currentWidth = 0 ;
		
		int currentStart = offset ;
		int currentText = 0 ;

		
		char b ;
		while( index != src.length ){
			
			b = src[ index++ ];
			//字母累积为单词
			if( b >= 'A' && b <= 'z' ){
				word.append( b );
				continue ;
			}
			
			//换行
			if( b == '\r' ){
			
				//有英文单词的情况
				if( word.length() > 0 ){
					// The word is measured before the CR is appended, so the break chars add 2
					// each to the length but nothing to the width.
					int wordWidth = word.length() * unit ;
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						int fitWords = ( maxWidth - currentWidth ) / unit ;
						for( int i=0 ; i<fitWords ; i++ ){
							block.append( word.charAt(i) );
						}
						// Letters count 2 each in the length. Cutting 6 letters onto a row that
						// already holds 3 chars (length 6) emits a row of length 6 + 12 = 18.
						int fitTexts = currentText + ( fitWords << 1);
						v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
						
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						block = new StringBuffer();
						word.delete(0, fitWords );
						
						wordWidth = word.length() * unit ;
					}
					//加入回车换行
					word.append(b);
					// The LF right after a CR is appended to the word and skipped, so it does not
					// start a second row break.
					if( index < src.length && src[index] == '\n'){
						word.append(src[index]);
						index++;
					}					
					
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						v.addElement( new TextLine( currentStart , currentText  , block.toString() ) );
						currentStart += currentText ;
						
						// The word row's length includes the CR and LF appended to it, at 2 per
						// char, and its text contains them.
						currentText = word.length() << 1 ;
						v.addElement( new TextLine( currentStart , currentText , word.toString() ) );
						currentStart += currentText ;
						
						
						block = new StringBuffer();
						word = new StringBuffer();
						currentText = 0 ;
						currentWidth = 0 ;
						
					}
					else{
						block.append( word.toString() );
						currentText = currentText + (word.length() << 1 );
						v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
						currentStart += currentText ;
						
						block = new StringBuffer();
						word = new StringBuffer();
						currentText = 0 ;
						currentWidth = 0 ;
					}
				}
				else{//无单词的情况
					// A lone CR adds 2 to the length, no text and no width, and the row stays
					// open.
					currentText += 2 ;
					
				}
				
			}
			else if( b == '\n' ){
				
				// The LF's 2 units follow the held word, so they are added to the word's row below.
				int wordWidth = word.length() * unit ;
				//是否单词宽度超过一行的情况
				while( wordWidth > maxWidth ){
					int fitWords = ( maxWidth - currentWidth ) / unit ;
					for( int i=0 ; i<fitWords ; i++ ){
						block.append( word.charAt(i) );
					}
					int fitTexts = currentText + ( fitWords << 1); 
					v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
					currentStart += fitTexts ;
					currentText = 0 ;
					currentWidth = 0 ;
					block = new StringBuffer();
					word.delete(0, fitWords );
					wordWidth = word.length() * unit ;
				}
				//单词判断一行是否能容下剩余片段
				if( currentWidth + wordWidth > maxWidth ){
					v.addElement( new TextLine( currentStart , currentText  , block.toString() ) );
					currentStart += currentText ;
					// The LF adds 2 to the length, but unlike CR it is not appended to the row's
					// text.
					currentText =  ( word.length() << 1 ) + 2 ;
					v.addElement( new TextLine( currentStart , currentText ,word.toString() ) );
					currentStart += currentText ;
					block = new StringBuffer();
					word = new StringBuffer();
					currentText = 0 ;
					currentWidth = 0 ;
					
				}
				else{
					block.append(word.toString());
					currentText = currentText + ( word.length() << 1 ) + 2 ;
					v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
					currentStart += currentText ;
					
					block = new StringBuffer();
					word = new StringBuffer();
					currentText = 0 ;
					currentWidth = 0 ;
				}
				
			}
			else{
				
				//有英文单词的情况
				if( word.length() > 0 ){
					int wordWidth = word.length() * unit ;
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						int fitWords = ( maxWidth - currentWidth ) / unit ;
						for( int i=0 ; i<fitWords ; i++ ){
							block.append( word.charAt(i) );
						}
						int fitTexts = currentText + ( fitWords << 1);
						v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						block = new StringBuffer();
						word.delete(0, fitWords);
						
						wordWidth = word.length() * unit ;
					}
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
						currentStart += currentText ;
						// The word opens the new row; block restarts as a buffer holding only the
						// word, and the row's width and length are carried forward.
						currentText = word.length() << 1 ;
						block = new StringBuffer(word.toString());
						currentWidth = wordWidth ;
					}
					else{
						block.append(word.toString());
						currentWidth += wordWidth ;
						currentText += ( word.length() << 1 );
					}
					word = new StringBuffer();

				}
				// Only chars above 0x7f are drawn two units wide; 0x7f and below take one unit.
				// The length grows by 2 in either case.
				int chWidth = ( b > 0x7f ) ? ( unit << 1 ) : unit ;
				//是否字符（中文当两个单位）的宽度超过一行的情况
				if( currentWidth + chWidth > maxWidth ){
					v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
					currentStart += currentText ;
					
					block = new StringBuffer();
					block.append(b);
					currentText = 2 ;
					currentWidth = chWidth ;
				}
				else{
					block.append(b);
					currentText += 2 ;
					currentWidth += chWidth ;
				}
			}
		}
		
		//有英文单词的情况
		if( word.length() > 0 ){
			
			// A word still held at the end is cut and placed as inside the loop, adding 2 per
			// letter and no break chars.
			int wordWidth = word.length() * unit ;
			while( wordWidth > maxWidth ){
				int fitWords = ( maxWidth - currentWidth ) / unit ;
				for( int i=0 ; i<fitWords ; i++ ){
					block.append( word.charAt(i) );
				}
				int fitTexts = currentText + ( fitWords << 1);
				v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
				currentStart += fitTexts ;
				currentText = 0 ;
				currentWidth = 0 ;
				block = new StringBuffer();
				word.delete(0, fitWords);
				wordWidth = word.length() * unit ;
			}
			//单词判断一行是否能容下剩余片段
			if( currentWidth + wordWidth > maxWidth ){
				v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
				currentStart += currentText ;
				currentText =  word.length() << 1 ;
				v.addElement( new TextLine( currentStart , currentText ,word.toString() ) );
			}
			else{
				block.append(word.toString());
				currentText += ( word.length() << 1 );
				v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
			}
		}
		//无单词的情况
		else{
			// The open row is emitted even when empty, so the result always has at least one row;
			// an empty strData gives one row of length 0 with empty text at start.
			v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
		}
		
		TextLine [] lines = new TextLine[v.size()] ;
		for(int i=0; i <lines.length ; i++ ){
			lines[i] = ( TextLine )v.elementAt(i) ;
		}
		return lines ;
		
	}
	
	/**
	 * 按字体实际宽度拆分文本
	 * @param start
	 * @param strData
	 * @param width
	 * @param font
	 * @return
	 */
	private static TextLine[] wrapTextSimple(int start, String strData,
			int width, Font font) {
		Vector v = new Vector();
		// This uses the same row rules and two-per-char lengths as wrapText, but widths come from
		// the Font: stringWidth for words, fitCharCount for cutting them, and charWidth for single
		// chars.
		char[] src = strData.toCharArray();
		
		int index = 0;
		int currentWidth = 0;
		StringBuffer block = new StringBuffer();
		StringBuffer word = new StringBuffer();
		
		int maxWidth = width;

		int currentStart = start;
		int currentText = 0;
		char b;
		
		//汉字的默认宽度
		int charWidth=font.charWidth('\u5f20');
		
		while (index < src.length) {
			b = src[index++];
			//字母累积为单词
			if (b >= 'A' && b <= 'z') {
				word.append(b);
				continue;
			}

			//换行
			if (b == '\r') {

				//有英文单词的情况
				if (word.length() > 0) {
					// The word is measured before CR and LF are appended, so the break chars add
					// length but no width.
					int wordWidth = font.stringWidth(word.toString());
					//是否单词宽度超过一行的情况
					while (wordWidth > maxWidth) {
						// The letters taken by fitCharCount count 2 each: 3 letters cut onto a row
						// of length 4 give a row of length 10.
						int fitWords = fitCharCount(word, (maxWidth- currentWidth), font); 
						for (int i = 0; i < fitWords; i++) {
							block.append(word.charAt(i));
						}
						int fitTexts = currentText + (fitWords << 1);
						v.addElement(new TextLine(currentStart, fitTexts,block.toString()));

						currentStart += fitTexts;
						currentText = 0;
						currentWidth = 0;
						block.delete(0, block.length());
						word.delete(0, fitWords);

						wordWidth = font.stringWidth(word.toString());
					}
					//加入回车换行
					word.append(b);
					if (index < src.length && src[index] == '\n') {
						word.append(src[index]);
						index++;
					}

					//单词判断一行是否能容下剩余片段
					if (currentWidth + wordWidth > maxWidth) {
						v.addElement(new TextLine(currentStart, currentText,block.toString()));
						currentStart += currentText;

						currentText = word.length() << 1;
						v.addElement(new TextLine(currentStart, currentText,word.toString()));
						currentStart += currentText;

						block.delete(0, block.length());
						word.delete(0, word.length());
						currentText = 0;
						currentWidth = 0;

					} else {
						block.append(word.toString());
						
						currentText = currentText + (word.length() << 1);
						v.addElement(new TextLine(currentStart, currentText,
								block.toString()));
						currentStart += currentText;

						block.delete(0, block.length());
						word.delete(0, word.length());
						currentText = 0;
						currentWidth = 0;
					}
				} else {//无单词的情况
					// A lone CR adds 2 to the length with no text and no width, and it does not
					// close the row.
					currentText += 2;
				}

			}
			else if (b == '\n') {

				// The LF's 2 units follow the held word, so they are added to the word's row below.
				int wordWidth = font.stringWidth(word.toString());
				//是否单词宽度超过一行的情况

				while (wordWidth > maxWidth) {
					int fitWords = fitCharCount(word, (maxWidth- currentWidth), font);
					for (int i = 0; i < fitWords; i++) {
						block.append(word.charAt(i));
					}
					int fitTexts = currentText + (fitWords << 1);
					v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
					currentStart += fitTexts;
					currentText = 0;
					currentWidth = 0;
					block.delete(0, block.length());
					
					word.delete(0, fitWords);
					wordWidth = font.stringWidth(word.toString());
				}
				//单词判断一行是否能容下剩余片段
				if (currentWidth + wordWidth > maxWidth) {
					v.addElement(new TextLine(currentStart, currentText,block.toString()));
					currentStart += currentText;

					// The LF is counted as 2 extra units of length but is not appended to the
					// word's text.
					currentText = (word.length() << 1) + 2;
					v.addElement(new TextLine(currentStart, currentText,word.toString()));
					currentStart += currentText;
					
				} else {
					block.append(word.toString());
					currentText = currentText + (word.length() << 1) + 2;
					v.addElement(new TextLine(currentStart, currentText,block.toString()));
					currentStart += currentText;

				}
				
				// The buffers and counters are cleared after either outcome, so the char after the
				// LF starts a new row.
				block.delete(0, block.length());
				word.delete(0, word.length());
				currentText = 0;
				currentWidth = 0;

			} else {

				//有英文单词的情况
				if (word.length() > 0) {
					int wordWidth = font.stringWidth(word.toString());
					//是否单词宽度超过一行的情况
					while (wordWidth > maxWidth) {
						int fitWords =  fitCharCount(word,(maxWidth- currentWidth), font);
						for (int i = 0; i < fitWords; i++) {
							block.append(word.charAt(i));
						}
						int fitTexts = currentText + (fitWords << 1);
						v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
						currentStart += fitTexts;
						currentText = 0;
						currentWidth = 0;
						block.delete(0, block.length());
						word.delete(0, fitWords);

						wordWidth = font.stringWidth(word.toString());
					}

					//单词判断一行是否能容下剩余片段
					if (currentWidth + wordWidth > maxWidth) {
						v.addElement(new TextLine(currentStart, currentText,block.toString()));
						currentStart += currentText;
						currentText = word.length() << 1;
						// The word opens the new row, and block is replaced by a buffer holding
						// only the word.
						block = new StringBuffer(word.toString());
						currentWidth = wordWidth;
					} else {
						block.append(word.toString());
						currentWidth += wordWidth;
						currentText += (word.length() << 1);
					}
					word.delete(0, word.length());
				}
				
				// The test here is < 0x7f, so 0x7f itself takes the wide width; wrapText gives it
				// one unit.
				int chWidth = ( b < 0x7f ) ? font.charWidth(b) : charWidth;
				//是否字符的宽度超过一行的情况
				if (currentWidth + chWidth > maxWidth) {
					v.addElement(new TextLine(currentStart, currentText,block.toString()));
					currentStart += currentText;

					block = new StringBuffer();
					block.append(b);
					currentText = 2;
					currentWidth = chWidth;
				} else {
					block.append(b);
					currentText +=  2;
					currentWidth += chWidth;
				}
			}
		}

		//有英文单词的情况
		if (word.length() > 0) {

			// A word still held at the end of input is cut with fitCharCount and placed as inside
			// the loop.
			int wordWidth = font.stringWidth(word.toString());
			while (wordWidth > maxWidth) {
				
			int fitWords = fitCharCount(word,(maxWidth- currentWidth), font);
			for (int i = 0; i < fitWords; i++) {
				block.append(word.charAt(i));
			}
				int fitTexts = currentText + (fitWords << 1);
					v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
					currentStart += fitTexts;
					currentText = 0;
					currentWidth = 0;
					block.delete(0, block.length());
				word.delete(0, fitWords);
				wordWidth = font.stringWidth(word.toString());
			}
			//单词判断一行是否能容下剩余片段
			if (currentWidth + wordWidth > maxWidth) {
				v.addElement(new TextLine(currentStart, currentText,
						block.toString()));
				currentStart += currentText;
				currentText = word.length() << 1;
				v.addElement(new TextLine(currentStart, currentText, word
						.toString()));

			} else {
				block.append(word.toString());
				currentText = currentText + (word.length() << 1);
				v.addElement(new TextLine(currentStart, currentText, block.toString()));
			}

		}
		//无单词的情况
		else {
				// The open row is emitted even when empty, so the result has at least one row.
				v.addElement(new TextLine(currentStart, currentText, block.toString()));
		}
		
		TextLine[] lines = new TextLine[v.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (TextLine) v.elementAt(i);
		}
		return lines;
	
	}

	/**
	 * This matches wrapText except that positions count UTF-8 bytes: letters, CR and LF step by 1
	 * and other chars by their UTF-8 length. Start and length therefore match UTF-8 byte offsets
	 * into strData.
	 */
	public final static TextLine [] wrapTextUtf8(int start , String strData , int width , int asciiWidth , Font font){
		//如果不是点阵字体，则调用无字库的换行方法
		if(! (  DotFontRenderer.isDotFontLoaded() || BitmapFont.isCustomFontLoaded() ) ){
			return wrapTextUtf8Simple( start , strData , width, font );
		}
		
		int unit = asciiWidth ;
		int maxWidth = width ;
		int offset = start ;
		
		Vector v = new Vector() ;
		char [] src = strData.toCharArray();
		int index = 0 ;
		StringBuffer block = new StringBuffer() ;
		StringBuffer word = new StringBuffer() ;
		int currentWidth = 0 ;
		
		int currentStart = offset ;
		int currentText = 0 ;

		char b ;
		while( index != src.length ){
			b = src[ index++ ];
						
			//字母累积为单词
			if( b >= 'A' && b <= 'z' ){
				word.append( b );
				
				continue ;
			}
			
			//换行
			if( b == '\r' ){
			
				//有英文单词的情况
				if( word.length() > 0 ){
					// The word is measured before CR and LF are appended, so the break chars take
					// one byte of length each and no width.
					int wordWidth = word.length() * unit ;
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						int fitWords = ( maxWidth - currentWidth ) / unit ;
						for( int i=0 ; i<fitWords ; i++ ){
							block.append( word.charAt(i) );
						}
						// fitTexts adds one per letter because each of these chars is a single
						// UTF-8 byte.
						int fitTexts = currentText + fitWords ;
						v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
						
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						block = new StringBuffer();
						word.delete(0, fitWords );
						
						wordWidth = word.length() * unit ;
					}
					//加入回车换行
					word.append(b);
					if( index < src.length && src[index] == '\n'){
						word.append(src[index]);
						index++;
					}					
					
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						v.addElement( new TextLine( currentStart , currentText  , block.toString() ) );
						currentStart += currentText ;
						
						currentText = word.length();
						v.addElement( new TextLine( currentStart , currentText , word.toString() ) );
						currentStart += currentText ;
						
						
						block = new StringBuffer();
						word = new StringBuffer();
						currentText = 0 ;
						currentWidth = 0 ;
						
					}
					else{
						block.append( word.toString() );
						currentText = currentText + word.length();
						v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
						currentStart += currentText ;
						
						block = new StringBuffer();
						word = new StringBuffer();
						currentText = 0 ;
						currentWidth = 0 ;
					}
				}
				else{//无单词的情况
					// A lone CR adds one byte of length and no text, and the row stays open.
					currentText++ ;
					
				}
				
			}
			else if( b == '\n' ){
				
				// The LF's byte follows the held word, so it is added to the word's row below.
				int wordWidth = word.length() * unit ;
				//是否单词宽度超过一行的情况
				while( wordWidth > maxWidth ){
					int fitWords = ( maxWidth - currentWidth ) / unit ;
					for( int i=0 ; i<fitWords ; i++ ){
						block.append( word.charAt(i) );
					}
					int fitTexts = currentText + fitWords ;
					v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
					currentStart += fitTexts ;
					currentText = 0 ;
					currentWidth = 0 ;
					block = new StringBuffer();
					word.delete(0, fitWords );
					wordWidth = word.length() * unit ;
				}
				//单词判断一行是否能容下剩余片段
				if( currentWidth + wordWidth > maxWidth ){
					v.addElement( new TextLine( currentStart , currentText  , block.toString() ) );
					currentStart += currentText ;
					
					// The LF adds 1 to the length but is not appended to the row's text.
					currentText =  word.length() + 1 ;
					v.addElement( new TextLine( currentStart , currentText ,word.toString() ) );
					currentStart += currentText ;
					block = new StringBuffer();
					word = new StringBuffer();
					currentText = 0 ;
					currentWidth = 0 ;
					
				}
				else{
					block.append(word.toString());
					currentText = currentText + word.length() + 1 ;
					v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
					currentStart += currentText ;
					
					block = new StringBuffer();
					word = new StringBuffer();
					currentText = 0 ;
					currentWidth = 0 ;
				}
				
			}
			else{
				
				//有英文单词的情况
				if( word.length() > 0 ){
					int wordWidth = word.length() * unit ;
					//是否单词宽度超过一行的情况
					while( wordWidth > maxWidth ){
						int fitWords = ( maxWidth - currentWidth ) / unit ;
						for( int i=0 ; i<fitWords ; i++ ){
							block.append( word.charAt(i) );
						}
						int fitTexts = currentText + fitWords ;
						v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
						currentStart += fitTexts ;
						currentText = 0 ;
						currentWidth = 0 ;
						block = new StringBuffer();
						word.delete(0, fitWords);
						
						wordWidth = word.length() * unit ;
					}
				
					//单词判断一行是否能容下剩余片段
					if( currentWidth + wordWidth > maxWidth ){
						v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
						currentStart += currentText ;
					
						currentText = word.length() ;
						block = new StringBuffer(word.toString());
						currentWidth = wordWidth ;
					}
					else{
						block.append(word.toString());
						currentWidth += wordWidth ;
						currentText += word.length() ;
					}
					word = new StringBuffer();

				}
				// Chars above 0x7f are drawn two units wide whatever their byte count, so width
				// and length grow independently.
				int chWidth = ( b > 0x7f ) ? ( unit << 1 ) : unit ;
				
				//字符按UTF-8编码所占字节数
				int utf8Len = 1;
				// The byte count follows the UTF-8 ranges: 'é' (0xe9) is above 0x7f but within
				// 0x7ff and counts 2, while 0x4e2d is above 0x7ff but within 0xffff and counts 3.
				if(b<=0x7f){
					utf8Len = 1;
				}else if (b<=0x7ff){
					utf8Len = 2;
				}else if (b<=0xffff){
					utf8Len = 3;
				}else if (b<=0x1fffff){
					utf8Len = 4;
				}else if (b<=0x3ffffff){
					utf8Len = 5;
				}else{
					utf8Len = 6;
				}
				
				//是否字符（中文当两个单位）的宽度超过一行的情况
				if( currentWidth + chWidth > maxWidth ){
					v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
					currentStart += currentText ;
					
					block = new StringBuffer();
					block.append(b);
					// A new row opens with this char alone, so its length starts at the char's
					// byte count rather than a fixed 2.
					currentText = utf8Len;
					currentWidth = chWidth ;
				}
				else{
					block.append(b);
					currentText += utf8Len;
					currentWidth += chWidth ;
				}
			}
			
			
		}
		
		//有英文单词的情况
		if( word.length() > 0 ){
			
			// A word still held at the end of input is cut and placed as inside the loop, adding
			// one byte per letter.
			int wordWidth = word.length() * unit ;
			while( wordWidth > maxWidth ){
				int fitWords = ( maxWidth - currentWidth ) / unit ;
				for( int i=0 ; i<fitWords ; i++ ){
					block.append( word.charAt(i) );
				}
				int fitTexts = currentText + fitWords;
				v.addElement( new TextLine( currentStart , fitTexts ,block.toString() ) );
				currentStart += fitTexts ;
				currentText = 0 ;
				currentWidth = 0 ;
				block = new StringBuffer();
				word.delete(0, fitWords);
				wordWidth = word.length() * unit ;
			}
			//单词判断一行是否能容下剩余片段
			if( currentWidth + wordWidth > maxWidth ){
				v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
				currentStart += currentText ;
				
				currentText =   word.length() ;
				v.addElement( new TextLine( currentStart , currentText ,word.toString() ) );
			}
			else{
				block.append(word.toString());
				currentText += word.length();
				v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
			}
		}
		//无单词的情况
		else{
			// The open row is emitted even when empty, so the result always has at least one row.
			v.addElement( new TextLine( currentStart , currentText , block.toString() ) );
		}
		
		TextLine [] lines = new TextLine[v.size()] ;
		for(int i=0; i <lines.length ; i++ ){
			lines[i] = ( TextLine )v.elementAt(i) ;
		}
		return lines ;
		
	}
	
	/**
	 * 按字体实际宽度拆分文本，长度按UTF-8字节数计算
	 * @param start
	 * @param strData
	 * @param width
	 * @param font
	 * @return
	 */
	private static TextLine[] wrapTextUtf8Simple(int start, String strData,
			int width, Font font) {
		Vector v = new Vector();
		// This uses the same UTF-8 byte lengths as wrapTextUtf8, but widths come from the Font,
		// and over-long words are cut with fitCharCount.
		char[] src = strData.toCharArray();
		
		int index = 0;
		int currentWidth = 0;
		StringBuffer block = new StringBuffer();
		StringBuffer word = new StringBuffer();
		
		int maxWidth = width;

		int currentStart = start;
		int currentText = 0;
		char b;
		//汉字的默认宽度
		int charWidth=font.charWidth('\u5f20');
		while (index < src.length) {
			b = src[index++];
			//字母累积为单词
			if (b >= 'A' && b <= 'z') {
				word.append(b);
				continue;
			}

			//换行
			if (b == '\r') {

				//有英文单词的情况
				if (word.length() > 0) {
					// The word is measured before CR and LF are appended, so they add one byte of
					// length each and no width.
					int wordWidth = font.stringWidth(word.toString());
					//是否单词宽度超过一行的情况
					while (wordWidth > maxWidth) {
						// The number of letters that fit is added straight to the length: 4
						// letters cut onto a row of 5 bytes give a row of 9.
						int fitWords = fitCharCount(word,(maxWidth- currentWidth), font);
						for (int i = 0; i < fitWords; i++) {
							block.append(word.charAt(i));
						}
						int fitTexts = currentText + fitWords ;
						v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
						currentStart += fitTexts;
						currentText = 0;
						currentWidth = 0;
						block.delete(0, block.length());
						word.delete(0, fitWords);

						wordWidth = font.stringWidth(word.toString());
					}
					//加入回车换行
					word.append(b);
					if (index < src.length && src[index] == '\n') {
						word.append(src[index]);
						index++;
					}

					//单词判断一行是否能容下剩余片段
					if (currentWidth + wordWidth > maxWidth) {
						v.addElement(new TextLine(currentStart, currentText,block.toString()));
						currentStart += currentText;

						currentText = word.length();
						v.addElement(new TextLine(currentStart, currentText,word.toString()));
						currentStart += currentText;

						block.delete(0, block.length());
						word.delete(0, word.length());
						currentText = 0;
						currentWidth = 0;

					} else {
						block.append(word.toString());
						
						currentText = currentText + word.length();
						v.addElement(new TextLine(currentStart, currentText,
								block.toString()));
						currentStart += currentText;

						block.delete(0, block.length());
						word.delete(0, word.length());
						currentText = 0;
						currentWidth = 0;
					}
				} else {//无单词的情况
					// A lone CR adds one byte of length with no text and no width, and it does not
					// close the row.
					currentText += 1;
				}

			}
			else if (b == '\n') {

				// The LF's byte follows the held word, so it is added to the word's row below.
				int wordWidth = font.stringWidth(word.toString());
				//是否单词宽度超过一行的情况

				while (wordWidth > maxWidth) {
					int fitWords = fitCharCount(word,(maxWidth- currentWidth), font);
							for (int i = 0; i < fitWords; i++) {
								block.append(word.charAt(i));
							}
					int fitTexts = currentText + fitWords;
					v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
					currentStart += fitTexts;
					currentText = 0;
					currentWidth = 0;
					block.delete(0, block.length());
					
					word.delete(0, fitWords);
					wordWidth = font.stringWidth(word.toString());
				}
				//单词判断一行是否能容下剩余片段
				if (currentWidth + wordWidth > maxWidth) {
					v.addElement(new TextLine(currentStart, currentText,block.toString()));
					currentStart += currentText;

					// The LF adds one byte to the word row's length but is not appended to its
					// text.
					currentText = word.length() + 1;
					v.addElement(new TextLine(currentStart, currentText,word.toString()));
					currentStart += currentText;
					
				} else {
					block.append(word.toString());
					currentText = currentText + word.length() + 1;
					v.addElement(new TextLine(currentStart, currentText,block.toString()));
					currentStart += currentText;

				}
				
				block.delete(0, block.length());
				word.delete(0, word.length());
				currentText = 0;
				currentWidth = 0;

			} else {

				//有英文单词的情况
				if (word.length() > 0) {
					int wordWidth = font.stringWidth(word.toString());
					//是否单词宽度超过一行的情况
					while (wordWidth > maxWidth) {
						int fitWords = fitCharCount(word,(maxWidth- currentWidth), font);
						for (int i = 0; i < fitWords; i++) {
							block.append(word.charAt(i));
						}
						int fitTexts = currentText + fitWords;
						v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
						currentStart += fitTexts;
						currentText = 0;
						currentWidth = 0;
						block.delete(0, block.length());
						word.delete(0, fitWords);

						wordWidth = font.stringWidth(word.toString());
					}

					//单词判断一行是否能容下剩余片段
					if (currentWidth + wordWidth > maxWidth) {
						v.addElement(new TextLine(currentStart, currentText,block.toString()));
						currentStart += currentText;
						currentText = word.length();
						block = new StringBuffer(word.toString());
						currentWidth = wordWidth;
					} else {
						block.append(word.toString());
						currentWidth += wordWidth;
						currentText += word.length();
					}
					word.delete(0, word.length());
				}
				
				// The test is < 0x7f, so 0x7f takes the wide width even though it counts as a
				// single byte below.
				int chWidth = ( b < 0x7f ) ? font.charWidth(b) : charWidth;
				//字符按UTF-8编码所占字节数
				int utf8Len = 1;
				if(b<=0x7f){
					utf8Len = 1;
				}else if (b<=0x7ff){
					utf8Len = 2;
				}else if (b<=0xffff){
					utf8Len = 3;
				}else if (b<=0x1fffff){
					utf8Len = 4;
				}else if (b<=0x3ffffff){
					utf8Len = 5;
				}else{
					utf8Len = 6;
				}
				//是否字符的宽度超过一行的情况
				if (currentWidth + chWidth > maxWidth) {
					v.addElement(new TextLine(currentStart, currentText,block.toString()));
					currentStart += currentText;

					block = new StringBuffer();
					block.append(b);
					// The new row starts with this char alone, so its length is the char's UTF-8
					// byte count.
					currentText = utf8Len;
					currentWidth = chWidth;
				} else {
					block.append(b);
					currentText += utf8Len;
					currentWidth += chWidth;
				}
			}
		}

		//有英文单词的情况
		if (word.length() > 0) {

			// A word still held at the end of input is cut and placed as inside the loop.
			int wordWidth = font.stringWidth(word.toString());
			while (wordWidth > maxWidth) {
				int fitWords = fitCharCount(word,(maxWidth- currentWidth), font);
				for (int i = 0; i < fitWords; i++) {
					block.append(word.charAt(i));
				}
				int fitTexts = currentText + fitWords;
				v.addElement(new TextLine(currentStart, fitTexts,block.toString()));
				currentStart += fitTexts;
				currentText = 0;
				currentWidth = 0;
				block.delete(0, block.length());
				word.delete(0, fitWords);
				wordWidth = font.stringWidth(word.toString());
			}
			//单词判断一行是否能容下剩余片段
			if (currentWidth + wordWidth > maxWidth) {
				v.addElement(new TextLine(currentStart, currentText,
						block.toString()));
				currentStart += currentText;
				currentText = word.length();
				v.addElement(new TextLine(currentStart, currentText, word
						.toString()));

			} else {
				block.append(word.toString());
				currentText = currentText + word.length();
				v.addElement(new TextLine(currentStart, currentText, block.toString()));
			}

		}
		//无单词的情况
		else {
			// The open row is emitted even when empty, so the result always has at least one row.
			v.addElement(new TextLine(currentStart, currentText, block.toString()));
		}
		
		TextLine[] lines = new TextLine[v.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (TextLine) v.elementAt(i);
		}
		return lines;
	
	}
	/**
	 * 将文本按照设定的长度拆分
	 * 备注：不添加标点处理
	 * @param font
	 * @param text
	 * @param width
	 * @return
	 */
	public final static TextLine[] splitByWidth(Font font,String text, int width){
		// null and "" both give a single empty row with start and length 0.
		if(text==null || "".equals(text))
			return new TextLine[]{new TextLine(0,0,"")};
		Vector temp=new Vector();
		char[] chs = text.toCharArray();
		StringBuffer sb = new StringBuffer();
		int pos = 0;// 当前行已经占用的空间
		// pos is the width used by the open row so far. Rows here never break at word boundaries,
		// only before the char that does not fit.
		for (int i = 0; i < chs.length; i++) {
			char ch = chs[i];
			int charWidth = font.charWidth(ch);
			// The row is closed before a char that is LF or would push the row past width, and
			// that char, LF included, then opens the next row. Example: width 10 and chars 4 wide
			// turn "abc" into "ab" (8) and "c", since 12 exceeds 10. A text starting with LF gets
			// an empty first row.
			if (ch == '\n' || (pos+charWidth)>width) {
				// Only text is set on these rows; start and length are not filled in here.
				TextLine tl = new TextLine();
				tl.text = sb.toString();
				sb.delete(0, sb.length());
				temp.addElement(tl);
				sb.append(ch);
				pos = charWidth;
			}else{
				// A CR is dropped only when it does not cause a break; a CR that would overflow
				// the row is kept as the first char of the next row.
				if (ch != '\r') {
					sb.append(ch);
					pos += charWidth;
				}
			}
		}
		// The open row is added only when it holds chars, so a trailing empty row is never
		// emitted.
		if (sb.length() > 0) {
			TextLine tl = new TextLine();
			tl.text = sb.toString();
			temp.addElement(tl);
		}
		TextLine[] result=new TextLine[temp.size()];
		for (int i = 0; i < result.length; i++) {
			result[i]=(TextLine)temp.elementAt(i);
		}
		return result;
	}
}
