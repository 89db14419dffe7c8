/*
 * Groups ScrollingItem options whose command label is each one's insertion index; fireCommand
 * turns the current label back into that index to change checked states.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class ChoiceItem extends ItemGroup{
	
	private boolean multiSelect = false;
	
	private ListListener handler = null;

	public ChoiceItem(){
		this(false);
	}
	public ChoiceItem(boolean multiSelect){
		this.multiSelect = multiSelect;
	}
	
	/**
	 * 添加一个选项，选项的命令标签为它的序号
	 */
	public final void addItem(final ScrollingItem sc){
		// The label is the child's index at insertion. fireCommand parses it back, so it must
		// stay a plain integer.
		sc.setCommand(new MenuCommand(""+this.getChildCount(), Command.OK, 1));
		// Options are highlighted only in multiSelect groups.
		sc.setHighlighted(this.multiSelect);
		
		sc.setOwner(this);
		super.addItem(sc);
	}
	
	public final void paint(Graphics g, int x, int y){
		super.paint(g, x, y);
	}
	
	/**
	 * Returns false for an empty group. With multiSelect set it clears every child and checks only
	 * the chosen one; otherwise it flips the chosen child.
	 */
	public final boolean fireCommand(){
		final int size = this.getChildCount();
		if(size<=0){
			return false;
		}
		final Command mc = this.getCommand();
		
		final int pos = Integer.parseInt(mc.getLabel());
		ScrollingItem sc ;
		if(this.multiSelect){
			
			for(int i=0;i<size;i++){
				sc = ((ScrollingItem)children.elementAt(i));
				sc.setChecked(false);
			}
			sc = (ScrollingItem)children.elementAt(pos);
			sc.setChecked(true);
		}else{
			
			sc = (ScrollingItem)children.elementAt(pos);
			sc.setChecked(! sc.isChecked());
		}
				
		return true;
	}


}
