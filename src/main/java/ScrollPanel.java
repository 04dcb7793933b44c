/*
 * Lays out a fixed number of cells inside a rectangular panel and scrolls them vertically by
 * pointer drag or the up and down keys. A cell can hold an image or an animation strip, a row of
 * images, text lines and sub-text lines. configure must run first: it allocates the cells that
 * addCell and addImageCell fill, and their bounds grow contentHeight. scrollTick updates scrollY
 * each frame from the owner's input flags. paint then draws blinking "{" and "}" markers and each
 * cell, clipped to the panel less one fontAHeight band at the top and bottom.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollPanel {
	/**
	 * Supplies the input flags, font heights, frame counter, screen size and text drawing used by
	 * every method here.
	 */
	private Game2 owner;

	private Cell[] cells;
	/**
	 * Next free slot used by addCell and addImageCell when they are passed index -1; configure
	 * resets it to 0.
	 */
	private int cellCount;

	private int x, y;
	/**
	 * scrollY is subtracted from the y of every cell whose scrolls flag is set. contentHeight is
	 * the lowest cell bottom seen so far plus half a fontAHeight.
	 */
	private int width, height, scrollY, contentHeight;

	/**
	 * ALIGN_LEFT sets no bit, as Cell.paint aligns text left unless bit 1 or 4 is set. It reads bits
	 * 1 and 4 for text and 0x40 and 0x100 for images, which are the STYLE_ITALIC and STYLE_SHADOW
	 * bits.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_TOP = 1 << 0;
	public static final int ALIGN_BOTTOM = 1 << 1;
	public static final int ALIGN_RIGHT = 1 << 2;
	public static final int ALIGN_CENTER = 1 << 3;
	public static final int ALIGN_MIDDLE = 1 << 4;
	public static final int STYLE_BOLD = 1 << 5;
	public static final int STYLE_ITALIC = 1 << 6;
	public static final int STYLE_UNDERLINE = 1 << 7;
	public static final int STYLE_SHADOW = 1 << 8;
	public static final int STYLE_OUTLINE = 1 << 9;
	public static final int STYLE_WRAP = 1 << 10;
	public static final int STYLE_FIXED = 1 << 11;

	/**
	 * dragStartY holds the pointer y of the previous drag step. anchorPending is set on a fresh
	 * press, so that the first frame the pointer is inside the panel re-anchors the drag instead
	 * of jumping by a stale distance.
	 */
	private int dragStartY;
	private boolean anchorPending;

	public ScrollPanel(Game2 owner) {
		this.owner = owner;
	}

	/**
	 * Replaces every cell with a fresh empty one and resets the count, scroll and content height,
	 * so earlier contents are dropped. With a count of 0, every add is ignored, though
	 * contentHeight still grows.
	 */
	public void configure(int count, int posX, int posY, int panelWidth, int panelHeight, int cellHeight) {

		cells = new Cell[count];
		for (int i = 0; i < cells.length; i++)
			cells[i] = new Cell();

		cellCount = 0;

		this.x = posX;
		this.y = posY;
		this.width = panelWidth;
		this.height = panelHeight;
		scrollY = 0;
		contentHeight = 0;
		dragStartY = 0;
		anchorPending = false;
	}

	public void scrollTick() {
		// A press edge is pointerDown this frame with wasPressed false; it stays pending while
		// held, so a drag that starts outside and slides in still re-anchors.
		if (owner.pointerDown && !owner.wasPressed) {
			anchorPending = true;
		}

		if (!owner.pointerDown && owner.wasPressed)
			anchorPending = false;

		// The bounds tests are strict, so a pointer exactly on the panel border counts as outside.
		if (owner.pointerDown && owner.pointerX > x && owner.pointerX < x + width && owner.pointerY > y && owner.pointerY < y + height) {
			if (owner.pointerDown && (!owner.wasPressed || anchorPending)) {
				dragStartY = owner.pointerY;
				anchorPending = false;
			}

			if (owner.pointerDown && owner.wasPressed) {
				// Dragging upward scrolls the content up; for example, dragStartY 100 and pointerY
				// 90 add 10 to scrollY.
				scrollY += (dragStartY - owner.pointerY);
				dragStartY = owner.pointerY;
				if (scrollY < 0)
					scrollY = 0;
				// The maximum is contentHeight - height + fontAHeight, which lets the last content
				// clear the bottom band; contentHeight 300, height 200 and fontAHeight 12 give
				// 112.
				if (scrollY > contentHeight - height + owner.fontAHeight)
					scrollY = contentHeight - height + owner.fontAHeight;
				// Checked after the maximum clamp because that maximum goes negative when the
				// content is shorter than the panel.
				if (contentHeight < height)
					scrollY = 0;
			}
		}

		if (owner.keyDown || owner.keyDownAlt) {
			// A held key scrolls 4 pixels per tick, with the same clamps as dragging.
			scrollY += 4;
			System.out.println(" Down labelYMove " + scrollY + "    labelYMaxMove " + contentHeight + "   labelHeight " + height);
			if (scrollY > contentHeight - height + owner.fontAHeight)
				scrollY = contentHeight - height + owner.fontAHeight;
			if (contentHeight < height)
				scrollY = 0;
		}

		if (owner.keyUp || owner.keyUpAlt) {
			scrollY -= 4;
			if (scrollY < 0)
				scrollY = 0;
		}
	}

	public void paint(Graphics g) {
		// Widens the clip to the whole screen so the markers can draw in the bands that the cell
		// clip excludes.
		g.setClip(0, 0, owner.W, owner.H);

		// The marker blinks, shown when frameCounter mod 8 is 4 to 7, and appears once the content
		// has scrolled at least 4 pixels.
		if (scrollY >= 4 && (owner.frameCounter & 7) > 3)
			owner.drawText(g, "{", x + (width - owner.textWidth("{", 0, true) >> 1), y - 2, 0, 0, 0, 0);

		// This threshold leaves out the fontAHeight allowance used by scrollTick. Both markers
		// centre on the width of "{".
		if (scrollY <= contentHeight - height - 4 && (owner.frameCounter & 7) > 3)
			owner.drawText(g, "}", x + (width - owner.textWidth("{", 0, true) >> 1), y + 2 + height - owner.fontBHeight, 0, 0, 0, 0);

		for (int i = 0; i < cells.length; i++) {
			// Set again before each cell because Cell.paint changes the clip while drawing a strip
			// frame.
			g.setClip(x, y + owner.fontAHeight, width, height - (owner.fontAHeight << 1));
			cells[i].paint(g);
		}
	}

	public void clear() {
		for (int i = 0; i < cells.length; i++)
			cells[i] = null;
		cells = null;
	}

	/**
	 * With index -1 the cell is appended at cellCount, which is incremented even when the array is
	 * full; otherwise the given slot is overwritten. Slots out of range are ignored, but
	 * contentHeight still grows.
	 */
	public void addCell(int index, int lx, int ly, int lWidth, int lHeight, Image image, String[] subTexts, boolean scrolls, int style, boolean blinkSubTexts, String[] texts, int frame, int frameCount) {
		int i;
		if (index == -1)
			i = cellCount++;
		else
			i = index;

		if (i >= 0 && i < cells.length) {
			Cell cell = cells[i];
			cell.setContent(lx, ly, lWidth, lHeight, image, subTexts, scrolls, style, blinkSubTexts, texts, frame, frameCount);
		}

		// For example, ly 80, lHeight 40 and fontAHeight 12 set contentHeight to 126.
		// contentHeight only ever grows.
		if (ly + lHeight > contentHeight)
			contentHeight = ly + lHeight + (owner.fontAHeight >> 1);
	}

	/**
	 * Uses the same slot rules as addCell but gives the cell a row of images and clears its single
	 * image.
	 */
	public void addImageCell(int index, int lx, int ly, int lWidth, int lHeight, Image image[],String[] subTexts, boolean scrolls, int style, boolean blinkSubTexts, String[] texts,boolean reserved) {

		int i;
		if (index == -1)
			i = cellCount++;
		else
			i = index;

		if (i >= 0 && i < cells.length) {
			Cell cell = cells[i];

			cell.setImages(lx, ly, lWidth, lHeight, image, subTexts, scrolls, style, blinkSubTexts, texts,reserved);
		}

		if (ly + lHeight > contentHeight)
			contentHeight = ly + lHeight + (owner.fontAHeight >> 1);
	}

	/**
	 * Centres the cell vertically. The shift binds after the subtraction, so cell.y 300, height
	 * 200 and cell.height 40 give 300 - 80 = 220. This is then clamped to contentHeight - height,
	 * without the fontAHeight allowance, and to 0.
	 */
	public void scrollTo(int cellIndex) {
		if (cellIndex >= 0 && cellIndex < cells.length) {
			Cell cell = cells[cellIndex];
			scrollY = cell.y - (height - cell.height >> 1);
			if (scrollY > contentHeight - height)
				scrollY = contentHeight - height;
			if (scrollY < 0)
				scrollY = 0;
		}
	}

	/**
	 * Cell positions are relative to the panel origin; paint turns them into screen coordinates in
	 * tx and ty.
	 */
	private class Cell {
		private Image image;
		private Image images[];
		private String texts[], subTexts[];
		private int x, y, width, height, frame, frameCount;
		private boolean scrolls, blinkSubTexts;

		private int alignmentStyle;
		public Cell() 
		{
				image=null;
				images=null;
				texts=null;
				subTexts=null;
				x=y=width=height=0;
				frame=0;
				frameCount=0;
				scrolls=blinkSubTexts=false;
				alignmentStyle=0;
		}

		public void setContent(int x_, int y_, int width_, int height_,Image image, String subTexts[], boolean scrolls,int alignmentStyle, boolean blinkSubTexts,String  texts[], int frame, int frameCount) {
			this.image=image;
			this.texts=texts;
			x = x_;
			y = y_;
			width = width_;
			height = height_;
			this.scrolls = scrolls;
			this.alignmentStyle = alignmentStyle;
			this.blinkSubTexts = blinkSubTexts;
			this.frame = frame;
			this.frameCount = frameCount;
			this.subTexts=subTexts;
		}

		public void setImages(int x_, int y_, int width_, int height_,Image image[], String subTexts[], boolean scrolls,int alignmentStyle, boolean blinkSubTexts,String texts[], boolean reserved) {
			this.images=image;
			this.image=null;
			this.texts=texts;
			x = x_;
			y = y_;
			width = width_;
			height = height_;
			this.scrolls = scrolls;
			this.alignmentStyle = alignmentStyle;
			this.blinkSubTexts = blinkSubTexts;
			this.subTexts=subTexts;
		}

		public void paint(Graphics g) {
			int tx = ScrollPanel.this.x + x;
			int ty = ScrollPanel.this.y + y;
			int topInside, bottomInside;
			int cx;
			int cy = ScrollPanel.this.y;
			// Only cells with scrolls set scroll; the others stay fixed in the panel.
			if (scrolls)
				ty -= scrollY;
			int bottomY = ty + height;

			// Skips cells lying wholly above or below the panel rectangle; partial overlap is left
			// to the clip and to the per-line checks.
			if (ty >= cy + ScrollPanel.this.height || bottomY <= cy)
				return;

			int iconY = ty;
			if (texts != null) {
				// Images sit below the text lines. Each line takes fontAHeight, with a quarter
				// fontAHeight between lines and half a fontAHeight after; 3 lines at fontAHeight
				// 16 give 48 + 8 + 8 = 64.
				iconY += (texts.length * owner.fontAHeight) + (((texts.length - 1) * (owner.fontAHeight >> 2))) + (owner.fontAHeight >> 1);
			}

			if (image != null) {
				topInside = 0;
				int xOffset = 0;
				if (frameCount != 0) {
					// image is a strip of frameCount frames, of which frame is shown
					int w = image.getWidth() / frameCount;
					if ((alignmentStyle & 0x40) > 0)
						xOffset = (width - w >> 1);
					if ((alignmentStyle & 0x100) > 0)
						xOffset = (width - w);
					// The clip narrows to one frame's column, and the strip is shifted left by w *
					// frame so only that frame shows; w 20 and frame 2 shift it 40 pixels.
					g.setClip(tx + xOffset, ScrollPanel.this.y + owner.fontAHeight, w, ScrollPanel.this.height - (owner.fontAHeight << 1));
					g.drawImage(image, tx + xOffset - w * this.frame, iconY, Graphics.TOP | Graphics.LEFT);
					// Restores the cell clip that ScrollPanel.paint set.
					g.setClip(ScrollPanel.this.x, ScrollPanel.this.y + owner.fontAHeight, ScrollPanel.this.width, ScrollPanel.this.height - (owner.fontAHeight << 1));
				} else {
					if ((alignmentStyle & 0x40) > 0)
						xOffset = (width - image.getWidth() >> 1);
					if ((alignmentStyle & 0x100) > 0)
						xOffset = (width - image.getWidth());
					g.drawImage(image, tx + xOffset, iconY, Graphics.TOP | Graphics.LEFT);
				}
			} else if (images != null) {
				topInside = 0;
				int xOffset = 0;
				int totalIW = 0;
				for (int i = 0; i < images.length; i++)
					totalIW = totalIW + images[i].getWidth();
				// Images are spaced 2 pixels apart; widths 10, 20 and 30 give 60 + 4 = 64.
				totalIW = totalIW+(2 * (images.length - 1));
				
				if ((alignmentStyle & 0x40) > 0)
					xOffset = (width - totalIW >> 1);
				if ((alignmentStyle & 0x100) > 0)
					xOffset = (width - totalIW);
				int nx=0;
				for (int i = 0; i < images.length; i++) {
					g.drawImage(images[i], tx + xOffset + nx, iconY, Graphics.TOP | Graphics.LEFT);
					nx = nx+ images[i].getWidth()+2;
				}
			} 
			
			if (texts != null) 
			{
				topInside = 0;
				bottomInside = 0;
				cx = 0;
				for (int i = 0; i < texts.length; i++) 
				{
					cx = 0;
					
					cy = ty + ((i) * owner.fontAHeight + ((i) * (owner.fontAHeight >> 2)));
					// drawn only when fully inside the panel
					topInside = cy >= ScrollPanel.this.y + owner.fontAHeight ? 1 : 0;
					// A line is drawn only if it lies wholly between the top and bottom
					// fontAHeight bands; half-visible lines are not drawn.
					bottomInside = cy + owner.fontAHeight <= ScrollPanel.this.y + ScrollPanel.this.height - owner.fontAHeight ? 1 : 0;
					if ((alignmentStyle & 1) > 0)
						cx = (width - owner.textWidthStyle(texts[i], 0, 24) >> 1);
					if ((alignmentStyle & 4) > 0)
						cx = (width - owner.textWidthStyle(texts[i], 0, 24));
					if (topInside != 0 && bottomInside != 0)
						owner.drawText(g, texts[i], tx + cx, cy, 0, 24, 0, 0);
				}
			}

			if (subTexts != null) 
			{
				topInside = 0;
				bottomInside = 0;
				cx = 0;
				cy = ty;
				if (texts != null) {
					// Sub-texts start below the texts, using the same spacing, and then below the
					// image or the first image in the row, plus half a fontAHeight.
					cy += (texts.length * owner.fontAHeight) + (((texts.length - 1) * (owner.fontAHeight >> 2))) + (owner.fontAHeight >> 1);
				}
				
				if (image != null) {
					cy=cy + image.getHeight() + (owner.fontAHeight>>1);
				}else 
				if(images!=null){
					cy=cy + images[0].getHeight()+ (owner.fontAHeight>>1);
				}
				// with blinkSubTexts set the lines blink
				if (!(blinkSubTexts == true && ((owner.frameCounter & 7) <= 3))) 
				{
					int startY = cy;
					for (int i = 0; i < subTexts.length; i++) 
					{
						cx = 0;
						
						cy = startY + ((i) * owner.fontAHeight + ((i) * (owner.fontAHeight >> 2)));
						topInside = cy >= ScrollPanel.this.y + owner.fontAHeight ? 1 : 0;
						bottomInside = cy + owner.fontAHeight <= ScrollPanel.this.y + ScrollPanel.this.height - owner.fontAHeight ? 1 : 0;
						if ((alignmentStyle & 1) > 0)
							cx = (width - owner.textWidthStyle(subTexts[i], 0, 22) >> 1);
						if ((alignmentStyle & 4) > 0)
							cx = (width - owner.textWidthStyle(subTexts[i], 0, 22));
						if (topInside != 0 && bottomInside != 0)
							owner.drawText(g, subTexts[i], tx + cx, cy, 0, 22, 0, 0);
					}
				}
			}
		}
	}
}
