/*
 * Full-screen text editor that opens with the given content, cut to the 2048-character limit, and
 * offers OK, Cancel, Send SMS and Estreat commands. OK hands the edited text back to the owner
 * screen as a one-element Object array and shows the owner again. Send SMS opens an SMS page with
 * the text. Estreat builds a transcript and saves it on a separate thread, and any other command
 * returns to the owner.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextSource extends TextBox implements CommandListener {
   private AppCore owner;
   private String transcript;

   public TextSource(AppCore owner, String content) {
      // Content longer than 2048 characters is truncated to fit the box's maximum size; null is
      // passed through unchanged.
      super(LocalizedStrings.get("Text Editor"), content != null && content.length() > 2048 ? content.substring(0, 2048) : content, 2048, TextField.ANY);
      this.owner = null;
      this.transcript = null;
      this.owner = owner;
      Command sendCommand = new Command(LocalizedStrings.get("Send SMS"), Command.OK, 2);
      Command okCommand;
      Command cancelCommand;
      // On device model 21 the OK command is given the BACK type.
      if(DeviceInfo.model == 21) {
         okCommand = new Command(LocalizedStrings.get("OK"), Command.BACK, 1);
         cancelCommand = new Command(LocalizedStrings.get("Cancel"), Command.BACK, 1);
      } else {
         okCommand = new Command(LocalizedStrings.get("OK"), Command.OK, 1);
         cancelCommand = new Command(LocalizedStrings.get("Cancel"), Command.BACK, 1);
      }

      this.addCommand(okCommand);
      this.addCommand(cancelCommand);
      this.addCommand(sendCommand);
      this.addCommand(new Command(LocalizedStrings.get("Estreat"), Command.OK, 1));
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      System.out.println("from = " + this.owner);
      // Commands are matched by label, so Cancel ends up in the final branch.
      if(command.getLabel().equals(LocalizedStrings.get("OK"))) {
         // With no owner, OK returns before switching screens or calling resumeAll.
         if(this.owner == null) {
            return;
         }

         this.owner.onCommand(this.owner, new MenuCommand(LocalizedStrings.get("Text Editor"), 2, 1), new Object[]{this.getString()});
         Navigator.getInstance().setScreen(this.owner);
      } else if(command.getLabel().equals(LocalizedStrings.get("Send SMS"))) {
         Navigator.getInstance().setScreen(new SmsPage(this, this.getString()));
      } else {
         if(command.getLabel().equals(LocalizedStrings.get("Estreat"))) {
            // The transcript is the header, a blank line, the text and another blank line, joined
            // with CRLF breaks; getTranscript exposes it, and this branch returns before
            // resumeAll.
            this.transcript = StringUtils.excerptHeader() + "\r\n\r\n" + this.getString() + "\r\n\r\n";
            (new SaveFileThread(this)).start();
            return;
         }

         System.out.println(this.owner);
         if(this.owner != null) {
            Navigator.getInstance().setScreen(this.owner);
         }
      }

      Navigator.getInstance().resumeAll();
   }

   static String getTranscript(TextSource source) {
      return source.transcript;
   }
}
