/*
 * Shows a list of setup rows, each holding a byte value that LEFT lowers and RIGHT or FIRE raises,
 * within minValues inclusive and maxValues exclusive. The constructor builds the rows for one of
 * four screen codes: 20 picks opponent, lane type and location; 11 shows the name, weight, look
 * and special of one ball; 13 edits that ball's image and color; 14 edits its special. The ball
 * fields live on ConcreteApplication.instance, which the screen 11 constructor fills from GameData
 * and which applyChoice updates and paintContent reads. Each step sets a flash counter that
 * highlights the arrow until key events of type 2 count it down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A screen of rows whose values are stepped with LEFT/RIGHT. */
public class SetupRow extends Screen {
  /**
   * The screen code becomes state; index is used only by screen 11, as the row in GameData's ball
   * tables.
   */
  public SetupRow(String title, byte screen, int index) {
    super((byte) 7);

    state = screen;
    setTitle(title);

    if(screen == 20) {
      rowCount = 3;

      values = new byte[3];
      // maxValues[0] is a placeholder here; both branches below replace it.
      maxValues = new byte[] {
              0,
              (byte)ConcreteApplication.instance.laneTypeNames.length,
              (byte)ConcreteApplication.instance.locationNames.length};
      minValues = new byte[] { 0, 0, 0 };

      // With bit 8 of gameSettings, each row is pinned to its current GameData value. Min equals
      // max, so neither the decrement test nor the increment test (value < max - 1) passes, and no
      // arrows are drawn.
      if((GameData.gameSettings & 8) > 0) {
        // fixed to one type
        values[0] = GameData.opponent;
        values[1] = GameData.laneType;
        values[2] = GameData.location;
        maxValues[0] = values[0];
        maxValues[1] = values[1];
        maxValues[2] = values[2];
        minValues[0] = values[0];
        minValues[1] = values[1];
        minValues[2] = values[2];
      } else {
        // The opponent row only steps when bit 1 is set and bit 0x10 is clear; otherwise a max of
        // 1 leaves 0 as its only value.
        if((GameData.gameSettings & 1) > 0 && (GameData.gameSettings & 0x10) == 0) {
          maxValues[0] = (byte)(ConcreteApplication.instance.opponentNames.length);
        } else {
          maxValues[0] = 1; // cannot change
        }

        values[0] = 0;
        values[1] = 0;
        values[2] = 0;
      }
    } else if(screen == 11) {
      // Screen 11 leaves values null, so the arrow block in paintContent and value stepping are
      // skipped, and RIGHT or FIRE opens a detail screen instead.
      rowCount = 4;
      // With no unlocks, the fourth row, Special, is not shown.
      if(GameData.unlocks == 0) {
        rowCount--;
      }
      itemIndex = index;
      // store to temp fields
      ConcreteApplication.instance.ballName = "" + GameData.ballNames[index];
      ConcreteApplication.instance.ballWeight = GameData.ballWeights[index];
      ConcreteApplication.instance.ballImage = GameData.ballImages[index];

      try {
        // The preview is scaled to sideRect's width and height; if loading fails, the stack trace
        // is printed and ballPreview keeps its previous value.
        Image img = Image.createImage(ConcreteApplication.ballImageNames[ConcreteApplication.instance.ballImage] + ".png");
        ConcreteApplication.instance.ballPreview = ConcreteApplication.scaleImage(img, GameCanvas.sideRect[2], GameCanvas.sideRect[3]);
      } catch(Exception ex) {
        ex.printStackTrace();
      }
      ConcreteApplication.instance.ballColor = GameData.ballColors[index];
      ConcreteApplication.instance.ballSpecial = GameData.ballSpecials[index];
    } else if(screen == 13) {
      rowCount = 2;
      maxValues = new byte[] {
              (byte) ConcreteApplication.ballImageNames.length,
              (byte) GameData.colorChoices.length};
      minValues = new byte[] {
              0,
              0};
      
      // Each clear unlock bit, 0x100 and 0x80, removes one entry from the end of the image list.
      // Example: 6 image names with neither bit set give a max of 4, so images 0 to 3.
      if((GameData.unlocks & 0x100) == 0) {
        maxValues[0]--;
      }
      if((GameData.unlocks & 0x80) == 0) {
        maxValues[0]--;
      }

      values = new byte[2];
      // A ball image beyond the allowed range falls back to image 0.
      if(ConcreteApplication.instance.ballImage < maxValues[0]) {
        values[0] = ConcreteApplication.instance.ballImage;
      } else {
        values[0] = 0;
      }
      int colorIndex = 0;
      // Linear search for an exact color match; an unmatched color shows as choice 0, but
      // ballColor itself stays unchanged until the value is stepped.
      for(; colorIndex < GameData.colorChoices.length; colorIndex++) {
        if(ConcreteApplication.instance.ballColor == GameData.colorChoices[colorIndex]) {
          break;
        }
      }
      if(colorIndex < GameData.colorChoices.length) {
        values[1] = (byte) colorIndex;
      } else {
        values[1] = 0;
      }
    } else if (screen == 14) {
      rowCount = 1;


      int specialCount = 1; // none option
      // Bits 0 to 6 of unlocks each enable one special. Example: unlocks 0x05 gives specialCount 3
      // and choiceIndices {0, 1, 3}, so the row offers none, special 1 and special 3.
      for(int k = 0; k < 7; k++) {
        if((GameData.unlocks & 1 << k) > 0) {
          specialCount++;
        }
      }
      choiceIndices = new byte[specialCount];
      choiceIndices[0] = 0;
      int c = 1;
      for(int k = 0; k < 7; k++) {
        if((GameData.unlocks & 1 << k) > 0) {
          choiceIndices[c] = (byte) (k + 1); // special ids 1 to n
          c++;
        }
      }
      // c has reached specialCount, so every entry of choiceIndices can be reached.
      maxValues = new byte[] { (byte)(c) };
      minValues = new byte[] { 0 };

      values = new byte[1];
      // values[0] is the ball's special's place in choiceIndices, 0 (none) when it is not offered.
      for(int k = 0; k < c; k++) {
        if(choiceIndices[k] == ConcreteApplication.instance.ballSpecial) {
          values[0] = (byte) k;
        }
      }
    }
    getUi().fontId = 20;
  }

