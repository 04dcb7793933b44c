/*
 * MIDlet entry point that creates and initializes the game, shows it and starts its thread once;
 * pausing only sets a flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// =============================================================================
public class start extends MIDlet
{
	Game2 game;

	public start()
	{
		game = new Game2();
		game.init( this );
	}

	public void startApp()
	{
		// Retries init if it did not finish, and quits if the game asks to exit.
		if( !game.initialized )
		{
			game.init( this );
			if( game.exitRequested )
			{
				notifyDestroyed();
				return;
			}
		}
		Display.getDisplay( this ).setCurrent( game );
		if( game.thread == null )
		{
			game.thread = new Thread( game );
			game.thread.start();
		}
	}


	public void pauseApp()
	{
		game.suspended = true;
	}

	public void destroyApp( boolean unconditional )
	{
		game.destroy();
	}
}
