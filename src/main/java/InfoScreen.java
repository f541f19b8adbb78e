/*
 * Draws an info screen whose items stack vertically, plus extra content chosen by the state code:
 * a two-player or one-player score sheet, a final score, or a page of five statistics. updateAll
 * computes each item's vertical offset and the total contentHeight into cellRects, which
 * paintContent then uses to place items, so updateAll must have run for the current item list
 * before painting. onSelect and onClose move focus up or down between items whose selectable flag
 * is set, and scroll by scrollStep when the target is out of view. handleKey gives the selected
 * item and the base class first chance at a key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/** An info screen which lays out its items as a vertical list. */
public class InfoScreen extends Screen {

  public InfoScreen(String title) {
    super((byte) 3);
    setTitle(title);
  }

  /**
   * Unlike the other constructor, this one sets state, which decides what paintContent draws.
   */
  public InfoScreen(String title, byte state) {
    super((byte) 3);
    this.state = state;
    setTitle(title);
  }

  public void paintContent(Graphics g) {

    int count = getItemCount();
    // Only the y coordinate comes from cellRects; every item gets the same x, the left edge taken
    // from bounds.
    int x = bounds[0];
    int rowYPos = bounds[1];
    for(int i = 0; i < count; i++) {
      MenuItem item = getItem(i);
      int y = rowYPos + cellRects[i][1];
      item.setXPos(x);
      item.setYPos(y);
    }
    if(state == 6) {
      int translateX = clip[0];
      int translateY = clip[1];
      // The score sheet rects are absolute, so the clip origin is undone here and restored at the
      // end of this branch, before the base class paints.
      g.translate(-translateX, -translateY);

      Game gamestate = ConcreteApplication.instance.game;

      String player1Name = "Player 1";
      String player2Name = "Player 2";
      // With bit 1 of gameSettings set, the second name comes from opponentNames at
      // GameData.opponent instead of "Player 2".
      if((GameData.gameSettings & 1) > 0) {
        player2Name = ConcreteApplication.instance.opponentNames[GameData.opponent];
      }
      String winnerText = "Winner!";
      String tieText = "Tie";

      getUi().drawTextAligned(g, player1Name, playerNameRect[0],
                              playerNameRect[1],
                              playerNameRect[2],
                              (byte)playerNameRect[3]);
      if(GameData.gameSettings != 17) {
        getUi().drawTextAligned(g, player2Name, opponentNameRect[0],
                                opponentNameRect[1],
                                opponentNameRect[2],
                                (byte)opponentNameRect[3]);
      }
      // Index 9 holds the tenth-frame score of each player. On a tie the tie text fills both the
      // tieRect and winnerRect places. Otherwise "Winner!" goes in tieRect when player 0 leads and
      // in winnerRect when player 1 leads.
      if(gamestate.scores[0][9] == gamestate.scores[1][9]) {
        // neither player has won, show "tie" status for the score
        getUi().drawTextAligned(g, tieText, tieRect[0],
                                tieRect[1],
                                tieRect[2],
                                (byte)tieRect[3]);
        // draw it in both players' places
        getUi().drawTextAligned(g, tieText, winnerRect[0],
                                winnerRect[1],
                                winnerRect[2],
                                (byte)winnerRect[3]);
      } else if(gamestate.scores[0][9] > gamestate.scores[1][9]) {
        getUi().drawTextAligned(g, winnerText, tieRect[0],
                                tieRect[1],
                                tieRect[2],
                                (byte)tieRect[3]);
      } else {
        getUi().drawTextAligned(g, winnerText, winnerRect[0],
                                winnerRect[1],
                                winnerRect[2],
                                (byte)winnerRect[3]);
      }

      // With bit 0x10 clear, a digit image from digitRect is drawn at each player's tenth-frame
      // position taken from fontFramesAlt.
      if((GameData.gameSettings & 0x10) == 0) {
        getUi().drawImageAligned(g, GameCanvas.fontFramesAlt[0][9][0][0],
                                 GameCanvas.fontFramesAlt[0][9][0][1],
                                 GameCanvas.digitRect[0],
                                 GameCanvas.digitRect[1],
                                 GameCanvas.digitRect[2],
                                 GameCanvas.digitRect[3],
                                 getUi().loadImage(GameCanvas.digitRect[4]),
                                 Graphics.LEFT | Graphics.TOP);
        getUi().drawImageAligned(g, GameCanvas.fontFramesAlt[1][9][0][0],
                                 GameCanvas.fontFramesAlt[1][9][0][1],
                                 GameCanvas.digitRect[0],
                                 GameCanvas.digitRect[1],
                                 GameCanvas.digitRect[2],
                                 GameCanvas.digitRect[3],
                                 getUi().loadImage(GameCanvas.digitRect[4]),
                                 Graphics.LEFT | Graphics.TOP);
      }

      // draw all frames, for player 0 and 1
      int playerCount = 2;
      // A gameSettings of exactly 17 draws player 0 alone, matching the skipped second name above.
      if(GameData.gameSettings == 17) {
        playerCount = 1;
      }
      for(int p = 0; p < playerCount; p++) {
        for(int fr = 0; fr < 10; fr++) {
          boolean bonusFrame = false;
          if(GameData.gameSettings != 17) {
            // In a two-player sheet the tenth frame uses layout slot 10 and is drawn with
            // bonusFrame set.
            bonusFrame = (fr==9);
          }
          // The same flags, 1|2|4|8, are passed for every frame drawn here.
          Game.drawFrame(g, GameCanvas.fontFramesAlt[p][(bonusFrame?10:fr)],
                   gamestate.rolls[p][fr],
                   gamestate.scores[p][fr],
                                     gamestate.markImages,
                   bonusFrame, 1 | 2 | 4 | 8);
        }
      }
      g.translate(translateX, translateY);
    } else if(state == 8 || state == 9) {
      int translateX = clip[0];
      int translateY = clip[1];
      g.translate(-translateX, -translateY);
      // States 8 and 9 show only GameData.finalScore, placed in tieRect.
      getUi().drawTextAligned(g, "" + GameData.finalScore, tieRect[0],
                              tieRect[1],
                              tieRect[2],
                              (byte)tieRect[3]);
      g.translate(translateX, translateY);
    } else if(state == 7) {
      // Current screen 58 shows stats 5 to 9, 59 shows 10 to 14, and any other screen shows 0 to
      // 4.
      int first = 0;
      if(ConcreteApplication.instance.currentScreen == 58) {
        first = 5;
      } else if(ConcreteApplication.instance.currentScreen == 59) {
        first = 10;
      }
      int labelY = statLabelRect[1];
      int valueY = statValueRect[1];
      for(int i = first; i < first + 5; i++) {
        // Names are drawn at statValueRect's x and width, numbers at statLabelRect's, both on a
        // row y that starts at statLabelRect[1] and steps by rowHeight.
        getUi().drawTextAligned(g, GameData.statNames[i], statValueRect[0], labelY, statValueRect[2], (byte)statValueRect[3]);
        getUi().drawTextAligned(g, "" + GameData.statValues[i], statLabelRect[0], labelY, statLabelRect[2], (byte)(statLabelRect[3]));
        labelY += rowHeight;
        valueY += rowHeight;
      }
    }
    super.paintContent(g);
  }

