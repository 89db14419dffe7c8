/*
 * Shows a text file as a scrolling column of wrapped lines, decoding it in chunks instead of
 * reading it all at once. open either restores the encoding and position saved for the file or
 * detects the encoding from a byte order mark or a UTF-8 probe. refillBuffer and readChunk then
 * read bytes, cut each chunk back to a character boundary and carry the rest, and decodeChunk
 * wraps the kept bytes into TextLine entries that appendChunk adds to lines. The top line is
 * scrollOffset divided by lineSpacing. Scrolling past the loaded lines reads further forward or,
 * through relocate, reloads a window that ends at the current line. Keys, menu commands and
 * animate drive bookmarks, jumps, search, colours, fonts, rotation and the four auto-scroll modes,
 * and jumps hand the new position to a DecodeThread through startLoad.
 */
package unnamed;

import com.veltenia.anyview.Anyview;
import com.veltenia.anyview.FontLayout;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A reader screen whose state is a window of decoded lines plus byte offsets into the file; most
 * state-changing methods are synchronized on the instance, so the decode and search threads and
 * the UI take turns on lines and buffer.
 */
public final class TextReaderScreen extends AppState {
   private int pixelOffset = 0;
   /**
    * In wave mode (skipKeys 4), how many top rows already show the next page; animate raises it by
    * one per tick and wraps it at pageCount.
    */
   private int waveCount = 0;
   /**
    * Set when a forward scroll reaches the last lines with the tail loaded; the next forward
    * scroll opens the file browser instead of moving.
    */
   boolean atEnd = false;
   /**
    * The first four entries are the built-in font choices and the rest are font file names, so
    * onCommand treats index 0 as the dot font, 1 to 3 as inner fonts and 4 or more as a font file.
    */
   private Vector fontLabels = new Vector();
   /**
    * Total byte size, -1 until open reads it; getProgress divides by it.
    */
   private long fileSize = -1L;
   /**
    * Kept so onCommand can compare a chosen label with this item's label.
    */
   private ButtonAction invertColorItem = null;
   /**
    * Which colour a ColorPicker result goes to: 0 foreground, 2 background, 3 underline, 4
    * indicator, as set by the colour menu handlers.
    */
   private int colorIndex = 0;
   /**
    * The colour in force when the picker opened, restored when the picker is left with Exit.
    */
   private int savedColor = 0;
   /**
    * Decoded lines of the loaded window in file order; an index into it is scrollOffset /
    * lineSpacing, and it is null after release.
    */
   protected Vector lines = new Vector();
   /**
    * File offset of the first byte of the next content block to decode; decodeChunk passes it to
    * the wrapper so each line gets its own start offset, then advances it.
    */
   protected int bufferStart = 0;
   int startOffset;
   boolean realign;
   /**
    * Search query and options copied from the SearchPage arguments in onCommand before a
    * SearchThread starts.
    */
   String searchText;
   boolean searchFromStart = false;
   boolean caseSensitive = true;
   String lastSearchText = "";
   /**
    * Byte offset restored from a bookmark in open, and set to a line start before relocate.
    */
   int currentOffset;
   /**
    * Largest line start that has been drawn at the top; the Farest menu item reloads from it.
    */
   int farthestOffset;
   /**
    * Length of the byte order mark skipped at the file start: 2 for FF FE, 3 for EF BB BF,
    * otherwise 0; relocate never moves before it.
    */
   int bomLength;
   /**
    * Ticks left before the next auto-scroll step; its tenth is also the length of the footer bar
    * in line and page modes.
    */
   int scrollCounter;
   /**
    * True once a short read has put the file end into lines, and also while a load started by
    * startLoad is pending; refills are skipped while it is set.
    */
   boolean tailLoaded;
   /**
    * True when the first loaded line starts at or before bomLength, so there is no earlier text to
    * load when scrolling back.
    */
   boolean atStart;

   /**
    * Builds the whole menu tree, then opens the file; onCommand later recognises items by
    * comparing labels with the same localized strings.
    */
   public TextReaderScreen(ItemCache opener, String path, byte encoding) {
      super(opener, path, encoding);
      this.invertColorItem = new ButtonAction(LocalizedStrings.get("Invert Color"));
      ButtonAction[] colorMenu = new ButtonAction[]{
         new ButtonAction(LocalizedStrings.get("Foreground Color")),
         new ButtonAction(LocalizedStrings.get("Background Color")),
         new ButtonAction(LocalizedStrings.get("Underline Color")),
         new ButtonAction(LocalizedStrings.get("Indicator Color"))
      };
      String[] profileNames;
      // Profile entries carry the tag "Profile", which onCommand receives as args[0] to tell them
      // from other items.
      ButtonAction[] profileMenu = new ButtonAction[(profileNames = AppConfig.listProfileNames()).length];

      int index;
      for(index = 0; index < profileMenu.length; ++index) {
         profileMenu[index] = new ButtonAction(profileNames[index], "Profile");
      }

      this.fontLabels.addElement(LocalizedStrings.get("Dot Font"));
      this.fontLabels.addElement(LocalizedStrings.get("Small Font"));
      this.fontLabels.addElement(LocalizedStrings.get("Medium Font"));
      this.fontLabels.addElement(LocalizedStrings.get("Large Font"));
      // Font files follow the four built-in labels, which keeps the index ranges that the font
      // handler depends on.
      Vector fileNames = FontLayout.listFontFiles();
      int count = fileNames.size();

      for(int i = 0; i < count; ++i) {
         this.fontLabels.addElement(fileNames.elementAt(i));
      }

      ButtonAction[] fontMenu = new ButtonAction[this.fontLabels.size()];

      for(index = 0; index < fontMenu.length; ++index) {
         fontMenu[index] = new ButtonAction((String)this.fontLabels.elementAt(index), "Font");
      }

      // Rotation items are matched by these literal labels in onCommand and map to rotateScreen 0
      // to 3.
      ButtonAction[] displayMenu = new ButtonAction[]{
         new ButtonAction("0"), new ButtonAction("90"), new ButtonAction("180"), new ButtonAction("270")
      }
      ;
      ButtonAction[][] submenus = new ButtonAction[][]{
         {
            new ButtonAction(LocalizedStrings.get("stop")),
            new ButtonAction(LocalizedStrings.get("by Pixel")),
            new ButtonAction(LocalizedStrings.get("by Line")),
            new ButtonAction(LocalizedStrings.get("by Page")),
            new ButtonAction(LocalizedStrings.get("by Wave"))
         },
         {
            new ButtonAction(LocalizedStrings.get("Add")),
            new ButtonAction(LocalizedStrings.get("Management")),
            new ButtonAction(LocalizedStrings.get("Farest"))
         },
         {
            new ButtonAction(LocalizedStrings.get("Jump")),
            new ButtonAction(LocalizedStrings.get("Search")),
            new ButtonAction(LocalizedStrings.get("Estreat")),
            new ButtonAction(LocalizedStrings.get("Share to Twitter"))
         },
         {
            new ButtonAction(LocalizedStrings.get("Profile"), profileMenu),
            new ButtonAction(LocalizedStrings.get("Color"), colorMenu),
            new ButtonAction(LocalizedStrings.get("Font"), fontMenu),
            new ButtonAction(LocalizedStrings.get("Screen"), displayMenu),
            new ButtonAction(LocalizedStrings.get("bgImage"), new ButtonAction[]{MainMenu.enableCommand, MainMenu.disableCommand}),
            this.invertColorItem
         }
      }
      ;
      // Top-level menu; its Bookmark, Scroll, Edit and Setup entries open the submenus built
      // above.
      ButtonAction[] rootMenu = new ButtonAction[]{
         MainMenu.openCommand,
         new ButtonAction(LocalizedStrings.get("Bookmark"), submenus[1]),
         new ButtonAction(LocalizedStrings.get("Full Screen")),
         new ButtonAction(LocalizedStrings.get("Scroll"), submenus[0]),
         new ButtonAction(LocalizedStrings.get("Edit"), submenus[2]),
         new ButtonAction(LocalizedStrings.get("Setup"), submenus[3]),
         MainMenu.closeCommand,
         new ButtonAction(LocalizedStrings.get("Exit"))
      }
      ;
      this.setMenu(new ButtonGroup(this, rootMenu));
      this.setIcon(FileBrowser.txtIcon);
      this.onHide();
      this.open(path, encoding);
   }

