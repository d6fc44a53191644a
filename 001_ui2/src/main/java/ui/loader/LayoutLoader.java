/*
 * Builds a widget tree from a markup resource by walking one pull parser. The constructor loads
 * the bytes and hands them to the parser, hasNextChild moves it to the next start tag, and
 * readElement turns the tag under the cursor into a widget. createElement picks the widget class
 * from the tag name and applies each attribute. It then either recurses through readElement for
 * child tags or reads the text content, and checks that the cursor ends on the matching end tag.
 * Size attributes go through resolveSize, which accepts a percentage of a screen dimension or a
 * pixel count.
 */
package ui.loader;

import ui.ItemList;
import ui.Widget;
import ui.FormWidget;
import ui.WidgetHeader;
import ui.Menu;

import ui2.ExpandableMenu;
import ui2.ListMenu;
import ui2.PagedTextList;
import ui2.TextField;
import ui2.TiledImage;
import ui2.MarqueeText;
import ui2.SplitPanel;
import ui2.ImageItem;
import ui2.AnimatedItem;

import graphics.Painter;
import graphics.Font;

import markup.MarkupReader;
import markup.ParseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Callers must alternate hasNextChild and readElement, since both work on the single parser cursor
 * and neither can step back.
 */
public class LayoutLoader {

    /**
     * Shared cursor for every method: each call to hasNextChild or createElement moves it forward,
     * so the order of calls decides which element is read next.
     */
    public MarkupReader parser;

    public LayoutLoader(String file) {
        
        parser = new MarkupReader();
        
		//var
		byte[] data = Painter.loadResource(file);
		
		//try
		try {
			// A resource that fails to load gives null data, which is passed on as a null stream.
			// A ParseException here is only printed, so the loader is still constructed.
			parser.setInput(data == null ? null : new ByteArrayInputStream(data), "UTF-8");
		} catch(ParseException pe) {
			System.out.println(pe.getMessage());
		}
        
    }

