/*
 * Runs the ship upgrade shop as a full-screen dialog in three modes: a category menu (0) with two
 * entries, a weapon menu (1) with three slots and an upgrade menu (3) with two slots. create
 * builds the dialog, fills its ItemList from the player ship's current levels and calls
 * refreshSelection. refreshSelection syncs the wrapped text box, title, message, balance line and
 * blink state with the selected item. update toggles the blink that paint uses to flash the
 * selected item's overlay, while handleKey moves the selection and purchaseSelected checks
 * ownership and price against the bonus balance, deducts the price, changes the ship and rebuilds
 * the entries. Slot positions are static and set by each constructor, so a dialog must be
 * constructed before its ItemList is made.
 */
package shop;

import anim.TileLayer;

import app.game.PlayerShip;

import graphics.FrameInfo;

import graphics.Painter;

import ui.ActionButton;

import ui.Dialog;

import ui.FormWidget;

import ui.Widget;

import ui2.WrappedText2;

import ui3.ItemList;

import ui3.ListItem;

import javax.microedition.lcdui.Graphics;

public final class UpgradeMenu extends OptionDialog {
	/**
	 * Upgrade layer drawn at anchor; its vertical span pushes the text area down, and its named
	 * points place the slots.
	 */
	private TileLayer anim;
	
	/**
	 * Screen positions of the five slots as {x, y}. They are static and rewritten by every
	 * constructor, so all shop dialogs share the values of the last one built. Slots 1 to 3 hold
	 * the weapon menu, and slots 4 and 5 hold the two-entry menus.
	 */
	private static int[] slot4Pos;
	
	private static int[] slot3Pos;
	
	private static int[] slot2Pos;
	
	private static int[] slot1Pos;
	
	private static int[] slot5Pos;
	
	/**
	 * {x, y} where anim is drawn: the horizontal screen centre and the bottom of the header layer.
	 */
	private int[] anchor;
	
	private ItemList itemList;
	
	/**
	 * 0 is the category menu, 1 the weapon menu and 3 the upgrade menu; only create sets it.
	 */
	private byte mode;
	
	/**
	 * Text now in textBox2; showText compares against it to skip rebuilding the box when the
	 * selection's name has not changed.
	 */
	private String shownText;
	
	private ListItem selectedItem;
	
	private FrameInfo textArea;
	
	/**
	 * Time of the last blink toggle in currentTime units, or -1 when the selected item is owned
	 * and its overlay stays lit without blinking.
	 */
	private int blinkStart = -1;
	
	private boolean blinkOn = true;
	
	/**
	 * Time between toggles. update flips only once more than this has passed, so with blinkStart
	 * 1000 the flip happens at the first update where currentTime is 1301 or later.
	 */
	private int blinkInterval = 300;

	private WrappedText2 textBox2;

	/**
	 * Draws in layers: base dialog, upgrade layer, item list, ship picture, then overlays at
	 * protagonistPos on top of the ship. Both exits return true.
	 */
	public final boolean paint(Graphics graphics, int offsetX, int offsetY) {
		dirty = false;
		super.paint(graphics, offsetX, offsetY);
		// Asks the canvas for another frame each time this dialog is drawn, so the blink toggled
		// in update becomes visible.
		Gameplay.MainCanvas.repaintNeeded = true;
		TileLayer.paint(graphics, anim, false, this.anchor[0], this.anchor[1], 0L, 0L,
				false, false);
		this.itemList.paint(graphics, Gameplay.MainCanvas.winResources);
		// In the upgrade menu, an item with typeId 16 or more switches the ship picture to icon2;
		// every other case draws icon1.
		if (this.mode == 3 && this.selectedItem.typeId >= 16) {
			TileLayer.paint(graphics, this.icon2, false, this.protagonistPos[0],
					this.protagonistPos[1], 0L, 0L, false, false);
		} else {
			TileLayer.paint(graphics, this.icon1, false, this.protagonistPos[0],
					this.protagonistPos[1], 0L, 0L, false, false);
		}
		// The category menu has no overlays, so drawing ends with the ship.
		if (this.mode == 0)
			return true;
		if (this.mode == 1)
			for (int i = 0; i < this.itemList.items.length; i++) {
				if (this.itemList.items[i] != this.selectedItem) {
					PlayerShip ship = Gameplay.MainCanvas.playerShip;
					byte slot = (byte) i;
					// draw the overlays of the weapons already mounted
					if ((ship.guns[slot] == null ? (byte) -1 : ship.guns[slot].kind) != -1)
						TileLayer.paint(graphics, this.itemList.items[i].overlay, false,
								this.protagonistPos[0], this.protagonistPos[1], 0L, 0L,
								false, false);
				}
			}
		// Drawn last so the selected part sits above the mounted overlays; it is hidden in the
		// blink's off phase.
		if (this.blinkOn && this.selectedItem.overlay != null)
			TileLayer.paint(graphics, this.selectedItem.overlay, false, this.protagonistPos[0],
					this.protagonistPos[1], 0L, 0L, false, false);
		return true;
	}

