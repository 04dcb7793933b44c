/*
 * Moves a ball across a grid of cells in hops, animating each hop over several ticks and drawing
 * it with a shadow. changeDirection sets up a hop toward a neighbouring cell, update advances it
 * once per tick and lands the ball on that cell, and paint draws it relative to a view offset.
 * Positions are fixed-point with 8 fractional bits. The maze is asked whether the next cell is
 * blocked when a hop starts and when it lands. A stun freezes movement for 14 ticks while puffs
 * are drawn instead of the ball.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Шарик, прыгающий по клеткам трассы.
 */
public class Kart{
	private Image		ballImage;
	private Image		shadowImage;
	private Image		bigShadowImage;
	private Image		puffImage;
	private Game2		game;
	private int			posX;
	private int			posY;
	/**
	 * The posY of the cell being hopped to, used by vertical hops only.
	 */
	private int			targetY;
	private int			direction;
	private int			ballWidth;
	private int			sideOffset;
	/**
	 * Vertical displacement of the drawn ball from posY during a hop, in fixed point; vertical
	 * hops overshoot it to 1.25 cells before settling back to one cell.
	 */
	private int			offsetY;
	private int			sideStep;
	private int			speed;
	private boolean		hidden;
	private int			size;
	private boolean		jumping;
	/**
	 * The y the shadow follows; it moves with a vertical hop only while offsetY is within one
	 * cell.
	 */
	private int			baseY;
	private int			baseStep;
	/**
	 * Index of the current cell; a row step is rowLength cells and a side step is 1.
	 */
	private int			cell;
	private int			rowLength;
	private int			trackLength;
	private int			targetCell;
	private boolean		stunned;
	private int			stunTimer;
	private Level		maze;

	public Kart(Game2 game, int cellSize, int direction, Level level){
		this.game = game;
		ballImage = game.loadImage("BOBALL");
		maze = level;
		shadowImage = game.loadImage("FPSS");
		bigShadowImage = game.loadImage("FPSB");
		ballWidth = ballImage.getWidth();
		puffImage = game.loadImage("PUFF");
		// Cell size in fixed point, so cellSize 16 gives 4096.
		size = cellSize << 8;
		hidden = false;
		rowLength = maze.getRowLength();
		trackLength = maze.getLength();
		sideStep = 0;
		speed = 0;
		sideOffset = 0;
		offsetY = 0;
		this.direction = direction;
		jumping = false;
		targetY = 0;
		baseY = 0;
		cell = 0;
		targetCell = 0;
		stunned = false;
		stunTimer = 0;
	}

	/**
	 * Starts a hop in the given direction: 0 moves posY by +size, 1 by -size, 2 moves left and 3 moves
	 * right. If the cell it aims for is blocked, the kart becomes hidden.
	 */
	public void changeDirection(int direction){
		sideOffset = 0;
		offsetY = 0;
		jumping = false;
		baseY = posY;
		this.direction = direction;
		switch(direction){
		case 0:
			// With size 4096, speed is 5120/15 = 341. Sixteen rising ticks reach 5456, then four
			// falling ticks reach 4092 and end the hop.
			speed = (size + (size >> 2)) / 15;
			baseStep = (size + (size >> 2)) / 15;
			targetY = posY + size;
			targetCell = cell + rowLength;
			break;
		case 1:
			speed = (size + (size >> 2)) / 15;
			baseStep = (size + (size >> 2)) / 15;
			targetY = posY - size;
			targetCell = cell - rowLength;
			break;
		case 2:
			// With size 4096, sideStep is 136, so one cell takes 31 ticks.
			sideStep = size / 30;
			speed = size / 30;
			targetCell = cell - 1;
			break;
		case 3:
			sideStep = size / 30;
			speed = size / 30;
			targetCell = cell + 1;
			break;
		}
		// Tested after targetCell is set, so the check is on the destination cell.
		if(maze.isBlocked(targetCell))
			hidden = true;
	}

