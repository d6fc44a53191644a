package ui2;

import ui.ActionButton;
import ui.VerticalMenu;
import ui.Widget;

/**
 * Menu with two children, first and second, where the second's width is what remains beside the
 * first.
 */
public class SplitPanel extends VerticalMenu
{
  private Widget first;
  private Widget second;
  private String label;

  public SplitPanel(Widget first, Widget second)
  {
    type = TYPE_SPLIT_PANEL;
    setFirst(first);
    setSecond(second);
  }

  public SplitPanel()
  {
    background = 0xffffff;
    selectable = true;
    type = TYPE_SPLIT_PANEL;
    this.setTopInset(0);
  }

  public final void setLabel(String s)
  {
    label = s;
  }

  public final String getLabel()
  {
    return label;
  }

  public final void setFirst(Widget w)
  {
    first = w;
    w.setVisible(false);
    w.setFocused(true);
    getItems().add(w);
  }

  public final void setSecond(Widget w)
  {
    second = w;
    w.setFocused(true);
    getItems().add(w);
  }

  public final void layout()
  {
    first.layout();
    second.setWidth(getInnerWidth() - 3*getPadding() - first.getInnerWidth());

    if(label != null && label.length() > 0)
      addSoftKey(new ActionButton(this, (short) 5, "Перейти", 2048));
    // layout runs twice, possibly so sizes settled by the first pass take effect in the second.
    super.layout();
    super.layout();
  }

  /**
   * Activating the panel selects its second child; deactivating it deactivates the second. An
   * animated first child is started on activation.
   */
  public final void setActive(boolean status)
  {
    super.setActive(status);

    //  let animation render
    if(first != null && status && first.type == TYPE_ANIMATION)
      first.setActive(true);
    if(second != null)
    {
      if(status)
        selectItem(second);
      else
        second.setActive(false);
    }
  }
}
