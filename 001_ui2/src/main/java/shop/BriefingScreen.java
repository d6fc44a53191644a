/*
 * Shows a level briefing: a map background with a marker on every unlocked level slot, a cursor
 * that glides to the selected level, a screenshot preview beside it, and the level's text in a
 * scrolling panel. create builds the screen and calls show, which may push a dialog and then
 * replaces the page content through openPage with the text for Gameplay.MainCanvas.currentLevel.
 * handleKey only changes currentLevel. update notices the change, moves the cursor for
 * animDuration ms, then reloads the text and the preview. The static panel rectangle is set by the
 * constructor and read by openPage, so a screen must be built before show is used.
 */
package shop;

import ui.Dialog;
import ui.FormWidget;
import ui.ActionButton;
import ui.Widget;
import ui2.WrappedText2;

import app.game.GameScene;

import graphics.Font;
import graphics.FrameInfo;
import graphics.Painter;

import anim.TileLayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BriefingScreen extends FormWidget {
  private TileLayer headerAnim;
  private TileLayer footerAnim;
  /**
   * Text area rectangle shared by all instances; every constructor call overwrites it, and
   * openPage sizes and places the wrapped text from it.
   */
  private static FrameInfo panel;
  private int selectedIndex;
  private TileLayer briefingLayer;
  private TileLayer cursorAnim;
  private FrameInfo cursorClip;
  /**
   * Centre of each level marker, relative to the background's left edge; index i reads the locator
   * named i+1, so slot 0 uses "1". With size levelCount+1, progress and currentLevel must stay
   * within 0..levelCount.
   */
  private int[][] slotPositions = new int[Gameplay.MainCanvas.levelCount + 1][2];
  private TileLayer[] slotAnimsA = new TileLayer[Gameplay.MainCanvas.levelCount + 1];
  private TileLayer[] slotAnimsC = new TileLayer[Gameplay.MainCanvas.levelCount + 1];
  /**
   * Slot the cursor last settled on; -1 until the first update, which then snaps straight to the
   * current level.
   */
  private int currentSlot = -1;
  private int[] headerOffsets;
  private Image background;
  private Image preview;
  private int rightScrollX;
  private int leftScrollX;
  private int bottomScrollY;
  private int topScrollY;
  private int offsetX;
  private int halfHeight;
  private int markerFrame;
  private int cursorX;
  private int cursorY;
  private int animDuration = 600;
  /**
   * Start time of the running cursor move, or -1 when no move is running.
   */
  private int animStart = -1;
  /**
   * True while the cursor is moving; paint hides the preview meanwhile.
   */
  private boolean animating;

  private BriefingScreen(FrameInfo frameInfo, boolean withAction) {
    super(frameInfo, false);
    this.briefingLayer = TileLayer.getLayer("interface_win.anm3", "briefing_320");
    this.cursorAnim = TileLayer.getLayer("interface_win.anm3", "cursor_br");
    this.markerFrame = 4;
    this.animDuration = 600;
    this.background = Painter.loadImage("/back.jpg");
    TileLayer.getLayer("interface_win.anm3", "cursor_br_1");
    this.headerAnim = TileLayer.getLayer("interface.anm3", "4");
    this.footerAnim = TileLayer.getLayer("interface.anm3", "3");
    // Span taken from the footer layer; it is subtracted from the screen height so the text panel
    // ends above the footer.
    int footerHeight = TileLayer.getSpanY(this.footerAnim);
    int headerEnd;
    // The panel starts below the background plus the header's span. If the image is missing, the
    // briefing layer's span stands in for the background. halfHeight splits the map into upper and
    // lower halves for placing the preview.
    if (this.background != null) {
      this.halfHeight = this.background.getHeight() / 2;
      this.background.getWidth();
      headerEnd = this.background.getHeight() + TileLayer.getSpanY(this.headerAnim);
    } else {
      this.halfHeight = TileLayer.getSpanY(this.briefingLayer) / 2;
      TileLayer.getSpanX(this.briefingLayer);
      headerEnd = TileLayer.getSpanY(this.briefingLayer) + TileLayer.getSpanY(this.headerAnim);
    }

    // Locator offsets for the preview: scr2 gives the x used when the cursor is in the left half
    // and the y used when it is in the upper half; scr1 and scr3 give the other two.
    rightScrollX = TileLayer.getOffset(this.briefingLayer, "scr2", true);
    topScrollY = TileLayer.getOffset(this.briefingLayer, "scr2", false);
    leftScrollX = TileLayer.getOffset(this.briefingLayer, "scr1", true);
    bottomScrollY = TileLayer.getOffset(this.briefingLayer, "scr3", false);
    // Clip rectangle for the cursor animation, built from locator s0 and the distances from s0 to
    // s1.
    cursorClip = new FrameInfo(
        TileLayer.getOffset(this.briefingLayer, "s0", true),
        TileLayer.getOffset(this.briefingLayer, "s0", false),
        TileLayer.getDistanceX(
            this.briefingLayer, "s0", "s1"),
        TileLayer.getDistanceY(this.briefingLayer, "s0", "s1")
    );

    for (int slot = 0; slot < slotPositions.length; slot++) {
      slotPositions[slot][0] = TileLayer.getOffset(
          this.briefingLayer, new StringBuffer().append("").append(slot + 1).toString(), true
      );
      slotPositions[slot][1] = TileLayer.getOffset(
          this.briefingLayer, new StringBuffer().append("").append(slot + 1).toString(), false
      );
      slotAnimsA[slot] = TileLayer.getLayer("interface_win.anm3", new StringBuffer().append("a").append(slot + 1).toString());
      slotAnimsC[slot] = TileLayer.getLayer("interface_win.anm3", new StringBuffer().append("c").append(slot + 1).toString());
    }

    headerOffsets = new int[]{
        TileLayer.getOffset(this.headerAnim, "briefing", true),
        TileLayer.getOffset(this.headerAnim, "briefing", false)
    };
    int panelX = TileLayer.getPosition(this.footerAnim, true, 0, "width", true);
    int panelWidth = TileLayer.getPosition(this.footerAnim, true, 0, "width_2", true) - panelX;
    // The footer is drawn centred on the screen, so its locators are relative to screenWidth/2;
    // the panel's left edge adds that centre and the LOCATOR offset to the width locator.
    int panelLeft = panelX + (Gameplay.MainCanvas.screenWidth / 2 + TileLayer.getPosition(this.footerAnim, true, 0, "LOCATOR", true));
    selectedIndex = 0;
    panel = new FrameInfo(
        panelLeft,
        headerEnd,
        panelWidth,
        Gameplay.MainCanvas.screenHeight - headerEnd - footerHeight
    );
    this.addAction(new ActionButton((short) 60, 53));
    if (withAction) {
      this.addAction(new ActionButton(this, (short) 77, 51, 1024));
    }

    if (this.background != null) {
      // Centres the background horizontally. Minus binds tighter than >>, so a 320-wide screen and
      // a 240-wide image give (320-240)>>1 = 40; a wider image gives a negative offset.
      offsetX = Gameplay.MainCanvas.screenWidth - this.background.getWidth() >> 1;
    }

    // With currentSlot still -1, this first update snaps the cursor to the current level, loads
    // its preview and fills the text page through show.
    this.update();
  }

  /**
   * Drops images, layers and slot tables; paint and update dereference these, so the screen must
   * not be drawn or updated afterwards.
   */
  public final void dispose() {
    super.dispose();
    this.background = null;
    this.preview = null;
    this.headerAnim = null;
    this.footerAnim = null;
    this.briefingLayer = null;
    this.cursorAnim = null;
    this.slotPositions = null;
    this.slotAnimsA = null;
    this.slotAnimsC = null;
  }

  public final boolean paint(Graphics graphics, int xPos, int yPos) {
    graphics.setColor(2494217);
    graphics.fillRect(0, 0, Gameplay.MainCanvas.screenWidth, Gameplay.MainCanvas.screenHeight);
    Painter.drawPanel(
        graphics, Gameplay.MainCanvas.interfaceResources,
        110, panel.x, panel.y, panel.width, panel.height,
        true, false, false
    );

    if (this.background != null) {
      // Anchor 20 is TOP|LEFT in MIDP, so the map's top-left corner sits at (offsetX, 0).
      graphics.drawImage(this.background, offsetX, 0, 20);
    }

    // One marker per unlocked level, 0 through progress inclusive, centred on its slot by
    // subtracting half the marker frame's size.
    for (int i = 0; i <= Gameplay.MainCanvas.progress; i++) {
      Painter.drawFrame(
          graphics, Gameplay.MainCanvas.winResources, markerFrame, false,
          offsetX + this.slotPositions[i][0]
              - Gameplay.MainCanvas.winResources.frames[markerFrame].width / 2,
          this.slotPositions[i][1]
              - Gameplay.MainCanvas.winResources.frames[markerFrame].height / 2
      );
    }

    // The cursor animation is clipped to the cursorClip rectangle and timed by
    // GameScene.elapsedTime; the clip is reset before anything else is drawn.
    Painter.pushClip(
        graphics, this.cursorClip.x + offsetX,
        this.cursorClip.y, this.cursorClip.width, this.cursorClip.height, false
    );
    TileLayer.paint(
        graphics, this.cursorAnim, false,
        offsetX + this.cursorX, this.cursorY,
        GameScene.elapsedTime, 0L, false, false
    );
    Painter.popClip(graphics);
    // The preview appears only once the cursor has stopped, placed from the cursor's quadrant.
    // Left-half cursors use the scr2 x with the image's right edge there (anchors 24 and 40
    // include RIGHT); right-half cursors use the scr1 x with its left edge there. Lower-half
    // cursors hang the image below the scr3 y, and upper-half ones end it at the scr2 y. Each
    // outline spans width+1, sitting one pixel outside the image on every side.
    if (this.preview != null && !this.animating) {
      graphics.setColor(14868736);
      if (this.cursorX < Gameplay.MainCanvas.screenWidth / 2 && this.cursorY > this.halfHeight) {
        graphics.drawImage(this.preview,
            this.rightScrollX + offsetX, this.bottomScrollY, 24);
        graphics.drawRect(this.rightScrollX - this.preview.getWidth() - 1 +
                offsetX, this.bottomScrollY - 1, this.preview.getWidth() + 1,
            this.preview.getHeight() + 1);
      } else if (this.cursorX < Gameplay.MainCanvas.screenWidth / 2 &&
          this.cursorY <= this.halfHeight) {
        graphics.drawImage(
            this.preview, this.rightScrollX + offsetX, this.topScrollY, 40);
        graphics.drawRect(this.rightScrollX - this.preview.getWidth() - 1 +
            offsetX, this.topScrollY - this.preview.getHeight() - 1,
            this.preview.getWidth() + 1, this.preview.getHeight() + 1);
      } else if (this.cursorX >= Gameplay.MainCanvas.screenWidth / 2 &&
          this.cursorY <= this.halfHeight) {
        graphics.drawImage(
            this.preview, this.leftScrollX + offsetX, this.topScrollY, 36);
        graphics.drawRect(this.leftScrollX - 1 + offsetX,
            this.topScrollY - this.preview.getHeight() - 1,
            this.preview.getWidth() + 1, this.preview.getHeight() + 1);
      } else {
        graphics.drawImage(
            this.preview, this.leftScrollX + offsetX, this.bottomScrollY, 20);
        graphics.drawRect(this.leftScrollX - 1 + offsetX, this.bottomScrollY - 1,
            this.preview.getWidth() + 1, this.preview.getHeight() + 1);
      }
    }

    // Side columns frame the text panel: frame 80 at the left edge and frame 83 flush with the
    // right edge.
    Painter.drawColumn(graphics, 0, panel.y, panel.height, 80, 80, 80);
    Painter.drawColumn(
        graphics,
        Gameplay.MainCanvas.screenWidth -
            Gameplay.MainCanvas.interfaceResources.frames[83].width,
        panel.y, panel.height,
        83, 83, 83
    );
    // Header and footer are drawn at time 0, so they stay still, centred on the screen: the header
    // at the panel top, the footer at the bottom edge.
    TileLayer.paint(
        graphics, this.headerAnim, false,
        Gameplay.MainCanvas.screenWidth / 2, panel.y,
        0L, 0L, false, false
    );
    TileLayer.paint(
        graphics, this.footerAnim, false,
        Gameplay.MainCanvas.screenWidth / 2, Gameplay.MainCanvas.screenHeight,
        0L, 0L, false, false
    );
    // Title text placed using the header layer's briefing locator offsets.
    Painter.drawText(
        graphics,
        Gameplay.MainCanvas.screenWidth / 2 + this.headerOffsets[0],
        panel.y + this.headerOffsets[1],
        Painter.getString(113), Font.getFont((byte) 2), 3
    );
    return super.paint(graphics, xPos, yPos);
  }

  public final void update() {
    super.update();
    // Nothing to do while the cursor rests on the selected level.
    if (this.currentSlot != -1 && this.currentSlot == Gameplay.MainCanvas.currentLevel && this.animStart == -1) {
      return;
    }

    // First call: backdating animStart by animDuration+1 ms makes the elapsed time exceed
    // animDuration below, so the finish branch runs at once instead of animating from slot 0.
    if (this.currentSlot == -1) {
      this.currentSlot = 0;
      this.animStart = Gameplay.MainCanvas.currentTime - this.animDuration - 1;
    }
    // A level change with no move running starts one now. A move past animDuration finishes: the
    // target becomes the resting slot, the text is refreshed through show and the preview is
    // loaded, e.g. scr3.jpg for slot 2.
    if (this.animStart == -1) {
      this.animStart = Gameplay.MainCanvas.currentTime;
    } else if (this.animDuration < Gameplay.MainCanvas.currentTime - this.animStart) {
      this.animStart = -1;
      this.currentSlot = Gameplay.MainCanvas.currentLevel;
      show(this);
      this.preview = Painter.loadImage(new StringBuffer().append("scr").append(this.currentSlot + 1).append(".jpg").toString());
      Gameplay.MainCanvas.repaintNeeded = true;
      this.cursorX = this.slotPositions[this.currentSlot][0];
      this.cursorY = this.slotPositions[this.currentSlot][1];
      this.animating = false;
      return;
    }

    // Move the cursor from the previous slot towards the selected level's slot.
    int fraction = Painter.interpolate(
        0, 1000, this.animDuration,
        Gameplay.MainCanvas.currentTime - this.animStart
    );
    // fraction is used as thousandths of the way from currentSlot to currentLevel. currentSlot
    // stays the origin until the move ends, so changing level mid-move retargets the path from the
    // same origin without restarting the timer. Example: from (100,50) to (200,150) at fraction
    // 500 gives (150,100).
    this.cursorX = this.slotPositions[this.currentSlot][0] + fraction * (
        this.slotPositions[Gameplay.MainCanvas.currentLevel][0] -
            this.slotPositions[this.currentSlot][0]) / 1000;
    this.cursorY = this.slotPositions[this.currentSlot][1] + fraction * (
        this.slotPositions[Gameplay.MainCanvas.currentLevel][1] -
            this.slotPositions[this.currentSlot][1]) / 1000;
    Gameplay.MainCanvas.repaintNeeded = true;
    this.animating = true;
  }

  /**
   * The constructor already ran show once through update, and create runs it again. openPage
   * clears the page list first, so the text is replaced, not duplicated. Returns null for levels
   * without a text.
   */
  public static BriefingScreen create(boolean withAction) {
    return show(new BriefingScreen(Gameplay.MainCanvas.viewport, withAction));
  }

  public static BriefingScreen show(BriefingScreen screen) {
    // With featureUnlocked set, any level after the first also pushes a two-button dialog as the
    // current screen before the briefing text is placed.
    if (Gameplay.MainCanvas.featureUnlocked &&
        Gameplay.MainCanvas.currentLevel > 0) {
      FormWidget.pushScene(Dialog.createWithButtons(
          "\u042d\u0442\u043e \u0434\u0435\u043c\u043e \u0432\u0435\u0440\u0441\u0438\u044f.\n\u0425\u043e\u0442\u0438\u0442\u0435 \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u043e\u043b\u043d\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e?",
          new ActionButton((short) 79, 53),
          new ActionButton(null, (short) 80, 51, 1024)
      ));
    }

    // Level n (0-based) maps to text id 77+n for levels 0 to 11; other levels return null and
    // leave the page untouched.
    switch (Gameplay.MainCanvas.currentLevel + 1) {
      case 1:
        return openPage(screen, Painter.getString(77));
      case 2:
        return openPage(screen, Painter.getString(78));
      case 3:
        return openPage(screen, Painter.getString(79));
      case 4:
        return openPage(screen, Painter.getString(80));
      case 5:
        return openPage(screen, Painter.getString(81));
      case 6:
        return openPage(screen, Painter.getString(82));
      case 7:
        return openPage(screen, Painter.getString(83));
      case 8:
        return openPage(screen, Painter.getString(84));
      case 9:
        return openPage(screen, Painter.getString(85));
      case 10:
        return openPage(screen, Painter.getString(86));
      case 11:
        return openPage(screen, Painter.getString(87));
      case 12:
        return openPage(screen, Painter.getString(88));
      default:
        return null;
    }
  }

  /**
   * Rebuilds the single page. Offsets are set before lock(true) because a locked Widget ignores
   * setX and setY. After layout, setHeight(getAvailHeight()) stretches the text to the
   * full panel height, since setHeight clamps to maxHeight. Focus goes to the text so keys 1 and 2
   * reach it.
   */
  private static BriefingScreen openPage(BriefingScreen screen, String text) {
    screen.getItems().removeAllElements();
    WrappedText2 wrappedText = new WrappedText2(text, Font.getFont((byte) 0));
    wrappedText.setMaxHeight(panel.height);
    wrappedText.setWidth(panel.width);
    wrappedText.setX(panel.x);
    wrappedText.setY(panel.y);
    wrappedText.lock(true);
    wrappedText.setCenteredH(true);
    screen.getItems().addItem(wrappedText);
    screen.layout();
    wrappedText.setHeight(wrappedText.getAvailHeight());
    wrappedText.layout();
    screen.setSelected(wrappedText);
    Gameplay.OverlayManager.getInstance().setTarget((Widget) null);
    return screen;
  }

  /**
   * Key-repeat throttle: a press resets repeatAt to 0, so that event passes at once. Each accepted
   * event sets the next threshold to repeatDelay if repeatAt was 0, otherwise raises it by
   * repeatInterval. Events are accepted only when currentTime - pressedAt reaches the threshold.
   */
  public final void handleKey(boolean pressed, int pressedAt, int key) {
    if (pressed) {
      this.repeatAt = 0;
    }

    if (key != 0 && Gameplay.MainCanvas.currentTime - pressedAt >= this.repeatAt) {
      this.repeatAt = this.repeatAt == 0 ? this.repeatDelay : this.repeatAt + this.repeatInterval;
      if (key == 2) {
        if (this.selected != null) {
          this.selected.handleKey(pressed, pressedAt, key);
        }
      } else if (key == 1) {
        if (this.selected != null) {
          this.selected.handleKey(pressed, pressedAt, key);
        }
      } else if (key == 8) {
        // Keys 8 and 4 only move currentLevel; update animates the change. Going up is capped by
        // both progress and levelCount, e.g. at progress 3 and level 3, key 8 tries 4 and is
        // undone.
        ++Gameplay.MainCanvas.currentLevel;
        if (Gameplay.MainCanvas.currentLevel > Gameplay.MainCanvas.progress ||
            Gameplay.MainCanvas.currentLevel > Gameplay.MainCanvas.levelCount) {
          --Gameplay.MainCanvas.currentLevel;
        }
      } else if (key == 4) {
        --Gameplay.MainCanvas.currentLevel;
        if (Gameplay.MainCanvas.currentLevel < 0) {
          Gameplay.MainCanvas.currentLevel = 0;
        }
      }

    }
  }
}
