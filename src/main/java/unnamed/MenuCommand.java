/*
 * Command with a separate label copy that setText can change; getLabel keeps the constructor
 * label, priority is always 1, and isEnabled always returns true.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * 菜单命令。
 *
 */
public final class MenuCommand extends Command {
    private String label = null;
    private boolean enabled = true;

    public MenuCommand(String label, int type, int priority) {
        super(label, type, 1);

        this.label = label;
    }

    public final String getText() {
        return label;
    }

    public final void setText(String label) {
        this.label = label;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
