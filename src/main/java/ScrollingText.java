/*
 * Draws text inside a box in one of two ways. setText builds the lines with their x positions and
 * widths; it is reached through configure for a single line, or through setup, which sets
 * scrolling first. update advances the state each tick and paint draws it; both return while
 * updating is set. Without scrolling, one line is shown: scrolled back and forth when too wide, or
 * run across the box as a marquee when wrap is set. With scrolling, the text is wrapped into
 * lines; visibleCount of them show from topIndex, moved by keys, drags, taps or automatically
 * according to mode.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollingText {
	/**
	 * Several names share values: MODE_ONCE and MODE_SLIDE are 1, MODE_LOOP and MODE_WRAP are 2,
	 * MODE_NONE and MODE_HOLD are 0. update and paint switch on MODE_NONE, MODE_ONCE, MODE_WRAP
	 * and MODE_STOP, and any other value takes their default branch, which returns.
	 */
	public static final int MODE_LOOP = 2;
	public static final int STEP_SIZE = 4;
	public static final int PAUSE_TICKS = 12;
	public static final int GAP_PIXELS = 6;
	public static final int MODE_ONCE = 1;
	public static final int MODE_NONE = 0;
	public static final int MODE_HOLD = 0;
	public static final int MODE_SLIDE = 1;
	public static final int MODE_WRAP = 2;
	public static final int MODE_BOUNCE = 3;
	public static final int MODE_STOP = 4;

	private Game2 owner;

	private int fontSize;
	private int lineHeight;
	public int gap;
	/**
	 * Sub-line pixel offset of the scrolling lines, kept between -itemHeight and itemHeight and
	 * subtracted from each line's y in paint.
	 */
	private int stepAccum;
	private int moveStep;
	/**
	 * In MODE_WRAP, overflow counts the lines pushed past the end, and paint uses it to drop rows.
	 */
	private int overflow, reserved, baseX;
	public int baseY;
	/**
	 * Single-line mode counts pause ticks here. MODE_ONCE uses it as a step delay that goes
	 * negative to pause, and MODE_WRAP counts the lines advanced.
	 */
	private int frameCounter;

	public String[] lines;
	private int[] lineX;
	private int[] lineWidth;// each line's rendered pixel width
	private int scrollOffset;// current horizontal pixel offset
	private int scrollStep;// pixel delta per update
	private int tailWidth;// width of a "W", kept as margin when clipping
	private int spacing;
	private int alignment;
	private int x, y, width, height;
	private int topIndex = 0;
	public int visibleCount;
	public int itemHeight;
	private int mode;
	private boolean wrap;
	private boolean scrolling, forward;
	/**
	 * In MODE_STOP, paint draws only the first cursor rows; setText resets it to 0.
	 */
	public int cursor;
	/**
	 * Set while setText rebuilds the arrays, which it nulls first, so that update and paint skip
	 * that window.
	 */
	private boolean updating;
	private int lastY;
	private boolean anchorPending;

	public ScrollingText(Game2 owner) {
		this.owner = owner;
		scrolling = false;
	}

	// scrolling mode
	public void setup(String text, int boxX, int boxY, int boxW, int boxH, final int textSize, int spacing, int alignment, int mode) {
		forward = true;
		overflow = 0;
		gap = GAP_PIXELS;
		// scrolling is only ever set, never cleared, so a later configure call still takes the
		// multi-line path.
		scrolling = true;
		this.mode = mode;
		configure(text, boxX, boxY, boxW, boxH, textSize, spacing, alignment, false);
	}

	public void configure(String text, int boxX, int boxY, int boxW, int boxH, final int textSize, int spacing, int align, boolean wrap) {
		this.x = boxX;
		this.y = boxY;
		this.width = boxW;
		this.height = boxH;
		this.fontSize = textSize;
		this.spacing = spacing;
		this.wrap = wrap;
		this.alignment = align;
		this.setText(text);
	}

	public void setText(String text) {
		this.updating = true;
		lines = null;
		lineX = null;
		lineWidth = null;
		if (!scrolling) {
			lines = new String[1];
			lines[0] = text;

			// Font sizes up to 8 measure with the true flag of textWidth and larger ones with
			// false; every width in this class uses the same split.
			if (fontSize <= 8)
				tailWidth = owner.textWidth("W", spacing, true);
			else
				tailWidth = owner.textWidth("W", spacing, false);

			// The marquee starts just past the right edge of the box; the back-and-forth scroll
			// starts at 0.
			scrollStep = 2;
			if (wrap)
				scrollOffset = width;
			else
				scrollOffset = 0;
			frameCounter = 0;
		} else {
			forward = true;
			overflow = 0;
			stepAccum = 0;
			lines = owner.wrapText(text, width, fontSize, spacing, 0, (char) 0);
			cursor = 0;
		}

		lineX = new int[lines.length];
		lineWidth = new int[lines.length];

		int i = 0;
		for (i = 0; i < lines.length; i++) {
			String s = lines[i];
			String shownText = s;
			int dotWidth;
			if (fontSize <= 8) {
				dotWidth = owner.textWidth("...", spacing, true);
				lineWidth[i] = owner.textWidth(s, spacing, true);
			} else {
				dotWidth = owner.textWidth("...", spacing, false);
				lineWidth[i] = owner.textWidth(s, spacing, false);
			}
			// An overlong single line is clipped to leave room for "..." only to work out its
			// aligned x; lines keeps the full text.
			if (!scrolling && lineWidth[i] > width) {
				shownText = new StringBuffer().append(owner.clipText(s, 0, spacing, fontSize, width - dotWidth)).append("...").toString();
			}
			// 1 and 3 centre the line, 2 aligns it right
			if (alignment == 1 || alignment == 3) {
				if (fontSize <= 8)
					lineX[i] = x + (width - owner.textWidth(shownText, spacing, true) >> 1);
				else
					lineX[i] = x + (width - owner.textWidth(shownText, spacing, false) >> 1);
			} else if (alignment == 2) {
				if (fontSize <= 8)
					lineX[i] = x + width - owner.textWidth(shownText, spacing, true);
				else
					lineX[i] = x + width - owner.textWidth(shownText, spacing, false);
			} else
				lineX[i] = x;

			if (!scrolling && wrap)
				lineX[i] = x;
		}

		if (scrolling) {
			if (fontSize <= 8)
				lineHeight = owner.fontBHeight;
			else
				lineHeight = owner.fontAHeight;
			itemHeight = lineHeight + gap;
			topIndex = 0;
			// Two line heights are held back for the marker rows. Height 120, lineHeight 12 and
			// gap 6 give (120 - 24) / 18 = 5 lines.
			visibleCount = height - (lineHeight << 1);
			visibleCount /= itemHeight;
			visibleCount = visibleCount >= lines.length ? lines.length : visibleCount;
			moveStep = STEP_SIZE;
			// When only one line would be hidden, every line is shown instead; 6 lines with 5
			// fitting become 6.
			if (visibleCount + 1 == lines.length)
				visibleCount = lines.length;

			baseY = y;
			// alignment 3 keeps the lines at the top of the box
			if (alignment != 3)
				baseY += (height - visibleCount * itemHeight + gap >> 1);
		}
		this.updating = false;
	}

	public void update() {
		if (updating)
			return;
		if (!scrolling) {
			if (wrap) {
				scrollOffset -= scrollStep;
				// The marquee restarts at the right edge once the whole line has left the left
				// edge.
				if (scrollOffset < -lineWidth[0]) {
					scrollOffset = width;
				}
				return;
			}
			if (lineWidth[0] <= width)
				return;
			// For counter values 0 to 12 this returns, so each end holds for 13 ticks.
			if (frameCounter++ <= PAUSE_TICKS)
				return;
			scrollOffset -= scrollStep;
			if (wrap) {
				if (scrollOffset < -lineWidth[0])
					scrollOffset = width;
				return;
			}
			// Moves left until the line's end plus tailWidth has passed the right edge, then back
			// until the offset returns to 0, pausing at each turn. Width 150, box 100 and
			// tailWidth 8 reverse below -58.
			if (scrollStep > 0 && scrollOffset < -(lineWidth[0] - width + tailWidth)
					|| scrollStep < 0 && scrollOffset > 0) {
				scrollStep = -scrollStep;
				frameCounter = 0;
			}
			return;
		}

		boolean touchedTop = false;
		boolean touchedBottom = false;

		// Taps within W/5 of the box centre and near the top or bottom marker rows act like the up
		// and down keys in MODE_NONE and MODE_STOP.
		if (owner.pointerDown && owner.pointerX > x + (width >> 1) - owner.W / 5 && owner.pointerX < x + (width >> 1) + owner.W / 5)
		{
			if (owner.pointerY > baseY - lineHeight - 15 && owner.pointerY < baseY + lineHeight + 10)
				touchedTop = true;
			else if (owner.pointerY > baseY + visibleCount * itemHeight - lineHeight - 10 && owner.pointerY < baseY + visibleCount * itemHeight - gap + lineHeight + 15)
				touchedBottom = true;
		}

		if (owner.pointerDown && !owner.wasPressed) {
			anchorPending = true;
		}

		if (!owner.pointerDown && owner.wasPressed) {
			anchorPending = false;
		}

		if (owner.pointerDown && owner.pointerX > x && owner.pointerX < x + width && owner.pointerY > y && owner.pointerY < y + height) {
			if (owner.pointerDown && (!owner.wasPressed || anchorPending)) {
				lastY = owner.pointerY;
				anchorPending = false;
			}

			if (owner.pointerDown && owner.wasPressed) {
				int px = lastY - owner.pointerY;
				// A drag moves whole lines only: once it passes itemHeight, topIndex moves by the
				// integer quotient and lastY resets. With itemHeight 18, a 40-pixel drag moves 2
				// lines.
				if (px > itemHeight || px < -itemHeight) {
					px = px / itemHeight;
					lastY = owner.pointerY;
					topIndex += px;
					if (topIndex + visibleCount >= lines.length)
						topIndex = lines.length - visibleCount;
					if (topIndex < 0)
						topIndex = 0;
				}
			}

		}
		switch (mode) {
			case MODE_ONCE :
				// Steps on every second tick. After a pause set to -PAUSE_TICKS, it returns for 13
				// ticks first.
				if ((frameCounter++) <= 0)
					return;
				frameCounter = 0;
				if (forward) {
					stepAccum += moveStep;
					// With moveStep 4 and itemHeight 18, the fifth step advances a line. At the
					// end, it advances at once so that the check below reverses direction.
					if (stepAccum > itemHeight || topIndex + visibleCount == lines.length) {
						stepAccum = 0;
						topIndex++;
					}
					if (topIndex + visibleCount > lines.length) {
						topIndex = lines.length - visibleCount;
						forward = false;
						frameCounter = -PAUSE_TICKS;
					}
					topIndex = topIndex < 0 ? 0 : topIndex;
					return;
				} else {
					stepAccum -= moveStep;
					if (stepAccum < -itemHeight || topIndex == 0) {
						stepAccum = 0;
						topIndex--;
					}
					if (topIndex < 0) {
						topIndex = 0;
						forward = true;
						frameCounter = -PAUSE_TICKS;
					}
					return;
				}
			case MODE_WRAP :
				if (forward) {
					stepAccum += moveStep;

					if (stepAccum > itemHeight) {
						stepAccum = 0;
						topIndex++;
						frameCounter++;
					}

					// Past the end, each further line step raises overflow. When overflow reaches
					// visibleCount, topIndex becomes -overflow, so topIndex + overflow is 0 and
					// paint draws lines from the first one, shifted down by overflow rows.
					if (topIndex + visibleCount >= lines.length) {
						topIndex = lines.length - visibleCount;
						if (stepAccum == 0 && frameCounter > lines.length - visibleCount)
							overflow++;
						if (overflow >= visibleCount) {
							topIndex = -overflow;
							forward = false;
							frameCounter = visibleCount + 1;
							return;
						}

					}
					topIndex = topIndex < 0 ? 0 : topIndex;
					return;
				} else {
					// In the backward phase, each line step lowers overflow and raises topIndex,
					// bringing the first lines up from the bottom until overflow drops below 0.
					stepAccum += moveStep;
					if (stepAccum > itemHeight) {
						stepAccum = 0;
						overflow--;
						topIndex++;
					}

					if (overflow < 0) {
						overflow = 0;
						forward = true;
						if (topIndex + visibleCount > lines.length)
							topIndex = lines.length - visibleCount;
					}

					return;
				}

			case MODE_STOP :
				// Keeps cursor within the window, moving the view down one line when the cursor
				// passes visibleCount.
				if (cursor > visibleCount) {
					cursor = visibleCount;
					topIndex++;

				} else if (cursor < topIndex)
					topIndex -= 2;
				// falls through to the key and touch scrolling
			case MODE_NONE :

				if (owner.keyUp || owner.keyUpAlt || touchedTop) {
					stepAccum -= moveStep;
					// At topIndex 0, an up step drops to -1 and is clamped back, which also resets
					// stepAccum, so no offset builds up past either end.
					if (stepAccum < -itemHeight || topIndex == 0) {
						stepAccum = 0;
						topIndex--;
					}
				} else if (owner.keyDown || owner.keyDownAlt || touchedBottom) {
					stepAccum += moveStep;
					if (stepAccum > itemHeight || topIndex + visibleCount == lines.length) {
						stepAccum = 0;
						topIndex++;
					}
				}

				if (topIndex + visibleCount >= lines.length)
					topIndex = lines.length - visibleCount;
				if (topIndex < 0)
					topIndex = 0;

				break;
			default :
				return;
		}
	}

	/**
	 * With top set, returns an absolute y, half a line higher when some lines are hidden.
	 * Otherwise, returns the block's height relative to baseY, not a screen y.
	 */
	public int getLabelPosition(boolean top) {
		int pos = 0;
		if (top) {
			if (visibleCount < lines.length)
				pos = baseY - (lineHeight >> 1);
			else
				pos = baseY;
		} else {
			if (visibleCount < lines.length)
				pos = (visibleCount) * itemHeight;
			else
				pos = (visibleCount) * itemHeight - gap;
		}
		return pos;
	}

	public void paint(Graphics g) {
		if (updating)
			return;
		String s = "";

		int firstIndex = 0;
		int lastIndex = 0;
		if (!scrolling) {
			s = lines[0];

			if (wrap) {
				owner.drawText(g, lines[0], scrollOffset + lineX[0], y, spacing, fontSize, 0, 0);
			} else if (lineWidth[0] > width) {
				// The drawable width keeps tailWidth as a margin and shrinks further while the
				// text is shifted right.
				int truncatedWidth = 0;
				if (scrollOffset > 0)
					truncatedWidth = width - scrollOffset - tailWidth;
				else
					truncatedWidth = (width) - tailWidth;
				int firstCharX = owner.firstVisibleX(lines[0], scrollOffset, spacing, fontSize, truncatedWidth);

				String trunc = owner.clipText(lines[0], scrollOffset, spacing, fontSize, truncatedWidth);
				// firstVisibleX gives an x offset that is added to lineX[0], and clipText gives
				// the text drawn for the current offset and width.
				owner.drawText(g, trunc, lineX[0] + firstCharX, y, spacing, fontSize, 0, 0);
			} else {
				owner.drawText(g, lines[0], lineX[0], y, spacing, fontSize, 0, 0);
			}
			return;
		}

		switch (mode) {
			case MODE_WRAP :
				// Draws visibleCount - overflow rows starting at line topIndex + overflow. In the
				// backward phase they sit overflow rows lower.
				lastIndex = visibleCount - overflow;
				for (int i = 0; i < lastIndex; i++) {
					s = lines[topIndex + overflow + i];
					owner.drawText(g, s, lineX[topIndex + overflow + i], baseY + i * itemHeight - stepAccum + (!forward ? overflow * itemHeight : 0) + lineHeight, spacing, fontSize, 0, 0);
				}
				return;
			case MODE_NONE :
			case MODE_STOP :
				// blinking arrows when more lines lie above or below
				if ((topIndex > 0 || stepAccum > 0) && (owner.frameCounter & 7) > 3)
					owner.drawText(g, "{", x + (width - owner.textWidthStyle("{", spacing, fontSize) >> 1), baseY - lineHeight + 1, 0, fontSize, 0, 0);

				if ((topIndex + visibleCount < lines.length || stepAccum < 0) && (owner.frameCounter & 7) > 3)
					owner.drawText(g, "}", x + (width - owner.textWidthStyle("{", spacing, fontSize) >> 1), baseY + (visibleCount) * itemHeight - gap - 1, 0, fontSize, 0, 0);
				//$FALL-THROUGH$
			case MODE_ONCE :
				// Rows move up by stepAccum. A positive offset skips the first, partly hidden row,
				// and a negative one drops the last.
				firstIndex = stepAccum > 0 ? 1 : 0;
				lastIndex = mode == MODE_STOP ? cursor : visibleCount;

				lastIndex = stepAccum < 0 ? lastIndex - 1 : lastIndex;

				for (int i = firstIndex; i < lastIndex; i++) {
					s = lines[topIndex + i];

					owner.drawText(g, s, lineX[topIndex + i], baseY + i * itemHeight - stepAccum, spacing, fontSize, 0, 0);
				}
				break;
			default :
				return;
		}
	}
}