    /**
     * Consumes one parser event and reports whether it is a start tag. An end tag, text, end of
     * document or any parse or I/O error all give false, and the consumed event is not put back.
     */
    public final boolean hasNextChild() {

        //try
        try {
            
            // 2 is the start-tag event
            return parser.next() == 2;

        } catch (ParseException ex) {
            System.out.println(ex.getMessage());
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Must be called right after hasNextChild returned true, because it takes the tag name from
     * the parser's current position.
     */
    public final Widget readElement() {
        return createElement(parser.getName(), false);
    }

    /**
     * Always returns a widget, even when parsing fails part way, because both catches below are
     * empty. An unknown tag keeps the plain Widget built first, and a failure returns whatever was
     * configured so far.
     */
    private Widget createElement(String tag, boolean root) {

        //var
        Widget element = null;
        String name;
        String value;

        //try
        try {
            element = new Widget(10, 10);

            // Throws ParseException unless the cursor is on a start tag named tag, and that
            // exception jumps straight to the return.
            parser.require(2, null, tag);

            if (tag.equals("panel")) {
                element = new ItemList();
            } else if (tag.equals("form")) {
                element = new FormWidget();
            } else if (tag.equals("textBox")) {
                element = new PagedTextList();
            } else if (tag.equals("textLine")) {
                element = new TextField((byte) 4);
            } else if (tag.equals("image")) {
                element = new ImageItem();
            } else if (tag.equals("flowString")) {
                element = new MarqueeText();
            } else if (tag.equals("obj2item")) {
                element = new SplitPanel();
            } else if (tag.equals("border")) {
                element = new TiledImage();
            } else if (tag.equals("comboBox")) {
                element = new ListMenu();
            }
            //Animacion 2D
            else if (tag.equals("animation")) {
                element = new AnimatedItem();
            }
            else if (tag.equals("treeBox")) {
                element = new ExpandableMenu(true, true, false, false);
            }

            //INITS
            int count = parser.getAttributeCount();

            for (int i = 0; i < count; i++) {

                name = parser.getAttributeName(i);
                value = parser.getAttributeValue(i);

                if (name.equals("color")) {
                    // The colour is hex without a prefix, e.g. "FF8000" gives 16744448.
                    element.backColor = Integer.parseInt(value, 16);
                } //IMAGE LINK
                else if (name.equals("link")) {
                    if (element.kind == Widget.TYPE_IMAGE) {
                        ((ImageItem) element).setLink(value);
                    }
                } //ReadOnly
                else if (name.equals("readOnly")) {
                    // Flag attributes here and below treat only the byte value 1 as true, so "0"
                    // or "2" mean false. A non-numeric value throws NumberFormatException, which
                    // neither catch handles.
                    if (element.kind == Widget.TYPE_WRAPPED_TEXT) {
                        ((PagedTextList) element).setPaged(Byte.parseByte(value) == 1);
                    } else if (element.kind == Widget.TYPE_TEXT_FIELD) {
                        ((TextField)element).setReadOnly(Byte.parseByte(value) == 1);
                    } else if (element.kind == Widget.STYLE_ROOT) {
                        ((ListMenu)element).setReadOnly(Byte.parseByte(value) == 1);
                    }
                } //CentradoV
                else if (name.equals("centeredV")) {
                    element.setCenteredV(Byte.parseByte(value) == 1);
                } //CentradoH
                else if (name.equals("centeredH")) {
                    element.setCenteredH(Byte.parseByte(value) == 1);
                } //Element ID
                else if (name.equals("id")) {
                    // parsed, but the value is not used
                    Byte.parseByte(value);
                } //Bounds
                else if (name.equals("bounds")) {
                    element.setBorderMode(Byte.parseByte(value));
                } //Clip Height
                else if (name.equals("clipHeight")) {
                    // For example, "50%" with a screen height of 320 gives 160, "80px" gives 80,
                    // and any other form gives -1.
                    element.setMaxHeight( resolveSize(value, Gameplay.MainCanvas.screenHeight));
                } //Clip Width
                else if (name.equals("clipWidth")) {
                    element.setWidth(resolveSize(value, Gameplay.MainCanvas.screenWidth));
                } else if (name.equals("file")) {
                    if (element.kind == Widget.TYPE_IMAGE) {
                        ((ImageItem) element).loadImage(value);
                    } //Animation
                    else if (element.kind == Widget.TYPE_ANIMATION) {
                        ((AnimatedItem) element).setPath(value);
                    }
                    else if(element.kind==Widget.TYPE_SPLIT_PANEL){
                        ((SplitPanel) element).setLink(value);
                    }
                } //Sprite
                else if (name.equals("sprite")) {
                    ((ImageItem) element).setFrameIndex(Integer.parseInt(value));
                } //Titles
                else if (name.equals("header")) {

                    element.setTooltip(new WidgetHeader(value, -1));

                } //Velocity - Scroll Speed
                else if (name.equals("speed")) {
                    ((MarqueeText) element).setSpeed(Byte.parseByte(value));
                } //Animation-Name
                else if (name.equals("name")) {
                    if (element.kind == Widget.TYPE_ANIMATION) {
                        ((AnimatedItem) element).loadAnimation(value);
                    }
                }
                else if (name.equals("dock")) {
                    if (value.equals("fill")) {
                        // Dock codes are fill 3, bottom 1 and top 2; an unrecognised value leaves
                        // the dock unchanged.
                        element.setDock((byte) 3);
                    } else if (value.equals("bottom")) {
                        element.setDock((byte) 1);
                    } else if (value.equals("top")) {
                        element.setDock((byte) 2);
                    }
                }
                else if(name.equals("selectable")){
                    element.setEnabled(Byte.parseByte(value)==1);
                }
                else if(name.equals("childSelectable")){
                    ((Menu) element).active = Byte.parseByte(value)==1;
                }
                else if(name.equals("font")){
                    element.font = Font.getFont(Byte.parseByte(value));
                }
            }

            //ITEMS
            if (tag.equals("obj2item")) {
                // c counts children read: the first becomes the first pane and the second becomes
                // the second pane.
                int c = 0;
                // Each child loop stops on the first event that is not a start tag, normally this
                // element's own end tag, which the final require then checks.
                while (hasNextChild()) {

                    if (c <= 2) {
                        Widget child;
                        if ((child = readElement()) != null) {
                            if (c == 0) {
                                ((SplitPanel) element).setFirst(child);
                            } else if (c == 1) {
                                ((SplitPanel) element).setSecond(child);
                            }
                        }
                        c++;
                    }
                }

            } else if (tag.equals("treeBox")){
                // The first child read becomes the tree's root item and each later one is added to
                // it. c also advances when readElement returns null.
                int c = 0;
                while (hasNextChild()) {
                    Widget child;
                    if ((child = readElement()) != null) {
                        if (c == 0) {
                            ((ExpandableMenu)element).setRootItem(child);
                        } else {
                            ((ExpandableMenu)element).addItem(child);
                        }
                    }
                    c++;
                }
            } else if (element instanceof Menu) {
                // A ListMenu keeps its children in its buttons list; any other Menu reaching here
                // is cast to ItemList.
                while (hasNextChild()) {
                    Widget child;
                    if ((child = readElement()) != null) {
                        (element instanceof ListMenu ? ((ListMenu) element).buttons : (ItemList) element).getItems().add(child);
                    }
                }
            } else {
                // Leaf elements take their text content, which also moves the cursor onto their
                // end tag for the check below.
                element.text = parser.nextText();
            }

            // 3 is the end-tag event
            parser.require(3, null, tag);
        } catch (ParseException pe) {
        } catch (IOException ioe) {
        }

        return element;
    }

    // Resolves a size given as "N%" of the reference value or as "Npx"; -1 if neither
    private int resolveSize(String size, int reference) {
        int i;
        int newValue = -1;
        // determina el tipo de parametro (% o px)
        if ((i = parseNumberBefore(size, "%")) != -1) {
            // Integer division truncates: "33%" of 240 gives 7920 / 100 = 79.
            newValue = i * reference / 100;
        } else if ((i = parseNumberBefore(size, "px")) != -1) {
            newValue = i;
        }
        return newValue;
    }

    private static int parseNumberBefore(String s, String suffix) {
        int result = -1;
        int suffixIndex;
        // Only the text before the first occurrence of suffix is parsed, so "50%" gives 50, while
        // a prefix such as " 50" or "50.5" throws NumberFormatException. A result of -1 means the
        // suffix is absent.
        if ((suffixIndex = s.indexOf(suffix)) != -1) {
            result = Integer.parseInt(s.substring(0, suffixIndex));
        }
        return result;
    }
}
