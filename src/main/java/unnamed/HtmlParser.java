/*
 * Turns a downloaded page into display items. onData drops line breaks, collapses whitespace and
 * splits the bytes into text runs and tags, and it skips the bodies of script, style, applet,
 * object, iframe and comment blocks. Text runs collect in a shared byte buffer; flushText decodes
 * that buffer with decodeText and the current charset into items added to the current ItemGroup.
 * handleTag reacts to each tag: it flushes text, changes colour, alignment or link state, starts
 * new groups, or builds form fields, select lists, images, rules and commands. Finished groups,
 * the title and the collected forms go to the AppCore given to onData, which must run first
 * because it creates the buffer and the first group.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Implements DataListener through onData; one instance keeps its url parts, form list and counters
 * between calls, while onData resets the per-page parse state.
 */
public final class HtmlParser implements DataListener {

 
  /**
   * Mode of the byte loop in onData: STATE_DATA for text, STATE_TAG while inside '<...>',
   * STATE_EMBEDDED while skipping the body of a script, style or similar block.
   */
  private byte parserState;

 
  /**
   * Read position in the page bytes during onData; it starts past a UTF-8 byte order mark.
   */
  private int index;

  /**
   * Name decodeText uses to turn bytes into text. onData sets UTF-8, or GBK for a page longer than
   * two bytes with no byte order mark; an xml encoding or meta charset later replaces it, with any
   * UTF variant normalised to UTF-8.
   */
  private String charset;

  /**
   * Set by </html>; it stops the byte loop in onData, so anything after that tag is ignored.
   */
  private boolean lastRead;

  /**
   * Group that text and tag items are currently added to; a paragraph alignment change or a table
   * cell with align or bgcolor hands it to the core and starts a new one.
   */
  private ItemGroup root;

  /**
   * Target of the open <a> element; while it is non-null, flushText turns buffered text into a
   * link to it.
   */
  private String link;

  /**
   * Current text colour, used by flushText only for non-link text; <font color> changes it and
   * </font> restores the configured default.
   */
  private int color;

  /**
   * Text bytes collected since the last flush. Option labels, textarea contents, title text and go
   * or onevent labels are also gathered here and taken out by their closing tags.
   */
  private ByteArrayOutputStream buffer;

  /**
   * Raw title bytes from </title>, decoded and sent to the core once the page is done; <card> sets
   * it to null so the card title stays.
   */
  private byte[] title;

  
  /**
   * True while the output already ends a line, so <p>, <td> and <li> do not add another newline
   * byte; appendText clears it when real text arrives, and </p> and </td> also clear it.
   */
  private boolean lineBreak;

  /**
   * Form that fields and postfields are added to; null outside a form.
   */
  private FormInfo form;

  /**
   * Forms by name, created on first use and passed to the core when it is a BrowserRequest; not
   * cleared between pages.
   */
  private Hashtable formList;

  /**
   * Counter for the names of unnamed forms: form1, form2 and so on.
   */
  private int formIndex;

  /**
   * Commands built from menu item tags.
   */
  private Vector commands;

  /**
   * Alignment of the current paragraph, compared on each <p> to decide whether a new group is
   * needed.
   */
  private int parAlign;

  /**
   * Textarea being built; it is only added to the group at </textarea>, after its text has been
   * collected.
   */
  private InputField inputField;

  /**
   * Select list open between <select> and </select>; option values and labels are added to it.
   */
  private SelectElement selectElement;

  /**
   * Set by an option's selected attribute and used at </option>, when the label just added is
   * selected.
   */
  private boolean selectFlag;

  /**
   * Core that receives groups, images, colours, titles and commands; set by onData.
   */
  private AppCore uicore;

   
 
  /**
   * Parts of the last page url from StringUtils.resolveUrl, kept across calls and passed back to
   * it with each new url and each image src.
   */
  private String protocol;

 
  private String host;

 
  private String path;

 
  private String queryString;

  
  private String target;

  /**
   * Counter for the names of buttons made by <go>: submit1, submit2 and so on.
   */
  private byte submitIndex;

  /**
   * Index into embeddedOpenTags and embeddedCloseTags of the block being skipped, or -1 when none.
   */
  private int embeddedTagIndex;

  private static final String[] TAGS = {
          "<a ", "</a>",
          "<br>", "<br ", "<br/>",
          "<em>", "<em ", "</em>",
          "<font", "</font>",
          "<hr>", "<hr ", "</hr>",
          "<i>", "<i ", "</i>",
          "<img ", "</img>",
          "<meta ", "</meta>",
          "<option ", "</option>",
          "<p>", "<p ", "</p>",
          "<select ", "</select>",
          "<small", "</small>",
          "<strong", "</strong>",
          "<table", "</table>",
          "<td", "</td>",
          "<title", "</title>",
          "<tr", "</tr>",
          "<u>", "<u >", "</u>" };

 
  /**
   * Tags whose bodies are skipped; the same position in embeddedCloseTags holds the tag that ends
   * each one.
   */
  private final byte[][] embeddedOpenTags =
      new byte[][] {
          "<applet".getBytes(), "<object".getBytes(),
          "<iframe".getBytes(), "<script".getBytes(),
          "<style".getBytes(), "<!--".getBytes() };

 
  /**
   * Matched by endsWith without their final character, since the '>' that triggers the check is
   * that character.
   */
  private final byte[][] embeddedCloseTags =
      new byte[][] {
          "</applet>".getBytes(), "</object>".getBytes(),
          "</iframe>".getBytes(), "</script>".getBytes(),
          "</style>".getBytes(), "-->".getBytes() };

  private final String[] CM_TAGS = {
      "<link", "</link>", "<body", "</body>", "<div", "</div>", "<span",
      "</span>" };