	/**
	 * Runs the base dialog update, then advances the blink timer.
	 */
	public final void update() {
		super.update();
		if (this.blinkStart != -1
				&& this.blinkStart + this.blinkInterval < Gameplay.MainCanvas.currentTime) {
			this.blinkStart = Gameplay.MainCanvas.currentTime;
			this.blinkOn = !this.blinkOn;
		}
	}

	/**
	 * Private, so create is the only way in; create sets mode and itemList after this returns.
	 */
	private UpgradeMenu(FrameInfo bounds) {
		super(bounds);
		anim=TileLayer.getLayer("interface.anm3", "upgrade");
		int layerSpan = TileLayer.getSpanY(anim);
		// Origin of the slot points: the screen centre plus the LOCATOR point's x offset, and the
		// header height plus its y offset.
		int xOffset = (Gameplay.MainCanvas.screenWidth / 2)
				+ TileLayer.getPosition(this.anim, true, 0, "LOCATOR", true);
		int yOffset = TileLayer.getSpanY(this.headerAnim)
				+ TileLayer.getPosition(this.anim, false, 0, "LOCATOR", true);
		// Each slot is the origin plus the offset of the layer point named "1" to "5".
		slot1Pos = new int[] {
				xOffset + TileLayer.getPosition(this.anim, true, 0, "1", true),
				yOffset + TileLayer.getPosition(this.anim, false, 0, "1", true) };
		slot2Pos = new int[] {
				xOffset + TileLayer.getPosition(this.anim, true, 0, "2", true),
				yOffset + TileLayer.getPosition(this.anim, false, 0, "2", true) };
		slot3Pos = new int[] {
				xOffset + TileLayer.getPosition(this.anim, true, 0, "3", true),
				yOffset + TileLayer.getPosition(this.anim, false, 0, "3", true) };
		slot4Pos = new int[] {
				xOffset + TileLayer.getPosition(this.anim, true, 0, "4", true),
				yOffset + TileLayer.getPosition(this.anim, false, 0, "4", true) };
		slot5Pos = new int[] {
				xOffset + TileLayer.getPosition(this.anim, true, 0, "5", true),
				yOffset + TileLayer.getPosition(this.anim, false, 0, "5", true) };
		this.anchor = new int[] { Gameplay.MainCanvas.screenWidth / 2,
				TileLayer.getSpanY(this.headerAnim) };
		// Text area for textBox2, built from the list bounds.
		this.textArea = new FrameInfo(getListBounds());
		// The text area starts below the upgrade layer: its top moves down by the layer's
		// vertical span and its height shrinks by the same amount, keeping the bottom edge
		// fixed.
		this.textArea.height -= layerSpan;
		this.textArea.y += layerSpan;
		addAction(new ActionButton(this, (short) 51));
		TileLayer.getDistanceX(this.footerAnim, "s0", "s1");
	}