   /**
    * Resets all reading state and starts reading path; a file with a saved record resumes at its
    * last page on the load thread, while a new file is probed and read directly.
    */
   public final synchronized void open(String path, byte encoding) {
      super.open(path, encoding);
      String lowerPath;
      // The title is the lowercased name after the last '/', or for an archive entry the part
      // after ".zip#"; both strings have the same length, so the index found in path also works in
      // lowerPath.
      if ((lowerPath = path.toLowerCase()).indexOf(".zip#") == -1) {
         this.setTitle(lowerPath.substring(lowerPath.lastIndexOf(47) + 1));
      } else {
         this.setTitle(lowerPath.substring(path.indexOf(".zip#") + 5));
      }

      // The cover image is loaded only when none is held yet.
      if (coverImage == null) {
         this.loadCoverImage();
      }

      // Fonts are applied again when either the custom font or the dot font is missing.
      if (!BitmapFont.isCustomFontLoaded() || !DotFontRenderer.isDotFontLoaded()) {
         Anyview.applyFont();
         this.onHide();
      }

      this.currentOffset = 0;
      // release() drops the lines and the carry; a reopened reader starts again from a clean state.
      this.lines = new Vector();
      this.buffer = new byte[0];
      this.loaded = true;
      this.bomLength = this.bufferStart = this.farthestOffset = this.scrollOffset = this.contentHeight = 0;
      this.file = new FileAccessor(path);
      this.fileSize = this.file.getSize();
      // With a saved record, the encoding, BOM length and position come from it rather than from
      // probing.
      BookInfo existingBookInfo = BookmarkStore.getInstance().find(path);
      if (existingBookInfo != null) {
         this.currentOffset = existingBookInfo.getLastPage();
         this.fileType = existingBookInfo.getFormat();
         this.bomLength = existingBookInfo.getBomLength();
         if (this.file.getSize() < 1L) {
            this.showMessage(LocalizedStrings.get("is empty file!"));
            return;
         }

         // A saved offset beyond the current file size makes the file read as type 1.
         if (this.file.getSize() < this.currentOffset) {
            this.fileType = 1;
         }

         this.startLoad(this.currentOffset, false);
      } else {
         // First opening of this file: the reading statistics count it once here.
         AppConfig.totalReadBooks++;
         AppConfig.totalReadCharacter += this.file.getSize();
         // Encoding 0 means detect; the first up to 1024 bytes decide it, and any exception while
         // inspecting them marks the file as not loaded.
         if (encoding == 0 && this.file.getSize() >= 3L) {
            byte[] probe = this.file.readBytes(1024);

            try {
               // Bytes FF FE select type 2 with a 2-byte mark, EF BB BF select type 3 with a
               // 3-byte mark, anything else is tested as UTF-8 and otherwise read as type 1.
               if (probe[0] == -1 && probe[1] == -2) {
                  this.fileType = 2;
                  this.bomLength = 2;
               } else if (probe[0] == -17 && probe[1] == -69 && probe[2] == -65) {
                  this.fileType = 3;
                  this.bomLength = 3;
               } else {
                  this.fileType = StringUtils.isUtf8(probe) ? 3 : 1;
               }

               // The probe bytes after the mark become the carry buffer, so readChunk decodes them
               // in front of the next read and the probe is not read twice; bufferStart is the
               // offset of the first carried byte.
               this.currentOffset = this.bufferStart = this.bomLength;
               this.buffer = new byte[probe.length - this.bomLength];
               System.arraycopy(probe, this.bomLength, this.buffer, 0, this.buffer.length);
            } catch (Exception ex) {
               this.showMessage(LocalizedStrings.get("open file error!"));
               this.loaded = false;
               return;
            }
         } else {
            this.fileType = encoding;
         }

         // Files under 3 bytes are always type 1, whatever was detected or requested.
         if (this.file.getSize() < 3L) {
            this.fileType = 1;
         }

         // An empty file shows a modal message and nothing is read.
         if (this.file.getSize() < 1L) {
            this.modal = true;
            this.showMessage(LocalizedStrings.get("empty file"));
         } else {
            // The first chunk is read synchronously here rather than on the load thread.
            this.atStart = this.bufferStart <= this.bomLength;
            this.tailLoaded = false;
            this.atEnd = false;
            this.refillBuffer();
         }
      }
   }

   /**
    * True only when a file is open and loaded, lines exist, and lineSpacing is positive so the top
    * index is at least 0.
    */
   private boolean hasLines() {
      return this.loaded && this.file != null && this.lines != null && this.lines.size() > 0 && this.currentLineIndex() >= 0;
   }

   /**
    * Top line index from the pixel offset, for example scrollOffset 50 with lineSpacing 16 gives
    * 3; -1 signals that no line height is known yet.
    */
   int currentLineIndex() {
      return this.lineSpacing <= 0 ? -1 : this.scrollOffset / this.lineSpacing;
   }

   /**
    * Closes the file, stores the reading position while still loaded, then drops lines and buffer;
    * callers that reopen must call open, which builds them again.
    */
   public final synchronized void release() {
      if (this.file != null) {
         this.file.close();
      }

      if (this.loaded) {
         this.saveProgress();
      }

      this.lines.removeAllElements();
      this.lines = null;
      this.buffer = null;
      AppConfig.runGcIfEnabled();
      super.release();
   }

   /**
    * Loading runs on its own thread; startOffset and realign are its inputs. Until that thread
    * has positioned the file and cleared tailLoaded, no refill reads from the old position.
    */
   public final void startLoad(int offset, boolean realign) {
      this.startOffset = offset;
      this.realign = realign;
      this.tailLoaded = true;
      (new DecodeThread(this)).start();
   }

   /**
    * Stores the start offset of the top line as the last page, creating a record for the file if
    * it has none; nothing is saved when no line is shown.
    */
   public final void saveProgress() {
      if (!this.hasLines()) {
         return;
      }

      BookInfo info;
      if ((info = BookmarkStore.getInstance().find(this.fileName)) == null) {
         info = new BookInfo(this.fileName, this.file.getSize(), this.fileType);
      }

      try {
         int lineIndex = this.currentLineIndex();
         info.setLastPage(((TextLine)this.lines.elementAt(lineIndex)).start);
         info.setBomLength(this.bomLength);
         BookmarkStore.getInstance().save(info);
      } catch (Exception ex) {
         // Failures are shown to the user with the prefix 1042 instead of being thrown.
         this.showMessage("1042:" + ex.toString());
      }

   }