  public void paintContent(Graphics g) {
    // All rows are drawn in content coordinates shifted by scrollAmount; the shift is undone
    // before the base class paints.
    g.translate(0, -scrollAmount);
    int itemHeight = GameCanvas.rollRect[3];
    int i = 0;
    for(; i < rowCount; i++) {
      // Paint the row background
      int x = 0;
      // Rows stack at rollRect's height, the same height updateAll uses for contentHeight.
      int y = itemHeight * i;
      if (i == selected) {
          getUi().drawImageClipped(g, x, y,
                                   GameCanvas.rollRect[0],
                                   GameCanvas.rollRect[1],
                                   GameCanvas.rollRect[2],
                                   GameCanvas.rollRect[3],
                                   getUi().loadImage(GameCanvas.rollRect[4]));
        if(values != null) {
          // Default x positions of the left and right arrow centers; screens 13 and 14 move the
          // left arrow to 115.
          int lx = 155;
          int rx = 225;
          // nice button positions for different screens
          if(state==13||state==14) {
            lx = 115;
            rx = 225;
          }
          // The left arrow appears only if the value can still go down and the right one only if
          // it can still go up (value below max - 1). Each uses its pressed image while its flash
          // counter is positive.
          if(values[selected] > minValues[selected]) {
            if(leftFlash > 0) {
              getUi().drawImageAligned(g, lx, y + itemHeight / 2,
                                       GameCanvas.leftArrowPressed[0],
                                       GameCanvas.leftArrowPressed[1],
                                       GameCanvas.leftArrowPressed[2],
                                       GameCanvas.leftArrowPressed[3],
                                       getUi().loadImage(GameCanvas.leftArrowPressed[4]),
                                       Graphics.HCENTER | Graphics.VCENTER);
            } else {
              getUi().drawImageAligned(g, lx, y + itemHeight / 2,
                                       GameCanvas.leftArrow[0],
                                       GameCanvas.leftArrow[1],
                                       GameCanvas.leftArrow[2],
                                       GameCanvas.leftArrow[3],
                                       getUi().loadImage(GameCanvas.leftArrow[4]),
                                       Graphics.HCENTER | Graphics.VCENTER);
            }
          }
          if(values[selected] < maxValues[selected] - 1) {
            if(rightFlash > 0) {
              getUi().drawImageAligned(g, rx, y + itemHeight / 2,
                                       GameCanvas.rightArrowPressed[0],
                                       GameCanvas.rightArrowPressed[1],
                                       GameCanvas.rightArrowPressed[2],
                                       GameCanvas.rightArrowPressed[3],
                                       getUi().loadImage(GameCanvas.rightArrowPressed[4]),
                                       Graphics.HCENTER | Graphics.VCENTER);
            } else {
              getUi().drawImageAligned(g, rx, y + itemHeight / 2,
                                       GameCanvas.rightArrow[0],
                                       GameCanvas.rightArrow[1],
                                       GameCanvas.rightArrow[2],
                                       GameCanvas.rightArrow[3],
                                       getUi().loadImage(GameCanvas.rightArrow[4]),
                                       Graphics.HCENTER | Graphics.VCENTER);
            }
          }
        }
        // if this is a right-only button - draw right
        if(state == 11) {
          // Screen 11 has no values, so its selected row gets a plain right arrow, matching
          // incrementValue, where RIGHT or FIRE opens that row's detail screen.
          getUi().drawImageAligned(g, 225, y + itemHeight / 2,
                                   GameCanvas.rightArrow[0],
                                   GameCanvas.rightArrow[1],
                                   GameCanvas.rightArrow[2],
                                   GameCanvas.rightArrow[3],
                                   getUi().loadImage(GameCanvas.rightArrow[4]),
                                   Graphics.HCENTER | Graphics.VCENTER);
        }
      } else {
          getUi().drawImageClipped(g, x, y,
                                   GameCanvas.rowRect[0],
                                   GameCanvas.rowRect[1],
                                   GameCanvas.rowRect[2],
                                   GameCanvas.rowRect[3],
                                   getUi().loadImage(GameCanvas.rowRect[4]));
      }
      String topLabel = null;
      if(state == 20) {
        String centerLabel = null;
        String rightLabel = null;
        if(i == 0) {
          topLabel = "Opponent";
          int imgIdx = 0;
          // The banner frame index is 0 for "Player 1", 1 for "Player 2", and the opponent value
          // plus 2 for a chosen opponent.
          if((GameData.gameSettings & 1) > 0 && (GameData.gameSettings & 0x10) == 0) {
            centerLabel = ConcreteApplication.instance.opponentNames[values[i]];
            imgIdx = values[0] + 2;
          } else if(GameData.gameSettings == 17) {
            centerLabel = "Player 1";
          } else {
            centerLabel = "Player 2";
            imgIdx = 1;
          }
          // On canvases under 480 in both width and height the banner sheet is read as one row;
          // otherwise it holds seven frames per row, so imgIdx 9 gives column 2, row 1.
          if(GameCanvas.canvasWidth < 480 && GameCanvas.canvasHeight < 480) {
            getUi().drawImageAligned(g, x + 190, y + itemHeight / 2,
                                     GameCanvas.bannerRect[2] * imgIdx,
                                     0,
                                     GameCanvas.bannerRect[2],
                                     GameCanvas.bannerRect[3],
                                     getUi().loadImage(15),
                                     Graphics.HCENTER | Graphics.VCENTER);
          } else {
            int col = imgIdx % 7;
            int row = imgIdx / 7;
            getUi().drawImageAligned(g, x + 190, y + itemHeight / 2,
                                     GameCanvas.bannerRect[2] * col,
                                     GameCanvas.bannerRect[3] * row,
                                     GameCanvas.bannerRect[2],
                                     GameCanvas.bannerRect[3],
                                     getUi().loadImage(15),
                                     Graphics.HCENTER | Graphics.VCENTER);
          }
        } else if(i == 1) {
          topLabel = "Lane Type";
          centerLabel = ConcreteApplication.instance.laneTypeNames[values[i]];
          rightLabel = ConcreteApplication.instance.laneTypeDetails[values[i]];
          // The frames of images 16 and 17 are picked by column from the row's value.
          getUi().drawImageAligned(g, x + 190, y + itemHeight / 2,
                                   GameCanvas.tutorialRectAlt[2] * values[1],
                                   0,
                                   GameCanvas.tutorialRectAlt[2],
                                   GameCanvas.tutorialRectAlt[3],
                                   getUi().loadImage(16),
                                   Graphics.HCENTER | Graphics.VCENTER);
        } else if(i == 2) {
          topLabel = "Location";
          centerLabel = ConcreteApplication.instance.locationNames[values[i]];
          getUi().drawImageAligned(g, x + 190, y + itemHeight / 2,
                                   GameCanvas.tutorialRectBig[2] * values[2],
                                   0,
                                   GameCanvas.tutorialRectBig[2],
                                   GameCanvas.tutorialRectBig[3],
                                   getUi().loadImage(17),
                                   Graphics.HCENTER | Graphics.VCENTER);
        }
        getUi().drawTextAligned(g, centerLabel, x + GameCanvas.tutorialTextRect[0],
                                y + GameCanvas.tutorialTextRect[1],
                                GameCanvas.tutorialTextRect[2],
                                (byte)GameCanvas.tutorialTextRect[3]);
        if(rightLabel != null) {
          // The detail text starts just past the name's measured width in the same font.
          int centerLabelWidth = GameCanvas.tutorialTextRect[0] + getUi().getFont((byte)GameCanvas.tutorialTextRect[3]).stringWidth(centerLabel);
          getUi().drawTextAligned(g, rightLabel, x + centerLabelWidth + GameCanvas.fillRect[0],
                                  y + GameCanvas.fillRect[1],
                                  GameCanvas.tutorialRect[2],
                                  (byte)GameCanvas.fillRect[3]);
        }
      } else if(state == 11) {
        if(i == 0) {
          // name
          topLabel = "Name";
          // Screen 11 rows only display the ball's fields; editing happens on the screens opened
          // from incrementValue.
          getUi().drawTextAligned(g, ConcreteApplication.instance.ballName, x + 160, y + GameCanvas.rollRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER, (byte)1);
        } else if(i == 1) {
          // weight
          topLabel = "Weight";
          getUi().drawTextAligned(g, "" + ConcreteApplication.instance.ballWeight + " " + "lbs", x + 160, y + GameCanvas.rollRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER, (byte)1);
        } else if(i == 2) {
          // color
          topLabel = "Look";
          // The chosen color is filled first, then the preview image is drawn over it and the area
          // is framed in black.
          g.setColor(ConcreteApplication.instance.ballColor);
          g.fillRect(x + GameCanvas.sideRect[0], y + GameCanvas.sideRect[1], GameCanvas.sideRect[2], GameCanvas.sideRect[3]);
          if(ConcreteApplication.instance.ballPreview != null) {
            g.drawImage(ConcreteApplication.instance.ballPreview, x + GameCanvas.sideRect[0], y + GameCanvas.sideRect[1], Graphics.LEFT | Graphics.TOP);
          }
          g.setColor(0);
          g.drawRect(x + GameCanvas.sideRect[0], y + GameCanvas.sideRect[1], GameCanvas.sideRect[2], GameCanvas.sideRect[3]);
        } else if(i == 3) {
          // special
          topLabel = "Special";
          getUi().drawTextAligned(g, ConcreteApplication.specialNames[ConcreteApplication.instance.ballSpecial], x + 160, y + GameCanvas.rollRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER, (byte)1);
        }
      } else if(state == 13) {
        if(i == 0) {
          // ball
          topLabel = "Image";
          // The icon image is drawn at the preview spot first, then the ball preview on top, then
          // a black frame.
          getUi().drawImageClipped(g, x + GameCanvas.sideRectAlt[0],
                                   y + GameCanvas.sideRectAlt[1],
                                   x + GameCanvas.sideRectAlt[0],
                                   y + GameCanvas.sideRectAlt[1],
                                   GameCanvas.sideRectAlt[2],
                                   GameCanvas.sideRectAlt[3],
                                   getUi().loadImage(icon));
          g.drawImage(ConcreteApplication.instance.ballPreview, x + GameCanvas.sideRectAlt[0], y + GameCanvas.sideRectAlt[1], Graphics.LEFT | Graphics.TOP);
          g.setColor(0);
          g.drawRect(x + GameCanvas.sideRectAlt[0], y + GameCanvas.sideRectAlt[1], GameCanvas.sideRectAlt[2], GameCanvas.sideRectAlt[3]);
        } else if(i == 1) {
          // color
          topLabel = "Color";
          // sample
          g.setColor(ConcreteApplication.instance.ballColor);
          g.fillRect(x + GameCanvas.sideRectAlt[0], y + GameCanvas.sideRectAlt[1], GameCanvas.sideRectAlt[2], GameCanvas.sideRectAlt[3]);
          g.setColor(0);
          g.drawRect(x + GameCanvas.sideRectAlt[0], y + GameCanvas.sideRectAlt[1], GameCanvas.sideRectAlt[2], GameCanvas.sideRectAlt[3]);
        }
      } else if (state == 14) {
        if(i == 0) {
          // special
          topLabel = "Special";
          getUi().drawTextAligned(g, ConcreteApplication.specialNames[ConcreteApplication.instance.ballSpecial], x + 170, y + GameCanvas.rollRect[3] / 2, Graphics.HCENTER | Graphics.VCENTER, (byte)1);
        }
      }
      if(topLabel != null) {
        getUi().drawTextAligned(g, topLabel, x + GameCanvas.tutorialRect[0],
                                y + GameCanvas.tutorialRect[1],
                                GameCanvas.tutorialRect[2],
                                (byte)GameCanvas.tutorialRect[3]);
      }
    }
    // After the loop i equals rowCount, so the slide image sits directly under the last row.
    getUi().drawImageClipped(g, 0, itemHeight * i,
                             GameCanvas.slideRect[0],
                             GameCanvas.slideRect[1],
                             GameCanvas.slideRect[2],
                             GameCanvas.slideRect[3],
                             getUi().loadImage(GameCanvas.slideRect[4]));
    g.translate(0, +scrollAmount);
    super.paintContent(g);
  }