  private static final int STATE_DATA = 1;
  private static final int STATE_TAG = 2;
  private static final int STATE_EMBEDDED = 3;

  /**
   * Gives the fields their start values; buffer stays null until onData creates it, so handleTag
   * and flushText can only run from within onData.
   */
  public HtmlParser() {
    parserState = STATE_DATA;
    index = 0;
    charset = "UTF-8";
    lastRead = false;
    root = null;
    link = null;
    color = 0;
    buffer = null;
    // After the first page onData leaves an empty array here, so later pages only get a title from
    // </title>.
    title = "html".getBytes();
    lineBreak = true;
    form = null;
    formList = null;
    formIndex = 1;
    commands = new Vector();
    parAlign = Graphics.LEFT;
    inputField = null;
    selectElement = null;
    selectFlag = false;
    uicore = null;
    protocol = "";
    host = "";
    path = "";
    queryString = "";
    target = "";
    submitIndex = 1;
    embeddedTagIndex = -1;
  }

  /**
   * Acts on one complete tag, '<' through '>'. The first ten bytes after '<' are copied into a
   * lowercase token, and the tag is chosen by its first byte and up to five more. Bytes past the
   * tag's end stay zero, so "<p>" gives 'p', '>' and zeros. Attributes are read from the decoded
   * tag text, so entities in values are already resolved.
   */
  private void handleTag (byte[] content) {

    if (content == null || content.length == 0) {
      return;
    }

    byte[] token = new byte[10];
    // Copies at most ten bytes and at most the tag's length minus one, so a three-byte tag copies
    // two.
    System.arraycopy (content, 1, token, 0,
                      (content.length > token.length ? 10
                          : content.length - 1));
    byte b;
    // Lowercases ASCII letters A to Z only, by adding 32.
    for (int i = 0; i < token.length; i++) {
      b = token[i];
      if (b >= 65 && b <= 90) {
        b += 32;
      }
      token[i] = b;
    }

    String tagContent = "";
    try {
    
      // decodeText rewrites the given array in place; content is the caller's copy of the tag
      // bytes.
      tagContent = decodeText (content);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Bytes two to six of the name; which tag matched is checked by comparing them with ASCII
    // letter codes.
    byte b1 = token[1];
    byte b2 = token[2];
    byte b3 = token[3];
    byte b4 = token[4];
    byte b5 = token[5];

    switch (token[0]) {
      case 97:// 'a'
        // Only "<a " with a space sets a link or anchor target; "<a>" falls to the else branch and
        // does nothing.
        if (b1 == 32) {
          link = getAttribute (tagContent, "href");
          // With no href, a name attribute becomes a "#name" link item, added after the text
          // before it is flushed.
          if (link == null) {
          
        	String name = 
        		getAttribute (tagContent, "name");
            if (name != null) {
              if (root != null) {
                flushText();
                root.addItem (new LinkItem ("#" + name));
              }
            }

            return;
          }
          // The pending text belongs before the link, so link is cleared while flushing and then
          // restored; otherwise that text would become part of the link.
          String s = link;
          link = null;
          flushText();
          link = s;
        } else {
          // <anchor> starts a form that is only registered at </anchor>.
          if (b1 == 110 && b2 == 99 && b3 == 104 && b4 == 111 && b5 == 114) {
            // <anchor>
            flushText();
            form = new FormInfo();
            return;
          }

          break;
        }
        break;

      case 47:// '/'
      
        // </a>: the text so far becomes the link item, then the link state ends.
        if (b1 == 97 && b2 == 62) {
          flushText();
          link = null;
        } else if (b1 == 97 && b2 == 110 && b3 == 99 && b4 == 104 && b5 == 111) {
          // </anchor> registers the form and drops any buffered text.
          registerForm (form);
          form = null;
          buffer.reset();
        } else if (b1 == 98 && b2 == 62) {

        } else if (b1 == 102 && b2 == 111 && b3 == 110 && b4 == 116
            && b5 == 62) {
          // Flushing first keeps the text before </font> in its colour.
          flushText();
          color = ConfigLoader.DEFAULT_FONT_COLOR;
        } else if (b1 == 103 && b2 == 111) {

          break;
        } else if (b1 == 102 && b2 == 111 && b3 == 114 && b4 == 109) {
          // </form>
          form = null;
        } else if (b1 == 104 && b2 == 114 && b3 == 62) {

        } else if (b1 == 104 && b2 == 116 && b3 == 109 && b4 == 108
            && b5 == 62) {
          // Ends the main loop in onData.
          lastRead = true;

          break;
        } else if ( (b1 == 105 && b2 == 109 && b3 == 103 && b4 == 62)
            || (b1 == 108 && b2 == 105 && b3 == 62)
            || (b1 == 109 && b2 == 101 && b3 == 116 && b4 == 97 && b5 == 62)) {

        } else if (b1 == 111 && b2 == 110 && b3 == 101 && b4 == 118
            && b5 == 101) {
          // </onevent>
          try {
            String onEvent = decodeText (buffer.toByteArray());
            TextItem eventLink = null;
            if (onEvent == null || "".equals (onEvent)) {
              onEvent = "go";
            }
            eventLink = new TextItem (onEvent);
            eventLink.setName ("");
            eventLink.setLinkStyle (true);
            root.addItem (eventLink);
            if (eventLink != null) {
              if (onEvent.toLowerCase().startsWith ("script://")) {
                CommandDispatcher.dispatch (eventLink, onEvent);
              }
              if (form != null) {
                form.addField (eventLink.getName());
              }
            }
            form = null;
            buffer.reset();
          } catch (Exception e) {
            return;
          }
        } else if (b1 == 111 && b2 == 112 && b3 == 116 && b4 == 105) {
          // </option>: the buffered text becomes the label of the option whose value came from
          // <option>; if that option was marked selected, the label just added is selected.
          if (selectElement != null) {
            if (buffer.size() > 0) {
              try {
                String option = decodeText (buffer.toByteArray());
                selectElement.addItem (option);
                if (selectFlag) {
                  selectElement.select (selectElement.getItems().size() - 1);
                }
                buffer.reset();
              } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
              }
            }
          }
          selectFlag = false;
        } else if (b1 == 112 && b2 == 62) {
          // </p>
          lineBreak = false;
        } else if (b1 == 115 && b2 == 101 && b3 == 108 && b4 == 101
            && b5 == 99) {
          // </select> adds the finished list to the group and records its name in the open form.
          if (selectElement != null) {
            root.addItem (selectElement);
            if (form != null) {
              form.addField (selectElement.getName());
            }
            selectElement = null;
          }
        } else if (b1 == 115 && b2 == 109 && b3 == 97 && b4 == 108
            && b5 == 108) {

        } else if (b1 == 115 && b2 == 116 && b3 == 114 && b4 == 111
            && b5 == 110) {

        } else if (b1 == 116 && b2 == 105 && b3 == 116 && b4 == 108
            && b5 == 101) {
          // </title> keeps the raw bytes; they are decoded at the end of onData with the charset
          // in force then.
          if (buffer.size() > 0) {
            title = buffer.toByteArray();
            buffer.reset();
          }
        } else if (b1 == 116 && b2 == 97 && b3 == 98 && b4 == 108
            && b5 == 101) {

        } else if (b1 == 116 && b2 == 101 && b3 == 120 && b4 == 116
            && b5 == 97) {
          // </textarea> gives the field its buffered text, then adds it to the group and the open
          // form.
          if (inputField != null) {
            if (buffer.size() > 0) {
              try {
                String text = decodeText (buffer.toByteArray());
                inputField.setText (text);
                buffer.reset();
              } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
              }
            }
            root.addItem (inputField);
            if (inputField != null) {
              if (form != null) {
                form.addField (inputField.getName());
              }
            }
            inputField = null;
          }
        } else if (b1 == 116 && b2 == 100 && b3 == 62) {
          // </td> clears lineBreak; if the cell's group has a non-default background, that group
          // is closed so the colour covers only this cell.
          lineBreak = false;
          if (root.getBackground().intValue() != ConfigLoader.DEFAULT_BG_COLOR) {
            lineBreak = true;
            flushText();
            uicore.addItem (root);
            root = new ItemGroup();
          }
        }
        break;

      case 33:
        if (b1 == 45 && b2 == 45) {

        }
        break;

      case 98:
        // <br>, "<br " and <br/> add a newline byte to the text buffer rather than flushing, so
        // the break stays inside the same text item.
        if (b1 == 114 && (b2 == 62 || b2 == 32 || b2 == 47)) {
          // <br>
          try {
            buffer.write (new byte[] {10});
          } catch (IOException ex) {
          }
        } else if (b1 == 111 && b2 == 100 && b3 == 121) {
          // <body>
          String bgColor = getAttribute (tagContent, "bgcolor");
          // <body bgcolor> sets the core's colour, falling back to the configured background; a
          // rule item of style 1 is then added and lineBreak set.
          uicore.setColor (parseColor (bgColor, ConfigLoader.backgroundColor));
          root.addItem (new RuleItem (1));
          lineBreak = true;
        }
        break;

      case 102:
        // font color: 0xff000000 is the fallback, so a missing or unparsable colour leaves color
        // unchanged, and text is flushed only when the colour really changes.
        if (b1 == 111 && b2 == 110 && b3 == 116 && b4 == 32) {
          String c = getAttribute (tagContent, "color");

          int styleColor = parseColor (c, 0xff000000);
          if (styleColor != 0xff000000) {
            if (styleColor != color) {
              flushText();
            }
            color = styleColor;
          }
        } else if (b1 == 111 && b2 == 114 && b3 == 109) {

          // <form>: method is POST only for "post" in any case, otherwise GET; the form is
          // registered at once, and later fields are added to the same object.
          form = new FormInfo();
          form.url = getAttribute (tagContent, "action");

          getAttribute (tagContent, "enctype");

          form.name = getAttribute (tagContent, "name");
          String method = getAttribute (tagContent, "method");
          if (method != null && "post".equals (method.toLowerCase())) {
            form.method = "POST";
          } else {
            form.method = "GET";
          }

          registerForm (form);
        }
        break;

      case 104:
        if (b1 == 116 && b2 == 109 && b3 == 108) {
          "http://browser.example".equals (getAttribute (tagContent, "xmlns"));
        } else if (b1 == 114 && (b2 == 62 || b2 == 32)) {
          // <hr>: flushes text, then builds a style-2 rule. An optional size sets its thickness,
          // and any style attribute switches it to stroke style 1; its colour defaults to the
          // current text colour and gets 0xFF in its top byte.
          flushText();

          String hrSize = getAttribute (tagContent, "size");
          RuleItem style = new RuleItem (2);

          if (hrSize != null) {
            try {
              style.setThickness (Integer.parseInt (hrSize));
            } catch (NumberFormatException nfe) {
            }
          }

          String hrStyle = getAttribute (tagContent, "style");
          if (hrStyle != null) {
            style.resetStrokeStyle (1);
          }

          int hrColor = parseColor (getAttribute (tagContent, "color"), color);
          style.setColor (0xFF000000 | hrColor);

          root.addItem (style);
        }
        break;

      case 105:

        if (b1 == 32) {

        } else if (b1 == 62) {

        } else if (b1 == 109 && b2 == 103 && b3 == 32) {
          // <img>: the src is resolved with the current url parts and the first four results are
          // joined into the image path; the image is registered with the core as well as added to
          // the group.
          flushText();
          // <img src=""/>
         
          String imageRef = getAttribute (tagContent, "src");
       	  
          	String[] fullPaths = StringUtils.resolveUrl
                              (imageRef, protocol, host, path,  queryString);
          
          	String fullPath = fullPaths[0] + fullPaths[1] + fullPaths[2] +
                              fullPaths[3];
          ImageItem image = new ImageItem (fullPath);
          uicore.addImage (image);
          root.addItem (image);
        } else if (b1 == 110 && b2 == 112 && b3 == 117 && b4 == 116
            && b5 == 32) {

          // <input>: type defaults to text, value to an empty string, and size to -100 when absent
          // or not a number. Text, password and hidden types make input fields, hidden ones
          // disabled; button and submit make text items, and an unlabelled submit reads "submit".
          // Image and unknown types make nothing.
          flushText();
         
          String type = getAttribute (tagContent, "type");
          String name = getAttribute (tagContent, "name");
          String s = getAttribute (tagContent, "size");
          String v = getAttribute (tagContent, "value");
          v = (v == null ? "" : v);
          int size = -100;
          if (s != null) {
            try {
              size = Integer.parseInt (s);
            } catch (NumberFormatException nfe) {
            }
          }
          type = (type == null ? "text" : type);
          ListEntry input = null;
          s = type.toLowerCase();
          if ("text".equals (s)) {
            input = new InputField (size, v);
            input.setName (name);
            input.setText (v);
            root.addItem (input);
          } else if ("password".equals (s)) {
            input = new InputField (size, v);
            input.setName (name);
            input.setText (v);
            root.addItem (input);
          } else if ("button".equals (s)) {
            input = new TextItem (v);
            input.setName (name);
            input.setText (v);
            root.addItem (input);
          } else if ("submit".equals (s)) {
            v = ("".equals (v) ? s : v);
            input = new TextItem (v);
            input.setName (name);
            input.setText (v);
            root.addItem (input);
          } else if ("image".equals (s)) {

          } else if ("hidden".equals (s)) {
            input = new InputField (size, v);
            input.setName (name);
            input.setText (v);
            input.setEnabled (false);
            root.addItem (input);
          }

          if (input != null) {
            
            if (v.toLowerCase().startsWith ("script://")) {
              CommandDispatcher.dispatch (input, v);
            }
            if (form != null) {
              form.addField (input.getName());
            }
          }
        }
        break;

      case 111:
        if (b1 == 110 && b2 == 101 && b3 == 118 && b4 == 101 && b5 == 110) {

        } else if (b1 == 112 && b2 == 116 && b3 == 105 && b4 == 111
            && b5 == 110) {
          // An <option> outside a select is ignored.
          if (selectElement == null) {
            break;
          }
          // <option  .../>
          String value = getAttribute (tagContent, "value");
          // Its value is stored now and its label at </option>; a bare selected attribute counts,
          // because getAttribute returns an empty string, not null, for it.
          value = (value == null ? "" : value);
          selectElement.addValue (value);
          String selected = getAttribute (tagContent, "selected");
          if (selected != null) {
            selectFlag = true;
          }
        }
        break;

      case 99:
        // <card>: clearing title stops onData from overwriting the card title at the end; the
        // title attribute wins, then the id, then a fixed label.
        if (b1 == 97 && b2 == 114 && b3 == 100) {
          // <card>
          title = null;

          String t = getAttribute (tagContent, "title");
          if (t == null) {
            t = getAttribute (tagContent, "id");
            if (t != null) {
              t = "<card id>: " + t;
              uicore.setTitle (t);
            } else {
              uicore.setTitle ("<card id>");
            }
          } else {
            uicore.setTitle (t);
          }
        } else if (b1 == 111 && b2 == 109 && b3 == 109 && b4 == 97
            && b5 == 110) {
          // <command>
          String position = getAttribute (tagContent, "position");
          String name = getAttribute (tagContent, "name");
          String destination = getAttribute (tagContent, "value");
          destination = (destination == null ? "" : destination);
          name = (name == null ? "" : name);
          MenuCommand mc = null;
          // <command>: position right gives an EXIT command, anything else OK; the value becomes
          // the command's text.
          if (position != null && "right".equals (position.toLowerCase())) {
            mc = new MenuCommand (name, Command.EXIT,
                                  1);
          } else {
            mc = new MenuCommand (name, Command.OK,
                                  1);
          }
          mc.setText (destination);
          uicore.setCommand (mc);
        }
        break;

      case 103:// 'g'
        // <go> inside a form: buffered text becomes a link-style submit button named submit1,
        // submit2 and so on. The form takes its url from href, gets its method, is registered and
        // gains the button as a field.
        if (b1 == 111 && form != null) {
          String label;
          // button handle
          TextItem button = null;
          if (buffer.size() > 0) {
            try {
              label = decodeText (buffer.toByteArray());
              button = new TextItem (label);
              button.setName ("submit" + (submitIndex++));
              button.setLinkStyle (true);
              root.addItem (button);
            } catch (Exception e) {
              e.printStackTrace();
            }
            buffer.reset();
          }
          form.url = getAttribute (tagContent, "href");
          String method = getAttribute (tagContent, "method");
          if (method != null && "post".equals (method.toLowerCase())) {
            form.method = "POST";
          } else {
            form.method = "GET";
          }
          registerForm (form);
          if (button != null) {
            form.addField (button.getName());
          }
        }
        break;

      case 112:
        // <p>: a new alignment flushes text and, if the group already holds items, closes it, so
        // each group has one alignment. The same alignment only adds a newline, and only if the
        // output does not already end a line.
        if (b1 == 62 || b1 == 32) {
          // <p>
          String pAlign = getAttribute (tagContent, "align");
          int al = Graphics.LEFT;
          if (pAlign != null) {
            String s = pAlign.toLowerCase();
            if ("center".equals (s)) {
              al = Graphics.HCENTER;
            } else if ("right".equals (s)) {
              al = Graphics.RIGHT;
            }
          }

          if (al != parAlign) {
            if (buffer.size() > 0) {
              flushText();
            }

            if (root.getChildCount() > 0) {
              uicore.addItem (root);
              root = new ItemGroup();
            }
            root.setAlignment (al);
          } else {
            if (!lineBreak) {
              try {
                buffer.write (new byte[] {10});
              } catch (IOException ex) {
              }
            }
          }

          parAlign = al;
        } else if (b1 == 111 && b2 == 115 && b3 == 116 && b4 == 102
            && b5 == 105) {
          // <postfield>

          flushText();

          // <postfield>: name and value go straight into the open form.
          String fn = getAttribute (tagContent, "name");

          String fv = getAttribute (tagContent, "value");

          if (form != null) {
            form.addField (fn, fv);
          }
        }
        break;

      case 63:// '?'
        // <?xml ...?>: the encoding attribute sets the charset, each UTF variant becoming UTF-8;
        // no encoding means UTF-8.
        String namespace = getAttribute (tagContent, "encoding");

        if (namespace != null) {
          // check encoding.
          charset = namespace.toUpperCase();
          if (charset.startsWith ("UTF")) {
            charset = "UTF-8";
          }
        } else {
          charset = "UTF-8";
        }
        break;

      case 115:
        // <select>: text is flushed so it stays before the list.
        if (b1 == 101 && b2 == 108 && b3 == 101 && b4 == 99 && b5 == 116) {
          // <select>
          flushText();
          selectElement = new SelectElement();
          String name = getAttribute (tagContent, "name");
          if (name != null) {
            selectElement.setName (name);
          }
        } else if (b1 == 109 && b2 == 97 && b3 == 108 && b4 == 108) {

        } else if (b1 == 116 && b2 == 114 && b3 == 111 && b4 == 110) {

        }
        break;

      case 109:
        // <meta>: same normalising as the xml encoding, but no charset leaves it unchanged.
        // content="text/html; charset=gbk" also works, since getAttribute finds charset inside
        // that value and stops at the closing quote, giving GBK.
        if (b1 == 101 && b2 == 116 && b3 == 97) {
          String c = getAttribute (tagContent, "charset");
          if (c != null) {
            charset = c.toUpperCase();
            if (charset.startsWith ("UTF")) {
              charset = "UTF-8";
            }
          }
        } else if (b1 == 101 && b2 == 110 && b3 == 117 && b4 == 105) {
          // menu
          String name = getAttribute (tagContent, "name");

          String type = getAttribute (tagContent, "type");

          String value = getAttribute (tagContent, "value");

          String click = getAttribute (tagContent, "onclick");
          
          // Tags starting "<menui" add an OK command labelled with LocalizedStrings' text for the
          // name attribute.
          Command command = new Command
          					((LocalizedStrings.get (name)), Command.OK, 1);
          commands.addElement (command);
        }
        break;

      case 116:
        // "<td>" or "<td ": without align or bgcolor only a newline is added. Otherwise the
        // current group is handed over, and a new one takes the cell's alignment and, if valid,
        // its background.
        if (b1 == 100) {
        // <td>
          if (b2 != 62 && b2 != 32) {
            break;
          }

          String align = getAttribute (tagContent, "align");
          // This local color hides the colour field within this block.
          String color = getAttribute (tagContent, "bgcolor");

          if (align == null && color == null) {
            if (!lineBreak) {
          
              try {
                buffer.write (new byte[] {10});
              } catch (IOException ex) {

              }
            }
            break;
          }
          flushText();

          uicore.addItem (root);
          root = new ItemGroup();

          if (align != null) {
            align = align.toLowerCase();
          }
          if ("center".equals (align)) {
            root.setAlignment (Graphics.HCENTER);
          } else if ("right".equals (align)) {
            root.setAlignment (Graphics.RIGHT);
          }
          // 0xffffffff is the fallback, so a missing or unparsable bgcolor leaves the background
          // unset.
          int tableColor = parseColor (color, 0xffffffff);
          if (0xffffffff != tableColor) {
            root.setBackground (new Integer (tableColor));
          }

        } else if (b1 == 97) {
         
          if (b2 == 98 && b3 == 108 && b4 == 101) {
            
          }
        } else if (b1 == 114) {
          if (b2 != 62 && b2 == 32) {

          }
        } else if (b1 == 105 && b2 == 116 && b3 == 108 && b4 == 101) {

        } else if (b1 == 101 && b2 == 120 && b3 == 116 && b4 == 97
            && b5 == 114) {
          // <textarea>
          flushText();

          // <textarea>: cols defaults to -100 and rows to 1 when missing or not numbers; the field
          // waits in inputField for its text until </textarea>.
          String tname = getAttribute (tagContent, "name");

          String scol = getAttribute (tagContent, "cols");
          int col = -100;
          if (scol != null) {
            try {
              col = Integer.parseInt (scol);
            } catch (NumberFormatException ex) {
              col = -100;
            }
          }

          int row = 1;
          String srow = getAttribute (tagContent, "rows");
          if (srow != null) {
            try {
              row = Integer.parseInt (srow);
            } catch (NumberFormatException ex) {
              row = 1;
            }
          }
          inputField = new InputField (col, "");
          inputField.setName (tname);
          inputField.setVisibleLines (row);
        }
        break;

      case 108:
        // <li> adds a newline unless the output already ends a line.
        if (b1 == 105 && (b2 == 62 || b2 == 32)
            && !lineBreak) {
          try {
            buffer.write (new byte[] {10});
          } catch (IOException ex) {

          }
        }
        break;

      case 117:
        if (b1 == 62) {

        } else if (b1 == 32) {
          // <u ...> <u>
        }
        break;
    }
  }

  /**
   * Stores a form in formList under its name, giving an unnamed one the next formN name. A form
   * registered twice keeps its generated name, and a different form with the same name replaces
   * the earlier entry.
   */
  private void registerForm (FormInfo myform) {
    String name = myform.name;
    if (name == null || "".equals (name) || "".equals (name)) {
      myform.name = "form" + (formIndex++);
    }
    if (formList == null) {
      formList = new Hashtable();
    }
    formList.put (myform.name, myform);
  }

  /**
   * Adds a text run to the buffer unless it is empty or only spaces and tabs, so whitespace
   * between tags neither makes items nor clears lineBreak.
   */
  private void appendText (byte[] text) {

    if (text == null || text.length == 0) {
      return;
    }

    boolean blank = true;
    for (int i = 0; i < text.length; i++) {
      if (text[i] == 9 || text[i] == 32 || text[i] == 12288) {
        continue;
      }
      blank = false;
      break;
    }

    if (blank) {
      return;
    }

    if (buffer.size() != 0) {
      try {
        buffer.write (text);
      } catch (IOException e) {
      }
      lineBreak = false;
      return;
    }

    try {
      buffer.write (text);
      lineBreak = false;
    } catch (IOException ex) {
    }
  }

  /**
   * Turns the buffered bytes into one ButtonCommand carrying the current link, coloured only when
   * it is not a link, and empties the buffer. With nothing buffered it does nothing; if the
   * charset is unsupported, the bytes stay buffered.
   */
  private void flushText() {

    if (buffer.size() == 0) {
      return;
    }
    try {
      String text = decodeText (buffer.toByteArray());
      
    	  ButtonCommand lastText = 
	        new ButtonCommand (text, link);

      if (link == null) {
        lastText.setTextColor (color);
      }

      root.addItem (lastText);
      buffer.reset();
    } catch (UnsupportedEncodingException ex) {
    }
  }

  /**
   * Resolves entities in place, writing at index while reading at start, then builds the string
   * from the first index bytes with the current charset. Handles &#x..; hex references, &nbsp; as
   * a space, &copy; as "(c)", &amp;, &lt;, &gt; and &quot;; any other '&' is copied as is. The
   * array passed in is changed.
   */
  private String decodeText (byte[] text) throws UnsupportedEncodingException {

    int start = 0;
    int index = 0;
    StringBuffer digits = new StringBuffer (4);
    while (start < text.length) {

      // &#xxx;
      if (text[start] == 38 /* & */) {
        // A hex reference needs at least eight bytes from the '&' to the end of the text.
        // "&#x263A;" at offset 0 of an eight-byte array passes since 0 < 1; its digits parse to
        // 9786, which in UTF-8 becomes three bytes written over the eight read.
        if (start < text.length - 7 && text[start + 1] == 35 /* # */
            && (text[start + 2] == 120 /* x */
                || text[start + 2] == 88 /* X */)) {

          digits.delete (0, digits.length());
          int i = 3;
          while (start + i < text.length && text[start + i] != 59 /* ; */) {
            digits.append ( (char) text[start + i]);
            i++;
          }

          int ich = -1;
          if (start + i < text.length && digits.length() > 0) {
            try {
              ich = Integer.parseInt (digits.toString(), 16);
            } catch (NumberFormatException nfe) {
              ich = -1;
            }
          }
          // With no ';' before the end, no digits or bad hex, the '&' is copied and scanning
          // resumes after it.
          if (ich < 0) {
            text[index++] = text[start++];
            continue;
          }

          start += i + 1;
          // hex.
          String tmp = "" + ( (char) ich);
          // UTF-8 and UNICODE both emit UTF-8, GBK and GB2312 use DotFontRenderer, and anything
          // else keeps the low byte of the character.
          byte[] tmpbytes;
          if ("UTF-8".equals (charset)) {
            tmpbytes = tmp.getBytes ("UTF-8");
          } else if ("UNICODE".equals (charset)) {
            tmpbytes = tmp.getBytes ("UTF-8");
          } else if ("GBK".equals (charset)) {
            tmpbytes = DotFontRenderer.toBytes (tmp);
          } else if ("GB2312".equals (charset)) {
            tmpbytes = DotFontRenderer.toBytes (tmp);
          } else {
            tmpbytes = new byte[] { (byte) tmp.charAt (0)};
          }
          for (int ti = 0; ti < tmpbytes.length; ti++) {
            text[index++] = tmpbytes[ti];
          }
          continue;
        } else if (start < text.length - 5 && text[start + 1] == 110
            && text[start + 2] == 98 // nbsp;
            && text[start + 3] == 115 && text[start + 4] == 112
            && text[start + 5] == 59) {
          // Each named entity's output is shorter than its input, so writing in place never
          // overtakes reading.
          text[index++] = 32;
          start += 6;
          continue;
        } else if (start < text.length - 5 && text[start + 1] == 99
            && text[start + 2] == 111 // copy;
            && text[start + 3] == 112 && text[start + 4] == 121
            && text[start + 5] == 59) {
          text[index++] = (byte) '(';
          text[index++] = (byte) 'c';
          text[index++] = (byte) ')';
          start += 6;
          continue;
        } else {
          if (start < text.length - 4 && text[start + 1] == 97
              && text[start + 2] == 109 // amp;
              && text[start + 3] == 112 && text[start + 4] == 59) {
            text[index++] = (byte) '&';
            start += 5;
            continue;
          } else {
            if (start < text.length - 3 && text[start + 1] == 108
                && text[start + 2] == 116 // lt;
                && text[start + 3] == 59) {
              text[index++] = (byte) '<';
              start += 4;
              continue;
            } else if (start < text.length - 3 && text[start + 1] == 103
                      && text[start + 2] == 116
                      && text[start + 3] == 59) {
               text[index++] = (byte) '>';
               start += 4;
               continue;
            } else if (start < text.length - 5 && text[start + 1] == 113
                      && text[start + 2] == 117
                      && text[start + 3] == 111
                      && text[start + 4] == 116
                      && text[start + 5] == 59) {
               text[index++] = '"';
               start += 6;
               continue;
            } else {

              text[index++] = text[start++];
              continue;
            }
          }
        }
      }

      text[index++] = text[start++];
    }

    String result = "";
    if ("UTF-8".equals (charset) || "UNICODE".equals (charset)) {
      // the bytes are UTF-8 here: a UTF-16 page was turned into UTF-8 before parsing
      result = new String (text, 0, index, "UTF-8");
    } else {
      if ("GBK".equals (charset)) {
        result = DotFontRenderer.decodeBytes (text, 0, index);
      } else if ("GB2312".equals (charset)) {
        result = DotFontRenderer.decodeBytes (text, 0, index);
      } else {
        result = new String (text, 0, index, "ISO-8859-1");
      }
    }

    return result;
  }

  /**
   * Reads the hex digits after a leading '#', so "#ff8000" gives 0xff8000; null, empty strings,
   * values without '#' and bad hex return fallback.
   */
  private static int parseColor (String color, int fallback) {
    if (color == null || color.length() <= 0 || color.charAt (0) != '#') {
      return fallback;
    }

    color = color.substring (1);
    int result = fallback;
    try {
      result = Integer.parseInt (color, 16);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Compares array from its first byte with target over the shorter of the two lengths, so the
   * bytes of "<script type=..." match "<script"; either array null or empty gives false.
   */
  private static boolean startsWith (byte[] array, int offset, byte[] target,
                                 int maxlen) {
    if (array == null || target == null
        || array.length == 0 || target.length == 0
        || array.length <= 0 || target.length <= 0) {
      return false;
    }
    int realLen = array.length;
    realLen = realLen > target.length ? target.length : realLen;
    for (int i = 0; i < realLen && i < array.length; i++) {
      if (array[i] != target[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the min(alen, tlen) bytes just before array[alen] equal those just before
   * target[tlen]; both lengths must be below the array sizes. onData passes the position of the
   * '>' just stored and the close tag's length minus one, so for "-->" it compares the two bytes
   * before '>' with "--".
   */
  private static boolean endsWith (byte[] array, int alen, byte[] target,
                                   int tlen) {
    if (array == null || target == null
        || array.length == 0 || target.length == 0
        || array.length <= alen || target.length <= tlen) {
      return false;
    }
    int realLen = Math.min (alen, tlen);
    for (int i = realLen; i > 0; i--) {
      if (array[alen - i] != target[tlen - i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the value following the given attribute name in a tag, or null
   * when the attribute is absent.
   */
  private static String getAttribute (String s, String name) {

    StringBuffer sb = new StringBuffer();
    // The name is found as a substring anywhere in the tag, ignoring case, and the value is read
    // from just after it.
    int p = s.toLowerCase().indexOf (name.toLowerCase());
    if (p == -1) {
      return null;
    }
    p += name.length();

    // Before the value starts, spaces, '=' and '?' are skipped; a quote starts a quoted value and
    // sets comma to it, and any other character starts an unquoted one with comma left as a space.
    boolean started = false;
    char comma = 32;
    while (p < s.length()) {
      char c = s.charAt (p++);
      switch (c) {
        case 32: // ' '
          // An unquoted value ends at a space; inside quotes, spaces are kept.
          if (started && comma == 32) {
            return sb.toString();
          } else if (started) {
            sb.append (c);
          }
          break;

        case 63: // '?'
        case 61: // '='
          if (started) {
            sb.append (c);
          }
          break;

        case 34: // '"'
        case 39: // '\''
          if (!started) {
            started = true;
            comma = c;
          } else if (comma == c || comma == 32) {
            return sb.toString();
          } else {
            sb.append (c);
          }
          break;
        
        // '>' always ends the value, so a bare attribute such as selected yields an empty string
        // rather than null.
        case 62: 
          // '>'
          return sb.toString();

        default:
          started = true;
          sb.append (c);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Parses a page into item groups and hands them to the given core.
   */
  public final void onData (AppCore core, String url, byte[] data,
                            boolean wmlc) throws IOException {
    // A null page does nothing and no state is reset.
    if (data == null) {
      return;
    }

    // Per-page state is reset here; forms, counters, the title and the url parts carry over from
    // earlier calls.
    uicore = core;
    parserState = STATE_DATA;
    index = 0;
    charset = "UTF-8";
    lastRead = false;
    root = new ItemGroup();
    link = null;
    color = ConfigLoader.DEFAULT_FONT_COLOR;

    String[] urlParts = null;
    // Without a url, the page becomes a single localized message item.
    if (url == null) {
      root.addItem (
    		  new ButtonCommand 
    		        (LocalizedStrings.get (
    		        ("not valid url!"))));
      uicore.addItem (root);
      return;
    }

    // The previous page's parts go to resolveUrl with the new url, and its five results replace
    // them.
    urlParts = StringUtils.resolveUrl
              (url, protocol, host, path, queryString);
    protocol = urlParts[0];
    host = urlParts[1];
    path = urlParts[2];
    queryString = urlParts[3];
    target = urlParts[4];

    // The buffer must exist before any tag or text is handled.
    buffer = new ByteArrayOutputStream();
    int tempPos = 0;
    // Only pages longer than two bytes are checked for a byte order mark. A UTF-8 mark is skipped,
    // and a page without a mark is treated as GBK until an encoding or charset tag says otherwise.
    if (data.length > 2) {
      if (data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
        // UTF-16LE is turned into UTF-8 first, as this parser works on single bytes
        data = AppState.decodeUtf16 (data, 2, data.length).getBytes ("UTF-8");
        index = 0;
      } else if (data[0] == (byte) 0xef
                 && data[1] == (byte) 0xbb
                 && data[2] == (byte) 0xbf) {
        index = 3;
      } else {
        charset = "GBK";
        index = 0;
      }
    }
    // Compacts the bytes in place: tempPos is where the current text or tag is written inside
    // data, always behind the read position index, so overwriting never loses unread bytes.
    for ( ; index < data.length && !lastRead; ) {

      byte ch = (data[index++]);
      byte n = 0;
      switch (ch) {

        // Line breaks are dropped in every state.
        case 10: 
        // '\n'
        case 13: 
          // '\r'
          break;

        case 9: // '\t'
        case 32: // ' '
          // In a tag, each tab or space becomes one space; in text, a run becomes one space and
          // leading space is dropped; inside a skipped block they are discarded.
          if (parserState == STATE_TAG) {
            data[tempPos++] = 32;
          } else if (parserState == STATE_DATA) {
            // collapse runs of whitespace in text
            if (tempPos <= 0 || data[tempPos - 1] == 32) {
              break;
            }
            data[tempPos++] = 32;
          }
          break;

        case 60: // '<'

          // Inside a skipped block, '<' is kept as part of the current run so a close tag can be
          // matched.
          if (parserState == STATE_EMBEDDED) {
            data[tempPos++] = ch;
          } else if (parserState == STATE_DATA) {
        	    // In text, '<' ends the text run, which goes to appendText, and starts a tag.
        	    byte[] textBytes = new byte[tempPos];
        	    System.arraycopy (data, 0, textBytes, 0, tempPos);
        	    appendText (textBytes);

            tempPos = 0;
            parserState = STATE_TAG;
            data[tempPos++] = ch;

          } else if (parserState == STATE_TAG) {
            // A second '<' before '>' is not stored; if the tag so far starts with "<!--", the
            // comment is skipped until "-->".
            n = (byte) (tempPos < 4 ? tempPos : 4);

            byte[] head = new byte[n];
            System.arraycopy (data, 0, head, 0, n);

          
            if (tempPos > 3 && head[0] == 60 && head[1] == 33
                && head[2] == 45 && head[3] == 45) {
              parserState = STATE_EMBEDDED;
              // Index 5 is the "<!--" entry, whose close tag is "-->".
              embeddedTagIndex = 5;

            }
          } else {
            tempPos = 0;
            parserState = STATE_TAG;
            data[tempPos++] = ch;
          }
          break;

        case 62: // '>'

          // In a skipped block each '>' ends a run; if the run ends with the block's close tag,
          // text mode resumes, and the run is then discarded.
          if (parserState == STATE_EMBEDDED) {
            data[tempPos++] = ch;
            if (tempPos < 3) {
              tempPos = 0;
              break;
            }
            if (embeddedTagIndex != -1
                && endsWith (data, tempPos - 1,
                               embeddedCloseTags[embeddedTagIndex],
                               embeddedCloseTags[embeddedTagIndex].length - 1)) {
              // embedded
              parserState = STATE_DATA;
              embeddedTagIndex = -1;

            }
            tempPos = 0;

          } else if (parserState == STATE_TAG) {
            data[tempPos++] = ch;
            // A complete tag: the first embedded open tag it begins with starts a skipped block;
            // otherwise handleTag gets a copy of it.
            byte[] tagBytes = new byte[tempPos];
            System.arraycopy (data, 0, tagBytes, 0, tempPos);
            n = 0;
            int i = 0;
            while (embeddedTagIndex == -1
                   && i < embeddedOpenTags.length
                   && n == 0) {

              if (startsWith (data, 0, embeddedOpenTags[i], 0)) {
                // embedded tag.
                n = 1;
                parserState = STATE_EMBEDDED;
                embeddedTagIndex = i;
              }
              i++;
            }
            // With no embedded match, the tag is handled and text mode resumes. Otherwise a block
            // opened and closed within the same run, such as "<!-- note -->" holding no '<', goes
            // straight back to text mode.
            if (n == 0) {
              handleTag (tagBytes);
              parserState = STATE_DATA;
            } else if (embeddedTagIndex != -1
                       && endsWith (data, tempPos - 1,
                                      embeddedCloseTags[embeddedTagIndex],
                          embeddedCloseTags[embeddedTagIndex].length - 1)) {
              // embedded
              parserState = STATE_DATA;
              embeddedTagIndex = -1;

            }
            tempPos = 0;
          }
          break;

        // Any other byte is stored in the current run; in a skipped block this keeps the bytes a
        // close tag is matched against.
        default:
          data[tempPos++] = ch;
          break;
      }
    }      

    // Text after the last tag is kept; an unfinished tag or skipped block is dropped.
    if (parserState == STATE_DATA) {
      byte[] text = new byte[tempPos];
      System.arraycopy (data, 0, text, 0, tempPos);
      appendText (text);
    }

    // The last text and the last group go to the core.
    flushText();
    uicore.addItem (root);

    // A non-empty title is decoded with the final charset and sent to the core, then emptied so
    // the next page does not reuse it.
    if (title != null && title.length > 0) {
      try {
        String etitle = decodeText (title);
        uicore.setTitle (etitle);
        title = new byte[0];
      } catch (UnsupportedEncodingException ex) {
      }
    }

    buffer.close();

    // Forms reach the core only when it is a BrowserRequest.
    if (uicore instanceof BrowserRequest) {
      ((BrowserRequest) uicore).setForms (formList);
    }
        
    System.gc();
  }

}
