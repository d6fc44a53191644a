/*
 * Builds modal dialog panels. The private constructor wraps a body widget in an ItemList and adds
 * the given action buttons. It sizes the panel to 90% of the screen width and at most 70% of its
 * height, centres it and makes it the OverlayManager target. The static factories pick the body
 * and buttons, from a message with one to three buttons up to numbered presets that createFull
 * turns into either a yes/no menu or a text-entry form. In the text-entry form, command 78 reaches
 * onCommand, which appends the letter chosen in the grid to the input field.
 */
package ui;

import ui2.SplitPanel;
import ui2.TextField;
import ui2.TiledImage;
import ui2.WrappedText;
import ui2.WrappedText2;
import app.game.GameScene;
import graphics.Font;
import graphics.Painter;
import Gameplay.MainCanvas;
import Gameplay.OverlayManager;

import javax.microedition.lcdui.Graphics;

public final class Dialog extends FormWidget {
	/**
	 * Modes for createForMode; any other mode leaves buttons null, so the constructor's loop adds
	 * no actions.
	 */
	public static byte MODE_ONE = 1;
	private static byte MODE_TWO = 2;
	private static byte MODE_THREE = 3;
	/**
	 * letterGrid and textField are set only by the text-entry branch of createFull.
	 */
	private WrappedText letterGrid;

	public Dialog() {
	}

	/**
	 * Every call in this class passes null text, so the label is removed right after it is added,
	 * but its height is still subtracted from the body's height limit.
	 */
	private Dialog(ActionButton[] actionBtns, Widget body, String text, int color) {

		kind = TYPE_CLIPPED;

		if (color == -1)
			color = -1;

		setWidth(MainCanvas.screenWidth * 9 / 10);
		setMaxHeight(MainCanvas.screenHeight * 7 / 10);
		setIconId(4);
		this.textColor = color;

		TextField label = new TextField((byte) 0);
		label.font = Font.getFont((byte) 1);
		label.textColor = color;
		label.setIconId(2);
		label.setFocused(true);
		label.kind = (byte) 2;
		label.setEnabled(false);
		getItems().add(label);

		if (text == null || text.length() == 0) {
			getItems().removeElement(label);
		} else {
			label.text = text;
			label.layout();
		}

		Menu menu = null;
		if (body != null) {
			menu = new ItemList();

			menu.getItems().add(body);

			menu.setIconId(2);
			menu.kind = (byte) 3;
			getItems().add(menu);

			body.setMaxHeight(getAvailHeight() - 4 * getPadding() - label.getHeight());
			visible = true;
			// A full-width body makes the dialog scrollable and lets it grow to the full screen
			// height instead of 70%.
			if (body.kind == Widget.TYPE_FULLWIDTH) {
				scrollable = true;
				body.setMaxHeight(body.getHeight());
				setMaxHeight(MainCanvas.screenHeight);
			}
		}

		int k = 0;
		while (actionBtns != null && k < actionBtns.length) {
			addAction(actionBtns[k]);
			k++;
		}
		layout();

		setSelected(body);

		// Centring uses the size produced by layout(): a screen 240 wide with a dialog 216 wide
		// gives x = (240 - 216) / 2 = 12.
		setX((MainCanvas.screenWidth - getWidth()) / 2);
		setY((MainCanvas.screenHeight - getHeight()) / 2);
		OverlayManager.getInstance().setTarget(this);
	}

	private TextField textField;

	public static Dialog createWithField(String text, boolean editable, 
			ActionButton action, boolean require2Confirm) {
		WrappedText2 message = new WrappedText2(text);
		message.setCentered(true);
		Dialog dialog = new Dialog(
				new ActionButton[] { null, action, null }, 
				message, null, -1);
		dialog.setFocused(true);
		return dialog;

	}

	public static Dialog createWithButton(String text, ActionButton action) {
		return new Dialog(new ActionButton[] { action }, new WrappedText2(text), null, -1);
	}

	public static Dialog createWithButtons(String text, ActionButton action1, ActionButton action2) {
		return new Dialog(new ActionButton[] { action1, null, action2 }, new WrappedText2(text), null, -1);
	}