  public boolean handleKey(byte type, int key, int digit) {
    // Keys go to the selected item first, then to the base screen, and only then to this screen's
    // own handling.
    MenuItem item = getSelectedItem();
    if(item!=null && item.handleKey(type, key, digit)) {
      return true;
    }
    if(super.handleKey(type, key, digit)) {
      return true;
    }
    // For type 1, LEFT steps down, and RIGHT or FIRE (select) steps up.
    if(type == 1) {
      if(key == Canvas.LEFT) {
        decrementValue();
        return true;
      }
      if(key == Canvas.RIGHT || key == Canvas.FIRE) {
        incrementValue();
        return true;
      }
    } else if(type == 2) {
      // For type 2, key is subtracted from each running flash counter. A counter of 200 with key
      // 50 reaches 0 on the fourth event, which repaints to show the normal arrow.
      if(leftFlash > 0) {
        leftFlash -= key;
        if(leftFlash <= 0) {
          leftFlash = 0;
          repaint();
        }
      }
      if(rightFlash > 0) {
        rightFlash -= key;
        if(rightFlash <= 0) {
          rightFlash = 0;
          repaint();
        }
      }
      // Type 2 events are always reported as handled.
      return true;
    }
    return false;
  }

  public void onSelect() {
    if(selected > 0) {
      selected--;
      repaint();
      // if we have selected the top most, scroll the view up
      if(selected * GameCanvas.rollRect[3] - scrollAmount < 0) {
        scrollAmount -= GameCanvas.rollRect[3];
      }
    }
  }