   /**
    * Reads chunkSize bytes, puts the carried bytes from the previous call in front, keeps the part
    * that ends on a whole character, carries the rest in buffer, and appends the decoded lines.
    * newStart marks a read from an arbitrary position, where the chunk may begin inside a
    * character.
    */
   public final synchronized void readChunk(int chunkSize, boolean newStart) {
      int carryLen = 0;
      if (this.buffer != null) {
         carryLen = this.buffer.length;
      }

      byte[] raw = this.file.readBytes(chunkSize);
      if (raw == null) {
         raw = new byte[0];
      }

      byte[] working;
      int lastByte;
      // A short read means the file end was reached: everything, carry included, is decoded now,
      // the carry is emptied and tailLoaded is set.
      if (raw.length != chunkSize) {
         this.tailLoaded = true;
         this.content = new byte[raw.length + carryLen];
         System.arraycopy(this.buffer, 0, this.content, 0, carryLen);
         System.arraycopy(raw, 0, this.content, carryLen, raw.length);
         this.buffer = new byte[0];
         TextLine[] lines = this.decodeChunk();
         AppConfig.runGcIfEnabled();
         this.appendChunk(lines, true);
      } else {
         this.tailLoaded = false;
         working = raw;
         int limit = raw.length;
         int flag;
         switch (this.fileType) {
            case 1:
               // Type 1 read forward: limit is lowered past trailing bytes of 127 and above or
               // carriage returns, so they are decoded together with the bytes that follow them;
               // at least one byte is always kept.
               if (!newStart) {
                  // trailing non-ASCII bytes and carriage returns are kept for the next chunk
                  while(limit > 1 && ((flag = working[limit - 1] & 255) >= 127 || flag == 13)) {
                     --limit;
                  }
               } else {
                  // Walks from the end to the start, toggling flag on each negative byte and
                  // clearing it on each ASCII byte, so flag ends as the parity of the leading run;
                  // for bytes B0 C4 BA 41 the toggles give 1, 0, 1, so the first byte becomes a
                  // space.
                  int trailingHighBits = raw.length;
                  flag = 0;

                  while(trailingHighBits > 0) {
                     if (raw[trailingHighBits - 1] < 0) {
                        flag = flag == 0 ? 1 : 0;
                     } else {
                        flag = 0;
                     }

                     --trailingHighBits;
                  }

                  // an odd run of leading high bytes means the buffer starts inside a character
                  if (flag != 0) {
                     working[0] = 32;
                  }
               }
               break;
            // Type 2 and unknown types keep the whole chunk with no boundary trimming.
            case 2:
            default:
               break;
            case 3:
               int prevByte;
               if (!newStart) {
                  if (limit > 0) {
                     // cut the chunk back to the end of a complete UTF-8 sequence
                     while(limit > 3) {
                        lastByte = working[limit - 1] & 255;
                        if ((lastByte & 127) == lastByte) {
                           break;
                        }

                        prevByte = working[limit - 2] & 255;
                        flag = working[limit - 3] & 255;
                        boolean twoByteSequence = (prevByte & 223) == prevByte && (lastByte & 191) == lastByte;
                        if (twoByteSequence || (flag & 239) == flag && (prevByte & 191) == prevByte && (lastByte & 191) == lastByte) {
                           break;
                        }

                        --limit;
                     }
                  }
               } else {
                  // On a new start the carry is joined to the front of working here and cleared,
                  // so it is not put in front a second time below.
                  if (carryLen > 0) {
                     byte[] prefixBytes = new byte[limit + carryLen];
                     System.arraycopy(this.buffer, 0, prefixBytes, 0, this.buffer.length);
                     System.arraycopy(working, 0, prefixBytes, this.buffer.length, working.length);
                     working = new byte[prefixBytes.length];
                     System.arraycopy(prefixBytes, 0, working, 0, working.length);
                     this.buffer = new byte[0];
                     carryLen = 0;
                  }

                  // leading continuation bytes belong to a character that started before the buffer
                  for(int index = 0; index < 3 && index < working.length && ((prevByte = working[index] & 255) & 127) != prevByte && (prevByte & 191) == prevByte; ++index) {
                     working[index] = 32;
                  }
               }
         }

         // An empty kept part is reported as a decode error and marks the reader as not loaded.
         if (limit == 0) {
            this.loaded = false;
            this.showMessage(LocalizedStrings.get("decode error"));
         } else {
            // content is the carry followed by the kept bytes; chunkSize is reused as the count
            // left over, for example 4096 read with limit 4094 carries 2 bytes into buffer.
            this.content = new byte[limit + carryLen];
            chunkSize -= limit;
            System.arraycopy(this.buffer, 0, this.content, 0, carryLen);
            System.arraycopy(working, 0, this.content, carryLen, limit);
            this.buffer = new byte[chunkSize];

            System.arraycopy(working, limit, this.buffer, 0, chunkSize);
            TextLine[] newLines = this.decodeChunk();
            AppConfig.runGcIfEnabled();
            this.appendChunk(newLines, true);
         }
      }
   }

   /**
    * Wraps content into lines for the current encoding, type 1 from raw bytes, type 2 as UTF-16
    * text and type 3 as UTF-8 text, with offsets counted from bufferStart; for any other type it
    * returns null, which appendChunk ignores.
    */
   private TextLine[] decodeChunk() {
      TextLine[] decodedLines = null;
      int availableWidth = BitmapFont.getHalfWidth();
      Font currentFontFace = getBodyFont();
      switch (this.fileType) {
         case 1:
            decodedLines = TextWrapper.wrapBytes(this.bufferStart, this.content, this.textWidth, availableWidth, currentFontFace);
            break;
         case 2:
            decodedLines = TextWrapper.wrapText(this.bufferStart, decodeUtf16(this.content), this.textWidth, availableWidth, currentFontFace);
            break;
         case 3:
            decodedLines = TextWrapper.wrapTextUtf8(this.bufferStart, decodeUtf8(this.content), this.textWidth, availableWidth, currentFontFace);
      }

      // content includes the carried bytes, so adding its full length keeps bufferStart at the
      // offset where the next content block will start.
      this.bufferStart += this.content.length;
      System.out.println("bufferStartOffset = " + this.bufferStart);
      return decodedLines;
   }

   /**
    * Reads one configured chunk forward, then updates atStart from the first line, which can
    * change when appendChunk drops old lines.
    */
   private synchronized void refillBuffer() {
      this.readChunk(AppConfig.bufferLength, false);
      if (this.lines != null && this.lines.size() > 0) {
         this.atStart = ((TextLine)this.lines.elementAt(0)).start <= this.bomLength;
      }

   }

