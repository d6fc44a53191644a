package ui2;

import ui.ActionButton;

public final class TogglePanel extends SplitPanel
{
  /**
   * Only one toggle panel per linked Level may be playing: starting this one stops the one
   * recorded before it.
   */
  public final void setPlaying(boolean playing)
  {
    //  toggle state
    if(playing)
    {
      TogglePanel _this = this;

      if(linked != null && linked.type == TYPE_TOGGLE)
      {
        //  deactivate other toggle panel
        if(((Level)linked).activeToggle != null)
          ((Level)linked).activeToggle.setPlaying(false);
        ((Level)linked).activeToggle = _this;
      }
      ((ItemSwitcher)null).select((byte)0);
      addSoftKey((ActionButton)null);
    }
    else
    {
      ((ItemSwitcher)null).select((byte)0);
      addSoftKey((ActionButton)null);
    }
  }
}
