/*
 * Draws a scrolling map of 8-pixel tiles through an off-screen buffer used as a ring. The
 * constructor reads the map, packs each cell as a sheet column and row, and sizes the buffer at
 * least one tile wider and taller than the view. Scrolling moves scrollX and scrollY, draws only
 * the tile column or row that enters, and rotates offsetX and offsetY to mark where the view's
 * first tile sits in the buffer. drawWrapped copies the buffer to the screen in four clipped
 * pieces, and redraw or setScroll rebuilds the whole ring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	public Game2 game;

	private Image tileImage;

	private int sheetWidth;
	private int sheetHeight;
	private int sheetCols;
	private int sheetRows;

	public int cols;
	public int rows;

	public int pixelWidth;
	public int pixelHeight;

	public int scrollX;
	public int scrollY;

	private int anchor;
	/**
	 * Buffer pixel position, a multiple of 8, holding the first buffered column or row.
	 */
	private int offsetX;
	private int offsetY;
	private Image buffer;
	private Graphics graphics;
	private int viewWidth;
	private int viewHeight;
	private int viewCols;
	private int viewRows;

	private byte flags[];

	/**
	 * Row-major (x + y * cols); the sheet column is in the low 8 bits and the sheet row from bit
	 * 8.
	 */
	private short tiles[];

	// -------------------------------------------------------------------------

	public TileMap( Game2 g, String path, int width, int height, Image img )
	{
		game = g;
		tileImage = img;
		anchor = Graphics.LEFT | Graphics.TOP;

		DataReader dr = game.openReader( path );
		cols = dr.readShort();
		rows = dr.readShort();
		sheetCols = dr.readShort();
		sheetRows = dr.readShort();
		// A header byte of 1 means each cell carries a flag byte.
		if( dr.readUnsignedByte() == 1 )
			flags = new byte[cols * rows];
		else
			flags = null;

		pixelWidth = cols << 3;
		pixelHeight = rows << 3;
		sheetWidth = sheetCols << 3;
		sheetHeight = sheetRows << 3;

		// The view gets ceil(size / 8) tiles plus one spare; e.g. width 180 gives 22, rounded up
		// to 23, plus 1 = 24 columns (192 px), while width 176 gives 184 px.
		viewCols = width >> 3;
		viewWidth = viewCols << 3;
		if( viewWidth < width )
		{
			viewWidth += 8;
			viewCols++;
		}
		viewWidth += 8;
		viewCols++;

		viewRows = height >> 3;
		viewHeight = viewRows << 3;
		if( viewHeight < height )
		{
			viewHeight += 8;
			viewRows++;
		}
		viewHeight += 8;
		viewRows++;

		buffer = game.createImage( viewWidth, viewHeight, path );
		graphics = buffer.getGraphics();

		tiles = new short[cols * rows];
		for( int i = 0; i < cols * rows; i++ )
		{
			// Low 14 bits are the tile number; bit 15 marks three extra bytes that are read and
			// dropped.
			int cellWord = dr.readShort() & 0xFFFF;
			int tile = cellWord & 0x3FFF;
			// The row is counted from the sheet's bottom; e.g. on a 16x8 sheet, tile 35 is column
			// 3, row 2, stored as row 8 - 2 - 1 = 5, packed 0x503.
			tile = ( tile % sheetCols ) | ( ( ( sheetRows - ( tile / sheetCols ) ) - 1 ) << 8 );
			tiles[i] = (short)tile;
			if( ( cellWord & 0x8000 ) != 0 )
			{
				dr.readUnsignedByte();
				dr.readShort();
			}
			if( flags != null )
			{
				flags[i] = (byte)dr.readUnsignedByte();
			}
		}
		dr = null;

		scrollX = scrollY = 0;
		redraw();
	}

	// =========================================================================
	public void redraw()
	{
		// The whole buffer is filled from its origin, which is why both offsets reset.
		offsetX = 0;
		offsetY = 0;
		int index = ( scrollX >> 3 ) + ( cols * ( scrollY >> 3 ) );
		short tile;
		graphics.setClip( 0, 0, viewWidth, viewHeight );
		for( int sy = 0; sy < viewHeight; sy += 8 )
		{
			for( int sx = 0; sx < viewWidth; sx += 8 )
			{
				tile = tiles[index++];
				graphics.setClip( sx, sy, 8, 8 );
				// The whole sheet is shifted under an 8x8 clip to show one tile; (tile >> 5) &
				// 0x7f8 is the packed row times 8, so 0x503 shifts by 24 and 40.
				graphics.drawImage( tileImage, sx - ( ( tile & 0xFF ) << 3 ), sy - ( ( tile >> 5 ) & 0x7f8 ), anchor );
			}
			index += cols - viewCols;
		}
	}

	// =========================================================================
	public int getCols()
	{
		return cols;
	}

	// =========================================================================
	public int getRows()
	{
		return rows;
	}

	// =========================================================================
	public short[] getTiles()
	{
		// Returns the live array; direct writes are not drawn until updateTile or redraw.
		return tiles;
	}

	// =========================================================================
	public void setTile( int ax, int ay, int tile )
	{
		// tile must already be in packed column/row form, since it is stored and drawn as is.
		tiles[ax + ( ay * cols )] = (short)tile;
		updateTile( ax, ay );
	}

	// =========================================================================
	public int getTile( int ax, int ay )
	{
		return tiles[ax + ( ay * cols )];
	}

	// =========================================================================
	public void updateTile( int ax, int ay )
	{
		int index = ax + ( ay * cols );
		int sx = ( ax << 3 );
		int sy = ( ay << 3 );
		short tile;
		// Measured from the tile-aligned scroll origin; cells outside the buffered window are
		// skipped, and the others wrap into the ring through the offsets.
		sx -= scrollX & ~7;
		sy -= scrollY & ~7;
		if( sx < 0 )
			return;
		if( sy < 0 )
			return;
		if( sx >= viewWidth )
			return;
		if( sy >= viewHeight )
			return;
		sx += offsetX;
		sy += offsetY;
		if( sx < 0 )
			sx += viewWidth;
		if( sy < 0 )
			sy += viewHeight;
		if( sx >= viewWidth )
			sx -= viewWidth;
		if( sy >= viewHeight )
			sy -= viewHeight;
		tile = tiles[index];
		graphics.setClip( sx, sy, 8, 8 );
		graphics.drawImage( tileImage, sx - ( ( tile & 0xFF ) << 3 ), sy - ( ( tile >> 5 ) & 0x7f8 ), anchor );
	}

	// =========================================================================
	public void drawTile( Graphics g, int ax, int ay, int dx, int dy )
	{
		int index = ax + ( ay * cols );
		int sx = ( ax << 3 );
		int sy = ( ay << 3 );
		short tile;
		sx -= scrollX & ~7;
		sy -= scrollY & ~7;
		if( sx < 0 )
			return;
		if( sy < 0 )
			return;
		if( sx >= viewWidth )
			return;
		if( sy >= viewHeight )
			return;
		// Unlike updateTile, dx and dy are subtracted before the position wraps.
		sx += offsetX - dx;
		sy += offsetY - dy;
		if( sx < 0 )
			sx += viewWidth;
		if( sy < 0 )
			sy += viewHeight;
		if( sx >= viewWidth )
			sx -= viewWidth;
		if( sy >= viewHeight )
			sy -= viewHeight;
		tile = tiles[index];
		g.setClip( sx, sy, 8, 8 );
		g.drawImage( tileImage, sx - ( ( tile & 0xFF ) << 3 ), sy - ( ( tile >> 5 ) & 0x7f8 ), anchor );
	}

	// =========================================================================
	public int scrollHorizontal( int dx )
	{
		int rest = 0;
		int index;
		if( dx < 0 )
		{
			dx = -dx;
			while( dx > 0 )
			{
				int oldCol = scrollX >> 3;
				// Each step moves at most 8 pixels, so it crosses at most one tile column and
				// draws at most one new column.
				if( dx > 8 )
				{
					dx -= 8;
					scrollX -= 8;
				}
				else
				{
					scrollX -= dx;
					dx = 0;
				}
				if( scrollX < 0 )
				{
					// Accumulates, as a negative number, the pixels that could not scroll past the
					// left edge; e.g. scrollX 3 with dx -10 returns -7.
					rest += scrollX;
					scrollX = 0;
				}
				if( oldCol != ( scrollX >> 3 ) )
				{
					// The ring start moves back one slot, and the entering left column is drawn
					// there.
					offsetX -= 8;
					if( offsetX < 0 )
						offsetX = viewWidth - 8;
					index = ( scrollX >> 3 ) + ( cols * ( scrollY >> 3 ) );
					short tile;
					for( int sy = 0; sy < viewHeight; sy += 8 )
					{
						tile = tiles[index];
						int y = sy + offsetY;
						if( y >= viewHeight )
							y -= viewHeight;
						graphics.setClip( offsetX, y, 8, 8 );
						graphics.drawImage( tileImage, offsetX - ( ( tile & 0xFF ) << 3 ), y - ( ( tile >> 5 ) & 0x7f8 ), anchor );
						index += cols;
					}
				}
			}
		}
		else
		{
			while( dx > 0 )
			{
				int oldCol = scrollX >> 3;
				if( dx > 8 )
				{
					dx -= 8;
					scrollX += 8;
				}
				else
				{
					scrollX += dx;
					dx = 0;
				}
				// The maximum scrollX keeps (scrollX >> 3) + viewCols within cols; rest takes the
				// overshoot of the latest clamped step.
				int value = scrollX - ( pixelWidth - viewWidth + 7 );
				if( value > 0 )
				{
					scrollX = pixelWidth - viewWidth + 7;
					rest = value;
				}
				if( oldCol != ( scrollX >> 3 ) )
				{
					// The entering right column overwrites the slot of the column that just left
					// on the left, and then the ring start advances.
					index = ( ( scrollX + viewWidth - 8 ) >> 3 ) + ( cols * ( scrollY >> 3 ) );
					short tile;
					for( int sy = 0; sy < viewHeight; sy += 8 )
					{
						tile = tiles[index];
						int y = sy + offsetY;
						if( y >= viewHeight )
							y -= viewHeight;
						graphics.setClip( offsetX, y, 8, 8 );
						graphics.drawImage( tileImage, offsetX - ( ( tile & 0xFF ) << 3 ), y - ( ( tile >> 5 ) & 0x7f8 ), anchor );
						index += cols;
					}
					offsetX += 8;
					if( offsetX >= viewWidth )
						offsetX = 0;
				}
			}
		}
		return rest;
	}

	// =========================================================================
	public int scrollVertical( int dy )
	{
		// Mirrors scrollHorizontal, with rows in place of columns.
		int rest = 0;
		int index;
		if( dy < 0 )
		{
			dy = -dy;
			while( dy > 0 )
			{
				int oldRow = scrollY >> 3;
				if( dy > 8 )
				{
					dy -= 8;
					scrollY -= 8;
				}
				else
				{
					scrollY -= dy;
					dy = 0;
				}
				if( scrollY < 0 )
				{
					rest += scrollY;
					scrollY = 0;
				}
				if( oldRow != ( scrollY >> 3 ) )
				{
					offsetY -= 8;
					if( offsetY < 0 )
						offsetY = viewHeight - 8;
					index = ( scrollX >> 3 ) + ( cols * ( scrollY >> 3 ) );
					short tile;
					for( int sx = 0; sx < viewWidth; sx += 8 )
					{
						tile = tiles[index++];
						int x = sx + offsetX;
						if( x >= viewWidth )
							x -= viewWidth;
						graphics.setClip( x, offsetY, 8, 8 );
						graphics.drawImage( tileImage, x - ( ( tile & 0xFF ) << 3 ), offsetY - ( ( tile >> 5 ) & 0x7f8 ), anchor );
					}
				}
			}
		}
		else
		{
			while( dy > 0 )
			{
				int oldRow = scrollY >> 3;
				if( dy > 8 )
				{
					dy -= 8;
					scrollY += 8;
				}
				else
				{
					scrollY += dy;
					dy = 0;
				}
				int value = scrollY - ( pixelHeight - viewHeight + 7 );
				if( value > 0 )
				{
					scrollY = pixelHeight - viewHeight + 7;
					rest = value;
				}
				if( oldRow != ( scrollY >> 3 ) )
				{
					index = ( scrollX >> 3 ) + ( cols * ( ( scrollY + viewHeight - 8 ) >> 3 ) );
					short tile;
					for( int sx = 0; sx < viewWidth; sx += 8 )
					{
						tile = tiles[index++];
						int x = sx + offsetX;
						if( x >= viewWidth )
							x -= viewWidth;
						graphics.setClip( x, offsetY, 8, 8 );
						graphics.drawImage( tileImage, x - ( ( tile & 0xFF ) << 3 ), offsetY - ( ( tile >> 5 ) & 0x7f8 ), anchor );
					}
					offsetY += 8;
					if( offsetY >= viewHeight )
						offsetY = 0;
				}
			}
		}
		return rest;
	}

	// =========================================================================
	public void setScroll( int x, int y )
	{
		if( x < 0 )
			x = 0;
		if( y < 0 )
			y = 0;
		// The same limits the scroll methods keep.
		if( x > ( pixelWidth - viewWidth + 7 ) )
			x = pixelWidth - viewWidth + 7;
		if( y > ( pixelHeight - viewHeight + 7 ) )
			y = pixelHeight - viewHeight + 7;
		scrollX = x;
		scrollY = y;
		redraw();
	}

	// =========================================================================
	public void drawWrapped( Graphics g, int dx, int dy )
	{
		// Sub-tile pixel offsets; the visible area is viewWidth - 8 by viewHeight - 8.
		int offx = scrollX & 7;
		int offy = scrollY & 7;
		// The parts of the view before the buffer's wrap seam, capped at the visible size.
		int w = viewWidth - offx - offsetX;
		if( w > viewWidth - 8 )
			w = viewWidth - 8;
		int h = viewHeight - offy - offsetY;
		if( h > viewHeight - 8 )
			h = viewHeight - 8;
		g.setClip( dx, dy, w, h );
		g.drawImage( buffer, dx - offx - offsetX, dy - offy - offsetY, anchor );
		int y = viewHeight - 8 - offy - offsetY + dy;
		// The other three pieces shift the buffer by its full width or height, so that its first
		// rows and columns appear after the seam.
		g.setClip( dx, y, w, offsetY + offy );
		g.drawImage( buffer, dx - offx - offsetX, viewHeight - offy - offsetY + dy, anchor );
		int x = viewWidth - 8 - offx - offsetX + dx;
		g.setClip( x, dy, offsetX + offx, h );
		g.drawImage( buffer, viewWidth - offx - offsetX + dx, dy - offy - offsetY, anchor );
		g.setClip( x, y, offsetX + offx, offsetY + offy );
		g.drawImage( buffer, viewWidth - offx - offsetX + dx, viewHeight - offy - offsetY + dy, anchor );
	}

	// =========================================================================
	public int getFlag( int ax, int ay )
	{
		// Returns -1 outside the map, otherwise the flag as 0..255.
		if( ( ax < 0 ) || ( ay < 0 ) || ( ax >= cols ) || ( ay >= rows ) )
			return -1;
		else
			return flags[ax + ( ay * cols )] & 0xFF;
	}
}
