package ui2;

import ui.ActionButton;

public final class TogglePanel extends SplitPanel
{
  /**
   * The first child is the ItemSwitcher that shows the state. Only one toggle panel per parent SimpleContainer may be playing: starting this one stops the one
   * recorded before it.
   */
  public final void setPlaying(boolean playing)
  {
    //  toggle state
    if(playing)
    {
      if(parent != null && parent.kind == STYLE_GROUP)
      {
        //  deactivate other toggle panel
        if(((SimpleContainer)parent).playingPanel != null)
          ((SimpleContainer)parent).playingPanel.setPlaying(false);
        ((SimpleContainer)parent).playingPanel = this;
      }
      ((ItemSwitcher)getItems().elementAt(0)).select((byte)0);
      addAction((ActionButton)null);
    }
    else
    {
      ((ItemSwitcher)getItems().elementAt(0)).select((byte)0);
      addAction((ActionButton)null);
    }
  }
}
