/*
 * A single-line text-entry widget that builds its text from phone-keypad presses using multi-tap:
 * repeated presses of one key cycle through that key's letters, and the pending letter sits at the
 * caret until it is committed. handleKey routes digit, backspace, left/right and timer-tick
 * events, and pressKey and resetCaret edit the shared caret and pending-key state. measure sizes
 * the label plus input box from padding, and paint draws that box, masks password text and scrolls
 * the text so the caret stays visible. Numeric and password fields accept only digits, and each
 * digit is committed at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class ButtonSprite extends Widget {
	/**
	 * Holds the entered characters, including any pending multi-tap letter, which sits at index
	 * caret.
	 */
	private StringBuffer text;

	/**
	 * A value of zero or less means there is no length limit; otherwise new keys and implied
	 * spaces are refused once the text reaches this length.
	 */
	private int maxSize;
	public int constraints;
	private int caret;

	/**
	 * Key index i matches digit value i, so the digit is a key number; keyChars[i] holds the letters
	 * that key cycles through.
	 */
	private int[] keyCodes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

	private String[] keyChars = { "+-0*/\\[]=><;#", " .1?!,@&:;\"-()'%$",
			"abc2ABC", "def3DEF", "ghi4GHI", "jkl5JKL", "mno6MNO", "pqrs7PQRS",
			"tuv8TUV", "wxyz9WXYZ" };

	/**
	 * Is -1 when no letter is pending; otherwise it is the keyChars row of the letter at caret,
	 * and multiTapCount is its position in that row.
	 */
	private int multiTapIndex;
	private int multiTapCount;
	private long lastKeyTime;

	/**
	 * paint and measure use [0]/[1] as the box's offset from the label, [2]/[3] as the box's width
	 * and height, and bit 0x20 of [5] to put the label above the box instead of beside it.
	 */
	public int[] padding;
	public int borderColor;
	public int backColor;
	/**
	 * Indices [0]/[1] inset the text inside the box; [2] and [3] go to drawTextAt, and [3] is also
	 * the font id for measuring.
	 */
	public int[] textPadding;
	public int cursorColor;
	public int scrollOffset;
	public int baselineOffset;
	public int cursorExtra;

	public boolean allowEmpty;

	public ButtonSprite(String caption, String text, int maxLength,
			int constraints) {
		super(caption, (byte) 5);
		this.text = new StringBuffer(text);
		this.maxSize = maxLength;
		this.constraints = constraints;
		selectable = true;
		// Needed because multiTapIndex starts at 0, which would otherwise look like a pending key;
		// this sets it to -1 and puts the caret after the initial text.
		resetCaret(true);
	}

	public String getText() {
		return text.toString();
	}

	/**
	 * Returns true when the event is consumed, so the owner handles any unconsumed key; type 1 is
	 * a key press, key -101 carries a keypad digit, and key -8 is backspace.
	 */
	public boolean handleKey(byte type, int key, int digit) {

		if (type == 1 && key == -101)
		{
			// Figure out what key it is.
			int index = findKeyIndex(digit);

			// Process it.
			if (index >= 0) {
				pressKey(index);
				owner.repaint();
				return true;
			}
		} else if (type == 1 && key == -8) // BACK_SPACE
		{
			// Delete the character (at caret position or following).
			int index = multiTapIndex >= 0 ? caret : caret - 1;
			if (index >= 0 && index < text.length()) {
				text.deleteCharAt(index);
				resetCaret(false);
				caret = index;
				owner.repaint();
				return true;
			} else if (text.length() > 0 || allowEmpty) {
				return true;
			}
		} else if (type == 1 && key == Canvas.LEFT) {
			if (caret > 0) {
				resetCaret(false);
				caret--;
				owner.repaint();
				return true;
			}
		} else if (type == 1 && key == Canvas.RIGHT) {
			if (multiTapIndex >= 0) {
				resetCaret(false);
				owner.repaint();
				return true;
			} else {
				// At the end of a numeric or password field nothing happens and false is returned;
				// in other fields, right at the end appends a space.
				if ((caret < text.length()) || isNumericOnly()) {
					// Move to the right if there are chrs to the right.
					if (caret < text.length()) {
						caret++;
						owner.repaint();
						return true;
					}
				} else {
					// Otherwise there is an implied space.
					if (maxSize <= 0 || text.length() < maxSize) {
						text.append(" ");
						resetCaret(true);
						owner.repaint();
						return true;
					}
				}
			}
		} else if (type == 2) {
			if (multiTapIndex >= 0) {
				// A tick (type 2) commits the pending char once 1200 ms pass since its last press.
				if (System.currentTimeMillis() - lastKeyTime >= 1200) {
					resetCaret(false);
					owner.repaint();
					return true;
				}
			}
		}
		return false;
	}

	private void resetCaret(boolean toEnd) {
		// Committing a pending letter moves the caret past it; toEnd skips this because the caret
		// is then set to the end anyway.
		if (multiTapIndex >= 0 && !toEnd && caret < this.text.length())
			caret++;

		multiTapIndex = -1;
		multiTapCount = 0;
		lastKeyTime = 0;
		if (toEnd) {
			caret = text.length();
		}
	}

	/**
	 * Returns the pending row if it still matches; otherwise digit n maps to index n through
	 * keyCodes, and -1 is returned for any value outside 0..10.
	 */
	private int findKeyIndex(int digit) {
		// First try the current key.
		if (multiTapIndex >= 0) {
			if (keyChars[multiTapIndex].indexOf(digit) >= 0)
				return multiTapIndex;
		}

		// Otherwise try to start up a new key.
		for (int index = 0; index < keyCodes.length; index++) {
			if (keyCodes[index] == digit) {
				return index;
			}
		}

		return -1;
	}

	private void pressKey(int index) {
		// A new key commits the previous char, then refuses input when full, in numeric fields
		// for a non-digit key, and in other fields for a key with no letters.
		if (index != this.multiTapIndex) {
			resetCaret(false);
			if (maxSize > 0 && this.text.length() >= maxSize) {
				return;
			}
			if (isNumericOnly() ? keyCodes[index] < 0 || keyCodes[index] > 9
					: index >= keyChars.length) {
				return;
			}
			multiTapIndex = index;
			multiTapCount = 0;
		} else {
			// Pressing the same key again wraps through its letters: for "abc2ABC", presses give
			// a, b, c, 2, A, B, C, then a again; the old pending letter is removed before the new
			// one is inserted.
			multiTapCount++;
			if (multiTapCount >= this.keyChars[multiTapIndex].length())
				multiTapCount = 0;
			text.deleteCharAt(caret);
		}

		char ch;
		if (isNumericOnly()) {
			// Numeric fields insert the key's digit rather than a letter, then commit it at once,
			// so the next press always takes the new-key path.
			ch = (char) ('0' + keyCodes[index]);
		} else {
			ch = this.keyChars[multiTapIndex].charAt(multiTapCount);
		}

		text.insert(caret, ch);
		if (isNumericOnly()) {

			// Numeric fields get special treatment.
			resetCaret(false);
		} else {
			// Starts the 1200 ms window after which a type 2 tick commits this letter.
			lastKeyTime = System.currentTimeMillis();
		}
	}

	// Numeric (0x2) or password (0x10000) constraint.
	private boolean isNumericOnly() {
		return (constraints & TextField.NUMERIC) != 0
				|| (constraints & TextField.PASSWORD) != 0;
	}

	/**
	 * Stacked example: ascent 10, padding[1] 2 and padding[3] 20 give height 32; side by side they
	 * give max(10, 22) = 22.
	 */
	public void measure() {
		if (getLabel() != null) {
			BitmapFont font = getRenderer().getFont((byte) bounds[3]);
			int labelWidth = font.stringWidth(getLabel());
			int maxHeight = font.getAscent();

			if ((padding[5] & 0x20) != 0) {
				height = maxHeight + padding[1] + padding[3];
				width = bounds[0] + Math.max(padding[0] + padding[2], labelWidth);
			} else {
				height = Math.max(maxHeight, padding[1] + padding[3]);
				width = bounds[0] + labelWidth + padding[0] + padding[2];
			}
		} else {
			height = padding[3];
			width = padding[0] + padding[2];
		}

	}

	public void paint(Graphics raster, boolean focused) {
		int rectLeft = 0;
		int rectTop = 0;
		if (getLabel() != null && bounds != null) {
			getRenderer().drawText(raster, getLabel(), bounds);
			rectLeft = bounds[0];
			rectTop = bounds[1];

			BitmapFont font = getRenderer().getFont((byte) bounds[3]);

			// The box goes below the label when bit 0x20 is set, otherwise to the right of it,
			// matching measure.
			if ((padding[5] & 0x20) != 0)
				rectTop += font.getAscent();
			else
				rectLeft += font.stringWidth(getLabel());
		}

		rectLeft += padding[0];
		rectTop += padding[1];

		// Paint the background.
		raster.setColor(this.backColor);
		raster.fillRect(rectLeft, rectTop, this.padding[2], this.padding[3]);

		// Paint the border.
		raster.setColor(this.borderColor);
		raster.drawRect(rectLeft, rectTop, this.padding[2], this.padding[3]);

		// Paint the scrollable area.
		int oldClipX = raster.getClipX();
		int oldClipY = raster.getClipY();
		int oldClipWidth = raster.getClipWidth();
		int oldClipHeight = raster.getClipHeight();
		// The clip is inset one pixel so the text cannot paint over the border.
		raster.clipRect(rectLeft + 1, rectTop + 1, this.padding[2] - 2,
				this.padding[3] - 2);

		String formattedText = text.toString();
		if ((constraints & TextField.PASSWORD) != 0) {
			StringBuffer buffer = new StringBuffer(formattedText.length());

			for (int i = 0; i < formattedText.length(); i++) {
				buffer.append('*');
			}

			formattedText = buffer.toString();
		}

		int textX = rectLeft + this.textPadding[0];
		int textY = rectTop + this.textPadding[1];
		int offset;

		if (focused) {
			int left;
			int caretWidth;

			BitmapFont font = getRenderer().getFont(
					(byte) this.textPadding[3]);

			int clipWidth = this.padding[2] - 2 * this.textPadding[0];
			int leftHalf = clipWidth / 2;
			int rightHalf = clipWidth - leftHalf;

			int totalWidth = font.stringWidth(formattedText);
			// The caret's x offset from the text start is the width of the text before it plus
			// scrollOffset.
			int caretOffset = caret <= 0 ? 0 : font.stringWidth(formattedText
					.substring(0, caret)) + this.scrollOffset;

			// A pending letter gets a cursor block as wide as that letter; otherwise the cursor is
			// a 1-pixel bar.
			if (multiTapIndex >= 0) {
				caretWidth = font.stringWidth(formattedText
						.substring(caret, caret + 1));
			} else {
				caretWidth = 1;
			}

			int caretX = caretOffset;
			int caretY = textY + baselineOffset;
			int caretHeight = font.getLineHeight() + cursorExtra;

			// First tries to centre the caret; near either end it aligns the text's end with the
			// right edge, or uses 0 if the text fits or the caret would go off the left. Example:
			// clipWidth 100, text 300, caret 280 gives -230, then -200, with the caret drawn 80
			// in.
			offset = leftHalf - caretOffset;
			if (offset > 0 || totalWidth - caretOffset < rightHalf) {
				offset = clipWidth - totalWidth;
				if (offset > 0 || caretOffset + offset < 0) {
					offset = 0;
				}
			}

			left = textX + offset;
			getRenderer().drawTextAt(raster, formattedText, left, textY,
					this.textPadding[2], (byte) this.textPadding[3]);

			raster.setColor(cursorColor);
			raster.fillRect(left + caretX, caretY, caretWidth, caretHeight);

			// The pending letter is drawn again over the cursor block so that it stays visible.
			if (multiTapIndex >= 0) {
				getRenderer().drawTextAt(
						raster,
						formattedText.substring(this.caret, this.caret + 1),
						left + caretX, textY, this.textPadding[2],
						(byte) this.textPadding[3]);
			}
		} else {

			getRenderer().drawTextAt(raster, formattedText, textX, textY,
					this.textPadding[2], (byte) this.textPadding[3]);
		}

		// Restore clip.
		raster.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
}
