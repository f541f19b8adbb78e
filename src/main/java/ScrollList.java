import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Vertical list of widgets stacked by update(). paintBody places the children, draws
 * state-specific content, then paints the children on top.
 */
public class ScrollList extends Screen2 {

	public ScrollList(String title) {
		super((byte) 3);
		setTitle(title);
	}
	
	public ScrollList(String title, byte stateBits) {
		super((byte) 3);
		state = stateBits;
		setTitle(title);
	}
	
	private int[][] cellBounds;
	public int scoreRowHeight;
	
	public int scrollStep;

	public int[] player1Box;
	public int[] player2Box;
	public int[] resultBox;
	public int[] player2ResultBox;

	public int[] scoreBox;
	public int[] initialsBox;
	public void paintBody(Graphics g) {

		// m = margin
		int m = contentRect[0];
		// b = base pos
		int b = contentRect[1];
		
		// placement of child widgets
		int len = getWidgetCount();
		for (int i = 0; i < len; i++) {
			Widget widget = getWidget(i);
			// update() must have run first, so that cellBounds holds one entry per widget.
			int eleY = b + cellBounds[i][1];
			
			widget.setXPos(m);
			widget.setYPos(eleY);
		}

		// paint UI
		if (state == 6) {
			// paint scores

			int xoffset = clipRect[0];
			int yoffset = clipRect[1];
			// Shift by the clip origin so the box coordinates below apply unshifted. The shift is
			// undone at the end of this branch.
			g.translate(-xoffset, -yoffset);
			
			BowlingScreen gameScreen = ConcreteApplication.instance.gameState;
			String player1Name = "Player 1";
			String player2Name = "Player 2";
			if ((GameData.gameType & 1) > 0) {
				player2Name = ConcreteApplication.playerNames[GameData.opponent];
			}
			String winnerText = "Winner!";
			String tieText = "Tie";
			getRenderer().drawTextAt(g, player1Name, player1Box[0], player1Box[1], player1Box[2], (byte)player1Box[3]);
			if (GameData.gameType != 17) {
				getRenderer().drawTextAt(g, player2Name, player2Box[0], player2Box[1], player2Box[2], (byte)player2Box[3]);
			}
			// Compares the totals at the last frame (index 9) of both rows. Equal totals count as
			// a tie, and the tie text is drawn in both boxes.
			if (gameScreen.frameScores[0][10 - 1] == gameScreen.frameScores[1][10 - 1]) {
				getRenderer().drawTextAt(g, tieText, resultBox[0], resultBox[1], resultBox[2], (byte)resultBox[3]);
				getRenderer().drawTextAt(g, tieText, player2ResultBox[0], player2ResultBox[1], player2ResultBox[2], (byte)player2ResultBox[3]);
			} else if (gameScreen.frameScores[0][10 - 1] > gameScreen.frameScores[1][10 - 1]) {
				getRenderer().drawTextAt(g, winnerText, resultBox[0], resultBox[1], resultBox[2], (byte)resultBox[3]);
			} else {
				getRenderer().drawTextAt(g, winnerText, player2ResultBox[0], player2ResultBox[1], player2ResultBox[2], (byte)player2ResultBox[3]);
			}
			if ((GameData.gameType & 0x10) == 0) {
				getRenderer().drawImageAligned(g, BowlingCanvas.frameRects[0][9][0][0], BowlingCanvas.frameRects[0][9][0][1], 
					BowlingCanvas.tenthFrameRect[0], BowlingCanvas.tenthFrameRect[1], BowlingCanvas.tenthFrameRect[2], BowlingCanvas.tenthFrameRect[3], getRenderer().loadImage(BowlingCanvas.tenthFrameRect[4]), 
					Graphics.TOP | Graphics.LEFT);		
				// also paint hero 2 cell
				getRenderer().drawImageAligned(g, BowlingCanvas.frameRects[1][9][0][0], BowlingCanvas.frameRects[1][9][0][1], 
					BowlingCanvas.tenthFrameRect[0], BowlingCanvas.tenthFrameRect[1], BowlingCanvas.tenthFrameRect[2], BowlingCanvas.tenthFrameRect[3], getRenderer().loadImage(BowlingCanvas.tenthFrameRect[4]), 
					Graphics.TOP | Graphics.LEFT);		
			}
			// paint hero 1 first, then if in VS mode...
			int startRow = 0;
			int endRow = 2;
			// gameType 17 (spare challenge) shows only the first row.
			if (GameData.gameType == 17) {
				endRow = 1;
			}
			for (int row=startRow; row < endRow; row++) {
				for (int i=0; i < 10; i++) {
					boolean bonusFrame = false;
					// In two-row mode the last frame is drawn into frameRects slot 10 instead of
					// slot 9.
					if (GameData.gameType != 17) {
						bonusFrame = (i == 9);
					}
		
					BowlingScreen.drawFrameCell(g, BowlingCanvas.frameRects[row][((bonusFrame) ? 10 : i)], 
						gameScreen.frameScores[row][i], gameScreen.frameRollTotals[row][i], gameScreen.pinCount, bonusFrame, 
						1 | 2 | 4 | 8);
				}
			}	
			g.translate(xoffset, yoffset);
		} else if ((state == 8) || (state == 9)) {
			int xoffset = clipRect[0];
			int yoffset = clipRect[1];
			g.translate(-xoffset, -yoffset);

			getRenderer().drawTextAt(g, "" + GameData.tournamentScore, resultBox[0], resultBox[1], resultBox[2], (byte)resultBox[3]);
			
			g.translate(xoffset, yoffset);
		} else if (state == 7) {
			int first = 0;
			// Screen 58 shows entries 5..9, screen 59 shows 10..14, and any other screen shows
			// 0..4.
			if (ConcreteApplication.instance.currentScreenId == 58) {
				first = 5;
			} else if (ConcreteApplication.instance.currentScreenId == 59) {
				first = 10;
			} 
			int end = first + 5;
			
			int scoreY = scoreBox[1];
			int initialsY = initialsBox[1];
			
			// Five entries, each one scoreRowHeight below the previous.
			for (int i=first; i < end; i++) {
				getRenderer().drawTextAt(g, GameData.highScoreInitials[i], initialsBox[0], initialsY, initialsBox[2], (byte)initialsBox[3]);
				getRenderer().drawTextAt(g, "" + GameData.highScores[i], scoreBox[0], scoreY, scoreBox[2], (byte)scoreBox[3]);
				scoreY += scoreRowHeight;
				initialsY += scoreRowHeight;
			}						
		}
		
		super.paintBody(g);		// paint children last
	}	

