import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// =============================================================================
public class start extends MIDlet
{
	Game2 game;

	public start()
	{
		game = new Game2();
		( (GameBase)game ).init( this );
	}

	public void startApp()
	{
		if( !( (GameBase)game ).initialized )
		{
			( (GameBase)game ).init( (MIDlet)this );
			if( ( (GameBase)game ).exitRequested )
			{
				notifyDestroyed();
				return;
			}
		}
		Display.getDisplay( this ).setCurrent( game );
		if( ( (GameBase)game ).thread == null )
		{
			( (GameBase)game ).thread = new Thread( game );
			( (GameBase)game ).thread.start();
		}
	}


	public void pauseApp()
	{
		( (GameBase)game ).suspended = true;
	}

	public void destroyApp( boolean unconditional )
	{
		( (GameBase)game ).destroy();
	}
}