  public boolean handleKey(byte type, int key, int digit) {
    // Keys go to the selected item, then to the base screen; only an unhandled FIRE press of type
    // 1 fires SELECT_COMMAND.
    MenuItem item = getSelectedItem();
    if(item!=null && item.handleKey(type, key, digit)) {
      return true;
    }
    if(super.handleKey(type, key, digit)) {
      return true;
    }
    if(type == 1) {
      if(key == Canvas.FIRE/*select*/) {
        fireCommand(List.SELECT_COMMAND);
        return true;
      }
    }
    return false;
  }

  /**
   * Moves focus to the previous item whose selectable flag is set, if that item is visible.
   * Otherwise the view scrolls up by scrollStep.
   */
  public void onSelect() {
    if(focusIndex > 0) {
      // Focus moves without scrolling only when the current item's top and the previous selectable
      // item's top are both at or below scrollAmount.
      if(getItem(focusIndex).getYPos() >= scrollAmount) {
        int nextIdx = focusIndex - 1;
        // find next selectable item
        while(nextIdx >= 0) {
          if(getItem(nextIdx).selectable) {
            break;
          }
          nextIdx--;
        }
        if(nextIdx >= 0) {
          // if next item is visible, just move to it
          if(getItem(nextIdx).getYPos() >= scrollAmount) {
            focusIndex = nextIdx;
            repaint();
            return;
          }
        }
      }
    }
    if(scrollAmount > 0) {
      scrollAmount -= scrollStep;
      // Example: scrollAmount 100 with scrollStep 40 gives 60; from 30 the result -10 is below
      // layoutHeight and snaps to 0, so the view never stops at a small leftover offset.
      if(scrollAmount < layoutHeight) {
        scrollAmount = 0;
      }
    }
    if(focusIndex > 0) {
      int p = focusIndex - 1;
      while(p >= 0) {
        if(getItem(p).selectable) {
          break;
        }
        p--;
      }
      // can only move to new selection if bottom of it is within view
      if(p >= 0 && getItem(p).getYPos()+getItem(p).height > scrollAmount) {
        focusIndex = p;
      }
    }
    repaint();
  }

