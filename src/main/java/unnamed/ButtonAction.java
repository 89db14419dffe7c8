/*
 * Holds a labelled action that can be enabled or disabled and may carry either an arbitrary data
 * object or an array of child actions, so actions can form a tree. Enabled starts true; label,
 * children and data stay null unless a constructor sets them.
 */
package unnamed;

public final class ButtonAction
{
	private String label = null;
	private boolean enabled = true;
	private ButtonAction[] children = null;
	private Object data = null;

	public final Object getData(){
		return this.data;
	}
	
	public ButtonAction(String label){
		this.label = label;
	}

	public ButtonAction(String label, ButtonAction[] children){
		this.label = label;
		this.children = children;
	}
	public ButtonAction(String label, Object data) { this.data = data; this.label = label; }

	public final ButtonAction[] getChildren()
	{
		return this.children;
	}
	public final String getLabel(){
		return this.label;
	}
	public final void setLabel(String label){
		this.label = label;
	}
	public final boolean isEnabled(){
		return this.enabled;
	}
	public final void setEnabled(boolean enabled){
		this.enabled = enabled;
	}
}
