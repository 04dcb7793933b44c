/**
 * The cells of a maze for the Karts that run in it. Cell n is column n % getRowLength() of row
 * n / getRowLength() of the TileMap, so a step down is getRowLength() cells on.
 */
public class Level
{
	// The flag bit of a wall cell in the maze file.
	private static final int WALL = 1;

	/**
	 * Only the maze's wall flag is read through this map; Level never changes it.
	 */
	private TileMap map;

	// =========================================================================
	public Level( TileMap m )
	{
		map = m;
	}

	// =========================================================================
	public int getRowLength()
	{
		return map.getCols();
	}

	// =========================================================================
	public int getLength()
	{
		return map.getCols() * map.getRows();
	}

	// =========================================================================
	// Walls and every cell outside the maze are blocked.
	public boolean isBlocked( int cell )
	{
		// Negative cells and cells past the last row are blocked, so a step off the top or bottom
		// of the maze is refused.
		if( ( cell < 0 ) || ( cell >= getLength() ) )
			return true;
		// Only the WALL bit is tested; other flag bits of the cell are ignored.
		return ( map.getFlag( cell % map.getCols(), cell / map.getCols() ) & WALL ) != 0;
	}
}