   /**
    * Loads the bytes just before the top line and puts the view above it: it seeks up to
    * bufferLength bytes back, decodes forward, finds the old top line again, and steps back from
    * it. For an anchor at 50000 with bufferLength 16384 it reads from 33616; if that would reach
    * the mark, it reads from bomLength and sets atStart.
    */
   private synchronized void relocate(boolean atBottom) {
      if (!this.atStart) {
         int lineIndex = this.currentLineIndex();
         int anchorOffset = ((TextLine)this.lines.elementAt(lineIndex)).start;
         this.tailLoaded = false;
         int newStart;
         if (anchorOffset - AppConfig.bufferLength <= this.bomLength) {
            this.atStart = true;
            newStart = this.bomLength;
         } else {
            newStart = anchorOffset - AppConfig.bufferLength;
         }

         // Everything from the old window is dropped so offsets, heights and scroll position start
         // again from newStart.
         this.bufferStart = newStart;
         this.file.seek(newStart);
         this.buffer = new byte[0];
         this.lines.removeAllElements();
         this.contentHeight = 0;
         this.scrollOffset = 0;
         this.readChunk(AppConfig.bufferLength, true);
         int size = this.lines.size();

         int index;
         // index ends at the first line starting at or after the anchor, or at size if none does.
         for(index = 0; index < size; ++index) {
            TextLine line;
            if ((line = (TextLine)this.lines.elementAt(index)).start >= anchorOffset) {
               break;
            }
         }

         // Scrolling up by a line lands one line above the anchor. Scrolling up by a page lands a
         // page turn's rows (pageStep) above it. Both are clamped at zero.
         int target = atBottom ? index - 1 : index - this.pageStep();
         index = target < 0 ? 0 : target;
         this.scrollOffset = index * this.lineSpacing;
         // After the jump back, more is read if less than three screens of text lie below the new
         // position.
         this.checkBuffer(false);
      }
   }

