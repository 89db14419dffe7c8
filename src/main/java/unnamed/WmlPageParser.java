/*
 * Turns a downloaded WML or HTML page, either binary WMLC or text, into display items for an
 * AppCore. onData() walks the markup events one at a time. For each start tag, readAttributes()
 * copies its attributes into per-tag fields, and the tag name decides which item is built. Text
 * collects in textBuffer, and flushText() runs after every event to turn pending text into text or
 * link buttons. Items go into the current ItemGroup, which is handed to the listener and replaced
 * at table cells, table ends and the page end. Forms and a card timer are gathered along the way
 * and passed on when the listener is a BrowserRequest.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class WmlPageParser implements DataListener {
   /**
    * Group that receives new items; it is handed to the listener at td, at the end of a table and
    * at the end of the page, then replaced.
    */
   private ItemGroup pageContent = null;
   /**
    * Form that go, input, postfield and textarea attach to. It is opened by form, anchor, onevent
    * or an ontimer attribute, and cleared at the end of form or go.
    */
   private FormInfo currentForm = null;
   /**
    * Forms by name, created by the first registerForm() call. It stays null for a page without
    * forms, and that null is what setForms() receives.
    */
   private Hashtable forms = null;
   /**
    * Number used for the next generated form name.
    */
   private int formCounter = 1;
   /**
    * Open select. Option values go to it, and text flushed while it is set is passed to its
    * addItem().
    */
   private SelectElement currentSelect;
   private InputField currentTextArea;
   /**
    * Color from the last font tag, kept until that tag ends; text buttons take it only when it
    * differs from the default.
    */
   private int fontColor;
   private AppCore listener;
   private String imageSrc;
   /**
    * Link from an a or go tag. It stays set until that tag ends, so every text run in between
    * becomes a button linking to it.
    */
   private String href;
   private String name;
   private String value;
   /**
    * Text collected from TEXT events and from br/p line breaks until flushText() or an end tag
    * consumes it.
    */
   private StringBuffer textBuffer;
   private int imageWidth;
   private int imageHeight;
   private String inputType;
   /**
    * Not reset per tag: it keeps the last bgcolor attribute seen on any tag and colors the next td
    * group.
    */
   private int bgColor;
   private String alt;
   /**
    * Method from a go tag's method attribute, "GET" at first; like bgColor it is not reset per
    * tag.
    */
   private String method;
   /**
    * Most recent item built. br and p spacing, font merging, b bolding and go submission act on
    * it.
    */
   private ActionSource lastItem;
   /**
    * Set inside title, td and textarea, so their unlinked text stays in textBuffer until the end
    * tag instead of being flushed after each event.
    */
   private boolean inTextElement;
   /**
    * Set between script or style tags; TEXT events are skipped while it holds.
    */
   private boolean inScript;
   private Hashtable attributes;
   /**
    * -100 when the current tag has no cols or size attribute.
    */
   private int columns;
   private int rows;
   private String tagName;
   private int elementCount;
   private boolean anchorsEnabled;
   // the card's ontimer target ("" while an ontimer onevent waits for its go) and timer value
   private String timerUrl;
   /**
    * Value from a timer tag; -1 when the page has none.
    */
   private int timerValue = -1;

   public WmlPageParser() {
      this.currentSelect = null;
      this.currentTextArea = null;
      this.fontColor = ConfigLoader.DEFAULT_FONT_COLOR;
      this.listener = null;
      this.imageSrc = null;
      this.href = null;
      this.textBuffer = new StringBuffer();
      this.imageWidth = -1;
      this.imageHeight = -1;
      this.bgColor = ConfigLoader.DEFAULT_BG_COLOR;
      this.alt = null;
      this.method = "GET";
      this.lastItem = null;
      this.inTextElement = false;
      this.inScript = false;
      this.attributes = new Hashtable();
      this.columns = -100;
      this.rows = 1;
      this.tagName = null;
      this.elementCount = 0;
      this.anchorsEnabled = true;
   }

   /**
    * Null data does nothing, and a null url gives a page holding only an error button. Parse
    * errors are caught, so the items built up to that point are still handed to the listener.
    */
   public final void onData(AppCore target, String url, byte[] data, boolean wmlc) {
      if (data == null) {
      }

      else {
         this.listener = target;
         this.pageContent = new ItemGroup();
         if (url == null) {
            this.pageContent.addItem(new ButtonCommand(LocalizedStrings.get("not valid url!")));
            this.listener.addItem(this.pageContent);
         }

         else {
            MarkupParser markupParser;
            if (wmlc) {
               // wmlc picks the binary WMLC parser; otherwise the data is read as text markup.
               markupParser = WmlcParser.create();
            } else {
               markupParser = new SimpleMarkupParser();
            }

            try {
               markupParser.open(data, "UTF-8");
               for (int event = markupParser.currentEvent(); event != MarkupParser.END_DOCUMENT; event = markupParser.next()) {
                  ++this.elementCount;
                  // reset the per-tag attribute state
                  this.name = null;
                  this.value = null;
                  this.imageSrc = null;
                  this.imageWidth = -1;
                  this.imageHeight = -1;
                  this.columns = -100;
                  this.alt = null;
                  this.inputType = null;
                  this.rows = 1;
                  // Clearing these before readAttributes() keeps one tag's attributes from leaking
                  // into the next. href, method, bgColor, fontColor and tagName are not cleared
                  // here and carry over.
                  this.attributes.clear();
                  if (event != MarkupParser.START_DOCUMENT && event != MarkupParser.END_DOCUMENT) {
                     if (event == MarkupParser.START_TAG) {
                        this.tagName = markupParser.getName();
                        this.readAttributes(markupParser);
                        if ("a".equals(this.tagName)) {
                           if (this.name != null) {
                              // A named a tag becomes a jump target: name="top" gives "#top".
                              this.pageContent.addItem(new LinkItem(new StringBuffer().append('#').append(this.name).toString()));
                           }
                        } else if ("anchor".equals(this.tagName)) {
                           if (this.anchorsEnabled) {
                              // An anchor only opens a FormInfo, so that a go inside it has
                              // somewhere to store its url.
                              this.currentForm = new FormInfo();
                           }
                        } else if (!"b".equals(this.tagName)) {
                           if ("br".equals(this.tagName)) {
                              if (this.lastItem != null) {
                                 // The first br after an item whose bottomPadding is -1 sets the
                                 // padding to 0 instead of adding text; later ones append
                                 // newlines. After such a button, "<br/><br/>" sets the padding
                                 // once and then adds one "\n".
                                 if (this.lastItem.bottomPadding == -1) {
                                    this.lastItem.bottomPadding = 0;
                                 } else {
                                    this.textBuffer.append("\n");
                                 }
                              } else {
                                 this.textBuffer.append("\n");
                              }
                           } else if (!"body".equals(this.tagName) && !"card".equals(this.tagName)) {
                              MenuCommand command;
                              if ("command".equals(this.tagName)) {
                                 String position = this.getAttribute("position");
                                 // A missing value or name becomes "" before the command is built.
                                 this.value = this.value == null ? "" : this.value;
                                 this.name = this.name == null ? "" : this.name;
                                 command = null;
                                 // position="right", in any case, gives an EXIT command; anything
                                 // else gives an OK command. Both use priority 1.
                                 if (position != null && "right".equals(position.toLowerCase())) {
                                    command = new MenuCommand(this.name, Command.EXIT, 1);
                                 } else {
                                    command = new MenuCommand(this.name, Command.OK, 1);
                                 }

                                 command.setText(this.value);
                                 this.listener.setCommand(command);
                              } else if (!"em".equals(this.tagName)) {
                                 FormInfo form;
                                 if ("font".equals(this.tagName)) {
                                    this.fontColor = parseColor(this.getAttribute("color"), ConfigLoader.DEFAULT_FONT_COLOR);
                                    if (this.lastItem instanceof ButtonCommand) {
                                       ButtonCommand button = (ButtonCommand) this.lastItem;
                                       // When the last item is a button with the same link, or
                                       // both have no link, pending text is appended to that
                                       // button instead of becoming a new item.
                                       if (this.href == null && null == button.getLink() || this.href != null && this.href.equals(button.getLink())) {
                                          button.setText(new StringBuffer().append(button.getText()).append(this.textBuffer.toString()).toString());
                                          this.textBuffer.delete(0, this.textBuffer.length());
                                       }
                                    }
                                 } else if ("form".equals(this.tagName)) {
                                    this.currentForm = new FormInfo();
                                    this.currentForm.url = this.getAttribute("action");
                                    this.getAttribute("enctype");
                                    this.currentForm.name = this.getAttribute("name");
                                    String formMethod = this.getAttribute("method");
                                    // Only "post", in any case, selects POST; a missing or other
                                    // method means GET.
                                    if (formMethod != null && "post".equals(formMethod.toLowerCase())) {
                                       this.currentForm.method = "POST";
                                    } else {
                                       this.currentForm.method = "GET";
                                    }

                                    // The form is registered at once, so it is listed even when no
                                    // go follows.
                                    this.registerForm(this.currentForm);
                                 } else if ("go".equals(this.tagName) && this.currentForm != null) {
                                    // go fills the form opened by its enclosing anchor, onevent or
                                    // form. With no open form, this branch is skipped.
                                    this.currentForm.url = this.href;
                                    // An ontimer onevent left timerUrl as "", so the first go
                                    // after it supplies the timer target.
                                    if ("".equals(this.timerUrl)) {
                                       this.timerUrl = this.href;
                                    }
                                    if (this.method != null) {
                                       this.currentForm.method = this.method;
                                    }

                                    this.registerForm(this.currentForm);
                                    // The last button becomes the submit control: its link is
                                    // cleared, it is marked pressed, and it is added to the form's
                                    // submitItems.
                                    if (this.href != null && this.lastItem instanceof ButtonCommand) {
                                       ((ButtonCommand) this.lastItem).setLink("");
                                       ((ButtonCommand) this.lastItem).pressed = true;
                                       form = this.currentForm;
                                       ActionSource item = this.lastItem;
                                       if (form.submitItems == null) {
                                          form.submitItems = new Vector();
                                       }

                                       if (item != null) {
                                          form.submitItems.addElement(item);
                                       }
                                    }
                                 } else if ("hr".equals(this.tagName)) {
                                    String sizeText = this.getAttribute("size");
                                    RuleItem rule = new RuleItem(1);
                                    if (sizeText != null) {
                                       try {
                                          // A size that is not a number leaves the rule's width
                                          // unchanged.
                                          rule.setWidth(Integer.parseInt(sizeText));
                                       } catch (NumberFormatException e) {
                                       }
                                    }

                                    if (this.getAttribute("style") != null) {
                                       // A style attribute, whatever its value, resets the stroke
                                       // style.
                                       rule.resetStrokeStyle(1);
                                    }

                                    // OR-ing 0xFF000000 makes the color opaque: "#ff0000" gives
                                    // 0xFFFF0000. Without a color attribute, the current font
                                    // color is used.
                                    rule.setColor(0xFF000000 | parseColor(this.getAttribute("color"), this.fontColor));
                                    this.pageContent.addItem(rule);
                                 } else if (!"html".equals(this.tagName) && !"i".equals(this.tagName)) {
                                    if ("img".equals(this.tagName)) {
                                       this.lastItem = new ImageItem(this.imageSrc);
                                       if (this.imageWidth != -1 && this.imageHeight != -1) {
                                          ((ImageItem) this.lastItem).setExplicitSize(this.imageWidth, this.imageHeight);
                                       }

                                       // Only an image with a src is passed to addImage(); the
                                       // item joins the page either way.
                                       if (this.listener != null && this.imageSrc != null) {
                                          this.listener.addImage((ImageItem) this.lastItem);
                                       }

                                       this.pageContent.addItem((ImageItem) this.lastItem);
                                    } else if ("input".equals(this.tagName)) {
                                       if (this.value == null) {
                                          this.value = "";
                                       }

                                       InputField input;
                                       (input = new InputField(this.columns, this.value)).setName(this.name);
                                       input.setHint(this.alt);
                                       // Hidden inputs are added but disabled. A password type is
                                       // never stored in inputType, so such a field stays enabled.
                                       input.setEnabled(!"hidden".equals(this.inputType));
                                       this.pageContent.addItem(input);
                                       this.lastItem = input;
                                       if (input != null) {
                                          if (this.value.toLowerCase().startsWith("script://")) {
                                             CommandDispatcher.dispatch(input, this.value);
                                          }

                                          if (this.currentForm != null) {
                                             // An input registers only its name with the form,
                                             // while a postfield also passes its value.
                                             this.currentForm.addField(this.name);
                                          }
                                       }
                                    } else if (!"li".equals(this.tagName) && !"meta".equals(this.tagName)) {
                                       if ("onevent".equals(this.tagName)) {
                                          // onevent only opens a new FormInfo for the go inside it
                                          // to fill.
                                          this.handleEvent((byte) 0);
                                       } else if ("option".equals(this.tagName)) {
                                          if (this.currentSelect != null) {
                                             this.value = this.value == null ? "" : this.value;
                                             // The option's value is stored here; its text reaches
                                             // the select later through flushText().
                                             this.currentSelect.addValue(this.value);
                                          }
                                       } else if ("p".equals(this.tagName)) {
                                          // Unlike br, p adds nothing when no item has been built
                                          // yet.
                                          if (this.lastItem != null) {
                                             if (this.lastItem.bottomPadding == -1) {
                                                this.lastItem.bottomPadding = 0;
                                             } else {
                                                this.textBuffer.append("\n");
                                             }
                                          }
                                       } else if ("postfield".equals(this.tagName)) {
                                          if (this.value == null) {
                                             this.value = "";
                                          }

                                          InputField postField;
                                          (postField = new InputField(this.value)).setName(this.name);
                                          // A postfield is a fixed name/value pair, so the field
                                          // is disabled and its value is sent to the form under
                                          // its name.
                                          postField.setEnabled(false);
                                          this.pageContent.addItem(postField);
                                          if (postField != null) {
                                             if (this.value.toLowerCase().startsWith("script://")) {
                                                CommandDispatcher.dispatch(postField, this.value);
                                             }

                                             if (this.currentForm != null) {
                                                this.currentForm.addField(postField.getName(), this.value);
                                             }
                                          }
                                       } else if ("script".equals(this.tagName)) {
                                          // script and style both set inScript, so their content
                                          // never becomes page text.
                                          this.inScript = true;
                                       } else if ("style".equals(this.tagName)) {
                                          this.inScript = true;
                                       } else if ("select".equals(this.tagName)) {
                                          // Clearing lastItem makes the next br add a newline
                                          // instead of setting padding.
                                          this.lastItem = null;
                                          this.currentSelect = new SelectElement();
                                          if (this.name != null) {
                                             this.currentSelect.setName(this.name);
                                          }

                                          if (this.value != null) {
                                             try {
                                                // value, or the default attribute, gives the index
                                                // selected first: value="2" selects 2, and a
                                                // non-number falls back to 0 after printing a stack
                                                // trace.
                                                this.currentSelect.setPendingSelection(Integer.parseInt(this.value));
                                             } catch (Exception e) {
                                                this.currentSelect.setPendingSelection(0);
                                                e.printStackTrace();
                                             }
                                          } else {
                                             this.currentSelect.setPendingSelection(0);
                                          }

                                          this.pageContent.addItem(this.currentSelect);
                                       } else if (!"table".equals(this.tagName)) {
                                          if ("textarea".equals(this.tagName)) {
                                             // The textarea is only built here; it gets its text
                                             // and joins the page at the end tag.
                                             this.currentTextArea = new InputField(this.columns, "");
                                             this.currentTextArea.setName(this.name);
                                             this.currentTextArea.setVisibleLines(this.rows);
                                             this.inTextElement = true;
                                          } else if ("td".equals(this.tagName)) {
                                             // Each cell starts a fresh group. Everything before
                                             // it is handed to the listener, and the new group
                                             // takes the last bgcolor if that is not the default.
                                             this.listener.addItem(this.pageContent);
                                             this.pageContent = new ItemGroup();
                                             if (this.bgColor != ConfigLoader.DEFAULT_BG_COLOR) {
                                                this.pageContent.setBackground(new Integer(this.bgColor));
                                             }

                                             this.inTextElement = true;
                                          } else if (!"textarea".equals(this.tagName) && !"tr".equals(this.tagName)) {
                                             if ("title".equals(this.tagName)) {
                                                // Title text is collected here and passed to
                                                // setTitle() at the end tag.
                                                this.inTextElement = true;
                                             } else {
                                                "u".equals(this.tagName);
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     } else {
                        if (event == MarkupParser.END_TAG) {
                           this.tagName = markupParser.getName();
                           if ("a".equals(this.tagName)) {
                              // Flushing before clearing href keeps the link on the anchor's last
                              // text run.
                              this.flushText();
                              this.href = null;
                           } else if ("anchor".equals(this.tagName)) {
                              if (this.anchorsEnabled) {
                              }
                           } else if ("b".equals(this.tagName)) {
                              // The end of b bolds the last button, which holds text flushed
                              // inside the tag.
                              if (this.lastItem instanceof ButtonCommand) {
                                 ((ButtonCommand) this.lastItem).setBold(true);
                              }
                           } else if (!"br".equals(this.tagName) && !"body".equals(this.tagName) && !"card".equals(this.tagName) && !"command".equals(this.tagName) && !"em".equals(this.tagName)) {
                              if ("font".equals(this.tagName)) {
                                 // The color goes back to the default, not to the color of an
                                 // enclosing font tag.
                                 this.fontColor = ConfigLoader.DEFAULT_FONT_COLOR;
                              } else if ("form".equals(this.tagName)) {
                                 this.currentForm = null;
                              } else if ("go".equals(this.tagName)) {
                                 // Text is flushed while href is still set; then the link and the
                                 // form are both cleared.
                                 this.flushText();
                                 this.href = null;
                                 this.currentForm = null;
                              } else if (!"html".equals(this.tagName) && !"i".equals(this.tagName) && !"img".equals(this.tagName) && !"input".equals(this.tagName) && !"li".equals(this.tagName) && !"meta".equals(this.tagName) && !"onevent".equals(this.tagName) && !"option".equals(this.tagName) && !"p".equals(this.tagName) && !"postfield".equals(this.tagName)) {
                                 if ("script".equals(this.tagName)) {
                                    this.inScript = false;
                                 } else if ("style".equals(this.tagName)) {
                                    this.inScript = false;
                                 } else if ("select".equals(this.tagName)) {
                                    this.currentSelect = null;
                                 } else if ("table".equals(this.tagName)) {
                                    // The end of a table hands the rows' group to the listener.
                                    // lastItem becomes the new group, so a br or p after the table
                                    // acts on it.
                                    this.listener.addItem(this.pageContent);
                                    this.pageContent = new ItemGroup();
                                    this.lastItem = this.pageContent;
                                 } else if ("td".equals(this.tagName)) {
                                    // A cell with a non-default background turns its text into one
                                    // button and is handed over at once. Otherwise its text stays
                                    // pending and is flushed into the current group right after
                                    // this event, once inTextElement is cleared.
                                    if (this.pageContent.getBackground().intValue() != ConfigLoader.DEFAULT_BG_COLOR) {
                                       ButtonCommand cell = new ButtonCommand(this.textBuffer.toString().trim(), this.href);
                                       this.textBuffer.delete(0, this.textBuffer.length());
                                       this.pageContent.addItem(cell);
                                       this.listener.addItem(this.pageContent);
                                       this.pageContent = new ItemGroup();
                                    }

                                    this.inTextElement = false;
                                 } else if ("textarea".equals(this.tagName)) {
                                    // Text collected inside the textarea becomes its trimmed
                                    // content.
                                    this.currentTextArea.setText(this.textBuffer.toString().trim());
                                    this.textBuffer.delete(0, this.textBuffer.length());
                                    this.pageContent.addItem(this.currentTextArea);
                                    if (this.currentTextArea != null && this.currentForm != null) {
                                       this.currentForm.addField(this.currentTextArea.getName());
                                    }

                                    this.currentTextArea = null;
                                    this.inTextElement = false;
                                 } else if (!"tr".equals(this.tagName)) {
                                    if ("title".equals(this.tagName)) {
                                       // The collected title text goes to the listener, trimmed,
                                       // and the buffer is emptied.
                                       this.listener.setTitle(this.textBuffer.toString().trim());
                                       this.textBuffer.delete(0, this.textBuffer.length());
                                       this.inTextElement = false;
                                    } else {
                                       "u".equals(this.tagName);
                                    }
                                 }
                              }
                           }
                        } else if (event == MarkupParser.TEXT && !this.inScript) {
                           String text;
                           // lone line breaks are ignored
                           if ((text = markupParser.getText()) != null && text.length() < 3 && (text.equals("\r") || text.equals("\n") || text.equals("\r\n"))) {
                              text = null;
                           }

                           if (text != null && text.length() > 0) {
                              // Inner line breaks become spaces and the ends are trimmed:
                              // "Hello\r\nworld " is stored as "Hello  world".
                              text = text.replace('\n', ' ');
                              text = text.replace('\r', ' ');
                              String trimmed = text.trim();
                              this.textBuffer.append(trimmed);
                           }
                        }
                     }
                  }

                  // Pending text is flushed after every event, so outside title, td and textarea
                  // each text run becomes its own item.
                  this.flushText();
               }

               this.flushText();
            } catch (Exception e) {
               e.printStackTrace();
            }

            if (this.pageContent != null) {
               // RuleItem(4) is added to the page's last group before that group is handed over.
               this.pageContent.addItem(new RuleItem(4));
            }

            this.listener.addItem(this.pageContent);
            // Only a BrowserRequest listener receives the forms and the timer, and the forms table
            // may be null.
            if (this.listener instanceof BrowserRequest) {
               ((BrowserRequest) this.listener).setForms(this.forms);
               ((BrowserRequest) this.listener).setTimer(this.timerUrl, this.timerValue);
            }

            System.gc();
         }
      }
   }

   // Moves the collected text into the current select or into a new text item.
   private void flushText() {
      // Unlinked text inside title, td or textarea is left for the end tag. Text inside a select
      // goes to the select whether or not a link is set.
      if (this.textBuffer.length() > 0) {
         if (this.currentSelect != null) {
            this.currentSelect.addItem(this.textBuffer.toString());
            this.textBuffer.delete(0, this.textBuffer.length());
         } else if (this.href != null || !this.inTextElement) {
            if (this.textBuffer.length() > 0) {
               ButtonCommand button;
               (button = new ButtonCommand(this.textBuffer.toString(), this.href)).setLink(this.href);
               if (this.fontColor != ConfigLoader.DEFAULT_FONT_COLOR) {
                  button.setTextColor(this.fontColor);
               }

               this.pageContent.addItem(button);
               this.lastItem = button;
               this.textBuffer.delete(0, this.textBuffer.length());
            }
         }
      }
   }

   private String getAttribute(String attrName) {
      // Returns null for any attribute the current tag lacks, because the table is cleared for
      // each event.
      return (String) this.attributes.get(attrName);
   }

   private void handleEvent(byte eventType) {
      // Starts a new form whatever the event type, replacing any open one.
      this.currentForm = new FormInfo();
   }

   // Stores the attributes of the current tag and picks out the ones the parser uses.
   private void readAttributes(MarkupParser parser) {
      int count = parser.getAttributeCount();

      for (int i = 0; i < count; ++i) {
         String attrName = parser.getAttributeName(i);
         String attrValue = parser.getAttributeValue(i);
         // Every attribute is kept for getAttribute(), and the known ones are also copied into
         // fields below.
         this.attributes.put(attrName, attrValue);
         if ("bgcolor".equals(attrName)) {
            // bgcolor on any tag updates bgColor, which then colors later td groups.
            this.bgColor = parseColor(attrValue, ConfigLoader.DEFAULT_BG_COLOR);
         } else if (attrName.equals("height")) {
            try {
               this.imageHeight = Integer.parseInt(attrValue);
            } catch (NumberFormatException e) {
            }
         } else if (attrName.equals("name")) {
            this.name = attrValue;
         } else if (attrName.equals("value")) {
            this.value = attrValue;
         } else if ("title".equals(attrName)) {
            // title fills name only if no name has been seen yet, and a later name attribute
            // overrides it; default works the same way for value. For example, <select
            // title="Pick" default="1"> gives the name "Pick" and preselects index 1.
            if (this.name == null) {
               this.name = attrValue;
            }
         } else if (attrName.equals("default")) {
            if (this.value == null) {
               this.value = attrValue;
            }
         } else if (attrName.equals("ontimer")) {
            if (attrValue != null) {
               // An ontimer attribute opens a new form and sets the timer target directly from its
               // value.
               this.handleEvent((byte) 3);
               this.timerUrl = attrValue;
            }
         } else if (attrName.equals("onenterforward")) {
            if (attrValue != null) {
               this.handleEvent((byte) 1);
            }
         } else if (attrName.equals("color")) {
            parseColor(attrValue, ConfigLoader.DEFAULT_FONT_COLOR);
         } else if (attrName.equals("alt")) {
            this.alt = attrValue;
         } else if ("cols".equals(attrName)) {
            try {
               this.columns = Integer.parseInt(attrValue);
            } catch (NumberFormatException e) {
            }
         } else if (!"position".equals(attrName) && "rows".equals(attrName)) {
            try {
               this.rows = Integer.parseInt(attrValue);
            } catch (NumberFormatException e) {
            }
         }

         if (this.tagName.equals("a")) {
            if (attrName.equals("href")) {
               this.href = attrValue;
            }
         } else if (this.tagName.equals("go")) {
            if (attrName.equals("href")) {
               this.href = attrValue;
            } else if (attrName.equals("method")) {
               // A method that is neither post nor get, in any case, leaves the earlier method in
               // place.
               if (attrValue.toLowerCase().equals("post")) {
                  this.method = "POST";
               } else if (attrValue.toLowerCase().equals("get")) {
                  this.method = "GET";
               }
            } else if (attrName.equals("accept-charset")) {
            }
         } else if (this.tagName.equals("card")) {
            if (attrName.equals("title")) {
               // A card title goes to the listener while attributes are read, before any content.
               this.listener.setTitle(attrValue);
            }
         } else if (this.tagName.equals("img")) {
            if (attrName.equals("src")) {
               this.imageSrc = attrValue;
            }
         } else if (this.tagName.equals("onevent")) {
            if (attrName.equals("type") && !attrValue.equals("onenterforward") && attrValue.equals("ontimer")) {
               // type="ontimer" sets timerUrl to "" as a marker, so the href of the next go
               // becomes the timer target.
               this.timerUrl = "";
            }
         } else if (this.tagName.equals("input")) {
            if (attrName.equals("type")) {
               if (!attrValue.toLowerCase().equals("password")) {
                  this.inputType = attrValue;
               }
            } else if (!attrName.equals("maxlength")) {
               // On input, size sets columns just as cols does, and maxlength is skipped.
               if (attrName.equals("size")) {
                  try {
                     this.columns = Integer.parseInt(attrValue);
                  } catch (NumberFormatException e) {
                  }
               }
            }
         } else if (this.tagName.equals("option") && attrName.equals("onpick")) {
         } else if (this.tagName.equals("timer") && attrName.equals("value")) {
            try {
               // A non-numeric timer value leaves timerValue unchanged.
               this.timerValue = Integer.parseInt(attrValue);
            } catch (NumberFormatException e) {
            }
         }
      }
   }

   // Forms without a name get a generated one.
   private void registerForm(FormInfo form) {
      String formName = form.name;
      // A null or "" name gets "form" plus the counter: first "form1", then "form2". A repeated
      // name replaces the earlier form.
      if ("".equals(formName) || "".equals(formName) || formName == null) {
         formName = new StringBuffer().append("form").append(this.formCounter++).toString();
      }

      if (this.forms == null) {
         this.forms = new Hashtable();
      }

      this.forms.put(formName, form);
   }

   // Parses a "#rrggbb" color, returning the fallback otherwise.
   private static int parseColor(String text, int fallback) {
      if (text != null && text.length() > 0) {
         // Only "#"-prefixed hex is parsed: "#00ff00" gives 0x00FF00 (65280). "red", "" or null
         // return the fallback, and bad hex such as "#zz" prints a stack trace and returns it too.
         if (text.charAt(0) == '#') {
            text = text.substring(1);

            try {
               fallback = Integer.parseInt(text, 16);
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         }

         return fallback;
      } else {
         return fallback;
      }
   }
}