	public final void layout() {
		super.layout();
	}

	/**
	 * Paints at the dialog's own position and ignores the given x and y. When the previous widget
	 * is not the game scene, the overlay pattern is drawn only while the overlay's selected flag
	 * is set, and the flag is cleared so it draws once per setting.
	 */
	public final boolean paint(Graphics g, int x, int y) {
		if (previous != null && !(previous instanceof GameScene))
			if (OverlayManager.getInstance().selected) {
				OverlayManager.getInstance().selected = false;
				OverlayManager.getInstance();
				OverlayManager.drawPattern(g, 0);
			}

		OverlayManager.getInstance();
		// The last argument is 60% of frame 110's height, truncated: a frame 20 high gives 12.
		OverlayManager.drawPanel(g, getX(), getY(), getWidth(), getHeight(),
				(int) (0.6F * MainCanvas.interfaceResources.frames[110].height));
		return super.paint(g, getX(), getY());
	}

	/**
	 * Mode 1 gives a confirm button labelled with string 6 plus a button labelled with string 7
	 * that sends command 3. Mode 2 gives an unlabelled confirm in the middle slot plus a command-0
	 * button to sender. Mode 3 gives the confirm alone. Each confirm button has closesDialogs set.
	 */
	public static Dialog createForMode(Widget sender, int action, String text, byte mode) {
		ActionButton[] buttons = null;

		if (mode == MODE_ONE) {
			ActionButton button = new ActionButton(sender, (short) action, Painter.getString(6));
			button.closesDialogs = true;
			buttons = new ActionButton[] { button, null,
					new ActionButton(null, (short) 3, Painter.getString(7), 1 << 10) };

		} else if (mode == MODE_TWO) {
			ActionButton button = new ActionButton(sender, (short) action, null, 1 << 9);
			button.closesDialogs = true;
			buttons = new ActionButton[] { null, button,
					new ActionButton(sender, (short) 0, null, 1 << 10) };

		} else if (mode == MODE_THREE) {

			ActionButton button = new ActionButton(sender, (short) action, null, 1 << 9);

			button.closesDialogs = true;
			buttons = new ActionButton[] { button, null, null };

		}

		return new Dialog(buttons, new WrappedText2(text), null, -1);		
	}

	/**
	 * Preset 4 alone passes field text (an empty string), so it alone builds the text-entry form;
	 * ids outside 1 to 7 return null.
	 */
	public static Dialog createPreset(byte presetId) {
		switch (presetId) {
		case 1:
			Dialog dialog = createSimple(Painter.getString(19), null, (byte) 52, (byte) 53);
			return dialog;
		case 2:
			return createSimple(Painter.getString(20), null, (byte) 6, (byte) 3);

		case 3:
			// With show true this preset's dialog is focused, and its yes button targets the game
			// scene.
			MainCanvas.playSound(MainCanvas.SOUND_LOSE);
			return createFull(Painter.getString(21), null, (byte) 65, (byte) -1, GameScene.getInstance(), (byte) 66, true);

		case 4:
			return createSimple(new StringBuffer().append(
					Painter.getString(115)).append(": ").toString(), "", (byte) 65, 
					(byte) 3);

		case 5:
			return createSimple(Painter.getString(24), null, (byte) 77, (byte) 3);

		case 6:
			return createFull(Painter.getString(22), null, (byte) 65, (byte) -1, GameScene.getInstance(), (byte) 3, false); 
		case 7:
			return createFull(Painter.getString(106), null, (byte) 74, (byte) 72, null, (byte) 3, false);
		default:
			return null;
		}
	}

	private static Dialog createSimple(String text, String field, byte command, byte backCommand) {
		return createFull(text, field, command, (byte) -1, FormWidget.getCurrent(), backCommand, false);

	}