	public void update(){
		if(hidden)
			return;
		// During a stun the ball does not move. After 14 ticks the stun ends by itself and the hop
		// resumes where it stopped.
		if(stunned){
			if(stunTimer < 14){
				stunTimer++;
				if(stunTimer >= 14)
					stunned = false;
			}
			return;
		}
		switch(direction){

		case 0:
			// In the rise phase offsetY grows until it passes 1.25 cells. jumping then stays set,
			// so the fall continues even after offsetY drops back under that limit.
			if(offsetY < size + (size >> 2) && !jumping){
				if(offsetY <= size)
					baseY = baseY + baseStep;
				offsetY = offsetY + speed;
			} else{
				jumping = true;
				offsetY = offsetY - speed;
				// Landing snaps posY to the target and resets the offsets, so rounding in speed
				// does not build up over hops.
				if(offsetY <= size){
					posY = targetY;
					offsetY = 0;
					baseY = posY;
					targetY = posY + size;
					jumping = false;
					cell = targetCell;
					targetCell = cell + rowLength;
					// A blocked cell ahead makes the kart bounce back the other way.
					if(maze.isBlocked(targetCell))
						changeDirection(1);
				}
			}
			break;

		case 1:
			// Mirror of direction 0, with offsetY negative.
			if(-offsetY < size + (size >> 2) && !jumping){
				if(-offsetY <= size)
					baseY = baseY - baseStep;
				offsetY = offsetY - speed;
			} else{
				jumping = true;
				offsetY = offsetY + speed;
				if(-offsetY <= size){
					posY = targetY;
					offsetY = 0;
					baseY = posY;
					targetY = posY - size;
					jumping = false;
					cell = targetCell;
					targetCell = cell - rowLength;
					if(maze.isBlocked(targetCell))
						changeDirection(0);
				}
			}
			break;

		// offsetY goes up, negative, while speed shrinks, then down while speed grows, giving a
		// small arc. The switch happens at half a cell.
		case 2:
			if(jumping){
				offsetY = offsetY + speed;
				speed++;
			} else{
				offsetY = offsetY - speed;
				speed--;
			}
			sideOffset = sideOffset - sideStep;
			if(-sideOffset >= (size >> 1) && !jumping)
				jumping = true;
			// After a full cell the ball lands, and it turns back if the next cell is blocked.
			if(-sideOffset >= size){
				posX = posX - size;
				sideOffset = 0;
				offsetY = 0;
				baseY = posY;
				cell = targetCell;
				targetCell = cell - 1;
				jumping = false;
				if( maze.isBlocked(targetCell) )
					changeDirection(3);
			}
			break;

		case 3:
			if(jumping){
				offsetY = offsetY + speed;
				speed++;
			} else{
				offsetY = offsetY - speed;
				speed--;
			}
			sideOffset = sideOffset + sideStep;
			if(sideOffset >= (size >> 1) && !jumping)
				jumping = true;
			if(sideOffset >= size){
				posX = posX + size;
				sideOffset = 0;
				offsetY = 0;
				baseY = posY;
				cell = targetCell;
				targetCell = cell + 1;
				jumping = false;
				if(maze.isBlocked(targetCell))
					changeDirection(2);
			}
			break;

		}
	}

	public void paint(Graphics g, int x, int y){

		if(!hidden){
			// Resets the clip to the whole screen, so drawing is not limited by a clip set
			// elsewhere.
			g.setClip(0,0,game.W,game.H);
			if(stunned)
				paintPuffs(g,stunTimer,x,y);
			//Рисуем шарик только если он не сбит
			if(stunned)
				return;

			if(jumping){
				// In the air the larger shadow is drawn at baseY, centred under the ball by half
				// the width difference. x and y are the view offset, subtracted from world pixels.
				g.drawImage(bigShadowImage, ((posX + sideOffset) >> 8) - x
						+ ((ballImage.getWidth() - bigShadowImage.getWidth()) >> 1),
						((baseY >> 8)) - y + ballWidth
								+ (bigShadowImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);  
			} else{
				// при движении в режиме 0 малая тень опускается на разницу высот теней
				int diff = 0;
				if(direction == 0)
					diff = (bigShadowImage.getHeight() - shadowImage.getHeight());
				g.drawImage(shadowImage, ((posX + sideOffset) >> 8) - x
						+ ((ballImage.getWidth() - shadowImage.getWidth()) >> 1),
						((baseY >> 8) - y) + ballWidth
								+ (bigShadowImage.getHeight() >> 1) + diff, Graphics.TOP | Graphics.LEFT);
			}
			// Drawn after the shadow, at posY plus offsetY.
			g.drawImage(ballImage, ((posX + sideOffset) >> 8) - x,
					((posY + offsetY) >> 8) - y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * paint and getWidth read these images, so they are not to be used after this call.
	 */
	public void release(){
		ballImage = null;
		shadowImage = null;
		bigShadowImage = null;
		puffImage = null;
		stunned = false;
	}

	// координаты хранятся с 8 битами дробной части
	public void setPosX(int x){
		posX = x << 8;
	}

	public void setPosY(int y){
		posY = y << 8;
	}

	public int getPosY(){
		// Pixel y including the current hop displacement.
		return (posY + offsetY) >> 8;
	}

	/**
	 * Unlike changeDirection, this leaves speed and the target cells as they were, and update then
	 * uses them.
	 */
	public void setMode(int direction){
		this.direction = direction;
	}

	public void setHidden(boolean hidden){
		this.hidden = hidden;
	}

	public void setCell(int cell){
		this.cell = cell;
	}

	public int getCell(){
		return cell;
	}

	public int getWidth(){
		return ballImage.getWidth();
	}

	/**
	 * stunTick is the stun tick. The four puffs spread out from the ball's centre by stunTick pixels per unit
	 * of dx and dy.
	 */
	public void paintPuffs(Graphics g, int stunTick,int x, int y){
		// Puffs start at the ball's centre, half a cell in. At tick 14 the first puff is 28 pixels
		// right and 28 down.
		int[] dx = new int[] { 2, -2, -1, 2 };
		int[] dy = new int[] { 2, -2, 2, -1 };
		for(int i = 0; i < 4; i++){
			int xx = dx[i] * stunTick;
			int yy = dy[i] * stunTick;
			g.drawImage(puffImage, ((posX + sideOffset + (size >> 1)) >> 8) + xx - x, ((posY + offsetY + (size >> 1)) >> 8)
					+ yy - y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void startStun(){
		// Restarting resets the timer, so a new stun always lasts the full 14 ticks.
		stunned = true;
		stunTimer = 0;
	}
	
	public void stopStun(){
		stunned = false;
		stunTimer = 0;
	}

	public boolean isStunned(){
		return stunned;
	}

}
