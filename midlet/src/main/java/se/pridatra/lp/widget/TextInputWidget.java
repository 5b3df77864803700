/*
 * Edits a single line of text on a phone keypad by multi-tap. Each digit key offers a string of
 * candidate characters; pressing the same key again replaces the character before the cursor with
 * the next candidate. A 903 timeout scheduled on Lightpilot.controller ends the tap sequence. Star
 * cycles four input modes, and the mode label is shown as a popup above the box. pendingChars,
 * tapIndex and lastKey hold the open tap sequence and are shared by handleKeyInput, paint and
 * onCode, while cursorPos marks the insertion point in value. Multi-value boxes react only to
 * FIRE, which opens the list.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Skin;
import se.pridatra.lp.com.Listener;
import se.pridatra.lp.gui.ListScreen;
import se.pridatra.lp.gui.TextPainter;

public class TextInputWidget extends SelectBox implements Listener {
	private int savedCursor = 0;
	/**
	 * Insertion point in value, from 0 to its length. paint clamps it to the length and draws no
	 * caret while it is -1.
	 */
	private int cursorPos = -1;
	/**
	 * Candidate characters for the key being tapped, or the current mode label after activation or
	 * a mode-key press. It is null when no tap sequence is open.
	 */
	private String pendingChars = null;
	private int lastKey = 0;
	/**
	 * Index into pendingChars of the character last entered. It is -1 while pendingChars holds a
	 * mode label, which paint then draws without a highlight.
	 */
	private int tapIndex = 0;
	
	/**
	 * A value from 0 to 3, matching getModeLabel: 0 capitalises at the start of the text, 1 is
	 * upper case, 2 is lower case and 3 is digits.
	 */
	private int inputMode = 0;
	public boolean modeSwitchable = true;
	/**
	 * Set by the mode key so that the characters typed next are capitalised in mode 0. Cursor
	 * keys, FIRE, delete, the timeout, or a second different key clear it.
	 */
	private boolean awaitingCommit = false;
	public boolean autoCapitalize = false;

	TextInputWidget(ListScreen owner, String title, boolean multi, int type) {
		super(owner, title, multi, type);
		cursorPos = 0;
		// Phone-number and numeric types start in digit mode 3.
		if (type == PHONE_NUMBER || type == NUMERIC)
			inputMode = 3;
	}

	public void paint(Graphics g, int left, int top) {
		// Multi-value boxes with no list, or with at most one entry, get a fixed RGB fill instead
		// of the skin colour.
		g.setColor(multi && (list == null || list.getCount() <= 1) ?
				13421772 : Skin.palette[33]);
		g.fillRect(left + 1, top + 1, width - 2, height - 2);
		g.setColor(Skin.palette[active ? 55 : 54]);
		g.drawRect(left, top, width - 1, height - 1);
		if (active) {
			g.drawRect(left - 1, top - 1, width + 1, height + 1);
		}
		g.setColor(Skin.palette[34]);
		int x = left + 4;
		int y = top + 4;
		// The clip stops 2 px short of the right border so long text cannot cover it. The clip is
		// reset to the whole canvas below so the arrow, title, hint and popup outside the box can
		// be drawn.
		g.setClip(left, top, width - 2, height);
		boolean more = list != null && list.getCount() > (multi ? 1 : 1);
		String valueStr = value.toString();
		String srcIcon = null;
		if (valueStr == null) valueStr = "";
		// In multi mode, a value equal to either of the two marker strings is drawn in
		// scrollMetrics instead of titleStyle.
		TextPainter font = multi && (valueStr.equals("<Alla>") || valueStr.equals("<Ingen>")) ? ListScreen.scrollMetrics : ListScreen.titleStyle;
		// The caret is drawn only when the box is focused. If the text before the caret would push
		// it past maxx, the whole line shifts left by the overflow: with x = left + 4, w = 120 and
		// maxx = left + 100, x becomes left - 20, so the caret sits at maxx.
		if (cursorPos != -1 && active) {
			if (cursorPos > valueStr.length())
				cursorPos = valueStr.length();
			String s1 = valueStr.substring(0, cursorPos);
			String s2 = valueStr.substring(cursorPos);
			int w = font.measureWidth(s1);
			int maxx = left + width - 4;
			// Leaves room for the side arrow that is drawn at the right edge when the list has
			// more entries.
			if (more)
				maxx -= Skin.loadIcon("arrowSide").getWidth() + 2;
			if (x + w > maxx) {
				int xd = x + w - maxx;
				x -= xd;
			}
			g.drawLine(x + w, y - 2, x + w, y + font.lineHeight - 2);
			font.drawText(g, s1, x, y);
			font.drawText(g, s2, x + w + 2, y);
		} else {
			font.drawText(g, valueStr, x, y);
		}
		Displayable canvas = Lightpilot.currentCanvas();
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
		x = left + width - 4;
		y = top + height / 2;
		if (more) {
			Image ico = Skin.loadIcon(multi ? "arrowDown" : "arrowSide");
			g.drawImage(ico, x, y, Graphics.VCENTER | Graphics.RIGHT);
			x -= ico.getWidth() + 2;
		}
		if (showTitle) {
			g.setColor(Skin.palette[3]);
			// The title sits just above the box, one scrollMetrics line higher.
			y = top - ListScreen.scrollMetrics.lineHeight + 1;
			ListScreen.scrollMetrics.drawText(g, title, left - 3, y);
		}
		if (hint != null) {
			g.setColor(Skin.palette[3]);
			ListScreen.selectedStyle.drawText(g, hint, left, top + height + 2);
		}
		// Popup of the candidate characters above the right end of the box, shown only for two or
		// more candidates, with the current one highlighted. For "def3" at tapIndex 1, s1 is "d",
		// s2 is "e" and s3 is "f3", and each width gets 1 px of spacing.
		if (pendingChars != null && active && pendingChars.length() > 1) {
			TextPainter metrics = ListScreen.selectedStyle;
			String s1 = "";
			String s2 = "";
			int w1 = 0;
			int w2 = 0;
			if (tapIndex != -1) {
				s1 = pendingChars.substring(0, tapIndex);
				s2 = pendingChars.substring(tapIndex, tapIndex + 1);
				w1 = metrics.measureWidth(s1) + 1;
				w2 = metrics.measureWidth(s2) + 1;
			}
			// With tapIndex -1, substring(0) leaves s3 as the whole mode label, which is drawn
			// with no highlight.
			String s3 = pendingChars.substring(tapIndex + 1);
			int w3 = s3.length() == 0 ? 0 : metrics.measureWidth(s3) + 1;
			int w = w1 + w2 + w3;
			int h = metrics.lineHeight + 3;
			int x2 = left + width - w - 6;
			int y2 = top - h + 2;
			y2 += 3;
			g.setColor(Skin.palette[43]);
			g.fillRect(x2, top - h + 2, w + 3, h);
			g.setColor(Skin.palette[45]);
			g.drawRect(x2, top - h + 2, w + 3, h);
			if (tapIndex != -1) {
				g.setColor(Skin.palette[47]);
				g.fillRect(x2 + w1 + 2, top - h + 4, w2, h - 3);
				g.setColor(Skin.palette[46]);
				metrics.drawText(g, s2, x2 + w1 + 3, y2);
			}
			g.setColor(Skin.palette[44]);
			metrics.drawText(g, s1, x2 + 3, y2);
			metrics.drawText(g, s3, x2 + w1 + w2 + 3, y2);
		}
	}

	/**
	 * Single-line boxes move the caret to the end of the new value, while multi boxes leave
	 * cursorPos as it is. In single-line mode value must not be null, since length() is called on
	 * it.
	 */
	public void setValue(String value) {
		this.value = value;
		if (!multi)
			cursorPos = value.length();
	}

	/**
	 * Letters for each keypad key in tap order, with accented letters after the plain ones and the
	 * key's own digit last, which the timeout replay searches for. Any other key gives null and
	 * enters no character.
	 */
	private String getKeyChars(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM2:
				return "abc\u00e5\u00e42"; //$NON-NLS-1$
			case Canvas.KEY_NUM3:
				return "def3"; //$NON-NLS-1$
			case Canvas.KEY_NUM4:
				return "ghi4"; //$NON-NLS-1$
			case Canvas.KEY_NUM5:
				return "jkl5"; //$NON-NLS-1$
			case Canvas.KEY_NUM6:
				return "mno\u00f66"; //$NON-NLS-1$
			case Canvas.KEY_NUM7:
				return "pqrs7"; //$NON-NLS-1$
			case Canvas.KEY_NUM8:
				return "tuv\u00fc8"; //$NON-NLS-1$
			case Canvas.KEY_NUM9:
				return "wxyz9"; //$NON-NLS-1$
			default:
				return null;
		}
	}

	public String getCaseVariants(int keyCode) {
		String s = ""+(char)keyCode;
		switch (keyCode) {
			case 'a':
				return "a\u00e5\u00e4"; //$NON-NLS-1$
			case 'A':
				return "A\u00c5\u00c4"; //$NON-NLS-1$
			case 'o':
				return "o\u00f6"; //$NON-NLS-1$
			case 'O':
				return "O\u00d6"; //$NON-NLS-1$
			default:
				return s;
		}
	}

	private boolean isPredictive() {
		return false;
	}

	public boolean keyPressed(int key, boolean longPress) {
		return handleKeyInput(key, longPress, false);
	}

	/**
	 * keyPressed passes automatic as false and the onCode replay passes true. pendingChars is
	 * first rebuilt from key for the current mode, while old keeps the previous value so the arrow
	 * and mode keys can tell whether a tap sequence or a label was open.
	 */
	public boolean handleKeyInput(int key, boolean longPress, boolean automatic) {
		int modeKey = Canvas.KEY_STAR;
		String old = pendingChars;
		// In digit mode each digit key yields its digit alone, so the digit is final at once; 0
		// and 1 also offer + and punctuation.
		if (inputMode == 3) {
			switch (key) {
				case Canvas.KEY_POUND:
					pendingChars = " "; //$NON-NLS-1$
					break;
				case Canvas.KEY_STAR:
					pendingChars = null;
					break;
				case Canvas.KEY_NUM0:
					pendingChars = "0+"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM1:
					pendingChars = "1.,-"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM2:
					pendingChars = "2"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM3:
					pendingChars = "3"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM4:
					pendingChars = "4"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM5:
					pendingChars = "5"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM6:
					pendingChars = "6"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM7:
					pendingChars = "7"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM8:
					pendingChars = "8"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM9:
					pendingChars = "9"; //$NON-NLS-1$
					break;
				default:
					pendingChars = null;
					break;
			}
		} else {
			switch (key) {
				case Canvas.KEY_POUND:
					pendingChars = " "; //$NON-NLS-1$
					break;
				case Canvas.KEY_STAR:
					pendingChars = null;
					break;
				case Canvas.KEY_NUM0:
					pendingChars = "+0"; //$NON-NLS-1$
					break;
				case Canvas.KEY_NUM1:
					pendingChars = ".,-?!@:;/()1"; //$NON-NLS-1$
					break;
				default:
					pendingChars = getKeyChars(key);
					break;
			}
		}
		if (isPredictive()) {
			modeKey = 1000;
			if (key >= 32 && key <= 255) {
				pendingChars = getCaseVariants(key);
			}
		}
		if (inputMode == 3) {
		}
		// FIRE clears the capitalisation wait and opens the value list when it has more than one
		// entry. It counts as handled in multi mode too.
		if (key == Canvas.FIRE) {
			awaitingCommit = false;
			if (list != null && list.getCount() > 1)
				openList();
			return true;
		} else if (key == Canvas.RIGHT && !multi) {
			awaitingCommit = false;
			if (old != null) {
				resetTapState();
				refresh();
			}
			if (cursorPos < getText().length()) {
				cursorPos++;
				refresh();
			} else if (list != null && list.getCount() > 1) {
				openList();
			}
			return true;
		} else if (key == Canvas.LEFT && !multi) {
			awaitingCommit = false;
			if (old != null) {
				resetTapState();
				refresh();
			}
			if (cursorPos > 0) {
				cursorPos--;
				refresh();
			}
			return true;
		} else if (key == modeKey && modeSwitchable && !multi) {
			if (getModeLabel(inputMode).equals(old))
				inputMode = inputMode == 3 ? 0 : inputMode + 1;
			awaitingCommit = true;
			lastKey = key;
			pendingChars = getModeLabel(inputMode);
			tapIndex = -1;
			Lightpilot.controller.cancel(this, (short)903);
			refresh();
			return true;
		} else if (!multi && pendingChars != null && !longPress) {
			boolean append = true;
			String s = getText();
			if (key == lastKey) {
				append = false;
				int len = pendingChars.length();
				// On the timeout replay, the same key selects its first digit instead of the next
				// letter, so the digit replaces the letter just entered.
				if (automatic && len > 0) {
					for (int i = 0; i < len; i++) {
						if (Character.isDigit(pendingChars.charAt(i))) {
							tapIndex = i;
							break;
						}
					}
				} else {
					tapIndex = tapIndex >= len - 1 ? 0 : tapIndex + 1;
				}
			} else {
				// The first key after a mode-key press keeps awaitingCommit, because tapIndex is
				// still -1, so its letter is capitalised.
				if (tapIndex != -1)
					awaitingCommit = false;
				tapIndex = 0;
			}
			lastKey = key;
			// Upper case is used in mode 0 at the start of the text, when replacing the first
			// character, while awaitingCommit is set, or with autoCapitalize after a space. That
			// space is the character before the insertion point, or one further back when
			// replacing. Mode 1 is always upper case.
			if ((inputMode == 0 && (cursorPos == 0 || (cursorPos == 1 && !append) || awaitingCommit)) ||
				(inputMode == 0 && autoCapitalize && cursorPos > 0 && s.charAt(cursorPos - (append ? 1 : 2)) == ' ') ||
				inputMode == 1)
				pendingChars = pendingChars.toUpperCase();
			owner.overlay = null;
			String left = s.substring(0, (append ? cursorPos : cursorPos - 1));
			String right = s.substring(cursorPos);
			char res = pendingChars.charAt(tapIndex);
			value = left + res + right;
			if (append)
				cursorPos++;
			// A single candidate is final at once. Otherwise cancel and then schedule keep one
			// pending 903 timeout, set with 800 ms from this press.
			if (pendingChars.length() == 1) {
				resetTapState();
			} else {
				Lightpilot.controller.cancel(this, (short)903);
				Lightpilot.controller.schedule(800L, (short)903, this);
			}
			refresh();
		} else if (key == 268435206 && !multi && !longPress) {
			awaitingCommit = false;
			if (automatic) {
				setValue(""); //$NON-NLS-1$
			} else if (cursorPos > 0) {
				resetTapState();
				lastKey = key;
				String s = getText();
				String left = s.substring(0, cursorPos - 1);
				String right = s.substring(cursorPos);
				value = left + right;
				cursorPos--;
				owner.updateDisplay(false);
				Lightpilot.controller.cancel(this, (short)903);
				Lightpilot.controller.schedule(800L, (short)903, this);
			}
		} else {
			return false;
		}
		return false;
	}

	public void onCode(short code) {
		// 903 is the multi-tap timeout event
		if (code == 903) {
			awaitingCommit = false;
			// A lastTick of 0 skips the replay; otherwise it runs only when more than 800 ms
			// have passed since that time.
			if (Lightpilot.lastTick != 0 && System.currentTimeMillis() - Lightpilot.lastTick > 800) {
				// The replay passes lastKey with automatic set. A letter key swaps the letter just
				// typed for its digit, the delete key empties the value, and a lastKey of 0
				// matches no branch.
				handleKeyInput(lastKey, false, true);
				refresh();
			} else if (pendingChars != null) {
				// Without a replay the timeout only closes the tap sequence, so the next press of
				// the same key appends.
				resetTapState();
				if (active)
					refresh();
			}
		} else {
			super.onCode(code);
		}
	}

	/**
	 * Clearing lastKey means the next key press never counts as a repeat.
	 */
	private void resetTapState() {
		pendingChars = null;
		tapIndex = 0;
		lastKey = 0;
	}

	public void onData(int code, Object data) {
	}

	public void onEvent(int event, int arg, Object data) {
	}

	/**
	 * Focusing shows the mode label as the pending popup and cancels any leftover timeout.
	 */
	public void activate() {
		if (!isPredictive()) {
			awaitingCommit = false;
			pendingChars = getModeLabel(inputMode);
			tapIndex = -1;
			Lightpilot.controller.cancel(this, (short)903);
		}
		super.activate();
	}

	public void deactivate() {
		resetTapState();
		super.deactivate();
	}

	/**
	 * Label for each input mode. handleKeyInput also compares it with the previous pendingChars to
	 * detect a second mode-key press.
	 */
	private String getModeLabel(int mode) {
		switch (mode) {
			case 0: return "Abc"; //$NON-NLS-1$
			case 1: return "ABC"; //$NON-NLS-1$
			case 2: return "abc"; //$NON-NLS-1$
			case 3: return "123"; //$NON-NLS-1$
			default: return null;
		}
	}
}