  public void onClose() {
    if(selected < rowCount - 1) {
      selected++;
      repaint();
      // if the selection is below the view, scroll the view down
      if((selected + 1) * GameCanvas.rollRect[3] - scrollAmount > clip[3]) {
        scrollAmount += GameCanvas.rollRect[3];
      }
    }
  }

  public void decrementValue() {
    if(values != null) {
      if(values[selected] > minValues[selected]) {
        values[selected]--;
      }
      // The flash is set even when the value is already at its minimum, and applyChoice runs even
      // when there are no values.
      leftFlash = 200;
      repaint();
    }
    applyChoice();
  }

  public void incrementValue() {
    if(values != null) {
      if(values[selected] < maxValues[selected] - 1) {
        values[selected]++;
      }
      rightFlash = 200;
      repaint();
    }
    applyChoice();
    // Screen 11 rows open screens 68 to 71 in row order; this happens for FIRE as well as RIGHT,
    // since both call this method.
    if (state == 11) {
      if (selected == 0) {
        ConcreteApplication.instance.showScreen((byte) 68, false, true);
      } else if (selected == 1) {
        ConcreteApplication.instance.showScreen((byte) 69, false, true);
      } else if (selected == 2) {
        ConcreteApplication.instance.showScreen((byte) 70, false, true);
      } else if (selected == 3) {
        ConcreteApplication.instance.showScreen((byte) 71, false, true);
      }
    }
  }

