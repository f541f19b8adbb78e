/*
 * Runs a menu screen whose rows depend on state: 20 sets opponent, lane type and location, 11
 * lists a ball's name, weight, image and special and opens a sub-screen per row, and 13 and 14
 * pick the ball's image or special. The constructor gives each row a value with an inclusive
 * minimum and an exclusive maximum, so a value stays in minValues..maxValues-1. handleKey sends
 * LEFT to decrease and RIGHT or FIRE to increase. These step the selected value, start a timer
 * that paintBody uses to show the pressed arrow, and call applyValue to copy the choice into
 * ConcreteApplication.instance. Type 2 events count the timers down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OptionMenu extends Screen2 {

	/**
	 * Index of the highlighted row; moveUp and moveDown keep it within 0..rowCount-1 and scroll so
	 * it stays visible.
	 */
	public int selected = 0;
	public int rowCount = 1;
	/**
	 * Current choice per row. It stays null in state 11, so no arrows are drawn and decrease and
	 * increase change nothing but still call applyValue.
	 */
	public byte[] values = null;
	/**
	 * Exclusive upper bound per row: increase stops at maxValues-1, and the right arrow is hidden
	 * there.
	 */
	public byte[] maxValues = null;
	/**
	 * Inclusive lower bound per row, checked both by decrease and by the left arrow test in
	 * paintBody.
	 */
	public byte[] minValues = null;
	/**
	 * Filled only in state 14: maps a position held in values[0] to an ability number, with 0
	 * meaning none.
	 */
	public byte[] options = null;
	/**
	 * Set to 200 by a press and lowered by type 2 events; while above 0 the matching pressed arrow
	 * image is painted.
	 */
	public int decTimer = 0;
	public int incTimer = 0;
	/**
	 * Slot in the GameData ball arrays that state 11 copies from.
	 */
	public int itemIndex = 0;
	
	public OptionMenu(String title, byte state, int itemIdx) {
		super((byte) 7);
		this.state = state;
		setTitle(title);
		if (state == 20) {
			rowCount = 3;
			values = new byte[3];
			maxValues = new byte[3];
			maxValues[0] = 0;
			// Because maxima are exclusive, the values index laneTypeNames and locationNames
			// directly in paintBody.
			maxValues[1] = (byte)ConcreteApplication.instance.laneTypeNames.length;
			maxValues[2] = (byte)ConcreteApplication.instance.locationNames.length;

			minValues = new byte[3];
			minValues[0] = 0;
			minValues[1] = 0;
			minValues[2] = 0;
			// With gameType bit 8 set, each row starts at its GameData value and min and max are
			// made equal to it, so neither decrease nor increase can move it and no arrow is
			// drawn: for value 2, both 2 > 2 and 2 < 1 fail.
			if ((GameData.gameType & 8) > 0) {
				values[0] = GameData.opponent;
				values[1] = GameData.laneType;
				values[2] = GameData.location;

				maxValues[0] = values[0]; // lock player selection
				maxValues[1] = values[1]; // lock lane type selection
				maxValues[2] = values[2]; // lock location selection
				
				minValues[0] = values[0];
				minValues[1] = values[1];
				minValues[2] = values[2];
			} else {
				if (((GameData.gameType & 1) > 0) && ((GameData.gameType & 0x10) == 0)) {
					// Only this case offers every playerNames entry; otherwise max 1 leaves value
					// 0 as the single choice. Both branches overwrite the 0 set above.
					maxValues[0] = (byte)ConcreteApplication.instance.playerNames.length;
				} else {
					maxValues[0] = 1;
				}
				values[0] = 0;
				values[1] = 0;
				values[2] = 0;
			}
		} else if (state == 11) {
			rowCount = 4;
			// With no unlock bits at all, the last row ("Special") is dropped.
			if (GameData.unlocks == 0) {
				rowCount--;
			}
			itemIndex = itemIdx;
			// Copies the chosen ball into shared fields; the rows paint from them, and states 13
			// and 14 edit them.
			ConcreteApplication.instance.ballName = "" + GameData.ballNames[itemIndex];
			ConcreteApplication.instance.ballWeight = GameData.ballWeights[itemIndex];
			ConcreteApplication.instance.ballImage = GameData.ballImages[itemIndex];
			ConcreteApplication.instance.ballSpecial = GameData.ballSpecials[itemIndex];
		} else if (state == 13) {
			rowCount = 1;
			maxValues = new byte[1];
			maxValues[0] = (byte)ConcreteApplication.texturePaths.length;
			minValues = new byte[1];
			minValues[0] = 0;
			// Each missing unlock bit removes the highest remaining texture index from the range.
			// Example: 6 paths with neither bit give max 4, so images 0..3.
			if ((GameData.unlocks & 0x100) == 0) {
				maxValues[0]--;
			}
			if ((GameData.unlocks & 0x80) == 0) {
				maxValues[0]--;
			}
			values = new byte[1];
			// A current image outside the allowed range restarts at 0.
			if (ConcreteApplication.instance.ballImage < maxValues[0]) {
				values[0] = ConcreteApplication.instance.ballImage;
			} else {
				values[0] = 0;
			}
		} else if (state == 14) {
			rowCount = 1;
			// First pass counts the set bits among the low 7 bits of unlocks so that options can be
			// sized exactly. Example: unlocks 0b101 gives 3 entries, {0, 1, 3}.
			int optionCount = 1; // 1 is for none
			int i = 0;
			for (i = 0; i < 7; i++) {
				if ((GameData.unlocks & (1 << i)) > 0) {
					optionCount++;
				}
			}
			
			options = new byte[optionCount];
			options[0] = 0; // none
			int optidx = 1;
			for (i = 0; i < 7; i++) {
				if ((GameData.unlocks & (1 << i)) > 0) {
					options[optidx] = (byte)(i + 1); // offset for 'none'
					optidx++;
				}
			}
			maxValues = new byte[1];
			// After the loop optidx equals optionCount, so values[0] stays a valid index into
			// options.
			maxValues[0] = (byte)optidx;
			minValues = new byte[1];
			minValues[0] = 0;
			values = new byte[1];
			// values[0] is the ball's ability's place in options, 0 (none) when it is not offered.
			for (i = 0; i < optidx; i++) {
				if (options[i] == ConcreteApplication.instance.ballSpecial) {
					values[0] = (byte)i;
				}
			}
			
		}
		getRenderer().frameIntervalMs = 20; // animation interval
	}

	public void paintBody(Graphics g) {

		int absy = -scrollOffset;
		int absx = 0;
		// Shifting by -scrollOffset lets rows be drawn at their unscrolled y, itemHeight * i.
		g.translate(absx, absy);
		
		int x = 0;
		int y = 0;
		// Every row uses the height of the selected-row image, whether it is selected or not.
		int itemHeight = BowlingCanvas.selectedRowRect[3]; // element height	
		int i = 0;
		
		for (i=0; i < rowCount; i++) {
			x = 0;
			y = itemHeight * i;
				
			if (i == selected) {
				getRenderer().drawImageClipped(g, x, y, 
					BowlingCanvas.selectedRowRect[0], BowlingCanvas.selectedRowRect[1], BowlingCanvas.selectedRowRect[2], BowlingCanvas.selectedRowRect[3], 
					getRenderer().loadImage(BowlingCanvas.selectedRowRect[4])); // bubble bkgnd w/ title
				
				// paint arrows
				if (values != null) {
					int minArrowX = 100;
					int maxArrowX = 171;
					// The image and special pickers place their arrows at different x positions
					// than the state 20 rows.
					if ((state == 13) || (state == 14)) {
						minArrowX = 78;
						maxArrowX = 164;
					}
					
					// paint slider arrows if needed
					if (values[selected] > minValues[selected]) {
						// A running timer shows the pressed arrow image. Pressing sets it to 200,
						// and type 2 counts it down.
						if (decTimer > 0) {
							getRenderer().drawImageAligned(g, minArrowX, y + (itemHeight/2),
								BowlingCanvas.leftArrowPressedRect[0], BowlingCanvas.leftArrowPressedRect[1], BowlingCanvas.leftArrowPressedRect[2], BowlingCanvas.leftArrowPressedRect[3], 
								getRenderer().loadImage(BowlingCanvas.leftArrowPressedRect[4]), Graphics.HCENTER | Graphics.VCENTER);
						} else {
							getRenderer().drawImageAligned(g, minArrowX, y + (itemHeight/2),
								BowlingCanvas.leftArrowIconRect[0], BowlingCanvas.leftArrowIconRect[1], BowlingCanvas.leftArrowIconRect[2], BowlingCanvas.leftArrowIconRect[3], 
								getRenderer().loadImage(BowlingCanvas.leftArrowIconRect[4]), Graphics.HCENTER | Graphics.VCENTER);
						}
					}
					// Same test as increase, so the right arrow shows exactly when a press can
					// still raise the value.
					if (values[selected] < maxValues[selected] - 1) {
						if (incTimer > 0) {
							getRenderer().drawImageAligned(g, maxArrowX, y + (itemHeight/2),
								BowlingCanvas.rightArrowPressedRect[0], BowlingCanvas.rightArrowPressedRect[1], BowlingCanvas.rightArrowPressedRect[2], BowlingCanvas.rightArrowPressedRect[3], 
								getRenderer().loadImage(BowlingCanvas.rightArrowPressedRect[4]), Graphics.HCENTER | Graphics.VCENTER);
						} else {
							getRenderer().drawImageAligned(g, maxArrowX, y + (itemHeight/2),
								BowlingCanvas.rightArrowIconRect[0], BowlingCanvas.rightArrowIconRect[1], BowlingCanvas.rightArrowIconRect[2], BowlingCanvas.rightArrowIconRect[3], 
								getRenderer().loadImage(BowlingCanvas.rightArrowIconRect[4]), Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
				// paint arrows for lower menu
				if (state == 11) {
					// paint switcher
					getRenderer().drawImageAligned(g, 171, y + (itemHeight/2),
						BowlingCanvas.rightArrowIconRect[0], BowlingCanvas.rightArrowIconRect[1], BowlingCanvas.rightArrowIconRect[2], BowlingCanvas.rightArrowIconRect[3], 
						getRenderer().loadImage(BowlingCanvas.rightArrowIconRect[4]), Graphics.HCENTER | Graphics.VCENTER);
				}
			} else {
				getRenderer().drawImageClipped(g, x, y, 
					BowlingCanvas.rowRect[0], BowlingCanvas.rowRect[1], BowlingCanvas.rowRect[2], BowlingCanvas.rowRect[3], 
					getRenderer().loadImage(BowlingCanvas.rowRect[4])); // bubble bkgnd w/ title
			}

			// label - short label
			String label = null;
			
			// item/value
			String valueLabel = null;
			String detailLabel = null;
			
			if (state == 20) {
				if (i == 0) {
					label = "Opponent";
					int avatarIndex = 0;
					// Same condition as the constructor uses for the opponent maximum. Named
					// players take avatar slots from 2 up, after slot 0 for Player 1 and slot 1
					// for Player 2.
					if (((GameData.gameType & 1) > 0) && ((GameData.gameType & 0x10) == 0)) {
						valueLabel = ConcreteApplication.instance.playerNames[values[i]];
						avatarIndex = (values[0] + 2);
					} else {
						if (GameData.gameType == 17) {
							valueLabel = "Player 1";
							avatarIndex = 0;
						} else {
							valueLabel = "Player 2";
							avatarIndex = 1;
						}
					}
				
					// Small screens keep all avatars in one strip, so the source x is the avatar
					// width times avatarIndex.
					if ((BowlingCanvas.screenWidth < 480) && (BowlingCanvas.screenHeight < 480)) {
						// avatars are in row 0
						getRenderer().drawImageAligned(g, x + 135, y + (itemHeight/2),
							BowlingCanvas.avatarRect[2] * (avatarIndex), 0,
							BowlingCanvas.avatarRect[2], BowlingCanvas.avatarRect[3], getRenderer().loadImage(15), Graphics.HCENTER | Graphics.VCENTER);
					} else {
						// larger screens wrap the avatars into rows of 7
						int column = avatarIndex % 7;
						// Example: avatarIndex 9 lands in column 2 of row 1.
						int row = avatarIndex / 7;
						getRenderer().drawImageAligned(g, x + 135, y + (itemHeight/2),
							BowlingCanvas.avatarRect[2] * (column), BowlingCanvas.avatarRect[3] * (row),
							BowlingCanvas.avatarRect[2], BowlingCanvas.avatarRect[3], getRenderer().loadImage(15), Graphics.HCENTER | Graphics.VCENTER);
					}
				} else if (i == 1) {
					label = "Lane Type";
					valueLabel = ConcreteApplication.instance.laneTypeNames[values[i]];
					detailLabel = ConcreteApplication.instance.laneTypeDetails[values[i]];
					// draw vignette of lanes
					getRenderer().drawImageAligned(g, x + 135, y + (itemHeight/2),
						BowlingCanvas.laneTypeIconRect[2] * (values[1]), 0, 
						BowlingCanvas.laneTypeIconRect[2], BowlingCanvas.laneTypeIconRect[3], getRenderer().loadImage(16), Graphics.HCENTER | Graphics.VCENTER);
				} else if (i == 2) {
					label = "Location";
					valueLabel = ConcreteApplication.instance.locationNames[values[i]];				
					getRenderer().drawImageAligned(g, x + 135, y + (itemHeight/2),
						BowlingCanvas.locationIconRect[2] * (values[2]), 0, 
						BowlingCanvas.locationIconRect[2], BowlingCanvas.locationIconRect[3], getRenderer().loadImage(17), Graphics.HCENTER | Graphics.VCENTER);
				}				
				// Each of the three state 20 rows sets valueLabel, and all of them draw it at the
				// same itemValueRect offset.
				getRenderer().drawTextAt(g, valueLabel, x + BowlingCanvas.itemValueRect[0], y + BowlingCanvas.itemValueRect[1], BowlingCanvas.itemValueRect[2], (byte)BowlingCanvas.itemValueRect[3]);	
				// detailLabel starts right after valueLabel, whose width is measured with valueLabel's
				// own font.
				int valueEndX = BowlingCanvas.itemValueRect[0];
				if (detailLabel != null) {
					valueEndX += getRenderer().getFont((byte)BowlingCanvas.itemValueRect[3]).stringWidth(valueLabel);
					getRenderer().drawTextAt(g, detailLabel, x + valueEndX + BowlingCanvas.itemDetailRect[0], y + BowlingCanvas.itemDetailRect[1], BowlingCanvas.itemLabelRect[2], (byte)BowlingCanvas.itemDetailRect[3]);
				}
			} else if (state == 11) {
				// State 11 rows draw their value text centred at x 114 straight away, rather than
				// at itemValueRect.
				if (i == 0) {
					label = "Name";
					getRenderer().drawTextAt(g, ConcreteApplication.instance.ballName, x + 114, y + (BowlingCanvas.selectedRowRect[3]/2), Graphics.HCENTER | Graphics.VCENTER, (byte)1);
				} else if (i == 1) {
					label = "Weight";
					valueLabel = "" + ConcreteApplication.instance.ballWeight + " " + "lbs";
					getRenderer().drawTextAt(g, valueLabel, x + 114, y + (BowlingCanvas.selectedRowRect[3]/2), Graphics.HCENTER | Graphics.VCENTER, (byte)1);
				} else if (i == 2) {
					label = "Image";
					// get name
					valueLabel = ConcreteApplication.textureDisplayNames[ConcreteApplication.instance.ballImage];
					getRenderer().drawTextAt(g, valueLabel, x + 114, y + (BowlingCanvas.selectedRowRect[3]/2), Graphics.HCENTER | Graphics.VCENTER, (byte)1);
				} else if (i == 3) {
					label = "Special";
					valueLabel = ConcreteApplication.ballAbilityNames[ConcreteApplication.instance.ballSpecial];
					getRenderer().drawTextAt(g, valueLabel, x + 114, y + (BowlingCanvas.selectedRowRect[3]/2), Graphics.HCENTER | Graphics.VCENTER, (byte)1);
				}		
			} else if (state == 13) {
				if (i == 0) {
					label = "Image";
					// get name
					valueLabel = ConcreteApplication.textureDisplayNames[ConcreteApplication.instance.ballImage];
					getRenderer().drawTextAt(g, valueLabel, x + 121, y + (BowlingCanvas.selectedRowRect[3]/2), Graphics.HCENTER | Graphics.VCENTER, (byte)1);
				}
			} else if (state == 14) {
				if (i == 0) {
					label = "Special";
					valueLabel = ConcreteApplication.ballAbilityNames[ConcreteApplication.instance.ballSpecial];
					getRenderer().drawTextAt(g, valueLabel, x + 121, y + (BowlingCanvas.selectedRowRect[3]/2), Graphics.HCENTER | Graphics.VCENTER, (byte)1);
				}
			}
			// The short label is drawn at itemLabelRect for every state, on top of the row drawn
			// above.
			if (label != null) {
				getRenderer().drawTextAt(g, label, x + BowlingCanvas.itemLabelRect[0], y + BowlingCanvas.itemLabelRect[1], BowlingCanvas.itemLabelRect[2], (byte)BowlingCanvas.itemLabelRect[3]);	
			}
		}
		
		// After the loop i equals rowCount, so the divider lands just under the last row: 3 rows
		// of 40 put it at y 120.
		getRenderer().drawImageClipped(g, 0, itemHeight * i, 
			BowlingCanvas.dividerRect[0], BowlingCanvas.dividerRect[1], BowlingCanvas.dividerRect[2], BowlingCanvas.dividerRect[3],
			getRenderer().loadImage(BowlingCanvas.dividerRect[4]));
		
		// Undoing the scroll shift before super.paintBody keeps the base screen's own drawing
		// unshifted.
		g.translate(-absx, -absy);
		super.paintBody(g);
	}

	/**
	 * Order matters: the focused widget gets the key first, then the base screen, then this menu.
	 * For type 2 the key is treated as elapsed time for the arrow timers, and the event is always
	 * consumed.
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
		// type-specific behavior
		if (type == 1) {
			// RIGHT and FIRE both increase, so in state 11 either key opens the selected row's
			// sub-screen.
			if (key == Canvas.LEFT) {
				decrease();
				return true;
			} else if ((key == Canvas.RIGHT) || (key == Canvas.FIRE)) {
				increase();
				return true;
			}
		} else if (type == 2) {
			// A timer repaints only when it reaches 0, which swaps the pressed arrow back to the
			// normal one. Example: 200 with key 50 takes four events.
			if (decTimer > 0) {
				decTimer -= key;
				if (decTimer <= 0) {
					decTimer = 0;
					repaint();
				}
			}
			if (incTimer > 0) {
				incTimer -= key;
				if (incTimer <= 0) {
					incTimer = 0;
					repaint();
				}
			}						
			return true;
		}
		// Other event types, and type 1 keys other than LEFT, RIGHT and FIRE, are left for the
		// caller.
		return false;
	}
	
	public void moveUp() {
		if (selected > 0) {
			selected--;
			repaint();
			// adjust scroll
			if ((selected * BowlingCanvas.selectedRowRect[3]) - scrollOffset < 0) {
				scrollOffset -= BowlingCanvas.selectedRowRect[3];
			}
		}
	}

	public void moveDown() {
		if (selected < (rowCount - 1)) {
			selected++;
			repaint();
			// adjust scroll
			if (((selected + 1) * BowlingCanvas.selectedRowRect[3]) - scrollOffset > clipRect[3]) {
				scrollOffset += BowlingCanvas.selectedRowRect[3];
			}
		}
	}

	public void decrease() {
		if (values != null) {
			if (values[selected] > minValues[selected]) {
				values[selected]--;
			}	
			// The timer restarts even when the value was already at its minimum.
			decTimer = 200;
			repaint();	
		}
		// Runs even when values is null, as in state 11, where applyValue changes nothing.
		applyValue();		
	}

	public void increase() {
		if (values != null) {
			if (values[selected] < maxValues[selected] - 1) {
				values[selected]++;
			}
			incTimer = 200;
			repaint();	
		}
		applyValue();		
		// State 11 has no values, so increase here only opens the screen for the selected row: 68
		// through 71 for rows 0 through 3.
		if (state == 11) {
			if (selected == 0) {
				ConcreteApplication.instance.gotoScreen((byte)68, false, true);
			} else if (selected == 1) {
				ConcreteApplication.instance.gotoScreen((byte)69, false, true);
			} else if (selected == 2) {
				ConcreteApplication.instance.gotoScreen((byte)70, false, true);
			} else if (selected == 3) {
				ConcreteApplication.instance.gotoScreen((byte)71, false, true);
			}
		}
	}
	
	public void applyValue() {
		// apply changes
		if (state == 13) {
			if (selected == 0) {
				ConcreteApplication.instance.ballImage = values[selected];
			}
		} else if (state == 14) {
			if (selected == 0) {
				ConcreteApplication.instance.ballSpecial = options[values[selected]];
			}
		} 
	}
	
	public void update() {
		super.update();
		// Recomputed after the base update from the row count and the selected-row image height.
		contentHeight = rowCount * BowlingCanvas.selectedRowRect[3];
	}
}