	/**
	 * After the widget and the base screen decline, a FIRE press (type 1) fires the list's select
	 * command.
	 */
	public boolean handleKey(byte type, int key, int digit) {
		// let the focused widget handle the key first
		Widget active = getSelectedWidget();
		if ((active != null) && (active.handleKey(type, key, digit))) {
			return true;				
		}
		if (super.handleKey(type, key, digit)) {
			return true;
		}
		// command-specific behavior
		if (type == 1) {
			if (key == Canvas.FIRE) {
				dispatchCommand(List.SELECT_COMMAND);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * First tries the nearest selectable widget above, but only if its top is inside the view.
	 * Otherwise scrolls by scrollStep and then reselects if that widget is still partly visible.
	 * height serves as vertical size here, as it does in update().
	 */
	public void moveUp() {
		boolean found = false;
		if (selectedIndex > 0) {
			Widget selected = getWidget(selectedIndex);
			if (selected.getYPos() >= scrollOffset) {
				// only the nearest selectable widget above is considered
				for (int i=selectedIndex - 1; i >= 0; i--) {
					if (getWidget(i).selectable) {
						if (getWidget(i).getYPos() >= scrollOffset) {
							selectedIndex = i;
							found = true;
						}
						break;
					}
				}
				if (found) {
					repaint();
					return;
				}
			}
		} 
		// adjust scroll
		if (scrollOffset > 0) {
			scrollOffset -= scrollStep;
			// Snaps to the top when less than snapDistance would remain. Example: offset 10, step 8,
			// snapDistance 4 gives 2, which becomes 0.
			if (scrollOffset < snapDistance) {
				scrollOffset = 0;
			}
		}
		// adjust selection
		if (selectedIndex > 0) {
			for (int i=selectedIndex - 1; i >= 0; i--) {
				if (getWidget(i).selectable) {
					if (getWidget(i).getYPos() + getWidget(i).height > scrollOffset) {
						selectedIndex = i;
					}
					break;
				}
			}
		}	
		repaint();
	}

	/**
	 * Mirror of moveUp: select the next selectable widget if it fits fully in view, otherwise scroll
	 * down and reselect.
	 */
	public void moveDown() {
		boolean found = false;
		if ((selectedIndex >= 0) && (selectedIndex < (getWidgetCount() - 1))) {
			Widget selected = getWidget(selectedIndex);
			if (selected.getYPos() + selected.height <= (scrollOffset + clipRect[3])) {
				// only the nearest selectable widget below is considered
				for (int i=selectedIndex + 1; i < getWidgetCount(); i++) {
					if (getWidget(i).selectable) {
						if (getWidget(i).getYPos() + getWidget(i).height <= (scrollOffset + clipRect[3])) {
							selectedIndex = i;
							found = true;
						}
						break;
					}
				}
				if (found) {
					repaint();
					return;
				}
			}
		}
		// adjust scroll
		if (((contentHeight) - scrollOffset) > clipRect[3]) {
			scrollOffset+=scrollStep;
			// Clamps to the bottom. Example: content 300, clip 200 allows at most 100. A step
			// landing on 97 with snapDistance 4 snaps to 100.
			if (scrollOffset > (contentHeight - clipRect[3]) - snapDistance) {
				scrollOffset = (contentHeight - clipRect[3]);
			}
		}			
		// adjust selection
		if ((selectedIndex >= 0) && (selectedIndex < (getWidgetCount() - 1))) {
			for (int i=selectedIndex+1; i < getWidgetCount(); i++) {
				if (getWidget(i).selectable) {
					if (getWidget(i).getYPos() < (scrollOffset + clipRect[3])) {
						selectedIndex = i;
					}
					break;
				}
			}
		}

		repaint();
	}

	public void update() {
		super.update();
		
		// control list scrolling
		int len = getWidgetCount();
		// Rebuilt on every update. Cells stack top to bottom with height rowHeight + widget.height,
		// and only slots 1 and 3 are filled.
		cellBounds = new int[len][4];
				
		int base = 0;
		int idx = 0;
		contentHeight = 0;
		while (idx < len) {
			Widget widget = getWidget(idx);
			int height = rowHeight + widget.height;
			cellBounds[idx][1] = base;
			cellBounds[idx][3] = height;
			base += height;
			// contentHeight ends as the bottom edge of the last cell, which bounds scrolling in
			// moveDown.
			contentHeight += height;
			idx++;
		}
	}
}