  public void applyChoice() {
    // Only screens 13 and 14 write back; screen 20's choices stay in this object's values array.
    if (state == 13) {
      if(selected == 0) {
        // Changing the image reloads and rescales the preview at once, so the next paint shows the
        // new ball.
        ConcreteApplication.instance.ballImage = values[selected];
        try {
          Image img = Image.createImage(ConcreteApplication.ballImageNames[ConcreteApplication.instance.ballImage] + ".png");
          ConcreteApplication.instance.ballPreview = ConcreteApplication.scaleImage(img, GameCanvas.sideRect[2], GameCanvas.sideRect[3]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (selected == 1) {
        // The row value is an index into colorChoices; the stored color is the entry itself.
        ConcreteApplication.instance.ballColor = GameData.colorChoices[values[selected]];
      }
    }else if (state == 14) {
      if(selected == 0) {
        // The row value is a position in choiceIndices, which maps it to the special id stored on
        // the ball.
        ConcreteApplication.instance.ballSpecial = choiceIndices[values[selected]];
      }
    }
  }
  
  public void updateAll() {
    super.updateAll();
    // Content height counts the rows only, not the slide image drawn below them.
    contentHeight = rowCount * GameCanvas.rollRect[3];
  }

  /**
   * Highlighted row; onSelect and onClose keep it between 0 and rowCount - 1.
   */
  public int selected = 0;
  public int rowCount = 1;
  /**
   * One value per row; null for screen 11.
   */
  public byte[] values = null;
  /**
   * Exclusive upper bounds per row; minValues holds the inclusive lower bounds.
   */
  public byte[] maxValues = null;
  public byte[] minValues = null;
  /**
   * Maps row positions to special ids for screen 14.
   */
  public byte[] choiceIndices = null;
  /**
   * Set to 200 on each step and counted down by type 2 key events.
   */
  public int leftFlash = 0;
  public int rightFlash = 0;
  /**
   * Ball row passed to the constructor for screen 11.
   */
  public int itemIndex = 0;
}
