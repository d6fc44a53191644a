/*
 * A vertical menu holding two child widgets: the first keeps its own size and the second gets the
 * width left over. Both are added to the item list in the order they are set and marked focused;
 * the first is disabled, so when the panel gains focus, selection goes to the second.
 */
package ui2;

import ui.ActionButton;
import ui.VerticalMenu;
import ui.Widget;

public class SplitPanel extends VerticalMenu
{
  private Widget first;
  private Widget second;
  private String link;

  public SplitPanel(Widget first, Widget second)
  {
    kind = TYPE_SPLIT_PANEL;
    setFirst(first);
    setSecond(second);
  }

  public SplitPanel()
  {
    backColor = 0xffffff;
    setEnabled(true);
    kind = TYPE_SPLIT_PANEL;
    this.yOffset = 0;
  }

  public final void setLink(String s)
  {
    link = s;
  }

  public final String getLink()
  {
    return link;
  }

  public final void setFirst(Widget w)
  {
    first = w;
    w.setEnabled(false);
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
    // Example: item width 100, padding 2 and first width 30 give the second 100 - 6 - 30 = 64.
    second.setWidth(getItemWidth() - 3*getPadding() - first.getItemWidth());

    // Like ImageItem, a non-empty link adds a soft key on every layout.
    if(link != null && link.length() > 0)
      addAction(new ActionButton(this, (short) 5, "Перейти", 2048));
    super.layout();
    super.layout();
  }

  public final void setFocused(boolean status)
  {
    super.setFocused(status);

    //  let animation render
    if(first != null && status && first.kind == TYPE_ANIMATION)
      first.setFocused(true);
    if(second != null)
    {
      if(status)
        setSelected(second);
      else
        second.setFocused(false);
    }
  }
}
