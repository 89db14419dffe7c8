/*
 * Yes/No dialog that shows the message between two rules, caps its height at half the screen, lays
 * itself out and docks to the bottom edge. Choosing No closes it. Choosing Yes closes it and then
 * reports a Confirm command to the host with no arguments.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ConfirmDialog extends Alert {
   public ConfirmDialog(DisplayHost host, String message) {
      super(host);
      this.setTitle(LocalizedStrings.get("Confirm"));
      ItemGroup group = new ItemGroup();
      group.addItem(new RuleItem());
      group.addItem(new ButtonCommand(message));
      group.addItem(new RuleItem());
      this.addItem(group);
      this.setCommand(new MenuCommand(LocalizedStrings.get("Yes"), Command.OK, 1));
      this.setCommand(new MenuCommand(LocalizedStrings.get("No"), Command.EXIT, 1));
      this.limitHeight(AppCore.canvas.getLogicalHeight() / 2);
      this.layout();
      this.setY(AppCore.canvas.getLogicalHeight() - this.getHeight());
   }

   public final void onCommand(MenuCommand command, ActionSource source) {
      String label = command.getLabel();
      // Commands are told apart by comparing labels with the localized strings, so both sides must
      // use the same lookup.
      if(label.equals(LocalizedStrings.get("No"))) {
         AppCore.canvas.popPopup();
      } else if(label.equals(LocalizedStrings.get("Yes"))) {
         AppCore.canvas.popPopup();
         this.host.onCommand(this, new MenuCommand(LocalizedStrings.get("Confirm"), Command.OK, 1), null);
      }

   }
}