   /**
    * Draws the screen only when dirty or while flinging; otherwise it redraws just the chrome and
    * the footer bar. Text starts at the top line, shifted up by pixelOffset, and stops once a row
    * passes the bottom of the view.
    */
   public final synchronized void paintContent(Graphics g, int width, int height) {
      if (this.dirty || this.isFlinging()) {
         DotFontRenderer.setFont(getBodyFont());
         g.setColor(AppConfig.backgroundColor);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         if (this.loaded && !this.modal) {
            if (this.lines != null && this.lines.size() != 0) {
               int currentLine = this.currentLineIndex();
               this.pixelOffset = this.scrollOffset - currentLine * this.lineSpacing;
               int lineNum = 0;
               int yPos = this.getTitleBarHeight() - this.pixelOffset + AppConfig.linePadding;
               int lineIndex = currentLine;
               if (AppConfig.showUnderline) {
                  if (AppConfig.underlineDot) {
                     g.setStrokeStyle(Graphics.DOTTED);
                  } else {
                     g.setStrokeStyle(Graphics.SOLID);
                  }

                  g.setColor(AppConfig.underlineColor);
               }

               // The cover image is drawn at the origin, rotated to match rotateScreen 1 to 3.
               if (coverImage != null) {
                  int imageWidth = coverImage.getWidth();
                  int imageHeight = coverImage.getHeight();
                  switch (AppConfig.rotateScreen) {
                     case 0:
                        g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                     case 1:
                        g.drawRegion(coverImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                     case 2:
                        g.drawRegion(coverImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                     case 3:
                        g.drawRegion(coverImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                  }
               }

               // Records the farthest top line reached, for the Farest menu item.
               if (this.lines != null && currentLine < this.lines.size() && ((TextLine)this.lines.elementAt(currentLine)).start > this.farthestOffset) {
                  this.farthestOffset = ((TextLine)this.lines.elementAt(currentLine)).start;
               }

               int size = this.lines.size();
               while(this.lines != null && lineIndex < size) {
                  TextLine lineText = (TextLine)this.lines.elementAt(lineIndex);
                  // In wave mode the first waveCount rows show the lines one page further on, so
                  // the next page appears row by row from the top.
                  if (this.skipKeys == 4 && lineNum < this.waveCount && lineIndex + this.pageCount < this.lines.size()) {
                     lineText = (TextLine)this.lines.elementAt(lineIndex + this.pageCount);
                  }

                  // Shade mode draws each line twice, a second-colour copy one pixel down and
                  // right under the main colour; otherwise each row takes its own step of
                  // colorSteps, repeating after its length.
                  if (AppConfig.colorShade) {
                     BitmapFont.setColor(AppConfig.fontColor2);
                     BitmapFont.drawText(g, lineText.text, this.leftMargin + 1, yPos + 1);
                     BitmapFont.setColor(AppConfig.fontColor1);
                     BitmapFont.drawText(g, lineText.text, this.leftMargin, yPos);
                  } else {
                     BitmapFont.setColor(colorSteps[lineNum % colorSteps.length]);
                     BitmapFont.drawText(g, lineText.text, this.leftMargin, yPos);
                  }

                  // In wave mode a two-pixel separator marks the row where new text ends and old
                  // text begins.
                  if (this.skipKeys == 4 && lineNum > 0 && lineNum == this.waveCount) {
                     g.setColor(ConfigLoader.separatorColor);
                     g.drawLine(this.leftMargin, yPos - AppConfig.linePadding, this.textWidth, yPos - AppConfig.linePadding);
                     g.drawLine(this.leftMargin, yPos - AppConfig.linePadding + 1, this.textWidth, yPos - AppConfig.linePadding + 1);
                  }

                  yPos += this.lineSpacing;
                  if (AppConfig.showUnderline) {
                     g.setColor(AppConfig.underlineColor);
                     g.drawLine(this.leftMargin, yPos - AppConfig.linePadding + 1, this.textWidth, yPos - AppConfig.linePadding + 1);
                  }

                  ++lineNum;
                  ++lineIndex;
                  // Stops once the next row would start below the bottom of the view.
                  if (yPos > this.viewHeight + this.getTitleBarHeight()) {
                     break;
                  }
               }

               // Whole percent read; for example width 240 at 50 percent draws the horizontal bar
               // to x 119.
               int percent = this.getProgress()[0];
               if (this.lines != null && this.lines.size() > 0) {
                  if (currentLine < this.lines.size() && currentLine >= 0) {
                     g.setColor(AppConfig.indicatorColor);
                     // Indicator 1 is a bar under the title, 2 a bar at the bottom of the view, 3
                     // and 4 vertical bars on the left and right edges.
                     switch (AppConfig.indicator) {
                        case 0:
                        default:
                           break;
                        case 1:
                           g.setStrokeStyle(Graphics.SOLID);
                           g.drawLine(0, this.getTitleBarHeight(), (this.getWidth() - 1) * percent / 100, this.getTitleBarHeight());
                           break;
                        case 2:
                           g.setStrokeStyle(Graphics.SOLID);
                           g.drawLine(0, this.getTitleBarHeight() + this.viewHeight - 1, (this.getWidth() - 1) * percent / 100, this.getTitleBarHeight() + this.viewHeight - 1);
                           break;
                        case 3:
                           g.setStrokeStyle(Graphics.SOLID);
                           g.drawLine(0, this.getTitleBarHeight(), 0, this.getTitleBarHeight() + this.viewHeight * percent / 100);
                           break;
                        case 4:
                           g.setStrokeStyle(Graphics.SOLID);
                           g.drawLine(this.getWidth() - 1, this.getTitleBarHeight(), this.getWidth() - 1, this.getTitleBarHeight() + this.viewHeight * percent / 100);
                     }

                     this.paintChrome(g);
                     if (this.hasFooter) {
                        switch (this.skipKeys) {
                           case 0:
                           case 1:
                           default:
                              break;
                           case 2:
                           case 3:
                              // The footer bar is centred, scrollCounter / 10 pixels long, in the
                              // inverse of the scroll line colour.
                              int barLength = this.scrollCounter / 10;
                              int barX = this.getWidth() - barLength >> 1;
                              int barY = this.getHeight() - this.getFooterHeight() + 1;
                              g.setColor(16777215 - ConfigLoader.scrollLineColor);
                              g.drawLine(barX, barY, barX + barLength, barY);
                        }
                     }

                     // dirty is cleared only here, after a complete frame with a valid top line.
                     this.dirty = false;
                  }
               } else {
                  g.setStrokeStyle(Graphics.SOLID);
                  this.paintChrome(g);
               }
            } else {
               // Loaded but with no lines yet, the base screen shows a loading message.
               this.setMessage(LocalizedStrings.get("loading..."));
               super.paintContent(g, width, height);
            }
         } else {
            super.paintContent(g, width, height);
         }
      } else {
         this.paintChrome(g);
         if (this.hasFooter) {
            switch (this.skipKeys) {
               case 0:
               case 1:
               default:
                  break;
               case 2:
               case 3:
                  int barLength = this.scrollCounter / 10;
                  int barX = this.getWidth() - barLength >> 1;
                  int barY = this.getHeight() - this.getFooterHeight() + 1;
                  g.setColor(16777215 - ConfigLoader.scrollLineColor);
                  g.drawLine(barX, barY, barX + barLength, barY);
            }
         }
      }

   }

   /**
    * Progress as whole percent and hundredths of a percent of the top line's offset in the file,
    * for example offset 25000 of 100000 gives 2500, so {25, 0}; any failure returns the base class
    * result.
    */
   public final int[] getProgress() {
      try {
         int currentLine = this.currentLineIndex();
         // progress in hundredths of a percent
         int permyriad = (int)((long)((TextLine)this.lines.elementAt(currentLine)).start * 10000L / this.fileSize);
         return new int[]{permyriad / 100, permyriad % 100};
      } catch (Exception ex) {
         return super.getProgress();
      }
   }

   /**
    * Stopped, it moves back a line; while auto-scrolling, it lengthens that mode's delay (by 1 in
    * pixel mode, by 5 otherwise), which slows the scroll.
    */
   public final void scrollUp() {
      switch (this.skipKeys) {
         case 0:
            this.scrollLines(false);
            break;
         case 1:
            ++AppConfig.pixelScrollDelay;
            this.scrollCounter = AppConfig.pixelScrollDelay;
            break;
         case 2:
            AppConfig.lineScrollDelay += 5;
            this.scrollCounter = AppConfig.lineScrollDelay;
            break;
         case 3:
            AppConfig.pageScrollDelay += 5;
            this.scrollCounter = AppConfig.pageScrollDelay;
            break;
         case 4:
            AppConfig.waveScrollDelay += 5;
            this.scrollCounter = AppConfig.waveScrollDelay;
      }

   }

   /**
    * Stopped, it moves forward a line; while auto-scrolling, it shortens the delay, never below 1,
    * which speeds the scroll.
    */
   public final void scrollDown() {
      switch (this.skipKeys) {
         case 0:
            this.scrollLines(true);
            break;
         case 1:
            --AppConfig.pixelScrollDelay;
            AppConfig.pixelScrollDelay = AppConfig.pixelScrollDelay <= 0 ? 1 : AppConfig.pixelScrollDelay;
            this.scrollCounter = AppConfig.pixelScrollDelay;
            break;
         case 2:
            AppConfig.lineScrollDelay -= 5;
            AppConfig.lineScrollDelay = AppConfig.lineScrollDelay <= 0 ? 1 : AppConfig.lineScrollDelay;
            this.scrollCounter = AppConfig.lineScrollDelay;
            break;
         case 3:
            AppConfig.pageScrollDelay -= 5;
            AppConfig.pageScrollDelay = AppConfig.pageScrollDelay <= 0 ? 1 : AppConfig.pageScrollDelay;
            this.scrollCounter = AppConfig.pageScrollDelay;
            break;
         case 4:
            AppConfig.waveScrollDelay -= 5;
            AppConfig.waveScrollDelay = AppConfig.waveScrollDelay <= 0 ? 1 : AppConfig.waveScrollDelay;
            this.scrollCounter = AppConfig.waveScrollDelay;
      }

   }

   public final void previousPage() {
      this.scrollPages(false);
   }

   public final void nextPage() {
      this.scrollPages(true);
   }

   /**
    * Toggles full screen: both flags end equal to the opposite of the old title bar state, so the
    * title bar and footer flip together.
    */
   public final void select() {
      this.hasFooter = !this.hasTitleBar;
      this.hasTitleBar = this.hasFooter;
      this.onHide();
      AppCore.repaintCanvas();
   }

   /**
    * Adds a bookmark at the top line and stores that line as the last page; failures are shown
    * with the prefix 1040.
    */
   public final void onUpKey() {
      if (this.hasLines()) {
         BookInfo bookInfo;
         if ((bookInfo = BookmarkStore.getInstance().find(this.fileName)) == null) {
            bookInfo = new BookInfo(this.fileName, this.file.getSize(), this.fileType);
         }

         int currentLineIndex = this.currentLineIndex();

         try {
            int bookmarkOffset = ((TextLine)this.lines.elementAt(currentLineIndex)).start;
            int lineIndex = currentLineIndex;
            StringBuffer bookmarkText = new StringBuffer();

            // the bookmark text is taken from the first two lines of the page
            for(int addedLines = 0; lineIndex < this.lines.size() && addedLines < 2; ++addedLines, ++lineIndex) {
               TextLine bookmarkLine = (TextLine)this.lines.elementAt(lineIndex);
               bookmarkText.append(bookmarkLine.text);
            }

            bookInfo.addNote(new BookmarkEntry(0, bookmarkOffset, bookmarkText.toString()));
            bookInfo.setLastPage(((TextLine)this.lines.elementAt(currentLineIndex)).start);
            BookmarkStore.getInstance().save(bookInfo);
            this.showMessage(LocalizedStrings.get("Add Bookmark Success!"));
         } catch (Exception ex) {
            this.showMessage("1040:" + ex.toString());
         }
      }
   }

   /**
    * Toggles auto-scroll: a running mode stops, otherwise the last chosen mode resumes with its
    * stored delay and a fresh wave count.
    */
   public final void onDownKey() {
      if (this.skipKeys != 0) {
         this.skipKeys = 0;
      } else {
         this.waveCount = 0;
         this.skipKeys = AppConfig.lastScrollMethod;
         switch (this.skipKeys) {
            case 1:
               this.scrollCounter = AppConfig.pixelScrollDelay;
               break;
            case 2:
               this.scrollCounter = AppConfig.lineScrollDelay;
               break;
            case 3:
               this.scrollCounter = AppConfig.pageScrollDelay;
               break;
            case 4:
               this.scrollCounter = AppConfig.waveScrollDelay;
         }

      }
   }

   /**
    * Opens the jump dialog prefilled with the current progress, with focus on its second item.
    */
   public final void onLeftKey() {
      Alert jumpDialog = new JumpDialog(this, this.getProgress());
      AppCore.canvas.openPopup(jumpDialog);
      jumpDialog.setFocusIndex(1);
   }

   public final void onRightKey() {
      SearchPage searchPage = new SearchPage(this);
      AppCore.canvas.openPopup(searchPage);
   }

   /**
    * Moves the view one line; reaching the loaded edges either reads more text, marks the end, or
    * reloads an earlier window.
    */
   private synchronized void scrollLines(boolean forward) {
      if (this.lines != null) {
         this.dirty = true;
         this.pixelOffset = 0;
         int currentLine = this.currentLineIndex();
         int targetLine;
         if (forward) {
            if (this.atEnd) {
               this.openFileBrowser();
               return;
            }

            // Forward with fewer than a page of lines left: with the tail loaded it stays put and
            // sets atEnd once under three lines remain past the target, otherwise it reads more.
            // For example with 100 lines and pageCount 10, moving from 90 to 91 is allowed, while
            // from 97 it stays at 97.
            if ((targetLine = currentLine + 1) + this.pageCount > this.lines.size()) {
               if (this.tailLoaded) {
                  if (targetLine + 3 > this.lines.size()) {
                     targetLine = targetLine - 1;
                     targetLine = targetLine < 0 ? 0 : targetLine;
                     this.atEnd = true;
                  }
               } else if (!this.tailLoaded) {
                  this.refillBuffer();
               }
            }
         } else {
            this.atEnd = false;
            // Backward above the first loaded line with earlier text unread: the line a page down,
            // clamped to the last line, is stored as currentOffset and relocate loads the earlier
            // window.
            if ((targetLine = currentLine - 1) < 0) {
               if (!this.atStart) {
                  targetLine += this.pageCount;
                  targetLine = targetLine > this.lines.size() - 1 ? this.lines.size() - 1 : targetLine;
                  this.currentOffset = ((TextLine)this.lines.elementAt(targetLine)).start;
                  this.relocate(true);
                  return;
               }

               targetLine = 0;
            }
         }

         this.scrollOffset = targetLine * this.lineSpacing;
      }
   }

   // the rows one page turn moves: a page, less one line when a line is kept
   private int pageStep() {
      int step = this.pageCount;
      if (AppConfig.reserveLineWhenTurnPage) {
         step--;
      }

      return step;
   }

   /**
    * Page version of scrollLines, moving pageStep lines; for example pageCount 10 with a kept line
    * moves 9 rows.
    */
   private synchronized void scrollPages(boolean forward) {
      if (this.lines != null) {
         this.dirty = true;
         this.pixelOffset = 0;
         int step = this.pageStep();

         int currentLine = this.currentLineIndex();
         int targetLine;
         if (forward) {
            if (this.atEnd) {
               this.openFileBrowser();
               return;
            }

            // With the tail loaded, a page turn past the last line is undone and atEnd set, so the
            // next forward turn opens the file browser.
            if ((targetLine = currentLine + step) + this.pageCount > this.lines.size() - 1) {
               if (this.tailLoaded) {
                  if (targetLine > this.lines.size() - 1) {
                     targetLine -= step;
                     targetLine = targetLine < 0 ? 0 : targetLine;
                     this.atEnd = true;
                  }
               } else if (!this.tailLoaded) {
                  this.refillBuffer();
               }
            }
         } else {
            this.atEnd = false;
            if ((targetLine = currentLine - step) < 0) {
               if (!this.atStart) {
                  targetLine += step;
                  targetLine = targetLine > this.lines.size() - 1 ? this.lines.size() - 1 : targetLine;
                  this.currentOffset = ((TextLine)this.lines.elementAt(targetLine)).start;
                  this.relocate(false);
                  return;
               }

               targetLine = 0;
            }
         }

         this.scrollOffset = targetLine * this.lineSpacing;
      }
   }

   /**
    * Acts on a chosen item by where it came from: menu items are matched by localized label in
    * turn, while the bookmark, jump, search, file and colour dialogs pass their results through
    * label and args.
    */
   public final void onCommand(ActionSource source, MenuCommand command, Object[] args) {
      String label = command.getLabel();
      if (source instanceof ButtonGroup) {
         if (label.equals(LocalizedStrings.get("by Pixel"))) {
            this.skipKeys = 1;
            this.scrollCounter = AppConfig.pixelScrollDelay;
            AppConfig.lastScrollMethod = 1;
            this.waveCount = 0;
         } else if (label.equals(LocalizedStrings.get("stop"))) {
            this.skipKeys = 0;
         } else if (label.equals(LocalizedStrings.get("by Line"))) {
            this.skipKeys = 2;
            this.scrollCounter = AppConfig.lineScrollDelay;
            AppConfig.lastScrollMethod = 2;
            this.waveCount = 0;
         } else if (label.equals(LocalizedStrings.get("by Page"))) {
            this.skipKeys = 3;
            this.scrollCounter = AppConfig.pageScrollDelay;
            AppConfig.lastScrollMethod = 3;
            this.waveCount = 0;
         } else if (label.equals(LocalizedStrings.get("by Wave"))) {
            // Wave mode starts with the line delay; animate switches to the wave delay after the
            // first step.
            this.skipKeys = 4;
            this.scrollCounter = AppConfig.lineScrollDelay;
            this.waveCount = 0;
            AppConfig.lastScrollMethod = 4;
         } else if (label.equals(LocalizedStrings.get("Full Screen"))) {
            this.hasFooter = !this.hasTitleBar;
            this.hasTitleBar = this.hasFooter;
            this.onHide();
         } else if (label.equals(LocalizedStrings.get("Add"))) {
            this.onUpKey();
         } else if (label.equals(LocalizedStrings.get("Management"))) {
            AppCore.canvas.openPopup(new BookmarkScreen(this, this.fileName));
         } else if (label.equals(LocalizedStrings.get("Farest"))) {
            if (this.loaded) {
               this.startLoad(this.farthestOffset, false);
            }
         } else if (label.equals(LocalizedStrings.get("Close"))) {
            this.release();
            AppCore.canvas.setScreen(new MainMenu());
         } else if (label.equals(LocalizedStrings.get("Auto Analysis"))) {
            this.showMessage(LocalizedStrings.get("Auto Analysis"));
         } else if (label.equals(LocalizedStrings.get("Jump"))) {
            this.onLeftKey();
         } else if (label.equals(LocalizedStrings.get("Search"))) {
            this.onRightKey();
         } else if (label.equals(LocalizedStrings.get("Open"))) {
            AppCore.canvas.openPopup(FileBrowser.getInstance((DisplayHost)null, (AppCore)this));
            FileBrowser.getInstance((DisplayHost)null, (AppCore)null).navigateTo(AppConfig.lastOpenDir, (byte)1);
         } else if (label.equals(LocalizedStrings.get("Estreat"))) {
            AppCore.canvas.setDisplayable(new TextSource(this, this.collectText(2)));
         } else if (label.equals(LocalizedStrings.get("Share to Twitter"))) {
            AppCore.canvas.openPopup(new ShareMessage(this.collectText(1)));
         } else if (label.equals(LocalizedStrings.get("Foreground Color"))) {
            this.savedColor = AppConfig.fontColor1;
            this.colorIndex = 0;
            AppCore.canvas.openPopup(new ColorPicker(this, false, true));
         } else if (label.equals(LocalizedStrings.get("Background Color"))) {
            this.savedColor = AppConfig.backgroundColor;
            this.colorIndex = 2;
            AppCore.canvas.openPopup(new ColorPicker(this, false, true));
         } else if (label.equals(LocalizedStrings.get("Underline Color"))) {
            this.savedColor = AppConfig.underlineColor;
            this.colorIndex = 3;
            AppCore.canvas.openPopup(new ColorPicker(this, false, true));
         } else if (label.equals(LocalizedStrings.get("Indicator Color"))) {
            this.savedColor = AppConfig.indicatorColor;
            this.colorIndex = 4;
            AppCore.canvas.openPopup(new ColorPicker(this, false, true));
         } else if (label.equals(MainMenu.enableCommand.getLabel())) {
            AppConfig.enableBackground = 1;
            this.loadCoverImage();
         } else if (label.equals(this.invertColorItem.getLabel())) {
            // Each colour is inverted per RGB channel by subtracting it from 0xFFFFFF. The colorSteps
            // is rebuilt from the new font colours.
            AppConfig.fontColor1 = 16777215 - AppConfig.fontColor1;
            AppConfig.fontColor2 = 16777215 - AppConfig.fontColor2;
            AppConfig.backgroundColor = 16777215 - AppConfig.backgroundColor;
            AppConfig.underlineColor = 16777215 - AppConfig.underlineColor;
            AppConfig.indicatorColor = 16777215 - AppConfig.indicatorColor;
            // The colour steps are rebuilt with one entry per page row, because each row's colour
            // is chosen by its row number.
            colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, this.pageCount);
            AppCore.repaintCanvas();
         } else if (label.equals(MainMenu.disableCommand.getLabel())) {
            AppConfig.enableBackground = 0;
            coverImage = null;
            AppConfig.runGcIfEnabled();
         } else if (label.equals("0")) {
            if (AppConfig.rotateScreen != 0) {
               AppConfig.rotateScreen = 0;
               this.applyRotation();
            }
         } else if (label.equals("90")) {
            if (AppConfig.rotateScreen != 1) {
               AppConfig.rotateScreen = 1;
               this.applyRotation();
            }
         } else if (label.equals("180")) {
            if (AppConfig.rotateScreen != 2) {
               AppConfig.rotateScreen = 2;
               this.applyRotation();
            }
         } else if (label.equals("270")) {
            if (AppConfig.rotateScreen != 3) {
               AppConfig.rotateScreen = 3;
               this.applyRotation();
            }
         } else if (label.equals(LocalizedStrings.get("Exit"))) {
            this.release();
            AppCore.canvas.shutdown();
            Anyview.exit();
         } else if (args != null && args.length > 0) {
            String menuType = (String)args[0];
            int selectedIndex;
            // The chosen font's place in fontLabels decides its kind: 0 loads the dot font, 1 to 3
            // pick an inner font, and the rest load the named file from the font folder.
            if ("Font".equals(menuType)) {
               selectedIndex = -1;

               int currentLine;
               for(currentLine = 0; currentLine < this.fontLabels.size(); ++currentLine) {
                  String entry = (String)this.fontLabels.elementAt(currentLine);
                  if (entry.equals(label)) {
                     selectedIndex = currentLine;
                     break;
                  }
               }

               if (selectedIndex >= 0) {
                  if (selectedIndex == 0) {
                     if (!DotFontRenderer.isDotFontLoaded()) {
                        DotFontRenderer.loadDotFont();
                     }

                     BitmapFont.load("");
                     AppConfig.innerFontIndex = 0;
                     AppConfig.fontName = "";
                  } else if (selectedIndex < 4) {
                     DotFontRenderer.unloadDotFont();
                     BitmapFont.load("");
                     AppConfig.innerFontIndex = (byte)selectedIndex;
                     AppConfig.fontName = "";
                  } else {
                     AppConfig.fontName = label;
                     BitmapFont.load(AppConfig.rootPath + "font/" + AppConfig.fontName);
                  }

                  // Wrapping changes with the font, so the text is reloaded from the byte offset
                  // of the top line to keep the same place.
                  currentLine = 0;
                  int currentLineIndex = this.currentLineIndex();
                  if (this.lines != null && this.lines.size() > currentLineIndex) {
                     currentLine = ((TextLine)this.lines.elementAt(currentLineIndex)).start;
                  }

                  System.out.println("font change: currentLine = " + currentLineIndex + ", offset = " + currentLine + ", currentOffset = " + this.currentOffset);
                  this.onHide();
                  this.scrollToOffset(currentLine);
                  this.markDirty();
                  AppCore.repaintCanvas();
               }
            } else if ("Profile".equals(menuType)) {
               selectedIndex = -1;
               String[] profileNames = AppConfig.listProfileNames();

               for(int index = 0; index < profileNames.length; ++index) {
                  if (profileNames[index].equals(label)) {
                     selectedIndex = index;
                     break;
                  }
               }

               if (selectedIndex >= 0) {
                  // lightValue is copied into the configuration before the profile switch and read
                  // back after it, so both sides agree once the profile is loaded.
                  AppConfig.lightValue = (byte)lightValue;
                  AppConfig.selectProfile(selectedIndex);
                  ConfigLoader.loadTheme(AppConfig.themeName);
                  this.onHide();
                  AppCore.repaintCanvas();
                  lightValue = AppConfig.lightValue;
               }
            }
         }
      } else if (source instanceof BookmarkScreen) {
         // The bookmark screen passes the byte offset as the label.
         this.startLoad(Integer.parseInt(label), false);
      } else if (source instanceof JumpDialog) {
         if (this.file != null && this.loaded && this.fileSize >= 1L) {
            AppCore.setBusy(true);
            // For example "2550" moves to 25.50 percent of the file, "30" to 30 percent, and any
            // whole percent above 99 is capped at 99.
            long targetValue = Integer.parseInt(label);
            // four digits are hundredths of a percent, otherwise whole percent
            if (label.length() == 4) {
               targetValue = this.file.getSize() * targetValue / 10000L;
            } else {
               targetValue = targetValue > 99L ? 99L : targetValue;
               targetValue = this.file.getSize() * targetValue / 100L;
            }

            // The realign flag marks the target as a computed byte position rather than a line
            // start.
            this.startLoad((int)targetValue, true);
            AppCore.setBusy(false);
         }
      } else if (source instanceof SearchPage) {
         if (this.file != null && this.loaded) {
            // args carry the query, the from-start flag and the case flag in that order; an empty
            // query starts no search.
            String searchQuery = (String)args[0];
            boolean fromStart = ((Boolean)args[1]).booleanValue();
            boolean caseSensitive = ((Boolean)args[2]).booleanValue();
            SearchPage searchPage = (SearchPage)source;
            if (searchQuery != null && !"".equals(searchQuery)) {
               this.searchText = searchQuery;
               this.searchFromStart = fromStart;
               this.caseSensitive = caseSensitive;
               AppCore.setBusy(true);
               (new SearchThread(this, searchPage)).start();
            }
         }
      } else if (source instanceof FileViewForm) {
         // A sibling that is not a text file opens in the reader of its type.
         if (!".txt".equals(StringUtils.getExtension((String)args[0]))) {
            FileBrowser.getInstance((DisplayHost)null, (AppCore)null).openFile((byte)0, (String)args[0], this.fileList);
            return;
         }
         this.release();
         this.open((String)args[0], (byte)0);
      } else if (source instanceof ColorPicker) {
         // Exit restores the colour saved when the picker opened; any other result applies the
         // picked colour. Without shade mode the second font colour follows the first, so the
         // gradient stays flat.
         if (!label.equals(LocalizedStrings.get("Exit"))) {
            switch (this.colorIndex) {
               case 0:
                  AppConfig.fontColor1 = ColorPicker.selectedColor;
                  if (!AppConfig.colorShade) {
                     AppConfig.fontColor2 = ColorPicker.selectedColor;
                  }

                  colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, this.pageCount);
                  break;
               case 1:
                  AppConfig.fontColor2 = ColorPicker.selectedColor;
                  colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, this.pageCount);
                  break;
               case 2:
                  AppConfig.backgroundColor = ColorPicker.selectedColor;
                  break;
               case 3:
                  AppConfig.underlineColor = ColorPicker.selectedColor;
                  break;
               case 4:
                  AppConfig.indicatorColor = ColorPicker.selectedColor;
            }
         } else {
            switch (this.colorIndex) {
               case 0:
                  AppConfig.fontColor1 = this.savedColor;
                  if (!AppConfig.colorShade) {
                     AppConfig.fontColor2 = ColorPicker.selectedColor;
                     AppConfig.fontColor2 = this.savedColor;
                  }

                  colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, this.pageCount);
                  break;
               case 1:
                  AppConfig.fontColor2 = this.savedColor;
                  colorSteps = colorGradient(AppConfig.fontColor1, AppConfig.fontColor2, this.pageCount);
                  break;
               case 2:
                  AppConfig.backgroundColor = this.savedColor;
                  break;
               case 3:
                  AppConfig.underlineColor = this.savedColor;
                  break;
               case 4:
                  AppConfig.indicatorColor = this.savedColor;
            }
         }

         this.dirty = true;
         AppCore.canvas.repaintAll();
      }

   }

   /**
    * Turns the screen a quarter further, cycling 0, 90, 180, 270 and back to 0.
    */
   public final void onOptions() {
      switch (AppConfig.rotateScreen) {
         case 0:
            AppConfig.rotateScreen = 1;
            break;
         case 1:
            AppConfig.rotateScreen = 2;
            break;
         case 2:
            AppConfig.rotateScreen = 3;
            break;
         default:
            AppConfig.rotateScreen = 0;
      }

      this.applyRotation();
   }

   /**
    * After the layout changes, the text is reloaded from the top line's byte offset, or from 0
    * when that line is not available.
    */
   private void applyRotation() {
      this.onHide();
      this.markDirty();
      int lineOffset = 0;
      int currentLineIndex = this.currentLineIndex();
      if (this.lines != null && this.lines.size() > currentLineIndex) {
         lineOffset = ((TextLine)this.lines.elementAt(currentLineIndex)).start;
      }

      this.scrollToOffset(lineOffset);
      AppCore.repaintCanvas();
   }

   private synchronized void scrollToOffset(int offset) {
      this.startLoad(offset, false);
   }

   /**
    * Each tick counts scrollCounter down; when it reaches zero the active mode takes one step (a
    * pixel, a line, a page, or one wave row) and the counter is reloaded from that mode's delay.
    * It returns true after a step and the base result otherwise.
    */
   public final boolean animate() {
      boolean handled = super.animate();
      switch (this.skipKeys) {
         case 0:
            return handled;
         case 1:
            --this.scrollCounter;
            if (this.scrollCounter > 0) {
               return handled;
            }

            this.dirty = true;
            this.scrollCounter = AppConfig.pixelScrollDelay;
            ++this.scrollOffset;
            this.checkBuffer(false);
            break;
         case 2:
            --this.scrollCounter;
            if (this.scrollCounter > 0) {
               return handled;
            }

            this.dirty = true;
            this.scrollCounter = AppConfig.lineScrollDelay;
            this.scrollOffset += this.lineSpacing;
            this.checkBuffer(false);
            break;
         case 3:
            --this.scrollCounter;
            if (this.scrollCounter > 0) {
               return handled;
            }

            this.dirty = true;
            this.scrollCounter = AppConfig.pageScrollDelay;
            this.scrollPages(true);
            // The page-scroll mode is set again after the page turn.
            this.skipKeys = 3;
            break;
         case 4:
            --this.scrollCounter;
            if (this.scrollCounter > 0) {
               return handled;
            }

            this.dirty = true;
            this.scrollCounter = AppConfig.waveScrollDelay;
            ++this.waveCount;
            // After pageCount wave rows the whole next page is in place, so the real page turn
            // happens and the count starts over.
            if (this.waveCount == this.pageCount) {
               this.waveCount = 0;
               this.scrollPages(true);
            }
      }

      return true;
   }

   /**
    * Joins the text of up to pages screens of lines starting at the top line; it gives an empty
    * string while less than a page is loaded and the tail is not loaded yet.
    */
   private String collectText(int pages) {
      if (this.lines != null && (this.tailLoaded || this.lines.size() >= this.pageCount)) {
         int currentLine = this.currentLineIndex();
         int count = 0;
         StringBuffer text = new StringBuffer();

         for(; currentLine < this.lines.size() && count < this.pageCount * pages; ++currentLine, ++count) {
            TextLine line = (TextLine)this.lines.elementAt(currentLine);
            text.append(line.text);
         }

         return text.toString();
      } else {
         return "";
      }
   }

   /**
    * Adds decoded lines and their heights; once more than 1024 lines are held, as many lines as
    * are added are dropped from the front.
    */
   private synchronized void appendChunk(TextLine[] newLines, boolean incrementHeight) {
      if (newLines == null) {
         return;
      }

      int size = this.lines.size();
      int count = newLines.length;
      // keep the line buffer bounded by dropping as many old lines as are added
      if (size > 1024) {
         // scrollOffset drops with each removed line, so the same text stays on top; for example
         // 1100 lines plus 200 new ones removes 200 lines and 200 line heights.
         for(int i = 0; i < count; ++i) {
            this.lines.removeElementAt(0);
            this.contentHeight -= this.lineSpacing;
            this.scrollOffset -= this.lineSpacing;
         }

         this.scrollOffset = this.scrollOffset < 0 ? 0 : this.scrollOffset;
      }

      for(int i = 0; i < count; ++i) {
         this.lines.addElement(newLines[i]);
         this.contentHeight += this.lineSpacing;
      }

      // The view can scroll only when the loaded text is taller than the view.
      this.scrollable = this.contentHeight > this.viewHeight;
      System.out.println("verticalOffset = " + this.scrollOffset + ", internalHeight = " + this.contentHeight);
   }

   protected final void refreshView() {
      this.checkBuffer(false);
   }

   /**
    * Reads ahead while the tail is not loaded and less than three view heights of text remain
    * below the position; for example viewHeight 300, scrollOffset 1200 and contentHeight 2000
    * trigger a read.
    */
   private synchronized void checkBuffer(boolean force) {
      if (!this.tailLoaded) {
         if (this.scrollOffset + this.viewHeight * 3 > this.contentHeight) {
            this.refillBuffer();
         }

      }
   }

   // converts ASCII upper-case letters to lower case in place
   static void toLowerCase(byte[] bytes) {
      // The array is changed in place, and a null array is ignored.
      if (bytes == null) {
         return;
      }

      for(int i = 0; i < bytes.length; ++i) {
         if (bytes[i] >= 65 && bytes[i] <= 90) {
            bytes[i] += 32;
         }
      }
   }

   /**
    * True when pattern equals data from offset onward; the caller must leave pattern.length bytes
    * after offset, or the array index fails. An empty pattern always matches.
    */
   static boolean matchesAt(byte[] pattern, byte[] data, int offset) {
      for(int i = 0; i < pattern.length; ++i) {
         if (pattern[i] != data[offset + i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Returns the shared application canvas.
    */
   static Navigator getDisplay() {
      return AppCore.canvas;
   }
}