	/**
	 * A null fieldText builds a caption, a spacer and a yes/no menu; any other value, even an
	 * empty one, builds the text-entry form.
	 */
	private static Dialog createFull(String text, String fieldText, byte command, byte extraCommand, Widget sender,
			byte backCommand, boolean show) {
		ItemList menu = new ItemList();
		menu.setIconId(1);
		Dialog dialog;
		if (fieldText == null) {
			WrappedText2 caption = new WrappedText2(text, Font.getFont((byte) 1));
			caption.setCentered(true);
			menu.getItems().add(caption);
			menu.getItems().add(new TiledImage(3, 6));
		} 
		if (fieldText != null) {
			ActionButton[] buttons = new ActionButton[0];
			// The dialog is built while menu is still empty; dialog.layout() further down lays it
			// out again with the finished contents.
			dialog = new Dialog(buttons, menu, null, -1);
			dialog.setIconId(3);

			TextField input = new TextField((byte) 4, fieldText, Font.getFont((byte) 1), true,
					true, false);
			input.setCommand(new ActionButton(input, (short) 2, 52, 1 << 10, 1 << 12));
			dialog.textField = input;
			SplitPanel dialogPanel = new SplitPanel(new TextField((byte) 4, text,
					Font.getFont((byte) 1), true, true, false), input);
			menu.getItems().add(dialogPanel);
			menu.getItems().add(new TiledImage(3, 3));
			WrappedText letterGrid = new WrappedText(Painter.getString(0), Font.getFont((byte) 0),
					dialog.getWidth() - 10, 3);

			dialog.letterGrid = letterGrid;
			menu.getItems().add(letterGrid);
			menu.getItems().add(new TiledImage(3, 3));
			TextField textField = new TextField((byte) 4,
					Painter.getString(14), Font.getFont((byte) 1), true, true, true);
			textField.setIconId(3);
			textField.refreshState();
			menu.getItems().add(textField);
			textField.setCenteredH(true);

			// The button item sends 69 to input, the dialog carries input's own command, and 78
			// comes back to this dialog's onCommand.
			textField.addAction(new ActionButton(input, (short) 69, 53));
			dialog.addAction(input.getCommand());
			dialog.addAction(new ActionButton(dialog, (short) 78, 53, 1 << 11));

			// Input gets 80% of the dialog width: 216 << 3 = 1728, and 1728 / 10 = 172.
			input.setWidth((dialog.getWidth() << 3) / 10);
			dialog.layout();
			menu.setSelected(letterGrid);
		} else {
			TextField caption = new TextField((byte) 0, Painter.getString(6),
					Font.getFont((byte) 2), true, true, true);
			caption.setIconId(3);
			caption.refreshState();
			caption.setCenteredH(true);
			ActionButton yes = new ActionButton(sender, (short) command, 53);
			if (extraCommand != -1) {
				yes.addAction((short) extraCommand);
			}
			caption.addAction(yes);
			VerticalMenu scene = new VerticalMenu();
			scene.setIconId(3);
			scene.getItems().add(caption);

			TextField field = new TextField((byte) 0, "   ", Font.getFont((byte) 2), true,
					true, true);
			field.setEnabled(false);
			scene.getItems().add(field);

			TextField no = new TextField((byte) 0, Painter.getString(7),
					Font.getFont((byte) 2), true, true, true);
			no.setIconId(3);
			caption.refreshState();
			no.setCenteredH(true);
			// The "no" item sends backCommand to the form that is current at call time. The yes
			// item sends command to sender, plus extraCommand unless it is -1.
			no.addAction(new ActionButton(FormWidget.getCurrent(), (short) backCommand, 53));
			scene.getItems().add(no);
			scene.setCenteredH(true);

			menu.getItems().add(scene);
			dialog = new Dialog(null, menu, null, -1);
			if (show) {
				dialog.setFocused(true);
			}

			menu.setSelected(scene);
			scene.setSelected(caption);
		}

		return dialog;
	}

	/**
	 * Appends the text of the selected cell in the grid's selected row (cast to VerticalMenu),
	 * then moves the caret to the end of the new text.
	 */
	public final void onCommand(int op) {
		if (op == 78) {
			Menu menu = letterGrid;
			this.textField.text = new StringBuffer().append(textField.text)
					.append(menu.selected == null ? null : ((VerticalMenu) menu.selected).selected == null ? null
							: ((VerticalMenu) menu.selected).selected.text)
					.toString();
			textField.setCaret(textField.text.length());

		}
	}

}