	/**
	 * Builds and fills the dialog for mode 0, 1 or 3. Any other mode skips the switch and returns
	 * null without refreshing. Each case sets mode and itemList before refreshSelection runs,
	 * because that method reads the selected entry.
	 */
	public static UpgradeMenu create(byte mode) {
		UpgradeMenu shop = null;
		switch (mode) {
		case 0:
			shop = new UpgradeMenu(new FrameInfo(0, 0, Gameplay.MainCanvas.screenWidth,
					Gameplay.MainCanvas.screenHeight));
			shop.mode = mode;
			shop.setMessage(Painter.getString(107));
			// Two categories at slots 4 and 5: typeId 2 opens the weapon menu and typeId 3 the
			// upgrade menu, as purchaseSelected dispatches.
			shop.itemList = new ItemList(
					new int[][] { slot4Pos, slot5Pos },
					TileLayer.getLayer("interface_win.anm3", "frame"));
			shop.itemList.items = new ListItem[2];
			shop.itemList.items[0] = new ListItem(
					(byte) 2,
					TileLayer.getLayer("interface_win.anm3", "ico_weapons"),
					null,
					(byte) 0,
					Painter.getString(31),
					Painter.getString(34));
			shop.itemList.items[1] = new ListItem(
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "ico_engine"),
					null,
					(byte) 0,
					Painter.getString(32),
					Painter.getString(35));
			break;
		case 1:
			shop = new UpgradeMenu(new FrameInfo(0, 0, Gameplay.MainCanvas.screenWidth,
					Gameplay.MainCanvas.screenHeight));
			shop.mode = mode;
			shop.setMessage(Painter.getString(31));
			// Three weapon entries at slots 1 to 3, filled by setWeaponItems from the ship's
			// levels.
			shop.itemList = new ItemList(new int[][] { slot1Pos, slot2Pos,
					slot3Pos }, TileLayer.getLayer("interface_win.anm3", "big_frame"));
			shop.itemList.items = new ListItem[3];
			shop.setWeaponItems();
			break;
		case 3:
			shop = new UpgradeMenu(new FrameInfo(0, 0, Gameplay.MainCanvas.screenWidth,
					Gameplay.MainCanvas.screenHeight));
			shop.mode = mode;
			shop.setMessage(Painter.getString(32));
			// Two entries at slots 4 and 5, filled by setUpgradeItems from the ship's current
			// values.
			shop.itemList = new ItemList(new int[][] { slot4Pos, slot5Pos },
					TileLayer.getLayer("interface_win.anm3", "big_frame"));
			shop.itemList.items = new ListItem[2];
			shop.setUpgradeItems();
			break;
		}
		if (shop != null) {
			shop.refreshSelection();
		}
		return shop;
	}

	/**
	 * Fills each of three entries with the next purchase for weapon kinds 0, 1 and 2, as returned
	 * by nextWeaponLevel. A result of -1 is treated like the first type id. A result of 50 gives a
	 * final entry that repeats the last type id with price 0, which refreshSelection shows with
	 * the alternate title instead of a price. A result matching no case leaves that entry as it
	 * was, which is null on the first fill.
	 */
	private void setWeaponItems() {
		switch (Gameplay.MainCanvas.playerShip
				.nextWeaponLevel((byte) 0)) {
		case (byte) -1:
		case 20:
			this.itemList.items[0] = new ListItem(
					(byte) 20,
					(byte) 0,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "weapons_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_1"),
					0,
					Painter.getString(44),
					Painter.getString(47));
			break;
		// Prices rise with the type id: 20 costs nothing, then 500, 1800, 3200 and 4400 for 21 to
		// 24.
		case 21:
			this.itemList.items[0] = new ListItem(
					(byte) 21,
					(byte) 1,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "weapons_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_1"),
					500,
					Painter.getString(44),
					Painter.getString(48));
			break;
		case 22:
			this.itemList.items[0] = new ListItem(
					(byte) 22,
					(byte) 2,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "weapons_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_1"),
					1800,
					Painter.getString(44),
					Painter.getString(49));
			break;
		case 23:
			this.itemList.items[0] = new ListItem(
					(byte) 23,
					(byte) 3,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "weapons_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_1"),
					3200,
					Painter.getString(44),
					Painter.getString(50));
			break;
		case 24:
			this.itemList.items[0] = new ListItem(
					(byte) 24,
					(byte) 4,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "weapons_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_1"),
					4400,
					Painter.getString(44),
					Painter.getString(51));
			break;
		case 50:
			this.itemList.items[0] = new ListItem(
					(byte) 24,
					(byte) 5,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "weapons_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_1"),
					0,
					Painter.getString(44),
					Painter.getString(51));
			break;
		default:
			break;
		}
		// Second weapon kind: type ids 30 to 32 cost 550, 1000 and 1700.
		switch (Gameplay.MainCanvas.playerShip
				.nextWeaponLevel((byte) 1)) {
		case (byte) -1:
		case 30:
			this.itemList.items[1] = new ListItem(
					(byte) 30,
					(byte) 0,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_2"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_2"),
					550,
					Painter.getString(44),
					Painter.getString(52));
			break;
		case 31:
			this.itemList.items[1] = new ListItem(
					(byte) 31,
					(byte) 1,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_2"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_2"),
					1000,
					Painter.getString(44),
					Painter.getString(53));
			break;
		case 32:
			this.itemList.items[1] = new ListItem(
					(byte) 32,
					(byte) 2,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_2"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_2"),
					1700,
					Painter.getString(44),
					Painter.getString(54));
			break;
		case 50:
			this.itemList.items[1] = new ListItem(
					(byte) 32,
					(byte) 3,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_2"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_2"),
					0,
					Painter.getString(44),
					Painter.getString(54));
			break;
		default:
			break;
		}

		// Third weapon kind: type ids 25 to 27 cost 1500, 2200 and 4000.
		switch (Gameplay.MainCanvas.playerShip
				.nextWeaponLevel((byte) 2)) {
		case (byte) -1:
		case 25:
			this.itemList.items[2] = new ListItem(
					(byte) 25,
					(byte) 0,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_3"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_3"),
					1500,
					Painter.getString(44),
					Painter.getString(55));
			break;
		case 26:
			this.itemList.items[2] = new ListItem(
					(byte) 26,
					(byte) 1,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_3"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_3"),
					2200,
					Painter.getString(44),
					Painter.getString(56));
			break;
		case 27:
			this.itemList.items[2] = new ListItem(
					(byte) 27,
					(byte) 2,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_3"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_3"),
					4000,
					Painter.getString(44),
					Painter.getString(57));
			break;
		case 50:
			this.itemList.items[2] = new ListItem(
					(byte) 27,
					(byte) 3,
					(byte) 3,
					TileLayer.getLayer("interface_win.anm3", "weapons_3"),
					TileLayer.getLayer("interface_win.anm3", "ico_weapons_3"),
					0,
					Painter.getString(44),
					Painter.getString(57));
			break;
		}

	}

	/**
	 * Fills the upgrade menu from the ship's current values: entry 0 offers weaponLevel + 1 and
	 * entry 1 offers heroType + 1. For example, weaponLevel 5 reaches case 6 and offers type id 6
	 * for 3600. Values 9 and 18 repeat the last type id with price 0, and any other value leaves
	 * the entry unchanged.
	 */
	private void setUpgradeItems() {
		switch (Gameplay.MainCanvas.playerShip
				.weaponLevel + 1) {
		case 4:
			this.itemList.items[0] = new ListItem(
					(byte) 4,
					(byte) 0,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "armor_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_armor"),
					600,
					Painter.getString(58),
					Painter.getString(63));
			break;
		case 5:
			this.itemList.items[0] = new ListItem(
					(byte) 5,
					(byte) 1,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "armor_2"),
					TileLayer.getLayer("interface_win.anm3", "ico_armor"),
					1800,
					Painter.getString(59),
					Painter.getString(64));
			break;
		case 6:
			this.itemList.items[0] = new ListItem(
					(byte) 6,
					(byte) 2,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "armor_3"),
					TileLayer.getLayer("interface_win.anm3", "ico_armor"),
					3600,
					Painter.getString(60),
					Painter.getString(65));
			break;
		case 7:
			this.itemList.items[0] = new ListItem(
					(byte) 7,
					(byte) 3,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "armor_4"),
					TileLayer.getLayer("interface_win.anm3", "ico_armor"),
					4400,
					Painter.getString(61),
					Painter.getString(66));
			break;
		case 8:
			this.itemList.items[0] = new ListItem(
					(byte) 8,
					(byte) 4,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "armor_5"),
					TileLayer.getLayer("interface_win.anm3", "ico_armor"),
					5000,
					Painter.getString(62),
					Painter.getString(67));
			break;
		case 9:
			this.itemList.items[0] = new ListItem(
					(byte) 8,
					(byte) 5,
					(byte) 5,
					TileLayer.getLayer("interface_win.anm3", "armor_5"),
					TileLayer.getLayer("interface_win.anm3", "ico_armor"),
					0,
					Painter.getString(62),
					Painter.getString(67));
			break;
		default:
			break;
		}
		// Type ids 14 to 17 fall in the 13 to 18 range that purchaseSelected and refreshSelection
		// treat as heroType items. Entry 0's ids 4 to 8 go through the weapon level path instead.
		switch (Gameplay.MainCanvas.playerShip
				.heroType + 1) {
		case 14:
			this.itemList.items[1] = new ListItem(
					(byte) 14,
					(byte) 0,
					(byte) 4,
					TileLayer.getLayer("interface_win.anm3", "engine_1"),
					TileLayer.getLayer("interface_win.anm3", "ico_engine_1"),
					600,
					Painter.getString(36),
					Painter.getString(40));
			break;
		case 15:
			this.itemList.items[1] = new ListItem(
					(byte) 15,
					(byte) 1,
					(byte) 4,
					TileLayer.getLayer("interface_win.anm3", "engine_2"),
					TileLayer.getLayer("interface_win.anm3", "ico_engine_2"),
					1500,
					Painter.getString(37),
					Painter.getString(41));
			break;
		case 16:
			this.itemList.items[1] = new ListItem(
					(byte) 16,
					(byte) 2,
					(byte) 4,
					TileLayer.getLayer("interface_win.anm3", "engine_3"),
					TileLayer.getLayer("interface_win.anm3", "ico_engine_3"),
					3000,
					Painter.getString(38),
					Painter.getString(42));
			break;
		case 17:
			this.itemList.items[1] = new ListItem(
					(byte) 17,
					(byte) 3,
					(byte) 4,
					TileLayer.getLayer("interface_win.anm3", "engine_4"),
					TileLayer.getLayer("interface_win.anm3", "ico_engine_4"),
					4500,
					Painter.getString(39),
					Painter.getString(43));
			break;
		case 18:
			this.itemList.items[1] = new ListItem(
					(byte) 17,
					(byte) 4,
					(byte) 4,
					TileLayer.getLayer("interface_win.anm3", "engine_4"),
					TileLayer.getLayer("interface_win.anm3", "ico_engine_4"),
					0,
					Painter.getString(39),
					Painter.getString(43));
			break;
		default:
			break;
		}
	}

	/**
	 * In mode 0 this opens the chosen submenu. Otherwise it runs a purchase with checks in order:
	 * already owned, then price against bonus, then the purchase itself. Each outcome pushes a
	 * dialog with one of strings 74 to 76 or 68 to 73.
	 */
	public final void purchaseSelected() {
		if (this.mode == 0) {
			switch (this.selectedItem.typeId) {
			case 2:
				FormWidget.pushScene(create((byte) 1));
				return;
			case 3:
				FormWidget.pushScene(create((byte) 3));
				break;
			default:
				break;
			}
		} else {
			if (this.mode == 1) {
				// Ownership is checked before price, so an owned item is never charged.
				if (Gameplay.MainCanvas.playerShip.hasWeaponType((byte) this.selectedItem.typeId)) {
					FormWidget.pushScene(Dialog.createWithButton(Painter.getString(74),
							new ActionButton((short) 3, (short) 53)));
				} else if (this.selectedItem.price > Gameplay.MainCanvas.bonus) {
					FormWidget.pushScene(Dialog.createWithButton(Painter.getString(75),
							new ActionButton((short) 3, (short) 53)));
				} else {
					Gameplay.MainCanvas.playerShip.addEmptyGun((byte) this.selectedItem.typeId);
					// The deduction reads the price before setWeaponItems swaps in the next entry,
					// which may carry a new price.
					Gameplay.MainCanvas.bonus -= this.selectedItem.price;
					this.selectedItem.highlighted = true;
					FormWidget.pushScene(Dialog.createWithButton(Painter.getString(76),
							new ActionButton((short) 3, (short) 53)));
					// Rebuilds first, then refreshes, so the slot shows the next level and the
					// title, balance and blink match it.
					this.setWeaponItems();
					this.refreshSelection();
				}
				return;
			}
			if (this.mode == 3) {
				// Type ids 13 to 18 change heroType; all others set the weapon level.
				if ((this.selectedItem.typeId >= 13) && (this.selectedItem.typeId <= 18)) {
					if (Gameplay.MainCanvas.playerShip
							.heroTypeAtLeast((byte) this.selectedItem.typeId)) {
						FormWidget.pushScene(Dialog.createWithButton(
								Painter.getString(68),
								new ActionButton((short) 3, (short) 53)));
					} else if (this.selectedItem.price > Gameplay.MainCanvas.bonus) {
						FormWidget.pushScene(Dialog.createWithButton(Painter.getString(69),
								new ActionButton((short) 3, (short) 53)));
					} else {
						Gameplay.MainCanvas.playerShip.setHeroType((byte) this.selectedItem.typeId);
						Gameplay.MainCanvas.bonus -= this.selectedItem.price;
						this.selectedItem.highlighted = true;
						FormWidget.pushScene(Dialog.createWithButton(Painter.getString(70),
								new ActionButton((short) 3, (short) 53)));
						this.setUpgradeItems();
						this.refreshSelection();
					}
				} else if (Gameplay.MainCanvas.playerShip
						.hasWeaponLevelAtLeast((byte) this.selectedItem.typeId)) {
					FormWidget.pushScene(Dialog.createWithButton(Painter.getString(71),
							new ActionButton((short) 3, (short) 53)));
				} else if (this.selectedItem.price > Gameplay.MainCanvas.bonus) {
					FormWidget.pushScene(Dialog.createWithButton(Painter.getString(72),
							new ActionButton((short) 3, (short) 53)));
				} else {
					Gameplay.MainCanvas.playerShip.setWeaponLevel((byte) this.selectedItem.typeId);
					Gameplay.MainCanvas.bonus -= this.selectedItem.price;
					this.selectedItem.highlighted = true;
					FormWidget.pushScene(Dialog.createWithButton(Painter.getString(73),
							new ActionButton((short) 3, (short) 53)));
					this.setUpgradeItems();
					this.refreshSelection();
				}
				return;
			}
		}
	}

	/**
	 * Each selection change goes through refreshSelection, so the text, title and blink follow it.
	 */
	public final void setSelected(Widget button) {
		super.setSelected(button);
		this.refreshSelection();
	}

	/**
	 * Reads the item from itemList.getSelected, so itemList and its entries must already be set.
	 * It pushes the name into the text box, sets titleText, message and amountText, and then
	 * settles the blink state.
	 */
	private void refreshSelection() {
		this.selectedItem = this.itemList.getSelected();
        showText(this.selectedItem.name);
		if (this.mode == 0) {
			// In the category menu the title is the entry's description, and the message stays
			// string 107.
			this.titleText = this.selectedItem.description;
            showText(this.selectedItem.name);
			this.setMessage(Painter.getString(107));
		} else {
			// A set price is shown only while the item is not yet bought; a zero price or a
			// highlighted item shows the alternate title instead.
			if (this.selectedItem.price != 0 && !this.selectedItem.highlighted) {
				this.titleText = Painter.getString(109) + ": "
						+ this.selectedItem.price;
			} else {
				this.titleText = Painter.getString(111);
			}
			// The message depends on the typeId range: 13 to 18 gives string 29, 3 to 9 gives
			// string 30, and anything else, such as the weapon ids, gives string 31.
			if ((this.selectedItem.typeId >= 13) && (this.selectedItem.typeId <= 18)) {
				this.setMessage(Painter.getString(29));
			} else if ((this.selectedItem.typeId >= 3)
					&& (this.selectedItem.typeId <= 9)) {
				this.setMessage(Painter.getString(30));
			} else {
				this.setMessage(Painter.getString(31));
			}
		}
		this.amountText = Painter.getString(110) + ": "
				+ Gameplay.MainCanvas.bonus;
		// owned items stay lit, others blink
		if ((this.mode == 1 && Gameplay.MainCanvas.playerShip
				.hasWeaponType((byte) this.selectedItem.typeId))
				|| (this.mode == 3 && ((this.selectedItem.typeId >= 13 && Gameplay.MainCanvas.playerShip
						.heroTypeAtLeast((byte) this.selectedItem.typeId)) || Gameplay.MainCanvas.playerShip
						.hasWeaponLevelAtLeast((byte) this.selectedItem.typeId)))) {
			this.blinkStart = -1;
			this.blinkOn = true;
		} else if (this.blinkStart == -1) {
			this.blinkStart = Gameplay.MainCanvas.currentTime;
		}
	}

    /**
     * Replaces the dialog's only item with a new centred WrappedText2 for the given text, unless
     * the text matches what is shown. The first call always builds a box, since shownText starts
     * null, even for null text. After that, a null text keeps the old box.
     */
    private void showText(String text) {
        if (this.shownText != null
                && (text == null || this.shownText == text || this.shownText
                .equals(text)))
            return;
        this.shownText = text;
        textBox2 = new WrappedText2(text);
        textBox2.setCentered(true);
        // The dialog holds only this text box, so the old one is removed before the new one is
        // added, and the new one takes its place as the selection.
        getItems().removeAllElements();
        getItems().add(textBox2);
        // Geometry comes from textArea, which sits below the upgrade layer.
        textBox2.setHeight(textArea.height);
        textBox2.setWidth(textArea.width);
        textBox2.setY(textArea.y);
        textBox2.setX(textArea.x);
        textBox2.lock(true);
        textBox2.setEnabled(true);
        // Lays out the dialog first, then runs the box's own layout with its item width reapplied.
        layout();
        textBox2.setItemWidth(textBox2.getItemWidth());
        textBox2.layout();
        // Uses the base setSelected, because this class's override would run refreshSelection
        // again.
        super.setSelected(textBox2);
    }

	/**
	 * Routes keys to the text box or to the selection, with repeat timing kept in repeatAt.
	 */
	public final void handleKey(boolean pressed, int pressedAt, int key) {
		if (pressed) {
			// A fresh press restarts the repeat schedule at zero.
			this.repeatAt = 0;
		}
		// Key repeat: the first press fires at once, a held key first waits repeatDelay and
		// after that repeatInterval between repeats.
		if (key != 0
				&& (Gameplay.MainCanvas.currentTime - pressedAt >= this.repeatAt)) {
			// Example: the first event fires at elapsed 0 and sets repeatAt to repeatDelay. The
			// next fires once elapsed reaches repeatDelay and moves repeatAt to repeatDelay +
			// repeatInterval.
			this.repeatAt = this.repeatAt == 0 ? this.repeatDelay
					: this.repeatAt + this.repeatInterval;
			// keys 2 and 1 go to the text box, 8 and 4 move the selection, 512 is ignored
			if (key == 2) {
                if (textBox2 != null) {
                    textBox2.handleKey(pressed,pressedAt,key);
                }
				return;
			}
            else if (key == 1) {
                if (textBox2 != null) {
                    textBox2.handleKey(pressed, pressedAt, key);
                }
            }
            else
			if (key != 512) {
				// Each move refreshes, so the text, price and blink follow the new entry.
				if (key == 8) {
					this.itemList.moveDown();
					this.refreshSelection();
					return;
				}
				if (key == 4) {
					this.itemList.moveUp();
					this.refreshSelection();
				}
			}
		}
	}
}