  /**
   * Moves focus to the next item whose selectable flag is set, if it fits fully in view. Otherwise
   * the view scrolls down by scrollStep.
   */
  public void onClose() {
    if(focusIndex >= 0 && focusIndex < getItemCount() - 1) {
      // check for only if the current one is visible
      if(getItem(focusIndex).getYPos() + getItem(focusIndex).height <= scrollAmount + clip[3]) {
        int p = focusIndex + 1;
        while(p < getItemCount()) {
          if(getItem(p).selectable) {
            break;
          }
          p++;
        }
        // make sure there's another item to go to, and if it is visible
        if(p < getItemCount() && getItem(p).getYPos() + getItem(p).height <= scrollAmount + clip[3]) {
          focusIndex = p;
          repaint();
          return;
        }
      }
    }
    // Scrolls only while content extends past the view. Example: with contentHeight 300, clip[3]
    // 200 and layoutHeight 10, scrollAmount 40 becomes 80, while 70 becomes 110, which is above 90
    // and is set to the limit 100.
    if(contentHeight - scrollAmount > clip[3]) {
      scrollAmount += scrollStep;
      if(scrollAmount > contentHeight - clip[3] - layoutHeight) {
        scrollAmount = contentHeight - clip[3];
      }
    }
    if(focusIndex >= 0 && focusIndex < getItemCount() - 1) {
      int p = focusIndex + 1;
      while(p < getItemCount()) {
        if(getItem(p).selectable) {
          break;
        }
        p++;
      }
      if(p < getItemCount()) {
        // In this second pass, focus moves if the next selectable item's top is inside the view,
        // even if its bottom is cut off.
        if(getItem(p).getYPos() < scrollAmount + clip[3]) {
          focusIndex = p;
        }
      }
    }
    repaint();
  }

  public void updateAll() {
    super.updateAll();

    int count = getItemCount();
    // Items stack with no gaps: each takes height plus itemSpacing. Example: heights 20 and 30
    // with spacing 4 give y 0 and 24, and a contentHeight of 58.
    cellRects = new int[count][4];
    // cellRects stores only y and height per item; x and width stay 0, and contentHeight ends
    // equal to the final y.
    int y = 0;
    contentHeight = 0;
    for(int i = 0; i < count; i++) {
      MenuItem item = getItem(i);
      int h = item.height + itemSpacing;
      cellRects[i][1] = y;
      cellRects[i][3] = h;
      y += h;
      contentHeight += h;
    }

  }

  /**
   * Built by updateAll with one row per item; null until then.
   */
  private int[][] cellRects;

  /**
   * Distance onSelect and onClose scroll per call when focus cannot simply move.
   */
  public int scrollStep;
  /**
   * Each text rect holds four values passed in order to drawTextAligned, the last one cast to
   * byte.
   */
  public int winnerRect[];
  public int playerNameRect[];
  public int opponentNameRect[];
  public int tieRect[];
  public int statLabelRect[];
  public int statValueRect[];
  /**
   * Vertical step between statistic rows in state 7.
   */
  public int rowHeight;
}
